/*
 * Business-side view of a lead: sales line, channel, stage, tags, promoter, creator and binding,
 * plus twenty extension strings. It is built with Lombok's builder or setters, and no field has a
 * builder default, so anything not set stays null.
 */
package cn.mirevo.crm.sal.leads.dto.resp;

import cn.mirevo.crm.common.dto.StrIdAndNameDto;
import cn.mirevo.customer.center.dto.resp.CustomerStageInfoResp;

import com.kuaike.scrm.common.service.dto.resp.ContactAssociateResp;
import com.kuaike.scrm.common.service.dto.resp.StageDto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * 线索/客户业务信息
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@ApiModel("线索业务信息")
public class LeadsBusinessInfo {

    /**
     * 客户编号
     */
    private String customerId;

    /**
     * 所在城市
     */
    private StrIdAndNameDto area;

    @ApiModelProperty("销售线")
    private StrIdAndNameDto productLine;

    @ApiModelProperty("数据渠道")
    private StrIdAndNameDto channel;

    /**
     * Stage appears twice: stageDto uses the StageDto type from the scrm service, and stage below
     * uses the customer center's CustomerStageInfoResp; either may be null.
     */
    @ApiModelProperty("客户阶段")
    private StageDto stageDto;

    /**
     * 客户中心的阶段信息
     */
    private CustomerStageInfoResp stage;

    @ApiModelProperty("客户标签")
    private List<StrIdAndNameDto> tags;

    @ApiModelProperty("推广人")
    private StrIdAndNameDto marketUser;

    @ApiModelProperty("录入人")
    private String createUser;

    /**
     * createTime is a Long, unlike the Date-typed times in ContractLeadsListDto.
     */
    @ApiModelProperty("入库时间")
    private Long createTime;

    /**
     * bindUser and bindingTargetName are separate strings, and nothing here keeps them in step.
     */
    @ApiModelProperty("绑定人")
    private String bindUser;

    /**
     * 绑定人或绑定部门
     */
    private String bindingTargetName;

    /**
     * 关联的企微客户
     */
    private List<ContactAssociateResp> contacts;

    /**
     * The contacts list above is ContactAssociateResp, not the WeworkContactResp type that
     * LeadsBaseInfo uses; p1 to p20 match the slots in ContractLeadsListDto.
     */
    @ApiModelProperty("extend_field")
    private String p1;

    @ApiModelProperty("extend_field")
    private String p2;

    @ApiModelProperty("extend_field")
    private String p3;

    @ApiModelProperty("extend_field")
    private String p4;

    @ApiModelProperty("extend_field")
    private String p5;

    @ApiModelProperty("extend_field")
    private String p6;

    @ApiModelProperty("extend_field")
    private String p7;

    @ApiModelProperty("extend_field")
    private String p8;

    @ApiModelProperty("extend_field")
    private String p9;

    @ApiModelProperty("extend_field")
    private String p10;

    @ApiModelProperty("extend_field")
    private String p11;

    @ApiModelProperty("extend_field")
    private String p12;

    @ApiModelProperty("extend_field")
    private String p13;

    @ApiModelProperty("extend_field")
    private String p14;

    @ApiModelProperty("extend_field")
    private String p15;

    @ApiModelProperty("extend_field")
    private String p16;

    @ApiModelProperty("extend_field")
    private String p17;

    @ApiModelProperty("extend_field")
    private String p18;

    @ApiModelProperty("extend_field")
    private String p19;

    @ApiModelProperty("extend_field")
    private String p20;
}
