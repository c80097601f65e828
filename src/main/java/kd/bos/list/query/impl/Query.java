/*
 * Runs list queries through the ORM and builds group trees for list side panels. getData queries
 * the builder's entity, copies the rows out, closes the dataset and keeps a new QueryResult in the
 * queryResult field, which each call replaces. getGroupNodes loads a flat list of TreeNodes in one
 * of two ways: an ORM query over a base data entity, which can also pull in missing ancestors, or
 * raw SQL over a group table and its "_L" table. It then links the nodes into a forest by parent
 * id. When the entity has a bill status, only nodes with status "C" are shown, and their children
 * move up to the nearest "C" ancestor.
 */
package kd.bos.list.query.impl;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlParameter;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.list.IQuery;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.list.QueryResult;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.entity.tree.TreeInitializeInfo;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.list.query.QueryUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.threads.ThreadPools;
import kd.bos.utils.DbTypeConverter;

/**
 * 抽象IQuery基类
 */
public abstract class Query implements IQuery {

    /**
     * 最大获取行数
     */
    public static final String MAX_GET_ROW_COUNT = "100000";

    /**
     * 最大获取行数的配置key
     */
    public static final String MAX_GET_ROW_COUNT_STR = "bos.billlist.maxRowCount";

    /**
     * 最大并发线程数的系统属性key
     */
    public static final String MAX_THREAD = "bos.billlist.maxThread";

    /**
     * 查询结果集
     */
    QueryResult queryResult = new QueryResult();

    /**
     * 元数据实体
     */
    List<IDataEntityType> dataEntityTypes;

    /**
     * 获取元数据实体集合
     * @return
     */
    public List<IDataEntityType> getDataEntityTypes() {
        return dataEntityTypes;
    }

    /**
     * 设置元数据实体集合
     */
    public void setDataEntityTypes(List<IDataEntityType> dataEntityTypes) {
        this.dataEntityTypes = dataEntityTypes;
    }

    /**
     * 获取查询结果集
     * @return
     */
    public QueryResult getQueryResult() {
        // Before the first getData call this is the empty QueryResult created with the instance.
        return queryResult;
    }

    /**
     * logger对象
     */
    protected Log log = LogFactory.getLog(Query.class);

    /**
     * 查询线程池
     */
    protected static ExecutorService es = ThreadPools.newCachedExecutorService("Query-Thread", 3, getMaxThread());

    /**
     * 获取线程池最大线程数
     *
     * @return 默认50
     */
    protected static int getMaxThread() {
        // Defaults to 50 when the system property is unset. A non-numeric value makes parseInt
        // throw, and because the static pool below calls this, class initialization would fail.
        String maxThreadStr = System.getProperty(MAX_THREAD, "50");
        return Integer.parseInt(maxThreadStr);
    }

    /**
     * 构造条件执行后的数据集
     * @param queryBuilder QueryBuilder
     * @return
     */
    protected DataSet queryDB(QueryBuilder queryBuilder) {
        // A new ORM is built on each call. It is given the builder's entity and every extra type
        // in dataEntityTypes under its own name, so fields that refer to those types can be
        // resolved.
        ORM orm = ORM.create();
        orm.setDataEntityType(queryBuilder.getEntityName(), queryBuilder.getEntityType());
        // 当前数据包中存在多个元数据对象，在此构造ORM对象
        if (dataEntityTypes != null) {
            for (IDataEntityType dataEntityType : dataEntityTypes) {
                orm.setDataEntityType(dataEntityType.getName(), dataEntityType);
            }
        }

        return orm.queryDataSet(this.getClass().getName(), queryBuilder.getEntityName(), queryBuilder.getSelectFields(),
                queryBuilder.getFilters(), queryBuilder.getOrderBys());
    }

    /**
     * 取数据
     *
     * @param queryBuilder
     * @return
     */
    public DynamicObjectCollection getData(QueryBuilder queryBuilder) {
        DataSet ds = queryDB(queryBuilder);
        if (ds == null) {
            // A null dataset gives an empty collection typed by the builder's return entity type,
            // not null.
            return new DynamicObjectCollection(queryBuilder.getReturnEntityType(), null);
        }

        ArrayList<Row> dsLs = new ArrayList<Row>();
        try {
            for (Row row : ds) {
                // Each row is persisted into the list before the dataset is closed in finally,
                // because QueryUtils only reads the rows after the close.
                dsLs.add(((AbstractRow) row).persist());
            }
        } finally {
            ds.close();
        }

        QueryUtils queryUtils = new QueryUtils(queryBuilder);
        // Row metadata is read from the dataset after it has been closed. The new result replaces
        // the queryResult field, so getQueryResult returns the result of the latest call.
        queryResult = queryUtils.getQueryResult(dsLs.iterator(), ds.getRowMeta(), true);
        return queryResult.getCollection();
    }

