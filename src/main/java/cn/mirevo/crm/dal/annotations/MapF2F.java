package cn.mirevo.crm.dal.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 将一个集合根据其中某个属性为key转换为自己想要的属性为value
 * 中间会检查空值和null值
 * 如果需要根据key 分组，设置 isAllowKeyRepeat 为 true
 * 如果是一个key 对应多个 value ， 设置 isAllowValueDifferentWithSameKey 为 true
 * <p>
 * 1. isAllowKeyRepeat 为true ，isAllowValueDifferentWithSameKey 为false， 如果key重复，将会忽略不符合的相同值
 * 2. isAllowKeyRepeat 为true ，isAllowValueDifferentWithSameKey 为true ， 如果key重复，要求对应的值相同且不为空，
 * 如果不相同或值为空 将抛出异常。
 * 3. isAllowKeyRepeat 为false ，isAllowValueDifferentWithSameKey 为false， 如果key重复，将异常直接返回。
 * 4. isAllowKeyRepeat 为false ，isAllowValueDifferentWithSameKey 为true， 如果key重复会以最后的值为结果返回。
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface MapF2F {


    /**
     * 是否允许key重复
     */
    boolean isAllowKeyRepeat() default true;

    /**
     * 相同key 对应的值是否允许不同
     * 该字段在key重复的情况下才有用，
     * 如果key重复情况下 又作何都可以返回的情况下，可设置为true,将忽略不同级别的值
     */
    boolean isAllowValueDifferentWithSameKey() default false;
}
