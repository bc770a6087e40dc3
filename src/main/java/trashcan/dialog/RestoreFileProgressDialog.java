/*
 * Restores recycle-bin items in the background while a horizontal progress dialog shows the
 * current name and a done/total count. onCreate sizes the bar from the item list and calls
 * checkSpaceThenRestore. That method runs CalculateUsableSpaceTask over the items' files and
 * starts the inner RestoreTask only when space is reported. RestoreTask walks each item, restores
 * entries, rescans restored media, reports the originals as removed and finally applies queued
 * MediaStore operations. The dialog's dismissed flag and the shared counters link the dialog and
 * the task, and the outcome goes to onSuccess or onError.
 */
package trashcan.dialog;

import android.app.ProgressDialog;
import android.content.ContentProviderResult;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.ImageViewerApp;
import callback.ResultCallback;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;

import fs.entry.FileBackedItem;
import fs.entry.FileTreeNode;
import fs.entry.RestoreItem;
import fs.entry.TransferOptions;
import fs.ops.FileOperator;
import fs.ops.MediaFileHelper;

import trashcan.task.CalculateUsableSpaceTask;
import trashcan.task.TrashRestoreTask;

/**
 * Restore file or directory async with progress bar.
 */
@Deprecated
public class RestoreFileProgressDialog extends ProgressDialog {
    private ResultCallback<Exception> onError;
    private ResultCallback<Boolean> onSuccess;
    private Context context;
    private List<RestoreItem> items;
    private boolean overwrite;
    private CalculateUsableSpaceTask usableSpaceTask;
    private RestoreTask restoreTask;
    /**
     * Set by the dismiss listener; both the space callback and RestoreTask.isStopped read it so
     * work ends after the dialog closes.
     */
    private boolean dismissed;
    /**
     * Starts at the number of top-level items and grows as directories are listed. For example,
     * with two items where one directory lists 3 children, the max becomes 5. doneCount rises once
     * per restored entry.
     */
    private int totalCount;
    private int doneCount;

    /**
     * MediaStore operations submitted together by applyBatchOperations and cleared afterward.
     */
    private ArrayList pendingOps = new ArrayList();

    class RestoreTask extends CommonTask<Void, String, Void> {
        private final String logTag = TrashRestoreTask.class.getSimpleName();
        /**
         * Passed to each entry restore so a running copy can see stopTask. It is also set after
         * onPostExecute, so later stop requests and progress updates are ignored.
         */
        private AtomicBoolean cancelled = new AtomicBoolean(false);
        private String errorMessage = "";
        private boolean failed = false;
        private Exception lastError;
        private FileOperator fileOperator;
        private boolean overwrite = false;

        public RestoreTask(FileOperator operator, boolean overwrite) {
            super();
            this.fileOperator = operator;
            this.overwrite = overwrite;
        }

        /**
         * Submits every queued operation under the MediaStore authority in one applyBatch call and
         * logs the first result's count. The list is cleared even when the batch throws, so a
         * failed batch is not resent.
         */
        private void applyBatchOperations() {
            if (pendingOps.size() > 0) {
                try {
                    ContentProviderResult[] result = ImageViewerApp.getInstance().getContentResolver().applyBatch(MediaStore.AUTHORITY, pendingOps);
                    if (result != null && result.length > 0) {
                        LogUtil.debug(logTag, "" + result[0].count);
                    }
                } catch (Exception e) {
                    LogUtil.error(e);
                }
                pendingOps.clear();
            }
        }

        /**
         * Covers the three ways work ends: the dialog was dismissed, stopTask ran, or the task
         * itself was cancelled.
         */
        private boolean isStopped() {
            return dismissed || cancelled.get() || isCancelled();
        }

