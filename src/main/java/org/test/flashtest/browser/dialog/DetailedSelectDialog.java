/*
 * A dialog for choosing which entries to select: files, folders or both, optionally narrowed by a
 * name that begins with, ends with or contains given text. The static create method stores the
 * starting values and then shows the dialog, and onCreate copies them into the widgets. OK
 * delivers a five-string result through the callback. Cancelling, the Cancel button or a storage
 * media event delivers null. A media receiver is registered in onCreate and unregistered on cancel
 * or onStop.
 */
package org.test.flashtest.browser.dialog;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import org.dalvero.zipperplus7.R;
import callback.ResultCallback;
import org.test.flashtest.customview.roundcorner.RoundCornerAppCompatDialog;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ToastUtil;

public class DetailedSelectDialog
        extends RoundCornerAppCompatDialog implements DialogInterface.OnCancelListener, View.OnClickListener {

    private Context context;
    /**
     * Non-null only while registered; it is nulled after unregistering, because unregisterReceiver
     * throws for a receiver that is not registered.
     */
    private MediaEventReceiver mediaReceiver;

    private TextView inputMsg;

    private ResultCallback<String[]> callback;

    /**
     * Matched without regard to case; any other value leaves no radio button checked.
     */
    private String filterType;
    /**
     * True only when the string passed to create is exactly "true": "TRUE" gives false.
     */
    private boolean useFilter;
    private String beginWith;
    private String endWith;
    private String containWith;

    private CheckBox filterCheck;
    private EditText beginEdit;
    private EditText endEdit;
    private EditText containEdit;
    private RadioGroup targetGroup;
    private RadioButton fileRadio;
    private RadioButton folderRadio;
    private RadioButton allRadio;
    private Button okButton;
    private Button cancelButton;


    public DetailedSelectDialog(Context context, ResultCallback<String[]> callback) {
        super(context);
        this.context = context;
        this.callback = callback;
    }

    private void updateFilterEnabled() {
        // The three text fields are editable only while the filter checkbox is ticked.
        if (filterCheck.isChecked()) {
            beginEdit.setEnabled(true);
            endEdit.setEnabled(true);
            containEdit.setEnabled(true);
        } else {
            beginEdit.setEnabled(false);
            endEdit.setEnabled(false);
            containEdit.setEnabled(false);
        }
    }

    public static DetailedSelectDialog create(Context context, String title, String filterType, String useFilter, String beginWith, String endWith, String containWith,
                                              ResultCallback<String[]> callback) {
        DetailedSelectDialog dlg = new DetailedSelectDialog(context, callback);
        // The window feature must be requested before show, which runs onCreate.
        dlg.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
        dlg.setTitle(title);
        // The fields are set before show because onCreate reads them.
        dlg.filterType = filterType;
        dlg.useFilter = "true".equals(useFilter);
        dlg.beginWith = beginWith;
        dlg.endWith = endWith;
        dlg.containWith = containWith;

        dlg.show();
        return dlg;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        callback.run(null);
        // A later dismissal also runs onStop, which finds the receiver already null and skips it.
        if (mediaReceiver != null) {
            context.unregisterReceiver(mediaReceiver);
            mediaReceiver = null;
        }
    }

    @Override
    public void onClick(View v) {
        if (filterCheck == v) {
            updateFilterEnabled();
        } else if (okButton == v) {
            // The result layout is [0] the target kind, [1] "true" or "false", then [2] begins,
            // [3] ends and [4] contains.
            String[] ret = new String[5];
            if (targetGroup.getCheckedRadioButtonId() == fileRadio.getId()) {
                ret[0] = "file";
            } else if (targetGroup.getCheckedRadioButtonId() == folderRadio.getId()) {
                ret[0] = "folder";
            } else {
                // Reached when no radio button is checked, for example when filterType matched
                // none of the three choices.
                ret[0] = "all";
            }

            if (filterCheck.isChecked()) {
                ret[1] = "true";
                ret[2] = beginEdit.getText().toString();
                ret[3] = endEdit.getText().toString();
                ret[4] = containEdit.getText().toString();
                // With the filter on but all three fields empty, a toast asks for a filter and the
                // dialog stays open with no result.
                if (ret[2].length() == 0 && ret[3].length() == 0 && ret[4].length() == 0) {
                    ToastUtil.show(context, context.getString(R.string.input_file_name_filter), Toast.LENGTH_SHORT);
                    return;
                }
            } else {
                // With the filter off, the three texts are returned as empty strings, not null.
                ret[1] = "false";
                ret[2] = "";
                ret[3] = "";
                ret[4] = "";
            }

            callback.run(ret);
            dismiss();
        } else if (cancelButton == v) {
            // dismiss does not fire the cancel listener, so the callback gets null only once here.
            callback.run(null);
            dismiss();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.detailed_select_dialog);
        setOnCancelListener(this);

        filterCheck = (CheckBox) findViewById(R.id.useFileFilterChk);
        inputMsg = (TextView) findViewById(R.id.inputMsgTv);
        inputMsg.setText(R.string.input_select_filetype);
        beginEdit = (EditText) findViewById(R.id.beginwithEd);
        // Each field is a single line of plain text whose keyboard action is Done.
        beginEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        beginEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        endEdit = (EditText) findViewById(R.id.endwithEd);
        endEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        endEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        containEdit = (EditText) findViewById(R.id.containwithEd);
        containEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        containEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        targetGroup = (RadioGroup) findViewById(R.id.targetRG);
        fileRadio = (RadioButton) findViewById(R.id.fileRB);
        folderRadio = (RadioButton) findViewById(R.id.folderRB);
        allRadio = (RadioButton) findViewById(R.id.allRB);
        okButton = (Button) findViewById(R.id.okBtn);
        cancelButton = (Button) findViewById(R.id.cancelBtn);

        filterCheck.setOnClickListener(this);
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        if ("all".equalsIgnoreCase(filterType)) {
            allRadio.setChecked(true);
        } else if ("file".equalsIgnoreCase(filterType)) {
            fileRadio.setChecked(true);
        } else if ("folder".equalsIgnoreCase(filterType)) {
            folderRadio.setChecked(true);
        }

        // The checkbox is set before updateFilterEnabled so the fields' enabled state matches it.
        filterCheck.setChecked(useFilter);

        beginEdit.setText(beginWith);
        endEdit.setText(endWith);
        containEdit.setText(containWith);

        updateFilterEnabled();

        mediaReceiver = new MediaEventReceiver();
        // Unregistered again in onCancel or onStop, whichever runs first.
        context.registerReceiver(mediaReceiver, mediaReceiver.buildFilter());
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mediaReceiver != null) {
            context.unregisterReceiver(mediaReceiver);
            mediaReceiver = null;
        }
    }

    private class MediaEventReceiver extends BroadcastReceiver {
        public IntentFilter buildFilter() {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_MEDIA_EJECT);
            filter.addAction(Intent.ACTION_MEDIA_REMOVED);
            filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            filter.addAction(Intent.ACTION_MEDIA_SHARED);
            // These media broadcasts carry a file: URI, and a filter without a data scheme would
            // not match intents that carry data.
            filter.addDataScheme("file");

            return filter;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.debug("DetailedSelectDialog", "Received MEDIA event: " + intent);
            // Events are ignored unless the dialog is showing.
            if (isShowing() == true) {
                // When the owning activity is finishing, nothing is done; otherwise the caller
                // gets null and the dialog closes, and onStop then unregisters this receiver.
                if (DetailedSelectDialog.this.context != null && DetailedSelectDialog.this.context instanceof Activity && ((Activity) DetailedSelectDialog.this.context).isFinishing()) {
                } else {
                    callback.run(null);
                    try {
                        dismiss();
                    } catch (Exception ex) {
                        LogUtil.error(ex);
                    }
                }
            }
        }
    }

}
