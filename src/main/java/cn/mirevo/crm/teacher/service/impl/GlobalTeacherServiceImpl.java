/*
 * Serves the teacher pool for the logged-in user's business in three ways: a filtered, paged
 * listing, bulk assignment of teachers to members, and one teacher's assignment history. list
 * first narrows candidate teacher ids by tag and by successful-call count. It then narrows the
 * caller's managed departments and users to the requested ones, counts and pages the query, and
 * hands the rows to buildResp, which enriches them from verification, quiz, constant, contact,
 * call-count, tag and user lookups. alloc checks the teachers and target members, splits the
 * teachers among members in buildAllocData, and then rewrites binding info and appends allocation
 * records in one transaction. allocLog reads those records back with user names resolved.
 */
package cn.mirevo.crm.teacher.service.impl;

import cn.mirevo.crm.common.dto.jyxb.AllConstantReq;
import cn.mirevo.crm.common.dto.jyxb.AllConstantResp;
import cn.mirevo.crm.common.enums.JYXBConstantType;
import cn.mirevo.crm.common.enums.LeadsType;
import cn.mirevo.crm.common.service.ConstantService;
import cn.mirevo.crm.common.utils.DateUtil;
import cn.mirevo.crm.dal.dto.teacher.TeacherCallCountDto;
import cn.mirevo.crm.dal.dto.teacher.TeacherQuery;
import cn.mirevo.crm.dal.jyxb.entity.ScholarVerifyRecord;
import cn.mirevo.crm.dal.jyxb.entity.V3ScholarQuiz;
import cn.mirevo.crm.dal.jyxb.mapper.ScholarVerifyRecordMapper;
import cn.mirevo.crm.dal.jyxb.mapper.V3ScholarQuizMapper;
import cn.mirevo.crm.dal.teacher.dto.TeacherAlloc;
import cn.mirevo.crm.dal.teacher.entity.Teacher;
import cn.mirevo.crm.dal.teacher.entity.TeacherAllocRecord;
import cn.mirevo.crm.dal.teacher.entity.TeacherTag;
import cn.mirevo.crm.dal.teacher.mapper.ConsultantTeacherRelationMapper;
import cn.mirevo.crm.dal.teacher.mapper.TeacherAllocRecordMapper;
import cn.mirevo.crm.dal.teacher.mapper.TeacherMapper;
import cn.mirevo.crm.dal.teacher.mapper.TeacherTagMapper;
import cn.mirevo.crm.teacher.dto.AuditInfoDto;
import cn.mirevo.crm.teacher.dto.req.TeacherAllocReq;
import cn.mirevo.crm.teacher.dto.req.TeacherListReq;
import cn.mirevo.crm.teacher.dto.resp.GlobalTeacherListResp;
import cn.mirevo.crm.teacher.dto.resp.TagResp;
import cn.mirevo.crm.teacher.dto.resp.TeacherAllocLogResp;
import cn.mirevo.crm.teacher.enums.AuditStatus;
import cn.mirevo.crm.teacher.enums.TeacherOnlineTeachAuditType;
import cn.mirevo.crm.teacher.service.GlobalTeacherService;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.google.common.base.Functions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.kuaike.common.dto.resp.IdAndNameDto;
import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.scrm.common.dto.CurrentUserInfo;
import com.kuaike.scrm.common.perm.service.UserRoleCommonService;
import com.kuaike.scrm.common.service.AreaService;
import com.kuaike.scrm.common.service.NodeService;
import com.kuaike.scrm.common.service.ScrmContactService;
import com.kuaike.scrm.common.service.ScrmTagService;
import com.kuaike.scrm.common.service.ScrmUserService;
import com.kuaike.scrm.common.service.SettingService;
import com.kuaike.scrm.common.service.dto.resp.UserSimpleInfo;
import com.kuaike.scrm.common.utils.LoginUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * <p>
 * 全量老师公海管理
 * </p>
 *
 */
@Service
public class GlobalTeacherServiceImpl implements GlobalTeacherService {

    private static final Logger log = LoggerFactory.getLogger(GlobalTeacherServiceImpl.class);


    /**
     * Supplies the department and user ids the current login manages; list and alloc both scope
     * teachers by these sets.
     */
    @Resource
    private UserRoleCommonService userRoleCommonService;
    @Resource
    private NodeService nodeService;

    @Resource
    private ScrmUserService scrmUserService;

    @Resource
    private AreaService areaService;
    @Resource
    private ScrmTagService scrmTagService;
    @Resource
    private ConstantService constantService;
    @Resource
    private ScrmContactService scrmContactService;

    @Resource
    private TeacherMapper teacherMapper;
    /**
     * Teacher-to-tag rows, read by the tag filter in list and by getTagsByTeacherIds when building
     * display tags.
     */
    @Resource
    private TeacherTagMapper teacherTagMapper;
    /**
     * Source of per-teacher call statistics, used both as a list filter and to fill the call
     * counts shown for a page.
     */
    @Resource
    private ConsultantTeacherRelationMapper consultantTeacherRelationMapper;
    @Resource
    private ScholarVerifyRecordMapper scholarVerifyRecordMapper;
    @Resource
    private V3ScholarQuizMapper v3ScholarQuizMapper;
    /**
     * Log of assignments, appended by alloc and read back by allocLog.
     */
    @Resource
    private TeacherAllocRecordMapper teacherAllocRecordMapper;
    /**
     * Decides per business whether list masks teacher mobiles.
     */
    @Resource
    private SettingService settingService;

