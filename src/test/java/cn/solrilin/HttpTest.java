/*
 * Exercises the HTTP side of the server end to end. Each test starts an App through AppTest.start,
 * with config overrides and sometimes a handler object such as H or P whose @EL methods serve
 * paths. It then calls the App with the JDK HttpClient, or over a raw socket when exact bytes or
 * connection timing matter, and checks statuses, bodies, headers and logs. The handler threads and
 * the test thread coordinate through H's queues, latches and volatile flag. Every test stops its
 * App in a finally block, so a failed assertion does not leave the port bound.
 */
package cn.solrilin;

import static cn.solrilin.ActorTest.waitFor;
import static cn.solrilin.AppTest.start;
import static cn.solrilin.AppTest.url;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.LongAdder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

/**
 * The HTTP jobs of XNet end to end: an App on 127.0.0.1 with a handler source, called as a client would.
 */
public class HttpTest {
    /**
     * Pinned to HTTP/1.1 so the client never tries an HTTP/2 upgrade. Every test shares this one
     * client.
     */
    static final HttpClient HC = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    public static class H {
        /**
         * seen collects WebSocket events in arrival order; counts collects "time=count" strings
         * passed to count.
         */
        final BlockingQueue<String> seen = new LinkedBlockingQueue<>(), counts = new LinkedBlockingQueue<>();
        /**
         * slowIn and heldIn open once slow and held begin, and release lets held return. A
         * CountDownLatch cannot be reset.
         */
        final CountDownLatch slowIn = new CountDownLatch(1), heldIn = new CountDownLatch(1), release = new CountDownLatch(1);
        /**
         * Volatile so the test thread, after stop returns, sees the write made on the handler
         * thread.
         */
        volatile boolean slowDone;

        /**
         * id binds from the path segment and n from the query. For "/item/a%20b?n=3" the result is
         * "a b/3", returned as JSON with data and the request id.
         */
        @EL(ns = "http", path = "/item/{id}", op = "get", exclusive = true)
        R<String> item(String id, Integer n) { return R.ok(id + "/" + n); }

        /**
         * Also matches the /item/{id} pattern with id "new"; routesToHandlers expects this literal
         * path to win.
         */
        @EL(ns = "http", path = "/item/new", op = "get", exclusive = true)
        String fresh() { return "new"; }

        /**
         * POST only, so a GET gets 405; a and b bind from a form body or a JSON body.
         */
        @EL(ns = "http", path = "/add", op = "post", exclusive = true)
        R<Integer> add(Integer a, Integer b) { return R.ok(a + b); }

        /**
         * defaultArgs pair with paths by position: /def gets x=5 and /def2 gets x=7 when no x is
         * sent.
         */
        @EL(ns = "http", path = {"/def", "/def2"}, defaultArgs = {"x=5", "x=7"}, exclusive = true)
        String def(Integer x) { return "x=" + x; }

        /**
         * The exception becomes a failed JSON answer carrying its message, and XNet logs it at
         * ERROR.
         */
        @EL(ns = "http", path = "/boom")
        String boom() { throw new IllegalStateException("boom here"); }

        @EL(ns = "http", path = "/sess")
        String sess(XContext ctx, String v) {
            // Only writes when v is given; String.valueOf turns a missing value into the text
            // "null", which the session test compares against.
            Map<String, Object> s = ctx.sessionSupplier();
            if (v != null) s.put("v", v);
            return String.valueOf(s.get("v"));
        }

        /**
         * Sleeps 800 ms after signalling, so a stop issued meanwhile must wait for it to set
         * slowDone.
         */
        @EL(ns = "http", path = "/slow")
        String slow() throws InterruptedException { slowIn.countDown(); Thread.sleep(800); slowDone = true; return "slow"; }

        /**
         * async with parallel = 1 lets one call run while the rest wait for the permit in
         * app.ep().waiting. Each call blocks until release opens, or for 5 s at most.
         */
        @EL(ns = "http", path = "/held", async = true, parallel = 1)
        String held() throws InterruptedException { heldIn.countDown(); release.await(5, TimeUnit.SECONDS); return "held"; }

        /**
         * Answers with length and array hash, so large bodies are compared without being echoed
         * back.
         */
        @EL(ns = "http", path = "/body", op = "post")
        String body(XContext ctx) throws IOException { byte[] bs = ctx.request.getBody().content(); return bs.length + ":" + Arrays.hashCode(bs); }

        /**
         * Receives the per-bucket request counts that XNet publishes in the "http:count" namespace
         * when countByPattern is set.
         */
        @EL(ns = "http:count", path = "{_}")
        void count(String time, LongAdder count) { counts.add(time + "=" + count); }

        /**
         * Registers a listener per connection: text is recorded and echoed, binary records only
         * its length, and close records "close".
         */
        @EL(ns = "http", path = "/ws")
        void ws(WebSocket ws) {
            ws.listen(new WsListener() {
                @Override public void onText(String msg) { seen.add("text:" + msg); ws.send("echo " + msg); }
                @Override public void onBinary(byte[] msg) { seen.add("binary:" + msg.length); }
                @Override public void onClose(WebSocket w) { seen.add("close"); }
            });
        }
    }


