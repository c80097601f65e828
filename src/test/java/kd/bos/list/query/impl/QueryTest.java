/*
 * Tests IdQuery against the live basedata database. insertRows drops and recreates the lq_grp,
 * lq_cgroup and lq_cgroup_L tables, registers two entity designs on the meta route and inserts
 * fixed rows; deleteRows removes those designs and rows afterwards. The tests read rows through
 * getData with a QueryBuilder, build base-data and custom group trees through getGroupNodes with
 * different filters, orders and show types, and collect descendant ids through getChildsId. Trees
 * are compared as strings made by render, which flattens a forest into one line. No test writes
 * data, so all of them can rely on the same rows.
 */
package kd.bos.list.query.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.tree.TreeInitializeInfo;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

/**
 * Query's jobs against the live database. Base-data groups lq_grp (parent delimiter "!", status C
 * unless noted): A{A1{A11,A12}, A2(B){A21}}, B{B1(A){B11}}, D(A){D1}. Custom groups lq_cgroup:
 * G1{G11,G12}, G2, and G3 that has a name only in another locale.
 */
class QueryTest {

    /**
     * Under JUnit's default per-method lifecycle each test gets a new instance; getQueryResult
     * reads what the last getData call on it left behind.
     */
    private final IdQuery query = new IdQuery();

    @BeforeAll
    static void insertRows() {
        // Recreating the tables on each run keeps their column order in step with the positional
        // INSERTs in group and custom.
        DB.execute(DBRoute.basedata, "drop table if exists lq_grp, lq_cgroup, lq_cgroup_L; create table lq_grp (fid bigint primary key,"
                + " fnumber varchar(50), fname varchar(100), fstatus char(1), fparentid bigint, flongnumber varchar(200));"
                + " create table lq_cgroup (fid bigint primary key, fparentid bigint, fnumber varchar(50));"
                + " create table lq_cgroup_L (fpkid bigint primary key, fid bigint, flocaleid varchar(20), fname varchar(100))", null);
        // Clears what an aborted earlier run left behind, above all the design rows, since meta
        // inserts the same FNumbers again.
        deleteRows();
        // status is the billStatus field, and parent carries the delimiter "!", which matches
        // flongnumber values such as A!A1!A11 inserted below.
        meta("lq_grp", "{\"name\":\"lq_grp\",\"type\":\"basedata\",\"alias\":\"lq_grp\",\"dbRoute\":\"basedata\",\"pk\":\"id\","
                + "\"numberProperty\":\"number\",\"nameProperty\":\"name\",\"billStatus\":\"status\",\"properties\":["
                + "{\"name\":\"id\",\"alias\":\"fid\",\"type\":\"long\"},{\"name\":\"number\",\"alias\":\"fnumber\",\"type\":\"string\"},"
                + "{\"name\":\"name\",\"alias\":\"fname\",\"type\":\"string\"},"
                + "{\"name\":\"status\",\"alias\":\"fstatus\",\"type\":\"billstatus\",\"default\":\"A\"},"
                + "{\"name\":\"parent\",\"alias\":\"fparentid\",\"type\":\"parent\",\"longNumberDLM\":\"!\"},"
                + "{\"name\":\"longnumber\",\"alias\":\"flongnumber\",\"type\":\"string\"}]}");
        // Only id and number are mapped for custom groups; their names live in lq_cgroup_L, which
        // the tests reach through the table name given to groupProp.
        meta("lq_cgrp", "{\"name\":\"lq_cgrp\",\"type\":\"basedata\",\"alias\":\"lq_cgroup\",\"dbRoute\":\"basedata\",\"pk\":\"id\","
                + "\"numberProperty\":\"number\",\"properties\":[{\"name\":\"id\",\"alias\":\"fid\",\"type\":\"long\"},"
                + "{\"name\":\"number\",\"alias\":\"fnumber\",\"type\":\"string\"}]}");
        // Parent 0 marks a root. A2 (status B), B1 and D (status A) are the nodes the tree tests
        // expect to be left out.
        group(9101, "A", "C", 0, "A");
        group(9102, "A1", "C", 9101, "A!A1");
        group(9103, "A11", "C", 9102, "A!A1!A11");
        group(9104, "A12", "C", 9102, "A!A1!A12");
        group(9105, "A2", "B", 9101, "A!A2");
        group(9106, "A21", "C", 9105, "A!A2!A21");
        group(9107, "B", "C", 0, "B");
        group(9108, "B1", "A", 9107, "B!B1");
        group(9109, "B11", "C", 9108, "B!B1!B11");
        group(9110, "D", "A", 0, "D");
        group(9111, "D1", "C", 9110, "D!D1");
        String locale = Locale.getDefault().toString();
        custom(9201, 0, "G1", locale);
        custom(9202, 9201, "G11", locale);
        custom(9203, 9201, "G12", locale);
        custom(9204, 0, "G2", locale);
        // G3 is named only in xx_XX, so it is absent from the expected custom tree.
        custom(9205, 0, "G3", "xx_XX");
        // Adds a second-locale name to G1; the custom tree still shows G1 once, with its
        // default-locale name g1.
        DB.execute(DBRoute.basedata, "INSERT INTO lq_cgroup_L VALUES (9299, 9201, 'xx_XX', 'other')", null);
    }

