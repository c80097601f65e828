/*
 * Exercises GridConfigDAO against the basedata database, using the user id set on the request
 * context to choose whose grid configuration is saved, read and deleted. A form and entry key pair
 * is stored as one T_BAS_USERCONFIG row whose key is shown in KEY. The tests check that a second
 * save updates the row in place, that rows come back in saved order with their widths and hidden
 * flags, and that another user can neither see nor delete the row. cleanUp deletes the rows
 * afterwards.
 */
package kd.bos.userconfig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.GridConfigurationRow;
import kd.bos.entity.userconfig.UserConfig;

/**
 * GridConfigDAO against the live database, for users 930001 and 930002.
 */
class GridConfigDAOTest {

    /**
     * Key built from form i3_form and entry i3_entry, with _gridConfig appended.
     */
    private static final String KEY = "i3_form_i3_entry_gridConfig";

    @AfterEach
    void cleanUp() {
        // In LIKE an unescaped underscore matches any one character, so the pattern escapes it to
        // target only keys that start with i3_.
        DB.execute(DBRoute.basedata, "DELETE FROM T_BAS_USERCONFIG WHERE FKEY LIKE 'i3\\_%'", null);
    }

    private static GridConfigurationRow row(String fieldKey, int width, boolean hidden) {
        GridConfigurationRow row = new GridConfigurationRow();
        row.setFieldKey(fieldKey);
        row.setWidth(width);
        row.setHidden(hidden);
        return row;
    }

    private static int rowCount() {
        // Returns 0 when the query yields no row.
        return DB.query(DBRoute.basedata, "SELECT COUNT(*) FROM T_BAS_USERCONFIG WHERE FKEY=?",
                new Object[] { KEY }, rs -> rs.next() ? rs.getInt(1) : 0);
    }

    @Test
    void saveTwiceReadAndDeleteForCurrentUser() {
        GridConfigDAO dao = new GridConfigDAO();
        RequestContext.get().setUserId("930001");
        dao.saveGridConfig("i3_form", "i3_entry", Arrays.asList(row("qty", 80, false)));
        String id = dao.getUserConfigPkId(KEY, 930001L);
        dao.saveGridConfig("i3_form", "i3_entry", Arrays.asList(row("name", 120, false), row("price", 60, true)));

        // One row and an unchanged primary key show that the second save replaced the first in
        // place.
        assertEquals(1, rowCount());
        assertEquals(id, dao.getUserConfigPkId(KEY, 930001L));
        List<GridConfigurationRow> rows = dao.getGridConfig("i3_form", "i3_entry");
        assertEquals(2, rows.size());
        assertEquals("name", rows.get(0).getFieldKey());
        assertEquals(120, rows.get(0).getWidth());
        assertFalse(rows.get(0).isHidden());
        assertEquals("price", rows.get(1).getFieldKey());
        assertEquals(60, rows.get(1).getWidth());
        assertTrue(rows.get(1).isHidden());

        RequestContext.get().setUserId("930002");
        assertTrue(dao.getGridConfig("i3_form", "i3_entry").isEmpty());
        // For a user without a row, delete returns false and nothing is removed.
        assertFalse(dao.deleteGridConfig("i3_form", "i3_entry"));

        RequestContext.get().setUserId("930001");
        assertTrue(dao.deleteGridConfig("i3_form", "i3_entry"));
        assertTrue(dao.getGridConfig("i3_form", "i3_entry").isEmpty());
        assertNull(dao.getUserConfigPkId(KEY, 930001L));
    }

    @Test
    void writerReportsFailureInMessage() {
        UserConfig config = new UserConfig();
        config.setUserId(930001L);
        StringBuilder message = new StringBuilder();
        new UserConfigWriter().saveUserConfig(config, message);
        // The config has a user but no key, and the failure is written to the message instead of
        // being thrown; the second argument shows the message if the assertion fails.
        assertTrue(message.toString().contains("fkey"), message.toString());
    }
}
