/*
 * Holds the filters, search text, sort settings and paging of one list request for customer
 * records, as a plain data holder with no logic of its own.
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
 * Lombok generates accessors, equals, hashCode and toString, a no-argument constructor, and one
 * constructor taking every field in declaration order, so adding or reordering fields changes that
 * constructor's parameters.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@ApiModel("列表请求信息")
public class TempListReqDto {

    @ApiModelProperty("区域id")
    private String areaId;

    /**
     * 产品线编号
     */
    private String productLineNum;

    /**
     * 客户标签
     */
    @ApiModelProperty("标签")
    private List<String> tagIds;

    /**
     * 客户渠道
     */
    @ApiModelProperty("渠道编号")
    private List<String> channelNums;

    /**
     * 绑定时间
     */
    @ApiModelProperty("绑定时间左")
    private Date bindingTimeBegin;

    /**
     * Upper end of the range opened by bindingTimeBegin.
     */
    @ApiModelProperty("绑定时间右")
    private Date bindingTimeEnd;

    /**
     * Create-time range; unlike its neighbours it has no Swagger annotation, so the generated API
     * docs do not describe it.
     */
    private Date createTimeBegin;
    private Date createTimeEnd;

    /**
     * 刷新时间
     */
    @ApiModelProperty("刷新时间左")
    private Date flushTimeBegin;

    @ApiModelProperty("绑定时间右")
    private Date flushTimeEnd;

    /**
     * 阶段ID
     */
    @ApiModelProperty("阶段id")
    private Long stageId;

    /**
     * Boxed Integer, so a request can leave it null, distinct from any number.
     */
    @ApiModelProperty("数据来源类型")
    private Integer sourceType;

    /**
     * 客户
     * 5=临时库，6=私有库，7=成交库
     */
    @ApiModelProperty("库类型：5=临时库，6=私有库，7=成交库")
    private Integer customerType;

    @ApiModelProperty("多少天内释放")
    private Integer remainDay;

    @ApiModelProperty("客户搜索：姓名，手机号")
    private String query;

    @ApiModelProperty("导入任务名称")
    private String taskName;

    /**
     * 排序字段
     */
    @ApiModelProperty("排序字段")
    private String sortField;
    /**
     * 排序的顺序 ascend 正序 descend 倒序
     */
    @ApiModelProperty("排序的顺序 ascend 正序 descend 倒序")
    private String sortOrder;

    /**
     * 排除本人绑定的
     */
    private Integer excludeBindByMyself;

    /**
     * Paging settings are nested in their own PageDto object, not kept as flat fields here.
     */
    private PageDto pageDto;

    /**
     * 是否全选
     */
    @ApiModelProperty("是否全选")
    private Integer isSelectAll;

    /**
     * 绑定ID
     */
    @ApiModelProperty("绑定ID")
    private List<String> bindingIds;

    /**
     * These association flags are boxed Integers, so each may be null as well as any numeric
     * value.
     */
    @ApiModelProperty("是否关联企微")
    private Integer isAssociateWework;

    @ApiModelProperty("是否关联公众号")
    private Integer isAssociateOfficial;

    @ApiModelProperty("是否关联小程序")
    private Integer isAssociateMini;

    @ApiModelProperty("业务字段搜索")
    private List<BusinessQuery> businessQueries;

    /**
     * 这个字段使用 userNum
     */
    @ApiModelProperty("成员userNum")
    private String belongsUserId;

    /**
     * Lists like this one may arrive null or empty; this class checks neither.
     */
    @ApiModelProperty("订单成交人")
    private List<String> orderUserIds;

    @ApiModelProperty(value = "商品编号")
    private String productId;

    @ApiModelProperty(value = "自定义商品编号")
    private String outProductId;

    @ApiModelProperty(value = "订单编号")
    private String orderNo;
}
