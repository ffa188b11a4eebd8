/*
 * Builds the class history shown for one CRM customer. classRecord turns the customer number into
 * a mobile number, either from the customer center or from the local customer library. It then
 * finds the parent account with that mobile and stores its id in the request. Finally it
 * dispatches by class type to one of five routines. Each routine pages a source table, batch-loads
 * teachers, course plans and audio resources by the ids on that page, and maps every row to a
 * ClassRecordResp. The request is shared state: it carries the student id in, and it carries the
 * total row count out through its page object.
 */
package cn.mirevo.crm.jyxb.service.impl;

import cn.mirevo.crm.common.enums.JYXBConstantType;
import cn.mirevo.crm.common.service.ConstantService;
import cn.mirevo.crm.dal.customer.entity.CustomerLib;
import cn.mirevo.crm.dal.customer.mapper.CustomerLibMapper;
import cn.mirevo.crm.dal.jyxb.entity.ClassItem;
import cn.mirevo.crm.dal.jyxb.entity.CourseListenCard;
import cn.mirevo.crm.dal.jyxb.entity.CoursePlan;
import cn.mirevo.crm.dal.jyxb.entity.CourseResource;
import cn.mirevo.crm.dal.jyxb.entity.LessonListenRecord;
import cn.mirevo.crm.dal.jyxb.entity.UserParentBasicInfo;
import cn.mirevo.crm.dal.jyxb.entity.UserScholarBasicInfo;
import cn.mirevo.crm.dal.jyxb.entity.V3OnlineCourse;
import cn.mirevo.crm.dal.jyxb.mapper.ClassItemMapper;
import cn.mirevo.crm.dal.jyxb.mapper.CourseListenCardMapper;
import cn.mirevo.crm.dal.jyxb.mapper.CoursePlanMapper;
import cn.mirevo.crm.dal.jyxb.mapper.CourseResourceMapper;
import cn.mirevo.crm.dal.jyxb.mapper.LessonListenRecordMapper;
import cn.mirevo.crm.dal.jyxb.mapper.MyCourseRecordMapper;
import cn.mirevo.crm.dal.jyxb.mapper.UserParentBasicInfoMapper;
import cn.mirevo.crm.dal.jyxb.mapper.UserScholarBasicInfoMapper;
import cn.mirevo.crm.dal.jyxb.mapper.V3OnlineCourseMapper;
import cn.mirevo.crm.dal.teacher.mapper.TeacherMapper;
import cn.mirevo.crm.jyxb.dto.req.ClassRecordReq;
import cn.mirevo.crm.jyxb.dto.resp.ClassRecordResp;
import cn.mirevo.crm.jyxb.enums.ClassType;
import cn.mirevo.crm.jyxb.service.ClassService;
import cn.mirevo.customer.center.dto.resp.CustomerDetailResp;
import cn.mirevo.customer.center.service.CcCustomerInfoService;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.google.common.base.Preconditions;
import com.kuaike.scrm.common.dto.CurrentUserInfo;
import com.kuaike.scrm.common.utils.LoginUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring singleton that keeps no per-call data in fields; everything about one query lives in the
 * ClassRecordReq argument and in local maps.
 */
@Service
public class ClassServiceImpl implements ClassService {
    private static final Logger log = LoggerFactory.getLogger(ClassServiceImpl.class);

    /**
     * Holds the one-to-one course rows, which are paged by parent id and split into fee and trial
     * classes by price.
     */
    @Resource
    private V3OnlineCourseMapper v3OnlineCourseMapper;
    @Resource
    private TeacherMapper teacherMapper;

    @Resource
    private CourseResourceMapper courseResourceMapper;

    /**
     * Used two ways: paged directly for team classes, and queried one row at a time to tell
     * whether a student attended a live or public class.
     */
    @Resource
    private LessonListenRecordMapper lessonListenRecordMapper;

    @Resource
    private MyCourseRecordMapper myCourseRecordMapper;

    @Resource
    private CourseListenCardMapper courseListenCardMapper;

    /**
     * Course plans supply title, grade, subject, times, price and teacher for listen cards, joined
     * on the card's course id.
     */
    @Resource
    private CoursePlanMapper coursePlanMapper;

