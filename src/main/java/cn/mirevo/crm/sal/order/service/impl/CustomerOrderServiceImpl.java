/*
 * Records order trades against CRM leads and lists or counts orders by mapping local customer
 * records to customer-center customer numbers. add is the sync entry point. It makes sure a local
 * customer exists, creating leads through CrmLeadsService when one does not. It then tags the
 * customer's leads with goods tags, and for paid trades moves bindings to the last stage and into
 * the contract library through refresh or refreshByRuleType. Finally it pushes order statistics
 * into the leads extension info. The list and count methods go the other way: CustomerLib rows
 * become customer numbers, orders come from CcCustomerOrderService, and user and customer names
 * are joined back in. add, refresh and refreshByRuleType set the business id in BizTableContext,
 * and only add clears it, on each of its return paths.
 */
package cn.mirevo.crm.sal.order.service.impl;

import cn.mirevo.crm.common.dto.conf.OrderAmountConf;
import cn.mirevo.crm.common.dto.transfer.BindingReqDto;
import cn.mirevo.crm.common.dto.transfer.DeptLibBindingReqDto;
import cn.mirevo.crm.common.dto.transfer.ReleaseReqDto;
import cn.mirevo.crm.common.enums.AllocType;
import cn.mirevo.crm.common.enums.LeadsStatus;
import cn.mirevo.crm.common.enums.LeadsType;
import cn.mirevo.crm.common.enums.OperatorType;
import cn.mirevo.crm.common.enums.OrderTradeType;
import cn.mirevo.crm.common.enums.RawLeadsAllocRule;
import cn.mirevo.crm.common.enums.RuleType;
import cn.mirevo.crm.common.enums.SourceType;
import cn.mirevo.crm.common.enums.WhereIs;
import cn.mirevo.crm.common.service.CrmLeadsService;
import cn.mirevo.crm.common.service.CrmLeadsTagService;
import cn.mirevo.crm.common.service.dto.req.CrmLeadsReq;
import cn.mirevo.crm.common.service.dto.req.CrmLeadsTagReq;
import cn.mirevo.crm.common.service.dto.resp.CrmLeadsInfoResp;
import cn.mirevo.crm.common.utils.IdGen;
import cn.mirevo.crm.dal.customer.entity.CustomerLib;
import cn.mirevo.crm.dal.customer.mapper.CustomerLibMapper;
import cn.mirevo.crm.dal.dto.CustomerAndOrderStatic;
import cn.mirevo.crm.dal.leads.entity.DeptLib;
import cn.mirevo.crm.dal.leads.entity.LeadsBindingInfo;
import cn.mirevo.crm.dal.leads.entity.LeadsChannelAllocRules;
import cn.mirevo.crm.dal.leads.entity.LeadsLib;
import cn.mirevo.crm.dal.leads.entity.RawLeadsLib;
import cn.mirevo.crm.dal.leads.mapper.DeptLibMapper;
import cn.mirevo.crm.dal.leads.mapper.LeadsBindingInfoMapper;
import cn.mirevo.crm.dal.leads.mapper.LeadsExtInfoMapper;
import cn.mirevo.crm.dal.leads.mapper.LeadsLibMapper;
import cn.mirevo.crm.dal.leads.mapper.RawLeadsLibMapper;
import cn.mirevo.crm.dal.order.entity.CustomerOrder;
import cn.mirevo.crm.dal.order.entity.CustomerOrderTradeLog;
import cn.mirevo.crm.dal.order.mapper.CustomerOrderMapper;
import cn.mirevo.crm.dal.order.mapper.CustomerOrderTradeLogMapper;
import cn.mirevo.crm.dal.util.BizTableContext;
import cn.mirevo.crm.sal.conf.service.ProductLineService;
import cn.mirevo.crm.sal.conf.service.SysConfigService;
import cn.mirevo.crm.sal.follow.service.CustomerTrendService;
import cn.mirevo.crm.sal.imports.dto.resp.WhereDto;
import cn.mirevo.crm.sal.imports.service.LeadsWhereService;
import cn.mirevo.crm.sal.leads.service.LeadsChannelAllocRulesService;
import cn.mirevo.crm.sal.leads.service.LeadsExtInfoService;
import cn.mirevo.crm.sal.leads.service.LeadsStageService;
import cn.mirevo.crm.sal.order.service.CustomerOrderService;
import cn.mirevo.crm.sal.order.service.dto.req.CustomerOrderListReq;
import cn.mirevo.crm.sal.order.service.dto.req.OrderAddReq;
import cn.mirevo.crm.sal.order.service.dto.req.OrderListReq;
import cn.mirevo.crm.sal.order.service.dto.resp.OrderListResp;
import cn.mirevo.crm.sal.transfer.service.TransferService;
import cn.mirevo.customer.center.dto.req.OrderStatisticsResp;
import cn.mirevo.customer.center.dto.resp.CustomerAndOrderResp;
import cn.mirevo.customer.center.dto.resp.CustomerDetailResp;
import cn.mirevo.customer.center.dto.resp.CustomerOrderInfoResp;
import cn.mirevo.customer.center.dto.resp.PageCustomerOrderResp;
import cn.mirevo.customer.center.enums.CustomerFollowType;
import cn.mirevo.customer.center.service.CcCustomerDetailService;
import cn.mirevo.customer.center.service.CcCustomerNumService;
import cn.mirevo.customer.center.service.CcCustomerOrderService;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.kuaike.common.sqlbuilder.dto.PageDto;
import com.kuaike.scrm.common.dto.CurrentUserInfo;
import com.kuaike.scrm.common.enums.SysChannelEnum;
import com.kuaike.scrm.common.service.NodeService;
import com.kuaike.scrm.common.service.ScrmBizService;
import com.kuaike.scrm.common.service.ScrmChannelService;
import com.kuaike.scrm.common.service.ScrmStageService;
import com.kuaike.scrm.common.service.ScrmTagAutoService;
import com.kuaike.scrm.common.service.ScrmTagService;
import com.kuaike.scrm.common.service.ScrmUserService;
import com.kuaike.scrm.common.service.dto.resp.BizSimpleDto;
import com.kuaike.scrm.common.service.dto.resp.ChannelDto;
import com.kuaike.scrm.common.service.dto.resp.StageDto;
import com.kuaike.scrm.common.service.dto.resp.UserSimpleInfo;
import com.kuaike.scrm.common.utils.LoginUtils;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring service bean whose collaborators are all field-injected; it keeps no mutable state of its
 * own between calls.
 */
@Service
public class CustomerOrderServiceImpl implements CustomerOrderService {
    private static final Logger log = LoggerFactory.getLogger(CustomerOrderServiceImpl.class);

    /**
     * Supplies the num value for order and trade-log records built by newCustomerOrder and
     * newCustomerOrderTradeLog.
     */
    @Autowired
    private IdGen idGen;
    @Autowired
    private CustomerOrderMapper customerOrderMapper;
    @Autowired
    private CustomerOrderTradeLogMapper customerOrderTradeLogMapper;
    @Autowired
    private CustomerLibMapper customerLibMapper;
    @Autowired
    private LeadsLibMapper leadsLibMapper;
    @Autowired
    private ScrmUserService scrmUserService;
    @Autowired
    private LeadsBindingInfoMapper leadsBindingInfoMapper;
    @Autowired
    private SysConfigService sysConfigService;
    @Autowired
    private TransferService transferService;
    @Autowired
    private CustomerTrendService customerTrendService;
    @Autowired
    private ScrmStageService scrmStageService;
    @Autowired
    private LeadsStageService leadsStageService;
    @Autowired
    private CrmLeadsService crmLeadsService;
    @Autowired
    private ScrmBizService scrmBizService;
    /**
     * Converts between mobiles and customer-center customer numbers in both directions; every
     * listing and counting path goes through it.
     */
    @Autowired
    private CcCustomerNumService ccCustomerNumService;
    /**
     * Source of order rows, counts and statistics; this class only reads from it.
     */
    @Autowired
    private CcCustomerOrderService ccCustomerOrderService;
    @Resource
    private LeadsWhereService leadsWhereService;
    @Resource
    private ProductLineService productLineService;
    @Resource
    private NodeService nodeService;
    @Resource
    private DeptLibMapper deptLibMapper;
    @Resource
    private RawLeadsLibMapper rawLeadsLibMapper;
    @Autowired
    private ScrmChannelService scrmChannelService;
    @Autowired
    private CcCustomerDetailService ccCustomerDetailService;

