/*
 * Tests of ISVService and MetaSignService. They cover saving the single ISV record and its sign,
 * reading the record back through its cache and rejecting the reserved vendor id. They also cover
 * storing per-form signs in the main, app-group and pre-upgrade sign tables, and two configuration
 * flags that switch sign storage and sign checks. cleanUp runs before and after each test and
 * clears the ISV rows, the stored register sign, the sign rows of isv5_ forms, the ISVInfo entity
 * cache, both flags and mc.server.url, so no state carries over between tests. The fi group table
 * is created once before all tests.
 */
package kd.bos.isv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dc.utils.MCApiUtil;
import kd.bos.entity.ISVInfo;
import kd.bos.exception.KDException;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.util.ConfigurationUtil;

/**
 * ISVService and MetaSignService against the live database (T_BAS_ISV is theirs alone, so it is
 * emptied), forms named isv5_*, and the sign server's stand-in. No test passes the licence check.
 */
class ISVServiceTest {

    @BeforeAll
    static void createGroupSignTable() {
        // The group table's name is the base name plus the app group, so setAppGroup("fi") writes
        // to T_BAS_METASIGN_fi.
        DB.execute(DBRoute.meta, "drop table if exists T_BAS_METASIGN_fi; create table T_BAS_METASIGN_fi (FID bigint, FNUMBER text, FSIGN text)", null);
    }

    @BeforeEach
    @AfterEach
    void cleanUp() {
        DB.execute(DBRoute.meta, "DELETE FROM T_BAS_ISV", null);
        DB.execute(DBRoute.basedata, "DELETE FROM T_BAS_USERCONFIG WHERE FKEY = 'bos_isv_register'", null);
        for (String table : new String[] { "T_BAS_METASIGN", "T_BAS_METASIGN_fi", "T_BAS_METASIGN_H" }) {
            // The backslash escapes the underscore, which LIKE would otherwise treat as any one
            // character, so only names starting with isv5_ match.
            DB.execute(DBRoute.meta, "DELETE FROM " + table + " WHERE FNUMBER LIKE 'isv5\\_%'", null);
        }
        // getISVInfo answers from this cache even after the row is gone, so the cache is dropped
        // too.
        new DataEntityCacheManager(OrmUtils.getDataEntityType(ISVInfo.class)).removeByDt();
        // Setting the flags to null returns them to their unset state for the next test.
        ConfigurationUtil.setProperty("license.isNeedSign", null);
        ConfigurationUtil.setProperty("rebuild.sync.metasign", null);
        System.clearProperty("mc.server.url");
    }

    /**
     * Builds an ISVInfo of type 1 whose name and isv id come from id: isv5a gives the name "isv5a
     * name" and the isv id isv5a-isvid.
     */
    private static ISVInfo isv(String id, String sign) {
        ISVInfo info = new ISVInfo();
        info.setId(id);
        info.setType("1");
        info.setName(id + " name");
        info.setIsvId(id + "-isvid");
        info.setSign(sign);
        return info;
    }

    /**
     * Answers the first column of the first row, or null when there are no rows.
     */
    private static String query(DBRoute route, String sql, Object... params) {
        return DB.query(route, sql, params, rs -> rs.next() ? rs.getString(1) : null);
    }

    /**
     * Joins every FSIGN value of the form's rows with commas, so two rows would show as two signs;
     * it answers null when there are none.
     */
    private static String sign(String table, String form) {
        return query(DBRoute.meta, "SELECT string_agg(FSIGN, ',') FROM " + table + " WHERE FNUMBER = ?", form);
    }

    @Test
    void isvRules() {
        // KDXK passes the standard rule but not the vendor rule, and the empty string fails the
        // standard rule. The vendor list is read-only.
        assertTrue(ISVService.hasStandardRule("KDXK"));
        assertFalse(ISVService.hasKingdeeRule("KDXK"));
        assertTrue(ISVService.hasKingdeeRule("Kingdee"));
        assertFalse(ISVService.hasStandardRule(""));
        assertThrows(UnsupportedOperationException.class, () -> ISVService.getKingdeeIsvs().add("isv5"));
    }

    @Test
    void secondSaveAnswersFalseAndLeavesOneRow() {
        // Only the first save succeeds. The second answers false and changes neither the row nor
        // the stored register sign.
        assertTrue(ISVService.save(isv("isv5a", "sign-a")));
        assertFalse(ISVService.save(isv("isv5b", "sign-b")));
        assertEquals("1 isv5a isv5a-isvid", query(DBRoute.meta, "SELECT COUNT(*) || ' ' || MAX(FISVID) || ' ' || MAX(FID) FROM T_BAS_ISV"));
        // The sign is kept in user configuration under the key bos_isv_register on the basedata
        // route, not in T_BAS_ISV.
        assertEquals("sign-a", query(DBRoute.basedata, "SELECT string_agg(FSETTING, ',') FROM T_BAS_USERCONFIG WHERE FKEY = 'bos_isv_register'"));
    }

