/*
 * Gathers rows for a MemDataSet. append stores a clone of each row's values, so later writes to
 * that row's array don't reach the built set.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.dataset.MemDataSet;

/**
 * Collects rows into a DataSet.
 */
public class DataSetBuilder {

    private final RowMeta rowMeta;
    private final List<Object[]> rows = new ArrayList<>();

    public DataSetBuilder(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    public void append(Row row) {
        rows.add(row.values().clone());
    }

    public DataSet build() {
        return new MemDataSet(rowMeta, rows);
    }
}
