/*
 * The finger painting tool's start screen: it opens a new painting (FingerPaint).
 */
package org.test.flashtest.fingerpainter;

import android.content.Intent;
import android.os.Bundle;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.customview.MyAppCompatActivity;

public class FingerPaintListActivity extends MyAppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fingerpaint_list);
        findViewById(R.id.paint_new).setOnClickListener(v -> startActivity(new Intent(this, FingerPaint.class)));
    }
}
