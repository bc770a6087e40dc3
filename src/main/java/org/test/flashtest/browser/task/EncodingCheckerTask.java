package org.test.flashtest.browser.task;

import android.app.Activity;

import callback.ResultCallback;

import com.dalvero.myedit.util.CharsetDetectorUtil;

import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.LogUtil;

import java.io.File;
import java.nio.charset.Charset;

/**
 * Finds the charset of a text file off the main thread (the editor's CharsetDetectorUtil) and
 * hands its name to the callback, or null when it cannot be told. Nothing is handed on after
 * stopTask.
 */
public class EncodingCheckerTask extends CommonTask<Void, Void, String> {
    private final Activity activity;
    private final File file;
    private final ResultCallback callback;

    public EncodingCheckerTask(Activity activity, File file, ResultCallback callback) {
        this.activity = activity;
        this.file = file;
        this.callback = callback;
    }

    public void startCheck() {
        startTask();
    }

    public void stopTask() {
        cancel(false);
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            CharsetDetectorUtil.Detection d = CharsetDetectorUtil.INSTANCE.detectCharsetWithConfidence(file);
            Charset charset = d != null ? d.getCharset() : null;
            return charset != null ? charset.name() : null;
        } catch (Exception e) {
            LogUtil.e(e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(String charset) {
        if (!activity.isFinishing()) {
            callback.run(charset);
        }
    }
}
