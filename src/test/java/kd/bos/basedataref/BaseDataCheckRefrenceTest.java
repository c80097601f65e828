/*
 * Runs BaseDataCheckRefrence against real meta and basedata routes. define runs once: it deletes
 * earlier br_ rows, recreates the tables with fixed ids, registers entity designs as JSON, inserts
 * reference links, flex properties and ignore rules, and then loads the three base data types.
 * Each test builds fresh checkers and compares, through owners and names, which ids are reported
 * as referenced and by which entity. Tests that rename a table or add a link undo the change in
 * finally, so later tests see the fixture as define built it.
 */
package kd.bos.basedataref;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;

/**
 * Base data br_mat (long keys, audit on status, a parent tree, a flex form br_flex) and br_cust (string keys),
 * referenced by the tables of br_bill1..5 and a missing table; br_bill6's table is made by the test. br_nodef's status
 * has no default; br_bill7 references it.
 */
class BaseDataCheckRefrenceTest {

    /**
     * Set once by define and only read by the tests.
     */
    static BasedataEntityType mat;
    static BasedataEntityType cust;
    static BasedataEntityType nodef;

    /**
     * define passes several statements separated by semicolons in a single call.
     */
    static void sql(DBRoute route, String sql, Object... params) {
        DB.execute(route, sql, params);
    }

    /**
     * Every design has an id property on column fid of type idType. more must continue the JSON,
     * either closing the properties array with "]" or adding properties and then "],operations".
     * Example: entity("br_cust", "br_app", "basedata", "t_br_cust", "string", "]") stores
     * {"name":"br_cust","type":"basedata","alias":"t_br_cust","dbRoute":"basedata","properties":[{"name":"id","alias":"fid","type":"string"}]}.
     */
    static void entity(String name, String app, String kind, String table, String idType, String more) {
        sql(DBRoute.meta, "insert into t_meta_entitydesign (FNumber, FBizAppId, FData) values (?, ?, ?)", name, app,
                String.format("{\"name\":\"%s\",\"type\":\"%s\",\"alias\":\"%s\",\"dbRoute\":\"basedata\",\"properties\":"
                        + "[{\"name\":\"id\",\"alias\":\"fid\",\"type\":\"%s\"}%s}", name, kind, table, idType, more));
    }

