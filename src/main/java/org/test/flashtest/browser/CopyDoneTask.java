/*
 * Runs when the copy dialog finishes, with a Boolean telling whether to open the destination. On
 * the IO scheduler it resolves owner.path to a File. When the path does not exist locally and is
 * an OTG path, it resolves it instead to an OtgFile built from its DocumentFile. On the main
 * thread it opens that folder if the OPEN_BUTTON extra is true and otherwise reloads the listing.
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

class CopyDoneTask extends ResultCallback {

    private final CopyMoveCallback owner;

    CopyDoneTask(CopyMoveCallback owner) {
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
            // A null or false argument yields null, which leads straight to a reload.
            if (openOnDone != null && openOnDone) {
                if (!moveTarget.exists()) {
                    // An OTG path whose DocumentFile cannot be found also falls through to null,
                    // so the listing is reloaded instead of opened.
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
            // Only the message is logged; the listing is not reloaded on this path.
            LogUtil.e("Error", ((Throwable) error).getMessage());
        });
    }
}
