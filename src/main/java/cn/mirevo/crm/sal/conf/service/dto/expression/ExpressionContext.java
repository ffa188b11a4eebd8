/*
 * Turns a lead, its tag ids and optional first-order info into a flat field-name-to-value map, and
 * supplies the empty check, multi-value splitting, equality and ordering that the condition
 * expressions apply to that map. build runs first; expressions then read values with fieldValue
 * and judge them with isEmpty, elements, anyEquals or compare. Equality and ordering both go
 * through toDecimal, toMillis and parseDate, so numbers, second or millisecond timestamps, date
 * strings and Date objects can be matched against each other.
 */
package cn.mirevo.crm.sal.conf.service.dto.expression;

import cn.mirevo.crm.dal.leads.entity.LeadsLib;
import cn.mirevo.customer.center.dto.resp.CustomerOrderSimpleInfoResp;

import com.alibaba.fastjson.JSON;
import com.google.common.base.CaseFormat;
import com.google.common.collect.Lists;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.BeanWrapperImpl;

/**
 * 表达式求值的上下文与比较规则（本包内部使用）。
 * <ul>
 *     <li>上下文：线索的各属性（channelId、stageId、areaId、marketUserId、p1..p20 …，也以下划线名 area_id 等），
 *     tagIds（线索标签），orderTime / orderAmount / goodsName（首单），spuNo（首单的商品 sku）。</li>
 *     <li>相等：日期按时间戳比；数字（或数字字符串对数字）按数值比；其余按字符串比。</li>
 *     <li>大小：日期（值可为毫秒/秒时间戳或 yyyy-MM-dd[ HH:mm[:ss]]）或数字才可比，不可比时不满足。</li>
 *     <li>包含：字段是集合时取其元素；字符串为 JSON 数组或逗号分隔时视为多选值；否则视为单个值。</li>
 * </ul>
 */
final class ExpressionContext {

    static final String TAG_IDS = "tagIds";
    static final String ORDER_TIME = "orderTime";
    static final String ORDER_AMOUNT = "orderAmount";
    static final String GOODS_NAME = "goodsName";
    static final String SPU_NO = "spuNo";

    /**
     * 小于此值的数字按秒级时间戳处理
     */
    private static final long SECOND_TIMESTAMP_LIMIT = 100_000_000_000L;

