/*
 * Detects the character set of a text file in the background, the way the text editor does, and
 * hands its name to the callback on the main thread: null when the file cannot be read or no set
 * is found. A stopped check reports nothing.
 */
package org.test.flashtest.browser.task;

import android.app.Activity;

import com.dalvero.myedit.util.CharsetDetectorUtil;

import java.io.File;

import callback.ResultCallback;

import org.test.flashtest.util.CommonTask3;
import org.test.flashtest.util.LogUtil;

public class EncodingCheckerTask extends CommonTask3<Void, Void, String> {
    private final File file;
    private final ResultCallback callback;

    public EncodingCheckerTask(Activity activity, File file, ResultCallback callback) {
        this.file = file;
        this.callback = callback;
    }

    public void startCheck() {
        startTask();
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            CharsetDetectorUtil.Detection detection = CharsetDetectorUtil.INSTANCE.detectCharsetWithConfidence(file);
            if (detection != null && detection.getCharset() != null) {
                return CharsetDetectorUtil.INSTANCE.encodingName(detection.getCharset());
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(String encoding) {
        if (!__isStop()) {
            callback.run(encoding);
        }
    }
}
