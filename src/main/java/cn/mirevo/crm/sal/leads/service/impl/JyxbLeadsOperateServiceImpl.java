/*
 * Moves customer leads between the business's libraries (public pool, department library, members'
 * temp, private and contract libraries, abandon library) on behalf of the logged-in user. Each
 * transactional operation loads LeadsLib rows by num within the caller's bizId and rejects the
 * request if any lead is missing or not in the expected library. It then deletes the
 * source-library rows, inserts target rows, updates LeadsLib binding fields and writes transfer
 * logs and customer trend entries. It ends by closing old binding records and adding new ones.
 * doBinding and saveBindingInfoList carry the shared member-binding path; refreshToContractLib and
 * fixAllocData stand apart from the request flows.
 */
package cn.mirevo.crm.sal.leads.service.impl;

import cn.mirevo.crm.common.dto.conf.OrderAmountConf;
import cn.mirevo.crm.common.dto.conf.ReleaseConf;
import cn.mirevo.crm.common.dto.conf.RemainLibCapacityDto;
import cn.mirevo.crm.common.dto.transfer.LeadsTransferLogReqDto;
import cn.mirevo.crm.common.enums.DeleteBindingType;
import cn.mirevo.crm.common.enums.JyxbOperatorType;
import cn.mirevo.crm.common.enums.JyxbStageEnum;
import cn.mirevo.crm.common.enums.LeadsType;
import cn.mirevo.crm.common.enums.OperatorType;
import cn.mirevo.crm.common.utils.IdGen;
import cn.mirevo.crm.dal.dto.LeadsBindingCountDto;
import cn.mirevo.crm.dal.leads.entity.AbandonLib;
import cn.mirevo.crm.dal.leads.entity.DeptLib;
import cn.mirevo.crm.dal.leads.entity.LeadsBindingInfo;
import cn.mirevo.crm.dal.leads.entity.LeadsLib;
import cn.mirevo.crm.dal.leads.entity.PublicLib;
import cn.mirevo.crm.dal.leads.mapper.AbandonLibMapper;
import cn.mirevo.crm.dal.leads.mapper.DeptLibMapper;
import cn.mirevo.crm.dal.leads.mapper.LeadsBindingInfoMapper;
import cn.mirevo.crm.dal.leads.mapper.LeadsLibMapper;
import cn.mirevo.crm.dal.leads.mapper.PublicLibMapper;
import cn.mirevo.crm.sal.conf.service.SysConfigService;
import cn.mirevo.crm.sal.follow.service.JyxbCustomerTrendService;
import cn.mirevo.crm.sal.leads.dto.BindingRecordDto;
import cn.mirevo.crm.sal.leads.dto.DateDto;
import cn.mirevo.crm.sal.leads.dto.req.JyxbLeadsAllocReqDto;
import cn.mirevo.crm.sal.leads.dto.req.JyxbLeadsReleaseReq;
import cn.mirevo.crm.sal.leads.dto.req.LeadsBindReq;
import cn.mirevo.crm.sal.leads.dto.req.TempToPriReqDto;
import cn.mirevo.crm.sal.leads.service.JyxbLeadsOperateService;
import cn.mirevo.crm.sal.leads.service.JyxbStageService;
import cn.mirevo.crm.sal.leads.service.LeadsBindingRecordEsService;
import cn.mirevo.crm.sal.leads.service.LeadsLibService;
import cn.mirevo.crm.sal.leads.service.LeadsStageService;
import cn.mirevo.crm.sal.transfer.service.LeadsBindingInfoService;
import cn.mirevo.crm.sal.transfer.service.LeadsTransferLogService;
import cn.mirevo.customer.center.dto.req.IdAndNameDto;
import cn.mirevo.customer.center.dto.req.follow.LeadTransferDto;
import cn.mirevo.customer.center.dto.resp.FollowResp;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.google.common.base.Functions;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.common.utils.JacksonUtil;
import com.kuaike.scrm.common.dto.CurrentUserInfo;
import com.kuaike.scrm.common.perm.service.UserRoleCommonService;
import com.kuaike.scrm.common.service.NodeService;
import com.kuaike.scrm.common.service.ScrmUserService;
import com.kuaike.scrm.common.service.dto.resp.NodeSimpleInfoRespDto;
import com.kuaike.scrm.common.service.dto.resp.UserSimpleInfo;
import com.kuaike.scrm.common.utils.LoginUtils;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortOrder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.ObjectUtils;

@Service
public class JyxbLeadsOperateServiceImpl implements JyxbLeadsOperateService {

    private static final Logger log = LoggerFactory.getLogger(JyxbLeadsOperateServiceImpl.class);

    /**
     * Declared with the same type as scrmUserService; alloc, the release methods, the capacity
     * checks and saveBindingInfoList call this one, while transfer2TempLib and fixAllocData call
     * scrmUserService.
     */
    @Resource
    private ScrmUserService userService;
    @Resource
    private NodeService nodeService;
    @Resource
    private SysConfigService sysConfigService;
    @Resource
    private LeadsTransferLogService leadsTransferLogService;
    @Resource
    private UserRoleCommonService userRoleCommonService;
    @Resource
    private LeadsBindingInfoService leadsBindingInfoService;
    @Resource
    private LeadsLibService leadsLibService;
    @Resource
    private ScrmUserService scrmUserService;
    @Resource
    private JyxbStageService jyxbStageService;
    @Resource
    private JyxbCustomerTrendService jyxbCustomerTrendService;
    @Resource
    private LeadsStageService leadsStageService;
    /**
     * Store of binding records; alloc, releaseMyLeads, releaseDeptMgrLeads, tempToPrivate and bind
     * each finish by calling updateBindingEndTime on the moved leads and then batchAdd with the
     * records they collected, so the old record is closed before the new one is appended.
     */
    @Resource
    private LeadsBindingRecordEsService bindingRecordEsService;

    @Resource
    private LeadsLibMapper leadsLibMapper;
    @Resource
    private PublicLibMapper publicLibMapper;
    @Resource
    private DeptLibMapper deptLibMapper;
    @Resource
    private LeadsBindingInfoMapper leadsBindingInfoMapper;
    @Resource
    private AbandonLibMapper abandonLibMapper;

    /**
     * Supplies the num of every new PublicLib, DeptLib, AbandonLib and LeadsBindingInfo row built
     * in this class.
     */
    @Resource
    private IdGen idGen;

    /**
     * Used by fixAllocData to read follow records; no other method here touches Elasticsearch.
     */
    @Autowired
    private RestHighLevelClient restHighLevelClient;

    /**
     * Prefix of the follow-record index; fixAllocData searches the index named by this value, an
     * underscore and the bizId, so each business has its own index.
     */
    @Value("${scrm.elasticsearch.customerFollowRecordIndex}")
    private String index;

