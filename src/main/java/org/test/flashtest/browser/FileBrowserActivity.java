/*
 * Drives a folder browser screen whose fields hold the current folder, browse root, sort options,
 * selection, search text and view state. Typed search text passes through SearchTextWatcher to
 * scheduleFilter, which posts filterRunnable to start a FilterOfListContentAscTask with the stored
 * pattern. Media broadcasts reach MediaReceiver, which triggers a storage refresh.
 * onStorageRefreshed then rebuilds the shortcut spinner, ignoring calls whose token no longer
 * matches loadToken. Moving to a folder runs updateShortCutForFolder, which selects or appends
 * that folder's spinner entry, and copy or move hands the selected items to FileCopyMoveActivity
 * with request code 2.
 *
 * Runs a file-browser screen that turns shortcut, bookmark and folder-search choices into folder
 * changes. Each entry point resolves a target directory and sets the browseRoot field: the
 * external storage directory when the target lies under it, otherwise "/". It then calls
 * openFolder, which hands the target to navigateTo with a null root. navigateTo cancels pending
 * filtering, clears the filter text and notifies the scroll main, or dispatches a tab action in
 * multi-select mode. It then stops the old adapter and installs a fresh list or grid adapter for
 * currentFolder, depending on viewMode. Copy and move results return through static helpers that
 * either toast or start a progress job on selectedFiles into currentFolder.
 *
 * Runs a file-browser screen. It opens folders, builds a clickable breadcrumb bar from the current
 * path, and routes context-menu actions together with the item they were chosen for. It also
 * starts archive creation, copy/move selection and OTG media playback. Media broadcasts refresh
 * the listing and start an asynchronous storage rescan tagged with a load token. USB broadcasts
 * show an attach notice once per connection. Menus, receivers, tasks, caches and the scroll stack
 * are built up as the screen is used and are all torn down in releaseResources, which also bumps
 * the token so late rescan results can be told apart.
 *
 * Runs a file browser screen that shows one folder through a list adapter (viewMode 0) or a grid
 * adapter, and reacts to taps, long presses, drag-and-drop and menu actions. Taps go through
 * handleItemClick, which toggles an item's loading flag in multi-select mode, moves into folders,
 * returns a file for a content request, or passes the item to openFile or openOtgFile, which pick
 * a handler from the item's itemCount code. The selection helpers, context menu, detail tasks and
 * image preview all read the loading flags of the adapter that matches viewMode. isRefreshing is a
 * one-shot flag that several openFile branches clear as they use it.
 *
 * Drives a file-browser screen that shows the current folder in either a list or a grid adapter,
 * chosen by viewMode, and runs actions on the files the user picks there. Selection lives in
 * selectedFiles and in each item's loading flag, and most actions start from one of those two
 * sources. Those actions include rename, move to the hidden zone, media scan, archive preview and
 * open-as. Long-running checks go off the main thread through Task, and their results return
 * on the main thread. Actions that change the folder finish by calling onMediaUnmounted, which
 * reloads the listing.
 *
 * Hosts a file browser screen that holds a list or grid of FileItem entries and routes the actions
 * chosen for them. loadFolderInfo runs a FolderLoader for currentFolder. Its callbacks restore the
 * scroll position and the per-folder sort flags, then refresh through onMediaUnmounted;
 * resetSortOptions applies fixed flags the same way. handleContextAction is the central
 * dispatcher: it debounces taps, sorts an integer action code by its high nibble, calls the copy,
 * move, delete, extract, share, viewer and shortcut helpers, and closes contextMenu afterwards.
 * unzipItem runs extraction through an UnZipBrowserDialog whose callback hands the job to
 * BackgroundTaskHolder or to UnZipProgressDialogEx, and viewMode decides whether listAdapter or
 * gridAdapter answers selection queries.
 *
 * Runs a file browser screen that shows folder contents as a list or grid, with a path bar, a
 * filter box, a copy/move action bar and pull-to-refresh. onCreate picks the theme and layout,
 * then resolves the starting folder and browse root in this order: launch intent extras, then
 * saved instance state. It registers a media broadcast receiver and wires click, drop and refresh
 * listeners back to this activity. Folder choices returned by another screen are resolved on an IO
 * thread and handed back on the main thread. The filter box, the filter toggle and the
 * selected-files bar all share the fields filterText, filterTask and selectedFiles.
 *
 * Shows one folder's contents in a list (viewMode 0) or a grid (other values), walks up the folder
 * tree on the back key, and starts batch rename, send, unzip, create-folder and create-zip dialogs
 * for the items whose loading flag is set in the active adapter. currentFolder, browseRoot and
 * defaultRoot are shared by back navigation, event-driven refreshes and the dialogs, which all
 * read the folder being shown. onStart registers with the event bus and onStop unregisters, so bus
 * events arrive only between those calls. onResume finishes the activity when some AppSettings
 * values no longer match the cached fields, and otherwise reloads unless activityResultFlag is
 * set. Instance state carries the current folder, the root and the content-mode flag across
 * recreation.
 *
 * Extends a file browser activity with confirm, delete, search-filter, storage-event and
 * hidden-file handling. Deletions collect paths, ask an ArchiveActionDialog for confirmation and a
 * mode, then hand the paths to a trash or delete progress dialog whose callback calls
 * onMediaUnmounted. Unless a permission grant is pending, in which case it only sets
 * activityResultFlag. viewMode picks between listAdapter (0) and gridAdapter (anything else). Text
 * edits reach scheduleFilter only when the text really changes, and storage broadcasts call
 * onMediaUnmounted and refreshStorageAsync while the activity is alive.
 */
package org.test.flashtest.browser;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import app.dialog.CheckBoxDialog;
import app.dialog.CreateArchiveDialog;
import app.filelist.FileItem;
import app.filelist.GridScrollHelper;
import app.filelist.GridScrollListener;
import app.ui.dialog.ChoiceDialog;
import app.ui.dialog.ContextMenuItem;
import app.ui.dialog.DialogHelper;
import app.ui.dialog.FileModeDialog;
import app.ui.dialog.PathPromptDialog;
import app.ui.dialog.SendDialog;
import callback.PairCallback;
import callback.ResultCallback;
import core.StringFormatter;
import dialogs.ChoicePopup;
import dialogs.RenameDialog;
import filelist.SelectionActionBar;
import foldersettings.FolderLoader;
import folderstate.FolderStateStore;
import xi.CompletionListener;
import xi.TutorialHelper;
import helper.ActivityHelper;
import hidezone.HideConfirmDialog;
import holder.ItemHolder;
import holder.ItemViewHolder;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import imageloader.ImageLoader;
import imaging.ImageLoaders;
import schedulers.IoSchedulers;
import listener.FileCaptureCallback;
import listing.ViewSpec;
import uithread.MainThreadScheduler;
import mediascan.MediaScanner;
import net.lingala.zip4j.exception.ZipException;
import org.dalvero.zipperplus7.R;
import org.greenrobot.eventbus.ThreadMode;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.ScrollMain;
import org.test.flashtest.bookmark.ShortcutActivity;
import org.test.flashtest.browser.control.StorageCapacityHeaderView;
import org.test.flashtest.browser.copy.FileBrowserShortCutAdapter;
import org.test.flashtest.browser.copy.FileCopyMoveActivity;
import org.test.flashtest.browser.copy.FolderSearchAutoCompleteAdapter;
import org.test.flashtest.browser.copy.FolderSearchAutoCompleteTextView;
import org.test.flashtest.browser.copy.ShortCutAdapter;
import org.test.flashtest.browser.copy.ShortCutItem.ShortCutType;
import org.test.flashtest.browser.copy.ShortCutItem;
import org.test.flashtest.browser.custom.BottomMenuBar;
import org.test.flashtest.browser.dialog.AlzPreviewDialog;
import org.test.flashtest.browser.dialog.BatchFileRenameDialog2;
import org.test.flashtest.browser.dialog.BatchFileRenameDialog;
import org.test.flashtest.browser.dialog.BatchUnZipDialog;
import org.test.flashtest.browser.dialog.BookMarkDialog;
import org.test.flashtest.browser.dialog.CmdDndDialog;
import org.test.flashtest.browser.dialog.CmdProgressDialog2;
import org.test.flashtest.browser.dialog.ContextMenuDialog;
import org.test.flashtest.browser.dialog.DetailedSelectDialog;
import org.test.flashtest.browser.dialog.MoveTrashCanProgressDialog2;
import org.test.flashtest.browser.dialog.OpenAsDialog;
import org.test.flashtest.browser.dialog.SevenZipPreviewDialog;
import org.test.flashtest.browser.dialog.UnZipBrowserDialog;
import org.test.flashtest.browser.dialog.UnZipProgressDialogEx;
import org.test.flashtest.browser.dialog.Zip4jPreviewDialog;
import org.test.flashtest.browser.dialog.ZipProgressDialogEx;
import org.test.flashtest.browser.dialog.folder.FolderRemoveDataInMediaDBDialog;
import org.test.flashtest.browser.dialog.folder.MediaScannerSelectDialog;
import org.test.flashtest.browser.dialog.hjsplit.FileJoinDialog;
import org.test.flashtest.browser.filebrowser.ExeFileExecuteTask;
import org.test.flashtest.browser.filebrowser.FilterOfListContentAscTask;
import org.test.flashtest.browser.filebrowser.FolderAdapter;
import org.test.flashtest.browser.filebrowser.FolderGridAdapter;
import org.test.flashtest.browser.filebrowser.FolderListAdapter;
import org.test.flashtest.browser.otgtask.MarshMallowOtgFileExecTask;
import org.test.flashtest.browser.task.DetailFileListTask;
import org.test.flashtest.browser.task.DetailFileTask;
import org.test.flashtest.browser.task.EncodingCheckerTask;
import org.test.flashtest.customview.HeaderGridView;
import org.test.flashtest.customview.MyHeaderListView;
import org.test.flashtest.pref.AllPreferences;
import org.test.flashtest.resizeimg.ImagePreViewActivity;
import org.test.flashtest.serviceback.BackgroundTaskHolder;
import org.test.flashtest.serviceback.ServiceCallback;
import org.test.flashtest.serviceback.UnZipWorkingMgrDialog;
import org.test.flashtest.systeminfo.SystemInfoAct;
import org.test.flashtest.tab.ScrollableTabActivity;
import org.test.flashtest.tutorial.zipfileguide.HelpUseGuideAct;
import org.test.flashtest.util.AbcEditTextUtil;
import org.test.flashtest.util.ActivityUtil;
import org.test.flashtest.util.BusProvider;
import org.test.flashtest.util.ColorUtil;
import org.test.flashtest.util.CommonUtil;
import org.test.flashtest.util.FileThumbNail;
import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.IntentUtil;
import org.test.flashtest.util.KeyboardUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.NotificationUtil;
import org.test.flashtest.util.NumberUtil;
import org.test.flashtest.util.ProgressDialogX;
import org.test.flashtest.util.ScreenUtil;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ThemeUtil;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.UIControlUtil;
import org.test.flashtest.util.Util;
import org.test.flashtest.util.cruton.Crouton;
import org.test.flashtest.util.cruton.Style;
import org.test.flashtest.util.otg.OTGFileUtils;
import org.test.flashtest.util.otg.OTGMediaFileExecChooser;
import org.test.flashtest.util.otg.OtgFile;
import org.test.flashtest.util.view.SafeClickListener;
import org.test.flashtest.viewer.comic.ComicViewerFastActivity;
import org.test.flashtest.viewer.hex.HexViewerActivity;
import otgstream.CancellableJob;
import pelmelix.activities.SetupPasswordActivity;
import pelmelix.dialog.MoveToHiddenZoneProgressDialog2;
import pincode.PinCodeManager;
import prefs.PrefUtil;
import prompts.ArchiveActionDialog;
import async.Task;
import settings.AppSettings;
import sorting.FileSorter;
import storage.AppPaths;
import storage.StorageUtil;
import textutil.StringSplitter;
import tooltip.ToolTipHelper;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;
import zipsplit.SplitZipChecker;

/**
 * Serves as its own click, safe-click, grid-scroll and pull-to-refresh listener, so all of these
 * callbacks share the activity's fields.
 *
 * file browser activity
 *
 * Receives clicks, grid scroll events and pull-to-refresh on top of ScrollKeepActivity, and
 * switches between the list and grid adapters whenever viewMode is 0 or not.
 */
public class FileBrowserActivity extends ScrollKeepActivity implements View.OnClickListener, SafeClickListener.OnSafeClick, GridScrollListener, SwipeRefreshLayout.OnRefreshListener {
    /**
     * Scope in which the current sort option is applied.
     *
     * Sets how far a sort or view choice applies; setApplyScope pushes it to the tab header.
     */
    public enum ApplyScope {
        /**
         * Undefined is the starting value of applyMode. applySortMode passes Default for mode 36
         * and AllApply for every other mode it accepts.
         */
        Undefined,
        Default,
        AllApply,
        FolderOnlyApply
    }

