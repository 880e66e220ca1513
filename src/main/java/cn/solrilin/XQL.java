package cn.solrilin;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.sql.DataSource;

/**
 * Sql执行组件
 * 1. 理解 'a', "b" 为特殊操作符, 内部的内容为引用值, 不作解析
 */
public class XQL extends BeanTpl {
    static final List<String> COLS = Arrays.asList("t.*");
    /**
     * Matches a single- or double-quoted literal, so its contents can be blanked out before
     * property paths are searched.
     */
    static final Pattern P_QUOTE = Pattern.compile("'[^']*'|\"[^\"]*\"");
    final String name;
    DataSource ds;
    final ThreadLocal<Connection> txConn = new ThreadLocal<>();
    /**
     * Table models are cached per entity class.
     */
    final Map<Class, XTB> tbs = new ConcurrentHashMap<>();


    public XQL(String name) {
        // The name is trimmed and then used as the configuration key prefix and the pool name.
        if (name == null || name.isEmpty() || name.trim().isEmpty()) throw new IllegalArgumentException("name required");
        this.name = name.trim();
    }


    @EL(ns = "sys", path = "starting")
    void start() {
        initDs();
        // Dots in the name become path separators in the event. For example, name "db.main" fires
        // "/db/main/started".
        async(() -> app.ep().fire("/" + key().replaceAll("\\.", "/") + "/started"));
    }

    @EL(ns = "sys", path = "stopping", order = 2)
    void close() {
        try {
            // close is called reflectively because DataSource declares no close method. Any
            // failure is ignored.
            ds.getClass().getMethod("close").invoke(ds);
        } catch (Exception e) {
            // ignore
        }
    }


    /**
     * 用数据库连接执行
     * @param fn
     * @param <T>
     * @return
     */
    public <T> T conn(WithConn<T> fn) {
        // A pool is created lazily here if start has not run yet.
        initDs();
        // Inside trans, the transaction's connection is reused on this thread. Only a connection
        // opened here is closed here.
        Connection conn = txConn.get();
        boolean tx = conn != null;
        try {
            if (!tx) conn = ds.getConnection();
            return fn.run(conn);
        } catch (Exception ex) {
            // Every exception, checked or not, leaves this method wrapped in RuntimeException.
            throw new RuntimeException(ex);
        } finally {
            if (!tx && conn != null) try { conn.close(); } catch (SQLException e) { throw new RuntimeException(e); }
        }
    }


    /**
     * 事务执行
     * @param fn
     * @param <T>
     * @return
     */
    public <T> T trans(Supplier<T> fn) {
        // A trans inside another on this thread runs in the outer one, which commits or rolls back.
        if (txConn.get() != null) return fn.get();
        return conn(conn -> {
            boolean ac = conn.getAutoCommit();
            try {
                conn.setAutoCommit(false);
                // Publishing the connection on this thread makes every conn() call inside fn use
                // it, so all of fn runs in this one transaction.
                txConn.set(conn);
                T t = fn.get();
                conn.commit();
                return t;
            } catch (Exception ex) {
                // Any failure rolls back, and the exception is rethrown to conn(), which wraps it.
                conn.rollback();
                throw ex;
            } finally {
                // The thread binding is cleared first, so later calls on this thread open their
                // own connections.
                txConn.remove();
                // The original auto-commit mode is restored before close, so the connection goes
                // back to the pool in that mode.
                conn.setAutoCommit(ac);
                conn.close();
            }
        });
    }



    /**
     * 直接执行sql语句
     * @param sql sql语句
     * @param params Sql参数
     * @return 执行影响的行数
     */
    public int execute(String sql, Object... params) {
        return conn(conn -> {
            PreparedStatement pst = conn.prepareStatement(sql);
            try (pst) {
                fillParam(pst, params);
                return pst.executeUpdate();
            }
        });
    }


    /**
     * 新增
     * @param e 对应表记录
     * @return 新增后的表记录
     */
    public <E> E save(E e) {
        if (e == null) return null;
        List<String> keys = new LinkedList<>();
        List<Object> values = new LinkedList<>();
        XTB tb = xtb(e.getClass());
        for (XTB.Col col : tb.columns) {
            Object v = col.get(e);
            // Null fields are left out of the insert, so the database defaults apply to them. If
            // every field is null, nothing is inserted and null is returned.
            if (v == null) continue;
            keys.add(col.name);
            values.add(v);
        }
        if (keys.isEmpty()) return null;
        StringBuilder sb = new StringBuilder()
                .append("insert into ").append(tb.name).append(" (")
                .append(String.join(",", keys)).append(")values(")
                .append(keys.stream().map(v -> "?").collect(Collectors.joining(","))).append(")");
        return conn(conn -> {
            PreparedStatement ps = conn.prepareStatement(sb.toString(), Statement.RETURN_GENERATED_KEYS);
            try (ps) {
                fillParam(ps, values.toArray());
                int i = ps.executeUpdate();
                try (ResultSet rs = ps.getGeneratedKeys()) {
                    // Generated keys are assigned to the auto-increment columns in declaration
                    // order, one per key row. Each value comes from column 1 of that row.
                    Iterator<XTB.Col> it = tb.columns.stream().filter(c -> c.autoincrement).iterator();
                    while(rs.next() && it.hasNext()) {
                        it.next().set(e, rs.getObject(1));
                    }
                }
                // The entity is returned only when a row was inserted.
                return i > 0 ? e : null;
            }
        });
    }


    /**
     * 根据主键更新
     * @param e 包含主键信息
     * @return 更新的记录数
     */
    public <E> int update(E e) { return update(e, (List<String>) null); }


    /**
     * 根据主键更新
     * @param e 包含主键信息
     * @param columns 包含更新的列
     * @return 更新的记录数
     */
    public <E> int update(E e, List<String> columns) {
        XTB tb = xtb(e.getClass());
        Map<String, Object> where = new LinkedHashMap<>();
        XTB.Col c_pk = tb.columns.stream().filter(c -> c.pk).findFirst().orElse(null);
        // Updating by primary key needs both a primary-key column and a non-null key value.
        // Otherwise nothing is updated and 0 is returned.
        if (c_pk == null) return 0;
        Object pk = c_pk.get(e);
        if (pk == null) return 0;
        where.put(c_pk.name, pk);
        return update(e, columns, where);
    }


    /**
     * 根据 where 更新
     * @param e record
     * @param where sql where表达式
     * @return 更新的记录数
     */
    public <E> int update(E e, Map<String, Object> where) { return update(e, null, where); }


    /**
     * 根据 where 更新
     * @param e 记录内容
     * @param where sql where表达式
     * @param params sql占位符参数值
     * @return 更新的记录数
     */
    public <E> int update(E e, String where, Object... params) {
        XTB tb = xtb(e.getClass());
        Map<String, Object> sets = new LinkedHashMap<>();
        for (XTB.Col col : tb.columns) {
            // The primary key is never part of the SET clause, and null fields are skipped.
            if (col.pk) continue;
            Object v = col.get(e);
            if (v == null) continue;
            // The key carries its placeholder, so the entity's value is always bound.
            sets.put("t." + col.name + "=?", v);
        }
        if (sets.isEmpty()) return 0;
        return update(e.getClass(), sets, where, params);
    }


