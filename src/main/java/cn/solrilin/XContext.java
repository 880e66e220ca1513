/*
 * Carries one HTTP request and the response created for it, and resolves handler arguments by type
 * or by name from several sources. The query string, urlencoded form and JSON object body are each
 * parsed in a Lazier field. The form and JSON parsers both take the request body from the shared
 * _bodyText. The op, consume and produce match hooks record in mismatch the HTTP status of the
 * first check that fails.
 */
package cn.solrilin;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.alibaba.fastjson2.JSONReader;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.temporal.Temporal;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * http 请求事件上下文
 */
public class XContext extends EC {
    public final XRequest request;
    public final XResponse response;
    /**
     * 匹配失败的响应码: 405 op, 415 consume, 406 produce (记第一个)
     */
    volatile Integer mismatch;
    /**
     * Parses only what follows the first '?'; a null URL or one without '?' gives an empty map, so
     * arg(name) needs no null check.
     */
    final Lazier<Map<String, Object>> _query = new Lazier<>(() -> {
        String url = XContext.this.request.getRowUrl();
        int i = url == null ? -1 : url.indexOf('?');
        return i < 0 ? Collections.emptyMap() : Util.parseQuery(url.substring(i + 1), StandardCharsets.UTF_8);
    });
    /**
     * 请求体文本(只读一次), 只用于表单和 json 请求体
     */
    final Lazier<String> _bodyText = new Lazier<>(() -> {
        XioStream body = XContext.this.request.getBody();
        if (body == null) return null;
        // The supplier cannot throw checked exceptions, so read failures surface as
        // UncheckedIOException.
        try { return body.text(charset()); }
        catch (IOException e) { throw new UncheckedIOException(e); }
    });
    final Lazier<Map<String, Object>> _form = new Lazier<>(() -> {
        String ct = contentType();
        // Case-insensitive substring match, so "application/x-www-form-urlencoded; charset=UTF-8"
        // also qualifies.
        if (ct == null || !ct.toLowerCase().contains("application/x-www-form-urlencoded")) return null;
        String text = _bodyText.get();
        return text == null ? null : Util.parseQuery(text, charset());
    });
    final Lazier<JSONObject> _json = new Lazier<>(() -> {
        String ct = contentType();
        // Any content type containing "json" qualifies, but only bodies starting with '{' are
        // parsed; arrays or other text give null.
        if (ct == null || !ct.toLowerCase().contains("json")) return null;
        String text = _bodyText.get();
        return text == null || !text.trim().startsWith("{") ? null : JSON.parseObject(text);
    });


    public XContext(String rowUrl, XRequest request, XNet server) {
        super("http", path(rowUrl));
        this.ep = server.app.ep();
        this.request = request;
        this.response = new XResponse();
        this.response.ctx = this;
        // Back-links let the request and response reach this context.
        this.request.ctx = this;
    }


    /**
     * 去掉查询串的路径(不解码)
     */
    static String path(String rowUrl) {
        // Example: "/a?b=1" gives "/a", and "?x=1" or an empty URL gives "/".
        if (rowUrl == null || rowUrl.isEmpty()) return "/";
        int i = rowUrl.indexOf('?');
        String p = i < 0 ? rowUrl : rowUrl.substring(0, i);
        return p.isEmpty() ? "/" : p;
    }


    /**
     * 按类型取参数: 自身, 请求, 响应
     */
    @Override
    public <T> T arg(Class<T> type) {
        T v = super.arg(type);
        if (v != null || type == null) return v;
        // The request and response are checked only when the superclass finds nothing.
        if (type.isInstance(request)) return (T) request;
        if (type.isInstance(response)) return (T) response;
        return null;
    }


    /**
     * 按名字取参数: 路径变量, 查询参数, 表单字段, json 请求体字段
     */
    @Override
    public Object arg(String name) {
        Object v = super.arg(name);
        // First non-null source wins, so a query parameter hides a form or JSON field with the
        // same name.
        if (v == null) v = _query.get().get(name);
        if (v == null && _form.get() != null) v = _form.get().get(name);
        if (v == null && _json.get() != null) v = _json.get().get(name);
        return v;
    }


    /**
     * 取不到时, 非简单类型用整个 json 请求体绑定(按字段)
     */
    @Override
    public <T> T arg(String name, Class<T> type) {
        T v = super.arg(name, type);
        if (v != null || type == null || !bindable(type) || _json.get() == null) return v;
        // Binds the whole body text to the type, ignoring name, and only when a JSON object body
        // exists and the type is bindable.
        return JSON.parseObject(_bodyText.get(), type, JSONReader.Feature.FieldBased);
    }


    /**
     * 可用 json 请求体绑定的类型
     */
    static boolean bindable(Class<?> t) {
        // Excludes simple values, dates and times, arrays, collections, and the framework's own
        // context, request, session and protocol types.
        return !(t.isPrimitive() || t.isEnum() || t.isArray() || Object.class.equals(t) ||
                CharSequence.class.isAssignableFrom(t) || Number.class.isAssignableFrom(t) ||
                Boolean.class.equals(t) || Character.class.equals(t) || Date.class.isAssignableFrom(t) ||
                Duration.class.equals(t) || Temporal.class.isAssignableFrom(t) || Collection.class.isAssignableFrom(t) ||
                Throwable.class.isAssignableFrom(t) || EC.class.isAssignableFrom(t) || ER.class.isAssignableFrom(t) ||
                XRequest.class.equals(t) || XResponse.class.equals(t) || XioSession.class.equals(t) ||
                Protocol.class.isAssignableFrom(t) || WsListener.class.isAssignableFrom(t));
    }


    /**
     * 请求体字符集, 默认 utf-8
     */
    Charset charset() {
        String ct = contentType();
        int i = ct == null ? -1 : ct.toLowerCase().indexOf("charset=");
        if (i >= 0) {
            // Example: "text/plain; charset=\"ISO-8859-1\"; x=y" yields ISO-8859-1; an unknown or
            // malformed name is swallowed and UTF-8 is used.
            try { return Charset.forName(ct.substring(i + 8).split(";")[0].trim().replace("\"", "")); }
            catch (Exception e) { }
        }
        return StandardCharsets.UTF_8;
    }


    @Override
    public String op() { return request.getMethod(); }


    @Override
    public String contentType() { return request.getHeader("Content-Type"); }


    @Override
    public List<String> accepts() {
        String accept = request.getHeader("Accept");
        // Entries keep their parameters, e.g. "text/html;q=0.9" stays as is.
        return accept == null ? null : Arrays.stream(accept.split(",")).map(String::trim).collect(Collectors.toList());
    }


    @Override
    public boolean opMatch(boolean match) { return mismatch(match, 405); }
    @Override
    public boolean consumeMatch(boolean match) { return mismatch(match, 415); }
    @Override
    public boolean produceMatch(boolean match) { return mismatch(match, 406); }
    /**
     * Only the first failure is kept, so an op failure (405) is not overwritten by a later 415;
     * match is returned unchanged for the caller.
     */
    boolean mismatch(boolean match, int status) {
        if (!match && mismatch == null) mismatch = status;
        return match;
    }


    @Override
    public String id() { return request.getId(); }


    /**
     * session 数据, XNet 里实现
     */
    public Map<String, Object> sessionSupplier() { return null; }
}
