package kd.bos.userconfig;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.userconfig.UserConfig;
import kd.bos.exception.KDException;

/**
 * Writes and deletes users' setting rows in T_BAS_USERCONFIG.
 */
public class UserConfigWriter {

    private static final String TABLE = "T_BAS_USERCONFIG";

    /**
     * Inserts the row when it has no id, else updates the row with its id. A failure is appended to
     * errorMessage instead of being thrown.
     */
    public void saveUserConfig(UserConfig config, StringBuilder errorMessage) {
        try {
            if (StringUtils.isBlank(config.getId())) {
                String sql = "INSERT INTO T_BAS_USERCONFIG (FKEY,FUSERID,FSETTING,FUSERCONFIGID) VALUES (?,?,?,?)";
                DB.execute(DBRoute.basedata, sql, new Object[] { config.getKey(), config.getUserId(),
                        config.getSetting(), DB.genStringId(TABLE) });
            } else {
                String sql = "UPDATE T_BAS_USERCONFIG SET FKEY=?,FUSERID=?,FSETTING=? WHERE FUSERCONFIGID=?";
                DB.execute(DBRoute.basedata, sql, new Object[] { config.getKey(), config.getUserId(),
                        config.getSetting(), config.getId() });
            }
        } catch (KDException e) {
            errorMessage.append(e.getMessage());
        }
    }

    /**
     * Deletes the user's row under the key; true when a row was deleted.
     */
    public boolean deleteUserConfig(String key, long userId) {
        String sql = "DELETE FROM T_BAS_USERCONFIG WHERE FKEY=? AND FUSERID=? RETURNING FUSERCONFIGID";
        return DB.query(DBRoute.basedata, sql, new Object[] { key, userId }, rs -> rs.next());
    }
}
