/*
 * Hosts a file browser screen that holds a list or grid of FileItem entries and routes the actions
 * chosen for them. loadFolderInfo runs a FolderLoader for currentFolder. Its callbacks restore the
 * scroll position and the per-folder sort flags, then refresh through onMediaUnmounted;
 * resetSortOptions applies fixed flags the same way. handleContextAction is the central
 * dispatcher: it debounces taps, sorts an integer action code by its high nibble, calls the copy,
 * move, delete, extract, share, viewer and shortcut helpers, and closes contextMenu afterwards.
 * unzipItem runs extraction through an UnZipBrowserDialog whose callback hands the job to
 * BackgroundTaskHolder or to UnZipProgressDialogEx, and viewMode decides whether listAdapter or
 * gridAdapter answers selection queries.
 */
package org.test.flashtest.browser;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import callback.PairCallback;
import callback.ResultCallback;
import listener.FileCaptureCallback;
import dialogs.ChoicePopup;
import app.ui.dialog.DialogHelper;
import app.filelist.FileItem;
import app.filelist.GridScrollListener;
import foldersettings.FolderInfo;
import foldersettings.FolderLoader;
import settings.AppSettings;
import storage.AppPaths;
import org.dalvero.zipperplus7.R;
import org.test.flashtest.ScrollMain;
import org.test.flashtest.bookmark.ShortcutActivity;
import org.test.flashtest.browser.dialog.ContextMenuDialog;
import org.test.flashtest.browser.dialog.UnZipBrowserDialog;
import org.test.flashtest.browser.dialog.UnZipProgressDialogEx;
import org.test.flashtest.browser.filebrowser.FolderGridAdapter;
import org.test.flashtest.browser.filebrowser.FolderListAdapter;
import org.test.flashtest.serviceback.BackgroundTaskHolder;
import org.test.flashtest.serviceback.ServiceCallback;
import org.test.flashtest.serviceback.UnZipWorkingMgrDialog;
import org.test.flashtest.systeminfo.SystemInfoAct;
import org.test.flashtest.tab.ScrollableTabActivity;
import org.test.flashtest.tutorial.zipfileguide.HelpUseGuideAct;
import org.test.flashtest.util.ActivityUtil;
import org.test.flashtest.util.ColorUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.NotificationUtil;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.Util;
import org.test.flashtest.util.otg.OtgFile;
import org.test.flashtest.util.view.SafeClickListener;
import org.test.flashtest.viewer.comic.ComicViewerFastActivity;
import org.test.flashtest.viewer.hex.HexViewerActivity;

import uk.co.deanwild.materialshowcaseview.f;
import uk.co.deanwild.materialshowcaseview.j_2;

