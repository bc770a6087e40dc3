/*
 * An installed app as a group of ActivityListFragment's list; its activities are loaded when the
 * group is first expanded.
 */
package appitems;

import android.graphics.Bitmap;

public class AppGroupItem {
    private final String label;
    private final String packageName;
    private final Bitmap icon;

    public AppGroupItem(String className, String label, String packageName, Bitmap icon) {
        this.label = label;
        this.packageName = packageName;
        this.icon = icon;
    }

    public String getLabel() {
        return label;
    }

    public String getPackageName() {
        return packageName;
    }

    public Bitmap getIcon() {
        return icon;
    }
}
