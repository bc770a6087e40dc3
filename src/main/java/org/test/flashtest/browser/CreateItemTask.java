/*
 * Creates a new file or folder in the activity's current folder, named by the string passed to
 * run. The name check, the existence checks and the creation run as a Task on the IO scheduler and
 * produce a CreateResult. The subscriber then runs on the main thread: it shows a toast when the
 * name is taken and reloads the listing through onMediaUnmounted after a success. Whether a file
 * or a folder is made is decided by isFile[0] at the moment the background step runs.
 */
package org.test.flashtest.browser;

import android.widget.Toast;

import async.Task;

import fileops.CreateResult;

import callback.ResultCallback;

import java.io.File;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.util.FileMgr;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.Util;
import org.test.flashtest.util.otg.OTGFileUtils;
import org.test.flashtest.util.otg.OtgFile;

import schedulers.IoSchedulers;

class CreateItemTask extends ResultCallback {

    private final FileBrowserActivity activity;
    /**
     * A single-element array that is read only when the background step executes, so a value the
     * caller stores into it before then still chooses between file and folder.
     */
    private final boolean[] isFile;

    CreateItemTask(FileBrowserActivity activity, boolean[] isFile) {
        this.activity = activity;
        this.isFile =  isFile;
    }

    @Override
    public void run(Object args) {
        // The argument must be a String; any other type throws ClassCastException here, outside
        // the try block in createItem.
        final String newfilename = (String) args;
        createItem(newfilename);
    }

    public void createItem(final String newfilename) {
        try {
            Task.fromCallable(() -> {
                if (Util.isValidFileName(newfilename)) {
                    File createFile = new File(activity.currentFolder + File.separator + newfilename);
                    if (createFile.exists()) {
                        return CreateResult.FILE_ALREADY_EXISTS;
                    }

                    // For an OtgFile folder, existence is also checked through OTGFileUtils on the
                    // same absolute path, and a true result from either check stops the step
                    // before anything is created.
                    if (activity.currentFolder instanceof OtgFile && OTGFileUtils.existFile(activity, createFile.getAbsolutePath())) {
                        return CreateResult.FILE_ALREADY_EXISTS;
                    }

                    if (isFile[0]) {
                        if (FileMgr.createFile(activity, activity.currentFolder, newfilename)) {
                            return CreateResult.FILE_CREATION_SUCCESS;
                        }
                    } else {
                        if (FileMgr.createFolder(activity, activity.currentFolder, newfilename)) {
                            return CreateResult.FOLDER_CREATION_SUCCESS;
                        }
                    }
                }
                // Returned both for an invalid name and when createFile or createFolder returns
                // false; the subscriber has no case for this value, so the user sees no message.
                return CreateResult.INVALID_FILE_NAME;
            }).subscribeOn(IoSchedulers.io()).observeOn(uithread.MainThreadScheduler.get()).subscribe(result -> {
                switch ((CreateResult) result) {
                    case FILE_ALREADY_EXISTS -> {
                        String msg = String.format(activity.getString(R.string.msg_exist_filename), newfilename);
                        ToastUtil.showSafeToast(msg, Toast.LENGTH_SHORT);
                    }
                    case FILE_CREATION_SUCCESS, FOLDER_CREATION_SUCCESS -> activity.onMediaUnmounted();
                }
            }, error -> {
                LogUtil.e((Throwable) error);
            });
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }
}
