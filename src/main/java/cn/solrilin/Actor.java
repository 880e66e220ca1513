/*
 * Serializes work on one actor: act queues a message, or the lock object as a bare-trigger marker,
 * and trigger runs at most one doAct at a time through async, re-checking the queue after each run
 * until it is empty. The lock AtomicBoolean is both the single-runner flag and that marker.
 * started must run first for scheduled triggering and calls the doStart hook. after keeps only the
 * earliest pending delayed act. apportion spreads runs across cluster nodes through HTTP trigger
 * calls, throttled by lastApportion.
 */
package cn.solrilin;

import java.time.Duration;
import java.util.Date;
import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Resource;

/**
 * 单线程消费数据. 使并发一致
 * 需要初化start
 */
public class Actor<E> extends BeanTpl {
    /**
     * 执行锁. 同时作为占位对象 表示: 无参触发的执行
     */
    private final AtomicBoolean lock = new AtomicBoolean(false);

    /**
     * 消息堆箱
     */
    private final Queue<E> box = new ConcurrentLinkedQueue<>();

    /**
     * Used only by after to schedule delayed act calls.
     */
    @Resource
    protected Sched sched;

    /**
     * 定时触发任务
     */
    private Trigger timer;

    /**
     * 表示未来一次触发执行
     */
    private ScheduledFuture<?> after;

    /**
     * {@link #apportion()}
     */
    protected Date lastApportion;

    @Resource
    protected Cluster cluster;


    /**
     * Runs on the sys started event; the timer check makes a repeat call return early only when
     * the first call created a timer, otherwise doStart runs again.
     */
    @EL(ns = "sys", path = "started")
    final void started() {
        if (timer != null) return;
        if (isSched()) {
            // With sched enabled, each timer fire becomes a no-argument act.
            timer = new Trigger(this) {
                protected void doTrigger() { Actor.this.act(); }
            };
        }
        doStart();
    }


    /**
     * Subclass hook called at the end of started.
     */
    protected void doStart() {}


    /**
     * 触发
     */
    public final void act() { act((E) lock); }


    /**
     * 触发
     * @param msg 传递消息参数
     */
    public final void act(E msg) {
        // 队头已是占位触发时, 不再重复入队占位对象
        if (msg != lock || box.peek() != lock) box.offer(msg); // 入队
        // A bare act is not queued when the head is already the marker, so a burst of bare
        // triggers collapses into one run; a marker further back in the queue is not detected.
        trigger();
    }


    /**
     * 触发后续执行
     */
    private void trigger() {
        // While disabled, messages stay queued and nothing runs until a later act finds the actor
        // enabled.
        if (!isEnabled()) return;
        // This check also ends the re-trigger chain from the finally block once the queue is
        // drained.
        if (box.isEmpty()) return; // 判断队列中有消息才触发
        // 表示当前线程处理锁定状态. 判断当前actor是否已经在执行. 此步很重要, 因为可能出现其他线程修改状态
        if (!lock.compareAndSet(false, true)) return;
        async(() -> {
            E e = null;
            try {
                // Each run polls exactly one message, so a queue of three needs three runs.
                e = box.poll();
                log.info("{} act. {}", key(), Objects.toString(e, ""));
                // The marker is turned into null so doAct never sees the lock object.
                doAct(e == lock ? null : e);
            } catch (Exception ex) {
                // Errors are logged, not rethrown, so one failing message does not stop the rest
                // of the queue.
                log.error("{} act error. {}", key(), Objects.toString(e, ""), ex);
            } finally {
                // Unlocking must come before trigger, or its compare-and-set would fail and the
                // queue would stall; e.g. queue [a, b]: run a, unlock, run b, unlock, queue empty,
                // stop.
                lock.set(false); // 解锁
                // 再次触发动作
                trigger();
            }
        });
    }



    /**
     * 触发动作. 再次触发后执行
     * @param msg 触发消息
     */
    protected void doAct(E msg) { }


