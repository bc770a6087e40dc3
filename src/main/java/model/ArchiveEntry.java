package model;

/**
 * One entry of an archive listing: its path inside the archive ("a/b/" for a folder), its index
 * in the listing (what the extract calls take), sizes and flags.
 */
public class ArchiveEntry {
    public int index;
    public String path;
    public long compressedSize;
    public long size;
    public String sizeText = "";
    public boolean encrypted;
    public boolean directory;
    public String attributes = "";

    public ArchiveEntry() {
    }

    public ArchiveEntry(boolean directory, String path, String sizeText) {
        this.directory = directory;
        this.path = path;
        this.sizeText = sizeText;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /** The last part of the path, without a folder's trailing "/". */
    public String getName() {
        String p = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        return p.substring(p.lastIndexOf('/') + 1);
    }
}
