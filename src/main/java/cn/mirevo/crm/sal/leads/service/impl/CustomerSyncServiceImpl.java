/*
 * Pushes local CRM data for customers, leads, tags, stages, bindings, follow records and trends to
 * the customer-center services, and pulls contact and association data back into local customer
 * rows. sync drives the full path: for each local customer with a mobile number, it gets a
 * customer number through syncCustomer and writes it back. It then sends detail, tags and stage
 * for each lead, followed by follow records, trends and bindings for all of that customer's leads.
 * The tag, stage and binding methods turn leads ids into customer numbers and product-line nums
 * through customers and getIdNumMap, sending a single request for one customer and a batch request
 * otherwise. Follow records and trends share the buildFollowReq overloads, and large tag and trend
 * batches run on the shared executeService pool. fetchContactId, the isAssociate methods and
 * channelAssignment work the other way, reading customer-center or channel data and updating local
 * rows.
 */
package cn.mirevo.crm.sal.leads.service.impl;

import cn.mirevo.crm.common.constants.ConstantField;
import cn.mirevo.crm.common.dto.customer.CustomerCenterDto;
import cn.mirevo.crm.common.dto.trend.CustomerDto;
import cn.mirevo.crm.common.dto.trend.StageUpdateDto;
import cn.mirevo.crm.common.dto.trend.TagUpdateDto;
import cn.mirevo.crm.common.enums.SourceType;
import cn.mirevo.crm.common.enums.TrendType;
import cn.mirevo.crm.common.utils.NamedThreadFactory;
import cn.mirevo.crm.dal.config.entity.ProductLine;
import cn.mirevo.crm.dal.config.mapper.ProductLineMapper;
import cn.mirevo.crm.dal.customer.entity.CustomerLib;
import cn.mirevo.crm.dal.customer.mapper.CustomerLibMapper;
import cn.mirevo.crm.dal.leads.entity.CustomerTrend;
import cn.mirevo.crm.dal.leads.entity.LeadsBindingInfo;
import cn.mirevo.crm.dal.leads.entity.LeadsFollowRecord;
import cn.mirevo.crm.dal.leads.entity.LeadsLib;
import cn.mirevo.crm.dal.leads.entity.RawLeadsLib;
import cn.mirevo.crm.dal.leads.mapper.CustomerTrendMapper;
import cn.mirevo.crm.dal.leads.mapper.LeadsBindingInfoMapper;
import cn.mirevo.crm.dal.leads.mapper.LeadsFollowRecordMapper;
import cn.mirevo.crm.dal.leads.mapper.LeadsLibMapper;
import cn.mirevo.crm.dal.leads.mapper.RawLeadsLibMapper;
import cn.mirevo.crm.sal.leads.service.CustomerSyncService;
import cn.mirevo.crm.sal.leads.service.LeadsTagService;
import cn.mirevo.customer.center.dto.req.AttachTagReq;
import cn.mirevo.customer.center.dto.req.BatchSetBindingReq;
import cn.mirevo.customer.center.dto.req.BatchSetStageReq;
import cn.mirevo.customer.center.dto.req.BatchSetTagReq;
import cn.mirevo.customer.center.dto.req.CustomerBindReq;
import cn.mirevo.customer.center.dto.req.CustomerDetailReq;
import cn.mirevo.customer.center.dto.req.CustomerEventReq;
import cn.mirevo.customer.center.dto.req.CustomerStageReq;
import cn.mirevo.customer.center.dto.req.CustomerTagReq;
import cn.mirevo.customer.center.dto.req.SetBindingReq;
import cn.mirevo.customer.center.dto.req.SetStageReq;
import cn.mirevo.customer.center.dto.req.SetTagReq;
import cn.mirevo.customer.center.dto.req.event.EventData;
import cn.mirevo.customer.center.dto.req.event.EventModule;
import cn.mirevo.customer.center.dto.req.follow.CsAttachInfoDto;
import cn.mirevo.customer.center.dto.req.follow.FollowInfoDto;
import cn.mirevo.customer.center.dto.req.follow.FollowReq;
import cn.mirevo.customer.center.dto.req.follow.JsonContentDto;
import cn.mirevo.customer.center.dto.req.follow.LeadRefreshDto;
import cn.mirevo.customer.center.dto.req.follow.LeadTransferDto;
import cn.mirevo.customer.center.enums.CustomerFollowType;
import cn.mirevo.customer.center.enums.EventType;
import cn.mirevo.customer.center.enums.ModuleType;
import cn.mirevo.customer.center.service.CcCustomerBindService;
import cn.mirevo.customer.center.service.CcCustomerDetailService;
import cn.mirevo.customer.center.service.CcCustomerEventService;
import cn.mirevo.customer.center.service.CcCustomerFollowRecordService;
import cn.mirevo.customer.center.service.CcCustomerNumService;
import cn.mirevo.customer.center.service.CcCustomerStageService;
import cn.mirevo.customer.center.service.CcCustomerTagService;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.github.pagehelper.Page;
import com.github.pagehelper.PageHelper;
import com.google.common.collect.Lists;
import com.kuaike.common.sqlbuilder.dto.PageDto;
import com.kuaike.scrm.common.service.ScrmChannelService;
import com.kuaike.scrm.common.service.ScrmStageService;
import com.kuaike.scrm.common.service.dto.resp.ChannelDto;
import com.kuaike.scrm.common.service.dto.resp.StageDto;
import com.kuaike.scrm.common.utils.LoginUtils;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.ObjectUtils;
import org.springframework.util.StopWatch;

/**
 * Spring bean whose fields are all injected collaborators except SOURCE and executeService, so
 * concurrent calls share mutable state only through the thread pool.
 */
@Service
public class CustomerSyncServiceImpl implements CustomerSyncService {

    private static final Logger log = LoggerFactory.getLogger(CustomerSyncServiceImpl.class);

    /**
     * Set as the source field on every customer-center request built here, and passed to addBatch
     * for follow records.
     */
    private static final String SOURCE = "crm";

    @Resource
    private CustomerLibMapper customerLibMapper;
    @Resource
    private LeadsLibMapper leadsLibMapper;
    @Resource
    private RawLeadsLibMapper rawLeadsLibMapper;
    @Resource
    private LeadsBindingInfoMapper leadsBindingInfoMapper;
    @Resource
    private LeadsFollowRecordMapper leadsFollowRecordMapper;
    @Resource
    private CustomerTrendMapper customerTrendMapper;
    @Resource
    private ProductLineMapper productLineMapper;

    @Resource
    private LeadsTagService leadsTagService;
    @Resource
    private CcCustomerNumService ccCustomerNumService;
    @Resource
    private CcCustomerTagService ccCustomerTagService;
    @Resource
    private CcCustomerStageService ccCustomerStageService;
    @Resource
    private CcCustomerFollowRecordService ccCustomerFollowRecordService;
    @Resource
    private CcCustomerBindService ccCustomerBindService;
    @Resource
    private CcCustomerDetailService ccCustomerDetailService;

    @Resource
    private ScrmStageService scrmStageService;
    @Resource
    private ScrmChannelService scrmChannelService;
    @Resource
    private CcCustomerEventService ccCustomerEventService;

    /**
     * Core and maximum size are both 4, so the 10 second keep-alive does not shrink the pool by
     * default. Up to 1000 tasks wait in the deque. When all four threads are busy and the deque is
     * full, CallerRunsPolicy runs the new task on the submitting thread, which slows the caller
     * instead of rejecting the task. Tasks that run on pool threads are not part of a Spring
     * transaction opened by the caller.
     */
    private final ExecutorService executeService = new ThreadPoolExecutor(4, 4,
            10L, TimeUnit.SECONDS,
            new LinkedBlockingDeque<>(1000),
            new NamedThreadFactory("CustomerSyncService"), new ThreadPoolExecutor.CallerRunsPolicy());


