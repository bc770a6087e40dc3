/*
 * Hands each download a page starts to the system DownloadManager. The file is saved in the public
 * Downloads folder, the request carries the page's cookies and user agent, and a notification is
 * shown when it completes. After the request is queued, the expected file path is resolved on an
 * IO thread and shown in a toast on the main thread. An exception while building or queuing the
 * request is logged, and its message is shown in a toast.
 */
package org.test.flashtest.viewer;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.widget.Toast;

import async.Task;
import ca.UriPathResolver;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.Urix;

import schedulers.IoSchedulers;
import uithread.MainThreadScheduler;

/**
 * LocalWebViewActivity.setupWebView registers one of these on each WebView it configures; the
 * activity supplies the system service, the strings and the application context.
 */
class FileDownloadListener implements DownloadListener {
    final LocalWebViewActivity activity;
    FileDownloadListener(LocalWebViewActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onDownloadStart(final String url, final String userAgent, final String contentDisposition, final String mimeType, final long contentLength) {
        try {
            DownloadManager dm = null;
            DownloadManager.Request rq = new DownloadManager.Request(Uri.parse(url));
            rq.setMimeType(mimeType);
            // Sends the WebView's cookies for this URL, so the download gets the same session
            // access the page had.
            rq.addRequestHeader("cookie", CookieManager.getInstance().getCookie(url));
            rq.addRequestHeader("User-Agent", userAgent);
            rq.setDescription("Downloading file...");
            rq.setTitle(URLUtil.guessFileName(url, contentDisposition, mimeType));
            rq.allowScanningByMediaScanner();
            rq.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // The title, the destination file and the path shown to the user all use this one
            // guessed name.
            String filename = URLUtil.guessFileName(url, contentDisposition, mimeType);
            rq.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
            dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
            dm.enqueue(rq);

            // The destination Uri is built from the known folder and name, not read back from the
            // queued download, so it is ready before the file is written.
            Uri baseUri = Urix.fromFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), null);
            final Uri downloadUri = Uri.withAppendedPath(baseUri, filename);

            Task.fromCallable(() -> UriPathResolver.getPath(ImageViewerApp.appContext, downloadUri))
                    .subscribeOn(IoSchedulers.io())
                    .observeOn(MainThreadScheduler.get())
                    .subscribe(value -> {
                        // A null or empty resolved path shows no toast.
                        if(StringUtils.isNotNull((String) value)) {
                            String msg = String.format("%s\n%s", activity.getString(R.string.img_format_downloading_file), value);
                            ToastUtil.show(activity.getApplicationContext(),msg, Toast.LENGTH_SHORT);
                        }
                    }, error -> LogUtil.e((Throwable) error));
        } catch (Exception e) {
            // Errors such as a non-HTTP URL rejected by the Request constructor end up here; no
            // toast is shown if the exception has no message.
            LogUtil.e(e);
            String s = e.getMessage();
            if(StringUtils.isNotNull(s)) {
                ToastUtil.show(activity.getApplicationContext(),s, Toast.LENGTH_SHORT);
            }
        }
    }
}