    @BeforeAll
    static void define() {
        for (String del : new String[] {"t_meta_entitydesign where FNumber", "t_meta_objecttyperef where FObjectTypeId",
            "t_meta_mainentityinfo where FId", "t_meta_bizapp where FId", "t_bas_flex where FFormId",
            "t_bas_flex_property where FValueSource", "t_bd_ignorerefcheck where FEntityNumber"}) {
            // The backslash escapes _, so LIKE matches the literal prefix br_ and not br followed
            // by any single character.
            sql(DBRoute.meta, "delete from " + del + " like 'br\\_%'");
        }
        // t_br_bill6 is dropped too, because refStatusWrittenIsFoundAndDeletedIsNot creates it
        // through the checker.
        sql(DBRoute.basedata, "drop table if exists t_br_mat, t_br_cust, t_br_flex, t_br_flex_bd, t_br_bill1, t_br_bill2_e,"
                + " t_br_bill3, t_br_bill4, t_br_bill5, t_br_bill6, t_br_missing, t_br_nodef, t_br_bill7");
        // 9103 has status A and 9114 a NULL status; 9110 is the parent of 9111 and 9113, and 9111
        // the parent of 9112. Flex records 9501 and 9502 hold f_mat values 9105 and 9106, and only
        // 9501 is in t_br_bill4. t_br_missing is never created.
        sql(DBRoute.basedata, "create table t_br_mat (fid bigint, fstatus char(1), fparentid bigint);"
                + " create table t_br_cust (fid varchar(20)); create table t_br_flex (fid bigint);"
                + " create table t_br_flex_bd (fid bigint, fflexfield varchar(50), fvalue bigint);"
                + " create table t_br_bill1 (fmatid bigint, fcustid varchar(20)); create table t_br_bill2_e (fmatid bigint);"
                + " create table t_br_bill3 (fmatid bigint); create table t_br_bill4 (fflexid bigint);"
                + " create table t_br_bill5 (fcustid varchar(20));"
                + " insert into t_br_mat values (9101, 'C', null), (9102, 'C', null), (9103, 'A', null), (9104, 'C', null),"
                + " (9105, 'C', null), (9106, 'C', null), (9107, 'C', null), (9108, 'C', null), (9109, 'C', null),"
                + " (9110, 'C', null), (9111, 'C', 9110), (9112, 'C', 9111), (9113, 'C', 9110), (9114, null, null);"
                + " create table t_br_nodef (fid bigint, fstatus char(1)); create table t_br_bill7 (fnodefid bigint);"
                + " insert into t_br_nodef values (9121, 'C'), (9122, 'A'), (9123, null); insert into t_br_bill7 values (9121), (9122), (9123);"
                + " insert into t_br_cust values ('BRC1'), ('BRC2'), ('BRC3');"
                + " insert into t_br_bill1 values (9101, 'BRC1'), (9103, null), (9107, null), (9114, null);"
                + " insert into t_br_bill2_e values (9102), (9107); insert into t_br_bill3 values (9104);"
                + " insert into t_br_flex values (9501), (9502); insert into t_br_flex_bd values (9501, 'f_mat', 9105),"
                + " (9502, 'f_mat', 9106); insert into t_br_bill4 values (9501); insert into t_br_bill5 values ('BRC2')");
        // The draft tests rely on the status default A: rows in A are drafts, while rows in C, the
        // audit value, are not.
        entity("br_mat", "br_app", "basedata", "t_br_mat", "long", ",{\"name\":\"status\",\"alias\":\"fstatus\","
                + "\"type\":\"billstatus\",\"default\":\"A\"},{\"name\":\"parent\",\"alias\":\"fparentid\",\"type\":\"parent\"}],"
                + "\"operations\":[{\"key\":\"audit\",\"type\":\"audit\",\"parameter\":{\"statusProp\":\"status\",\"value\":\"C\"}}]");
        // With no status default, only 9123, whose status is NULL, is a draft for br_nodef.
        entity("br_nodef", "br_app", "basedata", "t_br_nodef", "long", ",{\"name\":\"status\",\"alias\":\"fstatus\",\"type\":\"billstatus\"}],"
                + "\"operations\":[{\"key\":\"audit\",\"type\":\"audit\",\"parameter\":{\"statusProp\":\"status\",\"value\":\"C\"}}]");
        entity("br_cust", "br_app", "basedata", "t_br_cust", "string", "]");
        entity("br_flex", null, "basedata", "t_br_flex", "long", "]");
        // br_miss's design names t_br_miss, but its reference link below points at t_br_missing,
        // and neither table is created.
        for (String bill : new String[] {"br_bill1", "br_bill2", "br_bill3", "br_bill4", "br_bill5", "br_bill7", "br_miss"}) {
            entity(bill, "br_app", "main", "t_" + bill, "long", "]");
        }
        entity("br_bill6", null, "main", "t_br_bill6", "long", "]");
        // Each link says which column of which table holds ids of a referenced entity. br_mat2
        // shares t_br_mat with br_mat, and its link alone has the assist type br_at1. br_mat
        // references itself through fparentid. The three ignore rules cover br_bill3 with br_mat2,
        // br_bill1 with br_cust, and br_bill5 with any entity; per
        // ignoreRulesAndIgnoreRefEntityIds, br_bill1's rule is off.
        sql(DBRoute.meta, "insert into t_meta_bizapp values ('br_app', 'basedata');"
                + " insert into t_meta_mainentityinfo values ('br_mat', 't_br_mat', 'fid'), ('br_mat2', 't_br_mat', 'fid'),"
                + " ('br_cust', 't_br_cust', 'fid'), ('br_flex', 't_br_flex', 'fid'), ('br_nodef', 't_br_nodef', 'fid');"
                + " insert into t_meta_objecttyperef (FObjectTypeId, FRefObjectTypeId, FTableName, FFieldName, FAssttypeId) values"
                + " ('br_bill1', 'br_mat', 't_br_bill1', 'fmatid', null), ('br_bill1', 'br_cust', 't_br_bill1', 'fcustid', null),"
                + " ('br_bill2', 'br_mat2', 't_br_bill2_e', 'fmatid', 'br_at1'), ('br_bill3', 'br_mat', 't_br_bill3', 'fmatid', null),"
                + " ('br_bill4', 'br_flex', 't_br_bill4', 'fflexid', null), ('br_bill5', 'br_cust', 't_br_bill5', 'fcustid', null),"
                + " ('br_bill7', 'br_nodef', 't_br_bill7', 'fnodefid', null),"
                + " ('br_miss', 'br_mat', 't_br_missing', 'fmatid', null), ('br_mat', 'br_mat', 't_br_mat', 'fparentid', null);"
                + " insert into t_bas_flex values (9601, 'br_flex'); insert into t_bas_flex_property values (9601, 'f_mat', 'br_mat', null);"
                + " insert into t_bd_ignorerefcheck values (9701, 'br_bill3', 'br_mat2', '0', '1'), (9702, 'br_bill1', 'br_cust', '0', '0'),"
                + " (9703, 'br_bill5', null, '1', '1')");
        // Loaded only after every metadata row above exists, since the types are built from those
        // rows.
        mat = (BasedataEntityType) EntityMetadataCache.getDataEntityType("br_mat");
        cust = (BasedataEntityType) EntityMetadataCache.getDataEntityType("br_cust");
        nodef = (BasedataEntityType) EntityMetadataCache.getDataEntityType("br_nodef");
    }

