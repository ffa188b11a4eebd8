/*
 * Turns an entity into an ordered map from column name to string value by reflecting over its own
 * fields and those of its superclasses. convert2Map walks up the class chain, gets each field's
 * key from columnName and its value from toStr. Static fields and fields marked @TableField(exist
 * = false) are skipped.
 */
package cn.mirevo.crm.common.utils;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.persistence.Column;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 实体转 Map：key 为表的列名，value 为字符串值，与 binlog (CanalKafkaData) 中一行数据的形式一致，
 * 供修数据时复用处理 binlog 的逻辑。
 * 列名取 @Column / @TableId / @TableField 上的名字，没有时按驼峰转下划线；日期按 yyyy-MM-dd HH:mm:ss 输出；null 值保留为 null。
 */
public final class Obj2MapUtils {
    private static final Logger log = LoggerFactory.getLogger(Obj2MapUtils.class);

    private static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

    private Obj2MapUtils() {
    }

    public static Map<String, String> convert2Map(Object obj) {
        // Insertion order is kept: fields of the concrete class come first, then those of each
        // superclass in turn.
        Map<String, String> map = new LinkedHashMap<>();
        // A null object gives an empty map, not null.
        if (obj == null) {
            return map;
        }
        Class<?> clazz = obj.getClass();
        // Stops before Object, so only the entity's own class chain is read.
        while (clazz != null && clazz != Object.class) {
            for (Field field : clazz.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
                    continue;
                }
                TableField tableField = field.getAnnotation(TableField.class);
                // Fields that are not columns, such as CourseFollowRelate.courseType, are left out
                // entirely.
                if (tableField != null && !tableField.exist()) {
                    continue;
                }
                String column = columnName(field, tableField);
                // The first field to claim a column wins; because subclasses are visited first, a
                // subclass field hides a superclass field mapped to the same column.
                if (map.containsKey(column)) {
                    continue;
                }
                try {
                    // Needed for private fields. If a read fails, the error is logged and that
                    // column is simply missing from the map.
                    field.setAccessible(true);
                    map.put(column, toStr(field.get(obj)));
                } catch (Exception e) {
                    log.warn("convert2Map: read field {} of {} failed", field.getName(), clazz.getName(), e);
                }
            }
            clazz = clazz.getSuperclass();
        }
        return map;
    }

    private static String columnName(Field field, TableField tableField) {
        Column column = field.getAnnotation(Column.class);
        if (column != null && StringUtils.isNotBlank(column.name())) {
            return column.name();
        }
        TableId tableId = field.getAnnotation(TableId.class);
        if (tableId != null && StringUtils.isNotBlank(tableId.value())) {
            return tableId.value();
        }
        if (tableField != null && StringUtils.isNotBlank(tableField.value())) {
            return tableField.value();
        }
        return camelToUnderline(field.getName());
    }

    /**
     * Puts an underscore before each upper-case letter except at position 0, and lower-cases that
     * letter: bookCourseId becomes book_course_id, and URL becomes u_r_l.
     */
    private static String camelToUnderline(String name) {
        StringBuilder sb = new StringBuilder(name.length() + 8);
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (Character.isUpperCase(c)) {
                if (i > 0) {
                    sb.append('_');
                }
                sb.append(Character.toLowerCase(c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private static String toStr(Object value) {
        if (value == null) {
            // A null value stays null in the map instead of becoming the string "null".
            return null;
        }
        if (value instanceof Date) {
            // A new SimpleDateFormat is created per call because that class is not thread-safe; it
            // formats in the JVM's default time zone.
            return new SimpleDateFormat(DATE_TIME_PATTERN).format((Date) value);
        }
        if (value instanceof BigDecimal) {
            // Avoids scientific notation: a BigDecimal of 1E+3 becomes "1000".
            return ((BigDecimal) value).toPlainString();
        }
        return String.valueOf(value);
    }
}
