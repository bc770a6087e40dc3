package org.test.flashtest;

import android.os.Bundle;

import org.test.flashtest.customview.MyAppCompatActivity;

/**
 * The file browser's host screen, opened with the extras "startpath" and "browserroot". It hosts
 * the browser once that comes into the build; until then it shows its title.
 */
public class ScrollMain extends MyAppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("startpath"));
    }
}
