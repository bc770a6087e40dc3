/*
 * Shows a local file from the launching intent's data in an in-app browser built on a
 * LocalWebView. It has back, forward and refresh buttons, a switchable address bar,
 * pull-to-refresh, a progress bar, and a menu for capture, scrolling and opening the file
 * elsewhere. onCreate binds the views, and __initialize sets up the main WebView through
 * setupWebView. loadIntentData then resolves the Uri to a file URL off the main thread and loads
 * it; if that fails, the activity finishes. A page that opens a new window gets a child WebView in
 * childBrowserLayout, which hides the main view until closeChildWindow destroys the child and
 * restores mainChromeClient. Back, forward, reload and address-bar loads act on whichever view is
 * current.
 */
package org.test.flashtest.viewer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ca.UriPathResolver;

import com.google.android.material.snackbar.Snackbar;
import com.dalvero.myedit.R;

import app.ui.dialog.DialogHelper;
import async.Task;
import schedulers.IoSchedulers;
import textspan.IconSpan;
import uithread.MainThreadScheduler;

import callback.ResultCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.util.ArrayList;

import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.customview.MyAppCompatActivity;
import org.test.flashtest.customview.RainbowProgresssBar;
import org.test.flashtest.customview.roundcorner.RoundCornerDialogBuilder;
import org.test.flashtest.util.ActivityUtil;
import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.KeyboardUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.MIMETypeMap;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.Urix;
import org.test.flashtest.util.Util;
import org.test.flashtest.util.WebViewUtil;
import org.test.flashtest.viewer.web.BackKeyDetectEditText;
import org.test.flashtest.viewer.web.FullscreenChromeClient;
import org.test.flashtest.viewer.web.FullscreenListener;
import org.test.flashtest.viewer.web.LocalWebView;
import org.test.flashtest.viewer.web.SearchUrlBuilder;
import org.test.flashtest.viewer.web.WebViewCaptureTask;

import listener.FileCaptureCallback;

/**
 * Acts as the click listener for the back, forward and refresh buttons and for the address bar
 * container; onClick picks the action by view id.
 */
public class LocalWebViewActivity extends MyAppCompatActivity  implements View.OnClickListener {
    private static final String TAG = "LocalWebViewActivity";
    private Toolbar toolbar;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayout childBrowserLayout;
    private ViewSwitcher addressBarSwitcher;
    private LocalWebView webView;
    private ImageButton backButton, forwardButton, refreshButton;
    private TextView searchBar;
    private RainbowProgresssBar progressBar;
    /**
     * Chrome client of the WebView set up most recently. A popup child's client replaces it, and
     * closeChildWindow resets it to mainChromeClient. onBackPressed asks it first, to leave
     * fullscreen video.
     */
    private FullscreenChromeClient chromeClient;
    /**
     * Client of the main, non-popup WebView, kept so it can be restored after a child window
     * closes.
     */
    private FullscreenChromeClient mainChromeClient;
    private ViewGroup fullVideoContainer;
    /**
     * URL last produced by loadIntentData; it is empty while a resolution is running and after one
     * that fails.
     */
    private String currentUrl;
    /**
     * Set when a long click injects the right-click script; each page start clears it, so the
     * script is injected at most once between page starts.
     */
    private boolean longClickHandled;
    private WebViewCaptureTask captureTask;
    /**
     * Hides and stops the progress bar. A page finish posts it with a delay, and a page start
     * cancels it.
     */
    private Runnable hideProgressRunnable;
    private ViewTreeObserver.OnScrollChangedListener scrollListener;
    private Dialog errorDialog;
    /**
     * Time of the last back press that reached the exit check; a second press within 2000 ms of it
     * exits.
     */
    private long lastBackPressTime = 0;
    /**
     * Text of the bundled right-click script, loaded in the background after the first successful
     * page load. While it is null or empty, long clicks inject nothing.
     */
    private String clickScript;

