package org.test.flashtest.serviceback;

import decorder.scapDec.Un7Zip;
import decorder.scapDec.UnRar;
import org.test.flashtest.serviceback.data.UnZipWork;
import net.lingala.zip4j.progress.ProgressMonitor;

import org.test.flashtest.zip.seven.ISevenNotify;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Puts the events of an archive engine into a work's progress fields and has the service pass
 * them on (the service's messages: 1 an entry started, 2 progress, 3 an entry ended).
 */
class WorkProgress implements ISevenNotify {
    private final UnZipService service;
    private final UnZipWork work;
    private final Map<String, Long> sizes = new HashMap<>();
    private long totalBytes;
    private long doneBytes;

    WorkProgress(UnZipService service, UnZipWork work) {
        this.service = service;
        this.work = work;
    }

    @Override
    public void onListing(String[] lines) {
        int files = 0;
        for (String line : lines) {
            String[] cols = line.split("\\|");
            long size = Long.parseLong(cols[2]);
            sizes.put(cols[0], size);
            totalBytes += size;
            if ("0".equals(cols[3])) {
                files++;
            }
        }
        work.totalFileCount = files;
        work.doneFileCount = 0;
    }

    @Override
    public void onFileStart(String relPath) {
        Long size = sizes.get(relPath);
        work.currentFileName = relPath;
        work.currentFileSize = size != null ? size : 0;
        work.currentFileDone = 0;
        service.sendFinishedMessage();
    }

    @Override
    public void onWrite(int bytes) {
        if (work.cancelled) {
            Un7Zip.cancelTask();
            UnRar.cancelTask();
        }
        work.currentFileDone += bytes;
        doneBytes += bytes;
        onProgress(totalBytes > 0 ? (int) (doneBytes * 100 / totalBytes) : 0);
        service.sendCanceledMessage();
    }

    @Override
    public void onProgress(int percent) {
        work.totalPercent = percent;
    }

    @Override
    public void onFileEnd(String relPath) {
        work.doneFileCount++;
        service.sendErrorMessage();
    }

    /**
     * Follows a zip4j task that runs in its own thread until it ends: its bytes go to onWrite, a
     * cancel of the work cancels it. With names (creation) a change of its file is an entry's
     * end and the next one's start, the file named relative to root. A failed task throws.
     */
    boolean follow(ProgressMonitor monitor, File root) throws Exception {
        String file = null;
        long written = 0;
        while (monitor.getState() == ProgressMonitor.State.BUSY) {
            Thread.sleep(50);
            if (work.cancelled) {
                monitor.setCancelAllTasks(true);
            }
            String next = monitor.getFileName();
            if (root != null && next != null && !next.equals(file)) {
                if (file != null) {
                    onFileEnd(file);
                }
                file = next;
                onFileStart(ZipWorker.name(new File(file), root));
            }
            long done = monitor.getWorkCompleted();
            if (done > written) {
                onWrite((int) (done - written));
                written = done;
            }
        }
        if (monitor.getResult() == ProgressMonitor.Result.ERROR) {
            throw monitor.getException();
        }
        return monitor.getResult() != ProgressMonitor.Result.CANCELLED;
    }

    /** The work failed: its message goes to the error notification and to the screens. */
    static void fail(UnZipService service, UnZipWork work, String message) {
        work.failed = true;
        work.errorMessage = message;
        service.showErrorNotification(message);
    }
}
