// Stand-in for the platform's context-carrying runnable: runs a task with a given RequestContext bound.
package kd.bos.threads.impl;

import kd.bos.context.RequestContext;

public class RequestContextRunnable implements Runnable {
    private final Runnable task;
    private final RequestContext ctx;

    public RequestContextRunnable(Runnable task, RequestContext ctx) {
        this.task = task;
        this.ctx = ctx;
    }

    /** Runs the task in the calling thread with ctx bound, then restores the previous binding. */
    @Override
    public void run() {
        RequestContext old = RequestContext.get();
        RequestContext.set(ctx);
        try {
            task.run();
        } finally {
            RequestContext.set(old);
        }
    }
}
