/*
 * Lists the largest files found under one root directory passed in the launching intent, and lets
 * the user open, select, sort and delete them. After the user picks a fast or deep search mode,
 * startSearch runs a background task whose results replace the contents of bigFiles. That one list
 * is read and changed by the inner adapter, the selection popup, the sort dialog and the delete
 * paths alike. Selection lives in each FileItem's selected flag, and a support ActionMode stays
 * open while rows are being multi-selected, with its title showing the selected count. Deletion
 * ends in either a trash-can move or a delete command, after which entries whose files no longer
 * exist are dropped from the list.
 */
package org.test.flashtest.sdcardcleaner;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import sorting.SortOrder;
import bi.SearchTask;

import com.github.clans.fab.FloatingActionButton;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import imaging.ImageLoaders;

import callback.PairCallback;
import callback.ResultCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

import settings.AppSettings;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.ScrollMain;
import org.test.flashtest.browser.dialog.CmdProgressDialog;
import org.test.flashtest.browser.dialog.MoveTrashCanProgressDialog;
import org.test.flashtest.browser.task.EncodingCheckerTask;
import org.test.flashtest.customview.MyAppCompatActivity;
import org.test.flashtest.sdcardcleaner.dialog.FileDeleteConfirmDialog;
import org.test.flashtest.sdcardcleaner.dialog.FileOpenDeleteConfirmDialog;
import org.test.flashtest.sdcardcleaner.dialog.SearchModeSelectionDialog;
import org.test.flashtest.sdcardcleaner.dialog.SearchModeSelectionDialog.SearchMode;
import org.test.flashtest.sdcardcleaner.dialog.SortTypeSelectDialog;
import org.test.flashtest.sdcardcleaner.task.SearchForBigFilesAsyncTask;
import org.test.flashtest.sdcardcleaner.task.SearchForBigFilesAsyncTask2;
import org.test.flashtest.util.ActivityUtil;
import org.test.flashtest.util.FileThumbNail;
import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.Util;
import org.test.flashtest.util.crouton.CroutonHelper;
import org.test.flashtest.util.cruton.Crouton;

import confirm.ArchiveActionDialog;

import imageloader.ImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import model.FileItem;
import model.SearchOptions;

import popup.ActionPopup;

import listener.FileCaptureCallback;
import listener.ListCallback;