    /**
     * 根据 columns 及 where 更新
     * @param e 记录内容
     * @param columns 更新列
     * @param where sql where条件
     * @param <E>
     * @return
     */
    public <E> int update(E e, List<String> columns, Map<String, Object> where) {
        XTB tb = xtb(e.getClass());
        Map<String, Object> sets = new LinkedHashMap<>();
        for (XTB.Col col : tb.columns) {
            if (col.pk) continue;
            Object v = col.get(e);
            if (v == null) continue;
            // A null or empty columns list means every non-null, non-key column is updated.
            // Otherwise only the listed columns are updated.
            if (columns != null && !columns.isEmpty() && columns.stream().noneMatch(col::is)) continue;
            sets.put("t." + col.name + "=?", v);
        }
        if (sets.isEmpty()) return 0;
        return update(e.getClass(), sets, where, null, null);
    }


    /**
     * 根据 where 更新
     * @param sets
     * @param where
     * @param <E>
     * @return
     */
    public <E> int update(Class<E> clz, Map<String, Object> sets, Map<String, Object> where) {
        return update(clz, sets, where, null, null);
    }


    /**
     * 根据 where +order 更新
     * @param sets
     * @param where
     * @param order
     * @param limit
     * @param <E>
     * @return
     */
    public <E> int update(Class<E> clz, Map<String, Object> sets, Map<String, Object> where, List<String> order, Integer limit) {
        if (sets == null || sets.isEmpty()) return 0;
        XTB tb = xtb(clz);
        if (tb.columns.isEmpty()) return 0;
        // tbs keeps insertion order. Its first entry is the main table aliased "t", and any later
        // entries are joined after it with "left join". The set also removes duplicate joins.
        Set<String> tbs = new LinkedHashSet<>(); tbs.add(tb.name + " t");
        List<Object> values = new LinkedList<>();
        // The SET clause is built before the WHERE clause so that values collects the set values
        // first, in the same order as the placeholders in the final SQL.
        String _sets = sets(tb, sets, values, tbs);

        // The WHERE clause values are appended after the set values. It may also add joined tables
        // to tbs.
        String _where = where(tb, where, values, tbs);

        String _order = order(tb, order, tbs);
        return conn(conn -> {
            PreparedStatement pst = conn.prepareStatement(
                    "update " + tbs.iterator().next() +
                    (tbs.size() > 1 ? " left join " : "") + tbs.stream().skip(1).collect(Collectors.joining(" left join ")) +
                    _sets + _where + _order + (limit == null ? "" : " limit " + limit)
            );
            try (pst) {
                fillParam(pst, values.toArray());
                return pst.executeUpdate();
            }
        });
    }


    /**
     * 根据表达式更新
     * @param sets 更新的字段
     * @param where 自定义表达式
     * @param params 自定义表达式中的参数
     * @return
     */
    public <E> int update(Class<E> clz, Map<String, Object> sets, String where, Object... params) {
        if (sets == null || sets.isEmpty()) return 0;
        XTB tb = xtb(clz);
        if (tb.columns.isEmpty()) return 0;
        Set<String> tbs = new LinkedHashSet<>(); tbs.add(tb.name + " t");
        List<Object> values = new LinkedList<>();
        String _sets = sets(tb, sets, values, tbs);
        String _where = exp(tb, where, tbs);
        // Caller params follow the set values, matching their place after the SET clause.
        if (params != null) for (Object p : params) values.add(p);

        return conn(conn -> {
            PreparedStatement pst = conn.prepareStatement(
                    "update " + tbs.iterator().next() +
                    (tbs.size() > 1 ? " left join " : "") + tbs.stream().skip(1).collect(Collectors.joining(" left join ")) +
                    _sets +
                    (_where.isEmpty() ? "" : " where " + _where)
            );
            try (pst) {
                fillParam(pst, values.toArray());
                return pst.executeUpdate();
            }
        });
    }


    // ----------------- 单列结果查询相关 ---------------------------------

    public <T> T single(String sql, Class<T> retType, Object... params) {
        return conn(conn -> {
            PreparedStatement pst = conn.prepareStatement(sql);
            try (pst) {
                fillParam(pst, params);
                ResultSet rs = pst.executeQuery();
                try (rs) {
                    if (rs.next()) {
                        // Reads the first column of the first row, converted to retType. Returns
                        // null when there is no row.
                        return rs.getObject(1, retType);
                    }
                }
            }
            return null;
        });
    }



    // ------------ 总记录数查询相关 ----------------------------------------------

    /**
     * 根据表总记录数
     * @return
     */
    public <E> long count(Class<E> clz) { return count(clz, null); }


    /**
     * 根据 where 条件表总记录数
     * @param clz
     * @param where where语句
     * @return
     */
    public <E> long count(Class<E> clz, Map<String, Object> where) {
        XTB tb = xtb(clz);
        if (tb.columns.isEmpty()) return 0;
        Set<String> tbs = new LinkedHashSet<>(); tbs.add(tb.name + " t");
        List<Object> values = new LinkedList<>();
        String _where = where(tb, where, values, tbs);

        return conn(conn -> {
            PreparedStatement pst = conn.prepareStatement(
                    "select count(1) from " + tbs.iterator().next() +
                    (tbs.size() > 1 ? " left join " : "") + tbs.stream().skip(1).collect(Collectors.joining(" left join ")) +
                    _where
            );
            try (pst) {
                fillParam(pst, values.toArray());
                ResultSet rs = pst.executeQuery();
                try (rs) {
                    if (rs.next()) return rs.getLong(1);
                }
            }
            return 0L;
        });
    }


    /**
     * 根据 where 条件表总记录数
     * @param clz
     * @param where 自定义表达式
     * @param params sql参数
     * @param <E>
     * @return
     */
    public <E> long count(Class<E> clz, String where, Object... params) {
        XTB tb = xtb(clz);
        if (tb.columns.isEmpty()) return 0;
        Set<String> tbs = new LinkedHashSet<>(); tbs.add(tb.name + " t");
        String _where = exp(tb, where, tbs);

        return conn(conn -> {
            PreparedStatement pst = conn.prepareStatement(
                    "select count(1) from " + tbs.iterator().next() +
                    (tbs.size() > 1 ? " left join " : "") + tbs.stream().skip(1).collect(Collectors.joining(" left join ")) +
                    (_where.isEmpty() ? "" : " where " + _where)
            );
            try (pst) {
                fillParam(pst, params);
                ResultSet rs = pst.executeQuery();
                try (rs) {
                    if (rs.next()) return rs.getLong(1);
                }
            }
            return 0L;
        });
    }



    // --------------- 检查记录存在相关 -------------------------------

    public <E> boolean exist(Class<E> clz) { return exist(clz, null); }


    /**
     * 根据表+主键值判断记录是否存在
     * @param clz
     * @param pk main key
     * @return true 存在
     */
    public <E> boolean exist(Class<E> clz, Object pk) {
        XTB tb = xtb(clz);
        XTB.Col col = tb.columns.stream().filter(c -> c.pk).findFirst().orElse(null);
        // Without a primary-key column the answer is always false.
        if (col == null) return false;
        return conn(conn -> {
            PreparedStatement pst = conn.prepareStatement("select 1 from " + tb.name + " where " + col.name + "=? limit 1");
            try (pst) {
                fillParam(pst, pk);
                ResultSet rs = pst.executeQuery();
                try (rs) {
                    return rs.next();
                }
            }
        });
    }