    /**
     * 未来一次触发
     * @param delay 延迟时间
     */
    protected final void after(Duration delay) {
        // No live pending run, so the delay is used as given, without the 3s floor.
        if (after == null || after.isDone() || after.isCancelled()) {
            after = sched.after(delay, this::act);
        } else {
            //获取该定时任务还要多久执行
            long oldDelay = after.getDelay(TimeUnit.MILLISECONDS);
            // Example with 10000 ms still pending: new 5s cancels and reschedules at 5s; new 1s
            // reschedules at 3s; new 20s keeps the old run. A run due in under 3s is always kept.
            long newDelay = Math.max(delay.toMillis(), 3000);
            if (newDelay < oldDelay) { //如果新定时任务执行时间更靠近当前时间
                //停掉旧定时任务
                after.cancel(false);
                //最少3s后开启新的调度
                after = sched.after(delay.compareTo(Duration.ofSeconds(3)) < 0 ? Duration.ofSeconds(3) : delay, this::act);
            }
        }
    }


    /**
     * 节点分配任务
     * leader节点选出1个节点触发执行; 非leader节点触发leader
     */
    protected void apportion() { apportion(1); }
    /**
     * 节点分配任务
     * leader节点选出 nodeCount 个节点 "{@link #trigger(Cluster.Node)}"; 非leader节点触发leader
     * @param nodeCount node count
     */
    protected final void apportion(int nodeCount) {
        // The leader throttles to once per aliveTimeout; other nodes wait three times as long.
        final long now = System.currentTimeMillis();
        if (cluster.isMaster()) { // leader节点分配任务
            if (lastApportion != null && now - lastApportion.getTime() < cluster.aliveTimeout().toMillis()) return;
            lastApportion = new Date();
            // With nodeCount 2, the first idle node drops the count to 1 and returns true, the
            // second drops it to 0 and returns false; busy nodes return true without counting.
            AtomicInteger _count = new AtomicInteger(nodeCount);
            cluster.other(Duration.ofSeconds(10), node -> {
                if (isActing(node)) return true; // 该节点正在执行actor
                //其他节点触发. 进行抢占调度
                trigger(node);
                return _count.decrementAndGet() > 0;
            });
        } else { // 非leader节点去 触发 leader
            if (lastApportion != null && now - lastApportion.getTime() < cluster.aliveTimeout().toMillis() * 3) return;
            lastApportion = new Date();
            Cluster.Node master = cluster.master();
            if (isActing(master)) return; // leader节点正在执行actor
            trigger(master);
        }
    }


    /**
     * 触发另外节点执行
     * @param node 要触发的节点
     */
    protected final void trigger(Cluster.Node node) {
        // A node never sends a trigger to itself.
        if (Objects.equals(cluster.me.getId(), node.getId())) return; // 如果节点是自己忽略
        // GET to the node's /actor/{key}/trigger path, sending this node's id as from.
        Util.http(node.urlPrefix() + "/actor/" + key() + "/trigger").param("from", cluster.me.getId())
                .debug().get();
    }
    /**
     * 接收其他节点的触发: 路径中的 key 是本actor才执行 (同路径有多个actor, 不排他, 无返回值不覆盖结果)
     */
    @EL(ns = "http", path = "/actor/{key}/trigger", op = "get", exclusive = false)
    void triggered(String key) { if (key().equals(key)) act(); }


    /**
     * 判断指定节点是否正在执行该actor
     * @param node cluster node
     * @return true: 正在执行
     */
    protected boolean isActing(Cluster.Node node) {
        // Reads the node's runtime entry "key:parallel"; a null result or a value of 0 or less
        // counts as not acting.
        Integer parallel = Util.to(node.runtime.get(key() + ":parallel"), Integer.class);
        return parallel != null && parallel > 0;
    }


    public boolean isEnabled() {
        // Enabled unless the enabled setting is false.
        return getBoolean("enabled", true);
    }


    protected boolean isSched() {
        // Scheduled triggering is off unless the sched setting is true.
        return getBoolean("sched", false);
    }
}
