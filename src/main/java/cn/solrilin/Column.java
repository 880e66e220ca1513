/*
 * Marks a field as a database column: its name, its SQL type (varchar(255) by default), an extra
 * definition and optional converter classes. Converter describes a two-way mapping between the
 * field's type and the stored type. The nested converters store a Map, a List or a Set of strings
 * as fastjson2 JSON text, and a Duration through Util formatting and parsing.
 */
package cn.solrilin;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Runtime retention lets the annotation be read by reflection on fields.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {
    /**
     *  数据库字段名字
     */
    String name() default "";


    /**
     * 字段类型描述
     */
    String type() default "varchar(255)";


    /**
     * 字段定义描述
     */
    String define() default "";


    /**
     * 转换器. 用于类型转换
     */
    Class<? extends Converter<?, ?>>[] converter() default {};


    /**
     * 字段注释
     */
    String comment() default "";


    /**
     * 是否主键
     */
    boolean primary() default false;


    /**
     * 是否可为空
     */
    boolean nullable() default true;


    /**
     * 默认值(sql 表达式). 例: "1", "now(3)"
     */
    String defaultValue() default "";


    /**
     * 是否自增
     */
    boolean autoIncrement() default false;


    /**
     * 是否唯一索引
     */
    boolean unique() default false;


    /**
     * 是否普通索引
     */
    boolean indexed() default false;




    /**
     * 字段转换器
     * @param <P> 程序中对应类型
     * @param <C> 数据库对应类型
     */
    abstract class Converter<P, C> {
        /**
         * 程序对象转数据库对象
         */
        public abstract C toCol(P prop);
        /**
         * 数据库对象转程序对象
         */
        public abstract P toProp(C col);
    }



    /**
     * Map -> json String
     */
    class MapConverter extends Converter<Map<String, Object>, String> {

        @Override
        public String toCol(Map<String, Object> m) {
            // A null map is stored as a null column.
            return m == null ? null : JSON.toJSONString(m);
        }

        @Override
        public Map<String, Object> toProp(String s) {
            // Null or empty text gives a new empty LinkedHashMap, never null, so a null map stored
            // and read back returns as an empty map.
            return s == null || s.isEmpty() ? new LinkedHashMap<>() : (Map) JSON.parseObject(s);
        }
    }


    /**
     * List&lt;String&gt; -> json String
     */
    class ListConverter extends Converter<List<String>, String> {

        @Override
        public String toCol(List<String> m) {
            return m == null ? null : JSON.toJSONString(m);
        }

        @Override
        public List<String> toProp(String s) {
            // Null or empty text gives an empty LinkedList; otherwise every array element is
            // parsed as a String.
            return s == null || s.isEmpty() ? new LinkedList<>() : JSON.parseArray(s, String.class);
        }
    }


    /**
     * Set&lt;String&gt; -> json String
     */
    class SetConverter extends Converter<Set<String>, String> {

        @Override
        public String toCol(Set<String> m) {
            return m == null ? null : JSON.toJSONString(m);
        }

        @Override
        public Set<String> toProp(String s) {
            // The LinkedHashSet keeps the JSON array order and merges duplicates; e.g.
            // ["a","a","b"] reads back as {a, b}.
            return s == null || s.isEmpty() ? new LinkedHashSet<>() : new LinkedHashSet<>(JSON.parseArray(s, String.class));
        }
    }


    /**
     * JSONObject -> json String
     */
    class JSONConverter extends Converter<JSONObject, String> {

        @Override
        public String toCol(JSONObject jo) {
            return jo == null ? null : jo.toJSONString();
        }

        @Override
        public JSONObject toProp(String s) {
            return s == null || s.isEmpty() ? null : JSON.parseObject(s);
        }
    }


    class DurationConverter extends Converter<Duration, String> {
        @Override
        public String toCol(Duration dt) {
            // Both directions delegate to Util, so Util.format output must be text that Util.to
            // can parse back into a Duration.
            return Util.format(dt);
        }

        @Override
        public Duration toProp(String s) {
            return Util.to(s, Duration.class);
        }
    }
}
