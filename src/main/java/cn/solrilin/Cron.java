package cn.solrilin;

import org.quartz.CronExpression;

import java.text.ParseException;
import java.util.Date;

/**
 * cron 表达式(带秒, quartz 格式). 例: "0 0/5 * * * ?"
 */
public class Cron {
    final CronExpression exp;

    /**
     * @param exp cron 表达式
     * @throws IllegalArgumentException 表达式不正确
     */
    public Cron(String exp) {
        if (exp == null || exp.isEmpty()) throw new IllegalArgumentException("Param exp required");
        try { this.exp = new CronExpression(exp.trim()); }
        catch (ParseException ex) { throw new IllegalArgumentException("Invalid cron: " + exp + ", " + ex.getMessage(), ex); }
    }

    /**
     * 下一次执行时间
     */
    public Date next() { return next(new Date()); }

    /**
     * 指定时间之后的下一次执行时间
     * @return null: 没有下一次
     */
    public Date next(Date after) { return exp.getNextValidTimeAfter(after); }
}