    @AfterAll
    static void deleteRows() {
        // This runs both as cleanup and from insertRows, so it also has to work on empty tables.
        DB.execute(DBRoute.meta, "DELETE FROM t_meta_entitydesign WHERE FNumber IN ('lq_grp', 'lq_cgrp')", null);
        DB.execute(DBRoute.basedata, "DELETE FROM lq_grp", null);
        DB.execute(DBRoute.basedata, "DELETE FROM lq_cgroup", null);
        DB.execute(DBRoute.basedata, "DELETE FROM lq_cgroup_L", null);
    }

    private static void meta(String number, String json) {
        DB.execute(DBRoute.meta, "INSERT INTO t_meta_entitydesign (FNumber, FBizAppId, FData) VALUES (?, 'lq', ?)",
                new Object[] {number, json});
    }

    /**
     * The name is the lower-cased number, so a node rendered with {code}:{name} reads like A:a.
     */
    private static void group(long id, String number, String status, long parent, String longNumber) {
        DB.execute(DBRoute.basedata, "INSERT INTO lq_grp VALUES (?, ?, ?, ?, ?, ?)",
                new Object[] {id, number, number.toLowerCase(), status, parent, longNumber});
    }

    private static void custom(long id, long parent, String number, String locale) {
        DB.execute(DBRoute.basedata, "INSERT INTO lq_cgroup VALUES (?, ?, ?)", new Object[] {id, parent, number});
        // Uses the group id as the pkid too, which keeps pkids apart from the extra row 9299.
        DB.execute(DBRoute.basedata, "INSERT INTO lq_cgroup_L VALUES (?, ?, ?, ?)",
                new Object[] {id, id, locale, number.toLowerCase()});
    }

    /**
     * custom selects the custom-group path of getGroupNodes. A null table there makes that path
     * throw, as customGroupTree checks.
     */
    private static GroupProp groupProp(String entity, boolean custom, String table) {
        GroupProp prop = new GroupProp();
        prop.setBaseEntityId(entity);
        prop.setCustom(custom);
        prop.setGroupTableName(table);
        return prop;
    }

    /**
     * A null order is stored as it is. Without a show type the map holds only the order entry, for
     * example {order=number desc}.
     */
    private static Map<String, Object> params(String order, TreeInitializeInfo.ShowType showType) {
        Map<String, Object> params = new HashMap<>();
        params.put("order", order);
        if (showType != null) {
            TreeInitializeInfo event = new TreeInitializeInfo();
            event.setShowType(showType);
            params.put("bos_getGroupNodes_treeNodeInitEvent", event);
        }
        return params;
    }

    /** Texts of the forest, children in brackets, "~" after a greyed node. */
    private static String render(List<TreeNode> nodes) {
        // Recurses into the children. A null children list gets no brackets, so a leaf renders as
        // A11 and a greyed parent with one child as B~[B11].
        List<String> parts = new ArrayList<>();
        for (TreeNode n : nodes) {
            parts.add(n.getText() + (n.getColor() == null ? "" : "~")
                    + (n.getChildren() == null ? "" : "[" + render(n.getChildren()) + "]"));
        }
        return String.join(" ", parts);
    }