    /**
     * 获取分组树节点
     *
     * @param groupProp 对象分组属性列表
     * @param filters 查询条件集合
     * @param format 节点显示格式
     * @param id 当前树节点ID
     * @return
     */
    @Override
    public List<TreeNode> getGroupNodes(GroupProp groupProp, List<QFilter> filters,
                                        String format, Object id, String longNumber, Map<String, Object> queryParas) {
        // The caller's filters are copied because a longnumber filter may be added below. A null
        // filters list throws here.
        List<QFilter> qfilters = new ArrayList<>(16);
        qfilters.addAll(filters);
        List<TreeNode> nodes = new ArrayList<>(16);
        List<TreeNode> list = new ArrayList<TreeNode>(16);
        Map<String, TreeNode> dctItems = new HashMap<String, TreeNode>(16);
        Map<String, String> statusMap = null;
        // Any value under this key that is not a TreeInitializeInfo counts as no event, which
        // makes queryTreeNode use HIDE_FILTERED.
        Object event = queryParas.get("bos_getGroupNodes_treeNodeInitEvent");
        TreeInitializeInfo treeNodeInitEvent = event instanceof TreeInitializeInfo ? (TreeInitializeInfo)event : null;

        String entityId = groupProp.getBaseEntityId();
        // The ORM path covers base data entities that are neither custom nor "bos_group". The SQL
        // path below covers the rest.
        if (!(groupProp.isCustom() || "bos_group".equals(entityId))) {
            // A blank base entity id yields an empty tree without a query.
            if (StringUtils.isBlank(entityId)) {
                return new ArrayList<TreeNode>();
            }
            BasedataEntityType entityType = groupProp.getEntityType();
            DataEntityPropertyCollection props = entityType.getProperties();
            String parentField = "";
            ParentBasedataProp parentProp = null;
            if (!"bos_group".equals(entityId)) {
                // The first property owned by the main entity that is a ParentBasedataProp becomes
                // the parent field. If there is none, parentField stays empty and queryTreeNodes
                // gives every node parent "0".
                for (IDataEntityProperty dp : props) {
                    if (dp.getParent() instanceof MainEntityType && dp instanceof ParentBasedataProp) {
                        parentField = dp.getName();
                        parentProp = (ParentBasedataProp)dp;
                        break;
                    }
                }
            }
            else {
                parentField = "fparentid";
            }
            // originKeys keeps the order primary key, number, name, parent, because queryTreeNodes
            // reads these fields by index 0 to 3. fieldKeys is a set that removes duplicates from
            // the select list.
            List<String> originKeys = new ArrayList<>();
            Set<String> fieldKeys = new HashSet<>();
            fieldKeys.add(entityType.getPrimaryKey().getName());
            fieldKeys.add(entityType.getNumberProperty());
            fieldKeys.add(entityType.getNameProperty());
            originKeys.add(entityType.getPrimaryKey().getName());
            originKeys.add(entityType.getNumberProperty());
            originKeys.add(entityType.getNameProperty());
            if (StringUtils.isNotBlank(parentField)) {
                fieldKeys.add(parentField);
                originKeys.add(parentField);
            }

            IDataEntityProperty statusProp = null;
            // Status is tracked only when the entity names a bill status property that exists. A
            // non-null statusMap later turns on the "C" status filtering.
            if (StringUtils.isNotBlank(entityType.getBillStatus())) {
                statusProp = entityType.getProperty(entityType.getBillStatus());
            }
            if (statusProp != null) {
                statusMap = new HashMap<String, String>(16);
                fieldKeys.add(entityType.getBillStatus());
            }

            IDataEntityProperty longnumberProp = entityType.getProperty("longnumber");
            // The delimiter defaults to ".". The parent property's delimiter overrides it, and a
            // groupProp that is itself a ParentBasedataProp overrides both.
            String longNumberDLM = ".";
            if (parentProp != null) {
                longNumberDLM = parentProp.getLongNumberDLM();
            }
            if ((Object) groupProp instanceof ParentBasedataProp) {
                longNumberDLM = ((ParentBasedataProp) (Object) groupProp).getLongNumberDLM();
            }

            if (longnumberProp != null) {
                fieldKeys.add(longnumberProp.getName());
                // Only when a node is being expanded: with longNumber "01.02" and delimiter ".",
                // the filter is like "01.02.%", which matches descendants but not the node itself.
                if (id != null && !StringUtils.isBlank(longNumber)) {
                    QFilter filter = new QFilter(longnumberProp.getName(), "like", longNumber + longNumberDLM + "%");
                    qfilters.add(filter);
                }
            }

            String selectFields = StringUtils.join(fieldKeys.toArray(), ",");
            // The order value is used only when it is a String. Otherwise the query has no
            // ordering.
            String order = queryParas.get("order") instanceof String ? queryParas.get("order").toString(): null;
            nodes = queryTreeNode(entityType, longnumberProp, statusProp, treeNodeInitEvent, selectFields,
                qfilters.toArray(new QFilter[qfilters.size()]), order, originKeys, format, parentField, statusMap, id);
        }
        else {

            List<SqlParameter> params = new ArrayList<>();
            // The value is the default locale, for example "zh_CN". This parameter must stay
            // first because the locale placeholder comes first in the SQL.
            params.add(new SqlParameter("@LCID", Types.VARCHAR, Locale.getDefault().toString()));
            BasedataEntityType entityType = groupProp.getEntityType();
            Class<?> pkClass = entityType.getPrimaryKey().getPropertyType();
            String parentFilter = "";
            if (id != null) {
                // An integer or long primary key makes id be parsed as a long and bound as BIGINT.
                // Other key types are bound as VARCHAR.
                boolean number = (pkClass == int.class) || (pkClass == Integer.class) || (pkClass == long.class)
                    || (pkClass == Long.class);
                if (number) {
                    params.add(new SqlParameter("@parentId", Types.BIGINT, Long.parseLong(String.valueOf(id))));
                }
                else {
                    params.add(new SqlParameter("@parentId", Types.VARCHAR, id.toString()));
                }
                // The placeholder order matches the params list: locale first, then parent id.
                parentFilter = " AND a.fparentId = ? ";
            }

            String tableName = groupProp.getGroupTableName();
            if (StringUtils.isBlank(tableName)) {
                // A group without a table name cannot be previewed, so a business exception is
                // thrown.
                throw new KDBizException(BosErrorCode.tableNotDefined, ResManager
                    .loadKDString("没有维护基础资料类型的表名，不能预览。", "Query_1", "bos-dao"));
            }

            StringBuilder sb = new StringBuilder();

            sb.append("SELECT a.FId, a.FParentId, a.FNumber, b.FName ");
            // The table name is put into the SQL directly and joined to its "_L" table on FID. The
            // WHERE condition on b.FLocaleId keeps only rows that have a name in the default
            // locale, even though the join is a LEFT JOIN.
            sb.append(String.format(" FROM %s a LEFT JOIN %s_L b ON (a.FID = b.FID) ", tableName, tableName));
            sb.append(
                String.format(" WHERE   b.FLocaleId = ? %s ORDER BY a.FNumber,a.FParentId, b.FName", parentFilter));

            ResultSetHandler<List<TreeNode>> action = new ResultSetHandler<List<TreeNode>>() {
                @Override
                public List<TreeNode> handle(ResultSet rs) throws SQLException {
                    List<TreeNode> nodes = new ArrayList<TreeNode>(10);
                    TreeNode node;
                    String text;
                    while (rs.next()) {
                        node = new TreeNode();
                        node.setId(rs.getObject(1).toString());
                        // Column 4 is the localized name and column 3 is the number. They replace
                        // the {name} and {code} placeholders in the display format.
                        text = format.replace("{name}", rs.getString(4)).replace("{code}", rs.getString(3));
                        node.setText(text);
                        node.setParentid(rs.getString("FParentID"));
                        nodes.add(node);
                    }
                    return nodes;
                }
            };
            nodes = DB.query(DBRoute.of(entityType.getDBRouteKey()), sb.toString(), params.toArray(), action);
        }
        TreeNode parentNode;
        // Every node is indexed by id before any links are made, so a child can find its parent
        // whatever order the rows came in.
        for (TreeNode node : nodes) {
            dctItems.put(node.getId(), node);
        }
        for (TreeNode node : nodes) {
            // With status tracking on, a node whose status is not "C" is left out. Its children
            // are reattached through findParentNode.
            if (statusMap != null && !StringUtils.equals("C", statusMap.get(node.getId()))) {
                continue;
            }
            parentNode = findParentNode(node.getParentid(), dctItems, statusMap);
            if (parentNode != null) {
                if (parentNode.getChildren() == null) {
                    parentNode.addChildren(new ArrayList<TreeNode>());
                }
                parentNode.getChildren().add(node);
            }
            else {
                // A node with no visible parent becomes a root. When a node is being expanded, the
                // root's parent id is set to the expanded id so it sits under that node.
                if (id != null) {
                    node.setParentid(id.toString());
                }
                list.add(node);
            }
        }
        return list;
    }

