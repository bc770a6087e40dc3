package memodata;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;
import org.test.flashtest.util.LogUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Date;

/**
 * Keeps one MemoData record per widget id, as JSON in the app's private preferences, so that
 * editors, the widget providers (broadcast receivers) and the list read the same record.
 */
public class MemoDataStore {
    private static final String PREFS_NAME = "memo_widget_data";

    private final SharedPreferences prefs;

    public MemoDataStore(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static String key(int widgetId) {
        return String.valueOf(widgetId);
    }

    /**
     * Returns the stored record, or null when the widget has none. The snapshots memoTextBackup and
     * originalTitle are set to the loaded text and title.
     */
    public MemoData load(int widgetId) {
        String json = prefs.getString(key(widgetId), null);
        if (json == null) {
            return null;
        }
        try {
            JSONObject obj = new JSONObject(json);
            MemoData data = new MemoData();
            for (Field f : storedFields()) {
                if (!obj.has(f.getName())) {
                    continue;
                }
                Class<?> t = f.getType();
                if (t == int.class) {
                    f.setInt(data, obj.getInt(f.getName()));
                } else if (t == boolean.class) {
                    f.setBoolean(data, obj.getBoolean(f.getName()));
                } else if (t == String.class) {
                    f.set(data, obj.getString(f.getName()));
                } else if (t == Date.class) {
                    f.set(data, new Date(obj.getLong(f.getName())));
                }
            }
            data.widgetId = widgetId;
            data.memoTextBackup = data.memoText;
            data.originalTitle = data.title;
            return data;
        } catch (Exception e) {
            LogUtil.e(e);
            return null;
        }
    }

    /** Stores the record under its widgetId, replacing an earlier one. */
    public void save(MemoData data) {
        try {
            JSONObject obj = new JSONObject();
            for (Field f : storedFields()) {
                Object value = f.get(data);
                if (value instanceof Date) {
                    obj.put(f.getName(), ((Date) value).getTime());
                } else if (value != null) {
                    obj.put(f.getName(), value);
                }
            }
            prefs.edit().putString(key(data.widgetId), obj.toString()).commit();
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    public void delete(int widgetId) {
        prefs.edit().remove(key(widgetId)).commit();
    }

    private static Field[] storedFields() {
        Field[] all = MemoData.class.getFields();
        java.util.ArrayList<Field> out = new java.util.ArrayList<Field>();
        for (Field f : all) {
            int m = f.getModifiers();
            if (!Modifier.isStatic(m) && !Modifier.isTransient(m)) {
                out.add(f);
            }
        }
        return out.toArray(new Field[0]);
    }
}
