/*
 * Holds the filters for a leads search as a plain Lombok bean: @Data generates accessors, equals,
 * hashCode and toString, and the Swagger annotations describe each field in the API docs. All
 * fields are boxed or reference types, so any unset filter is null. The all-args constructor takes
 * them in declaration order, so reordering fields changes its parameter order.
 */
package cn.mirevo.crm.sal.leads.dto.req;

import cn.mirevo.crm.dal.dto.BusinessQuery;

import com.kuaike.common.sqlbuilder.dto.PageDto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Date;
import java.util.List;

@Data
@AllArgsConstructor
@NoArgsConstructor
@ApiModel("商机查询参数")
public class LeadsQueryReq {

    @ApiModelProperty("部门ID")
    private String deptId;

    @ApiModelProperty("人员ID")
    private String userId;

    @ApiModelProperty("areaId")
    private String areaId;

    @ApiModelProperty("产品线ID")
    private String productLineNum;

    @ApiModelProperty("库类型")
    private Integer leadsType;

    @ApiModelProperty("客户姓名/电话/手机号")
    private String query;

    @ApiModelProperty("客户阶段ID")
    private Long stageId;

    @ApiModelProperty("渠道ID")
    private List<String> channelNums;

    /**
     * Begin and end bound the latest follow-up time, and either one may be null.
     */
    @ApiModelProperty("最新跟进时间-开始")
    private Date latestFollowTimeBegin;
    @ApiModelProperty("最新跟进时间-结束")
    private Date latestFollowTimeEnd;

    @ApiModelProperty("数据来源")
    private Integer sourceType;

    @ApiModelProperty("分页信息")
    private PageDto pageDto;

    @ApiModelProperty("关联企微")
    private Integer isAssociateWework;
    @ApiModelProperty("关联公众号")
    private Integer isAssociateOfficial;
    @ApiModelProperty("关联小程序")
    private Integer isAssociateMini;

    @ApiModelProperty("业务字段搜索")
    private List<BusinessQuery> businessQueries;

    @ApiModelProperty("成员userNum")
    private String belongsUserId;

    private List<String> importByIds;

    private List<String> tbName;

    /**
     * This from/to pair bounds the follow-up count; being Integer, an unset bound is null, not 0.
     */
    private Integer followCountFrom;
    private Integer followCountTo;

}
