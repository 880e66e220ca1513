/*
 * Maps a Java class onto a database table through JDBC metadata. On construction it turns every
 * field of the class and its superclasses, except names starting with "$", into a Prop. It then
 * resolves the table name and, when the "ddl" setting is "update", creates the table or adds
 * missing columns and indexes. Finally it loads the primary-key and other columns as Col objects
 * linked both ways to matching Props. preBuild later follows Col.fk links to build PreSql entries
 * that carry join aliases and left-join clauses. Prop.get and Prop.set convert values between
 * field form and column form.
 */
package cn.solrilin;

import com.alibaba.fastjson2.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Table resolve
 */
public class XTB {
    static final Logger log = LoggerFactory.getLogger(XTB.class);
    final XQL xql;
    final Class<?> clz;
    String name;
    final List<Col> columns = new LinkedList<>();
    final List<Prop> props = new LinkedList<>();
    final List<PreSql> preSql = new LinkedList<>();
    volatile boolean built; // set by XQL.xtb once joins and preSql are done


    /**
     * resolve runs eagerly, so building an XTB already queries the database; a SQLException is
     * rethrown unchecked and construction fails.
     */
    XTB(Class<?> clz, XQL xql) {
        this.clz = clz;
        this.xql = xql;
        try {resolve();}
        catch (SQLException e) { throw new RuntimeException(e); }
    }


