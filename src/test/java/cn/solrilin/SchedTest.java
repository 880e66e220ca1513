/*
 * Tests the scheduler, the per-key permit limiter and the per-second counter. Most tests start an
 * App with an empty config, take the bean they need, and hand it Runs tasks that record how often
 * they ran and how many overlapped. They then poll with waitFor, and the finally block stops the
 * app. Job adds an EP listener whose annotation sets parallel to 1, and the Counter test needs no
 * App.
 */
package cn.solrilin;

import static cn.solrilin.ActorTest.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

/**
 * Sched, Semaphorer (through the beans App makes, and EP's async parallel listeners) and Counter.
 */
public class SchedTest {

    /** Counts runs and the most that ran at once; each run takes ms. */
    static class Runs implements Runnable {
        /**
         * count is total runs, running is how many are inside run() right now, and max is the peak
         * of running that the tests use to prove or rule out overlap.
         */
        final AtomicInteger count = new AtomicInteger(), running = new AtomicInteger(), max = new AtomicInteger();
        final long ms;
        Runs(long ms) { this.ms = ms; }

        public void run() {
            count.incrementAndGet();
            // The peak is taken from the value after increment, so two overlapping runs push
            // running to 2 and max becomes 2.
            max.accumulateAndGet(running.incrementAndGet(), Math::max);
            // The finally block decrements even after an interrupt, so running drops back to 0,
            // which several tests wait for.
            try { Thread.sleep(ms); } catch (InterruptedException ex) { Thread.currentThread().interrupt(); }
            finally { running.decrementAndGet(); }
        }
    }

    public static class Job {
        final Runs runs = new Runs(50);

        /**
         * Four fires of job/run must never overlap, with max staying 1, even though the listener
         * is async.
         */
        @EL(ns = "job", path = "run", async = true, parallel = 1)
        void run() { runs.run(); }
    }


    @Test
    void afterTimeAndCronRun() throws Exception {
        App app = AppTest.start(Collections.emptyMap());
        try {
            Sched sched = app.bean(Sched.class);
            Runs after = new Runs(0), past = new Runs(0), cron = new Runs(0);
            long start = System.currentTimeMillis();
            sched.after(Duration.ofMillis(300), after);
            // The date is a minute in the past, yet the test expects it to run once within a
            // second rather than be skipped.
            sched.time(new Date(start - 60_000), past);
            // The supplier plays the same role as in the fixedDelay test: once it holds, no more
            // runs are expected.
            sched.cron("*/1 * * * * ?", cron, () -> cron.count.get() >= 2);
            assertTrue(waitFor(1000, () -> past.count.get() == 1));
            assertTrue(waitFor(2000, () -> after.count.get() == 1));
            assertTrue(System.currentTimeMillis() - start >= 300);
            assertTrue(waitFor(4000, () -> cron.count.get() >= 2));
        } finally {
            app.stop();
        }
    }


    @Test
    void fixedDelayNeverOverlapsAndFixedRateDoesNotWait() throws Exception {
        App app = AppTest.start(Collections.emptyMap());
        try {
            Sched sched = app.bean(Sched.class);
            Runs delay = new Runs(100), rate = new Runs(300);
            // Each 100 ms run is followed by a 10 ms delay, and the schedule should end after the
            // fourth run.
            sched.fixedDelay(Duration.ofMillis(10), null, delay, () -> delay.count.get() >= 4);
            sched.fixedRate(Duration.ofMillis(50), null, rate, () -> rate.count.get() >= 3);
            assertTrue(waitFor(3000, () -> delay.count.get() == 4 && delay.running.get() == 0));
            // This extra 200 ms shows that no fifth run starts after the condition became true.
            Thread.sleep(200);
            assertEquals(4, delay.count.get());
            assertEquals(1, delay.max.get());
            assertTrue(waitFor(2000, () -> rate.count.get() >= 3));
            // Runs take 300 ms at a 50 ms rate, so a peak above 1 shows that fixed rate starts
            // runs without waiting for the previous one.
            assertTrue(rate.max.get() > 1);
        } finally {
            app.stop();
        }
    }


    @Test
    void dynDelayAndDynRateEndOnANullDate() throws Exception {
        App app = AppTest.start(Collections.emptyMap());
        try {
            Sched sched = app.bean(Sched.class);
            Runs delay = new Runs(0), rate = new Runs(0);
            AtomicInteger delayAsks = new AtomicInteger(), rateAsks = new AtomicInteger();
            // The first two asks give a date 50 ms ahead and the third gives null. The test
            // expects three runs in all and none after the null.
            sched.dynDelay(() -> delayAsks.incrementAndGet() < 3 ? new Date(System.currentTimeMillis() + 50) : null, delay);
            sched.dynRate(() -> rateAsks.incrementAndGet() < 3 ? new Date(System.currentTimeMillis() + 50) : null, Duration.ofMillis(10), rate);
            assertTrue(waitFor(2000, () -> delay.count.get() == 3 && rate.count.get() == 3));
            Thread.sleep(300);
            assertEquals(3, delay.count.get());
            assertEquals(3, rate.count.get());
        } finally {
            app.stop();
        }
    }