    @Resource
    private ClassItemMapper classItemMapper;

    @Resource
    private CustomerLibMapper customerLibMapper;

    @Resource
    private UserParentBasicInfoMapper userParentBasicInfoMapper;

    @Resource
    private ConstantService constantService;

    @Resource
    private CcCustomerInfoService ccCustomerInfoService;


    /**
     * Every teacher lookup in this class goes through this mapper, keyed by scholar id.
     */
    @Autowired
    private UserScholarBasicInfoMapper userScholarBasicInfoMapper;

    @Override
    public List<ClassRecordResp> classRecord(ClassRecordReq req) {
        // A missing login fails here with IllegalArgumentException, before the request is even
        // logged or validated.
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        Preconditions.checkArgument(currentUser != null,"用户未登录");
        log.info("classRecord req:{}", req);
        req.validate();
        String mobile;
        // Source 1 means the customer lives in the customer center; any other value, including
        // null, falls back to the local customer library table.
        if(req.getSource() != null && req.getSource() == 1){
            CustomerDetailResp customerDetailResp =
                    ccCustomerInfoService.queryCustomerDetail(currentUser.getBizId(), req.getCustomerNum());
            if(customerDetailResp == null){
                log.warn("根据bizId:{},customerNum:{}未查询到记录", currentUser.getBizId(), req.getCustomerNum());
                return Collections.emptyList();
            }
            // Only an empty list is returned when both mobiles are blank. The next line prefers
            // mobile1, so a customer with mobile1 "" and mobile2 set resolves to mobile2.
            if(StringUtils.isBlank(customerDetailResp.getMobile1()) && StringUtils.isBlank(customerDetailResp.getMobile2())){
                log.warn("根据customerNum:{}未查询到对应的手机号", req.getCustomerNum());
                return Collections.emptyList();
            }
            mobile = StringUtils.isNotBlank(customerDetailResp.getMobile1()) ? customerDetailResp.getMobile1() : customerDetailResp.getMobile2();

        }else {
            // Only the mobile column is fetched. Unlike the customer-center branch, a missing row
            // or blank mobile here throws instead of returning an empty list.
            QueryWrapper<CustomerLib> customerLibMapperQueryWrapper = new QueryWrapper<>();
            customerLibMapperQueryWrapper.lambda().select(CustomerLib::getMobile).eq(CustomerLib::getCustomerNum, req.getCustomerNum());
            CustomerLib customerLib = customerLibMapper.selectOne(customerLibMapperQueryWrapper);
            Preconditions.checkArgument(customerLib != null && StringUtils.isNotBlank(customerLib.getMobile()), "获取不到学员id");
            mobile = customerLib.getMobile();
        }

        QueryWrapper<UserParentBasicInfo> userParentBasicInfoQueryWrapper = new QueryWrapper<>();
        userParentBasicInfoQueryWrapper.lambda().eq(UserParentBasicInfo::getMobile, mobile);
        // The mobile number is the only link between the CRM customer and the class system's
        // parent account. A customer with no parent account gets an empty list. MyBatis-Plus
        // selectOne fails if several parents share the mobile.
        UserParentBasicInfo userParentBasicInfo = userParentBasicInfoMapper.selectOne(userParentBasicInfoQueryWrapper);
        if(userParentBasicInfo == null){
            return Collections.emptyList();
        }
        // This id must be set before dispatch, because every select routine below filters on
        // getJyxbStudentId.
        req.setJyxbStudentId(userParentBasicInfo.getId());
        ClassType classType = ClassType.getByType(req.getType());
        switch (classType) {
            case ONE_TO_ONE_FEE_CLASS:
                return selectOne2OneFeeClass(req);
            case ONE_TO_ONE_TRIAL_CLASS:
                return selectOne2OneTrialClass(req);
            case TEMP_SMALL_CLASS:
                return selectTempSmallClass(req);
            case FREE_PUBLIC_CLASS:
                return selectFreePublicClass(req);
            case ONLINE_LARGE_CLASS:
                return selectOnlineLargeClass(req);
            default:
                return Collections.emptyList();
        }

    }