    /**
     * 后台分配客户线索
     *
     * @param reqDto 分资源参数
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void alloc(JyxbLeadsAllocReqDto reqDto) {
        // The caller's bizId scopes every query below; the caller's id is recorded as operator on
        // the new rows and logs.
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Long bizId = userInfo.getBizId();
        Long userId = userInfo.getId();
        log.info("alloc,reqDto:{}, bizId:{}, operatorId:{}", reqDto, bizId, userId);
        // 1. 参数验证
        reqDto.validateParams();

        // Exactly one of these two maps gets filled: member nums when bindingUserIds is non-empty,
        // department nums otherwise. buildAllocData picks its branch by testing userNum2IdMap, so
        // the map left null must stay null.
        Map<String, Long> userNum2IdMap = null;
        Map<String, Long> deptNum2IdMap = null;
        // 是否分配到部门，部门不会占用配额没，所以无需校验
        boolean isAlloc2Dept = false;
        if (CollectionUtils.isNotEmpty(reqDto.getBindingUserIds())) {
            // Throws unless every member num resolves to a user and every resolved user is in the
            // caller's managed set; the department branch below applies the same rule to managed
            // nodes.
            userNum2IdMap = getUserNum2IdMap(reqDto.getBindingUserIds());
        } else {
            deptNum2IdMap = getDeptNum2IdMap(bizId, reqDto.getBindingDeptIds());
            // Department targets skip all capacity checks further down, because department rows do
            // not count against a member's quota.
            isAlloc2Dept = true;
        }

        // Lookup is by num inside this business. A num from another business, an unknown num, or a
        // num repeated in the request yields fewer rows than requested, and the size check below
        // rejects the whole request.
        List<LeadsLib> leadsLibs = leadsLibMapper
                .selectList(new QueryWrapper<LeadsLib>().eq("biz_id", bizId).in("num", reqDto.getLeadsIds()));
        if (CollectionUtils.isEmpty(leadsLibs) || leadsLibs.size() != reqDto.getLeadsIds().size()) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "请求参数不合法");
        }
        // Translates request nums into database ids; buildAllocData reads leads in request order
        // and needs the id for each num.
        Map<String, Long> leadsNum2LeadsIdMap = leadsLibs.stream()
                .collect(Collectors.toMap(LeadsLib::getNum, LeadsLib::getId));
        // 用户或部门对应的客户id
        Map<Long, List<Long>> userId2LeadsIdsMap = Maps.newHashMap();
        Map<Long, List<Long>> deptId2LeadsIdsMap = Maps.newHashMap();
        // Fills exactly one of the two output maps, keyed by target member id or department id,
        // with the lead ids assigned to that target.
        buildAllocData(reqDto, userNum2IdMap, deptNum2IdMap, userId2LeadsIdsMap,
                deptId2LeadsIdsMap, leadsNum2LeadsIdMap);
        // The configuration read here supplies the temp and private maxima and the binding-day
        // rules used by the capacity checks and doBinding further down.
        ReleaseConf releaseConf = sysConfigService.getReleaseConf(userInfo.getBizId());
        // One timestamp is shared by all rows, binding records and the end-time update of this
        // call, so the closing time of the old record equals the start of the new one.
        Date curDate = new Date();
        //新的流水表
        List<BindingRecordDto> bindingRecordDtos = Lists.newArrayList();
        // 2. 公海转移到企业其他渠道库
        if (LeadsType.PUBLIC_LIB.getValue() == reqDto.getLibType()) {
            // The libType in the request names the source library; this re-check against the
            // stored customerType catches leads moved by someone else since the list was shown.
            List<LeadsLib> publicLibLeads = leadsLibs.stream()
                    .filter(leadsLib -> leadsLib.getCustomerType() == LeadsType.PUBLIC_LIB.getValue())
                    .collect(Collectors.toList());
            // publicLibLeads is filtered from leadsLibs, so a size difference means at least one
            // lead is no longer in the public pool.
            if (CollectionUtils.isEmpty(publicLibLeads) ||  publicLibLeads.size() != leadsLibs.size()) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "有客户已被其他人操作，请刷新列表");
            }
            if (isAlloc2Dept) {
                // 公海客户分配给部门
                transfer2DeptLib(userInfo, deptId2LeadsIdsMap, LeadsType.PUBLIC_LIB.getValue(),
                        LeadsType.DEPT_LIB.getValue(), bindingRecordDtos, curDate);
            } else {
                // 公海客户到成员临时客户库
                validateCapacity(bizId, LeadsType.TEMP_LIB.getValue(), userNum2IdMap,
                        userId2LeadsIdsMap, releaseConf);
                // Reached only after validateCapacity passed for every member with assigned leads;
                // leads land in the temp library regardless of whether they came from the public
                // pool or a department library.
                transfer2TempLib(userInfo, userId2LeadsIdsMap, releaseConf, leadsLibs,
                        LeadsType.PUBLIC_LIB.getValue(), LeadsType.TEMP_LIB.getValue(),
                        bindingRecordDtos, curDate);
            }
            // 3. 数智部门客户库转移到部门
        } else if (LeadsType.DEPT_LIB.getValue() == reqDto.getLibType()) {
            // Same consistency check as the public branch, for leads that must currently sit in a
            // department library.
            List<LeadsLib> deptLibLeads = leadsLibs.stream()
                    .filter(leadsLib -> leadsLib.getCustomerType() == LeadsType.DEPT_LIB.getValue())
                    .collect(Collectors.toList());
            if (CollectionUtils.isEmpty(deptLibLeads) ||  deptLibLeads.size() != leadsLibs.size()) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "有客户已被其他人操作，请刷新列表");
            }
            if (isAlloc2Dept) {
                // 数智部门客户库到部门
                transfer2DeptLib(userInfo, deptId2LeadsIdsMap, LeadsType.DEPT_LIB.getValue(),
                        LeadsType.DEPT_LIB.getValue(), bindingRecordDtos, curDate);
            } else {
                // Department-library leads assigned to members also enter the temp library, so
                // only temp capacity is checked.
                validateCapacity(bizId, LeadsType.TEMP_LIB.getValue(), userNum2IdMap,
                        userId2LeadsIdsMap, releaseConf);
                transfer2TempLib(userInfo, userId2LeadsIdsMap, releaseConf, leadsLibs,
                        LeadsType.DEPT_LIB.getValue(), LeadsType.TEMP_LIB.getValue(),
                        bindingRecordDtos, curDate);
            }
            // 4. 用户临时/私有客户
        } else {
            // Any request libType other than the public or department value falls through to this
            // branch, which expects every lead in one of the personal library types.
            List<LeadsLib> tempOrPrivateLibLeads = leadsLibs.stream()
                    .filter(leadsLib -> LeadsType.personalLeadsTypes().contains(leadsLib.getCustomerType()))
                    .collect(Collectors.toList());
            if (CollectionUtils.isEmpty(tempOrPrivateLibLeads) ||  tempOrPrivateLibLeads.size() != leadsLibs.size()) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "有客户已被其他人操作，请刷新列表");
            }

            // Current binding rows are removed through leadsBindingInfoService with the TRANSFER
            // reason before any new binding is written. doBinding deletes binding rows only when
            // the source type is temp or private, so for contract leads this earlier deletion is
            // what removes the old row.
            List<LeadsBindingInfo> leadsBindingInfoList = leadsBindingInfoMapper.selectList(
                    new QueryWrapper<LeadsBindingInfo>().eq("biz_id", bizId).in("leads_id", leadsNum2LeadsIdMap.values()));
            Set<String> leadsBindingInfoNums = leadsBindingInfoList.stream().map(LeadsBindingInfo::getNum).collect(Collectors.toSet());
            //清除user_leads_portrait和leads_binding_info
            leadsBindingInfoService.deleteBinding(bizId, leadsBindingInfoNums, DeleteBindingType.TRANSFER.getValue());
            // Keeps the original library type per lead so each lead stays in the same kind of
            // library under its new owner; the merge function keeps the first value if an id
            // repeats.
            Map<Long, Integer> leadsIdLeadsTypeMap = leadsLibs.stream().collect(
                    Collectors.toMap(LeadsLib::getId, LeadsLib::getCustomerType, (k1, k2) -> k1));
            if (isAlloc2Dept) {
                transferFromCustomerLib2DeptLib(userInfo, leadsLibs, deptId2LeadsIdsMap,
                        LeadsType.DEPT_LIB.getValue(), bindingRecordDtos, curDate);
            } else {
                // Temp and private quotas are checked separately because transferred leads keep
                // their type rather than all landing in the temp library.
                validateTempAndPrivateLibCapacity(bizId, userNum2IdMap, userId2LeadsIdsMap, leadsLibs, releaseConf);
                transferFromCustomerLib2CustomerLib(userInfo, leadsIdLeadsTypeMap, userId2LeadsIdsMap, releaseConf,
                        leadsLibs,bindingRecordDtos, curDate);
            }
        }
        // Covers every loaded lead, whichever branch ran; the branch helpers have already appended
        // the new records to bindingRecordDtos.
        bindingRecordEsService.updateBindingEndTime(bizId,
                leadsLibs.stream().map(LeadsLib::getId).collect(Collectors.toList()), curDate);
        bindingRecordEsService.batchAdd(bindingRecordDtos);
    }

    /**
     * 释放销售自己的客户
     *
     * @param reqDto 客户id集合
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void releaseMyLeads(JyxbLeadsReleaseReq reqDto) {
        // Moves the caller's own leads out of their personal library into the department library
        // of the caller's node or into the abandon library, depending on toLibType.
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Long bizId = userInfo.getBizId();
        String corpId = userInfo.getCorpId();
        Long userId = userInfo.getId();
        // The declared source type is read before validation and later stored as fromLibType on
        // abandon rows.
        int fromLibType = reqDto.getLibType();
        log.info("releaseMyLeads,params:{},operatorId:{}", reqDto, userId);
        // 1. 参数验证
        reqDto.validateReleaseMyLeadsParams();
        // 2. 验证要释放的客户库是否是本人客户库
        List<LeadsLib> leadsLibs = leadsLibMapper
                .selectList(new QueryWrapper<LeadsLib>().eq("biz_id", bizId).in("num", reqDto.getLeadsIds()));
        if (CollectionUtils.isEmpty(leadsLibs) || leadsLibs.size() != reqDto.getLeadsIds().size()) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "客户id集合参数不合法");
        }
        // Any lead whose stored type differs from the declared source type is collected; one such
        // lead rejects the whole request.
        List<LeadsLib> filteredLeadsLibs = leadsLibs.stream().filter(leadsLib -> !leadsLib.getCustomerType().equals(fromLibType))
                .collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(filteredLeadsLibs)){
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "有客户已被其他人操作，请刷新列表");
        }
        List<Long> leadsIds = leadsLibs.stream().map(LeadsLib::getId).collect(Collectors.toList());
        // Restricting the binding rows to binding_user_id equal to the caller makes a count
        // mismatch mean that at least one lead is bound to someone else.
        List<LeadsBindingInfo> existBindingInfos = leadsBindingInfoMapper.selectList(
                new QueryWrapper<LeadsBindingInfo>().eq("biz_id", bizId).eq("binding_user_id", userId)
                        .in("leads_id", leadsIds));
        if(CollectionUtils.isEmpty(existBindingInfos) || existBindingInfos.size() != leadsIds.size()) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "有客户已被其他人操作，请刷新列表");
        }
        // 3. 获取分配人所属部门
        UserSimpleInfo userSimpleInfo = userService.getById(userId);
        // Checked before any deletion so a user without a department cannot leave leads with no
        // target; the same node is the target department for the dept-library branch.
        if (userSimpleInfo.getNodeId() == null) {
            log.info("根据userid:{}未查询到用户所属部门", userId);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "当前用户所属部门不存在");
        }

        Set<String> leadsBindingInfoNums = existBindingInfos.stream().map(LeadsBindingInfo::getNum).collect(Collectors.toSet());
        // Bindings are removed with the RELEASE reason before target rows are inserted.
        leadsBindingInfoService.deleteBinding(bizId, leadsBindingInfoNums, DeleteBindingType.RELEASE.getValue());
        Date curDate = new Date();
        // 4. 设置释放原因，根据释放id集合
        int toLibType = reqDto.getToLibType();
        // Wraps the user's reason, e.g. reason "no reply" becomes 主动释放(no reply); this text is
        // stored as the abandon reason and as the latest release reason.
        String releaseReason = "主动释放(" + reqDto.getReason() + ")";
        // 流水
        List<BindingRecordDto> bindingRecordDtos = Lists.newArrayList();
        // 5.1 判断设置的释放库类型，如果是部门库，插入部门记录
        if (LeadsType.DEPT_LIB.getValue() == toLibType) {
            // Every released lead goes to the caller's own node, not to a parent department.
            Long nodeId = userSimpleInfo.getNodeId();
            List<DeptLib> deptLibs = Lists.newArrayList();
            ReleaseConf releaseConf = sysConfigService.getReleaseConf(bizId);
            for (Long leadsId : leadsIds) {
                // 6. 根据客户的绑定客户状态分别做处理
                DeptLib deptLib = buildDeptLib(bizId, corpId, userId, leadsId, nodeId, curDate, releaseConf);
                deptLibs.add(deptLib);
                // A binding user of -1 together with the node id marks the lead as held by a
                // department rather than a member.
                leadsLibService.updateBindInfo(leadsId, -1L, nodeId, curDate, LeadsType.getType(toLibType));
                BindingRecordDto bindingRecordDto = BindingRecordDto.buildBindingRecord(
                        bizId, leadsId, nodeId, curDate, toLibType);
                bindingRecordDtos.add(bindingRecordDto);
            }
            // Rows are inserted in one batch after the loop; buildDeptLib set their binding days
            // from the release configuration.
            deptLibMapper.insertBatch(deptLibs);
            //客户轨迹
            jyxbCustomerTrendService.release(bizId, leadsIds, JyxbOperatorType.RELEASE, userId, null, null, nodeId, userId, reqDto.getReason());
            // 5.1 判断设置的释放库类型，如果是无效库，插入无效库记录
        } else if (LeadsType.ABANDON_LIB.getValue() == toLibType) {
            // This loop walks the binding rows rather than leadsIds, so each abandon row can
            // record the binding row id as fromLibId and the releasing member as last binding
            // user, which bind later checks.
            List<AbandonLib> abandonLibs = Lists.newArrayList();
            for (LeadsBindingInfo leadsBindingInfo : existBindingInfos) {
                AbandonLib abandonLib = buildAbandonLib(bizId, corpId, leadsBindingInfo.getLeadsId(), fromLibType,
                        leadsBindingInfo.getId(), leadsBindingInfo.getBindingUserId(),
                        releaseReason, userId, curDate);
                abandonLibs.add(abandonLib);
                // 6. 根据客户的绑定客户状态分别做处理
                leadsLibMapper.update2AbandonLib(leadsBindingInfo.getLeadsId(), userInfo.getId());
                BindingRecordDto bindingRecordDto = BindingRecordDto.buildBindingRecord(
                        bizId, leadsBindingInfo.getLeadsId(), -1L, curDate, toLibType);
                bindingRecordDtos.add(bindingRecordDto);
            }
            // The abandon rows are inserted in one batch after every lead has been marked through
            // update2AbandonLib.
            abandonLibMapper.insertList(abandonLibs);
            //结果为无效的客户 无效阶段变化为无效阶段
            Long stageId = jyxbStageService.getStageIdByStageName(bizId, "无效客户");
            // The same stage id is passed in both stage positions, moving every released lead into
            // the stage found by that name for this business.
            leadsStageService.updateStage(bizId, leadsIds, stageId, "", stageId, reqDto.getReason());
            jyxbCustomerTrendService.release2AbandonLib(bizId, leadsIds, JyxbOperatorType.RELEASE, userId, userId, reqDto.getReason());
        }
        // Runs after either target branch, stamping reason, time and operator on every released
        // lead.
        leadsLibMapper.updateLatestReleaseInfo(bizId, leadsIds, releaseReason, curDate, userId);
        bindingRecordEsService.updateBindingEndTime(bizId,leadsIds,curDate);
        bindingRecordEsService.batchAdd(bindingRecordDtos);
    }

    /**
     * 部门主管释放客户
     *
     * @param reqDto 客户id集合
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void releaseDeptMgrLeads(JyxbLeadsReleaseReq reqDto) {
        // Handles two modes chosen by libType: releasing department-library leads up the node tree
        // or to the public pool, or releasing members' personal-library leads to their department
        // or to the public pool.
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Long bizId = userInfo.getBizId();
        String corpId = userInfo.getCorpId();
        Long userId = userInfo.getId();
        log.info("releaseDeptMgrLeads,params:{},operatorId:{}", reqDto, userId);
        // 1. 验证客户是否存在，并且是不是同一个类型
        List<LeadsLib> leadsLibs = leadsLibMapper
                .selectList(new QueryWrapper<LeadsLib>().eq("biz_id", bizId).in("num", reqDto.getLeadsIds()));
        // Every requested num must exist in this business, otherwise nothing is changed.
        if (CollectionUtils.isEmpty(leadsLibs) || leadsLibs.size() != reqDto.getLeadsIds().size()) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "客户id参数不合法");
        }

        List<Long> leadsIds = Lists.newArrayList();
        Date curDate = new Date();
        List<BindingRecordDto> bindingRecordDtos = Lists.newArrayList();
        if (LeadsType.DEPT_LIB.getValue() == reqDto.getLibType()) {
            // All leads must be in a department library when libType names it; one exception
            // rejects the whole batch.
            List<LeadsLib> noneDeptLibLeads = leadsLibs.stream()
                    .filter(leadsLib -> leadsLib.getCustomerType() != LeadsType.DEPT_LIB.getValue())
                    .collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(noneDeptLibLeads)) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "有客户已被其他人操作，请刷新列表");
            }
            // 部门释放，需要按照部主管的全部下属部门和当前部门释放到所属父部门

            // 根据要释放客户所在部门分组，同时获取到部门和父部门的关联关系
            Map<Long, Long> leadsId2DeptIdMap = leadsLibs.stream().collect(
                    Collectors.toMap(LeadsLib::getId, LeadsLib::getBindingDeptId));
            // Values may repeat when several leads share a department; the node service receives
            // each department with its parent information.
            Collection<Long> deptIds = leadsId2DeptIdMap.values();
            List<NodeSimpleInfoRespDto> nodeSimpleInfoRespDtos = nodeService.getNodeIdWithParentNodeIds(bizId, deptIds);
            // toMap requires each node id to appear once in the node service's answer.
            Map<Long, NodeSimpleInfoRespDto> nodeId2NodeMap = nodeSimpleInfoRespDtos.stream()
                    .collect(Collectors.toMap(NodeSimpleInfoRespDto::getNodeId, Functions.identity()));
            // 2. 如果选择0释放到部门库，则分配到所属的父部门，即部门主任；否则分配到公海
            List<LeadsLib> publicLibLeads = Lists.newArrayList();
            Map<Long, List<LeadsLib>> deptId2LeadsMap = Maps.newHashMap();
            for (LeadsLib leadsLib : leadsLibs) {
                leadsIds.add(leadsLib.getId());
                // A releaseToPublicLib of 1 sends every lead to the public pool; otherwise each
                // lead moves to the parent of its current department.
                if (NumberUtils.INTEGER_ONE.equals(reqDto.getReleaseToPublicLib())) {
                    publicLibLeads.add(leadsLib);
                    BindingRecordDto bindingRecordDto =
                            BindingRecordDto.buildBindingRecord(bizId, leadsLib.getId(),
                                    -1L, curDate, LeadsType.PUBLIC_LIB.getValue());
                    bindingRecordDtos.add(bindingRecordDto);
                } else {
                    // For example a lead in department 12 whose parent 5 is not the root is
                    // grouped under 5, while a lead whose department's parent is the root, or
                    // whose parent id is 0, goes to the public pool instead.
                    long deptId = leadsLib.getBindingDeptId();
                    NodeSimpleInfoRespDto nodeSimpleInfoRespDto = nodeId2NodeMap.get(deptId);
                    if (nodeSimpleInfoRespDto.getPNodeIsRoot() || nodeSimpleInfoRespDto.getPNodeId().longValue() == 0L) {
                        // 如果当前部门就是根部门,回收到公海
                        publicLibLeads.add(leadsLib);
                        //新的流水表
                        BindingRecordDto bindingRecordDto =
                                BindingRecordDto.buildBindingRecord(bizId, leadsLib.getId(),
                                        -1L, curDate, LeadsType.PUBLIC_LIB.getValue());
                        bindingRecordDtos.add(bindingRecordDto);
                    } else {
                        // Groups leads by target parent department; getOrDefault followed by put
                        // builds one list per parent.
                        List<LeadsLib> leads = deptId2LeadsMap.getOrDefault(nodeSimpleInfoRespDto.getPNodeId(), Lists.newArrayList());
                        leads.add(leadsLib);
                        deptId2LeadsMap.put(nodeSimpleInfoRespDto.getPNodeId(), leads);
                        //新的流水表
                        BindingRecordDto bindingRecordDto =
                                BindingRecordDto.buildBindingRecord(bizId, leadsLib.getId(),
                                        nodeSimpleInfoRespDto.getPNodeId(), curDate, LeadsType.DEPT_LIB.getValue());
                        bindingRecordDtos.add(bindingRecordDto);
                    }
                }
            }
            // 3. 先删部门库的客户，再回流部门库/或者公海
            deptLibMapper.delete(new QueryWrapper<DeptLib>().eq("biz_id", bizId).in("leads_id", leadsIds));
            // Public-pool rows store the request libType as fromLibType and the manager as last
            // binding user, which bind's re-binding limit later compares with the binding member.
            if (CollectionUtils.isNotEmpty(publicLibLeads)) {
                List<PublicLib> publicLibs = Lists.newArrayListWithExpectedSize(publicLibLeads.size());
                // 跟分配公海一样，需要记录转移记录
                Map<Long, Long> leadsId2BindingDeptIdMap = Maps.newHashMap();
                List<Long> publicLeadsIds = Lists.newArrayList();
                for (LeadsLib leadsLib : publicLibLeads) {
                    // The map records each lead's previous department; it is passed as the
                    // transfer log's from-user map, so here it holds department ids.
                    leadsId2BindingDeptIdMap.put(leadsLib.getId(), leadsLib.getBindingDeptId());
                    publicLeadsIds.add(leadsLib.getId());
                    PublicLib publicLib = buildPublicLib(leadsLib.getId(), reqDto.getLibType(), bizId, corpId, userId, curDate);
                    publicLibs.add(publicLib);
                    //更新客户轨迹
                    jyxbCustomerTrendService.release2PublicLib(bizId, leadsLib.getId(), JyxbOperatorType.MANAGER_RELEASE, null,
                            leadsLib.getBindingDeptId(), userId, "主管释放");
                }
                publicLibMapper.insertList(publicLibs);
                // The transfer log goes from the request libType to the public type with target
                // -1, through addSaveTransferLog.
                addSaveTransferLog(reqDto.getReason(), curDate, userInfo, publicLeadsIds, reqDto.getLibType(),
                        LeadsType.PUBLIC_LIB.getValue(), leadsId2BindingDeptIdMap, OperatorType.JYXB_TRANSFER);
                leadsLibMapper.updateLatestReleaseInfo(bizId, publicLeadsIds, "主管释放", curDate, userId);
                // A user and department of -1 on LeadsLib mark the lead as held by the public
                // pool.
                for (Long leadsId : publicLeadsIds) {
                    leadsLibService.updateBindInfo(leadsId, -1L, -1L, curDate, LeadsType.PUBLIC_LIB);
                }
            }
            if (MapUtils.isNotEmpty(deptId2LeadsMap)) {
                // Configuration is read once and shared by all parent departments for the binding
                // days on their new rows.
                ReleaseConf releaseConf = sysConfigService.getReleaseConf(bizId);
                for (Map.Entry<Long, List<LeadsLib>> entry : deptId2LeadsMap.entrySet()) {
                    // Each parent department gets its own batch insert, transfer log and
                    // release-info update, so the logs are written per target department.
                    Long deptId = entry.getKey();
                    List<DeptLib> deptLibs = Lists.newArrayList();
                    Map<Long, Long> leadsId2BindingDeptIdMap = Maps.newHashMap();
                    List<Long> deptLeadsIds = Lists.newArrayList();
                    for (LeadsLib leadsLib : entry.getValue()) {
                        leadsId2BindingDeptIdMap.put(leadsLib.getId(), leadsLib.getBindingDeptId());
                        deptLeadsIds.add(leadsLib.getId());
                        DeptLib deptLib = buildDeptLib(bizId, corpId, userId, leadsLib.getId(), deptId, curDate, releaseConf);
                        deptLibs.add(deptLib);
                        leadsLibService.updateBindInfo(leadsLib.getId(), -1L, deptId, curDate, LeadsType.DEPT_LIB);
                        //更新客户轨迹
                        jyxbCustomerTrendService.release2DeptLib(bizId, leadsLib.getId(), JyxbOperatorType.MANAGER_RELEASE, null,
                                leadsLib.getBindingDeptId(), deptId, userId, "主管释放");
                    }
                    deptLibMapper.insertBatch(deptLibs);
                    // The from-user map again holds each lead's previous department id.
                    addSaveTransferLog(reqDto.getReason(), curDate, userInfo, deptLeadsIds, reqDto.getLibType(),
                            LeadsType.DEPT_LIB.getValue(), leadsId2BindingDeptIdMap, OperatorType.JYXB_TRANSFER);
                    leadsLibMapper.updateLatestReleaseInfo(bizId, deptLeadsIds, "主管释放", curDate, userId);
                }
            }
        } else {
            // In this mode every lead must be in a personal library type; a single other type
            // rejects the request.
            List<LeadsLib> nonePersonalLeads = leadsLibs.stream()
                    .filter(leadsLib -> !LeadsType.personalLeadsTypes()
                            .contains(leadsLib.getCustomerType()))
                    .collect(Collectors.toList());

            if (CollectionUtils.isNotEmpty(nonePersonalLeads)) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "有客户已被其他人操作，请刷新列表");
            }
            // 3. 其他则按照部门客户维度获取到对应部门的负责人，然后释放到指定的部门
            leadsIds = leadsLibs.stream().map(LeadsLib::getId).collect(Collectors.toList());
            // Binding rows are read before being deleted directly by leads_id, because the next
            // steps need each lead's bound member to find that member's department.
            List<LeadsBindingInfo> leadsBindingInfoList = leadsBindingInfoMapper
                    .selectList(new QueryWrapper<LeadsBindingInfo>().eq("biz_id", bizId).in("leads_id", leadsIds));
            leadsBindingInfoMapper.delete(
                    new QueryWrapper<LeadsBindingInfo>().eq("biz_id", bizId).in("leads_id", leadsIds));
            Map<Long, LeadsBindingInfo> leadsId2BindingInfoMap = Maps.newHashMap();
            Map<Long, Long> leadsId2BindingUserIdMap = Maps.newHashMap();
            List<Long> bindingUserIds = Lists.newArrayList();
            for (LeadsBindingInfo leadsBindingInfo : leadsBindingInfoList) {
                leadsId2BindingInfoMap.put(leadsBindingInfo.getLeadsId(), leadsBindingInfo);
                leadsId2BindingUserIdMap.put(leadsBindingInfo.getLeadsId(), leadsBindingInfo.getBindingUserId());
                bindingUserIds.add(leadsBindingInfo.getBindingUserId());
            }
            // Resolves each bound member's node; the map from member id to node decides the target
            // department below.
            List<UserSimpleInfo> userSimpleInfos = userService.getUserInfoByIds(bindingUserIds);
            Map<Long, Long> bindingUserId2DeptIdMap = userSimpleInfos.stream()
                    .collect(Collectors.toMap(UserSimpleInfo::getId, UserSimpleInfo::getNodeId));

            List<Long> tempLibLeadsIds = Lists.newArrayList();
            Map<Long, Long> tempLibLeadsBindingUserIdMap = Maps.newHashMap();
            List<Long> privateLibLeadsIds = Lists.newArrayList();
            Map<Long, Long> privateLibLeadsBindingUserIdMap = Maps.newHashMap();
            List<Long> contractLibLeadsIds = Lists.newArrayList();
            Map<Long, Long> contractLibLeadsBindingUserIdMap = Maps.newHashMap();
            ReleaseConf releaseConf = sysConfigService.getReleaseConf(bizId);
            // 判断是否直接回到部门库
            List<DeptLib> deptLibs = Lists.newArrayList();
            List<PublicLib> publicLibs = Lists.newArrayList();
            // Iterates the LeadsLib rows, sorting each by its stored type before choosing the
            // target library.
            for (LeadsLib leadsLib : leadsLibs) {

                long leadsId = leadsLib.getId();
                long bindingUserId = leadsLib.getBindingUserId();
                int libType = leadsLib.getCustomerType();
                if (LeadsType.TEMP_LIB.getValue() == libType) {
                    tempLibLeadsIds.add(leadsId);
                    tempLibLeadsBindingUserIdMap.put(leadsId, bindingUserId);
                } else if (LeadsType.PRIVATE_LIB.getValue() == libType) {
                    privateLibLeadsIds.add(leadsId);
                    privateLibLeadsBindingUserIdMap.put(leadsId, bindingUserId);
                } else {
                    contractLibLeadsIds.add(leadsId);
                    contractLibLeadsBindingUserIdMap.put(leadsId, bindingUserId);
                }

                // Release reason, operator and time are stamped on each lead before its target is
                // chosen.
                leadsLibMapper.updateReleaseReasonAndDateByLeadsId(
                        leadsId, "主管释放", userId, curDate);
                // Only 0 selects the member's department here; any other value, null included,
                // sends the lead to the public pool, whereas the department branch above tests for
                // 1.
                if (NumberUtils.INTEGER_ZERO.equals(reqDto.getReleaseToPublicLib())) {
                    // Target department is derived lead, then binding row's member, then that
                    // member's node, e.g. lead 7 bound to member 3 whose node is 40 goes to
                    // department 40.
                    long bindUserId = leadsId2BindingUserIdMap.get(leadsId);
                    long deptId = bindingUserId2DeptIdMap.get(bindUserId);
                    DeptLib deptLib = buildDeptLib(bizId, corpId, userId, leadsId, deptId, curDate, releaseConf);
                    deptLibs.add(deptLib);
                    //更新客户轨迹
                    jyxbCustomerTrendService.release2DeptLib(bizId, leadsId, JyxbOperatorType.MANAGER_RELEASE,
                            leadsLib.getBindingUserId(), null, deptId, userId, "主管释放");
                    //新的流水表
                    BindingRecordDto bindingRecordDto =
                            BindingRecordDto.buildBindingRecord(bizId, leadsLib.getId(),
                                    deptId, curDate, LeadsType.DEPT_LIB.getValue());
                    bindingRecordDtos.add(bindingRecordDto);
                } else {
                    // The new public row records the request libType as the source and the manager
                    // as last binding user.
                    PublicLib publicLib = buildPublicLib(leadsLib.getId(), reqDto.getLibType(), bizId, corpId, userId, curDate);
                    publicLibs.add(publicLib);
                    //更新轨迹
                    jyxbCustomerTrendService.release2PublicLib(bizId, leadsLib.getId(), JyxbOperatorType.MANAGER_RELEASE,
                            leadsLib.getBindingUserId(), leadsLib.getBindingDeptId(), userId, "主管释放");
                    //新的流水表
                    BindingRecordDto bindingRecordDto =
                            BindingRecordDto.buildBindingRecord(bizId, leadsLib.getId(),
                                    -1L, curDate, LeadsType.PUBLIC_LIB.getValue());
                    bindingRecordDtos.add(bindingRecordDto);
                }
            }
            // Public rows are inserted first, then each lead's binding is cleared to -1/-1 on
            // LeadsLib.
            if (CollectionUtils.isNotEmpty(publicLibs)) {
                publicLibMapper.insertList(publicLibs);
                for (PublicLib publicLib : publicLibs) {
                    leadsLibService.updateBindInfo(publicLib.getLeadsId(), -1L, -1L, curDate, LeadsType.PUBLIC_LIB);
                }
            }

            // Department rows are inserted, then LeadsLib is pointed at each row's department with
            // no binding user.
            if (CollectionUtils.isNotEmpty(deptLibs)) {
                deptLibMapper.insertBatch(deptLibs);
                for (DeptLib deptLib : deptLibs) {
                    leadsLibService.updateBindInfo(deptLib.getLeadsId(), -1L, deptLib.getDeptId(), curDate, LeadsType.DEPT_LIB);
                }
            }
        }
        // In the department branch leadsIds was filled inside the loop; in the personal branch it
        // was reassigned, so both cover every loaded lead.
        bindingRecordEsService.updateBindingEndTime(bizId,leadsIds,curDate);
        bindingRecordEsService.batchAdd(bindingRecordDtos);
    }

    /**
     * Computes the caller's free slots in the temp and private libraries from current binding
     * counts and the configured maxima; tempToPrivate and bind call it before binding.
     */
    @Override
    public RemainLibCapacityDto getRemainLibCapacity() {
        // 获取当前登录用户信息
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Long bizId = userInfo.getBizId();
        log.info("getRemainLibCapacity,operatorId:{}", userInfo.getId());
        List<Long> userIds = Lists.newArrayList(userInfo.getId());
        // Counts come back per library type; a type with no bindings may be absent from the
        // result, so both counts start null.
        List<LeadsBindingCountDto> countDtoList = leadsBindingInfoMapper
                .countByUserIdsAndCustomerType(bizId, userIds, Lists
                        .newArrayList(LeadsType.TEMP_LIB.getValue()
                                , LeadsType.PRIVATE_LIB.getValue()));
        Integer tempLibBindingCount = null;
        Integer privateLibBindingCount = null;
        if (CollectionUtils.isNotEmpty(countDtoList)) {
            for (LeadsBindingCountDto leadsBindingCountDto : countDtoList) {
                if (leadsBindingCountDto.getLeadsType() == LeadsType.TEMP_LIB.getValue()) {
                    tempLibBindingCount = leadsBindingCountDto.getCount();
                }
                if (leadsBindingCountDto.getLeadsType() == LeadsType.PRIVATE_LIB.getValue()) {
                    privateLibBindingCount = leadsBindingCountDto.getCount();
                }
            }
        }
        // A missing count means no bindings of that type, so it becomes zero.
        tempLibBindingCount = tempLibBindingCount != null ? tempLibBindingCount : 0;
        privateLibBindingCount = privateLibBindingCount != null ? privateLibBindingCount : 0;
        ReleaseConf releaseConf = sysConfigService.getReleaseConf(bizId);
        RemainLibCapacityDto remainLibCapacityDto = new RemainLibCapacityDto();
        remainLibCapacityDto.setTempLibMaxCapacity(releaseConf.getTmpLibMaxCapacity());
        remainLibCapacityDto.setPrivateLibMaxCapacity(releaseConf.getPrivateLibMaxCapacity());
        // Remaining capacity is max minus bound, floored at zero; e.g. max 50 and 53 bound gives 0
        // rather than -3, and max 50 with 20 bound gives 30.
        int tempLibRemainCapacity = Math.max(releaseConf.getTmpLibMaxCapacity() - tempLibBindingCount, 0);
        int privateLibRemainCapacity = Math.max(releaseConf.getPrivateLibMaxCapacity() - privateLibBindingCount, 0);
        remainLibCapacityDto.setTempLibRemainCapacity(tempLibRemainCapacity);
        remainLibCapacityDto.setPrivateLibRemainCapacity(privateLibRemainCapacity);
        return remainLibCapacityDto;
    }

