/*
 * Static helpers that format and parse dates, snap a date to the start or end of its day, shift it
 * by days, hours or minutes, and find this week's Monday or this month's first day. Calendar-based
 * results depend on the JVM's default time zone and locale. Most methods return null for null
 * input, while getYear, getMonth and getWeekOfYear throw NullPointerException. Each call builds
 * its own SimpleDateFormat or Calendar instead of sharing one, because both hold mutable state.
 */
package cn.mirevo.crm.common.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 日期工具类
 */
public final class DateUtil {
    private static final Logger log = LoggerFactory.getLogger(DateUtil.class);

    /**
     * 默认的日期时间格式
     */
    private static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

    /**
     * 默认的日期格式
     */
    private static final String DATE_PATTERN = "yyyy-MM-dd";

    /**
     * Private constructor: the class holds only static methods and is not meant to be
     * instantiated.
     */
    private DateUtil() {
    }

    /**
     * 按 yyyy-MM-dd HH:mm:ss 格式化
     */
    public static String dateToDateString(Date date) {
        return dateToDateString(date, DATE_TIME_PATTERN);
    }

    /**
     * 按指定格式格式化，date 为空时返回 null
     */
    public static String dateToDateString(Date date, String pattern) {
        if (date == null) {
            return null;
        }
        // A blank pattern falls back to yyyy-MM-dd HH:mm:ss, so dateToDateString(d, "") gives the
        // same text as dateToDateString(d).
        return new SimpleDateFormat(StringUtils.isBlank(pattern) ? DATE_TIME_PATTERN : pattern).format(date);
    }

    /**
     * 按指定格式格式化，pattern 为空时用 yyyy-MM-dd
     */
    public static String getDateString(Date date, String pattern) {
        if (date == null) {
            return null;
        }
        // Differs from dateToDateString only in its fallback: a blank pattern yields only the date
        // part, yyyy-MM-dd.
        return new SimpleDateFormat(StringUtils.isBlank(pattern) ? DATE_PATTERN : pattern).format(date);
    }

    /**
     * 按 yyyy-MM-dd 解析
     */
    public static Date getDate(String dateStr) {
        return getDate(dateStr, DATE_PATTERN);
    }

    /**
     * 按指定格式解析，为空或格式不对时返回 null
     */
    public static Date getDate(String dateStr, String pattern) {
        if (StringUtils.isBlank(dateStr)) {
            return null;
        }
        try {
            // SimpleDateFormat is lenient by default, so month 13 rolls into January of the next
            // year instead of failing, and text after a successful match is ignored.
            return new SimpleDateFormat(StringUtils.isBlank(pattern) ? DATE_PATTERN : pattern).parse(dateStr);
        } catch (ParseException e) {
            // Parse failures are logged at warn and returned as null, so null means either blank
            // or unparseable input.
            log.warn("parse date failed, dateStr:{}, pattern:{}", dateStr, pattern);
            return null;
        }
    }

    /**
     * 当天的开始时间 00:00:00.000
     */
    public static Date getDateBegin(Date date) {
        if (date == null) {
            return null;
        }
        // Uses the default time zone, so day boundaries fall at local midnight of the server's
        // zone.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // HOUR_OF_DAY rather than HOUR, so an afternoon time resets to 00:00 and not to 12:00.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * 当天的结束时间 23:59:59.999
     */
    public static Date getDateEnd(Date date) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // 23:59:59.999 is the last millisecond of the day, so the inclusive range [getDateBegin,
        // getDateEnd] covers the whole day with no gap.
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar.getTime();
    }

    /**
     * 当天的开始时间
     */
    public static Date getDateStartTime(Date date) {
        return getDateBegin(date);
    }

    /**
     * 今天的开始时间
     */
    public static Date getTodayStartTime() {
        // Reads the clock on every call, so two calls on either side of midnight return different
        // days.
        return getDateBegin(new Date());
    }

    /**
     * 今天的结束时间
     */
    public static Date getTodayEndTime() {
        return getDateEnd(new Date());
    }

    /**
     * 今天 0 点的时间戳（毫秒）
     */
    public static long getStartTime() {
        // Epoch milliseconds of today's local midnight, returned as a primitive that is never
        // null.
        return getTodayStartTime().getTime();
    }

