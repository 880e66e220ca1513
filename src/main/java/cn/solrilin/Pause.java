/*
 * Records a start time at construction; left() returns the milliseconds remaining until start plus
 * duration, which go negative once that moment has passed.
 */
package cn.solrilin;

import java.time.Duration;

/**
 * 继续悬停的标识对象
 */
public class Pause {
    protected long start = System.currentTimeMillis();
    protected Duration duration;


    public Pause(Duration duration) {
        if (duration == null) throw new NullPointerException("Param duration required");
        this.duration = duration;
    }


    /**
     * Exactly at the deadline, left() is 0, so this is still false.
     */
    public boolean isTimeout() { return left() < 0; }


    /**
     * 剩余时间
     * @return millis
     */
    public long left() { return start + duration.toMillis() - System.currentTimeMillis(); }
}
