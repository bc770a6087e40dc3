/*
 * Exercises two reusable widgets under Robolectric: RoundSeekBarPreference, which clamps an
 * integer to minimum and maximum attributes and stores it as a string in default shared
 * preferences, and FitTextView, which lowers its text size until the text fits the measured width
 * within its line limit. The preference test attaches the preference to a screen from the empty
 * SettingsScreen activity, sets values both in code and through its seek-bar dialog, and reads
 * back the stored string and summary. The text test measures the view at a fixed width twice, once
 * with short and once with long text, and rebuilds the text layout itself to confirm the shrunk
 * size fits.
 */
package org.test.flashtest.customview.roundcorner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.Layout;
import android.text.StaticLayout;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.dalvero.zipperplus7.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.test.flashtest.customview.fittext.FitTextView;

/** Widgets offered to preference screens and layouts: the integer seek-bar preference and the auto-fit text. */
@RunWith(RobolectricTestRunner.class)
public class MiscWidgetsTest {

    /** A settings screen that holds the preference. */
    public static class SettingsScreen extends PreferenceActivity {
    }

    @Test
    public void seekBarPreferenceStoresThePickedValueWithinItsBounds() {
        // The preference needs a PreferenceActivity so that its manager can create the screen the
        // preference is added to.
        PreferenceActivity activity = Robolectric.buildActivity(SettingsScreen.class).setup().get();
        // Bounds come from the attribute set, as they would from layout XML: maximum 50, minimum
        // 10.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.seekPrefMax, "50")
                .addAttribute(R.attr.seekPrefMin, "10")
                .build();
        RoundSeekBarPreference pref = new RoundSeekBarPreference(activity, attrs);
        pref.setKey("pref_seek");
        // The summary is a format string filled with two integers; at a value of 50 with a maximum
        // of 50 it reads "50 / 50".
        pref.setSummary("%d / %d");
        PreferenceScreen screen = activity.getPreferenceManager().createPreferenceScreen(activity);
        screen.addPreference(pref);

        // values beyond the maximum are cut to it, and stored as text
        pref.setValue(80);
        // 80 exceeds the maximum and is clamped to 50 before being stored and shown.
        assertEquals(50, pref.getValue());
        assertEquals("50", PreferenceManager.getDefaultSharedPreferences(activity).getString("pref_seek", null));
        assertEquals("50 / 50", pref.getSummary());

        // the user opens the dialog, drags below the minimum (it snaps back) and confirms
        screen.onItemClick(null, null, 0, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        SeekBar bar = dialog.findViewById(R.id.seekBar);
        assertEquals("10", ((TextView) dialog.findViewById(R.id.minTv)).getText().toString());
        bar.setProgress(3);
        // A progress below the minimum is raised to 10, so the bar never reports a value under the
        // lower bound.
        assertEquals(10, bar.getProgress());
        bar.setProgress(25);
        assertEquals("25", ((TextView) dialog.findViewById(R.id.messageTv)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The value is only written after the positive button and a looper idle, and then stored
        // as the string "25".
        assertEquals(25, pref.getValue());
        assertEquals("25", PreferenceManager.getDefaultSharedPreferences(activity).getString("pref_seek", null));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void fitTextShrinksLongTextToTheWidthAndKeepsShortText() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // the size a layout gives
        FitTextView view = new FitTextView(activity, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.textSize, "40px").build());
        view.setMaxLines(2);
        // MATCH_PARENT width with WRAP_CONTENT height is the situation where the width is fixed
        // and the text has to fit it.
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        view.setText("Short");
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // Text that already fits in 400 pixels keeps the starting size of 40 px.
        assertEquals(40f, view.getTextSize(), 0.01f);

        view.setText("a much longer title that cannot fit in two lines of this narrow view at the size it starts with");
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        float size = view.getTextSize();
        assertTrue(size < 40f);
        // The layout is rebuilt from the view's paint at the text width, 400 minus the compound
        // padding, to prove the reduced size fits in the two allowed lines.
        StaticLayout layout = new StaticLayout(view.getText(), view.getPaint(), 400 - view.getCompoundPaddingLeft() - view.getCompoundPaddingRight(),
                Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
        assertTrue(layout.getLineCount() <= 2);
    }
}
