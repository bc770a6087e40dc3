/*
 * Settings dialog for image resizing. Three rows show the size choice, the save folder and the
 * custom width x height, each as a two-line label. Tapping a row opens a sub-dialog that updates a
 * field, swaps that row's text in the shared list at the same index and refreshes the adapter, so
 * row positions never change. OK copies the chosen settings into the activity's fields and calls
 * the callback with Boolean TRUE; Cancel or back calls it with null.
 */
package app.imageresize;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Environment;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;

import callback.ResultCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.ui.dialog.DialogHelper;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.browser.dialog.CmdBrowserDialog;
import org.test.flashtest.convertimgformat.ConvertImgFormatActivity;
import org.test.flashtest.customview.roundcorner.RoundCornerDialogBuilder;
import org.test.flashtest.util.FileMgr;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ScreenUtil;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ThemeUtil;
import org.test.flashtest.util.ToastUtil;

public class ImageResizeDialog implements DialogInterface.OnCancelListener, View.OnClickListener {

    /**
     * 0 to 9 pick a preset scale from 100% down to 10%; any other value falls back to the custom
     * width and height label.
     */
    public int sizeMode = 0;    //image size selection
    /**
     * Set from create's reduce argument and copied into activity.saveToMediaStore on OK; no row in
     * this dialog changes it.
     */
    public boolean keepRatio;
    /**
     * Kept between 10 and 2048 by inputCustomSize; the initial value comes from create as given.
     */
    public int customWidth = 0;
    public int customHeight = 0;
    /**
     * Replaced only by a folder that chooseSaveFolder confirms as writable.
     */
    public String saveFolder = "";
    public String dialogTitle;
    private ConvertImgFormatActivity activity;
    /**
     * Receives Boolean[]{TRUE} on OK and null on Cancel or back.
     */
    private ResultCallback callback;

    public ImageResizeDialog(ConvertImgFormatActivity activity) {
        this.activity = activity;
    }