    /**
     * Tried by parseDate; their lengths (19, 16 and 10 characters) all differ, so the text length
     * alone picks the one pattern to try.
     */
    private static final String[] DATE_PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};

    private ExpressionContext() {
    }

    /**
     * Each readable lead property is stored under its camelCase name and, via putIfAbsent, its
     * underscore name, e.g. areaId and area_id; tag ids and order fields are written afterwards,
     * so they replace any lead property of the same name.
     */
    static Map<String, Object> build(LeadsLib leadsLib, Collection<String> tagIds,
                                     CustomerOrderSimpleInfoResp orderInfo) {
        Map<String, Object> context = new HashMap<>();
        if (leadsLib != null) {
            BeanWrapper wrapper = new BeanWrapperImpl(leadsLib);
            for (PropertyDescriptor pd : wrapper.getPropertyDescriptors()) {
                if (pd.getReadMethod() == null || "class".equals(pd.getName())) {
                    continue;
                }
                Object value = wrapper.getPropertyValue(pd.getName());
                context.put(pd.getName(), value);
                // 字段配置中的系统字段名为下划线形式（area_id、market_user_id …）
                context.putIfAbsent(CaseFormat.LOWER_CAMEL.to(CaseFormat.LOWER_UNDERSCORE, pd.getName()), value);
            }
        }
        // A null tag list becomes an empty list, so tagIds is always present and reads as empty
        // rather than missing.
        context.put(TAG_IDS, tagIds == null ? Collections.emptyList() : tagIds);
        // With order info its four values win even when null; without it only orderTime and
        // orderAmount fall back to the lead's orderTime and paidAmount, and goodsName and spuNo
        // are not set here.
        if (orderInfo != null) {
            context.put(ORDER_TIME, orderInfo.getOrderTime());
            context.put(ORDER_AMOUNT, orderInfo.getOrderAmount());
            context.put(GOODS_NAME, orderInfo.getSkuName());
            context.put(SPU_NO, orderInfo.getSkuId());
        } else if (leadsLib != null) {
            context.put(ORDER_TIME, leadsLib.getOrderTime());
            context.put(ORDER_AMOUNT, leadsLib.getPaidAmount());
        }
        return context;
    }

    /**
     * A missing key, a null context or a null name all give null, which isEmpty treats as empty
     * and compare treats as not comparable.
     */
    static Object fieldValue(Map<String, Object> context, String fieldName) {
        return context == null || fieldName == null ? null : context.get(fieldName);
    }

    /**
     * 空值：null、空白字符串、空集合、空数组
     */
    static boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof CharSequence) {
            return StringUtils.isBlank((CharSequence) value);
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        if (value.getClass().isArray()) {
            return Array.getLength(value) == 0;
        }
        return false;
    }

    /**
     * 字段的各个取值（多选字段拆成多个值）
     */
    static List<Object> elements(Object fieldValue) {
        // Example: the string "a, b,,c" yields [a, b, c]; "[1,2]" is parsed as a JSON array and
        // returned straight away, so the null removal at the end applies only to the other
        // branches.
        List<Object> result = Lists.newArrayList();
        if (isEmpty(fieldValue)) {
            return result;
        }
        if (fieldValue instanceof Collection) {
            result.addAll((Collection<?>) fieldValue);
        } else if (fieldValue.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(fieldValue); i++) {
                result.add(Array.get(fieldValue, i));
            }
        } else if (fieldValue instanceof String) {
            String text = ((String) fieldValue).trim();
            if (text.startsWith("[") && text.endsWith("]")) {
                try {
                    result.addAll(JSON.parseArray(text));
                    return result;
                } catch (Exception e) {
                    // 不是 JSON 数组，按普通字符串处理
                }
            }
            for (String part : StringUtils.split(text, ',')) {
                if (StringUtils.isNotBlank(part)) {
                    result.add(part.trim());
                }
            }
        } else {
            result.add(fieldValue);
        }
        result.removeIf(Objects::isNull);
        return result;
    }

    /**
     * 字段值与 value 相等；字段是集合（如 tagIds）时，任一元素与 value 相等
     */
    static boolean anyEquals(Object fieldValue, Object value) {
        if (valueEquals(fieldValue, value)) {
            return true;
        }
        // Only a collection or array is expanded; a comma-separated string is compared whole, so
        // "a,b" does not equal "a" here.
        if (fieldValue instanceof Collection || (fieldValue != null && fieldValue.getClass().isArray())) {
            for (Object element : elements(fieldValue)) {
                if (valueEquals(element, value)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Two nulls are equal and one null never equals a value; a Date on either side compares as
     * milliseconds, a Number on either side as decimals, and anything else as trimmed strings.
     */
    static boolean valueEquals(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Date || b instanceof Date) {
            Long ma = toMillis(a);
            Long mb = toMillis(b);
            return ma != null && ma.equals(mb);
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal da = toDecimal(a);
            BigDecimal db = toDecimal(b);
            // compareTo ignores scale, so 5 and "5.0" are equal; if one side is not numeric, such
            // as 5 against "abc", the code drops to the string comparison.
            if (da != null && db != null) {
                return da.compareTo(db) == 0;
            }
        }
        return String.valueOf(a).trim().equals(String.valueOf(b).trim());
    }

    /**
     * 比较字段值与规则值，不可比较时返回 null
     */
    static Integer compare(Object fieldValue, Object value) {
        if (fieldValue == null || value == null) {
            return null;
        }
        if (fieldValue instanceof Date || value instanceof Date) {
            Long ma = toMillis(fieldValue);
            Long mb = toMillis(value);
            return ma == null || mb == null ? null : Long.compare(ma, mb);
        }
        // Two numbers or numeric strings compare by value: "10" against "9" gives 1, not the
        // string order.
        BigDecimal da = toDecimal(fieldValue);
        BigDecimal db = toDecimal(value);
        if (da != null && db != null) {
            return da.compareTo(db);
        }
        // Last resort: the field must be a date string in one of the patterns, while the rule
        // value may also be a number read as a timestamp.
        Long ma = parseDate(fieldValue);
        Long mb = toMillis(value);
        return ma == null || mb == null ? null : Long.compare(ma, mb);
    }

    private static BigDecimal toDecimal(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof String && NumberUtils.isCreatable(((String) value).trim())) {
            try {
                return new BigDecimal(((String) value).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    private static Long toMillis(Object value) {
        if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        BigDecimal number = toDecimal(value);
        if (number != null) {
            long millis = number.longValue();
            // Fractions are truncated first; then, for example, 1700000000 is below the limit and
            // becomes 1700000000000 ms, while a value already in milliseconds is kept. The
            // absolute value applies the same rule to negative numbers.
            return Math.abs(millis) < SECOND_TIMESTAMP_LIMIT ? millis * 1000L : millis;
        }
        return parseDate(value);
    }

    private static Long parseDate(Object value) {
        if (!(value instanceof String)) {
            return null;
        }
        String text = ((String) value).trim();
        for (String pattern : DATE_PATTERNS) {
            if (text.length() != pattern.length()) {
                continue;
            }
            try {
                SimpleDateFormat format = new SimpleDateFormat(pattern);
                // Strict parsing rejects out-of-range parts such as month 13 instead of rolling
                // them over; parsing uses the JVM default time zone.
                format.setLenient(false);
                return format.parse(text).getTime();
            } catch (ParseException e) {
                // 尝试下一种格式
            }
        }
        return null;
    }
}
