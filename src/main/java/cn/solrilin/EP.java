/*
 * Keeps, per namespace, a sorted doubly linked chain of Listener objects built by reflection from
 * @EL methods, and fires EC events through them. A walk covers the event's namespace; synchronous
 * listeners run on the calling thread, an async one moves the rest of the walk onto app.exec(),
 * and a listener holding an ER pauses it until ER.end calls resume. When the chain is exhausted,
 * ns + ":last" listeners run and the event is marked finished; a throwing listener first diverts
 * to ns + ":error". Firing an event that is already running only runs matching listeners and
 * restores its state.
 */
package cn.solrilin;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 事件中心: 注册 {@link EL} 监听器, 触发事件
 */
public class EP implements IAttr {
    protected static final Logger log = LoggerFactory.getLogger(EP.class);
    final App app;
    /**
     * 命名空间 -> 监听器链表头, 链表按 {@link Listener#compareTo(Listener)} 排序
     */
    final Map<String, Listener> chain = new ConcurrentHashMap<>();
    /**
     * 排队等待异步监听器执行的事件
     */
    final Queue<EC> waiting = new ConcurrentLinkedQueue<>();


    EP(App app) { this.app = app; }


    /**
     * Attributes of the EP are read under the "ep." prefix, e.g. ep.x.
     */
    @Override
    public String key() { return "ep"; }


    @Override
    public Object getAttr(String k) {
        Ref<Object> ref = app.env().get(key() + "." + k);
        return ref == null ? null : ref.value();
    }


    /**
     * 路径正规化: "/a/b/c/", "a/b/c" -> "/a/b/c"
     */
    public static String normalize(String path) {
        if (path == null) return null;
        // Empty segments are dropped, so "" gives "/" and "a//b/" gives "/a/b"; a null path stays
        // null.
        return "/" + Arrays.stream(path.split("/")).filter(s -> !s.isEmpty()).collect(Collectors.joining("/"));
    }


    /**
     * 注册 src 及其父类中所有 {@link EL} 方法为监听器
     */
    public EP register(final Object src) {
        EL _srcEl = null;
        // Takes the @EL from the nearest annotated class in the hierarchy, which becomes the
        // default for every method.
        for (Class<?> c = src.getClass(); c != null && _srcEl == null; c = c.getSuperclass()) _srcEl = c.getAnnotation(EL.class);
        final EL srcEl = _srcEl;
        // The key is the name plus parameter types, and subclasses are scanned first, so an
        // overriding method is registered and its overridden version skipped.
        Set<String> seen = new HashSet<>(); // 子类覆盖的方法只注册一次
        for (Class<?> c = src.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (final Method m : c.getDeclaredMethods()) {
                final EL el = m.getAnnotation(EL.class);
                if (el == null || !seen.add(m.getName() + Arrays.toString(m.getParameterTypes()))) continue;
                // Method onProperty wins over the class value; a method that fails the check is
                // not registered, and the check is done once here.
                if (!onProperty(el.onProperty().length > 0 ? el.onProperty() : (srcEl == null ? new String[0] : srcEl.onProperty()))) continue;
                m.setAccessible(true);
                String ns = !el.ns().isEmpty() ? el.ns() : (srcEl == null ? "" : srcEl.ns());
                // 类上的路径作为前缀, 只用于类的命名空间
                boolean prefix = srcEl != null && srcEl.path().length > 0 && (el.ns().isEmpty() || el.ns().equals(srcEl.ns()));
                for (String p : el.path().length > 0 ? el.path() : new String[] {m.getName()}) {
                    // Class paths and method paths combine pairwise: class {"/a","/b"} and method
                    // {"x"} give /a/x and /b/x, and a method without paths uses its own name.
                    for (String pre : prefix ? srcEl.path() : new String[] {""}) {
                        // Each Listener is an anonymous subclass that exposes the method, its
                        // annotation, the source object and the class annotation.
                        add(new Listener(ns, normalize(pre + "/" + p), el.filter(), set(el.op(), srcEl == null ? null : srcEl.op()),
                            set(el.consume(), srcEl == null ? null : srcEl.consume()), set(el.produce(), srcEl == null ? null : srcEl.produce()), this) {
                            @Override public Method method() { return m; }
                            @Override public EL el() { return el; }
                            @Override public Object src() { return src; }
                            @Override public EL srcEl() { return srcEl; }
                        });
                    }
                }
            }
        }
        return this;
    }


