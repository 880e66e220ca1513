/*
 * Runs an HTTP and WebSocket server on an asynchronous server socket that is bound when the sys
 * "starting" event fires. A self-renewing accept loop wraps each channel in an XioSession, which
 * starts reading. Each request handed to receive becomes an XContext that is fired on the app's
 * event bus, and its finish hook renders the response. The other handlers answer namespaced
 * events: static files, errors, sessions, the final result and JSON serialization. The connections
 * queue is read by close, which waits for busy requests, and by cleanConnection, which prunes idle
 * sessions.
 */
package cn.solrilin;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONWriter;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.StandardSocketOptions;
import java.nio.channels.AsynchronousChannelGroup;
import java.nio.channels.AsynchronousServerSocketChannel;
import java.nio.channels.AsynchronousSocketChannel;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.CompletionHandler;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Base64;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.LongAdder;

/**
 * 实现http协议处理
 */
@Bean
@EL(onProperty = "XNet.listen")
public class XNet extends BeanTpl {
    public static final String PRIVILEGES = "privileges";
    /**
     * Upgrade header value that marks a WebSocket handshake; it is also echoed back as the Upgrade
     * response header.
     */
    public static final String WEB_SOCKET = "websocket";
    /**
     * Parsed once, on first use, from the "listen" property.
     */
    final Lazier<Hp> _listen = new Lazier<>(() -> Hp.parse(getStr("listen")));
    /**
     * Concurrent queue because the accept, cleanup and shutdown paths read it from different
     * threads.
     */
    final Queue<XioSession> connections = new ConcurrentLinkedQueue<>();
    /**
     * Built on first request with pattern default "MM-dd HH"; its callback fires an "http:count"
     * event carrying the time label and count, which count() logs.
     */
    final Lazier<Counter> _counter = new Lazier<>(() -> {
        return new Counter(getStr("countByPattern", "MM-dd HH"), (time, count) -> {
            app.ep().fire(new EC("http:count", "/") {
                @Override
                public Object[] args() { return new Object[]{time, count}; }
            });
        });
    });
    /**
     * Null until start binds it; a non-null value makes a second start throw.
     */
    AsynchronousServerSocketChannel ssc;
    /**
     * On success the channel goes to accept(channel), which also re-arms the loop; a
     * ClosedChannelException is expected after close shuts the channel, so it is not logged.
     */
    final CompletionHandler<AsynchronousSocketChannel, XNet> acceptor = new CompletionHandler<AsynchronousSocketChannel, XNet>() {
        @Override public void completed(AsynchronousSocketChannel channel, XNet srv) { XNet.this.accept(channel); }
        @Override public void failed(Throwable ex, XNet srv) {
            if (!(ex instanceof ClosedChannelException)) {
                XNet.this.log.error(ex.getMessage() == null ? ex.getClass().getSimpleName() : ex.getMessage(), ex);
            }
        }
    };


    @EL(ns = "sys", path = "starting", order = 2.0F, exclusive = false, log = {false, false})
    void start() throws IOException {
        if (ssc != null) throw new RuntimeException(XNet.class.getSimpleName() + " is already running");
        // With no listen address configured, no server socket is opened.
        if (getListen() == null) return;

        // An empty or missing host binds the port on all local addresses.
        InetSocketAddress addr = (getListen().host == null || getListen().host.isEmpty()) ?
                new InetSocketAddress(getListen().port) : new InetSocketAddress(getListen().host, getListen().port);
        // The channel group runs on the app executor, so completion handlers use app threads;
        // SO_REUSEADDR allows rebinding a port still held by old sockets, and the backlog defaults
        // to 128.
        ssc = AsynchronousServerSocketChannel
                .open(AsynchronousChannelGroup.withThreadPool(app.exec()))
                .setOption(StandardSocketOptions.SO_REUSEADDR, true)
                .bind(addr, getInteger("backlog", 128))
        ;


        log.info("Start listen {}", getListen());
        // Only the first accept is scheduled here; each completion schedules the next.
        async(this::accept);
    }