    @Autowired
    private ScrmTagAutoService scrmTagAutoService;
    @Autowired
    private ScrmTagService scrmTagService;
    @Autowired
    private CrmLeadsTagService crmLeadsTagService;
    @Autowired
    private LeadsChannelAllocRulesService leadsChannelAllocRulesService;
    @Autowired
    private LeadsExtInfoMapper leadsExtInfoMapper;
    @Autowired
    private LeadsExtInfoService leadsExtInfoService;
    /**
     * Lists one leads record's orders: the leads number resolves to a LeadsLib, then to its
     * CustomerLib, then to that customer's numbers, and one paged query returns the orders for all
     * of them.
     */
    @Override
    public List<OrderListResp> list(OrderListReq params) {
        log.info("query customer order list, params={}, operatorId={}", params, LoginUtils.getCurrentUserId());
        // A blank leadsNum fails fast with IllegalArgumentException before any lookup runs.
        Preconditions.checkArgument(StringUtils.isNotBlank(params.getLeadsNum()), "leadsNum is null");

        Long bizId = LoginUtils.getCurrentUserBizId();

        LeadsLib leadsLib = leadsLibMapper.getByNum(bizId, params.getLeadsNum());

        // The leads record is looked up under the caller's business id, so a number from another
        // business also ends here as not found.
        Preconditions.checkArgument(leadsLib != null, "线索不存在或已删除");

        Long customerId = leadsLib.getCustomerId();
        CustomerLib customerLib = customerLibMapper.selectById(customerId);

        PageDto pageDto = params.getPageDto();

        // Passing the primary-phone number and the secondary-phone number together lets orders
        // placed under either phone appear in one page.
        List<String> customerNums = getCustomerNums(customerLib);
        PageCustomerOrderResp pageCustomerOrderResp = ccCustomerOrderService.queryByCustomerNum(bizId, customerNums, pageDto);
        // A null response returns an empty list and leaves the request's page info untouched.
        if (pageCustomerOrderResp == null) {
            return Collections.emptyList();
        }
        // The response's page info replaces the request's own, so the caller reads the updated
        // paging state back through the same params object.
        params.setPageDto(pageCustomerOrderResp.getPageDto());
        List<CustomerOrderInfoResp> list = pageCustomerOrderResp.getList();
        if (CollectionUtils.isEmpty(list)) {
            log.info("Customer order not found, bizId={}, customerId={}", bizId, customerId);
            return Collections.emptyList();
        }

        // Assignee and creator ids share one set, skipping nulls and ids of zero or below, so a
        // single batched name lookup covers every row.
        Set<Long> userIds = Sets.newHashSet();
        for (CustomerOrderInfoResp it : list) {
            if (it.getUserId() != null && it.getUserId() > 0) {
                userIds.add(it.getUserId());
            }
            if (it.getCreateBy() != null && it.getCreateBy() > 0) {
                userIds.add(it.getCreateBy());
            }
        }
        // Starts as an empty map, so when no valid ids exist every name lookup below returns null
        // instead of calling the user service.
        Map<Long, String> userNames = Collections.emptyMap();
        if (CollectionUtils.isNotEmpty(userIds)) {
            userNames = scrmUserService.getNameByIds(userIds);
        }

        List<OrderListResp> result = Lists.newArrayListWithCapacity(list.size());
        for (CustomerOrderInfoResp it : list) {
            OrderListResp dto = new OrderListResp();
            result.add(dto);
            dto.setOrderNo(it.getOrderNo());
            dto.setOrderTime(it.getOrderTime());
            dto.setSkuNo(it.getSkuNo());
            dto.setSkuName(it.getSkuName());
            dto.setOrderPrice(it.getOrderAmount());
            dto.setPaidAmount(it.getPaidAmount());
            dto.setRefundAmount(it.getRefundAmount());
            dto.setRefundTime(it.getRefundTime());
            // A row whose user id was skipped or unknown gets a null name rather than failing.
            dto.setUserName(userNames.get(it.getUserId()));
            dto.setCreatorName(userNames.get(it.getCreateBy()));
        }
        return result;
    }

    /**
     * Builds the list in a fixed order: the stored customer number, or the number looked up by the
     * primary mobile when none is stored, then the number for mobile1 if present. Example: no
     * stored number, mobile A, mobile1 B gives [num(A), num(B)].
     */
    private List<String> getCustomerNums(CustomerLib customerLib) {
        List<String> customerNums = Lists.newArrayList();
        // 保证顺序, mobile主手机在前, mobile1辅助手机在后
        if (StringUtils.isNotBlank(customerLib.getCustomerNum())) {
            customerNums.add(customerLib.getCustomerNum());
        } else {
            String customerNum = ccCustomerNumService.getCustomerNumByMobile(customerLib.getBizId(), customerLib.getMobile());
            customerNums.add(customerNum);
        }
        if (StringUtils.isNotBlank(customerLib.getMobile1())) {
            String customerNum = ccCustomerNumService.getCustomerNumByMobile(customerLib.getBizId(), customerLib.getMobile1());
            customerNums.add(customerNum);
        }
        return customerNums;
    }

    /**
     * Batch form used for name search: stored numbers are collected directly and all other mobiles
     * go into one remote lookup, so the result has stored numbers first and looked-up numbers
     * after, without the per-customer ordering of the single form.
     */
    private List<String> getCustomerNums(Long bizId, List<CustomerLib> customerLibs) {
        List<String> customerNums = Lists.newArrayList();
        List<String> mobiles = Lists.newArrayList();
        for (CustomerLib customerLib : customerLibs) {
            if (StringUtils.isNotBlank(customerLib.getCustomerNum())) {
                customerNums.add(customerLib.getCustomerNum());
            } else {
                // A customer without a stored number is resolved through its primary mobile;
                // mobile1 is added below whether or not a number was stored.
                mobiles.add(customerLib.getMobile());
            }
            if (StringUtils.isNotBlank(customerLib.getMobile1())) {
                mobiles.add(customerLib.getMobile1());
            }
        }
        Map<String, String> map = ccCustomerNumService.batchGetCustomerNumByMobile(bizId, mobiles);
        // Only numbers present in the returned map's values are added, so a mobile the lookup
        // cannot resolve adds nothing.
        customerNums.addAll(map.values());
        return customerNums;
    }

