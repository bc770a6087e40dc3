/*
 * Drives a folder browser screen whose fields hold the current folder, browse root, sort options,
 * selection, search text and view state. Typed search text passes through SearchTextWatcher to
 * scheduleFilter, which posts filterRunnable to start a FilterOfListContentAscTask with the stored
 * pattern. Media broadcasts reach MediaReceiver, which triggers a storage refresh.
 * onStorageRefreshed then rebuilds the shortcut spinner, ignoring calls whose token no longer
 * matches loadToken. Moving to a folder runs updateShortCutForFolder, which selects or appends
 * that folder's spinner entry, and copy or move hands the selected items to FileCopyMoveActivity
 * with request code 2.
 */
package org.test.flashtest.browser;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import callback.PairCallback;
import callback.ResultCallback;
import app.filelist.FileItem;
import app.filelist.GridScrollListener;
import guide.TutorialHelper;
import app.ui.dialog.DialogHelper;
import job.CancellableJob;
import org.dalvero.zipperplus7.R;
import org.test.flashtest.browser.control.StorageCapacityHeaderView;
import org.test.flashtest.browser.copy.FileCopyMoveActivity;
import org.test.flashtest.browser.copy.FolderSearchAutoCompleteTextView;
import org.test.flashtest.browser.copy.ShortCutAdapter;
import org.test.flashtest.browser.copy.ShortCutItem;
import org.test.flashtest.browser.custom.BottomMenuBar;
import org.test.flashtest.browser.dialog.ContextMenuDialog;
import org.test.flashtest.browser.dialog.folder.MediaScannerSelectDialog;
import org.test.flashtest.browser.filebrowser.ExeFileExecuteTask;
import org.test.flashtest.browser.filebrowser.FilterOfListContentAscTask;
import org.test.flashtest.browser.filebrowser.FolderGridAdapter;
import org.test.flashtest.browser.filebrowser.FolderListAdapter;
import org.test.flashtest.browser.task.DetailFileListTask;
import org.test.flashtest.browser.task.DetailFileTask;
import org.test.flashtest.browser.task.EncodingCheckerTask;
import org.test.flashtest.util.ActivityUtil;
import org.test.flashtest.util.ColorUtil;
import org.test.flashtest.util.FileThumbNail;
import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.IntentUtil;
import org.test.flashtest.util.KeyboardUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.otg.OtgFile;
import org.test.flashtest.util.view.SafeClickListener;

import prefs.PrefUtil;

import settings.AppSettings;

import sort.FileSorter;

import state.FolderState;

import tooltip.ToolTipHelper;

import uk.co.deanwild.materialshowcaseview.f;

import w4.d_2;
import w4.e_2;

/**
 * Serves as its own click, safe-click, grid-scroll and pull-to-refresh listener, so all of these
 * callbacks share the activity's fields.
 */
