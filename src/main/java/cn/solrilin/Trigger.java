/*
 * Base class for a task whose firing schedule comes from the attributes of an IAttr and whose work
 * is doTrigger(). The constructor picks a strategy by trying fixedDelay, then cron, then a
 * nextTime expression, and loops back when none is set, polling every 10 s, 10 s and 3 min. Each
 * running chain rechecks its attribute before every next run: if the value changed, the strategy
 * is chosen again and the old chain ends by returning null. Errors retry the same strategy after 5
 * min. trigger() skips excluded time ranges and non-master nodes, and skips overlapping runs.
 */
package cn.solrilin;

import java.time.Duration;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Trigger {
    protected static final Logger log = LoggerFactory.getLogger(Trigger.class);
    /** 是否正在触发中 */
    private final AtomicBoolean lock = new AtomicBoolean(false);
    private final IAttr attr;
    private final Sched sched;
    private final Cluster cluster;


    public Trigger(IAttr attr) {
        this.attr = attr;
        this.sched = App.me().bean(Sched.class);
        this.cluster = App.me().bean(Cluster.class);
        // Scheduling starts from the constructor. Every strategy passes cluster.aliveTimeout() as
        // its initial delay, so the first trigger comes no sooner than that.
        this.byFixedDelay();
    }


    /**
     * 间隔触发策略
     */
    private void byFixedDelay() {
        try {
            final Duration delay = attr.getDuration("sched.fixedDelay");
            // No fixedDelay is set, so cron is tried in 10 s; a fixedDelay of 0 ms or less instead
            // re-reads the same attribute after a minute.
            if (delay == null) sched.after(Duration.ofSeconds(10), this::byCron);
            else if (delay.toMillis() < 1) sched.after(Duration.ofMinutes(1), this::byFixedDelay); // 防止属性配置错误后然后再修正
            else {
                sched.dynDelay(() -> {
                    try {
                        // Because dynDelay asks this supplier only after trigger returns, a delay
                        // of 30 s puts the next run 30 s after the previous one finished.
                        if (delay.equals(attr.getDuration("sched.fixedDelay"))) return new Date(System.currentTimeMillis() + delay.toMillis());
                        // 重新获取策略
                        else byFixedDelay();
                    } catch (Exception ex) {
                        log.error("{} fixedDelay next error", attr.key(), ex);
                        sched.after(Duration.ofMinutes(5), this::byFixedDelay);
                    }
                    // Reached when the attribute changed or an error occurred; a new chain has
                    // been set up, and null ends this one.
                    return null;
                }, cluster.aliveTimeout(), this::trigger); // 间隔延迟执行
            }
        } catch (Exception ex) {
            log.error("{} byFixedDelay error.", attr.key(), ex);
            sched.after(Duration.ofMinutes(5), this::byFixedDelay);
        }
    }

    /**
     * 通过 cron表达式触发
     */
    private void byCron() {
        try {
            final String exp = attr.getStr("sched.cron");
            // An empty or absent cron falls through to the nextTime strategy after 10 s.
            if (exp == null || exp.isEmpty()) sched.after(Duration.ofSeconds(10), this::byFn);
            else {
                final Cron cron = new Cron(exp);
                sched.dynRate(() -> {
                    try {
                        // A cron changed in the attributes starts a new cron chain, and this one
                        // ends via the null below.
                        if (exp.equals(attr.getStr("sched.cron"))) return cron.next(new Date());
                        // 重新获取策略
                        else byCron();
                    } catch (Exception ex) {
                        log.error("{} cron next error.", attr.key(), ex);
                        sched.after(Duration.ofMinutes(5), this::byCron);
                    }
                    return null;
                }, cluster.aliveTimeout(), this::trigger);
            }
        } catch (Exception ex) {
            log.error("{} byCron error.", attr.key(), ex);
            sched.after(Duration.ofMinutes(5), this::byCron);
        }
    }

    /**
     * 通过函数方式触发
     */
    private void byFn() {
        try {
            final String nextTime = attr.getStr("sched.nextTime");
            // Without nextTime, control returns to the fixedDelay strategy after 3 min, completing
            // the cycle.
            if (nextTime == null || nextTime.isEmpty()) sched.after(Duration.ofMinutes(3), this::byFixedDelay);
            else {
                // Fixed when the chain is created and passed unchanged to every evaluation of this
                // expression.
                final long tag = System.currentTimeMillis();
                sched.dynDelay(() -> {
                    try {
                        // The expression sees the attributes as ATTR; a result that is not a Date
                        // throws ClassCastException, which is logged and retried in 5 min.
                        if (nextTime.equals(attr.getStr("sched.nextTime"))) return (Date) Util.eval(attr.key() + "schednextTime", tag, nextTime, new HashMap<String, Object>() {{
                            put("ATTR", attr);
                        }});
                        else byFn();
                    } catch (Exception ex) {
                        log.error("{} nextTime error.", attr.key(), ex);
                        sched.after(Duration.ofMinutes(5), this::byFn);
                    }
                    return null;
                }, cluster.aliveTimeout(), this::trigger);
            }
        } catch (Exception ex) {
            log.error("{} byFn error.", attr.key(), ex);
            sched.after(Duration.ofMinutes(5), this::byFn);
        }
    }

    public final void trigger() {
        // Runs in an excluded time range are dropped, not deferred.
        if (Util.inTimeRange(attr.getStr("exclude", ""))) return;
        if (!cluster.isMaster()) return; // 集群模式下, 只master所在节点才触发
        // If the previous doTrigger is still running, this firing is skipped rather than queued.
        if (!lock.compareAndSet(false, true)) return;
        try {
            log.debug("{} trigger.", attr.key());
            doTrigger();
        } catch (Exception ex) {
            log.error("{} trigger error.", attr.key(), ex);
        } finally {
            // Released in finally, so a doTrigger that throws does not block later firings.
            lock.set(false);
        }
    }


    /**
     * 任务的具体执行
     */
    protected abstract void doTrigger();
}
