/*
 * Tests the date calculator's two pages and its saved-event list under Robolectric. setUp starts
 * DateCalcMainActivity, idles the main looper so its fragments attach, and keeps the root view of
 * the DateCalcFragment page (days between two dates) and of the DateCalcFragment2 page (a date
 * plus or minus a count). Tests pick dates through the real picker dialog with pickDate, press the
 * result button and read the result fields as text. Saving goes through a name dialog, after which
 * the activity is expected to start DateList2, which the tests build from that same intent to read
 * the stored row.
 */
package org.test.flashtest.datecalculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.datecalc.DateCalcFragment;
import app.datecalc.DateCalcFragment2;

import org.dalvero.zipperplus7.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The date calculator: days between two dates, a date plus or minus a number of days, and the
 * saved events.
 */
@RunWith(RobolectricTestRunner.class)
public class DateCalcTest {
    /**
     * Recreated before every test, so each test starts with fresh pages and no saved state in the
     * views.
     */
    private DateCalcMainActivity screen;
    private View daysPage;
    private View numberPage;

    @Before
    public void setUp() {
        screen = Robolectric.buildActivity(DateCalcMainActivity.class).setup().get();
        // Fragment transactions are posted to the main looper, so the pages only exist after this
        // idle.
        ShadowLooper.idleMainLooper();
        // Pages are found by fragment type rather than position, so the fragment order does not
        // matter.
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (f instanceof DateCalcFragment) {
                daysPage = f.getView();
            } else if (f instanceof DateCalcFragment2) {
                numberPage = f.getView();
            }
        }
    }

    /** Taps a date and picks year, month (1-12) and day in the picker dialog. */
    private static void pickDate(View page, int dateViewId, int year, int month, int day) {
        page.findViewById(dateViewId).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((DatePicker) shadowOf(dialog).getView()).updateDate(year, month - 1, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The picked date reaches the page's text view only after the posted work has run.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Reads a view's text on a page as a plain String for comparison.
     */
    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /** 2026-01-01 to 2026-03-01 is 59 days, 8 weeks, 2 months; saving it lists it as an event. */
    @Test
    public void daysBetweenTwoDatesAndSavedEvent() {
        pickDate(daysPage, R.id.datePickerTv1, 2026, 1, 1);
        pickDate(daysPage, R.id.datePickerTv2, 2026, 3, 1);
        daysPage.findViewById(R.id.result).performClick();
        // 31 days of January plus 28 of a non-leap February give 59, and 59 / 7 rounds down to 8
        // whole weeks.
        assertEquals("59", text(daysPage, R.id.rDays));
        assertEquals("8", text(daysPage, R.id.rWeeks));
        assertEquals("2", text(daysPage, R.id.rMonths));
        assertEquals("0", text(daysPage, R.id.rYears));
        // The result date field shows the end date in year/month/day form with slashes.
        assertEquals("2026/03/01", text(daysPage, R.id.rDate));

        daysPage.findViewById(R.id.btn_add).performClick();
        AlertDialog nameDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The name field is prefilled with a numbered default name.
        assertEquals("Event 1", ((EditText) nameDialog.findViewById(R.id.date_name)).getText().toString());
        nameDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(DateList2.class.getName(), next.getComponent().getClassName());

        DateList2 list = Robolectric.buildActivity(DateList2.class, next).setup().get();
        ListView events = list.findViewById(R.id.eventList);
        assertEquals(1, events.getAdapter().getCount());
        String row = (String) events.getAdapter().getItem(0);
        // A saved row holds the name, a line break, the start date, then "~" and the end date, and
        // ends with the day count.
        assertTrue(row, row.startsWith("Event 1\n2026/01/01") && row.contains("~ 2026/03/01") && row.endsWith("59 days"));
    }

    /** Months and years count whole months only, and run negative when the end comes first. */
    @Test
    public void spansCountWholeMonthsBothWays() {
        pickDate(daysPage, R.id.datePickerTv1, 2024, 2, 29);
        pickDate(daysPage, R.id.datePickerTv2, 2025, 2, 28);
        daysPage.findViewById(R.id.result).performClick();
        // From a leap day to the 28th of the next year's February is 365 days, but the end day 28
        // is below the start day 29, so the twelfth month is incomplete and months stay at 11 and
        // years at 0.
        assertEquals("365", text(daysPage, R.id.rDays));
        assertEquals("11", text(daysPage, R.id.rMonths));
        assertEquals("0", text(daysPage, R.id.rYears));

        pickDate(daysPage, R.id.datePickerTv2, 2023, 1, 31);
        daysPage.findViewById(R.id.result).performClick();
        // With the end 394 days before the start every field turns negative; a 31st end day falls
        // short of 13 whole months to a 29th, so months are -12 and years -1.
        assertEquals("-394", text(daysPage, R.id.rDays));
        assertEquals("-12", text(daysPage, R.id.rMonths));
        assertEquals("-1", text(daysPage, R.id.rYears));
    }

    /** 2026-12-18 plus 30 days is 2027-01-17; the toggle turns it into minus 30 days. */
    @Test
    public void datePlusAndMinusDays() {
        // The second page adds a number of days to one picked date, here across a year boundary.
        pickDate(numberPage, R.id.datePickerTv1, 2026, 12, 18);
        ((EditText) numberPage.findViewById(R.id.numberField)).setText("30");
        numberPage.findViewById(R.id.result).performClick();
        assertEquals("2027/01/17", text(numberPage, R.id.rDate));
        assertEquals("30", text(numberPage, R.id.rDays));
        // 30 days is 4 whole weeks and less than one whole month.
        assertEquals("4", text(numberPage, R.id.rWeeks));
        assertEquals("0", text(numberPage, R.id.rMonths));

        numberPage.findViewById(R.id.aadOrDrop).performClick();
        // The toggle's own label changes to "-" to show subtraction is active.
        assertEquals("-", text(numberPage, R.id.aadOrDrop));
        numberPage.findViewById(R.id.result).performClick();
        assertEquals("2026/11/18", text(numberPage, R.id.rDate));
    }

    /** Saving 2026-12-18 minus 30 days stores a count of -30 with the earlier date. */
    @Test
    public void savedSubtractionKeepsItsSign() {
        pickDate(numberPage, R.id.datePickerTv1, 2026, 12, 18);
        ((EditText) numberPage.findViewById(R.id.numberField)).setText("30");
        numberPage.findViewById(R.id.aadOrDrop).performClick();
        numberPage.findViewById(R.id.btn_add).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(screen).getNextStartedActivity();
        DateList2 list = Robolectric.buildActivity(DateList2.class, next).setup().get();
        String row = (String) ((ListView) list.findViewById(R.id.eventList)).getAdapter().getItem(0);
        // The stored count carries the minus sign and is followed by the unit string from
        // resources.
        assertTrue(row, row.contains("~ 2026/11/18") && row.endsWith("-30" + screen.getString(R.string.datecalc_unit)));
    }

    /** A day count that is not a whole number is refused with a warning and the field is cleared. */
    @Test
    public void badDayCountIsRefused() {
        ((EditText) numberPage.findViewById(R.id.numberField)).setText("1.5");
        // The day count must parse as a whole number; 1.5 is rejected before any date is computed.
        numberPage.findViewById(R.id.result).performClick();
        assertEquals(screen.getString(R.string.datecalc_warning_type), ShadowToast.getTextOfLatestToast());
        assertEquals("", text(numberPage, R.id.numberField));
        // No result date is shown when the count is refused.
        assertEquals("", text(numberPage, R.id.rDate));
    }
}
