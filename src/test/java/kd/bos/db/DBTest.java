/*
 * Exercises DB's execute and query on the basedata route against a table that is rebuilt before
 * each test. It covers parameter binding from both SqlParameter classes and from plain values,
 * translation of platform SQL, nested transactions, error codes, a query timeout and id
 * generation. all renders the table as fid, name and flag concatenated per row, comma-joined in
 * fid order, and most assertions compare against that string.
 */
package kd.bos.db;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.xdb.QueryTimeout;

class DBTest {

    static final DBRoute ROUTE = DBRoute.of("basedata");

    @BeforeEach
    void table() {
        // Dropping and recreating the table makes every test start from an empty table.
        DB.execute(ROUTE, "drop table if exists t_db_test", null);
        DB.execute(ROUTE, "create table t_db_test (fid bigint, fname varchar(20), fflag char(1))", null);
    }

    static String all() {
        return DB.query(ROUTE, "select string_agg(fid || fname || fflag, ',' order by fid) from t_db_test", rs -> rs.next() ? rs.getString(1) : null);
    }

    @Test
    void parametersOfBothClassesAndPlainValues() {
        // A boolean true bound as CHAR is stored as '1', as the expected 1a1 shows; plain values
        // are bound by position.
        DB.execute(ROUTE, "insert into t_db_test values (?, ?, ?)", new Object[] {
            new SqlParameter("@id", Types.BIGINT, 1L), new kd.bos.dataentity.SqlParameter("@n", Types.VARCHAR, "a"),
            new SqlParameter("@f", Types.CHAR, true)});
        DB.execute(ROUTE, "insert into t_db_test values (?, ?, ?)", new Object[] {2L, "b", "0"});
        assertEquals("1a1,2b0", all());
        // false bound as CHAR matches the '0' stored by the plain insert.
        assertEquals("b", DB.query(ROUTE, "select fname from t_db_test where fid = ? and fflag = ?",
                new Object[] {new kd.bos.dataentity.SqlParameter("@id", Types.BIGINT, 2L), new SqlParameter("@f", Types.CHAR, false)},
                rs -> rs.next() ? rs.getString(1) : null));
    }

    @Test
    void platformDialectIsTranslated() {
        DB.execute(ROUTE, "insert into t_db_test values (1, 'a', '1'), (2, 'b', '1')", null);
        // top 1 and a trailing semicolon are accepted, and the query answers the row with the
        // highest fid.
        assertEquals("b", DB.query(ROUTE, "select top 1 fname from t_db_test order by fid desc;", rs -> rs.next() ? rs.getString(1) : null));
        // ?ORDER, with no space after the placeholder, still binds the parameter and keeps the
        // ORDER BY.
        assertEquals(2L, (long) DB.query(ROUTE, "select fid from t_db_test where fname = ?ORDER by fid", new Object[] {"b"},
                rs -> rs.next() ? rs.getLong(1) : 0L));
    }

    @Test
    void transactionsCommitRollBackAndNotify() {
        List<Boolean> ended = new ArrayList<>();
        // The inner requiresNew handle commits on its own. Marking the joined handle for rollback
        // rolls back the outer transaction that it shares, so only row 2 remains.
        try (TXHandle outer = TX.required()) {
            DB.execute(ROUTE, "insert into t_db_test values (1, 'a', '1')", null);
            TX.addCommitListener(ended::add);
            try (TXHandle inner = TX.requiresNew("inner")) {
                DB.execute(ROUTE, "insert into t_db_test values (2, 'b', '1')", null);
            }
            try (TXHandle joined = TX.required()) {
                assertEquals("1a1,2b1", all());
                joined.markRollback();
            }
        }
        assertEquals("2b1", all());
        // beginRequired without a rollback mark commits row 3.
        try (TXHandle tx = TX.beginRequired()) {
            TX.addCommitListener(ended::add);
            DB.execute(ROUTE, "insert into t_db_test values (3, 'c', '1')", null);
        }
        assertEquals("2b1,3c1", all());
        assertEquals(java.util.Arrays.asList(true, false), ended);
        // Every handle has been closed, so no transaction is active.
        assertFalse(TX.inTX());
    }

    @Test
    void errorsCarryTheirCodes() {
        // timeout(1) bounds statements inside the try block; the three-second sleep outlasts it
        // and fails with the read/write timeout code.
        try (QueryTimeout timeout = DB.timeout(1)) {
            KDException e = assertThrows(KDException.class, () -> DB.execute(ROUTE, "select pg_sleep(3)", null));
            assertSame(BosErrorCode.sQLRWTimeOut, e.getErrorCode());
        }
        // A missing table fails with the general SQL code.
        KDException e = assertThrows(KDException.class, () -> DB.execute(ROUTE, "select * from t_db_missing", null));
        assertSame(BosErrorCode.sQL, e.getErrorCode());
        // Successive global long ids increase, and two string ids for the same table differ.
        assertTrue(DB.genGlobalLongId() < DB.genGlobalLongId());
        assertNotEquals(DB.genStringId("t_db_test"), DB.genStringId("t_db_test"));
    }
}
