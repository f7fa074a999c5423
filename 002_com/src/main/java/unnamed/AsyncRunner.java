/*
 * Hands tasks to one shared cached thread pool, which reuses idle threads and starts new ones when
 * needed, so queued jobs may run in parallel.
 */
package unnamed;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Runs short jobs off the calling thread. */
public final class AsyncRunner {

    public static final ExecutorService executor = Executors.newCachedThreadPool();

    public static void execute(Runnable task) {
        executor.execute(task);
    }

    public static void runAsync(Runnable task) {
        execute(task);
    }
}
