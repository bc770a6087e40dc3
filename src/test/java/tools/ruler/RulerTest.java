/*
 * Runs the ruler tool under Robolectric. setUp pins the ruler's own preference file at 160 px per
 * inch and centimetres, so pixel figures convert predictably (160 px = 2.54 cm). startRuler
 * launches the main screen with a chosen tutorial flag, and touch/drag feed synthetic down-move-up
 * gestures to views. Results are read back from views, from the Measurements table through
 * savedRows, and from the density preference that each calibration screen writes. The calibration
 * screens are built directly with a density extra or from the intent that the main menu starts.
 */
package tools.ruler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import cl.DensityParser;
import cl.MeasurementDatabaseHelper;
import coinsinfo.CoinsInfoParser;

import org.dalvero.zipperplus7.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import tools.ruler.tutorial.TutorialDialog;

/** The ruler on an 800 x 1280 px screen at 160 dpi: measuring, saving, and the three calibrations. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1280dp-mdpi")
public class RulerTest {
    /**
     * Both fields are refilled before every test by setUp.
     */
    private Context context;
    private SharedPreferences rulerPrefs;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The ruler keeps density and units in a separate preference file, named by a string
        // resource. The tutorial flag lives in the default shared preferences instead.
        rulerPrefs = context.getSharedPreferences(context.getString(R.string.ruler_prefs_filename), Context.MODE_PRIVATE);
        // A density of 160 makes 126 px read as 126 / 160 * 2.54 = 2.0003, shown as 2.00.
        rulerPrefs.edit().putFloat(context.getString(R.string.ruler_prefs_density), 160f)
                .putString(context.getString(R.string.ruler_prefs_units), "cm").commit();
    }

    private ActivityController<RulerMainActivity> startRuler(boolean tutorialSeen) {
        // True means the tutorial counts as already seen, so no dialog appears. False makes the
        // tutorial the latest dialog.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pref_show_ruler_tutorial", tutorialSeen).commit();
        ActivityController<RulerMainActivity> controller =
                Robolectric.buildActivity(RulerMainActivity.class, new Intent(context, RulerMainActivity.class)).setup();
        // The main looper is idled so that work the activity posts during setup has run before any
        // view is inspected.
        ShadowLooper.idleMainLooper();
        return controller;
    }

    /**
     * Every event carries the same time stamp and meta state 0, so the view sees the gesture as
     * instant.
     */
    private static void touch(View target, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        target.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * Only one MOVE is sent, so the guide jumps straight from the start point to the end point.
     */
    private static void drag(View target, float fromX, float fromY, float toX, float toY) {
        touch(target, MotionEvent.ACTION_DOWN, fromX, fromY);
        touch(target, MotionEvent.ACTION_MOVE, toX, toY);
        touch(target, MotionEvent.ACTION_UP, toX, toY);
    }

    /**
     * Each row is formatted as "id:xXyUnits", for example "1:2.00x10.16cm". The helper opens its
     * own database through the helper class and closes it, so it reads whatever the activity has
     * committed.
     */
    private ArrayList<String> savedRows() {
        ArrayList<String> rows = new ArrayList<>();
        SQLiteDatabase db = new MeasurementDatabaseHelper(context).getReadableDatabase();
        Cursor c = db.rawQuery("SELECT _id, x, y, units FROM Measurements ORDER BY _id", null);
        while (c.moveToNext()) {
            rows.add(c.getLong(0) + ":" + c.getString(1) + "x" + c.getString(2) + c.getString(3));
        }
        c.close();
        db.close();
        return rows;
    }

    /**
     * The row view is built straight from the adapter with a null convertView, so the list needs
     * no layout pass.
     */
    private static String rowText(ListView list, int position, int id) {
        ListAdapter adapter = list.getAdapter();
        return ((TextView) adapter.getView(position, null, list).findViewById(id)).getText().toString();
    }

    /** Drag the left guide to 126 px (2.00 cm at 160 dpi), save: the row is in the table and the drawer list. */
    @Test
    public void dragAndSaveListsTheMeasurement() {
        RulerMainActivity activity = startRuler(false).get();
        TutorialDialog tutorial = (TutorialDialog) ShadowDialog.getLatestDialog();
        assertTrue(tutorial.isShowing());
        tutorial.findViewById(R.id.tutorialOkBtn).performClick();
        assertFalse(tutorial.isShowing());

        RulerView ruler = activity.findViewById(R.id.main_rulerview);
        // The left guide starts at 400 px, the middle of the 800 px wide screen.
        assertEquals(400f, ruler.getLeftGuideX(), 0f);
        // The gesture is sent to the decor view and starts on the guide's current x of 400.
        drag(activity.getWindow().getDecorView(), 400, 300, 126, 300);
        assertEquals(126f, ruler.getLeftGuideX(), 0f);

        activity.findViewById(R.id.main_save_measurement_button).performClick();

        // the top guide stays at the middle: 640 px = 10.16 cm
        assertEquals("[1:2.00x10.16cm]", savedRows().toString());
        ListView list = activity.findViewById(R.id.left_drawer);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("2.00", rowText(list, 0, R.id.drawer_list_item_x));
        assertEquals("10.16", rowText(list, 0, R.id.drawer_list_item_y));
        // The units text carries a leading space.
        assertEquals(" cm", rowText(list, 0, R.id.drawer_list_item_y_units));

        // the tutorial is shown once
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_show_ruler_tutorial", false));
    }

    /** 31 saves keep the newest 30; a row's delete button removes it and the list is read again. */
    @Test
    public void keepsThirtyNewestAndDeletesOneRow() {
        RulerMainActivity activity = startRuler(true).get();
        View save = activity.findViewById(R.id.main_save_measurement_button);
        // The guides never move, so all 31 rows hold the same values and differ only in ids 1 to
        // 31.
        for (int i = 0; i < 31; i++) {
            save.performClick();
        }
        ArrayList<String> rows = savedRows();
        assertEquals(30, rows.size());
        // Id 1, the oldest, was dropped, so the lowest remaining id is 2.
        assertTrue(rows.get(0).startsWith("2:"));

        ListView list = activity.findViewById(R.id.left_drawer);
        assertEquals(30, list.getAdapter().getCount());
        // newest first: row 0 is id 31
        list.getAdapter().getView(0, null, list).findViewById(R.id.drawer_list_delete_item_button).performClick();
        rows = savedRows();
        assertEquals(29, rows.size());
        // With id 31 deleted and rows ordered by id, the last of the 29 remaining rows is id 30.
        assertTrue(rows.get(28).startsWith("30:"));
        // The list is looked up again to confirm that the adapter was reloaded after the delete.
        assertEquals(29, ((ListView) activity.findViewById(R.id.left_drawer)).getAdapter().getCount());

        activity.findViewById(R.id.clearBtn).performClick();
        assertEquals(0, savedRows().size());
    }

    /** Menu: calibrate with a card; widen the card by 50 px and OK: the ruler measures with the new density. */
    @Test
    public void cardCalibrationChangesTheRulerScale() {
        ActivityController<RulerMainActivity> ruler = startRuler(true);
        // The menu click only records the started intent, and the calibration screen is then built
        // from that intent.
        shadowOf(ruler.get()).clickMenuItem(R.id.ruler_menu_calibrate_card);
        Intent started = shadowOf(ruler.get()).getNextStartedActivity();
        assertEquals(CalibrateCreditCardActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(160f, started.getFloatExtra("ruler.app.mainactivity.EXTRA_DENSITY", 0), 0f);
        // The main screen is paused here and resumed after calibration, which is when it is
        // expected to pick up the new density.
        ruler.pause();

        CalibrateCreditCardActivity card = Robolectric.buildActivity(CalibrateCreditCardActivity.class, started).setup().get();
        ShadowLooper.idleMainLooper();
        CalibrateCreditCardView view = card.findViewById(R.id.calibrate_card_view);
        // the long side, 3.37 in at 160 dpi, is 539 px centred at 400: guides at 131 and 669
        assertEquals(160f, view.getUserSetDensity(), 0.5f);
        // The right guide moves from 669 to 719, widening the span from about 538 px to 588 px.
        drag(view, 669, 220, 719, 220);
        card.findViewById(R.id.calibrate_ok_button).performClick();
        assertTrue(card.isFinishing());
        float saved = rulerPrefs.getFloat(context.getString(R.string.ruler_prefs_density), 0);
        // 588 / 3.37 gives about 174.48 px per inch.
        assertEquals(588 / 3.37f, saved, 0.01f);

        ruler.resume();
        RulerView rulerView = ruler.get().findViewById(R.id.main_rulerview);
        assertEquals(saved, rulerView.getCurrentDensity(), 0f);
        // The horizontal reading is 400 px at the new density: 400 / 174.48 * 2.54 is about 5.82
        // cm.
        assertEquals(400 / saved * 2.54f, rulerView.getMeasuredLengthX(), 0.001f);
    }

    /** A 2 euro coin (25.75 mm) drawn at 160 dpi, the circle widened by 20 px: OK saves the matching density. */
    @Test
    public void coinCalibrationSavesTheDensityOfTheMatchedCoin() {
        Intent intent = new Intent(context, CalibrateCoinActivity.class).putExtra("ruler.app.mainactivity.EXTRA_DENSITY", 160f);
        CalibrateCoinActivity activity = Robolectric.buildActivity(CalibrateCoinActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        Spinner currencies = activity.findViewById(R.id.currency_spinner);
        // Index 1 is expected to be the euro, matching the parser order checked in the last test.
        assertEquals("US dollar", currencies.getSelectedItem());
        currencies.setSelection(1);
        ShadowLooper.idleMainLooper();
        Spinner coins = activity.findViewById(R.id.coin_spinner);
        assertEquals(8, coins.getCount());
        coins.setSelection(7);
        ShadowLooper.idleMainLooper();
        assertEquals("2 euro", coins.getSelectedItem());

        CalibrateCoinView coin = activity.findViewById(R.id.calibrate_coin_view);
        assertEquals(160f, coin.getUserDensity(), 0.01f);
        // 160 * 25.75 / 25.4 / 2 gives a radius of about 81.10 px.
        float radius = 160f * 25.75f / 25.4f / 2;
        // This point is the corner of the circle's bounding square. Dragging it 20 px on each axis
        // is expected to widen the diameter by 20 px.
        float cornerX = coin.getWidth() / 2 + radius, cornerY = coin.getHeight() / 2 + radius;
        drag(coin, cornerX, cornerY, cornerX + 20, cornerY + 20);
        activity.findViewById(R.id.calibrate_coin_ok_button).performClick();

        assertTrue(activity.isFinishing());
        // (162.20 + 20) / 25.75 * 25.4 gives about 179.72 px per inch.
        assertEquals((2 * radius + 20) / 25.75f * 25.4f,
                rulerPrefs.getFloat(context.getString(R.string.ruler_prefs_density), 0), 0.05f);
    }

    /** Millimetres are calibrated over 5 cm ticks; moving the right guide 100 px out and OK saves span / 5 cm. */
    @Test
    public void tickCalibrationOfMillimetresUsesCentimetres() {
        Intent intent = new Intent(context, CalibrateActivity.class)
                .putExtra("ruler.app.mainactivity.EXTRA_DENSITY", 160f).putExtra("ruler.app.mainactivity.EXTRA_UNITS", "mm");
        CalibrateActivity activity = Robolectric.buildActivity(CalibrateActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        // Because the units are millimetres, the instructions ask for a 5 cm span.
        assertTrue(((TextView) activity.findViewById(R.id.calibrate_instructions_textview)).getText().toString()
                .contains("5 centimeters"));
        RulerCalibrateView ticks = activity.findViewById(R.id.calibrate_ticks);
        assertEquals(160f, ticks.getUserSetDensity(), 0.1f);
        // 160 * 5 / 2.54 gives a span of about 314.96 px, centred on 400, so the right guide sits
        // near 557.48 px. After the 100 px move the expected density is 414.96 / 5 * 2.54, about
        // 210.8.
        float span = 160f * 5 / 2.54f, right = 400 + span / 2;
        drag(ticks, right, 60, right + 100, 60);
        activity.findViewById(R.id.calibrate_ok_button).performClick();
        assertEquals((span + 100) / 5 * 2.54f, rulerPrefs.getFloat(context.getString(R.string.ruler_prefs_density), 0), 0.1f);
    }

    /** The raw tables parse (currencies in the order the coin screen's defaults count on); broken XML throws. */
    @Test
    public void parsersReadTheRawTablesAndRejectBrokenXml() throws Exception {
        // The result is a nested LinkedHashMap, so the key order is the order in the file.
        LinkedHashMap<String, LinkedHashMap<String, Float>> coins =
                new CoinsInfoParser().parse(context.getResources().openRawResource(R.raw.ruler_coins_info));
        assertEquals("[currency_usd, currency_eur, currency_gbp, currency_cad, currency_aud, currency_krw, currency_jpy]",
                coins.keySet().toString());
        assertEquals(24.26f, coins.get("currency_usd").get("coin_usd_25_cents"), 0f);
        HashMap<String, Integer> densities = new DensityParser().parse(context.getResources().openRawResource(R.raw.ruler_default_density));
        assertEquals(Integer.valueOf(445), densities.get("hammerhead"));

        // The first coin has no diameter attribute. The second has an unquoted attribute value,
        // which is not well-formed XML.
        String[] broken = {"<currencies><currency name=\"a\"><coin name=\"b\"/></currency></currencies>",
                "<currencies><currency name=\"a\"><coin name=b diameter=\"20\"/></currency></currencies>"};
        for (String xml : broken) {
            try {
                new CoinsInfoParser().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
                // fail() throws an AssertionError, which is an Error, so the catch(Exception)
                // below does not swallow it.
                fail(xml);
            } catch (Exception expected) {
            }
        }
        try {
            // The device entry carries no density value.
            new DensityParser().parse(new ByteArrayInputStream("<densities><device name=\"x\"/></densities>".getBytes(StandardCharsets.UTF_8)));
            fail();
        } catch (Exception expected) {
        }

        // a device not in the table takes the display's xdpi as its default density
        RulerMainActivity activity = startRuler(true).get();
        shadowOf(activity).clickMenuItem(R.id.ruler_menu_calibrate_default);
        // The comparison uses a zero delta, so the saved value must equal xdpi exactly.
        assertEquals(context.getResources().getDisplayMetrics().xdpi,
                rulerPrefs.getFloat(context.getString(R.string.ruler_prefs_density), 0), 0f);
    }
}
