package cn.mirevo.crm.sal.leads.dto.resp;

import cn.mirevo.crm.common.enums.EnumConstant;
import cn.mirevo.crm.common.enums.EnumSourceConstant;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

import java.util.Date;
import java.util.List;

/**
 * 线索处理列表(未分配/已分配/已废弃)的公共返回参数
 */
@Data
@ApiModel("线索基础返回参数")
public class LeadsBaseResp {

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

    @ApiModelProperty("标签")
    private List<String> tagNames;

    @ApiModelProperty("分配类型")
    private EnumConstant allocType;

    @ApiModelProperty("录入人")
    private String importUserName;

    private String customerNum;
    private Integer isAssociateWework;
    private Integer isAssociateOfficial;
    private Integer isAssociateApplet;

    private String cleanOutMem;
    private String cleanOutDept;

    private Integer callCount;
    private Integer successCount;
    private Integer latestCallDuration;
    private String voiceUrl;
    private Date latestCallTime;
}
