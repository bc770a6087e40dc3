/*
 * Shows a web page in a WebView and saves the zip file it offers to UseFreeImage.ZIP_FILE_PATH for
 * later installation. When the page starts a download whose filename ends in .zip, the download
 * listener queues it with the system DownloadManager and stores the destination in the static
 * gDownloadFilePath. A receiver registered in onCreate waits for the download-complete broadcast.
 * It then moves the file into ZIP_FILE_PATH if it landed elsewhere, sets RESULT_OK when a
 * non-empty file is there, and finishes. DownloadFileTask is a second route that streams a URL
 * over HttpURLConnection with a progress dialog and applies the same success check. onDestroy
 * unregisters the receiver and destroys the WebView.
 */
package decorder.scapDec.convertFormat;

import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import app.ui.dialog.DialogHelper;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.customview.MyAppCompatActivity;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ProgressDialogX;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.WebViewUtil;
import org.test.flashtest.util.lollipop.LollipopFileUtils;

public class NaverBlogFileDownloadActivity extends MyAppCompatActivity {
    private final String TAG = "NaverBlogFileDownload";
    private final boolean USE_URLCONNECT_ON_DOWNLOAD = false;
    /**
     * The page that __initialize loads; downloads started from it reach the DownloadListener
     * below.
     */
    private static final String WEB_PAGE = "https://blog.example/PostView.nhn?blogId=sampleuser&logNo=100000000000&navType=tl&proxyReferer=http%3A%2F%2Fblog.example%2FPostList.nhn%3FblogId%3Dsampleuser%26currentPage%3D1";
    private ProgressBar mProgressBar;
    private WebView mWebView;
    private DownloadFileTask mDownloadFileTask;
    private BroadcastReceiver mDownloadCompleteReceiver;
    /**
     * Written by the download listener and read by the completion receiver, so it carries the
     * destination between the two callbacks; while it is empty the receiver moves nothing.
     */
    private static String gDownloadFilePath = "";

    /**
     * Starts a task only when none exists; mDownloadFileTask is never reset, so an activity
     * instance runs at most one.
     */
    private void __downloadFile(String urlPath, File targetFile) {
        if (mDownloadFileTask == null) {
            mDownloadFileTask = new DownloadFileTask(urlPath, targetFile);
            mDownloadFileTask.startTask((Void) null);
        }
    }

