/*
 * Decides whether base data records are referenced by other entities, and by which reference. The
 * private checkRef first drops records that fail the audit-status filter. It then loads every
 * reference key from metadata: table-column references, flex property references and ignore
 * settings. It queries each referencing table once per key. Flex references are followed one level
 * into the flex entity, and self-references inside the base table's own tree are resolved last.
 * One instance keeps its route cache, its ignore set and its list of unreachable tables across
 * calls, so these grow with each check run on that instance.
 */
package kd.bos.basedataref;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.Operations;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.sdk.annotation.ScriptDeprecated;
import kd.sdk.annotation.SdkPublic;

/**
 * 基础资料引用检查工具类
 */
@ScriptDeprecated
@SdkPublic
public class BaseDataCheckRefrence {

    /**
     * Receives the list of unreachable tables after each check, and any error raised while reading
     * ignore settings.
     */
    private static final Log log = LogFactory.getLog(BaseDataCheckRefrence.class);
    /**
     * Entity read through ORM for enabled ignore rules; each row names a referencing entity, an
     * ignore-all flag and a base entity number.
     */
    private static final String ENTITY_BD_IGNORE_REF_CHECK = "bd_ignorerefcheck";
    /**
     * Multi-id probe; the arguments are the column, the table, the column again and a comma-joined
     * list of "?" placeholders.
     */
    private static final String SQL_EXISTED_BILL = "select %s from %s where %s in (%s) ";
    /**
     * Single-id probe; top 1 is enough because one matching row already proves the reference.
     */
    private static final String SQL_EXISTED_BILL1 = "select top 1 %s from %s where %s = %s ";
    /**
     * Flex probe on a _bd table; callers append either "= %s" or "in (%s)". The flex field name is
     * embedded as a quoted literal, and fid is selected as the second column so the flex record
     * ids can be collected.
     */
    private static final String SQL_EXISTED_FLEX = "select %s, fid from %s where fflexfield = '%s' and fvalue ";
    /**
     * Finds every main entity stored in the same table with the same primary key column; both
     * values are passed lowercased.
     */
    private static final String SQL_READSAMETABLEOBJECTTYPES = "select fid from t_meta_mainentityinfo where ftablename = ? and fpkfieldname = ?  ";

    /**
     * Joins each object type reference to its design record, its business app route and its main
     * table; loadObjectTypeRefs appends the WHERE on FRefObjectTypeId.
     */
    private static final String SQL_READOBJECTTYPEREF = "select t1.FObjectTypeId, t1.FTableName, t1.FFieldName, t3.FDBRoute, t4.ftablename as fmaintable, t1.fassttypeid, t1.FSqlLoadIdByTime  from t_meta_objecttyperef t1 inner join t_meta_entitydesign t2 on (t1.FObjectTypeId = t2.FNumber) left join t_meta_bizapp t3 on (t2.fbizappid = t3.fid) left join t_meta_mainentityinfo t4 on (t1.FObjectTypeId = t4.fid) ";
    /**
     * Lists flex properties whose value source is one of the base data types; loadFlexTypeRefs
     * appends "= ?" or "in (...)".
     */
    private static final String SQL_READFLEXTYPEREF = "select t0.fformid, t1.fflexfield, t1.fassistanttype from t_bas_flex t0 inner join t_bas_flex_property t1 on (t0.fid = t1.fid) where t1.fvaluesource ";

    /**
     * 基础资料与数据库路由key的映射关系
     */
    Map<String, DBRoute> dbRouteMap = new HashMap<>();

    /**
     * 需要忽略引用检查的单据Id集合
     */
    Set<String> ignoreRefEntityIds = new HashSet<String>();

    /**
     * 只检查这些单据的引用
     */
    Set<String> checkRefEntityIds = new HashSet<String>();

    /**
     * 容错模式，把暂存的单据也当做已经"保存"的进行验证
     */
    private boolean draftValidReference = false;


    /**
     * 限定资料类别
     */
    private Set<String> asstTypeIds = new HashSet<String>(1);

    /**
     * Set and returned only through its accessors; none of the checks here read it.
     */
    private Date bdCreateTime = null;

    /**
     * Receives one "table&routeKey" entry each time the existence probe in readExistRefIds fails;
     * it is never cleared, so later log lines repeat earlier entries.
     */
    private List<String> notExistTables = new ArrayList<>(10);

    /**
     * 创建引用表
     *
     * @param dbRoute
     * @param refKey
     */
    public void createRefTable(DBRoute dbRoute, BaseDataRefenceKey refKey) {
        // Delegates table creation for one reference key on the given route.
        BaseDataRefrenceTable.createRefTable(dbRoute, refKey);
    }

    /**
     * 创建引用状态表，已经存在则更新
     *
     * @param refKeys
     */
    public void createOrUpdateRefStatus(Collection<BaseDataRefenceKey> refKeys) {
        // Delegates to BaseDataRefrenceTable for every key in the collection.
        BaseDataRefrenceTable.createOrUpdateRefStatus(refKeys);
    }

    /**
     * 删除引用状态表
     *
     * @param refKeys
     */
    public void deleteRefStatus(Collection<BaseDataRefenceKey> refKeys) {
        BaseDataRefrenceTable.deleteRefStatus(refKeys);
    }

    /**
     * @return the ignoreRefEntityIds
     */
    public Set<String> getIgnoreRefEntityIds() {
        // Returns the live set, so callers can add entity numbers to skip before a check;
        // getAllRefKeys also merges the configured ignore rules into it.
        return ignoreRefEntityIds;
    }

    /**
     * @return the checkRefEntityIds
     */
    public Set<String> getCheckRefEntityIds() {
        // Live set; when non-empty, readExistRefIds queries only keys whose referencing entity is
        // in it, and every other key counts as no reference.
        return checkRefEntityIds;
    }

