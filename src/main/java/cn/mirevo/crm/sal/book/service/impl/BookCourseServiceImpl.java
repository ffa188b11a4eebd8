/*
 * Manages course bookings for the logged-in user's biz: listing, creating, cancelling, remarking,
 * following up, reviewing and exporting them, plus a monthly calendar summary. Bookings arrive in
 * two ways. add either posts to an external booking endpoint or, for the to-book type, writes
 * local rows directly. The deal* handlers turn row-change events (a type, a table name and rows of
 * string fields) into BookCourse and BookCourseTime rows, matched to leads and teachers by mobile
 * number. A BookCourse row is tied to its time slots by the shared jyxbScheduleId. Two
 * parameterless passes mark overdue waiting courses absent and send reminder notices, with each
 * biz's last notice time kept in a static in-memory map.
 */
package cn.mirevo.crm.sal.book.service.impl;

import cn.mirevo.crm.common.dto.jyxb.CanalKafkaData;
import cn.mirevo.crm.common.enums.JyxbStageEnum;
import cn.mirevo.crm.common.utils.DateUtil;
import cn.mirevo.crm.common.utils.IdGen;
import cn.mirevo.crm.dal.book.dto.BookCourseQuery;
import cn.mirevo.crm.dal.book.dto.BookCourseStatisticDto;
import cn.mirevo.crm.dal.book.entity.BookCourse;
import cn.mirevo.crm.dal.book.entity.BookCourseTime;
import cn.mirevo.crm.dal.book.entity.CourseFollow;
import cn.mirevo.crm.dal.book.entity.CourseFollowRelate;
import cn.mirevo.crm.dal.book.mapper.BookCourseMapper;
import cn.mirevo.crm.dal.book.mapper.BookCourseTimeMapper;
import cn.mirevo.crm.dal.book.mapper.CourseFollowMapper;
import cn.mirevo.crm.dal.book.mapper.CourseFollowRelateMapper;
import cn.mirevo.crm.dal.book.mapper.CourseTeacherRecordMapper;
import cn.mirevo.crm.dal.customer.entity.CustomerLib;
import cn.mirevo.crm.dal.customer.mapper.CustomerLibMapper;
import cn.mirevo.crm.dal.jyxb.entity.UserParentBasicInfo;
import cn.mirevo.crm.dal.jyxb.entity.UserScholarBasicInfo;
import cn.mirevo.crm.dal.jyxb.mapper.ContentItemListMapper;
import cn.mirevo.crm.dal.jyxb.mapper.UserParentBasicInfoMapper;
import cn.mirevo.crm.dal.jyxb.mapper.UserScholarBasicInfoMapper;
import cn.mirevo.crm.dal.leads.entity.LeadsLib;
import cn.mirevo.crm.dal.leads.mapper.LeadsLibMapper;
import cn.mirevo.crm.dal.teacher.entity.Teacher;
import cn.mirevo.crm.dal.teacher.mapper.TeacherMapper;
import cn.mirevo.crm.dal.util.BizTableContext;
import cn.mirevo.crm.sal.book.dto.BookCourseDate;
import cn.mirevo.crm.sal.book.dto.DailyDataDto;
import cn.mirevo.crm.sal.book.dto.JyxbBookCourseDto;
import cn.mirevo.crm.sal.book.dto.JyxbBookCourseResp;
import cn.mirevo.crm.sal.book.dto.JyxbDuration;
import cn.mirevo.crm.sal.book.dto.req.BookCourseAddReqDto;
import cn.mirevo.crm.sal.book.dto.req.BookCourseCalendarDataReqDto;
import cn.mirevo.crm.sal.book.dto.req.BookCourseCancelReqDto;
import cn.mirevo.crm.sal.book.dto.req.BookCourseListReqDto;
import cn.mirevo.crm.sal.book.dto.req.BookCourseRemarkReqDto;
import cn.mirevo.crm.sal.book.dto.req.CourseFollowReq;
import cn.mirevo.crm.sal.book.dto.req.CourseReviewReq;
import cn.mirevo.crm.sal.book.dto.resp.BookCourseListRespDto;
import cn.mirevo.crm.sal.book.dto.resp.BookCouseInfo;
import cn.mirevo.crm.sal.book.dto.resp.BookReviewInfoResp;
import cn.mirevo.crm.sal.book.dto.resp.CalendarDataRespDto;
import cn.mirevo.crm.sal.book.enums.AttendCourseStatusEnum;
import cn.mirevo.crm.sal.book.enums.CourseBookPatternEnum;
import cn.mirevo.crm.sal.book.enums.CourseBookTypeEnum;
import cn.mirevo.crm.sal.book.enums.CourseTypeEnum;
import cn.mirevo.crm.sal.book.enums.InitiatorTypeEnum;
import cn.mirevo.crm.sal.book.enums.ReviewStageEnum;
import cn.mirevo.crm.sal.book.enums.SkipCourseTypeEnum;
import cn.mirevo.crm.sal.book.service.BookCourseService;
import cn.mirevo.crm.sal.leads.service.JyxbStageService;
import cn.mirevo.crm.teacher.service.TeacherManageService;
import cn.mirevo.customer.center.dto.resp.CustomerStageInfoResp;
import cn.mirevo.customer.center.service.CcCustomerInfoService;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.github.pagehelper.Page;
import com.github.pagehelper.PageHelper;
import com.google.common.base.Functions;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.kuaike.common.dto.resp.IdAndNameDto;
import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.common.sqlbuilder.dto.PageDto;
import com.kuaike.common.utils.HttpClientUtils;
import com.kuaike.common.utils.JacksonUtil;
import com.kuaike.scrm.common.dto.CurrentUserInfo;
import com.kuaike.scrm.common.enums.NoticeType;
import com.kuaike.scrm.common.service.NoticeService;
import com.kuaike.scrm.common.service.ScrmBizService;
import com.kuaike.scrm.common.service.ScrmRemindService;
import com.kuaike.scrm.common.service.ScrmStageService;
import com.kuaike.scrm.common.service.ScrmUserService;
import com.kuaike.scrm.common.service.dto.req.AddNoticeReq;
import com.kuaike.scrm.common.service.dto.resp.BizSimpleDto;
import com.kuaike.scrm.common.service.dto.resp.StageDto;
import com.kuaike.scrm.common.service.dto.resp.UserSimpleInfo;
import com.kuaike.scrm.common.utils.LoginUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Request-facing methods take the operator and biz id from LoginUtils.getCurrentUser(), so they
 * need a logged-in context. The deal* handlers receive a biz id as a parameter, and
 * updateAttendCourseStatus and addNotice loop over every biz returned by scrmBizService.getAll().
 */
@Service
public class BookCourseServiceImpl implements BookCourseService {

    private static final Logger log = LoggerFactory.getLogger(BookCourseServiceImpl.class);

    @Resource
    private BookCourseMapper bookCourseMapper;

    @Resource
    private BookCourseTimeMapper bookCourseTimeMapper;

    @Resource
    private LeadsLibMapper leadsLibMapper;

    @Resource
    private ContentItemListMapper contentItemListMapper;

    @Resource
    private TeacherMapper teacherMapper;

    @Resource
    private UserParentBasicInfoMapper userParentBasicInfoMapper;

    @Resource
    private UserScholarBasicInfoMapper userScholarBasicInfoMapper;

    @Resource
    private ScrmBizService scrmBizService;

    @Resource
    private JyxbStageService jyxbStageService;

    @Resource
    private TeacherManageService teacherManageService;

    @Resource
    private CustomerLibMapper customerLibMapper;

    @Resource
    private ScrmRemindService remindService;

    @Resource
    private ScrmUserService scrmUserService;

    @Resource
    private CcCustomerInfoService ccCustomerInfoService;

    @Resource
    private ScrmStageService scrmStageService;

    @Resource
    private CourseFollowMapper courseFollowMapper;

    @Resource
    private CourseFollowRelateMapper courseFollowRelateMapper;

    @Resource
    private IdGen idGen;

    /**
     * Upper bound of the previous notice pass per biz id, used as the start of the next pass's
     * window. It is static and in memory, so it is shared by every instance in the process and
     * starts empty after a restart. Until a biz has an entry, its window start comes from
     * lastNotifyTimeGap.
     */
    private static final Map<Long, Date> lastNotifiTime = Maps.newConcurrentMap();

    @Resource
    private CourseTeacherRecordMapper courseTeacherRecordMapper;

    /**
     * Read from the last.notify.time.gap property, default 1. It is passed to
     * DateUtil.getDateOfMin to get the window start for a biz that has no entry yet in
     * lastNotifiTime.
     */
    @Value("${last.notify.time.gap:1}")
    private int lastNotifyTimeGap;

    /**
     * Scrm notice text for an upcoming course. buildMsg fills the ${...} placeholders. This
     * template has no teacher, subject or end-time placeholders, so those values are dropped for
     * it.
     */
    private static final String WAIT_ATTEND_TEMPLATE
            = "【${courseType}】开课提醒：" +
            "学生（${studentName}${studentMobile}）的课程将于15分钟后 ${bookStartTime}开始，请及时关注。";

    /**
     * Multi-line variant of the upcoming-course text that goes to the remind service. It adds the
     * teacher and subject lines that the scrm notice text leaves out.
     */
    private static final String WEWORK_WAIT_ATTEND_TEMPLATE = "【${courseType}】开课提醒：\n"
            + "学生: ${studentName}(${studentMobile}）\n" +
            "老师: ${teacherName}(${teacherMobile}）\n" +
            "科目: ${subject} \n" +
            "约课时间:${bookStartTime}";

    /**
     * Scrm notice text for a missed course. It is the only template that uses both
     * ${bookStartTime} and ${bookEndTime}, and it names both the student and the teacher.
     */
    private static final String ABSENT_TEMPLATE
            = "【${courseType}】缺课提醒：" +
            "学生（${studentName}${studentMobile}）和老师（${teacherName}${teacherMobile}）" +
            "的${subject}课程，未按时于${bookStartTime}~${bookEndTime}上课，请及时关注";

    /**
     * Remind-service text for a missed course. Its layout matches WEWORK_WAIT_ATTEND_TEMPLATE and
     * differs only in the heading.
     */
    private static final String WEWORK_ABSENT_TEMPLATE = "【${courseType}】缺课提醒：\n"
            + "学生: ${studentName}(${studentMobile}）\n" +
            "老师: ${teacherName}(${teacherMobile}）\n" +
            "科目: ${subject} \n" +
            "约课时间:${bookStartTime}";

    @Resource
    NoticeService noticeService;

    /**
     * Narrows the course query step by step with optional filters, then pages the main query and
     * enriches the rows through buildBookCourseList. Any filter that matches nothing returns an
     * empty list at once, without running the main query. The one exception is an unknown
     * leadsNum, which throws instead.
     */
    @Override
    public List<BookCourseListRespDto> list(BookCourseListReqDto reqDto) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Long bizId = userInfo.getBizId();
        Long userId = userInfo.getId();
        log.info("book course list,reqDto:{},operatorId:{}", reqDto, userId);
        Set<Long> scheduleIds = null;
        // A time-range filter is resolved to schedule ids first. Either bound alone is enough to
        // trigger the lookup; the other bound is passed as null.
        if (reqDto.getBookCourseStartTime() != null || reqDto.getBookCourseEndTime() != null) {
            scheduleIds = bookCourseTimeMapper.selectScheduleIdsByParams(bizId, reqDto.getBookCourseStartTime(),
                    reqDto.getBookCourseEndTime());
            // No schedule falls in the range, so no course can match and the main query is
            // skipped.
            if (CollectionUtils.isEmpty(scheduleIds)) {
                return Collections.emptyList();
            }
        }
        Set<Long> leadsIds = null;
        // A mobile can belong to several leads, so every matching lead id is kept.
        if (StringUtils.isNotBlank(reqDto.getLeadsMobile())) {
            List<LeadsLib> leadsLibs = leadsLibMapper.selectByMobile(bizId, reqDto.getLeadsMobile());
            if (CollectionUtils.isEmpty(leadsLibs)) {
                log.info("根据leadsMobile:{}未查询到记录", reqDto.getLeadsMobile());
                return Collections.emptyList();
            }
            leadsIds = leadsLibs.stream().map(LeadsLib::getId).collect(Collectors.toSet());
        }
        // A leadsNum replaces any lead ids found by mobile. When both are given, only the lead for
        // the number is used. An unknown number is a parameter error, unlike an unknown mobile,
        // which gives an empty list.
        if (StringUtils.isNotBlank(reqDto.getLeadsNum())) {
            Long leadsId = leadsLibMapper.selectLeadsIdByNum(reqDto.getLeadsNum());
            if (leadsId == null) {
                log.info("根据leadsNum:{}未查询到leadsId", reqDto.getLeadsNum());
                throw new BusinessException(CommonErrorCode.PARAM_ERROR, "leadsNum请求参数不合法");
            }
            leadsIds = Sets.newHashSet(leadsId);
        }

