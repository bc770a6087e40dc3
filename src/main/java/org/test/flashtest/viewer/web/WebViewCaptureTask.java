/*
 * Captures a WebView to a PNG file in Pictures/WebCapture: the visible part, or the whole page
 * once prepareCapture has laid the view out at the page's full height. The view is drawn on the
 * main thread, the file written in the background, and the file (null on failure) handed to the
 * callback unless the task was stopped.
 */
package org.test.flashtest.viewer.web;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import listener.FileCaptureCallback;

import org.test.flashtest.util.ActivityUtil;
import org.test.flashtest.util.CommonTask3;
import org.test.flashtest.util.LogUtil;

public class WebViewCaptureTask extends CommonTask3<Void, Void, File> {
    private final Activity activity;
    private final WebView webView;
    private final boolean entirePage;
    private final FileCaptureCallback<File> callback;
    private Bitmap bitmap;

    public WebViewCaptureTask(Activity activity, WebView webView, boolean entirePage, FileCaptureCallback<File> callback) {
        this.activity = activity;
        this.webView = webView;
        this.entirePage = entirePage;
        this.callback = callback;
    }

    /**
     * Lays the view out as tall as its whole page, so that one draw holds all of it, then runs then.
     */
    public static void prepareCapture(WebView webView, Runnable then) {
        webView.measure(View.MeasureSpec.makeMeasureSpec(webView.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int height = Math.max(webView.getMeasuredHeight(), webView.getHeight());
        webView.layout(webView.getLeft(), webView.getTop(), webView.getLeft() + webView.getWidth(), webView.getTop() + height);
        webView.post(then);
    }

    @Override
    protected void onPreExecute() {
        try {
            if (webView.getWidth() > 0 && webView.getHeight() > 0) {
                bitmap = Bitmap.createBitmap(webView.getWidth(), webView.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                if (!entirePage) {
                    canvas.translate(-webView.getScrollX(), -webView.getScrollY());
                }
                webView.draw(canvas);
            }
        } catch (Exception | OutOfMemoryError e) {
            LogUtil.e(e);
            bitmap = null;
        }
        if (entirePage) {
            webView.requestLayout();
        }
    }

    @Override
    protected File doInBackground(Void... params) {
        if (bitmap == null || __isStop()) {
            return null;
        }
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "WebCapture");
        folder.mkdirs();
        File file = new File(folder, "webcapture_" + System.currentTimeMillis() + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            return file;
        } catch (Exception e) {
            LogUtil.e(e);
            file.delete();
            return null;
        }
    }

    @Override
    protected void onPostExecute(File file) {
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
        if (!__isStop() && ActivityUtil.isAlive(activity)) {
            callback.onResult(file);
        }
    }
}