    /**
     * Paged order list for the current user, filtered by sku name, order-time range and optionally
     * a fuzzy customer name, with local CRM customer names joined onto each row.
     */
    @Override
    public List<OrderListResp> list(CustomerOrderListReq param) {
        log.info("query order list, params={}, operatorId={}", param, LoginUtils.getCurrentUserId());
        // Page info is required here, unlike the leads-based list, because it is passed straight
        // into the order query.
        Preconditions.checkArgument(param.getPageDto() != null, "分页信息不存在");

        Long userId = LoginUtils.getCurrentUserId();
        Long bizId = LoginUtils.getCurrentUserBizId();
        List<String> customerNums = Lists.newArrayList();
        // A name that matches no customer also yields an empty number list, the same value sent
        // when no name is given.
        if (StringUtils.isNotBlank(param.getCustomerName())) {
            List<CustomerLib> customerLibs = customerLibMapper.queryLikeByName(bizId, param.getCustomerName());
            customerNums = getCustomerNums(bizId, customerLibs);
        }
        PageCustomerOrderResp resp = ccCustomerOrderService.queryCustomerOrderList(bizId, userId,
                param.getSkuName(), customerNums, param.getOrderTimeBegin(), param.getOrderTimeEnd(),
                param.getPageDto());
        if (resp == null) {
            return Lists.newArrayList();
        }

        param.setPageDto(resp.getPageDto());
        List<CustomerOrderInfoResp> orderList = resp.getList();
        if (CollectionUtils.isEmpty(orderList)) {
            return Lists.newArrayList();
        }

        Set<Long> userIds = Sets.newHashSet();

        // Customer numbers of the returned orders are deduplicated and nulls dropped before being
        // turned into mobiles in one call.
        Map<String, String> customerNumMobileMap = ccCustomerNumService.getMobileByCustomerNums(
                bizId, orderList.stream().map(CustomerOrderInfoResp::getCustomerNum).filter(Objects::nonNull).distinct().collect(Collectors.toList()));
        List<CustomerLib> customerLibs = customerLibMapper.queryCustomerLibByMobiles(bizId,
                customerNumMobileMap.values());
        // Each local customer is indexed under both mobile and mobile1, so an order whose number
        // resolves to either phone finds it. If two customers share a phone, the one put later
        // wins.
        Map<String, CustomerLib> mobileCustomerLibMap = Maps.newHashMap();
        for (CustomerLib customerLib : customerLibs) {
            mobileCustomerLibMap.put(customerLib.getMobile(), customerLib);
            if (StringUtils.isNotBlank(customerLib.getMobile1())) {
                mobileCustomerLibMap.put(customerLib.getMobile1(), customerLib);
            }
        }

        for (CustomerOrderInfoResp it : orderList) {
            if (it.getUserId() != null && it.getUserId() > 0) {
                userIds.add(it.getUserId());
            }
            if (it.getCreateBy() != null && it.getCreateBy() > 0) {
                userIds.add(it.getCreateBy());
            }
        }
        // Unlike the leads-based list, this lookup runs even when the id set is empty.
        Map<Long, String> userNames = scrmUserService.getNameByIds(userIds);

        List<OrderListResp> result = Lists.newArrayListWithCapacity(orderList.size());
        for (CustomerOrderInfoResp it : orderList) {
            OrderListResp dto = new OrderListResp();
            result.add(dto);
            dto.setOrderNo(it.getOrderNo());
            dto.setOrderTime(it.getOrderTime());
            dto.setSkuNo(it.getSkuNo());
            dto.setSkuName(it.getSkuName());
            dto.setOrderPrice(it.getOrderAmount());
            dto.setPaidAmount(it.getPaidAmount());
            dto.setRefundAmount(it.getRefundAmount());
            dto.setRefundTime(it.getRefundTime());
            dto.setUserName(userNames.get(it.getUserId()));
            dto.setCreatorName(userNames.get(it.getCreateBy()));
            // Two names are set side by side: customerName1 is the local CRM customer's name found
            // through the number-to-mobile-to-customer chain, customerName is the name carried by
            // the order service row.
            String mobile = customerNumMobileMap.get(it.getCustomerNum());
            if (StringUtils.isNotBlank(mobile)) {
                CustomerLib customerLib = mobileCustomerLibMap.get(mobile);
                if (customerLib != null) {
                    dto.setCustomerName1(customerLib.getName());
                }
            }
            dto.setCustomerName(it.getCustomerName());
        }
        return result;
    }

    /**
     * Returns null when the business has not opened CRM (isOpenCrm null or 0) or the order service
     * returns nothing; otherwise pairs a local customer count with the order service's order
     * count.
     */
    @Override
    public CustomerAndOrderStatic countCustomerAndOrder() {
        Long bizId = LoginUtils.getCurrentUserBizId();
        BizSimpleDto biz = scrmBizService.getById(bizId);
        if (biz == null || biz.getIsOpenCrm() == null || biz.getIsOpenCrm() == 0) {
            log.warn("countCustomerAndOrder: 未开通crm, bizId:{}", bizId);
            return null;
        }

        Long userId = LoginUtils.getCurrentUserId();
        CustomerAndOrderResp customerAndOrderResp = ccCustomerOrderService.countCustomerAndOrder(bizId, userId, null, null, null);
        if (customerAndOrderResp == null) {
            return null;
        }

        // The customer count is derived here, not taken from the order service: its customer
        // numbers become mobiles, then local customers, and only distinct local ids are counted.
        List<String> customerNums = customerAndOrderResp.getCustomerNums();
        Map<String, String> customerNumMobileMap = ccCustomerNumService.getMobileByCustomerNums(
                bizId, customerNums);
        List<CustomerLib> customerLibs = customerLibMapper.queryCustomerLibByMobiles(bizId,
                customerNumMobileMap.values());
        // Both phones map to the same id, so a customer reached through mobile and mobile1 counts
        // once. Example: numbers N1 and N2 resolve to mobiles A and B, which are mobile and
        // mobile1 of customer 7, giving a count of 1. Numbers with no local customer are not
        // counted.
        Map<String, Long> mobileCustomerIdMap = Maps.newHashMap();
        for (CustomerLib customerLib : customerLibs) {
            mobileCustomerIdMap.put(customerLib.getMobile(), customerLib.getId());
            if (StringUtils.isNotBlank(customerLib.getMobile1())) {
                mobileCustomerIdMap.put(customerLib.getMobile1(), customerLib.getId());
            }
        }

        Set<Long> customerIdSet = Sets.newHashSet(mobileCustomerIdMap.values());
        CustomerAndOrderStatic result = new CustomerAndOrderStatic();
        result.setCustomerCount(customerIdSet.size());
        // The order count passes through unchanged, so it can include orders whose customers were
        // not matched locally.
        result.setOrderCount(customerAndOrderResp.getOrderCount());

        return result;
    }

