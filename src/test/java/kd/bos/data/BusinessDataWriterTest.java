/*
 * Exercises BusinessDataWriter's save, update, delete and cache clearing against a live basedata
 * database, using an entity bw_item that has a header table and an entry table. define runs once
 * before all tests. It creates both tables, registers the entity in the metadata store and loads
 * its type into dt, which item, entry and cached all read. Tests build objects with item and
 * entry, write them through BusinessDataWriter, and check the stored rows through rows. They check
 * eviction by seeding a DataEntityCacheManager for dt under KEY and asserting that the lookup then
 * comes back null.
 */
package kd.bos.data;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;

class BusinessDataWriterTest {

    /**
     * Loaded once by define and shared by every test. Rows are not removed between tests, so each
     * test uses its own number prefix to keep its rows apart.
     */
    static MainEntityType dt;
    /**
     * Used only as the cache key: cached stores objects under it, and tests look them up with it.
     */
    static final QFilter[] KEY = {new QFilter("number", "=", "any")};

    @BeforeAll
    static void define() {
        // Dropping both tables first makes a rerun start from empty tables with the columns below.
        DB.execute(DBRoute.basedata, "drop table if exists t_bw_item, t_bw_item_e", null);
        DB.execute(DBRoute.basedata, "create table t_bw_item (fid bigint primary key, fnumber varchar(50), fstatus char(1))", null);
        DB.execute(DBRoute.basedata, "create table t_bw_item_e (fentryid bigint primary key, fid bigint, fqty decimal(10,2))", null);
        // Removing any earlier design row first leaves a single definition of bw_item for the
        // insert below.
        DB.execute(DBRoute.meta, "delete from t_meta_entitydesign where FNumber = 'bw_item'", null);
        // status is a billstatus field defaulting to A, which is the A seen in rows after a first
        // save; entryentity is an entry collection stored in t_bw_item_e.
        DB.execute(DBRoute.meta, "insert into t_meta_entitydesign (FNumber, FData) values ('bw_item', ?)", new Object[] {
            "{\"name\":\"bw_item\",\"type\":\"basedata\",\"alias\":\"t_bw_item\",\"dbRoute\":\"basedata\",\"pk\":\"id\","
            + "\"properties\":[{\"name\":\"id\",\"alias\":\"fid\",\"type\":\"long\"},{\"name\":\"number\",\"alias\":\"fnumber\",\"type\":\"string\"},"
            + "{\"name\":\"status\",\"alias\":\"fstatus\",\"type\":\"billstatus\",\"default\":\"A\"},"
            + "{\"name\":\"entryentity\",\"type\":\"entry\",\"alias\":\"t_bw_item_e\",\"pk\":\"id\",\"properties\":["
            + "{\"name\":\"id\",\"alias\":\"fentryid\",\"type\":\"long\"},{\"name\":\"qty\",\"alias\":\"fqty\",\"type\":\"decimal\"}]}]}"});
        dt = EntityMetadataCache.getDataEntityType("bw_item");
    }

    /**
     * Builds an unsaved header with the given number and one entry row per quantity, in argument
     * order; with no quantities it has no entries.
     */
    static DynamicObject item(String number, int... qtys) {
        DynamicObject obj = dt.createInstance();
        obj.set("number", number);
        for (int qty : qtys) {
            entry(obj, qty);
        }
        return obj;
    }

    static DynamicObject entry(DynamicObject obj, int qty) {
        // Rows come from the item type of the entryentity property, which is the type that holds
        // qty.
        DynamicObject row = ((EntryProp) dt.getProperty("entryentity")).getItemType().createInstance();
        row.set("qty", new BigDecimal(qty));
        obj.getDynamicObjectCollection("entryentity").add(row);
        return row;
    }