    /**
     * Promotes the caller's own temp leads to the private library in place, updating the existing
     * binding rows instead of deleting and recreating them.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void tempToPrivate(TempToPriReqDto reqDto) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Long bizId = userInfo.getBizId();
        Long userId = userInfo.getId();
        log.info("tempToPrivate,params:{},operatorId:{}", reqDto, userId);
        // 1. 参数验证
        reqDto.validateParams();
        // 2. 业务验证
        RemainLibCapacityDto remainLibCapacityDto = getRemainLibCapacity();
        // The private quota is compared with the number of nums requested, before any lead is
        // loaded or changed.
        if (remainLibCapacityDto.getPrivateLibRemainCapacity() < reqDto.getLeadsNums().size()) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "当前用户私有库的剩余库容量小于需要转移的客户数量");
        }

        Integer toLibType = LeadsType.PRIVATE_LIB.getValue();
        // The num-to-id lookup is not scoped by business; the binding query below adds the bizId,
        // caller and temp-type filters.
        Map<String, Long> leadsNum2IdMap = leadsLibMapper.queryNumToIdMap(reqDto.getLeadsNums());

        // 3. 判断是否都是临时客户
        List<LeadsBindingInfo> leadsBindingInfoList = leadsBindingInfoMapper.selectList(
                new QueryWrapper<LeadsBindingInfo>().eq("biz_id", bizId).in("leads_id", leadsNum2IdMap.values())
                        .eq("customer_type", LeadsType.TEMP_LIB.getValue()).eq("binding_user_id", userId));
        // Only rows in the caller's temp library match, so a count below the number requested
        // means some lead is no longer the caller's temp lead.
        if (CollectionUtils.isEmpty(leadsBindingInfoList) || leadsBindingInfoList.size() != reqDto.getLeadsNums().size()) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "有客户已被其他人操作，请刷新列表");
        }
        // Lead ids are taken from the binding rows found, so they match the rows being updated.
        List<Long> leadsIds = leadsBindingInfoList.stream().map(LeadsBindingInfo::getLeadsId)
                .collect(Collectors.toList());
        // 4. 批量更新客户绑定信息
        Map<Long, Long> leadsId2StageIdMap = leadsBindingInfoList.stream()
                .collect(Collectors.toMap(LeadsBindingInfo::getLeadsId, LeadsBindingInfo::getStageId));
        // 查询所有的阶段
        Map<Long, String> stageId2NameMap = jyxbStageService.getStageIdAndNameMapByBizId(bizId);
        // Used together with each lead's stage name to compute the new binding-day limit.
        ReleaseConf releaseConf = sysConfigService.getReleaseConf(bizId);
        Date curDate = new Date();
        //新的流水表
        List<BindingRecordDto> bindingRecordDtos = Lists.newArrayList();
        // Each row switches to private, restarts its binding time at now, and resets both maximum
        // and remaining days from the stage rule.
        for (LeadsBindingInfo leadsBindingInfo : leadsBindingInfoList) {
            leadsBindingInfo.setCustomerType(toLibType);
            leadsBindingInfo.setBindingTime(curDate);
            Long stageId = leadsId2StageIdMap.get(leadsBindingInfo.getLeadsId());
            String stageName = stageId2NameMap.get(stageId);
            // The day limit is looked up by stage name through the stage service and the release
            // configuration.
            int maxDay = jyxbStageService.getMaxBindingDaysByStageName(stageName, releaseConf);
            leadsBindingInfo.setMaxBindingDays(maxDay);
            // The binding department becomes the caller's current node.
            leadsBindingInfo.setBindingDeptId(userInfo.getUserNodeId());
            leadsBindingInfo.setRemainBindingDays(maxDay);
            leadsBindingInfo.setUpdateBy(userId);
            leadsBindingInfo.setUpdateTime(curDate);
            BindingRecordDto bindingRecordDto =
                    BindingRecordDto.buildBindingRecord(bizId, leadsBindingInfo.getLeadsId(),
                            userId, curDate, toLibType);
            bindingRecordDtos.add(bindingRecordDto);
        }
        // Binding rows are updated in one batch, then LeadsLib rows for the same leads are set to
        // the private type under the caller.
        leadsBindingInfoMapper.batchUpdateBindingInfo(leadsBindingInfoList);
        leadsLibService.batchUpdateBindingInfo(leadsIds, userId, userInfo.getUserNodeId(), curDate,
                LeadsType.PRIVATE_LIB, userId);

        // The transfer log has an empty reason and no from-user map, since the owner does not
        // change.
        addSaveTransferLog("", curDate, userInfo, leadsIds, LeadsType.TEMP_LIB.getValue(),
                LeadsType.PRIVATE_LIB.getValue(), null, OperatorType.TEMP_TO_PRIVATE);
        bindingRecordEsService.updateBindingEndTime(bizId,leadsIds,curDate);
        bindingRecordEsService.batchAdd(bindingRecordDtos);

    }

    /**
     * Binds public-pool and abandon-library leads to the caller's own temp library, enforcing the
     * configured re-binding limits and the caller's temp capacity.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void bind(LeadsBindReq reqDto) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Long bizId = userInfo.getBizId();
        Long userId = userInfo.getId();
        log.info("bind,params:{},operatorId:{}", reqDto, userId);
        // 1. 参数验证
        reqDto.validateParams();
        // 2. 操作的客户类型是不是一样的（目前都是公海客户）
        List<LeadsLib> leadsLibs = leadsLibMapper
                .selectList(new QueryWrapper<LeadsLib>().eq("biz_id", bizId).in("num", reqDto.getBindingIds()));
        // Any unknown num rejects the whole request.
        if (CollectionUtils.isEmpty(leadsLibs) || leadsLibs.size() != reqDto.getBindingIds().size()) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "客户id集合参数不合法");
        }
        // Collects leads that currently sit in a personal library; a non-empty result rejects the
        // request below.
        List<LeadsLib> nonePersonalLeadsLibs = leadsLibs.stream()
                .filter(leadsLib -> {
                    return LeadsType.personalLeadsTypes()
                            .contains(leadsLib.getCustomerType());
                })
                .collect(Collectors.toList());

        Date curDate = new Date();
        //新的轨迹表
        List<BindingRecordDto> recordDtos = Lists.newArrayList();
        // Each lead must be in the public pool or the abandon library; a temp-library binding
        // record for the caller is prepared for each one.
        for (LeadsLib lib : leadsLibs) {
            //公海//废弃库
            if (lib.getCustomerType() != LeadsType.PUBLIC_LIB.getValue() && lib.getCustomerType() != LeadsType.ABANDON_LIB.getValue()) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "只能绑定公海和废弃库的客户");
            }
            BindingRecordDto bindingRecordDto =
                    BindingRecordDto.buildBindingRecord(bizId, lib.getId(),
                            userId, curDate, LeadsType.TEMP_LIB.getValue());
            recordDtos.add(bindingRecordDto);

        }

        // 验证是否是公海客户
        if (CollectionUtils.isNotEmpty(nonePersonalLeadsLibs)) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "只能将废弃库/公海/部门库中的客户绑定到自己的临时库中");
        }
        // 3. 临时客户容量是否超出
        RemainLibCapacityDto remainLibCapacityDto = getRemainLibCapacity();
        // Temp capacity is compared with the whole batch size before any source row is deleted.
        if (remainLibCapacityDto.getTempLibRemainCapacity() < reqDto.getBindingIds().size()) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "当前用户临时库的剩余库容量小于需要绑定的客户数量");
        }
        // 查询客户的阶段
        Map<Long, Long> leadsId2StageIdMap = leadsLibs.stream()
                .collect(Collectors.toMap(LeadsLib::getId, LeadsLib::getStageId));
        // Stage names drive the binding-day limits applied by doBinding.
        Map<Long, String> stageId2NameMap = jyxbStageService.getStageIdAndNameMapByBizId(bizId);
        ReleaseConf releaseConf = sysConfigService.getReleaseConf(bizId);
        // 找出废弃库的客户
        List<LeadsLib> abandonLeadsLibs = leadsLibs.stream()
                .filter(leadsLib -> leadsLib.getCustomerType() == LeadsType.ABANDON_LIB.getValue())
                .collect(Collectors.toList());
        // Abandon-library leads are handled first, through the abandon table.
        if (CollectionUtils.isNotEmpty(abandonLeadsLibs)) {
            List<Long> leadsIds = abandonLeadsLibs.stream().map(LeadsLib::getId).collect(Collectors.toList());
            List<AbandonLib> abandonLibList = abandonLibMapper.selectByLeadsIds(bizId, leadsIds);
            //开启限制时，废弃该客户的人不能再次绑定
            Integer lastAbandonUserBindingEnable = releaseConf.getBindingAfterAbandon();
            // When bindingAfterAbandon is 1, the caller may not take back a lead the caller
            // abandoned; Preconditions throws IllegalArgumentException, not BusinessException.
            if (Objects.equals(1, lastAbandonUserBindingEnable)) {
                List<AbandonLib> filterAbandonLibList = abandonLibList.stream().filter(e -> Objects.equals(e.getLastBindingUserId(), userId)).collect(Collectors.toList());
                Preconditions.checkArgument(CollectionUtils.isEmpty(filterAbandonLibList), "该客户已被您废弃，无法再次绑定");
            }

            // doBinding removes the abandon rows, inserts temp binding rows for the caller and
            // logs the transfer from the abandon library.
            doBinding(userId, leadsIds, userInfo, leadsId2StageIdMap,
                    stageId2NameMap, releaseConf, LeadsType.ABANDON_LIB.getValue(),
                    LeadsType.TEMP_LIB.getValue(), OperatorType.JYXB_BINDING);
            //轨迹
            jyxbCustomerTrendService.bind2User(bizId, leadsIds, JyxbOperatorType.BINDING, userId, userId);
            for (LeadsLib leadsLib : abandonLeadsLibs) {
                leadsLibService.updateBindInfo(leadsLib.getId(), userId, userInfo.getUserNodeId(), new Date(), LeadsType.TEMP_LIB);
                // Abandon-library leads additionally get their stage binding days refreshed
                // against STAGE_1.
                jyxbStageService.updateLeadsStageBindingDay(leadsLib, JyxbStageEnum.STAGE_1);
            }
        }

        // 找出公海的客户
        List<LeadsLib> publicSeaLeadsLibs = leadsLibs.stream()
                .filter(leadsLib -> leadsLib.getCustomerType() == LeadsType.PUBLIC_LIB.getValue())
                .collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(publicSeaLeadsLibs)) {
            List<Long> leadsIds = publicSeaLeadsLibs.stream().map(LeadsLib::getId).collect(Collectors.toList());
            // The limit applies only when the switch is 1 and a day count is set.
            Integer openBindingAfterRelease = releaseConf.getOpenBindingAfterReleaseLimit();
            if (Objects.equals( 1, openBindingAfterRelease)) {
                Integer publicLibBindingIntervalDays = releaseConf.getBindingAfterReleaseLimit();
                if(Objects.nonNull(publicLibBindingIntervalDays)){
                    List<PublicLib> publicLibs = publicLibMapper.selectByLeadsIds(bizId, leadsIds);
                    // Cutoff is now minus N days in the server zone; with N 7, a lead the caller
                    // released 3 days ago is refused while one released 10 days ago is allowed.
                    Date beforeDate = Date.from(LocalDateTime.now().minusDays(publicLibBindingIntervalDays)
                            .atZone(ZoneId.systemDefault()).toInstant());
                    // A public row blocks binding only when the caller was its last binding user
                    // and its release time is after the cutoff.
                    List<PublicLib> filterPublicLibList = publicLibs.stream().filter(
                            e -> Objects.equals(e.getLastBindingUserId(), userId) && e.getLastReleaseTime() != null && e.getLastReleaseTime().after(beforeDate))
                            .collect(Collectors.toList());
                    Preconditions.checkArgument(CollectionUtils.isEmpty(filterPublicLibList),
                            String.format("抱歉，因规则“%d天内不能再次绑定公海回收的客户”限制，暂时无法绑定",
                                    publicLibBindingIntervalDays));
                }
            }
            // Public rows are deleted and temp binding rows inserted for the caller.
            doBinding(userId, leadsIds, userInfo, leadsId2StageIdMap,
                    stageId2NameMap, releaseConf, LeadsType.PUBLIC_LIB.getValue(),
                    LeadsType.TEMP_LIB.getValue(), OperatorType.JYXB_BINDING);
            //更新轨迹
            jyxbCustomerTrendService.bind2User(bizId, leadsIds, JyxbOperatorType.BINDING, userId, userId);
            for (Long leadsId : leadsIds) {
                leadsLibService.updateBindInfo(leadsId, userId, userInfo.getUserNodeId(), new Date(), LeadsType.TEMP_LIB);
            }
        }

        List<LeadsLib> deptLibLeadsLibs = leadsLibs.stream()
                .filter(leadsLib -> leadsLib.getCustomerType() == LeadsType.DEPT_LIB.getValue())
                .collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(deptLibLeadsLibs)) {
            // Department-library leads take the same path with the department table as source.
            List<Long> leadsIds = deptLibLeadsLibs.stream().map(LeadsLib::getId).collect(Collectors.toList());
            doBinding(userId, leadsIds, userInfo, leadsId2StageIdMap,
                    stageId2NameMap, releaseConf, LeadsType.DEPT_LIB.getValue(),
                    LeadsType.TEMP_LIB.getValue(), OperatorType.JYXB_BINDING);
            //更新轨迹
            jyxbCustomerTrendService.bind2User(bizId, leadsIds, JyxbOperatorType.BINDING, userId, userId);
            for (Long leadsId : leadsIds) {
                leadsLibService.updateBindInfo(leadsId, userId, userInfo.getUserNodeId(), new Date(), LeadsType.TEMP_LIB);
            }
        }
        // The stage map keys cover every loaded lead, so end times are closed for the whole batch.
        List<Long> leadsIds = Lists.newArrayList(leadsId2StageIdMap.keySet());
        bindingRecordEsService.updateBindingEndTime(bizId, leadsIds, curDate);
        bindingRecordEsService.batchAdd(recordDtos);
    }

    /**
     * 可以刷入成交库的
     * @param leadsLib
     */
    @Override
    public void refreshToContractLib(LeadsLib leadsLib, Integer amount) {
        // Guards run in order: null lead, no bound member, already in the contract library, then
        // missing or disabled configuration or amount; each ends quietly with a log line.
        if (leadsLib == null) {
            log.warn("refreshToContractLib,leadsLib is null");
            return;
        }
        // A binding user id of zero or below means the lead is not held by a member, so it cannot
        // be promoted.
        if (leadsLib.getBindingUserId() <= 0) {
            log.warn("refreshToContractLib,leadsLib not binding any user, not refresh to ContractLib");
            return;
        }
        log.info("refreshToContractLib, leadsId:{}, amount:{}",leadsLib.getId(), amount);

        if (leadsLib.getCustomerType() == LeadsType.CONTRACT_LIB.getValue()) {
            log.info("leadsId:{}已经在成交库中，放弃处理", leadsLib.getId());
            return;
        }

        Long bizId = leadsLib.getBizId();

        OrderAmountConf orderAmountConf = sysConfigService.getOrderAmountConf(bizId);
        if (orderAmountConf == null) {
            log.info("商户bizId:{}未配置刷成成交库的金额", bizId);
            return;
        }
        if (orderAmountConf.getIsOpen() == null || orderAmountConf.getIsOpen() == 0) {
            log.info("商户bizId:{}未开启刷成成交库的配置", bizId);
            return;
        }

        if (orderAmountConf.getOrderFlushAmount() == null) {
            log.info("商户bizId:{}未配置刷成成交库的金额", bizId);
            return;
        }

        // The configured amount is multiplied by 10000 before comparing; with orderFlushAmount 5
        // the threshold is 50000, so 50000 qualifies and 49999 does not.
        if (amount >= orderAmountConf.getOrderFlushAmount() * 10000L) {
            log.info("refresh leadsType, amount={},orderFlushAmount={}", 
                amount,orderAmountConf.getOrderFlushAmount() * 10000L);
            // Both the lead and its binding row switch to the contract type so the two tables
            // agree on the library.
            leadsLibMapper.updateCustomerTypeByLeadsId(LeadsType.CONTRACT_LIB.getValue(),
                    -1L, leadsLib.getId());
            leadsBindingInfoMapper.updateCustomerTypeByLeadsId(LeadsType.CONTRACT_LIB.getValue(),
                    -1L, leadsLib.getId());
        }
    }

