/*
 * Reads saved list filter schemes, their per-locale names and descriptions, and their sharing
 * records from the basedata database route. Most scheme queries select one column layout from
 * T_BAS_FILTERSCHEME left-joined to T_BAS_FILTERSCHEME_L, so a scheme with N locale rows comes
 * back as N result rows. Each handler folds rows with the same scheme id into one FilterScheme and
 * collects the per-locale data as locale items. The private getSchemeList(params, sql) does this
 * folding while keeping first-seen order, so the SQL ORDER BY survives; the older map-based
 * methods return HashMap values in no fixed order. Failures are rethrown as KDException with
 * BosErrorCode.sQL, mostly carrying the SQL text.
 */
package kd.bos.list.query;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.entity.filter.FilterSchemeL;
import kd.bos.entity.filter.LocaleFilterScheme;
import kd.bos.entity.filter.SchemeShareUser;
import kd.bos.entity.filter.ShareFilterScheme;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.lang.Lang;

/**
 * Holds no instance state; every call builds its SQL and parameters fresh, so one instance can
 * serve any number of calls.
 */
public class SchemeQuery {

	/**
	 * Columns 1-3 of the shared layout: scheme id, form id and scheme name. The handlers read
	 * every column by position, so the order of these fragments fixes what getString(1),
	 * getString(2) and so on return.
	 */
	private static final String SCHEMEQUERY_SQL1 = "SELECT T1.FSCHEMEID,T1.FFORMID,T1.FSCHEMENAME,";
	/**
	 * Columns 4-7: user id, default flag, scheme body and share flag. The fragment ends with a
	 * comma because either SCHEMEQUERY_SQL4 or an inline column list must follow it.
	 */
	private static final String SCHEMEQUERY_SQL2 = "T1.FUSERID,T1.FISDEFAULT,T1.FSCHEME,T1.FISSHARE,";
	private static final String SCHEMEQUERY_SQL3 = "FROM T_BAS_FILTERSCHEME ";
	/**
	 * Columns 8-22: 8-11 entry-scheme flag, sequence, entry entity and fixed flag; 12-17 locale
	 * id, name, description, FID, FPKID and scheme id from T2; 18-22 create time, modify time, F7
	 * flag, organisation and batch filter. Only queries built with this fragment have columns
	 * 18-22; the inline lists used elsewhere stop at column 17.
	 */
	private static final String SCHEMEQUERY_SQL4 = "T1.FNEXTENTRYSCHEME,T1.FSEQ,T1.FENTRYENTITY,T1.FISFIXED,T2.FLOCALEID,"
			+ "T2.FNAME,T2.FDESCRIPTION,T2.FID,T2.FPKID,T2.FSCHEMEID,"
			 + "T1.FCREATETIME,T1.FMODIFYTIME,T1.FISF7,T1.FORG,T1.FBATCHFILTER  ";
	/**
	 * The left join keeps schemes that have no T_BAS_FILTERSCHEME_L row, and for those column 12
	 * is SQL NULL. That is why every handler tests getString(12) before building a locale item.
	 */
	private static final String SCHEMEQUERY_SQL5 = "FROM T_BAS_FILTERSCHEME T1 LEFT JOIN T_BAS_FILTERSCHEME_L T2 ON T1.FSCHEMEID = T2.FID ";
	private static final String SCHEMEQUERY_SQL6 = "SELECT T1.FSCHEMEID,T1.FFORMID,T1.FSCHEMENAME,T1.FUSERID,T1.FISDEFAULT,";

	/**
	 * Message template for SQLExceptions caught inside a result handler; only the driver message
	 * is filled in.
	 */
	private static String ERROR = "Error:%s";
	/**
	 * Message template for the outer catch, which also records the full SQL text so the failing
	 * statement can be read from the exception.
	 */
	private static String ERROR_AND_SQL = "error:%s;  sql:%s";
	/**
	 * Parameter name reused for every form-id marker, as in getFilterSchemes where two markers
	 * both use it; the array order always follows the order of ? in the SQL.
	 */
	private static final String FFORMID = ":FFORMID";
	private static final String FUSERID = ":FUSERID";
	private static final String T_BAS_SHAREFILTERSCHEME = "FROM T_BAS_SHAREFILTERSCHEME ";
	/**
	 * WHERE fragment shared by the FID lookups against T_BAS_SHAREFILTERSCHEME and
	 * T_BAS_SCHEMESHAREUSERS.
	 */
	private static final String WHERE_FID = "WHERE FID=?  ";

	/**
	 * Loads every scheme of every form and user, with no WHERE clause and no parameters. Rows are
	 * folded by scheme id into a HashMap and the list is built from its values, so the order is
	 * arbitrary.
	 */
	@Deprecated
	public List<FilterScheme> getSchemeList() {
		// The inline list after SCHEMEQUERY_SQL2 stops at T2.FSCHEMEID, column 17, so this result
		// has no create time, modify time, F7, org or batch-filter columns and those fields stay
		// unset.
		String sql = SCHEMEQUERY_SQL1 + SCHEMEQUERY_SQL2
				+ "T1.FNEXTENTRYSCHEME,T1.FSEQ,T1.FENTRYENTITY,T1.FISFIXED,T2.FLOCALEID,T2.FNAME,T2.FDESCRIPTION,T2.FID,T2.FPKID,T2.FSCHEMEID "
				+ SCHEMEQUERY_SQL5;
		Map<String, FilterScheme> schemeMap = new HashMap<>();
		try {
			schemeMap = DB.query(DBRoute.basedata, sql, null, new ResultSetHandler<Map<String, FilterScheme>>() {
				@Override
				public Map<String, FilterScheme> handle(ResultSet rs) throws Exception {
					Map<String, FilterScheme> map = new HashMap<>();
					try {
						while (rs.next()) {
							// A repeated scheme id means another locale row of a scheme already
							// built: only a locale item is added, and the scheme columns of this
							// row are not read again.
							if (map.containsKey(rs.getString(1))) {
								FilterScheme filterScheme = map.get(rs.getString(1));
								if (rs.getString(12) != null) {
									FilterSchemeL filterSchemeL = new FilterSchemeL();
									filterSchemeL.setDescription(rs.getString(14));
									filterSchemeL.setId(rs.getString(15));
									filterSchemeL.setLocaleId(rs.getString(12));
									filterSchemeL.setName(rs.getString(13));
									filterSchemeL.setPkId(rs.getString(16));
									filterSchemeL.setSchemeId(rs.getString(17));
									filterScheme.getLocaleFilterScheme().setItem(rs.getString(12), filterSchemeL);
								}
							} else {
								FilterScheme filterScheme = new FilterScheme();
								filterScheme.setId(rs.getString(1));
								filterScheme.setFormId(rs.getString(2));
								filterScheme.setSchemeName(rs.getString(3));
								filterScheme.setUserId(rs.getLong(4));
								// getBoolean reads a SQL NULL flag as false, and getLong and
								// getInt read NULL as 0, so missing values never fail here.
								filterScheme.setDefault(rs.getBoolean(5));
								filterScheme.setScheme(rs.getString(6));
								filterScheme.setShare(rs.getBoolean(7));
								filterScheme.setNextEntryScheme(rs.getBoolean(8));
								filterScheme.setSeq(rs.getInt(9));
								filterScheme.setEntryEntity(rs.getString(10));
								filterScheme.setFixed(rs.getBoolean(11));
								if (rs.getString(12) != null) {
									FilterSchemeL filterSchemeL = new FilterSchemeL();
									filterSchemeL.setDescription(rs.getString(14));
									filterSchemeL.setId(rs.getString(15));
									filterSchemeL.setLocaleId(rs.getString(12));
									filterSchemeL.setName(rs.getString(13));
									filterSchemeL.setPkId(rs.getString(16));
									filterSchemeL.setSchemeId(rs.getString(17));
									filterScheme.getLocaleFilterScheme().setItem(rs.getString(12), filterSchemeL);
								}
								// Keyed by scheme id so that later locale rows of the same scheme
								// find this object.
								map.put(rs.getString(1), filterScheme);
							}
						}
						return map;
					} catch (SQLException e) {
						throw new KDException(e, BosErrorCode.sQL, String.format(ERROR, e.getMessage()));
					}
				}
			});
		} catch (Exception e) {
			// Any exception, including the KDException thrown inside the handler, is wrapped again
			// here with the SQL text appended.
			String msg = String.format(ERROR_AND_SQL, e.getMessage(), sql);
			throw new KDException(e, BosErrorCode.sQL, msg);
		}

		return new ArrayList<>(schemeMap.values());
	}

