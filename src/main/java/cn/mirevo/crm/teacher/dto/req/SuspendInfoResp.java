/*
 * One teacher's suspension row, with start and end times held as strings.
 */
package cn.mirevo.crm.teacher.dto.req;

import lombok.Data;

@Data
public class SuspendInfoResp {

    private String id;

    private String teacherNickname;

    private String teacherMobile;

    private String suspendStartTime;

    private String suspendEndTime;
}
