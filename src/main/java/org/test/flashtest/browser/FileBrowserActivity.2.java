/*
 * Runs a file-browser screen that turns shortcut, bookmark and folder-search choices into folder
 * changes. Each entry point resolves a target directory and sets the browseRoot field: the
 * external storage directory when the target lies under it, otherwise "/". It then calls
 * openFolder, which hands the target to navigateTo with a null root. navigateTo cancels pending
 * filtering, clears the filter text and notifies the scroll main, or dispatches a tab action in
 * multi-select mode. It then stops the old adapter and installs a fresh list or grid adapter for
 * currentFolder, depending on viewMode. Copy and move results return through static helpers that
 * either toast or start a progress job on selectedFiles into currentFolder.
 */
package org.test.flashtest.browser;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.util.Pair;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import app.filelist.GridScrollListener;
import app.filelist.FileItem;
import org.dalvero.zipperplus7.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.browser.copy.FileBrowserShortCutAdapter;
import org.test.flashtest.browser.copy.FolderSearchAutoCompleteAdapter;
import org.test.flashtest.browser.copy.FolderSearchAutoCompleteTextView;
import org.test.flashtest.browser.copy.ShortCutAdapter;
import org.test.flashtest.browser.copy.ShortCutItem;
import org.test.flashtest.browser.copy.ShortCutItem.ShortCutType;
import org.test.flashtest.browser.dialog.BookMarkDialog;
import org.test.flashtest.browser.dialog.CmdProgressDialog2;
import org.test.flashtest.browser.dialog.ContextMenuDialog;
import org.test.flashtest.browser.filebrowser.FilterOfListContentAscTask;
import org.test.flashtest.browser.filebrowser.FolderAdapter;
import org.test.flashtest.browser.filebrowser.FolderGridAdapter;
import org.test.flashtest.browser.filebrowser.FolderListAdapter;
import org.test.flashtest.browser.task.EncodingCheckerTask;
import org.test.flashtest.customview.HeaderGridView;
import org.test.flashtest.customview.MyHeaderListView;
import org.test.flashtest.tab.ScrollableTabActivity;
import org.test.flashtest.util.AbcEditTextUtil;
import org.test.flashtest.util.FileThumbNail;
import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.KeyboardUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ScreenUtil;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.otg.OTGFileUtils;
import org.test.flashtest.util.otg.OtgFile;
import org.test.flashtest.util.view.SafeClickListener;

import app.ui.dialog.ContextMenuItem;
import app.ui.dialog.DialogHelper;
import app.ui.dialog.PathPromptDialog;
import settings.AppSettings;
import helper.ActivityHelper;
import prefs.PrefUtil;
import callback.ResultCallback;
import jobs.CancellableJob;
import imageopts.ImageLoaders;
import imageload.DisplayOptions;
import imageload.ImageLoader;

