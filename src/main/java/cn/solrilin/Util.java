/*
 * Static helpers used across the program. to() is the central converter, used by the IAttr
 * getters, EC.arg and Copier. It relies on num(), toDate() and format() for numbers, dates and
 * durations, with fastjson as the last resort. Other helpers cover camel and snake naming,
 * time-prefixed ids, SHA-1, local IPv4 addresses, query strings, time-of-day windows, cached
 * Groovy scripts and a small blocking HTTP client on HttpURLConnection. SCRIPTS is the only
 * mutable shared map.
 */
package cn.solrilin;

import com.alibaba.fastjson2.JSON;
import groovy.lang.Binding;
import groovy.lang.GroovyShell;
import groovy.lang.Script;
import org.codehaus.groovy.runtime.InvokerHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 常用工具方法
 */
public class Util {
    static final Logger log = LoggerFactory.getLogger(Util.class);
    /**
     * An integer with an optional minus sign, optional spaces and a unit, case-insensitive: "90 S"
     * means 90 seconds.
     */
    static final Pattern DURATION = Pattern.compile("^(-?\\d+)\\s*(ms|s|m|h|d)$", Pattern.CASE_INSENSITIVE);
    /**
     * A date alone, or a date followed by a space or T and HH:mm, with optional seconds and
     * milliseconds.
     */
    static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd[[' ']['T']HH:mm[:ss][.SSS]]");
    /**
     * The hour may have one digit, so "9:30" and "09:30:15" both parse.
     */
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("H:mm[:ss]");
    /**
     * 62 characters for msID: digits, lowercase letters, uppercase letters.
     */
    static final String CHARS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
    static final SecureRandom RANDOM = new SecureRandom();
    /** 脚本缓存: key -> (tag, 脚本类) */
    static final Map<String, Object[]> SCRIPTS = new ConcurrentHashMap<>();


