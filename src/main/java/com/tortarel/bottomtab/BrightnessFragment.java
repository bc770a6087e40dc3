package com.tortarel.bottomtab;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.tortarel.bottomtab.callback.EditorCallbacks;

import org.dalvero.zipperplus7.R;

import app.ui.base.BaseFragment;

public class BrightnessFragment extends BaseFragment implements
		SeekBar.OnSeekBarChangeListener, EditorCallbacks {

	private BrightnessController controller;
	private SeekBar brightnessBar, contrastBar, saturationBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.ph_ed_fragment_brightness,
				container, false);
		brightnessBar = (SeekBar) view.findViewById(R.id.seekbar_brightness);
		contrastBar = (SeekBar) view.findViewById(R.id.seekbar_contrast);
		saturationBar = (SeekBar) view.findViewById(R.id.seekbar_saturation);

		// Maximum set to 200. Because, Brightness can be increased as well as
		// decreased, so set Max to 200.
		brightnessBar.setMax(200);
		brightnessBar.setProgress(100);

		// Maximum set to 20, because contrast goes from 1.0 - 3.0:
		// (progress + 10) divided by 10 as progress changes
		contrastBar.setMax(20);
		contrastBar.setProgress(0);
		// Saturation runs from 0.0 to 3.0 in steps of 0.1. Progress 10 gives 1.0, the neutral
		// value.
		saturationBar.setMax(30);
		saturationBar.setProgress(10);

		// set on SeekBar change Listener on Brightness, Contrast, Saturation
		// SeekBars
		brightnessBar.setOnSeekBarChangeListener(this);
		contrastBar.setOnSeekBarChangeListener(this);
		saturationBar.setOnSeekBarChangeListener(this);
		return view;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {

		// Changes made while no controller is set are dropped. fromUser is ignored, so changes
		// made in code are forwarded too.
		if (controller != null) {
			// Check SeekBar Id and then set value as per the selected editing
			if (seekBar.getId() == R.id.seekbar_brightness) {
				// Here we reduce 100 from progress,
				// as the initial SeekBar position is 100, so that it maps to 0
				controller.setBrightness(progress - 100);
			}
			if (seekBar.getId() == R.id.seekbar_contrast) {
				controller.setContrast(0.1f * (progress + 10));
			}
			if (seekBar.getId() == R.id.seekbar_saturation) {
				controller.setSaturation(((float) progress) * 0.1f);
			}

		}

	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// beginAdjust and endAdjust bracket each drag on any of the three bars.
		if (controller != null) {
			controller.beginAdjust();
		}
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		if (controller != null) {
			controller.endAdjust();
		}
	}

	/**
	 * Only valid after onCreateView has run. Each bar that actually moves sends its neutral value
	 * (0, 1.0, 1.0) to the controller through onProgressChanged.
	 */
	public void resetSliders() {
		brightnessBar.setProgress(100);
		contrastBar.setProgress(0);
		saturationBar.setProgress(10);
	}

	public void setController(BrightnessController controller) {
		this.controller = controller;
	}

	@Override
	public void onReset() {
	}

	@Override
	public void onRelease() {
	}

	public interface BrightnessController {

		void setBrightness(int i);

		void beginAdjust();

		void endAdjust();

		void setContrast(float i);

		void setSaturation(float i);

	}

}
