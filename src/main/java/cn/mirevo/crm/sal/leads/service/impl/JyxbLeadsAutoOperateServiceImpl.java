/*
 * Allocates a newly arrived lead to an adviser or a department, and releases leads whose binding
 * has run out. systemAlloc rejects leads that are already allocated and picks a route by the
 * channel's name. The three configured channel lists send a lead to an adviser's temporary library
 * through allocToTempLib, and each of those routes falls back to normalOrSpecialDateAlloc. That
 * method rotates through department ids stored in Redis, or uses the default department.
 * systemRelease runs two threads that page through department-library rows and personal bindings
 * 200 at a time and move them onward; updateRemainReleaseDays counts the remaining days down.
 * System actions use -1 as the operator id.
 */
package cn.mirevo.crm.sal.leads.service.impl;

import cn.mirevo.crm.common.dto.conf.ReleaseConf;
import cn.mirevo.crm.common.dto.transfer.LeadsTransferLogReqDto;
import cn.mirevo.crm.common.enums.AllocType;
import cn.mirevo.crm.common.enums.DeleteBindingType;
import cn.mirevo.crm.common.enums.JyxbOperatorType;
import cn.mirevo.crm.common.enums.LeadsStatus;
import cn.mirevo.crm.common.enums.LeadsType;
import cn.mirevo.crm.common.enums.OperatorType;
import cn.mirevo.crm.common.utils.DateUtil;
import cn.mirevo.crm.common.utils.IdGen;
import cn.mirevo.crm.common.utils.RedisDistributedLock;
import cn.mirevo.crm.dal.jyxb.entity.TCustomerDistribute;
import cn.mirevo.crm.dal.jyxb.entity.UserParentBasicInfo;
import cn.mirevo.crm.dal.jyxb.entity.UserScholarBasicInfo;
import cn.mirevo.crm.dal.jyxb.mapper.TCustomerDistributeMapper;
import cn.mirevo.crm.dal.jyxb.mapper.UserParentBasicInfoMapper;
import cn.mirevo.crm.dal.jyxb.mapper.UserScholarBasicInfoMapper;
import cn.mirevo.crm.dal.leads.entity.DeptLib;
import cn.mirevo.crm.dal.leads.entity.LeadsBindingInfo;
import cn.mirevo.crm.dal.leads.entity.LeadsLib;
import cn.mirevo.crm.dal.leads.entity.PublicLib;
import cn.mirevo.crm.dal.leads.mapper.DeptLibMapper;
import cn.mirevo.crm.dal.leads.mapper.LeadsBindingInfoMapper;
import cn.mirevo.crm.dal.leads.mapper.LeadsLibMapper;
import cn.mirevo.crm.dal.leads.mapper.PublicLibMapper;
import cn.mirevo.crm.dal.teacher.entity.Teacher;
import cn.mirevo.crm.dal.teacher.mapper.TeacherMapper;
import cn.mirevo.crm.dal.util.BizTableContext;
import cn.mirevo.crm.sal.conf.service.SysConfigService;
import cn.mirevo.crm.sal.follow.service.JyxbCustomerTrendService;
import cn.mirevo.crm.sal.leads.dto.BindingRecordDto;
import cn.mirevo.crm.sal.leads.dto.resp.AutoAllocResultResp;
import cn.mirevo.crm.sal.leads.service.CustomerSyncService;
import cn.mirevo.crm.sal.leads.service.JyxbLeadsAutoOperateService;
import cn.mirevo.crm.sal.leads.service.JyxbStageService;
import cn.mirevo.crm.sal.leads.service.LeadsBindingRecordEsService;
import cn.mirevo.crm.sal.leads.service.LeadsLibService;
import cn.mirevo.crm.sal.transfer.service.LeadsBindingInfoService;
import cn.mirevo.crm.sal.transfer.service.LeadsTransferLogService;

import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.google.common.base.Functions;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.scrm.common.dto.CurrentUserInfo;
import com.kuaike.scrm.common.service.NodeService;
import com.kuaike.scrm.common.service.ScrmChannelService;
import com.kuaike.scrm.common.service.ScrmUserService;
import com.kuaike.scrm.common.service.dto.resp.BizSimpleDto;
import com.kuaike.scrm.common.service.dto.resp.ChannelDto;
import com.kuaike.scrm.common.service.dto.resp.NodeSimpleInfoRespDto;
import com.kuaike.scrm.common.service.dto.resp.UserSimpleInfo;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;

/**
 * @description 线索的系统自动分配与系统自动释放
 */
@Service
public class JyxbLeadsAutoOperateServiceImpl implements JyxbLeadsAutoOperateService {
    private static final Logger log = LoggerFactory.getLogger(JyxbLeadsAutoOperateServiceImpl.class);
    @Resource
    private JyxbCustomerTrendService jyxbCustomerTrendService;
    @Resource
    private SysConfigService sysConfigService;
    @Resource
    private LeadsTransferLogService leadsTransferLogService;
    @Resource
    private LeadsLibService leadsLibService;
    /**
     * Raw template that holds two kinds of values: the per-channel lists of department ids, and
     * the round-robin counters that getIndex reads and advances.
     */
    @Resource
    private RedisTemplate redisTemplate;
    /**
     * Guards each round-robin counter, so that two concurrent allocations cannot read the same
     * index and give both leads the same department.
     */
    @Resource
    private RedisDistributedLock distributedLock;
    @Resource
    private IdGen idGen;
    @Resource
    private NodeService nodeService;
    @Resource
    private LeadsBindingInfoService leadsBindingInfoService;
    @Resource
    private ScrmUserService scrmUserService;
    @Resource
    private ScrmChannelService scrmChannelService;
    @Resource
    private JyxbStageService jyxbStageService;
    @Resource
    private CustomerSyncService customerSyncService;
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
    private TCustomerDistributeMapper tCustomerDistributeMapper;
    @Resource
    private UserParentBasicInfoMapper userParentBasicInfoMapper;
    @Resource
    private UserScholarBasicInfoMapper userScholarBasicInfoMapper;
    @Resource
    private TeacherMapper teacherMapper;
    /**
     * Fallback department. It is used when no Redis rule yields a department, and during personal
     * release when the bound adviser has no node.
     */
    @Value("${default.dept.id}")
    private Long defaultDeptId;
    /**
     * Comma-separated channel names, compared exactly against ChannelDto.getName(). The split does
     * not trim, so a space after a comma becomes part of the name and that entry would not match.
     */
    @Value("#{'${jyxb.directAllocToUser.channel}'.split(',')}")
    private List<String> directAllocToUserChannels;
    @Value("#{'${jyxb.indirectAllocToUser.channel}'.split(',')}")
    private List<String> indirectAllocToUserChannels;
    @Value("#{'${jyxb.teacherInviteChannel}'.split(',')}")
    private List<String> teacherInviteChannels;