    /**
     * Handles one incoming order trade inside a transaction rolled back on any exception. Tag and
     * statistics failures are caught below, so they neither stop the method nor trigger rollback.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public CrmLeadsInfoResp add(OrderAddReq params) {
        log.info("add customer order, params={}", params);
        Preconditions.checkArgument(params != null, "params is null");
        // Field validation is delegated to the request object and runs before any state is set.
        params.validate();
        Long bizId = params.getBizId();
        String mobile = params.getMobile();
        // Registers the business id in BizTableContext for the rest of this call; both return
        // statements clear it.
        BizTableContext.putBizId(bizId);

        // A missing corpId is filled from the business record so the leads request and the order
        // carry it.
        if (StringUtils.isBlank(params.getCorpId())) {
            BizSimpleDto biz = scrmBizService.getById(bizId);
            params.setCorpId(biz.getCorpId());
        }

        // Looked up before the customer check because the new-customer branch uses it to inherit
        // the customer center's channel.
        String customerNum = ccCustomerNumService.getCustomerNumByMobile(bizId, mobile);
        log.info("add customer order, get customerNum: {}, bizId: {}, mobile: {}", customerNum, bizId, mobile);
        CustomerLib customerLib = customerLibMapper.selectByMobile(bizId, mobile);
        CrmLeadsInfoResp crmLeadsInfoResp = null;
        // With no local customer for this mobile, a leads record is created first, and the
        // customer is read again afterwards so the order below has a customer id.
        if (customerLib == null) {
            log.warn("customer not found,add leads, bizId={}, mobile={}", bizId, mobile);
            // 客户不存在，添加线索
            CrmLeadsReq crmLeadsReq = new CrmLeadsReq();
            crmLeadsReq.setCorpId(params.getCorpId());
            crmLeadsReq.setMobile(mobile);
            crmLeadsReq.setName(params.getName());
            crmLeadsReq.setChannelId(params.getChannelId());
            // A channel recorded in the customer center, found by its channel number, overrides
            // the request's channelId; the request value stays only when no such channel resolves.
            if (StringUtils.isNotBlank(customerNum)) {
                CustomerDetailResp detailResp = ccCustomerDetailService.queryCustomerDetail(bizId, customerNum);
                if (detailResp != null && detailResp.getChannelId() != null) {
                    ChannelDto channelDto = scrmChannelService.getByNum(bizId, detailResp.getChannelId());
                    if (channelDto != null) {
                        crmLeadsReq.setChannelId(channelDto.getId());
                    }
                }
            }
            // Falls back to the ORDER_CENTER system channel when neither the request nor the
            // customer center supplied one.
            if (crmLeadsReq.getChannelId() == null) {
                ChannelDto channelDto = scrmChannelService.getByNum(bizId, SysChannelEnum.ORDER_CENTER.getCode());
                if (channelDto != null) {
                    crmLeadsReq.setChannelId(channelDto.getId());
                }
            }
            // A positive userId allocates the new leads privately to that user; a null or
            // non-positive one sends it to the public pool.
            if (params.getUserId() != null && params.getUserId() > 0) {
                crmLeadsReq.setAllocRule(RawLeadsAllocRule.PRIVATE.getValue());
                crmLeadsReq.setAllocUserId(params.getUserId());
            } else {
                crmLeadsReq.setAllocRule(RawLeadsAllocRule.PUBLIC.getValue());
            }
            crmLeadsReq.setRuleType(params.getRuleType());
            crmLeadsReq.setSourceType(SourceType.TRADE_SYNC.getValue());
            crmLeadsReq.setTradeAmount(params.getTradeAmount());
            crmLeadsInfoResp = crmLeadsService.addLeads(crmLeadsReq);
            customerLib = customerLibMapper.selectByMobile(bizId, mobile);
        }

        Long customerId = customerLib.getId();
        // The order is built in memory only and is not inserted here. refresh and
        // refreshByRuleType read its fields, and productLineId is left unset, so they pass null as
        // the product line.
        CustomerOrder order =new CustomerOrder();
        order.setBizId(params.getBizId());
        order.setCorpId(params.getCorpId());
        order.setCustomerId(customerId);
        order.setMobile(mobile);
        order.setOrderNo(params.getOrderNo());
        order.setUserId(params.getUserId());
        // Holds this trade's amount only, not a running total, so refresh's threshold check
        // compares against the single payment.
        order.setPaidAmount(params.getTradeAmount());
        order.setUseOrderChannelAlloc(useOrderChannelAlloc(params.getBizId(), params.getChannelId(),
                params.getNewLeads()));

        // Tagging runs for every leads record of the customer. Any exception is logged and
        // swallowed, and if the lookup itself throws, leadsLibs stays null when passed to the
        // statistics update below.
        List<LeadsLib> leadsLibs = null;
        try {
            leadsLibs = leadsLibMapper.selectByCustomerId(bizId, customerId);
            for (LeadsLib leadsLib : leadsLibs) {
                attachGoodsTag(bizId, params.getSkuNames(), mobile, leadsLib.getProductLineId(), leadsLib.getId());
            }
        } catch (Exception e) {
            log.error("attach goods tag error: ", e);
        }

        // Only PAID trades move leads stages and bindings; refunds and other trade types skip
        // straight to the statistics update.
        if (params.getTradeType() == OrderTradeType.PAID.getValue()) {
            // ONLINE_SCHOOL and MEETING_COMMERCE rules take the rule-type path; any other rule
            // type, including null, takes the amount-threshold path.
            if (params.getRuleType() != null
                    && (params.getRuleType() == RuleType.ONLINE_SCHOOL.getValue()
                        || params.getRuleType() == RuleType.MEETING_COMMERCE.getValue())) {
                refreshByRuleType(order, params);
            } else {
                refresh(order);
            }
        }
        if (Objects.isNull(customerLib)) {
            BizTableContext.clear();
            return crmLeadsInfoResp;
        }
        String existMobile = customerLib.getMobile();
        String existMobile2 = customerLib.getMobile1();
        Set<String> mobileSets = Sets.newHashSet();
        mobileSets.add(mobile);
        if (StringUtils.isNotBlank(existMobile)) {
            mobileSets.add(existMobile);
        }
        if (StringUtils.isNotBlank(existMobile2)) {
            mobileSets.add(existMobile2);
        }
        List<OrderStatisticsResp> orderStatisticsResps = null;
        try {
            // Same ordering as getCustomerNums(CustomerLib) but collected into a Set, so duplicate
            // numbers collapse into one.
            Set<String> customerNums = Sets.newHashSet();
            if (StringUtils.isNotBlank(customerLib.getCustomerNum())) {
                customerNums.add(customerLib.getCustomerNum());
            } else {
                String customerNumTmp = ccCustomerNumService.getCustomerNumByMobile(bizId, customerLib.getMobile());
                customerNums.add(customerNumTmp);
            }
            if (StringUtils.isNotBlank(customerLib.getMobile1())) {
                String customerNumTmp = ccCustomerNumService.getCustomerNumByMobile(bizId, customerLib.getMobile1());
                customerNums.add(customerNumTmp);
            }
            // A single-entry map from this customer's id to its numbers, the shape
            // updateLeadsExtInfo takes.
            Map<Long, Set<String>> customerIdMapCustomerNums = Maps.newHashMap();
            customerIdMapCustomerNums.put(customerLib.getId(), customerNums);
            log.info("ccCustomerOrderService.queryByCustomerNums param:{}", mobileSets);
            orderStatisticsResps = ccCustomerOrderService.queryByCustomerNums(bizId, customerNums);
            leadsExtInfoService.updateLeadsExtInfo(bizId, orderStatisticsResps, leadsLibs, customerIdMapCustomerNums);
        }catch (Exception e) {
            log.error("ccCustomerOrderService.queryByMobile error: ", e);
        }

        BizTableContext.clear();
        return crmLeadsInfoResp;
    }

    /**
     * 线索来源设置的时候，判断是否是订单同步来源，且是否开启新客设置
     * @param newLeads 是否是新客
     */
    private boolean useOrderChannelAlloc(Long bizId, Long channelId, Integer newLeads) {
        boolean result = false;
        // Returns false at once when the channel is missing or newLeads is null or 0, without any
        // remote call.
        if (channelId == null || newLeads == null || newLeads == 0) {
            return result;
        }
        ChannelDto channelDto = scrmChannelService.getById(bizId, channelId);
        // True only when the channel's num equals the TRADE_SYNC source code and a TRADE_SYNC
        // allocation rule exists with status 1; refresh then skips its closer-binding branch.
        if (channelDto != null && SourceType.TRADE_SYNC.getCode().equals(channelDto.getNum())) {
            LeadsChannelAllocRules allocRule = leadsChannelAllocRulesService.queryBySourceType(bizId,
                    SourceType.TRADE_SYNC.getValue());
            if (allocRule != null && allocRule.getStatus() == 1) {
                result = true;
            }
        }

        log.info("use order channle Alloc: {}， channelId: {}", result, channelId);

        return result;
    }

