package vg;

/**
 * One favorite folder: type -1 photos, -2 music, -3 the edit row, 0 and up the saved folders in
 * order; title and path (null for the fixed rows until they are filled in).
 */
public class FavoriteEntry {
    public int type;
    public String title;
    public String path;

    public FavoriteEntry(int type, String title, String path) {
        this.type = type;
        this.title = title;
        this.path = path;
    }
}
