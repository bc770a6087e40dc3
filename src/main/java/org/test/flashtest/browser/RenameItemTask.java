/*
 * Renames one FileItem to the string given to run, keeping it in the activity's current folder.
 * The checks and the rename run as a Task on the IO scheduler and yield an ExistResult. On the
 * main thread, a toast reports a name that is already taken, and a successful rename reloads the
 * list only when reloadList is set. onDone runs after every delivered result. Nothing is started
 * once the activity is finishing.
 */
package org.test.flashtest.browser;

import android.widget.Toast;

import async.Task;

import fileops.ExistResult;

import callback.ResultCallback;

import java.io.File;

import app.filelist.FileItem;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.util.FileMgr;
import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.Util;
import org.test.flashtest.util.otg.OTGFileUtils;
import org.test.flashtest.util.otg.OtgFile;

import schedulers.IoSchedulers;

class RenameItemTask extends ResultCallback {

    private final FileBrowserActivity activity;
    /**
     * When false, a successful rename leaves the displayed list untouched, so the caller has to
     * refresh it, for example from onDone.
     */
    private final boolean reloadList;
    /**
     * May be null, in which case it is skipped.
     */
    private final Runnable onDone;
    private final FileItem item;

    RenameItemTask(FileBrowserActivity activity, FileItem item, boolean reloadList, Runnable onDone) {
        this.activity = activity;
        this.item = item;
        this.reloadList = reloadList;
        this.onDone = onDone;
    }

    @Override
    public void run(Object args) {
        final String newfilename = (String) args;
        renameItem(newfilename);
    }

    public void renameItem(final String newfilename) {
        try {
            if (!activity.isFinishing()) {
                Task.fromCallable(() -> {
                    if (Util.isValidFileName(newfilename)) {
                        File target = new File(activity.currentFolder + File.separator + newfilename);
                        // An existing target that FileUtil.isEqualsFile considers the item's own
                        // file is not a conflict, so renaming an item to its current name goes on
                        // to FileMgr.rename.
                        if (target.exists() && !FileUtil.isEqualsFile(item.file, target)) {
                            return ExistResult.EXIST;
                        }

                        // The same own-file exception applies to the OTG check; it reports
                        // EXIST_OTG, but the user sees the same message as for EXIST.
                        if (activity.currentFolder instanceof OtgFile && OTGFileUtils.existFile(activity, target.getAbsolutePath())) {
                            if (!FileUtil.isEqualsFile(item.file, target)) {
                                return ExistResult.EXIST_OTG;
                            }
                        }

                        if (FileMgr.rename(activity, item.file, newfilename, true)) {
                            return ExistResult.SUCCESS;
                        }
                    }
                    // Covers both an invalid name and a rename that returns false; no toast is
                    // shown, but onDone still runs.
                    return ExistResult.FAILURE;
                }).subscribeOn(IoSchedulers.io()).observeOn(uithread.MainThreadScheduler.get()).subscribe(result -> {
                    switch ((ExistResult) result) {
                        case EXIST, EXIST_OTG -> {
                            String msg = String.format(activity.getString(R.string.msg_exist_filename), newfilename);
                            ToastUtil.show(activity, msg, Toast.LENGTH_SHORT);
                        }
                        case SUCCESS -> {
                            if (reloadList) {
                                activity.onMediaUnmounted();
                            }
                        }
                    }
                    // Runs for every result, including EXIST and FAILURE, but not when the task
                    // ends in the error consumer.
                    if (onDone != null) {
                        onDone.run();
                    }
                }, error -> {
                    LogUtil.e((Throwable) error);
                });
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }
}
