package kd.bos.cache.redis;

import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;

/**
 * The gateway's session registry: the Redis hash {@code gateway:sessions}, whose fields are
 * {@code sessionId} or {@code sessionId@@@accountId} and whose values are user ids.
 */
public class RedisSessionableCache {

    public Map<String, String> getPartSessionIdsWithAccountId() {
        return CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache(null, new DistributeCacheHAPolicy(true, false)).getAll("gateway:sessions");
    }
}
