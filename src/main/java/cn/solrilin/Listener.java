/*
 * Models one listener registered on an EP under a normalized namespace and path, with an optional
 * filter flag and ops, consumes and produces sets, plus the path split into Piece segments for
 * fast matching. Pieces with equal text are shared as one instance with listeners already in
 * ep.chain, so match can compare them by identity. Listeners on the same key form a prev/next
 * chain. match walks that chain from this node, checking path pieces and then the op, consume and
 * produce tests, and returns the first hit. compareTo defines the order between listeners. run
 * invokes method() on src() reflectively, binding arguments from ec and defaultArgs(); in this
 * class method(), el(), src() and srcEl() all return null.
 */
package cn.solrilin;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * 监听器模型对象
 */
@SuppressWarnings("Guava")
public class Listener implements Comparable<Listener> {
    /**
     * 从属的 ep 对象
     */
    public final EP              ep;
    /**
     * 同一个 unique id
     * Example:
     * http /a/b/c
     */
    final String k;
    /**
     * 事件命名空间
     * 相同前缀可以作为组
     */
    public final String          ns;
    /**
     * 事件路径 {@link EL#path()}
     * 用于确定唯一事件，经过正规化的唯一路径，即不带 ops, consumes, produces 信息.
     * Example:
     * <pre>
     *      /a/b/c
     * </pre>
     * <b>注</b>: 正规化主要解两类问题(因为 {@link EL#path()} 配置有时会不规范):
     *  <pre>
     *      1. /a/b/c/ /a/b/c -> /a/b/c
     *      2. /a/b/c a/b/c -> /a/b/c
     *  </pre>
     */
    public final String          path;
    /**
     * 过滤监听器标识
     * <br>标识符 <b>filter</b>
     * <br>组成事件唯一标识 {@link #k}
     *  如果为 true, 是一个一切事件的过滤器, 比如安全验证. 忽略 ops, consumes, produces 等特性
     *  的监听器只有一个 {@link EL#path()}. <br>
     * Example:
     *  <pre>
     *      /a/b/c -> /a/**
     *  </pre>
     * <b>注</b>: {@link #filter} 监听器的优先级永远比非 {@link #filter} 监听器高
     */
    public final boolean         filter;
    /**
     * 事件操作类型
     * <br>标识符 <b>ops</b>
     * <br>组成事件唯一标识 {@link #k}
     * <br><b>注</b>: 用于 http 时使用
     * Example:
     * <pre>
     *     get
     * </pre>
     */
    public final Set<String>     ops;
    /**
     * 事件参数类型
     * <br>标识符 <b>consumes</b>
     * <br>组成事件唯一标识 {@link #k}
     * <br><b>注</b>: 用于 http 时使用
     * Example:
     * <pre>
     *     text/plain
     * </pre>
     */
    public final Set<String>     consumes;
    /**
     * 事件返回类型
     * <br>标识符 <b>produces</b>
     * <br>组成事件唯一标识 {@link #k}
     * <br><b>注</b>: 用于 http 时使用
     * Example:
     * <pre>
     *     text/html charset=utf8
     * </pre>
     */
    public final Set<String>     produces;
    /**
     * 快速匹配的监听器 所有的 {@link #path} 部分组成
     */
    final List<Piece>            pieces;
    /**
     * match follows next from the node it is called on, so only this node and the ones after it
     * are tried.
     */
    Listener prev, next; // 链表 多个监听者可以监听同一个ep事件