    /**
     * Rebuilds bindings for leads found by time window: for each lead it reads the newest matching
     * follow record in Elasticsearch, takes the releaseFrom id, and binds the lead to the member
     * with that num or else to the department with that num.
     */
    @Override
    public void fixAllocData(DateDto dateDto) {
        Date startTime = dateDto.getStartTime();
        Date endTime = dateDto.getEndTime();
        ReleaseConf releaseConf = sysConfigService.getReleaseConf(dateDto.getBizId());
        Date curDate = new Date();
        // 按时间查询客户
            Map<Long, String> leadsId2CustomerNumMap = leadsLibMapper.selectCustomerNumByDate(startTime, endTime);
            log.info("fixAllocData,totalSize:{}", leadsId2CustomerNumMap.size());
            // One builder serves all leads; each pass replaces its query and sets sort and size
            // before searching.
            SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
            Object followType = 8;

            int i = 1;
            for (Map.Entry<Long, String> entry : leadsId2CustomerNumMap.entrySet()) {
                long leadsId = entry.getKey();
                String customerNum = entry.getValue();
                log.info("i:{},leadsId:{},customerNum:{}",i,leadsId, customerNum);
                i++;
                // Filters on follow type 8 and a followTime range given in epoch milliseconds
                // taken from the request window.
                BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery()
                        .must(QueryBuilders.termsQuery("followType", followType));
                queryBuilder.must(QueryBuilders.rangeQuery("followTime")
                        .from(startTime.getTime())
                        .to(endTime.getTime()));
                searchSourceBuilder.query(queryBuilder);
                // 跟进时间倒序，并返回一条数据
                searchSourceBuilder.sort("followTime", SortOrder.DESC);
                searchSourceBuilder.size(1);

                // The index name is the configured prefix, an underscore and the bizId, with
                // document type doc.
                SearchRequest searchRequest = new SearchRequest(index + "_"
                        + dateDto.getBizId());
                searchRequest.types("doc");
                searchRequest.source(searchSourceBuilder);

                // Added after source() was set, but it mutates the same query object, so the
                // customer filter is part of the search that runs below.
                queryBuilder.must(QueryBuilders.termQuery("customerNum.keyword", customerNum));
                // The lead row supplies the stage id for a new binding row.
                LeadsLib leadsLib = leadsLibMapper.selectById(leadsId);
                SearchResponse searchResponse = null;
                try {
                    // A failed search skips this lead and moves on, leaving its data untouched.
                    searchResponse = restHighLevelClient.search(searchRequest);
                } catch (Exception e) {
                    log.warn("Failed query follow from Elastic Search. leadsId:{}", leadsId);
                    continue;
                }

                SearchHits hits = searchResponse.getHits();
                SearchHit[] searchHits = hits.getHits();
                // No follow record in the window means nothing to rebuild for this lead.
                if (searchHits == null || searchHits.length == 0) {
                    log.warn("leadsId:{}未查询到分配记录", leadsId);
                    continue;
                }
                String num = null;
                // The id is read from the follow record's transfer content; any parse or null
                // error skips the lead.
                try {
                    String doc = searchHits[0].getSourceAsString();
                    FollowResp msg = JacksonUtil.str2Obj(doc, FollowResp.class);
                    LeadTransferDto leadTransferDto = msg.getJsonContent().getLeadTransfer();
                    IdAndNameDto idAndNameDto = leadTransferDto.getReleaseFrom();
                    num = idAndNameDto.getId();
                } catch (Exception e) {
                    log.warn("解析leadsId:{}的跟进信息失败", leadsId);
                    continue;
                }
                // The id is first tried as a member num; only when no member matches is it treated
                // as a department num.
                List<UserSimpleInfo> userSimpleInfos = scrmUserService.getUserInfoByNums(Collections.singletonList(num));
                if (CollectionUtils.isNotEmpty(userSimpleInfos)) {
                    UserSimpleInfo userSimpleInfo = userSimpleInfos.get(0);
                    // 删除部门记录
                    deptLibMapper.deleteByLeadsId(leadsId);
                    // Rebuilt bindings go to the temp library with zero max and remaining days and
                    // -1 as creator and updater.
                    LeadsBindingInfo leadsBindingInfo = LeadsBindingInfo.builder().num(idGen.getNum())
                            .bizId(dateDto.getBizId())
                            .corpId(dateDto.getCorpId())
                            .leadsId(leadsId)
                            .customerType(LeadsType.TEMP_LIB.getValue())
                            .bindingTime(curDate)
                            .bindingUserId(userSimpleInfo.getId())
                            .bindingDeptId(userSimpleInfo.getNodeId())
                            .stageId(leadsLib.getStageId())
                            .maxBindingDays(0)
                            .remainBindingDays(0)
                            .createBy(-1L)
                            .updateBy(-1L)
                            .createTime(curDate)
                            .updateTime(curDate)
                            .build();
                    leadsBindingInfoMapper.insertList(Collections.singletonList(leadsBindingInfo));
                    leadsLibService.updateBindInfo(leadsId, userSimpleInfo.getId(), userSimpleInfo.getNodeId(), curDate, LeadsType.TEMP_LIB);
                    jyxbCustomerTrendService.bind2User(dateDto.getBizId(), Collections.singletonList(leadsId),
                            JyxbOperatorType.SYS_ALLOC, userSimpleInfo.getId(), null);
                } else {
                    // A null or negative department id means the num matched neither a member nor
                    // a department, and the lead is left unchanged.
                    Long deptId = nodeService.getIdByNum(dateDto.getBizId(), num);
                    if (deptId != null && deptId >= 0) {
                        // 删除部门记录
                        deptLibMapper.deleteByLeadsId(leadsId);
                        // The rebuilt department row has -1 as operator and takes binding days
                        // from the release configuration.
                        DeptLib deptLib = buildDeptLib(dateDto.getBizId(), dateDto.getCorpId(),
                                -1L, leadsId, deptId, curDate, releaseConf);
                        deptLibMapper.insert(deptLib);
                        leadsLibService.updateBindInfo(leadsId, -1L, deptId, curDate, LeadsType.DEPT_LIB);
                        jyxbCustomerTrendService.bind2Dept(dateDto.getBizId(), leadsId,
                                JyxbOperatorType.SYS_ALLOC, deptId, null);
                    }
                }
            }
    }

