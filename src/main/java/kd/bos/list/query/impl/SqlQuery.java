/*
 * Serves one page of list rows for an entity whose rows join a header to its entry rows. getData
 * picks a path. One path sorts in memory: rows are fetched in header order, re-sorted by the full
 * order-by, and the page edges are completed so that a header id cut off by the page boundary
 * shows the right entry rows. A background SqlRunner then caches a wider window in the
 * "form-pagecache" distributed cache, and later pages are served from it. The other path runs a
 * plain ORM page query, or a recursive fetch that removes duplicates by concatenated id values.
 * Database and ORM errors are rethrown as business exceptions with localized messages.
 */
package kd.bos.list.query.impl;

import com.google.common.base.Joiner;
import com.google.common.collect.EvictingQueue;
import com.google.common.collect.Range;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowUtil;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.algo.dataset.cache.CachedDataSetBuilder;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.config.client.util.StringUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.list.SummaryResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.exception.XDBErrorCode;
import kd.bos.ksql.util.StringUtil;
import kd.bos.list.query.Mapper;
import kd.bos.list.query.PageRowCacheUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.impl.ORMConfiguration;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.ORMException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QParameter;
import kd.bos.orm.query.WithEntityEntryDistinctable;
import kd.bos.orm.query.hugein.AutoRelease;
import kd.bos.orm.query.hugein.HugeInConfig;
import kd.bos.orm.query.multi.MultiQuery;
import kd.bos.orm.query.multi.QueryUtils;
import kd.bos.orm.query.optimize.PrepareJoinDB;
import kd.bos.orm.query.optimize.QueryTreeNode;
import kd.bos.orm.sequence.DBType;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.util.ConfigurationUtil;
import kd.bos.xdb.QueryTimeout;

/**
 * 此类用于在内存中对表头表体的字段排序,前提条件是列表的表头主键字段必须作为第一排序字段
 *
 */
public class SqlQuery extends IdQuery {

    /**
     * System property key. Any value other than the literal "false" turns on in-memory sorting,
     * and the property defaults to "true".
     */
    private static final String entrySecondSortEnable = "billlist.memorySecondSort.enable";

    private static final String defaultEntrySecondSortValue = "true";

    /**
     * Infix placed between the control-key prefix and every entry name in the page cache map.
     * Example: prefix "k1" gives the state key "k1BILLLIST_sqlQuery_BILLLIST_cacheState".
     */
    private final static String MIDDLE = "BILLLIST_sqlQuery_";

    /**
     * When this property parses as true (the default), defaultGetData routes widened selections
     * through getDistinctRows instead of a single ORM page query.
     */
    private final static String packageDataModel = "billlist.packageData.enable";

    /**
     * Order-by terms that touch no entry property, filled by parseOrderBy. As a TreeSet it
     * iterates in alphabetical order of the whole term text, not order-by position. These sets are
     * never cleared in this class, so they grow over the life of the instance.
     */
    private TreeSet<String> hederOrderFields = new TreeSet<String>();
    /**
     * Order-by terms with at least one dot segment that resolves to an EntryProp. Used to sort the
     * first header id's rows in getResultNoCache.
     */
    private TreeSet<String> entryOrderFields = new TreeSet<String>();

    /**
     * Only when this property is true does getDistinctRows append "<pk> desc" to an order-by that
     * lacks the primary key name.
     */
    private final static String autoAddOrder = "billlist.autoaddorder.enable";

    /**
     * Master switch for turning entry filters into a header-id "in" filter; off unless set to
     * true.
     */
    private final static String convertToSubquery = "billlist.convertToSubquery.enable";
    /**
     * Enables the same-database subquery form; off by default.
     */
    private final static String convertToSubqueryFormSameDB = "billlist.convertToSubquery.samedb.enable";
    /**
     * Enables the form that first collects ids; on by default, but it only applies when the master
     * switch is on.
     */
    private final static String convertToSubqueryFormCrossDB = "billlist.convertToSubquery.crossdb.enable";

    private static Log logger = LogFactory.getLog(IdQuery.class);

    /**
     * Stores the builder first, because every helper reads the inherited queryBuilder field. The
     * timeout resource stays open for the whole query and is closed by try-with-resources. Known
     * ORM and KD error codes are rethrown as KDBizException with a localized message; any other
     * KDException is rethrown unchanged.
     */
    @Override
    public DynamicObjectCollection getData(QueryBuilder queryBuilder) {
        try (
                QueryTimeout timeout = DB.timeout(queryBuilder.getTimeOutSecends());
        ) {
            this.queryBuilder = queryBuilder;
            // The memory path needs maxReturnData other than -1. isMemorySecondSort is evaluated
            // only after that test passes, and it fills the order-field sets as a side effect.
            if (queryBuilder.getMaxReturnData() != -1 && isMemorySecondSort()) {
                return getData0();
            } else {
                return defaultGetData();
            }
        }
        catch (ORMException e) {
            logger.error(e);
            // Too many "in" parameters becomes a message asking the user to narrow the query. Any
            // other ORM error carries its own message into a generic query-error text.
            if (e.getErrorCode() == ORMException.excessiveInParameters) {
                throw new KDBizException(e.getErrorCode(), ResManager.loadKDString("查询数据范围过大，请尝试缩小查询范围。",
                        "LimitInSize_0", "bos-dao"));
            } else {
                throw new KDBizException(new ErrorCode("ORMException", ResManager.loadKDString(
                        "查询出错：%s，请联系管理员。", "ORMQueryError_0", "bos-dao", e.getMessage())));
            }
        } catch (KDException e) {
            // Each of the three codes below is mapped to its own localized business message,
            // keeping the original error code.
            if (e.getErrorCode() == BosErrorCode.sQLRWTimeOut) {
                throw new KDBizException(e.getErrorCode(),
                        ResManager.loadKDString("查询超时，请尝试缩小查询范围。", "SqlQuery_0", "bos-dao"));
            }
            if (e.getErrorCode() == XDBErrorCode.exceedShardingTableQueryLimit) {
                throw new KDBizException(e.getErrorCode(),
                        ResManager.loadKDString("查询数据范围过大，请尝试缩小查询范围。", "SqlQuery_1", "bos-dao"));
            }
            if (e.getErrorCode() == BosErrorCode.tableNotDefined) {
                throw new KDBizException(e.getErrorCode(),
                        ResManager.loadKDString("没有维护实体属性中的表名，不能预览。", "SqlQuery_2", "bos-dao"));
            }
            throw e;
        }
    }
    
    /**
     * Returns true only when the order-by can be split into header terms and entry terms, and the
     * alphabetically first header term's field equals the header primary key, compared without
     * case. Example: "id desc,entryentity.qty asc", with entryentity an EntryProp, yields header
     * {"id desc"} and entry {"entryentity.qty asc"}, so the result is true.
     */
    private boolean isMemorySecondSort() {
        // QueryEntityType不走内存排序分页
        if((queryBuilder.getEntityType() instanceof QueryEntityType)){
            return false;
        }
        // Only the exact string "false" disables the feature. Values such as "FALSE" or "no" leave
        // it on.
        if (!"false".equals(System.getProperty(entrySecondSortEnable, defaultEntrySecondSortValue))) {
            // parseOrderBy returns early, leaving both sets empty, when the first term is not the
            // primary key. The emptiness checks below then give false.
            parseOrderBy();
            return !hederOrderFields.isEmpty() && !entryOrderFields.isEmpty()
                    && getHeadPkField().equalsIgnoreCase(hederOrderFields.first().split(" ")[0]);
        }
        return false;
    }

    /**
     * Reads the cache state, derives a DB window from it, and dispatches to one of three builders:
     * fully cached, partly cached, or uncached.
     */
    private DynamicObjectCollection getData0() {
        CacheInfo cacheInfo = getCacheInfo();
        QueryInfo queryInfo = getQueryInfo(cacheInfo);
        // 缓存的pageSize不等于请求的时候重新计算
        if (cacheInfo.pageSize != 0 && cacheInfo.pageSize != queryBuilder.getLimit()) {
            // A cached dataset built for a different page size is invalid. The page row cache for
            // this page id is cleared, and state and window are read again.
            if (StringUtils.isNotEmpty(cacheInfo.dataCacheId)) {
                PageRowCacheUtils.clearPageRowcache(PageRowCacheUtils.getPageId());
            }
            cacheInfo = getCacheInfo();
            queryInfo = getQueryInfo(cacheInfo);
        } 
        if (queryInfo.isCacheContainAll) {
            return getResultAllInCache(cacheInfo, queryInfo);
        } else {
            cacheInfo.pageSize = queryBuilder.getLimit();
            if (queryInfo.cacheContainRange != null) {
                return getResultCacheCotain(cacheInfo, queryInfo);
            } else {
                return getResultNoCache(cacheInfo, queryInfo);
            }
        }
    }
    