    /**
     * 是否存在
     * @param clz
     * @param where sql where语句
     * @param <E>
     * @return
     */
    public <E> boolean exist(Class<E> clz, Map<String, Object> where) {
        XTB tb = xtb(clz);
        if (tb.columns.isEmpty()) return false;
        Set<String> tbs = new LinkedHashSet<>(); tbs.add(tb.name + " t");
        List<Object> values = new LinkedList<>();
        String _where = where(tb, where, values, tbs);

        return conn(conn -> {
            PreparedStatement pst = conn.prepareStatement(
                    "select 1 from " + tbs.iterator().next() +
                    (tbs.size() > 1 ? " left join " : "") + tbs.stream().skip(1).collect(Collectors.joining(" left join ")) +
                    _where + " limit 1"
            );
            try (pst) {
                fillParam(pst, values.toArray());
                ResultSet rs = pst.executeQuery();
                try (rs) {
                    return rs.next();
                }
            }
        });
    }


    /**
     * 是否存在
     * @param clz
     * @param where 自定义表达式
     * @param params sql参数
     * @param <E>
     * @return
     */
    public <E> boolean exist(Class<E> clz, String where, Object... params) {
        XTB tb = xtb(clz);
        if (tb.columns.isEmpty()) return false;
        Set<String> tbs = new LinkedHashSet<>(); tbs.add(tb.name + " t");
        String _where = exp(tb, where, tbs);

        return conn(conn -> {
            PreparedStatement pst = conn.prepareStatement(
                    "select 1 from " + tbs.iterator().next() +
                    (tbs.size() > 1 ? " left join " : "") + tbs.stream().skip(1).collect(Collectors.joining(" left join ")) +
                    (_where.isEmpty() ? "" : " where " + _where) + " limit 1"
            );
            try (pst) {
                fillParam(pst, params);
                ResultSet rs = pst.executeQuery();
                try (rs) {
                    return rs.next();
                }
            }
        });
    }





    // ------------------- 单条记录查询相关 ---------------------------------------

    /**
     * 根据主键查找
     * @param clz
     * @param pk
     * @return
     */
    public <E> E byPk(Class<E> clz, Object pk) { return byPk(clz, null, pk); }


    /**
     * 根据主键查找
     * @param clz
     * @param columns 查询列
     * @param pk
     * @return
     */
    public <E> E byPk(Class<E> clz, List<String> columns, Object pk) {
        XTB.Col c_pk = xtb(clz).columns.stream().filter(c -> c.pk).findFirst().orElse(null);
        if (c_pk == null) return null;
        return row(clz, columns, new LinkedHashMap<String, Object>() {{ put(c_pk.name, pk); }}, null);
    }


    /**
     * 根据 where 表达式查询1条记录
     * @param clz
     * @param where 简单等值查询可使用
     * @param <E>
     * @return
     */
    public <E> E row(Class<E> clz, Map<String, Object> where) { return row(clz, null, where, null); }


    /**
     * 根据 where 表达式查询1条记录
     * @param clz
     * @param columns
     * @param where 简单等值查询可使用
     * @param <E>
     * @return
     */
    public <E> E row(Class<E> clz, List<String> columns, Map<String, Object> where) { return row(clz, columns, where, null); }


    /**
     * 根据 where 表达式查询1条记录
     * @param clz
     * @param where 简单等值查询可使用
     * @param order
     * @param <E>
     * @return
     */
    public <E> E row(Class<E> clz, Map<String, Object> where, List<String> order) { return row(clz, null, where, order); }


    /**
     * 根据 where 表达式查询1条记录
     * @param clz
     * @param columns 查询列
     * @param where 简单等值查询可使用
     * @param order 排序
     * @param <E>
     * @return
     */
    public <E> E row(Class<E> clz, List<String> columns, Map<String, Object> where, List<String> order) {
        // Fetches at most one record through rows with limit 1.
        return rows(clz, columns, where, order, 1).stream().findFirst().orElse(null);
    }



    /**
     * 根据 where 查询1条记录
     * @param clz
     * @param where 自定义表达式
     * @param params sql语句参数
     * @param <E>
     * @return
     */
    public <E> E row(Class<E> clz, String where, Object... params) { return row(clz, null, where, params); }


    /**
     * 根据 where 查询1条记录
     * @param clz
     * @param columns 查询列
     * @param where 自定义表达式
     * @param params sql语句参数
     * @param <E>
     * @return
     */
    public <E> E row(Class<E> clz, List<String> columns, String where, Object... params) {
        XTB tb = xtb(clz);
        if (tb.columns.isEmpty()) return null;
        Set<String> tbs = new LinkedHashSet<>(); tbs.add(tb.name + " t");
        List<String> cols = cols(tb, columns, tbs);
        String _where = exp(tb, where, tbs);

        return conn(conn -> {
            PreparedStatement pst = conn.prepareStatement(
                    "select " + String.join(",", cols) + " from " + tbs.iterator().next() +
                    (tbs.size() > 1 ? " left join " : "") + tbs.stream().skip(1).collect(Collectors.joining(" left join ")) +
                    (_where.isEmpty() ? "" : " where " + _where) + " limit 1"
            );
            try (pst) {
                fillParam(pst, params);
                ResultSet rs = pst.executeQuery();
                try (rs) {
                    return to(rs, clz);
                }
            }
        });
    }


    /**
     * 根据sql查询1条记录
     * @param sql
     * @param params sql语句参数
     * @return
     */
    public Map<String, Object> row(String sql, Object... params) {
        return row(sql, Map.class, params);
    }


    /**
     * 根据sql查询1条记录
     * @param sql
     * @param type 返回类型
     * @param params sql语句参数
     * @param <T> 返回类型
     * @return 记录
     */
    public <T> T row(String sql, Class<T> type, Object... params) {
        return conn(conn -> {
            PreparedStatement pst = conn.prepareStatement(sql);
            try (pst) {
                fillParam(pst, params);
                ResultSet rs = pst.executeQuery();
                try (rs) {
                    return to(rs, type);
                }
            }
        });
    }




    // ------------- 多条记录查询相关 ---------------------------------------

    public <E> List<E> rows(Class<E> clz, Map<String, Object> where) { return rows(clz, null, where, null, null); }


    public <E> List<E> rows(Class<E> clz, Map<String, Object> where, Integer limit) {
        return rows(clz, null, where, null, limit);
    }


    public <E> List<E> rows(Class<E> clz, List<String> order) { return rows(clz, null, null, order, null); }


    public <E> List<E> rows(Class<E> clz, List<String> order, Integer limit) {
        return rows(clz, null, null, order, limit);
    }


    public <E> List<E> rows(Class<E> clz, Map<String, Object> where, List<String> order, Integer limit) {
        return rows(clz, null, where, order, limit);
    }


    public <E> List<E> rows(Class<E> clz, List<String> columns, Map<String, Object> where, List<String> order) {
        return rows(clz, columns, where, order, null);
    }


    /**
     * 查询多条记录
     * @param clz
     * @param columns 查询的列
     * @param where sql where
     * @param order sql order
     * @param limit sql limit
     * @param <E>
     * @return 多条记录
     */
    public <E> List<E> rows(Class<E> clz, List<String> columns, Map<String, Object> where, List<String> order, Integer limit) {
        XTB tb = xtb(clz);
        List<E> es = new LinkedList<>();
        if (tb.columns.isEmpty()) return es;
        Set<String> tbs = new LinkedHashSet<>(); tbs.add(tb.name + " t");
        List<String> cols = cols(tb, columns, tbs);
        List<Object> values = new LinkedList<>();
        String _where = where(tb, where, values, tbs);
        String _order = order(tb, order, tbs);

        return conn(conn -> {
            PreparedStatement pst = conn.prepareStatement(
                    "select " + String.join(",", cols) + " from " + tbs.iterator().next() +
                    (tbs.size() > 1 ? " left join " : "") + tbs.stream().skip(1).collect(Collectors.joining(" left join ")) +
                    _where + _order + (limit == null ? "" : " limit " + limit)
            );
            try (pst) {
                fillParam(pst, values.toArray());
                ResultSet rs = pst.executeQuery();
                try (rs) {
                    for (E e; (e = to(rs, clz)) != null; ) es.add(e);
                }
            }
            return es;
        });
    }