    @Test
    void getDataAnswersTheBuildersQuery() {
        QueryBuilder qb = new QueryBuilder();
        qb.setEntityName("lq_grp");
        qb.setEntityType(EntityMetadataCache.getDataEntityType("lq_grp"));
        qb.setSelectFields("id,number");
        // Only status C rows qualify: A2, B1 and D drop out of the eleven groups, and the eight
        // left come back by number descending.
        qb.setFilters(new QFilter[] {new QFilter("status", "=", "C")});
        qb.setOrderBys("number desc");
        DynamicObjectCollection rows = query.getData(qb);
        List<String> numbers = new ArrayList<>();
        for (DynamicObject row : rows) {
            numbers.add(row.get("number") + "/" + row.get("id"));
        }
        assertEquals(Arrays.asList("D1/9111", "B11/9109", "B/9107", "A21/9106", "A12/9104", "A11/9103", "A1/9102", "A/9101"),
                numbers);
        // The collection returned is the one held in the query result, and its rows carry the
        // builder's return entity type.
        assertSame(rows, query.getQueryResult().getCollection());
        assertSame(qb.getReturnEntityType(), rows.getDynamicObjectType());
    }

    @Test
    void baseDataGroupTree() {
        GroupProp prop = groupProp("lq_grp", false, null);
        List<QFilter> none = Collections.emptyList();
        // Nodes not in status C are left out and their children move up to the nearest C ancestor.
        assertEquals("D1:d1 B:b[B11:b11] A:a[A21:a21 A1:a1[A12:a12 A11:a11]]",
                render(query.getGroupNodes(prop, none, "{code}:{name}", null, null, params("number desc", null))));
        // Expanding A: its descendants only, the top ones hung under A.
        List<TreeNode> nodes = query.getGroupNodes(prop, none, "{code}", 9101L, "A", params("number", null));
        // Ascending by number, A1 and its subtree come before A21. A21 is a child of the excluded
        // A2, so it hangs directly under A.
        assertEquals("A1[A11 A12] A21", render(nodes));
        // Both top nodes report A's id, as a string, even though A21's stored parent is 9105.
        assertEquals(Arrays.asList("9101", "9101"), Arrays.asList(nodes.get(0).getParentid(), nodes.get(1).getParentid()));
        assertEquals("A!A1", nodes.get(0).getLongNumber());
        // A blank entity id yields an empty list rather than an error.
        assertTrue(query.getGroupNodes(groupProp(" ", false, null), none, "{code}", null, null, params(null, null)).isEmpty());
    }

    @Test
    void filteredNodesBringTheirAncestors() {
        GroupProp prop = groupProp("lq_grp", false, null);
        // Filtering to A12 still brings in its ancestors A and A1. ENCRYPT_FILTERED masks their
        // texts as ****** and greys them, while A12 itself keeps its text.
        List<TreeNode> nodes = query.getGroupNodes(prop, Arrays.asList(new QFilter("number", "=", "A12")), "{code}", null,
                null, params(null, TreeInitializeInfo.ShowType.ENCRYPT_FILTERED));
        assertEquals("******~[******~[A12]]", render(nodes));
        assertEquals("******", nodes.get(0).getLongText());
        // GRAY_FILTERED keeps B's own text but greys it, since only its child B11 matched the
        // filter.
        assertEquals("B~[B11]", render(query.getGroupNodes(prop, Arrays.asList(new QFilter("number", "=", "B11")), "{code}",
                null, null, params(null, TreeInitializeInfo.ShowType.GRAY_FILTERED))));
    }

    @Test
    void customGroupTree() {
        List<QFilter> none = Collections.emptyList();
        GroupProp prop = groupProp("lq_cgrp", true, "lq_cgroup");
        assertEquals("G1:g1[G11:g11 G12:g12] G2:g2", render(query.getGroupNodes(prop, none, "{code}:{name}", null, null,
                params(null, null))));
        // Expanding by G1's id, given as a string, returns only its children, each with parentid
        // 9201.
        List<TreeNode> nodes = query.getGroupNodes(prop, none, "{name}", "9201", null, params(null, null));
        assertEquals("g11 g12", render(nodes));
        assertEquals("9201", nodes.get(1).getParentid());
        // Custom groups without a group table name fail with a KDBizException carrying this fixed
        // message.
        KDBizException e = assertThrows(KDBizException.class, () -> query.getGroupNodes(groupProp("lq_cgrp", true, null),
                none, "{code}", null, null, params(null, null)));
        assertEquals("没有维护基础资料类型的表名，不能预览。", e.getMessage());
    }

    @Test
    void childsIdAnswersAllDescendants() {
        // A2, whose status is B, is among the answers: getChildsId returns every descendant and
        // does not apply the status C rule of the tree.
        assertEquals(new HashSet<>(Arrays.asList("9102", "9103", "9104", "9105", "9106")),
                new HashSet<>(query.getChildsId(groupProp("lq_grp", false, null), "A")));
    }
}
