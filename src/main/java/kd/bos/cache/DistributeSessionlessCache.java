package kd.bos.cache;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import redis.clients.jedis.JedisPooled;

/**
 * Sets, hashes and keys in Redis shared by all nodes; a non-null region prefixes every key as
 * {@code region:key}.
 */
public class DistributeSessionlessCache {

    private final JedisPooled jedis;
    private final String region;

    DistributeSessionlessCache(JedisPooled jedis, String region) {
        this.jedis = jedis;
        this.region = region;
    }

    private String key(String key) {
        return region == null ? key : region + ":" + key;
    }

    public String[] getSetValues(String key) {
        return jedis.smembers(key(key)).toArray(new String[0]);
    }

    public void removeSetValues(String key, String[] values) {
        jedis.srem(key(key), values);
    }

    public Object get(String key, String field) {
        return jedis.hget(key(key), field);
    }

    /** The values of the fields of the hash under the key, null where a field is missing. */
    public List<String> get(String key, String[] fields) {
        return jedis.hmget(key(key), fields);
    }

    public Map<String, String> getAll(String key) {
        return new HashMap<>(jedis.hgetAll(key(key)));
    }

    public void put(String key, Map<String, String> values, int timeout, TimeUnit unit) {
        jedis.hset(key(key), values);
        jedis.expire(key(key), unit.toSeconds(timeout));
    }

    /** Removes the fields from the hash under the key. */
    public void remove(String key, String... fields) {
        jedis.hdel(key(key), fields);
    }

    /** Removes the key. */
    public void remove(String key) {
        jedis.del(key(key));
    }

    public void expireAfter(String key, int seconds) {
        jedis.expire(key(key), seconds);
    }
}
