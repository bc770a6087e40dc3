/*
 * Drives one pane of a two-pane file browser: it lists a local directory in a draggable list,
 * opens or navigates on taps, and offers context menus, a storage-root picker, sending, and
 * drag-and-drop paste or upload. A directory change goes through navigateTo and showDirectory2,
 * which replace the FileListAdapter; the adapter's constructor starts a DirectoryLoadTask that
 * builds FileItems into pendingItems and merges them into items when it finishes. The shared
 * scrollIndex/scrollOffset pair and positionStack carry scroll positions across these reloads, and
 * the task applies them once loading ends. The three-argument constructor must run first, because
 * initViews looks up the views, registers the listeners and then calls initState, which performs
 * the first navigation.
 */
package app.filebrowser;

import android.content.Context;
import android.content.Intent;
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

import callback.ResultCallback;

import app.ui.dialog.ContextMenuItem;
import app.ui.dialog.DialogHelper;
import app.ui.dialog.SendDialog;

import fc.dialogs.FCContextMenuDialog;

import app.filelist.FileItem;
import app.filelist.GridScrollListener;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import imageloader.ImageLoader;

import imaging.ImageLoaders;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.browser.smb.SmbFileBrowserAct2;
import org.test.flashtest.browser.smb.control.SmbDraggableListViewEx;
import org.test.flashtest.resizeimg.ImagePreViewActivity;
import org.test.flashtest.sdcardstatus.ui.custom.DrivePathNavigationView;
import org.test.flashtest.systeminfo.SystemDetailDialog;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.FileThumbNail;
import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ThemeUtil;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.Util;
import org.test.flashtest.viewer.comic.ComicViewerFastActivity;
import org.test.flashtest.viewer.hex.HexViewerActivity;

import smbfile.SmbFileItem;

import settings.AppSettings;
import settings.ScrollPosition;
import settings.SortOrder;

import sorting.FileSorter;

/**
 * 文件夹内容列表类
 */
public class SmbFileListView implements View.OnClickListener, GridScrollListener {
    private final String logTag = "SmbFileListView";
    /** 缩略图 */
    private FileThumbNail thumbnails;
    /** 布局构造器 */
    private LayoutInflater layoutInflater;
    /** 目录路径内容Adapter */
    public FileListAdapter fileAdapter;
    /** 根目录路径 */
    private File rootDir;
    /** 进入目录的最顶层目录路径 */
    private File topDir;
    /** 当前目录 */
    private File currentDir;
    /**
     * The list control found by id right_list; each new adapter is set on it, and the load task
     * scrolls it once rows are merged.
     */
    private SmbDraggableListViewEx listView;
    /** path行布局 */
    private DrivePathNavigationView pathNavigationView;
    /**
     * Made visible and faded out by setActive whenever the pane becomes active, and hidden again
     * when it becomes inactive.
     */
    private ImageView openDirButton;
    /** 列表边框取值 */
    private View listBorder;
    /** 当前处于选择模式 */
    private boolean selectionMode;
    /**
     * Set false in initState and in showDirectory2.
     */
    private boolean reloadRequested;
    /**
     * Receives setDirty(false) on every directory change and setActivePane whenever the list or
     * path bar is touched.
     */
    private PanelPager listener;
    private SmbFileBrowserAct2 activity;
    /** 滚动条位置 */
    private int scrollIndex = 0;
    /**
     * Pixel top of the first visible row, restored together with scrollIndex; the pair (-1, 0)
     * marks "no saved position", which lets the load task scroll to the target entry instead.
     */
    private int scrollOffset = 0;
    /** ".."目录路径的打开转态的滚动条位置 */
    private Stack positionStack;
    /** 隐藏文件显示状态 */
    private boolean showHidden;
    /** 面板序号（1 = 左侧） */
    private int paneIndex;
    /**
     * The four icons are loaded once in initViews; getView uses folderIcon and upIcon for
     * directory rows and the selected/unselected icons for the check mark.
     */
    private BitmapDrawable folderIcon;
    private BitmapDrawable upIcon;
    private BitmapDrawable selectedIcon;
    private BitmapDrawable unselectedIcon;
    /**
     * Mode code passed to setViewMode, which picks the FileSorter; the three flags below are
     * forwarded to it in a reordered form.
     */
    private int viewMode;
    private boolean viewFlagA;
    private boolean viewFlagB;
    private boolean viewFlagC;
    /**
     * Sorts each directory listing in the load task before the rows are built, so the row order is
     * the sorter's order.
     */
    private FileSorter fileSorter;
    /**
     * Applied by the load task only when showHidden is false.
     */
    private HiddenFileFilter hiddenFilter;
    private ProgressBar progressBar;
    /**
     * Read from AppSettings and handed to FileUtil.fillItemfoForViewing when a row's details are
     * filled.
     */
    private int sortMode;
    /** 是否使用浅色主题 */
    private boolean lightTheme;
    /**
     * Captured from the first inflated row's default text colors and used to undo the selection
     * highlight on recycled rows.
     */
    private ColorStateList textColor;
    /**
     * Image thumbnail and APK icon options; the two below are passed for video and audio
     * thumbnails in getView.
     */
    private DisplayImageOptions displayOptions;
    private DisplayImageOptions folderImageOptions;
    private DisplayImageOptions defaultImageOptions;
    /** 当前面板是否处于激活状态 */
    private boolean active = false;
    /**
     * One-second fade that keeps its final alpha, so the directory button ends up transparent
     * while still marked VISIBLE.
     */
    private AlphaAnimation fadeOut;
    /**
     * Shared loader singleton; its cache is cleared when the directory changes, on refresh and on
     * reloadCurrent.
     */
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private boolean dragEnabled;
    /**
     * Shared debounce timestamp: menu picks within 500 ms and file opens within 1000 ms of the
     * previous recorded action are ignored.
     */
    private long lastClickTime = 0L;
    /**
     * actionCode, lastModified and actionTime are recorded by openFile for each open request.
     */
    private int actionCode;
    private long lastModified;
    private long actionTime;
    /**
     * Replaced by a new dialog on every prepareMenuDialog call; menuCallback always reads this
     * field, so it acts on the newest dialog.
     */
    private FCContextMenuDialog contextMenu;
    private ResultCallback menuCallback;
    /**
     * Created only once by showRootDirsDialog and then reused by every later drive popup.
     */
    private SystemDetailDialog detailDialog;
    private ResultCallback driveCallback;
    /**
     * Set to AppSettings.storageDirs in showDrivePopup; driveCallback turns a picked menu id back
     * into a File by indexing this list.
     */
    private List items;

    /**
     * Leaves the views and all state unset; only the three-argument constructor runs initViews.
     */
    public SmbFileListView() {
    }

    /**
     * Constructor
     *
     * @param context
     *            Context to use for accessing resources
     */
    public SmbFileListView(SmbFileBrowserAct2 context, PanelPager listener, int paneIndex) {
        super();

        this.activity = context;
        this.listener = listener;
        this.paneIndex = paneIndex;

        // Read before initViews so that showDrivePopup can later choose the icon theme.
        lightTheme = ThemeUtil.isUsingLightTheme(context);

        // Must run after activity, listener and paneIndex are set, since view lookup, the touch
        // listener and restoreLastPath depend on them.
        initViews(context);
    }

