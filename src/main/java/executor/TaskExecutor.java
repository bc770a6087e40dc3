package executor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A fixed pool of threads for the HTTP server's request work.
 */
public class TaskExecutor {
    private final ExecutorService pool;

    public TaskExecutor(int threads) {
        pool = Executors.newFixedThreadPool(threads);
    }

    public void execute(Runnable task) {
        pool.execute(task);
    }

    public void shutdown() {
        pool.shutdown();
    }
}
