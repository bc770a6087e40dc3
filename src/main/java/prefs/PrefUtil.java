/*
 * Static helpers read and write typed values in the default SharedPreferences. The widget
 * overloads fold a widget id and a key into one flat key, and removeWidget deletes by that same
 * prefix. The singleton instance adds named accessors for sort type, sort order and zip charset
 * over the same static helpers. Writes use apply, which updates the in-memory store at once and
 * writes to disk in the background.
 */
package prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;

/**
 * The one preference store of the app: every screen reads and writes the default
 * SharedPreferences through it, so a value saved by one screen is what another reads. Values of a
 * home-screen widget are kept under keys prefixed with its widget id.
 */
public class PrefUtil {
    private static final String SORT_TYPE_KEY = "SORT_TYPE_KEY";
    private static final String SORT_ASCEND_KEY = "SORT_ASCEND_KEY";
    public static final String ZIP_CHARSET_KEY = "pref_zip_charset_key";

    private static PrefUtil instance;

    public static synchronized PrefUtil getInstance() {
        if (instance == null) {
            instance = new PrefUtil();
        }
        return instance;
    }

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    private static String widgetKey(int widgetId, String key) {
        // For example, widget 7 with key "color" gives "widget_7_color".
        return "widget_" + widgetId + "_" + key;
    }

    public static boolean getBoolean(Context context, String key) {
        return getBoolean(context, key, false);
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }

    public static int getInt(Context context, String key, int defValue) {
        return prefs(context).getInt(key, defValue);
    }

    public static String getString(Context context, String key) {
        // An absent key yields null here, so callers of this overload must handle null.
        return getString(context, key, null);
    }

    public static String getString(Context context, String key, String defValue) {
        return prefs(context).getString(key, defValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static void putInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static boolean getBoolean(Context context, int widgetId, String key, boolean defValue) {
        return getBoolean(context, widgetKey(widgetId, key), defValue);
    }

    public static int getInt(Context context, int widgetId, String key, int defValue) {
        return getInt(context, widgetKey(widgetId, key), defValue);
    }

    public static long getLong(Context context, int widgetId, String key, long defValue) {
        return prefs(context).getLong(widgetKey(widgetId, key), defValue);
    }

    public static String getString(Context context, int widgetId, String key, String defValue) {
        return getString(context, widgetKey(widgetId, key), defValue);
    }

    /**
     * Drops every value stored for the widget, e.g. when it is deleted.
     */
    public static void removeWidget(Context context, int widgetId) {
        SharedPreferences sp = prefs(context);
        // An empty key gives the prefix "widget_7_". The trailing underscore keeps widget 7 from
        // matching keys of widget 70, such as "widget_70_color".
        String prefix = widgetKey(widgetId, "");
        SharedPreferences.Editor editor = sp.edit();
        // Loops over a copy of the current key set and queues every matching removal on one
        // editor.
        for (String key : new ArrayList<String>(sp.getAll().keySet())) {
            if (key.startsWith(prefix)) {
                editor.remove(key);
            }
        }
        // All removals take effect together in this single apply.
        editor.apply();
    }

    public void setSortMode(Context context, int sortType) {
        putInt(context, SORT_TYPE_KEY, sortType);
    }

    public int getSortType(Context context, int defValue) {
        return getInt(context, SORT_TYPE_KEY, defValue);
    }

    public void setSortOrder(Context context, boolean ascending) {
        putBoolean(context, SORT_ASCEND_KEY, ascending);
    }

    public boolean getSortAscending(Context context, boolean defValue) {
        return getBoolean(context, SORT_ASCEND_KEY, defValue);
    }

    public void saveZipCharset(Context context, String charset) {
        putString(context, ZIP_CHARSET_KEY, charset);
    }
}
