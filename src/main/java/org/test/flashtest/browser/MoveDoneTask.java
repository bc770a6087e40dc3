/*
 * Handles the end of a move job, receiving a Boolean that asks for the destination to be opened.
 * The background step turns owner.path into a File, or into an OtgFile wrapping its DocumentFile
 * when the path is missing on disk but is an OTG path. The main-thread step calls openFolder when
 * OPEN_BUTTON is true and calls onMediaUnmounted in every other case.
 */
package org.test.flashtest.browser;

import androidx.documentfile.provider.DocumentFile;

import async.Task;

import callback.ResultCallback;

import java.io.File;

import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.otg.OTGFileUtils;
import org.test.flashtest.util.otg.OtgFile;

import schedulers.IoSchedulers;

class MoveDoneTask extends ResultCallback {

    private final CopyMoveCallback owner;

    MoveDoneTask(CopyMoveCallback owner) {
        this.owner = owner;
    }

    @Override
    public void run(Object args) {
        Boolean openOnDone = (Boolean) args;
        resolveAndOpen(openOnDone);
    }

    public void resolveAndOpen(Boolean openOnDone) {
        Task.fromCallable(() -> {
            File moveTarget = new File(owner.path);
            // When the argument is null or false, nothing is resolved and the result is null, so
            // the list is only reloaded.
            if (openOnDone != null && openOnDone) {
                if (!moveTarget.exists()) {
                    // If no DocumentFile is found for the OTG path, the step returns null and the
                    // destination is not opened.
                    if (OTGFileUtils.isMarshMallowOTGPath(moveTarget.getAbsolutePath())) {
                        DocumentFile documentFile = OTGFileUtils.getDocumentFolder(owner.activity, moveTarget);
                        if (documentFile != null) {
                            return new OtgFile(owner.activity, documentFile.getUri(), true, moveTarget.getName());
                        }
                    } else {
                        return moveTarget;
                    }
                } else {
                    return moveTarget;
                }
            }
            return null;
        }).subscribeOn(IoSchedulers.io()).observeOn(uithread.MainThreadScheduler.get()).subscribe(result -> {
            File file = (File) result;
            if (file != null) {
                Boolean openButton = (Boolean) getExtra("OPEN_BUTTON");
                if (openButton != null && openButton) {
                    owner.activity.openFolder(file, false);
                } else {
                    owner.activity.onMediaUnmounted();
                }
            } else {
                owner.activity.onMediaUnmounted();
            }
        }, error -> {
            // On error only the message is logged, and neither openFolder nor a reload happens.
            LogUtil.e("Error", ((Throwable) error).getMessage());
        });
    }
}