    public Listener(String path, EP ep) {
        this(null, path, false, null, null, null, ep);
    }
    public Listener(String ns, String path, EP ep) {
        this(ns, path, false, null, null, null, ep);
    }
    public Listener(String ns, String path, boolean filter, EP ep) {
        this(ns, path, filter, null, null, null, ep);
    }
    /**
     * A null or empty path and a null ep are rejected; a null ns becomes "" and is trimmed and
     * lower-cased. The segments are split from the path argument as given, not from the normalized
     * this.path.
     */
    public Listener(String ns, String path, boolean filter, Set<String> ops, Set<String> consumes, Set<String> produces, EP ep) {
        if (path == null || path.isEmpty()) throw new IllegalArgumentException("path required");
        if (ep == null) throw new IllegalArgumentException("ep required");
        this.ep = ep;
        this.ns = Objects.toString(ns, "").trim().toLowerCase();
        this.path = EP.normalize(path);

        // 把 path 分成段,用于快速匹配
        ArrayList<Piece> pieces = new ArrayList<>();
        // "/".split("/") yields an empty array, so the root path is special-cased into a single
        // "/" piece. Otherwise the empty segments that come from leading, trailing or doubled
        // slashes are skipped; for example "/a/{id}/" gives the pieces a and {id}.
        for (String piece : "/".equals(path) ? new String[] {"/"} : path.split("/")) {
            if (piece.isEmpty()) continue;
            boolean has = false;
            // Reuses the Piece instance of any listener already in ep.chain, following each
            // entry's next links, when its text is equal. match relies on this sharing, because it
            // compares pieces with == against its match and nomatch records.
            for (Iterator<Map.Entry<String, Listener>> it = ep.chain.entrySet().iterator(); it.hasNext() && !has;) {
                for (Listener l = it.next().getValue(); !has && l != null; l = l.next) {
                    for (Piece p : l.pieces) {
                        if (!p.piece.equals(piece)) continue;
                        pieces.add(p);
                        has = true;
                        break;
                    }
                }
            }
            // When no other listener has the segment, an equal piece found earlier in this same
            // path is reused.
            if (!has) {
                for (Piece p : pieces) {
                    if (p.piece.equals(piece)) {
                        pieces.add(p);
                        has = true;
                        break;
                    }
                }
            }
            // Only a segment seen nowhere else gets a new Piece, which compiles its pattern once
            // in its constructor.
            if (!has) pieces.add(new Piece(piece));
        }
        pieces.trimToSize();
        // The list is trimmed and then wrapped read-only, since pieces may be shared and read by
        // other listeners' constructors.
        this.pieces = Collections.unmodifiableList(pieces); //shrink pieces

        this.filter = filter;
        // A null set becomes an empty set. A non-null set is wrapped in an unmodifiable view, so
        // later changes to the caller's set still show through.
        this.ops = ops == null ? Collections.emptySet() : Collections.unmodifiableSet(ops);
        this.consumes = consumes == null ? Collections.emptySet() : Collections.unmodifiableSet(consumes);
        this.produces = produces == null ? Collections.emptySet() : Collections.unmodifiableSet(produces);
        // k joins ns and the raw path before normalizing, so listeners with the same path in
        // different namespaces get different keys.
        this.k = EP.normalize(this.ns + "/" + path);
    }


