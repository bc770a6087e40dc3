/*
 * Builds the file list for the adapter's current folder as a CommonTask, then shows it.
 * onPreExecute shows the tab bar. doInBackground lists and filters names, picks a sorter, and
 * fills adapter.visibleItems with FileItem rows. It also works out whether the folder is a
 * favorite or history entry and, if so, its storage figures. onPostExecute copies visibleItems
 * into adapter.items, restores scroll, opens any file named by activity.currentPath and updates
 * the bottom view and capacity header. stopTask and the stopped flag let each stage quit early. In
 * that case onPostExecute skips publishing but still hides the busy indicators.
 */
package org.test.flashtest.browser.filebrowser;

import android.view.View;

import content.ContentFile;

import folderstate.FolderState;
import folderstate.FolderStateStore;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import settings.AppSettings;

import sorting.FileSorter;
import filelist.ListedFile;

import app.filelist.FileItem;

import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.browser.DraggableGridView;
import org.test.flashtest.browser.DraggableListView;
import org.test.flashtest.browser.FileBrowserActivity;
import org.test.flashtest.browser.control.StorageCapacityHeaderView;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.Util;
import org.test.flashtest.util.otg.OtgFile;

import storage.StorageUtil;

/**
 * Reads activity state such as folderState, sortOption, savedFirstPosition and currentPath, and
 * also writes to it.
 */
public class ReadFileList extends CommonTask<Void, Void, Void> {
    private final FileBrowserActivity activity;
    /**
     * Only one of listView and gridView is set, depending on the constructor. onPostExecute tests
     * listView for null to choose which one receives the simulated click.
     */
    DraggableListView listView;
    DraggableGridView gridView;
    FolderAdapter adapter;
    /**
     * Passed to activity.restoreScrollPosition after the list is published.
     */
    boolean keepScroll;
    /**
     * When true, onPostExecute does not record the folder through Util.saveFolderOpen.
     */
    boolean skipSaveFolder;
    /**
     * Held weakly and run once at the end of onPostExecute if its target is still alive. It is
     * cleared in the finally block whatever happens.
     */
    public WeakReference<Runnable> callback;
    /**
     * Set by stopTask or by any exception in doInBackground. It is checked between stages so the
     * remaining work and the publishing step are skipped.
     */
    volatile Boolean stopped = false;
    /**
     * Set at the very end of onPostExecute. After that, stopTask does nothing.
     */
    boolean finished = false;

    private long totalSpace = 0L;
    /**
     * Holds the used space (total minus free) rather than the free amount. It is passed as the
     * second argument of storageCapacityHeader.setCapacity.
     */
    private long freeSpace = 0L;
    boolean inFavorites = false;
    boolean inHistory = false;

    public ReadFileList(FileBrowserActivity activity, DraggableListView lv, FolderAdapter adapter, boolean keepScroll, boolean skipSaveFolder) {
        this.activity = activity;
        this.listView = lv;
        this.adapter = adapter;
        this.keepScroll = keepScroll;
        this.skipSaveFolder = skipSaveFolder;
    }

    public ReadFileList(FileBrowserActivity activity, DraggableGridView gv, FolderAdapter adapter, boolean keepScroll, boolean skipSaveFolder) {
        this.activity = activity;
        this.gridView = gv;
        this.adapter = adapter;
        this.keepScroll = keepScroll;
        this.skipSaveFolder = skipSaveFolder;
    }

    @Override
    protected void onCancelled() {
        activity.setTabBarVisible(false);
        super.onCancelled();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        activity.setTabBarVisible(true);
    }

