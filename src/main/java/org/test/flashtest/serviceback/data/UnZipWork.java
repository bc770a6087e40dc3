package org.test.flashtest.serviceback.data;

import java.io.File;
import java.util.ArrayList;

/**
 * One background job of UnZipService: an extraction (state 1) or an archive creation (state 2).
 * The service, its thread and the manager screens share the object itself (the service runs in
 * the app's process), so the worker's progress and the flags set by a screen are seen by all.
 */
public class UnZipWork {
    /** Job id, unique in the process (from UnZipService.instanceCount). */
    public int workId;
    /** 1 extract, 2 create an archive. */
    public int state;
    /** The archive's type code (FileUtil: 80 zip, 81 jar, 82 rar, 85 alz/egg, 86 7z ...). */
    public int phase;

    public volatile boolean cancelled;
    public volatile boolean finished;
    public volatile boolean succeeded;
    public volatile boolean failed;
    public String errorMessage = "";

    /** Display name: the archive's file name. */
    public String name;
    /** The archive that is read (state 1) or written (state 2). */
    public String srcPath;
    /** The folder that receives the files (state 1) or the archive (state 2). */
    public String destPath;
    /** The extraction's destination folder; its parent is posted on the bus when done. */
    public File mDest;
    /** The archive file written (state 2); its parent is posted on the bus when done. */
    public File Xa;

    /** Entry being read or written, its size and bytes done. */
    public volatile String currentFileName;
    public volatile long currentFileSize;
    public volatile long currentFileDone;
    public volatile long totalFileCount;
    public volatile long doneFileCount;
    /** Overall percent (bytes done of all bytes). */
    public volatile int totalPercent;

    /** True once the user answered a password request with a password. */
    public volatile boolean cb;
    /** The password in use (given with the job or answered to a request). */
    public volatile String ab;

    /** File-name charset of the archive (as the browsers pass it), null for the default. */
    public String charset;
    /** State 2: the paths to put into the archive, compression level 0-9, split size (0 none). */
    public ArrayList<String> files;
    public int compressionLevel;
    public long splitSize;

    /** An extraction of archivePath into destPath; the browsers pass the name charset last. */
    public UnZipWork(int state, int workId, String archivePath, String destPath, int typeCode, String charset) {
        this.state = state;
        this.workId = workId;
        this.srcPath = archivePath;
        this.destPath = destPath;
        this.phase = typeCode;
        this.charset = charset;
        this.name = new File(archivePath).getName();
    }

    /**
     * Creation of archivePath from files. typeCode is the archive's type code (80 zip, 81 jar, 86
     * 7z); encryptNames asks for hidden entry names, which only an encrypted 7z has.
     */
    public UnZipWork(int state, int workId, String archivePath, String destPath, ArrayList<String> files, int typeCode,
                     String password, String charset, int compressionLevel, long splitSize, boolean encryptNames) {
        this(state, workId, archivePath, destPath, typeCode, charset);
        this.files = files;
        this.ab = password;
        this.compressionLevel = compressionLevel;
        this.splitSize = splitSize;
        this.Xa = new File(archivePath);
    }

    public void updateProgress(long fileSize, long fileDone, long fileCount, long fileIndex, int percent) {
        currentFileSize = fileSize;
        currentFileDone = fileDone;
        totalFileCount = fileCount;
        doneFileCount = fileIndex;
        totalPercent = percent;
    }

    /** Drops the file list once the job has run or was skipped. */
    public void release() {
        files = null;
    }
}
