package org.test.flashtest.serviceback;

/**
 * Whether the app's background work is still going on, so that leaving the start page must not end
 * the process.
 */
public class ServiceState {
    /** True while the background archive service runs a job. */
    public static boolean isActive() {
        BackgroundTaskHolder holder = BackgroundTaskHolder.getInstance();
        return holder != null && holder.isWorking();
    }
}
