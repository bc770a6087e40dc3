package trashcan.task;

import org.test.flashtest.util.CommonTask;

import java.io.File;

/**
 * Adds up the bytes of the given files and folders in the background and tells whether the
 * storage that holds them has that much usable space left.
 */
public class CalculateUsableSpaceTask extends CommonTask<File, Void, Boolean> {

    public interface UsableSpaceCallback {
        void onResult(boolean hasSpace);
    }

    private final UsableSpaceCallback callback;

    public CalculateUsableSpaceTask(UsableSpaceCallback callback) {
        this.callback = callback;
    }

    /** The bytes of a file, or of all files under a folder. */
    public static long sizeOf(File file) {
        File[] children = file.listFiles();
        if (children == null) {
            return file.length();
        }
        long size = 0;
        for (File child : children) {
            size += sizeOf(child);
        }
        return size;
    }

    @Override
    protected Boolean doInBackground(File... files) {
        long needed = 0;
        for (File file : files) {
            needed += sizeOf(file);
        }
        return files.length == 0 || needed <= files[0].getAbsoluteFile().getParentFile().getUsableSpace();
    }

    @Override
    protected void onPostExecute(Boolean hasSpace) {
        callback.onResult(hasSpace);
    }

    public void stopTask() {
        cancel(true);
    }
}