    /**
     * One transaction covers the whole loop and rolls back on any exception. The return value is
     * true whenever the query found at least one customer, even if every customer was then
     * skipped.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public boolean sync(Long bizId, boolean syncEventOnly) {
        log.info("sync bizId:{},syncEvent:{}", bizId, syncEventOnly);
        List<CustomerLib> customerLibs;
        // In event-only mode, every customer of the business that has a mobile and at least one
        // lead gets its number looked up again and written back. It also gets another ADD_MOBILE
        // event whenever a module type resolves.
        if (syncEventOnly) {
            //只同步事件时，取该业务下的全部客户
            customerLibs = customerLibMapper.selectList(Wrappers.<CustomerLib>query().eq("biz_id", bizId));
        } else {
            //同步过的不需要再同步
            customerLibs = customerLibMapper.selectList(Wrappers.<CustomerLib>query()
                    .eq("customer_num", "")
                    .eq("biz_id", bizId));
        }
        for (CustomerLib customerLib : customerLibs) {
            String mobile = customerLib.getMobile();
            // A customer without a mobile gets no number, no event and no lead data synced.
            if (StringUtils.isEmpty(mobile)) {
                continue;
            }
            //通过crm_customer_lib表的id获取线索信息
            List<LeadsLib> leadsLibList = leadsLibMapper.selectByCustomerId(bizId, customerLib.getId());
            // Its row is left unchanged, so it still matches the full-mode query on a later run.
            if (CollectionUtils.isEmpty(leadsLibList)) {
                continue;
            }
            // The first lead returned by selectByCustomerId decides the module type, the channel
            // and the getP6 value passed as unionId. Which lead comes first depends on that mapper
            // query.
            LeadsLib syncLib = leadsLibList.get(0);
            //新增event事件ADD_MOBILE需要,取第一条线索
            Integer sourceType = syncLib.getSourceType();
            String moduleType = null;
            // Worked mapping: MANUAL gives LEADS_ADD, BATCH_IMPORT gives LEADS_IMPORT and API
            // gives the API code. Any other source type, or null, leaves moduleType null, so
            // syncCustomer still returns a number but sends no event.
            if (sourceType != null) {
                if (sourceType == SourceType.MANUAL.getValue()) {
                    moduleType = ModuleType.LEADS_ADD.getCode();
                }
                if (sourceType == SourceType.BATCH_IMPORT.getValue()) {
                    moduleType = ModuleType.LEADS_IMPORT.getCode();
                }
                if (sourceType == SourceType.API.getValue()) {
                    moduleType = ModuleType.API.getCode();
                }
            }
            String customerNum = syncCustomer(bizId, mobile,customerLib.getName(), moduleType,syncLib.getChannelId(),syncLib.getP6());
            // This must be set before syncCustomerDetail below, because the detail request reads
            // the customer number from this object. It is written even in event-only mode.
            customerLib.setCustomerNum(customerNum);
            customerLib.setUpdateBy(LoginUtils.getCurrentUserId());
            customerLib.setUpdateTime(new Date());
            customerLibMapper.updateById(customerLib);
            // Event-only mode stops after the number and event, so tags, stages, follows, trends
            // and bindings are not sent.
            if (syncEventOnly) {
                continue;
            }
            List<Long> leadsIds = leadsLibList.stream().map(LeadsLib::getId).collect(Collectors.toList());
            //通过线索的id去获取tagId，得到leadsId-[tagId]的映射
            Map<Long,List<String>> tagIdsMap = leadsTagService.getTagIdsByLeadsIds(bizId,leadsIds);
            // Binding rows for all leads are read in one query, before the per-lead loop, and
            // pushed last at the end.
            List<LeadsBindingInfo> leadsBindingInfoList = leadsBindingInfoMapper.selectByLeadsIds(bizId, leadsIds);
            for (LeadsLib leadsLib : leadsLibList) {
                //每条线索的产品线可能不同，tag、stage按每条线索分别同步
                Long leadsId = leadsLib.getId();
                // Detail is sent once per lead. For example, a customer with leads on two product
                // lines gets two detail requests, each carrying that lead's own channel and
                // product line.
                syncCustomerDetail(customerLib, leadsLib.getChannelId(), leadsLib.getProductLineId());
                syncTag(bizId, Lists.newArrayList(leadsId),tagIdsMap.get(leadsId));
                // Passing one lead at a time lets each lead carry its own stage and remark. Final
                // stage and stage reason are always null from here, and a lead without a stage is
                // skipped inside syncStage.
                syncStage(bizId, Lists.newArrayList(leadsId), leadsLib.getStageId(), leadsLib.getRemark(),null,null);
            }
            // Follow records and trends are each fetched in one query across all of the customer's
            // leads.
            QueryWrapper<LeadsFollowRecord> queryWrapper = new QueryWrapper<LeadsFollowRecord>()
                    .eq("biz_id", bizId)
                    .in("leads_id", leadsIds);
            List<LeadsFollowRecord> leadsFollowRecords = leadsFollowRecordMapper.selectList(queryWrapper);
            syncFollows(bizId, leadsFollowRecords);
            QueryWrapper<CustomerTrend> query = new QueryWrapper<CustomerTrend>()
                    .eq("biz_id", bizId)
                    .in("leads_id", leadsIds);
            List<CustomerTrend> trendList = customerTrendMapper.selectList(query);
            // With more than one trend, the upload runs on the pool, so it can finish after this
            // transaction commits.
            syncTrends(bizId, trendList);
            syncBinding(bizId, leadsBindingInfoList);
        }
        return CollectionUtils.isNotEmpty(customerLibs);
    }

    /**
     * 同步客户到客户中心，并在有moduleType时新增ADD_MOBILE事件
     * @param channelId 线索的渠道ID
     * @param unionId 产品系上的unionId
     * @return customerNum
     */
    @Override
    public String syncCustomer(Long bizId, String phone,String name, String moduleType,Long channelId,String unionId) {
        // The timing is logged only when the method runs to the end. The early return for an empty
        // phone skips it.
        StopWatch stopWatch = new StopWatch("syncCustomer");
        stopWatch.start();
        log.info("syncCustomer bizId:{},phone:{}", bizId, phone);
        // An empty phone returns "" with no remote call. sync never gets here with an empty mobile
        // because it checks first.
        if (StringUtils.isEmpty(phone)) {
            return "";
        }
        //查询是否已经存在了
        boolean isExist = ccCustomerNumService.mobileIsExist(bizId,phone);
        //根据手机号和unionId获取customerNum
        String customerNum = ccCustomerNumService.getCustomerNumByMobileAndUnionId(bizId, phone,unionId);
        // With a null or blank moduleType the number is still looked up and returned, but no event
        // is added.
        if (StringUtils.isNotBlank(moduleType)) {
            CustomerEventReq req = new CustomerEventReq();
            req.setBizId(bizId);
            req.setCustomerNum(customerNum);
            req.setSource(SOURCE);
            req.setEventType(EventType.ADD_MOBILE.getCode());
            //封装做两层，EventData+EventModule
            EventData eventData = new EventData();
            EventModule eventModule = new EventModule();
            eventModule.setChannelId(channelId);
            eventModule.setType(moduleType);
            eventData.setMobile(phone);
            eventData.setName(name);
            eventData.setNewMobile(!isExist); //手机号之前不存在时标记为新手机号
            eventData.setModule(eventModule);
            req.setEventData(eventData);
            // The event time is the moment of syncing, not when the lead was created.
            req.setEventTime(new Date());
            log.info("syncCustomer add event req:{}", req);
            ccCustomerEventService.add(req);
        }
        stopWatch.stop();
        log.info(stopWatch.prettyPrint());
        return customerNum;
    }

