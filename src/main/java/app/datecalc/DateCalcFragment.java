/*
 * Drives the date calculator screen in two modes. In day mode it measures the span from a start
 * date to an end date; in number mode it moves the start date forward or back by a typed number of
 * days. bindViews wires every widget and sets both dates to now, and onClick dispatches on the
 * clicked view to the date pickers, the add/drop toggle, calculation, saving to the activity's
 * EventStore, or opening the saved list. calcMode and addOrDrop pick the branch taken by both the
 * result and save paths, and amount carries the day count into the saved text.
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

public class DateCalcFragment extends Fragment implements View.OnClickListener {

	/**
	 * Fetched from the host activity in onActivityCreated, so it is null until then; the save
	 * dialog reads its count for a default name and adds the event to it.
	 */
	private EventStore eventStore;

	// start dates
	private TextView startDateView;
	private TextView endDateView;
	private TextView titleView1;
	private TextView titleView2;
	private ImageView startPickButton;
	private ImageView endPickButton;
	private CheckBox startTodayCheck;
	private CheckBox endTodayCheck;

	private RadioGroup modeGroup;
	private RadioButton dayModeRadio;
	private RadioButton numModeRadio;
	// more option --start
	private ViewGroup numberLayout;
	private EditText numberField;
	// more option --end

	// result
	private TextView resultDateView;
	private TextView resultDaysView;
	private TextView resultWeeksView;
	private TextView resultMonthsView;
	private TextView resultYearsView;

	private Calendar startDate;
	private Calendar endDate;
	/**
	 * Day count shared by the result and save paths: in day mode it is the computed span, in
	 * number mode the parsed input. The save dialog reads it only when OK is pressed.
	 */
	private int amount;
	private Button addOrDropButton;
	private Button resultButton;
	private Button viewButton;
	private Button addButton;

	/**
	 * 0 is day mode (span between two dates), 1 is number mode (offset from the start date); it is
	 * set only by bindViews and modeChangeListener.
	 */
	private int calcMode = 0;
	/**
	 * 0 adds amount to the start date, 1 subtracts it; it is flipped by the add/drop button.
	 */
	private int addOrDrop = 0;

	/**
	 * The day radio shows the end-date widgets and hides the number input; any other id does the
	 * reverse. Either way calcMode is recorded so that the result and save branches match what is
	 * on screen.
	 */
	private RadioGroup.OnCheckedChangeListener modeChangeListener = new RadioGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			if (checkedId == dayModeRadio.getId()) {
				// Date mode
				// input
				titleView2.setVisibility(View.VISIBLE);
				endDateView.setVisibility(View.VISIBLE);
				endPickButton.setVisibility(View.VISIBLE);
				endTodayCheck.setVisibility(View.VISIBLE);
				// more option
				numberLayout.setVisibility(View.GONE);
				calcMode = 0;
			} else {
				// Number mode
				// input
				titleView2.setVisibility(View.GONE);
				endDateView.setVisibility(View.GONE);
				endPickButton.setVisibility(View.GONE);
				endTodayCheck.setVisibility(View.GONE);
				// more option
				numberLayout.setVisibility(View.VISIBLE);
				calcMode = 1;
			}
		}
	};

	/**
	 * Must run before any click handling, because onClick and the listener dereference these
	 * fields. The listener is attached before check() is called below, so check() fires it and
	 * sets the initial visibility.
	 */
	private void bindViews(View v) {
		startDateView = v.findViewById(R.id.datePickerTv1);
		endDateView = v.findViewById(R.id.datePickerTv2);
		titleView1 = v.findViewById(R.id.datePickerTitle1);
		titleView2 = v.findViewById(R.id.datePickerTitle2);
		startPickButton = v.findViewById(R.id.datePickerBtn1);
		endPickButton = v.findViewById(R.id.datePickerBtn2);
		startTodayCheck = v.findViewById(R.id.datePickerTodayChk1);
		endTodayCheck = v.findViewById(R.id.datePickerTodayChk2);
		modeGroup = v.findViewById(R.id.sDayOrNum);
		dayModeRadio = v.findViewById(R.id.sDay);
		numModeRadio = v.findViewById(R.id.sNum);

		resultDateView = v.findViewById(R.id.rDate);
		resultDaysView = v.findViewById(R.id.rDays);
		resultWeeksView = v.findViewById(R.id.rWeeks);
		resultMonthsView = v.findViewById(R.id.rMonths);
		resultYearsView = v.findViewById(R.id.rYears);
		numberField = v.findViewById(R.id.numberField);
		numberLayout = v.findViewById(R.id.numLayout);
		addOrDropButton = v.findViewById(R.id.aadOrDrop);
		resultButton = v.findViewById(R.id.result);
		viewButton = v.findViewById(R.id.btn_view);
		addButton = v.findViewById(R.id.btn_add);
		startDateView.setOnClickListener(this);
		endDateView.setOnClickListener(this);
		startPickButton.setOnClickListener(this);
		endPickButton.setOnClickListener(this);
		modeGroup.setOnCheckedChangeListener(modeChangeListener);
		addOrDropButton.setOnClickListener(this);
		resultButton.setOnClickListener(this);
		viewButton.setOnClickListener(this);
		addButton.setOnClickListener(this);
		startTodayCheck.setOnClickListener(this);
		endTodayCheck.setOnClickListener(this);

		// initialize
		calcMode = 0;
		addOrDrop = 0;
		startDate = Calendar.getInstance();
		endDate = Calendar.getInstance();
		modeGroup.check(dayModeRadio.getId());
		// The mode selector is hidden after day mode is checked, so the screen opens in day mode.
		modeGroup.setVisibility(View.GONE);
		startDateView.setText(DateCalcMainActivity.inputDateFormat.format(startDate.getTime()));
		endDateView.setText(DateCalcMainActivity.inputDateFormat.format(endDate.getTime()));
	}

	/**
	 * Stores the typed number in amount and returns true. Any parse failure (empty text,
	 * non-digits, or a value outside int range) shows a warning toast, clears and focuses the
	 * field, and returns false so that the caller stops. For example, "12" gives 12 and "1.5"
	 * fails.
	 */
	private boolean parseAmount() {
		try {
			amount = Integer.valueOf(numberField.getText().toString());
			return true;
		} catch (Exception e) {
			ToastUtil.show(getActivity(), R.string.datecalc_warning_type, Toast.LENGTH_SHORT);
			numberField.setText("");
			numberField.requestFocus();
			return false;
		}
	}

	/**
	 * Guards onClick against a detached fragment or a finishing activity, where getActivity() may
	 * be null or a dialog cannot be shown.
	 */
	protected boolean isHostGone() {
		if (isDetached() || getActivity() == null || getActivity().isFinishing()) {
			return true;
		}
		return false;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The cast requires the host to be DateCalcMainActivity; any other host throws
		// ClassCastException here.
		eventStore = ((DateCalcMainActivity) getActivity()).getEventStore();
	}

	@Override
	public void onClick(View view) {
		if (isHostGone()) {
			return;
		}
		if (startDateView == view || startPickButton == view) {
			// start date selection
			final DatePicker picker = new DatePicker(getActivity());
			// DatePicker months are zero-based like Calendar.MONTH, so the values pass through
			// unchanged, and OK writes them straight back.
			picker.init(startDate.get(Calendar.YEAR), startDate.get(Calendar.MONTH), startDate.get(Calendar.DAY_OF_MONTH), null);
			picker.setCalendarViewShown(false);
			new RoundCornerDialogBuilder(getActivity()).setPositiveButton(R.string.ok_btn, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// modify
					startDate.set(picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
					startDateView.setText(DateCalcMainActivity.inputDateFormat.format(startDate.getTime()));
					// setChecked does not fire the click listener, so unticking here marks the
					// date as user-picked without resetting it to today.
					startTodayCheck.setChecked(false);
				}
			}).setNegativeButton(R.string.cancel_btn, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			}).setView(picker).show();
		} else if (endDateView == view || endPickButton == view) {
			// end date selection
			final DatePicker picker = new DatePicker(getActivity());
			picker.init(endDate.get(Calendar.YEAR), endDate.get(Calendar.MONTH), endDate.get(Calendar.DAY_OF_MONTH), null);
			picker.setCalendarViewShown(false);
			new RoundCornerDialogBuilder(getActivity()).setPositiveButton(R.string.ok_btn, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// modify
					endDate.set(picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
					endDateView.setText(DateCalcMainActivity.inputDateFormat.format(endDate.getTime()));
					endTodayCheck.setChecked(false);
				}
			}).setNegativeButton(R.string.cancel_btn, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			}).setView(picker).show();
		} else if (addOrDropButton == view) {
			// add or drop selection
			if ("+".equals(addOrDropButton.getText())) {
				addOrDropButton.setText(R.string.datecalc_drop);
				addOrDrop = 1;
			} else {
				addOrDropButton.setText(R.string.datecalc_add);
				addOrDrop = 0;
			}
		} else if (view == resultButton) {
			// calculate
			if (calcMode == 0) {
				try {
					// In day mode every figure is a span from startDate to endDate, and the result
					// date shown is the end date itself.
					amount = DateMath.getDaysBetween(startDate, endDate);
					resultDateView.setText(DateCalcMainActivity.resultDateFormat.format(endDate.getTime()));
					resultDaysView.setText(NumberUtil.toThousandCommaText(amount));
					int week = DateMath.getWeeksBetween(startDate, endDate);
					int months = DateMath.getMonthsBetween(startDate, endDate);
					int years = DateMath.getYearsBetween(startDate, endDate);
					resultWeeksView.setText(NumberUtil.toThousandCommaText(week));
					resultMonthsView.setText(String.valueOf(months));
					resultYearsView.setText(String.valueOf(years));
				} catch (Exception e) {
					LogUtil.e(e);
				}
			} else {
				// In number mode a bad input returns before any result view changes.
				if (!parseAmount()) {
					return;
				}
				try {
					Date target;
					if (addOrDrop == 0) {
						target = DateMath.addDays(startDate, amount);
					} else {
						// Subtracting is done by negating amount. For example, day 10 of a month
						// with amount 5 gives day 5, while the days view still shows 5.
						target = DateMath.addDays(startDate, -amount);
					}
					resultDateView.setText(DateCalcMainActivity.resultDateFormat.format(target));
					resultDaysView.setText(NumberUtil.toThousandCommaText(amount));
					// Converted back to a Calendar because the week, month and year helpers take
					// two Calendars.
					Calendar targetCal = DateMath.toCalendar(target);
					int week = DateMath.getWeeksBetween(startDate, targetCal);
					int months = DateMath.getMonthsBetween(startDate, targetCal);
					int years = DateMath.getYearsBetween(startDate, targetCal);
					resultWeeksView.setText(NumberUtil.toThousandCommaText(week));
					resultMonthsView.setText(String.valueOf(months));
					resultYearsView.setText(String.valueOf(years));
				} catch (Exception e) {
					LogUtil.e(e);
				}
			}
		} else if (view == addButton) {
			// save
			final String startDateText;
			final String endDateText;
			final int weeks;
			final int months;
			final boolean isStartToday;
			final boolean isEndToday;
			// Saving recomputes from the current inputs rather than reusing the last shown result,
			// so it works even if Result was never pressed. A failure inside the try leaves weeks
			// and months at 0 and the end text empty.
			if (calcMode == 0) {
				int week = 0;
				int month = 0;
				String sel = "";
				try {
					amount = DateMath.getDaysBetween(startDate, endDate);
					sel = DateCalcMainActivity.resultDateFormat.format(endDate.getTime());
					week = DateMath.getWeeksBetween(startDate, endDate);
					month = DateMath.getMonthsBetween(startDate, endDate);
				} catch (Exception e) {
					LogUtil.e(e);
				}
				isStartToday = startTodayCheck.isChecked();
				isEndToday = endTodayCheck.isChecked();
				weeks = week;
				months = month;
				endDateText = sel;
			} else {
				if (!parseAmount()) {
					return;
				}
				String sel = "";
				int week = 0;
				int month = 0;
				try {
					Date target;
					if (addOrDrop == 0) {
						target = DateMath.addDays(startDate, amount);
					} else {
						target = DateMath.addDays(startDate, -amount);
					}
					sel = DateCalcMainActivity.resultDateFormat.format(target);
					Calendar targetCal = DateMath.toCalendar(target);
					week = DateMath.getWeeksBetween(startDate, targetCal);
					month = DateMath.getMonthsBetween(startDate, targetCal);
				} catch (Exception e) {
					LogUtil.e(e);
				}
				// In number mode both today flags are stored as false, whatever the check boxes
				// show.
				isStartToday = false;
				isEndToday = false;
				weeks = week;
				months = month;
				endDateText = sel;
			}
			startDateText = DateCalcMainActivity.inputDateFormat.format(startDate.getTime()); // initial selected date from user

			final LayoutInflater factory = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View inlayout = factory.inflate(R.layout.datecalc_insert_name, null);
			final TextView nameView = inlayout.findViewById(R.id.date_name);
			// The default name is the datecalc_sDay text followed by the stored count plus one;
			// with 3 saved events the suffix is 4.
			nameView.setText(new StringBuilder(getResources().getText(R.string.datecalc_sDay)).append(eventStore.getCount() + 1).toString());
			AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.datecalc_eventName).setView(inlayout);
			dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			// Dates, weeks, months and flags are captured in finals before the dialog opens, but
			// amount is read from the field only when OK is pressed.
			dialog.setPositiveButton(R.string.ok_btn, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog1, int which1) {
					final String name = nameView.getText().toString().trim();
					// A blank name closes the dialog without saving or navigating.
					if (name.length() == 0)
						return;
					// The days figure is stored as comma-formatted text with the unit string
					// appended, while weeks and months stay numeric.
					eventStore.addEvent(name, startDateText, endDateText, NumberUtil.toThousandCommaText(amount) + " " + getResources().getString(R.string.datecalc_unit), weeks, months, isStartToday, isEndToday);
					final Intent intent1 = new Intent(getActivity(), DateList2.class);
					startActivity(intent1);
				}
			});
			dialog.show();
		} else if (view == viewButton) {
			// view
			final Intent intent = new Intent(getActivity(), DateList2.class);
			startActivity(intent);
		} else if (startTodayCheck == view) {
			// Only ticking the box resets the date to now; unticking it leaves the current date as
			// it is.
			if (startTodayCheck.isChecked()) {
				startDate = Calendar.getInstance();
				startDateView.setText(DateCalcMainActivity.inputDateFormat.format(startDate.getTime()));
			}
		} else if (endTodayCheck == view) {
			if (endTodayCheck.isChecked()) {
				endDate = Calendar.getInstance();
				endDateView.setText(DateCalcMainActivity.inputDateFormat.format(endDate.getTime()));
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with no parent, so layout params from the container are not applied to the root
		// view.
		View v = inflater.inflate(R.layout.datecalc_input, null);
		bindViews(v);
		return v;
	}

}
