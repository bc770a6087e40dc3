package app.ui.dialog;

import android.app.Activity;
import android.content.DialogInterface;

import listener.FileCaptureCallback;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.customview.roundcorner.RoundCornerDialogBuilder;

/**
 * Asks where a folder is kept for quick access: the callback gets -1 for the browser's bookmarks,
 * -2 for the favorites of the start page, or null when the question is cancelled.
 */
public class PathPromptDialog {
    public void open(Activity activity, String name, final FileCaptureCallback callback) {
        new RoundCornerDialogBuilder(activity)
                .setTitle(R.string.popup_menitem_bookmark)
                .setMessage(name)
                .setPositiveButton(R.string.title_bookmark, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onResult(-1);
                    }
                })
                .setNeutralButton(R.string.favorite, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onResult(-2);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onResult(null);
                    }
                })
                .show();
    }
}
