package async;

import androidx.core.util.Consumer;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

/**
 * One piece of work that gives one result: the callable runs on the executor given to
 * subscribeOn (else on the calling thread) and its result, or the error it throws, is handed to
 * subscribe's callbacks on the executor given to observeOn (else on the thread that ran it).
 */
public class Task<T> {
    private final Callable<T> callable;
    private Executor workExecutor;
    private Executor resultExecutor;
    private volatile boolean disposed;

    private Task(Callable<T> callable) {
        this.callable = callable;
    }

    public static <T> Task<T> fromCallable(Callable<T> callable) {
        return new Task<T>(callable);
    }

    public Task<T> subscribeOn(Executor executor) {
        workExecutor = executor;
        return this;
    }

    public Task<T> observeOn(Executor executor) {
        resultExecutor = executor;
        return this;
    }

    /**
     * Starts the work; the returned task can be disposed to drop a result not yet delivered.
     */
    public Task<T> subscribe(final Consumer<? super T> onSuccess, final Consumer<? super Throwable> onError) {
        Runnable work = new Runnable() {
            @Override
            public void run() {
                final T result;
                try {
                    result = callable.call();
                } catch (final Throwable e) {
                    deliver(new Runnable() {
                        @Override
                        public void run() {
                            onError.accept(e);
                        }
                    });
                    return;
                }
                deliver(new Runnable() {
                    @Override
                    public void run() {
                        onSuccess.accept(result);
                    }
                });
            }
        };
        if (workExecutor != null) {
            workExecutor.execute(work);
        } else {
            work.run();
        }
        return this;
    }

    /**
     * After this, neither callback of subscribe runs.
     */
    public void dispose() {
        disposed = true;
    }

    private void deliver(final Runnable runnable) {
        Runnable checked = new Runnable() {
            @Override
            public void run() {
                if (!disposed) {
                    runnable.run();
                }
            }
        };
        if (resultExecutor != null) {
            resultExecutor.execute(checked);
        } else {
            checked.run();
        }
    }
}
