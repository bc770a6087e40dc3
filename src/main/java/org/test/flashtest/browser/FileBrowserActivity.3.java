/*
 * Runs a file-browser screen. It opens folders, builds a clickable breadcrumb bar from the current
 * path, and routes context-menu actions together with the item they were chosen for. It also
 * starts archive creation, copy/move selection and OTG media playback. Media broadcasts refresh
 * the listing and start an asynchronous storage rescan tagged with a load token. USB broadcasts
 * show an attach notice once per connection. Menus, receivers, tasks, caches and the scroll stack
 * are built up as the screen is used and are all torn down in releaseResources, which also bumps
 * the token so late rescan results can be told apart.
 */
package org.test.flashtest.browser;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import app.filelist.GridScrollListener;
import app.filelist.FileItem;
import org.dalvero.zipperplus7.R;
import org.test.flashtest.browser.copy.FolderSearchAutoCompleteTextView;
import org.test.flashtest.browser.copy.ShortCutAdapter;
import org.test.flashtest.browser.dialog.ContextMenuDialog;
import org.test.flashtest.browser.dialog.ZipProgressDialogEx;
import org.test.flashtest.browser.filebrowser.ExeFileExecuteTask;
import org.test.flashtest.browser.filebrowser.FolderGridAdapter;
import org.test.flashtest.browser.filebrowser.FolderListAdapter;
import org.test.flashtest.browser.otgtask.MarshMallowOtgFileExecTask;
import org.test.flashtest.browser.task.DetailFileListTask;
import org.test.flashtest.browser.task.DetailFileTask;
import org.test.flashtest.serviceback.BackgroundTaskHolder;
import org.test.flashtest.serviceback.ServiceCallback;
import org.test.flashtest.util.FileThumbNail;
import org.test.flashtest.util.KeyboardUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.UIControlUtil;
import org.test.flashtest.util.Util;
import org.test.flashtest.util.cruton.Crouton;
import org.test.flashtest.util.cruton.Style;
import org.test.flashtest.util.otg.OTGMediaFileExecChooser;
import org.test.flashtest.util.otg.OtgFile;
import org.test.flashtest.util.view.SafeClickListener;

import imaging.ImageLoader;

import guide.TutorialHelper;

import app.dialog.CreateArchiveDialog;
import textutil.StringSplitter;
import otgstream.CancellableJob;
import callback.PairCallback;
import callback.ResultCallback;
import storage.StorageUtil;

/**
 * file browser activity
 */