    /**
     * Renders a header and its entries as number:status:qtys, with '-' for a null status and the
     * quantities sorted and comma-joined. For example, A-1 with status A and qtys 2 and 1 gives
     * A-1:A:1,2, and a header without entries gives H-1:A: because the null aggregate becomes ''.
     * It answers none when no header has that id.
     */
    static String rows(Object id) {
        return DB.query(DBRoute.basedata, "select h.fnumber || ':' || coalesce(h.fstatus, '-') || ':' || coalesce(string_agg(cast(e.fqty as int) || '', ',' order by e.fqty), '')"
                + " from t_bw_item h left join t_bw_item_e e on e.fid = h.fid where h.fid = ? group by h.fnumber, h.fstatus",
                new Object[] {id}, rs -> rs.next() ? rs.getString(1) : "none");
    }

    /**
     * Seeds a new cache manager for dt with obj under KEY, so a later null lookup shows that the
     * writer evicted the type's cache.
     */
    static DataEntityCacheManager cached(DynamicObject obj) {
        DataEntityCacheManager cache = new DataEntityCacheManager(dt);
        cache.putCachePks(KEY, new Object[] {obj});
        return cache;
    }

    @Test
    void saveInsertsThenUpdatesEntriesAndEvicts() {
        DynamicObject obj = item("A-1", 1, 2);
        // save answers the same objects it was given, now carrying their generated ids.
        Object[] saved = BusinessDataWriter.save(dt, new Object[] {obj});
        assertSame(obj, saved[0]);
        Object id = obj.getPkValue();
        assertTrue((Long) id > 0);
        // The status took its default A, and both entry rows were inserted.
        assertEquals("A-1:A:1,2", rows(id));

        DataEntityCacheManager cache = cached(obj);
        DynamicObjectCollection entries = obj.getDynamicObjectCollection("entryentity");
        // The next save has to update the header, rewrite row 1 as 5, delete row 2 and insert 7,
        // so the stored quantities go from 1,2 to 5,7.
        obj.set("number", "A-2");
        entries.get(0).set("qty", new BigDecimal(5));
        entries.remove(1);
        entry(obj, 7);
        obj.set("status", null);
        BusinessDataWriter.save(dt, new Object[] {obj});
        // the cleared status stays cleared: a default fills new rows only
        assertEquals("A-2:-:5,7", rows(id));
        // Saving evicted the type's cached entries.
        assertNull(cache.getCachePks(KEY));
    }

    @Test
    void saveOptionsKeepSnapshotAndCache() {
        DynamicObject obj = item("B-1", 3);
        OperateOption option = OperateOption.create();
        option.setVariableValue("orm_commitPkSnapshot", "false");
        // Upper-case FALSE still turns cache removal off, as the non-null lookup below shows.
        option.setVariableValue("orm_removeDataCache", "FALSE");
        // The cache is seeded before the save, so an entry still present afterwards proves that
        // nothing was evicted.
        DataEntityCacheManager cache = cached(item("cached"));
        BusinessDataWriter.save(dt, new Object[] {obj}, option);
        assertNotNull(cache.getCachePks(KEY));
        // No pk snapshot is committed back onto the object.
        assertNull(obj.getPkSnapshotSet());
        // without a committed snapshot the object still counts as new, so a second save inserts again
        assertThrows(RuntimeException.class, () -> BusinessDataWriter.save(dt, new Object[] {obj}));
    }

    @Test
    void saveWithoutTableFails() throws Exception {
        // A clone of dt with a blank alias has no physical table. The expected message names the
        // entity and says that its physical table name is empty, so data can't be saved.
        DynamicObjectType noTable = (DynamicObjectType) dt.clone();
        // A single space is treated as empty, so a blank name is rejected as well as a missing
        // one.
        noTable.setAlias(" ");
        KDBizException e = assertThrows(KDBizException.class, () -> BusinessDataWriter.save(noTable, new Object[] {item("C")}));
        assertEquals("实体bw_item物理表名为空，无法保存数据。", e.getMessage());
    }