    /**
     * 今天 23:59:59.999 的时间戳（毫秒）
     */
    public static long getEndTime() {
        return getTodayEndTime().getTime();
    }

    /**
     * 指定日期 0 点的时间戳（毫秒）
     */
    public static Long getStartTime(Date date) {
        // Boxed Long, so a null date can yield null, which the no-argument long overloads cannot.
        return date == null ? null : getDateBegin(date).getTime();
    }

    /**
     * 指定日期 23:59:59.999 的时间戳（毫秒）
     */
    public static Long getEndTime(Date date) {
        return date == null ? null : getDateEnd(date).getTime();
    }

    /**
     * 指定日期 0 点的时间戳（毫秒）
     */
    public static Long getTheDateBegin(Date date) {
        // Same as getStartTime(Date), including null for null.
        return getStartTime(date);
    }

    /**
     * 指定日期 23:59:59.999 的时间戳（毫秒）
     */
    public static Long getTheDateEnd(Date date) {
        return getEndTime(date);
    }

    /**
     * 加减天数
     */
    public static Date getDateAddDay(Date date, int days) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Adds calendar days and rolls over month and year ends, so one day after a month's last
        // day is the 1st of the next; negative values go back, and the time of day is kept.
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }

    /**
     * 当前时间加减小时数后的时间（负数为之前）
     */
    public static Date getPointHourDate(int hours) {
        Calendar calendar = Calendar.getInstance();
        // Adding to HOUR_OF_DAY carries into the date, so +30 hours from 20:00 gives 02:00 two
        // days later.
        calendar.add(Calendar.HOUR_OF_DAY, hours);
        return calendar.getTime();
    }

    /**
     * 当前时间之前 minutes 分钟的时间
     */
    public static Date getDateOfMin(int minutes) {
        Calendar calendar = Calendar.getInstance();
        // Subtracts, unlike getPointHourDate: getDateOfMin(15) is 15 minutes ago, and a negative
        // argument gives a future time.
        calendar.add(Calendar.MINUTE, -minutes);
        return calendar.getTime();
    }

    /**
     * 是否同一天
     */
    public static boolean isTheSameDay(Date date1, Date date2) {
        // A null on either side counts as not the same day.
        if (date1 == null || date2 == null) {
            return false;
        }
        Calendar c1 = Calendar.getInstance();
        c1.setTime(date1);
        Calendar c2 = Calendar.getInstance();
        c2.setTime(date2);
        // Compares year and day of year in the default zone, so two moments ten minutes apart
        // across local midnight are different days.
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
                && c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * 年份
     */
    public static int getYear(Date date) {
        // No null check: a null date makes setTime throw NullPointerException.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.YEAR);
    }

    /**
     * 月份（1-12）
     */
    public static int getMonth(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Calendar.MONTH starts at 0 for January, hence the +1.
        return calendar.get(Calendar.MONTH) + 1;
    }

    /**
     * 一年中的第几周（与统计入库时 Calendar.WEEK_OF_YEAR 的口径一致）
     */
    public static int getWeekOfYear(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // WEEK_OF_YEAR follows the default locale's first day of the week and minimal days in the
        // first week, so a late-December date can report week 1.
        return calendar.get(Calendar.WEEK_OF_YEAR);
    }

    /**
     * 本周一 0 点
     */
    public static Date getMondayDateOfThisWeek() {
        Calendar calendar = Calendar.getInstance();
        // Starting from today's midnight makes the result 00:00 of that Monday.
        calendar.setTime(getTodayStartTime());
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        // 周日算作本周的最后一天
        int offset = dayOfWeek == Calendar.SUNDAY ? -6 : Calendar.MONDAY - dayOfWeek;
        // Calendar.MONDAY is 2 and SUNDAY is 1, so Wednesday (4) gives -2 and Monday gives 0.
        // Sunday would give +1, the following Monday, which is why it is forced to -6.
        calendar.add(Calendar.DAY_OF_MONTH, offset);
        return calendar.getTime();
    }

    /**
     * 本月第一天 0 点
     */
    public static Date getFirstDayOfCurrMonth() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(getTodayStartTime());
        // Only the day of the month changes, and the time is already 00:00, so on the 31st this
        // gives 00:00 on the 1st of the same month.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTime();
    }
}
