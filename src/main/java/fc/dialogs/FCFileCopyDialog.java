/*
 * Shows a copy or move confirmation for a list of files. The user can toggle each file and pick
 * how name conflicts are handled. The answer goes to a callback.ResultCallback: true on confirm, and
 * null on cancel or a media event. showCopyDialog stores the title, mode, destination and a weak
 * reference to the item list, then calls show(), which runs onCreate. onCreate sizes the window,
 * registers a media receiver, loads the icons and inflater, and builds the views. Toggles are
 * written into the FileItem objects of the given list, and the conflict mode is saved only when
 * the user confirms.
 */
package fc.dialogs;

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

import settings.AppSettings;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ScreenUtil;

import prefs.PrefUtil;

public class FCFileCopyDialog extends Dialog implements View.OnClickListener, DialogInterface.OnCancelListener {
    private final String tag = "FCFileCopyDialog";

    private callback.ResultCallback callback;
    private Context context;
    private Button copyButton, cancelButton;
    private TextView titleView, destPathView;
    private RadioButton skipButton, overwriteButton, renameButton;
    private RadioGroup copyTypeGroup;
    private String title, destPath;
    /**
     * Weak reference to the given list. If it is cleared before onCreate, initViews dismisses the
     * dialog without calling the callback.
     */
    private WeakReference itemsRef;
    /**
     * 1 labels the confirm button copy and 2 labels it move; any other value keeps the layout's
     * text.
     */
    private int mode;
    /**
     * Non-null only while registered; whichever of onCancel and onStop runs first unregisters it
     * and nulls it.
     */
    private MediaEventReceiver receiver;
    private ListView fileList;
    private LayoutInflater inflater;
    private FileListAdapter adapter;
    /**
     * Loaded by loadResources before initViews creates the adapter, because getView draws them.
     */
    private BitmapDrawable selectOnIcon, selectOffIcon;

    public FCFileCopyDialog(Context context) {
        super(context, R.style.Theme_SkinAlertDialog);
        this.context = context;
    }