    /**
     * The 10 s timeout makes a hung server fail the test instead of blocking it.
     */
    static HttpResponse<String> send(HttpRequest.Builder b) throws Exception {
        return HC.send(b.timeout(Duration.ofSeconds(10)).build(), HttpResponse.BodyHandlers.ofString());
    }

    static HttpRequest.Builder req(App app, String path) { return HttpRequest.newBuilder(URI.create(url(app, path))); }

    /**
     * Connects to the address XNet actually listens on. The 5 s read timeout turns a missing
     * answer into an exception, and TCP_NODELAY sends small split writes as they are written.
     */
    static Socket socket(App app) throws IOException {
        Hp hp = app.bean(XNet.class).getListen();
        Socket s = new Socket(hp.host, hp.port);
        s.setSoTimeout(5000);
        s.setTcpNoDelay(true);
        return s;
    }

    /** Reads one response (head and Content-Length body) from a raw socket. */
    static String read(InputStream in) throws IOException {
        // Reads one byte at a time up to the blank line, so no body byte is consumed early. An EOF
        // before that throws with the partial head as its message.
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        while (!head.toString(UTF_8).endsWith("\r\n\r\n")) {
            int c = in.read();
            if (c < 0) throw new EOFException(head.toString(UTF_8));
            head.write(c);
        }
        // The match ignores case and only Content-Length framing is read; with no such header the
        // body is taken as empty.
        Matcher m = Pattern.compile("(?i)content-length: *(\\d+)").matcher(head.toString(UTF_8));
        return head.toString(UTF_8) + new String(in.readNBytes(m.find() ? Integer.parseInt(m.group(1)) : 0), UTF_8);
    }


    @Test
    void staticFilesStayInWebDir(@TempDir Path tmp) throws Exception {
        // secret.txt sits beside web, not inside it, so any answer containing "secret" would show
        // an escape from webDir.
        Path web = tmp.resolve("web");
        Files.createDirectories(web.resolve("css"));
        Files.createDirectories(web.resolve("js"));
        Files.writeString(web.resolve("index.html"), "<p>home</p>");
        Files.writeString(web.resolve("css/a.css"), "p{}");
        Files.writeString(web.resolve("js/a.js"), "var a;");
        Files.writeString(tmp.resolve("secret.txt"), "secret");
        App app = start(Map.of("XNet.webDir", web.toString()));
        try {
            // Each row is path, expected body and Content-Type prefix. A missing file and a
            // %2F-encoded "../" path both get 200 with the default welcome text, not 404 or the
            // secret.
            for (String[] c : new String[][] {{"/", "<p>home</p>", "text/html"}, {"/index.html", "<p>home</p>", "text/html"},
                    {"/css/a.css", "p{}", "text/css"}, {"/js/a.js", "var a;", "application/javascript"},
                    {"/css/none.css", "Welcome to nb d tiny", "text/plain"}, {"/css/..%2F..%2Fsecret.txt", "Welcome to nb d tiny", "text/plain"}}) {
                HttpResponse<String> r = send(req(app, c[0]));
                assertEquals(200, r.statusCode(), c[0]);
                assertEquals(c[1], r.body(), c[0]);
                assertTrue(r.headers().firstValue("Content-Type").orElse("").startsWith(c[2]), c[0]);
            }
            // a raw "../" path, which clients would normalise away
            try (Socket s = socket(app)) {
                // Sent over a raw socket so the "../" segments reach the server as written.
                s.getOutputStream().write("GET /css/../../secret.txt HTTP/1.1\r\nHost: x\r\n\r\n".getBytes(UTF_8));
                // The body must be exactly the welcome text right after the head's blank line.
                assertTrue(read(s.getInputStream()).endsWith("\r\n\r\nWelcome to nb d tiny"));
            }
        } finally {
            app.stop();
        }
        // A webDir that does not exist still answers "/" with the welcome text.
        app = start(Map.of("XNet.webDir", tmp.resolve("none").toString()));
        try {
            assertEquals("Welcome to nb d tiny", send(req(app, "/")).body());
        } finally {
            app.stop();
        }
    }


