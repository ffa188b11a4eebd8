/*
 * Implements consultant-facing teacher operations: violation marks, suspension complaints and
 * their audit, lifting suspensions, collecting and tagging teachers, and list and search views.
 * Most methods resolve the logged-in user through LoginUtils and scope their queries by that
 * user's biz ID. A suspension change goes to an external HTTP endpoint with bounded retries, and
 * the local suspend status is written only after that endpoint reports success. A per-user Redis
 * counter under a distributed lock caps mobile reveals and collects. Collecting, call-record
 * messages and course bookings create or bump consultant–teacher relation rows, which the list
 * queries read back.
 */
package cn.mirevo.crm.teacher.service.impl;

import cn.mirevo.crm.common.dto.call.CallRecord;
import cn.mirevo.crm.common.dto.jyxb.AllConstantReq;
import cn.mirevo.crm.common.dto.jyxb.AllConstantResp;
import cn.mirevo.crm.common.enums.JYXBConstantType;
import cn.mirevo.crm.common.service.ConstantService;
import cn.mirevo.crm.common.utils.DateUtil;
import cn.mirevo.crm.common.utils.IdGen;
import cn.mirevo.crm.common.utils.RedisDistributedLock;
import cn.mirevo.crm.dal.dto.teacher.IllegalMarkQuery;
import cn.mirevo.crm.dal.dto.teacher.SuspendQuery;
import cn.mirevo.crm.dal.dto.teacher.TeacherCallCountDto;
import cn.mirevo.crm.dal.dto.teacher.TeacherQuery;
import cn.mirevo.crm.dal.dto.teacher.TeacherQueryParam;
import cn.mirevo.crm.dal.jyxb.entity.ScholarVerifyRecord;
import cn.mirevo.crm.dal.jyxb.entity.V3ScholarQuiz;
import cn.mirevo.crm.dal.jyxb.mapper.ScholarVerifyRecordMapper;
import cn.mirevo.crm.dal.jyxb.mapper.V3ScholarQuizMapper;
import cn.mirevo.crm.dal.teacher.entity.ConsultantTeacherRelation;
import cn.mirevo.crm.dal.teacher.entity.Teacher;
import cn.mirevo.crm.dal.teacher.entity.TeacherCourseStatistic;
import cn.mirevo.crm.dal.teacher.entity.TeacherIllegalMarkRecord;
import cn.mirevo.crm.dal.teacher.entity.TeacherSuspendRecord;
import cn.mirevo.crm.dal.teacher.entity.TeacherTag;
import cn.mirevo.crm.dal.teacher.mapper.ConsultantTeacherRelationMapper;
import cn.mirevo.crm.dal.teacher.mapper.TeacherIllegalMarkRecordMapper;
import cn.mirevo.crm.dal.teacher.mapper.TeacherMapper;
import cn.mirevo.crm.dal.teacher.mapper.TeacherSuspendRecordMapper;
import cn.mirevo.crm.dal.teacher.mapper.TeacherTagMapper;
import cn.mirevo.crm.dal.util.BizTableContext;
import cn.mirevo.crm.teacher.dto.AuditInfoDto;
import cn.mirevo.crm.teacher.dto.req.AddComplainReq;
import cn.mirevo.crm.teacher.dto.req.AuditReq;
import cn.mirevo.crm.teacher.dto.req.ChangeRemarkStatusReq;
import cn.mirevo.crm.teacher.dto.req.CollectReq;
import cn.mirevo.crm.teacher.dto.req.IllegalRemarkListReq;
import cn.mirevo.crm.teacher.dto.req.IllegalRemarkReq;
import cn.mirevo.crm.teacher.dto.req.MobileReq;
import cn.mirevo.crm.teacher.dto.req.ModTagReq;
import cn.mirevo.crm.teacher.dto.req.QueryMobileReq;
import cn.mirevo.crm.teacher.dto.req.SuspendInfoResp;
import cn.mirevo.crm.teacher.dto.req.SuspendListReq;
import cn.mirevo.crm.teacher.dto.req.TeacherIdReq;
import cn.mirevo.crm.teacher.dto.req.TeacherListReq;
import cn.mirevo.crm.teacher.dto.req.TeacherSearchListReq;
import cn.mirevo.crm.teacher.dto.resp.IllegalRemarkListResp;
import cn.mirevo.crm.teacher.dto.resp.IllegalRemarkResp;
import cn.mirevo.crm.teacher.dto.resp.MobileResp;
import cn.mirevo.crm.teacher.dto.resp.QueryMobileResp;
import cn.mirevo.crm.teacher.dto.resp.SuspendListResp;
import cn.mirevo.crm.teacher.dto.resp.TagResp;
import cn.mirevo.crm.teacher.dto.resp.TeacherListResp;
import cn.mirevo.crm.teacher.dto.resp.TeacherSearchListResp;
import cn.mirevo.crm.teacher.dto.resp.TodayRemainShowMobileCountResp;
import cn.mirevo.crm.teacher.enums.AuditStatus;
import cn.mirevo.crm.teacher.enums.IllegalType;
import cn.mirevo.crm.teacher.enums.TeacherListType;
import cn.mirevo.crm.teacher.enums.TeacherOnlineTeachAuditType;
import cn.mirevo.crm.teacher.enums.TeacherSuspendStatus;
import cn.mirevo.crm.teacher.enums.TeacherSysStatus;
import cn.mirevo.crm.teacher.service.TeacherManageService;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.github.pagehelper.PageHelper;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.kuaike.common.dto.resp.IdAndNameDto;
import com.kuaike.common.dto.resp.Node;
import com.kuaike.common.sqlbuilder.dto.PageDto;
import com.kuaike.common.utils.JacksonUtil;
import com.kuaike.scrm.common.dto.CommonKafkaMsg;
import com.kuaike.scrm.common.dto.CurrentUserInfo;
import com.kuaike.scrm.common.service.AreaService;
import com.kuaike.scrm.common.service.NodeService;
import com.kuaike.scrm.common.service.ScrmBizService;
import com.kuaike.scrm.common.service.ScrmContactService;
import com.kuaike.scrm.common.service.ScrmTagService;
import com.kuaike.scrm.common.service.ScrmUserService;
import com.kuaike.scrm.common.service.dto.resp.BizSimpleDto;
import com.kuaike.scrm.common.service.dto.resp.UserSimpleInfo;
import com.kuaike.scrm.common.utils.LoginUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * Spring singleton service whose fields are all injected collaborators or configuration values. It
 * keeps no per-request state in memory: quota counters live in Redis, and everything else lives in
 * the database.
 */
@Slf4j
@Service
public class TeacherManageServiceImpl implements TeacherManageService {
    @Resource
    private IdGen idGen;
    @Resource
    private TeacherIllegalMarkRecordMapper teacherIllegalMarkRecordMapper;
    @Resource
    private TeacherSuspendRecordMapper teacherSuspendRecordMapper;
    @Resource
    private ConsultantTeacherRelationMapper consultantTeacherRelationMapper;
    @Resource
    private TeacherTagMapper teacherTagMapper;
    @Resource
    private ScrmUserService scrmUserService;
    @Resource
    private NodeService nodeService;
    @Resource
    private TeacherMapper teacherMapper;
    @Resource
    private RestTemplate restTemplate;
    @Resource
    private ScrmTagService scrmTagService;
    /**
     * Base URL of the external teacher-status service. updateTeacherStatus appends
     * updateTeacherStatusUrl to it by plain string concatenation, so any separating slash must
     * already be in one of the two values.
     */
    @Value("${jyxb.crmBaseUrl}")
    private String crmBaseUrl;
    @Value("${jyxb.updateTeacherStatusUrl}")
    private String updateTeacherStatusUrl;
    /**
     * Starting value written into a user's Redis quota counter whenever the key is missing or
     * blank. It is the number of mobile reveals or collects allowed before the key expires.
     */
    @Value("${jyxb.dailyShowMobileTotalCount}")
    private Integer dailyShowMobileTotalCount;
    @Resource
    private RedisTemplate<String ,String> redisTemplate;
    /**
     * Held around each read-then-decrement of the quota counter. Without it, two requests from the
     * same user could read the same remaining count and each write back only one less.
     */
    @Resource
    private RedisDistributedLock redisLock;
    /**
     * Format for the per-user quota key. The first %s takes the biz ID and the second the user ID,
     * so users in different bizes never share a counter. The same formatted string is also passed
     * as the lock name.
     */
    private static final String REMAIN_SHOW_MOBILE_COUNT_PREFIX = "jyxb:remainShowMobileCount:%s:%s";
    @Resource
    private ConstantService constantService;
    @Resource
    private ScholarVerifyRecordMapper scholarVerifyRecordMapper;
    @Resource
    private V3ScholarQuizMapper v3ScholarQuizMapper;
    @Resource
    private ScrmContactService scrmContactService;
    @Resource
    private AreaService areaService;
    @Resource
    private ScrmBizService scrmBizService;

    /**
     * Records one violation mark per entry of req.getTypes(), each with its own num from idGen and
     * all with the same timestamp. A type listed twice yields two rows. Because the method is
     * transactional, a failure on any insert discards the earlier ones.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void illegalRemark(IllegalRemarkReq req) {
        log.info("illegalRemark req:{}", req);
        req.validate();
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        Preconditions.checkArgument(currentUser != null, "用户未登录");
        Teacher teacher = teacherExist(req.getTeacherId(), currentUser.getBizId());
        Date now = new Date();
        req.getTypes().forEach(type -> {
            TeacherIllegalMarkRecord insert = new TeacherIllegalMarkRecord();
            insert.setBizId(currentUser.getBizId());
            insert.setNum(idGen.getNum());
            insert.setUserId(currentUser.getId());
            insert.setTeacherId(teacher.getId());
            insert.setIllegalType(type);
            insert.setCreateTime(now);
            insert.setUpdateTime(now);
            // Status 1 makes the mark count. handleTeacherIllegalRemark tallies only rows with
            // status 1, and changeRemarkStatus is what switches it to another value.
            insert.setStatus(1);

            teacherIllegalMarkRecordMapper.insertSelective(insert);
        });
    }

    /**
     * Finds a teacher by its public num within one biz. It throws IllegalArgumentException with
     * the not-found message when no row matches. MyBatis-Plus selectOne also throws when more than
     * one row matches, so the lookup expects at most one teacher per num and biz.
     */
    private Teacher teacherExist(String teacherId, Long bizId) {
        QueryWrapper<Teacher> queryWrapper = new QueryWrapper<>();
        queryWrapper.lambda()
                .eq(Teacher::getNum, teacherId)
                .eq(Teacher::getBizId, bizId);
        Teacher teacher = teacherMapper.selectOne(queryWrapper);
        Preconditions.checkArgument(teacher != null, "老师不存在");
        return teacher;
    }

