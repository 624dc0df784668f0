package kd.fi.gl.service;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Background tasks of the module, run on a small pool with the submitting request's context.
 */
public class GLThreadService {

    private static final Log logger = LogFactory.getLog(GLThreadService.class);

    private static final AtomicInteger SEQ = new AtomicInteger();

    /**
     * Four daemon threads serve all tasks; further tasks wait in the pool's unbounded queue. The
     * daemon flag lets the JVM exit with tasks still pending.
     */
    private static final ExecutorService PAGE_LOADING_POOL = Executors.newFixedThreadPool(4, r -> {
        Thread t = new Thread(r, "gl-page-loading-" + SEQ.incrementAndGet());
        t.setDaemon(true);
        return t;
    });

    /**
     * Runs the task in the background. The key names the task in the log; failures are logged,
     * not thrown.
     */
    public static Future<?> asyncPageLoadingTask(String key, Runnable task) {
        // Copied on the caller's thread, because pool threads have no request context of their
        // own.
        RequestContext ctx = RequestContext.get().copy();
        return PAGE_LOADING_POOL.submit(() -> {
            RequestContext.set(ctx);
            try {
                task.run();
            } catch (RuntimeException e) {
                // Only RuntimeExceptions are caught here; an Error still ends up in the returned
                // Future.
                logger.error("background task " + key + " failed", e);
            } finally {
                // Cleared so the reused pool thread does not carry this context into the next
                // task.
                RequestContext.set(null);
            }
        });
    }
}
