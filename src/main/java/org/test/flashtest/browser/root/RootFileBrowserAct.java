/*
 * The list shows items, which refresh rebuilds from currentFolder, and selected holds the File
 * objects ticked in select mode. openFolder is the one way to change folder, and it always empties
 * the selection before refreshing. Toolbar actions arrive through onTabClick, and rootMode drives
 * both the mode label and the checked state of toolbar button 10. Details are loaded by a
 * FileInfoLoader on the shared executor, and detailsLoading lets only one load run until
 * onFileDetailsLoaded clears it.
 */
package org.test.flashtest.browser.root;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.ScrollMain;
import org.test.flashtest.browser.root.task.RootAccessTask;
import org.test.flashtest.customview.roundcorner.RoundCornerDialogBuilder;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;

import app.ui.dialog.DialogHelper;
import callback.ResultCallback;
import filemodel.FileInfo;

/**
 * The root explorer's browser, embedded by RootFileActGroup: the files of the current folder
 * (name, size, date, permissions, link target), opened from "/", and the root toolbar: root mode
 * on/off (10, asked through RootAccessTask), the normal explorer (11), select mode (12), refresh
 * (13), sort (14), delete the selected items (15), create a folder (16) or a file (17). A tap opens
 * a folder, or shows a file's details; a long press shows the details of any item.
 */