    /**
     * 根据 where 查询多条记录
     * @param clz
     * @param where 自定语句
     * @param params sql参数
     * @param <E>
     * @return
     */
    public <E> List<E> rows(Class<E> clz, String where, Object... params) {
        return rows(clz, null, where, params);
    }


    /**
     * 根据 where 查询多条记录
     * @param clz
     * @param columns 返回列
     * @param where 自定语句
     * @param params sql参数
     * @param <E>
     * @return
     */
    public <E> List<E> rows(Class<E> clz, List<String> columns, String where, Object... params) {
        XTB tb = xtb(clz);
        List<E> es = new LinkedList<>();
        if (tb.columns.isEmpty()) return es;
        Set<String> tbs = new LinkedHashSet<>(); tbs.add(tb.name + " t");
        List<String> cols = cols(tb, columns, tbs);
        String _where = exp(tb, where, tbs);
        return conn(conn -> {
            PreparedStatement pst = conn.prepareStatement(
                    "select " + String.join(",", cols) + " from " + tbs.iterator().next() +
                    (tbs.size() > 1 ? " left join " : "") + tbs.stream().skip(1).collect(Collectors.joining(" left join ")) +
                    (_where.isEmpty() ? "" : " where " + _where)
            );
            try (pst) {
                fillParam(pst, params);
                ResultSet rs = pst.executeQuery();
                try (rs) {
                    for (E e; (e = to(rs, clz)) != null; ) es.add(e);
                }
            }
            return es;
        });
    }


    /**
     * 根据 sql 查询多条记录
     * @param sql 不支持 ':name' 方式的命名变量
     * @return
     */
    public List<Map<String, Object>> rows(String sql, Object... params) {
        List<Map<String, Object>> ts = new LinkedList<>();
        return conn(conn -> {
            PreparedStatement pst = conn.prepareStatement(sql);
            try (pst) {
                fillParam(pst, params);
                ResultSet rs = pst.executeQuery();
                try (rs) {
                    while (rs.next()) {
                        // Keys are column labels in select order. Values are the raw JDBC objects,
                        // with no date conversion.
                        ResultSetMetaData rsmd = rs.getMetaData();
                        Map<String, Object> row = new LinkedHashMap<>();
                        for (int i = 1; i <= rsmd.getColumnCount(); i++) {
                            row.put(rsmd.getColumnLabel(i), rs.getObject(i));
                        }
                        ts.add(row);
                    }
                }
            }
            return ts;
        });
    }




    /*-----------------分页查询-------------------------------------------------------*/

    /**
     * 根据 where 分页查询表所有记录
     * @param clz
     * @param pageNo
     * @param limit
     * @param where
     * @param <E>
     * @return
     */
    public <E> Page<E> paging(Class<E> clz, int pageNo, int limit, Map<String, Object> where) {
        return paging(clz, pageNo, limit, null, where, null);
    }


    /**
     * @param clz
     * @param pageNo
     * @param limit
     * @param columns 返回列
     * @param where
     * @return
     */
    public <E> Page<E> paging(Class<E> clz, int pageNo, int limit, List<String> columns, Map<String, Object> where) {
        return paging(clz, pageNo, limit, columns, where, null);
    }


    /**
     * @param clz
     * @param pageNo
     * @param limit
     * @param where
     * @param order 排序
     * @return
     */
    public <E> Page<E> paging(Class<E> clz, int pageNo, int limit, Map<String, Object> where, List<String> order) {
        return paging(clz, pageNo, limit, null, where, order);
    }


    /**
     * 根据 where 分页查询表所有记录
     * @param clz
     * @param pageNo 从1开始
     * @param limit
     * @param columns 返回列
     * @param where
     * @param order 排序
     * @param <E>
     * @return
     */
    public <E> Page<E> paging(Class<E> clz, int pageNo, int limit, List<String> columns, Map<String, Object> where, List<String> order) {
        XTB tb = xtb(clz);
        if (tb.columns.isEmpty()) return null;
        Set<String> tbs = new LinkedHashSet<>(); tbs.add(tb.name + " t");
        List<String> cols = cols(tb, columns, tbs);
        List<Object> values = new LinkedList<>();
        String _where = where(tb, where, values, tbs);
        String _order = order(tb, order, tbs);

        // The offset is (pageNo - 1) * limit. For example, pageNo 3 with limit 20 gives "limit
        // 40,20", so pageNo starts at 1.
        Page<E> page = new Page<>(pageNo, limit);
        return conn(conn -> {
            PreparedStatement pst = conn.prepareStatement(
                    "select " + String.join(",", cols) + " from " + tbs.iterator().next() +
                    (tbs.size() > 1 ? " left join " : "") + tbs.stream().skip(1).collect(Collectors.joining(" left join ")) + _where +
                     _order + " limit " + (pageNo - 1) * limit + "," + limit
            );
            try(pst) {
                fillParam(pst, values.toArray());
                ResultSet rs = pst.executeQuery();
                try (rs) {
                    // Rows are read as rows() reads them, so a column list and joined paths work.
                    for (E e; (e = to(rs, clz)) != null; ) page.add(e);
                }
            }

            // The total count uses the same joins, WHERE clause and values as the page query,
            // without order or limit.
            PreparedStatement pst1 = conn.prepareStatement("select count(1) from " + tbs.iterator().next() +
                     (tbs.size() > 1 ? " left join " : "") + tbs.stream().skip(1).collect(Collectors.joining(" left join ")) + _where
            );
            try (pst1) {
                fillParam(pst1, values.toArray());
                ResultSet rs = pst1.executeQuery();
                try (rs) {
                    if (rs.next()) page.setTotal(rs.getLong(1));
                }
            }
            return page;
        });
    }


    /**
     * @param clz
     * @param pageNo
     * @param limit
     * @param where
     * @param order
     * @param params 占位参数
     * @param <E>
     * @return
     */
    public <E> Page<E> paging(Class<E> clz, int pageNo, int limit, String where, List<String> order, Object... params) {
        return paging(clz, pageNo, limit, null, where, order, params);
    }