public class FindLargeFileActivity extends MyAppCompatActivity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * The single result list shown by the adapter; it is created once in onCreate and later only
     * cleared, refilled, sorted or pruned in place, so the adapter never needs a new reference.
     */
    private ArrayList bigFiles;

    /**
     * Filled in by startSearch from preferences and fixed limits right before each search; its
     * values are copied into the task constructor rather than the object being handed over.
     */
    private SearchOptions searchOptions;
    /**
     * The running search, kept so a new search or onDestroy can stop it before another one starts.
     */
    private SearchTask searchTask;

    /**
     * Search roots; onCreate adds at most one directory from the intent and finishes the activity
     * if the list stays empty.
     */
    private ArrayList rootDirs = new ArrayList<>();

    private ListView listView;
    private FileListAdapter adapter;
    private ImageButton refreshButton;
    private ImageButton deleteButton;
    private ImageButton selectButton;
    private FloatingActionButton sortFab;
    private ActionPopup selectPopup;

    /**
     * Non-null exactly while multi-select mode is showing; the click handlers use it to decide
     * between toggling a row and opening the per-file dialog.
     */
    protected ActionMode actionMode;

    private SwipeRefreshLayout refreshLayout;

    private ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions imageOptions;
    private DisplayImageOptions videoOptions;
    private DisplayImageOptions audioOptions;
    private final ImageLoadingListener displayListener = new SimpleImageLoadingListener();

    /**
     * The encoding detection started by openAsCode, kept so it can be stopped when another file is
     * opened or the activity is destroyed.
     */
    private EncodingCheckerTask encodingTask;

    // 파일 그림표시를 위한
    private FileThumbNail thumbNail;

    /**
     * Chosen in the mode dialog shown from onCreate; it decides which search task class
     * startSearch builds.
     */
    private SearchMode searchMode = SearchMode.FAST;

    /**
     * Tries a type-specific viewer first; when tryStartViewer reports that it did not handle the
     * file, the file is shown in the file browser instead.
     */
    private void openFileEntry(FileItem fileItem, View imageView) {
        if (!tryStartViewer(fileItem.getFileType(), fileItem.file, imageView)) {
            showInBrowser(fileItem.file);
        }
    }

    /**
     * Picks a viewer from the item's type code and returns true once one was started. The low four
     * bits are masked off so that related codes share a kind, and exact codes are tested in order.
     * For example, type 97 gives kind 96 and matches the 96-or-97 branch for the built-in text
     * viewer, while type 98 also gives kind 96 but reaches the external text viewer branch. Types
     * 33, 35 and 36 give kind 32, pass the kind tests and match their own exact checks.
     */
    private boolean tryStartViewer(int type, File file, View imageView) {
        // Type 32 is checked before the mask because its masked kind, 32, is shared by the other
        // exact codes handled further down.
        if (type == 32) {
            Util.startSwfViewer(this, file, true);
            return true;
        }
        int kind = type & 0xf0;
        if (kind == 16) {
            Util.startImgViewer(this, file, null, true, imageView);
            return true;
        } else if (kind == 48) {
            Util.startAudio(this, file, true);
            return true;
        } else if (kind == 64) {
            Util.startVideo(this, file, true);
            return true;
        } else if (kind == 80 || type == 128) {
            // opened in the file browser
        } else if (type == 96 || type == 97) {
            Util.startTxtViewer(this, file, true);
            return true;
        } else if (kind == 96) {
            Util.startExternalTxtViewer(this, file, type, true);
            return true;
        } else if (type == 33) {
            Util.startPdfViewer(this, file, true);
            return true;
        } else if (type == 35) {
            Util.startApk(this, file, false);
            return true;
        } else if (type == 36) {
            Util.startHtmlViewer(this, file, false);
            return true;
        } else if (type == 113) {
            // a split file whose ".002" part exists is opened in the file browser
            String fileEx = file.getName();
            String part2 = "";
            int pos = fileEx.lastIndexOf('.');
            if (pos > 0) {
                part2 = fileEx.substring(0, pos) + ".002";
            }

            File part2F = new File(file.getParentFile(), part2);
            // Only when both this part and the ".002" part exist as regular files does control
            // fall out to return false and open the browser; otherwise the file goes to the
            // relative viewer as a single file.
            if (!file.exists() || !file.isFile() || !part2F.exists() || !part2F.isFile()) {
                Util.startRelativeViewer(this, file, false);
                return true;
            }
        } else {
            // Any type not matched above either opens as source code, when the code viewer setting
            // is on and the extension is supported, or goes to the relative viewer; in both cases
            // it is reported as handled.
            String ext = FileUtil.getExtension(file);
            if (AppSettings.getInstance().useCodeViewer && Util.isSupportedCodeFile(ext.toString())) {
                // Stops any earlier detection first so two code viewers are not launched from
                // overlapping checks.
                stopEncodingCheck();

                openAsCode(file);
                return true;
            }
            Util.startRelativeViewer(this, file, false);
            return true;
        }
        return false;
    }

    /**
     * Must run after initViews because it attaches a scroll listener to listView, which is null
     * before that.
     */
    private void setupLoaders() {

        thumbNail = FileThumbNail.create(this);

        imageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true).cacheOnDisk(true)
                .build();
        // These option objects are read by getView; videoOptions may come back null, and getView
        // skips video thumbnails in that case.
        videoOptions = ImageLoaders.createVideoOptions();
        audioOptions = ImageLoaders.createAudioOptions();

        // Registers the image library's PauseOnScrollListener with both pause flags set, so
        // thumbnail loading pauses during scrolls and flings.
        listView.setOnScrollListener(new PauseOnScrollListener(imageLoader, true, true));
    }

    /**
     * Opens ScrollMain at the folder holding the file, or at the folder itself for a directory,
     * and passes the file's name under the "lauchfile" key; nothing happens when the path no
     * longer exists.
     */
    private void showInBrowser(File file) {
        if (file.exists()) {
            String parent = null;
            if (file.isDirectory()) {
                parent = file.getAbsolutePath();
            } else {
                parent = file.getParent();
            }
            Intent intent = new Intent();
            intent.setClass(this, ScrollMain.class);
            intent.putExtra("startpath", parent);
            intent.putExtra("browserroot", parent);
            intent.putExtra("lauchfile", file.getName());
            startActivity(intent);
        }
    }

    /**
     * Gathers the absolute paths and names of every selected item. With none selected it only
     * shows a toast; otherwise it asks for confirmation and passes the paths to deleteFiles.
     */
    private void confirmDelete() {
        StringBuilder fileListBuf = new StringBuilder();
        final ArrayList paths = new ArrayList<>();

        Iterator<FileItem> I = bigFiles.iterator();
        while (I.hasNext()) {
            FileItem item = I.next();
            if (!item.selected) {
                continue;
            }
            paths.add(item.file.getAbsolutePath());
            fileListBuf.append(item.file.getName() + "\n");
        }

        if (paths.size() == 0) {
            ToastUtil.show(this, getString(R.string.msg_noselect_file), 0);
            return;
        }

        FileDeleteConfirmDialog dlg = new FileDeleteConfirmDialog(this);
        dlg.setTitleText(getString(R.string.popup_menitem_delete));
        dlg.setMessageText(getString(R.string.explorer_confirm_delete_msg));
        dlg.setFileList(fileListBuf.toString());
        dlg.setTotalText(getString(R.string.total_cnt) + ": " + paths.size());
        // The isFinishing check keeps a late confirmation from starting deletion dialogs on an
        // activity that is closing.
        dlg.setOnConfirm(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                deleteFiles(paths);
            }
        });
        dlg.show();
    }

    /**
     * Closes multi-select mode and clears every row's selection; the return value tells
     * onBackPressed whether the back press was used up.
     */
    private boolean finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
            if (adapter != null) {
                adapter.clearSelection();
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Any earlier popup is dismissed first so only one is ever showing and selectPopup always
     * refers to the visible one.
     */
    private void showSelectPopup() {
        if (selectPopup != null) {
            selectPopup.dismiss();
        }

        String title = getString(R.string.select);
        String[] items = new String[] { getString(R.string.menu_item_selectall), getString(R.string.menu_item_deselectall) };
        int[] drawables = new int[] { R.drawable.ic_select_all_black_36, R.drawable.ic_deselect_black_36 };
        selectPopup = new ActionPopup(this, R.layout.sdopt_find_large_file_select_popup, R.layout.sdopt_find_large_file_select_popup_item);
        selectPopup.setItems(items, drawables, new FileCaptureCallback() {
            @Override
            public void onResult(Object t) {
                onSelected((Integer) t);
            }

            // Index 0 is "select all" and index 1 is "deselect all", matching the order of the
            // items array. Select-all opens action mode so the title shows, for example, "20/20".
            // Deselect-all clears the flags itself and then closes the mode.
            public void onSelected(Integer returnValue) {
                selectPopup.dismiss();
                selectPopup = null;
                int id = returnValue.intValue();
                if (id == 0) {
                    adapter.selectAll();

                    int cnt = adapter.countSelected();
                    startActionMode();
                    updateActionTitle(cnt);
                } else if (id == 1) {
                    Iterator<FileItem> I = bigFiles.iterator();
                    while (I.hasNext()) {
                        FileItem item = I.next();
                        item.selected = false;
                    }
                    adapter.setDirty(true);
                    adapter.notifyDataSetChanged();
                    finishActionMode();
                    updateActionTitle(0);
                }
            }
        });

        selectPopup.showAt(selectButton);
    }

    /**
     * Each choice pairs a numeric sort key for SortOrder with the label used in the on-screen
     * message. The order flag is inverted, so choosing descending for size passes false to
     * SortOrder.create. The list is sorted in place and the adapter is marked dirty to redraw.
     */
    private void showSortDialog() {
        SortTypeSelectDialog dlg = new SortTypeSelectDialog(this);
        dlg.setTitle(getString(R.string.sort_type));
        dlg.setListener(new SortTypeSelectDialog.SortSelectListener() {

            @Override
            public void onSortSelected(boolean browseBackward, int type) {
                SortOrder sort = null;
                StringBuilder sortMsg = new StringBuilder();
                switch (type) {
                    case 1: {
                        sort = SortOrder.create(34, !browseBackward);
                        sortMsg.append(String.format("%s (%s)", getString(R.string.popup_menitem_sort_size), browseBackward ? getString(R.string.descending) : getString(R.string.ascending)));
                    }
                    break;
                    case 2: {
                        sort = SortOrder.create(33, !browseBackward);
                        sortMsg.append(String.format("%s (%s)", getString(R.string.popup_menitem_sort_date), browseBackward ? getString(R.string.descending) : getString(R.string.ascending)));
                    }
                    break;
                    case 3: {
                        sort = SortOrder.create(32, !browseBackward);
                        sortMsg.append(String.format("%s (%s)", getString(R.string.popup_menitem_sort_name), browseBackward ? getString(R.string.descending) : getString(R.string.ascending)));
                    }
                    break;
                    case 4: {
                        sort = SortOrder.create(35, !browseBackward);
                        sortMsg.append(String.format("%s (%s)", getString(R.string.popup_menitem_sort_type), browseBackward ? getString(R.string.descending) : getString(R.string.ascending)));
                    }
                    break;
                }

                // A null bigFiles or an unknown type leaves the list unchanged; a failure while
                // showing the message is only logged and does not stop the sort.
                if (sort != null && bigFiles != null) {
                    try {

                        if (sortMsg.length() > 0) {
                            // Remove all the croutons on screen
                            Crouton.cancelAllCroutons();
                            CroutonHelper.INSTANCE.show(FindLargeFileActivity.this, sortMsg.toString());
                        }
                    } catch (Exception e) {
                        LogUtil.e(e);
                    }

                    sort.apply(bigFiles);
                    adapter.setDirty(true);
                    adapter.notifyDataSetChanged();
                }
            }
        });
        dlg.show();
    }

    /**
     * Reads the search limits and starts a fresh background search. Any running action mode is
     * closed first so stale selections do not carry over into the new results.
     */
    private void startSearch() {
        finishActionMode();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        int maxCount = 100;
        // The count preference is stored as a string; a missing or non-numeric value keeps the
        // default of 100.
        try {
            maxCount = Integer.parseInt(pref.getString("sdopt_large_file_count_for_search", String.valueOf(100)));
        } catch (Exception e) {
            LogUtil.e(e);
        }
        boolean protectHidden = pref.getBoolean("sdopt_protect_hidden_file", true);
        boolean protectNoMedia = pref.getBoolean("sdopt_protect_nomedia_file", true);

        searchOptions.maxCount = maxCount;
        // Only files of at least 1024 * 1024 = 1,048,576 bytes are asked for.
        searchOptions.minSize = 1024 * 1024;
        searchOptions.percent = 100.f;
        searchOptions.protectHidden = protectHidden;
        searchOptions.protectNoMedia = protectNoMedia;

        // The previous task is stopped before the field is overwritten, so at most one search is
        // tracked at a time.
        if (searchTask != null) {
            searchTask.stopTask();
        }

        // FAST builds SearchForBigFilesAsyncTask2 and DEEP builds SearchForBigFilesAsyncTask; both
        // receive the same options and the same result handling.
        if (searchMode == SearchMode.FAST) {
            searchTask = new SearchForBigFilesAsyncTask2(this, searchOptions.maxCount, searchOptions.minSize, searchOptions.percent, searchOptions.protectHidden, searchOptions.protectNoMedia, rootDirs, new ListCallback() {

                @Override
                public void onResult(Object object) {
                    onResults((ArrayList) object);
                }

                // Results replace the list contents in place; the sort button is shown only from
                // here, so it stays hidden until a search has returned.
                public void onResults(ArrayList results) {
                    if (isFinishing()) {
                        return;
                    }
                    bigFiles.clear();
                    bigFiles.addAll(results);
                    adapter.setDirty(true);
                    adapter.notifyDataSetChanged();
                    sortFab.setVisibility(View.VISIBLE);
                }
            });
            searchTask.start();
        } else if (searchMode == SearchMode.DEEP) {
            searchTask = new SearchForBigFilesAsyncTask(this, searchOptions.maxCount, searchOptions.minSize, searchOptions.percent, searchOptions.protectHidden, searchOptions.protectNoMedia, rootDirs, new ListCallback() {

                @Override
                public void onResult(Object object) {
                    onResults((ArrayList) object);
                }

                public void onResults(ArrayList results) {
                    if (isFinishing()) {
                        return;
                    }
                    bigFiles.clear();
                    bigFiles.addAll(results);
                    adapter.setDirty(true);
                    adapter.notifyDataSetChanged();
                    sortFab.setVisibility(View.VISIBLE);
                }
            });
            searchTask.start();
        }
    }

    /**
     * Stops and forgets the encoding task so a later openAsCode starts from a clean state.
     */
    private void stopEncodingCheck() {
        if (encodingTask != null) {
            encodingTask.stopTask();
            encodingTask = null;
        }
    }

    /**
     * Shows "selected/total", for example "3/20"; it does nothing while action mode is closed.
     */
    private void updateActionTitle(int selectedCount) {
        if (actionMode == null) {
            return;
        }
        if (adapter != null) {
            actionMode.setTitle(selectedCount + "/" + adapter.getCount());
        } else {
            actionMode.setTitle("");
        }
    }

    /**
     * Looks up the views, binds the adapter to bigFiles through FileListAdapter, and routes all
     * four buttons to this activity's onClick.
     */
    private void initViews() {
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refreshView);
        listView = (ListView) findViewById(R.id.listView);
        adapter = new FileListAdapter();
        listView.setAdapter(adapter);
        refreshButton = (ImageButton) findViewById(R.id.refreshListBtn);
        deleteButton = (ImageButton) findViewById(R.id.deleteListBtn);
        selectButton = (ImageButton) findViewById(R.id.selectListBtn);
        sortFab = (FloatingActionButton) findViewById(R.id.fab);
        sortFab.setVisibility(View.INVISIBLE);

        refreshButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        selectButton.setOnClickListener(this);
        sortFab.setOnClickListener(this);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, final View itemView, int position, long id) {
                final FileItem item = (FileItem) adapter.getItem(position);
                if (item != null && item.file.exists()) {
                    if (actionMode != null) {
                        item.selected = !item.selected;
                        adapter.notifyDataSetChanged();
                        int cnt = adapter.countSelected();
                        updateActionTitle(cnt);
                    } else {
                        FileOpenDeleteConfirmDialog dlg = new FileOpenDeleteConfirmDialog(FindLargeFileActivity.this);
                        dlg.setName(item.getName());
                        if (item.file.getParentFile() != null) {
                            dlg.setPath(item.file.getParentFile().getAbsolutePath());
                        } else {
                            dlg.setPath(item.getPath());
                        }
                        dlg.setSize(item.getSizeText());
                        dlg.setOnChoiceListener(new FileOpenDeleteConfirmDialog.ChoiceListener() {

                            @Override
                            public void onChoice(int btnId) {
                                // 1: open, 2: delete
                                if (1 == btnId) {
                                    // The row's icon view is passed on so the image viewer can
                                    // start from it; a row without a ViewHolder tag passes null.
                                    Object holder = itemView.getTag();
                                    ImageView imageView = null;
                                    if (holder != null && holder instanceof ViewHolder) {
                                        imageView = ((ViewHolder) holder).icon;
                                    }
                                    openFileEntry(item, imageView);
                                } else if (2 == btnId) {
                                    // A single-file delete from this dialog skips
                                    // FileDeleteConfirmDialog and goes straight to deleteFiles.
                                    final ArrayList paths = new ArrayList<>();
                                    paths.add(item.file.getAbsolutePath());
                                    deleteFiles(paths);
                                }
                            }
                        });
                        dlg.show();
                    }
                }
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
                FileItem item = (FileItem) adapter.getItem(position);
                if (item != null && item.file.exists()) {
                    item.selected = !item.selected;
                    if (actionMode == null) {
                        startActionMode();
                    }

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        int cnt = adapter.countSelected();
                        updateActionTitle(cnt);
                    }
                }
                return true;
            }
        });

        refreshLayout.setOnRefreshListener(this);
    }

    /**
     * Shows ArchiveActionDialog for the given paths, and its callback decides what happens next. A
     * missing or false ok ends there; a true toTrashCan moves the files to the trash, and
     * otherwise a delete command is run. Both routes end in onDeleteFinished, which prunes the
     * list. An empty path list shows a toast instead.
     */
    private void deleteFiles(final ArrayList paths) {
        if (paths.size() > 0) {
            ArchiveActionDialog dlg = new ArchiveActionDialog(this, new PairCallback() {
                @Override
                public void onResult(Object t1, Object t2) {
                    onPair((Boolean) t1, (Boolean) t2);
                }

                public void onPair(Boolean ok, Boolean toTrashCan) {
                    if (ok == null || !ok.booleanValue()) {
                        return;
                    }
                    if (paths.size() == 0) {
                        return;
                    }
                    if (toTrashCan != null && toTrashCan.booleanValue()) {
                        // The trash mover takes File objects, so each stored path string is
                        // wrapped here.
                        File[] files = new File[paths.size()];
                        for (int i = 0; i < paths.size(); i++) {
                            files[i] = new File((String) paths.get(i));
                        }

                        MoveTrashCanProgressDialog.start(FindLargeFileActivity.this, getString(R.string.to_trash_job), files, new ResultCallback() {
                            public void onResult(Boolean value) {
                                if (isFinishing()) {
                                    return;
                                }
                                // The list is refreshed only when the trash move reports success.
                                if (value != null && value.booleanValue()) {
                                    onDeleteFinished(value);
                                }
                            }

                            @Override
                            public void run(Object o) {
                                onResult((Boolean) o);
                            }
                        });
                    } else {
                        // The delete command path passes its result to onDeleteFinished whatever
                        // it is, since the pruning checks each file on disk anyway.
                        CmdProgressDialog.start(FindLargeFileActivity.this, 3,
                            getString(R.string.delete_job), "", paths, new ResultCallback() {
                                public void onResult(Boolean value) {

                                    onDeleteFinished(value);

                                }

                                @Override
                                public void run(Object o) {
                                    onResult((Boolean) o);
                                }
                            });

                    }
                }
            });
            dlg.setFiles(paths);
            dlg.show();
        } else {
            ToastUtil.show(this, getString(R.string.msg_noselect_file), 0);
        }
    }

    /**
     * Removes every entry whose file no longer exists and counts the selected survivors for the
     * action title. The index steps back after each removal so the element shifted into that slot
     * is not skipped. For example, with [a, b, c] and b deleted, i=1 removes b, drops to 0 and
     * moves on to 1, which is now c.
     */
    private void onDeleteFinished(Boolean value) {
        int selectedCnt = 0;

        for (int i = 0; i < bigFiles.size(); i++) {
            FileItem item = (FileItem) bigFiles.get(i);
            if (!item.file.exists()) {
                bigFiles.remove(i);
                --i;
            } else {
                if (item.selected) {
                    ++selectedCnt;
                }
            }
        }
        adapter.setDirty(true);
        adapter.notifyDataSetChanged();
        updateActionTitle(selectedCnt);
    }

    /**
     * Stops any earlier detection and starts a new one for this file; the code viewer opens only
     * with a non-null encoding and while the activity is not finishing.
     */
    void openAsCode(final File file) {
        if (encodingTask != null) {
            encodingTask.stopTask();
        }
        encodingTask = new EncodingCheckerTask(this, file, new ResultCallback() {

            public void onDetected(String detectedEnc) {
                if (StringUtils.isNotNull(detectedEnc) && !isFinishing()) {
                    Util.startCodeViewer(FindLargeFileActivity.this, file, detectedEnc, true);
                }
            }

            @Override
            public void run(Object o) {
                onDetected((String) o);
            }
        });
        encodingTask.startCheck();
    }

    /**
     * Returns the swipe layout found in initViews; it is null before onCreate reaches initViews.
     */
    public SwipeRefreshLayout getRefreshLayout() {
        return refreshLayout;
    }

    @Override
    public void onBackPressed() {
        // While multi-select is open, back only closes it; a second back press leaves the
        // activity.
        if (finishActionMode()) {
            return;
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        if (refreshButton == v) {
            startSearch();
        } else if (deleteButton == v) {
            confirmDelete();
        } else if (selectButton == v) {
            showSelectPopup();
        } else if (sortFab == v) {
            showSortDialog();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before the content view is set, so this comes first.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.sdopt_find_large_file_activity);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.sdopt_large_file_finder);

        // The search root comes only from this extra; without a non-empty path the activity
        // finishes at once, and the early return keeps the views from being set up.
        if (getIntent() != null && getIntent().hasExtra("extra_find_root_directory")) {
            String path = getIntent().getStringExtra("extra_find_root_directory");
            if (!TextUtils.isEmpty(path)) {
                rootDirs.add(new File(path));
            }
        }
        if (rootDirs.size() == 0) {
            finish();
            return;
        }

        bigFiles = new ArrayList<>();
        searchOptions = new SearchOptions();

        // initViews must come before setupLoaders, which uses listView.
        initViews();
        setupLoaders();

        // The first search starts only after the user picks a mode; the liveness check drops a
        // choice that arrives after the activity has gone away.
        SearchModeSelectionDialog.show(this, new ResultCallback() {
            public void onModeSelected(SearchMode mode) {
                if (!ActivityUtil.isAlive(FindLargeFileActivity.this)) {
                    return;
                }
                searchMode = mode;
                startSearch();
            }

            @Override
            public void run(Object o) {
                onModeSelected((SearchMode) o);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();


        // Background work and the popup are shut down here so their callbacks do not touch a
        // destroyed activity.
        stopEncodingCheck();
        if (searchTask != null) {
            searchTask.stopTask();
        }
        if (selectPopup != null) {
            selectPopup.dismiss();
            selectPopup = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRefresh() {
        startSearch();
    }

    /**
     * Opens the support action mode once and refreshes its title with the current selected count
     * on every call.
     */
    protected void startActionMode() {
        if (actionMode == null) {
            actionMode = startSupportActionMode(new ActionMode.Callback() {

                // Called when action mode is first created. The menu supplied
                // will be used to generate action buttons for the action mode.
                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    return true;
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {
                    actionMode = null;
                    if (adapter != null) {
                        adapter.clearSelection();
                    }
                }

                // Called to refresh an action mode's action menu whenever it is
                // invalidated.
                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    return false;
                }

                // Called to report a user click on an action button.
                @Override
                public boolean onActionItemClicked(ActionMode actionmode, MenuItem item) {
                    return false;
                }
            });
        }
        if (adapter != null) {
            updateActionTitle(adapter.countSelected());
        }
    }

    /**
     * Reads bigFiles directly and keeps no copy, so any change to that list must be followed by
     * notifyDataSetChanged. Selection is stored on each FileItem rather than in the adapter, which
     * lets the select popup and the delete paths change it directly.
     */
    class FileListAdapter extends BaseAdapter implements View.OnClickListener {

        /**
         * Set by callers after bulk changes; getCount consumes it once.
         */
        private AtomicBoolean dirty = new AtomicBoolean(false);
        private PackageManager pkm = getPackageManager();

        public void clearSelection() {
            Iterator<FileItem> I = bigFiles.iterator();
            while (I.hasNext()) {
                FileItem item = I.next();
                item.selected = false;
            }
            setDirty(true);
            notifyDataSetChanged();
        }

        public int countSelected() {
            int cnt = 0;
            Iterator<FileItem> I = bigFiles.iterator();
            while (I.hasNext()) {
                FileItem item = I.next();
                if (item.selected) {
                    ++cnt;
                }
            }
            return cnt;
        }

        public void selectAll() {
            Iterator<FileItem> I = bigFiles.iterator();
            while (I.hasNext()) {
                FileItem item = I.next();
                item.selected = true;
            }
            setDirty(true);
            notifyDataSetChanged();
        }

        public void setDirty(boolean dirty) {
            this.dirty.set(dirty);
        }

        // a pending dirty flag triggers one more refresh of the list
        @Override
        public int getCount() {
            if (dirty.get()) {
                // The flag is cleared before notifying, so the nested refresh sees it false and
                // does not loop.
                dirty.set(false);
                notifyDataSetChanged();
            }
            return bigFiles.size();
        }

        @Override
        public Object getItem(int position) {
            // Out-of-range positions give null rather than throwing, and callers check for it.
            if (position < 0 || position >= bigFiles.size()) {
                return null;
            }
            return bigFiles.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the row and its ViewHolder when the list supplies one, and inflates a new row
            // only when convertView is null.
            ViewGroup v = null;
            ViewHolder holder = null;
            if (convertView == null) {
                LayoutInflater vi;
                vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = (ViewGroup) vi.inflate(R.layout.sdopt_find_large_file_list, parent, false);
                holder = new ViewHolder();
                holder.selectBox = (CheckBox) v.findViewById(R.id.fileSelChk);

                holder.icon = (ImageView) v.findViewById(R.id.fileIconIv);
                holder.nameView = (TextView) v.findViewById(R.id.fileNameTv);
                holder.pathView = (TextView) v.findViewById(R.id.filePathTv);
                holder.sizeView = (TextView) v.findViewById(R.id.fileSizeTv);
                holder.dateView = (TextView) v.findViewById(R.id.fileDateTv);
                v.setTag(holder);
            } else {
                v = (ViewGroup) convertView;
                holder = (ViewHolder) v.getTag();
            }

            FileItem item = (FileItem) getItem(position);
            if (item == null) {
                return v;
            }

            // The position tag lets the shared onClick below find which row's checkbox was
            // pressed.
            holder.selectBox.setTag(Integer.valueOf(position));
            holder.selectBox.setOnClickListener(this);

            holder.nameView.setText(item.getName());

            if (item.file.getParentFile() != null) {
                holder.pathView.setText(item.file.getParentFile().getAbsolutePath());
            }

            holder.sizeView.setText(item.getSizeText());

            holder.selectBox.setChecked(item.selected);
            // Selected rows get a half-transparent gray background; others are cleared to fully
            // transparent so recycled rows do not keep an old highlight.
            if (item.selected) {
                v.setBackgroundColor(0x80cccccc);
            } else {
                v.setBackgroundColor(0x00000000);
            }
            holder.dateView.setText(item.getDateText());

            holder.icon.setTag(R.id.thumbImageUniversalLoader, Integer.valueOf(position));

            // kind 1: file, 2: directory
            if (item.getKind() == 1) {
                Uri uri;
                if ((item.getFileType() & 0xf0) == 16) {
                    holder.icon.setImageDrawable(thumbNail.mImgFileDrawable);
                    uri = Uri.fromFile(item.file);
                    imageLoader.displayImage(uri.toString(), holder.icon, imageOptions, position, displayListener);
                } else if ((item.getFileType() & 0xf0) == 48) {
                    holder.icon.setImageDrawable(thumbNail.mAudioFileDrawable);
                    uri = Uri.fromFile(item.file);
                    imageLoader.displayAudioThumb(uri.toString(), holder.icon, audioOptions, position, displayListener);
                } else if ((item.getFileType() & 0xf0) == 64) {
                    holder.icon.setImageDrawable(thumbNail.mVideoFileDrawable);
                    if (videoOptions != null) {
                        uri = Uri.fromFile(item.file);
                        imageLoader.displayVideoThumb(uri.toString(), holder.icon, videoOptions, position, displayListener);
                    }
                } else if (item.getFileType() == 35) {
                    holder.icon.setImageDrawable(thumbNail.mApkFileDrawable);
                    imageLoader.displayApkIcon(item.apkInfo, getPackageManager(), item.getPath(), holder.icon, imageOptions, position, displayListener);
                } else {
                    thumbNail.setImageDrawable(holder.icon, item.getFileType());
                }
            } else if (item.getKind() == 2) {
                holder.icon.setImageDrawable(thumbNail.mFolderDrawable);
            } else {
                holder.icon.setImageDrawable(thumbNail.mUnknownDrawable);
            }

            return v;
        }

        @Override
        public void onClick(View v) {
            // The checkbox's new checked state becomes the item's selection. The first selected
            // item opens action mode and clearing the last one closes it.
            if (v.getId() == R.id.fileSelChk) {
                Object obj = v.getTag();
                if (obj != null && obj instanceof Integer) {
                    int position = ((Integer) obj).intValue();
                    FileItem item = (FileItem) getItem(position);
                    if (item != null) {
                        item.selected = ((CheckBox) v).isChecked();
                        int cnt = countSelected();
                        if (cnt > 0) {
                            if (actionMode == null) {
                                startActionMode();
                            }
                        } else {
                            if (actionMode != null) {
                                finishActionMode();
                            }
                        }

                        updateActionTitle(cnt);
                        this.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Caches one row's child views, stored as the row's tag by getView and read back by the item
     * click handler for the icon.
     */
    public class ViewHolder {
        CheckBox selectBox;

        ImageView icon;

        TextView nameView;

        TextView pathView;

        TextView sizeView;

        TextView dateView;
    }
}
