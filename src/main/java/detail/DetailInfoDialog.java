package detail;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import java.util.ArrayList;

import callback.ResultCallback;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.customview.roundcorner.RoundCornerDialogBuilder;

/**
 * Shows an entry's details, one "name: value" line for each pair of the two lists, with the
 * entry's thumbnail (when it has one) as the icon. onClose, when given, runs once it is closed.
 */
public class DetailInfoDialog {
    public void show(Activity activity, String title, ArrayList<String> names, ArrayList<String> values,
                     final ResultCallback onClose, Bitmap icon) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < names.size() && i < values.size(); i++) {
            sb.append(names.get(i)).append(": ").append(values.get(i)).append('\n');
        }
        AlertDialog.Builder builder = new RoundCornerDialogBuilder(activity)
                .setTitle(title)
                .setMessage(sb.toString().trim())
                .setPositiveButton(R.string.ok, null);
        if (icon != null) {
            builder.setIcon(new BitmapDrawable(activity.getResources(), icon));
        }
        if (onClose != null) {
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    onClose.run(null);
                }
            });
        }
        builder.show();
    }
}
