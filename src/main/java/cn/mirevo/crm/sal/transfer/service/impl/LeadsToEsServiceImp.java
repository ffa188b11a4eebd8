/*
 * Keeps a global link table and a search index in step with changes to leads-related tables for
 * one business id. Callers first fill a LeadsToEsModel through the convert* methods, which turn
 * table rows into delete entries, or into insert or update entries keyed by leads id.
 * doDbLeadsToEs then runs deletes, inserts and binding-info updates, in that order. Inserts merge
 * entries per leads id and fetch missing related rows in parallel on a bounded pool. They then
 * write global link rows through GlobalLibService and build index documents from the merged rows
 * and the stored link rows. The self reference sends the read-uncommitted query methods through
 * the Spring proxy, so their transaction settings apply.
 */
package cn.mirevo.crm.sal.transfer.service.impl;

import cn.mirevo.crm.common.utils.NamedThreadFactory;
import cn.mirevo.crm.common.utils.StopWatchDto;
import cn.mirevo.crm.common.utils.ThreadPoolMonitorUtils;
import cn.mirevo.crm.dal.customer.entity.CustomerLib;
import cn.mirevo.crm.dal.customer.mapper.CustomerLibMapper;
import cn.mirevo.crm.dal.leads.entity.AbandonLib;
import cn.mirevo.crm.dal.leads.entity.DeptLib;
import cn.mirevo.crm.dal.leads.entity.GlobalLib;
import cn.mirevo.crm.dal.leads.entity.LeadsBindingInfo;
import cn.mirevo.crm.dal.leads.entity.LeadsExtInfo;
import cn.mirevo.crm.dal.leads.entity.LeadsLib;
import cn.mirevo.crm.dal.leads.entity.PublicLib;
import cn.mirevo.crm.dal.leads.entity.RawLeadsLib;
import cn.mirevo.crm.dal.leads.mapper.GlobalLibMapper;
import cn.mirevo.crm.dal.leads.mapper.LeadsExtInfoMapper;
import cn.mirevo.crm.dal.leads.mapper.LeadsLibMapper;
import cn.mirevo.crm.dal.leads.mapper.RawLeadsLibMapper;
import cn.mirevo.crm.dal.util.BizTableContext;
import cn.mirevo.crm.sal.leads.dto.DeleteToEsModel;
import cn.mirevo.crm.sal.leads.dto.GlobalLeadsEsModel;
import cn.mirevo.crm.sal.leads.dto.LeadsToEsModel;
import cn.mirevo.crm.sal.leads.dto.UpdateToEsModel;
import cn.mirevo.crm.sal.leads.dto.req.GlobalLibReq;
import cn.mirevo.crm.sal.leads.service.GlobalEsService;
import cn.mirevo.crm.sal.leads.service.GlobalLibService;

