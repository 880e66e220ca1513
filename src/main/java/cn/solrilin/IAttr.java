/*
 * Typed getters built on two methods: key() gives the prefix and getAttr(k) returns the raw value.
 * Every default converts it with Util.to and uses the default only when the result is null.
 */
package cn.solrilin;

import java.time.Duration;
import java.util.function.Supplier;
import java.util.regex.Pattern;

/**
 * 属性(配置)读取: 属性名为 key() + "." + k
 */
public interface IAttr {
    /**
     * 属性前缀
     */
    String key();

    /**
     * 属性 key() + "." + k 的值
     */
    Object getAttr(String k);

    default String getStr(String k) { return Util.to(getAttr(k), String.class); }
    default String getStr(String k, String def) { String v = getStr(k); return v == null ? def : v; }

    /**
     * A value that cannot be converted, e.g. "abc", throws IllegalArgumentException instead of
     * returning def.
     */
    default Integer getInteger(String k, Integer def) { Integer v = Util.to(getAttr(k), Integer.class); return v == null ? def : v; }
    /**
     * The supplier is called only when the attribute is missing or blank.
     */
    default Integer getInteger(String k, Supplier<Integer> def) { Integer v = Util.to(getAttr(k), Integer.class); return v == null ? def.get() : v; }

    default Long getLong(String k, Long def) { Long v = Util.to(getAttr(k), Long.class); return v == null ? def : v; }

    default Boolean getBoolean(String k, Boolean def) { Boolean v = Util.to(getAttr(k), Boolean.class); return v == null ? def : v; }
    default Boolean getBoolean(String k, Supplier<Boolean> def) { Boolean v = Util.to(getAttr(k), Boolean.class); return v == null ? def.get() : v; }

    /**
     * Accepts forms such as "30s", "500ms", a bare number of milliseconds or ISO-8601 text.
     */
    default Duration getDuration(String k) { return Util.to(getAttr(k), Duration.class); }
    default Duration getDuration(String k, Duration def) { Duration v = getDuration(k); return v == null ? def : v; }
    default Duration getDuration(String k, Supplier<Duration> def) { Duration v = getDuration(k); return v == null ? def.get() : v; }

    default Pattern getPattern(String k) {
        String v = getStr(k);
        // An invalid expression makes Pattern.compile throw PatternSyntaxException.
        return v == null || v.isEmpty() ? null : Pattern.compile(v);
    }
}