    /**
     * 客户中心客户详情同步
     * @param customerLib 潜在客户信息
     * @param channelId 渠道ID
     * @param productLineId 产品线
     */
    @Override
    public void syncCustomerDetail(CustomerLib customerLib, Long channelId,Long productLineId) {
        StopWatch stopWatch = new StopWatch("syncCustomerDetail");
        stopWatch.start();
        log.info("syncCustomerDetail customerLib:{}", customerLib);
        // ObjectUtils.isEmpty is false for any non-null plain object, so only a null customer
        // stops here.
        if (ObjectUtils.isEmpty(customerLib)) {
            return;
        }
        //获取本地productLineId对应的num
        String productLineNum = productLineMapper.getNumById(customerLib.getBizId(),productLineId);
        if (productLineNum == null) {
            return;
        }
        //获取本地ChannelId对应的num
        String channelNum = "";
        //获取渠道信息
        ChannelDto channel = scrmChannelService.getById(customerLib.getBizId(), channelId);
        // For an unknown channel, the request still goes out, with channelNum left at its initial
        // empty value.
        if (channel != null) {
            channelNum = channel.getNum();
        }

        CustomerDetailReq customerDetailReq = new CustomerDetailReq();
        // The customer number comes from customerLib, so callers must set it first, as sync does
        // at the write-back step.
        customerDetailReq.setCustomerNum(customerLib.getCustomerNum());
        customerDetailReq.setBizId(customerLib.getBizId());
        customerDetailReq.setProductLineId(productLineNum);
        customerDetailReq.setSource(SOURCE);
        customerDetailReq.setArea(customerLib.getAreaId());
        customerDetailReq.setName(customerLib.getName());
        customerDetailReq.setChannelId(channelNum);
        customerDetailReq.setGender(customerLib.getGender());
        ccCustomerDetailService.add(customerDetailReq);
        stopWatch.stop();
        log.info(stopWatch.prettyPrint());
    }

    /**
     * 同步潜在客户的标签信息
     * @param bizId 业务Id
     * @param leadsIds 潜在客户ID
     * @param tagIds 标签ID集合
     */
    @Override
    public void syncTag(Long bizId, Collection<Long> leadsIds, Collection<String> tagIds) {
        StopWatch stopWatch = new StopWatch("syncTag");
        stopWatch.start();
        log.info("syncTag leadsIds:{},tagIds:{}", leadsIds, tagIds);
        // A null or empty tag list never reaches setTags, so tags are not cleared through this
        // method. Removal goes through addTag.
        if (CollectionUtils.isEmpty(tagIds)) {
            return;
        }
        //根据lsIds获取num
        List<CustomerCenterDto> customerCenters = customers(bizId, leadsIds);
        if (ObjectUtils.isEmpty(customerCenters)) {
            return;
        }
        // The single-customer path takes productLineNum straight from the DTO, copied from the
        // lead row. The batch path maps productLineId through getIdNumMap. Both paths skip a
        // customer when no num is found.
        if (customerCenters.size() == 1) {
            CustomerCenterDto customerCenterDto = customerCenters.get(0);
            String customerNum = customerCenterDto.getCustomerNum();
            String productLineNum = customerCenterDto.getProductLineNum();
            if (productLineNum == null) {
                return;
            }
            SetTagReq setTagReq = new SetTagReq();
            // Each request gets its own copy of tagIds, so no list is shared between requests.
            setTagReq.setTagIds(Lists.newArrayList(tagIds));
            setTagReq.setCustomerNum(customerNum);
            setTagReq.setBizId(bizId);
            setTagReq.setProductLineId(productLineNum);
            setTagReq.setSource(SOURCE);
            //保存标签
            ccCustomerTagService.setTags(setTagReq);
        } else {
            // The product-line map is loaded once per call and reused for every customer in the
            // batch.
            Map<Long, String> idNumMap = getIdNumMap(bizId);
            List<CustomerTagReq> customerReqs = Lists.newArrayList();
            for (CustomerCenterDto customerCenter : customerCenters) {
                Long productLineId = customerCenter.getProductLineId();
                String num = idNumMap.get(productLineId);
                //如果找不到匹配的
                if (num == null) {
                    continue;
                }
                String customerNum = customerCenter.getCustomerNum();
                CustomerTagReq customerReq = new CustomerTagReq();
                customerReq.setTagIds(Lists.newArrayList(tagIds));
                customerReq.setProductLineId(num);
                customerReq.setCustomerNum(customerNum);
                customerReqs.add(customerReq);
            }
            if (CollectionUtils.isNotEmpty(customerReqs)) {
                //少于20条直接一次批量更新，否则分批异步更新
                if (customerReqs.size() < ConstantField.TWENTY) {
                    BatchSetTagReq batchSetTagReq = new BatchSetTagReq();
                    batchSetTagReq.setBizId(bizId);
                    batchSetTagReq.setSource(SOURCE);
                    batchSetTagReq.setList(customerReqs);
                    ccCustomerTagService.batchSetTags(batchSetTagReq);
                } else {
                    // Lists.partition returns consecutive sublist views of customerReqs, with the
                    // last one possibly shorter. Each part becomes one pool task, and the method
                    // returns before those tasks finish, so callers never see their failures.
                    List<List<CustomerTagReq>> partition = Lists.partition(customerReqs, ConstantField.ONE_THOUSAND);
                    partition.forEach(part -> {
                        //使用线程池做异步处理
                        try {
                            executeService.execute(() -> {
                                BatchSetTagReq batchSetTagReq = new BatchSetTagReq();
                                batchSetTagReq.setBizId(bizId);
                                batchSetTagReq.setSource(SOURCE);
                                batchSetTagReq.setList(part);
                                ccCustomerTagService.batchSetTags(batchSetTagReq);
                            });
                        } catch (Exception ex) {
                            log.error("batchSetTags,params:{}发生异常:", part, ex);
                        }
                    });
                }
            }
        }
        stopWatch.stop();
        log.info(stopWatch.prettyPrint());
    }

