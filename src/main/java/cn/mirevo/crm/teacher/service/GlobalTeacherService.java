/*
 * Declares the teacher pool operations: listing teachers for a TeacherListReq, allocating teachers
 * with a TeacherAllocReq, and reading the allocation log of a single teacher.
 */
package cn.mirevo.crm.teacher.service;

import cn.mirevo.crm.teacher.dto.req.TeacherAllocReq;
import cn.mirevo.crm.teacher.dto.req.TeacherListReq;
import cn.mirevo.crm.teacher.dto.resp.GlobalTeacherListResp;
import cn.mirevo.crm.teacher.dto.resp.TeacherAllocLogResp;

import java.util.List;

/**
 * 全局老师相关接口
 */
public interface GlobalTeacherService {

    /**
     * 获取全局老师列表
     */
    List<GlobalTeacherListResp> list(TeacherListReq req);

    /**
     * 分配老师
     */
    void alloc(TeacherAllocReq req);


    /**
     * Takes the teacher id as a plain String, while the other two methods take request objects.
     */
    List<TeacherAllocLogResp> allocLog(String teacherId);
}
