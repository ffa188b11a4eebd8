package cn.mirevo.crm.sal.book.dto.resp;

import cn.mirevo.crm.sal.book.dto.DailyDataDto;

import java.util.Date;
import java.util.List;

import lombok.Data;

/**
 * 试听课日历的一天
 */
@Data
public class CalendarDataRespDto {

    /**
     * 日期
     */
    private Date date;

    /**
     * 当天按课程类型的统计
     */
    private List<DailyDataDto> dailyData;
}
