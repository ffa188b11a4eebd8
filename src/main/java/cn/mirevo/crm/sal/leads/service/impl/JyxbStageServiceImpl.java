/*
 * Works out a customer's stage for a business and keeps the stage and its binding-day limits in
 * step. It translates between stage names and ids through ScrmStageService, reads per-stage day
 * limits from ReleaseConf, and blocks manual changes outside a small set of stages.
 * updateLeadsStageBindingDay joins these steps: it finds the lead's current stage name, refuses
 * backward moves below STAGE_7, writes the new stage, then resets the lead's binding record from
 * the release config. Stages are matched by their Chinese names as literals, so a business's
 * configured stage names must equal these strings exactly for lookups to find them.
 */
package cn.mirevo.crm.sal.leads.service.impl;

import cn.mirevo.crm.common.dto.conf.ReleaseConf;
import cn.mirevo.crm.common.enums.JyxbStageEnum;
import cn.mirevo.crm.dal.book.mapper.BookCourseMapper;
import cn.mirevo.crm.dal.jyxb.entity.V3ParentAccount;
import cn.mirevo.crm.dal.jyxb.mapper.V3OnlineCourseMapper;
import cn.mirevo.crm.dal.jyxb.mapper.V3ParentAccountMapper;
import cn.mirevo.crm.dal.leads.entity.LeadsBindingInfo;
import cn.mirevo.crm.dal.leads.entity.LeadsLib;
import cn.mirevo.crm.dal.leads.mapper.LeadsBindingInfoMapper;
import cn.mirevo.crm.dal.leads.mapper.LeadsLibMapper;
import cn.mirevo.crm.sal.conf.service.SysConfigService;
import cn.mirevo.crm.sal.follow.service.CustomerTrendService;
import cn.mirevo.crm.sal.leads.service.JyxbStageService;
import cn.mirevo.crm.sal.leads.service.LeadsStageService;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.scrm.common.service.ScrmStageService;
import com.kuaike.scrm.common.service.dto.resp.StageDto;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring bean whose collaborators are all field-injected, so it holds no per-call state and all
 * data comes from the mappers and stage service on each call.
 */
@Component
public class JyxbStageServiceImpl implements JyxbStageService {

    private static final Logger log = LoggerFactory.getLogger(JyxbStageServiceImpl.class);

    @Resource
    private ScrmStageService scrmStageService;

    @Resource
    private SysConfigService sysConfigService;

    @Resource
    private LeadsStageService leadsStageService;

    @Resource
    private CustomerTrendService customerTrendService;

    @Resource
    private LeadsBindingInfoMapper leadsBindingInfoMapper;

    @Autowired
    private V3ParentAccountMapper v3ParentAccountMapper;

    @Autowired
    private V3OnlineCourseMapper v3OnlineCourseMapper;

    @Autowired
    private BookCourseMapper bookCourseMapper;

    @Autowired
    private LeadsLibMapper leadsLibMapper;

    //允许手动修改的阶段
    private static final Set<String> CAN_MANUAL_MOD_STAGE_NAMES = Sets.newHashSet("待跟进", "意向客户", "无效客户");

    /**
     * Builds id to name from every stage of the business; Collectors.toMap throws if two stages
     * share an id or a stage name is null.
     */
    @Override
    public Map<Long, String>getStageIdAndNameMapByBizId(Long bizId) {
        List<StageDto> stageDtos = scrmStageService.getAllStage(bizId);
        return stageDtos.stream().collect(Collectors.toMap(StageDto::getId, StageDto::getStageName));
    }

