/*
 * Activity base whose subclasses must show an option menu for a given view.
 */
package org.dalvero.zipperplus.photocalendar;

import android.app.Activity;
import android.view.View;

public abstract class BasePhotoCalendarActivity extends Activity {

    public abstract void showOptionMenu(View view);
}
