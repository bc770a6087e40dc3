/*
 * The activities offered for an intent: each entry is shown by PickActivityForIntentAdapter with
 * its icon and label.
 */
package org.test.flashtest.browser.dialog;

import android.graphics.drawable.Drawable;

public class ActivityItem {

    public static class Entry {
        public String label;
        public Drawable icon;
    }
}