public class FileBrowserActivity extends ScrollKeepActivity implements View.OnClickListener, SafeClickListener.OnSafeClick, GridScrollListener, SwipeRefreshLayout.OnRefreshListener
	{
	/**
	 * Rebuilt by buildShortCutList as the first external directory that is not internal storage,
	 * or null. setupFolderSearch reads it as a second search root, so the shortcut list must be
	 * built before the search is set up.
	 */
	private File externalStorageDir = null;

	/**
	 * When true, containsFolder scans the adapter, and navigateTo dispatches tab action 13 instead
	 * of calling onFolderChanged.
	 */
	public boolean multiSelectMode = false;
	/**
	 * Reset to false on every navigation.
	 */
	private boolean allItemsSelected = false;

	public DisplayOptions displayOptions;
	public DisplayOptions primaryIconLoader;
	public DisplayOptions secondaryIconLoader;

	public File browseRoot;
	/**
	 * Assigned only in navigateTo. It is the destination for copy and move jobs and decides
	 * whether the hidden-cabinet menu entry appears.
	 */
	public File currentFolder;

	/**
	 * Cleared on every navigation.
	 */
	private boolean backPressPending;

	private Spinner shortCutSpinner;
	private ShortCutAdapter shortCutAdapter;

	private ImageView leftArrowIcon;

	private ProgressBar folderSearchProgress;
	private FolderSearchAutoCompleteTextView folderSearchEditText;

	private BroadcastReceiver broadcastReceiver;

	/**
	 * Passed as the source list to the copy and move progress jobs.
	 */
	ArrayList selectedFiles;

	public FolderListAdapter listAdapter;
	public FolderGridAdapter gridAdapter;

	private EditText searchInput;
	/**
	 * Checked by navigateTo and cleared by cancelFilterTask.
	 */
	private AtomicBoolean isSearchPending;
	/**
	 * Lazily set to 20 dp in pixels and used as a scroll margin. At density 2.0 it becomes 40.
	 */
	private int loadCounter;

	private FilterOfListContentAscTask filterTask;
	/**
	 * navigateTo calls length() on it, so it must be non-null before the first navigation.
	 */
	private String filterText;

	/**
	 * Posted on searchInput and removed again by cancelFilterTask.
	 */
	private Runnable filterRunnable;

	private CancellableJob runningJob;
	private EncodingCheckerTask encodingCheckerTask;

	private ContextMenuDialog contextMenu;

	public FileThumbNail thumbNail;

	public boolean isHiddenShown = false;

	public ImageLoader controller;

	/**
	 * Written from an executor thread in the bookmark callback.
	 */
	int imageCount;

	private void hideKeyboard() {
		ActivityHelper.hideKeyboard(this);
	}

	/**
	 * Always logs the error, but shows a toast only when the message is non-null.
	 */
	public static void showErrorToast(FileBrowserActivity activity, Throwable error) {
		LogUtil.e(error);
		if (error.getMessage() != null)
			ToastUtil.show(activity, error.getMessage(), Toast.LENGTH_SHORT);
	}

	/**
	 * Nulls the field after stopping, so a second call does nothing.
	 */
	private void stopEncodingCheck() {
		if (encodingCheckerTask != null) {
			encodingCheckerTask.stopTask();
			encodingCheckerTask = null;
		}
	}

	/**
	 * pair.first is the folder to open and pair.second the browse root, and each is skipped when
	 * null. changeFolder runs before the root is assigned, so the folder change still sees the old
	 * browseRoot.
	 */
	public static void applyNavigation(FileBrowserActivity fragment, Pair pair) {
		File target = (File) pair.first;
		File root = (File) pair.second;
		if (target != null) {
			fragment.changeFolder(target, false);
		}
		if (root != null) {
			fragment.browseRoot = root;
		}
	}

	/**
	 * Removes the posted runnable before stopping the task, so a queued filter cannot start after
	 * the cancel. The pending flag is cleared even when no task exists.
	 */
	private synchronized void cancelFilterTask() {
		searchInput.removeCallbacks(filterRunnable);
		if (filterTask != null) {
			filterTask.stopTask();
			filterTask = null;
		}
		isSearchPending.set(false);
	}

	/**
	 * A true argument only toasts. False starts a progress job with code 2 and the move title,
	 * moving selectedFiles into currentFolder.
	 */
	public static void handleMoveResult(FileBrowserActivity fragment, Boolean isInsideFolder) {
		if (isInsideFolder) {
			ToastUtil.show(fragment, fragment.getString(R.string.msg_paste_otherfolder), Toast.LENGTH_SHORT);
		} else {
			CmdProgressDialog2.startJob(fragment, 2, fragment.getString(R.string.move_job), fragment.currentFolder.getAbsolutePath(), fragment.selectedFiles, new MoveJobCallback(fragment));
		}
	}

	/**
	 * The field is nulled even when unregistering throws, so a later call does not try again.
	 */
	private void unregisterUsbReceiver() {
		if (broadcastReceiver != null) {
			try {
				unregisterReceiver(broadcastReceiver);
			} catch (Exception e) {
				LogUtil.e("FileBrowserActivity", "Error unregistering UsbStateReceiver", e);
			}
			broadcastReceiver = null;
		}
	}

	public static void logError(Throwable error) {
		LogUtil.e(error);
	}

	/**
	 * Same shape as handleMoveResult, but uses job code 1, the copy title and CopyJobCallback.
	 */
	public static void handleCopyResult(FileBrowserActivity fragment, Boolean isInsideFolder) {
		if (isInsideFolder) {
			ToastUtil.show(fragment, fragment.getString(R.string.msg_paste_otherfolder), Toast.LENGTH_SHORT);
		} else {
			CmdProgressDialog2.startJob(fragment, 1, fragment.getString(R.string.copy_job), fragment.currentFolder.getAbsolutePath(), fragment.selectedFiles, new CopyJobCallback(fragment));
		}
	}

	/**
	 * A null or empty result counts images on the executor and, if the count is zero, calls
	 * toggleFilterBar(false, 1) back on the UI thread. Otherwise params[0] must name an existing
	 * directory. For example, "/storage/emulated/0/DCIM" under external storage
	 * "/storage/emulated/0" gets that directory as its root, while "/system" gets "/".
	 */
	private void showBookmarkDialog() {
		BookMarkDialog.showDialog(this, getString(R.string.title_bookmark), new ResultCallback() {
			@Override
			public void run(Object result) {
				String[] params = (String[]) result;

				if (params == null || params.length < 1) {
					ImageViewerApp.getExecutor().execute(new Runnable() {
						@Override
						public void run() {
							// The database count runs off the UI thread; only the toggle is posted
							// back through runOnUiThread.
							imageCount = ImageViewerApp.getInstance().getDbHelper().getCount();
							if (imageCount == 0) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										toggleFilterBar(false, 1);
									}
								});
							}
						}
					});
					return;
				}

				File goDir = new File(params[0]);
				if (!goDir.exists() || !goDir.isDirectory()) {
					ToastUtil.show(FileBrowserActivity.this, R.string.msg_noexist_folder_noarg, Toast.LENGTH_SHORT);
					return;
				}
				// The scroll stack is cleared before the jump, so back navigation does not return
				// into the previous tree.
				scrollStack.clear();
				if (goDir.getAbsolutePath().startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())) {
					browseRoot = Environment.getExternalStorageDirectory();
				} else {
					browseRoot = new File("/");
				}
				openFolder(goDir, false);
			}
		});
	}

	public static void showErrorToastAlt(FileBrowserActivity activity, Throwable error) {
		LogUtil.e(error);
		if (error.getMessage() != null)
			ToastUtil.show(activity, error.getMessage(), Toast.LENGTH_SHORT);
	}

	private void showPathPrompt(final String action, final String filename) {
		PathPromptDialog dlg = new PathPromptDialog();
		// The callback receives both the action and the filename, so the result can be applied to
		// them later.
		dlg.open(this, filename, new PathPromptCallback(this, action, filename));
	}

	/**
	 * Scrolls the grid so its first visible child ends up half a margin below its current top.
	 * With a child top of -100 and loadCounter 40, offset is -100 - 20 = -120, passed to
	 * smoothScrollBy over 300 ms.
	 */
	private void reloadFileList() {
		if (loadCounter == 0) {
			loadCounter = (int) ScreenUtil.convertDpToPixel(this, 20.0F);
		}

		try {
			Rect r = new Rect();
			gridView.getChildAt(0).getHitRect(r);
			int offset = r.top - loadCounter / 2;
			gridView.smoothScrollBy(offset, 300);
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}

	/**
	 * Builds the entries in a fixed order: internal storage, at most one external storage, "Root",
	 * every OTG directory, then a search entry with an empty path. flag is forwarded to each icon
	 * helper, and setupShortCuts passes 2 when hidden files are shown, else 0.
	 */
	private ArrayList buildShortCutList(int flag) {
		externalStorageDir = null;
		java.util.ArrayList<ShortCutItem> list = new java.util.ArrayList<ShortCutItem>();
		File internalStorage = Environment.getExternalStorageDirectory();
		ShortCutItem item = new ShortCutItem(ShortCutType.INNER_STORAGE, internalStorage.getName(), internalStorage.getAbsolutePath(),  DialogHelper.innerStorageIcon(flag));
		list.add(item);

		if (AppSettings.externalDirs.size() > 0) {
			// Iterates over a copy of the settings list rather than the list itself.
			ArrayList<File> f2 = new java.util.ArrayList<File>(AppSettings.externalDirs);
			for (File file : f2) {
				// Skips any external entry that resolves to the internal storage directory.
				if (!FileUtil.isEqualsFile(file, internalStorage)) {
					if (file.isDirectory()) {
						item = new ShortCutItem(ShortCutType.EXTERNAL_STORAGE, file.getName(), file.getAbsolutePath(),  DialogHelper.externalStorageIcon(flag));
						list.add(item);
						externalStorageDir = new File(file.getAbsolutePath());
						// Only the first qualifying external directory is listed and remembered.
						break;
					}
				}
			}
		}

		/* add root item */
		File root = new File("/");
		item = new ShortCutItem(ShortCutType.SYSTEM_ROOT, "Root", root.getAbsolutePath(),  DialogHelper.rootIcon(flag));
		list.add(item);

		for (File file : new ArrayList<File>(AppSettings.otgDirs)) {
			if (file.isDirectory()) {
				file.canRead();
			}
			// OTG entries are added whether or not they are currently directories.
			item = new ShortCutItem(ShortCutType.OTG_STORAGE, file.getName(), file.getAbsolutePath(),  DialogHelper.otgIcon(flag));
			list.add(item);
		}

		/* search folder item */
		item = new ShortCutItem(ShortCutType.SEARCH_FOLDER, getString(com.dalvero.myedit.R.string.search), "",  DialogHelper.searchIcon(flag));
		list.add(item);

		return list;
	}

	/**
	 * Returns false outside multi-select mode. Otherwise it scans the adapter for the active
	 * viewMode and returns true at the first item whose masked itemCount equals 0x10. For example,
	 * 0x1A masks to 0x10 and matches, while 0x23 masks to 0x20 and does not.
	 */
	private boolean containsFolder() {
		if (multiSelectMode) {
			if (viewMode == 0) {
				FolderAdapter adapter = listAdapter;
				if (adapter != null) {
					ArrayList<FileItem> items = (ArrayList<FileItem>) adapter.items;
					for (FileItem item : items) {
						// upper nibble holds the type group
						int type = (item.itemCount & 0x000000f0);
						if (type == 0x00000010) {
							return true;
						}
					}
				}
			} else {
				FolderAdapter adapter = gridAdapter;
				if (adapter != null) {
					ArrayList<FileItem> items = (ArrayList<FileItem>) adapter.items;
					for (FileItem item : items) {
						int type = (item.itemCount & 0x000000f0);
						if (type == 0x00000010) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Exceptions from cancel are logged. If cancel throws, the field keeps the job.
	 */
	private void cancelRunningJob() {
		try {
			if (runningJob != null) {
				runningJob.cancel();
				runningJob = null;
			}
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}

	/**
	 * The null check on displayOptions guards all three fields, so they are built together once.
	 */
	private void initDisplayOptions() {
		if (displayOptions == null) {
			displayOptions = new DisplayOptions.Builder()
					.cacheInMemory()
					.cacheOnDisk()
					.considerExifParams(true).build();
			primaryIconLoader = ImageLoaders.primaryOptions();
			secondaryIconLoader = ImageLoaders.secondaryOptions();
		}
	}

	/**
	 * Shows the context menu for the given item.
	 * 
	 * @param item
	 */
	private void handleLongClickSelect(FileItem item) {
		// Menu entries depend on readability, on depth (1 and 2 get different groups) and on
		// itemCount bit patterns.
		dismissPopups();

		ArrayList<ContextMenuItem> items = new ArrayList<ContextMenuItem>();
		items.add(new ContextMenuItem(getString(R.string.menu_item_multisel), 92, (BitmapDrawable) ContextCompat.getDrawable(this, R.drawable.ic_select_mode), null));
		items.add(new ContextMenuItem(getString(R.string.popup_menitem_copy), 16, null, null));
		items.add(new ContextMenuItem(getString(R.string.popup_menitem_move), 17, null, null));
		if (item.file.canRead()) {
			items.add(new ContextMenuItem(getString(R.string.popup_menitem_delete), 19, null, null));
			items.add(new ContextMenuItem(getString(R.string.popup_menitem_rename), 20, null, null));
		}
		items.add(new ContextMenuItem(getString(R.string.popup_menitem_detail), 21, null, null));
		if (item.depth == 1) {
			items.add(new ContextMenuItem(getString(R.string.popup_menitem_openas), 22, null, null));
			items.add(new ContextMenuItem(getString(R.string.popup_menitem_sendto), 23, null, null));
			items.add(new ContextMenuItem(getString(R.string.popup_menitem_sendto_all), 80, null, null));
		}
		items.add(new ContextMenuItem(getString(R.string.popup_menitem_createzip), 24, null, null));
		// Extract is offered when the masked bits are 0x50 or 0x80, or when itemCount is exactly
		// 0x23. For example, 0x57 passes this test but none of the exact values below, so it gets
		// extract only.
		if ((item.itemCount & 0x000000F0) == 0x00000050 || (item.itemCount & 0x000000F0) == 0x00000080 || item.itemCount == 0x00000023) {
			items.add(new ContextMenuItem(getString(R.string.popup_menitem_extractzip), 25, null, null));

			// Exact values open a content view. 0x55 also gets the comic entry, while 0x56 gets
			// the content view without the comic entry.
			if (item.itemCount == 0x00000050 || item.itemCount == 0x00000055 || item.itemCount == 0x00000056 || item.itemCount == 0x00000052 || item.itemCount == 0x0000005c || item.itemCount == 0x0000005d || item.itemCount == 0x00000023 || item.itemCount == 0x00000051) {
				items.add(new ContextMenuItem(getString(R.string.popup_menitem_see_content_zip), 81, null, null));

				if (item.itemCount != 0x00000056) {
					items.add(new ContextMenuItem(getString(R.string.popup_menitem_open_comic), 82, null, null));
				}
			}

		}
		if (item.depth == 1) {
			items.add(new ContextMenuItem(getString(R.string.popup_menitem_hexviewer), 30, null, null));
			if ((item.itemCount & 0x000000F0) == 0x00000010) {
				items.add(new ContextMenuItem(getString(R.string.popup_menitem_imgresize), 31, null, null));

				items.add(new ContextMenuItem(getString(R.string.popup_menitem_open_comic), 82, null, null));
			}
			items.add(new ContextMenuItem(getString(R.string.fun_text_editor), 87, null, null));
		}
		if (item.depth == 2) {
			items.add(new ContextMenuItem(getString(R.string.popup_menitem_bookmark), 29, null, null));
			items.add(new ContextMenuItem(getString(R.string.popup_menitem_shortcut), 28, null, null));
			items.add(new ContextMenuItem("[" + getString(R.string.file_info_folder) + "] " + getString(R.string.tooltip_media_scan), 88, null, null));
			if (item.file.canRead()) {
				// The existence of .nomedia only decides whether the media-scan toggle shows its
				// "on" icon.
				File noMediaFile = new File(item.file, ".nomedia");
				BitmapDrawable bmp = null;
				if (noMediaFile.exists()) {
					bmp = (BitmapDrawable) ContextCompat.getDrawable(this, R.drawable.ic_mediascan_prob_on2);
				}
				items.add(new ContextMenuItem(getString(R.string.popup_menitem_prohibitmediascan), 26, bmp, null));
			}
		} else {
			items.add(new ContextMenuItem(getString(R.string.popup_menitem_shortcut), 28, null, null));
		}

		// The hidden-cabinet entry is offered only while currentFolder lies under external
		// storage.
		if (currentFolder != null && currentFolder.getAbsolutePath().startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())) {
			items.add(new ContextMenuItem(getString(R.string.to_hidden_cabinet), 62, null, null));
		}

		contextMenu.setTitleText(item.file.getName());
		BitmapDrawable bmp = null;
		if (item.depth == 1) {
			bmp = thumbNail.mDefaultFileDrawable;
		} else if (item.depth == 2) {
			bmp = thumbNail.mFolderDrawable;
		} else {
			bmp = thumbNail.mUnknownDrawable;
		}
		// Nothing is shown while the activity is finishing, and failures from show are logged
		// rather than thrown.
		if (!isFinishing()) {
			contextMenu.setIcon(bmp);
			if (item.depth == 1) {
				contextMenu.setFile(item.file);
			}
			contextMenu.setCloseOnSelect(true);
			contextMenu.setMenuItems(items);
			contextMenu.setTargetItem(item);
			contextMenu.prepare();

			try {
				contextMenu.show();
			} catch (Exception e) {
				LogUtil.e(e);
			}
		}
	}

	/**
	 * Searches start from internal storage, plus the remembered external directory when it is a
	 * readable directory. Suggestions appear after 2 typed characters.
	 */
	private void setupFolderSearch() {
		final ArrayList<File> searchPaths = new ArrayList<File>();
		searchPaths.add(Environment.getExternalStorageDirectory());
		if (externalStorageDir != null && externalStorageDir.isDirectory() && externalStorageDir.canRead()) {
			searchPaths.add(externalStorageDir);
		}

		final FolderSearchAutoCompleteAdapter adapter = new FolderSearchAutoCompleteAdapter(this, folderSearchEditText, R.layout.file_copy_folder_search_autocomplete_item);

		folderSearchEditText.setThreshold(2);
		folderSearchEditText.setAdapter(adapter);
		folderSearchEditText.setLoadingIndicator(folderSearchProgress);
		folderSearchEditText.setSearchFolders(searchPaths);
		folderSearchEditText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
				KeyboardUtil.hideKeyBoard(FileBrowserActivity.this, folderSearchEditText);
				try {
					File internalSd = Environment.getExternalStorageDirectory();
					File goDir = (File) adapterView.getItemAtPosition(i);

					// Canonical paths are compared, so a picked folder reached through a symlink
					// into internal storage still gets internal storage as its root.
					if (FileUtil.getCanonicalPath(goDir).startsWith(FileUtil.getCanonicalPath(internalSd))) {
						browseRoot = internalSd;
					} else {
						browseRoot = new File("/");
					}
					resetScrollState();
					openFolder(goDir, false);
				} catch (Exception e) {
					LogUtil.e(e);
				} finally {
					// The search is hidden even when opening the folder throws.
					hideFolderSearch();
				}
			}
		});

	}

	/**
	 * @param goTo
	 *            the folder to show
	 * @param pushPrevious
	 *            passed on to the scroll main's folder change handling
	 */
	private void navigateTo(File goTo, File browseRoot, boolean pushPrevious, boolean resetList) {
		// A null target toasts and finishes the whole activity instead of navigating.
		if (goTo == null) {
			ToastUtil.show(this, R.string.msg_noexist_folder_noarg, Toast.LENGTH_SHORT);

			this.finish();
			return;
		}

		backPressPending = false;

		// Any pending filter is cancelled first, so it cannot apply results to the folder being
		// replaced.
		if (isSearchPending.get()) {
			cancelFilterTask();
		}

		if (filterText.length() > 0) {
			filterText = "";
			if (searchInput.getVisibility() == View.VISIBLE) {
				searchInput.setText("");
				KeyboardUtil.hideKeyBoard(this, searchInput);
			}
		}

		if (multiSelectMode) {
			dispatchTabAction(13);
		} else {
			ScrollableTabActivity frag = getScrollMain();
			if (frag != null) {
				frag.onFolderChanged(goTo, pushPrevious);
			}
		}

		allItemsSelected = false;

		// Image loads are cancelled only on a real change of folder; reopening the same folder
		// keeps them.
		if (!goTo.equals(currentFolder)) {
			controller.cancelAll();
		}

		currentFolder = goTo;

		if (viewMode == 0) {
			if (listAdapter != null) {
				// The old adapter stops loading before a new one replaces it, for the same folder
				// or a new one.
				listAdapter.stopLoading(true);
			}
			this.listAdapter = new FolderListAdapter(this, currentFolder, browseRoot, resetList);
			MyHeaderListView view = listView;
			if (view != null) {
				view.setAdapter(listAdapter);
			}
		} else /* grid mode */{
			if (this.gridAdapter != null) {
				this.gridAdapter.stopLoading(true);
			}
			this.gridAdapter = new FolderGridAdapter(this, currentFolder, browseRoot, resetList);
			HeaderGridView view = gridView;
			if (view != null) {
				view.setAdapter(gridAdapter);
			}
		}

		// Keeps the shortcut display in step with the folder just opened.
		updateShortCutForFolder(currentFolder);

		hideFolderSearch();
	}

	private void setupShortCuts() {
		// The value 2 or 0 becomes the icon flag passed to buildShortCutList.
		int type = this.isHiddenShown ? 2 : 0;
		shortCutAdapter = new FileBrowserShortCutAdapter(this, 3, true);

		shortCutSpinner.setAdapter((FileBrowserShortCutAdapter) shortCutAdapter);
		shortCutAdapter.setShowHidden(isHiddenShown);

		ArrayList items = buildShortCutList(type);
		shortCutAdapter.setItems(items);
		if (items.size() > 0) {
			shortCutSpinner.setSelection(0);
		}
		// Clears the local list after it was handed to setItems.
		items.clear();

		shortCutSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long id) {
				// A selection acts only when the spinner's tag holds an Integer that differs from
				// the new position, so the initial setSelection(0) and reselects are ignored
				// unless the tag says otherwise.
				Object tag = shortCutSpinner.getTag();
				/* only react to a position change recorded in the tag */
				if (tag == null || !(tag instanceof Integer)) {
					return;
				}
				Integer oldPos = (Integer) tag;
				/* same position, so ignore */
				if (oldPos == i) {
					return;
				}

				ShortCutItem item = (ShortCutItem) shortCutAdapter.getItem(i);
				if (item == null) {
					return;
				}

				// Storage and root entries reset scroll state and clear the stack, with a toast
				// for internal or external storage. The search entry opens the search bar and
				// returns without navigating.
				if (item.type == ShortCutType.SYSTEM_ROOT || item.type == ShortCutType.INNER_STORAGE || item.type == ShortCutType.EXTERNAL_STORAGE || item.type == ShortCutType.OTG_STORAGE) {
					if (item.type == ShortCutType.INNER_STORAGE) {
						ToastUtil.show(FileBrowserActivity.this, R.string.sdcard_status_it_is_internal_storage, Toast.LENGTH_SHORT);
					} else if (item.type == ShortCutType.EXTERNAL_STORAGE) {
						ToastUtil.show(FileBrowserActivity.this, R.string.sdcard_status_it_is_external_sdcard, Toast.LENGTH_SHORT);
					}

					resetScrollState();
					scrollStack.clear();
				} else if (item.type == ShortCutType.SEARCH_FOLDER) {
					showFolderSearchBar();
					return;
				}
				// Every shortcut navigation uses "/" as the root, unlike the bookmark and search
				// paths.
				browseRoot = new File("/");

				File goDir = new File(item.path);
				// An unreadable OTG path is opened through its document folder wrapped as an
				// OtgFile. If permission handling has already started or no document folder is
				// found, nothing opens.
				if (item.type == ShortCutType.OTG_STORAGE && !goDir.canRead()) {
					if (!OTGFileUtils.didOtgPermStarted(FileBrowserActivity.this, item.path)) {
						DocumentFile docFile = OTGFileUtils.getDocumentFolder(FileBrowserActivity.this, goDir);
						if (docFile != null) {
							goDir = new OtgFile(FileBrowserActivity.this, docFile.getUri(), true, goDir.getName());
							openFolder(goDir, false);
							return;
						}
					}
				} else {
					openFolder(goDir, false);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});

		leftArrowIcon.setOnClickListener(this);

	}

	/**
	 * Passes a null root to navigateTo, so the new adapter gets null rather than the browseRoot
	 * field.
	 */
	final void openFolder(File activeFolder, boolean pushPrevious) {
		navigateTo(activeFolder, null, pushPrevious, false);
	}

	private void openTextFile(File file) {
		// When the preference is true, the file goes to an external app through an intent;
		// otherwise the built-in editor opens it. In both cases a missing activity is logged.
		if (PrefUtil.getBoolean(this, "fb_not_use_abceditor")) {
			try {
				AbcEditTextUtil.openTextFileByIntent(this, file);
			} catch (ActivityNotFoundException e) {
				LogUtil.e(e);
			}
		} else {
			try {
				AbcEditTextUtil.openTextEditor(this, file);
			} catch (ActivityNotFoundException e) {
				LogUtil.e(e);
			}

		}
	}

}