    /**
     * Splits the requested leads among targets: allocType 1 deals them round-robin, any other
     * value gives each target a contiguous slice sized by allocRatio.
     */
    private void buildAllocData(JyxbLeadsAllocReqDto reqDto, Map<String, Long> userNum2IdMap,
            Map<String, Long> deptNum2IdMap, Map<Long, List<Long>> userId2LeadsIdsMap,
            Map<Long, List<Long>> deptId2LeadsIdsMap, Map<String, Long> leadsNum2LeadsIdMap) {
        if (reqDto.getAllocType() == 1) {
            if (MapUtils.isNotEmpty(userNum2IdMap)) {
                for (int i = 0; i < reqDto.getLeadsIds().size(); i++) {
                    String leadsNum = reqDto.getLeadsIds().get(i);
                    // Round-robin example: leads a,b,c,d,e and members u1,u2 give u1 a,c,e and u2
                    // b,d, because lead i goes to target i modulo the target count.
                    String userNum = reqDto.getBindingUserIds()
                            .get(i % reqDto.getBindingUserIds().size());
                    // getOrDefault plus put keeps one growing list per target id.
                    List<Long> leadsIds = userId2LeadsIdsMap
                            .getOrDefault(userNum2IdMap.get(userNum), Lists.newArrayList());
                    leadsIds.add(leadsNum2LeadsIdMap.get(leadsNum));
                    userId2LeadsIdsMap.put(userNum2IdMap.get(userNum), leadsIds);
                }
            } else {
                for (int i = 0; i < reqDto.getLeadsIds().size(); i++) {
                    String leadsNum = reqDto.getLeadsIds().get(i);
                    String deptNum = reqDto.getBindingDeptIds()
                            .get(i % reqDto.getBindingDeptIds().size());
                    List<Long> leadsIds = deptId2LeadsIdsMap
                            .getOrDefault(deptNum2IdMap.get(deptNum), Lists.newArrayList());
                    leadsIds.add(leadsNum2LeadsIdMap.get(leadsNum));
                    deptId2LeadsIdsMap.put(deptNum2IdMap.get(deptNum), leadsIds);
                }
            }
        } else {
            // The cursor marks where the next slice starts.
            int cursor = 0;
            if (MapUtils.isNotEmpty(userNum2IdMap)) {
                for (int i = 0; i < reqDto.getBindingUserIds().size(); i++) {
                    String userNum = reqDto.getBindingUserIds().get(i);
                    int rat = reqDto.getAllocRatio().get(i);
                    // Ratio example: ratios 2 and 3 over leads a..e give the first member a,b and
                    // the second c,d,e; subList requires cursor plus ratio not to exceed the lead
                    // count, otherwise it throws IndexOutOfBoundsException.
                    List<String> subLeadsNums = reqDto.getLeadsIds()
                            .subList(cursor, cursor + rat);
                    List<Long> subLeadsIds = Lists.newArrayList();
                    for (String leadsNum : subLeadsNums) {
                        subLeadsIds.add(leadsNum2LeadsIdMap.get(leadsNum));
                    }
                    userId2LeadsIdsMap.put(userNum2IdMap.get(userNum), subLeadsIds);
                    cursor += rat;
                }
            } else {
                for (int i = 0; i < reqDto.getBindingDeptIds().size(); i++) {
                    String deptNum = reqDto.getBindingDeptIds().get(i);
                    int rat = reqDto.getAllocRatio().get(i);
                    List<String> subLeadsNums = reqDto.getLeadsIds()
                            .subList(cursor, cursor + rat);
                    List<Long> subLeadsIds = Lists.newArrayList();
                    for (String leadsNum : subLeadsNums) {
                        subLeadsIds.add(leadsNum2LeadsIdMap.get(leadsNum));
                    }
                    deptId2LeadsIdsMap.put(deptNum2IdMap.get(deptNum), subLeadsIds);
                    cursor += rat;
                }
            }
        }
    }