    private void initViews() {
        // A cleared reference means the list is gone. The dialog closes without wiring any views,
        // and onStop still releases the receiver.
        if (itemsRef.get() == null) {
            dismiss();
            return;
        }

        copyButton = (Button) findViewById(R.id.copyBtn);
        cancelButton = (Button) findViewById(R.id.cancelBtn);
        titleView = (TextView) findViewById(R.id.titleTv);
        destPathView = (TextView) findViewById(R.id.destPathTv);
        copyTypeGroup = (RadioGroup) findViewById(R.id.copyTypeRadiogrp);
        skipButton = (RadioButton) findViewById(R.id.skipRadio);
        overwriteButton = (RadioButton) findViewById(R.id.overwriteRadio);
        renameButton = (RadioButton) findViewById(R.id.renameRadio);
        fileList = (ListView) findViewById(R.id.fileList);
        fileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            /**
             * fileList Click Event 설정.
             */
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                // A tap flips the item's loading flag, which the adapter draws as the on or off
                // icon. notifyDataSetChanged redraws the rows so the new state shows.
                FileItem fItem = (FileItem) adapter.getItem(position);
                if (fItem != null) {
                    fItem.loading = !fItem.loading;
                    adapter.notifyDataSetChanged();
                }
            }
        });

        copyButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        if (mode == 1) {
            copyButton.setText(com.dalvero.myedit.R.string.copy);
        } else if (mode == 2) {
            copyButton.setText(R.string.move);
        }
        // Preselects the last confirmed conflict mode: 0 skip, 1 overwrite, 2 rename. Any other
        // value leaves no button checked.
        switch (AppSettings.getInstance().copyType) {
            case 0:
                copyTypeGroup.check(R.id.skipRadio);
                break;
            case 1:
                copyTypeGroup.check(R.id.overwriteRadio);
                break;
            case 2:
                copyTypeGroup.check(R.id.renameRadio);
                break;
        }

        titleView.setText(title);
        destPathView.setText(destPath);
        destPathView.setSelected(true);
        // Built last, after loadResources supplied the inflater and icons. The cast relies on
        // showCopyDialog having wrapped an ArrayList.
        adapter = new FileListAdapter((ArrayList) itemsRef.get());
        fileList.setAdapter(adapter);
    }

    private void loadResources() {
        // The casts need both resources to decode as bitmaps; a different drawable type would
        // throw ClassCastException here.
        selectOnIcon = (BitmapDrawable) context.getResources().getDrawable(R.drawable.fc_select_on);
        selectOffIcon = (BitmapDrawable) context.getResources().getDrawable(R.drawable.fc_select_off);

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Ask question<br/>
     * <b>Note:</b>
     * Call this method in the UI thread
     *
     * @param context  activity context
     * @param title    dialog title
     * @param mode     copy mode(1:copy 2:move)
     * @param destPath destPath
     * @param items    items
     * @param callback function to be called with the user's choice.
     *                 Boolean.TRUE if confirmed, null if Cancel.
     * @return the shown dialog
     */
    public static FCFileCopyDialog showCopyDialog(Context context, String title, int mode, String destPath, java.util.ArrayList items, callback.ResultCallback callback) {
        FCFileCopyDialog aDialog = new FCFileCopyDialog(context);
        // dialog title
        aDialog.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
        aDialog.setTitle(title);

        aDialog.title = title;
        aDialog.mode = mode;
        // Only a weak reference is kept, so the dialog alone does not keep the list alive; the
        // caller's references decide its lifetime.
        aDialog.itemsRef = new WeakReference(items);
        aDialog.destPath = destPath;
        aDialog.callback = callback;

        aDialog.show();

        return aDialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // A cancel reports null and releases the receiver. Nulling it keeps onStop from
        // unregistering it again.
        callback.run(null);
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    @Override
    public void onClick(View v) {
        if (copyButton == v) {
            // Maps the checked button to copyType 0, 1 or 2. If no button is checked, the previous
            // value is kept and is still saved below.
            int id = copyTypeGroup.getCheckedRadioButtonId();
            if (id == R.id.skipRadio) {
                AppSettings.getInstance().copyType = 0;
            } else if (id == R.id.overwriteRadio) {
                AppSettings.getInstance().copyType = 1;
            } else if (id == R.id.renameRadio) {
                AppSettings.getInstance().copyType = 2;
            }
            // The updated in-memory setting is also written to preferences under this key.
            PrefUtil.putInt(context, "sel_file_browser_copytype_key", AppSettings.getInstance().copyType);

            // The callback runs before dismiss. Dismiss does not fire onCancel, so only one answer
            // is sent.
            callback.run(true);
            dismiss();
            return;
        }

        if (cancelButton == v) {
            callback.run(null);
            dismiss();
            return;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.fc_filecopy_dialog);

        // set the dialog width and height
        float popDialogSize = ScreenUtil.convertDpToPixel(context, 440);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = (int) popDialogSize;
        getWindow().setAttributes(lp);

        // BroadcastReceiver 등록
        receiver = new MediaEventReceiver();
        // Below API 33 the two-argument overload is used. From 33 on, the flag form marks the
        // receiver exported so system media broadcasts reach it.
        if (Build.VERSION.SDK_INT < 33) {
            context.registerReceiver(receiver, receiver.createIntentFilter());
        } else {
            context.registerReceiver(receiver, receiver.createIntentFilter(), Context.RECEIVER_EXPORTED);
        }

        // set event listener & callback
        setOnCancelListener(this);

        // Must run before initViews, whose adapter inflates rows with inflater and draws the
        // icons.
        loadResources();
        initViews();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    class FileListAdapter extends BaseAdapter {
        private ArrayList items;

        public FileListAdapter(ArrayList items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            // No null check is needed in normal use, because items comes from itemsRef after
            // initViews saw it had not been cleared.
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            if (position >= 0 && position < items.size()) {
                return items.get(position);
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The holder is cached in the row's tag so recycled rows skip findViewById.
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = (ViewGroup) inflater.inflate(R.layout.fc_filecopy_item, parent, false);
                holder = new ViewHolder();
                holder.iconView = (ImageView) convertView.findViewById(R.id.checkIv);
                holder.nameView = (TextView) convertView.findViewById(R.id.nameTv);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            FileItem fItem = (FileItem) getItem(position);
            if (fItem != null) {
                // name
                String fileName = fItem.rawName;
                // A directory with a positive rotation gets the number appended: rawName "docs"
                // with rotation 3 shows "docs ( 3 )". Files and zero values show rawName alone.
                if (fItem.file.isDirectory() && fItem.rotation > 0) {
                    fileName += " ( " + String.valueOf(fItem.rotation) + " )";
                }
                holder.nameView.setText(fileName);
                holder.iconView.setVisibility(View.VISIBLE);
                // loading serves as the selection flag that row taps flip. Both branches set the
                // image, so recycled rows never keep a stale icon.
                if (fItem.loading) {
                    holder.iconView.setImageDrawable(selectOnIcon);
                } else {
                    holder.iconView.setImageDrawable(selectOffIcon);
                }
            }
            return convertView;
        }
    }

    class ViewHolder {
        ImageView iconView;
        TextView nameView;
    }

    /**
     * Media Event을 받기 위한 Receiver
     */
    private class MediaEventReceiver extends BroadcastReceiver {
        /**
         * MediaEvent를 받기 위한 filter 생성
         */
        public IntentFilter createIntentFilter() {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_MEDIA_EJECT);
            filter.addAction(Intent.ACTION_MEDIA_REMOVED);
            filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            filter.addAction(Intent.ACTION_MEDIA_SHARED);
            // Media broadcasts carry a file: URI for the mount point, so a filter without this
            // scheme would not match them.
            filter.addDataScheme("file");
            return filter;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.d(tag, "Received MEDIA event: " + intent);
            // Only a showing dialog reacts. If its Activity is already finishing, the event is
            // ignored and no answer is sent.
            if (FCFileCopyDialog.this.isShowing()) {
                if (FCFileCopyDialog.this.context != null && FCFileCopyDialog.this.context instanceof Activity) {
                    if (((Activity) FCFileCopyDialog.this.context).isFinishing()) {
                        return;
                    }
                }
                // Removed media counts as a cancel: null is reported and the dialog closes.
                // Exceptions from dismiss are logged so they do not escape onReceive.
                callback.run(null);
                try {
                    FCFileCopyDialog.this.dismiss();
                } catch (Exception e) {
                    LogUtil.e(e);
                }
            }

        }
    }
}
