/*
 * A launcher app row of the shortcut maker's first page (AppListFragment): the app's name, the
 * launcher activity's class and label, the package and the icon.
 */
package appmodel;

import android.graphics.Bitmap;

public class AppItem {
    private final String appName;
    private final String classPath;
    private final String label;
    private final String packageName;
    private final Bitmap icon;

    public AppItem(String appName, String classPath, String label, String packageName, Bitmap icon) {
        this.appName = appName;
        this.classPath = classPath;
        this.label = label;
        this.packageName = packageName;
        this.icon = icon;
    }

    public String getAppName() {
        return appName;
    }

    public String getClassPath() {
        return classPath;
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
