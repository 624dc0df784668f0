// Stand-in for the platform extension's thread service: a Java thread pool per task type; tasks run with the submitter's RequestContext.
package kd.bos.ext.fi.thread;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;

public class ThreadService {

    private static final Map<TaskType, ExecutorService> POOLS = new ConcurrentHashMap<>();

    private static ExecutorService pool(TaskType type) {
        return POOLS.computeIfAbsent(type, t -> {
            AtomicInteger n = new AtomicInteger();
            int size = Math.max(2, Math.min(8, Runtime.getRuntime().availableProcessors()));
            return Executors.newFixedThreadPool(size, r -> {
                Thread th = new Thread(r, "fi-" + t.name().toLowerCase() + "-" + n.incrementAndGet());
                th.setDaemon(true);
                return th;
            });
        });
    }

    /** Runs the task on the type's pool with the caller's RequestContext bound; failures surface through Future.get(). */
    public static <T> Future<T> submit(Callable<T> task, TaskType type) {
        RequestContext ctx = RequestContext.get();
        return pool(type).submit(() -> {
            RequestContext old = RequestContext.get();
            RequestContext.set(ctx);
            try {
                return task.call();
            } finally {
                RequestContext.set(old);
            }
        });
    }
}
