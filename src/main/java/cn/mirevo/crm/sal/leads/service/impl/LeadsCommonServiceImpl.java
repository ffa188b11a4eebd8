/*
 * Looks up the data that the leads list filters and displays, always within one business id. It
 * finds the enterprise WeChat members bound to each lead, either through the lead itself or
 * through the customer number of its customer, and collects the external contact ids of a member.
 * It also turns order, business-query and tag filters into customer numbers or lead ids, and maps
 * a channel to its tag. Each method is independent and keeps no state between calls. When bizId or
 * the key input is missing, a method returns an empty result or null and makes no query.
 */
package cn.mirevo.crm.sal.leads.service.impl;

import cn.mirevo.crm.common.dto.StrIdAndNameDto;
import cn.mirevo.crm.common.enums.YnEnum;
import cn.mirevo.crm.dal.customer.entity.CustomerLib;
import cn.mirevo.crm.dal.customer.mapper.CustomerLibMapper;
import cn.mirevo.crm.dal.dto.BusinessQuery;
import cn.mirevo.crm.dal.leads.entity.LeadsLib;
import cn.mirevo.crm.dal.leads.entity.LeadsWeworkBindingRel;
import cn.mirevo.crm.dal.leads.mapper.LeadsLibMapper;
import cn.mirevo.crm.dal.leads.mapper.LeadsTagMapper;
import cn.mirevo.crm.dal.leads.mapper.LeadsWeworkBindingRelMapper;
import cn.mirevo.crm.dal.wework.entity.WeworkContactRelation;
import cn.mirevo.crm.dal.wework.mapper.WeworkContactRelationMapper;
import cn.mirevo.crm.sal.leads.dto.LeadsTagQueryDto;
import cn.mirevo.crm.sal.leads.dto.LeadsTagQueryResultDto;
import cn.mirevo.crm.sal.leads.service.BusinessQueryService;
import cn.mirevo.crm.sal.leads.service.LeadsCommonService;
import cn.mirevo.customer.center.dto.req.order.OrderReq;
import cn.mirevo.customer.center.service.CcCustomerOrderService;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.kuaike.scrm.common.service.ScrmChannelService;
import com.kuaike.scrm.common.service.ScrmSkuService;
import com.kuaike.scrm.common.service.ScrmTagService;
import com.kuaike.scrm.common.service.ScrmUserService;
import com.kuaike.scrm.common.service.dto.resp.ChannelDto;
import com.kuaike.scrm.common.service.dto.resp.UserSimpleInfo;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 线索列表的公共筛选与展示
 */
@Service
public class LeadsCommonServiceImpl implements LeadsCommonService {

    private static final Logger log = LoggerFactory.getLogger(LeadsCommonServiceImpl.class);

    /**
     * 渠道标签所在的企微标签组
     */
    private static final String CHANNEL_TAG_GROUP = "渠道标签";

    /**
     * 标签条件：满足全部标签
     */
    private static final int TAG_CONDITION_ALL = 1;

    /**
     * 标签条件：无标签（由列表查询按 tag_count 处理）
     */
    private static final int TAG_CONDITION_NONE = 2;

    @Autowired
    private LeadsLibMapper leadsLibMapper;

    @Autowired
    private CustomerLibMapper customerLibMapper;

    @Autowired
    private LeadsTagMapper leadsTagMapper;

    @Autowired
    private LeadsWeworkBindingRelMapper leadsWeworkBindingRelMapper;

    @Autowired
    private WeworkContactRelationMapper weworkContactRelationMapper;

    @Autowired
    private BusinessQueryService businessQueryService;

    @Autowired
    private ScrmUserService scrmUserService;

    @Autowired
    private ScrmSkuService scrmSkuService;

    @Autowired
    private ScrmChannelService scrmChannelService;

    @Autowired
    private ScrmTagService scrmTagService;

    @Autowired
    private CcCustomerOrderService ccCustomerOrderService;

