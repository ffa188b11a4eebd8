package cn.mirevo.crm.teacher.dto.resp;

import java.util.Date;

import lombok.Data;

/**
 * 老师分配记录
 */
@Data
public class TeacherAllocLogResp {

    /**
     * 分配时间
     */
    private Date createTime;

    /**
     * 绑定人
     */
    private String bindingUserName;

    /**
     * 操作人
     */
    private String operatorName;
}