    /** "id=referencing entity" per referenced id, in id order. */
    static String owners(Map<Object, BaseDataCheckRefrenceResult> result) {
        // TreeMap orders the entries by referenced id so the string is stable; a result's keys
        // must be all Long or all String for TreeMap to compare them. Example: {9102 by br_bill2,
        // 9101 by br_bill1} gives "9101=br_bill1,9102=br_bill2".
        return new TreeMap<>(result).entrySet().stream()
                .map(e -> e.getKey() + "=" + e.getValue().getRefenceKey().getRefEntityKey()).collect(Collectors.joining(","));
    }

    static List<String> names(List<BaseDataRefenceKey> keys) {
        // Sorted so assertions do not depend on the order the checker returns references in.
        return keys.stream().map(BaseDataRefenceKey::getRefEntityKey).sorted().collect(Collectors.toList());
    }

    @Test
    void checkRefAnswersTheReferenceOfEachRecord() {
        // Each test builds its own checker, because setDraftValidReference and the id sets change
        // a checker's later results.
        BaseDataCheckRefrence checker = new BaseDataCheckRefrence();
        // 9102 is referenced through br_mat2, stored in the same table
        assertEquals("9101=br_bill1,9102=br_bill2", owners(checker.checkRef(mat, new Object[] {9101L, 9102L, 9109L})));
        // The single-id form also reports the table the reference was found in.
        assertEquals("t_br_bill1", checker.checkRef(mat, 9101L).getRefenceKey().getRefTable());
        assertTrue(checker.isRefrenced(cust, "BRC1"));
        // BRC3 is in no table, so a result comes back but it says the id is not referenced.
        assertFalse(checker.checkRef(cust, "BRC3").isRefence());
    }