    /**
     * Maps each requested lead id to the distinct members, as (num, name), of its active bindings;
     * leads without a binding are absent from the map. A binding matches a lead by leads_id or by
     * the customer number of the lead's customer. Example: leads 1 and 2 both belong to customer
     * 10, whose number is "C10"; a binding with customer_num "C10" and user 7 gives 1→[7] and
     * 2→[7].
     */
    @Override
    public Map<Long, List<StrIdAndNameDto>> getWeworkUserByLeadsIds(Long bizId, Collection<Long> leadsIds) {
        Map<Long, List<StrIdAndNameDto>> result = Maps.newHashMap();
        if (bizId == null || CollectionUtils.isEmpty(leadsIds)) {
            return result;
        }
        // Null ids are dropped and duplicates collapse, so an all-null input returns an empty map.
        Set<Long> ids = leadsIds.stream().filter(Objects::nonNull).collect(Collectors.toSet());
        if (ids.isEmpty()) {
            return result;
        }
        // 客户编号 -> 线索id（绑定关系按客户编号或线索id记录）
        List<LeadsLib> leadsLibs = leadsLibMapper.selectList(new QueryWrapper<LeadsLib>()
                .eq("biz_id", bizId).in("id", ids));
        Set<Long> customerIds = leadsLibs.stream().map(LeadsLib::getCustomerId).filter(Objects::nonNull)
                .collect(Collectors.toSet());
        Map<Long, String> customerId2Num = Maps.newHashMap();
        if (!customerIds.isEmpty()) {
            // Customers with a blank number are skipped, so their leads can match only by
            // leads_id.
            for (CustomerLib customer : customerLibMapper.getByIds(bizId, customerIds)) {
                if (StringUtils.isNotBlank(customer.getCustomerNum())) {
                    customerId2Num.put(customer.getId(), customer.getCustomerNum());
                }
            }
        }
        // Reverse index, because several leads can share one customer and one customer number.
        Map<String, Set<Long>> customerNum2LeadsIds = Maps.newHashMap();
        for (LeadsLib leadsLib : leadsLibs) {
            String customerNum = customerId2Num.get(leadsLib.getCustomerId());
            if (customerNum != null) {
                customerNum2LeadsIds.computeIfAbsent(customerNum, k -> Sets.newHashSet()).add(leadsLib.getId());
            }
        }

        // Only bindings whose status is YES are read.
        QueryWrapper<LeadsWeworkBindingRel> wrapper = new QueryWrapper<LeadsWeworkBindingRel>()
                .eq("biz_id", bizId).eq("`status`", YnEnum.YES.getValue());
        // The customer_num alternative is added only when at least one lead has a customer number;
        // otherwise leads_id alone filters.
        if (customerNum2LeadsIds.isEmpty()) {
            wrapper.in("leads_id", ids);
        } else {
            // and(...) nests the OR in brackets, so the biz_id and status conditions still apply
            // to both alternatives.
            wrapper.and(w -> w.in("leads_id", ids).or().in("customer_num", customerNum2LeadsIds.keySet()));
        }
        List<LeadsWeworkBindingRel> rels = leadsWeworkBindingRelMapper.selectList(wrapper);
        if (CollectionUtils.isEmpty(rels)) {
            return result;
        }
        Set<Long> userIds = rels.stream().map(LeadsWeworkBindingRel::getUserId).filter(Objects::nonNull)
                .collect(Collectors.toSet());
        if (userIds.isEmpty()) {
            return result;
        }
        // If the user service returns an id twice, the first entry is kept.
        Map<Long, UserSimpleInfo> userMap = scrmUserService.getUserInfoByIds(userIds).stream()
                .collect(Collectors.toMap(UserSimpleInfo::getId, Function.identity(), (a, b) -> a));

        Map<Long, Set<Long>> leadsId2UserIds = Maps.newHashMap();
        for (LeadsWeworkBindingRel rel : rels) {
            // Bindings whose member the user service did not return are skipped, so userMap::get
            // below never sees an unknown id.
            if (rel.getUserId() == null || !userMap.containsKey(rel.getUserId())) {
                continue;
            }
            Set<Long> relLeadsIds = Sets.newHashSet();
            // A binding found through customer_num may carry the id of a lead that was not
            // requested, so leads_id counts only if it is in ids.
            if (rel.getLeadsId() != null && ids.contains(rel.getLeadsId())) {
                relLeadsIds.add(rel.getLeadsId());
            }
            if (rel.getCustomerNum() != null) {
                // getOrDefault covers a binding matched by leads_id whose customer number belongs
                // to no requested lead.
                relLeadsIds.addAll(customerNum2LeadsIds.getOrDefault(rel.getCustomerNum(), Sets.newHashSet()));
            }
            for (Long leadsId : relLeadsIds) {
                // LinkedHashSet removes a member who is bound to the same lead through several
                // bindings, and keeps the order in which members were first seen.
                leadsId2UserIds.computeIfAbsent(leadsId, k -> new LinkedHashSet<>()).add(rel.getUserId());
            }
        }
        leadsId2UserIds.forEach((leadsId, users) -> result.put(leadsId, users.stream()
                .map(userMap::get)
                .map(user -> new StrIdAndNameDto(user.getNum(), user.getName()))
                .collect(Collectors.toList())));
        return result;
    }

