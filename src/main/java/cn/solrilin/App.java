/*
 * Bootstraps the program and holds its shared services. The constructor builds the property map
 * from classpath app.properties, then working-directory app.properties, then system properties,
 * and each later source overwrites keys from the earlier ones. start() finds @Bean classes next to
 * App, creates them, adds the scheduler and any added sources, injects every object and registers
 * each with the EP. It then fires sys:starting and sys:started, waiting for each to finish. stop()
 * fires sys:stopping once and shuts both pools, and TaskQueue runs the tasks of one name one at a
 * time on the shared exec pool.
 */
package cn.solrilin;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.JarFile;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 程序入口: 属性, bean, 事件中心, 线程池
 */
public class App {
    protected static final Logger log = LoggerFactory.getLogger(App.class);
    /**
     * Assigned in the constructor, so if several App objects are built it points at the last one.
     */
    static volatile App me;
    /**
     * 属性: classpath 的 app.properties, 工作目录的 app.properties, 系统属性 (后者覆盖前者)
     */
    final Map<String, Ref<Object>> env = new ConcurrentHashMap<>();
    /**
     * Created during field initialisation with this App, so the EP can read env when it checks
     * onProperty and getAttr.
     */
    final EP ep = new EP(this);
    /**
     * Both thread factories share this counter, so exec and sched thread names come from one
     * sequence, e.g. exec-1, sched-2, exec-3.
     */
    final AtomicInteger threadNo = new AtomicInteger();
    /**
     * A SynchronousQueue holds no tasks, so each execute either hands the task to an idle thread
     * or starts a new one. The core size is the CPU count, the maximum is unbounded, and extra
     * threads exit after 60 seconds idle.
     */
    final ExecutorService exec = new ThreadPoolExecutor(Runtime.getRuntime().availableProcessors(), Integer.MAX_VALUE, 60, TimeUnit.SECONDS,
        new SynchronousQueue<>(), r -> new Thread(r, "exec-" + threadNo.incrementAndGet()));
    /**
     * Two threads serve every scheduled task; start also adds this pool as a bean so it can be
     * injected.
     */
    final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(2, r -> new Thread(r, "sched-" + threadNo.incrementAndGet()));
    /**
     * 所有 bean 和 source
     */
    final List<Object> beans = new CopyOnWriteArrayList<>();
    /**
     * Filled by addSource and copied into beans when start runs; sources added after that are
     * never injected or registered.
     */
    final List<Object> sources = new LinkedList<>();
    /**
     * One queue per name, created on first use and kept for the life of the App.
     */
    final Map<String, TaskQueue> queues = new ConcurrentHashMap<>();
    /**
     * Lets stop run only once when both the shutdown hook and an explicit call reach it.
     */
    final AtomicBoolean stopped = new AtomicBoolean(false);


    public App() {
        // Published before the properties load, so me() already returns this object while the
        // constructor runs.
        me = this;
        // A missing classpath file gives a null stream and is skipped; read or parse errors abort
        // construction.
        try (InputStream is = App.class.getClassLoader().getResourceAsStream("app.properties")) {
            if (is != null) load(is);
        } catch (Exception ex) { throw new RuntimeException(ex); }
        // Resolved against the working directory; values read here replace those from the
        // classpath file.
        Path local = Paths.get("app.properties");
        if (Files.isRegularFile(local)) {
            try (InputStream is = Files.newInputStream(local)) { load(is); }
            catch (Exception ex) { throw new RuntimeException(ex); }
        }
        // System properties go in last, so a -D setting overrides both files.
        System.getProperties().forEach((k, v) -> env.put(k.toString(), new Ref<>(v)));
        // With no app.id or an empty one, an 11-character id from Util.msID is stored, so id() is
        // set once construction ends.
        if (id() == null || id().isEmpty()) env.put("app.id", new Ref<>(Util.msID(11)));
    }


    /**
     * The stream is read through a UTF-8 reader, not the ISO-8859-1 byte form Properties uses by
     * default. Every key gets a new Ref that replaces any earlier one.
     */
    void load(InputStream is) throws Exception {
        Properties props = new Properties();
        props.load(new InputStreamReader(is, StandardCharsets.UTF_8));
        props.forEach((k, v) -> env.put(k.toString(), new Ref<>(v)));
    }


