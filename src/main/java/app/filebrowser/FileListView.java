/*
 * Shows one pane of a file browser over a remote share, listing folders obtained through
 * AccountManager and SmbListRequest, and opening files by first downloading them to a local mirror
 * folder or by streaming media through a local HTTP server. Construction runs setupViews, then
 * initFileList, which opens the root folder; every folder change goes through showDirectory3,
 * which replaces the DirectoryAdapter, whose constructor starts a DirectoryLoadTask that lists and
 * sorts in the background and publishes rows on completion. Row clicks and context menu picks both
 * end in downloadAndOpen and openFile, which dispatch on an integer action code. Scroll offsets
 * are kept in savedScrollPos and savedListTop and in scrollStack, so going back up a level
 * restores where the parent list was. Row clicks and menu picks share one debounce timestamp,
 * lastClickTime2.
 */
package app.filebrowser;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import callback.ResultCallback;
import settings.AppSettings;
import settings.ScrollPosition;
import settings.SortOrder;
import common.ThumbnailCache;
import app.filelist.GridScrollListener;
import app.share.http.ShareHttpServer;
import app.ui.dialog.ContextMenuItem;
import app.ui.dialog.DialogHelper;
import storage.AppPaths;
import smbfile.AccountManager;
import smbfile.SmbFileItem;
import smbfile.SmbListRequest;
import sorting.FileSorter;
import task.SmbTaskExecutor;
import thumbnail.ThumbnailLoader;

import fc.dialogs.FCContextMenuDialog;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicBoolean;

import jcifs.smb.SmbFile;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.browser.smb.SmbFileBrowserAct2;
import org.test.flashtest.browser.smb.control.SmbDraggableListViewEx;
import org.test.flashtest.browser.smb.task.OpenFileTask;
import org.test.flashtest.resizeimg.ImagePreViewActivity;
import org.test.flashtest.sdcardstatus.ui.custom.DrivePathNavigationView;
import org.test.flashtest.util.BitmapUtil;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.FileThumbNail;
import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.Urix;
import org.test.flashtest.util.Util;
import org.test.flashtest.viewer.comic.ComicViewerFastActivity;
import org.test.flashtest.viewer.hex.HexViewerActivity;

/**
 * Handles clicks on the path bar through OnClickListener, and implements GridScrollListener so
 * that scrolling can switch paging of the wrapper's view pager on or off.
 */
public class FileListView extends SmbFileListView implements View.OnClickListener, GridScrollListener {
	private final String TAG = "FileListView2";
	/** Loading progress bar */
	private ProgressBar progressBar3;
	/** Main ListView container for this pane */
	private SmbDraggableListViewEx listView2;
	/** 当前路径显示控件 */
	private DrivePathNavigationView pathNavigationView2;
	/** List item popup context menu */
	private FCContextMenuDialog contextMenu2;
	/**
	 * Built once, on the first prepareMenuDialog call, and reused for every later dialog; because
	 * it reads contextMenu2 when a result arrives, it always acts on the most recently created
	 * dialog and on that dialog's tagged item.
	 */
	private ResultCallback contextMenuListener;
	private LayoutInflater layoutInflater2;
	/** File type icons */
	private FileThumbNail thumbnails2;
	/** 文件列表排序方式 */
	private FileSorter fileSorter2;
	/** 缓存的文件夹显示图标 */
	private BitmapDrawable folderDrawable, upDrawable;
	/** 列表框选中的项目背景图 */
	private BitmapDrawable selectOnDrawable, selectOffDrawable;
	/** Default list item text color */
	private ColorStateList textColors;
	/** Root display folder for this pane */
	private SmbFileItem rootDir2;
	/**
	 * The folder now shown; showDirectory3 replaces it before building the new adapter, and
	 * refresh, navigateUp, getCurrentPath and getLocalPath all read it or homeDir.
	 */
	private SmbFileItem currentDir2;
	/**
	 * Built from the same root path as rootDir2; navigateUp stops here, the adapter adds no ".."
	 * row for it, and getLocalPath strips its path prefix when mirroring remote folders into the
	 * download directory.
	 */
	private SmbFileItem homeDir;
	/** 表示是否正在加载列表项 */
	private boolean loading;
	private boolean ready;
	/** Saved scroll positions of the folders opened so far */
	private Stack scrollStack;
	/**
	 * Shown while the pane is active; on each change from inactive to active it fades out through
	 * fadeAnimation.
	 */
	private ImageView openDirButton2;
	/** Whether the pane was active at the last setActive call */
	private boolean navigationVisible;
	/** 是否选择模式 */
	private boolean selectMode;
	private boolean flagA, flagB;
	/** Pane index */
	private int mode;
	private HiddenFileFilter fileFilter;
	/**
	 * Copied from the fileInfoMode setting in initFileList and passed to
	 * FileUtil.fillItemfoForViewing when a row's details are first filled.
	 */
	private int sortOrder;
	/** Responsible for relaying directory contents with thumbnails */
	public DirectoryAdapter adapter;
	private SmbFileBrowserAct2 activity2;
	/**
	 * Receives active-pane notifications on every touch and the paste-mode reset on every folder
	 * change.
	 */
	private PanelPager listener2;
	/**
	 * A savedScrollPos of -1 means no saved position; the load task clamps negative values to row
	 * 0. Both values are set by saveScrollPosition, resetScrollPosition, or popped from
	 * scrollStack.
	 */
	private int savedScrollPos = 0, savedListTop = 0;
	/**
	 * At most one server at a time: stopStreaming stops and drops the old one before streamFile
	 * creates another.
	 */
	private ShareHttpServer streamServer;
	private boolean showHidden2;
	/**
	 * Always set to 36 by initFileList, which makes setViewMode pick the default sorter.
	 */
	private int viewMode2;
	/**
	 * Created and started once in setupViews; rows with image or audio types queue their items
	 * here, and the queue is cleared whenever a different folder is opened.
	 */
	private ThumbnailLoader thumbnailLoader;
	/** the border view of the listview */
	private View borderView;
	/**
	 * Alpha 1 to 0 over 1000 ms with fill-after, so the open-folder button stays invisible once
	 * the fade ends.
	 */
	private AlphaAnimation fadeAnimation;
	/** 是否允许拖动 **/
	private boolean dragDropEnabled;
	private int lastAction;
	/**
	 * Recorded by openFile each time a local file is opened: the action code, the file's
	 * last-modified time and the moment of opening.
	 */
	private long lastModified2, lastOpenTime;

	/**
	 * Fields are assigned before setupViews because initFileList, which runs inside it, already
	 * opens a folder and installs touch handling that uses activity2 and listener2. Views are
	 * looked up in the activity, so its layout must be set before this constructor runs.
	 */
	public FileListView(final SmbFileBrowserAct2 context, PanelPager listener, int mode) {
		super();
		activity2 = context;
		this.listener2 = listener;
		this.mode = mode;
		setupViews(context);
	}

	@Override
	public SmbDraggableListViewEx getListView() {
		return listView2;
	}

	@Override
	public DrivePathNavigationView getPathNavigationView() {
		return pathNavigationView2;
	}