    /**
     * Moves leads from the public pool or a department library into target departments, with no
     * binding user, and appends a department binding record per lead.
     */
    private void transfer2DeptLib(CurrentUserInfo userInfo, Map<Long, List<Long>> deptId2LeadsIdsMap,
                                  Integer fromLeadsLib, Integer toLeadsLib,List<BindingRecordDto> bindingRecordDtos,Date curDate ) {
        log.info("transfer2DeptLib, fromLeadsLib:{}, toLeadsLib:{}, deptId2LeadsIdsMap:{}",
                fromLeadsLib, toLeadsLib, deptId2LeadsIdsMap);
        // 1. 删除客户库的客户
        Long userId = userInfo.getId();
        Long bizId = userInfo.getBizId();
        String corpId = userInfo.getCorpId();
        List<Long> leadsIds = Lists.newArrayList();
        // Flattens all target lists so the source rows are deleted in one statement before any
        // insert.
        deptId2LeadsIdsMap.forEach((k, v) -> leadsIds.addAll(deptId2LeadsIdsMap.get(k)));
        if (LeadsType.PUBLIC_LIB.getValue() == fromLeadsLib) {
            publicLibMapper.delete(Wrappers.<PublicLib>query().eq("biz_id", bizId).in("leads_id", leadsIds));
        } else if (LeadsType.DEPT_LIB.getValue() == fromLeadsLib) {
            deptLibMapper.delete(Wrappers.<DeptLib>query().eq("biz_id", bizId).in("leads_id", leadsIds));
        }
        // Read once and used for the binding days of every new department row.
        ReleaseConf releaseConf = sysConfigService.getReleaseConf(bizId);
        for (Map.Entry<Long, List<Long>> entry : deptId2LeadsIdsMap.entrySet()) {
            Long deptId = entry.getKey();
            List<DeptLib> deptLibList = Lists.newArrayList();
            List<Long> deptIdLeadsIds = entry.getValue();
            for (Long leadsId : deptIdLeadsIds) {
                DeptLib deptLib = new DeptLib();
                deptLib.setBizId(bizId);
                deptLib.setNum(idGen.getNum());
                deptLib.setLeadsId(leadsId);
                deptLib.setDeptId(deptId);
                deptLib.setCorpId(corpId);
                // A null configuration or openDeptRelease of 0 stores -1 for both day counts;
                // otherwise both start at deptRelease.
                if (releaseConf == null || releaseConf.getOpenDeptRelease() == 0) {
                    deptLib.setMaxBindingDays(-1);
                    deptLib.setRemainBindingDays(-1);
                } else {
                    deptLib.setMaxBindingDays(releaseConf.getDeptRelease());
                    deptLib.setRemainBindingDays(releaseConf.getDeptRelease());
                }
                deptLib.setOperatorId(userId);
                deptLib.setOperatorTime(curDate);
                deptLib.setCreateBy(userId);
                deptLib.setUpdateBy(userId);
                deptLib.setCreateTime(curDate);
                deptLib.setUpdateTime(curDate);
                deptLibList.add(deptLib);
                // LeadsLib points at the department with -1 as binding user.
                leadsLibService.updateBindInfo(leadsId, -1L, deptId, curDate, LeadsType.DEPT_LIB);
                //更新客户轨迹
                jyxbCustomerTrendService.bind2Dept(bizId, leadsId, JyxbOperatorType.MANAGER_ALLOC, deptId, userId);
                //새로운 트랙
                BindingRecordDto bindingRecordDto =
                        BindingRecordDto.buildBindingRecord(bizId, leadsId,
                                deptId, curDate, LeadsType.DEPT_LIB.getValue());
                bindingRecordDtos.add(bindingRecordDto);
            }
            // Rows are inserted per department after its leads are processed.
            deptLibMapper.insertBatch(deptLibList);
        }
    }

    /**
     * Moves personal-library leads into target departments; the caller has already deleted their
     * binding rows, so this method only builds department rows, trend entries, records and logs.
     */
    private void transferFromCustomerLib2DeptLib(
            CurrentUserInfo userInfo, List<LeadsLib> leadsLibs, Map<Long, List<Long>> deptId2LeadsIdsMap,
            Integer toLeadsLib,
            List<BindingRecordDto> bindingRecordDtos,
            Date curDate) {
        log.info("transferFromCustomerLib2DeptLib, toLeadsLib:{}, deptId2LeadsIdsMap:{}",
                toLeadsLib, deptId2LeadsIdsMap);
        Long userId = userInfo.getId();
        Long bizId = userInfo.getBizId();
        String corpId = userInfo.getCorpId();
        // Source types are read from the loaded rows to split logs into private and temp groups.
        Map<Long, Integer> leadsId2LeadsTypeMap = leadsLibs.stream().collect(
                Collectors.toMap(LeadsLib::getId, LeadsLib::getCustomerType));
        ReleaseConf releaseConf = sysConfigService.getReleaseConf(bizId);
        for (Map.Entry<Long, List<Long>> entry : deptId2LeadsIdsMap.entrySet()) {
            Long deptId = entry.getKey();
            List<Long> deptIdLeadsIds = entry.getValue();
            List<DeptLib> deptLibs = Lists.newArrayList();
            // 统计原来类型
            List<Long> priLibLeadsIds = Lists.newArrayList();
            List<Long> tempLibLeadsIds = Lists.newArrayList();
            for (Long leadsId : deptIdLeadsIds) {
                // Any type other than private, contract included, is counted in the temp group.
                if (leadsId2LeadsTypeMap.get(leadsId) == LeadsType.PRIVATE_LIB.getValue()) {
                    priLibLeadsIds.add(leadsId);
                } else {
                    tempLibLeadsIds.add(leadsId);
                }

                DeptLib deptLib = new DeptLib();
                deptLib.setBizId(bizId);
                deptLib.setNum(idGen.getNum());
                deptLib.setLeadsId(leadsId);
                deptLib.setDeptId(deptId);
                deptLib.setCorpId(corpId);
                if (releaseConf == null || releaseConf.getOpenDeptRelease() == 0) {
                    deptLib.setMaxBindingDays(-1);
                    deptLib.setRemainBindingDays(-1);
                } else {
                    deptLib.setMaxBindingDays(releaseConf.getDeptRelease());
                    deptLib.setRemainBindingDays(releaseConf.getDeptRelease());
                }
                deptLib.setOperatorId(userId);
                deptLib.setOperatorTime(curDate);
                deptLib.setCreateBy(userId);
                deptLib.setUpdateBy(userId);
                deptLib.setCreateTime(curDate);
                deptLib.setUpdateTime(curDate);
                deptLibs.add(deptLib);

                //更新客户轨迹
                jyxbCustomerTrendService.bind2Dept(bizId, leadsId, JyxbOperatorType.MANAGER_ALLOC, deptId, userId);
                //更新绑定信息到leadslib
                leadsLibService.updateBindInfo(leadsId, -1L, deptId, curDate, LeadsType.DEPT_LIB);
                BindingRecordDto bindingRecordDto =
                        BindingRecordDto.buildBindingRecord(bizId, leadsId,
                                deptId, curDate, LeadsType.DEPT_LIB.getValue());
                bindingRecordDtos.add(bindingRecordDto);
            }
            deptLibMapper.insertBatch(deptLibs);
            // Each log call passes the department's full lead list, with the from type set to
            // private or temp and the department id in the toBindingUserId field.
            if (CollectionUtils.isNotEmpty(priLibLeadsIds)) {
                LeadsTransferLogReqDto leadsTransferLogReqDto = LeadsTransferLogReqDto.builder()
                        // 记录所有请求
                        .leadsIds(deptIdLeadsIds)
                        .fromLeadsType(LeadsType.PRIVATE_LIB.getValue())
                        .toLeadsType(toLeadsLib)
                        .toBindingUserId(deptId)
                        .operatorType(OperatorType.JYXB_TRANSFER)
                        .build();
                leadsTransferLogService.saveTransferLogList(leadsTransferLogReqDto, userInfo, new Date());
            }
            if (CollectionUtils.isNotEmpty(tempLibLeadsIds)) {
                LeadsTransferLogReqDto leadsTransferLogReqDto = LeadsTransferLogReqDto.builder()
                        // 记录所有请求
                        .leadsIds(deptIdLeadsIds)
                        .fromLeadsType(LeadsType.TEMP_LIB.getValue())
                        .toLeadsType(toLeadsLib)
                        .toBindingUserId(deptId)
                        .operatorType(OperatorType.JYXB_TRANSFER)
                        .build();
                leadsTransferLogService.saveTransferLogList(leadsTransferLogReqDto, userInfo, new Date());
            }
        }
    }

