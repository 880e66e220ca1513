/*
 * Carries one event through EP: namespace, normalised path and its segments, positional args, path
 * variables, result and cutoff flag. It also holds what EP writes while it walks listeners: ep,
 * running, listener and er. matched() runs the finish hook at most once, which is how App.fire
 * learns an event is done. op, contentType, accepts and the three match methods return neutral
 * values here.
 */
package cn.solrilin;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/**
 * 事件上下文
 */
public class EC {
    /**
     * 执行此事件的 ep, fire 时设置
     */
    protected EP ep;
    /**
     * Can be null; EP.fire replaces null with "".
     */
    protected String ns;
    /**
     * 正规化的事件路径
     */
    public final String path;
    /**
     * 路径分段, 与 {@link Listener} 的分段方式一致. "/" -> ["/"]
     */
    final List<String> pieces;
    /**
     * 路径变量
     */
    final Map<String, String> pathToken = new HashMap<>();
    protected Object[] args;
    /**
     * Volatile because async listeners write it from exec threads.
     */
    protected volatile Object result;
    protected volatile boolean cutoff;
    /**
     * 事件正在执行中(用于判断嵌套的 fire)
     */
    volatile boolean running;
    /**
     * 最近执行的本命名空间监听器, 没有则为 null
     */
    volatile Listener listener;
    /**
     * Set by EP.invoke only for a listener that does not end by itself; otherwise it keeps its
     * previous value.
     */
    ER er;
    String id;
    final AtomicBoolean ended = new AtomicBoolean(false);
    Consumer<EC> finishHook;


    public EC(String ns, String path) {
        this.ns = ns;
        // "a//b/" gives path "/a/b" and pieces [a, b].
        this.path = EP.normalize(path);
        this.pieces = "/".equals(this.path) ? Collections.singletonList("/") :
            Arrays.stream(this.path.split("/")).filter(s -> !s.isEmpty()).collect(Collectors.toList());
    }


    public String ns() { return ns; }
    public EC ns(String ns) { this.ns = ns; return this; }


    /**
     * 位置参数
     */
    public Object[] args() { return args; }
    public EC args(Object... args) { this.args = args; return this; }


    /**
     * 按类型取参数: 事件对象自身, 事件结束器
     */
    public <T> T arg(Class<T> type) {
        if (type == null) return null;
        if (type.isInstance(this)) return (T) this;
        // ER comes only from er, so it is null until EP has run a listener that needs one.
        if (ER.class.equals(type)) return (T) er;
        return null;
    }


    /**
     * 按名字取参数: 路径变量
     */
    public Object arg(String name) { return pathToken.get(name); }


    /**
     * Tries the typed lookup first, then converts the path variable; the variable "42" with
     * Integer gives 42.
     */
    public <T> T arg(String name, Class<T> type) {
        T v = arg(type);
        return v != null ? v : Util.to(arg(name), type);
    }


    public String op() { return null; }
    public String contentType() { return null; }
    public List<String> accepts() { return null; }
    public boolean opMatch(boolean match) { return match; }
    public boolean consumeMatch(boolean match) { return match; }
    public boolean produceMatch(boolean match) { return match; }


    /**
     * 中止后面的监听器
     */
    public EC cutoff() { cutoff = true; return this; }
    public boolean isCutoff() { return cutoff; }


    public Object result() { return result; }
    /**
     * Synchronized so two threads asking at once share one lazily made 13-character id.
     */
    public synchronized String id() {
        if (id == null) id = Util.msID(13);
        return id;
    }


    public EC finishHook(Consumer<EC> fn) { this.finishHook = fn; return this; }


    /**
     * 结束事件, 执行一次结束回调
     */
    public void matched() {
        // The compare-and-set lets only the first call run the hook.
        if (!ended.compareAndSet(false, true)) return;
        if (finishHook != null) finishHook.accept(this);
    }


    @Override
    public String toString() { return "(" + id() + ")" + ns + ":" + path; }
}