    /**
     * 根据阶段名称获取当前阶段的最长绑定时长
     */
    @Override
    public int getMaxBindingDaysByStageName(String stageName, ReleaseConf releaseConf){
        // Stays -1 when the name matches no branch or the matching rule's enable flag is not 1,
        // e.g. "约课客户" with enableBookCourseCustomerDay = 0 returns -1.
        int maxBindingDays = -1;
        if ("待跟进".equals(stageName)) {
            //待跟进，单位天
            if (1 == releaseConf.getEnableWaitingFollowDay()) {
                maxBindingDays = releaseConf.getWaitingFollowDay();
            }
        } else if ("意向客户".equals(stageName)) {
            //意向客户，单位天
            if (1 == releaseConf.getEnablePotentialCustomerDay()) {
                maxBindingDays = releaseConf.getPotentialCustomerDay();
            }
        } else if ("约课客户".equals(stageName)) {
            //约课客户，单位天
            if (1 == releaseConf.getEnableBookCourseCustomerDay()) {
                maxBindingDays = releaseConf.getBookCourseCustomerDay();
            }
        } else if ("已上试听课".equals(stageName)) {
            //已上试听课,单位天
            if (1 == releaseConf.getEnableAttendCourseDay()) {
                maxBindingDays = releaseConf.getAttendCourseDay();
            }
        } else if ("首充客户".equals(stageName) ||
                "续费客户".equals(stageName)) {
            //首充客户和续费客户放一起设置
            if(1 == releaseConf.getEnableChargeCustomerDay()) {
                maxBindingDays = releaseConf.getChargeCustomerDay();
            }
        } else if ("已退费".equals(stageName)) {
            //已退费
            if (1 == releaseConf.getEnableRefundAmountDay()) {
                maxBindingDays = releaseConf.getRefundAmountDay();
            }
        }
        return maxBindingDays;
    }

    /**
     * True only when the stage's name is one of the three manually editable names; any other
     * stage, including charge or refund stages, returns false.
     */
    @Override
    public boolean checkStageIsCanMod(Long bizId, Long stageId) {
        log.info("checkStageIsCanMod,bizId:{},stageId:{}", bizId, stageId);
        StageDto stageDto = scrmStageService.getById(bizId, stageId);
        return CAN_MANUAL_MOD_STAGE_NAMES.contains(stageDto.getStageName());
    }

    /**
     * Fetches the stage on every call, so callers that need the name repeatedly pay one
     * stage-service lookup each time.
     */
    @Override
    public String getStageName(Long bizId, Long stageId) {
        log.info("getStageName, bizId:{}, stageId:{}", bizId, stageId);
        StageDto stageDto = scrmStageService.getById(bizId, stageId);

        return stageDto.getStageName();
    }

