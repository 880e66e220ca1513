/*
 * Collects the status, headers and cookies of a response and writes it to the client once through
 * render. Render turns the context's result into body bytes, picks a default status and
 * Content-Type, and decides whether the connection closes afterwards. Setters return this so calls
 * chain. Headers use a concurrent case-insensitive map and cookies a copy-on-write list, so they
 * can be filled from other threads before rendering. The ctx field must be set before render,
 * which reads the request and the result from it.
 */
package cn.solrilin;

import com.alibaba.fastjson2.JSON;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * http 响应
 */
public class XResponse {
    /**
     * Reason phrases for the status line; a code not listed here gets an empty phrase.
     */
    public static final Map<Integer, String> statusMsg = Map.ofEntries(
            Map.entry(101, "Switching Protocols"), Map.entry(200, "OK"), Map.entry(204, "No Content"),
            Map.entry(301, "Moved Permanently"), Map.entry(302, "Found"), Map.entry(304, "Not Modified"),
            Map.entry(400, "Bad Request"), Map.entry(401, "Unauthorized"), Map.entry(403, "Forbidden"),
            Map.entry(404, "Not Found"), Map.entry(405, "Method Not Allowed"), Map.entry(406, "Not Acceptable"),
            Map.entry(413, "Payload Too Large"), Map.entry(415, "Unsupported Media Type"), Map.entry(429, "Too Many Requests"),
            Map.entry(500, "Internal Server Error"), Map.entry(503, "Service Unavailable")
    );
    /**
     * 文件后缀 -> Content-Type
     */
    static final Map<String, String> mimes = Map.ofEntries(
            Map.entry("html", "text/html;charset=utf-8"), Map.entry("htm", "text/html;charset=utf-8"),
            Map.entry("css", "text/css;charset=utf-8"), Map.entry("js", "application/javascript;charset=utf-8"),
            Map.entry("json", "application/json;charset=utf-8"), Map.entry("txt", "text/plain;charset=utf-8"),
            Map.entry("png", "image/png"), Map.entry("jpg", "image/jpeg"), Map.entry("jpeg", "image/jpeg"),
            Map.entry("gif", "image/gif"), Map.entry("svg", "image/svg+xml"), Map.entry("ico", "image/x-icon")
    );
    XContext ctx;
    public Integer status;
    final Map<String, String> headers = new ConcurrentSkipListMap<>(String.CASE_INSENSITIVE_ORDER);
    final List<String> cookies = new CopyOnWriteArrayList<>();
    final AtomicBoolean rendered = new AtomicBoolean(false);


    public XResponse status(int status) { this.status = status; return this; }


    /**
     * 设置响应头, value 为 null 则删除
     */
    public XResponse header(String name, String value) {
        if (value == null) headers.remove(name);
        else headers.put(name, value);
        return this;
    }


    /**
     * 设置 cookie (同名覆盖)
     * @param maxAge 秒
     */
    public XResponse cookie(String name, String value, int maxAge) {
        // Removes any cookie of the same name before adding, so only the latest value is sent;
        // each cookie carries Path=/.
        cookies.removeIf(c -> c.startsWith(name + "="));
        cookies.add(name + "=" + value + "; Max-Age=" + maxAge + "; Path=/");
        return this;
    }


    public XResponse contentTypeIfNotSet(String contentType) {
        // Keeps a Content-Type the handler already set, so the defaults chosen in body never
        // override it.
        headers.putIfAbsent("Content-Type", contentType);
        return this;
    }


    public String getContentType() { return headers.get("Content-Type"); }


    /**
     * 写响应到客户端, 只写一次
     */
    public void render() {
        // The compare-and-set lets only the first caller render; every later call returns without
        // writing.
        if (!rendered.compareAndSet(false, true)) return;
        // With no explicit status: 200 if the context has a listener, otherwise the context's
        // mismatch value if set, otherwise 404.
        if (status == null) status = ctx.listener != null ? 200 : (ctx.mismatch != null ? ctx.mismatch : 404);
        XRequest req = ctx.request;
        // 1xx, 204 and 304 carry no body, so the result is not converted and no Content-Length is
        // added.
        boolean noBody = status < 200 || status == 204 || status == 304;
        byte[] body = noBody ? null : body(ctx.result());
        // Closes after writing if the client sent Connection: close, or for HTTP/1.0 unless it
        // asked for keep-alive; a 101 upgrade never closes here.
        boolean close = status != 101 && ("close".equalsIgnoreCase(req.getHeader("Connection")) ||
                ("HTTP/1.0".equalsIgnoreCase(req.getVersion()) && !"keep-alive".equalsIgnoreCase(req.getHeader("Connection"))));

        StringBuilder sb = new StringBuilder("HTTP/1.1 ").append(status).append(' ').append(statusMsg.getOrDefault(status, "")).append("\r\n");
        // Content-Length is the full body size even for HEAD, where the body itself is not
        // written.
        if (!noBody) headers.put("Content-Length", String.valueOf(body.length));
        if (close) headers.put("Connection", "close");
        headers.forEach((k, v) -> sb.append(k).append(": ").append(v).append("\r\n"));
        cookies.forEach(c -> sb.append("Set-Cookie: ").append(c).append("\r\n"));
        sb.append("\r\n");

        byte[] head = sb.toString().getBytes(StandardCharsets.UTF_8);
        // HEAD requests get only the head; an empty body adds nothing after it.
        boolean withBody = body != null && body.length > 0 && !"HEAD".equalsIgnoreCase(req.getMethod());
        // Head and body go into one buffer so that a single write sends both.
        ByteBuffer buf = ByteBuffer.allocate(head.length + (withBody ? body.length : 0));
        buf.put(head);
        if (withBody) buf.put(body);
        buf.flip();
        req.ioSession().write(buf);
        if (close) req.ioSession().close();
    }


    /**
     * 结果转字节, 并设置默认 Content-Type
     */
    byte[] body(Object r) {
        if (r == null) return new byte[0];
        if (r instanceof String) {
            contentTypeIfNotSet("text/plain;charset=utf-8");
            return ((String) r).getBytes(StandardCharsets.UTF_8);
        }
        if (r instanceof byte[]) {
            contentTypeIfNotSet("application/octet-stream");
            return (byte[]) r;
        }
        if (r instanceof File) {
            String name = ((File) r).getName();
            int i = name.lastIndexOf('.');
            // The type comes from the lowercased extension, so report.PNG maps to image/png; no
            // dot or an unknown extension falls back to application/octet-stream.
            contentTypeIfNotSet(i < 0 ? "application/octet-stream" : mimes.getOrDefault(name.substring(i + 1).toLowerCase(), "application/octet-stream"));
            try { return Files.readAllBytes(((File) r).toPath()); }
            catch (IOException e) { throw new UncheckedIOException(e); }
        }
        // Any other object is serialized to JSON with fastjson2.
        contentTypeIfNotSet("application/json;charset=utf-8");
        return JSON.toJSONString(r).getBytes(StandardCharsets.UTF_8);
    }
}