    /**
     * Climbs past ancestors whose status is not "C" and returns the first "C" ancestor. Example: X
     * has parent Y with status "A", and Y has parent Z with status "C", so X is attached to Z.
     * Returns null once the parent id is not in the map.
     */
    private TreeNode findParentNode(String parentId, Map<String, TreeNode> dctItems, Map<String, String> statusMap) {
        TreeNode parentNode = dctItems.get(parentId);
        if (parentNode == null) {
            return null;
        }
        if (statusMap != null && !StringUtils.equals("C", statusMap.get(parentId))) {
            return findParentNode(parentNode.getParentid(), dctItems, statusMap);
        }
        return parentNode;
    }

    /**
     * 获取id下的子节点
     *
     * @param groupProp 对象分组属性列表
     * @param longNumber 当前编码
     * @return
     */
    @Override
    public List<String> getChildsId(GroupProp groupProp, String longNumber) {
        // Returns the primary keys of all descendants of longNumber, found by longnumber prefix,
        // using the same delimiter rules as getGroupNodes. Null keys are returned as "".
        BasedataEntityType entityType = groupProp.getEntityType();
        String selectFields = entityType.getPrimaryKey().getName();
        List<String> nodeIdList = new ArrayList<String>();
        ParentBasedataProp parentProp = null;
        DataEntityPropertyCollection props = entityType.getProperties();
        for (IDataEntityProperty dp : props) {
            if (dp.getParent() instanceof MainEntityType && dp instanceof ParentBasedataProp) {
                parentProp = (ParentBasedataProp)dp;
                break;
            }
        }
        String longNumberDLM = ".";
        if (parentProp != null) {
            longNumberDLM = parentProp.getLongNumberDLM();
        }
        if ((Object) groupProp instanceof ParentBasedataProp) {
            longNumberDLM = ((ParentBasedataProp) (Object) groupProp).getLongNumberDLM();
        }
        // With longNumber "01" and delimiter "!", the filter is longnumber like "01!%".
        QFilter[] qFilters = new QFilter[] {new QFilter("longnumber", "like", longNumber + longNumberDLM + "%")};
        ORM orm = ORM.create();
        try (DataSet ds = orm.queryDataSet("kd.bos.list.query.Query", entityType.getName(), selectFields, qFilters)) {
            for (Row row : ds) {
                String code = row.getString(0) == null ? "" : row.getString(0);
                nodeIdList.add(code);
            }
        }
        return nodeIdList;
    }

