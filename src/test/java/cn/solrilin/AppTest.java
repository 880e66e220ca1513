/*
 * Shared helpers that start an App on loopback with given settings and sources, find free ports
 * and build URLs, plus a smoke test that serves a source over HTTP.
 */
package cn.solrilin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The start (App) and the helpers the other tests use to start Apps on loopback.
 */
public class AppTest {

    /**
     * Starts an App on a free 127.0.0.1 port with the settings (an empty value unsets one) and sources.
     */
    public static App start(Map<String, String> settings, Object... sources) {
        App app = new App();
        // Set before the caller's settings, so an XNet.listen among them replaces this free port.
        app.env().put("XNet.listen", new Ref<>("127.0.0.1:" + freePort()));
        settings.forEach((k, v) -> app.env().put(k, new Ref<>(v)));
        return app.addSource(sources).start();
    }

    public static int freePort() {
        // Binds port 0 on loopback so the OS picks a free port, then closes the socket and returns
        // that port number.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) { return s.getLocalPort(); }
        catch (Exception ex) { throw new RuntimeException(ex); }
    }

    public static String url(App app, String path) { return "http://" + app.bean(XNet.class).getListen() + path; }


    /**
     * Source whose annotated methods the App binds: one to the sys started event, one to an HTTP
     * path whose {name} fills the argument.
     */
    public static class Hello {
        boolean started;

        @EL(ns = "sys", path = "started")
        void started() { started = true; }

        @EL(ns = "http", path = "/hello/{name}")
        String hello(String name) { return "hello " + name; }
    }


    @Test
    void startsBeansAndServesASourceOverHttp() {
        Hello hello = new Hello();
        App app = start(Collections.emptyMap(), hello);
        try {
            assertTrue(hello.started);
            assertEquals(app, App.me());
            assertEquals("hello bob", Util.http(url(app, "/hello/bob")).get());
            assertTrue(Util.http(url(app, "/")).get().contains("Welcome to nb d tiny"));
            // Util.http's get returns null for the unmatched path.
            assertEquals(null, Util.http(url(app, "/nothing/here")).get()); // 404
        } finally {
            app.stop();
        }
    }
}
