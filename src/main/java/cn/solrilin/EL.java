package cn.solrilin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 事件监听. 方法上: 一个监听器; 类上: 方法的默认值(ns, path 前缀, 数组属性)
 * 数组属性为空 {} 表示此处未声明, 取类上的值
 */
@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface EL {
    /** 命名空间 */
    String ns() default "";
    /** 路径. 类上为方法路径的前缀 */
    String[] path() default {};
    /** 操作类型. 例: get, post */
    String[] op() default {};
    /** 接受的内容类型 */
    String[] consume() default {};
    /** 产出的内容类型 */
    String[] produce() default {};
    /** 过滤器 */
    boolean filter() default false;
    /** 排他: 执行后不再继续后面的监听器 */
    boolean[] exclusive() default {};
    /** 排序, 值小的先执行 */
    float[] order() default {};
    /** 异步执行 */
    boolean[] async() default {};
    /** 异步执行时的并发量 */
    int[] parallel() default {};
    /** 日志: [0] 事件开始, [1] 事件结果 */
    boolean[] log() default {};
    /** 参数默认值, 与 path 一一对应. 例: a=1&amp;b=2 */
    String[] defaultArgs() default {};
    /** 这些属性都有值时才注册监听器; "" 表示无 */
    String[] onProperty() default {};
}
