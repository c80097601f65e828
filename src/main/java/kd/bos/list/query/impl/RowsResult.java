package kd.bos.list.query.impl;

import java.util.List;

import kd.bos.algo.Row;
import kd.bos.entity.list.SummaryResult;

/**
 * The rows a list page keeps (seq values added) and the sums over the rows read.
 */
public class RowsResult {

    private final List<Row> dealRows;
    private final List<SummaryResult> summaryResults;

    /** The count is not kept: the page answers its rows, not the size of the whole result. */
    public RowsResult(List<Row> dealRows, int count, List<SummaryResult> summaryResults) {
        this.dealRows = dealRows;
        this.summaryResults = summaryResults;
    }

    public List<Row> getDealRows() {
        return dealRows;
    }

    public List<SummaryResult> getSummaryResults() {
        return summaryResults;
    }
}
