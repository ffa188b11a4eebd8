/*
 * Holds the filter, search, paging and bulk-selection parameters of a leads request in one mutable
 * bean. Lombok generates its accessors, equals, hashCode, toString and both constructors, and the
 * swagger annotations describe each field in the API model.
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

/**
 * The all-args constructor takes its parameters in field declaration order, so inserting or
 * reordering fields changes that constructor's signature for every caller.
 */
@ApiModel("线索请求通用参数")
@Data
@AllArgsConstructor
@NoArgsConstructor
public class LeadsCommonReq {

    @ApiModelProperty("标签")
    private List<String> tagIds;
    @ApiModelProperty("渠道编号")
    private List<String> channelNums;
    @ApiModelProperty("客户搜索：姓名，手机号")
    private String query;
    @ApiModelProperty("导入任务名称")
    private String importTaskName;
    /**
     * Codes and flags use boxed Integer, so a value the client leaves out stays null and is never
     * confused with zero.
     */
    @ApiModelProperty("录入方式")
    private Integer sourceType;
    @ApiModelProperty("地区ID")
    private String areaId;
    @ApiModelProperty("产品线ID")
    private String productLineNum;
    @ApiModelProperty("转交人员ID")
    private String userId;
    @ApiModelProperty("转交部门ID")
    private String deptId;
    @ApiModelProperty("处理时间开始")
    private Date allocTimeBegin;
    @ApiModelProperty("处理时间结束")
    private Date allocTimeEnd;
    @ApiModelProperty("废弃原因")
    private String abandonReason;
    @ApiModelProperty("入库时间-开始")
    private Date importTimeBegin;
    @ApiModelProperty("入库时间结束")
    private Date importTimeEnd;
    @ApiModelProperty("录入人")
    private String importById;
    @ApiModelProperty("分页信息")
    private PageDto pageDto;
    @ApiModelProperty("是否全选")
    private Integer isSelectAll;
    @ApiModelProperty("批量选择ID")
    private List<String> ids;
    @ApiModelProperty("成员userNum")
    private String belongsUserId;
    @ApiModelProperty("是否关联企微")
    private Integer isAssociateWework;
    /**
     * Without an ApiModelProperty annotation, this list appears in the generated API model with no
     * description.
     */
    private List<String> importByIds;
    @ApiModelProperty("业务字段搜索")
    private List<BusinessQuery> businessQueries;
}
