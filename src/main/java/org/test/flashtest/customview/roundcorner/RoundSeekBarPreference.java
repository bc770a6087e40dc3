/*
 * Dialog preference that edits an integer with a SeekBar. Bounds come from layout attributes, and
 * the dialog view binds the bar and labels to the current value. A positive close passes the bar's
 * progress through the change listener into setValue, which clamps the value, persists it as a
 * string and notifies. The initial value comes from a string default or the persisted string. When
 * the preference is not persistent, the value travels through SavedState across recreation.
 */
package org.test.flashtest.customview.roundcorner;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ThemeUtil;
import org.test.flashtest.util.UIControlUtil;


public class RoundSeekBarPreference extends DialogPreference {

	private SeekBar seekBar;

	private TextView valueText;

	private TextView minText;

	private TextView maxText;

	/**
	 * Enforced only on the SeekBar while the dialog is open; setValue does not use it.
	 */
	private int minValue;

	private int maxValue;

	/**
	 * Stays 0 until onSetInitialValue or a restore sets it.
	 */
	private int value;

	public RoundSeekBarPreference(Context context) {
		this(context, null);
	}

	public RoundSeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs);
	}

	public RoundSeekBarPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(context, attrs);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public RoundSeekBarPreference(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
		readAttributes(context, attrs);
	}

	private void readAttributes(final Context context, final AttributeSet attrs) {
		final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.RoundSeekBarPreference);
		// Index 1 holds the minimum and index 0 the maximum in the AppStyleables array; both
		// default to 0.
		final int minValue = typedArray.getInt(1, 0);
		final int maxValue = typedArray.getInt(0, 0);
		typedArray.recycle();
		setMinValue(minValue);
		setMaxValue(maxValue);
		// A dialog layout given in XML is kept. Otherwise the bundled layout is used, whose ids
		// onCreateDialogView looks up.
		if (getDialogLayoutResource() == 0) {
			setDialogLayoutResource(R.layout.dialog_seekbar_preference);
		}
	}

	/**
	 * 現在の値をテキストで取得します
	 * 
	 * @return 値のテキスト
	 */
	public CharSequence getValueText() {
		return String.valueOf(value);
	}

	/**
	 * 現在の値を取得します
	 * 
	 * @return 値
	 */
	public int getValue() {
		return value;
	}

	@Override
	public CharSequence getSummary() {
		CharSequence c = super.getSummary();
		if (c==null) return null;
		// The summary text is a format string fed the value and the maximum: "%d / %d" with value
		// 30 and max 100 gives "30 / 100".
		return String.format(c.toString(), getValue(), maxValue);
	}
	
	/**
	 * 値を設定します
	 * 
	 * @param value 値
	 */
	public void setValue(int value) {
		// Clamps to 0..maxValue: with max 100, 150 becomes 100 and −5 becomes 0. An unchanged
		// value is neither persisted nor notified.
		if (value > maxValue) {
			value = maxValue;
		} else if (value < 0) {
			value = 0;
		}

		if (value != this.value) {
			this.value = value;
			if (shouldPersist()) {
				// Stored as a string to match getPersistedString in onSetInitialValue.
				persistString(String.valueOf(value));
			}
			notifyChanged();
		}
	}

	public void setMaxValue(int maxValue) {
		this.maxValue = maxValue;
	}

	public void setMinValue(int minValue) {
		this.minValue = minValue;
	}

	@Override
	protected View onCreateDialogView() {
		View view = super.onCreateDialogView();

		valueText = (TextView) view.findViewById(R.id.messageTv);
		minText = (TextView) view.findViewById(R.id.minTv);
		maxText = (TextView) view.findViewById(R.id.maxTv);
		seekBar = (SeekBar) view.findViewById(R.id.seekBar);

		valueText.setText(String.valueOf(value));

		// The bar runs from 0 to maxValue. setMax comes before setProgress so that a value above
		// the bar's previous max is not cut.
		seekBar.setMax(maxValue);
		seekBar.setProgress(value);
		seekBar.setEnabled(true);

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Dragging below minValue snaps the bar back to minValue.
				if (progress < minValue) {
					seekBar.setProgress(minValue);
					return;
				}
				valueText.setText(String.valueOf(progress));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		minText.setText(String.valueOf(minValue));
		maxText.setText(String.valueOf(maxValue));

		return view;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);

		if (positiveResult) {
			// Reads the SeekBar bound by the latest onCreateDialogView.
			int value = seekBar.getProgress();
			// The listener receives the value as a string; returning false discards the change.
			if (callChangeListener(String.valueOf(value))) {
				setValue(value);
			}
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// Kept as the raw string; onSetInitialValue parses it.
		final String val = a.getString(index);
		return val;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// The class must match exactly, so only this preference's own SavedState is unpacked.
		if (state == null || !state.getClass().equals(SavedState.class)) {
			// パラメータ state が null の場合や、SavedState クラスのインスタンスではない場合は、親クラスに任せる
			super.onRestoreInstanceState(state);
			return;
		}

		// SavedState のインスタンスなのでキャスト可能
		SavedState myState = (SavedState) state;
		super.onRestoreInstanceState(myState.getSuperState());
		setValue(myState.value);
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		final Parcelable superState = super.onSaveInstanceState();

		// 値が永続化される場合は、状態を保存する必要はない
		if (isPersistent()) {
			// When persistent, the stored string already holds the value.
			return superState;
		}

		// データ保存クラスを、スーパークラスのステートで作成する
		SavedState myState = new SavedState(superState);
		// 現在の値をデータとして保存させる
		myState.value = value;
		return myState;
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		int defVal = 0;
		// A missing or non-string default leaves 0.
		if (defaultValue instanceof String) {
			defVal = Integer.parseInt((String) defaultValue);
		}

		String stringValue = String.valueOf(value);
		// The current value, as a string, is the fallback when nothing is stored yet.
		final String temp = getPersistedString(stringValue);
		int persistedValue = Integer.parseInt(temp);
		// restoreValue picks the stored number, otherwise the parsed default; both go through
		// setValue's clamping.
		setValue(restoreValue ? persistedValue : defVal);
	}

	@Override
	protected void showDialog(Bundle state) {
		super.showDialog(state);
		if (getDialog() == null || getDialog().getWindow() == null) {
			return;
		}
		boolean moreDarkTheme = ThemeUtil.isUsingMoreDarkTheme(getContext());
		if (Build.VERSION.SDK_INT >= 26 && moreDarkTheme) {
			return;
		}
		try {
			Drawable d = UIControlUtil.getDialogDarkBackDrawable(getContext());
			if (d != null) {
				getDialog().getWindow().setBackgroundDrawable(d);
			}
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}

	/**
	 * value is written after the base fields and read back in the same order. CREATOR rebuilds the
	 * state from a Parcel.
	 */
	private static class SavedState extends BaseSavedState {
		// インスタンスの状態を保存しておくためのオブジェクト
		int value;

		public SavedState(Parcel source) {
			super(source);
			// このステートに保持する値を、Parcel から読み出す
			value = source.readInt();
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			// このステートに保持している値を、Parcel に書き込む
			dest.writeInt(value);
		}

		public SavedState(Parcelable superState) {
			super(superState);
		}

		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			@Override
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			@Override
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}

}
