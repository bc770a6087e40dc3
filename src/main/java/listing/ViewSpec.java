package listing;

/**
 * How a folder is listed: the sort kind (32 name, 33 date, 34 size, 35 type, 36 default) and the
 * seven flags that FileBrowserActivity.toFileItem hands to FileSorter.create in this order:
 * separate folders and files (showFiles), folders first (showFolders), ascending (showHidden),
 * natural name order (recursive), order folders by name (sortOrder), folder names ascending
 * (sortAscending), folder names in natural order (nameFilter).
 */
public class ViewSpec {
    public int kind;
    public boolean showFiles;
    public boolean showFolders;
    public boolean showHidden;
    public boolean recursive;
    public boolean sortOrder;
    public boolean sortAscending;
    public boolean nameFilter;

    /**
     * The array the sort dialog hands back, in FileBrowserActivity.applySortMode's order: kind,
     * ascending, separate, folders first, natural, then the three folder-name flags (1 or 0).
     */
    public Integer[] toArray() {
        return new Integer[]{kind, bit(showHidden), bit(showFiles), bit(showFolders), bit(recursive),
                bit(sortOrder), bit(sortAscending), bit(nameFilter)};
    }

    public void fromArray(Integer[] a) {
        kind = a[0];
        showHidden = a[1] == 1;
        showFiles = a[2] == 1;
        showFolders = a[3] == 1;
        recursive = a[4] == 1;
        sortOrder = a[5] == 1;
        sortAscending = a[6] == 1;
        nameFilter = a[7] == 1;
    }

    private static int bit(boolean b) {
        return b ? 1 : 0;
    }
}
