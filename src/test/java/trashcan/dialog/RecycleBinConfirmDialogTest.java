/*
 * Robolectric tests that build a bare activity, show each recycle-bin dialog in it, click its
 * buttons by view id, and check both what the callback did and that the click closed the dialog.
 */
package trashcan.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import org.dalvero.zipperplus7.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class RecycleBinConfirmDialogTest {

    @Test
    public void okRunsTheActionAndCancelOnlyCloses() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Counts how often the OK action runs; the method reference makes incrementAndGet the
        // action itself.
        AtomicInteger runs = new AtomicInteger();

        RecycleBinConfirmDialog dialog = new RecycleBinConfirmDialog(activity)
                .setTitleText("Delete")
                .setMessageText("2 files")
                .setOkAction(runs::incrementAndGet);
        dialog.show();
        assertEquals("2 files", ((TextView) dialog.findViewById(R.id.messageTv)).getText().toString());
        // Cancel is clicked first so that a count still at 0 proves Cancel closes the dialog
        // without running the action.
        dialog.findViewById(R.id.cancelBtn).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(0, runs.get());

        // The same dialog instance is shown again, so it must stay usable after Cancel; OK then
        // runs the action exactly once.
        dialog.show();
        dialog.findViewById(R.id.okBtn).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(1, runs.get());
    }

    @Test
    public void detailDialogReportsTheChosenAction() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A one-element array lets the lambda store the reported action type for the assertion.
        int[] action = {0};
        RecycleBinFileDetailDialog dialog = new RecycleBinFileDetailDialog(activity)
                .setFileName("a.txt").setFileSize("3 B");
        dialog.setOnActionListener(type -> action[0] = type);
        dialog.show();
        dialog.findViewById(R.id.restoreBtn).performClick();
        assertEquals(3, action[0]);
        assertTrue(!dialog.isShowing());
    }
}
