/*
 * Stores favorites as one JSON array of title/path objects under the key "entries". load parses it
 * into FavoriteEntry objects numbered by position, and save rewrites the whole array. Every load
 * and save replaces the contents of AppSettings.favoriteFolders with one File per path, under that
 * list's own lock. Both public methods are synchronized, so a save's read-modify-write does not
 * interleave with another call on the same instance.
 */
package vg;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.test.flashtest.util.LogUtil;

import java.io.File;
import java.util.Vector;

import settings.AppSettings;

/**
 * The user's favorite folders, kept in order in the preferences file "favorites". Loading and
 * saving also refresh AppSettings.favoriteFolders, which the file browser consults.
 */
public class FavoriteRepository {
    private final SharedPreferences prefs;

    public FavoriteRepository(Context context) {
        prefs = context.getSharedPreferences("favorites", Context.MODE_PRIVATE);
    }

    /**
     * count entries from offset; (0, 0) loads them all.
     */
    public synchronized Vector load(int offset, int count) {
        Vector<FavoriteEntry> all = new Vector<>();
        try {
            JSONArray a = new JSONArray(prefs.getString("entries", "[]"));
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                all.add(new FavoriteEntry(i, o.getString("title"), o.getString("path")));
            }
        } catch (JSONException e) {
            // A malformed array is logged, and the entries read before the failing one are kept.
            LogUtil.e(e);
        }
        syncSettings(all);
        if (offset == 0 && count == 0) {
            return all;
        }
        Vector<FavoriteEntry> part = new Vector<>();
        // count 0 with a non-zero offset returns everything from offset on; (1, 2) over five
        // entries returns entries 1 and 2.
        for (int i = offset; i < all.size() && (count == 0 || part.size() < count); i++) {
            part.add(all.get(i));
        }
        return part;
    }

    /**
     * Adds the folder at the end, or renames it when it is already a favorite.
     */
    public synchronized void save(String title, String path) {
        Vector<FavoriteEntry> all = load(0, 0);
        FavoriteEntry found = null;
        for (FavoriteEntry e : all) {
            // The loop keeps the last match, so with duplicate paths the last one is renamed.
            if (e.path.equals(path)) {
                found = e;
            }
        }
        if (found != null) {
            found.title = title;
        } else {
            // A new entry takes the next position as its type.
            all.add(new FavoriteEntry(all.size(), title, path));
        }
        JSONArray a = new JSONArray();
        try {
            for (FavoriteEntry e : all) {
                a.put(new JSONObject().put("title", e.title).put("path", e.path));
            }
        } catch (JSONException e) {
            LogUtil.e(e);
        }
        prefs.edit().putString("entries", a.toString()).apply();
        syncSettings(all);
    }

    private static void syncSettings(Vector<FavoriteEntry> all) {
        synchronized (AppSettings.favoriteFolders) {
            AppSettings.favoriteFolders.clear();
            for (FavoriteEntry e : all) {
                AppSettings.favoriteFolders.add(new File(e.path));
            }
        }
    }
}