	/**
	 * Uses the same folding as the deprecated overload, limited to one form. The result order is
	 * HashMap order, not database order.
	 */
	public List<FilterScheme> getSchemeList(String formId) {
		// FISF7 = '0' keeps only non-F7 schemes; the form id is the single bound parameter.
		String sql = SCHEMEQUERY_SQL1 + SCHEMEQUERY_SQL2
				+ "T1.FNEXTENTRYSCHEME,T1.FSEQ,T1.FENTRYENTITY,T1.FISFIXED,T2.FLOCALEID,T2.FNAME,T2.FDESCRIPTION,T2.FID,T2.FPKID,T2.FSCHEMEID "
				+ SCHEMEQUERY_SQL5
				+ "WHERE T1.FFORMID = ? AND T1.FISF7 = '0'";
		SqlParameter sqlfilter = new SqlParameter(FFORMID, Types.VARCHAR, formId);
		Map<String, FilterScheme> schemeMap = new HashMap<>();
		try {
			schemeMap = DB.query(DBRoute.basedata, sql, new SqlParameter[] { sqlfilter },
					new ResultSetHandler<Map<String, FilterScheme>>() {
						@Override
						public Map<String, FilterScheme> handle(ResultSet rs) throws Exception {
							Map<String, FilterScheme> map = new HashMap<>();
							try {
								while (rs.next()) {
									if (map.containsKey(rs.getString(1))) {
										FilterScheme filterScheme = map.get(rs.getString(1));
										if (rs.getString(12) != null) {
											FilterSchemeL filterSchemeL = new FilterSchemeL();
											filterSchemeL.setDescription(rs.getString(14));
											filterSchemeL.setId(rs.getString(15));
											filterSchemeL.setLocaleId(rs.getString(12));
											filterSchemeL.setName(rs.getString(13));
											filterSchemeL.setPkId(rs.getString(16));
											filterSchemeL.setSchemeId(rs.getString(17));
											filterScheme.getLocaleFilterScheme().setItem(rs.getString(12), filterSchemeL);
										}
									} else {
										FilterScheme filterScheme = new FilterScheme();
										filterScheme.setId(rs.getString(1));
										filterScheme.setFormId(rs.getString(2));
										filterScheme.setSchemeName(rs.getString(3));
										filterScheme.setUserId(rs.getLong(4));
										filterScheme.setDefault(rs.getBoolean(5));
										filterScheme.setScheme(rs.getString(6));
										filterScheme.setShare(rs.getBoolean(7));
										filterScheme.setNextEntryScheme(rs.getBoolean(8));
										filterScheme.setSeq(rs.getInt(9));
										filterScheme.setEntryEntity(rs.getString(10));
										filterScheme.setFixed(rs.getBoolean(11));
										if (rs.getString(12) != null) {
											FilterSchemeL filterSchemeL = new FilterSchemeL();
											filterSchemeL.setDescription(rs.getString(14));
											filterSchemeL.setId(rs.getString(15));
											filterSchemeL.setLocaleId(rs.getString(12));
											filterSchemeL.setName(rs.getString(13));
											filterSchemeL.setPkId(rs.getString(16));
											filterSchemeL.setSchemeId(rs.getString(17));
											filterScheme.getLocaleFilterScheme().setItem(rs.getString(12), filterSchemeL);
										}
										map.put(rs.getString(1), filterScheme);
									}
								}
								return map;
							} catch (SQLException e) {
								throw new KDException(e, BosErrorCode.sQL, String.format(ERROR, e.getMessage()));
							}
						}
					});
		} catch (Exception e) {
			String msg = String.format(ERROR_AND_SQL, e.getMessage(), sql);
			throw new KDException(e, BosErrorCode.sQL, msg);
		}
		return new ArrayList<>(schemeMap.values());
	}

	/**
	 * Returns the form's fixed schemes plus the given user's own non-fixed schemes, with every F7
	 * flag; see getFilterSchemes.
	 */
	public List<FilterScheme> getAllScheme(String formId, long userId) {
		return getFilterSchemes(formId, userId);
	}

