package cn.solrilin;

import java.time.Duration;
import java.util.Deque;
import java.util.LinkedList;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

@Bean
public class Semaphorer extends BeanTpl {
    /**
     * Per key, a queue of holders. The last one reflects the current permits, and older ones
     * remain until their permits have all been released.
     */
    final Map<String, Deque<Holder>> semaphores = new ConcurrentHashMap<>();


    /**
     * 控制并发量
     * @param key 控制业务 Key
     * @param permits 并发量, 为 0 时不会执行 fn, 小于 0 时不限制
     * @param timeout 获取许可的超时时长, null 或小于 0 时一直等待
     * @param fn 业务回调函数
     */
    public void arrange(String key, int permits, Runnable fn) throws Exception { arrange(key, permits, null, fn); }
    public void arrange(String key, int permits, Duration timeout, Runnable fn) throws Exception {
        Holder holder = getOrCreate(key, permits);
        // A permits value of 0 disables the key. A negative value gives a holder with no
        // semaphore, so there is no limit.
        if (holder.permits == 0) { // 禁止调用
            log.info("({})禁止调用", key);
            return;
        }
        if (holder.semaphore != null) {
            if (timeout == null || timeout.toMillis() < 0) {
                holder.semaphore.acquire();
            } else {
                // A zero timeout still waits 10 ms rather than failing immediately.
                if (timeout.toMillis() == 0) {
                    // 默认10毫秒
                    if (!holder.semaphore.tryAcquire(10, TimeUnit.MILLISECONDS)) throw new RuntimeException("("+ key +")忙，稍后重试");
                } else {
                    if (!holder.semaphore.tryAcquire(timeout.toMillis(), TimeUnit.MILLISECONDS)) throw new RuntimeException("("+ key +")忙，稍后重试");
                }
            }
        }
        try {
            fn.run();
        } finally {
            // Releases to the same holder it acquired from, even if permits changed in the
            // meantime.
            if (holder.semaphore != null) holder.semaphore.release();
        }
    }


    /**
     * 获取或创建 key 对应的当前信号量
     * @param key 控制业务 Key
     * @param permits 并发量
     * @return 最新的 {@link Holder}
     */
    Holder getOrCreate(String key, int permits) {
        Deque<Holder> holders = semaphores.get(key);
        if (holders == null) {
            synchronized (semaphores) {
                holders = semaphores.get(key);
                // double check
                if (holders == null) {
                    holders = new LinkedList<>();
                    // The semaphore is fair, so waiters acquire in arrival order.
                    if (permits < 1) holders.offerLast(new Holder(null, permits));
                    else holders.offerLast(new Holder(new Semaphore(permits, true), permits));
                    semaphores.put(key, holders);
                }
            }
        }
        // 配置变化后调整
        synchronized (holders) {
            // At most one old holder is dropped per call: one without a semaphore at once, one with
            // a semaphore only after all of its permits have been returned.
            if (holders.size() > 1) { // 如果旧信号量处理完了则删除
                Holder first = holders.peekFirst();
                if (first.semaphore == null || first.semaphore.availablePermits() >= first.permits) {
                    holders.removeFirst();
                }
            }

            Holder last = holders.peekLast();
            // When the permits change from 5 to 3, callers on the old holder finish there while
            // new callers use the new one, so up to 8 may run during the switch.
            if (!Objects.equals(last.permits, permits)) {
                log.info("{}, {}->{}, {}", key, last.permits, permits, holders.size());
                if (permits < 1) holders.offerLast(new Holder(null, permits));
                else holders.offerLast(new Holder(new Semaphore(permits, true), permits));
            }
            return holders.peekLast();
        }
    }

    static class Holder {
        /**
         * 信号量
         */
        final Semaphore semaphore;
        /**
         * 配置的并发量
         */
        final Integer permits;
        Holder(Semaphore semaphore, Integer permits) { this.semaphore = semaphore; this.permits = permits; }
    }
}
