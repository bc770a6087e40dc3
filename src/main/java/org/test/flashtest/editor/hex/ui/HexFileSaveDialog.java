package org.test.flashtest.editor.hex.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import callback.ResultCallback;

import org.test.flashtest.customview.roundcorner.RoundCornerDialogBuilder;

/**
 * Asks for the path of a file to save, starting from a proposed one. OK hands the callback a
 * one-element String array with the path as typed; cancel hands it nothing.
 */
public class HexFileSaveDialog {

    /**
     * mode and the flag are options of the hex editor's own saves; the exports that call this
     * dialog pass 14 and true, and the dialog asks for the path in the same way for all of them.
     */
    public static void show(Context context, String title, String defaultPath, int mode, String okLabel,
            boolean flag, final ResultCallback callback) {
        final EditText pathEdit = new EditText(context);
        pathEdit.setSingleLine(true);
        pathEdit.setText(defaultPath);
        new RoundCornerDialogBuilder(context).setTitle(title).setView(pathEdit)
                .setPositiveButton(okLabel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String path = pathEdit.getText().toString().trim();
                        if (path.length() > 0) {
                            callback.run(new String[]{path});
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