        /**
         * Breadth-first walk with a queue. For each dequeued directory, its children are counted
         * into totalCount, files are restored on the spot and subdirectories are queued. A
         * directory with no children is restored as an entry itself. The first failed entry or a
         * stop ends the walk with false.
         */
        private boolean restoreDirectory(FileTreeNode dirTree) throws IOException {
            LinkedList<FileTreeNode> entries = new LinkedList<FileTreeNode>();
            entries.add(dirTree);
            while (entries.size() > 0) {
                FileTreeNode tree = entries.removeFirst();
                FileTreeNode[] childs = tree.listChildren();
                if (childs != null && childs.length > 0) {
                    // add childs count
                    totalCount += childs.length;
                    // Reports the directory name with the enlarged total, so the bar's max grows
                    // before that directory's children are counted as done.
                    publishProgress(tree.getFile().getName(), String.valueOf(totalCount), String.valueOf(doneCount));
                    for (FileTreeNode child : childs) {
                        if (child.isDirectory()) {
                            entries.add(child);
                        } else {
                            if (!restoreEntry(child)) {
                                return false;
                            }
                        }
                        if (isStopped())
                            return false;
                    }
                } else {
                    if (!restoreEntry(tree)) {
                        return false;
                    }
                }
            }
            return true;
        }

        /**
         * doneCount rises before any work, so skipped and failed entries still advance the bar. An
         * entry whose source file is known but no longer exists is skipped and treated as success.
         */
        private boolean restoreEntry(FileTreeNode entry) throws IOException {
            doneCount++;
            publishProgress(entry.getFile().getName(), String.valueOf(totalCount), String.valueOf(doneCount));
            if (entry.getSourceFile() != null && !entry.getSourceFile().exists()) {
                return true;
            }
            // With overwrite set, OverWrite is passed as the conflict policy, otherwise
            // ReqConfirm. The shared cancelled flag lets stopTask reach the running restore.
            boolean rv = entry.restore(overwrite ? TransferOptions.ConflictPolicy.OverWrite : TransferOptions.ConflictPolicy.ReqConfirm, cancelled);
            if (rv) {
                try {
                    // Only media files are rescanned, at their restored target path. A scan
                    // failure is logged and does not fail the entry.
                    if (MediaFileHelper.isMediaFile(entry.getFile())) {
                        fileOperator.scanMedia(new File(entry.getTargetPath()));
                    }
                } catch (IOException e) {
                    LogUtil.error(e);
                }
            }
            return rv;
        }

        /**
         * Returns false for a null or empty list, a stop, or the first failed item. An exception
         * marks the task failed and still returns true; doInBackground marks it failed on false.
         * The finally block applies the queued batch on every exit.
         */
        public boolean runRestore(List<RestoreItem> items) {
            if (items == null || items.size() == 0)
                return false;
            if (isStopped())
                return false;
            try {
                for (RestoreItem iPath : items) {
                    if (isStopped())
                        return false;
                    boolean b;
                    if (iPath.isDirectory()) {
                        b = restoreDirectory(new FileTreeNode(iPath));
                    } else {
                        b = restoreEntry(new FileTreeNode(iPath));
                    }
                    // After a successful restore, the original recycle-bin location is reported as
                    // removed. The backing real file is used when the item wraps one; otherwise a
                    // File is built from the item's absolute path.
                    if (b) {
                        File origin = null;
                        if (iPath.getFile() instanceof FileBackedItem) {
                            FileBackedItem item = (FileBackedItem) iPath.getFile();
                            origin = item.getRealFile();
                        }
                        if (origin == null)
                            origin = new File(iPath.getFile().getAbsolutePath());
                        MediaFileHelper.notifyRemoved(origin);
                    } else {
                        return false;
                    }
                }
                return true;
            } catch (Exception e) {
                LogUtil.error(e);
                failed = true;
                if (StringUtils.isNotNull(e.getMessage())) {
                    errorMessage = e.getMessage();
                }
                lastError = e;
                return true;
            } finally {
                applyBatchOperations();
            }

        }

