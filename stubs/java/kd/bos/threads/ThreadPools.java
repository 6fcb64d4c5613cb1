// Stand-in of the host platform: the thread-pool factory, backed by real executors.
package kd.bos.threads;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Makes thread pools on real executors (daemon threads). The host can wait for every queued task
 * with awaitIdle.
 */
public class ThreadPools {

    private static final Log LOG = LogFactory.getLog(ThreadPools.class);
    private static final List<ExecutorThreadPool> POOLS = new CopyOnWriteArrayList<>();

    /**
     * A pool of up to maxPoolSize threads (idle ones time out); more work waits in the queue.
     */
    public static ThreadPool newCachedThreadPool(String name, int corePoolSize, int maxPoolSize) {
        ExecutorThreadPool pool = new ExecutorThreadPool(name, corePoolSize, maxPoolSize);
        POOLS.add(pool);
        return pool;
    }

    /**
     * Host side: waits until no pool has work queued or running. Returns false when the time ran
     * out first.
     */
    public static boolean awaitIdle(long timeoutMillis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        for (ExecutorThreadPool pool : POOLS) {
            if (!pool.awaitIdle(deadline)) {
                return false;
            }
        }
        return true;
    }

    private static final class ExecutorThreadPool implements ThreadPool {

        private final ThreadPoolExecutor executor;
        private final Object lock = new Object();
        private int pending;

        ExecutorThreadPool(String name, int corePoolSize, int maxPoolSize) {
            AtomicInteger threadNo = new AtomicInteger();
            ThreadFactory factory = runnable -> {
                Thread thread = new Thread(runnable, name + "-" + threadNo.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            };
            // An executor with an unbounded queue never grows past its core size, so the core size is
            // the max: up to maxPoolSize threads work at once, and nothing is rejected.
            int size = Math.max(1, Math.max(corePoolSize, maxPoolSize));
            executor = new ThreadPoolExecutor(size, size, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), factory);
            executor.allowCoreThreadTimeOut(true);
        }

        @Override
        public void execute(Runnable command) {
            synchronized (lock) {
                pending++;
            }
            executor.execute(() -> {
                try {
                    command.run();
                } catch (RuntimeException | Error e) {
                    LOG.error("task failed", e);
                } finally {
                    synchronized (lock) {
                        pending--;
                        lock.notifyAll();
                    }
                }
            });
        }

        boolean awaitIdle(long deadline) throws InterruptedException {
            synchronized (lock) {
                while (pending > 0) {
                    long left = deadline - System.currentTimeMillis();
                    if (left <= 0) {
                        return false;
                    }
                    lock.wait(left);
                }
                return true;
            }
        }
    }
}
