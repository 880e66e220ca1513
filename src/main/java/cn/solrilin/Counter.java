/*
 * Counts events in time buckets, where a bucket's label is the current time formatted with a
 * pattern. When increment sees a new label, it swaps in a fresh LongAdder and passes the old label
 * and adder to fn. The default constructor uses hourly "MM-dd HH" buckets and logs each finished
 * bucket to the ROOT logger.
 */
package cn.solrilin;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.BiConsumer;

import org.slf4j.LoggerFactory;

/**
 * 计数器
 */
public class Counter {
    /**
     * 统计按时间
     */
    final String countByPattern;
    /**
     * 统计回调. 用于将统计信息存储到其他地方
     */
    final BiConsumer<String, LongAdder> fn;
    /**
     * Label of the current bucket; volatile because increment reads it without holding the lock.
     */
    volatile String time;
    volatile LongAdder la = new LongAdder();


    /**
     * 计数器
     * @param timePattern see {@link SimpleDateFormat}. 用以计算新的一次统计时间
     * @param fn 计数周期完成回调
     */
    public Counter(String timePattern, BiConsumer<String, LongAdder> fn) {
        if (timePattern == null || timePattern.isEmpty()) throw new IllegalArgumentException("timePattern required");
        if (fn == null) throw new IllegalArgumentException("fn required");
        this.countByPattern = timePattern;
        this.fn = fn;
        // The first bucket starts at construction time.
        this.time = new SimpleDateFormat(timePattern).format(new Date());
    }

    public Counter() {
        this("MM-dd HH", (time, count) -> LoggerFactory.getLogger("ROOT").info("{} handle count {}", time, count));
    }

    /**
     * 执行计数
     */
    public void increment() {
        // A new SimpleDateFormat is made on each call because one instance is not thread-safe.
        String _time = new SimpleDateFormat(countByPattern).format(new Date());
        // 如果回调函数完成后到这里, 是否存在计数问题?
        if (!time.equals(_time)) {
            String oldTime = null;
            LongAdder oldLa = null;
            // Double-checked: threads that saw the old label may all get here, but only the first
            // one inside swaps the adder.
            synchronized (this) {
                if (!time.equals(_time)) {
                    oldLa = la;
                    la = new LongAdder();
                    oldTime = time;
                    time = _time;
                }
            }
            // fn runs outside the lock; the first increment in a new hour hands over the finished
            // hour's adder, and the new adder then counts from 1.
            if (oldTime != null) fn.accept(oldTime, oldLa);
        }
        la.increment();
    }
}
