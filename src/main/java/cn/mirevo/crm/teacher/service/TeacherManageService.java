/*
 * Declares the teacher management operations. They cover illegal remarks and their review status,
 * complaints, collecting, tags, suspension, phone number lookups and teacher lists. Most methods
 * take one request object. Three take no arguments: getTodayRemainShowMobileCount, unsuspendTask
 * and myBookCourseTeacher. One consumes a CommonKafkaMsg, and one takes raw booking values.
 */
package cn.mirevo.crm.teacher.service;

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
import cn.mirevo.crm.teacher.dto.resp.MobileResp;
import cn.mirevo.crm.teacher.dto.resp.QueryMobileResp;
import cn.mirevo.crm.teacher.dto.resp.SuspendListResp;
import cn.mirevo.crm.teacher.dto.resp.TeacherListResp;
import cn.mirevo.crm.teacher.dto.resp.TeacherSearchListResp;
import cn.mirevo.crm.teacher.dto.resp.TodayRemainShowMobileCountResp;

import com.kuaike.scrm.common.dto.CommonKafkaMsg;

import java.util.Date;
import java.util.List;

public interface TeacherManageService {
    /**
     * 非法备注
     *
     * @param req req
     */
    void illegalRemark(IllegalRemarkReq req);

    /**
     * This method and the next two each take their own request type and return void.
     */
    void addComplain(AddComplainReq req);

    void collect(CollectReq req);

    void modTag(ModTagReq req);

    /**
     * 挂起列表
     *
     * @param req req
     * @return list
     */
    List<SuspendListResp> suspendList(SuspendListReq req);

    /**
     * Its result has the same element type as myBookCourseTeacher, so both produce the same
     * response shape.
     */
    List<QueryMobileResp> queryMobile(QueryMobileReq req);

    /**
     * 获取用户挂起信息
     *
     * @param req req
     * @return 挂起信息
     */
    SuspendInfoResp querySuspendByTeacherId(TeacherIdReq req);

    /**
     * 取消挂起
     *
     * @param mobileReq
     */
    void unsuspend(MobileReq mobileReq);

    /**
     * 审核
     *
     * @param req
     */
    void audit(AuditReq req);

    /**
     * 修改备注审核状态
     *
     * @param req
     */
    void changeRemarkStatus(ChangeRemarkStatusReq req);

    /**
     * 非法备注列表
     *
     * @param req
     * @return
     */
    List<IllegalRemarkListResp> illegalRemarkList(IllegalRemarkListReq req);

    /**
     * Takes the same TeacherListReq as GlobalTeacherService.list but returns TeacherListResp
     * elements, not GlobalTeacherListResp.
     */
    List<TeacherListResp> teacherList(TeacherListReq req);

    /**
     * Uses its own search request and response types, separate from the ones teacherList uses.
     */
    List<TeacherSearchListResp> searchList(TeacherSearchListReq req);

    /**
     * Takes no arguments, so the count depends only on state that the implementation reads itself.
     */
    TodayRemainShowMobileCountResp getTodayRemainShowMobileCount();

    /**
     * 查看手机号
     * @param req
     * @return
     */
    MobileResp showMobile(TeacherIdReq req);

    /**
     * Takes no arguments and returns nothing, unlike unsuspend, which needs a MobileReq.
     */
    void unsuspendTask();

    /**
     * Receives a whole CommonKafkaMsg rather than a request DTO, which leaves reading the payload
     * to the implementation.
     */
    void handleConsultantTeacherRelationByCallRecord(CommonKafkaMsg commonKafkaMsg);

    /**
     * Takes raw values instead of a request object: book and course ids, a begin time as
     * java.util.Date, and a date picker type passed as a Long.
     */
    void insertOrUpdateTeacherCourseStatisticByBookCourse(Long bookId, Long courseId, Date beginTime, Long datePickerType);

    /**
     * Takes no arguments and returns the same element type as queryMobile.
     */
    List<QueryMobileResp> myBookCourseTeacher();
}
