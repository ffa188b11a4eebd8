/*
 * Holds one row of the violation-remark list as a Lombok @Data bean; type and status are integer
 * codes, and the handling time is kept as a string.
 */
package cn.mirevo.crm.teacher.dto.resp;

import lombok.Data;

@Data
public class IllegalRemarkListResp {

    /**
     * id
     */
    private String id;

    /**
     * 老师昵称
     */
    private String teacherNickname;

    /**
     * 老师手机号
     */
    private String teacherMobile;

    /**
     * 违规类型
     */
    private Integer remarkType;

    /**
     * 操作人
     */
    private String remarkUser;

    /**
     * 处理时间
     */
    private String remarkTime;

    /**
     * 处理结果
     */
    private Integer remarkStatus;
}