    /**
     * @param clz
     * @param pageNo
     * @param limit
     * @param columns 返回列
     * @param where
     * @param order
     * @param params 占位参数
     * @param <E>
     * @return
     */
    public <E> Page<E> paging(Class<E> clz, int pageNo, int limit, List<String> columns, String where, List<String> order, Object... params) {
        XTB tb = xtb(clz);
        if (tb.columns.isEmpty()) return null;
        Page<E> page = new Page<>(pageNo, limit);
        Set<String> tbs = new LinkedHashSet<>(); tbs.add(tb.name + " t");
        List<String> cols = cols(tb, columns, tbs);
        String _where = exp(tb, where, tbs);
        String _order = order(tb, order, tbs);
        return conn(conn -> {
            PreparedStatement pst = conn.prepareStatement(
                    "select " + String.join(",", cols) + " from " + tbs.iterator().next() +
                    (tbs.size() > 1 ? " left join " : "") + tbs.stream().skip(1).collect(Collectors.joining(" left join ")) +
                    ( _where.isEmpty() ? "" : " where " + _where )+ _order + " limit " + (pageNo - 1) * limit + "," + limit
            );
            try(pst) {
                fillParam(pst, params);
                ResultSet rs = pst.executeQuery();
                try (rs) {
                    for (E e; (e = to(rs, clz)) != null; ) page.add(e);
                }
            }

            PreparedStatement pst1 = conn.prepareStatement("select count(1) from " + tbs.iterator().next() +
                    (tbs.size() > 1 ? " left join " : "") + tbs.stream().skip(1).collect(Collectors.joining(" left join ")) +
                    (_where.isEmpty() ? "" : " where " + _where)
            );
            try (pst1) {
                fillParam(pst1, params);
                ResultSet rs = pst1.executeQuery();
                try (rs) {
                    if (rs.next()) page.setTotal(rs.getLong(1));
                }
            }
            return page;
        });
    }



    /**
     * 根据 listSql 分页查询表所有记录
     * @param listSql 必须包含 select 和 from, 包含数据记录条件
     *                如: select u.* from u join r on u.id=r.id where r.id=?
     * @param clz
     * @param pageNo 从1开始
     * @param limit
     * @param params 占位符变量
     * @param <E>
     * @return
     */
    public <E> Page<E> paging(String listSql, Class<E> clz, int pageNo, int limit, Object... params) {
        Page<E> page = new Page<>(pageNo, limit);
        return conn(conn -> {
            // Uses the "limit offset,count" form. For example, pageNo 2 with limit 10 gives "limit
            // 10,10".
            PreparedStatement pst = conn.prepareStatement(listSql + " limit " + (pageNo - 1) * limit + "," + limit);
            try(pst) {
                fillParam(pst, params);
                ResultSet rs = pst.executeQuery();
                try (rs) {
                    for (E e; (e = to(rs, clz)) != null; ) page.add(e);
                }
            }

            // The count wraps listSql as a subquery aliased _t and binds the same params again.
            PreparedStatement pst1 = conn.prepareStatement("select count(1) from (" + listSql + ") _t");
            try (pst1) {
                fillParam(pst1, params);
                ResultSet rs = pst1.executeQuery();
                try (rs) {
                    if (rs.next()) page.setTotal(rs.getLong(1));
                }
            }
            return page;
        });
    }




    // ---------------------- 迭代功能相关 --------------------

    public <E> int iterate(Class<E> clz, Function<E, Boolean> fn) {
        return iterate(clz, null, null, null, fn);
    }


    public <E> int iterate(Class<E> clz, Map<String, Object> where, Function<E, Boolean> fn) {
        return iterate(clz, null, where, null, fn);
    }


    public <E> int iterate(Class<E> clz, List<String> order, Function<E, Boolean> fn) {
        return iterate(clz, null, null, order, fn);
    }


    public <E> int iterate(Class<E> clz, Map<String, Object> where, List<String> order, Function<E, Boolean> fn) {
        return iterate(clz, null, where, order, fn);
    }


    public <E> int iterate(Class<E> clz, List<String> columns, List<String> order, Function<E, Boolean> fn) {
        return iterate(clz, columns, null, order, fn);
    }


    /**
     * 根据 where 遍历查询表记录
     * @param clz
     * @param columns 查询列
     * @param where sql where
     * @param order sql order
     * @param fn 处理单条记录, 返回 false 中断遍历
     * @param <E>
     * @return 遍历多少条记录
     */
    public <E> int iterate(Class<E> clz, List<String> columns, Map<String, Object> where, List<String> order, Function<E, Boolean> fn) {
        XTB tb = xtb(clz);
        if (tb.columns.isEmpty()) return 0;
        Set<String> tbs = new LinkedHashSet<>(); tbs.add(tb.name + " t");
        List<String> cols = cols(tb, columns, tbs);
        List<Object> values = new LinkedList<>();
        String _where = where(tb, where, values, tbs);
        String _order = order(tb, order, tbs);

        return conn(conn -> {
            int i = 0;
            PreparedStatement pst = conn.prepareStatement(
                    "select " + String.join(",", cols) + " from " + tbs.iterator().next() +
                    (tbs.size() > 1 ? " left join " : "") + tbs.stream().skip(1).collect(Collectors.joining(" left join ")) +
                    _where + _order);
            try (pst) {
                fillParam(pst, values.toArray());
                ResultSet rs = pst.executeQuery();
                try (rs) {
                    for (E e; (e = to(rs, clz)) != null; ) {
                        // Reading stops as soon as fn returns false. The record that stopped it is
                        // not counted.
                        if (!fn.apply(e)) break;
                        i++;
                    }
                }
            }
            return i;
        });
    }


    /**
     * @param clz
     * @param where 自定义表达式
     * @param fn 处理单条记录, 返回 false 中断遍历
     * @param params sql占位符参数值
     * @param <E>
     * @return 遍历多少条记录
     */
    public <E> int iterate(Class<E> clz, String where, Function<E, Boolean> fn, Object... params) {
        return iterate(clz, null, where, fn, params);
    }


    /**
     * @param clz
     * @param columns 查询的列
     * @param where 自定义表达式
     * @param fn 处理单条记录, 返回 false 中断遍历
     * @param params sql占位符参数值
     * @param <E>
     * @return 遍历多少条记录
     */
    public <E> int iterate(Class<E> clz, List<String> columns, String where, Function<E, Boolean> fn, Object... params) {
        XTB tb = xtb(clz);
        if (tb.columns.isEmpty()) return 0;
        Set<String> tbs = new LinkedHashSet<>(); tbs.add(tb.name + " t");
        List<String> cols = cols(tb, columns, tbs);
        String _where = exp(tb, where, tbs);

        return conn(conn -> {
            int i = 0;
            PreparedStatement pst = conn.prepareStatement(
                    "select " + String.join(",", cols) + " from " + tbs.iterator().next() +
                    (tbs.size() > 1 ? " left join " : "") + tbs.stream().skip(1).collect(Collectors.joining(" left join ")) +
                    (_where.isEmpty() ? "" : " where " + _where)
            );
            try (pst) {
                fillParam(pst, params);
                ResultSet rs = pst.executeQuery();
                try (rs) {
                    for (E e; (e = to(rs, clz)) != null; ) {
                        if (!fn.apply(e)) break;
                        i++;
                    }
                }
            }
            return i;
        });
    }


    // ------------------ 删除记录相关 --------------------------------------

    /**
     * 根据主键删除 record
     * @param e 包含主键信息
     * @return 删除的记录数
     */
    public <E> int delete(E e) {
        XTB tb = xtb(e.getClass());
        XTB.Col c_pk = tb.columns.stream().filter(c -> c.pk).findFirst().orElse(null);
        // Deleting needs a primary-key column and a non-null key value. Otherwise nothing is
        // deleted and 0 is returned.
        if (c_pk == null) return 0;
        Object pk = c_pk.get(e);
        if (pk == null) return 0;
        return conn(conn -> {
            PreparedStatement pst = conn.prepareStatement("delete from " + tb.name + " where " + c_pk.name + "=?");
            try (pst) {
                fillParam(pst, pk);
                return pst.executeUpdate();
            }
        });
    }


