/*
 * Target-folder picker for extracting an archive: the folder browser of CmdBrowserDialog plus a
 * button that makes a new folder in the folder shown, the charset for entry names and a preview
 * button. The callback gets String[]{target folder, charset, "true"} for OK,
 * String[]{archive path} for preview, or null on cancel.
 */
package org.test.flashtest.browser.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

import app.ui.dialog.DialogHelper;
import app.ui.dialog.UnZipBrowserDialogOpener;
import callback.ResultCallback;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.pref.ZipPreference;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.Util;

public class UnZipBrowserDialog extends CmdBrowserDialog {
    /**
     * archive is read only for its path, which the preview button hands back.
     */
    private final File archive;
    private final ArrayList<String> charsets;
    private final String charsetDefault;
    private Spinner charsetSpinner;

    private UnZipBrowserDialog(Activity activity, String title, String path, int mode, File archive,
                               ArrayList<String> charsets, String charsetDefault, ResultCallback callback) {
        super(activity, title, path, mode, "", null, false, callback);
        this.archive = archive;
        // A null list becomes an empty one, so the adapter and the default search below need no
        // null checks.
        this.charsets = charsets != null ? charsets : new ArrayList<String>();
        this.charsetDefault = charsetDefault;
    }

    /** type is the archive's type code; the dialog offers the same choices for every type. */
    public static UnZipBrowserDialog show(Activity activity, String title, String path, int mode, File archive,
                                          ArrayList<String> charsets, String charsetDefault, int type, ResultCallback callback) {
        UnZipBrowserDialog dlg = new UnZipBrowserDialog(activity, title, path, mode, archive, charsets, charsetDefault, callback);
        dlg.show();
        return dlg;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnZipBrowserDialogOpener.show(this);
        // Makes the unzip options row visible in the browser layout this dialog shares with
        // CmdBrowserDialog.
        findViewById(R.id.unzipOptionsLayout).setVisibility(View.VISIBLE);

        charsetSpinner = (Spinner) findViewById(R.id.spinner);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, charsets);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        charsetSpinner.setAdapter(adapter);
        // The first entry that contains charsetDefault as a substring is selected: with entries
        // Korean (EUC-KR) and UTF-8 and the default EUC-KR, index 0 is chosen. With no match or a
        // null default, the spinner keeps its first entry.
        for (int i = 0; i < charsets.size(); i++) {
            if (charsetDefault != null && charsets.get(i).contains(charsetDefault)) {
                charsetSpinner.setSelection(i);
                break;
            }
        }

        findViewById(R.id.createFolder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askNewFolder();
            }
        });
        findViewById(R.id.previewBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Preview finishes the dialog with a one-element array, which the callback tells
                // apart from the OK answer by its length.
                finish(new String[]{archive.getAbsolutePath()});
            }
        });
    }

    private void askNewFolder() {
        DialogHelper.showInputDialog(activity, activity.getString(R.string.explorer_create_folder), null, "", null, new ResultCallback() {
            @Override
            public void run(Object result) {
                String name = (String) result;
                // A blank or cancelled name does nothing and shows no message.
                if (name == null || name.trim().length() == 0) {
                    return;
                }
                // The new folder goes into currentDir, the folder on screen; the name is trimmed
                // both here and in the validity check.
                File folder = new File(currentDir, name.trim());
                // An existing folder of that name is accepted and simply opened; only an invalid
                // name or a failed mkdirs shows the toast.
                if (!Util.isValidFileName(name.trim()) || !(folder.isDirectory() || folder.mkdirs())) {
                    ToastUtil.show(activity, activity.getString(R.string.msg_cannot_make_folder), Toast.LENGTH_SHORT);
                    return;
                }
                // Browsing into the new folder makes it the folder that OK will choose.
                browseDirectory(folder, getFileFilter());
            }
        });
    }

    @Override
    protected void onFolderChosen(File folder) {
        // An empty spinner has no selected item, so charsetDefault is used instead; the label is
        // then passed through ZipPreference.toCharset before it goes back.
        String label = charsetSpinner.getSelectedItem() != null ? (String) charsetSpinner.getSelectedItem() : charsetDefault;
        // The third element is the string true, which marks this array as the OK answer.
        finish(new String[]{folder.getAbsolutePath(), ZipPreference.toCharset(label), String.valueOf(true)});
    }
}
