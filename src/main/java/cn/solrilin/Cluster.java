/*
 * Keeps a registry of cluster nodes grouped by app name, with this process's own node held in me.
 * On start it registers itself and begins a randomized heartbeat loop. Each beat refreshes the
 * node's own address and then does one of two things: when detect starts with "jdbc:" it writes
 * its row to a database table; otherwise it posts itself to a master peer's cluster/nodeUp and
 * adopts the node returned. Incoming nodeUp merges the sender, drops stale or address-conflicting
 * nodes and forwards the sender through nodeUpdate to peers that depend on its app, while nodeDown
 * removes nodes and can spread the removal. All these paths share nodeMap, whose per-app lists are
 * kept ordered by ctime then id, and whose first entry is taken as master.
 */
package cn.solrilin;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.alibaba.fastjson2.JSONReader;

import java.net.URI;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * 集群管理
 */
@Bean
@EL(ns = "http", path = "cluster", exclusive = true, order = 3, async = true, parallel = 1, log = true, onProperty = {"XNet.listen", "cluster.detect"})
public class Cluster extends BeanTpl {
    // Path segments joined into peer URLs such as prefix/cluster/nodeUp; they must match the paths
    // declared on the handlers below.
    public static final String CLUSTER     = "cluster";
    public static final String NODE_UPDATE = "nodeUpdate";
    public static final String NODE_UP     = "nodeUp";
    public static final String NODE_DOWN   = "nodeDown";
    final static String MASTER_APP  = "masterApp"; // 节点数据主app名. 集群发现的主应用名

    @Inject
    XNet  xNet;
    @Inject
    Sched sched;
    // Set only by heartbeat() when detect starts with "jdbc:"; while non-null, up() and nodes()
    // use the table instead of posting to peers.
    XQL   xql;
    // This process's own node; a non-null ctime marks the cluster as started, and a null hp stops
    // the heartbeat from rescheduling.
    public final Node me = new Node();

    // Lists come from getOrCreate, so they are copy-on-write and re-sorted by ctime then id on
    // each add, which makes index 0 the node master() returns.
    final Map<String, List<Cluster.Node>> nodeMap = new ConcurrentHashMap<>();


    @EL(ns = "sys", path = "starting", order = 3, exclusive = false, log = {false, false}, onProperty = "")
    void start() { // 开启集群
        if (me.ctime != null) throw new RuntimeException(Cluster.class.getSimpleName() + " is already running");
        if (app.name() == null || app.name().isEmpty()) throw new IllegalArgumentException("Cluster node name required");
        if (app.id() == null || app.id().isEmpty()) throw new IllegalArgumentException("Cluster node id required");
        // ctime is stamped only after the checks pass, so a start that failed a check can be
        // retried.
        me.ctime = System.currentTimeMillis();
        me.id = app.id(); me.name = app.name(); me.enabled = true;
        // A depends value of "a, b,,a" becomes [a, b]: split on commas, trimmed, empties dropped,
        // duplicates removed; nodeUpdate accepts only apps covered by this list.
        me.depends = Arrays.stream(getStr("depends", "").split(",")).map(String::trim).filter(s -> !s.isEmpty()).distinct().collect(Collectors.toList());
        // Adding me makes master() return me until a node of the same app with an earlier ctime
        // appears.
        getOrCreate(me.name).add(me); // 初始都会加自己
        heartbeat();
    }


    @EL(ns = "sys", path = "stopping", order = 0, exclusive = false, log = {false, false})
    void stop() { // app停止时, 需要主动通知下线
        // The node is disabled first and, in table mode, only that column is written, so nodes()
        // queries filtering on enabled stop returning it.
        me.enabled = false;
        if (xql != null) xql.update(me, Arrays.asList("enabled"));
        final String masterApp = getStr(MASTER_APP);
        // Candidates are ordered with master-app nodes first, each group by ctime then id;
        // findFirst makes the stream lazy, so it stops at the first peer whose DELETE returns
        // non-null, and the trailing "true" sets infect so that peer spreads the removal.
        nodeMap.values().stream().flatMap(Collection::stream).sorted((n1, n2) -> {
            if (n1.getName().equals(masterApp) && n2.getName().equals(masterApp)) {
                int c = n1.getCtime().compareTo(n2.getCtime());
                return c == 0 ? n1.id.compareTo(n2.id) : c;
            }
            if (n1.getName().equals(masterApp)) return -1;
            if (n2.getName().equals(masterApp)) return 1;
            int c = n1.getCtime().compareTo(n2.getCtime());
            return c == 0 ? n1.id.compareTo(n2.id) : c;
        })
        .filter(n -> !isMe(n)).filter(n -> Util.http(String.join("/", n.urlPrefix(), Cluster.CLUSTER, Cluster.NODE_DOWN, me.getName(), me.getId(), "true"))
            .connectTimeout(1000).readTimeout(2000).debug().delete() != null // 找到master节点就直接发送下线通知
        ).findFirst();
    }