    /**
     * Builds the key, a newline, then the value, and styles only the value part. Example: key
     * "Folder" and value "/x" give "Folder\n/x", and the grey 12 dp spans cover indexes 7 to 9.
     */
    private CharSequence buildSpannedLabel(String key, String value) {
        StringBuilder sb = new StringBuilder(key);
        sb.append("\n");
        // start is taken after the newline, so the key line keeps the list's default style.
        int start = sb.length();
        sb.append(value);

        SpannableStringBuilder ssb = new SpannableStringBuilder(sb.toString());
        ForegroundColorSpan spanFg = new ForegroundColorSpan(Color.parseColor("#7f8c8d"));
        ssb.setSpan(spanFg, start, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        AbsoluteSizeSpan spanSize = new AbsoluteSizeSpan((int) ScreenUtil.convertDpToPixel(12.0f));
        ssb.setSpan(spanSize, start, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ssb;
    }

    /**
     * Maps each mode to a percentage in steps of 10; for example mode 3 gives "70%". Other modes
     * give an empty string, and callers then show the custom-size label.
     */
    private String getSizeLabel() {
        switch (sizeMode) {
            case 0:
                return "100%";
            case 1:
                return "90%";
            case 2:
                return "80%";
            case 3:
                return "70%";
            case 4:
                return "60%";
            case 5:
                return "50%";
            case 6:
                return "40%";
            case 7:
                return "30%";
            case 8:
                return "20%";
            case 9:
                return "10%";
            default:
                return "";
        }
    }

    /**
     * position is the row to replace once a folder is chosen; path is only the folder the browser
     * opens at.
     */
    private void chooseSaveFolder(final ArrayAdapter adapter, final List items, final int position, String path) {
        // With no saved path, the browser starts at a Temp folder under external storage.
        if (path == null || path.length() == 0) {
            path = Environment.getExternalStorageDirectory() + "/Temp";
        }

        File file = new File(path);
        // A missing start folder is created first; if that throws, the error is logged and no
        // browser opens.
        if (!file.exists() || !file.isDirectory()) {
            try {
                FileMgr.createFolder(activity, file.getParentFile(), file.getName());
            } catch (Exception e) {
                LogUtil.e(e);
                return;
            }
        }

        // The arguments 4, "" and false go to CmdBrowserDialog as they are; the chosen path comes
        // back as result[0].
        CmdBrowserDialog.showDialog(activity,
                activity.getString(R.string.img_res_save_folder), file.getAbsolutePath(), 4,
                "", false, new ResultCallback() {
                    public void run(String[] result) {
                        if (result != null && result.length >= 1) {
                            File resFile = new File(result[0]);
                            boolean canWrite = false;
                            // An existing, writable directory is accepted at once; any other
                            // result is checked with FileMgr.canWritableFolder, and an exception
                            // there counts as not writable.
                            if (!resFile.exists() || !resFile.isDirectory() || !resFile.canWrite()) {
                                try {
                                    canWrite = FileMgr.canWritableFolder(activity, resFile);
                                } catch (Exception e) {
                                    LogUtil.e(e);
                                }
                            } else {
                                canWrite = true;
                            }
                            if (!canWrite) {
                                ToastUtil.show(activity,
                                        activity.getString(R.string.msg_cannot_write_selectfolder),
                                        Toast.LENGTH_SHORT);
                                return;
                            }

                            // saveFolder changes only after the write check passes; a rejected
                            // folder shows a toast and keeps the old value.
                            saveFolder = resFile.getAbsolutePath();
                            CharSequence text = buildSpannedLabel(
                                    activity.getString(R.string.img_res_save_folder),
                                    saveFolder);
                            if (text == null) return;
                            // Remove then add at the same index keeps the folder row in place for
                            // the list's index-based click handler.
                            synchronized (items) {
                                items.remove(position);
                                items.add(position, text);
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    @Override
                    public void run(Object result) {
                        // Casts the untyped result and forwards it to the String[] overload above.
                        this.run((String[]) result);
                    }
                });
    }

    /**
     * Offers activity.sizeOptions with the current sizeMode checked; the chosen index becomes
     * sizeMode directly.
     */
    private void chooseImageSize(final ArrayAdapter listAdapter, final List list, final int index) {
        String title = activity.getString(R.string.img_res_image_size);
        AlertDialog.Builder dlgBuilder = new RoundCornerDialogBuilder(activity);
        dlgBuilder.setTitle(title);

        dlgBuilder.setSingleChoiceItems(activity.sizeOptions, sizeMode, new android.content.DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int mode) {
                dialog.dismiss();
                // The dialog is dismissed first, then the label is rebuilt from the new mode.
                sizeMode = mode;

                String customSizeLabel = activity.getString(R.string.img_res_custom_size);
                String imageSizeLabel = getSizeLabel();

                String sizeLabel = customSizeLabel;
                // An empty percentage means a mode outside 0 to 9, so the row shows the
                // custom-size label instead.
                if (StringUtils.isNotNull(imageSizeLabel)) {
                    sizeLabel = imageSizeLabel;
                }

                CharSequence text = buildSpannedLabel(
                        activity.getString(R.string.img_res_image_size),
                        sizeLabel);
                if (text == null) return;
                synchronized (list) {
                    list.remove(index);
                    list.add(index, text);
                    listAdapter.notifyDataSetChanged();
                }
            }
        });
        dlgBuilder.show();
    }

    /**
     * Shows width and height fields prefilled and fully selected, so typing replaces the old
     * value. The same listener serves both buttons and acts only on BUTTON_POSITIVE.
     */
    private void inputCustomSize(final ArrayAdapter listAdapter, final List list, final int index) {
        String title = activity.getString(R.string.img_res_image_size);
        final List inputs;

        LayoutInflater inflater = LayoutInflater.from(activity);
        View layout = inflater.inflate(R.layout.dialog_image_resize_input, null);
        TextView label1 = (TextView) layout.findViewById(R.id.tv_width_label);
        final AppCompatEditText et1 = (AppCompatEditText) layout.findViewById(R.id.et_width_input);
        TextView label2 = (TextView) layout.findViewById(R.id.tv_height_label);
        final AppCompatEditText et2 = (AppCompatEditText) layout.findViewById(R.id.et_height_input);

        AlertDialog.Builder dlgBuilder = new RoundCornerDialogBuilder(activity);
        dlgBuilder.setTitle(title);

        // Holds the two edit fields in the order width, height, which the button listener reads as
        // indexes 0 and 1.
        inputs = new ArrayList();

        label1.setText(activity.getString(R.string.img_res_width) + ": (10 ~ 2048)");
        String text = String.valueOf(customWidth);
        et1.setText(text);
        if (text.length() > 0) {
            et1.setSelection(0, text.length());
        }

        inputs.add(et1);
        label2.setText(activity.getString(R.string.img_res_height) + ": (10 ~ 2048)");

        String text2 = String.valueOf(customHeight);
        et2.setText(text2);

        if (text2.length() > 0) {
            et2.setSelection(0, text2.length());
        }
        inputs.add(et2);

        dlgBuilder.setView(layout);

        android.content.DialogInterface.OnClickListener listener = new android.content.DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // Both values are parsed into outSize before either field is updated, so a bad
                    // height leaves the old width too.
                    int outSize[] = new int[2];
                    try {
                        for (int i = 0; i < 2; ++i) {
                            TextView textView  = (TextView) inputs.get(i);
                            String input = textView.getText().toString();
                            int toInt = Integer.parseInt(input);
                            outSize[i] = toInt;
                            // Range is 10 to 2048 inclusive. A value such as 4000 returns at once,
                            // which also skips the inputs.clear below; non-numeric text throws
                            // NumberFormatException, which is caught and logged.
                            if (toInt < 10 || toInt > 2048) return;
                        }
                        customWidth = outSize[0];
                        customHeight = outSize[1];

                        // For example 640 and 480 give the label value "640 x 480".
                        String sizeInfo = customWidth + " x " + customHeight;
                        CharSequence text = buildSpannedLabel(
                                activity.getString(R.string.img_res_custom_size),
                                sizeInfo);
                        if (text != null) {
                            synchronized (list) {
                                list.remove(index);
                                list.add(index, text);
                                listAdapter.notifyDataSetChanged();
                            }
                        }
                    } catch (Exception e) {
                        LogUtil.e(e);
                    }
                }
                inputs.clear();
            }
        };

        dlgBuilder.setPositiveButton(R.string.ok, listener);
        dlgBuilder.setNegativeButton(R.string.cancel, listener);
        // Back or an outside tap clears the field list just as the buttons do.
        dlgBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                inputs.clear();
            }
        });

        int dialogIconId = DialogHelper.getIconResId(0);
        if (ThemeUtil.isUsingLightTheme(activity)) {
            dialogIconId = DialogHelper.getIconResId(2);
        }
        dlgBuilder.setIcon(dialogIconId);

        dlgBuilder.show();
    }

    /**
     * All fields are set before show runs, because show builds the three row labels from them
     * straight away.
     */
    public static ImageResizeDialog create(ConvertImgFormatActivity ac, String title, String path, int width, int height, int mode, boolean reduce, ResultCallback callback) {
        ImageResizeDialog dialog = new ImageResizeDialog(ac);
        dialog.customWidth = width;
        dialog.customHeight = height;
        dialog.sizeMode = mode;
        dialog.saveFolder = path;
        dialog.keepRatio = reduce;
        dialog.dialogTitle = title;
        dialog.callback = callback;
        dialog.show();
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {

    }

    @Override
    public void onClick(View view) {

    }

    /**
     * Rows are fixed: 0 is image size, 1 is save folder, 2 is custom size, and each sub-dialog
     * replaces its row at that same index.
     */
    public void show() {
        ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(android.R.layout.simple_list_item_1, null);
        AlertDialog.Builder dlgBuilder = new RoundCornerDialogBuilder(activity);
        dlgBuilder.setTitle(dialogTitle);

        String customSizeLabel = activity.getString(R.string.img_res_custom_size);
        String sizeLabel = getSizeLabel();
        String displaySize = customSizeLabel;
        if (StringUtils.isNotNull(sizeLabel)) {
            displaySize = sizeLabel;
        }

        // The custom size row always shows the current width and height, even when a preset
        // percentage is chosen.
        String customSize = customWidth + " x " + customHeight;

        CharSequence item1 = buildSpannedLabel(activity.getString(R.string.img_res_image_size), displaySize);
        CharSequence item2 = buildSpannedLabel(activity.getString(R.string.img_res_save_folder), saveFolder);
        CharSequence item3 = buildSpannedLabel(activity.getString(R.string.img_res_custom_size), customSize);

        CharSequence[] texts = {item1, item2, item3};

        // Copied into an ArrayList because Arrays.asList is fixed-size, and the sub-dialogs remove
        // and add rows.
        final List list = new ArrayList(Arrays.asList(texts));
        final ArrayAdapter ad = new ArrayAdapter(activity, android.R.layout.simple_list_item_1, android.R.id.text1, list);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int index) {
                // Indexes outside 0 to 2 are ignored.
                switch (index) {
                    case 0:
                        chooseImageSize(ad, list, index);
                        break;
                    case 1:
                        chooseSaveFolder(ad, list, index, saveFolder);
                        break;
                    case 2:
                        inputCustomSize(ad, list, index);
                        break;
                }
            }
        };

        // Row 0 starts checked; the check mark does not follow sizeMode.
        dlgBuilder.setSingleChoiceItems(ad, 0, listener);
        dlgBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // The activity receives the values only here; cancelling leaves its fields
                    // unchanged.
                    activity.sizeIndex = sizeMode;
                    activity.customWidth = customWidth;
                    activity.customHeight = customHeight;
                    activity.workingDir = saveFolder;
                    activity.saveToMediaStore = keepRatio;

                    // Any exception thrown by the callback is logged and not rethrown.
                    callback.run(new Boolean[]{Boolean.TRUE});
                } catch (Exception e) {
                    LogUtil.e(e);
                }
            }
        });

        dlgBuilder.setNegativeButton(R.string.cancel, new android.content.DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // null tells the callback the dialog was dismissed without applying settings.
                    callback.run(null);
                } catch (Exception e) {
                    LogUtil.e(e);
                }
            }
        });

        dlgBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                try {
                    // Back or an outside tap reports the same null result as the Cancel button.
                    callback.run(null);
                } catch (Exception e) {
                    LogUtil.e(e);
                }
            }
        });

        dlgBuilder.show();
    }
}
