/*
 * Joins DetailRow labels and values into the message of a dialog with an OK button and returns the
 * shown dialog.
 */
package details;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.customview.roundcorner.RoundCornerDialogBuilder;

import java.io.File;
import java.util.ArrayList;

/**
 * Shows a file's details: the title, its icon (the thumbnail when there is one) and one line
 * "label: value" for each DetailRow.
 */
public class FileDetailsDialog {

    public AlertDialog show(Activity activity, String title, ArrayList details, File file, Drawable icon, Bitmap thumbnail,
                            String extra, int width, int height, boolean editable) {
        StringBuilder text = new StringBuilder();
        for (Object o : details) {
            // The list is raw, so an element that is not a DetailRow throws ClassCastException
            // here.
            DetailRow row = (DetailRow) o;
            // Newlines go only between rows, so the message has no trailing blank line.
            if (text.length() > 0) {
                text.append('\n');
            }
            text.append(row.label).append(": ").append(row.value);
        }
        // A thumbnail replaces whatever icon the caller passed.
        if (thumbnail != null) {
            icon = new BitmapDrawable(activity.getResources(), thumbnail);
        }
        return new RoundCornerDialogBuilder(activity).setTitle(title).setIcon(icon).setMessage(text)
                .setPositiveButton(R.string.ok, null).show();
    }
}
