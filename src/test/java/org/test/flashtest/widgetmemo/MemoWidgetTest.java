/*
 * Each test either places a widget through ShadowAppWidgetManager or writes records straight into
 * MemoDataStore and the "history" shared preferences, then drives the editor, list, viewer or
 * preference activity and reads back the widget's drawn views, the stores or an exported file.
 * History values are comma-separated fields whose third decides the (M) or (D) row prefix and
 * whose second is a creation time in milliseconds that orders the list. setUp makes background
 * tasks run inline and leaves the 2x2 provider as the only registered widget receiver, so
 * broadcasts and updates land in one provider and getViewFor reflects its latest draw.
 */
package org.test.flashtest.widgetmemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;


import memodata.MemoData;
import memodata.MemoDataStore;

import org.dalvero.zipperplus7.R;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

/**
 * The memo and D-day widgets: editing in the settings host, the widget the provider draws, the
 * list of widgets with delete and export, the D-day viewer and the widget size switches.
 */
@RunWith(RobolectricTestRunner.class)
public class MemoWidgetTest {
    /**
     * Holds the export target file, deleted after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set in setUp for each test; shadowWidgets is the handle used to create, bind and read
     * widgets.
     */
    private Application app;
    private AppWidgetManager widgetManager;
    private ShadowAppWidgetManager shadowWidgets;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        widgetManager = AppWidgetManager.getInstance(app);
        shadowWidgets = shadowOf(widgetManager);
        // Views are inflated afresh on every update, so getViewFor shows only what the latest
        // update drew.
        shadowWidgets.setAlwaysRecreateViewsDuringUpdate(true);
        // background tasks (export) run at once; their results still come through the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Android hands an update broadcast addressed to one provider to that provider alone; the
        // test host hands it to every widget receiver of the manifest, so only the 2x2 one stays.
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
            // Every registered receiver other than the 2x2 provider is removed, so a single
            // broadcast redraws a widget once.
            if (!(receiver.getBroadcastReceiver() instanceof MemoWidgetProvider2x2)) {
                app.unregisterReceiver(receiver.getBroadcastReceiver());
            }
        }
    }

    /** A widget placed on the home screen, drawn once by its provider as the launcher would. */
    private int placeWidget() {
        // createWidget returns a new id and has the provider draw it; with no record stored the
        // widget shows the default "Zipper\nMemo".
        return shadowWidgets.createWidget(MemoWidgetProvider2x2.class, R.layout.widget_v_2x2);
    }

    private Activity openEditor(int widgetId, int widgetType) {
        // Size type 2 matches the records saveRecord writes; widget type 2 opens the D-day fields
        // used below, while types 0 and 1 open the memo input.
        Intent intent = new Intent(app, MemoWidgetSettingFragAct.class).putExtra("INTENT_WIDGET_ID", widgetId)
                .putExtra("INTENT_SIZE_TYPE", 2).putExtra("INTENT_WIDGET_TYPE", widgetType);
        return Robolectric.buildActivity(MemoWidgetSettingFragAct.class, intent).setup().get();
    }

    private static void idle() {
        // Runs all main-looper work already queued, including results of inline background tasks.
        ShadowLooper.idleMainLooper();
    }

    private String widgetText(int widgetId, int textId) {
        // Reads the view hierarchy the shadow holds for the widget's last update, not a live
        // home-screen view.
        return ((TextView) shadowWidgets.getViewFor(widgetId).findViewById(textId)).getText().toString();
    }

    private static void clickPositive() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static Date daysFromToday(int days) {
        // Adds whole calendar days to now, keeping the time of day; a negative count moves into
        // the past and 0 gives today.
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(System.currentTimeMillis()));
        cal.add(Calendar.DATE, days);
        return cal.getTime();
    }

    private static void saveRecord(int widgetId, int widgetType, String title, String text, Date ddayDate, int displayType) {
        // ddayDate may be null, which the label test uses for a D-day with no date.
        MemoData data = new MemoData();
        data.widgetId = widgetId;
        data.sizeType = 2;
        data.widgetType = widgetType;
        data.title = title;
        data.memoText = text;
        data.ddayDate = ddayDate;
        data.displayType = displayType;
        new MemoDataStore(RuntimeEnvironment.getApplication()).save(data);
    }

    private void putHistory(int widgetId, String value) {
        // commit writes synchronously, so a list activity built right after reads the entry.
        app.getSharedPreferences("history", Context.MODE_PRIVATE).edit().putString(String.valueOf(widgetId), value).commit();
    }

    private ListView openList() {
        Activity list = Robolectric.buildActivity(MemoWidgetMainAct.class).setup().get();
        return list.findViewById(R.id.widgetList);
    }

    private static String rowText(ListView listView, int row, int viewId) {
        // Adapter positions count header rows first, so row 0 here is the first data row.
        View rowView = listView.getAdapter().getView(row + listView.getHeaderViewsCount(), null, listView);
        return ((TextView) rowView.findViewById(viewId)).getText().toString();
    }

    /** Typing a memo and a text colour and pressing OK: the widget shows them, and so does the list. */
    @Test
    public void editedMemoShowsOnWidgetAndInList() {
        int id = placeWidget();
        assertEquals("Zipper\nMemo", widgetText(id, R.id.center_text));

        Activity editor = openEditor(id, 0);
        ((EditText) editor.findViewById(R.id.inputEdit)).setText("Buy milk");
        // The colour picker applies typed hex on the Done editor action; clicking the new-colour
        // panel confirms it.
        editor.findViewById(R.id.textColorValueView).performClick();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText hex = picker.findViewById(R.id.hex_val);
        // ARGB text: FF alpha and 336699 RGB, which the widget must report as 0xFF336699.
        hex.setText("#FF336699");
        hex.onEditorAction(EditorInfo.IME_ACTION_DONE);
        picker.findViewById(R.id.new_color_panel).performClick();
        // OK saves, redraws the widget and finishes the editor with RESULT_OK.
        editor.findViewById(R.id.okBtn).performClick();
        idle();

        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        TextView shown = shadowWidgets.getViewFor(id).findViewById(R.id.center_text);
        assertEquals("Buy milk", shown.getText().toString());
        assertEquals(0xFF336699, shown.getCurrentTextColor());

        ListView listView = openList();
        // Header rows are subtracted to count only widget rows.
        assertEquals(1, listView.getAdapter().getCount() - listView.getHeaderViewsCount());
        // Memo rows are prefixed "(M)" before their text.
        assertEquals("(M) Buy milk", rowText(listView, 0, R.id.contentTv));
    }

    /** A D-day set 100 days ahead in the D-day editor makes the widget read "D-100". */
    @Test
    public void ddayHundredDaysAheadReadsDMinus100() {
        int id = placeWidget();
        Activity editor = openEditor(id, 2);
        ((EditText) editor.findViewById(R.id.ddayTitleEdit)).setText("Trip");
        editor.findViewById(R.id.ddayDateValueBtn).performClick();
        // The picker gets the calendar date 100 days ahead; confirming it stores that date in the
        // editor.
        Calendar target = Calendar.getInstance();
        target.setTime(daysFromToday(100));
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(target.get(Calendar.YEAR), target.get(Calendar.MONTH), target.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        editor.findViewById(R.id.okBtn).performClick();
        idle();

        // A D-day widget shows its title, a line break, then the days remaining as "D-100".
        assertEquals("Trip\nD-100", widgetText(id, R.id.center_text));
        assertEquals(2, new MemoDataStore(app).load(id).widgetType);
        // The history entry for the widget is written too and ends with type 2 and the title.
        assertTrue(app.getSharedPreferences("history", Context.MODE_PRIVATE).getString(String.valueOf(id), "").endsWith(",2,Trip"));
    }

    /** The D-day label follows the date: a past date counts up, the day itself says D-Day, type 2 counts days. */
    @Test
    public void widgetLabelsDdayByDateAndDisplayType() {
        // Four D-day records: 3 days past, today, 9 days past with display type 2, and no date.
        saveRecord(41, 2, "Past", "", daysFromToday(-3), 1);
        saveRecord(42, 2, "Now", "", daysFromToday(0), 1);
        saveRecord(43, 2, "Count", "", daysFromToday(-9), 2);
        saveRecord(44, 2, "NoDate", "", null, 1);
        MemoWidgetProvider2x2 provider = new MemoWidgetProvider2x2();
        for (int id = 41; id <= 44; id++) {
            // Each id is bound to the 2x2 provider so the manager accepts updates drawn for it.
            shadowWidgets.bindAppWidgetId(id, new ComponentName(app, MemoWidgetProvider2x2.class));
        }
        // onUpdate is called directly, without a broadcast, for all four ids at once.
        provider.onUpdate(app, widgetManager, new int[]{41, 42, 43, 44});

        // A past date counts up as D+3, today reads D-Day, display type 2 nine days past reads Day
        // 9, and a missing date leaves the title alone.
        assertEquals("Past\nD+3", widgetText(41, R.id.center_text));
        assertEquals("Now\nD-Day", widgetText(42, R.id.center_text));
        assertEquals("Count\nDay 9", widgetText(43, R.id.center_text));
        assertEquals("NoDate", widgetText(44, R.id.center_text));
    }

    /** A clock change makes the provider draw its D-day widgets again with the new day count. */
    @Test
    public void timeChangeRedrawsDdayWidgets() {
        int id = placeWidget();
        // The record is written after the widget was drawn, so the widget still shows the default
        // until something redraws it.
        saveRecord(id, 2, "Trip", "", daysFromToday(5), 1);
        assertEquals("Zipper\nMemo", widgetText(id, R.id.center_text));

        // The time-changed broadcast reaches the 2x2 provider, the only receiver left, which
        // redraws from the stored record: 5 days ahead reads D-5.
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        idle();
        assertEquals("Trip\nD-5", widgetText(id, R.id.center_text));
    }

    /** Saving a memo over a D-day asks first; once accepted the record is a memo and the widget shows the text. */
    @Test
    public void memoOverDdayAsksThenTurnsRecordIntoMemo() {
        saveRecord(51, 2, "Trip", "", daysFromToday(10), 1);
        shadowWidgets.bindAppWidgetId(51, new ComponentName(app, MemoWidgetProvider2x2.class));
        Activity editor = openEditor(51, 1);
        ((EditText) editor.findViewById(R.id.inputEdit)).setText("Call mum");
        // With a D-day stored, OK does not finish the editor; it opens a confirmation dialog
        // first.
        editor.findViewById(R.id.okBtn).performClick();
        assertFalse(editor.isFinishing());
        // Confirming rewrites the record as type 1, draws the memo text on widget 51 and finishes
        // the editor.
        clickPositive();

        assertEquals(1, new MemoDataStore(app).load(51).widgetType);
        assertEquals("Call mum", widgetText(51, R.id.center_text));
        assertTrue(editor.isFinishing());
    }

    /** The list deletes a widget only after asking, and forgets it in every store. */
    @Test
    public void deleteAsksThenClearsRowAndStores() {
        saveRecord(61, 1, "", "Keep", null, 1);
        saveRecord(62, 1, "", "Drop", null, 1);
        // Creation times 1000 and 2000 put Keep at row 0 and Drop at row 1.
        putHistory(61, "2,1000,1,Keep");
        putHistory(62, "2,2000,1,Drop");
        ListView listView = openList();
        assertEquals("(M) Drop", rowText(listView, 1, R.id.contentTv));

        // The delete button on Drop's row asks first; the negative button leaves the record in
        // place.
        listView.getAdapter().getView(1 + listView.getHeaderViewsCount(), null, listView).findViewById(R.id.deleteBtn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertNotNull(new MemoDataStore(app).load(62));

        listView.getAdapter().getView(1 + listView.getHeaderViewsCount(), null, listView).findViewById(R.id.deleteBtn).performClick();
        // Confirming removes the row, the MemoDataStore record and the "62" history key.
        clickPositive();
        assertEquals(1, listView.getAdapter().getCount() - listView.getHeaderViewsCount());
        assertEquals("(M) Keep", rowText(listView, 0, R.id.contentTv));
        assertNull(new MemoDataStore(app).load(62));
        assertFalse(app.getSharedPreferences("history", Context.MODE_PRIVATE).contains("62"));
    }

    /** History entries come in creation order; entries with too few or unreadable fields are left out. */
    @Test
    public void listSkipsUnreadableHistoryAndSortsByCreation() {
        Calendar created = Calendar.getInstance();
        created.set(2026, Calendar.JANUARY, 15, 12, 0, 0);
        // 71 is created one second after 72, so 72 (third field 1) comes first as (M) and 71
        // (third field 2) second as (D).
        putHistory(71, "2," + (created.getTimeInMillis() + 1000) + ",2,Later");
        putHistory(72, "1," + created.getTimeInMillis() + ",1,Earlier");
        // Skipped entries: 73 has only two fields, 74 has a non-numeric first field, and the key
        // "notanid" is not a number.
        putHistory(73, "2,5000");
        putHistory(74, "x,4000,1,Broken");
        app.getSharedPreferences("history", Context.MODE_PRIVATE).edit().putString("notanid", "2,1,1,Bad").commit();
        ListView listView = openList();

        assertEquals(2, listView.getAdapter().getCount() - listView.getHeaderViewsCount());
        assertEquals("(M) Earlier", rowText(listView, 0, R.id.contentTv));
        assertEquals("(D) Later", rowText(listView, 1, R.id.contentTv));
        // The date column formats the creation milliseconds as year/month/day.
        assertEquals("2026/01/15", rowText(listView, 0, R.id.dateTv));
    }

    /** The export button writes every row, marked (M) or (D), into the file chosen in the save dialog. */
    @Test
    public void exportWritesOneLinePerWidget() throws Exception {
        // Third fields 1 and 2 give "(M)" and "(D)"; creation times 1000 then 2000 set the export
        // order.
        putHistory(81, "2,1000,1,Buy milk");
        putHistory(82, "1,2000,2,Trip");
        Activity list = Robolectric.buildActivity(MemoWidgetMainAct.class).setup().get();
        File out = new File(tmp.getRoot(), "memos.txt");

        // The floating button opens a save dialog whose content view is the path EditText.
        list.findViewById(R.id.fab).performClick();
        AlertDialog save = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(save).getView()).setText(out.getAbsolutePath());
        save.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Export runs inline under the overridden executor; idling delivers its main-thread result
        // before the file is read.
        idle();

        // One line per widget in list order, written as UTF-8.
        assertEquals(Arrays.asList("(M) Buy milk", "(D) Trip"), Files.readAllLines(out.toPath(), StandardCharsets.UTF_8));
    }

    /** The viewer shows the distance to the D-day and its milestones; the switch button counts days instead. */
    @Test
    public void ddayViewerListsMilestonesInBothModes() {
        Date dday = daysFromToday(100);
        saveRecord(91, 2, "Trip", "", dday, 1);
        Intent intent = new Intent(app, MemoWidgetDDayViewAct.class).putExtra("INTENT_WIDGET_ID", 91).putExtra("INTENT_SIZE_TYPE", 2);
        // The viewer reads record 91 by the INTENT_WIDGET_ID extra; the idle lets its list fill.
        Activity viewer = Robolectric.buildActivity(MemoWidgetDDayViewAct.class, intent).setup().get();
        idle();

        assertEquals("Trip", ((TextView) viewer.findViewById(R.id.ddayTitleTv)).getText().toString());
        assertEquals("D-100", ((TextView) viewer.findViewById(R.id.diffDayTv)).getText().toString());
        ListView days = viewer.findViewById(R.id.dayListView);
        String dateText = new java.text.SimpleDateFormat("yyyy/MM/dd").format(dday);
        int ddayRow = -1;
        // Finds the row captioned D-Day; with several matches the last one found is kept.
        for (int i = 0; i < days.getAdapter().getCount(); i++) {
            if ("D-Day".equals(rowText(days, i, R.id.captionTv))) {
                ddayRow = i;
            }
        }
        // In the default mode the list starts 400 days before the D-day, and the row after the
        // D-Day row is Day 100.
        assertEquals("400 days before", rowText(days, 0, R.id.captionTv));
        assertEquals(dateText, rowText(days, ddayRow, R.id.dateTv));
        assertEquals("Day 100", rowText(days, ddayRow + 1, R.id.captionTv));

        // After the switch the list starts at the D-day itself, captioned Anniversary with the
        // same date, and Day 100 follows directly.
        viewer.findViewById(R.id.switchViewBtn).performClick();
        idle();
        assertEquals("Anniversary", rowText(days, 0, R.id.captionTv));
        assertEquals(dateText, rowText(days, 0, R.id.dateTv));
        assertEquals("Day 100", rowText(days, 1, R.id.captionTv));
    }

    /** Unchecking a memo widget size and confirming turns its provider component off. */
    @Test
    public void preferenceSwitchesSizeOff() {
        // A 2x1 provider is registered as installed, with the app's own application info, so the
        // preference screen lists it as the first row.
        AppWidgetProviderInfo installed = new AppWidgetProviderInfo();
        installed.provider = new ComponentName(app, MemoWidgetProvider2x1.class);
        installed.providerInfo = new ActivityInfo();
        installed.providerInfo.applicationInfo = app.getApplicationInfo();
        shadowWidgets.addInstalledProvider(installed);
        Activity prefs = Robolectric.buildActivity(MemoWidgetPreferenceAct.class).setup().get();
        LinearLayout rows = prefs.findViewById(R.id.widgetListLayout);
        CheckBox first = (CheckBox) rows.getChildAt(0);
        // Installed sizes start checked; the click unchecks the row before OK and the confirmation
        // dialog.
        assertTrue(first.isChecked());
        first.performClick();
        prefs.findViewById(R.id.okBtn).performClick();
        clickPositive();

        PackageManager pm = app.getPackageManager();
        // Only the unchecked size is disabled; the 2x2 provider stays in its default state.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                pm.getComponentEnabledSetting(new ComponentName(app, MemoWidgetProvider2x1.class)));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
                pm.getComponentEnabledSetting(new ComponentName(app, MemoWidgetProvider2x2.class)));
    }
}
