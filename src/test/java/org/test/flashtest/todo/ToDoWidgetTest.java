/*
 * Drives the to-do widget settings activity under Robolectric against a note database seeded with
 * three notes, covering delete, export and the widget-size switches. Each test opens the screen
 * through openSettings, which advances the main looper by 200 ms so the delayed pager setup and
 * note loading have run before views are read. Dialogs are answered through clickPositive, which
 * clicks the newest AlertDialog's positive button and then drains the main looper so follow-up
 * work lands before the asserts. The widget manager shadow and the database are shared state:
 * tests place widgets on the shadow, act on the screen, then read both back.
 */
package org.test.flashtest.todo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.todo.ToDoSizesConfigFragment;
import database.NoteDatabase;
import model.TextItem;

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
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.test.flashtest.todo.activities.ToDoWidgetConfigTab2;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The to-do widget settings screen: the note list with delete and export, the widgets that show
 * the notes, and the size switches.
 */
@RunWith(RobolectricTestRunner.class)
public class ToDoWidgetTest {
    /**
     * A fresh folder per test, used as the export target so written files do not outlive the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private ShadowAppWidgetManager shadowWidgets;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Shadow of the app's widget manager; tests create placed widgets on it and read back the
        // views the providers pushed to them.
        shadowWidgets = shadowOf(AppWidgetManager.getInstance(app));
        // Makes each widget update rebuild its views, so getViewFor after a delete shows the new
        // note text instead of the first rendering.
        shadowWidgets.setAlwaysRecreateViewsDuringUpdate(true);
        // Runs AsyncTask work on the calling thread, so background work the screen starts finishes
        // inside the click rather than on a pool the test cannot wait for.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // notes as the note editor of the larger program writes them
        NoteDatabase db = new NoteDatabase(app);
        // Three notes in insertion order; the tests rely on this order, e.g. list position 1 is
        // "Call mum".
        for (String text : new String[]{"Buy milk", "Call mum", "Pay rent"}) {
            ContentValues values = new ContentValues();
            values.put("text", text);
            db.getWritableDatabase().insert(NoteDatabase.TABLE, null, values);
        }
    }

    /** Starts the screen and lets its delayed start (pager and note loading) run. */
    private ToDoWidgetConfigTab2 openSettings() {
        ToDoWidgetConfigTab2 screen = Robolectric.buildActivity(ToDoWidgetConfigTab2.class).setup().get();
        // Advances the main looper clock by 200 ms so the posted and delayed start-up messages run
        // before the caller reads the list or the fragments.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        return screen;
    }

    private static View row(ListView list, int position) {
        // Builds a new row view from the adapter with no recycled view, so the row reflects the
        // adapter's data at call time and carries the click listeners the adapter attaches.
        return list.getAdapter().getView(position, null, list);
    }

    private static ArrayList<String> noteTexts(NoteDatabase db) {
        ArrayList<String> texts = new ArrayList<>();
        // Reads the database directly rather than the list, so the assert checks what was stored,
        // in loadAll's order.
        for (TextItem item : db.loadAll()) {
            texts.add(item.text);
        }
        return texts;
    }