    /**
     * 在线索已有标签的基础上移除旧标签并新增标签
     * @param cloneExistTags 要删除的旧标签
     * @param cloneNewTags 新添加的标签信息
     */
    @Override
    public void addTag(Long bizId, Collection<Long> leadsIds, Collection<String> cloneExistTags,
                       Collection<String> cloneNewTags) {
        // Unlike syncTag, each customer gets its own attachTag call, with no single or batch split
        // and no pool.
        StopWatch stopWatch = new StopWatch("addTag");
        stopWatch.start();
        log.info("addTag bizId:{},leadsIds:{},cloneExistTags:{},cloneNewTags:{}",
                bizId, leadsIds, cloneExistTags, cloneNewTags
        );
        // The method returns only when both sides are empty. If just one side is empty, it is sent
        // as an empty list.
        if (CollectionUtils.isEmpty(cloneExistTags) && CollectionUtils.isEmpty(cloneNewTags)) {
            return;
        }
        //同样是根据潜在客户ID集合获取信息
        List<CustomerCenterDto> customerCenters = customers(bizId, leadsIds);
        if (CollectionUtils.isEmpty(customerCenters)) {
            return;
        }
        // The map is used even for a single customer, so here the product-line num always comes
        // from productLineId, not from the DTO's num.
        Map<Long, String> idNumMap = getIdNumMap(bizId);
        for (CustomerCenterDto customerCenter : customerCenters) {
            Long productLineId = customerCenter.getProductLineId();
            String num = idNumMap.get(productLineId);
            if (num == null) {
                continue;
            }
            String customerNum = customerCenter.getCustomerNum();
            AttachTagReq attachTagReq = new AttachTagReq();
            attachTagReq.setBizId(bizId);
            attachTagReq.setSource(SOURCE);
            attachTagReq.setCustomerNum(customerNum);
            attachTagReq.setProductLineId(num);
            // Removal and addition travel in one request per customer, so the remote service
            // applies both together.
            attachTagReq.setRemoveTagIds(Lists.newArrayList(cloneExistTags));
            attachTagReq.setAddTagIds(Lists.newArrayList(cloneNewTags));
            ccCustomerTagService.attachTag(attachTagReq);
        }
        stopWatch.stop();
        log.info(stopWatch.prettyPrint());
    }

    //同步阶段
    @Override
    public void syncStage(Long bizId, Collection<Long> leadsIds, Long stageId, String remark,Long finalStageId,String stageReason) {
        StopWatch stopWatch = new StopWatch("syncStage");
        stopWatch.start();
        log.info("syncStage leadsIds:{},stageId:{},remark:{}", leadsIds, stageId, remark);
        // ObjectUtils.isEmpty is true for a Long only when it is null, so any non-null stage id
        // proceeds.
        if (ObjectUtils.isEmpty(stageId)) {
            log.info("syncStage stageId is null return");
            return;
        }
        if (CollectionUtils.isEmpty(leadsIds)) {
            log.info("syncStage leadsIds is null return");
            return;
        }
        List<CustomerCenterDto> customerCenters = customers(bizId, leadsIds);
        if (ObjectUtils.isEmpty(customerCenters)) {
            log.info("syncStage customerCenters is null return");
            return;
        }
        log.info("syncStage customerCenters:{}", customerCenters);
        // One resolved customer gets a single SetStageReq. Two or more go into one batch, with no
        // size threshold and no pool, unlike syncTag.
        if (customerCenters.size() == 1) {
            CustomerCenterDto customerCenterDto = customerCenters.get(0);
            String customerNum = customerCenterDto.getCustomerNum();
            String productLineNum = customerCenterDto.getProductLineNum();
            if (productLineNum == null) {
                return;
            }
            SetStageReq setStageReq = new SetStageReq();
            setStageReq.setBizId(bizId);
            setStageReq.setSource(SOURCE);
            setStageReq.setCustomerNum(customerNum);
            setStageReq.setProductLineId(productLineNum);
            setStageReq.setStageId(stageId);
            setStageReq.setRemark(remark);
            // Both values are passed through unchanged. sync passes null for both.
            setStageReq.setFinalStageId(finalStageId);
            setStageReq.setStageReason(stageReason);
            ccCustomerStageService.setStage(setStageReq);
        } else {
            Map<Long, String> idNumMap = getIdNumMap(bizId);
            List<CustomerStageReq> customerReqs = Lists.newArrayList();
            for (CustomerCenterDto customerCenter : customerCenters) {
                Long productLineId = customerCenter.getProductLineId();
                String productLineNum = idNumMap.get(productLineId);
                if (productLineNum == null) {
                    continue;
                }
                String customerNum = customerCenter.getCustomerNum();
                CustomerStageReq customerReq = new CustomerStageReq();
                customerReq.setRemark(remark);
                customerReq.setStageId(stageId);
                customerReq.setProductLineId(productLineNum);
                customerReq.setCustomerNum(customerNum);
                customerReq.setFinalStageId(finalStageId);
                customerReq.setStageReason(stageReason);
                customerReqs.add(customerReq);
            }
            // The batch is sent as built, even when every customer was skipped for a missing
            // product-line num.
            BatchSetStageReq batchSetStageReq = new BatchSetStageReq();
            batchSetStageReq.setBizId(bizId);
            batchSetStageReq.setSource(SOURCE);
            batchSetStageReq.setList(customerReqs);
            ccCustomerStageService.batchSetStage(batchSetStageReq);
        }
        stopWatch.stop();
        log.info(stopWatch.prettyPrint());
    }

    @Override
    public void syncBinding(Long bizId, List<LeadsBindingInfo> leadsBindingInfoList) {
        StopWatch stopWatch = new StopWatch("syncBinding");
        stopWatch.start();
        log.info("syncBinding leadsBindingInfoList:{},bizId:{}", leadsBindingInfoList, bizId);
        if (CollectionUtils.isEmpty(leadsBindingInfoList)) {
            return;
        }
        // The request sends isDeleted 0, and buildSetBindingReq then leaves deleteTime unset.
        // deleteBinding sends 1 with a delete time.
        Integer isDelete = 0;
        // Only the nums of the given rows are used. The rows are read again by num through
        // selectBindingUserAndCustomerId, and that read supplies the customer number, user id and
        // product line id that copyProperties moves into the DTO by matching property names.
        List<String> bindingNums = leadsBindingInfoList.stream().map(LeadsBindingInfo::getNum).collect(Collectors.toList());
        leadsBindingInfoList = leadsBindingInfoMapper.selectBindingUserAndCustomerId(bizId,bindingNums);
        List<CustomerCenterDto> customerCenters = leadsBindingInfoList.stream().map(leadsBindingInfo -> {
            CustomerCenterDto customerCenterDto1 = new CustomerCenterDto();
            BeanUtils.copyProperties(leadsBindingInfo, customerCenterDto1);
            return customerCenterDto1;
        }).collect(Collectors.toList());
        // Exactly one re-read row takes the single-request path. Any other count, zero included,
        // takes the batch path.
        if (customerCenters.size() == 1) {
            CustomerCenterDto customerCenterDto = customerCenters.get(0);
            String customerNum = customerCenterDto.getCustomerNum();
            Long userId = customerCenterDto.getUserId();
            Long productLineId = customerCenterDto.getProductLineId();
            // The single path looks up the product-line num by id with one query. The batch path
            // uses the map built from all of the business's product lines.
            String productLineNum = productLineMapper.getNumById(bizId, productLineId);
            if (productLineNum == null) {
                return;
            }
            SetBindingReq setBindingReq = buildSetBindingReq(bizId, customerNum, userId, isDelete, productLineNum);
            // validate runs on the request before the remote call, so a request it rejects is
            // never sent.
            setBindingReq.validate();
            ccCustomerBindService.setBinding(setBindingReq);
        } else {
            Map<Long, String> idNumMap = getIdNumMap(bizId);
            List<CustomerBindReq> customerReqs = Lists.newArrayList();
            for (CustomerCenterDto customerCenter : customerCenters) {
                Long productLineId = customerCenter.getProductLineId();
                String productLineNum = idNumMap.get(productLineId);
                if (productLineNum == null) {
                    continue;
                }
                String customerNum = customerCenter.getCustomerNum();
                Long userId = customerCenter.getUserId();
                CustomerBindReq customerReq = new CustomerBindReq();
                customerReq.setIsDeleted(isDelete);
                customerReq.setDeleteTime(null);
                customerReq.setProductLineId(productLineNum);
                customerReq.setCustomerNum(customerNum);
                customerReq.setUserId(userId);
                customerReqs.add(customerReq);
            }
            BatchSetBindingReq batchSetBindingReq = new BatchSetBindingReq();
            batchSetBindingReq.setBizId(bizId);
            batchSetBindingReq.setSource(SOURCE);
            batchSetBindingReq.setList(customerReqs);
            batchSetBindingReq.validate();
            ccCustomerBindService.batchSetBinding(batchSetBindingReq);
        }
        stopWatch.stop();
        log.info(stopWatch.prettyPrint());
    }

