/*
 * Tests the XQL data layer against a MariaDB database. Annotated entity classes describe the
 * tables, xql builds a fresh XQL for the db settings with or without ddl update, and setUp drops
 * the test tables so each test starts from an empty schema. The cases cover table creation and
 * later extension, and saves and updates by key, column list, map or string where. They also cover
 * transactions including nested ones, reads, counts, iteration and paging, joins through an
 * entity-typed column, the field converters, deletes, and the rules for map keys and values in
 * where and set clauses.
 */
package cn.solrilin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson2.JSONObject;

/**
 * The data jobs (XQL, XTB, Column) on the MariaDB of .ci/run. Tables are prefixed dt_ and dropped before each test.
 */
public class DataTest {

    @Table(name = "dt_dept")
    public static class Dept {
        /**
         * Auto-increment key, so save fills id.
         */
        @Column(type = "int", primary = true, autoIncrement = true) Integer id;
        @Column(type = "varchar(50)") String name;
    }

    public enum Lv { LOW, HIGH }

    @Table(name = "dt_user", comment = "users")
    public static class User {
        /**
         * Static field, which the schema test checks is not mapped to a column.
         */
        static final String CONST = "not a column";
        @Column(type = "bigint", primary = true, autoIncrement = true, comment = "key") Long id;
        @Column(type = "varchar(50)", nullable = false, indexed = true, comment = "the name") String name;
        @Column(type = "int", defaultValue = "7") Integer n;
        @Column(type = "varchar(20)", defaultValue = "x") String tag;
        @Column(type = "varchar(80)", unique = true) String email;
        /**
         * An entity-typed column stores the Dept key and lets dept.* paths join dt_dept.
         */
        @Column(type = "int") Dept dept;
        @Column(type = "text") Map<String, Object> attrs;
        @Column(type = "text") List<String> ls;
        @Column(type = "text") Set<String> st;
        @Column(type = "text") JSONObject jo;
        /**
         * Stored as text, for example "30m" for thirty minutes.
         */
        @Column(type = "varchar(20)") Duration dur;
        /**
         * lvName stores the constant's name and lvOrd its ordinal, so HIGH gives "HIGH" and 1.
         */
        @Column(type = "varchar(10)") Lv lvName;
        @Column(type = "int") Lv lvOrd;
        String note; // no @Column

        static User of(String name) { User u = new User(); u.name = name; return u; }
    }

    @Table(name = "dt_grow")
    public static class Grow {
        @Column(type = "int", primary = true, autoIncrement = true) Integer id;
        @Column(type = "varchar(20)") String name;
    }

    /** The same table, one field more. */
    @Table(name = "dt_grow")
    public static class Grown {
        /**
         * Maps the same table as Grow, so the first use of this class through a ddl XQL adds the
         * extra column.
         */
        @Column(type = "int", primary = true, autoIncrement = true) Integer id;
        @Column(type = "varchar(20)") String name;
        @Column(type = "int", indexed = true, defaultValue = "3", comment = "age") Integer age;
    }

    @Table(name = "dt_none")
    public static class None {
        /**
         * Never created here: an XQL without ddl must neither create this table nor write to it.
         */
        @Column(type = "int", primary = true) Integer id;
    }

    static XQL xql(boolean ddl) {
        // Each call builds its own App, so XQL instances share only the database.
        App app = new App();
        app.env().put("db.url", new Ref<>("jdbc:mariadb://127.0.0.1:3306/backend_test"));
        app.env().put("db.username", new Ref<>("backend"));
        app.env().put("db.password", new Ref<>("backend"));
        // db.ddl=update lets XQL create and extend tables; without it the schema is left as it is.
        if (ddl) app.env().put("db.ddl", new Ref<>("update"));
        return app.inject(new XQL("db"));
    }