	/**
	 * Builds a UNION ALL of two selects on the full 22-column layout: fixed schemes of the form
	 * for any user, and the user's own non-fixed schemes. The three parameters follow the ? order:
	 * form id, form id again, user id. ORDER BY FCREATETIME DESC applies to the whole union, and
	 * getSchemeList(params, sql) keeps that order.
	 */
	private List<FilterScheme> getFilterSchemes(String formId, long userId) {
		SqlParameter[] params = new SqlParameter[3];
		params[0] = new SqlParameter(FFORMID, Types.VARCHAR, formId);
		params[1] = new SqlParameter(FFORMID, Types.VARCHAR, formId);
		params[2] = new SqlParameter(FUSERID, Types.BIGINT, userId);
		String sql = SCHEMEQUERY_SQL1 + SCHEMEQUERY_SQL2 + SCHEMEQUERY_SQL4 + SCHEMEQUERY_SQL5
				+ "WHERE T1.FFORMID=? AND T1.FISFIXED='1' UNION ALL " + SCHEMEQUERY_SQL1 + SCHEMEQUERY_SQL2
				+ SCHEMEQUERY_SQL4 + SCHEMEQUERY_SQL5
				+ "WHERE T1.FFORMID=? AND T1.FISFIXED='0' AND T1.FUSERID=? ORDER BY FCREATETIME DESC";

		return getSchemeList(params, sql);
	}

	// 分别获取方案和f7方案
	public List<FilterScheme> getScheme(String formId, String userId) {
		return getFilterSchemes(formId, userId, false);
	}

	/**
	 * F7 variant: only the user's own non-fixed schemes whose F7 flag matches true; fixed schemes
	 * are not included.
	 */
	public List<FilterScheme> getF7Scheme(String formId, String userId) {
		return getFilterSchemes(formId, userId, true);
	}

	/**
	 * userId arrives as text and is parsed with Long.parseLong, so a non-numeric or null value
	 * throws NumberFormatException before any query runs. In the non-F7 case the fixed-scheme
	 * select is prefixed and needs its own form-id parameter, which gives four parameters. The F7
	 * case drops that select, which gives three. The last parameter always carries isF7 for
	 * T1.FISF7=?.
	 */
	private List<FilterScheme> getFilterSchemes(String formId, String userId, boolean isF7) {
		SqlParameter[] params;
		if (!isF7) {
			params = new SqlParameter[4];
			params[0] = new SqlParameter(FFORMID, Types.VARCHAR, formId);
			params[1] = new SqlParameter(FFORMID, Types.VARCHAR, formId);
			params[2] = new SqlParameter(FUSERID, Types.BIGINT, Long.parseLong(userId));
			params[3] = new SqlParameter("fisf7", Types.CHAR, isF7);
		} else {
			params = new SqlParameter[3];
			params[0] = new SqlParameter(FFORMID, Types.VARCHAR, formId);
			params[1] = new SqlParameter(FUSERID, Types.BIGINT, Long.parseLong(userId));
			params[2] = new SqlParameter("fisf7", Types.CHAR, isF7);
		}
		
		// Example for isF7=false: the SQL reads "… WHERE T1.FFORMID=? AND T1.FISFIXED='1' UNION
		// ALL SELECT … WHERE T1.FFORMID=? AND T1.FISFIXED='0' AND T1.FUSERID=? AND T1.FISF7=?
		// ORDER BY …", four markers matching params[0..3]. The fixed half has no F7 filter.
		String sql = 
				(isF7 ? "" : SCHEMEQUERY_SQL1 + SCHEMEQUERY_SQL2 + SCHEMEQUERY_SQL4 + SCHEMEQUERY_SQL5
				   + "WHERE T1.FFORMID=? AND T1.FISFIXED='1' UNION ALL ")
				+ SCHEMEQUERY_SQL1 + SCHEMEQUERY_SQL2
				+ SCHEMEQUERY_SQL4
				+ SCHEMEQUERY_SQL5
				+ "WHERE T1.FFORMID=? AND T1.FISFIXED='0' AND T1.FUSERID=? AND T1.FISF7=? ORDER BY FCREATETIME DESC";

		return getSchemeList(params, sql);
	}

	@SuppressWarnings("unchecked")
	private List<FilterScheme> getSchemeList(SqlParameter[] params, String sql) {
		List<FilterScheme> schemeList = new ArrayList<>();
		try {
			schemeList = DB.query(DBRoute.basedata, sql, params, new ResultSetHandler<List<FilterScheme>>() {
				@Override
				public List<FilterScheme> handle(ResultSet rs) throws Exception {

					List<FilterScheme> list = new ArrayList<>();
					Map<String, FilterScheme> map = new HashMap<>();
					try {
						while (rs.next()) {
							// Later row of a scheme already in the list: it adds its locale item
							// and may set the description, but the scheme columns are not read
							// again.
							if (map.containsKey(rs.getString(1))) {
								FilterScheme filterScheme = map.get(rs.getString(1));
								if (rs.getString(12) != null) {
									FilterSchemeL filterSchemeL = new FilterSchemeL();
									filterSchemeL.setDescription(rs.getString(14));
									filterSchemeL.setId(rs.getString(15));
									filterSchemeL.setLocaleId(rs.getString(12));
									filterSchemeL.setName(rs.getString(13));
									filterSchemeL.setPkId(rs.getString(16));
									filterSchemeL.setSchemeId(rs.getString(17));

									// Compares the row's locale id with the string form of the
									// current Lang locale; on a match, that locale's description
									// becomes the scheme's own description. Example: rows for two
									// languages give two locale items, and the description comes
									// from whichever row equals the active locale; with no match
									// the description stays unset. Column 12 was already checked
									// for null, so equals is never called on null.
									if (filterSchemeL.getLocaleId().equals(Lang.get().getLocale().toString()))
										filterScheme.setDescription(filterSchemeL.getDescription());

									filterScheme.getLocaleFilterScheme().setItem(rs.getString(12), filterSchemeL);
								}
							} else {
								FilterScheme filterScheme = new FilterScheme();
								filterScheme.setId(rs.getString(1));
								filterScheme.setFormId(rs.getString(2));
								filterScheme.setSchemeName(rs.getString(3));
								filterScheme.setUserId(rs.getLong(4));
								filterScheme.setDefault(rs.getBoolean(5));
								filterScheme.setScheme(rs.getString(6));
								filterScheme.setShare(rs.getBoolean(7));
								filterScheme.setNextEntryScheme(rs.getBoolean(8));
								filterScheme.setSeq(rs.getInt(9));
								filterScheme.setEntryEntity(rs.getString(10));
								filterScheme.setFixed(rs.getBoolean(11));
								//设置创建时间、修改时间、F7标识、所属组织、批量过滤字段
								filterScheme.setCreateTime(rs.getTimestamp(18));
								filterScheme.setModifyTime(rs.getTimestamp(19));
								// Column 20 is FISF7; the F7 methods filter on it, and the others
								// only copy it.
								filterScheme.setF7(rs.getBoolean(20));
								filterScheme.setOrg(rs.getString(21));
								filterScheme.setBatchFilter(rs.getString(22));
								
								if (rs.getString(12) != null) {
									FilterSchemeL filterSchemeL = new FilterSchemeL();
									filterSchemeL.setDescription(rs.getString(14));
									filterSchemeL.setId(rs.getString(15));
									filterSchemeL.setLocaleId(rs.getString(12));
									filterSchemeL.setName(rs.getString(13));
									filterSchemeL.setPkId(rs.getString(16));
									filterSchemeL.setSchemeId(rs.getString(17));

									if (filterSchemeL.getLocaleId().equals(Lang.get().getLocale().toString()))
										filterScheme.setDescription(filterSchemeL.getDescription());

									filterScheme.getLocaleFilterScheme().setItem(rs.getString(12), filterSchemeL);
								}
								map.put(rs.getString(1), filterScheme);
								// Added only here, on first sight, so a scheme with three locale
								// rows appears once in the list, at the position of its first row.
								list.add(filterScheme);
							}
						}
						// An empty result set gives an empty list, not null.
						return list;
					} catch (SQLException e) {
						throw new KDException(e, BosErrorCode.sQL, String.format(ERROR, e.getMessage()));
					}
				}
			});
		} catch (Exception e) {
			String msg = String.format(ERROR_AND_SQL, e.getMessage(), sql);
			throw new KDException(e, BosErrorCode.sQL, msg);
		}
		return schemeList;
	}

