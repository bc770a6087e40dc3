/*
 * The in-app browser's WebView. A popup window (a child window that a page opens) is marked as
 * such, and closes once it is sent to an empty page.
 */
package org.test.flashtest.viewer.web;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class LocalWebView extends WebView {
    private boolean popupWindow;

    public LocalWebView(Context context) {
        super(context);
    }

    public LocalWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isPopupWindow() {
        return popupWindow;
    }

    public void setPopupWindow(boolean popupWindow) {
        this.popupWindow = popupWindow;
    }

    /**
     * Whether the popup has ended: a page that closes its window often sends it to about:blank.
     */
    public boolean shouldClosePopup(Activity activity, String url) {
        return url.startsWith("about:blank");
    }
}