    @Override
    public void updateLeadsStageBindingDay(LeadsLib leadsLib, JyxbStageEnum toStageEnum) {
        log.info("updateLeadsStageBindingDay,leadsId:{}, stageId:{}, customerType:{}, toStageEnum:{}",
            leadsLib.getId(), leadsLib.getStageId(), leadsLib.getCustomerType(), toStageEnum);
        //如果要变的状态小于当前状态，直接退出
        String stageName = getStageName(leadsLib.getBizId(), leadsLib.getStageId());
        JyxbStageEnum jyxbStageEnum = JyxbStageEnum.getType(stageName);
        log.info("updateLeadsStageBindingDay,leadsId:{}当前阶段为:{}", leadsLib.getId(), stageName);
        Long bizId = leadsLib.getBizId();
        // The backward guard applies only while the current stage is below STAGE_7; e.g. with
        // current value 4 and target 3, 3 < 4 so the method returns without writes, but from
        // STAGE_7 or above any target is accepted.
        if (jyxbStageEnum.getValue() < JyxbStageEnum.STAGE_7.getValue()
                && toStageEnum.getValue() < jyxbStageEnum.getValue()) {
                log.info("即将修改阶段值小于当前阶段值,newStage={},currentStage={},exit", toStageEnum.getDesc(), jyxbStageEnum.getDesc());
                return;
        }
        //更新客户阶段
        List<StageDto> stageDtos = scrmStageService.getAllStage(leadsLib.getBizId());
        // Stage name to id for the business; toMap throws on duplicate stage names, and the lookup
        // below uses the enum's desc, so a desc with no matching stage yields a null id.
        Map<String, Long> stageName2IdMap = stageDtos.stream().collect(Collectors.toMap(StageDto::getStageName, StageDto::getId));
        Long stageId = stageName2IdMap.get(toStageEnum.getDesc());
        // The same target id is passed in both id positions with empty strings for the two text
        // arguments.
        leadsStageService.updateStage(bizId, Lists.newArrayList(leadsLib.getId()), stageId, "",
            stageId,
            "");
        //更新释放规则随之变更
        List<LeadsBindingInfo> leadsBindingInfos = leadsBindingInfoMapper.selectByLeadsId(leadsLib.getBizId(), leadsLib.getId());
        if (CollectionUtils.isNotEmpty(leadsBindingInfos)) {
            LeadsBindingInfo leadsBindingInfo = leadsBindingInfos.get(0);
            ReleaseConf releaseConf = sysConfigService.getReleaseConf(leadsLib.getBizId());
            // Day limit for the new stage, possibly -1 when that stage's rule is disabled; both
            // max and remaining get the same value, so the remaining count restarts at the full
            // limit.
            int maxDay = getMaxBindingDaysByStageName(toStageEnum.getDesc(),  releaseConf);
            leadsBindingInfo.setMaxBindingDays(maxDay);
            leadsBindingInfo.setRemainBindingDays(maxDay);
            leadsBindingInfo.setStageId(stageId);
            leadsBindingInfo.setUpdateBy(-1L);
            leadsBindingInfo.setUpdateTime(new Date());
            leadsBindingInfoMapper.updateById(leadsBindingInfo);
        }
    }

    /**
     * Linear scan that returns the first stage whose name matches, or null when none does; a null
     * stageName throws because equals is called on it.
     */
    @Override
    public Long getStageIdByStageName(Long bizId, String stageName) {
        List<StageDto> stageDtos = scrmStageService.getAllStage(bizId);
        for (StageDto stageDto : stageDtos) {
            if (stageName.equals(stageDto.getStageName())) {
                return stageDto.getId();
            }
        }
        return null;
    }