    /**
     * 根据表+主键值删除记录
     * @param clz
     * @param pk main key
     * @return 删除的记录数
     */
    public <E> int delete(Class<E> clz, Object pk) {
        if (pk == null) return 0;
        XTB tb = xtb(clz);
        XTB.Col c_pk = tb.columns.stream().filter(c -> c.pk).findFirst().orElse(null);
        if (c_pk == null) return 0;
        return conn(conn -> {
            PreparedStatement pst = conn.prepareStatement("delete from " + tb.name + " where " + c_pk.name + "=?");
            try (pst) {
                fillParam(pst, pk);
                return pst.executeUpdate();
            }
        });
    }


    /**
     * 根据 where 删除
     * @param clz
     * @param where
     * @param <E>
     * @return
     */
    public <E> int delete(Class<E> clz, Map<String, Object> where) {
        return delete(clz, where, null, null);
    }


    /**
     * 根据 where 删除
     * @param clz
     * @param where
     * @param order
     * @param limit
     * @param <E>
     * @return
     */
    public <E> int delete(Class<E> clz, Map<String, Object> where, List<String> order, Integer limit) {
        XTB tb = xtb(clz);
        if (tb.columns.isEmpty()) return 0;
        Set<String> tbs = new LinkedHashSet<>(); tbs.add(tb.name + " t");
        List<Object> values = new LinkedList<>();
        String _where = where(tb, where, values, tbs);
        String _order = order(tb, order, tbs);
        return conn(conn -> {
            PreparedStatement pst = conn.prepareStatement(
                    "delete from " + tbs.iterator().next() +
                    (tbs.size() > 1 ? " left join " : "") + tbs.stream().skip(1).collect(Collectors.joining(" left join ")) +
                    _where + _order + (limit == null ? "" : " limit " + limit)
            );
            try (pst) {
                fillParam(pst, values.toArray());
                return pst.executeUpdate();
            }
        });
    }


    /**
     * 根据 where 删除
     * @param clz
     * @param where 自定语句
     * @param params sql参数
     * @return
     */
    public <E> int delete(Class<E> clz, String where, Object... params) {
        XTB tb = xtb(clz);
        if (tb.columns.isEmpty()) return 0;
        Set<String> tbs = new LinkedHashSet<>(); tbs.add(tb.name + " t");
        String _where = exp(tb, where, tbs);
        return conn(conn -> {
            PreparedStatement pst = conn.prepareStatement(
                    "delete from " + tbs.iterator().next() +
                    (tbs.size() > 1 ? " left join " : "") + tbs.stream().skip(1).collect(Collectors.joining(" left join ")) +
                    (_where.isEmpty() ? "" : " where " + _where)
            );
            try (pst) {
                fillParam(pst, params);
                return pst.executeUpdate();
            }
        });
    }


    /**
     * 数据库连接执行体
     * @param <T>
     */
    @FunctionalInterface
    public interface WithConn<T> {
        /**
         * Allows checked exceptions. conn() wraps them in RuntimeException.
         */
        T run(Connection conn) throws Exception;
    }


    /**
     * 获取 jdbc url
     * @return
     */
    public String getJdbcUrl() {
        try {
            Class c = ds.getClass();
            // Walks up the class hierarchy for a field named "jdbcUrl" or "url". Returns null if
            // there is none or reflection fails.
            do {
                for (Field f : c.getDeclaredFields()) {
                    if ("jdbcUrl".equals(f.getName()) || "url".equals(f.getName())) {
                        f.setAccessible(true);
                        return (String) f.get(ds);
                    }
                }
                c = c.getSuperclass();
            } while (c != null);
        } catch (Exception e) {}

        return null;
    }


    /**
     * 初始化数据库连接池
     */
    synchronized void initDs() {
        // Runs at most once per instance. The method is synchronized, so concurrent first calls
        // create one pool.
        if (ds != null) return;
        // Only environment keys under "<name>." are used, with that prefix removed.
        final String prefix = key() + ".";
        Class<?> clz;
        try {
            clz = Class.forName("com.zaxxer.hikari.HikariDataSource");
            Properties props = new Properties();
            for (Map.Entry<String, Ref<Object>> e : app.env().entrySet()) {
                if (!e.getKey().startsWith(prefix)) continue;
                String k = e.getKey().replace(prefix, "");
                Object v = e.getValue().value();
                // Keys from the other naming scheme are mapped to this pool's names: url to
                // jdbcUrl, minIdle to minimumIdle, maxActive to maximumPoolSize.
                if ("url".equals(k)) props.put("jdbcUrl", v);
                else if ("minIdle".equals(k)) props.put("minimumIdle", v);
                else if ("maxActive".equals(k)) props.put("maximumPoolSize", v);
                else props.put(k, v);
            }
            // Defaults are 2 idle connections and at most 8 connections, plus a pool name equal to
            // the key.
            props.putIfAbsent("minimumIdle", 2);
            props.putIfAbsent("maximumPoolSize", 8);
            props.putIfAbsent("poolName", key());
            props.remove("ddl");

            Class<?> cfgClz = Class.forName("com.zaxxer.hikari.HikariConfig");
            do {
                Object cfg;
                try { cfg = cfgClz.getConstructor(Properties.class).newInstance(props); }
                catch (Exception ex) {
                    // 去掉连接池不支持的属性后重试
                    if (ex.getCause() != null && ex.getCause().getMessage().contains("does not exist on target")) {
                        // The second word of the message is taken as the rejected property name. A
                        // message like "Property x does not exist on target ..." drops x, and the
                        // loop then tries again.
                        String[] words = ex.getCause().getMessage().split(" ");
                        props.remove(words[1]);
                        continue;
                    }
                    throw ex;
                }
                ds = (DataSource) clz.getConstructor(cfgClz).newInstance(cfg);
                break;
            } while (true);
            return;
        } catch (ClassNotFoundException e) {
        } catch (Exception ex) { throw new RuntimeException(ex); }

        try {
            clz = Class.forName("com.alibaba.druid.pool.DruidDataSourceFactory");
            Map<String, Object> props = new HashMap<>();
            for (Map.Entry<String, Ref<Object>> e : app.env().entrySet()) {
                if (!e.getKey().startsWith(prefix)) continue;
                // Values are passed as strings here. A null value becomes an empty string.
                String k = e.getKey().replace(prefix, ""), v = Objects.toString(e.getValue().value(), "");
                if ("jdbcUrl".equals(k)) props.put("url", v);
                else if ("minimumIdle".equals(k)) props.put("minIdle", v);
                else if ("maximumPoolSize".equals(k)) props.put("maxActive", v);
                else props.put(k, v);
            }
            props.putIfAbsent("minIdle", 2);
            props.putIfAbsent("maxActive", 8);
            if (!props.containsKey("filters")) props.put("filters", "stat");
            if (!props.containsKey("connectionProperties")) {
                props.put("connectionProperties", "druid.stat.logSlowSql=true;druid.stat.slowSqlMillis=5000");
            }
            if (!props.containsKey("druid.timeBetweenEvictionRunsMillis")) {
                // The default eviction interval is 1800000 ms, which is 30 minutes.
                props.put("druid.timeBetweenEvictionRunsMillis", "1800000");
            }
            ds = (DataSource) clz.getMethod("createDataSource", Map.class).invoke(null, props);
            Object v = props.get("druid.breakAfterAcquireFailure");
            if (v != null) {
                // This flag is applied through its setter after the pool is created.
                Method m = ds.getClass().getMethod("setBreakAfterAcquireFailure", Boolean.TYPE);
                m.invoke(ds, Boolean.parseBoolean(v.toString()));
            }
            return;
        } catch (ClassNotFoundException e) {
        } catch (Exception ex) { throw new RuntimeException(ex); }

        try {
            clz = Class.forName("org.apache.commons.dbcp2.BasicDataSourceFactory");
            Properties props = new Properties();
            for (Map.Entry<String, Ref<Object>> e : app.env().entrySet()) {
                if (!e.getKey().startsWith(prefix)) continue;
                String k = e.getKey().replace(prefix, ""), v = Objects.toString(e.getValue().value(), "");
                props.put(k, v);
            }
            ds = (DataSource) clz.getMethod("createDataSource", Properties.class).invoke(null, props);
            return;
        } catch (ClassNotFoundException e) { }
        catch (Exception ex) {
            throw new RuntimeException(ex);
        }
        // Reached only when none of the three pool classes is on the classpath.
        throw new RuntimeException("No found DataSource impl class");
    }


