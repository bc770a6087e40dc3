/*
 * Shows the Minecraft worlds found on external storage as an expandable list and lets the user
 * select, delete, search and zip-and-send them. A background MapScanTask walks the worlds folder
 * up to two levels deep, reads each level.dat through NbtReader, and passes the sorted MapEntry
 * groups and their info rows to MapListAdapter on the UI thread. Selection state is kept on the
 * MapEntry objects and drives a support ActionMode whose title shows the selected count. Deletes
 * pass through confirmation dialogs and then drop entries whose files are gone. MapSearchTask
 * fills a shared Vector of matching group positions that the forward and backward buttons step
 * through, and MapZipTask archives one world and offers the archive in a send dialog.
 */
package app.minecraft.maps;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import net.lingala.zip4j.exception.ZipException;

import callback.PairCallback;
import callback.ResultCallback;
import confirm.ArchiveActionDialog;
import app.ui.dialog.DialogHelper;
import app.ui.dialog.SendDialog;
import listener.FileCaptureCallback;
import app.archive.NbtReader;
import storage.AppPaths;
import popup.ActionPopup;
import settings.SortOrder;
import model.MapEntry;
import zip.ZipWriter;
import zipmodel.ZipOptions;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.browser.dialog.CmdProgressDialog;
import org.test.flashtest.browser.dialog.MoveTrashCanProgressDialog;
import org.test.flashtest.customview.CustomBaseExpandableListAdapter;
import org.test.flashtest.minecraft.MineCraftUtilMainActivity;
import org.test.flashtest.sdcardcleaner.dialog.FileDeleteConfirmDialog;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.KeyboardUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ProgressDialogX;
import org.test.flashtest.util.ScreenUtil;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;

/**
 * Fragment that owns three background tasks (scan, search, zip), all stopped in onDestroyView. It
 * is also registered with the hosting activity as its download helper. Every click on the
 * fragment's own buttons is routed through the single onClick below.
 */
public class MapFileFragment2 extends BaseMapFragment implements View.OnClickListener {
    private ImageButton backwardButton, closeButton, forwardButton, refreshButton, deleteButton, selectButton;
    private EditText searchEdit;
    private ExpandableListView mapList;
    private MapScanTask scanTask;
    private ViewGroup searchLayout, progressLayout;
    private ImageView searchIcon, progressCancelIcon, filterClearIcon;
    private TextView progressText, emptyView;
    private MapListAdapter listAdapter;
    /**
     * Name of the file whose presence marks a folder as a world; the scan looks for it one and two
     * levels below the worlds directory.
     */
    private final String levelFileName = "level.dat";//$NON-NLS-1$
    /**
     * Sentinel string appended as the last child row of every world. getChildView shows a send
     * button instead of text when it meets this value.
     */
    private final String showSendButtonKey = "Show_Send_Button";
    /**
     * Non-null only while the selection action bar is shown; group clicks toggle selection only in
     * that state, and onDestroyActionMode resets it to null.
     */
    protected ActionMode actionMode;
    private ActionPopup popupMenu;

    /**
     * Becomes true only when a search task finishes without being cancelled. While it is true,
     * forward and backward move through searchResults instead of starting a new search.
     */
    private boolean searchFinished = false;
    /**
     * Index into searchResults of the match currently scrolled to; it wraps at both ends in
     * searchOrMove.
     */
    private int searchIndex = 0;
    /**
     * Group positions (boxed Integers) whose folder name matches the search word. They are added
     * by the search task's background work and read on the UI thread by getGroupView and the
     * navigation code. Vector's methods are synchronized.
     */
    private Vector searchResults = new Vector();
    private MapSearchTask searchTask;
    /**
     * Text the last search was started for. The text watcher compares against it so that setting
     * the same text again does not start a second search.
     */
    private String searchWord = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Needed so onCreateOptionsMenu is called and the action bar search toggle is installed.
        setHasOptionsMenu(true);

        View v = inflater.inflate(R.layout.mine_craft_util_map_frag, container, false);
        mapList = (ExpandableListView) v.findViewById(R.id.mapFileList);

        emptyView = (TextView) v.findViewById(R.id.emptyTv);
        mapList.setEmptyView(emptyView);

        progressLayout = (ViewGroup) v.findViewById(R.id.progressStatusLayout);
        progressText = (TextView) v.findViewById(R.id.progressStatusTv);
        progressCancelIcon = (ImageView) v.findViewById(R.id.progressStatusCancelIv);
        progressCancelIcon.setOnClickListener(this);

        refreshButton = (ImageButton) v.findViewById(R.id.refreshListBtn);
        deleteButton = (ImageButton) v.findViewById(R.id.deleteListBtn);
        selectButton = (ImageButton) v.findViewById(R.id.selectListBtn);

        refreshButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        selectButton.setOnClickListener(this);

        searchLayout = (ViewGroup) v.findViewById(R.id.searchLayout);
        searchIcon = (ImageView) v.findViewById(R.id.searchIconIv);
        searchEdit = (EditText) v.findViewById(R.id.edtSearchWord);
        filterClearIcon = (ImageView) v.findViewById(R.id.filterDelIv);
        filterClearIcon.setOnClickListener(this);
        forwardButton = (ImageButton) v.findViewById(R.id.btnForward);
        forwardButton.setOnClickListener(this);
        backwardButton = (ImageButton) v.findViewById(R.id.btnBackward);
        backwardButton.setOnClickListener(this);
        closeButton = (ImageButton) v.findViewById(R.id.btnClose);
        closeButton.setOnClickListener(this);

        listAdapter = new MapListAdapter(getActivity());
        mapList.setAdapter(listAdapter);
        // Adds a blank footer 60dp tall under the last row, so the last world can be scrolled up
        // above the bottom edge of the list by that height.
        LinearLayout temp = new LinearLayout(mapList.getContext());
        temp.setOrientation(LinearLayout.VERTICAL);
        View tempv = new View(mapList.getContext());
        float size = ScreenUtil.convertDpToPixel(mapList.getContext(), 60);
        temp.addView(tempv, ViewGroup.LayoutParams.MATCH_PARENT, (int) size);
        mapList.addFooterView(temp);

