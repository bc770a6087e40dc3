/*
 * Shows one folder's contents in a list (viewMode 0) or a grid (other values), walks up the folder
 * tree on the back key, and starts batch rename, send, unzip, create-folder and create-zip dialogs
 * for the items whose loading flag is set in the active adapter. currentFolder, browseRoot and
 * defaultRoot are shared by back navigation, event-driven refreshes and the dialogs, which all
 * read the folder being shown. onStart registers with the event bus and onStop unregisters, so bus
 * events arrive only between those calls. onResume finishes the activity when some AppSettings
 * values no longer match the cached fields, and otherwise reloads unless activityResultFlag is
 * set. Instance state carries the current folder, the root and the content-mode flag across
 * recreation.
 */
package org.test.flashtest.browser;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import app.filelist.GridScrollListener;
import app.filelist.FileItem;
import app.ui.dialog.DialogHelper;
import app.ui.dialog.SendDialog;

import org.greenrobot.eventbus.ThreadMode;
import org.dalvero.zipperplus7.R;
import org.test.flashtest.browser.dialog.BatchFileRenameDialog;
import org.test.flashtest.browser.dialog.BatchFileRenameDialog2;
import org.test.flashtest.browser.dialog.BatchUnZipDialog;
import org.test.flashtest.browser.filebrowser.FolderGridAdapter;
import org.test.flashtest.browser.filebrowser.FolderListAdapter;
import org.test.flashtest.pref.AllPreferences;
import org.test.flashtest.tab.ScrollableTabActivity;
import org.test.flashtest.util.ActivityUtil;
import org.test.flashtest.util.BusProvider;
import org.test.flashtest.util.CommonUtil;
import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.Util;
import org.test.flashtest.util.view.SafeClickListener;

import uk.co.deanwild.materialshowcaseview.f;

import callback.ResultCallback;
import core.AppSettings;
import core.StringFormatter;
import guide.CompletionListener;
import guide.TutorialHelper;

public class FileBrowserActivity extends ScrollKeepActivity implements
        View.OnClickListener,
        SafeClickListener.OnSafeClick,
        GridScrollListener,
        SwipeRefreshLayout.OnRefreshListener {

    /**
     * When this is set at resume time, onResume clears it and skips the reload step for that one
     * resume only.
     */
    private AtomicBoolean activityResultFlag;

    /**
     * The folder on screen. The back key compares it with both roots, bus events compare its path
     * with finished jobs, and the unzip and zip dialogs use it as their target folder.
     */
    public File currentFolder;

    /**
     * The back key stops walking up at either of these two folders. Only browseRoot is saved and
     * restored with instance state.
     */
    public File defaultRoot;
    public File browseRoot;

    //indicate for the request from get content
    private boolean getContentMode = false;

    public FolderListAdapter listAdapter;
    public FolderGridAdapter gridAdapter;

    /**
     * Compared with AppSettings externalAction in onResume, where any mismatch finishes the
     * activity.
     */
    public int cachedPrefMode;
    public boolean cachedPrefFlag;

    /**
     * Local copy of the drag-and-drop setting, so onResume can apply a change to the visible list
     * or grid without recreating the activity.
     */
    private boolean dragDropEnabled;

    private ProgressDialog progressDialog;

    /**
     * Cleared by every key-up that is not the back key.
     */
    private boolean backPressPending;

    /**
     * Chooses between the select-all and deselect-all titles in onPrepareOptionsMenu.
     */
    private boolean allItemsSelected;
    public boolean multiSelectMode;

    public SwipeRefreshLayout refreshLayout;
    private TutorialHelper guideView;
    private f showcaseView;

    /**
     * Its tag holds the Integer operation mode that onSafeClick reads when actionButton is
     * clicked.
     */
    ViewGroup actionContainer;
    private Button actionButton;

    /**
     * Set before the guide checks run, so the guide is tried at most once for each instance, even
     * when nothing ends up being shown.
     */
    private boolean guideShown;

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

                f showcase = showcaseView;
                if (showcase != null && !showcase.h()) {
                    showcaseView.p();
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

        // finishNow is global, so every resuming instance finishes while it is set.
        if (AppSettings.finishNow.get()) {
            finish();
            return;
        }

        //if the view mode has changed, finish the activity to reset it
        if (viewMode != AppSettings.getInstance().viewMode) {
            finish();
            return;
        }

        // A change in externalAction also forces a finish, as a view-mode change does.
        if (cachedPrefMode != AppSettings.getInstance().externalAction) {
            finish();
            return;
        }

        // Only the view matching viewMode gets the new drag-and-drop value. List mode uses
        // listView and any other mode uses gridView.
        if (dragDropEnabled != AppSettings.getInstance().dragdropEnabled) {
            dragDropEnabled = AppSettings.getInstance().dragdropEnabled;
            if (viewMode == 0) {
                listView.setEnableDragAndDrop(dragDropEnabled);
            } else {
                gridView.setEnableDragAndDrop(dragDropEnabled);
            }
        }

        // Re-enables swipe refresh on every resume that is not finishing.
        refreshLayout.setEnabled(true);

        if (cachedPrefFlag != AppSettings.getInstance().additionalExtensionFile) {
            cachedPrefFlag = AppSettings.getInstance().additionalExtensionFile;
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
            // When there is no root view or TutorialHelper.shouldShow(this, 7) is false, the tab
            // host gets onGuideFinished directly, the same call a dismissed guide makes.
            if (root == null || !TutorialHelper.shouldShow(this, 7)) {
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

        if (paths.size() >= 40) {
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
        // text_encoding setting.
        String charset = AppSettings.getInstance().text_encoding;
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

    public void openItemMenu(FileItem item) {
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
        // handleCreateZipResult and any Throwable to handleCreateZipError.
        b7.e_2.p(() -> {
            String title = getString(R.string.title_createzip);

            String hint = getString(R.string.msg_enter_new_name);
            String invalid_chars = "/:*?<>|";
            String message = String.format(getString(R.string.msg_warning_new_name), invalid_chars);

            ArrayList<String> charset_list = new ArrayList<>();
            String[] items = getResources().getStringArray(R.array.ftpencoding);
            for (int i = 0; i < items.length; i++) {
                charset_list.add(items[i]);
            }
            String charset = AppSettings.getInstance().text_encoding;
            String archive_type = AppSettings.getInstance().archive_type;
            int comp_level = AppSettings.getInstance().compression_level;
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

            // The eleven values are packed in a fixed order that handleCreateZipResult reads by
            // position, so any change here must be matched there.
            return Arrays.asList(new Serializable[]{title, hint, default_name, message, builder, charset_list, charset, archive_type, comp_level, allowDuplicatedFile, paths});
        }).y(q7.a_2.b()).r(a7.b_2.b()).v(given0 -> handleCreateZipResult(this, (List) given0), given0 -> handleCreateZipError((Throwable) given0));
    }

}