    void heartbeat() {
        // The heartbeat value is "min~max" in seconds, default 90~100; min must be below max
        // because nextInt needs a positive bound.
        String[] arr = getStr("heartbeat", "90~100").split("~");
        int min = Integer.parseInt(arr[0]);
        int max = Integer.parseInt(arr[1]);
        // With 90~100 this stores "100s", which aliveTimeout() reads back.
        ref("node.expired").value(max + "s"); // 节点过期时间取心跳的最大间隔
        // Each call yields a delay in [min, max), so 90~100 gives 90 to 99 seconds.
        Supplier<Integer> next = new Supplier<Integer>() {
            final int bound = max - min;
            public Integer get() { return new Random().nextInt(bound) + min; }
        };


        String detect = getStr("detect");
        if (detect != null && detect.startsWith("jdbc:")) { // 使用数据库同步节点信息
            // For "jdbc:main" the source name is "main"; an existing XQL bean with that name is
            // reused, otherwise a new one is created and injected.
            final String _name = detect.replace("jdbc:", "");
            xql = (xql == null ? app.bean(XQL.class, _name) : xql);
            if (xql == null) xql = app.inject(new XQL(_name));
            // 清除过期的记录
            xql.delete(Node.class, new LinkedHashMap<String, Object>() {{
                put("utime<", new Date(System.currentTimeMillis() - getDuration("keep", Duration.ofDays(60)).toMillis()));
            }}, Arrays.asList("utime"), 2
            );
        }


        // Self-rescheduling task: it runs at once, then reschedules after each random delay while
        // me.hp is set, so the loop ends once refreshMe finds no listen address.
        new Runnable() {
            // With 90~100 this is 10_000 ms and with 5~8 it is 5_000; up() is skipped when
            // me.utime was set within that window, for example by a runtime() call.
            final long minMs = Math.min(10_000, min * 1000L); // 心跳间隔短于10秒时, 按心跳最小间隔更新
            public void run() {
                try {
                    if (me.utime == null || System.currentTimeMillis() - me.utime > minMs) up();
                } catch(Throwable ex) {
                    log.error("up error", ex);
                } finally {
                    if (me.hp != null) sched.after(Duration.ofSeconds(next.get()), this); // 快速发现和保活
                }
            }
        }.run();
    }