    /**
     * Recomputes the paid or refund amount from the sum of logged trades of the request's trade
     * type and writes the whole order by id. A null sum becomes 0.
     */
    private void updateTradeAmount(CustomerOrder order, OrderAddReq params) {
        Long amount = customerOrderTradeLogMapper.sumTradeAmount(order.getBizId(), order.getOrderNo(), params.getTradeType());
        if (amount == null) {
            amount = 0L;
            log.warn("customer order trade amount is null!! bizId={}, orderNo={}, tradeNo={}, tradeType={}",
                    order.getBizId(), order.getOrderNo(), params.getTradeNo(), params.getTradeType());
        }
        OrderTradeType tradeType = OrderTradeType.getType(params.getTradeType());
        switch (tradeType) {
            case PAID:
                log.info("update paid amount, bizId={}, orderNo={}, {} -> {}",
                        order.getBizId(), order.getOrderNo(), order.getPaidAmount(), amount);
                order.setPaidAmount(amount);
                break;
            case REFUND:
                log.info("update refund amount, bizId={}, orderNo={}, {} -> {}",
                        order.getBizId(), order.getOrderNo(), order.getRefundAmount(), amount);
                // A refund also stamps the refund time from the trade time, or the current time
                // when that is missing.
                order.setRefundAmount(amount);
                order.setRefundTime(newDate(params.getTradeTime()));
                break;
            // Other trade types change no amount; the update fields and the write below still
            // happen.
            default:
                break;
        }
        order.setUpdateBy(params.getUserId());
        order.setUpdateTime(new Date());
        customerOrderMapper.updateById(order);
    }

    /**
     * Applies one goods tag per sku name to a leads record and to the customer's Wework contact.
     * It returns early when the sku list is empty or auto-tagging of type 1 is disabled.
     */
    private void attachGoodsTag(Long bizId, List<String> skuNames, String mobile, Long productLineId, Long leadsId) {
        log.info("attach goods tag bizId: {}, skuNames: {}, mobile: {}", bizId, skuNames, mobile);
        if (CollectionUtils.isEmpty(skuNames)) {
            return;
        }

        Integer enable = scrmTagAutoService.queryIsEnableByType(bizId, 1);
        if (enable == 0) {
            return;
        }
        // Tag ids are looked up by this fixed group name plus the sku name, one remote call per
        // sku.
        String tagGroup = "商品标签";
        List<String> addTags = Lists.newArrayList();
        for (String skuName : skuNames) {
            String tagId = scrmTagService.getTagIdByNames(bizId, tagGroup, skuName);
            addTags.add(tagId);
        }
        if (CollectionUtils.isEmpty(addTags)) {
            return;
        }
        String corpId = scrmBizService.getById(bizId).getCorpId();
        CrmLeadsTagReq req = new CrmLeadsTagReq();
        req.setBizId(bizId);
        req.setTags(addTags);
        req.setCorpId(corpId);
        req.setMobile(mobile);
        req.setProductLineId(productLineId);
        req.setLeadsId(leadsId);
        req.setSaveLog(1);
        // The leads tag is written first with log saving on. The contact is then resolved from
        // mobile to customer number to contact id and given the same tag list.
        crmLeadsTagService.add(req);

        String customerNum = ccCustomerNumService.getCustomerNumByMobile(bizId, mobile);
        String contactId = ccCustomerNumService.getWeworkContactId(bizId, customerNum);
        scrmTagService.attachTagByContactId(bizId, contactId, addTags, null);
    }

    /**
     * Builds a new order record without saving it. Trade type 0 takes tradeAmount as the paid
     * amount, and any other trade type starts paid at 0; refund always starts at 0.
     */
    private CustomerOrder newCustomerOrder(Long customerId, OrderAddReq params) {
        Date now = new Date();
        CustomerOrder record = new CustomerOrder();
        record.setNum(idGen.getNum());
        record.setBizId(params.getBizId());
        record.setCorpId(params.getCorpId());
        record.setUserId(params.getUserId());
        record.setMobile(params.getMobile());
        record.setCustomerId(customerId);
        record.setOrderNo(params.getOrderNo());
        record.setOrderPrice(params.getOrderAmount());
        record.setOrderTime(newDate(params.getOrderTime()));
        record.setOrderRemark(params.getOrderRemark());
        record.setSkuNo(params.getSkuNo());
        record.setSkuName(params.getSkuName());
        if (params.getTradeType() != null && params.getTradeType() == 0) {
            record.setPaidAmount(params.getTradeAmount());
            record.setRefundAmount(0L);
        } else {
            record.setPaidAmount(0L);
            record.setRefundAmount(0L);
        }
        // The creator is orderCreatorId when given, otherwise the request's userId; updateBy is
        // always userId.
        if (params.getOrderCreatorId() != null) {
            record.setCreateBy(params.getOrderCreatorId());
        } else {
            record.setCreateBy(params.getUserId());
        }
        record.setCreateTime(now);
        record.setUpdateBy(params.getUserId());
        record.setUpdateTime(now);
        return record;
    }

    /**
     * Copies only the fields that are supplied and differ from the stored record, and writes once
     * only if at least one changed. Amounts other than orderPrice are never touched. Example: same
     * price and a new skuName updates skuName alone with one write.
     */
    private void modCustomerOrder(CustomerOrder record, OrderAddReq params) {
        boolean isChanged = false;

        if (params.getOrderAmount() != null
                && !Objects.equals(params.getOrderAmount(), record.getOrderPrice())) {
            record.setOrderPrice(params.getOrderAmount());
            isChanged = true;
        }
        // An orderTime of 0 or less passes the null check but converts to the current time, so it
        // always differs and resets the stored time to now.
        if (params.getOrderTime() != null
                && !Objects.equals(newDate(params.getOrderTime()), record.getOrderTime())) {
            record.setOrderTime(newDate(params.getOrderTime()));
            isChanged = true;
        }
        if (StringUtils.isNotBlank(params.getOrderRemark())
                && !Objects.equals(params.getOrderRemark(), record.getOrderRemark())) {
            record.setOrderRemark(params.getOrderRemark());
            isChanged = true;
        }
        if (StringUtils.isNotBlank(params.getSkuNo())
                && !Objects.equals(params.getSkuNo(), record.getSkuNo())) {
            record.setSkuNo(params.getSkuNo());
            isChanged = true;
        }
        if (StringUtils.isNotBlank(params.getSkuName())
                && !Objects.equals(params.getSkuName(), record.getSkuName())) {
            record.setSkuName(params.getSkuName());
            isChanged = true;
        }
        if (isChanged) {
            log.info("update customer order:{}", record);
            record.setUpdateTime(new Date());
            customerOrderMapper.updateById(record);
        }
    }

    /**
     * Builds a trade-log row without saving it; the creator and updater are both the request's
     * userId.
     */
    private CustomerOrderTradeLog newCustomerOrderTradeLog(Long customerId, OrderAddReq params) {
        Date now = new Date();
        CustomerOrderTradeLog record = new CustomerOrderTradeLog();
        record.setNum(idGen.getNum());
        record.setBizId(params.getBizId());
        record.setCorpId(params.getCorpId());
        record.setUserId(params.getUserId());
        record.setCustomerId(customerId);
        record.setOrderNo(params.getOrderNo());
        record.setTradeNo(params.getTradeNo());
        record.setTradeChannel(params.getTradeChannel());
        record.setTradeType(params.getTradeType());
        record.setTradeTime(newDate(params.getTradeTime()));
        record.setTradeRemark(params.getTradeRemark());
        record.setCreateBy(params.getUserId());
        record.setCreateTime(now);
        record.setUpdateBy(params.getUserId());
        record.setUpdateTime(now);
        return record;
    }