    /**
     * 类型转换
     * @param v 值
     * @param type 目标类型(基本类型按包装类型处理)
     * @return null: v 为 null 或 空字符串(目标不是String)
     * @throws IllegalArgumentException 不能转换
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <T> T to(Object v, Class<T> type) {
        // A null value or null type gives null before any rule is tried.
        if (v == null || type == null) return null;
        // Primitive targets are boxed, so int.class gives an Integer.
        Class<?> t = type.isPrimitive() ? box(type) : type;
        if (t.isInstance(v)) {
            // java.sql.Timestamp/Date -> 纯 java.util.Date
            if (t == Date.class && v.getClass() != Date.class) return (T) new Date(((Date) v).getTime());
            return (T) v;
        }
        // A String target never fails: Duration goes through format so it converts back, and
        // anything else uses toString, keeping an empty string.
        if (t == String.class) return (T) (v instanceof Duration ? format((Duration) v) : v.toString());
        String s = null;
        if (v instanceof CharSequence) {
            s = v.toString().trim();
            // For non-String targets a blank CharSequence means no value.
            if (s.isEmpty()) return null;
        }
        try {
            // intValue truncates, so "3.9" gives 3, and out-of-range values wrap as
            // BigDecimal.intValue does.
            if (t == Integer.class) return (T) (Integer) num(v, s).intValue();
            if (t == Long.class) {
                // Date-like values become epoch milliseconds rather than numbers.
                if (v instanceof Date || v instanceof LocalDateTime || v instanceof LocalDate || v instanceof Instant) return (T) (Long) toDate(v, null).getTime();
                return (T) (Long) num(v, s).longValue();
            }
            if (t == Double.class) return (T) (Double) num(v, s).doubleValue();
            if (t == Float.class) return (T) (Float) num(v, s).floatValue();
            if (t == Short.class) return (T) (Short) num(v, s).shortValue();
            if (t == Byte.class) return (T) (Byte) num(v, s).byteValue();
            if (t == BigDecimal.class) return (T) num(v, s);
            if (t == BigInteger.class) return (T) num(v, s).toBigInteger();
            if (t == Boolean.class) {
                // Any non-zero number is true.
                if (v instanceof Number) return (T) (Boolean) (((Number) v).doubleValue() != 0);
                if (s != null) {
                    // Only true, false, 1 and 0 are accepted; "yes" falls through the remaining
                    // rules and ends in IllegalArgumentException.
                    if ("true".equalsIgnoreCase(s) || "1".equals(s)) return (T) Boolean.TRUE;
                    if ("false".equalsIgnoreCase(s) || "0".equals(s)) return (T) Boolean.FALSE;
                }
            }
            if (t == Duration.class) {
                // A number is taken as milliseconds.
                if (v instanceof Number) return (T) Duration.ofMillis(((Number) v).longValue());
                if (s != null) {
                    Matcher m = DURATION.matcher(s);
                    // The pattern is anchored, so find must match the whole trimmed string.
                    if (m.find()) {
                        long n = Long.parseLong(m.group(1));
                        switch (m.group(2).toLowerCase()) {
                            case "ms": return (T) Duration.ofMillis(n);
                            case "s": return (T) Duration.ofSeconds(n);
                            case "m": return (T) Duration.ofMinutes(n);
                            case "h": return (T) Duration.ofHours(n);
                            default: return (T) Duration.ofDays(n);
                        }
                    }
                    // Digits without a unit are milliseconds: "1500" gives 1.5 seconds.
                    if (s.matches("-?\\d+")) return (T) Duration.ofMillis(Long.parseLong(s));
                    // Anything else is parsed as ISO-8601 after upper-casing, so "pt1h" works as
                    // PT1H.
                    return (T) Duration.parse(s.toUpperCase());
                }
            }
            if (t == Date.class) { Date d = toDate(v, s); if (d != null) return (T) d; }
            // The local types use the system default zone.
            if (t == LocalDateTime.class) { Date d = toDate(v, s); if (d != null) return (T) LocalDateTime.ofInstant(d.toInstant(), ZoneId.systemDefault()); }
            if (t == LocalDate.class) { Date d = toDate(v, s); if (d != null) return (T) LocalDate.ofInstant(d.toInstant(), ZoneId.systemDefault()); }
            if (t.isEnum()) {
                Object[] cs = t.getEnumConstants();
                // Numbers select by ordinal; an index out of range is wrapped into
                // IllegalArgumentException by the catch below.
                if (v instanceof Number) return (T) cs[((Number) v).intValue()];
                if (s != null) {
                    if (s.matches("\\d+")) return (T) cs[Integer.parseInt(s)];
                    // Non-numeric text must equal a constant name exactly, case included.
                    return (T) Enum.valueOf((Class) t, s);
                }
            }
            // Text that looks like a JSON object or array is parsed with fastjson into the
            // requested type.
            if (s != null && (s.startsWith("{") || s.startsWith("["))) return JSON.parseObject(s, type);
            if (v instanceof Map || v instanceof Collection) return JSON.to(type, v);
        } catch (Exception ex) {
            // Every parse or lookup failure inside the rules is rethrown as
            // IllegalArgumentException carrying the value and target type.
            throw new IllegalArgumentException("Cannot convert '" + v + "' to " + type.getName() + ": " + ex.getMessage(), ex);
        }
        // Reached when no rule produced a value, e.g. a Date requested as Boolean.
        throw new IllegalArgumentException("Cannot convert " + v.getClass().getName() + " '" + v + "' to " + type.getName());
    }

    static Class<?> box(Class<?> t) {
        if (t == int.class) return Integer.class;
        if (t == long.class) return Long.class;
        if (t == boolean.class) return Boolean.class;
        if (t == double.class) return Double.class;
        if (t == float.class) return Float.class;
        if (t == short.class) return Short.class;
        if (t == byte.class) return Byte.class;
        if (t == char.class) return Character.class;
        return t;
    }

    static BigDecimal num(Object v, String s) {
        if (v instanceof BigDecimal) return (BigDecimal) v;
        if (v instanceof BigInteger) return new BigDecimal((BigInteger) v);
        // valueOf uses the decimal string form, so 0.1 stays 0.1 instead of its binary expansion.
        if (v instanceof Double || v instanceof Float) return BigDecimal.valueOf(((Number) v).doubleValue());
        // Other Number types go through longValue, so their fractional part is dropped.
        if (v instanceof Number) return BigDecimal.valueOf(((Number) v).longValue());
        // Booleans count as 1 and 0.
        if (v instanceof Boolean) return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        // Text is parsed by BigDecimal; "abc" throws NumberFormatException, which to() wraps.
        if (s != null) return new BigDecimal(s);
        throw new IllegalArgumentException("Not a number: " + v);
    }

    /**
     * 转换为时间. 支持: Date, Number(毫秒), LocalDateTime, LocalDate, Instant, 数字字符串, "yyyy-MM-dd[ HH:mm[:ss][.SSS]]"
     */
    static Date toDate(Object v, String s) {
        if (v instanceof Date) return new Date(((Date) v).getTime());
        if (v instanceof Number) return new Date(((Number) v).longValue());
        if (v instanceof LocalDateTime) return Date.from(((LocalDateTime) v).atZone(ZoneId.systemDefault()).toInstant());
        if (v instanceof LocalDate) return Date.from(((LocalDate) v).atStartOfDay(ZoneId.systemDefault()).toInstant());
        if (v instanceof Instant) return Date.from((Instant) v);
        // Returns null for types it does not know when there is no text, so to() tries its later
        // rules.
        if (s == null) return null;
        // All digits means epoch milliseconds.
        if (s.matches("-?\\d+")) return new Date(Long.parseLong(s));
        // parseBest returns LocalDateTime when a time is present, else LocalDate, and the
        // recursive call converts either one. Unparsable text throws DateTimeParseException.
        var ta = DATE_TIME.parseBest(s, LocalDateTime::from, LocalDate::from);
        return toDate(ta, null);
    }