    /**
     * 排序<br>
     * 优先级: <br>
     *          filter [路径层级多->少, 路径字符多->少(不带{}), 路径层级在同一个级别又没有 '{' 排在前]<br>
     *          非 filter [路径层级多->少, 路径匹配字符多->少(不带{}), 路径层级在同一个级别又没有 '{' 排在前, 操作类型:op, 接受类型:consumes.{ops, consumes, produces:  定义越多越优先}]<br>
     */
    @Override public final int compareTo(Listener l) {
        // ================== 优先比较是否是过滤器 ==================
        if ( filter && !l.filter) return -1; //过滤器优先
        // Filters always sort before non-filters, whatever their paths or types.
        if (!filter && l.filter)  return  1;
        int m;

        // ================== 再比较是否先根据路径结构 ==================
        if ((m = pieces.size() - l.pieces.size()) != 0) return filter ? m : -m; //过滤器路径层级少的优先, 非过滤器路径层级多的优先
        else {
            Iterator<Piece> it1 = pieces.iterator();
            Iterator<Piece> it2 = l.pieces.iterator();
            while (it1.hasNext()) {
                Piece p1 = it1.next(), p2 = it2.next();
                // "/" only ever appears as a sole piece, so two root listeners leave the loop here
                // and go on to the ops, consumes, produces and order checks. A single root piece
                // sorts first for filters and last for non-filters.
                if ("/".equals(p1.piece) && "/".equals(p2.piece)) break;
                if ("/".equals(p1.piece)) return filter ? -1 :  1;
                if ("/".equals(p2.piece)) return filter ?  1 : -1;
                // At the same position, a literal piece (pattern null) sorts before a templated
                // one.
                if (p1.pattern == null && p2.pattern != null) return -1;
                if (p1.pattern != null && p2.pattern == null) return  1;
                if (p1.pattern != null && p2.pattern != null) {
                    //先比较去{} piece 个数
                    if ((m = (p1.parts.size() - p1.varNames.size()) - (p2.parts.size() - p2.varNames.size())) != 0) return -m;
                    Iterator<String> _it1 = p1.parts.iterator();
                    Iterator<String> _it2 = p2.parts.iterator();
                    // Walking the parts side by side, the first position where only one side is a
                    // variable decides, and the literal side wins.
                    while (_it1.hasNext() && _it2.hasNext()) { //再比较是否有 '{' 包围
                        String v1 = _it1.next();
                        String v2 = _it2.next();
                        if (!v1.contains("{") &&  v2.contains("{")) return -1;
                        if ( v1.contains("{") && !v2.contains("{")) return  1;
                    }
                    // Fewer variables sort first, then longer joined literal text. If all of these
                    // tie, the loop moves on to the next piece.
                    if (p1.varNames.size() < p2.varNames.size()) return -1;
                    else if (p1.varNames.size() > p2.varNames.size()) return 1;
                    m = p1.parts.stream().filter(p -> !p.contains("{")).collect(Collectors.joining()).length() -
                        p2.parts.stream().filter(p -> !p.contains("{")).collect(Collectors.joining()).length();
                    if (m != 0) return -m;
                }
            }
        }

        // ================== 再比较是否是先根据 路径匹配模式 ==================
        if ((m = (ops.isEmpty()               ? Integer.MAX_VALUE : ops.size()) -
                 (l.ops.isEmpty()             ? Integer.MAX_VALUE : l.ops.size())) == 0) { // 指定了 ops 的优先
            // Empty sets count as Integer.MAX_VALUE, so any listener that declares ops sorts
            // first, and among declared sets the smaller one sorts first: {get} against {get,post}
            // gives 1-2=-1. A difference such as 1-MAX_VALUE stays in int range. consumes is
            // compared only when ops tie.
            m = (consumes.isEmpty()            ? Integer.MAX_VALUE : consumes.size()) -
                (l.consumes.isEmpty()          ? Integer.MAX_VALUE : l.consumes.size());
        }
        // produces follows the same rule and is reached only when both ops and consumes tie.
        if (m == 0) { // 指定定义 consumes 的优先,刚好和produces互补, 定义越多优先级越高
            m = (produces.isEmpty()            ? Integer.MAX_VALUE : produces.size()) -
                (l.produces.isEmpty()          ? Integer.MAX_VALUE : l.produces.size());
        }
        // As a last path tie-break, the piece texts are compared lexicographically, so distinct
        // paths always get a fixed order.
        if (m == 0) { // 按路径分段字符顺序比较, 保证排序稳定
            for (int i = 0; i < pieces.size(); i++) {
                Piece p1 = pieces.get(i), p2 = l.pieces.get(i);
                if ((m = p1.piece.compareTo(p2.piece)) != 0) return m;
            }
        }

        // ================== 路径分段都相等了, 比较order注解优先级 ==================
        if (m == 0) m = Float.compare(order(), l.order());

        // ================== 比较是否是排他监听器 ==================
        if (m == 0) { // 排他监听器优先
            // When order() also ties, an exclusive listener sorts before a non-exclusive one.
            // Otherwise m, possibly 0, is returned.
            if (this.isExclusive()  && !l.isExclusive()) return -1;
            if (!this.isExclusive() && l.isExclusive())  return 1;
        }
        return m;
    }


