package kd.bos.algo;

import java.util.concurrent.TimeUnit;

/**
 * How a CachedDataSet is kept: its page size and how long it lives.
 */
public class CacheHint {

    private int pageSize;
    private long timeoutMillis = TimeUnit.MINUTES.toMillis(10);

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public long getTimeoutMillis() {
        return timeoutMillis;
    }

    public void setTimeout(int timeout, TimeUnit unit) {
        this.timeoutMillis = unit.toMillis(timeout);
    }
}