public class FileBrowserActivity extends ScrollKeepActivity implements View.OnClickListener, SafeClickListener.OnSafeClick, GridScrollListener, SwipeRefreshLayout.OnRefreshListener {
    /**
     * Scope in which the current sort option is applied.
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
    public static boolean isAndroidQOrAbove = Build.VERSION.SDK_INT >= 29;
    public int scrollPosition;
    public d_2 displayOptions;
    public d_2 primaryIconLoader;
    private int firstVisiblePosition;
    public d_2 secondaryIconLoader;
    private int firstVisibleOffset;
    private DetailFileTask detailFileTask;
    public FileSorter sortOption;
    private DetailFileListTask detailFileListTask;
    public FileSorter folderSortOption;
    private CancellableJob runningJob;
    private boolean isLoading;
    private TutorialHelper tutorialHelper;
    public int selectedPosition;
    public boolean multiSelectMode;
    private f showcaseView;
    private boolean allItemsSelected;
    private EncodingCheckerTask encodingCheckerTask;
    private boolean dragDropEnabled;
    /**
     * Holds the pending shortcut lookup started by updateShortCutForFolder. It is disposed and
     * cleared before a new lookup starts and before onStorageRefreshed replaces the adapter's
     * items.
     */
    private c7.c_2 folderLoadDisposable;
    private File defaultRoot;
    private c7.c_2 refreshDisposable;
    /**
     * Passed into every ShortCutItem built for a plain folder, and reset to "/" when the current
     * folder has disappeared.
     */
    public File browseRoot;
    public File currentFolder;
    private File externalStorageDir;
    public String currentPath;
    public FolderState folderState;
    private String focusFileName;
    public int pendingCount;
    public boolean cachedPrefFlag;
    public boolean isSearching;
    private MediaReceiver mediaReceiver;
    private boolean isSortApplied;
    private boolean backPressPending;
    private long backPressTime;
    public ActionMode actionMode;
    ArrayList selectedFiles;
    private boolean ignoreCase;
    public FileThumbNail thumbNail;
    public boolean foldersFirst;
    private BitmapDrawable checkIcon;
    public HiddenFileFilter hiddenFileFilter;
    private BitmapDrawable fileIconDrawable;
    private BitmapDrawable bookmarkIcon;
    public int cachedPrefMode;
    private View commandLayout;
    private Toolbar toolBar;
    private ImageButton popupMenuBtn;
    private Spinner shortCutSpinner;
    private TextView selectedCountView;
    private ImageView leftArrowIcon;
    private ImageView rightArrowIcon;
    private EditText searchInput;
    private int commandMode;
    private ViewGroup actionContainer;
    public SwipeRefreshLayout refreshLayout;
    private ViewGroup folderSearchLayout;
    ViewGroup filterMoveLayout;
    private FolderSearchAutoCompleteTextView folderSearchEditText;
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
    private BroadcastReceiver broadcastReceiver;
    public View bottomView;
    private HorizontalScrollView addressScroll;
    private ExeFileExecuteTask exeFileExecuteTask;
    private LinearLayout addressLayout;
    private ShortCutAdapter shortCutAdapter;
    public StorageCapacityHeaderView storageCapacityHeader;
    private ContextMenuDialog contextMenu;
    public BottomMenuBar bottomMenuBar;
    private ResultCallback resultCallback;
    public FolderListAdapter listAdapter;
    public FolderGridAdapter gridAdapter;
    public LayoutInflater layoutInflater;
    private long lastClickTime = 0;
    private boolean contentMode = false;
    public boolean isHiddenShown = false;
    private boolean darkTheme = false;
    private boolean groupByType = false;
    private boolean isAllApply = false;
    private boolean pendingReload = false;
    private ApplyScope applyMode = ApplyScope.Undefined;
    private boolean isSortEnabled = true;
    /**
     * View mode constants: 0 means list and 1 means grid.
     */
    private final int viewModeList = 0, viewModeGrid = 1;
    int imageCount = 0;
    private String filterText = "";
    private String pendingSearchText = "";
    /**
     * Set to true each time scheduleFilter posts a filter run.
     */
    private AtomicBoolean isSearchPending = new AtomicBoolean(false);
    private AtomicBoolean isRefreshRequested = new AtomicBoolean(false);
    AtomicBoolean activityResultFlag = new AtomicBoolean(false);
    private MotionEvent lastTouchEvent = null;
    private ProgressDialog progressDialog = null;
    public e_2 imageLoader = e_2.F();
    private boolean guideShown = false;
    // Incremented per storage refresh so that stale results are ignored
    private int loadToken = 0;
    private String filterType = "all";
    private String cachedFlag = "false";
    private String lastTitle = "";
    private String lastSavedPath = "";
    private String lastFileName = "";
    /**
     * Delay in milliseconds between showing the folder search bar and opening the keyboard.
     */
    private final int animationDelay = 300;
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
     * prepareFolderLoad runs for every call, but the shortcut lookup runs only when newFolder is a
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
            prepareFolderLoad(newFolder);
            if (newFolder.isDirectory()) {
                final int finalHiddenMode = hiddenMode;
                // Looks up the folder among the shortcuts in the background
                folderLoadDisposable = b7.e_2.p(() -> {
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
                        .y(q7.a_2.b())
                        .r(a7.b_2.b())
                        .v(index -> onShortCutIndexFound(this, newFolder, finalHiddenMode, (Integer) index),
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
            activity.applyFolderContent((String) list.get(0), (String) list.get(1), (String) list.get(2), (String) list.get(3),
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

    /**
     * Accepts only files whose name does not start with a dot.
     */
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
