/*
 * Robolectric tests of three dialogs that answer through a callback. Each test shows a dialog,
 * drives a button, a row click or a cancel, and idles the main looper so the answer is delivered.
 * It then compares the answers collected in a list in arrival order. The last test recreates the
 * activity while its dialog shows and finds the restored fragment on the new activity.
 */
package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import app.dialog2.CloseConfirmDialog;
import app.ui.dialog.ContextMenuItem;
import callback.ResultCallback;

import org.dalvero.zipperplus7.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.test.flashtest.browser.dialog.ContextMenuDialog;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CommonDialogsTest {

    /** The "don't show again" notice: OK hands back true and the ticked box; back is a refusal. */
    @Test
    public void checkBoxConfirmReportsAnswerAndCheckState() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A one-element array, so the dialog can write the box state back where the test reads it
        // as checked[0].
        boolean[] checked = new boolean[1];
        // Answers pile up across both showings, so the second check expects [true, false] in that
        // order.
        ArrayList<Object> answers = new ArrayList<>();
        ResultCallback<Boolean> callback = new ResultCallback<Boolean>() {
            @Override
            public void run(Boolean result) {
                answers.add(result);
            }
        };

        CheckBoxDialog.showCheckBoxDialog(activity, "Notice", "Root users only", "Don't show again", checked, false, callback);
        // The box is ticked before OK is pressed, so checked[0] must come back true.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) dialog.findViewById(R.id.dialogCheckBox)).setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList(true), answers);
        assertTrue(checked[0]);

        // Reset before the second showing, so the assertFalse below shows that the cancel left no
        // ticked state behind.
        checked[0] = false;
        CheckBoxDialog.showCheckBoxDialog(activity, "Notice", "Root users only", "Don't show again", checked, true, callback);
        // cancel is what the back key does, and the callback must get false for it.
        ShadowDialog.getLatestDialog().cancel();
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList(true, false), answers);
        assertFalse(checked[0]);
    }

    /** The file browser's item menu hands the picked row's id to its callback; cancel hands null. */
    @Test
    public void contextMenuReportsPickedItemId() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ArrayList<Integer> picked = new ArrayList<>();
        ResultCallback<Integer> callback = new ResultCallback<Integer>() {
            @Override
            public void run(Integer id) {
                picked.add(id);
            }
        };
        // The ids 16 and 17 differ from the positions 0 and 1, so receiving 17 for position 1
        // shows that the callback gets the item's id and not its position.
        ContextMenuDialog menu = new ContextMenuDialog(activity, Arrays.asList(
                new ContextMenuItem("Copy", 16, null, null), new ContextMenuItem("Move", 17, null, null)), callback);
        menu.show();
        ShadowLooper.idleMainLooper();
        shadowOf((ListView) menu.findViewById(R.id.listview)).performItemClick(1);
        assertFalse(menu.isShowing());
        assertEquals(Arrays.asList(17), picked);

        // The same menu object is shown again, and cancelling it adds null after 17.
        menu.show();
        menu.cancel();
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList(17, null), picked);
    }

    /** The close confirmation still answers its caller when the screen is rotated while it shows. */
    @Test
    public void closeConfirmAnswersAfterRotation() {
        // The controller is kept rather than one activity, because recreate replaces the activity
        // and controller.get() then returns the new one.
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class).setup();
        ArrayList<Object> answers = new ArrayList<>();
        CloseConfirmDialog.show(controller.get(), answers::add);
        ShadowLooper.idleMainLooper();
        // recreate destroys the activity and builds a new one while the dialog shows. The dialog
        // is then looked up on the new activity's fragment manager.
        controller.recreate();
        ShadowLooper.idleMainLooper();
        // get(0) takes the first fragment, so the dialog has to be the only fragment present.
        DialogFragment shown = (DialogFragment) controller.get().getSupportFragmentManager().getFragments().get(0);
        ((AlertDialog) shown.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // A single true shows the answer reached the caller once, after the rotation.
        assertEquals(Arrays.asList(true), answers);
    }
}