    /**
     * Equal ids (including both null) skip all checks; otherwise the target is checked before the
     * current stage, so a change touching two non-editable stages reports the target-stage
     * message.
     */
    @Override
    public void checkIsCanModStage(Long bizId, Long beforeStageId, Long afterStageId) {
        if (!Objects.equals(beforeStageId, afterStageId)) {
            boolean isCanMod = checkStageIsCanMod(bizId, afterStageId);
            if (!isCanMod) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "只能手动将阶段更改为待跟进/意向客户/无效客户");
            }
            isCanMod = checkStageIsCanMod(bizId, beforeStageId);
            if (!isCanMod) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "客户当前阶段不能手动修改");
            }
        }
    }

    /**
     * Collects ids of stages whose release rule is enabled; a flag counts only when it equals
     * Integer 1, so 0 or null leaves its stage out.
     */
    @Override
    public Set<Long> openReleaseRuleStageIds(Long bizId, ReleaseConf releaseConf) {
        List<StageDto> stageDtos = scrmStageService.getAllStage(bizId);
        Map<String, Long> name2IdMap = stageDtos.stream().collect(Collectors.toMap(StageDto::getStageName, StageDto::getId));
        Set<Long> stageIds = Sets.newHashSet();
        if (NumberUtils.INTEGER_ONE.equals(releaseConf.getEnableWaitingFollowDay())) {
            stageIds.add(name2IdMap.get("待跟进"));
        }
        if (NumberUtils.INTEGER_ONE.equals(releaseConf.getEnablePotentialCustomerDay())) {
            stageIds.add(name2IdMap.get("意向客户"));
        }
        if (NumberUtils.INTEGER_ONE.equals(releaseConf.getEnableBookCourseCustomerDay())) {
            stageIds.add(name2IdMap.get("约课客户"));
        }
        if (NumberUtils.INTEGER_ONE.equals(releaseConf.getEnableAttendCourseDay())) {
            stageIds.add(name2IdMap.get("已上试听课"));
        }
        // The single charge-customer flag enables both the first-charge and renewal stages,
        // matching how getMaxBindingDaysByStageName gives them one shared day limit.
        if (NumberUtils.INTEGER_ONE.equals(releaseConf.getEnableChargeCustomerDay())) {
            stageIds.add(name2IdMap.get("首充客户"));
        }
        if (NumberUtils.INTEGER_ONE.equals(releaseConf.getEnableChargeCustomerDay())) {
            stageIds.add(name2IdMap.get("续费客户"));
        }
        // A stage name absent from the business's stages adds null here, since HashSet accepts
        // null.
        if (NumberUtils.INTEGER_ONE.equals(releaseConf.getEnableRefundAmountDay())) {
            stageIds.add(name2IdMap.get("已退费"));
        }

        return stageIds;
    }

    /**
     * Reason ids that mark an account record as a refund in getParentCurrentStage.
     */
    private static Set<Integer> refundReasonIds = Sets.newHashSet(5001, 5002, 5004, 5005);

    /**
     * Checks run in priority order and the first hit wins: refund with status 0 gives STAGE_8,
     * refund with status 1 gives STAGE_7, then charge count, online course, booked course, and
     * STAGE_1 as fallback; STAGE_2 is never returned here. Only the latest account record is
     * examined for refunds, so a refund followed by a later record falls through to the charge
     * checks.
     */
    @Override
    public JyxbStageEnum getParentCurrentStage(Long parentId) {
        log.info("getParentCurrentStage with parentId={}", parentId);

        //最后一条
        V3ParentAccount v3ParentAccount = v3ParentAccountMapper.queryLatestRecordByParentId(parentId);

        if (Objects.nonNull(v3ParentAccount)
            //status = 0
            && Objects.equals(0, v3ParentAccount.getStatus())
            //amount < 0
            && v3ParentAccount.getAmount() < 0D
            //reason_id in (5001, 5002, 5004, 5005)
            && refundReasonIds.contains(v3ParentAccount.getReasonId())) {
            return JyxbStageEnum.STAGE_8;
        }

        if (Objects.nonNull(v3ParentAccount)
            //status = 1
            && Objects.equals(1, v3ParentAccount.getStatus())
            //amount < 0
            && v3ParentAccount.getAmount() < 0D
            //reason_id in (5001, 5002, 5004, 5005)
            && refundReasonIds.contains(v3ParentAccount.getReasonId())) {
            return JyxbStageEnum.STAGE_7;
        }

        // A null or zero count falls through; e.g. a count of 2 gives STAGE_6 and a count of 1
        // gives STAGE_5.
        Integer chargeCount = v3ParentAccountMapper.queryChargeCount(parentId);
        if (Objects.nonNull(chargeCount)) {
            //充值记录多于1条
            if (chargeCount > 1) {
                return JyxbStageEnum.STAGE_6;
            }
            //充值记录等于1条
            if (chargeCount == 1) {
                return JyxbStageEnum.STAGE_5;
            }
        }
        //jyxb.v3_online_course
        Long existsId = v3OnlineCourseMapper.existsByParentId(parentId);
        if (Objects.nonNull(existsId) && existsId > 0) {
            return JyxbStageEnum.STAGE_4;
        }

        //根据parentId -> leadId (find in leads_lib)
        LeadsLib leadsLib = leadsLibMapper.queryExtTypeExtValue(String.valueOf(parentId));
        if (Objects.nonNull(leadsLib)) {
            //book_course
            Long id = bookCourseMapper.existsByLeadsId(leadsLib.getId());
            if (Objects.nonNull(id) && id > 0) {
                return JyxbStageEnum.STAGE_3;
            }
        }
        // Reached when no refund, charge, online-course or booking record was found.
        return JyxbStageEnum.STAGE_1;
    }
}
