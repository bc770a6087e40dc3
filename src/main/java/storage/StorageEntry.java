package storage;

/**
 * One row of a storage list: its kind, the volume's name and root path, and a summary text such
 * as its used and total size.
 */
public class StorageEntry {
    public enum StorageKind {
        INNER_STORAGE, EXTERNAL_STORAGE, OTG_STORAGE, OTG_STORAGE_POPUP
    }

    public StorageKind kind;
    public String name;
    public String path;
    public String summary;

    public StorageEntry(StorageKind kind, String name, String path, String summary) {
        this.kind = kind;
        this.name = name;
        this.path = path;
        this.summary = summary;
    }
}