    void resolve() throws SQLException {
        // The walk goes from clz upward, so subclass fields enter props before superclass fields,
        // and later first-match lookups prefer the subclass one.
        for (Class<?> c = clz; c != null; c = c.getSuperclass()) { // 需要遍历 父类的属性
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().startsWith("$")) continue;
                props.add(new Prop(f, this));
            }
        }

        xql.conn(conn -> {
            this.name = tbName(conn);
            // The setting is compared ignoring case and defaults to "none", which turns off all
            // DDL here.
            boolean update = "update".equalsIgnoreCase(xql.getStr("ddl", "none"));
            if (update) createTable(conn);
            resolve(conn);
            // resolve(conn) only appends to columns, so the list must be cleared before the second
            // pass or every column would appear twice.
            if (update && executeDDL(conn)) { // 有新属性 写入 数据库
                columns.clear();
                resolve(conn); // 再次反解析
            }
            return null;
        });
    }


    /**
     * 数据表名
     */
    String tbName(Connection conn) throws SQLException {
        Table aTable = clz.getDeclaredAnnotation(Table.class);
        DatabaseMetaData dmd = conn.getMetaData();
        String[] ts = new String[] {"TABLE"};
        // 只区分大小写
        String tbName = (aTable == null || aTable.name().isEmpty()) ? clz.getSimpleName() : aTable.name();
        // getTables takes a name pattern, so an underscore in tbName matches any single character.
        try (ResultSet rs = dmd.getTables(conn.getCatalog(), conn.getSchema(), tbName, ts)) { if (rs.next()) return tbName; }

        // 首字母转小写
        tbName = tbName.substring(0, 1).toLowerCase() + tbName.substring(1);
        try (ResultSet rs = dmd.getTables(conn.getCatalog(), conn.getSchema(), tbName, ts)) { if (rs.next()) return tbName; }

        // 驼峰改成下横线风格
        tbName = Util.snake(tbName);
        try (ResultSet rs = dmd.getTables(conn.getCatalog(), conn.getSchema(), tbName, ts)) { if (rs.next()) return tbName; }

        return null;
    }


    /**
     * 创建表(如果不存在)
     */
    void createTable(Connection conn) throws SQLException {
        // A table is created only when tbName found nothing and the class carries @Table.
        if (this.name != null) return;
        Table ta = clz.getAnnotation(Table.class);
        if (ta == null) return;
        // Every prop has col null here, because no table exists yet. Props without @Column make
        // ddl and index throw inside their try, so they yield null and are filtered out. Raw key
        // definitions from the annotation are appended last.
        String body = Stream.of(
            props.stream().filter(prop -> prop.col == null).map(p -> p.ddl(false)),
            props.stream().filter(prop -> prop.col == null).map(p -> p.index(false)),
            Arrays.stream(ta.keys())
        ).flatMap(Stream::distinct).filter(Objects::nonNull).filter(s -> !s.isEmpty()).collect(Collectors.joining(",", "(", ")"));
        // Collectors.joining with prefix and suffix yields "()" when nothing remains.
        if ("()".equals(body)) return; // no column and no key

        // Unlike tbName, an unnamed @Table here goes straight to the snake-case simple name; name
        // is set before execution so resolve(conn) reads the new table.
        this.name = ta.name().isEmpty() ? Util.snake(clz.getSimpleName()) : ta.name();
        // Example: @Table(name="t_user", comment="users") gives "create table t_user(...) comment
        // 'users' " followed by ta.define().
        String ddl = "create table " + this.name + body +
            (ta.comment().isEmpty() ? "" : " comment '" + ta.comment() + "' ") +
            ta.define();
        log.info("New table: {}", ddl);
        try (PreparedStatement pst = conn.prepareStatement(ddl)) { pst.executeUpdate(); }
    }


    /**
     * 解析列信息
     */
    void resolve(Connection conn) throws SQLException {
        if (name == null) return; // 无此表(ddl 未开启 或 非表类, 例: Map): 没有列
        //  解析主键列
        DatabaseMetaData dmd = conn.getMetaData();
        // Primary-key columns are added first, so they get the lowest Col.num values and are
        // reused, not duplicated, by the getColumns pass.
        try (ResultSet rs = dmd.getPrimaryKeys(conn.getCatalog(), conn.getSchema(), name)) {
            while (rs.next()) {
                Col col = new Col(rs.getString("COLUMN_NAME"), true, this);
                columns.add(col);
            }
        }

        //  解析所有列
        try (ResultSet rs = dmd.getColumns(conn.getCatalog(), conn.getSchema(), this.name, null)) {
            while (rs.next()) {
                String cName = rs.getString("COLUMN_NAME");
                Col col = columns.
                    stream(). filter(c -> c.name.equals(cName)).
                    findFirst().
                    orElseGet(() -> { // 添加非主键列
                        Col c = new Col(cName, false, this);
                        columns.add(c);
                        return c;
                    });
                // TYPE_NAME from the driver is what Prop.get tests for INT, CHAR, TEXT and DATE.
                col.type = rs.getString("TYPE_NAME");
                col.autoincrement = "YES".equalsIgnoreCase(rs.getString("IS_AUTOINCREMENT"));
                // A prop matches when either its cName() or its raw field name equals the column
                // name; the first match in props order wins. Props left with col null count as
                // missing columns for executeDDL.
                props.stream().filter(prop -> col.name.equals(prop.cName()) || col.name.equals(prop.name())).findFirst().ifPresent(prop -> {
                    col.prop = prop;
                    prop.col = col;
                });
            }
        }
    }


    /**
     * 添加新属性 到 数据表
     */
    boolean executeDDL(Connection conn) throws SQLException {
        // 增加字段
        List<String> ddls = props.stream().filter(prop -> prop.col == null).map(p -> p.ddl(true)).filter(Objects::nonNull).collect(Collectors.toList());
        // Only props still without a column and with @Column produce an "alter table ... add
        // column" statement; the others return null and are dropped.
        for (String ddl : ddls) {
            log.info("New Column: {}", ddl);
            try (PreparedStatement pst = conn.prepareStatement(ddl)) { pst.executeUpdate(); }
        }
        //  添加索引
        List<String> index = props.stream().filter(prop -> prop.col == null).map(p -> p.index(true)).filter(Objects::nonNull).collect(Collectors.toList());
        // Indexes are generated only for props that had no column, so indexes on existing columns
        // are not re-added.
        for (String ddl : index) {
            log.info("New Index: {}", ddl);
            try (PreparedStatement pst = conn.prepareStatement(ddl)) { pst.executeUpdate(); }
        }
        // True only when columns were added; new indexes alone do not trigger the second resolve.
        return !ddls.isEmpty();
    }


    /**
     * Runs its body once, since a filled preSql returns early. Each column starts a chain, and
     * preBuild(Col, ...) extends it through foreign keys.
     */
    void preBuild() {
        if (!preSql.isEmpty()) return;
        List<List<Col>> chains = new LinkedList<>();
        // 构造 查询链, 用于构造join查询
        for (Col c1 : columns) {
            List<Col> cs1 = new LinkedList<>();
            cs1.add(c1);
            chains.add(cs1);

            preBuild(c1, cs1, chains);
        }

        for (List<Col> chain : chains) {
            // 不能有null 的属性
            if (chain.stream().anyMatch(c -> c.pName() == null)) continue;

            // 构造join字段
            List<String> tbs = new LinkedList<>();
            tbs.add("t"); // 默认当前表是"t"
            if (chain.size() > 1) {
                // 构造 选取字段
                List<String> names = new LinkedList<>();
                for (int i = 0; i < chain.size(); i++) {
                    Col c = chain.get(i);
                    names.add(c.pName());
                    // Each alias appends the previous column's num. Example: a chain whose first
                    // column has num 2 and second has num 0 yields tbs = ["t", "t2", "t20"] for
                    // three columns.
                    if (i + 1 < chain.size()) tbs.add(tbs.get(tbs.size() - 1) + c.num);
                }

                // 构造left join
                List<String> leftjoins = new LinkedList<>();
                // Each join links table i's first primary-key column to the previous alias's
                // column. Example: "dept t2 on t2.id=t.dept_id". A table with no primary key puts
                // "null" into the text.
                for (int i = 1; i < chain.size(); i++) {
                    String lj = chain.get(i).xtb.name + " " + tbs.get(i) + " on " + tbs.get(i) + "." +
                        chain.get(i).xtb.columns.stream().filter(c -> c.pk).findFirst().map(c -> c.name).orElse(null) + "=" +
                        tbs.get(i - 1) + "." + chain.get(i - 1).name;
                    leftjoins.add(lj);
                }
                // Example with properties dept and boss: exp "dept.boss", expAlias "dept$boss",
                // col being the last column's name, and tbAlias the last alias.
                preSql.add(new PreSql(
                    String.join(".", names), chain.get(chain.size() - 1).name,
                    chain.get(chain.size() - 1).xtb, tbs.get(tbs.size() - 1), String.join("$", names),
                    leftjoins
                ));
            } else {
                // A single-column chain uses alias "t" and an empty expAlias, giving colAlias such
                // as "t.name " with a trailing space.
                preSql.add(new PreSql(chain.get(0).pName(), chain.get(0).name, chain.get(0).xtb, tbs.get(0), "", Collections.emptyList()));
            }
        }
        // Sorted by descending exp length, for example "a.b.c" before "a.b" before "a"; List.sort
        // is stable, so equal lengths keep chain order.
        preSql.sort((o1, o2) -> o2.exp.length() - o1.exp.length());
    }


    void preBuild(Col c, List<Col> chain, List<List<Col>> chains) {
        // Recursion stops at a column without a foreign-key table. Each branch copies the chain,
        // so sibling chains never share a list.
        if (c.fk == null) return;
        for (Col next : c.fk.columns) {
            List<Col> newChain = new LinkedList<>(chain);
            newChain.add(next);
            chains.add(newChain);
            preBuild(next, newChain, chains); // fk关系链
        }
    }


    public String getName() {
        return name;
    }


    /**
     * Pre build Sql expression
     */
    static class PreSql {
        final String exp;
        final String col;
        final XTB tb;
        final String tbAlias;
        final String expAlias;
        String colAlias;
        final List<String> leftjoins;

        PreSql(String exp, String col, XTB tb, String tbAlias, String expAlias, List<String> leftjoins) {
            this.exp = exp;
            this.col = col;
            this.tb = tb;
            this.tbAlias = tbAlias;
            this.expAlias = expAlias;
            this.leftjoins = leftjoins;
            // Example: tbAlias "t2", col "name", expAlias "dept$boss" give "t2.name dept$boss".
            colAlias = tbAlias + "." + col + " " + expAlias;
        }
    }


    /**
     * prop 属性
     * Resolve property
     */
    static class Prop {
        final Field field;
        final XTB xtb;
        final Method writer; //set方法读取
        final Method reader; //get方法读取
        final Column column;
        final Column.Converter converter;
        Col col; // 对应列

        Prop(Field field, XTB xtb) {
            this.field = field;
            this.xtb = xtb;
            // Made accessible so getOrigin and set can fall back to the field when no accessor is
            // found or it fails.
            field.setAccessible(true);
            writer = writer();
            reader = reader();
            column = column();
            converter = converter();
        }


        /**
         * 属性名
         */
        String name() { return field.getName(); }


        /**
         * 对应数据库列名
         */
        String cName() { return column == null || column.name().isEmpty() ? Util.snake(name()) : column.name(); }


        /**
         * 属性类型
         * @return {Class}
         */
        Class<?> type() { return field.getType(); }


        /**
         * Searches subclass-first for a one-argument method whose parameter type is exactly the
         * field type and whose name after "set" with the first letter lowercased equals the field
         * name, e.g. setUserName for userName.
         */
        Method writer() {
            try {
                for (Class<?> c = xtb.clz; c != null; c = c.getSuperclass()) {
                    for (Method m : c.getDeclaredMethods()) {
                        if (m.getParameterCount() != 1) continue; // set方法有且只有有一个参数
                        if (m.getParameterTypes()[0] != field.getType()) continue; // set方法参数类型是属性类型
                        if (!m.getName().startsWith("set")) continue; // set方法名是 "set" + 属性名称
                        String n = m.getName().substring(3);
                        n = n.substring(0, 1).toLowerCase() + n.substring(1);
                        if (n.equals(name())) return m;
                    }
                }
                return null;
            } catch (Exception e) { return null; }
        }


        /**
         * Primitive boolean fields accept an is-prefixed getter as well as a get-prefixed one;
         * every other type, including Boolean, needs get. The return type must equal the field
         * type exactly.
         */
        Method reader() {
            try {
                for (Class<?> c = xtb.clz; c != null; c = c.getSuperclass()) {
                    for (Method m : c.getDeclaredMethods()) {
                        if (m.getParameterCount() > 0) continue; // get方法 无参数
                        if (m.getReturnType() != field.getType()) continue; // get方法返回值类型是属性类型
                        if (boolean.class == field.getType() && m.getName().startsWith("is")) {
                            String n = m.getName().substring(2);
                            n = n.substring(0, 1).toLowerCase() + n.substring(1);
                            if (n.equals(name())) return m;
                        }
                        else if (m.getName().startsWith("get")) {
                            String n = m.getName().substring(3);
                            n = n.substring(0, 1).toLowerCase() + n.substring(1);
                            if (n.equals(name())) return m;
                        }
                    }
                }
                return null;
            } catch (Exception e) { return null; }
        }


        /**
         * The getter's annotation takes precedence over the setter's, and the setter's over the
         * field's.
         */
        Column column() {
            try {
                Column c = null;
                if (reader != null) c = reader.getAnnotation(Column.class);
                if (c == null && writer != null) c = writer.getAnnotation(Column.class);
                if (c == null) c = field.getAnnotation(Column.class);
                return c;
            } catch (Exception e) { return null; }
        }


        Column.Converter converter() {
            try {
                // A field without @Column fails here on the null column, so it gets no converter
                // even when its type is a Map or List. An explicit converter class is built
                // through its no-argument constructor.
                if (column.converter().length > 0) return column.converter()[0].newInstance();
                // JSONObject is checked before Map because it is itself a Map and would otherwise
                // get the MapConverter.
                if (JSONObject.class.isAssignableFrom(type())) return new Column.JSONConverter();
                if (Duration.class.isAssignableFrom(type())) return new Column.DurationConverter();
                if (Map.class.isAssignableFrom(type())) return new Column.MapConverter();
                if (List.class.isAssignableFrom(type())) return new Column.ListConverter();
                if (Set.class.isAssignableFrom(type())) return new Column.SetConverter();
                return null;
            } catch (Exception e) { return null; }
        }


        /**
         * DDL语句 增加 属性 列
         * @param modify 表是否已存在. true: 生成 alter table 语句
         * @return DDL语句
         */
        String ddl(boolean modify) {
            try {
                String dv = column.defaultValue();
                if (!dv.isEmpty()) {
                    Class pType = type();
                    if (converter != null) {
                        Type gs = converter.getClass().getGenericSuperclass();
                        if (gs instanceof ParameterizedType) {
                            Type[] types = ((ParameterizedType) gs).getActualTypeArguments();
                            // With a converter, the column-side type is taken as the second type
                            // argument of the converter's generic superclass, and that type
                            // decides quoting.
                            if (types.length > 1) pType = (Class) types[1];
                        }
                    }
                    // Only String values are quoted: default abc on a String gives "default
                    // 'abc'", while 0 on an int gives "default 0".
                    if (pType == String.class) {
                        dv = "'" + dv +"'";
                    }
                }
                // Empty parts leave repeated spaces, which SQL ignores. Example: "alter table user
                // add column age int not null default 0" with modify set.
                return (
                    (modify ? ("alter table "+ xtb.name + " add column ") : "") +
                    String.join(
                        " ", cName(), column.type(), column.nullable()? "" : "not null",
                        dv.isEmpty()? "" : "default " + dv, column.primary()? "primary key" : "",
                        column.autoIncrement()? "auto_increment" : "",
                        column.comment().isEmpty()? "" : "comment '" + column.comment() + "'",
                        column.define()
                    )
                );
            }
            catch (Exception e) { return null; }
        }


        /**
         * 索引
         * @param modify 表是否已存在. true: 生成 alter table 语句
         */
        String index(boolean modify) {
            try {
                if (!column.unique() && !column.indexed()) return null;
                // Example: a unique column email gives "unique key uk_email(email)" in
                // create-table form, or "alter table t add unique index uk_email(email)" with
                // modify.
                String c = cName() + "(" + cName() + ")";
                if(modify) return "alter table " + xtb.name +
                    " add " + (column.unique() ? ("unique index uk_" + c) : ("index idx_" + c));
                else return (column.unique() ? ("unique key uk_" + c) : ("key idx_" + c));
            }
            catch (Exception e) { return null; }
        }


        Object getOrigin(Object target) {
            Object v = null;
            // Any failure of the getter, including a missing one, falls back to reading the field
            // directly; if that also fails, null is returned.
            try { v = reader.invoke(target); }
            catch (Exception ex) {try { v = field.get(target); } catch (Exception e) {}}
            return v;
        }


        Object get(Object target) {
            Object v = getOrigin(target);
            if (v == null) return null;
            if (converter != null) {
                try { v = converter.toCol(v); }
                catch (Exception e) { throw new RuntimeException(e); }
            }
            else {
                // Enums are stored as the ordinal when the column type contains INT and by name
                // otherwise: Status.ACTIVE with ordinal 1 gives 1 for INT and "ACTIVE" for
                // VARCHAR. These checks are case-sensitive.
                if (v instanceof Enum) {
                    if (col.type.contains("INT")) v = ((Enum) v).ordinal();
                    else v = ((Enum) v).name();
                }
                else if ((col.type.contains("CHAR") || col.type.contains("TEXT")) && !(v instanceof String)) {
                    v = v.toString();
                }
                else if (col.type.contains("DATE") && (v instanceof Long)) {
                    // A Long going into a column whose type contains DATE is treated as epoch
                    // milliseconds.
                    v = new Date((long)v);
                }
            }
            return v;
        }


        void set(Object target, Object v) {
            // A failed conversion is ignored and the raw value is stored instead. The setter is
            // tried first, then the field, and a failure of both is silent.
            if (converter == null) {try { v = Util.to(v, field.getType()); } catch (Exception e) {}}
            else { try { v = converter.toProp(v); } catch (Exception e) {} }

            try { writer.invoke(target, v); } catch (Exception ex) {
                try {field.set(target, v); } catch (Exception e) {}
            }
        }
    }


    /**
     * col 数据库中的列
     */
    static class Col {
        final String name;
        final boolean pk;
        final int num;
        final XTB xtb;
        boolean autoincrement;
        String type;
        Prop prop;
        XTB fk; // 表的外键 指向 另外的表


        Col(String name, boolean pk, XTB xtb) {
            this.name = name;
            this.pk = pk;
            this.xtb = xtb;
            // num is the column's position in its table's list when created; primary keys come
            // first, and preBuild uses num in join aliases.
            num = xtb.columns.size();
        }


        Object get(Object target) { return (prop == null) ? null : prop.get(target); }


        void set(Object target, Object v) {
            if (prop == null) return;
            prop.set(target, v);
        }


        String pName() { return (prop == null) ? null : prop.name(); }


        List<String> names() {
            // Column name first, then property name if one is linked.
            return Stream.of(name, pName()).filter(Objects::nonNull).collect(Collectors.toCollection(LinkedList::new));
        }


        boolean is(String name) {
            return (this.name.equals(name) || name.equals(pName()));
        }
    }
}