    /**
     * Files a suspension complaint with the suggested days, the reason, the applicant's department
     * node and the proof URLs. The URLs are stored as a JSON array string that buildSuspendList
     * later parses back with JSON.parseArray. Audit fields stay empty until audit runs. The insert
     * and the status update below share one transaction.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void addComplain(AddComplainReq req) {
        log.info("addComplain req:{}", req);
        req.validate();
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        Preconditions.checkArgument(currentUser != null, "用户未登录");
        Teacher teacher = teacherExist(req.getTeacherId(), currentUser.getBizId());
        Date now = new Date();
        TeacherSuspendRecord insert = new TeacherSuspendRecord();
        insert.setBizId(currentUser.getBizId());
        insert.setNum(idGen.getNum());
        insert.setUserId(currentUser.getId());
        insert.setTeacherId(teacher.getId());
        insert.setSugSuspendDay(req.getSuspendDay());
        insert.setImgUrls(JSON.toJSONString(req.getProveUrls()));
        insert.setDeptId(currentUser.getUserNodeId());
        insert.setReason(req.getSuspendReason());
        insert.setCreateTime(now);
        insert.setUpdateTime(now);

        teacherSuspendRecordMapper.insertSelective(insert);

        // Only the local suspend status changes here; the external service is not called. audit
        // later overwrites AUDITING with SUSPENDED when the chosen status is
        // LATE_ARRIVAL_EARLY_LEAVE and the remote call succeeds, and with NORMAL otherwise.
        updateTeacherSuspendStatus(teacher.getId(), TeacherSuspendStatus.AUDITING.getType());
    }

    /**
     * Type 1 collects a teacher and any other type uncollects it. Collecting spends one unit of
     * the same quota showMobile uses, checked and decremented under the lock before the teacher is
     * even looked up. The relation row keyed by biz, teacher and user is then updated in place if
     * it exists, or inserted with a fresh num.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void collect(CollectReq req) {
        log.info("collect req:{}", req);
        req.validate();
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        Preconditions.checkArgument(currentUser != null, "用户未登录");
        Date now = new Date();

        if (req.getType() == 1) {
            // 加锁
            String key = String.format(REMAIN_SHOW_MOBILE_COUNT_PREFIX, currentUser.getBizId(), currentUser.getId());
            redisLock.lock(key, "", 3, 30L, 3000L);
            try {
                // Reads the remaining count through the public method. When the key is absent,
                // that method seeds it with dailyShowMobileTotalCount, so the first call of a
                // period starts from the full quota.
                TodayRemainShowMobileCountResp remainCountResp = this.getTodayRemainShowMobileCount();
                Integer remainCount = remainCountResp.getRemainCount();
                log.info("showMobile userId:{},remainCount:{}", currentUser.getId(), remainCount);
                // At zero remaining, the IllegalArgumentException propagates after the finally
                // block releases the lock, and the relation row is never touched.
                Preconditions.checkArgument(remainCount > 0, "今日可查看联系方式/收藏已达上限");
                // The TTL is the number of milliseconds left until DateUtil.getEndTime(). For
                // example, remaining 5 is stored as 4; once the TTL lapses, the next read reseeds
                // the full quota.
                long expire = DateUtil.getEndTime() - now.getTime();
                redisTemplate.opsForValue().set(key, String.valueOf(remainCount - 1), expire, TimeUnit.MILLISECONDS);
            } finally {
                redisLock.unlock(key);
            }
        }

        Teacher teacher = teacherExist(req.getTeacherId(), currentUser.getBizId());
        QueryWrapper<ConsultantTeacherRelation> queryWrapper = new QueryWrapper<>();
        queryWrapper.lambda()
                .eq(ConsultantTeacherRelation::getBizId, currentUser.getBizId())
                .eq(ConsultantTeacherRelation::getTeacherId, teacher.getId())
                .eq(ConsultantTeacherRelation::getUserId, currentUser.getId());
        ConsultantTeacherRelation relation = consultantTeacherRelationMapper.selectOne(queryWrapper);
        // An existing row keeps its call and arrange data. Only the collect flag, collect time and
        // update time are written, matched by the row's id.
        if (relation != null) {
            UpdateWrapper<ConsultantTeacherRelation> updateWrapper = new UpdateWrapper<>();
            updateWrapper.lambda()
                    .eq(ConsultantTeacherRelation::getId, relation.getId());
            ConsultantTeacherRelation update = new ConsultantTeacherRelation();
            // Type 1 maps to isCollect 1 with the current time; every other type maps to 0 with a
            // null collect time.
            update.setIsCollect(req.getType() == 1 ? 1 : 0);
            update.setCollectTime(req.getType() == 1 ? now : null);
            update.setUpdateTime(now);
            consultantTeacherRelationMapper.update(update, updateWrapper);
        } else {
            ConsultantTeacherRelation insert = new ConsultantTeacherRelation();
            insert.setBizId(currentUser.getBizId());
            insert.setNum(idGen.getNum());
            insert.setUserId(currentUser.getId());
            insert.setTeacherId(teacher.getId());
            insert.setIsCollect(req.getType() == 1 ? 1 : 0);
            insert.setCollectTime(req.getType() == 1 ? now : null);
            insert.setCreateTime(now);
            insert.setUpdateTime(now);
            consultantTeacherRelationMapper.insertSelective(insert);
        }
    }

    /**
     * Applies tag removals and additions for one teacher in a single transaction. Removals run
     * first, so an ID present in both lists ends up attached. Added IDs are not compared with tag
     * rows that already exist.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void modTag(ModTagReq req) {
        log.info("modTag req:{}", req);
        req.validate();
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        Preconditions.checkArgument(currentUser != null, "用户未登录");
        Teacher teacher = teacherExist(req.getTeacherId(), currentUser.getBizId());
        Date now = new Date();

        List<String> rmTagIds = req.getRmWeworkTagIds();
        List<String> addTagIds = req.getAddWeworkTagIds();
        // Skipped when the remove list is null or empty, so the delete never runs with an empty IN
        // list.
        if (CollectionUtils.isNotEmpty(rmTagIds)) {
            QueryWrapper<TeacherTag> queryWrapper = new QueryWrapper<>();
            queryWrapper.lambda()
                    .eq(TeacherTag::getBizId, LoginUtils.getCurrentUserBizId())
                    .eq(TeacherTag::getTeacherId, teacher.getId())
                    .in(TeacherTag::getTagId, rmTagIds);
            teacherTagMapper.delete(queryWrapper);
        }
        if (CollectionUtils.isNotEmpty(addTagIds)) {
            // Rows are built first and written with one batchInsert call instead of one insert per
            // tag.
            List<TeacherTag> insertTags = new ArrayList<>();
            addTagIds.forEach(tagId -> {
                TeacherTag insert = new TeacherTag();
                insert.setBizId(currentUser.getBizId());
                insert.setNum(idGen.getNum());
                insert.setTeacherId(teacher.getId());
                insert.setCreateBy(currentUser.getId());
                insert.setUpdateBy(-1L);
                insert.setCreateTime(now);
                insert.setUpdateTime(now);
                insert.setTagId(tagId);
                insertTags.add(insert);
            });
            teacherTagMapper.batchInsert(insertTags);
        }
    }

    /**
     * Lists suspension complaints for the caller's biz. A non-blank req.getId() switches to a
     * lookup by teacher num that ignores every other filter. Otherwise applicant and auditor
     * filters are first turned into user IDs, and a filter that resolves to nothing returns an
     * empty list before any record query. The paging total travels back through the request's
     * PageDto rather than the return value.
     */
    @Override
    public List<SuspendListResp> suspendList(SuspendListReq req) {
        log.info("suspendList req:{}", req);
        req.validate();
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        Preconditions.checkArgument(currentUser != null, "用户未登录");

        if (StringUtils.isNotBlank(req.getId())) {
            return queryByTeacherNum(req);
        }

        SuspendQuery query = new SuspendQuery();
        Set<Long> applicantUserIds = null;
        // The name wins over the mobile: when both are given, only the name is resolved.
        if (StringUtils.isNotBlank(req.getApplicantName())) {
            applicantUserIds = scrmUserService.getUserIdsByName(currentUser.getBizId(), req.getApplicantName());
            if (CollectionUtils.isEmpty(applicantUserIds)) {
                return Collections.emptyList();
            }
        } else if (StringUtils.isNotBlank(req.getApplicantMobile())) {
            applicantUserIds = scrmUserService.getUserIdsByMobile(currentUser.getBizId(), req.getApplicantMobile());
            if (CollectionUtils.isEmpty(applicantUserIds)) {
                return Collections.emptyList();
            }
        }

        Long userId = null;
        // The auditor is given by user num. An unknown num means no record can match, so an empty
        // list is returned at once.
        if (StringUtils.isNotBlank(req.getAuditorId())) {
            userId = scrmUserService.getIdByNum(req.getAuditorId());
            if (userId == null) {
                return Collections.emptyList();
            }
        }

        query.setApplicantUserIds(applicantUserIds);
        query.setStatus(req.getStatus());
        query.setApplicationTimeBegin(req.getApplicationTimeBegin());
        query.setApplicationTimeEnd(req.getApplicationTimeEnd());
        query.setAuditTimeBegin(req.getAuditTimeBegin());
        query.setAuditTimeEnd(req.getAuditTimeEnd());
        query.setAuditorId(userId);
        query.setBizId(currentUser.getBizId());
        query.setTeacherNickname(req.getTeacherNickname());
        query.setTeacherMobile(req.getTeacherMobile());
        query.setPageDto(req.getPageDto());
        // The count runs before the page query. A zero total returns early and leaves the PageDto
        // count as it was received.
        Long total = teacherSuspendRecordMapper.queryCount(query);
        if (total == 0L) {
            return Collections.emptyList();
        }
        // The total is narrowed to int for the PageDto.
        req.getPageDto().setCount(total.intValue());

        List<TeacherSuspendRecord> queryLists = teacherSuspendRecordMapper.query(query);
        if (CollectionUtils.isEmpty(queryLists)) {
            return Collections.emptyList();
        }

        return buildSuspendList(queryLists);
    }

    /**
     * Pages through every complaint of the teacher whose num equals req.getId(). It uses a
     * MyBatis-Plus Page built from the request's page size and page number, and copies the total
     * from the page result into the PageDto before mapping records.
     */
    private List<SuspendListResp> queryByTeacherNum(SuspendListReq req) {
        QueryWrapper<Teacher> teacherQueryWrapper = new QueryWrapper<>();
        // Only the id column is selected, since the teacher row is needed solely to filter the
        // complaint records.
        teacherQueryWrapper.lambda()
                .select(Teacher::getId)
                .eq(Teacher::getNum, req.getId());
        Teacher teacher = teacherMapper.selectOne(teacherQueryWrapper);
        if (teacher == null) {
            return Collections.emptyList();
        }

        IPage<TeacherSuspendRecord> page = new Page<>();
        PageDto pageDto = req.getPageDto();
        page.setSize(pageDto.getPageSize());
        page.setCurrent(pageDto.getPageNum());

        QueryWrapper<TeacherSuspendRecord> suspendRecordQueryWrapper = new QueryWrapper<>();
        suspendRecordQueryWrapper.lambda()
                .eq(TeacherSuspendRecord::getTeacherId, teacher.getId());
        IPage<TeacherSuspendRecord> suspendRecordIPage = teacherSuspendRecordMapper.selectPage(page, suspendRecordQueryWrapper);
        // getTotal returns a long and is narrowed to int here.
        req.getPageDto().setCount((int)suspendRecordIPage.getTotal());

        List<TeacherSuspendRecord> records = suspendRecordIPage.getRecords();
        if (CollectionUtils.isEmpty(records)) {
            return Collections.emptyList();
        }
        return buildSuspendList(records);
    }