    /**
     * Online large classes start from paged "live-course" listen cards. There is one response per
     * card, enriched with its course plan, its sub-lesson, and, when it exists, the matching
     * listen record. Per card it issues one count query when the sub-lesson is found, plus one
     * listen-record query.
     */
    private List<ClassRecordResp> selectOnlineLargeClass(ClassRecordReq req) {
        List<ClassRecordResp> respList = new ArrayList<>();
        List<CourseListenCard> records = selectCourseListenCard(req, "live-course");
        if(CollectionUtils.isEmpty(records)){
            return Collections.emptyList();
        }
        Set<Long> subCourseId = new HashSet<>();
        Set<Long> courseIds = new HashSet<>();
        records.forEach(listenCard -> {
            subCourseId.add(listenCard.getSubCourseId());
            courseIds.add(listenCard.getCourseId());
        });
        List<CoursePlan> coursePlans = selectCoursePlanByIds(courseIds);
        // If none of the cards' course plans exist, the empty mutable list is returned even though
        // the page count was already written by selectCourseListenCard.
        if(CollectionUtils.isEmpty(coursePlans)){
            return respList;
        }
        Set<Long> teacherIds = new HashSet<>();
        Map<Long, CoursePlan> coursePlanMap = new HashMap<>();
        coursePlans.forEach(coursePlan -> {
            teacherIds.add(coursePlan.getTeacher());
            coursePlanMap.put(coursePlan.getId(), coursePlan);
        });

        Map<Long, UserScholarBasicInfo> teacherMap = selectTeacherMapByIds(teacherIds);
        Map<Integer, CourseResource> courseResourceMap = selectAuditCourseResourceMapByIds(courseIds);

        QueryWrapper<ClassItem> classItemQueryWrapper = new QueryWrapper<>();
        classItemQueryWrapper.lambda().in(ClassItem::getId, subCourseId);
        List<ClassItem> classItems = classItemMapper.selectList(classItemQueryWrapper);
        // Class items are keyed by Integer id, so lookups below must convert the card's Long sub
        // course id with intValue; a Long key would never match. On duplicate ids the first item
        // is kept.
        Map<Integer, ClassItem> subClassMap = classItems.stream().collect(Collectors.toMap(
                ClassItem::getId
                , c -> c
                , (existing, replacement) -> existing));

        for (CourseListenCard courseListenCard : records) {

            ClassRecordResp resp = buildOnlineAndPublicClassResp(courseListenCard, coursePlanMap, teacherMap, courseResourceMap);
            // Overwrites the type set inside the shared builder; it is the same value here, but
            // the builder is also used for public classes.
            resp.setType(ClassType.ONLINE_LARGE_CLASS.getType());
            ClassItem classItem = subClassMap.get(courseListenCard.getSubCourseId().intValue());
            if(classItem != null){
                resp.setSubClassName(classItem.getTitle());
                // Stored times are multiplied by 1000, for example 1700000000 becomes
                // 1700000000000; a null time stays null instead of becoming 0.
                resp.setSubClassStartTime(classItem.getStartTime() != null ? classItem.getStartTime() * 1000 : null);
                resp.setSubClassEndTime(classItem.getEndTime() != null ? classItem.getEndTime() * 1000 : null);
                // The sub-lesson price is scaled by 100 with no null check, for example 30 becomes
                // 3000. Course-level prices elsewhere use a factor of 10000.
                resp.setSubPrice(classItem.getPrice() * 100L);
                resp.setSubIndex(classItem.getIndex());
                QueryWrapper<ClassItem> countQueryWrapper = new QueryWrapper<>();
                countQueryWrapper.lambda().eq(ClassItem::getCourseId, classItem.getCourseId());
                // Counts all items sharing this item's course id, giving the total lesson count
                // that subIndex is positioned within. It runs once per card, not once per page.
                Long count = classItemMapper.selectCount(countQueryWrapper);
                resp.setSubTotal(count.intValue());
            }

            //同一次直播课的不同小课表示同类课程（同courseId和同studentId, subCourseId不同）
            LessonListenRecord lessonListenRecord = lessonListenRecordMapper.selectByCourseIdStudentIdSubCourseIdLimitOne(
                    courseListenCard.getCourseId(),
                    courseListenCard.getUserId(),
                    courseListenCard.getSubCourseId());
            // Defaults to "not attended". It flips to 1 only when a listen record exists for this
            // exact course, student and sub course.
            resp.setInClass(0);
            if(lessonListenRecord != null){
                // Earnings are scaled by 10000 and truncated toward zero by the long cast, for
                // example 12.345678 becomes 123456.
                resp.setTeacherGet(lessonListenRecord.getScholarGet() != null ? (long) (lessonListenRecord.getScholarGet() * 10000) : null);
                // Math.abs makes the deduction positive whatever sign is stored, for example -3.5
                // becomes 35000.
                resp.setTeacherDealCharge(lessonListenRecord.getDealCharge() != null ? Math.abs((long) (lessonListenRecord.getDealCharge() * 10000)) : null);
                resp.setInClass(1);
                // Duration is the plain difference of the record's end and start values, cast to
                // int, so it is in whatever unit those fields use.
                resp.setClassDuration((int) (lessonListenRecord.getEndTime() - lessonListenRecord.getStartTime()));

            }
            respList.add(resp);

        }
        return respList;
    }

