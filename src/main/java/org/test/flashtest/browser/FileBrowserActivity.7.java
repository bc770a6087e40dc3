/*
 * Runs a file browser screen that shows folder contents as a list or grid, with a path bar, a
 * filter box, a copy/move action bar and pull-to-refresh. onCreate picks the theme and layout,
 * then resolves the starting folder and browse root in this order: launch intent extras, then
 * saved instance state. It registers a media broadcast receiver and wires click, drop and refresh
 * listeners back to this activity. Folder choices returned by another screen are resolved on an IO
 * thread and handed back on the main thread. The filter box, the filter toggle and the
 * selected-files bar all share the fields filterText, filterTask and selectedFiles.
 */
package org.test.flashtest.browser;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.widget.Toolbar;
import androidx.documentfile.provider.DocumentFile;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicBoolean;

import app.filelist.GridScrollHelper;
import app.filelist.GridScrollListener;
import app.ui.dialog.DialogHelper;
import org.dalvero.zipperplus7.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.browser.control.StorageCapacityHeaderView;
import org.test.flashtest.browser.custom.BottomMenuBar;
import org.test.flashtest.browser.filebrowser.FilterOfListContentAscTask;
import org.test.flashtest.tab.ScrollableTabActivity;
import org.test.flashtest.util.FileThumbNail;
import org.test.flashtest.util.KeyboardUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ScreenUtil;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ThemeUtil;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.Util;
import org.test.flashtest.util.otg.OTGFileUtils;
import org.test.flashtest.util.otg.OtgFile;
import org.test.flashtest.util.view.SafeClickListener;

import settings.AppSettings;
import prefs.PrefUtil;
import ioscheduler.IoSchedulers;
import uischeduler.UiSchedulers;
import reactive.Task;
import callback.ResultCallback;

public class FileBrowserActivity extends ScrollKeepActivity implements View.OnClickListener, SafeClickListener.OnSafeClick, GridScrollListener, SwipeRefreshLayout.OnRefreshListener {

  public int highlightColor;
  private int filterOnIconRes;
  private int filterOffIconRes;
  private boolean isSortApplied;
  public int sortType;
  public boolean separateFolders;
  private boolean foldersUp;
  private boolean naturalSort;
  private File defaultRoot;
  public File browseRoot;
  public File currentFolder;
  public String launchFile;
  private String focusFileName;
  public boolean multiSelectMode;
  /**
   * Registered in onCreate so storage mount and unmount broadcasts trigger a storage refresh.
   */
  private MediaReceiver mediaReceiver;
  /**
   * Starts false in onCreate.
   */
  private boolean allItemsSelected;
  /**
   * Together with backPressTime, tracks the first press of the two-press close sequence used when
   * backKeyMode is 1.
   */
  private boolean backPressPending;
  private long backPressTime;
  private boolean dragDropEnabled;
  public FileThumbNail thumbNail;
  public boolean cachedPrefFlag;
  private BitmapDrawable checkIcon;
  public HiddenFileFilter hiddenFileFilter;
  private BitmapDrawable popupMenuIcon;
  private BitmapDrawable bookmarkIcon;
  public int cachedPrefMode;
  private View commandLayout;
  private Toolbar toolBar;
  private ImageButton popupMenuBtn;
  private Spinner shortCutSpinner;
  private TextView selectedCountView;
  private ImageView leftArrowIcon;
  private ImageView filterIv;
  private EditText searchInput;
  /**
   * Chooses what popupMenuBtn does: 0 opens the context menu and any other value opens the
   * bookmark dialog. onCreate sets it to 0.
   */
  private int commandMode;
  private ViewGroup filterMoveLayout;
  public SwipeRefreshLayout refreshLayout;
  private SearchTextWatcher filterWatcher;
  private FilterOfListContentAscTask filterTask;
  public View emptyView;
  private HorizontalScrollView addressScroll;
  private LinearLayout addressLayout;
  public StorageCapacityHeaderView storageCapacityHeader;
  public BottomMenuBar bottomMenuBar;
  public LayoutInflater layoutInflater;
  private boolean getContentMode = false;
  public boolean isLightTheme = false;
  private boolean useFolderSortOption = false;
  private boolean folderNameAscend = false;
  private boolean folderNameNaturalSort = false;
  private boolean hideLongPressPopup = true;
  int imageCount;
  /**
   * Last text handed to the filter. The watcher compares new text against it so that the same text
   * is never filtered twice in a row.
   */
  private String filterText;

  private class MediaReceiver extends BroadcastReceiver {
    /**
     * Without addDataScheme("file") the filter would not match media broadcasts, because those
     * intents carry a file URI.
     */
    public IntentFilter buildMediaFilter() {
      IntentFilter intentFilter = new IntentFilter();
      intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
      intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
      intentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
      intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
      intentFilter.addAction(Intent.ACTION_MEDIA_SHARED);
      intentFilter.addDataScheme("file");
      return intentFilter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      LogUtil.d("FileBrowserActivity", "Received MEDIA event: " + intent);
      // Broadcasts that arrive while the activity is finishing are ignored, so nothing touches
      // views that are being torn down.
      if (!isFinishing()) {
        String action = intent.getAction();
        // Every action except MOUNTED (eject, removed, unmounted, shared) is handled as the
        // storage going away. A storage refresh follows in every case.
        if (!Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
          onMediaUnmounted();
        }
        refreshStorageAsync();
      }
    }
  }

  private class SearchTextWatcher implements TextWatcher {
    @Override
    public void afterTextChanged(Editable editable) {
      String text = editable.toString();
      // On the first edit filterText may still be null; equals(null) is false, so that first
      // change always schedules a filter.
      if (text.equals(filterText)) {
        return;
      }
      filterText = text;
      scheduleFilter(text);
    }

