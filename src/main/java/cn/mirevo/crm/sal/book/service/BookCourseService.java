package cn.mirevo.crm.sal.book.service;

import cn.mirevo.crm.common.dto.jyxb.CanalKafkaData;
import cn.mirevo.crm.sal.book.dto.req.BookCourseAddReqDto;
import cn.mirevo.crm.sal.book.dto.req.BookCourseCalendarDataReqDto;
import cn.mirevo.crm.sal.book.dto.req.BookCourseCancelReqDto;
import cn.mirevo.crm.sal.book.dto.req.BookCourseListReqDto;
import cn.mirevo.crm.sal.book.dto.req.BookCourseRemarkReqDto;
import cn.mirevo.crm.sal.book.dto.req.CourseFollowReq;
import cn.mirevo.crm.sal.book.dto.req.CourseReviewReq;
import cn.mirevo.crm.sal.book.dto.resp.BookCourseListRespDto;
import cn.mirevo.crm.sal.book.dto.resp.BookReviewInfoResp;
import cn.mirevo.crm.sal.book.dto.resp.CalendarDataRespDto;

import java.util.List;

import javax.servlet.http.HttpServletResponse;

/**
 * Booking of trial courses: listing, adding, cancelling, remarks, calendar data, follow-up, review
 * and export. The deal and handle methods each take a record id with a CanalKafkaData message and
 * sync that record. RpcBookCourseServiceImpl passes RPC add and list calls to this interface.
 */
public interface BookCourseService {
    /**
     * 约课列表展示
     * @param reqDto 入参
     * @return 约课列表
     */
    List<BookCourseListRespDto> list(BookCourseListReqDto reqDto);

    /**
     * 添加约课
     * @param reqDto 入参
     */
    void add(BookCourseAddReqDto reqDto);

    /**
     * 取消约课
     * @param reqDto 入参
     */
    void cancel(BookCourseCancelReqDto reqDto);

    /**
     * 约课备注
     * @param reqDto 入参
     */
    void remark(BookCourseRemarkReqDto reqDto);

    /**
     * 获取试听课的日历数据
     * @param reqDto 入参
     * @return 日历数据
     */
    List<CalendarDataRespDto> calendarData(BookCourseCalendarDataReqDto reqDto);
    /**
     * 同步课程记录
     *
     * @param id       id
     * @param kafkaData 入参
     */
    void dealAppointmentScheduleRecord(Long id, CanalKafkaData kafkaData);
    /**
     * 同步课程时间记录
     *
     * @param id       id
     * @param kafkaData 入参
     */
    void dealAppointmentScheduleItemRecord(Long id, CanalKafkaData kafkaData);

    /**
     * 处理上课状态
     *
     * @param id  id
     * @param kafkaData 入参
     */
    void dealAttendCourseStatus(Long id ,CanalKafkaData kafkaData);

    /**
     * 更新上课状态
     */
    void updateAttendCourseStatus();
    /**
     * 同步老师课程列表
     * @param id
     * @param kafkaData
     */
    void handleTeacherCourseRecord(Long id, CanalKafkaData kafkaData);

    /**
     * 试听课跟进
     * @param req
     */
    void bookCourseFollow(CourseFollowReq req);

    /**
     *  试听课点评信息
     * @param req
     */
    BookReviewInfoResp courseReviewInfo(CourseReviewReq req);

    /**
     * 试听课点评
     * @param req
     */
    void courseReview(CourseReviewReq req);

    /**
     * 约课列表导出
     * @param reqDto
     * @param response
     */
    void exportExcel(BookCourseListReqDto reqDto, HttpServletResponse response);
    /**
     * 约课成功跳转
     * @param id
     */
    void bookCourseOnClick(Long id);

    /**
     * 添加消息通知
     */
    void addNotice();
}
