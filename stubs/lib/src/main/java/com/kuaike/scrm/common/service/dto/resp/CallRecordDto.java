/** Stand-in for the maker's SCRM DTO (com.kuaike.scrm), written from how this code uses it. */
package com.kuaike.scrm.common.service.dto.resp;

import java.util.Date;
import lombok.Data;

/** 通话记录 */
@Data
public class CallRecordDto {

    /** 记录编号 */
    private String num;

    /** 手机号 */
    private String phone;

    /** 拨打时间 */
    private Date callTime;

    /** 通话时长(秒) */
    private Integer callDuration;

    /** 录音地址 */
    private String voiceUrl;
}