    /**
     * Returns IDs of teachers in the biz whose nickname contains the given text. When the nickname
     * is blank, it instead matches the mobile exactly. With both blank, no query runs and the list
     * is empty.
     */
    private List<Long> selectTeacherIds(String nickname, String mobile, Long bizId) {
        List<Long> teacherIds = new ArrayList<>();
        QueryWrapper<Teacher> teacherQueryWrapper = new QueryWrapper<>();
        if (StringUtils.isNotBlank(nickname)) {
            teacherQueryWrapper.lambda()
                    .select(Teacher::getId)
                    .eq(Teacher::getBizId, bizId)
                    .like(Teacher::getNickName, nickname);
            List<Teacher> teachers = teacherMapper.selectList(teacherQueryWrapper);
            teacherIds.addAll(teachers.stream().map(Teacher::getId).collect(Collectors.toList()));
        } else if (StringUtils.isNotBlank(mobile)) {
            teacherQueryWrapper.lambda()
                    .select(Teacher::getId)
                    .eq(Teacher::getBizId, bizId)
                    .eq(Teacher::getMobile, mobile);
            List<Teacher> teachers = teacherMapper.selectList(teacherQueryWrapper);
            teacherIds.addAll(teachers.stream().map(Teacher::getId).collect(Collectors.toList()));
        }
        return teacherIds;
    }

    /**
     * Maps complaint records to response rows in input order. Teachers are fetched in one batch
     * keyed by id, but applicant, department and auditor names are looked up per record, so each
     * record costs up to three service calls. A record whose teacher is missing from the batch
     * gets null nickname and mobile.
     */
    private List<SuspendListResp> buildSuspendList(List<TeacherSuspendRecord> queryLists) {
        List<SuspendListResp> list = new ArrayList<>();
        Map<Long, Teacher> teacherMap = selectByTeacherIds(queryLists.stream()
                .map(TeacherSuspendRecord::getTeacherId).collect(Collectors.toSet()));
        for (TeacherSuspendRecord record : queryLists) {
            SuspendListResp resp = new SuspendListResp();
            resp.setId(record.getNum());
            resp.setSugSuspendDay(record.getSugSuspendDay());
            resp.setProveUrls(JSON.parseArray(record.getImgUrls(), String.class));
            resp.setSuspendReason(record.getReason());
            resp.setStatus(record.getAuditStatus());
            // Unaudited records have no audit time, and this field becomes null instead of a
            // formatted string.
            resp.setAuditTime(record.getAuditTime() != null ? DateUtil.dateToDateString(record.getAuditTime()) : null);

            UserSimpleInfo userInfo = scrmUserService.getById(record.getUserId());
            if (userInfo != null) {
                resp.setApplicant(userInfo.getName());
            }

            Node node = nodeService.getNode(record.getDeptId(), record.getBizId());
            if (node != null) {
                resp.setApplicantDept(node.getName());
            }

            // The auditor is looked up even for unaudited records. A null result simply leaves the
            // auditor name unset.
            UserSimpleInfo auditorInfo = scrmUserService.getById(record.getAuditorUserId());
            if (auditorInfo != null) {
                resp.setAuditor(auditorInfo.getName());
            }

            resp.setRemark(record.getRemark());
            resp.setApplicantTime(DateUtil.dateToDateString(record.getCreateTime()));

            Teacher teacher = teacherMap.get(record.getTeacherId());
            resp.setTeacherNickname(teacher != null ? teacher.getNickName() : null);
            resp.setTeacherMobile(teacher != null ? teacher.getMobile() : null);
            list.add(resp);
        }
        return list;
    }

    /**
     * Loads teachers by primary id and indexes them by id. An empty or null set returns an
     * immutable empty map without querying, so callers can pass an empty ID set straight through.
     */
    private Map<Long, Teacher> selectByTeacherIds(Set<Long> teacherIds) {
        if (CollectionUtils.isEmpty(teacherIds)) {
            return Collections.emptyMap();
        }
        QueryWrapper<Teacher> teacherQueryWrapper = new QueryWrapper<>();
        teacherQueryWrapper.lambda()
                .in(Teacher::getId, teacherIds);
        List<Teacher> teachers = teacherMapper.selectList(teacherQueryWrapper);
        return teachers.stream().collect(Collectors.toMap(Teacher::getId, Function.identity()));
    }

    /**
     * Finds teachers by mobile. A null mobile returns the user's recently arranged teachers
     * instead, and a mobile shorter than 11 characters returns nothing. With a PageDto, the search
     * goes through selectByQueryParam with PageHelper paging and fixed sysStatus and innerTea
     * filters, and the page counts are written back. Without one, an unpaged exact match scoped to
     * the biz is used.
     */
    @Override
    public List<QueryMobileResp> queryMobile(QueryMobileReq req) {
        log.info("queryMobile req:{}", req);
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        Preconditions.checkArgument(currentUser != null, "用户未登录");

        if (req.getMobile() == null) {
            return selectRecentArrangedTeacher(currentUser);
        }

        // This is a length check only. Any 11-character input passes; a 10-character one returns
        // an empty list.
        if (req.getMobile().length() < 11) {
            return Collections.emptyList();
        }

        List<Teacher> list;
        PageDto pageDto = req.getPageDto();
        if (pageDto != null) {
            TeacherQueryParam teacherQueryParam = new TeacherQueryParam();
            teacherQueryParam.setMobile(req.getMobile());
            teacherQueryParam.setSysStatus(0);
            teacherQueryParam.setInnerTea(0);
            // PageHelper.startPage applies to the next query issued on this thread, so it must
            // stay directly before selectByQueryParam.
            PageHelper.startPage(pageDto.getPageNum(), pageDto.getPageSize());
            com.github.pagehelper.Page<Teacher> selectPage = teacherMapper.selectByQueryParam(teacherQueryParam);
            if (CollectionUtils.isEmpty(selectPage.getResult())) {
                return Collections.emptyList();
            }
            pageDto.setCurPageCount(selectPage.getResult().size());
            pageDto.setCount((int) selectPage.getTotal());
            list = selectPage.getResult();
        } else {
            QueryWrapper<Teacher> queryWrapper = new QueryWrapper<>();
            // The sysStatus condition is added only when a suspend status is supplied and
            // TeacherSuspendStatus.getByType recognises it; otherwise no status filter applies.
            // The mobile must match exactly.
            queryWrapper.lambda()
                    .select(Teacher::getId, Teacher::getNickName, Teacher::getMobile, Teacher::getPreferSubjectIds, Teacher::getNum)
                    .eq(Teacher::getBizId, currentUser.getBizId())
                    .eq(req.getSuspendStatus() != null && TeacherSuspendStatus.getByType(req.getSuspendStatus()) != null
                            , Teacher::getSysStatus, req.getSuspendStatus())
                    .eq(Teacher::getMobile, req.getMobile());
            list = teacherMapper.selectList(queryWrapper);
        }
        List<QueryMobileResp> respList = new ArrayList<>();
        for (Teacher teacher : list) {
            QueryMobileResp resp = new QueryMobileResp();
            String preferSubjectIds = teacher.getPreferSubjectIds();
            if (StringUtils.isNotBlank(preferSubjectIds)) {
                // preferSubjectIds is a comma-separated list of numbers; for example, "3,12"
                // becomes {3, 12}. Pieces are not trimmed, so "3, 12" or any non-numeric piece
                // makes Long.parseLong throw NumberFormatException.
                String[] subjects = preferSubjectIds.split(",");
                Set<Long> subjectIds = new HashSet<>();
                for (String subject : subjects) {
                    subjectIds.add(Long.parseLong(subject));
                }
                resp.setSubjectIds(subjectIds);
            }
            resp.setId(teacher.getNum());
            resp.setMobile(teacher.getMobile());
            resp.setName(teacher.getNickName());
            respList.add(resp);
        }
        return respList;
    }

    /**
     * 最近排课的老师
     *
     * @param currentUser currentUser
     * @return List<QueryMobileResp>
     */
    private List<QueryMobileResp> selectRecentArrangedTeacher(CurrentUserInfo currentUser) {
        // Passes 10 as the limit argument to the mapper. Teachers come back through
        // selectByTeacherIds as a HashMap, so response order follows map iteration, not the order
        // the mapper returned IDs. An empty ID set yields an empty list.
        Set<Long> teacherIds = consultantTeacherRelationMapper.queryRecentArrangedTeacher(currentUser.getId(), currentUser.getBizId(), 10);
        Map<Long, Teacher> teacherMap = selectByTeacherIds(teacherIds);
        List<QueryMobileResp> respList = new ArrayList<>();
        for (Map.Entry<Long, Teacher> entry : teacherMap.entrySet()) {
            QueryMobileResp resp = new QueryMobileResp();
            Teacher teacher = entry.getValue();
            resp.setId(teacher.getNum());

            String preferSubjectIds = teacher.getPreferSubjectIds();
            if (StringUtils.isNotBlank(preferSubjectIds)) {
                String[] subjects = preferSubjectIds.split(",");
                Set<Long> subjectIds = new HashSet<>();
                for (String subject : subjects) {
                    subjectIds.add(Long.parseLong(subject));
                }
                resp.setSubjectIds(subjectIds);
            }
            resp.setMobile(teacher.getMobile());
            resp.setName(teacher.getNickName());

            respList.add(resp);
        }
        return respList;
    }

    /**
     * Returns the teacher's latest complaint record with its suspension window. The start is the
     * audit time; the end is the audit time plus suspendDay days, or the label 永久 when suspendDay
     * is null or 999. For example, audit time T with suspendDay 7 gives start T and end T plus 7
     * days. With no record, or a record not yet audited, only nickname and mobile are filled.
     */
    @Override
    public SuspendInfoResp querySuspendByTeacherId(TeacherIdReq req) {
        log.info("querySuspendByTeacherId req:{}", req);
        req.validate();
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        Preconditions.checkArgument(currentUser != null, "用户未登录");
        Teacher teacher = teacherExist(req.getTeacherId(), currentUser.getBizId());

        TeacherSuspendRecord record = teacherSuspendRecordMapper.selectLatestByTeacherId(teacher.getId(), currentUser.getBizId());
        SuspendInfoResp resp = new SuspendInfoResp();
        if (record != null) {
            resp.setId(record.getNum());
            Date auditTime = record.getAuditTime();
            if (auditTime != null) {
                resp.setSuspendStartTime(DateUtil.dateToDateString(auditTime));
                Integer suspendDay = record.getSuspendDay();
                if (suspendDay == null || suspendDay.equals(Integer.valueOf(999))) {
                    resp.setSuspendEndTime("永久");
                } else {
                    Date dateAddDay = DateUtil.getDateAddDay(auditTime, suspendDay);
                    resp.setSuspendEndTime(DateUtil.dateToDateString(dateAddDay));
                }
            }
        }
        resp.setTeacherNickname(teacher.getNickName());
        resp.setTeacherMobile(teacher.getMobile());
        return resp;
    }

