/*
 * Wraps one reflected field of an import record class: resolves its column name once and writes
 * values into instances after converting them to the field's type. safeSetFieldValue calls
 * convert, which handles String, Integer, Long, Double, BigDecimal and Date targets; a blank
 * string is skipped, while any other value that cannot be converted raises
 * IllegalArgumentException naming the column.
 */
package cn.mirevo.crm.sal.imports.service.runner;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.persistence.Column;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 导入记录类的一个字段：缓存列名，并按字段类型转换后赋值
 */
public class FieldHolder {
    private static final Logger log = LoggerFactory.getLogger(FieldHolder.class);

    /**
     * Date patterns tried in order; the first is also the format used when a Date is written into
     * a String field.
     */
    private static final String[] DATE_FORMATS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};

    private final Field field;
    private final String columnName;

    public FieldHolder(Field field) {
        this.field = field;
        Column column = field.getAnnotation(Column.class);
        // A @Column with a blank name falls back to the Java field name.
        this.columnName = column != null && StringUtils.isNotBlank(column.name()) ? column.name() : field.getName();
        if (!Modifier.isStatic(field.getModifiers())) {
            field.setAccessible(true);
        }
    }

    /**
     * 字段对应的列名（@Column的name，没有则为字段名）
     */
    public String columnName() {
        return columnName;
    }

    /**
     * 把值转换为字段的类型后赋给target，空值不赋值；无法转换时抛出 IllegalArgumentException
     */
    public void safeSetFieldValue(Object target, Object value) throws IllegalArgumentException {
        int modifiers = field.getModifiers();
        // Null targets or values and static or final fields are ignored silently, so nothing is
        // overwritten with null.
        if (target == null || value == null || Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers)) {
            return;
        }
        Object converted;
        try {
            converted = convert(value, field.getType());
        } catch (NumberFormatException | ParseException e) {
            log.warn("字段值转换失败, field={}, value={}", columnName, value);
            converted = null;
        }
        // Blank text into a non-string field, e.g. " " into an Integer, is simply not set; "abc"
        // into an Integer throws.
        if (converted == null) {
            if (value instanceof String && StringUtils.isBlank((String) value)) {
                return;
            }
            throw new IllegalArgumentException(String.format("字段%s的值无效:%s", columnName, value));
        }
        try {
            // An access failure is only logged, so the caller cannot tell the value was not set.
            field.set(target, converted);
        } catch (IllegalAccessException e) {
            log.error("字段赋值失败, field={}, value={}", columnName, value, e);
        }
    }

    private Object convert(Object value, Class<?> type) throws ParseException {
        if (type.isInstance(value)) {
            return value;
        }
        if (type == String.class) {
            // Formats doubles without trailing zeros or exponent: 3.0 gives "3" and 1.0E7 gives
            // "10000000".
            if (value instanceof Double || value instanceof Float) {
                return BigDecimal.valueOf(((Number) value).doubleValue()).stripTrailingZeros().toPlainString();
            }
            if (value instanceof Date) {
                return new SimpleDateFormat(DATE_FORMATS[0]).format((Date) value);
            }
            return String.valueOf(value);
        }
        if (type == Integer.class || type == int.class) {
            // intValue truncates and keeps only the low 32 bits: "12.7" gives 12, and numbers
            // beyond the int range wrap silently.
            BigDecimal number = toNumber(value);
            return number == null ? null : number.intValue();
        }
        if (type == Long.class || type == long.class) {
            BigDecimal number = toNumber(value);
            return number == null ? null : number.longValue();
        }
        if (type == Double.class || type == double.class) {
            BigDecimal number = toNumber(value);
            return number == null ? null : number.doubleValue();
        }
        if (type == BigDecimal.class) {
            return toNumber(value);
        }
        // Dates come only from strings, since a Date value already returned above; any other
        // source type yields null and so an error.
        if (type == Date.class && value instanceof String) {
            String str = ((String) value).trim();
            if (str.isEmpty()) {
                return null;
            }
            ParseException error = null;
            for (String format : DATE_FORMATS) {
                try {
                    SimpleDateFormat formatter = new SimpleDateFormat(format);
                    formatter.setLenient(false);
                    return formatter.parse(str);
                } catch (ParseException e) {
                    error = e;
                }
            }
            // The last pattern's ParseException is rethrown; safeSetFieldValue catches it and
            // throws IllegalArgumentException.
            throw error;
        }
        return null;
    }

    private BigDecimal toNumber(Object value) {
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof String) {
            String str = ((String) value).trim();
            // new BigDecimal throws NumberFormatException on text like "abc", which
            // safeSetFieldValue catches.
            return str.isEmpty() ? null : new BigDecimal(str);
        }
        return null;
    }
}
