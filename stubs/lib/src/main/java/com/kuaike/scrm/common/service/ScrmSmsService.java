/** Stand-in for the maker's SCRM sms service (com.kuaike.scrm): 短信记录与统计, answered from the scrm database of stubs/sql. */
package com.kuaike.scrm.common.service;

import com.kuaike.common.sqlbuilder.dto.PageDto;
import com.kuaike.scrm.common.service.dto.AppSmsRespDto;
import com.kuaike.scrm.common.service.dto.req.SmsSendReqDto;
import com.kuaike.scrm.common.service.dto.resp.SmsCountRespDto;

import java.util.List;

public interface ScrmSmsService {

    /** 号码的短信记录(分页) */
    AppSmsRespDto recordList(List<String> mobiles, PageDto pageDto);

    /** 按号码统计发送次数、成功次数和最近一条 */
    List<SmsCountRespDto> smsCount(SmsSendReqDto req);
}
