package kd.bos.algo;

import java.util.List;

/**
 * Rows kept under an id so that later requests can read them by position.
 */
public interface CachedDataSet {

    String getCacheId();

    RowMeta getRowMeta();

    List<Row> getList(int start, int count);

    void close();
}
