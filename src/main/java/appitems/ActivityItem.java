/*
 * One exported activity of an installed app (a child row of ActivityListFragment's groups).
 */
package appitems;

import android.graphics.Bitmap;

/**
 * Holds the class, label, package and icon of one activity of an installed app; every field is
 * final, so a row's data is fixed once built.
 */
public class ActivityItem {
    private final String className;
    private final String label;
    private final String packageName;
    private final Bitmap icon;

    public ActivityItem(String appName, String className, String label, String packageName, Bitmap icon) {
        this.className = className;
        this.label = label;
        this.packageName = packageName;
        this.icon = icon;
    }

    public String getLabel() {
        return label;
    }

    public String getClassName() {
        return className;
    }

    public String getPackageName() {
        return packageName;
    }

    /**
     * The icon is handed out as held, so callers share the same Bitmap.
     */
    public Bitmap getIcon() {
        return icon;
    }
}
