package cn.mirevo.crm.common.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 字段属性说明
 */
@Target({ElementType.METHOD, ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface FieldProperty {

    /**
     * 字段含义
     */
    String value() default "";
    /**
     * 字段名称
     */
    String name() default "";

    /**
     * 同分组内顺序
     */
    int seq() default 0;

    /**
     * 字段所属组名
     */
    String groupName() default "";
}