    /**
     * Shared mapping for live and public listen cards. Title, grade, subject, times, price and
     * teacher come from the course plan when one exists, and the audio address comes from the
     * resource map. The grade and subject constant maps are fetched on every call, that is, once
     * per card.
     */
    private ClassRecordResp buildOnlineAndPublicClassResp(CourseListenCard courseListenCard, Map<Long, CoursePlan> coursePlanMap, Map<Long, UserScholarBasicInfo> teacherMap, Map<Integer, CourseResource> courseResourceMap) {
        Map<Long, String> gradeMap = constantService.getConstantMap(JYXBConstantType.GRADE);
        Map<Long, String> subjectMap = constantService.getConstantMap(JYXBConstantType.SUBJECT);
        ClassRecordResp resp = new ClassRecordResp();
        resp.setId(courseListenCard.getId());
        resp.setType(ClassType.ONLINE_LARGE_CLASS.getType());
        CoursePlan coursePlan = coursePlanMap.get(courseListenCard.getCourseId());
        if(coursePlan != null){
            resp.setClassName(coursePlan.getTitle());
            // An unknown grade id shows as "其他", while an unknown subject is left null.
            resp.setGrade(gradeMap.getOrDefault(coursePlan.getGrade(), "其他"));
            resp.setSubject(subjectMap.get(coursePlan.getSubject()));
            resp.setClassStartTime(coursePlan.getStartTime() != null ? coursePlan.getStartTime() * 1000 : null);
            resp.setClassEndTime(coursePlan.getEndTime() != null ? coursePlan.getEndTime() * 1000 : null);
            // The price is unboxed with no null check, and scaled by 10000 with truncation, for
            // example 9.9 becomes 99000.
            resp.setPrice((long) (coursePlan.getPrice() * 10000.0));
            UserScholarBasicInfo teacher = teacherMap.get(coursePlan.getTeacher());
            if(teacher != null){
                resp.setTeacherNickname(teacher.getNickName());
                resp.setTeacherMobile(teacher.getMobile());
            }
        }
        // The resource map is keyed by Integer course id, hence the intValue conversion of the
        // card's Long course id.
        CourseResource courseResource = courseResourceMap.get(courseListenCard.getCourseId().intValue());
        if(courseResource != null){
            resp.setAudioPlaybackAddress(courseResource.getResContent());
        }
        return resp;
    }

