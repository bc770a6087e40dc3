/*
 * Shows a delete-confirmation dialog listing files whose checkboxes the user can toggle, then
 * reports the choice through a ResultCallback: Boolean.TRUE for delete, null for cancel, back or
 * removed storage. The static show method fills the title, a weak reference to the caller's list
 * and the callback before onCreate runs, and onCreate then builds the views, the adapter and a
 * media broadcast receiver from that state. Toggling changes the selected flag on the caller's own
 * FileItem objects, so the caller reads the selection from its list after the callback. The
 * receiver is unregistered once, by whichever of onCancel or onStop runs first.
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
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import callback.ResultCallback;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.util.LogUtil;

import smbfile.SmbFileItem;

public class SmbFileDeleteDialog extends Dialog implements View.OnClickListener, DialogInterface.OnCancelListener
{

    private final String tag = "SmbFileDeleteDialog";
    private Context context;

    private TextView titleView;
    private Button deleteButton;
    private Button cancelButton;
    private ListView fileList;

    private ResultCallback callback;
    /**
     * Held weakly, so if nothing else keeps the list alive, initViews finds it gone and dismisses
     * the dialog without building the list.
     */
    private WeakReference files;
    private FileListAdapter adapter;
    private String title;
    private LayoutInflater inflater;
    private BitmapDrawable checkedIcon;
    private BitmapDrawable uncheckedIcon;

    /**
     * Non-null only while registered; onCancel and onStop set it to null after unregistering so
     * the second of them skips unregistering.
     */
    private MediaReceiver mediaReceiver;

    public SmbFileDeleteDialog(Context context) {
        super(context, R.style.Theme_SkinAlertDialog);
        this.context = context;
    }

    /**
     * Needs files to be set, which show does before showing the dialog; it runs from onCreate
     * after initResources.
     */
    private void initViews()
    {
        if (files.get() == null) {
            dismiss();
            return;
        }

        deleteButton = (Button) findViewById(R.id.deleteBtn);
        cancelButton = (Button) findViewById(R.id.cancelBtn);
        titleView = (TextView) findViewById(R.id.titleTv);
        deleteButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        fileList = (ListView) findViewById(R.id.fileList);
        fileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView a, View v, int position, long id)
            {
                // Flips the flag on the FileItem itself and redraws the list so the row's check
                // icon follows it.
                SmbFileItem item = (SmbFileItem) adapter.getItem(position);
                if (item != null) {
                    item.selected = !item.selected;
                    adapter.notifyDataSetChanged();
                }
            }
        });

        titleView.setText(title);

        // The adapter wraps the caller's list, not a copy, so toggles are visible to the caller.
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
     * Fields are set before dialog.show(), because show triggers onCreate, which reads files and
     * title.
     */
    public static SmbFileDeleteDialog show(Context context, String title, ArrayList list, ResultCallback callback)
    {
        SmbFileDeleteDialog dialog = new SmbFileDeleteDialog(context);
        dialog.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
        dialog.setTitle(title);
        dialog.title = title;
        dialog.files = new WeakReference(list);
        dialog.callback = callback;

        dialog.show();
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        // A back press or outside touch cancels, and reports null just like the cancel button.
        callback.run(null);
        if (mediaReceiver != null) {
            context.unregisterReceiver(mediaReceiver);
            mediaReceiver = null;
        }
    }

    @Override
    public void onClick(View v) {
        // Reports TRUE and dismisses; dismissing leads to onStop, which unregisters the receiver.
        if (deleteButton == v) {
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
        // Window features must be requested before setContentView adds content.
        this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.fc_filedelete_dialog);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(lp);

        mediaReceiver = new MediaReceiver();
        // On API level 33 and up, registering needs an explicit export flag; RECEIVER_EXPORTED
        // lets the system's media broadcasts reach it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(mediaReceiver, mediaReceiver.createFilter());
        } else {
            context.registerReceiver(mediaReceiver, mediaReceiver.createFilter(), Context.RECEIVER_EXPORTED);
        }
        setOnCancelListener(this);

        // Icons and inflater are loaded first because the adapter's getView uses them while
        // drawing rows.
        initResources();
        initViews();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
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
            // Out-of-range positions give null, which the click listener and getView both skip.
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

            // Inflates a row and caches its views in a ViewHolder tag only for a new row; recycled
            // rows reuse the tag.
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
                    // A directory named "docs" is shown as "docs (*" plus the folder string plus
                    // ")".
                    name = name + " (*" + context.getString(R.string.folder) + ")";
                }
                viewHolder.nameView.setText(name);
                viewHolder.checkIcon.setVisibility(View.VISIBLE);
                // Both branches set the icon, because a recycled row still holds the previous
                // item's drawable.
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
     * Closes the dialog when storage is ejected, removed, unmounted or shared, reporting null to
     * the callback.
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
            // Media intents carry a file URI, so the filter needs the "file" scheme to match them.
            filter.addDataScheme("file");
            return filter;
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            LogUtil.d(tag, "Received MEDIA event: " + intent);
            // Acts only if the dialog is still showing and the owning Activity, if the context is
            // one, is not finishing.
            if (isShowing() && (SmbFileDeleteDialog.this.context == null || !(SmbFileDeleteDialog.this.context instanceof Activity) || !((Activity) SmbFileDeleteDialog.this.context).isFinishing())) {
                callback.run(null);
                try {
                    // Exceptions from dismiss are logged so the broadcast handler does not throw.
                    dismiss();
                } catch (Exception e) {
                    LogUtil.e(e);
                }
                return;
            }
        }
    }
}