    /**
     * Evaluated once when the class loads. API level 29 is Android Q.
     */
    public static boolean isScopedStorage = Build.VERSION.SDK_INT >= 29;
    public int scrollPosition;
    public DisplayImageOptions displayOptions;
    public DisplayImageOptions primaryIconLoader;
    private int firstVisiblePosition;
    public DisplayImageOptions secondaryIconLoader;
    private int firstVisibleOffset;
    /**
     * Each detail task field holds at most one running task; a new request stops the previous one
     * before starting.
     */
    private DetailFileTask detailFileTask;
    public FileSorter sortOption;
    /**
     * Background tasks are kept only so releaseResources can stop them and drop the reference;
     * each is null when no task is held.
     */
    private DetailFileListTask detailFileListTask;
    public FileSorter folderSortOption;
    /**
     * Streaming job for OTG playback; cancelRunningJob runs before each new playback choice so an
     * older job is not left running.
     */
    private CancellableJob runningJob;
    private boolean isLoading;
    private TutorialHelper tutorialHelper;
    /**
     * Index 0 of the same array; resetSortOptions sets it back to 36.
     */
    public int selectedPosition;
    /**
     * When true, containsFolder scans the adapter, and navigateTo dispatches tab action 13 instead
     * of calling onFolderChanged.
     *
     * Only while this is true does action 92 mark the tapped item and refresh the count.
     */
    public boolean multiSelectMode; // 다중선택 모드
    /**
     * Set in unzipItem and cleared by the unzip dialog's key listener; while it is non-null,
     * unzipItem builds no second instance.
     */
    private MaterialShowcaseSequence showcaseView;
    /**
     * Reset to false on every navigation.
     *
     * Tracks whether the last toggleSelectAll selected everything; it decides the next toggle's
     * direction and the label of the select-all menu entry.
     *
     * Starts false in onCreate.
     *
     * Chooses between the select-all and deselect-all titles in onPrepareOptionsMenu.
     */
    private boolean allItemsSelected;
    /**
     * Holds the one running encoding check, so that a new request can stop the old one before it
     * starts its own.
     */
    private EncodingCheckerTask encodingCheckerTask;
    /**
     * Local copy of the drag-and-drop setting, so onResume can apply a change to the visible list
     * or grid without recreating the activity.
     */
    private boolean dragDropEnabled;
    /**
     * Holds the pending shortcut lookup started by updateShortCutForFolder. It is disposed and
     * cleared before a new lookup starts and before onStorageRefreshed replaces the adapter's
     * items.
     */
    private Task folderLoadDisposable;
    /**
     * The back key stops walking up at either of these two folders. Only browseRoot is saved and
     * restored with instance state.
     */
    private File defaultRoot;
    private Task refreshDisposable;
    /**
     * Passed into every ShortCutItem built for a plain folder, and reset to "/" when the current
     * folder has disappeared.
     *
     * Passed to ShortcutActivity when a shortcut is created; setStartFile changes it only to a
     * path that exists.
     */
    public File browseRoot;
    /**
     * Assigned only in navigateTo. It is the destination for copy and move jobs and decides
     * whether the hidden-cabinet menu entry appears.
     *
     * Folder shown now. onMediaUnmounted reopens it, new archives are placed inside it and
     * focus names are resolved against it, so it must be set before those run.
     *
     * loadFolderInfo and the unzip dialog call getAbsolutePath on it without a null check, so it
     * must be set before they run.
     *
     * The folder on screen. The back key compares it with both roots, bus events compare its path
     * with finished jobs, and the unzip and zip dialogs use it as their target folder.
     */
    public File currentFolder;
    /**
     * Rebuilt by buildShortCutList as the first external directory that is not internal storage,
     * or null. setupFolderSearch reads it as a second search root, so the shortcut list must be
     * built before the search is set up.
     */
    private File externalStorageDir;
    public String currentPath;
    /**
     * Optional; when non-null, its scroll position is copied into scrollPosition after each load.
     */
    public FolderStateStore folderState;
    /**
     * File name, relative to currentFolder, to select on the next refresh; onMediaUnmounted
     * consumes it whether or not the file still exists.
     */
    private String focusFileName;
    public int pendingCount;
    public boolean cachedPrefFlag;
    public boolean isSearching;
    /**
     * Registered in onCreate so storage mount and unmount broadcasts trigger a storage refresh.
     */
    private MediaReceiver mediaReceiver;
    /**
     * loadFolderInfo fills this flag and the ones after it (foldersFirst, isSearching, isLoading,
     * groupByType, isAllApply, ignoreCase) from indexes 1 to 7 of an eight-entry array, in that
     * order, and they always go back to applySortMode together.
     */
    private boolean isSortApplied;
    /**
     * Cleared on every navigation.
     *
     * Reset whenever the current folder is refreshed.
     *
     * Cleared on every item click in handleItemClick.
     *
     * Together with backPressTime, tracks the first press of the two-press close sequence used when
     * backKeyMode is 1.
     *
     * Cleared by every key-up that is not the back key.
     */
    private boolean backPressPending;
    private long backPressTime;
    public ActionMode actionMode;
    /**
     * Holds the paths of selected files; the background callables in checkSelectionInsideCurrent
     * and verifySelectionInsideCurrent read it on an IO thread.
     *
     * Passed as the source list to the copy and move progress jobs.
     *
     * Paths waiting for a copy or move. showCopyMoveBar clears the old list and replaces it only
     * when the new selection is non-empty.
     */
    ArrayList<String> selectedFiles;
    private boolean ignoreCase;
    public FileThumbNail thumbNail;
    public boolean foldersFirst;
    private BitmapDrawable checkIcon;
    public HiddenFileFilter hiddenFileFilter;
    private BitmapDrawable fileIconDrawable;
    private BitmapDrawable bookmarkIcon;
    /**
     * Compared with AppSettings fileInfoMode in onResume, where any mismatch finishes the
     * activity.
     */
    public int cachedPrefMode;
    private View commandLayout;
    private Toolbar toolBar;
    private ImageButton popupMenuBtn;
    private Spinner shortCutSpinner;
    private TextView selectedCountView;
    private ImageView leftArrowIcon;
    private ImageView rightArrowIcon;
    private EditText searchInput;
    /**
     * Chooses what popupMenuBtn does: 0 opens the context menu and any other value opens the
     * bookmark dialog. onCreate sets it to 0.
     */
    private int commandMode;
    /**
     * Bar shown while a copy or move is pending; its tag holds Integer 85 for copy or 86 for move,
     * so later code can tell which one was started.
     *
     * Its tag holds the Integer operation mode that onSafeClick reads when actionButton is
     * clicked.
     */
    ViewGroup actionContainer;
    public SwipeRefreshLayout refreshLayout;
    private ViewGroup folderSearchLayout; // 폴더 검색 layout
    ViewGroup filterMoveLayout;
    private FolderSearchAutoCompleteTextView folderSearchEditText; // 폴더 검색 edittext
    private ViewGroup copyInfoLayout;
    private ImageView folderSearchCancelIcon;
    private TextView copyInfoTv;
    private ProgressBar folderSearchProgress;
    private ImageView copyOptionBtn;
    private SearchTextWatcher searchTextWatcher;
    private ImageView copyMoreIv;
    private ViewGroup copyOptionToolTipBar;
    private TextView copyOptionTv;
    private FilterOfListContentAscTask filterTask;
    private Button copyCancelBtn;
    private Button actionButton;
    /**
     * USB attach/detach receiver created by registerUsbReceiver and handed to
     * unregisterUsbReceiver during teardown.
     */
    private BroadcastReceiver broadcastReceiver;
    public View bottomView;
    private HorizontalScrollView addressScroll;
    private ExeFileExecuteTask exeFileExecuteTask;
    private LinearLayout addressLayout;
    private ShortCutAdapter shortCutAdapter;
    public StorageCapacityHeaderView storageCapacityHeader;
    /**
     * Rebuilt by prepareContextMenu, which dismisses and releases the previous dialog first so
     * only one instance is alive.
     *
     * Closed and set to null after a handled action, so a later close is skipped.
     */
    private ContextMenuDialog contextMenu;
    public BottomMenuBar bottomMenuBar;
    private ResultCallback resultCallback;
    /**
     * Only one adapter is read at a time: viewMode 0 uses listAdapter and any other value uses
     * gridAdapter.
     *
     * Only one of the two adapters is consulted at a time: viewMode 0 uses the list adapter and
     * any other value the grid adapter.
     */
    public FolderListAdapter listAdapter;
    public FolderGridAdapter gridAdapter;
    public LayoutInflater layoutInflater;
    /**
     * Time in milliseconds of the last accepted plain click, used by handleItemClick to drop
     * repeated clicks; rejected clicks do not update it.
     *
     * Time in milliseconds of the last accepted context action, the reference for the 500 ms
     * debounce.
     */
    private long lastClickTime = 0;
    private boolean contentMode = false;
    public boolean isHiddenShown = false;
    private boolean darkTheme = false;
    private boolean groupByType = false;
    private boolean isAllApply = false;
    private boolean pendingReload = false;
    /**
     * Starts as Undefined, so the first setApplyScope call with any other scope always reaches the
     * tab header.
     */
    private ApplyScope applyMode = ApplyScope.Undefined;
    private boolean isSortEnabled = true;
    /**
     * View mode constants: 0 means list and 1 means grid.
     */
    private final int viewModeList = 0, viewModeGrid = 1;
    /**
     * Written from an executor thread in the bookmark callback.
     *
     * When greater than zero, leaving multi-select keeps the filter bar shown in mode 1 instead of
     * hiding it.
     */
    int imageCount = 0;
    /**
     * navigateTo calls length() on it, so it must be non-null before the first navigation.
     *
     * Last text handed to the filter. The watcher compares new text against it so that the same text
     * is never filtered twice in a row.
     *
     * Last filter text handed to scheduleFilter; null until the first edit, so the first edit
     * always schedules.
     */
    private String filterText = "";
    private String pendingSearchText = "";
    /**
     * Set to true each time scheduleFilter posts a filter run.
     *
     * Checked by navigateTo and cleared by cancelFilterTask.
     */
    private AtomicBoolean isSearchPending = new AtomicBoolean(false);
    private AtomicBoolean isRefreshRequested = new AtomicBoolean(false);
    /**
     * Set to true when request code 1 returns to onActivityResult.
     *
     * When this is set at resume time, onResume clears it and skips the reload step for that one
     * resume only.
     *
     * Set from the delete callbacks when a permission activity was started and the job returned
     * null, in place of calling onMediaUnmounted.
     */
    AtomicBoolean activityResultFlag = new AtomicBoolean(false);
    /**
     * Dropped on teardown so the last event is not held after the screen goes away.
     *
     * Touch event checked and then cleared by the itemCount 35 branch of openFile, so each event
     * is tested at most once.
     *
     * Stored before dispatch, so it still holds the event when dispatch throws.
     */
    private MotionEvent lastTouchEvent = null;
    /**
     * Created on first use by showProgressDialog and reused after that.
     */
    private ProgressDialog progressDialog = null;
    /**
     * Released without a null check in releaseResources, so it must be assigned before teardown
     * runs.
     */
    public ImageLoader controller = ImageLoader.getInstance();
    /**
     * Set before the guide checks run, so the guide is tried at most once for each instance, even
     * when nothing ends up being shown.
     */
    private boolean guideShown = false;
    /**
     * Generation counter for storage rescans. Each refreshStorageAsync takes the incremented value
     * and releaseResources increments it again, so a result carrying an older number belongs to a
     * superseded or abandoned request.
     */
    // Incremented per storage refresh so that stale results are ignored
    private int loadToken = 0;
    /**
     * Together with the next four fields, keeps the values from the last DetailedSelectDialog
     * result so that the next dialog opens with them already filled in.
     */
    private String filterType = "all";
    private String cachedFlag = "false";
    private String lastTitle = "";
    private String lastSavedPath = "";
    private String lastFileName = "";
    /**
     * Delay in milliseconds between showing the folder search bar and opening the keyboard.
     */
    private final int animationDelay = 300;
    /**
     * Lazily set to 20 dp in pixels and used as a scroll margin. At density 2.0 it becomes 40.
     */
    private int loadCounter = 0;
    private Runnable reloadRunnable = new Runnable() {
        @Override
        public void run() {
            reloadFileList();
        }
    };
    /**
     * Holds the same monitor as the synchronized scheduleFilter, so pendingSearchText and
     * filterTask are not replaced while this body reads and starts them. It reads
     * pendingSearchText when it runs, not when it was posted, so it filters by the most recently
     * stored pattern.
     *
     * Posted on searchInput and removed again by cancelFilterTask.
     */
    private Runnable filterRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (FileBrowserActivity.this) {
                filterTask = new FilterOfListContentAscTask(FileBrowserActivity.this, pendingSearchText);
                filterTask.startTask(new Void[]{null});
            }
        }
    };
    /**
     * Handle from the latest refreshStorageAsync chain; each new call overwrites it.
     */
    private Task pendingDisposable;
    /**
     * Set when the attach notice is shown and cleared on detach, so repeated attach broadcasts
     * within one connection show the notice only once.
     */
    private AtomicBoolean usbAttachedNotified = new AtomicBoolean(false);
    private TutorialHelper guideView;
    /**
     * Created once and reused by every menu instance; it reads the item from whichever contextMenu
     * is current when the action arrives.
     */
    private ResultCallback actionCallback;
    /**
     * When true, a tapped file is handed to ScrollMain.selectFileForResult instead of being
     * opened.
     */
    //indicate for the request from get content
    private boolean getContentMode = false;
    public FileSorter savedSortOption;
    public boolean isRefreshing;
    private int filterOnIconRes;
    private int filterOffIconRes;
    public int sortType;
    public boolean separateFolders;
    private boolean foldersUp;
    private boolean naturalSort;
    public String launchFile;
    private ImageView filterIv;
    private SearchTextWatcher filterWatcher;
    private boolean useFolderSortOption = false;
    private boolean folderNameAscend = false;
    private boolean folderNameNaturalSort = false;
    private boolean hideLongPressPopup = true;
    /**
     * Set to 20 dp converted to pixels in onCreate.
     */
    private int edgeSizePx;
    /**
     * Set only by theme mode 3. It decides whether a StorageCapacityHeaderView is created and added
     * to the list or grid.
     */
    private boolean showStorageHeader = false;

    public FileBrowserActivity() {
    }

    /**
     * Asks which kind of media scan to run for the given folder.
     */
    private void showMediaScanDialog(File folder, boolean showToolTip) {
        // The dialog's callback delivers an Integer scan type and a Boolean option. Type 1 scans
        // all media. Type 2 either shows a tool tip (when showToolTip is set) or scans only this
        // folder. A null type, or any other value, does nothing.
        MediaScannerSelectDialog.show(this, getString(R.string.media_scanner_which_type),
                getString(R.string.media_scanner_which_type_sel_msg), 2, showToolTip, new PairCallback() {
            @Override
            public void onResult(Object first, Object second) {
                handleSelection((Integer) first, (Boolean) second);
            }

            public void handleSelection(Integer scanType, Boolean option) {
                if (scanType != null) {
                    if (scanType.intValue() == 1) {
                        FileBrowserActivity.this.scanAllMedia();
                        return;
                    }
                    if (scanType.intValue() == 2) {
                        if (showToolTip) {
                            String toolTip = FileBrowserActivity.this.getString(R.string.tooltip_media_scan);
                            // On this path no folder scan is started here: the tool tip receives
                            // the folder and the option, and its result callback has an empty
                            // body.
                            ToolTipHelper.show(FileBrowserActivity.this, toolTip, folder, option, new ResultCallback() {
                                public void onDone(Boolean result) {
                                }

                                @Override
                                public void run(Object value) {
                                    onDone((Boolean) value);
                                }
                            });
                            return;
                        }
                        FileBrowserActivity.this.scanFolderMedia(folder, option);
                    }
                }
            }
        });
    }

    /**
     * Scans all of internal storage into the media database.
     */
    private void scanAllMedia() {
        scanFolderMedia(Environment.getExternalStorageDirectory(), true);
    }

    /**
     * Scans one folder (and its sub-folders when includeSub) into the media database.
     */
    private void scanFolderMedia(File folder, Boolean includeSub) {
        MediaScanner.scan(this, getString(R.string.tooltip_media_scan), folder, includeSub != null && includeSub, new ResultCallback() {
            @Override
            public void run(Object result) {
            }
        });
    }

    /**
     * The tool bar shows the storage spinner and the path instead of a title.
     */
    private void initToolbar() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
    }

    /**
     * Builds the sort option for the given mode and optionally stores it in the preferences.
     */
    private void applySortMode(int mode, boolean input, boolean isOutsideApply, boolean skipCopiedItems, boolean naturalSort, boolean separateFolderName,
                               boolean ascendFolderName, boolean sortFolderNameAsNaturallly, boolean setPreference) {
        // Only modes 32 to 36 are accepted; any other value returns before the sorter, the
        // preferences or the apply scope change. The caller's isOutsideApply, skipCopiedItems and
        // input go to create's second, third and fourth arguments. Modes 33 to 35 always pass
        // false for natural sort, and mode 35 also forces the second argument to true.
        if (mode == 32) {
            sortOption = FileSorter.create(32, isOutsideApply,
                                               skipCopiedItems, input, naturalSort, separateFolderName, ascendFolderName, sortFolderNameAsNaturallly);
        } else if (mode == 33) {
            sortOption = FileSorter.create(33, isOutsideApply,
                                               skipCopiedItems, input, false, separateFolderName, ascendFolderName, sortFolderNameAsNaturallly);
        } else if (mode == 34) {
            sortOption = FileSorter.create(34, isOutsideApply,
                                               skipCopiedItems, input, false, separateFolderName, ascendFolderName, sortFolderNameAsNaturallly);
        } else if (mode == 35) {
            sortOption = FileSorter.create(35,
                                               true, skipCopiedItems, input, false, separateFolderName, ascendFolderName, sortFolderNameAsNaturallly);
        } else if (mode == 36) {
            // Default sort: folder sort options are turned off
            separateFolderName = false;
            ascendFolderName = false;
            sortFolderNameAsNaturallly = false;
            // Mode 36 builds a fixed mode-32 sorter and ignores the caller's flags. The resets
            // above only change what is saved. For example, applySortMode(36, false, false, false,
            // true, true, true, true, true) saves mode 36, order false and natural sort true,
            // while all three folder keys are saved as false.
            sortOption = FileSorter.create(32, true, true, true, false, false, false, false);
        } else {
            return;
        }
        // Saves the parameter values, not the sorter's. Modes 33 to 35 therefore still store the
        // caller's naturalSort, even though the sorter was built without it.
        if (setPreference) {
            PrefUtil.getInstance().setSortMode(this, mode);
            PrefUtil.getInstance().setSortOrder(this, input);
            PrefUtil.putBoolean(FileBrowserActivity.this, "SORT_BASE_SEPARATE_KEY", isOutsideApply);
            PrefUtil.putBoolean(FileBrowserActivity.this, "SORT_BASE_FOLDERUP_KEY", skipCopiedItems);
            PrefUtil.putBoolean(FileBrowserActivity.this, "SORT_NATURAL_SORT_KEY", naturalSort);
            PrefUtil.putBoolean(FileBrowserActivity.this, "SORT_USE_FOLDER_SORT_OPT", separateFolderName);
            PrefUtil.putBoolean(FileBrowserActivity.this, "SORT_FOLDER_NAME_ASCEND", ascendFolderName);
            PrefUtil.putBoolean(FileBrowserActivity.this, "SORT_FOLDER_NAME_NATUARAL_SORT", sortFolderNameAsNaturallly);
        }
        // Runs whether or not the preferences were written.
        setApplyScope(mode == 36 ? ApplyScope.Default : ApplyScope.AllApply);
    }

    /**
     * buildAddressBar runs for every call, but the shortcut lookup runs only when newFolder is a
     * directory. hiddenMode is 2 while hidden files are shown and 0 otherwise, and it selects the
     * folder icon for any new entry. A null newFolder fails at isDirectory and ends in the catch.
     */
    private void updateShortCutForFolder(File newFolder) {
        try {
            if (folderLoadDisposable != null) {
                folderLoadDisposable.dispose();
                folderLoadDisposable = null;
            }
            int hiddenMode = isHiddenShown ? 2 : 0;
            buildAddressBar(newFolder);
            if (newFolder.isDirectory()) {
                final int finalHiddenMode = hiddenMode;
                // Looks up the folder among the shortcuts in the background
                folderLoadDisposable = Task.fromCallable(() -> {
                    // Linear scan of the adapter in order. The first entry whose path matches
                    // wins, and -1 means no entry matched.
                    for (int i = 0; i < shortCutAdapter.getCount(); i++) {
                        ShortCutItem item = (ShortCutItem) shortCutAdapter.getItem(i);
                        if (FileUtil.isEqualsFile(newFolder.getAbsolutePath(), item.path)) {
                            return i;
                        }
                    }
                    return -1;
                })
                        .subscribeOn(IoSchedulers.io())
                        .observeOn(MainThreadScheduler.get())
                        .subscribe(index -> onShortCutIndexFound(this, newFolder, finalHiddenMode, (Integer) index),
                                error -> logThrowable((Throwable) error));
            }
        } catch (NullPointerException e) {
            LogUtil.e(e);
        }
    }

    /**
     * Unpacks an 11-element list by position: entries 0 to 3, 6 and 7 are Strings, 4 is a
     * StringBuilder, 5 and 10 are ArrayLists, 8 is an Integer and 9 is a Boolean. A null list is
     * ignored. A shorter list or a different type throws here.
     */
    public static void onFolderContentLoaded(FileBrowserActivity activity, List list) {
        if (list != null) {
            activity.showCreateArchiveDialog((String) list.get(0), (String) list.get(1), (String) list.get(2), (String) list.get(3),
                    (StringBuilder) list.get(4), (ArrayList) list.get(5), (String) list.get(6), (String) list.get(7),
                    (Integer) list.get(8), (Boolean) list.get(9), (ArrayList) list.get(10));
        }
    }

    /**
     * Both directions take 500 ms. When showing, alpha starts at 0 so the fade begins from
     * transparent. The listener is cleared so that an earlier hide's end listener on the same view
     * animator cannot set GONE after this show. When hiding, the view stays VISIBLE until the fade
     * ends.
     */
    private void fadeView(final View target, boolean visible) {
        try {
            if (visible) {
                target.setAlpha(0f);
                target.setVisibility(View.VISIBLE);
                target.animate()
                        .alpha(1f)
                        .setDuration(500)
                        .setListener(null);
            } else {
                target.animate()
                        .alpha(0f)
                        .setDuration(500)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                target.setVisibility(View.GONE);
                            }
                        });
            }
        } catch (NullPointerException e) {
            LogUtil.e(e);
        }
    }

    public static void logThrowable(Throwable e) {
        LogUtil.e(e);
    }

    /**
     * Mode 0 selects file mode and its icon; any other mode selects mode 1 with the bookmark icon.
     * commandMode changes even when popupMenuBtn is null. Hiding leaves commandMode and the icon
     * as they were.
     */
    final void toggleFilterBar(boolean visible, int mode) {
        if (visible) {
            if (mode == 0) {
                if (popupMenuBtn != null) {
                    popupMenuBtn.setImageDrawable(fileIconDrawable);
                }
                commandMode = 0;
            } else {
                if (popupMenuBtn != null) {
                    popupMenuBtn.setImageDrawable(bookmarkIcon);
                }
                commandMode = 1;
            }
            fadeView(commandLayout, true);
        } else {
            fadeView(commandLayout, false);
        }
    }

    /**
     * A non-negative index only selects the existing entry. Otherwise the last entry is read, so
     * the adapter must hold at least one item. For example, with [storage, sd, /a/b as a plain
     * folder], moving to /a/c removes /a/b, appends /a/c and selects index 2.
     */
    public static void onShortCutIndexFound(FileBrowserActivity activity, File newFolder, int hiddenMode, Integer index) {
        if (index.intValue() >= 0) {
            activity.shortCutSpinner.setTag(index);
            activity.shortCutSpinner.setSelection(index.intValue());
            return;
        }
        ShortCutAdapter adapter = activity.shortCutAdapter;
        ShortCutItem endItem = (ShortCutItem) adapter.getItem(adapter.getCount() - 1);
        ShortCutItem.ShortCutType normalFolder = ShortCutItem.ShortCutType.NORMAL_FOLDER;
        if (endItem.type == normalFolder) {
            // Only one plain folder entry is kept at the end of the list
            activity.shortCutAdapter.getItems().remove(endItem);
        }
        ShortCutItem favorite = new ShortCutItem(normalFolder, newFolder.getName(),
                newFolder.getAbsolutePath(), DialogHelper.getFolderIcon(hiddenMode), activity.browseRoot);
        activity.shortCutAdapter.addItem(favorite);
        // The tag is set to the same index before the selection changes.
        activity.shortCutSpinner.setTag(Integer.valueOf(activity.shortCutAdapter.getCount() - 1));
        activity.shortCutSpinner.setSelection(activity.shortCutAdapter.getCount() - 1);
    }

    /**
     * Briefly shows what happens to files that already exist at the target.
     */
    private void showFileExistMessage() {
        // fileExistAction 0, 1 and 2 map to skip, overwrite and rename. Any other value empties
        // the message and hides the text line, but the tool-tip bar itself is still shown.
        String msg = getString(R.string.file_already_exist) + " ";
        switch (AppSettings.getInstance().copyType) {
            case 0:
                msg += getString(R.string.skip_capital);
                break;
            case 1:
                msg += getString(R.string.overwrite_capital);
                break;
            case 2:
                msg += getString(R.string.rename_capital);
                break;
            default:
                msg = "";
                break;
        }
        if (msg.length() > 0) {
            copyOptionTv.setVisibility(View.VISIBLE);
            copyOptionTv.setText(msg);
        } else {
            copyOptionTv.setVisibility(View.GONE);
        }
        copyOptionTv.setTextColor(ColorUtil.getAccentColor(this));
        // Cancels a fade still attached from an earlier call before the bar is shown again.
        if (copyOptionToolTipBar.getAnimation() != null) {
            copyOptionToolTipBar.getAnimation().cancel();
        }
        copyOptionToolTipBar.setVisibility(View.VISIBLE);
        // After 2000 ms the bar fades out with the platform fade_out animation. fillAfter keeps
        // the faded state. Both the start and the end of the fade are skipped once the activity is
        // finishing.
        copyOptionToolTipBar.postDelayed(new Runnable() {
                                             @Override
                                             public void run() {
                                                 if (!isFinishing()) {
                                                     Animation fadeOut = AnimationUtils.loadAnimation(FileBrowserActivity.this, android.R.anim.fade_out);
                                                     fadeOut.setFillAfter(true);
                                                     copyOptionToolTipBar.startAnimation(fadeOut);
                                                     fadeOut.setAnimationListener(new Animation.AnimationListener() {
                                                         @Override
                                                         public void onAnimationStart(Animation anim) {
                                                         }

                                                         @Override
                                                         public void onAnimationRepeat(Animation anim) {
                                                         }

                                                         @Override
                                                         public void onAnimationEnd(Animation anim) {
                                                             if (!isFinishing())
                                                                 copyOptionToolTipBar.setVisibility(View.GONE);
                                                         }
                                                     });
                                                 }
                                             }
                                         }
                , 2000);
    }

    /**
     * Returns early when the activity is finishing, the adapter is not yet created, or token is
     * stale: if loadToken has moved to 4, a call carrying 3 is dropped. OtgFile folders are never
     * treated as vanished by the check below.
     */
    public static void onStorageRefreshed(FileBrowserActivity activity, int token, Boolean hiddenFlag) {
        if (activity.isFinishing() || activity.shortCutAdapter == null || token != activity.loadToken) return;
        int hiddenMode = activity.isHiddenShown ? 2 : 0;
        ArrayList<ShortCutItem> refreshed = activity.buildShortCutList(hiddenMode);
        // The current folder is gone: fall back to the external storage root
        boolean roots = !(activity.currentFolder instanceof OtgFile) && activity.currentFolder != null && !activity.currentFolder.exists() && Environment.getExternalStorageDirectory().isDirectory();
        int spinnerIndex0 = 0;
        // spinnerIndex0 stays 0 in three cases: there is no current folder, it has vanished, or it
        // is neither in the list nor a directory. An unlisted directory is appended as a plain
        // folder entry and selected.
        if (activity.currentFolder != null && !roots) {
            int match = -1;
            for (int i = 0; i < refreshed.size(); i++) {
                if (FileUtil.isEqualsFile(activity.currentFolder.getAbsolutePath(), refreshed.get(i).path)) {
                    match = i;
                    break;
                }
            }
            if (match >= 0) {
                spinnerIndex0 = match;
            } else if (activity.currentFolder.isDirectory()) {
                refreshed.add(new ShortCutItem(ShortCutItem.ShortCutType.NORMAL_FOLDER,
                        activity.currentFolder.getName(), activity.currentFolder.getAbsolutePath(), DialogHelper.getFolderIcon(hiddenMode), activity.browseRoot));
                spinnerIndex0 = refreshed.size() - 1;
            }
        }
        // Stops any earlier lookup before the item list is swapped.
        if (activity.folderLoadDisposable != null) {
            activity.folderLoadDisposable.dispose();
            activity.folderLoadDisposable = null;
        }
        activity.shortCutAdapter.setItems(refreshed);
        activity.shortCutSpinner.setTag(spinnerIndex0);
        activity.shortCutSpinner.setSelection(spinnerIndex0);
        // Resets scroll state and the scroll stack, then browses from "/" starting at the external
        // storage directory.
        if (roots) {
            activity.resetScrollPosition();
            activity.scrollStack.clear();
            activity.browseRoot = new File("/");
            activity.openFolder(Environment.getExternalStorageDirectory(), false);
        }
    }

    /**
     * Shows the folder search bar, inflating it on first use, and opens the keyboard.
     */
    private void showFolderSearchBar() {
        // A ViewStub can only be inflated once, and folderSearchLayout being null guards that
        // single inflation. If setup throws before folderSearchLayout is assigned, the error is
        // logged and nothing is shown.
        if (folderSearchLayout == null) {
            try {
                View inflatedView = ((ViewStub) FileBrowserActivity.this.findViewById(R.id.folderSearchStub)).inflate();
                folderSearchLayout = (ViewGroup) inflatedView.findViewById(R.id.folderSearchLayout);
                folderSearchEditText = (FolderSearchAutoCompleteTextView) inflatedView.findViewById(R.id.folderSearchEd);
                folderSearchCancelIcon = (ImageView) inflatedView.findViewById(R.id.folderSearchCancelIv);
                folderSearchProgress = (ProgressBar) inflatedView.findViewById(R.id.folderSearchPb);
                folderSearchEditText.setDividerHide();
                folderSearchCancelIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With text present, a tap clears it; a tap on empty text hides the bar.
                        if (folderSearchEditText.getText().toString().length() > 0) {
                            folderSearchEditText.setText("");
                        } else {
                            hideFolderSearch();
                        }
                    }
                });
                setupFolderSearch();
            } catch (Exception e) {
                LogUtil.e(e);
            }
        }
        if (folderSearchLayout != null) {
            if (folderSearchLayout.getVisibility() != View.VISIBLE) {
                folderSearchLayout.setVisibility(View.VISIBLE);
            }
            // The keyboard opens 300 ms later, and only if the activity still exists then.
            folderSearchLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (ActivityUtil.isActivityDestroyed(FileBrowserActivity.this))
                        return;
                    KeyboardUtil.showKeyBoard(FileBrowserActivity.this, folderSearchEditText, true);
                }
            }, animationDelay);
        }
    }

    /**
     * Despite its name, unusedParam is used: it is added to the selection when not already
     * present. An empty result shows a toast and starts nothing.
     */
    private void startCopyMoveActivity(FileItem unusedParam, boolean isCopy) {
        ArrayList<FileItem> selected = FileBrowserActivity.this.getSelectedFiles();
        if (unusedParam != null && !selected.contains(unusedParam)) {
            selected.add(unusedParam);
        }
        if (selected.size() == 0) {
            ToastUtil.show(FileBrowserActivity.this, getString(R.string.msg_noselect_file), 0);
            return;
        }
        // Full paths are passed when any item has an index above 0, plain names otherwise
        boolean hasOtgFeature = false;
        Iterator<FileItem> checkIter = selected.iterator();
        while (checkIter.hasNext()) {
            FileItem f = checkIter.next();
            if (f.index > 0) {
                hasOtgFeature = true;
                break;
            }
        }
        ArrayList<String> copyPathList = new ArrayList<>();
        Iterator<FileItem> selIt = selected.iterator();
        while (selIt.hasNext()) {
            FileItem f = selIt.next();
            if (hasOtgFeature) {
                copyPathList.add(f.path);
            } else {
                copyPathList.add(f.rawName);
            }
        }
        int len = copyPathList.size();
        String[] filenamesArray = new String[len];
        copyPathList.toArray(filenamesArray);
        // When full paths are sent, the folder goes in extra_open_folder; otherwise it goes in
        // extra_current_folder.
        Intent it = new Intent(FileBrowserActivity.this, FileCopyMoveActivity.class);
        if (hasOtgFeature) {
            it.putExtra("extra_open_folder", currentFolder.getAbsolutePath());
        } else {
            it.putExtra("extra_current_folder", currentFolder.getAbsolutePath());
        }
        // Large or path-based lists go through a cache file instead of the intent
        if (len > 10 || hasOtgFeature) {
            // For example, 11 plain names go to the cache file, while 10 travel in
            // extra_file_name_array. If the write fails, the error message (if any) is toasted and
            // the activity is not started.
            try {
                IntentUtil.writeStringArrayForIntent(FileBrowserActivity.this, "filecopymove_cache", filenamesArray);
            } catch (IOException e) {
                LogUtil.e(e);
                String msg = e.getMessage();
                if (StringUtils.isNotNull(msg)) {
                    ToastUtil.show(FileBrowserActivity.this, msg, 0);
                }
                return;
            }
        } else {
            it.putExtra("extra_file_name_array", filenamesArray);
        }
        it.putExtra("extra_is_copy", isCopy);
        // Request code 2 identifies this copy or move in the activity result.
        startActivityForResult(it, 2);
    }

    public static void logFileError(Throwable e) {
        LogUtil.e(e);
    }

    /**
     * Cancels the running filter task, stores the pattern and posts filterRunnable to run after
     * 100 ms. searchInput must already exist. Being synchronized keeps this from interleaving with
     * filterRunnable's body.
     */
    private synchronized void scheduleFilter(String pattern) {
        cancelFilterTask();
        pendingSearchText = pattern;
        searchInput.postDelayed(filterRunnable, 100);
        isSearchPending.set(true);
    }

    public static void logErrorMessage(Throwable e) {
        LogUtil.e("Error", e.getMessage());
    }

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
	 * null. navigateFolder runs before the root is assigned, so the folder change still sees the old
	 * browseRoot.
	 */
	public static void applyNavigation(FileBrowserActivity fragment, Pair pair) {
		File target = (File) pair.first;
		File root = (File) pair.second;
		if (target != null) {
			fragment.navigateFolder(target, false);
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
			CmdProgressDialog2.startJob(fragment, 2, fragment.getString(R.string.move_job), fragment.currentFolder.getAbsolutePath(), fragment.selectedFiles, new GrantResultCallback(fragment));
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
			CmdProgressDialog2.startJob(fragment, 1, fragment.getString(R.string.copy_job), fragment.currentFolder.getAbsolutePath(), fragment.selectedFiles, new PermissionResultCallback(fragment));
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
							imageCount = ImageViewerApp.getInstance().getImageDataHelper().getCount();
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
		dlg.open(this, filename, new ActionResultCallback(this, action, filename));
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
		ShortCutItem item = new ShortCutItem(ShortCutType.INNER_STORAGE, internalStorage.getName(), internalStorage.getAbsolutePath(),  DialogHelper.internalStorageIcon(flag));
		list.add(item);

		if (AppSettings.storageDirs.size() > 0) {
			// Iterates over a copy of the settings list rather than the list itself.
			ArrayList<File> f2 = new java.util.ArrayList<File>(AppSettings.storageDirs);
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

		for (File file : new ArrayList<File>(AppSettings.usbPaths)) {
			if (file.isDirectory()) {
				file.canRead();
			}
			// OTG entries are added whether or not they are currently directories.
			item = new ShortCutItem(ShortCutType.OTG_STORAGE, file.getName(), file.getAbsolutePath(),  DialogHelper.otgStorageIcon(flag));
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
			displayOptions = new DisplayImageOptions.Builder()
					.cacheInMemory()
					.cacheOnDisk(true)
					.considerExifParams(true).build();
			primaryIconLoader = ImageLoaders.createVideoOptions();
			secondaryIconLoader = ImageLoaders.createAudioOptions();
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
		prepareContextMenu();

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
			contextMenu.setItems(items);
			contextMenu.setTag(item);
			contextMenu.scrollToTop();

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
					resetScrollPosition();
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
			controller.stop();
		}

		currentFolder = goTo;

		if (viewMode == 0) {
			if (listAdapter != null) {
				// The old adapter stops loading before a new one replaces it, for the same folder
				// or a new one.
				listAdapter.clearList(true);
			}
			this.listAdapter = new FolderListAdapter(this, currentFolder, browseRoot, resetList);
			MyHeaderListView view = listView;
			if (view != null) {
				view.setAdapter(listAdapter);
			}
		} else /* grid mode */{
			if (this.gridAdapter != null) {
				this.gridAdapter.clearList(true);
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

					resetScrollPosition();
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

    /**
     * Frees everything the screen holds. Dialog, receiver and Crouton failures are caught and
     * logged so the remaining steps still run. Fields are nulled after release so a repeated call
     * skips those steps.
     */
    private void releaseResources() {
        if (contextMenu != null) {
            try {
                if (contextMenu.isShowing()) {
                    contextMenu.dismiss();
                }
                contextMenu.reset();
            } catch (Exception e) {
                LogUtil.e(e);
            }
            contextMenu = null;
        }
        dismissGuide();
        if (mediaReceiver != null) {
            try {
                unregisterReceiver(mediaReceiver);
            } catch (Exception e) {
                LogUtil.e("FileBrowserActivity", "Error unregistering SDCardObserver", e);
            }
            mediaReceiver = null;
        }

        // invalidates any pending storage refresh
        loadToken++;
        unregisterUsbReceiver();

        controller.stop();

        if (exeFileExecuteTask != null) {
            exeFileExecuteTask.stopTask();
            exeFileExecuteTask = null;
        }
        if (detailFileTask != null) {
            detailFileTask.stopTask();
            detailFileTask = null;
        }
        if (detailFileListTask != null) {
            detailFileListTask.stopTask();
            detailFileListTask = null;
        }
        // The adapter is released but its reference is kept.
        if (shortCutAdapter != null) {
            shortCutAdapter.release();
        }

        dismissProgressDialog();
        if (thumbNail != null) {
            thumbNail.releaseAll();
        }
        lastTouchEvent = null;

        stopEncodingCheck();

        // Empties the inherited scrollStack when it exists.
        if (scrollStack != null) {
            scrollStack.clear();
        }

        try {
            Crouton.cancelAllCroutons();
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    /**
     * dismiss guide
     */
    private void dismissGuide() {
        // The listener is detached before dismissing so no guide callback fires during teardown,
        // and finally drops the reference even if dismiss throws.
        if (guideView != null) {
            try {
                guideView.setOnDismissListener(null);
                if (guideView.isShowing()) {
                    guideView.dismiss();
                }
            } catch (Exception e) {
                LogUtil.e("Error dismissing guide view", e);
            } finally {
                guideView = null;
            }
        }
    }

    /**
     * get selected path list
     *
     * @return List의 구현체 리턴
     */
    private ArrayList getSelectedFiles2() {
        // Starts from an empty list, so a missing adapter for the current mode yields an empty
        // selection; otherwise whatever the adapter returns is passed on.
        ArrayList aList = new ArrayList();
        if (viewMode == 0) {
            if (listAdapter != null) {
                return listAdapter.getSelectedPaths();
            }
        } else {
            if (gridAdapter != null) {
                aList = gridAdapter.getSelectedPaths();
            }
        }
        return aList;
    }

    /**
     * settting result and finish
     *
     * @param resultCode
     */
    private void finishWithResult(int resultCode) {
        setResultAndFinish(null, resultCode);
    }

    /**
     * settting result and finish
     *
     * @param data
     * @param resultCode
     */
    private void setResultAndFinish(Uri data, int resultCode) {
        // The launching intent is reused as the result, so its extras go back to the caller. Its
        // data URI is always overwritten and is cleared when none is given.
        Intent intent = getIntent();
        if (data != null) {
            intent.setData(data);
        } else {
            intent.setData(null);
        }
        setResult(resultCode, intent);
        LogUtil.d("FileBrowserActivity", "FileBrowser finishing with result " + resultCode + "/" + data);
        finish();
    }

    /**
     * 폴더검색을 닫는다.
     *
     * @return true이면 닫은 것임. false이면 이미 닫혀 있거나 invisible 상태인 경우
     */
    private boolean hideFolderSearch() {
        // Only a visible search layout counts as open. Closing it clears the text, hides the
        // keyboard and reloads shortcuts for currentFolder. It returns true even if one of those
        // steps throws IllegalArgumentException.
        if (folderSearchLayout != null && folderSearchLayout.getVisibility() == View.VISIBLE) {
            try {
                folderSearchEditText.setText("");
                folderSearchLayout.setVisibility(View.GONE);
                KeyboardUtil.hideKeyBoard(this, folderSearchEditText);
                // shortcutAdapter reload
                if (currentFolder != null) {
                    updateShortCutForFolder(currentFolder);
                }
            } catch (IllegalArgumentException e) {
                LogUtil.e(e);
            }
            return true;
        }
        return false;
    }

    /**
     * copy, move bar
     *
     * @param fileInfo
     * @param copy
     */
    private void showCopyMoveBar(FileItem fileInfo, boolean copy) {
        // Begins from the multi-selection and adds the tapped item unless its path is already
        // present. If nothing results, it stops with a toast and selectedFiles stays cleared.
        if (selectedFiles != null) {
            selectedFiles.clear();
        }
        ArrayList aList = getSelectedFiles2();
        if (fileInfo != null) {
            if (!aList.contains(fileInfo.path)) {
                aList.add(fileInfo.path);
            }
        }
        if (aList.size() == 0) {
            ToastUtil.show(this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
            return;
        } else {
            selectedFiles = aList;
        }
        // Bar text is the action label, a space, the total label, a colon and the count. For
        // example, two selected paths plus a tapped third end with ":3".
        if (copy) {
            StringBuilder sb = new StringBuilder();
            sb.append(getString(R.string.popup_menitem_copy));
            sb.append(" ");
            sb.append(getString(R.string.total_cnt));
            sb.append(":");
            sb.append(selectedFiles.size());
            copyInfoTv.setText(sb);
            actionContainer.setTag(Integer.valueOf(85));
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append(getString(R.string.popup_menitem_move));
            sb.append(" ");
            sb.append(getString(R.string.total_cnt));
            sb.append(":");
            sb.append(selectedFiles.size());
            copyInfoTv.setText(sb);
            actionContainer.setTag(Integer.valueOf(86));
        }
        actionContainer.setVisibility(View.VISIBLE);
        showFileExistMessage();
        // The tab action is dispatched only while multi-select mode is on.
        if (multiSelectMode) {
            dispatchTabAction(13);
        }
    }

    /**
     * Always replaces any existing menu with a new dialog built around the shared actionCallback.
     */
    private void prepareContextMenu() {
        if (contextMenu != null) {
            try {
                if (contextMenu.isShowing()) {
                    contextMenu.dismiss();
                }
                contextMenu.reset();
            } catch (Exception e) {
                LogUtil.e(e);
            }
            contextMenu = null;
        }
        if (actionCallback == null) {
            actionCallback = new ResultCallback() {
                @Override
                public void run(Object retObj) {
                    onActionChosen((Integer) retObj);
                }

                // The item is read from contextMenu when the action arrives, so the menu must not
                // be replaced between showing and choosing.
                public void onActionChosen(final Integer actionId) {
                    FileItem fileInfo = (FileItem) contextMenu.getTag();
                    handleContextAction(actionId, fileInfo);
                }
            };
        }

        contextMenu = new ContextMenuDialog(this, null, actionCallback);
        // A window feature can only be requested before the dialog's content is set, so this call
        // must stay ahead of showing the dialog.
        contextMenu.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
    }

    /**
     * build the address bar for a folder
     *
     * @param folder
     */
    private void buildAddressBar(final File folder) {
        // Splits the absolute path on "/" and adds one File per non-empty segment, built from the
        // segments seen so far, so each crumb points at an ancestor of the folder.
        addressLayout.removeAllViews();
        String folderPath = folder.getAbsolutePath();
        ArrayList folderList = new ArrayList();
        if (folderPath.length() > 0) {
            StringBuilder sb = new StringBuilder();
            StringSplitter st = new StringSplitter(folderPath, "/");
            while (st.hasMoreTokens()) {
                String p = st.nextToken();
                if (StringUtils.isNotNull(p)) {
                    if (sb.length() > 0) {
                        folderList.add(new File(sb + "/" + p));
                    } else {
                        folderList.add(new File(p));
                    }
                }
                sb.append("/" + p);
            }
        }
        // If no segment produced an entry, a single "/" crumb is shown.
        if (folderList.size() == 0) {
            folderList.add(new File("/"));
        }
        LayoutInflater inflater = LayoutInflater.from(this);
        for (int i = 0; i < folderList.size(); i++) {
            File dir = (File) folderList.get(i);
            View folderLayout = inflater.inflate(R.layout.file_browser_include_address_item, null);
            ImageView rightArrowIv = (ImageView) folderLayout.findViewById(R.id.rightArrowIv);
            ImageView iv = (ImageView) folderLayout.findViewById(R.id.iconIv);
            TextView tv = (TextView) folderLayout.findViewById(R.id.nameTv);
            String folderName = dir.getName();
            // A root File has an empty name, so its path is displayed instead.
            if (TextUtils.isEmpty(folderName)) {
                folderName = dir.getPath();
            }
            tv.setText(folderName);
            iv.setVisibility(View.GONE);
            // The first crumb has nothing before it, so its arrow is hidden.
            if (i == 0) {
                rightArrowIv.setVisibility(View.GONE);
            }
            // The target folder travels in the view tag. A click clears the scroll stack and opens
            // that folder, and does nothing when scrollStack is null.
            folderLayout.setTag(dir);
            folderLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getTag() != null && v.getTag() instanceof File) {
                        File dir = (File) v.getTag();
                        if (scrollStack != null) {
                            scrollStack.clear();
                            openFolder(dir, false);
                        }
                    }
                }
            });
            // Only the last crumb, the folder being shown, gets the highlight color.
            if (i == folderList.size() - 1) {
                tv.setTextColor(0xff3c9b6f);
            }
            UIControlUtil.viewBackGroundSelector(folderLayout, this);
            addressLayout.addView(folderLayout);
        }

        // Scrolling is posted so it runs after the new crumbs are laid out; scrolling at once
        // would use the old content width.
        addressScroll.post(new Runnable() {
            @Override
            public void run() {
                addressScroll.fullScroll(View.FOCUS_RIGHT);
            }
        });
    }

    private void showCreateArchiveDialog(final String title, String subTitle, String nameEntry,
                                    String restrictText, final StringBuilder pathsToArchive,
                                    final ArrayList itemsToArchive,
                                    String passPhrase, String dividingSize, int compressLevel,
                                    boolean deleteAfterArchive, final ArrayList copyObjects) {
        // The callback expects exactly eight strings. Index 0 is the name, 1 and 2 are passed on
        // to the archiver, 3 is the split size, 4 the format, 5 the method, 6 the background flag
        // and 7 the password flag. Any other length is ignored.
        CreateArchiveDialog.show2(this, currentFolder, title, subTitle, nameEntry,
                restrictText, pathsToArchive.toString(), itemsToArchive,
                                  passPhrase, dividingSize, compressLevel, deleteAfterArchive,
                new ResultCallback() {

                    @Override
                    public void run(Object retObj) {
                        run((String[]) retObj);
                    }

                    public void run(String[] retValues) {
                        if (retValues != null && retValues.length == 8) {
                            // An empty name, an empty second value or an invalid file name ends
                            // the flow with no message.
                            if (TextUtils.isEmpty(retValues[0]) || TextUtils.isEmpty(retValues[1])) {
                                return;
                            }
                            try {
                                if (!Util.isValidFileName(retValues[0])) {
                                    return;
                                }

                                // The format maps case-insensitively to an extension: 7zip gives
                                // 7z, jar gives jar, anything else gives zip. For example, name
                                // backup with format 7zip targets backup.7z in currentFolder.
                                String entryExtension = "zip";
                                if (retValues[4].equalsIgnoreCase("7zip")) {
                                    entryExtension = "7z";
                                } else if (retValues[4].equalsIgnoreCase("jar")) {
                                    entryExtension = "jar";
                                }

                                String entryNameWithExt = retValues[0] + "." + entryExtension;
                                final File archiveFile = new File(currentFolder.getAbsolutePath() + File.separator + entryNameWithExt);
                                // An existing file with that name stops creation with a toast
                                // instead of overwriting it.
                                if (archiveFile.exists()) {
                                    String msg = String.format(getString(R.string.msg_exist_filename), entryNameWithExt);
                                    ToastUtil.show(FileBrowserActivity.this, msg, Toast.LENGTH_SHORT);
                                    return;
                                }
                                // An unparsable split size or method falls back to 0.
                                long dividingByte = 0;
                                if (StringUtils.isNotNull(retValues[3])) {
                                    try {
                                        dividingByte = Long.parseLong(retValues[3]);
                                    } catch (Exception e) {
                                        // invalid value: no splitting
                                    }
                                }
                                int method = 0;
                                if (StringUtils.isNotNull(retValues[5])) {
                                    try {
                                        method = Integer.parseInt(retValues[5]);
                                    } catch (Exception e) {
                                        // invalid value: default method
                                    }
                                }
                                // 작은값으로 안나눠지게 함.
                                if (dividingByte > 0 && dividingByte < 100 * 1024) {
                                    // For example, 50000 is above 0 but below 102400, so it is
                                    // rejected; 0 means no splitting and passes.
                                    ToastUtil.show(FileBrowserActivity.this, getString(R.string.msg_small_split_size), Toast.LENGTH_SHORT);
                                } else {
                                    // Background mode needs both the true flag and a
                                    // BackgroundTaskHolder instance; otherwise the foreground
                                    // progress dialog runs the archive.
                                    boolean isbackground = ("true".equals(retValues[6]) && BackgroundTaskHolder.getInstance() != null) ? true : false;
                                    final boolean isUsePassword = "true".equals(retValues[7]) ? true : false;

                                    if (isbackground) {
                                        // When the service is not connected yet, a callback is
                                        // added before connect() is called, so it is already
                                        // registered when the connection reports back.
                                        if (getScrollMain() != null) {
                                            if (BackgroundTaskHolder.getInstance().isConnected()) {
                                                BackgroundTaskHolder.getInstance().startArchive(archiveFile, retValues[1], retValues[2], retValues[4], method, dividingByte, isUsePassword, copyObjects);
                                            } else {
                                                // 실행한다.
                                                final int iMethod = method;
                                                final long lTotalbyteDiv = dividingByte;
                                                BackgroundTaskHolder.getInstance().addCallback(new ServiceCallback() {
                                                    @Override
                                                    public void onFailed() {
                                                        // Each path removes the callback first so it acts at
                                                        // most once.
                                                        BackgroundTaskHolder.getInstance().removeCallback(this);
                                                        if (isFinishing()) {
                                                            return;
                                                        }
                                                    }

                                                    @Override
                                                    public void onConnected() {
                                                        BackgroundTaskHolder.getInstance().removeCallback(this);
                                                        if (isFinishing()) {
                                                            return;
                                                        }
                                                        BackgroundTaskHolder.getInstance().startArchive(archiveFile, retValues[1], retValues[2], retValues[4], iMethod, lTotalbyteDiv, isUsePassword, copyObjects);
                                                    }
                                                });
                                                BackgroundTaskHolder.getInstance().connect();
                                            }
                                        }
                                        // This refresh runs as soon as the job is handed off, not
                                        // when the archive is finished.
                                        onMediaUnmounted();
                                    } else {
                                        ZipProgressDialogEx.showArchive(FileBrowserActivity.this, getString(R.string.do_archive), archiveFile, retValues[1], retValues[2], retValues[4], method,
                                                dividingByte, isUsePassword, copyObjects,
                                                new ResultCallback() {
                                                    @Override
                                                    public void run(Object retObj) {
                                                        onArchiveDone((Boolean) retObj);
                                                    }

                                                    public void onArchiveDone(final Boolean ret) {
                                                        // The success notice appears only for a true result
                                                        // when the archive exists as a regular file; the
                                                        // folder is refreshed either way.
                                                        if (ret != null && ret) {
                                                            try {
                                                                if (archiveFile.exists()) {
                                                                    if (archiveFile.isFile()) {
                                                                        Crouton.cancelAllCroutons();
                                                                        Crouton.makeText(FileBrowserActivity.this, getString(R.string.msg_created_archive_file), Style.INFO).show();
                                                                    }
                                                                }
                                                            } catch (Exception e) {
                                                                LogUtil.e(e);
                                                            }
                                                        }
                                                        onMediaUnmounted();
                                                    }
                                                });
                                        // This refresh runs when the dialog starts; the completion
                                        // callback refreshes again.
                                        onMediaUnmounted();
                                    }
                                }
                            } catch (Exception e) {
                                LogUtil.e(e);
                            }
                        }
                    }
                });
    }

    /**
     * OTG를 이용한 미디어 컨텐츠 열기.
     */
    private void openOtgMedia(final FileItem item, final OtgFile otgFile) {
        // 내부복사 후 실행인지 아니면 그냥 실행인지 선택 요청
        new OTGMediaFileExecChooser().questionStreamingPlayOnOtg(this, item, otgFile, new ResultCallback() {
            @Override
            public void run(Object retObj) {
                onMannerChosen((OTGMediaFileExecChooser.MEDIA_EXEC_MANNER) retObj);
            }

            public void onMannerChosen(OTGMediaFileExecChooser.MEDIA_EXEC_MANNER manner) {
                // Nothing happens once the activity is finishing; otherwise any previous streaming
                // job is cancelled first.
                if (isFinishing()) {
                    return;
                }
                cancelRunningJob();

                if (manner == OTGMediaFileExecChooser.MEDIA_EXEC_MANNER.COPY_AFTER_EXEC) {
                    // The file is copied off the OTG device, and the local copy is opened only
                    // when the copy reports success.
                    MarshMallowOtgFileExecTask.startCopy(FileBrowserActivity.this, otgFile, new PairCallback() {
                        @Override
                        public void onResult(Object o1, Object o2) {
                            handleResult((Boolean) o1, (String) o2);
                        }

                        public void handleResult(Boolean copyOk, final String targetPath) {
                            if (copyOk != null && copyOk) {
                                File targetFile = new File(targetPath);
                                openLocalFile(item, targetFile);
                            }
                        }
                    });
                } else if (manner == OTGMediaFileExecChooser.MEDIA_EXEC_MANNER.JUST_EXEC) {
                    // upper nibble of the type: 0x40 video, 0x30 audio
                    if ((item.itemCount & 0xf0) == 64) {
                        try {
                            // Only video and audio types are launched; any other type does
                            // nothing. The read-URI grant lets the chosen viewer open the OTG
                            // content URI.
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(otgFile.getUri(), "video/*");
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            startActivity(intent);
                        } catch (Exception e) {
                            // A failed launch, such as no app for the type, is logged, and its
                            // message is toasted when non-empty.
                            LogUtil.e(e);
                            if (StringUtils.isNotNull(e.getMessage())) {
                                ToastUtil.show(FileBrowserActivity.this, e.getMessage(), Toast.LENGTH_SHORT);
                            }
                        }
                    } else if ((item.itemCount & 0xf0) == 48) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(otgFile.getUri(), "audio/*");
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            startActivity(intent);
                        } catch (Exception e) {
                            LogUtil.e(e);
                            if (StringUtils.isNotNull(e.getMessage())) {
                                ToastUtil.show(FileBrowserActivity.this, e.getMessage(), Toast.LENGTH_SHORT);
                            }
                        }
                    }
                } else if (manner == OTGMediaFileExecChooser.MEDIA_EXEC_MANNER.STREAMING) {
                    try {
                        // Streaming wraps the OTG file in a job rooted at external storage and
                        // passes its stream URL to the player. The job stays in runningJob so the
                        // next choice can cancel it.
                        runningJob = new CancellableJob(Environment.getExternalStorageDirectory(), otgFile);
                        if ((item.itemCount & 0xf0) == 64) {
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setDataAndType(Uri.parse(runningJob.getStreamUrl()), "video/*");
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                startActivity(intent);
                            } catch (Exception e) {
                                LogUtil.e(e);
                                if (StringUtils.isNotNull(e.getMessage())) {
                                    ToastUtil.show(FileBrowserActivity.this, e.getMessage(), Toast.LENGTH_SHORT);
                                }
                            }
                        } else if ((item.itemCount & 0xf0) == 48) {
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setDataAndType(Uri.parse(runningJob.getStreamUrl()), "audio/*");
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                startActivity(intent);
                            } catch (Exception e) {
                                LogUtil.e(e);
                                if (StringUtils.isNotNull(e.getMessage())) {
                                    ToastUtil.show(FileBrowserActivity.this, e.getMessage(), Toast.LENGTH_SHORT);
                                }
                            }
                        }
                    } catch (Exception e) {
                        LogUtil.e(e);
                    }
                }
            }
        });
    }

    final void onMediaUnmounted() {
        // A pending focusFileName is used at most once. If the file exists, its parent is reopened
        // with it selected; if not, or when no name is set, currentFolder is reopened plainly. For
        // example, a.zip present in /sdcard reopens /sdcard with a.zip selected.
        backPressPending = false;
        if (focusFileName != null && focusFileName.length() > 0) {
            try {
                File focusFile = new File(currentFolder, focusFileName);
                if (focusFile.exists()) {
                    navigateTo(focusFile.getParentFile(), focusFile, false, false);
                    return;
                }
            } finally {
                // Clears the name even on the early return, so a missing file is not retried on
                // later refreshes.
                focusFileName = null;
            }
        }
        openFolder(currentFolder, false);
    }

    private void refreshStorageAsync() {
        // Each call takes a fresh token and passes it to onStorageRefreshed with the result. For
        // example, two quick calls take 5 and 6, and a teardown between them raises loadToken to
        // 7, so neither token equals the latest value.
        final int token = ++loadToken;

        pendingDisposable = Task
                .fromCallable(() -> {
                    // The storage refresh runs inside the deferred supplier; on success it always
                    // reports TRUE, and a throw is routed to logErrorMessage.
                    StorageUtil.refreshStorages();
                    return Boolean.TRUE;
                })
                .subscribeOn(IoSchedulers.io())
                .observeOn(MainThreadScheduler.get())
                .subscribe(
                        result -> onStorageRefreshed(this, token, (Boolean) result),
                        error -> logErrorMessage((Throwable) error)
                );
    }

    /**
     * USB 장치 연결/해제 수신기 등록
     */
    private void registerUsbReceiver() {
        // Listens for USB state plus device attach and detach.
        IntentFilter iF = new IntentFilter();
        iF.addAction("android.hardware.usb.action.USB_STATE");
        iF.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        iF.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals("android.hardware.usb.action.USB_STATE")) {
                    intent.getExtras().getBoolean("connected");
                } else if (action.equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
                    if (isFinishing()) {
                        return;
                    }
                    // The attach notice is posted to the UI thread and isFinishing is checked
                    // again there. For example, attach, attach, detach, attach shows the notice
                    // twice.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isFinishing()) {
                                return;
                            }
                            try {
                                if (!usbAttachedNotified.get()) {
                                    usbAttachedNotified.set(true);
                                    Crouton.cancelAllCroutons();
                                    Crouton.makeText(FileBrowserActivity.this, getString(R.string.msg_usb_storage_is_connected), Style.INFO).show();
                                }
                            } catch (Exception e) {
                                LogUtil.e(e);
                            }
                        }
                    });
                } else if (action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
                    usbAttachedNotified.set(false);
                }
            }
        };
        // The receiver is kept in broadcastReceiver so unregisterUsbReceiver can remove it during
        // teardown.
        registerReceiver(broadcastReceiver, iF);
    }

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
                    ArrayList<String> selectedFiles = getSelectedFiles2();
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
     * allItemsSelected. Image resize appears only when containsFolder is true. The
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
        if (containsFolder()) {
            menus.add(new ContextMenuItem(getString(R.string.popup_menitem_imgresize), 31, null, null));
        }
        if (currentFolder != null && currentFolder.getAbsolutePath().startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())) {
            menus.add(new ContextMenuItem(getString(R.string.to_hidden_cabinet), 62, null, null));
        }

        contextMenu.setTitleVisible(false);
        contextMenu.setItems(menus);
        contextMenu.setTag(null);
        contextMenu.scrollToTop();

        // If showing fails, the dialog is released and the field is nulled so a broken instance is
        // not kept.
        try {
            contextMenu.show();
        } catch (Exception e) {
            LogUtil.e(e);
            if (contextMenu != null) {
                try {
                    contextMenu.reset();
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
                    popScrollPosition();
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
                saveScrollPosition();
                boolean backstack = true;
                if (item.rawName.equals("..")) {
                    popScrollPosition();
                } else {
                    pushScrollPosition();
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
                    if (view.getTag() instanceof ItemHolder) {
                        ItemHolder ih = (ItemHolder) view.getTag();
                        if (ih.icon != null && ih.icon.getVisibility() == View.VISIBLE) {
                            thumb = ih.icon;
                        }
                    } else if (view.getTag() instanceof ItemViewHolder) {
                        ItemViewHolder ih = (ItemViewHolder) view.getTag();
                        if (ih.icon != null && ih.icon.getVisibility() == View.VISIBLE) {
                            thumb = ih.icon;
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
								updateCountDisplay();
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
            // viewer with true. When useCodeViewer is on, they go through checkEncoding
            // instead. Other unmatched types open in the relative viewer with false, or through
            // openByMediaType when isRefreshing is set.
            if (Util.isSupportedCodeFile(fileItem.parentPath)) {
                if (!AppSettings.getInstance().useCodeViewer) {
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

	public void cutToClipboard(FileItem item) {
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
							if (FileBrowserActivity.this.isFinishing() || !Boolean.TRUE.equals(obj)) {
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
		encodingCheckerTask.startCheck();
	}

	public void openAs(final FileItem item) {
		openByMediaType(item, false);
	}

	public void openByMediaType(final FileItem item, boolean error) {
		// With error true a fifth choice is added, so case 4 can only be reached in that mode.
		// Indices 0 to 3 map to the text, image, audio and video viewers in the order of the menu
		// strings.
		OpenAsDialog.showDialog(this, ""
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
			Task.fromCallable(new Callable<Boolean>() {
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
			}).subscribeOn(IoSchedulers.io()).observeOn(MainThreadScheduler.get()).subscribe(value -> handleCopyResult(this, (Boolean) value), throwable -> showErrorToast(this, (Throwable) throwable));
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
		
		CheckBoxDialog
			.showCheckBoxDialog(this, dlgTitle, msg, getString(R.string.search_include_sub_folder), includeSub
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
	 * handleMoveResult or showErrorToastAlt instead.
	 */
	public void verifySelectionInsideCurrent() {
		try {
			if (selectedFiles.size() == 0) {
				ToastUtil.show(this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
				actionContainer.setVisibility(View.GONE);
				return;
			}

			final FileBrowserActivity activity = this;
			Task.fromCallable(new Callable<Boolean>() {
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
			}).subscribeOn(IoSchedulers.io()).observeOn(MainThreadScheduler.get()).subscribe(value -> handleMoveResult(this, (Boolean) value), throwable -> showErrorToastAlt(this, (Throwable) throwable));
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

		// Uses item.file as the archive source only when it is an OtgFile; otherwise it uses a
		// plain File built from item.path.
		File targetFile = new File(item.path);
		File cacheFile = item.file;
		if (cacheFile == null || !(cacheFile instanceof OtgFile)) {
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
				String fnameEncode = AppSettings.getInstance().zipCharset;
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
								String fnameEncode = AppSettings.getInstance().zipCharset;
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
		DetailedSelectDialog.create(this, getString(R.string.file_select_opt)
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

    /**
     * Builds a FolderLoader for the current folder's absolute path and calls start(); the results
     * are applied in the PairCallback and in the Runnable passed after it.
     */
    public void loadFolderInfo() {
        new FolderLoader(this, this.currentFolder.getAbsolutePath(), new PairCallback() {
            @Override
            public void onResult(Object first, Object second) {
                // Casts the pair to Boolean and Integer[]; any other types would throw
                // ClassCastException here.
                handleResult((Boolean)first, (Integer[])second);
            }

            public void handleResult(Boolean result, Integer[] arr) {
                // Results that arrive after the activity is destroyed are dropped, so neither the
                // state changes nor the refresh below run.
                if (!ActivityUtil.isActivityDestroyed(FileBrowserActivity.this)) {
                    if (FileBrowserActivity.this.folderState != null) {
                        FileBrowserActivity.this.scrollPosition = FileBrowserActivity.this.folderState.getScrollPosition();
                    }
                    // The flags are unpacked only when result is null or false; with true, the
                    // sort settings stay as they are and only the refresh runs.
                    if (result == null || !result.booleanValue()) {
                        // An array without exactly eight entries aborts with no refresh. Only an
                        // entry equal to 1 gives true. Example: {5,1,0,1,0,0,0,1} gives
                        // selectedPosition 5, isSortApplied true, foldersFirst false, isSearching
                        // true, isLoading false, groupByType false, isAllApply false, ignoreCase
                        // true.
                        if (arr == null || arr.length != 8) {
                            return;
                        }
                        FileBrowserActivity.this.selectedPosition = arr[0].intValue();
                        FileBrowserActivity.this.isSortApplied = arr[1].intValue() == 1;
                        FileBrowserActivity.this.foldersFirst = arr[2].intValue() == 1;
                        FileBrowserActivity.this.isSearching = arr[3].intValue() == 1;
                        FileBrowserActivity.this.isLoading = arr[4].intValue() == 1;
                        FileBrowserActivity.this.groupByType = arr[5].intValue() == 1;
                        FileBrowserActivity.this.isAllApply = arr[6].intValue() == 1;
                        FileBrowserActivity.this.ignoreCase = arr[7].intValue() == 1;
                        FileBrowserActivity.this.applySortMode(selectedPosition, isSortApplied, foldersFirst, isSearching, isLoading, groupByType, isAllApply, ignoreCase, true);
                    }
                    // Runs after any sort change, so the refresh sees the new flags.
                    FileBrowserActivity.this.onMediaUnmounted();
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                // The Runnable does the same scroll restore and refresh, but it skips the
                // destroyed check and leaves the sort flags unchanged.
                if (FileBrowserActivity.this.folderState != null) {
                    FileBrowserActivity.this.scrollPosition = FileBrowserActivity.this.folderState.getScrollPosition();
                }
                FileBrowserActivity.this.onMediaUnmounted();
            }
        }).start();
    }

    /**
     * Restores fixed sort values. The fields change even when the activity is no longer alive, but
     * the toast, applySortMode and the refresh run only while it is.
     */
    public void resetSortOptions() {
        FileBrowserActivity.this.selectedPosition = 36;
        FileBrowserActivity.this.isSortApplied = true;
        FileBrowserActivity.this.foldersFirst = true;
        FileBrowserActivity.this.isSearching = true;
        FileBrowserActivity.this.isLoading = false;
        FileBrowserActivity.this.groupByType = false;
        FileBrowserActivity.this.isAllApply = false;
        FileBrowserActivity.this.ignoreCase = false;
        if (ActivityUtil.isAlive(FileBrowserActivity.this)) {
            ToastUtil.show(FileBrowserActivity.this, FileBrowserActivity.this.getString(R.string.popup_menitem_sort_default), 0);
            FileBrowserActivity.this.applySortMode(selectedPosition, isSortApplied, foldersFirst, isSearching, isLoading, groupByType, isAllApply, ignoreCase, true);
            FileBrowserActivity.this.onMediaUnmounted();
        }
    }

    /**
     * Copy and move share startCopyMoveActivity and differ only in its flag, true for copy; the
     * selection-wide actions in handleContextAction call them with null.
     */
    public void copyItem(final FileItem item) {
        startCopyMoveActivity(item, true);
    }

    public void moveItem(final FileItem item) {
        startCopyMoveActivity(item, false);
    }

    public void showSystemInfo() {
        ToastUtil.show(this, R.string.startpage_systeminfo, 1);
        startActivity(new Intent(this, SystemInfoAct.class));
    }

    /**
     * Does nothing when the notification check returns true and refuses OTG folders with a
     * message. Archives that 7-Zip is disabled for or cannot handle go to a viewer, and a help
     * screen may come first. Otherwise it opens the target-folder dialog, whose callback runs the
     * extraction.
     */
    public void unzipItem(final FileItem item) {
        if (!NotificationUtil.checkAndRedirectIfNotificationsDisabled(FileBrowserActivity.this)) {
            if (currentFolder != null && currentFolder instanceof OtgFile) {
                DialogHelper.showMessage(this, com.dalvero.myedit.R.string.app_name, R.string.error_extract_file_write_error_on_otg_marshmallow, null);
                return;
            }
            // If 7-Zip is disabled in settings or Util.isSupport7Zip rejects itemCount, the file
            // goes to Util.startRelativeViewer instead.
            if (!AppSettings.getInstance().zipPreviewEnabled || !Util.isSupport7Zip(item.itemCount)) {
                Util.startRelativeViewer(FileBrowserActivity.this, item.file, false);
            } else {
                // Help screen type 1 opens when showUnzipGuide is on, zipGuideShown is off and
                // the .unzipExplain marker is missing from dataDir; the method then returns, so
                // the user must choose unzip again.
                if (!(!AppSettings.getInstance().showUnzipGuide || AppSettings.getInstance().zipGuideShown) && !new File(AppPaths.dataDir, ".unzipExplain").exists()) {
                    Intent intent = new Intent(this, HelpUseGuideAct.class);
                    intent.putExtra("intent_help_type", 1);
                    startActivityForResult(intent, 1);
                    return;
                }
                // Copies the ftpencoding resource array into a list for the dialog and passes the
                // stored zipCharset along with it.
                ArrayList<String> charsetList = new ArrayList<>();
                String[] charsets = getResources().getStringArray(R.array.ftpencoding);
                for (int i = 0; i < charsets.length; i++) {
                    charsetList.add(charsets[i]);
                }
                String charsetDefault = AppSettings.getInstance().zipCharset;
                final UnZipBrowserDialog dialog = UnZipBrowserDialog.show(this,
                    String.format(getString(R.string.explorer_select_target_folder), getString(R.string.unzip)),
                    currentFolder.getAbsolutePath(), 4, item.file, charsetList, charsetDefault, item.itemCount,
                    new ResultCallback() {
                        @Override
                        public void run(Object result) {
                            run((String[])result);
                        }

                        // A one-entry array asks for a preview. Three or more entries mean extract
                        // into params[0], with params[1] forwarded to the extraction call. Null
                        // and two-entry arrays are ignored.
                        public void run(String[] params) {
                            if (params != null) {
                                if (params.length == 1) {
                                    previewArchive(item);
                                } else if (params.length >= 3) {
                                    File file = new File(params[0]);
                                    if (file.exists() && file.isDirectory()) {
                                        file.canWrite();
                                    }
                                    params[2] = "true";
                                    // extract through the background service when it is available
                                    if ("true".equals("true") && BackgroundTaskHolder.getInstance() != null) {
                                        // Without a ScrollMain host, nothing is extracted and no
                                        // manager screen opens.
                                        if (FileBrowserActivity.this.getScrollMain() != null) {
                                            // A running holder takes the task at once; otherwise
                                            // the task waits in a callback and the holder is
                                            // bound.
                                            if (BackgroundTaskHolder.getInstance().isConnected()) {
                                                BackgroundTaskHolder.getInstance().startUnzip(item.file, file, item.itemCount, params[1]);
                                            } else {
                                                // Each handler removes its own callback first, so
                                                // the callback acts at most once.
                                                BackgroundTaskHolder.getInstance().addCallback(new ServiceCallback() {
                                                    @Override
                                                    public void onDisconnected() {
                                                        BackgroundTaskHolder.getInstance().removeCallback(this);
                                                        FileBrowserActivity.this.isFinishing();
                                                    }

                                                    @Override
                                                    public void onConnected() {
                                                        BackgroundTaskHolder.getInstance().removeCallback(this);
                                                        if (!FileBrowserActivity.this.isFinishing()) {
                                                            // The task starts only if the activity is not
                                                            // finishing when the callback arrives.
                                                            BackgroundTaskHolder.getInstance().startUnzip(item.file, file, item.itemCount, params[1]);
                                                        }
                                                    }
                                                });
                                                BackgroundTaskHolder.getInstance().connect();
                                            }
                                            // The manager screen opens right after either branch,
                                            // without waiting for the bind.
                                            Intent intent = new Intent(FileBrowserActivity.this, UnZipWorkingMgrDialog.class);
                                            FileBrowserActivity.this.startActivity(intent);
                                        }
                                    } else {
                                        // The string comparison above always holds, so this
                                        // foreground path runs only when
                                        // BackgroundTaskHolder.getInstance() is null.
                                        UnZipProgressDialogEx.showProgress(FileBrowserActivity.this, FileBrowserActivity.this.getString(R.string.unzip), item.file, file, item.itemCount, params[1], false, new ResultCallback() {
                                            public void onFinished(Boolean result) {
                                                // On success, the scroll position is cleared and the
                                                // browser opens the extraction folder if it exists.
                                                // On failure or null, the position is saved and the
                                                // listing is refreshed in place.
                                                if (result != null && result.booleanValue()) {
                                                    FileBrowserActivity.this.resetScrollPosition();
                                                    File target = new File(params[0]);
                                                    if (target.exists() && target.isDirectory()) {
                                                        FileBrowserActivity.this.openFolder(target, false);
                                                    }
                                                } else {
                                                    FileBrowserActivity.this.saveScrollPosition();
                                                    FileBrowserActivity.this.onMediaUnmounted();
                                                }
                                            }

                                            @Override
                                            public void run(Object result) {
                                                onFinished((Boolean)result);
                                            }
                                        });
                                    }
                                }
                            }
                        }
                    });

                // Runs only when the dialog exists, itemCount is 80, Util.isSupportShowCase() is
                // true, both MaterialShowcaseSequence checks on the SHOWCASE_UNZIP_BROWSER_DIALOG key return false and no
                // showcaseView is already held.
                if (dialog != null && item.itemCount == 80 && Util.isSupportShowCase() &&
                    !MaterialShowcaseSequence.hasFired(FileBrowserActivity.this, "SHOWCASE_UNZIP_BROWSER_DIALOG") &&
                    showcaseView == null &&
                    !MaterialShowcaseSequence.hasFiredInFile(FileBrowserActivity.this, AppPaths.dataDir, ".unzipTutorial", "SHOWCASE_UNZIP_BROWSER_DIALOG")) {

                    View createFolderBtn = dialog.findViewById(R.id.createFolder);
                    View charsetSpinner = dialog.findViewById(R.id.spinner);

                    // Both views must be found in the dialog; if either is missing, nothing is
                    // built and showcaseView stays null.
                    if (createFolderBtn != null && charsetSpinner != null) {
                        ShowcaseConfig config = new ShowcaseConfig();
                        config.setDelay((long)300);
                        config.setMaskColor(ColorUtil.getAccentColor(this));
                        showcaseView = new MaterialShowcaseSequence(this, dialog, "SHOWCASE_UNZIP_BROWSER_DIALOG");
                        showcaseView.setConfig(config);
                        // Both entries share the OK label and the upper-cased stop label; each
                        // text is the quoted title, a newline and then the explanation string.
                        String ok = getString(R.string.ok);
                        String stop = getString(R.string.stop).toUpperCase();
                        showcaseView.addSequenceItem(createFolderBtn, "",
                            String.format("\"%s\"\n%s", getString(R.string.explorer_create_folder), getString(R.string.unzip_createfolder_explain)),
                            ok, stop, true);
                        showcaseView.addSequenceItem(charsetSpinner, "",
                            String.format("\"%s\"\n%s", getString(R.string.character_set), getString(R.string.unzip_charset_explain)),
                            ok, stop, true);
                        showcaseView.start();
                        // Replaces the dialog's key listener. A matching key-down while
                        // showcaseView is set and its isFinished() is false calls dismiss(), clears the field and
                        // consumes the event; any other event returns false and reaches the
                        // dialog's own handling.
                        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                            @Override
                            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                                if (keyCode == 4 && event.getAction() == 0 && FileBrowserActivity.this.showcaseView != null && !FileBrowserActivity.this.showcaseView.isFinished()) {
                                    FileBrowserActivity.this.showcaseView.dismiss();
                                    FileBrowserActivity.this.showcaseView = null;
                                    return true;
                                }
                                return false;
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Resets the scroll position first, then delegates to navigateTo with the source, the target,
     * the overwrite flag and a fixed false.
     */
    public void transferFile(File source, File target, boolean overwrite) {
        resetScrollPosition();
        navigateTo(source, target, overwrite, false);
    }

    public void navigateFolder(File target, boolean addToStack) {
        openFolder(target, addToStack);
    }

    /**
     * A missing path leaves browseRoot unchanged rather than clearing it.
     */
    public void setStartFile(String path) {
        File file = new File(path);
        if (file.exists()) {
            browseRoot = new File(path);
        }
    }

    /**
     * An exception during normal dispatch is logged instead of propagated, and false is returned
     * as if no view consumed the event.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        lastTouchEvent = MotionEvent.obtain(ev);
        boolean result = false;
        try {
            result = super.dispatchTouchEvent(ev);
        } catch (Exception e) {
            LogUtil.e(e);
        }
        return result;
    }

    // walks up the parent chain to the hosting ScrollMain
    public ScrollMain getScrollMain() {
        // Starts at getParent(), not at this activity, and returns the nearest ScrollMain
        // ancestor; returns null when there is none.
        for (Activity activity = this.getParent(); activity != null; activity = activity.getParent()) {
            if (activity instanceof ScrollMain) {
                return (ScrollMain)activity;
            }
        }
        return null;
    }

    /**
     * Despite its name, returns how many entries are selected in the active adapter, or 0 when
     * that adapter is null.
     */
    public int getItemCount() {
        if (viewMode == 0) {
            return listAdapter != null ? listAdapter.countSelected() : 0;
        }
        return gridAdapter != null ? gridAdapter.countSelected() : 0;
    }

    /**
     * Forwards the value to selectTab on the hosting ScrollMain; when there is no host, it does
     * nothing and returns false.
     */
    public boolean dispatchTabAction(int action) {
        ScrollableTabActivity activity = this.getScrollMain();
        if (activity != null) {
            activity.selectTab(action);
            return true;
        }
        return false;
    }

    /**
     * Returns the active adapter's selection, or a new empty list when that adapter is null.
     */
    public ArrayList<FileItem> getSelectedFiles() {
        ArrayList<FileItem> selectedItems = new ArrayList<FileItem>();
        if (viewMode == 0) {
            if (listAdapter != null) {
                selectedItems = listAdapter.getSelectedItems();
            }
        } else {
            if (gridAdapter != null) {
                selectedItems = gridAdapter.getSelectedItems();
            }
        }
        return selectedItems;
    }

    /**
     * Nulling the field makes repeated calls no-ops.
     */
    public void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Saves the scroll position on every call, and a null action only closes the menu. Any other
     * code is ignored within 500 ms of the last accepted one: accepted at 1000, a call at 1300 is
     * dropped (300 < 500), while 1600 passes and becomes the new reference.
     */
    public void handleContextAction(Integer action, FileItem item) {
        saveScrollPosition();
        if (action == null) {
            if (contextMenu != null) {
                contextMenu.dismiss();
                contextMenu = null;
            }
        } else {
            long currentTime = System.currentTimeMillis();
            if (currentTime - lastClickTime >= 500L) {
                lastClickTime = currentTime;
                // the high nibble of the action code selects the menu group
                if ((action & 0xF0) == 0x10 || (action & 0xF0) == 0x50) {
                    // For example, 25 is 0x19 and 0x19 & 0xF0 = 0x10, so it lands in this group.
                    // 81 (0x51) lands here too, while 48 (0x30) and 64 (0x40) go to the later
                    // groups.
                    if (19 == action) {
                        // Scans the active adapter's items for any with the loading flag set. If
                        // one is found, delete goes through deleteSelectedItems; otherwise it goes
                        // through deleteSingleItem.
                        boolean hasHiddenFiles = false;
                        if (viewMode == 0) {
                            Iterator items = listAdapter.items.iterator();
                            while (items.hasNext()) {
                                if (((FileItem) items.next()).loading) {
                                    hasHiddenFiles = true;
                                    break;
                                }
                            }
                        } else {
                            Iterator items = gridAdapter.items.iterator();
                            while (items.hasNext()) {
                                if (((FileItem) items.next()).loading) {
                                    hasHiddenFiles = true;
                                    break;
                                }
                            }
                        }
                        if (hasHiddenFiles) {
                            deleteSelectedItems(item);
                        } else {
                            deleteSingleItem(item);
                        }
                    } else if (20 == action) {
                        showRenameDialog(item, true, null);
                    } else if (25 == action) {
                        unzipItem(item);
                    } else if (23 == action) {
                        sendSelectedFiles(item, false);
                    } else if (80 == action) {
                        sendSelectedFiles(item, true);
                    } else if (81 == action) {
                        previewArchive(item);
                    } else if (24 == action) {
                        confirmItemOperation(item);
                    } else if (16 == action) {
                        // copyMoveMode 0 asks through a ChoicePopup: choice 2 copies to the
                        // clipboard and any other choice starts the copy activity. Mode 2 goes
                        // straight to the clipboard and every other mode straight to copyItem. A
                        // choice that arrives while the activity is finishing is ignored.
                        if (AppSettings.getInstance().copyMoveMode == 0) {
                            new ChoicePopup().show(this, getString(R.string.popup_menitem_copy), new FileCaptureCallback() {
                                @Override
                                public void onResult(Object result) {
                                    handleChoice((Integer)result);
                                }

                                public void handleChoice(Integer choice) {
                                    if (!FileBrowserActivity.this.isFinishing() && choice != null) {
                                        if (choice == 2) {
                                            copyToClipboard(item);
                                        } else {
                                            copyItem(item);
                                        }
                                    }
                                }
                            });
                        } else if (AppSettings.getInstance().copyMoveMode == 2) {
                            copyToClipboard(item);
                        } else {
                            copyItem(item);
                        }
                    } else if (85 == action) {
                    } else if (17 == action) {
                        // Move proceeds once fileMoveGuideShown is set or the .moveExplain marker
                        // exists in dataDir. Otherwise help screen type 2 opens and the method
                        // returns before the menu is closed.
                        if (AppSettings.getInstance().fileMoveGuideShown || (new File(AppPaths.dataDir, ".moveExplain").exists())) {
                            if (AppSettings.getInstance().copyMoveMode == 0) {
                                new ChoicePopup().show(this, getString(R.string.popup_menitem_move), new FileCaptureCallback() {
                                    @Override
                                    public void onResult(Object result) {
                                        handleChoice((Integer)result);
                                    }

                                    public void handleChoice(Integer choice) {
                                        if (!FileBrowserActivity.this.isFinishing() && choice != null) {
                                            if (choice == 2) {
                                                cutToClipboard(item);
                                            } else {
                                                moveItem(item);
                                            }
                                        }
                                    }
                                });
                            } else if (AppSettings.getInstance().copyMoveMode == 2) {
                                cutToClipboard(item);
                            } else {
                                moveItem(item);
                            }
                        } else {
                            Intent helpIntent = new Intent(this, HelpUseGuideAct.class);
                            helpIntent.putExtra("intent_help_type", 2);
                            startActivityForResult(helpIntent, 1);
                            return;
                        }
                    } else if (86 == action) {
                    } else if (21 == action) {
                        showFileDetail(item);
                    } else if (22 == action) {
                        // Closes the menu before openAs, then returns and skips the shared close
                        // at the end.
                        if (contextMenu != null) {
                            contextMenu.dismiss();
                            contextMenu = null;
                        }
                        openAs(item);
                        return;
                    } else if (30 == action) {
                        Intent hexIntent = new Intent(this, HexViewerActivity.class);
                        hexIntent.putExtra("filepath", item.path);
                        startActivity(hexIntent);
                    } else if (31 == action) {
                        openImagePreview(item);
                    } else if (82 == action) {
                        Intent imageIntent = new Intent(this, ComicViewerFastActivity.class);
                        imageIntent.putExtra("imagepath", item.path);
                        startActivity(imageIntent);
                    } else if (28 == action) {
                        // Applies to items of depth 1 and 2 only. createShortcutIntent fills a
                        // one-element array as an extra result. If it holds a descriptor, a pinned
                        // shortcut is requested and the method returns; otherwise the returned
                        // intent is broadcast with the launcher install action.
                        if (item.depth == 2 || item.depth == 1) {
                            ShortcutActivity.ShortcutDescriptor[] shortcutRef = new ShortcutActivity.ShortcutDescriptor[1];
                            Intent shortcutIntent = ShortcutActivity.createShortcutIntent(this, item, browseRoot.getAbsolutePath(), shortcutRef);
                            ShortcutActivity.ShortcutDescriptor shortcut = shortcutRef[0];
                            if (shortcut != null) {
                                ShortcutActivity.addPinnedShortcut(this, shortcut.label, shortcut.icon, shortcut.filePath, shortcut.intent);
                                return;
                            }
                            shortcutIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
                            sendBroadcast(shortcutIntent);
                        }
                    } else if (29 == action) {
                        if (item.depth == 2) {
                            showPathPrompt(item.path, item.rawName);
                        }
                    } else if (26 == action) {
                        // Toggles a .nomedia file inside the folder. Removing it decrements
                        // rotation (never below 0) and calls showMediaScanDialog with true;
                        // creating it increments rotation and passes false. The active adapter is
                        // then redrawn; any exception is logged and the redraw skipped.
                        if (item.depth == 2) {
                            try {
                                if (new File(item.file, ".nomedia").exists()) {
                                    Util.removeFileForPreventScan(item.file);
                                    if (item.rotation > 0) {
                                        item.rotation--;
                                    }
                                    showMediaScanDialog(item.file, true);
                                } else {
                                    Util.createFileForPreventScan(item.file);
                                    item.rotation++;
                                    showMediaScanDialog(item.file, false);
                                }
                                if (viewMode == 0) {
                                    if (listAdapter != null) {
                                        listAdapter.notifyDataSetChanged();
                                    }
                                } else {
                                    if (gridAdapter != null) {
                                        gridAdapter.notifyDataSetChanged();
                                    }
                                }
                            } catch (Exception e) {
                                LogUtil.e(e);
                            }
                        }
                    } else if (88 == action) {
                        if (item.depth == 2) {
                            try {
                                confirmMediaScan(item.file);
                            } catch (Exception e) {
                                LogUtil.e(e);
                            }
                        }
                    } else if (87 == action) {
                        openTextFile(item.file);
                    } else if (92 == action) {
                        // Selects tab 13 on the host. Then, only in multi-select mode and only for
                        // an item that exists as a file or folder, it sets the item's loading
                        // flag, updates the count and redraws.
                        dispatchTabAction(13);
                        if (multiSelectMode && (item.file.isFile() || item.file.isDirectory())) {
                            item.loading = true;
                            updateCountDisplay();
                            if (viewMode == 0) {
                                listAdapter.notifyDataSetChanged();
                            } else {
                                gridAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                } else if ((action & 0xF0) == 0x30) {
                    // Selection-wide actions: copy and move use the same mode logic as 16 and 17
                    // but pass null instead of the tapped item, and move here checks only
                    // fileMoveGuideShown.
                    if (48 == action) {
                        if (AppSettings.getInstance().copyMoveMode == 0) {
                            new ChoicePopup().show(this, getString(R.string.popup_menitem_copy), new FileCaptureCallback() {
                                @Override
                                public void onResult(Object result) {
                                    handleChoice((Integer)result);
                                }

                                public void handleChoice(Integer choice) {
                                    if (!FileBrowserActivity.this.isFinishing() && choice != null) {
                                        if (choice == 2) {
                                            copyToClipboard(null);
                                        } else {
                                            copyItem(null);
                                        }
                                    }
                                }
                            });
                        } else if (AppSettings.getInstance().copyMoveMode == 2) {
                            copyToClipboard(null);
                        } else {
                            copyItem(null);
                        }
                    } else if (49 == action) {
                        if (AppSettings.getInstance().fileMoveGuideShown) {
                            if (AppSettings.getInstance().copyMoveMode == 0) {
                                new ChoicePopup().show(this, getString(R.string.popup_menitem_move), new FileCaptureCallback() {
                                    @Override
                                    public void onResult(Object result) {
                                        handleChoice((Integer)result);
                                    }

                                    public void handleChoice(Integer choice) {
                                        if (!FileBrowserActivity.this.isFinishing() && choice != null) {
                                            if (choice == 2) {
                                                cutToClipboard(null);
                                            } else {
                                                moveItem(null);
                                            }
                                        }
                                    }
                                });
                            } else if (AppSettings.getInstance().copyMoveMode == 2) {
                                cutToClipboard(null);
                            } else {
                                moveItem(null);
                            }
                        } else {
                            Intent helpIntent = new Intent(this, HelpUseGuideAct.class);
                            helpIntent.putExtra("intent_help_type", 2);
                            startActivityForResult(helpIntent, 1);
                            return;
                        }
                    } else if (50 == action) {
                    } else if (51 == action) {
                        deleteSelectedItems(null);
                    } else {
                        if (53 == action) {
                            confirmItemOperation(null);
                        } else if (52 == action) {
                            toggleSelectAll();
                        } else if (54 == action) {
                            batchRenameFiles();
                        } else if (58 == action) {
                            batchRenameFolders();
                        } else if (56 == action) {
                            unzipSelectedFiles();
                        } else if (55 == action) {
                            showDetailedSelect();
                        } else if (60 == action) {
                            sendSelectedFiles(null, true);
                        } else if (61 == action) {
                            sendSelectedFiles(null, false);
                        } else if (57 == action) {
                            renameSelected();
                        } else if (59 == action) {
                            showSelectedFileDetails();
                        } else if (62 == action) {
                            moveToHiddenZone(item);
                        }
                    }
                } else if ((action & 0xF0) == 0x40) {
                    // Opens item.file in the text, image, audio or video viewer, always passing
                    // true.
                    if (64 == action) {
                        Util.startTxtViewer(this, item.file, true);
                    } else if (65 == action) {
                        Util.startImgViewer(this, item.file, true);
                    } else if (66 == action) {
                        Util.startAudio(this, item.file, true);
                    } else if (67 == action) {
                        Util.startVideo(this, item.file, true);
                    }
                }
                // Shared exit for accepted actions that did not return early: closes the menu and
                // nulls the field.
                if (contextMenu != null) {
                    contextMenu.dismiss();
                    contextMenu = null;
                }
            }
        }
    }

  @Override
  protected void onActivityResult(int requestCode, final int resultCode, final Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Request 1 only raises activityResultFlag, leaving other code to act on the result.
    if (requestCode == 1) {
      activityResultFlag.set(true);
    } else if (requestCode == 2) {
      if (resultCode == RESULT_OK) {
        // The File checks touch the filesystem, so the work runs on the IO scheduler. The
        // resulting Pair of start folder and browse root is delivered to applyNavigation on the main
        // thread.
        Task.fromCallable(() -> {
          File startFolder = null;
          File browseRootFolder = null;

          String startPath = data.getStringExtra("startpath");
          String roobPath = data.getStringExtra("browserroot");

          if (StringUtils.isNotNull(startPath)) {
            File f1 = new File(startPath);

            // A path that is not an existing directory but matches the OTG pattern is reached
            // through a DocumentFile. If no document folder is found, startFolder stays null. Any
            // other non-empty path becomes a plain File, even if it does not exist.
            if ((!f1.isDirectory() || !f1.exists())
                && OTGFileUtils.isMarshMallowOTGPath(startPath)) {
              DocumentFile mDoc = OTGFileUtils.getDocumentFolder(FileBrowserActivity.this, f1);
              if (mDoc != null) {
                startFolder = new OtgFile(FileBrowserActivity.this, mDoc.getUri(), true,
                    f1.getName());
              }
            } else {
              startFolder = f1;
            }
          }

          if (StringUtils.isNotNull(roobPath)) {
            File f2 = new File(roobPath);
            // The root is accepted only when it is an existing directory; otherwise the Pair
            // carries null for it.
            if (f2.isDirectory() && f2.exists()) {
              browseRootFolder = f2;
            }
          }

          return new Pair<>(startFolder, browseRootFolder);
        }).subscribeOn(IoSchedulers.io())
            .observeOn(MainThreadScheduler.get())
            .subscribe(result -> applyNavigation(FileBrowserActivity.this, (Pair) result),
                error -> logError((Throwable) error));
      }
    } else {
      if (requestCode == 200) {
        if (RESULT_OK == resultCode) {
          // A non-empty "save_pin_code" extra is needed before the user is offered to email the
          // pin code to themselves.
          if (data != null && StringUtils.isNotNull(data.getStringExtra("save_pin_code"))) {
            final String pincode = data.getStringExtra("save_pin_code");
            DialogHelper.showConfirm(this, getString(R.string.hidden_cabinet),
                getString(R.string.hidden_zone_pincode_send_to_youremail), new ResultCallback() {
                  @Override public void run(Object param) {
                    if (!isFinishing() && Boolean.TRUE.equals(param)) {
                      Intent intent = new Intent(Intent.ACTION_SENDTO);
                      intent.setData(Uri.parse("mailto:"));
                      intent.putExtra(Intent.EXTRA_SUBJECT,
                          getString(R.string.hidden_zone_pincode_email_title));
                      intent.putExtra(Intent.EXTRA_TEXT, "PinCode: " + pincode);
                      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                      // The mailto intent is started only if some activity resolves it, so
                      // startActivity cannot fail for lack of an email app.
                      if (intent.resolveActivity(getPackageManager()) != null) {
                        startActivity(intent);
                      }
                    }
                  }
                });
          }
        }
      }
    }
  }

  @Override
  public void onBackPressed() {
    // In this mode a second back press within two seconds closes the window
    if (AppSettings.getInstance().backKeyMode == 1) {
      // Example with presses at t=0 and t=1500 ms: the second press is inside the 2000 ms window
      // and closes the screen. If the second press comes at t=2500 ms instead, the pending flag is
      // cleared, and that press is treated as a new first press with a new toast and timestamp.
      if (backPressPending && backPressTime + 2000 > System.currentTimeMillis()) {
        try {
          setResult(RESULT_OK);
          super.onBackPressed();
        } catch (Exception e) {
          LogUtil.e(e);
          finish();
        }
        return;
      } else {
        backPressPending = false;
      }

      // The first press only arms the sequence and returns early, so the window stays open.
      if (!backPressPending) {
        backPressPending = true;
        ToastUtil.show(this, R.string.msg_pressed_backkey_close_wnd, Toast.LENGTH_SHORT);
        backPressTime = System.currentTimeMillis();

        return;
      } else {
        setResult(RESULT_OK);
      }
    }

    // If the framework back handling throws, the exception is logged and the activity is closed
    // directly with finish().
    try {
      super.onBackPressed();
    } catch (Exception e) {
      LogUtil.e(e);
      finish();
    }
  }

  @Override
  public void onClick(View v) {
    if (v == filterIv) {
      // The filter on/off state is kept as a Boolean tag on the icon. A missing or non-Boolean tag
      // counts as off, so the first click turns the filter on.
      Object isFilterTagOb = filterIv.getTag();
      boolean isFilterTag = false;
      if (isFilterTagOb != null && isFilterTagOb instanceof Boolean) {
        isFilterTag = (boolean) isFilterTagOb;
      }
      isFilterTag = !isFilterTag;

      if (isFilterTag) {
        filterIv.setImageDrawable(getResources().getDrawable(filterOnIconRes));
        filterMoveLayout.setVisibility(View.VISIBLE);
        searchInput.setVisibility(View.VISIBLE);
        // Removing the watcher before adding it keeps exactly one watcher registered, however
        // often the filter is toggled on.
        searchInput.removeTextChangedListener(filterWatcher);
        searchInput.addTextChangedListener(filterWatcher);
        KeyboardUtil.showKeyBoard(this, searchInput, true);
      } else {
        filterIv.setImageDrawable(getResources().getDrawable(filterOffIconRes));
        filterMoveLayout.setVisibility(View.GONE);
        searchInput.setVisibility(View.GONE);
        // The watcher is detached before the text is cleared, so setText("") cannot trigger a
        // filter. The list is then reset once, explicitly, through scheduleFilter("").
        searchInput.removeTextChangedListener(filterWatcher);
        filterText = "";
        searchInput.setTag(null);
        searchInput.setText("");
        KeyboardUtil.hideKeyBoard(this, searchInput);
        scheduleFilter("");
      }
      filterIv.setTag(isFilterTag);
    } else if (filterMoveLayout == v) {
      // Moves the running filter task on to its next match; nothing happens when no filter task
      // exists.
      if (filterTask != null) filterTask.selectNext();
    } else if (v == copyCancelBtn) {
      actionContainer.setVisibility(View.GONE);
      // Cancelling hides the copy bar and empties the selection, so a later copy starts with no
      // selected files.
      if (selectedFiles != null) selectedFiles.clear();
    } else if (v == copyInfoLayout) {
      if (selectedFiles != null) {
        StringBuilder sb = new StringBuilder();
        // At most 40 names are listed, each separated by a newline. Example with 45 selected:
        // entries 0 to 39 each get a trailing newline because i < 44, and then "...more..." is
        // appended. With 3 selected, only two newlines are added.
        for (int i = 0; i < selectedFiles.size() && i < 40; i++) {
          // selectedFiles is a raw list whose entries are cast to String and treated as paths.
          File f = new File((String) selectedFiles.get(i));
          sb.append("· " + f.getName());
          if (f.isDirectory()) {
            sb.append(" (" + getString(R.string.file_info_folder) + ") ");
          }
          if (i < selectedFiles.size() - 1) {
            sb.append("\n");
          }
        }
        if (selectedFiles.size() > 40) {
          sb.append("...more...\n");
        }
        DialogHelper.showMessage(this, getString(R.string.search_select),
            sb.toString());
      }
    } else if (v == copyOptionBtn) {
      // The choice dialog preselects the current copyType index. The chosen index is
      // written to AppSettings and persisted, unless the activity is finishing.
      ChoiceDialog.show(this, getString(R.string.exist_copy_type_dialogtitle),
          getResources().getStringArray(R.array.copytype_for_exist), null,
          AppSettings.getInstance().copyType, new ResultCallback() {
            @Override public void run(Object param) {
              Integer which = (Integer) param;
              if (!isFinishing()) {
                try {
                  AppSettings.getInstance().copyType = which;
                  PrefUtil.putInt(FileBrowserActivity.this, "sel_file_browser_copytype_key",
                      AppSettings.getInstance().copyType);
                } catch (Exception e) {
                  LogUtil.e(e);
                }
              }
            }
          });
    } else if (v == popupMenuBtn) {
      if (commandMode == 0) {
        showContextMenu();
      } else {
        showBookmarkDialog();
      }
    }
    else if(v == leftArrowIcon){
      try{
        // Opens the shortcut spinner's dropdown from code; a failure is only logged.
        shortCutSpinner.performClick();
      }catch(Exception e){
        LogUtil.e(e);
      }
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    Util.changeLanguage(this);
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    return super.onContextItemSelected(item);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The theme has to be set before super.onCreate and setContentView to take effect. Theme mode
    // 3 also turns on the storage capacity header.
    if (AppSettings.getInstance().themeType == 1) {
      setTheme(R.style.AppCompat_NoActionBar_Black900);
    } else if(AppSettings.getInstance().themeType == 2 || AppSettings.getInstance().themeType == 3){
      setTheme(R.style.AppCompat_NoActionBar_White);
      if(AppSettings.getInstance().themeType == 3) {
        this.showStorageHeader = true;
      }
    }

    // Window features must be requested before any content view is set.
    requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
    super.onCreate(savedInstanceState);

    viewMode = AppSettings.getInstance().viewMode;
    dragDropEnabled = AppSettings.getInstance().dragAndDrop;
    cachedPrefFlag = AppSettings.getInstance().cachedPrefFlag;
    cachedPrefMode = AppSettings.getInstance().fileInfoMode;

    isHiddenShown = ThemeUtil.isUsingLightTheme(this);
    filterOnIconRes = DialogHelper.getFilterOnIcon(isHiddenShown ? 2 : 0);
    filterOffIconRes = DialogHelper.getFilterOffIcon(isHiddenShown ? 2 : 0);

    // The layout is picked by two choices, light or dark theme and list (viewMode 0) or grid, and
    // the highlight colour goes with the theme.
    if(isHiddenShown){
      pendingCount = 0xFF4DB6AC;
      if (viewMode == 0) {
        setContentView(R.layout.file_browser_advanced_list_light);
      } else {
        setContentView(R.layout.file_browser_advanced_grid_light);
      }
    }
    else {
      pendingCount = 0xFFC0AA2C;
      if (viewMode == 0) {
        setContentView(R.layout.file_browser_advanced_list);
      } else {
        setContentView(R.layout.file_browser_advanced_grid);
      }
    }

    toolBar = findViewById(R.id.toolBar);
    setSupportActionBar(toolBar);
    initToolbar();

    refreshLayout = findViewById(R.id.refreshView);
    refreshLayout.setOnRefreshListener(this);
    DisplayMetrics dm = getResources().getDisplayMetrics();
    // The pull distance is 100 dp in pixels; for example, a density of 2.0 gives 200 px.
    refreshLayout.setDistanceToTriggerSync((int) (dm.density * 100));


    bottomView = findViewById(R.id.emptyView);
    shortCutSpinner = findViewById(R.id.shortCutSpinner);
    leftArrowIcon = findViewById(R.id.shortCutBtn);
    filterIv = findViewById(R.id.filterIv);
    filterMoveLayout = findViewById(R.id.filterMoveLayout);
    searchInput = findViewById(R.id.filterEd);
    actionContainer = findViewById(R.id.copyInfoBar);
    copyInfoLayout = findViewById(R.id.copyInfoLayout);
    copyInfoTv = findViewById(R.id.copyInfoTv);
    copyMoreIv = findViewById(R.id.copyMoreIv);
    actionButton = findViewById(R.id.copyOkBtn);
    copyCancelBtn = findViewById(R.id.copyCancelBtn);
    copyOptionBtn = findViewById(R.id.copyOptionBtn);
    copyOptionToolTipBar = findViewById(R.id.copyOptionToolTipBar);
    copyOptionTv = findViewById(R.id.copyOptionTv);

    addressScroll = findViewById(R.id.pathHorzSv);
    addressLayout = findViewById(R.id.pathContainerLayout);

    bottomMenuBar = findViewById(R.id.bottomMenuBar);

    if(showStorageHeader) {
      storageCapacityHeader = new StorageCapacityHeaderView(this);
    }

    filterIv.setOnClickListener(this);
    filterMoveLayout.setOnClickListener(this);
    actionButton.setOnClickListener(new SafeClickListener(this::onSafeClick));
    copyCancelBtn.setOnClickListener(this);
    copyInfoLayout.setOnClickListener(this);
    copyOptionBtn.setOnClickListener(this);

    actionContainer.setVisibility(View.GONE);

    defaultRoot = new File("/");
    browseRoot = new File("/");
    // based from SD root
    currentFolder = Environment.getExternalStorageDirectory();
    final Intent intent = getIntent();
    if (intent.hasExtra("startpath")) {
      String startPath = intent.getStringExtra("startpath");
      File checkFolder = new File(startPath);
      // A readable existing directory is used directly. An OTG path goes through DocumentFile, and
      // onCreate returns early if an OTG permission request has started or no document folder is
      // found. Any other path shows a toast and closes the screen.
      if (checkFolder.isDirectory() && checkFolder.exists() && checkFolder.canRead()) {
        currentFolder = checkFolder;
      }else if (OTGFileUtils.isMarshMallowOTGPath(startPath)) {
        if(OTGFileUtils.didOtgPermStarted(this, startPath)){
          return;
        }
        else {
          DocumentFile mDoc = OTGFileUtils.getDocumentFolder(this, checkFolder);
          if (mDoc == null) {
            return;
          }
          currentFolder = new OtgFile(FileBrowserActivity.this, mDoc.getUri(), true,
              checkFolder.getName());
        }
      }
      else {
        ToastUtil.show(this, String.format(getString(R.string.msg_noexist_folder), startPath),
            Toast.LENGTH_SHORT);
        this.finish();
        return;
      }
    }
    if (intent.hasExtra("browserroot")) {
      String roobPath = intent.getStringExtra("browserroot");
      File f = new File(roobPath);
      if (f.isDirectory() && f.exists() && f.canRead()) {
        browseRoot = f;
      }else if (OTGFileUtils.isMarshMallowOTGPath(roobPath)) {
        if(OTGFileUtils.didOtgPermStarted(this, roobPath)){
          return;
        }
        else {
          DocumentFile mDoc = OTGFileUtils.getDocumentFolder(this, f);
          if (mDoc == null) {
            return;
          }
          browseRoot = new OtgFile(FileBrowserActivity.this, mDoc.getUri(), true,
              f.getName());
        }
      }
      else {
        // An unusable non-OTG root falls back to a copy of the current folder, so browsing is
        // limited to the starting folder.
        browseRoot = new File(currentFolder.getAbsolutePath());
      }
    }
    if (intent.hasExtra("lauchfile")) {
      launchFile = intent.getStringExtra("lauchfile");
      // The extra is removed after it is read, so a later read of the same intent does not apply
      // it again.
      intent.removeExtra("lauchfile");
    }
    if (intent.hasExtra("file_to_focus")) {
      focusFileName = intent.getStringExtra("file_to_focus");
      intent.removeExtra("file_to_focus");
    } else if (launchFile != null && launchFile.length() > 0) {
      focusFileName = launchFile;
    }
    getContentMode = intent.getBooleanExtra("is_get_contentmode", getContentMode);
    // Saved state comes after the intent extras and takes precedence. Saved paths are restored as
    // plain File objects.
    if (savedInstanceState != null) {
      if (savedInstanceState.containsKey("current_folder")) {
        currentFolder = new File(savedInstanceState.getString("current_folder"));
      }
      if (savedInstanceState.containsKey("root_folder")) {
        browseRoot = new File(savedInstanceState.getString("root_folder"));
      }
      if (savedInstanceState.containsKey("ic_get_cont entmode")) {
        getContentMode = savedInstanceState.getBoolean("ic_get_cont entmode");
      }
    }

    mediaReceiver = new MediaReceiver();
    registerReceiver(mediaReceiver, mediaReceiver.buildMediaFilter());

    if (viewMode == 0) {
      listView = (DraggableListView) findViewById(R.id.list);
      // The optional storage header is added as the first row of the list or grid.
      if(storageCapacityHeader != null) {
        listView.addHeader(storageCapacityHeader);
      }
      listView.setDropListener(this);
      listView.setEnableDragAndDrop(dragDropEnabled);
      registerForContextMenu(listView);
      listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
          handleItemClick(listView, view, position, id);
        }
      });
    } else {
      gridView = (DraggableGridView) findViewById(R.id.grid_list);
      if(storageCapacityHeader != null) {
        gridView.addHeader(storageCapacityHeader);
      }
      else{
        // Without a header, the grid's left padding is applied to all four sides.
        int pad = gridView.getPaddingLeft();
        gridView.setPadding(pad, pad, pad, pad);
      }
      gridView.setDropListener(this);
      gridView.setEnableDragAndDrop(dragDropEnabled);
      scrollHelper = new GridScrollHelper(gridView);
      gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
          handleItemClick(listView, view, position, id);
        }
      });
    }

    this.thumbNail = FileThumbNail.create(this);

    checkIcon = (BitmapDrawable) getResources().getDrawable(R.drawable.tab_check2_icon);
    fileIconDrawable = (BitmapDrawable) getResources().getDrawable(R.drawable.explorer_popupmenu);
    bookmarkIcon = (BitmapDrawable) getResources().getDrawable(R.drawable.explorer_bookmark);
    layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);


    // The preference stores whether to show the popup, so its value is negated to get
    // hideLongPressPopup.
    hideLongPressPopup = !PrefUtil.getBoolean(this, "fb_show_longpress_popup", true);
    sortType = PrefUtil.getInstance().getSortType(this, 36);
    isSortApplied = PrefUtil.getInstance().getSortAscending(this, true);
    separateFolders = PrefUtil.getBoolean(this, "SORT_BASE_SEPARATE_KEY", true);
    foldersUp = PrefUtil.getBoolean(this, "SORT_BASE_FOLDERUP_KEY", true);
    naturalSort = PrefUtil.getBoolean(this, "SORT_NATURAL_SORT_KEY", false);
    useFolderSortOption = PrefUtil.getBoolean(this, "SORT_USE_FOLDER_SORT_OPT", false);
    folderNameAscend = PrefUtil.getBoolean(this, "SORT_FOLDER_NAME_ASCEND", false);
    folderNameNaturalSort = PrefUtil.getBoolean(this, "SORT_FOLDER_NAME_NATUARAL_SORT", false);
    // Every sort option is read from preferences, with defaults used when a preference is absent,
    // and then applied at once through applySortMode.
    applySortMode(sortType, isSortApplied, separateFolders, foldersUp, naturalSort,
        useFolderSortOption, folderNameAscend, folderNameNaturalSort, false);


    multiSelectMode = false;
    allItemsSelected = false;
    scrollStack = new Stack<>();
    commandMode = 0;

    commandLayout = findViewById(R.id.commandLayout);
    commandLayout.setVisibility(View.GONE);

    popupMenuBtn = (ImageButton) findViewById(R.id.popupMenuBtn);
    popupMenuBtn.setOnClickListener(this);

    selectedCountView = findViewById(R.id.selectedFileCntTv);
    searchInput.setVisibility(View.GONE);

    filterMoveLayout.setVisibility(View.GONE);
    filterWatcher = new SearchTextWatcher();

    edgeSizePx = (int) ScreenUtil.convertDpToPixel(this, 20);

    hiddenFileFilter = new HiddenFileFilter();
    AppSettings.getInstance().activeScreen = 1;

    // The store count is read off the main thread. Only a positive count switches the filter bar
    // on, and that switch happens back on the UI thread.
    ImageViewerApp.getExecutor().execute(new Runnable() {
      @Override
      public void run() {
        if (!isFinishing()) {
          imageCount = ImageViewerApp.getInstance().getImageDataHelper().getCount();
          if(imageCount > 0){
            runOnUiThread(new Runnable() {
              @Override
              public void run() {
                toggleFilterBar(true, 1);
              }
            });

          }
        }
      }
    });


    setupShortCuts();
    initDisplayOptions();
    // A failure to register the USB receiver is logged and does not stop screen creation.
    try {
      registerUsbReceiver();
    } catch (Exception e) {
      LogUtil.e(e);
    }

  }

  @Override
  public void onScrollEnd() {
    // Once scrolling ends, both tab paging and pull-to-refresh are turned off.
    ScrollableTabActivity sma = getScrollMain();
    if(sma != null){
      sma.getViewPager().setPagingEnabled(false);
    }
    refreshLayout.setEnabled(false);
  }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The three keys written here must match the strings onRestoreInstanceState reads back
        // exactly, including the space inside the content-mode key.
        if (outState != null) {
            outState.putString("current_folder", currentFolder.getAbsolutePath());
            outState.putString("root_folder", browseRoot.getAbsolutePath());
            outState.putBoolean("ic_get_cont entmode", getContentMode);
        }
        // A NullPointerException from the superclass save is logged and not thrown further.
        try {
            super.onSaveInstanceState(outState);
        } catch (NullPointerException e) {
            LogUtil.e(e);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Each key is restored only when present, so a missing key leaves the field as it is. All
        // of this runs before the superclass restore.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("current_folder")) {
                currentFolder = new File(savedInstanceState.getString("current_folder"));
            }
            if (savedInstanceState.containsKey("root_folder")) {
                browseRoot = new File(savedInstanceState.getString("root_folder"));
            }
            if (savedInstanceState.containsKey("ic_get_cont entmode")) {
                getContentMode = savedInstanceState.getBoolean("ic_get_cont entmode");
            }
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (ActivityUtil.isActivityDestroyed(this)) {
            return false;
        }

        // The save and new_folder items from the menu resource are always hidden and disabled
        // here. A destroyed activity returns false, so no menu is shown.
        getMenuInflater().inflate(R.menu.file_browser_menu, menu);

        MenuItem item;
        if ((item = menu.findItem(R.id.save)) != null) {
            item.setEnabled(false);
            item.setVisible(false);
        }

        if ((item = menu.findItem(R.id.new_folder)) != null) {
            item.setEnabled(false);
            item.setVisible(false);
        }

        return true;
    }

    @Override
    protected void onDestroy() {
        // A failure while releasing resources is only logged, so super.onDestroy still runs every
        // time.
        try {
            releaseResources();
        } catch (Exception e) {
            LogUtil.e(e);
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        LogUtil.v("FileBrowserActivity", "onKeyDown: " + keyCode + "/" + event + " | " + currentFolder);
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The back key is handled in a fixed order, and the first step that acts consumes it: the
        // tab host, then the showcase field, then leaving multi-select, then closing the folder
        // search, and last going to the parent folder.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            try {
                ScrollableTabActivity scrollMain = getScrollMain();
                if (scrollMain != null && scrollMain.handleBackKey()) {
                    return true;
                }

                MaterialShowcaseSequence showcase = showcaseView;
                if (showcase != null && !showcase.isFinished()) {
                    showcaseView.dismiss();
                    showcaseView = null;
                    return true;
                }

                if (multiSelectMode) {
                    // Sends the same tab action as the multisel menu item.
                    dispatchTabAction(13);
                    return true;
                }

                if (hideFolderSearch()) {
                    return true;
                }

                // navigate up unless already at a root folder
                if (!browseRoot.equals(currentFolder) && !defaultRoot.equals(currentFolder)) {
                    // Brings the main tab forward first when the pager is not on page 0 or the
                    // main tab is not selected.
                    if (scrollMain != null && (scrollMain.getViewPager().getCurrentItem() != 0 || !scrollMain.isMainTabSelected())) {
                        scrollMain.selectMainTab();
                    }

                    // The scroll state is reset and the saved position popped before navigateTo
                    // loads the parent, with the folder being left passed as the second argument.
                    resetScrollPosition();

                    popScrollPosition();
                    navigateTo(currentFolder.getParentFile(), currentFolder, false, true);

                    return true;
                }
            } catch (Exception e) {
                LogUtil.e(e);
            }
        }

        if (keyCode != KeyEvent.KEYCODE_BACK) {
            backPressPending = false;
        }

        return super.onKeyUp(keyCode, event);
    }

    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BusProvider.MessageEvent event) {
        // Null events, events already consumed, and events arriving after destruction are all
        // ignored.
        if (event != null && !event.isConsumed() && !ActivityUtil.isActivityDestroyed(this)) {
            switch (event.mTag) {
                case UnZipCompleted:
                case ArchiveCompleted: {
                    // The passenger must be a String path. The comparison runs 300 ms later
                    // against whatever folder is shown then, so for a job finishing in
                    // "/sdcard/Download" the list refreshes only if that folder is still open
                    // after the delay.
                    Object passenger = event.mPassenger;
                    if (passenger != null && passenger instanceof String) {
                        String path = (String) passenger;
                        // refresh only when the finished job targeted the folder being shown
                        postDelayedIfAlive(() -> {
                            if (StringUtils.isNotNull(path)) {
                                File folder = currentFolder;
                                if (folder != null && folder.getAbsolutePath().equals(path)) {
                                    onRefresh();
                                }
                            }
                        }, 300L);
                    }
                    break;
                }
                case RefreshFileBrowser:
                    // Refreshes only once a folder has been set. Otherwise the event is ignored.
                    if (currentFolder != null) {
                        onRefresh();
                        return;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.addBookmark:
                // A bookmark is offered only for an existing directory, and the prompt gets its
                // path and its name.
                if (currentFolder != null && currentFolder.isDirectory()) {
                    showPathPrompt(currentFolder.getPath(), currentFolder.getName());
                }
                break;

            case R.id.close:
                // Finishes with result 0 and then calls CommonUtil.systemExit.
                finishWithResult(0);
                CommonUtil.systemExit(FileBrowserActivity.this);
                break;

            case R.id.createfolder:
            case R.id.filesort:
            case R.id.multisel:
            case R.id.refresh:
                // These four items share one case and map to tab actions 13, 15, 17 and 14.
                // Refresh uses the same code as onRefresh.
                if (item.getItemId() == R.id.multisel) {
                    dispatchTabAction(13);

                } else if (item.getItemId() == R.id.filesort) {
                    dispatchTabAction(15);

                } else if (item.getItemId() == R.id.createfolder) {
                    dispatchTabAction(17);

                } else if (item.getItemId() == R.id.refresh) {
                    dispatchTabAction(14);
                }
                break;

            case R.id.preference:
                startActivity(new Intent(this, AllPreferences.class));
                break;

            case com.dalvero.myedit.R.id.info:
                Util.showAppInfoMessageBox(this);
                break;

            case R.id.selectall:
                toggleSelectAll();
                break;

            case R.id.edit:
                showContextMenu();
                break;

            case R.id.update:
                Util.goMarketForThisApp(this);
                break;

            default:
                break;
        }

        // Returns true for every item, unknown ones included, so the superclass never handles
        // them.
        return true;
    }

    public boolean isMultiSelectMode() {
        return multiSelectMode;
    }

    @Override
    public void onRefresh() {
        // Reached from the swipe gesture, the refresh bus events and unzip or archive completion.
        // It does nothing once the activity is no longer alive.
        if (ActivityUtil.isAlive(this)) {
            dispatchTabAction(14);
        }
    }

    @Override
    public void onSafeClick(View v) {
        // Acts only on actionButton, and only when the container tag is an Integer equal to 85 or
        // 86. Any other value is ignored.
        if (v == actionButton) {
            Object obj = actionContainer.getTag();
            if (obj != null && obj instanceof Integer) {
                int operationMode = (int) obj;
                if (operationMode == 85) {
                    checkSelectionInsideCurrent();
                } else if (operationMode == 86) {
                    verifySelectionInsideCurrent();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position is saved on every pause, but the filter task is cancelled only when
        // finishing. The refresh spinner is stopped and the guide dismissed in both cases.
        saveScrollPosition();
        if (isFinishing()) {
            cancelFilterTask();
        }
        if (refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(false);
        }
        dismissGuide();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (ActivityUtil.isActivityDestroyed(this)) {
            return false;
        }
        MenuItem item = menu.findItem(R.id.selectall);
        if (item != null) {
            // The title follows allItemsSelected: false gives select-all and true gives
            // deselect-all.
            if (!allItemsSelected) {
                item.setTitle(getString(R.string.menu_item_selectall));
            } else {
                item.setTitle(getString(R.string.menu_item_deselectall));
            }
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // exitRequested is global, so every resuming instance finishes while it is set.
        if (AppSettings.exitRequested.get()) {
            finish();
            return;
        }

        //if the view mode has changed, finish the activity to reset it
        if (viewMode != AppSettings.getInstance().viewMode) {
            finish();
            return;
        }

        // A change in fileInfoMode also forces a finish, as a view-mode change does.
        if (cachedPrefMode != AppSettings.getInstance().fileInfoMode) {
            finish();
            return;
        }

        // Only the view matching viewMode gets the new drag-and-drop value. List mode uses
        // listView and any other mode uses gridView.
        if (dragDropEnabled != AppSettings.getInstance().dragAndDrop) {
            dragDropEnabled = AppSettings.getInstance().dragAndDrop;
            if (viewMode == 0) {
                listView.setEnableDragAndDrop(dragDropEnabled);
            } else {
                gridView.setEnableDragAndDrop(dragDropEnabled);
            }
        }

        // Re-enables swipe refresh on every resume that is not finishing.
        refreshLayout.setEnabled(true);

        if (cachedPrefFlag != AppSettings.getInstance().cachedPrefFlag) {
            cachedPrefFlag = AppSettings.getInstance().cachedPrefFlag;
        }

        if (activityResultFlag.get()) {
            activityResultFlag.set(false);
        } else {
            // The list depth is read before onMediaUnmounted runs and then re-applied with the
            // saved scroll position. For example, list depth 2 leads to scheduleDepthRefresh(2,
            // savedFirstPosition, savedTopOffset). In grid mode depth stays 0, so nothing is
            // scheduled.
            int depth = 0;
            if (viewMode == 0 && listAdapter != null) {
                depth = listAdapter.depthLevel;
            }

            onMediaUnmounted();

            if (depth > 0 && listAdapter != null) {
                listAdapter.scheduleDepthRefresh(depth, savedFirstPosition, savedTopOffset);
            }
        }

        // The language change and cancelRunningJob run on every resume that does not finish early.
        Util.changeLanguage(this);

        cancelRunningJob();
    }

    @Override
    protected void onStart() {
        super.onStart();
        BusProvider.register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        BusProvider.unregister(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Only a focus gain goes on to the guide logic.
        if (!hasFocus) {
            return;
        }
        try {
            if (isFinishing() || guideShown) {
                return;
            }

            guideShown = true;
            View root = getWindow().getDecorView().getRootView();
            // When there is no root view or TutorialHelper.isSupported(this, 7) is false, the tab
            // host gets onGuideFinished directly, the same call a dismissed guide makes.
            if (root == null || !TutorialHelper.isSupported(this, 7)) {
                //no guide to show
                ScrollableTabActivity scrollMain = getScrollMain();
                if (scrollMain != null) {
                    scrollMain.onGuideFinished();
                }
                return;
            }
            // Both listeners are attached only when the helper is created. Completion dismisses
            // the guide and drops the reference, and dismissal notifies the tab host if the
            // activity is still alive.
            if (guideView == null) {
                guideView = new TutorialHelper(this, 7);
                guideView.setOnCompleteListener(new CompletionListener() {
                    @Override
                    public void onComplete() {
                        try {
                            if (guideView != null && guideView.isShowing()) {
                                guideView.dismiss();
                            }
                        } catch (Exception e) {
                            LogUtil.e("Error dismissing guide view", e);
                        } finally {
                            // The reference is cleared even if dismiss throws, so a later focus
                            // gain would build a new helper.
                            guideView = null;
                        }
                    }
                });
                guideView.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        try {
                            if (!ActivityUtil.isAlive(FileBrowserActivity.this)) {
                                //invalid activity
                                return;
                            }
                            ScrollableTabActivity scrollMain = getScrollMain();
                            if (scrollMain != null) {
                                scrollMain.onGuideFinished();
                            }
                        } catch (Exception e) {
                            LogUtil.e("Error in onDismiss", e);
                        }
                    }
                });
            }
            // show is skipped when the guide is already on screen.
            if (!guideView.isShowing()) {
                guideView.show(root);
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    /**
     * Collects files whose item has the loading flag set and depth 1, from whichever adapter
     * matches viewMode. An empty result shows a toast and opens no dialog.
     */
    public void batchRenameFiles() {
        ArrayList<File> files = new ArrayList<>();
        if (viewMode == 0) {
            if (listAdapter != null) {
                for (FileItem item : listAdapter.items) {
                    if (item.loading && item.depth == 1) {
                        files.add(item.file);
                    }
                }
            }
        } else {
            if (gridAdapter != null) {
                for (FileItem item : gridAdapter.items) {
                    if (item.loading && item.depth == 1) {
                        files.add(item.file);
                    }
                }
            }
        }
        if (files.size() == 0) {
            ToastUtil.show(this, getString(R.string.msg_noselect_file), 0);
            return;
        }

        BatchFileRenameDialog.show(this, getString(R.string.popup_menitem_batchfilerename), files, new ResultCallback<Boolean>() {
            @Override
            public void run(Boolean result) {
                // Only a TRUE result leads to onMediaUnmounted. False and null are both ignored.
                if (result != null && result) {
                    onMediaUnmounted();
                }
            }
        });
    }

    /**
     * Same as batchRenameFiles, but accepts depth 1 or 2 and opens the second rename dialog.
     */
    public void batchRenameFolders() {
        ArrayList<File> files = new ArrayList<>();
        if (viewMode == 0) {
            if (listAdapter != null) {
                for (FileItem item : listAdapter.items) {
                    if (item.loading && (item.depth == 1 || item.depth == 2)) {
                        files.add(item.file);
                    }
                }
            }
        } else {
            if (gridAdapter != null) {
                for (FileItem item : gridAdapter.items) {
                    if (item.loading && (item.depth == 1 || item.depth == 2)) {
                        files.add(item.file);
                    }
                }
            }
        }
        if (files.size() == 0) {
            ToastUtil.show(this, getString(R.string.msg_noselect_file), 0);
            return;
        }

        BatchFileRenameDialog2.show(this, getString(R.string.popup_menitem_batchfilerename2), files, new ResultCallback<Boolean>() {
            @Override
            public void run(Boolean result) {
                if (result != null && result) {
                    onMediaUnmounted();
                }
            }
        });
    }

    /**
     * Sends every flagged non-directory file, but the dialog text lists only the first 40 names.
     * For example, 45 flagged files give 40 listed names, then the "...more..." line, and all 45
     * files are sent.
     */
    public void sendSelectedFiles(FileItem currentItem, boolean sendAll) {
        final ArrayList<String> paths = new ArrayList<>();

        final String title;
        if (sendAll) {
            title = getString(R.string.popup_menitem_sendto_all);
        } else {
            title = getString(R.string.popup_menitem_sendto);
        }

        String suffix = "...more...";
        StringBuilder contentBuilder = new StringBuilder(getString(R.string.msg_sendall_selected_files) + "\n");

        if (viewMode == 0) {
            if (listAdapter != null) {
                for (FileItem item : listAdapter.items) {
                    if (item.loading && !item.file.isDirectory()) {
                        if (paths.size() < 40) {
                            contentBuilder.append("\u00b7 " + item.rawName + "\n");
                        }
                        paths.add(item.path);
                    }
                }
            }
        } else {
            if (gridAdapter != null) {
                for (FileItem item : gridAdapter.items) {
                    if (item.loading && !item.file.isDirectory()) {
                        if (paths.size() < 40) {
                            contentBuilder.append(item.rawName + "\n");
                        }
                        paths.add(item.path);
                    }
                }
            }

        }

        // currentItem is appended only when it is a file that is not already in the list, and its
        // name is added even when 40 names are already shown.
        if (currentItem != null && !currentItem.file.isDirectory() && !paths.contains(currentItem.path)) {
            contentBuilder.append(currentItem.rawName + "\n");
            paths.add(currentItem.path);
        }

        if (paths.size() == 0) {
            ToastUtil.show(this, getString(R.string.msg_noselect_file), 0);
            return;
        }

        if (paths.size() > 40) {
            contentBuilder.append(suffix + "\n");
        }

        ArrayList<File> files = new ArrayList<>();
        for (int i = 0; i < paths.size(); i++) {
            files.add(new File(paths.get(i)));
        }

        SendDialog dlg = new SendDialog(this, files, sendAll);
        dlg.show(title, contentBuilder.toString());
    }

    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        // orientation requests are skipped on Android 8.0
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            return;
        }
        // On every other version the request goes to the superclass, and any exception is only
        // logged.
        try {
            super.setRequestedOrientation(requestedOrientation);
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    public void unzipSelectedFiles() {
        ArrayList<FileItem> items = new ArrayList<>();
        if (viewMode == 0) {
            if (listAdapter != null) {
                for (FileItem item : listAdapter.items) {
                    // Keeps flagged items whose itemCount, masked with 0xf0, equals 80.
                    if (item.loading && (item.itemCount & 0xf0) == 80) {
                        items.add(item);
                    }
                }
            }
        } else {
            if (gridAdapter != null) {
                for (FileItem item : gridAdapter.items) {
                    if (item.loading && (item.itemCount & 0xf0) == 80) {
                        items.add(item);
                    }
                }
            }
        }

        if (items.size() == 0) {
            ToastUtil.show(this, getString(R.string.msg_noselect_archive_file), 0);
            return;
        }

        // The message lists at most 10 names, each shortened to 30 characters. For example, 12
        // items give 10 lines followed by "...more...".
        int count = 10;
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < items.size() && i < count; i++) {
            if (i > 0) {
                builder.append("\n");
            }
            String name = items.get(i).rawName;
            builder.append("\u00b7 " + StringFormatter.Companion.shortenFileName(name, 30));
        }

        if (items.size() > count) {
            builder.append("\n" + "...more...");
        }

        String message = builder.toString();

        ArrayList<String> charset_list = new ArrayList<String>();
        String[] items2 = getResources().getStringArray(R.array.ftpencoding);
        for (int i = 0; i < items2.length; i++) {
            charset_list.add(items2[i]);
        }

        // The encoding choices come from R.array.ftpencoding, and the preselected one is the
        // zipCharset setting.
        String charset = AppSettings.getInstance().zipCharset;
        String title = getString(R.string.unzip);

        BatchUnZipDialog.show(this, getScrollMain(), title, items, message, currentFolder.getAbsolutePath(), charset, charset_list, new ResultCallback<Boolean>() {
            @Override
            public void run(Boolean result) {
                // Runs whatever the result is: it clears the list, saves the scroll position and
                // calls onMediaUnmounted.
                items.clear();
                saveScrollPosition();
                onMediaUnmounted();
            }
        });
    }

    public void copyToClipboard(FileItem item) {
        showCopyMoveBar(item, true);
    }

    public void showCreateFolderDialog() {
        String title = getString(R.string.title_createfolder);
        String hint = getString(R.string.msg_enter_directory_name);
        String invalid_chars = "/:*?<>|";
        String message = String.format(getString(R.string.msg_warning_new_name), invalid_chars);
        // The same one-element array goes to both the dialog helper and CreateItemTask, so both
        // work on one shared flag.
        boolean[] enable_check = new boolean[1];
        DialogHelper.showInputDialog(this, title, hint, "", message, enable_check, new CreateItemTask(this, enable_check));
    }

    public void showCreateZipDialog(FileItem item) {
        // The lambda gathers the dialog inputs and returns them in a list. The result goes to
        // onFolderContentLoaded and any Throwable to logFileError.
        Task.fromCallable(() -> {
            String title = getString(R.string.title_createzip);

            String hint = getString(R.string.msg_enter_new_name);
            String invalid_chars = "/:*?<>|";
            String message = String.format(getString(R.string.msg_warning_new_name), invalid_chars);

            ArrayList<String> charset_list = new ArrayList<>();
            String[] items = getResources().getStringArray(R.array.ftpencoding);
            for (int i = 0; i < items.length; i++) {
                charset_list.add(items[i]);
            }
            String charset = AppSettings.getInstance().zipCharset;
            String archive_type = AppSettings.getInstance().archiveType;
            int comp_level = AppSettings.getInstance().zipCompressLevel;
            boolean allowDuplicatedFile = AppSettings.getInstance().allowDuplicatedFileAdd;

            // The given item is inserted at the front when it is missing, so it becomes the first
            // path and also names the archive.
            ArrayList<String> paths = getSelectedFiles2();
            String default_name = "";
            if (item != null) {
                default_name = item.rawName;
                // For files the last extension is stripped, so "photo.jpg" becomes "photo", while
                // ".nomedia" stays the same because its dot is at index 0.
                if(item.file == null || !item.file.isDirectory()) {
                    int last_dot = default_name.lastIndexOf('.');
                    if (last_dot > 0) {
                        default_name = default_name.substring(0, last_dot);
                    }
                }

                if (!paths.contains(item.path)) {
                    paths.add(0, item.path);
                }
            }

            if (paths.size() == 0) {
                // The toast goes through runOnUiThread, and returning null ends the chain without
                // building a dialog.
                runOnUiThread(() -> ToastUtil.show(FileBrowserActivity.this, getString(R.string.msg_noselect_file), 0));
                return null;
            }

            // The fallback name comes from the first path's last segment, cut at its first dot for
            // files. "/sdcard/a/report.v2.txt" gives "report", a folder "/sdcard/my.dir" keeps
            // "my.dir", and "/x" gives "Temp" because its separator is at index 0.
            if (default_name == null || default_name.length() == 0) {
                String first_path = paths.get(0);
                boolean is_folder = false;
                try {
                    is_folder = new File(first_path).isDirectory();
                } catch (Exception e) {
                    LogUtil.e(e);
                }

                int start = first_path.lastIndexOf(File.separator);
                if (start > 0) {
                    int next = first_path.indexOf('.', start + 1);
                    if (next > start + 1 && !is_folder) {
                        default_name = first_path.substring(start + 1, next);
                    } else if (first_path.length() > start + 1) {
                        default_name = first_path.substring(start + 1);
                    }
                }

                if (TextUtils.isEmpty(default_name)) {
                    default_name = "Temp";
                }
            }
            String type;
            // The match ignores case: "7zip" gives 7z, "jar" gives jar, and any other value gives
            // zip.
            if (archive_type.equalsIgnoreCase("7zip")) {
                type = "7z";
            } else if (archive_type.equalsIgnoreCase("jar")) {
                type = "jar";
            } else {
                type = "zip";
            }
            // Makes the name unique for its extension within currentFolder before it is offered.
            default_name = FileUtil.getUniqueFileName(default_name, "." + type, currentFolder);

            StringBuilder builder = new StringBuilder();
            int count = 40;
            // Previews at most 40 entries, each reduced to its last path segment and shortened to
            // 30 characters.
            for (int i = 0; i < paths.size() && i < count; i++) {
                if (i > 0) {
                    builder.append("\n");
                }
                String name = paths.get(i);
                int pos = name.lastIndexOf(File.separator);
                if (pos > 0) {
                    name = name.substring(pos + 1);
                }
                builder.append("\u00b7 " + StringFormatter.Companion.shortenFileName(name, 30));
            }

            if (paths.size() > count) {
                builder.append("\n" + "...more...");
            }

            // The eleven values are packed in a fixed order that onFolderContentLoaded reads by
            // position, so any change here must be matched there.
            return Arrays.asList(new Serializable[]{title, hint, default_name, message, builder, charset_list, charset, archive_type, comp_level, allowDuplicatedFile, paths});
        }).subscribeOn(IoSchedulers.io()).observeOn(MainThreadScheduler.get()).subscribe(given0 -> onFolderContentLoaded(this, (List) given0), given0 -> logFileError((Throwable) given0));
    }

	/**
	 * Checks run in order and each can end the call: notification settings first, then an OTG
	 * current folder, which only gets an error dialog. Otherwise the item, possibly null, always
	 * reaches showCreateZipDialog.
	 */
	public void confirmItemOperation(FileItem item){
		if(NotificationUtil.checkAndRedirectIfNotificationsDisabled(this)){
			return;
		}

		//for OTG
		if(currentFolder != null && currentFolder instanceof OtgFile){
			DialogHelper.showMessage(this, com.dalvero.myedit.R.string.app_name, R.string.error_archive_file_write_error_on_otg_marshmallow, null);
			return;
		}

		if(item == null){
			// walks the items up to the first one still loading; the result is not used
			if(viewMode == 0){
				Iterator iterator = listAdapter.items.iterator();
				while (iterator.hasNext() && !((FileItem) iterator.next()).loading) {}
			}else{
				Iterator iterator = gridAdapter.items.iterator();
				while (iterator.hasNext() && !((FileItem) iterator.next()).loading) {}
			}
		}
		showCreateZipDialog(item);
	}

	/**
	 * Deletes one item through the same confirm flow as deleteSelectedItems, with a one-element
	 * path list.
	 */
	public void deleteSingleItem(FileItem item){
		final ArrayList<String> paths = new ArrayList<>();
		paths.add(item.path);

		// The callback's first value must be true to delete anything. A null or false value means
		// nothing happens.
		ArchiveActionDialog dialog = new ArchiveActionDialog(this, new PairCallback(){

			@Override
			public void onResult(Object obj1, Object obj2) {
				// The casts accept null but throw if the dialog passes a non-Boolean value.
				onPairResult((Boolean)obj1, (Boolean)obj2);
			}

			public void onPairResult(Boolean val1, Boolean val2){
				if(val1 != null && val1){
					//delete
					saveScrollPosition();
					// In list and grid mode alike the second value chooses trash (true) or
					// permanent delete.
					if(viewMode == 0 || gridAdapter != null){
						if((viewMode == 0 ? listAdapter : gridAdapter) != null){
							if(val2 != null && val2){
								File[] files = new File[paths.size()];
								for(int i=0; i < paths.size(); i++){
									files[i] = new File(paths.get(i));
								}
								MoveTrashCanProgressDialog2.show(FileBrowserActivity.this, getString(R.string.to_trash_job), files, new ResultCallback(){

									public void onDone(Boolean result) {
										onMediaUnmounted();
									}

									@Override
									public void run(Object obj) {
										onDone((Boolean) obj);
									}
								});
							}else{
								CmdProgressDialog2.show(FileBrowserActivity.this, 3, getString(R.string.delete_job),
										"", paths, new ResultCallback(){

									public void onDone(Boolean result) {
										// A null result while the grant-activity extra is true
										// only sets activityResultFlag. Every other result,
										// including false, calls onMediaUnmounted at once.
										Boolean isLollipopPermissionAct = (Boolean) getExtra("STARTED_LOLLIPOP_GRANT_ACT");
										if(isLollipopPermissionAct != null && isLollipopPermissionAct && result == null){
											activityResultFlag.set(true);
										}else{
											onMediaUnmounted();
										}
									}

									@Override
									public void run(Object obj) {
										onDone((Boolean) obj);
									}
								});
							}
						}
					}else{
						if(gridAdapter != null){
							CmdProgressDialog2.show(FileBrowserActivity.this, 3, getString(R.string.delete_job),
									"", paths, new ResultCallback(){

								public void onDone(Boolean result) {
									Boolean isLollipopPermissionAct = (Boolean) getExtra("STARTED_LOLLIPOP_GRANT_ACT");
									if(isLollipopPermissionAct != null && isLollipopPermissionAct && result == null){
										activityResultFlag.set(true);
									}else{
										onMediaUnmounted();
									}
								}

								@Override
								public void run(Object obj) {
									onDone((Boolean) obj);
								}
							});
						}
					}
				}
			}
		});
		dialog.setPaths(paths);
		dialog.show();
	}

	/**
	 * Merges the current selection with the tapped item. The contains check keeps the item's path
	 * from appearing twice; e.g. selection [a, b] plus item b stays [a, b].
	 */
	public void deleteSelectedItems(FileItem item){
		final ArrayList<String> paths = getSelectedFiles2();
		if(item != null && !paths.contains(item.path)){
			paths.add(item.path);
		}
		// Empty means no selection and no item (or a null item); only a toast is shown and no
		// dialog opens.
		if(paths.size() == 0){
			ToastUtil.show(FileBrowserActivity.this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
			return;
		}

		ArchiveActionDialog dialog = new ArchiveActionDialog(this, new PairCallback(){

			@Override
			public void onResult(Object obj1, Object obj2) {
				onPairResult((Boolean)obj1, (Boolean)obj2);
			}

			public void onPairResult(Boolean val1, Boolean val2){
				if(val1 != null && val1){
					//delete
					saveScrollPosition();
					// As in deleteSingleItem, both list and grid modes honour the second value,
					// choosing trash when it is true.
					if(viewMode == 0){
						if(listAdapter != null){
							if(val2 != null && val2){
								// MoveTrashCanProgressDialog2 takes File objects, so the string
								// paths are converted in the same order.
								File[] files = new File[paths.size()];
								for(int i=0; i < paths.size(); i++){
									files[i] = new File(paths.get(i));
								}
								MoveTrashCanProgressDialog2.show(FileBrowserActivity.this, getString(R.string.to_trash_job), files, new ResultCallback(){

									public void onDone(Boolean result) {
										onMediaUnmounted();
									}

									@Override
									public void run(Object obj) {
										onDone((Boolean) obj);
									}
								});
							}else{
								CmdProgressDialog2.show(FileBrowserActivity.this, 3, getString(R.string.delete_job),
										"", paths, new ResultCallback(){

									public void onDone(Boolean result) {
										// Same rule as the single-item case: null result with the
										// grant extra set defers to activityResultFlag instead of
										// onMediaUnmounted.
										Boolean isLollipopPermissionAct = (Boolean) getExtra("STARTED_LOLLIPOP_GRANT_ACT");
										if(isLollipopPermissionAct != null && isLollipopPermissionAct && result == null){
											activityResultFlag.set(true);
										}else{
											onMediaUnmounted();
										}
									}

									@Override
									public void run(Object obj) {
										onDone((Boolean) obj);
									}
								});
							}
						}
					}else{
						if(gridAdapter != null){
							if(val2 != null && val2){
								File[] files = new File[paths.size()];
								for(int i=0; i < paths.size(); i++){
									files[i] = new File(paths.get(i));
								}
								MoveTrashCanProgressDialog2.show(FileBrowserActivity.this, getString(R.string.to_trash_job), files, new ResultCallback(){

									public void onDone(Boolean result) {
										onMediaUnmounted();
									}

									@Override
									public void run(Object obj) {
										onDone((Boolean) obj);
									}
								});
							}else{
								CmdProgressDialog2.show(FileBrowserActivity.this, 3, getString(R.string.delete_job),
										"", paths, new ResultCallback(){

									public void onDone(Boolean result) {
										Boolean isLollipopPermissionAct = (Boolean) getExtra("STARTED_LOLLIPOP_GRANT_ACT");
										if(isLollipopPermissionAct != null && isLollipopPermissionAct && result == null){
											activityResultFlag.set(true);
										}else{
											onMediaUnmounted();
										}
									}

									@Override
									public void run(Object obj) {
										onDone((Boolean) obj);
									}
								});
							}
						}
					}
				}
			}
		});
		dialog.setPaths(paths);
		dialog.show();
	}

    /**
     * Accepts only files whose name does not start with a dot.
     *
     * Hides dot-files: ".nomedia" is rejected while "a.txt" and an empty name are accepted.
     */
  // Accepts every file whose name does not start with a dot
    public static class HiddenFileFilter implements FileFilter {
        /**
         * @param pathname 파일명
         * @return boolean 조건에 맞는 파일은 true, 아닌 파일은 false
         * @see {@link FileFilter#accept(File)}
         */
        @Override
        public boolean accept(File pathname) {
            // Rejects only names whose first character is a dot. For example, ".nomedia" is
            // rejected, while "a.txt" and an empty name are accepted.
            String fileName = pathname.getName();
            if (fileName == null || fileName.length() < 1 || fileName.charAt(0) != '.') {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Class to check changes in media (SD card, etc.)
     *
     * Receives storage state changes; it must be registered with the filter from buildMediaFilter
     * to receive them.
     */
    private class MediaReceiver extends BroadcastReceiver {
        /**
         * Media 상태를 체크하기 위한 Filter
         */
        public IntentFilter buildMediaFilter() {
            // Media broadcasts carry a file: URI for the volume. Without the "file" data scheme,
            // this filter would not match them.
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            filter.addAction(Intent.ACTION_MEDIA_EJECT);
            filter.addAction(Intent.ACTION_MEDIA_REMOVED);
            filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            filter.addAction(Intent.ACTION_MEDIA_SHARED);
            filter.addDataScheme("file");
            return filter;
        }

        /**
         * @param context context
         * @param intent  Intent
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignored once the activity is finishing. Every listed action except MEDIA_MOUNTED
            // first runs onMediaUnmounted, and every action then starts a storage refresh.
            LogUtil.d("FileBrowserActivity", "Received MEDIA event: " + intent);
            if (isFinishing())
                return;
            if (!Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction())) {
                onMediaUnmounted();
            }
            refreshStorageAsync();
        }
    }

	/**
	 * Feeds the search box into scheduleFilter, skipping calls that repeat the stored text.
	 */
    private class SearchTextWatcher implements TextWatcher {
        @Override
        public void afterTextChanged(Editable s) {
            // Text equal to the last filtered text, for example the same string set again, does
            // not schedule another filter.
            String newText = s.toString();
            if (newText.equals(filterText)) {
                return;
            }
            filterText = newText;
            scheduleFilter(filterText);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }
}
