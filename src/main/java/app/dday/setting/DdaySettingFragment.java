/*
 * Edits the settings of one D-Day home-screen widget and shows them in a live preview. A single
 * MemoData instance holds all the settings. onCreate fills it with defaults, then replaces them
 * with a stored record or with per-widget preferences. Every control writes its change into that
 * object and then calls a small update method that repaints only the affected part of the preview.
 * setupPreview must run first, because it inflates the preview and sets widgetView and
 * displayedTextView, and every later update method depends on those two fields. Pressing OK stores
 * the record through MemoDataStore, saves a PNG snapshot of the text when a custom font is on, and
 * broadcasts an update to the widget provider that matches the size type.
 */
package app.dday.setting;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;

import callback.ResultCallback;
import app.ui.dialog.DialogHelper;
import fontpicker.FontPicker;
import app.font.list.FontScanner;
import memodata.MemoData;
import memodata.MemoDataStore;
import storage.AppPaths;
import prefs.PrefUtil;
import textstyle.TextStyler;

import net.margaritov.preference.colorpicker.ColorPickerDialog;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ProgressDialogX;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.widgetmemo.MemoWidgetProvider2x1;
import org.test.flashtest.widgetmemo.MemoWidgetProvider2x2;
import org.test.flashtest.widgetmemo.MemoWidgetProviderResizable;
import org.test.flashtest.widgetmemo.MemoWidgetSettingFragAct;
import org.test.flashtest.widgetmemo.control.SelectedColorRectView;
import org.test.flashtest.widgetmemo.data.WidgetSendData;

/**
 * D-Day 위젯 설정 Fragment
 */
public class DdaySettingFragment extends Fragment implements View.OnClickListener {

	/**
	 * Scans the system fonts on a background thread while a progress dialog is shown, then passes
	 * the resulting map to the callback on the main thread. The activity is held through a
	 * WeakReference, so onPreExecute can skip the dialog once the activity is gone or finishing.
	 */
	class FontPickTask extends CommonTask<Void, Void, Void> {
		WeakReference<MemoWidgetSettingFragAct> activityRef;
		ProgressDialog progressDialog;
		/**
		 * Set by stopTask and checked at every stage together with isCancelled(), so a stopped
		 * task never delivers its result.
		 */
		boolean stopped = false;
		/**
		 * Written in doInBackground and read in onPostExecute, then cleared once it has been
		 * handed to the callback.
		 */
		HashMap fontMap;
		ResultCallback callback;

		public FontPickTask(MemoWidgetSettingFragAct activity, ResultCallback callback) {
			this.activityRef = new WeakReference<MemoWidgetSettingFragAct>(activity);
			this.callback = callback;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (stopped || isCancelled())
				return;

			// With no live activity no dialog is created, and onPostExecute copes with the null
			// progressDialog.
			if (this.activityRef.get() == null || this.activityRef.get().isFinishing())
				return;

			String msg = getString(R.string.msg_wait_a_moment);
			this.progressDialog = ProgressDialogX.show((Context) this.activityRef.get(), "", msg, true, true);
		}

		/**
		 * Can be called more than once; only the first call cancels. Because false is passed to
		 * cancel, a scan that has already started is not interrupted, so it is the stopped flag
		 * that keeps its result away from the callback.
		 */
		public void stopTask() {
			if (!stopped) {
				stopped = true;
				this.cancel(false);
				if (this.progressDialog != null) {
					this.progressDialog.dismiss();
				}
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (stopped || isCancelled()) {
				return null;
			}

			fontMap = FontScanner.scanSystemFonts();

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The dialog is dismissed before the stop check; a cancelled task never gets here, so
			// stopTask dismisses it.
			if (this.progressDialog != null) {
				this.progressDialog.dismiss();
			}
			if (stopped || isCancelled()) {
				return;
			}

			// The callback runs once, and then every reference is dropped, which makes the task
			// single-use.
			callback.run(fontMap);
			callback = null;
			fontMap = null;
			activityRef.clear();
		}

	}


	/**
	 * Offset between seek bar progress and text size: progress 0 gives size 5, and the maximum
	 * progress of 60 gives 65.
	 */
	final int minTextSize = 5;
	/**
	 * Fallback text size when no size is stored and the display density is 2 or less.
	 */
	final int defaultTextSize = 10;
	/**
	 * Fallback text size when no size is stored and the display density is above 2.
	 */
	final int hiDpiTextSize = 7;

	/**
	 * Read from the fragment arguments; it becomes -1 when the argument bundle lacks the key.
	 */
	private int widgetId;
	/**
	 * Size type 1 maps to the 2x1 layout and provider, 2 to 2x2, and 6 to the resizable provider
	 * with the 2x2 layout; the default of 1 applies only when there are no arguments.
	 */
	private int sizeType = 1;

	/**
	 * Host activity, cast in onAttach; a host of any other type makes that cast throw
	 * ClassCastException.
	 */
	private MemoWidgetSettingFragAct activity;
	/**
	 * Holds every setting; loadSettings replaces the whole object when a stored record exists for
	 * the widget.
	 */
	private MemoData data = new MemoData();

	private EditText edTitle;
	private SeekBar seekBarTextSize;
	private SelectedColorRectView selTextColorView;
	private SelectedColorRectView selBackColorView;
	private SelectedColorRectView selBackBorderColorView;
	private SelectedColorRectView shadowColorView;
	private CheckBox cbBackBorder;
	private CheckBox cbBackColor;
	private CheckBox cbCustomFont;
	private CheckBox cbShadow;
	private EditText edCustomFont;
	private ImageView ivCustomFont;
	private ImageView ivClearText;
	private TextView tvTextColor;
	private TextView tvTextSizeValue;
	private LinearLayout previewHolder;

	/**
	 * The one of the nine positional text views that is currently visible in the preview; it stays
	 * null until setupPreview has run.
	 */
	private TextView displayedTextView;
	private Button btnOK, btnCancel;

	/**
	 * Root of the inflated preview; it stays null until setupPreview has run, or for good when the
	 * size type is not 1, 2 or 6, in which case the update methods return early.
	 */
	private View widgetView;
	private ImageView imgBold, imgItalic, imgUnderline;
	private ImageView imgLeftAlign, imgHorzCenter, imgRightAlign;
	private ImageView imgTopAlign, imgVertCenter, imgBottomAlign;
	private ImageView imgTextSizeLeft, imgTextSizeRight;
	private Button btnDateValue;
	private Spinner spinnerDdayType;

	/**
	 * At most one font scan is live at a time: pickFontFile stops the old task before starting a
	 * new one, and onDestroy stops whatever is left.
	 */
	FontPickTask fontTask;

	public DdaySettingFragment() {
	}

	/**
	 * The widget id and size type travel in the argument bundle, so onCreate can read them again
	 * after the system recreates the fragment.
	 */
	public static DdaySettingFragment newInstance(int widgetId, int sizeType) {
		DdaySettingFragment fragment = new DdaySettingFragment();
		Bundle args = new Bundle();
		args.putInt("widget_id", widgetId);
		args.putInt("size_type", sizeType);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = (MemoWidgetSettingFragAct) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getArguments() != null) {
			widgetId = getArguments().getInt("widget_id", -1);
			sizeType = getArguments().getInt("size_type", -1);
		}

		// Defaults go in first, so any key missing from the preferences falls back to them; an
		// exception is only logged, which leaves data partly loaded.
		try {
			this.setDefaults();
			this.loadSettings();
		} catch (Exception e) {
			LogUtil.e(e);
		}

