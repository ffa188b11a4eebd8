/** Stand-in for the maker's bean utility (com.kuaike.common), written from how this code uses it. */
package com.kuaike.common.utils.lang;

import org.springframework.beans.BeanUtils;

/**
 * Bean 工具
 */
public final class BeanUtil {

    private BeanUtil() {
    }

    /**
     * 新建 cls 的实例（无参构造）并复制 source 中同名且类型兼容的属性；source 为 null 时返回 null
     */
    public static <T> T convert(Object source, Class<T> cls) {
        if (source == null) {
            return null;
        }
        T target = BeanUtils.instantiateClass(cls);
        BeanUtils.copyProperties(source, target);
        return target;
    }
}