    /**
     * Path used when memory sorting does not apply. The selection is widened with the order-by
     * fields, queried, then projected back to the caller's fields. The dataset is closed in the
     * finally block whatever happens.
     */
    private DynamicObjectCollection defaultGetData() {
        ORM orm = ORM.create();
        orm.setDataEntityType(queryBuilder.getEntityName(), queryBuilder.getEntityType());
        DataSet ds = null;
        try {
            String selectFields = this.getSelectFields();
            // Compares the caller's fields with the widened set. needSelect is true when ordering
            // added a field the caller did not ask for.
            String[] oldFields = queryBuilder.getSelectFields().split(",");
            String[] newFields = selectFields.split(",");
            boolean needSelect = this.needSelect(oldFields, newFields);
            if (queryBuilder.getEntityType() instanceof QueryEntityType) {
                QueryEntityType qet = (QueryEntityType)queryBuilder.getEntityType();
                // Query entity types build their own dataset from the caller's original fields and
                // skip the widening.
                ds = qet.getQueryDataSet(queryBuilder, queryBuilder.getSelectFields(), true);
            } else if (needSelect && Boolean.parseBoolean(System.getProperty(packageDataModel, defaultEntrySecondSortValue))) {
                ds = getDistinctRows(selectFields, oldFields);
            } else {
                ds = orm.queryDataSet(this.getClass().getName(), queryBuilder.getEntityName(), selectFields,
                        queryBuilder.getFilters(), queryBuilder.isNeedResum() ? "" : queryBuilder.getOrderBys(),
                        queryBuilder.getStart(), queryBuilder.getLimit(), WithEntityEntryDistinctable.get());
                if (needSelect) {
                    // A distinct projection is used only when every added field sits under an
                    // entry, sub-entry or multi-basedata object, because such fields multiply
                    // header rows that become identical once those columns are dropped.
                    boolean distinct = this.needDistinct(queryBuilder.getEntityName(), oldFields, newFields);
                    ds = ds.select(distinct, oldFields);
                }
            }
            // Row meta is read before getRowsResult, which closes ds in its own finally.
            RowMeta rowMeta = ds.getRowMeta();
            RowsResult rowsResult = this.getRowsResult(ds);
            DynamicObjectCollection collection = null;
            if (queryBuilder.isNeedResum()) {
                collection = new DynamicObjectCollection(queryBuilder.getReturnEntityType(), null);
            } else {
                collection = getDynamicCollection(rowsResult.getDealRows(), null, rowMeta, queryBuilder);
            }
            this.setQueryResult(collection, 0, 0, queryBuilder, rowsResult.getSummaryResults());
            return collection;
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
    }

    /**
     * Pages over joined header/entry rows while counting only distinct identity keys, which are
     * the concatenated values of "id" and "*.id" columns. Rows are collected by addRows into
     * memory and returned as a fresh dataset.
     */
    private DataSet getDistinctRows(String selectFields, String[] oldFields) {
        String orderBys = this.queryBuilder.getOrderBys();
        if (StringUtils.isEmpty(orderBys)) {
            // With no order-by, sorting by primary key descending gives the repeated offset
            // queries in addRows one fixed order.
            orderBys = this.queryBuilder.getEntityType().getPrimaryKey().getName() + " desc";
        } else {
            // contains is a substring test, so any term whose text includes the primary key name
            // counts as already ordering by it.
            if (!orderBys.contains(this.queryBuilder.getEntityType().getPrimaryKey().getName())
                    && Boolean.parseBoolean(System.getProperty(autoAddOrder, "false"))) {
                // 增加主键默认排序
                orderBys += "," + this.queryBuilder.getEntityType().getPrimaryKey().getName() + " desc";
            }
        }

        int start = this.queryBuilder.getStart();
        if (start < 0){
            start = 0;
            logger.warn("SqlQuery start:" + start + ",limit:"
                    + this.queryBuilder.getLimit() + "maxReturnData:"
                    + this.queryBuilder.getMaxReturnData());
        }
        // Caps the number of rows wanted so the page never runs past maxReturnData (see
        // getQueryLimit).
        int queryLimit = this.getQueryLimit(start, this.queryBuilder.getLimit(),
                this.queryBuilder.getMaxReturnData());

        // Keys seen so far, built by concatenating the entityIds column values of each row. It is
        // shared across all recursive addRows calls so duplicates are skipped globally.
        Set<String> trieTree = new HashSet<>(16);
        List<Object[]> rows = new ArrayList<>(10);
        List<String> entityIds = new ArrayList<>();
        // Only the caller's original fields are scanned, so the identity key uses ids that survive
        // the projection in addRows.
        this.getEntityIds(this.queryBuilder.getSelectFields(), entityIds);

        String cacheKey = PageRowCacheUtils.getCacheKey();
        Map<String, String> allCachemap = this.getCacheMap(cacheKey);
        String prefix = this.getCachePrefixKey();
        // addRows may have stored a raw row offset for this distinct start. When it is present,
        // scanning resumes there with nothing left to skip.
        String cacheStart = allCachemap.get(prefix + MIDDLE + "BILLLIST_distance" + "_" +start);
        // 缓存的本页查询起始位置,如果不为空,则从该位置直接开始取数
        int finalstart = 0;
        // 默认值为本次查询的表头起始位置
        int distance = start;
        if (cacheStart != null) {
            // If the stored text does not parse, finalstart stays 0 and distance stays start, so
            // the scan starts over from the first row.
            try {
                finalstart = Integer.parseInt(cacheStart);
                // distance赋值为0,表示已获取到查询起始位置,可直接取数
                distance = 0;
            } catch (NumberFormatException numberFormatException) {
                logger.info("sqlquery getDistinctRows fetch finalstart value error");
            }
        }
        // The first call gets depth 0. rows is filled in place, and the returned dataset is used
        // only for its row meta.
        DataSet ds = this.addRows(orderBys, true, trieTree, selectFields, oldFields, rows, finalstart, distance, start, queryLimit, 0, entityIds);
        trieTree.clear();
        // The collected rows already match the projected meta, because addRows is called with
        // reSelect true.
        return Algo.create("SqlQuery").createDataSet(rows.iterator(), ds.getRowMeta());
    }

    /**
     * Appends to entityIds every field that is exactly "id" or ends with ".id". Order follows the
     * select list, which keeps concatenated keys comparable between rows.
     */
    private void getEntityIds(String selectFields, List<String> entityIds) {
        for (String s : selectFields.split(",")) {
            if ("id".equals(s) || s.endsWith(".id")) {
                entityIds.add(s);
            }
        }
    }

    /**
     * 递归方式获取表头表体分页连接查询的数据
     * @param orderBys 排序字段
     * @param reSelect 是否需要过滤字段
     * @param trieTree 已取到的数据的唯一索引（各主键值拼接）
     * @param selectFields 查询字段
     * @param oldFields 应该查询出的字段
     * @param rows 已取到的需要返回的数据
     * @param start 本次查询开始位置
     * @param distance 还需跳过的不重复数据条数
     * @param origin 第一次进入方法时的distance
     * @param count 想要查询的数据条数
     * @param depth 递归深度
     * @param entityIds 实体主键字段（包括表头的id和所有分录的id）
     * @return 第一次查询的数据集
     */
    private DataSet addRows(String orderBys, boolean reSelect, Set<String> trieTree, String selectFields,
            String[] oldFields, List<Object[]> rows, long start, int distance, int origin,
            int count, int depth, List<String> entityIds) {
        depth++;
        // 防止递归哪里不对,陷入死递归
        if (depth > 20) {
            throw new KDBizException(
                    ResManager.loadKDString("查询超时，请尝试缩小查询范围.", "SqlQuery_3", "bos-dao"));
        }
        
        // 按已取到的比例估算本次需要查询的条数
        long limit;
        if (distance == 0) {
            // The size of the next DB read is estimated from what earlier reads gave. Collecting,
            // with count 20 and 5 rows so far: 20*(20/5+1)=100. Skipping, with origin 100 and
            // distance 60 (40 skipped): 100*(100/40)=200, using integer division. Nothing skipped
            // yet reads origin rows.
            limit = rows.size() == 0 ? count : (long)count * (count / rows.size() + 1);
        } else {
            limit = (origin - distance == 0) ? origin : (long)origin * (origin / (origin - distance));
        }
        if (limit >= Integer.MAX_VALUE) {
            limit = Integer.MAX_VALUE;
        }
        DataSet ds = queryDataSet(selectFields, queryBuilder.getFilters(),
                queryBuilder.isNeedResum() ? "" : orderBys, (int)start, (int)limit);
        if (reSelect) {
            DataSet queried = ds;
            ds = ds.select(false, oldFields);
            queried.close();
        }
        // Counts raw rows read in this round, duplicates included. When the page is full, the
        // first row of a record not on it ends the loop, and its raw offset start+flag-1 is
        // cached for reuse as the next page's start.
        int flag = 0;
        boolean nextFound = false;
        while (ds.hasNext()) {
            flag++;
            Row row = ds.next();
            StringBuilder sb = new StringBuilder();
            entityIds.forEach(s -> sb.append(row.get(s)));
            //说明还没找到第一条起始数据
            if (distance != 0) {
                boolean unique = trieTree.add(sb.toString());
                if (unique) {
                    distance--;
                }
            } else if (count == rows.size()) {
                if (!trieTree.contains(sb.toString())) {
                    nextFound = true;
                    break;
                }
            } else {
                //已经找到第一条起始数据,开始获取需要的数据
                boolean unique = trieTree.add(sb.toString());
                if (unique) {
                    // The row is persisted before it is kept, since the Row object is tied to the
                    // dataset iteration.
                    rows.add(((AbstractRow)row).persist().values());
                }
            }
        }
        // The kept rows are persisted, so the dataset is closed here; its row meta still answers.
        ds.close();
        //递归的退出条件: 1.查询不到数据 2.查询的条数超过了上限 3.所需数据已取到
        if (flag == 0 || limit == Integer.MAX_VALUE || start + limit > Integer.MAX_VALUE) {
            return ds;
        } else if (distance <= 0 && count - rows.size() <= 0) {
            //成功找到起始点,缓存下本次查询的起始偏移位置
            if (nextFound) {
                String cacheKey = PageRowCacheUtils.getCacheKey();
                Map<String, String> allCachemap = this.getCacheMap(cacheKey);
                String prefix = this.getCachePrefixKey();
                allCachemap.put(prefix + MIDDLE + "BILLLIST_distance" + "_" + (origin + count), String.valueOf(start + flag - 1));
                this.cacheMap(cacheKey, allCachemap);
            }
            return ds;
        } else {
            // Continues at the next raw offset, carrying the remaining distance and the shared
            // rows and key set. Its returned dataset is ignored.
            this.addRows(orderBys, reSelect, trieTree, selectFields, oldFields, rows, start + limit, distance, origin, count, depth, entityIds);
        }
        return ds;
    }

    //获取缓存键前缀
    private static String getCachePrefixKey() {
        String controlKey = PageRowCacheUtils.getControlKey();
        return StringUtil.isEmpty(controlKey) ? "" : controlKey;
    }

    /**
     * Runs the ORM query, first letting convertToSubquery replace the filters with a header-id
     * "in" filter when that applies. The id pre-query uses the builder's own order-by, while the
     * main query uses the orderBys passed in.
     */
    private DataSet queryDataSet(String selectFields, QFilter[] filters, String orderBys, int from, int length) {
        SubqueryInfo subqueryInfo = convertToSubquery(selectFields, filters, queryBuilder.getOrderBys(), from, length);
        ORM orm = ORM.create();
        orm.setDataEntityType(queryBuilder.getEntityName(), queryBuilder.getEntityType());
        // When ids were collected with paging already applied, the id list holds exactly the page,
        // so the main query drops offset and limit.
        if (subqueryInfo.hasConvertToInId) {
            from = 0;
            length = -1;
        }
        DataSet ds = orm.queryDataSet(this.getClass().getName(), queryBuilder.getEntityName(), selectFields,
                subqueryInfo.qFilters, orderBys, from, length, WithEntityEntryDistinctable.get());
        if (subqueryInfo.autoRelease != null) {
            // The listener ties the temporary resources from optInFilter to the dataset's
            // lifetime; they are released when the dataset closes.
            ds.addListener(new DataSet.Listener() {
                @Override
                public void beforeClosed() {
                    subqueryInfo.autoRelease.close();
                }
            });
        }
        return ds;
    }

    // 将分录过滤条件转换为表头主键的in条件
    private SubqueryInfo convertToSubquery(String selectFields, QFilter[] filters, String orderBys, int start, int limit) {
        SubqueryInfo subqueryInfo = new SubqueryInfo();
        if (! isNeedConvertToSubquery(subqueryInfo, selectFields, filters, orderBys)) {
            subqueryInfo.qFilters = filters;
            return subqueryInfo;
        }
        // The header key is addressed by the literal field name "id" in both forms.
        String selectPKName = "id";
        if (Boolean.parseBoolean(System.getProperty(convertToSubqueryFormSameDB, "false"))) {
            String rootEntityName = queryBuilder.getEntityName();
            MultiQuery multiQuery = ORM.create().$createMultiQuery(rootEntityName, selectPKName, filters);
            QueryTreeNode root = QueryTreeNode.create(multiQuery.getQueries());
            PrepareJoinDB.prepare(root);
            QueryUtils.joinInSameDatabase(root);
            // The subquery is used only if joining in the same database reduced the query tree to
            // a single leaf. Otherwise control falls through to the cross-database form.
            if (root.isLeaf()) {
                AutoRelease autoRelease = root.getQuery().optInFilter();
                root.getQuery().removeInnerField(true, true);
                Object[] params = root.getQuery().getQueryParameter().getParams();
                String sql = root.getQuery().getSql();
                QParameter qParameter = new QParameter(sql, params);
                QFilter qFilter = new QFilter(selectPKName,"in", qParameter);
                subqueryInfo.qFilters = qFilter.toArray();
                subqueryInfo.autoRelease = autoRelease;
                return subqueryInfo;
            }
        }
        if (Boolean.parseBoolean(System.getProperty(convertToSubqueryFormCrossDB, "true"))) {
            // The order-by fields are selected next to the id so the paged id query can order by
            // them.
            Set<String> selectFieldSet = orderByToSet(orderBys);
            selectFieldSet.add(selectPKName);
            String selectFieldStr = Joiner.on(',').join(selectFieldSet);
            DataSet ds = ORM.create().queryDataSet(this.getClass().getName(), queryBuilder.getEntityName(), selectFieldStr,
                    filters, orderBys, start, limit, WithEntityEntryDistinctable.get());
            // 主键数量超过HugeInConfig.inMaxSize()时报错
            List<Long> ids = new ArrayList<>(100);
            int count = 0;
            while (ds.hasNext()) {
                Row row = ds.next();
                ids.add(row.getLong(selectPKName));
                count ++ ;
                // The loop stops as soon as the count passes HugeInConfig.inMaxSize() and throws
                // the sharding-limit error, closing the dataset first.
                if (count > HugeInConfig.inMaxSize()) {
                    ds.close();
                    throw new KDBizException(XDBErrorCode.exceedShardingTableQueryLimit,
                            ResManager.loadKDString("查询数据范围过大，请尝试缩小查询范围。", "SqlQuery_1", "bos-dao"));
                }
            }
            ds.close();
            // The "in" list replaces every original filter, since the ids were already chosen
            // under those filters.
            QFilter qFilter = new QFilter(selectPKName,"in", ids);
            subqueryInfo.qFilters = qFilter.toArray();
            subqueryInfo.hasConvertToInId = true;
            return subqueryInfo;
        }
        subqueryInfo.qFilters = filters;
        return subqueryInfo;
    }
    
    /**
     * True only when the master switch is on, the entity routes to Postgres, every selected field
     * is a plain header field, and some filter (nested ones included) references a path whose
     * parent object is an EntryProp on the main entity.
     */
    private boolean isNeedConvertToSubquery(SubqueryInfo subqueryInfo, String selectFields, QFilter[] filters, String orderBys){
        if (!Boolean.parseBoolean(System.getProperty(convertToSubquery, "false"))) {
            return false;
        }
        String dbRoute = queryBuilder.getEntityType().getDBRouteKey();
        DBType dbType = ORMUtil.getDBType(dbRoute);
        if (dbType != DBType.Postgres) {
            return false;
        }
        String rootEntityName = queryBuilder.getEntityName();
        // The cast assumes a MainEntityType; getData0 and defaultGetData route QueryEntityType
        // elsewhere before reaching here.
        MainEntityType mainEntityType = (MainEntityType) queryBuilder.getEntityType();
        Set<String> selectFieldSet = selectFieldsToSet(selectFields);
        for(String field : selectFieldSet){
            // A selected field with any parent object, meaning a dotted path after the root
            // prefix, rules the conversion out.
            List<String> allParentObjectNames = getAllParentObjectNames(field);
            if(!allParentObjectNames.isEmpty()){
                return false;
            }
        }
        
        List<QFilter> allFilters = new ArrayList<>(16);
        for (QFilter filter : filters) {
            if (filter != null) {
                allFilters.add(filter);
                // Nested filters are added as well, so an entry condition hidden inside an OR or
                // AND branch still counts.
                List<QFilter.QFilterNest> nests = filter.getNests(true);
                if (nests != null) {
                    for (QFilter.QFilterNest nest : nests) {
                        QFilter nestFilter = nest.getFilter();
                        if (nestFilter != null) {
                            allFilters.add(nestFilter);
                        }
                    }
                }
            }
        }
        Set<String> allEntityNameSet = new HashSet<>(8);
        for (QFilter filter : allFilters) {
            for (String field : filter.getProperties()) {
                allEntityNameSet.addAll(getAllParentObjectNames(field));
            }
        }
        for (String entityName : allEntityNameSet) {
            if (mainEntityType.findProperty(entityName) instanceof EntryProp) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Strips the root entity prefix, then returns each ancestor path, longest first. Example:
     * "entryentity.subentry.qty" gives ["entryentity.subentry", "entryentity"]; a plain field
     * gives an empty list.
     */
    private List<String> getAllParentObjectNames(String field){
        String rootEntityName = queryBuilder.getEntityName();
        if (field.startsWith(rootEntityName + ".")) {
            field = field.substring((rootEntityName + ".").length());
        }
        List<String> list = new ArrayList<>(1);
        while(field.contains(".")){
            int index = field.lastIndexOf(".");
            field = field.substring(0, index);
            list.add(field);
        }
        return list;
    }

    /**
     * Limits the row count to maxReturnData when that is positive. Example: max 50, limit 100
     * gives 50. Max 100, start 90, limit 20 gives 10. A max of zero or below leaves limit
     * unchanged.
     */
    private int getQueryLimit(int start, int limit, int maxReturnData) {
        if (maxReturnData > 0) {
            if (maxReturnData < limit) {
                limit = maxReturnData;
            } else {
                if (start + limit > maxReturnData) {
                    limit = maxReturnData - start;
                }
            }
        }
        return limit;
    }

    /**
     * Linear scan of rows comparing the first columnCount columns by equals. Two nulls count as a
     * match and an empty list gives false. Cost is rows times columns per call.
     */
    public boolean contains(List<Object[]> rows, Row row, int columnCount) {
        if (rows.size() == 0) {
            return false;
        }
        boolean contains = false;
        for (Object[] obj : rows) {
            boolean matches = true;
            for (int i = 0; i < columnCount; i++) {
                if (obj[i] == null) {
                    if (row.get(i) != null) {
                        matches = false;
                        break;
                    }
                } else if (!obj[i].equals(row.get(i))) {
                    matches = false;
                    break;
                }
            }
            if (matches) {
                contains = true;
                break;
            }
        }
        return contains;
    }

    /**
     * When distinct is set, keeps only the order-by terms whose field survives in oldFields and
     * sorts ds in memory by them. Terms naming dropped columns cannot be sorted on after
     * projection.
     */
    private DataSet sortDataSet(String[] oldFields, boolean distinct, DataSet ds) {
        String orderBys =  queryBuilder.getOrderBys();
        List<String> fields = Arrays.asList(oldFields);
        List<String> newOrderBy = new ArrayList<String>();
        if (distinct && orderBys != null && orderBys.length() > 0 ) {
            String[] split = orderBys.split(",");
            for (String order : split) {
                String[] s = order.split(" ");
                if (fields.contains(s[0])) {
                    newOrderBy.add(order);
                }
            }
            if (newOrderBy != null && newOrderBy.size() > 0) {
                ds = ds.orderBy(newOrderBy.toArray(new String[newOrderBy.size()]));
            }
        }
        return ds;
    }

    /**
     * Looks at fields present in the widened list but not in the original. Returns false as soon
     * as one of them is not under an entry, sub-entry or multi-basedata object, and true
     * otherwise, including when nothing was added.
     */
    private boolean needDistinct(String entityName, String[] oldFields, String[] newFields) {
        List<String> oldFieldsList = this.toList(oldFields);
        List<String> newFieldsList = this.toList(newFields);
        newFieldsList.removeAll(oldFieldsList);
        if (!CollectionUtils.isEmpty(newFieldsList)) {
            for (String field : newFieldsList) {
                if (!isEntryOrSubEntry(entityName, field)) {
                    return false;
                }
            }
        }
        return true;
    }

    private List<String> toList(String[] fields) {
        List<String> list = new ArrayList<>(fields.length);
        for (String field : fields) {
            list.add(field);
        }
        return list;
    }

    /**
     * Prefixes the entity name if absent, then walks ancestors from nearest to root. Example:
     * "bill.entry.qty" checks "bill.entry", then "bill", then stops with false when no dot
     * remains.
     */
    private boolean isEntryOrSubEntry(String entityName, String fieldName) {
        if (!fieldName.startsWith(entityName + ".")) {
            fieldName = entityName + "." + fieldName;
        }
        int i = -1;
        while (true) {
            i = fieldName.lastIndexOf(".");
            if (i < 0) {
                return false;
            }
            String fullObjectName = fieldName.substring(0, i);
            IDataEntityType iDataEntityType = ORMConfiguration.innerGetDataEntityType(fullObjectName, new HashMap<>());
            if (ORMConfiguration.isSubEntityType(iDataEntityType) || ORMConfiguration.isEntryEntityType(iDataEntityType)
                    || ORMConfiguration.isMulBasedata(iDataEntityType)) {
                return true;
            }
            fieldName = fullObjectName;
        }
    }

    /**
     * True when at least one widened field is missing from the original selection. The set makes
     * each lookup constant time.
     */
    private boolean needSelect(String[] oldSelectFields, String[] newSelectFidlds) {
    	Set<String> oldFieldSet = new HashSet<>(oldSelectFields.length);
    	for(String field : oldSelectFields) {
    		oldFieldSet.add(field);
    	}
    	for(String newField : newSelectFidlds) {
    		if(!oldFieldSet.contains(newField)) {
    			return true;
    		}
    	}
        return false;
    }

    /**
     * Delegates to the inherited overload and always closes ds, even when the delegate throws.
     */
    private RowsResult getRowsResult(DataSet ds){
        try{
            return getRowsResult(ds, queryBuilder);
        }finally{
            ds.close();
        }
    }

    /**
     * Returns the caller's fields plus each order-by field name, lowercased and with its direction
     * dropped. A HashSet removes duplicates, so the joined order is arbitrary and callers compare
     * membership only.
     */
    private String getSelectFields() {
        Set<String> selectFieldSet = new HashSet<String>(16);
        for (String field : queryBuilder.getSelectFields().split(",")) {
            selectFieldSet.add(field);
        }
        String orderByStr = this.queryBuilder.getOrderBys();
        if (!StringUtil.isEmpty(orderByStr)) {
            String[] orderFields = orderByStr.trim().split(",");
            for (String orderField : orderFields) {
                selectFieldSet.add(orderField.trim().split(" ")[0].toLowerCase());
            }
        }
        return Joiner.on(',').join(selectFieldSet);
    }

    /**
     * No usable cache. The window is queried in header order, sorted in memory by the full
     * order-by, and the page slice is cut by absolute index. Header ids split at either page edge
     * are then rebuilt from their complete rows.
     */
    private DynamicObjectCollection getResultNoCache(CacheInfo cacheInfo, QueryInfo queryInfo) {
        DataSet dataSet = getDataSetOrderByHeader(queryInfo.queryStartIndex, queryInfo.queryLimit);
        // The copy is sorted and consumed here. The original dataSet is left for asynCacheData to
        // drain and close later, or closed unread while a cache build runs.
        DataSet dataSetCopy = dataSet.copy();
        RowMeta rowMeta = dataSetCopy.getRowMeta();
        int pageStartIndex = queryBuilder.getStart();
        int pageLimit = queryBuilder.getLimit();
        // Inclusive end index. Example: start 40, limit 20 gives 59.
        int pageEndIndex = pageStartIndex + pageLimit - 1;
        String headPkField = getHeadPkField();
        Object firstId = null;
        Object lastId = null;
        boolean firstIdNeedQuery = false;
        // Assumed true until a row with a different header id follows the page's last row, which
        // shows that id is complete inside the window.
        boolean lastIdNeedQuery = true;
        List<Row> pageRows = new ArrayList<>(pageLimit);
        int indexFlag = 0;
        dataSetCopy = dataSetCopy.orderBy(queryBuilder.getOrderBys().split(","));
        while (dataSetCopy.hasNext()) {
            Row row = RowUtil.persist(dataSetCopy.next());
            if (indexFlag == 0) {
                firstId = row.get(headPkField);
            }
            int rowQueryIndex = queryInfo.queryStartIndex + indexFlag;
            if (rowQueryIndex >= pageStartIndex && rowQueryIndex <= pageEndIndex) {
                pageRows.add(row);
                // When the page's first row belongs to the window's first header id, the window
                // may have begun partway through that id's rows, so the rows before it are
                // unknown.
                if (rowQueryIndex == pageStartIndex && firstId != null) {
                    if (firstId.equals(row.get(headPkField))) {
                        firstIdNeedQuery = true;
                    }
                }
                if (rowQueryIndex == pageEndIndex) {
                    lastId = row.get(headPkField);
                    // Reads ahead past the page end only to learn whether lastId continues. Those
                    // extra rows are not added to the page.
                    while (dataSetCopy.hasNext()) {
                        Row lastRow = RowUtil.persist(dataSetCopy.next());
                        if (!lastId.equals(lastRow.get(headPkField))) {
                            lastIdNeedQuery = false;
                            break;
                        }
                    }
                    break;
                }
            }
            indexFlag = indexFlag + 1;
        }
        // A window starting at 0 cannot have cut the first id, so the refetch is skipped.
        if (firstIdNeedQuery && queryInfo.queryStartIndex > 0) {
            int pageFirstIdSize = 0;
            Iterator<Row> itr = pageRows.iterator();
            while (itr.hasNext()) {
                Row row = itr.next();
                if (firstId != null && firstId.equals(row.get(headPkField))) {
                    itr.remove();
                    pageFirstIdSize += 1;
                }
            }
            // The queue keeps only the last pageFirstIdSize rows of the full id, which are the
            // tail that belongs at the page start. Example: id 7 has 10 entry rows and the page
            // held 3, so rows 8 to 10 are kept and placed ahead of the other page rows.
            EvictingQueue<Row> queue = EvictingQueue.create(pageFirstIdSize);
            DataSet firstIdDs = null;
            try {                
                firstIdDs = getDataSetByIDs(new Object[]{firstId});
                // This refetch is sorted by the entry order terms only, since every row shares the
                // same header id.
                firstIdDs = firstIdDs.orderBy(entryOrderFields.toArray(new String[0]));
                for (Row row : firstIdDs) {
                    queue.add(RowUtil.persist(row));
                }
            } finally {
                if (firstIdDs != null) {
                    firstIdDs.close();
                }
            }            
            List<Row> pageFirstIdList = new ArrayList<>(pageFirstIdSize);
            for (Iterator<Row> iterator = queue.iterator(); iterator.hasNext();) {
                Row row = iterator.next();
                pageFirstIdList.add(row);
            }
            pageFirstIdList.addAll(pageRows);
            pageRows = pageFirstIdList;
        }
        // Drops the page's rows for the last id and refills the same count from the start of that
        // id's full, sorted rows. The page then shows its leading entries even if the window ended
        // mid-id.
        if (lastId != null && lastIdNeedQuery) {
            int pageLastIdSize = 0;
            Iterator<Row> itr = pageRows.iterator();
            while (itr.hasNext()) {
                Row row = itr.next();
                if (lastId.equals(row.get(headPkField))) {
                    itr.remove();
                    pageLastIdSize += 1;
                }
            }
            DataSet lastIdDs = null;
            try {                
                lastIdDs = getDataSetByIDs(new Object[]{lastId});
                lastIdDs = lastIdDs.orderBy(queryBuilder.getOrderBys().split(","));
                for (int i = 0; i < pageLastIdSize; i++) {
                    if (lastIdDs.hasNext()) {
                        Row lastRow = RowUtil.persist(lastIdDs.next());
                        pageRows.add(lastRow);
                    }
                }
            } finally {
                if (lastIdDs != null) {
                    lastIdDs.close();
                }
            }
        }
        // A build already marked "run" is not started again. For "nocache" or "end", the whole
        // window is handed over for caching.
        if (!"run".equals(cacheInfo.cacheState)) {
            asynCacheData(cacheInfo, queryInfo, dataSet);
        } else {
            dataSet.close();
        }
        dataSetCopy.close();
        RowsResult rowsResult = this.getRowsResult(pageRows, rowMeta);
        DynamicObjectCollection collection = null;
        if (queryBuilder.isNeedResum()) {
            collection = new DynamicObjectCollection(queryBuilder.getReturnEntityType(), null);
        } else {
            collection = getDynamicCollection(rowsResult.getDealRows(), null, rowMeta, queryBuilder);
        }
        this.setQueryResult(collection, 0, 0, queryBuilder, rowsResult.getSummaryResults());
        return collection;
    }

    /**
     * Drains the dataset into persisted rows on the request thread and closes it, then hands the
     * rows to a SqlRunner run through es, wrapped by ThreadLifeCycleManager, along with the current
     * RequestContext.
     */
    private void asynCacheData(CacheInfo cacheInfo, QueryInfo queryInfo, DataSet dataSet){
        RowMeta rowMeta = dataSet.getRowMeta();
        List<Row> rows = new ArrayList<Row>(8);
        while (dataSet.hasNext()) {
            rows.add(RowUtil.persist(dataSet.next()));
        }
        dataSet.close();
        es.execute(
                ThreadLifeCycleManager.wrapRunnable(
                        new SqlRunner(RequestContext.get(), queryBuilder, cacheInfo, queryInfo, rowMeta, rows)
                )
        );
    }

    /**
     * The page overlaps the cache. Cached rows cover one end of the page, and the DB window, which
     * getQueryInfo placed next to the cached range, supplies the other end. The page size is
     * reduced to the number of rows still needed from the DB.
     */
    private DynamicObjectCollection getResultCacheCotain(CacheInfo cacheInfo, QueryInfo queryInfo) {
        DataSet dataSet = getDataSetOrderByHeader(queryInfo.queryStartIndex, queryInfo.queryLimit);
        RowMeta rowMeta = dataSet.getRowMeta();
        DataSet dataSetCopy = dataSet.copy();
        dataSetCopy = dataSetCopy.orderBy(queryBuilder.getOrderBys().split(","));
        int pageStartIndex = queryBuilder.getStart();
        int pageLimit = queryBuilder.getLimit();
        String headPkField = getHeadPkField();
        int startContainIndex = queryInfo.cacheContainRange.lowerEndpoint();
        int endContainIndex = queryInfo.cacheContainRange.upperEndpoint();
        int cotianLimit = endContainIndex - startContainIndex + 1;
        pageLimit = pageLimit - cotianLimit;
        List<Row> pageRows = new ArrayList<>(queryBuilder.getLimit());
        CachedDataSet cds = Algo.getCacheDataSet(cacheInfo.dataCacheId);
        // Cache offsets are relative to the cached start. Example: cache starts at 100 and overlap
        // starts at 120, so 20 rows are skipped.
        List<Row> rows = cds.getList(startContainIndex - cacheInfo.startIndex, cotianLimit);
        // The cache holds the page's head. The DB window starts right after the cached range, so
        // its first pageLimit sorted rows follow, with the same last-id completion as
        // getResultNoCache.
        if (startContainIndex == pageStartIndex) {
            pageRows.addAll(rows);
            pageStartIndex = endContainIndex + 1;
            boolean pageLastIdNeedQuery = true;
            Object pageLastId = null;
            for (int i = 0; i < pageLimit; i++) {
                if (dataSetCopy.hasNext()) {
                    Row row = RowUtil.persist(dataSetCopy.next());
                    pageRows.add(row);
                    if (i == pageLimit - 1) {
                        pageLastId = row.get(headPkField);
                        while (dataSetCopy.hasNext()) {
                            Row nextRow = RowUtil.persist(dataSetCopy.next());
                            if (!pageLastId.equals(nextRow.get(headPkField))) {
                                pageLastIdNeedQuery = false;
                                break;
                            }
                        }
                        break;
                    }
                }
            }
            if (pageLastId != null && pageLastIdNeedQuery) {
                Iterator<Row> itr = pageRows.iterator();
                int pageLastIdSize = 0;
                while (itr.hasNext()) {
                    Row row = itr.next();
                    if (pageLastId.equals(row.get(headPkField))) {
                        itr.remove();
                        pageLastIdSize += 1;
                    }
                }
                DataSet lastIdDs = null;
                try {                   
                    lastIdDs = getDataSetByIDs(new Object[]{pageLastId});
                    lastIdDs = lastIdDs.orderBy(queryBuilder.getOrderBys().split(","));
                    for (int i = 0; i < pageLastIdSize; i++) {
                        if (lastIdDs.hasNext()) {
                            Row lastRow = RowUtil.persist(lastIdDs.next());
                            pageRows.add(lastRow);
                        }
                    }
                } finally {
                    if (lastIdDs != null) {
                        lastIdDs.close();
                    }
                }
            }
        } else {
            if (queryInfo.queryStartIndex == 0) {
                // The cache holds the page's tail and the window runs from 0 up to the cached
                // start. Example: page 40-59 and cache from 50 give a window of 50 rows, and
                // limit(40,10) takes rows 40-49.
                dataSetCopy = dataSetCopy.limit(queryInfo.queryLimit - pageLimit, pageLimit);
                for (Row row : dataSetCopy) {
                    pageRows.add(RowUtil.persist(row));
                }
            } else {
                boolean pageFirstIdQuery = false;
                Object pageFirstId = null;
                int pageFirstIdSize = 0;
                int i = 0;
                // Rows from the page start on are kept. Rows of the window's first header id are
                // diverted and counted, because the window may have cut into that id.
                while (dataSetCopy.hasNext()) {
                    Row row = RowUtil.persist(dataSetCopy.next());
                    if (i == 0) {
                        pageFirstId = row.get(headPkField);
                    }
                    if (queryInfo.queryStartIndex + i >= pageStartIndex) {
                        if (pageFirstId != null && pageFirstId.equals(row.get(headPkField))) {
                            pageFirstIdSize += 1;
                            pageFirstIdQuery = true;
                        } else {                    
                            pageRows.add(row);
                        }
                    }
                    i += 1;
                }
                if (pageFirstId != null && pageFirstIdQuery) {
                    DataSet firstIdDs = null;
                    try {
                        firstIdDs = getDataSetByIDs(new Object[]{pageFirstId});
                        firstIdDs = firstIdDs.orderBy(queryBuilder.getOrderBys().split(","));
                        // As in getResultNoCache, the queue keeps that id's last pageFirstIdSize
                        // rows, which are then put in front.
                        EvictingQueue<Row> queue = EvictingQueue.create(pageFirstIdSize);
                        for (Row row : firstIdDs) {
                            queue.add(RowUtil.persist(row));
                        }
                        List<Row> pageFirstIdRows = new ArrayList<>(pageLimit);
                        for (Iterator<Row> iterator = queue.iterator(); iterator.hasNext();) {
                            Row row = iterator.next();
                            pageFirstIdRows.add(row);
                        }
                        pageFirstIdRows.addAll(pageRows);
                        pageRows = pageFirstIdRows;
                    } finally {
                        if (firstIdDs != null) {
                            firstIdDs.close();
                        }
                    }
                }
            }
            // The cached tail always goes after the DB-sourced rows.
            pageRows.addAll(rows);
        }     
        // Unlike getResultNoCache, this path always starts a new cache build, even when one is
        // marked as running.
        asynCacheData(cacheInfo, queryInfo, dataSet);
        dataSetCopy.close();
        RowsResult rowsResult = this.getRowsResult(pageRows, rowMeta);
        DynamicObjectCollection collection = null;
        if (queryBuilder.isNeedResum()) {
            collection = new DynamicObjectCollection(queryBuilder.getReturnEntityType(), null);
        } else {
            collection = getDynamicCollection(rowsResult.getDealRows(), null, rowMeta, queryBuilder);
        }
        this.setQueryResult(collection, 0, 0, queryBuilder, rowsResult.getSummaryResults());
        return collection;
    }

    /**
     * Everything comes from the cached dataset: rows are read at the window offset relative to the
     * cache start, with no DB query.
     */
    private DynamicObjectCollection getResultAllInCache(CacheInfo cacheInfo, QueryInfo queryInfo) {
        CachedDataSet cds = Algo.getCacheDataSet(cacheInfo.dataCacheId);
        RowMeta rowMeta = cds.getRowMeta();
        List<Row> rows = cds.getList(queryInfo.queryStartIndex - cacheInfo.startIndex, queryInfo.queryLimit);
        RowsResult rowsResult = this.getRowsResult(rows, rowMeta);
        DynamicObjectCollection collection = null;
        if (queryBuilder.isNeedResum()) {
            collection = new DynamicObjectCollection(queryBuilder.getReturnEntityType(), null);
        } else {
            collection = getDynamicCollection(rowsResult.getDealRows(), null, rowMeta, queryBuilder);
        }
        this.setQueryResult(collection, 0, 0, queryBuilder, rowsResult.getSummaryResults());
        return collection;
    }

    private String getHeadPkField() {
        return this.queryBuilder.getEntityType().getPrimaryKey().getName();
    }

    /**
     * Loads every row of the given header ids that still satisfies the list filters, with the
     * widened selection. No order is applied, so each caller sorts the result itself.
     */
    private DataSet getDataSetByIDs(Object[] ids) {
        String headPkField = getHeadPkField();
        QFilter filter = new QFilter(headPkField, "in", ids);
        List<QFilter> qFilters = new ArrayList<QFilter>();
        qFilters.add(filter);
        qFilters.addAll(Arrays.asList(queryBuilder.getFilters()));
        ORM orm = ORM.create();
        orm.setDataEntityType(queryBuilder.getEntityName(), queryBuilder.getEntityType());
        String selectFields = getSelectFields();
        return orm.queryDataSet(this.getClass().getName(), queryBuilder.getEntityName(), selectFields,
                qFilters.toArray(new QFilter[0]), null, -1, WithEntityEntryDistinctable.get());
    }

    /**
     * Works out the DB window from the cache state. "end": if the page is not inside the cache,
     * the window either touches the cached range on the side the page spills over or lies
     * batch-padded next to it. "run": the window is the page with one page before and one after.
     * Anything else: a batch before and a batch after. The flags mark window edges that may cut a
     * header id.
     */
    private QueryInfo getQueryInfo(CacheInfo cacheInfo) {
        QueryInfo queryInfo = new QueryInfo();
        int queryStartIndex = queryBuilder.getStart();
        int queryLimit = queryBuilder.getLimit();
        int batchQuerySize = getBatchQuerySize();
        if ("end".equals(cacheInfo.cacheState)) {
            int queryEndIndex = queryStartIndex + queryLimit - 1;
            if (queryBuilder.getMaxReturnData() > 0) {
                // The page end is clipped to maxReturnData, but not below the start, so the Range
                // built below stays valid.
                if (queryEndIndex + 1 > queryBuilder.getMaxReturnData()) {
                    queryEndIndex = queryBuilder.getMaxReturnData() - 1;
                    if (queryEndIndex < queryStartIndex) {
                        queryEndIndex = queryStartIndex;
                    }
                }
            }
            Range<Integer> cacheRange = Range.closed(cacheInfo.startIndex, cacheInfo.endIndex);
            if (!cacheInfo.cacheContainAllPage && !cacheRange.encloses(Range.closed(queryStartIndex, queryEndIndex))) {
                List<Integer> containIndexs = new ArrayList<Integer>();
                for (int i = queryStartIndex; i <= queryEndIndex; i++) {
                    if (cacheRange.contains(i)) {
                        containIndexs.add(i);
                    }
                }
                if (!containIndexs.isEmpty()) {
                    int startContainIndex = containIndexs.get(0);
                    int endContainIndex = containIndexs.get(containIndexs.size() - 1);
                    // A first contained index equal to the cache start means the page begins
                    // before the cache. The window then runs from up to a batch before the page
                    // start to just before the cache.
                    if (startContainIndex == cacheInfo.startIndex) {
                        queryStartIndex = queryStartIndex - batchQuerySize;
                        if (queryStartIndex <= 0) {
                            queryStartIndex = 0;
                        } else {
                            queryInfo.firstIdNeedQuery = true;
                        }
                        queryLimit = startContainIndex - queryStartIndex;
                    } else {
                        // Otherwise the cache covers the page head, and the window is one batch
                        // starting right after the cached end.
                        queryStartIndex = endContainIndex + 1;
                        queryLimit = batchQuerySize;
                        queryInfo.lastIdNeedQuery = true;
                    }
                    queryInfo.cacheContainRange = Range.closed(startContainIndex, endContainIndex);
                } else {
                    // No overlap and the page lies before the cache. The end edge needs a refetch
                    // only if the padded window does not reach past the cache start.
                    if (queryEndIndex < cacheInfo.startIndex) {
                        queryStartIndex = queryStartIndex - batchQuerySize;
                        if (queryStartIndex <= 0) {
                            queryStartIndex = 0;
                        } else {
                            queryInfo.firstIdNeedQuery = true;
                        }
                        queryLimit = 2 * batchQuerySize + queryLimit;
                        if (queryLimit - 1 + queryStartIndex <= cacheInfo.startIndex) {
                            queryInfo.lastIdNeedQuery = true;
                        }
                    } else {
                        // The page lies after the cache. The padded start is pushed back to
                        // cacheInfo.endIndex+1 so the window never re-reads cached rows.
                        queryStartIndex = queryStartIndex - batchQuerySize;
                        if (queryStartIndex <= cacheInfo.endIndex) {
                            queryStartIndex = cacheInfo.endIndex + 1;
                        } else {
                            queryInfo.firstIdNeedQuery = true;
                        }
                        queryLimit = 2 * batchQuerySize + queryLimit;
                        queryInfo.lastIdNeedQuery = true;
                    }
                }
            } else {
                queryInfo.isCacheContainAll = true;
            }
        } else if ("run".equals(cacheInfo.cacheState)) {
            // Example: start 100, limit 50 gives a window from 50 for 150 rows. A start at or
            // below 0 is clamped to 0, and then the first id needs no refetch.
            queryStartIndex = queryStartIndex - queryLimit;
            if (queryStartIndex <= 0) {
                queryStartIndex = 0;
            } else {
                queryInfo.firstIdNeedQuery = true;
            }
            queryLimit = 3 * queryLimit;
            queryInfo.lastIdNeedQuery = true;
        } else {
            // Example: start 2000, limit 50 gives batch 1000, so the window starts at 1000 for
            // 2050 rows and the first id is marked for refetch. Start 200 would clamp to 0.
            queryStartIndex = queryStartIndex - batchQuerySize;
            if (queryStartIndex <= 0) {
                queryStartIndex = 0;
            } else {
                queryInfo.firstIdNeedQuery = true;
            }
            queryLimit = 2 * batchQuerySize + queryLimit;
            queryInfo.lastIdNeedQuery = true;
        }
        // maxReturnData overrides the window size: it caps the size outright when smaller, or
        // shortens the window when the requested page runs past it.
        if (queryBuilder.getMaxReturnData() > 0 && queryBuilder.getMaxReturnData() < queryLimit) {
            queryInfo.queryLimit = queryBuilder.getMaxReturnData();
        } else if (queryBuilder.getMaxReturnData() > 0
                && queryBuilder.getStart() + queryBuilder.getLimit() > queryBuilder.getMaxReturnData()) {
            queryInfo.queryLimit = queryBuilder.getMaxReturnData() - queryStartIndex;
        } else {
            queryInfo.queryLimit = queryLimit;
        }
        queryInfo.queryStartIndex = queryStartIndex;
        return queryInfo;
    }

    /**
     * Example: page 50 gives 1000, page 200 gives 1000, page 2000 gives 4000, and page 8000 gives
     * 8000.
     */
    private int getBatchQuerySize() {
        int pageSize = queryBuilder.getLimit();
        int querySize = 0;
        if (pageSize <= 100) {
            querySize = 1000;
        } else if (pageSize <= 1000) {
            querySize = 5 * pageSize;
        } else if (pageSize <= 5000) {
            querySize = 2 * pageSize;
        } else {
            querySize = pageSize;
        }
        return querySize;
    }

    /**
     * A missing or empty map means "nocache". The state string is read as stored and may be null,
     * which getQueryInfo handles in its fallback branch. Index, id, all-page and page-size entries
     * are read only in the "end" state.
     */
    private CacheInfo getCacheInfo() {
        String cacheKey = PageRowCacheUtils.getCacheKey();
        Map<String, String> allCachemap = getCacheMap(cacheKey);
        String cacheMapKeyPrefix = this.getCachePrefixKey();
        CacheInfo cacheInfo = new CacheInfo();
        cacheInfo.cacheKey = cacheKey;
        cacheInfo.mapPrefix = cacheMapKeyPrefix;
        if (allCachemap == null || allCachemap.isEmpty()) {
            cacheInfo.cacheState = "nocache";
        } else {
            String cacheState = allCachemap.get(cacheMapKeyPrefix + MIDDLE + "BILLLIST_cacheState");
            cacheInfo.cacheState = cacheState;
            if ("end".equals(cacheState)) {
                String cacheIdString = allCachemap.get(cacheMapKeyPrefix + MIDDLE + "BILLLIST_cacheId");
                if (!StringUtil.isEmpty(cacheIdString)) {
                    cacheInfo.dataCacheId = cacheIdString;
                }
                String startIndexString = allCachemap.get(cacheMapKeyPrefix + MIDDLE + "BILLLIST_startIndex");
                if (!StringUtil.isEmpty(startIndexString)) {
                    cacheInfo.startIndex = Integer.parseInt(startIndexString);
                }
                String endIndexString = allCachemap.get(cacheMapKeyPrefix + MIDDLE + "BILLLIST_endIndex");
                if (!StringUtil.isEmpty(endIndexString)) {
                    cacheInfo.endIndex = Integer.parseInt(endIndexString);
                }
                if ("true".equals(allCachemap.get(cacheMapKeyPrefix + MIDDLE + "BILLLIST_cacheCotainAllPage"))) {
                    cacheInfo.cacheContainAllPage = true;
                }
                String pageSizeString = allCachemap.get(cacheMapKeyPrefix + MIDDLE + "BILLLIST_pageSize");
                if (!StringUtil.isEmpty(pageSizeString)) {
                    cacheInfo.pageSize = Integer.parseInt(pageSizeString);
                }
            }
        }
        return cacheInfo;
    }

    /**
     * Orders only by header terms, joined alphabetically from the TreeSet, so the DB pages over
     * whole header rows. Entry order is applied afterwards in memory.
     */
    private DataSet getDataSetOrderByHeader(int start, int limit) {
        ORM orm = ORM.create();
        orm.setDataEntityType(queryBuilder.getEntityName(), queryBuilder.getEntityType());
        String selectFields = getSelectFields();
        String headerOrderBys = Joiner.on(',').join(hederOrderFields);
        return orm.queryDataSet(this.getClass().getName(), queryBuilder.getEntityName(), selectFields,
                queryBuilder.getFilters(), headerOrderBys, start, limit, WithEntityEntryDistinctable.get());
    }

    /**
     * Stops at once, with nothing added, if the first term is not the primary key. Otherwise each
     * term's lowercased field is split on dots, and each segment is looked up as a property of the
     * main entity. One EntryProp segment makes it an entry term. The stored text is the term as
     * written.
     */
    private void parseOrderBy() {
        String orderByStr = this.queryBuilder.getOrderBys();
        MainEntityType mainEntityType = (MainEntityType)this.queryBuilder.getEntityType();
        if (!StringUtil.isEmpty(orderByStr)) {
            int index = 0;
            for (String orderField : orderByStr.trim().split(",")) {
                boolean isEntryProp = false;
                String fieldName = orderField.trim().split(" ")[0].toLowerCase();
                if (index == 0 && !getHeadPkField().equalsIgnoreCase(fieldName)) {
                    return;
                }
                index += 1;
                for (String part : fieldName.split("\\.")) {
                    DynamicProperty dp=  mainEntityType.getProperty(part);
                    if(dp instanceof EntryProp){
                        isEntryProp = true;
                        break;
                    }
                }
                if (isEntryProp) {
                    if (!entryOrderFields.contains(orderField)) {
                        entryOrderFields.add(orderField);
                    }
                } else {
                    if (!hederOrderFields.contains(orderField)) {
                        hederOrderFields.add(orderField);
                    }
                }
            }
        }
    }
 
    /**
     * Reads every entry stored under the page key in the "form-pagecache" distributed cache. Both
     * the distinct-offset keys and the cache-state keys live in this one map.
     */
    private Map<String, String> getCacheMap(String cacheKey) {
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
                .getDistributeSessionlessCache("form-pagecache", new DistributeCacheHAPolicy(true, true));
        return cache.getAll(cacheKey);
    }

    /**
     * Totals are summed over the given rows whenever sum fields are set. Unless a re-summary is
     * requested, rows are collected and, when a seq field is named, a running number is added
     * starting at page start plus one. Example: start 40 numbers the first row 41.
     */
    private RowsResult getRowsResult(List<Row> rows, RowMeta rowMeta) {
        Map<String, SummaryResult> sumResultsMap = this.getSumResultsMap(queryBuilder);
        List<Row> dealRows = new ArrayList<Row>(10);
        kd.bos.list.query.QueryUtils queryUtils = new kd.bos.list.query.QueryUtils(queryBuilder);
        int n = rowMeta.getFieldCount();
        Map<String, Mapper> mappers = this.getMappers(queryBuilder, rowMeta, n);
        String seqFieldStr = queryBuilder.getSeqField();
        boolean seqIsEntity = StringUtil.isEmpty(seqFieldStr);
        RowMeta seqRowMeta = null;
        int seqIndex = queryBuilder.getStart() + 1;
        if (!seqIsEntity) {
            seqRowMeta = rowMetaAddField(rowMeta, seqFieldStr, DataType.IntegerType);
        }
        boolean isNeedResum = queryBuilder.isNeedResum();
        for (Row row : rows) {
            if (!queryBuilder.getSumFields().isEmpty()) {
                queryUtils.addRowSummaryResult(row, mappers, sumResultsMap);
            }
            if (!isNeedResum) {
                Row seqRow = null;
                if (!seqIsEntity) {
                    seqRow = rowAddField(row, seqRowMeta, seqIndex);
                    seqIndex += 1;
                } else {
                    seqRow = row;
                }
                dealRows.add(seqRow);
            }
        }
        List<SummaryResult> summaryResults = new ArrayList<SummaryResult>();
        summaryResults.addAll(sumResultsMap.values());
        return new RowsResult(dealRows, 0, summaryResults);
    }

    /**
     * Writes the entries under cacheKey with the page-cache timeout in seconds, the same timeout
     * used for the cached dataset.
     */
    private void cacheMap(String cacheKey, Map<String, String> map) {
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
                .getDistributeSessionlessCache("form-pagecache", new DistributeCacheHAPolicy(true, true));
        int timeout = CacheKeyUtil.getPageCacheKeyTimeout();
        cache.put(cacheKey, map, timeout, TimeUnit.SECONDS);
    }

    /**
     * Copies ds into a CachedDataSet paged by "bos.billlist.pagesize" (default 1000) and returns
     * its id for storage in the map.
     */
    private String cacheDataSet(DataSet ds) {
        int timeout = CacheKeyUtil.getPageCacheKeyTimeout();
        CacheHint cacheHint = new CacheHint();
        cacheHint.setPageSize(ConfigurationUtil.getInteger("bos.billlist.pagesize", 1000));
        cacheHint.setTimeout(timeout, TimeUnit.SECONDS);
        CachedDataSetBuilder cacheBuilder = new CachedDataSetBuilder(ds.getRowMeta(), cacheHint, this.getClass().getSimpleName() + ".cacheData.dataset");
        cacheBuilder.append(ds.iterator());
        CachedDataSet cds = cacheBuilder.build();
        return cds.getCacheId();
    }

    /**
     * Closes a previous cached dataset. Any exception is logged and swallowed so a new build can
     * go on.
     */
    private void removeCacheData(String cacheId) {
        try {
            CachedDataSet cds = Algo.getCacheDataSet(cacheId);
            cds.close();
        } catch (Exception e) {
            log.error("PageRowCacheUtils clearPageRowCache" + e.getMessage());
        }
    }

    /**
     * Background task that turns a drained window into the cached dataset and publishes its range.
     * It reads the enclosing instance's queryBuilder; the builder passed to the constructor is not
     * stored.
     */
    class SqlRunner implements Runnable {

        RequestContext rc;
        
        private CacheInfo cacheInfo;
        private QueryInfo queryInfo;
        private RowMeta rowMeta;
        private List<Row> rows;

        public SqlRunner(RequestContext rc, QueryBuilder runnerQueryBuider, CacheInfo cacheInfo, QueryInfo queryInfo, RowMeta rowMeta, List<Row> rows) {
            this.rc = rc;
            this.cacheInfo = cacheInfo;
            this.queryInfo = queryInfo;
            this.rowMeta = rowMeta;
            this.rows = rows;
        }
       
        @Override
        public void run() {
            // The captured request context is installed before any cache or ORM call on this
            // worker thread.
            RequestContext.copyAndSet(rc);
            cacheData();
        }
        
        private void cacheData() {
            Map<String, String> map  = new HashMap<>();
            // Marks the build as running straight away, so concurrent requests choose the "run"
            // window and getResultNoCache does not start a second build.
            map.put(cacheInfo.mapPrefix + MIDDLE + "BILLLIST_cacheState", "run");
            cacheMap(cacheInfo.cacheKey, map);
            String headPKField = getHeadPkField();
            DataSetBuilder cacheDsBuilder = Algo.create(this.getClass().getName()).createDataSetBuilder(rowMeta);
            Object firstId = null;
            List<Row> firstIDRows = new ArrayList<>(10);
            Object lastId = null;
            List<Row> lastIDRows = new ArrayList<>(10);
            int dataCount = 0;
            Iterator<Row> iterator = rows.iterator();
            // Rows are grouped by header id. The first id's rows and the current trailing id's
            // rows are held back, and each middle id is appended once a new id begins. Only the
            // two edge groups can be cut by the window.
            while (iterator.hasNext()) {
                Row row = iterator.next();
                Object id = row.get(headPKField);
                if (dataCount == 0) {
                    firstId = id;
                }
                if (firstId != null && firstId.equals(id)) {
                    firstIDRows.add(row);
                } else {
                    if (lastId != null && lastId.equals(id)) {
                        lastIDRows.add(row);
                    } else {
                        for (Row lastRow : lastIDRows) {
                            cacheDsBuilder.append(lastRow);
                        }
                        lastId = id;
                        lastIDRows.clear();
                        lastIDRows.add(row);                       
                    }
                }
                dataCount += 1;
            }
            int cacheStartIndex = queryInfo.queryStartIndex;
            int cacheEndIndex = queryInfo.queryStartIndex + dataCount - 1;
            // An empty window restores the previous state and leaves any earlier cache in place.
            if (dataCount == 0) {
                map.put(cacheInfo.mapPrefix + MIDDLE + "BILLLIST_cacheState", cacheInfo.cacheState);
                cacheMap(cacheInfo.cacheKey, map);
                return;
            }
            if (StringUtils.isNotEmpty(cacheInfo.dataCacheId)) {
                removeCacheData(cacheInfo.dataCacheId);
            }
            // A full window may have cut both edge ids, and a window that begins partway into the
            // data may have cut the first one even when the data ran out before its full length.
            // When flagged, each edge id is refetched in full, and the published range is widened.
            // Example: the first id has 5 rows but 2 were in the window, so cacheStartIndex moves
            // back by 3.
            if (dataCount == queryInfo.queryLimit || queryInfo.firstIdNeedQuery) {
                if (firstId != null && queryInfo.firstIdNeedQuery) {
                    DataSet firstIdDs = getDataSetByIDs(new Object[]{firstId});
                    try {
                        int firstIdCount = 0;
                        for (Row row : firstIdDs) {
                            cacheDsBuilder.append(RowUtil.persist(row));
                            firstIdCount += 1;
                        }
                        cacheStartIndex -= (firstIdCount - firstIDRows.size());
                    } finally {
                        if (firstIdDs != null) {
                            firstIdDs.close();
                        }
                    }
                } else {
                    for (Row row : firstIDRows) {
                        cacheDsBuilder.append(row);
                    }
                }
                if (lastId != null && queryInfo.lastIdNeedQuery) {
                    DataSet lastIdDs = getDataSetByIDs(new Object[]{lastId});
                    try {
                        int lastIdCount = 0;
                        for (Row row : lastIdDs) {
                            cacheDsBuilder.append(RowUtil.persist(row));
                            lastIdCount += 1;
                        }
                        cacheEndIndex += (lastIdCount - lastIDRows.size());
                    } finally {
                        if (lastIdDs != null) {
                            lastIdDs.close();
                        }
                    }
                } else {
                    for (Row row : lastIDRows) {
                        cacheDsBuilder.append(row);
                    }
                }
            } else {
                for (Row row : firstIDRows) {
                    cacheDsBuilder.append(row);
                }
                for (Row row : lastIDRows) {
                    cacheDsBuilder.append(row);
                }
                // A short window reached the end of the data, so the edge groups are complete.
                // Starting at 0 as well means every row is cached, which lets getQueryInfo serve
                // any page from it.
                if (queryInfo.queryStartIndex == 0) {
                    map.put(cacheInfo.mapPrefix + MIDDLE + "BILLLIST_cacheCotainAllPage", "true");
                }
            }
            DataSet cacheDataSet = cacheDsBuilder.build();
            // Appends happened out of order (middle ids before edge groups), so the full order-by
            // is applied before storing.
            cacheDataSet = cacheDataSet.orderBy(queryBuilder.getOrderBys().split(","));
            String cacheID = cacheDataSet(cacheDataSet);
            map.put(cacheInfo.mapPrefix + MIDDLE + "BILLLIST_cacheState", "end");
            map.put(cacheInfo.mapPrefix + MIDDLE + "BILLLIST_cacheId", cacheID);
            map.put(cacheInfo.mapPrefix + MIDDLE + "BILLLIST_startIndex", String.valueOf(cacheStartIndex));
            map.put(cacheInfo.mapPrefix + MIDDLE + "BILLLIST_endIndex", String.valueOf(cacheEndIndex));
            map.put(cacheInfo.mapPrefix + MIDDLE + "BILLLIST_pageSize", String.valueOf(cacheInfo.pageSize));
            cacheMap(cacheInfo.cacheKey, map);
        }
    }

    /**
     * Result of convertToSubquery: the filters to use, resources to release when the dataset
     * closes, and whether paging was already applied through an id list.
     */
    static class SubqueryInfo {
        QFilter[] qFilters;
        AutoRelease autoRelease;
        boolean hasConvertToInId;
    }
    
    /**
     * Snapshot of the page cache map. cacheState is "nocache", "run", "end" or null. startIndex
     * and endIndex are inclusive absolute row positions of the cached rows, and pageSize is the
     * page size they were built for.
     */
    class CacheInfo {
        String cacheKey;
        String mapPrefix;
        boolean cacheContainAllPage = false;
        String cacheState;
        int startIndex = 0;
        int endIndex = 0;
        String dataCacheId;
        int pageSize = 0;
    }

    /**
     * DB window chosen by getQueryInfo. cacheContainRange is the part of the page already cached,
     * and the two flags tell SqlRunner which window edges may have cut a header id and need a
     * refetch.
     */
    static class QueryInfo {
        boolean isCacheContainAll = false;
        Range<Integer> cacheContainRange;
        int queryStartIndex = 0;
        int queryLimit = 0;
        boolean firstIdNeedQuery = false;
        boolean lastIdNeedQuery = false;
    }

}