    @Override
    public void deleteBinding(Long bizId, Collection<String> bindingNums, Map<Long, List<LeadsBindingInfo>> leadsId2BindingUserId) {
        StopWatch stopWatch = new StopWatch("deleteBinding");
        stopWatch.start();
        log.info("deleteBinding bindingNums:{}, leadsId2BindingUserId={}", bindingNums, leadsId2BindingUserId);
        // bindingNums is only checked for emptiness. Which bindings are marked deleted comes from
        // the map's leads ids and their binding users.
        if (CollectionUtils.isEmpty(bindingNums)) {
            return;
        }
        // The leads ids are the map's keys, resolved to customers the same way as in syncTag.
        List<Long> leadsIds = leadsId2BindingUserId.keySet().stream().collect(Collectors.toList());
        List<CustomerCenterDto> customerCenters = customers(bizId, leadsIds);
        if (ObjectUtils.isEmpty(customerCenters)) {
            return;
        }
        // Every request here sends isDeleted 1, with a delete time set when the request is built.
        Integer isDelete = 1;
        if (customerCenters.size() == 1) {
            CustomerCenterDto customerCenterDto = customerCenters.get(0);
            String customerNum = customerCenterDto.getCustomerNum();
            String productLineNum = customerCenterDto.getProductLineNum();
            if (productLineNum == null) {
                return;
            }
            // Worked example: if lead 7 maps to entries for users 11, 11 and a null user, the null
            // is filtered and the set keeps 11 once, giving one request. A lead missing from the
            // map yields no requests.
            Set<Long> userIds = leadsId2BindingUserId.getOrDefault(customerCenterDto.getLeadsId(), Lists.newArrayList())
                    .stream().map(LeadsBindingInfo::getBindingUserId)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toSet());
            List<CustomerBindReq> customerReqs = userIds.stream().map(item -> {
                        CustomerBindReq customerReq = new CustomerBindReq();
                        customerReq.setIsDeleted(isDelete);
                        customerReq.setDeleteTime(new Date());
                        customerReq.setProductLineId(productLineNum);
                        customerReq.setCustomerNum(customerNum);
                        customerReq.setUserId(item);
                        return customerReq;
                    }
            ).collect(Collectors.toList());

            BatchSetBindingReq batchSetBindingReq = new BatchSetBindingReq();
            batchSetBindingReq.setBizId(bizId);
            batchSetBindingReq.setSource(SOURCE);
            batchSetBindingReq.setList(customerReqs);
            batchSetBindingReq.validate();
            ccCustomerBindService.batchSetBinding(batchSetBindingReq);
            ccCustomerBindService.batchSetBinding(batchSetBindingReq);
        } else {
            // Each customer's product-line num comes from the map. Its binding users are
            // collected, with duplicates removed, as in the single path.
            Map<Long, String> idNumMap = getIdNumMap(bizId);
            List<CustomerBindReq> customerReqs = Lists.newArrayList();
            for (CustomerCenterDto customerCenter : customerCenters) {
                Long productLineId = customerCenter.getProductLineId();
                String productLineNum = idNumMap.get(productLineId);
                if (productLineNum == null) {
                    continue;
                }
                Set<Long> userIds = leadsId2BindingUserId.getOrDefault(customerCenter.getLeadsId(), Lists.newArrayList())
                        .stream().map(LeadsBindingInfo::getBindingUserId)
                        .filter(Objects::nonNull)
                        .collect(Collectors.toSet());

                String customerNum = customerCenter.getCustomerNum();
                List<CustomerBindReq> customerReqsById = userIds.stream().map(item -> {
                            CustomerBindReq customerReq = new CustomerBindReq();
                            customerReq.setIsDeleted(isDelete);
                            customerReq.setDeleteTime(new Date());
                            customerReq.setProductLineId(productLineNum);
                            customerReq.setCustomerNum(customerNum);
                            customerReq.setUserId(item);
                            return customerReq;
                        }
                ).collect(Collectors.toList());
                // Customers without binding users add nothing, so the batch holds only real user
                // entries.
                if (CollectionUtils.isNotEmpty(customerReqsById)) {
                    customerReqs.addAll(customerReqsById);
                }
            }
            // All customers' deletions go out together in one validated batch.
            BatchSetBindingReq batchSetBindingReq = new BatchSetBindingReq();
            batchSetBindingReq.setBizId(bizId);
            batchSetBindingReq.setSource(SOURCE);
            batchSetBindingReq.setList(customerReqs);
            batchSetBindingReq.validate();
            ccCustomerBindService.batchSetBinding(batchSetBindingReq);
        }
        stopWatch.stop();
        log.info(stopWatch.prettyPrint());
    }

    //同步动态
    @Override
    public void syncTrend(Long bizId, CustomerTrend trend) {
        StopWatch stopWatch = new StopWatch("syncTrend trend");
        stopWatch.start();
        log.info("syncTrend trend:{}", trend);
        // A null trend returns before any lookup. A trend whose type has no follow mapping returns
        // after buildFollowReq gives null.
        if (ObjectUtils.isEmpty(trend)) {
            return;
        }
        FollowReq followReq = buildFollowReq(bizId, trend);
        if (followReq == null) {
            return;
        }
        log.info("syncTrend followReq:{}", followReq);
        ccCustomerFollowRecordService.add(followReq);
        stopWatch.stop();
        log.info(stopWatch.prettyPrint());
    }

    @Override
    public void syncTrends(Long bizId, List<CustomerTrend> trends) {
        StopWatch stopWatch = new StopWatch("syncTrends trends");
        stopWatch.start();
        log.info("syncTrends trends:{}", trends);
        if (CollectionUtils.isEmpty(trends)) {
            return;
        }
        // A single trend is uploaded synchronously on the calling thread.
        if (trends.size() == 1) {
            CustomerTrend trend = trends.get(0);
            FollowReq followReq = buildFollowReq(bizId, trend);
            if (followReq == null) {
                return;
            }
            ccCustomerFollowRecordService.add(followReq);
        } else {
            List<FollowReq> followReqs = Lists.newArrayList();
            // Requests are built on the calling thread, and each build queries the lead. Only the
            // upload runs on the pool.
            for (CustomerTrend trend : trends) {
                FollowReq followReq = buildFollowReq(bizId, trend);
                if (ObjectUtils.isEmpty(followReq)){
                    continue;
                }
                followReqs.add(followReq);
            }
            // One pool task uploads every part in sequence. An exception in one part is logged and
            // stops the remaining parts, because the catch wraps the whole loop. The method
            // returns before the upload ends.
            executeService.execute(() -> {
                try {
                    Lists.partition(followReqs, ConstantField.ONE_THOUSAND).forEach(part -> {
                        ccCustomerFollowRecordService.addBatch(bizId, SOURCE, part);
                    });
                } catch (Exception ex) {
                    log.error("ccCustomerFollowRecordService.addBatch发生异常:", ex);
                }
            });

        }
        stopWatch.stop();
        log.info(stopWatch.prettyPrint());
    }

    //同步跟进记录
    @Override
    public void syncFollows(Long bizId, List<LeadsFollowRecord> leadsFollowRecords) {
        StopWatch stopWatch = new StopWatch("syncFollow leadsFollowRecords");
        stopWatch.start();
        log.info("syncFollow leadsFollowRecords:{}", leadsFollowRecords);
        // A null or empty list sends nothing.
        if (CollectionUtils.isEmpty(leadsFollowRecords)) {
            return;
        }
        // Unlike syncTrends, the many-record path stays synchronous and unpartitioned, so every
        // request goes in one addBatch call.
        if (leadsFollowRecords.size() == 1) {
            LeadsFollowRecord leadsFollowRecord = leadsFollowRecords.get(0);
            FollowReq followReq = buildFollowReq(bizId, leadsFollowRecord);
            if (followReq == null) {
                return;
            }
            ccCustomerFollowRecordService.add(followReq);
        } else {
            List<FollowReq> followReqs = Lists.newArrayList();
            for (LeadsFollowRecord leadsFollowRecord : leadsFollowRecords) {
                // Each record build also makes one stage lookup through scrmStageService, so N
                // records cost N lookups before the upload.
                FollowReq followReq = buildFollowReq(bizId, leadsFollowRecord);
                if (ObjectUtils.isEmpty(followReq)){
                    continue;
                }
                followReqs.add(followReq);
            }
            ccCustomerFollowRecordService.addBatch(bizId, SOURCE, followReqs);
        }
        stopWatch.stop();
        log.info(stopWatch.prettyPrint());
    }

    @Override
    public void syncFollow(Long bizId, LeadsFollowRecord leadsFollowRecord) {
        StopWatch stopWatch = new StopWatch("syncFollow leadsFollowRecord");
        stopWatch.start();
        log.info("syncFollow leadsFollowRecord:{}", leadsFollowRecord);
        // A null record returns without any lookup. A record whose lead or product line cannot be
        // resolved returns once buildFollowReq yields null.
        if (ObjectUtils.isEmpty(leadsFollowRecord)) {
            return;
        }
        FollowReq followReq = buildFollowReq(bizId, leadsFollowRecord);
        if (followReq == null) {
            return;
        }
        ccCustomerFollowRecordService.add(followReq);
        stopWatch.stop();
        log.info(stopWatch.prettyPrint());
    }

    @Override
    public void fetchContactId(Long bizId) {
        log.info("fetchContactId:{}", bizId);
        // Reads 200 customers per page, starting from PageDto's default page number.
        PageDto pageDto = new PageDto();
        pageDto.setPageSize(200);
        Integer totalPage;
        do {
            // PageHelper.startPage applies to the query run inside doSelectPage. The returned Page
            // holds that page's rows plus the total count and page count.
            Page<CustomerLib> customerLibsPage = PageHelper.startPage(pageDto.getPageNum(), pageDto.getPageSize())
                    .doSelectPage(() -> customerLibMapper.selectList(Wrappers.<CustomerLib>query().eq("biz_id", bizId)));
            pageDto.setCount((int) customerLibsPage.getTotal());
            // Rows without a customer number are dropped after paging, so a page can yield fewer
            // than 200 numbers, while the total still counts every row.
            List<CustomerLib> customerLibs = customerLibsPage.getResult().stream().filter((customerLib -> {
                return StringUtils.isNotBlank(customerLib.getCustomerNum());
            })).collect(Collectors.toList());
            // Worked example: 450 rows at 200 per page give 3 pages. When counting from page 1,
            // pages 1, 2 and 3 are read before the loop condition fails.
            totalPage = customerLibsPage.getPages();
            List<String> customerNums = customerLibs.stream().map(CustomerLib::getCustomerNum).collect(Collectors.toList());

            Map<String, String> contactMap = ccCustomerNumService.getWeworkContactId(bizId, customerNums);

            for (CustomerLib customerLib : customerLibs) {
                String contact = contactMap.getOrDefault(customerLib.getCustomerNum(), "");
                // A blank contact, or one equal to the stored value, causes no write, so this
                // method never clears a stored contact id.
                if (StringUtils.isBlank(contact) || contact.equals(customerLib.getContactId())){
                    continue;
                }
                customerLib.setUpdateTime(new Date());
                customerLib.setContactId(contact);
                customerLibMapper.updateById(customerLib);
            }
            pageDto.setPageNum(pageDto.getPageNum() + 1);
        } while (pageDto.getPageNum() <= totalPage);

    }



    @Override
    public void isAssociateWework(Long bizId) {
        log.info("isAssociateWework bizId:{}", bizId);
        // pageNo is incremented at the top of the loop, so the first query reads page 1.
        Integer pageSize = 100;
        Integer pageNo = 0;

        Long querySize = 0L;
        Long total;
        do {
            pageNo = pageNo + 1;
            // Ordering by create_time keeps page boundaries stable while rows are updated between
            // pages, since the updates do not change create_time.
            Page<CustomerLib> page = PageHelper.startPage(pageNo, pageSize).setOrderBy("create_time")
                    .doSelectPage(() -> customerLibMapper.selectList(Wrappers.<CustomerLib>query().eq("biz_id", bizId)));
            // The total is read again on every page, and the loop compares against the latest
            // value.
            total = page.getTotal();
            log.info("CustomerLib bizId:{}; total:{};fetch size：{}", bizId, total, querySize);

            List<CustomerLib> customerLibs = page.getResult();
            // querySize counts every fetched row, including those filtered out below. Worked
            // example: a total of 250 gives querySize 100, 200 and then 250, and the loop stops
            // after page 3.
            querySize = querySize + customerLibs.size();
            log.info("customerLibs.size:{}", CollectionUtils.size(page));
            customerLibs = customerLibs.stream().filter((customerLib -> {
                return StringUtils.isNotBlank(customerLib.getCustomerNum());
            })).collect(Collectors.toList());
            List<String> customerNums = customerLibs.stream().map(CustomerLib::getCustomerNum).collect(Collectors.toList());
            Map<String, String> contactMap = ccCustomerNumService.getWeworkContactId(bizId, customerNums);
            for (CustomerLib customerLib : customerLibs) {
                String contact = contactMap.getOrDefault(customerLib.getCustomerNum(), "");
                // The flag is 1 when the customer center returns a non-blank contact, and 0
                // otherwise.
                Integer isAssociateWework =  StringUtils.isBlank(contact) ? 0 : 1;
                // When the flag is unchanged, the row is written only if the contact differs. A
                // null and an empty value count as equal, so stored null versus returned "" causes
                // no write.
                if (customerLib.getIsAssociateWework() == isAssociateWework) {

                    if (! ((StringUtils.isEmpty(contact) && StringUtils.isEmpty(customerLib.getContactId()))
                            || StringUtils.equals(contact, customerLib.getContactId()))){
                        log.info("syncAssociateWework bizId:{}, customerId:{}, contactId:{}, dbContactId: {};dbIsAsslcia:{}",
                                bizId, customerLib.getId(), contact, customerLib.getContactId(), customerLib.getIsAssociateWework());
                        customerLib.setIsAssociateWework(isAssociateWework);
                        customerLib.setContactId(contact);
                        customerLib.setUpdateTime(new Date());
                        customerLibMapper.updateById(customerLib);
                    }
                    continue;
                }
                // When the flag changed, the new flag and contact are always written, so a
                // customer whose contact disappeared gets flag 0 and the blank contact stored.
                log.info("syncAssociateWework bizId:{}, customerId:{}, contactId:{}, dbContactId: {};dbIsAsslcia:{}",
                        bizId, customerLib.getId(), contact, customerLib.getContactId(), customerLib.getIsAssociateWework());
                customerLib.setIsAssociateWework(isAssociateWework);
                customerLib.setContactId(contact);
                customerLib.setUpdateTime(new Date());
                customerLibMapper.updateById(customerLib);
            }
        } while (querySize < total);
    }

    @Override
    public void isAssociateMini(Long bizId) {
        log.info("isAssociateMini bizId:{}", bizId);
        // Loads every customer of the business in one query without paging, unlike
        // isAssociateWework. Only the flag is stored, not the app id.
        List<CustomerLib> customerLibs = customerLibMapper.selectList(Wrappers.<CustomerLib>query().eq("biz_id", bizId));
        customerLibs = customerLibs.stream().filter((customerLib -> {
            return StringUtils.isNotBlank(customerLib.getCustomerNum());
        })).collect(Collectors.toList());
        List<String> customerNums = customerLibs.stream().map(CustomerLib::getCustomerNum).collect(Collectors.toList());
        Map<String, String> miniMap = ccCustomerNumService.getMiniAppId(bizId, customerNums);

        for (CustomerLib customerLib : customerLibs) {
            String miniAppId = miniMap.getOrDefault(customerLib.getCustomerNum(), "");
            Integer isAssociateMini = StringUtils.isBlank(miniAppId) ? 0 : 1;
            // An unchanged flag causes no write, so a run touches only customers whose
            // mini-program association changed.
            if (customerLib.getIsAssociateMini() == isAssociateMini) {
                continue;
            }
            customerLib.setIsAssociateMini(isAssociateMini);
            customerLib.setUpdateTime(new Date());
            customerLibMapper.updateById(customerLib);
        }
    }

    @Override
    public void isAssociateOfficial(Long bizId) {
        log.info("isAssociateOfficial bizId:{}", bizId);
        // Same flow as isAssociateMini, applied to official-account app ids and the official flag.
        List<CustomerLib> customerLibs = customerLibMapper.selectList(Wrappers.<CustomerLib>query().eq("biz_id", bizId));
        customerLibs = customerLibs.stream().filter((customerLib -> {
            return StringUtils.isNotBlank(customerLib.getCustomerNum());
        })).collect(Collectors.toList());
        List<String> customerNums = customerLibs.stream().map(CustomerLib::getCustomerNum).collect(Collectors.toList());
        Map<String, String> officialMap = ccCustomerNumService.getOfficialAppId(bizId, customerNums);

        for (CustomerLib customerLib : customerLibs) {
            String officialAppId = officialMap.getOrDefault(customerLib.getCustomerNum(), "");
            Integer isAssociateOfficial = StringUtils.isBlank(officialAppId) ? 0 : 1;
            if (customerLib.getIsAssociateOfficial() == isAssociateOfficial) {
                continue;
            }
            customerLib.setIsAssociateOfficial(isAssociateOfficial);
            customerLib.setUpdateTime(new Date());
            customerLibMapper.updateById(customerLib);
        }
    }

    @Override
    public void channelAssignment(Long bizId, String corpId) {
        log.info("channelAssignment bizId:{}, corpId:{}", bizId, corpId);
        // Only leads from these five sync source types are assigned a channel.
        List<Integer> sourceTypes = Lists.newArrayList(SourceType.SCRM_SYNC.getValue(), SourceType.TRADE_SYNC.getValue(),
                SourceType.AD_SYNC.getValue(), SourceType.DYNAMIC_FORM_SYNC.getValue(), SourceType.LIVE_COMMERCE.getValue());

        // Leads and raw leads with channel_id -1 and one of the listed source types are both
        // selected for update.
        List<LeadsLib> leadsLibs = leadsLibMapper.selectList(Wrappers.<LeadsLib>query().eq("biz_id", bizId)
                .eq("channel_id", -1).in("source_type", sourceTypes));
        List<RawLeadsLib> rawLeadsLibs = rawLeadsLibMapper.selectList(Wrappers.<RawLeadsLib>query().eq("biz_id", bizId)
                .eq("channel_id", -1).in("source_type", sourceTypes));

        // The channel nums reuse the same enum codes as the source types, so the returned map is
        // keyed by source type code.
        List<String> channelNums = Lists.newArrayList(SourceType.SCRM_SYNC.getCode(), SourceType.TRADE_SYNC.getCode(),
                SourceType.AD_SYNC.getCode(), SourceType.DYNAMIC_FORM_SYNC.getCode(), SourceType.LIVE_COMMERCE.getCode());
        Map<String, Long> channelIds = scrmChannelService.getIdByNums(bizId, channelNums);
        // If no channel is found, nothing is updated, and the customer-center assignment call is
        // skipped as well.
        if (MapUtils.isEmpty(channelIds)){
            log.warn("default system channel not init !!! bizId:{}, corpId:{}", bizId, corpId);
            return;
        }
        for (LeadsLib leadsLib: leadsLibs) {
            // The channel id is looked up by the lead's source type code. A code absent from the
            // map makes get return null, and that null is what gets set.
            SourceType type = SourceType.getType(leadsLib.getSourceType());
            log.info("channelAssignment bizId:{}, before:{}", bizId, leadsLib);
            leadsLib.setChannelId(channelIds.get(type.getCode()));
            leadsLib.setUpdateTime(new Date());
            leadsLibMapper.updateById(leadsLib);
            log.info("channelAssignment bizId:{}, after:{}", bizId, leadsLib);
        }
        for (RawLeadsLib rawLeadsLib: rawLeadsLibs) {
            SourceType type = SourceType.getType(rawLeadsLib.getSourceType());
            log.info("channelAssignment bizId:{}, before:{}", bizId, rawLeadsLib);
            rawLeadsLib.setChannelId(channelIds.get(type.getCode()));
            rawLeadsLib.setUpdateTime(new Date());
            rawLeadsLibMapper.updateById(rawLeadsLib);
            log.info("channelAssignment bizId:{}, after:{}", bizId, rawLeadsLib);
        }
        // The logged size counts only leads, not raw leads.
        log.info("channelAssignment bizId:{}, size:{}", bizId, leadsLibs.size());
        // The customer-center assignment runs after all local rows have been updated.
        ccCustomerDetailService.channelAssignment(bizId);
    }

    /**
     * Converts a trend into a follow request. It returns null for any trend type outside the five
     * handled below, and every caller skips a null.
     */
    private FollowReq buildFollowReq(Long bizId, CustomerTrend trend) {
        Long leadsId = trend.getLeadsId();
        JsonContentDto jsonContentDto = new JsonContentDto();
        Integer followType;
        // Each branch parses jsonContent into the DTO for its type. Worked example: a TAG_UPDATE
        // trend becomes a MOD_TAG follow whose tag info comes from TagUpdateDto.toTagInfoDto.
        if (trend.getTrendType() == TrendType.REFRESH.getValue()) { //线索刷新
            followType = CustomerFollowType.LEADS_REFRESH.getValue();
            jsonContentDto.setLeadRefresh(JSONObject.parseObject(trend.getJsonContent(), LeadRefreshDto.class));
        } else if (trend.getTrendType() == TrendType.ALLOC.getValue()) { //线索分配，绑定释放
            followType = CustomerFollowType.LEADS_BIND_OR_RELEASE.getValue();
            LeadTransferDto leadTransferDto = JSONObject.parseObject(trend.getJsonContent(), LeadTransferDto.class);
            jsonContentDto.setLeadTransfer(leadTransferDto);
        } else if (trend.getTrendType() == TrendType.CUSTOMER_UPDATE.getValue()) {
            followType = CustomerFollowType.MOD_CUSTOMER.getValue();
            CustomerDto customerDto = JSONObject.parseObject(trend.getJsonContent(), CustomerDto.class);
            jsonContentDto.setLeadsInfo(customerDto.toLeadsInfoDto());
        } else if (trend.getTrendType() == TrendType.CUSTOMER_STAGE.getValue()) {
            followType = CustomerFollowType.MOD_STAGE.getValue();
            StageUpdateDto stageUpdateDto = JSONObject.parseObject(trend.getJsonContent(), StageUpdateDto.class);
            jsonContentDto.setStageInfo(stageUpdateDto.toStageInfoDto());
        } else if (trend.getTrendType() == TrendType.TAG_UPDATE.getValue()) {
            followType = CustomerFollowType.MOD_TAG.getValue();
            TagUpdateDto tagUpdateDto = JSONObject.parseObject(trend.getJsonContent(), TagUpdateDto.class);
            jsonContentDto.setTagInfo(tagUpdateDto.toTagInfoDto());
        } else {
            //其他类型的不用推
            return null;
        }
        // The follow time and user are taken from the trend's create time and creator.
        return buildFollowReq(bizId, leadsId, jsonContentDto, followType, trend.getCreateTime(), trend.getCreateBy());
    }

    /**
     * A follow record always becomes a USER_FOLLOW request, with its content, call record, track
     * type, appointment and creator placed in the follow info.
     */
    private FollowReq buildFollowReq(Long bizId, LeadsFollowRecord leadsFollowRecord) {
        Long leadsId = leadsFollowRecord.getLeadsId();
        Integer followType = CustomerFollowType.USER_FOLLOW.getValue();
        String followContent = leadsFollowRecord.getFollowContent();
        FollowInfoDto followInfo = new FollowInfoDto();
        followInfo.setRemark(followContent); //内容
        //关联通话记录
        followInfo.setCallRecordId(leadsFollowRecord.getCallRecordId());
        followInfo.setType(leadsFollowRecord.getTrackType());
        followInfo.setAppointmentTime(leadsFollowRecord.getAppointmentTime());
        followInfo.setCreateBy(leadsFollowRecord.getCreateBy());

        String attachUrl = leadsFollowRecord.getAttachUrl();
        String attachName = leadsFollowRecord.getAttachName();
        // One attachment is built when either the URL or the name is present. When both are empty,
        // no attachment list is set.
        if (!StringUtils.isEmpty(attachUrl) || !StringUtils.isEmpty(attachName)) {
            CsAttachInfoDto csAttachInfoDto = new CsAttachInfoDto();
            csAttachInfoDto.setUrl(attachUrl);
            csAttachInfoDto.setName(attachName);
            followInfo.setAttachments(Lists.newArrayList(csAttachInfoDto));
        }
        JsonContentDto jsonContentDto = new JsonContentDto();
        jsonContentDto.setFollowInfo(followInfo);
        Long afterStageId = leadsFollowRecord.getAfterStageId();
        Long beforeStageId = leadsFollowRecord.getBeforeStageId();
        // Both stage ids are looked up in one call. An id missing from the returned map leaves
        // that side of the stage info null.
        Map<Long, StageDto> stageDtoMap = scrmStageService.getMapByIds(bizId, Lists.newArrayList(beforeStageId, afterStageId));
        StageUpdateDto dto = StageUpdateDto.builder()
                .before(stageDtoMap.get(beforeStageId))
                .after(stageDtoMap.get(afterStageId)).build();
        jsonContentDto.setStageInfo(dto.toStageInfoDto());
        return buildFollowReq(bizId, leadsId, jsonContentDto, followType, leadsFollowRecord.getCreateTime(), leadsFollowRecord.getCreateBy());
    }

    /**
     * Resolves the lead's customer number and product-line num in one query. It returns null when
     * the lead is missing or has no product-line num, so the record is dropped by every caller.
     */
    private FollowReq buildFollowReq(Long bizId, Long leadsId, JsonContentDto jsonContentDto,
                                     Integer followType, Date followTime, Long userId) {

        LeadsLib leadsLib = leadsLibMapper.selectCustomerIdAndProductLineId(bizId,leadsId);
        if (Objects.isNull(leadsLib)) {
            return null;
        }
        //寻找leadsLib中的customerNum和ProductLineId
        String customerNum = leadsLib.getCustomerNum();
        String productLineNum = leadsLib.getProductLineNum();
        if (productLineNum == null) {
            return null;
        }
        FollowReq followReq = new FollowReq();
        followReq.setCustomerNum(customerNum);
        followReq.setSource(SOURCE);
        followReq.setBizId(bizId);
        followReq.setJsonContent(jsonContentDto);
        followReq.setFollowType(followType);
        // The follow time and user come from the arguments, which hold the source record's create
        // time and creator.
        followReq.setFollowTime(followTime);
        followReq.setProductLineId(productLineNum);
        followReq.setUserId(userId);
        return followReq;
    }

    /**
     * deleteTime is set only when isDelete equals 1. syncBinding passes 0, so its requests carry
     * no delete time.
     */
    private SetBindingReq buildSetBindingReq(Long bizId, String customerNum, Long userId, Integer isDelete, String productLineNum) {
        SetBindingReq setBindingReq = new SetBindingReq();
        setBindingReq.setBizId(bizId);
        setBindingReq.setSource(SOURCE);
        setBindingReq.setCustomerNum(customerNum);
        setBindingReq.setProductLineId(productLineNum);
        setBindingReq.setIsDeleted(isDelete);
        if (Objects.equals(NumberUtils.INTEGER_ONE, isDelete)) {
            setBindingReq.setDeleteTime(new Date());
        }
        setBindingReq.setUserId(userId);
        return setBindingReq;
    }

    //获取customerNum
    private List<CustomerCenterDto> customers(Long bizId, Collection<Long> leadsIds) {
        // Empty input returns a new empty list without querying, and every caller then returns
        // early.
        if (CollectionUtils.isEmpty(leadsIds)) {
            log.info("customers leadsIds is empty return");
            return Lists.newArrayList();
        }
        // One query for all the leads. Leads it does not return produce no DTO, so the result can
        // be shorter than the input.
        List<LeadsLib> leadsLibList = leadsLibMapper.selectCustomerIdAndProductLineIds(bizId, leadsIds);
        if (CollectionUtils.isEmpty(leadsLibList)) {
            log.info("customers leadsLibList is null return");
            return Lists.newArrayList();
        }
        List<CustomerCenterDto> customerCenters = leadsLibList.stream().map(leadsLib -> {
            CustomerCenterDto customerCenterDto = new CustomerCenterDto();
            // copyProperties moves same-named properties such as the customer number and product
            // line fields. leadsId is set explicitly because the lead row carries it as id.
            BeanUtils.copyProperties(leadsLib, customerCenterDto);
            customerCenterDto.setLeadsId(leadsLib.getId());
            return customerCenterDto;
        }).collect(Collectors.toList());
        return customerCenters;
    }

    /**
     * Maps product line id to num for the business. Collectors.toMap throws on a duplicate id key
     * or a null num value.
     */
    private Map<Long, String> getIdNumMap(Long bizId) {
        return productLineMapper.selectList(Wrappers.<ProductLine>query().eq("biz_id", bizId))
                .stream()
                .collect(Collectors.toMap(ProductLine::getId, ProductLine::getNum));
    }
}
