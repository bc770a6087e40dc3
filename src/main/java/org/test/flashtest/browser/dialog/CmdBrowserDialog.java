/*
 * Folder and file picker. It lists one folder at a time under a breadcrumb bar: ".." climbs (never
 * above the top folder), a folder row opens it, a breadcrumb segment jumps to that folder. mode is
 * a bit set: MODE_FOLDER (4) lists folders and lets OK pick the folder shown, MODE_FILE (8) also
 * lists files (those ending in ext when ext is not empty) and a file tap picks that file. The
 * callback gets String[]{chosen path}, or null on cancel.
 */
package org.test.flashtest.browser.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

import app.ui.dialog.CmdBrowserDialogOpener;
import callback.ResultCallback;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.customview.roundcorner.RoundCornerDialog;
import org.test.flashtest.sdcardstatus.ui.custom.PathNavigationView;

public class CmdBrowserDialog extends RoundCornerDialog {
    /**
     * Bit flags that can be combined: MODE_FOLDER | MODE_FILE (12) lists files and also shows OK.
     */
    public static final int MODE_FOLDER = 4;
    public static final int MODE_FILE = 8;

    protected final Activity activity;
    private final String title;
    private final int mode;
    private final String ext;
    private final File topDir;
    private final boolean showHidden;
    /**
     * Cleared by finish so the answer is delivered at most once.
     */
    protected ResultCallback callback;

    private PathNavigationView pathNavigationView;
    private ListView listView;
    private final EntryAdapter adapter = new EntryAdapter();
    /**
     * Set by each browseDirectory call; ".." and OK both work from it, and an out-of-range request
     * falls back to it.
     */
    protected File currentDir;
    private File startDir;

    protected CmdBrowserDialog(Activity activity, String title, String startPath, int mode, String ext,
                               File topDir, boolean showHidden, ResultCallback callback) {
        super(activity);
        this.activity = activity;
        this.title = title;
        this.mode = mode;
        // Lower-cased once here so the filter compares case-blind; null becomes "", which lets
        // every file through in file mode.
        this.ext = ext == null ? "" : ext.toLowerCase(Locale.US);
        this.topDir = topDir != null ? topDir : new File("/");
        this.showHidden = showHidden;
        this.callback = callback;
        File start = startPath != null ? new File(startPath) : this.topDir;
        // A missing or non-folder start path opens the top folder instead.
        this.startDir = start.isDirectory() ? start : this.topDir;
    }

    public static CmdBrowserDialog showDialog(Activity activity, String title, String startPath, int mode, String ext,
                                              File topDir, boolean showHidden, ResultCallback callback) {
        CmdBrowserDialog dlg = new CmdBrowserDialog(activity, title, startPath, mode, ext, topDir, showHidden, callback);
        dlg.show();
        return dlg;
    }

    public static CmdBrowserDialog showDialog(Activity activity, String title, String startPath, int mode, String ext,
                                              boolean showHidden, ResultCallback callback) {
        // Uses the filesystem root as the top folder, so browsing can reach any folder.
        return showDialog(activity, title, startPath, mode, ext, new File("/"), showHidden, callback);
    }

    public PathNavigationView getPathNavigationView() {
        return pathNavigationView;
    }

    /** Folders always pass; files only in MODE_FILE and with the wanted extension. */
    public FileFilter getFileFilter() {
        return new FileFilter() {
            @Override
            public boolean accept(File f) {
                // Hidden entries are rejected first, so hidden folders are excluded as well when
                // showHidden is false.
                if (!showHidden && f.getName().startsWith(".")) {
                    return false;
                }
                if (f.isDirectory()) {
                    return true;
                }
                // Outside MODE_FILE every plain file is dropped; with ext ".zip" a file named
                // "A.ZIP" passes.
                return (mode & MODE_FILE) != 0 && (ext.length() == 0 || f.getName().toLowerCase(Locale.US).endsWith(ext));
            }
        };
    }

    public void clearListing() {
        // Replaces the list with an empty one; the path shown in the navigation bar is left as it
        // was.
        adapter.setEntries(new ArrayList<File>());
    }

