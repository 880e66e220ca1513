/*
 * Exercises cluster membership between Apps on 127.0.0.1. The node helper builds the settings of a
 * member of a named app whose detect target is either its own address or another node's. The tests
 * start two or three Apps and query /cluster/nodes, /cluster/master and the write endpoints over
 * HTTP, checking joining, master choice, forwarding based on dependencies, removal on stop,
 * refusal of bad input and the announced address. refreshMe checks address selection on an App
 * that is not started, and the last test detects through a database node table instead of HTTP.
 * Apps are stopped in reverse start order in finally.
 */
package cn.solrilin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

/**
 * Cluster jobs with two or three Apps on 127.0.0.1 talking over HTTP (or through the node table).
 */
public class ClusterTest {

    /** Settings of a node of app {@code name} that joins over {@code detect} ("" means itself), then key, value pairs. */
    static Map<String, String> node(String name, String detect, String... kv) {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("app.name", name);
        m.put("cluster.heartbeat", "1~2");
        // An empty detect makes the node its own seed: it listens on a fresh free port and detects
        // that same address.
        if (detect.isEmpty()) {
            String hp = "127.0.0.1:" + AppTest.freePort();
            m.put("XNet.listen", hp);
            detect = "http://" + hp;
        }
        m.put("cluster.detect", detect);
        // Extra pairs are put last, so they override the defaults above; passing cluster.heartbeat
        // 60~61, for example, replaces 1~2.
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    static String detect(App app) { return "http://" + app.bean(XNet.class).getListen(); }

    /**
     * path is appended to /cluster/nodes: "" lists every known node, "/demo" only the nodes of app
     * demo.
     */
    static JSONArray nodes(App app, String path) { return JSON.parseArray(Util.http(AppTest.url(app, "/cluster/nodes" + path)).get()); }

    static Set<String> ids(JSONArray nodes) { return nodes.stream().map(n -> ((JSONObject) n).getString("id")).collect(Collectors.toSet()); }

    static Set<String> ids(App... apps) { return Arrays.stream(apps).map(App::id).collect(Collectors.toSet()); }

    static JSONObject find(JSONArray nodes, App app) {
        return nodes.stream().map(n -> (JSONObject) n).filter(n -> app.id().equals(n.getString("id"))).findFirst().orElse(null);
    }

    static JSONObject post(App app, String path, Object body) {
        // Posts the body as JSON and parses the reply object, which carries success and msg
        // fields.
        return JSON.parseObject(Util.http(AppTest.url(app, "/cluster/" + path)).jsonBody(JSON.toJSONString(body)).post());
    }

    /** Polls every 100ms until cond holds, at most ms. */
    static void await(String what, long ms, BooleanSupplier cond) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; !cond.getAsBoolean(); Thread.sleep(100)) {
            // Fails the test, naming what was awaited, instead of returning false.
            if (System.currentTimeMillis() > end) fail("Timed out waiting: " + what);
        }
    }

    /**
     * Skips nulls so that finally blocks can stop Apps that never started.
     */
    static void stop(App... apps) { for (App a : apps) if (a != null) a.stop(); }


    @Test
    void secondNodeJoinsAndTheOlderNodeIsMaster() throws Exception {
        App a = AppTest.start(node("demo", "")), b = null;
        try {
            b = AppTest.start(node("demo", detect(a)));
            Set<String> both = ids(a, b);
            for (App n : new App[] {a, b}) {
                // Polls first, since the join reaches each node only after a heartbeat; then both
                // listings and the master are checked on that node.
                await("nodes of " + n.id(), 5000, () -> ids(nodes(n, "")).equals(both));
                assertEquals(both, ids(nodes(n, "")));
                assertEquals(both, ids(nodes(n, "/demo")));
                // The master reply wraps the node in a data object.
                assertEquals(a.id(), JSON.parseObject(Util.http(AppTest.url(n, "/cluster/master")).get()).getJSONObject("data").getString("id"));
            }
            assertTrue(a.bean(Cluster.class).isMaster());
            assertFalse(b.bean(Cluster.class).isMaster());
        } finally {
            stop(b, a);
        }
    }


    @Test
    void dependentNodeFollowsTheAppItDependsOnAndRefusesOthers() throws Exception {
        App a = AppTest.start(node("demo", "")), b = null, c = null;
        try {
            b = AppTest.start(node("demo", detect(a)));
            c = AppTest.start(node("other", detect(a), "cluster.depends", "demo"));
            // Effectively final copies, so the lambdas can use them.
            App _b = b, _c = c;
            await("C lists A and B", 5000, () -> ids(nodes(_c, "/demo")).equals(ids(a, _b)));
            // Records B's update time as C sees it, so the wait below can look for a later one.
            long seen = find(nodes(c, "/demo"), b).getLongValue("utime");
            // B's heartbeat goes to A, which passes it on to C as a nodeUpdate: it comes at the heartbeat's pace
            await("a newer update of B on C, with A still listed", 8000, () -> {
                JSONArray ns = nodes(_c, "/demo");
                return find(ns, a) != null && find(ns, _b) != null && find(ns, _b).getLongValue("utime") > seen;
            });
            assertNull(find(nodes(b, ""), c)); // B does not depend on "other": A does not pass C on to it

            // A node of an app that C neither is nor depends on.
            Cluster.Node stranger = new Cluster.Node("stranger", "s1", Hp.parse("127.0.0.1:" + AppTest.freePort()), new LinkedHashMap<>());
            JSONObject r = post(c, "nodeUpdate", stranger);
            assertFalse(r.getBooleanValue("success"));
            assertEquals("Not depend app: stranger", r.getString("msg"));
            // The refused node is not listed under its app either.
            assertTrue(nodes(c, "/stranger").isEmpty());
        } finally {
            stop(c, b, a);
        }
    }


    @Test
    void stoppedNodeIsDroppedAndANodeCannotBeDownedByName() throws Exception {
        App a = AppTest.start(node("demo", "")), b = null;
        try {
            // B's own heartbeat stays far off, so none runs between its nodeDown and its stop
            b = AppTest.start(node("demo", detect(a), "cluster.heartbeat", "60~61"));
            App _b = b;
            await("A lists B", 5000, () -> find(nodes(a, "/demo"), _b) != null);
            b.stop();
            // Once B has stopped, A drops it and lists only itself.
            await("A drops B", 5000, () -> ids(nodes(a, "")).equals(ids(a)));

            // A nodeDown naming the receiving node itself is refused, and A keeps listing itself.
            JSONObject r = JSON.parseObject(Util.http(AppTest.url(a, "/cluster/nodeDown/demo/" + a.id() + "/true")).delete());
            assertFalse(r.getBooleanValue("success"));
            assertEquals("Not allow receive self nodeDown", r.getString("msg"));
            assertEquals(ids(a), ids(nodes(a, "/demo")));
        } finally {
            stop(b, a);
        }
    }


    @Test
    void nodeUpRefusesAnIncompleteNode() {
        App a = AppTest.start(node("demo", ""));
        try {
            // Each body lacks one of name, id, hp.host, utime or ctime; single quotes are swapped
            // for double quotes before sending.
            String[] incomplete = {
                "{'id':'i','hp':{'host':'127.0.0.1','port':1},'utime':1,'ctime':1}",
                "{'name':'x','hp':{'host':'127.0.0.1','port':1},'utime':1,'ctime':1}",
                "{'name':'x','id':'i','hp':{'port':1},'utime':1,'ctime':1}",
                "{'name':'x','id':'i','hp':{'host':'127.0.0.1','port':1},'ctime':1}",
                "{'name':'x','id':'i','hp':{'host':'127.0.0.1','port':1},'utime':1}",
            };
            for (String body : incomplete) {
                JSONObject r = JSON.parseObject(Util.http(AppTest.url(a, "/cluster/nodeUp")).jsonBody(body.replace('\'', '"')).post());
                assertFalse(r.getBooleanValue("success"), body);
                assertEquals("Node info incomplete", r.getString("msg"), body);
            }
            // None of the refused bodies added a node.
            assertEquals(ids(a), ids(nodes(a, "")));
        } finally {
            a.stop();
        }
    }


    @Test
    void aNodeAnnouncesItsProxyHp() throws Exception {
        App a = AppTest.start(node("demo", "")), b = null;
        try {
            int port = AppTest.freePort();
            // B listens on a loopback port but announces localhost with the same port through
            // cluster.proxyHp.
            b = AppTest.start(node("demo", detect(a), "XNet.listen", "127.0.0.1:" + port, "cluster.proxyHp", "localhost:" + port));
            App _b = b;
            await("A lists B", 5000, () -> find(nodes(a, "/demo"), _b) != null);
            JSONObject hp = find(nodes(a, "/demo"), b).getJSONObject("hp");
            assertEquals("localhost", hp.getString("host"));
            assertEquals(port, hp.getIntValue("port"));
        } finally {
            stop(b, a);
        }
    }


    /** refreshMe on an App that is not started: no socket is bound. */
    static Hp refreshMe(String listen, String... kv) {
        App app = new App();
        app.env().put("XNet.listen", new Ref<>(listen));
        for (int i = 0; i < kv.length; i += 2) app.env().put(kv[i], new Ref<>(kv[i + 1]));
        // Cluster and XNet are injected by hand and wired together, because the App is not
        // started.
        Cluster c = app.inject(new Cluster());
        c.xNet = app.inject(new XNet());
        c.refreshMe();
        return c.me.hp;
    }

    @Test
    void ipPatternPicksALocalAddressOnlyWithoutAListenHost() {
        // The listen value has no host, so the pattern picks a local address, expected here to be
        // 127.0.0.1.
        assertEquals(new Hp("127.0.0.1", 18199), refreshMe(":18199", "cluster.ipPattern", "^127\\."));
        assertNull(refreshMe(":18199", "cluster.ipPattern", "^no match$")); // no address: nothing to announce
        // An explicit listen host is used even though the pattern matches a different address.
        assertEquals(new Hp("127.0.0.2", 18199), refreshMe("127.0.0.2:18199", "cluster.ipPattern", "^127\\.0\\.0\\.1$"));
    }


    @Test
    void jdbcNodesAreKeptInTheNodeTable() throws Exception {
        // A random app name keeps rows that other runs left in the shared table out of this test's
        // cluster.
        String name = "jdbc" + Util.msID(6);
        String[] db = {"db.url", "jdbc:mariadb://127.0.0.1:3306/backend_test", "db.username", "backend", "db.password", "backend", "db.ddl", "update"};
        Map<String, String> settings = node(name, "jdbc:db", db);
        App a = AppTest.start(settings), b = null;
        Cluster ca = a.bean(Cluster.class), cb = null;
        Cluster.Node gone = new Cluster.Node(name, Util.msID(11), Hp.parse("127.0.0.1:" + AppTest.freePort()), new LinkedHashMap<>());
        try {
            // A stale enabled row of the same app, an hour old, which the joining nodes must not
            // count as live.
            gone.enabled = true; gone.utime = System.currentTimeMillis() - 3_600_000L; // expired long ago
            ca.xql.save(gone);
            b = AppTest.start(settings);
            cb = b.bean(Cluster.class);
            // the heartbeat's first step (deleting expired rows) fails on MariaDB 10.11: run its up() here
            ca.up(); cb.up();
            Cluster _cb = cb; App _b = b;
            // B lists exactly A and itself, so the stale row was ignored, and B is not master.
            await("B lists A and B", 5000, () -> ids(nodes(_b, "/" + name)).equals(ids(a, _b)) && !_cb.isMaster());
            assertTrue(ca.isMaster());
            assertEquals(a.id(), JSON.parseObject(Util.http(AppTest.url(b, "/cluster/master")).get()).getJSONObject("data").getString("id"));
        } finally {
            // Stops the Apps, then removes their rows and the stale one from the node table.
            stop(b, a);
            if (cb != null) cb.xql.delete(cb.me);
            ca.xql.delete(ca.me);
            ca.xql.delete(gone);
        }
    }
}
