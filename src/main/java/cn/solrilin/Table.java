package cn.solrilin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 数据库表
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Table {
    /**
     * 表名. 默认: 类名的下横线风格
     */
    String name() default "";

    /**
     * 表注释
     */
    String comment() default "";

    /**
     * 表定义, 加在建表语句后面. 例: engine=InnoDB
     */
    String define() default "";

    /**
     * 附加的键定义. 例: unique key uk_a_b(a,b)
     */
    String[] keys() default {};
}
