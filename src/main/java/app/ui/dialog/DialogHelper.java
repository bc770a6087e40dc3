/*
 * The app's common dialogs (confirm, message, input, two- and three-button questions) and the
 * themed icons that dialogs, pickers and shortcut lists show. Icon lookups take the caller's theme
 * flag: 2 for a light theme (dark icons), anything else for a dark theme (light icons).
 */
package app.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import callback.ResultCallback;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.customview.roundcorner.RoundCornerDialogBuilder;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ThemeUtil;

public class DialogHelper {

    private static int themed(int theme, int forDark, int forLight) {
        return theme == 2 ? forLight : forDark;
    }

    /** The icon of the app's dialogs. */
    public static int getIconResId(int theme) {
        return themed(theme, R.drawable.dialog_icon_dark, R.drawable.dialog_icon_light);
    }

    public static int helpIcon(int theme) {
        return themed(theme, R.drawable.dialog_help_dark, R.drawable.dialog_help_light);
    }

    public static int internalStorageIcon(int theme) {
        return themed(theme, R.drawable.storage_internal_dark, R.drawable.storage_internal_light);
    }

    public static int externalStorageIcon(int theme) {
        return themed(theme, R.drawable.storage_external_dark, R.drawable.storage_external_light);
    }

    public static int otgStorageIcon(int theme) {
        return themed(theme, R.drawable.storage_otg_dark, R.drawable.storage_otg_light);
    }

    public static int rootIcon(int theme) {
        return themed(theme, R.drawable.storage_root_dark, R.drawable.storage_root_light);
    }

    public static int searchIcon(int theme) {
        return themed(theme, R.drawable.shortcut_search_dark, R.drawable.shortcut_search_light);
    }

    public static int getFolderIcon(int theme) {
        return themed(theme, R.drawable.shortcut_folder_dark, R.drawable.shortcut_folder_light);
    }

    public static int getFilterOnIcon(int theme) {
        return themed(theme, R.drawable.filter_on_dark, R.drawable.filter_on_light);
    }

    public static int getFilterOffIcon(int theme) {
        return themed(theme, R.drawable.filter_off_dark, R.drawable.filter_off_light);
    }

    private static AlertDialog.Builder builder(Context context, String title, CharSequence message) {
        AlertDialog.Builder b = new RoundCornerDialogBuilder(context);
        if (StringUtils.isNotNull(title)) {
            b.setTitle(title);
        }
        if (message != null) {
            b.setMessage(message);
        }
        return b.setIcon(getIconResId(ThemeUtil.isUsingLightTheme(context) ? 2 : 0));
    }

    /**
     * Asks a yes/no question. The callback gets true for OK and false for Cancel, the back key or
     * a touch outside.
     */
    public static void showConfirm(Context context, String title, CharSequence message, final ResultCallback callback) {
        DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.run(which == DialogInterface.BUTTON_POSITIVE);
            }
        };
        builder(context, title, message).setPositiveButton(R.string.ok, ocl).setNegativeButton(R.string.cancel, ocl)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        callback.run(false);
                    }
                }).show();
    }

    public static void showMessage(Context context, int titleRes, int messageRes, ResultCallback callback) {
        showMessage(context, context.getString(titleRes), context.getString(messageRes), true, callback);
    }

    public static void showMessage(Context context, String title, CharSequence message) {
        showMessage(context, title, message, true, null);
    }

    public static void showMessage(Context context, String title, CharSequence message, ResultCallback callback) {
        showMessage(context, title, message, true, callback);
    }

    /**
     * Shows a message with an OK button. The callback, when given, gets true for OK and false when
     * a cancelable dialog is closed with the back key or a touch outside.
     */
    public static void showMessage(Context context, String title, CharSequence message, boolean cancelable, final ResultCallback callback) {
        builder(context, title, message).setCancelable(cancelable)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (callback != null) {
                            callback.run(true);
                        }
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (callback != null) {
                            callback.run(false);
                        }
                    }
                }).show();
    }

    public static void showInputDialog(Context context, String title, String caption, String text, String note, ResultCallback callback) {
        showInputDialog(context, title, caption, text, note, null, callback);
    }

    /**
     * Asks for a text, prefilled with text. The callback gets the entered text for OK and null for
     * Cancel or the back key. When checked is given, the dialog also shows a "create a file"
     * checkbox whose state is written to checked[0] before the callback runs.
     */
    public static void showInputDialog(Context context, String title, String caption, String text, String note, final boolean[] checked, final ResultCallback callback) {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_input, null);
        ((TextView) view.findViewById(R.id.captionTv)).setText(caption);
        TextView noteTv = view.findViewById(R.id.noteTv);
        noteTv.setText(note);
        noteTv.setVisibility(StringUtils.isNotNull(note) ? View.VISIBLE : View.GONE);
        final EditText input = view.findViewById(R.id.inputEt);
        input.setText(text);
        input.selectAll();
        final CheckBox checkBox = view.findViewById(R.id.inputChk);
        if (checked != null) {
            checkBox.setChecked(checked[0]);
        } else {
            checkBox.setVisibility(View.GONE);
        }
        builder(context, title, null).setView(view)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (checked != null) {
                            checked[0] = checkBox.isChecked();
                        }
                        callback.run(input.getText().toString());
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.run(null);
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        callback.run(null);
                    }
                }).show();
    }

    public static AlertDialog showTwoButtonDialog(Context context, String title, CharSequence message, String positive, Runnable onPositive, String negative, Runnable onNegative) {
        return showTwoButtonDialog(context, title, message, positive, onPositive, negative, onNegative, true, null);
    }

    public static AlertDialog showTwoButtonDialog(Context context, String title, CharSequence message, String positive, Runnable onPositive, String negative, Runnable onNegative, boolean cancelable) {
        return showTwoButtonDialog(context, title, message, positive, onPositive, negative, onNegative, cancelable, null);
    }

    public static AlertDialog showTwoButtonDialog(Context context, String title, CharSequence message, String positive, Runnable onPositive, String negative, Runnable onNegative, Runnable onCancel) {
        return showTwoButtonDialog(context, title, message, positive, onPositive, negative, onNegative, true, onCancel);
    }

    /**
     * Shows a question with two labelled buttons; each runs its Runnable (which may be null).
     * onCancel runs when a cancelable dialog is closed with the back key or a touch outside.
     */
    private static AlertDialog showTwoButtonDialog(Context context, String title, CharSequence message, String positive, Runnable onPositive, String negative, Runnable onNegative, boolean cancelable, Runnable onCancel) {
        return builder(context, title, message).setCancelable(cancelable)
                .setPositiveButton(positive, runner(onPositive)).setNegativeButton(negative, runner(onNegative))
                .setOnCancelListener(onCancel == null ? null : new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        onCancel.run();
                    }
                }).show();
    }

    /**
     * Shows a question with three labelled buttons (positive, negative, neutral); each runs its
     * Runnable, which may be null.
     */
    public static void showOptionsDialog(Context context, String title, CharSequence message, String positive, Runnable onPositive, String negative, Runnable onNegative, String neutral, Runnable onNeutral) {
        builder(context, title, message).setPositiveButton(positive, runner(onPositive))
                .setNegativeButton(negative, runner(onNegative)).setNeutralButton(neutral, runner(onNeutral)).show();
    }

    private static DialogInterface.OnClickListener runner(final Runnable r) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (r != null) {
                    r.run();
                }
            }
        };
    }
}
