/*
 * Runs one panel of a two-panel file browser: it shows a directory as a list, moves between
 * folders, tracks the selection and passes drags and pastes to the activity. navigateTo calls
 * showDirectory4, which puts a new FileListAdapter on the list. The adapter's constructor starts a
 * LoadTask that lists, filters and sorts the folder off the main thread into pendingItems, then
 * moves them into items on the main thread and restores the scroll position. currentDir,
 * scrollPosition, scrollTop and positionStack are shared by the navigation methods and the task,
 * with scrollPosition -1 meaning no saved position. setupViews must run first because every other
 * method uses the views it binds for the chosen side.
 */
package fc.app.listview;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.text.SpannableStringBuilder;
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

import fc.app.FolderCompare;
import fc.control.DraggableListViewEx;

import app.filelist.FileItem;
import app.filelist.GridScrollListener;
import app.ui.dialog.ContextMenuItem;
import app.ui.dialog.DialogHelper;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.sdcardstatus.ui.custom.DrivePathNavigationView;
import org.test.flashtest.systeminfo.SystemDetailDialog;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.FileThumbNail;
import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ThemeUtil;
import org.test.flashtest.util.ToastUtil;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import imageloader.ImageLoader;
import imaging.ImageLoaders;
import callback.ResultCallback;
import sorting.FileSorter;
import fileops.PathUtil;
import settings.AppSettings;
import settings.ScrollPosition;
import settings.SortOrder;

/**
 * Receives taps on the path bar through onClick, and drop positions plus scroll start and end
 * events from the list through GridScrollListener.
 */
public class FileListView implements View.OnClickListener, GridScrollListener {
	private final String TAG = "FileListView2";

	/**
	 * Replaced by a new adapter on every navigation; it stays null only until resetState makes the
	 * first navigateTo call.
	 */
	public FileListAdapter adapter;
	private DraggableListViewEx listView;
	private ProgressBar progressBar;

	/**
	 * 1 selects the left views and the "left_path" preference key; any other value selects the
	 * right ones.
	 */
	private int panelSide;
	DrivePathNavigationView pathNavigationView;

	/**
	 * Set by loadSavedPath and showDirectory4, and written out by saveState.
	 */
	File currentDir;
	/**
	 * topDir and rootDir are both "/": navigateUp stops at either one, and the adapter leaves out
	 * the ".." row when the folder equals topDir.
	 */
	private File topDir;
	private File rootDir;
	private boolean selectionMode;

	private boolean lightTheme;
	private ImageView openDirButton;
	private BitmapDrawable upIcon;
	private BitmapDrawable selectOnIcon;
	private BitmapDrawable selectOffIcon;

	private AlphaAnimation fadeAnimation;
	private DisplayImageOptions thumbOptions;
	private DisplayImageOptions apkOptions;
	private DisplayImageOptions imageOptions;

	private ImageLoader imageLoader = ImageLoader.getInstance();

	private ColorStateList textColors;
	private boolean useDragDrop;

	/**
	 * scrollPosition and scrollTop are the first visible row and its pixel offset to restore after
	 * the next load; -1 means none, which lets LoadTask put the focused entry there instead.
	 */
	private int scrollPosition = 0;
	private int scrollTop = 0;

	private SystemDetailDialog detailDialog;
	private ResultCallback dialogCallback;

	/**
	 * Holds the previous state, so setActive plays the fade only when the panel goes from inactive
	 * to active.
	 */
	private boolean isActive = false;
	private FolderCompare activity;
	private FileThumbNail thumbnail;
	private LayoutInflater inflater;
	private FileListListener listener;
	private View listBorder;

	private int sortType;
	private int sortOrder;
	private boolean sortAscending;
	private boolean sortByName;
	private boolean sortByDate;
	private HiddenFileFilter hiddenFilter;

	/**
	 * Points at the storage list while the storage dialog is in use, so the dialog callback can
	 * turn a returned index into a File.
	 */
	private List fileList;
	/**
	 * resetState sets this to true, so LoadTask keeps dot-files unless it is changed.
	 */
	private boolean showHidden;
	private FileSorter fileSorter;
	/**
	 * Holds one ScrollPosition for each step down into a subfolder; ".." and navigateUp pop it to
	 * restore where the parent list was.
	 */
	private Stack positionStack;

	/**
	 * The activity's layout must contain the left_ or right_ views chosen by panelSide, because
	 * setupViews looks them up right away and also starts the first directory load.
	 */
	public FileListView(FolderCompare activity, FileListListener listener, int panelSide) {
		this.activity = activity;
		this.listener = listener;
		this.panelSide = panelSide;
		/** check if light theme is used */
		this.lightTheme = ThemeUtil.isUsingLightTheme(activity);

		setupViews(activity);
	}

