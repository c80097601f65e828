/*
 * Builds a cached data set in two stages. append encodes each row into a local map keyed by
 * position. build adds the encoded meta, writes the whole map as one hash with an expiry, and
 * returns a handle. get rebuilds a handle from the meta field alone. Handles read row ranges with
 * one hash read and decode them, and close deletes the hash.
 */
package kd.bos.algo.dataset.cache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.IntStream;

import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.ArrayRow;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * Builds CachedDataSets, kept in Redis under a generated id until closed or timed out, so that any
 * process finds them: a hash whose field "meta" holds the row meta and field i the i-th row, each
 * Java-serialized as Base64 text so that values keep their Java types.
 */
public class CachedDataSetBuilder {

    private static final String META = "meta";

    private final RowMeta rowMeta;
    private final CacheHint hint;
    private final String name;
    /**
     * Keys "0", "1", ... in append order, plus "meta" once built.
     */
    private final Map<String, String> rows = new HashMap<>();

    public CachedDataSetBuilder(RowMeta rowMeta, CacheHint hint, String name) {
        this.rowMeta = rowMeta;
        this.hint = hint;
        this.name = name;
    }

    public void append(Iterator<Row> rows) {
        // The key is the map's current size, so numbering continues across calls: after 3 rows,
        // the next is "3".
        rows.forEachRemaining(row -> this.rows.put(String.valueOf(this.rows.size()), encode(row.values())));
    }

    public CachedDataSet build() {
        // The random part keeps builds with the same name apart.
        String id = name + "-" + UUID.randomUUID();
        rows.put(META, encode(rowMeta));
        // Timeout in milliseconds, turned to whole seconds for the expiry, so 10 minutes is 600000
        // ms, or 600 s, and 1500 ms becomes 1 s.
        cache().put(id, rows, (int) hint.getTimeoutMillis(), TimeUnit.MILLISECONDS);
        return new Cached(id, rowMeta);
    }

    public static CachedDataSet get(String cacheId) {
        Object meta = cacheId == null ? null : cache().get(cacheId, META);
        // A null id or a hash without meta gives null; a null id makes no Redis call.
        return meta == null ? null : new Cached(cacheId, (RowMeta) decode(meta.toString()));
    }

    private static DistributeSessionlessCache cache() {
        // Region null, so ids are used unprefixed; the factory reuses one pool per host and port.
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(null, new DistributeCacheHAPolicy(true, true));
    }

    private static String encode(Object value) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
        } catch (Exception e) {
            // Any serialization failure surfaces as a KDException carrying the cause.
            throw new KDException(e, BosErrorCode.bOS, e.getMessage());
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    private static Object decode(String text) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(text)))) {
            return in.readObject();
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.bOS, e.getMessage());
        }
    }

    private static class Cached implements CachedDataSet {
        private final String id;
        private final RowMeta rowMeta;

        Cached(String id, RowMeta rowMeta) {
            this.id = id;
            this.rowMeta = rowMeta;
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
            // Field names from start to start+count-1, with a negative start raised to 0. Start 20
            // and count 10 ask for "20" to "29".
            String[] fields = IntStream.range(Math.max(start, 0), start + count).mapToObj(String::valueOf).toArray(String[]::new);
            List<Row> list = new ArrayList<>();
            // An empty range makes no Redis call and gives an empty list.
            for (String row : fields.length == 0 ? new ArrayList<String>() : cache().get(id, fields)) {
                if (row == null) {
                    // Rows are stored from "0" without gaps, so the first missing field ends the
                    // data. With 25 rows, start 20 and count 10 return 5.
                    break;
                }
                list.add(new ArrayRow(rowMeta, (Object[]) decode(row)));
            }
            return list;
        }

        @Override
        public void close() {
            // Deletes the whole hash, meta included, so a later get for this id returns null.
            cache().remove(id);
        }
    }
}
