/*
 * Runs on the UI thread and calls toggleFilterBar(true, 1) on the activity reached through the
 * ApplyResultTask and ActionResultCallback chain.
 */
package org.test.flashtest.browser;

class RefreshRunnable implements Runnable {

    private final ApplyResultTask task;

    RefreshRunnable(ApplyResultTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.action.activity.toggleFilterBar(true, 1);
    }
}