    @Test
    void routesToHandlers() throws Exception {
        App app = start(Collections.emptyMap(), new H());
        try {
            HttpResponse<String> r = send(req(app, "/item/new"));
            assertEquals("new", r.body()); // the literal path before /item/{id}
            assertTrue(r.headers().firstValue("Content-Type").orElse("").startsWith("text/plain"));

            // %20 is decoded to a space in the path variable, and the "id" request header comes
            // back as the JSON id.
            r = send(req(app, "/item/a%20b?n=3").header("id", "rid1"));
            assertTrue(r.headers().firstValue("Content-Type").orElse("").startsWith("application/json"));
            JSONObject j = JSON.parseObject(r.body());
            assertEquals("a b/3", j.get("data"));
            assertEquals("rid1", j.get("id"));

            assertEquals("x=5", Util.http(url(app, "/def")).get());
            assertEquals("x=7", Util.http(url(app, "/def2")).get());

            // Form-encoded body binds a=2 and b=3, giving data 5; the next line sends a JSON body,
            // 4+5=9.
            r = send(req(app, "/add").header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString("a=2&b=3")));
            assertEquals(5, JSON.parseObject(r.body()).get("data"));
            assertEquals(9, JSON.parseObject(Util.http(url(app, "/add")).jsonBody("{\"a\":4,\"b\":5}").post()).get("data"));

            // With no webDir set here, a GET on the POST-only /add is 405 and an unknown path is
            // 404.
            assertEquals(405, send(req(app, "/add")).statusCode());
            assertEquals(404, send(req(app, "/nothing/here")).statusCode());
        } finally {
            app.stop();
        }
    }


    /**
     * Handlers for path-matching cases: root, repeated segments, a variable inside a segment, and
     * a produce type.
     */
    public static class P {
        @EL(ns = "http", path = "/", op = "get", exclusive = true)
        String root() { return "root"; }

        /**
         * Returns ctx.path, which shows which of the two listed paths was matched.
         */
        @EL(ns = "http", path = {"/rep/rep", "/rep/one"}, exclusive = true)
        String rep(XContext ctx) { return ctx.path; }

        /**
         * {name} binds only the part between "/file/" and ".txt".
         */
        @EL(ns = "http", path = "/file/{name}.txt", exclusive = true)
        String file(String name) { return name; }

        /**
         * produce sets the answer's type; the test sends a matching Accept header.
         */
        @EL(ns = "http", path = "/typed", produce = "text/plain;charset=utf-8", exclusive = true)
        String typed() { return "typed"; }
    }

    @Test
    void routesByPathAndType() throws Exception {
        App app = start(Collections.emptyMap(), new P());
        try {
            assertEquals("root", send(req(app, "/")).body()); // before the static files' "/" (order 10)
            assertEquals("/rep/rep", send(req(app, "/rep/rep")).body()); // a repeated segment
            assertEquals("/rep/one", send(req(app, "/rep/one")).body());
            assertEquals("notes", send(req(app, "/file/notes.txt")).body());
            assertEquals(404, send(req(app, "/file/notestxt")).statusCode()); // the dot is literal
            assertEquals("typed", send(req(app, "/typed").header("Accept", "text/plain")).body());
        } finally {
            app.stop();
        }
    }


    @Test
    void handlerErrorAnswersFailAndIsLogged() throws Exception {
        // Collects events from the XNet logger; the cast to the logback Logger is needed to attach
        // an appender.
        ListAppender<ILoggingEvent> logs = new ListAppender<>();
        logs.start();
        Logger xl = (Logger) LoggerFactory.getLogger(XNet.class);
        xl.addAppender(logs);
        App app = start(Collections.emptyMap(), new H());
        try {
            JSONObject j = JSON.parseObject(Util.http(url(app, "/boom")).id("rid2").get());
            assertEquals(false, j.get("success"));
            assertEquals("boom here", j.get("msg"));
            assertEquals("rid2", j.get("id"));
            assertTrue(logs.list.stream().anyMatch(e -> e.getLevel() == Level.ERROR && e.getThrowableProxy() != null
                    && "boom here".equals(e.getThrowableProxy().getMessage())));
        } finally {
            // Detached before stop so this appender collects nothing in later tests.
            xl.detachAppender(logs);
            app.stop();
        }
    }


    @Test
    void sessionKeepsValuesUntilExpired() throws Exception {
        // Sessions expire after 1 s, so the final check needs only a short sleep.
        App app = start(Map.of("XNet.session.expire", "1s"), new H());
        try {
            // The session cookie is named after the App: its name plus "_sid".
            String cookie = send(req(app, "/sess?v=kept")).headers().firstValue("Set-Cookie").orElse("");
            assertTrue(cookie.startsWith(app.name() + "_sid="), cookie);
            // Keeps only "name=value", dropping attributes such as Path, so it can be sent back as
            // a Cookie header.
            String sid = cookie.split(";")[0];
            assertEquals("kept", send(req(app, "/sess").header("Cookie", sid)).body());
            assertEquals("null", send(req(app, "/sess")).body()); // no cookie, another session
            // 3000 cookie-less requests on 32 threads each create a session and must read back
            // their own value, so concurrent session creation must not mix entries.
            ExecutorService pool = Executors.newFixedThreadPool(32); // many new sessions at once
            List<Future<String>> calls = new ArrayList<>();
            for (int i = 0; i < 3000; i++) { String v = "v" + i; calls.add(pool.submit(() -> send(req(app, "/sess?v=" + v)).body())); }
            for (int i = 0; i < calls.size(); i++) assertEquals("v" + i, calls.get(i).get(10, TimeUnit.SECONDS));
            pool.shutdown();
            // 1.5 s is past the 1 s expiry set above, so the first session is gone.
            Thread.sleep(1500);
            assertEquals("null", send(req(app, "/sess").header("Cookie", sid)).body());
        } finally {
            app.stop();
        }
    }


    @Test
    void countsRequestsPerBucket() throws Exception {
        H h = new H();
        // One count bucket per second of wall-clock time.
        App app = start(Map.of("XNet.countByPattern", "HH:mm:ss"), h);
        try {
            SimpleDateFormat f = new SimpleDateFormat("HH:mm:ss");
            long t0 = System.currentTimeMillis();
            assertEquals("x=5", Util.http(url(app, "/def")).get());
            long t1 = System.currentTimeMillis();
            // Sleeps into 50 ms past the next second: if t1 ends in 340 ms, it sleeps 710 ms to
            // land at 050. The second request then falls in a new bucket, which makes XNet report
            // the first.
            Thread.sleep(1050 - t1 % 1000); // into the next second
            assertEquals("x=5", Util.http(url(app, "/def")).get());
            String got = h.counts.poll(5, TimeUnit.SECONDS);
            // Either t0 or t1 is accepted, since the first request may cross a second boundary.
            assertTrue((f.format(t0) + "=1").equals(got) || (f.format(t1) + "=1").equals(got), got);
        } finally {
            app.stop();
        }
    }


    @Test
    void answers429PastMaxWaitingWhileEventsWaitForAPermit() throws Exception {
        H h = new H();
        // At most 2 events may wait for a permit; a third waiting one is refused.
        App app = start(Map.of("XNet.maxWaiting", "2"), h);
        try {
            List<CompletableFuture<HttpResponse<String>>> calls = new ArrayList<>();
            // Sent async because held blocks until release opens.
            calls.add(HC.sendAsync(req(app, "/held").build(), HttpResponse.BodyHandlers.ofString()));
            assertTrue(h.heldIn.await(5, TimeUnit.SECONDS)); // holds the only permit
            for (int i = 0; i < 2; i++) calls.add(HC.sendAsync(req(app, "/held").build(), HttpResponse.BodyHandlers.ofString()));
            // waitFor polls until the condition holds or 5 s pass.
            assertTrue(waitFor(5000, () -> app.ep().waiting.size() == 2)); // both wait for the permit
            // One running plus two waiting, so this fourth call exceeds maxWaiting=2 and gets 429.
            assertEquals(429, send(req(app, "/held")).statusCode());
            // Opens the latch for every held call, so all three queued calls finish with "held".
            h.release.countDown();
            for (CompletableFuture<HttpResponse<String>> c : calls) assertEquals("held", c.get(5, TimeUnit.SECONDS).body());
            // Every waiting event has taken and finished its permit.
            assertEquals(0, app.ep().waiting.size());
        } finally {
            app.stop();
        }
    }


    @Test
    void keepsAliveClosesIdleAndStopWaitsForRequest() throws Exception {
        H h = new H();
        // Connections idle for more than 300 ms become eligible for cleaning; the test expects
        // cleaning to run when a new connection arrives.
        App app = start(Map.of("XNet.cleanConnectionUntil", "0", "XNet.connection.maxIdle", "300ms"), h);
        try {
            try (Socket used = socket(app); Socket unused = socket(app)) {
                // Two requests on one socket show the connection stays open after an answer.
                for (int i = 0; i < 2; i++) {
                    used.getOutputStream().write("GET /def HTTP/1.1\r\nHost: x\r\n\r\n".getBytes(UTF_8));
                    assertTrue(read(used.getInputStream()).endsWith("\r\n\r\nx=5"));
                }
                // 600 ms is past the 300 ms maxIdle for both sockets.
                Thread.sleep(600);
                try (Socket trigger = socket(app)) { // a new connection cleans the idle ones
                    // -1 means the server closed the connection.
                    assertEquals(-1, used.getInputStream().read());
                    assertEquals(-1, unused.getInputStream().read()); // accepted, never sent a request
                }
            }
            CompletableFuture<HttpResponse<String>> slow = HC.sendAsync(req(app, "/slow").build(), HttpResponse.BodyHandlers.ofString());
            assertTrue(h.slowIn.await(5, TimeUnit.SECONDS));
            Socket open = socket(app);
            // Stop is issued while slow is still sleeping; the next lines check it waited.
            app.stop();
            assertTrue(h.slowDone);
            assertEquals("slow", slow.get(5, TimeUnit.SECONDS).body());
            assertEquals(-1, open.getInputStream().read()); // stop closes the connections
            open.close();
            // A new connection is refused once stop returns.
            assertThrows(ConnectException.class, () -> socket(app)); // and frees the port
        } finally {
            // Called again here even though stop already ran above.
            app.stop();
        }
    }


    @Test
    void failedWriteClosesConnectionAtOnce(@TempDir Path web) throws Exception {
        Files.createDirectories(web.resolve("static"));
        // 16 << 20 is 16,777,216 zero bytes, large enough that the answer is still being written
        // when the client goes away.
        Files.write(web.resolve("static/big.bin"), new byte[16 << 20]);
        App app = start(Map.of("XNet.webDir", web.toString(), "XNet.closeWaitLimit", "10000"));
        try {
            try (Socket s = socket(app)) {
                s.getOutputStream().write("GET /static/big.bin HTTP/1.1\r\nHost: x\r\n\r\n".getBytes(UTF_8));
                // One byte read shows the answer has started before the socket is closed.
                s.getInputStream().read(); // the answer is being written
                // Linger 0 makes the close send a TCP reset, so the server's next write fails.
                s.setSoLinger(true, 0); // the close resets the connection
            }
            // The failed write must remove the connection within 3 s.
            assertTrue(waitFor(3000, () -> app.bean(XNet.class).connections.isEmpty()));
        } finally {
            app.stop();
        }
    }


    @Test
    void webSocketFramesReachListenerAndIdleUnderWsMaxIdle() throws Exception {
        H h = new H();
        // Plain connections may idle 300 ms, WebSocket connections 1200 ms.
        App app = start(Map.of("XNet.cleanConnectionUntil", "0", "XNet.connection.maxIdle", "300ms", "XNet.wsConnection.maxIdle", "1200ms"), h);
        try {
            BlockingQueue<String> client = new LinkedBlockingQueue<>();
            java.net.http.WebSocket.Listener listener = new java.net.http.WebSocket.Listener() {
                @Override
                public CompletionStage<?> onText(java.net.http.WebSocket w, CharSequence data, boolean last) {
                    client.add(data.toString());
                    // Asks for one more message; the JDK WebSocket delivers nothing further
                    // without it.
                    w.request(1);
                    return null;
                }

                @Override
                public CompletionStage<?> onClose(java.net.http.WebSocket w, int code, String reason) { client.add("closed:" + code); return null; }
            };
            // Same host and port, with the ws: scheme.
            URI uri = URI.create(url(app, "/ws").replace("http:", "ws:"));
            java.net.http.WebSocket ws = HC.newWebSocketBuilder().buildAsync(uri, listener).get(5, TimeUnit.SECONDS); // the client checks Sec-WebSocket-Accept
            java.net.http.WebSocket idle = HC.newWebSocketBuilder().buildAsync(uri, listener).get(5, TimeUnit.SECONDS);
            // 600 ms is past 300 ms but within 1200 ms.
            Thread.sleep(600);
            socket(app).close(); // a new connection cleans what is idle past connection.maxIdle; both WebSockets stay
            ws.sendText("hi", true).get(5, TimeUnit.SECONDS);
            assertEquals("text:hi", h.seen.poll(5, TimeUnit.SECONDS));
            assertEquals("echo hi", client.poll(5, TimeUnit.SECONDS));
            ws.sendBinary(ByteBuffer.wrap(new byte[300]), true).get(5, TimeUnit.SECONDS);
            assertEquals("binary:300", h.seen.poll(5, TimeUnit.SECONDS));
            ws.sendClose(java.net.http.WebSocket.NORMAL_CLOSURE, "").get(5, TimeUnit.SECONDS);
            assertEquals("close", h.seen.poll(5, TimeUnit.SECONDS));
            assertEquals("closed:1000", client.poll(5, TimeUnit.SECONDS));
            // By now idle has been quiet longer than 1200 ms.
            Thread.sleep(800);
            socket(app).close(); // now idle past wsConnection.maxIdle: closed through the protocol
            // The server-side listener sees close and the client gets code 1000 for the idle
            // socket.
            assertEquals("close", h.seen.poll(5, TimeUnit.SECONDS));
            assertEquals("closed:1000", client.poll(5, TimeUnit.SECONDS));
            assertTrue(idle.isInputClosed());
        } finally {
            app.stop();
        }
    }


    @Test
    void bodyInSeveralReadsIsReadWhole() throws Exception {
        App app = start(Collections.emptyMap(), new H());
        try {
            // 2 MiB of random bytes seeded with 1, so the body is the same on every run.
            byte[] big = new byte[2 << 20];
            new Random(1).nextBytes(big);
            assertEquals(big.length + ":" + Arrays.hashCode(big), send(req(app, "/body").POST(HttpRequest.BodyPublishers.ofByteArray(big))).body());

            try (Socket s = socket(app)) {
                OutputStream out = s.getOutputStream();
                // The head is split inside the path and the 10-byte body arrives in three pieces,
                // 100 ms apart, so the server must gather across reads.
                for (String part : new String[] {"POST /bo", "dy HTTP/1.1\r\nHost: x\r\nContent-Length: 10\r\n\r\n012", "3456", "789"}) {
                    out.write(part.getBytes(UTF_8));
                    out.flush();
                    Thread.sleep(100);
                }
                assertTrue(read(s.getInputStream()).endsWith("\r\n\r\n10:" + Arrays.hashCode("0123456789".getBytes(UTF_8))));
            }
            // Returns at most 3 bytes per read.
            InputStream shortReads = new ByteArrayInputStream("0123456789".getBytes(UTF_8)) {
                @Override public synchronized int read(byte[] b, int off, int len) { return super.read(b, off, Math.min(len, 3)); }
            };
            // XioStream must keep reading until all 10 bytes arrive; the timeout catches a loop
            // that stalls on a short read.
            assertEquals("0123456789", assertTimeoutPreemptively(Duration.ofSeconds(5), () -> new XioStream(10, shortReads).text(UTF_8)));
            // A relative name with no parent folder, created in the working directory.
            File plain = new File("xio-" + System.nanoTime() + ".tmp"); // a file name without a folder
            try {
                // Writes "ab" through transferTo, so the file must hold 2 bytes.
                assertEquals(2, Files.size(new XioStream("ab".getBytes(UTF_8)).transferTo(plain).toPath()));
            } finally {
                plain.delete();
            }
        } finally {
            app.stop();
        }
    }
}
