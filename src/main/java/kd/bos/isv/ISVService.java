/*
 * Resolves the current ISV record, checks it against a stored signature, saves it once, and keeps
 * per-form signatures in the metadata sign table. getISVInfo reads a DataEntityCacheManager cache
 * keyed by a filter first. On a miss it asks the IISVService from ServiceFactory, then falls back
 * to the T_BAS_ISV row, and verifies and caches whatever it found. save writes the T_BAS_ISV row
 * and the bos_isv_register setting, each in its own transaction that allows only one row. It
 * clears the ISVInfo cache between the two writes so the next getISVInfo reloads. Two static
 * flags, read from system properties and refreshed on configuration change, turn signature lookup
 * and sign syncing off.
 */
package kd.bos.isv;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlParameter;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ISVInfo;
import kd.bos.entity.ISVSignInfo;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.isv.api.IISVService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.util.ConfigurationChangeListener;
import kd.bos.util.ConfigurationUtil;

/**
 * @Description: 代码授权服务
 */
public class ISVService implements IISVService{

	private final static Log LOG = LogFactory.getLog(ISVService.class);
	private final static String META_SIGN_TABLE = "T_BAS_METASIGN";
	private final static String REBUILD_SYNC_METASIGN = "rebuild.sync.metasign";
	private final static String LICENSE_IS_NEED_SIGN = "license.isNeedSign";
	/**
	 * Both flags default to true when the property is absent. The listeners below re-read the
	 * system property on every change, so callers see the new value without a restart.
	 */
	private static boolean syncMetaSign = true;
	private static boolean licenseIsNeedSign = true;
	static {
		syncMetaSign = Boolean.parseBoolean(System.getProperty(REBUILD_SYNC_METASIGN, "true"));
		ConfigurationUtil.observeChange(REBUILD_SYNC_METASIGN, new ConfigurationChangeListener(){
			@Override
			public void onChange(Object key, Object newValue) {
				syncMetaSign = Boolean.parseBoolean(System.getProperty(REBUILD_SYNC_METASIGN, "true"));
			}
		});

		licenseIsNeedSign = Boolean.parseBoolean(System.getProperty(LICENSE_IS_NEED_SIGN, "true"));
		ConfigurationUtil.observeChange(LICENSE_IS_NEED_SIGN, new ConfigurationChangeListener(){
			@Override
			public void onChange(Object key, Object newValue) {
				licenseIsNeedSign = Boolean.parseBoolean(System.getProperty(LICENSE_IS_NEED_SIGN, "true"));
			}
		});
	}
	/**
	 * STANDARD_ISVS holds four lower-case ids, and KINGDEE_ISVS is the same set without kdxk. Both
	 * are wrapped unmodifiable so the getters below can hand them out directly.
	 */
	private static final Set<String> STANDARD_ISVS;
	private static final String KINGDEE = "kingdee";
	private static final Set<String> KINGDEE_ISVS;

	static {
		Set<String> set = new HashSet<>(4);
		set.add(KINGDEE);
		set.add("kdxk");
		set.add("stl");
		set.add("kdcr");
		STANDARD_ISVS = Collections.unmodifiableSet(set);
		Set<String> tempSet = new HashSet<>(4);
		tempSet.add(KINGDEE);
		tempSet.add("stl");
		tempSet.add("kdcr");
		KINGDEE_ISVS = Collections.unmodifiableSet(tempSet);
	}



	/**
	 * Matching ignores case because the input is lower-cased and the set holds lower-case values:
	 * "KDXK" gives true here but false in hasKingdeeRule. Blank or null input returns false before
	 * toLowerCase is reached.
	 */
	public static boolean hasStandardRule(String isv) {
		if(StringUtils.isBlank(isv)){
			return false;
		}
		return STANDARD_ISVS.contains(isv.toLowerCase());
	}

	public static boolean hasKingdeeRule(String isv) {
		if(StringUtils.isBlank(isv)){
			return false;
		}
		String lower = isv.toLowerCase();
		return KINGDEE_ISVS.contains(lower);
	}

	/**
	 * Returns the shared unmodifiable set itself, so an add on the result throws
	 * UnsupportedOperationException instead of changing the rule.
	 */
	public static Set<String> getStandardIsvs() {
		return STANDARD_ISVS;
	}