    /**
     * 容错模式，把暂存的单据也当做已经"保存"的进行验证
     */
    public boolean isDraftValidReference() {
        return draftValidReference;
    }

    /**
     * 设置是否容错模式，把暂存的单据也当做已经"保存"的进行验证
     */
    public void setDraftValidReference(boolean draftValidReference) {
        // When true, existsRefStatus returns every id unfiltered, so records still in draft status
        // are checked as well.
        this.draftValidReference = draftValidReference;
    }

    /**
     * @return the asstTypeIds
     */
    public Set<String> getAsstTypeIds() {
        // Live set; when non-empty, both reference loaders drop keys whose assistant type is set
        // but not in it, while keys with a blank type are kept.
        return asstTypeIds;
    }

    public Date getBdCreateTime() {
        return bdCreateTime;
    }

    /**
     * @param bdCreateTime
     */
    public void setBdCreateTime(Date bdCreateTime) {
        this.bdCreateTime = bdCreateTime;
    }

    /**
     * 获取某条主数据所有引用单据集合
     *
     * @param baseEntityType
     * @param objId
     * @return
     */
    public List<BaseDataRefenceKey> getAllRefs(BasedataEntityType baseEntityType, Object objId) {
        // Calls the per-key checkRef directly, so the audit-status filter and the deferred
        // self-reference tree handling of the private checkRef are not applied here.
        List<BaseDataRefenceKey> list = new ArrayList<>();
        List<BaseDataRefenceKey> refKeys = getAllRefKeys(baseEntityType);
        if (!refKeys.isEmpty()) {
            Set<Object> idSet = new HashSet<Object>(1);
            idSet.add(objId);
            for (BaseDataRefenceKey refKey : refKeys) {
                // Every key is queried without an early exit, because the caller wants all
                // referencing keys, not only the first.
                Map<Object, BaseDataCheckRefrenceResult> result = checkRef(baseEntityType, refKey, idSet);
                for (Entry<Object, BaseDataCheckRefrenceResult> entry : result.entrySet()) {
                    // The per-key result has at most one entry per referenced id, so with a single
                    // id each key is added at most once.
                    if (entry.getValue().isRefence()) {
                        list.add(refKey);
                    }
                }
            }
            if (!CollectionUtils.isEmpty(notExistTables)) {
                log.info("not exist tables:{}", notExistTables);
            }
        }
        return list;
    }

    /**
     * 获取某多条主数据所有引用单据集合
     *
     * @param baseEntityType
     * @param objIds
     * @return
     */
    public Map<Object, List<BaseDataRefenceKey>> getAllRefs(BasedataEntityType baseEntityType, Object[] objIds) {
        // Keyed by referenced id; ids with no reference get no entry rather than an empty list.
        Map<Object, List<BaseDataRefenceKey>> map = new HashMap<Object, List<BaseDataRefenceKey>>(16);
        List<BaseDataRefenceKey> refKeys = getAllRefKeys(baseEntityType);
        if (!refKeys.isEmpty()) {
            // Duplicate ids collapse into the set, so each id is queried once per key.
            Set<Object> idSet = new HashSet<Object>(Arrays.asList(objIds));
            for (BaseDataRefenceKey refKey : refKeys) {
                Map<Object, BaseDataCheckRefrenceResult> result = checkRef(baseEntityType, refKey, idSet);
                for (Entry<Object, BaseDataCheckRefrenceResult> entry : result.entrySet()) {
                    if (entry.getValue().isRefence()) {
                        final Object key = entry.getKey();
                        // Creates the list the first time an id turns up referenced.
                        List<BaseDataRefenceKey> list = map.computeIfAbsent(key, k -> new ArrayList<>(10));
                        list.add(refKey);
                    }
                }
            }
            if (!CollectionUtils.isEmpty(notExistTables)) {
                log.info("not exist tables:{}", notExistTables);
            }
        }
        return map;
    }

    /**
     * 判断某条主数据关联实体是否已经被引用(只要有一个单据存在相应记录就表示被引用)
     *
     * @param baseEntityType
     * @param objId
     * @return
     */
    public boolean isRefrenced(BasedataEntityType baseEntityType, Object objId) {
        // Reads the flag from the single-id checkRef, which supplies a default result when nothing
        // was found.
        return checkRef(baseEntityType, objId).isRefence();
    }

    /**
     * 获取某条主数据关联实体是否存在引用记录
     *
     * @param baseEntityType
     * @param objId
     * @return
     */
    public BaseDataCheckRefrenceResult checkRef(BasedataEntityType baseEntityType, Object objId) {
        Map<Object, BaseDataCheckRefrenceResult> result = checkRef(baseEntityType, new Object[] { objId });
        // The map holds entries only for referenced ids, so a missing entry means no reference; a
        // new default result is returned instead of null.
        BaseDataCheckRefrenceResult baseDataCheckRefrenceResult = result.get(objId);
        if (baseDataCheckRefrenceResult != null) {
            return baseDataCheckRefrenceResult;
        }
        return new BaseDataCheckRefrenceResult();
    }

    /**
     * 获取多条关联实体是否存在相应引用记录
     *
     * @param baseEntityType
     * @param objIds
     * @return
     */
    public Map<Object, BaseDataCheckRefrenceResult> checkRef(BasedataEntityType baseEntityType, Object[] objIds) {
        // Public entry point; isFlexRef is false because the call starts at the base data itself,
        // not from a flex property.
        return checkRef(baseEntityType, objIds, false);
    }