    /**
     * Pages listen cards for the current student and one course type, newest first. The total row
     * count is written into the request's page object as a side effect, and only the records of
     * the requested page are returned.
     */
    private List<CourseListenCard> selectCourseListenCard(ClassRecordReq req, String courseType) {
        IPage<CourseListenCard> page = new Page<>();
        page.setSize(req.getPageDto().getPageSize());
        page.setCurrent(req.getPageDto().getPageNum());

        QueryWrapper<CourseListenCard> courseListenCardQueryWrapper = new QueryWrapper<>();
        courseListenCardQueryWrapper.lambda()
                .eq(CourseListenCard::getUserId, req.getJyxbStudentId())
                .eq(CourseListenCard::getCourseType, courseType)
                .orderByDesc(CourseListenCard::getGmtCreate);

        IPage<CourseListenCard> selectPage = courseListenCardMapper.selectPage(page, courseListenCardQueryWrapper);
        // The long total is narrowed to int here, so the caller reads the overall count from req
        // rather than from the returned list size.
        req.getPageDto().setCount((int) selectPage.getTotal());
        return selectPage.getRecords();
    }

    /**
     * Public classes follow the live-class path without sub-lessons. Each card gets course-plan
     * details, and gets attendance and duration only when a listen record exists; no earnings
     * fields are filled.
     */
    private List<ClassRecordResp> selectFreePublicClass(ClassRecordReq req) {
        List<ClassRecordResp> respList = new ArrayList<>();
        List<CourseListenCard> records = selectCourseListenCard(req, "public-course");
        if(CollectionUtils.isEmpty(records)){
            return Collections.emptyList();
        }

        Set<Long> courseIds = records.stream().map(CourseListenCard::getCourseId).collect(Collectors.toSet());
        List<CoursePlan> coursePlans = selectCoursePlanByIds(courseIds);
        if(CollectionUtils.isEmpty(coursePlans)){
            return respList;
        }

        Set<Long> teacherIds = new HashSet<>();
        Map<Long, CoursePlan> coursePlanMap = new HashMap<>();
        coursePlans.forEach(coursePlan -> {
            teacherIds.add(coursePlan.getTeacher());
            coursePlanMap.put(coursePlan.getId(), coursePlan);
        });

        Map<Long, UserScholarBasicInfo> teacherMap = selectTeacherMapByIds(teacherIds);
        Map<Integer, CourseResource> courseResourceMap = selectAuditCourseResourceMapByIds(courseIds);



        for (CourseListenCard courseListenCard : records) {

            ClassRecordResp resp = buildOnlineAndPublicClassResp(courseListenCard, coursePlanMap, teacherMap, courseResourceMap);
            resp.setType(ClassType.FREE_PUBLIC_CLASS.getType());



            // Passes null for the sub course id, because public-course cards are looked up by
            // course and student alone.
            LessonListenRecord lessonListenRecord = lessonListenRecordMapper.selectByCourseIdStudentIdSubCourseIdLimitOne(
                    courseListenCard.getCourseId(),
                    courseListenCard.getUserId(),
                    null);

            resp.setInClass(0);
            if(lessonListenRecord != null){
                resp.setInClass(1);
                resp.setClassDuration((int) (lessonListenRecord.getEndTime() - lessonListenRecord.getStartTime()));
            }
            respList.add(resp);
        }

        return respList;
    }

    /**
     * Callers only reach this with ids taken from a non-empty page of records, so the IN list is
     * never built from an empty set here.
     */
    private List<CoursePlan> selectCoursePlanByIds(Set<Long> courseIds){
        QueryWrapper<CoursePlan> coursePlanQueryWrapper = new QueryWrapper<>();
        coursePlanQueryWrapper.lambda().in(CoursePlan::getId, courseIds);
        return coursePlanMapper.selectList(coursePlanQueryWrapper);
    }