    /**
     * Gathers the external contact ids of the member with this member number from two sources in
     * order: the member's WeChat contact relations, then the contact ids on active lead bindings.
     * It returns an empty list when bizId is null, the number is blank, or the number matches no
     * member.
     */
    @Override
    public List<String> getContactUserId(String userNum, Long bizId) {
        if (bizId == null || StringUtils.isBlank(userNum)) {
            return Lists.newArrayList();
        }
        // The number is trimmed before it is looked up.
        List<Long> userIds = scrmUserService.getIdsByNums(bizId, Lists.newArrayList(userNum.trim()));
        if (CollectionUtils.isEmpty(userIds)) {
            log.info("getContactUserId: 成员不存在, bizId:{}, userNum:{}", bizId, userNum);
            return Lists.newArrayList();
        }
        // Contacts that appear in both sources are kept once, in first-seen order.
        Set<String> contactIds = new LinkedHashSet<>();
        // 企微成员的外部联系人
        Map<Long, String> userId2WeworkUserId = scrmUserService.getUserIdWeworkUserIdMap(userIds);
        // Each WeChat user id linked to the member ids is queried separately.
        for (String weworkUserId : userId2WeworkUserId.values()) {
            List<WeworkContactRelation> relations = weworkContactRelationMapper.selectAllByUserIdAndBizId(bizId, weworkUserId);
            if (CollectionUtils.isNotEmpty(relations)) {
                relations.stream().map(WeworkContactRelation::getContactId).filter(StringUtils::isNotBlank)
                        .forEach(contactIds::add);
            }
        }
        // 线索绑定的企微联系人
        List<LeadsWeworkBindingRel> rels = leadsWeworkBindingRelMapper.selectList(new QueryWrapper<LeadsWeworkBindingRel>()
                .eq("biz_id", bizId).in("user_id", userIds).eq("`status`", YnEnum.YES.getValue()));
        // Bindings with a blank contact id add nothing.
        rels.stream().map(LeadsWeworkBindingRel::getContactId).filter(StringUtils::isNotBlank).forEach(contactIds::add);
        return Lists.newArrayList(contactIds);
    }

    /**
     * Builds an OrderReq from whichever of the member, order-number and product filters are set,
     * and returns the customer numbers that the customer center finds for it. If no filter is set
     * it returns an empty list without querying, so it never lists every order customer of the
     * business.
     */
    @Override
    public List<String> getCustomerNumByOrder(Long bizId, List<String> orderUserIds, String orderNo, String productId,
                                              String outProductId) {
        if (bizId == null) {
            return Lists.newArrayList();
        }
        OrderReq req = new OrderReq();
        req.setBizId(bizId);
        boolean hasCondition = false;
        // A null list is treated as empty, and blank member numbers are ignored.
        List<String> userNums = CollectionUtils.emptyIfNull(orderUserIds).stream().filter(StringUtils::isNotBlank)
                .collect(Collectors.toList());
        if (!userNums.isEmpty()) {
            List<Long> userIds = scrmUserService.getIdsByNums(bizId, userNums);
            // Member numbers were given but none resolved, so the method returns empty rather than
            // drop the filter, which would widen the result.
            if (CollectionUtils.isEmpty(userIds)) {
                log.info("getCustomerNumByOrder: 成单成员不存在, bizId:{}, orderUserIds:{}", bizId, orderUserIds);
                return Lists.newArrayList();
            }
            req.setUserIds(userIds);
            hasCondition = true;
        }
        if (StringUtils.isNotBlank(orderNo)) {
            req.setOrderNo(orderNo.trim());
            hasCondition = true;
        }
        // Both arguments are comma-separated lists, merged without duplicates; "a, b" and "b,c"
        // give [a, b, c].
        Set<String> productIds = new LinkedHashSet<>();
        productIds.addAll(splitIds(productId));
        productIds.addAll(splitIds(outProductId));
        if (!productIds.isEmpty()) {
            // 订单记的是商品或其 sku 的编号
            Set<String> skuIds = new LinkedHashSet<>(productIds);
            List<String> outSkuIds = scrmSkuService.querySkuOutSkuIdsByProductIds(Lists.newArrayList(productIds));
            if (CollectionUtils.isNotEmpty(outSkuIds)) {
                skuIds.addAll(outSkuIds);
            }
            req.setSkuIds(Lists.newArrayList(skuIds));
            hasCondition = true;
        }
        if (!hasCondition) {
            return Lists.newArrayList();
        }
        List<String> customerNums = ccCustomerOrderService.queryAllOrderCustomers(req);
        // A null reply from the customer center becomes an empty list.
        return customerNums == null ? Lists.newArrayList() : customerNums;
    }

