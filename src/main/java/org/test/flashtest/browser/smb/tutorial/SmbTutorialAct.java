package org.test.flashtest.browser.smb.tutorial;

import android.os.Bundle;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.customview.MyAppCompatActivity;

/**
 * The tutorial on using the SMB browser, a screen of the larger program that the first commit does
 * not hold: it shows its title.
 */
public class SmbTutorialAct extends MyAppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.smb_tutorial_title);
    }
}
