package kd.bos.userconfig;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.userconfig.UserConfig;

/**
 * Reads a user's setting row from T_BAS_USERCONFIG.
 */
public class UserConfigQuery {

    /**
     * The user's row under the key, or null when there is none.
     */
    public UserConfig getUserConfig(String key, long userId) {
        String sql = "SELECT FUSERCONFIGID,FKEY,FUSERID,FSETTING FROM T_BAS_USERCONFIG WHERE FKEY=? AND FUSERID=?";
        return DB.query(DBRoute.basedata, sql, new Object[] { key, userId }, rs -> {
            if (!rs.next()) {
                return null;
            }
            UserConfig config = new UserConfig();
            config.setId(rs.getString(1));
            config.setKey(rs.getString(2));
            config.setUserId(rs.getLong(3));
            config.setSetting(rs.getString(4));
            return config;
        });
    }
}