    /**
     * Sets up the given view with a WebViewClient, a fullscreen-aware chrome client, cookie and
     * settings configuration, the download listener and long-click script injection. It is called
     * for the main view and for each popup child, so a child behaves like the main view.
     */
    private void setupWebView(LocalWebView webView) {
        WebViewClient client = new WebViewClient() {

            private boolean isTextFile(String url) {
                url = url.toLowerCase();
                return url.endsWith(".srt") || url.endsWith(".smi") ||
                        url.endsWith(".txt") || url.endsWith(".log") || url.endsWith(".xml") ||
                        url.endsWith(".json");
            }

            // Only timeout, IO, connect and host-lookup errors open the dialog, and always with an
            // empty URL, so its refresh button reloads the current page; other error codes are
            // ignored here.
            private void handleError(WebView view, int errorCode, String failingUrl) {
                if (errorCode == ERROR_TIMEOUT ||
                        errorCode == ERROR_IO ||
                        errorCode == ERROR_CONNECT ||
                        errorCode == ERROR_HOST_LOOKUP) {
                    showNetworkErrorDialog("");
                }
            }

            private WebResourceResponse interceptLocalTextFile(String url) {
                if (url.startsWith("file://") && isTextFile(url)) {
                    try {
                        File textFile = new File(url.replace("file://", ""));
                        FileInputStream inputStream = new FileInputStream(textFile);
                        return new WebResourceResponse("text/plain", "UTF-8", inputStream);
                    } catch (Exception e) {
                        LogUtil.e(e);
                    }
                }
                return null;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                //hide progress bar
                if (progressBar.getVisibility() != View.GONE) {
                    progressBar.removeCallbacks(hideProgressRunnable);
                    progressBar.postDelayed(hideProgressRunnable, 1000);
                }

                if (url != null) {
                    //update search text
                    searchBar.setText(url);
                }
                WebViewUtil.webViewSync();
            }


            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                //show progress bar
                if (progressBar.getVisibility() != View.VISIBLE) {
                    progressBar.removeCallbacks(hideProgressRunnable);
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.start();
                }

                // Allows the long-click script to be injected again on the new page.
                longClickHandled = false;

                // a popup window is closed once it reaches a url that ends it
                if (webView.isPopupWindow() &&
                        StringUtils.isNotNull(url)) {
                    try {
                        boolean isCompleted = webView.shouldClosePopup(LocalWebViewActivity.this, url);
                        // When shouldClosePopup reports that the popup reached its ending URL, the
                        // child is torn down and the search bar is not updated with that URL.
                        if (isCompleted) {
                            closeChildWindow();
                            return;
                        }
                    } catch (Exception e) {
                        LogUtil.e(e);
                    }
                }

                if (url != null) {
                    //update search text
                    searchBar.setText(url);
                }

            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Uses the older error callback, which passes the numeric error code that
                // handleError checks.
                super.onReceivedError(view, errorCode, description, failingUrl);
                handleError(view, errorCode, failingUrl);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                return interceptLocalTextFile(url);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                return interceptLocalTextFile(url);
            }

            // Handles the URL by scheme. tel, mailto, sms and mms links and .apk links go to other
            // apps through intents and are consumed. http, https and javascript URLs stay in the
            // WebView. Anything else is parsed as an intent URI and launched. Any unexpected
            // exception, such as no app for a tel link, shows its message and returns false.
            @Override
            public boolean shouldOverrideUrlLoading(WebView webview, String url) {

                //return false ==> load url by webview
                //return true ==> otherwise

                try {
                    if (url.startsWith("tel:")) {
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                        startActivity(intent);
                        return true;
                    }

                    if (url.startsWith("mailto:")) {
                        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                        // Adds a read-permission grant flag to the compose intent.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(intent);
                        return true;
                    }

                    if (url.startsWith("sms:")
                            || url.startsWith("smsto:")
                            || url.startsWith("mms:")
                            || url.startsWith("mmsto:")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                        return true;
                    }

                    // This suffix test comes before the http/https check, so an .apk link on a web
                    // page is also passed to an app rather than loaded in the view.
                    if (url.endsWith(".apk")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                        return true;
                    }

                    //return false ==> load url by webview
                    if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("javascript:")) {
                        // Returning false lets the WebView load these URLs itself.
                        return false;
                    }

                    //otherwise
                    Intent browserIntent = null;
                    try {
                        // Intent.parseUri reads intent: URIs in full and treats other schemes as a
                        // plain data Uri; an unparsable URL is left to the WebView.
                        browserIntent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    } catch (URISyntaxException e) {
                        LogUtil.e(LocalWebViewActivity.TAG, "URI syntax error : " + url + ":" + e.getMessage());
                        return false;
                    }

                    Intent fallbackIntent = null;
                    if (url.startsWith("intent")) {
                        //check if app is installed
                        ResolveInfo info = getPackageManager().resolveActivity(browserIntent, 0);
                        if (info == null) {
                            String packageName = browserIntent.getPackage();
                            if (packageName != null) {
                                String marketUrl = "market://search?q=pname:" + packageName;
                                fallbackIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl));
                            }
                        }
                    }

                    // Otherwise the intent's data string is reopened as a plain VIEW intent. If
                    // there is no data at all, the URL is consumed and nothing loads.
                    if (fallbackIntent == null) {
                        if (browserIntent.getDataString() == null) {
                            return true;
                        }
                        Uri uri = Uri.parse(browserIntent.getDataString());
                        fallbackIntent = new Intent(Intent.ACTION_VIEW, uri);
                    }

