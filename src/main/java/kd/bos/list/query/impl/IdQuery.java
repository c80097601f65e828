package kd.bos.list.query.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowUtil;
import kd.bos.algo.dataset.ArrayRow;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.list.QueryResult;
import kd.bos.entity.list.SummaryResult;
import kd.bos.ksql.util.StringUtil;
import kd.bos.list.query.Mapper;
import kd.bos.list.query.QueryUtils;

/**
 * The plain list query: Query's getData over the ORM, plus the builder of the running query and
 * the row helpers (sums, seq numbers, rows to DynamicObjects) that SqlQuery pages with.
 */
public class IdQuery extends Query {

    protected QueryBuilder queryBuilder;

    /** The rows of ds with their seq values, none when a re-summary is asked, and the sums over all of them. */
    protected RowsResult getRowsResult(DataSet ds, QueryBuilder queryBuilder) {
        RowMeta rowMeta = ds.getRowMeta();
        QueryUtils queryUtils = new QueryUtils(queryBuilder);
        Map<String, Mapper> mappers = getMappers(queryBuilder, rowMeta, -1);
        Map<String, SummaryResult> sums = getSumResultsMap(queryBuilder);
        String seqField = queryBuilder.getSeqField();
        RowMeta seqRowMeta = StringUtil.isEmpty(seqField) ? null : rowMetaAddField(rowMeta, seqField, DataType.IntegerType);
        int seq = queryBuilder.getStart() + 1;
        List<Row> dealRows = new ArrayList<>();
        for (Row row : ds) {
            queryUtils.addRowSummaryResult(row, mappers, sums);
            if (!queryBuilder.isNeedResum()) {
                dealRows.add(seqRowMeta == null ? RowUtil.persist(row) : rowAddField(row, seqRowMeta, seq++));
            }
        }
        return new RowsResult(dealRows, dealRows.size(), new ArrayList<>(sums.values()));
    }

    /** The rows as the builder's return type; when it names a seq field, its value is the rows' field after rowMeta's. */
    protected DynamicObjectCollection getDynamicCollection(List<Row> rows, Object parent, RowMeta rowMeta,
            QueryBuilder queryBuilder) {
        int seqIndex = StringUtil.isEmpty(queryBuilder.getSeqField()) ? -1 : rowMeta.getFieldCount();
        return new QueryUtils(queryBuilder).getCollection(rows, getMappers(queryBuilder, rowMeta, seqIndex));
    }

    /** Keeps the page's rows and sums as the query result; the page does not count the whole result, so the counts are not kept. */
    protected void setQueryResult(DynamicObjectCollection collection, int dataCount, int billDataCount,
            QueryBuilder queryBuilder, List<SummaryResult> summaryResults) {
        queryResult = new QueryResult();
        queryResult.setCollection(collection);
        queryResult.setSummaryResults(summaryResults);
    }

    protected Map<String, SummaryResult> getSumResultsMap(QueryBuilder queryBuilder) {
        return new QueryUtils(queryBuilder).getSumResultsMap();
    }

    protected Map<String, Mapper> getMappers(QueryBuilder queryBuilder, RowMeta rowMeta, int seqIndex) {
        return new QueryUtils(queryBuilder).getMappers(rowMeta, seqIndex);
    }

    /** rowMeta with one more field at its end. */
    protected RowMeta rowMetaAddField(RowMeta rowMeta, String field, DataType dataType) {
        int n = rowMeta.getFieldCount();
        String[] names = Arrays.copyOf(rowMeta.getFieldNames(), n + 1);
        DataType[] types = new DataType[n + 1];
        for (int i = 0; i < n; i++) {
            types[i] = rowMeta.getDataType(i);
        }
        names[n] = field;
        types[n] = dataType;
        return new RowMeta(names, types);
    }

    /** A detached copy of row with value as the last field of rowMeta. */
    protected Row rowAddField(Row row, RowMeta rowMeta, int value) {
        Object[] values = Arrays.copyOf(row.values(), rowMeta.getFieldCount());
        values[values.length - 1] = value;
        return new ArrayRow(rowMeta, values);
    }

    /** The field names of order terms "field [asc|desc]". */
    protected Set<String> orderByToSet(String orderBys) {
        Set<String> fields = new LinkedHashSet<>();
        if (!StringUtil.isEmpty(orderBys)) {
            for (String term : orderBys.split(",")) {
                if (!term.trim().isEmpty()) {
                    fields.add(term.trim().split("\\s+")[0]);
                }
            }
        }
        return fields;
    }

    protected Set<String> selectFieldsToSet(String selectFields) {
        Set<String> fields = new LinkedHashSet<>();
        for (String field : selectFields.split(",")) {
            fields.add(field.trim());
        }
        return fields;
    }
}
