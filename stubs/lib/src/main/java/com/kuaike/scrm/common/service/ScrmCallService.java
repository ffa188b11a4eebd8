/** Stand-in for the maker's SCRM call service (com.kuaike.scrm): 通话记录与统计, answered from the scrm database of stubs/sql. */
package com.kuaike.scrm.common.service;

import com.kuaike.common.sqlbuilder.dto.PageDto;
import com.kuaike.scrm.common.service.dto.AppCallRespDto;
import com.kuaike.scrm.common.service.dto.req.AppCalledReqDto;
import com.kuaike.scrm.common.service.dto.resp.AppCalledRespDto;
import com.kuaike.scrm.common.service.dto.resp.CallRecordDto;

import java.util.List;

public interface ScrmCallService {

    /** 按号码统计拨打次数、接通次数和最近一次通话 */
    List<AppCalledRespDto> callCount(AppCalledReqDto req);

    /** 按号码判断时间段内是否拨打过 */
    List<AppCalledRespDto> called(AppCalledReqDto req);

    /** 按成员统计时间段内的拨打次数和接通次数 */
    List<AppCalledRespDto> batchCallCount(AppCalledReqDto req);

    /** 按编号查询通话记录 */
    List<CallRecordDto> recordList(List<String> callRecordNums);

    /** 号码的通话记录(分页) */
    AppCallRespDto recordList(List<String> mobiles, PageDto pageDto);
}
