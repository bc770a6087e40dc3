/*
 * Folder compare: two file panes side by side, each on its own folder (kept across starts). A
 * touched pane becomes the active one; a row dragged onto the other pane, or onto a folder row, is
 * copied there after FCFileCopyDialog, which also sets what happens to a name that exists already
 * (skip, overwrite or rename). Back climbs up in the active pane.
 */
package fc.app;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import app.filelist.FileItem;
import callback.ResultCallback;
import fc.app.listview.FileListListener;
import fc.app.listview.FileListView;
import fc.dialogs.FCFileCopyDialog;
import settings.AppSettings;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.browser.control.CustomViewPager;
import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ToastUtil;

public class FolderCompare extends AppCompatActivity implements FileListListener {

    /** A screen that pages FolderCompare with others; the panes tell it their folder. */
    public interface PagingController {
        CustomViewPager getViewPager();

        void onPathChanged(File folder, boolean isLeft, boolean smartPaging);
    }

    /** Set while a copy runs; the panes ignore navigation meanwhile. */
    public AtomicBoolean busy = new AtomicBoolean(false);

    private FileListView leftPanel;
    private FileListView rightPanel;
    private FileListView activePanel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fc_main);
        leftPanel = new FileListView(this, this, 1);
        rightPanel = new FileListView(this, this, 2);
        onPanelTouched(leftPanel);
    }

    /** The screen that pages this one, or null when it runs alone. */
    public PagingController getPagingController() {
        return getParent() instanceof PagingController ? (PagingController) getParent() : null;
    }

    /** This screen has no selection action bar, so there is no action mode to start or end. */
    @Override
    public void setActionMode(boolean actionMode) {
    }

    @Override
    public void onPanelTouched(FileListView panel) {
        if (activePanel != panel) {
            activePanel = panel;
            leftPanel.setActive(panel == leftPanel);
            rightPanel.setActive(panel == rightPanel);
        }
    }

    /**
     * Copies the items still checked in the copy dialog into target. A target that is no folder,
     * or the folder the items come from, is refused.
     */
    public void pasteFiles(final ArrayList<FileItem> items, final File target, int side) {
        if (items.isEmpty() || !target.isDirectory()) {
            return;
        }
        if (FileUtil.isEqualsFolder(items.get(0).file.getParentFile(), target)) {
            ToastUtil.show(this, getString(R.string.msg_paste_otherfolder), Toast.LENGTH_SHORT);
            return;
        }
        FCFileCopyDialog.showCopyDialog(this, getString(com.dalvero.myedit.R.string.copy), 1, target.getAbsolutePath(), items,
                new ResultCallback() {
                    @Override
                    public void run(Object result) {
                        if (Boolean.TRUE.equals(result)) {
                            copyInBackground(items, target);
                        }
                    }
                });
    }

    private void copyInBackground(final ArrayList<FileItem> items, final File target) {
        final int conflict = AppSettings.getInstance().copyType;
        busy.set(true);
        ImageViewerApp.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                int copied = 0;
                for (FileItem item : items) {
                    if (!item.loading) {
                        continue;
                    }
                    try {
                        copied += copy(item.file, target, conflict);
                    } catch (IOException e) {
                        LogUtil.e(e);
                    }
                }
                final int count = copied;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        busy.set(false);
                        ToastUtil.show(FolderCompare.this, getString(com.dalvero.myedit.R.string.copy) + " (" + count + ")", Toast.LENGTH_SHORT);
                        leftPanel.refresh();
                        rightPanel.refresh();
                    }
                });
            }
        });
    }

    /** Copies src into folder; conflict 0 skips an existing name, 1 overwrites it, 2 picks a free name. */
    private static int copy(File src, File folder, int conflict) throws IOException {
        File dest = new File(folder, src.getName());
        if (dest.exists() && !src.isDirectory()) {
            if (conflict == 0) {
                return 0;
            } else if (conflict == 2) {
                dest = new File(folder, FileUtil.getUniqueFileName(src.getName(), folder));
            }
        }
        if (src.isDirectory()) {
            if ((folder.getCanonicalPath() + File.separator).startsWith(src.getCanonicalPath() + File.separator)) {
                return 0;
            }
            if (dest.exists() && conflict == 2) {
                dest = new File(folder, FileUtil.getUniqueFolderName(src.getName(), folder));
            }
            dest.mkdirs();
            int count = 0;
            File[] children = src.listFiles();
            if (children != null) {
                for (File child : children) {
                    count += copy(child, dest, conflict);
                }
            }
            return count;
        }
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dest);
            try {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        dest.setLastModified(src.lastModified());
        return 1;
    }

    @Override
    public void onBackPressed() {
        if (activePanel == null || !activePanel.navigateUp()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
        leftPanel.saveState(editor);
        rightPanel.saveState(editor);
        editor.apply();
    }

    @Override
    protected void onDestroy() {
        leftPanel.stopLoading();
        rightPanel.stopLoading();
        super.onDestroy();
    }
}
