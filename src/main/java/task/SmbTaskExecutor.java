package task;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.test.flashtest.util.LogUtil;

/**
 * Runs SMB requests one at a time on its own thread; execute returns when the request has run.
 */
public class SmbTaskExecutor {
    private static final SmbTaskExecutor instance = new SmbTaskExecutor();
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    public static SmbTaskExecutor getInstance() {
        return instance;
    }

    public void execute(Runnable request) throws InterruptedException {
        try {
            worker.submit(request).get();
        } catch (ExecutionException e) {
            LogUtil.e(e);
        }
    }
}
