/*
 * Runs a full-screen on-screen ruler with a slide-out drawer that lists saved measurements. Two
 * stacked ruler views, a normal one and a low-brightness one, are kept in step, and only one is
 * visible at a time. Settings for density, units, brightness and subdivisions live in a private
 * SharedPreferences file. Menu actions only write those preferences; PrefChangeListener then calls
 * the matching update method, which pushes the value into both ruler views, and onResume runs all
 * four update methods again. Touches pass through a gesture detector whose single-tap handler
 * either opens a value dialog for a measurement handle or toggles the toolbar. The toolbar slides
 * in and out over 300 ms under the barAnimating guard, and the drawer lock mode follows whether
 * the toolbar is shown. Saving inserts a row into the Measurements table, trims the table to its
 * 30 newest rows and rebuilds the drawer's cursor adapter.
 */
package tools.ruler;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GestureDetectorCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import cl.DensityParser;
import cl.MeasurementDatabaseHelper;
import cl.RecordChangeListener;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Locale;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.customview.MyAppCompatActivity;
import org.test.flashtest.customview.roundcorner.RoundCornerDialogBuilder;
import org.test.flashtest.util.LogUtil;

import tools.ruler.tutorial.TutorialDialog;

/**
 * Acts as the click listener for both the clear button and the save-measurement button, and as the
 * RecordChangeListener that the measurement adapter is given, so the adapter can ask for
 * reloadMeasurements.
 */