    /**
     * Returns the allocation type and the target id, either a user id or a department id. Null
     * ids, unknown leads and already-allocated leads throw before anything is written. Every route
     * fills the response and then the lead is marked AUTO_ALLOC.
     */
    @Override
    public AutoAllocResultResp systemAlloc(Long leadsId) {
        //线索分配流程
        // step1: 判断线索当前的状态，已分配过的线索不再分配

        // step2：   根据渠道对应的分配规则，进行客户分配
        log.info("autoAlloc,leadsId:{}", leadsId);
        if (leadsId == null) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "请求参数不合法");
        }
        LeadsLib leadsLib = leadsLibMapper.selectById(leadsId);
        if (leadsLib == null) {
            log.error("根据leadsId:{}为查询到客户信息", leadsId);
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "请求参数不合法");
        }
        // A customerType of null, 0 or 1 counts as not yet allocated. For example, a value of 2
        // means the lead already sits in some library, so the call is rejected.
        if (leadsLib.getCustomerType() != null && leadsLib.getCustomerType() > 1) {
            log.warn("线索leadsId:{}已经在系统中分配了,customerType={}放弃系统自动分配", leadsId, leadsLib.getCustomerType());
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "线索已分配过，放弃分配");
        }

        Long bizId = leadsLib.getBizId();


        //获取要分配线索的渠道信息
        Long channelId = leadsLib.getChannelId();

        // The branch is chosen by the channel's name, not its id. If a name appears in more than
        // one list, the first match wins: direct, then indirect, then teacher invite.
        ChannelDto channelDto = scrmChannelService.getById(bizId, channelId);

        log.info("autoAlloc,leadsId:{},channelId:{}, channelName:{}", leadsId, channelId, channelDto.getName());
        AutoAllocResultResp autoAllocResultResp = new AutoAllocResultResp();
        if (directAllocToUserChannels.contains(channelDto.getName())) {
            // 直接分配给推广人对应的scrm用户
            directAllocToUser(leadsLib, autoAllocResultResp);
        } else if (indirectAllocToUserChannels.contains(channelDto.getName())) {
            // 间接分配给邀请人（家长）所绑定的顾问
            indirectAllocToUser(leadsLib, autoAllocResultResp);
        } else if (teacherInviteChannels.contains(channelDto.getName())) {
            // 分配给邀请老师所绑定的顾问
            allocToTeacherBindUser(leadsLib, autoAllocResultResp);

        } else {
            //其他渠道走正常或者特殊日期的分配
            normalOrSpecialDateAlloc(leadsLib, autoAllocResultResp);
        }
        // The status is written only after a route has finished. If a route throws, the lead keeps
        // its previous status.
        leadsLib.setStatus(LeadsStatus.AUTO_ALLOC.getValue());
        //更新状态
        leadsLibMapper.updateStatus(bizId, Collections.singletonList(leadsId), LeadsStatus.AUTO_ALLOC.getValue());
        return autoAllocResultResp;
    }

    /**
     * Follows mobile, then the distribute record's promotionUid, then the SCRM user whose wework
     * user id equals that uid. If the record, the uid or the user is missing, the lead goes to
     * department allocation instead. On success the lead goes to that user's temporary library and
     * the response is PRIVATE.
     */
    private void directAllocToUser(LeadsLib leadsLib, AutoAllocResultResp autoAllocResultResp) {
        Long leadsId = leadsLib.getId();
        String leadsMobile = leadsLib.getMobile();
        Long bizId = leadsLib.getBizId();
        log.info("directAllocToUser,leadsId:{},leadsMobile:{}", leadsId, leadsMobile);
        //获取该记录，并取出promotionUid
        TCustomerDistribute tCustomerDistribute = tCustomerDistributeMapper.selectByMobile(leadsMobile);
        if (tCustomerDistribute == null) {
            log.warn("根据手机号:{}从t_customer_distribute表中未查询到记录", leadsMobile);
            //走正常或者特殊日期的分配
            normalOrSpecialDateAlloc(leadsLib, autoAllocResultResp);
        } else {
            Long promotionUid = tCustomerDistribute.getPromotionUid();
            log.info("directAllocToUser,leadsMobile:{}对应的promotionUid:{}", leadsMobile, promotionUid);
            // A null or non-positive uid counts as absent. The return stops the method from going
            // on to the user lookup after the fallback has already allocated the lead.
            if (promotionUid == null || promotionUid <= 0) {
                log.warn("directAllocToUser,leadsMobile:{}对应的promotionUid不存在,走正常或特殊日期分配", leadsMobile);
                //走正常或者特殊日期的分配
                normalOrSpecialDateAlloc(leadsLib, autoAllocResultResp);
                return;
            }
            // 推广人对应的scrm用户信息
            UserSimpleInfo userSimpleInfo = scrmUserService.getSimpleInfoByWeworkUserId(bizId, promotionUid + "");
            log.info("directAllocToUser,promotionUid:{}对应的scrm userSimpleInfo:{}", promotionUid, userSimpleInfo);
            if (userSimpleInfo == null) {
                log.warn("根据promotionUid:{}在scrm中未查询到对应的user信息,走正常或特殊日期分配", promotionUid);
                //走正常或者特殊日期的分配
                normalOrSpecialDateAlloc(leadsLib, autoAllocResultResp);
                return;
            }
            allocToTempLib(leadsLib, userSimpleInfo);
            autoAllocResultResp.setAllocType(AllocType.PRIVATE);
            autoAllocResultResp.setAllocToId(userSimpleInfo.getId());
        }
    }


    /**
     * 分配给邀请人所绑定的顾问
     * <p>根据线索手机号从t_customer_distribute表中查询promotion_uid，找到邀请人（家长）的手机号，
     * 若邀请人在顾问的个人库中，则分配给该顾问；否则走正常或特殊日期分配</p>
     */
    private void indirectAllocToUser(LeadsLib leadsLib, AutoAllocResultResp autoAllocResultResp) {
        Long leadsId = leadsLib.getId();
        String leadsMobile = leadsLib.getMobile();
        Long bizId = leadsLib.getBizId();
        log.info("indirectAllocToUser,leadsId:{},leadsMobile:{}", leadsId, leadsMobile);
        //获取该记录，并取出promotionUid
        TCustomerDistribute tCustomerDistribute = tCustomerDistributeMapper.selectByMobile(leadsMobile);
        if (tCustomerDistribute == null) {
            log.warn("根据手机号:{}从t_customer_distribute表中未查询到记录", leadsMobile);
            //走正常或者特殊日期的分配
            normalOrSpecialDateAlloc(leadsLib, autoAllocResultResp);
        } else {
            Long promotionUid = tCustomerDistribute.getPromotionUid();
            log.info("indirectAllocToUser,leadsMobile:{}对应的promotionUid:{}", leadsMobile, promotionUid);
            if (promotionUid == null || promotionUid <= 0) {
                log.warn("indirectAllocToUser,leadsMobile:{}对应的promotionUid不存在,走正常或特殊日期分配", leadsMobile);
                //走正常或者特殊日期的分配
                normalOrSpecialDateAlloc(leadsLib, autoAllocResultResp);
                return;
            }

            // Here promotionUid is used as the primary key of the parent table, which gives the
            // inviter's mobile.
            UserParentBasicInfo userParentBasicInfo = userParentBasicInfoMapper.selectById(promotionUid);
            if (userParentBasicInfo == null) {
                log.warn("根据promotionUid:{}为查询到UserParentBasicInfo,走正常或特殊日期分配", promotionUid);
                //走正常或者特殊日期的分配
                normalOrSpecialDateAlloc(leadsLib, autoAllocResultResp);
                return;
            }
            // Looks up leads with the inviter's mobile within the same biz. Only the first result
            // is considered.
            List<LeadsLib> inviterLeadsLibs = leadsLibMapper.selectByMobile(bizId, userParentBasicInfo.getMobile());
            if (CollectionUtils.isEmpty(inviterLeadsLibs)) {
                log.warn("根据邀请人promotionUid:{},mobile:{}在crm系统中未找到记录,走正常或特殊日期分配",
                        promotionUid,
                        userParentBasicInfo.getMobile());
                //走正常或者特殊日期的分配
                normalOrSpecialDateAlloc(leadsLib, autoAllocResultResp);
                return;
            }
            LeadsLib inviterLeads = inviterLeadsLibs.get(0);
            // Allocation follows the inviter only when the inviter's lead is in one of the
            // personal library types. Any other type, such as a department or public library,
            // falls back.
            if (!LeadsType.personalLeadsTypes().contains(inviterLeads.getCustomerType())) {
                log.warn("邀请人mobile:{},leadsId:{}不在顾问的个人库中,走正常或特殊日期分配", userParentBasicInfo.getMobile(), inviterLeads.getId());
                //走正常或者特殊日期的分配
                normalOrSpecialDateAlloc(leadsLib, autoAllocResultResp);
                return;
            }
            // The target adviser is whoever is currently bound to the inviter's lead.
            UserSimpleInfo userSimpleInfo = scrmUserService.getById(inviterLeads.getBindingUserId());
            allocToTempLib(leadsLib, userSimpleInfo);
            autoAllocResultResp.setAllocType(AllocType.PRIVATE);
            autoAllocResultResp.setAllocToId(userSimpleInfo.getId());
        }
    }


    /**
     * 分配给邀请老师所绑定的顾问
     * <p>
     * 1、通过线索手机号，从t_customer_distribute表中查询promotion_uid；<br>
     * 2、通过promotion_uid，从user_scholar_basic_info表中找到老师手机号；<br>
     * 3、通过老师手机号找到老师，若老师在顾问的私有库中，则分配给该顾问；<br>
     * 任一步骤未找到，走正常或特殊日期分配
     *
     * @param leadsLib
     * @param autoAllocResultResp
     */
    private void allocToTeacherBindUser(LeadsLib leadsLib, AutoAllocResultResp autoAllocResultResp) {
        Long leadsId = leadsLib.getId();
        String leadsMobile = leadsLib.getMobile();
        log.info("allocToTeacherBindUser,leadsId:{},leadsMobile:{}", leadsId, leadsMobile);
        //获取该记录，并取出promotionUid
        TCustomerDistribute tCustomerDistribute = tCustomerDistributeMapper.selectByMobile(leadsMobile);
        if (tCustomerDistribute == null) {
            log.warn("根据手机号:{}从t_customer_distribute表中未查询到记录", leadsMobile);
            //走正常或者特殊日期的分配
            normalOrSpecialDateAlloc(leadsLib, autoAllocResultResp);
        } else {
            Long promotionUid = tCustomerDistribute.getPromotionUid();
            log.info("allocToTeacherBindUser,leadsMobile:{}对应的promotionUid:{}", leadsMobile, promotionUid);
            if (promotionUid == null || promotionUid <= 0) {
                log.warn("allocToTeacherBindUser,leadsMobile:{}对应的promotionUid不存在,走正常或特殊日期分配", leadsMobile);
                //走正常或者特殊日期的分配
                normalOrSpecialDateAlloc(leadsLib, autoAllocResultResp);
                return;
            }

            // In this route promotionUid is the key of the scholar table, and its mobile leads to
            // the teacher.
            UserScholarBasicInfo userScholarBasicInfo = userScholarBasicInfoMapper.selectById(promotionUid);
            log.info("allocToTeacherBindUser,promotionUid:{}对应的user_scholar_basic_info:{}", promotionUid, userScholarBasicInfo);
            if (userScholarBasicInfo == null) {
                log.warn("根据promotionUid:{}在user_scholar_basic_info表中未查询到记录,走正常或特殊日期分配", promotionUid);
                //走正常或者特殊日期的分配
                normalOrSpecialDateAlloc(leadsLib, autoAllocResultResp);
                return;
            }

            Teacher teacher = teacherMapper.selectByMobile(userScholarBasicInfo.getMobile());
            if (teacher == null) {
                log.warn("allocToTeacherBindUser,根据手机号:{}未查询到老师，走正常分配", userScholarBasicInfo.getMobile());
                //走正常或者特殊日期的分配
                normalOrSpecialDateAlloc(leadsLib, autoAllocResultResp);
                return;
            }

            // This check is stricter than the inviter route: only PRIVATE_LIB passes. The null
            // check comes first so that intValue() is never called on a null customer type.
            if (teacher.getCustomerType() == null || LeadsType.PRIVATE_LIB.getValue() != teacher.getCustomerType().intValue()) {
                log.warn("allocToTeacherBindUser,teacherMobile:{}未分配给顾问,走正常分配", teacher.getMobile());
                //走正常或者特殊日期的分配
                normalOrSpecialDateAlloc(leadsLib, autoAllocResultResp);
                return;
            }
            log.info("leadsMobile:{}对应的teacherMobile:{}对应的顾问id:{},走特殊渠道分配", leadsMobile, teacher.getMobile(), teacher.getBindingUserId());
            // The teacher's bound adviser receives the lead in their temporary library.
            UserSimpleInfo userSimpleInfo = scrmUserService.getById(teacher.getBindingUserId());
            allocToTempLib(leadsLib, userSimpleInfo);
            autoAllocResultResp.setAllocType(AllocType.PRIVATE);
            autoAllocResultResp.setAllocToId(userSimpleInfo.getId());
        }
    }

    /**
     * 分配到顾问的临时库
     *
     * @param leadsLib
     * @param userSimpleInfo
     */
    private void allocToTempLib(LeadsLib leadsLib, UserSimpleInfo userSimpleInfo) {
        // A single timestamp is shared by the binding row, the lead update and the binding record,
        // so all of them agree on the binding time.
        Date curDate = new Date();
        String stageName = jyxbStageService.getStageName(leadsLib.getBizId(), leadsLib.getStageId());
        //获取释放规则
        ReleaseConf releaseConf = sysConfigService.getReleaseConf(leadsLib.getBizId());
        // The binding period depends on the lead's stage name and the biz's release configuration.
        int maxBindingDays = jyxbStageService.getMaxBindingDaysByStageName(stageName, releaseConf);
        // remainBindingDays starts equal to maxBindingDays. updateRemainReleaseDays later counts
        // it down. createBy and updateBy are -1, the system operator id.
        LeadsBindingInfo leadsBindingInfo = LeadsBindingInfo.builder()
                .num(idGen.getNum())
                .bizId(leadsLib.getBizId())
                .corpId(leadsLib.getCorpId())
                .stageId(leadsLib.getStageId())
                .remark("")
                .leadsId(leadsLib.getId())
                .customerType(LeadsType.TEMP_LIB.getValue())
                .bindingTime(curDate)
                .bindingUserId(userSimpleInfo.getId())
                .bindingDeptId(userSimpleInfo.getNodeId())
                .maxBindingDays(maxBindingDays)
                .remainBindingDays(maxBindingDays)
                .followRateDays(-1)
                .followRateRemainDays(-1)
                .followStageUpdateRateDays(-1)
                .followStageUpdateRemainDays(-1)
                .createBy(-1L)
                .updateBy(-1L)
                .createTime(curDate)
                .updateTime(curDate)
                .build();
        // The binding row is inserted before the lead's own bind info is switched to TEMP_LIB with
        // the adviser's id and node.
        leadsBindingInfoMapper.insert(leadsBindingInfo);
        leadsLibService.updateBindInfo(leadsLib.getId(), userSimpleInfo.getId(), userSimpleInfo.getNodeId(), curDate, LeadsType.TEMP_LIB);

        jyxbCustomerTrendService.bind2User(leadsLib.getBizId(),
                Collections.singletonList(leadsLib.getId()),
                JyxbOperatorType.SYS_ALLOC,
                userSimpleInfo.getId(), null);
        // The sync passes the lead's current stage as both the old and the new stage, so only the
        // new owner changes.
        customerSyncService.syncStage(leadsLib.getBizId(),
                Collections.singletonList(leadsLib.getId()),
                leadsLib.getStageId(), "",
                leadsLib.getStageId(), "");
        BindingRecordDto bindingRecordDto =
                BindingRecordDto.buildBindingRecord(leadsLib.getBizId(),
                        leadsLib.getId(),
                        userSimpleInfo.getId(), curDate, LeadsType.TEMP_LIB.getValue());
        // Adds a binding record for the adviser, carrying the TEMP_LIB type and the same
        // timestamp.
        bindingRecordEsService.add(bindingRecordDto);
    }

    /**
     * 正常或特殊日期分配到部门公海库
     * <p>
     * 优先按照当天特殊日期的规则分配，规则key：special_date_alloc_bizId_当天时间戳_channelId；
     * 未命中则按照正常分配规则分配，规则key：normal_alloc_bizId_channelId；
     * 都未命中则分配到默认部门
     */
    private void normalOrSpecialDateAlloc(LeadsLib leadsLib, AutoAllocResultResp autoAllocResultResp) {
        Long deptId = null;
        Long channelId = leadsLib.getChannelId();
        Long bizId = leadsLib.getBizId();
        Long leadsId = leadsLib.getId();
        log.info("normalOrSpecialDateAlloc,leadsId:{},channelId:{}", leadsId, channelId);
        // With no channel id neither rule can be looked up, so the lead goes straight to the
        // default department.
        if (channelId != null) {
            //默认先按照特殊日期的规则分配
            //获取当天0点时间的时间戳
            long todayStartTime = DateUtil.getStartTime();

            //首先按照特殊日期的渠道的规则进行分配
            String ruleKey = "special_date_alloc_" + bizId + "_" + todayStartTime + "_" + channelId;
            String indexKey = "special_date_alloc_index_" + bizId + "_" + todayStartTime + "_" + channelId;
            // The rule value is read as a List<Long> of department ids. A missing key leaves
            // deptId null for the next step.
            Object obj = redisTemplate.opsForValue().get(ruleKey);
            if (obj != null) {
                List<Long> deptIds = (List<Long>) obj;
                // getIndex returns the stored counter and advances it. For example, with three
                // departments and counter 0, department [0] is chosen and the counter becomes 1.
                // With counter 2, department [2] is chosen and the counter resets to 0.
                int index = getIndex(indexKey, deptIds.size());
                deptId = deptIds.get(index);
                log.info("specialAlloc,leadsId:{},index:{},deptId:{}", leadsId, index, deptId);
            }

            //如果按照特殊日期的渠道的规则没分配到，就按照正常的渠道规则分配
            if (deptId == null) {
                ruleKey = "normal_alloc_" + bizId + "_" + channelId;
                indexKey = "normal_alloc_index_" + bizId + "_" + channelId;
                obj = redisTemplate.opsForValue().get(ruleKey);
                if (obj != null) {
                    List<Long> deptIds = (List<Long>) obj;
                    int index = getIndex(indexKey, deptIds.size());
                    deptId = deptIds.get(index);
                    log.info("normalAlloc,leadsId:{},index:{},deptId:{}", leadsId, index, deptId);
                }
            }
        }

        if (deptId == null) {
            //分配到默认部门
            deptId = defaultDeptId;
        }
        Date curDate = new Date();
        ReleaseConf releaseConf = sysConfigService.getReleaseConf(leadsLib.getBizId());
        // A synthetic system user with id -1, carrying the lead's biz and corp, used for the
        // department row and the transfer log.
        CurrentUserInfo userInfo = new CurrentUserInfo();
        userInfo.setBizId(leadsLib.getBizId());
        userInfo.setCorpId(leadsLib.getCorpId());
        userInfo.setId(-1L);
        DeptLib deptLib = buildDeptLib(curDate, leadsId, deptId, userInfo, releaseConf);
        // The department-library row gets its binding days from buildDeptLib, which uses the
        // release configuration.
        deptLibMapper.insert(deptLib);
        // Logs the move from the plain LEADS state into DEPT_LIB, with no bound user (-1).
        LeadsTransferLogReqDto leadsTransferLogReqDto = LeadsTransferLogReqDto.builder()
                .leadsIds(Lists.newArrayList(leadsId))
                .fromLeadsType(LeadsType.LEADS.getValue())
                .toLeadsType(LeadsType.DEPT_LIB.getValue())
                .toBindingUserId(-1L)
                .operatorType(OperatorType.JYXB_SYS_ALLOC)
                .reason("")
                .build();
        leadsTransferLogService.saveTransferLogList(leadsTransferLogReqDto, userInfo, curDate);
        jyxbCustomerTrendService.bind2Dept(leadsLib.getBizId(), leadsId, JyxbOperatorType.SYS_ALLOC, deptId, -1L);
        // The lead is bound to the department with no user. The user id -1 marks that no adviser
        // owns it.
        leadsLibService.updateBindInfo(leadsId, -1L, deptId, curDate, LeadsType.DEPT_LIB);

        customerSyncService.syncStage(leadsLib.getBizId(),
                Collections.singletonList(leadsLib.getId()),
                leadsLib.getStageId(), "",
                leadsLib.getStageId(), "");
        // The response reports DEPARTMENT and the department that was finally chosen, including
        // the default department.
        autoAllocResultResp.setAllocType(AllocType.DEPARTMENT);
        autoAllocResultResp.setAllocToId(deptId);

        BindingRecordDto bindingRecordDto =
                BindingRecordDto.buildBindingRecord(bizId, leadsId, deptId, curDate,
                        LeadsType.DEPT_LIB.getValue());
        bindingRecordEsService.add(bindingRecordDto);
    }


    /**
     * Runs department release and personal release in two parallel threads and returns only after
     * both have finished. Each thread stops at its first exception, which is logged with the last
     * processed id.
     */
    @Override
    public void systemRelease(BizSimpleDto bizSimpleDto) {
        //1.部门公海库按照释放规则释放到上级部门公海库或公海库
        //2.临时库、私有库、成交库按照开启了释放规则的阶段释放到部门公海库

        Long bizId = bizSimpleDto.getId();
        // One system user is shared by both threads; neither thread changes it.
        CurrentUserInfo userInfo = new CurrentUserInfo();
        userInfo.setBizId(bizId);
        userInfo.setCorpId(bizSimpleDto.getCorpId());
        userInfo.setId(-1L);
        ReleaseConf releaseConf = sysConfigService.getReleaseConf(bizId);
        log.info("systemRelease,releaseConf:{}", releaseConf);

        //是否开启部门公海库释放规则
        Integer openDeptRelease = releaseConf.getOpenDeptRelease();

        //获取开启了临时库/私海库释放规则的阶段ids
        Set<Long> stageIds = jyxbStageService.openReleaseRuleStageIds(bizId, releaseConf);
        log.info("开启了释放规则的stageIds:{},bizId:{}", stageIds, bizId);
        // The count of 2 matches the two threads. Each thread counts down after its try/catch, so
        // an exception inside the loop cannot leave the wait blocked.
        CountDownLatch countDownLatch = new CountDownLatch(2);
        //部门公海库释放
        new Thread(() -> {
            // Each thread sets the biz id in BizTableContext before its mapper calls and clears it
            // when it ends.
            BizTableContext.putBizId(bizId);
            Long maxId = 0L;
            log.info("systemRelease,openDeptRelease:{}", openDeptRelease);
            // Department release runs only when openDeptRelease is exactly 1. Null or any other
            // value skips it, and the latch is still counted down.
            if (NumberUtils.INTEGER_ONE.equals(openDeptRelease)) {
                try {
                    List<DeptLib> deptLibs = deptLibMapper.selectNeedReleaseRecordByParams(maxId, 200);
                    while (CollectionUtils.isNotEmpty(deptLibs)) {
                        doSystemReleaseDept(deptLibs, userInfo);
                        // Paging by id: each next query gets the id of the last row of the batch
                        // just processed, 200 rows at a time, until a query returns nothing.
                        maxId = deptLibs.get(deptLibs.size() - 1).getId();
                        deptLibs = deptLibMapper.selectNeedReleaseRecordByParams(maxId, 200);
                    }
                } catch (Exception ex) {
                    log.error("maxId:{},释放商户部门公海的客户失败:", maxId, ex);
                }
            }
            countDownLatch.countDown();
            BizTableContext.clear();
        }).start();


        //临时库、私有库、成交库释放
        new Thread(() -> {
            BizTableContext.putBizId(bizId);
            Long maxId = 0L;
            // Personal release is skipped when no stage has a release rule turned on.
            if (CollectionUtils.isNotEmpty(stageIds)) {
                try {
                    List<LeadsBindingInfo> leadsBindingInfos =
                            leadsBindingInfoMapper.selectNeedReleaseRecordByParams(maxId, stageIds, 200);
                    while (CollectionUtils.isNotEmpty(leadsBindingInfos)) {
                        // Each batch is released before the next query, and the next query starts
                        // after the last id of this batch.
                        doSystemReleasePersonal(leadsBindingInfos, userInfo);
                        //释放完之后在查询
                        maxId = leadsBindingInfos.get(leadsBindingInfos.size() - 1).getId();
                        leadsBindingInfos = leadsBindingInfoMapper.selectNeedReleaseRecordByParams(maxId, stageIds, 200);
                    }
                } catch (Exception ex) {
                    log.error("maxId:{},释放临时库私有库成交库的客户失败:", maxId, ex);
                }
            }
            countDownLatch.countDown();
            BizTableContext.clear();
        }).start();

        // If the wait is interrupted, the method logs and returns while the threads may still be
        // running.
        try {
            //等待两个任务执行结束
            countDownLatch.await();
        } catch (InterruptedException e) {
            log.error("systemRelease,等待任务执行完失败:", e);
        }
    }

    /**
     * Each call lowers the remaining days by one for one library type of this biz: temporary,
     * private and contract bindings, then department-library rows. A release run then picks up the
     * expired ones.
     */
    @Override
    public void updateRemainReleaseDays(Long bizId) {
        //针对临时库，个人库，成交库，部门公海库的剩余天数进行减1操作
        leadsBindingInfoMapper.decreaseOneMaxBindingRemain(bizId, LeadsType.TEMP_LIB.getValue());
        leadsBindingInfoMapper.decreaseOneMaxBindingRemain(bizId, LeadsType.PRIVATE_LIB.getValue());
        leadsBindingInfoMapper.decreaseOneMaxBindingRemain(bizId, LeadsType.CONTRACT_LIB.getValue());
        deptLibMapper.decreaseOneMaxBindingRemain(bizId);
    }

    // 在分布式锁内轮询取下标，并把下一次的下标写回redis
    private int getIndex(String redisKey, int deptIdSize) {
        // The lock key is the counter key itself, so each round-robin sequence has its own lock.
        distributedLock.lock(redisKey, "", 3, 60, 3000);
        try {
            int index = (int) redisTemplate.opsForValue().get(redisKey);
            // The counter wraps at the list size. For example, with size 2, index 0 stores 1 and
            // index 1 stores 0, so the departments alternate.
            if (index < (deptIdSize - 1)) {
                redisTemplate.opsForValue().set(redisKey, index + 1);
            } else {
                redisTemplate.opsForValue().set(redisKey, 0);
            }
            return index;
        } finally {
            // Unlocking in finally releases the lock even if a Redis read or write throws.
            distributedLock.unlock(redisKey);
        }
    }


    /**
     * 部门公海库释放
     * 父节点不是根节点时释放到父部门的部门公海库，否则释放到公海库
     *
     * @param deptLibs
     * @param userInfo
     */
    private void doSystemReleaseDept(List<DeptLib> deptLibs, CurrentUserInfo userInfo) {
        if (CollectionUtils.isEmpty(deptLibs)) {
            return;
        }
        Stopwatch stopwatch = Stopwatch.createStarted();

        // These lead ids are used below for the bulk delete and for closing binding records.
        List<Long> leadsIds = deptLibs.stream()
                .map(DeptLib::getLeadsId)
                .collect(Collectors.toList());

        //线索id和所在部门id的对应关系
        Map<Long, Long> leadsId2DeptIdMap = deptLibs.stream().collect(Collectors.toMap(DeptLib::getLeadsId, DeptLib::getDeptId));

        //获取部门id和部门信息的对应关系
        List<NodeSimpleInfoRespDto> nodeSimpleInfoRespDtos = nodeService.getNodeIdWithParentNodeIds(userInfo.getBizId(), leadsId2DeptIdMap.values());
        // Keys the node information by node id, so each lead's department can be checked for its
        // parent.
        Map<Long, NodeSimpleInfoRespDto> nodeId2NodeRespDtoMap = nodeSimpleInfoRespDtos.stream().collect(Collectors.toMap(NodeSimpleInfoRespDto::getNodeId, Functions.identity()));

        //先直接删除
        deptLibMapper.delete(Wrappers.<DeptLib>query().eq("biz_id", userInfo.getBizId()).in("leads_id", leadsIds));

        //获取释放规则
        ReleaseConf releaseConf = sysConfigService.getReleaseConf(userInfo.getBizId());

        List<PublicLib> newPublicLibList = Lists.newArrayList();
        Map<Long, Long> release2PublicLibLeadsId2DeptIdMap = Maps.newHashMap();
        List<DeptLib> newDeptLibList = Lists.newArrayList();
        Map<Long, Long> release2DeptLibLeadsId2DeptIdMap = Maps.newHashMap();
        Date operateTime = new Date();
        List<BindingRecordDto> bindingRecordDtos = Lists.newArrayList();

        // The target is chosen per lead. For example, a lead in department 12 whose node is
        // missing, whose parent is the root, or whose parent id is null or 0 goes to the public
        // library. If department 12's parent is 7, a new department row for 7 is created instead.
        for (Map.Entry<Long, Long> entry : leadsId2DeptIdMap.entrySet()) {
            long leadsId = entry.getKey();
            long deptId = entry.getValue();
            NodeSimpleInfoRespDto nodeSimpleInfoRespDto = nodeId2NodeRespDtoMap.get(deptId);
            //如果父节点是根节点直接转入公海库，不是则转入父部门的部门公海库
            if (nodeSimpleInfoRespDto == null || Boolean.TRUE.equals(nodeSimpleInfoRespDto.getPNodeIsRoot())
                    || nodeSimpleInfoRespDto.getPNodeId() == null || nodeSimpleInfoRespDto.getPNodeId().longValue() == 0L) {
                release2PublicLibLeadsId2DeptIdMap.put(leadsId, deptId);
                PublicLib publicLib = buildPublicLib(operateTime, leadsId, userInfo);
                newPublicLibList.add(publicLib);
                leadsLibService.updateBindInfo(leadsId, -1L, -1L, operateTime, LeadsType.PUBLIC_LIB);
                jyxbCustomerTrendService.release2PublicLib(userInfo.getBizId(), leadsId, JyxbOperatorType.SYSTEM_RELEASE, null, deptId, null, "系统释放");
                BindingRecordDto bindingRecordDto = BindingRecordDto.buildBindingRecord(userInfo.getBizId(), leadsId, -1L, operateTime, LeadsType.PUBLIC_LIB.getValue());
                bindingRecordDtos.add(bindingRecordDto);
            } else { //否则转入上一级节点对应的部门公海库
                release2DeptLibLeadsId2DeptIdMap.put(leadsId, deptId);
                long pNodeId = nodeSimpleInfoRespDto.getPNodeId();
                DeptLib deptLib = buildDeptLib(operateTime, leadsId, pNodeId, userInfo, releaseConf);
                newDeptLibList.add(deptLib);
                leadsLibService.updateBindInfo(leadsId, -1L, pNodeId, operateTime, LeadsType.DEPT_LIB);
                jyxbCustomerTrendService.release2DeptLib(userInfo.getBizId(), leadsId, JyxbOperatorType.SYSTEM_RELEASE, null, deptId, pNodeId, null, "系统释放");
                BindingRecordDto bindingRecordDto = BindingRecordDto.buildBindingRecord(userInfo.getBizId(), leadsId, pNodeId, operateTime, LeadsType.DEPT_LIB.getValue());
                bindingRecordDtos.add(bindingRecordDto);
            }
        }

        // Rows are inserted in bulk after the loop. In the transfer log, fromLeadsUserIdMap
        // carries the department each lead came from, not a user.
        if (CollectionUtils.isNotEmpty(newPublicLibList)) {
            publicLibMapper.insertList(newPublicLibList);

            LeadsTransferLogReqDto leadsTransferLogReqDto = LeadsTransferLogReqDto.builder()
                    .leadsIds(release2PublicLibLeadsId2DeptIdMap.keySet())
                    .fromLeadsType(LeadsType.DEPT_LIB.getValue())
                    .fromLeadsUserIdMap(release2PublicLibLeadsId2DeptIdMap)
                    .toLeadsType(LeadsType.PUBLIC_LIB.getValue())
                    .toBindingUserId(-1L)
                    .operatorType(OperatorType.JYXB_RELEASE)
                    .build();
            leadsTransferLogService.saveTransferLogList(leadsTransferLogReqDto, userInfo, operateTime);
        }
        if (CollectionUtils.isNotEmpty(newDeptLibList)) {
            deptLibMapper.insertBatch(newDeptLibList);

            LeadsTransferLogReqDto leadsTransferLogReqDto = LeadsTransferLogReqDto.builder()
                    .leadsIds(release2DeptLibLeadsId2DeptIdMap.keySet())
                    .fromLeadsType(LeadsType.DEPT_LIB.getValue())
                    .fromLeadsUserIdMap(release2DeptLibLeadsId2DeptIdMap)
                    .toLeadsType(LeadsType.DEPT_LIB.getValue())
                    .toBindingUserId(-1L)
                    .operatorType(OperatorType.JYXB_RELEASE)
                    .build();
            leadsTransferLogService.saveTransferLogList(leadsTransferLogReqDto, userInfo, operateTime);
        }
        // Open binding records are closed at operateTime before the new records are added, so each
        // lead's records follow one another in time.
        bindingRecordEsService.updateBindingEndTime(userInfo.getBizId(), leadsIds, operateTime);
        bindingRecordEsService.batchAdd(bindingRecordDtos);
        log.info("systemRelease 个数:{}, 耗时:{}毫秒", leadsIds.size(), stopwatch.elapsed(TimeUnit.MILLISECONDS));
    }

    /**
     * 只需要释放到部门公海库
     *
     * @param leadsBindingInfos
     * @param userInfo
     */
    private void doSystemReleasePersonal(List<LeadsBindingInfo> leadsBindingInfos,
                                         CurrentUserInfo userInfo) {
        if (CollectionUtils.isEmpty(leadsBindingInfos)) {
            return;
        }
        Long bizId = userInfo.getBizId();
        Stopwatch stopwatch = Stopwatch.createStarted();

        // The personal bindings are deleted by their num with the SYSTEM_RELEASE type before the
        // leads get department rows.
        Set<String> leadsBindingInfoNums = leadsBindingInfos.stream().map(LeadsBindingInfo::getNum).collect(Collectors.toSet());
        leadsBindingInfoService.deleteBinding(
                bizId, leadsBindingInfoNums, DeleteBindingType.SYSTEM_RELEASE.getValue());
        // Again toMap throws on duplicate keys, so each lead may appear only once in the batch.
        Map<Long, Long> leadsId2BindingUserIdMap = leadsBindingInfos.stream().collect(Collectors.toMap(LeadsBindingInfo::getLeadsId, LeadsBindingInfo::getBindingUserId));
        //获取绑定顾问的信息
        List<UserSimpleInfo> userSimpleInfos =
                scrmUserService.getUserInfoByIds(leadsId2BindingUserIdMap.values());

        //顾问id和所在部门id的对应关系
        Map<Long, Long> userId2DeptIdMap = userSimpleInfos.stream().filter(u -> u.getNodeId() != null)
                .collect(Collectors.toMap(UserSimpleInfo::getId, UserSimpleInfo::getNodeId));
        //获取部门id和部门信息的对应关系
        List<NodeSimpleInfoRespDto> nodeSimpleInfoRespDtos =
                nodeService.getNodeIdWithParentNodeIds(bizId, userId2DeptIdMap.values());
        Map<Long, NodeSimpleInfoRespDto> deptId2NodeMap =
                nodeSimpleInfoRespDtos.stream().collect(
                        Collectors.toMap(NodeSimpleInfoRespDto::getNodeId, Functions.identity()));


        //获取释放规则
        ReleaseConf releaseConf = sysConfigService.getReleaseConf(userInfo.getBizId());
        //私海，临时库，成交库释放到部门公海
        List<DeptLib> newDeptLibList = Lists.newArrayList();
        Map<Long, Long> release2DeptLibLeadsId2BindingUserIdMap = Maps.newHashMap();
        Map<Long, Integer> release2DeptLibLeadsId2LibType = Maps.newHashMap();
        Date curDate = new Date();
        for (LeadsBindingInfo leadsBindingInfo : leadsBindingInfos) {
            long leadsId = leadsBindingInfo.getLeadsId();
            //获取原始释放前的库类型
            int libType = leadsBindingInfo.getCustomerType();
            long bindingUserId = leadsBindingInfo.getBindingUserId();
            Long userDeptId = userId2DeptIdMap.get(bindingUserId);
            // The lead moves to the department of its bound adviser. For example, if adviser 88 is
            // in node 5 the lead goes to 5; if adviser 88 has no node it goes to defaultDeptId.
            long deptId = userDeptId != null ? userDeptId : defaultDeptId;
            release2DeptLibLeadsId2BindingUserIdMap.put(leadsId, bindingUserId);
            release2DeptLibLeadsId2LibType.put(leadsId, libType);
            DeptLib deptLib = buildDeptLib(curDate, leadsId, deptId, userInfo, releaseConf);
            newDeptLibList.add(deptLib);
            leadsLibService.updateBindInfo(leadsId, -1L, deptId, curDate, LeadsType.DEPT_LIB);
            jyxbCustomerTrendService.release2DeptLib(bizId, leadsId, JyxbOperatorType.SYSTEM_RELEASE, bindingUserId,
                    null, deptId, -1L, "系统释放");
        }

        // Insert, transfer log and latest-release update all run only when the batch produced
        // department rows.
        if (CollectionUtils.isNotEmpty(newDeptLibList)) {
            deptLibMapper.insertBatch(newDeptLibList);
            LeadsTransferLogReqDto leadsTransferLogReqDto = LeadsTransferLogReqDto.builder()
                    .leadsIds(release2DeptLibLeadsId2BindingUserIdMap.keySet())
                    .fromLeadsType(LeadsType.DEPT_LIB.getValue())
                    .fromLeadsUserIdMap(release2DeptLibLeadsId2BindingUserIdMap)
                    .toLeadsType(LeadsType.DEPT_LIB.getValue())
                    .toBindingUserId(-1L)
                    .operatorType(OperatorType.JYXB_RELEASE)
                    .build();
            leadsTransferLogService.saveTransferLogList(leadsTransferLogReqDto, userInfo, curDate);
            // Records the system release reason and time on the released leads, with the system
            // operator id.
            leadsLibMapper.updateLatestReleaseInfo(bizId, release2DeptLibLeadsId2BindingUserIdMap.keySet(),
                    "系统释放(到期释放/未按时跟进)",
                    curDate, userInfo.getId());
        }

        log.info("systemRelease 个数:{}, 耗时:{}毫秒", leadsBindingInfos.size(), stopwatch.elapsed(TimeUnit.MILLISECONDS));
    }

    /**
     * Builds an unsaved public-library row that comes from DEPT_LIB with no previous bound user
     * (-1). Its num comes from idGen.
     */
    private PublicLib buildPublicLib(Date operateTime, Long leadsId, CurrentUserInfo userInfo) {
        PublicLib publicLib = new PublicLib();
        publicLib.setNum(idGen.getNum());
        publicLib.setBizId(userInfo.getBizId());
        publicLib.setCorpId(userInfo.getCorpId());
        publicLib.setLeadsId(leadsId);
        publicLib.setFromLibType(LeadsType.DEPT_LIB.getValue());
        publicLib.setLastBindingUserId(-1L);
        publicLib.setCreateBy(userInfo.getId());
        publicLib.setCreateTime(operateTime);
        publicLib.setUpdateBy(userInfo.getId());
        publicLib.setUpdateTime(operateTime);
        return publicLib;
    }

    /**
     * Builds an unsaved department-library row. With no configuration, or with department release
     * off (0), both day fields are -1. Otherwise both take deptRelease; for example, 15 gives max
     * 15 and remaining 15.
     */
    private DeptLib buildDeptLib(Date operateTime, Long leadsId, Long deptId, CurrentUserInfo userInfo, ReleaseConf releaseConf) {
        DeptLib deptLib = new DeptLib();
        deptLib.setBizId(userInfo.getBizId());
        deptLib.setNum(idGen.getNum());
        deptLib.setLeadsId(leadsId);
        deptLib.setDeptId(deptId);
        deptLib.setCorpId(userInfo.getCorpId());

        if (releaseConf == null || releaseConf.getOpenDeptRelease() == 0) {
            deptLib.setMaxBindingDays(-1);
            deptLib.setRemainBindingDays(-1);
        } else {
            deptLib.setMaxBindingDays(releaseConf.getDeptRelease());
            deptLib.setRemainBindingDays(releaseConf.getDeptRelease());
        }
        deptLib.setOperatorId(userInfo.getId());
        deptLib.setOperatorTime(operateTime);
        deptLib.setCreateBy(userInfo.getId());
        deptLib.setUpdateBy(userInfo.getId());
        deptLib.setCreateTime(operateTime);
        deptLib.setUpdateTime(operateTime);
        return deptLib;
    }
}
