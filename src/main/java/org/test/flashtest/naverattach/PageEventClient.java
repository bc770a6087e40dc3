/*
 * Reacts to page loads in the activity's WebView by writing into the activity's shared fields.
 * When a page starts, it shows the loading bar and the address. When a page finishes, it schedules
 * the bar's hiding and records the raw and decoded URL. On each change of URL it resets the click
 * state and, while auto-write is on, schedules WriteButtonClicker for mail-site pages. The compose
 * page is reloaded once through the shared reloadTask.
 */
package org.test.flashtest.naverattach;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.test.flashtest.util.ActivityUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.WebViewUtil;

class PageEventClient extends WebViewClient {

    final NaverAttachFileActivity activity;

    PageEventClient(NaverAttachFileActivity owner) {
        this.activity = owner;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        LogUtil.d(activity.tag, url);
        if (activity.loadingBar.getVisibility() != View.GONE) {
            activity.loadingBar.removeCallbacks(activity.hideLoadingTask);
            // Any pending hide is cancelled before a new one is posted, so quick successive loads
            // leave a single hide, 1000 ms after the last finish.
            activity.loadingBar.postDelayed(activity.hideLoadingTask, 1000);
        }
        if (url != null) {
            activity.addressBar.setText(url);
        }
        try {
            // On failure decodedUrl becomes an empty string, so WriteButtonClicker's write-mode
            // check finds no match.
            activity.decodedUrl = URLDecoder.decode(url, "UTF-8");
            LogUtil.d(activity.tag, activity.decodedUrl);
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            LogUtil.e(e);
            activity.decodedUrl = "";
        }
        try {
            // currentUrl still holds the previous page here; the finally block updates it after
            // these checks, even if one of them throws.
            if (!url.equals(activity.currentUrl)) {
                activity.resetClickState();
                if (activity.autoWriteEnabled) {
                    if (url.startsWith("https://m.mail.naver.com")) {
                        activity.webView.postDelayed(new WriteButtonClicker(this), 500);
                    }
                }
            }
            // The compose page is reloaded once after it first opens
            if (url.contains("https://m.mail.naver.com/mobile/new-mail/new")) {
                if (!activity.reloadDone) {
                    if (activity.reloadTask == null) {
                        activity.reloadTask = ()-> {
                            if (!ActivityUtil.isAlive(activity)) {
                                return;
                            }
                            activity.reloadDone = true;
                            activity.webView.reload();
                        };
                    }
                    // Removing before posting keeps a single pending reload when the compose page
                    // finishes several times within 300 ms; reloadDone stops any reload after the
                    // first has run.
                    activity.webView.removeCallbacks(activity.reloadTask);
                    activity.webView.postDelayed(activity.reloadTask, 300);
                }
            }
        } finally {
            activity.currentUrl = url;
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap icon) {
        super.onPageStarted(view, url, icon);
        if (activity.loadingBar.getVisibility() != View.VISIBLE) {
            // Cancels a pending hide from the previous page, so the bar stays visible during the
            // new load.
            activity.loadingBar.removeCallbacks(activity.hideLoadingTask);
            activity.loadingBar.setVisibility(View.VISIBLE);
            activity.loadingBar.start();
        }
        if (url != null) {
            activity.addressBar.setText(url);
        }

        WebViewUtil.webViewSync();
    }
}
