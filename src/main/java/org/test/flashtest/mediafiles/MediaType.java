/*
 * Lists the files of one media category: it queries the media library on a background task and
 * shows the file names. onCreate reads the arguments that newInstance stored, onCreateView builds
 * the list and starts load, and load's SearchTask gathers the matching files under each storage
 * root in doInBackground, then fills files and the adapter in deliver. files and the adapter's
 * rows share indexes, so a tapped row maps straight to its File. onDestroy stops the task.
 */
package org.test.flashtest.mediafiles;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import app.ui.base.BaseFragment;
import bi.SearchTask;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.util.Util;

import storage.StorageUtil;

/**
 * The device's files of one media category as the media library lists them, newest first; a tap
 * opens a file the way the file browser opens it.
 */
public class MediaType extends BaseFragment implements AdapterView.OnItemClickListener {

    /** The order is the one MediaFileListActivity's "media_type" extra counts in. */
    public enum MediaCategory {
        /**
         * A category's ordinal is its index into SELECTIONS, so the two orders have to stay the
         * same.
         */
        Photo, Music, Video, Document
    }

    /** Each category's rows of the media library (by MIME type over the Files columns), in MediaCategory order. */
    private static final String[] SELECTIONS = {
            "mime_type LIKE 'image/%'",
            "mime_type LIKE 'audio/%'",
            "mime_type LIKE 'video/%'",
            "mime_type LIKE 'text/%' OR mime_type IN ('application/pdf', 'application/msword', 'application/rtf')"
                    + " OR mime_type LIKE 'application/vnd.ms-%' OR mime_type LIKE 'application/vnd.openxmlformats-officedocument.%'"};

    private String title;
    /**
     * Used as an index into SELECTIONS, so it has to be 0 to 3.
     */
    private int category;
    private final ArrayList<File> files = new ArrayList<File>();
    private ArrayAdapter<String> adapter;
    private TextView emptyText;
    /**
     * Kept so that onDestroy can stop a load that is still running.
     */
    private SearchTask loadTask;

    public static MediaType newInstance(String title, String path, int category) {
        MediaType fragment = new MediaType();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("path", path);
        args.putInt("category", category);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // read here: BaseFragment clears the arguments once the view is made
        title = requireArguments().getString("title");
        category = requireArguments().getInt("category");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mediafiles_list_fragment, container, false);
        ListView listView = (ListView) view.findViewById(R.id.listview);
        // Starts empty; deliver fills it.
        adapter = new ArrayAdapter<String>(requireContext(), android.R.layout.simple_list_item_1);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        emptyText = (TextView) view.findViewById(R.id.emptyTv);
        requireActivity().setTitle(title);
        // The background work is given the application context, which outlives the fragment.
        load(requireContext().getApplicationContext());
        return view;
    }

    private void load(final Context context) {
        loadTask = new SearchTask(null) {
            @Override
            protected Object doInBackground(Void... params) {
                final ArrayList<File> found = new ArrayList<File>();
                ArrayList<File> roots = new ArrayList<File>();
                // One root File per storage path that StorageUtil returns.
                for (String path : StorageUtil.getStoragePaths(true)) {
                    roots.add(new File(path));
                }
                // The selection is literal SQL, so an empty argument array is passed;
                // "date_modified DESC" sets the order in which files reach the visitor.
                queryMediaStore(context, roots, SELECTIONS[category], new String[0], "date_modified DESC", false, false,
                        new Visitor() {
                            @Override
                            public boolean visit(File file) {
                                found.add(file);
                                // Returning true goes on visiting, so every match is collected.
                                return true;
                            }
                        });
                return found;
            }

            @Override
            protected void deliver(Object result) {
                files.clear();
                // The result is the found list that doInBackground returned.
                files.addAll((ArrayList<File>) result);
                adapter.clear();
                for (File file : files) {
                    adapter.add(file.getName());
                }
                // The empty text shows only when the query found nothing.
                emptyText.setVisibility(files.isEmpty() ? View.VISIBLE : View.GONE);
            }
        };
        loadTask.start();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The list has no header rows, so position indexes files directly.
        Util.startRelativeViewer(requireActivity(), files.get(position), false);
    }

    @Override
    public void onDestroy() {
        if (loadTask != null) {
            // loadTask is set only once onCreateView has run, hence the null check.
            loadTask.stopTask();
        }
        super.onDestroy();
    }
}
