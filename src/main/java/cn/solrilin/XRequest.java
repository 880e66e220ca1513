/*
 * Parses an HTTP/1.1 request a piece at a time from byte buffers that the session hands to the
 * nested parser. It reads the request line first, then header lines that may span several reads,
 * then a body of exactly Content-Length bytes gathered into a stream. The parser keeps its
 * progress in the enclosing request's fields: a set method means the request line is done, and
 * headed means the blank line was seen. So each call resumes where the last one stopped and leaves
 * unread bytes in the buffer. Once complete is true, the getters expose the parsed values, with
 * headers looked up case-insensitively and repeated ones merged.
 */
package cn.solrilin;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

/**
 * http 请求 (HTTP/1.1), 由 {@link XioSession} 分多次读取喂给 {@link #parser}
 */
public class XRequest {
    /**
     * 单行(请求行/头)最大字节数
     */
    static final int MAX_LINE = 64 * 1024;
    /**
     * Owning session, used to send the 100 Continue reply and to get generated ids from its
     * server.
     */
    final XioSession session;
    /**
     * 请求开始时间
     */
    public final Date startup = new Date();
    /**
     * 正在处理的上下文, 空闲时为 null
     */
    volatile XContext ctx;
    final Parser parser = new Parser();
    String method, rowUrl, version, id;
    /**
     * Case-insensitive TreeMap, so getHeader("content-length") finds a header sent as
     * Content-Length.
     */
    final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    XioStream body;


    XRequest(XioSession session) { this.session = session; }


    /**
     * 请求解析器: 请求行, 请求头(可跨多次读取), 然后 Content-Length 长度的请求体
     */
    public class Parser implements IParser {
        /**
         * 整个请求(含请求体)已接收完
         */
        public volatile boolean complete;
        /**
         * Set once the blank line after the headers is read; after that, parse only feeds body
         * bytes.
         */
        boolean headed;

        @Override
        public void parse(ByteBuffer buf) {
            // Consumes whole lines until the header block ends; on a partial line it returns early
            // with the buffer position unchanged, so the next read can complete the line.
            while (!headed) {
                String line = readLine(buf);
                if (line == null) return; // 不完整的行留到下次
                if (method == null) {
                    if (!line.isEmpty()) requestLine(line); // 忽略请求行前的空行
                } else if (line.isEmpty()) {
                    headed = true;
                    // A missing or blank Content-Length means no body; a non-number makes
                    // parseLong throw NumberFormatException, and a negative value is rejected just
                    // below.
                    String cl = getHeader("Content-Length");
                    long len = cl == null || cl.isBlank() ? 0 : Long.parseLong(cl.trim());
                    if (len < 0) throw new IllegalArgumentException("Bad Content-Length: " + cl);
                    if (len > 0) {
                        body = new XioStream(len);
                        // The interim 100 Continue is sent only when a body is expected, so the
                        // client goes on to send it.
                        if ("100-continue".equalsIgnoreCase(getHeader("Expect"))) {
                            session.write(ByteBuffer.wrap("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1)));
                        }
                    }
                } else header(line);
            }
            // 请求体: 只取本请求的字节
            if (body != null && body.leftReceived() > 0 && buf.hasRemaining()) {
                // Copies at most the bytes still owed: with 10 left and 25 in the buffer, 10 are
                // taken and 15 stay in the buffer for whatever follows this request.
                byte[] bs = new byte[(int) Math.min(buf.remaining(), body.leftReceived())];
                buf.get(bs);
                body.addStream(bs);
            }
            // A request without a body is complete as soon as the headers end.
            complete = body == null || body.leftReceived() < 1;
        }

        /**
         * 读一行(不含行尾 \r\n), 没有完整的行返回 null
         */
        String readLine(ByteBuffer buf) {
            // Scans from position to limit by absolute index, so the position does not move until
            // a newline is found.
            for (int i = buf.position(); i < buf.limit(); i++) {
                if (buf.get(i) != '\n') continue;
                // A preceding \r is dropped, so both CRLF and bare LF endings work; the position
                // check keeps an empty line from looking before its own start.
                int end = i > buf.position() && buf.get(i - 1) == '\r' ? i - 1 : i;
                byte[] bs = new byte[end - buf.position()];
                buf.get(bs);
                buf.position(i + 1);
                return new String(bs, StandardCharsets.UTF_8);
            }
            // No newline yet: if the pending bytes already fill the smaller of the buffer capacity
            // and MAX_LINE, the line can never fit, so it fails instead of waiting for more.
            if (buf.remaining() >= Math.min(buf.capacity(), MAX_LINE)) throw new IllegalArgumentException("Http line too long");
            return null;
        }

        void requestLine(String line) {
            // Splits on single spaces, so exactly three parts are needed; "GET  / HTTP/1.1" with a
            // doubled space gives four parts and is rejected.
            String[] arr = line.split(" ");
            if (arr.length != 3) throw new IllegalArgumentException("Bad request line: " + line);
            method = arr[0]; rowUrl = arr[1]; version = arr[2];
        }

        void header(String line) {
            int i = line.indexOf(':');
            // Rejects a line with no colon, and also one whose colon is at index 0, which would
            // mean an empty name.
            if (i < 1) throw new IllegalArgumentException("Bad header: " + line);
            String name = line.substring(0, i).trim(), value = line.substring(i + 1).trim();
            // Repeated headers are joined: Cookie values with "; ", all others with ", ", so two
            // Accept lines a and b give "a, b".
            headers.merge(name, value, (v1, v2) -> v1 + ("cookie".equalsIgnoreCase(name) ? "; " : ", ") + v2);
        }
    }


    /**
     * 请求id: 请求头 id, 否则生成
     */
    public synchronized String getId() {
        // Computed once under the lock: the id header when present and non-empty, otherwise an id
        // from the server.
        if (id == null) {
            String h = getHeader("id");
            id = h == null || h.isEmpty() ? session.server.genID() : h;
        }
        return id;
    }


    public String getMethod() { return method; }


    /**
     * 原始请求路径(包含查询串)
     */
    public String getRowUrl() { return rowUrl; }


    public String getVersion() { return version; }


    /**
     * 请求头(不区分大小写)
     */
    public String getHeader(String name) { return headers.get(name); }


    public String getHost() { return getHeader("Host"); }


    public String getUpgrade() { return getHeader("Upgrade"); }


    public String getCookie(String name) {
        String cookie = getHeader("Cookie");
        if (cookie == null || name == null) return null;
        // Splits the merged Cookie header on semicolons and trims each name, so "a=1; b=2" gives
        // "2" for b; names compare case-sensitively.
        for (String kv : cookie.split(";")) {
            int i = kv.indexOf('=');
            if (i > 0 && name.equals(kv.substring(0, i).trim())) return kv.substring(i + 1).trim();
        }
        return null;
    }


    /**
     * 请求体, 没有则为 null
     */
    public XioStream getBody() { return body; }


    public XioSession ioSession() { return session; }


    @Override
    public String toString() { return method + " " + rowUrl; }
}
