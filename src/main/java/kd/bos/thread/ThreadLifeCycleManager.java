/*
 * Wraps a task so that, once it returns or throws, the thread's RequestContext is removed and its
 * ThreadCache cleared.
 */
package kd.bos.thread;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;

public class ThreadLifeCycleManager {

    public static Runnable wrapRunnable(Runnable runnable) {
        return () -> {
            try {
                runnable.run();
            } finally {
                RequestContext.remove();
                ThreadCache.clear();
            }
        };
    }
}