    public static void main(String[] args) { new App().start(); }


    public static App me() { return me; }


    /**
     * Util.to turns any value into a String with toString; a missing or empty name falls back to
     * "app".
     */
    public String name() {
        String n = Util.to(attr("app.name"), String.class);
        return n == null || n.isEmpty() ? "app" : n;
    }


    public String id() { return Util.to(attr("app.id"), String.class); }


    Object attr(String k) {
        Ref<Object> ref = env.get(k);
        return ref == null ? null : ref.value();
    }


    public Map<String, Ref<Object>> env() { return env; }
    public EP ep() { return ep; }
    public ExecutorService exec() { return exec; }


    /**
     * 添加事件监听源(包含 {@link EL} 方法的对象, 例: Actor), 启动时注入并注册
     */
    public App addSource(Object... sources) {
        for (Object s : sources) if (s != null) this.sources.add(s);
        return this;
    }


    public <T> T bean(Class<T> type) {
        for (Object o : beans) if (type.isInstance(o)) return (T) o;
        return null;
    }


    public <T> T bean(Class<T> type, String key) {
        // Only beans that implement IAttr can match, and their key() must equal key exactly.
        for (Object o : beans) if (type.isInstance(o) && o instanceof IAttr && ((IAttr) o).key().equals(key)) return (T) o;
        return null;
    }