    @Test
    void getISVInfoAnswersTheSavedRecordAndAfterSaveTheNewOne() {
        ISVService.save(isv("isv5a", null));
        assertEquals("isv5a-isvid", ISVService.getISVInfo().getIsvId());
        // With the row deleted, the record still comes back from the cache, and a new save
        // replaces the cached copy.
        DB.execute(DBRoute.meta, "DELETE FROM T_BAS_ISV", null);
        assertEquals("isv5a", ISVService.getISVInfo().getId());
        assertTrue(ISVService.save(isv("isv5b", null)));
        assertEquals("isv5b name", ISVService.getISVInfo().getName());
    }

    @Test
    void vendorIdIsRejectedWithAStoredSignAndWithout() {
        ISVService.save(isv("kingdee", "isv5-stored-sign"));
        // With a stored sign, the vendor id fails with bos.invalidsign; once that sign is deleted,
        // it fails with bos.invalidisv instead.
        assertEquals("bos.invalidsign", assertThrows(KDException.class, ISVService::getISVInfo).getErrorCode().getCode());
        DB.execute(DBRoute.basedata, "DELETE FROM T_BAS_USERCONFIG WHERE FKEY = 'bos_isv_register'", null);
        assertEquals("bos.invalidisv", assertThrows(KDException.class, ISVService::getISVInfo).getErrorCode().getCode());
    }

    @Test
    void signFromTheStandInIsEmpty() throws Exception {
        int port;
        // Binding port 0 picks a free port, which is released at once so the server process can
        // bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Runs the source file with the current JDK's java launcher, with its error output merged
        // into its standard output.
        Process server = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "stubs/McSignServer.java", String.valueOf(port)).redirectErrorStream(true).start();
        try {
            // Blocks until the process prints its first line, before any request is sent.
            new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
            System.setProperty("mc.server.url", "http://127.0.0.1:" + port);
            ConfigurationUtil.setProperty("license.isNeedSign", "true");
            ISVService.save(isv("isv5c", null));
            Map<String, Object> data = new HashMap<>();
            data.put("isv", "isv5c");
            // The server answers success with isSuccess false, and getIsvSign turns that into an
            // empty sign.
            assertEquals("{\"success\":true,\"data\":{\"isSuccess\":false}}",
                    MCApiUtil.callMcApiService("/kapi/app/mc/getMetaSign", "text/json", new HashMap<String, String>(), data, 1000));
            assertEquals("", new MetaSignService().getIsvSign("isv5_form"));
            // With no server URL set, the sign is empty as well.
            System.clearProperty("mc.server.url");
            assertEquals("", new MetaSignService().getIsvSign("isv5_form"));
        } finally {
            server.destroy();
        }
    }

    @Test
    void insertSignUpdatesTheFormsRowAndRoutesTables() {
        ISVService.insertSign("isv5_form", "s1");
        // A second insert for the same form replaces the stored sign, and a blank sign stores no
        // row.
        ISVService.insertSign("isv5_form", "s2");
        ISVService.insertSign("isv5_blank", " ");
        MetaSignService group = new MetaSignService();
        group.setAppGroup("fi");
        // With app group fi, the signs go to the fi table, and again only the latest is kept.
        group.insertSign("isv5_form", "g1");
        group.insertSign("isv5_form", "g2");
        MetaSignService preUpgrade = new MetaSignService();
        // Pre-upgrade mode writes to the _H table.
        preUpgrade.setPreUpgrade(true);
        preUpgrade.insertSign("isv5_form", "h1");
        assertEquals("s2", sign("T_BAS_METASIGN", "isv5_form"));
        assertNull(sign("T_BAS_METASIGN", "isv5_blank"));
        assertEquals("g2", sign("T_BAS_METASIGN_fi", "isv5_form"));
        assertEquals("h1", sign("T_BAS_METASIGN_H", "isv5_form"));
    }

    @Test
    void flagsFollowConfigurationChanges() {
        // With sync set to false, neither insertSign path stores a row. Setting it back to true
        // takes effect for a new MetaSignService.
        ConfigurationUtil.setProperty("rebuild.sync.metasign", "false");
        ISVService.insertSign("isv5_flag", "s1");
        new MetaSignService().insertSign("isv5_flag", "s1");
        assertNull(sign("T_BAS_METASIGN", "isv5_flag"));
        ConfigurationUtil.setProperty("rebuild.sync.metasign", "true");
        new MetaSignService().insertSign("isv5_flag", "s2");
        assertEquals("s2", sign("T_BAS_METASIGN", "isv5_flag"));

        ISVService.save(isv("kingdee", null));
        // With sign checks off, getIsvSign answers an empty sign even for the vendor id; with them
        // on, the same call fails with bos.invalidisv.
        ConfigurationUtil.setProperty("license.isNeedSign", "false");
        assertEquals("", ISVService.getIsvSign("isv5_flag"));
        ConfigurationUtil.setProperty("license.isNeedSign", "true");
        assertEquals("bos.invalidisv", assertThrows(KDException.class, () -> ISVService.getIsvSign("isv5_flag")).getErrorCode().getCode());
    }
}
