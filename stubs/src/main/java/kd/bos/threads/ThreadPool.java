// Stand-in for the platform's thread pool interface.
package kd.bos.threads;

public interface ThreadPool {

    void execute(Runnable task);

    /** Stops taking tasks and waits for the running ones to finish. */
    void close();
}
