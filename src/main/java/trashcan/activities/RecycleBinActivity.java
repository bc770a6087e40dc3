/*
 * Reads the trash folder's .index properties, each key a file name inside the trash folder and its
 * value the path shown as where it came from, into RestoreItems with computed sizes, sorted newest
 * first, in a checkable list. The items, sizes and checked collections are shared state that load
 * rebuilds after every delete or restore. Deletes go through a confirm dialog and
 * CmdProgressDialog2. Restores go through RestoreFileProgressDialog2, and an OperationException
 * for a taken path leads to askOverwrite, which retries with the items still in the trash.
 */
package trashcan.activities;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.daldalor.util.SizeFormatter;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.browser.dialog.CmdProgressDialog2;
import org.test.flashtest.browser.dialog.MoveTrashCanProgressDialog2;
import org.test.flashtest.customview.MyAppCompatActivity;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;

import app.ui.dialog.DialogHelper;
import callback.ResultCallback;
import fs.entry.RestoreItem;
import fs.error.OperationException;
import pelmelix.movemodule.HiddenzoneService;
import trashcan.dialog.RecycleBinConfirmDialog;
import trashcan.dialog.RecycleBinFileDetailDialog;
import trashcan.dialog.RestoreFileProgressDialog2;
import trashcan.task.CalculateUsableSpaceTask;

/**
 * The recycle bin: lists what the browser moved to the trash can (its name, the path it came from
 * and its size; newest first) from the trash folder and its ".index". A tap shows an item's details
 * with open, delete and restore; the buttons restore or delete for good the checked items, or all
 * when none is checked.
 */