        @Override
        protected Void doInBackground(Void... params) {
            if (!runRestore(items)) {
                failed = true;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                // A cancelled run reports nothing. A failed run shows the error text if there is
                // one, and calls onError only when an exception was recorded, so a plain false
                // return reaches neither callback. A successful run passes true to onSuccess.
                if (cancelled.get() == false) {
                    if (failed) {
                        if (StringUtils.isNotNull(errorMessage)) {
                            ToastUtil.show(context, errorMessage, Toast.LENGTH_LONG);
                        }
                        if (lastError != null) {
                            onError.run(lastError);
                            lastError = null;
                        }
                    } else {
                        onSuccess.run(true);
                    }
                }
                RestoreFileProgressDialog.this.dismiss();
            } finally {
                // Runs even if a callback throws. It marks the task finished so stopTask becomes a
                // no-op, and drops the context reference.
                cancelled.set(true);
                context = null;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            // Values are the name, max and done count as strings, in that order, as sent by
            // restoreDirectory and restoreEntry. Anything else is ignored, as are updates that
            // arrive after a stop.
            if (values != null && values.length == 3) {
                if (isStopped()) {
                    return;
                }
                try {
                    RestoreFileProgressDialog.this.setMessage(values[0]);
                    RestoreFileProgressDialog.this.setMax(Integer.parseInt(values[1]));
                    RestoreFileProgressDialog.this.setProgress(Integer.parseInt(values[2]));
                } catch (NumberFormatException e) {
                    LogUtil.error(e);
                }
            }
        }

        /**
         * Only the first call acts and calls cancel(false). The walk loops check isStopped between
         * entries, and each entry restore receives the same flag, so work ends at those points.
         */
        public void stopTask() {
            if (cancelled.get() == false) {
                cancelled.set(true);
                cancel(false);
            }
        }
    }

    /**
     * Only stores its arguments; nothing runs until the dialog is created and onCreate starts the
     * space check.
     */
    protected RestoreFileProgressDialog(Context context, List<RestoreItem> items, boolean overwrite, ResultCallback<Boolean> onSuccess, ResultCallback<Exception> onError) {
        super(context);
        this.context = context;
        this.items = items;
        this.overwrite = overwrite;
        this.onSuccess = onSuccess;
        this.onError = onError;
    }

    /**
     * Copies each item's file into an array for the space check. The restore task is created only
     * inside the callback. It is not created at all if the dialog was dismissed while space was
     * being computed, or if space is short, in which case a toast is shown and the dialog closes.
     */
    private void checkSpaceThenRestore() {
        Iterator<? extends RestoreItem> iter = items.iterator();
        File[] files = new File[items.size()];
        for (int i = 0; iter.hasNext() && i < files.length; i++) {
            files[i] = iter.next().getFile();

        }
        usableSpaceTask = new CalculateUsableSpaceTask(new CalculateUsableSpaceTask.UsableSpaceCallback() {

            @Override
            public void onResult(boolean hasSpace) {
                if (dismissed)
                    return;
                if (hasSpace) {
                    restoreTask = new RestoreTask(new FileOperator(), overwrite);
                    restoreTask.startTask((Void) null);
                } else {
                    ToastUtil.show(context, R.string.no_space_fail, Toast.LENGTH_LONG);
                    RestoreFileProgressDialog.this.dismiss();
                }
            }
        });
        usableSpaceTask.startTask(files);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The initial max is the top-level item count; restoreDirectory raises totalCount as it
        // lists directory contents.
        totalCount = items.size();
        setCancelable(false);
        setMax(totalCount);
        setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Cancelling stops whichever of the two tasks has been created so far.
        setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                if (usableSpaceTask != null)
                    usableSpaceTask.stopTask();
                if (restoreTask != null)
                    restoreTask.stopTask();
            }
        });

        setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                dismissed = true;
            }
        });

        // The progress dialog's built-in message view is limited to two lines with an end
        // ellipsis, so long file names do not resize it.
        TextView messageView = (TextView) findViewById(android.R.id.message);
        if (messageView != null) {
            messageView.setLines(2);
            messageView.setEllipsize(TextUtils.TruncateAt.END);
        }
        checkSpaceThenRestore();
    }

}
