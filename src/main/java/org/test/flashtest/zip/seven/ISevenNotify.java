package org.test.flashtest.zip.seven;

/**
 * Events of an extraction by Un7Zip or UnRar, on the thread that runs it.
 */
public interface ISevenNotify {
    /** bytes written to the current entry since the last call */
    void onWrite(int bytes);

    /** an entry starts; its path inside the archive */
    void onFileStart(String relPath);

    void onFileEnd(String relPath);

    /** overall percent of the bytes to extract */
    void onProgress(int percent);

    /**
     * The archive's entries before extraction, one line each:
     * {@code path|compressedSize|size|isDir(1/0)|attributes|index}; UnRar adds {@code encrypted(1/0)}
     * before the index.
     */
    void onListing(String[] lines);
}