    /**
     * Null or non-positive timestamps fall back to the current time. Example: 0 gives now,
     * 1700000000000 gives that instant.
     */
    private static Date newDate(Long timestamp) {
        if (timestamp != null && timestamp > 0) {
            return new Date(timestamp);
        }
        return new Date();
    }

    /**
     * Moves a paid order's customer to the last stage and into the contract library once the
     * payment passes the configured threshold. Bindings are first narrowed to, or created for, the
     * closing user.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void refresh(CustomerOrder order) {
        Long bizId = order.getBizId();
        String corpId = order.getCorpId();
        Long userId = order.getUserId();
        Long productLineId = order.getProductLineId();
        Long customerId = order.getCustomerId();
        BizTableContext.putBizId(bizId);

        // -1 marks an order without a closer; both closer branches below require it to differ from
        // -1.
        if (userId == null) {
            userId = -1L;
        }

        List<LeadsBindingInfo> bindings = leadsBindingInfoMapper.queryCustomerBindings(bizId, customerId, null, productLineId, null);
        Set<Long> bindUserIds = bindings.stream().map(binding -> binding.getBindingUserId()).collect(Collectors.toSet());
        Set<Long> leadsIds = bindings.stream().map(LeadsBindingInfo::getLeadsId).collect(Collectors.toSet());

        // Leads are loaded before the threshold check so all of the customer's leads get the stage
        // update, not only bound ones.
        List<LeadsLib> leadsLibs = leadsLibMapper.selectByCustomerId(bizId, customerId);
        // 验证收款金额是否达到系统配置的【已成单阶段刷新设置】的收款金额
        Long amount = order.getPaidAmount();

        // When the single payment is below the threshold nothing changes; see validOrderAmount for
        // the cases that always pass.
        if (!validOrderAmount(bizId, amount)) {
            log.info("订单收款金额不足以刷新线索绑定信息. bizId={}, customerId={}, orderNo={}", bizId, customerId, order.getOrderNo());
            return;
        }
        // A closer with no bindings, and no order-channel allocation in force, gets the leads
        // bound privately from wherever it sits, with operator id -1. Bindings are then re-read
        // under the default product line; if whereIs finds nothing, they stay empty.
        if (userId != -1 && CollectionUtils.isEmpty(bindings) && !order.isUseOrderChannelAlloc()) {
            // 单人刷新逻辑
            log.info("走成单人刷新逻辑： {}", bindings);
            CurrentUserInfo userInfo = new CurrentUserInfo();
            userInfo.setBizId(bizId);
            userInfo.setCorpId(corpId);
            userInfo.setId(-1L);
            productLineId = productLineService.validateProductLineId(bizId, null );
            WhereDto whereDto = leadsWhereService.whereIs(bizId, order.getMobile(), productLineId);
            if (whereDto != null) {
                toPrivate(userInfo, Lists.newArrayList(whereDto.getLeads().getNum()), whereDto.getWhereIs(), userId);
                bindings = leadsBindingInfoMapper.queryCustomerBindings(bizId, customerId, null, productLineId, null);
            }
        } else if (userId != -1 && bindUserIds.contains(userId)) {
            log.info("走成单人刷新逻辑, 有绑定人含有成单人： {}", bindings);
            for (LeadsBindingInfo bindingInfo : bindings) {
                if (bindingInfo.getBindingUserId().equals(userId)) {
                    bindings = Lists.newArrayList(bindingInfo);
                    break;
                }
            }
        }
        // Stage updates use the business's last stage; with none configured, stages are skipped
        // but bindings still move to the contract library.
        StageDto stageDto = scrmStageService.getLastStage(bizId);
        if (stageDto != null) {
            updateLeadsBindingStage(bizId, userId, stageDto, bindings);
            updateLeadsStage(bizId, userId, stageDto, leadsLibs);
        } else {
            log.warn("未找到商户配置的阶段信息, bizId={}", bizId);
        }

        // Stays true unless the customer's earlier orders alone already reach the threshold.
        // Example: flush amount 5 needs 50000; earlier orders totalling 60000 make it false. With
        // no threshold config, any non-empty order history also makes it false.
        boolean refreshBindingTime = true;
        String customerNum = ccCustomerNumService.getCustomerNumByMobile(bizId, order.getMobile());
        if (StringUtils.isNotBlank(customerNum)) {
            // Uses the order's own userId, which may be null here, not the -1 marker.
            List<CustomerOrderInfoResp> orderInfoResps = ccCustomerOrderService.queryOrderListByUserAndCustomerNums(bizId, order.getUserId(), Lists.newArrayList(customerNum));
            log.info("查询客户的订单量：customerNum: {}, orderSize: {}", customerNum, orderInfoResps.size());
            if (CollectionUtils.isNotEmpty(orderInfoResps)) {
                // 累计当前订单以外的历史订单收款金额
                long totalPaidAmount = 0;
                for (CustomerOrderInfoResp orderInfoResp : orderInfoResps) {
                    // The current order number is excluded so only earlier payments count toward
                    // the history total.
                    if (!orderInfoResp.getOrderNo().equals(order.getOrderNo())) {
                        totalPaidAmount += orderInfoResp.getPaidAmount();
                    }
                }
                log.info("查询客户的历史的订单总额：totalPaidAmount: {}", totalPaidAmount);
                refreshBindingTime = !validOrderAmount(bizId, totalPaidAmount);
            }
        }

        for (LeadsBindingInfo it : bindings) {
            log.info("更新成交库, bizId={}, bindingId={}, leadsId={}, refreshBindingTime: {}", bizId, it.getId(), it.getLeadsId(), refreshBindingTime);
            // Bindings already in the contract library are skipped.
            if (!it.getCustomerType().equals(LeadsType.CONTRACT_LIB.getValue())) {
                transferService.toContract(it, refreshBindingTime);
            }
        }
    }

    /**
     * Refresh for ONLINE_SCHOOL and MEETING_COMMERCE orders. The request's inContract flag
     * replaces the amount threshold, and the closer decides which bindings move.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void refreshByRuleType(CustomerOrder order, OrderAddReq params) {
        log.info("refreshByRuleType, order={}, params={}", order, params);
        Long bizId = order.getBizId();
        BizTableContext.putBizId(bizId);
        Long userId = order.getUserId();
        Long productLineId = order.getProductLineId();
        Long customerId = order.getCustomerId();
        boolean inContract = params.getInContract();
        Integer ruleType = params.getRuleType();

        // When the request says the order is not in contract, nothing changes at all.
        if (!inContract) {
            log.info("订单收款金额不足以刷新线索绑定信息. bizId={}, customerId={}, orderNo={}", bizId, customerId, order.getOrderNo());
            return;
        }
        // 更新阶段
        StageDto stageDto = scrmStageService.getLastStage(bizId);

        List<LeadsBindingInfo> bindings = Lists.newArrayList();

        List<LeadsLib> leadsLibs;
        // A positive closer id narrows bindings to that user's bindings for this customer.
        if (userId != null && userId > 0) {
            bindings = leadsBindingInfoMapper.queryCustomerBindings(bizId, customerId, userId, productLineId, null);
            if (CollectionUtils.isEmpty(bindings)) {
                // 成单人不是绑定人：会销商城时补充绑定，否则仅刷新线索阶段
                if (ruleType != null && ruleType == RuleType.MEETING_COMMERCE.getValue()) {
                    log.info("当前线索没有绑定人，更新成单人为绑定人. bizId={}, customerId={}, orderNo={}", bizId, customerId, order.getOrderNo());
                    leadsLibs = leadsLibMapper.selectByCustomerId(bizId, customerId);
                    // For MEETING_COMMERCE the closer becomes a binder first, and the bindings are
                    // re-read so the new binding is moved below.
                    handleUnBindLeadsByMeetingCommerce(leadsLibs, order, params);
                    // 重新查询绑定信息
                    bindings = leadsBindingInfoMapper.queryCustomerBindings(bizId, customerId, userId, productLineId, null);
                } else {
                    log.info("成单人不是绑定人，仅刷新线索阶段. bizId={}, customerId={}, orderNo={}", bizId, customerId, order.getOrderNo());
                    leadsLibs = leadsLibMapper.selectByCustomerId(bizId, customerId);
                }
            } else {
                // 成单人是绑定人，刷新线索阶段且刷新到成交库
                log.info("成单人是绑定人，刷新线索阶段且刷新到成交库. bizId={}, customerId={}, orderNo={}", bizId, customerId, order.getOrderNo());
                // When the closer is bound, the stage update is limited to the leads records those
                // bindings point to.
                Set<Long> leadsIds = bindings.stream().map(LeadsBindingInfo::getLeadsId).collect(Collectors.toSet());
                leadsLibs = leadsLibMapper.getByIds(bizId, leadsIds);
                if (stageDto != null) {
                    updateLeadsBindingStage(bizId, userId, stageDto, bindings);
                }
            }
        } else {
            // 无成单人，仅刷新线索阶段
            log.info("无成单人，仅刷新线索阶段. bizId={}, customerId={}, orderNo={}", bizId, customerId, order.getOrderNo());
            leadsLibs = leadsLibMapper.selectByCustomerId(bizId, customerId);
        }

        // Runs after the binding-stage step, so leads stages are updated for whichever leads list
        // the branches above chose.
        if (stageDto == null) {
            log.warn("未找到商户配置的阶段信息, bizId={}", bizId);
        } else {
            updateLeadsStage(bizId, userId, stageDto, leadsLibs);
        }

        // For rule type 2 the flush amount must be configured and reached before bindings move.
        // Example: flush 3 needs 30000, so a paid amount of 25000 returns here. Unlike
        // validOrderAmount, a missing config blocks the move.
        if (ruleType != null && ruleType == 2) {
            OrderAmountConf orderAmountConf = sysConfigService.getOrderAmountConf(bizId);
            Long orderFlushAmount = orderAmountConf == null ? null : orderAmountConf.getOrderFlushAmount();
            // 未配置刷新金额或收款金额未达到刷新金额，不更新成交库
            if (orderFlushAmount == null || order.getPaidAmount() < orderFlushAmount * 10000) {
                return;
            }
        }

        // Every selected binding is moved with its binding time refreshed, without the
        // contract-library skip that refresh applies.
        for (LeadsBindingInfo it : bindings) {
            log.info("更新成交库, bizId={}, bindingId={}, leadsId={}", bizId, it.getId(), it.getLeadsId());
            transferService.toContract(it, true);
        }
    }

    /**
     * 会销商城成单时，成单人与线索没有绑定关系，更新成单人为绑定人
     */
    private void handleUnBindLeadsByMeetingCommerce(List<LeadsLib> leadsLibs, CustomerOrder order, OrderAddReq params) {
        // Sets the closer as LoginUtils' current user so the transfer calls below run as them; it
        // is cleared at the end of the method.
        log.info("handleUnBindLeadsByMeetingCommerce leadsLibs:{} order:{}", leadsLibs, order);
        Long bizId = order.getBizId();
        Long userId = order.getUserId();
        String mobile = order.getMobile();
        CurrentUserInfo currentUserInfo = new CurrentUserInfo();
        currentUserInfo.setBizId(bizId);
        currentUserInfo.setId(userId);
        currentUserInfo.setCorpId(order.getCorpId());
        LoginUtils.setCurrentUser(currentUserInfo);

        Integer ruleType = params.getRuleType();

        List<String> leadsNums = leadsLibs.stream().map(LeadsLib::getNum).collect(Collectors.toList());
        List<Long> leadsIds = leadsLibs.stream().map(LeadsLib::getId).collect(Collectors.toList());
        Long productLineId = productLineService.validateProductLineId(bizId, null);
        WhereDto whereDto = leadsWhereService.whereIs(bizId, mobile, productLineId);
        // The leads location decides the transfer: private leads go through tempToPrivate, and the
        // abandon, shuffle and public pools are bound to the closer.
        WhereIs whereIs = whereDto.getWhereIs();

        log.info("handleUnBindLeadsByMeetingCommerce whereDto:{}", whereDto);
        switch (whereIs) {
            case PRIVATE_LIB:
                transferService.tempToPrivate(leadsNums, currentUserInfo, null);
                break;
            case ABANDON_LIB:
            case SHUFFLE_LIB:
            case PUBLIC_LIB:
                // 线索转到私有库
                toPrivate(currentUserInfo, leadsNums, whereIs, userId);
                break;
            case DEPT_LIB:
                DeptLib deptLib = whereDto.getDeptLib();
                // For department-pool leads, the closer's node is checked against the department:
                // equal to the department when it has no descendants, or among its descendants
                // otherwise.
                Set<Long> posterityIds = nodeService.getPosterityIds(deptLib.getDeptId(), deptLib.getBizId());
                UserSimpleInfo userInfo = scrmUserService.getById(userId);
                if (CollectionUtils.isEmpty(posterityIds)) {
                    // 没有下级，释放到公海池，转移到私有库
                    if (!deptLib.getDeptId().equals(userInfo.getNodeId())) {
                        // 释放回公海池
                        releaseToPublic(currentUserInfo, leadsIds, whereIs, userId, ruleType, params.getReleaseReason());
                        // 执行分配操作
                        toPrivate(currentUserInfo, leadsNums, WhereIs.PUBLIC_LIB, userId);
                        break;
                    }
                } else if (!CollectionUtils.isEmpty(posterityIds)) {
                    if (!posterityIds.contains(userInfo.getNodeId())) {
                        // 释放到公海池,
                        releaseToPublic(currentUserInfo, leadsIds, whereIs, userId, ruleType, params.getReleaseReason());
                        // 执行分配操作
                        toPrivate(currentUserInfo, leadsNums, WhereIs.PUBLIC_LIB, userId);
                        break;
                    }
                }
                // 成单人在部门范围内，从部门库绑定到成单人
                List<DeptLib> deptLibs = deptLibMapper.selectByLeadsIds(bizId, leadsIds);
                DeptLibBindingReqDto deptLibBindingReqDto = new DeptLibBindingReqDto();
                deptLibBindingReqDto.setDeptLibNumList(deptLibs.stream().map(DeptLib::getNum).collect(Collectors.toList()));
                deptLibBindingReqDto.setToLeadsType(LeadsType.PRIVATE_LIB.getValue());
                deptLibBindingReqDto.setToBindingUserIdList(Collections.singletonList(userId));
                deptLibBindingReqDto.setOperatorType(OperatorType.API);

                transferService.deptLibBinding(deptLibBindingReqDto, currentUserInfo);
                break;
            default:
                log.info("handleUnBindLeadsByMeetingCommerce not handle whereDto:{}", whereDto);
                break;
        }
        // Every location except NEW_LEADS, including the unhandled default case, ends with leads
        // status set to PRIVATE and the matching raw leads rows set to private allocation.
        if (!WhereIs.NEW_LEADS.equals(whereIs)) {
            // 直接更新状态
            leadsLibMapper.updateStatus(bizId, leadsIds, LeadsStatus.PRIVATE.getValue());
            QueryWrapper<RawLeadsLib> rawLeadsLibQueryWrapper = new QueryWrapper<>();

            rawLeadsLibQueryWrapper.lambda().select(RawLeadsLib::getId).eq(RawLeadsLib::getBizId, bizId)
                    .in(RawLeadsLib::getLeadsLibId, leadsIds);

            List<RawLeadsLib> rawLeadsLibs = rawLeadsLibMapper.selectList(rawLeadsLibQueryWrapper);
            if (CollectionUtils.isNotEmpty(rawLeadsLibs)) {
                List<Long> rawLeadsIds = rawLeadsLibs.stream().map(RawLeadsLib::getId).collect(Collectors.toList());
                rawLeadsLibMapper.updateByIds(bizId, null, AllocType.PRIVATE.getValue(), null, null, null,
                        null, new Date(), rawLeadsIds);
            }
        }

        LoginUtils.clear();

    }

