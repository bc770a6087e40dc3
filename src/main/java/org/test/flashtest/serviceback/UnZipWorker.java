package org.test.flashtest.serviceback;

import android.content.Context;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.progress.ProgressMonitor;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.serviceback.data.UnZipWork;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.StringUtils;

import java.io.File;
import java.nio.charset.Charset;
import java.util.List;

import decorder.scapDec.Un7Zip;
import decorder.scapDec.UnRar;

/**
 * Extracts a work's archive into its folder, on the job thread of UnZipService: zip and the
 * zip-based types (apk, jar, cbz, epub, split .z01 / .001) through zip4j, 7z through Un7Zip, RAR
 * through UnRar. ALZ/EGG is reported as unsupported. An encrypted entry asks the user for the
 * password (the job waits); the work's flags tell the service the outcome.
 */
public class UnZipWorker {
    private static final int DONE = 0;
    private static final int PASSWORD = 20;
    private static final int CANCELLED = 255;

    private final UnZipService service;
    private final Context context;
    private volatile UnZipWork current;

    public UnZipWorker(UnZipService service, Context context) {
        this.service = service;
        this.context = context;
    }

    public void extract(UnZipWork work) {
        current = work;
        work.mDest = new File(work.destPath);
        try {
            if (work.phase == 85) {
                WorkProgress.fail(service, work, context.getString(R.string.msg_not_support_format));
                return;
            }
            work.mDest.mkdirs();
            int result = run(work);
            // encrypted, and no password yet: ask, then once more with the answer
            if (result == PASSWORD && !hasPassword(work)) {
                result = askPassword(work) ? run(work) : CANCELLED;
            }
            if (result == DONE) {
                work.succeeded = true;
            } else if (result == PASSWORD) {
                WorkProgress.fail(service, work, context.getString(R.string.msg_wrong_password));
            } else {
                work.cancelled = true;
            }
        } catch (Exception e) {
            LogUtil.e(e);
            WorkProgress.fail(service, work, e.getMessage() != null ? e.getMessage() : e.toString());
        } finally {
            current = null;
        }
    }

    /** Stops the running extraction; its work is already marked cancelled. */
    public void cancel() {
        if (current != null) {
            Un7Zip.cancelTask();
            UnRar.cancelTask();
        }
    }

    /** Called when the running work was cancelled by its id: stops it now. */
    public void removeFinishedWorks() {
        UnZipWork work = current;
        if (work != null && work.cancelled) {
            cancel();
        }
    }

    private int run(UnZipWork work) throws Exception {
        WorkProgress progress = new WorkProgress(service, work);
        switch (work.phase) {
            case 86:
                Un7Zip.clearListener();
                Un7Zip.addListener(progress);
                return Un7Zip.extract(work.srcPath, work.destPath, work.ab);
            case 82:
            case 92:
                UnRar.clearListener();
                UnRar.addListener(progress);
                return UnRar.extract(work.srcPath, work.destPath, work.ab);
            default:
                return extractZip(work, progress);
        }
    }

    private int extractZip(UnZipWork work, WorkProgress progress) throws Exception {
        ZipFile zip = new ZipFile(work.srcPath);
        if (StringUtils.isNotNull(work.charset)) {
            zip.setCharset(Charset.forName(work.charset));
        }
        List<FileHeader> headers = zip.getFileHeaders();
        String[] listing = new String[headers.size()];
        for (int i = 0; i < listing.length; i++) {
            FileHeader h = headers.get(i);
            listing[i] = h.getFileName() + "|" + h.getCompressedSize() + "|" + h.getUncompressedSize() + "|" + (h.isDirectory() ? 1 : 0) + "|0|" + i;
        }
        progress.onListing(listing);
        zip.setRunInThread(true);
        ProgressMonitor monitor = zip.getProgressMonitor();
        for (FileHeader h : headers) {
            if (work.cancelled) {
                return CANCELLED;
            }
            // an entry that needs a password asks for it when its turn comes
            if (h.isEncrypted() && !hasPassword(work) && !askPassword(work)) {
                return CANCELLED;
            }
            if (hasPassword(work)) {
                zip.setPassword(work.ab.toCharArray());
            }
            if (!h.isDirectory()) {
                progress.onFileStart(h.getFileName());
            }
            zip.extractFile(h, work.destPath);
            try {
                if (!progress.follow(monitor, null)) {
                    return CANCELLED;
                }
            } catch (ZipException e) {
                if (e.getType() == ZipException.Type.WRONG_PASSWORD) {
                    return PASSWORD;
                }
                throw e;
            }
            if (!h.isDirectory()) {
                // the monitor is reset once the entry is done: the rest of its size
                progress.onWrite((int) Math.max(0, h.getUncompressedSize() - work.currentFileDone));
                progress.onFileEnd(h.getFileName());
            }
        }
        return DONE;
    }

    private static boolean hasPassword(UnZipWork work) {
        return StringUtils.isNotNull(work.ab);
    }

    /** Shows the password request and waits for the answer; false when none was given. */
    private boolean askPassword(UnZipWork work) {
        work.cb = false;
        service.showPasswordRequest();
        if (!work.cb || !hasPassword(work)) {
            work.cancelled = true;
            return false;
        }
        return true;
    }
}
