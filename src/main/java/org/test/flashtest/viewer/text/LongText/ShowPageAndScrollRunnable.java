/*
 * Posted once when splitting completes: it shows the final line count, then tells the activity
 * that loading has finished.
 */
package org.test.flashtest.viewer.text.LongText;

class ShowPageAndScrollRunnable implements Runnable {

    final TextSplitTask splitTask;

    ShowPageAndScrollRunnable(TextSplitTask splitTask) {
        this.splitTask = splitTask;
    }

    public void run() {
        splitTask.loader.actText.onLinesLoaded(splitTask.loader.linesDone);
        splitTask.loader.actText.onLoadFinished();
    }

}