	public static Set<String> getKingdeeIsvs() {
		return KINGDEE_ISVS;
	}

		/**
		 * 查询ISV
		 * */
		public static ISVInfo getISVInfo() {
			// Cache entries are keyed by the filter array, so the lookup here and putCachePks
			// below must use the same filters. The operator depends on
			// IsvParamCache.getIsvCheck(), so the two check modes use separate cache keys.
			IDataEntityType dt = OrmUtils.getDataEntityType(ISVInfo.class);
			DataEntityCacheManager cacheMgr = new DataEntityCacheManager(dt);

			QFilter[] filters = new QFilter[1];
			boolean check = IsvParamCache.getIsvCheck();
			if(check){
				filters[0] = new QFilter("id", "!=", "");
			}else{
				filters[0] = new QFilter("id", "is not null", "");
			}
			Object[] cacheObjects = cacheMgr.getCachePks(filters);
			ISVInfo isv = null;

			if(cacheObjects != null) {
				// Only the first cached object is used, because the cache is always filled below
				// with a one-element array.
				isv = (ISVInfo) cacheObjects[0];
			}

			// On a cache miss the factory service is asked first. A non-null map from it clears
			// checkIsv, so that record skips isvVerify.
			if(StringUtils.isBlank(isv)) {
				boolean checkIsv = true;
				IISVService service = (IISVService) ServiceFactory.getService(IISVService.class);
				Map<String, String> currentISVInfo = service.getCurrentISVInfo();
				if(currentISVInfo != null){
					isv = new ISVInfo();
					isv.setId(currentISVInfo.get("id"));
					isv.setType(currentISVInfo.get("type"));
					isv.setName(currentISVInfo.get("name"));
					isv.setIsvId(currentISVInfo.get("isvid"));
					checkIsv = false;
				}else{
					// Columns map in select order, FISVID to id and FID to isvId, matching how
					// save writes them. Only the first row is read. An ISVInfo is returned even
					// for an empty table, with all fields null.
					isv = (ISVInfo) DB.query(DBRoute.meta, "select FISVID, FTYPE, FNAME, FID from T_BAS_ISV", new ResultSetHandler<ISVInfo>() {
						@Override
						public ISVInfo handle(ResultSet rs) throws SQLException {
							ISVInfo isv = new ISVInfo();
							if(rs.next()) {
								isv.setId(rs.getString(1));
								isv.setType(rs.getString(2));
								isv.setName(rs.getString(3));
								isv.setIsvId(rs.getString(4));
							}
							return isv;
						}
					});
				}
				if(StringUtils.isNotBlank(isv)) {
					// Verification runs only when the check flag is on and the record came from
					// the database. If isvVerify throws, the cache stays unfilled, so the next
					// call queries and verifies again.
					isvVerify(isv, checkIsv && check);
					cacheMgr.putCachePks(filters, new ISVInfo[]{isv});
				}
			}

			return isv;
		}

		/**
		 * 保存ISV信息到DB
		 * @return 保存结果，true：成功，false：失败
		 */
		public static boolean save(ISVInfo isvInfo) {
			// SqlParameter type codes follow java.sql.Types: 12 is VARCHAR and 1 is CHAR.
			String sql = "insert into T_BAS_ISV (FISVID, FTYPE, FNAME, FID) values(?, ?, ?, ?)";
			SqlParameter[] params = new SqlParameter[4];
			params[0] = new SqlParameter("FISVID", 12, isvInfo.getId());
			params[1] = new SqlParameter("FTYPE", 12, isvInfo.getType());
			params[2] = new SqlParameter("FNAME", 12, isvInfo.getName());
			params[3] = new SqlParameter("FID", 1, isvInfo.getIsvId());

			// The insert and the count share one transaction. T_BAS_ISV may hold only one row, so
			// a second save marks rollback, which undoes its own insert, and returns false. Any
			// other failure also marks rollback before rethrowing.
			try (TXHandle tx = TX.required()) {
				try {
					DB.execute(DBRoute.meta , sql, params);

					//保存成功后验证isv授权信息总数
					Integer isvcount = (Integer) DB.query(DBRoute.meta, "select count(1) from T_BAS_ISV", new ResultSetHandler<Integer>() {
						@Override
						public Integer handle(ResultSet rs) throws SQLException {
							int isvcount = 0;
							if(rs.next()){
								isvcount = rs.getInt(1);
							}
							return isvcount;
						}
					});
					//大于1条时，回滚事务
					if(isvcount > 1) {
						tx.markRollback();
						return false;
					}
				} catch (Throwable e) {
					tx.markRollback();
					throw e;
				}

			}

			// The cache is cleared only after the transaction block ends without a duplicate. The
			// next getISVInfo then reloads the new record instead of a stale cached one.
			IDataEntityType dt = OrmUtils.getDataEntityType(ISVInfo.class);
			DataEntityCacheManager cacheMgr = new DataEntityCacheManager(dt);
			cacheMgr.removeByDt();
			cacheMgr.removeByFilterDt();

			// The sign is stored after the ISV row. save returns true whatever saveSign returns.
			saveSign(isvInfo);

			return true;
		}

