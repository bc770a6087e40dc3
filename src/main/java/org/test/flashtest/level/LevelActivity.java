/*
 * Shows a bubble level that keeps the screen on, feeds orientation readings from a sensor
 * controller into a LevelView, and offers calibrate, reset and preference actions through an
 * options menu. On every resume a new controller is created and, if the device supports it,
 * registered with this activity as its listener. The sensor callbacks then pass azimuth, roll and
 * pitch to the view. The controller is stopped in onPause if it is running. A static reference to
 * the latest created activity lets other code reach it and its current controller.
 */
package org.test.flashtest.level;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import levelsensor.SensorListener;
import levelsensor.SensorType;
import levelsensor.SmbPanel;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.customview.CircleButton;
import org.test.flashtest.customview.GalaxyMenuAppCompatActivity;
import org.test.flashtest.customview.roundcorner.RoundCornerDialogBuilder;
import org.test.flashtest.level.view.LevelView;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.UIControlUtil;

public class LevelActivity extends GalaxyMenuAppCompatActivity implements SensorListener, View.OnClickListener {
	/**
	 * Assigned in onCreate; getInstance and getController read it.
	 */
	private static LevelActivity instance;
	/**
	 * Replaced by a fresh SmbPanel on every onResume, so the dialog buttons act on whichever
	 * controller is current.
	 */
	private SmbPanel controller;
	private LevelView levelView;
	private CircleButton fabButton;

	/**
	 * Reads through the static instance, so it returns the controller of the most recently created
	 * activity and depends on onCreate having run.
	 */
	public static SmbPanel getController() {
		return getInstance().controller;
	}

	public static LevelActivity getInstance() {
		return instance;
	}

	@Override
	public void onCalibrationSaved(boolean success) {
		// Both outcomes show a long toast, and a failure uses the same message as a failed
		// restore.
		ToastUtil.show(this, success ? R.string.bubble_calibrate_saved : R.string.bubble_calibrate_failed, Toast.LENGTH_LONG);
	}

	@Override
	public void onCalibrationRestored(boolean success) {
		ToastUtil.show(this, success ? R.string.bubble_calibrate_restored : R.string.bubble_calibrate_failed, Toast.LENGTH_LONG);
	}

	@Override
	public void onSensorUpdate(SensorType type, float azimuth, float roll, float pitch) {
		this.levelView.updateSensor(type, azimuth, roll, pitch);
	}

	@Override
	public void onClick(View v) {
		// Only the floating round button is registered with this listener, in onCreate, and it
		// opens the same options menu as the action bar.
		if (fabButton == v) {
			UIControlUtil.openOptionMenuOnAppCompatAct(this);
		}
	}

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		this.initGalaxyMenu();
		setContentView(R.layout.bubble_main);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		instance = this;

		this.levelView = (LevelView)findViewById(R.id.level);

		this.fabButton = (CircleButton)findViewById(R.id.fab);
		this.fabButton.setOnClickListener(this);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Id 1 is the id that the calibrate menu item passes to showDialog; any other id yields no
		// dialog.
		if (id == 1) {
			AlertDialog.Builder builder = new RoundCornerDialogBuilder(this);
			builder.setTitle(R.string.bubble_calibrate_title).setIcon(null).setCancelable(true).setPositiveButton(R.string.bubble_calibrate, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The field is read when the button is pressed, not when the dialog is built,
					// so a dialog reused by showDialog still acts on the controller from the
					// latest onResume.
					controller.calibrate();
				}}).setNegativeButton(R.string.cancel, null).setNeutralButton(R.string.bubble_reset, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					controller.reset();
				}}).setMessage(R.string.bubble_calibrate_message);
			return builder.create();
		}

		return null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.bubble_main, menu);
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.calibrate:
			showDialog(1);
			return true;
		case R.id.preferences:
			startActivity(new Intent(this, LevelPreferences.class));
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// The isRunning guard leaves alone a controller that was never registered because the
		// device does not support it.
		if (controller.isRunning()) {
			controller.stop();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		LogUtil.d("Level", "Level resumed");
		PreferenceManager.getDefaultSharedPreferences(this);
		// A new controller replaces the one that was stopped in onPause.
		controller = SmbPanel.create();

		// When the device is unsupported, nothing is registered, so the view never receives
		// readings and only the toast appears.
		if (controller.isSupported()) {
			controller.register(this);
		} else {
			ToastUtil.show(this, getText(R.string.bubble_not_supported), Toast.LENGTH_LONG);
		}
	}
}