    @EL(ns = "sys", path = "stopping", exclusive = false, log = {false, false})
    void close() {
        // With the default 3000 ms limit this loop sleeps at most 30 times of 100 ms; an
        // interrupted sleep still counts toward the limit.
        long perWait = 100; // 每次等待最大毫秒
        long waitLimit = getLong("closeWaitLimit", 3000L); // 停止最大等待时间
        long waitCount = 0L; // 实际等待总计
        // A session is busy while request.ctx is set; render clears it, so this waits for
        // in-flight responses.
        while (waitCount < waitLimit && connections.stream().anyMatch(conn -> conn.request != null && conn.request.ctx != null)) {
            try { Thread.sleep(perWait); } catch (InterruptedException e) { log.error("", e); }
            waitCount += perWait;
        }
        // The app does not start again after stopping, so the port and the connections are released.
        if (ssc != null) try { ssc.close(); } catch (IOException e) { log.error("", e); }
        // Closing sessions after the server channel stops new sessions from appearing during the
        // loop.
        connections.forEach(XioSession::close);
    }


    /**
     * An asynchronous server channel allows one pending accept at a time, so this is called once
     * per completion.
     */
    void accept() {
        ssc.accept(this, acceptor);
    }


    void accept(AsynchronousSocketChannel channel) {
        // Session setup runs off the completion thread so the next accept can be posted right
        // away.
        async(() -> {
            XioSession se = null;
            try {
                channel.setOption(StandardSocketOptions.SO_KEEPALIVE, true);
                channel.setOption(StandardSocketOptions.TCP_NODELAY, true);
                se = new XioSession(channel, this);
                log.info("New Connection({}) from: {}", connections.size(), se.getRemoteAddress());
                se.read();
            } catch (Throwable e) {
                // When the XioSession could not be built, the raw channel is closed so the socket
                // does not leak.
                if (se != null) se.close();
                else {try { channel.close(); } catch (IOException e1) {} }
                log.error("Create {} error", XioSession.class.getSimpleName(), e);
            } finally {
                // Pruning starts only above cleanConnectionUntil (default 30); with 31 sessions,
                // every new accept queues a cleanup.
                if (connections.size() > getInteger("cleanConnectionUntil", 30)) {
                    try { cleanConnection(); } catch (Throwable ex) { log.error("clean error", ex); }
                }
            }
        });
        accept();
    }