    /**
     * Team classes have no listen cards. Listen records of type "team-class" are paged directly,
     * newest start time first, and every field, including money, comes from the record itself.
     */
    private List<ClassRecordResp> selectTempSmallClass(ClassRecordReq req) {
        List<ClassRecordResp> respList = new ArrayList<>();

        IPage<LessonListenRecord> page = new Page<>();
        page.setSize(req.getPageDto().getPageSize());
        page.setCurrent(req.getPageDto().getPageNum());

        QueryWrapper<LessonListenRecord> lessonListenRecordQueryWrapper = new QueryWrapper<>();
        lessonListenRecordQueryWrapper.lambda()
                .eq(LessonListenRecord::getStudentId, req.getJyxbStudentId())
                .eq(LessonListenRecord::getCourseType, "team-class")
                .orderByDesc(LessonListenRecord::getStartTime);
        IPage<LessonListenRecord> selectPage = lessonListenRecordMapper.selectPage(page, lessonListenRecordQueryWrapper);
        // With no rows it returns before writing the count, so the request's page count keeps
        // whatever value it had on the way in.
        if(selectPage.getTotal() == 0){
            return Collections.emptyList();
        }
        req.getPageDto().setCount((int) selectPage.getTotal());
        List<LessonListenRecord> records = selectPage.getRecords();

        Set<Long> teacherIds = new HashSet<>();
        Set<Long> courseIds = new HashSet<>();
        records.forEach(lessonRecord -> {
            // Teacher ids are Integer on these records; they are widened to long to match the Long
            // keys of the teacher map.
            teacherIds.add(lessonRecord.getTeacherId().longValue());
            courseIds.add(lessonRecord.getCourseId());
        });

        Map<Long, UserScholarBasicInfo> teacherMap = selectTeacherMapByIds(teacherIds);
        Map<Integer, CourseResource> courseResourceMap = selectAuditCourseResourceMapByIds(courseIds);
        Map<Long, String> gradeMap = constantService.getConstantMap(JYXBConstantType.GRADE);
        Map<Long, String> subjectMap = constantService.getConstantMap(JYXBConstantType.SUBJECT);
        for (LessonListenRecord record : records) {
            ClassRecordResp resp = new ClassRecordResp();
            resp.setId(record.getId().longValue());
            resp.setType(ClassType.TEMP_SMALL_CLASS.getType());
            resp.setGrade(gradeMap.getOrDefault(record.getGradeId().longValue(), "其他"));
            resp.setSubject(subjectMap.get(record.getSubjectId().longValue()));
            resp.setPrice((long) (record.getPrice() * 10000.0));
            UserScholarBasicInfo teacher = teacherMap.get(record.getTeacherId().longValue());
            if(teacher != null){
                resp.setTeacherNickname(teacher.getNickName());
                resp.setTeacherMobile(teacher.getMobile());
            }
            resp.setClassStartTime(record.getStartTime() != null ? record.getStartTime() * 1000 : null);
            resp.setClassEndTime(record.getEndTime() != null ? record.getEndTime() * 1000 : null);
            // Both the student and teacher deal charges are taken from the record's single
            // dealCharge field, each scaled by 10000 and made positive.
            resp.setStudentPay(record.getTotalFee() != null ? (long) (record.getTotalFee() * 10000) : null);
            resp.setStudentDealCharge(record.getDealCharge() != null ? Math.abs((long) (record.getDealCharge() * 10000)) : null);
            resp.setTeacherGet(record.getScholarGet() != null ? (long) (record.getScholarGet() * 10000) : null);
            resp.setTeacherDealCharge(record.getDealCharge() != null ? Math.abs((long) (record.getDealCharge() * 10000)) : null);
            // Team-class records give no organization fee, so it is left null on purpose.
            resp.setOrgFee(null);
            CourseResource courseResource = courseResourceMap.get(record.getCourseId().intValue());
            if(courseResource != null){
                resp.setAudioPlaybackAddress(courseResource.getResContent());
            }
            respList.add(resp);
        }
        return respList;
    }

