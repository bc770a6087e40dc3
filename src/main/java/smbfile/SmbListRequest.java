/*
 * Lists the children of one remote folder into an array of SmbFileItem, dropping hidden entries
 * unless showHidden is set and then keeping only folders or only files when asked. run records the
 * outcome in result and files, or in result and error, for the caller to read once the executor
 * has finished the request.
 */
package smbfile;

import java.util.ArrayList;

import jcifs.smb.SmbFile;

import org.test.flashtest.util.LogUtil;

/**
 * Lists one remote folder. Run it through SmbTaskExecutor; afterwards getResult() is 1 and files
 * holds the entries, or getResult() is -1 and error the reason.
 */
public class SmbListRequest implements Runnable {
    private final SmbFileItem folder;
    private final boolean showHidden;
    private final boolean foldersOnly;
    private final boolean filesOnly;
    /**
     * 0 until run has finished, then 1 on success or -1 on failure.
     */
    private int result = 0;
    public SmbFileItem[] files;
    public String error;

    public SmbListRequest(SmbFileItem folder, boolean showHidden, boolean foldersOnly, boolean filesOnly) {
        this.folder = folder;
        this.showHidden = showHidden;
        this.foldersOnly = foldersOnly;
        this.filesOnly = filesOnly;
    }

    public int getResult() {
        return result;
    }

    @Override
    public void run() {
        try {
            ArrayList<SmbFileItem> list = new ArrayList<SmbFileItem>();
            for (SmbFile f : folder.smbFile.listFiles()) {
                // The hidden test runs on the raw SmbFile, so a hidden entry is skipped before an
                // item is built for it.
                if (!showHidden && f.isHidden()) {
                    continue;
                }
                SmbFileItem item = new SmbFileItem(f);
                // With both foldersOnly and filesOnly set, every entry is skipped and files ends
                // up empty.
                if ((foldersOnly && !item.isDirectory) || (filesOnly && item.isDirectory)) {
                    continue;
                }
                list.add(item);
            }
            files = list.toArray(new SmbFileItem[0]);
            result = 1;
        } catch (Exception e) {
            LogUtil.e(e);
            error = e.getMessage();
            result = -1;
        }
    }
}
