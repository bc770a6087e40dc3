package org.test.flashtest.customview;

import android.view.ViewConfiguration;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;

import org.test.flashtest.util.LogUtil;

import java.lang.reflect.Field;

/**
 * Base of the screens whose options menu must show as the overflow button also on devices with a
 * hardware menu key (such as the older Galaxy phones), where Android would hide it.
 */
public class GalaxyMenuAppCompatActivity extends AppCompatActivity {

    /** Makes the action bar show its overflow button whatever keys the device has. */
    public void initGalaxyMenu() {
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            menuKeyField.setAccessible(true);
            menuKeyField.setBoolean(config, false);
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    /** Gives the screen an action bar; call after super.onCreate and before setContentView. */
    public void requestSupportActionBar() {
        supportRequestWindowFeature(Window.FEATURE_ACTION_BAR);
    }
}
