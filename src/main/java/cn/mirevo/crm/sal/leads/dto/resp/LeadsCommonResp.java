/*
 * Carries one lead's data in a list response. Lombok's @Data generates getters, setters, equals,
 * hashCode and toString for every field. The Swagger annotations describe the annotated fields in
 * the API docs. The class holds no logic, so the code that fills it decides every value.
 */
package cn.mirevo.crm.sal.leads.dto.resp;

import cn.mirevo.crm.common.enums.EnumConstant;
import cn.mirevo.crm.common.enums.EnumSourceConstant;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

import java.util.Date;
import java.util.List;

/**
 * 线索列表 - 返回数据
 */
@Data
@ApiModel("通用线索返回参数")
public class LeadsCommonResp {

    @ApiModelProperty("线索ID")
    private String id;

    private String leadsNum;

    @ApiModelProperty("客户名称")
    private String name;

    @ApiModelProperty("电话")
    private String mobile;
    @ApiModelProperty("电话1")
    private String mobile1;
    @ApiModelProperty("电话2")
    private String mobile2;
    @ApiModelProperty("电话3")
    private String mobile3;
    @ApiModelProperty("电话4")
    private String mobile4;

    @ApiModelProperty("地区")
    private String area;

    @ApiModelProperty("销售线")
    private String productLineName;

    @ApiModelProperty("销售线ID")
    private String productLineNum;

    @ApiModelProperty("渠道名称")
    private String channelName;

    @ApiModelProperty("录入方式")
    private EnumSourceConstant sourceType;

    @ApiModelProperty("入库时间")
    private Date importTime;

    /**
     * Lists start as null, not empty, unless the filling code sets them.
     */
    @ApiModelProperty("标签")
    private List<String> tagNames;

    @ApiModelProperty("分配类型")
    private EnumConstant allocType;

    @ApiModelProperty("分配时间")
    private Date allocTime;

    @ApiModelProperty("录入人")
    private String importUserName;

    @ApiModelProperty("分配人/部门")
    private String allocToTargetName;

    @ApiModelProperty("跟进时间")
    private Date followTime;

    @ApiModelProperty("跟进记录")
    private String followContent;

    @ApiModelProperty("废弃原因")
    private String abandonedReason;

    private String customerNum;
    /**
     * These flags are boxed Integer, so an unset flag is null rather than zero.
     */
    private Integer isAssociateWework;
    private Integer isAssociateOfficial;
    private Integer isAssociateApplet;

    private String cleanOutMem;
    private String cleanOutDept;

    private String bindingName;
    private Date bindingTime;

    private List<String> libTypeStrs;

    private Integer orderCount;
    /**
     * Amounts are boxed Long, so a missing total is null and must be handled before arithmetic.
     */
    private Long orderCollectAmount;
    private Long orderRefundAmount;

    private Integer callCount;
    private Integer successCount;
    private Integer latestCallDuration;
    private String voiceUrl;
    private Date latestCallTime;

}
