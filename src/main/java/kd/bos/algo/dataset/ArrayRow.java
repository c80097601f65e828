/*
 * The plain AbstractRow: holds the meta and values given.
 */
package kd.bos.algo.dataset;

import kd.bos.algo.RowMeta;

public class ArrayRow extends AbstractRow {

    public ArrayRow(RowMeta rowMeta, Object[] values) {
        super(rowMeta, values);
    }
}