	/**
	 * Returns schemes shared to the user, plus the form's fixed schemes that have share rows for
	 * that user; see getSharedSchemeList.
	 */
	public List<FilterScheme> getAllSharedScheme(String formId, long userId) {
		return getSharedSchemeList(formId, userId);
	}

	/**
	 * Inner-joins each scheme to its share record (T3) and the share's user rows (T4), and keeps
	 * rows where T4.FBASEDATAID is the user and the scheme is shared or fixed. Rows come back
	 * newest share first, and getSchemeList keeps that order. A scheme that reaches the user
	 * through several share rows still appears once, at its first position.
	 */
	private List<FilterScheme> getSharedSchemeList(String formId, long userId) {
		SqlParameter[] params = new SqlParameter[2];
		params[0] = new SqlParameter(FFORMID, Types.VARCHAR, formId);
		params[1] = new SqlParameter(FUSERID, Types.BIGINT, userId);
		String sql = SCHEMEQUERY_SQL1 + SCHEMEQUERY_SQL2 + SCHEMEQUERY_SQL4 + SCHEMEQUERY_SQL5
				+ "INNER JOIN T_BAS_SHAREFILTERSCHEME T3 ON T1.FSCHEMEID=T3.FSCHEMEID INNER JOIN T_BAS_SCHEMESHAREUSERS T4 ON T3.FID=T4.FID "
				+ "WHERE T1.FFORMID=? AND T4.FBASEDATAID=? AND (T1.FISSHARE='1' OR T1.FISFIXED='1') ORDER BY T3.FSHARETIME DESC";
		return getSchemeList(params, sql);
	}

	// 分别获取共享方案和f7共享方案
	public List<FilterScheme> getSharedScheme(String formId, String userId) {
		return getF7SharedScheme(formId, userId, false);
	}

	/**
	 * F7 shared schemes for the user; userId is parsed as a long.
	 */
	public List<FilterScheme> getF7SharedScheme(String formId, String userId) {
		return getF7SharedScheme(formId, userId, true);
	}

	/**
	 * Same join as getSharedSchemeList, with an extra T1.FISF7=? filter. The parameters are the
	 * form id, the parsed user id and the isF7 flag, in that order. A non-numeric userId throws
	 * NumberFormatException before the query runs.
	 */
	private List<FilterScheme> getF7SharedScheme(String formId, String userId, boolean isF7) {
		SqlParameter[] params = new SqlParameter[3];
		params[0] = new SqlParameter(FFORMID, Types.VARCHAR, formId);
		params[1] = new SqlParameter(FUSERID, Types.BIGINT, Long.parseLong(userId));
		params[2] = new SqlParameter("fisf7", Types.CHAR, isF7);
		String sql = SCHEMEQUERY_SQL1 + SCHEMEQUERY_SQL2 + SCHEMEQUERY_SQL4 + SCHEMEQUERY_SQL5
				+ "INNER JOIN T_BAS_SHAREFILTERSCHEME T3 ON T1.FSCHEMEID=T3.FSCHEMEID INNER JOIN T_BAS_SCHEMESHAREUSERS T4 ON T3.FID=T4.FID "
				+ "WHERE T1.FFORMID=? AND T4.FBASEDATAID=? AND (T1.FISSHARE='1' OR T1.FISFIXED='1') AND T1.FISF7=?"
				+ "ORDER BY T3.FSHARETIME DESC";
		return getSchemeList(params, sql);
	}

	// 获取默认的查询方案
	public FilterScheme getDefaultScheme(String formId, String userId) {
		SqlParameter[] params = new SqlParameter[2];
		params[0] = new SqlParameter(FFORMID, Types.VARCHAR, formId);
		params[1] = new SqlParameter(FUSERID, Types.BIGINT, Long.parseLong(userId));
		// Matches only the user's own rows for this form that are flagged FISDEFAULT='1'.
		String sql = SCHEMEQUERY_SQL1 + SCHEMEQUERY_SQL2
				+ "T1.FNEXTENTRYSCHEME,T1.FSEQ,T1.FENTRYENTITY,T1.FISFIXED,T2.FLOCALEID,T2.FNAME,T2.FDESCRIPTION,T2.FID,T2.FPKID,T2.FSCHEMEID  "
				+ SCHEMEQUERY_SQL5
				+ "WHERE T1.FFORMID=? AND T1.FUSERID=? AND T1.FISDEFAULT='1' ";
		Map<String, FilterScheme> defSchemeMap = new HashMap<>();
		try {
			defSchemeMap = DB.query(DBRoute.basedata, sql, params, new ResultSetHandler<Map<String, FilterScheme>>() {
				@Override
				public Map<String, FilterScheme> handle(ResultSet rs) throws Exception {

					Map<String, FilterScheme> map = new HashMap<>();
					try {
						while (rs.next()) {
							if (map.containsKey(rs.getString(1))) {
								FilterScheme filterScheme = map.get(rs.getString(1));
								if (rs.getString(12) != null) {
									FilterSchemeL filterSchemeL = new FilterSchemeL();
									filterSchemeL.setDescription(rs.getString(14));
									filterSchemeL.setId(rs.getString(15));
									filterSchemeL.setLocaleId(rs.getString(12));
									filterSchemeL.setName(rs.getString(13));
									filterSchemeL.setSchemeId(rs.getString(17));
									filterSchemeL.setPkId(rs.getString(16));
									filterScheme.getLocaleFilterScheme().setItem(rs.getString(12), filterSchemeL);
								}
							} else {
								// 默认方案，有且仅会有一个，大于1会出现脏数据，直接返回
								if (map.size() > 1) {
									return map;
								}

								FilterScheme defScheme = new FilterScheme();
								defScheme.setId(rs.getString(1));
								defScheme.setFormId(rs.getString(2));
								defScheme.setSchemeName(rs.getString(3));
								defScheme.setUserId(rs.getLong(4));
								defScheme.setDefault(rs.getBoolean(5));
								defScheme.setScheme(rs.getString(6));
								defScheme.setShare(rs.getBoolean(7));
								defScheme.setNextEntryScheme(rs.getBoolean(8));
								defScheme.setSeq(rs.getInt(9));
								defScheme.setEntryEntity(rs.getString(10));
								defScheme.setFixed(rs.getBoolean(11));
								if (rs.getString(12) != null) {
									FilterSchemeL filterSchemeL = new FilterSchemeL();
									filterSchemeL.setDescription(rs.getString(14));
									filterSchemeL.setId(rs.getString(15));
									filterSchemeL.setLocaleId(rs.getString(12));
									filterSchemeL.setName(rs.getString(13));
									filterSchemeL.setSchemeId(rs.getString(17));
									filterSchemeL.setPkId(rs.getString(16));
									defScheme.getLocaleFilterScheme().setItem(rs.getString(12), filterSchemeL);
								}
								map.put(rs.getString(1), defScheme);
							}
						}
						return map;
					} catch (SQLException e) {
						throw new KDException(e, BosErrorCode.sQL, String.format(ERROR, e.getMessage()));
					}
				}
			});
		} catch (Exception e) {
			String msg = String.format(ERROR_AND_SQL, e.getMessage(), sql);
			throw new KDException(e, BosErrorCode.sQL, msg);
		}
		// With two entries, the one returned depends on HashMap iteration order.
		return defSchemeMap.isEmpty() ? null : new ArrayList<>(defSchemeMap.values()).get(0);
	}