import com.alibaba.fastjson.JSON;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class LeadsToEsServiceImp {

    private static final Logger log = LoggerFactory.getLogger(LeadsToEsServiceImp.class);

    /**
     * Active Spring profile, empty when unset; doInsert skips its verbose model dump only when
     * this equals "prod".
     */
    @Value("${spring.profiles.active:}")
    private String profile;

    @Autowired
    private LeadsToEsServiceImp self;

    @Autowired
    private GlobalEsService globalEsService;

    @Autowired
    private GlobalLibService globalLibService;

    @Autowired
    private GlobalLibMapper globalLibMapper;

    @Autowired
    private LeadsExtInfoMapper leadsExtInfoMapper;

    @Autowired
    private CustomerLibMapper customerLibMapper;

    @Autowired
    private RawLeadsLibMapper rawLeadsLibMapper;

    @Autowired
    private LeadsLibMapper leadsLibMapper;

    /**
     * 执行基础表查询的线程池
     */
    private ExecutorService executorService;

    /**
     * Core and maximum size of the query pool, 32 unless configured.
     */
    @Value("${crmBaseTableQueryCurrentSize:32}")
    private Integer currentSize;


    /**
     * Runs after injection, so currentSize is already bound when the pool is built.
     */
    @PostConstruct
    public void init() {
        // Fixed-size pool: core equals max, so the 30-second keep-alive does not shrink it. Up to
        // 64 tasks wait in the bounded queue. Once threads and queue are all busy,
        // CallerRunsPolicy runs the task on the submitting thread, which getVoidCompletableFuture
        // has to allow for.
        executorService = new ThreadPoolExecutor(
                currentSize, currentSize, 30, TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(64), new NamedThreadFactory("baseTableQueryExecutor"),
                new ThreadPoolExecutor.CallerRunsPolicy());
        // Registers the pool with ThreadPoolMonitorUtils under the same name its threads are
        // given.
        ThreadPoolMonitorUtils.addToMonitor("baseTableQueryExecutor", executorService);
    }

    /**
     * Entry point. A null model is ignored without error, while a model with a null bizId fails
     * with IllegalArgumentException before anything is logged or written.
     */
    public void doDbLeadsToEs(LeadsToEsModel leadsToEsModel) {
        if (Objects.isNull(leadsToEsModel)) {
            return;
        }
        Preconditions.checkArgument(Objects.nonNull(leadsToEsModel.getBizId()),
                "操作bizId 不能为空");
        log.info("doDbLeadsToEs param:{}",
                JSON.toJSONString(leadsToEsModel, true));

        realDoDbLeadsToEs(leadsToEsModel);
    }

    /**
     * Deletes run before inserts, so an item that is both removed and re-added in one model ends
     * up written again. All three phases record named sections in one StopWatchDto, which prints
     * once at the end.
     */
    private void realDoDbLeadsToEs(LeadsToEsModel leadsToEsModel) {
        StopWatchDto timer = new StopWatchDto("doDbLeadsToEs", true, log);
        // 首先处理删除
        doDelete(leadsToEsModel, timer);
        // 处理新增
        doInsert(leadsToEsModel, timer);
        // 处理更新:更新线索绑定信息
        doUpdate(leadsToEsModel, timer);
        timer.print();
    }


    /**
     * READ_UNCOMMITTED lets this read, which runs on a pool thread in its own transaction, see
     * rows that other transactions have not yet committed, where the database supports that level.
     * An empty id collection returns a new empty list without touching the mapper.
     */
    @Transactional(isolation = Isolation.READ_UNCOMMITTED)
    public List<LeadsLib> getByLeadsId(Long bizId, Collection<Long> leadsLibIds) {
        if (CollectionUtils.isEmpty(leadsLibIds)) {
            return Lists.newArrayList();
        }
        return leadsLibMapper.getByIds(bizId, leadsLibIds);
    }


    /**
     * Same isolation and empty-input rule as getByLeadsId. Rows come back keyed to their leads id
     * rather than their own id, which is how doInsert maps them.
     */
    @Transactional(isolation = Isolation.READ_UNCOMMITTED)
    public List<LeadsExtInfo> getExtByLeadsId(Long bizId, Collection<Long> leadsLibIds) {
        if (CollectionUtils.isEmpty(leadsLibIds)) {
            return Lists.newArrayList();
        }
        return leadsExtInfoMapper.queryAllLeadsIds(bizId,leadsLibIds);
    }


    /**
     * Two-step lookup: it loads the leads rows for the given ids, takes their customer ids, and
     * loads those customers. Callers must match results by customer id, not by leads id.
     */
    @Transactional(isolation = Isolation.READ_UNCOMMITTED)
    public List<CustomerLib> getCustomerByLeadsId(Long bizId, Collection<Long> leadsLibIds) {
        if (CollectionUtils.isEmpty(leadsLibIds)) {
            return Lists.newArrayList();
        }
        List<LeadsLib> customerLibLeadsLib = leadsLibMapper.getByIds(bizId, leadsLibIds);
        List<Long> customerIds =
                customerLibLeadsLib.stream().map(LeadsLib::getCustomerId).collect(Collectors.toList());
        return customerLibMapper.getByIds(bizId, customerIds);
    }

    /**
     * Filters on biz_id and leads_lib_id with a MyBatis-Plus QueryWrapper. A lead can have several
     * raw rows, and doInsert keeps the one with the highest id.
     */
    @Transactional(isolation = Isolation.READ_UNCOMMITTED)
    public List<RawLeadsLib> getRawLeadsLibByLeadsId(Long bizId, Collection<Long> leadsLibIds) {
        if (CollectionUtils.isEmpty(leadsLibIds)) {
            return Lists.newArrayList();
        }
        QueryWrapper<RawLeadsLib> query = new QueryWrapper<RawLeadsLib>()
                .eq("biz_id", bizId).in("leads_lib_id", leadsLibIds);
        return rawLeadsLibMapper.selectList(query);
    }

    /**
     * Collects the link numbers of all delete entries. Their global link ids are looked up before
     * the link rows are deleted, because the id lookup would find nothing once the rows are gone.
     */
    private void doDelete(LeadsToEsModel leadsToEsModel, StopWatchDto timer) {
        List<String> globalLibNum = leadsToEsModel.getToDeleteEs()
                .stream().map(DeleteToEsModel::getGlobalLibNum).collect(Collectors.toList());
        Map<String, Long> globalLibIds = globalLibMapper.batchQueryByNum(globalLibNum);

        timer.start("doDelete-globalLib");
        globalLibService.delete(leadsToEsModel.getBizId(), globalLibNum);
        timer.stop();
        timer.start("doDelete-es");
        // Index documents are removed by global link id, so only numbers that the lookup found
        // produce an index delete.
        globalEsService.batchDelete(leadsToEsModel.getBizId(), Lists.newArrayList(globalLibIds.values()));
        timer.stop();
    }


    /**
     * Nothing is queried or written when the model has no insert entries.
     */
    private void doInsert(LeadsToEsModel leadsToEsModel, StopWatchDto timer) {
        if (CollectionUtils.isEmpty(leadsToEsModel.getToInsert())) {
            return;
        }

        Long bizId = leadsToEsModel.getBizId();

        timer.start("doInsert-buildParam");
        // 将数据按线索表id分组，合并数据
        Map<Long, List<UpdateToEsModel>> groupByLeadsId = leadsToEsModel.getToInsert()
                .stream().collect(Collectors.groupingBy(UpdateToEsModel::getLeadsId));

        // Each toQuery list collects leads ids whose entry lacked that kind of row, to be fetched
        // in bulk below. A leads id is added once per lacking entry, so it can repeat.
        List<UpdateToEsModel> insertLeadsList = Lists.newArrayList();
        List<Long> toQueryLeadsLibId = Lists.newArrayList();

        List<Long> toQueryRawLeadsLibId = Lists.newArrayList();
        List<Long> toQueryCustomerLibId = Lists.newArrayList();
        List<Long> toQueryExtInfoLeadsId = Lists.newArrayList();

        List<Long> toQueryGlobalLeadsId = Lists.newArrayList();


        // 合并每个线索中的不同数据
        for (List<UpdateToEsModel> values : groupByLeadsId.values()) {
            // Each entry carrying a source row (abandon, dept, binding, public or raw) starts a
            // fresh model holding only that source, so a group yields one model per source-bearing
            // entry. Related rows (ext, customer, global, leads lib) on an entry go onto whichever
            // model is current. Example: a group of a dept entry then a public entry gives two
            // models; a following entry with only a leads row attaches that row to the public
            // model.
            UpdateToEsModel insertLeads = new UpdateToEsModel();
            for (UpdateToEsModel value : values) {
                if (Objects.nonNull(value.getAbandonLib())) {
                    insertLeads = new UpdateToEsModel();
                    insertLeads.setLeadsId(value.getLeadsId());
                    insertLeads.setAbandonLib(value.getAbandonLib());
                }
                if (Objects.nonNull(value.getDeptLib())) {
                    insertLeads = new UpdateToEsModel();
                    insertLeads.setLeadsId(value.getLeadsId());
                    insertLeads.setDeptLib(value.getDeptLib());
                }
                if (Objects.nonNull(value.getLeadsBindingInfo())) {
                    insertLeads = new UpdateToEsModel();
                    insertLeads.setLeadsId(value.getLeadsId());
                    insertLeads.setLeadsBindingInfo(value.getLeadsBindingInfo());
                }
                if (Objects.nonNull(value.getPublicLib())) {
                    insertLeads = new UpdateToEsModel();
                    insertLeads.setLeadsId(value.getLeadsId());
                    insertLeads.setPublicLib(value.getPublicLib());
                }
                if (Objects.nonNull(value.getRawLeadsLib())) {
                    insertLeads = new UpdateToEsModel();
                    // Only raw-sourced models carry the newLeads flag, which
                    // convertRawToUpdateModel sets for INSERT builds.
                    insertLeads.setNewLeads(value.isNewLeads());
                    insertLeads.setLeadsId(value.getLeadsId());
                    insertLeads.setRawLeadsLib(value.getRawLeadsLib());
                } else {
                    toQueryRawLeadsLibId.add(value.getLeadsId());
                }
                if (Objects.nonNull(value.getLeadsExtInfo())) {
                    insertLeads.setLeadsExtInfo(value.getLeadsExtInfo());
                } else {
                    toQueryExtInfoLeadsId.add(value.getLeadsId());
                }
                if (Objects.nonNull(value.getCustomerLib())) {
                    insertLeads.setCustomerLib(value.getCustomerLib());
                } else {
                    toQueryCustomerLibId.add(value.getLeadsId());
                }
                if (Objects.nonNull(value.getGlobalLib())) {
                    insertLeads.setGlobalLib(value.getGlobalLib());
                } else {
                    toQueryGlobalLeadsId.add(value.getLeadsId());
                }
                if (Objects.nonNull(value.getLeadsLib())) {
                    insertLeads.setLeadsLib(value.getLeadsLib());
                } else {
                    toQueryLeadsLibId.add(value.getLeadsId());
                }
                // Keeps the current model from being listed twice when a later entry in its group
                // only adds related rows to it. Any wider notion of duplicate depends on
                // UpdateToEsModel.equals.
                if (!insertLeadsList.contains(insertLeads)) {
                    insertLeadsList.add(insertLeads);
                }
            }
        }

        // Each list is filled by exactly one pool task and read only after the join below.
        List<LeadsLib> existLeadsLib = Lists.newArrayList();
        List<LeadsExtInfo> existExtInfo = Lists.newArrayList();
        List<RawLeadsLib> existRawLL = Lists.newArrayList();
        List<CustomerLib> existCustomerLib = Lists.newArrayList();

        // 通过多线程查询联动表信息
        ArrayList<CompletableFuture<Void>> resultFutureList = Lists.newArrayListWithExpectedSize(4);
        // Each task puts the business id into BizTableContext on the thread that runs it before
        // querying, and clears it afterwards so a reused pool thread does not keep it. Queries go
        // through self so READ_UNCOMMITTED applies.
        getVoidCompletableFuture(resultFutureList, () -> {
            BizTableContext.putBizId(bizId);
            List<LeadsLib> leadsLibs = self.getByLeadsId(leadsToEsModel.getBizId(), toQueryLeadsLibId);
            if (CollectionUtils.isNotEmpty(leadsLibs)) {
                existLeadsLib.addAll(leadsLibs);
            }
            BizTableContext.clear();
            return null;
        });
        getVoidCompletableFuture(resultFutureList, () -> {
            BizTableContext.putBizId(bizId);
            List<LeadsExtInfo> leadsExtInfos = self.getExtByLeadsId(bizId, toQueryExtInfoLeadsId);
            if (CollectionUtils.isNotEmpty(leadsExtInfos)) {
                existExtInfo.addAll(leadsExtInfos);
            }
            BizTableContext.clear();
            return null;
        });
        getVoidCompletableFuture(resultFutureList, () -> {
            BizTableContext.putBizId(bizId);
            List<RawLeadsLib> rawLeadsLibs = self.getRawLeadsLibByLeadsId(bizId, toQueryRawLeadsLibId);
            if (CollectionUtils.isNotEmpty(rawLeadsLibs)) {
                existRawLL.addAll(rawLeadsLibs);
            }
            BizTableContext.clear();
            return null;
        });
        getVoidCompletableFuture(resultFutureList, () -> {
            BizTableContext.putBizId(bizId);
            List<CustomerLib> customerLibs = self.getCustomerByLeadsId(bizId, toQueryCustomerLibId);
            if (CollectionUtils.isNotEmpty(customerLibs)) {
                existCustomerLib.addAll(customerLibs);
            }
            BizTableContext.clear();
            return null;
        });
        // Waits for all four queries. When any task failed, the error is logged and join rethrows
        // it as a CompletionException, so the insert phase writes nothing, although the delete
        // phase has already run.
        CompletableFuture.allOf(resultFutureList.toArray(new CompletableFuture[0])).
                whenComplete((r, t) -> {
                    if (t != null) {
                        log.error("current query base table with error", t);
                    }
                }).join();

        // Fetched rows are indexed for lookup: leads rows by id, ext rows by leads id, and
        // customers by customer id. Collectors.toMap throws IllegalStateException if two fetched
        // rows share a key.
        Map<Long, LeadsLib> existLeadsLibMap =
                existLeadsLib.stream().collect(Collectors.toMap(LeadsLib::getId, Function.identity()));
        Map<Long, LeadsExtInfo> existExtInfoMap =
                existExtInfo.stream().collect(Collectors.toMap(LeadsExtInfo::getLeadsId, Function.identity()));

        Map<Long, CustomerLib> existCustomerLibMap = existCustomerLib.stream()
                .collect(Collectors.toMap(CustomerLib::getId, Function.identity()));

        // Raw rows are grouped rather than mapped because one lead may have several.
        Map<Long, List<RawLeadsLib>> existRawLeadsLibMap =
                existRawLL.stream().collect(Collectors.groupingBy(RawLeadsLib::getLeadsLibId));

        // 批量插入/更新 全局联动表
        List<GlobalLibReq> globalLibReqs = Lists.newArrayList();

        // For each merged model, the leads, ext and customer rows are resolved from the model or
        // else from the fetched maps. A model missing any of the three gets no link request. The
        // customer is found through the leads row's customer id.
        for (UpdateToEsModel toEsModel : insertLeadsList) {
            GlobalLibReq globalLibReq = new GlobalLibReq();
            LeadsLib leadsLib =
                    Optional.ofNullable(toEsModel.getLeadsLib()).orElse(existLeadsLibMap.get(toEsModel.getLeadsId()));
            if (Objects.isNull(leadsLib)) {
                continue;
            }
            // Resolved rows are written back onto the model, so the document-building loop below
            // reads them without looking them up again.
            toEsModel.setLeadsLib(leadsLib);
            LeadsExtInfo leadsExtInfo = Optional.ofNullable(toEsModel.getLeadsExtInfo())
                    .orElse(existExtInfoMap.get(toEsModel.getLeadsId()));
            if (Objects.isNull(leadsExtInfo)) {
                continue;
            }
            toEsModel.setLeadsExtInfo(leadsExtInfo);

            CustomerLib customerLib = Optional.ofNullable(toEsModel.getCustomerLib())
                    .orElse(existCustomerLibMap.get(leadsLib.getCustomerId()));
            if (Objects.isNull(customerLib)) {
                continue;
            }
            toEsModel.setCustomerLib(customerLib);

            // A raw row is optional. When several exist for the lead, they are sorted by id
            // descending and the first is kept; for ids 5, 9 and 7 the row with id 9 wins.
            RawLeadsLib rawLeadsLib = Optional.ofNullable(toEsModel.getRawLeadsLib())
                    .orElseGet(() -> {
                        List<RawLeadsLib> rawLeadsLibs = existRawLeadsLibMap.get(toEsModel.getLeadsId());
                        if (CollectionUtils.isEmpty(rawLeadsLibs)) {
                            return null;
                        }
                        if (CollectionUtils.size(rawLeadsLibs) >= 2) {
                            log.info("rawLeadsLibs 有多条：:{}", rawLeadsLibs);
                            rawLeadsLibs = rawLeadsLibs.stream()
                                    .sorted(Comparator.comparing(RawLeadsLib::getId).reversed())
                                    .collect(Collectors.toList());
                        }
                        return rawLeadsLibs.get(0);
                    });
            toEsModel.setRawLeadsLib(rawLeadsLib);

            // Picks the row the link request is built from, in priority order: raw row for new
            // leads, then public, abandon, binding and dept. When no branch matches, the empty
            // request created above is added as it is.
            if (toEsModel.isNewLeads() && Objects.nonNull(toEsModel.getRawLeadsLib())) {
                globalLibReq = GlobalLibReq.toReq(toEsModel.getRawLeadsLib());
            } else if (Objects.nonNull(toEsModel.getPublicLib())) {
                globalLibReq = GlobalLibReq.toReq(toEsModel.getPublicLib());
            } else if (Objects.nonNull(toEsModel.getAbandonLib())) {
                globalLibReq = GlobalLibReq.toReq(toEsModel.getAbandonLib());
            } else if (Objects.nonNull(toEsModel.getLeadsBindingInfo())) {
                globalLibReq = GlobalLibReq.toReq(toEsModel.getLeadsBindingInfo());
            } else if (Objects.nonNull(toEsModel.getDeptLib())) {
                globalLibReq = GlobalLibReq.toReq(toEsModel.getDeptLib());
            }
            globalLibReqs.add(globalLibReq);
        }

        // Pretty-printed dump of every merged model, skipped only when the active profile is
        // exactly "prod".
        if (!StringUtils.equals("prod", profile)) {
            log.info("insertLeadsList :{}", JSON.toJSONString(insertLeadsList, true));
        }

        timer.stop();
        timer.start("doInsert-globalLibInsert");
        // Link rows are written before the query below, so that query can return rows inserted
        // just now.
        globalLibService.insertOrUpdate(leadsToEsModel.getBizId(), globalLibReqs);
        timer.stop();

        // Loads stored link rows only for leads whose entries arrived without one, keyed by leads
        // id and number joined with an underscore, e.g. lead 42 with number N7 gives "42_N7".
        List<GlobalLib> existGlobalLib = globalLibMapper.queryByLeadsIds(leadsToEsModel.getBizId(), toQueryGlobalLeadsId);
        Map<String, GlobalLib> existGlobalMap = existGlobalLib.stream()
                .collect(Collectors.toMap(item -> item.getLeadsId() + "_" + item.getNum(), Function.identity()));

        // 构建ES对象
        List<GlobalLeadsEsModel> globalEsModels = Lists.newArrayList();
        // Builds one index document per merged model, using the same source priority as the link
        // requests. A final branch also covers a raw row that is not flagged new. The global link
        // comes from the model, or else from the map under the leadsId_number key of the chosen
        // source. A model with no source yields no document.
        for (UpdateToEsModel toEsModel : insertLeadsList) {
            LeadsLib leadsLib = toEsModel.getLeadsLib();
            LeadsExtInfo leadsExtInfo = toEsModel.getLeadsExtInfo();
            CustomerLib customerLib = toEsModel.getCustomerLib();
            RawLeadsLib rawLeadsLib = toEsModel.getRawLeadsLib();

            GlobalLeadsEsModel globalLeadsEsModel = null;
            if (toEsModel.isNewLeads() && Objects.nonNull(toEsModel.getRawLeadsLib())) {
                GlobalLib globalLib = Optional.ofNullable(toEsModel.getGlobalLib()).orElse(
                        existGlobalMap.get(toEsModel.getLeadsId() + "_" + toEsModel.getRawLeadsLib().getNum()));
                globalLeadsEsModel = new GlobalLeadsEsModel(globalLib, leadsLib, leadsExtInfo, customerLib, rawLeadsLib);
            } else if (Objects.nonNull(toEsModel.getPublicLib())) {
                GlobalLib globalLib = Optional.ofNullable(toEsModel.getGlobalLib()).orElse(
                        existGlobalMap.get(toEsModel.getLeadsId() + "_" + toEsModel.getPublicLib().getNum()));
                globalLeadsEsModel = new GlobalLeadsEsModel(globalLib, leadsLib, leadsExtInfo, customerLib,
                        toEsModel.getPublicLib());
            } else if (Objects.nonNull(toEsModel.getAbandonLib())) {
                GlobalLib globalLib = Optional.ofNullable(toEsModel.getGlobalLib())
                        .orElse(existGlobalMap.get(toEsModel.getLeadsId() + "_" + toEsModel.getAbandonLib().getNum()));
                globalLeadsEsModel = new GlobalLeadsEsModel(globalLib, leadsLib, leadsExtInfo, customerLib,
                        toEsModel.getAbandonLib());
            } else if (Objects.nonNull(toEsModel.getLeadsBindingInfo())) {
                GlobalLib globalLib = Optional.ofNullable(toEsModel.getGlobalLib())
                        .orElse(existGlobalMap.get(toEsModel.getLeadsId() + "_" + toEsModel.getLeadsBindingInfo().getNum()));
                globalLeadsEsModel = new GlobalLeadsEsModel(globalLib, leadsLib, leadsExtInfo, customerLib,
                        toEsModel.getLeadsBindingInfo());
            } else if (Objects.nonNull(toEsModel.getDeptLib())) {
                GlobalLib globalLib = Optional.ofNullable(toEsModel.getGlobalLib())
                        .orElse(existGlobalMap.get(toEsModel.getLeadsId() + "_" + toEsModel.getDeptLib().getNum()));
                globalLeadsEsModel = new GlobalLeadsEsModel(globalLib, leadsLib, leadsExtInfo, customerLib,
                        toEsModel.getDeptLib());
            } else if (Objects.nonNull(toEsModel.getRawLeadsLib())) {
                GlobalLib globalLib = Optional.ofNullable(toEsModel.getGlobalLib()).orElse(
                        existGlobalMap.get(toEsModel.getLeadsId() + "_" + toEsModel.getRawLeadsLib().getNum()));
                globalLeadsEsModel = new GlobalLeadsEsModel(globalLib, leadsLib, leadsExtInfo, customerLib,
                        toEsModel.getRawLeadsLib());
            }

            if (Objects.nonNull(globalLeadsEsModel)) {
                globalEsModels.add(globalLeadsEsModel);
            }
        }

        timer.start("doInsert-globalEsInsert");
        globalEsService.batchInsert(leadsToEsModel.getBizId(), globalEsModels);
        timer.stop();
    }

    /**
     * Captures the caller's thread and BizTableContext value before submitting. Inside the task, a
     * checked or unchecked failure is logged and rethrown as IllegalStateException, so the future
     * completes exceptionally. When CallerRunsPolicy runs the task on the caller thread, the
     * task's own clear() would wipe the caller's business id, so the finally block restores it,
     * but only on that thread.
     */
    private void getVoidCompletableFuture(List<CompletableFuture<Void>> resultFutureList, Callable callable) {
        Thread callerThread = Thread.currentThread();
        Long callerBizId = BizTableContext.getBizId();
        CompletableFuture<Void> completableFuture = CompletableFuture.runAsync(() -> {
            try {
                callable.call();
            } catch (Exception e) {
                log.error("query base table data with error", e);
                throw new IllegalStateException("query base table data with error", e);
            } finally {
                if (Thread.currentThread() == callerThread) {
                    BizTableContext.putBizId(callerBizId);
                }
            }
        }, executorService);
        resultFutureList.add(completableFuture);
    }

    /**
     * Only update entries that carry binding info are used. Entries of other kinds added through
     * the convert*ToUpdateModel methods cause no index update here.
     */
    private void doUpdate(LeadsToEsModel leadsToEsModel, StopWatchDto timer) {
        List<LeadsBindingInfo> leadsBindInfos = leadsToEsModel.getToUpdate()
                .stream().map(item -> item.getLeadsBindingInfo()).filter(Objects::nonNull)
                .collect(Collectors.toList());

        if (CollectionUtils.isEmpty(leadsBindInfos)) {
            return;
        }
        timer.start("doUpdate-buildParam");
        // Keyed by binding number, which Collectors.toMap requires to be unique, and otherwise
        // throws IllegalStateException. Global link ids are then looked up by those numbers.
        Map<String, LeadsBindingInfo> groupByNum =
                leadsBindInfos.stream().collect(Collectors.toMap(LeadsBindingInfo::getNum, Function.identity()));
        Map<String, Long> globalLibIds = globalLibMapper.batchQueryByNum(groupByNum.keySet());

        List<GlobalLeadsEsModel> list = Lists.newArrayList();
        // Each number with both a global link id and a binding row becomes a document holding just
        // that id and the binding info, which batchUpdate applies to the existing document.
        for (String bindingNum : globalLibIds.keySet()) {
            Long globalLibId = globalLibIds.get(bindingNum);
            if (Objects.isNull(globalLibId)) {
                continue;
            }
            LeadsBindingInfo bindingInfo = groupByNum.get(bindingNum);
            if (Objects.isNull(bindingInfo)) {
                continue;
            }
            GlobalLeadsEsModel globalLeadsEsModel = new GlobalLeadsEsModel(globalLibId, bindingInfo);
            list.add(globalLeadsEsModel);
        }
        timer.stop();
        timer.start("doUpdate-esUpdate");
        globalEsService.batchUpdate(leadsToEsModel.getBizId(), list);
        timer.stop();

    }


    /**
     * Appends delete entries to the model's existing delete list, which must therefore be non-null
     * and mutable. doDelete uses only the link number; table name, leads id and row id are
     * recorded for the entry.
     */
    public void convertBindingToDeleteModel(List<LeadsBindingInfo> list, LeadsToEsModel leadsToEsContext) {
        if (CollectionUtils.isEmpty(list)) {
            return;
        }
        List<DeleteToEsModel> leadsBindingInfo = list.stream().map(item -> {
            DeleteToEsModel toEsModel = new DeleteToEsModel();
            toEsModel.setTableName("leads_binding_info");
            toEsModel.setGlobalLibNum(item.getNum());
            toEsModel.setLeadsId(item.getLeadsId());
            toEsModel.setTableId(item.getId());
            return toEsModel;
        }).collect(Collectors.toList());
        leadsToEsContext.getToDeleteEs().addAll(leadsBindingInfo);
    }


    /**
     * Customer delete entries carry no leads id, only number, table name and row id.
     */
    public void convertCustomerToDeleteModel(List<CustomerLib> list, LeadsToEsModel leadsToEsContext) {
        if (CollectionUtils.isEmpty(list)) {
            return;
        }
        List<DeleteToEsModel> customerLib = list.stream().map(item -> {
            DeleteToEsModel toEsModel = new DeleteToEsModel();
            toEsModel.setTableName("customer_lib");
            toEsModel.setGlobalLibNum(item.getNum());
            toEsModel.setTableId(item.getId());
            return toEsModel;
        }).collect(Collectors.toList());
        leadsToEsContext.getToDeleteEs().addAll(customerLib);
    }


    /**
     * Same shape as the binding conversion, tagged with the ext table name.
     */
    public void convertExtToDeleteModel(List<LeadsExtInfo> list, LeadsToEsModel leadsToEsContext) {
        if (CollectionUtils.isEmpty(list)) {
            return;
        }
        List<DeleteToEsModel> leadsExtInfo = list.stream().map(item -> {
            DeleteToEsModel toEsModel = new DeleteToEsModel();
            toEsModel.setLeadsId(item.getLeadsId());
            toEsModel.setTableName("leads_ext_info");
            toEsModel.setGlobalLibNum(item.getNum());
            toEsModel.setTableId(item.getId());
            return toEsModel;
        }).collect(Collectors.toList());
        leadsToEsContext.getToDeleteEs().addAll(leadsExtInfo);
    }

    /**
     * Same shape, tagged with the dept table name.
     */
    public void convertDeptToDeleteModel(List<DeptLib> list, LeadsToEsModel leadsToEsContext) {
        if (CollectionUtils.isEmpty(list)) {
            return;
        }
        List<DeleteToEsModel> deptLib = list.stream().map(item -> {
            DeleteToEsModel toEsModel = new DeleteToEsModel();
            toEsModel.setLeadsId(item.getLeadsId());
            toEsModel.setTableName("dept_lib");
            toEsModel.setGlobalLibNum(item.getNum());
            toEsModel.setTableId(item.getId());
            return toEsModel;
        }).collect(Collectors.toList());
        leadsToEsContext.getToDeleteEs().addAll(deptLib);
    }

    /**
     * Same shape, tagged with the public table name.
     */
    public void convertPublicToDeleteModel(List<PublicLib> list, LeadsToEsModel leadsToEsContext) {
        if (CollectionUtils.isEmpty(list)) {
            return;
        }
        List<DeleteToEsModel> publicLib = list.stream().map(item -> {
            DeleteToEsModel toEsModel = new DeleteToEsModel();
            toEsModel.setLeadsId(item.getLeadsId());
            toEsModel.setTableName("public_lib");
            toEsModel.setGlobalLibNum(item.getNum());
            toEsModel.setTableId(item.getId());
            return toEsModel;
        }).collect(Collectors.toList());
        leadsToEsContext.getToDeleteEs().addAll(publicLib);
    }

    /**
     * Same shape, tagged with the global link table name.
     */
    public void convertGlobalToDeleteModel(List<GlobalLib> list, LeadsToEsModel leadsToEsContext) {
        if (CollectionUtils.isEmpty(list)) {
            return;
        }
        List<DeleteToEsModel> globalLib = list.stream().map(item -> {
            DeleteToEsModel toEsModel = new DeleteToEsModel();
            toEsModel.setLeadsId(item.getLeadsId());
            toEsModel.setTableName("global_lib");
            toEsModel.setGlobalLibNum(item.getNum());
            toEsModel.setTableId(item.getId());
            return toEsModel;
        }).collect(Collectors.toList());
        leadsToEsContext.getToDeleteEs().addAll(globalLib);
    }

    /**
     * Same shape, tagged with the abandon table name.
     */
    public void convertAbandonToDeleteModel(List<AbandonLib> list, LeadsToEsModel leadsToEsContext) {
        if (CollectionUtils.isEmpty(list)) {
            return;
        }
        List<DeleteToEsModel> abandonLib = list.stream().map(item -> {
            DeleteToEsModel toEsModel = new DeleteToEsModel();
            toEsModel.setLeadsId(item.getLeadsId());
            toEsModel.setTableName("abandon_lib");
            toEsModel.setGlobalLibNum(item.getNum());
            toEsModel.setTableId(item.getId());
            return toEsModel;
        }).collect(Collectors.toList());
        leadsToEsContext.getToDeleteEs().addAll(abandonLib);
    }

    /**
     * Raw delete entries, like customer ones, carry no leads id; the table name is kept exactly as
     * written.
     */
    public void convertRawToDeleteModel(List<RawLeadsLib> list, LeadsToEsModel leadsToEsContext) {
        if (CollectionUtils.isEmpty(list)) {
            return;
        }
        List<DeleteToEsModel> rawLeadsLib = list.stream().map(item -> {
            DeleteToEsModel toEsModel = new DeleteToEsModel();
            toEsModel.setTableName("raw_Leads_lib");
            toEsModel.setGlobalLibNum(item.getNum());
            toEsModel.setTableId(item.getId());
            return toEsModel;
        }).collect(Collectors.toList());
        leadsToEsContext.getToDeleteEs().addAll(rawLeadsLib);
    }

    /**
     * Wraps each public row as a source entry for its lead. The build type decides the list:
     * INSERT goes to toInsert, any other value to toUpdate, where doUpdate ignores it because it
     * carries no binding info.
     */
    public void convertPublicToUpdateModel(List<PublicLib> list, LeadsToEsModel leadsToEsContext,
                                           LeadsToEsModel.BuildModelType buildModelType) {
        if (CollectionUtils.isEmpty(list)) {
            return;
        }
        Map<String, PublicLib> existPublicLib = Maps.newHashMap();
        List<UpdateToEsModel> toEsModels = list.stream().map(item -> {
            UpdateToEsModel toEsModel = new UpdateToEsModel();
            toEsModel.setPublicLib(item);
            toEsModel.setLeadsId(item.getLeadsId());
            return toEsModel;
        }).collect(Collectors.toList());
        if (buildModelType.equals(LeadsToEsModel.BuildModelType.INSERT)) {
            leadsToEsContext.getToInsert().addAll(toEsModels);
        } else {
            leadsToEsContext.getToUpdate().addAll(toEsModels);
        }
    }

    /**
     * A leads row is the lead itself, so its own id becomes the leads id. These entries carry no
     * source, so in doInsert they only attach the row to the current model of their group.
     */
    public void convertLeadsLibToUpdateModel(List<LeadsLib> list, LeadsToEsModel leadsToEsContext,
                                             LeadsToEsModel.BuildModelType buildModelType) {
        if (CollectionUtils.isEmpty(list)) {
            return;
        }
        Map<String, LeadsLib> existPublicLib = Maps.newHashMap();
        List<UpdateToEsModel> toEsModels = list.stream().map(item -> {
            UpdateToEsModel toEsModel = new UpdateToEsModel();
            toEsModel.setLeadsLib(item);
            toEsModel.setLeadsId(item.getId());
            return toEsModel;
        }).collect(Collectors.toList());
        if (buildModelType.equals(LeadsToEsModel.BuildModelType.INSERT)) {
            leadsToEsContext.getToInsert().addAll(toEsModels);
        } else {
            leadsToEsContext.getToUpdate().addAll(toEsModels);
        }
    }

    /**
     * Wraps each abandon row as a source entry, sent to toInsert or toUpdate by build type like
     * the other conversions.
     */
    public void convertAbandonToUpdateModel(List<AbandonLib> list, LeadsToEsModel leadsToEsContext,
                                            LeadsToEsModel.BuildModelType buildModelType) {
        if (CollectionUtils.isEmpty(list)) {
            return;
        }
        List<UpdateToEsModel> toEsModels = list.stream().map(item -> {
            UpdateToEsModel toEsModel = new UpdateToEsModel();
            toEsModel.setAbandonLib(item);
            toEsModel.setLeadsId(item.getLeadsId());
            return toEsModel;
        }).collect(Collectors.toList());
        if (buildModelType.equals(LeadsToEsModel.BuildModelType.INSERT)) {
            leadsToEsContext.getToInsert().addAll(toEsModels);
        } else {
            leadsToEsContext.getToUpdate().addAll(toEsModels);
        }
    }

    /**
     * Binding entries are the only update kind that doUpdate acts on. As inserts they become a
     * binding-sourced model.
     */
    public void convertBindingToUpdateModel(List<LeadsBindingInfo> list, LeadsToEsModel leadsToEsContext,
                                            LeadsToEsModel.BuildModelType buildModelType) {
        if (CollectionUtils.isEmpty(list)) {
            return;
        }
        List<UpdateToEsModel> toEsModels = list.stream().map(item -> {
            UpdateToEsModel toEsModel = new UpdateToEsModel();
            toEsModel.setLeadsBindingInfo(item);
            toEsModel.setLeadsId(item.getLeadsId());
            return toEsModel;
        }).collect(Collectors.toList());
        if (buildModelType.equals(LeadsToEsModel.BuildModelType.INSERT)) {
            leadsToEsContext.getToInsert().addAll(toEsModels);
        } else {
            leadsToEsContext.getToUpdate().addAll(toEsModels);
        }
    }


    /**
     * Wraps each dept row as a source entry, sent to toInsert or toUpdate by build type.
     */
    public void convertDeptToUpdateModel(List<DeptLib> list, LeadsToEsModel leadsToEsModel,
                                         LeadsToEsModel.BuildModelType buildModelType) {
        if (CollectionUtils.isEmpty(list)) {
            return;
        }
        List<UpdateToEsModel> toEsModels = list.stream().map(item -> {
            UpdateToEsModel toEsModel = new UpdateToEsModel();
            toEsModel.setLeadsId(item.getLeadsId());
            toEsModel.setDeptLib(item);
            return toEsModel;
        }).collect(Collectors.toList());
        if (buildModelType.equals(LeadsToEsModel.BuildModelType.INSERT)) {
            leadsToEsModel.getToInsert().addAll(toEsModels);
        } else {
            leadsToEsModel.getToUpdate().addAll(toEsModels);
        }
    }


    /**
     * Leads id comes from the raw row's leads_lib_id. newLeads is set only for INSERT, which puts
     * the raw row first in doInsert's priority for both the link request and the document.
     */
    public void convertRawToUpdateModel(List<RawLeadsLib> list, LeadsToEsModel leadsToEsModel,
                                        LeadsToEsModel.BuildModelType buildModelType) {
        if (CollectionUtils.isEmpty(list)) {
            return;
        }
        List<UpdateToEsModel> toEsModels = list.stream().map(item -> {
            UpdateToEsModel toEsModel = new UpdateToEsModel();
            toEsModel.setLeadsId(item.getLeadsLibId());
            if (buildModelType.equals(LeadsToEsModel.BuildModelType.INSERT)) {
                toEsModel.setNewLeads(true);
            }
            toEsModel.setRawLeadsLib(item);
            return toEsModel;
        }).collect(Collectors.toList());
        if (buildModelType.equals(LeadsToEsModel.BuildModelType.INSERT)) {
            leadsToEsModel.getToInsert().addAll(toEsModels);
        } else {
            leadsToEsModel.getToUpdate().addAll(toEsModels);
        }
    }

}