    @Test
    void getAllRefsListsEveryReference() {
        BaseDataCheckRefrence checker = new BaseDataCheckRefrence();
        // 9107 is in both t_br_bill1 and t_br_bill2_e, and getAllRefs reports both references.
        assertEquals(java.util.Arrays.asList("br_bill1", "br_bill2"), names(checker.getAllRefs(mat, 9107L)));
        Map<Object, List<BaseDataRefenceKey>> all = checker.getAllRefs(mat, new Object[] {9107L, 9101L, 9104L});
        // 9104 is only in t_br_bill3, whose reference is ignored, so only 9101 and 9107 have
        // entries.
        assertEquals(2, all.size());
        assertEquals(Collections.singletonList("br_bill1"), names(all.get(9101L)));
        assertEquals(2, all.get(9107L).size());
    }

    @Test
    void refStatusWrittenIsFoundAndDeletedIsNot() {
        BaseDataCheckRefrence checker = new BaseDataCheckRefrence();
        // br_bill6 has no link row, so its table is not searched until its ref status is written.
        BaseDataRefenceKey key = BaseDataRefenceKey.create(mat, EntityMetadataCache.getDataEntityType("br_bill6"));
        key.setRefCol("fmatid");
        // The checker creates t_br_bill6, which define dropped beforehand.
        checker.createRefTable(DBRoute.basedata, key);
        sql(DBRoute.basedata, "insert into t_br_bill6 values (?)", 9108L);
        // The row exists, but the key is not yet registered, so 9108 is not referenced.
        assertFalse(checker.isRefrenced(mat, 9108L));
        checker.createOrUpdateRefStatus(Collections.singletonList(key));
        // Writing the same key a second time must be accepted as well.
        checker.createOrUpdateRefStatus(Collections.singletonList(key));
        assertEquals("br_bill6", checker.checkRef(mat, 9108L).getRefenceKey().getRefEntityKey());
        // Deleting the status unregisters the key again, while the row in t_br_bill6 stays.
        checker.deleteRefStatus(Collections.singletonList(key));
        assertFalse(checker.isRefrenced(mat, 9108L));
    }

    @Test
    void draftsAreLeftOutUnlessDraftValidReference() {
        BaseDataCheckRefrence checker = new BaseDataCheckRefrence();
        // 9103 is in status A, br_mat's default, so its reference from t_br_bill1 is left out as a
        // draft.
        assertFalse(checker.isRefrenced(mat, 9103L));
        // a draft has the default status: a NULL status is not br_mat's default A; with no default, only NULL is
        assertTrue(checker.isRefrenced(mat, 9114L));
        // 9121 in C and 9122 in A are reported, and 9123 is left out.
        assertEquals("9121=br_bill7,9122=br_bill7", owners(checker.checkRef(nodef, new Object[] {9121L, 9122L, 9123L})));
        // Draft rows count once this is on, so 9103 becomes referenced.
        checker.setDraftValidReference(true);
        assertTrue(checker.isRefrenced(mat, 9103L));
    }

    @Test
    void ignoreRulesAndIgnoreRefEntityIds() {
        BaseDataCheckRefrence checker = new BaseDataCheckRefrence();
        // br_bill3's rule names br_mat2, which shares br_mat's table; br_bill5 is ignored for all; br_bill1's rule is off
        assertFalse(checker.isRefrenced(mat, 9104L));
        // BRC2 appears only in t_br_bill5.
        assertEquals("BRC1=br_bill1", owners(checker.checkRef(cust, new Object[] {"BRC1", "BRC2"})));
        assertTrue(checker.getIgnoreRefEntityIds().containsAll(java.util.Arrays.asList("br_bill3", "br_bill5")));
        assertFalse(checker.getIgnoreRefEntityIds().contains("br_bill1"));
        // The returned set is used directly: adding br_bill1 to it drops 9101's only reference.
        checker.getIgnoreRefEntityIds().add("br_bill1");
        assertFalse(checker.isRefrenced(mat, 9101L));
    }