    /** LinkedHashMap of key, value pairs (null values allowed). */
    static Map<String, Object> m(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        // Keys are strings and values may be null, which Map.of does not allow.
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    XQL xql;

    @BeforeEach
    void setUp() {
        xql = xql(true);
        // Drops every test table so no rows or columns carry over from a previous test.
        for (String t : List.of("dt_user", "dt_dept", "dt_grow", "dt_none")) xql.execute("drop table if exists " + t);
    }

    @AfterEach
    void tearDown() { xql.close(); }

    String showCreate(String table) { return (String) xql.row("show create table " + table).get("Create Table"); }

    List<User> users(String... names) {
        List<User> ls = new ArrayList<>();
        // Saves the names in turn, so ids ascend in argument order.
        for (String n : names) ls.add(xql.save(User.of(n)));
        return ls;
    }


    @Test
    void schemaIsCreatedThenExtendedByDdlUpdateAndLeftAloneWithoutIt() {
        // Creates dt_user from the annotations; the DDL is then checked piece by piece.
        xql.xtb(User.class);
        String ddl = showCreate("dt_user");
        for (String s : List.of("`id` bigint(20) NOT NULL AUTO_INCREMENT COMMENT 'key'", "`name` varchar(50) NOT NULL COMMENT 'the name'",
            "`n` int(11) DEFAULT 7", "`tag` varchar(20) DEFAULT 'x'", "`lv_ord` int(11) DEFAULT NULL", "PRIMARY KEY (`id`)",
            "UNIQUE KEY `uk_email` (`email`)", "KEY `idx_name` (`name`)", "COMMENT='users'")) {
            assertTrue(ddl.contains(s), s + " in " + ddl);
        }
        // Neither the unannotated note field nor the static CONST becomes a column.
        assertFalse(ddl.contains("`note`") || ddl.contains("`const`"), ddl);

        Grow g = new Grow(); g.name = "a";
        xql.save(g);
        XQL later = xql(true);
        try {
            // Reading through Grown on a ddl XQL adds age with its default 3, which the existing
            // row then reads back.
            Grown r = later.byPk(Grown.class, g.id);
            assertEquals("a", r.name);
            assertEquals(3, r.age);
            ddl = showCreate("dt_grow");
            assertTrue(ddl.contains("`age` int(11) DEFAULT 3 COMMENT 'age'") && ddl.contains("KEY `idx_age` (`age`)"), ddl);
        } finally { later.close(); }

        XQL none = xql(false);
        try {
            None e = new None(); e.id = 1;
            // Without ddl the save returns null and the table stays missing.
            assertNull(none.save(e));
            assertEquals(0, none.count(None.class));
            assertTrue(xql.rows("show tables like 'dt_none'").isEmpty());
        } finally { none.close(); }
    }


    @Test
    void writesUpdateByKeyColumnsWhereAndRunInTransactions() {
        User bob = User.of("bob"), amy = User.of("amy");
        assertEquals(bob, xql.save(bob));
        xql.save(amy);
        // Ids come from auto-increment, so the second save gets an id one higher.
        assertEquals(bob.id + 1, amy.id);

        bob.name = "bob2";
        assertEquals(1, xql.update(bob));
        bob.name = "ignored"; bob.tag = "t";
        // Only the listed column is written: tag changes and name stays bob2.
        assertEquals(1, xql.update(bob, List.of("tag")));
        User r = xql.byPk(User.class, bob.id);
        assertEquals("bob2", r.name);
        assertEquals("t", r.tag);
        // n was never set, so the column default 7 applies.
        assertEquals(7, r.n);

        amy.tag = "a";
        // The map is the where clause; amy's fields are written where name is amy.
        assertEquals(1, xql.update(amy, m("name", "amy")));
        amy.tag = "b";
        assertEquals(1, xql.update(amy, "name=? and tag=?", "amy", "a"));
        // A key containing ? becomes a set expression, here n=n+3, and the list value becomes an
        // in list over tags t and b, matching both users, so n goes from 7 to 10.
        assertEquals(2, xql.update(User.class, m("n=n+?", 3), m("tag", List.of("t", "b"))));
        assertEquals(1, xql.execute("update dt_user set email=? where id=?", "a@x", amy.id));
        r = xql.byPk(User.class, amy.id);
        assertEquals(10, r.n);
        assertEquals("a@x", r.email);
        assertEquals("b", r.tag);
        assertEquals(10, xql.byPk(User.class, bob.id).n);

        // trans returns the lambda's value.
        assertEquals(1, (int) xql.trans(() -> xql.update(User.class, m("n", 1), m("id", amy.id))));
        assertThrows(RuntimeException.class, () -> xql.trans(() -> {
            xql.update(User.class, m("n", 2), m("id", amy.id));
            throw new IllegalStateException("boom");
        }));
        // The throwing transaction was rolled back, leaving n at 1.
        assertEquals(1, xql.single("select n from dt_user where id=?", Integer.class, amy.id));
        // a trans inside another runs in it, so the outer failure rolls back both
        assertThrows(RuntimeException.class, () -> xql.trans(() -> {
            xql.update(User.class, m("n", 2), m("id", amy.id));
            xql.trans(() -> xql.update(User.class, m("n", 3), m("id", bob.id)));
            throw new IllegalStateException("boom");
        }));
        assertEquals(1, xql.single("select n from dt_user where id=?", Integer.class, amy.id));
        // The inner update on bob was undone together with the outer one.
        assertEquals(10, xql.single("select n from dt_user where id=?", Integer.class, bob.id));

        // an entity's value ending in "()" is data, bound like any other
        bob.tag = "f()";
        assertEquals(1, xql.update(bob, List.of("tag")));
        amy.tag = "g()";
        assertEquals(1, xql.update(amy, "id=?", amy.id));
        assertEquals("f()", xql.byPk(User.class, bob.id).tag);
        assertEquals("g()", xql.byPk(User.class, amy.id).tag);
    }


    @Test
    void readsRowsCountsIteratesAndPages() {
        // Ids ascend in the order a1, b2, a3, a4.
        List<User> us = users("a1", "b2", "a3", "a4");
        User first = us.get(0);
        assertEquals("a1", xql.byPk(User.class, first.id).name);
        assertEquals("b2", xql.row(User.class, m("name", "b2")).name);
        assertEquals("a3", xql.row(User.class, "name like ? and id>?", "a%", first.id).name);

        // A map key with an operator, an order list and a limit of 2 give the two a-names with the
        // highest ids.
        List<User> rs = xql.rows(User.class, m("name like", "a%"), List.of("id desc"), 2);
        assertEquals(List.of("a4", "a3"), List.of(rs.get(0).name, rs.get(1).name));
        assertEquals(3, xql.rows(User.class, "name like ?", "a%").size());
        assertEquals(4L, xql.single("select count(1) from dt_user", Long.class));
        assertEquals(4, xql.count(User.class));
        assertEquals(3, xql.count(User.class, m("name like", "a%")));
        assertEquals(1, xql.count(User.class, "name=?", "b2"));
        assertTrue(xql.exist(User.class, first.id));
        assertTrue(xql.exist(User.class, m("name", "a3")));
        assertFalse(xql.exist(User.class, "name=?", "zz"));

        List<String> seen = new ArrayList<>();
        // The callback returns true for the first two rows and false at the third, where iteration
        // stops; the call's result here is 2.
        assertEquals(2, xql.iterate(User.class, List.of("id"), e -> { seen.add(e.name); return seen.size() < 3; }));
        assertEquals(List.of("a1", "b2", "a3"), seen);

        Map<String, Object> row = xql.row("select id, name from dt_user where name=?", "b2");
        // Row maps keep the column order of the select.
        assertEquals(List.of("id", "name"), new ArrayList<>(row.keySet()));
        assertEquals("b2", row.get("name"));
        assertEquals(List.of(Map.of("name", "a3"), Map.of("name", "a4")), xql.rows("select name from dt_user where name like ? and id>? order by id", "a%", first.id));

        // Page 2 of size 2 over the three a-names holds only a4, while total counts every match.
        Page<User> p = xql.paging(User.class, 2, 2, m("name like", "a%"), List.of("id"));
        assertEquals(3, p.getTotal());
        assertEquals("a4", p.getList().get(0).name);
        p = xql.paging(User.class, 1, 2, "name like ?", List.of("id desc"), "a%");
        assertEquals(3, p.getTotal());
        assertEquals(List.of("a4", "a3"), List.of(p.getList().get(0).name, p.getList().get(1).name));
        // Paging a raw query: total is 3 and page 2 holds only a4.
        Page<Map> pm = xql.paging("select name from dt_user where name like ? order by id", Map.class, 2, 2, "a%");
        assertEquals(3, pm.getTotal());
        assertEquals(List.of(Map.of("name", "a4")), pm.getList());
        // a column list fills only the listed fields
        p = xql.paging(User.class, 1, 2, List.of("name"), m("name like", "a%"), List.of("id"));
        assertEquals(List.of("a1", "a3"), List.of(p.getList().get(0).name, p.getList().get(1).name));
        assertNull(p.getList().get(0).id);
        p = xql.paging(User.class, 1, 1, List.of("name"), "name like ?", List.of("id desc"), "a%");
        assertEquals("a4", p.getList().get(0).name);
    }


    @Test
    void joinsSelectFilterAndFillTheNestedEntity() throws Exception {
        Dept rd = new Dept(), ops = new Dept();
        rd.name = "R&D"; ops.name = "Ops";
        xql.save(rd); xql.save(ops);
        List<User> us = users("bob", "amy", "cy");
        // bob goes to R&D, amy to Ops, and cy keeps no dept.
        xql.update(User.class, m("dept", rd.id), m("id", us.get(0).id));
        xql.update(User.class, m("dept", ops.id), m("id", us.get(1).id));

        // * with dept.* selects from both tables and fills the nested Dept; the where on dept.name
        // joins dt_dept.
        List<User> rs = xql.rows(User.class, List.of("*", "dept.*"), m("dept.name", "R&D"), null);
        assertEquals(1, rs.size());
        assertEquals("bob", rs.get(0).name);
        assertEquals(rd.id, rs.get(0).dept.id);
        assertEquals("R&D", rs.get(0).dept.name);

        User amy = xql.row(User.class, List.of("name", "dept.name"), "dept.name=?", "Ops");
        assertEquals("amy", amy.name);
        assertEquals("Ops", amy.dept.name);
        // Only dept.name was selected, so the nested id stays null.
        assertNull(amy.dept.id);
        assertEquals(2, xql.count(User.class, m("dept.name", List.of("R&D", "Ops"))));
        // With no dept, the joined row leaves dept null rather than an empty Dept.
        assertNull(xql.row(User.class, List.of("*", "dept.*"), m("name", "cy")).dept);

        // a quoted literal before a path, a column of the path's name beside it, a raw column ending in a path
        assertEquals(1, xql.count(User.class, "tag='x' and dept.name=?", "Ops"));
        assertEquals(1, xql.count(User.class, "name=? and dept.name=?", "amy", "Ops"));
        // The selected dept.name comes back as a column called name, so it fills the user's name
        // field.
        assertEquals("Ops", xql.row(User.class, List.of("distinct dept.name"), m("id", us.get(1).id)).name);
        assertEquals("amy", xql.rows(User.class, "dept.id>0 order by dept.name").get(0).name);

        // a first use on another thread at the same time waits for the joins
        XQL fresh = xql(false);
        try {
            // Another thread starts the first xtb for User while this thread queries as soon as
            // User is registered in tbs.
            Thread t = new Thread(() -> fresh.xtb(User.class));
            t.start();
            while (!fresh.tbs.containsKey(User.class) && t.isAlive()) Thread.onSpinWait();
            assertEquals(1, fresh.count(User.class, m("dept.name", "Ops")));
            t.join();
        } finally { fresh.close(); }
    }


    @Test
    void convertersStoreAndReadBackTheirFields() {
        User u = User.of("c");
        u.attrs = m("k", 1, "s", "v");
        u.ls = List.of("a", "b", "a");
        u.st = new LinkedHashSet<>(List.of("x", "y"));
        u.jo = JSONObject.of("j", 2);
        u.dur = Duration.ofMinutes(30);
        u.lvName = Lv.HIGH;
        u.lvOrd = Lv.HIGH;
        xql.save(u);

        // The raw row shows the stored forms that the converters produce.
        Map<String, Object> raw = xql.row("select * from dt_user where id=?", u.id);
        assertEquals("HIGH", raw.get("lv_name"));
        assertEquals(1, raw.get("lv_ord"));
        assertEquals("30m", raw.get("dur"));
        User r = xql.byPk(User.class, u.id);
        // Reading back through the entity restores each field to a value equal to the one saved.
        assertEquals(u.attrs, r.attrs);
        assertEquals(u.ls, r.ls);
        assertEquals(u.st, r.st);
        assertEquals(u.jo, r.jo);
        assertEquals(u.dur, r.dur);
        assertEquals(Lv.HIGH, r.lvName);
        assertEquals(Lv.HIGH, r.lvOrd);
    }


    @Test
    void deletesByEntityAndByKey() {
        List<User> us = users("a", "b");
        assertEquals(1, xql.delete(us.get(0)));
        // An entity without a key deletes nothing and returns 0.
        assertEquals(0, xql.delete(User.of("no key")));
        assertEquals(1, xql.delete(User.class, us.get(1).id));
        assertEquals(0, xql.count(User.class));
    }


    @Test
    void whereAndSetRules() {
        List<User> us = users("a", "b", "c");
        Long a = us.get(0).id;
        // email gets the current timestamp from now(), so like '20%' below matches its year
        // prefix.
        xql.update(User.class, m("tag", null, "email", "now()"), m("id", a));
        // sets: null writes null, "...()" is taken as SQL
        assertEquals(1, xql.count(User.class, m("tag is null", null, "email like", "20%")));
        // where: a collection is an in list, or binds the '?'s of the key; an empty one adds nothing
        assertEquals(2, xql.count(User.class, m("id", List.of(a, a + 1), "name", List.of())));
        // An empty list alone leaves the where empty, so all three users are counted.
        assertEquals(3, xql.count(User.class, m("name", List.of())));
        // A key with two ?s takes its values from the list in order.
        assertEquals(3, xql.count(User.class, m("id between ? and ?", List.of(a, a + 2))));
        // A key ending in an operator compares with it: ids above a that still have tag x, which
        // are b and c.
        assertEquals(2, xql.count(User.class, m("id>", a, "tag", "x")));
        // A null value on a plain column matches is null, so only a is counted.
        assertEquals(1, xql.count(User.class, m("tag", null)));
    }
}
