/*
 * Binds FileItems to rows of the usage screen's list and keeps the state those rows read: editMode
 * for check box visibility and listedBytes for the bars, both set by the screen through
 * setEditMode and refresh. Check state lives on the items themselves, so the counts and
 * clearSelection work on the list rather than on rows. release drops the callback and thumbnail
 * source; after that, rows still bind but report no changes and set no file icons.
 */
package org.test.flashtest.sdcardstatus.ui;

import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

import model.FileItem;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.util.FileThumbNail;
import org.test.flashtest.util.FileUtil;

/**
 * Rows of the storage usage screen: icon, name, size (with the file count of a folder), date and a
 * bar showing the entry's share of the listed bytes. In edit mode each row but the ".." head row
 * (hidden set) has a check box, whose state is kept in the item's symbolicLink flag; a change is
 * reported to the callback.
 */
public class FileItemAdapter extends ArrayAdapter<FileItem> {

    public interface Callback {
        void onSelectionChanged(boolean checked);
    }

    private final int layoutRes;
    private final ArrayList<FileItem> items;
    private FileThumbNail thumbNail;
    private Callback callback;
    private boolean editMode;
    /**
     * The bytes of all listed entries, the whole of the rows' bars; summed by refresh.
     */
    private long listedBytes;

    public FileItemAdapter(SDCardStatusActivity activity, int layoutRes, ArrayList<FileItem> items, boolean lightTheme, Callback callback) {
        super(activity, layoutRes, items);
        this.layoutRes = layoutRes;
        this.items = items;
        this.callback = callback;
        thumbNail = FileThumbNail.create(activity);
    }

    public int getCheckedCount() {
        int count = 0;
        for (FileItem item : items) {
            // The hidden head row is never counted, even when its flag is set.
            if (item.symbolicLink && !item.hidden) {
                count++;
            }
        }
        return count;
    }

    public int getTotalCount() {
        int count = 0;
        for (FileItem item : items) {
            if (!item.hidden) {
                count++;
            }
        }
        return count;
    }

    /**
     * Sums the listed bytes again after the list changed.
     */
    public void refresh(boolean changed) {
        // With changed false the old sum stays.
        if (changed) {
            listedBytes = 0;
            for (FileItem item : items) {
                // The head row and sizes of zero or below add nothing; sizes of 300 and 100 give
                // 400, the whole of each bar.
                if (!item.hidden && item.size > 0) {
                    listedBytes += item.size;
                }
            }
        }
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    public void clearSelection() {
        for (FileItem item : items) {
            item.symbolicLink = false;
        }
        // Redraws the rows so their check boxes show the cleared flags.
        notifyDataSetChanged();
    }

    public void release() {
        callback = null;
        thumbNail = null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(layoutRes, parent, false);
        final FileItem item = getItem(position);
        CheckBox check = row.findViewById(R.id.fileSelChk);
        ImageView icon = row.findViewById(R.id.fileIconIv);
        TextView size = row.findViewById(R.id.fileSizeTv);
        TextView date = row.findViewById(R.id.fileDateTv);
        ProgressBar bar = row.findViewById(R.id.usagePb);
        ((TextView) row.findViewById(R.id.fileNameTv)).setText(item.name);

        // The head row is marked by hidden, so it gets no check box, size, date or bar.
        boolean head = item.hidden;
        check.setVisibility(editMode && !head ? View.VISIBLE : View.GONE);
        // A recycled row still holds the listener of its last item; removing it first keeps
        // setChecked from writing to that item or calling back.
        check.setOnCheckedChangeListener(null);
        check.setChecked(item.symbolicLink);
        check.setOnCheckedChangeListener((button, checked) -> {
            item.symbolicLink = checked;
            if (callback != null) {
                callback.onSelectionChanged(checked);
            }
        });

        if (item.isDirectory) {
            icon.setImageResource(R.drawable.folder_basic);
        } else if (thumbNail != null) {
            // After release, thumbNail is null and file rows get no new icon.
            icon.setImageDrawable(thumbNail.getDrawable(FileUtil.getMediaTypeOfFile(item.file)));
        }
        if (head) {
            size.setText("");
            date.setText("");
            bar.setVisibility(View.INVISIBLE);
        } else {
            // Negative sizes show as 0 bytes.
            String text = Formatter.formatFileSize(getContext(), Math.max(item.size, 0));
            // Folders add their file count after the size.
            size.setText(item.isDirectory ? text + " / " + item.count : text);
            date.setText(item.getDateText());
            bar.setVisibility(View.VISIBLE);
            // The share is in percent of listedBytes, multiplied in long before dividing, so 300
            // of 400 gives 75; with nothing listed the bar is 0, which also avoids dividing by
            // zero.
            bar.setProgress(listedBytes > 0 ? (int) (Math.max(item.size, 0) * 100 / listedBytes) : 0);
        }
        return row;
    }
}
