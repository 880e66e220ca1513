/*
 * Caches the first supplier result with double-checked locking on a volatile flag; clear makes the
 * next get call the supplier again.
 */
package cn.solrilin;

import java.util.function.Supplier;

/**
 * 延迟计算, 只计算一次; clear 后再次计算
 */
public class Lazier<T> implements Supplier<T> {
    final Supplier<T> supplier;
    volatile boolean done;
    /**
     * Written before the volatile done flag, whose write makes it visible; a null result is cached
     * too.
     */
    T value;

    public Lazier(Supplier<T> supplier) {
        if (supplier == null) throw new IllegalArgumentException("Param supplier required");
        this.supplier = supplier;
    }

    @Override
    public T get() {
        if (!done) synchronized (this) {
            if (!done) { value = supplier.get(); done = true; }
        }
        return value;
    }

    public synchronized void clear() { done = false; value = null; }
}
