/*
 * Posted to the UI thread after each saved chunk to show the lines split so far.
 */
package org.test.flashtest.viewer.text.LongText;

class ShowPageRunnable implements Runnable {

    final TextSplitTask splitTask;

    ShowPageRunnable(TextSplitTask splitTask) {
        this.splitTask = splitTask;
    }

    public void run() {
        splitTask.loader.actText.onLinesLoaded(splitTask.loader.linesDone);
    }
}
