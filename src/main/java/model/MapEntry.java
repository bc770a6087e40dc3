package model;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;

/**
 * One row of the map lists: a map file or world folder with its level info lines, or a header
 * row naming a start folder. As a Comparator it keeps headers first, then orders by name.
 */
public class MapEntry implements Comparator<MapEntry> {
    private File file;
    private boolean header;
    private String title;
    private boolean primary;
    private boolean checked;
    private final ArrayList<String> info = new ArrayList<>();

    public MapEntry() {
    }

    public MapEntry(File file) {
        this.file = file;
        this.title = file.getName();
    }

    public MapEntry(File file, boolean primary) {
        this(file);
        this.primary = primary;
    }

    public MapEntry(boolean header, String title) {
        this.header = header;
        this.title = title;
    }

    public boolean isHeader() {
        return header;
    }

    public String getTitle() {
        return title;
    }

    public File getFile() {
        return file;
    }

    public boolean isPrimary() {
        return primary;
    }

    /** No row is disabled in these lists. */
    public boolean isDisabled() {
        return false;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    /** Keeps a copy: callers reuse their list. */
    public void setInfo(ArrayList<String> lines) {
        info.clear();
        info.addAll(lines);
    }

    public ArrayList<String> getInfo() {
        return info;
    }

    @Override
    public int compare(MapEntry a, MapEntry b) {
        if (a.header != b.header) {
            return a.header ? -1 : 1;
        }
        return a.title.compareToIgnoreCase(b.title);
    }
}
