/*
 * Tests Actor subclasses registered as sources on a started App. Each test builds Worker instances
 * that record their messages and timestamps, starts one or two Apps through AppTest.start with
 * settings keyed by the actor's key, and polls with waitFor until the expected runs appear. The
 * cases cover one-at-a-time ordered delivery, holding messages while an actor is disabled, after
 * keeping the earliest pending run, the fixedDelay, cron and nextTime triggers with an exclude
 * window, and two nodes where work goes to the peer and only the master fires scheduled runs. Each
 * test stops its Apps in finally.
 */
package cn.solrilin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

/**
 * Actors added as sources: messages one at a time, triggers read from settings, apportion between two nodes.
 */
public class ActorTest {

    /** Records each doAct ("null" for a bare act) and its time; "hold" waits for {@link #hold}. */
    public static class Worker extends Actor<String> {
        final String k;
        final List<String> got = new CopyOnWriteArrayList<>();
        final List<Long> times = new CopyOnWriteArrayList<>();
        final AtomicInteger running = new AtomicInteger(), maxRunning = new AtomicInteger();
        final CountDownLatch hold = new CountDownLatch(1);
        /** Bumped by the sched.nextTime script (bound as ATTR). */
        public final AtomicInteger scripted = new AtomicInteger();

        Worker(String k) { this.k = k; }

        @Override
        public String key() { return k; }

        @Override
        protected void doAct(String msg) {
            // Counts concurrent doAct calls and keeps the peak, so a maxRunning above 1 would show
            // overlapping runs.
            maxRunning.accumulateAndGet(running.incrementAndGet(), Math::max);
            try {
                // String.valueOf turns the null message of a bare act into "null".
                got.add(String.valueOf(msg));
                times.add(System.currentTimeMillis());
                // A "hold" message blocks for up to 5 s until the test counts down, keeping the
                // actor busy while more messages queue; every other message takes 20 ms.
                if ("hold".equals(msg)) hold.await(5, TimeUnit.SECONDS);
                else Thread.sleep(20);
            } catch (InterruptedException ex) {
                // Restores the interrupt flag so the actor's thread still sees it.
                Thread.currentThread().interrupt();
            } finally {
                running.decrementAndGet();
            }
        }
    }

    static boolean waitFor(long ms, BooleanSupplier done) throws InterruptedException {
        // Polls every 50 ms and returns false once ms has passed without done becoming true.
        for (long end = System.currentTimeMillis() + ms; !done.getAsBoolean(); Thread.sleep(50)) {
            if (System.currentTimeMillis() > end) return false;
        }
        return true;
    }


    @Test
    void actRunsOneMessageAtATimeInOrderAndBareActsCollapse() throws Exception {
        Worker w = new Worker("worker");
        App app = AppTest.start(Collections.emptyMap(), w);
        try {
            w.act("hold");
            // Waits until the hold message is actually running before queuing the rest.
            assertTrue(waitFor(2000, () -> w.running.get() == 1));
            for (int i = 0; i < 5; i++) w.act(); // the head is the marker after the first: one run
            w.act("a");
            w.act("b");
            w.hold.countDown();
            assertTrue(waitFor(3000, () -> w.got.contains("b")));
            // Order is kept, and the five bare acts produced a single "null" run.
            assertEquals(List.of("hold", "null", "a", "b"), w.got);
            assertEquals(1, w.maxRunning.get());
        } finally {
            app.stop();
        }
    }


    @Test
    void disabledActorHoldsMessagesUntilEnabled() throws Exception {
        Worker w = new Worker("quiet");
        // quiet.enabled=false starts the actor disabled.
        App app = AppTest.start(Map.of("quiet.enabled", "false"), w);
        try {
            w.act("a");
            w.act("b");
            // Leaves time for any wrong run to happen before checking that nothing ran.
            Thread.sleep(300);
            assertEquals(List.of(), w.got);
            // Enabling through setAttr releases the held a and b, which run before c and in order.
            w.setAttr("enabled", "true");
            w.act("c");
            assertTrue(waitFor(2000, () -> w.got.size() == 3));
            assertEquals(List.of("a", "b", "c"), w.got);
        } finally {
            app.stop();
        }
    }