    /**
     * Renders each BusinessQuery to a SQL fragment through businessQueryService and joins the
     * fragments with newlines. The mapper then runs them to select lead ids, optionally limited to
     * leadsIds, which is passed as null when empty. A null mapper result becomes an empty list.
     */
    @Override
    public List<Long> getLeadsIdByBusinessQuery(Long bizId, List<BusinessQuery> businessQueries, Collection<Long> leadsIds) {
        if (bizId == null || CollectionUtils.isEmpty(businessQueries)) {
            return Lists.newArrayList();
        }
        StringBuilder builder = new StringBuilder();
        for (BusinessQuery query : businessQueries) {
            // leads_lib 在 queryLeadsIdsByBusinessQuery 中的别名为 ll
            builder.append(businessQueryService.buildBusinessQuery(bizId, query, "ll", 2));
            builder.append("\n");
        }
        List<Long> result = leadsLibMapper.queryLeadsIdsByBusinessQuery(bizId, builder.toString(),
                CollectionUtils.isEmpty(leadsIds) ? null : leadsIds);
        return result == null ? Lists.newArrayList() : result;
    }

    /**
     * Has three outcomes. A null query or bizId gives empty include and exclude sets. It returns
     * null when include tags apply but no lead matches after narrowing to queryDto.getLeadsIds().
     * Otherwise both sets are filled, and an empty include set means no include filter was
     * applied. Example: tagCondition 1 with tags [A, B] keeps leads that carry both tags; null or
     * 3 keeps leads that carry A or B.
     */
    @Override
    public LeadsTagQueryResultDto getLeadsIdsByTags(LeadsTagQueryDto queryDto) {
        LeadsTagQueryResultDto resultDto = new LeadsTagQueryResultDto();
        resultDto.setIncludeLeadsIds(Sets.newHashSet());
        resultDto.setExcludeLeadsIds(Sets.newHashSet());
        if (queryDto == null || queryDto.getBizId() == null) {
            return resultDto;
        }
        Long bizId = queryDto.getBizId();
        List<String> includeTags = notBlank(queryDto.getIncludeTags());
        if (!includeTags.isEmpty() && !Objects.equals(queryDto.getTagCondition(), TAG_CONDITION_NONE)) {
            Set<Long> includeLeadsIds = Objects.equals(queryDto.getTagCondition(), TAG_CONDITION_ALL)
                    ? leadsTagMapper.selectSameMeetTagLeadsIds(bizId, includeTags)
                    : leadsTagMapper.selectMeetOneOfTagLeadsIds(bizId, includeTags);
            // A fresh set is made so that retainAll below cannot change the set the mapper
            // returned.
            Set<Long> matched = includeLeadsIds == null ? Sets.newHashSet() : Sets.newHashSet(includeLeadsIds);
            // When candidate lead ids are given, the tag matches are cut down to them.
            if (CollectionUtils.isNotEmpty(queryDto.getLeadsIds())) {
                matched.retainAll(queryDto.getLeadsIds());
            }
            if (matched.isEmpty()) {
                log.info("getLeadsIdsByTags: 包含标签未筛到线索, queryDto:{}", queryDto);
                return null;
            }
            resultDto.setIncludeLeadsIds(matched);
        }
        List<String> excludeTags = notBlank(queryDto.getExcludeTags());
        if (!excludeTags.isEmpty()) {
            // Exclude tags always match any one of the tags, whatever tagCondition is, and they
            // are not narrowed to queryDto.getLeadsIds().
            Set<Long> excludeLeadsIds = leadsTagMapper.selectMeetOneOfTagLeadsIds(bizId, excludeTags);
            if (excludeLeadsIds != null) {
                resultDto.setExcludeLeadsIds(Sets.newHashSet(excludeLeadsIds));
            }
        }
        return resultDto;
    }

    /**
     * Resolves the channel's name, then looks up the tag with that name in CHANNEL_TAG_GROUP.
     * Returns null when either id is null or the channel is missing or has a blank name.
     */
    @Override
    public String getTagIdByChannelId(Long bizId, Long channelId) {
        if (bizId == null || channelId == null) {
            return null;
        }
        ChannelDto channel = scrmChannelService.getById(bizId, channelId);
        if (channel == null || StringUtils.isBlank(channel.getName())) {
            log.info("getTagIdByChannelId: 渠道不存在, bizId:{}, channelId:{}", bizId, channelId);
            return null;
        }
        return scrmTagService.getTagIdByNames(bizId, CHANNEL_TAG_GROUP, channel.getName());
    }

    /**
     * Splits a comma list, trimming items and dropping empty ones; " a, ,b " gives [a, b], and a
     * blank input gives an empty list.
     */
    private static List<String> splitIds(String ids) {
        if (StringUtils.isBlank(ids)) {
            return Lists.newArrayList();
        }
        return Splitter.on(',').trimResults().omitEmptyStrings().splitToList(ids);
    }

    /**
     * Drops blank values and duplicates, keeping first-occurrence order; null gives an empty list.
     */
    private static List<String> notBlank(Collection<String> values) {
        if (values == null) {
            return Lists.newArrayList();
        }
        return values.stream().filter(StringUtils::isNotBlank).distinct().collect(Collectors.toList());
    }
}
