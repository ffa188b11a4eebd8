/*
 * Holds the filters of a global leads search request, checks the library type, and copies part of
 * those filters into a GlobalSearchQuery for the data layer. The caller passes already resolved
 * ids (channels, product line, areas, sales-area pairs, mobiles, binding users) into to, which
 * uses them in place of this object's raw string fields. validate only checks leadType, and to
 * never calls it, so a caller that wants that range enforced must run validate first.
 */
package cn.mirevo.crm.sal.leads.dto.req;

import cn.mirevo.crm.common.dto.TagGroupPair;
import cn.mirevo.crm.common.enums.LeadsType;
import cn.mirevo.crm.dal.dto.BusinessQuery;
import cn.mirevo.crm.dal.dto.GlobalSearchQuery;
import cn.mirevo.crm.dal.dto.SalesAreaPair;

import com.google.common.base.Preconditions;
import com.kuaike.common.sqlbuilder.dto.PageDto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * @description: 全局搜索入参
 */
@ApiModel("全局搜索")
@Data
public class GlobalSearchReq {
    /**
     * These string ids are not copied by to; the query's channels come from its Collection<Long>
     * channelIds argument instead.
     */
    @ApiModelProperty(value = "数据渠道")
    private Set<String> channelIds;

    /**
     * Not read by to, which sets the query's areas from its areaIds argument.
     */
    @ApiModelProperty(value = "所在区域")
    private String areaId;
    /**
     * {@link cn.mirevo.crm.common.enums.LeadsType}
     */
    @ApiModelProperty(value = "库类型")
    private Integer leadType;

    /**
     * Not passed on; to sets the product line from its productLineId argument.
     */
    @ApiModelProperty(value = "销售线")
    private String productLineNum;

    @ApiModelProperty(value = "客户阶段")
    private Long stageId;

    @ApiModelProperty(value = "跟进开始时间")
    private Date followStartTime;

    @ApiModelProperty(value = "跟进结束时间")
    private Date followEndTime;

    @ApiModelProperty(value = "跟进次数起始值")
    private Integer followCountFrom;

    @ApiModelProperty(value = "跟进次数结束值")
    private Integer followCountTo;

    @ApiModelProperty(value = "客户标签列表")
    private Set<String> tagIds;

    /**
     * tagCondition, includeTags, excludeFilterType and excludeTags are not copied by to, so only
     * tagIds reaches the query as a tag filter.
     */
    private Integer tagCondition;

    private List<TagGroupPair> includeTags;

    private Integer excludeFilterType;

    private List<TagGroupPair> excludeTags;

    @ApiModelProperty(value = "模糊搜索")
    private String query;

    @ApiModelProperty(value = "分页信息")
    private PageDto pageDto;

    @ApiModelProperty("是否关联企微")
    private Integer isAssociateWework;

    @ApiModelProperty("是否关联公众号")
    private Integer isAssociateOfficial;

    @ApiModelProperty("是否关联小程序")
    private Integer isAssociateMini;

    @ApiModelProperty("unionId")
    private String unionId;

    @ApiModelProperty("入库时间-开始")
    private Date importTimeBegin;

    @ApiModelProperty("入库时间-结束")
    private Date importTimeEnd;

    @ApiModelProperty("部门ID")
    private String bindDeptId;

    @ApiModelProperty("人员ID")
    private String bindUserId;

    /**
     * Business queries, belongsUserId and the order fields orderUserIds, productId, outProductId,
     * orderNo, orderCount and orderAmount are not copied by to either.
     */
    @ApiModelProperty("业务字段查询")
    private List<BusinessQuery> businessQueries;

    @ApiModelProperty("成员userNum")
    private String belongsUserId;

    @ApiModelProperty("订单成交人")
    private List<String> orderUserIds;

    @ApiModelProperty("商品编号")
    private String productId;

    @ApiModelProperty("自定义商品编号")
    private String outProductId;

    @ApiModelProperty("订单编号")
    private String orderNo;

    @ApiModelProperty("订单数量")
    private Integer orderCount;

    @ApiModelProperty("订单金额")
    private Long orderAmount;

    private Integer leadsMergeSearch;