    /**
     * Wires this pane to its views in the hosting activity, then loads state (which opens the
     * first directory) and finally builds the image options.
     */
    private void initViews(Context context) {
        thumbnails = FileThumbNail.create(context);

        // The casts assume these drawable resources are bitmaps.
        folderIcon = (BitmapDrawable) context.getResources().getDrawable(R.drawable.fc_folder);
        upIcon = (BitmapDrawable) context.getResources().getDrawable(R.drawable.fc_up);
        selectedIcon = (BitmapDrawable) context.getResources().getDrawable(R.drawable.fc_select_on);
        unselectedIcon = (BitmapDrawable) context.getResources().getDrawable(R.drawable.fc_select_off);

        layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // 进度条
        progressBar = (ProgressBar) activity.findViewById(R.id.right_progress);

        // 列表控件
        listView = (SmbDraggableListViewEx) activity.findViewById(R.id.right_list);
        // 文件路径
        pathNavigationView = (DrivePathNavigationView) activity.findViewById(R.id.right_dir);
        // 驱动器选择方块图标
        openDirButton = (ImageView) activity.findViewById(R.id.right_opendir);
        // 列表边框值
        listBorder = activity.findViewById(R.id.right_list_border);

        listView.setLeftSide(false);
        pathNavigationView.setDarkMode(true);
        pathNavigationView.setTextSize(12f);

        // 列表EventListener
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Forwards to onItemClick2, which handles navigation, selection toggling and
                // opening files.
                onItemClick2(listView, view, position, id);
            }
        });
        // Hands this instance to the list view both as its owning file list and as its drop
        // listener.
        listView.setFileListview(this);
        listView.setDropListener(this);

        // 路径导航事件监听
        pathNavigationView.setOnDriveListClickListener(new DrivePathNavigationView.OnDriveListClickListener() {

            @Override
            public void onSegmentSelected(String path, int index) {
                // A tapped breadcrumb segment is normalized and opened by navigateToPath.
                navigateToPath(path);
            }

            @Override
            public void onHomeSelected() {
                // Tapping the home part of the path bar opens the storage-root picker instead of
                // navigating.
                showDrivePopup();
            }

        });

        dragEnabled = AppSettings.getInstance().dragAndDrop;
        listView.setEnableDragAndDrop(dragEnabled);

        // load state info
        initState();
        // load options
        initOptions();
    }

    // 初始化
    private void initOptions() {
        // The null check makes this idempotent; all three option sets are created together, so
        // testing one is enough.
        if (displayOptions == null) {
            displayOptions = new DisplayImageOptions.Builder().cacheInMemory()
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .build();
            // These two builders produce the options that getView uses for video and audio
            // thumbnails respectively.
            folderImageOptions = ImageLoaders.createVideoOptions();
            defaultImageOptions = ImageLoaders.createAudioOptions();
        }
    }

    /**
     * Resets the pane to its startup state: selection off, hidden files shown, sorter chosen,
     * touch listeners set, last path restored and opened, border and button hidden.
     */
    private void initState() {
        selectionMode = false;
        reloadRequested = false;

        // 是否显示隐藏文件
        showHidden = true;

        sortMode = AppSettings.getInstance().fileInfoMode;
        // 滚放栈
        positionStack = new Stack();

        // Mode 36 makes setViewMode call FileSorter.create(32, true, true, true), so the three
        // flags set below do not affect the sorter.
        viewMode = 36;
        viewFlagA = true;
        viewFlagB = true;
        viewFlagC = true;

        // rootDir and topDir are both "/", so navigateUp refuses to go above the filesystem root
        // and the ".." row is omitted only at "/".
        rootDir = new File(File.separator);

        topDir = new File(File.separator);
        // Only a default; restoreLastPath overwrites it right away.
        currentDir = Environment.getExternalStorageDirectory();
        hiddenFilter = new HiddenFileFilter();

        setViewMode(viewMode, viewFlagA, viewFlagB, viewFlagC, false);

        // The same listener goes on the list and the path bar so that touching either one makes
        // this pane the active one.
        PathTouchListener touchListener = new PathTouchListener();
        listView.setOnTouchListener(touchListener);
        pathNavigationView.setOnTouchListener(touchListener);

        // 还原最后保存的目录
        restoreLastPath();
        // 打开目录
        navigateTo(currentDir, null);

        // Both stay hidden until setActive(true) marks this pane active.
        listBorder.setVisibility(View.INVISIBLE);
        openDirButton.setVisibility(View.INVISIBLE);

        fadeOut = new AlphaAnimation(1.0f, 0.0f);
        fadeOut.setFillAfter(true);
        fadeOut.setDuration(1000);
    }

    // 打开内部浏览
    private void openFile(FileItem item, File file, int mode) {
        actionCode = mode;
        lastModified = file.lastModified();
        actionTime = System.currentTimeMillis();
        // Explicit action codes from the context menus; codes 64 to 67 come from showViewerMenu,
        // the rest from showItemMenu.
        switch (mode) {
            case 64: // text
                Util.startInternalTxtViewer(activity, file, false);
                break;
            case 65: // image
                Util.startImgViewer(activity, file, false);
                break;
            case 66: // audio
                Util.startAudio(activity, file, false);
                break;
            case 67: // video
                Util.startVideo(activity, file, true);
                break;
            case 23: // send
                sendFiles(item, false);
                break;
            case 25: // extract archive
                activity.openLocalFile(item, file);
                break;
            case 30: { // hex viewer
                Intent it = new Intent(activity, HexViewerActivity.class);
                it.putExtra("filepath", item.path);
                activity.startActivity(it);
                break;
            }
            case 31: { // image resize
                Intent r = new Intent(activity, ImagePreViewActivity.class);
                r.putExtra("imagepath", item.path);
                activity.startActivity(r);
                break;
            }
            case 81: // preview the file in the archive
                activity.previewLocalArchive(item, file);
                break;
            case 82: { // comic viewer
                Intent i = new Intent(activity, ComicViewerFastActivity.class);
                i.putExtra("imagepath", item.path);
                activity.startActivity(i);
                break;
            }
            case 80: // send all
                sendFiles(item, true);
                break;
        }

        // 0: open with the viewer matching the file type
        if (actionCode == 0) {
            // itemCount holds the file's type code, and the high nibble selects the family; for
            // example 0x15 & 0xf0 = 0x10 gives the image viewer, and 0x20 is matched exactly
            // before any nibble test.
            int itemType = item.itemCount;
            if (itemType == 0x20) { // swf file
                Util.startSwfViewer(activity, file, false);
            } else if ((itemType & 0xf0) == 0x10) { // image file
                Util.startImgViewer(activity, file, false);
            } else if ((itemType & 0xf0) == 0x30) { // audio file
                Util.startAudio(activity, file, false);
            } else if ((itemType & 0xf0) == 0x40) { // video file
                Util.startVideo(activity, file, false);
            } else if ((itemType & 0xf0) == 0x50) { // zip file
                activity.openLocalFile(item, file);
            } else if ((itemType == 0x60) || (itemType == 0x61)) {
                Util.startInternalTxtViewer(activity, file, false);
            } else if ((itemType & 0xf0) == 0x60) { // txt file
                Util.startExternalTxtViewer(activity, file, itemType, false);

            } else if (itemType == 0x21) { // pdf file
                Util.startPdfViewer(activity, file, false);
            } else if (itemType == 0x23) { // apk file
                Util.startApk(activity, file, false);
            } else if (itemType == 0x24) { // html file
                Util.startHtmlViewer(activity, file, false);
            } else {
                // Every other type falls back to the generic viewer, unless parentPath names a
                // supported code file and the internal code viewer is enabled, in which case the
                // activity checks the encoding first.
                if (StringUtils.isNotNull(item.parentPath) && Util.isSupportedCodeFile(item.parentPath)) {
                    boolean useInternalViewer = AppSettings.getInstance().useCodeViewer;
                    if (!useInternalViewer) {
                        Util.startRelativeViewer(activity, file, false);
                    } else {
                        activity.checkEncodingAndView(file);
                    }
                } else {
                    Util.startRelativeViewer(activity, file, false);
                }
            }
        }
    }

    /**
     * Sets the sentinel (-1, 0) so that the next load may scroll to its target entry;
     * onPostExecute turns -1 into row 0.
     */
    private void resetScrollPosition() {
        scrollIndex = -1;
        scrollOffset = 0;
    }

    // save scroll position
    private void saveScrollPosition() {
        scrollIndex = listView.getFirstVisiblePosition();
        View v0 = listView.getChildAt(0);
        scrollOffset = v0 != null ? v0.getTop() : 0;
    }

    // 显示调整项目菜单
    private void showItemMenu(FileItem item) {
        prepareMenuDialog();
        ArrayList<ContextMenuItem> menuItems = new ArrayList<ContextMenuItem>();
        menuItems.add(new ContextMenuItem(activity.getString(R.string.popup_menitem_delete), 19, null, null));
        menuItems.add(new ContextMenuItem(activity.getString(R.string.popup_menitem_rename), 20, null, null));
        menuItems.add(new ContextMenuItem(activity.getString(R.string.popup_menitem_detail), 21, null, null));

        // depth 1 marks a file row, so open-as and the send entries are offered only for files,
        // not folders.
        if (item.depth == 1) {
            menuItems.add(new ContextMenuItem(activity.getString(R.string.popup_menitem_openas), 22, null, null));
            menuItems.add(new ContextMenuItem(activity.getString(R.string.popup_menitem_sendto), 23, null, null));
            menuItems.add(new ContextMenuItem(activity.getString(R.string.popup_menitem_sendto_all), 80,
                    null,
                    null));
        }
        // Extract (25) appears for the 0x5x family and for type 35; a narrower set of those codes
        // also gets archive preview (81) and, except for 86, the comic viewer (82).
        if ((item.itemCount & 0xf0) == 0x50 || item.itemCount == 35) {
            menuItems.add(new ContextMenuItem(activity.getString(R.string.popup_menitem_extractzip), 25, null, null));
            int itemType = item.itemCount;
            if (itemType == 80 || itemType == 85 || itemType == 86
                    || itemType == 82
                    || itemType == 92 || itemType == 93 || itemType == 35
                    || itemType == 81) {
                menuItems.add(new ContextMenuItem(activity.getString(R.string.popup_menitem_see_content_zip), 81, null,
                        null));
                if (item.itemCount != 86) {
                    menuItems.add(new ContextMenuItem(activity.getString(R.string.popup_menitem_open_comic), 82, null,
                            null));
                }
            }
        }
        // Files always get the hex viewer, and image-family files (0x1x) also get resize and the
        // comic viewer.
        if (item.depth == 1) {
            menuItems.add(new ContextMenuItem(activity.getString(R.string.popup_menitem_hexviewer), 30, null, null));
            if ((item.itemCount & 0xf0) == 0x10) {
                menuItems.add(new ContextMenuItem(activity.getString(R.string.popup_menitem_imgresize), 31, null, null));
                menuItems.add(new ContextMenuItem(activity.getString(R.string.popup_menitem_open_comic), 82, null,
                        null));
            }
        }

        // The multi-select entry is added for every item.
        menuItems.add(new ContextMenuItem(activity.getString(R.string.menu_item_multisel), 92, null, null));

        contextMenu.setTitleText(item.rawName);
        // 标题图标（结果未使用）
        if (item.depth == 1 && (item.itemCount & 0xf0) == 0x10) {
            // image
            if (item.thumbnail != null) {
                new BitmapDrawable(item.thumbnail);
            } else {
                BitmapDrawable icon = thumbnails.mImgFileDrawable;
            }
        } else if (item.depth == 1) {
            thumbnails.getDrawable(item.itemCount);
        } else if (item.depth != 2) {
            BitmapDrawable icon = thumbnails.mUnknownDrawable;
        }

        // The item travels as the dialog tag so that the callback can recover which row the menu
        // belongs to.
        contextMenu.setTitleBarVisible(true);
        contextMenu.setItems(menuItems);
        contextMenu.setTag(item);
        contextMenu.scrollToTop();
        contextMenu.show();
    }

    /**
     * Saves the current scroll position before descending into a folder; it is popped again when
     * "..", navigateUp or the matching click returns.
     */
    private void pushScrollPosition() {
        int index = listView.getFirstVisiblePosition();
        View v0 = listView.getChildAt(0);
        int top = v0 != null ? v0.getTop() : 0;

        ScrollPosition old = new ScrollPosition(index, top);
        positionStack.push(old);
    }

    // set view mode
    private void setViewMode(int mode, boolean flag1, boolean flag2, boolean flag3, boolean invalidate) {
        switch (mode) {
            case 32:
                fileSorter = FileSorter.create(32, flag2, flag3, flag1);
                break;
            case 33:
                fileSorter = FileSorter.create(33, flag2, flag3, flag1);
                break;
            case 34:
                fileSorter = FileSorter.create(34, flag2, flag3, flag1);
                break;
            case 35:
                fileSorter = FileSorter.create(35, true, flag3, flag1);
                break;
            case 36:
                fileSorter = FileSorter.create(32, true, true, true);
                break;
        }
    }

    // 获取最后保存的path
    private void restoreLastPath() {
        SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
        String path = null;
        if (paneIndex == 1) {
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
     * Dismisses any open menu and creates a fresh dialog; the callback is built once and reused
     * because it reads contextMenu and lastClickTime from the fields.
     */
    private void prepareMenuDialog() {
        if (contextMenu != null) {
            try {
                contextMenu.dismiss();
            } catch (Exception e) {
                LogUtil.e(e);
            }
        }
        if (menuCallback == null) {
            menuCallback = new ResultCallback() {
                public void onResult(Integer result) {
                    // The scroll position is saved before any action so that a later reload or
                    // navigation can return to the same row.
                    saveScrollPosition();
                    // A null result means the menu closed without a pick, so only the dialog is
                    // reset.
                    if (result == null) {
                        contextMenu.reset();
                        return;
                    }

                    long currentTime = System.currentTimeMillis();
                    if (currentTime - lastClickTime < 500) {
                        return;
                    }
                    lastClickTime = currentTime;

                    // The ids decide the branch: the 0x1x ids (19 to 31) and the 0x5x ids (80, 81,
                    // 82, 92) go here, while the viewer ids 64 to 67 (0x40 to 0x43) take the
                    // branch below.
                    if ((result & 0xf0) == 0x10 || (result & 0xf0) == 0x50) {

                        FileItem item = (FileItem) contextMenu.getTag();

                        if (19 == result) { // delete
                            activity.moveToTrash(item);
                        } else if (20 == result) { // rename
                            activity.renameLocalFile(item, true, null);
                        } else if (25 == result) { // extract archive
                            openFile(item, item.file, result);
                        } else if (23 == result) { // send
                            openFile(item, item.file, result);
                        } else if (80 == result) { // send all
                            openFile(item, item.file, result);
                        } else if (81 == result) { // preview archive
                            openFile(item, item.file, result);
                        } else if (21 == result) { // details
                            activity.showFileDetails(item);
                        } else if (22 == result) { // open as
                            // Open-as resets this dialog and then builds a new one in
                            // showViewerMenu; returning here skips the final reset, which would
                            // otherwise apply to the new dialog.
                            contextMenu.reset();
                            showViewerMenu(item);
                            return;
                        } else if (30 == result) { // hex viewer
                            openFile(item, item.file, result);
                        } else if (31 == result) { // image resize
                            openFile(item, item.file, result);
                        } else if (82 == result) { // comic viewer
                            openFile(item, item.file, result);
                        } else if (92 == result) { // multi select
                            activity.toggleSelectMode();
                        }
                    } else if ((result & 0xf0) == 0x40) {
                        FileItem item = (FileItem) contextMenu.getTag();
                        openFile(item, item.file, result);
                    }

                    contextMenu.reset();
                }

                @Override
                public void run(Object result) {
                    onResult((Integer) result);
                }
            };
        }
        contextMenu = new FCContextMenuDialog(activity, null, menuCallback);
        // The window feature is requested as soon as the dialog is created, before its items are
        // set or it is shown.
        contextMenu.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
    }

    /**
     * Creates the drive dialog and its callback once; later calls return at once and
     * showDrivePopup reuses the existing dialog.
     */
    private void showRootDirsDialog() {
        if (detailDialog != null) {
            return;
        }
        // drive selection callback
        if (driveCallback == null) {
            driveCallback = new ResultCallback() {
                public void onResult(Integer result) {
                    try {
                        if (result == null) {
                            return;
                        }
                        int index = result;
                        File newDir = null;
                        // Id -1 is the "/" entry that showDrivePopup adds; any other id is an
                        // index into items.
                        if (index == -1) {
                            newDir = new File(File.separator); // root dir
                        } else {
                            // Ignores an id that no longer fits the stored list, for example when
                            // items was replaced in between.
                            if (items == null || index >= items.size()) {
                                return;
                            }
                            newDir = (File) items.get(index);
                        }

                        // Only an existing directory is opened, with its scroll reset so that it
                        // starts at the top.
                        if (newDir != null && newDir.exists() && newDir.isDirectory()) {
                            resetScrollPosition();
                            navigateTo(newDir, null);
                        }
                    } catch (Exception e) {
                        LogUtil.e(e);
                    }
                }

                @Override
                public void run(Object result) {
                    onResult((Integer) result);
                }
            };
        }
        detailDialog = new SystemDetailDialog(activity, null, driveCallback);
        detailDialog.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
    }

    /**
     * 取消所有item选择
     * 
     * @param context
     *            Context used for the toast
     */
    public void deselectAll(Context context) {
        if (fileAdapter != null) {
            fileAdapter.deselectAllItems();
            fileAdapter.notifyDataSetChanged();
            ToastUtil.show(context, context.getString(R.string.deselect_all), Toast.LENGTH_SHORT);
        }
    }

    /**
     * Besides notifying now, sets dataChanged so that the next getCount triggers one more
     * notification.
     */
    public void refreshAdapter() {
        if (fileAdapter != null) {
            fileAdapter.notifyDataSetChanged();
            fileAdapter.setDataChanged(true);
        }
    }

    /**
     * Handles a drop of row from onto row to: every selected row (loading true) plus the dragged
     * row, if it is not already selected, is pasted into the target row's file.
     */
    @Override
    public void onPositionChanged(int from, int to) {
        if (fileAdapter != null) {
            ArrayList<FileItem> itemToMove = new ArrayList<FileItem>();
            ArrayList<FileItem> itemArray = fileAdapter.getItems();

            if (itemArray == null) {
                return;
            }

            for (FileItem item : itemArray) {
                if (item.loading) {
                    itemToMove.add(item);
                }
            }

            FileItem fromItem = (FileItem) fileAdapter.getItem(from);
            FileItem toItem = (FileItem) fileAdapter.getItem(to);

            if (fromItem == null || toItem == null) {
                return;
            }

            // add the dragged item unless it is already selected
            boolean duplicated = false;
            for (int i = 0; i < itemToMove.size(); i++) {
                // Identity comparison: the dragged row counts as a duplicate only if it is the
                // very same FileItem as a selected one.
                if (itemToMove.get(i) == fromItem) {
                    duplicated = true;
                    break;
                }
            }
            if (!duplicated) {
                // An unselected dragged row is added as a fresh FileItem for its file with loading
                // set, so the pasted list is marked the same way as the selected rows; for
                // example, selected A and B plus dragged C onto D paste [A, B, C'] into D's file.
                FileItem movedItem = new FileItem(fromItem.file);
                movedItem.loading = true;
                itemToMove.add(movedItem);
            }

            if (itemToMove.size() > 0) {
                activity.pasteFiles(itemToMove, toItem.file, paneIndex);
            }
        }
    }

    /**
     * Collects the selected files plus the given item and hands them to SendDialog with a message
     * that lists their names.
     */
    public void sendFiles(FileItem item, boolean sendAll) {
        if (this.activity == null || this.activity.isFinishing()) {
            return;
        }

        // This is the adapter's whole item list; the loop below keeps only rows with loading set
        // and skips directories.
        List<FileItem> objs = getSelectedItems();

        // With no adapter, or an empty list, it returns silently without the toast.
        if (objs == null || objs.size() == 0) {
            return;
        }

        // Caps only the names shown in the message; for example, 250 selected files list 200 names
        // followed by "...more..." while all 250 paths are still sent.
        final int MAX_LIST = 200;
        ArrayList<String> selectPathList = new ArrayList<String>();

        String title = sendAll ? (activity
                .getString(R.string.popup_menitem_sendto_all)) : (activity
                .getString(R.string.popup_menitem_sendto));

        String mainContent = (activity.getString(R.string.msg_sendall_selected_files) + "\n");
        StringBuilder sb = new StringBuilder(mainContent);
        FileItem itemTmp = null;
        for (int i = 0; i < objs.size(); i++) {
            itemTmp = objs.get(i);
            if (!itemTmp.loading)
                continue; // ignore

            if (!itemTmp.file.isDirectory()) {
                if (selectPathList.size() < MAX_LIST) {
                    sb.append(itemTmp.file.getName() + "\n");
                }
                selectPathList.add(itemTmp.file.getAbsolutePath());
            }
        }

        // add the current item if not selected
        if (item != null && !item.file.isDirectory()) {
            if (!selectPathList.contains(item.file.getAbsolutePath())) {
                sb.append(item.file.getName() + "\n");
                selectPathList.add(item.file.getAbsolutePath());
            }
        }

        if (selectPathList.size() == 0) {
            ToastUtil.show(this.activity, this.activity.getString(R.string.msg_noselect_file),
                    Toast.LENGTH_SHORT);
            return;
        }

        if (selectPathList.size() >= MAX_LIST) {
            sb.append("...more...\n");
        }

        ArrayList<File> childrenFiles = new ArrayList<File>();
        for (int i = 0; i < selectPathList.size(); i++) {
            String selectPathTmp = selectPathList.get(i);
            File srcDir = new File(selectPathTmp);
            childrenFiles.add(srcDir);
        }
        SendDialog sdPopup = new SendDialog(this.activity, childrenFiles, sendAll);
        sdPopup.show(title, sb.toString());
    }

    /**
     * Gathers the selected rows plus the row at position, as onPositionChanged does, and passes
     * them to activity.uploadFiles with the remote destination item.
     */
    public void compressSelected(SmbFileItem destDirItem, int position) {
        if (fileAdapter != null) {
            ArrayList<FileItem> itemToMove = new ArrayList<FileItem>();
            ArrayList<FileItem> itemArray = fileAdapter.getItems();

            if (itemArray == null) {
                return;
            }

            for (FileItem item : itemArray) {
                if (item.loading) {
                    itemToMove.add(item);
                }
            }

            FileItem item = (FileItem) fileAdapter.getItem(position);

            if (item == null) {
                return;
            }

            // add the dragged item unless it is already selected
            boolean duplicated = false;
            for (int i = 0; i < itemToMove.size(); i++) {
                if (itemToMove.get(i) == item) {
                    duplicated = true;
                    break;
                }
            }
            if (!duplicated) {
                // The copy also carries rotation, type code and display name, which the copy made
                // in onPositionChanged does not.
                FileItem movedItem = new FileItem(item.file);
                movedItem.loading = true;
                movedItem.rotation = item.rotation;
                movedItem.itemCount = item.itemCount;
                movedItem.rawName = item.rawName;
                itemToMove.add(movedItem);
            }

            if (itemToMove.size() > 0) {
                activity.uploadFiles(itemToMove, destDirItem, paneIndex);
            }
        }
    }

    /**
     * Handles item click on the file list
     */
    protected void onItemClick2(ListView parent, View view, int position, long id) {
        try {
            FileItem item = (FileItem) fileAdapter.getItem(position);
            if (item == null) {
                return;
            }

            File file = item.file;
            // A row whose file vanished after listing is ignored with a warning.
            if (!file.exists()) {
                LogUtil.w(logTag, "Click on non-existing file " + file);
                return;
            }

            if (selectionMode) {
                // In selection mode ".." still navigates; the scroll position is not reset here,
                // so without a stacked entry the current scrollIndex/scrollOffset carry over.
                if (item.depth == 2 && item.rawName.equals("..")) {
                    LogUtil.v(logTag, "Proceeding to " + file);
                    if (!positionStack.isEmpty()) {
                        ScrollPosition scrollPos = (ScrollPosition) positionStack.pop();
                        scrollIndex = scrollPos.position;
                        scrollOffset = scrollPos.top;
                    }

                    navigateTo(file, currentDir);
                } else if (file.isFile() || file.isDirectory()) {
                    item.loading = !item.loading;
                    fileAdapter.notifyDataSetChanged();
                }
            } else {
                if (fileAdapter != null) {
                    // reset(false) stops the current adapter's load task while keeping its rows.
                    fileAdapter.reset(false);
                }
                if (item.depth == 2) {
                    LogUtil.v(logTag, "Proceeding to " + file);

                    // Resetting first means that when the stack is empty the sentinel stays and
                    // the load scrolls to the folder just left, which is passed as the target.
                    resetScrollPosition();

                    if (item.rawName.equals("..")) {
                        if (!positionStack.isEmpty()) {
                            ScrollPosition scrollPos = (ScrollPosition) positionStack.pop();
                            scrollIndex = scrollPos.position;
                            scrollOffset = scrollPos.top;
                        }
                    } else {
                        pushScrollPosition();
                    }
                    navigateTo(file, currentDir);
                } else {
                    long currentTime = System.currentTimeMillis();
                    // Opening a file is debounced for one second against lastClickTime.
                    if (currentTime - lastClickTime < 1000) {
                        return;
                    }
                    lastClickTime = currentTime;

                    openFile(item, item.file, 0);
                }
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    /**
     * Shows the storage-root picker: an optional "/" entry followed by each readable storage
     * directory, each with an icon and a name-plus-path title.
     */
    public void showDrivePopup() {
        // No storage directories means no popup, not even the "/" entry.
        if (AppSettings.storageDirs.size() == 0) {
            return;
        }
        // create the view popup menu if it is needed
        showRootDirsDialog();
        BitmapDrawable rootDrawable = null;
        BitmapDrawable sdcardDrawable = null;
        BitmapDrawable extsdcardDrawable = null;
        try {
            // Theme 2 selects the light-theme icon set and 0 the default; a failure leaves the
            // icons null.
            int theme = 0;
            if (lightTheme) {
                theme = 2;
            }
            rootDrawable = (BitmapDrawable) activity.getResources().getDrawable(DialogHelper.rootIcon(theme));
            sdcardDrawable = (BitmapDrawable) activity.getResources().getDrawable(DialogHelper.internalStorageIcon(theme));
            extsdcardDrawable = (BitmapDrawable) activity.getResources().getDrawable(DialogHelper.externalStorageIcon(theme));
        } catch (Exception e) {
            LogUtil.e(e);
        }

        ArrayList<ContextMenuItem> menuItems = new ArrayList<ContextMenuItem>();
        int idx = 0;
        items = AppSettings.storageDirs;
        for (idx = 0; idx < items.size(); idx++) {
            // The "/" entry is added only once, before the first directory, and only if the root
            // is readable; its id -1 is handled by driveCallback.
            if (idx == 0) {
                File rootDir = new File(File.separator);
                if (rootDir.exists() && rootDir.canRead()) {
                    SpannableStringBuilder title = new SpannableStringBuilder(File.separator);
                    menuItems.add(new ContextMenuItem(title, -1, rootDrawable, null));
                }
            }

            File file = (File) items.get(idx);
            // Unreadable directories are skipped but later entries keep idx as their id, so ids
            // stay valid indexes into items.
            if (!file.exists() || !file.canRead()) {
                continue;
            }

            BitmapDrawable drawable = null;
            // The primary external storage gets the sdcard icon and every other directory the
            // external-sdcard icon.
            if (FileUtil.isEqualsFolder(Environment.getExternalStorageDirectory(), file)) {
                drawable = sdcardDrawable;
            } else {
                drawable = extsdcardDrawable;
            }
            String sqf = "\n";
            StringBuilder sb = new StringBuilder(file.getName() + sqf + file.getAbsolutePath());
            SpannableStringBuilder title = new SpannableStringBuilder(sb.toString());
            ContextMenuItem localItem = new ContextMenuItem(title, idx, drawable, null);
            menuItems.add(localItem);
        }

        detailDialog.setCallback(driveCallback);
        detailDialog.setItems(menuItems);
        detailDialog.setExtra(null);
        detailDialog.scrollToTop();
        detailDialog.show();
    }

    /**
     * Offers the four forced viewers; their ids 64 to 67 are routed by the menu callback's 0x40
     * branch to openFile.
     */
    public void showViewerMenu(FileItem item) {
        prepareMenuDialog();
        ArrayList<ContextMenuItem> menuItems = new ArrayList<ContextMenuItem>();
        menuItems.add(new ContextMenuItem(activity.getString(R.string.popup_menitem_text), 64, null, null));
        menuItems.add(new ContextMenuItem(activity.getString(R.string.popup_menitem_image), 65, null, null));
        menuItems.add(new ContextMenuItem(activity.getString(R.string.popup_menitem_audio), 66, null, null));
        menuItems.add(new ContextMenuItem(activity.getString(R.string.popup_menitem_video), 67, null, null));

        contextMenu.setTitleText(item.rawName);
        contextMenu.setTitleBarVisible(true);
        contextMenu.setItems(menuItems);
        contextMenu.setTag(item);
        contextMenu.scrollToTop();
        contextMenu.show();
    }

    /**
     * Reloads current directory
     */
    public void refresh() {
        if (currentDir != null) {
            imageLoader.clearMemoryCache();
            saveScrollPosition();
            navigateTo(currentDir, null);
        }
    }

    @Override
    public void onPageSelected(int position) {
        if (fileAdapter != null) {
            FileItem item = (FileItem) fileAdapter.getItem(position);
            if (item != null && !item.rawName.equals("..")) {
                showItemMenu(item);
            }
        }
    }

    /**
     * Sets loading state
     * 
     * @param active
     *            New state of loading (started/stopped)
     */
    public void setLoading(boolean active) {
        if (active) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean isSelectable(int position) {
        return true;
    }

    /**
     * Navigates to the specified directory
     * 
     * @param dir
     *            Target directory
     * @param target
     *            Optional item to select after the change
     */
    public void navigateTo(File dir, File target) {
        showDirectory2(dir, target, false);
    }

    /**
     * Displays path contents
     * 
     * @param dir
     *            Directory to list
     * @param target
     *            Optional target name to find after change
     * @param isScrollPositionChanged
     *            Flag forwarded to the wrapper activity
     */
    public void showDirectory2(File dir, File target, boolean isScrollPositionChanged) {
        if (dir == null) {
            ToastUtil.show(activity, R.string.msg_noexist_folder_noarg, Toast.LENGTH_SHORT);
            return;
        }

        // Clears the pager's dirty flag and this pane's reload request before the new listing
        // starts.
        listener.setDirty(false);
        reloadRequested = false;
        // The image cache is cleared only when the directory actually changes, so a refresh of the
        // same directory keeps it.
        if (!dir.equals(currentDir)) {
            imageLoader.clearMemoryCache();
        }
        currentDir = dir;
        if (fileAdapter != null) {
            fileAdapter.reset(true);
        }
        fileAdapter = new FileListAdapter(currentDir, target);
        listView.setAdapter(fileAdapter);
        this.getPathNavigationView().setText(currentDir.getAbsolutePath());
        if (activity.getWrapperActivity() != null) {
            // Tells the wrapper about the change; paneIndex 1 is reported as the left pane.
            activity.getWrapperActivity().onDirectoryChanged(dir, paneIndex == 1, isScrollPositionChanged);
        }
    }

    @Override
    public void onScrollStart() {
        if (activity.getWrapperActivity() != null) {
            activity.getWrapperActivity().getViewPager().setPagingEnabled(true);
        }
    }

    /**
     * Returns a read-only view of all the adapter's rows, selected or not; callers filter on
     * loading. Returns null when no adapter exists.
     */
    public List getSelectedItems() {
        if (fileAdapter != null) {
            return Collections.unmodifiableList(fileAdapter.getItems());
        } else {
            return null;
        }
    }

    /**
     * Returns "" when no directory is set or when canonical resolution throws.
     */
    public String getCanonicalPath() {
        if (currentDir != null) {
            try {
                return currentDir.getCanonicalPath();
            } catch (IOException e) {
                LogUtil.e(e);
            }
        }
        return "";

    }

    public String getCurrentPath() {
        if (currentDir != null) {
            return currentDir.getAbsolutePath();
        } else {
            return "";
        }
    }

    public DrivePathNavigationView getPathNavigationView() {
        return pathNavigationView;
    }

    /**
     * Lets inner classes such as PathTouchListener pass this outer instance.
     */
    public SmbFileListView self() {
        return this;
    }

    // canonical path, or the absolute path when it can't be resolved
    public String getPath() {
        String path = getCanonicalPath();
        return TextUtils.isEmpty(path) ? getCurrentPath() : path;
    }

    public int getPaneIndex() {
        return paneIndex;
    }

    @Override
    public void onScrollEnd() {
        if (activity.getWrapperActivity() != null) {
            activity.getWrapperActivity().getViewPager().setPagingEnabled(false);
        }
    }

    @Override
    public void onClick(View v) {
        // Only a click on the path bar is handled; it opens the drive picker.
        if (pathNavigationView == v) {
            showDrivePopup();
        }
    }

    public SmbDraggableListViewEx getListView() {
        return listView;
    }

    /**
     * Goes to the parent directory, returning false at "/" (topDir and rootDir) or on any
     * exception.
     */
    public boolean navigateUp() {
        try {
            if (topDir.equals(currentDir) || rootDir.equals(currentDir)) {
                return false;
            }

            // The scroll is reset and then a stacked position is popped if present; otherwise the
            // load scrolls to the child directory, which is passed as the target.
            resetScrollPosition();

            if (!positionStack.isEmpty()) {
                ScrollPosition scrollPos = (ScrollPosition) positionStack.pop();
                scrollIndex = scrollPos.position;
                scrollOffset = scrollPos.top;
            }

            navigateTo(currentDir.getParentFile(), currentDir);
            return true;
        } catch (Exception e) {
            LogUtil.e(e);
        }
        return false;
    }

    /**
     * Clears the image cache and empties the adapter, stopping its task; no new load is started
     * here, so rows return only on the next navigateTo or refresh.
     */
    public void reloadCurrent() {
        imageLoader.clearMemoryCache();
        if (fileAdapter != null) {
            fileAdapter.reset(true);
        }
    }

    /**
     * 保存当前目录路径
     *
     */
    public void savePath(SharedPreferences.Editor editor) {
        String path = null;
        if (currentDir != null) {
            path = currentDir.getAbsolutePath();
        }

        if (paneIndex == 1) {
            editor.putString("left_path", path);
        } else {
            editor.putString("right_path", path);
        }
    }

    /**
     * Marks every row except ".." as selected, redraws the list and shows a confirmation toast.
     */
    public void selectAll(Context context) {
        if (fileAdapter != null) {
            fileAdapter.selectAllItems();
            fileAdapter.notifyDataSetChanged();
            ToastUtil.show(context, context.getString(R.string.select_all), Toast.LENGTH_SHORT);
        }
    }

    /**
     * Adapter for one directory listing; rows arrive in pendingItems from DirectoryLoadTask and
     * become visible only when onPostExecute moves them into items.
     */
    private class FileListAdapter extends BaseFileAdapter {
        private int loadedCount;
        /** 选中项目文字颜色 */
        private int highlightColor;

        /**
         * The target's file-or-directory kind is recorded so that the load task matches it only
         * against rows of the same kind.
         */
        public FileListAdapter(File dir, File target) {
            super();
            if (target != null) {
                targetIsFile = target.isFile();
            }
            loading = false;
            items = new ArrayList<FileItem>(150);
            pendingItems = new ArrayList<FileItem>(150);
            loadedCount = 0;
            LogUtil.v(logTag, paneIndex + "->showDirectory( " + dir + " )");
            // This assigns the adapter's own currentDir, which hides the outer field; the load
            // task lists adapter.currentDir.
            currentDir = dir;
            targetFile = target;

            // A missing or non-directory path leaves the list empty and starts no load task, so
            // loadTask stays null.
            if (!dir.exists()) {
                LogUtil.w(logTag, "Attepted traversing to non-existing path: " + dir);
                setLoading(false);
                return;
            } else if (!currentDir.isDirectory()) {
                LogUtil.w(logTag, "Attempted traversing to non-directory path: " + dir);
                setLoading(false);
                return;
            }

            // The ".." row for the parent is added first, except at topDir ("/").
            if (!topDir.equals(currentDir)) {
                items.add(new FileItem(currentDir.getParentFile(), 2, 0, true, ".."));
            }
            highlightColor = Color.parseColor("#fda226");

            // Starts loading right away with scroll restoration enabled, so every new adapter
            // applies scrollIndex/scrollOffset when its load completes.
            loadTask = new DirectoryLoadTask(listView, this, true);
            loadTask.startTask(new Void[]{null});
        }

        /**
         * Stops the load task; with resetAndClearThumb true it also drops cached thumbnails and
         * empties both lists. It sets dataChanged in either case.
         */
        public void reset(boolean resetAndClearThumb) {
            loading = true;

            if (loadTask != null) {
                loadTask.stopTask();
            }
            if (resetAndClearThumb) {
                try {
                    for (FileItem itemInfo : items) {
                        itemInfo.thumbnail = null;
                    }
                    items.clear();
                    pendingItems.clear();
                } catch (Exception e) {
                    LogUtil.e(e);
                }
            }
            setDataChanged(true);
        }

        public ArrayList<FileItem> getItems() {
            return items;
        }

        public void selectAllItems() {
            // ".." rows are skipped so that the parent never joins a copy, paste or send
            // selection.
            for (FileItem item : items) {
                // The parent directory up in the hierarchy should not be
                // selectable
                if (item.depth == 2 && item.rawName.equals("..")) {
                    continue;
                } else {
                    item.loading = true;
                }
            }
        }

        /**
         * Unlike selectAllItems, this clears the flag on every row, ".." included.
         */
        public void deselectAllItems() {
            Iterator<FileItem> it = items.iterator();
            while (it.hasNext()) {
                FileItem item = (FileItem) it.next();
                item.loading = false;
            }
        }

        @Override
        public int getCount() {
            // A pending dataChanged flag is consumed here, causing exactly one extra
            // notifyDataSetChanged on the next count query.
            if (this.dataChanged.get()) {
                this.dataChanged.set(false);
                this.notifyDataSetChanged();
            }
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            // Out-of-range positions return null, and every caller checks for null.
            if (items == null || items.size() <= position || position < 0) {
                return null;
            }
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses the row's view holder, fills details lazily, and picks the background, name
         * color, icon or thumbnail, info text and check mark from the item's flags and type code.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewGroup row;
            ItemViewHolder viewHolder;
            if (convertView == null) {
                row = (ViewGroup) layoutInflater.inflate(R.layout.fc_main_list_item, parent, false);

                viewHolder = new ItemViewHolder();
                viewHolder.thumb = (ImageView) row.findViewById(R.id.row_image);
                viewHolder.nameView = (TextView) row.findViewById(R.id.top_view);
                viewHolder.infoView = (TextView) row.findViewById(R.id.bottom_view);
                viewHolder.checkView = (ImageView) row.findViewById(R.id.checkIv);

                viewHolder.thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
                if (textColor == null) {
                    textColor = viewHolder.nameView.getTextColors();
                }

                row.setTag(viewHolder);
            } else {
                // Recycled rows are cast to RelativeLayout, so the root of fc_main_list_item must
                // be one.
                row = (RelativeLayout) convertView;
                viewHolder = (ItemViewHolder) row.getTag();
            }

            FileItem item = (FileItem) getItem(position);

            if (item != null) {
                item.orderIndex = position;
                // fill the detail information each item
                if (!item.checked) {
                    FileUtil.fillItemfoForViewing(activity, item, true, sortMode);
                }

                // Marked rows get the marked color from SortOrder and cancelled rows gray;
                // otherwise any background is removed, so a recycled row does not keep a color.
                if (item.marked) {
                    row.setBackgroundColor(sortOrder);
                } else if (item.cancelled) {
                    row.setBackgroundColor(Color.GRAY);
                } else if (row.getBackground() != null) {
                    row.setBackgroundDrawable(null);
                }

                String file = item.rawName;
                viewHolder.nameView.setText(file);
                if (textColor != null) {
                    // 选择模式，当前项加亮显示
                    if (selectionMode && item.loading) {
                        viewHolder.nameView.setTextColor(highlightColor);
                    } else {
                        if (textColor != null) {
                            viewHolder.nameView.setTextColor(textColor);
                        }
                    }
                }

                // The position is stored in both tags so that the image loader can match each
                // asynchronous result to the row it is still showing.
                viewHolder.thumb.setTag(Integer.valueOf(position));
                viewHolder.thumb.setTag(R.id.thumbImageUniversalLoader, Integer.valueOf(position));

                if (item.depth == 1) {
                    // A default icon for the type code is set first; the branches below may
                    // replace it with a cached or loaded thumbnail.
                    thumbnails.setImageDrawable(viewHolder.thumb, item.itemCount);
                    if ((item.itemCount & 0xf0) == 0x10) { // image file
                        if (item.thumbnail != null) {
                            viewHolder.thumb.setImageBitmap(item.thumbnail);
                        } else {
                            // 类型21与超过1MB的类型16不加载缩略图
                            if (!(item.itemCount == 21 || (item.itemCount == 16 && item.file.length() > 1024 * 1024))) {
                                // The file URI string is the key the loader uses to fetch and
                                // cache the thumbnail.
                                Uri uri = Uri.fromFile(item.file);

                                imageLoader.displayImage(uri.toString(), viewHolder.thumb, displayOptions, position, null);
                            }

                        }
                    } else if ((item.itemCount & 0xf0) == 0x30) { // audio file
                        if (item.thumbnail != null) {
                            viewHolder.thumb.setImageBitmap(item.thumbnail);
                        } else {
                            Uri uri = Uri.fromFile(item.file);
                            imageLoader.displayAudioThumb(uri.toString(), viewHolder.thumb, defaultImageOptions, position, null);
                        }

                    } else if ((item.itemCount & 0xf0) == 0x40) { // video file
                        if (folderImageOptions != null) {
                            Uri uri = Uri.fromFile(item.file);
                            imageLoader.displayVideoThumb(uri.toString(), viewHolder.thumb, folderImageOptions, position, null);
                        }
                    } else if (item.itemCount == 35) { // apk file
                        if (item.drawable != null) {
                            viewHolder.thumb.setImageDrawable(item.drawable);
                        } else {
                            imageLoader.displayApkIcon(null, activity.getPackageManager(), item.path, viewHolder.thumb, displayOptions, position, null);
                        }
                    }
                    viewHolder.infoView.setText(item.sizeText);
                    viewHolder.infoView.setVisibility(View.VISIBLE);
                } else if (item.depth == 2) {
                    if (item.rawName.equals("..")) {
                        viewHolder.thumb.setImageDrawable(upIcon);
                        viewHolder.infoView.setText("");
                        viewHolder.infoView.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.thumb.setImageDrawable(folderIcon);
                        viewHolder.infoView.setText(item.sizeText);
                        viewHolder.infoView.setVisibility(View.VISIBLE);
                        // failed is set by the load task on the directory that was the navigation
                        // target, so the folder just left shows in a distinct name color.
                        if (item.failed) {
                            viewHolder.nameView.setTextColor(0xFFC0AA2C);
                        }
                    }
                } else {
                    // Rows of any other depth get the unknown icon, and their info line is hidden.
                    viewHolder.thumb.setImageDrawable(thumbnails.mUnknownDrawable);
                    viewHolder.infoView.setVisibility(View.INVISIBLE);
                }

                // The check mark shows only in selection mode and for rows whose loaded flag is
                // false; loading decides between the selected and unselected icons.
                if (selectionMode && !item.loaded) {
                    viewHolder.checkView.setVisibility(View.VISIBLE);
                    if (item.loading) {
                        viewHolder.checkView.setImageDrawable(selectedIcon);
                    } else {
                        viewHolder.checkView.setImageDrawable(unselectedIcon);
                    }
                } else {
                    viewHolder.checkView.setVisibility(View.GONE);
                }
            }

            return row;
        }

        /**
         * Holds the four child views of a row, so rebinding a recycled row needs no findViewById.
         */
        class ItemViewHolder {
            private ImageView thumb;

            private TextView nameView;

            private TextView infoView;

            private ImageView checkView;
        }
    }

    /**
     * Makes the owning pane active on any touch and returns false, so the list's own scrolling and
     * clicks still receive the event.
     */
    class PathTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            listener.setActivePane(self());
            return false;
        }

    }

    public PanelPager getListener() {
        return listener;
    }

    /**
     * true shows the border with the focus drawable; false hides it and sets the plain border
     * drawable.
     */
    public void setFocused(boolean isLeft) {
        if (isLeft) {
            listBorder.setVisibility(View.VISIBLE);
            listBorder.setBackgroundResource(R.drawable.fc_listview_focus_border);
        } else {
            listBorder.setVisibility(View.INVISIBLE);
            listBorder.setBackgroundResource(R.drawable.fc_listview_border);
        }
    }

    /**
     * Sets selection mode
     * 
     * @param selectionMode
     *            New selection mode
     */
    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
        if (!selectionMode) {
            fileAdapter.deselectAllItems();
        }
        fileAdapter.notifyDataSetChanged();
    }

    // 切换面板激活状态（路径高亮、边框和目录按钮）
    public void setActive(boolean active) {
        if (active) {
            pathNavigationView.setBorderColor(Color.GREEN);
            listBorder.setVisibility(View.VISIBLE);
            openDirButton.setVisibility(View.VISIBLE);
            if (!this.active) {
                openDirButton.clearAnimation();
                openDirButton.startAnimation(fadeOut);
            }
        } else {
            pathNavigationView.clearBackground();
            listBorder.setVisibility(View.INVISIBLE);
            openDirButton.setVisibility(View.INVISIBLE);
            openDirButton.clearAnimation();
        }
        this.active = active;
    }

    /**
     * Normalizes a breadcrumb path: trailing separators are trimmed and a leading "/" is added, so
     * "storage/emulated/0/" becomes "/storage/emulated/0". The current directory is passed as the
     * target, so going to an ancestor scrolls to it when it is a direct child.
     */
    void navigateToPath(String path) {
        String trimmed = StringUtils.trimEnd(path, File.separatorChar);
        String fullPath = !trimmed.startsWith("/") ? "/" + trimmed : trimmed;
        resetScrollPosition();
        navigateTo(new File(fullPath), currentDir);
    }

    /**
     * Accepts names that are empty or do not start with '.', so ".nomedia" is rejected while
     * "a.txt" is accepted.
     */
    class HiddenFileFilter implements FileFilter {

        @Override
        public boolean accept(File file) {
            String name = file.getName();
            if (name == null || name.length() < 1 || name.charAt(0) != '.') {
                return true;
            }

            return false;
        }

    }

    /**
     * 目录内起件列表Adapter
     */
    private abstract class BaseFileAdapter extends BaseAdapter {
        /** 当前目录 */
        protected File currentDir;
        protected boolean loading;
        protected DirectoryLoadTask loadTask;
        protected ArrayList<FileItem> items;
        protected ArrayList<FileItem> pendingItems;
        protected File targetFile;
        protected boolean targetIsFile;
        /**
         * Holds the color used as the background of marked rows in getView.
         */
        protected int sortOrder = SortOrder.highlightColor;
        /**
         * Consumed and cleared by getCount, which then sends one more change notification.
         */
        protected AtomicBoolean dataChanged = new AtomicBoolean(false);

        public void setDataChanged(boolean dataChanged) {
            this.dataChanged.set(dataChanged);
        }
    }

    /**
     * 目录内容加载Task
     */
    private class DirectoryLoadTask extends CommonTask<Void, Void, Void> {
        /**
         * The task's own stop flag; it is checked inside the listing loop and again in
         * onPostExecute.
         */
        boolean cancelled;
        boolean restoreScroll;
        ListView listView;
        BaseFileAdapter adapter;

        public DirectoryLoadTask(ListView listView, BaseFileAdapter adapter, boolean restoreScroll) {
            this.listView = listView;
            this.adapter = adapter;
            this.restoreScroll = restoreScroll;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            setLoading(true);
        }

        @Override
        protected void onCancelled() {
            if (adapter == fileAdapter) {
                setLoading(false);
            }
            super.onCancelled();
        }

        /**
         * cancel(false) does not interrupt, so the flag is what makes doInBackground stop at its
         * next check; repeated calls do nothing.
         */
        public void stopTask() {
            if (!cancelled) {
                cancel(false);
                cancelled = true;
            }
        }

        @Override
        protected Void doInBackground(Void... args) {
            try {
                File[] fileList;
                if (showHidden) {
                    fileList = adapter.currentDir.listFiles();
                } else {
                    fileList = adapter.currentDir.listFiles(hiddenFilter);
                }

                // A null result (for example, an unreadable directory) or an empty one adds no
                // rows, leaving at most the ".." row.
                if (fileList != null && fileList.length != 0) {
                    if (cancelled) {
                        return null;
                    }
                    fileSorter.sort(fileList);

                    int rowPosition = topDir.equals(adapter.currentDir) ? 0 : 1;
                    File[] files = fileList;
                    int count = files.length;
                    for (int index = 0; index < count; ++index) {
                        File file = files[index];
                        FileItem item = new FileItem(file);

                        // 设置项目类型
                        if (file.isFile()) {
                            item.depth = 1;

                            // remember the position of the target file
                            if (adapter.targetFile != null && adapter.targetIsFile
                                    && adapter.targetFile.getName().equals(item.rawName)) {
                                // The target's position is used only while scrolling is at the
                                // sentinel (-1, 0), so a position popped from the stack or saved
                                // by refresh takes precedence.
                                if (scrollIndex == -1 && scrollOffset == 0) {
                                    scrollIndex = rowPosition;
                                    scrollOffset = 0;
                                }
                                // Clearing targetFile stops matching after the first hit.
                                adapter.targetFile = null;
                            }
                        } else if (file.isDirectory()) {
                            item.depth = 2;
                            // Folder child counts are filled here during the load rather than when
                            // the row is drawn.
                            FileUtil.fillItemforFolderChildCount(activity, item);

                            // remember the position of the target directory
                            if (adapter.targetFile != null && !adapter.targetIsFile
                                    && adapter.targetFile.getName().equals(item.rawName)) {
                                item.failed = true;
                                if (scrollIndex == -1 && scrollOffset == 0) {
                                    scrollIndex = rowPosition;
                                    scrollOffset = 0;
                                }
                                adapter.targetFile = null;
                            }
                        }
                        adapter.pendingItems.add(item);
                        rowPosition++;

                        if (cancelled) {
                            return null;
                        }
                    }
                }
            } catch (Exception e) {
                cancelled = true;
                LogUtil.e(e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The progress bar is hidden before the cancellation check, so it also disappears for
            // a load that was cancelled.
            setLoading(false);

            if (cancelled || isCancelled()) {
                return;
            }
            // Rows appear only now, all at once; the extra dataChanged flag makes the next
            // getCount notify again.
            adapter.items.addAll(adapter.pendingItems);
            adapter.notifyDataSetChanged();
            adapter.setDataChanged(true);
            if (restoreScroll) {
                // The position is applied now and again after 100 ms, reading the fields afresh;
                // the delayed call is skipped if the activity is finishing.
                SmbFileListView.this.listView.setSelectionFromTop(scrollIndex >= 0 ? scrollIndex : 0, scrollOffset);
                SmbFileListView.this.listView.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if (activity.isFinishing())
                            return;
                        SmbFileListView.this.listView.setSelectionFromTop(scrollIndex < 0 ? 0 : scrollIndex, scrollOffset);
                    }
                }, 100);
            }
            LogUtil.d(logTag, "[move] mOldScrollPos=" + scrollIndex + ",mOldListTop=" + -scrollOffset);
        }
    }

}
