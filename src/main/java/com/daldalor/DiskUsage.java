/*
 * The disk-usage map of a volume, a screen of the larger program that the first commit does not
 * hold (its com.daldalor part holds only the delete list's FileInfoAdapter): it shows the title it
 * is started with. The cleaner reaches it only below Android 10.
 */
package com.daldalor;

import android.app.Activity;
import android.os.Bundle;

public class DiskUsage extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("title"));
    }
}