    /**
     * Releases the department-pool entries of the given leads to the public pool, recording the
     * request's rule type and release reason.
     */
    private void releaseToPublic(CurrentUserInfo currentUserInfo, List<Long> leadsIds, WhereIs whereIs, Long userId, Integer ruleType, String releaseReason) {
        ReleaseReqDto releaseReqDto = new ReleaseReqDto();
        List<DeptLib> deptLibs = deptLibMapper.selectByLeadsIds(currentUserInfo.getBizId(), leadsIds);
        releaseReqDto.setBindingInfoNumList(deptLibs.stream().map(DeptLib::getNum).collect(Collectors.toList()));
        releaseReqDto.setFromLeadsType(LeadsType.DEPT_LIB.getValue());
        releaseReqDto.setToLeadsType(LeadsType.PUBLIC_LIB.getValue());
        releaseReqDto.setReason("");
        releaseReqDto.setOperatorType(OperatorType.API);
        releaseReqDto.setRuleType(ruleType);
        // Overwrites the empty reason set above, so the request's release reason, even null, is
        // what gets sent.
        releaseReqDto.setReason(releaseReason);

        transferService.release(releaseReqDto, currentUserInfo);
    }

    /**
     * Binds the leads numbers privately to userId. The source pool comes from whereIs: SHUFFLE_LIB
     * maps to LEADS, PUBLIC_LIB to PUBLIC_LIB, and every other value, including ones refresh
     * passes unchecked, to ABANDON_LIB.
     */
    private void toPrivate(CurrentUserInfo currentUserInfo, List<String> leadsNums, WhereIs whereIs, Long userId) {

        BindingReqDto params = new BindingReqDto();
        params.setLeadsNumList(leadsNums);

        if (WhereIs.SHUFFLE_LIB.equals(whereIs)) {
            params.setFromLeadsType(LeadsType.LEADS.getValue());
        } else if (WhereIs.PUBLIC_LIB.equals(whereIs)) {
            params.setFromLeadsType(LeadsType.PUBLIC_LIB.getValue());
        } else {
            params.setFromLeadsType(LeadsType.ABANDON_LIB.getValue() );
        }
        params.setToLeadsType(LeadsType.PRIVATE_LIB.getValue());
        params.setToBindingUserId(userId);
        params.setOperatorType(OperatorType.API);
        params.setSourceType(SourceType.SCRM_SYNC);

        transferService.binding(params, currentUserInfo);
    }

