/*
 * Drives a file-browser screen that shows the current folder in either a list or a grid adapter,
 * chosen by viewMode, and runs actions on the files the user picks there. Selection lives in
 * selectedFiles and in each item's loading flag, and most actions start from one of those two
 * sources. Those actions include rename, move to the hidden zone, media scan, archive preview and
 * open-as. Long-running checks go off the main thread through SingleTask, and their results return
 * on the main thread. Actions that change the folder finish by calling onMediaUnmounted, which
 * reloads the listing.
 */
package org.test.flashtest.browser;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import pelmelix.activities.SetupPasswordActivity;
import pelmelix.dialog.MoveToHiddenZoneProgressDialog2;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import app.filelist.GridScrollListener;
import filelist.SelectionActionBar;
import app.filelist.FileItem;

import net.lingala.zip4j.exception.ZipException;

import app.ui.dialog.DialogHelper;
import dialogs.RenameDialog;
import org.dalvero.zipperplus7.R;
import org.test.flashtest.browser.custom.BottomMenuBar;
import org.test.flashtest.browser.dialog.AlzPreviewDialog;
import org.test.flashtest.browser.dialog.DetailedSelectDialog;
import org.test.flashtest.browser.dialog.OpenAsDialog;
import org.test.flashtest.browser.dialog.SevenZipPreviewDialog;
import org.test.flashtest.browser.dialog.Zip4jPreviewDialog;
import org.test.flashtest.browser.filebrowser.FolderGridAdapter;
import org.test.flashtest.browser.filebrowser.FolderListAdapter;
import org.test.flashtest.browser.task.EncodingCheckerTask;
import org.test.flashtest.tab.ScrollableTabActivity;
import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.NotificationUtil;
import org.test.flashtest.util.NumberUtil;
import org.test.flashtest.util.ProgressDialogX;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.Util;
import org.test.flashtest.util.view.SafeClickListener;

import callback.ResultCallback;
import mainthread.MainThreadScheduler;
import schedulers.IoScheduler;
import tasks.SingleTask;
import settings.AppSettings;
import pincode.PinCodeManager;
import hidezone.HideConfirmDialog;
import mediascan.MediaScanner;
import zipsplit.SplitZipChecker;
import vfs.VirtualFile;

import imageloader.ImageLoader;

/**
 * Receives clicks, grid scroll events and pull-to-refresh on top of ScrollKeepActivity, and
 * switches between the list and grid adapters whenever viewMode is 0 or not.
 */
