/*
 * Background task that splits the open text into numbered files of 1000 lines each in the
 * activity's split directory, so pages can be shown while the rest is still being written. It
 * first skips the lines already counted in loader.linesDone, then writes chunks, updating
 * linesDone and posting a refresh after each one. On completion it saves the last partial chunk,
 * marks the loader finished, posts the final refresh and an optional position restore, then sets
 * splitFinished and its time. cancel only sets a flag, which both loops check before each line.
 */
package org.test.flashtest.viewer.text.LongText;

import java.io.File;

import task.CancellableTask;
import settings.AppSettings;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.util.ActivityUtil;
import org.test.flashtest.util.DeviceUtil;
import org.test.flashtest.util.LogUtil;

class TextSplitTask extends CancellableTask {
    volatile boolean cancelled = false;
    final ActText.TextLoader loader;

    TextSplitTask(ActText.TextLoader textLoader) {
        this.loader = textLoader;
    }

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public void run() {
        try {
            boolean hasLineNo = false;
            // An explicit line number in the start intent turns off the last-position restore for
            // this run. Removing the extra means only this run sees it.
            if (loader.actText.startIntent != null && loader.actText.startIntent.hasExtra("lno")) {
                loader.actText.startIntent.removeExtra("lno");
                hasLineNo = true;
            }
            try {
                // Holds row and pixel offset. It stays {0, 0} when no restore is wanted, and that
                // value later stops the restore from being posted.
                int[] lastPos = {0, 0};
                if (AppSettings.getInstance().autoMoveLastPos && !hasLineNo) {
                    loader.actText.loadLastPosition(lastPos);
                }

                // skip the lines that were already split
                int lineNo = 0;
                while (!cancelled && lineNo < loader.linesDone) {
                    loader.reader.readLine();
                    lineNo++;
                }

                // write the remaining text into files of 1000 lines each
                TextChunkWriter chunk = new TextChunkWriter();
                while (!cancelled) {
                    String line = loader.reader.readLine();
                    if (line == null) {
                        break;
                    }
                    chunk.addLine(line);
                    int nextLineNo = lineNo + 1;
                    if (chunk.lineCount == 1000) {
                        File dir = loader.actText.splitDir;
                        String name = String.format("%d", Integer.valueOf(lineNo / 1000));
                        chunk.save(new File(dir, name));
                        chunk.clear();
                        // linesDone moves forward only after the chunk is on disk, so the UI never
                        // asks for lines that are not yet written.
                        loader.linesDone = nextLineNo;
                        loader.actText.uiHandler.post(new ShowPageRunnable(this));
                    }
                    lineNo = nextLineNo;
                }

                if (!cancelled) {
                    if (chunk.lineCount > 0) {
                        File dir = loader.actText.splitDir;
                        // After the loop, lineNo is the total line count, so lineNo - 1 is the
                        // last index; with 2500 lines, the remaining 500 go to file 2.
                        String name = String.format("%d", Integer.valueOf((lineNo - 1) / 1000));
                        chunk.save(new File(dir, name));
                        chunk.clear();
                    }
                    loader.linesDone = lineNo;
                    loader.finished = true;
                    loader.actText.uiHandler.post(new ShowPageAndScrollRunnable(this));
                    if (AppSettings.getInstance().autoMoveLastPos && (lastPos[0] > 0 || lastPos[1] > 0)
                            && !ActivityUtil.isActivityDestroyed(loader.actText)) {
                        loader.actText.runOnUiThread(new RestorePositionRunnable(this, lastPos));
                    }
                    loader.actText.splitFinished.set(true);
                    loader.actText.splitFinishedTime = System.currentTimeMillis();
                }
            } catch (Exception e) {
                LogUtil.e(e);
                if (!cancelled) {
                    loader.finished = true;
                    loader.actText.uiHandler.post(new ShowPageAndScrollRunnable(this));
                }
            } catch (OutOfMemoryError e) {
                LogUtil.e(e);
                ActText actText = loader.actText;
                actText.showMessage(actText.getString(R.string.error_outof_memory_textviewer), false);
                DeviceUtil.SystemGc();
            }
        } finally {
            DeviceUtil.SystemGc();
        }
    }

}
