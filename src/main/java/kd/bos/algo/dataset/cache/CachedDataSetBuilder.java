package kd.bos.algo.dataset.cache;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowUtil;

/**
 * Builds CachedDataSets, kept in a JVM-local registry under a generated id until closed or timed out.
 */
public class CachedDataSetBuilder {

    private static final Map<String, Cached> REGISTRY = new ConcurrentHashMap<>();

    private final RowMeta rowMeta;
    private final CacheHint hint;
    private final String name;
    private final List<Row> rows = new ArrayList<>();

    public CachedDataSetBuilder(RowMeta rowMeta, CacheHint hint, String name) {
        this.rowMeta = rowMeta;
        this.hint = hint;
        this.name = name;
    }

    public void append(Iterator<Row> rows) {
        rows.forEachRemaining(row -> this.rows.add(RowUtil.persist(row)));
    }

    public CachedDataSet build() {
        Cached cached = new Cached(name + "-" + UUID.randomUUID(), rowMeta, rows,
                System.currentTimeMillis() + hint.getTimeoutMillis());
        REGISTRY.put(cached.id, cached);
        return cached;
    }

    public static CachedDataSet get(String cacheId) {
        Cached cached = cacheId == null ? null : REGISTRY.get(cacheId);
        if (cached != null && cached.expires < System.currentTimeMillis()) {
            cached.close();
            return null;
        }
        return cached;
    }

    private static class Cached implements CachedDataSet {
        private final String id;
        private final RowMeta rowMeta;
        private final List<Row> rows;
        private final long expires;

        Cached(String id, RowMeta rowMeta, List<Row> rows, long expires) {
            this.id = id;
            this.rowMeta = rowMeta;
            this.rows = rows;
            this.expires = expires;
        }

        @Override
        public String getCacheId() {
            return id;
        }

        @Override
        public RowMeta getRowMeta() {
            return rowMeta;
        }

        @Override
        public List<Row> getList(int start, int count) {
            int from = Math.min(Math.max(start, 0), rows.size());
            return new ArrayList<>(rows.subList(from, Math.min(rows.size(), from + count)));
        }

        @Override
        public void close() {
            REGISTRY.remove(id);
        }
    }
}