    /**
     * 全量老师公海列表分页
     *
     * @param req 查询条件
     * @return 老师公海列表
     */
    @Override
    public List<GlobalTeacherListResp> list(TeacherListReq req) {
        // Every lookup below is scoped by the login's bizId; userId only reaches logs and the
        // warning in buildManageNodeAndUserIds.
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Long userId = userInfo.getId();
        Long bizId = userInfo.getBizId();
        log.info("globalTeacher list,req:{}, operatorId:{}", req, userId);

        // When tag ids are given, the teachers carrying any of them form the first candidate set,
        // and no match ends the search at once with an empty page.
        Set<Long> teacherIdsByTag = new HashSet<>();
        if (CollectionUtils.isNotEmpty(req.getTagIds())) {
            QueryWrapper<TeacherTag> tagQueryWrapper = new QueryWrapper<>();
            tagQueryWrapper.lambda().in(TeacherTag::getTagId, req.getTagIds())
                    .eq(TeacherTag::getBizId, bizId);
            List<TeacherTag> teacherTags = teacherTagMapper.selectList(tagQueryWrapper);
            if (CollectionUtils.isEmpty(teacherTags)) {
                return Collections.emptyList();
            }
            teacherIdsByTag = teacherTags.stream().map(TeacherTag::getTeacherId).collect(Collectors.toSet());
        }

        // 按通话次数筛选
        Set<Long> teacherIdsByCallCount = new HashSet<>();
        Map<Long, TeacherCallCountDto> teacherCallCountMap = new HashMap<>();
        // A bound counts as set only when it is positive, so null or 0 on both sides skips the
        // call-count filter; with start 0 and end 5 the filter still runs, and both raw values go
        // to the mapper.
        boolean searchByCallCount = (req.getCallCountStart() != null && req.getCallCountStart() > 0) ||
                (req.getCallCountEnd() != null && req.getCallCountEnd() > 0);
        if (searchByCallCount) {
            List<TeacherCallCountDto> teacherCallCountList = consultantTeacherRelationMapper.statisticByCallSuccessCount(
                    bizId, req.getCallCountStart(), req.getCallCountEnd());
            if (CollectionUtils.isEmpty(teacherCallCountList)) {
                return Collections.emptyList();
            }
            // The filter results also go into teacherCallCountMap, so buildResp reuses them
            // instead of querying call counts again for the page.
            teacherCallCountList.forEach(teacherCallCountDto -> {
                teacherIdsByCallCount.add(teacherCallCountDto.getTeacherId());
                teacherCallCountMap.put(teacherCallCountDto.getTeacherId(), teacherCallCountDto);
            });
        }

        // 取交集
        Set<Long> teacherIds;
        // Both sets are non-empty only when both filters ran, because an active filter with no
        // hits has already returned; only teachers in both survive, e.g. tags {1,2,3} and calls
        // {2,3,4} give {2,3}.
        if (CollectionUtils.isNotEmpty(teacherIdsByTag) && CollectionUtils.isNotEmpty(teacherIdsByCallCount)) {
            teacherIds = new HashSet<>(teacherIdsByTag);
            teacherIds.retainAll(teacherIdsByCallCount);

            if (CollectionUtils.isEmpty(teacherIds)) {
                return Collections.emptyList();
            }
        } else {
            // With one filter active its set is used as is; with none, teacherIds stays an empty
            // set and is passed to the query that way.
            teacherIds = CollectionUtils.isNotEmpty(teacherIdsByTag) ? teacherIdsByTag : teacherIdsByCallCount;
        }


        //参数处理
        Set<Long> manageNodeIds = userRoleCommonService.getManageNodeIds();
        Set<Long> manageUserIds = userRoleCommonService.getManageUserIds();
        // Narrows both sets in place to the requested departments or members and may clear the
        // unrequested one, so it must run before manageType is derived from the sets.
        buildManageNodeAndUserIds(req, manageNodeIds, manageUserIds, bizId, userId);

        // manageType records which scope sets are populated: 1 for both, 2 for users only, 3 for
        // nodes only; with neither the caller manages nothing and gets an empty page.
        int manageType = 0;
        if (CollectionUtils.isEmpty(manageNodeIds) && CollectionUtils.isEmpty(manageUserIds)) {
            log.warn("manageNodeIds,manageUserIds集合均为空");
            return Collections.emptyList();
        } else if (CollectionUtils.isNotEmpty(manageNodeIds) && CollectionUtils.isNotEmpty(manageUserIds)) {
            manageType = 1;
        } else if (CollectionUtils.isEmpty(manageNodeIds) && CollectionUtils.isNotEmpty(manageUserIds)) {
            manageType = 2;
        } else if (CollectionUtils.isNotEmpty(manageNodeIds) && CollectionUtils.isEmpty(manageUserIds)) {
            manageType = 3;
        }

        TeacherQuery teacherQuery = new TeacherQuery();
        teacherQuery.setManageDeptIds(manageNodeIds);
        teacherQuery.setManageUserIds(manageUserIds);
        teacherQuery.setManageType(manageType);
        String areaId = null;
        // The numeric area code is turned into a prefix string by areaService, and the query gets
        // that prefix rather than the raw code.
        if (req.getAreaCode() != null) {
            areaId = areaService.getPrefix(req.getAreaCode().toString());
        }
        teacherQuery.setBizId(bizId);
        teacherQuery.setPageDto(req.getPageDto());
        teacherQuery.setNickname(req.getNickname());
        teacherQuery.setMobile(req.getMobile());
        teacherQuery.setGrade(req.getGrade());
        teacherQuery.setSubject(req.getSubject());
        teacherQuery.setAreaCode(areaId);
        teacherQuery.setRegisterStatus(req.getRegisterStatus());
        teacherQuery.setCreateStartTime(req.getCreateStartTime());
        teacherQuery.setCreateEndTime(req.getCreateEndTime());
        teacherQuery.setTeacherIds(teacherIds);
        teacherQuery.setQuizTestCountEnd(req.getQuizTestCountEnd());
        teacherQuery.setQuizTestCountStart(req.getQuizTestCountStart());
        teacherQuery.setAppraiseCountStart(req.getAppraiseCountStart());
        teacherQuery.setAppraiseCountEnd(req.getAppraiseCountEnd());

        // The count runs first and is written into the request's pageDto, so the caller sees the
        // total even when it is zero and the page query is skipped.
        Long count = teacherMapper.globalTeacherQueryCount(teacherQuery);
        req.getPageDto().setCount(count.intValue());
        if (count == 0) {
            return Collections.emptyList();
        }

        // The page rows come from a second query with the same TeacherQuery and are then enriched
        // together with the call counts gathered above.
        List<Teacher> list = teacherMapper.globalTeacherQuery(teacherQuery);
        return buildResp(list, userInfo, teacherCallCountMap);
    }

