package cn.mirevo.crm.dal.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 将一个集合根据其中某个属性为key转换为自己想要的属性为value
 * 中间会检查空值和null值
 * 注解的方法中尽量只有一个参数
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface MapF2M {

}
