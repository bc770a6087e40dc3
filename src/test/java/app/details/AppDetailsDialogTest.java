/*
 * Robolectric test of the details dialog. It builds a plain activity and shows the dialog with two
 * parallel lists. It lets the main looper run, then reads the rows of the dialog's ListView, fires
 * its long-press listener by hand and clicks OK. Finally it checks the system clipboard and the
 * caller's own lists.
 */
package app.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.dalvero.zipperplus7.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AppDetailsDialogTest {

    /** The rows pair each key with its value; a long press copies the value; OK empties the caller's lists. */
    @Test
    public void rowsShownValueCopiedListsClearedOnOk() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ArrayList<String> keys = new ArrayList<>(Arrays.asList("Package", "Version"));
        ArrayList<String> values = new ArrayList<>(Arrays.asList("org.example.app", "1.2.3"));

        new AppDetailsDialog().show(activity, "Example", keys, values);
        // Running the queued main-looper work shows the dialog before getLatestDialog reads it.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.detailList);
        // Without a layout pass the ListView has no child views. populateItems creates them, so
        // getChildAt(1) is the second row.
        shadowOf(list).populateItems();
        assertEquals("Version", ((TextView) list.getChildAt(1).findViewById(R.id.keyTv)).getText().toString());
        assertEquals("1.2.3", ((TextView) list.getChildAt(1).findViewById(R.id.valueTv)).getText().toString());

        // The listener is called directly with position 1 and id 1, which is the "Version" row.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("1.2.3", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The looper is idled again so that work posted by the click has run before the lists are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        // The very list objects handed to show are checked, so the dialog must empty them in
        // place.
        assertTrue(keys.isEmpty());
        assertTrue(values.isEmpty());
    }
}