    /** Lists dir (folders first, then by name) and shows its path; a folder outside the top folder is refused. */
    public void browseDirectory(File dir, FileFilter filter) {
        // A refused folder falls back to the current one, or to the top folder on the first call.
        // This uses pathNavigationView and listView, so it only works after onCreate has run.
        if (!isUnderTop(dir) || !dir.isDirectory()) {
            dir = currentDir != null ? currentDir : topDir;
        }
        currentDir = dir;
        File[] files = dir.listFiles(filter);
        ArrayList<File> entries = new ArrayList<File>();
        // listFiles gives null for an unreadable folder, which then shows only the ".." row, or
        // nothing at the top folder.
        if (files != null) {
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    if (a.isDirectory() != b.isDirectory()) {
                        return a.isDirectory() ? -1 : 1;
                    }
                    return a.getName().compareToIgnoreCase(b.getName());
                }
            });
            entries.addAll(Arrays.asList(files));
        }
        if (!dir.equals(topDir) && dir.getParentFile() != null) {
            // A null entry at position 0 stands for ".."; it is left out at the top folder and at
            // the filesystem root, so the parent of the top folder is never requested.
            entries.add(0, null);
        }
        adapter.setEntries(entries);
        pathNavigationView.setText(dir.getAbsolutePath());
        listView.setSelection(0);
    }

    private boolean isUnderTop(File dir) {
        String top = topDir.getAbsolutePath();
        String path = dir.getAbsolutePath();
        // The added slash keeps "/sdcard2" from passing as a child of top "/sdcard", while
        // "/sdcard" itself and "/sdcard/DCIM" pass.
        return top.equals("/") || path.equals(top) || path.startsWith(top.endsWith("/") ? top : top + "/");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestFeature must come before setContentView, or the window throws.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cmd_browser_dialog);
        ((TextView) findViewById(R.id.titleTv)).setText(title);
        pathNavigationView = (PathNavigationView) findViewById(R.id.pathNavView);
        listView = (ListView) findViewById(R.id.listview);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File f = (File) adapter.getItem(position);
                // The null ".." row climbs to the parent of the folder currently shown.
                if (f == null) {
                    browseDirectory(currentDir.getParentFile(), getFileFilter());
                } else if (f.isDirectory()) {
                    browseDirectory(f, getFileFilter());
                } else {
                    // A plain file can only appear in MODE_FILE, so tapping one ends the dialog
                    // with its path.
                    finish(new String[]{f.getAbsolutePath()});
                }
            }
        });
        Button okButton = (Button) findViewById(R.id.okBtn);
        // OK is offered only in folder mode; file mode ends only through a file tap or cancel.
        okButton.setVisibility((mode & MODE_FOLDER) != 0 ? View.VISIBLE : View.GONE);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFolderChosen(currentDir);
            }
        });
        findViewById(R.id.cancelBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel() fires the OnCancelListener below, which reports null; the back key
                // takes the same route.
                cancel();
            }
        });
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish(null);
            }
        });
        CmdBrowserDialogOpener.show(this);
        // The first listing runs only after the views are bound.
        browseDirectory(startDir, getFileFilter());
    }

    /** OK in folder mode: the folder shown is the answer. */
    protected void onFolderChosen(File folder) {
        // Subclasses can override this to check or change the folder before finishing.
        finish(new String[]{folder.getAbsolutePath()});
    }

    /** Hands the answer over once and closes. */
    protected void finish(String[] result) {
        ResultCallback cb = callback;
        // Clearing the field before dismissing means a second finish, such as a cancel arriving
        // after a pick, finds null and reports nothing.
        callback = null;
        // Skips dismiss when the dialog is already gone, then hands over the result.
        if (isShowing()) {
            dismiss();
        }
        if (cb != null) {
            cb.run(result);
        }
    }

    private class EntryAdapter extends BaseAdapter {
        private ArrayList<File> entries = new ArrayList<File>();

        void setEntries(ArrayList<File> entries) {
            // Keeps the list that is passed in rather than a copy; browseDirectory builds a fresh
            // one for each folder.
            this.entries = entries;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return entries.size();
        }

        @Override
        public Object getItem(int position) {
            return entries.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.cmd_browser_item, parent, false);
            }
            File f = entries.get(position);
            ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
            TextView name = (TextView) convertView.findViewById(R.id.label);
            // The null ".." entry gets the up icon and label instead of a file's name.
            if (f == null) {
                icon.setImageResource(R.drawable.fc_up);
                name.setText("..");
            } else {
                icon.setImageResource(f.isDirectory() ? R.drawable.folder_basic : R.drawable.file_unknow_icon);
                name.setText(f.getName());
            }
            return convertView;
        }
    }
}