    /**
     * 路径匹配 <br>
     *     会改变 ec.pathToken
     * @param ec 事件上下文
     * @return 匹配的监听器 (不一定是自己)
     */
    Listener match(EC ec) {
        // After ec is cut off, no listener matches.
        if (ec.isCutoff()) return null;
        // Piece.match writes path variables into ec.pathToken, so values left from an earlier call
        // must be cleared first.
        ec.pathToken.clear();
        // match[i] records the literal piece that succeeded at position i. A later listener in the
        // chain with a different piece instance there is rejected without testing the text.
        Piece[] match = new Piece[ec.pieces.size()]; // 匹配成功的 路径piece
        // Up to five failed literal pieces are recorded per position, and a later listener using
        // one of them is rejected at once; when the five slots are full, the recording loop simply
        // finds no free slot and records nothing more.
        Piece[][] nomatch = new Piece[ec.pieces.size()][5]; // 没匹配成功的piece, 每段最多记录5个

        for (Listener l = this; l != null; l = l.next) {
            // A listener with more pieces than the event cannot match. Fewer pieces are allowed: a
            // non-filter's last piece takes the rest of the path, and a filter only checks a
            // prefix.
            if (ec.pieces.size() < l.pieces.size()) continue;
            boolean matched = true;
            for (int i = 0; i < l.pieces.size(); i++) {
                Piece p = l.pieces.get(i);
                // A filter's "/" piece stops checking, so a root filter accepts every path. A
                // filter /a accepts /a/b/c, because each of its pieces is tested only against one
                // event segment.
                if (l.filter && "/".equals(p.piece)) break;
                // 如果 piece 已经有匹配成功的记录, 但是和记录不一样则认为匹配失败, 因为遍历是有优先级的
                if (match[i] != null && match[i] != p) { matched = false; break; }
                // 之前已经有没有匹配的piece, 则认为没有匹配上，因为遍历是有优先级的
                boolean rejected = false;
                for (int j = 0; j < nomatch[i].length; j++) {
                    if (nomatch[i][j] == p) { rejected = true; break; }
                }
                if (rejected) { matched = false; break; }
                // 非过滤器的情况下, 最后一个piece, 匹配剩下的全部路径
                String piece = !l.filter && i + 1 >= l.pieces.size() ?
                               ec.pieces.stream().skip(i).collect(Collectors.joining("/")): ec.pieces.get(i);
                if (!p.match(piece, ec.pathToken)) {
                    // Variables bound by earlier pieces of this failed listener are cleared before
                    // the next listener is tried.
                    ec.pathToken.clear();
                    // 记录未匹配上的piece
                    if (p.pattern == null) {
                        for (int j = 0; j < nomatch[i].length; j++) { if (nomatch[i][j] == null) { nomatch[i][j] = p; break; } }
                    }
                    matched = false;
                    break;
                } else {
                    if (p.pattern == null) match[i] = p;
                }
            }
            // 用操作类型, 参数类型, 返回类型决定是否匹配
            if (matched && l.opMatch(ec) && l.consumeMatch(ec) && l.produceMatch(ec)) {
                return l; // 找到匹配的了
            }
        }
        return null;
    }
    boolean opMatch(EC ec) {
        // Empty ops accepts any op. Otherwise ec.op() must be non-null and equal one entry,
        // ignoring case.
        return ec.opMatch(ops.isEmpty() || (ec.op() != null && ops.stream().anyMatch(m -> m.equalsIgnoreCase(ec.op()))));
    }
    boolean consumeMatch(EC ec) {
        if (this.consumes.isEmpty()) return ec.consumeMatch(true);
        // The content type is cut at ';', so "text/html; charset=utf-8" becomes "text/html". A
        // null content type fails whenever consumes is non-empty.
        String _type = ec.contentType() == null ? null : ec.contentType().split(";")[0].trim();
        return ec.consumeMatch(
                _type != null && consumes.stream().anyMatch(consume -> {
                    String cType = consume.split(";")[0];
                    if (_type.equalsIgnoreCase(cType)) return true;  // text/html text/html
                    if (cType.equals("*/*"))  return true; // */*
                    if (cType.endsWith("/*")) return cType.split("/")[0].equalsIgnoreCase(_type.split("/")[0]); // text/* text/html
                    if (cType.startsWith("*/")) return cType.split("/")[1].equalsIgnoreCase(_type.split("/")[1]); // */html text/html
                    return false;
                })
        );
    }
    boolean produceMatch(EC ec) {
        return ec.produceMatch(produces.isEmpty() || produces.stream().anyMatch(produce -> {
            String cType = produce.split(";")[0];
            if (cType.equals("*/*")) return true; // */*
            return ec.accepts() == null || ec.accepts().stream().anyMatch(accept -> {
                accept = accept.split(";")[0];
                if (cType.equalsIgnoreCase(accept)) return true;  // text/html text/html
                if (accept.equals("*/*"))  return true; // */*
                if (cType.endsWith("/*")) return cType.split("/")[0].equalsIgnoreCase(accept.split("/")[0]); // text/* text/html
                if (cType.startsWith("*/")) return cType.split("/")[1].equalsIgnoreCase(accept.split("/")[1]); // */html text/html
                return false;
            });
        }));
    }

