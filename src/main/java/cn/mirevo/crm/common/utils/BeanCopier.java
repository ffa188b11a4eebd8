/*
 * Fills gaps in a target bean from a source bean by reflection. It walks each target property that
 * has both a getter and a setter, optionally limited to the given names, and looks up the
 * same-named source property. That property is copied when its type fits and the target's current
 * value is null or a blank string. Values already present are kept, and the return value reports
 * whether any setter was called.
 */
package cn.mirevo.crm.common.utils;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.FatalBeanException;
import org.springframework.util.ClassUtils;

/**
 * bean属性拷贝工具,只会拷贝目标属性为空的属性
 */
public final class BeanCopier {
    private static final Logger log = LoggerFactory.getLogger(BeanCopier.class);

    private BeanCopier() { }

    /**
     * 根据字段名称拷贝,只会拷贝目标为空的属性
     * @param source 原对象
     * @param target 目标对象
     * @param properties 字段名称,为空时拷贝全部字段
     * @return 目标对象是否被修改
     */
    public static boolean copyIfNull(Object source, Object target, String... properties) {
        boolean isChanged = false;
        // The list includes the read-only class property, which the next check skips with a
        // warning.
        PropertyDescriptor[] targetPds = BeanUtils.getPropertyDescriptors(target.getClass());
        // A null or empty name list makes every property a candidate.
        List<String> propList = properties != null && properties.length > 0 ? Arrays.asList(properties) : null;
        log.debug("copy props={}", propList);
        for (PropertyDescriptor targetPd : targetPds) {
            String name = targetPd.getName();
            Method setTarget = targetPd.getWriteMethod();
            Method getTarget = targetPd.getReadMethod();
            if (setTarget == null || getTarget == null) {
                log.warn("lack of write/read method name:{}, getter={}, setter={}", name, getTarget, setTarget);
                continue;
            }
            if (propList != null && !propList.contains(name)) {
                log.debug("ignore property:{}", name);
                continue;
            }
            // The source is matched by name only, so its type may differ as long as the
            // assignability check below passes.
            PropertyDescriptor sourcePd = BeanUtils.getPropertyDescriptor(source.getClass(), name);
            if (sourcePd == null) {
                log.debug("source is null, name={}", name);
                continue;
            }
            Method getSource = sourcePd.getReadMethod();
            if (getSource == null) {
                log.debug("source is null, name={}", name);
                continue;
            }
            // Incompatible types are skipped silently. ClassUtils treats a primitive and its
            // wrapper as assignable to each other.
            if (ClassUtils.isAssignable(setTarget.getParameterTypes()[0], getSource.getReturnType())) {
                try {
                    if (!Modifier.isPublic(getTarget.getDeclaringClass().getModifiers())) {
                        getTarget.setAccessible(true);
                    }
                    Object origin = getTarget.invoke(target);
                    // Primitive getters return boxed values that are never null, so a primitive
                    // target, such as an int holding 0, is never overwritten.
                    if (isNotBlank(origin)) {
                        log.debug("ignore {}, value is not blank:{}", name, origin);
                        continue;
                    }
                    if (!Modifier.isPublic(getSource.getDeclaringClass().getModifiers())) {
                        getSource.setAccessible(true);
                    }
                    // The source value may itself be null; it is still set and still counts as a
                    // change.
                    Object value = getSource.invoke(source);

                    if (!Modifier.isPublic(setTarget.getDeclaringClass().getModifiers())) {
                        setTarget.setAccessible(true);
                    }
                    setTarget.invoke(target, value);
                    isChanged = true;
                } catch (Throwable ex) {
                    // Any reflective failure aborts the whole copy, and setters already called
                    // stay applied.
                    throw new FatalBeanException("Could not copy property '" + targetPd.getName() + "' from source to target", ex);
                }
            }
        }
        return isChanged;
    }

    /**
     * Whitespace-only strings count as blank: a target holding "  " is replaced, while one holding
     * "a" is kept.
     */
    private static boolean isNotBlank(Object value) {
        if (value instanceof String) {
            return StringUtils.isNotBlank((String) value);
        }
        return value != null;
    }
}