    /**
     * 更新本节点的相关信息
     */
    public synchronized void up() {
        // refreshMe sets hp and utime, and nothing is sent without an address; being synchronized
        // keeps heartbeat and runtime() calls from interleaving here.
        refreshMe(); if (me.hp == null) return;
        if (xql != null) { // 数据库方式同步集群数据
            // The update comes first and an insert follows only when no row changed, so a new id
            // creates its row on its first beat.
            if (xql.update(me, Arrays.asList("hp", "utime")) < 1) xql.save(me);
            return;
        }

        final String masterApp = getStr(MASTER_APP);
        // Posts me to the detect URL's cluster/nodeUp; the node in the reply becomes the only
        // candidate and, if no master app is known yet, names it. detectTime records when this
        // lookup ran.
        Supplier<List<Node>> detectFn = () -> {
            String detect = getStr("detect");
            if (detect == null || detect.isEmpty()) return Collections.emptyList();

            setAttr("detectTime", me.getUtime());
            JSONObject resJo = JSON.parseObject(Util.http(URI.create(String.join("/", detect, Cluster.CLUSTER, Cluster.NODE_UP)).normalize().toString())
                .id(me.getUtime() + "").jsonBody(JSON.toJSONString(me)).debug().post()
            );
            if (resJo == null) return Collections.emptyList();
            Node node = resJo.getObject("data", Node.class, JSONReader.Feature.FieldBased);
            if (node == null) return Collections.emptyList();
            if (masterApp == null) setAttr(MASTER_APP, node.getName());
            return Collections.singletonList(node);
        };

        List<Node> masters;
        // Known masters are used while the master app is set and less than detectInterval (default
        // 30 minutes) has passed since detectTime; with no detectTime the difference is 0, and a
        // beat 31 minutes after the last lookup goes back to the detect URL.
        if (
            masterApp != null && !masterApp.isEmpty() && // 集群数据主app已存在
            me.getUtime() - getLong("detectTime", me.getUtime()) <= getDuration("detectInterval", Duration.ofMinutes(30)).toMillis() // 未过首次发现时间
        ) {
            masters = nodes(masterApp);
            if (masters.isEmpty()) masters = detectFn.get(); // first node;
        } else {
            masters = detectFn.get();
        }


        // Self is dropped so a node never posts to itself; when only self remains, as on the first
        // node, the beat ends here.
        masters = masters.stream().filter(n -> !isMe(n)).collect(Collectors.toList());
        if (masters.isEmpty()) return;
        // Peers are tried in list order until one replies with a node; that node's app becomes the
        // master app and the node is merged by id.
        for (final Node master : masters) {
            JSONObject resJo = JSON
                .parseObject(Util.http(String.join("/", master.urlPrefix(), Cluster.CLUSTER, Cluster.NODE_UP))
                    .id(me.getUtime() + "").jsonBody(JSON.toJSONString(me))
                    .exHandler((ex, h) -> {
                        h.log();
                        if (Util.isConnectError(ex)) {
                            // failCount++ > 1 holds from the third connect error on (old values 0
                            // and 1 fail, 2 passes); the peer is removed only if its app keeps
                            // another node, so this never empties a list.
                            if (master.failCount++ > 1) {
                                List<Node> nodes = getOrCreate(master.getName());
                                if (nodes.size() > 1) nodes.remove(master);
                            }
                        }
                    }).post()
                );
            if (resJo == null) continue; // 当前不可用. 再找下一个
            Node _master = resJo.getObject("data", Node.class, JSONReader.Feature.FieldBased);
            if (_master == null) continue;
            setAttr(MASTER_APP, _master.getName());
            List<Node> nodes = getOrCreate(_master.getName());
            // Merging by id means a repeated reply refreshes the entry instead of duplicating it.
            Node exist = nodes.stream().filter(n -> n.getId().equals(_master.getId())).findFirst().orElse(null);
            if (exist == null) nodes.add(_master);
            else exist.copyFrom(_master);
            break;
        }
    }


