/*
 * Makes pools that hand each task straight to a thread, because a SynchronousQueue holds nothing.
 * Once maxSize threads are busy, the default policy rejects new tasks.
 */
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPools {

    public static ExecutorService newCachedExecutorService(String name, int coreSize, int maxSize) {
        AtomicInteger count = new AtomicInteger();
        // A maxSize below coreSize is raised to coreSize. Threads beyond the core exit after 60
        // idle seconds, and every thread is a daemon named name-1, name-2, and so on.
        return new ThreadPoolExecutor(coreSize, Math.max(coreSize, maxSize), 60, TimeUnit.SECONDS, new SynchronousQueue<>(), r -> {
            Thread t = new Thread(r, name + "-" + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
    }
}