    @Override
    public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence sequence, int start, int before, int count) {}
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
        // resulting Pair of start folder and browse root is delivered to onPairLoaded on the main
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
            .observeOn(UiSchedulers.mainThread())
            .subscribe(result -> onPairLoaded(FileBrowserActivity.this, (Pair) result),
                error -> onLoadFailed((Throwable) error));
      }
    } else {
      if (requestCode == 200) {
        if (RESULT_OK == resultCode) {
          // A non-empty "save_pin_code" extra is needed before the user is offered to email the
          // pin code to themselves.
          if (data != null && StringUtils.isNotNull(data.getStringExtra("save_pin_code"))) {
            final String pincode = data.getStringExtra("save_pin_code");
            DialogHelper.showConfirmDialog(this, getString(R.string.hidden_cabinet),
                getString(R.string.hidden_zone_pincode_send_to_youremail), new ResultCallback() {
                  @Override public void run(Object param) {
                    if (!isFinishing()) {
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
    if (AppSettings.get().backKeyMode == 1) {
      // Example with presses at t=0 and t=1500 ms: the second press is inside the 2000 ms window
      // and closes the screen. If the second press comes at t=2500 ms instead, the pending flag is
      // cleared, and that press is treated as a new first press with a new toast and timestamp.
      if (backPressPending && backPressTime + 2000 > System.currentTimeMillis()) {
        try {
          super.onBackPressed();
        } catch (Exception e) {
          LogUtil.e(e);
          finish();
        }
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
      if (filterTask != null) filterTask.moveNext();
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
        DialogHelper.showMessageDialog(this, getString(R.string.search_select),
            sb.toString());
      }
    } else if (v == copyOptionBtn) {
      // The choice dialog preselects the current copyTypeForExist index. The chosen index is
      // written to AppSettings and persisted, unless the activity is finishing.
      DialogHelper.showChoiceDialog(this, getString(R.string.exist_copy_type_dialogtitle),
          getResources().getStringArray(R.array.copytype_for_exist),
          AppSettings.get().copyTypeForExist, new ResultCallback() {
            @Override public void run(Object param) {
              Integer which = (Integer) param;
              if (!isFinishing()) {
                try {
                  AppSettings.get().copyTypeForExist = which;
                  PrefUtil.putInt(FileBrowserActivity.this, "sel_file_browser_copytype_key",
                      AppSettings.get().copyTypeForExist);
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

  ViewGroup actionContainer;
  private Button actionButton;
  private Button copyCancelBtn;
  private ImageView copyMoreIv;
  private TextView copyInfoTv;
  private ViewGroup copyInfoLayout;
  private ViewGroup copyOptionToolTipBar;
  private TextView copyOptionTv;
  private ImageView copyOptionBtn;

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
    if (AppSettings.get().themeMode == 1) {
      setTheme(R.style.AppCompat_NoActionBar_Black900);
    } else if(AppSettings.get().themeMode == 2 || AppSettings.get().themeMode == 3){
      setTheme(R.style.AppCompat_NoActionBar_White);
      if(AppSettings.get().themeMode == 3) {
        this.showStorageHeader = true;
      }
    }

    // Window features must be requested before any content view is set.
    requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
    super.onCreate(savedInstanceState);

    viewMode = AppSettings.get().viewMode;
    dragDropEnabled = AppSettings.get().dragAndDrop;
    cachedPrefFlag = AppSettings.get().cachedPrefFlag;
    cachedPrefMode = AppSettings.get().cachedPrefMode;

    isLightTheme = ThemeUtil.isUsingLightTheme(this);
    filterOnIconRes = DialogHelper.getFilterOnIcon(isLightTheme ? 2 : 0);
    filterOffIconRes = DialogHelper.getFilterOffIcon(isLightTheme ? 2 : 0);

    // The layout is picked by two choices, light or dark theme and list (viewMode 0) or grid, and
    // the highlight colour goes with the theme.
    if(isLightTheme){
      highlightColor = 0xFF4DB6AC;
      if (viewMode == 0) {
        setContentView(R.layout.file_browser_advanced_list_light);
      } else {
        setContentView(R.layout.file_browser_advanced_grid_light);
      }
    }
    else {
      highlightColor = 0xFFC0AA2C;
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


    emptyView = findViewById(R.id.emptyView);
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
    popupMenuIcon = (BitmapDrawable) getResources().getDrawable(R.drawable.explorer_popupmenu);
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
    AppSettings.get().activeScreen = 1;

    // The store count is read off the main thread. Only a positive count switches the filter bar
    // on, and that switch happens back on the UI thread.
    ImageViewerApp.getExecutor().execute(new Runnable() {
      @Override
      public void run() {
        if (!isFinishing()) {
          imageCount = ImageViewerApp.getInstance().getStore().getCount();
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

  // Accepts every file whose name does not start with a dot
  public static class HiddenFileFilter implements FileFilter {
    @Override
    public boolean accept(File pathname) {
      String name = pathname.getName();
      // A null or empty name is accepted. Otherwise a leading dot hides the file: ".nomedia" is
      // rejected and "a.txt" is accepted.
      if (name == null || name.length() < 1)
        return true;
      return name.charAt(0) != '.';
    }
  }

  /**
   * Set to 20 dp converted to pixels in onCreate.
   */
  private int edgeSizePx;
  /**
   * Set to true when request code 1 returns to onActivityResult.
   */
  AtomicBoolean activityResultFlag;
  /**
   * Set only by theme mode 3. It decides whether a StorageCapacityHeaderView is created and added
   * to the list or grid.
   */
  private boolean showStorageHeader = false;
  ArrayList selectedFiles;
}