    /**
     * Lifts a suspension for the teacher with the given mobile. The external service is asked to
     * set NORMAL with up to three attempts, and on success the local suspend status becomes NORMAL
     * too. The lookup is by mobile alone, and selectOne throws if several teachers share that
     * mobile. If every attempt fails, the precondition throws and the transaction rolls back.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void unsuspend(MobileReq req) {
        log.info("unsuspend req:{}", req);
        req.validate();
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        Preconditions.checkArgument(currentUser != null, "用户未登录");

        QueryWrapper<Teacher> teacherQueryWrapper = new QueryWrapper<>();
        teacherQueryWrapper.lambda()
                .eq(Teacher::getMobile, req.getMobile());
        Teacher teacher = teacherMapper.selectOne(teacherQueryWrapper);
        Preconditions.checkArgument(teacher != null, "老师不存在");

        Boolean updateRes = updateTeacherStatus(3, teacher.getScholarId(),
                TeacherSuspendStatus.NORMAL.getType(), TeacherSysStatus.NORMAL.getType(), teacher.getId());
        Preconditions.checkArgument(updateRes != null && updateRes, "解封失败，请稍后再试");
    }

    /**
     * Sends a PUT with a JSON body of the scholar id and sys_status. It recurses with retryTime
     * one lower when the body is blank, parses to null, lacks a true success flag, or RestTemplate
     * throws RestClientException. Starting from 3, the calls with 3, 2 and 1 each hit the
     * endpoint, and the call with 0 returns null. Callers treat null as failure; true means the
     * remote and local updates both happened.
     */
    private Boolean updateTeacherStatus(int retryTime, Long scholarId, int suspendStatus, int sysStatus, Long teacherId) {
        log.info("updateTeacherStatus retryTime:{},teacherId:{},sysStatus:{}",  retryTime, scholarId, sysStatus);
        if (retryTime <= 0) {
            return null;
        }
        try {
            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON_UTF8);
            Map<String, Object> params = Maps.newHashMap();
            params.put("id", scholarId);
            // Only sysStatus is sent to the remote service; suspendStatus is applied locally after
            // a success response.
            params.put("sys_status", sysStatus);
            HttpEntity<Map<String, Object>> httpEntity = new HttpEntity<>(params, headers);
            ResponseEntity<String> responseEntity = restTemplate
                    .exchange(crmBaseUrl + updateTeacherStatusUrl, HttpMethod.PUT, httpEntity, String.class);
            String body = responseEntity.getBody();
            log.info("updateTeacherStatus body:{}", body);
            if (StringUtils.isBlank(body)) {
                retryTime--;
                return updateTeacherStatus(retryTime, scholarId, suspendStatus, sysStatus, teacherId);
            }
            JSONObject jsonObject = JSON.parseObject(body);
            if (jsonObject == null) {
                retryTime--;
                return updateTeacherStatus(retryTime, scholarId, suspendStatus, sysStatus, teacherId);
            }
            Boolean success = jsonObject.getBoolean("success");
            if (success == null || !success) {
                retryTime--;
                return updateTeacherStatus(retryTime, scholarId, suspendStatus, sysStatus, teacherId);
            }
            // Runs only after a success response, so the local row never shows a status the remote
            // side did not accept.
            updateTeacherSuspendStatus(teacherId, suspendStatus);
        } catch (RestClientException e) {
            log.error("updateTeacherStatus 请求家有学霸接口 更新老师状态异常", e);
            retryTime--;
            return updateTeacherStatus(retryTime, scholarId, suspendStatus, sysStatus, teacherId);
        }
        return true;
    }

    /**
     * Writes suspendStatus onto the teacher with the given primary id, using an update entity with
     * only that field set. addComplain, audit and updateTeacherStatus all write the local status
     * through here.
     */
    private void updateTeacherSuspendStatus(Long id, Integer status) {
        UpdateWrapper<Teacher> teacherUpdateWrapper = new UpdateWrapper<>();
        teacherUpdateWrapper.lambda()
                .eq(Teacher::getId, id);
        Teacher updateSysStatus = new Teacher();
        updateSysStatus.setSuspendStatus(status);
        teacherMapper.update(updateSysStatus, teacherUpdateWrapper);
    }

    /**
     * Audits one complaint record in the caller's biz; the record must be in TRUANCY status, or
     * the not-pending error is thrown. The record is updated first with status, remark, audit
     * time, auditor and days. For LATE_ARRIVAL_EARLY_LEAVE the teacher is then forbidden remotely
     * and marked SUSPENDED locally; any other status resets the local suspend status to NORMAL. A
     * failed remote call throws, and the transaction rolls back the record update.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void audit(AuditReq req) {
        log.info("audit req:{}", req);
        req.validate();
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        Preconditions.checkArgument(currentUser != null, "用户未登录");

        QueryWrapper<TeacherSuspendRecord> queryWrapper = new QueryWrapper<>();
        queryWrapper.lambda()
                .eq(TeacherSuspendRecord::getNum, req.getId())
                .eq(TeacherSuspendRecord::getBizId, currentUser.getBizId());
        TeacherSuspendRecord record  = teacherSuspendRecordMapper.selectOne(queryWrapper);
        Preconditions.checkArgument(record != null, "投诉封号记录不存在");
        Preconditions.checkArgument(AuditStatus.TRUANCY.getType() == record.getAuditStatus(), "只有待审核状态才能审核");
        Teacher teacher = teacherMapper.selectById(record.getTeacherId());
        Preconditions.checkArgument(teacher != null, "老师不存在");

        UpdateWrapper<TeacherSuspendRecord> updateWrapper = new UpdateWrapper<>();
        updateWrapper.lambda()
                .eq(TeacherSuspendRecord::getNum, req.getId());
        AuditStatus auditStatus = AuditStatus.getByType(req.getStatus());
        TeacherSuspendRecord update = new TeacherSuspendRecord();
        update.setAuditStatus(auditStatus.getType());
        update.setRemark(req.getRemark());
        update.setAuditTime(new Date());
        update.setAuditorUserId(currentUser.getId());
        // Days come from the request only for LATE_ARRIVAL_EARLY_LEAVE; every other status stores
        // 0. querySuspendByTeacherId, buildSearchResp and unsuspendTask read this value to compute
        // when the suspension ends.
        update.setSuspendDay(AuditStatus.LATE_ARRIVAL_EARLY_LEAVE.equals(auditStatus) ? req.getSuspendDay() : 0);
        teacherSuspendRecordMapper.update(update, updateWrapper);

        if (AuditStatus.LATE_ARRIVAL_EARLY_LEAVE.equals(auditStatus)) {
            // Up to three remote attempts. On success, updateTeacherStatus also writes SUSPENDED
            // locally.
            Boolean updateRes = updateTeacherStatus(3, teacher.getScholarId(),
                    TeacherSuspendStatus.SUSPENDED.getType(), TeacherSysStatus.FORBID.getType(), teacher.getId());
            Preconditions.checkArgument(updateRes != null && updateRes, "封号失败，请稍后再试");
        } else {
            updateTeacherSuspendStatus(teacher.getId(), TeacherSuspendStatus.NORMAL.getType());
        }
    }

    /**
     * Sets the status of one violation mark in the caller's biz. If the stored status already
     * equals the requested one, the method returns without writing, so repeated requests cause no
     * update.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void changeRemarkStatus(ChangeRemarkStatusReq req) {
        log.info("changeRemarkStatus req:{}", req);
        req.validate();
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        Preconditions.checkArgument(currentUser != null, "用户未登录");

        QueryWrapper<TeacherIllegalMarkRecord> queryWrapper = new QueryWrapper<>();
        queryWrapper.lambda()
                .eq(TeacherIllegalMarkRecord::getNum, req.getId())
                .eq(TeacherIllegalMarkRecord::getBizId, currentUser.getBizId());
        TeacherIllegalMarkRecord teacherIllegalMarkRecord = teacherIllegalMarkRecordMapper.selectOne(queryWrapper);
        Preconditions.checkArgument(teacherIllegalMarkRecord != null, "违规标记不存在");
        if (teacherIllegalMarkRecord.getStatus().equals(req.getRemarkStatus())) {
            return;
        }

        UpdateWrapper<TeacherIllegalMarkRecord> updateWrapper = new UpdateWrapper<>();
        // The update matches by num alone; the biz check was already done by the lookup above.
        updateWrapper.lambda()
                .eq(TeacherIllegalMarkRecord::getNum, req.getId());
        TeacherIllegalMarkRecord update = new TeacherIllegalMarkRecord();
        update.setStatus(req.getRemarkStatus());
        teacherIllegalMarkRecordMapper.update(update, updateWrapper);
    }

    /**
     * Lists violation marks for the caller's biz, page by page. The applicant num is resolved to a
     * user ID first; an unknown num leaves the ID null and passes it on as null. A zero count
     * returns early. Otherwise the total goes into the request's PageDto, and each record is
     * mapped with the marking user's name fetched per record.
     */
    @Override
    public List<IllegalRemarkListResp> illegalRemarkList(IllegalRemarkListReq req) {
        log.info("illegalRemarkList req:{}", req);
        req.validate();
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        Preconditions.checkArgument(currentUser != null, "用户未登录");

        Long userId = null;
        if (StringUtils.isNotBlank(req.getApplicantId())) {
            userId = scrmUserService.getIdByNum(req.getApplicantId());
        }

        IllegalMarkQuery query = new IllegalMarkQuery();
        query.setBizId(currentUser.getBizId());
        query.setPageDto(req.getPageDto());
        query.setApplicantId(userId);
        query.setRemarkType(req.getRemarkType());
        query.setTeacherNickname(req.getTeacherNickname());
        query.setTeacherMobile(req.getTeacherMobile());
        query.setRemarkStatus(req.getRemarkStatus());
        query.setRemarkTimeBegin(req.getRemarkTimeBegin());
        query.setRemarkTimeEnd(req.getRemarkTimeEnd());
        Long count = teacherIllegalMarkRecordMapper.queryCount(query);

        if (count == 0L) {
           return Collections.emptyList();
        }
        req.getPageDto().setCount(count.intValue());
        List<TeacherIllegalMarkRecord> records = teacherIllegalMarkRecordMapper.query(query);

        List<IllegalRemarkListResp> respList = new ArrayList<>();
        for (TeacherIllegalMarkRecord record : records) {
            IllegalRemarkListResp resp = new IllegalRemarkListResp();
            resp.setId(record.getNum());
            resp.setTeacherNickname(record.getNickname());
            resp.setTeacherMobile(record.getMobile());
            resp.setRemarkType(record.getIllegalType());
            UserSimpleInfo userInfo = scrmUserService.getById(record.getUserId());
            resp.setRemarkUser(userInfo != null ? userInfo.getName() : null);
            resp.setRemarkTime(DateUtil.dateToDateString(record.getCreateTime()));
            resp.setRemarkStatus(record.getStatus());
            respList.add(resp);
        }
        return respList;
    }

    /**
     * Lists teachers under one of the list types. Optional tag and call-success-count filters each
     * become a set of teacher IDs; a filter that matches nothing returns empty at once, and when
     * both apply only their intersection is kept. The list type sets one relation flag, the area
     * code is reduced to a prefix, the total goes into the PageDto, and buildResp enriches the
     * page.
     */
    @Override
    public List<TeacherListResp> teacherList(TeacherListReq req) {
        log.info("teacherList req:{}", req);
        req.validate();
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        Preconditions.checkArgument(currentUser != null, "用户未登录");
        Set<Long> teacherIdsByTag = new HashSet<>();
        if (CollectionUtils.isNotEmpty(req.getTagIds())) {
            QueryWrapper<TeacherTag> tagQueryWrapper = new QueryWrapper<>();
            tagQueryWrapper.lambda()
                    .in(TeacherTag::getTagId, req.getTagIds())
                    .eq(TeacherTag::getBizId, currentUser.getBizId());
            List<TeacherTag> teacherTags = teacherTagMapper.selectList(tagQueryWrapper);
            if (CollectionUtils.isEmpty(teacherTags)) {
                return Collections.emptyList();
            }
            teacherIdsByTag = teacherTags.stream().map(TeacherTag::getTeacherId).collect(Collectors.toSet());
        }

        Set<Long> teacherIdsByCallCount = new HashSet<>();
        Map<Long, TeacherCallCountDto> teacherCallCountMap = new HashMap<>();
        // && binds tighter than ||, so this reads as start > 0 or end > 0. Null or zero bounds on
        // both sides skip the call-count filter.
        boolean searchByCallCount = req.getCallCountStart() != null && req.getCallCountStart() > 0
                || req.getCallCountEnd() != null && req.getCallCountEnd() > 0;
        if (searchByCallCount) {
            List<TeacherCallCountDto> teacherCallCountList = consultantTeacherRelationMapper.statisticByCallSuccessCount(
                    currentUser.getBizId(), req.getCallCountStart(), req.getCallCountEnd());
            if (CollectionUtils.isEmpty(teacherCallCountList)) {
                return Collections.emptyList();
            }
            // When this filter runs, its per-teacher counts are kept so buildResp can reuse them
            // instead of loading call statistics again.
            teacherCallCountList.forEach(teacherCallCountDto -> {
                teacherIdsByCallCount.add(teacherCallCountDto.getTeacherId());
                // 根据通话成功次数查询时，提前做好通话统计
                teacherCallCountMap.put(teacherCallCountDto.getTeacherId(), teacherCallCountDto);
            });
        }

        Set<Long> teacherIds;

        // For example, tags giving {1, 2, 3} and call counts giving {2, 3, 4} limit the query to
        // {2, 3}.
        if (CollectionUtils.isNotEmpty(teacherIdsByTag) && CollectionUtils.isNotEmpty(teacherIdsByCallCount)) {
            teacherIds = new HashSet<>(teacherIdsByTag);
            // 取交集
            teacherIds.retainAll(teacherIdsByCallCount);
            if (CollectionUtils.isEmpty(teacherIds)) {
                return Collections.emptyList();
            }
        } else {
            // With one filter requested, its set is used as is; with neither, the set is empty.
            teacherIds = CollectionUtils.isNotEmpty(teacherIdsByTag) ? teacherIdsByTag : teacherIdsByCallCount;
        }

        TeacherQuery teacherQuery = new TeacherQuery();
        teacherQuery.setUserId(currentUser.getId());
        TeacherListType listType = TeacherListType.getByType(req.getType());
        // Each list type sets one relation flag, and BIND also sets searchTeacher. A type that
        // getByType does not recognise leaves every flag unset.
        if (TeacherListType.COLLECT.equals(listType)) {
            teacherQuery.setIsCollect(1);
        } else if (TeacherListType.SCHEDULE.equals(listType)) {
            teacherQuery.setIsArrange(1);
        } else if (TeacherListType.CALL.equals(listType)) {
            teacherQuery.setIsCall(1);
        } else if (TeacherListType.BIND.equals(listType)) {
            teacherQuery.setMyBinding(1);
            teacherQuery.setSearchTeacher(true);
        }

        String areaId = null;
        if (req.getAreaCode() != null) {
            // AreaService.getPrefix turns the string form of the numeric area code into the value
            // set as areaCode on the query.
            areaId = areaService.getPrefix(req.getAreaCode().toString());
        }

        teacherQuery.setBizId(currentUser.getBizId());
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

        Long count = teacherMapper.teacherQueryCount(teacherQuery);
        // The total is written before the zero check, so an empty result still reports count 0.
        req.getPageDto().setCount(count.intValue());
        if (count == 0L) {
            return Collections.emptyList();
        }

        List<Teacher> list = teacherMapper.teacherQuery(teacherQuery);
        return buildResp(list, currentUser, teacherCallCountMap, req.getType());
    }

    /**
     * Turns a page of teachers into list rows. All lookups run before the loop, so the loop only
     * reads maps. They cover qualification records and quizzes by scholar ID, source names,
     * mobiles already stored as contacts, call statistics unless passed in, collect flags and
     * allocator names for BIND lists, and tag names.
     */
    private List<TeacherListResp> buildResp(List<Teacher> list, CurrentUserInfo currentUser,
                                            Map<Long, TeacherCallCountDto> teacherCallCountMap,
                                            int listType) {
        Set<Long> scholarIds = new HashSet<>();
        Set<Long> teacherIds = new HashSet<>();
        Set<String> mobiles = new HashSet<>();
        Set<Long> allocUserIds = Sets.newHashSet();
        Map<Long,String> allocUserId2NameMap = Maps.newHashMap();
        for (Teacher teacher : list) {
            scholarIds.add(teacher.getScholarId());
            teacherIds.add(teacher.getId());
            mobiles.add(teacher.getMobile());
            // Allocating users are gathered only for BIND lists. For other types the set stays
            // empty, and the name and department lookups below are skipped.
            if (listType == TeacherListType.BIND.getType()) {
                allocUserIds.add(teacher.getAllocUserId());
            }
        }
        String deptName = "";
        // 绑定老师
        if (CollectionUtils.isNotEmpty(allocUserIds)) {
            // The current user's department name is taken from the first element of the returned
            // list and shown as the binding department on every BIND row.
            allocUserId2NameMap = scrmUserService.getNameByIds(allocUserIds);
            UserSimpleInfo userSimpleInfo = scrmUserService.getUserInfoByIds(Collections.singletonList(currentUser.getId())).get(0);
            deptName = userSimpleInfo.getNodeName();
        }

        // 资质面试
        QueryWrapper<ScholarVerifyRecord> scholarVerifyRecordQueryWrapper = new QueryWrapper<>();
        scholarVerifyRecordQueryWrapper.lambda()
                .in(ScholarVerifyRecord::getScholarId, scholarIds);
        List<ScholarVerifyRecord> scholarVerifyRecords = scholarVerifyRecordMapper.selectList(scholarVerifyRecordQueryWrapper);
        // 获取最新审核记录
        Map<Long, AuditInfoDto> scholarVerifyMap = new HashMap<>();
        scholarVerifyRecords.forEach(record -> {
            // The map is keyed by scholar ID despite the variable name, and rows look it up with
            // teacher.getScholarId().
            Long teacherId = record.getScholarId();
            Long verifyTime = record.getGmtVerify();
            Integer verifyStatus = record.getVerifyStatus();
            if (!scholarVerifyMap.containsKey(teacherId)) {
                AuditInfoDto dto = new AuditInfoDto();
                dto.setVerifyTime(verifyTime);
                dto.setStatus(verifyStatus);
                scholarVerifyMap.put(teacherId, dto);
            } else {
                AuditInfoDto auditInfo = scholarVerifyMap.get(teacherId);
                // Keeps the record with the greatest gmtVerify per scholar. For example, records
                // at 100 with status 1 and at 200 with status 2 leave status 2. With equal times,
                // whichever record came first stays.
                if (verifyTime > auditInfo.getVerifyTime()) {
                    auditInfo.setVerifyTime(verifyTime);
                    auditInfo.setStatus(verifyStatus);
                    scholarVerifyMap.put(teacherId, auditInfo);
                }
            }
        });

        QueryWrapper<V3ScholarQuiz> v3ScholarQuizQueryWrapper = new QueryWrapper<>();
        v3ScholarQuizQueryWrapper.lambda()
                .in(V3ScholarQuiz::getScholarId, scholarIds);
        List<V3ScholarQuiz> v3ScholarQuizs = v3ScholarQuizMapper.selectList(v3ScholarQuizQueryWrapper);
        Map<Long, AuditInfoDto> teacherChoiceMap = new HashMap<>();
        Map<Long, AuditInfoDto> teacherTrialMap = new HashMap<>();
        Map<Long, AuditInfoDto> teacherTrainMap = new HashMap<>();
        // Quizzes are split into three maps by quiz type, and a quiz whose type matches none of
        // the three is ignored.
        v3ScholarQuizs.forEach(quiz -> {
            if (TeacherOnlineTeachAuditType.MULTIPLE_CHOICE.getType() == quiz.getType()) {
                calculateAuditInfo(teacherChoiceMap, quiz);
            } else if (TeacherOnlineTeachAuditType.TRIAL_LESSON.getType() == quiz.getType()) {
                calculateAuditInfo(teacherTrialMap, quiz);
            } else if (TeacherOnlineTeachAuditType.TRAINING.getType() == quiz.getType()) {
                calculateAuditInfo(teacherTrainMap, quiz);
            }
        });

        // Loads the teacher-source constants and indexes their names by id for setOriginName.
        AllConstantReq req = new AllConstantReq();
        req.setTypes(Collections.singletonList(JYXBConstantType.TEA_SOURCE.getType()));
        AllConstantResp constantResp = constantService.constant(req);
        List<IdAndNameDto> teacherSource = constantResp.getTeacherSource();
        Map<Long, String> sourceMap = new HashMap<>();
        teacherSource.forEach(source -> {
            sourceMap.put(source.getId(), source.getName());
        });
        // Mobiles already present as contacts in this biz. A row's isAssociateWework is 1 when its
        // mobile is in this set.
        Set<String> existTeacherMobiles = scrmContactService.selectMobilesByBizIdAndMobiles(currentUser.getBizId(), mobiles);

        // 根据老师id通话统计
        if (teacherCallCountMap.size() == 0) {
            // An empty map means the call-count filter did not run, so statistics are loaded for
            // this page's teachers only. Otherwise the prefilled map already covers them.
            List<TeacherCallCountDto> teacherCallCountList = consultantTeacherRelationMapper.statisticByTeacherIds(currentUser.getBizId(), teacherIds);
            teacherCallCountMap = teacherCallCountList.stream()
                    .collect(Collectors.toMap(TeacherCallCountDto::getTeacherId, Function.identity()));
        }

        Map<Long,Integer> teacherId2IsCollectMap = Maps.newHashMap();
        // 绑定老师列表收藏，查关系表
        if (listType == TeacherListType.BIND.getType()) {
            // For BIND lists, the collect flag comes from the relation table for the current user.
            // Other lists take it from the teacher row returned by the list query.
            teacherId2IsCollectMap = consultantTeacherRelationMapper.selectIsCollectByTeacherIds(teacherIds,currentUser.getId());
        }

        Map<Long, List<TagResp>> teacherTags = getTagsByTeacherIds(teacherIds);
        List<TeacherListResp> respList = new ArrayList<>();
        for (Teacher teacher : list) {
            TeacherListResp resp = new TeacherListResp();
            resp.setId(teacher.getNum());
            resp.setScholarId(teacher.getScholarId());
            resp.setNickname(teacher.getNickName());
            resp.setMobile(teacher.getMobile());
            resp.setGrade(teacher.getPreferGradeIds());
            resp.setSubject(teacher.getPreferSubjectIds());
            resp.setAreaCode(teacher.getAreaCode());
            // A set gmtRegister means registered: status 1 plus a yy/MM/dd HH:mm timestamp.
            // Otherwise the status stays 0 with no time.
            resp.setRegisterStatus(0);
            if (teacher.getGmtRegister() != null) {
                resp.setRegisterStatus(1);
                resp.setRegisterTime(DateUtil.dateToDateString(teacher.getGmtRegister(), "yy/MM/dd HH:mm"));
            }
            resp.setCreateTime(teacher.getCreateTime() != null ? DateUtil.dateToDateString(teacher.getCreateTime(), "yy/MM/dd HH:mm") : null);
            TeacherCallCountDto teacherCallCountDto = teacherCallCountMap.get(teacher.getId());
            if (teacherCallCountDto != null) {
                // Both counts are left unset when a teacher has no call statistics.
                resp.setTotalCallCount(teacherCallCountDto.getTotalCallCount().intValue());
                resp.setTotalCallSuccessCount(teacherCallCountDto.getTotalCallSuccessCount().intValue());
            }
            if (listType == TeacherListType.BIND.getType()) {
                // 绑定老师列表收藏，查关系表
                if (MapUtils.isNotEmpty(teacherId2IsCollectMap) && teacherId2IsCollectMap.containsKey(teacher.getId())) {
                    resp.setIsCollect(teacherId2IsCollectMap.get(teacher.getId()));
                } else {
                    resp.setIsCollect(0);
                }
            } else {
                resp.setIsCollect(teacher.getIsCollect());
            }
            resp.setCollectTime(teacher.getCollectTime() != null ? DateUtil.dateToDateString(teacher.getCollectTime(), "yy/MM/dd HH:mm") : null);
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
            AuditInfoDto trialAuditInfo = teacherTrialMap.get(teacher.getScholarId());
            if (trialAuditInfo != null) {
                resp.setTrialLessonStatus(trialAuditInfo.getStatus());
                // The trial lesson count is the total tracked by calculateAuditInfo, not the
                // number of quiz rows.
                resp.setTrialLessonCount(trialAuditInfo.getTotal());
            }
            AuditInfoDto trainAuditInfo = teacherTrainMap.get(teacher.getScholarId());
            if (trainAuditInfo != null) {
                resp.setTrainStatus(trainAuditInfo.getStatus());
            }
            resp.setAppraiseCount(teacher.getAppraiseCount());
            resp.setFreeLessonCount(teacher.getTotalFreeLessonCount());
            resp.setTags(teacherTags.get(teacher.getId()));
            // The source name is looked up by the origin id widened to long. An id absent from the
            // constant list gives null.
            resp.setOriginName(sourceMap.get(teacher.getOriginId().longValue()));
            resp.setIsAssociateWework(existTeacherMobiles.contains(teacher.getMobile()) ? 1 : 0);
            // 绑定老师列表，返回分配时间和分配人
            if (listType == TeacherListType.BIND.getType()) {
                resp.setBindingTime(teacher.getBindingTime());
                // On BIND rows the binding user is the current user's name, not a value read from
                // the teacher row.
                resp.setBindingUserName(currentUser.getName());
                resp.setOperatorName(allocUserId2NameMap.get(teacher.getAllocUserId()));
                resp.setBindingDeptName(deptName);
            }

            respList.add(resp);
        }
        return respList;
    }

    /**
     * Folds one quiz into a per-scholar summary. The first quiz seen seeds id and status, with
     * total 1 when the status is LATE_ARRIVAL_EARLY_LEAVE. A later quiz replaces the summary only
     * if its id is larger and its status differs, and each switch to LATE_ARRIVAL_EARLY_LEAVE adds
     * one. For example, ids 10, 12, 15, 20 with statuses L, L, X, L give L, skip, X, then L with
     * total 2.
     */
    private void calculateAuditInfo(Map<Long, AuditInfoDto> auditInfoDtoMap, V3ScholarQuiz quiz) {
        if (!auditInfoDtoMap.containsKey(quiz.getScholarId())) {
            AuditInfoDto dto = new AuditInfoDto();
            dto.setId(quiz.getId());
            dto.setStatus(quiz.getVerifyStatus());
            if (AuditStatus.LATE_ARRIVAL_EARLY_LEAVE.getType() == quiz.getVerifyStatus()) {
                dto.setTotal(1);
            }
            auditInfoDtoMap.put(quiz.getScholarId(), dto);
        } else {
            AuditInfoDto auditInfo = auditInfoDtoMap.get(quiz.getScholarId());
            // Because of the id comparison, a quiz with a smaller id that arrives after a larger
            // one is ignored, so the result depends on the order selectList returns.
            if (quiz.getId() > auditInfo.getId() && !quiz.getVerifyStatus().equals(auditInfo.getStatus())) {
                auditInfo.setId((quiz.getId()));
                auditInfo.setStatus(quiz.getVerifyStatus());
                if (AuditStatus.LATE_ARRIVAL_EARLY_LEAVE.getType() == quiz.getVerifyStatus()) {
                    auditInfo.setTotal(auditInfo.getTotal() == null ? 1 : (auditInfo.getTotal() + 1));
                }
                auditInfoDtoMap.put(quiz.getScholarId(), auditInfo);
            }
        }
    }

    /**
     * Maps teacher ID to its named tags. Names are resolved in one call scoped to the current
     * user's corp ID. A tag whose name comes back blank is left out, but its teacher still
     * receives a list, possibly empty. With no tag rows, the result is an immutable empty map and
     * rows get null tags.
     */
    private Map<Long, List<TagResp>> getTagsByTeacherIds(Set<Long> teacherIds) {
        Map<Long, List<TagResp>> map = new HashMap<>();
        QueryWrapper<TeacherTag> tagQueryWrapper = new QueryWrapper<>();
        tagQueryWrapper.lambda()
                .in(TeacherTag::getTeacherId, teacherIds);
        List<TeacherTag> teacherTags = teacherTagMapper.selectList(tagQueryWrapper);
        if (CollectionUtils.isEmpty(teacherTags)) {
            return Collections.emptyMap();
        }
        // Distinct tag IDs, so each name is requested only once.
        Set<String> tagIds = teacherTags.stream().map(TeacherTag::getTagId).collect(Collectors.toSet());
        Map<String, String> tagMap =  scrmTagService.getNameByIds(LoginUtils.getCurrentUserCorpId(), tagIds);
        for (TeacherTag teacherTag : teacherTags) {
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

    /**
     * Searches teachers with the same tag and call-count ID filters as teacherList, plus
     * last-course time, suspend status and register filters. The request's own paging is ignored:
     * after counting, one page of 30 is picked at random among all pages, so repeated calls can
     * show different teachers. No total is written back to the request.
     */
    @Override
    public List<TeacherSearchListResp> searchList(TeacherSearchListReq req) {
        log.info("searchList req:{}", req);
        req.validate();
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        Preconditions.checkArgument(currentUser != null, "用户未登录");
        Set<Long> teacherIdsByTag = new HashSet<>();
        if (CollectionUtils.isNotEmpty(req.getTagIds())) {
            QueryWrapper<TeacherTag> tagQueryWrapper = new QueryWrapper<>();
            tagQueryWrapper.lambda()
                    .in(TeacherTag::getTagId, req.getTagIds())
                    .eq(TeacherTag::getBizId, currentUser.getBizId());
            List<TeacherTag> teacherTags = teacherTagMapper.selectList(tagQueryWrapper);
            if (CollectionUtils.isEmpty(teacherTags)) {
                return Collections.emptyList();
            }
            teacherIdsByTag = teacherTags.stream().map(TeacherTag::getTeacherId).collect(Collectors.toSet());
        }

        Set<Long> teacherIdsByCallCount = new HashSet<>();
        boolean searchByCallCount = req.getCallCountStart() != null && req.getCallCountStart() > 0
                || req.getCallCountEnd() != null && req.getCallCountEnd() > 0;
        if (searchByCallCount) {
            List<TeacherCallCountDto> teacherCallCountList = consultantTeacherRelationMapper.statisticByCallSuccessCount(
                    currentUser.getBizId(), req.getCallCountStart(), req.getCallCountEnd());
            if (CollectionUtils.isEmpty(teacherCallCountList)) {
                return Collections.emptyList();
            }
            teacherCallCountList.forEach(teacherCallCountDto -> teacherIdsByCallCount.add(teacherCallCountDto.getTeacherId()));
        }

        Set<Long> teacherIds;

        // Same intersection rule as teacherList. Here the call counts themselves are not kept,
        // because search rows carry no call statistics.
        if (CollectionUtils.isNotEmpty(teacherIdsByTag) && CollectionUtils.isNotEmpty(teacherIdsByCallCount)) {
            teacherIds = new HashSet<>(teacherIdsByTag);
            // 取交集
            teacherIds.retainAll(teacherIdsByCallCount);
            if (CollectionUtils.isEmpty(teacherIds)) {
                return Collections.emptyList();
            }
        } else {
            teacherIds = CollectionUtils.isNotEmpty(teacherIdsByTag) ? teacherIdsByTag : teacherIdsByCallCount;
        }

        String areaId = null;
        if (req.getAreaCode() != null) {
            areaId = areaService.getPrefix(req.getAreaCode().toString());
        }

        TeacherQuery teacherQuery = new TeacherQuery();
        teacherQuery.setBizId(currentUser.getBizId());
        teacherQuery.setNickname(req.getNickname());
        teacherQuery.setMobile(req.getMobile());
        teacherQuery.setGrade(req.getGrade());
        teacherQuery.setSubject(req.getSubject());
        teacherQuery.setAreaCode(areaId);
        teacherQuery.setCreateStartTime(req.getCreateStartTime());
        teacherQuery.setCreateEndTime(req.getCreateEndTime());
        teacherQuery.setTeacherIds(teacherIds);
        teacherQuery.setLastCourseStartTime(req.getLastCourseStartTime());
        teacherQuery.setLastCourseEndTime(req.getLastCourseEndTime());
        teacherQuery.setSuspendStatus(req.getSuspendStatus());
        // Only teachers whose verify status equals the type of LATE_ARRIVAL_EARLY_LEAVE are
        // searchable here.
        teacherQuery.setVerifyStatus(AuditStatus.LATE_ARRIVAL_EARLY_LEAVE.getType());
        teacherQuery.setSearchTeacher(true);
        teacherQuery.setRegisterStatus(req.getRegisterStatus());
        teacherQuery.setAppraiseCountStart(req.getAppraiseCountStart());
        teacherQuery.setAppraiseCountEnd(req.getAppraiseCountEnd());

        Long count = teacherMapper.teacherQueryCount(teacherQuery);
        if (count == 0L) {
            return Collections.emptyList();
        }

        int minPageNum = 1;
        int pageSize = 30;
        PageDto pageDto = new PageDto();
        pageDto.setPageNum(minPageNum);
        pageDto.setPageSize(pageSize);
        if (count > pageSize) {
            // Ceiling division of the total by 30. For example, 95 teachers give 95 / 30 = 3, plus
            // 1 for the remainder, so 4 pages; Math.random() in [0, 1) times 4 then picks page 1
            // to 4. Totals of 30 or fewer skip this branch and use page 1.
            int maxPageNum = (int) ((count / pageSize) + (count % pageSize == 0 ? 0 : 1));
            // 通过 Math.random() 随机选择一个页码，范围是 1（包括）到 maxPageNum（包括）之间
            int pageNum = minPageNum + (int) (Math.random() * (maxPageNum - minPageNum + 1));
            log.info("teacher searchList count:{} pageSize:{} maxPageNum:{} pageNum:{}",
                    count, pageSize, maxPageNum, pageNum);
            pageDto.setPageNum(pageNum);
        }
        teacherQuery.setPageDto(pageDto);

        List<Teacher> list = teacherMapper.teacherQuery(teacherQuery);
        return buildSearchResp(list, currentUser);
    }

    /**
     * Builds search rows for one page. It first loads the user's collected teacher IDs, active
     * violation counts per type, complaint counts and existing contact mobiles. For teachers whose
     * sysStatus equals the SUSPENDED type, it also loads the latest complaint record. Each row is
     * then filled from these maps and from the teacher's course statistics.
     */
    private List<TeacherSearchListResp> buildSearchResp(List<Teacher> list, CurrentUserInfo currentUser) {
        Set<String> mobiles = new HashSet<>();
        Set<Long> teacherIds = new HashSet<>();
        Set<Long> suspendedTeacherIds = new HashSet<>();
        list.forEach(teacher -> {
            mobiles.add(teacher.getMobile());
            teacherIds.add(teacher.getId());
            if (TeacherSuspendStatus.SUSPENDED.getType() == teacher.getSysStatus()) {
                suspendedTeacherIds.add(teacher.getId());
            }
        });
        QueryWrapper<ConsultantTeacherRelation> relationQueryWrapper = new QueryWrapper<>();
        relationQueryWrapper.lambda()
                .eq(ConsultantTeacherRelation::getBizId, currentUser.getBizId())
                .eq(ConsultantTeacherRelation::getUserId, currentUser.getId())
                .eq(ConsultantTeacherRelation::getIsCollect, 1)
                .in(ConsultantTeacherRelation::getTeacherId, teacherIds);
        List<ConsultantTeacherRelation> consultantTeacherRelations = consultantTeacherRelationMapper.selectList(relationQueryWrapper);
        Set<Long> userCollectTeacherIds = consultantTeacherRelations.stream().map(ConsultantTeacherRelation::getTeacherId).collect(Collectors.toSet());

        Map<Long, List<IllegalRemarkResp>> illegalRemarkMap = handleTeacherIllegalRemark(teacherIds, currentUser);
        Map<Long, Integer> suspendCountMap = teacherSuspendRecordMapper.selectSuspendCountByTeacherIds(currentUser.getBizId(), teacherIds);
        Set<String> existTeacherMobiles = scrmContactService.selectMobilesByBizIdAndMobiles(currentUser.getBizId(), mobiles);

        Map<Long, TeacherSuspendRecord> teacherSuspendRecordMap = new HashMap<>();
        if (CollectionUtils.isNotEmpty(suspendedTeacherIds)) {
            // The mapper returns record IDs, which are then loaded in full and indexed by teacher
            // ID for the suspension window below.
            Set<Long> ids = teacherSuspendRecordMapper.selectLatestByTeacherIds(suspendedTeacherIds, currentUser.getBizId());
            if (CollectionUtils.isNotEmpty(ids)) {
                QueryWrapper<TeacherSuspendRecord> teacherSuspendRecordQueryWrapper = new QueryWrapper<>();
                teacherSuspendRecordQueryWrapper.lambda()
                        .in(TeacherSuspendRecord::getId, ids);
                List<TeacherSuspendRecord> teacherSuspendRecords = teacherSuspendRecordMapper.selectList(teacherSuspendRecordQueryWrapper);
                teacherSuspendRecordMap = teacherSuspendRecords.stream()
                        .collect(Collectors.toMap(TeacherSuspendRecord::getTeacherId, Function.identity()));
            }
        }

        List<TeacherSearchListResp> respList = new ArrayList<>();
        for (Teacher teacher : list) {
            TeacherSearchListResp resp = new TeacherSearchListResp();
            resp.setId(teacher.getNum());
            resp.setSysStatus(teacher.getSysStatus());
            resp.setScholarId(teacher.getScholarId());
            resp.setNickname(teacher.getNickName());
            if (StringUtils.isNotBlank(teacher.getMobile())) {
                // Masks the middle of the mobile: characters 0 to 2, then four asterisks, then
                // everything from index 7. For example, 12345678901 becomes 123****8901.
                String mobile = teacher.getMobile().substring(0, 3) + "****" + teacher.getMobile().substring(7);
                resp.setMobile(mobile);
            }
            resp.setGrade(teacher.getPreferGradeIds());
            resp.setSubject(teacher.getPreferSubjectIds());
            resp.setAreaCode(teacher.getAreaCode());
            resp.setAppraiseCount(teacher.getAppraiseCount());
            resp.setLastLessonPrice(teacher.getLatestCoursePrice());
            resp.setTotalLessonCount(teacher.getTotalCourseCount());
            resp.setTotalLessonPrice(teacher.getTotalCoursePrice());
            resp.setIsAcceptLow(teacher.getBooleanFlag());
            resp.setTotalFreeLessonCount(teacher.getTotalFreeLessonCount());
            resp.setTotalStudentCount(teacher.getTotalStudentCount());
            resp.setRechargeStudentCount(teacher.getRechargeStudentCount());
            resp.setDangerStudentCount(teacher.getDangerStudentCount());
            resp.setRefundStudentCount(teacher.getRefundStudentCount());
            resp.setIsCollect(userCollectTeacherIds.contains(teacher.getId()) ? 1 : 0);
            // Null for teachers absent from the mapper's count map.
            resp.setComplainCount(suspendCountMap.get(teacher.getId()));
            resp.setIllegalRemarks(illegalRemarkMap.get(teacher.getId()));
            resp.setRegisterTime(teacher.getGmtRegister() != null ? teacher.getGmtRegister().getTime() : null);
            resp.setSuspendStatus(teacher.getSuspendStatus());

            // The window is computed only when suspendStatus is SUSPENDED and a latest record with
            // an audit time exists. The end time follows the same null-or-999 rule as
            // querySuspendByTeacherId.
            if (TeacherSuspendStatus.SUSPENDED.getType() == teacher.getSuspendStatus()) {
                TeacherSuspendRecord latestSuspendRecord = teacherSuspendRecordMap.get(teacher.getId());
                if (latestSuspendRecord != null) {
                    Date auditTime = latestSuspendRecord.getAuditTime();
                    if(auditTime != null) {
                        resp.setSuspendStartTime(DateUtil.dateToDateString(auditTime, "yy/MM/dd HH:mm"));
                        Integer suspendDay = latestSuspendRecord.getSuspendDay();
                        if (suspendDay == null || suspendDay.equals(Integer.valueOf(999))) {
                            resp.setSuspendEndTime("永久");
                        } else {
                            Date dateAddDay = DateUtil.getDateAddDay(auditTime, suspendDay);
                            resp.setSuspendEndTime(DateUtil.dateToDateString(dateAddDay, "yy/MM/dd HH:mm"));
                        }
                    }
                }
            }
            resp.setIsAssociateWework(existTeacherMobiles.contains(teacher.getMobile()) ? 1 : 0);
            respList.add(resp);
        }
        return respList;
    }

    /**
     * Gives every teacher ID a list with one zero-count entry per IllegalType, then adds one for
     * each active mark of matching type. For example, two type-2 marks and one type-3 mark show 2
     * and 1, and every other type 0. Each teacher gets its own list from init(), so counts are
     * never shared. A mark whose type matches no IllegalType changes nothing.
     */
    private Map<Long, List<IllegalRemarkResp>> handleTeacherIllegalRemark(Set<Long> teacherIds, CurrentUserInfo currentUser) {
        QueryWrapper<TeacherIllegalMarkRecord> illegalMarkRecordQueryWrapper = new QueryWrapper<>();
        illegalMarkRecordQueryWrapper.lambda()
                .eq(TeacherIllegalMarkRecord::getBizId, currentUser.getBizId())
                .eq(TeacherIllegalMarkRecord::getStatus, 1)
                .in(TeacherIllegalMarkRecord::getTeacherId, teacherIds);
        List<TeacherIllegalMarkRecord> teacherIllegalMarkRecords = teacherIllegalMarkRecordMapper.selectList(illegalMarkRecordQueryWrapper);

        Map<Long, List<IllegalRemarkResp>> illegalMap = new HashMap<>();
        teacherIds.forEach(teacherId -> {
            illegalMap.put(teacherId, init());
        });

        for (TeacherIllegalMarkRecord record : teacherIllegalMarkRecords) {
            List<IllegalRemarkResp> teacherIllegalRemarks = illegalMap.getOrDefault(record.getTeacherId(), new ArrayList<>());
            for (IllegalRemarkResp resp : teacherIllegalRemarks) {
                if (record.getIllegalType().equals(resp.getType())) {
                    resp.setCount(resp.getCount() + 1);
                }
            }
            illegalMap.put(record.getTeacherId(), teacherIllegalRemarks);
        }
        return illegalMap;
    }

    /**
     * One entry per IllegalType value, in the enum's declaration order, each starting at count 0.
     */
    private List<IllegalRemarkResp> init() {
        List<IllegalRemarkResp> respList = new ArrayList<>();
        for (IllegalType type : IllegalType.values()) {
            IllegalRemarkResp resp = new IllegalRemarkResp();
            resp.setType(type.getType());
            resp.setDesc(type.getDesc());
            resp.setCount(0);
            respList.add(resp);
        }
        return respList;
    }

    /**
     * Returns the user's remaining quota. When the key is missing or blank, it writes
     * dailyShowMobileTotalCount with a TTL lasting until DateUtil.getEndTime() and returns that
     * value; otherwise it parses the stored string. It never decrements; showMobile and collect do
     * that under the lock.
     */
    @Override
    public TodayRemainShowMobileCountResp getTodayRemainShowMobileCount() {
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        Preconditions.checkArgument(currentUser != null, "用户未登录");

        TodayRemainShowMobileCountResp resp = new TodayRemainShowMobileCountResp();
        String key = String.format(REMAIN_SHOW_MOBILE_COUNT_PREFIX, currentUser.getBizId(), currentUser.getId());
        String remainCount = redisTemplate.opsForValue().get(key);
        if (StringUtils.isBlank(remainCount)) {
            Date now = new Date();
            resp.setRemainCount(dailyShowMobileTotalCount);
            long expire = DateUtil.getEndTime() - now.getTime();
            log.info("getTodayRemainShowMobileCount set key:{},expire:{}", key, expire);
            // Seeding here means the first reveal of a period sees the full quota and then stores
            // one less.
            redisTemplate.opsForValue().set(key, String.valueOf(dailyShowMobileTotalCount), expire, TimeUnit.MILLISECONDS);
            return resp;
        }
        resp.setRemainCount(Integer.parseInt(remainCount));
        return resp;
    }

    /**
     * Reveals a teacher's full mobile at the cost of one quota unit. The quota is checked and
     * decremented under the per-user lock first. The teacher is looked up afterwards, outside the
     * lock, by num within the caller's biz; when none matches, the response carries no mobile.
     */
    @Override
    public MobileResp showMobile(TeacherIdReq req) {
        log.info("showMobile req:{}", req);
        req.validate();

        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        Preconditions.checkArgument(currentUser != null, "用户未登录");

        // 加锁
        String key = String.format(REMAIN_SHOW_MOBILE_COUNT_PREFIX, currentUser.getBizId(), currentUser.getId());
        redisLock.lock(key, "", 3, 30L, 3000L);
        try {
            TodayRemainShowMobileCountResp remainCountResp = this.getTodayRemainShowMobileCount();
            Integer remainCount = remainCountResp.getRemainCount();
            log.info("showMobile userId:{},remainCount:{}", currentUser.getId(), remainCount);
            // With nothing left this throws. The finally block still releases the lock, and no
            // mobile is returned.
            Preconditions.checkArgument(remainCount > 0, "今日可查看联系方式/收藏已达上限");
            Date now = new Date();
            long expire = DateUtil.getEndTime() - now.getTime();
            redisTemplate.opsForValue().set(key, String.valueOf(remainCount - 1), expire, TimeUnit.MILLISECONDS);
        } finally {
            redisLock.unlock(key);
        }

        MobileResp resp = new MobileResp();
        QueryWrapper<Teacher> teacherQueryWrapper = new QueryWrapper<>();
        teacherQueryWrapper.lambda()
                .eq(Teacher::getBizId, currentUser.getBizId())
                .eq(Teacher::getNum, req.getTeacherId());
        Teacher teacher = teacherMapper.selectOne(teacherQueryWrapper);
        if (teacher != null) {
            resp.setMobile(teacher.getMobile());
        }
        return resp;
    }

    /**
     * Lifts expired suspensions in every biz. For each biz it sets the biz ID in BizTableContext,
     * loads teachers whose sysStatus equals the SUSPENDED type, and reads each one's latest
     * complaint record. Records with null or 999 days or no audit time are skipped, as are those
     * whose end is still after now. The rest go through updateTeacherStatus.
     */
    @Override
    public void unsuspendTask() {
        log.info("start unsuspendTask");
        List<BizSimpleDto> bizInfos = scrmBizService.getAll();
        for (BizSimpleDto bizInfo : bizInfos) {
            BizTableContext.putBizId(bizInfo.getId());
            QueryWrapper<Teacher> teacherQueryWrapper = new QueryWrapper<>();
            teacherQueryWrapper.lambda()
                    .select(Teacher::getId, Teacher::getScholarId)
                    .eq(Teacher::getSysStatus, TeacherSuspendStatus.SUSPENDED.getType());
            List<Teacher> teachers = teacherMapper.selectList(teacherQueryWrapper);
            Date now = new Date();
            for (Teacher teacher : teachers) {
                TeacherSuspendRecord teacherSuspendRecord = teacherSuspendRecordMapper.selectLatestByTeacherId(teacher.getId(), bizInfo.getId());
                if (teacherSuspendRecord == null) {
                    continue;
                }
                Integer suspendDay = teacherSuspendRecord.getSuspendDay();
                if (suspendDay == null || suspendDay.equals(999) || teacherSuspendRecord.getAuditTime() == null) {
                    continue;
                }
                // For example, audit time T with suspendDay 7 ends at T plus 7 days, and the first
                // run at or after that moment unsuspends the teacher.
                Date dateAddDay = DateUtil.getDateAddDay(teacherSuspendRecord.getAuditTime(), suspendDay);
                if (dateAddDay.after(now)) {
                    continue;
                }
                Boolean updateRes = updateTeacherStatus(3, teacher.getScholarId(),
                        TeacherSuspendStatus.NORMAL.getType(), TeacherSysStatus.NORMAL.getType(), teacher.getId());
                // A null or false outcome does not stop the loop. The teacher keeps its local
                // status and is checked again on the next run.
                log.info("teacherId:{} suspendRecordId:{} 解封结果为:{}", teacher.getId(), teacherSuspendRecord.getId(), updateRes);
            }
            // Cleared after each biz, so the next iteration sets its own biz ID.
            BizTableContext.clear();
        }
    }

    /**
     * Consumes a call-record message and updates the consultant–teacher relation for the called
     * number. A payload that fails to parse into CallRecord is logged and dropped. The teacher is
     * found by the customer phone, and the relation for the record's biz, teacher and user is
     * incremented or created. A record status of 1 counts as a successful call.
     */
    @Override
    public void handleConsultantTeacherRelationByCallRecord(CommonKafkaMsg commonKafkaMsg) {
        log.info("handleConsultantTeacherRelationByCallRecord with key={}, data={}", commonKafkaMsg.getKey(), commonKafkaMsg.getData());

        CallRecord record;
        try {
            record = JacksonUtil.str2Obj(commonKafkaMsg.getData(), CallRecord.class);
        } catch (IOException e) {
            log.error("handleConsultantTeacherRelationByCallRecord str2Obj error", e);
            return;
        }

        // Set before the teacher and relation queries below, and cleared only at the end of the
        // method.
        BizTableContext.putBizId(commonKafkaMsg.getBizId());
        if (StringUtils.isBlank(record.getCustomerPhone())) {
            return;
        }

        QueryWrapper<Teacher> teacherQueryWrapper = new QueryWrapper<>();
        teacherQueryWrapper.lambda()
                .eq(Teacher::getMobile, record.getCustomerPhone());
        Teacher teacher = teacherMapper.selectOne(teacherQueryWrapper);
        if (teacher == null) {
            return;
        }
        Date now = new Date();
        QueryWrapper<ConsultantTeacherRelation> queryWrapper = new QueryWrapper<>();
        queryWrapper.lambda()
                .eq(ConsultantTeacherRelation::getBizId, record.getBizId())
                .eq(ConsultantTeacherRelation::getTeacherId, teacher.getId())
                .eq(ConsultantTeacherRelation::getUserId, record.getUserId());
        ConsultantTeacherRelation relation = consultantTeacherRelationMapper.selectOne(queryWrapper);
        if (relation != null) {
            UpdateWrapper<ConsultantTeacherRelation> updateWrapper = new UpdateWrapper<>();
            updateWrapper.lambda()
                    .eq(ConsultantTeacherRelation::getId, relation.getId());
            ConsultantTeacherRelation update = new ConsultantTeacherRelation();
            update.setIsCall(1);
            // Counters are incremented from the values just read. For example, 4 calls with 2
            // successes become 5 and 3 for a status-1 call, or 5 and 2 otherwise. recentCallTime
            // takes the call's own create time, not now.
            update.setTotalCallCount(relation.getTotalCallCount()+1);
            if (record.getStatus() == 1) {
                update.setTotalCallSuccessCount(relation.getTotalCallSuccessCount()+1);
            }
            update.setUpdateTime(now);
            update.setRecentCallTime(record.getCreateTime());

            consultantTeacherRelationMapper.update(update, updateWrapper);
        } else {
            ConsultantTeacherRelation insert = new ConsultantTeacherRelation();
            insert.setBizId(record.getBizId());
            insert.setNum(idGen.getNum());
            insert.setUserId(record.getUserId());
            insert.setTeacherId(teacher.getId());
            insert.setCreateTime(now);
            insert.setUpdateTime(now);
            insert.setIsCall(1);
            insert.setTotalCallCount(1);
            // When the first call is not a success, the success count is left unset on the new
            // row.
            if (record.getStatus() == 1) {
                insert.setTotalCallSuccessCount(1);
            }
            insert.setRecentCallTime(record.getCreateTime());
            consultantTeacherRelationMapper.insertSelective(insert);
        }

        BizTableContext.clear();
    }

    /**
     * Builds an unsaved TeacherCourseStatistic with every price and count at 0 and no latest
     * course time. The given date is both create and update time, and each call takes a new num
     * from idGen.
     */
    private TeacherCourseStatistic buildTeacherCourseStatistic(Long teacherId, Date date, Long bizId, Long scholarId) {
        TeacherCourseStatistic insert = new TeacherCourseStatistic();
        insert.setNum(idGen.getNum());
        insert.setBizId(bizId);
        insert.setTeacherId(teacherId);
        insert.setScholarId(scholarId);
        insert.setLatestCoursePrice(0);
        insert.setLatestCourseTime(null);
        insert.setTotalStudentCount(0);
        insert.setTotalCoursePrice(0);
        insert.setTotalFreeLessonCount(0);
        insert.setWeekAllowFreeLessonCount(0);
        insert.setWeekFreeLessonCount(0);
        insert.setTotalStudentCount(0);
        insert.setRechargeStudentCount(0);
        insert.setDangerStudentCount(0);
        insert.setRefundStudentCount(0);
        insert.setAppraiseCount(0);
        insert.setUpdateTime(date);
        insert.setCreateTime(date);
        return insert;
    }

    /**
     * 根据预定上课更新
     *
     * @param teacherId teacherId
     */
    @Override
    public void insertOrUpdateTeacherCourseStatisticByBookCourse(Long teacherId, Long userId, Date recentArrangeTime, Long bizId) {
        // This upserts the consultant–teacher relation, found by teacher and user ID alone. A new
        // row starts with collect and call counters at 0, arrange flag 1, arrange count 1 and the
        // given time. An existing row has its arrange count raised by one (4 becomes 5) and its
        // recent arrange time replaced, then is written back whole with updateById.
        log.info("insertOrUpdateTeacherCourseStatisticByBookCourse teacherId:{},userId:{},recentArrangeTime:{}", teacherId, userId, recentArrangeTime);
        QueryWrapper<ConsultantTeacherRelation> queryWrapper = new QueryWrapper<>();
        queryWrapper.lambda()
                .eq(ConsultantTeacherRelation::getTeacherId, teacherId)
                .eq(ConsultantTeacherRelation::getUserId, userId);
        ConsultantTeacherRelation consultantTeacherRelation = consultantTeacherRelationMapper.selectOne(queryWrapper);
        Date now = new Date();
        if (consultantTeacherRelation == null) {
            ConsultantTeacherRelation insert = new ConsultantTeacherRelation();
            insert.setNum(idGen.getNum());
            insert.setBizId(bizId);
            insert.setUserId(userId);
            insert.setTeacherId(teacherId);
            insert.setIsCollect(0);
            insert.setIsCall(0);
            insert.setTotalCallCount(0);
            insert.setTotalCallSuccessCount(0);
            insert.setIsArrange(1);
            insert.setTotalArrangeCount(1);
            insert.setRecentArrangeTime(recentArrangeTime);
            insert.setCreateTime(now);
            insert.setUpdateTime(now);
            insert.setIsDeleted(0);
            consultantTeacherRelationMapper.insert(insert);
        } else {
            consultantTeacherRelation.setIsArrange(1);
            consultantTeacherRelation.setTotalArrangeCount(1 + consultantTeacherRelation.getTotalArrangeCount());
            consultantTeacherRelation.setRecentArrangeTime(recentArrangeTime);
            consultantTeacherRelationMapper.updateById(consultantTeacherRelation);
        }
    }

    /**
     * Returns the teachers found by selectTeacherIdsByUserId for the current user, with
     * NumberUtils.INTEGER_ONE passed as the second argument. Results use the same num, mobile,
     * nickname and subject-ID shape as queryMobile. An empty ID set or no matching teachers
     * returns an empty list.
     */
    @Override
    public List<QueryMobileResp> myBookCourseTeacher() {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Set<Long> teacherIds = consultantTeacherRelationMapper.selectTeacherIdsByUserId(userInfo.getId(), NumberUtils.INTEGER_ONE);
        if (CollectionUtils.isEmpty(teacherIds)) {
            return Collections.emptyList();
        }
        List<Teacher> teachers = teacherMapper.selectByIds(teacherIds);
        if (CollectionUtils.isEmpty(teachers)) {
            return Collections.emptyList();
        }
        List<QueryMobileResp> queryMobileResps = Lists.newArrayList();
        for (Teacher teacher : teachers) {
            QueryMobileResp queryMobileResp = new QueryMobileResp();
            // The row is added before it is filled; the list holds the reference, so the later
            // setters still show up in the result.
            queryMobileResps.add(queryMobileResp);

            String preferSubjectIds = teacher.getPreferSubjectIds();
            if (StringUtils.isNotBlank(preferSubjectIds)) {
                String[] subjects = preferSubjectIds.split(",");
                Set<Long> subjectIds = new HashSet<>();
                for (String subject : subjects) {
                    subjectIds.add(Long.parseLong(subject));
                }
                queryMobileResp.setSubjectIds(subjectIds);
            }
            queryMobileResp.setId(teacher.getNum());
            queryMobileResp.setMobile(teacher.getMobile());
            queryMobileResp.setName(teacher.getNickName());
        }
        return queryMobileResps;
    }
}
