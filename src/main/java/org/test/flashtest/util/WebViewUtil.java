/*
 * WebView helpers: cookie sync, teardown of a WebView and running a script in its page.
 */
package org.test.flashtest.util;

import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

public class WebViewUtil {

    /**
     * Writes the cookies held in memory to storage.
     */
    public static void webViewSync() {
        try {
            CookieManager.getInstance().flush();
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    /**
     * Detaches the WebView from its parent, stops it and frees it; it must not be used afterwards.
     */
    public static void destroyWebView(WebView webView) {
        if (webView == null) {
            return;
        }
        try {
            if (webView.getParent() instanceof ViewGroup) {
                ((ViewGroup) webView.getParent()).removeView(webView);
            }
            webView.stopLoading();
            webView.setWebChromeClient(null);
            webView.clearHistory();
            webView.removeAllViews();
            webView.destroy();
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    /**
     * Runs the script in the current page; a leading "javascript:" is dropped.
     */
    public static void runJavaScript(WebView webView, String script) {
        if (webView == null || script == null) {
            return;
        }
        String js = script.trim();
        if (js.startsWith("javascript:")) {
            js = js.substring("javascript:".length());
        }
        webView.evaluateJavascript(js, null);
    }
}