    /**
     * 所有属性都有值
     */
    boolean onProperty(String[] names) {
        for (String n : names) {
            // Blank names are skipped, so {""} means no condition.
            if (n == null || n.isEmpty()) continue;
            Ref<Object> ref = app.env().get(n);
            // A property fails when it is missing, null or renders as an empty string.
            if (ref == null || ref.value() == null || ref.value().toString().isEmpty()) return false;
        }
        return true;
    }


    static Set<String> set(String[] arr, String[] def) {
        // The method array wins when it is non-empty, else the class array: ({}, {"get"}) gives
        // {"get"}, ({}, null) gives null. Order is kept and duplicates are removed.
        String[] a = arr.length > 0 || def == null ? arr : def;
        return a.length == 0 ? null : Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(a)));
    }


    /**
     * 按顺序插入监听器链
     */
    synchronized void add(Listener l) {
        // Synchronized so concurrent registrations cannot corrupt the links.
        Listener head = chain.get(l.ns);
        // A listener that sorts before the head becomes the new head of its namespace.
        if (head == null || l.compareTo(head) < 0) {
            l.next = head;
            if (head != null) head.prev = l;
            chain.put(l.ns, l);
        } else {
            Listener p = head;
            while (p.next != null && l.compareTo(p.next) >= 0) p = p.next;
            l.next = p.next; l.prev = p;
            if (p.next != null) p.next.prev = l;
            p.next = l;
        }
        log.debug("Added listener {}:{} -> {}", l.ns, l, l.ref());
    }


    public Object fire(String path) { return fire(new EC("", path)); }


    /**
     * 触发事件. 同步监听器在当前线程执行, 异步监听器在 app.exec() 中执行
     * 本命名空间执行完后执行 ns + ":last" 的监听器, 然后结束事件
     * @return 事件结果 (有异步监听器时为当时的结果)
     */
    public Object fire(EC ec) {
        // A running event means this call comes from inside one of its listeners, so it takes the
        // nested path and does not start a second walk.
        if (ec.running) return nested(ec);
        ec.ep = this;
        ec.running = true;
        if (ec.ns == null) ec.ns = "";
        walk(ec, chain.get(ec.ns.toLowerCase()));
        // With an async listener this is the result at the moment of handoff, not the final
        // result.
        return ec.result;
    }


    /**
     * 从监听器 from 开始(含)匹配并执行
     */
    void walk(final EC ec, Listener from) {
        // Each step asks match for the listener to run next, starting from the current one's
        // successor; null ends the loop.
        for (Listener l = from == null ? null : from.match(ec); l != null; l = l.next == null ? null : l.next.match(ec)) {
            // The rest of the walk moves into an exec task and this thread returns without
            // finishing the event.
            if (l.isAsync()) {
                final Listener _l = l;
                waiting.offer(ec);
                app.exec().execute(() -> {
                    // Without a limit the event leaves the waiting queue as soon as its task
                    // starts; with a limit run removes it.
                    if (_l.parallel() <= 0) waiting.remove(ec); // 限并发的监听器拿到许可后才离开等待
                    if (run(ec, _l)) walk(ec, _l.next);
                });
                return;
            }
            // False means either error has already finished the event or an ER will resume it, so
            // finish must not run here.
            if (!run(ec, l)) return;
        }
        finish(ec);
    }


    /**
     * 执行一个监听器
     * @return true: 继续执行后面的监听器
     */
    boolean run(EC ec, Listener l) {
        // Recorded so nested can restore it after an inner fire.
        ec.listener = l;
        try {
            // A listener with a parallel limit runs through the Semaphorer bean, keyed by its k,
            // with the limit as the permit count.
            if (l.isAsync() && l.parallel() > 0) {
                // The lambda cannot throw, so its failure is stored here and rethrown after
                // arrange returns.
                final Throwable[] err = new Throwable[1];
                try {
                    app.bean(Semaphorer.class).arrange(l.k, l.parallel(), () -> {
                        waiting.remove(ec);
                        try { invoke(ec, l); } catch (Throwable ex) { err[0] = ex; }
                    });
                } finally { waiting.remove(ec); }
                if (err[0] != null) throw err[0];
            } else invoke(ec, l);
        } catch (Throwable ex) {
            // error has already finished the event, so returning false keeps walk from finishing
            // it a second time.
            error(ec, l, ex);
            return false;
        }
        // A listener without auto-end returns false, which stops the walk until its ER calls end.
        return l._autoEnd.get(); // 带 ER 参数的监听器由 ER 结束
    }


    void invoke(EC ec, Listener l) throws Throwable {
        if (l.isLog(0)) log.info("{} -> {}", logStr(ec), l.ref());
        // A fresh ER ties the event to this listener so end resumes after it.
        if (!l._autoEnd.get()) ec.er = new ER(ec, l);
        Object r = l.run(ec);
        // Void methods, and listeners with no method, leave the previous result in place.
        if (l.method() != null && l.method().getReturnType() != void.class) ec.result = r;
        if (l.isLog(1)) log.info("{} <- {}", logStr(ec), r);
    }


    /**
     * {@link ER#end(Object)}: 以 result 结束监听器 l, 继续执行后面的
     */
    void resume(EC ec, Listener l, Object result) {
        // end always sets the result, even for a void listener.
        ec.result = result;
        // Continues on the thread that called end.
        walk(ec, l.next);
    }


    /**
     * 监听器出错: 事件转到 ns + ":error", 异常作为参数, 其返回值为结果
     */
    void error(EC ec, Listener l, Throwable ex) {
        // Logs only when no error listener exists for the namespace; otherwise those listeners are
        // expected to handle it.
        if (!chain.containsKey((ec.ns + ":error").toLowerCase())) log.error("{} {} error", logStr(ec), l.ref(), ex);
        Object[] args = ec.args;
        // The exception becomes the only argument for the error stage, and the original args are
        // restored afterwards.
        ec.args = new Object[] {ex};
        try { stage(ec, ":error"); }
        finally { ec.args = args; }
        finish(ec);
    }


    /**
     * 执行 ns + ":last" 的监听器, 然后结束事件
     */
    void finish(EC ec) {
        stage(ec, ":last");
        // Cleared before the finish hook runs, so the hook sees the event as idle.
        ec.running = false;
        ec.matched();
    }


    /**
     * 同步执行 ns + suffix 命名空间的监听器
     */
    void stage(EC ec, String suffix) {
        // The namespace and cutoff are switched for the stage and restored in finally. A failing
        // stage listener is logged and the rest still run, with no further error stage.
        String ns = ec.ns;
        boolean cut = ec.cutoff;
        ec.ns = ns + suffix;
        ec.cutoff = false;
        try {
            Listener head = chain.get(ec.ns.toLowerCase());
            for (Listener l = head == null ? null : head.match(ec); l != null; l = l.next == null ? null : l.next.match(ec)) {
                try { invoke(ec, l); }
                catch (Throwable ex) { log.error("{} {} error", logStr(ec), l.ref(), ex); }
            }
        } finally {
            ec.ns = ns;
            ec.cutoff = cut;
        }
    }


    /**
     * 事件执行中再次 fire (例: 切换 ns 取 session): 同步执行匹配的监听器, 返回其结果, 不结束事件
     */
    Object nested(EC ec) {
        // Cutoff, result and current listener are saved and restored, so the outer walk is
        // unaffected. The caller gets the inner result while ec.result goes back to its old value,
        // and an inner exception reaches the caller as a RuntimeException.
        boolean cut = ec.cutoff;
        Object result = ec.result;
        Listener hit = ec.listener;
        ec.cutoff = false;
        try {
            Listener head = chain.get(ec.ns.toLowerCase());
            for (Listener l = head == null ? null : head.match(ec); l != null; l = l.next == null ? null : l.next.match(ec)) invoke(ec, l);
            return ec.result;
        } catch (Throwable ex) {
            throw ex instanceof RuntimeException ? (RuntimeException) ex : new RuntimeException(ex);
        } finally {
            ec.cutoff = cut;
            ec.result = result;
            ec.listener = hit;
        }
    }


    /**
     * 事件日志字符串
     */
    public String logStr(EC ec) {
        // With namespace http and op get this gives e.g. "(id)http:get /a".
        return "(" + ec.id() + ")" + ec.ns() + ":" + (ec.op() == null ? "" : ec.op() + " ") + ec.path;
    }
}
