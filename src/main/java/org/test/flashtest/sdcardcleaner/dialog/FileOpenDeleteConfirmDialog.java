/*
 * Shows one found entry (name, folder, size or date) and offers to open it (action 1) or delete it
 * (action 2). setNoActions leaves only delete, for entries that cannot be opened.
 */
package org.test.flashtest.sdcardcleaner.dialog;

import android.app.Activity;
import android.app.AlertDialog;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.customview.roundcorner.RoundCornerDialogBuilder;

public class FileOpenDeleteConfirmDialog {

    public interface ChoiceListener {
        void onChoice(int action);
    }

    private final Activity activity;
    private String name = "";
    private String path = "";
    /**
     * A null size or date leaves its line out of the message, which always starts with the path.
     */
    private String size;
    private String date;
    private boolean openable = true;
    private ChoiceListener listener;

    public FileOpenDeleteConfirmDialog(Activity activity) {
        this.activity = activity;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public void setDate(String date) {
        this.date = date;
    }

    /**
     * Drops only the Open button; Delete and Cancel still show.
     */
    public void setNoActions() {
        openable = false;
    }

    public void setOnChoiceListener(ChoiceListener listener) {
        this.listener = listener;
    }

    public void show() {
        StringBuilder text = new StringBuilder(path);
        if (size != null) {
            text.append('\n').append(size);
        }
        if (date != null) {
            text.append('\n').append(date);
        }
        // Delete sits on the negative button and reports action 2, Open on the positive button
        // reports action 1; Cancel closes the dialog without calling the listener.
        AlertDialog.Builder builder = new RoundCornerDialogBuilder(activity)
                .setTitle(name)
                .setMessage(text)
                .setNegativeButton(R.string.delete, (dialog, which) -> choose(2))
                .setNeutralButton(R.string.cancel, null);
        // openable starts true, so Open is shown unless setNoActions was called before show.
        if (openable) {
            builder.setPositiveButton(R.string.open, (dialog, which) -> choose(1));
        }
        builder.show();
    }

    private void choose(int action) {
        // With no listener set, a choice only closes the dialog.
        if (listener != null) {
            listener.onChoice(action);
        }
    }
}
