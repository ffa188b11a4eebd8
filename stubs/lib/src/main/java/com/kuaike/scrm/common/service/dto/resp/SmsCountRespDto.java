/** Stand-in for the maker's SCRM DTO (com.kuaike.scrm), written from how this code uses it. */
package com.kuaike.scrm.common.service.dto.resp;

import java.util.Date;
import lombok.Data;

/** 按号码的短信统计 */
@Data
public class SmsCountRespDto {

    /** 手机号 */
    private String phone;

    /** 发送次数 */
    private Integer smsCount;

    /** 成功次数 */
    private Integer smsSuccessCount;

    /** 最近发送时间 */
    private Date latestSmsTime;

    /** 最近一条短信编号 */
    private String latestSmsId;
}
