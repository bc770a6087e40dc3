package bi;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.test.flashtest.util.CommonTask3;
import org.test.flashtest.util.LogUtil;

import java.io.File;
import java.util.ArrayList;

/**
 * A background search or scan that its screen starts once and may stop. The screen's pull-to-refresh
 * spinner, when given, turns while it runs; a search that was not stopped hands its result to
 * deliver on the main thread. walk and queryMediaStore visit the files under the roots the way the
 * cleaner's protect settings ask: deep over the folders, or fast over the media library's index.
 */
public abstract class SearchTask extends CommonTask3<Void, Object, Object> {
    private final SwipeRefreshLayout refreshView;

    protected SearchTask(SwipeRefreshLayout refreshView) {
        this.refreshView = refreshView;
    }

    public void start() {
        startTask();
    }

    protected abstract void deliver(Object result);

    @Override
    protected void onPreExecute() {
        setRefreshing(true);
    }

    @Override
    protected void onPostExecute(Object result) {
        setRefreshing(false);
        if (!__isStop()) {
            deliver(result);
        }
    }

    @Override
    protected void onCancelled() {
        setRefreshing(false);
    }

    private void setRefreshing(boolean refreshing) {
        if (refreshView != null) {
            refreshView.setRefreshing(refreshing);
        }
    }

    /**
     * Visits folders and files under each root depth first, a folder before its contents, and ends
     * once visitor returns false or the task is stopped. Hidden entries (a name starting with a
     * dot) are skipped when protectHidden is set, folders holding a .nomedia file with all below
     * them when protectNoMedia is set.
     */
    protected boolean walk(ArrayList<File> roots, boolean protectHidden, boolean protectNoMedia, Visitor visitor) {
        for (File root : roots) {
            if (!walk(root, protectHidden, protectNoMedia, visitor)) {
                return false;
            }
        }
        return true;
    }

    private boolean walk(File dir, boolean protectHidden, boolean protectNoMedia, Visitor visitor) {
        if (__isStop()) {
            return false;
        }
        File[] children = dir.listFiles();
        if (children == null || (protectNoMedia && new File(dir, ".nomedia").exists())) {
            return true;
        }
        for (File child : children) {
            if (protectHidden && child.getName().startsWith(".")) {
                continue;
            }
            if (protectNoMedia && child.isDirectory() && new File(child, ".nomedia").exists()) {
                continue;
            }
            if (!visitor.visit(child)) {
                return false;
            }
            if (child.isDirectory() && !walk(child, protectHidden, protectNoMedia, visitor)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Visits the regular files that the media library lists under the roots and that match
     * selection (over the Files columns, e.g. "_size >= ?"), in the given order. Entries that no
     * longer exist on disk, and those the protect settings leave out, are skipped.
     */
    protected void queryMediaStore(Context context, ArrayList<File> roots, String selection, String[] args, String order,
                                   boolean protectHidden, boolean protectNoMedia, Visitor visitor) {
        for (File root : roots) {
            String prefix = root.getAbsolutePath() + "/";
            String[] selArgs = new String[args.length + 1];
            selArgs[0] = prefix + "%";
            System.arraycopy(args, 0, selArgs, 1, args.length);
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(MediaStore.Files.getContentUri("external"),
                        new String[]{MediaStore.MediaColumns.DATA}, MediaStore.MediaColumns.DATA + " LIKE ? AND (" + selection + ")",
                        selArgs, order);
                while (cursor != null && cursor.moveToNext() && !__isStop()) {
                    String path = cursor.getString(0);
                    if (path == null || !path.startsWith(prefix)) {
                        continue;
                    }
                    File file = new File(path);
                    if (file.isFile() && !isProtected(file, root, protectHidden, protectNoMedia) && !visitor.visit(file)) {
                        return;
                    }
                }
            } catch (Exception e) {
                LogUtil.e(e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    private static boolean isProtected(File file, File root, boolean protectHidden, boolean protectNoMedia) {
        for (File f = file; f != null && !f.equals(root); f = f.getParentFile()) {
            if (protectHidden && f.getName().startsWith(".")) {
                return true;
            }
            if (protectNoMedia && f != file && new File(f, ".nomedia").exists()) {
                return true;
            }
        }
        return false;
    }

    protected interface Visitor {
        /**
         * Returns false to end the visit.
         */
        boolean visit(File file);
    }
}