	/**
	 * Returns the form's fixed schemes for any user, folded by scheme id with the short column
	 * list. The result order follows the HashMap, and no locale description is copied.
	 */
	public List<FilterScheme> getPreScheme(String formId) {
		SqlParameter[] params = new SqlParameter[1];
		params[0] = new SqlParameter(FFORMID, Types.VARCHAR, formId);
		String sql = SCHEMEQUERY_SQL1 + SCHEMEQUERY_SQL2
				+ "T1.FNEXTENTRYSCHEME,T1.FSEQ,T1.FENTRYENTITY,T1.FISFIXED,T2.FLOCALEID,T2.FNAME,T2.FDESCRIPTION,T2.FID,T2.FPKID,T2.FSCHEMEID  "
				+ SCHEMEQUERY_SQL5
				+ "WHERE  T1.FFORMID=? AND T1.FISFIXED='1'";
		Map<String, FilterScheme> schemeMap = new HashMap<>();
		try {
			schemeMap = DB.query(DBRoute.basedata, sql, params, new ResultSetHandler<Map<String, FilterScheme>>() {
				@Override
				public Map<String, FilterScheme> handle(ResultSet rs) throws Exception {

					Map<String, FilterScheme> map = new HashMap<>();
					try {
						while (rs.next()) {
							if (map.containsKey(rs.getString(1))) {
								FilterScheme filterScheme = map.get(rs.getString(1));
								if (rs.getString(12) != null) {
									FilterSchemeL filterSchemeL = new FilterSchemeL();
									filterSchemeL.setDescription(rs.getString(14));
									filterSchemeL.setId(rs.getString(15));
									filterSchemeL.setLocaleId(rs.getString(12));
									filterSchemeL.setName(rs.getString(13));
									filterSchemeL.setPkId(rs.getString(16));
									filterSchemeL.setSchemeId(rs.getString(17));
									filterScheme.getLocaleFilterScheme().setItem(rs.getString(12), filterSchemeL);
								}
							} else {

								FilterScheme filterScheme = new FilterScheme();
								filterScheme.setId(rs.getString(1));
								filterScheme.setFormId(rs.getString(2));
								filterScheme.setSchemeName(rs.getString(3));
								filterScheme.setUserId(rs.getLong(4));
								filterScheme.setDefault(rs.getBoolean(5));
								filterScheme.setScheme(rs.getString(6));
								filterScheme.setShare(rs.getBoolean(7));
								filterScheme.setNextEntryScheme(rs.getBoolean(8));
								filterScheme.setSeq(rs.getInt(9));
								filterScheme.setEntryEntity(rs.getString(10));
								filterScheme.setFixed(rs.getBoolean(11));
								if (rs.getString(12) != null) {
									FilterSchemeL filterSchemeL = new FilterSchemeL();
									filterSchemeL.setDescription(rs.getString(14));
									filterSchemeL.setId(rs.getString(15));
									filterSchemeL.setLocaleId(rs.getString(12));
									filterSchemeL.setName(rs.getString(13));
									filterSchemeL.setSchemeId(rs.getString(17));
									filterSchemeL.setPkId(rs.getString(16));
									filterScheme.getLocaleFilterScheme().setItem(rs.getString(12), filterSchemeL);
								}
								map.put(rs.getString(1), filterScheme);
							}
						}
						return map;
					} catch (SQLException e) {
						throw new KDException(e, BosErrorCode.sQL, String.format(ERROR, e.getMessage()));
					}
				}
			});
		} catch (Exception e) {
			String msg = String.format(ERROR_AND_SQL, e.getMessage(), sql);
			throw new KDException(e, BosErrorCode.sQL, msg);
		}
		return new ArrayList<>(schemeMap.values());
	}