    @Test
    void saveInTransactionEvictsAgainWhenItEnds() {
        DataEntityCacheManager cache = cached(item("cached"));
        // Inside a transaction the writer evicts at once and again when the transaction ends, so
        // an entry cached again mid-transaction is gone afterwards.
        try (TXHandle tx = TX.required()) {
            BusinessDataWriter.save(dt, new Object[] {item("D-1")});
            assertNull(cache.getCachePks(KEY));
            // This entry, seeded after the first eviction, is the one the eviction at the end of
            // the transaction has to clear.
            cached(item("cached"));
        }
        assertNull(cache.getCachePks(KEY));
    }

    @Test
    void updateWritesHeaderFieldsOnly() {
        DynamicObject obj = item("E-1", 4);
        BusinessDataWriter.save(dt, new Object[] {obj});
        // Changes header fields and empties the entry collection. update writes header columns
        // only, so the stored entry with qty 4 survives.
        obj.set("number", "E-2");
        obj.set("status", "C");
        obj.getDynamicObjectCollection("entryentity").clear();
        DataEntityCacheManager cache = cached(obj);
        BusinessDataWriter.update(dt, new Object[] {obj});
        assertEquals("E-2:C:4", rows(obj.getPkValue()));
        assertNull(cache.getCachePks(KEY));
        // A null header value is written as null and shows as '-'; no default is applied.
        obj.set("status", null);
        BusinessDataWriter.update(dt, new Object[] {obj});
        assertEquals("E-2:-:4", rows(obj.getPkValue()));
    }

    @Test
    void deleteByKeysRemovesHeaderAndEntries() {
        DynamicObject obj = item("F-1", 1, 2);
        BusinessDataWriter.save(dt, new Object[] {obj});
        Object id = obj.getPkValue();
        // A delete inside a transaction that is then rolled back leaves the header and both
        // entries in place.
        try (TXHandle tx = TX.required()) {
            BusinessDataWriter.delete(dt, new Object[] {id});
            tx.markRollback();
        }
        assertEquals("F-1:A:1,2", rows(id));
        // keys of another Java type delete the rows and evict the cached objects, as a text
        DataEntityCacheManager cache = cached(obj);
        BusinessDataWriter.delete(dt, new Object[] {String.valueOf(id)});
        assertEquals("none", rows(id));
        assertNull(cache.getCachePks(KEY));
        // The entries were deleted along with the header: none remain under the old fid.
        assertEquals(0, (int) DB.query(DBRoute.basedata, "select count(*) from t_bw_item_e where fid = ?", new Object[] {id},
                rs -> rs.next() ? rs.getInt(1) : -1));
        // and as an Integer
        DynamicObject other = item("F-2");
        BusinessDataWriter.save(dt, new Object[] {other});
        cached(other);
        // Passes the same key as an Integer rather than a Long.
        BusinessDataWriter.delete(dt, new Object[] {((Long) other.getPkValue()).intValue()});
        assertEquals("none", rows(other.getPkValue()));
        assertNull(cache.getCachePks(KEY));
    }

    @Test
    void deleteByFilterCountsMatches() {
        BusinessDataWriter.save(dt, new Object[] {item("G-1", 1), item("G-2"), item("H-1")});
        // Delete by entity number and filter answers the number of headers matched: G-1 and G-2
        // but not H-1. A repeat finds nothing and answers 0.
        assertEquals(2, BusinessDataWriter.delete("bw_item", new QFilter[] {new QFilter("number", "like", "G-%")}));
        assertEquals(0, BusinessDataWriter.delete("bw_item", new QFilter[] {new QFilter("number", "like", "G-%")}));
        assertEquals(1, (int) DB.query(DBRoute.basedata, "select count(*) from t_bw_item where fnumber = 'H-1'",
                rs -> rs.next() ? rs.getInt(1) : -1));
    }

    @Test
    void clearDataEntityCacheDropsType() {
        DataEntityCacheManager cache = cached(item("cached"));
        // Clearing the cache for dt empties what was seeded under KEY.
        BusinessDataWriter.clearDataEntityCache(dt);
        assertNull(cache.getCachePks(KEY));
    }
}
