/*
 * Search criteria for a department-level query over customers or leads: binding and follow-up time
 * ranges, remaining release days, library and lead type, department, person and area, a free-text
 * query, stage, channels, data source and three association flags, plus paging. Every field is a
 * wrapper, list, date or object type, so a criterion the caller leaves out arrives as null rather
 * than as a primitive default.
 */
package cn.mirevo.crm.sal.leads.dto.req;

import com.kuaike.common.sqlbuilder.dto.PageDto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

import java.util.Date;
import java.util.List;

@ApiModel(value = "部门搜索")
@Data
public class DeptSearchReq {

    /**
     * 绑定时间-开始
     */
    @ApiModelProperty(value = "绑定时间-开始")
    private Date bindingTimeBegin;

    /**
     * 绑定时间-结束
     */
    @ApiModelProperty(value = "绑定时间-结束")
    private Date bindingTimeEnd;

    /**
     * 剩余释放天数
     */
    @ApiModelProperty(value = "剩余释放天数")
    private Integer remainReleaseDays;

    /**
     * 库类型
     */
    @ApiModelProperty(value = "库类型")
    private Integer libType;

    /**
     * 部门ID
     */
    @ApiModelProperty(value = "部门ID")
    private String deptId;

    /**
     * 人员ID
     */
    @ApiModelProperty(value = "人员ID")
    private String userId;

    /**
     * areaId
     */
    @ApiModelProperty(value = "areaId")
    private String areaId;

    /**
     * 产品线ID
     */
    @ApiModelProperty(value = "产品线ID")
    private String productLineNum;


    /**
     * 库类型
     */
    @ApiModelProperty(value = "库类型")
    private Integer leadsType;

    /**
     * 客户姓名/电话/手机号
     */
    @ApiModelProperty(value = "客户姓名/电话/手机号")
    private String query;

    /**
     * 客户阶段ID
     */
    @ApiModelProperty(value = "客户阶段ID")
    private Long stageId;

    /**
     * 渠道ID
     */
    @ApiModelProperty(value = "渠道ID")
    private List<String> channelNums;

    /**
     * 最新跟进时间-开始
     */
    @ApiModelProperty(value = "最新跟进时间-开始")
    private Date latestFollowTimeBegin;

    /**
     * 最新跟进时间-结束
     */
    @ApiModelProperty(value = "最新跟进时间-结束")
    private Date latestFollowTimeEnd;

    /**
     * 数据来源
     */
    @ApiModelProperty(value = "数据来源")
    private Integer sourceType;

    /**
     * Paging parameters use the sqlbuilder PageDto type and stay null when the request sends none.
     */
    @ApiModelProperty(value = "分页信息")
    private PageDto pageDto;

    /**
     * Declared as Integer rather than boolean, so this filter, like the two after it, can also be
     * null when the caller omits it.
     */
    @ApiModelProperty(value = "关联企微")
    private Integer isAssociateWework;

    @ApiModelProperty(value = "关联公众号")
    private Integer isAssociateOfficial;

    @ApiModelProperty(value = "关联小程序")
    private Integer isAssociateMini;
}