		// These are assigned after loading because loadSettings may swap in a stored record, and
		// the record must carry this widget's id and its current size type.
		this.data.sizeType = sizeType;
		this.data.widgetId = widgetId;

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout is inflated without a parent, so layout attributes on the XML root are not
		// applied by this inflate call.
		View view = inflater.inflate(R.layout.widget_dday_setting, null);
		// 뷰에 대한 초기화 작업들
		bindViews(view);

		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (fontTask != null) {
			fontTask.stopTask();
		}

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * View들 바인딩 작업
	 */
	private void bindViews(View v) {

		// Every lookup must succeed, because the listeners below and setupPreview use these fields
		// without null checks.
		TextView tvTitle = (TextView) v.findViewById(R.id.ddayTitleTv);
		TextView tvDate = (TextView) v.findViewById(R.id.ddayDateTv);
		edTitle = (EditText) v.findViewById(R.id.ddayTitleEdit);
		ivClearText = (ImageView) v.findViewById(R.id.inputCancelBtn);
		btnDateValue = (Button) v.findViewById(R.id.ddayDateValueBtn);
		TextView tvDdayType = (TextView) v.findViewById(R.id.ddayTypeTv);
		tvTextColor = (TextView) v.findViewById(R.id.textColorTv);
		selTextColorView = (SelectedColorRectView) v.findViewById(R.id.textColorValueView);
		selBackColorView = (SelectedColorRectView) v.findViewById(R.id.backColorValueView);

		cbBackBorder = (CheckBox) v.findViewById(R.id.backBorderChk);
		selBackBorderColorView = (SelectedColorRectView) v.findViewById(R.id.backBorderColorValueView);
		cbBackColor = (CheckBox) v.findViewById(R.id.backColorChk);
		cbCustomFont = (CheckBox) v.findViewById(R.id.customFontChk);
		this.edCustomFont = (EditText) v.findViewById(R.id.customFontPreviewTv);

		ivCustomFont = (ImageView) v.findViewById(R.id.customFontChooserIv);
		tvTextSizeValue = (TextView) v.findViewById(R.id.textSizeValueTv);
		previewHolder = (LinearLayout) v.findViewById(R.id.previewHolder);
		btnOK = (Button) v.findViewById(R.id.okBtn);
		btnCancel = (Button) v.findViewById(R.id.cancelBtn);
		imgBold = (ImageView) v.findViewById(R.id.boldIv);
		imgItalic = (ImageView) v.findViewById(R.id.italicIv);
		imgUnderline = (ImageView) v.findViewById(R.id.underlineIv);

		imgLeftAlign = (ImageView) v.findViewById(R.id.leftAlignIv);
		imgHorzCenter = (ImageView) v.findViewById(R.id.horzCenterIv);
		imgRightAlign = (ImageView) v.findViewById(R.id.rightIv);
		imgTopAlign = (ImageView) v.findViewById(R.id.topAlignIv);
		imgVertCenter = (ImageView) v.findViewById(R.id.vertCenterIv);
		imgBottomAlign = (ImageView) v.findViewById(R.id.bottomIv);

		imgTextSizeLeft = (ImageView) v.findViewById(R.id.textSizeLeft);
		seekBarTextSize = (SeekBar) v.findViewById(R.id.textSizeSeekBar);
		imgTextSizeRight = (ImageView) v.findViewById(R.id.textSizeRight);
		shadowColorView = (SelectedColorRectView) v.findViewById(R.id.shadowColorValueView);
		cbShadow = (CheckBox) v.findViewById(R.id.shadowChk);

		spinnerDdayType = (Spinner) v.findViewById(R.id.ddayTypeSpinner);

		// Each label is the dday_display_normal string followed by a space and the field name.
		tvTitle.setText(getString(R.string.dday_display_normal) + " " + getString(R.string.dday_Title));
		tvDate.setText(getString(R.string.dday_display_normal) + " " + getString(R.string.dday_Date));
		tvDdayType.setText(getString(R.string.dday_display_normal) + " " + getString(R.string.dday_Type));

		selTextColorView.setOnClickListener(this);
		selBackColorView.setOnClickListener(this);
		selBackBorderColorView.setOnClickListener(this);
		ivCustomFont.setOnClickListener(this);
		btnOK.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
		ivClearText.setOnClickListener(this);
		imgBold.setOnClickListener(this);
		imgItalic.setOnClickListener(this);
		imgUnderline.setOnClickListener(this);
		imgLeftAlign.setOnClickListener(this);
		imgHorzCenter.setOnClickListener(this);
		imgRightAlign.setOnClickListener(this);
		imgTopAlign.setOnClickListener(this);
		imgVertCenter.setOnClickListener(this);
		imgBottomAlign.setOnClickListener(this);
		cbBackBorder.setOnClickListener(this);
		cbBackColor.setOnClickListener(this);
		cbCustomFont.setOnClickListener(this);
		imgTextSizeLeft.setOnClickListener(this);
		imgTextSizeRight.setOnClickListener(this);
		cbShadow.setOnClickListener(this);
		shadowColorView.setOnClickListener(this);

		// With minTextSize added to the progress, text sizes run from 5 to 65.
		seekBarTextSize.setMax(60);

		edCustomFont.setBackgroundColor(Color.parseColor("#00000000"));
		// The comparison avoids a redundant repaint when the text is set to the same value, as
		// setupPreview does with edTitle.setText(data.title).
		edTitle.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				String newVal = s.toString();
				if (!newVal.equals(data.title)) {
					data.title = s.toString();
					refreshPreviewText();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}
		});

		seekBarTextSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Also fires for setProgress calls made in code (from setupPreview and the arrow
				// buttons), since fromUser is ignored; for example, progress 5 gives text size 10.
				data.textSize = minTextSize + progress;
				updateTextSize(activity);
				tvTextSizeValue.setText("(" + data.textSize + ")");
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

		});
		// displayType is 1-based while spinner positions are 0-based, so displayType 1 selects
		// position 0, and the listener below adds the 1 back.
		spinnerDdayType.setSelection(data.displayType - 1);
		spinnerDdayType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (spinnerDdayType.getSelectedItemPosition() != AdapterView.INVALID_POSITION) {
					data.displayType = spinnerDdayType.getSelectedItemPosition() + 1;
					refreshPreviewText();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});


		// This must be the last step, because setupPreview writes into all the views bound above.
		setupPreview(activity, previewHolder, sizeType);
	}

	/**
	 * 날짜 픽커 표시
	 */
	private void showDatePicker() {
		// The picker opens on the stored D-Day date, or on today when no date is set.
		Calendar dateField;
		if (data.ddayDate != null) {
			dateField = Calendar.getInstance();
			dateField.setTime(data.ddayDate);
		} else {
			dateField = Calendar.getInstance();
		}

		DatePickerDialog datePicker = new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				try {
					Calendar cal = Calendar.getInstance();
					// Only the date fields are set, so the time of day stays as getInstance
					// returned it; daysBetween later truncates to midnight, so that time does not
					// change the day count.
					cal.set(year, monthOfYear, dayOfMonth);

					// Only the button label is updated here; the preview text picks up the new
					// date on its next refresh.
					data.ddayDate = new Date();
					data.ddayDate.setTime(cal.getTimeInMillis());

					SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
					btnDateValue.setText(sdf.format(data.ddayDate));
				} catch (Exception e) {
					LogUtil.e(e);
				}
			}

		}, dateField.get(Calendar.YEAR), dateField.get(Calendar.MONTH), dateField.get(Calendar.DAY_OF_MONTH));
		datePicker.show();
	}

	/**
	 * 폰트 파일 선택
	 */
	private void pickFontFile() {
		// The previous scan is stopped, so only the latest request opens the picker.
		if (fontTask != null) {
			fontTask.stopTask();
		}
		fontTask = new FontPickTask(activity, new ResultCallback() {

			@Override
			public void run(Object result) {
				onFontsScanned((HashMap) result);
			}

			public void onFontsScanned(HashMap map) {
				FontPicker picker = new FontPicker();
				// The result is expected as a String array of three items: font name, font file
				// path and preview text.
				picker.pick(activity, data.customFontPath, data.fontPreviewText, map, new ResultCallback() {
					@Override
					public void run(Object result) {
						String[] arr = (String[]) result;
						if (arr != null && arr.length == 3) {
							// Both the name and the path must be non-empty to change the font; the
							// preview text in arr[2] is stored even when they are empty.
							if (!TextUtils.isEmpty(arr[0]) && !TextUtils.isEmpty(arr[1])) {
								data.customFontName = arr[0];
								edCustomFont.setText(data.customFontName);
								File fontFile = new File(arr[1]);
								// The path is kept only if it names a readable regular file;
								// otherwise the shown name changes while the path and typeface
								// stay as they were.
								if (fontFile.exists() && fontFile.canRead() && fontFile.isFile()) {
									data.customFontPath = fontFile.getAbsolutePath();
									edCustomFont.setTypeface(Typeface.createFromFile(fontFile.getAbsolutePath()));
									// The visible preview gets the typeface only while custom font
									// is checked; otherwise updateFontPreview applies it when the
									// box is checked later.
									if (data.isCustomFont) {
										displayedTextView.setTypeface(Typeface
												.createFromFile(fontFile.getAbsolutePath()));
									}
								}
							}
							data.fontPreviewText = arr[2];
						}
					}
				});
			}
		});
		fontTask.startTask(new Void[]{(Void) null});
	}

	/**
	 * Borders are four separate strips. INVISIBLE rather than GONE keeps their space, so turning
	 * the border off does not shift the content.
	 */
	private void updateBorders() {
		if (widgetView == null) {
			return;
		}

		View topBorder = (View) widgetView.findViewById(R.id.border_top);
		View bottomBorder = (View) widgetView.findViewById(R.id.border_bottom);
		View leftBorder = (View) widgetView.findViewById(R.id.border_left);
		View rightBorder = (View) widgetView.findViewById(R.id.border_right);
		if (data.isBorder) {
			topBorder.setVisibility(View.VISIBLE);
			bottomBorder.setVisibility(View.VISIBLE);
			leftBorder.setVisibility(View.VISIBLE);
			rightBorder.setVisibility(View.VISIBLE);

			topBorder.setBackgroundColor(data.borderColor);
			bottomBorder.setBackgroundColor(data.borderColor);
			leftBorder.setBackgroundColor(data.borderColor);
			rightBorder.setBackgroundColor(data.borderColor);
		} else {
			topBorder.setVisibility(View.INVISIBLE);
			bottomBorder.setVisibility(View.INVISIBLE);
			leftBorder.setVisibility(View.INVISIBLE);
			rightBorder.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * A background colour of 0 is fully transparent ARGB.
	 */
	private void updateBackground() {
		if (widgetView == null) {
			return;
		}

		View background = widgetView.findViewById(R.id.memo_widget);
		if (data.isBgColor) {
			((ViewGroup) background).setBackgroundColor(data.bgColor);
		} else {
			((ViewGroup) background).setBackgroundColor(0);
		}
	}

	/**
	 * The parameter data shadows the field, which is why the field is read as this.data. The
	 * provider is chosen by size type (1 is 2x1, 2 is 2x2, 6 is resizable); any other value leaves
	 * the ids null, and nothing is sent.
	 */
	private void broadcastWidgetUpdate(Context context, Parcelable data) {
		AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
		int[] appWidgetIds = null;
		Intent intent = null;
		int widgetType = this.data.sizeType;
		if (widgetType == 1) {
			appWidgetIds = widgetManager.getAppWidgetIds(new ComponentName(context, MemoWidgetProvider2x1.class));
			intent = new Intent(context, MemoWidgetProvider2x1.class);
		} else if (widgetType == 2) {
			appWidgetIds = widgetManager.getAppWidgetIds(new ComponentName(context, MemoWidgetProvider2x2.class));
			intent = new Intent(context, MemoWidgetProvider2x2.class);
		} else if (widgetType == 6) {
			appWidgetIds = widgetManager.getAppWidgetIds(new ComponentName(context, MemoWidgetProviderResizable.class));
			intent = new Intent(context, MemoWidgetProviderResizable.class);
		}

		// Nothing is broadcast when no widget of that provider is placed. Otherwise every instance
		// of it is addressed, with the ids sent under both the standard extra and the app's own
		// key.
		if (appWidgetIds != null && appWidgetIds.length > 0) {
			intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
			intent.putExtra("ZMemoWidgetParent_Ids_Key", appWidgetIds);
			intent.putExtra("ZMemoWidgetParent_Data_Key", data);
			context.sendBroadcast(intent);
		}
	}

	/**
	 * Gravity is a 3x3 grid in row-major order: rows are top, centre and bottom, and columns are
	 * left, centre and right. For example, 5 means vertical centre with right alignment. All six
	 * buttons are cleared first so that exactly one button per axis stays selected.
	 */
	private void updateAlignment(Context context) {
		if (widgetView == null) {
			return;
		}

		imgLeftAlign.setSelected(false);
		imgHorzCenter.setSelected(false);
		imgRightAlign.setSelected(false);
		imgTopAlign.setSelected(false);
		imgVertCenter.setSelected(false);
		imgBottomAlign.setSelected(false);

		File ttfFile = getCustomFontFile();
		switch (data.gravity) {
			case 0:
				imgTopAlign.setSelected(true);
				imgLeftAlign.setSelected(true);
				break;
			case 1:
				imgTopAlign.setSelected(true);
				imgHorzCenter.setSelected(true);
				break;
			case 2:
				imgTopAlign.setSelected(true);
				imgRightAlign.setSelected(true);
				break;
			case 3:
				imgVertCenter.setSelected(true);
				imgLeftAlign.setSelected(true);
				break;
			case 4:
				imgVertCenter.setSelected(true);
				imgHorzCenter.setSelected(true);
				break;
			case 5:
				imgVertCenter.setSelected(true);
				imgRightAlign.setSelected(true);
				break;
			case 6:
				imgBottomAlign.setSelected(true);
				imgLeftAlign.setSelected(true);
				break;
			case 7:
				imgBottomAlign.setSelected(true);
				imgHorzCenter.setSelected(true);
				break;
			case 8:
				imgBottomAlign.setSelected(true);
				imgRightAlign.setSelected(true);
				break;
		}

		CharSequence content = buildDisplayText();

		// scaledDensity is applied here, and setTextSize takes the number as pixels: text size 10
		// at scaledDensity 2 passes 20.
		int textSizeHi = (int) toScaledPixels(context, data.textSize);

		// Keys are the gravity codes and values the matching text view ids, in the same order as
		// the switch above.
		Hashtable<Integer, Integer> htTextViews = new Hashtable<Integer, Integer>();
		htTextViews.put(0, R.id.top_left_text);
		htTextViews.put(1, R.id.top_text);
		htTextViews.put(2, R.id.top_right_text);
		htTextViews.put(3, R.id.left_text);
		htTextViews.put(4, R.id.center_text);
		htTextViews.put(5, R.id.right_text);
		htTextViews.put(6, R.id.bottom_left_text);
		htTextViews.put(7, R.id.bottom_text);
		htTextViews.put(8, R.id.bottom_right_text);

		// Every view is filled and hidden, so that only the one chosen below ends up visible, with
		// the current text, size and colour.
		for (Integer viewId : htTextViews.values()) {
			// load textview
			TextView tv = (TextView) widgetView.findViewById(viewId);
			tv.setVisibility(View.INVISIBLE);
			if (data.isBold || data.isItalic || data.isUnderline) {
				TextStyler styler = new TextStyler();
				content = styler.applyStyle(content, data.isBold, data.isItalic, data.isUnderline);
			}
			tv.setText(content);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeHi);
			tv.setTextColor(data.textColor);
			if (data.isCustomFont && ttfFile != null) {
				tv.setTypeface(Typeface.createFromFile(ttfFile.getAbsolutePath()));
			}
			// A shadow is drawn only while custom font is on; colour 0 is transparent, which
			// removes the shadow.
			if (data.isShadow && data.isCustomFont) {
				tv.setShadowLayer(0.1f, 0, 2, data.shadowColor);
			} else {
				tv.setShadowLayer(0.1f, 0, 2, 0);
			}
		}

		// This lookup relies on data.gravity being in the range 0 to 8.
		TextView tv = (TextView) widgetView.findViewById(htTextViews.get(data.gravity));
		if (data.isBold || data.isItalic || data.isUnderline) {
			TextStyler styler = new TextStyler();
			content = styler.applyStyle(content, data.isBold, data.isItalic, data.isUnderline);
		}

		tv.setText(content);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeHi);
		tv.setTextColor(data.textColor);
		tv.setVisibility(View.VISIBLE);
		// Later calls to updateTextColor, updateShadow and updateTextSize act on this newly
		// visible view.
		displayedTextView = tv;
	}

	private void updateTextColor() {
		if (displayedTextView == null) {
			return;
		}
		displayedTextView.setTextColor(data.textColor);
	}

	/**
	 * Rebuilds the title and D-Day line and reapplies the bold, italic and underline styles. It
	 * also copies the title into the host activity's titleView, but only once a preview exists.
	 */
	private void refreshPreviewText() {
		if (widgetView != null && displayedTextView != null) {
			CharSequence content = buildDisplayText();

			if (data.isBold || data.isItalic || data.isUnderline) {
				TextStyler styler = new TextStyler();
				content = styler.applyStyle(content, data.isBold, data.isItalic, data.isUnderline);
				displayedTextView.setText(content);
			} else {
				displayedTextView.setText(content);
			}

			activity.titleView.setText(data.title);
		}

	}

	/**
	 * Applies the custom typeface to all nine views, or resets them to the default typeface when
	 * custom font is off.
	 */
	private void updateFontPreview() {
		if (widgetView == null) {
			return;
		}

		File ttfFile = getCustomFontFile();

		View newPreview = widgetView;
		Hashtable<Integer, Integer> htTextViews = new Hashtable<Integer, Integer>();
		htTextViews.put(0, R.id.top_left_text);
		htTextViews.put(1, R.id.top_text);
		htTextViews.put(2, R.id.top_right_text);
		htTextViews.put(3, R.id.left_text);
		htTextViews.put(4, R.id.center_text);
		htTextViews.put(5, R.id.right_text);
		htTextViews.put(6, R.id.bottom_left_text);
		htTextViews.put(7, R.id.bottom_text);
		htTextViews.put(8, R.id.bottom_right_text);

		for (Integer viewId : htTextViews.values()) {
			// load textview
			TextView tv = (TextView) newPreview.findViewById(viewId);
			tv.setVisibility(View.INVISIBLE);
			if (data.isCustomFont) {
				if (ttfFile != null) {
					tv.setTypeface(Typeface.createFromFile(ttfFile.getAbsolutePath()));
				}
			} else {
				// A null family with NORMAL style resets the view to the default typeface.
				tv.setTypeface(null, Typeface.NORMAL);
			}
		}

		// This is never null here, because setupPreview sets it together with widgetView.
		displayedTextView.setVisibility(View.VISIBLE);
	}

	private void updateShadow() {
		if (displayedTextView == null) {
			return;
		}

		if (data.isShadow && data.isCustomFont) {
			// The shadow uses radius 0.1 and is offset 2 pixels downward.
			displayedTextView.setShadowLayer(0.1f, 0, 2, data.shadowColor);
		} else {
			displayedTextView.setShadowLayer(0.1f, 0, 2, 0);
		}
	}

	/**
	 * Repaints only the visible view, and also reapplies the text colour.
	 */
	private void updateTextSize(Context context) {
		if (displayedTextView == null) {
			return;
		}

		int textSizeHi = (int) toScaledPixels(context, data.textSize);

		displayedTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeHi);
		displayedTextView.setTextColor(data.textColor);
	}

	/**
	 * The result is truncated to a whole number: 10 at scaledDensity 1.5 gives 15.0, and 7 at
	 * 2.625 gives 18.
	 */
	float toScaledPixels(Context context, float pixels) {
		return (int) (pixels * context.getResources().getDisplayMetrics().scaledDensity);
	}

	/**
	 * Returns today minus the target date in whole days, with both times truncated to local
	 * midnight. A date in the past is positive and a future date is negative: yesterday gives 1
	 * and tomorrow gives -1.
	 */
	private int daysBetween(Date dateValue, Date today) {
		Calendar c1 = Calendar.getInstance();
		c1.setTimeInMillis(dateValue.getTime());
		c1.set(Calendar.HOUR_OF_DAY, 0);
		c1.set(Calendar.MINUTE, 0);
		c1.set(Calendar.SECOND, 0);
		c1.set(Calendar.MILLISECOND, 0);
		long t1 = c1.getTimeInMillis();
		Calendar c2 = Calendar.getInstance();
		c2.setTimeInMillis(today.getTime());
		c2.set(Calendar.HOUR_OF_DAY, 0);
		c2.set(Calendar.MINUTE, 0);
		c2.set(Calendar.SECOND, 0);
		c2.set(Calendar.MILLISECOND, 0);
		long t2 = c2.getTimeInMillis();
		long t3 = t2 - t1;
		// 일광 절약 시간으로 하루가 23/25시간이 되는 경우를 위해 반올림
		return (int) Math.round((double) t3 / (1000 * 60 * 60 * 24));
	}

	private void setupPreview(Context context, ViewGroup holder, int sizeType) {
		// Falls back to density 1 when the metrics cannot be read, which picks the smaller preview
		// dimensions.
		float d = 1;
		try {
			DisplayMetrics metrics = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
			d = metrics.density;
		} catch (Exception e) {
			LogUtil.e(e);
		}

		File ttfFile = getCustomFontFile();

		// create custom view
		float newWidth = 0;
		float newHeight = 0;
		View newPreview = null;
		LayoutInflater li = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (sizeType == 1) {
			newPreview = li.inflate(R.layout.widget_v_2x1, null);
			// At density 2 or more the dp-named dimensions are used.
			if (d >= 2) {
				newWidth = getResources().getDimension(R.dimen.widget2x1With);
				newHeight = getResources().getDimension(R.dimen.preview1x1Height_dp);
			} else {
				newWidth = getResources().getDimension(R.dimen.preview2x1With);
				newHeight = getResources().getDimension(R.dimen.preview1x1Height);
			}
		} else if (sizeType == 2 || sizeType == 6) {
			newPreview = li.inflate(R.layout.widget_v_2x2, null);
			if (d >= 2) {
				newWidth = getResources().getDimension(R.dimen.widget2x1With);
				newHeight = getResources().getDimension(R.dimen.preview2x2Height_dp);
			} else {
				newWidth = getResources().getDimension(R.dimen.preview2x1With);
				newHeight = getResources().getDimension(R.dimen.preview2x1With);
			}
		}
		if (data.minWidth > 0 && data.maxHeight > 0) {// 사용자 지정 크기가 있을 경우
			newWidth = data.minWidth;
			newHeight = data.maxHeight;
		}

		// An unsupported size type stops here, leaving widgetView and displayedTextView null so
		// that the update methods skip their work.
		if (newPreview == null) {
			return;
		}

		widgetView = newPreview;
		// The preview starts with the bare title; the D-Day line is added by buildDisplayText only
		// on a later refresh, for example after a title edit or a spinner change.
		CharSequence content = data.title;

		int textSizeHi = (int) toScaledPixels(context, data.textSize);

		View background = newPreview.findViewById(R.id.memo_widget);
		Hashtable<Integer, Integer> htTextViews = new Hashtable<Integer, Integer>();
		htTextViews.put(0, R.id.top_left_text);
		htTextViews.put(1, R.id.top_text);
		htTextViews.put(2, R.id.top_right_text);
		htTextViews.put(3, R.id.left_text);
		htTextViews.put(4, R.id.center_text);
		htTextViews.put(5, R.id.right_text);
		htTextViews.put(6, R.id.bottom_left_text);
		htTextViews.put(7, R.id.bottom_text);
		htTextViews.put(8, R.id.bottom_right_text);
		for (Integer viewId : htTextViews.values()) {
			// load textview
			TextView tv = (TextView) newPreview.findViewById(viewId);
			tv.setVisibility(View.INVISIBLE);
			if (data.isBold || data.isItalic || data.isUnderline) {
				TextStyler styler = new TextStyler();
				content = styler.applyStyle(content, data.isBold, data.isItalic, data.isUnderline);
			}
			tv.setText(content);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeHi);
			tv.setTextColor(data.textColor);
			if (data.isCustomFont && ttfFile != null) {
				tv.setTypeface(Typeface.createFromFile(ttfFile.getAbsolutePath()));
			}
			if (data.isShadow && data.isCustomFont) {
				tv.setShadowLayer(0.1f, 0, 2, data.shadowColor);
			} else {
				tv.setShadowLayer(0.1f, 0, 2, 0);
			}
		}

		// Only the view at the current gravity is made visible, and it becomes the target of later
		// updates.
		TextView tv = (TextView) newPreview.findViewById(htTextViews.get(data.gravity));
		tv.setVisibility(View.VISIBLE);
		displayedTextView = tv;

		if (data.isBgColor) {
			((ViewGroup) background).setBackgroundColor(data.bgColor);
		} else {
			((ViewGroup) background).setBackgroundColor(0);
		}

		View topBorder = (View) newPreview.findViewById(R.id.border_top);
		View bottomBorder = (View) newPreview.findViewById(R.id.border_bottom);
		View leftBorder = (View) newPreview.findViewById(R.id.border_left);
		View rightBorder = (View) newPreview.findViewById(R.id.border_right);
		if (data.isBorder) {
			topBorder.setVisibility(View.VISIBLE);
			bottomBorder.setVisibility(View.VISIBLE);
			leftBorder.setVisibility(View.VISIBLE);
			rightBorder.setVisibility(View.VISIBLE);

			topBorder.setBackgroundColor(data.borderColor);
			bottomBorder.setBackgroundColor(data.borderColor);
			leftBorder.setBackgroundColor(data.borderColor);
			rightBorder.setBackgroundColor(data.borderColor);
		} else {
			topBorder.setVisibility(View.INVISIBLE);
			bottomBorder.setVisibility(View.INVISIBLE);
			leftBorder.setVisibility(View.INVISIBLE);
			rightBorder.setVisibility(View.INVISIBLE);
		}

		// Clearing the holder first means that calling this again replaces the old preview instead
		// of stacking a second one.
		holder.removeAllViews();
		// getDimension returns pixels, and the values are truncated to int for the layout size.
		holder.addView(newPreview, (int) newWidth, (int) newHeight);

		selTextColorView.setFillColor(data.textColor);
		selBackColorView.setFillColor(data.bgColor);
		selBackBorderColorView.setFillColor(data.borderColor);
		cbBackBorder.setChecked(data.isBorder);
		cbBackColor.setChecked(data.isBgColor);
		cbCustomFont.setChecked(data.isCustomFont);

		// The title watcher fires, but it does not repaint while the text is unchanged.
		edTitle.setText(data.title);
		// Triggers onProgressChanged, which computes textSize again as 5 + progress: a size of 10
		// becomes progress 5 and then 10 again. Sizes below 5 or above 65 cannot be shown, because
		// the seek bar clamps its progress.
		seekBarTextSize.setProgress(data.textSize - minTextSize);
		tvTextSizeValue.setText("(" + data.textSize + ")");
		if (!TextUtils.isEmpty(data.customFontName)) {
			edCustomFont.setText(data.customFontName);
		}

		if (ttfFile != null) {
			edCustomFont.setTypeface(Typeface.createFromFile(ttfFile.getAbsolutePath()));
		}

		// With no title, the field shakes 10 pixels sideways through 7 cycles over one second to
		// draw attention to it.
		if (TextUtils.isEmpty(data.title)) {
			Animation a = new TranslateAnimation(0, 10, 0, 0);
			a.setDuration(1000);
			a.setInterpolator(new CycleInterpolator(7));
			edTitle.startAnimation(a);
		}

		// The shadow controls are enabled only while custom font is on, the same rule the custom
		// font checkbox applies in onClick.
		if (data.isCustomFont) {
			cbShadow.setEnabled(true);
			cbShadow.setChecked(data.isShadow);
			shadowColorView.setEnabled(true);
			updateShadow();
		} else {
			cbShadow.setEnabled(false);
			cbShadow.setChecked(false);
			shadowColorView.setEnabled(false);
		}
		shadowColorView.setFillColor(data.shadowColor);

		if (data.isBold) {
			imgBold.setSelected(true);
		} else {
			imgBold.setSelected(false);
		}

		if (data.isItalic) {
			imgItalic.setSelected(true);
		} else {
			imgItalic.setSelected(false);
		}

		if (data.isUnderline) {
			imgUnderline.setSelected(true);
		} else {
			imgUnderline.setSelected(false);
		}

		switch (data.gravity) {
			case 0:
				imgTopAlign.setSelected(true);
				imgLeftAlign.setSelected(true);
				break;
			case 1:
				imgTopAlign.setSelected(true);
				imgHorzCenter.setSelected(true);
				break;
			case 2:
				imgTopAlign.setSelected(true);
				imgRightAlign.setSelected(true);
				break;
			case 3:
				imgVertCenter.setSelected(true);
				imgLeftAlign.setSelected(true);
				break;
			case 4:
				imgVertCenter.setSelected(true);
				imgHorzCenter.setSelected(true);
				break;
			case 5:
				imgVertCenter.setSelected(true);
				imgRightAlign.setSelected(true);
				break;
			case 6:
				imgBottomAlign.setSelected(true);
				imgLeftAlign.setSelected(true);
				break;
			case 7:
				imgBottomAlign.setSelected(true);
				imgHorzCenter.setSelected(true);
				break;
			case 8:
				imgBottomAlign.setSelected(true);
				imgRightAlign.setSelected(true);
				break;
		}

		String dateValue = "";
		try {
			// A missing D-Day date is set to now here, in data itself, so a later save keeps that
			// date.
			if (data.ddayDate == null) {
				Date dateTime = new Date();
				data.ddayDate = dateTime;
			}

			if (data.ddayDate != null) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
				dateValue = sdf.format(data.ddayDate);
			}
		} catch (Exception e) {
			LogUtil.e(e);
		}
		btnDateValue.setText(dateValue);
		// The date button gets its click listener here rather than in bindViews.
		btnDateValue.setOnClickListener(this);

	}

	/**
	 * As a side effect, a path that no longer names a readable file is cleared, so the next save
	 * drops it.
	 */
	private File getCustomFontFile() {
		File ttfFile = null;
		if (!TextUtils.isEmpty(data.customFontPath)) {
			File f = new File(data.customFontPath);
			if (f != null && f.exists() && f.canRead() && f.isFile()) {
				ttfFile = f;
			} else {
				data.customFontPath = "";
			}
		}
		return ttfFile;
	}

	/**
	 * displayType 2 appends the signed day count in calc_day_format. displayType 1 appends a D-Day
	 * label: a positive count uses the plus format, a negative one the minus format (both with the
	 * absolute value), and zero uses dday_display_normal. With any other type, or with no date,
	 * only the title is returned. Example: a date three days ago under type 1 gives the plus
	 * format with 3.
	 */
	private CharSequence buildDisplayText() {
		CharSequence text = data.title;
		if (data.displayType == 2 && data.ddayDate != null) {
			String dayFormat = getString(R.string.calc_day_format);
			Date today = new Date(System.currentTimeMillis());
			int between_days = this.daysBetween(data.ddayDate, today);
			StringBuilder sb = new StringBuilder();
			sb.append(data.title);
			sb.append("\n").append(String.format(dayFormat, between_days));
			text = sb.toString();
		} else if (data.displayType == 1 && data.ddayDate != null) {
			Date today = new Date(System.currentTimeMillis());
			int between_days = this.daysBetween(data.ddayDate, today);
			StringBuilder sb = new StringBuilder();
			sb.append(data.title);
			String ddayStr = null;
			if (between_days > 0) {
				ddayStr = String.format(getString(R.string.calc_dday_plus_format), Math.abs(between_days));
			} else if (between_days < 0) {
				ddayStr = String.format(getString(R.string.calc_dday_minus_format), Math.abs(between_days));
			} else {
				ddayStr = getString(R.string.dday_display_normal);
			}
			sb.append("\n").append(ddayStr);
			text = sb.toString();
		}
		return text;
	}

	/**
	 * Baseline values that loadSettings uses as fallbacks: bold text, yellow background, centred
	 * gravity 4 and display type 1.
	 */
	private void setDefaults() {
		this.data.bgColor = Color.YELLOW;
		this.data.textColor = Color.BLACK;
		this.data.borderColor = Color.parseColor("#7d000000");
		this.data.gravity = 4;
		this.data.isBold = true;
		this.data.isItalic = false;
		this.data.isUnderline = false;
		this.data.isBorder = false;
		this.data.isBgColor = true;
		this.data.isCustomFont = false;
		this.data.customFontPath = "";
		this.data.customFontName = "";
		this.data.customFontImgPath = "";
		this.data.fontPreviewText = "";
		this.data.title = "";
		this.data.memoText = "";
		this.data.originalTitle = "";
		this.data.textSize = defaultTextSize;
		this.data.isShadow = false;
		this.data.shadowColor = Color.WHITE;
		this.data.memoDate = null;
		this.data.ddayDate = null;
		this.data.isDeleted = false;
		this.data.widgetType = 0;
		this.data.displayType = 1;
	}

	private void loadSettings() {
		float d = 1;
		try {
			DisplayMetrics metrics = new DisplayMetrics();
			((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
			d = metrics.density;
		} catch (Exception e) {
			LogUtil.e(e);
		}


		// getContext is non-null here because onCreate runs after onAttach.
		MemoDataStore memoStore = new MemoDataStore(getContext().getApplicationContext());
		MemoData mMemodata = memoStore.load(widgetId);
		// A stored record replaces every default wholesale, and returning early means the verticalAlign
		// and horizontalAlign derivation at the end runs only on the preferences path.
		if (mMemodata != null) {//로드된 메모 데이터가 있을 경우
			this.data = mMemodata;
			return;
		}
		// The preference keys below are read with data.widgetId, so it is set to this widget first.
		this.data.widgetId = widgetId;

		this.data.bgColor = PrefUtil.getInt(activity, data.widgetId, "memo_bgcolor",
				this.data.bgColor);
		this.data.textColor = PrefUtil.getInt(activity, data.widgetId, "memo_textcolor",
				this.data.textColor);
		this.data.borderColor = PrefUtil.getInt(activity, data.widgetId, "memo_border_color",
				this.data.borderColor);
		this.data.gravity = PrefUtil.getInt(activity, data.widgetId, "memo_gravity",
				this.data.gravity);
		this.data.isBold = PrefUtil.getBoolean(activity, data.widgetId, "memo_is_bold",
				this.data.isBold);
		this.data.isItalic = PrefUtil.getBoolean(activity, data.widgetId, "memo_is_italic",
				this.data.isItalic);
		this.data.isUnderline = PrefUtil.getBoolean(activity, data.widgetId, "memo_is_underline",
				this.data.isUnderline);
		this.data.isBorder = PrefUtil.getBoolean(activity, data.widgetId, "memo_is_border",
				this.data.isBorder);
		this.data.isBgColor = PrefUtil.getBoolean(activity, data.widgetId, "memo_is_bgcolor",
				this.data.isBgColor);
		this.data.isCustomFont = PrefUtil.getBoolean(activity, data.widgetId, "memo_is_customfont",
				this.data.isCustomFont);
		this.data.customFontPath = PrefUtil.getString(activity, data.widgetId, "memo_custom_font_path",
				this.data.customFontPath);

		this.data.customFontName = PrefUtil.getString(activity, data.widgetId, "memo_custom_font_name",
				this.data.customFontName);
		this.data.customFontImgPath = PrefUtil.getString(
				activity,
				data.widgetId,
				"memo_custom_font_imgpath",
				this.data.customFontImgPath);
		this.data.fontPreviewText = PrefUtil.getString(activity, data.widgetId, "memo_font_preview_text",
				this.data.fontPreviewText);

		this.data.title = PrefUtil.getString(activity, data.widgetId, "memo_title", this.data.title);

		this.data.memoText = PrefUtil.getString(activity, data.widgetId, "memo_text", this.data.memoText);
		// Snapshot of the loaded title; confirmDiscard compares against it to decide whether to
		// ask before closing.
		this.data.originalTitle = this.data.title;

		this.data.textSize = PrefUtil
				.getInt(activity, data.widgetId, "memo_textsize", this.data.textSize);
		// The value read just above is replaced here. A stored memo_textsize still wins; only the
		// fallback depends on density, 7 above density 2 and 10 otherwise.
		if (d > 2f) {
			this.data.textSize = PrefUtil.getInt(activity, data.widgetId,
					"memo_textsize", hiDpiTextSize);//d 값이 커질수록 폰트는 더 작게해서 보여줌
		} else {
			this.data.textSize = PrefUtil.getInt(activity, data.widgetId,
					"memo_textsize", defaultTextSize);
		}

        this.data.isShadow = PrefUtil.getBoolean(activity, data.widgetId, "memo_is_shadow",
                this.data.isShadow);
        this.data.shadowColor = PrefUtil.getInt(activity, data.widgetId, "memo_shadow_color",
                this.data.shadowColor);
        // A stored value of 0 or less means the date is unset, so it stays null.
        long dateVal = PrefUtil.getLong(activity, data.widgetId, "memo_date", 0L);
        if (dateVal > 0) {
            try {
                this.data.memoDate = new Date(dateVal);
            } catch (Exception e) {
                this.data.memoDate = null;
                LogUtil.e(e);
            }
        } else {
            this.data.memoDate = null;
        }
        dateVal = PrefUtil.getLong(activity, data.widgetId, "memo_dday_date", 0L);
        if (dateVal > 0) {
            try {
                this.data.ddayDate = new Date(dateVal);
            } catch (Exception e) {
                this.data.ddayDate = null;
                LogUtil.e(e);
            }
        } else {
            this.data.ddayDate = null;
        }
        this.data.isDeleted = PrefUtil.getBoolean(activity, data.widgetId, "memo_is_deleted", this.data.isDeleted);
        this.data.widgetType = PrefUtil.getInt(activity, data.widgetId, "memo_widget_type", this.data.widgetType);

        //  DisplayType
        this.data.displayType = PrefUtil.getInt(activity, data.widgetId, "memo_display_type", this.data.displayType);

        // Derives verticalAlign (1 top, 2 centre, 3 bottom) and horizontalAlign (4 left, 5 centre, 6 right) from
        // gravity, the inverse of the mapping in onClick. A gravity outside 0 to 8 leaves both
        // unchanged.
        switch (data.gravity) {
            case 0:
                this.data.verticalAlign = 1;
                this.data.horizontalAlign = 4;
                break;
            case 1:
                this.data.verticalAlign = 1;
                this.data.horizontalAlign = 5;
                break;
            case 2:
                this.data.verticalAlign = 1;
                this.data.horizontalAlign = 6;
                break;
            case 3:
                this.data.verticalAlign = 2;
                this.data.horizontalAlign = 4;
                break;
            case 4:
                this.data.verticalAlign = 2;
                this.data.horizontalAlign = 5;
                break;
            case 5:
                this.data.verticalAlign = 2;
                this.data.horizontalAlign = 6;
                break;
            case 6:
                this.data.verticalAlign = 3;
                this.data.horizontalAlign = 4;
                break;
            case 7:
                this.data.verticalAlign = 3;
                this.data.horizontalAlign = 5;
                break;
            case 8:
                this.data.verticalAlign = 3;
                this.data.horizontalAlign = 6;
                break;
        }
    }

	/**
	 * Captures the visible preview text view through its drawing cache and writes it as a PNG into
	 * memoImageDir. A failure is only logged, so callers must check that the returned file exists.
	 */
	private File saveBitmapToFile() {
		File saveFolder = new File(AppPaths.memoImageDir);
		FileUtil.createFolderIfNoExist(saveFolder);

		File imgFile = null;
		try {
			displayedTextView.setDrawingCacheEnabled(true);
			displayedTextView.buildDrawingCache();

			Bitmap b = displayedTextView.getDrawingCache();
			FileOutputStream output = null;
			try {
				// The file name is the current time in milliseconds, with no extension.
				imgFile = new File(saveFolder, String.valueOf(System.currentTimeMillis()));
				output = new FileOutputStream(imgFile);

				b.compress(Bitmap.CompressFormat.PNG, 100, output);
			} catch (Exception e) {
				LogUtil.e(e);
			} finally {
				if (output != null) {
					try {
						output.close();
					} catch (Exception e) {
					}
				}
			}

			// The drawing cache is switched off again once the bitmap has been written.
			displayedTextView.setDrawingCacheEnabled(false);
			if (b != null && !b.isRecycled()) {
				b.recycle();
			}
		} catch (Exception e) {
			LogUtil.e(e);
		} catch (OutOfMemoryError e) {
			LogUtil.e(e);
		}
		return imgFile;
	}

	private synchronized void saveData() {
		// The image path is cleared on every save, so turning custom font off drops any earlier
		// snapshot path.
		this.data.customFontImgPath = "";
		if (this.data.isCustomFont) {// 커스텀 글자체 사용시에는 이미지 파일 생성
			File file = saveBitmapToFile();
			if (file != null && file.exists()) {
				this.data.customFontImgPath = file.getAbsolutePath();
			}
		}

		// Marks the record as a D-Day widget; onClick checks for type 1 to warn before a memo
		// record is overwritten.
		this.data.widgetType = 2;
		this.data.memoDate = new Date();//수정시간 변경
		// The existing comment's rule: a missing D-Day date is set to the current time before
		// saving.
		if (this.data.ddayDate == null) {//단, 디데이 날짜가 아직 설정이 안되었을 경우 현재 디데이 날짜를 현재시간으로 설정해줌
			this.data.ddayDate = new Date();
		}
		MemoDataStore memoStore = new MemoDataStore(getContext().getApplicationContext());
		memoStore.save(data);
		// Tells the host activity the widget's id, type 2, size type and title after the store
		// write.
		this.activity.updateWidgetItem(String.valueOf(this.data.widgetId), 2, this.data.sizeType, this.data.title);
	}

	/**
	 * Opens the colour picker preset to initialColor and passes the chosen int to colorCallback.
	 */
	private void pickColor(int initialColor, final ResultCallback colorCallback) {
		ColorPickerDialog cpd = new ColorPickerDialog();
		cpd.show(this.activity, initialColor);
		cpd.setListener(new ColorPickerDialog.OnColorSelectedListener() {
			@Override
			public void onColorSelected(int color) {
				colorCallback.run(color);
			}
		});
		cpd.setAlphaSliderVisible(true);
		cpd.setHexVisible(true);
	}

	/**
	 * Only a title change counts as unsaved; changes to other settings close without asking.
	 * Returns true when the confirm dialog was shown, because the activity is then closed from
	 * inside the dialog, and false when the caller may close right away.
	 */
	public boolean confirmDiscard() {
		if (!this.data.originalTitle.equals(this.data.title)) {
			// Ask the user.
			String title = getString(R.string.confirm);
			String msg = getString(R.string.msg_close_question);
			DialogHelper.showConfirm(activity, title, msg, new ResultCallback() {

				@Override
				public void run(Object result) {
					onConfirmed((Boolean) result);
				}

				public void onConfirmed(Boolean yes) {
					if (yes)
						activity.finish();
				}
			});
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Each clicked view is matched by identity against the bound fields; every branch first
	 * updates data and then repaints only the part it affects.
	 */
	@Override
	public void onClick(View v) {
		if (selTextColorView == v) {
			pickColor(selTextColorView.getFillColor(), new ResultCallback() {

				@Override
				public void run(Object result) {
					onTextColorPicked((Integer) result);
				}

				public void onTextColorPicked(Integer newColor) {
					// A null colour leaves the current colour unchanged.
					if (newColor != null) {
						selTextColorView.setFillColor(newColor);
						data.textColor = newColor;
						updateTextColor();
					}
				}
			});
		} else if (selBackColorView == v) {
			pickColor(selBackColorView.getFillColor(), new ResultCallback() {

				@Override
				public void run(Object result) {
					onBackColorPicked((Integer) result);
				}

				public void onBackColorPicked(Integer newColor) {
					if (newColor != null) {
						selBackColorView.setFillColor(newColor);
						data.bgColor = newColor;
						updateBackground();
					}
				}
			});
		} else if (selBackBorderColorView == v) {
			pickColor(selBackBorderColorView.getFillColor(), new ResultCallback() {

				@Override
				public void run(Object result) {
					onBorderColorPicked((Integer) result);
				}

				public void onBorderColorPicked(Integer newColor) {
					if (newColor != null) {
						selBackBorderColorView.setFillColor(newColor);
						data.borderColor = newColor;
						updateBorders();
					}
				}
			});
		} else if (ivCustomFont == v) {
			pickFontFile();
		} else if (btnOK == v) {
			//확인
			if (this.data.widgetType == 1) { // 이미 메모 데이터를 변경하여 저장하는 것이면
				// 메모내용이 삭제될 수 있음을 주의시킴
				String title = getString(R.string.confirm);
				// The message names the change from Memo to the D-Day display.
				String msg = getString(R.string.msg_do_you_want_to_overwrite) + "\n(" + getString(R.string.dday_Memo) + " --> " + getString(R.string.dday_display_normal) + ")";
				DialogHelper.showConfirm(activity, title, msg, new ResultCallback() {

					@Override
					public void run(Object result) {
						onSaveConfirmed((Boolean) result);
					}

					public void onSaveConfirmed(Boolean yes) {
						if (yes) {
							// The save comes first; the broadcast carries only the widget id
							// inside WidgetSendData.
							saveData();

							//widget에 반영되도록 함
							WidgetSendData sendData = new WidgetSendData(String.valueOf(data.widgetId));
							broadcastWidgetUpdate(activity, sendData);
							ToastUtil.show(activity, R.string.saved, Toast.LENGTH_SHORT);
							activity.finishSetting(true);
						}
					}
				});
			} else {
				// New records and records that are already D-Day records are saved without a
				// confirmation step.
				saveData();

				//widget에 반영되도록 함
				WidgetSendData sendData = new WidgetSendData(String.valueOf(data.widgetId));
				broadcastWidgetUpdate(activity, sendData);
				ToastUtil.show(activity, R.string.saved, Toast.LENGTH_SHORT);
				activity.finishSetting(true);
			}
		} else if (btnCancel == v) {
			//취소
			activity.finish();
		} else if (ivClearText == v) {
			// Clearing the field fires the title watcher, which updates data.title and the
			// preview.
			edTitle.setText("");
		} else if (imgBold == v || imgItalic == v || imgUnderline == v) {
			if (imgBold == v) {
				data.isBold = !data.isBold;
				imgBold.setSelected(data.isBold);
			} else if (imgItalic == v) {
				data.isItalic = !data.isItalic;
				imgItalic.setSelected(data.isItalic);
			} else if (imgUnderline == v) {
				data.isUnderline = !data.isUnderline;
				imgUnderline.setSelected(data.isUnderline);
			}
			refreshPreviewText();
		} else if (imgLeftAlign == v || imgHorzCenter == v || imgRightAlign == v
				|| imgTopAlign == v || imgVertCenter == v
				|| imgBottomAlign == v) {
			// Each button changes one axis, and gravity is then rebuilt as row times 3 plus
			// column: bottom (verticalAlign 3) with left (horizontalAlign 4) gives 6.
			if (imgLeftAlign == v) {
				data.horizontalAlign = 4;
			} else if (imgHorzCenter == v) {
				data.horizontalAlign = 5;
			} else if (imgRightAlign == v) {
				data.horizontalAlign = 6;
			} else if (imgTopAlign == v) {
				data.verticalAlign = 1;
			} else if (imgVertCenter == v) {
				data.verticalAlign = 2;
			} else if (imgBottomAlign == v) {
				data.verticalAlign = 3;
			}
			if (data.verticalAlign == 1
					&& data.horizontalAlign == 4) {
				data.gravity = 0;
			} else if (data.verticalAlign == 1
					&& data.horizontalAlign == 5) {
				data.gravity = 1;
			} else if (data.verticalAlign == 1
					&& data.horizontalAlign == 6) {
				data.gravity = 2;
			} else if (data.verticalAlign == 2
					&& data.horizontalAlign == 4) {
				data.gravity = 3;
			} else if (data.verticalAlign == 2
					&& data.horizontalAlign == 5) {
				data.gravity = 4;
			} else if (data.verticalAlign == 2
					&& data.horizontalAlign == 6) {
				data.gravity = 5;
			} else if (data.verticalAlign == 3
					&& data.horizontalAlign == 4) {
				data.gravity = 6;
			} else if (data.verticalAlign == 3
					&& data.horizontalAlign == 5) {
				data.gravity = 7;
			} else if (data.verticalAlign == 3
					&& data.horizontalAlign == 6) {
				data.gravity = 8;
			} else {//정의되지 않음
				// A combination outside the grid returns without repainting.
				return;
			}
			updateAlignment(activity);
		} else if (cbBackBorder == v) {
			data.isBorder = cbBackBorder.isChecked();
			updateBorders();
		} else if (cbBackColor == v) {
			data.isBgColor = cbBackColor.isChecked();
			updateBackground();
		} else if (cbCustomFont == v) {
			data.isCustomFont = cbCustomFont.isChecked();
			// Turning custom font off also forces the shadow off, both in data and in the preview.
			if (data.isCustomFont) {
				cbShadow.setEnabled(true);
				shadowColorView.setEnabled(true);
			} else {
				cbShadow.setEnabled(false);
				cbShadow.setChecked(false);
				shadowColorView.setEnabled(false);
				data.isShadow = false;
				updateShadow();
			}
			updateFontPreview();
		} else if (imgTextSizeLeft == v) {
			// The arrows step the progress by one; the seek bar clamps it to 0 to 60, and its
			// listener updates the size.
			seekBarTextSize.setProgress(seekBarTextSize.getProgress() - 1);
		} else if (imgTextSizeRight == v) {
			seekBarTextSize.setProgress(seekBarTextSize.getProgress() + 1);
		} else if (cbShadow == v) {
			data.isShadow = cbShadow.isChecked();
			updateShadow();
		} else if (shadowColorView == v) {
			pickColor(shadowColorView.getFillColor(), new ResultCallback() {

				@Override
				public void run(Object result) {
					onShadowColorPicked((Integer) result);
				}

				public void onShadowColorPicked(Integer newColor) {
					if (newColor != null) {
						shadowColorView.setFillColor(newColor);
						data.shadowColor = newColor;
						updateShadow();
					}
				}
			});
		} else if (btnDateValue == v) {
			showDatePicker();
		}
	}

	/**
	 * Returns the live settings object that this fragment keeps editing.
	 */
	public MemoData getData() {
		return data;
	}
}
