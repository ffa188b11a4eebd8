package cn.mirevo.crm.dal.teacher.dto;

import java.util.Date;

import lombok.Data;

/**
 * 老师分配信息
 */
@Data
public class TeacherAlloc {

    /** 老师ID **/
    private Long teacherId;

    /** 客户类型 **/
    private Integer customerType;

    /** 绑定用户ID **/
    private Long bindingUserId;

    /** 绑定部门ID **/
    private Long bindingDeptId;

    /** 绑定时间 **/
    private Date bindingTime;

    /** 分配人用户ID **/
    private Long allocUserId;
}