    /** The button with the given label (the sizes page renumbers its save button's id). */
    private static Button findButton(View view, String label) {
        // Depth-first search: the view itself is checked before its children, the first match in
        // child order is returned, and null comes back when nothing matches.
        if (view instanceof Button && label.equals(((Button) view).getText().toString())) {
            return (Button) view;
        }
        // The instanceof test in the loop condition ends the loop at once for leaf views, so they
        // return null without being cast.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Button found = findButton(((ViewGroup) view).getChildAt(i), label);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void clickPositive() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Drains the main-thread work the click posted, such as the delete or save that continues
        // once the dialog is accepted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Deleting a note asks first, then removes it from the database, the list and the placed widgets. */
    @Test
    public void deleteNoteRemovesItEverywhere() {
        // Places a 3x3 widget before the screen opens; its text is each note after a bullet,
        // joined by newlines, e.g. "• Buy milk\n• Call mum\n• Pay rent".
        int widgetId = shadowWidgets.createWidget(ToDoWidget3x3.class, R.layout.todo_widget);
        TextView widgetText = shadowWidgets.getViewFor(widgetId).findViewById(R.id.todoNotesTv);
        assertEquals("\u2022 Buy milk\n\u2022 Call mum\n\u2022 Pay rent", widgetText.getText().toString());

        ToDoWidgetConfigTab2 screen = openSettings();
        ListView notes = screen.findViewById(R.id.noteLv);
        assertEquals(3, notes.getAdapter().getCount());
        assertEquals("Call mum", ((TextView) row(notes, 1).findViewById(R.id.noteContentTv)).getText().toString());

        // Presses delete on row 1, "Call mum"; the confirmation it opens is the latest dialog,
        // which clickPositive accepts.
        row(notes, 1).findViewById(R.id.deleteBtn).performClick();
        clickPositive();

        assertEquals(Arrays.asList("Buy milk", "Pay rent"), noteTexts(new NoteDatabase(app)));
        assertEquals(2, notes.getAdapter().getCount());
        // The view is fetched again because views are recreated on every update, so the earlier
        // TextView belongs to the old rendering.
        widgetText = shadowWidgets.getViewFor(widgetId).findViewById(R.id.todoNotesTv);
        assertEquals("\u2022 Buy milk\n\u2022 Pay rent", widgetText.getText().toString());
    }

    /** The export button writes the notes, one a line, into the file chosen in the save dialog. */
    @Test
    public void exportWritesTheNotes() throws Exception {
        ToDoWidgetConfigTab2 screen = openSettings();
        File out = new File(tmp.getRoot(), "todo.txt");
        // The export button opens a save dialog whose whole custom view is the path EditText,
        // hence the cast of shadowOf(save).getView().
        screen.findViewById(R.id.fab).performClick();
        AlertDialog save = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(save).getView()).setText(out.getAbsolutePath());
        clickPositive();

        // Exact line list: one note per line in database order, read back as UTF-8.
        assertEquals(Arrays.asList("Buy milk", "Call mum", "Pay rent"), Files.readAllLines(out.toPath(), StandardCharsets.UTF_8));
    }

    /**
     * Unchecking a size with a placed widget warns with the count; saving turns only the changed
     * providers off or on.
     */
    @Test
    public void sizesPageWarnsAndSwitchesProviders() {
        // Registers 1x1 as an installed provider, and the widget created next gives it one placed
        // instance for the sizes page to count.
        AppWidgetProviderInfo installed = new AppWidgetProviderInfo();
        installed.provider = new ComponentName(app, ToDoWidget1x1.class);
        installed.providerInfo = new ActivityInfo();
        installed.providerInfo.applicationInfo = app.getApplicationInfo();
        shadowWidgets.addInstalledProvider(installed);
        shadowWidgets.createWidget(ToDoWidget1x1.class, R.layout.todo_widget);
        ToDoWidgetConfigTab2 screen = openSettings();
        ToDoSizesConfigFragment sizes = null;
        // Finds the sizes page among the activity's fragments; if several matched, the last one
        // would be kept.
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (f instanceof ToDoSizesConfigFragment) {
                sizes = (ToDoSizesConfigFragment) f;
            }
        }
        LinearLayout boxes = sizes.getView().findViewById(R.id.widgetListLayout);
        // Sixteen checkboxes, one per widget size; 1x1 is child 0 and 1x2 is child 1.
        assertEquals(16, boxes.getChildCount());
        CheckBox size1x1 = (CheckBox) boxes.getChildAt(0);
        CheckBox size1x2 = (CheckBox) boxes.getChildAt(1);
        // Starting state that the rest of the test flips: 1x1 is unchecked next, and 1x2 is
        // checked.
        assertTrue(size1x1.isChecked());
        assertFalse(size1x2.isChecked());

        // Unchecking a size that has exactly one placed widget shows the single-widget form of the
        // warning message.
        size1x1.performClick();
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.todo_config_disable_warning_message_single),
                shadowOf(warning).getMessage().toString());
        // Accepting the warning leaves 1x1 unchecked; 1x2 is then checked with no warning, since
        // nothing is being removed.
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        size1x2.performClick();
        // Looked up by label because the page gives the save button a different id; the save asks
        // for a confirmation, which clickPositive accepts.
        findButton(sizes.getView(), app.getString(R.string.save)).performClick();
        clickPositive();

        PackageManager pm = app.getPackageManager();
        // Only the changed sizes get an explicit state, 1x1 disabled and 1x2 enabled, while the
        // untouched 2x2 stays at DEFAULT, so nothing was written for it.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(new ComponentName(app, ToDoWidget1x1.class)));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(new ComponentName(app, ToDoWidget1x2.class)));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, pm.getComponentEnabledSetting(new ComponentName(app, ToDoWidget2x2.class)));
        // A confirmed save also closes the screen.
        assertTrue(screen.isFinishing());
    }
}
