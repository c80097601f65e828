/*
 * Detaches a row from its DataSet; the row must be an AbstractRow.
 */
package kd.bos.algo;

import kd.bos.algo.dataset.AbstractRow;

public class RowUtil {

    public static Row persist(Row row) {
        return ((AbstractRow) row).persist();
    }
}