    @Test
    void stoppingCancelsWhatIsPending() throws Exception {
        App app = AppTest.start(Collections.emptyMap());
        try {
            Sched sched = app.bean(Sched.class);
            Runs after = new Runs(0), delay = new Runs(0), running = new Runs(300);
            sched.after(Duration.ofMillis(500), after);
            sched.fixedDelay(Duration.ofMillis(500), Duration.ofMillis(500), delay);
            sched.fixedDelay(Duration.ofMillis(10), running);
            assertTrue(waitFor(1000, () -> running.running.get() == 1));
            // Firing sys/stopping must cancel the pending after and fixedDelay tasks. The run
            // already in progress finishes, but no second one starts in the 800 ms that follow.
            app.ep().fire(new EC("sys", "stopping"));
            Thread.sleep(800);
            assertEquals(0, after.count.get());
            assertEquals(0, delay.count.get());
            assertEquals(1, running.count.get());
        } finally {
            app.stop();
        }
    }


    @Test
    void arrangeLimitsRefusesOrLetsAllRunPerKey() throws Exception {
        App app = AppTest.start(Collections.emptyMap());
        try {
            Semaphorer sem = app.bean(Semaphorer.class);
            Runs two = new Runs(100), zero = new Runs(0);
            CountDownLatch together = new CountDownLatch(3);
            List<Thread> ts = new ArrayList<>();
            // Six callers share key "two" with 2 permits and give no timeout. All six run, but
            // never more than two at once.
            for (int i = 0; i < 6; i++) ts.add(new Thread(() -> { try { sem.arrange("two", 2, two); } catch (Exception ex) { throw new RuntimeException(ex); } }));
            for (int i = 0; i < 3; i++) ts.add(new Thread(() -> {
                // With -1 permits the three callers are not limited. The latch reaches 0 only if
                // all three are inside together; otherwise each waits up to 2 s.
                try { sem.arrange("free", -1, () -> { together.countDown(); try { together.await(2, TimeUnit.SECONDS); } catch (InterruptedException ex) { } }); }
                catch (Exception ex) { throw new RuntimeException(ex); }
            }));
            ts.forEach(Thread::start);
            for (Thread t : ts) t.join(5000);
            assertEquals(6, two.count.get());
            assertEquals(2, two.max.get());
            assertEquals(0, together.getCount()); // all three inside at once
            // With 0 permits, arrange returns without running the task.
            sem.arrange("zero", 0, zero);
            assertEquals(0, zero.count.get());
        } finally {
            app.stop();
        }
    }


    @Test
    void arrangeTimesOutBusyAndFollowsAChangeOfPermits() throws Exception {
        App app = AppTest.start(Collections.emptyMap());
        try {
            Semaphorer sem = app.bean(Semaphorer.class);
            CountDownLatch inside = new CountDownLatch(1), release = new CountDownLatch(1);
            Thread holder = new Thread(() -> {
                try { sem.arrange("k", 1, () -> { inside.countDown(); try { release.await(5, TimeUnit.SECONDS); } catch (InterruptedException ex) { } }); }
                catch (Exception ex) { throw new RuntimeException(ex); }
            });
            holder.start();
            assertTrue(inside.await(2, TimeUnit.SECONDS));
            Runs late = new Runs(0), more = new Runs(0);
            // One permit is held by holder, so a 100 ms timeout ends in an exception and late
            // never runs.
            RuntimeException busy = assertThrows(RuntimeException.class, () -> sem.arrange("k", 1, Duration.ofMillis(100), late));
            assertTrue(busy.getMessage().contains("忙"));
            assertEquals(0, late.count.get());
            // The same key is now asked with 2 permits, and the task runs beside the holder. The
            // limit follows the permit count of the latest call.
            sem.arrange("k", 2, Duration.ofMillis(100), more); // 2 permits now: runs beside the holder
            assertEquals(1, more.count.get());
            // Lets holder leave arrange so the join can finish.
            release.countDown();
            holder.join(2000);
        } finally {
            app.stop();
        }
    }


    @Test
    void epRunsAnAsyncParallelListenerThroughTheLimit() throws Exception {
        Job job = new Job();
        App app = AppTest.start(Collections.emptyMap(), job);
        try {
            for (int i = 0; i < 4; i++) app.ep().fire(new EC("job", "run"));
            assertTrue(waitFor(3000, () -> job.runs.count.get() == 4 && job.runs.running.get() == 0));
            assertEquals(1, job.runs.max.get());
        } finally {
            app.stop();
        }
    }


    @Test
    void firstIncrementInANewBucketHandsOverTheFinishedOne() throws Exception {
        List<String> done = new CopyOnWriteArrayList<>();
        // Waits until 50 ms into the next second. At 12:00:00.700 this sleeps 350 ms to
        // 12:00:01.050, so the three increments share one bucket.
        Thread.sleep(1050 - System.currentTimeMillis() % 1000); // early in a second
        // Buckets are labelled by the formatted time, and the callback receives a finished
        // bucket's label and its count.
        Counter c = new Counter("HH:mm:ss", (time, count) -> done.add(time + "=" + count.sum()));
        String first = new SimpleDateFormat("HH:mm:ss").format(new Date());
        for (int i = 0; i < 3; i++) c.increment();
        // Nothing is handed over while increments stay in the first bucket.
        assertEquals(List.of(), done);
        Thread.sleep(1050 - System.currentTimeMillis() % 1000); // the next second
        c.increment();
        c.increment();
        // The first increment of the new second hands over the old bucket with 3. The second
        // increment adds nothing to done.
        assertEquals(List.of(first + "=3"), done);
    }
}
