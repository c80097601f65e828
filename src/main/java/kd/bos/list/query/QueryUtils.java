package kd.bos.list.query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.list.QueryResult;
import kd.bos.entity.list.SummaryResult;

/**
 * Turns a list query's rows into DynamicObjects of the builder's return type and sums its sum
 * fields over them.
 */
public class QueryUtils {

    private final QueryBuilder queryBuilder;

    public QueryUtils(QueryBuilder queryBuilder) {
        this.queryBuilder = queryBuilder;
    }

    /** The rows as the builder's return type; with sum, also the sums of its sum fields. */
    public QueryResult getQueryResult(Iterator<Row> rows, RowMeta rowMeta, boolean sum) {
        Map<String, Mapper> mappers = getMappers(rowMeta, -1);
        Map<String, SummaryResult> sums = getSumResultsMap();
        List<Row> list = new ArrayList<>();
        while (rows.hasNext()) {
            Row row = rows.next();
            if (sum) {
                addRowSummaryResult(row, mappers, sums);
            }
            list.add(row);
        }
        QueryResult result = new QueryResult();
        result.setCollection(getCollection(list, mappers));
        result.setSummaryResults(new ArrayList<>(sums.values()));
        return result;
    }

    /**
     * A mapper per property of the return type: the row field of its name, or seqIndex for the
     * builder's seq field (-1: the rows have no seq value).
     */
    public Map<String, Mapper> getMappers(RowMeta rowMeta, int seqIndex) {
        Map<String, Mapper> mappers = new HashMap<>();
        for (DynamicProperty p : ((DynamicObjectType) queryBuilder.getReturnEntityType()).getProperties()) {
            int index = p.getName().equalsIgnoreCase(queryBuilder.getSeqField()) ? seqIndex : rowMeta.getFieldIndex(p.getName());
            if (index >= 0) {
                mappers.put(p.getName(), new Mapper(index, p));
            }
        }
        return mappers;
    }

    /** An empty sum per sum field of the builder. */
    public Map<String, SummaryResult> getSumResultsMap() {
        Map<String, SummaryResult> sums = new LinkedHashMap<>();
        for (String field : queryBuilder.getSumFields()) {
            sums.put(field, new SummaryResult(field));
        }
        return sums;
    }

    public DynamicObjectCollection getCollection(List<Row> rows, Map<String, Mapper> mappers) {
        DynamicObjectType type = (DynamicObjectType) queryBuilder.getReturnEntityType();
        DynamicObjectCollection collection = new DynamicObjectCollection(type, null);
        for (Row row : rows) {
            DynamicObject obj = type.createInstance();
            for (Mapper mapper : mappers.values()) {
                obj.set(mapper.getProperty().getName(), row.get(mapper.getIndex()));
            }
            collection.add(obj);
        }
        return collection;
    }

    /** Adds the row's value of each sum field that maps to a row field. */
    public void addRowSummaryResult(Row row, Map<String, Mapper> mappers, Map<String, SummaryResult> sumResults) {
        for (SummaryResult sum : sumResults.values()) {
            Mapper mapper = mappers.get(sum.getFieldName());
            if (mapper != null) {
                sum.add(row.get(mapper.getIndex()));
            }
        }
    }
}
