package filelist;

import android.graphics.drawable.Drawable;

import java.io.File;

/**
 * A file of a folder listing (ReadFileList, ReadFileDepthList) that can carry the icon built for
 * its row; the readers drop it when they list the folder again.
 */
public class ListedFile extends File {
    public Drawable iconCache;

    public ListedFile(File parent, String name) {
        super(parent, name);
    }
}