    /**
     * 获取多条关联实体是否存在相应引用记录
     *
     * @param baseEntityType
     * @param objIds
     * @param isFlexRef      上级引用是否是辅助资料属性
     * @return
     */
    private Map<Object, BaseDataCheckRefrenceResult> checkRef(BasedataEntityType baseEntityType, Object[] objIds,
            boolean isFlexRef) {
        // The span closes through try-with-resources on every return path, including the early
        // empty return.
        try (TraceSpan span = Tracer.create("BaseDataCheckRefrence", "isRefrenced")){
            span.addTag("baseEntity", baseEntityType.getName());
            span.addTag("baseEntityTable", baseEntityType.getAlias());
            Map<Object, BaseDataCheckRefrenceResult> result = new HashMap<Object, BaseDataCheckRefrenceResult>(
                    objIds.length);
            // Only ids returned by the status filter are checked against other tables; the rest
            // are collected as drafts.
            Set<Object> existRefStatusIds = existsRefStatus(baseEntityType, objIds);
            Set<Object> draftIdSet = new HashSet<Object>(objIds.length);
            // 当前需要检查引用的ID列表
            Set<Object> currCheckIdSet = new HashSet<Object>(existRefStatusIds.size());
            for (Object id : objIds) {
                if (existRefStatusIds.contains(id)) {
                    currCheckIdSet.add(id);
                } else {
                    // Draft ids are not checked against other tables, but they still join the tree
                    // check below as members of the selected set.
                    draftIdSet.add(id);
                }
            }
            // 没有需要检查的直接跳过
            if (currCheckIdSet.isEmpty()) {
                // When every id is a draft, the method returns before the self-reference step, so
                // draft ids get no result.
                return result;
            }
            // Reloads the keys on every call, and each load also adds to ignoreRefEntityIds.
            List<BaseDataRefenceKey> refKeys = getAllRefKeys(baseEntityType);
            if (refKeys != null && !refKeys.isEmpty()) {
                List<BaseDataRefenceKey> refSelfs = new ArrayList<>(1);
                // 所有引用单据逐个去检查
                for (BaseDataRefenceKey refKey : refKeys) {
                    // 校验全部引用以后跳出
                    if (currCheckIdSet.isEmpty()) {
                        // Stops querying once every id already has a reference.
                        break;
                    }
                    // 如果是自引用的，将在查询数据后判断
                    if (isSelfRefKey(baseEntityType, refKey)) {
                        // Self-references are deferred so the other tables resolve first and fewer
                        // ids reach the more expensive tree walk.
                        refSelfs.add(refKey);
                        continue;
                    }
                    // 如果上级引用的是动态属性，则下级为动态属性主表或者文本表则不需要验证
                    if (isFlexRef && isFlexVertialTableRef(baseEntityType, refKey)) {
                        // When recursing into a flex entity, its own _bd and _txt tables are
                        // skipped, matching the filter the caller applies to the same table names.
                        continue;
                    }
                    // 获取被引用的ID与引用检查结果的对应关系
                    Map<Object, BaseDataCheckRefrenceResult> currResult = checkRef(baseEntityType, refKey,
                            currCheckIdSet);
                    // 有引用的信息，都放入结果中
                    for (Entry<Object, BaseDataCheckRefrenceResult> entry : currResult.entrySet()) {
                        // The first reference found for an id is kept; removing the id keeps later
                        // keys from querying it again.
                        if (entry.getValue().isRefence()) {
                            result.put(entry.getKey(), entry.getValue());
                            currCheckIdSet.remove(entry.getKey());
                        }
                    }
                }
                // 判断伞形结构递归引用
                for (BaseDataRefenceKey refKey : refSelfs) {
                    // 校验全部引用以后跳出
                    if (currCheckIdSet.isEmpty()) {
                        break;
                    }
                    // The selected set for the tree walk is drafts plus the ids still unresolved.
                    // Children inside this set do not count as outside references on their own;
                    // they count only when they are themselves referenced.
                    Set<Object> checkSelfRefIds = new HashSet<Object>(draftIdSet);
                    checkSelfRefIds.addAll(currCheckIdSet);
                    Set<Object> existSelfRefIds = readSelfRefIds(baseEntityType, refKey, checkSelfRefIds.toArray());
                    // 自引用符合归属关系的进行赋值
                    for (Object existSelfRefId : existSelfRefIds) {
                        BaseDataCheckRefrenceResult checkRefResult = new BaseDataCheckRefrenceResult();
                        checkRefResult.setRefenceKey(refKey);
                        // Each id found in the tree gets a result pointing at the self-reference
                        // key; a draft id can gain a result here too.
                        result.put(existSelfRefId, checkRefResult);
                        draftIdSet.remove(existSelfRefId);
                        currCheckIdSet.remove(existSelfRefId);
                    }
                }
                // 整体检查结束，记录不存在的表名
                if (!CollectionUtils.isEmpty(notExistTables)) {
                    log.info("not exist tables:{}", notExistTables);
                }
                return result;
            }
            return result;
        }
    }

    /**
     * 判断当前引用是否为动态属性主数据关系
     *
     * @param baseEntityType
     * @param refKey
     * @return
     */
    private boolean isFlexVertialTableRef(MainEntityType baseEntityType, BaseDataRefenceKey refKey) {
        // Builds the flex entity's vertical table names from its alias, e.g. alias t_x gives
        // t_x_bd and t_x_txt.
        if (refKey.getRefTable().equals(baseEntityType.getAlias() + "_bd")) {
            return true;
        }
        if (refKey.getRefTable().equals(baseEntityType.getAlias() + "_txt")) {
            return true;
        }
        return false;
    }