	public String getDisplayPath() {
		// Same value as getCurrentPath: the current folder's path, or "" when there is none.
		return getCurrentPath();
	}

	@Override
	public FileListView self() {
		return this;
	}

	@Override
	public PanelPager getListener() {
		return listener2;
	}

	@Override
	public int getPaneIndex() {
		return mode;
	}

	/**
	 * 是否选择模式
	 */
	public boolean isSelectMode() {
		return selectMode;
	}

	/**
	 * The four drawables are cast to BitmapDrawable, so those resources must be bitmaps. All views
	 * are found through the left-pane ids whatever the mode. If initFileList fails, the activity
	 * is finished and the thumbnail loader is never created.
	 */
	private void setupViews(Context context) {
		thumbnails2 = FileThumbNail.create(context);
		folderDrawable = (BitmapDrawable) context.getResources().getDrawable(R.drawable.fc_folder);
		upDrawable = (BitmapDrawable) context.getResources().getDrawable(R.drawable.fc_up);
		selectOnDrawable = (BitmapDrawable) context.getResources().getDrawable(R.drawable.fc_select_on);
		selectOffDrawable = (BitmapDrawable) context.getResources().getDrawable(R.drawable.fc_select_off); 

		layoutInflater2 = (LayoutInflater) activity2.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		progressBar3 = (ProgressBar) activity2.findViewById(R.id.left_progress);
		listView2 = (SmbDraggableListViewEx) activity2.findViewById(R.id.left_list);

		pathNavigationView2 = (DrivePathNavigationView) activity2.findViewById(R.id.left_dir);
		openDirButton2 = (ImageView) activity2.findViewById(R.id.left_opendir);
		borderView = activity2.findViewById(R.id.left_list_border);

		listView2.setLeftSide(true);
		pathNavigationView2.setDarkMode(true);
		pathNavigationView2.setTextSize(12.0f);

		// Item clicks go to onItemClick2 with the pane's own list view, so the same handler serves
		// every click path.
		listView2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onItemClick2(listView2, view, position, id);
			}
		});
		// The list view keeps this pane for its drag-and-drop callbacks; drag and drop is switched
		// on or off from the dragAndDrop setting just below.
		listView2.setFileListview(this);
		listView2.setDropListener(this);

		pathNavigationView2.setOnClickListener(this);

		AppSettings settings = AppSettings.getInstance();
		this.dragDropEnabled = settings.dragAndDrop;
		listView2.setEnableDragAndDrop(dragDropEnabled);

		// initFileList opens the first folder itself, so the listing starts before the thumbnail
		// loader is created here.
		if (!initFileList()) {
			activity2.finish();
			return;
		}

		thumbnailLoader = new ThumbnailLoader(activity2);
		thumbnailLoader.start();
	}

	/**
	 * 重设置滚动条位置
	 */
	private void resetScrollPosition() {
		// -1 marks "no saved position"; after the next load the list starts at row 0 with offset
		// 0.
		savedScrollPos = -1;
		savedListTop = 0;
	}

	/**
	 * 当前位置保存
	 */
	private void saveScrollPosition() {
		// The top offset of the first visible child keeps a partly scrolled row in place; an empty
		// list has no child, so the offset falls back to 0.
		savedScrollPos = listView2.getFirstVisiblePosition();
		View v = listView2.getChildAt(0);
		savedListTop = (v == null) ? 0 : v.getTop();
	}

	/**
	 * 滚动条位置保留
	 */
	private void pushScrollPosition() {
		// Captures the same pair as saveScrollPosition but pushes it, so each folder opened
		// downward adds one entry and each step up pops one. For example, first visible row 12
		// with top -30 is pushed as (12, -30) and later restored exactly.
		int firstVisiblePosition = listView2.getFirstVisiblePosition();
		View v = listView2.getChildAt(0);
		int top = (v == null) ? 0 : v.getTop();
		scrollStack.push(new ScrollPosition(firstVisiblePosition, top));
	}

	/**
	 * 文件列表过滤器,隐藏/显示 隐藏文件
	 */
	class HiddenFileFilter implements FileFilter {
		@Override
		public boolean accept(File pathname) {
			String name = pathname.getName();
			// 不显示隐藏文件
			if (name != null && name.length() > 0 && name.charAt(0) == '.') {
				return false;
			}
			return true;
		}
	}

	/**
	 * Selects the file sorter for the given mode.
	 */
	private void setViewMode(int mode, boolean showHidden, boolean flagA, boolean flagB, boolean reverseOrder) {
		// Mode 35 always passes true as the first flag, and 36 builds sorter 32 with every flag
		// true; any other mode leaves fileSorter2 as it was.
		switch (mode) {
			case 32:
				fileSorter2 = FileSorter.create(32, flagA, flagB, showHidden);
				break;
			case 33:
				fileSorter2 = FileSorter.create(33, flagA, flagB, showHidden);
				break;
			case 34:
				fileSorter2 = FileSorter.create(34, flagA, flagB, showHidden);
				break;
			case 35:
				fileSorter2 = FileSorter.create(35, true, flagB, showHidden);
				break;
			case 36:
				// 默认排序
				fileSorter2 = FileSorter.create(32, true, true, true);
				break;
		}
	}

	/**
	 * Resets pane state, then builds three separate folder items (kind 2) for root, home and
	 * current, all from the account's root path and root file. Any exception while reading the
	 * account shows its message as a toast and returns false, which makes setupViews finish the
	 * activity.
	 */
	private boolean initFileList() {
		selectMode = false;
		loading = false;
		ready = true;
		AppSettings settings = AppSettings.getInstance();
		sortOrder = settings.fileInfoMode;

		scrollStack = new Stack();
		viewMode2 = 36;
		showHidden2 = true;
		flagA = flagB = true;
		String rootPath;
		try {
			rootPath = AccountManager.getInstance().getRootPath();
			SmbFile smbfile = AccountManager.getInstance().getRootFile();
			rootDir2 = new SmbFileItem(smbfile, rootPath, 2, 0, true, rootPath);
			homeDir = new SmbFileItem(smbfile, rootPath, 2, 0, true, rootPath);
			currentDir2 = new SmbFileItem(smbfile, rootPath, 2, 0, true, rootPath);
		} catch (Exception e) {
			LogUtil.e(e);
			if (e.getMessage() != null) {
				ToastUtil.show(activity2, e.getMessage(), Toast.LENGTH_SHORT);
			}
			return false;
		}

		fileFilter = new HiddenFileFilter();

		// Must run before openDirectory, because the load task sorts the listing with fileSorter2.
		setViewMode(viewMode2, showHidden2, flagA, flagB, false);

		// 点击区域
		FileTouchListener listener = new FileTouchListener();
		// The same listener goes on the list and on the path bar, so touching either one makes
		// this pane the active one.
		getListView().setOnTouchListener(listener);
		getPathNavigationView().setOnTouchListener(listener);
		openDirectory(currentDir2, null);
		borderView.setVisibility(View.INVISIBLE);
		openDirButton2.setVisibility(View.INVISIBLE);
		// Created after the first listing is started; it is only used later, by setActive.
		fadeAnimation = new AlphaAnimation(1.0f, 0.0f);
		fadeAnimation.setFillAfter(true);
		fadeAnimation.setDuration(1000);
		return true;
	}

	class FileTouchListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Returning false leaves the event unconsumed, so clicks and scrolling on the touched
			// view still work as usual.
			listener2.setActivePane(self());
			return false;
		}
	}

	/**
	 * 滚动监听
	 */
	@Override
	public void onScrollStart() {
		// Paging is enabled when a scroll starts and disabled when it ends; with no wrapper
		// activity both calls do nothing.
		if (activity2.getWrapperActivity() != null) {
			activity2.getWrapperActivity().getViewPager().setPagingEnabled(true);
		}
	}

	@Override
	public void onScrollEnd() {
		if (activity2.getWrapperActivity() != null) {
			activity2.getWrapperActivity().getViewPager().setPagingEnabled(false);
		}
	}

	/**
	 * Prepares the popup menu containing file and folder list item options
	 */
	private void prepareMenuDialog() {
		if (contextMenu2 != null) {
			try {
				contextMenu2.dismiss();                                                     
			} catch (Exception e) {
				LogUtil.e(e);
			}
		}
		if (contextMenuListener == null) {
			contextMenuListener = new ResultCallback() {
				public void onResult(final Integer resultCode) {
					saveScrollPosition();
					// A null result resets the dialog and does nothing else.
					if (resultCode == null) {
						contextMenu2.reset();
						return;
					}
					long currentTimeMillis = System.currentTimeMillis();
					// Debounce of 500 ms against lastClickTime2, which row clicks also set, so a
					// menu pick less than 500 ms after a file tap is dropped.
					if (currentTimeMillis - lastClickTime2 < 500) {
						return;
					}
					lastClickTime2 = currentTimeMillis;

					// Codes are grouped by their high nibble: 19 is 0x13, and 0x13 & 0xF0 is 16;
					// 92 is 0x5C, giving 80; 64 to 67 give 64. Codes 19 to 31 and 80 to 92 land in
					// the first branch, codes from showMediaMenu land in the second.
					if ((resultCode & 0xF0) == 16 || (resultCode & 0xF0) == 80) {
						final SmbFileItem loadedFileItem = (SmbFileItem) contextMenu2.getTag();

						if (19 == resultCode) {
							activity2.confirmDeleteFile(loadedFileItem);
						} else if (20 == resultCode) {
							// 重命名文件
							activity2.renameRemoteFile(loadedFileItem, true, null);
						} else if (25 == resultCode) {
							downloadAndOpen(loadedFileItem, resultCode);
						} else if (23 == resultCode) {
							downloadAndOpen(loadedFileItem, resultCode);
						} else if (80 == resultCode) {
							downloadAndOpen(loadedFileItem, resultCode);
						} else if (81 == resultCode) {
							downloadAndOpen(loadedFileItem, resultCode);
						} else if (21 == resultCode) {
							// 显示文件信息
							activity2.showFileInfo(loadedFileItem);
						} else if (22 == resultCode) {
							// Code 22 opens a second menu; showMediaMenu creates a fresh
							// contextMenu2, so returning here keeps the final reset from clearing
							// the new dialog.
							contextMenu2.reset();
							showMediaMenu(loadedFileItem);
							return;
						} else if (30 == resultCode) {
							downloadAndOpen(loadedFileItem, resultCode);
						} else if (31 == resultCode) {
							downloadAndOpen(loadedFileItem, resultCode);
						} else if (82 == resultCode) {
							downloadAndOpen(loadedFileItem, resultCode);
						} else if (92 == resultCode) {
							activity2.toggleSelectMode();
						}
					} else if ((resultCode & 0xF0) == 64) {
						// Media codes 64 to 67 skip the first branch and go straight to
						// downloadAndOpen, where openFile picks the text, image, audio or video
						// viewer.
						final SmbFileItem loadedFileItem = (SmbFileItem) contextMenu2.getTag();
						downloadAndOpen(loadedFileItem, resultCode);
					}
					contextMenu2.reset();
				}

				@Override
				public void run(Object result) {
					// Adapts the generic callback to onResult; results must be Integer or null.
					onResult((Integer) result);
				}
			};
		}

		contextMenu2 = new FCContextMenuDialog(activity2, null, contextMenuListener);                                                  
		contextMenu2.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
	}

	/**
	 * Shows the context menu for a file or folder list item.
	 * 
	 * @param item
	 */
	private void showItemMenu(SmbFileItem item) {
		prepareMenuDialog();
		ArrayList items = new ArrayList();
		items.add(new ContextMenuItem(activity2.getString(R.string.popup_menitem_delete), 19, null, null));
		items.add(new ContextMenuItem(activity2.getString(R.string.popup_menitem_rename), 20, null, null));
		items.add(new ContextMenuItem(activity2.getString(R.string.popup_menitem_detail), 21, null, null));
		if (!item.isDirectory) {
			items.add(new ContextMenuItem(activity2.getString(R.string.popup_menitem_openas), 22, null, null));
			items.add(new ContextMenuItem(activity2.getString(R.string.popup_menitem_sendto), 23, null, null));

			items.add(new ContextMenuItem(activity2.getString(R.string.popup_menitem_sendto_all), 80, null, null));

		}
		int file_type = item.fileType;
		if ((file_type & 0xF0) == 80 || file_type == 35) {
			items.add(new ContextMenuItem(activity2.getString(R.string.popup_menitem_extractzip), 25, null, null));
			if (file_type == 80 || file_type == 85 || file_type == 86
					|| file_type == 82 || file_type == 92 || file_type == 93
					|| file_type == 35 || file_type == 81) {
				items.add(new ContextMenuItem(activity2.getString(R.string.popup_menitem_see_content_zip), 81, null, null));

				if (file_type != 86) {
					items.add(new ContextMenuItem(activity2.getString(R.string.popup_menitem_open_comic), 82, null, null));
				}
			}
		}
		if (!item.isDirectory) {
			items.add(new ContextMenuItem(activity2.getString(R.string.popup_menitem_hexviewer), 30, null, null));
			if ((file_type & 0xF0) == 16) {
				items.add(new ContextMenuItem(activity2.getString(R.string.popup_menitem_imgresize), 31, null, null));
				items.add(new ContextMenuItem(activity2.getString(R.string.popup_menitem_open_comic), 82, null, null));

			}
		}
		items.add(new ContextMenuItem(activity2.getString(R.string.menu_item_multisel), 92, null, null));
		contextMenu2.setTitleText(item.name);
		// The icon is looked up but not set on the dialog
		if (!item.isDirectory) {
			// 文件
			if ((file_type & 0xF0) == 16) {
				BitmapDrawable icon;
				if (item.thumbnail != null) {
					icon = new BitmapDrawable(item.thumbnail);
				} else {
					icon = thumbnails2.mImgFileDrawable;
				}
			} else {
				thumbnails2.getDrawable(file_type);
			}
		} else if (item.isDirectory) {
			// 目录
			BitmapDrawable icon = thumbnails2.mFolderDrawable;
		} else {
			// 未知类型
			BitmapDrawable icon = thumbnails2.mUnknownDrawable;
		}
		contextMenu2.setTitleBarVisible(true);
		contextMenu2.setItems(items);
		// The item is stored as the dialog's tag because the shared result callback reads the
		// target from it.
		contextMenu2.setTag(item);
		contextMenu2.scrollToTop();
		contextMenu2.show();
	}

	@Override
	public void setFocused(boolean flag) {
		// Focused shows the border with the focus drawable; unfocused hides it and restores the
		// plain border drawable.
		if (flag) {
			borderView.setVisibility(View.VISIBLE);
			borderView.setBackgroundResource(R.drawable.fc_listview_focus_border);
		} else {
			borderView.setVisibility(View.INVISIBLE);
			borderView.setBackgroundResource(R.drawable.fc_listview_border);
		}
	}

	@Override
	public void setSelectionMode(boolean flag) {
		// Depends on adapter, which the first openDirectory in initFileList creates. Leaving
		// select mode clears every selection; in both cases the redraw shows or hides the check
		// marks.
		selectMode = flag;
		if (!flag) {
			adapter.deselectAllItems();
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void selectAll(Context context) {
		if (adapter != null) {
			// selectAllItems skips the ".." row, so it never joins a selection.
			adapter.selectAllItems();
			adapter.notifyDataSetChanged();
			ToastUtil.show(context, context.getString(R.string.select_all), Toast.LENGTH_SHORT);
		}
	}

	@Override
	public void deselectAll(Context context) {
		if (adapter != null) {
			adapter.deselectAllItems();
			adapter.notifyDataSetChanged();
			ToastUtil.show(context, context.getString(R.string.deselect_all), Toast.LENGTH_SHORT);
		}
	}

	@Override
	public void refreshAdapter() {
		BaseAdapter baseAdapter = adapter;
		if (baseAdapter != null) {
			// Notifies now and also sets dirty, so the next getCount call notifies once more.
			baseAdapter.notifyDataSetChanged();
			adapter.setDirty(true);
		}
	}

	/**
	 * Adapter responsible for relaying files and directory contents along with its type and thumbnail.
	 */
	private abstract class BaseFileAdapter extends BaseAdapter {
		/** List containing files and folders to be displayed */
		protected ArrayList items;
		/** Set to true when directory data changes */
		protected AtomicBoolean dirty = new AtomicBoolean(false);
		/** Items loaded in the background, appended once loading finishes */
		protected ArrayList pendingItems;
		/** 线程是否退出 */
		protected boolean cancelled;
		/** Folder shown before this one */
		protected SmbFileItem parentFolder;
		/** 需要显示的目录对象 */
		protected SmbFileItem folder;
		/** 目录列表显示线程对象 */
		protected DirectoryLoadTask loadTask;
		/** Cleared together with the item lists */
		protected ArrayList thumbQueue;
		/** Whether the previous item was a file */
		protected boolean parentIsFile;
		/** 列表项的背景颜色 */
		protected int backgroundColor = SortOrder.highlightColor;

		/**
		 * 设置列表项刷新
		 * 
		 * @param dirty
		 */
		public void setDirty(boolean dirty) {
			// A true flag is consumed by the next getCount call, which clears it and triggers one
			// extra data-change notification.
			this.dirty.set(dirty);
		}
	}

	/**
	 * Adapter responsible for relaying files and directory contents along with its type and thumbnail.
	 * 
	 */
	private class DirectoryAdapter extends BaseFileAdapter {
		private int pendingCount;
		/**
		 * Name colour for selected rows while select mode is on.
		 */
		private int highlightColor;

		public DirectoryAdapter(SmbFileItem thisFolder, SmbFileItem parentFolder) {
			super();
			if (parentFolder != null) {
				parentIsFile = !parentFolder.isDirectory;
			}
			cancelled = false;
			// 列表显示需要的变量初始化
			items = new ArrayList(150);
			pendingItems = new ArrayList(150);
			thumbQueue = new ArrayList(150);
			pendingCount = 0;
			LogUtil.v(TAG, (mode + "->showDirectory( " + thisFolder + " )"));
			this.folder = thisFolder;
			this.parentFolder = parentFolder;
			// Only folders can be listed
			if (!thisFolder.isDirectory) {
				LogUtil.w(TAG, "Attempted traversing to non-directory path: " + thisFolder);
				setLoading(false);
				return;
			}
			// Every folder except home gets a ".." row first, pointing at its parent path, if that
			// path is not empty; a failure while building it is logged and the row is simply left
			// out.
			if (!homeDir.equals(folder)) {
				try {
					if (!TextUtils.isEmpty(folder.parentPath)) {
						items.add(new SmbFileItem(AccountManager.getInstance().getRootFile(), folder.parentPath, 2, 0, true, folder.parentPath, ".."));
					}
				} catch (Exception e) {
					LogUtil.e(e);
				}
			}
			highlightColor = Color.parseColor("#fda226");
			// The true flag makes the task restore the saved scroll position after publishing.
			loadTask = new DirectoryLoadTask(listView2, this, true);
			loadTask.startTask(new Void[]{null});
		}

		/**
		 * Clears list content
		 */
		public void clearItems(boolean clearthumb) {
			// Marks the adapter cancelled and stops its task so the task never publishes into a
			// list that is being replaced.
			cancelled = true;
			if (loadTask != null) {
				loadTask.stopTask();
			}
			// With clearthumb, the adapter takes three empty lists and a separate thread drops each
			// old item's thumbnail and empties the old lists; without it the lists keep their
			// contents, which is how row clicks clear the adapter just before navigating.
			if (clearthumb) {
				final ArrayList oldItems = items;
				final ArrayList oldPendingItems = pendingItems;
				final ArrayList oldThumbQueue = thumbQueue;
				items = new ArrayList();
				pendingItems = new ArrayList();
				thumbQueue = new ArrayList();
				notifyDataSetChanged();
				new Thread() {
					@Override
					public void run() {
						for (int i = 0; i < oldItems.size(); i++) {
							SmbFileItem item = (SmbFileItem) oldItems.get(i);
							if (item.thumbnail != null) {
								item.thumbnail = null;
							}
						}
						oldItems.clear();
						oldPendingItems.clear();
						oldThumbQueue.clear();
					}
				}.start();
			}
			setDirty(true);
		}

		public ArrayList getItems() {
			return items;
		}

		/**
		 * Selects all items in the list
		 */
		public void selectAllItems() {
			// The ".." row is skipped so it can never be selected; deselectAllItems has no such
			// check, since clearing it is harmless.
			for (SmbFileItem item : (ArrayList<SmbFileItem>) items) {
				if (item.isDirectory && item.name.equals("..")) {
					continue;
				}
				item.selected = true;
			}
		}

		/**
		 * Deselects all items in the list
		 */
		public void deselectAllItems() {
			for (SmbFileItem item : (ArrayList<SmbFileItem>) items) {
				item.selected = false;
			}
		}

		@Override
		public int getCount() {
			// The flag is cleared before notifying, so the getCount call that the notification
			// itself causes returns normally instead of notifying again.
			if (dirty.get()) {
				dirty.set(false);
				notifyDataSetChanged();
			}
			return items.size();
		}

		@Override
		public Object getItem(int pos) {
			// Out-of-range or negative positions return null; callers in this class check for
			// null.
			if (items != null && items.size() > pos && pos >= 0) {
				return items.get(pos);
			}
			return null;
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		/**
		 * Gets a view object that displays the file list item and its details. Checkbox, icon, name and size.
		 */
		@Override
		public View getView(int pos, View v, ViewGroup parent) {
			ViewHolder holder = null;
			if (v == null) {
				// 初始化布局文件
				v = (ViewGroup) layoutInflater2.inflate(R.layout.fc_main_list_item, parent, false);
				holder = new ViewHolder();
				holder.icon = (ImageView) v.findViewById(R.id.row_image);
				holder.nameView = (TextView) v.findViewById(R.id.top_view);
				holder.detailView = (TextView) v.findViewById(R.id.bottom_view);
				holder.checkView = (ImageView) v.findViewById(R.id.checkIv);
				if (textColors == null) {
					// The first inflated name view provides the default text colours, restored
					// later for unselected rows.
					textColors = holder.nameView.getTextColors();
				}
				v.setTag(holder);
			} else {
				v = (RelativeLayout) v;
				holder = (ViewHolder) v.getTag();
			}

			SmbFileItem item = (SmbFileItem) getItem(pos);
			if (item != null) {
				// Set index for this item
				item.position = pos;

				// When infoFilled is false, the item's readable details are filled before display,
				// using the pane's sortOrder.
				if (!item.infoFilled) {
					// Fill in readable file information when missing
					FileUtil.fillItemfoForViewing(activity2, item, true, sortOrder);
				}

				// Highlighted wins over grayed; otherwise a leftover background from a recycled
				// view is removed.
				if (item.highlighted) {
					v.setBackgroundColor(backgroundColor);
				} else if (item.grayed) {
					v.setBackgroundColor(Color.GRAY);
				} else {
					if (v.getBackground() != null) {
						v.setBackgroundDrawable(null);
					}
				}
				// Display item file name
				String name = item.name;
				holder.nameView.setText(name);
				if (textColors != null) {
					// The selected colour applies only in select mode; otherwise the default
					// colours are restored, undoing any earlier highlight on a recycled view.
					if (selectMode && item.selected) {
						holder.nameView.setTextColor(highlightColor);
					} else {
						holder.nameView.setTextColor(textColors);
					}
				}
				holder.icon.setTag(Integer.valueOf(pos));
				if (!item.isDirectory) {
					// 文件
					if ((item.fileType & 0xF0) == 16) {
						if (item.thumbnail != null) {
							holder.icon.setImageBitmap(item.thumbnail);
						} else {
							holder.icon.setImageDrawable(thumbnails2.mImgFileDrawable);
							item.iconRef = new WeakReference<ImageView>(holder.icon);
							thumbnailLoader.addItem(item);
						}
					} else if ((item.fileType & 0xF0) == 48) {
						if (item.thumbnail != null) {
							holder.icon.setImageBitmap(item.thumbnail);
						} else {
							holder.icon.setImageDrawable(thumbnails2.mAudioFileDrawable);
							item.iconRef = new WeakReference<ImageView>(holder.icon);
							thumbnailLoader.addItem(item);
						}
					} else {
						// Type 35 uses the item's own apkIcon when present, else the generic one.
						if (35 == item.fileType) {
							if (item.apkIcon != null) {
								holder.icon.setImageDrawable(item.apkIcon);
							} else {
								holder.icon.setImageDrawable(thumbnails2.mApkFileDrawable);
							}
						} else {
							// 其他文件
							thumbnails2.setImageDrawable(holder.icon, item.fileType);
						}
					}
					holder.detailView.setText(item.details);
					holder.detailView.setVisibility(View.VISIBLE);
				} else if (item.isDirectory) {
					// 目录
					if (item.name.equals("..")) {
						// 返回上一级目录
						holder.icon.setImageDrawable(upDrawable);
						holder.detailView.setText("");
						holder.detailView.setVisibility(View.VISIBLE);
					} else {
						holder.icon.setImageDrawable(folderDrawable);
						holder.detailView.setText(item.details);
						holder.detailView.setVisibility(View.VISIBLE);
						// Emphasized folders get a gold name colour, set after the select-mode
						// colour, so it overrides the selection highlight.
						if (item.emphasized) {
							holder.nameView.setTextColor(0xFFC0AA2C);
						}
					}
				} else {
					// 未知
					holder.icon.setImageDrawable(thumbnails2.mUnknownDrawable);
					holder.detailView.setVisibility(View.INVISIBLE);
				}
				// The check mark shows only in select mode for items without checkHidden; GONE,
				// not INVISIBLE, frees its space in the row.
				if (selectMode && !item.checkHidden) {
					holder.checkView.setVisibility(View.VISIBLE);
					if (item.selected) {
						holder.checkView.setImageDrawable(selectOnDrawable);
					} else {
						holder.checkView.setImageDrawable(selectOffDrawable);
					}
				} else {
					holder.checkView.setVisibility(View.GONE);
				}
			}
			return v;
		}
	}

	@Override
	public void showDrivePopup() {
	}

	/**
	 * (Re)loads the current directory using its existing path details.
	 */
	@Override
	public void refresh() {
		// Saves the current scroll first so reloading the same folder keeps the position.
		if (currentDir2 != null) {
			saveScrollPosition();
			openDirectory(currentDir2, null);
		}
	}

	public SmbFileItem getCurrentDir() {
		return currentDir2;
	}

	@Override
	public String getCurrentPath() {
		if (currentDir2 != null) {
			return currentDir2.path;
		}
		return "";
	}

	/**
	 * Lists one folder for one adapter: onPreExecute shows the progress bar, doInBackground
	 * fetches and sorts into pendingItems, and onPostExecute hides progress and publishes the rows
	 * unless the task was stopped.
	 */
	private class DirectoryLoadTask extends CommonTask<Void, Void, Void> {
		ListView listView;
		BaseFileAdapter adapter;
		boolean scrollToSaved;
		/**
		 * Set by stopTask or by an exception; doInBackground checks it between steps and
		 * onPostExecute skips publishing when it is set.
		 */
		boolean stopped;

		public DirectoryLoadTask(ListView listView, BaseFileAdapter adapter, boolean scrollToSaved) {
			super();
			this.listView = listView;
			this.adapter = adapter;
			this.scrollToSaved = scrollToSaved;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			setLoading(true);
		}

		public void stopTask() {
			// Calling it twice has no further effect; the stopped flag makes doInBackground return
			// at its next check.
			if (!stopped) {
				cancel(false);
				stopped = true;
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// 读取文件列表
				SmbListRequest request = new SmbListRequest(adapter.folder, true, false, false);
				SmbTaskExecutor.getInstance().execute(request);
				if (1 != request.getResult()) {
					// 读取失败
					return null;
				}

				// 是否线程停止
				if (stopped) {
					return null;
				}

				SmbFileItem[] files = request.files;
				if (files != null && files.length > 0) {
					// 文件列表排序
					fileSorter2.sort(files);

					// 是否线程停止
					if (stopped) {
						return null;
					}
					for (int i = 0; i < files.length; i++) {
						adapter.pendingItems.add(files[i]);
					}
				}

			} catch (Exception e) {
				// An exception marks the task stopped, so onPostExecute shows nothing new.
				stopped = true;
				LogUtil.e(e);
			}
			return null;
		}

		@Override
		protected void onCancelled() {
			if (adapter == FileListView.this.adapter) {
				setLoading(false);
			}
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Void result) {
			setLoading(false);
			// Publishing happens only here, on completion, so a cleared adapter never receives
			// rows from its old task.
			if (!stopped && !isCancelled()) {
				// Append the loaded items
				adapter.items.addAll(adapter.pendingItems);
				// Notify adapter that data list has changed and allow it to fill the list view
				adapter.notifyDataSetChanged();
				adapter.setDirty(true);

				if (scrollToSaved) {
					// The position is applied now and again 100 ms later unless the activity is
					// finishing. Example: savedScrollPos -1 with savedListTop 0 puts row 0 at the
					// top both times.
					listView2.setSelectionFromTop(savedScrollPos >= 0 ? savedScrollPos : 0, savedListTop);
					// Apply the position again after a short delay
					listView2.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (activity2.isFinishing())
								return;
							listView2.setSelectionFromTop(savedScrollPos < 0 ? 0 : savedScrollPos, savedListTop);
						}
					}, 100);
				}
				LogUtil.d(TAG, "[move] mOldScrollPos=" + savedScrollPos + ",mOldListTop=" + -savedListTop);
			}
		}
	}

	class ViewHolder {
		/** The icon representing the file */
		private ImageView icon;
		/** The view displaying the name of the file */
		private TextView nameView;
		/** The view displaying the item details */
		private TextView detailView;
		/** Selection check mark */
		private ImageView checkView;
	}

	/**
	 * 显示当前目录
	 * 
	 * @param thisFolder
	 * @param parentFolder
	 */
	public void openDirectory(SmbFileItem thisFolder, SmbFileItem parentFolder) {
		showDirectory3(thisFolder, parentFolder, false);
	}

	/**
	 * 显示某个目录
	 * 
	 * @param thisFolder
	 * @param parentFolder
	 * @param autoLaunch
	 */
	public void showDirectory3(SmbFileItem thisFolder, SmbFileItem parentFolder, boolean autoLaunch) {
		if (thisFolder == null) {
			ToastUtil.show(activity2, R.string.msg_noexist_folder_noarg, Toast.LENGTH_SHORT);
			return;
		}
		listener2.setDirty(false);
		loading = false;
		if (!thisFolder.equals(currentDir2)) {
			// 清空缩略图队列
			ThumbnailCache.getInstance().clear();
			thumbnailLoader.clearQueue();
		}
		currentDir2 = thisFolder;
		if (adapter != null) {
			adapter.clearItems(true);
		}
		adapter = new DirectoryAdapter(currentDir2, parentFolder);
		listView2.setAdapter(adapter);
		// Set current path in text bar
		getPathNavigationView().setText(currentDir2.path);
		if (activity2.getWrapperActivity() != null) {
			activity2.getWrapperActivity().onDirectoryOpened(thisFolder, homeDir.path, mode == 1, autoLaunch);
		}
	}

	@Override
	protected void onItemClick2(ListView l, View v, int arg1, long arg3) {
		try {
			SmbFileItem item = (SmbFileItem) adapter.getItem(arg1);
			if (null != item) {
				if (selectMode) {
					// 多选模式
					if (item.isDirectory && item.name.equals("..")) {
						// Up directory
						LogUtil.v(TAG, "Proceeding to " + item);

						// When moving up, restore the last pushed scroll position
						if (!scrollStack.isEmpty()) {
							ScrollPosition scrollPosition = (ScrollPosition) scrollStack.pop();
							savedScrollPos = scrollPosition.position;
							savedListTop = scrollPosition.top;
						}
						openDirectory(item, currentDir2);
					} else {
						// 目录和文件都可以选择
						item.selected = !item.selected;
						adapter.notifyDataSetChanged();
					}
				} else {
					if (adapter != null) {
						adapter.clearItems(false);
					}
					if (item.isDirectory) {
						// Directory item clicked
						LogUtil.v(TAG, "Proceeding to " + item);
						resetScrollPosition();
						if (item.name.equals("..")) {
							// Up directory
							navigateUp();
						} else {
							pushScrollPosition();
							openDirectory(item, currentDir2);
						}
					} else {
						long currentClickTime = System.currentTimeMillis();
						if (currentClickTime - lastClickTime2 < 1000) {
							return;
						}
						lastClickTime2 = currentClickTime;
						int file_type = item.fileType;

						// For types in the 64 and 48 groups, an existing local copy whose length
						// equals the item's nonzero size opens at once; otherwise the user is
						// offered streaming. Example: size 2048 with a local length of 2048 opens
						// directly, while a size of 0 never matches.
						if ((file_type & 0xF0) == 64 || (file_type & 0xF0) == 48) {
							// 看本地文件，若已经存在
							String fileLocalPath = getLocalPath(item);
							File localFile = new File(fileLocalPath);
							if (localFile.exists() && (item.size > 0 && item.size == localFile.length())) {
								downloadAndOpen(item, 0);
							} else {
								streamFile(item, 0);
							}
						} else {
							// Open item that corresponds to adapter row pressed
							downloadAndOpen(item, 0);
						}
					}
				}
			}
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}

	/**
	 * 启动流
	 * 
	 * @param item
	 */
	private void streamFile(final SmbFileItem item, final int resultCode) {
		DialogHelper.showTwoButtonDialog(activity2, item.name, activity2.getString(R.string.msg_do_you_execute_streaming_play), activity2
				.getString(R.string.streaming), new Runnable() {
			@Override
			public void run() {
				if (!activity2.isFinishing()) {
					stopStreaming();

					try {
						final ShareHttpServer server = new ShareHttpServer();
						streamServer = server;
						new Thread() {
							@Override
							public void run() {
								server.setFiles(item.smbFile, null);
								activity2.runOnUiThread(new Runnable() {
									@Override
									public void run() {

										try {
											int file_type = item.fileType;
											if ((file_type & 0xF0) == 64) {
												// 视频流
												Intent intent = new Intent(Intent.ACTION_VIEW);
												// The stream URL is the server's base URL followed
												// by the encoded path of a File built from the
												// item's remote file.
												intent.setDataAndType(Uri.parse(server.getBaseUrl()
														+ Urix.fromFile(new File(item.smbFile.getPath()), intent).getEncodedPath()), "video/*");
												// NEW_TASK lets the player start as a separate task
												// from this activity.
												intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
												activity2.startActivity(intent);
											} else if ((file_type & 0xF0) == 48) {
												// 音频流
												Intent intent = new Intent(Intent.ACTION_VIEW);
												intent.setDataAndType(Uri.parse(server.getBaseUrl()
														+ Urix.fromFile(new File(item.smbFile.getPath()), intent).getEncodedPath()), "audio/*");
												intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
												activity2.startActivity(intent);
											}
										} catch (ActivityNotFoundException e) {
											LogUtil.e(e);
										}
									}
								});
							}
						}.start();
					} catch (IOException e) {
						if (StringUtils.isNotNull(e.getMessage())) {
							ToastUtil.show(activity2, e.getMessage(), Toast.LENGTH_LONG);
						}
					}
				}
			}
		}, activity2.getString(R.string.download_and_play), new Runnable() {
			@Override
			public void run() {
				if (activity2.isFinishing())
					return;
				downloadAndOpen(item, resultCode);
			}
		}, true);
	}

	/**
	 * 停止流
	 */
	private void stopStreaming() {
		// Any failure is logged; if stop throws, streamServer keeps its old value.
		try {
			if (streamServer != null) {
				streamServer.stop();
				streamServer = null;
			}
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}

	/**
	 * Builds the local download path of a remote item, creating missing parent folders.
	 * 
	 * @param item
	 * @return
	 */
	private String getLocalPath(SmbFileItem item) {
		File destinationDir = new File(AppPaths.SMB_DOWNLOAD_PATH);
		if (!destinationDir.exists()) {
			destinationDir.mkdirs();
		}
		String destPath = item.localPath;
		if (TextUtils.isEmpty(destPath)) {
			String remotePathDir = item.parentPath;
			String relativePath = "";
			if (remotePathDir.startsWith(homeDir.path) && remotePathDir.length() > homeDir.path.length()) {
				relativePath = remotePathDir.substring(homeDir.path.length());
			}
			destPath = destinationDir.getAbsolutePath();
			if (relativePath.length() > 0) {
				if (!relativePath.startsWith("/")) {
					destPath += File.separator;
				}
				destPath += relativePath;
			}
			if (!item.name.startsWith("/") && !destPath.endsWith("/")) {
				destPath += File.separator;
			}
			destPath += item.name;
		}
		File destfile = new File(destPath);
		if (null != destfile.getParentFile() && !destfile.getParentFile().exists()) {
			destfile.getParentFile().mkdirs();
		}
		return destfile.getAbsolutePath();
	}

	/**
	 * 先下载再打开文件
	 * 
	 * @param resultCode
	 */
	private void downloadAndOpen(final SmbFileItem item, final int resultCode) {
		String fileLocalPath = getLocalPath(item);

		File localFile = new File(fileLocalPath);
		if (localFile.exists() && (item.size > 0 && item.size == localFile.length())) {
			if (TextUtils.isEmpty(item.localPath)) {
				item.localPath = fileLocalPath;
			}
			// 直接打开文件
			openFile(item, localFile, resultCode);
		} else {
			// 下载文件
			final File dest2 = new File(fileLocalPath);
			ResultCallback callback = new ResultCallback() {
				@Override
				public void run(Object result) {
					onResult((Boolean) result);
				}

				public void onResult(Boolean result) {
					if (result != null && result.booleanValue() && dest2.exists()) {
						item.localPath = dest2.getAbsolutePath();
						// 打开文件
						openFile(item, dest2, resultCode);
					}
				}
			};
			OpenFileTask task = new OpenFileTask(activity2, item, dest2.getAbsolutePath(), item.size, callback);
			task.startTask(new Void[]{null});
		}
	}

	/**
	 * 打开文件
	 * 
	 * @param item
	 * @param resultCode
	 */
	private void openFile(SmbFileItem item, File file, int resultCode) {
		this.lastAction = resultCode;
		lastModified2 = file.lastModified();
		lastOpenTime = System.currentTimeMillis();
		if (23 == resultCode) {
			activity2.sendFiles(file, false);
		} else if (80 == resultCode) {
			activity2.sendFiles(file, true);
		} else if (25 == resultCode) {
			activity2.openRemoteFile(item, file);
		} else if (81 == resultCode) {
			activity2.previewRemoteArchive(item, file);
		} else if (82 == resultCode) {
			Intent intent = new Intent(activity2, ComicViewerFastActivity.class);
			intent.putExtra("imagepath", item.localPath);
			activity2.startActivity(intent);
		} else if (31 == resultCode) {
			Intent intent = new Intent(activity2, ImagePreViewActivity.class);
			intent.putExtra("imagepath", item.localPath);
			activity2.startActivity(intent);
		} else if (30 == resultCode) {
			Intent intent = new Intent(activity2, HexViewerActivity.class);
			intent.putExtra("filepath", item.localPath);
			activity2.startActivity(intent);
		} else if (64 == resultCode) {
			Util.startInternalTxtViewer(activity2, file, false);
		} else if (65 == resultCode) {
			Util.startImgViewer(activity2, file, false);
		} else if (66 == resultCode) {
			Util.startAudio(activity2, file, false);
		} else if (67 == resultCode) {
			Util.startVideo(activity2, file, true);
		} else if (resultCode == 0) {
			int file_type = item.fileType;
			if (file_type == 32) {
				// 如果是SWF文件
				Util.startSwfViewer(activity2, file, false);
			} else if ((file_type & 0xF0) == 16) {
				// 如果是图片文件
				Util.startImgViewer(activity2, file, false);
			} else if ((file_type & 0xF0) == 48) {
				Util.startAudio(activity2, file, false);
			} else if ((file_type & 0xF0) == 64) {
				Util.startVideo(activity2, file, false);
			} else if ((file_type & 0xF0) == 80) {
				activity2.openRemoteFile(item, file);

			} else if (file_type == 96 || file_type == 97) {
				// 如果是内置浏览器能够打开的文件
				Util.startInternalTxtViewer(activity2, file, false);
			} else if ((file_type & 0xF0) == 96) {
				Util.startExternalTxtViewer(activity2, file, file_type, false);
			} else if (file_type == 33) {
				// PDF文件
				Util.startPdfViewer(activity2, file, false);
			} else if (file_type == 35) {
				// APK文件
				Util.startApk(activity2, file, false);
			} else if (file_type == 36) {
				Util.startHtmlViewer(activity2, file, false);
			} else if (StringUtils.isNotNull(item.extension) && Util.isSupportedCodeFile(item.extension)) {
				if (!AppSettings.getInstance().useCodeViewer) {
					Util.startRelativeViewer(activity2, file, false);
					return;
				}
				activity2.checkEncodingAndView(file);

			} else {
				Util.startRelativeViewer(activity2, file, false);
			}
		}

		// After opening, a file in the 16 group with no thumbnail gets one built from the local
		// copy, and the list is redrawn to show it; failures are only logged.
		if ((item.fileType & 0xF0) == 16 && item.thumbnail == null) {
			// 如果是图片文件，且缩略图缓存为空，则创建缩略图
			try {
				Bitmap thumbnail = BitmapUtil.getThumbnailFromFile(activity2, file.getAbsolutePath());
				if (thumbnail != null) {
					item.thumbnail = thumbnail;
					refreshAdapter();
				}
			} catch (Exception e) {
				LogUtil.e(e);
			}
		}

	}

	@Override
	public boolean isSelectable(int pos) {
		return true;
	}

	@Override
	public ArrayList getSelectedItems() {
		if (adapter != null) {
			return adapter.getItems();
		}
		return null;
	}

	@Override
	public void onPositionChanged(int oldPos, int newPos) {
		if (adapter != null) {
			ArrayList selected_items = new ArrayList();
			ArrayList items = adapter.getItems();
			if (items != null) {
				Iterator itor = items.iterator();
				while (itor.hasNext()) {
					SmbFileItem item = (SmbFileItem) itor.next();
					if (item.selected) {
						selected_items.add(item);
					}
				}
				SmbFileItem oldItem = (SmbFileItem) adapter.getItem(oldPos);
				SmbFileItem newItem = (SmbFileItem) adapter.getItem(newPos);
				if (oldItem == null || newItem == null) {
					return;
				}
				// Add a selected copy of the dragged item when it is not selected yet
				int k = 0;
				while (k < selected_items.size()) {
					if (selected_items.get(k) == oldItem) {
						break;
					}
					k++;
				}
				if (k >= selected_items.size()) {
					SmbFileItem dragged = new SmbFileItem(oldItem.smbFile);
					dragged.selected = true;
					selected_items.add(dragged);
				}
			}
		}
	}

	@Override
	public void onPageSelected(int position) {
		// Shows the item menu for the row at position, except for the ".." row.
		if (adapter != null) {
			SmbFileItem item = (SmbFileItem) adapter.getItem(position);
			if (item != null && !item.name.equals("..")) {
				showItemMenu(item);
			}
		}
	}

	/**
	 * Stops streaming and thumbnail loading and clears the list.
	 */
	@Override
	public void reloadCurrent() {
		stopStreaming();
		if (thumbnailLoader != null) {
			thumbnailLoader.stopLoading(false);
		}
		if (adapter != null) {
			adapter.clearItems(true);
		}
	}

	/**
	 * Shows or hides the loading progress bar
	 * 
	 * @param loading
	 */
	@Override
	public void setLoading(boolean loading) {
		// GONE removes the progress bar from the layout while not loading.
		if (loading) {
			progressBar3.setVisibility(View.VISIBLE);
		} else {
			progressBar3.setVisibility(View.GONE);
		}
	}

	/**
	 * 释放流
	 */
	public void releaseStream() {
		stopStreaming();
	}

	/**
	 * 从当前路径上转，转到上一级目录
	 */
	@Override
	public boolean navigateUp() {
		try {
			if (homeDir.equals(currentDir2) || rootDir2.equals(currentDir2)) {
				return false;
			}
			resetScrollPosition();
			// When moving up, restore the last pushed scroll position
			if (!scrollStack.isEmpty()) {
				ScrollPosition scrollPosition = (ScrollPosition) scrollStack.pop();
				savedScrollPos = scrollPosition.position;
				savedListTop = scrollPosition.top;
			}
			boolean isHome = homeDir.path.equals(currentDir2.parentPath);
			SmbFileItem item = new SmbFileItem(AccountManager.getInstance().getRootFile(), currentDir2.parentPath, 2, 0, isHome, currentDir2.parentPath);
			openDirectory(item, currentDir2);
			return true;
		} catch (Exception e) {
			LogUtil.e(e);
		}
		return false;
	}

	/**
	 * Copies the selected items, plus the item at index, to destDir.
	 * 
	 * @param destDir
	 * @param index
	 */
	public void copySelectedTo(File destDir, int index) {
		if (adapter != null && destDir.exists() && destDir.isDirectory()) {
			// 从列表中获取选择的对象
			ArrayList selected_items = new ArrayList();
			ArrayList items = adapter.getItems();
			if (items != null) {
				Iterator itor = items.iterator();
				while (itor.hasNext()) {
					SmbFileItem item = (SmbFileItem) itor.next();
					if (item.selected) {
						selected_items.add(item);
					}
				}
				SmbFileItem newItem = (SmbFileItem) adapter.getItem(index);
				if (newItem == null) {
					return;
				}
				int k = 0;
				while (k < selected_items.size()) {
					if (selected_items.get(k) == newItem) {
						break;
					}
					k++;
				}

				if (k >= selected_items.size()) {
					// 在最后插入一个对象
					SmbFileItem dest2 = (SmbFileItem) newItem.clone();
					dest2.selected = true;
					dest2.order = newItem.order;
					dest2.fileType = newItem.fileType;
					dest2.name = newItem.name;
					selected_items.add(dest2);
				}

				if (selected_items.size() > 0) {
					activity2.downloadFiles(selected_items, destDir, mode);
				}
			}
		}
	}

	/**
	 * Offers text, image, audio and video viewers as codes 64 to 67; the shared callback routes
	 * them through the 64 group to downloadAndOpen.
	 */
	public void showMediaMenu(SmbFileItem item) {
		prepareMenuDialog();
		ArrayList items = new ArrayList();

		items.add(new ContextMenuItem(activity2.getString(R.string.popup_menitem_text), 64, null, null));
		items.add(new ContextMenuItem(activity2.getString(R.string.popup_menitem_image), 65, null, null));
		items.add(new ContextMenuItem(activity2.getString(R.string.popup_menitem_audio), 66, null, null));
		items.add(new ContextMenuItem(activity2.getString(R.string.popup_menitem_video), 67, null, null));

		contextMenu2.setTitleText(item.name);
		
		contextMenu2.setTitleBarVisible(true);
		contextMenu2.setItems(items);
		contextMenu2.setTag(item);
		contextMenu2.scrollToTop();
		contextMenu2.show();
	}

	/**
	 * Shared debounce timestamp: row clicks on files skip taps within 1000 ms, menu results skip
	 * picks within 500 ms.
	 */
	private long lastClickTime2;

	@Override
	public void setActive(boolean active) {
		// The fade runs only when the pane changes from inactive to active, using
		// navigationVisible as the previous state; becoming inactive hides the border and button
		// and cancels any running fade.
		if (active) {
			pathNavigationView2.setBorderColor(Color.GREEN);
			borderView.setVisibility(View.VISIBLE);
			openDirButton2.setVisibility(View.VISIBLE);
			if (!navigationVisible) {
				openDirButton2.clearAnimation();
				if (fadeAnimation != null) {
					openDirButton2.startAnimation(fadeAnimation);
				}
			}
		} else {
			pathNavigationView2.clearBackground();
			borderView.setVisibility(View.INVISIBLE);
			openDirButton2.setVisibility(View.INVISIBLE);
			openDirButton2.clearAnimation();
		}
		navigationVisible = active;
	}

	@Override
	public void onClick(View v) {
		// Only clicks on the path bar are handled; they go to showDrivePopup.
		if (pathNavigationView2 == v) {
			showDrivePopup();
		}
	}

}
