/*
 * Lists the names from the current path list, with a trash checkbox, and reports the user's choice
 * through the PairCallback. The list starts empty, so setPaths must be called before show for
 * anything to appear. Each show builds the message and a fresh checkbox. OK, Cancel and cancelling
 * the dialog each report to the callback.
 */
package prompts;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.CheckBox;

import callback.PairCallback;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.customview.roundcorner.RoundCornerDialogBuilder;

import java.io.File;
import java.util.ArrayList;

/**
 * Confirms deleting the given paths (the first 10 names are listed). The callback gets
 * (true, toTrash) for OK, where toTrash is the "move to the trash can" box (ticked at first), and
 * (false, false) otherwise.
 */
public class ArchiveActionDialog {
    private final Activity activity;
    private final PairCallback callback;
    /**
     * Starts empty, so show without setPaths gives an empty message.
     */
    private ArrayList<String> paths = new ArrayList<>();

    public ArchiveActionDialog(Activity activity, PairCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    public void setPaths(ArrayList<String> paths) {
        this.paths = paths;
    }

    public void show() {
        StringBuilder sb = new StringBuilder();
        // Shows only the file name, not the full path, for at most the first 10 paths. For
        // example, 12 paths give 10 rows followed by the "...more..." marker.
        for (int i = 0; i < paths.size() && i < 10; i++) {
            sb.append("\u00B7 ").append(new File(paths.get(i)).getName()).append('\n');
        }
        if (paths.size() > 10) {
            sb.append("...more...");
        }
        final CheckBox toTrash = new CheckBox(activity);
        // A view without an id does not save its state; giving the checkbox one lets its checked
        // state be kept with the dialog's view hierarchy.
        toTrash.setId(android.R.id.checkbox);
        toTrash.setText(R.string.to_trash_job);
        toTrash.setChecked(true);
        // The message is trimmed so the newline after the last row is dropped.
        new RoundCornerDialogBuilder(activity)
                .setTitle(R.string.popup_menitem_delete)
                .setMessage(sb.toString().trim())
                .setView(toTrash)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The box is read when OK is clicked, so it reflects the user's last
                        // toggle.
                        callback.onResult(Boolean.TRUE, toTrash.isChecked());
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel and cancelling the dialog report the same pair, so the callback
                        // cannot tell them apart.
                        callback.onResult(Boolean.FALSE, Boolean.FALSE);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        callback.onResult(Boolean.FALSE, Boolean.FALSE);
                    }
                })
                .show();
    }
}