public class FileBrowserActivity extends ScrollKeepActivity implements View.OnClickListener,
        SafeClickListener.OnSafeClick, GridScrollListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Background tasks are kept only so releaseResources can stop them and drop the reference;
     * each is null when no task is held.
     */
    private DetailFileListTask detailFileListTask;
    private DetailFileTask detailFileTask;

    /**
     * USB attach/detach receiver created by registerUsbReceiver and handed to
     * unregisterUsbReceiver during teardown.
     */
    private BroadcastReceiver broadcastReceiver;
    /**
     * Folder shown now. refreshCurrentFolder reopens it, new archives are placed inside it and
     * focus names are resolved against it, so it must be set before those run.
     */
    public File currentFolder;

    /**
     * Only one adapter is read at a time: viewMode 0 uses listAdapter and any other value uses
     * gridAdapter.
     */
    public FolderListAdapter listAdapter;
    public FolderGridAdapter gridAdapter;
    public FileThumbNail thumbNail;
    /**
     * Released without a null check in releaseResources, so it must be assigned before teardown
     * runs.
     */
    public ImageLoader controller;
    public boolean multiSelectMode; // 다중선택 모드

    /**
     * Paths waiting for a copy or move. showCopyMoveBar clears the old list and replaces it only
     * when the new selection is non-empty.
     */
    ArrayList selectedFiles;

    /**
     * Bar shown while a copy or move is pending; its tag holds Integer 85 for copy or 86 for move,
     * so later code can tell which one was started.
     */
    ViewGroup actionContainer;
    private TextView copyInfoTv;

    private HorizontalScrollView addressScroll;
    private ViewGroup folderSearchLayout; // 폴더 검색 layout
    private FolderSearchAutoCompleteTextView folderSearchEditText; // 폴더 검색 edittext
    private LinearLayout addressLayout;
    /**
     * Dropped on teardown so the last event is not held after the screen goes away.
     */
    private MotionEvent lastTouchEvent;

    /**
     * Generation counter for storage rescans. Each refreshStorageAsync takes the incremented value
     * and releaseResources increments it again, so a result carrying an older number belongs to a
     * superseded or abandoned request.
     */
    private int loadToken;
    /**
     * Handle from the latest refreshStorageAsync chain; each new call overwrites it.
     */
    private c7.c_2 pendingDisposable;

    /**
     * Set when the attach notice is shown and cleared on detach, so repeated attach broadcasts
     * within one connection show the notice only once.
     */
    private AtomicBoolean usbAttachedNotified;
    /**
     * Reset whenever the current folder is refreshed.
     */
    private boolean backPressPending;
    /**
     * File name, relative to currentFolder, to select on the next refresh; refreshCurrentFolder
     * consumes it whether or not the file still exists.
     */
    private String focusFileName;

    /**
     * Rebuilt by prepareContextMenu, which dismisses and releases the previous dialog first so
     * only one instance is alive.
     */
    private ContextMenuDialog contextMenu;
    private ShortCutAdapter shortCutAdapter;

    /**
     * Streaming job for OTG playback; cancelRunningJob runs before each new playback choice so an
     * older job is not left running.
     */
    private CancellableJob runningJob;
    private ExeFileExecuteTask exeFileExecuteTask;

    private TutorialHelper guideView;
    /**
     * Created once and reused by every menu instance; it reads the item from whichever contextMenu
     * is current when the action arrives.
     */
    private ResultCallback actionCallback;

    private MediaReceiver mediaReceiver;

    /**
     * Receives storage state changes; it must be registered with the filter from buildMediaFilter
     * to receive them.
     */
    private class MediaReceiver extends BroadcastReceiver {

        public IntentFilter buildMediaFilter() {
            IntentFilter iF = new IntentFilter();
            iF.addAction(Intent.ACTION_MEDIA_MOUNTED);
            iF.addAction(Intent.ACTION_MEDIA_EJECT);
            iF.addAction(Intent.ACTION_MEDIA_REMOVED);
            iF.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            iF.addAction(Intent.ACTION_MEDIA_SHARED);
            // Media broadcasts carry a file: data URI, and a filter without this scheme would not
            // match them.
            iF.addDataScheme("file");
            return iF;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.d("FileBrowserActivity", "Received MEDIA event: " + intent);
            // Once the activity is finishing, no refresh or rescan is started.
            if (isFinishing()) {
                return;
            }
            // Every media event except a mount reloads the listing right away; all events, mounts
            // included, then trigger the asynchronous rescan.
            if (!Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction())) {
                refreshCurrentFolder();
            }
            refreshStorageAsync();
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
                contextMenu.release();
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

        controller.release();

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
                guideView.setListener(null);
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
    private ArrayList getSelectedPathList() {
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
        ArrayList aList = getSelectedPathList();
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
                contextMenu.release();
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
                    FileItem fileInfo = (FileItem) contextMenu.getItem();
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
        CreateArchiveDialog.show(this, currentFolder, title, subTitle, nameEntry,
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
                                        refreshCurrentFolder();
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
                                                        refreshCurrentFolder();
                                                    }
                                                });
                                        // This refresh runs when the dialog starts; the completion
                                        // callback refreshes again.
                                        refreshCurrentFolder();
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
                    if ((item.fileType & 0xf0) == 64) {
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
                    } else if ((item.fileType & 0xf0) == 48) {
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
                        if ((item.fileType & 0xf0) == 64) {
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
                        } else if ((item.fileType & 0xf0) == 48) {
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

    final void refreshCurrentFolder() {
        // A pending focusFileName is used at most once. If the file exists, its parent is reopened
        // with it selected; if not, or when no name is set, currentFolder is reopened plainly. For
        // example, a.zip present in /sdcard reopens /sdcard with a.zip selected.
        backPressPending = false;
        if (focusFileName != null && focusFileName.length() > 0) {
            try {
                File focusFile = new File(currentFolder, focusFileName);
                if (focusFile.exists()) {
                    openFolderAndSelect(focusFile.getParentFile(), focusFile, false);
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

        pendingDisposable = b7.e_2
                .p(() -> {
                    // The storage refresh runs inside the deferred supplier; on success it always
                    // reports TRUE, and a throw is routed to onStorageRefreshError.
                    StorageUtil.refresh();
                    return Boolean.TRUE;
                })
                .y(q7.a_2.b())
                .r(a7.b_2.b())
                .v(
                        result -> onStorageRefreshed(this, token, (Boolean) result),
                        error -> onStorageRefreshError((Throwable) error)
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

}
