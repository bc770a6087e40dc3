/*
 * Draws the level on a SurfaceView through a BubbleEngine whose lifetime follows the drawing
 * surface. The engine is built from saved preferences when the surface is created, and it is
 * paused and released when the surface is destroyed. Sensor readings, touch-downs, focus changes
 * and size changes go to the engine only while it exists, so calls made before the surface is
 * ready or after it is gone are ignored.
 */
package org.test.flashtest.level.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import levelprefs.DisplayType;
import levelprefs.Viscosity;

import levelsensor.SensorType;

import levelengine.BubbleEngine;

import org.test.flashtest.util.DeviceUtil;

public class LevelView extends SurfaceView implements SurfaceHolder.Callback, View.OnTouchListener {
  /**
   * Null outside the span from surfaceCreated to surfaceDestroyed, which is why every method
   * checks it.
   */
  private BubbleEngine engine;

  public LevelView(Context context, AttributeSet attrs) {
    super(context, attrs);
    getHolder().addCallback(this);
    setFocusable(true);
    setOnTouchListener(this);
  }

  public void updateSensor(SensorType type, float x, float y, float z) {
    if (engine != null) engine.setSensorValues(type, x, y, z);
  }

  @Override
  public boolean onTouch(View v, MotionEvent e) {
    if (e.getAction() == MotionEvent.ACTION_DOWN && engine != null) {
      engine.onTouchDown((int) e.getX(), (int) e.getY());
    }
    // Returning true keeps the rest of the gesture coming to this view, but only the down point,
    // truncated to whole pixels, reaches the engine.
    return true;
  }

  @Override
  public void onWindowFocusChanged(boolean hasWindowFocus) {
    if (engine != null) engine.setPaused(!hasWindowFocus);
  }

  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    if( engine != null ) engine.setSize(width, height);
  }

  @Override
  public void surfaceCreated(SurfaceHolder holder) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
    // Preferences are read only when a new engine is built, so changed settings take effect once
    // the surface is recreated; the stored strings must match the enum constant names exactly for
    // valueOf.
    if( engine == null ) {
       engine = new BubbleEngine(holder, getContext(), new Handler(), getWidth(), getHeight(),
          prefs.getBoolean("preference_show_angle", true),
          DisplayType.valueOf(prefs.getString("preference_display_type", "ANGLE")),
          Viscosity.valueOf(prefs.getString("preference_viscosity", "MEDIUM")),
          prefs.getBoolean("preference_lock", false),
          prefs.getBoolean("preference_economy", false));
    }
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {
    if( engine != null ) {
      // The engine is paused before it is released, and the field is cleared so the next
      // surfaceCreated builds a fresh engine.
      engine.setPaused(true);
      engine.release();
      engine = null;
    }

    DeviceUtil.SystemGc();
  }

}