    /**
     * 一对一试听课
     */
    private List<ClassRecordResp> selectOne2OneTrialClass(ClassRecordReq req) {
        List<ClassRecordResp> respList = new ArrayList<>();
        // Trial classes are the one-to-one courses whose price equals 0, so no price, payment or
        // fee fields are set below.
        List<V3OnlineCourse> records = selectOne2OneClass(req, ClassType.ONE_TO_ONE_TRIAL_CLASS);
        if(CollectionUtils.isEmpty(records)){
            return Collections.emptyList();
        }

        Set<Long> teacherIds = new HashSet<>();
        Set<Long> courseIds = new HashSet<>();
        records.forEach(record -> {
            teacherIds.add(record.getScholarId());
            // The course's own id is used as the resource course id, so audio is matched per
            // one-to-one lesson.
            courseIds.add(record.getId());
        });

        Map<Long, String> gradeMap = constantService.getConstantMap(JYXBConstantType.GRADE);
        Map<Long, String> subjectMap = constantService.getConstantMap(JYXBConstantType.SUBJECT);

        Map<Long, UserScholarBasicInfo> teacherMap = selectTeacherMapByIds(teacherIds);

        Map<Integer, CourseResource> courseResourceMap = selectAuditCourseResourceMapByIds(courseIds);

        for (V3OnlineCourse course : records) {
            ClassRecordResp resp = new ClassRecordResp();
            resp.setId(course.getId());
            resp.setType(ClassType.ONE_TO_ONE_TRIAL_CLASS.getType());

            // Grade and subject ids on one-to-one courses are used directly as Long keys into the
            // constant maps.
            resp.setGrade(gradeMap.getOrDefault(course.getGradeId(), "其他"));
            resp.setSubject(subjectMap.get(course.getSubjectId()));
            UserScholarBasicInfo teacher = teacherMap.get(course.getScholarId());
            if(teacher != null){
                resp.setTeacherNickname(teacher.getNickName());
                resp.setTeacherMobile(teacher.getMobile());
            }
            resp.setClassStartTime(course.getGmtBegin() != null ? course.getGmtBegin() * 1000 : null);
            resp.setClassEndTime(course.getGmtEnd() != null ? course.getGmtEnd() * 1000 : null);
            CourseResource courseResource = courseResourceMap.get(course.getId().intValue());
            if(courseResource != null){
                resp.setAudioPlaybackAddress(courseResource.getResContent());
            }
            respList.add(resp);
        }

        return respList;
    }

    /**
     * Fetches only nickname, mobile and id for the given scholar ids. Collectors.toMap has no
     * merge function here, so two rows with the same id would throw IllegalStateException; the
     * query relies on ids being unique.
     */
    private Map<Long, UserScholarBasicInfo> selectTeacherMapByIds(Set<Long> teacherIds){
        QueryWrapper<UserScholarBasicInfo> teacherQueryWrapper = new QueryWrapper<>();
        teacherQueryWrapper.lambda()
                .select(UserScholarBasicInfo::getNickName,
                        UserScholarBasicInfo::getMobile,
                        UserScholarBasicInfo::getId)
                .in(UserScholarBasicInfo::getId, teacherIds);
        List<UserScholarBasicInfo> teacherList = userScholarBasicInfoMapper.selectList(teacherQueryWrapper);
        return teacherList.stream().collect(Collectors.toMap(
                UserScholarBasicInfo::getId
                , t -> t));
    }

    /**
     * Keeps only "course-audio-mix" resources. When a course has several, the first row returned
     * wins. Keys are the Integer course ids of the resources, which is why callers look them up
     * with intValue.
     */
    private Map<Integer, CourseResource> selectAuditCourseResourceMapByIds(Set<Long> courseIds){
        QueryWrapper<CourseResource> courseResourceQueryWrapper = new QueryWrapper<>();
        courseResourceQueryWrapper.lambda()
                .select(CourseResource::getResContent, CourseResource::getCourseId)
                .in(CourseResource::getCourseId, courseIds)
                .eq(CourseResource::getResType, "course-audio-mix");

        List<CourseResource> courseResources = courseResourceMapper.selectList(courseResourceQueryWrapper);
        return courseResources.stream().collect(Collectors.toMap(
                CourseResource::getCourseId
                , c -> c
                , (existing, replacement) -> existing));
    }