        // Returning true consumes every child click, so tapping an info row does nothing.
        mapList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                                        int groupPosition, int childPosition, long id) {
                return true;
            }
        });

        // While the action mode is active, a group tap toggles that world's selection and returns
        // true, which stops the list from expanding or collapsing. Outside the action mode it
        // returns false and the normal expand or collapse happens.
        mapList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView expandableListView, View view,
                                        int groupPosition, long l) {

                if (listAdapter != null && groupPosition >= 0 && groupPosition < listAdapter.getGroupCount()) {
                    final MapEntry group = listAdapter.getGroup(groupPosition);
                    if (group != null && actionMode != null) {
                        group.setChecked(!group.isChecked());
                        listAdapter.notifyDataSetChanged();
                        int selCount = listAdapter.countSelected();
                        updateTitle(selCount);
                        return true;
                    }
                }
                return false;
            }
        });

        // A long press on a group row toggles its selection and opens the action mode if needed.
        // The id passed here is the packed position, so child rows and the footer fall through and
        // return false.
        mapList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View convertView,
                                           int position, long id) {

                long packedPos = id;
                if (ExpandableListView.getPackedPositionType(packedPos) == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
                    int groupPosition = ExpandableListView.getPackedPositionGroup(packedPos);
                    if (listAdapter != null && groupPosition >= 0 && groupPosition < listAdapter.getGroupCount()) {
                        final MapEntry group = listAdapter.getGroup(groupPosition);
                        if (group != null) {
                            group.setChecked(!group.isChecked());
                            if (actionMode == null) {
                                startActionMode();
                            }
                            listAdapter.notifyDataSetChanged();
                            int selCount = listAdapter.countSelected();
                            updateTitle(selCount);
                            return true;
                        }
                    }
                }
                return false;
            }
        });

        mapList.setGroupIndicator(null);

        // Pressing the keyboard's search key acts like the forward button, which starts a search
        // or moves to the next match.
        searchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    forwardButton.performClick();
                    return true;
                } else {
                    return false;
                }
            }
        });
        // Every edit of the search box starts a fresh search at once, unless the text equals
        // searchWord, which hideSearch relies on to avoid a search when it clears the box.
        searchEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                String st = s.toString();
                if (!searchWord.equals(st)) {
                    startSearch(st);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_for_actionbar_minecraftmap, menu);
        // Kept in the inherited optionsMenu field for use by the base fragment.
        this.optionsMenu = menu;
        MenuItem mi = menu.findItem(R.id.action_layout);
        // The menu item shows a custom action view; its search button toggles the search bar
        // instead of the menu item handling a selection.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.mine_craft_util_actionbar, null);
        mi.setActionView(view);
        view.findViewById(R.id.btn_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isDetachedOrNoActivity()) return;
                if (!isSearchVisible()) {
                    showSearch();
                } else {
                    hideSearch();
                }
            }
        });
    }

    /**
     * Closes the search bar and resets all search state. searchWord is set to empty before
     * setText(""), so the text watcher sees equal strings and does not start an empty search.
     */
    public void hideSearch() {
        if (listAdapter == null) return;
        searchLayout.setVisibility(View.GONE);
        KeyboardUtil.hideKeyBoard(getActivity(), searchEdit);
        searchFinished = false;
        if (searchTask != null) {
            searchTask.stopTask();
        }
        // Clearing the matches and notifying removes the highlight from every row.
        searchResults.clear();
        listAdapter.notifyDataSetChanged();
        searchWord = "";
        searchEdit.setText("");
        KeyboardUtil.hideKeyBoard(getActivity(), searchEdit);
    }

    public boolean isSearchVisible() {
        return searchLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * Only makes the bar visible and opens the keyboard; no search starts until text is typed or
     * the search action is used.
     */
    public void showSearch() {
        if (listAdapter == null) return;
        searchLayout.setVisibility(View.VISIBLE);
        KeyboardUtil.showKeyBoard(getActivity(), searchEdit, true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The first scan starts here, once the activity exists, because the task's callbacks use
        // getActivity().
        scanTask = new MapScanTask();
        scanTask.startTask(new Void[]{null});

        ((MineCraftUtilMainActivity) getActivity()).setDownloadHelper(this);
    }

    @Override
    public void onClick(View v) {
        if (closeButton == v) {
            hideSearch();
            return;
        } else if (forwardButton == v) {
            String st = searchEdit.getEditableText().toString();
            searchOrMove(st, true);
            return;
        } else if (backwardButton == v) {
            String st = searchEdit.getEditableText().toString();
            searchOrMove(st, false);
            return;
        } else if (filterClearIcon == v) {
            searchFinished = false;
            if (searchTask != null) {
                searchTask.stopTask();
            }
            searchEdit.setText("");
            return;
        } else if (refreshButton == v) {
            finishActionMode(true);
            if (scanTask != null) {
                scanTask.stopTask();
            }
            scanTask = new MapScanTask();
            scanTask.startTask(new Void[]{null});
            return;
        } else if (deleteButton == v) {
            confirmDelete();
            return;
        } else if (selectButton == v) {
            showSelectPopup();
            return;
        } else if (progressCancelIcon == v) {
            if (scanTask != null) {
                scanTask.stopTask();
            }
            return;
        }
    }

    @Override
    public void onDestroyView() {
        if (scanTask != null) {
            scanTask.stopTask();
        }
        if (zipTask != null) {
            zipTask.stopTask();
        }
        if (searchTask != null) {
            searchTask.stopTask();
        }
        super.onDestroyView();
    }

    /**
     * Zip task started from a world's send button; a new request stops the previous one first.
     */
    private MapZipTask zipTask;

    @Override
    public boolean onBackPressed() {
        // Back is consumed only when it closed an open action mode; otherwise false lets the host
        // handle it.
        if (finishActionMode(true)) {
            return true;
        }
        return false;
    }

    @Override
    public void onPageChanged(int oldPosition) {
        finishActionMode(true);
    }

    /**
     * Cancels any running search and, for non-empty text, starts a new one with a cleared result
     * list. For empty text it only clears the matches and repaints, so no task runs.
     */
    private void startSearch(String key) {
        try {
            if (searchTask != null) {
                searchTask.stopTask();
            }
            searchFinished = false;

            searchWord = key;
            if (searchWord.length() > 0) {
                searchResults.clear();
                searchTask = new MapSearchTask();
                searchTask.startTask(new String[]{key});
            } else {
                searchResults.clear();
                listAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    /**
     * A forward or backward request either starts a search or, once one has finished, moves
     * through the matches. Any exception resets searchFinished, so the next press searches again.
     */
    private void searchOrMove(String key, boolean forward) {
        try {
            // The running task's keyword differs from the box text when the text changed, or when
            // the task was stopped, because stopTask empties its keyword. Either case forces a new
            // search.
            if (searchTask != null && !searchTask.getKeyword().equals(key)) {
                searchFinished = false;
            }
            if (!searchFinished) {
                if (searchTask != null) {
                    searchTask.stopTask();
                }
                searchWord = key;
                if (searchWord.length() > 0) {
                    searchResults.clear();
                    searchTask = new MapSearchTask();
                    searchTask.startTask(new String[]{key});
                }
            } else {
                // The index wraps: with 3 matches, forward from index 2 goes to 0 and backward
                // from 0 goes to 2. With no matches, backward sets the index to -1, and the size
                // check below stops it from being used.
                if (forward) {
                    if (searchIndex + 1 >= searchResults.size()) {
                        searchIndex = 0;
                    } else {
                        searchIndex++;
                    }
                } else {
                    if (searchIndex - 1 < 0) {
                        searchIndex = searchResults.size() - 1;
                    } else {
                        searchIndex--;
                    }
                }

                if (searchResults.size() > 0 && searchResults.size() > searchIndex) {
                    listAdapter.notifyDataSetChanged();
                    // The stored group position is passed to setSelectedGroup to scroll that
                    // row into view.
                    mapList.setSelectedGroup((Integer) (searchResults.get(searchIndex)));
                }
            }
        } catch (Exception e) {
            LogUtil.e(e);
            searchFinished = false;
        }
    }

    /**
     * Opens the selection action bar if it is not already shown, then refreshes its title. It can
     * be called again while open just to update the count.
     */
    protected void startActionMode() {
        if (actionMode == null) {
            actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(new ActionMode.Callback() {

                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    return true;
                }

                // Called each time the action mode is shown. Always called after onCreateActionMode, but
                // may be called multiple times if the mode is invalidated.
                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    return false; // Return false if nothing is done
                }

                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    return false;
                }

                // Runs however the mode ends, including the bar's own close button. It drops the
                // reference and clears all selections, so no selection outlives the action bar.
                @Override
                public void onDestroyActionMode(ActionMode mode) {
                    actionMode = null;
                    if (listAdapter != null) {
                        listAdapter.deselectAll();
                    }
                }
            });
        }
        if (listAdapter != null) {
            int selCount = listAdapter.countSelected();
            updateTitle(selCount);
        }
    }

    /**
     * Ends the action mode and, if asked, clears selections. It returns whether a mode was open,
     * which onBackPressed uses to decide whether to consume the key.
     */
    private boolean finishActionMode(boolean deselectAll) {
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
            if (deselectAll) {
                if (listAdapter != null) {
                    listAdapter.deselectAll();
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Collects the absolute paths and names of selected, enabled worlds and asks for confirmation
     * with the list and a count. An empty selection only shows a toast. On confirmation it hands
     * the paths to deleteFiles, which asks a second question about how to delete.
     */
    private void confirmDelete() {
        StringBuilder sb = new StringBuilder();
        final ArrayList paths = new ArrayList();

        for (int i = 0; i < listAdapter.getGroupCount(); i++) {
            MapEntry entry = listAdapter.getGroup(i);
            if (entry != null && !entry.isDisabled()) {
                if (entry.isChecked()) {
                    paths.add(entry.getFile().getAbsolutePath());
                    sb.append(entry.getFile().getName()).append("\n");
                }
            }
        }

        if (paths.size() == 0) {
            ToastUtil.show(getContext(), getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
            return;
        }

        FileDeleteConfirmDialog dialog = new FileDeleteConfirmDialog(getActivity());
        dialog.setTitleText(getString(R.string.popup_menitem_delete));
        dialog.setMessageText(getString(R.string.explorer_confirm_delete_msg));
        dialog.setFileList(sb.toString());
        dialog.setTotalText(getString(R.string.total_cnt) + ": " + paths.size());

        dialog.setOnConfirm(new Runnable() {

            @Override
            public void run() {
                // The dialog may be confirmed after the fragment has left its activity, so the
                // deletion is skipped in that case.
                if (isDetachedOrNoActivity()) return;
                deleteFiles(paths);
            }
        });

        dialog.show();
    }

    /**
     * Shows ArchiveActionDialog, which reports through a PairCallback two Booleans: whether to go
     * ahead and whether to use the trash. A null or false first value cancels everything.
     */
    private void deleteFiles(ArrayList paths) {
        if (paths.size() > 0) {
            ArchiveActionDialog confirmDialog = new ArchiveActionDialog(getActivity(), new PairCallback() {
                @Override
                public void onResult(Object arg1, Object arg2) {
                    handleResult((Boolean) arg1, (Boolean) arg2);
                }

                public void handleResult(Boolean ok, Boolean useTrash) {
                    if (ok != null && ok == true) {
                        if (isDetachedOrNoActivity()) return;
                        if (paths.size() == 0) return;
                        // Trash mode turns the path strings into File objects for
                        // MoveTrashCanProgressDialog. The list is refreshed only when that dialog
                        // reports true.
                        if (useTrash != null && useTrash) {
                            File[] files = new File[paths.size()];
                            for (int i = 0; i < paths.size(); i++) {
                                files[i] = new File((String) paths.get(i));
                            }
                            MoveTrashCanProgressDialog.start(getActivity(), getString(R.string.to_trash_job), files, new ResultCallback() {
                                @Override
                                public void run(Object result) {
                                    onResult((Boolean) result);
                                }

                                public void onResult(Boolean result) {
                                    if (result != null && result) {
                                        onDeleteFinished(result);
                                    }
                                }
                            });
                        } else {
                            // Other deletions go through CmdProgressDialog with the raw path list.
                            // Its callback refreshes the list whatever result it reports, so
                            // partial deletions are still reflected.
                            CmdProgressDialog.start(getActivity(), 3,
                                    getString(R.string.delete_job), "", paths, new ResultCallback() {

                                        @Override
                                        public void run(Object result) {
                                            onResult((Boolean) result);
                                        }

                                        public void onResult(Boolean result) {
                                            onDeleteFinished(result);
                                        }
                                    });
                        }
                    }
                }
            });
            confirmDialog.setFiles(paths);
            confirmDialog.show();
        } else {
            ToastUtil.show(getActivity(), getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
        }
    }

    /**
     * Refreshes the list after a deletion by dropping every enabled entry whose file no longer
     * exists. The entries that remain and are still selected are counted for the title. For
     * example, with 5 worlds and 2 selected and deleted, both are removed, cnt stays 0 and the
     * title reads "0/3".
     */
    private void onDeleteFinished(Boolean result) {
        // remove deleted files
        int cnt = 0;
        for (int i = 0; i < listAdapter.getGroupCount(); i++) {
            MapEntry entry = listAdapter.getGroup(i);
            if (entry != null && !entry.isDisabled()) {
                if (!entry.getFile().exists()) {
                    listAdapter.removeGroup(i);
                    // removeGroup shifts later entries down, so the index steps back to look at
                    // the entry that moved into slot i.
                    i--;
                } else {
                    if (entry.isChecked()) {
                        cnt++;
                    }
                }
            }
        }
        try {
            // Sets the flag so the next getGroupCount call sends one more change notification
            // after this one.
            listAdapter.setRefreshPending(true);
            listAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            LogUtil.e(e);
        }
        int selCount = cnt;
        updateTitle(selCount);
    }

    /**
     * Formats the action bar title as selected over total, for example "2/7". It does nothing when
     * no action mode is open.
     */
    private void updateTitle(int selected) {
        if (actionMode != null) {
            if (listAdapter != null) {
                actionMode.setTitle(selected + "/" + listAdapter.groupSize());
            } else {
                actionMode.setTitle("");
            }
        }
    }

    private void showSelectPopup() {
        // Only one select popup exists at a time; an earlier one is dismissed before a new one is
        // built.
        if (popupMenu != null) {
            popupMenu.dismiss();
        }

        String title = getString(R.string.select);
        String[] popupItems = new String[]{getString(R.string.menu_item_selectall),
                getString(R.string.menu_item_deselectall)};
        int[] popupItemsIcons = new int[]{
                R.drawable.ic_select_all_black_36,
                R.drawable.ic_deselect_black_36};

        popupMenu = new ActionPopup(getActivity(), R.layout.sdopt_find_large_file_select_popup,
                R.layout.sdopt_find_large_file_select_popup_item);
        popupMenu.setItems(popupItems, popupItemsIcons, new FileCaptureCallback() {
            @Override
            public void onResult(Object result) {
                handleSelection((Integer) result);
            }

            public void handleSelection(Integer resPos) {
                popupMenu.dismiss();
                popupMenu = null;

                // Item 0 selects all enabled worlds and opens the action mode. Item 1 clears them
                // and closes the mode without a second deselect, since the adapter has just done
                // it.
                switch (resPos) {
                    case 0:
                        listAdapter.selectAll();
                        startActionMode();
                        break;
                    case 1:
                        listAdapter.deselectAll();
                        finishActionMode(false);
                        break;
                }
            }
        });
        popupMenu.showAt(selectButton);
    }

    /**
     * Background scan of the worlds folder. Results are collected in the task's own lists and
     * copied into the adapter only in onPostExecute on the UI thread. stopTask and cancel both
     * make the background loop return early at its next isStopped check.
     */
    class MapScanTask extends CommonTask {
        private boolean stopped = false;
        /**
         * Parallel lists: the MapEntry for each world found, and after sorting, the info rows of
         * each entry in the same order.
         */
        private ArrayList foundWorlds = new ArrayList();
        private ArrayList worldNames = new ArrayList();
        private final boolean useCache = false;
        /**
         * Set when external storage is not mounted; onPostExecute then shows it as a toast and
         * leaves the adapter's data unchanged.
         */
        private String errorMessage;

        private boolean isStopped() {
            return stopped || isCancelled();
        }

        /**
         * Returns the minecraftWorlds path under external storage when its state string equals
         * "mounted". Otherwise it appends the localized sdcard error to errMsg and returns an
         * empty string, which the caller treats as failure.
         */
        private String getWorldsDirectory(final StringBuilder errMsg) {
            final String ENV_PATH = "mounted";

            if (ENV_PATH.equals(Environment.getExternalStorageState())) {
                return (Environment.getExternalStorageDirectory().getAbsolutePath()
                        + "/games/com.mojang/minecraftWorlds");
            } else {
                errMsg.append(getString(R.string.error_sdcard));
                return "";
            }
        }

        /**
         * Turns the values read from level.dat into "Key: value" rows in a fixed order, for
         * example "GameType: 1". A key missing from the map prints as "Key: null" through string
         * concatenation.
         */
        private ArrayList buildWorldInfo(HashMap maps) {
            ArrayList items = new ArrayList();
            String val;
            String gameType = (String) maps.get("GameType");
            items.add("GameType: " + gameType);
            String lastPlayed = (String) maps.get("LastPlayed");
            val = lastPlayed;
            items.add("LastPlayed: " + val);
            String levelName = (String) maps.get("LevelName");
            items.add("LevelName: " + levelName);
            String platform = (String) maps.get("Platform");
            items.add("Platform: " + platform);
            String randomSeed = (String) maps.get("RandomSeed");
            items.add("RandomSeed: " + randomSeed);
            String sizeOnDisk = (String) maps.get("SizeOnDisk");
            items.add("SizeOnDisk: " + sizeOnDisk);
            String spawnX = (String) maps.get("SpawnX");
            items.add("SpawnX: " + spawnX);
            String spawnY = (String) maps.get("SpawnY");
            items.add("SpawnY: " + spawnY);
            String spawnZ = (String) maps.get("SpawnZ");
            items.add("SpawnZ: " + spawnZ);
            String storageVersion = (String) maps.get("StorageVersion");
            items.add("StorageVersion: " + storageVersion);
            String time = (String) maps.get("Time");
            items.add("Time: " + time);
            String dayCycleStopTime = (String) maps.get("dayCycleStopTime");
            items.add("dayCycleStopTime: " + dayCycleStopTime);
            String spawnMobs = (String) maps.get("spawnMobs");
            items.add("spawnMobs: " + spawnMobs);

            return items;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return doInBackground((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onPostExecute((Void) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A task that starts after the fragment left its activity skips the progress UI.
            if (isDetachedOrNoActivity()) return;
            // show progress bar on actionbar
            getActivity().setProgressBarIndeterminateVisibility(Boolean.TRUE);

            progressText.setText(R.string.msg_wait_a_moment);
            progressLayout.setVisibility(View.VISIBLE);
        }

        /**
         * Hides both progress indicators and cancels without interrupting, so the background loop
         * only notices at its next isStopped check. The stopped flag makes repeated calls do
         * nothing.
         */
        public void stopTask() {
            if (!stopped) {
                // hide progress bar on actionbar
                getActivity().setProgressBarIndeterminateVisibility(Boolean.FALSE);
                progressLayout.setVisibility(View.GONE);
                stopped = true;
                cancel(false);
            }
        }

        protected Void doInBackground(Void... params) {
            if (isStopped())
                return null;
            if (isDetachedOrNoActivity()) return null;

            try {
                // One map is filled by NbtReader for every level.dat read; MapEntry keeps the info
                // rows built from it, not the map itself.
                final HashMap maps = new HashMap();

                StringBuilder errMsg = new StringBuilder();
                String worldsPath = getWorldsDirectory(errMsg);
                if (TextUtils.isEmpty(worldsPath)) {
                    errorMessage = errMsg.toString();
                    return null;
                }
                File worldDir = new File(worldsPath);
                if (worldDir.isDirectory() && worldDir.exists()) {
                    //첫 단계 하부디렉토리들을 검사
                    FileFilter filter = new FileFilter() {
                        @Override
                        public boolean accept(File pathname) {
                            if (pathname.isDirectory())
                                return true;
                            return false;
                        }
                    };
                    File[] files = worldDir.listFiles(filter);
                    if (isStopped()) return null;

                    if (files != null && files.length > 0) {
                        // Checks each subfolder of the worlds directory. A folder holding
                        // level.dat is a world; otherwise its own subfolders are checked once, so
                        // worlds two levels down are also found.
                        for (int i = 0; i < files.length; i++) {
                            if (isStopped()) return null;
                            if (!files[i].isDirectory())
                                continue;
                            //-----------------------------------------
                            File mainLevel = new File(files[i], levelFileName);
                            if (mainLevel.exists() && mainLevel.isFile()) {
                                //We found level.dat
                                try {
                                    NbtReader.read(mainLevel, maps);
                                    if (maps.get("LevelName") != null) {
                                        // At this level a world is marked primary only when both
                                        // its level name and its folder name are "My World", the
                                        // folder name compared ignoring case.
                                        boolean primary = false;
                                        String levelName = (String) maps.get("LevelName");
                                        if ("My World".equals(levelName)) {
                                            String tag = files[i].getName();
                                            if (tag.equalsIgnoreCase("My World")) {
                                                primary = true;
                                            }
                                        }
                                        ArrayList info = buildWorldInfo(maps);
                                        // The send-button sentinel goes last, so each world's
                                        // child rows end with a send button after the info lines.
                                        info.add(showSendButtonKey);

                                        MapEntry item = new MapEntry(files[i], primary);
                                        item.setInfo(info);
                                        info.clear();

                                        foundWorlds.add(item);
                                    }
                                } catch (Exception e) {
                                    LogUtil.e(e);
                                }
                                // A world folder is not searched further for nested worlds.
                                continue;
                            } else if (isStopped()) return null;
                            //-----------------------------------------
                            //find second directories
                            FileFilter filter2 = new FileFilter() {

                                @Override
                                public boolean accept(File pathname) {
                                    if (pathname.isDirectory())
                                        return true;
                                    return false;
                                }
                            };
                            File[] files2 = files[i].listFiles(filter2);
                            if (files2 != null && files2.length > 0) {
                                for (int j = 0; j < files2.length; j++) {
                                    final File mainLevel2 = new File(files2[j], levelFileName);
                                    if (mainLevel2.exists() && mainLevel2.isFile()) {
                                        //We found level.dat
                                        try {
                                            NbtReader.read(mainLevel2, maps);
                                            if (maps.get("LevelName") != null) {
                                                boolean primary = false;
                                                String levelName = (String) maps.get("LevelName");
                                                // At the second level only the stored level name
                                                // decides the primary flag; the folder name is not
                                                // compared.
                                                if ("My World".equals(levelName)) {
                                                    primary = true;
                                                }

                                                ArrayList info = buildWorldInfo(maps);
                                                info.add(showSendButtonKey);
                                                MapEntry item = new MapEntry(files2[j], primary);
                                                item.setInfo(info);
                                                info.clear();

                                                foundWorlds.add(item);
                                            }
                                        } catch (Exception e) {
                                            LogUtil.e(e);
                                        }
                                    } else if (isStopped()) return null;
                                }
                            }
                            if (isStopped()) return null;
                        }
                    }

                    if (isStopped()) return null;

                    worldNames.clear();
                    // The sort uses a MapEntry instance as the Comparator. worldNames is rebuilt
                    // afterwards from the sorted entries so that child rows stay matched to their
                    // groups by index.
                    Collections.sort(foundWorlds, new MapEntry());
                    for (MapEntry item : (ArrayList<MapEntry>) foundWorlds) {
                        worldNames.add(item.getInfo());
                    }
                }
            } catch (Exception e) {
                LogUtil.e(e);
            }

            return null;
        }

        /**
         * Runs on the UI thread. It hides the progress row and either reports the storage error or
         * installs the scan result. Finally it refreshes the action bar title against the new
         * list.
         */
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (isDetachedOrNoActivity()) return;

            progressLayout.setVisibility(View.GONE);

            if (!TextUtils.isEmpty(errorMessage)) {
                ToastUtil.show(getActivity(), errorMessage, Toast.LENGTH_SHORT);
            } else {
                listAdapter.setData(foundWorlds, worldNames);
                // setData copies the elements with addAll, so clearing the task's own lists leaves
                // the adapter's data in place.
                foundWorlds.clear();
                worldNames.clear();
            }
            int selcount = listAdapter != null ? listAdapter.countSelected() : 0;
            updateTitle(selcount);

            getActivity().setProgressBarIndeterminateVisibility(Boolean.FALSE);
        }
    }

    /**
     * Adapter whose groups are MapEntry worlds and whose children are their info rows. It also
     * handles clicks on each row's checkbox, delete button and send button. Positions are stored
     * as view tags when rows are bound and read back in onClick.
     */
    class MapListAdapter extends CustomBaseExpandableListAdapter implements
            View.OnClickListener {
        private ArrayList groups = null;
        /**
         * One list of strings per group, matched to groups by index; the last string of each is
         * the send-button sentinel.
         */
        private ArrayList childNames = null;
        private LayoutInflater inflater = null;
        private int highlightColor = SortOrder.highlightColor;
        /**
         * One-shot flag: when it is set, the next getGroupCount clears it and sends a further
         * change notification.
         */
        private AtomicBoolean refreshPending = new AtomicBoolean(false);

        public MapListAdapter(Context c) {
            inflater = LayoutInflater.from(c);

            groups = new ArrayList();
            childNames = new ArrayList();
        }

        /**
         * Disabled entries are skipped, so they never become selected and never count toward
         * deletion.
         */
        public void selectAll() {
            Iterator iterator = groups.iterator();
            while (iterator.hasNext()) {
                MapEntry entry = (MapEntry) iterator.next();
                if (entry.isDisabled())
                    continue;
                entry.setChecked(true);
            }
            setRefreshPending(true);
            notifyDataSetChanged();
        }

        public void deselectAll() {
            Iterator iterator = groups.iterator();
            while (iterator.hasNext()) {
                MapEntry entry = (MapEntry) iterator.next();
                if (entry.isDisabled())
                    continue;
                entry.setChecked(false);
            }
            setRefreshPending(true);
            notifyDataSetChanged();
        }

        /**
         * Replaces both lists wholesale with copies of the given elements and repaints; the caller
         * may clear its own lists afterwards.
         */
        public void setData(ArrayList groupItems, ArrayList childItems) {
            groups.clear();
            childNames.clear();

            groups.addAll(groupItems);
            childNames.addAll(childItems);
            notifyDataSetChanged();
        }

        public void setRefreshPending(boolean b) {
            refreshPending.set(b);
        }

        /**
         * Removes the group and its child list.
         */
        public MapEntry removeGroup(int index) {
            childNames.remove(index);
            return (MapEntry) groups.remove(index);
        }

        @Override
        public String getChild(int groupPosition, int childPosition) {
            if (groupPosition >= 0
                    && groupPosition < childNames.size()
                    && childPosition >= 0
                    && childPosition < ((ArrayList) childNames
                    .get(groupPosition)).size()) {
                return ((String) ((ArrayList) childNames.get(groupPosition))
                        .get(childPosition));
            } else {
                return null;
            }
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Ids are just positions, so they stay the same only while the list is unchanged.
            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition,
                                 boolean isLastChild, View convertView, ViewGroup parent) {
            ChildViewHolder holder;
            if (convertView == null) {
                holder = new ChildViewHolder();
                convertView = inflater.inflate(
                        R.layout.mine_craft_util_map_installfrag_child_listrow, null);
                holder.infoText = (TextView) convertView
                        .findViewById(R.id.infoTv);
                holder.sendButton = (Button) convertView
                        .findViewById(R.id.sendBtn);
                holder.sendButton.setOnClickListener(this);
                convertView.setTag(holder);
            } else {
                holder = (ChildViewHolder) convertView.getTag();
            }
            // recycled rows may belong to another group
            holder.sendButton.setTag(Integer.valueOf(groupPosition));
            String val = getChild(groupPosition, childPosition);

            // The sentinel row shows only the send button; every other row shows its text with the
            // button hidden.
            if (showSendButtonKey.equals(val)) {
                holder.infoText.setVisibility(View.GONE);
                holder.sendButton.setVisibility(View.VISIBLE);
            } else {
                holder.sendButton.setVisibility(View.GONE);
                holder.infoText.setVisibility(View.VISIBLE);
                holder.infoText.setText(val);
            }

            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            if (groupPosition >= 0 && groupPosition < childNames.size()) {
                return ((ArrayList) childNames.get(groupPosition)).size();
            }
            return 0;
        }

        @Override
        public MapEntry getGroup(int groupPosition) {
            if (groupPosition >= 0 && groupPosition < groups.size()) {
                return (MapEntry) groups.get(groupPosition);
            } else {
                return null;
            }
        }

        public int groupSize() {
            return getGroupCount();
        }

        /**
         * Counts entries that are both enabled and selected; this number is used for the title and
         * to decide whether the action mode stays open.
         */
        public int countSelected() {
            int cnt = 0;
            Iterator iterator = groups.iterator();
            while (iterator.hasNext()) {
                MapEntry entry = (MapEntry) iterator.next();
                if (entry.isDisabled())
                    continue;
                if (!entry.isChecked())
                    continue;
                cnt = cnt + 1;
            }
            return cnt;
        }

        @Override
        public int getGroupCount() {
            if (refreshPending.get()) {
                refreshPending.set(false);
                notifyDataSetChanged();
            }
            return groups.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded,
                                 View convertView, ViewGroup parent) {
            GroupViewHolder holder;
            if (convertView == null) {
                holder = new GroupViewHolder();
                convertView = inflater.inflate(
                        R.layout.mine_craft_util_map_installfrag_group_listrow, parent,
                        false);
                holder.nameText = (TextView) convertView
                        .findViewById(R.id.nameTv);
                holder.deleteButton = (Button) convertView
                        .findViewById(R.id.deleteBtn);
                holder.selectCheck = (CheckBox) convertView
                        .findViewById(R.id.fileSelChk);
                convertView.setTag(holder);
            } else {
                holder = (GroupViewHolder) convertView.getTag();
            }

            MapEntry entry = getGroup(groupPosition);
            if (entry != null) {
                // The folder name is shown, with the localized primary label in parentheses for
                // primary worlds.
                holder.nameText.setText(entry.getFile().getName()
                        + (entry.isPrimary() ? "( " + getString(R.string.minecraft_primary) + " )" : ""));
                holder.selectCheck.setChecked(entry.isChecked());
                holder.selectCheck.setOnClickListener(this);
                // Group position is stored as a tag on the checkbox and delete button so onClick
                // can find the entry; it is set on every bind because rows are recycled.
                holder.selectCheck.setTag(groupPosition);
                holder.deleteButton.setTag(groupPosition);
                holder.deleteButton.setOnClickListener(this);
            }

            // Vector.contains compares the autoboxed position with the stored Integers by equals.
            // Rows that do not match have any background removed so a recycled row loses an old
            // highlight.
            if (searchResults.contains(groupPosition)) {
                convertView.setBackgroundColor(highlightColor);
            } else {
                if (convertView.getBackground() != null)
                    convertView.setBackgroundDrawable(null);
            }

            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        @Override
        public void onClick(View v) {
            // The row's delete button asks a simple yes/no question, then passes that one world's
            // path to deleteFiles, which asks again how to delete it.
            if (v.getId() == R.id.deleteBtn) {
                Object object = v.getTag();
                if (object != null && object instanceof Integer) {
                    final int position = (Integer) object;
                    DialogHelper.showConfirm(getActivity(), getString(R.string.notice_caption),
                            getString(R.string.msg_delete_qustion), new ResultCallback() {

                                public void onResult(Boolean result) {
                                    if (isDetachedOrNoActivity()) return;
                                    if (result != null && result) {
                                        // The entry is looked up again when the answer arrives, so
                                        // a position that no longer exists or a file already gone
                                        // leads to nothing.
                                        MapEntry entry = getGroup(position);
                                        if (entry != null && entry.getFile().exists()) {
                                            ArrayList list = new ArrayList();
                                            list.add(entry.getFile().getAbsolutePath());
                                            deleteFiles(list);
                                        }
                                    }
                                }

                                @Override
                                public void run(Object result) {
                                    onResult((Boolean) result);
                                }
                            });
                }
            } else if (v.getId() == R.id.fileSelChk) {
                Object object = v.getTag();
                if (object != null && object instanceof Integer) {
                    int position = (Integer) object;
                    MapEntry entry = getGroup(position);
                    if (entry != null) {
                        // The checkbox's own state becomes the selection. The first checked item
                        // opens the action mode, and unchecking the last one closes it.
                        entry.setChecked(((CheckBox) v).isChecked());
                        int selectCnt = listAdapter.countSelected();
                        if (selectCnt > 0) {
                            startActionMode();
                        } else {
                            finishActionMode(true);
                        }
                        updateTitle(selectCnt);
                    }
                }
            } else if (v.getId() == R.id.sendBtn) {
                Object object = v.getTag();
                if (object != null && object instanceof Integer) {
                    final int position = (Integer) object;
                    // Confirms, then zips the world folder and offers the archive for sending. An
                    // earlier zip task is stopped so only one runs at a time.
                    DialogHelper.showConfirm(getActivity(), getString(R.string.notice_caption),
                            getString(R.string.minecraft_msg_question_send_other_mapwitharchive),
                            new ResultCallback() {

                                @Override
                                public void run(Object result) {
                                    onResult((Boolean) result);
                                }

                                public void onResult(Boolean result) {
                                    if (isDetachedOrNoActivity()) return;
                                    if (result != null && result) {
                                        MapEntry entry = getGroup(position);
                                        if (entry != null && entry.getFile().exists() && entry.getFile().isDirectory()) {
                                            if (zipTask != null) {
                                                zipTask.stopTask();
                                            }
                                            zipTask = new MapZipTask(entry.getFile());
                                            zipTask.startTask(new Void[]{null});
                                        }
                                    }
                                }
                            });
                }
            }
        }
    }

    /**
     * Holds the views of a group row so a recycled row does not look them up again.
     */
    class GroupViewHolder {
        TextView nameText;
        CheckBox selectCheck;
        Button deleteButton;
    }

    /**
     * Holds the views of a child row; each child row shows either info text or the send button.
     */
    class ChildViewHolder {
        TextView infoText;
        Button sendButton;
    }

    /**
     * Opens SendDialog for one existing regular file; a null or missing file, or a directory, only
     * shows the "no selection" toast. The flag picks the title and is passed on to SendDialog.
     */
    private void showSendDialog(File file, boolean includeAllLocalArc) {
        ArrayList fileList = new ArrayList();
        String title = "";
        if (includeAllLocalArc) {
            title = getString(R.string.popup_menitem_sendto_all);
        } else {
            title = getString(R.string.popup_menitem_sendto);
        }

        StringBuilder sb = new StringBuilder(getString(R.string.msg_sendall_selected_files) + "\n");

        if (file != null && file.isFile()) {
            sb.append(file.getName() + "\n");
            fileList.add(file);
        }

        if (fileList.size() == 0) {
            ToastUtil.show(getActivity(), getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
            return;
        }

        SendDialog sendDlg = new SendDialog(getActivity(), fileList, includeAllLocalArc);
        sendDlg.show(title, sb.toString());
    }

    /**
     * Matches folder names against the keyword in the background and stores matching group
     * positions in searchResults. searchFinished is set only when the search ends without being
     * cancelled.
     */
    class MapSearchTask extends CommonTask {
        private boolean stopped = false;
        private String keyword = "";

        /** Entries taken on the UI thread before the search, read by the background step. */
        private ArrayList entries = new ArrayList();

        /** Matches of this task, added to searchResults only when it finishes normally. */
        private ArrayList found = new ArrayList();

        public String getKeyword() {
            return keyword;
        }

        @Override
        protected void onPreExecute() {
            if (stopped)
                return;
            searchResults.clear();
            listAdapter.notifyDataSetChanged();
            for (int i = 0; i < listAdapter.getGroupCount(); i++) {
                entries.add(listAdapter.getGroup(i));
            }
        }

        /**
         * Also empties the keyword, so searchOrMove sees a mismatch with any non-empty text and
         * starts a new search instead of navigating.
         */
        public void stopTask() {
            stopped = true;
            keyword = "";
            if (!isCancelled()) {
                cancel(false);
            }
        }

        /**
         * Case-insensitive substring match on each world's folder name; for example "world"
         * matches "My World". An empty keyword adds nothing. Any exception is logged and the
         * matches found so far are kept.
         */
        protected Boolean searchInGroups(String... params) {
            if (isCancelled())
                return Boolean.TRUE;
            try {
                keyword = params[0];
                String searchWord = keyword.toLowerCase();
                if (searchWord.length() > 0) {
                    int groupCnt = entries.size();
                    for (int i = 0; i < groupCnt; i++) {
                        MapEntry entry = (MapEntry) entries.get(i);
                        String name = entry.getFile().getName();
                        String sname = name.toLowerCase();
                        if (sname.toLowerCase().contains(searchWord)) {
                            found.add(i);
                        }
                    }
                }
            } catch (Exception e) {
                LogUtil.e(e);
            }
            return Boolean.TRUE;
        }

        /**
         * A cancelled search clears its matches. Otherwise it scrolls to the first match and marks
         * the search finished even when nothing matched, so later forward presses cycle over an
         * empty list and change nothing.
         */
        protected void onSearchDone(Boolean result) {
            if (isCancelled()) {
                found.clear();
                return;
            }
            try {
                searchResults.addAll(found);
                if (searchResults.size() > 0) {
                    searchIndex = 0;
                    listAdapter.notifyDataSetChanged();
                    mapList.setSelectedGroup((Integer) (searchResults
                            .get(searchIndex)));
                }
            } catch (Exception e) {
                LogUtil.e(e);
            }
            searchFinished = true;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            onSearchDone(Boolean.FALSE);
        }

        @Override
        protected void onPostExecute(Object result) {
            onSearchDone((Boolean) result);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return searchInGroups((String[]) params);
        }
    }

    /**
     * Zips one world folder into the app's zip output directory behind a cancelable progress
     * dialog. If it succeeds, it opens the send dialog for the archive. Cancelling the dialog
     * stops the task, and then no send dialog appears.
     */
    class MapZipTask extends CommonTask {
        private File sourceDir;
        private boolean stopped = false;
        private File zipFile;
        private ProgressDialog progressDialog;
        private boolean zipFailed = false;
        private String zipError;

        /**
         * The folder is checked again in the background, so a folder deleted in the meantime
         * produces no archive and no dialog.
         */
        public MapZipTask(File sourceDir) {
            this.sourceDir = sourceDir;
        }

        private boolean isStopped() {
            return stopped || isCancelled();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return doInBackground((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onPostExecute((Void) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (isStopped() || isDetachedOrNoActivity())
                return;

            getActivity().setProgressBarIndeterminateVisibility(Boolean.TRUE);

            progressDialog = ProgressDialogX.show(getActivity(), "",
                    getString(R.string.msg_wait_a_moment));
            progressDialog
                    .setMessage(getString(R.string.msg_wait_a_moment));
            progressDialog.setIndeterminate(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (isDetachedOrNoActivity())
                        return;
                    stopTask();
                }
            });
        }

        public void stopTask() {
            if (!stopped) {
                getActivity().setProgressBarIndeterminateVisibility(Boolean.FALSE);

                stopped = true;
                cancel(false);
            }
        }

        protected Void doInBackground(Void... params) {
            if (isStopped())
                return null;

            if (sourceDir != null && sourceDir.isDirectory() && sourceDir.exists()) {

                try {
                    // The output directory is created if missing, and the archive name is taken
                    // from FileUtil.getUniqueFileName for the folder name plus ".zip" in that
                    // directory.
                    File zipDir = new File(AppPaths.zipOutputDir);
                    if (!zipDir.exists()) {
                        zipDir.mkdirs();
                    }
                    String uniName = FileUtil.getUniqueFileName(sourceDir.getName()
                            + ".zip", zipDir);
                    zipFile = new File(zipDir, uniName);

                    ZipWriter writer = new ZipWriter(zipFile);

                    ZipOptions param = new ZipOptions();
                    // Compression method and level are passed straight to ZipOptions before the
                    // whole folder is added recursively by ZipWriter.addFolder.
                    param.setCompressionMethod(8);
                    param.setCompressionLevel(5);
                    writer.addFolder(sourceDir, param);
                } catch (ZipException e) {
                    LogUtil.e(e);
                    // Only ZipException is caught here; its message is kept for the toast when it
                    // is not null.
                    if (StringUtils.isNotNull(e.getMessage())) {
                        zipError = e.getMessage();
                    }
                    zipFailed = true;
                }
            }
            return null;
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (isDetachedOrNoActivity())
                return;

            // The progress dialog is dismissed before the stopped check, so it also closes when
            // the task was cancelled.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            if (isStopped())
                return;

            if (zipFailed) {
                if (StringUtils.isNotNull(zipError)) {
                    ToastUtil.show(getActivity(), zipError, Toast.LENGTH_SHORT);
                }
            } else {
                // The send dialog appears only for a non-empty regular file, so an empty or
                // missing archive ends silently.
                if (zipFile != null && zipFile.isFile() && zipFile.length() > 0) {
                    showSendDialog(zipFile, true);
                }
            }
            getActivity().setProgressBarIndeterminateVisibility(Boolean.FALSE);

            // Marks the task finished so a later stopTask call does nothing.
            stopped = true;
        }
    }
}
