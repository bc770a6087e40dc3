/*
 * Asks whether the given files are to be deleted. With the trash option (the two-argument
 * constructor) a check box offers to move them to the trash can instead. The callback gets
 * (true, toTrash) from the delete button, and (false, false) when the dialog is cancelled.
 */
package confirm;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.CheckBox;

import java.util.ArrayList;

import callback.PairCallback;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.customview.roundcorner.RoundCornerDialogBuilder;

public class ArchiveActionDialog {
    private final Activity activity;
    private final boolean offerTrash;
    private final PairCallback callback;
    private ArrayList<String> files = new ArrayList<String>();

    public ArchiveActionDialog(Activity activity, PairCallback callback) {
        this(activity, true, callback);
    }

    public ArchiveActionDialog(Activity activity, boolean offerTrash, PairCallback callback) {
        this.activity = activity;
        this.offerTrash = offerTrash;
        this.callback = callback;
    }

    public void setFiles(ArrayList<String> files) {
        this.files = files;
    }

    public void show() {
        final CheckBox toTrash = new CheckBox(activity);
        toTrash.setText(R.string.to_trash_job);
        AlertDialog.Builder builder = new RoundCornerDialogBuilder(activity)
                .setTitle(R.string.popup_menitem_delete)
                .setMessage(activity.getString(R.string.explorer_confirm_delete_msg) + "\n" + activity.getString(R.string.total_cnt) + ": " + files.size())
                .setPositiveButton(R.string.delete, (dialog, which) -> callback.onResult(Boolean.TRUE, offerTrash && toTrash.isChecked()))
                .setNegativeButton(R.string.cancel, (dialog, which) -> dialog.cancel())
                .setOnCancelListener(dialog -> callback.onResult(Boolean.FALSE, Boolean.FALSE));
        if (offerTrash) {
            builder.setView(toTrash);
        }
        builder.show();
    }
}