    /**
     * Binds public or department-library leads to members' temp libraries, deleting the source
     * rows for every loaded lead before binding each member's share.
     */
    private void transfer2TempLib(CurrentUserInfo userInfo, Map<Long, List<Long>> userId2LeadsIdsMap,
                                  ReleaseConf releaseConf, List<LeadsLib> leadsLibs, Integer fromLeadsLib,
                                  Integer toLeadsLib,List<BindingRecordDto> bindingRecordDtos,Date curDate) {
        log.info("transfer2TempLib params:{}", userId2LeadsIdsMap);
        Long bizId = userInfo.getBizId();
        Map<Long, Long> leadsId2StageIdMap = leadsLibs.stream()
                .collect(Collectors.toMap(LeadsLib::getId, LeadsLib::getStageId));
        // 查询所有的阶段
        Map<Long, String> stageId2NameMap = jyxbStageService.getStageIdAndNameMapByBizId(bizId);
        // Source rows are deleted for every loaded lead, not per member.
        Set<Long> leadsIds = leadsLibs.stream().map(LeadsLib::getId).collect(Collectors.toSet());
        if (LeadsType.PUBLIC_LIB.getValue() == fromLeadsLib) {
            publicLibMapper.delete(Wrappers.<PublicLib>query().eq("biz_id", bizId).in("leads_id", leadsIds));
        } else if (LeadsType.DEPT_LIB.getValue() == fromLeadsLib) {
            deptLibMapper.delete(Wrappers.<DeptLib>query().eq("biz_id", bizId).in("leads_id", leadsIds));
        }
        // Member nodes give the binding department on LeadsLib; a member without a node falls back
        // to -1.
        Set<Long> userIds = userId2LeadsIdsMap.keySet();
        List<UserSimpleInfo> userSimpleInfos = scrmUserService.getUserInfoByIds(userIds);
        Map<Long, Long> userId2DeptIdMap = userSimpleInfos.stream()
                .collect(Collectors.toMap(UserSimpleInfo::getId, UserSimpleInfo::getNodeId));
        for (Map.Entry<Long, List<Long>> entry : userId2LeadsIdsMap.entrySet()) {
            Long userId = entry.getKey();
            Long deptId = -1L;
            if (MapUtils.isNotEmpty(userId2DeptIdMap) && userId2DeptIdMap.containsKey(userId)) {
                deptId = userId2DeptIdMap.get(userId);
            }
            List<Long> userId2LeadsIds = entry.getValue();
            // doBinding inserts the member's temp binding rows and writes a transfer log with the
            // customer-allocation operator type.
            doBinding(userId, userId2LeadsIds, userInfo, leadsId2StageIdMap,
                    stageId2NameMap, releaseConf, fromLeadsLib, toLeadsLib, OperatorType.JYXB_CUSTOMER_ALLOC);
            for (Long leadsId : userId2LeadsIds) {
                // LeadsLib is pointed at the member and that member's node, with the shared
                // curDate as time.
                leadsLibService.updateBindInfo(leadsId, userId, deptId, curDate, LeadsType.TEMP_LIB);
                BindingRecordDto  bindingRecordDto =
                        BindingRecordDto.buildBindingRecord(bizId, leadsId,
                                userId, curDate, LeadsType.TEMP_LIB.getValue());
                bindingRecordDtos.add(bindingRecordDto);
            }
            //更新客户轨迹
            jyxbCustomerTrendService.bind2User(userInfo.getBizId(), userId2LeadsIds, JyxbOperatorType.MANAGER_ALLOC,
                    userId, userInfo.getId());
        }
    }

    /**
     * Rebinds personal-library leads to new members while keeping each lead's library type,
     * binding each type group separately.
     */
    private void transferFromCustomerLib2CustomerLib(
            CurrentUserInfo userInfo,
            Map<Long, Integer> leadsIdLeadsTypeMap, Map<Long, List<Long>> userId2LeadsIdsMap,
            ReleaseConf releaseConf,
            List<LeadsLib> leadsLibs,
            List<BindingRecordDto> bindingRecordDtos,
            Date curDate) {
        Map<Long, Long> leadsId2StageIdMap = leadsLibs.stream()
                .collect(Collectors.toMap(LeadsLib::getId, LeadsLib::getStageId));
        // 查询所有的阶段
        Map<Long, String> stageId2NameMap = jyxbStageService.getStageIdAndNameMapByBizId(userInfo.getBizId());
        for (Map.Entry<Long, List<Long>> entry : userId2LeadsIdsMap.entrySet()) {
            Long toBindingUserId = entry.getKey();
            List<Long> leadsIds = entry.getValue();
            List<Long> priLibLeadsIds = Lists.newArrayList();
            List<Long> tempLibLeadsIds = Lists.newArrayList();
            List<Long> contractLibLeadsIds = Lists.newArrayList();
            for (Long leadsId : leadsIds) {
                BindingRecordDto bindingRecordDto = null;
                // Private and temp leads are matched by type and everything else is treated as
                // contract; the binding record carries the same type.
                if (leadsIdLeadsTypeMap.get(leadsId) == LeadsType.PRIVATE_LIB.getValue()) {
                    priLibLeadsIds.add(leadsId);
                    bindingRecordDto =
                            BindingRecordDto.buildBindingRecord(userInfo.getBizId(), leadsId,
                                    toBindingUserId,
                                    curDate, LeadsType.PRIVATE_LIB.getValue());

                } else if (leadsIdLeadsTypeMap.get(leadsId) == LeadsType.TEMP_LIB.getValue()) {
                    tempLibLeadsIds.add(leadsId);
                    bindingRecordDto =
                            BindingRecordDto.buildBindingRecord(userInfo.getBizId(), leadsId,
                                    toBindingUserId,
                                    curDate, LeadsType.TEMP_LIB.getValue());
                } else {
                    contractLibLeadsIds.add(leadsId);
                    bindingRecordDto =
                            BindingRecordDto.buildBindingRecord(userInfo.getBizId(), leadsId,
                                    toBindingUserId,
                                    curDate, LeadsType.CONTRACT_LIB.getValue());
                }
                bindingRecordDtos.add(bindingRecordDto);
            }
            // Source and target types are equal, so doBinding deletes any remaining binding rows
            // for temp and private leads and recreates them for the new member.
            if (CollectionUtils.isNotEmpty(priLibLeadsIds)) {
                // 保留原来的私有客户
                doBinding(toBindingUserId, priLibLeadsIds, userInfo, leadsId2StageIdMap,
                        stageId2NameMap, releaseConf, LeadsType.PRIVATE_LIB.getValue(),
                        LeadsType.PRIVATE_LIB.getValue(), OperatorType.JYXB_TRANSFER);
            }

            if (CollectionUtils.isNotEmpty(tempLibLeadsIds)) {
                // 保留原来的临时客户
                doBinding(toBindingUserId, tempLibLeadsIds, userInfo, leadsId2StageIdMap,
                        stageId2NameMap, releaseConf, LeadsType.TEMP_LIB.getValue(),
                        LeadsType.TEMP_LIB.getValue(), OperatorType.JYXB_TRANSFER);
            }

            // doBinding deletes nothing for a contract source type; the old rows were removed
            // earlier in alloc.
            if (CollectionUtils.isNotEmpty(contractLibLeadsIds)) {
                // 保留原来的成交客户
                doBinding(toBindingUserId, contractLibLeadsIds, userInfo, leadsId2StageIdMap,
                        stageId2NameMap, releaseConf, LeadsType.CONTRACT_LIB.getValue(),
                        LeadsType.CONTRACT_LIB.getValue(), OperatorType.JYXB_TRANSFER);
            }

            //更新客户轨迹
            jyxbCustomerTrendService.bind2User(userInfo.getBizId(), leadsIds, JyxbOperatorType.MANAGER_ALLOC,
                    toBindingUserId, userInfo.getId());
        }
    }

