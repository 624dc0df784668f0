package kd.fi.gl.common;

import kd.bos.context.RequestContext;
import kd.bos.threads.impl.RequestContextRunnable;

/**
 * A unit of work handed to another thread. It takes the request context of the thread that
 * creates it and runs the work under that context.
 */
public class Task implements Runnable {

    private final Runnable runnable;

    private final RequestContext requestContext;

    public Task(Runnable runnable) {
        this.runnable = runnable;
        // The context is captured here, so create the task on the submitting thread, not on the
        // worker.
        this.requestContext = RequestContext.get();
    }

    @Override
    public void run() {
        new RequestContextRunnable(runnable, requestContext).run();
    }
}