	/**
	 * Views and listeners must be bound before resetState, because resetState attaches touch
	 * listeners to the list and path views and then navigates, which needs listView and the path
	 * view.
	 */
	private void setupViews(Context c) {
		thumbnail = FileThumbNail.create(c);

		upIcon = (BitmapDrawable) c.getResources().getDrawable(R.drawable.fc_up);
		selectOnIcon = (BitmapDrawable) c.getResources().getDrawable(R.drawable.fc_select_on);
		selectOffIcon = (BitmapDrawable) c.getResources().getDrawable(R.drawable.fc_select_off);

		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Both branches bind the same set of widgets, only from the left or right ids, and tell
		// the list which side it is on.
		if (1 == panelSide) {
			progressBar = (ProgressBar) activity.findViewById(R.id.left_progress);
			listView = (DraggableListViewEx) activity.findViewById(R.id.left_list);
			pathNavigationView = (DrivePathNavigationView) activity.findViewById(R.id.left_dir);
			openDirButton = (ImageView) activity.findViewById(R.id.left_opendir);
			listBorder = activity.findViewById(R.id.left_list_border);
			listView.setLeftSide(true);
		} else {
			progressBar = (ProgressBar) activity.findViewById(R.id.right_progress);
			listView = (DraggableListViewEx) activity.findViewById(R.id.right_list);
			pathNavigationView = (DrivePathNavigationView) activity.findViewById(R.id.right_dir);
			openDirButton = (ImageView) activity.findViewById(R.id.right_opendir);
			listBorder = activity.findViewById(R.id.right_list_border);
			listView.setLeftSide(false);
		}

		SmbPanel.register(this);

		/** path view style */
		pathNavigationView.setDarkMode(true);
		pathNavigationView.setTextSize(12.0F);

		// List taps go to onItemClick3 with this panel's list view as the source.
		this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
				FileListView.this.onItemClick3(FileListView.this.listView, view, position, id);
			}
		});
		// The list keeps a back reference and uses this object as its drop listener, so a finished
		// drag arrives as onPositionChanged.
		this.listView.setFileListview(this);
		this.listView.setDropListener(this);

		pathNavigationView.setOnClickListener(this);

		// The drag-and-drop setting is read only once here; a later change has no effect on an
		// existing panel.
		useDragDrop = AppSettings.getInstance().dragAndDrop;
		listView.setEnableDragAndDrop(useDragDrop);

		// The first load starts inside resetState, before the image options exist; getView reads
		// thumbOptions, apkOptions and imageOptions only when rows are drawn.
		resetState();
		initImageOptions();
	}

	/**
	 * The null check on thumbOptions makes repeat calls keep the options that already exist
	 * instead of building new ones.
	 */
	private void initImageOptions() {
		if (thumbOptions == null) {
			thumbOptions = new DisplayImageOptions.Builder().cacheInMemory().cacheOnDisk(true).considerExifParams(true)
					.build();
			apkOptions = ImageLoaders.createVideoOptions();
			imageOptions = ImageLoaders.createAudioOptions();
		}
	}

	/**
	 * Sets selection, sorting and path defaults, attaches the touch listener, loads the saved
	 * path, shows that folder, and leaves the panel looking inactive until setActive(true).
	 */
	private void resetState() {
		selectionMode = false;
		showHidden = true;
		sortOrder = AppSettings.getInstance().fileInfoMode;
		positionStack = new Stack();

		// With sort type 36, initSorter ignores the three flags below and builds sorter 32 with
		// all flags true.
		sortType = 36;
		sortAscending = true;
		sortByName = true;
		sortByDate = true;

		rootDir = new File("/");
		topDir = new File("/");
		// This is only a default; loadSavedPath overwrites currentDir before navigateTo uses it.
		currentDir = Environment.getExternalStorageDirectory();
		hiddenFilter = new HiddenFileFilter();
		initSorter(sortType, sortAscending, sortByName, sortByDate, false);

		// One listener instance serves both the list and the path bar, so a touch on either
		// reports this panel through onPanelTouched.
		TouchListener tl = new TouchListener();
		getListView().setOnTouchListener(tl);
		getPathView().setOnTouchListener(tl);
		loadSavedPath();

		navigateTo(currentDir, null);

		// The border and open-folder button start hidden; setActive(true) shows them.
		listBorder.setVisibility(View.INVISIBLE);
		openDirButton.setVisibility(View.INVISIBLE);
		// Fades from fully opaque to transparent over 1000 ms; fillAfter keeps the button
		// transparent after the fade ends.
		fadeAnimation = new AlphaAnimation(1, 0);
		fadeAnimation.setFillAfter(true);
		fadeAnimation.setDuration(1000);
	}

	/**
	 * Records the first visible row and its child's top offset so refresh can put the reloaded
	 * list back in the same place; an empty list gives offset 0.
	 */
	private void saveScrollPosition() {
		scrollPosition = listView.getFirstVisiblePosition();
		View v = listView.getChildAt(0);
		scrollTop = (v == null) ? 0 : v.getTop();
	}

	/**
	 * Same measurement as saveScrollPosition, but pushed onto positionStack before going into a
	 * subfolder so a later ".." or navigateUp can pop it.
	 */
	private void pushScrollPosition() {
		int pos = listView.getFirstVisiblePosition();
		View v = listView.getChildAt(0);
		int top = (v == null) ? 0 : v.getTop();
		positionStack.push(new ScrollPosition(pos, top));
	}

	/**
	 * Types 32 to 34 pass the flags through, 35 forces the name flag true, and 36 ignores every
	 * argument and uses type 32 with all true; any other value leaves fileSorter as it was, which
	 * is null if no sorter has been built yet.
	 */
	private void initSorter(int sortType, boolean fSortAscending, boolean fSortByName, boolean fSortByDate, boolean directorySorting) {
		switch (sortType) {
			case 32: {
				fileSorter = FileSorter.create(32, fSortByName, fSortByDate, fSortAscending);
				break;
			}
			case 33: {
				fileSorter = FileSorter.create(33, fSortByName, fSortByDate, fSortAscending);
				break;
			}
			case 34: {
				fileSorter = FileSorter.create(34, fSortByName, fSortByDate, fSortAscending);
				break;
			}
			case 35: {
				fileSorter = FileSorter.create(35, true, fSortByDate, fSortAscending);
				break;
			}
			case 36: {
				fileSorter = FileSorter.create(32, true, true, true);
				break;
			}
		}
	}

	/**
	 * The dialog and its callback are built once; later calls return early and showStorageDialog
	 * reuses the same dialog.
	 */
	private void showDetailDialog() {
		if (detailDialog != null)
			return;

		if (dialogCallback == null) {
			// Return code -1 stands for the "/" row; any other code is an index into fileList, so
			// code 2 with three storages opens fileList.get(2), and an index past the end does
			// nothing.
			dialogCallback = new ResultCallback() {
				public void onResult(Integer returnCode) {
					if (returnCode != null) {
						try {
							File file = null;
							if (returnCode == -1) {
								file = new File("/");
							} else if (fileList != null && returnCode < fileList.size()) {
								file = (File) fileList.get(returnCode);
							} else {
								return;
							}
							// Only an existing directory is opened, with the scroll cleared so the
							// new list starts at its top.
							if (file != null && file.exists() && file.isDirectory()) {
								clearScrollPosition();
								navigateTo(file, null);
							}
						} catch (Exception e) {
							LogUtil.e(e);
						}
					}
				}

				@Override
				public void run(Object val) {
					onResult((Integer) val);
				}
			};
		}

		detailDialog = new SystemDetailDialog(activity, null, dialogCallback);
		detailDialog.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
	}

	/**
	 * Reads the key that saveState writes for this side; a missing or empty value falls back to
	 * external storage. The path is not checked here; a folder that no longer exists gives an
	 * empty list when the adapter is built.
	 */
	private void loadSavedPath() {
		SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
		String path = null;
		if (panelSide == 1) {
			path = prefs.getString("left_path", null);
		} else {
			path = prefs.getString("right_path", null);
		}
		if (TextUtils.isEmpty(path)) {
			path = Environment.getExternalStorageDirectory().getAbsolutePath();
		}
		currentDir = new File(path);
	}

	/**
	 * Activating colors the path border green and shows the border and button, fading the button
	 * only on the inactive-to-active transition; deactivating hides them and stops any running
	 * fade.
	 */
	public void setActive(boolean isActive) {
		if (isActive) {
			pathNavigationView.setBorderColor(Color.GREEN);

			listBorder.setVisibility(View.VISIBLE);
			openDirButton.setVisibility(View.VISIBLE);
			if (!this.isActive) {
				openDirButton.clearAnimation();
				openDirButton.startAnimation(fadeAnimation);
			}
		} else {
			pathNavigationView.clearBackground();

			listBorder.setVisibility(View.INVISIBLE);
			openDirButton.setVisibility(View.INVISIBLE);
			openDirButton.clearAnimation();
		}
		this.isActive = isActive;
	}

	/**
	 * A drag from row startPos onto row endPos. The list's selected items are collected, and the
	 * dragged row is added as a selected copy if it was not already selected, so the paste carries
	 * the dragged item plus the current selection. The paste is refused with a toast when
	 * PathUtil.containsTargetFolder reports that the target is among the items; otherwise
	 * activity.pasteFiles runs.
	 */
	@Override
	public void onPositionChanged(int startPos, int endPos) {
		if (adapter != null) {
			ArrayList<FileItem> selectedItems = new ArrayList<FileItem>();
			ArrayList<FileItem> items = adapter.getItems();
			if (items != null) {
				for (FileItem item : items) {
					if (item.loading) {
						selectedItems.add(item);
					}
				}
				FileItem startItem = (FileItem) adapter.getItem(startPos);
				FileItem endItem = (FileItem) adapter.getItem(endPos);
				if (startItem != null && endItem != null) {
					boolean bInSelectedItems = false;
					for (int i = 0; i < selectedItems.size(); i++) {
						// Reference comparison works because both the selected items and startItem
						// come from the same adapter list.
						if (selectedItems.get(i) == startItem) {
							bInSelectedItems = true;
							break;
						}
					}
					if (!bInSelectedItems) {
						// A new FileItem is added, so the real row's selected flag and its check
						// mark stay unchanged.
						FileItem draggedItem = new FileItem(startItem.file);
						draggedItem.loading = true;
						selectedItems.add(draggedItem);
					}
					if (selectedItems.size() > 0) {
						if (PathUtil.containsTargetFolder(endItem.file, selectedItems)) {
							ToastUtil.show(activity, activity.getString(R.string.msg_paste_otherfolder), Toast.LENGTH_SHORT);
						} else {
							activity.pasteFiles(selectedItems, endItem.file, panelSide);
						}
					}
				}
			}
		}
	}

	/** 전체항목 선택 취소 */
	public void deselectAll(Context context) {
		if (adapter != null) {
			adapter.deselectAllItems();
			adapter.notifyDataSetChanged();
			ToastUtil.show(context, context.getString(R.string.deselect_all), Toast.LENGTH_SHORT);
		}
	}

	/**
	 * -1 marks no saved position: LoadTask replaces it with the focused entry's index only while
	 * the values are -1 and 0, and onPostExecute treats -1 as row 0.
	 */
	void clearScrollPosition() {
		scrollPosition = -1;
		scrollTop = 0;
	}

	@Override
	public void onPageSelected(int position) {
	}

	@Override
	public boolean isSelectable(int position) {
		return true;
	}

	/**
	 * Paging comes back on when a held row is let go; onScrollEnd turns it off while a row is held.
	 */
	@Override
	public void onScrollStart() {
		if (activity.getPagingController() != null) {
			activity.getPagingController().getViewPager().setPagingEnabled(true);
		}
	}

	/**
	 * Returns null before any adapter exists, so callers must check.
	 */
	public ArrayList getItems() {
		if (adapter != null) {
			return adapter.getItems();
		}
		return null;
	}

	/**
	 * get current path
	 */
	public String getCurrentPath() {
		if (currentDir != null) {
			try {
				return currentDir.getCanonicalPath();
			} catch (IOException e) {
				LogUtil.e(e);
			}
		}
		return "";
	}

	public String getCurrentAbsolutePath() {
		if (currentDir != null) {
			return currentDir.getAbsolutePath();
		}
		return "";
	}

	public DrivePathNavigationView getPathView() {
		return pathNavigationView;
	}

	public FileListView getFileListView() {
		return this;
	}

	/**
	 * For example, when getCanonicalPath fails the method returns "" and the absolute path is
	 * shown instead.
	 */
	public String getDisplayPath() {
		String path = getCurrentPath();
		if (TextUtils.isEmpty(path)) {
			path = getCurrentAbsolutePath();
		}
		return path;
	}

	public int getPanelSide() {
		return panelSide;
	}

	public FileListListener getListener() {
		return listener;
	}

	@Override
	public void onScrollEnd() {
		if (activity.getPagingController() != null) {
			activity.getPagingController().getViewPager().setPagingEnabled(false);
		}
	}

	/**
	 * Rejects only names that begin with '.'; a null or empty name is accepted, so ".git" is
	 * hidden and "a.txt" is shown.
	 */
	class HiddenFileFilter implements FileFilter {
		@Override
		public boolean accept(File pathname) {
			String fileName = pathname.getName();
			if (fileName == null || fileName.length() < 1 || fileName.charAt(0) != '.') {
				return true;
			}
			return false;
		}
	}

	@Override
	public void onClick(View v) {
		// Taps on the path bar are ignored while the activity's busy flag is set.
		if (pathNavigationView == v) {
			if (!activity.busy.get()) {
				showStorageDialog();
			}
		}
	}

	public void refreshList() {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	public DraggableListViewEx getListView() {
		return this.listView;
	}

	/** 파일 붙여넣기 */
	public void pasteItemsTo(File targetFolder, int position) {
		if (adapter != null) {
			if (targetFolder.exists() && targetFolder.isDirectory()) {
				ArrayList<FileItem> selectedItems = new ArrayList<FileItem>();
				ArrayList<FileItem> items = adapter.getItems();
				if (items != null) {
					for (FileItem item : items) {
						if (item.loading) {
							selectedItems.add(item);
						}
					}
					FileItem startItem = (FileItem) adapter.getItem(position);
					if (startItem != null) {
						boolean bInSelectedItems = false;
						for (int i = 0; i < selectedItems.size(); i++) {
							if (selectedItems.get(i) == startItem) {
								bInSelectedItems = true;
								break;
							}
						}
						if (!bInSelectedItems) {
							FileItem targetItem = new FileItem(startItem.file);
							targetItem.loading = true;
							targetItem.rotation = startItem.rotation;
							targetItem.itemCount = startItem.itemCount;
							targetItem.rawName = startItem.rawName;
							selectedItems.add(targetItem);
						}
						if (selectedItems.size() > 0) {
							if (PathUtil.containsTargetFolder(targetFolder, selectedItems)) {
								ToastUtil.show(activity, activity.getString(R.string.msg_paste_otherfolder), Toast.LENGTH_SHORT);
							} else {
								activity.pasteFiles(selectedItems, targetFolder, panelSide);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Returns false at topDir or rootDir, or if navigation throws. The scroll is cleared first and
	 * then restored from the stack if an entry exists; the current folder is passed as focusFile,
	 * so an empty stack lets LoadTask scroll to the child folder in the parent listing.
	 */
	public boolean navigateUp() {
		try {
			if (!topDir.equals(currentDir) && !rootDir.equals(currentDir)) {
				clearScrollPosition();
				if (!positionStack.isEmpty()) {
					ScrollPosition sp = (ScrollPosition) positionStack.pop();
					scrollPosition = sp.position;
					scrollTop = sp.top;
				}
				navigateTo(currentDir.getParentFile(), currentDir);
				return true;
			}
		} catch (Exception e) {
			LogUtil.e(e);
		}
		return false;
	}

	/**
	 * In selection mode a row toggles its check mark and ".." still navigates. Otherwise the
	 * running load is stopped and only folder rows navigate, with the scroll pushed when going
	 * down and popped on "..". File rows do nothing here.
	 */
	protected void onItemClick3(ListView l, View v, int position, long id) {
		try {
			FileItem item = (FileItem) adapter.getItem(position);
			if (item == null)
				return;
			File file = item.file;
			if (!file.exists()) {
				LogUtil.w(TAG, "Click on non-existing file " + file);
				return;
			}
			if (selectionMode) {
				// We're in selection mode. Depending on the item clicked
				// item shall be selected or unselected. Special case
				// is ".." item, used for navigation.
				if (item.depth == 2 && item.rawName.equals("..")) {
					LogUtil.v(TAG, "Proceeding to " + file);
					if (!positionStack.isEmpty()) {
						ScrollPosition p = (ScrollPosition) positionStack.pop();
						scrollPosition = p.position;
						scrollTop = p.top;
					}
					navigateTo(file, currentDir);
					return;
				} else if (file.isFile() || file.isDirectory()) {
					item.loading = !item.loading;
					adapter.notifyDataSetChanged();
					return;
				}
			} else {
				if (adapter != null) {
					// Passing false stops the load task without clearing the lists; showDirectory4
					// clears the old adapter on a background thread once navigation goes ahead.
					adapter.stopAndClear(false);
				}

				if (item.depth == 2) {
					LogUtil.v(TAG, "Proceeding to " + file);
					clearScrollPosition();
					if (item.rawName.equals("..")) {
						if (!positionStack.isEmpty()) {
							ScrollPosition p = (ScrollPosition) positionStack.pop();
							scrollPosition = p.position;
							scrollTop = p.top;
						}
					} else {
						pushScrollPosition();
					}
					navigateTo(file, currentDir);
				}
			}
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}

	public boolean isSelectionMode() {
		return selectionMode;
	}

	/**
	 * Does nothing when there are no storages. The "/" row, with code -1, is added just before the
	 * first storage. Each readable storage is added with its list index as the code, so skipping
	 * an unreadable one leaves the other codes still matching fileList.
	 */
	public void showStorageDialog() {
		if (AppSettings.storageDirs.size() == 0) {
			return;
		}
		showDetailDialog();

		BitmapDrawable rootIcon = null;
		BitmapDrawable internalFlash = null;
		BitmapDrawable externalFlash = null;
		try {
			// The theme value is 2 for a light theme and 0 otherwise; DialogHelper uses it to pick
			// the icon resources.
			int theme = 0;
			if (lightTheme)
				theme = 2;
			rootIcon = (BitmapDrawable) activity.getResources().getDrawable(DialogHelper.rootIcon(theme));
			internalFlash = (BitmapDrawable) activity.getResources().getDrawable(DialogHelper.internalStorageIcon(theme));
			externalFlash = (BitmapDrawable) activity.getResources().getDrawable(DialogHelper.externalStorageIcon(theme));
		} catch (Exception e) {
			LogUtil.e(e);
		}

		ArrayList<ContextMenuItem> menuItems = new ArrayList<ContextMenuItem>();

		String desc = null;
		List usbStorageList = AppSettings.storageDirs;
		fileList = usbStorageList;
		for (int i = 0; i < usbStorageList.size(); i++) {
			if (i == 0) {
				File rootPath = new File("/");
				if (rootPath.exists() && rootPath.canRead()) {
					desc = "/";
					menuItems.add(new ContextMenuItem(new SpannableStringBuilder(desc), -1, rootIcon, null));
				}
			}

			File file = (File) usbStorageList.get(i);
			if (file.exists() && file.canRead()) {
				BitmapDrawable icon = externalFlash;
				// Only the storage that matches the external storage directory gets the internal
				// icon; all others get the external one.
				if (FileUtil.isEqualsFolder(Environment.getExternalStorageDirectory(), file)) {
					icon = internalFlash;
				}
				desc = file.getName() + "\n" + file.getAbsolutePath();
				menuItems.add(new ContextMenuItem(new SpannableStringBuilder(desc), i, icon, null));
			}
		}

		detailDialog.setCallback(dialogCallback);
		detailDialog.setItems(menuItems);
		detailDialog.setExtra(null);
		detailDialog.scrollToTop();
		detailDialog.show();
	}

	/**
	 * Cancels image work and stops the load; the lists are cleared once a background thread has
	 * released the rows' bitmaps.
	 */
	public void stopLoading() {
		imageLoader.stop();
		if (adapter != null) {
			adapter.stopAndClear(true);
		}
	}

	/**
	 * Saves the scroll before reloading, so the same folder comes back at the same place; here
	 * image tasks are always cancelled, while showDirectory4 cancels them only when the folder
	 * changes.
	 */
	public void refresh() {
		if (currentDir != null) {
			imageLoader.stop();
			saveScrollPosition();
			navigateTo(currentDir, null);
		}
	}

	/**
	 * Kept in each row view's tag so a recycled row skips the findViewById lookups.
	 */
	class ViewHolder {
		private ImageView thumbnail;
		private TextView topText;
		private TextView bottomText;
		private ImageView checkIcon;
	}

	/**
	 * The Object-typed overrides only cast and forward to the Void-typed methods below.
	 */
	private class LoadTask extends CommonTask {
		boolean stopped;
		BaseFileAdapter adapter;
		boolean restoreScroll;

		public LoadTask(BaseFileAdapter adapter, boolean restoreScroll) {
			super();
			this.adapter = adapter;
			this.restoreScroll = restoreScroll;
		}

		/**
		 * stopped is set by stopTask or by an exception while loading; isCancelled also covers a
		 * cancel made directly on the task.
		 */
		private boolean isStopRequested() {
			return (stopped || isCancelled());
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return doInBackground((Void[]) params);
		}

		@Override
		protected void onCancelled() {
			if (adapter == FileListView.this.adapter) {
				setProgressVisible(false);
			}
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Object result) {
			onPostExecute((Void) result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			setProgressVisible(true);
		}

		/**
		 * cancel(false) does not interrupt the worker; doInBackground checks stopped between its
		 * steps and onPostExecute drops the results.
		 */
		public void stopTask() {
			if (!stopped) {
				cancel(false);
				stopped = true;
			}
		}

		/**
		 * Lists the folder's names, drops dot-names when showHidden is false, sorts them with
		 * fileSorter and wraps each in a FileItem. Results go to pendingItems only, so the list's
		 * items change only in onPostExecute on the main thread. Folder rows also get their child
		 * count here.
		 */
		protected Void doInBackground(Void... params) {
			try {
				ArrayList names = new ArrayList();
				File file = adapter.currentDir;
				// File.list returns null when the folder cannot be read, which is handled the same
				// as an empty folder.
				String[] fileNames = file.list();
				if (fileNames != null && fileNames.length > 0) {
					for (String fileName : fileNames) {
						if (showHidden) {
							// Add ALL files.
							names.add(new File(file, fileName));
						} else {
							// Add only non-hidden files.
							if (fileName.length() <= 0 || fileName.charAt(0) != '.') {
								names.add(new File(file, fileName));
							}
						}
					}
				}

				if (stopped) {
					return null;
				}

				// An empty folder returns early, so items keeps only the ".." row, if there is
				// one.
				if (names.size() == 0) {
					return null;
				}

				File[] files = (File[]) names.toArray(new File[names.size()]);
				names.clear();
				fileSorter.sort(files);

				if (stopped) {
					return null;
				}

				int cnt = topDir.equals(adapter.currentDir) ? 0 : 1;
				for (File f : files) {
					FileItem fileItem = new FileItem(f);

					if (f.isFile()) {
						fileItem.depth = 1;
						// focusOnFile decides whether the focus name is matched against files or
						// against folders. The first match clears focusFile, so only one entry is
						// focused.
						if (adapter.focusFile != null && adapter.focusOnFile) {
							// check if this file should be focused
							if (adapter.focusFile.getName().equals(fileItem.rawName)) {
								// A saved position wins over focus. Only after clearScrollPosition
								// (-1, 0) is cnt used: if the focused folder is the fifth sorted
								// entry after a ".." row, cnt is 5 and scrollPosition becomes 5.
								if (scrollPosition == -1 && scrollTop == 0) {
									scrollPosition = cnt;
									scrollTop = 0;
								}
								adapter.focusFile = null;
							}
						}
					} else if (f.isDirectory()) {
						fileItem.depth = 2;
						FileUtil.fillItemforFolderChildCount(activity, fileItem);

						if (adapter.focusFile != null && !adapter.focusOnFile) {
							// check if this file should be focused
							if (adapter.focusFile.getName().equals(fileItem.rawName)) {
								// focused makes getView draw this folder's name in a different
								// color.
								fileItem.failed = true;
								if (scrollPosition == -1 && scrollTop == 0) {
									scrollPosition = cnt;
									scrollTop = 0;
								}
								adapter.focusFile = null;
							}
						}
					}
					adapter.pendingItems.add(fileItem);
					cnt++;
				}
			} catch (Exception e) {
				stopped = true;
				LogUtil.e(e);
			}
			return null;
		}

		/**
		 * The progress bar is hidden even when the task was stopped. Otherwise the loaded rows are
		 * added after the ".." row that the constructor placed, and the saved position is applied
		 * now and again 100 ms later unless the task has been stopped by then.
		 */
		protected void onPostExecute(Void result) {
			setProgressVisible(false);

			if (isStopRequested()) {
				return;
			}

			adapter.items.addAll(adapter.pendingItems);
			adapter.notifyDataSetChanged();

			if (restoreScroll) {
				// A position of -1 is turned into row 0.
				listView.setSelectionFromTop(scrollPosition >= 0 ? scrollPosition : 0, scrollTop);
				listView.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (isStopRequested()) {
							return;
						}
						listView.setSelectionFromTop(scrollPosition >= 0 ? scrollPosition : 0, scrollTop);
					}
				}, 100);
			}

			LogUtil.d(TAG, "[move] mOldScrollPos=" + scrollPosition + ",mOldListTop=" + (-scrollTop));
		}
	}

	public void setProgressVisible(boolean visible) {
		if (visible) {
			progressBar.setVisibility(View.VISIBLE);
		} else {
			progressBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Stores the absolute path under this side's key, which is the key loadSavedPath reads; a null
	 * currentDir stores null, and the next start then falls back to external storage.
	 */
	public void saveState(SharedPreferences.Editor editor) {
		String path = null;
		if (currentDir != null) {
			path = currentDir.getAbsolutePath();
		}
		if (panelSide == 1) {
			editor.putString("left_path", path);
		} else {
			editor.putString("right_path", path);
		}
	}

	/**
	 * Same as showDirectory4 with the smart paging state off; focusFile may be null.
	 */
	public void navigateTo(File file, File focusFile) {
		showDirectory4(file, focusFile, false);
	}

	/** 전체항목 선택 */
	public void selectAll(Context context) {
		if (adapter != null) {
			adapter.selectAllItems();
			adapter.notifyDataSetChanged();
			ToastUtil.show(context, context.getString(R.string.select_all), Toast.LENGTH_SHORT);
		}
	}

	/**
	 * Ignored while the activity is busy; a null folder shows a toast. Otherwise action mode is
	 * ended, the old adapter is stopped and cleared on a background thread, and a new adapter
	 * starts its own load. The paging controller is told the new path, with true meaning the left
	 * panel.
	 */
	public void showDirectory4(File file, File focusFile, boolean useSmartPagingState) {
		if (activity.busy.get()) {
			return;
		}
		if (file == null) {
			ToastUtil.show(activity, R.string.msg_noexist_folder_noarg, Toast.LENGTH_SHORT);
			return;
		}

		listener.setActionMode(false);

		if (!file.equals(currentDir)) {
			imageLoader.stop();
		}

		currentDir = file;
		if (adapter != null) {
			adapter.stopAndClear(true);
		}
		adapter = new FileListAdapter(currentDir, focusFile);
		listView.setAdapter(adapter);
		getPathView().setText(currentDir.getAbsolutePath());
		if (activity.getPagingController() != null) {
			activity.getPagingController().onPathChanged(file, (panelSide == 1), useSmartPagingState);
		}
	}

	/**
	 * Building one starts the load for dir. For a path that does not exist or is not a folder, the
	 * list stays empty, no task starts and the progress bar is hidden.
	 */
	private class FileListAdapter extends BaseFileAdapter {
		private int highlightColor;
		private int loadedCount;

		public FileListAdapter(File dir, File focusFile) {
			// focusOnFile keeps its default of false when there is no focusFile, so the folder
			// branch in LoadTask is the one that would look for a match.
			if (null != focusFile) {
				focusOnFile = focusFile.isFile();
			}
			loading = false;
			items = new ArrayList(150);
			pendingItems = new ArrayList(150);
			loadedCount = 0;

			LogUtil.v(TAG, panelSide + "->showDirectory( " + dir + " )");

			// This sets the adapter's own currentDir field, which LoadTask reads, not the outer
			// panel's field.
			currentDir = dir;
			this.focusFile = focusFile;

			if (!currentDir.exists()) {
				LogUtil.w(TAG, "Attepted traversing to non-existing path: " + dir);
				setProgressVisible(false);
				return;
			}

			if (!currentDir.isDirectory()) {
				LogUtil.w(TAG, "Attempted traversing to non-directory path: " + dir);
				setProgressVisible(false);
				return;
			}

			// The ".." row points at the parent folder and is marked infoFilled, so getView does
			// not look it up again.
			if (!topDir.equals(currentDir)) {
				FileItem fi = new FileItem(currentDir.getParentFile(), 2, 0, true, "..");
				fi.checked = true;
				items.add(fi);
			}

			highlightColor = Color.parseColor("#fda226");

			loadTask = new LoadTask(this, true);
			loadTask.startTask(new Void[]{null});
		}

		/**
		 * Marks the adapter as loading and stops its task. With async true, the rows' bitmaps are
		 * released on a new thread, which then clears both lists on the UI thread. refreshPending
		 * makes the next getCount send one change notice.
		 */
		public void stopAndClear(boolean async) {
			loading = true;
			if (loadTask != null) {
				loadTask.stopTask();
			}
			if (async) {
				new Thread() {
					@Override
					public void run() {
						for (int i = 0; i < items.size(); i++) {
							FileItem fi = (FileItem) items.get(i);
							if (fi.thumbnail != null) {
								fi.thumbnail = null;
							}
						}
						listView.post(new Runnable() {
							@Override
							public void run() {
								items.clear();
								pendingItems.clear();
								FileListAdapter.this.notifyDataSetChanged();
							}
						});
					}
				}.start();
			}
			setRefreshPending(true);
		}

		public ArrayList getItems() {
			return items;
		}

		/**
		 * Every row except ".." gets selected, so the parent link is never part of a paste.
		 */
		public void selectAllItems() {
			for (FileItem item : (ArrayList<FileItem>) items) {
				if (item.depth == 2 && item.rawName.equals("..")) {
				} else {
					item.loading = true;
				}
			}
		}

		public void setRefreshPending(boolean refreshPending) {
			this.refreshPending.set(refreshPending);
		}

		public void deselectAllItems() {
			for (FileItem item : (ArrayList<FileItem>) items) {
				item.loading = false;
			}
		}

		/**
		 * The pending flag is cleared before notifying, so the notice fires once and does not lead
		 * back into itself.
		 */
		public int getCount() {
			if (refreshPending.get()) {
				refreshPending.set(false);
				this.notifyDataSetChanged();
			}
			return items.size();
		}

		/**
		 * Out-of-range positions return null, which is why click and drop handlers check the
		 * result before using it.
		 */
		public Object getItem(int position) {
			if (items != null && items.size() > position && position >= 0) {
				return items.get(position);
			}
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses a recycled row's ViewHolder when there is one. Text colors are taken from the
		 * first inflated row and used as the normal color later. Row details are filled on first
		 * display using sortOrder.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			ViewHolder viewHolder;
			if (convertView == null) {
				view = (ViewGroup) inflater.inflate(R.layout.fc_main_list_item, parent, false);
				viewHolder = new ViewHolder();
				viewHolder.thumbnail = (ImageView) view.findViewById(R.id.row_image);
				viewHolder.topText = (TextView) view.findViewById(R.id.top_view);
				viewHolder.bottomText = (TextView) view.findViewById(R.id.bottom_view);
				viewHolder.checkIcon = (ImageView) view.findViewById(R.id.checkIv);
				viewHolder.thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);

				if (textColors == null) {
					textColors = viewHolder.topText.getTextColors();
				}

				view.setTag(viewHolder);
			} else {
				view = (RelativeLayout) convertView;
				viewHolder = (ViewHolder) convertView.getTag();
			}

			FileItem fileItem = (FileItem) getItem(position);
			if (fileItem != null) {
				fileItem.orderIndex = position;
				if (!fileItem.checked) {
					FileUtil.fillItemfoForViewing(activity, fileItem, true, sortOrder);
				}

				// Background order is highlighted first, then marked in gray; otherwise any
				// existing background is removed so a recycled row does not keep an old color.
				if (fileItem.marked) {
					view.setBackgroundColor(selectionColor);
				} else if (fileItem.cancelled) {
					view.setBackgroundColor(Color.GRAY);
				} else {
					if (view.getBackground() != null) {
						view.setBackgroundDrawable(null);
					}
				}

				String info = fileItem.rawName;
				viewHolder.topText.setText(info);

				// Selected rows are drawn in highlightColor only in selection mode; all other rows
				// go back to the saved default colors.
				if (textColors != null) {
					if (selectionMode && fileItem.loading) {
						viewHolder.topText.setTextColor(highlightColor);
					} else {
						viewHolder.topText.setTextColor(textColors);
					}
				}

				// The row position is stored as the image's tag and under the loader's own key,
				// and is also passed to every loader call below.
				viewHolder.thumbnail.setTag(position);
				viewHolder.thumbnail.setTag(R.id.thumbImageUniversalLoader, position);
				int itemType = fileItem.depth;
				if (itemType == 1) {
					// set the thumbnail bitmap
					thumbnail.setImageDrawable(viewHolder.thumbnail, fileItem.itemCount);
					int fileType = fileItem.itemCount;
					// The upper four bits of fileType choose the loader: 16 goes to displayImage,
					// 48 to displayAudioThumb, 64 to displayVideoThumb, and the exact type
					// 35 to displayApkIcon. For example, 0x13 & 0xf0 is 16. A bitmap or icon
					// already cached on the item is used without loading.
					if ((fileType & 0xf0) == 16) {
						if (fileItem.thumbnail != null) {
							viewHolder.thumbnail.setImageBitmap(fileItem.thumbnail);
						} else if (fileType != 21 && (fileType != 16 || fileItem.file.length() <= (1 << 20))) {
							// type 21 and type 16 files over 1 MB get no loaded thumbnail
							Uri fileUri = Uri.fromFile(fileItem.file);
							imageLoader.displayImage(fileUri.toString(), viewHolder.thumbnail, thumbOptions, position, null);
						}
					} else if ((fileType & 0xf0) == 48) {
						if (fileItem.thumbnail != null) {
							viewHolder.thumbnail.setImageBitmap(fileItem.thumbnail);
						} else {
							Uri fileUri = Uri.fromFile(fileItem.file);
							imageLoader.displayAudioThumb(fileUri.toString(), viewHolder.thumbnail, imageOptions, position, null);
						}
					} else if ((fileType & 0xf0) == 64) {
						if (apkOptions != null) {
							Uri fileUri = Uri.fromFile(fileItem.file);
							imageLoader.displayVideoThumb(fileUri.toString(), viewHolder.thumbnail, apkOptions, position, null);
						}
					} else if (fileType == 35) {
						if (fileItem.drawable != null) {
							viewHolder.thumbnail.setImageDrawable(fileItem.drawable);
						} else {
							imageLoader.displayApkIcon(null, activity.getPackageManager(), fileItem.path, viewHolder.thumbnail, thumbOptions, position, null);
						}
					}

					viewHolder.bottomText.setText(fileItem.sizeText);
					viewHolder.bottomText.setVisibility(View.VISIBLE);
				} else if (itemType == 2) {
					// ".." gets the up icon; any other folder gets the shared folder drawable.
					if (fileItem.rawName.equals("..")) {
						viewHolder.thumbnail.setImageDrawable(upIcon);
					} else {
						viewHolder.thumbnail.setImageDrawable(thumbnail.mFolderDrawable);
					}
					viewHolder.bottomText.setText(fileItem.sizeText);
					viewHolder.bottomText.setVisibility(View.VISIBLE);
					// This comes after the selection color above, so a focused folder's name
					// always shows this color.
					if (fileItem.failed) {
						viewHolder.topText.setTextColor(0xFFC0AA2C);
					}
				} else {
					viewHolder.thumbnail.setImageDrawable(thumbnail.mUnknownDrawable);
					viewHolder.bottomText.setVisibility(View.INVISIBLE);
				}
				// The check mark appears only in selection mode and only on rows not flagged
				// noCheckbox.
				if (selectionMode && !fileItem.loaded) {
					viewHolder.checkIcon.setVisibility(View.VISIBLE);
					if (fileItem.loading) {
						viewHolder.checkIcon.setImageDrawable(selectOnIcon);
					} else {
						viewHolder.checkIcon.setImageDrawable(selectOffIcon);
					}
				} else {
					viewHolder.checkIcon.setVisibility(View.GONE);
				}
			}

			return view;
		}
	}

	/**
	 * Holds the state that FileListAdapter and LoadTask share: the visible items, the pending
	 * results, the task, the refresh flag, and the folder and focus target to load.
	 */
	private abstract class BaseFileAdapter extends BaseAdapter {
		protected boolean loading;
		protected ArrayList items;
		protected ArrayList pendingItems;
		protected LoadTask loadTask;
		protected AtomicBoolean refreshPending = new AtomicBoolean(false);
		protected int selectionColor = SortOrder.highlightColor;
		protected File currentDir;
		protected File focusFile;
		protected boolean focusOnFile;
	}

	/**
	 * Returns false, so the touch still reaches the view's own scrolling and click handling after
	 * the panel is reported as touched.
	 */
	class TouchListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// notify touch event
			listener.onPanelTouched(getFileListView());
			return false;
		}
	}

	/**
	 * Shows the border with the focus drawable, or hides it and puts back the plain border
	 * drawable.
	 */
	public void setFocusBorder(boolean focusMode) {
		if (focusMode) {
			listBorder.setVisibility(View.VISIBLE);
			listBorder.setBackgroundResource(R.drawable.fc_listview_focus_border);
		} else {
			listBorder.setVisibility(View.INVISIBLE);
			listBorder.setBackgroundResource(R.drawable.fc_listview_border);
		}
	}

	/**
	 * Leaving selection mode clears every check mark; either way the list redraws so the check
	 * icons appear or disappear.
	 */
	public void setSelectionMode(boolean selectionMode) {
		this.selectionMode = selectionMode;
		if (!selectionMode) {
			adapter.deselectAllItems();
		}
		adapter.notifyDataSetChanged();
	}
}
