/*
 * Shows a dialog for copying or moving SMB files to a local folder: a checkable file list, the
 * destination path and a choice of how to handle existing files (skip, overwrite or rename). The
 * static show method stores the title, operation type, destination, a weak reference to the
 * caller's list and the callback, and onCreate then builds the views from that state. Pressing the
 * copy button saves the chosen conflict mode to AppSettings and preferences, then calls back with
 * Boolean.TRUE. Cancel, back and storage-removal broadcasts call back with null. Selection is kept
 * in the selected flag of the caller's FileItem objects, which the caller reads after the
 * callback.
 */
package org.test.flashtest.browser.smb.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import callback.ResultCallback;

import settings.AppSettings;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ScreenUtil;

import prefs.PrefUtil;

import smbfile.SmbFileItem;

public class SmbFileDownloadDialog extends Dialog implements View.OnClickListener, DialogInterface.OnCancelListener
{

    private final String tag = "SmbFileDownloadDialog";
    private Context context;

    private TextView titleView;
    private Button copyButton;
    private Button cancelButton;
    private ListView fileList;
    private TextView destPathView;
    private RadioGroup copyTypeGroup;
    private RadioButton skipRadio;
    private RadioButton overwriteRadio;
    private RadioButton renameRadio;

    private ResultCallback callback;
    /**
     * Weak, so if the caller drops the list, initViews finds null and dismisses instead of
     * building the list.
     */
    private WeakReference files;
    private FileListAdapter adapter;
    private String title;
    private String destPath;
    /**
     * Picks the button label: 1 gives the copy string, 2 the move string, and other values keep
     * the layout's text.
     */
    private int copyType;
    private LayoutInflater inflater;
    private BitmapDrawable checkedIcon;
    private BitmapDrawable uncheckedIcon;

    /**
     * Set to null after the first unregister, so onCancel and onStop never both unregister it.
     */
    private MediaReceiver mediaReceiver;

    public SmbFileDownloadDialog(Context context) {
        super(context, R.style.Theme_SkinAlertDialog);
        this.context = context;
    }