	/**
	 * Loads one scheme by id with the full column layout and with the same current-locale
	 * description copy as getSchemeList(params, sql). All rows share the one id, so they fold into
	 * at most one map entry.
	 */
	public FilterScheme getScheme(String fSchemeId) {
		SqlParameter[] params = new SqlParameter[1];
		params[0] = new SqlParameter(":FSCHEMEID", Types.VARCHAR, fSchemeId);
		
		// Uses SCHEMEQUERY_SQL4 so that columns 18-22 exist for the handler below.
		String sql = SCHEMEQUERY_SQL1 + SCHEMEQUERY_SQL2 + SCHEMEQUERY_SQL4 + SCHEMEQUERY_SQL5
				+ "WHERE T1.FSCHEMEID=?";
		Map<String, FilterScheme> schemeMap = new HashMap<>();
		try {
			schemeMap = DB.query(DBRoute.basedata, sql, params, new ResultSetHandler<Map<String, FilterScheme>>() {
				@Override
				public Map<String, FilterScheme> handle(ResultSet rs) throws Exception {

					Map<String, FilterScheme> map = new HashMap<>();
					try {
						while (rs.next()) {
							if (map.containsKey(rs.getString(1))) {
								FilterScheme filterScheme = map.get(rs.getString(1));
								if (rs.getString(12) != null) {
									FilterSchemeL filterSchemeL = new FilterSchemeL();
									filterSchemeL.setDescription(rs.getString(14));
									filterSchemeL.setId(rs.getString(15));
									filterSchemeL.setLocaleId(rs.getString(12));
									filterSchemeL.setName(rs.getString(13));
									filterSchemeL.setPkId(rs.getString(16));
									filterSchemeL.setSchemeId(rs.getString(17));

									// Same current-locale description copy as in
									// getSchemeList(params, sql).
									if (filterSchemeL.getLocaleId().equals(Lang.get().getLocale().toString()))
										filterScheme.setDescription(filterSchemeL.getDescription());

									filterScheme.getLocaleFilterScheme().setItem(rs.getString(12), filterSchemeL);
								}
							} else {
								FilterScheme filterScheme = new FilterScheme();
								filterScheme.setId(rs.getString(1));
								filterScheme.setFormId(rs.getString(2));
								filterScheme.setSchemeName(rs.getString(3));
								filterScheme.setUserId(rs.getLong(4));
								filterScheme.setDefault(rs.getBoolean(5));
								filterScheme.setScheme(rs.getString(6));
								filterScheme.setShare(rs.getBoolean(7));
								filterScheme.setNextEntryScheme(rs.getBoolean(8));
								filterScheme.setSeq(rs.getInt(9));
								filterScheme.setEntryEntity(rs.getString(10));
								filterScheme.setFixed(rs.getBoolean(11));
								//设置创建时间、修改时间、F7标识、所属组织、批量过滤字段
								filterScheme.setCreateTime(rs.getTimestamp(18));
								filterScheme.setModifyTime(rs.getTimestamp(19));
								filterScheme.setF7(rs.getBoolean(20));
								filterScheme.setOrg(rs.getString(21));
								filterScheme.setBatchFilter(rs.getString(22));
								
								if (rs.getString(12) != null) {
									FilterSchemeL filterSchemeL = new FilterSchemeL();
									filterSchemeL.setDescription(rs.getString(14));
									filterSchemeL.setId(rs.getString(15));
									filterSchemeL.setLocaleId(rs.getString(12));
									filterSchemeL.setName(rs.getString(13));
									filterSchemeL.setPkId(rs.getString(16));
									filterSchemeL.setSchemeId(rs.getString(17));

									if (filterSchemeL.getLocaleId().equals(Lang.get().getLocale().toString()))
										filterScheme.setDescription(filterSchemeL.getDescription());

									filterScheme.getLocaleFilterScheme().setItem(rs.getString(12), filterSchemeL);
								}
								map.put(rs.getString(1), filterScheme);
							}
						}
						return map;
					} catch (SQLException e) {
						throw new KDException(e, BosErrorCode.sQL, String.format(ERROR, e.getMessage()));
					}
				}
			});
		} catch (Exception e) {
			String msg = String.format(ERROR_AND_SQL, e.getMessage(), sql);
			throw new KDException(e, BosErrorCode.sQL, msg);
		}
		// An empty map means no scheme has this id, and null is returned instead of calling
		// get(0).
		if (schemeMap.values().isEmpty()) {
			return null;
		}
		return new ArrayList<>(schemeMap.values()).get(0);
	}

	/**
	 * Builds a LocaleFilterScheme holding one item per T_BAS_FILTERSCHEME_L row, keyed by the
	 * row's locale id. The argument is compared with FID, the column the scheme queries join to
	 * T1.FSCHEMEID, so it is a scheme id. No match gives an empty LocaleFilterScheme rather than
	 * null.
	 */
	public LocaleFilterScheme getSchemeL(String fSchemeId) {
		SqlParameter[] params = new SqlParameter[1];
		params[0] = new SqlParameter(":FPKID", Types.VARCHAR, fSchemeId);
		// The columns here are ordered differently from the scheme layout: 1 locale id, 2 name, 3
		// description, 4 FID, 5 FPKID, 6 scheme id.
		String sql = "SELECT FLOCALEID,FNAME,FDESCRIPTION,FID,FPKID,FSCHEMEID "
				+ " FROM   T_BAS_FILTERSCHEME_L  WHERE FID=?";
		LocaleFilterScheme localeScheme = new LocaleFilterScheme();
		try {
			localeScheme = DB.query(DBRoute.basedata, sql, params,
					new ResultSetHandler<LocaleFilterScheme>() {
						@Override
						public LocaleFilterScheme handle(ResultSet rs) throws Exception {
							LocaleFilterScheme map = new LocaleFilterScheme();
							try {
								while (rs.next()) {

									FilterSchemeL filterSchemeL = new FilterSchemeL();
									filterSchemeL.setLocaleId(rs.getString(1));
									filterSchemeL.setName(rs.getString(2));
									filterSchemeL.setDescription(rs.getString(3));
									filterSchemeL.setId(rs.getString(4));
									filterSchemeL.setPkId(rs.getString(5));
									filterSchemeL.setSchemeId(rs.getString(6));
									// Items are keyed by locale id, so two rows with the same
									// locale id target the same key.
									map.setItem(rs.getString(1), filterSchemeL);
								}
								return map;
							} catch (SQLException e) {
								throw new KDException(e, BosErrorCode.sQL,
										String.format(ERROR, e.getMessage()));
							}
						}
					});
		} catch (Exception e) {
			String msg = String.format(ERROR_AND_SQL, e.getMessage(), sql);
			throw new KDException(e, BosErrorCode.sQL, msg);
		}
		return localeScheme;
	}

	/**
	 * Returns FPKID of every share-user row that gives a scheme of this form to the current
	 * request user. The user id comes from RequestContext and is written into the SQL text, while
	 * the form id is bound as a parameter. Errors are rethrown as KDException without the SQL
	 * text.
	 */
	public List<Long> getShareUserFpkid(String formId) {
		List<Long> fPkidList = new ArrayList<>(10);
		String sql = "select u.fpkid from t_bas_filterscheme f, t_bas_sharefilterscheme s, t_bas_schemeshareusers u "
				+ "where f.fformid = ? and s.fschemeid = f.fschemeid and s.fid = u.fid "
				+ "and u.fbasedataid = " + RequestContext.get().getCurrUserId();
		SqlParameter[] params = new SqlParameter[] { new SqlParameter(FFORMID, Types.VARCHAR, formId) };
		try {
			fPkidList = DB.query(DBRoute.basedata, sql, params, new ResultSetHandler<List<Long>>() {
				@Override
				public List<Long> handle(ResultSet rs) throws KDException {
					List<Long> list = new ArrayList<>(10);
					try {
						while (rs.next()) {
							// getLong returns 0 for a SQL NULL, so such a row adds 0 to the list.
							list.add(rs.getLong(1));
						}
					} catch (SQLException e) {
						throw new KDException(e, BosErrorCode.sQL, String.format(ERROR, e.getMessage()));
					}
					return list;
				}
			});
		} catch (Exception e) {
			throw new KDException(e, BosErrorCode.sQL);
		}
		return fPkidList;
	}

