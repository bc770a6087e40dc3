/*
 * Runs a date calculator screen with two modes: mode 0 takes a start and an end date and shows the
 * span between them, and mode 1 takes a start date and a day count and shows the offset date, with
 * a toggle choosing plus or minus. onCreateView builds the mode listener, then bindViews wires
 * every control to onClick and sets both dates to now. onClick dispatches on the clicked view, and
 * its result and add paths share the fields mode, sign, startDate, endDate and dayCount. The add
 * path asks for a name and saves the computed values through the EventStore taken from the host
 * activity, then opens DateList2.
 */
package app.datecalc;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.Calendar;
import java.util.Date;

import dateutil.DateMath;
import dateutil.EventStore;
import org.dalvero.zipperplus7.R;
import org.test.flashtest.customview.roundcorner.RoundCornerDialogBuilder;
import org.test.flashtest.datecalculator.DateCalcMainActivity;
import org.test.flashtest.datecalculator.DateList2;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.NumberUtil;
import org.test.flashtest.util.ToastUtil;

public class DateCalcFragment2 extends Fragment implements View.OnClickListener {
	/**
	 * Set in onActivityCreated and used only by the add path, both for the default event name and
	 * for the insert.
	 */
	private EventStore eventStore;

	/**
	 * Shared day count: the difference in mode 0, or the parsed number input in mode 1. The save
	 * dialog reads it when OK is pressed, not when the dialog opens.
	 */
	private int dayCount;

	private TextView startDateText, endDateText, endDateTitle;
	private ImageView startDateButton, endDateButton;
	private CheckBox startTodayCheck, endTodayCheck;
	private RadioGroup modeGroup;
	private RadioButton dayRadio, numberRadio;
	// 0: difference between two dates, 1: start date offset by a number of days
	private int mode;
	/**
	 * Start and end dates are Calendars first created as now, so they keep the time of day they
	 * were created with; the pickers only change year, month and day.
	 */
	private Calendar startDate;
	private Calendar endDate;
	private TextView resultDate, resultDays, resultWeeks, resultMonths, resultYears;
	private EditText numberInput;
	private ViewGroup numberLayout;
	private Button toggleButton, resultButton, viewButton, addButton;
	// 0: add the days, 1: subtract them
	private int sign;
	private RadioGroup.OnCheckedChangeListener checkedChangeListener;


	/**
	 * The listeners are attached before the initial state is set, so the check() call below
	 * already runs checkedChangeListener. That listener must therefore exist before this method is
	 * called.
	 */
	private void bindViews(View v) {

		startDateText = (TextView) v.findViewById(R.id.datePickerTv1);
		endDateText = (TextView) v.findViewById(R.id.datePickerTv2);
		endDateTitle = (TextView) v.findViewById(R.id.datePickerTitle2);

		startDateButton = (ImageView) v.findViewById(R.id.datePickerBtn1);
		endDateButton = (ImageView) v.findViewById(R.id.datePickerBtn2);

		startTodayCheck = (CheckBox) v.findViewById(R.id.datePickerTodayChk1);
		endTodayCheck = (CheckBox) v.findViewById(R.id.datePickerTodayChk2);

		modeGroup = (RadioGroup) v.findViewById(R.id.sDayOrNum);
		dayRadio = (RadioButton) v.findViewById(R.id.sDay);
		numberRadio = (RadioButton) v.findViewById(R.id.sNum);

		resultDate = (TextView) v.findViewById(R.id.rDate);
		resultDays = (TextView) v.findViewById(R.id.rDays);
		resultWeeks = (TextView) v.findViewById(R.id.rWeeks);
		resultMonths = (TextView) v.findViewById(R.id.rMonths);
		resultYears = (TextView) v.findViewById(R.id.rYears);

		numberInput = (EditText) v.findViewById(R.id.numberField);
		numberLayout = (ViewGroup) v.findViewById(R.id.numLayout);
		toggleButton = (Button) v.findViewById(R.id.aadOrDrop);
		resultButton = (Button) v.findViewById(R.id.result);
		viewButton = (Button) v.findViewById(R.id.btn_view);
		addButton = (Button) v.findViewById(R.id.btn_add);

		startDateText.setOnClickListener(this);
		endDateText.setOnClickListener(this);
		startDateButton.setOnClickListener(this);
		endDateButton.setOnClickListener(this);

		modeGroup.setOnCheckedChangeListener(checkedChangeListener);
		toggleButton.setOnClickListener(this);
		resultButton.setOnClickListener(this);
		viewButton.setOnClickListener(this);
		addButton.setOnClickListener(this);
		startTodayCheck.setOnClickListener(this);
		endTodayCheck.setOnClickListener(this);

		// mode starts at 0, but check(numberRadio) runs the listener whenever it changes the
		// selection, which sets mode to 1 and hides the end-date row. Hiding the group afterwards
		// leaves the user no way to switch back.
		this.mode = 0;
		this.sign = 0;
		this.startDate = Calendar.getInstance();
		this.endDate = Calendar.getInstance();
		this.modeGroup.check(this.numberRadio.getId());
		this.modeGroup.setVisibility(View.GONE);

		this.startDateText.setText(DateCalcMainActivity.inputDateFormat.format(this.startDate.getTime()));
		this.endDateText.setText(DateCalcMainActivity.inputDateFormat.format(this.endDate.getTime()));

	}