    @Override
    public String key() { return name; }


    /**
     * 填充 参数
     * @param pst
     * @param params
     * @throws SQLException
     */
    static void fillParam(PreparedStatement pst, Object... params) throws SQLException {
        ParameterMetaData pmd = pst.getParameterMetaData();
        // Parameters are bound by position, 1-based, for as many placeholders as the statement
        // reports. Nothing is bound when params is null.
        if (pmd != null && params != null) for (int i = 0; i < pmd.getParameterCount(); i++) pst.setObject(i + 1, params[i]);
    }


    /**
     * ResultSet 转t
     * @param rs
     * @param type
     * @param <E>
     * @return
     * @throws SQLException
     * @throws InstantiationException
     * @throws IllegalAccessException
     * @throws NoSuchFieldException
     */
    <E> E to(ResultSet rs, Class<E> type) throws SQLException, InstantiationException, IllegalAccessException, NoSuchFieldException {
        // Consumes exactly one row per call and returns null once the result set is exhausted. The
        // row loops in this class rely on that null to stop, so callers must not advance the
        // ResultSet themselves.
        if (!rs.next()) return null;
        XTB tb = xtb(type);
        ResultSetMetaData rsmd = rs.getMetaData();
        // Map targets and classes with no table columns take the generic branch below.
        if (tb != null && !tb.columns.isEmpty() && !Map.class.isAssignableFrom(type)) {
            E e = type.newInstance();
            next: for (int i = 1; i <= rsmd.getColumnCount(); i++) {
                try {
                    String cName = rsmd.getColumnLabel(i);
                    // A label containing '$' is a nested property path. For example, "dept$name"
                    // sets e.dept.name, creating e.dept with its no-arg constructor if it is still
                    // null.
                    String[] arr = cName.split("\\$");
                    Object v = rs.getObject(i);
                    // Null values are never written, so fields keep their initial values.
                    if (v != null) {
                        if (arr.length >= 2) {
                            Object o = e;
                            for (int j = 0; j < arr.length; j++) {
                                String n = arr[j];
                                // A path segment matches a property by its exact name or by its
                                // camel-cased form.
                                XTB.Prop prop = xtb(o.getClass()).props.stream().filter(p -> p.name().equals(n) || p.name().equals(Util.camel(n))).findFirst().orElse(null);
                                // If any segment has no matching property, the whole column is
                                // dropped and mapping moves on to the next column.
                                if (prop == null) continue next;
                                try {
                                    Object p = prop.getOrigin(o);
                                    if (j + 1 < arr.length) {
                                        if (p == null) {
                                            p = prop.field.getType().newInstance();
                                            prop.set(o, p);
                                        }
                                        o = p;
                                    } else prop.set(o, v);
                                } catch (Exception e1) { }
                            }
                            continue;
                        }
                        // A plain label maps to a table column first. Otherwise it falls back to
                        // any property whose name, or camel-cased name, equals the label.
                        XTB.Col col = tb.columns.stream().filter(c -> c.is(arr[0])).findFirst().orElse(null);
                        if (col == null) {
                            tb.props.stream().filter(p -> p.name().equals(cName) || p.name().equals(Util.camel(cName))).findFirst().ifPresent(prop -> prop.set(e, v));
                        } else col.set(e, v);
                    }
                } catch (Exception ex) {  }
            }
            return e;
        } else {
            Map<String, Object> row = new LinkedHashMap<>(rsmd.getColumnCount());
            for (int i = 1; i <= rsmd.getColumnCount(); i++) {
                Object v;
                // Any column type name containing "DATE" is converted to java.util.Date, for
                // example both DATE and DATETIME.
                if (rsmd.getColumnTypeName(i).contains("DATE")) v = Util.to(rs.getObject(i), Date.class);
                else v = rs.getObject(i);
                row.put(rsmd.getColumnLabel(i), v);
            }
            // Map targets get the row map itself. Other types get a new instance filled from the
            // row through Util.copier.
            return Map.class.isAssignableFrom(type) ? (E) row : Util.copier(row, type.newInstance()).build();
        }
    }


    /**
     * Per-class table model cache with a second check under the lock. The new XTB is stored before
     * its properties are resolved, so a table that refers to itself, or two tables that refer to
     * each other, find the cached entry on the recursive xtb call instead of recursing without
     * end. The lock is reentrant, so that nested call does not block. Without the lock, only a
     * fully built entry is taken; other threads wait on the lock for one still being built.
     */
    public <E> XTB xtb(Class<E> clz) {
        XTB xtb = tbs.get(clz);
        if (xtb == null || !xtb.built) synchronized (tbs) {
            xtb = tbs.get(clz);
            if (xtb == null) {
                xtb = new XTB(clz, this);
                tbs.put(clz, xtb);
                // 预处理连接表
                for (final XTB.Prop prop : xtb.props) {
                    // Properties without a column, or whose target table is already set, are left
                    // as they are.
                    if (prop.col == null || prop.col.fk != null) continue;
                    if (prop.type().getAnnotation(Table.class) != null) prop.col.fk = xtb(prop.type());
                }
                // Runs only after every foreign-key property has its target table set, so the
                // build step sees the joined tables.
                xtb.preBuild();
                xtb.built = true;
            }
        }
        return xtb;
    }


    /**
     * 处理列来源,构建最终sql查询列
     * @param tb
     * @param columns 查询的列
     * @param tbs 参与查询的表
     * @return
     */
    static List<String> cols(XTB tb, List<String> columns, Set<String> tbs) {
        // With no requested columns, all columns of the main table ("t.*") are selected.
        if (columns == null || columns.isEmpty()) return COLS;
        List<String> cols = new LinkedList<>();
        next:
        for (String col : columns) {
            if ("*".equals(col)) { cols.add("t.*"); continue; }
            for (XTB.Col c : tb.columns) { if (c.is(col)) { cols.add("t." + c.name); continue next; } }

            // "x.*" selects every prefix path that starts with "x" and has the same number of dot
            // segments. For example, "user.*" takes "user.name" but not "user.dept.name".
            if (col.endsWith(".*")) {
                String c = col.replace(".*", "");
                String[] arr = col.split("\\.");
                for (XTB.PreSql preSql : tb.preSql) {
                    if (!preSql.exp.startsWith(c)) continue;
                    String[] arr1 = preSql.exp.split("\\.");
                    if (arr.length != arr1.length) continue;
                    cols.add(preSql.colAlias);
                    tbs.addAll(preSql.leftjoins);
                }
                continue;
            }
            // An exact prefix path selects its column alias and adds its join tables.
            for (XTB.PreSql preSql : tb.preSql) {
                if (!col.equals(preSql.exp)) continue;
                cols.add(preSql.colAlias);
                tbs.addAll(preSql.leftjoins);
                continue next;
            }
            // Any other text is taken as a raw select expression. Prefix paths found in it are
            // rewritten to alias.column, and their tables are added.
            String _col = P_QUOTE.matcher(col).replaceAll(""); // 消除引用值
            for (XTB.PreSql preSql : tb.preSql) { // 查询其中的连接表属性列
                for (int i; (i = _col.indexOf(preSql.exp)) != -1; ) {
                    // i is an index into _col, so the edges are read there too. The end of the text
                    // bounds a path as an edge does.
                    int end = i + preSql.exp.length();
                    if ((i == 0 || isEdge(_col.charAt(i - 1))) && (end == _col.length() || isEdge(_col.charAt(end)))) {
                        col = col.replaceAll(bounded(preSql.exp), preSql.tbAlias + "." + preSql.col);
                        tbs.addAll(preSql.leftjoins);
                        _col = P_QUOTE.matcher(col).replaceAll("");
                    } else break;
                }
            }
            cols.add(col);
        }
        return cols;
    }


