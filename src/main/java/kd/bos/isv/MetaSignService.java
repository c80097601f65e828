/*
 * Does the same sign lookup and sign sync as ISVService, but on an instance whose target table can
 * be redirected per application group or for a pre-upgrade run. Callers set appGroup and
 * preUpgrade before insertSign. insertSign resolves the table name from a possibly cloned
 * ISVSignInfo entity type, then updates or inserts the row for the form number. getIsvSign asks
 * the sign server for any non-blank ISV id, whereas ISVService limits that to the KINGDEE id.
 */
package kd.bos.isv;

import java.sql.ResultSet;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlParameter;
import kd.bos.entity.ISVInfo;
import kd.bos.entity.ISVSignInfo;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ConfigurationChangeListener;
import kd.bos.util.ConfigurationUtil;

/**
 * @Description ISV签名服务
 */
public class MetaSignService {
    private static Log log = LogFactory.getLog(MetaSignService.class);

    private static  String rebuild_sync_metasign = "rebuild.sync.metasign";
    private static String license_isNeedSign = "license.isNeedSign";

	private static  boolean syncMetaSign = true;
    /**
     * Unlike ISVService, license.isNeedSign defaults to false here. Boolean.parseBoolean of an
     * absent property gives false, so getIsvSign returns empty until the property is set to true.
     */
    private static boolean licenseIsNeedSign = false;
    static {
        syncMetaSign = Boolean.parseBoolean(System.getProperty(rebuild_sync_metasign, "true"));
        ConfigurationUtil.observeChange(rebuild_sync_metasign, new ConfigurationChangeListener(){
            @Override
            public void onChange(Object key, Object newValue) {
                syncMetaSign = Boolean.parseBoolean(System.getProperty(rebuild_sync_metasign, "true"));
            }
        });

        licenseIsNeedSign = Boolean.parseBoolean(System.getProperty(license_isNeedSign));
        ConfigurationUtil.observeChange(license_isNeedSign, new ConfigurationChangeListener(){
            @Override
            public void onChange(Object key, Object newValue) {
                licenseIsNeedSign = Boolean.parseBoolean(System.getProperty(license_isNeedSign));
            }
        });
    }

    /**
     * Per-instance routing settings, read by getGrayDeataEntityType on every insertSign call.
     */
    private String appGroup;
    private boolean isPreUpgrade;

    public boolean isPreUpgrade() {
        return isPreUpgrade;
    }

    public void setPreUpgrade(boolean preUpgrade) {
        isPreUpgrade = preUpgrade;
    }
    public String getAppGroup() {
        return appGroup;
    }
    public void setAppGroup(String appGroup) {
        this.appGroup = appGroup;
    }

    /**
     * <p><b>获取当前表或表单指定ISV的签名</b></p>
     * ISV标识为空时返回空串，等同未配置ISV或无需验签
     * @param metaNumber 当前表或表单的number
     * @return String 当前表或表单签名（返回空认为无需验签）
     */
    public String getIsvSign(String metaNumber){
        if(!licenseIsNeedSign) {
            return "";
        }
        ISVInfo info = ISVService.getISVInfo();
        // Any non-blank id, not only KINGDEE, is sent to the sign server. A blank id means no
        // check.
        if(StringUtils.isBlank(info.getId())){
            return "";
        }
        return ISVSignUtils.getSignFromSignServer(metaNumber, info.getId());
    }
    /**
     * 同步标准表单或者标准表单的标识到元数据
     * @param formNumber  表单或表编码
     * @param signStr 标识
     */
    public void insertSign(String formNumber, String signStr){
        if(!syncMetaSign) {
            return;
        }
        if(StringUtils.isBlank(formNumber) || StringUtils.isBlank(signStr)){
            log.info(String.format("formNumebr : '%s' 或 sign ： '%s'为空，退出同步签名",formNumber,signStr));
            return;
        }
        ISVSignInfo info = new ISVSignInfo(formNumber,signStr);
        // The type may be a clone with a changed alias. Both the SQL table name and the ORM save
        // use it, so the lookup, update and insert all hit the same table.
        IDataEntityType type = getGrayDeataEntityType(OrmUtils.getDataEntityType(ISVSignInfo.class));
        if(type == null){
            log.info("ISVSignInfo type is null");
            return;
        }
        // The alias is formatted into the SQL as the table name, while the form number stays a
        // bound parameter.
        String tableName = type.getAlias();
        String sql = String.format("SELECT FID FROM %s WHERE FNUMBER = ?", tableName);
        SqlParameter[] params = new SqlParameter[1];
        params[0] = new SqlParameter("FNUMBER", 12, formNumber);
        String fid = (String) DB.query(DBRoute.meta,sql, params, new ResultSetHandler<String>() {
            @Override
            public String handle(ResultSet rs) throws Exception {
                if(rs.next()){
                    return rs.getString(1);
                }
                return "";
            }
        });
        if(StringUtils.isBlank(fid)){
            long id = DB.genGlobalLongId();
            info.setId(id);
            BusinessDataWriter.save(type,new Object[]{info});
        }else{
            String updSql = String.format("UPDATE %s SET FSIGN = ? WHERE FNUMBER = ?", tableName);
            Object[] updParams = new Object[2];
            updParams[0] = signStr;
            updParams[1] = formNumber;
            DB.execute(DBRoute.meta,updSql, updParams);
        }
    }

    /**
     * 根据应用组或者升级灰度，获取对应表名的实体类型
     */
    private IDataEntityType getGrayDeataEntityType(IDataEntityType designerMetaType) {
        if (designerMetaType == null) {
            return null;
        }
        // A non-blank group other than defaultGroup takes precedence over pre-upgrade: alias T_X
        // with group g becomes T_X_g. isPreUpgrade applies only when there is no such group. With
        // neither, the original type is returned unchanged.
        if (StringUtils.isNotBlank(appGroup) && !"defaultGroup".equals(appGroup)) {
            // Cloning keeps the alias change off the type returned by OrmUtils, which other
            // callers still use with the original table.
            IDataEntityType entityType = cloneDataEntity(designerMetaType);
            entityType.setAlias(String.format("%s_%s", entityType.getAlias(), appGroup));
            return entityType;
        } else {
            if (isPreUpgrade) {
                IDataEntityType entityType = cloneDataEntity(designerMetaType);
                String alias = entityType.getAlias();
                entityType.setAlias(getMultiTableName(alias));
                return entityType;
            }
        }
        return designerMetaType;
    }
    private static IDataEntityType cloneDataEntity(IDataEntityType dataEntityType) {
        try {
            IDataEntityType entityType = (IDataEntityType) dataEntityType.clone();
            return entityType;
        } catch (CloneNotSupportedException e) {
            // A clone failure is rethrown as an unchecked KDException carrying BosErrorCode.bOS
            // and the original message.
            throw new KDException(e, BosErrorCode.bOS, new Object[] { e.getMessage()});
        }
    }
    private static String getMultiTableName(String tableName) {
        // Language tables keep the _L suffix last: T_X_L becomes T_X_H_L, while T_X becomes T_X_H.
        // A lower-case _l also matches but is written back as upper-case L.
        if (tableName.endsWith("_L")||tableName.endsWith("_l")) {
            String originalTableName = tableName.substring(0, tableName.length() - 2);
            return String.format("%s_%s_%s", originalTableName,"H","L");
        }
        return String.format("%s_%s", tableName,"H");
    }

}