    /**
     * 获取多条主数据关联实体是否存在相应引用记录
     *
     * @param baseEntityType
     * @param refKey
     * @param objIdSet
     * @return
     */
    private Map<Object, BaseDataCheckRefrenceResult> checkRef(BasedataEntityType baseEntityType, BaseDataRefenceKey refKey,
            Set<Object> objIdSet) {
        // 获取当前关联的单据的关系，Key:被引用的ID ,Value:引用的ID
        Map<Object, Set<Object>> existedIds = readExistRefIds(baseEntityType, refKey, objIdSet);
        // Returns one entry per referenced id; ids without a reference are absent.
        Map<Object, BaseDataCheckRefrenceResult> result = new HashMap<Object, BaseDataCheckRefrenceResult>(16);
        // 如果有辅助资料引用，需要去检查引用辅助资料的单据是否被引用
        if (!existedIds.isEmpty() && refKey.isRefFlexProperty()) {
            // 得到动态属性实体
            BasedataEntityType bet = (BasedataEntityType) EntityMetadataCache
                    .getDataEntityType(refKey.getRefEntityKey());
            String refTabNamebd = refKey.getRefTable();
            // Drops the last three characters ("_bd" as set by loadFlexTypeRefs) and adds "_txt",
            // e.g. t_x_bd gives t_x_txt.
            String refTabNametxt = refKey.getRefTable().substring(0, refKey.getRefTable().length() - 3) + "_txt";
            Set<Object> flexIds = new HashSet<>();
            Map<Object, Object> flexIdTobdIds = new HashMap<>();
            // 获取所有动态属性的关系
            for (Entry<Object, Set<Object>> s : existedIds.entrySet()) {
                flexIds.addAll(s.getValue());
                for (Object flexId : s.getValue()) {
                    flexIdTobdIds.put(flexId, s.getKey());
                }
            }
            // 检查是否被引用
            Map<Object, BaseDataCheckRefrenceResult> refFlexIdResult = checkRef(bet, flexIds.toArray(),
                    refKey.isRefFlexProperty());
            for (Entry<Object, BaseDataCheckRefrenceResult> es : refFlexIdResult.entrySet()) {
                if (es.getValue().isRefence()) {
                    Object flexId = es.getKey();
                    Object bdId = flexIdTobdIds.get(flexId);
                    if (bdId != null) {
                        String refTabName = es.getValue().getRefenceKey().getRefTable();
                        // 只要不是引用当前主数据字段单据表则认为被引用了。
                        if (refTabName.equals(refTabNamebd) || refTabName.equals(refTabNametxt)) {
                            continue;
                        }
                        // 这里只要有引用就算
                        result.put(bdId, es.getValue());
                    }
                }
            }
            return result;
        } else {
            // Plain column reference: any row found means the id is referenced through this key.
            for (Object objId : existedIds.keySet()) {
                BaseDataCheckRefrenceResult refCheckResult = new BaseDataCheckRefrenceResult();
                refCheckResult.setRefenceKey(refKey);
                result.put(objId, refCheckResult);
            }
            return result;
        }
    }

    /**
     * 生成sql语句
     */
    private String getCheckSql(BaseDataRefenceKey refKey, List<String> paramNames) {
        // Four query shapes. With two plain ids: "select fcol from t where fcol in (?,?) ". With
        // one id: "select top 1 fcol from t where fcol = ? ". Flex keys end in "fvalue = ? " or
        // "fvalue in (?,?) ".
        if (refKey.isRefFlexProperty()) {
            if (paramNames.size() == 1) {
                return String.format(SQL_EXISTED_FLEX + "= %s ", refKey.getRefCol(), refKey.getRefTable(),
                        refKey.getRefFlexField(), paramNames.get(0));
            }
            return String.format(SQL_EXISTED_FLEX + "in (%s) ", refKey.getRefCol(), refKey.getRefTable(),
                    refKey.getRefFlexField(), StringUtils.join(paramNames.toArray(), ","));
        }
        if (paramNames.size() == 1) {
            return String.format(SQL_EXISTED_BILL1, refKey.getRefCol(), refKey.getRefTable(), refKey.getRefCol(),
                    paramNames.get(0));
        }
        return String.format(SQL_EXISTED_BILL, refKey.getRefCol(), refKey.getRefTable(), refKey.getRefCol(),
                StringUtils.join(paramNames.toArray(), ","));
    }