                    try {
                        startActivity(fallbackIntent);
                        return true;
                    } catch (ActivityNotFoundException e) {
                        LogUtil.e(e);
                        return false;
                    }
                } catch (Exception e) {
                    String msg = e.getMessage();
                    if (StringUtils.isNotNull(msg)) {
                        ToastUtil.show(LocalWebViewActivity.this, msg, Toast.LENGTH_SHORT);
                    }
                }

                return false;
            }
        };

        (chromeClient = new FullscreenChromeClient(null, fullVideoContainer, null, webView) {
            // A close requested by page script tears down the child and brings the main view back.
            @Override
            public void onCloseWindow(WebView window) {
                super.onCloseWindow(window);
                LogUtil.d(TAG, "onCloseWindow");
                closeChildWindow();
            }

            // Any existing child is closed first, so at most one popup exists. createChildWebView
            // runs setupWebView, which makes the child's client the current chromeClient. The
            // child is passed back through the WebViewTransport in resultMsg, and sending that
            // message completes the window creation. Finally the main view is hidden behind the
            // child.
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog,
                                          boolean isUserGesture, Message resultMsg) {
                LogUtil.d(TAG, "onCreateWindow");
                closeChildWindow();
                WebView newWebView = createChildWebView();
                childBrowserLayout.addView(newWebView);
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();

                swipeRefreshLayout.setVisibility(View.GONE);
                childBrowserLayout.setVisibility(View.VISIBLE);
                return true;
            }

        }).setFullscreenListener(new FullscreenListener() {

            // Entering fullscreen video forces landscape, hides the action bar, sets the
            // fullscreen and keep-screen-on flags and switches the system bars to low profile.
            // Leaving fullscreen forces portrait, shows the bar, clears both flags and restores
            // visible system UI.
            @Override
            public void onFullscreenChanged(boolean show) {
                // Callbacks after the activity is destroyed are ignored.
                if (ActivityUtil.isActivityDestroyed(LocalWebViewActivity.this)) {
                    return;
                }

                if (show) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    if (getSupportActionBar() != null)
                        getSupportActionBar().hide();
                    WindowManager.LayoutParams attrs = getWindow().getAttributes();
                    attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    getWindow().setAttributes(attrs);
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    if (getSupportActionBar() != null)
                        getSupportActionBar().show();
                    WindowManager.LayoutParams attrs = getWindow().getAttributes();
                    attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    getWindow().setAttributes(attrs);
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                }
            }
        });

        // Only the main view's client is remembered. A popup's client is held only in chromeClient
        // until closeChildWindow replaces it.
        final FullscreenChromeClient webChromeClient = this.chromeClient;
        if (!webView.isPopupWindow()) {
            mainChromeClient = webChromeClient;
        }

        webView.setWebViewClient(client);
        webView.setWebChromeClient(webChromeClient);

        CookieManager cookieManager = CookieManager.getInstance();
        // Lets pages load HTTP subresources from HTTPS pages, and accepts first- and third-party
        // cookies for this view.
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(webView, true);
        cookieManager.setAcceptCookie(true);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSaveFormData(true);
        webView.getSettings().setSavePassword(true);

        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);

        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setDisplayZoomControls(false); //remove zoom icon
        // Multiple-window support, together with automatic window opening by script, is what sends
        // window.open and new-window links to onCreateWindow.
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setTextZoom(100);
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);

        // File URLs can be loaded, but script in a file page cannot reach other file URLs or any
        // other origin.
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);

        webView.setDownloadListener(new FileDownloadListener(this));
        webView.setLongClickable(true);
        // On the first long click after a page start, injects the right-click script once it has
        // loaded. Returning false leaves the WebView's own long-click handling in place.
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (!longClickHandled && StringUtils.isNotNull(clickScript)) {
                    longClickHandled = true;
                    WebViewUtil.runJavaScript(webView, clickScript);
                }
                return false;
            }
        });
    }

    /**
     * Offers to open the captured file in a matching viewer (choice 0) or send it to another app
     * (choice 1). The choice listener acts at once and does not dismiss the dialog itself.
     */
    private void showFileOptionsDialog(final File file) {
        CharSequence itemlist[] = new CharSequence[]{getString(R.string.open),
                getString(org.dalvero.zipperplus7.R.string.send)
        };

        AlertDialog.Builder builder = new RoundCornerDialogBuilder(this);
        builder.setSingleChoiceItems(itemlist, 0,
                (dialogInterface, i) -> {
                    if (i == 0) {
                        Util.startRelativeViewer(LocalWebViewActivity.this, file, false);
                    } else if (i == 1) {
                        ArrayList<File> al = new ArrayList<>();
                        al.add(file);
                        Util.sendFileToOtherApp(LocalWebViewActivity.this, al, "");
                    }
                }
        );
        builder.setNegativeButton(org.dalvero.zipperplus7.R.string.cancel_btn, (dialog, which) -> dialog.dismiss());
        builder.show();
    }

    /**
     * Item 0 captures the visible page after a 100 ms delay; item 1 scrolls through the page
     * first, through captureScrollPage. Any running capture is stopped before a new one starts.
     */
    private void showCaptureDialog() {
        CharSequence items[] = new CharSequence[]{
                getString(org.dalvero.zipperplus7.R.string.capture_current_page),
                getString(org.dalvero.zipperplus7.R.string.capture_scroll_capture)
        };

        AlertDialog.Builder builder = new RoundCornerDialogBuilder(this);
        builder.setItems(items, (dialog, which) -> {
            boolean entireCapture = which == 1;
            if (captureTask != null) {
                captureTask.stopTask();
            }
            FileCaptureCallback cb = new FileCaptureCallback() {
                @Override
                public void onResult(Object result) {
                    handleCapturedFile((File) result);
                }

                public void handleCapturedFile(File result) {
                    // The path is shown and offered for opening only if the capture produced a
                    // file and the activity is still alive.
                    if (result != null && ActivityUtil.isAlive(LocalWebViewActivity.this)) {
                        ToastUtil.show(LocalWebViewActivity.this, result.getAbsolutePath(), Toast.LENGTH_SHORT);
                        showFileOptionsDialog(result);
                    }
                }
            };
            if (entireCapture) {
                captureScrollPage(cb);
            } else {
                webView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (captureTask != null) {
                            captureTask.stopTask();
                        }
                        captureTask = new WebViewCaptureTask(LocalWebViewActivity.this, webView, false, cb);
                        captureTask.startTask();
                    }
                }, 100);
            }
        });
        builder.setNegativeButton(org.dalvero.zipperplus7.R.string.cancel_btn, (dialog, which) -> dialog.dismiss());
        builder.show();
    }

    /**
     * The first step that applies consumes the press, in this order: leaving fullscreen video,
     * closing the address-bar editor, then going back in the child or main history (or closing a
     * popup that has no history). Only after these comes double-press-to-exit. Example: a press at
     * t=0 only shows a toast, one at t=1500 ms exits because 0+2000 > 1500, and one at t=2500 ms
     * shows the toast again.
     */
    @Override
    public void onBackPressed() {
        //stop fullscreen mode
        if (chromeClient != null && chromeClient.onBackPressed()) {
            return;
        }
        if (addressBarSwitcher.getDisplayedChild() != 0) {
            addressBarSwitcher.setDisplayedChild(0);
            return;
        }

        WebViewUtil.webViewSync();

        if(goBackInHistory()) {
            return;
        }

        if (lastBackPressTime + 2000 > System.currentTimeMillis()) {
            if (webView != null) {
                // The main WebView is destroyed and nulled before the activity finishes, so later
                // steps that check it for null stop.
                WebViewUtil.destroyWebView(webView);
                webView = null;
            }
            super.onBackPressed();
        } else {
            String format = getString(org.dalvero.zipperplus7.R.string.msg_pressed_backkey_close_wnd);
            ToastUtil.show(getBaseContext(), format, Toast.LENGTH_SHORT);
        }
        // Updated on every press that reaches the exit check, including the one that exits.
        lastBackPressTime = System.currentTimeMillis();
    }

    /**
     * With no child present, this only resets the visibility and chromeClient, so onCreateWindow
     * and onDestroy call it without checking first.
     */
    private void closeChildWindow() {
        if(childBrowserLayout.getChildCount() > 0
                && childBrowserLayout.getChildAt(0) instanceof WebView) {
            WebViewUtil.destroyWebView((WebView) childBrowserLayout.getChildAt(0));
        }
        childBrowserLayout.removeAllViews();
        swipeRefreshLayout.setVisibility(View.VISIBLE);
        childBrowserLayout.setVisibility(View.GONE);
        chromeClient = mainChromeClient;
    }

    private WebView createChildWebView() {
        LocalWebView webView = new LocalWebView(this);
        // The popup flag must be set before setupWebView runs, because setupWebView checks it to
        // keep mainChromeClient pointing at the main view's client.
        webView.setPopupWindow(true);
        setupWebView(webView);
        webView.setLayoutParams(
                new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
        return webView;
    }

    /**
     * A popup child, when one is shown, takes priority over the main view. This may return null
     * after the main view has been destroyed.
     */
    private WebView getCurrentWebView() {
        if(childBrowserLayout.getChildCount() > 0
                && childBrowserLayout.getChildAt(0) instanceof WebView) {
            return (WebView) childBrowserLayout.getChildAt(0);
        } else {
            return webView;
        }
    }

    /**
     * With a child present, back always counts as handled: the child goes back, or at the start of
     * its history it is closed. The method returns false only when the main view has no back
     * history, which lets onBackPressed go on to the exit check.
     */
    private boolean goBackInHistory() {
        if (childBrowserLayout.getChildCount() > 0
                && childBrowserLayout.getChildAt(0) instanceof WebView) {
            WebView child = (WebView) childBrowserLayout.getChildAt(0);
            if(child.canGoBack()) {
                child.goBack();
            } else {
                closeChildWindow();
            }
            return true;
        } else if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    /**
     * Forward acts on the current view, which is the child if one is shown; with nothing ahead it
     * does nothing.
     */
    private boolean goForwardInHistory() {
        WebView webView = getCurrentWebView();
        if (webView != null && webView.canGoForward()) {
            webView.goForward();
            return true;
        }
        return false;
    }

    private void loadIntentData(Intent intent, ResultCallback callback) {
        currentUrl = "";
        Task.fromCallable(() -> {
            if (intent != null && intent.getData() != null) {
                String path = UriPathResolver.getPath(ImageViewerApp.appContext, intent.getData());
                if (StringUtils.isNotNull(path)) {
                    File file = new File(path);
                    if (file.exists()) {
                        if (Build.VERSION.SDK_INT >= 35) {
                            return "file://" + file.getAbsolutePath();
                        } else {
                            return Urix.fromFile(file, intent).toString();
                        }
                    }
                }
            }
            return "";
        })
                .subscribeOn(IoSchedulers.io())
                .observeOn(MainThreadScheduler.get())
                .subscribe(value -> {
                    currentUrl = (String) value;//set class value
                    if (StringUtils.isNotNull(currentUrl)) {
                        try {
                            webView.loadUrl(currentUrl);
                            if (callback != null) {
                                callback.run(true);
                            }
                            return;
                        } catch (Exception e) {
                            LogUtil.e(e);
                        }
                    }

                    if (callback != null) {
                        callback.run(false);
                    }
                }, error -> {
                    LogUtil.e((Throwable) error);
                    if (callback != null) {
                        callback.run(false);
                    }
                });
    }

    /**
     * Opens the file in another app through a chooser titled with the file name. The MIME type
     * comes from the extension and stays null when there is none. Clip data holding the Uri is
     * added only when Urix.mustUseUrix returns true.
     */
    private void openFileWithChooser(File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        String mimetype = null;

        String ext = FileUtil.getExtension(file);
        if (StringUtils.isNotNull(ext)) {
            mimetype = MIMETypeMap.getMimeType(ext);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
        }

        Uri uri = Urix.fromFile(file, intent);
        intent.setDataAndType(uri, mimetype);
        if (Urix.mustUseUrix()) {
            intent.setClipData(ClipData.newRawUri("", uri));
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(Intent.createChooser(intent, file.getName()));
        } catch (ActivityNotFoundException e) {
            ToastUtil.show(this, org.dalvero.zipperplus7.R.string.msg_no_found_launcher);
            LogUtil.e(e);
        }
    }

    /**
     * After 300 ms, and only if the activity is still alive, stops loading in the current view and
     * loads the search bar text turned into a URL by SearchUrlBuilder. Empty text loads nothing.
     */
    private void loadAddressBarUrl() {
        //goto url
        searchBar.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(ActivityUtil.isActivityDestroyed(LocalWebViewActivity.this)) {
                    return;
                }
                searchBar.clearFocus();
                WebView webView = getCurrentWebView();
                if (webView != null) {
                    webView.stopLoading();
                    String sq = searchBar.getText().toString();
                    if (StringUtils.isNotNull(sq)) {
                        sq = SearchUrlBuilder.buildUrl(sq);
                        webView.loadUrl(sq);
                    }
                }
            }
        }, 300);
    }

    /**
     * Reads the script on a plain background thread and hands the result to the callback on the UI
     * thread. The read is skipped when the context reference has already been cleared.
     */
    private void loadClickScript(Context context, ResultCallback callback) {
        final WeakReference<Context> contextRef = new WeakReference<>(context);
        final WeakReference<ResultCallback> callbackRef = new WeakReference<>(callback);
        final Thread t = new Thread(){
            @Override
            public void run() {
                if(contextRef != null && contextRef.get() != null) {
                    String script = readClickScript();
                    if(callbackRef != null && callbackRef.get() != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.run(script);
                            }
                        });
                    }
                }
            }
        };

        t.start();
    }
    /**
     * A page still loading (progress below 100) is stopped before the current view reloads.
     */
    private void reloadPage() {
        WebView view = getCurrentWebView();
        if (view != null) {
            if (view.getProgress() != 100) {
                view.stopLoading();
            }
            reloadView(view);
        }
    }

    private void reloadView(WebView view) {
        view.reload();
    }

    /**
     * Runs a timed sequence on a background thread, posting each step to the UI thread: page down
     * to the bottom, wait 2 s, scroll back to the top, wait 1 s, then prepare and start a
     * full-page WebViewCaptureTask. Each UI step checks webView for null again, because onDestroy
     * or an exit press may have destroyed it meanwhile. A failure to show the wait message is only
     * logged.
     */
    private void captureScrollPage(final FileCaptureCallback callback) {
        try {
            Snackbar.make(findViewById(android.R.id.content), org.dalvero.zipperplus7.R.string.msg_wait_a_moment, Snackbar.LENGTH_LONG).show();
        } catch (Exception e) {
            LogUtil.e(e);
        }

        new Thread() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (webView == null) return;
                        webView.pageDown(true);
                    }
                });

                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    LogUtil.e(e);
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (webView == null) return;
                        webView.scrollTo(0, 0);
                    }
                });
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    LogUtil.e(e);
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (webView == null) return;
                        WebViewCaptureTask.prepareCapture(webView, new Runnable() {
                            @Override
                            public void run() {
                                // A capture started in the meantime is stopped, so only one task
                                // runs.
                                if (captureTask != null) {
                                    captureTask.stopTask();
                                }
                                if (webView == null) return;
                                captureTask = new WebViewCaptureTask(LocalWebViewActivity.this, webView, true, callback);
                                captureTask.startTask();
                            }
                        });
                    }
                });
            }
        }.start();
    }

    /**
     * Switches to the editor (child 1) only while the plain bar (child 0) is showing. It then
     * attaches the editor's listeners again, fills the editor with the current URL fully selected,
     * and raises the keyboard after 300 ms unless the activity is gone.
     */
    private void showAddressBar() {
        if (addressBarSwitcher.getDisplayedChild() == 0) {
            addressBarSwitcher.setDisplayedChild(1);

            final BackKeyDetectEditText addressEdit = (BackKeyDetectEditText) addressBarSwitcher.findViewById(org.dalvero.zipperplus7.R.id.addressEdit);
            final ImageButton closeButton = (ImageButton) addressBarSwitcher.findViewById(org.dalvero.zipperplus7.R.id.closeAddressBarBtn);
            addressEdit.setFocusable(true);
            addressEdit.setFocusableInTouchMode(true);
            addressEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    try {
                        boolean handled = false;
                        // An Enter key-down from a hardware keyboard counts the same as the IME
                        // search, done or go actions.
                        boolean enterDown = event != null
                                && event.getAction() == KeyEvent.ACTION_DOWN
                                && event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
                        if (actionId == EditorInfo.IME_ACTION_SEARCH
                                || actionId == EditorInfo.IME_ACTION_DONE
                                || actionId == EditorInfo.IME_ACTION_GO
                                || enterDown) {
                            // Copies the edited text into the search bar, which loadAddressBarUrl
                            // reads after its delay.
                            searchBar.setText(v.getText().toString());
                            loadAddressBarUrl();
                            handled = true;
                        }
                        return handled;
                    } finally {
                        // Runs for every editor action, handled or not: the editor closes and the
                        // keyboard hides.
                        addressBarSwitcher.setDisplayedChild(0);
                        KeyboardUtil.hideKeyBoard(LocalWebViewActivity.this, addressEdit);
                    }
                }
            });

            addressEdit.setBackKeyListener(new BackKeyDetectEditText.OnBackKeyListener() {
                @Override
                public void onBackKey() {
                    addressBarSwitcher.setDisplayedChild(0);
                    KeyboardUtil.hideKeyBoard(LocalWebViewActivity.this, addressEdit);
                }
            });
            addressEdit.setText(searchBar.getText().toString());
            addressEdit.setSelection(0, addressEdit.length());
            addressEdit.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(ActivityUtil.isActivityDestroyed(LocalWebViewActivity.this)) {
                        return;
                    }
                    KeyboardUtil.showKeyBoard(LocalWebViewActivity.this, addressEdit, true);
                }
            }, 300);

            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addressBarSwitcher.setDisplayedChild(0);
                    KeyboardUtil.hideKeyBoard(LocalWebViewActivity.this, addressEdit);
                }
            });
        }
    }

    /**
     * Shows at most one error dialog at a time and none while the activity is finishing. A dialog
     * that is no longer showing does not block a new one. Refresh loads the given URL in the
     * current view, or reloads the current page when the URL is empty. Refresh and the last
     * runnable both clear errorDialog.
     */
    private void showNetworkErrorDialog(String uri) {
        if(isFinishing()) {
            return;
        }
        if(errorDialog != null && errorDialog.isShowing()) {
            return;
        }
        final String url = uri;

        errorDialog = DialogHelper.showTwoButtonDialog(this, "",
                getString(org.dalvero.zipperplus7.R.string.network_error),
                getString(R.string.close),
                new Runnable() {
                    @Override
                    public void run() {
                        //do nothing
                    }
                },
                getString(org.dalvero.zipperplus7.R.string.refresh),
                new Runnable() {
                    @Override
                    public void run() {
                        errorDialog = null;
                        if (StringUtils.isNotNull(url)) {
                            WebView wv = getCurrentWebView();
                            if (wv != null) {
                                wv.loadUrl(url);
                            }
                        } else {
                            reloadPage();
                        }
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        errorDialog = null;
                    }
                }
        );
    }

    /**
     * Must run after onCreate has bound the views, because it uses them directly.
     */
    private void __initialize() {
        swipeRefreshLayout.setClipChildren(false);
        swipeRefreshLayout.setClipToPadding(false);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe spinner is stopped at once, so only the progress bar shows the reload.
                swipeRefreshLayout.setRefreshing(false);
                reloadPage();
            }
        });

        // Turns on remote debugging of page content for every WebView in the process.
        // Whole-document drawing lets a capture draw parts of the page outside the visible area.
        WebView.setWebContentsDebuggingEnabled(true);
        WebView.enableSlowWholeDocumentDraw();
        setupWebView(webView);


        // Enter on the search bar loads its text, just as the editor's actions do.
        searchBar.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN
                        && keyCode == KeyEvent.KEYCODE_ENTER) {
                    loadAddressBarUrl();
                    return true;
                }
                return false;
            }
        });

        hideProgressRunnable = new Runnable() {
            @Override
            public void run() {
                if (progressBar.getVisibility() != View.GONE) {
                    progressBar.setVisibility(View.GONE);
                    progressBar.stop();
                }
            }
        };
    }

    /**
     * Returns the asset's text, or whatever was read before a failure, or empty if the asset could
     * not be opened. The stream is closed in every case.
     */
    private String readClickScript() {
        final StringBuilder script = new StringBuilder();
        final byte[] buf = new byte[4096];
        InputStream in = null;
        try {
            in = getAssets().open("webview/enable_right_click.js");
            int read;
            while((read = in.read(buf)) != -1) {
                String out = new String(buf, 0, read, "UTF-8");
                script.append(out);
            }
        } catch (Exception e) {
            LogUtil.e(e);
        } finally {
            if(in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    LogUtil.e(e);
                }
            }
        }
        return script.toString();
    }

    /**
     * The views are bound before __initialize and loadIntentData use them. If the intent's file
     * loads, the progress bar starts and the click script is fetched; otherwise the activity
     * finishes.
     */
    @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            setContentView(org.dalvero.zipperplus7.R.layout.localwebview_activity);

            toolbar = findViewById(org.dalvero.zipperplus7.R.id.toolbar);
            webView = findViewById(org.dalvero.zipperplus7.R.id.webView);
            addressBarSwitcher = findViewById(org.dalvero.zipperplus7.R.id.addressBar);
            swipeRefreshLayout = findViewById(org.dalvero.zipperplus7.R.id.swipeLayout);
            childBrowserLayout = findViewById(org.dalvero.zipperplus7.R.id.childBrowserLayout);

            backButton = (ImageButton) findViewById(org.dalvero.zipperplus7.R.id.browser_back);
            forwardButton = (ImageButton) findViewById(org.dalvero.zipperplus7.R.id.browser_forward);
            refreshButton = (ImageButton) findViewById(org.dalvero.zipperplus7.R.id.browser_refresh);
            searchBar = (TextView) findViewById(org.dalvero.zipperplus7.R.id.browser_searchbar);
            backButton.setOnClickListener(this);
            forwardButton.setOnClickListener(this);
            refreshButton.setOnClickListener(this);

            progressBar = findViewById(org.dalvero.zipperplus7.R.id.loadingPB);
            fullVideoContainer = findViewById(org.dalvero.zipperplus7.R.id.fullVideoLayout);
            addressBarSwitcher.setOnClickListener(this);
            setSupportActionBar(toolbar);

            DisplayMetrics dm = getResources().getDisplayMetrics();
            // Pull distance needed to trigger a refresh: 150 dp in pixels, e.g. 450 px at density
            // 3.0.
            swipeRefreshLayout.setDistanceToTriggerSync((int) (150 * dm.density));

            __initialize();

            loadIntentData(getIntent(), new ResultCallback() {
                @Override
                public void run(Object o) {
                    boolean loaded = (boolean) o;
                    if(loaded) {
                        progressBar.start();
                        loadClickScript(LocalWebViewActivity.this, new ResultCallback() {
                            @Override
                            public void run(Object o) {
                                // The delivered value is the script text, not a URL; it is stored
                                // only if the activity is not finishing.
                                String url = (String) o;
                                if (isFinishing()) {
                                    return;
                                }
                                clickScript = url;
                            }
                        });
                    } else {
                        finish();
                    }
                }
            });
        }

        @Override
        public void onClick(View v) {
            int id = v.getId();
            switch (id) {
                case org.dalvero.zipperplus7.R.id.browser_back:
                    goBackInHistory();
                    break;
                case org.dalvero.zipperplus7.R.id.browser_forward:
                    goForwardInHistory();
                    break;
                case org.dalvero.zipperplus7.R.id.browser_refresh:
                    reloadPage();
                    break;
                case org.dalvero.zipperplus7.R.id.addressBar:
                    showAddressBar();
                    break;
            }
        }

        @Override
        public boolean onCreateOptionsMenu(Menu menu) {
            // Inflate the menu; this adds items to the action bar if it is present.
            getMenuInflater().inflate(org.dalvero.zipperplus7.R.menu.localwebview_menu, menu);
            return true;
        }

        @Override
        protected void onDestroy() {
            super.onDestroy();
            WebViewUtil.webViewSync();
            closeChildWindow();
            if(webView != null) {
                WebViewUtil.destroyWebView(webView);
                webView = null;
            }
        }


        @Override
        protected void onNewIntent(Intent intent) {
            super.onNewIntent(intent);
            setIntent(intent);
            loadIntentData(intent, null);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();

            switch (id) {
                case org.dalvero.zipperplus7.R.id.menu_capture:
                    showCaptureDialog();
                    return true;
                case org.dalvero.zipperplus7.R.id.menu_top:
                    webView.scrollTo(0, 0);
                    return true;
                case org.dalvero.zipperplus7.R.id.menu_bottom:
                    webView.pageDown(true);
                    return true;
                case org.dalvero.zipperplus7.R.id.menu_open_other_webbrowser: {
                    final Intent intent = getIntent();
                    // Resolves the launching intent's file off the main thread and opens it in
                    // another app only if the file exists; a resolution error is only logged.
                    if (intent != null && intent.getData() != null) {
                        Task.fromCallable(() -> {
                            String path = UriPathResolver.getPath(ImageViewerApp.appContext, intent.getData());
                            if (StringUtils.isNotNull(path)) {
                                File file = new File(path);
                                if (file.exists()) {
                                    return file;
                                }
                            }
                            return null;
                        }).subscribeOn(IoSchedulers.io())
                                .observeOn(MainThreadScheduler.get())
                                .subscribe(value -> {
                                    File f = (File) value;
                                    if (f != null) {
                                        openFileWithChooser(f);
                                    }
                                }, error -> LogUtil.e((Throwable) error));
                    }
                }
                return true;
                case org.dalvero.zipperplus7.R.id.menu_close:
                    finish();
                    return true;
                default:
                    return super.onOptionsItemSelected(item);
            }
        }

        @Override
        public void onPause() {
            try {
                super.onPause();
            } catch (OutOfMemoryError err) {
                LogUtil.e(err);
                finish();
            }
        }

        @Override
        public boolean onPrepareOptionsMenu(Menu menu) {
            MenuItem top = menu.findItem(org.dalvero.zipperplus7.R.id.menu_top);
            MenuItem bottom = menu.findItem(org.dalvero.zipperplus7.R.id.menu_bottom);
            MenuItem close = menu.findItem(org.dalvero.zipperplus7.R.id.menu_close);
            MenuItem openBrowser = menu.findItem(org.dalvero.zipperplus7.R.id.menu_open_other_webbrowser);
            MenuItem capture = menu.findItem(org.dalvero.zipperplus7.R.id.menu_capture);

            if (top != null) {
                IconSpan is = new IconSpan(this, org.dalvero.zipperplus7.R.drawable.ic_format_vertical_align_top_black_36);
                String title = "  " + "Top";
                SpannableStringBuilder ssb = new SpannableStringBuilder(title);
                ssb.setSpan(is, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                top.setTitle(ssb);
            }

            if (bottom != null) {
                IconSpan is = new IconSpan(this, org.dalvero.zipperplus7.R.drawable.ic_format_vertical_align_bottom_black_36);
                String title = "  " + "Bottom";
                SpannableStringBuilder ssb = new SpannableStringBuilder(title);
                ssb.setSpan(is, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                bottom.setTitle(ssb);
            }

            if (close != null) {
                IconSpan is = new IconSpan(this, org.dalvero.zipperplus7.R.drawable.ic_close_black_36);
                String title = "  " + getString(org.dalvero.zipperplus7.R.string.close_btn);
                SpannableStringBuilder ssb = new SpannableStringBuilder(title);
                ssb.setSpan(is, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                close.setTitle(ssb);
            }

            if (openBrowser != null) {
                IconSpan is = new IconSpan(this, org.dalvero.zipperplus7.R.drawable.ic_web_black_36);
                String title = "  " + getString(org.dalvero.zipperplus7.R.string.menu_item_open_webbrowser);
                SpannableStringBuilder ssb = new SpannableStringBuilder(title);
                ssb.setSpan(is, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                openBrowser.setTitle(ssb);
            }

            if (capture != null) {
                IconSpan is = new IconSpan(this, org.dalvero.zipperplus7.R.drawable.ic_screen_catpure_36);
                String title = "  " + "Capture";
                SpannableStringBuilder ssb = new SpannableStringBuilder(title);
                ssb.setSpan(is, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                capture.setTitle(ssb);
            }

            return super.onPrepareOptionsMenu(menu);
        }

        @Override
        public void onResume() {
            try {
                super.onResume();
            } catch (Exception e) {
                LogUtil.e(e);
            }
        }

        @Override
        protected void onStart() {
            super.onStart();
            swipeRefreshLayout.getViewTreeObserver().addOnScrollChangedListener(scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
                @Override
                public void onScrollChanged() {
                    if (webView.getScrollY() == 0)
                        swipeRefreshLayout.setEnabled(true);
                    else
                        swipeRefreshLayout.setEnabled(false);
                }
            });
        }

        @Override
        protected void onStop() {
            swipeRefreshLayout.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
            super.onStop();
        }

        @Override
        public void setRequestedOrientation(int requestedOrientation) {
            // the orientation is left unchanged on Android O
            if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
                try {
                    super.setRequestedOrientation(requestedOrientation);
                } catch (Exception e) {
                    LogUtil.e(e);
                }
            }
        }
    }