public class RulerMainActivity extends MyAppCompatActivity implements
        View.OnClickListener, RecordChangeListener 
{
    private final String tag = "RulerMainActivity";

    private DrawerLayout drawerLayout;
    private ListView drawerList;
    private ActionBarDrawerToggle drawerToggle;
    /**
     * Owned by this activity: closed before each replacement in reloadMeasurements and once more
     * in onDestroy.
     */
    private Cursor cursor;
    private Button clearButton;
    private MeasurementDatabaseHelper dbHelper;
    private GestureDetectorCompat gestureDetector;
    private SharedPreferences prefs;
    /**
     * Created lazily by the first MENU key press and reused afterwards; the tap handler also
     * removes it from the drawer layout's queue so a pending delayed toggle cannot undo a tap.
     */
    private ToggleBarRunnable hideRunnable;
    /**
     * Kept in a field because SharedPreferences does not hold a strong reference to registered
     * listeners, so a listener with no other reference could be collected and stop receiving
     * changes.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener prefListener;
    /**
     * Filled by DensityParser from a raw resource; keys are compared with Build.DEVICE and values
     * are read back as Integer pixels per inch.
     */
    private HashMap densityMap;
    /**
     * Either "high" or "low". The current value also serves as the fallback when the preference
     * key is missing.
     */
    private String brightness = "high";
    private Menu optionsMenu;
    /**
     * Subdivision flags are kept as the strings "true" or "false", not booleans, and are only ever
     * tested with equals("true").
     */
    private String subdivision12 = "true";
    private String subdivision14 = "true";
    private String subdivision18 = "true";
    /**
     * Holds one of "cm", "mm", "in" or "in-frac", the values written by the unit menu items;
     * updateUnits replaces this initial value with a locale-based default when no preference is
     * stored.
     */
    private String units = "in";
    /**
     * True from the start of a show or hide animation until its end action runs. While it is set,
     * hideActionBar ignores calls, the MENU key does nothing, and dispatchTouchEvent skips the
     * gesture detector.
     */
    private boolean barAnimating = false;
    private MeasurementCursorAdapter measurementAdapter;

    /**
     * Must run after setSupportActionBar and after dbHelper is created, because it uses
     * getSupportActionBar and ends by querying the database through reloadMeasurements.
     */
    private void setupDrawer() {
        // setup drawer
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerList = (ListView) findViewById(R.id.left_drawer);

        // Binding the toggle to the top toolbar places the drawer indicator on that toolbar; the
        // two strings are accessibility descriptions for the open and closed states.
        drawerToggle = new DrawerToggle(this, drawerLayout,
        		(Toolbar)findViewById(R.id.top_toolbar),
                com.dalvero.myedit.R.string.navigation_drawer_open,
                com.dalvero.myedit.R.string.navigation_drawer_close);
        
        // set the drawer toggle as the DrawerListener
        drawerLayout.setDrawerListener(drawerToggle);
        
        // setup measurement list and clear button
        clearButton = (Button)findViewById(R.id.clearBtn);
        // The same listener also handles the save button, and onClick tells the two apart by view
        // id.
        clearButton.setOnClickListener(this);
        // explicitly set typeface to the default style
        clearButton.setTypeface(null, Typeface.NORMAL);
        // enable ActionBar app icon to behave as action to toggle nav drawer
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // Fills the drawer list as soon as the activity is built, so saved measurements are
        // visible on first open.
        reloadMeasurements();
    }

    /**
     * Checks the drawer anchored at Gravity.START. Back handling and touch dispatch both depend on
     * this result.
     */
    private boolean isDrawerOpen() {
        return drawerLayout.isDrawerOpen(Gravity.START);
    }
    
    /**
     * Swaps which ruler view is visible and copies the two guide positions from the outgoing view
     * to the incoming one, so the guides do not jump when brightness changes.
     */
    public void updateBrightness() {
    	// Falls back to the current field value, so a missing key leaves the brightness unchanged.
    	brightness = prefs.getString(getString(R.string.ruler_prefs_brightness), brightness);

        RulerView mainRulerView = (RulerView)findViewById(R.id.main_rulerview);
        RulerView lowBrightnessRulerView = (RulerView)findViewById(
        		R.id.main_rulerview_brightness_low);

    	// Any value other than "low" is treated as high brightness.
    	if (brightness.equals("low")) {
    		float leftGuideX = mainRulerView.getLeftGuideX();
    		float topGuideY = mainRulerView.getTopGuideY();
    		mainRulerView.setVisibility(View.GONE);
    		lowBrightnessRulerView.setVisibility(View.VISIBLE);
    		lowBrightnessRulerView.setLeftGuideX(leftGuideX);
    		lowBrightnessRulerView.setTopGuideY(topGuideY);

        	// The menu icon always shows the mode the user would switch to: the high icon while
        	// low is active, and the reverse. The menu is null until onCreateOptionsMenu has run.
        	if (optionsMenu != null) {
        		optionsMenu.findItem(R.id.ruler_action_brightness).setIcon(
        				getResources().getDrawable(R.drawable.ruler_ic_brightness_high));
        	}
    	} else {
    		float leftGuideX = lowBrightnessRulerView.getLeftGuideX();
    		float topGuideY = lowBrightnessRulerView.getTopGuideY();
    		mainRulerView.setVisibility(View.VISIBLE);
    		lowBrightnessRulerView.setVisibility(View.GONE);
    		mainRulerView.setLeftGuideX(leftGuideX);
    		mainRulerView.setTopGuideY(topGuideY);

        	if (optionsMenu != null) {
        		optionsMenu.findItem(R.id.ruler_action_brightness).setIcon(
        				getResources().getDrawable(R.drawable.ruler_ic_brightness_low));
        	}
    	}

    	LogUtil.d("RulerLib_MainActivity", "Brightness set to " + brightness);
    }
    
    public void updateDensity() {
    	// A stored 0 means no calibration yet. In that case the device default is computed but not
    	// saved; only the default-calibration menu item writes it to preferences.
    	float density = prefs.getFloat(getString(R.string.ruler_prefs_density), 0.f);
        if (density == 0.f) {
        	density = loadDefaultDensity();
        }

        RulerView lowBrightnessRulerView = (RulerView)findViewById(
        		R.id.main_rulerview_brightness_low);
        RulerView mainRulerView = (RulerView)findViewById(R.id.main_rulerview);

        // Both views get the same density, so a later brightness swap keeps the scale identical.
        mainRulerView.setDensityPreference(density);
        lowBrightnessRulerView.setDensityPreference(density);
    }
    
    public void updateSubdivisions() {
    	LogUtil.d("RulerLib_MainActivity", "Fetching subdivision settings!");
    	// Each flag falls back to its current field value when its key is absent, so the "true"
    	// initial values act as defaults.
    	subdivision12 = prefs.getString(getString(R.string.ruler_prefs_subdivisons_1_2), subdivision12);
    	subdivision14 = prefs.getString(getString(R.string.ruler_prefs_subdivisons_1_4), subdivision14);
    	subdivision18 = prefs.getString(getString(R.string.ruler_prefs_subdivisons_1_8), subdivision18);

    	// Only the 1/2 item's checkmark is synced here; onCreateOptionsMenu sets all three when
    	// the menu is built.
    	if (optionsMenu != null) {
    		MenuItem item = optionsMenu.findItem(R.id.ruler_menu_subdivision_1_2);
    		if (subdivision12.equals("true")) {
    			item.setChecked(true);
    		} else {
    			item.setChecked(false);
    		}
    	}

        RulerView lowBrightnessRulerView = (RulerView)findViewById(
        		R.id.main_rulerview_brightness_low);
        RulerView mainRulerView = (RulerView)findViewById(R.id.main_rulerview);

        // Both views receive the flags so they draw the same tick marks whichever one is visible.
        mainRulerView.setSubdivisions(subdivision12, subdivision14, subdivision18);
        lowBrightnessRulerView.setSubdivisions(subdivision12, subdivision14, subdivision18);
    }
    
    /**
     * Resolves the unit string and enables the subdivision menu items only for inch units. With no
     * stored preference, a device country of "US" gives "in-frac", while "DE" gives "cm".
     */
    public void updateUnits() {
    	String defaultUnits = "cm";

    	// inch default is in-frac, cm otherwise
    	String country = Locale.getDefault().getCountry();
    	if (country.equals("US") || country.equals("CA") || country.equals("GB")) {
    		defaultUnits = "in-frac";
    	}

    	units = prefs.getString(getString(R.string.ruler_prefs_units), defaultUnits);

    	// A value that is neither metric nor contains "in" leaves the menu items as they were.
    	if (units.equals("cm") || units.equals("mm")) {
    		if (optionsMenu != null) {
    			optionsMenu.findItem(R.id.ruler_menu_subdivision_1_2).setEnabled(false);
    			optionsMenu.findItem(R.id.ruler_menu_subdivision_1_4).setEnabled(false);
    			optionsMenu.findItem(R.id.ruler_menu_subdivision_1_8).setEnabled(false);
    		}
    	} else if (units.contains("in")) {
    		if (optionsMenu != null) {
    			optionsMenu.findItem(R.id.ruler_menu_subdivision_1_2).setEnabled(true);
    			optionsMenu.findItem(R.id.ruler_menu_subdivision_1_4).setEnabled(true);
    			optionsMenu.findItem(R.id.ruler_menu_subdivision_1_8).setEnabled(true);
    		}
    	}

        RulerView lowBrightnessRulerView = (RulerView)findViewById(
        		R.id.main_rulerview_brightness_low);
        RulerView mainRulerView = (RulerView)findViewById(R.id.main_rulerview);

        mainRulerView.setUnits(units);
        lowBrightnessRulerView.setUnits(units);
    }
    
    /**
     * Returns the normal view when it is VISIBLE; any other visibility falls through to the
     * low-brightness view. updateBrightness keeps exactly one of them visible.
     */
    public RulerView getActiveRulerView() {
        RulerView involved = (RulerView)findViewById(R.id.main_rulerview);
        RulerView notInvolved = (RulerView)findViewById(
        		R.id.main_rulerview_brightness_low);

        if (involved.getVisibility() == View.VISIBLE) {
        	return involved;
        } else {
        	return notInvolved;
        }
    }
    
    /**
     * Parses the raw density table again on every call. It returns the listed integer PPI when
     * Build.DEVICE is a key, and otherwise the horizontal dots per inch reported by the display
     * metrics. The result is not stored here; callers decide whether to persist it.
     */
    public float loadDefaultDensity() {
        try {
        	// read device density database into densitymap
            DensityParser densityParser = new DensityParser();
            densityMap = densityParser.parse(
            		getResources().openRawResource(R.raw.ruler_default_density));
        } catch (Exception e) {
        	LogUtil.d(tag, "Parser exception: " + e.toString());
        	LogUtil.e(e);
        }

        // for debug only
        LogUtil.d(tag, "Read densities: " + densityMap.toString());
        
        String deviceName = Build.DEVICE;
        LogUtil.d(tag,
        		deviceName + " " + Build.BRAND + " " +
    			Build.ID + " " + Build.MANUFACTURER + " " +
    			Build.PRODUCT + " " + Build.SERIAL);
        
        float xdpi;
        
        // if density can be determined from device list we look it up in
        // the hash map, otherwise we take it from the device specs via API
        if (densityMap.containsKey(deviceName)) {
        	// The map holds Integer values, which are unboxed and widened to float, so a listed
        	// value of 320 becomes 320.0.
        	xdpi = (Integer)densityMap.get(deviceName);
        	LogUtil.d(tag, "Setting default density from device list: " +
        			deviceName + " " + xdpi + " PPI");
        } else {
        	// xdpi is the physical horizontal pixel density the system reports for the screen.
        	xdpi = getResources().getDisplayMetrics().xdpi;
        	LogUtil.d(tag, "Setting default density from device specs: " +
        	deviceName + " " + xdpi + " PPI");
        }

        return xdpi;
    }

    /**
     * Locking the drawer closed while the bar is hidden stops an edge swipe from opening the
     * drawer over the bare ruler.
     */
    public void hideBarAndLockDrawer() {
    	hideActionBar();
    	drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    /**
     * End action of the slide-up animation. The toolbar is first moved off screen and the action
     * bar is hidden only afterwards, then the guard is cleared so new toggles are accepted.
     */
    class HideBarRunnable implements Runnable {
    	@Override
    	public void run() {
            getSupportActionBar().hide();
            barAnimating = false;
    	}
    }

    public void hideActionBar() {
    	LogUtil.d("RulerLib_MainActivity", "Hiding action bar with smooth animation.");

    	// A call made while an animation is running is dropped entirely; it is not queued.
    	if (!barAnimating) {
    		barAnimating = true;
    		Toolbar top_toolbar = findViewById(R.id.top_toolbar);
    		
    		try {
	        	// Moves the toolbar up by its own height. For a toolbar of height 56 px the
	        	// translation ends at -56, just above the screen.
	        	top_toolbar.animate()
	        			.translationY(-top_toolbar.getHeight())
	        			.setDuration(300)
	        			.withEndAction(new HideBarRunnable());
    		} catch (NoSuchFieldError e) {
    			// If the animation call fails with NoSuchFieldError, the bar is hidden at once
    			// without animation. runOnUiThread makes that hide run on the UI thread, and the
    			// flag is cleared the same way as after a normal hide.
    			LogUtil.e(e);

    			runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						new HideBarRunnable().run();
					}
				});
    		}
        }
    }
    
    /**
     * End action of the slide-down animation; it only clears the guard because the bar was already
     * made visible before the animation started.
     */
    class ShowBarEndRunnable implements Runnable {
    	@Override
    	public void run() {
            barAnimating = false;
    	}
    }

    /**
     * Respects the guard, so a tap or key press during an animation does not start a second one.
     */
    public void showActionBar() {
    	showActionBar(false);
    }

    /**
     * With ignoreAnimationFlag set to true, the show starts even during a running animation. The
     * save button uses this to force the bar back while the drawer opens.
     */
    public void showActionBar(boolean ignoreAnimationFlag) {
    	LogUtil.d("RulerLib_MainActivity", "Showing action bar with smooth animation.");

    	if (!barAnimating || ignoreAnimationFlag) {
            barAnimating = true;
            Toolbar top_toolbar = findViewById(R.id.top_toolbar);

            // The bar is shown before translating back to 0, so it slides down into view from its
            // off-screen offset instead of popping in at the end.
            getSupportActionBar().show();

        	top_toolbar.animate()
        			.translationY(0)
        			.setDuration(300)
        			.withEndAction(new ShowBarEndRunnable());
    	}
    }

    /**
     * Opens an edit dialog for the X or Y measurement, chosen by dim ("x" or "y"), pre-filled with
     * the active view's current length. A confirmed value is written back to the active view. For
     * any other dim value the dialog has only the cancel button.
     */
    public void showMeasurementDialog(String dim) {
        // get dialog view using its inflater
        LayoutInflater inflater = getLayoutInflater();
        AlertDialog.Builder builder = new RoundCornerDialogBuilder(this);

        View dialogView = inflater.inflate(
        		R.layout.ruler_set_measurement_dialog, null);
        builder.setView(dialogView)

                .setTitle(R.string.set_measurement_dialog_title)
                .setNegativeButton(R.string.set_measurement_dialog_cancel,
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                             dialog.cancel();
                        }
                    });

        // Two decimals by default and one for millimetres: 3.14159 shows as "3.14" in cm, and
        // 31.4159 shows as "31.4" in mm.
        DecimalFormat formatter = new DecimalFormat("###0.00");
        EditText editText = (EditText)dialogView.findViewById(
        		R.id.measurement_dialog_value);
        TextView unitsTextView = (TextView)dialogView.findViewById(
        		R.id.measurement_dialog_units);
        // Shows only the first two characters, so "in-frac" is displayed as "in" while "cm" and
        // "mm" stay as they are. This needs units to be at least two characters long.
        unitsTextView.setText(units.substring(0, 2));

        if (units.equals("mm")) {
        	formatter = new DecimalFormat("###0.0");
        }

        if (dim == "x") {
            editText.setText(
            		formatter.format(getActiveRulerView().getMeasuredLengthX()));

            // define the operation for the positive button
            builder.setPositiveButton(R.string.set_measurement_dialog_ok,
                    new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {

                    // update the X measurement
                    Dialog dialogObj = (Dialog)dialog;
                    EditText editObj = (EditText)dialogObj.findViewById(
                    		R.id.measurement_dialog_value);

                    String editTextValue = editObj.getText().toString();
                    // DecimalFormat uses the default locale's symbols and may pre-fill a comma, so
                    // commas are turned into dots before parsing; for example, "3,5" becomes
                    // "3.5", which parses to 3.5.
                    editTextValue = editTextValue.replace(',', '.');

                    // Empty input leaves the measurement unchanged.
                    if (!editTextValue.isEmpty()) {
                        try {
                            float value = Float.parseFloat(editTextValue);

                            getActiveRulerView().setMeasuredLengthX(value);
                            dialog.dismiss();
                        } catch (NumberFormatException e) {
                            LogUtil.d("RulerLib_MainActivity", "Parse error, ignore");
                            dialog.dismiss();
                        }
                    }
                }
            });
        } else if (dim == "y") {
            editText.setText(
            		formatter.format(getActiveRulerView().getMeasuredLengthY()));

            // define the operation for the positive button
            builder.setPositiveButton(R.string.set_measurement_dialog_ok,
                    new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {

                    // update the Y measurement
                    Dialog dialogObj = (Dialog)dialog;
                    EditText editObj = (EditText)dialogObj.findViewById(
                    		R.id.measurement_dialog_value);

                    String editTextValue = editObj.getText().toString();
                    // Same comma-to-dot conversion as the X branch, applied to the Y value.
                    editTextValue = editTextValue.replace(',', '.');

                    if (!editTextValue.isEmpty()) {
                        try {
                            float value = Float.parseFloat(editTextValue);

                            getActiveRulerView().setMeasuredLengthY(value);
                            dialog.dismiss();
                        } catch (NumberFormatException e) {
                            LogUtil.d("RulerLib_MainActivity", "Parse error, ignore");
                            dialog.dismiss();
                        }
                    }
                }
            });
        }
        
        builder.show();
    }
    
    /**
     * Handles single taps that reach the activity. A tap on a measurement handle opens its dialog,
     * and a tap anywhere else may toggle the toolbar.
     */
    class TapListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Returning false on down means the detector does not claim the gesture start, so
         * dispatchTouchEvent still passes the event on and the ruler views can receive drags.
         */
        @Override
        public boolean onDown(MotionEvent event) {
            return false;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
        	ActionBar actionBar = getSupportActionBar();

        	// The X handle is checked first; when both rectangles contain the tap point, the X
        	// dialog wins.
        	if (getActiveRulerView().getXHandleRect().contains(
        			(int)event.getX(), (int)event.getY())) {
        		LogUtil.d("RulerLib_MainActivity", "Hit X handle, show dialog!");
        		showMeasurementDialog("x");
        	} else if (getActiveRulerView().getYHandleRect().contains(
        			(int)event.getX(), (int)event.getY())) {
        		LogUtil.d("RulerLib_MainActivity", "Hit Y handle, show dialog!");
        		showMeasurementDialog("y");
        	} else {
        		// enlarge the save button hit rectangle to make it easier to hit
    	    	Rect drawerHitRect = new Rect();
        		View measureButton = findViewById(R.id.main_save_measurement_button);
        		measureButton.getHitRect(drawerHitRect);
        		drawerHitRect.set(drawerHitRect.left - 10, drawerHitRect.top - 10,
        				drawerHitRect.right + 20, drawerHitRect.bottom + 30);

        		Rect tmpRect = new Rect();
    	    	drawerList.getHitRect(tmpRect);
    	    	LogUtil.d("RulerMainActivity", "Drawer rect = " + tmpRect.toString() +
    	    		" " + drawerHitRect.toString() + " " + drawerHitRect.contains(
    	    				(int)event.getX(), (int)event.getY()) +
    	    				event.getX() + " " + event.getY());

            	// The bar is toggled only when the tap is below the action bar's height, outside
            	// the widened save area, and while the drawer container is closed.
            	if (!(event.getY() <= actionBar.getHeight()) &&
            			!drawerHitRect.contains((int)event.getX(),
            					(int)event.getY()) &&
            					!drawerLayout.isDrawerOpen(findViewById(R.id.left_drawer_container))) {
            		LogUtil.d("RulerLib_MainActivity", "Hiding or showing action bar because of tap!");

            		// Cancels any delayed MENU-key toggle so it cannot reverse the tap's effect a
            		// moment later.
            		if (hideRunnable != null) {
            			drawerLayout.removeCallbacks(hideRunnable);
            		}

            		// hide / show action bar on tap below action bar
                    if (actionBar.isShowing()) {
                    	hideActionBar();
            			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    } else {
                    	showActionBar();
            			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                    }
        		}
        	}

            // Returning false means the tap is not reported as consumed.
            return false;
        }
    }
    
    /**
     * Routes a changed preference key to the one update method that applies it. Keys that match
     * none of these are ignored. This is how menu choices and calibration results reach the ruler
     * views.
     */
    class PrefChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPrefs,
        		String key) {
        	if (key.equals(getString(R.string.ruler_prefs_density))) {
        		updateDensity();
        	} else if (key.equals(getString(R.string.ruler_prefs_units))) {
        		updateUnits();
        	} else if (key.equals(getString(R.string.ruler_prefs_brightness))) {
        		updateBrightness();
        	} else if (key.equals(getString(R.string.ruler_prefs_subdivisons_1_2)) ||
        			key.equals(getString(R.string.ruler_prefs_subdivisons_1_4)) ||
        			key.equals(getString(R.string.ruler_prefs_subdivisons_1_8))) {
        		updateSubdivisions();
        	}
        }
    }

    
    /**
     * Delayed bar toggle used by the MENU key. The direction is fixed when the toggle is posted
     * through setShowBar, not when it runs 200 ms later, and it applies the same drawer lock rule
     * as a tap.
     */
    class ToggleBarRunnable implements Runnable {
    	boolean show = false;
    	
    	public void setShowBar(boolean showBar) {
    		show = showBar;
    	}
    	
    	@Override
    	public void run() {
    		if (show) {
    			showActionBar();
        		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    		} else {
    			hideActionBar();
        		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    		}
    	}
    }

    /**
     * After the drawer fully closes, this restores the app title, hides the bar and locks the
     * drawer, so closing the list always returns to the full-screen ruler. Both callbacks
     * invalidate the options menu so it is rebuilt for the new state.
     */
    class DrawerToggle extends ActionBarDrawerToggle {
    	DrawerToggle(Activity drawerActivity, DrawerLayout layout,
    			Toolbar toolBar, int openDrawerContentDescRes,
    			int closeDrawerContentDescRes) {
			super(drawerActivity, layout, toolBar,
					openDrawerContentDescRes, closeDrawerContentDescRes);
		}

		/** Called when a drawer has settled in a completely closed state. */
		@Override
		public void onDrawerClosed(View view) {
			super.onDrawerClosed(view);

			getSupportActionBar().setTitle(R.string.ruler_app_name);
			hideActionBar();
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
			supportInvalidateOptionsMenu();
		}

		/** Called when a drawer has settled in a completely open state. */
		@Override
		public void onDrawerOpened(View drawerView) {
			super.onDrawerOpened(drawerView);

			getSupportActionBar().setTitle(R.string.navigation_drawer_open_title);
			supportInvalidateOptionsMenu();
		}
	}

    /**
     * Part of RecordChangeListener, so the adapter can trigger it after changing a record. It
     * closes the previous cursor, queries every row newest first by _id, and installs a fresh
     * adapter that has this activity as its listener. The _id column must be selected because
     * CursorAdapter requires a column by that name.
     */
    @Override
    public void reloadMeasurements() {
        if (cursor != null) {
           	cursor.close();
        }

        // Open the database.
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        String[] columns = new String[] {
        	"_id",
        	"date",
        	"x",
        	"y",
        	"units",
        };
        	     
        // Specify the "where" clause.
        String where = null;

        // Specify the where args.
        String whereArgs[] = null;

        // Specify the group by clause.
        String groupBy = null;

        // Specify the having clause.
        String having = null;

        // Specify the sort order.
        String order = "_id DESC";
   
        // Get the results and store them in a Cursor.
        cursor = database.query(
        		"Measurements",
        		columns, where, whereArgs, groupBy, having, order);
         
        // Create a new MeasurementCursorAdapter 
        // to bind the Cursor to the ListView.
        measurementAdapter = new MeasurementCursorAdapter(this, cursor);
        measurementAdapter.setRecordListener(this);
        drawerList.setAdapter(measurementAdapter);
    }

	/**
	 * Back works in three steps: first close an open drawer, then hide a visible bar, and only
	 * then fall through to the default behaviour that leaves the activity.
	 */
	@Override
	public void onBackPressed() {
		if (isDrawerOpen()) {
			drawerLayout.closeDrawers();
		} else  if (getSupportActionBar().isShowing()) {
			hideBarAndLockDrawer();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Clear deletes every row, since a null where clause matches all rows, then reloads and locks
	 * the drawer closed, which also shuts it. Save stores the active view's two lengths with a
	 * timestamp, trims the table and reloads.
	 */
	@Override
	public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.clearBtn) {
        	try {
	            SQLiteDatabase database = dbHelper.getWritableDatabase();
	
	            // where-clause to delete all records
	            String whereClause = null;
	
	            // where-clause arguments
	            String[] whereArgs = null;
	
	            // Do the delete.
	            database.delete("Measurements", whereClause, whereArgs);
	
	            // Close the database.
	            database.close();
	
				// Reload runs only when the delete succeeded; on an exception the list keeps its
				// previous cursor.
				reloadMeasurements();
        	} catch (Exception e) {
        		LogUtil.e(e);
        	}

            // lock the drawer closed
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        } else if (viewId == R.id.main_save_measurement_button) {
        	try {
	            SQLiteDatabase database = dbHelper.getWritableDatabase();

	            String timestamp;
	            Time now = new Time();
	            now.setToNow();

	            // timestamp in RFC 2445 format
	            timestamp = now.format2445();
	            LogUtil.d(tag, "Date: " + timestamp);

	            DecimalFormat formatter = new DecimalFormat("###0.00");
	            
	            if (units.equals("mm")) {
	            	formatter = new DecimalFormat("###0.0");
	            }
	            
	            // Lengths are stored as already formatted strings with the same two-decimal or
	            // one-decimal rule that the dialog uses.
	            String xLength = formatter.format(
	            		getActiveRulerView().getMeasuredLengthX());
	            String yLength = formatter.format(
	            		getActiveRulerView().getMeasuredLengthY());
	            String measureUnits = getActiveRulerView().getUnits();
	            
	            // Both inch variants are stored as "in", so "in-frac" never appears in a saved
	            // row.
	            if (measureUnits.contains("in")) {
	            	measureUnits = "in";
	            }

	            LogUtil.d(tag, "Measurements: " + xLength + " " +
	            		yLength + " " + measureUnits);

	            ContentValues values = new ContentValues();
	            values.put("date", timestamp);
	            values.put("x", xLength);
	            values.put("y", yLength);
	            values.put("units", measureUnits);

	            // Insert the row
	            long id = database.insert("Measurements",
	            		"null", values);

	            // Only keep the most recent 30 records, delete others
	            String sqlQuery = "DELETE FROM Measurements WHERE _id NOT IN (SELECT _id FROM Measurements ORDER BY _id DESC LIMIT 30)";
	            LogUtil.d(tag, "Sql query to keep only the 30 last records: " + sqlQuery);
	            database.execSQL(sqlQuery);

	            // Close the database.
	            database.close();

	            reloadMeasurements();
	            
	            LogUtil.d(tag, "Inserted new measurement with id: " + id);
            } catch (Exception e) {
            	LogUtil.e(e);
            }

            // open drawer upon insert
            drawerLayout.openDrawer(findViewById(R.id.left_drawer_container));
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

        	showActionBar(true);
        }
	}

	/**
	 * Order matters: dbHelper must exist before setupDrawer queries the table, and the support
	 * action bar must be set before setupDrawer uses it. prefs is first read in onResume, after
	 * this method has finished.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.ruler_activity_main);

        // open database helper        
        dbHelper = new MeasurementDatabaseHelper(this);

		Toolbar top_toolbar = findViewById(R.id.top_toolbar);
        setSupportActionBar(top_toolbar);

        setupDrawer();

        gestureDetector = new GestureDetectorCompat(this, new TapListener());

        prefs = getSharedPreferences(getString(R.string.ruler_prefs_filename),
        		MODE_PRIVATE);
        prefListener = new PrefChangeListener();
        prefs.registerOnSharedPreferenceChangeListener(prefListener);

        // The guide positions saved in onSaveInstanceState are restored into both views, so
        // whichever view onResume makes visible starts with the same guides.
        if (savedInstanceState != null) {
            RulerView mainRulerView = (RulerView)findViewById(R.id.main_rulerview);
            RulerView lowBrightnessRulerView = (RulerView)findViewById(
            		R.id.main_rulerview_brightness_low);

            mainRulerView.setLeftGuideX(
            		savedInstanceState.getFloat("leftGuideX"));
            mainRulerView.setTopGuideY(
            		savedInstanceState.getFloat("topGuideY"));

            lowBrightnessRulerView.setLeftGuideX(
            		savedInstanceState.getFloat("leftGuideX"));
            lowBrightnessRulerView.setTopGuideY(
            		savedInstanceState.getFloat("topGuideY"));
        }
        
    	ImageButton measureButton = (ImageButton)findViewById(
    			R.id.main_save_measurement_button);
    	measureButton.setOnClickListener(this);
        
    	// show ruler tutorial if not shown before
        SharedPreferences defaultSharedPrefs =
        		PreferenceManager.getDefaultSharedPreferences(this);
        // A stored true means the tutorial was already shown. The flag is written before the
        // dialog opens, so the tutorial appears only once, even if the activity is recreated while
        // it is open.
        boolean showRulerTutorialFlag =
        		defaultSharedPrefs.getBoolean("pref_show_ruler_tutorial", false);

        if (!showRulerTutorialFlag) {
	        SharedPreferences.Editor editor = defaultSharedPrefs.edit();
	        editor.putBoolean("pref_show_ruler_tutorial", true);
	        editor.apply();

        	TutorialDialog tutorialDialog = new TutorialDialog(this);
        	tutorialDialog.show();
        }
	}

	/**
	 * Syncing the toggle here picks up a drawer state restored from a saved instance.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
        drawerToggle.syncState();
	}

	/**
	 * Keeps the menu so the update methods can change checkmarks, enablement and icons later. It
	 * then sets everything from the current fields, because the update methods skip the menu while
	 * it is still null.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.ruler_main, menu);
        
        this.optionsMenu = menu;

    	// As in updateBrightness, the icon shows the mode a press would switch to.
    	if (brightness.equals("high")) {
    		optionsMenu.findItem(R.id.ruler_action_brightness).setIcon(
    				getResources().getDrawable(R.drawable.ruler_ic_brightness_low));
    	} else {
    		optionsMenu.findItem(R.id.ruler_action_brightness).setIcon(
    				getResources().getDrawable(R.drawable.ruler_ic_brightness_high));
    	}

    	// hide the brightness button
    	optionsMenu.findItem(R.id.ruler_action_brightness).setVisible(false);

    	if (subdivision12.equals("true")) {
    		optionsMenu.findItem(R.id.ruler_menu_subdivision_1_2).setChecked(true);
    	} else {
    		optionsMenu.findItem(R.id.ruler_menu_subdivision_1_2).setChecked(false);
    	}
    	
    	if (subdivision14.equals("true")) {
    		optionsMenu.findItem(R.id.ruler_menu_subdivision_1_4).setChecked(true);
    	} else {
    		optionsMenu.findItem(R.id.ruler_menu_subdivision_1_4).setChecked(false);
    	}
    	
    	if (subdivision18.equals("true")) {
    		optionsMenu.findItem(R.id.ruler_menu_subdivision_1_8).setChecked(true);
    	} else {
    		optionsMenu.findItem(R.id.ruler_menu_subdivision_1_8).setChecked(false);
    	}

    	// Uses the same enablement rule as updateUnits: metric units disable the subdivision items
    	// and inch units enable them.
    	if (units.equals("cm") || units.equals("mm")) {
    		optionsMenu.findItem(R.id.ruler_menu_subdivision_1_2).setEnabled(false);
    		optionsMenu.findItem(R.id.ruler_menu_subdivision_1_4).setEnabled(false);
    		optionsMenu.findItem(R.id.ruler_menu_subdivision_1_8).setEnabled(false);
    	} else if (units.contains("in")) {
    		optionsMenu.findItem(R.id.ruler_menu_subdivision_1_2).setEnabled(true);
    		optionsMenu.findItem(R.id.ruler_menu_subdivision_1_4).setEnabled(true);
    		optionsMenu.findItem(R.id.ruler_menu_subdivision_1_8).setEnabled(true);
    	}

        return true;
	}

	/**
	 * Closes the cursor the drawer adapter was built on, since reloadMeasurements only closes it
	 * on replacement.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (cursor != null) {
			cursor.close();
		}
	}

	/**
	 * The MENU key toggles the bar after a 200 ms delay. Any pending toggle is removed first, so
	 * several quick presses result in a single toggle whose direction is taken from the bar state
	 * at the last press. Presses during an animation are ignored.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (!barAnimating) {
    			if (hideRunnable != null) {
    				drawerLayout.removeCallbacks(hideRunnable);
    			} else {
    				hideRunnable = new ToggleBarRunnable();
    			}

            	if (getSupportActionBar().isShowing()) {
            		hideRunnable.setShowBar(false);
            	}  else {
            		hideRunnable.setShowBar(true);
            	}

				drawerLayout.postDelayed(hideRunnable, 200);
            }

		}
		
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Menu choices mostly write a preference and let PrefChangeListener apply it. The three
	 * calibrate items instead start a calibration activity, passing the main view's density and
	 * units and the current brightness as extras.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (drawerToggle.onOptionsItemSelected(item)) {
          return true;
        }

        int itemId = item.getItemId();

        if (itemId == R.id.ruler_menu_calibrate_ruler) {
            RulerView mainRulerView = (RulerView)findViewById(R.id.main_rulerview);
            Intent i = new Intent(this, CalibrateActivity.class);
            // The main view is read even when the low-brightness view is active; updateDensity and
            // updateUnits give both views the same values, so either view gives the same extras.
            i.putExtra("ruler.app.mainactivity.EXTRA_DENSITY", mainRulerView.getCurrentDensity());
            i.putExtra("ruler.app.mainactivity.EXTRA_UNITS", mainRulerView.getUnits());
            i.putExtra("ruler.app.mainactivity.EXTRA_BRIGHTNESS", brightness);
    		LogUtil.d(tag, "Put extra density " + mainRulerView.getCurrentDensity());
            startActivity(i);

            return true;
        } else if (itemId == R.id.ruler_menu_calibrate_card) {
            RulerView mainRulerView = (RulerView)findViewById(R.id.main_rulerview);
            Intent i = new Intent(this, CalibrateCreditCardActivity.class);
            i.putExtra("ruler.app.mainactivity.EXTRA_DENSITY", mainRulerView.getCurrentDensity());
            i.putExtra("ruler.app.mainactivity.EXTRA_UNITS", mainRulerView.getUnits());
            i.putExtra("ruler.app.mainactivity.EXTRA_BRIGHTNESS", brightness);
    		LogUtil.d(tag, "Put extra density " + mainRulerView.getCurrentDensity());
            startActivity(i);

            return true;
        } else if (itemId == R.id.ruler_menu_calibrate_coin) {
            RulerView mainRulerView = (RulerView)findViewById(R.id.main_rulerview);
            Intent i = new Intent(this, CalibrateCoinActivity.class);
            i.putExtra("ruler.app.mainactivity.EXTRA_DENSITY", mainRulerView.getCurrentDensity());
            i.putExtra("ruler.app.mainactivity.EXTRA_UNITS", mainRulerView.getUnits());
            i.putExtra("ruler.app.mainactivity.EXTRA_BRIGHTNESS", brightness);
    		LogUtil.d(tag, "Put extra density " + mainRulerView.getCurrentDensity());
            startActivity(i);

            return true;
        } else if (itemId == R.id.ruler_menu_calibrate_default) {
        	// Recomputes the device default and saves it as the density preference, which replaces
        	// any earlier calibration once the listener applies it.
        	float defaultDensity = loadDefaultDensity();

        	// store defaultDensity in shared preferences
        	SharedPreferences.Editor editor = prefs.edit();
        	editor.putFloat(getString(R.string.ruler_prefs_density), defaultDensity);
        	editor.apply();

        	hideBarAndLockDrawer();
        } else if (itemId == R.id.ruler_menu_units_cm) {
        	SharedPreferences.Editor editor = prefs.edit();
        	editor.putString(getString(R.string.ruler_prefs_units), "cm");
        	editor.apply();

        	hideBarAndLockDrawer();
        } else if (itemId == R.id.ruler_menu_units_mm) {
        	SharedPreferences.Editor editor = prefs.edit();
        	editor.putString(getString(R.string.ruler_prefs_units), "mm");
        	editor.apply();

        	hideBarAndLockDrawer();
        } else if (itemId == R.id.ruler_menu_units_in_fractional) {
        	SharedPreferences.Editor editor = prefs.edit();
        	editor.putString(getString(R.string.ruler_prefs_units), "in-frac");
        	editor.apply();

        	hideBarAndLockDrawer();
        } else if (itemId == R.id.ruler_menu_units_in) {
        	SharedPreferences.Editor editor = prefs.edit();
        	editor.putString(getString(R.string.ruler_prefs_units), "in");
        	editor.apply();

        	hideBarAndLockDrawer();
        } else if (itemId == R.id.ruler_menu_subdivision_1_2) {
        	SharedPreferences.Editor editor = prefs.edit();
            if (subdivision12.equals("true")) {
            	editor.putString(getString(R.string.ruler_prefs_subdivisons_1_2), "false");
            } else {
            	editor.putString(getString(R.string.ruler_prefs_subdivisons_1_2), "true");
            }
            editor.apply();

            item.setChecked(!item.isChecked());
        } else if (itemId == R.id.ruler_menu_subdivision_1_4) {
        	SharedPreferences.Editor editor = prefs.edit();
            if (subdivision14.equals("true")) {
            	editor.putString(getString(R.string.ruler_prefs_subdivisons_1_4), "false");
            	editor.apply();
            } else {
            	editor.putString(getString(R.string.ruler_prefs_subdivisons_1_4), "true");
            	editor.apply();
            }

            item.setChecked(!item.isChecked());
        } else if (itemId == R.id.ruler_menu_subdivision_1_8) {
        	SharedPreferences.Editor editor = prefs.edit();
            if (subdivision18.equals("true")) {
            	editor.putString(getString(R.string.ruler_prefs_subdivisons_1_8), "false");
            	editor.apply();
            } else {
            	editor.putString(getString(R.string.ruler_prefs_subdivisons_1_8), "true");
            	editor.apply();
            }

            item.setChecked(!item.isChecked());
        } else if (itemId == R.id.ruler_action_brightness) {
    		LogUtil.d(tag, "Brightness button pressed");

    		SharedPreferences.Editor editor = prefs.edit();

        	if (brightness.equals("high")) {
        		editor.putString(getString(R.string.ruler_prefs_brightness), "low");
        	} else if (brightness.equals("low")) {
            	editor.putString(getString(R.string.ruler_prefs_brightness), "high");
        	}

        	editor.apply();
        	
        	hideBarAndLockDrawer();
        }

        // Handled items that did not return earlier still fall through to the superclass call.
        return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		// Lets the content lay out behind the system bars, so the ruler can use the whole screen.
		getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

		getSupportActionBar().setIcon(android.R.color.transparent);
		
		// Each resume starts with the bar hidden and the drawer locked.
		hideBarAndLockDrawer();
		
		// All settings are read again from preferences, which covers changes the calibration
		// activities saved while this activity was in the background.
		updateDensity();
		updateUnits();
		updateBrightness();
		updateSubdivisions();

		super.onResume();
	}

	/**
	 * Saves the guides of whichever view is visible; onCreate restores them into both views.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		RulerView drawingRulerView = getActiveRulerView();
		outState.putFloat("leftGuideX", drawingRulerView.getLeftGuideX());
		outState.putFloat("topGuideY", drawingRulerView.getTopGuideY());
		super.onSaveInstanceState(outState);
	}

	/**
	 * Only reached for events that no view consumed; the detector gets another chance at them
	 * here.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
        LogUtil.d("RulerLib_MainActivity", "Touch Event detected!");

        if (gestureDetector.onTouchEvent(event)) {
            return true;
        }

        return super.onTouchEvent(event);
    }

	/**
	 * Offers every event to the gesture detector before child views see it, unless the drawer is
	 * open or the bar is animating. Because TapListener's callbacks return false, the detector
	 * does not report consumption, and the event continues to the ruler views.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		boolean consumedEvent = false;

		if (!isDrawerOpen() && !barAnimating) {
			// offer event to gesture detector
	    	if (gestureDetector.onTouchEvent(event)) {
	    		consumedEvent = true;
	    	}
		}

		if (!consumedEvent) {
    		return super.dispatchTouchEvent(event);
		} else {
    		return true;
		}
	}
}