        // 根据客户编号查询出该客户下的留资人
        if (StringUtils.isNotBlank(reqDto.getCustomerNum())) {
            // A customer number overrides both earlier lead filters and narrows the query to the
            // single lead returned for that customer. If no lead is found, an empty list is
            // returned.
            LeadsLib leadsLib = leadsLibMapper.getByCustomerNum(bizId, reqDto.getCustomerNum(), null);
            if (Objects.isNull(leadsLib)) {
                log.error("根据leadsNum:{}未查询到leadsId", reqDto.getLeadsNum());
                return Lists.newArrayList();
            }
            leadsIds = Sets.newHashSet(leadsLib.getId());
        }

        // The request's own filters are converted first. Then the resolved schedule and lead ids
        // (null when not filtered) and the operator's user and biz ids are added.
        BookCourseQuery bookCourseQuery = reqDto.convert2BookCourseQuery();
        bookCourseQuery.setScheduleIds(scheduleIds);
        bookCourseQuery.setLeadsIds(leadsIds);
        bookCourseQuery.setUserId(userId);
        bookCourseQuery.setBizId(bizId);
        PageDto pageDto = reqDto.getPageDto();
        // PageHelper.startPage applies to the next query run on this thread. It must therefore
        // stay directly before selectListByQuery. Without a pageDto, every matching row is
        // returned.
        if (pageDto != null) {
            PageHelper.startPage(pageDto.getPageNum(), pageDto.getPageSize());
        }
        Page<BookCourse> bookCourses = bookCourseMapper.selectListByQuery(bookCourseQuery);
        if (CollectionUtils.isEmpty(bookCourses)) {
            log.info("根据bookCourseQuery:{}未查询到记录", bookCourseQuery);
            return Collections.emptyList();
        }
        // Paging results are written back into the request's pageDto, which the caller reads for
        // counts. When no rows match, the earlier return leaves these fields unchanged.
        if (pageDto != null) {
            pageDto.setCurPageCount(bookCourses.size());
            pageDto.setCount((int) bookCourses.getTotal());
        }
        // Enrichment runs only on the current page's rows, so its batch lookups stay sized to one
        // page.
        return buildBookCourseList(bizId, bookCourses);
    }

    /**
     * Validates the request, then either stores a to-book course locally or submits the booking to
     * the external endpoint at addBookCourseUrl. In the external path, the teacher, the student
     * and the operator must all be known there. Any failure before or during the HTTP call, or a
     * non-zero response code, ends in a BusinessException. This path writes no BookCourse row of
     * its own.
     */
    @Override
    public void add(BookCourseAddReqDto reqDto) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Long bizId = userInfo.getBizId();
        Long userId = userInfo.getId();
        log.info("book course add,reqDto:{},operatorId:{}", reqDto, userId);
        reqDto.validateParams();

        // The to-book type skips every external check and goes to scheduledCourse, which inserts
        // local records only.
        if (Objects.nonNull(reqDto.getCourseBookType()) &&
                CourseBookTypeEnum.TO_BOOK.getValue() == reqDto.getCourseBookType()){
            scheduledCourse(reqDto);
            return;
        }

        // The lead is resolved by its number inside the operator's biz; its mobile and stage id
        // are used below.
        LeadsLib leadsLib = leadsLibMapper.getByNum(bizId, reqDto.getLeadsNum());
        if (leadsLib == null) {
            log.warn("根据bizId:{},leadsNum:{}未查询到记录", bizId, reqDto.getLeadsNum());
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "请求参数不合法");
        }
        BookCourse bookCourse = null;
        // With a courseId, an existing course is re-submitted. Its stored fields and time slots
        // replace the request, and only the teacher chosen in the request is carried over. A
        // course with no time rows is rejected.
        if (Objects.nonNull(reqDto.getCourseId())) {
            bookCourse = bookCourseMapper.selectById(reqDto.getCourseId());
            List<BookCourseTime> bookCourseTimes = bookCourseTimeMapper.selectByBizIdAndBookCourseIds(bizId, Lists.newArrayList(bookCourse.getId()));
            if (CollectionUtils.isEmpty(bookCourseTimes)) {
                throw new BusinessException(CommonErrorCode.PARAM_ERROR, "预约时间不能为空");
            }
            BookCourseAddReqDto dto = convertEntityToReq(bookCourse, leadsLib, bookCourseTimes);
            dto.setTeacherId(reqDto.getTeacherId());
            reqDto = dto;
        }

        // The request's teacherId is matched against the teacher's num column, not the primary
        // key, within the operator's biz.
        QueryWrapper<Teacher> teacherQueryWrapper = new QueryWrapper<>();
        teacherQueryWrapper.lambda()
                .eq(Teacher::getBizId, bizId)
                .eq(Teacher::getNum, reqDto.getTeacherId());
        Teacher teacher = teacherMapper.selectOne(teacherQueryWrapper);
        if (teacher == null) {
            log.warn("根据teacherId:{}未查询到记录", reqDto.getTeacherId());
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "teacherId参数值不合法");
        }
        // Registration is checked for the teacher first, then the student, then the operator's
        // external user id. Each check throws before any remote call is made, so a failed booking
        // leaves nothing behind.
        UserScholarBasicInfo userScholarBasicInfo = checkTeacherIsRegister(teacher.getMobile());
        Long scholarBaseId = userScholarBasicInfo.getId();
        UserParentBasicInfo userParentBasicInfo = checkStudentIsRegister(leadsLib.getMobile());
        // The operator's weworkUserId must be all digits; it is parsed and sent as the consultant
        // id.
        Long jyxbUserId = checkUserAdminInfo(userInfo.getWeworkUserId());
        JyxbBookCourseDto jyxbBookCourseDto = convert2JyxbBookCourseDto(reqDto, userParentBasicInfo.getId(),
                scholarBaseId, jyxbUserId, userInfo.getName(), leadsLib.getStageId());
        // fkId and fkType are set only when an existing course is being re-submitted, tying the
        // external booking back to the local row id. For a new booking, fkId is null and fkType is
        // left unset.
        jyxbBookCourseDto.setFkId(Objects.nonNull(bookCourse) ? String.valueOf(bookCourse.getId()) : null);
        if (Objects.nonNull(bookCourse)) {
            jyxbBookCourseDto.setFkId(String.valueOf(bookCourse.getId()));
            jyxbBookCourseDto.setFkType("scrm");
        }
        String reJson = "";
        String tipMsg = "新建约课记录失败，请稍后重试!";
        try {
            log.info("add bookCourse jyxbBookCourseDto:{}", jyxbBookCourseDto);
            // The DTO is sent as a JSON body via a map conversion with UTF-8. Any exception from
            // the call becomes a generic business error, and the cause is kept only in the log.
            String result = HttpClientUtils.doJsonPost(addBookCourseUrl,
                    JacksonUtil.toMap(jyxbBookCourseDto), "utf-8");
            log.info("add bookCourse forEntity:{}", result);
            reJson = result;
        } catch (Exception ex) {
            log.error("调用家有学霸约课接口异常:", ex);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, tipMsg);
        }

        // An empty or whitespace body counts as failure, the same as an exception.
        if (StringUtils.isBlank(reJson)) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, tipMsg);
        }

        JyxbBookCourseResp jyxbBookCourseResp = null;
        try {
            jyxbBookCourseResp = JacksonUtil.str2Obj(reJson, JyxbBookCourseResp.class);
        } catch (Exception ex) {
            log.error("将result:{}转成JyxbBookCourseResp对象失败:", reJson, ex);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, tipMsg);
        }

        // Only code 0 counts as success. Any other code surfaces the response's own msg to the
        // caller.
        if (jyxbBookCourseResp.getCode() != 0) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, jyxbBookCourseResp.getMsg());
        }
        // The teacher statistics update runs after the booking has succeeded. Its failure is only
        // logged, so the caller still sees success.
        try {
            teacherManageService.insertOrUpdateTeacherCourseStatisticByBookCourse(teacher.getId(), userId, new Date(), bizId);
        } catch (Exception e) {
            log.error("约课成功，更新consultant_teacher_relation表记录异常", e);
        }
    }

    /**
     * Cancels a booking by setting its attend status to canceled. Only a record still waiting to
     * be attended can be cancelled; any other status is a business error.
     */
    @Override
    public void cancel(BookCourseCancelReqDto reqDto) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Long userId = userInfo.getId();
        log.info("book course cancel,reqDto:{},operatorId:{}", reqDto, userId);
        BookCourse bookCourse = bookCourseMapper.selectById(reqDto.getId());
        if (bookCourse == null) {
            log.warn("根据约课记录id:{}未查询到记录", reqDto.getId());
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "约课记录id值不合法");
        }
        if (AttendCourseStatusEnum.WAIT_ATTEND.getValue() != bookCourse.getAttendCourseStatus()) {
            log.info("约课记录{}的上课状态为:{}", bookCourse.getId(), bookCourse.getAttendCourseStatus());
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "只能取消待上课的约课记录");
        }
        bookCourse.setAttendCourseStatus(AttendCourseStatusEnum.CANCELED.getValue());
        bookCourse.setUpdateBy(userId);
        bookCourse.setUpdateTime(new Date());
        bookCourseMapper.updateById(bookCourse);
    }

    /**
     * Overwrites the absent flag, reason and remark on a booking together with the updater and
     * update time. absentFlag is copied as given, with no default.
     */
    @Override
    public void remark(BookCourseRemarkReqDto reqDto) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Long userId = userInfo.getId();
        log.info("book course remark,reqDto:{},operatorId:{}", reqDto, userId);
        BookCourse bookCourse = bookCourseMapper.selectById(reqDto.getId());
        if (bookCourse == null) {
            log.warn("根据约课记录id:{}未查询到记录", reqDto.getId());
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "约课记录id值不合法");
        }
        bookCourse.setAbsentFlag(reqDto.getAbsentFlag());
        // A missing reason is stored as 0 and a blank remark as an empty string, so both columns
        // always hold a value.
        if (reqDto.getReasonId() == null) {
            bookCourse.setReasonId(NumberUtils.INTEGER_ZERO);
        } else {
            bookCourse.setReasonId(reqDto.getReasonId());
        }
        if (StringUtils.isBlank(reqDto.getRemark())) {
            bookCourse.setRemark("");
        } else {
            bookCourse.setRemark(reqDto.getRemark());
        }
        bookCourse.setUpdateBy(userId);
        bookCourse.setUpdateTime(new Date());
        bookCourseMapper.updateById(bookCourse);
    }

    /**
     * Builds a per-day, per-course-type count summary for one calendar month, limited to the
     * operator's biz and user. Days with no rows are absent from the result.
     */
    @Override
    public List<CalendarDataRespDto> calendarData(BookCourseCalendarDataReqDto reqDto) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Long bizId = userInfo.getBizId();
        Long userId = userInfo.getId();
        log.info("book course calendarData,reqDto:{},operatorId:{}", reqDto, userId);
        reqDto.validateParams();
        // Calendar.MONTH is zero-based, so a request month of 3 becomes 2. The start is the 1st at
        // 00:00:00. The calendar starts from the current time, so fields not set here keep their
        // current values.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, reqDto.getYear());
        calendar.set(Calendar.MONTH, reqDto.getMonth() - 1);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        Date monthBeginDate = calendar.getTime();
        // getActualMaximum gives the last day of that month. For a non-leap February it is 28, so
        // the end is the 28th at 23:59:59.
        int maxDate = calendar.getActualMaximum(Calendar.DATE);
        calendar.set(Calendar.DAY_OF_MONTH, maxDate);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        Date monthEndDate = calendar.getTime();

        List<BookCourseStatisticDto> bookCourseStatisticDtos =
                bookCourseMapper.queryDailyStatisticData(bizId, userId, monthBeginDate, monthEndDate);
        if (CollectionUtils.isEmpty(bookCourseStatisticDtos)) {
            return Collections.emptyList();
        }
        // Rows are grouped by their day. groupingBy gives no order guarantee, so the days in the
        // response are not sorted.
        Map<Date, List<BookCourseStatisticDto>> date2ListMap =
                bookCourseStatisticDtos.stream().collect(Collectors.groupingBy(BookCourseStatisticDto::getBookDate));
        List<CalendarDataRespDto> respDtos = Lists.newArrayList();
        date2ListMap.forEach((itemDate, statisticDtos) -> {
            CalendarDataRespDto respDto = new CalendarDataRespDto();
            respDtos.add(respDto);
            respDto.setDate(itemDate);
            List<DailyDataDto> dailyData = Lists.newArrayList();
            respDto.setDailyData(dailyData);
            for (BookCourseStatisticDto statisticDto : statisticDtos) {
                DailyDataDto dailyDataDto = new DailyDataDto();
                dailyData.add(dailyDataDto);
                dailyDataDto.setCourseType(statisticDto.getCourseType());
                // Each statistic row is one course type on that day. Its description comes from
                // CourseTypeEnum.get.
                dailyDataDto.setCourseTypeDesc(CourseTypeEnum.get(statisticDto.getCourseType()).getDesc());
                // Null counts from the query are skipped, so those fields keep whatever default
                // DailyDataDto gives them.
                if (statisticDto.getAttendedCount() != null) {
                    dailyDataDto.setAttendedCount(statisticDto.getAttendedCount());
                }
                if (statisticDto.getAbsentCount() != null) {
                    dailyDataDto.setAbsentCount(statisticDto.getAbsentCount());
                }
                if (statisticDto.getWaitCount() != null) {
                    dailyDataDto.setWaitCount(statisticDto.getWaitCount());
                }
                if (statisticDto.getCanceledCount() != null) {
                    dailyDataDto.setCancelCount(statisticDto.getCanceledCount());
                }
                if (statisticDto.getWarnCount() != null) {
                    dailyDataDto.setWarnCount(statisticDto.getWarnCount());
                }
                if (statisticDto.getExplainCount() != null) {
                    dailyDataDto.setExplainCount(statisticDto.getExplainCount());
                }
            }
        });
        return respDtos;
    }

    /**
     * The event is processed in two passes. The first collects the student and teacher ids from
     * every row. These are turned into mobiles, then into local leads and teachers. If any of the
     * four lookups comes back empty, the whole event is dropped. The second pass acts on the event
     * type. INSERT adds accepted schedules (status 1) as waiting courses. UPDATE cancels local
     * courses whose schedule status became 3.
     */
    @Override
    public void dealAppointmentScheduleRecord(Long bizId, CanalKafkaData canalKafkaData) {
        // 根据学员、老师的手机号匹配商机和老师；已接受的排课写入约课记录，已取消的排课更新上课状态

        Set<Long> studentIds = Sets.newHashSet();
        Set<Long> teacherIds = Sets.newHashSet();
        // user_type and peer_type both use 0 for a student; any other value is treated as a
        // teacher. That is why each side of a row is sorted separately.
        for (Map<String, String> fieldValuePair : canalKafkaData.getData()) {
            Long userId = Long.parseLong(fieldValuePair.get("user_id"));
            Integer userType = Integer.parseInt(fieldValuePair.get("user_type"));
            if (userType == 0) {
                studentIds.add(userId);
            } else {
                teacherIds.add(userId);
            }
            Long peerId = Long.parseLong(fieldValuePair.get("peer_id"));
            Integer peerType = Integer.parseInt(fieldValuePair.get("peer_type"));
            if (peerType == 0) {
                studentIds.add(peerId);
            } else {
                teacherIds.add(peerId);
            }
        }

        // Mobiles are looked up by external user id. An empty result means no row in the event can
        // be matched, so the method returns early.
        Map<Long, String> studentId2MobileMap =
                userParentBasicInfoMapper.getMobileByIds(studentIds);
        if (MapUtils.isEmpty(studentId2MobileMap)) {
            log.warn("dealAppointmentScheduleRecord,根据studentIds:{}未查询到对应的手机号", studentIds);
            return;
        }

        // Leads are fetched only for student mobiles that resolved, and only inside the given biz.
        List<LeadsLib> leadsLibs = leadsLibMapper.selectListByMobiles(bizId, studentId2MobileMap.values());
        if (CollectionUtils.isEmpty(leadsLibs)) {
            log.warn("根据学员手机号:{}未查询到商机信息", studentId2MobileMap.values());
            return;
        }

        // Several leads can share a mobile. The merge keeps the first one returned, so a student
        // maps to exactly one lead.
        Map<String, LeadsLib> leadsMobile2LeadsMap =
                leadsLibs.stream().collect(Collectors.toMap(LeadsLib::getMobile, Function.identity(), (a, b) -> a));

        Map<Long, String> teacherId2MobileMap = userScholarBasicInfoMapper.getMobileByIds(teacherIds);
        if (MapUtils.isEmpty(teacherId2MobileMap)) {
            log.warn("dealAppointmentScheduleRecord,根据teacherIds:{}未查询到对应的手机号", teacherIds);
            return;
        }
        // Teacher mobiles are resolved to local teacher ids in the biz. An empty map ends
        // processing of the event.
        Map<String, Long> mobile2TeacherIdMap =
                teacherMapper.selectIdsByMobiles(bizId, teacherId2MobileMap.values());
        if (MapUtils.isEmpty(mobile2TeacherIdMap)) {
            log.warn("根据老师手机号:{}未查询到老师信息", teacherId2MobileMap.values());
            return;
        }

        // Each accepted row is checked in turn and skipped, with a log line, when its mobiles,
        // lead or local teacher cannot be found. Missing fields or non-numeric values throw
        // NumberFormatException.
        if ("INSERT".equals(canalKafkaData.getType())) {
            List<BookCourse> bookCourses = Lists.newArrayList();
            for (Map<String, String> fieldValuePair : canalKafkaData.getData()) {
                // Status 1 is the only value recorded on insert. Rows in any other status are
                // logged and skipped.
                int jyxbStatus = Integer.parseInt(fieldValuePair.get("status"));
                if (jyxbStatus != 1) {
                    // 只记录已接受的约课记录
                    log.info("家有学霸约课记录id:{}的状态不为已接受,jyxbStatus:{}",
                            Long.parseLong(fieldValuePair.get("id")), jyxbStatus);
                    continue;
                }
                BookCourse bookCourse = new BookCourse();
                bookCourse.setBizId(bizId);
                bookCourse.setJyxbScheduleId(Long.parseLong(fieldValuePair.get("id")));
                // coupon_type 0 maps to a normal-price course and any other value to a trial
                // course. convert2JyxbBookCourseDto uses the same mapping in reverse.
                int couponType = Integer.parseInt(fieldValuePair.get("coupon_type"));
                if (couponType == 0) {
                    bookCourse.setCourseType(CourseTypeEnum.NORMAL_PRICE_COURSE.getValue());
                } else {
                    bookCourse.setCourseType(CourseTypeEnum.TRAIL_COURSE.getValue());
                }
                Long userId = Long.parseLong(fieldValuePair.get("user_id"));
                Integer userType = Integer.parseInt(fieldValuePair.get("user_type"));
                Long peerId = Long.parseLong(fieldValuePair.get("peer_id"));
                String studentMobile;
                String teacherMobile;
                // Which id is the student depends on who started the booking. For example,
                // user_type 0 means user_id is the student and peer_id the teacher. Otherwise the
                // two are swapped.
                if (userType == 0) {
                    studentMobile = studentId2MobileMap.get(userId);
                    teacherMobile = teacherId2MobileMap.get(peerId);
                } else {
                    studentMobile = studentId2MobileMap.get(peerId);
                    teacherMobile = teacherId2MobileMap.get(userId);
                }
                if (StringUtils.isBlank(studentMobile) || StringUtils.isBlank(teacherMobile)) {
                    log.info("根据userId:{}, peerId:{},userType:{}获取到studentMobile:{},teacherMobile:{}",
                            userId, userType, peerId, studentMobile, teacherMobile);
                    continue;
                }
                LeadsLib leadsLib = leadsMobile2LeadsMap.get(studentMobile);
                if (leadsLib == null) {
                    log.info("根据studentMobile:{}未查询到商机信息", studentMobile);
                    continue;
                }

                // The lead's current stage is copied so the booking records the stage at the time
                // it was made. grade, subject, pattern and price are parsed from the row's
                // strings.
                bookCourse.setLeadsId(leadsLib.getId());
                bookCourse.setStageId(leadsLib.getStageId());
                bookCourse.setGradeId(Long.parseLong(fieldValuePair.get("grade")));
                bookCourse.setSubjectId(Long.parseLong(fieldValuePair.get("subject")));
                bookCourse.setBookCoursePattern(Integer.valueOf(fieldValuePair.get("book_course_pattern")));
                bookCourse.setCoursePrice(Long.parseLong(fieldValuePair.get("course_price")));
                // The teacher id is checked only after the grade, subject and price have been
                // parsed. A row without a local teacher is therefore still parsed in full before
                // it is skipped.
                Long teacherId = mobile2TeacherIdMap.get(teacherMobile);
                if (teacherId == null) {
                    log.info("根据老师手机号teacherMobile:{}未查询到老师id", teacherMobile);
                    continue;
                }
                bookCourse.setTeacherId(teacherId);
                bookCourse.setAttendCourseStatus(AttendCourseStatusEnum.WAIT_ATTEND.getValue());
                bookCourse.setAbsentFlag(0);
                bookCourse.setReasonId(0);
                bookCourse.setRemark("");
                if (userType == 0) {
                    bookCourse.setInitiatorType(InitiatorTypeEnum.STUDENT.getValue());
                } else {
                    bookCourse.setInitiatorType(InitiatorTypeEnum.TEACHER.getValue());
                }
                // The row gets no logged-in operator, so the lead's binding user is recorded as
                // creator and updater. addNotice later uses this creator as the recipient of
                // notices.
                bookCourse.setCreateBy(leadsLib.getBindingUserId());
                bookCourse.setCreateTime(new Date());
                bookCourse.setUpdateBy(leadsLib.getBindingUserId());
                bookCourse.setUpdateTime(new Date());
                // The list holds one course at a time. It is inserted and cleared inside the loop,
                // so rows already handled stay stored if a later row throws. clicked is set after
                // the add but before the insert, and still takes effect because the list holds the
                // same object.
                bookCourses.add(bookCourse);
                bookCourse.setClicked(NumberUtils.INTEGER_ZERO);
                bookCourseMapper.batchInsert(bookCourses);
                bookCourses.clear();
                // Each inserted course moves its lead's stage through updateLeadsStageBindingDay
                // with STAGE_3.
                jyxbStageService.updateLeadsStageBindingDay(leadsLib, JyxbStageEnum.STAGE_3);
            }
        } else if ("UPDATE".equals(canalKafkaData.getType())) {
            // Only rows whose status is now 3 are collected. All of them are cancelled in one
            // update, scoped to the biz.
            Set<Long> jyxbScheduleIds = Sets.newHashSet();
            for (Map<String, String> fieldValuePair : canalKafkaData.getData()) {
                int status = Integer.parseInt(fieldValuePair.get("status"));
                long jyxbScheduleId = Long.parseLong(fieldValuePair.get("id"));
                // 排课状态变为已取消
                if (status == 3) {
                    jyxbScheduleIds.add(jyxbScheduleId);
                }
            }
            if (CollectionUtils.isNotEmpty(jyxbScheduleIds)) {
                bookCourseMapper.updateAttendCourseStatusByScheduleIds(bizId,
                        AttendCourseStatusEnum.CANCELED.getValue(), jyxbScheduleIds);
            }
        }
    }

    /**
     * Turns every row of the event into a BookCourseTime keyed by schedule id and item id. The
     * event type is not checked. The rows are saved in one batch, and an event with no rows writes
     * nothing.
     */
    @Override
    public void dealAppointmentScheduleItemRecord(Long bizId, CanalKafkaData canalKafkaData) {
        // 只会插入 预约课程开始结束时间
        List<BookCourseTime> bookCourseTimes = Lists.newArrayList();
        for (Map<String, String> fieldValuePair : canalKafkaData.getData()) {
            BookCourseTime bookCourseTime = new BookCourseTime();
            bookCourseTimes.add(bookCourseTime);
            String scheduleId = fieldValuePair.get("schedule_id");
            bookCourseTime.setBizId(bizId);
            bookCourseTime.setJyxbScheduleId(Long.parseLong(scheduleId));
            String itemId = fieldValuePair.get("id");
            bookCourseTime.setJyxbScheduleItemId(Long.parseLong(itemId));
            String gmtStart = fieldValuePair.get("gmt_start");
            String gmtEnd = fieldValuePair.get("gmt_end");
            // gmt_start and gmt_end are epoch seconds and are multiplied by 1000 for Date. For
            // example, 90 becomes 90,000 ms.
            bookCourseTime.setBookStartTime(new Date(Long.parseLong(gmtStart) * 1000));
            bookCourseTime.setBookEndTime(new Date(Long.parseLong(gmtEnd) * 1000));
        }
        if (CollectionUtils.isEmpty(bookCourseTimes)) {
            return;
        }
        bookCourseTimeMapper.batchAddSave(bookCourseTimes);
    }

    /**
     * For each row of the v3_online_course table with status 4, finds the local teacher from the
     * scholar's mobile and the local lead from the parent's mobile. It then updates the attend
     * status of bookings for that lead and teacher within the day of gmt_begin. A row missing any
     * of these links is logged and skipped.
     */
    @Override
    public void dealAttendCourseStatus(Long bizId, CanalKafkaData canalKafkaData) {
        // Only events from the v3_online_course table get past these two checks.
        if (!"UPDATE".equals(canalKafkaData.getType()) &&
                !"v3_online_course".equals(canalKafkaData.getTable())) {
            return;
        }
        if (!"v3_online_course".equals(canalKafkaData.getTable())) {
            log.warn("dealAttendCourseStatus,table={}", canalKafkaData.getTable());
            return;
        }
        for (Map<String, String> fieldValuePair : canalKafkaData.getData()) {
            // Rows whose status is anything other than 4 are ignored.
            int status = Integer.parseInt(fieldValuePair.get("status"));
            if (status != 4) {
                continue;
            }
            Long scholarId = Long.parseLong(fieldValuePair.get("scholar_id"));
            Long parentId = Long.parseLong(fieldValuePair.get("parent_id"));
            Long gmtBegin = Long.parseLong(fieldValuePair.get("gmt_begin"));
            UserScholarBasicInfo userScholarBasicInfo = userScholarBasicInfoMapper.selectById(scholarId);
            if (userScholarBasicInfo == null) {
                log.info("根据scholarId:{}未查询到UserParentBasicInfo", scholarId);
                continue;
            }
            if (StringUtils.isBlank(userScholarBasicInfo.getMobile())) {
                log.info("根据scholarId:{}对应的手机号为空", scholarId);
                continue;
            }
            // Teachers are matched only by mobile inside the biz, so a scholar without a mobile
            // cannot be linked.
            Long teacherId = teacherMapper.selectIdByMobile(bizId, userScholarBasicInfo.getMobile());
            if (teacherId == null) {
                log.info("根据手机号:{}未查询到老师", userScholarBasicInfo.getMobile());
                continue;
            }
            UserParentBasicInfo userParentBasicInfo = userParentBasicInfoMapper.selectById(parentId);
            if (userParentBasicInfo == null) {
                log.info("根据parentId:{}未查询到UserParentBasicInfo", parentId);
                continue;
            }
            if (StringUtils.isBlank(userParentBasicInfo.getMobile())) {
                log.info("根据parentId:{}对应的手机号为空", scholarId);
                continue;
            }
            // The lead is matched the same way, by the parent's mobile inside the biz.
            Long leadsId = leadsLibMapper.selectIdByMobile(bizId, userParentBasicInfo.getMobile());
            if (leadsId == null) {
                log.info("根据手机号:{}未查询到leads信息", userParentBasicInfo.getMobile());
                continue;
            }
            // gmt_begin is in epoch seconds. DateUtil.getDateBegin and getDateEnd widen it to that
            // whole day, so the update matches any booking for the pair on the same day, not just
            // the exact start.
            Date newDate = new Date(gmtBegin * 1000);
            Date beginDate = DateUtil.getDateBegin(newDate);
            Date endDate = DateUtil.getDateEnd(newDate);
            bookCourseMapper.updateAttendCourseStatusByParams(leadsId, teacherId, beginDate, endDate);
        }
    }

    /**
     * Marks waiting courses as absent once they are past a cutoff one hour before now, biz by biz.
     * For each biz, selectIdsByMaxTime picks the ids and updateAttendCourseStatusToAbsentByIds
     * sets the status.
     */
    @Override
    public void updateAttendCourseStatus() {
        Calendar calendar = Calendar.getInstance();
        // The cutoff is the current time minus one hour. Calendar.HOUR on add moves the time by
        // whole hours.
        calendar.add(Calendar.HOUR, -1);
        Date maxTime = calendar.getTime();
        log.info("begin updateAttendCourseStatus, maxTime:{}", maxTime);
        List<BizSimpleDto> bizSimpleDtos = scrmBizService.getAll();
        if (CollectionUtils.isEmpty(bizSimpleDtos)) {
            log.info("未查询到商户信息");
            return;
        }
        for (BizSimpleDto simpleDto : bizSimpleDtos) {
            Long bizId = simpleDto.getId();
            // The biz id is put into BizTableContext before that biz's queries run. Every loop
            // pass sets it again, so a later biz never reuses an earlier one's value.
            BizTableContext.putBizId(bizId);
            List<Long> bookCourseIds = bookCourseMapper.selectIdsByMaxTime(maxTime, bizId);
            if (CollectionUtils.isEmpty(bookCourseIds)) {
                log.info("未查询到过期的待上课的课程记录");
                continue;
            }
            // The updates run in chunks of 100 ids. For example, 250 ids become updates of 100,
            // 100 and 50.
            Lists.partition(bookCourseIds, 100)
                    .forEach(ids -> bookCourseMapper.updateAttendCourseStatusToAbsentByIds(ids,bizId));
        }
        log.info("end updateAttendCourseStatus");
    }

    @Override
    public void handleTeacherCourseRecord(Long bizId, CanalKafkaData canalKafkaData) {
        if ("INSERT".equals(canalKafkaData.getType())) {
            for (Map<String, String> fieldValuePair : canalKafkaData.getData()) {
                // 老师上课记录暂不处理
            }
        }
    }

    /**
     * For each biz with CRM turned on, finds waiting and absent bookings in the window since the
     * last pass. It loads the students, teachers, recipients' external ids and subject names for
     * both lists in one set of queries. It then sends each booking's creator an scrm notice and a
     * remind-service message.
     */
    @Override
    public void addNotice() {
        // 1、查询所有待上课的约课记录
        // 2、查询所有缺课的约课记录
        // 3、分别给对应负责人发送消息通知
        List<BizSimpleDto> bizInfo = scrmBizService.getAll();
        for (BizSimpleDto bizSimpleDto : bizInfo) {
            // Bizzes whose isOpenCrm equals 0 are skipped and their window time is not advanced.
            if (bizSimpleDto.getIsOpenCrm().equals(NumberUtils.INTEGER_ZERO)) {
                continue;
            }
            BizTableContext.putBizId(bizSimpleDto.getId());
            // 待上课的约课记录
            Date startTime = lastNotifiTime.get(bizSimpleDto.getId());
            if (Objects.isNull(startTime)) {
                startTime = DateUtil.getDateOfMin(lastNotifyTimeGap);
            }
            Date currentTime = new Date();
            // 更新时间，不论成功还是异常，更新最后一次通知时间
            lastNotifiTime.put(bizSimpleDto.getId(), currentTime);
            // Both queries use the window from startTime to currentTime, so each pass starts where
            // the previous one ended for that biz.
            List<BookCourse> waitCourseList = bookCourseMapper.queryWaitAttendCourse(bizSimpleDto.getId(),
                    startTime, currentTime);
            // Null ids are filtered out so the batch lookups below get only real keys.
            Set<Long> leadsIds = waitCourseList.stream().map(BookCourse::getLeadsId).filter(Objects::nonNull)
                    .collect(Collectors.toSet());
            Set<Long> teacherIds = waitCourseList.stream().map(BookCourse::getTeacherId).filter(Objects::nonNull)
                    .collect(Collectors.toSet());
            Set<Long> userIds = waitCourseList.stream().map(BookCourse::getCreateBy).filter(Objects::nonNull)
                    .collect(Collectors.toSet());
            Set<Long> subjecIds = waitCourseList.stream().map(BookCourse::getSubjectId).filter(Objects::nonNull)
                    .collect(Collectors.toSet());
            // 2、查询 缺课的约课记录
            List<BookCourse> absentList = bookCourseMapper.queryAbsentCourse(bizSimpleDto.getId(), startTime,
                    currentTime);
            Set<Long> absentLeadsIds = absentList.stream().map(BookCourse::getLeadsId).filter(Objects::nonNull)
                    .collect(Collectors.toSet());
            Set<Long> absentTeacherIds = absentList.stream().map(BookCourse::getTeacherId).filter(Objects::nonNull)
                    .collect(Collectors.toSet());
            Set<Long> absentUserIds = absentList.stream().map(BookCourse::getCreateBy).filter(Objects::nonNull)
                    .collect(Collectors.toSet());
            Set<Long> absentSubjecIds = absentList.stream().map(BookCourse::getSubjectId).filter(Objects::nonNull)
                    .collect(Collectors.toSet());
            // 3、如果待上课和缺课集合都为空，跳过该商户，判断下一商户
            if (CollectionUtils.isEmpty(absentList) && CollectionUtils.isEmpty(waitCourseList)) {
                log.info("没有需要通知的约课| 缺课 提醒");
                continue;
            }
            // The absent ids are merged in only after the empty check. This way one lookup per
            // kind serves both notice lists.
            leadsIds.addAll(absentLeadsIds);
            teacherIds.addAll(absentTeacherIds);
            userIds.addAll(absentUserIds);
            subjecIds.addAll(absentSubjecIds);

            // 老师信息
            Map<Long, Teacher> teacherMaps = Maps.newHashMap();
            // The teacher and lead maps stay empty when no ids were collected, so addNotice falls
            // back to empty names and mobiles.
            if (CollectionUtils.isNotEmpty(teacherIds)) {
                List<Teacher> teachers = teacherMapper.selectByIds(teacherIds);
                teacherMaps = teachers.stream().collect(Collectors.toMap(Teacher::getId, Function.identity()));
            }

            // 学员
            Map<Long, LeadsLib> leadsLibMap = Maps.newHashMap();
            if (CollectionUtils.isNotEmpty(leadsIds)) {
                List<LeadsLib> leadsLibs = leadsLibMapper.selectBatchIds(leadsIds);
                leadsLibMap = leadsLibs.stream().collect(Collectors.toMap(LeadsLib::getId, Function.identity()));
            }

            // Maps creator user ids to their external user ids, which the remind service needs as
            // recipients.
            Map<Long, String> weworkUserIdMap = scrmUserService.getUserIdWeworkUserIdMap(userIds);
            Map<Long, String> itemId2ContentMap = contentItemListMapper.selectByIds(subjecIds);
            // 插入消息通知
            addNotice(waitCourseList, NoticeType.BOOK_COURSE, leadsLibMap, teacherMaps, weworkUserIdMap,
                    bizSimpleDto, itemId2ContentMap);
            // Upcoming notices are sent before missed-course notices, with the same lookup maps
            // for both.
            addNotice(absentList, NoticeType.MISS_COURSE, leadsLibMap, teacherMaps, weworkUserIdMap,
                    bizSimpleDto, itemId2ContentMap);
        }
    }

    /**
     * 处理消息通知
     *
     * @param bookCourseList      约课记录表
     * @param noticeType          类型学员缺课通知，或者待开课
     * @param userToWeworkUserIds UserID - WeworkID 对应关系
     */
    private void addNotice(List<BookCourse> bookCourseList, NoticeType noticeType,
                           Map<Long, LeadsLib> leadsLibMap,
                           Map<Long, Teacher> teacherMap,
                           Map<Long, String> userToWeworkUserIds,
                           BizSimpleDto bizInfo,
                           Map<Long, String> itemId2ContentMap) {
        // Does nothing for an empty list. Otherwise each booking produces two messages, sent on
        // two independent channels: the scrm notice service and the remind service. Each send has
        // its own try-catch, so a failure on one channel or one booking is only logged and the
        // loop goes on.
        if (CollectionUtils.isEmpty(bookCourseList)) {
            return;
        }
        for (BookCourse bookCourse : bookCourseList) {
            Date nextTime = new Date();
            String noticeTemplate = "";
            String weworkRemindTemplate = "";
            // Types are compared by their getType value. Anything other than BOOK_COURSE uses the
            // absent templates.
            if (NoticeType.BOOK_COURSE.getType() == noticeType.getType()) {
                noticeTemplate = WAIT_ATTEND_TEMPLATE;
                weworkRemindTemplate = WEWORK_WAIT_ATTEND_TEMPLATE;
            } else {
                noticeTemplate = ABSENT_TEMPLATE;
                weworkRemindTemplate = WEWORK_ABSENT_TEMPLATE;
            }
            // 获取学员通知信息
            LeadsLib leadsLib = leadsLibMap.get(bookCourse.getLeadsId());
            // A booking whose lead is missing from the map still gets a notice, with empty student
            // fields.
            String studentMobile = "";
            String studentName = "";
            if (Objects.nonNull(leadsLib)) {
                studentMobile = leadsLib.getMobile();
                studentName = leadsLib.getName();
            }

            String teacherMobile = "";
            String teacherName = "";
            // Times are formatted with the pattern MM-dd HH:mm for the start and HH:mm for the
            // end.
            String startTime = DateUtil.dateToDateString(bookCourse.getBookStartTime(), "MM-dd HH:mm");
            String endTime = DateUtil.dateToDateString(bookCourse.getBookStartTime(), "HH:mm");
            Teacher teacher = teacherMap.get(bookCourse.getTeacherId());
            if (Objects.nonNull(teacher)) {
                teacherMobile = teacher.getMobile();
                teacherName = teacher.getName();
            }

            // The subject name may be null when its id is unknown; buildMsg turns that into an
            // empty string.
            String subjectName = itemId2ContentMap.get(bookCourse.getSubjectId());

            // The same values fill both templates. Each template then shows only the placeholders
            // it contains.
            String noticeMsg = buildMsg(noticeTemplate, CourseTypeEnum.get(bookCourse.getCourseType()).getDesc(),
                    studentName, studentMobile, teacherName, teacherMobile, startTime, endTime, subjectName);

            String weworkRemindMsg = buildMsg(weworkRemindTemplate, CourseTypeEnum.get(bookCourse.getCourseType()).getDesc(),
                    studentName, studentMobile, teacherName, teacherMobile, startTime, endTime, subjectName);
            // 微伴  消息通知
            try {
                // 构建 微伴 消息格式
                AddNoticeReq addNoticeReq = new AddNoticeReq();
                // The notice time is the moment of sending, not the course time.
                addNoticeReq.setNoticeTime(nextTime);
                addNoticeReq.setBizId(bizInfo.getId());
                addNoticeReq.setMessage(noticeMsg);
                addNoticeReq.setType(noticeType.getType());
                // The booking's creator receives the notice. For event-created bookings that is
                // the lead's binding user.
                addNoticeReq.setReceiveUserId(bookCourse.getCreateBy());
                log.info("add notice {}", addNoticeReq);
                noticeService.addNotice(addNoticeReq);
            } catch (Exception e) {
                log.error("scrm 消息通知异常:{}", e.getMessage(), e);
            }

            // 企业微信 消息通知
            try {
                // The external id may be null when the creator has none mapped. Any error from
                // sendMsg is caught below.
                String weworkUserId = userToWeworkUserIds.get(bookCourse.getCreateBy());
                log.info("weworkUserId:{}; remindMsg:{}", weworkUserId, weworkRemindMsg);
                remindService.sendMsg(bizInfo.getCorpId(), weworkUserId, weworkRemindMsg);
            } catch (Exception e) {
                log.error("scrm 企微消息通知异常:{}", e.getMessage(), e);
            }
        }
    }

    /**
     * Fills the eight ${...} placeholders with String.replace, using an empty string for null
     * values. Each placeholder is replaced wherever it occurs, and text a template does not
     * contain is left unused. For example, ${teacherName} "Li" leaves WAIT_ATTEND_TEMPLATE
     * unchanged because that template has no such placeholder. An empty template returns "".
     */
    private String buildMsg(String sourceMsg, String courseType, String studentName, String studentMobile,
                            String teacherName, String teacherMobile, String bookStartTime, String bookEndTime
            , String subject) {
        if (StringUtils.isEmpty(sourceMsg)) {
            return "";
        }
        sourceMsg = sourceMsg.replace("${courseType}", StringUtils.defaultString(courseType));
        sourceMsg = sourceMsg.replace("${studentName}", StringUtils.defaultString(studentName));
        sourceMsg = sourceMsg.replace("${studentMobile}", StringUtils.defaultString(studentMobile));
        sourceMsg = sourceMsg.replace("${bookStartTime}", StringUtils.defaultString(bookStartTime));
        sourceMsg = sourceMsg.replace("${bookEndTime}", StringUtils.defaultString(bookEndTime));
        sourceMsg = sourceMsg.replace("${teacherMobile}", StringUtils.defaultString(teacherMobile));
        sourceMsg = sourceMsg.replace("${teacherName}", StringUtils.defaultString(teacherName));
        sourceMsg = sourceMsg.replace("${subject}", StringUtils.defaultString(subject));
        return sourceMsg;
    }

    /**
     * Batch-loads everything the rows refer to, each in one query keyed by the page's ids: leads,
     * their customers, time slots, grade and subject names, teachers, stages, creating users and
     * follow records. It then builds one response per course in input order. A missing lookup
     * entry only leaves that field unset. The customer stage is the one exception and is fetched
     * per row.
     */
    private List<BookCourseListRespDto> buildBookCourseList(Long bizId, List<BookCourse> bookCourses) {
        Set<Long> leadsIds = bookCourses.stream().map(BookCourse::getLeadsId).collect(Collectors.toSet());
        List<LeadsLib> leadsLibs = leadsLibMapper.getByIds(bizId, leadsIds);
        // toMap without a merge function throws IllegalStateException if the mapper returns two
        // leads with the same id.
        Map<Long, LeadsLib> leadsId2LeadsLibMap = leadsLibs.stream()
                .collect(Collectors.toMap(LeadsLib::getId, Functions.identity()));
        Set<Long> customerIds = leadsLibs.stream().map(LeadsLib::getCustomerId).collect(Collectors.toSet());
        List<CustomerLib> customerLibs = customerLibMapper.getByIds(bizId, customerIds);
        // customer 的ID和Num 的映射关系
        Map<Long, String> customerId2NumMap =
                customerLibs.stream().collect(Collectors.toMap(CustomerLib::getId, CustomerLib::getCustomerNum));
        // Time slots are joined by jyxbScheduleId, not by course id. Event-created and locally
        // created bookings both fill that key.
        Set<Long> jyxbScheduleIds = bookCourses.stream().map(BookCourse::getJyxbScheduleId).collect(Collectors.toSet());
        List<BookCourseTime> bookCourseTimes = bookCourseTimeMapper.selectByBizIdAndScheduleIds(bizId, jyxbScheduleIds);
        Map<Long, List<BookCourseTime>> scheduleId2TimesMap =
                bookCourseTimes.stream().collect(Collectors.groupingBy(BookCourseTime::getJyxbScheduleId));
        Set<Long> gradeIds = bookCourses.stream().map(BookCourse::getGradeId).collect(Collectors.toSet());
        Set<Long> subjectIds = bookCourses.stream().map(BookCourse::getSubjectId).collect(Collectors.toSet());
        // Grade and subject ids share one content lookup, so both sets are merged before the
        // single selectByIds call.
        gradeIds.addAll(subjectIds);
        Set<Long> teacherIds = bookCourses.stream().map(BookCourse::getTeacherId).collect(Collectors.toSet());
        List<Teacher> teachers = teacherMapper.querySimpleInfoByIds(teacherIds);
        // The map stays null when no teachers come back. MapUtils.isNotEmpty below treats null as
        // empty.
        Map<Long, Teacher> teacherId2TeacherMap = null;
        if (CollectionUtils.isNotEmpty(teachers)) {
            teacherId2TeacherMap = teachers.stream().collect(Collectors.toMap(Teacher::getId, Functions.identity()));
        }
        // 年级和学科名称
        Map<Long, String> itemId2ContentMap = contentItemListMapper.selectByIds(gradeIds);
        // 约课时的阶段
        Set<Long> bookStageIds = bookCourses.stream().map(BookCourse::getStageId).collect(Collectors.toSet());
        Map<Long, StageDto> stageDtoMap = scrmStageService.getMapByIds(bizId, bookStageIds);

        // 添加约课的用户
        Set<Long> createBys = bookCourses.stream().map(BookCourse::getCreateBy).collect(Collectors.toSet());
        List<UserSimpleInfo> userSimpleInfoList = scrmUserService.getUserInfoByIds(createBys);
        Map<Long, UserSimpleInfo> userId2InfoMap = userSimpleInfoList.stream().collect(Collectors.toMap(UserSimpleInfo::getId,info-> info));

        // 缺课跟进原因 因为缺课跟进原因，一次可能会选择多个，所以导致缺课跟进记录可能是多条，但是一般不会很多
        Set<Long> courseIds = bookCourses.stream().map(BookCourse::getId).collect(Collectors.toSet());
        List<CourseFollow> followList = courseFollowMapper.queryFollowListByCourseIds(bizId, courseIds);
        Map<Long, List<CourseFollow>> followMap = followList.stream().collect(Collectors.groupingBy(CourseFollow::getBookCourseId));
        // 将bookCourses 转为 返回模型
        List<BookCourseListRespDto> respDtos = Lists.newArrayList();
        for (BookCourse bookCourse : bookCourses) {
            BookCourseListRespDto respDto = new BookCourseListRespDto();
            respDtos.add(respDto);
            respDto.setCourseTypeDesc(CourseTypeEnum.get(bookCourse.getCourseType()).getDesc());
            respDto.setId(bookCourse.getId());
            // The time list is set only when at least one slot exists for the page. A course
            // without slots then gets an empty list, while a page with no slots at all leaves the
            // field unset.
            if (MapUtils.isNotEmpty(scheduleId2TimesMap)) {
                List<BookCourseTime> times = scheduleId2TimesMap.getOrDefault(bookCourse.getJyxbScheduleId(),
                        Collections.emptyList());
                List<BookCourseDate> dates = Lists.newArrayList();
                for (BookCourseTime bookCourseTime : times) {
                    BookCourseDate bookCourseDate = new BookCourseDate();
                    dates.add(bookCourseDate);
                    bookCourseDate.setStartTime(bookCourseTime.getBookStartTime());
                    bookCourseDate.setEndTime(bookCourseTime.getBookEndTime());
                }
                respDto.setBookCourseTimes(dates);
            }

            if (MapUtils.isNotEmpty(itemId2ContentMap)) {
                respDto.setGrade(itemId2ContentMap.get(bookCourse.getGradeId()));
                respDto.setSubject(itemId2ContentMap.get(bookCourse.getSubjectId()));
            }

            if (MapUtils.isNotEmpty(leadsId2LeadsLibMap) &&
                    leadsId2LeadsLibMap.containsKey(bookCourse.getLeadsId())) {
                LeadsLib leadsLib = leadsId2LeadsLibMap.get(bookCourse.getLeadsId());
                respDto.setLeadsName(leadsLib.getName());
                respDto.setLeadsMobile(leadsLib.getMobile());

                // Only rows whose lead has a known customer number get a current stage.
                // queryCustomerStage is called once for each such row, so the cost grows with the
                // page size.
                if (MapUtils.isNotEmpty(customerId2NumMap) &&
                        customerId2NumMap.containsKey(leadsLib.getCustomerId())) {
                    String customerNum = customerId2NumMap.get(leadsLib.getCustomerId());
                    CustomerStageInfoResp stageInfoResp = ccCustomerInfoService.queryCustomerStage(bizId, customerNum);
                    respDto.setCurrentStageId(stageInfoResp.getStageId());
                }

                // The stage saved at booking time is checked against the biz's stages, and its id
                // is returned separately from the customer's current stage.
                if (stageDtoMap != null
                && stageDtoMap.containsKey(bookCourse.getStageId())) {
                    StageDto stageDto = stageDtoMap.get(bookCourse.getStageId());
                    respDto.setBookCourseStageId(stageDto.getId());
                }

            }
            if (MapUtils.isNotEmpty(teacherId2TeacherMap) && teacherId2TeacherMap.containsKey(bookCourse.getTeacherId())) {
                respDto.setTeacherMobile(teacherId2TeacherMap.get(bookCourse.getTeacherId()).getMobile());
                respDto.setTeacherName(teacherId2TeacherMap.get(bookCourse.getTeacherId()).getNickName());
            }
            // The attend status description comes from AttendCourseStatusEnum.get on the stored
            // value.
            AttendCourseStatusEnum attendCourseStatusEnum
                    = AttendCourseStatusEnum.get(bookCourse.getAttendCourseStatus());
            respDto.setAttendCourseStatus(bookCourse.getAttendCourseStatus());
            respDto.setAttendCourseStatusDesc(attendCourseStatusEnum.getDesc());
            respDto.setAbsentFlag(bookCourse.getAbsentFlag());
            // 未标记的约课 absentFlag 为 0，不在枚举中
            SkipCourseTypeEnum skipCourseType = SkipCourseTypeEnum.get(bookCourse.getAbsentFlag());
            respDto.setAbsentFlagDesc(skipCourseType == null ? null : skipCourseType.getDesc());

            // Each follow record becomes an id and reason pair. Courses without follow-ups get an
            // empty list, not null.
            List<IdAndNameDto> courseFollows = Lists.newArrayList();
            if (followMap != null && followMap.containsKey(bookCourse.getId())) {
                List<CourseFollow> follows = followMap.get(bookCourse.getId());
                if (CollectionUtils.isNotEmpty(follows)) {
                    for (CourseFollow f: follows) {
                        IdAndNameDto dto = new IdAndNameDto();
                        dto.setId(f.getId());
                        dto.setName(f.getFollowReason());
                        courseFollows.add(dto);
                    }
                }
            }
            respDto.setCourseFollows(courseFollows);

            respDto.setCoursePrice(bookCourse.getCoursePrice());

            // The booking user's name and node are filled only when the creator was found among
            // the loaded users.
            if (userId2InfoMap.containsKey(bookCourse.getCreateBy())) {
                UserSimpleInfo simpleInfo = userId2InfoMap.get(bookCourse.getCreateBy());
                respDto.setBookCourseUserName(simpleInfo.getName());
                respDto.setBookCourseNode(simpleInfo.getNodeName());
            }

            respDto.setCourseEffective(bookCourse.getCourseEffective());
            // 审核状态
            respDto.setReviewStage(bookCourse.getReviewStatus());
            // The review description is looked up from the stored review status with
            // ReviewStageEnum.get.
            respDto.setReviewStageDesc(ReviewStageEnum.get(bookCourse.getReviewStatus()).getDesc());
        }
        return respDtos;
    }


    /**
     * Stores a to-book course locally without the external checks on the student or the operator.
     * The teacher is optional. If one matches the given num, it must still be registered, or a
     * BusinessException is thrown; if none matches, the course is stored with a null teacher id.
     * Circular times take priority: each inner list becomes its own course. For example, three
     * inner lists produce three courses, and bookCourseTimes is then ignored.
     */
    private void scheduledCourse(BookCourseAddReqDto reqDto){
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Long bizId = userInfo.getBizId();

        LeadsLib leadsLib = leadsLibMapper.getByNum(bizId, reqDto.getLeadsNum());
        if (leadsLib == null) {
            log.warn("根据bizId:{},leadsNum:{}未查询到记录", bizId, reqDto.getLeadsNum());
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "请求参数不合法");
        }
        QueryWrapper<Teacher> teacherQueryWrapper = new QueryWrapper<>();
        teacherQueryWrapper.lambda()
                .eq(Teacher::getBizId, bizId)
                .eq(Teacher::getNum, reqDto.getTeacherId());
        Teacher teacher = teacherMapper.selectOne(teacherQueryWrapper);

        Long teacherId = null;
        if (Objects.nonNull(teacher)){
            checkTeacherIsRegister(teacher.getMobile());
            teacherId = teacher.getId();
        }
        if (CollectionUtils.isNotEmpty(reqDto.getCircularBookTimes())){
            for (List<BookCourseDate> circularBookTime : reqDto.getCircularBookTimes()) {
                insertEntity(reqDto, teacherId, leadsLib, circularBookTime);
            }
            return;
        }
        insertEntity(reqDto, teacherId, leadsLib, reqDto.getBookCourseTimes());
    }

    /**
     * Inserts one BookCourse in the scheduled state and one BookCourseTime per given slot. The
     * course gets a new generated jyxbScheduleId, so its slots join it the same way event-created
     * slots do. The creator and the biz come from the logged-in user.
     */
    public void insertEntity(BookCourseAddReqDto reqDto, Long teacherId,  LeadsLib leadsLib,List<BookCourseDate> bookCourseTimes){
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Long bizId = userInfo.getBizId();
        Long userId = userInfo.getId();
        BookCourse bookCourse = new BookCourse();
        bookCourse.setBookCoursePattern(reqDto.getCourseBookPattern());
        bookCourse.setBookCourseType(reqDto.getCourseBookType());
        bookCourse.setCoursePrice(reqDto.getCoursePrice());
        bookCourse.setTeacherId(teacherId);
        bookCourse.setLeadsId(leadsLib.getId());
        // The generated id takes the place of an external schedule id, keeping the time join in
        // buildBookCourseList working for local bookings.
        bookCourse.setJyxbScheduleId(idGen.nextId());

        bookCourse.setBizId(bizId);
        bookCourse.setCourseType(reqDto.getCourseType());
        bookCourse.setStageId(leadsLib.getStageId());
        bookCourse.setGradeId(reqDto.getGradeId());
        bookCourse.setSubjectId(reqDto.getSubjectId());
        bookCourse.setAttendCourseStatus(AttendCourseStatusEnum.SCHEDULED_COURSE.getValue());
        bookCourse.setAbsentFlag(0);
        bookCourse.setReasonId(0);
        // Local bookings are always recorded with the student as initiator.
        bookCourse.setInitiatorType(InitiatorTypeEnum.STUDENT.getValue());
        bookCourse.setCreateBy(userId);
        bookCourse.setCreateTime(new Date());
        bookCourse.setUpdateBy(userId);
        bookCourse.setUpdateTime(new Date());
        bookCourse.setClicked(NumberUtils.INTEGER_ZERO);
        // The course is inserted before its slots are built, because each slot copies the course
        // id that the insert fills in.
        bookCourseMapper.insert(bookCourse);
        List<BookCourseTime> bookCourseTimeList = bookCourseTimes.stream()
                .map(time -> {
                    BookCourseTime bookCourseTime = new BookCourseTime();
                    bookCourseTime.setBookEndTime(time.getEndTime());
                    bookCourseTime.setBookStartTime(time.getStartTime());
                    bookCourseTime.setBizId(bizId);
                    bookCourseTime.setBookCourseId(bookCourse.getId());
                    bookCourseTime.setJyxbScheduleId(bookCourse.getJyxbScheduleId());
                    // Each slot gets its own generated item id.
                    bookCourseTime.setJyxbScheduleItemId(idGen.nextId());
                    return bookCourseTime;
                 }).collect(Collectors.toList());
        bookCourseTimeMapper.batchAddSave(bookCourseTimeList);
    }

    /**
     * Looks up the student by mobile. Throws a BusinessException when there is no record or the
     * registration time is not positive, and otherwise returns the record so its id can be used.
     */
    private UserParentBasicInfo checkStudentIsRegister(String mobile) {
        UserParentBasicInfo userParentBasicInfo = userParentBasicInfoMapper.selectByMobile(mobile);
        if (userParentBasicInfo == null || userParentBasicInfo.getGmtRegister() <= 0L) {
            log.info("checkStudentIsRegister,mobile:{},userParentBasicInfo:{}", mobile, userParentBasicInfo);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "该学员暂未注册app，不能发起约课");
        }
        return userParentBasicInfo;
    }

    /**
     * Same rule as the student check, for teachers, with an extra null check on the registration
     * time before the comparison.
     */
    private UserScholarBasicInfo checkTeacherIsRegister(String mobile) {
        UserScholarBasicInfo userScholarBasicInfo = userScholarBasicInfoMapper.selectByMobile(mobile);
        if (userScholarBasicInfo == null || userScholarBasicInfo.getGmtRegister() == null
                || userScholarBasicInfo.getGmtRegister() <= 0L) {
            log.info("checkTeacherIsRegister,mobile:{},userScholarBasicInfo:{}", mobile, userScholarBasicInfo);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "该老师暂未注册app，不能发起约课");
        }
        return userScholarBasicInfo;
    }

    /**
     * NumberUtils.isDigits is false for null, empty or non-digit text, so only an all-digit id
     * passes. For example, "12345" returns 12345, while "u1" throws a BusinessException.
     */
    private Long checkUserAdminInfo(String weworkUserId) {
        if (!NumberUtils.isDigits(weworkUserId)) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "当前用户在家有学霸后台不存在");
        }
        return Long.parseLong(weworkUserId);
    }

    /**
     * Builds the external request with the student as user (type 0) and the teacher as peer (type
     * 1). repeat and step are fixed at 0. Times are converted from Date milliseconds to epoch
     * seconds.
     */
    private JyxbBookCourseDto convert2JyxbBookCourseDto(BookCourseAddReqDto reqDto, Long studentId,
                                                        Long teacherId, Long jyxbUserId, String userName, Long leadsStageId) {
        JyxbBookCourseDto jyxbBookCourseDto = new JyxbBookCourseDto();
        jyxbBookCourseDto.setUserId(studentId);
        jyxbBookCourseDto.setUserType(NumberUtils.INTEGER_ZERO);
        jyxbBookCourseDto.setPeerId(teacherId);
        jyxbBookCourseDto.setPeerType(NumberUtils.INTEGER_ONE);
        jyxbBookCourseDto.setCourseType("schedule-online-course");
        // A trial course is sent with coupon type 1 and any other type with 0, mirroring how
        // dealAppointmentScheduleRecord reads coupon_type.
        if (CourseTypeEnum.TRAIL_COURSE.getValue() == reqDto.getCourseType()) {
            jyxbBookCourseDto.setCouponType(1);
        } else {
            jyxbBookCourseDto.setCouponType(0);
        }
        jyxbBookCourseDto.setSubjectId(reqDto.getSubjectId());
        jyxbBookCourseDto.setGradeId(reqDto.getGradeId());
        jyxbBookCourseDto.setRepeat(0);
        jyxbBookCourseDto.setConsultantId(jyxbUserId);
        jyxbBookCourseDto.setConsultant(userName);
        jyxbBookCourseDto.setStep(0);
        jyxbBookCourseDto.setCoursePrice(reqDto.getCoursePrice());
        jyxbBookCourseDto.setBookCoursePattern(reqDto.getCourseBookPattern());

        List<JyxbDuration> durations = Lists.newArrayList();
        if (CollectionUtils.isNotEmpty(reqDto.getBookCourseTimes())) {
            for (BookCourseDate date : reqDto.getBookCourseTimes()) {
                JyxbDuration duration = new JyxbDuration();
                durations.add(duration);
                // Integer division truncates to whole seconds. For example, 1,500 ms becomes 1.
                duration.setGmtStart(date.getStartTime().getTime() / 1000);
                duration.setGmtEnd(date.getEndTime().getTime() / 1000);
            }
        }
        jyxbBookCourseDto.setDurations(durations);

        // Circular slot lists are sent only for the MULTI pattern. The request must then carry a
        // non-null circularBookTimes, since the loop reads it without a check.
        if (Objects.nonNull(reqDto.getCourseBookPattern()) &&
                CourseBookPatternEnum.MULTI.getValue() == reqDto.getCourseBookPattern()) {
            List<List<JyxbDuration>> circularBookTimes = Lists.newArrayList();
            for (List<BookCourseDate> circularBookTime : reqDto.getCircularBookTimes()) {
                List<JyxbDuration> cirDurations = Lists.newArrayList();
                for (BookCourseDate date : circularBookTime) {
                    JyxbDuration duration = new JyxbDuration();
                    cirDurations.add(duration);
                    duration.setGmtStart(date.getStartTime().getTime() / 1000);
                    duration.setGmtEnd(date.getEndTime().getTime() / 1000);
                }
                circularBookTimes.add(cirDurations);
            }
            jyxbBookCourseDto.setCircularBookTimes(circularBookTimes);
        }
        return jyxbBookCourseDto;
    }

    /**
     * Marks a booking as clicked, once. Only its creator may do so: a missing record and another
     * user's record both fail the same precondition with IllegalArgumentException.
     */
    @Override
    public void bookCourseOnClick(Long id) {
        log.info("followAppointmentClick id={}", id);
        Long userId = LoginUtils.getCurrentUserId();
        BookCourse bookCourse = bookCourseMapper.selectById(id);
        Preconditions.checkArgument(Objects.nonNull(bookCourse) &&
                Objects.equals(bookCourse.getCreateBy(), userId), "未找到记录");
        // A booking that is already clicked returns without a write, so repeated clicks leave the
        // update time unchanged.
        if (bookCourse.getClicked() == 1) {
            // 已点击,无需更新
            return;
        }
        bookCourse.setClicked(1);
        bookCourse.setUpdateBy(userId);
        bookCourse.setUpdateTime(new Date());
        bookCourseMapper.updateById(bookCourse);
    }

    /**
     * Records a follow-up on a booking and sets the booking's effectiveness, skip type and review
     * status from the booking's attend status, all in one transaction. An unknown booking returns
     * quietly. Effectiveness values: 0 unset, 1 attended, 2 absent with a skip type other than
     * associate-course. For example, an absent booking with any other skip type gets effectiveness
     * 2 and stays at no-review.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void bookCourseFollow(CourseFollowReq req) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Long userId = userInfo.getId();
        log.info("bookCourseFollow req: {}, userId: {}", req, userId);
        req.validateParam();

        // 检查约课是否存在
        BookCourse course = bookCourseMapper.selectOne(Wrappers.<BookCourse>query()
                .eq("id", req.getBookCourseId()));
        if (course == null) {
            log.info("bookCourseFollow query course is null, courseId: {}", req.getBookCourseId());
            return;
        }

        // 默认课程有效性状态为 0:未设置
        int effective = 0;
        // 默认跳过课程类型 为 0:未设置
        int skipCourseTypeValue = req.getSkipCourseType() == null ? 0 : req.getSkipCourseType().intValue();
        // 默认审核状态为0：未提交不需要审核
        int reviewStatus = ReviewStageEnum.NO_REVIEW.getValue();

        // 1. 当课状态为已上课，当课有效性状态改为有效
        if (course.getAttendCourseStatus() == AttendCourseStatusEnum.ATTENDED.getValue()) {
            // An attended course is valid no matter which skip type was sent.
            effective = 1;
        }

        // 2.1 当课状态为缺课，跟进类型为【已关联课程】, 课程有效性状态改为待审核, 审核状态改为待审核
        if (course.getAttendCourseStatus() == AttendCourseStatusEnum.ABSENT_COURSE.getValue()) {
            // An absent course must carry a skip type.
            Preconditions.checkArgument(req.getSkipCourseType() != null, "缺课标记不能为空");
            // Associating other courses sends the booking to review. It needs at least one
            // associated course id, and it is refused when a review is already running or has
            // passed, so a rejected booking can be submitted again.
            if (skipCourseTypeValue == SkipCourseTypeEnum.ASSOCIATE_COUESE.getValue()) {
                Preconditions.checkArgument(CollectionUtils.isNotEmpty(req.getAssoCourseIds()),"关联课程信息不能为空");
                if (course.getReviewStatus() == ReviewStageEnum.REVUEWING.getValue()
                        || course.getReviewStatus() == ReviewStageEnum.PASS.getValue()) {
                    throw new BusinessException(CommonErrorCode.BUSINESS_ERROR,
                            "已提交过审核，不需要重复提交");
                }
                effective = 0;
                reviewStatus = ReviewStageEnum.REVUEWING.getValue();
            } else {
                // For any other skip type the absence is recorded as invalid, with no review.
                effective = 2;
            }
        }

        // 添加跟进记录
        CourseFollow courseFollow = new CourseFollow();
        courseFollow.setBizId(userInfo.getBizId());
        courseFollow.setBookCourseId(req.getBookCourseId());
        courseFollow.setAttendCourseStatus(course.getAttendCourseStatus());
        courseFollow.setFollowReason(req.getFollowReason());
        courseFollow.setSkipCourseType(skipCourseTypeValue);
        courseFollow.setCreateBy(userInfo.getId());
        courseFollow.setUpdateBy(userInfo.getId());
        courseFollow.setCreateTime(new Date());
        courseFollow.setUpdateTime(new Date());
        // The follow record is inserted first because its generated id links the related-course
        // rows inserted below.
        courseFollowMapper.insertCourseFollow(courseFollow);

        // 更新约课记录的有效性、缺课标记和审核状态
        bookCourseMapper.updateCourseEffectiveById(req.getBookCourseId(),
                userInfo.getId(), effective, skipCourseTypeValue, reviewStatus);

        // One related-course row is built for each associated course id. The loop reads
        // getAssoCourseIds for every booking status, not only the associate-course case.
        Long courseFollowId = courseFollow.getId();
        List<CourseFollowRelate> relateList = Lists.newArrayList();
        for (Long courseId : req.getAssoCourseIds()) {
            CourseFollowRelate relate = new CourseFollowRelate();
            relate.setBizId(userInfo.getBizId());
            relate.setBookCourseId(req.getBookCourseId());
            relate.setCourseFollowId(courseFollowId);
            relate.setCreateBy(userInfo.getId());
            relate.setUpdateBy(userInfo.getId());
            relate.setCreateTime(new Date());
            relate.setUpdateTime(new Date());
            relate.setCourseId(courseId);
            relateList.add(relate);
        }

        if (CollectionUtils.isNotEmpty(relateList)) {
            courseFollowRelateMapper.batchInsertCourseFollowRelate(relateList);
        }

    }

    /**
     * Builds the review view for one booking: grade and subject names, the lead, time slots,
     * teacher, course type and price. When a review follow exists, it adds the follow reason and
     * the associated courses. Returns null for an unknown booking id.
     */
    @Override
    public BookReviewInfoResp courseReviewInfo(CourseReviewReq req) {
        Preconditions.checkArgument(req.getBookCourseId() != null, "约课ID不能为空");
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Long userId = userInfo.getId();
        Long bizId = userInfo.getBizId();
        log.info("courseReviewInfo req: {}, userId: {}", req, userId);

        // 检查约课是否存在
        BookCourse course = bookCourseMapper.selectOne(Wrappers.<BookCourse>query()
                .eq("id", req.getBookCourseId()));
        if (course == null) {
            log.info("courseReviewInfo query course is null, courseId: {}", req.getBookCourseId());
            return null;
        }

        BookReviewInfoResp resp = new BookReviewInfoResp();
        resp.setBookCourseId(req.getBookCourseId());
        // 构建学科和年级信息
        Set<Long> gradeIds = Sets.newHashSet();
        // Grade and subject ids share one content lookup, as in buildBookCourseList.
        gradeIds.add(course.getGradeId());
        gradeIds.add(course.getSubjectId());
        Map<Long, String> itemId2ContentMap = contentItemListMapper.selectByIds(gradeIds);
        String gradeName = itemId2ContentMap.get(course.getGradeId());
        String subjectName = itemId2ContentMap.get(course.getSubjectId());
        resp.setGrade(gradeName);
        resp.setSubject(subjectName);

        // 商机信息
        List<Long> leadsIds = Lists.newArrayList();
        leadsIds.add(course.getLeadsId());
        // The same batch lookups as the list view are reused with one id, so a missing lead or
        // teacher leaves those fields unset.
        List<LeadsLib> leadsLibs = leadsLibMapper.getByIds(bizId, leadsIds);
        Map<Long, LeadsLib> leadsId2LeadsLibMap = leadsLibs.stream()
                .collect(Collectors.toMap(LeadsLib::getId, Functions.identity()));
        if (leadsId2LeadsLibMap.containsKey(course.getLeadsId())) {
            LeadsLib leadsLib = leadsId2LeadsLibMap.get(course.getLeadsId());
            resp.setLeadsName(leadsLib.getName());
            resp.setLeadsMobile(leadsLib.getMobile());
        }

        // 上课时间
        Set<Long> jyxbScheduleIds = Sets.newHashSet();
        jyxbScheduleIds.add(course.getJyxbScheduleId());
        List<BookCourseTime> bookCourseTimes = bookCourseTimeMapper.selectByBizIdAndScheduleIds(bizId, jyxbScheduleIds);
        Map<Long, List<BookCourseTime>> scheduleId2TimesMap =
                bookCourseTimes.stream().collect(Collectors.groupingBy(BookCourseTime::getJyxbScheduleId));
        // groupingBy never returns null, so the slot list is always set and is empty when the
        // booking has no slots.
        if (scheduleId2TimesMap != null) {
            List<BookCourseTime> times = scheduleId2TimesMap.getOrDefault(course.getJyxbScheduleId(),
                    Collections.emptyList());
            List<BookCourseDate> dates = Lists.newArrayList();
            for (BookCourseTime bookCourseTime : times) {
                BookCourseDate bookCourseDate = new BookCourseDate();
                dates.add(bookCourseDate);
                bookCourseDate.setStartTime(bookCourseTime.getBookStartTime());
                bookCourseDate.setEndTime(bookCourseTime.getBookEndTime());
            }
            resp.setBookCourseTimes(dates);
        }

        // 老师
        Set<Long> teacherIds = Sets.newHashSet();
        teacherIds.add(course.getTeacherId());
        List<Teacher> teachers = teacherMapper.querySimpleInfoByIds(teacherIds);
        Map<Long, Teacher> teacherId2TeacherMap =
                teachers.stream().collect(Collectors.toMap(Teacher::getId, Functions.identity()));
        if (teacherId2TeacherMap.containsKey(course.getTeacherId())) {
            Teacher teacher = teacherId2TeacherMap.get(course.getTeacherId());
            resp.setTeacherMobile(teacher.getMobile());
            resp.setTeacherName(teacher.getNickName());
        }

        // 课程类型
        resp.setCourseTypeDesc(CourseTypeEnum.get(course.getCourseType()).getDesc());

        // 课程价格
        resp.setCoursePrice(course.getCoursePrice());

        // Only the follow record that queryFollowReviewByCourseId returns is used. Without one,
        // the follow reason and associated courses stay unset.
        CourseFollow follow = courseFollowMapper.queryFollowReviewByCourseId(bizId, req.getBookCourseId());
        log.info("courseReviewInfo get follow: {}, CourseId: {}", follow, req.getBookCourseId());
        if (follow != null) {
            // 跟进原因
            resp.setFollowReason(follow.getFollowReason());

            // Each related row carries its own grade, subject, type, price and one start and end
            // time, which become one associated course with a single slot.
            List<CourseFollowRelate> relateList = courseFollowRelateMapper.queryByCourseFollowId(bizId, req.getBookCourseId(), follow.getId());
            Set<Long> subGradeIds = relateList.stream().map(CourseFollowRelate::getGradeId).collect(Collectors.toSet());
            Set<Long> subSubjectIds = relateList.stream().map(CourseFollowRelate::getSubjectId).collect(Collectors.toSet());
            subGradeIds.addAll(subSubjectIds);
            Map<Long, String> subItemId2ContentMap = contentItemListMapper.selectByIds(subGradeIds);

            List<BookCouseInfo> assoCourses = Lists.newArrayList();
            if (CollectionUtils.isNotEmpty(relateList)) {
                for (CourseFollowRelate relate : relateList) {
                    BookCouseInfo info = new BookCouseInfo();
                    assoCourses.add(info);
                    info.setCourseTypeDesc(CourseTypeEnum.get(relate.getCourseType()).getDesc());
                    info.setCoursePrice(relate.getCoursePrice());
                    if (subItemId2ContentMap.containsKey(relate.getGradeId())) {
                        info.setGrade(subItemId2ContentMap.get(relate.getGradeId()));
                    }
                    if (subItemId2ContentMap.containsKey(relate.getSubjectId())) {
                        info.setSubject(subItemId2ContentMap.get(relate.getSubjectId()));
                    }

                    List<BookCourseDate> subBookCourseTimes = Lists.newArrayList();
                    BookCourseDate subDate = new BookCourseDate();
                    subDate.setStartTime(relate.getStartTime());
                    subDate.setEndTime(relate.getEndTime());
                    subBookCourseTimes.add(subDate);
                    info.setBookCourseTimes(subBookCourseTimes);

                }
            }
            resp.setAssoCourses(assoCourses);
        }
        return resp;
    }

    /**
     * Applies a review decision to a booking. The status must be a known review stage. A skip type
     * is sent only for REJECT, and effectiveness is passed as null, unlike bookCourseFollow, which
     * always passes a number.
     */
    @Override
    public void courseReview(CourseReviewReq req) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Long userId = userInfo.getId();
        Long bizId = userInfo.getBizId();
        log.info("courseReview req: {}, userId: {}， bizId: {}", req, userId, bizId);
        req.validateParam();

        int reviewStatus = ReviewStageEnum.get(req.getReviewStatus()).getValue();
        Integer skipCourseTypeValue = null;
        // A skip type sent with any decision other than REJECT is ignored.
        if (req.getReviewStatus().intValue() == ReviewStageEnum.REJECT.getValue()) {
            skipCourseTypeValue = SkipCourseTypeEnum.get(req.getSkipCourseType()).getValue();
        }

        bookCourseMapper.updateCourseEffectiveById(req.getBookCourseId(),
                userInfo.getId(), null, skipCourseTypeValue, reviewStatus);
    }

    private static final String QUALITY_HEADER_TITLE = "约课管理表";
    /**
     * Column headers of the export, in the same order as the values array built for each data row.
     */
    private static final String[] QUALITY_HEADERS = new String[]{"约课时间", "课程类别", "约课-课程信息",
            "上课-课程信息", "学生", "老师", "约课课程顾问", "上课状态", "课程有效性", "课程跟进记录"};


    /**
     * Writes the bookings matching the list filters as an .xls download. Header row 0 is styled;
     * each booking takes one row below it. The data comes from list(reqDto), so the export follows
     * the same filters and paging as the list, and an empty result produces a header-only file. IO
     * errors are only logged.
     */
    @Override
    public void exportExcel(BookCourseListReqDto reqDto, HttpServletResponse response) {
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        log.info("export bookCourse ,params:{}, operatorId:{}, corpId:{}", reqDto, currentUser.getId(), currentUser
                .getCorpId());
        // 表格标题
        String headerTitle = QUALITY_HEADER_TITLE;
        // 表格头部
        String[] headers = QUALITY_HEADERS;

        // 构建excel
        HSSFWorkbook workbook = new HSSFWorkbook();
        HSSFSheet sheet = workbook.createSheet(headerTitle);
        String fileName = headerTitle + ".xls";
        HSSFRow row = sheet.createRow(0);
        row.setZeroHeight(false);
        // POI row height is in twentieths of a point, so 360 gives an 18-point header row.
        row.setHeight((short) (360));
        // 设置 标题样式
        HSSFCellStyle headerCellStyle = workbook.createCellStyle();
        headerCellStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
        headerCellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);

        Font headerFont = workbook.createFont();
        headerFont.setBold(true);
        headerFont.setFontHeightInPoints((short) 12);
        headerCellStyle.setFont(headerFont);
        for (int i = 0;i < headers.length; i++) {
            // Column width is in 1/256ths of a character, so 6,400 is 25 characters per column.
            sheet.setColumnWidth(i, 3200 * 2);
            HSSFCell cell = row.createCell(i);
            cell.setCellStyle(headerCellStyle);
            HSSFRichTextString text = new HSSFRichTextString(headers[i]);
            cell.setCellValue(text);
        }

        // 表格数据行
        List<BookCourseListRespDto> respDtos = list(reqDto);
        // rowNum starts at 1 because row 0 holds the headers.
        if (CollectionUtils.isNotEmpty(respDtos)) {
            int rowNum = 1;
            // One formatter is created per export and used for every slot. SimpleDateFormat is not
            // thread-safe, but it is local to this call.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            for (BookCourseListRespDto respDto : respDtos) {
                HSSFRow dataRow = sheet.createRow(rowNum);
                rowNum++;
                // 列的顺序同 QUALITY_HEADERS
                List<String> times = Lists.newArrayList();
                if (respDto.getBookCourseTimes() != null) {
                    respDto.getBookCourseTimes().forEach(time -> times.add(
                            format.format(time.getStartTime()) + " ~ " + format.format(time.getEndTime())));
                }
                List<String> follows = Lists.newArrayList();
                if (respDto.getCourseFollows() != null) {
                    respDto.getCourseFollows().forEach(follow -> follows.add(follow.getName()));
                }
                Integer effective = respDto.getCourseEffective();
                // Several slots or follow reasons share one cell, joined by newlines. The price
                // cell shows the stored value divided by 100. For example, 12345 becomes 123.45,
                // and a null price becomes an empty cell.
                String[] values = {String.join("\n", times), respDto.getCourseTypeDesc(),
                        StringUtils.defaultString(respDto.getGrade()) + " " + StringUtils.defaultString(respDto.getSubject()),
                        respDto.getCoursePrice() == null ? "" : String.valueOf(respDto.getCoursePrice() / 100.0),
                        StringUtils.defaultString(respDto.getLeadsName()) + " " + StringUtils.defaultString(respDto.getLeadsMobile()),
                        StringUtils.defaultString(respDto.getTeacherName()) + " " + StringUtils.defaultString(respDto.getTeacherMobile()),
                        respDto.getBookCourseUserName(), respDto.getAttendCourseStatusDesc(),
                        effective == null || effective == 0 ? "未设置" : effective == 1 ? "有效" : "无效",
                        String.join("\n", follows)};
                // trimToEmpty turns null values, such as a missing booking user name, into empty
                // cells.
                for (int i = 0; i < values.length; i++) {
                    dataRow.createCell(i).setCellValue(StringUtils.trimToEmpty(values[i]));
                }
            }
        }  else {
            log.info("export bookCourse list is null");
        }

        // 设置文件导出
        log.info("export bookCourse excel");
        try {
            response.setCharacterEncoding("UTF-8");
            // The file name is URL-encoded so the header stays ASCII while the non-ASCII title
            // survives.
            response.setHeader("Content-Disposition", "attachment;filename=" +
                    URLEncoder.encode(fileName, "UTF-8"));
            response.setHeader("content-Type", "application/vnd.ms-excel");
            // flushBuffer commits the status and headers before the workbook bytes are written to
            // the output stream.
            response.flushBuffer();
            OutputStream outputStream = response.getOutputStream();
            workbook.write(outputStream);
        } catch (IOException e) {
            log.error("保存excel失败", e);
        }
    }

    /**
     * Target of the JSON POST in add. It has no default, so the property must be present for the
     * service to start.
     */
    @Value("${jyxb.add.bookCourse.url}")
    private String addBookCourseUrl;

    /**
     * Rebuilds an add request from a stored booking and its time rows, so add can submit an
     * existing booking with the same fields. The teacherId set here is the numeric id as text; add
     * then replaces it with the request's teacher.
     */
    public BookCourseAddReqDto convertEntityToReq(BookCourse bookCourse, LeadsLib leadsLib,
                                                  List<BookCourseTime> bookCourseTimes){
        BookCourseAddReqDto dto = new BookCourseAddReqDto();
        dto.setCourseType(bookCourse.getCourseType());
        dto.setLeadsNum(leadsLib.getNum());
        dto.setGradeId(bookCourse.getGradeId());
        dto.setSubjectId(bookCourse.getSubjectId());
        dto.setTeacherId(String.valueOf(bookCourse.getTeacherId()));
        dto.setCourseId(bookCourse.getId());
        dto.setCourseBookPattern(bookCourse.getBookCoursePattern());
        dto.setCoursePrice(bookCourse.getCoursePrice());
        dto.setCourseBookType(bookCourse.getBookCourseType());

        // Slots are copied only when present, so an empty input leaves bookCourseTimes unset
        // rather than an empty list.
        if (CollectionUtils.isNotEmpty(bookCourseTimes)){
            List<BookCourseDate> bookCourseDates = bookCourseTimes.stream().map(item -> {
                BookCourseDate bookCourseDate = new BookCourseDate();
                bookCourseDate.setStartTime(item.getBookStartTime());
                bookCourseDate.setEndTime(item.getBookEndTime());
                return bookCourseDate;
            }).collect(Collectors.toList());
            dto.setBookCourseTimes(bookCourseDates);
        }
        return dto;
    }
}
