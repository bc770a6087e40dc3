/*
 * Serves folder suggestions to the search field: getFilter's filter runs the breadth-first search
 * on Android's filter worker thread, publishResults swaps in the new list on the UI thread, turns
 * off the field's progress bar and redraws the dropdown. getView shows each found folder's name
 * and absolute path, and picking a suggestion puts only the folder name into the field. The
 * results list is the only state, and each filter pass replaces it whole rather than changing it
 * in place.
 */
package org.test.flashtest.browser.copy;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import org.dalvero.zipperplus7.R;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Suggestions of the folder search: folders under the field's search roots whose name contains
 * the typed text (any case), searched breadth first, at most MAX_DEPTH levels deep and
 * MAX_RESULTS results. Hidden folders are skipped.
 */
public class FolderSearchAutoCompleteAdapter extends BaseAdapter implements Filterable {
    /**
     * Roots are polled at depth 0 and a folder is queued only while its depth stays below 6, so
     * folders at depth 5 are still listed and matches can lie up to six levels under a root.
     */
    static final int MAX_DEPTH = 6;
    static final int MAX_RESULTS = 50;

    private final Activity activity;
    private final FolderSearchAutoCompleteTextView textView;
    private final int layoutRes;
    private ArrayList<File> results = new ArrayList<>();

    public FolderSearchAutoCompleteAdapter(Activity activity, FolderSearchAutoCompleteTextView textView, int layoutRes) {
        this.activity = activity;
        this.textView = textView;
        this.layoutRes = layoutRes;
    }

    @Override
    public int getCount() {
        // Counts the list from the latest published pass; it is empty until the first search
        // finishes.
        return results.size();
    }

    @Override
    public Object getItem(int position) {
        return results.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled row when the list hands one in and inflates layoutRes only for new
        // rows.
        View view = convertView != null ? convertView : LayoutInflater.from(activity).inflate(layoutRes, parent, false);
        File folder = results.get(position);
        ((TextView) view.findViewById(R.id.nameTv)).setText(folder.getName());
        ((TextView) view.findViewById(R.id.pathTv)).setText(folder.getAbsolutePath());
        return view;
    }

    /**
     * The roots themselves are never matched, only folders under them. Name and needle are both
     * lower-cased in Locale.ROOT, so "Pho" finds "photos" and "PHOTOS".
     */
    static ArrayList<File> search(ArrayList<File> roots, String text) {
        String needle = text.toLowerCase(Locale.ROOT);
        ArrayList<File> found = new ArrayList<>();
        ArrayDeque<File> queue = new ArrayDeque<>();
        // Runs in step with queue: every add and poll goes to both deques together, so each polled
        // folder is paired with its own depth.
        ArrayDeque<Integer> depths = new ArrayDeque<>();
        for (File root : roots) {
            queue.add(root);
            depths.add(0);
        }
        // Stops as soon as 50 matches are found, even if folders are still queued.
        while (!queue.isEmpty() && found.size() < MAX_RESULTS) {
            File dir = queue.poll();
            int depth = depths.poll();
            File[] children = dir.listFiles();
            // An unreadable folder or a non-folder gives null from listFiles and is skipped
            // instead of ending the search.
            if (children == null) {
                continue;
            }
            for (File child : children) {
                if (!child.isDirectory() || child.getName().startsWith(".")) {
                    continue;
                }
                // The size check keeps the result at 50 even when one folder's listing holds more
                // matches than are left to fill.
                if (child.getName().toLowerCase(Locale.ROOT).contains(needle) && found.size() < MAX_RESULTS) {
                    found.add(child);
                }
                // A folder is queued even when its own name does not match, since its sub-folders
                // still might.
                if (depth + 1 < MAX_DEPTH) {
                    queue.add(child);
                    depths.add(depth + 1);
                }
            }
        }
        return found;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults r = new FilterResults();
                // An empty or null text gives an empty list without touching the disk; search is
                // never called with an empty needle, which would match every folder.
                ArrayList<File> found = constraint == null || constraint.length() == 0
                        ? new ArrayList<File>() : search(textView.getSearchFolders(), constraint.toString());
                r.values = found;
                r.count = found.size();
                return r;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults r) {
                // Falls back to an empty list when the pass produced no values.
                results = r.values != null ? (ArrayList<File>) r.values : new ArrayList<File>();
                // Hides the spinner that the text view showed when filtering began.
                textView.setLoading(false);
                notifyDataSetChanged();
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                return ((File) resultValue).getName();
            }
        };
    }
}
