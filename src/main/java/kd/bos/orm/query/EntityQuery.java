/*
 * Compiles select fields, filters and order terms into one parameterized SQL statement in the
 * constructor, and execute runs it into an in-memory DataSet. Each field path is resolved through
 * column, which walks entry properties and adds one LEFT JOIN per distinct entry path through
 * join, so joins and joinSql grow while fields, filters and orders are translated. Bound values
 * enter params in the order of their placeholders: filter values, then limit, then offset. The
 * fields array and fieldProps stay aligned by index, and execute relies on that to type each
 * column.
 */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.MemDataSet;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.query.hugein.AutoRelease;
import kd.bos.orm.query.hugein.HugeInConfig;
import kd.bos.utils.DbTypeConverter;

/**
 * One SQL statement over an entity's table, its entry tables LEFT JOINed on the parent's key
 * column. Fields are property paths ("number", "id", "entryentity.qty"), optionally prefixed
 * with the entity name.
 */
public class EntityQuery {

    private final DynamicObjectType root;
    private final String[] fields;
    private final List<DynamicProperty> fieldProps = new ArrayList<>();
    /**
     * Maps each entry path, such as ".entryentity", to its table alias T1, T2 and so on, in the
     * order first used; the root table is T0.
     */
    private final Map<String, String> joins = new LinkedHashMap<>();
    private final StringBuilder joinSql = new StringBuilder();
    /**
     * Bound values in placeholder order, passed both by execute and by getQueryParameter.
     */
    private final List<Object> params = new ArrayList<>();
    private final String sql;