    @Test
    void afterKeepsTheEarliestPendingRun() throws Exception {
        Worker w = new Worker("later");
        App app = AppTest.start(Collections.emptyMap(), w);
        try {
            w.after(Duration.ofMillis(200));
            w.after(Duration.ofSeconds(60)); // later: kept the 200 ms run
            assertTrue(waitFor(2000, () -> w.got.size() == 1));
            w.after(Duration.ofSeconds(60));
            w.after(Duration.ofMillis(100)); // sooner: replaces it, at 3 s at the least
            assertTrue(waitFor(5000, () -> w.got.size() == 2));
            // 2900 rather than 3000 allows 100 ms of timer slack between the two recorded times.
            assertTrue(w.times.get(1) - w.times.get(0) >= 2900);
        } finally {
            app.stop();
        }
    }


    @Test
    void triggersFireByFixedDelayCronAndNextTimeButNotInExclude() throws Exception {
        DateTimeFormatter hm = DateTimeFormatter.ofPattern("H:mm");
        Map<String, String> s = new HashMap<>();
        s.put("cluster.heartbeat", "1~2"); // first fire after 2 s
        s.put("tick.sched", "true");
        s.put("tick.sched.fixedDelay", "1s");
        s.put("cronned.sched", "true");
        s.put("cronned.sched.cron", "*/2 * * * * ?"); // from 10 s on
        s.put("scripted.sched", "true");
        s.put("scripted.sched.nextTime", "ATTR.scripted.incrementAndGet(); new Date(System.currentTimeMillis() + 300)"); // from 20 s on
        s.put("excluded.sched", "true");
        s.put("excluded.sched.fixedDelay", "1s");
        // The exclude window runs from an hour ago to an hour ahead, so it covers the whole test
        // and the excluded actor's fixedDelay trigger must never fire.
        s.put("excluded.exclude", LocalTime.now().minusHours(1).format(hm) + "~" + LocalTime.now().plusHours(1).format(hm));
        Worker tick = new Worker("tick"), cronned = new Worker("cronned"), scripted = new Worker("scripted"), excluded = new Worker("excluded");
        App app = AppTest.start(s, tick, cronned, scripted, excluded);
        try {
            // Waits on the scripted trigger, which starts last; the other counts are checked once
            // it has fired three times.
            assertTrue(waitFor(40_000, () -> scripted.got.size() >= 3));
            // The nextTime script was evaluated at least twice, each time incrementing the bound
            // counter.
            assertTrue(scripted.scripted.get() >= 2);
            assertTrue(tick.got.size() >= 10);
            assertTrue(cronned.got.size() >= 2);
            assertEquals(0, cronned.times.get(1) / 1000 % 2); // on the expression, after the first fire
            assertEquals(List.of(), excluded.got);
        } finally {
            app.stop();
        }
    }


    @Test
    void masterApportionsToThePeerAndOnlyTheMasterFires() throws Exception {
        int portA = AppTest.freePort();
        Map<String, String> s = new HashMap<>();
        s.put("app.name", "actor-test");
        s.put("cluster.heartbeat", "1~2");
        // Both Apps detect through A's address, so B joins the cluster through A.
        s.put("cluster.detect", "http://127.0.0.1:" + portA);
        s.put("tick.sched", "true");
        s.put("tick.sched.fixedDelay", "1s");
        Worker workerA = new Worker("worker"), tickA = new Worker("tick"), workerB = new Worker("worker"), tickB = new Worker("tick");
        Map<String, String> sa = new HashMap<>(s);
        // Only A listens on portA; B gets a free port from AppTest.start.
        sa.put("XNet.listen", "127.0.0.1:" + portA);
        App a = AppTest.start(sa, workerA, tickA), b = null;
        try {
            b = AppTest.start(s, workerB, tickB);
            // Waits until A sees exactly one other node before apportioning.
            assertTrue(waitFor(5000, () -> a.bean(Cluster.class).other().count() == 1));
            // Apportioning from A hands the run to B's worker of the same key, so A's worker
            // records nothing.
            workerA.apportion();
            assertTrue(waitFor(3000, () -> workerB.got.size() == 1));
            assertEquals(List.of(), workerA.got);
            assertTrue(waitFor(8000, () -> tickA.got.size() >= 3));
            assertEquals(List.of(), tickB.got); // B is not master
        } finally {
            if (b != null) b.stop();
            a.stop();
        }
    }
}