	/**
	 * 保存isv授权信息中的sign字段
	 */
	private static boolean saveSign(ISVInfo isvInfo){
		// Stores the sign as a setting row with key bos_isv_register and user id 0 on the basedata
		// route; -5 is java.sql.Types.BIGINT. isvVerify later reads FSETTING from this row.
		String sql = "insert into T_BAS_USERCONFIG (FUSERCONFIGID ,FKEY,FUSERID,FSETTING) values(?, ?, ?, ?)";
		SqlParameter[] params = new SqlParameter[4];
		params[0] = new SqlParameter("FUSERCONFIGID", 12, DB.genStringId("T_BAS_USERCONFIG"));
		params[1] = new SqlParameter("FKEY", 12, "bos_isv_register");
		params[2] = new SqlParameter("FUSERID", -5, 0);
		params[3] = new SqlParameter("FSETTING", 12, isvInfo.getSign());

		// Same one-row rule as in save: a second bos_isv_register row rolls this insert back and
		// returns false.
		try (TXHandle tx = TX.required()) {
			try {
				DB.execute(DBRoute.basedata , sql, params);

				//保存成功后验证isv授权信息总数
				Integer isvcount = (Integer) DB.query(DBRoute.basedata, "select count(1) from T_BAS_USERCONFIG where fkey = 'bos_isv_register'", new ResultSetHandler<Integer>() {
					@Override
					public Integer handle(ResultSet rs) throws SQLException {
						int isvcount = 0;
						if(rs.next()){
							isvcount = rs.getInt(1);
						}
						return isvcount;
					}
				});
				//大于1条时，回滚事务
				if(isvcount > 1) {
					tx.markRollback();
					return false;
				}
			} catch (Throwable e) {
				tx.markRollback();
				throw e;
			}

		}
		return true;
		}

		/**
		 * Decrypts the license with the EncryptUtils public key and parses the JSON into a map.
		 * Any decrypt or parse failure propagates, and isvVerify turns it into a bos.invalidsign
		 * error.
		 */
		public static Map<String,String> decode(String license) throws Exception {
		//公钥解密
		String isvLicenseStr = EncryptUtils.publicDecrypt(license, EncryptUtils.PUBLIC_KEY);
		return SerializationUtils.fromJsonString(isvLicenseStr, Map.class);
	}


		/**
		 * <p><b>获取当前表或表单指定ISV的签名</b></p>
		 * 仅当ISV为 kingdee 时从签名服务器获取签名，否则返回空串，等同未配置ISV或无需验签
		 * @param metaNumber 当前表或表单的number
		 * @return String 当前表或表单签名（返回空认为无需验签）
		 */
		public static String getIsvSign(String metaNumber){
			// With license.isNeedSign false, an empty sign is returned without loading ISV info or
			// calling the server; empty means no signature check.
			if(!licenseIsNeedSign) {
				return "";
			}
			ISVInfo info = getISVInfo();
			String isv = null;
			if(info != null){
				isv = info.getId();
			}
			// Only the exact, case-sensitive KINGDEE id queries the sign server. Other ids, stl
			// and kdcr included, get an empty sign.
			if(!StringUtils.isBlank(isv) && KINGDEE.equals(isv)){
				return ISVSignUtils.getSignFromSignServer(metaNumber, isv);
			}
			return "";
		}