	/**
	 * Returns FPKID of the first share-user row that links this scheme to the user, or 0 when
	 * there is none. The user id is concatenated into the SQL; the scheme id is bound.
	 */
	public Long getSchemeshareusersPkid(String schemeId, Long userId) {
		long pkId = 0L;
		String sql = "select u.fpkid from t_bas_sharefilterscheme s, t_bas_schemeshareusers u where s.fschemeid = ?"
				+ " and s.fid = u.fid and u.fbasedataid = " + userId;
		SqlParameter[] params = new SqlParameter[] { new SqlParameter(":FSCHEMEID", Types.VARCHAR, schemeId) };
		try {
			pkId = DB.query(DBRoute.basedata, sql, params, new ResultSetHandler<Long>() {
				@Override
				public Long handle(ResultSet rs) throws KDException {
					Long fpkid = 0L;
					try {
						// if rather than while: only the first row counts, and fpkid stays 0 when
						// nothing matches.
						if (rs.next()) {
							fpkid = rs.getLong(1);
						}
					} catch (SQLException e) {
						throw new KDException(e, BosErrorCode.sQL, String.format(ERROR, e.getMessage()));
					}
					return fpkid;
				}
			});
		} catch (Exception e) {
			throw new KDException(e, BosErrorCode.sQL);
		}
		// The handler's Long was unboxed into pkId and is boxed again here.
		return pkId;
	}

	// 为列表中每个元素生成一个 ? 占位符，以逗号分隔
	private String toPlaceholders(List<String> list) {
		StringBuilder sb = new StringBuilder();
		for (String s : list) {
			sb.append("?").append(",");
		}
		return sb.substring(0, sb.length() - 1);
	}

	/**
	 * Reads the share record of a scheme, using only the first row. With no row, the handler still
	 * returns a new ShareFilterScheme whose fields were never set, rather than null. Exceptions
	 * are wrapped with the SQL text.
	 */
	public ShareFilterScheme getSharedScheme(String schemeId) {
		SqlParameter[] params = new SqlParameter[1];
		params[0] = new SqlParameter(":FSCHEMEID", Types.VARCHAR, schemeId);
		String sql = "SELECT FID,FSCHEMEID " + T_BAS_SHAREFILTERSCHEME + "WHERE FSCHEMEID=?  ";
		ShareFilterScheme shareFilterScheme = null;
		try {
			shareFilterScheme = DB.query(DBRoute.basedata, sql, params, new ResultSetHandler<ShareFilterScheme>() {
				@Override
				public ShareFilterScheme handle(ResultSet rs) throws Exception {

					ShareFilterScheme shareFilterScheme = new ShareFilterScheme();
					try {
						if (rs.next()) {
							shareFilterScheme.setId(rs.getLong(1));
							shareFilterScheme.setSchemeId(rs.getString(2));
						}

						return shareFilterScheme;

					} catch (SQLException e) {
						throw new KDException(e, BosErrorCode.sQL, String.format(ERROR, e.getMessage()));
					}
				}
			});
		} catch (Exception e) {
			String msg = String.format(ERROR_AND_SQL, e.getMessage(), sql);
			throw new KDException(e, BosErrorCode.sQL, msg);
		}
		return shareFilterScheme;
	}

	/**
	 * Same as the scheme-id overload, but it finds the share record by its own FID, bound as
	 * BIGINT.
	 */
	public ShareFilterScheme getSharedScheme(long id) {
		SqlParameter[] params = new SqlParameter[1];
		params[0] = new SqlParameter(":FID", Types.BIGINT, id);
		String sql = "SELECT FID,FSCHEMEID " + T_BAS_SHAREFILTERSCHEME + WHERE_FID;
		ShareFilterScheme shareFilterScheme = null;
		try {
			shareFilterScheme = DB.query(DBRoute.basedata, sql, params, new ResultSetHandler<ShareFilterScheme>() {
				@Override
				public ShareFilterScheme handle(ResultSet rs) throws Exception {

					ShareFilterScheme shareFilterScheme = new ShareFilterScheme();
					try {
						if (rs.next()) {
							shareFilterScheme.setId(rs.getLong(1));
							shareFilterScheme.setSchemeId(rs.getString(2));
						}

						return shareFilterScheme;

					} catch (SQLException e) {
						throw new KDException(e, BosErrorCode.sQL, String.format(ERROR, e.getMessage()));
					}
				}
			});
		} catch (Exception e) {
			String msg = String.format(ERROR_AND_SQL, e.getMessage(), sql);
			throw new KDException(e, BosErrorCode.sQL, msg);
		}
		return shareFilterScheme;
	}

	/**
	 * Collects the share-user rows of one scheme for one user. Because the WHERE clause tests
	 * S.FSCHEMEID, user rows without a matching share record drop out even though the join is
	 * LEFT.
	 */
	public List<SchemeShareUser> getSchemeShareUsers(String schemeId, Long userId) {
		SqlParameter[] params = new SqlParameter[2];
		params[0] = new SqlParameter(":FSCHEMEID", Types.VARCHAR, schemeId);
		params[1] = new SqlParameter(":FBASEDATAID", Types.BIGINT, userId);
		String sql = "SELECT U.FPKID,U.FID,U.FBASEDATAID " + "FROM T_BAS_SCHEMESHAREUSERS U " + "LEFT JOIN "
				+ " T_BAS_SHAREFILTERSCHEME S " + "ON S.FID = U.FID " + "WHERE S.FSCHEMEID = ? AND "
				+ " U.FBASEDATAID = ?";
		List<SchemeShareUser> schemeShareUsers = new ArrayList<>(10);
		try {
			// The query's return value is discarded; the handler appends straight to
			// schemeShareUsers and returns null.
			DB.query(DBRoute.basedata, sql, params, new ResultSetHandler<Void>() {
				@Override
				public Void handle(ResultSet rs) throws Exception {
					SchemeShareUser schemeShareUser;

					try {
						while (rs.next()) {
							schemeShareUser = new SchemeShareUser();
							schemeShareUser.setPkId(rs.getLong(1));
							schemeShareUser.setId(rs.getLong(2));
							schemeShareUser.setUserId(rs.getLong(3));
							schemeShareUsers.add(schemeShareUser);
						}
						return null;
					} catch (SQLException e) {
						throw new KDException(e, BosErrorCode.sQL, String.format(ERROR, e.getMessage()));
					}
				}
			});
		} catch (Exception e) {
			String msg = String.format(ERROR_AND_SQL, e.getMessage(), sql);
			throw new KDException(e, BosErrorCode.sQL, msg);
		}
		return schemeShareUsers;
	}

