package kd.bos.entity.cache;

import kd.bos.util.ConfigurationUtil;

/**
 * Settings of the list caches.
 */
public class CacheKeyUtil {

    /** Seconds a list's page cache lives: the property bos.billlist.pagecache.timeout, default 1800. */
    public static int getPageCacheKeyTimeout() {
        return ConfigurationUtil.getInteger("bos.billlist.pagecache.timeout", 1800);
    }
}
