// Stand-in of the host platform: a named thread pool.
package kd.bos.threads;

/**
 * Runs work on its own threads.
 */
public interface ThreadPool {

    void execute(Runnable command);
}