    /**
     * 执行监听器的方法
     * @param ec 事件上下文对象
     * @return 方法的返回值
     */
    protected Object run(EC ec) throws Throwable { return run(ec, method(), src()); }
    /**
     * Holds the parameters of method() behind a Lazier. They are read only when run binds
     * arguments.
     */
    final Lazier<Parameter[]> _ps = new Lazier<>(() -> method().getParameters());
    /**
     * When either method or src is null, nothing is invoked and null is returned.
     */
    Object run(EC ec, final Method method, final Object src) throws Throwable {
        if (method == null || src == null) return null;
        try {
            Object r;
            if (method.getParameterCount() == 0) { //没有参数执行
                r = method.invoke(src);
            } else if (method.getParameterCount() > 0 && ec.args() != null && ec.args().length > 0) {
                Class<?> t = _ps.get()[0].getType();//参数类型
                if (method.getParameterCount() == 1 && t.isArray()) {
                    Object arr = Array.newInstance(t.getComponentType(), ec.args().length);
                    for (int i = 0; i < ec.args().length; i++) {
                        Array.set(arr, i, t.getComponentType().cast(ec.args()[i]));
                    }
                    r = method.invoke(src, arr);
                } else {
                    // For each parameter, a value from ec.arg(type) comes first, then
                    // defaultArgs() converted with Util.to, and then the next unused positional
                    // arg. j advances only when a positional arg is actually consumed, and a
                    // missing one becomes null.
                    Object[] args  = new Object[method.getParameterCount()];
                    for (int i = 0, j = 0; i < method.getParameterCount(); i++) {
                        Object v = ec.arg(_ps.get()[i].getType());
                        if (v == null) v = Util.to(defaultArgs().get(_ps.get()[i].getName()), _ps.get()[i].getType());
                        if (v == null) args[i] = j < ec.args().length ? ec.args()[j++] : null; else args[i] = v;
                    }
                    r = method.invoke(src, args);
                }
            } else {
                // With no positional args, each parameter is bound by name through ec.arg(name,
                // type), falling back to defaultArgs(). Parameter.getName gives names like arg0
                // unless the class was compiled with parameter names kept.
                r = method.invoke(src, Arrays.stream(_ps.get()).map(p -> {
                    if (Optional.class.equals(p.getType())) {
                        // For Optional<T>, the value is looked up and converted as T and then
                        // wrapped, so a missing value becomes Optional.empty().
                        Type[] ts = ((ParameterizedType) p.getParameterizedType()).getActualTypeArguments();
                        if (ts.length > 0) {
                            Object v = ec.arg(p.getName(), (Class) ts[0]);
                            return Optional.ofNullable(v == null ? Util.to(defaultArgs().get(p.getName()), (Class) ts[0]) : v);
                        } else {
                            Object v = ec.arg(p.getName());
                            return Optional.ofNullable(v == null ? defaultArgs().get(p.getName()) : v);
                        }
                    } else {
                        Object v = ec.arg(p.getName(), p.getType());
                        return v == null ? Util.to(defaultArgs().get(p.getName()), p.getType()) : v;
                    }
                }).toArray());
            }
            // An exclusive listener cuts ec off after running. This stops later listeners and
            // makes match return null from then on.
            if (ec.isCutoff() || isExclusive()) ec.cutoff(); // 请求已处理, 不要往后继续监听器了
            return r;
        } catch (InvocationTargetException ex) {
            // The exception thrown by the listener method is rethrown unwrapped, so callers see
            // its own type.
            throw ex.getCause();
        }
    }

