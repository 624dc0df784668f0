// Stand-in for the platform's thread life-cycle manager: wraps an executor so tasks run with the submitter's RequestContext.
package kd.bos.thread;

import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;
import kd.bos.threads.impl.RequestContextRunnable;

public class ThreadLifeCycleManager {

    public static ExecutorService wrapExecutorService(ExecutorService executor) {
        return new AbstractExecutorService() {
            @Override
            public void execute(Runnable command) {
                executor.execute(new RequestContextRunnable(command, RequestContext.get()));
            }

            @Override
            public void shutdown() {
                executor.shutdown();
            }

            @Override
            public List<Runnable> shutdownNow() {
                return executor.shutdownNow();
            }

            @Override
            public boolean isShutdown() {
                return executor.isShutdown();
            }

            @Override
            public boolean isTerminated() {
                return executor.isTerminated();
            }

            @Override
            public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
                return executor.awaitTermination(timeout, unit);
            }
        };
    }
}