    /**
     * All batches below share one transaction, so an unchecked exception in a later batch also
     * undoes the binding updates and record inserts already sent.
     */
    @Transactional
    @Override
    public void alloc(TeacherAllocReq req) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Long bizId = userInfo.getBizId();
        Long operatorId = userInfo.getId();
        log.info("teacher alloc req:{}, operatorId:{}", req, operatorId);

        req.validateParams();
        List<String> teacherNums = req.getTeacherIds();
        List<Teacher> teachers = teacherMapper.selectByTeacherNums(teacherNums);
        if (CollectionUtils.isEmpty(teachers)) {
            log.warn("根据teacherNums:{}未查询到老师记录", teacherNums);
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "老师id参数不合法");
        }
        // Teacher numbers must resolve one to one; if any number finds no row, the row count falls
        // short of the request and the whole call is rejected.
        if (teachers.size() != req.getTeacherIds().size()) {
            log.warn("teacherNums.size={},teacherIds.size={}不匹配", teacherNums.size(), teachers.size());
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "老师id参数不合法");
        }
        // 只能分配管辖范围内的老师（与列表同一范围）
        Set<Long> manageNodeIds = userRoleCommonService.getManageNodeIds();
        Set<Long> manageUserIds = userRoleCommonService.getManageUserIds();
        // A teacher is in scope when either its bound department or its bound user is managed by
        // the caller; a single teacher outside both rejects the whole request.
        if (teachers.stream().anyMatch(teacher -> !manageNodeIds.contains(teacher.getBindingDeptId())
                && !manageUserIds.contains(teacher.getBindingUserId()))) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "老师id参数不合法");
        }
        // Two indexes over the loaded teachers: number to id for building the split, and id to
        // entity for reading each teacher's previous owner.
        Map<String, Long> teacherNum2IdMap = teachers.stream().collect(Collectors.toMap(Teacher::getNum, Teacher::getId));
        Map<Long, Teacher> teacherId2TeacherMap = teachers.stream().collect(Collectors.toMap(Teacher::getId, Functions.identity()));

        List<String> userNums = req.getBindingUserIds();
        // Member numbers are resolved in one call; as with teachers, a size mismatch means some
        // number did not resolve, and the request fails.
        Map<String, Long> userNum2IdMap = scrmUserService.getIdByNums(bizId, userNums);
        if (MapUtils.isEmpty(userNum2IdMap)) {
            log.warn("根据userNums:{}未查询到用户记录", userNums);
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "成员参数不合法");
        }
        if (userNums.size() != userNum2IdMap.size()) {
            log.warn("userNums.size={},userIds.size={}不匹配", userNums.size(), userNum2IdMap.size());
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "成员参数不合法");
        }

        Map<Long, List<Long>> userId2TeacherIdsMap = Maps.newHashMap();
        // Fills userId2TeacherIdsMap with member id to assigned teacher ids, either round-robin or
        // by ratio, depending on allocType.
        buildAllocData(req, userNum2IdMap, userId2TeacherIdsMap, teacherNum2IdMap);

        Date curDate = new Date();
        // Every assignment moves the teacher into the target member's private library, which is
        // why the new binding department is set to -1.
        int customerType = LeadsType.PRIVATE_LIB.getValue();
        // Binding updates and history records are built in memory first, one pair per assigned
        // teacher, and written at the end in slices of 100.
        List<TeacherAllocRecord> teacherAllocRecords = Lists.newArrayList();
        List<TeacherAlloc> teacherAllocList = Lists.newArrayList();
        for (Map.Entry<Long, List<Long>> entry : userId2TeacherIdsMap.entrySet()) {
            long userId = entry.getKey();
            List<Long> allocTeacherIds = entry.getValue();
            for (Long teacherId : allocTeacherIds) {
                TeacherAlloc teacherAlloc = new TeacherAlloc();
                teacherAllocList.add(teacherAlloc);
                teacherAlloc.setTeacherId(teacherId);
                teacherAlloc.setCustomerType(customerType);
                teacherAlloc.setAllocUserId(operatorId);
                teacherAlloc.setBindingUserId(userId);
                teacherAlloc.setBindingDeptId(-1L);
                teacherAlloc.setBindingTime(curDate);

                Teacher teacher = teacherId2TeacherMap.get(teacherId);

                TeacherAllocRecord teacherAllocRecord = new TeacherAllocRecord();
                teacherAllocRecords.add(teacherAllocRecord);
                teacherAllocRecord.setBizId(bizId);
                teacherAllocRecord.setCreateBy(operatorId);
                teacherAllocRecord.setCreateTime(curDate);
                // The record keeps the owner from before this update: the department id for a
                // department-library teacher, the user id for a private one, otherwise -1.
                teacherAllocRecord.setFromType(teacher.getCustomerType());
                teacherAllocRecord.setFromId(-1L);
                if (teacher.getCustomerType() == LeadsType.DEPT_LIB.getValue()) {
                    teacherAllocRecord.setFromId(teacher.getBindingDeptId());
                } else if (teacher.getCustomerType() == LeadsType.PRIVATE_LIB.getValue()) {
                    teacherAllocRecord.setFromId(teacher.getBindingUserId());
                }
                teacherAllocRecord.setToId(userId);
                teacherAllocRecord.setToType(customerType);
                teacherAllocRecord.setTeacherId(teacherId);
            }
        }
        // 更新老师分配信息
        Lists.partition(teacherAllocList, 100)
                .forEach(pagedList -> teacherMapper.batchUpdateBindingInfo(pagedList));
        // 新增分配记录
        Lists.partition(teacherAllocRecords, 100)
                .forEach(pagedAllocRecords -> teacherAllocRecordMapper.batchInsert(pagedAllocRecords));
    }

    @Override
    public List<TeacherAllocLogResp> allocLog(String teacherId) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("teacher allocLog teacherId:{}, operatorId:{}", teacherId, userInfo.getId());

        // A blank number, or one that resolves to no teacher, gives an empty log rather than an
        // error.
        if (StringUtils.isBlank(teacherId)) {
            return Collections.emptyList();
        }
        Long id = teacherMapper.selectIdByNum(teacherId);
        if (id == null) {
            return Collections.emptyList();
        }
        List<TeacherAllocRecord> allocRecords = teacherAllocRecordMapper.selectByTeacherId(id);
        if (CollectionUtils.isEmpty(allocRecords)) {
            return Collections.emptyList();
        }

        // Target members and operators are merged into one id set, so all names come from a single
        // lookup.
        Set<Long> userIds = Sets.newHashSet();
        userIds.addAll(allocRecords.stream().map(TeacherAllocRecord::getToId).collect(Collectors.toSet()));
        userIds.addAll(allocRecords.stream().map(TeacherAllocRecord::getCreateBy).collect(Collectors.toSet()));
        Map<Long, String> userId2NameMap = scrmUserService.getNameByIds(userIds);

        List<TeacherAllocLogResp> allocLogResps = Lists.newArrayList();
        for (TeacherAllocRecord allocRecord : allocRecords) {
            TeacherAllocLogResp teacherAllocLogResp = new TeacherAllocLogResp();
            allocLogResps.add(teacherAllocLogResp);
            teacherAllocLogResp.setCreateTime(allocRecord.getCreateTime());
            // If no name resolved at all, entries still carry their time with both names unset; a
            // single unresolved id simply maps to null.
            if (MapUtils.isNotEmpty(userId2NameMap)) {
                teacherAllocLogResp.setBindingUserName(userId2NameMap.get(allocRecord.getToId()));
                teacherAllocLogResp.setOperatorName(userId2NameMap.get(allocRecord.getCreateBy()));
            }
        }
        return allocLogResps;
    }

    /**
     * 构建请求参数数据
     */
    private void buildAllocData(TeacherAllocReq req, Map<String, Long> userNum2IdMap, Map<Long, List<Long>> userId2TeacherIdsMap, Map<String, Long> teacherNum2IdMap) {
        // allocType 1 deals teachers round-robin in request order, so teacher i goes to member i
        // mod memberCount; e.g. T1..T5 with members A and B give A{T1,T3,T5} and B{T2,T4}.
        if (req.getAllocType() == 1) {
            // 按顺序分配, 顺序需要与老师的顺序对应
            for (int i = 0; i < req.getTeacherIds().size(); i++) {
                String teacherNum = req.getTeacherIds().get(i);
                String userNum = req.getBindingUserIds().get(i % req.getBindingUserIds().size());
                // getOrDefault followed by put keeps one growing list per member id and creates it
                // on that member's first teacher.
                List<Long> userTeacherIds = userId2TeacherIdsMap.getOrDefault(userNum2IdMap.get(userNum), Lists.newArrayList());
                userTeacherIds.add(teacherNum2IdMap.get(teacherNum));
                userId2TeacherIdsMap.put(userNum2IdMap.get(userNum), userTeacherIds);
            }
        } else {
            // Any other allocType hands out consecutive slices: member i takes the next
            // allocRatio[i] teachers, e.g. ratios [2,3] over T1..T5 give A{T1,T2} and B{T3,T4,T5}.
            int cursor = 0;
            if (MapUtils.isNotEmpty(userNum2IdMap)) {
                for (int i = 0; i < req.getBindingUserIds().size(); i++) {
                    String userNum = req.getBindingUserIds().get(i);
                    int rat = req.getAllocRatio().get(i);
                    //解析本次分配的老师列表
                    List<String> subTeacherNums = req.getTeacherIds().subList(cursor, cursor + rat);
                    List<Long> subTeacherIds = Lists.newArrayList();
                    for (String teacherNum : subTeacherNums) {
                        subTeacherIds.add(teacherNum2IdMap.get(teacherNum));
                    }
                    // put replaces rather than appends, so a member number listed twice keeps only
                    // its last slice.
                    userId2TeacherIdsMap.put(userNum2IdMap.get(userNum), subTeacherIds);
                    cursor += rat;
                }
            }
        }
    }


    /**
     * Collects ids from the page, runs each lookup once for the whole page, then maps every
     * teacher to a response row using only these in-memory maps.
     */
    private List<GlobalTeacherListResp> buildResp(List<Teacher> list, CurrentUserInfo currentUser,
                                                  Map<Long, TeacherCallCountDto> teacherCallCountMap) {
        Set<Long> scholarIds = new HashSet<>();
        Set<Long> teacherIds = new HashSet<>();
        Set<String> mobiles = new HashSet<>();

        Set<Long> userIds = Sets.newHashSet();
        Set<Long> bindingDeptIds = Sets.newHashSet();
        Map<Long, UserSimpleInfo> userId2SimpleInfoMap = Maps.newHashMap();
        Map<Long, String> deptId2NameMap = Maps.newHashMap();
        for (Teacher teacher : list) {
            scholarIds.add(teacher.getScholarId());
            teacherIds.add(teacher.getId());
            mobiles.add(teacher.getMobile());

            // Private-library rows need their bound user and department-library rows their
            // department name; both kinds need the allocating user for the operator name.
            if (LeadsType.PRIVATE_LIB.getValue() == teacher.getCustomerType()) {
                userIds.add(teacher.getBindingUserId());
                userIds.add(teacher.getAllocUserId());
            } else if (LeadsType.DEPT_LIB.getValue() == teacher.getCustomerType()) {
                bindingDeptIds.add(teacher.getBindingDeptId());
                userIds.add(teacher.getAllocUserId());
            }
        }

        if (CollectionUtils.isNotEmpty(userIds)) {
            List<UserSimpleInfo> userSimpleInfos = scrmUserService.getUserInfoByIds(userIds);
            userId2SimpleInfoMap = userSimpleInfos.stream().collect(Collectors.toMap(UserSimpleInfo::getId, Functions.identity()));
        }
        if (CollectionUtils.isNotEmpty(bindingDeptIds)) {
            deptId2NameMap = nodeService.getNameByIds(currentUser.getBizId(), bindingDeptIds);
        }

        // Verification records are reduced to the one with the latest gmtVerify per scholar id,
        // and on equal times the first one read stays; rows are later looked up by scholar id.
        QueryWrapper<ScholarVerifyRecord> scholarVerifyRecordQueryWrapper = new QueryWrapper<>();
        scholarVerifyRecordQueryWrapper.lambda().in(ScholarVerifyRecord::getScholarId, scholarIds);
        List<ScholarVerifyRecord> scholarVerifyRecords = scholarVerifyRecordMapper.selectList(scholarVerifyRecordQueryWrapper);
        Map<Long, AuditInfoDto> scholarVerifyMap = new HashMap<>();
        scholarVerifyRecords.forEach(record -> {
            Long teacherId = record.getScholarId();
            Long verifyTime = record.getGmtVerify();
            Integer verifyStatus = record.getVerifyStatus();
            if (!scholarVerifyMap.containsKey(teacherId)) {
                AuditInfoDto dto = new AuditInfoDto();
                dto.setVerifyTime(verifyTime);
                dto.setStatus(verifyStatus);
                scholarVerifyMap.put(teacherId, dto);
                return;
            }
            AuditInfoDto auditInfo = scholarVerifyMap.get(teacherId);
            if (verifyTime > auditInfo.getVerifyTime()) {
                auditInfo.setVerifyTime(verifyTime);
                auditInfo.setStatus(verifyStatus);
                scholarVerifyMap.put(teacherId, auditInfo);
            }
        });

        QueryWrapper<V3ScholarQuiz> v3ScholarQuizQueryWrapper = new QueryWrapper<>();
        v3ScholarQuizQueryWrapper.lambda().in(V3ScholarQuiz::getScholarId, scholarIds);
        List<V3ScholarQuiz> v3ScholarQuizs = v3ScholarQuizMapper.selectList(v3ScholarQuizQueryWrapper);
        Map<Long, AuditInfoDto> teacherChoiceMap = new HashMap<>();
        Map<Long, AuditInfoDto> teacherTrialMap = new HashMap<>();
        Map<Long, AuditInfoDto> teacherTrainMap = new HashMap<>();
        // Quizzes are split by type into the choice, trial and training maps, each reduced by
        // calculateAuditInfo; quizzes of any other type are ignored.
        v3ScholarQuizs.forEach(quiz -> {
            if (TeacherOnlineTeachAuditType.MULTIPLE_CHOICE.getType() == quiz.getType()) {
                calculateAuditInfo(teacherChoiceMap, quiz);
                return;
            }
            if (TeacherOnlineTeachAuditType.TRIAL_LESSON.getType() == quiz.getType()) {
                calculateAuditInfo(teacherTrialMap, quiz);
                return;
            }
            if (TeacherOnlineTeachAuditType.TRAINING.getType() == quiz.getType()) {
                calculateAuditInfo(teacherTrainMap, quiz);
            }
        });

        // Teacher source names come from the constant service and are keyed by id so each row can
        // show its origin name.
        AllConstantReq req = new AllConstantReq();
        req.setTypes(Collections.singletonList(JYXBConstantType.TEA_SOURCE.getType()));
        AllConstantResp constantResp = constantService.constant(req);
        List<IdAndNameDto> teacherSource = constantResp.getTeacherSource();
        Map<Long, String> sourceMap = new HashMap<>();
        teacherSource.forEach(source -> sourceMap.put(source.getId(), source.getName()));

        // Mobiles already present among the business's contacts set isAssociateWework to 1 for the
        // matching teachers.
        Set<String> existTeacherMobiles = scrmContactService.selectMobilesByBizIdAndMobiles(currentUser.getBizId(), mobiles);

        // The map is empty here only when no call-count filter ran, since a filter with no hits
        // returned earlier; counts are then fetched just for this page's teachers.
        if (teacherCallCountMap.size() == 0) {
            List<TeacherCallCountDto> teacherCallCountList = consultantTeacherRelationMapper.statisticByTeacherIds(
                    currentUser.getBizId(), teacherIds);
            teacherCallCountMap = teacherCallCountList.stream().collect(Collectors.toMap(
                    TeacherCallCountDto::getTeacherId, Function.identity()));
        }
        Map<Long, List<TagResp>> teacherTags = getTagsByTeacherIds(teacherIds);

        List<GlobalTeacherListResp> respList = new ArrayList<>();

        boolean isEncryptMobile = settingService.getMobileEncrypt(currentUser.getBizId());

        for (Teacher teacher : list) {
            GlobalTeacherListResp resp = new GlobalTeacherListResp();
            resp.setId(teacher.getNum());
            resp.setScholarId(teacher.getScholarId());
            resp.setNickname(teacher.getNickName());
            // Masking keeps the first three characters and everything from index 7 on, e.g.
            // 13812345678 becomes 138****5678.
            if (isEncryptMobile) {
                String mobile = teacher.getMobile();
                mobile = mobile.substring(0, 3) + "****" + mobile.substring(7);
                resp.setMobile(mobile);
            } else {
                resp.setMobile(teacher.getMobile());
            }
            resp.setGrade(teacher.getPreferGradeIds());
            resp.setSubject(teacher.getPreferSubjectIds());

            resp.setAreaCode(teacher.getAreaCode());

            // Registration status is derived rather than stored: 1 when a register time exists,
            // otherwise 0.
            resp.setRegisterStatus(0);
            if (teacher.getGmtRegister() != null) {
                resp.setRegisterStatus(1);
                resp.setRegisterTime(DateUtil.dateToDateString(teacher.getGmtRegister(), "yy/MM/dd HH:mm"));
            }

            resp.setCreateTime(teacher.getCreateTime() != null
                    ? DateUtil.dateToDateString(teacher.getCreateTime(), "yy/MM/dd HH:mm")
                    : null);

            // Teachers without call statistics leave both call counts unset.
            TeacherCallCountDto teacherCallCountDto = teacherCallCountMap.get(teacher.getId());
            if (teacherCallCountDto != null) {
                resp.setTotalCallCount(teacherCallCountDto.getTotalCallCount().intValue());
                resp.setTotalCallSuccessCount(teacherCallCountDto.getTotalCallSuccessCount().intValue());
            }
            resp.setIsCollect(teacher.getIsCollect());
            resp.setCollectTime(teacher.getCollectTime() != null
                    ? DateUtil.dateToDateString(teacher.getCollectTime(), "yy/MM/dd HH:mm")
                    : null);
            resp.setAuditStatus(teacher.getVerifyStatus());
            resp.setIsOnlineTeacher(teacher.getBooleanFlag());
            AuditInfoDto auditInfoDto = scholarVerifyMap.get(teacher.getScholarId());
            if (auditInfoDto != null) {
                resp.setQualificationStatus(auditInfoDto.getStatus());
            }
            AuditInfoDto choiceAuditInfo = teacherChoiceMap.get(teacher.getScholarId());
            if (choiceAuditInfo != null) {
                resp.setChoiceQuestionStatus(choiceAuditInfo.getStatus());
            }
            // The trial lesson count is the late-arrival/early-leave tally that calculateAuditInfo
            // kept for this scholar's trial quizzes.
            AuditInfoDto trialAuditInfo = teacherTrialMap.get(teacher.getScholarId());
            if (trialAuditInfo != null) {
                resp.setTrialLessonStatus(trialAuditInfo.getStatus());
                resp.setTrialLessonCount(trialAuditInfo.getTotal());
            }
            AuditInfoDto trainAuditInfo = teacherTrainMap.get(teacher.getScholarId());
            if (trainAuditInfo != null) {
                resp.setTrainStatus(trainAuditInfo.getStatus());
            }
            resp.setAppraiseCount(teacher.getAppraiseCount());
            resp.setFreeLessonCount(teacher.getTotalFreeLessonCount());
            resp.setTags(teacherTags.get(teacher.getId()));
            // The cast makes the key a Long so it can equal sourceMap's Long keys; an Integer key
            // would never match them.
            resp.setOriginName(sourceMap.get((long) teacher.getOriginId()));
            resp.setIsAssociateWework(existTeacherMobiles.contains(teacher.getMobile()) ? 1 : 0);

            // Operator name and binding time are filled only when the teacher has an allocating
            // user.
            if (teacher.getAllocUserId() != null) {
                UserSimpleInfo userSimpleInfo = userId2SimpleInfoMap.get(teacher.getAllocUserId());
                if (userSimpleInfo != null) {
                    resp.setOperatorName(userSimpleInfo.getName());
                }
                resp.setBindingTime(teacher.getBindingTime());
            }
            // Binding names depend on the library: department rows show the department name,
            // private rows show the user's name and that user's node name, and other types show
            // neither.
            if (teacher.getCustomerType() != null && teacher.getCustomerType() > 0) {
                if (teacher.getCustomerType() == LeadsType.DEPT_LIB.getValue()) {
                    resp.setBindingDeptName(deptId2NameMap.get(teacher.getBindingDeptId()));
                } else if (teacher.getCustomerType() == LeadsType.PRIVATE_LIB.getValue()) {
                    UserSimpleInfo userSimpleInfo = userId2SimpleInfoMap.get(teacher.getBindingUserId());
                    if (userSimpleInfo != null) {
                        resp.setBindingUserName(userSimpleInfo.getName());
                        resp.setBindingDeptName(userSimpleInfo.getNodeName());
                    }
                }
            }
            respList.add(resp);
        }
        return respList;
    }

    /**
     * Narrows the caller's managed sets to the requested departments and members by mutating the
     * passed sets in place.
     */
    private void buildManageNodeAndUserIds(TeacherListReq req, Set<Long> manageNodeIds, Set<Long> manageUserIds, Long bizId, Long userId) {
        // Requested department numbers are expanded to all their descendant ids, and only managed
        // ones among them remain, e.g. managed {1,2,3} and a requested subtree {2,5} leave {2}; an
        // empty result is an error, not an empty page.
        if (CollectionUtils.isNotEmpty(req.getNodeIds())) {
            if (CollectionUtils.isEmpty(manageNodeIds)) {
                log.warn("当前用户userId:{}无部门管辖权限", userId);
                throw new BusinessException(CommonErrorCode.PARAM_ERROR, "当前用户无管辖部门");
            }
            Map<String, Long> nodeNum2IdMap = nodeService.getIdByNums(bizId, req.getNodeIds());
            if (MapUtils.isEmpty(nodeNum2IdMap)) {
                log.warn("根据nodeNums:{}未查询到对应的记录", req.getNodeIds());
                throw new BusinessException(CommonErrorCode.PARAM_ERROR, "选择的部门不存在");
            }
            //有选就有，没选就去管辖的数据
            Set<Long> reqNodeIds = nodeService.getPosterityIds(nodeNum2IdMap.values(), bizId);
            manageNodeIds.retainAll(reqNodeIds);
            if (CollectionUtils.isEmpty(manageNodeIds)) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "当前用户无所选部门的管辖权限");
            }
        }
        // Requested members are intersected directly with the managed users, without any
        // expansion.
        if (CollectionUtils.isNotEmpty(req.getUserIds())) {
            if (CollectionUtils.isEmpty(manageUserIds)) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "当前用户无管辖用户");
            }
            Map<String, Long> userNum2IdMap = scrmUserService.getIdByNums(bizId, req.getUserIds());
            if (MapUtils.isEmpty(userNum2IdMap)) {
                log.warn("根据userNums:{}未查询到对应的记录", req.getUserIds());
                throw new BusinessException(CommonErrorCode.PARAM_ERROR, "选择的人员不存在");
            }
            Set<Long> reqUserIds = Sets.newHashSet(userNum2IdMap.values());
            manageUserIds.retainAll(reqUserIds);
            if (CollectionUtils.isEmpty(manageUserIds)) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "当前用户无所选人员的管辖权限");
            }
        }

        // When only members are requested the department scope is dropped, and vice versa, so the
        // query matches just the requested side; with both or neither requested, both sets stay.
        if (CollectionUtils.isNotEmpty(req.getUserIds()) && CollectionUtils.isEmpty(req.getNodeIds())) {
            //有包含所有用户，那么clear部门的数据
            manageNodeIds.clear();
        } else if (CollectionUtils.isEmpty(req.getUserIds()) && CollectionUtils.isNotEmpty(req.getNodeIds())) {
            manageUserIds.clear();
        }
    }

    /**
     * Keeps one status per scholar in read order: a quiz replaces the entry only when its id is
     * higher and its status differs, e.g. ids 5:A, 7:A, 9:B end at id 9 with status B, and 7 is
     * skipped because its status repeats.
     */
    private void calculateAuditInfo(Map<Long, AuditInfoDto> auditInfoDtoMap, V3ScholarQuiz quiz) {
        if (!auditInfoDtoMap.containsKey(quiz.getScholarId())) {
            AuditInfoDto dto = new AuditInfoDto();
            dto.setId(quiz.getId());
            dto.setStatus(quiz.getVerifyStatus());
            // total counts the accepted entries whose status is late-arrival/early-leave, starting
            // at 1 when the first entry already has it.
            if (AuditStatus.LATE_ARRIVAL_EARLY_LEAVE.getType() == quiz.getVerifyStatus()) {
                dto.setTotal(1);
            }
            auditInfoDtoMap.put(quiz.getScholarId(), dto);
            return;
        }
        AuditInfoDto auditInfo = auditInfoDtoMap.get(quiz.getScholarId());
        if (quiz.getId() > auditInfo.getId() && !quiz.getVerifyStatus().equals(auditInfo.getStatus())) {
            auditInfo.setId(quiz.getId());
            auditInfo.setStatus(quiz.getVerifyStatus());
            if (AuditStatus.LATE_ARRIVAL_EARLY_LEAVE.getType() == quiz.getVerifyStatus()) {
                auditInfo.setTotal(auditInfo.getTotal() == null ? 1 : auditInfo.getTotal() + 1);
            }
            auditInfoDtoMap.put(quiz.getScholarId(), auditInfo);
        }
    }

    /**
     * Loads all tag rows for the page's teachers in one query and resolves their names for the
     * current corp in one call.
     */
    private Map<Long, List<TagResp>> getTagsByTeacherIds(Set<Long> teacherIds) {
        Map<Long, List<TagResp>> map = new HashMap<>();
        QueryWrapper<TeacherTag> tagQueryWrapper = new QueryWrapper<>();
        tagQueryWrapper.lambda().in(TeacherTag::getTeacherId, teacherIds);
        List<TeacherTag> teacherTags = teacherTagMapper.selectList(tagQueryWrapper);
        if (CollectionUtils.isEmpty(teacherTags)) {
            // With no rows an empty map comes back, and buildResp then leaves tags null on every
            // row.
            return Collections.emptyMap();
        }
        Set<String> tagIds = teacherTags.stream().map(TeacherTag::getTagId).collect(Collectors.toSet());
        Map<String, String> tagMap = scrmTagService.getNameByIds(LoginUtils.getCurrentUserCorpId(), tagIds);
        for (TeacherTag teacherTag : teacherTags) {
            // A tag whose name is missing or blank is dropped, but the teacher still gets an
            // entry, possibly an empty list.
            List<TagResp> tags = map.getOrDefault(teacherTag.getTeacherId(), new ArrayList<>());
            String tagName = tagMap.get(teacherTag.getTagId());
            if (StringUtils.isNotBlank(tagName)) {
                TagResp tagResp = new TagResp();
                tagResp.setId(teacherTag.getTagId());
                tagResp.setName(tagName);
                tags.add(tagResp);
            }
            map.put(teacherTag.getTeacherId(), tags);
        }
        return map;
    }

}
