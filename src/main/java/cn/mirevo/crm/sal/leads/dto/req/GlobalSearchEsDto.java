/*
 * Carries the filter criteria for a lead search as one mutable object, with Lombok generating
 * accessors, equals, hashCode and toString for every field. The static factory fills the first
 * group of criteria, copying each argument only when it holds a value, so an unset criterion stays
 * null rather than empty. The paging, table-name, customer, allocation, range, import-by and
 * exclusion fields are not factory parameters and stay null until a caller sets them afterwards
 * through the generated setters.
 */
package cn.mirevo.crm.sal.leads.dto.req;

import cn.mirevo.crm.dal.dto.SalesAreaPair;

import com.kuaike.common.sqlbuilder.dto.PageDto;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import lombok.Data;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

@Data
public class GlobalSearchEsDto {
    private Long bizId;
    private Set<Long> channelIds;
    private Integer leadType;
    private List<SalesAreaPair> salesAreaPairs;
    private String query;
    private List<String> mobiles;
    private String areaId;
    private Long productLineId;
    private Long stageId;
    private Date importTimeBegin;
    private Date importTimeEnd;

    private Integer isAssociateWework;
    private Integer isAssociateOfficial;
    private Integer isAssociateMini;
    // 企微渠道-导购
    private Set<Long> bindingUserIds;
    // 联系人id
    private List<String> contactIds;
    // 客户编号列表
    private Collection<String> customerNums;
    // 线索id列表
    private Collection<Long> leadIds;
    private Integer orderCount;
    private Long orderAmount;

    private List<String> tbName;
    private PageDto pageDto;
    // 客户类型
    private Integer customerType;
    // 分配类型
    private Integer allocType;
    private Integer orderStartCount;
    private Integer orderEndCount;
    private Long paidAmountStart;
    private Long paidAmountEnd;
    private Integer followCountFrom;
    private Integer followCountTo;
    // 来源
    private String orderSource;
    // 交易时间
    private Date orderTimeStart;
    private Date orderTimeEnd;
    // 导入人
    private List<Long> importByIds;
    // 是否包含
    private Integer tagCondition;
    // 排除过滤类型
    private Integer excludeFilterType;
    // 排除筛选id
    private List<Long> excludeLeadsIds;


    /**
     * Takes twenty positional arguments, several sharing a type (Long, Integer, Date, Set<Long>),
     * so swapped arguments compile silently and callers must keep this order. Collections are
     * assigned by the generated setters as given, so later changes to a passed list show through
     * this object.
     */
    public static GlobalSearchEsDto buildEsDto(Long bizId, Set<Long> channelIds, Integer leadType, List<SalesAreaPair> salesAreaPairs, String query, List<String> mobiles, String areaId, Long productLineId, Long stageId, Date importTimeBegin, Date importTimeEnd,
                                               Integer isAssociateWework, Integer isAssociateOfficial, Integer isAssociateMini,
                                               Set<Long> bindingUserIds, List<String> contactIds, Collection<String> customerNums, Collection<Long> leadIds, Integer orderCount, Long orderAmount) {
        GlobalSearchEsDto esDto = new GlobalSearchEsDto();
        // bizId is the only criterion stored without a check, so a null bizId is kept as null.
        esDto.setBizId(bizId);
        // CollectionUtils.isNotEmpty treats null and size zero alike, so passing an empty set
        // yields the same object as passing null: channelIds stays null.
        if (CollectionUtils.isNotEmpty(channelIds)) {
            esDto.setChannelIds(channelIds);
        }
        if (leadType != null) {
            esDto.setLeadType(leadType);
        }
        if (CollectionUtils.isNotEmpty(salesAreaPairs)) {
            esDto.setSalesAreaPairs(salesAreaPairs);
        }
        // StringUtils.isNotEmpty rejects only null and "", so a query of "  " is still stored,
        // untrimmed.
        if (StringUtils.isNotEmpty(query)) {
            esDto.setQuery(query);
        }
        if (CollectionUtils.isNotEmpty(mobiles)) {
            esDto.setMobiles(mobiles);
        }
        if (StringUtils.isNotEmpty(areaId)) {
            esDto.setAreaId(areaId);
        }
        if (productLineId != null) {
            esDto.setProductLineId(productLineId);
        }
        if (stageId != null) {
            esDto.setStageId(stageId);
        }
        if (importTimeBegin != null) {
            esDto.setImportTimeBegin(importTimeBegin);
        }
        if (importTimeEnd != null) {
            esDto.setImportTimeEnd(importTimeEnd);
        }
        if (isAssociateWework != null) {
            esDto.setIsAssociateWework(isAssociateWework);
        }
        if (isAssociateOfficial != null) {
            esDto.setIsAssociateOfficial(isAssociateOfficial);
        }
        if (isAssociateMini != null) {
            esDto.setIsAssociateMini(isAssociateMini);
        }
        if (CollectionUtils.isNotEmpty(bindingUserIds)) {
            esDto.setBindingUserIds(bindingUserIds);
        }
        if (CollectionUtils.isNotEmpty(contactIds)) {
            esDto.setContactIds(contactIds);
        }
        if (CollectionUtils.isNotEmpty(customerNums)) {
            esDto.setCustomerNums(customerNums);
        }
        if (CollectionUtils.isNotEmpty(leadIds)) {
            esDto.setLeadIds(leadIds);
        }
        // Only null is skipped here, so an orderCount of 0 is stored as a real filter value, not
        // treated as unset.
        if (orderCount!=null) {
            esDto.setOrderCount(orderCount);
        }
        if (orderAmount != null) {
            esDto.setOrderAmount(orderAmount);
        }
        // Each call builds a fresh instance, so no state is shared between calls.
        return esDto;
    }
}
