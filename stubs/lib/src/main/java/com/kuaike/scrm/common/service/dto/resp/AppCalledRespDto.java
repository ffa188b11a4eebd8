/** Stand-in for the maker's SCRM DTO (com.kuaike.scrm), written from how this code uses it. */
package com.kuaike.scrm.common.service.dto.resp;

import java.util.Date;
import lombok.Data;

/** 按号码/成员的通话统计 */
@Data
public class AppCalledRespDto {

    /** 手机号 */
    private String phone;

    /** 拨打人id */
    private Long userId;

    /** 拨打次数 */
    private Integer callCount;

    /** 接通次数 */
    private Integer successCount;

    /** 最近拨打时间 */
    private Date latestCallTime;

    /** 最近通话时长(秒) */
    private Integer latestCallDuration;

    /** 最近通话记录编号 */
    private String latestCallRecordId;

    /** 最近通话录音 */
    private String voiceUrl;

    /** 时间段内是否拨打过 */
    private boolean called;
}