    private void __initialize() {
        // JavaScript and DOM storage are switched on so that the hosted page can run its scripts
        // and start downloads from them.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setSaveFormData(true);
        mWebView.getSettings().setSavePassword(true);
        mWebView.getSettings().setDatabaseEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false keeps every link inside this WebView instead of handing it to
                // another app.
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                mProgressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                mProgressBar.setVisibility(View.GONE);
            }
        });
        mWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                try {
                    // With the header inline; filename="a.zip", the replace gives "a.zip" and the
                    // quote removal gives a.zip. A null header throws here; the catch below logs
                    // it and nothing is queued.
                    String filename = contentDisposition.replace("inline; filename=", "");
                    if (StringUtils.isNotNull(filename)) {
                        filename = filename.replaceAll("\"", "");
                        // Only zip downloads continue; any other download is ignored without
                        // notice.
                        if (filename.toLowerCase().endsWith(".zip")) {
                            File saveFile = new File(UseFreeImage.ZIP_FILE_PATH);
                            // On Android 10 and later the destination becomes the public Downloads
                            // folder under the same file name, matching
                            // setDestinationInExternalPublicDir below.
                            if (LollipopFileUtils.isAndroid10()) {
                                // 안드로이드 10(Q) 버전부터 조금 다르게 파일 경로 처리 필요함.
                                saveFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), saveFile.getName());
                            }
                            // A leftover file is removed so that DownloadManager writes a fresh
                            // copy. The parent folders are created only when no file exists yet.
                            if (saveFile.exists()) {
                                saveFile.delete();
                            } else if (saveFile.getParentFile().exists() == false) {
                                saveFile.getParentFile().mkdirs();
                            }
                            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                            request.setTitle(filename);
                            request.setMimeType(mimetype);
                            // Passes on the WebView's user agent, so the server sees the same
                            // client that requested the page.
                            request.addRequestHeader("User-Agent", userAgent);
                            request.setDescription("Downloading file");
                            if (LollipopFileUtils.isAndroid10()) {
                                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, saveFile.getName());
                            } else {
                                request.setDestinationUri(Uri.fromFile(saveFile));
                            }
                            // Records where DownloadManager will write, for the completion
                            // receiver to move the file from.
                            gDownloadFilePath = saveFile.getAbsolutePath();
                            DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                            // The returned download id is not kept; completion is observed only
                            // through the broadcast receiver.
                            dm.enqueue(request);
                            ToastUtil.show(getApplicationContext(), R.string.img_format_downloading_file, Toast.LENGTH_LONG);
                        }
                    }
                } catch (Exception e) {
                    LogUtil.e(e);
                }
            }
        });
        mWebView.loadUrl(WEB_PAGE);
    }

    /**
     * The null check means the receiver is created and registered at most once while it is active.
     */
    private void __registerReceiver() {
        if (mDownloadCompleteReceiver == null) {
            mDownloadCompleteReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                        // Unregisters first, so that a later completion broadcast cannot run this
                        // handling a second time.
                        __unRegisterReceiver();
                        // The final location that UseFreeImage.installLibrary reads the zip from.
                        File saveFile = new File(UseFreeImage.ZIP_FILE_PATH);
                        try {
                            if (StringUtils.isNotNull(gDownloadFilePath)) {
                                File targetFile = new File(gDownloadFilePath);
                                // Moves the file only when it exists, is non-empty, and
                                // FileUtil.isEqualsFile does not report it equal to ZIP_FILE_PATH.
                                // Before Android 10 the two paths match, so nothing moves. On
                                // Android 10 and later the copy in Downloads is renamed into
                                // place.
                                if (targetFile.exists() && targetFile.length() > 0 && FileUtil.isEqualsFile(targetFile, saveFile) == false) {
                                    if (saveFile.exists()) {
                                        saveFile.delete();
                                    }
                                    if (saveFile.getParentFile().exists() == false) {
                                        saveFile.getParentFile().mkdirs();
                                    }
                                    // The result of renameTo is not checked here; success is
                                    // judged below by the existence and size of saveFile.
                                    targetFile.renameTo(saveFile);
                                }
                            }
                        } catch (Exception e) {
                            LogUtil.e(e);
                        }
                        // RESULT_OK is set only for a non-empty file; otherwise the activity
                        // finishes with its default result.
                        if (saveFile.exists() && saveFile.length() > 0) {
                            NaverBlogFileDownloadActivity.this.setResult(RESULT_OK);
                            ToastUtil.show(getApplicationContext(), R.string.img_format_download_completed, Toast.LENGTH_LONG);
                        }
                        NaverBlogFileDownloadActivity.this.finish();
                    }
                }
            };
            IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            // From API 33 the overload with a flag is used. RECEIVER_EXPORTED lets the system
            // download service's broadcast reach this receiver.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(mDownloadCompleteReceiver, intentFilter);
            } else {
                registerReceiver(mDownloadCompleteReceiver, intentFilter, Context.RECEIVER_EXPORTED);
            }
        }
    }

    /**
     * Both the receiver and onDestroy call this; the null check and the reset make a second call a
     * no-op.
     */
    private void __unRegisterReceiver() {
        if (mDownloadCompleteReceiver != null) {
            unregisterReceiver(mDownloadCompleteReceiver);
            mDownloadCompleteReceiver = null;
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The views must be looked up before __initialize, which uses mWebView and mProgressBar.
        setContentView(R.layout.naver_blog_filedownload_activity);
        mWebView = (WebView) findViewById(R.id.webView);
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        mProgressBar.setVisibility(View.GONE);

        __initialize();
        // Registered before any download can be queued, so that the completion broadcast is not
        // missed.
        __registerReceiver();

        // Formats the zip's file name into the notice, so the user knows which file to fetch from
        // the page.
        DialogHelper.showMessage(NaverBlogFileDownloadActivity.this, getString(R.string.notice_caption),
                String.format(getString(R.string.img_format_convert_require_additional_library), UseFreeImage.ZIP_FILE));
    }

    @Override
    protected void onDestroy() {
        // Unregisters in case the activity closes before any download completes.
        __unRegisterReceiver();
        if (mWebView != null) {
            WebViewUtil.destroyWebView(mWebView);
            mWebView = null;
        }
        super.onDestroy();
    }

    /**
     * Downloads urlText into targetFile, publishing pairs of (total KB, KB so far) that
     * onProgressUpdate maps onto a horizontal progress dialog.
     */
    class DownloadFileTask extends CommonTask<Void, Integer, Void> {
        String urlText;
        File targetFile;
        ProgressDialog progressDialog;

        public DownloadFileTask(String urlText, File targetFile) {
            this.urlText = urlText;
            this.targetFile = targetFile;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                progressDialog = ProgressDialogX.createProgressDialog(NaverBlogFileDownloadActivity.this);
                progressDialog.setMessage(getString(R.string.img_format_downloading_file));
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.show();
            } catch (Exception e) {
                LogUtil.e(e);
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                progressDialog.dismiss();

                File saveFile = new File(UseFreeImage.ZIP_FILE_PATH);
                // As in the receiver, success is judged by the file at ZIP_FILE_PATH, not by
                // targetFile.
                if (saveFile.exists() && saveFile.length() > 0) {
                    setResult(RESULT_OK);
                    ToastUtil.show(getApplicationContext(), R.string.img_format_download_completed, Toast.LENGTH_LONG);
                }
                NaverBlogFileDownloadActivity.this.finish();
            } catch (Exception e) {
                LogUtil.e(e);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // Expects exactly two values, max then progress; any other shape is ignored.
            if (values != null && values.length == 2) {
                try {
                    progressDialog.setMax(values[0]);
                    progressDialog.setProgress(values[1]);
                } catch (Exception e) {
                    LogUtil.e(e);
                }
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            FileOutputStream out = null;
            InputStream in = null;
            try {
                HttpURLConnection urlConnection = (HttpURLConnection) new URL(urlText).openConnection();
                urlConnection.setConnectTimeout(5000);
                urlConnection.setRequestMethod("GET");
                LogUtil.e(TAG, "connection.getResponseCode()" + urlConnection.getResponseCode());
                // Any response other than 200 writes nothing and returns normally; onPostExecute
                // then judges the result by the file alone.
                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    // Converts the length to KB by integer division: 5,000,000 bytes gives 4882.
                    // An unknown length of -1 gives 0.
                    int fileSize = urlConnection.getContentLength() / 1024;
                    LogUtil.e(TAG, "fileSize" + fileSize);

                    publishProgress(fileSize, 0);

                    in = urlConnection.getInputStream();
                    out = new FileOutputStream(targetFile);

                    byte[] data = new byte[1024 * 4];
                    int readed = 0;
                    int dataSize = 0;
                    while ((readed = in.read(data)) != -1) {
                        out.write(data, 0, readed);
                        // Each read is truncated to whole KB: a full 4096-byte read adds 4, a
                        // 3000-byte read adds 2, and a read under 1024 bytes adds 0.
                        dataSize += readed / 1024;
                        publishProgress(fileSize, dataSize);
                    }
                    out.flush();
                }
            } catch (Exception e) {
                LogUtil.e(e);
            } finally {
                // The two streams are closed in separate try blocks, so a failure closing the
                // input still lets the output close.
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        LogUtil.e(e);
                    }
                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        LogUtil.e(e);
                    }
                }
            }
            return null;
        }
    }
}
