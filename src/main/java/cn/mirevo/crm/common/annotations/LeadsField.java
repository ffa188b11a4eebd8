/*
 * Runtime-retained marker for methods or fields that carries one optional string value, empty by
 * default, readable through reflection.
 */
package cn.mirevo.crm.common.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD, ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface LeadsField {

    String value() default "";

}