    /**
     * 判断对象是否被引用,存在则可以直接判断已经被引用了,结果不一定是数值 有可能是'A' 'B'
     *
     * @param baseEntityType
     * @param refKey
     * @param objIdSet
     * @return
     */
    private Map<Object, Set<Object>> readExistRefIds(BasedataEntityType baseEntityType, BaseDataRefenceKey refKey,
            Set<Object> objIdSet) {
        // 被引用的基础资料Key：被引用的基础资料ID ,Value:引用的A单据ID[]
        Map<Object, Set<Object>> existedIds = new HashMap<Object, Set<Object>>(objIdSet.size());
        // 忽略部分业务对象的校验
        if (StringUtils.equals("t_isv_xxx", refKey.getRefTable())) {
            return existedIds;
        }
        List<SqlParameter> sqlParams = new ArrayList<SqlParameter>(16);
        List<String> paramNames = new ArrayList<String>(16);
        // The counter names the parameters fobjectid0, fobjectid1 and so on; the SQL itself uses
        // positional "?" marks in the same iteration order.
        int i = 0;
        for (Object objId : objIdSet) {
            // Key type 0 binds ids as VARCHAR; any other type parses them with Long.valueOf. A
            // non-numeric id then throws before the guarded block and reaches the caller.
            if (refKey.getBasePKFieldType() == 0) {
                sqlParams.add(new SqlParameter("fobjectid" + String.valueOf(i), java.sql.Types.VARCHAR,
                        String.valueOf(objId)));
            } else {
                sqlParams.add(new SqlParameter("fobjectid" + String.valueOf(i), java.sql.Types.BIGINT,
                        Long.valueOf(objId.toString())));
            }
            paramNames.add("?");
            i++;
        }
        // 没有需要检查的ID则直接跳过
        if (paramNames.isEmpty()) {
            return existedIds;
        }
        // 在忽略列表中的直接跳过
        if (ignoreRefEntityIds.contains(refKey.getRefEntityKey())) {
            return existedIds;
        }
        // 非空情况，只检查指定的单据
        if (!checkRefEntityIds.isEmpty()) {
            if (!checkRefEntityIds.contains(refKey.getRefEntityKey())) {
                return existedIds;
            }
        }
        // Allows the reader to stop at the first match when only one id is being checked.
        boolean onlyOne = objIdSet.size() == 1;
        String sql = getCheckSql(refKey, paramNames);
        try {
            DBRoute dbRouteKey = getDbRouteByEntityKey(refKey);
            // The probe runs in its own new transaction, so marking it for rollback on failure
            // does not touch the caller's transaction.
            try (TXHandle th = TX.requiresNew("readExistRefIds")) {
                // 外部业务实体可能对应的数据库或表不存在,先检查表是否存在
                try {
                    // Reads one row from the referencing table; any exception, such as a missing
                    // table or a failed connection, records the table and treats it as holding no
                    // references.
                    String exist = String.format("select top 1 %s from %s ;", refKey.getRefCol(),
                            refKey.getRefTable());
                    // 执行检查表是否存在，如果不存在应该要抛一个SQLException
                    DB.query(dbRouteKey, exist, null, rs -> true);
                } catch (Exception e) {
                    // 回滚状态
                    th.markRollback();
                    // 记录不存在或连接异常的表
                    notExistTables.add(String.format("%s&%s", refKey.getRefTable(), refKey.getRefDBRouteKey()));
                    return existedIds;
                }
            }
            // 被引用的数据处理
            existedIds = DB.query(dbRouteKey, sql, sqlParams.toArray(new SqlParameter[sqlParams.size()]),
                    new ResultSetHandler<Map<Object, Set<Object>>>() {
                        public Map<Object, Set<Object>> handle(ResultSet rs) throws SQLException {
                            Map<Object, Set<Object>> idSet = new HashMap<Object, Set<Object>>(16);
                            while (rs.next()) {
                                Object id = null;
                                if (refKey.getBasePKFieldType() == 0) {
                                    // Column 1 is the reference column, read with the same type as
                                    // the bound ids so it matches entries in objIdSet.
                                    id = rs.getString(1);
                                } else {
                                    id = rs.getLong(1);
                                }
                                // Groups rows by referenced id. For plain keys the set just holds
                                // the id itself; for flex keys it holds each fid from column 2.
                                Set<Object> list = idSet.get(id);
                                if (list == null) {
                                    list = new HashSet<Object>();
                                }
                                Object value = id;
                                if (refKey.isRefFlexProperty()) {
                                    value = rs.getLong(2);
                                }
                                list.add(value);
                                idSet.put(id, list);
                                // For a single plain id the SQL already has top 1, so this only
                                // stops the loop early; flex keys need every fid and keep reading.
                                if (onlyOne && (!refKey.isRefFlexProperty()) && objIdSet.contains(id)) {
                                    // 只检查一个ID时，找到引用即可停止
                                    break;
                                }
                            }
                            return idSet;
                        }
                    });
            return existedIds;
        } catch (Throwable e) {
            // Any other failure, including the route lookup or the query, fails the check, since
            // an empty map would read as no reference.
            throw new KDException(e, BosErrorCode.sQL, e.getMessage());
        }
    }

    /**
     * 判断当前引用是否为自引用（伞形结构)
     *
     * @param baseEntityType
     * @param refKey
     * @return
     */
    private boolean isSelfRefKey(BasedataEntityType baseEntityType, BaseDataRefenceKey refKey) {
        // 辅助资料属性引用不算自引用
        if (refKey.isRefFlexProperty()) {
            // Flex keys point at the flex form's tables, never at the base table itself.
            return false;
        }
        // 主键表引自己
        return StringUtils.equalsIgnoreCase(baseEntityType.getAlias(), refKey.getRefMainTable());
    }

