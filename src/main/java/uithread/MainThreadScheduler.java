/*
 * Exposes one shared Executor that posts each command to a Handler on the main Looper, so commands
 * run later on the UI thread, never inline.
 */
package uithread;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * Runs work on the main (UI) thread.
 */
public class MainThreadScheduler {
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static final Executor main = new Executor() {
        @Override
        public void execute(Runnable command) {
            handler.post(command);
        }
    };

    public static Executor get() {
        return main;
    }
}