	/**
	 * Parses the number field into dayCount. Any parse failure, such as an empty field, letters or
	 * a value outside the int range, shows a warning, clears the field, focuses it and returns
	 * false, and dayCount keeps its old value. A leading minus is accepted, so "-5" gives -5.
	 */
	private boolean readNumberInput() {
		try {
			this.dayCount = Integer.valueOf(this.numberInput.getText().toString());
			return true;
		} catch (Exception e) {
			ToastUtil.show(getActivity(), R.string.datecalc_warning_type, Toast.LENGTH_SHORT);
			this.numberInput.setText("");
			this.numberInput.requestFocus();
			return false;
		}
	}

	/**
	 * Guards the click handler, since dialogs and intents need a live, non-finishing activity.
	 */
	protected boolean isUnavailable() {
		return isDetached() || getActivity() == null || getActivity().isFinishing();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The host must be a DateCalcMainActivity, or this cast throws.
		this.eventStore = ((DateCalcMainActivity) getActivity()).getEventStore();
	}

	@Override
	public void onClick(View v) {
		if (isUnavailable())
			return;

		if (this.startDateText == v || this.startDateButton == v) {
			final DatePicker datePicker = new DatePicker(getActivity());
			// The picker is seeded from startDate. Calendar.MONTH is 0-based, as DatePicker
			// expects, so the values pass through unchanged.
			datePicker.init(this.startDate.get(Calendar.YEAR), this.startDate.get(Calendar.MONTH), this.startDate.get(Calendar.DAY_OF_MONTH), null);
			datePicker.setCalendarViewShown(false);
			new RoundCornerDialogBuilder(getActivity()).setPositiveButton(R.string.ok_btn, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					startDate.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
					startDateText.setText(DateCalcMainActivity.inputDateFormat.format(startDate.getTime()));
					// A hand-picked date is no longer tied to today, so the today box is cleared
					// to match.
					startTodayCheck.setChecked(false);
				}
			}).setNegativeButton(R.string.cancel_btn, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {

				}
			}).setView(datePicker).show();
		} else if (this.endDateText == v || this.endDateButton == v) {
			final DatePicker datePicker = new DatePicker(getActivity());
			datePicker.init(this.endDate.get(Calendar.YEAR), this.endDate.get(Calendar.MONTH), this.endDate.get(Calendar.DAY_OF_MONTH), null);
			datePicker.setCalendarViewShown(false);
			new RoundCornerDialogBuilder(getActivity()).setPositiveButton(R.string.ok_btn, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {

					endDate.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
					endDateText.setText(DateCalcMainActivity.inputDateFormat.format(endDate.getTime()));

					endTodayCheck.setChecked(false);

				}
			}).setNegativeButton(R.string.cancel_btn, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {

				}
			}).setView(datePicker).show();

		} else if (v == this.toggleButton) {
			// The label itself holds the state. A label equal to "+" switches to subtract (sign
			// 1), and any other label switches back to add (sign 0).
			if ("+".equals(this.toggleButton.getText())) {
				this.toggleButton.setText(R.string.datecalc_drop);
				this.sign = 1;
			} else {
				this.toggleButton.setText(R.string.datecalc_add);
				this.sign = 0;
			}
		} else if (v == this.resultButton) {
			// Mode 0 measures from startDate to endDate. An exception in DateMath is only logged,
			// which can leave some result fields updated and others stale.
			if (this.mode == 0) {
				try {
					this.dayCount = DateMath.getDaysBetween(this.startDate, this.endDate);
					this.resultDate.setText(DateCalcMainActivity.resultDateFormat.format(this.endDate.getTime()));
					this.resultDays.setText(NumberUtil.toThousandCommaText(this.dayCount));
					int weeks = DateMath.getWeeksBetween(this.startDate, this.endDate);
					int months = DateMath.getMonthsBetween(this.startDate, this.endDate);
					int years = DateMath.getYearsBetween(this.startDate, this.endDate);
					this.resultWeeks.setText(NumberUtil.toThousandCommaText(weeks));
					this.resultMonths.setText(String.valueOf(months));
					this.resultYears.setText(String.valueOf(years));
				} catch (Exception e) {
					LogUtil.e(e);
				}
			} else {
				if (readNumberInput()) {
					try {
						int days = 0;
						Date targetDate = null;
						// The sign is applied here, so with 10 typed and sign 1, days is -10 and
						// the shown day count is negative.
						if (this.sign == 0) {
							days = this.dayCount;
						} else {
							days = -this.dayCount;
						}
						targetDate = DateMath.addDays(this.startDate, days);
						this.resultDate.setText(DateCalcMainActivity.resultDateFormat.format(targetDate));
						this.resultDays.setText(NumberUtil.toThousandCommaText(days));
						// The offset Date is turned back into a Calendar so the same DateMath span
						// methods used in mode 0 can measure weeks, months and years from
						// startDate.
						Calendar end = DateMath.toCalendar(targetDate);
						int weeks = DateMath.getWeeksBetween(this.startDate, end);
						int months = DateMath.getMonthsBetween(this.startDate, end);
						int years = DateMath.getYearsBetween(this.startDate, end);

						this.resultWeeks.setText(NumberUtil.toThousandCommaText(weeks));
						this.resultMonths.setText(String.valueOf(months));
						this.resultYears.setText(String.valueOf(years));
					} catch (Exception e) {
						LogUtil.e(e);
					}
				}
			}
		} else if (v == this.addButton) {
			// These locals get their values on different branches, so they are copied into the
			// final variables below, which lets the anonymous OK listener capture them.
			String mTargetDate = "";
			int mWeeks = 0, mMonths = 0;
			boolean mEndToday = false;
			int mStartToday = 0;
			if (this.mode == 0) {
				try {
					this.dayCount = DateMath.getDaysBetween(this.startDate, this.endDate);
					mTargetDate = DateCalcMainActivity.resultDateFormat.format(this.endDate.getTime());
					mWeeks = DateMath.getWeeksBetween(this.startDate, this.endDate);
					mMonths = DateMath.getMonthsBetween(this.startDate, this.endDate);
				} catch (Exception e) {
					LogUtil.e(e);
				}
				// The today flags are recorded only in mode 0. In mode 1 startToday stays 0 and
				// endToday stays false.
				mStartToday = (this.startTodayCheck.isChecked() ? 1 : 0);
				mEndToday = this.endTodayCheck.isChecked();
			} else {
				// A bad number aborts the whole add action before any dialog is shown.
				if (!readNumberInput()) {
					return;
				}
				try {
					Date targetDate = null;
					if (this.sign == 0) {
						targetDate = DateMath.addDays(this.startDate, this.dayCount);
					} else {
						// As in the result path, dayCount carries the sign, so the stored day
						// text matches the target date.
						this.dayCount = -this.dayCount;
						targetDate = DateMath.addDays(this.startDate, this.dayCount);
					}
					mTargetDate = DateCalcMainActivity.resultDateFormat.format(targetDate);
					Calendar end = DateMath.toCalendar(targetDate);

					mWeeks = DateMath.getWeeksBetween(this.startDate, end);
					mMonths = DateMath.getMonthsBetween(this.startDate, end);
				} catch (Exception e) {
					LogUtil.e(e);
				}
			}
			final String startDateLabel = DateCalcMainActivity.inputDateFormat.format(this.startDate.getTime());
			final String dateLabel = mTargetDate;
			final int weeksCount = mWeeks;
			final int monthsCount = mMonths;
			final int startToday = mStartToday;
			final boolean endToday = mEndToday;

			LayoutInflater factory = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View myview = factory.inflate(R.layout.datecalc_insert_name, null);
			final TextView datename = (TextView) myview.findViewById(R.id.date_name);
			// The default name is the datecalc_sDay text plus one more than the stored event
			// count, so with 3 events stored the suffix is 4.
			String name = (String) getResources().getText(R.string.datecalc_sDay) + (this.eventStore.getCount() + 1);
			datename.setText(name);

			AlertDialog.Builder mMyAlertDialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.datecalc_eventName).setView(myview);

			mMyAlertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			mMyAlertDialog.setPositiveButton(R.string.ok_btn, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					String name = (String) datename.getText().toString().trim();
					// A blank name after trimming saves nothing. The dialog still closes and no
					// list is opened.
					if (name.length() == 0) {
						return;
					}
					// The day text joins the current dayCount with the unit string. The
					// start-today flag is passed back as a boolean from its 0 or 1 form.
					eventStore.addEvent(name, startDateLabel, dateLabel, dayCount + getResources().getString(R.string.datecalc_unit), weeksCount,
							monthsCount, startToday != 0, endToday);
					Intent intent = new Intent(getActivity(), DateList2.class);
					startActivity(intent);
				}
			});
			mMyAlertDialog.show();
		} else if (v == this.viewButton) {
			Intent intent = new Intent(getActivity(), DateList2.class);
			startActivity(intent);
		} else if (v == this.startTodayCheck) {
			// Checking the box resets the date to a fresh now and refreshes its label. Unchecking
			// it leaves the date as it is.
			if (this.startTodayCheck.isChecked()) {
				this.startDate = Calendar.getInstance();
				this.startDateText.setText(DateCalcMainActivity.inputDateFormat.format(this.startDate.getTime()));
			}
		} else if (v == this.endTodayCheck) {
			if (this.endTodayCheck.isChecked()) {
				this.endDate = Calendar.getInstance();
				this.endDateText.setText(DateCalcMainActivity.inputDateFormat.format(this.endDate.getTime()));
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout is inflated without a parent, and the fragment attaches the returned view.
		View v = inflater.inflate(R.layout.datecalc_input, null);
		this.checkedChangeListener = new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {

				// Switching to the day radio shows the end-date row and hides the number input
				// (mode 0). Any other id does the opposite and sets mode 1.
				if (checkedId == dayRadio.getId()) {
					endDateTitle.setVisibility(View.VISIBLE);
					endDateText.setVisibility(View.VISIBLE);
					endDateButton.setVisibility(View.VISIBLE);
					endTodayCheck.setVisibility(View.VISIBLE);
					numberLayout.setVisibility(View.GONE);
					mode = 0;
				} else {
					endDateTitle.setVisibility(View.GONE);
					endDateText.setVisibility(View.GONE);
					endDateButton.setVisibility(View.GONE);
					endTodayCheck.setVisibility(View.GONE);
					numberLayout.setVisibility(View.VISIBLE);
					mode = 1;
				}
			}
		};

		// bindViews must run after checkedChangeListener is assigned, or the radio group would be
		// given a null listener.
		bindViews(v);
		return v;
	}
}
