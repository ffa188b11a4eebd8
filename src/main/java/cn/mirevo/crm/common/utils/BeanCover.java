/*
 * Overlays a source bean onto a target by reflection. Each same-named, type-compatible property is
 * written to the target when its source value is non-null and, for strings, not blank, overwriting
 * whatever the target held. An optional name list restricts which properties are considered, and
 * the return value tells whether any setter ran.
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

public class BeanCover {
    private static final Logger log = LoggerFactory.getLogger(BeanCover.class);

    /**
     * Mirrors BeanCopier.copyIfNull, but tests blankness on the source instead of the target; the
     * target's current value is never read.
     */
    public static boolean cover(Object source, Object target, String... properties) {
        boolean isChanged = false;
        PropertyDescriptor[] targetPds = BeanUtils.getPropertyDescriptors(target.getClass());
        List<String> propList = properties != null && properties.length > 0 ? Arrays.asList(properties) : null;
        log.debug("cover props={}", propList);
        for (PropertyDescriptor targetPd : targetPds) {
            String name = targetPd.getName();
            Method getTarget = targetPd.getReadMethod();
            Method setTarget = targetPd.getWriteMethod();
            if (getTarget == null || setTarget == null) {
                log.warn("lack of write/read method name:{}, getter={}, setter={}", name, getTarget, setTarget);
                continue;
            }
            if (propList != null && !propList.contains(name)) {
                log.debug("ignore property:{}", name);
                continue;
            }
            PropertyDescriptor sourcePd = BeanUtils.getPropertyDescriptor(source.getClass(), name);
            Method getSource;
            // Skipped when the source has no property of that name or cannot read it.
            if (sourcePd == null || (getSource = sourcePd.getReadMethod()) == null) {
                log.debug("source is null, name={}", name);
                continue;
            }
            if (ClassUtils.isAssignable(setTarget.getParameterTypes()[0], getSource.getReturnType())) {
                try {
                    if (!Modifier.isPublic(getSource.getDeclaringClass().getModifiers())) {
                        getSource.setAccessible(true);
                    }
                    Object origin = getSource.invoke(source);
                    // Example: a source name of "  " or an Integer age of null leaves the target
                    // unchanged. A primitive int of 0, however, is boxed rather than null and so
                    // is copied.
                    if (isBlank(origin)) {
                        log.debug("ignore {}, value is blank:{}", name, origin);
                        continue;
                    }

                    if (!Modifier.isPublic(setTarget.getDeclaringClass().getModifiers())) {
                        setTarget.setAccessible(true);
                    }
                    setTarget.invoke(target, origin);
                    isChanged = true;
                } catch (Throwable ex) {
                    // A failure stops processing, and properties already written stay changed.
                    throw new FatalBeanException("Could not copy property '" + targetPd.getName() + "' from source to target", ex);
                }
            }
        }
        return isChanged;
    }

    /**
     * Non-string values count as blank only when they are null.
     */
    private static boolean isBlank(Object obj) {
        if (obj instanceof String) {
            return StringUtils.isBlank((String) obj);
        }
        return obj == null;
    }
}