    /**
     * 构建 set 表达式
     * @param tb
     * @param sets
     * @param values
     * @param tbs 需要连接的表
     * @return
     */
    static String sets(XTB tb, Map<String, Object> sets, List<Object> values, Set<String> tbs) {
        return " set " + sets.entrySet().stream().map(e -> {
            String k = exp(tb, e.getKey(), tbs);
            // A null value is written as SQL null and binds no parameter.
            if (e.getValue() == null) {
                return k + "=null";
            }
            // A value ending in "()", such as "now()", is written as SQL, unless the key carries
            // its own placeholder.
            else if (!k.endsWith("?") && e.getValue().toString().endsWith("()")) {
                return k + "=" + e.getValue();
            }
            else {
                values.add(e.getValue());
                // A key ending in '?' already carries its own placeholder, for example "n=n+?".
                // The value is bound to that placeholder, even one ending in "()".
                return k.endsWith("?") ? k : k + "=?";
            }
        }).collect(Collectors.joining(","));
    }


    /**
     * 构建 where 表达式
     * @return
     */
    static String where(final XTB tb, Map<String, Object> where, List<Object> values, Set<String> tbs) {
        // An empty or null map, or one whose entries all add nothing, gives no WHERE clause.
        // Entries are joined with "and" in map iteration order, and values are collected in that
        // same order.
        return (where == null || where.isEmpty()) ? "" :
        where.entrySet().stream().map(e -> {
            String k = exp(tb, e.getKey(), tbs);

            if (e.getValue() instanceof Collection) { // in 表达式
                Collection<?> ls = (Collection<?>) e.getValue();
                // An empty collection contributes no condition at all.
                if (ls.isEmpty()) return null;
                // With more than one '?' in the key, the collection supplies those placeholders in
                // order. For example, "age between ? and ?" with [1, 10] binds 1 and 10.
                if (k.chars().filter(c -> '?' == c).count() > 1) { values.addAll(ls); return k; } // 不处理 '?' 为1个的情况
                // Otherwise an in-list is built with one '?' per non-null element. A key already
                // ending in " in" only gets the opening parenthesis.
                return k + (k.endsWith(" in") ? "(" : " in(") +
                        ls.stream().filter(Objects::nonNull).map(v -> {values.add(v); return "?";}).collect(Collectors.joining(",")) + ")";
            }
            else if (e.getValue() == null) { // null 值
                // A key already ending in " null", such as "x is not null", is used as written.
                // Otherwise " is null" is appended.
                if (k.endsWith(" null")) return k;
                return k + " is null";
            }
            else { // 等值表达式
                values.add(e.getValue());
                // A key ending in an operator gets only the placeholder, so "name like" becomes
                // "... like ?". A key that already ends in '?' is used unchanged.
                if (k.endsWith("=") || k.endsWith("<") || k.endsWith(">") || k.endsWith(" like")) return k + " ?";
                else if (k.endsWith("?")) return k;
                else return k + "=?";
            }
        }).filter(Objects::nonNull).collect(Collectors.collectingAndThen(Collectors.joining(" and "), w -> w.isEmpty() ? "" : " where " + w));
    }


    /**
     * 构建排序表达式
     * @param tb
     * @param order
     * @param tbs
     * @return
     */
    static String order(XTB tb, List<String> order, Set<String> tbs) {
        if (order == null || order.isEmpty()) return "";
        return " order by " + order.stream().map(exp -> exp(tb, exp, tbs)).collect(Collectors.joining(","));
    }


    /**
     * 解析表达式（支持一个字段的查询）
     * @param tb
     * @param exp 属性表达式
     * @param tbs 查询的表集合
     * @return sql 片段
     */
    static String exp(XTB tb, String exp, Set<String> tbs) {
        // Resolution order: "*", then a column of the main table, then an exact prefix-path
        // expression, and finally a substring rewrite of the prefix paths inside a larger
        // expression.
        if (exp == null || exp.isEmpty()) return "";

        // 处理公式
        // 1. 对应属性
        if ("*".equals(exp)) return "t.*"; // 查询所有列
        for (XTB.Col col : tb.columns) {
            if (col.is(exp)) return "t." + col.name;
        }

        // 2. 前置表达式
        for (XTB.PreSql preSql : tb.preSql) {
            if (exp.equals(preSql.exp)) {
                tbs.addAll(preSql.leftjoins);
                return preSql.tbAlias + "." + preSql.col;
            }
        }
        // 3. 包含部分
        // 前置表达式替换
        String _exp = P_QUOTE.matcher(exp).replaceAll(""); // 消除引用值
        for (XTB.PreSql preSql : tb.preSql) {
            for (int i; (i = _exp.indexOf(preSql.exp)) != -1; ) { // 可能包含多个
                // A path is rewritten only when it is bounded by edge characters on both sides, so
                // "a.b" inside "xa.bc" stays untouched. The end of the text bounds a path as an edge
                // does. i is an index into _exp, so the edges are read there too.
                if ((i == 0 || isEdge(_exp.charAt(i - 1))) &&
                    (i + preSql.exp.length() == _exp.length() || // 在最后一个时，需要做特殊处理
                    isEdge(_exp.charAt(i + preSql.exp.length())))
                ) {
                    // Every occurrence bounded by edges is rewritten at once, so "name" inside an
                    // already rewritten "t2.name" stays. The loop then re-scans the updated text
                    // for any remaining occurrences.
                    exp = exp.replaceAll(bounded(preSql.exp), preSql.tbAlias + "." + preSql.col); //1.直接暴力替换
                    tbs.addAll(preSql.leftjoins);
                    _exp = P_QUOTE.matcher(exp).replaceAll("");
                } else break;
            }
        }

        return exp;
    }

    /**
     * Characters that may border a property path inside an expression.
     */
    final static char[] edge = new char[] {' ', '=', '(', ')', '<', '>', '$', '`', '#', '|', '!', '?', '[', ']', '{', '}'};

    /**
     * Regex of a property path with an edge character or the text's start or end on each side.
     */
    static String bounded(String path) {
        String notEdge = "[^" + Pattern.quote(new String(edge)) + "]";
        return "(?<!" + notEdge + ")" + Pattern.quote(path) + "(?!" + notEdge + ")";
    }

    /**
     * 是否边沿
     */
    static boolean isEdge(char c) {
        for (char _c : edge) { if (c == _c) return true; }
        return false;
    }
}