    /**
     * 允许并行调用的线程数 (负值表示不使用 并行调用)
     * @return 数字
     */
    public int parallel() {
        // A value stored under k + ".parallel" in ep takes precedence. Otherwise the first
        // parallel() value from el() and then from srcEl() is used, and -1 when neither declares
        // one.
        return ep.getInteger(k + ".parallel",
            () -> el() != null && el().parallel().length != 0 ? el().parallel()[0] :
                (srcEl() != null && srcEl().parallel().length != 0 ? srcEl().parallel()[0] : -1)
        );
    }


    /**
     * 是否是排他监听器
     * 一般用于 http 控制层等等, 让路径精确匹配
     * @return true: 排他
     */
    public boolean isExclusive() {
        // A value declared on el() wins even when it is false. srcEl() is consulted only when el()
        // is null or has an empty exclusive array, and the default is false.
        return el() != null && el().exclusive().length > 0 ?
            el().exclusive()[0] :
            (srcEl() != null && srcEl().exclusive().length > 0 && srcEl().exclusive()[0])
            ;
    }


    /**
     * 监听器的排序
     * 值越小优先级越高, 越靠前
     * @return 排序值, 默认: 0
     */
    float order() {
        // el() first, then srcEl(), default 0. compareTo uses this as a tie-break, and lower
        // values sort earlier.
        return el() != null && el().order().length != 0 ? el().order()[0] : (
            srcEl() != null && srcEl().order().length != 0 ? srcEl().order()[0] : 0
        );
    }


    /**
     * 是否异步执行
     * @return 默认: false
     */
    public boolean isAsync() {
        // Resolved in the same order as isExclusive: the first value from el(), then from srcEl(),
        // otherwise false.
        return el() != null && el().async().length != 0 ? el().async()[0] : (srcEl() != null && srcEl().async().length != 0 && srcEl().async()[0]);
    }


    /**
     * 是否开启 i 级别日志 true:是
     * @param i 日志级别
     * @return true: 打印日志
     */
    public boolean isLog(int i) {
        // The key is k followed by ".log" and the level, e.g. ".log1". A value stored there in ep
        // wins; index i selects the level in the log() arrays.
        return ep.getBoolean(k + ".log" + i, () -> {
            // A filter logs only when el() declares level i. A non-filter uses el()'s entry when
            // its array is long enough, and otherwise falls back to srcEl().
            if (filter) return el() != null && el().log().length > i && el().log()[i]; // filter必须显示指定
            return (el() == null ? (srcEl() != null && srcEl().log().length > i && srcEl().log()[i]) : (el().log().length > i ? el().log()[i] : (srcEl() != null && srcEl().log().length > i && srcEl().log()[i])));
        });
    }


    /**
     * 监听方法
     * @return 监听方法
     */
    public Method method() { return null; }


    /**
     * 监听方法上的 {@link EL} 注解
     * @return {@link EL} 注解
     */
    public EL el() { return null; }
    /**
     * 监听方法的来源对象
     * @return Object
     */
    public Object   src() { return null; }
    /**
     * 来源对象上的 {@link EL} 注解
     * @return {@link EL} 注解
     */
    public EL srcEl() { return null;  }