	/**
	 * Lists every share-user row of one share record, found by its FID; an empty list means nobody
	 * is attached to it.
	 */
	public List<SchemeShareUser> getSchemeShareUsers(long id) {
		SqlParameter[] params = new SqlParameter[1];
		params[0] = new SqlParameter(":FID", Types.BIGINT, id);
		String sql = "SELECT FPKID,FID,FBASEDATAID " + "FROM T_BAS_SCHEMESHAREUSERS " + WHERE_FID;
		List<SchemeShareUser> schemeShareUsers = new ArrayList<>();
		try {
			DB.query(DBRoute.basedata, sql, params, new ResultSetHandler<Void>() {
				@Override
				public Void handle(ResultSet rs) throws Exception {
					try {
						SchemeShareUser schemeShareUser;
						while (rs.next()) {
							schemeShareUser = new SchemeShareUser();
							schemeShareUser.setPkId(rs.getLong(1));
							schemeShareUser.setId(rs.getLong(2));
							schemeShareUser.setUserId(rs.getLong(3));
							schemeShareUsers.add(schemeShareUser);
						}
						return null;
					} catch (SQLException e) {
						throw new KDException(e, BosErrorCode.sQL, String.format(ERROR, e.getMessage()));
					}
				}
			});
		} catch (Exception e) {
			String msg = String.format(ERROR_AND_SQL, e.getMessage(), sql);
			throw new KDException(e, BosErrorCode.sQL, msg);
		}
		return schemeShareUsers;
	}

	/**
	 * Static, so no instance is needed. Counts the T_BAS_SHAREFILTERSCHEME rows whose FID equals
	 * the argument and reports whether the count is above zero. Unlike the other methods it does
	 * not wrap exceptions, so database errors reach the caller as DB.query throws them.
	 */
	public static boolean isSchemeShared(long shareSchemeId) {
		SqlParameter[] params = new SqlParameter[1];
		params[0] = new SqlParameter(":FID", Types.BIGINT, shareSchemeId);
		String sql = "SELECT COUNT(*) " + T_BAS_SHAREFILTERSCHEME + WHERE_FID;
		return DB.query(DBRoute.basedata, sql, params, new ResultSetHandler<Integer>() {
			@Override
			public Integer handle(ResultSet rs) throws Exception {
				int count = 0;
				if (rs.next()) {
					count = rs.getInt(1);
				}
				return count;
			}
		}) > 0;
	}

	/**
	 * Maps each listed scheme id that is shared to the user to the FISDEFAULT text of its
	 * share-user row. Ids that are not shared to the user are absent from the map. The user id is
	 * concatenated into the SQL, and each scheme id is bound.
	 */
	public Map<String, String> getShareSchemeByIdList(List<String> schemeIdList, Long userId) {
		Map<String, String> resMap = new HashMap<>(16);
		if (schemeIdList.isEmpty()) {
			return resMap;
		}
		String ids = toPlaceholders(schemeIdList);
		// One SqlParameter per id, all named :FSCHEMEID, in the same order as the ? markers from
		// toPlaceholders.
		SqlParameter[] params = new SqlParameter[schemeIdList.size()];
		for (int i = 0; i < schemeIdList.size(); i++) {
			params[i] = new SqlParameter(":FSCHEMEID", Types.VARCHAR, schemeIdList.get(i));
		}
		String sql = "select s.fschemeid, u.fisdefault from t_bas_sharefilterscheme s, t_bas_schemeshareusers u "
				+ "where s.fschemeid in(" + ids + ") and s.fid = u.fid " + "and u.fbasedataid = " + userId;
		try {
			resMap = DB.query(DBRoute.basedata, sql, params, new ResultSetHandler<Map<String, String>>() {
				@Override
				public Map<String, String> handle(ResultSet rs) throws KDException {
					Map<String, String> defaultFlags = new HashMap<>(16);
					try {
						while (rs.next()) {
							// put overwrites, so if a scheme has several share-user rows for the
							// user, the last row read wins.
							defaultFlags.put(rs.getString(1), rs.getString(2));
						}
					} catch (SQLException e) {
						throw new KDException(e, BosErrorCode.sQL, String.format(ERROR, e.getMessage()));
					}
					return defaultFlags;
				}
			});
			return resMap;
		} catch (Exception e) {
			throw new KDException(e, BosErrorCode.sQL);
		}
	}

	/**
	 * Same query as getShareSchemeByIdList, but the default flag is read with getInt, so values
	 * come back as Integer. The handler uses a raw Map, and its result is assigned to Map<String,
	 * Integer> without a check.
	 */
	public Map<String, Integer> getShareSchemeMap(long userId, List<String> schemeIdList) {
		Map<String, Integer> resMap = new HashMap<>();
		if (schemeIdList.isEmpty()) {
			return resMap;
		}
		String ids = toPlaceholders(schemeIdList);
		SqlParameter[] params = new SqlParameter[schemeIdList.size()];
		for (int i = 0; i < schemeIdList.size(); i++) {
			params[i] = new SqlParameter(":FSCHEMEID", Types.VARCHAR, schemeIdList.get(i));
		}
		String sql = "select s.fschemeid , u.fisdefault  from t_bas_sharefilterscheme s, t_bas_schemeshareusers u "
				+ "where s.fschemeid in (" + ids + ") and s.fid = u.fid and u.fbasedataid = " + userId;
		try {
			resMap = DB.query(DBRoute.basedata, sql, params, new ResultSetHandler<Map>() {
				@Override
				public Map handle(ResultSet rs) throws KDException {
					Map<String, Integer> map = new HashMap<>();
					try {
						while (rs.next()) {
							// getInt yields 0 for a NULL FISDEFAULT.
							map.put(rs.getString(1), rs.getInt(2));
						}
					} catch (SQLException e) {
						throw new KDException(e, BosErrorCode.sQL, String.format(ERROR, e.getMessage()));
					}
					return map;
				}
			});
		} catch (Exception e) {
			throw new KDException(e, BosErrorCode.sQL);
		}
		return resMap;
	}

}
