/*
 * Runs a file browser screen that shows one folder through a list adapter (viewMode 0) or a grid
 * adapter, and reacts to taps, long presses, drag-and-drop and menu actions. Taps go through
 * handleItemClick, which toggles an item's loading flag in multi-select mode, moves into folders,
 * returns a file for a content request, or passes the item to openFile or openOtgFile, which pick
 * a handler from the item's itemCount code. The selection helpers, context menu, detail tasks and
 * image preview all read the loading flags of the adapter that matches viewMode. isRefreshing is a
 * one-shot flag that several openFile branches clear as they use it.
 */
package org.test.flashtest.browser;

import android.content.Intent;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.util.ArrayList;
import callback.PairCallback;
import callback.ResultCallback;
import app.filelist.FileItem;
import app.filelist.GridScrollListener;
import holder.GridItemHolder;
import holder.ItemViewHolder;
import listener.FileCaptureCallback;
import listing.ViewSpec;
import app.ui.dialog.ContextMenuItem;
import app.ui.dialog.DialogHelper;
import app.ui.dialog.FileModeDialog;
import prefs.PrefUtil;
import settings.AppSettings;
import sorting.FileSorter;
import org.dalvero.zipperplus7.R;
import org.test.flashtest.ScrollMain;
import org.test.flashtest.browser.custom.BottomMenuBar;
import org.test.flashtest.browser.dialog.CmdDndDialog;
import org.test.flashtest.browser.dialog.ContextMenuDialog;
import org.test.flashtest.browser.dialog.folder.FolderRemoveDataInMediaDBDialog;
import org.test.flashtest.browser.dialog.hjsplit.FileJoinDialog;
import org.test.flashtest.browser.filebrowser.ExeFileExecuteTask;
import org.test.flashtest.browser.filebrowser.FolderGridAdapter;
import org.test.flashtest.browser.filebrowser.FolderListAdapter;
import org.test.flashtest.browser.otgtask.MarshMallowOtgFileExecTask;
import org.test.flashtest.browser.task.DetailFileListTask;
import org.test.flashtest.browser.task.DetailFileTask;
import org.test.flashtest.resizeimg.ImagePreViewActivity;
import org.test.flashtest.tab.ScrollableTabActivity;
import org.test.flashtest.util.ActivityUtil;
import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.Util;
import org.test.flashtest.util.otg.OtgFile;
import org.test.flashtest.util.view.SafeClickListener;

public class FileBrowserActivity extends ScrollKeepActivity implements View.OnClickListener, SafeClickListener.OnSafeClick, GridScrollListener, SwipeRefreshLayout.OnRefreshListener {
    /**
     * Touch event checked and then cleared by the itemCount 35 branch of openFile, so each event
     * is tested at most once.
     */
    private MotionEvent lastTouchEvent;

    /**
     * Tracks whether the last toggleSelectAll selected everything; it decides the next toggle's
     * direction and the label of the select-all menu entry.
     */
    private boolean allItemsSelected;

    /**
     * Time in milliseconds of the last accepted plain click, used by handleItemClick to drop
     * repeated clicks; rejected clicks do not update it.
     */
    private long lastClickTime = 0;

    /**
     * When true, a tapped file is handed to ScrollMain.selectFileForResult instead of being
     * opened.
     */
    private boolean getContentMode = false;
    private ContextMenuDialog contextMenu;

    /**
     * Each detail task field holds at most one running task; a new request stops the previous one
     * before starting.
     */
    private DetailFileTask detailFileTask;
    private DetailFileListTask detailFileListTask;

    private ExeFileExecuteTask exeFileExecuteTask;

    private LinearLayout addressLayout;

    /**
     * Cleared on every item click in handleItemClick.
     */
    private boolean backPressPending = false;

    public FolderListAdapter listAdapter;
    public FolderGridAdapter gridAdapter;

    public FileSorter savedSortOption;
    public String currentPath;
    public File currentFolder;
    public BottomMenuBar bottomMenuBar;

    public boolean multiSelectMode;
    public boolean isRefreshing;

