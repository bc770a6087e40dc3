/*
 * Posted by PageEventClient 500 ms after a new mail-site page finishes, it clicks the page's write
 * button. It does nothing if the activity is destroyed, if the current URL has left the mail site,
 * or if the decoded URL already shows write mode. Clicking turns auto-write off, so later page
 * loads do not click again.
 */
package org.test.flashtest.naverattach;

import org.test.flashtest.util.ActivityUtil;
import org.test.flashtest.util.StringUtils;

class WriteButtonClicker implements Runnable {

    final PageEventClient client;

    WriteButtonClicker(PageEventClient owner) {
        this.client = owner;
    }

    @Override
    public void run() {
        if (ActivityUtil.isActivityDestroyed(client.activity)) {
            return;
        }
        // Checked again here because another page may have finished during the 500 ms delay.
        if (!StringUtils.isNotNull(client.activity.currentUrl) || !client.activity.currentUrl.startsWith("https://m.mail.naver.com")) {
            return;
        }
        // Already on the compose page
        if (StringUtils.isNotNull(client.activity.decodedUrl) && client.activity.decodedUrl.toLowerCase().contains("movetowrite")) {
            return;
        }
        client.activity.autoWriteEnabled = false;
        client.activity.clickWriteButton();
    }
}