    /**
     * 匹配参数时， 所有参数的默认值
     * example:
     *      el.defaultArgs="a=b" <br>
     *      srcEl.defaultArgs="a=b2" <br>
     *          = result is a=b
     * 优先级:
     *     1.el().defaultArgs
     *     2.srcEl().defaultArgs
     */
    final Lazier<Map<String, Object>> _defaultArgs = new Lazier<>(() -> {
        // Finds the index i whose el().path()[i], prefixed by each srcEl() path when there are
        // any, normalizes to this.path, and parses defaultArgs()[i] as a query string. For
        // example, with srcEl path {"/api"}, el path {"a","b"}, defaultArgs {"x=1","y=2"} and
        // this.path from "/api/b", i=1 gives {y=2}.
        if (el() != null) {
            for (int i = 0; i < el().path().length && i < el().defaultArgs().length; i++) {
                if (srcEl() == null || srcEl().path().length == 0) {
                    if (EP.normalize(el().path()[i]).equals(Listener.this.path)) return Collections.unmodifiableMap(Util.parseQuery(el().defaultArgs()[i], Charset.defaultCharset()));
                } else {
                    for (String prefix : srcEl().path()) {
                        if (EP.normalize(prefix + "/" + el().path()[i]).equals(Listener.this.path)) return Collections.unmodifiableMap(Util.parseQuery(el().defaultArgs()[i], Charset.defaultCharset()));
                    }
                }
            }
        }

        // Reached only when el() gave no map. It uses the same index search over el().path(), but
        // takes the value from srcEl().defaultArgs()[i].
        if (srcEl() != null) {
            for (int i = 0; i < el().path().length && i < srcEl().defaultArgs().length; i++) {
                if (srcEl().path().length == 0) {
                    if (EP.normalize(el().path()[i]).equals(Listener.this.path)) return Collections.unmodifiableMap(Util.parseQuery(srcEl().defaultArgs()[i], Charset.defaultCharset()));
                } else {
                    for (String prefix : srcEl().path()) {
                        if (EP.normalize(prefix + "/" + el().path()[i]).equals(Listener.this.path)) return Collections.unmodifiableMap(Util.parseQuery(srcEl().defaultArgs()[i], Charset.defaultCharset()));
                    }
                }
            }
        }
        // With no match, an empty map is returned, so every default lookup yields null.
        return Collections.emptyMap();
    });
    public Map<String, Object> defaultArgs() { return _defaultArgs.get(); }


    /**
     * 事件结束标识<br>
     * 执行完成后是否自动结束
     */
    final Lazier<Boolean> _autoEnd = new Lazier<>(() -> {
        if (method() == null)  return true; // 没有 method, 则认为自动结束
        // hasEr holds only for a void method with a parameter assignable to ER. Every other case
        // returns true, so false comes only from the last line.
        final boolean hasEr = void.class.isAssignableFrom(method().getReturnType()) &&
                              Arrays.stream(method().getParameterTypes()).anyMatch(ER.class::isAssignableFrom); //方法有异步 er 参数
        if (Listener.this.ns.endsWith(":error") && !hasEr) return true; // 错误监听器, 且同步执行方法
        if (!hasEr) return true; // 不是异步事件监听器, 自动完成
        return false;
    });


    /**
     * path 所属引用
     */
    final Lazier<String> _ref =  new Lazier<>(() -> {
        if (method() == null) return "";
        // Yields the simple class name plus "#" and the method name; for example, class com.x.Foo
        // with method bar gives "Foo#bar". A nested class keeps its "$" form, such as
        // "Outer$Inner#bar".
        final String cName = src().getClass().getName();
        int i = cName.lastIndexOf('.');
        return (i >= 0 ? cName.substring(i + 1) : cName) + "#" + method().getName();
    });
    public String ref() { return _ref.get(); }


    @Override
    public String toString() {
        // A filter, exclusive listener with ops {get} on path /a prints as
        // "(filter,exclusive)[(get)/a]".
        List<String> r = new ArrayList<>(2);
        if (filter) r.add("filter");
        if (isExclusive()) r.add("exclusive");
        return (r.isEmpty() ? "" : "(" + String.join(",", r) + ")") + "[" +
                (ops.isEmpty()     ? "" : "(" + String.join(",", ops) + ")") +
                (consumes.isEmpty()     ? "" : "(" + String.join(",", consumes) + ")"  ) +
                (produces.isEmpty() ? "" : "(" + String.join(",", produces) + ")") +
                path + "]";
    }