    private List<TreeNode> queryTreeNode(BasedataEntityType entityType, IDataEntityProperty longnumberProp,
                                         IDataEntityProperty statusProp, TreeInitializeInfo event, String selectFields, QFilter[] qFilters, String order, List<String> originKeys,
                                         String format, String parentField, Map<String, String> statusMap, Object id) {

        // The nodes matching the filters come first. Unless the event asks for ENCRYPT_FILTERED or
        // GRAY_FILTERED, they are returned as is, and HIDE_FILTERED is the default when there is
        // no event.
        Map<Object, TreeNode> filterNodeMap = queryTreeNodes(entityType, selectFields, qFilters, order, originKeys, format, parentField, statusMap, longnumberProp, statusProp);

        //获取第一级树节点
        Collection<TreeNode> values = filterNodeMap.values();
        if (CollectionUtils.isEmpty(values)) {
            return Collections.emptyList();
        }
        List<TreeNode> treeNodes = new ArrayList<>(values);

        TreeInitializeInfo.ShowType showType = event == null ? TreeInitializeInfo.ShowType.HIDE_FILTERED : event.getShowType();
        if (showType != TreeInitializeInfo.ShowType.ENCRYPT_FILTERED && showType != TreeInitializeInfo.ShowType.GRAY_FILTERED) {
            return treeNodes;
        }

        //根据父节点id进行递归查询，将过滤行父节点按隐藏或加密显示
        Set<Object> allIds = new HashSet<>(filterNodeMap.keySet());
        int dbType = entityType.getPrimaryKey().getDbType();
        if (id != null) {
            allIds.add(DbTypeConverter.safeConvert(dbType, id));
        }
        Set<Object> missingIds = collectParentIds(treeNodes, allIds, dbType);
        // Each round fetches the unknown parents of the previous round's nodes, so ancestors are
        // added one level at a time. The loop ends when every parent id is already known or is a
        // root.
        while (!missingIds.isEmpty()) {
            //查询父节点
            QFilter qFilter = new QFilter(entityType.getPrimaryKey().getName(), "in", missingIds);
            Map<Object, TreeNode> nodeMap = queryTreeNodes(entityType, selectFields, new QFilter[]{qFilter}, order, originKeys, format, parentField, statusMap, longnumberProp, statusProp);
            List<TreeNode> parents = new ArrayList<>(nodeMap.values());
            for (Map.Entry<Object, TreeNode> nodeEntry : nodeMap.entrySet()) {
                Object nodeId = nodeEntry.getKey();
                TreeNode node = nodeEntry.getValue();
                // Ancestors fetched only to keep the tree connected are grayed. Under
                // ENCRYPT_FILTERED their text is also masked.
                if (showType == TreeInitializeInfo.ShowType.ENCRYPT_FILTERED) {
                    node.setText("******");
                    node.setLongText("******");
                }
                node.setColor("var(--disabled-color)");
                //已存在的父节点忽略
                if (allIds.add(nodeId)) {
                    treeNodes.add(node);
                }
            }
            //查询上级父节点
            missingIds = collectParentIds(parents, allIds, dbType);
        }
        return treeNodes;
    }