    /**
     * Starts at 0 rather than null, so a request that leaves it unset still reads as 0; to does
     * not copy it.
     */
    private Integer isExport = 0;

    /**
     * 成交次数-起
     */
    private Integer orderStartCount;

    /**
     * 成交次数-止
     */
    private Integer orderEndCount;

    /**
     * 成交金额-起
     */
    private Long paidAmountStart;

    /**
     * 成交金额-止
     */
    private Long paidAmountEnd;

    /**
     * 订单来源
     */
    private String orderSource;

    /**
     * 订单时间-开始
     */
    private Date orderTimeStart;

    /**
     * 订单时间-结束
     */
    private Date orderTimeEnd;

    /**
     * Not read by to.
     */
    private List<String> importByIds;

    /**
     * A null leadType passes unchecked. Otherwise LeadsType.getType must recognise the value and
     * it must lie inclusively between the UN_ALLOC_CUSTOMER and CONTRACT_LIB values. Any failure
     * makes Preconditions throw IllegalArgumentException with a message giving the range as [1,7].
     * So a value that getType recognises but that lies outside those two bounds is still rejected.
     */
    public void validate() {
        if (leadType != null) {
            Preconditions.checkArgument(
                    LeadsType.getType(leadType) != null &&
                            leadType >= LeadsType.UN_ALLOC_CUSTOMER.getValue() &&
                            leadType <= LeadsType.CONTRACT_LIB.getValue(),
                    "leadType取值范围为[1,7]");
        }
    }

    /**
     * Builds a fresh query on every call from the arguments plus this object's fields. Arguments
     * take priority over same-named fields, as with channelIds. Nothing is validated here, and any
     * argument may be null, in which case it is set as null.
     */
    public GlobalSearchQuery to(Long bizId, Collection<Long> channelIds, Long productLineId,
                                Collection<String> areaIds, List<SalesAreaPair> salesAreaPairs,
                                List<String> mobiles, Collection<Long> bindingUserIds) {
        GlobalSearchQuery globalSearchQuery = new GlobalSearchQuery();
        globalSearchQuery.setBizId(bizId);
        globalSearchQuery.setChannelIds(channelIds);
        globalSearchQuery.setAreaIds(areaIds);
        // The follow count and time bounds go into the query's followRecord fields, and each bound
        // is passed on as given, including null.
        globalSearchQuery.setFollowRecordCountFrom(followCountFrom);
        globalSearchQuery.setFollowRecordCountTo(followCountTo);
        globalSearchQuery.setFollowRecordStartTime(followStartTime);
        globalSearchQuery.setFollowRecordEndTime(followEndTime);
        globalSearchQuery.setLeadsType(leadType);
        globalSearchQuery.setTagIds(tagIds);
        globalSearchQuery.setPageDto(pageDto);
        globalSearchQuery.setProductLineId(productLineId);
        globalSearchQuery.setStageId(stageId);
        globalSearchQuery.setQuery(getQuery());
        globalSearchQuery.setSalesAreaPairs(salesAreaPairs);
        globalSearchQuery.setIsAssociateWework(isAssociateWework);
        globalSearchQuery.setIsAssociateOfficial(isAssociateOfficial);
        globalSearchQuery.setIsAssociateMini(isAssociateMini);
        globalSearchQuery.setImportTimeBegin(importTimeBegin);
        globalSearchQuery.setImportTimeEnd(importTimeEnd);
        globalSearchQuery.setMobiles(mobiles);
        globalSearchQuery.setBindingUserIds(bindingUserIds);
        // Only these order filters reach the query: order count, paid amount, source and order
        // time ranges.
        globalSearchQuery.setOrderStartCount(orderStartCount);
        globalSearchQuery.setOrderEndCount(orderEndCount);
        globalSearchQuery.setPaidAmountStart(paidAmountStart);
        globalSearchQuery.setPaidAmountEnd(paidAmountEnd);
        globalSearchQuery.setOrderSource(orderSource);
        globalSearchQuery.setOrderTimeStart(orderTimeStart);
        globalSearchQuery.setOrderTimeEnd(orderTimeEnd);
        return globalSearchQuery;
    }

}