    /**
     * One path segment. pattern is null for a literal segment, which is then compared by equal
     * text.
     */
    static class Piece {
        final String                piece; // 匹配片段字符. Example: '{abc}'
        final Pattern               pattern;
        /**
         * parts holds the literal text and "{name}" entries in order. varNames holds the variable
         * names in the same order as the regex groups.
         */
        final ArrayList<String> parts    = new ArrayList<>();
        final ArrayList<String> varNames = new ArrayList<>();


        public Piece(String piece) {
            // resolve() fills parts and varNames before pattern is assigned.
            if (piece == null || piece.isEmpty()) throw new IllegalArgumentException("Param piece required");
            this.piece = piece;
            this.pattern = resolve();
        }


        /**
         * 解析 piece 生成正则表达式
         * @return 正则表达式
         */
        Pattern resolve() {
            // 解析piece 得到变量名和部分字符串内容
            if (piece.contains("{") && piece.contains("}")) {
                // Segments are parsed only when they contain both '{' and '}'. "v{id}.json" gives
                // parts [v,{id},.json] and varNames [id], and "{a}{b}" gives [{a}, "", {b}],
                // because a '{' after position 0 always closes the current part, even an empty
                // one.
                StringBuilder part = new StringBuilder();
                for (int j = 0; j < piece.length(); j++) {
                    char c = piece.charAt(j);
                    if ('{' == c) {
                        if (j > 0) { //开头不是 '{' 的
                            parts.add(part.toString());
                            part = new StringBuilder();
                        }
                    } else if ('}' == piece.charAt(j)) {
                        parts.add("{" + part + "}");
                        varNames.add(part.toString());
                        part = new StringBuilder();
                    } else part.append(c);
                }
                if (part.length() > 0) parts.add(part.toString());
            }
            // 生成正则表达式
            StringBuilder reg  = new StringBuilder();
            for (int i = 0; i < parts.size(); i++) {
                String s = parts.get(i);
                // Each variable becomes a greedy "(.*)" and literal text is quoted. A literal in
                // first position gets "^" and one in last position gets "$", so "v{id}.json"
                // compiles to "^\Qv\E(.*)\Q.json\E$", while "{id}" alone has no anchors.
                if (s.startsWith("{")) reg.append("(.*)");
                else if (i == 0) reg.append("^").append(Pattern.quote(s));
                else if (i + 1 == parts.size()) reg.append(Pattern.quote(s)).append("$");
                else reg.append(Pattern.quote(s));
            }
            parts.trimToSize();
            varNames.trimToSize();
            // No parts means a literal segment, so the pattern is null.
            return reg.length() > 0 ? Pattern.compile(reg.toString()) : null;
        }


        /**
         * 匹配字符
         * 多线程不安全
         * @param piece 被匹配的字符串
         * @param token 要保存的路径变量
         * @return 是否匹配piece
         */
        boolean match(String piece, Map<String, String> token) {
            if (pattern == null) {
                if (this.piece.equals(piece)) return true;
            } else {
                Matcher m = pattern.matcher(piece);
                // find() is used, so a lone "{id}" accepts any text, even an empty one. Group j+1
                // is stored under varNames[j] after URLDecoder.decode; "v12.json" against
                // "v{id}.json" gives id="12".
                if (m.find()) {
                    if (token != null) {
                        for (int j = 0; j < m.groupCount(); j++) {
                            token.put(varNames.get(j), URLDecoder.decode(m.group(j + 1)));
                        }
                    }
                    return true;
                }
            }
            return false;
        }


        @Override
        public boolean equals(Object other) {
            // Equality is by segment text only.
            return other instanceof Piece && Objects.equals(this.piece, ((Piece) other).piece);
        }
    }
}
