/*
 * Schedules one-shot, repeating and cron-driven tasks on an injected ScheduledExecutorService.
 * Every delay goes through after(), which records the future in futures so the sys stopping event
 * can cancel them all, and time() turns an absolute date into an after() delay. The repeating
 * forms wrap fn in a Runnable that reschedules itself from a finally block, so each run arranges
 * the next. A chain ends when its stop condition holds, when its date supplier returns null, or
 * once stop() has been called.
 */
package cn.solrilin;

import java.time.Duration;
import java.util.Date;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/**
 * 任务调度
 */
@Bean
public class Sched extends BeanTpl {
    /**
     * 调度线程池
      */
    @Inject
    ScheduledExecutorService scheduler;
    /**
     * Futures from every after() call, kept so stop() can cancel them; a thread-safe queue matters
     * because after() is called by chains running on pool threads while stop() may be iterating.
     */
    final Queue<ScheduledFuture<?>> futures = new LinkedBlockingQueue<>();
    /**
     * Set by stop(); a chain whose run was already going calls after() again, and gets a cancelled future.
     */
    volatile boolean stopped;


    Sched() { }


    @EL(ns = "sys", path = "stopping", exclusive = false, log = {false, false})
    void stop() {
        // Runs on the sys stopping event. Cancelling with true also interrupts running tasks, and
        // repeating chains end because each next run goes through after(), which cancels it from now on.
        stopped = true;
        // Futures that already finished stay queued until the next after() prunes them, and
        // cancelling them has no effect.
        for (ScheduledFuture<?> f : futures) f.cancel(true);
    }


    /**
     * 创建cron任务
     * @param cron cron表达式
     * @param fn 具体执行任务
     */
    public Sched cron(String cron, Runnable fn) { return cron(cron, fn, null); }
    /**
     * Builds a dynRate chain whose supplier returns the next cron time, or null once stopCondition
     * returns true, which ends the chain. The initial delay is the gap from now to the first cron
     * time, so the first run waits for that time instead of running at once.
     */
    public Sched cron(String exp, Runnable fn, final Supplier<Boolean> stopCondition) {
        if (exp == null || exp.isEmpty()) throw new IllegalArgumentException("Param exp not empty");
        if (fn == null) throw new IllegalArgumentException("Param fn required");
        final Cron cron = new Cron(exp);
        return dynRate(() -> {
            if (stopCondition != null && stopCondition.get()) return null;
            return cron.next();
        }, Duration.ofMillis(cron.next().getTime() - new Date().getTime()), fn);
    }


    /**
     * 某一具体时间执行
     * @param time 对应的时间
     * @param fn 具体任务
     * @return {@link ScheduledFuture}
     */
    public ScheduledFuture<?> time(Date time, Runnable fn) {
        if (time == null) throw new IllegalArgumentException("Param time required");
        if (fn == null) throw new IllegalArgumentException("Param fn required");
        // A time in the past gives a negative delay, which ScheduledExecutorService runs
        // immediately; a time 2000 ms ago schedules with -2000 ms.
        return after(Duration.ofMillis(time.getTime() - System.currentTimeMillis()), fn);
    }


    /**
     * duration 之后执行
     * @param duration 延迟具体时长
     * @param fn 具体执行内容
     * @return {@link ScheduledFuture}
     */
    public ScheduledFuture<?> after(Duration duration, Runnable fn) {
        if (duration == null) throw new IllegalArgumentException("Param duration required");
        if (fn == null) throw new IllegalArgumentException("Param fn required");
        // The scheduled task only calls async(fn), and the returned future belongs to that call.
        ScheduledFuture<?> future = scheduler.schedule(() -> async(fn), duration.toMillis(), TimeUnit.MILLISECONDS);
        futures.offer(future);
        // Pruning on each call limits the queue to pending futures; without it, every finished run
        // of a repeating chain would stay queued.
        futures.removeIf(f -> f.isDone() || f.isCancelled());
        // Checked after the offer, so a stop() whose loop ran before this future was queued still
        // leaves it cancelled.
        if (stopped) future.cancel(true);
        return future;
    }


