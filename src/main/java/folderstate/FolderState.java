package folderstate;

import listing.ViewSpec;

/**
 * The sort order chosen for one folder only (FolderStateStore), used in place of the global one
 * when that folder is listed.
 */
public class FolderState extends ViewSpec {
    public final String path;

    public FolderState(String path) {
        this.path = path;
    }
}