    /**
     * Opens the media-database dialog only for a path that exists and is a directory; anything
     * else is silently ignored. The dialog's result arrives through run and is cast to Boolean.
     */
    private void removeMediaDbDataDialog(File f, boolean checkAllChildren) {
        if (f.exists() && f.isDirectory()) {
            FolderRemoveDataInMediaDBDialog.show(this, getString(R.string.popup_menitem_prohibitmediascan), f, checkAllChildren, new ResultCallback() {

                public void handleResult(Boolean result) {
                }

                @Override
                public void run(Object result) {
                    handleResult((Boolean) result);
                }
            });
        }
    }

    private boolean isSortEnabled = true;

    /**
     * When not in multi-select mode, first calls dispatchTabAction(13) and gives up if it returns
     * false. Then it selects or deselects everything on the adapter matching viewMode.
     * allItemsSelected flips even when that adapter is null.
     */
    private void toggleSelectAll() {
        if (!multiSelectMode) {
            if (!dispatchTabAction(13)) {
                return;
            }
        }
        if (viewMode == 0) {
            if (listAdapter != null) {
                if (!allItemsSelected) {
                    listAdapter.selectAll();
                } else {
                    listAdapter.deselectAll();
                }
                listAdapter.notifyDataSetChanged();
            }
        } else {
            if (gridAdapter != null) {
                if (!allItemsSelected) {
                    gridAdapter.selectAll();
                } else {
                    gridAdapter.deselectAll();
                }
                gridAdapter.notifyDataSetChanged();
            }
        }

        allItemsSelected = !allItemsSelected;
    }

