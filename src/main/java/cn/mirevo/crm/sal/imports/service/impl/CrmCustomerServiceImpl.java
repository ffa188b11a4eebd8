/*
 * Serves customer operations scoped to one business id: reading a profile by mobile, creating a
 * customer or merging request data into an existing one and its linked leads, syncing three
 * association flags, listing per-user customers from leads bound only once, rolling lead counts up
 * to provinces, and filtering customer numbers by lead type. Most methods first load the business
 * through ScrmBizService, then put its id into BizTableContext before calling the mappers. Several
 * of them clear it again before returning. AreaService resolves area ids from mobiles, area names
 * and provinces.
 */
package cn.mirevo.crm.sal.imports.service.impl;

import cn.mirevo.crm.common.enums.LeadsType;
import cn.mirevo.crm.common.enums.YnEnum;
import cn.mirevo.crm.common.service.CrmCustomerService;
import cn.mirevo.crm.common.service.dto.req.CrmCustomerIsAssociateReq;
import cn.mirevo.crm.common.service.dto.req.CrmCustomerReq;
import cn.mirevo.crm.common.service.dto.req.CrmGroupSendFilterQuery;
import cn.mirevo.crm.common.service.dto.req.CustomerAreaReq;
import cn.mirevo.crm.common.service.dto.resp.CrmCustomerInfoResp;
import cn.mirevo.crm.common.service.dto.resp.CrmLeadsStatisticsResp;
import cn.mirevo.crm.common.utils.BeanCopier;
import cn.mirevo.crm.common.utils.IdGen;
import cn.mirevo.crm.common.utils.MathUtils;
import cn.mirevo.crm.dal.config.mapper.ProductLineMapper;
import cn.mirevo.crm.dal.customer.entity.CustomerLib;
import cn.mirevo.crm.dal.customer.mapper.CustomerLibMapper;
import cn.mirevo.crm.dal.leads.entity.LeadsLib;
import cn.mirevo.crm.dal.leads.mapper.LeadsBindingInfoMapper;
import cn.mirevo.crm.dal.leads.mapper.LeadsLibMapper;
import cn.mirevo.crm.dal.leads.mapper.LeadsTransferLogMapper;
import cn.mirevo.crm.dal.util.BizTableContext;
import cn.mirevo.crm.sal.imports.service.ImportConst;
import cn.mirevo.crm.sal.leads.dto.LeadsToEsModel;
import cn.mirevo.crm.sal.transfer.service.impl.LeadsToEsServiceImp;

