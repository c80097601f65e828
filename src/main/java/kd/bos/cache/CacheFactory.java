package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import redis.clients.jedis.JedisPooled;

/**
 * Hands out Redis-backed caches; the Redis host is read from the system properties
 * {@code redis.host} and {@code redis.port} (default localhost:6379), one pool per host and port.
 */
public class CacheFactory {

    private static final CacheFactory COMMON = new CacheFactory();
    private static final Map<String, JedisPooled> POOLS = new ConcurrentHashMap<>();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region, DistributeCacheHAPolicy policy) {
        String host = System.getProperty("redis.host", "localhost");
        int port = Integer.parseInt(System.getProperty("redis.port", "6379"));
        JedisPooled jedis = POOLS.computeIfAbsent(host + ":" + port, k -> new JedisPooled(host, port));
        return new DistributeSessionlessCache(jedis, region);
    }
}
