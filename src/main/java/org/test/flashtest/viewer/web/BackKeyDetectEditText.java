/*
 * EditText that tells a listener about the Back key in onKeyPreIme, which runs before the input
 * method can consume the key.
 */
package org.test.flashtest.viewer.web;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

public class BackKeyDetectEditText extends AppCompatEditText {

	public interface OnBackKeyListener {
		void onBackKey();
	}

	private OnBackKeyListener backKeyListener;

	public BackKeyDetectEditText(Context context) {
		super(context);
	}

	public BackKeyDetectEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BackKeyDetectEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {

		// The action is not checked, so the listener fires for every Back key event, both down and
		// up.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (backKeyListener != null) {
				backKeyListener.onBackKey();
			}
		}

		// The event still goes on to the default handling, because the listener cannot consume it.
		return super.onKeyPreIme(keyCode, event);
	}

	public void setBackKeyListener(OnBackKeyListener listener) {
		this.backKeyListener = listener;
	}
}