    /**
     * 获取伞形结构内引用关系（树状的数据结构）
     *
     * @param baseEntityType
     * @param refKey
     * @param checkIds
     * @return
     */
    private Set<Object> readSelfRefIds(BasedataEntityType baseEntityType, BaseDataRefenceKey refKey,
            Object[] checkIds) {
        Set<Object> existRefIds = new HashSet<Object>(checkIds.length);
        try {
            // An empty or flex key gives an empty result; the caller reads it as no tree
            // references.
            if (checkIds.length == 0) {
                return existRefIds;
            }
            if (refKey.isRefFlexProperty()) {
                return existRefIds;
            }
            MainEntityType refMainType = EntityMetadataCache.getDataEntityType(refKey.getRefEntityKey());
            // 主表引用主表
            if (!StringUtils.equalsIgnoreCase(baseEntityType.getAlias(), refMainType.getAlias())) {
                return existRefIds;
            }
            // 确认被引用的具体字段列（树的上级ID）
            String refFieldKey = null;
            // Finds the field stored in the reference column. A field on the main table is named
            // directly; an entry field is qualified as "entry.field" so the ORM filter can reach
            // it.
            for (Entry<String, IDataEntityProperty> entry : refMainType.getAllFields().entrySet()) {
                IDataEntityProperty prop = entry.getValue();
                if (!StringUtils.equalsIgnoreCase(refKey.getRefCol(), prop.getAlias())) {
                    continue;
                }
                if (prop.getParent().getAlias().equals(refMainType.getAlias())) {
                    refFieldKey = prop.getName();
                } else {
                    refFieldKey = String.format("%s.%s", prop.getParent().getName(), prop.getName());
                }
                break;
            }
            // With no matching field, or when the column is the primary key itself, there is no
            // parent link to follow.
            if (StringUtils.isBlank(refFieldKey) || StringUtils.equals("id", refFieldKey)) {
                return existRefIds;
            }
            // 被检查的数据之间也可能存在上下级关系，记录上级ID与下级ID集合的对应关系
            Map<Object, Set<Object>> childIds = new HashMap<Object, Set<Object>>(checkIds.length);
            // Only with two or more ids can selected records be parent and child of each other.
            if (checkIds.length > 1) {
                // Both conditions hold: the child and its parent are both selected; the map stores
                // parent to child ids.
                QFilter[] filterChildren = new QFilter[] { new QFilter("id", "in", checkIds),
                        new QFilter(refFieldKey, "in", checkIds) };
                // 获取所有自引用情况
                try (DataSet dSet = ORM.create().queryDataSet("BaseDataCheckRefrence.readSelfRefIds(1)",
                        refMainType.getName(), "id," + refFieldKey, filterChildren)) {
                    while (dSet.hasNext()) {
                        Row row = dSet.next();
                        Object childId = row.get("id");
                        Object parendId = row.get(refFieldKey);
                        if (parendId != null) {
                            if (!childIds.containsKey(parendId)) {
                                childIds.put(parendId, new HashSet<Object>(1));
                            }
                            childIds.get(parendId).add(childId);
                        }
                    }
                }
            }
            // 获取被未选中的下级数据引用的上级ID
            QFilter[] filterOthers = new QFilter[] { new QFilter("id", "not in", checkIds),
                    new QFilter(refFieldKey, "in", checkIds) };
            try (DataSet dSet = ORM.create().queryDataSet("BaseDataCheckRefrence.readSelfRefIds(2)",
                    refMainType.getName(), refFieldKey, filterOthers)) {
                while (dSet.hasNext()) {
                    Row row = dSet.next();
                    Object parendId = row.get(refFieldKey);
                    existRefIds.add(parendId);
                }
            }
            // Marks a selected parent as referenced when any of its selected children is. Passes
            // repeat while one adds an id, and each such pass adds at least one, so
            // checkIds.length passes are enough. Example: A and B selected, B is a child of A,
            // unselected C is a child of B; the query marks B, then the first pass marks A.
            boolean existRef = !existRefIds.isEmpty();
            int count = 0;
            while (existRef && count < checkIds.length) {
                count++;
                existRef = false;
                for (Object parentId : checkIds) {
                    Set<Object> parentSet = childIds.get(parentId);
                    if (existRefIds.contains(parentId) || parentSet == null) {
                        continue;
                    }
                    for (Object childId : parentSet) {
                        if (existRefIds.contains(childId)) {
                            existRef = true;
                            existRefIds.add(parentId);
                            break;
                        }
                    }
                }
            }
            return existRefIds;
        } catch (Throwable e) {
            throw new KDException(e, BosErrorCode.sQL, e.getMessage());
        }
    }

    /**
     * 获取dbRoute配置
     *
     * @param refKey
     * @return
     */
    private DBRoute getDbRouteByEntityKey(BaseDataRefenceKey refKey) {
        // Cached per referencing entity for the life of the instance; a route key read from
        // metadata wins, otherwise the entity's own route is used.
        DBRoute dbRoute = dbRouteMap.get(refKey.getRefEntityKey());
        if (dbRoute == null) {
            if (StringUtils.isNotBlank(refKey.getRefDBRouteKey())) {
                dbRoute = new DBRoute(refKey.getRefDBRouteKey());
            } else {
                MainEntityType entityType = EntityMetadataCache.getDataEntityType(refKey.getRefEntityKey());
                dbRoute = new DBRoute(entityType.getDBRouteKey());
            }
            dbRouteMap.put(refKey.getRefEntityKey(), dbRoute);
        }
        return dbRoute;
    }

    /**
     * 获取当前基础资料的所有引用关系
     *
     * @param baseEntityType
     * @return
     */
    private List<BaseDataRefenceKey> getAllRefKeys(BasedataEntityType baseEntityType) {
        List<BaseDataRefenceKey> list = new ArrayList<BaseDataRefenceKey>();
        // 获取主键和表一致的所有类型(注意：这里可能存在没有单据与之对应,比如客户地址，客户开票地址,发货地址)
        List<String> bdEntityNumbers = loadSameTableObjectTypes(baseEntityType);
        if (bdEntityNumbers.isEmpty()) {
            return list;
        }
        // 读取忽略列表
        Set<String> ignoreRefs = loadIgnoreRefCheckSetting(baseEntityType, new HashSet<String>(bdEntityNumbers));
        if (ignoreRefEntityIds == null) {
            ignoreRefEntityIds = new HashSet<String>();
        }
        ignoreRefEntityIds.addAll(ignoreRefs);
        // Column references come first and flex references last, and checkRef tries them in this
        // order.
        list.addAll(loadObjectTypeRefs(baseEntityType, bdEntityNumbers));
        list.addAll(loadFlexTypeRefs(baseEntityType, bdEntityNumbers));
        return list;
    }

    /**
     * 根据主键名称、表名查询相关的同表元数据对象
     */
    private List<String> loadSameTableObjectTypes(BasedataEntityType baseEntityType) {
        // A blank alias or primary key column gives an empty list, so the entity has no references
        // at all.
        if (StringUtils.isBlank(baseEntityType.getAlias())) {
            return new ArrayList<String>();
        }
        if ((baseEntityType.getPrimaryKey() == null)
                || StringUtils.isBlank(baseEntityType.getPrimaryKey().getAlias())) {
            return new ArrayList<String>();
        }
        SqlParameter[] selectParams = new SqlParameter[] {
                new SqlParameter("FTableName", java.sql.Types.VARCHAR, String.valueOf(baseEntityType.getAlias().toLowerCase())),
                new SqlParameter("FPkFieldName", java.sql.Types.VARCHAR,
                        String.valueOf(baseEntityType.getPrimaryKey().getAlias().toLowerCase())) };
        // Reads from the meta route; each FId is an entity number that shares the storage.
        return DB.query(DBRoute.meta, SQL_READSAMETABLEOBJECTTYPES, selectParams,
                new ResultSetHandler<List<String>>() {
                    public List<String> handle(ResultSet rs) throws SQLException {
                        List<String> entityNumbers = new ArrayList<String>(16);
                        while (rs.next()) {
                            entityNumbers.add(rs.getString("FId"));
                        }
                        return entityNumbers;
                    }
                });
    }