import com.alibaba.fastjson.JSON;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.kuaike.scrm.common.service.AreaService;
import com.kuaike.scrm.common.service.ScrmBizService;
import com.kuaike.scrm.common.service.dto.resp.BizSimpleDto;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CrmCustomerServiceImpl implements CrmCustomerService, ImportConst {

    private final static Logger log = LoggerFactory.getLogger(CrmCustomerServiceImpl.class);

    @Autowired
    private CustomerLibMapper customerLibMapper;
    @Autowired
    private LeadsLibMapper leadsLibMapper;
    @Autowired
    private AreaService areaService;
    @Autowired
    private ScrmBizService scrmBizService;
    /**
     * Supplies the customer number given to each newly inserted customer.
     */
    @Autowired
    private IdGen idGen;

    @Autowired
    private LeadsBindingInfoMapper leadsBindingInfoMapper;

    @Autowired
    private LeadsTransferLogMapper leadsTransferLogMapper;

    @Autowired
    private ProductLineMapper productLineMapper;

    @Autowired
    private LeadsToEsServiceImp leadsToEsServiceImp;

    /**
     * Returns the stored profile fields for a mobile within one business, or null when no customer
     * matches. It throws IllegalArgumentException if bizId is null, the mobile is blank, the
     * business is missing, or isOpenCrm is null or 0. The response carries the request's mobile,
     * not a stored one.
     */
    @Override
    public CrmCustomerInfoResp getByMobile(Long bizId, String mobile) {
        Preconditions.checkArgument(bizId != null, "bizId is null");
        Preconditions.checkArgument(StringUtils.isNotBlank(mobile), "mobile is blank");

        BizSimpleDto biz = scrmBizService.getById(bizId);
        Preconditions.checkArgument(biz != null, "该企业不存在或已删除");
        Preconditions.checkArgument(biz.getIsOpenCrm() != null && biz.getIsOpenCrm() != 0,
                "该企业未开通CRM功能");

        // The biz id is set only around the single query and cleared right after it, before the
        // null check.
        BizTableContext.putBizId(bizId);
        CustomerLib customerLib = customerLibMapper.selectByMobile(bizId, mobile);
        BizTableContext.clear();

        if (customerLib == null) {
            log.info("customer not found, bizId={}, mobile={}", bizId, mobile);
            return null;
        }
        CrmCustomerInfoResp resp = new CrmCustomerInfoResp();
        resp.setMobile(mobile);
        resp.setName(customerLib.getName());
        resp.setGender(customerLib.getGender());
        resp.setAge(customerLib.getAge());
        resp.setIdNum(customerLib.getIdNum());
        resp.setAreaId(customerLib.getAreaId());
        resp.setQq(customerLib.getQq());
        resp.setWechat(customerLib.getWechat());
        resp.setMail(customerLib.getMail());
        resp.setGraduated(customerLib.getGraduated());
        resp.setEducation(customerLib.getEducation());
        resp.setMajor(customerLib.getMajor());
        return resp;

    }

    /**
     * Creates a customer when none exists for this business and mobile and returns true. Otherwise
     * it fills only the empty fields of the existing customer and of every lead linked to it, and
     * returns false. All argument checks, area resolution and the business check run before any
     * write.
     */
    @Override
    public boolean add(CrmCustomerReq params) {
        log.info("add customer, params:{}", params);
        Preconditions.checkArgument(params != null, "params is null");
        Preconditions.checkArgument(params.getUserId() != null, "userId is null");
        Preconditions.checkArgument(params.getBizId() != null, "bizId is null");
        Preconditions.checkArgument(StringUtils.isNotBlank(params.getCorpId()), "corpId is blank");
        Preconditions.checkArgument(StringUtils.isNotBlank(params.getMobile()), "mobile is null");
        Preconditions.checkArgument(StringUtils.isNotBlank(params.getName()), "name is null");

        checkLength("mobile", params.getMobile(), 16);

        checkLength("areaId", params.getAreaId(), 8);
        checkLength("name", params.getName(), 32);
        checkLength("idNum", params.getIdNum(), 32);
        checkLength("qq", params.getQq(), 32);
        checkLength("wechat", params.getWechat(), 32);
        checkLength("mail", params.getMail(), 256);
        checkLength("education", params.getEducation(), 64);
        checkLength("graduated", params.getGraduated(), 64);
        checkLength("major", params.getMajor(), 64);

        // Gender is limited to 0, 1 or 2. A value of 0 is later treated as unset when merging into
        // an existing record.
        if (params.getGender() != null) {
            Preconditions.checkArgument(params.getGender() == 0 || params.getGender() == 1 || params.getGender() == 2,
                    "gender must be in [0, 1, 2]");
        }
        if (params.getAge() != null) {
            Preconditions.checkArgument(params.getAge() >= 0, "age is negative");
        }
        // With no areaId supplied, one is derived from the mobile's number segment. A result that
        // is not 6 characters long is logged and dropped, so the request keeps a blank areaId; for
        // example, a 4-character result is discarded.
        if (StringUtils.isBlank(params.getAreaId())) {
            //获取手机号号段
            String segment = areaService.getMobileSegment(params.getMobile());
            //根据号段获取地区id
            String areaId = areaService.getIdByMobile(segment);

            if (areaId != null && areaId.length() != 6) {
                log.info("unknown area, mobile:{}, areaId:{}", params.getMobile(), areaId);
                areaId = null;
            }

            if (StringUtils.isNotBlank(areaId)) {
                params.setAreaId(areaId);
            }
        } else {
            // A supplied areaId must resolve to a non-blank name, otherwise an
            // IllegalArgumentException is thrown after the warning.
            String name = areaService.getName(params.getAreaId());
            if (StringUtils.isBlank(name)) {
                log.warn("unknown areaId:{}", params.getAreaId());
            }
            Preconditions.checkArgument(StringUtils.isNotBlank(name), "Invalid areaId:" + params.getAreaId());
        }

        //请求参数
        Long bizId = params.getBizId();
        String corpId = params.getCorpId();
        Long userId = params.getUserId();

        // Unlike the sync methods, a business with isOpenCrm null is rejected here, not only one
        // with 0.
        BizSimpleDto biz = scrmBizService.getById(bizId);
        Preconditions.checkArgument(biz != null, "该企业不存在或已删除");
        Preconditions.checkArgument(biz.getIsOpenCrm() != null && biz.getIsOpenCrm() != 0,
                "该企业未开通CRM功能");

        BizTableContext.putBizId(bizId); //記錄biz 到 當前請求，用於拆表

        //根据biz_id, 手机号从 customer_lib 表 查询客户是否存在
        CustomerLib customerLib = customerLibMapper.selectByMobile(bizId, params.getMobile());

        LeadsToEsModel leadsToEsModel = new LeadsToEsModel();
        leadsToEsModel.setBizId(bizId);
        //客户信息不存在
        if (customerLib == null) {
            // New customer: properties with matching names are copied from the request, then the
            // number, owner ids and audit fields are set. The linked-lead update below is skipped
            // entirely in this branch.
            customerLib = new CustomerLib();
            BeanUtils.copyProperties(params, customerLib);
            customerLib.setNum(idGen.getNum());
            customerLib.setBizId(bizId);
            customerLib.setCorpId(corpId);
            customerLib.setCreateTime(new Date());
            customerLib.setCreateBy(userId);
            customerLib.setUpdateTime(new Date());
            customerLib.setUpdateBy(userId);

            //新增客户信息
            customerLibMapper.insert(customerLib);
            log.info("新增客户信息:{}", customerLib);
            BizTableContext.clear();
            return true;
        }

        // 该客户已经存在，查询customer_lib ，只更新空字段, 不包括customer_num, corp_id, biz_id
        BeanCopier.copyIfNull(params, customerLib,
                new String[]{"name", "idNum", "gender", "areaId", "qq", "wechat", "mail",
                        "age", "education", "graduated", "major"});
        // Age and gender also count as empty when they are 0. A stored null or 0 is replaced by a
        // non-zero request value, so stored gender 0 with request gender 2 becomes 2, while
        // request gender 0 leaves the stored value as it is.
        if ((customerLib.getAge() == null || customerLib.getAge() == 0)
                && (params.getAge() != null && params.getAge() != 0)) {
            customerLib.setAge(params.getAge());
        }
        if ((customerLib.getGender() == null || customerLib.getGender() == 0)
                && (params.getGender() != null && params.getGender() != 0)) {
            customerLib.setGender(params.getGender());
        }
        customerLib.setUpdateTime(new Date());
        customerLib.setUpdateBy(userId);

        // 存在则更新customer_lib
        customerLibMapper.updateById(customerLib);
        log.info("更新客户信息:{}", customerLib);

        //根据biz_id，获取 customer_lib.id 与多个线索是一对多的关联，更新所有 leads_lib
        List<LeadsLib> leadsLibs = leadsLibMapper.selectByCustomerId(bizId, customerLib.getId());

        // Each lead tied to this customer id gets the same fill-empty merge, including the
        // 0-as-empty rule, and is written back with its own update call.
        if (CollectionUtils.isNotEmpty(leadsLibs)) {
            for (LeadsLib lib : leadsLibs) {
                BeanCopier.copyIfNull(params, lib, new String[]{"name", "idNum", "gender", "areaId", "qq", "wechat",
                        "mail", "age", "education", "graduated", "major"});

                if ((lib.getAge() == null || lib.getAge() == 0)
                        && (params.getAge() != null && params.getAge() != 0)) {
                    lib.setAge(params.getAge());
                }
                if ((lib.getGender() == null || lib.getGender() == 0)
                        && (params.getGender() != null
                        && params.getGender() != 0)) {
                    lib.setGender(params.getGender());
                }
                lib.setUpdateBy(userId);
                lib.setUpdateTime(new Date());
                leadsLibMapper.updateById(lib);
                log.info("更新线索, leads_lib.id={}", lib.getId());
            }
        }
        BizTableContext.clear();
        // False tells the caller that an existing customer was updated rather than created.
        return false;
    }

    /**
     * Sets the contact id and the Wework association flag on the customer with the given number.
     * It returns without writing when isOpenCrm is exactly 0 or when no customer matches.
     */
    @Override
    public void syncIsAssociateWework(CrmCustomerIsAssociateReq params) {
        log.info("syncIsAssociateWework customer, params:{}", params);

        Preconditions.checkArgument(params != null, "params is null");
        Preconditions.checkArgument(params.getBizId() != null, "bizId is null");
        Preconditions.checkArgument(StringUtils.isNotBlank(params.getCustomerNum()),
                "customerNum is blank");
        Preconditions.checkArgument(params.getIsAssociate() != null, "isAssociateWework is null");


        BizTableContext.putBizId(params.getBizId());
        BizSimpleDto biz = scrmBizService.getById(params.getBizId());
        Preconditions.checkArgument(biz != null, "该企业不存在或已删除");
        // A null isOpenCrm passes this check; only an explicit 0 skips the sync.
        if (biz.getIsOpenCrm() != null && biz.getIsOpenCrm() == 0) {
            return;
        }

        // A list query is used so that duplicate customer_num rows do not fail the call. Two or
        // more matches are logged as an error, and only the first match is updated.
        List<CustomerLib> customerLibs = customerLibMapper.selectList(Wrappers.<CustomerLib>query()
                .eq("customer_num", params.getCustomerNum()));
        if(CollectionUtils.isEmpty(customerLibs)){
            return;
        }
        if(CollectionUtils.size(customerLibs) >= 2){
            log.error("当前customer_num 找到了两条custoemr_lib 数据，请及时关注：:{}", JSON.toJSONString(customerLibs,true));
        }
        CustomerLib customerLib = customerLibs.get(0);

        customerLib.setContactId(params.getContactId());
        customerLib.setIsAssociateWework(params.getIsAssociate());
        customerLib.setUpdateTime(new Date());
        customerLibMapper.updateById(customerLib);
        BizTableContext.clear();
    }

    /**
     * Sets the customer's mini association flag. It writes nothing when isOpenCrm is exactly 0,
     * when no customer has the number, or when the stored flag compares equal to the requested
     * one.
     */
    @Override
    public void syncIsAssociateMini(CrmCustomerIsAssociateReq params) {
        log.info("syncIsAssociateMini customer, params:{}", params);

        Preconditions.checkArgument(params != null, "params is null");
        Preconditions.checkArgument(params.getBizId() != null, "bizId is null");
        Preconditions.checkArgument(StringUtils.isNotBlank(params.getCustomerNum()),
                "customerNum is blank");
        Preconditions.checkArgument(params.getIsAssociate() != null, "isAssociate is null");


        BizTableContext.putBizId(params.getBizId());
        BizSimpleDto biz = scrmBizService.getById(params.getBizId());
        Preconditions.checkArgument(biz != null, "该企业不存在或已删除");
        if (biz.getIsOpenCrm() != null && biz.getIsOpenCrm() == 0) {
            return;
        }

        // Unlike the Wework sync, this uses a single-row query, so it expects at most one customer
        // per number.
        CustomerLib customerLib = customerLibMapper.selectOne(Wrappers.<CustomerLib>query()
                .eq("customer_num", params.getCustomerNum()));
        if (customerLib == null || customerLib.getIsAssociateMini() == params.getIsAssociate()) {
            return;
        }

        customerLib.setIsAssociateMini(params.getIsAssociate());
        customerLib.setUpdateTime(new Date());
        customerLibMapper.updateById(customerLib);
        BizTableContext.clear();
    }

    /**
     * Same flow as the mini sync, applied to the official association flag.
     */
    @Override
    public void syncIsAssociateOfficial(CrmCustomerIsAssociateReq params) {
        log.info("syncIsAssociateOfficial customer, params:{}", params);

        Preconditions.checkArgument(params != null, "params is null");
        Preconditions.checkArgument(params.getBizId() != null, "bizId is null");
        Preconditions.checkArgument(StringUtils.isNotBlank(params.getCustomerNum()),
                "customerNum is blank");
        Preconditions.checkArgument(params.getIsAssociate() != null, "isAssociate is null");


        BizTableContext.putBizId(params.getBizId());
        BizSimpleDto biz = scrmBizService.getById(params.getBizId());
        Preconditions.checkArgument(biz != null, "该企业不存在或已删除");
        if (biz.getIsOpenCrm() != null && biz.getIsOpenCrm() == 0) {
            return;
        }

        CustomerLib customerLib = customerLibMapper.selectOne(Wrappers.<CustomerLib>query()
                .eq("customer_num", params.getCustomerNum()));
        if (customerLib == null || customerLib.getIsAssociateOfficial() == params.getIsAssociate()) {
            return;
        }

        customerLib.setIsAssociateOfficial(params.getIsAssociate());
        customerLib.setUpdateTime(new Date());
        customerLibMapper.updateById(customerLib);
        BizTableContext.clear();
    }

    /**
     * Maps each user to the customer numbers of the leads that user bound within the time window.
     * A lead is kept only if the transfer log shows it bound no more than once. When productLine
     * is blank, productLineId stays null for the binding query.
     */
    @Override
    public Map<Long, List<String>> queryUserNewCustomer(Long bizId, String productLine, List<Long> userIds, Date bindStart,
                                                        Date bindEnd) {
        log.info("query user new customer bizId: {}, productLine: {}, userIds: {}, bindStart: {}, bindEnd: {}", bizId, productLine,
                userIds, bindStart, bindEnd);
        BizTableContext.putBizId(bizId);

        Long productLineId = null;
        if (StringUtils.isNotBlank(productLine)) {
            productLineId = productLineMapper.getIdByNum(bizId, productLine);
        }

        // 查询每个用户绑定的线索
        Map<Long, List<Long>> userBindLeadsMap = leadsBindingInfoMapper.queryUserBindLeads(bizId, userIds, productLineId, bindStart,
                bindEnd);
        // 去重，只保留绑定过一次的
        for (Map.Entry<Long, List<Long>> entry : userBindLeadsMap.entrySet()) {
            // The user's list is edited in place, so the second loop sees the pruned lists. For
            // example, leads [7, 9] with counts {7:1, 9:3} leave [7].
            List<Long> bindLeads = entry.getValue();
            if (CollectionUtils.isNotEmpty(bindLeads)) {
                Map<Long, Integer> bindCountMap = leadsTransferLogMapper.queryBindCount(bizId, bindLeads);
                for (Map.Entry<Long, Integer> bindEntry : bindCountMap.entrySet()) {
                    Long leadsId = bindEntry.getKey();
                    // Leads absent from the count map stay in the list. remove receives a Long, so
                    // it removes by value, not by index.
                    if (bindCountMap.get(leadsId) != null && bindCountMap.get(leadsId) > 1) {
                        bindLeads.remove(leadsId);
                    }
                }
            }
        }

        // 根据线索id列表查询客户编号
        Map<Long, List<String>> result = Maps.newHashMap();
        // Every user key from the binding map gets an entry, even if pruning emptied that user's
        // list.
        for (Long userId : userBindLeadsMap.keySet()) {
            List<Long> bindLeads = userBindLeadsMap.get(userId);
            List<String> customerNums = customerLibMapper.queryCustomerNumByLeadsId(bizId, bindLeads);
            result.put(userId, customerNums);
        }
        return result;
    }

    /**
     * Counts leads per area within the request's time range and customer numbers, rolls the counts
     * up to provinces, and returns one row per province. Each row holds the province's share of
     * all leads and the share of its own leads counted with the YES flag, reported as the
     * add-wechat figures.
     */
    @Override
    public List<CrmLeadsStatisticsResp> getLeadsAreaStatistics(CustomerAreaReq req) {
        req.validateParam();
        log.info("getLeadsAreaStatistics req:{}", JSON.toJSONString(req));
        BizTableContext.putBizId(req.getBizId());

        // The two queries differ only in the flag argument: null for the overall counts, YES for
        // the associated counts.
        Map<String, Long> groupByAreaId = leadsLibMapper.getLeadsCountGroupByAreaId(req.getStartTime(), req.getEndTime(), req.getBizId(), null,
            req.getCustomerNums());

        Map<String, Long> areIdAssociateWeworkCount = leadsLibMapper.getLeadsCountGroupByAreaId(req.getStartTime(), req.getEndTime(),
                req.getBizId(), YnEnum.YES.getValue(), req.getCustomerNums());

        // With no area counts, an empty list is returned before any province lookup.
        if (MapUtils.isEmpty(groupByAreaId)) {
            return Lists.newArrayList();
        }
        // The sum over all areas is the denominator for every province's totalRate.
        Long totalCount = groupByAreaId.values().stream().mapToLong(Long::longValue).sum();

        Set<String> areaIds = groupByAreaId.keySet();
        Map<String, Long> provinceLeadsCount = Maps.newHashMap();
        Map<String, Long> provinceWechatCount = Maps.newHashMap();
        // Areas that share a province add up. If areas a1=30 and a2=20 both map to province p, p
        // gets 50. Only areas in the overall map are visited, so associated counts for other areas
        // are ignored.
        for (String areaId : areaIds) {
            String provinceId = areaService.getProvinceId(areaId);
            Long areaCount = groupByAreaId.getOrDefault(areaId, 0L);

            Long beforeCount = provinceLeadsCount.getOrDefault(provinceId, 0L);
            provinceLeadsCount.put(provinceId, beforeCount + areaCount);

            Long areaWechatCount  = areIdAssociateWeworkCount.getOrDefault(areaId, 0L);
            Long beforeWechatCount = provinceWechatCount.getOrDefault(provinceId, 0L);
            provinceWechatCount.put(provinceId, areaWechatCount + beforeWechatCount);
        }

        // All province names are fetched in one call. A province with no name entry gets a null
        // areaName.
        Map<String, String> provinceNames = areaService.getNames(provinceLeadsCount.keySet());

        return provinceLeadsCount.keySet().stream().map(provinceId -> {
            CrmLeadsStatisticsResp resp = new CrmLeadsStatisticsResp();
            resp.setAreaCode(provinceId);
            resp.setBizId(req.getBizId());
            resp.setAreaName(provinceNames.get(provinceId));
            Long provCount = provinceLeadsCount.getOrDefault(provinceId, 0L);
            resp.setCustomerCount(provCount);
            BigDecimal percentageP = MathUtils.getPercentageP(resp.getCustomerCount(), totalCount);
            String totalRate = percentageP + "%";
            resp.setTotalRate(totalRate);

            // Both maps were filled in the same loop with the same keys, so this get finds a value
            // for every province.
            resp.setAddWechatCount(provinceWechatCount.get(provinceId));
            // The add-wechat rate divides by the province's own count, not by the overall total.
            String addWechatRate  = MathUtils.getPercentageP(provinceWechatCount.getOrDefault(provinceId, 0L), provCount) + "%";
            resp.setAddWechatRate(addWechatRate);

            return resp;
        }).collect(Collectors.toList());
    }

    /**
     * Returns those of the query's customer numbers that the mapper reports for the given lead
     * types. An empty customer set gives a new empty set, and an empty type list gives the
     * customer set back unfiltered. An unknown lead type throws IllegalArgumentException before
     * any query runs.
     */
    @Override
    public Set<String> filterCustomerNumByLeadsTypes(CrmGroupSendFilterQuery query) {
        // A null query throws NullPointerException before validate is called.
        Preconditions.checkNotNull(query);
        query.validate();
        log.info("filterCustomerNumByLeadsTypes with leadsTypes={}, customerNum size={}", query.getLeadsTypes(), CollectionUtils.size(query.getCustomerNums()));
        if(CollectionUtils.isEmpty(query.getCustomerNums())) {
            return Sets.newHashSet();
        }
        if(CollectionUtils.isEmpty(query.getLeadsTypes())) {
            return query.getCustomerNums();
        }
        for(Integer leadsType : query.getLeadsTypes()) {
            Preconditions.checkArgument(Objects.nonNull(LeadsType.getType(leadsType)), "leadsType is not valid");
        }

        Set<String> result = Sets.newHashSet();
        // The numbers are queried in batches of 100, so 250 numbers make three calls of 100, 100
        // and 50. Results are merged into one set, which collapses duplicates.
        List<List<String>> partition = Lists.partition(Lists.newArrayList(query.getCustomerNums()), 100);
        partition.forEach(list -> {
            List<String> filterResult = customerLibMapper.queryCustomerNumByLeadsTypes(query.getBizId(), list, query.getLeadsTypes());
            if (CollectionUtils.isNotEmpty(filterResult)) {
                result.addAll(filterResult);
            }
        });
        return result;
    }
}
