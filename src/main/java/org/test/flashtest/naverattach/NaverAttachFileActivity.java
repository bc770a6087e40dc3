/*
 * Receives files shared from other apps and opens a mobile webmail site in a WebView so the user
 * can attach them to a new message. The files come from a single or multiple send intent, or from
 * the static sharedFiles list, and are turned into content URIs for the app's file provider. If no
 * usable file is found, the activity finishes before any page loads. When the page opens its file
 * chooser, onShowFileChooser keeps the callback and, half a second later, deliverFiles hands it
 * the URIs. PageEventClient and WriteButtonClicker read and write this activity's package-private
 * fields to steer the page toward the compose screen with injected JavaScript. A toolbar script
 * button injects a click on the page's attach button.
 */
package org.test.flashtest.naverattach;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ca.UriPathResolver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.customview.MyAppCompatActivity;
import org.test.flashtest.customview.RainbowProgresssBar;
import org.test.flashtest.customview.roundcorner.RoundCornerDialogBuilder;
import org.test.flashtest.provider.FileManagerProvider;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ScreenUtil;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.WebViewUtil;

import textspan.IconSpan;

/**
 * Holds the WebView and the state it shares with PageEventClient and WriteButtonClicker; the
 * fields without an access modifier are read and written from those classes.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class NaverAttachFileActivity extends MyAppCompatActivity implements View.OnClickListener {
    private Toolbar toolbar;
    private SwipeRefreshLayout swipeRefreshLayout;
    WebView webView;
    private ImageButton backButton;
    private ImageButton forwardButton;
    private ImageButton refreshButton;
    private Button scriptButton;
    TextView addressBar;
    RainbowProgresssBar loadingBar;
    /**
     * Log tag, also used by PageEventClient.
     */
    String tag = "NaverAttachFileActivity";

    private final String composeUrl = "https://m.mail.naver.com/mobile/new-mail/new";

    /**
     * Set in onShowFileChooser and cleared in deliverFiles right after it receives the URIs, so
     * each chooser request is answered once.
     */
    private ValueCallback filePathCallback;
    /**
     * Consulted by deliverFiles only when filePathCallback is null; it is then given one URI, the
     * one at selectedIndex.
     */
    private ValueCallback singleFileCallback;
    /**
     * Content URIs of the shared files, rebuilt by collectSharedFiles; an empty list makes
     * onCreate finish the activity.
     */
    private ArrayList selectedUris = new ArrayList<>();
    /**
     * Static list of File objects that collectSharedFiles reads for ACTION_SEND_MULTIPLE in place
     * of the intent's stream extra; it is cleared after use and in onDestroy.
     */
    public static ArrayList sharedFiles = new ArrayList<>();
    /**
     * While true, each newly finished mail-site URL makes PageEventClient schedule
     * WriteButtonClicker; it is switched off by that clicker and by the back key.
     */
    boolean autoWriteEnabled = true;
    /**
     * While true, clickAttachThrottled injects nothing; resetClickState sets it back to false on
     * each new URL.
     */
    private AtomicBoolean clickPending = new AtomicBoolean(false);
    /**
     * Position in selectedUris for single-file delivery; reset to 0 on each new URL.
     */
    private int selectedIndex = 0;
    /**
     * Time of the last accepted script-button press, in milliseconds, for the two-second throttle.
     */
    private long lastClickTime = 0;
    private ViewTreeObserver.OnScrollChangedListener scrollListener;

    /**
     * Set by reloadTask, so the compose page is reloaded only once per activity instance.
     */
    boolean reloadDone;
    Runnable reloadTask;
    /**
     * URL of the last finished page, written in PageEventClient's finally block and compared there
     * to detect navigation.
     */
    String currentUrl;
    /**
     * URL-decoded form of the last finished URL, or an empty string when decoding fails.
     */
    String decodedUrl;

    WebViewClient webViewClient = new PageEventClient(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.naver_attach_file_activity);

        toolbar = findViewById(R.id.toolbar);
        swipeRefreshLayout = findViewById(R.id.swipeLayout);
        backButton = findViewById(R.id.browser_back);
        forwardButton = findViewById(R.id.browser_forward);
        refreshButton = findViewById(R.id.browser_refresh);
        addressBar = findViewById(R.id.browser_searchbar);
        loadingBar = findViewById(R.id.loadingPB);
        webView = findViewById(R.id.webView);
        scriptButton = findViewById(R.id.scriptBtn);

        // The script button gets a 5 dp margin on every side, converted to pixels for the layout
        // params.
        int px = (int)ScreenUtil.convertDpToPixel(5f);
        LinearLayout.LayoutParams margins = (LinearLayout.LayoutParams)scriptButton.getLayoutParams();
        margins.setMargins(px, px, px, px);
        scriptButton.setLayoutParams(margins);
        scriptButton.setBackgroundResource(R.drawable.round_button_material_back_for_black_theme);
        scriptButton.setOnClickListener(this);

        backButton.setOnClickListener(this);
        forwardButton.setOnClickListener(this);
        refreshButton.setOnClickListener(this);

        setSupportActionBar(toolbar);

        // Runs before any WebView setup: with no existing file to attach, the activity closes and
        // the page is never loaded.
        boolean hasFiles = collectSharedFiles();
        if(!hasFiles) {
            finish();
            return;
        }

        // The clients and the JavaScript bridge are installed before loadMailPage, so the first
        // load already reports to PageEventClient and can reach the bridge.
        __initialize();
        loadMailPage();

        showGuideDialog();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Pull-to-refresh is only enabled while the page is scrolled to the top
        scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if (webView.getScrollY() == 0) {
                    swipeRefreshLayout.setEnabled(true);
                } else {
                    swipeRefreshLayout.setEnabled(false);
                }
            }
        };
        // Added here and removed in onStop with the same instance, so the listener is only
        // attached while the activity is visible.
        swipeRefreshLayout.getViewTreeObserver().addOnScrollChangedListener(scrollListener);
    }

    @Override
    protected void onStop() {
        swipeRefreshLayout.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.naver_attach_menu, menu);
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Loads the mail site root with extra request headers, among them a desktop browser
     * User-Agent; the move to the compose screen is left to PageEventClient and
     * WriteButtonClicker.
     */
    private void loadMailPage() {
        Map extraHeaders = new HashMap();
        extraHeaders.put("Referer", "http://static.nid.naver.com/login.nhn?svc=wme&amp;url=http%3A%2F%2Fwww.naver.com&amp;t=20120425");
        extraHeaders.put("ContentType", "header_ConType = \"application/x-www-form-urlencoded\";");
        extraHeaders.put("User-Agent", "Mozilla/5.0 (Windows NT 10.0; WOW64; rv:48.0) Gecko/20100101 Firefox/48.0");
        webView.loadUrl("https://m.mail.naver.com", extraHeaders);
    }

    /**
     * Clicks every element with the write-button class, through a javascript: URL passed to
     * WebViewUtil.runJavaScript; WriteButtonClicker calls it only when the URL does not already
     * show write mode.
     */
    final void clickWriteButton() {
        String script = "javascript: {var button = document.getElementsByClassName(\"btn_write\");for (var i=0;i<button.length; i++) {\n" +
            "    button[i].click();\n" +
            "};}";
        WebViewUtil.runJavaScript(webView, script);
    }

    /**
     * Presses are ignored while clickPending is true or within 2000 ms of the last accepted one;
     * for example, presses at 0, 1500 and 2100 ms inject at 0 and 2100 only.
     */
    private void clickAttachThrottled() {
        if (!clickPending.get())
        {
            if (System.currentTimeMillis() - lastClickTime >= 2000) {
                lastClickTime = System.currentTimeMillis();
                clickAttachButton();
            }
        }
    }

    /**
     * Injects a script that waits 1000 ms and then clicks the first button whose trimmed text
     * equals one of two label spellings, with or without a space. deliverFiles also calls it to
     * request the next file.
     */
    private void clickAttachButton() {
        StringBuilder js = new StringBuilder();
        js.append("setTimeout( function() {");
        js.append("const buttons = document.querySelectorAll('button');");
        js.append("for (const button of buttons) {");
        js.append("    const text = button.innerText.trim();");
        js.append("    if (text === '파일 첨부' || text === '파일첨부') {");
        js.append("        button.click();");
        js.append("        break;");
        js.append("    }");
        js.append("}");
        js.append("}, 1000);");
        // webView is null after onDestroy, so a late call injects nothing.
        if (webView != null) {
            WebViewUtil.runJavaScript(webView, js.toString());
        }
    }

    /**
     * An unfinished load (progress below 100) is stopped before the reload starts.
     */
    private void reloadPage() {
        if (webView == null) {
            return;
        }
        if (webView.getProgress() != 100) {
            webView.stopLoading();
        }
        reloadView(webView);
    }

    private void reloadView(WebView webView) {
        webView.reload();
    }

    /**
     * Posts deliverFiles 500 ms later on the WebView's queue, and only when at least one URI was
     * collected.
     */
    private void scheduleDeliver() {
        if (selectedUris.size() > 0) {
            webView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    deliverFiles();
                }
            }, 500);
        }
    }

    /**
     * Handles the page's file chooser and its permission requests; the other overrides pass
     * through to the default behaviour.
     */
    WebChromeClient webChromeClient = new WebChromeClient() {

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback filePathCallback, FileChooserParams fileChooserParams) {
            LogUtil.d(tag, "openFileChooser");
            NaverAttachFileActivity.this.filePathCallback = filePathCallback;
            scheduleDeliver();
            return true;
        }

        @Override
        public void onPermissionRequest(final PermissionRequest request) {
            // Every requested resource is granted only to the https mail origin checked by
            // isMailOrigin; any other origin is denied.
            if (isMailOrigin(request.getOrigin())) {
                request.grant(request.getResources());
            } else {
                request.deny();
            }
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            StringUtils.isNotNull(title);
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            return super.onJsAlert(view, url, message, result);
        }

        @Override
        public void onCloseWindow(WebView window) {
            super.onCloseWindow(window);
        }
    };

    /**
     * Called by PageEventClient whenever a finished URL differs from the previous one.
     */
    final void resetClickState() {
        clickPending.set(false);
        selectedIndex = 0;
    }

    /**
     * Returns true only when a back navigation actually happened; onBackPressed uses this to
     * decide whether to leave the activity.
     */
    private boolean goBackIfPossible() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    /**
     * Returns true only when a forward navigation actually happened.
     */
    private boolean goForwardIfPossible() {
        if (webView != null && webView.canGoForward()) {
            webView.goForward();
            return true;
        }
        return false;
    }

    /**
     * The two %s placeholders receive image source names. The ImageGetter maps each name to a
     * drawable at half its intrinsic size, so a 200x90 drawable is shown at 100x45. An unknown
     * name gets an empty LevelListDrawable.
     */
    private void showGuideDialog() {
        CharSequence msg = TextUtils.concat(Html.fromHtml(String.format("1) \ub85c\uadf8\uc778 \ud569\ub2c8\ub2e4.<p></p>2) \uae00\uc4f0\uae30 \ubaa8\ub4dc\ub85c<img src=\"%s\" width=240 height=45> \uc774\ub3d9\ud569\ub2c8\ub2e4.<p></p>3) (\ud654\uba74\ud558\ub2e8) '\ud30c\uc77c \uc5c5\ub85c\ub4dc' \ubc84\ud2bc\uc744 \ud074\ub9ad<p></p>4) (\uc0c1\ub2e8\uc6b0\uce21) '\ud30c\uc77c\ucca8\ubd80' \uc544\uc774\ucf58\uc744<img src=\"%s\" width=100 height=100> \ud074\ub9ad<p></p>\ud30c\uc77c \uc5c5\ub85c\ub4dc\uac00 \uc2dc\uc791\ub429\ub2c8\ub2e4.<p></p>(# \uac04\ud639 \uc2e4\ud328\uc2dc, \ucc98\uc74c\ubd80\ud130 \uc7ac\uc2dc\ub3c4 \ud558\uba74 \uc815\uc0c1 \uc791\ub3d9 \ud569\ub2c8\ub2e4.)",
                "naver_write", "naver_attach_clip"),
            new Html.ImageGetter() {
                @Override
                public Drawable getDrawable(String source) {
                    LevelListDrawable md = new LevelListDrawable();
                    if ("naver_write".equals(source)) {
                        Drawable d = ResourcesCompat.getDrawable(getResources(),
                            R.drawable.naver_write, null);
                        md.addLevel(0, 0, d);
                        md.setBounds(0, 0, d.getIntrinsicWidth() / 2, d.getIntrinsicHeight() / 2);
                    } else if ("naver_attach".equals(source)) {
                        Drawable d = ResourcesCompat.getDrawable(getResources(),
                            R.drawable.naver_attach, null);
                        md.addLevel(0, 0, d);
                        md.setBounds(0, 0, d.getIntrinsicWidth() / 2, d.getIntrinsicHeight() / 2);
                    } else if ("naver_attach_clip".equals(source)) {
                        Drawable d = ResourcesCompat.getDrawable(getResources(),
                            R.drawable.naver_attach_clip, null);
                        md.addLevel(0, 0, d);
                        md.setBounds(0, 0, d.getIntrinsicWidth() / 2, d.getIntrinsicHeight() / 2);
                    }
                    return md;
                }
            }, null));
        RoundCornerDialogBuilder builder = new RoundCornerDialogBuilder(this);
        builder.setMessage(msg);
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog dlg = builder.show();
        // The dialog can then be closed only with its button or the back key, not by touching
        // outside it.
        dlg.setCanceledOnTouchOutside(false);

        TextView msgView = dlg.findViewById(android.R.id.message);
        if (msgView != null) {
            msgView.setText(msgView.getText());
        }
    }

    /**
     * With the multi-file callback, all URIs go out in one array and the callback is cleared so it
     * is answered once. Otherwise the single-file callback gets the URI at selectedIndex, and if
     * more URIs follow it the attach button is clicked again. For example, with three URIs and
     * index 0, URI 0 is delivered, and since 2 > 0 another attach click is injected.
     */
    private void deliverFiles() {
        if (filePathCallback != null) {
            Uri[] filesToLoad = new Uri[selectedUris.size()];
            // toArray fills the presized array, which has exactly one slot per URI.
            filesToLoad = (Uri[])selectedUris.toArray(filesToLoad);
            filePathCallback.onReceiveValue(filesToLoad);
            filePathCallback = null;
        } else if (singleFileCallback != null) {
            if (selectedUris.size() > selectedIndex) {
                singleFileCallback.onReceiveValue(selectedUris.get(selectedIndex));
                singleFileCallback = null;
                if (selectedUris.size() - 1 > selectedIndex) {
                    clickAttachButton();
                }
            }
        }
    }

    /**
     * Hides and stops the loading bar; PageEventClient posts it 1000 ms after a page finishes and
     * cancels it when a new page starts.
     */
    Runnable hideLoadingTask;
    private void __initialize() {
        Resources resources = getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // The pull distance is 150 dp in pixels; at density 3.0 that is 450 px.
        swipeRefreshLayout.setDistanceToTriggerSync((int) (150 * metrics.density));
        swipeRefreshLayout.setClipChildren(false);
        swipeRefreshLayout.setClipToPadding(false);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe spinner is dismissed at once; the loading bar shows the reload's
                // progress instead.
                swipeRefreshLayout.setRefreshing(false);
                reloadPage();
            }
        });

        hideLoadingTask = new Runnable() {
            @Override
            public void run() {
                if (loadingBar.getVisibility() != View.GONE) {
                    loadingBar.setVisibility(View.GONE);
                    loadingBar.stop();
                }
            }
        };

        configureWebView(webView);
    }

    /**
     * Wires in both clients, accepts first- and third-party cookies and mixed content, and enables
     * JavaScript, DOM storage, zoom and script-opened windows. Text zoom is fixed at 100 percent.
     */
    private void configureWebView(WebView webView) {
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(webChromeClient);
        CookieManager cmr = CookieManager.getInstance();
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        cmr.setAcceptCookie(true);
        cmr.setAcceptThirdPartyCookies(webView, true);
        cmr.setAcceptCookie(true);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSaveFormData(true);
        webView.getSettings().setSavePassword(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setTextZoom(100);
        // Exposes HtmlViewerBridge to page scripts under the name HtmlViewer; only its
        // @JavascriptInterface method showHTML is callable from them.
        webView.addJavascriptInterface(new HtmlViewerBridge(this), "HtmlViewer");
        WebView.setWebContentsDebuggingEnabled(true);
    }

    /**
     * Page scripts call showHTML on a WebView background thread, so the work is posted to the
     * view's UI thread, where the current URL can be read. Content is saved only while the shown
     * page is on the mail origin. The title is wrapped in ** and followed by a blank line, so
     * title "Inbox" and html "<p>x</p>" give "**Inbox**\n\n<p>x</p>".
     */
    class HtmlViewerBridge {
        private Context context;
        HtmlViewerBridge(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public void showHTML(final String title, final String html) {
            final WebView view = webView;
            if (view == null) {
                return;
            }
            view.post(new Runnable() {
                @Override
                public void run() {
                    String pageUrl = view.getUrl();
                    if (pageUrl == null || !isMailOrigin(Uri.parse(pageUrl))) {
                        return;
                    }
                    LogUtil.d(tag, "html length: " + (html == null ? 0 : html.length()));
                    String content = "**" + title + "**\n\n" + html;
                    saveToConfigFile(content);
                }
            });
        }
    }

    /**
     * Requires the https scheme and exactly this host; http or any other host, including
     * subdomains, returns false, as does a null URI.
     */
    private static boolean isMailOrigin(Uri uri) {
        return uri != null && "https".equals(uri.getScheme()) && "m.mail.naver.com".equals(uri.getHost());
    }

    /**
     * Each call creates a new file in app-private storage named config_ plus the current
     * milliseconds plus .txt, written in the platform default charset. Write errors are logged,
     * not thrown.
     */
    private void saveToConfigFile(String content) {
        File root = getFilesDir();
        File file = new File(root, "config_" + System.currentTimeMillis() + ".txt");
        try (FileOutputStream fileOutput = new FileOutputStream(file);
             OutputStreamWriter outputWriter = new OutputStreamWriter(fileOutput)) {
            outputWriter.append(content);
            outputWriter.close();
            fileOutput.flush();
            fileOutput.close();
        } catch (IOException e) {
            LogUtil.e("Exception", "File write failed: " + e.toString());
        }
    }

    /**
     * Rebuilds selectedUris from the launching intent and returns whether any file was found. For
     * ACTION_SEND_MULTIPLE, a non-empty sharedFiles list is used instead of the intent's stream
     * extra. Stream URIs are resolved to file paths, and a failed resolution is logged and
     * skipped. Only existing files are kept, written as the provider prefix followed by the file's
     * path. Any other action yields no files.
     */
    private boolean collectSharedFiles() {
        selectedUris.clear();
        Intent intent = getIntent();
        if (intent != null) {
            if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
                if (sharedFiles.size() > 0) {
                    for (Object object : sharedFiles) {
                        File itemFile = (File) object;
                        if (itemFile.exists()) {
                            selectedUris.add(Uri.parse(FileManagerProvider.CONTENT_URI_PREFIX + itemFile));
                        }
                    }
                    // Cleared after use, so a later launch does not pick up the same files again.
                    sharedFiles.clear();
                } else {
                    ArrayList<Parcelable> list = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                    if (list != null && list.size() > 0) {
                        for (int iii = 0; iii < list.size(); iii++) {
                            Uri uri = (Uri) list.get(iii);
                            String path = null;
                            try {
                                path = UriPathResolver.getPath(NaverAttachFileActivity.this, uri);
                            } catch (Exception e) {
                                LogUtil.e(e);
                            }
                            if (StringUtils.isNotNull(path)) {
                                File itemFile = new File(path);
                                if (itemFile.exists()) {
                                    selectedUris.add(Uri.parse(FileManagerProvider.CONTENT_URI_PREFIX + itemFile));
                                }
                            }
                        }
                    }
                }
            } else if (Intent.ACTION_SEND.equals(intent.getAction())) {
                Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                String path = null;
                if (uri != null) {
                    try {
                        path = UriPathResolver.getPath(NaverAttachFileActivity.this, uri);
                    } catch (Exception e) {
                        LogUtil.e(e);
                    }
                    if (StringUtils.isNotNull(path)) {
                        File itemFile = new File(path);
                        if (itemFile.exists()) {
                            selectedUris.add(Uri.parse(FileManagerProvider.CONTENT_URI_PREFIX + itemFile));
                        }
                    }
                }
            }
        }
        return selectedUris.size() > 0;
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    public void onBackPressed() {
        // Stops further automatic write-button clicks once the user starts navigating back.
        autoWriteEnabled = false;
        if (goBackIfPossible()) {
            return;
        }
        WebViewUtil.webViewSync();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // The static list is cleared here as well, since it outlives the activity.
        sharedFiles.clear();
        WebViewUtil.webViewSync();
        if (webView != null) {
            WebViewUtil.destroyWebView(webView);
            // Nulling the field lets the null checks in clickAttachButton, reloadPage and the
            // bridge skip work after destruction.
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.browser_back:
                goBackIfPossible();
                break;
            case R.id.browser_forward:
                goForwardIfPossible();
                break;
            case R.id.browser_refresh:
                reloadPage();
                break;
            case R.id.scriptBtn:
                clickAttachThrottled();
                break;
        }
    }

    /**
     * Each title starts with two spaces. The icon span covers the first one (index 0 to 1), and
     * the second separates the icon from the label.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menu_top = menu.findItem(R.id.menu_top);
        MenuItem menu_bottom = menu.findItem(R.id.menu_bottom);
        MenuItem menu_close = menu.findItem(R.id.menu_close);
        if (menu_top != null) {
            IconSpan iconSpan = new IconSpan(this,
                R.drawable.ic_format_vertical_align_top_black_36);
            SpannableStringBuilder builder = new SpannableStringBuilder("  " + "Top");
            builder.setSpan(iconSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            menu_top.setTitle(builder);
        }
        if (menu_bottom != null) {
            IconSpan iconSpan = new IconSpan(this,
                R.drawable.ic_format_vertical_align_bottom_black_36);
            SpannableStringBuilder builder = new SpannableStringBuilder("  " + "Bottom");
            builder.setSpan(iconSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            menu_bottom.setTitle(builder);
        }
        if (menu_close != null) {
            IconSpan iconSpan = new IconSpan(this,
                R.drawable.ic_close_black_36);
            String closeText = getString(R.string.close_btn);
            SpannableStringBuilder builder = new SpannableStringBuilder("  " + closeText);
            builder.setSpan(iconSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            menu_close.setTitle(builder);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_top:
                webView.scrollTo(0, 0);
                return true;
            case R.id.menu_bottom:
                // pageDown(true) scrolls straight to the bottom of the page rather than by one
                // page.
                webView.pageDown(true);
                return true;
            case R.id.menu_close:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