    @Test
    void checkRefEntityIdsAndAsstTypeIdsLimitTheKeys() {
        BaseDataCheckRefrence checker = new BaseDataCheckRefrence();
        // Naming br_bill2 here limits the check to that entity's links, so 9101, found only by
        // br_bill1, drops out.
        checker.getCheckRefEntityIds().add("br_bill2");
        assertEquals("9102=br_bill2", owners(checker.checkRef(mat, new Object[] {9101L, 9102L})));
        checker = new BaseDataCheckRefrence();
        // br_at2 excludes br_bill2's link, whose assist type is br_at1, while br_bill1's link,
        // which has no assist type, stays.
        checker.getAsstTypeIds().add("br_at2");
        assertEquals("9101=br_bill1", owners(checker.checkRef(mat, new Object[] {9101L, 9102L})));
    }

    @Test
    void flexValueCountsWhenItsFlexRecordIsReferenced() {
        // 9105 and 9106 sit in flex records 9501 and 9502 under f_mat, and only 9501 is
        // referenced.
        Map<Object, BaseDataCheckRefrenceResult> result = new BaseDataCheckRefrence().checkRef(mat, new Object[] {9105L, 9106L});
        assertEquals("9105=br_bill4", owners(result));
        // The reported table is the one that references the flex record, not t_br_flex_bd, where
        // the value is stored.
        assertEquals("t_br_bill4", result.get(9105L).getRefenceKey().getRefTable());
        // flex references that cannot be read fail the check instead of leaving 9105 unreferenced
        sql(DBRoute.basedata, "alter table t_bas_flex_property rename to t_bas_flex_property_off");
        // finally renames the table back so later tests still find the flex properties.
        try {
            assertThrows(KDException.class, () -> new BaseDataCheckRefrence().isRefrenced(mat, 9105L));
        } finally {
            sql(DBRoute.basedata, "alter table t_bas_flex_property_off rename to t_bas_flex_property");
        }
    }

    @Test
    void selfReferencesInTheTree() {
        BaseDataCheckRefrence checker = new BaseDataCheckRefrence();
        // Selected alone, 9110 counts as referenced through its children 9111 and 9113.
        assertEquals("9110=br_mat", owners(checker.checkRef(mat, new Object[] {9110L})));
        // 9111 by its unselected child 9112, 9110 through 9111; 9113 has no children
        assertEquals("9110=br_mat,9111=br_mat", owners(checker.checkRef(mat, new Object[] {9110L, 9111L, 9113L})));
        // 9112 has no children, and its own parent id does not make it referenced.
        assertFalse(checker.isRefrenced(mat, 9112L));
    }

    @Test
    void missingTableHoldsNoReferenceAndIsLogged() {
        // The report of unknown tables is expected on System.err, so the stream is captured here
        // and restored in finally.
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream old = System.err;
        System.setErr(new PrintStream(err, true));
        try {
            // The link to t_br_missing yields no reference rather than an exception.
            assertFalse(new BaseDataCheckRefrence().isRefrenced(mat, 9109L));
        } finally {
            System.setErr(old);
        }
        // The table is named together with its route, joined by &.
        assertTrue(err.toString().contains("not exist tables:[t_br_missing&basedata]"), err.toString());
    }

    @Test
    void aFailedReferenceQueryFailsTheCheck() {
        // the table exists, but its bigint column cannot be compared with br_cust's string keys
        sql(DBRoute.meta, "insert into t_meta_objecttyperef (FObjectTypeId, FRefObjectTypeId, FTableName, FFieldName)"
                + " values ('br_bill2', 'br_cust', 't_br_bill2_e', 'fmatid')");
        // Unlike a missing table, a query that fails on an existing table must throw; finally
        // removes the extra link again.
        try {
            assertThrows(KDException.class, () -> new BaseDataCheckRefrence().isRefrenced(cust, "BRC3"));
        } finally {
            sql(DBRoute.meta, "delete from t_meta_objecttyperef where FRefObjectTypeId = 'br_cust' and FObjectTypeId = 'br_bill2'");
        }
    }
}
