package model;

/**
 * The limits of one cleaner search, filled by the finder screens before each run and copied into
 * the search task's constructor.
 */
public class SearchOptions {
    /**
     * Smallest file size in bytes that a search lists.
     */
    public float minSize;
    public boolean includeHidden;
    /**
     * Duplicates must have equal contents, not only equal sizes.
     */
    public boolean compareContent;
    /**
     * Most entries a search returns.
     */
    public int maxCount;
    public float threshold;
    public float percent;
    /**
     * Hidden files and folders (a name starting with a dot) are left out.
     */
    public boolean protectHidden;
    /**
     * Folders holding a .nomedia file are left out.
     */
    public boolean protectNoMedia;
}
