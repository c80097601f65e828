/*
 * Stores each user's grid layout for a form entry as a JSON list in the user config table. The key
 * combines form, entry and a fixed suffix, and is scoped to the user of the current request.
 * saveGridConfig serializes the rows and reuses any existing record id so the writer updates that
 * record. getGridConfig reads the rows back and deserializes them, and deleteGridConfig removes
 * the record found by the same key.
 */
package kd.bos.userconfig;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.GridConfigurationRow;
import kd.bos.entity.userconfig.UserConfig;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.annotation.ScriptDeprecated;
import kd.sdk.annotation.SdkPublic;

/**
 * GridConfigDAO
 * 表格配置持久层
 */
@ScriptDeprecated
@SdkPublic
public class GridConfigDAO {

    /**
     * Last segment of every key from buildUserConfigKey; changing it leaves settings saved under
     * the old key unread.
     */
    public static final String ENTRYFIELD_SETTING = "gridConfig";
    /**
     * 扩展标识
     */
    public static final String SETTING_IN_ENTRY = "setting_in_entry";

    private static final Log log = LogFactory.getLog(GridConfigDAO.class);

    /**
     * 保存录入界面表格配置数据
     * 
     * @param formId 表单标识
     * @param entryId entryGrid标识
     * @param configRows Entry 字段的配置信息
     */
    public void saveGridConfig(String formId, String entryId, List<GridConfigurationRow> configRows) {
        // These checks reject only null; blank strings pass and form a key such as
        // "_e1_gridConfig".
        Objects.requireNonNull(formId, "formId can not be blank");
        Objects.requireNonNull(entryId, "entryId can not be blank");
        Objects.requireNonNull(configRows, "entryFieldSettingBean list can not be null");
        String setting = SerializationUtils.toJsonString(configRows);
        UserConfig userConfig = new UserConfig();
        // The request's user id must parse as a long; otherwise NumberFormatException is thrown
        // before anything is written.
        long userId = Long.parseLong(RequestContext.get().getUserId());
        userConfig.setKey(buildUserConfigKey(formId, entryId));
        userConfig.setSetting(setting);
        userConfig.setUserId(userId);

        StringBuilder errorMessage = new StringBuilder();
        UserConfigWriter userConfigWriter = new UserConfigWriter();
        // 如果已存在配置数据，也就是主键不为空，那么则更新
        String userConfigPkId = getUserConfigPkId(buildUserConfigKey(formId, entryId), userId);
        if (StringUtils.isNotBlank(userConfigPkId)) {
            userConfig.setId(userConfigPkId);
        }
        // Writer failures come back in errorMessage and are only logged; saveGridConfig returns
        // normally either way.
        userConfigWriter.saveUserConfig(userConfig, errorMessage);
        if (errorMessage.length() > 0) {
            log.error(errorMessage.insert(0, "表格配置错误：").toString());
        }
    }

    /**
     * 查询录入界面关于表格配置的设置.
     * 
     * @param formId 表单标识
     * @param entryId entryGrid标识
     * @return GridConfigurationRow 集合
     */
    public List<GridConfigurationRow> getGridConfig(String formId, String entryId) {
        List<GridConfigurationRow> configRows = null;
        UserConfigQuery userConfigQuery = new UserConfigQuery();
        // The user id must parse as a long here too.
        UserConfig userConfig = userConfigQuery.getUserConfig(buildUserConfigKey(formId, entryId), Long.parseLong(RequestContext.get().getUserId()));
        if (userConfig != null && userConfig.getSetting() != null) {
            configRows = SerializationUtils.fromJsonStringToList(userConfig.getSetting(), GridConfigurationRow.class);
        }
        // Never returns null; a missing record or setting gives an empty list.
        return configRows != null ? configRows : new ArrayList<>();
    }

    /**
     * 获取表格配置信息表主键ID
     * 
     * @param key 配置key
     * @param userId 用户ID
     * @return 表格配置表ID
     */
    public String getUserConfigPkId(String key, long userId) {
        SqlParameter[] params = new SqlParameter[2];
        // The SQL uses positional placeholders, so the array order must match FKEY then FUSERID.
        params[0] = new SqlParameter(":FKEY", Types.VARCHAR, key);
        params[1] = new SqlParameter(":FUSERID", Types.BIGINT, userId);
        String sql = "SELECT FUSERCONFIGID FROM T_BAS_USERCONFIG WHERE FKEY=? AND FUSERID=?";
        return DB.query(DBRoute.basedata, sql, params, rs -> {
            String userConfigPkId = null;
            // Reads only the first row; returns null when none exists.
            if (rs.next()) {
                userConfigPkId = rs.getString("FUSERCONFIGID");
            }
            return userConfigPkId;
        });
    }

    /**
     * 删除Grid表格配置信息
     * 
     * @param formId 表单标识
     * @param entryId entryGrid标识
     * @return true:删除成功
     */
    public boolean deleteGridConfig(String formId, String entryId) {
        UserConfigWriter userConfigWriter = new UserConfigWriter();
        // Uses the same key and user id as saveGridConfig, so it targets the current user's
        // layout.
        return userConfigWriter.deleteUserConfig(buildUserConfigKey(formId, entryId), Long.parseLong(RequestContext.get().getUserId()));
    }

    /**
     * For example, formId "f1" and entryId "e1" give "f1_e1_gridConfig".
     */
    public static String buildUserConfigKey(String formId, String entryId) {
        return String.format("%s_%s_%s", formId, entryId, ENTRYFIELD_SETTING);
    }
}