    public EntityQuery(IDataEntityType type, String selectFields, QFilter[] filters, String orderBys, int start, int limit,
            boolean distinctable) {
        root = (DynamicObjectType) type;
        // An entity with no table alias cannot be queried.
        if (StringUtils.isBlank(root.getAlias())) {
            throw new KDException(BosErrorCode.tableNotDefined, "No table for entity " + root.getName());
        }
        fields = selectFields.split(",");
        List<String> columns = new ArrayList<>();
        // Only select fields record their property, so fieldProps lines up with fields.
        for (int i = 0; i < fields.length; i++) {
            fields[i] = fields[i].trim();
            columns.add(column(fields[i], fieldProps));
        }
        // This copy holds the joins that selected fields need, taken before filters and orders can
        // add more.
        Map<String, String> selectedJoins = new LinkedHashMap<>(joins);
        StringBuilder where = new StringBuilder();
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            // Null filters are skipped, and each remaining one is bracketed and joined by and.
            if (filter != null) {
                where.append(where.length() == 0 ? " where " : " and ").append(condition(filter));
            }
        }
        List<String> orders = new ArrayList<>();
        for (String term : orderBys == null ? new String[0] : orderBys.split(",")) {
            String[] parts = term.trim().split("\\s+");
            // Empty terms, from a trailing comma or blank text, are skipped; any direction word
            // other than desc sorts ascending.
            if (!parts[0].isEmpty()) {
                orders.add(column(parts[0], null) + (parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? " desc" : ""));
            }
        }
        // Distinct applies only when a filter or order joined an entry table that no selected
        // field uses, since such a join repeats a header row once per matching entry row. For
        // example, selecting number while filtering on entryentity.qty joins T1 only for the
        // filter, so duplicate numbers are collapsed.
        boolean distinct = distinctable && !selectedJoins.keySet().containsAll(joins.keySet());
        StringBuilder sb = new StringBuilder(distinct ? "select distinct " : "select ").append(String.join(", ", columns));
        if (distinct) {
            // PostgreSQL, among others, rejects ordering a distinct select by an unselected
            // column, so missing order columns are appended to the select list. They stay out of
            // fields, so execute never reads them.
            for (String order : orders) {
                // Descending terms end in " desc", so dropping five characters gives back the bare
                // column.
                String col = order.endsWith(" desc") ? order.substring(0, order.length() - 5) : order;
                if (!columns.contains(col)) {
                    columns.add(col);
                    sb.append(", ").append(col);
                }
            }
        }
        sb.append(" from ").append(root.getAlias()).append(" T0").append(joinSql).append(where);
        if (!orders.isEmpty()) {
            sb.append(" order by ").append(String.join(", ", orders));
        }
        // Limit and offset are bound after every filter value because they come last in the text.
        // A limit of 0 is still emitted, while an offset of 0 is not.
        if (limit >= 0) {
            sb.append(" limit ?");
            params.add(limit);
        }
        if (start > 0) {
            sb.append(" offset ?");
            params.add(start);
        }
        sql = sb.toString();
    }

    private String column(String path, List<DynamicProperty> props) {
        String[] names = path.split("\\.");
        // A leading entity name is dropped only when more segments follow, so "entity.number" and
        // "number" select the same column.
        int i = names.length > 1 && names[0].equalsIgnoreCase(root.getName()) ? 1 : 0;
        DynamicObjectType type = root;
        String alias = "T0";
        String joinPath = "";
        DynamicProperty p = null;
        for (; i < names.length; i++) {
            p = type.getProperty(names[i]);
            // The name id falls back to the key when no property carries that name.
            if (p == null && "id".equalsIgnoreCase(names[i])) {
                p = type.getPrimaryKey();
            }
            if (p == null) {
                throw new KDException(BosErrorCode.bOS, "Entity " + root.getName() + " has no field " + path);
            }
            // Stepping into an entry joins its table and continues with the item type; if the path
            // ends here, the entry's key column is selected.
            if (p instanceof EntryProp) {
                joinPath += "." + p.getName();
                alias = join(joinPath, type, alias, ((EntryProp) p).getItemType());
                type = ((EntryProp) p).getItemType();
                p = type.getPrimaryKey();
            }
        }
        if (props != null) {
            props.add(p);
        }
        // Order terms pass null props, so they record nothing.
        return alias + "." + p.getAlias();
    }

    private String join(String joinPath, DynamicObjectType parent, String parentAlias, DynamicObjectType item) {
        String alias = joins.get(joinPath);
        if (alias == null) {
            // Aliases are numbered by join count, so the first entry path becomes T1.
            alias = "T" + (joins.size() + 1);
            joins.put(joinPath, alias);
            // Child and parent are matched on the column named after the parent's key, which in
            // the child table holds the parent's key.
            String fk = parent.getPrimaryKey().getAlias();
            joinSql.append(" left join ").append(item.getAlias()).append(' ').append(alias).append(" on ").append(alias)
                    .append('.').append(fk).append(" = ").append(parentAlias).append('.').append(fk);
        }
        return alias;
    }

    private String condition(QFilter filter) {
        StringBuilder sb = new StringBuilder("(").append(compare(filter));
        // Each nest is bracketed by its own recursive call and follows with its own operator, so
        // grouping comes from nesting, not from operator precedence.
        for (QFilter.QFilterNest nest : filter.getNests(false)) {
            sb.append(' ').append(nest.getOp()).append(' ').append(condition(nest.getFilter()));
        }
        return sb.append(')').toString();
    }

    private String compare(QFilter filter) {
        List<DynamicProperty> props = new ArrayList<>(1);
        String col = column(filter.getProperty().trim(), props);
        DynamicProperty p = props.get(0);
        // The operator is written verbatim into the SQL after trimming and lowercasing.
        String cp = filter.getCP().trim().toLowerCase();
        if (cp.equals("is null") || cp.equals("is not null")) {
            return col + " " + cp;
        }
        if (cp.equals("in") || cp.equals("not in")) {
            // A QParameter value is a subquery: its SQL is inlined and its bound values are
            // appended at this point.
            if (filter.getValue() instanceof QParameter) {
                QParameter sub = (QParameter) filter.getValue();
                for (Object param : sub.getParams()) {
                    params.add(param);
                }
                return col + " " + cp + " (" + sub.getSql() + ")";
            }
            Collection<?> values = filter.getValues();
            // Too many in values raise an error; they are not split into batches.
            if (values.size() > HugeInConfig.inMaxSize()) {
                throw new ORMException(ORMException.excessiveInParameters,
                        "In parameters count " + values.size() + " exceeds " + HugeInConfig.inMaxSize());
            }
            // An empty list becomes a constant condition: in matches nothing and not in matches
            // everything.
            if (values.isEmpty()) {
                return cp.equals("in") ? "1 = 0" : "1 = 1";
            }
            StringBuilder sb = new StringBuilder(col).append(' ').append(cp).append(" (");
            for (Object value : values) {
                // The first placeholder follows the open bracket with no comma.
                sb.append(sb.charAt(sb.length() - 1) == '(' ? "?" : ", ?");
                params.add(DbTypeConverter.safeConvert(p.getDbType(), value));
            }
            return sb.append(')').toString();
        }
        // Like patterns are bound as given, while other values are converted to the column's DB
        // type.
        params.add(cp.equals("like") ? filter.getValue() : DbTypeConverter.safeConvert(p.getDbType(), filter.getValue()));
        return col + " " + cp + " ?";
    }

    public String getSql() {
        return sql;
    }

    /**
     * Carries the same SQL with a fresh array of the bound values.
     */
    public QParameter getQueryParameter() {
        return new QParameter(sql, params.toArray());
    }

    /** Nothing is held outside the statement, so there is nothing to release. */
    public AutoRelease optInFilter() {
        return () -> {
        };
    }

    /** The statement selects only the fields asked for, so there is no inner field to remove. */
    public void removeInnerField(boolean select, boolean order) {
    }

    /** Runs the statement on the entity's route and reads every row, values in the properties' types. */
    public DataSet execute() {
        // Each column's DataType comes from the Java type of the property at the same index.
        DataType[] types = new DataType[fields.length];
        for (int i = 0; i < fields.length; i++) {
            types[i] = new DataType(fieldProps.get(i).getPropertyType());
        }
        RowMeta rowMeta = new RowMeta(fields, types);
        List<Object[]> rows = DB.query(DBRoute.of(root.getDBRouteKey()), sql, params.toArray(), (ResultSet rs) -> {
            List<Object[]> list = new ArrayList<>();
            while (rs.next()) {
                Object[] values = new Object[fields.length];
                for (int i = 0; i < fields.length; i++) {
                    // Only the first fields.length columns are read, so extra order columns added
                    // for distinct are ignored.
                    values[i] = read(rs.getObject(i + 1), fieldProps.get(i).getPropertyType());
                }
                list.add(values);
            }
            return list;
        });
        return new MemDataSet(rowMeta, rows);
    }

    /**
     * Normalizes driver values to the property's Java type: numbers become Long, Integer or
     * BigDecimal, and anything becomes a String via toString. A non-Boolean read for a Boolean
     * becomes true only when its text trims to "1", so a numeric 1 gives true while 0 or 2 give
     * false. Other types pass through unchanged.
     */
    private static Object read(Object value, Class<?> type) {
        if (value == null) {
            return null;
        }
        if (type == Long.class && value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (type == Integer.class && value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (type == BigDecimal.class && value instanceof Number && !(value instanceof BigDecimal)) {
            return new BigDecimal(value.toString());
        }
        if (type == Boolean.class && !(value instanceof Boolean)) {
            return "1".equals(value.toString().trim());
        }
        if (type == String.class) {
            return value.toString();
        }
        return value;
    }
}