    /**
     * 间隔 duration 之后执行 (上次执行完再开启下一次任务)
     * @param duration 间隔时长
     * @param initialDelay 首次延迟
     * @param fn 要执行的函数
     * @param stopCondition 停止条件
     * @return this
     */
    public Sched fixedDelay(Duration duration, Duration initialDelay, Runnable fn, Supplier<Boolean> stopCondition) {
        if (duration == null) throw new IllegalArgumentException("Param duration required");
        if (fn == null) throw new IllegalArgumentException("Param fn required");
        // The reschedule sits in a finally inside the async block, so the next wait of duration
        // starts only once fn returns or throws, and an exception from fn does not end the chain.
        Runnable wrapFn = new Runnable() {
            public void run() {
                async(() -> {
                    try {
                        fn.run();
                    } finally {
                        // stopCondition is read after each run; once it is true, no further run is
                        // scheduled.
                        if (stopCondition == null || !stopCondition.get()) {
                            after(duration, this);
                        }
                    }
                });
            }
        };
        // With no initial delay, the first run is started from the caller's thread right away.
        if (initialDelay == null) wrapFn.run();
        else after(initialDelay, wrapFn);
        return this;
    }
    /**
     * The supplier never returns true, so these chains run until stop().
     */
    public Sched fixedDelay(Duration duration, final Duration initialDelay, Runnable fn) { return fixedDelay(duration, initialDelay, fn, () -> false); }
    public Sched fixedDelay(Duration duration, Runnable fn) { return fixedDelay(duration, null, fn); }


    /**
     * 间隔 duration 之后执行 (不等待上次执行完成)
     * @param duration 间隔时长
     * @param initialDelay 首次延迟
     * @param fn 要执行的函数
     * @param stopCondition 停止条件
     * @return this
     */
    public Sched fixedRate(Duration duration, Duration initialDelay, Runnable fn, Supplier<Boolean> stopCondition) {
        if (duration == null) throw new IllegalArgumentException("Param duration required");
        if (fn == null) throw new IllegalArgumentException("Param fn required");
        // The next run is scheduled as soon as async(fn) returns, so the interval counts from each
        // hand-off rather than from fn completing.
        Runnable wrapFn = new Runnable() {
            public void run() {
                try {
                    async(fn);
                } finally {
                    if (stopCondition == null || !stopCondition.get()) {
                        after(duration, this);
                    }
                }
            }
        };
        if (initialDelay == null) wrapFn.run();
        else after(initialDelay, wrapFn);
        return this;
    }
    public Sched fixedRate(final Duration duration, final Duration initialDelay, Runnable fn) { return fixedRate(duration, initialDelay, fn, () -> false); }
    public Sched fixedRate(final Duration duration, Runnable fn) { return fixedRate(duration, null, fn, () -> false); }


    public Sched dynDelay(final Supplier<Date> dateSupplier, Runnable fn) { return dynDelay(dateSupplier, null, fn); }
    public Sched dynDelay(final Supplier<Date> dateSupplier, final Duration initialDelay, Runnable fn) {
        if (dateSupplier == null) throw new IllegalArgumentException("Param dateSupplier required");
        if (fn == null) throw new IllegalArgumentException("Param fn required");
        // Unlike dynRate, fn runs inline before the supplier is asked, so the next date is
        // computed after fn finishes; a throwing fn still reaches the supplier, and a null date
        // ends the chain.
        Runnable wrapFn = new Runnable() {
            public void run() {
                try {
                    fn.run();
                } finally {
                    Date d = dateSupplier.get();
                    if (d != null) {
                        // Each next run goes through time(), so a date that has already passed
                        // runs at once.
                        time(d, this);
                    }
                }
            }
        };
        if (initialDelay == null) wrapFn.run();
        else after(initialDelay, wrapFn);
        return this;
    }
    public Sched dynRate(final Supplier<Date> dateSupplier, Runnable fn) { return dynRate(dateSupplier, null, fn); }
    /**
     * 按动态时间执行
     * @param dateSupplier 日期提供器, 返回 null 不再执行
     * @param initialDelay 首次延迟
     * @param fn 要执行的函数
     * @return this
     */
    public Sched dynRate(final Supplier<Date> dateSupplier, final Duration initialDelay, Runnable fn) {
        if (dateSupplier == null) throw new IllegalArgumentException("Param dateSupplier required");
        if (fn == null) throw new IllegalArgumentException("Param fn required");
        // The supplier is consulted as soon as async(fn) returns, without waiting on fn itself.
        Runnable wrapFn = new Runnable() {
            public void run() {
                try {
                    async(fn);
                } finally {
                    Date d = dateSupplier.get();
                    if (d != null) {
                        time(d, this);
                    }
                }
            }
        };
        if (initialDelay == null) wrapFn.run();
        else after(initialDelay, wrapFn);
        return this;
    }
}