public class RecycleBinActivity extends MyAppCompatActivity implements AdapterView.OnItemClickListener, View.OnClickListener {
    /**
     * Sizes are computed once per load and reused by the rows, the detail dialog and the delete
     * total.
     */
    private final ArrayList<RestoreItem> items = new ArrayList<>();
    private final HashMap<RestoreItem, Long> sizes = new HashMap<>();
    /**
     * Cleared by every load together with the list, so checks never outlive a reload.
     */
    private final HashSet<RestoreItem> checked = new HashSet<>();
    private ArrayAdapter<RestoreItem> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recyclebin_activity);
        ListView list = findViewById(R.id.recycleBinList);
        // The adapter works on the items list itself, so load changes it in place and then calls
        // notifyDataSetChanged.
        adapter = new ArrayAdapter<RestoreItem>(this, R.layout.recyclebin_item, R.id.fileNameTv, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                final RestoreItem item = getItem(position);
                ((TextView) row.findViewById(R.id.fileNameTv)).setText(item.getFile().getName());
                ((TextView) row.findViewById(R.id.filePathTv)).setText(item.getTargetPath());
                ((TextView) row.findViewById(R.id.fileSizeTv)).setText(SizeFormatter.formatSize(sizes.get(item)));
                CheckBox box = row.findViewById(R.id.recycleItemCb);
                // The box state comes from checked rather than the recycled view, since rows are
                // reused while scrolling.
                box.setChecked(checked.contains(item));
                box.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Toggles membership: remove returns false when the item was not checked,
                        // and it is then added.
                        if (!checked.remove(item)) {
                            checked.add(item);
                        }
                    }
                });
                return row;
            }
        };
        list.setAdapter(adapter);
        list.setEmptyView(findViewById(R.id.recycleBinEmptyTv));
        list.setOnItemClickListener(this);
        findViewById(R.id.recycleBinRestoreBtn).setOnClickListener(this);
        findViewById(R.id.recycleBinDeleteBtn).setOnClickListener(this);
        load();
    }

    /** Reads the trash folder's index; items whose file is gone are left out. */
    private void load() {
        items.clear();
        sizes.clear();
        checked.clear();
        File trash = MoveTrashCanProgressDialog2.TRASH_DIR;
        Properties index = new Properties();
        // A missing or unreadable index is only logged, which leaves the list empty.
        try (FileInputStream in = new FileInputStream(new File(trash, ".index"))) {
            index.load(in);
        } catch (IOException e) {
            LogUtil.d("no trash index: " + e);
        }
        for (String name : index.stringPropertyNames()) {
            File file = new File(trash, name);
            if (file.exists()) {
                RestoreItem item = new RestoreItem(file, index.getProperty(name));
                items.add(item);
                sizes.put(item, CalculateUsableSpaceTask.sizeOf(file));
            }
        }
        // Compares b before a, so the newest last-modified time comes first.
        Collections.sort(items, (a, b) -> Long.compare(b.getFile().lastModified(), a.getFile().lastModified()));
        adapter.notifyDataSetChanged();
    }

    /** The checked items in list order, or all when none is checked. */
    private List<RestoreItem> targets() {
        ArrayList<RestoreItem> list = new ArrayList<>();
        for (RestoreItem item : items) {
            if (checked.isEmpty() || checked.contains(item)) {
                list.add(item);
            }
        }
        return list;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.recycleBinRestoreBtn) {
            // Restoring starts with overwrite false, so a taken path comes back as an error
            // instead of being replaced.
            restore(targets(), false);
        } else {
            confirmDelete(targets());
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final RestoreItem item = items.get(position);
        RecycleBinFileDetailDialog dialog = new RecycleBinFileDetailDialog(this)
                .setFileName(item.getFile().getName())
                .setFilePath(item.getTargetPath())
                .setFileSize(SizeFormatter.formatSize(sizes.get(item)));
        // Folders get no open button.
        if (item.isDirectory()) {
            dialog.hideOpenButton();
        }
        dialog.setOnActionListener(new RecycleBinFileDetailDialog.OnActionListener() {
            @Override
            public void onAction(int actionType) {
                // Action 1 opens the file, 2 asks to delete it, and any other value restores it.
                if (actionType == 1) {
                    Util.startRelativeViewer(RecycleBinActivity.this, item.getFile(), false);
                } else if (actionType == 2) {
                    confirmDelete(Collections.singletonList(item));
                } else {
                    restore(Collections.singletonList(item), false);
                }
            }
        });
        dialog.show();
    }

    private void confirmDelete(final List<RestoreItem> list) {
        if (list.isEmpty()) {
            return;
        }
        // The summary shows the sum of the stored sizes: two items of 1 MB and 3 MB give 4 MB.
        long total = 0;
        for (RestoreItem item : list) {
            total += sizes.get(item);
        }
        new RecycleBinConfirmDialog(this)
                .setTitleText(getString(R.string.delete))
                .setMessageText(getString(R.string.msg_delete_qustion))
                .setSubMessageText(getString(R.string.delete_summary, list.size(), SizeFormatter.formatSize(total)))
                .setOkAction(new Runnable() {
                    @Override
                    public void run() {
                        for (RestoreItem item : list) {
                            try {
                                // The index entry is removed only when the delete reports success;
                                // an IOException on one item is logged and the remaining items are
                                // still handled.
                                if (CmdProgressDialog2.delete(item.getFile())) {
                                    HiddenzoneService.removeFromIndex(item.getFile());
                                }
                            } catch (IOException e) {
                                LogUtil.e(e);
                            }
                        }
                        // Reloading rebuilds the list from the files that remain and clears the
                        // checks.
                        load();
                    }
                }).show();
    }

    /**
     * Puts the items back through the service. When an old path is taken, the user chooses to
     * overwrite it (the items still in the trash then go back over what is there) or to keep it
     * (that item stays in the trash and the others go on).
     */
    private void restore(final List<RestoreItem> list, boolean overwrite) {
        if (list.isEmpty()) {
            return;
        }
        RestoreFileProgressDialog2.showRestoreDialog(this, getString(R.string.restore), "", list, overwrite,
                new ResultCallback<Boolean>() {
                    @Override
                    public void run(Boolean result) {
                        // Both the success and the error callback reload, so items restored before
                        // a failure leave the list.
                        load();
                    }
                }, new ResultCallback<Exception>() {
                    @Override
                    public void run(Exception error) {
                        load();
                        // Only an OperationException carries the taken path; any other error just
                        // reloads.
                        if (error instanceof OperationException) {
                            askOverwrite(list, ((OperationException) error).path);
                        }
                    }
                });
    }

    private void askOverwrite(List<RestoreItem> list, final String takenPath) {
        final ArrayList<RestoreItem> left = new ArrayList<>();
        for (RestoreItem item : list) {
            // Items restored before the conflict are no longer in the trash, so only files still
            // present are retried.
            if (item.getFile().exists()) {
                left.add(item);
            }
        }
        DialogHelper.showConfirm(this, getString(R.string.confirm),
                getString(R.string.recyclebin_move_type_when_exist) + "\n" + takenPath, new ResultCallback<Boolean>() {
                    @Override
                    public void run(Boolean overwrite) {
                        if (!overwrite) {
                            for (int i = 0; i < left.size(); i++) {
                                // Keeping the existing file drops only the first item whose old
                                // path is the taken one; the others are retried, and a later
                                // conflict asks again.
                                if (left.get(i).getTargetPath().equals(takenPath)) {
                                    left.remove(i);
                                    break;
                                }
                            }
                        }
                        // Passes the user's choice on as the overwrite flag of the next restore
                        // run.
                        restore(left, overwrite);
                    }
                });
    }
}