    /**
     * 同步节点<br/>
     * 返回master的信息
     * @param upNode 节点信息 {@link Node}
     */
    @EL(path = Cluster.NODE_UP, op = "post", log = true)
    R<Node> nodeUp(Node upNode) {
        // Any missing field rejects the sender; ctime must be positive because list ordering and
        // the master choice rely on it.
        if (upNode.name == null || upNode.name.isEmpty()) return R.fail("Node info incomplete");
        if (upNode.id == null || upNode.id.isEmpty()) return R.fail("Node info incomplete");
        if (upNode.hp == null || upNode.hp.host == null) return R.fail("Node info incomplete");
        if (upNode.utime == null) return R.fail("Node info incomplete");
        if (upNode.ctime == null || upNode.ctime < 1) return R.fail("Node info incomplete");
        if (isMe(upNode)) return R.ok(master()); // 是自己的也要返回, 汇集数据
        List<Node> nodes = getOrCreate(upNode.name);
        // Matched by id within the app; copyFrom keeps the local ctime, so a refresh does not
        // change list order.
        Node exist = nodes.stream().filter(n -> upNode.id.equals(n.id)).findFirst().orElse(null);
        if (exist == null) {
            nodes.add(upNode);
            log.debug("New node online: {}", upNode);
        } else exist.copyFrom(upNode); // id相同的, 以发来的节点数据为准

        // Nodes are judged against the sender's utime: a sender at 1_000_000 and a node at 300_000
        // differ by 700_000 ms, more than the default 600_000, so that node is dropped. The sender
        // itself differs by 0.
        long timeout = getDuration("dropNodeTimeout", Duration.ofMinutes(10)).toMillis();
        // Removing while iterating works because each list is copy-on-write and its iterator walks
        // a snapshot, and ConcurrentHashMap tolerates removals during entry iteration.
        for (Map.Entry<String, List<Node>> e : nodeMap.entrySet()) {
            for (Node node : e.getValue()) {
                if (node == null) { e.getValue().remove(null); continue;}
                // Only nodes of the sender's own app with the same address and a different id are
                // removed; the sender, with its own id, stays.
                if (node.hp.equals(upNode.hp) && !node.id.equals(upNode.id) && node.name.equals(upNode.name)) { // 同一台机器兼容集群处理
                    e.getValue().remove(node);
                    log.debug("Drop same hp and conflict app node: {}", node);
                } else if (upNode.utime - node.utime > timeout) { // 超过指定时间没更新, 那可能机器已经不在了
                    e.getValue().remove(node);
                    log.warn("Drop timeout node: {}", node);
                }
            }
            // Empty app lists are removed so nodes(null) and forwarding no longer see that name.
            if (e.getValue().isEmpty()) nodeMap.remove(e.getKey());
        }


        // 同步到依赖的节点
        async(() -> nodeMap.entrySet().stream().flatMap(e -> e.getValue().stream())
            .filter(n -> !isMe(n)).filter(n -> !upNode.id.equals(n.getId()) && !upNode.name.equals(n.getName())) // 除去发送源, 本app节点
            .filter(n -> n.isDepend(upNode.name))
            .forEach(n -> Util.http(String.join("/", n.urlPrefix(), Cluster.CLUSTER, Cluster.NODE_UPDATE)).id(upNode.utime + "").jsonBody(JSON.toJSONString(upNode)).debug().post())
        );

        // The reply is this node's view of its own app's master, which the caller's up() adopts.
        return R.ok(master());
    }


    @EL(path = Cluster.NODE_UPDATE, op = "post")
    R<?> nodeUpdate(Node updateNode) {
        if (updateNode.name == null || updateNode.name.isEmpty()) return R.fail("Node info incomplete");
        if (updateNode.id == null || updateNode.id.isEmpty()) return R.fail("Node info incomplete");
        if (updateNode.hp == null || updateNode.hp.host == null) return R.fail("Node info incomplete");
        // Both times are compared as numbers below and must be positive.
        if (updateNode.utime < 1) return R.fail("Node info incomplete");
        if (updateNode.ctime < 1) return R.fail("Node info incomplete");
        if (isMe(updateNode)) return R.fail("Not allow receive self nodeUpdate"); // 不允许接收自己的更新
        if (!me.isDepend(updateNode.name)) return R.fail("Not depend app: " + updateNode.name); // 对方 app名不匹 依赖列表, 就不接收更新
        final Predicate<Node> isUpdateNode = n -> { return updateNode.id.equals(n.id) && updateNode.name.equals(n.name); };
        // The stored runtime map is read-only, or empty when absent.
        updateNode.runtime = (updateNode.runtime == null ? Collections.emptyMap() : Collections.unmodifiableMap(updateNode.runtime));
        // The stale cutoff here is aliveTimeout (node.expired), not dropNodeTimeout as in nodeUp.
        long timeout = aliveTimeout().toMillis();


        // Ensures the sender's app has a list, so the loop below reaches it and can add the node.
        getOrCreate(updateNode.name);
        // 删除节点
        for (Map.Entry<String, List<Node>> e : nodeMap.entrySet()) { // 每个 app 名的所有节点遍历一遍, 较耗性能
            Node exist = null;
            for (Node node : e.getValue()) {
                if (isUpdateNode.test(node)) { // id和节点名都相同
                    exist = node;
                    // Only newer data is applied: an update with an equal or older utime, such as
                    // a late forward, is ignored.
                    if (updateNode.utime > node.utime) { // 本地保存的数据时间已旧(本地数据不是新的)
                        node.copyFrom(updateNode);
                        log.debug("Update node: {}", node);
                    }
                } else if (node.hp.equals(updateNode.hp)) { // 删除同一台机器兼容集群处理
                    // A same-address node is removed only from other apps' lists; within the
                    // sender's own app it is left in place.
                    if (!updateNode.name.equals(e.getKey())) {
                        e.getValue().remove(node);
                        log.info("Drop same hp and conflict app node: {}", node);
                    }
                } else if (updateNode.utime - node.utime > timeout) { // 超过存活时间没更新, 那可能机器已经不在了
                    e.getValue().remove(node);
                    log.info("Drop timeout node: {}", node);
                }
            }
            // The sender is added only to its own app's list, once, when no id-and-name match was
            // found.
            if (e.getKey().equals(updateNode.name) && exist == null) { // 新增节点
                e.getValue().add(updateNode);
                log.info("Add new node: {}", updateNode);
            }
            // The sender's list cannot be empty here, because it either matched or just received
            // the node.
            if (e.getValue().isEmpty()) nodeMap.remove(e.getKey());
        }


        return R.ok();
    }