    /**
     * Same multi-select guard as toggleSelectAll, then calls selectFilesOnly on the active adapter
     * and redraws it.
     */
    private void clearSelection() {
        if (!multiSelectMode) {
            if (!dispatchTabAction(13)) {
                return;
            }
        }

        if (viewMode == 0) {
            if (listAdapter != null) {
                listAdapter.selectFilesOnly();
                listAdapter.notifyDataSetChanged();
            }
        } else {
            if (gridAdapter != null) {
                gridAdapter.selectFilesOnly();
                gridAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Same guard, then passes the four pattern parts unchanged to selectByPattern on the active
     * adapter.
     */
    private void applyNameFilter(String startsWith, String contains, String endsWith, String extension) {
        if (!multiSelectMode) {
            if (!dispatchTabAction(13)) {
                return;
            }
        }

        if (viewMode == 0) {
            if (listAdapter != null) {
                listAdapter.selectByPattern(startsWith, contains, endsWith, extension);
                listAdapter.notifyDataSetChanged();
            }
        } else {
            if (gridAdapter != null) {
                gridAdapter.selectByPattern(startsWith, contains, endsWith, extension);
                gridAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Same guard, then calls selectFoldersOnly on the active adapter.
     */
    private void refreshSelection() {
        if (!multiSelectMode) {
            if (!dispatchTabAction(13)) {
                return;
            }
        }

        if (viewMode == 0) {
            if (listAdapter != null) {
                listAdapter.selectFoldersOnly();
                listAdapter.notifyDataSetChanged();
            }
        } else {
            if (gridAdapter != null) {
                gridAdapter.selectFoldersOnly();
                gridAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Stops any earlier detail task before starting a new one, so only one detail task for a
     * single item runs at a time.
     */
    public void showFileDetail(FileItem fd) {
        if (detailFileTask != null) {
            detailFileTask.stopTask();
        }
        detailFileTask = new DetailFileTask(this, fd);
        detailFileTask.startTask(new Void[]{null});
    }

    /**
     * Drag-and-drop drop handler. Both view positions are mapped to adapter positions and must be
     * valid. The dragged item needs a path and the target must be an existing directory. The
     * dragged path is added to the current selection. The drop is refused with a toast if any path
     * is the target itself, its parent or its child. Otherwise a CmdDndDialog asks for
     * confirmation and hands the work to CopyMoveCallback.
     */
    @Override
    public void onPositionChanged(int fromPosition, int toPosition) {
        int from = 0;
        int to = 0;
        if (viewMode == 0) {
            from = listView.toAdapterPosition(fromPosition);
            to = listView.toAdapterPosition(toPosition);
        } else {
            from = gridView.toAdapterPosition(fromPosition);
            to = gridView.toAdapterPosition(toPosition);
        }

        if (from > -1 && to > -1) {
            FileItem fromItem = null;
            FileItem toItem = null;

            if (viewMode == 0) {
                fromItem = (FileItem) listAdapter.getItem(from);
                toItem = (FileItem) listAdapter.getItem(to);

            } else {
                fromItem = (FileItem) gridAdapter.getItem(from);
                toItem = (FileItem) gridAdapter.getItem(to);
            }

            if (fromItem != null && toItem != null) {
                if (fromItem.path == null)
                    return;
                if (toItem.file == null || !toItem.file.isDirectory())
                    return;
                // Dropping an item on its own row does nothing.
                if (from == to) {
                    // dropped onto itself
                } else {
                    ArrayList<String> selectedFiles = getSelectedPaths();
                    if (!selectedFiles.contains(fromItem.path))
                        selectedFiles.add(fromItem.path);
                    if (selectedFiles.size() == 0) {
                        return;
                    }
                    for (int i = 0; i < selectedFiles.size(); i++) {
                        String fileName = selectedFiles.get(i);
                        // Checking every path before building the message means one bad entry
                        // cancels the whole drop.
                        if (FileUtil.isChildOrParentRelation(toItem.file.getAbsolutePath(), fileName)) {
                            ToastUtil.show(FileBrowserActivity.this, getString(R.string.msg_paste_otherfolder), Toast.LENGTH_SHORT);
                            return;
                        }
                    }
                    // list at most 40 names in the confirmation message
                    int count = 0;
                    StringBuilder msg = new StringBuilder();
                    // For example, with 45 selected paths only the first 40 names are listed, each
                    // on its own line, and then the "...more..." line is added.
                    for (int i = 0; i < selectedFiles.size(); i++) {
                        if (count >= 40) {
                            break;
                        }
                        String fileName = selectedFiles.get(i);
                        if (i > 0) {
                            msg.append("\n");
                        }
                        // Only the last path segment is shown; "/sdcard/a/b.txt" becomes "b.txt".
                        // A separator at index 0 is not stripped.
                        int n = fileName.lastIndexOf(File.separator);

                        if (n > 0) {
                            fileName = fileName.substring(n + 1);
                        }
                        msg.append("\u00B7 " + fileName);
                        count++;
                    }
                    if (selectedFiles.size() > 40) {
                        msg.append("\n" + "...more...");
                    }
                    CmdDndDialog.show(FileBrowserActivity.this, getString(R.string.drag_drop_job), msg.toString(), toItem.file.getAbsolutePath(), new CopyMoveCallback(FileBrowserActivity.this, toItem.file.getAbsolutePath(), selectedFiles));
                }
            }
        }
    }

    public void setTabBarVisible(boolean v) {
        ScrollableTabActivity tabact = getScrollMain();
        if (tabact != null) {
            tabact.showTabBar(v);
        }
    }

    /**
     * Counts items whose loading flag is set. If exactly one is flagged, it goes to
     * showFileDetail. If two or more are flagged, the scan stops early and the whole adapter list
     * goes to DetailFileListTask. If none is flagged, the whole list also goes to
     * DetailFileListTask.
     */
    public void showSelectedFileDetails() {
        ArrayList<FileItem> selectedDatas = null;
        FileItem item = null;

        if (viewMode == 0) {
            if (listAdapter != null) {
                selectedDatas = listAdapter.items;
            }
        } else {
            if (gridAdapter != null) {
                selectedDatas = gridAdapter.items;
            }
        }

        if (selectedDatas != null && selectedDatas.size() > 0) {
            int count = 0;
            for (FileItem fd : selectedDatas) {
                if (fd.loading) {
                    count++;
                    if (count > 1) {
                        item = null;
                        break;
                    }
                    item = fd;
                }
            }
            if (item != null) {
                showFileDetail(item);
            } else {
                if (detailFileListTask != null) {
                    detailFileListTask.stopTask();
                }
                detailFileListTask = new DetailFileListTask(this, selectedDatas);
                detailFileListTask.startTask(new Void[]{null});
            }
        }
    }

    /**
     * Maps a ViewSpec to a FileSorter by vp.kind. Only kind 32 keeps vp.recursive; kinds 33 to 35
     * force it false. Kind 35 also forces showFiles true. Kind 36 builds a kind-32 sorter with
     * files, folders and hidden items all forced on. Any other kind returns null.
     */
    public FileSorter toFileItem(ViewSpec vp) {
        FileSorter result = null;
        switch (vp.kind) {
            case 32:
                result = FileSorter.create(32, vp.showFiles, vp.showFolders, vp.showHidden, vp.recursive, vp.sortOrder, vp.sortAscending, vp.nameFilter);
                break;
            case 33:
                result = FileSorter.create(33, vp.showFiles, vp.showFolders, vp.showHidden, false, vp.sortOrder, vp.sortAscending, vp.nameFilter);
                break;
            case 34:
                result = FileSorter.create(34, vp.showFiles, vp.showFolders, vp.showHidden, false, vp.sortOrder, vp.sortAscending, vp.nameFilter);
                break;
            case 35:
                result = FileSorter.create(35, true, vp.showFolders, vp.showHidden, false, vp.sortOrder, vp.sortAscending, vp.nameFilter);
                break;
            case 36:
                result = FileSorter.create(32, true, true, true, false, vp.sortOrder, vp.sortAscending, vp.nameFilter);
                break;
        }
        return result;
    }

    /**
     * Builds the menu fresh on every call, so its entries follow the current state. The select-all
     * entry uses id 52 with either the select or the deselect label, depending on
     * allItemsSelected. Image resize appears only when hasSelectedImage is true. The
     * hidden-cabinet entry appears only when the current folder's path starts with the external
     * storage root.
     */
    public void showContextMenu() {
        if (ActivityUtil.isActivityDestroyed(this)) {
            return;
        }

        ArrayList<ContextMenuItem> menus;

        // Runs before contextMenu is used below.
        prepareContextMenu();

        menus = new ArrayList<ContextMenuItem>();
        menus.add(new ContextMenuItem(getString(R.string.popup_menitem_copy), 48, null, null));
        menus.add(new ContextMenuItem(getString(R.string.popup_menitem_move), 49, null, null));
        menus.add(new ContextMenuItem(getString(R.string.popup_menitem_delete), 51, null, null));
        menus.add(new ContextMenuItem(getString(R.string.popup_menitem_createzip), 53, null, null));
        if (allItemsSelected) {
            menus.add(new ContextMenuItem(getString(R.string.popup_menitem_deselectall), 52, null, null));
        } else {
            menus.add(new ContextMenuItem(getString(R.string.popup_menitem_selectall), 52, null, null));
        }

        menus.add(new ContextMenuItem(getString(R.string.popup_menitem_selectcondition), 55, null, null));
        menus.add(new ContextMenuItem(getString(R.string.popup_menitem_batchfilerename), 54, null, null));
        menus.add(new ContextMenuItem(getString(R.string.popup_menitem_batchfilerename2), 58, null, null));
        menus.add(new ContextMenuItem(getString(R.string.popup_menitem_batchunzip), 56, null, null));
        menus.add(new ContextMenuItem(getString(R.string.popup_menitem_rename), 57, null, null));
        menus.add(new ContextMenuItem(getString(R.string.popup_menitem_sendto), 61, null, null));
        menus.add(new ContextMenuItem(getString(R.string.popup_menitem_sendto_all), 60, null, null));
        menus.add(new ContextMenuItem(getString(R.string.popup_menitem_detail), 59, null, null));
        if (hasSelectedImage()) {
            menus.add(new ContextMenuItem(getString(R.string.popup_menitem_imgresize), 31, null, null));
        }
        if (currentFolder != null && currentFolder.getAbsolutePath().startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())) {
            menus.add(new ContextMenuItem(getString(R.string.to_hidden_cabinet), 62, null, null));
        }

        contextMenu.setTitleVisible(false);
        contextMenu.setMenuItems(menus);
        contextMenu.setSelectedItem(null);
        contextMenu.updateLayout();

        // If showing fails, the dialog is released and the field is nulled so a broken instance is
        // not kept.
        try {
            contextMenu.show();
        } catch (Exception e) {
            LogUtil.e(e);
            if (contextMenu != null) {
                try {
                    contextMenu.release();
                } catch (Exception e1) {
                    LogUtil.e(e1);
                }
                contextMenu = null;
            }
        }
    }

    /**
     * Collects the paths of flagged, non-directory items in itemCount category 16, in adapter
     * order. The tapped item is appended if it is not a directory and not already listed. Its
     * category is not checked. The list goes to ImagePreViewActivity through its static
     * pendingPaths, which is cleared first, so the activity must read it before another call
     * replaces it.
     */
    public void openImagePreview(FileItem currentItem) {
        ArrayList<String> imgpath = new ArrayList<String>();
        // the upper 4 bits of the item type hold the category, 16 being images
        if (viewMode == 0) {
            if (listAdapter != null) {
                for (FileItem temp : (ArrayList<FileItem>) listAdapter.items) {
                    if (temp.loading) {
                        if (!temp.file.isDirectory() && (temp.itemCount & 0xF0) == 16) {
                            imgpath.add(temp.path);
                        }
                    }
                }
            }
        } else {
            if (gridAdapter != null) {
                for (FileItem temp : (ArrayList<FileItem>) gridAdapter.items) {
                    if (temp.loading) {
                        if (!temp.file.isDirectory() && (temp.itemCount & 0xF0) == 16) {
                            imgpath.add(temp.path);
                        }
                    }
                }
            }
        }

        if (currentItem != null && !currentItem.file.isDirectory()) {
            if (!imgpath.contains(currentItem.path)) {
                imgpath.add(currentItem.path);
            }
        }
        // A single path still opens the preview; the toast only adds a hint.
        if (imgpath.size() == 1) {
            ToastUtil.show(FileBrowserActivity.this, R.string.msg_support_multiple_image_resizer, Toast.LENGTH_LONG);
        }
        if (imgpath.size() > 0) {
            ImagePreViewActivity.pendingPaths.clear();
            ImagePreViewActivity.pendingPaths.addAll(imgpath);

            Intent intent = new Intent(FileBrowserActivity.this, ImagePreViewActivity.class);
            intent.putExtra("hasImagePash", true);

            startActivity(intent);
        }
    }

    // touch navigating and multi-selection(checking)
    protected void handleItemClick(ListView parent, View view, int pos, long id) {
        // Every click cancels a pending back press.
        backPressPending = false;
        try {
            FileItem item = null;
            if (viewMode == 0) {
                // Clicks arrive as view positions and are converted to adapter positions before
                // lookup. The conversion depends on viewMode.
                pos = listView.toAdapterPosition(pos);
                item = (FileItem) listAdapter.getItem(pos);
            } else {
                pos = gridView.toAdapterPosition(pos);
                item = (FileItem) gridAdapter.getItem(pos);
            }
            if (item == null) {
                return;
            }
            File f = item.file;
            if (!f.exists()) {
                LogUtil.w("FileBrowserActivity", "Click on non-existing file " + f);
                return;
            }
            // In multi-select mode, a ".." entry at depth 2 still navigates up. Any other existing
            // file or folder only has its loading flag flipped, and the count display and adapter
            // are refreshed.
            if (multiSelectMode) {
                if (item.depth == 2 && item.rawName.equals("..")) {
                    LogUtil.v("FileBrowserActivity", "Proceeding to " + f);
                    restoreParentScroll();
                    navigateTo(f, currentFolder, false, true);
                    return;
                }
                if (f.isFile() || f.isDirectory()) {
                    item.loading = !item.loading;
                    updateCountDisplay();
                    if (viewMode == 0) {
                        listAdapter.notifyDataSetChanged();
                    } else {
                        gridAdapter.notifyDataSetChanged();
                    }
                }
                return;
            }
            // Outside multi-select, clearList(false) runs before navigation, before returning a
            // file for a content request and before opening a file.
            if (viewMode == 0) {
                if (listAdapter != null) {
                    listAdapter.clearList(false);
                }
            } else {
                if (gridAdapter != null) {
                    gridAdapter.clearList(false);
                }
            }
            // Depth 2 marks a folder entry. Going up with ".." restores the parent's scroll and
            // navigates with backstack true. Going into a child pushes the current scroll state
            // and navigates with backstack false.
            if (item.depth == 2) {
                LogUtil.v("FileBrowserActivity", "Proceeding to " + f);
                saveScrollState();
                boolean backstack = true;
                if (item.rawName.equals("..")) {
                    restoreParentScroll();
                } else {
                    pushScrollState();
                    backstack = false;
                }
                navigateTo(f, currentFolder, false, backstack);
                return;
            }
            if (getContentMode) {
                ScrollMain main = getScrollMain();
                if (main != null) {
                    main.selectFileForResult(f);
                }
                return;
            }

            // ignore clicks that follow each other within a second
            long cur = System.currentTimeMillis();
            // For example, an accepted click at 5000 ms followed by one at 5600 ms gives a 600 ms
            // gap, so the second is dropped and lastClickTime stays 5000.
            if (cur - lastClickTime < 1000) {
                return;
            }

            lastClickTime = cur;
            if (f instanceof OtgFile) {
                FileBrowserActivity.this.openOtgFile(item, (OtgFile) f);
            } else {
                ImageView thumb = null;
                // A thumbnail is passed for the open transition only for category 16 items, when
                // showImageTransition is on and the holder's icon is visible. Both grid and list
                // holders are handled.
                if ((item.itemCount & 0xF0) == 16 && AppSettings.getInstance().showImageTransition) {
                    if (view.getTag() instanceof GridItemHolder) {
                        GridItemHolder ih = (GridItemHolder) view.getTag();
                        if (ih.iconView != null && ih.iconView.getVisibility() == View.VISIBLE) {
                            thumb = ih.iconView;
                        }
                    } else if (view.getTag() instanceof ItemViewHolder) {
                        ItemViewHolder ih = (ItemViewHolder) view.getTag();
                        if (ih.iconView != null && ih.iconView.getVisibility() == View.VISIBLE) {
                            thumb = ih.iconView;
                        }
                    }
                }
                FileBrowserActivity.this.openFile(item, f, thumb);
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    /**
     * For OTG files, categories 48 and 64 reuse an earlier copy on SD storage when it exists and
     * matches the source length, which must be over zero. Otherwise they go to openOtgMedia.
     * Category 16 opens the internal image viewer directly. Category 80, which openFile unzips,
     * shows an error instead. Every other type is run through MarshMallowOtgFileExecTask, and the
     * resulting local path is opened.
     */
    protected void openOtgFile(FileItem item, OtgFile f) {
        int itemCon = item.itemCount;
        if ((itemCon & 0xF0) != 48 && (itemCon & 0xF0) != 64) {
            if ((itemCon & 0xF0) == 16) {
                this.isRefreshing = false;
                Util.startInternalImgViewer(FileBrowserActivity.this, f, savedSortOption, false);
                return;
            }
            if ((itemCon & 0xF0) == 80) {
                DialogHelper.showMessage(this, com.dalvero.myedit.R.string.app_name, R.string.error_extract_file_write_error_on_otg_marshmallow, null);
                return;
            }

            MarshMallowOtgFileExecTask.start(FileBrowserActivity.this, f, new PairCallback() {
                @Override
                public void onResult(Object result, Object path) {
                    handleResult((Boolean) result, (String) path);
                }

                public void handleResult(Boolean copied, String path) {
                    // The local copy is opened only when the task reports true; null or false does
                    // nothing.
                    if (copied != null && copied) {
                        File outputF = new File(path);
                        FileBrowserActivity.this.openLocalFile(item, outputF);
                    }
                }
            });
            return;
        }

        String path = f.getCopyedFilePathOnSD();
        File outputF = new File(path);
        if (outputF.exists() && f.length() > 0 && f.length() == outputF.length()) {
            // 이미 다 추출되었으면 출력된 파일 오픈
            openLocalFile(item, outputF);
            return;
        }
        openOtgMedia(item, f);
    }

    /**
     * Opens through openFile with no thumbnail, so there is no image transition.
     */
    protected void openLocalFile(FileItem item, File outputFile) {
        openFile(item, outputFile, null);
    }

	/**
	 * Long-press handler on the adapter item under the given position; ".." entries and missing
	 * files are ignored.
	 */
	@Override
	public void onPageSelected(int pos) {
		FileItem item = null;
		if (viewMode == 0) {
			pos = listView.toAdapterPosition(pos);
			item = (FileItem) listAdapter.getItem(pos);
		} else {
			pos = gridView.toAdapterPosition(pos);
			item = (FileItem) gridAdapter.getItem(pos);
		}
		if (item == null) {
			return;
		}
		if (item.rawName.equals("..")) {
			return;
		}
		File f = item.file;
		if (!f.exists()) {
			LogUtil.w("FileBrowserActivity", "Click on non-existing file " + f);
			return;
		}
		// While the fb_show_longpress_popup preference is false, each press first shows a
		// FileModeDialog. Its Boolean answer is stored inverted in isSortEnabled, and that value
		// also decides later presses once the preference is true.
		if (!PrefUtil.getBoolean(this, "fb_show_longpress_popup")) {
			final FileItem pressed = item;
			FileModeDialog fileModeDialog = new FileModeDialog();
			fileModeDialog.show(this, getString(R.string.search_select), new FileCaptureCallback() {

				@Override
				public void onResult(Object result) {
					// The answer is applied only if the activity is still alive when the dialog
					// returns.
					if (ActivityUtil.isAlive(FileBrowserActivity.this)) {
						isSortEnabled = !(Boolean) result;
						// When isSortEnabled is true, the item goes to the bottom menu bar and
						// dispatchTabAction(13) is called if not in multi-select mode. Otherwise
						// handleLongClickSelect handles it.
						if (isSortEnabled) {
							bottomMenuBar.setLongClickedItem(pressed);
							if (!multiSelectMode) {
								dispatchTabAction(13);
							}
						} else {
							handleLongClickSelect(pressed);
						}
					}
				}
			});
			return;
		}
		if (isSortEnabled) {
			bottomMenuBar.setLongClickedItem(item);
			if (!multiSelectMode) {
				dispatchTabAction(13);
			}
		} else {
			handleLongClickSelect(item);
		}
	}

	/**
	 * Picks a handler from itemCount. Exact codes 32, 96, 97, 33, 35, 36, 113, 128 and 144 are
	 * matched alongside the upper-four-bit categories 16, 48, 64, 80 and 96. Because the 96 and 97
	 * test comes before the category-96 test, those two go to the text viewer. Other category-96
	 * codes, such as 100 (100 & 0xF0 = 96), go to the external viewer. Several branches check
	 * isRefreshing, clear it, and then use an internal viewer or openAs instead of the usual one.
	 */
	protected void openFile(FileItem fileItem, File f, View thumb) {
		int itemCon = fileItem.itemCount;

		if (itemCon == 32) {
			Util.startSwfViewer(FileBrowserActivity.this, f, true);
		} else if ((itemCon & 0xF0) == 16) {
			if (isRefreshing) {
				this.isRefreshing = false;
				Util.startInternalImgViewer(FileBrowserActivity.this, f, savedSortOption, false);
			} else {
				Util.startImgViewer(getScrollMain(), f, savedSortOption, true, thumb);
			}
		} else if ((itemCon & 0xF0) == 48) {
			Util.startAudio(this, f, true);
		} else if ((itemCon & 0xF0) == 64) {
			Util.startVideo(this, f, true);
		} else if ((itemCon & 0xF0) == 80 || itemCon == 128) {
			unzipItem(fileItem);
		} else if (itemCon == 96 || itemCon == 97) {
			if (isRefreshing) {
				this.isRefreshing = false;
				Util.startInternalTxtViewer(this, f, false);
			} else {
				Util.startTxtViewer(FileBrowserActivity.this, f, true);
			}
		} else if ((itemCon & 0xF0) == 96) {
			if (isRefreshing) {
				this.isRefreshing = false;
			} else {
				Util.startExternalTxtViewer(this, f, itemCon, true);
			}
		} else if (itemCon == 33) {
			Util.startPdfViewer(this, f, true);
		} else if (itemCon == 35) {
			try {
				// installing is blocked while another app draws over this window
				if (lastTouchEvent != null) {
					// The toast only warns; the install still starts below.
					if ((lastTouchEvent.getFlags() & MotionEvent.FLAG_WINDOW_IS_OBSCURED) != 0) {
						ToastUtil.show(this, R.string.msg_clicking_install_not_work_when_using_screenfilter, Toast.LENGTH_LONG);
					}
					lastTouchEvent = null;
				}
			} catch (Exception e) {
				LogUtil.e(e);
			}

			Util.startApk(FileBrowserActivity.this, f, false);
		} else if (itemCon == 36) {
			if (isRefreshing) {
				this.isRefreshing = false;
				Util.startInternalTxtViewer(this, f, false);
			} else {
				Util.startHtmlViewer(this, f, false);
			}
		} else if (itemCon == 113) {
			// split archive: offer to join when the next part exists
			String name = f.getName();
			// Looks for the part after the tapped one by replacing the last extension with 002;
			// "movie.avi.001" gives "movie.avi.002". If both are regular files a join dialog is
			// offered; otherwise the file opens like an unknown type.
			String ext = "002";
			String nextName = "";
			int n = name.lastIndexOf('.');
			if (n > 0) {
				nextName = name.substring(0, n);
				nextName += "." + ext;
			}
			File f2 = new File(f.getParentFile(), nextName);
			if (f.exists() && f.isFile() && f2.exists() && f2.isFile()) {
				FileJoinDialog dlg = new FileJoinDialog(this, f, new PairCallback() {

					@Override
					public void onResult(Object result, Object val) {
						handleResult((Boolean) result, (File) val);
					}

					// A true result with a file makes that file's name the currentPath.
					// updateTabState and onMediaUnmounted run for any result, as long as the
					// returned value is a file.
					public void handleResult(Boolean result, File val) {
						try {
							if (val != null && val.isFile()) {
								if (result != null && result) {
									currentPath = val.getName();
								}
								updateTabState();
								onMediaUnmounted();
							}
						} catch (Exception e) {
							LogUtil.e(e);
						}
					}

				});
				dlg.show();
			} else {
				if (isRefreshing) {
					this.isRefreshing = false;
					openAs(fileItem);
				} else {
					Util.startRelativeViewer(this, f, false);
				}
			}
		} else if (itemCon == 144) {
			// Only one ExeFileExecuteTask is kept; a new tap stops the previous one.
			if (exeFileExecuteTask != null)
				exeFileExecuteTask.stopTask();
			exeFileExecuteTask = new ExeFileExecuteTask(this, fileItem);
			exeFileExecuteTask.startTask(new Void[]{null});
		} else {
            // Files that Util.isSupportedCodeFile accepts from parentPath open in the relative
            // viewer with true. When checkCodeEncoding is on, they go through checkEncoding
            // instead. Other unmatched types open in the relative viewer with false, or through
            // openByMediaType when isRefreshing is set.
            if (Util.isSupportedCodeFile(fileItem.parentPath)) {
                if (!AppSettings.getInstance().checkCodeEncoding) {
                    if (isRefreshing) {
                        this.isRefreshing = false;
                        openAs(fileItem);
                    } else {
                        Util.startRelativeViewer(this, f, true);
                    }
                } else {
                    checkEncoding(f);
                }
            } else {
                if (isRefreshing) {
                    this.isRefreshing = false;
                    openByMediaType(fileItem, true);
                } else {
                    Util.startRelativeViewer(this, f, false);
                }
            }
		}
	}

}