public class FileBrowserActivity extends ScrollKeepActivity implements
	View.OnClickListener, SafeClickListener.OnSafeClick,
	GridScrollListener, SwipeRefreshLayout.OnRefreshListener {
	
	 /**
	  * Together with the next four fields, keeps the values from the last DetailedSelectDialog
	  * result so that the next dialog opens with them already filled in.
	  */
	 private String lastFileName;

	 private String lastSavedPath;

	 private String lastTitle;

	 private String filterType;

	 private String cachedFlag;

	 /**
	  * Holds the one running encoding check, so that a new request can stop the old one before it
	  * starts its own.
	  */
	 private EncodingCheckerTask encodingCheckerTask;

	public boolean multiSelectMode;
	
	/**
	 * Sets how far a sort or view choice applies; setApplyScope pushes it to the tab header.
	 */
	public enum ApplyScope {
		Undefined,
		Default,
		AllApply,			// 전체에 적용
		FolderOnlyApply,	// 해당 폴더만 적용
	}

	public File currentFolder;
	public FolderListAdapter listAdapter;
	public FolderGridAdapter gridAdapter;

	/**
	 * Holds the paths of selected files; the background callables in checkSelectionInsideCurrent
	 * and verifySelectionInsideCurrent read it on an IO thread.
	 */
	ArrayList<String> selectedFiles;
	private boolean allItemsSelected;

	/**
	 * Starts as Undefined, so the first setApplyScope call with any other scope always reaches the
	 * tab header.
	 */
	private ApplyScope applyMode = ApplyScope.Undefined;

	public BottomMenuBar bottomMenuBar;
    public SwipeRefreshLayout refreshLayout;

	ViewGroup actionContainer;
	private TextView selectedCountView;
	private ImageView copyMoreIv;
	private boolean isSortEnabled = true;
	private View commandLayout;
	/**
	 * When greater than zero, leaving multi-select keeps the filter bar shown in mode 1 instead of
	 * hiding it.
	 */
	int imageCount;
	/**
	 * Created on first use by showProgressDialog and reused after that.
	 */
	private ProgressDialog progressDialog;
	
	public ImageLoader controller;


	/**
	 * Returns true only when this call created and showed the dialog, and false while one is
	 * already held in progressDialog. The dialog can't be cancelled, so whatever code closes it
	 * must do so itself.
	 */
	public boolean showProgressDialog() {
		if (progressDialog == null) {
			progressDialog = ProgressDialogX.createProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(getString(R.string.reading_a_file));
			progressDialog.setCancelable(false);
			progressDialog.show();
			return true;
		}
		return false;
	}

	public void openItem(FileItem item) {
		showCopyMoveBar(item, false);
	}

	@Override
	public boolean isSelectable(int pos) {
		FileItem item;
		// viewMode 0 means the list view and any other value means the grid; the adapter position
		// is first mapped to an item index by that view.
		if (viewMode == 0) {
			int idx = listView.getItemIndex(pos);
			item = (FileItem) listAdapter.getItem(idx);
		}
		else {
			int idx = gridView.getItemIndex(pos);
			item = (FileItem) gridAdapter.getItem(idx);
		}

		// The ".." parent entry, or a missing item, can never be selected.
		if (item != null && !item.rawName.equals("..")) {
			return true;
		}
		return false;
	}
	
	public void moveToHiddenZone(final FileItem fileItem) {
		// Returns at once when the notification check has redirected the user, before any
		// selection work is done.
		if (NotificationUtil.checkAndRedirectIfNotificationsDisabled(this)) {
			return;
		}
		
		// Joins the passed item to the current selection and skips it if its path is already
		// there, so the same file is never moved twice.
		ArrayList<String> selectedFiles = getSelectedFiles2();
		if (fileItem != null) {
			if (!selectedFiles.contains(fileItem.path)) {
				selectedFiles.add(fileItem.path);
			}
		}

		if (selectedFiles.size() == 0) {
			ToastUtil.show(this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
			return;
		}
		
		// The hidden zone needs a pin code; send the user to set one up first
		if (!PinCodeManager.getInstance().isPinCodeSet()) {
			DialogHelper.showConfirm(this
					,  getString(R.string.hidden_cabinet), String.format(getString(R.string.hidden_zone_require_pincode), getString(R.string.hidden_cabinet))
					, new ResultCallback() {
						@Override
						public void run(Object obj) {
							if (FileBrowserActivity.this.isFinishing()) {
								return;
							}
							startActivityForResult(new Intent(FileBrowserActivity.this, SetupPasswordActivity.class), 200);
						}
					});
			return;
		}
		
		// Builds the confirmation text from at most the first five names, one per line. For
		// example, with 7 files the text shows 5 lines and "..." is appended straight after the
		// fifth name, while every file still goes into the files array.
		StringBuilder strbuf = new StringBuilder();
        File[] files = new File[selectedFiles.size()];
		for (int i=0;i<selectedFiles.size();i++) {
			files[i] = new File(selectedFiles.get(i));
			if (i < 5) {
				if (strbuf.length() > 0) {
					strbuf.append("\n");
				}
				strbuf.append("\u00B7 " + files[i].getName());
			}
		}
		if (files.length > 5) {
			strbuf.append("...");
		}
		
		
		new HideConfirmDialog().show(this, strbuf.toString(), new ResultCallback() {
			@Override
			public void run(Object obj) {
				Boolean confirmed = (Boolean) obj;
				if (confirmed == null || !confirmed) return;
				
				Context context = FileBrowserActivity.this;
				String actionName = context.getString(R.string.to_hidden_cabinet);
				MoveToHiddenZoneProgressDialog2.start(context, actionName, files, new ResultCallback() {
					@Override
					public void run(Object obj) {
                        // Reloads the listing after the move so the moved files disappear from
                        // view.
                        onMediaUnmounted();
					}
				});
				
			}
		});
		
	}

	void checkEncoding(final File file) {
		// Stops any earlier check first, so only the newest file's result can open a viewer.
		if (encodingCheckerTask != null) {
			encodingCheckerTask.stopTask();
		}
		encodingCheckerTask = new EncodingCheckerTask(this, file, new ResultCallback() {
			@Override
			public void run(Object obj) {
				if (isFinishing()) return;
				String charsetName = (String)obj;
				// A null or empty charset result opens nothing.
				if (StringUtils.isNotNull(charsetName)) {
					Util.startCodeViewer(FileBrowserActivity.this, file, charsetName, true);
				}
			}
		});
		encodingCheckerTask.start();
	}
	
	public void openAs(final FileItem item) {
		openByMediaType(item, false);
	}

	public void openByMediaType(final FileItem item, boolean error) {
		// With error true a fifth choice is added, so case 4 can only be reached in that mode.
		// Indices 0 to 3 map to the text, image, audio and video viewers in the order of the menu
		// strings.
		OpenAsDialog.show(this, ""
				, error ? new String[] {getString(R.string.popup_menitem_text)
					, getString(R.string.popup_menitem_image)
					, getString(R.string.popup_menitem_audio)
					, getString(R.string.popup_menitem_video)
					, getString(R.string.popup_menitem_etc_type)
					}
					: new String[] {getString(R.string.popup_menitem_text)
					, getString(R.string.popup_menitem_image)
					, getString(R.string.popup_menitem_audio)
					, getString(R.string.popup_menitem_video)
					}
				, item, -1, new ResultCallback() {
					@Override
					public void run(Object obj) {
						// A null result means the dialog was closed without a choice.
						if (obj == null) return;
						if (isFinishing()) return;
						int selectedIndex = (Integer)obj;
						switch (selectedIndex) {
						case 0:
							Util.startTxtViewer(FileBrowserActivity.this, item.file, true);
							break;
						case 1:
							Util.startImgViewer(FileBrowserActivity.this, item.file, true);
							break;
						case 2:
							Util.startAudio(FileBrowserActivity.this, item.file, true);
							break;
						case 3:
							Util.startVideo(FileBrowserActivity.this, item.file, true);
							break;
						case 4:
							Util.startRelativeViewer(FileBrowserActivity.this, item.file, false);
							break;
						}
					}
				}, new ResultCallback() {
					@Override
					public void run(Object obj) {
						if (isFinishing()) return;
						dispatchTabAction(14);
					}
				});
	}

	public void checkSelectionInsideCurrent() {
		try {
			// An empty selection shows a toast and hides the action container without starting any
			// background work.
			if (selectedFiles.size() == 0) {
				ToastUtil.show(this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
				actionContainer.setVisibility(View.GONE);
				return;
			}

			final FileBrowserActivity activity = this;
			// Checks off the main thread whether the current folder and a selected path contain each other
			SingleTask.fromCallable(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					boolean isInsideSelected = false;
					for (int i=0;i<selectedFiles.size();i++) {
						// Stops at the first selected path that is a child or parent of the
						// current folder, so the result is true as soon as one such path exists.
						boolean r = FileUtil.isChildOrParentRelation(activity, currentFolder.getAbsolutePath(), selectedFiles.get(i));
						if (r) {
							isInsideSelected = true;
							break;
						}
					}
					return isInsideSelected;
				}
			}).subscribeOn(IoScheduler.get()).observeOn(MainThreadScheduler.get()).subscribe(value -> handleCurrentResult(this, (Boolean) value), throwable -> handleCurrentError(this, (Throwable) throwable));
		} catch (Exception e) {
			LogUtil.e(e);
			if (e.getMessage() != null) {
				ToastUtil.show(this, e.getMessage(), Toast.LENGTH_LONG);
			}
		}
	}

	public void confirmMediaScan(final File targetPath) {

		// A one-element array lets the dialog write the checkbox state back, which the confirm
		// callback later reads as includeSub[0].
		final boolean[] includeSub = new boolean[1];
		final String dlgTitle = "[" + getString(R.string.file_info_folder) + "] " + getString(R.string.tooltip_media_scan);
		final String msg = getString(R.string.explorer_confirm_execute_msg);
		
		DialogHelper
			.showConfirmWithCheckBox(this, dlgTitle, msg, getString(R.string.search_include_sub_folder), includeSub
					, false, new ResultCallback() {
					@Override
					public void run(Object obj) {
						Boolean confirmed = (Boolean) obj;
						if (confirmed == null || !confirmed) return;
						String title = getString(R.string.tooltip_media_scan);
						MediaScanner.scan(FileBrowserActivity.this, title, targetPath, includeSub[0], new ResultCallback() {
							@Override
							public void run(Object obj) {
							}
						});
					}
			});
	}

	/**
	 * Runs the same containment check as checkSelectionInsideCurrent, but sends the result to
	 * handleInsideResult or handleInsideError instead.
	 */
	public void verifySelectionInsideCurrent() {
		try {
			if (selectedFiles.size() == 0) {
				ToastUtil.show(this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
				actionContainer.setVisibility(View.GONE);
				return;
			}

			final FileBrowserActivity activity = this;
			SingleTask.fromCallable(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					boolean isInsideSelected = false;
					for (int i=0;i<selectedFiles.size();i++) {
						boolean r = FileUtil.isChildOrParentRelation(activity, currentFolder.getAbsolutePath(), selectedFiles.get(i));
						if (r) {
							isInsideSelected = true;
							break;
						}
					}
					return isInsideSelected;
				}
			}).subscribeOn(IoScheduler.get()).observeOn(MainThreadScheduler.get()).subscribe(value -> handleInsideResult(this, (Boolean) value), throwable -> handleInsideError(this, (Throwable) throwable));
		} catch (Exception e) {
			LogUtil.e(e);
			if (e.getMessage() != null) {
				ToastUtil.show(this, e.getMessage(), Toast.LENGTH_LONG);
			}
		}
	}

	public void reloadAfterChange() {
		// Clears the image memory cache before the reload so old thumbnails are not reused for
		// renamed or changed files, and saves the scroll position before onMediaUnmounted rebuilds
		// the list.
		controller.clearMemoryCache();
		saveScrollPosition();
		onMediaUnmounted();
	}

	public void showRenameDialog(final FileItem item, final boolean blockChatbot, final Runnable postAction) {
		String title = getString(R.string.title_rename);
		String mesage = getString(R.string.msg_enter_new_name);
		String message2 = getString(R.string.msg_warning_new_name);
		// Puts the characters that names may not contain into the warning message.
		message2 = String.format(message2, "/:*?<>|");
		
		boolean selectAll;
		try {
			// The whole name is preselected unless the item is a regular file; if the file check
			// throws, it falls back to selecting everything.
			selectAll = !(item.file != null && item.file.isFile());
		} catch (Exception e) {
			LogUtil.e(e);
			selectAll = true;
		}
		RenameDialog renameDlg = new RenameDialog();
		renameDlg.show(FileBrowserActivity.this, title, mesage, item.rawName, message2, selectAll, new RenameItemTask(this, item, blockChatbot, postAction));
	}

	public void renameSelected() {

		ArrayList<FileItem> itemList = new ArrayList<FileItem>();
		if (viewMode == 0) {
			if (listAdapter != null) {
				// Collects items whose loading flag is set, whose depth is 1 or 2 and whose file
				// can be read; the same test is used for the grid adapter below.
				for (FileItem item : (ArrayList<FileItem>) listAdapter.items) {
					if (item.loading
							&& (item.depth == 1 || item.depth == 2)
							&& item.file.canRead()) {
						itemList.add(item);
					}
				}
			}
		}
		else {
			if (gridAdapter != null) {
				for (FileItem item : (ArrayList<FileItem>) gridAdapter.items) {
					if (item.loading
							&& (item.depth == 1 || item.depth == 2)
							&& item.file.canRead()) {
						itemList.add(item);
					}
				}
			}
		}

		if (itemList.size() == 0) {
			ToastUtil.show(this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
			return;
		}

		// Only the last dialog refreshes the list once it is done
		for (int i = itemList.size() - 1; i >= 0; i--) {
			if (i == itemList.size() - 1) {
				showRenameDialog(itemList.get(i), false, new Runnable() {
					@Override
					public void run() {
                        onMediaUnmounted();
					}
				});
			}
			else {
				showRenameDialog(itemList.get(i), false, null);
			}
		}
	}

	public void previewArchive(final FileItem item) {

		// Uses item.file as the archive source only when it is a VirtualFile; otherwise it uses a
		// plain File built from item.path.
		File targetFile = new File(item.path);
		File cacheFile = item.file;
		if (cacheFile == null || !(cacheFile instanceof VirtualFile)) {
			cacheFile = targetFile;
		}
		// Item types that the support check accepts but that no case below names produce no
		// preview.
		if (Util.isSupport7Zip(item.itemCount)) {
			switch (item.itemCount) {
			case 80:
			case 93:
			case 35:
			case 81:
			case 94:
			case 88:
			case 87:
				String fnameEncode = AppSettings.getInstance().fileNameEncoding;
				int itemCount = item.itemCount;
				// These three types always use UTF-8 names; the other types in this group use the
				// file-name encoding from the settings.
				if (itemCount == 35 || itemCount == 81 || itemCount == 94) {
					fnameEncode = "UTF-8";
				}
				if (itemCount == 80) {
					int idx = item.path.lastIndexOf(".");
					if (idx != -1 && item.path.length() > idx) {
						// A ".z01" part next to the file marks a split zip, which zip4j opens
						String z01Filepath = item.path.substring(0, idx) + ".z01";
						File z01File = new File(z01Filepath);
						if (z01File.exists()) {
							SplitZipChecker zipFileHandler = new SplitZipChecker(item.file);
							try {
								if (zipFileHandler.isSplitArchive()) {
									Zip4jPreviewDialog.show(this, cacheFile.getName(), cacheFile, item.itemCount, fnameEncode, new ResultCallback() {
										@Override
										public void run(Object obj) {
										}
									});
									return;
								}
							} catch (ZipException e1) {
								LogUtil.e(e1);
							}
						}
					}
				}
				SevenZipPreviewDialog.show(this, cacheFile.getName(), cacheFile, item.itemCount, fnameEncode, new ResultCallback() {
					@Override
					public void run(Object obj) {
						Boolean opened = (Boolean) obj;
						// Falls back to zip4j when 7-Zip could not open the archive
						if (item.itemCount == 80) {
							if (opened != null && !opened) {
								File targetFile = new File(item.path);
								String fnameEncode = AppSettings.getInstance().fileNameEncoding;
								if (targetFile.length() >= Integer.MIN_VALUE) {
									Zip4jPreviewDialog.show(FileBrowserActivity.this, targetFile.getName(), targetFile, item.itemCount, fnameEncode, new ResultCallback() {
										@Override
										public void run(Object obj) {
										}
									});
									return;
								}
							}
						} else if (item.itemCount == 94 && opened != null && !opened) {
							File targetFile = new File(item.path);
							String fnameEncode = "UTF-8";
							Zip4jPreviewDialog.show(FileBrowserActivity.this, targetFile.getName(), targetFile, item.itemCount, fnameEncode, new ResultCallback() {
								@Override
								public void run(Object obj) {
								}
							});
						}
					}
				});
				break;

			case 85:
				AlzPreviewDialog.show(this, cacheFile.getName(), cacheFile, new ResultCallback() {
					@Override
					public void run(Object obj) {
					}
				});
				break;

			case 86:
			case 82:
			case 92:
			case 128:
				SevenZipPreviewDialog.show(this, cacheFile.getName(), cacheFile, item.itemCount, "", new ResultCallback() {
					@Override
					public void run(Object obj) {
					}
				});
				break;
			}
		}
	}

	@Override
	public void onScrollStart() {
		
		// Turns view-pager paging and pull-to-refresh back on when a scroll starts.
		ScrollableTabActivity activity = (ScrollableTabActivity)getScrollMain();
		if (activity != null) {
			activity.getViewPager().setPagingEnabled(true);
		}
		refreshLayout.setEnabled(true);
	}

	public void updateCountDisplay() {		
		// A count of zero or less clears the text. Counts with more than three digits go through
		// NumberUtil.toThousandCommaText, so 1234 is formatted while 999 is shown unchanged.
		int countTotal = getItemCount();
		if (countTotal > 0) {
			String sCountTotal = String.valueOf(countTotal);
			if (sCountTotal.length() > 3) {
				sCountTotal = NumberUtil.toThousandCommaText(countTotal);
			}
			selectedCountView.setText(sCountTotal);
		} else {
			selectedCountView.setText("");
		}
		if (isSortEnabled) {
			SelectionActionBar.updateSelectionCount(this);
		}
	}
	
	public void showDetailedSelect() {
		final ResultCallback callback = new ResultCallback() {
			@Override
			public void run(Object obj) {
				// Forwards the untyped result to the String[] overload below.
				run((String[]) obj);
			}

			public void run(String[] params) {
				if (params == null) return;
				// Ignores any result that does not have exactly five entries: the filter type, the
				// cached flag, the name, the extension and the path.
				if (params.length != 5) return;
				filterType = params[0];
				cachedFlag = params[1];
				lastFileName = params[2];
				lastSavedPath = params[3];
				lastTitle = params[4];
				
				// When the cached flag is "true", the stored name, extension and path values are
				// lowercased and used as name filters. Note that lastSavedPath feeds the extension
				// filter and lastTitle feeds the path filter.
				if ("true".equals(cachedFlag)) {
					String filenameFilter = "";
					String extFilter = "";
					String pathFilter = "";
					if (StringUtils.isNotNull(lastFileName)) {
						filenameFilter = lastFileName.toLowerCase();
					}
					if (StringUtils.isNotNull(lastSavedPath)) {
						extFilter = lastSavedPath.toLowerCase();
					}
					if (StringUtils.isNotNull(lastTitle)) {
						pathFilter = lastTitle.toLowerCase();
					}
					applyNameFilter(filterType, filenameFilter, extFilter, pathFilter);
				} else {
					if ("all".equals(filterType)) {
						// Resets allItemsSelected to false just before toggleSelectAll is called.
						allItemsSelected = false;
						toggleSelectAll();
					} else if ("file".equals(filterType)) {
						clearSelection();
					} else if ("folder".equals(filterType)) {
						refreshSelection();
					}
				}
			}
		};
		DetailedSelectDialog.show(this, getString(R.string.file_select_opt)
				, filterType
				, cachedFlag
				, lastFileName
				, lastSavedPath
				, lastTitle
				, callback);		
	}

	public void setApplyScope(ApplyScope scope) {
		// Does nothing if the scope is unchanged. The field is updated even when no tab activity
		// exists, and a failure while updating the header is only logged.
		if (applyMode == scope) return;
		applyMode = scope;
		ScrollableTabActivity activity = (ScrollableTabActivity)getScrollMain();
		if (activity == null) return;
		try {
			activity.getTabHeader().setApplyScope(applyMode);
			activity.getTabHeader().getSortTabButton().refresh();
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}
	
	public boolean toggleMultiSelect() {
		// Entering the mode shows the filter bar in mode 0. Leaving it clears the selection in the
		// active adapter and resets allItemsSelected.
		multiSelectMode = !multiSelectMode;
		
		if (multiSelectMode) {
			toggleFilterBar(true, 0);
			// The on/off toasts appear only when isSortEnabled is false; when it is true, the
			// selection action bar shows the change instead.
			if (!isSortEnabled) {
				ToastUtil.show(this, getString(R.string.msg_multi_select_on), Toast.LENGTH_SHORT);
			}
		} else {
			if (imageCount > 0) {
				toggleFilterBar(true, 1);
			} else {
				toggleFilterBar(false, 0);
			}
			if (!isSortEnabled) {
				ToastUtil.show(this, getString(R.string.msg_multi_select_off), Toast.LENGTH_SHORT);
			}
			if (viewMode == 0) {
				if (listAdapter != null) {
					listAdapter.deselectAll();
					listAdapter.notifyDataSetChanged();
				}
			} else {
				if (gridAdapter != null) {
					gridAdapter.deselectAll();
					gridAdapter.notifyDataSetChanged();
				}
			}
			allItemsSelected = false;
		}
		
		if (isSortEnabled) {
			if (multiSelectMode) {
				commandLayout.setVisibility(View.GONE);
				// The item that was long-clicked before the mode began becomes the first
				// selection: its loading flag is set and the count and view are refreshed.
				FileItem selectedItem = bottomMenuBar.getLongClickedItem();
				SelectionActionBar.bindLongClickedItem(this, selectedItem);
				SelectionActionBar.show(this);
				if (selectedItem != null && (selectedItem.file.isFile() || selectedItem.file.isDirectory())) {
					selectedItem.loading = true;
					updateCountDisplay();
					if (viewMode == 0) {
						listAdapter.notifyDataSetChanged();
					} else {
						gridAdapter.notifyDataSetChanged();
					}
				}
			} else {
				SelectionActionBar.hide(this);
				SelectionActionBar.reset(this);
			}
			// Clears the long-clicked item after every toggle, so it can't carry over into the
			// next time multi-select is entered.
			bottomMenuBar.setLongClickedItem(null);
		}
		
		return multiSelectMode;
	}

}
