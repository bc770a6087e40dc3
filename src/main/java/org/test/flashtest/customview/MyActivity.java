package org.test.flashtest.customview;

import android.app.Activity;

/**
 * Base of the app's plain (framework) screens: a plain Activity, so that subclasses may override
 * what AppCompatActivity makes final, such as onMenuItemSelected.
 */
public class MyActivity extends Activity {
}