    /**
     * 删除节点
     */
    @EL(path = {Cluster.NODE_DOWN+"/{name}", Cluster.NODE_DOWN+"/{name}/{id}", Cluster.NODE_DOWN+"/{name}/{id}/{infect}"}, op = "delete")
    R<?> nodeDown(final Boolean infect, String name, String id) {
        if (name == null || name.isEmpty()) return R.fail("Param name required");
        // Only a call naming both this app and this id is refused.
        if (me.getName().equals(name) && me.getId().equals(id)) return R.fail("Not allow receive self nodeDown"); // 不允许接收自己的下线
        List<Node> nodes = nodeMap.get(name);
        if (nodes != null) {
            // With an id, only the first matching node is removed; without one, the whole app
            // entry goes.
            if (id != null && !id.isEmpty()) {
                for (Node node : nodes) {
                    if (!Objects.equals(node.id, id)) continue;
                    nodes.remove(node);
                    log.info("Removed down node: {}", node);
                    break;
                }
            } else {
                log.info("Removed down nodes: {}", nodes);
                nodeMap.remove(name);
            }
            // Removing the last node also removes the key.
            if (nodes.isEmpty()) nodeMap.remove(name);
        }
        // 同步下线使其他集群能快速收到下线消息
        if (Boolean.TRUE.equals(infect)) {
            // Nodes of this node's own app are contacted first; other apps keep map order since
            // the comparator returns 0 between them. The downed node itself is skipped.
            nodeMap.entrySet().stream().sorted((e1, e2) -> {
                if (me.getName().equals(e1.getKey())) return -1;
                if (me.getName().equals(e2.getKey())) return 1;
                return 0;
            })
            .flatMap(e -> e.getValue().stream()).filter(n -> !isMe(n))
            .filter(n -> !n.id.equals(id) || !n.name.equals(name))
            .forEach(n -> Util.http(String.join("/", n.urlPrefix(), Cluster.CLUSTER, Cluster.NODE_DOWN, name, id)).debug().delete());
        }
        return R.ok();
    }


    /**
     * 设置运行时信息
     */
    public synchronized void runtime(String k, Object v) {
        // The map is created lazily, and up() runs only when the value changed, so setting the
        // same value again sends nothing.
        if (me.runtime == null) me.runtime = new LinkedHashMap<>();
        Object old = me.runtime.put(k, v);
        if (!Objects.equals(old, v)) up();
    }


    /**
     * 判断是否是本节点
     */
    public boolean isMe(Node n) {
        // Both id and name must match; Objects.equals copes with the null id and name that me has
        // before start().
        return Objects.equals(me.getId(), n.getId()) && Objects.equals(me.getName(), n.getName());
    }


    /**
     * 是否是 master 节点
     */
    public boolean isMaster() {
        return isMe(master());
    }


    /**
     * 获取集群master节点
     */
    public Node master() {
        // Index 0 of this app's sorted list is the earliest-started node, so nodes started at 100
        // and 200 give the one at 100; me is returned when the list is empty.
        List<Node> ns = nodes(me.getName());
        return (ns.isEmpty() ? me : ns.get(0));
    }
    @EL(path = "master", op = "get")
    R<Node> _master() { return R.ok(master()); }


