/*
 * Checks the usage-guide activity, which loads the guide chosen by the intent_help_type extra,
 * shows it with bold spans, and records that it was seen in three places: an AppSettings flag, a
 * marker file in the data directory and a preference. setUp deletes both markers and clears both
 * flags so each test starts with both guides unseen. open builds the activity, then repeatedly
 * runs background tasks and the main looper until the body has text, because the guide is read off
 * the main thread.
 */
package org.test.flashtest.tutorial.zipfileguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.StyleSpan;

import org.dalvero.zipperplus7.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import prefs.PrefUtil;
import settings.AppSettings;
import storage.AppPaths;

/** Job 16: the unzip and move usage guides that the file browser opens while they are unseen. */
@RunWith(RobolectricTestRunner.class)
public class HelpUseGuideActTest {

    @Before
    public void setUp() {
        // Created first so the activity has a directory to write the markers into; deleting a
        // marker that does not exist just returns false.
        new File(AppPaths.dataDir).mkdirs();
        new File(AppPaths.dataDir, ".unzipExplain").delete();
        new File(AppPaths.dataDir, ".moveExplain").delete();
        AppSettings.getInstance().zipGuideShown = false;
        AppSettings.getInstance().fileMoveGuideShown = false;
    }

    private ActivityController<HelpUseGuideAct> open(int type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HelpUseGuideAct.class)
                .putExtra("intent_help_type", type);
        ActivityController<HelpUseGuideAct> controller = Robolectric.buildActivity(HelpUseGuideAct.class, intent).setup();
        ShadowLooper.idleMainLooper();
        // the guide is read by a background task
        for (int i = 0; i < 100 && ((LineEditText) controller.get().findViewById(R.id.body)).length() == 0; i++) {
            // Up to 100 rounds of running queued background tasks, delivering their results on the
            // main looper and sleeping 20 ms, about 2 s in all; the loop stops as soon as the body
            // has text.
            Robolectric.flushBackgroundThreadScheduler();
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // A real sleep gives work on another thread time to finish; an interrupt only cuts
                // one round short.
                Thread.sleep(20);
            } catch (InterruptedException ignored) {
            }
        }
        return controller;
    }

    @Test
    public void moveGuideShowsTheTextWithBoldPartsAndIsRecordedAsSeen() {
        AppSettings.getInstance().isKorean = false;
        // Type 2 selects the move guide; with isKorean false it is the English text, which starts
        // with "Moving files".
        ActivityController<HelpUseGuideAct> controller = open(2);
        HelpUseGuideAct activity = controller.get();

        CharSequence text = ((LineEditText) activity.findViewById(R.id.body)).getText();
        String plain = text.toString();
        assertTrue(plain.startsWith("Moving files"));
        assertFalse(plain.contains("<b>"));
        assertFalse(plain.contains("</b>"));
        // every <b>…</b> pair became one bold span over exactly its words
        StyleSpan[] spans = ((Spanned) text).getSpans(0, text.length(), StyleSpan.class);
        // Three bold spans, the first over "Moving files" and the third over "Paste"; the asserts
        // depend on getSpans returning them in that order.
        assertEquals(3, spans.length);
        for (StyleSpan span : spans) {
            assertEquals(Typeface.BOLD, span.getStyle());
        }
        assertEquals("Moving files", plain.substring(((Spanned) text).getSpanStart(spans[0]), ((Spanned) text).getSpanEnd(spans[0])));
        assertEquals("Paste", plain.substring(((Spanned) text).getSpanStart(spans[2]), ((Spanned) text).getSpanEnd(spans[2])));

        // what the browser checks before it moves files
        assertTrue(AppSettings.getInstance().fileMoveGuideShown);
        assertTrue(new File(AppPaths.dataDir, ".moveExplain").exists());

        // The close menu item finishes the activity; the preference is asserted only after pause,
        // stop and destroy have run.
        activity.onMenuItemSelected(0, new RoboMenuItem(R.id.menu_close));
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        assertTrue(PrefUtil.getBoolean(activity, "pref_shown_file_move_user_guide_key", false));
        // The zip guide's preference stays false, so the move guide writes only its own key.
        assertFalse(PrefUtil.getBoolean(activity, "pref_shown_zip_user_guide_key", false));
    }

    @Test
    public void unzipGuideIsRecordedUnderItsOwnMarkers() {
        // Type 1 selects the unzip guide, whose flag and marker are separate from the move
        // guide's.
        ActivityController<HelpUseGuideAct> controller = open(1);
        assertTrue(((LineEditText) controller.get().findViewById(R.id.body)).length() > 0);
        assertTrue(AppSettings.getInstance().zipGuideShown);
        assertFalse(AppSettings.getInstance().fileMoveGuideShown);
        assertTrue(new File(AppPaths.dataDir, ".unzipExplain").exists());
        controller.pause().stop().destroy();
        assertTrue(PrefUtil.getBoolean(controller.get(), "pref_shown_zip_user_guide_key", false));
    }

    @Test
    public void withoutAGuideTypeTheScreenClosesAndRecordsNothing() {
        // With no type extra the activity finishes during setup and writes neither the flag nor
        // the marker.
        HelpUseGuideAct activity = Robolectric.buildActivity(HelpUseGuideAct.class).setup().get();
        assertTrue(activity.isFinishing());
        assertFalse(AppSettings.getInstance().zipGuideShown);
        assertFalse(new File(AppPaths.dataDir, ".unzipExplain").exists());
    }
}
