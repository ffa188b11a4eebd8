/*
 * Collects an object's instance fields by walking its class and then its superclasses. The walk
 * stops at Object or at the first JDK class, and static, final and synthetic fields are skipped.
 */
package cn.mirevo.crm.dal.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * 反射工具
 */
public class ReflectUtil {

    private static final Field[] EMPTY = new Field[0];

    private ReflectUtil() {
    }

    /**
     * 取对象的全部实例字段（含父类的），不含静态字段和常量；JDK 自身的类（如 Map 参数）不取
     *
     * @param obj 对象，可为空
     * @return 字段数组，子类的字段在前
     */
    public static Field[] getAllFields(Object obj) {
        if (obj == null) {
            return EMPTY;
        }
        List<Field> fields = new ArrayList<>();
        Class<?> clazz = obj.getClass();
        // The walk ends at the first JDK class, so for a class that extends HashMap only the
        // subclass's own fields come back.
        while (clazz != null && clazz != Object.class && !isJdkClass(clazz)) {
            for (Field field : clazz.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                // Final fields are skipped along with static and synthetic ones, such as an inner
                // class's reference to its outer instance.
                if (Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers) || field.isSynthetic()) {
                    continue;
                }
                fields.add(field);
            }
            clazz = clazz.getSuperclass();
        }
        // When the list is empty, this returns the shared EMPTY array itself.
        return fields.toArray(EMPTY);
    }

    private static boolean isJdkClass(Class<?> clazz) {
        String name = clazz.getName();
        return clazz.isPrimitive() || clazz.isArray() || name.startsWith("java.") || name.startsWith("javax.")
                || name.startsWith("jdk.") || name.startsWith("sun.");
    }
}