    /**
     * 获取第idx个节点
     */
    public Node node(int idx) {
        List<Node> nodes = nodes(me.name);
        // An index past the end gives the last node, so idx 5 on three nodes returns the third;
        // the list must not be empty.
        return nodes.size() > idx ? nodes.get(idx) : nodes.get(nodes.size() - 1);
    }


    public Stream<Node> other() {
        // Before start() the name is null, giving an empty stream.
        String name = me.getName(); if (name == null) return Stream.empty();
        return nodes(name).stream().filter(n -> !isMe(n));
    }


    public void other(Function<Node, Boolean> fn) {other(null, fn); }
    // Visits the other nodes one at a time, and fn returning false stops the walk; with no delay
    // the next node runs immediately, otherwise the scheduler runs it after the delay.
    public void other(final Duration delay, final Function<Node, Boolean> fn) {
        final Iterator<Node> it = other().iterator();
        new Runnable() {
            public void run() {
                if (!it.hasNext()) return;
                Node node = it.next();
                if (fn.apply(node)) {
                    if (delay == null) run();
                    else sched.after(delay, this);
                }
            }
        }.run();
    }


    /**
     * 获取集群节点
     * @param appName 应用名, 为空时获取所有
     */
    @EL(path = {"nodes", "nodes/{appName}"}, op = "get", produce = "application/json")
    public List<Node> nodes(String appName) {
        // With a null appName the result is a new flattened copy; with a name it is the live list
        // itself or an immutable empty list.
        List<Node> ns = (appName == null ?
            nodeMap.entrySet().stream().flatMap(e -> e.getValue().stream()).collect(Collectors.toList()) :
            nodeMap.getOrDefault(appName, Collections.emptyList())
        );
        if (xql != null) { // 数据库方式同步集群数据
            long now = System.currentTimeMillis();
            long expired = aliveTimeout().toMillis() + 1_000;
            // The table is read only when no other node in the result was seen within aliveTimeout
            // plus one second; the check repeats inside the lock so concurrent callers load once.
            if (ns.stream().anyMatch(n -> !isMe(n) && now - n.utime < expired)) return ns;
            synchronized (nodeMap) {
                if (ns.stream().anyMatch(n -> !isMe(n) && now - n.utime < expired)) return ns;
                // 加载集群的其他节点数据
                xql.iterate(Node.class, new LinkedHashMap<String, Object>() {{
                    put("enabled", true); put("utime>", new Date(now - aliveTimeout().toMillis()));
                    if (appName == null) put("name", new HashSet<String>() {{
                        add(me.name); addAll(me.depends);
                    }});
                    else put("name", appName);
                }}, Arrays.asList("utime desc"), node -> {
                    nodeUpdate(node);
                    return true;
                });
            }
        }
        return ns;
    }


    // Lookup without the lock first; creation locks nodeMap, the same monitor nodes() uses.
    List<Node> getOrCreate(String name) {
        List<Node> nodes = nodeMap.get(name);
        if (nodes == null) {
            synchronized (nodeMap) {
                nodes = nodeMap.computeIfAbsent(name, k -> new CopyOnWriteArrayList<Node>() { // 特殊的list, 按创建时间排序
                    @Override
                    public boolean add(Node o) {
                        boolean r = super.add(o);
                        // Each add re-sorts by ctime then id, so ctimes 200 and 100 end up as
                        // [100, 200]; the comparator needs a non-null ctime, which is why nodeUp
                        // rejects nodes without one.
                        this.sort(Comparator.<Node, Long>comparing(n -> n.ctime).thenComparing(Node::getId));
                        return r;
                    }
                });
            }
        }
        return nodes;
    }


    void refreshMe() {
        if (xNet == null) return;
        // With no listen address hp is cleared, which also ends the heartbeat loop.
        Hp hp = xNet.getListen(); if (hp == null) { me.hp = null; return;}
        String proxyHp = getStr("proxyHp");
        // When proxyHp is set it is used as the advertised address instead of the listen one.
        if (proxyHp != null && !proxyHp.isEmpty()) {
            me.hp = Hp.parse(proxyHp);
        } else {
            if (hp.host == null) { // 没有指定监听的 host地址, 监听所有本机网络地址
                List<String> ips = Util.ipv4();
                if (!ips.isEmpty()) {
                    Pattern ipPattern = getPattern("ipPattern");
                    if (ipPattern != null) {
                        for (String ip : ips) {
                            if (!ipPattern.matcher(ip).find()) continue;
                            me.hp = new Hp(ip, hp.port);
                            break;
                        }
                    } else me.hp = new Hp(ips.get(0), hp.port);
                }
            } else me.hp = hp;
        }
        // utime advances only when a host is known.
        if (me.hp == null || me.hp.host == null) return;
        me.utime = System.currentTimeMillis();
    }