public class RootFileBrowserAct extends Activity implements RootToolbarLayout.OnTabClickListener {
    private RootToolbarLayout toolbar;
    private TextView modeTv;
    private TextView pathTv;
    /**
     * Rebuilt from scratch on every refresh; ListView positions index straight into it.
     */
    private final ArrayList<FileInfo> items = new ArrayList<FileInfo>();
    /**
     * Keyed by File, so a selection is matched by path; it is cleared on each folder change and
     * whenever select mode is toggled.
     */
    private final HashSet<File> selected = new HashSet<File>();
    private final FileAdapter adapter = new FileAdapter();
    private File currentFolder = new File("/");
    private boolean rootMode;
    private boolean selectMode;
    /**
     * Set while a details load runs; further taps or long presses on files are ignored until
     * onFileDetailsLoaded resets it.
     */
    private boolean detailsLoading;
    /** 0 name, 1 size, 2 date; folders always come first. */
    private int sortType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.root_file_browser);
        toolbar = findViewById(R.id.rootToolbar);
        toolbar.setOnTabClickListener(this);
        modeTv = findViewById(R.id.modeTv);
        pathTv = findViewById(R.id.pathTv);
        ListView list = findViewById(R.id.fileList);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FileInfo info = items.get(position);
                if (selectMode) {
                    // In select mode a tap toggles the item: remove returns false when the item
                    // was not selected, and only then is it added.
                    if (!selected.remove(info.getFile())) {
                        selected.add(info.getFile());
                    }
                    adapter.notifyDataSetChanged();
                } else if (info.isDirectory) {
                    openFolder(info.getFile());
                } else {
                    showDetails(info);
                }
            }
        });
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                showDetails(items.get(position));
                // Returning true consumes the long press, so no tap is delivered for it as well.
                return true;
            }
        });
        showMode();
        openFolder(currentFolder);
    }

    public void openFolder(File folder) {
        currentFolder = folder;
        selected.clear();
        refresh();
    }

    /**
     * Goes up one folder; false at "/".
     */
    public boolean goBack() {
        // getParentFile returns null only at the root, where goBack reports false so the host can
        // let the back key close the screen.
        File parent = currentFolder.getParentFile();
        if (parent == null) {
            return false;
        }
        openFolder(parent);
        return true;
    }

    private void refresh() {
        items.clear();
        // listFiles returns null for a folder that cannot be read, which leaves the list empty
        // instead of failing.
        File[] files = currentFolder.listFiles();
        if (files != null) {
            for (File f : files) {
                items.add(new FileInfo(f));
            }
        }
        // Folders sort before files. Among the rest, sort type 1 orders by ascending size and type
        // 2 by ascending modification time; ties and type 0 fall back to the name, ignoring case.
        // Under type 1, files of 10 and 20 bytes list the 10-byte file first.
        Collections.sort(items, new Comparator<FileInfo>() {
            @Override
            public int compare(FileInfo a, FileInfo b) {
                if (a.isDirectory != b.isDirectory) {
                    return a.isDirectory ? -1 : 1;
                }
                if (sortType == 1 && a.getSize() != b.getSize()) {
                    return a.getSize() < b.getSize() ? -1 : 1;
                }
                if (sortType == 2 && a.getFile().lastModified() != b.getFile().lastModified()) {
                    return a.getFile().lastModified() < b.getFile().lastModified() ? -1 : 1;
                }
                return a.getName().compareToIgnoreCase(b.getName());
            }
        });
        pathTv.setText(currentFolder.getAbsolutePath());
        adapter.notifyDataSetChanged();
    }

    private void showMode() {
        modeTv.setText(rootMode ? R.string.root_mode_on : R.string.root_mode_off);
        toolbar.setCheckButton(10, rootMode);
    }

    private void showDetails(FileInfo info) {
        if (!detailsLoading) {
            detailsLoading = true;
            ImageViewerApp.getExecutor().execute(new FileInfoLoader(this, info));
        }
    }

    public void onFileDetailsLoaded() {
        detailsLoading = false;
    }

    @Override
    public void onTabClick(int actionType) {
        switch (actionType) {
            case 10:
                // Turning root mode off is immediate; turning it on waits for RootAccessTask, and
                // the mode then follows whatever it reports.
                if (rootMode) {
                    rootMode = false;
                    showMode();
                } else {
                    new RootAccessTask(this, new ResultCallback<Boolean>() {
                        @Override
                        public void run(Boolean granted) {
                            rootMode = granted;
                            showMode();
                        }
                    }).startTask();
                }
                break;
            case 11:
                // Opens the normal explorer rooted at "/", starting in the folder shown here.
                Intent intent = new Intent(this, ScrollMain.class);
                intent.putExtra("browserroot", "/");
                intent.putExtra("startpath", currentFolder.getAbsolutePath());
                startActivity(intent);
                break;
            case 12:
                // Entering or leaving select mode drops any ticks, and the redraw shows or hides
                // the row check boxes.
                selectMode = !selectMode;
                selected.clear();
                toolbar.setCheckButton(12, selectMode);
                adapter.notifyDataSetChanged();
                break;
            case 13:
                refresh();
                break;
            case 14:
                String[] names = {getString(R.string.sort_name), getString(R.string.sort_size), getString(R.string.sort_date)};
                new RoundCornerDialogBuilder(this).setTitle(R.string.tab_sort)
                        .setSingleChoiceItems(names, sortType, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                sortType = which;
                                refresh();
                            }
                        }).show();
                break;
            case 15:
                // With nothing selected, only a message is shown and no confirmation is asked.
                if (selected.isEmpty()) {
                    DialogHelper.showMessage(this, getString(R.string.delete), getString(R.string.msg_noselect_file));
                    break;
                }
                DialogHelper.showConfirm(this, getString(R.string.delete), getString(R.string.explorer_confirm_delete_msg), new ResultCallback<Boolean>() {
                    @Override
                    public void run(Boolean ok) {
                        if (ok) {
                            for (File f : selected) {
                                delete(f);
                            }
                            // Reopening the same folder clears the selection and rereads the
                            // listing after the deletions.
                            openFolder(currentFolder);
                        }
                    }
                });
                break;
            case 16:
            case 17:
                final boolean folder = actionType == 16;
                String title = getString(folder ? R.string.title_createfolder : R.string.title_createfile);
                DialogHelper.showInputDialog(this, title, getString(R.string.file_info_name), "", null, new ResultCallback<String>() {
                    @Override
                    public void run(String name) {
                        // An empty name is ignored without a message.
                        if (TextUtils.isEmpty(name)) {
                            return;
                        }
                        File f = new File(currentFolder, name);
                        boolean done = false;
                        try {
                            // Fails without creating anything when the name already exists. An
                            // exception from createNewFile is swallowed into the same failure
                            // message, and the list is reread either way.
                            done = !f.exists() && (folder ? f.mkdir() : f.createNewFile());
                        } catch (Exception e) {
                        }
                        if (!done) {
                            DialogHelper.showMessage(RootFileBrowserAct.this, "", getString(R.string.error_create_folder, name));
                        }
                        refresh();
                    }
                });
                break;
            default:
                break;
        }
    }

    /** A link is deleted itself, never what it points to. */
    private static void delete(File f) {
        // Children go first because a folder must be empty to be deleted. A symbolic link yields
        // no children, so the walk never enters the folder it points to. A failed delete is
        // ignored and the walk continues.
        File[] children = Files.isSymbolicLink(f.toPath()) ? null : f.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        f.delete();
    }

    private class FileAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are reused: only a null convertView is inflated, and every field is set again
            // below so nothing from a previous row remains.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.root_file_item, parent, false);
            }
            FileInfo info = items.get(position);
            CheckBox check = convertView.findViewById(R.id.file_selchk);
            // The check box shows only in select mode and is ticked when the row's File is in
            // selected.
            check.setVisibility(selectMode ? View.VISIBLE : View.GONE);
            check.setChecked(selected.contains(info.getFile()));
            ((TextView) convertView.findViewById(R.id.file_name)).setText(info.isDirectory ? info.getName() + "/" : info.getName());
            // The info line is the permissions and the date, then the size for files only, then
            // the link target for symbolic links.
            String text = info.permissions + "  " + info.date;
            if (!info.isDirectory) {
                text += "  " + Formatter.formatFileSize(RootFileBrowserAct.this, info.getSize());
            }
            if (info.isSymlink()) {
                text += "  -> " + info.getLinkTarget();
            }
            ((TextView) convertView.findViewById(R.id.file_info)).setText(text);
            return convertView;
        }
    }
}