    /**
     * 接收请求, 并处理响应
     * @param request 请求
     */
    void receive(XRequest request) {
        XContext ctx = null;
        try {
            // Counts every request, including ones later rejected with 429.
            _counter.get().increment();
            // Created only when the Upgrade header equals "websocket", ignoring case.
            final WebSocket ws = WEB_SOCKET.equalsIgnoreCase(request.getUpgrade()) ? new WebSocket(request) : null; // 判断是否 websocket
            ctx = new XContext(request.getRowUrl(), request, this) {
                Map<String, Object> delegate;

                @Override
                public <T> T arg(Class<T> type) {
                    if (type == null) return null;
                    // Handlers that ask for a WebSocket receive this request's instance, which is
                    // null for plain HTTP.
                    if (WebSocket.class.isAssignableFrom(type)) return (T) ws;
                    return super.arg(type);
                }

                // 实现session
                @Override
                public Map<String, Object> sessionSupplier() {
                    // Fires "http:session" under a temporary namespace and restores the previous
                    // one; the result is cached, so only the first call per context fires.
                    if (delegate == null) {
                        String old = ns();
                        delegate = (Map<String, Object>) ep.fire(ns("http:session"));
                        ns(old);
                    }
                    return delegate;
                }
            };
            // Plain HTTP responses are written when handling finishes; a WebSocket handshake is
            // written earlier below.
            ctx.finishHook((ec) -> { if (ws == null) render((XContext) ec); }); // 渲染到客户端; websocket 已在升级时渲染
            // Back-pressure: once the event bus already has maxWaiting (default 20) or more
            // waiting entries, status 429 is set and matched() is called instead of firing
            // handlers.
            if (app.ep().waiting.size() < getInteger("maxWaiting", 20)) {
                if (ws != null) {
                    ctx.request.ioSession().protocol = ws;
                    ctx.response.status(101); // 改为协议转换响应码
                    // 请求里面有 'Sec-WebSocket-Key'
                    ctx.response.header("Connection", "Upgrade");
                    ctx.response.header("Upgrade", WEB_SOCKET);
                    // The accept value is the Base64 of the SHA-1 of the client key joined to the
                    // fixed GUID, as the WebSocket handshake standard requires.
                    ctx.response.header("Sec-WebSocket-Accept", Base64.getEncoder().encodeToString(Util.sha1((ctx.request.getHeader("Sec-WebSocket-Key") + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes())));
                    // Falls back to the configured listen host when the request has no Host
                    // header.
                    ctx.response.header("Sec-WebSocket-Location", "ws://" + (ctx.request.getHost() == null ? getListen().host : ctx.request.getHost()) + ctx.path);
                    render(ctx); // 渲染到客户端
                    // render clears request.ctx in its finally block, so it is set again to keep
                    // the session marked busy while handlers run.
                    ctx.request.ctx = ctx; // 表示正在执行
                }
                app.ep().fire(ctx);
            } else {
                ctx.response.status(429);  // 让请求方歇会
                ctx.matched();
            }
        } catch (Exception ex) {
            // A failure after the context exists becomes a 500; cutoff() is called before the
            // context is fired again, so error handling runs.
            if (ctx != null) {
                ctx.response.status(500);  // 500
                ctx.cutoff(); // 中止后面所有事情
                log.error(app.ep().logStr(ctx), ex);
                app.ep().fire(ctx); // 触发error处理
            } else {
                log.error("({}), Handle error", request.getId(), ex);
            }
        }
    }


    /**
     * 请求数统计
     * @param time 时间
     * @param count 数量
     */
    @EL(ns = "http:count", path = "{_}", order = 10.0F, exclusive = true)
    void count(String time, LongAdder count) {
        log.info("{} handle count {}", time, count);
    }


    /**
     * 静态文件处理
     * @param ctx 上下文
     * @return 文件对象
     */
    @EL(ns = "http", path = {"/", "/favicon.ico", "/index.html", "/css/{fName}", "/js/{fName}", "/assets/{fName}", "/static/{fName}"}, order = 10.0F, exclusive = true, async = true, parallel = 3)
    Object web(XContext ctx) {
        // An absolute webDir is used as is, a relative one is resolved under the base directory,
        // and a file path is replaced by its parent directory.
        String webDir = getStr("webDir", "web");
        File dir = webDir.startsWith("/") ? new File(webDir) : Util.baseDir(webDir);
        if (dir.isFile()) dir = dir.getParentFile();
        if (dir.exists()) {
            File f = "/".equals(ctx.path) ? new File(dir, "index.html") : new File(dir, ctx.path);
            // Both paths are made absolute and normalized, so a request whose ".." segments lead
            // out of the web directory fails the prefix test.
            Path base = dir.getAbsoluteFile().toPath().normalize();
            if (f.getAbsoluteFile().toPath().normalize().startsWith(base) && f.exists()) return f;
        }
        // Returned when the directory or file is missing or the path leaves the directory.
        return "Welcome to nb d tiny";
    }


    /**
     * 错误处理
     * @param ctx 上下文
     * @param ex 路由错误
     * @return 错误响应
     */
    @EL(ns = "http:error", path = "{_}", order = 10.0F, async = false)
    R<String> error(XContext ctx, Throwable ex) {
        log.error(ctx.ep.logStr(ctx), ex);
        // A null exception yields a failure result with a null message.
        return R.fail(ex == null ? null : ex.getMessage());
    }


    /**
     * Keyed by session id; each map holds "_time" (last access in ms), "_id" and the request's own
     * attributes.
     */
    final Map<String, Map<String, Object>> sessions = new ConcurrentHashMap<>();
    /**
     * 实现session
     * @param ctx 当前请求的上下文对象
     * @return 当前请求客户端的session
     */
    @EL(ns = "http:session", path = "{_}", order = 10.0F, exclusive = true)
    Map<String, Object> session(final XContext ctx) {
        // cookie里面查询sessionId
        String ccn = getStr("session.cookieName", app.name() + "_sid");
        String sId  = ctx.request.getCookie(ccn);
        if (sId == null || sId.isEmpty()) {
            // Without a cookie a new 21-character id is generated.
            sId = Util.msID(21);
        }

        Duration expire = getDuration("session.expire", Duration.ofHours(2));
        long now = System.currentTimeMillis();
        // A new map holds its time stamp before it is shared, since the clean-up below reads it.
        Map<String, Object> delegate = sessions.computeIfAbsent(sId, s -> new ConcurrentHashMap<>(Map.of("_time", now)));
        Long lastTime = (Long) delegate.get("_time");
        // Example: with the 2 h default, a session last used 3 h ago is replaced by a fresh map,
        // dropping its old attributes.
        if (lastTime != null && (now - lastTime) >= expire.toMillis()) {
            delegate = new ConcurrentHashMap<>(Map.of("_time", now));
            sessions.put(sId, delegate);
        } else {
            delegate.put("_time", now);
        }
        delegate.put("_id", sId);

        // The cookie lifetime is the expiry in seconds, 7200 by default.
        ctx.response.cookie(ccn, sId, (int) expire.getSeconds()); // 每次响应都重写. 把过期时间往后推
        // 清除过期session
        sessions.entrySet().removeIf(e -> (now - (Long) e.getValue().get("_time")) > expire.toMillis());
        return delegate;
    }


    /**
     * 最后路由处理, 保存结果处理
     * @param ctx 上下文
     * @return 返回结果
     */
    @EL(ns = "http:last", path = "{_}", async = false, exclusive = true)
    final Object last(XContext ctx) {
        Object r = ctx.result();
        try {
            // R results get a JSON content type unless one is already set, and carry the request
            // id.
            if (r instanceof R) {
                ctx.response.contentTypeIfNotSet("application/json");
                ((R) r).id(ctx.id());
            }
            String old = ctx.ns();
            // Serialization goes through the "http:response:json" event under a temporary
            // namespace, restored afterwards.
            r = ctx.ep.fire(ctx.ns("http:response:json")); // json 序列化
            ctx.ns(old);
            return r;
        } catch (Exception ex) {
            // A serialization failure becomes status 500 with a failure result in place of the
            // original one.
            ctx.response.status(500);
            log.error(ctx.ep.logStr(ctx), ex);
            return R.fail(ex.getMessage());
        }
    }


    /**
     * 序列化成json
     * @param resp 响应对象
     * @return 返回结果
     */
    @EL(ns = "http:response:json", path = "{_}", async = false, order = 10.0F, exclusive = true)
    Object responseJson(XResponse resp) {
        Object r = resp.ctx.result();
        // Strings are returned as is, whatever the content type.
        if (r instanceof String) return r;
        String ct = resp.getContentType();
        // Only JSON content types are serialized, with dates formatted as "millis" by default and
        // null map values kept; any other result is returned unchanged.
        if (ct != null && ct.contains("application/json")) { // json序列化
            r = JSON.toJSONString(
                    r,
                    getStr("response.json.dateformat", "millis"),
                    JSONWriter.Feature.WriteMapNullValue
            );
        }
        return r;
    }


    /**
     * 渲染到客户端
     * @param ctx 上下文
     */
    void render(XContext ctx) {
        // 耗时过长警告
        long spend = System.currentTimeMillis() - ctx.request.startup.getTime();
        // Measures from request start to render; over logWarnTimeout (default 5 s) only a warning
        // is logged and rendering goes on.
        if (spend > getDuration("logWarnTimeout", Duration.ofSeconds(5)).toMillis()) {
            log.warn("{}, timeout: {}ms", ctx.ep.logStr(ctx), spend);
        }
        // A null or 200 status is not logged.
        if (ctx.response.status != null && ctx.response.status != 200) {
            log.warn("{}, ({}){}", app.ep().logStr(ctx), ctx.response.status, XResponse.statusMsg.get(ctx.response.status));
        }
        try {
            ctx.response.render();
        } catch (Exception ex) {
            log.error(ctx.ep.logStr(ctx), ex);
            // A render failure closes the whole connection, not just this response.
            ctx.request.ioSession().close();
        } finally {
            // 可以接受新的请求
            ctx.request.ctx = null;
        }
    }


    /**
     * 删除空闲过长的连接
     */
    void cleanConnection() {
        // Cleanup runs as a queued task under a name built from this bean's key, away from the
        // accepting thread.
        app.queue(key() + ".cleanConnection", () -> {
            if (connections.isEmpty()) return;

            int size = connections.size();
            // force asks for one extra eviction once size reaches maxConnection (default 512).
            boolean force = size >= getInteger("maxConnection", 512); // 强制删除一些连接
            // Unless configured, idle limits shrink as connections grow: with 100 sessions the
            // HTTP limit is 60 s and the WebSocket limit is 300 s.
            long httpExpire = getDuration("connection.maxIdle", () -> {
                if (size > 200) return Duration.ofSeconds(10);
                if (size > 128) return Duration.ofSeconds(30);
                if (size > 80) return Duration.ofSeconds(60);
                if (size > 50) return Duration.ofSeconds(120);
                if (size > 30) return Duration.ofSeconds(180);
                if (size > 20) return Duration.ofSeconds(240);
                if (size > 10) return Duration.ofSeconds(300);
                return Duration.ofSeconds(360);
            }).toMillis();
            long wsExpire = getDuration("wsConnection.maxIdle", () -> {
                if (size > 60) return Duration.ofSeconds(300);
                if (size > 40) return Duration.ofSeconds(600);
                if (size > 20) return Duration.ofSeconds(1200);
                return Duration.ofSeconds(1800);
            }).toMillis();
            XioSession oldest = null;
            for (Iterator<XioSession> it = connections.iterator(); it.hasNext(); ) {
                XioSession se = it.next();
                if (se == null) {
                    it.remove();
                    continue;
                }
                // Sessions with queued or in-progress writes are skipped entirely.
                if (!se.waiting.isEmpty() || se.writing.get()) continue;

                if (se.closed.get()) {
                    // Any removal in this branch or the two HTTP branches clears force, since it
                    // already freed a slot.
                    force = false;
                    it.remove();
                    continue;
                }
                if (!se.channel.isOpen()) {
                    force = false;
                    it.remove();
                    se.close();
                    // 正常关闭: 远程客户端主动断开连接
                    log.info("Cleaned unavailable {}: {}, connected: {}", XioSession.class.getSimpleName(), se, connections.size());
                    continue;
                }

                // WebSocket sessions idle past wsExpire are closed through their protocol object.
                if (se.request != null && WEB_SOCKET.equals(se.request.getUpgrade()) && System.currentTimeMillis() - se.lastUsed > wsExpire) {
                    it.remove();
                    se.protocol.close();
                    log.debug("Closed expired (WS){}: {}, connected: {}", XioSession.class.getSimpleName(), se, connections.size());
                    continue;
                }
                // Only sessions with no request being handled may expire; busy ones are kept
                // whatever their age.
                if ((se.request == null || se.request.ctx == null) && (System.currentTimeMillis() - se.lastUsed) > httpExpire) { // 过期连接. 并且请求处理完毕的空闲连接
                    force = false;
                    it.remove();
                    se.close();
                    // 正常关闭: 当前请求等待太久, 连接就关了
                    log.debug("Closed expired {}: {}, connected: {}", XioSession.class.getSimpleName(), se, connections.size());
                    continue;
                }
                // Tracks the idle session with the smallest lastUsed, the candidate for forced
                // eviction.
                if (se.request == null || se.request.ctx == null) oldest = (oldest == null) ? se : ( oldest.lastUsed > se.lastUsed ? se : oldest);
            }

            // At most one session is evicted per run.
            if (force && oldest != null) { // 还是超过最大连接限制. 就踢出最久未用的连接
                oldest.close();
            }
        }).useLast(true);
    }


    /**
     * Id length comes from genIdLen, default 13.
     */
    String genID() { return Util.msID(getInteger("genIdLen", 13)); }


    public Hp getListen() { return _listen.get(); }
}
