package schedulers;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Background threads for file and network work, created as needed and reused.
 */
public class IoSchedulers {
    private static final ExecutorService io = Executors.newCachedThreadPool();

    public static Executor io() {
        return io;
    }
}
