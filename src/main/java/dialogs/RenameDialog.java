/*
 * Inflates the input layout, hides its checkbox, prefills and selects the name, and then maps each
 * way of closing the dialog to one callback call.
 */
package dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import callback.ResultCallback;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.customview.roundcorner.RoundCornerDialogBuilder;
import org.test.flashtest.util.FileUtil;

/**
 * Asks for a new name, prefilled with the old one: all of it selected when selectAll, else only
 * the part before the extension. The callback gets the typed name for OK and null otherwise.
 */
public class RenameDialog {
    public void show(Activity activity, String title, String caption, String name, String note, boolean selectAll, final ResultCallback callback) {
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_input, null);
        ((TextView) view.findViewById(R.id.captionTv)).setText(caption);
        ((TextView) view.findViewById(R.id.noteTv)).setText(note);
        // The layout's checkbox has no role when renaming, so it is hidden.
        view.findViewById(R.id.inputChk).setVisibility(View.GONE);
        final EditText input = view.findViewById(R.id.inputEt);
        input.setText(name);
        // name must not be null. When selectAll is false the selection ends at the length of the
        // first part from splitNameAndExtension; if that part of "photo.jpg" is "photo",
        // characters 0 to 5 are selected and typing replaces only the base name.
        input.setSelection(0, selectAll ? name.length() : FileUtil.splitNameAndExtension(name)[0].length());
        new RoundCornerDialogBuilder(activity)
                .setTitle(title)
                .setView(view)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The text is passed as typed, without trimming, and may be empty.
                        callback.run(input.getText().toString());
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel, the back key and a tap outside the dialog all give null, so the
                        // caller handles one "no new name" case.
                        callback.run(null);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        callback.run(null);
                    }
                })
                .show();
    }
}
