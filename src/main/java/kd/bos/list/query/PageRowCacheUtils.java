package kd.bos.list.query;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.ThreadCache;

/**
 * The page row cache of the list being served: the list puts its page id and control key into
 * ThreadCache under PAGE_ID and CONTROL_KEY; the page's cache is the Redis hash
 * "form-pagecache:" + getCacheKey().
 */
public class PageRowCacheUtils {

    public static final String PAGE_ID = "PageRowCacheUtils.pageId";

    public static final String CONTROL_KEY = "PageRowCacheUtils.controlKey";

    public static String getPageId() {
        return (String) ThreadCache.get(PAGE_ID);
    }

    public static String getControlKey() {
        return (String) ThreadCache.get(CONTROL_KEY);
    }

    public static String getCacheKey() {
        return getCacheKey(getPageId());
    }

    private static String getCacheKey(String pageId) {
        return "pagerowcache_" + pageId;
    }

    /** Removes the page's "form-pagecache" hash. */
    public static void clearPageRowcache(String pageId) {
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("form-pagecache", new DistributeCacheHAPolicy(true, true))
                .remove(getCacheKey(pageId));
    }
}
