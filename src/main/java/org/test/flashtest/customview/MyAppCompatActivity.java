package org.test.flashtest.customview;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the app's AppCompat screens.
 */
public class MyAppCompatActivity extends AppCompatActivity {
}
