/*
 * Hosts the full search page: a word field and a button (or the keyboard's search action) send the
 * trimmed word to FullSearchService, which reports back through the static listener this fragment
 * takes while resumed. Results arrive in onSearchDone, which keeps the File list and the adapter's
 * names in the same order, so a row's position indexes the file to open. When opened with the
 * flag, or when new arguments carry it, onResume shows the service's saved keyword and results
 * once, then clears the flag so later resumes do not repeat them.
 */
package fullsearch;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

import app.ui.base.BaseFragment;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.mediafiles.fullsearch.searchmodule.FullSearchService;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.Util;

/**
 * The full search page: a word, searched in every file name of every storage by FullSearchService,
 * and the matching files; a tap opens a file the way the file browser opens it. Started with the
 * argument "exec_from_srv" (the service's notification), the page shows the service's last results.
 */
public class FullSearchFragment extends BaseFragment implements FullSearchService.Listener {
    private EditText wordEdit;
    private TextView statusText;
    private ArrayAdapter<String> adapter;
    /**
     * Parallel to the adapter's rows: index n here is the file shown in row n.
     */
    private final ArrayList<File> files = new ArrayList<File>();
    /** Read with the view: BaseFragment clears the first arguments once the view is made. */
    private boolean execFromService;

    /**
     * The flag travels as the "exec_from_srv" argument, read back in onCreateView and onResume.
     */
    public static FullSearchFragment newInstance(boolean execFromService) {
        FullSearchFragment fragment = new FullSearchFragment();
        Bundle args = new Bundle();
        args.putBoolean("exec_from_srv", execFromService);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fullsearch_fragment, container, false);
        // Copied into the field here so that onResume can consume it later.
        execFromService = requireArguments().getBoolean("exec_from_srv", false);
        wordEdit = (EditText) view.findViewById(R.id.inputEt);
        statusText = (TextView) view.findViewById(R.id.statusTv);
        view.findViewById(R.id.okBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });
        wordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action starts a search; returning false leaves other editor
                // actions to the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search();
                    return true;
                }
                return false;
            }
        });
        ListView listView = (ListView) view.findViewById(R.id.listview);
        adapter = new ArrayAdapter<String>(requireContext(), android.R.layout.simple_list_item_1);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The position indexes files, which onSearchDone fills in the same order as the
                // adapter.
                Util.startRelativeViewer(requireActivity(), files.get(position), false);
            }
        });
        requireActivity().setTitle(R.string.search);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The service keeps one static listener; taking it on resume means the visible page
        // receives the results.
        FullSearchService.listener = this;
        // a later intent from the service comes as new arguments (MediaFileListActivity.onNewIntent)
        Bundle args = getArguments();
        // Either source triggers a single replay: both the field and the argument are cleared
        // before the results are shown.
        if (execFromService || (args != null && args.getBoolean("exec_from_srv", false))) {
            execFromService = false;
            if (args != null) {
                args.remove("exec_from_srv");
            }
            wordEdit.setText(FullSearchService.keyword);
            // Replays the service's last search as if it had just finished, filling the word field
            // and the list.
            onSearchDone(FullSearchService.keyword, FullSearchService.results);
        }
    }

    @Override
    public void onPause() {
        // Cleared only if it still points here, so a page that took the listener meanwhile keeps
        // it.
        if (FullSearchService.listener == this) {
            FullSearchService.listener = null;
        }
        super.onPause();
    }

    /** An empty word is refused with a message; otherwise the service searches for it. */
    private void search() {
        String word = wordEdit.getText().toString().trim();
        if (word.length() == 0) {
            ToastUtil.show(requireContext(), R.string.fullsearch_msg_input_word, Toast.LENGTH_SHORT);
            return;
        }
        // Shows progress; the count replaces it when the service calls onSearchDone.
        statusText.setText(R.string.fullsearch_searching);
        FullSearchService.search(requireContext(), word);
    }

    @Override
    public void onSearchDone(String keyword, ArrayList<File> found) {
        // The list is rebuilt from scratch each time, so results of an earlier search never mix
        // in.
        files.clear();
        files.addAll(found);
        adapter.clear();
        for (File file : files) {
            adapter.add(file.getName());
        }
        // Shows how many files matched together with the keyword.
        statusText.setText(getString(R.string.fullsearch_found_count, files.size(), keyword));
    }
}