    /**
     * Rejects the allocation if any member lacks room for the leads assigned; the count query uses
     * leadsType, but the maximum is the temp-library maximum.
     */
    private void validateCapacity(Long bizId, Integer leadsType,
                                  Map<String, Long> userNum2IdMap, Map<Long, List<Long>> userId2LeadsIdsMap,
                                  ReleaseConf releaseConf) {
        Map<Long, Integer> userIdBindingCountMap = leadsBindingInfoMapper
                .getBindingCountByUserIds(bizId, userNum2IdMap.values(), leadsType);
        for (Map.Entry<String, Long> entry : userNum2IdMap.entrySet()) {
            // Members with no assigned leads, for example a zero ratio, are skipped.
            if (CollectionUtils.isEmpty(userId2LeadsIdsMap.get(entry.getValue()))) {
                continue;
            }
            Integer bindingCount = userIdBindingCountMap.getOrDefault(entry.getValue(), 0);
            // Remaining room is the maximum minus current bindings, floored at zero; e.g. max 100
            // with 98 bound leaves 2, so assigning 3 throws with the member's name.
            int remainCapacity = releaseConf.getTmpLibMaxCapacity() - bindingCount;
            if (remainCapacity < 0) {
                remainCapacity = 0;
            }
            int bindingLeadsSize = userId2LeadsIdsMap.get(entry.getValue()).size();
            if (remainCapacity < bindingLeadsSize) {
                UserSimpleInfo userSimpleInfo = userService.getById(entry.getValue());
                String username = ObjectUtils.isEmpty(userSimpleInfo) ? "" : userSimpleInfo.getName();
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, String.format(
                        "抱歉，%s当前%s剩余库容量%d个，库容不足", username, LeadsType.getType(leadsType)
                        .getDesc(), remainCapacity));
            }
        }
    }

    /**
     * Checks temp and private room per member for a personal-library transfer, counting each lead
     * against the quota of the library it will keep.
     */
    private void validateTempAndPrivateLibCapacity(Long bizId,
            Map<String, Long> userNum2IdMap, Map<Long, List<Long>> userId2LeadsIdsMap,
            List<LeadsLib> leadsLibs, ReleaseConf releaseConf) {
        Map<Long, Integer> userIdTempLibBindingCountMap = leadsBindingInfoMapper
                .getBindingCountByUserIds(bizId, userNum2IdMap.values(), LeadsType.TEMP_LIB.getValue());
        Map<Long, Integer> userIdPriLibBindingCountMap = leadsBindingInfoMapper
                .getBindingCountByUserIds(bizId, userNum2IdMap.values(), LeadsType.PRIVATE_LIB.getValue());

        Map<Long, Integer> leadsId2LeadsTypeMap = leadsLibs.stream()
                .collect(Collectors.toMap(LeadsLib::getId, LeadsLib::getCustomerType));
        for (Map.Entry<String, Long> entry : userNum2IdMap.entrySet()) {
            Long userId = entry.getValue();
            if (CollectionUtils.isEmpty(userId2LeadsIdsMap.get(userId))) {
                continue;
            }
            List<Long> userLeadsIds = userId2LeadsIdsMap.get(userId);
            List<Long> userPriLeadsIds = Lists.newArrayList();
            List<Long> userTempLeadsIds = Lists.newArrayList();
            for (Long userLeadsId : userLeadsIds) {
                // Private leads count against the private quota; every other type counts against
                // the temp quota.
                if (LeadsType.PRIVATE_LIB.getValue() == leadsId2LeadsTypeMap.get(userLeadsId)) {
                    userPriLeadsIds.add(userLeadsId);
                } else {
                    userTempLeadsIds.add(userLeadsId);
                }
            }
            Integer tempBindingCount = userIdTempLibBindingCountMap.getOrDefault(userId, 0);
            int tempRemainCapacity = releaseConf.getTmpLibMaxCapacity() - tempBindingCount;
            // Negative room becomes zero so the error message reports 0.
            tempRemainCapacity = Math.max(tempRemainCapacity, 0);

            Integer priBindingCount = userIdPriLibBindingCountMap.getOrDefault(userId, 0);
            int priRemainCapacity = releaseConf.getPrivateLibMaxCapacity() - priBindingCount;
            priRemainCapacity = Math.max(priRemainCapacity, 0);

            // Temp is checked before private, so a member short on both reports the temp shortage.
            if (CollectionUtils.isNotEmpty(userTempLeadsIds)
                    && tempRemainCapacity < userTempLeadsIds.size()) {
                UserSimpleInfo userSimpleInfo = userService.getById(entry.getValue());
                String username = ObjectUtils.isEmpty(userSimpleInfo) ? "" : userSimpleInfo.getName();
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, String.format(
                        "抱歉，%s当前%s剩余库容量%d个，库容不足", username, LeadsType.TEMP_LIB
                        .getDesc(), tempRemainCapacity));

            }

            if (CollectionUtils.isNotEmpty(userPriLeadsIds)
                    && priRemainCapacity < userPriLeadsIds.size()) {
                UserSimpleInfo userSimpleInfo = userService.getById(entry.getValue());
                String username = ObjectUtils.isEmpty(userSimpleInfo) ? "" : userSimpleInfo.getName();
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, String.format(
                        "抱歉，%s当前%s剩余库容量%d个，库容不足", username,
                        LeadsType.PRIVATE_LIB.getDesc(), priRemainCapacity));
            }
        }
    }

    /**
     * Common binding step: deletes the source rows matching fromLeadsType, inserts binding rows
     * for bindingUserId in toLeadsType, then writes one transfer log; a source type with no branch
     * below deletes nothing.
     */
    public void doBinding(Long bindingUserId, List<Long> leadsIds, CurrentUserInfo userInfo,
                          Map<Long, Long> leadsIdStageIdMap,
                          Map<Long, String> stageId2NameMap,
                          ReleaseConf releaseConf, Integer fromLeadsType, Integer toLeadsType, OperatorType operatorType) {

        if (fromLeadsType == LeadsType.PUBLIC_LIB.getValue()) {
            publicLibMapper.delete(Wrappers.<PublicLib>query().eq("biz_id", userInfo.getBizId()).in("leads_id", leadsIds));
        } else if (fromLeadsType == LeadsType.TEMP_LIB.getValue() ||
                fromLeadsType == LeadsType.PRIVATE_LIB.getValue()) {
            leadsBindingInfoMapper.delete(Wrappers.<LeadsBindingInfo>query().eq("biz_id", userInfo.getBizId()).in("leads_id", leadsIds));
        } else if (fromLeadsType == LeadsType.ABANDON_LIB.getValue()) {
            abandonLibMapper.delete(Wrappers.<AbandonLib>query().eq("biz_id", userInfo.getBizId()).in("leads_id", leadsIds));
        } else if (fromLeadsType == LeadsType.DEPT_LIB.getValue()) {
            deptLibMapper.delete(Wrappers.<DeptLib>query().eq("biz_id", userInfo.getBizId()).in("leads_id", leadsIds));
        }
        // Binding rows and the transfer log share this timestamp, which is taken here rather than
        // from the caller's curDate.
        Date operatorTime = new Date();
        // 1. 更新对应客户到客户的绑定信息
        saveBindingInfoList(leadsIds, leadsIdStageIdMap,
                stageId2NameMap, userInfo, operatorTime, bindingUserId, releaseConf, toLeadsType);
        // 2. 增加客户转移记录
        LeadsTransferLogReqDto leadsTransferLogReqDto = LeadsTransferLogReqDto.builder()
                .leadsIds(leadsIds)
                .fromLeadsType(fromLeadsType)
                .toLeadsType(toLeadsType)
                .toBindingUserId(bindingUserId)
                .operatorType(operatorType)
                .build();

        // The log names the new binding user and the given operator type for all lead ids.
        leadsTransferLogService.saveTransferLogList(leadsTransferLogReqDto, userInfo, operatorTime);
    }

    /**
     * Returns null for an empty list; otherwise every num must resolve to a user inside the
     * caller's managed set.
     */
    private Map<String, Long> getUserNum2IdMap(List<String> bindingUserNums) {
        if (CollectionUtils.isEmpty(bindingUserNums)) {
            return null;
        }
        List<UserSimpleInfo> userInfoList = userService.getUserInfoByNums(bindingUserNums);
        // A num that matches no user makes the sizes differ and rejects the request.
        if (CollectionUtils.isEmpty(userInfoList) || userInfoList.size() != bindingUserNums.size()) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "有转移成员不存在");
        }
        // 校验成员是否在管辖范围内
        Set<Long> manageUserIds = userRoleCommonService.getManageUserIds();
        Set<Long> bindingUserIds =
                userInfoList.stream().map(UserSimpleInfo::getId).collect(Collectors.toSet());
        // An empty managed set rejects any member list.
        if (CollectionUtils.isEmpty(manageUserIds) || !manageUserIds.containsAll(bindingUserIds)) {
            log.warn("当前用户manageUserIds:{},bindingUserIds:{}", manageUserIds, bindingUserIds);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "有转移的成员不在管辖范围内");
        }
        // Keyed by member num so buildAllocData can map request nums to ids.
        return userInfoList.stream()
                .collect(Collectors.toMap(UserSimpleInfo::getNum, UserSimpleInfo::getId));
    }

    /**
     * Returns null for an empty list; otherwise every num must resolve to a node inside the
     * caller's managed nodes.
     */
    private Map<String, Long> getDeptNum2IdMap(Long bizId, List<String> bindingDeptNums) {
        if (CollectionUtils.isEmpty(bindingDeptNums)) {
            return null;
        }
        Map<String, Long> deptNum2IdMap = nodeService.getIdByNums(bizId, bindingDeptNums);
        // A missing department makes the map smaller than the request and rejects it.
        if (MapUtils.isEmpty(deptNum2IdMap) || deptNum2IdMap.size() != bindingDeptNums.size()) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "有转移的部门不存在");
        }
        // 校验部门角色
        Set<Long> bindingDeptIds = Sets.newHashSet();
        deptNum2IdMap.forEach((k, v) -> bindingDeptIds.add(v));
        Set<Long> manageDeptIds = userRoleCommonService.getManageNodeIds();

        if (CollectionUtils.isEmpty(manageDeptIds) || !manageDeptIds.containsAll(bindingDeptIds)) {
            log.warn("当前用户manageDeptIds:{},bindingDeptIds:{}", manageDeptIds, bindingDeptIds);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "有转移的部门不在管辖范围内");
        }
        return deptNum2IdMap;
    }

    /**
     * Builds one binding row per lead for bindingUserId, with days from each lead's stage, updates
     * LeadsLib, and inserts all rows in one batch at the end.
     */
    private void saveBindingInfoList(List<Long> leadsIds, Map<Long, Long> leadsIdStageIdMap,
                                     Map<Long, String> stageId2NameMap, CurrentUserInfo currentUserInfo,
                                     Date operatorTime, Long bindingUserId, ReleaseConf releaseConf,
                                     Integer toLibType) {
        // An empty stage map returns with nothing written.
        if (null == leadsIdStageIdMap || leadsIdStageIdMap.isEmpty()) {
            return;
        }
        List<LeadsBindingInfo> leadsBindingInfoList = Lists
                .newArrayListWithExpectedSize(leadsIdStageIdMap.size());

        // One lookup gives the binding department shared by every row in this call.
        UserSimpleInfo userSimpleInfo = userService.getById(bindingUserId);
        Long bindingDeptId = userSimpleInfo.getNodeId();
        for (Long leadsId : leadsIds) {
            Long stageId = leadsIdStageIdMap.get(leadsId);
            String stageName = stageId2NameMap.get(stageId);
            // Maximum and remaining days start equal; the limit comes from the lead's stage name
            // and the release configuration.
            int maxBindingDays =
                    jyxbStageService.getMaxBindingDaysByStageName(stageName, releaseConf);
            LeadsBindingInfo leadsBindingInfo = LeadsBindingInfo.builder()
                    .num(idGen.getNum())
                    .bizId(currentUserInfo.getBizId())
                    .corpId(currentUserInfo.getCorpId())
                    .leadsId(leadsId)
                    .customerType(toLibType)
                    .bindingTime(operatorTime)
                    .bindingUserId(bindingUserId)
                    .bindingDeptId(bindingDeptId)
                    .stageId(stageId)
                    .maxBindingDays(maxBindingDays)
                    .remainBindingDays(maxBindingDays)
                    .createBy(currentUserInfo.getId())
                    .updateBy(currentUserInfo.getId())
                    .createTime(operatorTime)
                    .updateTime(operatorTime)
                    .build();
            // LeadsLib is updated per lead to the binding member, their department and the target
            // type.
            leadsBindingInfoList.add(leadsBindingInfo);
            // 需要更新leads_lib
            leadsLibService.updateBindInfo(leadsId, bindingUserId, bindingDeptId, operatorTime,
                    LeadsType.getType(toLibType));
        }
        leadsBindingInfoMapper.insertList(leadsBindingInfoList);
    }

    /**
     * Writes a transfer log with no target user (-1), attaching the per-lead source map only when
     * it is non-empty.
     */
    private void addSaveTransferLog(String reason, Date operateDate, CurrentUserInfo userInfo,
                                    Collection<Long> leadsIds, int fromLibType, int toLibType,
                                    Map<Long, Long> fromLeadsId2BindingUserIdMap, OperatorType operatorType) {
        LeadsTransferLogReqDto leadsTransferLogReqDto = LeadsTransferLogReqDto.builder()
                // 记录所有请求
                .leadsIds(leadsIds)
                .fromLeadsType(fromLibType)
                .toLeadsType(toLibType)
                .toBindingUserId(-1L)
                .operatorType(operatorType)
                .reason(reason)
                .build();
        if (MapUtils.isNotEmpty(fromLeadsId2BindingUserIdMap)) {
            leadsTransferLogReqDto.setFromLeadsUserIdMap(fromLeadsId2BindingUserIdMap);
        }
        leadsTransferLogService.saveTransferLogList(leadsTransferLogReqDto, userInfo, operateDate);
    }

    /**
     * The given userId becomes lastBindingUserId and the time becomes lastReleaseTime, the two
     * fields bind checks for its re-binding limit.
     */
    private PublicLib buildPublicLib(Long leadsId, int fromLibType, Long bizId, String corpId,
                                     Long userId, Date curDate) {
        PublicLib publicLib = new PublicLib();
        publicLib.setNum(idGen.getNum());
        publicLib.setBizId(bizId);
        publicLib.setCorpId(corpId);
        publicLib.setLeadsId(leadsId);
        publicLib.setFromLibType(fromLibType);
        publicLib.setLastBindingUserId(userId);
        publicLib.setLastReleaseTime(curDate);
        publicLib.setCreateBy(userId);
        publicLib.setCreateTime(curDate);
        publicLib.setUpdateBy(userId);
        publicLib.setUpdateTime(curDate);
        return publicLib;
    }

    /**
     * Builds a department row; binding days are -1 when the configuration is null or department
     * release is off, otherwise deptRelease for both counts.
     */
    private DeptLib buildDeptLib(Long bizId, String corpId, Long userId, Long leadsId,
                                 Long deptId, Date curDate, ReleaseConf releaseConf) {
        DeptLib deptLib = new DeptLib();
        deptLib.setBizId(bizId);
        deptLib.setNum(idGen.getNum());
        deptLib.setLeadsId(leadsId);
        deptLib.setDeptId(deptId);
        deptLib.setCorpId(corpId);
        if (releaseConf == null || releaseConf.getOpenDeptRelease() == 0) {
            deptLib.setMaxBindingDays(-1);
            deptLib.setRemainBindingDays(-1);
        } else {
            deptLib.setMaxBindingDays(releaseConf.getDeptRelease());
            deptLib.setRemainBindingDays(releaseConf.getDeptRelease());
        }
        deptLib.setOperatorId(userId);
        deptLib.setOperatorTime(curDate);
        deptLib.setCreateBy(userId);
        deptLib.setUpdateBy(userId);
        deptLib.setCreateTime(curDate);
        deptLib.setUpdateTime(curDate);
        return deptLib;
    }

    /**
     * lastBindingUserId is what bind compares with the caller when the abandon re-binding
     * restriction is on.
     */
    private AbandonLib buildAbandonLib(Long bizId, String corpId, Long leadsId, Integer fromLibType, Long fromLibId,
                                       Long bindingUserId, String releaseReason, Long opUserId, Date opDate) {
        AbandonLib abandonLib = new AbandonLib();
        abandonLib.setNum(idGen.getNum());
        abandonLib.setBizId(bizId);
        abandonLib.setCorpId(corpId);
        abandonLib.setLeadsId(leadsId);
        abandonLib.setFromLibType(fromLibType);
        abandonLib.setFromLibId(fromLibId);
        abandonLib.setLastBindingUserId(bindingUserId);
        abandonLib.setAbandonReason(releaseReason);
        abandonLib.setCreateBy(opUserId);
        abandonLib.setCreateTime(opDate);
        abandonLib.setUpdateBy(opUserId);
        abandonLib.setUpdateTime(opDate);
        return abandonLib;
    }
}