public class FileBrowserActivity extends ScrollKeepActivity implements
    View.OnClickListener, SafeClickListener.OnSafeClick,
    GridScrollListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * loadFolderInfo fills this flag and the ones after it (foldersFirst, isSearching, isLoading,
     * groupByType, isAllApply, ignoreCase) from indexes 1 to 7 of an eight-entry array, in that
     * order, and they always go back to applySortMode together.
     */
    private boolean isSortApplied;
    /**
     * Index 0 of the same array; resetSortOptions sets it back to 36.
     */
    public int selectedPosition;
    public boolean foldersFirst;
    /**
     * Set in unzipItem and cleared by the unzip dialog's key listener; while it is non-null,
     * unzipItem builds no second instance.
     */
    private f showcaseView;
    private boolean isSearching;
    private boolean isLoading;
    /**
     * Passed to ShortcutActivity when a shortcut is created; setStartFile changes it only to a
     * path that exists.
     */
    public File browseRoot;
    /**
     * loadFolderInfo and the unzip dialog call getAbsolutePath on it without a null check, so it
     * must be set before they run.
     */
    public File currentFolder;
    /**
     * Optional; when non-null, its scroll position is copied into scrollPosition after each load.
     */
    public FolderInfo folderState;
    public int scrollPosition;
    /**
     * Only while this is true does action 92 mark the tapped item and refresh the count.
     */
    public boolean multiSelectMode;

    /**
     * Time in milliseconds of the last accepted context action, the reference for the 500 ms
     * debounce.
     */
    private long lastClickTime = 0;
    private boolean groupByType = false;
    private boolean isAllApply = false;
    private boolean ignoreCase = false;
    /**
     * Stored before dispatch, so it still holds the event when dispatch throws.
     */
    private MotionEvent lastTouchEvent;
    private ProgressDialog progressDialog;
    /**
     * Closed and set to null after a handled action, so a later close is skipped.
     */
    private ContextMenuDialog contextMenu;
    /**
     * Only one of the two adapters is consulted at a time: viewMode 0 uses the list adapter and
     * any other value the grid adapter.
     */
    public FolderListAdapter listAdapter;
    public FolderGridAdapter gridAdapter;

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
            if (!AppSettings.getInstance().zip7Enabled || !Util.isSupport7Zip(item.itemCount)) {
                Util.startRelativeViewer(FileBrowserActivity.this, item.file, false);
            } else {
                // Help screen type 1 opens when showUnzipGuide is on, unzipGuideDone is off and
                // the .unzipExplain marker is missing from dataDir; the method then returns, so
                // the user must choose unzip again.
                if (!(!AppSettings.getInstance().showUnzipGuide || AppSettings.getInstance().unzipGuideDone) && !new File(AppPaths.dataDir, ".unzipExplain").exists()) {
                    Intent intent = new Intent(this, HelpUseGuideAct.class);
                    intent.putExtra("intent_help_type", 1);
                    startActivityForResult(intent, 1);
                    return;
                }
                // Copies the ftpencoding resource array into a list for the dialog and passes the
                // stored unzipCharset along with it.
                ArrayList<String> charsetList = new ArrayList<>();
                String[] charsets = getResources().getStringArray(R.array.ftpencoding);
                for (int i = 0; i < charsets.length; i++) {
                    charsetList.add(charsets[i]);
                }
                String charsetDefault = AppSettings.getInstance().unzipCharset;
                final UnZipBrowserDialog dialog = UnZipBrowserDialog.showBrowser(this,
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
                                            if (BackgroundTaskHolder.getInstance().isRunning()) {
                                                BackgroundTaskHolder.getInstance().startTask(item.file, file, item.itemCount, params[1]);
                                            } else {
                                                // Each handler removes its own callback first, so
                                                // the callback acts at most once.
                                                BackgroundTaskHolder.getInstance().addCallback(new ServiceCallback() {
                                                    @Override
                                                    public void onConnected() {
                                                        BackgroundTaskHolder.getInstance().removeCallback(this);
                                                        FileBrowserActivity.this.isFinishing();
                                                    }

                                                    @Override
                                                    public void onDisconnected() {
                                                        BackgroundTaskHolder.getInstance().removeCallback(this);
                                                        if (!FileBrowserActivity.this.isFinishing()) {
                                                            // The task starts only if the activity is not
                                                            // finishing when the callback arrives.
                                                            BackgroundTaskHolder.getInstance().startTask(item.file, file, item.itemCount, params[1]);
                                                        }
                                                    }
                                                });
                                                BackgroundTaskHolder.getInstance().bind();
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
                                                    FileBrowserActivity.this.clearScrollPosition();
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
                // true, both f checks on the SHOWCASE_UNZIP_BROWSER_DIALOG key return false and no
                // showcaseView is already held.
                if (dialog != null && item.itemCount == 80 && Util.isSupportShowCase() &&
                    !f.i(FileBrowserActivity.this, "SHOWCASE_UNZIP_BROWSER_DIALOG") &&
                    showcaseView == null &&
                    !f.g(FileBrowserActivity.this, AppPaths.tutorialDir, ".unzipTutorial", "SHOWCASE_UNZIP_BROWSER_DIALOG")) {

                    View createFolderBtn = dialog.findViewById(R.id.createFolder);
                    View charsetSpinner = dialog.findViewById(R.id.spinner);

                    // Both views must be found in the dialog; if either is missing, nothing is
                    // built and showcaseView stays null.
                    if (createFolderBtn != null && charsetSpinner != null) {
                        j_2 config = new j_2();
                        config.k((long)300);
                        config.j(ColorUtil.getAccentColor(this));
                        showcaseView = new f(this, dialog, "SHOWCASE_UNZIP_BROWSER_DIALOG");
                        showcaseView.j(config);
                        // Both entries share the OK label and the upper-cased stop label; each
                        // text is the quoted title, a newline and then the explanation string.
                        String ok = getString(R.string.ok);
                        String stop = getString(R.string.stop).toUpperCase();
                        showcaseView.f(createFolderBtn, "",
                            String.format("\"%s\"\n%s", getString(R.string.explorer_create_folder), getString(R.string.unzip_createfolder_explain)),
                            ok, stop, true);
                        showcaseView.f(charsetSpinner, "",
                            String.format("\"%s\"\n%s", getString(R.string.character_set), getString(R.string.unzip_charset_explain)),
                            ok, stop, true);
                        showcaseView.o();
                        // Replaces the dialog's key listener. A matching key-down while
                        // showcaseView is set and its h() is false calls p(), clears the field and
                        // consumes the event; any other event returns false and reaches the
                        // dialog's own handling.
                        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                            @Override
                            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                                if (keyCode == 4 && event.getAction() == 0 && FileBrowserActivity.this.showcaseView != null && !FileBrowserActivity.this.showcaseView.h()) {
                                    FileBrowserActivity.this.showcaseView.p();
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
        lastTouchEvent = ev;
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
            return listAdapter != null ? listAdapter.getSelectedCount() : 0;
        }
        return gridAdapter != null ? gridAdapter.getSelectedCount() : 0;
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
    public ArrayList getSelectedFiles() {
        ArrayList selectedItems = new ArrayList();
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
                contextMenu.close();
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
                        // Move proceeds once moveGuideSeen is set or the .moveExplain marker
                        // exists in dataDir. Otherwise help screen type 2 opens and the method
                        // returns before the menu is closed.
                        if (AppSettings.getInstance().moveGuideSeen || (new File(AppPaths.dataDir, ".moveExplain").exists())) {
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
                            contextMenu.close();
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
                    // moveGuideSeen.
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
                        if (AppSettings.getInstance().moveGuideSeen) {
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
                    contextMenu.close();
                    contextMenu = null;
                }
            }
        }
    }
}