    /**
     * Idempotent: a second call, or a call after onPostExecute has finished, returns at once.
     * Otherwise it cancels the task and raises stopped.
     */
    public void stopTask() {
        if (stopped || finished) {
            return;
        }
        this.cancel(true);
        stopped = true;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Double-checked creation of activity.folderState, locked on the activity, so the store is
        // built once and the stored scroll position is loaded with it. A failure is only logged
        // and folderState stays null, which later disables the per-folder sorter lookup.
        if (activity.folderState == null) {
            synchronized (activity) {
                if (activity.folderState == null) {
                    try {
                        activity.folderState = new FolderStateStore(ImageViewerApp.storageRoot);
                        activity.scrollPosition = activity.folderState.getScrollPosition();
                    } catch (Exception e) {
                        LogUtil.e(e);
                    }
                }
            }
        }

        try {
            File[] files = null;
            final File currentDir = adapter.currentDir;
            final List<ListedFile> infos = new ArrayList<ListedFile>();
            String[] names = null;
            names = currentDir.list();
            if (names != null && names.length > 0) {
                for (int i = 0, n = names.length; i < n; i++) {
                    // Keeps every name when activity.cachedPrefFlag is set. Otherwise it drops
                    // names starting with '.', so ".nomedia" is skipped while an empty name is
                    // kept.
                    if (activity.cachedPrefFlag || names[i].length() <= 0 || names[i].charAt(0) != '.')
                        infos.add(new ListedFile(currentDir, names[i]));
                }

                if (stopped) {
                    return null;
                }

                // All names were filtered out: only the apply scope is reset and nothing is added
                // to the adapter.
                if (infos.size() == 0) {
                    activity.setApplyScope(activity.selectedPosition == 36 ? FileBrowserActivity.ApplyScope.Default : FileBrowserActivity.ApplyScope.AllApply);
                    return null;
                }

                files = (ListedFile[]) infos.toArray(new ListedFile[infos.size()]);
                infos.clear();
            } else {
                // Reached when list() gave null or no names. Only an OtgFile gets a second attempt
                // through listFiles, using the hidden-file filter unless cachedPrefFlag is set.
                if (currentDir instanceof OtgFile) {
                    if (activity.cachedPrefFlag)
                        files = adapter.currentDir.listFiles();
                    else
                        files = adapter.currentDir.listFiles(activity.hiddenFileFilter);
                }

                if (files == null || files.length == 0) {
                    activity.setApplyScope(activity.selectedPosition == 36 ? FileBrowserActivity.ApplyScope.Default : FileBrowserActivity.ApplyScope.AllApply);
                    return null;
                }
            }

            FileSorter fileSorter = activity.sortOption;
            // A folder-specific sorter from the saved FolderState replaces the global sortOption
            // only when a scroll position was stored and both folderState and currentFolder exist.
            if (activity.scrollPosition > 0 && activity.folderState != null && activity.currentFolder != null) {
                FolderState folderState = activity.folderState.getFolderState(activity.currentFolder.getAbsolutePath());
                if (folderState != null) {
                    FileSorter newFileSorter = activity.toFileItem(folderState);
                    if (newFileSorter != null) {
                        fileSorter = newFileSorter;
                    }
                }
            }

            fileSorter.sort(files);
            activity.savedSortOption = fileSorter;
            // Identity comparison: a sorter taken from the folder state selects FolderOnlyApply,
            // and the shared sortOption keeps the default scope choice.
            if (fileSorter!=activity.sortOption) {
                activity.setApplyScope(FileBrowserActivity.ApplyScope.FolderOnlyApply);
            } else {
                activity.setApplyScope(activity.selectedPosition == 36 ? FileBrowserActivity.ApplyScope.Default : FileBrowserActivity.ApplyScope.AllApply);
            }

            if (stopped) {
                return null;
            }
            final int length = files.length;
            int pos = 0;
            for (int i = 0; i < length; i++) {
                File f = files[i];
                // Drops any icon cached on the ListedFile so the row builds it again.
                if (f instanceof ListedFile) {
                    ((ListedFile)f).iconCache = null;
                }
                FileItem item = new FileItem(f);
                if (f.isFile()) {
                    item.depth = 1;
                    // The first file whose name matches adapter.selectedFile records its row index
                    // as the scroll target, unless a position or offset is already saved. Clearing
                    // selectedFile afterwards means only that first match is used.
                    if (adapter.selectedFile != null && adapter.targetIsFile && adapter.selectedFile.getName().equals(item.rawName)) {
                        if (activity.savedFirstPosition == -1 && activity.savedTopOffset == 0) {
                            activity.savedFirstPosition = pos;
                            activity.savedTopOffset = 0;
                        }
                        adapter.selectedFile = null;
                    }
                } else if (f.isDirectory()) {
                    // Folders are given depth 2 and a child count. A matching selected folder is
                    // also flagged failed before its position is recorded, in the same way as
                    // files.
                    item.depth = 2;
                    FileUtil.fillItemforFolderChildCount(activity, item);
                    if (adapter.selectedFile != null && !adapter.targetIsFile && adapter.selectedFile.getName().equals(item.rawName)) {
                        (item).failed = true;
                        if (activity.savedFirstPosition == -1 && activity.savedTopOffset == 0) {
                            activity.savedFirstPosition = pos;
                            activity.savedTopOffset = 0;
                        }
                        adapter.selectedFile = null;
                    }
                }
                // Rows are collected in visibleItems and only copied into adapter.items by
                // onPostExecute, so a stopped run never reaches the displayed list.
                adapter.visibleItems.add(item);
                pos++;
                if (stopped) {
                    return null;
                }
            }//end for

            //favorite folder check
            if (AppSettings.favoriteFolders.size() > 0) {
                // Only favorites that currently exist as directories are compared with the current
                // folder. The history check below is skipped once a favorite matches.
                for (final File dir : AppSettings.favoriteFolders) {
                    if (!dir.isDirectory()) {
                        continue;
                    }
                    if (FileUtil.isEqualsFolder(currentDir, dir)) {
                        inFavorites = true;
                        break;
                    }
                }
            }

            if (!inFavorites) {
                for (final File dir : AppSettings.historyFolders) {
                    if (dir.isDirectory()) {
                        dir.canRead();
                    }
                    if (FileUtil.isEqualsFolder(currentDir, dir)) {
                        inHistory = true;
                        break;
                    }
                }
            }

            if (stopped) {
                return null;
            }

            // Capacity is computed only for favorite or history folders. For example, total 64000
            // and free 16000 give 48000, which is stored in the freeSpace field; negative values
            // leave both fields at 0. A readable folder reporting -1 from either call ends the
            // method early.
            if (inFavorites || inHistory) {
                if (currentDir.canRead()) {
                    try {
                        long totalSpace = StorageUtil.getTotalSpace(currentDir);
                        long freeSpace = StorageUtil.getFreeSpace(currentDir);
                        if (totalSpace == -1 || freeSpace == -1) {
                            return null;
                        }
                        long usedSpace = totalSpace - freeSpace;
                        if (totalSpace >= 0 && usedSpace >= 0) {
                            this.totalSpace = totalSpace;
                            this.freeSpace = usedSpace;
                        }
                    } catch (Exception e) {
                        LogUtil.e(e);
                    }
                } else {
                    // An unreadable history folder falls back to AppSettings.cachedTotalSpace when
                    // it is positive. The used amount then stays 0.
                    if (inHistory) {
                        long totalCachedSpace = AppSettings.cachedTotalSpace;
                        if (totalCachedSpace > 0) {
                            this.totalSpace = totalCachedSpace;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure marks the run as stopped, so onPostExecute shows nothing from this pass.
            stopped = true;
            LogUtil.e(e);
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        try {
            // The tab bar and refresh spinner are turned off before the stopped check, so they
            // clear even when the result is discarded.
            activity.setTabBarVisible(false);

            if (activity.refreshLayout.isRefreshing()) {
                activity.refreshLayout.setRefreshing(false);
            }

            if (stopped || isCancelled()) {
                return;
            }

            adapter.items.addAll(adapter.visibleItems);
            adapter.notifyDataSetChanged();
            adapter.setDataChanged(true);

            // Runs after the adapter has been notified, so the restored position refers to the new
            // rows.
            activity.restoreScrollPosition(keepScroll, stopped);

            if (StringUtils.isNotNull(activity.currentPath)) {
                //try open current match folder or media
                try {
                    // A content URI is wrapped as a ContentFile under the current folder. Its
                    // media type is stored in itemCount, and only types whose high nibble masks to
                    // 80 go to unzipItem.
                    if (activity.currentPath.contains("content://")) {
                        File splitFile = adapter.currentDir;
                        if (splitFile != null) {
                            splitFile = new ContentFile(splitFile, activity.currentPath);
                            FileItem item = new FileItem(splitFile);
                            item.depth = 1;
                            int fileType = FileUtil.getMediaTypeOfFile((ContentFile) splitFile);
                            item.itemCount = fileType;
                            // media type group 80 is handed to unzipItem
                            if ((fileType & 0xf0) == 80) {
                                activity.unzipItem(item);
                            }
                        }
                    } else {
                        // Looks for a regular file whose raw name equals currentPath, and only
                        // when that path is shorter than 256 characters. The list index plus the
                        // list header count gives the list position; a fresh row view is built
                        // and a click is performed on it.
                        if (activity.currentPath.length() < 256) {
                            int index = 0;
                            for (Iterator iterator = adapter.items.iterator(); iterator.hasNext(); ) {
                                FileItem item = (FileItem) iterator.next();
                                if (item.file.isFile() && item.rawName.equals(activity.currentPath)) {
                                    activity.isRefreshing = true;
                                    if (item.itemCount == 0) {
                                        item.itemCount = FileUtil.getMediaTypeOfFile(item.file);
                                    }
                                    if (listView != null) {
                                        int position = index + listView.getHeaderCount();
                                        View folderView = adapter.getView(index, null, null);
                                        listView.performItemClick(folderView, position, position);
                                    } else {
                                        int position = index + gridView.getHeaderCount();
                                        View folderView = adapter.getView(index, null, null);
                                        gridView.performItemClick(folderView, position, position);
                                    }
                                    ToastUtil.show(activity, activity.currentPath, 0);
                                    break;
                                }
                                index++;
                                if (stopped) {
                                    break;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    LogUtil.e(e);
                } finally {
                    // currentPath is reset in all cases, so the open request is handled only once.
                    activity.currentPath = "";
                }
            }

            if (adapter.currentDir != null && !skipSaveFolder)
                Util.saveFolderOpen(adapter.currentDir);

            if (activity.bottomView != null) {
                int itemCount = adapter.items.size();
                // The bottom view stays visible only for an empty folder or a single row flagged
                // isNew. Two or more rows, or one ordinary row, hide it.
                if (itemCount > 1) {
                    activity.bottomView.setVisibility(View.GONE);
                } else if (itemCount == 1 && !((FileItem) adapter.items.get(0)).isNew) {
                    activity.bottomView.setVisibility(View.GONE);
                } else
                    activity.bottomView.setVisibility(View.VISIBLE);
            }
            LogUtil.d("FileBrowserActivity", "[move] mOldScrollPos=" + activity.savedFirstPosition + ",mOldListTop=" + -activity.savedTopOffset);

            StorageCapacityHeaderView storageCapacityHeader = activity.storageCapacityHeader;
            if (storageCapacityHeader != null) {
                // The header is reset for ordinary folders and filled with the figures from
                // doInBackground for favorite or history folders.
                if (!inFavorites && !inHistory) {
                    storageCapacityHeader.reset();
                } else {
                    storageCapacityHeader.setCapacity(totalSpace, freeSpace);
                }
            }

            if(callback!=null && callback.get()!=null) {
                callback.get().run();
            }
        } finally {
            if(callback!=null)
                callback.clear();
            // Set in finally so that a later stopTask call has no effect even when publishing
            // threw.
            finished = true;
        }
    }
}
