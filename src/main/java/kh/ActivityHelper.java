package kh;

import android.app.Activity;
import android.content.Intent;

import org.test.flashtest.customview.MyAppCompatActivity;

/**
 * The screen behind tool 18 of the larger program, which the first commit does not hold and does
 * not describe: it shows its title. launch opens it.
 */
public class ActivityHelper extends MyAppCompatActivity {
    public static void launch(Activity activity) {
        activity.startActivity(new Intent(activity, ActivityHelper.class));
    }
}
