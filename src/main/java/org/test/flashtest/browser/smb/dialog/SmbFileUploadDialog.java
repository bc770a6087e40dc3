/*
 * Shows a dialog that lists the files to send to a destination path, with a tick box per file and
 * a choice of skip, overwrite or rename when a name clashes. showDialog sets every field and then
 * calls show, which runs onCreate. onCreate sizes the window, registers a media receiver, loads
 * the icons and builds the views. The Copy/Move button saves the chosen clash mode to AppSettings
 * and preferences and reports true through onDone. Cancel, a back-button cancel and a media
 * removal event report null. The receiver is unregistered in onStop or onCancel, whichever comes
 * first.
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

import app.filelist.FileItem;

import callback.ResultCallback;

import settings.AppSettings;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ScreenUtil;

import prefs.PrefUtil;

public class SmbFileUploadDialog extends Dialog implements android.view.View.OnClickListener, DialogInterface.OnCancelListener {
    private final String TAG = "SmbFileUploadDialog";
    private Context context;
    private String title;
    /**
     * A value of 1 labels the action button Copy and 2 labels it Move; any other value keeps the
     * label from the layout.
     */
    private int copyMode;
    private BitmapDrawable checkedIcon;
    private BitmapDrawable uncheckedIcon;
    private LayoutInflater inflater;
    private Button copyBtn;
    private TextView titleTv;
    private TextView destPathTv;
    private ListView fileList;
    private Button cancelBtn;

    private RadioGroup copyTypeGroup;
    private RadioButton skipRadio;
    private RadioButton overwriteRadio;
    private RadioButton renameRadio;
    private ResultCallback onDone;
    private FileAdapter adapter;
    /**
     * Weak reference to the caller's list of FileItem. The dialog shows and toggles those same
     * objects, and if the list has been collected by the time onCreate runs, the dialog closes
     * itself.
     */
    private WeakReference itemsRef;
    private String destPath;
    /**
     * Non-null only while registered. It is set back to null after unregistering, so onStop and
     * onCancel never unregister it twice, which would throw.
     */
    private MediaReceiver mediaReceiver;

    public SmbFileUploadDialog(Context context) {
        super(context, R.style.Theme_SkinAlertDialog);
        this.context = context;
    }

    private void initViews() {
        if (itemsRef.get() == null) {
            dismiss();
            return;
        }
        this.copyBtn = (Button) findViewById(R.id.copyBtn);
        this.cancelBtn = (Button) findViewById(R.id.cancelBtn);
        this.titleTv = (TextView) findViewById(R.id.titleTv);
        this.destPathTv = (TextView) findViewById(R.id.destPathTv);

        this.copyTypeGroup = (RadioGroup) findViewById(R.id.copyTypeRadiogrp);
        this.skipRadio = (RadioButton) findViewById(R.id.skipRadio);
        this.overwriteRadio = (RadioButton) findViewById(R.id.overwriteRadio);
        this.renameRadio = (RadioButton) findViewById(R.id.renameRadio);

        this.fileList = (ListView) findViewById(R.id.fileList);
        fileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FileItem item = (FileItem) adapter.getItem(position);
                if (item != null) {
                    // The loading flag serves as the tick state that getView draws; tapping a row
                    // flips it and redraws the list.
                    item.loading = !item.loading;
                    adapter.notifyDataSetChanged();
                }
            }
        });
        this.copyBtn.setOnClickListener(this);
        this.cancelBtn.setOnClickListener(this);
        if (copyMode == 1) {
            this.copyBtn.setText(com.dalvero.myedit.R.string.copy);
        } else if (copyMode == 2) {
            this.copyBtn.setText(R.string.move);
        }

        // Preselects the radio that matches the saved mode: 0 skip, 1 overwrite, 2 rename. Any
        // other value leaves the layout's default check.
        int copyType = AppSettings.getInstance().copyType;
        switch (copyType) {
            case 0:
                this.copyTypeGroup.check(skipRadio.getId());
                break;
            case 1:
                this.copyTypeGroup.check(overwriteRadio.getId());
                break;
            case 2:
                this.copyTypeGroup.check(renameRadio.getId());
                break;
        }

        this.titleTv.setText(title);
        this.destPathTv.setText(destPath);
        this.destPathTv.setSelected(true);

        // Built last, after loadIcons has set the inflater and icons that the adapter's getView
        // uses.
        this.adapter = new FileAdapter((ArrayList) itemsRef.get());
        this.fileList.setAdapter(adapter);
    }

    private void loadIcons() {
        this.checkedIcon = (BitmapDrawable) context.getResources().getDrawable(R.drawable.fc_select_on);
        this.uncheckedIcon = (BitmapDrawable) context.getResources().getDrawable(R.drawable.fc_select_off);
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public static SmbFileUploadDialog showDialog(Context context, String title, int copyMode, String destPath, ArrayList items, ResultCallback onDone) {
        SmbFileUploadDialog dialog = new SmbFileUploadDialog(context);
        // Window features must be requested before the content is created, so this happens before
        // show. Every field below is also set before show, because show runs onCreate, which reads
        // them.
        dialog.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
        dialog.setTitle(title);
        dialog.title = title;
        dialog.copyMode = copyMode;
        dialog.itemsRef = new WeakReference(items);
        dialog.destPath = destPath;
        dialog.onDone = onDone;

        dialog.show();
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // A back-button cancel counts as a refusal: the callback gets null, the same as with the
        // Cancel button.
        onDone.run(null);
        if (mediaReceiver != null) {
            context.unregisterReceiver(mediaReceiver);
            mediaReceiver = null;
        }
    }

    @Override
    public void onClick(View v) {
        if (copyBtn == v) {
            // Maps the checked radio back into the shared copyType, the inverse of the mapping in
            // initViews, and persists it. The next dialog and DownloadFileTask.downloadItem then
            // read the same mode.
            int type = copyTypeGroup.getCheckedRadioButtonId();
            if (type == overwriteRadio.getId()) {
                AppSettings.getInstance().copyType = 1;
            } else if (type == skipRadio.getId()) {
                AppSettings.getInstance().copyType = 0;
            } else if (type == renameRadio.getId()) {
                AppSettings.getInstance().copyType = 2;
            }
            PrefUtil.putInt(context, "sel_file_browser_copytype_key", AppSettings.getInstance().copyType);

            // true means confirm. onDone is called before dismiss, so the callback runs while the
            // dialog is still showing.
            onDone.run(true);
            dismiss();
        } else if (cancelBtn == v) {
            onDone.run(null);
            dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.fc_filecopy_dialog);

        // Full width and a fixed height taken from ScreenUtil for 440; the result is truncated to
        // int before use.
        final float targetHeight = (int) ScreenUtil.convertDpToPixel(context, 440.f);

        WindowManager.LayoutParams lyParam = getWindow().getAttributes();
        lyParam.width = WindowManager.LayoutParams.MATCH_PARENT;
        lyParam.height = (int) targetHeight;
        getWindow().setAttributes(lyParam);

        this.mediaReceiver = new MediaReceiver();
        // The three-argument registerReceiver with RECEIVER_EXPORTED exists only from API 33, so
        // older versions use the two-argument form.
        if (Build.VERSION.SDK_INT < 33) {
            context.registerReceiver(mediaReceiver, mediaReceiver.createFilter());
        } else {
            context.registerReceiver(mediaReceiver, mediaReceiver.createFilter(), Context.RECEIVER_EXPORTED);
        }

        this.setOnCancelListener(this);
        // loadIcons must run before initViews, because initViews creates the adapter whose rows
        // need the inflater and icons.
        this.loadIcons();
        this.initViews();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Also reached after dismiss, so this covers the exits that skip onCancel; the null check
        // prevents a second unregister.
        if (mediaReceiver != null) {
            context.unregisterReceiver(mediaReceiver);
            mediaReceiver = null;
        }
    }

    /**
     * Cached row views, stored as the row's tag so that a recycled row skips findViewById.
     */
    class ViewHolder {
        ImageView checkIv;
        TextView nameTv;
    }

    class FileAdapter extends BaseAdapter {
        private ArrayList items;

        public FileAdapter(ArrayList items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            // Out-of-range positions give null, which the click listener and getView both treat as
            // nothing to do.
            if (position < 0 || position >= items.size())
                return null;
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewGroup group = null;
            ViewHolder holder = null;
            if (convertView == null) {
                group = (ViewGroup) inflater.inflate(R.layout.fc_filecopy_item, parent, false);
                holder = new ViewHolder();
                holder.checkIv = (ImageView) group.findViewById(R.id.checkIv);
                holder.nameTv = (TextView) group.findViewById(R.id.nameTv);
                group.setTag(holder);
            } else {
                group = (ViewGroup) convertView;
                holder = (ViewHolder) convertView.getTag();
            }

            FileItem item = (FileItem) getItem(position);
            if (item != null) {
                String name = item.rawName;
                // A directory with a positive rotation value shows it after the name; for example,
                // rawName Docs with rotation 3 gives "Docs ( 3 )".
                if (item.file.isDirectory() && item.rotation > 0) {
                    name = name + " ( " + String.valueOf(item.rotation) + " )";
                }
                holder.nameTv.setText(name);

                holder.checkIv.setVisibility(View.VISIBLE);
                if (item.loading) {
                    holder.checkIv.setImageDrawable(checkedIcon);
                } else {
                    holder.checkIv.setImageDrawable(uncheckedIcon);
                }
            }
            return group;
        }
    }


    private class MediaReceiver extends BroadcastReceiver {

        public IntentFilter createFilter() {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
            intentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
            intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            intentFilter.addAction(Intent.ACTION_MEDIA_SHARED);
            // Media broadcasts carry a file: URI, and an intent with data only matches a filter
            // that names its scheme, so without this line none of the four actions would arrive.
            intentFilter.addDataScheme("file");
            return intentFilter;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.d(TAG, "Received MEDIA event: " + intent);
            // Acts only while the dialog is showing and, when the context is an Activity, only
            // while it is not finishing; it then reports null like the Cancel button. dismiss is
            // wrapped because the window may already be going away, and any error is only logged.
            if (isShowing() &&
                    (SmbFileUploadDialog.this.context == null || !(SmbFileUploadDialog.this.context instanceof Activity) || !((Activity) SmbFileUploadDialog.this.context).isFinishing())) {
                onDone.run(null);
                try {
                    dismiss();
                } catch (Exception e) {
                    LogUtil.e(e);
                }
            }
        }
    }

}
