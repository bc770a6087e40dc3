/*
 * Builds the list of paths from the intent, then lays out the screen in code: the current path, a
 * folder list and one action button. show() is the only place that changes the folder being
 * browsed and the rows under it. The button runs the job in runJob against the folder then shown.
 * runJob refuses a target tied to any selected item, and otherwise hands the paths to
 * CmdProgressDialog2. That dialog's callback sets the result and closes the screen.
 */
package org.test.flashtest.browser.copy;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import callback.ResultCallback;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.browser.dialog.CmdProgressDialog2;
import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.IntentUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Picks the folder that the browser's selection is copied or moved to, then does it. The items
 * come as names in "extra_current_folder" or as full paths under "extra_open_folder", in
 * "extra_file_name_array" or, for long lists, in the cache file "filecopymove_cache";
 * "extra_is_copy" tells copy from move. The list starts at the items' folder; a row opens a
 * sub-folder, ".." the parent. When the job is done the screen answers RESULT_OK with the target as
 * "startpath" (and "/" as "browserroot", as the browser's storage shortcuts use), which the
 * browser then opens.
 */
public class FileCopyMoveActivity extends Activity {
    /**
     * The folder on screen; show() updates it, and runJob uses it as the target.
     */
    private File folder;
    /**
     * The items to copy or move, as full paths when a base folder came with them, otherwise
     * exactly as the names were passed.
     */
    private final ArrayList<String> paths = new ArrayList<>();
    private boolean isCopy;
    private TextView pathTv;
    /**
     * Backing list of the adapter; show() edits it in place and then notifies.
     */
    private final ArrayList<String> rows = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // A missing extra means copy.
        isCopy = intent.getBooleanExtra("extra_is_copy", true);
        String base = intent.getStringExtra("extra_current_folder");
        String[] names = intent.getStringArrayExtra("extra_file_name_array");
        // With no array in the intent the cached list is read; if that fails the job has no items.
        if (names == null) {
            try {
                names = IntentUtil.readStringArrayForIntent(this, "filecopymove_cache");
            } catch (Exception e) {
                LogUtil.e(e);
                names = new String[0];
            }
        }
        for (String name : names) {
            // Example: base "/sdcard/DCIM" and name "a.jpg" give "/sdcard/DCIM/a.jpg"; without a
            // base, "a.jpg" would be kept as given.
            paths.add(base != null ? new File(base, name).getAbsolutePath() : name);
        }
        String start = base != null ? base : intent.getStringExtra("extra_open_folder");
        // Starts in the items' folder, else the open folder, else the external storage root.
        folder = start != null ? new File(start) : Environment.getExternalStorageDirectory();
        setTitle(isCopy ? R.string.popup_menitem_copy : R.string.popup_menitem_move);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        pathTv = new TextView(this);
        ListView list = new ListView(this);
        list.setId(android.R.id.list);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // ".." goes up a level; any other row names a subfolder of the current one.
                File next = "..".equals(rows.get(position)) ? folder.getParentFile() : new File(folder, rows.get(position));
                // At the root the parent is null, and a folder deleted meanwhile is no longer a
                // directory; either way the tap is ignored.
                if (next != null && next.isDirectory()) {
                    show(next);
                }
            }
        });
        Button here = new Button(this);
        here.setId(android.R.id.button1);
        here.setText(isCopy ? R.string.popup_menitem_copy : R.string.popup_menitem_move);
        here.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                runJob();
            }
        });
        root.addView(pathTv);
        // Zero height with weight 1 lets the list fill the space between the path and the button.
        root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        root.addView(here);
        setContentView(root);
        show(folder);
    }

    private void show(File dir) {
        folder = dir;
        pathTv.setText(dir.getAbsolutePath());
        rows.clear();
        // The root has no parent, so it gets no ".." row.
        if (dir.getParentFile() != null) {
            rows.add("..");
        }
        // listFiles returns null when the folder cannot be read; the list then holds at most "..".
        File[] children = dir.listFiles();
        if (children != null) {
            // File sorts by path name, so the folders appear in name order.
            Arrays.sort(children);
            for (File child : children) {
                // Only folders are offered as targets, and hidden ones (leading dot) are skipped.
                if (child.isDirectory() && !child.getName().startsWith(".")) {
                    rows.add(child.getName());
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    private void runJob() {
        final String target = folder.getAbsolutePath();
        for (String path : paths) {
            // One related item blocks the whole job, e.g. moving "/sdcard/A" into "/sdcard/A/B".
            if (FileUtil.isChildOrParentRelation(target, path)) {
                ToastUtil.show(this, getString(R.string.msg_paste_otherfolder), 0);
                return;
            }
        }
        // Passes 1 for copy and 2 for move, along with the job title, target and paths.
        CmdProgressDialog2.show(this, isCopy ? 1 : 2, getString(isCopy ? R.string.copy_job : R.string.move_job), target, paths,
                new ResultCallback<Object>() {
                    @Override
                    public void run(Object result) {
                        // The callback's result is not read; the target and "/" are returned as
                        // the browser's start path and root.
                        Intent data = new Intent();
                        data.putExtra("startpath", target);
                        data.putExtra("browserroot", "/");
                        setResult(RESULT_OK, data);
                        finish();
                    }
                });
    }
}
