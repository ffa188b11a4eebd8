/** Stand-in for the maker's date utility (com.kuaike.common), written from how this code uses it. */
package com.kuaike.common.utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 日期工具
 */
public final class DateUtil {

    private DateUtil() {
    }

    /**
     * 两个时间之间相差的自然月数（按年月计算，不看日），end 早于 start 时为负数
     */
    public static int getMonthDiff(Date start, Date end) {
        Calendar s = Calendar.getInstance();
        s.setTime(start);
        Calendar e = Calendar.getInstance();
        e.setTime(end);
        return (e.get(Calendar.YEAR) - s.get(Calendar.YEAR)) * 12 + e.get(Calendar.MONTH) - s.get(Calendar.MONTH);
    }

    /**
     * 从 start 所在日到 end 所在日（含）的每一天的 0 点；start 晚于 end 时为空列表
     */
    public static List<Date> getDateBetween(Date start, Date end) {
        List<Date> days = new ArrayList<>();
        if (start == null || end == null) {
            return days;
        }
        Calendar cur = dayStart(start);
        Calendar last = dayStart(end);
        while (!cur.after(last)) {
            days.add(cur.getTime());
            cur.add(Calendar.DAY_OF_MONTH, 1);
        }
        return days;
    }

    /**
     * 日期文本 yyyy-MM-dd，null 返回 null
     */
    public static String getStrByDate(Date date) {
        return date == null ? null : new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    private static Calendar dayStart(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }
}
