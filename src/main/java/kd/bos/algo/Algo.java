package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.dataset.MemDataSet;
import kd.bos.algo.dataset.cache.CachedDataSetBuilder;

/**
 * Makes in-memory DataSets and finds cached ones.
 */
public class Algo {

    public static Algo create(String name) {
        return new Algo();
    }

    public DataSet createDataSet(Iterator<Object[]> rows, RowMeta rowMeta) {
        List<Object[]> list = new ArrayList<>();
        rows.forEachRemaining(list::add);
        return new MemDataSet(rowMeta, list);
    }

    public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
        return new DataSetBuilder(rowMeta);
    }

    /** The cached DataSet of that id, or null when it was closed or timed out. */
    public static CachedDataSet getCacheDataSet(String cacheId) {
        return CachedDataSetBuilder.get(cacheId);
    }
}