    /**
     * 开启刷新，且收款金额达到设定的值，才刷新线索绑定信息。
     */
    private boolean validOrderAmount(Long bizId, Long amount) {
        // Passes when the config is missing, switched off (isOpen null or 0), or has a null or
        // negative flush amount. Otherwise the amount must reach flush amount times 10000.
        // Example: flush 2 gives 20000, so 19999 fails and 20000 passes; flush 0 passes any
        // non-negative amount.
        OrderAmountConf conf = sysConfigService.getOrderAmountConf(bizId);
        if (conf == null) {
            log.warn("未找到【已成单阶段刷新设置】, bizId={}", bizId);
            return true;
        }

        if (conf.getIsOpen() == null || conf.getIsOpen() == 0) {
            log.info("未开启【已成单阶段刷新设置】，无需判断订单收款金额。");
            return true;
        }

        if (conf.getOrderFlushAmount() == null || conf.getOrderFlushAmount() < 0) {
            log.info("【已成单阶段刷新设置】刷新订单金额小于等于0，无需判断订单收款金额。");
            return true;
        }

        // 刷新金额按 10000 倍换算后与收款金额比较
        if (amount >= conf.getOrderFlushAmount() * 10000) {
            log.info("订单收款金额达到刷新金额，即将执行刷新线索操作。flushAmount={}, paidAmount={}", conf.getOrderFlushAmount(), amount);
            return true;
        }

        log.info("订单收款金额小于刷新金额，不刷新线索操作。flushAmount={}, paidAmount={}", conf.getOrderFlushAmount(), amount);
        return false;
    }

    /**
     * Collects bindings not yet at the target stage and moves them in one batch update recorded
     * under userId, which is -1 when refresh has no closer. Nothing is written when all are
     * already there.
     */
    private void updateLeadsBindingStage(Long bizId, Long userId, StageDto stageDto, List<LeadsBindingInfo> bindings) {
        if (CollectionUtils.isEmpty(bindings)) {
            log.info("bindings are empty");
            return;
        }
        Long stageId = stageDto.getId();
        List<Long> ids = Lists.newArrayList();
        for (LeadsBindingInfo it : bindings) {
            if (!stageId.equals(it.getStageId())) {
                ids.add(it.getId());
                log.info("刷新线索绑定阶段, binding.id={}, stageId={} --> {}",
                        it.getId(), it.getStageId(), stageId);
            }
        }
        if (CollectionUtils.isEmpty(ids)) {
            log.info("相关 leads_binding_info 的 stage_id 已经是最高阶段，无需刷新阶段。");
            return;
        }

        leadsBindingInfoMapper.updateStageId(bizId, ids, stageId, null, userId, new Date());
    }

    /**
     * Like the binding version, but writes a MOD_STAGE trend record for each changed leads before
     * the single batch stage update; leads already at the target stage get neither.
     */
    private void updateLeadsStage(Long bizId, Long userId, StageDto stageDto, List<LeadsLib> leadsLibs) {
        if (CollectionUtils.isEmpty(leadsLibs)) {
            log.info("leadsLibs are empty");
            return;
        }
        Long stageId = stageDto.getId();
        List<Long> ids = Lists.newArrayList();
        for (LeadsLib it : leadsLibs) {
            if (!stageId.equals(it.getStageId())) {
                ids.add(it.getId());
                log.info("刷新线索阶段, leads.id={}, stageId={} --> {}",
                        it.getId(), it.getStageId(), stageId);

                customerTrendService.stageUpdate(bizId, it, userId, stageId, null, null,
                        CustomerFollowType.MOD_STAGE.getValue());
            }
        }
        if (CollectionUtils.isEmpty(ids)) {
            log.info("相关 leads_lib 的 stage_id 已经是最高阶段，无需刷新阶段。");
            return;
        }

        leadsStageService.updateStage(bizId, ids, stageId, null, null, null);
    }
}