    /**
     * 设置 app 并注入 {@link Inject}, {@link Resource} 属性
     */
    public <T> T inject(T o) {
        // app is set before fields are filled, so a BeanTpl can read its attributes as soon as
        // injection is over.
        if (o instanceof BeanTpl) ((BeanTpl) o).app = this;
        // Walks the class and every superclass up to Object, so private fields declared in parent
        // classes are injected too.
        for (Class<?> c = o.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (!f.isAnnotationPresent(Inject.class) && !f.isAnnotationPresent(Resource.class)) continue;
                // Looks up by the declared field type, taking the first assignable bean. If none
                // is found, the field keeps its current value.
                Object v = bean(f.getType());
                if (v == null) continue;
                try { f.setAccessible(true); f.set(o, v); }
                catch (Exception ex) { throw new RuntimeException(ex); }
            }
        }
        return o;
    }


    /**
     * 同名的任务排队, 一个一个执行
     */
    public TaskQueue queue(String name, Runnable fn) {
        // computeIfAbsent makes racing callers share one queue for a name.
        TaskQueue q = queues.computeIfAbsent(name, TaskQueue::new);
        q.offer(fn);
        return q;
    }


    /**
     * 启动: 创建 bean, 注入, 注册监听器, 触发 sys starting, started
     */
    public synchronized App start() {
        // A non-empty bean list means start has already run. The list is not cleared by stop, so a
        // stopped App cannot start again either.
        if (!beans.isEmpty()) throw new RuntimeException(App.class.getSimpleName() + " is already running");
        for (Class<?> c : beanClasses()) {
            try {
                // Every @Bean class needs a no-arg constructor, private allowed; any failure
                // aborts start.
                Constructor<?> ctor = c.getDeclaredConstructor();
                ctor.setAccessible(true);
                beans.add(ctor.newInstance());
            } catch (Exception ex) { throw new RuntimeException(ex); }
        }
        beans.add(scheduler);
        beans.addAll(sources);
        // Every bean is created before any is injected, so a field can refer to any other bean
        // whatever its creation order.
        beans.forEach(this::inject);
        // Registration follows injection, so the listeners of each bean find their fields filled
        // when events arrive.
        beans.forEach(ep::register);
        // The hook calls stop, which does nothing when stop has already run.
        Runtime.getRuntime().addShutdownHook(new Thread(this::stop, "stop"));
        fire("starting");
        log.info("Started {}({})", name(), id());
        fire("started");
        return this;
    }


    /**
     * 停止: 触发 sys stopping, 结束线程池
     */
    public void stop() {
        // Returns at once if start never ran or the stop flag was already set.
        if (beans.isEmpty() || !stopped.compareAndSet(false, true)) return;
        fire("stopping");
        // shutdownNow interrupts scheduled work, while exec.shutdown lets running tasks finish but
        // rejects new ones.
        scheduler.shutdownNow();
        exec.shutdown();
        log.info("Stopped {}({})", name(), id());
    }


    /**
     * 触发 sys 事件并等它结束
     */
    void fire(String path) {
        // The latch is released by the finish hook, which EC.matched runs at most once when the
        // event ends.
        CountDownLatch latch = new CountDownLatch(1);
        ep.fire(new EC("sys", path).finishHook(ec -> latch.countDown()));
        // If the event never reaches its end, for example a listener holding an ER never calls
        // end, this call blocks. An interrupt restores the thread's flag and returns without
        // waiting.
        try { latch.await(); } catch (InterruptedException ex) { Thread.currentThread().interrupt(); }
    }


    /**
     * 本包中标记了 {@link Bean} 的类
     */
    static List<Class<?>> beanClasses() {
        // The package as a resource path, e.g. cn.solrilin becomes cn/solrilin.
        String pkg = App.class.getPackage().getName().replace('.', '/');
        try {
            // The location is either a classes directory or a jar, and the two branches list class
            // file names differently.
            URL loc = App.class.getProtectionDomain().getCodeSource().getLocation();
            File f = new File(loc.toURI());
            Stream<String> names;
            if (f.isDirectory()) {
                File[] fs = new File(f, pkg).listFiles();
                // In a directory only the package's own folder is listed, not subpackages; a
                // missing folder yields no names.
                names = fs == null ? Stream.empty() : Stream.of(fs).map(File::getName).filter(n -> n.endsWith(".class")).map(n -> pkg + "/" + n);
            } else {
                try (JarFile jar = new JarFile(f)) {
                    // Names are copied into a list first because the jar stream closes together
                    // with the JarFile. Entries in subpackages also pass the prefix test.
                    names = jar.stream().map(e -> e.getName()).filter(n -> n.startsWith(pkg + "/") && n.endsWith(".class")).collect(Collectors.toList()).stream();
                }
            }
            List<Class<?>> ls = new LinkedList<>();
            // Sorting fixes the bean creation order, and with it which bean bean(Class) finds
            // first.
            for (String n : (Iterable<String>) names.sorted()::iterator) {
                // Cuts ".class" (6 characters) and swaps slashes for dots, e.g.
                // cn/solrilin/App$TaskQueue.class becomes cn.solrilin.App$TaskQueue.
                // initialize=false keeps static initialisers from running just for the annotation
                // check.
                Class<?> c = Class.forName(n.substring(0, n.length() - 6).replace('/', '.'), false, App.class.getClassLoader());
                if (c.isAnnotationPresent(Bean.class)) ls.add(c);
            }
            return ls;
        } catch (Exception ex) { throw new RuntimeException(ex); }
    }


    /**
     * 任务队列: 任务一个一个执行
     */
    public class TaskQueue {
        final String name;
        final Deque<Runnable> tasks = new ConcurrentLinkedDeque<>();
        final AtomicBoolean running = new AtomicBoolean(false);
        /**
         * Volatile because each task reads it on an exec thread.
         */
        volatile boolean useLast;

        TaskQueue(String name) { this.name = name; }

        /**
         * true: 只保留最新的等待任务
         */
        public TaskQueue useLast(boolean useLast) { this.useLast = useLast; return this; }

        void offer(Runnable fn) { tasks.offer(fn); trigger(); }

        /**
         * The running flag is taken by compare-and-set, so at most one task of this queue runs at
         * a time; offers that lose the race rely on the finally block to pick up their task.
         */
        void trigger() {
            if (tasks.isEmpty() || !running.compareAndSet(false, true)) return;
            exec.execute(() -> {
                try {
                    // With useLast set, all but the newest waiting task are dropped. With A, B and
                    // C queued, A and B are discarded and C runs.
                    if (useLast) while (tasks.size() > 1) tasks.poll();
                    Runnable fn = tasks.poll();
                    if (fn != null) fn.run();
                } catch (Throwable ex) {
                    // A failing task is logged and does not stop later tasks in the queue.
                    log.error("queue {} error", name, ex);
                } finally {
                    // The flag is released before re-triggering, so the next trigger can claim it.
                    // Each task runs in its own exec submission.
                    running.set(false);
                    trigger();
                }
            });
        }
    }
}
