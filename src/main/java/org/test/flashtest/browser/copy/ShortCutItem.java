package org.test.flashtest.browser.copy;

import java.io.File;

/**
 * One entry of the browser's storage spinner: internal storage, an SD card, the system root, an
 * OTG drive, the folder search, or the folder being shown.
 */
public class ShortCutItem {
    public enum ShortCutType {
        INNER_STORAGE, EXTERNAL_STORAGE, SYSTEM_ROOT, OTG_STORAGE, SEARCH_FOLDER, NORMAL_FOLDER
    }

    public final ShortCutType type;
    public final String name;
    public final String path;
    /** Drawable resource of the entry's icon. */
    public final int icon;
    public final File browseRoot;

    public ShortCutItem(ShortCutType type, String name, String path, int icon) {
        this(type, name, path, icon, null);
    }

    public ShortCutItem(ShortCutType type, String name, String path, int icon, File browseRoot) {
        this.type = type;
        this.name = name;
        this.path = path;
        this.icon = icon;
        this.browseRoot = browseRoot;
    }
}