    /**
     * 时间段转文本(最短的精确表示), 可由 {@link #to(Object, Class)} 转回. 例: "2h", "30m", "100s", "1500ms", "60d"
     */
    public static String format(Duration d) {
        if (d == null) return null;
        if (d.isZero()) return "0s";
        long ms;
        try {
            // Sub-millisecond precision, or a span too large for toMillis, falls back to ISO-8601
            // text, e.g. PT0.0000015S.
            if (d.getNano() % 1_000_000 != 0) return d.toString();
            ms = d.toMillis();
        } catch (ArithmeticException ex) { return d.toString(); }
        // Uses the largest unit that divides evenly: 5,400,000 ms is not whole days or hours but
        // is 90 whole minutes, giving "90m". Negative spans work too, -60,000 ms gives "-1m".
        if (ms % 86_400_000L == 0) return ms / 86_400_000L + "d";
        if (ms % 3_600_000L == 0) return ms / 3_600_000L + "h";
        if (ms % 60_000L == 0) return ms / 60_000L + "m";
        if (ms % 1000L == 0) return ms / 1000L + "s";
        return ms + "ms";
    }


    /**
     * 驼峰转下划线. 例: "UserInfo" -> "user_info", "userName" -> "user_name"
     */
    public static String snake(String s) {
        if (s == null || s.isEmpty()) return s;
        StringBuilder sb = new StringBuilder(s.length() + 5);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.isUpperCase(c)) {
                // No underscore is added at the start or right after an existing underscore.
                if (i > 0 && sb.charAt(sb.length() - 1) != '_') {
                    char p = s.charAt(i - 1);
                    boolean nextLower = i + 1 < s.length() && Character.isLowerCase(s.charAt(i + 1));
                    // An underscore goes before an uppercase letter that follows a lowercase
                    // letter or digit, or that follows an uppercase letter and precedes a
                    // lowercase one. So "XMLParser" gives "xml_parser" and "user2Name" gives
                    // "user2_name".
                    if (Character.isLowerCase(p) || Character.isDigit(p) || (Character.isUpperCase(p) && nextLower)) sb.append('_');
                }
                sb.append(Character.toLowerCase(c));
            } else sb.append(c);
        }
        return sb.toString();
    }


    /**
     * 下划线转驼峰. 例: "user_name" -> "userName"
     */
    public static String camel(String s) {
        // Strings without an underscore come back unchanged, so "UserName" keeps its capital.
        if (s == null || s.indexOf('_') < 0) return s;
        StringBuilder sb = new StringBuilder(s.length());
        boolean up = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Underscores are removed; a letter after them is capitalised only when something is
            // already written, so "_a__b" gives "aB".
            if (c == '_') { up = sb.length() > 0; continue; }
            sb.append(up ? Character.toUpperCase(c) : c);
            up = false;
        }
        return sb.toString();
    }


    /**
     * 生成指定长度的id [0-9a-zA-Z]: 时间(毫秒,36进制)前缀 + 随机字符
     * @param len id 长度
     */
    public static String msID(int len) {
        // Anything under 1 is rejected.
        if (len < 1) throw new IllegalArgumentException("Param len must > 0");
        String prefix = Long.toString(System.currentTimeMillis(), 36);
        StringBuilder sb = new StringBuilder(len);
        // The base-36 time prefix is used only when len exceeds its length; otherwise the id is
        // entirely random characters.
        if (len > prefix.length()) sb.append(prefix);
        while (sb.length() < len) sb.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        return sb.toString();
    }


    /**
     * sha1 摘要
     */
    public static byte[] sha1(byte[] bs) {
        try {
            // Every Java platform must provide SHA-1, so the catch below is not expected to run.
            return MessageDigest.getInstance("SHA-1").digest(bs);
        } catch (NoSuchAlgorithmException ex) { throw new RuntimeException(ex); }
    }


    /**
     * 本机已启用网卡的 ipv4 地址; 回环地址(127.x)排最后
     */
    public static List<String> ipv4() {
        List<String> ips = new ArrayList<>(), loops = new ArrayList<>();
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Interfaces that are down are skipped.
                if (!ni.isUp()) continue;
                for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
                    if (!(addr instanceof Inet4Address)) continue;
                    (addr.isLoopbackAddress() ? loops : ips).add(addr.getHostAddress());
                }
            }
        } catch (Exception ex) {
            // On error the addresses collected so far are still returned.
            log.error("Get ipv4 error", ex);
        }
        // Loopback addresses are appended after all others.
        ips.addAll(loops);
        return ips;
    }


    /**
     * 工作目录下的文件
     */
    public static File baseDir(String path) {
        // Based on the user.dir system property; a null path returns the working directory itself.
        return path == null ? new File(System.getProperty("user.dir")) : new File(System.getProperty("user.dir"), path);
    }


    /**
     * 解析url查询字符串. 例: "a=1&b=x%20y" -> {a=1, b=x y}
     * @return 新的 LinkedHashMap
     */
    public static Map<String, Object> parseQuery(String query, Charset cs) {
        Map<String, Object> m = new LinkedHashMap<>();
        if (query == null || query.isEmpty()) return m;
        if (cs == null) cs = StandardCharsets.UTF_8;
        for (String kv : query.split("&")) {
            // Empty pieces such as those from "a=1&&b=2" are skipped.
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            // Pairs with an empty name, such as "=x", are dropped.
            if (i == 0) continue;
            // A name without "=" maps to "". URLDecoder turns "+" into a space, and a repeated
            // name keeps its last value.
            if (i < 0) m.put(URLDecoder.decode(kv, cs), "");
            else m.put(URLDecoder.decode(kv.substring(0, i), cs), URLDecoder.decode(kv.substring(i + 1), cs));
        }
        return m;
    }


    /**
     * 把 Map 的值复制到对象的同名属性(下划线名也对应驼峰属性)
     */
    public static <T> Copier<T> copier(Map<String, Object> src, T target) { return new Copier<>(src, target); }

    public static class Copier<T> {
        final Map<String, Object> src;
        final T target;

        Copier(Map<String, Object> src, T target) { this.src = src; this.target = target; }

        /**
         * A null map or null target returns the target unchanged.
         */
        public T build() {
            if (src == null || target == null) return target;
            for (Map.Entry<String, Object> e : src.entrySet()) {
                if (e.getKey() == null) continue;
                Field f = field(e.getKey());
                // The exact key is tried first, then its camel form, so "user_name" fills
                // userName.
                if (f == null) f = field(camel(e.getKey()));
                if (f == null) continue;
                try {
                    f.setAccessible(true);
                    // A failed conversion or assignment, such as null for a primitive field, is
                    // logged at debug and the rest of the map is still copied.
                    f.set(target, to(e.getValue(), f.getType()));
                } catch (Exception ex) {
                    log.debug("Copy property '{}' error: {}", e.getKey(), ex.toString());
                }
            }
            return target;
        }

        Field field(String name) {
            for (Class<?> c = target.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                try {
                    Field f = c.getDeclaredField(name);
                    // The nearest class declaring the name decides; a static or final field there
                    // means no field, and superclasses are not searched further.
                    if (Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers())) return null;
                    return f;
                } catch (NoSuchFieldException ex) { }
            }
            return null;
        }
    }


    /**
     * 当前时间是否在时间段内
     * @param ranges 逗号分隔的时间段 "HH:mm[:ss]~HH:mm[:ss]"; 结束早于开始时跨午夜. 例: "12:00~13:00,22:00~06:00"
     * @return false: 空
     */
    public static boolean inTimeRange(String ranges) {
        // Null or blank input is never in range.
        if (ranges == null || ranges.isBlank()) return false;
        LocalTime now = LocalTime.now();
        for (String range : ranges.split(",")) {
            if (range.isBlank()) continue;
            String[] arr = range.split("~");
            try {
                // A piece without "~" or with a bad time throws here and is only logged and
                // skipped.
                LocalTime start = LocalTime.parse(arr[0].trim(), TIME), end = LocalTime.parse(arr[1].trim(), TIME);
                // Start is inclusive and end exclusive. With start after end the window wraps
                // midnight: "22:00~06:00" matches 23:00 and 05:59 but not 06:00. Equal start and
                // end never match.
                if (start.isAfter(end) ? (!now.isBefore(start) || now.isBefore(end)) : (!now.isBefore(start) && now.isBefore(end))) return true;
            } catch (Exception ex) {
                log.warn("Invalid time range: '{}'", range);
            }
        }
        return false;
    }


    /**
     * 执行 groovy 脚本
     * @param key 脚本缓存key
     * @param tag 脚本版本: 变了就重新解析
     * @param script 脚本
     * @param bindings 脚本变量
     * @return 脚本执行结果
     */
    @SuppressWarnings("unchecked")
    public static Object eval(String key, long tag, String script, Map<String, Object> bindings) {
        // The parsed class is reused while the tag stays the same; a different tag parses again
        // and replaces the entry.
        Object[] c = SCRIPTS.compute(key, (k, old) -> old != null && (long) old[0] == tag ? old : new Object[]{tag, new GroovyShell().parse(script).getClass()});
        // The bindings are copied, so variables the script sets do not change the caller's map.
        Binding binding = new Binding(bindings == null ? new LinkedHashMap<>() : new LinkedHashMap<>(bindings));
        // Each call creates a new script instance from the cached class.
        return InvokerHelper.createScript((Class<? extends Script>) c[1], binding).run();
    }


    /**
     * 是否是连接错误(连接拒绝, 无路由, 连接超时)
     */
    public static boolean isConnectError(Throwable ex) {
        // Follows at most 20 causes, so a cyclic cause chain cannot loop forever.
        for (int i = 0; ex != null && i < 20; ex = ex.getCause(), i++) {
            if (ex instanceof ConnectException || ex instanceof NoRouteToHostException) return true;
            // A socket timeout counts only when its message mentions a connect timeout, not a read
            // timeout.
            if (ex instanceof SocketTimeoutException && ex.getMessage() != null && ex.getMessage().toLowerCase().contains("connect timed out")) return true;
        }
        return false;
    }


    /**
     * http 请求
     */
    public static Http http(String url) { return new Http(url); }

    /**
     * 简单的 http 客户端
     */
    public static class Http {
        final String url;
        final Map<String, Object> params = new LinkedHashMap<>();
        String id, body, contentType, method;
        /**
         * Both timeouts are in milliseconds.
         */
        int connectTimeout = 3000, readTimeout = 10000;
        boolean debug;
        BiConsumer<Exception, Http> exHandler;
        /**
         * The failure of the last execute, cleared at the start of each call.
         */
        Exception ex;

        Http(String url) {
            if (url == null || url.isEmpty()) throw new IllegalArgumentException("Param url required");
            this.url = url;
        }

        /** 查询参数 */
        public Http param(String k, Object v) { params.put(k, v); return this; }
        /** 请求id(header: id) */
        public Http id(String id) { this.id = id; return this; }
        /** json 请求体 */
        public Http jsonBody(String json) { body = json; contentType = "application/json;charset=utf-8"; return this; }
        public Http connectTimeout(int millis) { connectTimeout = millis; return this; }
        public Http readTimeout(int millis) { readTimeout = millis; return this; }
        /** debug 日志打印请求和响应 */
        public Http debug() { debug = true; return this; }
        /** 错误处理 */
        public Http exHandler(BiConsumer<Exception, Http> fn) { exHandler = fn; return this; }

        public String get() { return execute("GET"); }
        public String post() { return execute("POST"); }
        public String delete() { return execute("DELETE"); }

        /** 打印错误日志 */
        public void log() {
            // IOExceptions, including non-2xx statuses, are logged without a stack trace.
            if (ex instanceof IOException) log.error("Http {} {} error: {}", method, url(), ex.toString());
            else log.error("Http {} {} error", method, url(), ex);
        }

        /** 带查询参数的url */
        String url() {
            if (params.isEmpty()) return url;
            // "&" is used when the base URL already has a query string, otherwise "?".
            StringBuilder sb = new StringBuilder(url).append(url.contains("?") ? "&" : "?");
            params.forEach((k, v) -> {
                // Parameters with null values are left out.
                if (v == null) return;
                // Adds a separator only when the builder does not already end in one.
                if (sb.charAt(sb.length() - 1) != '?' && sb.charAt(sb.length() - 1) != '&') sb.append('&');
                sb.append(URLEncoder.encode(k, StandardCharsets.UTF_8)).append('=').append(URLEncoder.encode(v.toString(), StandardCharsets.UTF_8));
            });
            return sb.toString();
        }

        String execute(String method) {
            this.method = method; ex = null;
            String u = url();
            HttpURLConnection conn = null;
            try {
                if (debug) log.debug("Http {} {}{}", method, u, body == null ? "" : ", body: " + body);
                conn = (HttpURLConnection) new URL(u).openConnection();
                conn.setRequestMethod(method);
                conn.setConnectTimeout(connectTimeout);
                conn.setReadTimeout(readTimeout);
                if (id != null) conn.setRequestProperty("id", id);
                if (contentType != null) conn.setRequestProperty("Content-Type", contentType);
                // POST always sends a body, empty when none was set, with fixed-length streaming
                // so the length is known up front.
                if (body != null || "POST".equals(method)) {
                    byte[] bs = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
                    conn.setDoOutput(true);
                    conn.setFixedLengthStreamingMode(bs.length);
                    try (OutputStream os = conn.getOutputStream()) { os.write(bs); }
                }
                int status = conn.getResponseCode();
                boolean ok = status >= 200 && status < 300;
                String res;
                // Non-2xx responses are read from the error stream, which may be null and then
                // gives "".
                try (InputStream is = ok ? conn.getInputStream() : conn.getErrorStream()) {
                    res = is == null ? "" : new String(is.readAllBytes(), StandardCharsets.UTF_8);
                }
                if (debug) log.debug("Http {} {} -> {}: {}", method, u, status, res);
                // A non-2xx status becomes an IOException carrying the status and body, so it
                // takes the same path as network errors.
                if (!ok) throw new IOException("Http status " + status + (res.isEmpty() ? "" : ": " + res));
                return res;
            } catch (Exception e) {
                ex = e;
                if (conn != null) conn.disconnect();
                // Failures return null; a handler set with exHandler replaces the default log
                // call.
                if (exHandler == null) log(); else exHandler.accept(e, this);
                return null;
            }
        }
    }
}
