package kd.bos.cache;

/**
 * High-availability options of a distributed cache. With a single Redis host there is nothing to
 * fail over to, so the options are not read.
 */
public class DistributeCacheHAPolicy {

    public DistributeCacheHAPolicy(boolean ha, boolean strict) {
    }
}
