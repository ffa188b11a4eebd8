/** Stand-in for the maker's SCRM DTO (com.kuaike.scrm), written from how this code uses it. */
package com.kuaike.scrm.common.service.dto.resp;

import java.util.Date;
import lombok.Data;

/** 短信记录 */
@Data
public class SmsRecordDto {

    /** 记录编号 */
    private String num;

    /** 手机号 */
    private String phone;

    /** 内容 */
    private String content;

    /** 发送时间 */
    private Date sendTime;

    /** 是否成功 */
    private Integer isSuccess;
}