    // Reads node.expired, which heartbeat() sets to the maximum heartbeat interval.
    public Duration aliveTimeout() { return getDuration("node.expired"); }


    // One node, sent as JSON between peers and, in table mode, stored as a row laid out by the
    // column annotations.
    @Table(comment = "集群节点")
    public static class Node {
        @Column(type = "char(11)", primary = true,                comment = "节点id, 对应 app.id")
        String id;
        @Column(type = "varchar(100)", nullable = false,          comment = "节点名, 对应 app.name")
        String name;
        @Column(type = "tinyint(1)", nullable = false, defaultValue = "1",    comment = "是否可用")
        Boolean enabled;
        @Column(type = "varchar(200)", nullable = false,          comment = "节点的host:port", converter = HpConverter.class)
        Hp hp;
        @Column(type = "varchar(1023)",                  comment = "依赖哪些APP")
        List<String> depends;
        @Column(type = "text",                    comment = "节点运行时的信息")
        Map<String, Object> runtime = new LinkedHashMap<>();
        @Column(type = "datetime(3)", nullable = false, defaultValue = "now(3)",                  comment = "启动时间")
        Long ctime;
        @Column(type = "datetime(3)", nullable = false, defaultValue = "now(3)",                  comment = "心跳时间")
        Long utime;

        /**
         * Counts connect errors seen by up(); copyFrom leaves it alone, so it survives merges.
         */
        transient int failCount;

        /**
         * Stores the hp value as its string form and parses it back when read.
         */
        static class HpConverter extends Column.Converter<Hp, String> {
            public String toCol(Hp hp) {return hp == null ? null : hp.toString();}
            public Hp toProp(String s) {return Hp.parse(s);}
        }


        public Node() { }
        public Node(String name, String id, List<String> depends) {
            this.id = id; this.name = name; this.ctime = this.utime = System.currentTimeMillis();
            this.depends = depends;
        }
        /**
         * depends defaults to the node's own name.
         */
        public Node(String name, String id, Hp hp, Map<String, Object> runtime) {
            this.id = id; this.name = name; this.ctime = this.utime = System.currentTimeMillis();
            this.hp = hp;
            this.depends = Arrays.asList(name);
            this.runtime = runtime;
        }


        /**
         * 指定app是否是依赖
         */
        boolean isDepend(String app) {
            // Returns true for its own name, a null depends list, "*", an exact name, "*suffix" or
            // "prefix*"; for example ["order*"] accepts "order-api" and ["*-api"] accepts
            // "user-api", while an empty list accepts only its own name.
            return Objects.equals(name, app) || depends == null || depends.stream().anyMatch(_app -> {
                if ("*".equals(_app)) return true;
                if (_app.equals(app)) return true;
                if (_app.startsWith("*") && app.endsWith(_app.replace("*", ""))) return true;
                if (_app.endsWith("*") && app.startsWith(_app.replace("*", ""))) return true;
                return false;
            });
        }


        /**
         * ctime, enabled and failCount are left untouched, so list order and the error count
         * survive a refresh, and runtime is copied into a new map instead of being shared with the
         * sender.
         */
        void copyFrom(Node other) {
            id = other.id; name = other.name; hp = other.hp;
            utime = other.utime; depends = other.depends;

            runtime = other.runtime == null ? new LinkedHashMap<>() : new LinkedHashMap<>(other.runtime);
        }


        public String urlPrefix() { return (hp.schema == null ? "http://" : hp.schema) + hp.host + ":" + hp.port; }

        public String getId() { return id; }
        public String getName() { return name; }
        public Hp getHp() { return hp; }
        public Long getUtime() { return utime; }
        public Map<String, Object> getRuntime() { return runtime; }
        public Long getCtime() { return ctime; }
        public List<String> getDepends() { return depends; }

        public String toString() { return JSON.toJSONString(this); }
    }
}