    /**
     * 预先读取在元数据表中定义的对象类型引用
     */
    private List<BaseDataRefenceKey> loadObjectTypeRefs(final BasedataEntityType baseEntityType,
            List<String> refBDTypeNames) {
        List<String> strParams = new ArrayList<String>(16);
        SqlParameter[] selectParams = new SqlParameter[refBDTypeNames.size()];
        // Builds one "?" per type; with three types the clause is "in (?,?,?)", and with one it is
        // "= ?". getAllRefKeys never calls this with an empty list.
        for (int i = 0; i < refBDTypeNames.size(); i++) {
            selectParams[i] = new SqlParameter("FRefObjectTypeId" + String.valueOf(i), java.sql.Types.VARCHAR,
                    refBDTypeNames.get(i));
            strParams.add("?");
        }
        String sql = SQL_READOBJECTTYPEREF;
        if (strParams.size() == 1) {
            sql += "where t1.FRefObjectTypeId = ? ";
        } else {
            sql += "where t1.FRefObjectTypeId in (%s)";
            sql = String.format(sql, StringUtils.join(strParams.toArray(), ","));
        }
        return DB.query(DBRoute.meta, sql, selectParams, new ResultSetHandler<List<BaseDataRefenceKey>>() {
            public List<BaseDataRefenceKey> handle(ResultSet rs) throws SQLException {
                List<BaseDataRefenceKey> refs = new ArrayList<BaseDataRefenceKey>();
                while (rs.next()) {
                    // 没有表名的引用忽略掉
                    String tableName = rs.getString("FTableName");
                    // 如果限定了资料类别，则只保留未设置类别或属于限定类别的引用关系
                    String refAsstType = rs.getString("FAsstTypeId");
                    // A key passes when no type limit is set, its own type is blank, or its type
                    // is in the limit.
                    if (!getAsstTypeIds().isEmpty()) {
                        // 当前资料类别不为空,并且不等于限定的资料类型则跳过
                        if (StringUtils.isNotBlank(refAsstType) && (!getAsstTypeIds().contains(refAsstType))) {
                            continue;
                        }
                    }
                    // 如果在忽略列表内，则不需要关联
                    String objectTypeId = rs.getString("FObjectTypeId");
                    // This filter reads ignoreRefEntityIds as it stands when the method is called.
                    if (getIgnoreRefEntityIds().contains(objectTypeId)) {
                        continue;
                    }
                    // Rows with no table name are skipped.
                    if (StringUtils.isNotBlank(tableName)) {
                        BaseDataRefenceKey ref = BaseDataRefenceKey.create(baseEntityType, null);
                        ref.setRefDBRouteKey(rs.getString("FDBRoute"));
                        ref.setRefEntityKey(rs.getString("FObjectTypeId"));
                        ref.setRefMainTable(rs.getString("FMainTable"));
                        ref.setRefTable(tableName);
                        ref.setRefCol(rs.getString("FFieldName"));
                        ref.setSqlLoadIdByTime(rs.getString("FSqlLoadIdByTime"));
                        refs.add(ref);
                    }
                }
                return refs;
            }
        });
    }

