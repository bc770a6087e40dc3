package tasks;

/**
 * An entry chosen for an FTP job: a remote name (or, for uploads, a full local path), its type
 * (2 folder, 4 file) and its size when known (-1 otherwise).
 */
public class SelectedItem {
    private final String name;
    private final int type;
    private final long size;

    public SelectedItem(String name, int type) {
        this(name, type, -1);
    }

    public SelectedItem(String name, int type, long size) {
        this.name = name;
        this.type = type;
        this.size = size;
    }

    public String name() {
        return name;
    }

    public boolean isFile() {
        return type == 4;
    }

    public boolean isFolder() {
        return type == 2;
    }

    public long size() {
        return size;
    }
}