    /**
     * Runs from onCreate after initResources; it relies on every field that show set before
     * showing the dialog.
     */
    private void initViews()
    {
        if (files.get() == null) {
            dismiss();
            return;
        }

        copyButton = (Button) findViewById(R.id.copyBtn);
        cancelButton = (Button) findViewById(R.id.cancelBtn);
        titleView = (TextView) findViewById(R.id.titleTv);
        destPathView = (TextView) findViewById(R.id.destPathTv);
        copyTypeGroup = (RadioGroup) findViewById(R.id.copyTypeRadiogrp);
        skipRadio = (RadioButton) findViewById(R.id.skipRadio);
        overwriteRadio = (RadioButton) findViewById(R.id.overwriteRadio);
        renameRadio = (RadioButton) findViewById(R.id.renameRadio);

        fileList = (ListView) findViewById(R.id.fileList);
        fileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView a, View v, int position, long id)
            {
                // Toggling mutates the shared FileItem, so the caller sees the selection without
                // any copy back.
                SmbFileItem item = (SmbFileItem) adapter.getItem(position);
                if (item != null) {
                    item.selected = !item.selected;
                    adapter.notifyDataSetChanged();
                }
            }
        });


        copyButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        if (copyType == 1) {
            copyButton.setText(com.dalvero.myedit.R.string.copy);
        } else if (copyType == 2) {
            copyButton.setText(R.string.move);
        }

        // 0 = skip, 1 = overwrite, 2 = rename existing files
        int copyTypeSetting = AppSettings.getInstance().copyType;
        // Restores the last conflict mode; a value other than 0, 1 or 2 leaves no radio checked.
        switch (copyTypeSetting) {
            case 1:
                copyTypeGroup.check(R.id.overwriteRadio);
                break;
            case 2:
                copyTypeGroup.check(R.id.renameRadio);
                break;
            case 0:
                copyTypeGroup.check(R.id.skipRadio);
                break;
        }
        titleView.setText(title);
        destPathView.setText(destPath);
        destPathView.setSelected(true);

        // Wraps the caller's list itself; the adapter never copies or changes its size.
        adapter = new FileListAdapter((ArrayList) files.get());
        fileList.setAdapter(adapter);
    }

    private void initResources()
    {
        checkedIcon = (BitmapDrawable) context.getResources().getDrawable(R.drawable.fc_select_on);
        uncheckedIcon = (BitmapDrawable) context.getResources().getDrawable(R.drawable.fc_select_off);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Every field must be set before dialog.show(), since show runs onCreate, which reads them.
     */
    public static SmbFileDownloadDialog show(Context context, String title, int copyType, String destPath, ArrayList list, ResultCallback callback)
    {
        SmbFileDownloadDialog dialog = new SmbFileDownloadDialog(context);
        dialog.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
        dialog.setTitle(title);
        dialog.title = title;
        dialog.copyType = copyType;
        dialog.files = new WeakReference(list);
        dialog.destPath = destPath;
        dialog.callback = callback;

        dialog.show();
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        // Cancel by back press or outside touch reports null, the same result as the cancel
        // button.
        callback.run(null);
        if (mediaReceiver != null) {
            context.unregisterReceiver(mediaReceiver);
            mediaReceiver = null;
        }

    }

    @Override
    public void onClick(View v) {
        if (copyButton == v) {
            AppSettings appSettings = AppSettings.getInstance();
            // If no radio is checked, none of the branches match and the previous fileCopyType is
            // saved unchanged.
            int id = copyTypeGroup.getCheckedRadioButtonId();
            if (id == R.id.skipRadio) {
                appSettings.copyType = 0;
            } else if (id == R.id.overwriteRadio) {
                appSettings.copyType = 1;
            } else if (id == R.id.renameRadio) {
                appSettings.copyType = 2;
            }
            // Saves the mode under this key so the next dialog starts with the same radio checked
            // through AppSettings.
            PrefUtil.putInt(context, "sel_file_browser_copytype_key", appSettings.copyType);
            // The caller is called back only after the setting is stored, so it can read the
            // chosen mode from AppSettings.
            callback.run(Boolean.TRUE);
            dismiss();
        } else if (cancelButton == v) {
            callback.run(null);
            dismiss();
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Features must be requested before setContentView, or the window rejects the request.
        this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.fc_filecopy_dialog);
        // 440 dp is converted to pixels, and the int cast drops any fraction before it becomes the
        // fixed window height.
        float height = (int) ScreenUtil.convertDpToPixel(context, 440.0F);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = (int) height;
        getWindow().setAttributes(lp);

        mediaReceiver = new MediaReceiver();
        // API level 33 and up requires an export flag when registering; exported lets system media
        // broadcasts arrive.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(mediaReceiver, mediaReceiver.createFilter());
        } else {
            context.registerReceiver(mediaReceiver, mediaReceiver.createFilter(), Context.RECEIVER_EXPORTED);
        }
        setOnCancelListener(this);

        // Order matters: getView draws rows with the inflater and icons that initResources loads.
        initResources();
        initViews();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Skipped if onCancel already unregistered the receiver.
        if (mediaReceiver != null) {
            context.unregisterReceiver(mediaReceiver);
            mediaReceiver = null;
        }
    }

    class FileListAdapter extends BaseAdapter
    {
        private ArrayList items;

        public FileListAdapter(ArrayList list) {
            this.items = list;
        }

        @Override
        public int getCount()
        {
            return items.size();
        }

        @Override
        public Object getItem(int position)
        {
            // Positions outside the list return null, which both getView and the click listener
            // treat as nothing to show or toggle.
            if (position >= 0 && position < items.size()) {
                return items.get(position);
            } else {
                return null;
            }
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View rowView = null;
            ViewHolder viewHolder;

            // New rows are inflated and their views stored in a ViewHolder tag; recycled rows
            // reuse that tag instead of searching again.
            if (convertView == null) {
                rowView = (ViewGroup) inflater.inflate(R.layout.fc_filecopy_item, parent, false);

                viewHolder = new ViewHolder();
                viewHolder.checkIcon = (ImageView) rowView.findViewById(R.id.checkIv);
                viewHolder.nameView = (TextView) rowView.findViewById(R.id.nameTv);
                rowView.setTag(viewHolder);
            } else {
                rowView = (ViewGroup) convertView;
                viewHolder = (ViewHolder) convertView.getTag();
            }

            SmbFileItem item = (SmbFileItem) getItem(position);
            if (item != null) {
                String name = item.name;
                if (item.isDirectory) {
                    // A directory "photos" is shown as "photos (*" plus the folder string plus
                    // ")"; files show the bare name.
                    name = name + " (*" + context.getString(R.string.folder) + ")";
                }
                viewHolder.nameView.setText(name);
                viewHolder.checkIcon.setVisibility(View.VISIBLE);
                // Sets the icon on every bind, since a recycled row keeps the drawable of whatever
                // item it showed before.
                if (item.selected) {
                    viewHolder.checkIcon.setImageDrawable(checkedIcon);
                } else {
                    viewHolder.checkIcon.setImageDrawable(uncheckedIcon);
                }
            }
            return rowView;
        }
    }

    class ViewHolder
    {
        TextView nameView;
        ImageView checkIcon;
    }

    /**
     * Closes the dialog with a null result when external storage is ejected, removed, unmounted or
     * shared.
     */
    private class MediaReceiver extends BroadcastReceiver
    {
        public MediaReceiver()
        {
        }

        public IntentFilter createFilter()
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_MEDIA_EJECT);
            filter.addAction(Intent.ACTION_MEDIA_REMOVED);
            filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            filter.addAction(Intent.ACTION_MEDIA_SHARED);
            // These media intents carry a file URI, so without this scheme the filter would match
            // none of them.
            filter.addDataScheme("file");
            return filter;
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            LogUtil.d(tag, "Received MEDIA event: " + intent);
            // Acts only while showing and, when the context is an Activity, only if that Activity
            // is not finishing.
            if (isShowing() && (SmbFileDownloadDialog.this.context == null || !(SmbFileDownloadDialog.this.context instanceof Activity) || !((Activity) SmbFileDownloadDialog.this.context).isFinishing())) {
                callback.run(null);
                try {
                    // A failing dismiss is logged rather than thrown out of the broadcast handler.
                    dismiss();
                } catch (Exception e) {
                    LogUtil.e(e);
                }
                return;
            }
        }
    }
}