		/**
		 * 同步标准表单或者标准表的标识到元数据
		 * @param formNumber  表单或表编码
		 * @param signStr 标识
		 */
		public static void insertSign(String formNumber,String signStr){
			// This is an upsert by form number. An existing T_BAS_METASIGN row gets its FSIGN
			// updated; otherwise a new ISVSignInfo with a fresh global id is saved through the
			// ORM.
			if(!syncMetaSign) {
				return;
			}
			// A blank form number or sign only logs a warning and skips the write.
			if(StringUtils.isBlank(formNumber) || StringUtils.isBlank(signStr)){
				LOG.warn(String.format("formNumebr : '%s' 或 sign ： '%s'为空，退出同步签名",formNumber,signStr));
				return;
			}
			ISVSignInfo info = new ISVSignInfo(formNumber,signStr);
			IDataEntityType type = OrmUtils.getDataEntityType(ISVSignInfo.class);
			String sql = String.format("SELECT FID FROM %s WHERE FNUMBER = ?",META_SIGN_TABLE);
			SqlParameter[] params = new SqlParameter[1];
			params[0] = new SqlParameter("FNUMBER",12,formNumber);
			String fid = (String) DB.query(DBRoute.meta,sql, params, new ResultSetHandler<String>() {
				@Override
				public String handle(ResultSet rs) throws Exception {
					if(rs.next()){
						return rs.getString(1);
					}
					// An empty string rather than null means no row, and the isBlank check below
					// treats it as insert.
					return "";
				}
			});
			if(StringUtils.isBlank(fid)){
				long id = DB.genGlobalLongId();
				info.setId(id);
				BusinessDataWriter.save(type,new Object[]{info});
			}else{
				String updSql = String.format("UPDATE %s SET FSIGN = ? WHERE FNUMBER = ?", META_SIGN_TABLE);
				Object[] updParams = new Object[2];
				updParams[0] = signStr;
				updParams[1] = formNumber;
				DB.execute(DBRoute.meta,updSql, updParams);
			}
		}

		/**
		 * isv检查信息
		 * @param isv isv详细信息
		 */
		private static void isvVerify(final ISVInfo isv, boolean checkIsv){
			// Only the KINGDEE id is checked; other ids pass. The stored bos_isv_register setting
			// must exist, decode, and carry an isv field equal to the record's id. Otherwise a
			// KDException with code bos.invalidisv or bos.invalidsign is thrown.
			if (!checkIsv)
				return;
			//标准ISV
			if(KINGDEE.equals(isv.getId())){
				//获取签名
				String sign = (String)DB.query(DBRoute.basedata, "select FUSERCONFIGID ,FKEY,FUSERID,FSETTING from T_BAS_USERCONFIG where FKEY = 'bos_isv_register'", new ResultSetHandler<String>() {
					@Override
					public String handle(ResultSet rs) throws SQLException {
						if (rs.next()) {
							// Column 4 is FSETTING, the sign that saveSign wrote. Only the first
							// matching row is read.
							return rs.getString(4);
						}
						return "";
					}
				});

				String errMsg = ResManager.loadKDString("不合法的开发商标识", "ISVService_0", "bos-dao");
				if(StringUtils.isBlank(sign)){
					//抛出不合法标识异常
					throw new KDException(new ErrorCode("bos.invalidisv", errMsg), new Object[]{errMsg});
				}

				Map<String,String> jsonObj = null;
				try {
					jsonObj = decode(sign);
				} catch (Exception e) {
					String invalidsign = ResManager.loadKDString("不合法的开发商标识签名", "ISVService_1", "bos-dao");
					throw new KDException(new ErrorCode("bos.invalidsign", invalidsign), new Object[]{invalidsign});
				}

				String signIsv = jsonObj.get("isv");

				// A missing isv key gives null, which equals rejects, so it fails the same way as
				// a mismatch.
				if (!isv.getId().equals(signIsv)){
					throw new KDException(new ErrorCode("bos.invalidisv", errMsg), new Object[]{errMsg});
				}

			}
		}

	@Override
	public Map<String, String> getCurrentISVInfo() {
		// Returns null, so if this class is the service ServiceFactory returns, getISVInfo falls
		// through to the database query.
		return null;
	}

}