    private Map<Object, TreeNode> queryTreeNodes(BasedataEntityType entityType, String selectFields, QFilter[] qFilters, String order, List<String> originKeys, String format,
                                                 String parentField, Map<String, String> statusMap, IDataEntityProperty longnumberProp, IDataEntityProperty statusProp) {
        ORM orm = ORM.create();
        // A LinkedHashMap keeps the rows in query order, so the node order follows the order
        // argument.
        Map<Object, TreeNode> nodes = new LinkedHashMap<>(16);
        try (DataSet ds = orm.queryDataSet("kd.bos.list.query.Query", entityType.getName(), selectFields, qFilters, order)) {
            for (Row row : ds) {
                TreeNode node = new TreeNode();
                node.setId(row.getString(originKeys.get(0)));
                String code = row.getString(originKeys.get(1)) == null ? "" : row.getString(originKeys.get(1));
                String name = row.getString(originKeys.get(2)) == null ? "" : row.getString(originKeys.get(2));
                String text = format.replace("{name}", name).replace("{code}", code);
                if (longnumberProp != null) {
                    node.setLongNumber(
                        row.getString(longnumberProp.getName()) == null ? "" : row.getString(longnumberProp.getName()));
                }
                else {
                    node.setLongNumber("");
                }
                node.setText(text);
                if ("".equals(parentField)) {
                    node.setParentid("0");
                }
                else {
                    // Index 3 exists only when a parent field was added to originKeys, which is
                    // the same case in which parentField is non-empty.
                    node.setParentid(row.getString(originKeys.get(3)));
                }
                if (statusProp != null && statusMap != null) {
                    // Status is stored under the string id, which matches the TreeNode ids that
                    // getGroupNodes and findParentNode look up.
                    statusMap.put(row.getString(originKeys.get(0)), row.getString(statusProp.getName()));
                }
                // The map key is the raw primary key value rather than its string form, so it
                // compares equal to the converted ids in collectParentIds.
                nodes.put(row.get(originKeys.get(0)), node);
            }
        }
        return nodes;
    }

    private Set<Object> collectParentIds(List<TreeNode> nodes, Set<Object> existingIds, int dbType) {
        Set<Object> ids = new HashSet<>(nodes.size());
        for (TreeNode node : nodes) {
            // A blank parent id or "0" marks a root, so no parent needs to be fetched.
            if (!StringUtils.isNotBlank(node.getParentid()) || StringUtils.equals("0", node.getParentid())) {
                continue;
            }
            // The parent id string is converted to the primary key's database type so that the
            // contains check compares it with the raw key values in the same type.
            Object pid = DbTypeConverter.safeConvert(dbType, node.getParentid());
            if (!existingIds.contains(pid)) {
                ids.add(pid);
            }
        }
        return ids;
    }

}