    /**
     * Pages one-to-one courses of the current parent, newest start first. Fee classes require
     * price > 0, trial classes price = 0, and any other type is left unfiltered by price. The
     * total is written into the request's page object.
     */
    private List<V3OnlineCourse> selectOne2OneClass(ClassRecordReq req, ClassType classType) {
        IPage<V3OnlineCourse> page = new Page<>();
        page.setSize(req.getPageDto().getPageSize());
        page.setCurrent(req.getPageDto().getPageNum());

        QueryWrapper<V3OnlineCourse> onlineCourseQueryWrapper = new QueryWrapper<>();
        onlineCourseQueryWrapper.lambda()
                .eq(V3OnlineCourse::getParentId, req.getJyxbStudentId())
                .orderByDesc(V3OnlineCourse::getGmtBegin)
        ;
        if (ClassType.ONE_TO_ONE_FEE_CLASS.equals(classType)) {
            onlineCourseQueryWrapper.lambda().gt(V3OnlineCourse::getPrice,0);
        }else if (ClassType.ONE_TO_ONE_TRIAL_CLASS.equals(classType)) {
            onlineCourseQueryWrapper.lambda().eq(V3OnlineCourse::getPrice,0);
        }

        IPage<V3OnlineCourse> selectPage = v3OnlineCourseMapper.selectPage(page, onlineCourseQueryWrapper);
        req.getPageDto().setCount((int) selectPage.getTotal());
        return selectPage.getRecords();
    }

    /**
     * 一对一收费课
     */
    private List<ClassRecordResp> selectOne2OneFeeClass(ClassRecordReq req) {
        List<ClassRecordResp> respList = new ArrayList<>();
        List<V3OnlineCourse> records = selectOne2OneClass(req, ClassType.ONE_TO_ONE_FEE_CLASS);
        if(CollectionUtils.isEmpty(records)){
            return Collections.emptyList();
        }

        Set<Long> teacherIds = new HashSet<>();
        Set<Long> courseIds = new HashSet<>();
        records.forEach(record -> {
            teacherIds.add(record.getScholarId());
            courseIds.add(record.getId());
        });

        Map<Long, String> gradeMap = constantService.getConstantMap(JYXBConstantType.GRADE);
        Map<Long, String> subjectMap = constantService.getConstantMap(JYXBConstantType.SUBJECT);

        Map<Long, UserScholarBasicInfo> teacherMap = selectTeacherMapByIds(teacherIds);

        Map<Integer, CourseResource> courseResourceMap = selectAuditCourseResourceMapByIds(courseIds);

        for (V3OnlineCourse course : records) {
            ClassRecordResp resp = new ClassRecordResp();
            resp.setId(course.getId());
            resp.setType(ClassType.ONE_TO_ONE_FEE_CLASS.getType());

            resp.setGrade(gradeMap.getOrDefault(course.getGradeId(), "其他"));
            resp.setSubject(subjectMap.get(course.getSubjectId()));
            // The price is unboxed without a null check; rows reach here only through the price >
            // 0 filter, so it is set.
            resp.setPrice((long) (course.getPrice() * 10000.0));
            UserScholarBasicInfo teacher = teacherMap.get(course.getScholarId());
            if(teacher != null){
                resp.setTeacherNickname(teacher.getNickName());
                resp.setTeacherMobile(teacher.getMobile());
            }
            resp.setClassStartTime(course.getGmtBegin() != null ? course.getGmtBegin() * 1000 : null);
            resp.setClassEndTime(course.getGmtEnd() != null ? course.getGmtEnd() * 1000 : null);
            // A parent payment of 150.0 becomes 1500000; deductions below go through Math.abs so
            // they are always non-negative.
            resp.setStudentPay(course.getParentPay() != null ? (long) (course.getParentPay() * 10000) : null);
            resp.setStudentDealCharge(course.getParentDealCharge() != null ? Math.abs((long) (course.getParentDealCharge() * 10000)) : null);
            resp.setTeacherGet(course.getScholarGet() != null ? (long) (course.getScholarGet() * 10000) : null);
            resp.setTeacherDealCharge(course.getDealCharge() != null ? Math.abs((long) (course.getDealCharge() * 10000)) : null);
            // The royalty amount is scaled like the other money fields, for example 20.5 becomes
            // 205000; it is null when absent.
            resp.setOrgFee(course.getRoyaltyAmount() != null ? (long) (course.getRoyaltyAmount() * 10000) : null);
            CourseResource courseResource = courseResourceMap.get(course.getId().intValue());
            if(courseResource != null){
                resp.setAudioPlaybackAddress(courseResource.getResContent());
            }
            respList.add(resp);
        }

        return respList;
    }

}