    /**
     * 读取忽略部分业务对象的忽略检查
     */
    private Set<String> loadIgnoreRefCheckSetting(BasedataEntityType baseEntityType, Set<String> refBDTypeNames) {
        Set<String> ignoreRefs = new HashSet<String>(0);
        // Only enabled rules are read; every rule is loaded and the matching is done in memory.
        QFilter[] qFilters = new QFilter[] { new QFilter("enable", "=", "1") };
        ORM orm = ORM.create();
        try (DataSet dataSet = orm.queryDataSet(this.getClass().getSimpleName() + ".loadIgnoreRefCheckSetting",
                BaseDataCheckRefrence.ENTITY_BD_IGNORE_REF_CHECK, "id, entitynumber, ignoreall, baseentitynumber", qFilters)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                String refEntity = row.getString("entitynumber");
                Boolean ignoreall = row.getBoolean("ignoreall");
                String baseEntity = row.getString("baseentitynumber");
                // An ignore-all rule skips its entity for every base data; otherwise the rule
                // applies only when its base entity is one of the same-table types. Any failure,
                // such as a null flag, is logged and the rules read so far are returned.
                if (ignoreall) {
                    // 全部忽略
                    ignoreRefs.add(refEntity);
                    // 只忽略对当前基础资料的引用
                } else if (refBDTypeNames.contains(baseEntity)) {
                    ignoreRefs.add(refEntity);
                }
            }
        } catch (Throwable exp) {
            log.error(exp);
        }
        return ignoreRefs;
    }

    /**
     * 预先读取在基础架构中定义的辅助资料类型引用
     */
    private List<BaseDataRefenceKey> loadFlexTypeRefs(final BasedataEntityType baseEntityType,
            List<String> refBDTypeNames) {
        List<String> strParams = new ArrayList<String>(16);
        SqlParameter[] selectParams = new SqlParameter[refBDTypeNames.size()];
        for (int i = 0; i < refBDTypeNames.size(); i++) {
            selectParams[i] = new SqlParameter("FValueSource" + String.valueOf(i), java.sql.Types.VARCHAR,
                    refBDTypeNames.get(i));
            strParams.add("?");
        }
        String sql = null;
        // Same placeholder scheme as loadObjectTypeRefs, but the query runs on the basedata route.
        if (refBDTypeNames.size() > 1) {
            sql = String.format(SQL_READFLEXTYPEREF + "in (%s)", StringUtils.join(strParams.toArray(), ","));
        } else {
            sql = SQL_READFLEXTYPEREF + "= ? ";
        }
        try {
            List<BaseDataRefenceKey> bdrList = DB.query(DBRoute.basedata, sql, selectParams,
                    new ResultSetHandler<List<BaseDataRefenceKey>>() {
                        public List<BaseDataRefenceKey> handle(ResultSet rs) throws SQLException {
                            List<BaseDataRefenceKey> refs = new ArrayList<BaseDataRefenceKey>();
                            while (rs.next()) {
                                // 如果有资料类别
                                String refAsstType = rs.getString("fassistanttype");
                                if (!getAsstTypeIds().isEmpty()) {
                                    if (StringUtils.isNotBlank(refAsstType) && (!getAsstTypeIds().contains(refAsstType))) {
                                        continue;
                                    }
                                }
                                // Every flex key compares the fixed FValue column, filtered by the
                                // flex field name.
                                BaseDataRefenceKey ref = BaseDataRefenceKey.create(baseEntityType, null);
                                ref.setRefEntityKey(rs.getString("fformid"));
                                ref.setRefCol("FValue");
                                // 表示引用的对应的辅助资料
                                ref.setRefFlexProperty(true);
                                ref.setRefFlexField(rs.getString("FFlexField"));
                                // 没有弹性域字段的忽略
                                if (StringUtils.isNotBlank(ref.getRefFlexField())) {
                                    refs.add(ref);
                                }
                            }
                            return refs;
                        }
                    });
            // Looks up each flex form's main table on the meta route. Ids are embedded as quoted
            // literals, e.g. a and b give "where fid in ('a','b')".
            String[] ids = new String[bdrList.size()];
            int i = 0;
            for (BaseDataRefenceKey baseDataRefenceKey : bdrList) {
                ids[i++] = baseDataRefenceKey.getRefEntityKey();
            }
            String inStr = StringUtils.join(ids, "','");
            StringBuilder sqlBuilder = new StringBuilder();
            sqlBuilder.append("select fid, ftablename from t_meta_mainentityinfo ");
            if (ids.length > 1) {
                sqlBuilder.append("where fid in ('%s')");
            } else {
                sqlBuilder.append("where fid = '%s'");
            }
            String tableSql = String.format(sqlBuilder.toString(), inStr);
            Map<String, String> refs = DB.query(DBRoute.meta, tableSql, new ResultSetHandler<Map<String, String>>() {
                public Map<String, String> handle(ResultSet rs) throws SQLException {
                    Map<String, String> refs = new HashMap<String, String>(16);
                    while (rs.next()) {
                        refs.put(rs.getString(1), rs.getString(2));
                    }
                    return refs;
                }
            });
            // The probed table is the form's main table plus "_bd"; a form with no metadata row
            // yields the text "null_bd".
            for (BaseDataRefenceKey ref : bdrList) {
                String tab = refs.get(ref.getRefEntityKey());
                ref.setRefTable(tab + "_bd");
            }
            return bdrList;
        } catch (Exception exp) {
            // Any failure fails the check, since dropping the flex references would leave records
            // used only through them unreferenced.
            throw new KDException(exp, BosErrorCode.sQL, exp.getMessage());
        }
    }

    /**
     * 符合审核规则的择要出来，其他被排除不验证
     */
    private Set<Object> existsRefStatus(BasedataEntityType baseEntityType, Object[] ids) {
        Set<Object> idSet = new HashSet<Object>(16);
        // The default is to check every id; each early return below keeps it.
        idSet.addAll(Arrays.asList(ids));
        // 容错模式直接返回所有
        if (isDraftValidReference()) {
            return idSet;
        }
        // With no audit operation configured, status cannot be judged, so every id is checked.
        Operations ops = EntityMetadataCache.getDataEntityOperations(baseEntityType.getName());
        if ((ops == null) || StringUtils.isBlank(ops.getAudit())) {
            return idSet;
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> opMeta = (Map<String, Object>) EntityMetadataCache.getDataEntityOperate(baseEntityType.getName(), ops.getAudit());
        // 审核规则没有配置的情况下，所有的数据都需要检查引用
        if ((opMeta == null) || (!opMeta.containsKey("parameter"))) {
            return idSet;
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> opParam = (Map<String, Object>) opMeta.get("parameter");
        if ((opParam == null) || (!opParam.containsKey("statusProp")) || (!opParam.containsKey("value"))) {
            // 状态字段没配置，所有的单据都需要检查引用
            return idSet;
        }
        String statusFieldKey = (String) opParam.get("statusProp");
        BillStatusProp statusProperty = null;
        if (StringUtils.isNotBlank(statusFieldKey)) {
            // The configured key must resolve to a bill status property; otherwise every id is
            // checked.
            statusProperty = (BillStatusProp) baseEntityType.getProperty(statusFieldKey);
        }
        // 如果没有状态字段，则所有需要检查
        if (statusProperty == null) {
            return idSet;
        }
        String val = (String) opParam.get("value");
        // 状态字段有列名，且默认值既不是审核值也不是C时，才按数据表里的状态筛选
        if (!StringUtils.isBlank(statusProperty.getAlias())
                && !StringUtils.equalsIgnoreCase(val, (String) statusProperty.getDefValue())
                && !BillStatus.C.getValue().equalsIgnoreCase((String) statusProperty.getDefValue())) {
            // 根据数据表里对应的单据状态，筛选需要检查引用的单据
            return BaseDataRefrenceTable.existsRefStatus(baseEntityType, idSet);
        }
        // 直接返回檢查所有
        return idSet;
    }
}
