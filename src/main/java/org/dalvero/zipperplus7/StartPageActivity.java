/*
 * Runs the start screen: once storage access is held, a StartupTask prepares storage data in the
 * background and then builds a two-page ViewPager whose first page holds the storage usage bars
 * and shortcut buttons, or opens the file browser directly when start mode 1 is set. Clicks on
 * that page, the drawer, the quick-action and list popups and shortcut intents all reach
 * handleViewClick and launchFeature, which map view ids and numeric feature ids to activities or
 * dialogs. StorageInfoTask builds the storage list that feeds a chooser dialog, and that dialog's
 * clicks index into the shared storageItems list. USB and media broadcast receivers reset or
 * refresh that storage state. Flags such as initDone and initialized decide which popup style is
 * used and whether onResume refreshes, and every background task checks isFinishing before it
 * touches views.
 */
package org.dalvero.zipperplus7;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.ListPopupWindow;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.github.clans.fab.FloatingActionButton;
import com.transport.TransportMainActivity;

import fc.app.FolderCompareWrapperAct;

import callback.PairCallback;
import callback.ResultCallback;

import he.AsyncMenuLoader;
import he.DrawerController;
import he.DrawerDataLoader;

import help.HelpActivity;

import pelmelix.activities.HiddenZoneActivity;
import pelmelix.activities.SetupPasswordActivity;

import java.io.DataOutputStream;
import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import kh.ActivityHelper;

import dranoto.activity.GifChooserActivity;

import mi.ShowcaseStyle;

import settings.AppSettings;
import storage.StorageEntry;
import storage.StorageEntry.StorageKind;

import startpage.DrawerItemBuilder;
import startpage.RecentPage;
import startpage.StartPageStoragePanel;

import app.dialog.CheckBoxDialog;
import app.ui.dialog.ChoiceDialog;
import app.ui.dialog.ContextMenuItem;
import app.ui.dialog.DialogHelper;

import storage.StorageUtil;

import storage.AppPaths;
import prefs.PrefUtil;

import pincode.PinCodeManager;

import vg.FavoriteEntry;
import vg.FavoriteRepository;

import xi.CompletionListener;
import xi.QuickActionItem;
import xi.TutorialHelper;

import org.greenrobot.eventbus.Subscribe;

import listener.FileCaptureCallback;

import org.sellatec.app.ApplicationManager;
import org.sellatec.app.ProcessManager;
import org.sellatec.appmgr.DefaultAppTabActivity;
import org.ftp.FTPServerControlActivity;
import org.nornevio.FtpSelectServerActivity;
import org.greenrobot.eventbus.ThreadMode;
import org.jalvovia.ui.HttpServerActivity;
import org.dalvero.appperm.AppPermActivity;
import org.dalvero.zipperplus.photocalendar.PhotoAlbumTabActivity;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.PermissionBaseActivity;
import org.test.flashtest.ScrollMain;
import org.test.flashtest.browser.root.RootFileActGroup;
import org.test.flashtest.browser.smb.SmbSelectAccountAct;
import org.test.flashtest.calc.CalcMain;
import org.test.flashtest.compass.CompassActivity;
import org.test.flashtest.convertimgformat.ConvertImgFormatActivity;
import org.test.flashtest.customview.adapter.ListPopupTextIconAdapter;
import org.test.flashtest.customview.adapter.ListPopupTextIconAdapter.PopupItem;
import org.test.flashtest.customview.roundcorner.RoundCornerDialogBuilder;
import org.test.flashtest.datecalculator.DateCalcMainActivity;
import org.test.flashtest.favorite.FavoriteActivity;
import org.test.flashtest.fingerpainter.FingerPaintListActivity;
import org.test.flashtest.level.LevelActivity;
import org.test.flashtest.mediafiles.MediaFileListActivity;
import org.test.flashtest.minecraft.MineCraftUtilMainActivity;
import org.test.flashtest.netscan.NetScanActivity;
import org.test.flashtest.pref.AllPreferences;
import org.test.flashtest.resizeimg.ImagePreViewActivity;
import org.test.flashtest.sdcardcleaner.SDCardOptimizerAct;
import org.test.flashtest.sdcardstatus.ui.SDCardStatusActivity;
import org.test.flashtest.serviceback.BackgroundTaskHolder;
import org.test.flashtest.serviceback.ServiceState;
import org.test.flashtest.shortcutmake.CreateShortCutActivity;
import org.test.flashtest.stopwatch.UltimateStopwatchActivity;
import org.test.flashtest.systeminfo.SystemDetailDialog;
import org.test.flashtest.systeminfo.SystemInfoAct;
import org.test.flashtest.systeminfo.SystemNewDetailDialog;
import org.test.flashtest.todo.activities.ToDoWidgetConfigTab2;
import org.test.flashtest.tutorial.QuickAction;
import org.test.flashtest.unitconverter.ConverterMainActivity;
import org.test.flashtest.util.AbcEditTextUtil;
import org.test.flashtest.util.ActivityUtil;
import org.test.flashtest.util.BusProvider;
import org.test.flashtest.util.ClearCachedUtil;
import org.test.flashtest.util.ClickUtil;
import org.test.flashtest.util.ColorUtil;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.CommonUtil;
import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.NetworkChecker;
import org.test.flashtest.util.ProgressDialogX;
import org.test.flashtest.util.ScreenUtil;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ThemeUtil;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.UIControlUtil;
import org.test.flashtest.util.Util;
import org.test.flashtest.util.admob.AdmobUtil;
import org.test.flashtest.util.cruton.Crouton;
import org.test.flashtest.util.cruton.Style;
import org.test.flashtest.util.lollipop.LollipopFileUtils;
import org.test.flashtest.util.otg.OTGFileUtils;
import org.test.flashtest.viewer.JalbangWebViewActivity;
import org.test.flashtest.viewer.colorpicker.PhotoColorPickerActivity;
import org.test.flashtest.viewer.comic.ComicViewerFastActivity;
import org.test.flashtest.viewer.text.LongText.ActText;
import org.test.flashtest.widgetmemo.MemoWidgetMainAct;

import tools.AccessoryEditActivity;
import tools.protractor.ProtactorActivity;
import tools.ruler.RulerMainActivity;

import trashcan.activities.RecycleBinActivity;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

/**
 * the start page of this application
 */
public class StartPageActivity extends PermissionBaseActivity implements View.OnClickListener {

	public final int invalidId = -1;
	private Toolbar toolbar;
	private ViewPager viewPager;
	public ListView drawerListView;
	private View drawerCloseView;

	private View pageView;
	private ScrollView scrollView;
	private TextView sdcardText, appText;
	private LinearLayout appLayout, sdcardLayout;
	private TextView systemText;
	private View jalbangView;
	private TextView downloadText, aboutText, ftpServerText, systemInfoText;
	private TextView httpServerText;

	private View favoriteView;
	private TextView rootExplorerText, recycleBinText;

	/**
	 * Loader for the feature list behind both feature popups; while one is still loading, a new
	 * showFunMenu or showFunPopup call returns at once.
	 */
	private AsyncMenuLoader popupLoader;
	private Menu optionsMenu;
	private ProgressBar sdcardProgress, appProgress;

	/**
	 * Cached QuickAction feature menu; it is released after a selection, when the menu editor
	 * opens, or when a click arrives in a different orientation from the one it was built in.
	 */
	private QuickAction funItemPopup;
	private LinearLayout funItemLayout;

	/**
	 * Popup content widths, computed as 70% of the screen width on first show and reused
	 * afterwards; zero means not yet computed.
	 */
	private int ftpPopupWidth = 0;
	private int favoritePopupWidth = 0;
	private int funPopupWidth = 0;
	/**
	 * Set by the first USB attach broadcast and cleared on detach, so the connected notice appears
	 * only once per attachment.
	 */
	private AtomicBoolean usbMounted = new AtomicBoolean(false);
	/**
	 * Background shared by the FTP and favorites list popups, built once from the first popup's
	 * default GradientDrawable background.
	 */
	private Drawable popupBackground;

	private SystemNewDetailDialog storageDialog;
	/**
	 * Created once by prepareStorageDialog and reused for every storage dialog; it reads
	 * storageItems at click time, so it always indexes the latest list.
	 */
	private ResultCallback storageClickListener;
	private View drawerEditView;
	private ImageView drawerUpImage;
	public ActionMode actionMode;
	private DrawerLayout drawerLayout;
	private DrawerController drawerController;

	private ProgressBar loadingProgress;

	private ActionBarDrawerToggle drawerToggle;

	/**
	 * Task handles kept so lifecycle methods can stop them: startupTask, rootTask and storageTask
	 * are stopped or cancelled in onDestroy, and usageTask is stopped in onPause and before each
	 * new refresh.
	 */
	private StartupTask startupTask = null;
	private RootCheckTask rootTask = null;
	private StorageUsageTask usageTask = null;
	private TutorialHelper tutorialHelper = null;
	/**
	 * Holds the storage-list showcase once it is built; showStorageShowcase creates one only while
	 * this is null, and onBackPressed clears it.
	 */
	private MaterialShowcaseView showcaseView = null;
	/**
	 * Write-access banner from showWriteAccessHint; while it is non-null no second banner is
	 * built, and dismissHintPopup clears it only if it was showing.
	 */
	private PopupWindow hintPopup;

	/**
	 * static variable to detect if this activity is active or not
	 */
	public static boolean isActive = false;

	private final String updateCheckUrl = "http://updates.example/android/updateChecker.jsp";
	private final String lastUpdateCheckKey = "LAST_UPDATE_CHECK_TIME_KEY";
	private final String needUpdateKey = "NEED_UPDATE_KEY";
	private final String savedServerVersionKey = "SAVED_SERVER_VERSION_KEY";
	private FloatingActionButton dropdownFab;
	/**
	 * Non-primary external storages and OTG storages, as last published by
	 * StorageInfoTask.onPostExecute. The USB receiver nulls externalStorageFiles on attach and
	 * detach, and showOtgDrives indexes otherStorageFiles by dialog row.
	 */
	private Vector externalStorageFiles = null;
	private Vector otherStorageFiles = null;
	/**
	 * Copy of the entries behind the open storage dialog, in the same order as its rows, so a
	 * clicked row index maps straight to a StorageEntry.
	 */
	private List storageItems;
	/**
	 * Millisecond timestamps used to ignore repeat calls within one second: lastSdcardOpenTime for
	 * openSdcardRoot and lastRefreshTime for refreshStorageUsage.
	 */
	private long lastSdcardOpenTime = 0;
	private long lastRefreshTime = 0;
	/**
	 * Becomes true only on the normal startup path, not in start mode 1; onResume refreshes usage
	 * only after that.
	 */
	private AtomicBoolean initialized = new AtomicBoolean(false);
	/**
	 * Replaced in onCreate by the localized R.string.unavailable before any task reads it.
	 */
	private String unavailableText = "unavailable";
	private BroadcastReceiver mediaReceiver;
	private ViewGroup processMgrLayout;
	private TextView processMgrText;
	private TextView sdcardUseText;
	private TextView defaultAppText;
	private RecentPage recentPage;
	private StartPageStoragePanel fxPage;

	/**
	 * Stays null until the drawer is first opened; the drawer-open handler uses that null to
	 * trigger the first load.
	 */
	public DrawerListAdapter drawerAdapter;
	private ResultCallback usbClickListener;
	private SystemDetailDialog usbDialog;
	private TextView hiddenZoneText;
	private QuickAction ftpPopup;
	private QuickAction favoritePopup;
	/**
	 * Set at the end of StartupTask.doInBackground even when preparation failed. Once it is true,
	 * favorites, FTP and feature clicks use ListPopupWindow popups instead of the QuickAction
	 * menus.
	 */
	private boolean initDone;
	private StartPagerAdapter pagerAdapter;
	private StorageInfoTask storageTask;
	private AdLoadTask adTask;
	private BroadcastReceiver usbReceiver;
	/**
	 * Decided once in onCreate from ThemeUtil; it drives the layout choice, icon variants and text
	 * colors throughout the activity.
	 */
	private boolean isLightTheme = false;

	/**
	 * Adapter for the drawer's feature list. It copies the given PopupItem list, so later changes
	 * to the caller's list do not reach the drawer, and it highlights items with the accent color
	 * passed through applyAlphaColor with 90.
	 */
	public class DrawerListAdapter extends BaseAdapter {
		List items;
		private LayoutInflater inflater;
		private int accentColor;

		public DrawerListAdapter(Context context, List items_) {
			items = new ArrayList();
			items.addAll(items_);
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			accentColor = ColorUtil.getAccentColor(context);
			accentColor = ColorUtil.applyAlphaColor(accentColor, 90);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			// Out-of-range positions return null; getView then leaves the row's views untouched,
			// and the drawer click handler checks the count before calling this.
			if (position < 0 || position >= items.size()) {
				return null;
			}
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0; click handling uses the PopupItem's own id, not this value.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewGroup contentView;
			final DrawerViewHolder holder;
			// View-holder recycling: a row is inflated and tagged with a new holder only when no
			// recycled view is offered.
			if (convertView == null) {
				contentView = (ViewGroup) inflater.inflate(R.layout.start_page_drawer_listitem, parent, false);
				holder = new DrawerViewHolder();
				holder.titleView = (TextView) contentView.findViewById(R.id.titleTv);
				holder.iconView = (ImageView) contentView.findViewById(R.id.iconIv);
				contentView.setTag(holder);
			} else {
				contentView = (ViewGroup) convertView;
				holder = (DrawerViewHolder) convertView.getTag();
			}

			PopupItem item = (PopupItem) getItem(position);
			if (item != null) {
				// drawerController is assigned in onCreate before any adapter exists, so the
				// highlight branch is the one taken here.
				if (drawerController != null) {
					TextView textView = holder.titleView;
					// A highlighted title gets a full-length background span in the accent color
					// plus a contrasting text color: white on the light theme, black on the dark
					// one.
					if (item.checked) {
						SpannableString spanString = new SpannableString(item.text);
						spanString.setSpan(new BackgroundColorSpan(accentColor), 0, item.text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

						if (isLightTheme) {
							spanString.setSpan(new ForegroundColorSpan(Color.WHITE), 0, item.text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						} else {
							spanString.setSpan(new ForegroundColorSpan(Color.BLACK), 0, item.text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						}
						textView.setText(spanString);
					} else {
						textView.setText(item.text);
					}
				} else {
					holder.titleView.setText(item.text);
				}

				// A non-positive iconResId clears the image, so a recycled row does not keep the
				// previous row's icon.
				if (item.iconRes > 0) {
					holder.iconView.setImageResource(item.iconRes);
				} else {
					holder.iconView.setImageBitmap(null);
				}
			}
			return contentView;
		}
	}

	/**
	 * Holds a row's title and icon views so recycled rows skip repeated findViewById calls.
	 */
	class DrawerViewHolder {
		private TextView titleView;
		private ImageView iconView;
	}

	/**
	 * Computes primary-storage and data-partition usage off the UI thread, then writes the text
	 * and percentages into the home page's bars. StartupTask also calls its doInBackground and
	 * onPostExecute directly, without starting it, to fill the bars during startup.
	 */
	private class StorageUsageTask extends CommonTask<Void, Void, Void> {
		boolean stopped = false;
		String sdUsageText;
		String appUsageText;
		int appPercent = -1;
		int sdPercent = -1;

		/**
		 * A single stop test shared by both phases: an explicit stopTask, an AsyncTask cancel, or
		 * the activity finishing all suppress further work.
		 */
		private boolean __isStop() {
			return stopped || isCancelled() || isFinishing();
		}

		/**
		 * cancel(false) lets a running doInBackground finish; the stopped flag makes a later
		 * onPostExecute skip the view updates.
		 */
		public void stopTask() {
			if (!stopped) {
				stopped = true;
				cancel(false);
			}
		}

		public StorageUsageTask() {
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (__isStop()) {
				return null;
			}

			String tSd = unavailableText;
			String uSd = unavailableText;
			// A size of -1 means the query failed, and the label then keeps the unavailable text.
			long totalStorageSpace = StorageUtil.getPrimaryTotalSize();
			if (totalStorageSpace != -1L) {
				tSd = Formatter.formatFileSize(StartPageActivity.this, totalStorageSpace);
			}
			long avilStorageSpace = StorageUtil.getPrimaryAvailableSize();
			sdUsageText = "(" + unavailableText + ")";
			// Example: a total of 64 GB with 16 GB available gives 48 GB used and per = 48/64*100
			// = 75, so the text reads about (48 GB/64 GB) 75%. The int cast truncates, so 74.9
			// becomes 74.
			if (totalStorageSpace > 0 && avilStorageSpace > 0) {
				long usedStorageSpace = totalStorageSpace - avilStorageSpace;
				uSd = Formatter.formatFileSize(StartPageActivity.this, usedStorageSpace);
				int per = (int) ((double) usedStorageSpace / (double) totalStorageSpace * (double) 100);
				sdUsageText = String.format("(%s/%s) %d%%", uSd, tSd, per);
				// sdPercent stays -1 when either size is missing or zero.
				sdPercent = per;
			}

			String tApp = unavailableText;
			String uApp = unavailableText;
			totalStorageSpace = StorageUtil.getDataTotalSize();
			if (totalStorageSpace != -1L) {
				tApp = Formatter.formatFileSize(StartPageActivity.this, totalStorageSpace);
			}
			// Until both sizes are known, uApp holds the available size; it is overwritten with
			// the used size below.
			avilStorageSpace = StorageUtil.getDataAvailableSize();
			if (avilStorageSpace != -1L) {
				uApp = Formatter.formatFileSize(StartPageActivity.this, avilStorageSpace);
			}
			appUsageText = "(" + unavailableText + ")";
			if (totalStorageSpace > 0 && avilStorageSpace > 0) {
				long usedStorageSpace = totalStorageSpace - avilStorageSpace;
				uApp = Formatter.formatFileSize(StartPageActivity.this, usedStorageSpace);
				int per = (int) ((double) usedStorageSpace / (double) totalStorageSpace * (double) 100);
				appUsageText = String.format("(%s/%s) %d%%", uApp, tApp, per);
				appPercent = per;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (__isStop()) {
				return;
			}
			try {
				// set progress info
				if (appProgress != null) {
					// The bars use a fixed 0 to 100 scale because the percentages are already
					// normalized.
					appProgress.setMax(100);
					appProgress.setProgress(appPercent);
				}
				if (sdcardProgress != null) {
					sdcardProgress.setMax(100);
					sdcardProgress.setProgress(sdPercent);
				}
				if (sdcardText != null) {
					sdcardText.setText(getString(R.string.startpage_sdcard) + sdUsageText);
				}
				if (appText != null) {
					appText.setText(getString(R.string.startpage_application) + appUsageText);
				}
			} catch (Exception e) {
				LogUtil.e(e);
			} finally {
				// Marks the task as spent, so any repeated onPostExecute call does nothing.
				stopped = true;
			}
		}
	}

	/**
	 * The USB receiver is registered only on the normal startup path, so it can still be null
	 * here.
	 */
	private void unregisterUsbReceiver() {
		if (usbReceiver != null) {
			unregisterReceiver(usbReceiver);
		}
	}

	/**
	 * Runs once StartupTask has prepared storage: it builds the pager, starts the background
	 * service and marks the start page as running. With startMode 1 it opens the browser at the
	 * configured start path under request code 1, and onActivityResult finishes this activity when
	 * that browser returns. Otherwise it registers the receivers, sets initialized and shows the
	 * tutorial.
	 */
	private void initAfterPermission() {
		setupPager();

		// Ad loading failures are logged and never block the rest of startup.
		try {
			__loadAd();
		} catch (Throwable e) {
			LogUtil.e(e);
		}

		startBackgroundService();

		ImageViewerApp.startPageRunning.set(true);
		if (AppSettings.getInstance().startMode == 1) {
			File f = new File(AppSettings.getInstance().startPath);
			// A missing start path falls back to the external storage root, and to '/' when that
			// root is unavailable; for example, a deleted start folder opens the storage root
			// instead.
			if (!f.exists()) {
				String spath = "";
				File sf = Environment.getExternalStorageDirectory();
				if (sf != null) {
					if (sf.exists()) {
						spath = sf.getAbsolutePath();
					}
				}
				if (TextUtils.isEmpty(spath)) {
					spath = "/";
				}
				f = new File(spath);
			}
			Intent intent = new Intent(StartPageActivity.this, ScrollMain.class);
			String browserRoot = f.getAbsolutePath();
			intent.putExtra("browserroot", browserRoot);
			intent.putExtra("startpath", browserRoot);
			startActivityForResult(intent, 1);
		} else {
			// Each registration is guarded separately, so a failure in one does not skip the other
			// or the tutorial.
			try {
				registerUsbReceiver();
			} catch (Exception e) {
				LogUtil.e(e);
			}
			try {
				registerMediaReceiver();
			} catch (Exception e) {
				LogUtil.e(e);
			}
			initialized.set(true);
			showTutorial();
		}
	}

	/**
	 * Throttled to one refresh per second and skipped until the home page view exists. On theme 3
	 * the StartPageStoragePanel refreshes itself; on other themes StorageUsageTask is restarted,
	 * and any earlier run is stopped first so it cannot overwrite newer values.
	 */
	private void refreshStorageUsage() {
		if (null != pageView && System.currentTimeMillis() - lastRefreshTime >= 1000) {
			lastRefreshTime = System.currentTimeMillis();
			if (AppSettings.getInstance().themeType != 3) {
				if (usageTask != null) {
					usageTask.stopTask();
				}
				usageTask = new StorageUsageTask();
				usageTask.startTask(new Void[] { null });
			} else {
				if (fxPage != null) {
					fxPage.onResume();
				}
			}
		}
	}

	/**
	 * Routes every home-page button to onClick. It must run after initHomeViews, which looks up
	 * all these fields. jalbangView is assigned only outside theme 3 and may be absent from a
	 * layout, hence its null check.
	 */
	private void bindClickListeners() {
		appLayout.setOnClickListener(this);
		sdcardLayout.setOnClickListener(this);
		systemText.setOnClickListener(this);
		favoriteView.setOnClickListener(this);
		if (jalbangView != null) {
			jalbangView.setOnClickListener(this);
		}
		downloadText.setOnClickListener(this);
		aboutText.setOnClickListener(this);
		systemInfoText.setOnClickListener(this);
		ftpServerText.setOnClickListener(this);
		httpServerText.setOnClickListener(this);
		processMgrText.setOnClickListener(this);
		sdcardUseText.setOnClickListener(this);
		defaultAppText.setOnClickListener(this);

		funItemLayout.setOnClickListener(this);
		dropdownFab.setOnClickListener(this);

		rootExplorerText.setOnClickListener(this);
		recycleBinText.setOnClickListener(this);
		hiddenZoneText.setOnClickListener(this);
	}

	/**
	 * Looks up the home page views in pageView for layouts other than theme 3, hides the process
	 * manager row, tints both progress bars, and hides jalbangView unless extra menus are enabled.
	 */
	private void initHomeViews() {
		scrollView = (ScrollView) pageView.findViewById(R.id.scrollView);
		sdcardText = (TextView) pageView.findViewById(R.id.sdcard_tv);
		sdcardProgress = (ProgressBar) pageView.findViewById(R.id.sdcard_pb);
		dropdownFab = (FloatingActionButton) pageView.findViewById(R.id.dropdownIv);

		appText = (TextView) pageView.findViewById(R.id.app_tv);
		appProgress = (ProgressBar) pageView.findViewById(R.id.app_pb);

		appLayout = (LinearLayout) pageView.findViewById(R.id.app_layout);
		sdcardLayout = (LinearLayout) pageView.findViewById(R.id.sdcard_layout);
		systemText = (TextView) pageView.findViewById(R.id.system_tv);
		favoriteView = (View) pageView.findViewById(R.id.favoriate_tv);
		if (3 != AppSettings.getInstance().themeType) {
			jalbangView = pageView.findViewById(R.id.jalbang_iv);
		}
		downloadText = (TextView) pageView.findViewById(R.id.download_tv);
		aboutText = (TextView) pageView.findViewById(R.id.about_tv);
		systemInfoText = (TextView) pageView.findViewById(R.id.systeminfo_tv);
		ftpServerText = (TextView) pageView.findViewById(R.id.ftpserver_tv);
		httpServerText = (TextView) pageView.findViewById(R.id.httpserver_tv);

		processMgrLayout = (ViewGroup) pageView.findViewById(R.id.processmgr_layout);
		processMgrText = (TextView) pageView.findViewById(R.id.processmgr_tv);
		sdcardUseText = (TextView) pageView.findViewById(R.id.sdcarduse_tv);
		defaultAppText = (TextView) pageView.findViewById(R.id.defaultapp_tv);

		rootExplorerText = (TextView) pageView.findViewById(R.id.rootexplorer_tv);
		recycleBinText = (TextView) pageView.findViewById(R.id.recyclebin_tv);
		hiddenZoneText = (TextView) pageView.findViewById(R.id.hiddenzone_tv);

		funItemLayout = (LinearLayout) pageView.findViewById(R.id.funItem_Layout);

		processMgrLayout.setVisibility(View.GONE);

		// stop the fab progress animation unless the storage list is still loading
		dropdownFab.postDelayed(new Runnable() {

			@Override
			public void run() {
				// After two seconds the spinner keeps running only while a StorageInfoTask is
				// still in progress; otherwise that task's own completion or cancellation stops
				// it.
				if (null != storageTask && storageTask.getStatus() != AsyncTask.Status.FINISHED) {
					return;
				}
				dropdownFab.setIndeterminate(false);
			}
		}, 2000);

		// setProgressTintList is missing on older platform levels, so a failure here is logged and
		// the bars keep their default colors: dark gray on the light theme, a fixed color constant
		// otherwise.
		try {
			int progressColor;
			if (isLightTheme) {
				progressColor = Color.DKGRAY;
			} else {
				progressColor = 0xFF56D79B;
			}
			sdcardProgress.setProgressTintList(ColorStateList.valueOf(progressColor));
			appProgress.setProgressTintList(ColorStateList.valueOf(progressColor));
		} catch (Exception e) {
			LogUtil.e(e);
		}

		if (!AppSettings.getInstance().showExtraMenus) {
			if (jalbangView != null) {
				jalbangView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Picks the DCIM folder to browse. With two storage roots and a DCIM folder on both, it shows
	 * a choice dialog preselected with the saved choice, returns null, and later hands the chosen
	 * path to callback. With DCIM only on the second root it returns that folder; in every other
	 * case it returns dcimFolder unchanged.
	 */
	private File chooseDcimFolder(final File dcimFolder, final FileCaptureCallback<String> callback) {
		ArrayList<String> pathList = new ArrayList<String>();

		boolean splitAvailable = true;
		List<String> storagePaths = StorageUtil.getStoragePaths(splitAvailable);
		pathList.addAll(storagePaths);

		// ask which storage to use when both storages have the folder
		if (pathList.size() > 1 && !isFinishing()) {
			File internalStorage = new File(pathList.get(0), Environment.DIRECTORY_DCIM);
			File externalStorage = new File(pathList.get(1), Environment.DIRECTORY_DCIM);

			boolean isInternalExists = false, isExternalExists = false;
			// pathList is reused to hold only the existing DCIM folders, so when both exist,
			// dialog indexes 0 and 1 match the internal and external options.
			pathList.clear();
			if (internalStorage.exists() && internalStorage.isDirectory()) {
				isInternalExists = true;
				pathList.add(internalStorage.getAbsolutePath());
			}
			if (externalStorage.exists() && externalStorage.isDirectory()) {
				isExternalExists = true;
				pathList.add(externalStorage.getAbsolutePath());
			}

			if (isInternalExists && isExternalExists) {
				// A value of -1 means the choice has not been loaded yet; the saved preference,
				// default 0 for internal, is then read once into AppSettings.
				if (AppSettings.getInstance().dcimFolderChoice == -1) {
					int dcimIndex = PrefUtil.getInt(this, "fb_choosed_dcim_folder", 0);
					AppSettings.getInstance().dcimFolderChoice = dcimIndex;
				}
				int theme = isLightTheme ? 2 : 0;
				String[] opts = { getString(R.string.sdopt_internal_sd_card), getString(R.string.sdopt_external_sd_card) };
				int[] iconResIds = { DialogHelper.internalStorageIcon(theme), DialogHelper.externalStorageIcon(theme) };
				final ArrayList<String> targetPaths = pathList;
				ChoiceDialog.show(this, "", opts, iconResIds, AppSettings.getInstance().dcimFolderChoice,
						new ResultCallback<Integer>() {
							@Override
							public void run(Integer res) {
								// A null result or a finishing activity ends here without opening
								// anything. A valid index is saved to both preferences and
								// AppSettings before the callback runs.
								if (null == res || isFinishing()) {
									return;
								}
								if (res >= 0 && res < targetPaths.size()) {
									PrefUtil.putInt(StartPageActivity.this, "fb_choosed_dcim_folder", res);
									AppSettings.getInstance().dcimFolderChoice = res;
									String targetPath = targetPaths.get(res);
									callback.onResult(targetPath);
								}
							}
						});
				return null;
			} else if (isExternalExists) {
				return externalStorage;
			}
		}

		return dcimFolder;
	}

	/**
	 * Makes the same decision as chooseDcimFolder for the Downloads folder, with its own
	 * preference key and AppSettings field; a null return means the choice dialog now takes care
	 * of opening the folder.
	 */
	private File chooseDownloadFolder(final File downloadFolder, final FileCaptureCallback<String> callback) {
		ArrayList<String> pathList = new ArrayList<String>();

		boolean splitAvailable = true;
		List<String> storagePaths = StorageUtil.getStoragePaths(splitAvailable);
		pathList.addAll(storagePaths);

		// ask which storage to use when both storages have the folder
		if (pathList.size() > 1 && !isFinishing()) {
			File internalStorage = new File(pathList.get(0), Environment.DIRECTORY_DOWNLOADS);
			File externalStorage = new File(pathList.get(1), Environment.DIRECTORY_DOWNLOADS);

			boolean isInternalExists = false, isExternalExists = false;
			pathList.clear();
			if (internalStorage.exists() && internalStorage.isDirectory()) {
				isInternalExists = true;
				pathList.add(internalStorage.getAbsolutePath());
			}
			if (externalStorage.exists() && externalStorage.isDirectory()) {
				isExternalExists = true;
				pathList.add(externalStorage.getAbsolutePath());
			}

			if (isInternalExists && isExternalExists) {
				if (AppSettings.getInstance().downloadFolderChoice == -1) {
					int downloadIndex = PrefUtil.getInt(this, "fb_choosed_download_folder", 0);
					AppSettings.getInstance().downloadFolderChoice = downloadIndex;
				}
				int theme = isLightTheme ? 2 : 0;
				String[] opts = { getString(R.string.sdopt_internal_sd_card), getString(R.string.sdopt_external_sd_card) };
				int[] iconResIds = { DialogHelper.internalStorageIcon(theme), DialogHelper.externalStorageIcon(theme) };
				final ArrayList<String> targetPaths = pathList;
				ChoiceDialog.show(this, "", opts, iconResIds,
						AppSettings.getInstance().downloadFolderChoice, new ResultCallback<Integer>() {
							@Override
							public void run(Integer res) {
								if (null == res || isFinishing()) {
									return;
								}
								if (res >= 0 && res < targetPaths.size()) {
									PrefUtil.putInt(StartPageActivity.this, "fb_choosed_download_folder", res);
									AppSettings.getInstance().downloadFolderChoice = res;
									String targetPath = targetPaths.get(res);
									callback.onResult(targetPath);
								}
							}
						});
				return null;
			} else if (isExternalExists) {
				return externalStorage;
			}
		}

		return downloadFolder;
	}

	private void __loadAd() {
	}

	/**
	 * Clears caches through ClearCachedUtil and shows its result text as a long toast. The toast
	 * goes through runOnUiThread, so it reaches the UI thread whichever thread delivers the
	 * callback.
	 */
	private void clearCache() {
		ClearCachedUtil.clearAllCache(new PairCallback<Boolean, String>() {
			@Override
			public void onResult(Boolean res, final String text) {
				if (!isFinishing() && StringUtils.isNotNull(text)) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ToastUtil.show(StartPageActivity.this, text, Toast.LENGTH_LONG);
						}
					});
				}
			}
		});
	}

	private void handleShortcut(Intent intent) {
		if (intent != null) {
			if (intent.getData() != null) {
				String dataString = intent.getDataString();
				if (StringUtils.isNotNull(dataString) && dataString.startsWith("zipper://app_shortcut")) {
					Uri data = intent.getData();
					String func = data.getQuery();
					int funcno = -1;
					try {
						funcno = Integer.parseInt(func);
						if (funcno == 14) {
							launchFeature(funcno);
							return;
						} else if (funcno == 16) {
							launchFeature(funcno);
							return;
						} else if (funcno == 27) {
							launchFeature(funcno);
							return;
						} else if (funcno == 18) {
							launchFeature(funcno);
							return;
						} else if (funcno == 19) {
							launchFeature(funcno);
							return;
						}
					} catch (NumberFormatException e) {
						LogUtil.e(e);
					}
				}
			}
		}
	}

	/**
	 * Maps numeric feature ids from shortcuts, the drawer and both feature popups to actions; most
	 * ids start one activity, and unknown ids do nothing. Ids 14 and 27 open components of other
	 * packages and offer a store dialog when those packages are missing. Id 19 asks for
	 * confirmation before clearing caches, 21 shows a notice that can be suppressed, and 100 opens
	 * the menu editor under request code 2.
	 */
	private void launchFeature(int menuId) {
		Intent intent;
		if (menuId == 11) {
			intent = new Intent(StartPageActivity.this, PhotoAlbumTabActivity.class);
			startActivity(intent);
		} else if (menuId == 14) {
			// Util.findPackage decides between the install prompt and the explicit component
			// launch below.
			if (!Util.findPackage(this, "org.dalvero.photomap")) {
				LogUtil.d("Zipper", "not found photo map");
				AlertDialog.Builder builder = new RoundCornerDialogBuilder(this)
						.setTitle(R.string.notice_caption)
						.setMessage(R.string.msg_no_install_photomap);
				builder.setIcon(android.R.drawable.ic_menu_help);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							Uri uri = Uri.parse("market://details?id=org.dalvero.photomap");
							final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							try {
								// NO_HISTORY keeps the store page out of the back stack; when
								// nothing handles the market URI, the exception message is shown
								// as a toast.
								intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
								startActivity(intent);
							} catch (ActivityNotFoundException e) {
								ToastUtil.show(StartPageActivity.this, e.getMessage(), Toast.LENGTH_SHORT);
							}
						}
					}
				};
				builder.setPositiveButton(R.string.go_market_btn, listener);
				builder.setNegativeButton(R.string.ignore_btn, listener);
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
					}
				});
				int darkIcon = DialogHelper.helpIcon(0);
				// The generic icon set earlier is replaced here by the theme-specific help icon.
				builder.setIcon(ThemeUtil.isUsingLightTheme(this) ? DialogHelper.helpIcon(2) : darkIcon);
				builder.show();
			} else {
				try {
					intent = new Intent();
					intent.setComponent(new ComponentName("org.dalvero.photomap", "org.dalvero.zipperplus.photomap.PhotoMap2"));
					intent.putExtra("extra_no_advertise", true);
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					LogUtil.e(e);
					if (StringUtils.isNotNull(e.getMessage())) {
						ToastUtil.show(this, e.getMessage(), Toast.LENGTH_LONG);
					}
				}
			}
		} else if (menuId == 15) { // image resize
			startActivity(new Intent(this, ImagePreViewActivity.class));
		} else if (menuId == 16) {
			AbcEditTextUtil.openTextEditor(StartPageActivity.this);
		} else if (menuId == 17) { // comic viewer
			startActivity(new Intent(this, ComicViewerFastActivity.class));
		} else if (menuId == 20) {
			startActivity(new Intent(this, ActText.class));
		} else if (menuId == 18) {
			ActivityHelper.launch(this);
		} else if (menuId == 19) {
			DialogHelper.showConfirm(this, getString(R.string.warning),
					getString(R.string.clear_cache_warn),
					new ResultCallback<Boolean>() {
						@Override
						public void run(Boolean res) {
							if (res) {
								clearCache();
							}
						}
					});
		} else if (menuId == 21) {
			// Unless the user has already ticked the do-not-show-again box, a notice with that
			// checkbox comes first. checkRet is a one-element array, so the dialog can write the
			// checkbox state that this callback later reads.
			if (!AppSettings.getInstance().transportMsgChecked) {
				final boolean[] checkRet = { false };
				CheckBoxDialog.showCheckBoxDialog(this, getString(R.string.notice_caption),
						getString(R.string.msg_exp_file_transport_act),
						getString(R.string.noMoreSee_cb), checkRet, true,
						new ResultCallback<Boolean>() {
							@Override
							public void run(Boolean res) {
								if (null != res && res) {
									// The suppression is saved only when the dialog is confirmed
									// with the box ticked, and it goes into both AppSettings and
									// preferences.
									if (checkRet[0]) {
										AppSettings.getInstance().transportMsgChecked = true;
										PrefUtil.putBoolean(StartPageActivity.this,
												"pref_checked_msg_transport_act", true);
									}
									Intent intent = new Intent(StartPageActivity.this,
											TransportMainActivity.class);
									startActivity(intent);
								}
							}
						});
			} else {
				intent = new Intent(StartPageActivity.this, TransportMainActivity.class);
				startActivity(intent);
			}
		} else if (menuId == 22) {
			startActivity(new Intent(this, FolderCompareWrapperAct.class));
		} else if (menuId == 23) {
			startActivity(new Intent(this, PhotoColorPickerActivity.class));
		} else if (menuId == 24) {
			startActivity(new Intent(this, FingerPaintListActivity.class));
		} else if (menuId == 25) {
			startActivity(new Intent(this, MemoWidgetMainAct.class));
		} else if (menuId == 29) {
			intent = new Intent(StartPageActivity.this, ToDoWidgetConfigTab2.class);
			StartPageActivity.this.startActivity(intent);
		} else if (menuId == 30) {
			intent = new Intent(StartPageActivity.this, CalcMain.class);
			StartPageActivity.this.startActivity(intent);
		} else if (menuId == 36) {
			intent = new Intent(StartPageActivity.this, ConverterMainActivity.class);
			StartPageActivity.this.startActivity(intent);
		} else if (menuId == 31) {
			intent = new Intent(StartPageActivity.this, UltimateStopwatchActivity.class);
			StartPageActivity.this.startActivity(intent);
		} else if (menuId == 32) {
			intent = new Intent(StartPageActivity.this, DateCalcMainActivity.class);
			StartPageActivity.this.startActivity(intent);
		} else if (menuId == 26) {
			intent = new Intent(StartPageActivity.this, SmbSelectAccountAct.class);
			StartPageActivity.this.startActivity(intent);
		} else if (menuId == 27) {

			if (!Util.findPackage(this, "org.dalvero.purchasedapp")) {
				LogUtil.d("Zipper", "not found photo map");
				AlertDialog.Builder builder = new RoundCornerDialogBuilder(this)
						.setTitle(R.string.notice_caption)
						.setMessage(R.string.msg_no_install_paidapps);
				builder.setIcon(android.R.drawable.ic_menu_help);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							Uri uri = Uri.parse("market://details?id=org.dalvero.purchasedapp");
							final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							try {
								intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
								startActivity(intent);
							} catch (ActivityNotFoundException e) {
								ToastUtil.show(StartPageActivity.this, e.getMessage(), Toast.LENGTH_SHORT);
							}
						}
					}
				};
				builder.setPositiveButton(R.string.go_market_btn, listener);
				builder.setNegativeButton(R.string.ignore_btn, listener);
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
					}
				});
				int darkIcon = DialogHelper.helpIcon(0);
				builder.setIcon(ThemeUtil.isUsingLightTheme(this) ? DialogHelper.helpIcon(2) : darkIcon);
				builder.show();
			} else {
				intent = new Intent();
				intent.setComponent(new ComponentName("org.dalvero.purchasedapp", "org.dalvero.purchasedapp.PurchaseMainActivity"));
				intent.putExtra("extra_no_advertise", true);
				startActivity(intent);
			}
		} else if (menuId == 28) {
			startActivity(new Intent(this, AppPermActivity.class));
		} else if (menuId == 33) {
			startActivity(new Intent(this, CreateShortCutActivity.class));
		} else if (menuId == 34) {
			startActivity(new Intent(this, CompassActivity.class));
		} else if (menuId == 35) {
			startActivity(new Intent(this, LevelActivity.class));
		} else if (menuId == 39) {
			startActivity(new Intent(this, MineCraftUtilMainActivity.class));
		} else if (menuId == 37) {
			startActivity(new Intent(this, NetScanActivity.class));
		} else if (menuId == 38) {
			startActivity(new Intent(this, SDCardOptimizerAct.class));
		} else if (menuId == 12) {
			startActivity(new Intent(this, GifChooserActivity.class));
		} else if (menuId == 40) {
			startActivity(new Intent(this, ProtactorActivity.class));
		} else if (menuId == 41) {
			startActivity(new Intent(this, RulerMainActivity.class));
		} else if (menuId == 42) {
			startActivity(new Intent(this, ConvertImgFormatActivity.class));
		} else if (menuId == 100) {
			Intent accessoryIntent = new Intent(StartPageActivity.this, AccessoryEditActivity.class);
			// On request code 2, onActivityResult reloads the drawer when the editor returns
			// RESULT_OK. The cached feature menu is released here so the next open rebuilds it
			// with the edited items.
			startActivityForResult(accessoryIntent, 2);
			if (null != funItemPopup) {
				funItemPopup.release();
				funItemPopup = null;
			}
		}
	}

	/**
	 * Ends the start page. While the background service is active it only finishes and leaves the
	 * process running. When isAndroid10() holds, it finishes, moves the task back and calls
	 * CommonUtil.systemExit. Otherwise systemExit runs first, and finish is the fallback when that
	 * call returns false.
	 */
	private void exitApp() {
		LogUtil.d("StartPageActivity", "__finishThisActivity");
		ImageViewerApp.startPageRunning.set(false);
		if (ServiceState.isActive()) {
			LogUtil.d("StartPageActivity", "isServiceActive() is true");
			finish();
		} else {
			if (LollipopFileUtils.isAndroid10()) {
				finish();
				try {
					moveTaskToBack(true);
				} catch (Exception e) {
					LogUtil.e(e);
				}
				CommonUtil.systemExit(StartPageActivity.this);
			} else {
				boolean r = CommonUtil.systemExit(StartPageActivity.this);
				boolean iskillTask = r;
				if (!iskillTask) {
					finish();
				}
			}
		}
	}

	/**
	 * Called from onStop and after write access is granted; any failure while dismissing is
	 * logged.
	 */
	private void dismissHintPopup() {
		try {
			if (hintPopup != null && hintPopup.isShowing()) {
				hintPopup.dismiss();
				hintPopup = null;
			}
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}

	/**
	 * PermissionBaseActivity hook; this activity always reports page 0.
	 */
	@Override
	public int getDefaultPage() {
		return 0;
	}

	/**
	 * Listens for USB state, attach and detach broadcasts. An attach on a live activity marks USB
	 * as mounted, drops the cached external storage list and shows an info crouton once until the
	 * next detach. A detach clears the flag and the cache.
	 */
	private void registerUsbReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.hardware.usb.action.USB_STATE");
		filter.addAction("android.hardware.usb.action.USB_DEVICE_DETACHED");
		filter.addAction("android.hardware.usb.action.USB_DEVICE_ATTACHED");
		usbReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (action.equals("android.hardware.usb.action.USB_STATE")) {
					BaseBundle extra = intent.getExtras();
					if (null != extra) {
						extra.getBoolean("connected");
					}
				} else if (action.equals("android.hardware.usb.action.USB_DEVICE_ATTACHED")) {
					if (!isFinishing()) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// The finishing check is repeated inside the runnable because the
								// activity may finish between posting and running.
								if (!isFinishing()) {
									try {
										if (!usbMounted.get()) {
											usbMounted.set(true);
											externalStorageFiles = null;
											Crouton.cancelAllCroutons();
											Crouton.makeText(StartPageActivity.this, getString(R.string.msg_usb_storage_is_connected), Style.INFO).show();
										}
									} catch (Exception e) {
										LogUtil.e(e);
									}
								}
							}
						});
					}
				} else if (action.equals("android.hardware.usb.action.USB_DEVICE_DETACHED")) {
					usbMounted.set(false);
					externalStorageFiles = null;
				}
			}
		};
		registerReceiver(usbReceiver, filter);
	}

	/**
	 * Starts a StorageInfoTask for the dropdown button unless one is still pending or running and
	 * not cancelled, so repeated taps during a load are ignored. The fab shows an indeterminate
	 * spinner until the task ends or is cancelled.
	 */
	private void refreshStorage() {
		if (null != storageTask && storageTask.getStatus() != AsyncTask.Status.FINISHED && !storageTask.isCancelled()) {
			return;
		}

		dropdownFab.setIndeterminate(true);
		StorageInfoTask task = new StorageInfoTask();
		storageTask = task;
		task.startTask(new Void[] { null });
	}

	/**
	 * Builds the storage list for the dropdown dialog: the primary storage first, then each other
	 * external storage, then the readable OTG storages followed by one entry that opens the OTG
	 * drive dialog. Each entry carries a capacity text. On completion the file lists are published
	 * to externalStorageFiles and otherStorageFiles, and onStorageListReady shows the dialog.
	 */
	private class StorageInfoTask extends CommonTask<Void, Void, Void> {

		Vector extFiles = new Vector();
		Vector otgFiles = new Vector();

		List items = new ArrayList();

		/**
		 * A cancelled AsyncTask gets onCancelled instead of onPostExecute, so the spinner has to
		 * be stopped here.
		 */
		@Override
		protected void onCancelled() {
			super.onCancelled();
			try {
				dropdownFab.setIndeterminate(false);
			} catch (Exception e) {
				LogUtil.e(e);
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (isCancelled()) {
				return null;
			}
			try {
				String exStorPath = Environment.getExternalStorageDirectory().getAbsolutePath();

				// The storage refresh and the copies of AppSettings.storageDirs and
				// otgStorages are taken under the StorageUtil class lock, so both copies come from
				// the same refresh.
				synchronized (StorageUtil.class) {
					StorageUtil.refreshStorages();
					ArrayList<File> tfileList = new ArrayList<File>(AppSettings.storageDirs);
					for (File f : tfileList) {
						// The primary storage is skipped here because it is added separately as
						// the INNER_STORAGE entry.
						if (!exStorPath.equals(f.getAbsolutePath())) {
							extFiles.add(f);
						}
					}

					otgFiles.addAll(new ArrayList(AppSettings.usbPaths));
				}

				if (isCancelled()) {
					return null;
				}

				// Two-decimal percentage format: 75 becomes 75.00 and 3.456 becomes 3.46.
				NumberFormat formatter = new DecimalFormat("##0.00");
				File stor = Environment.getExternalStorageDirectory();
				String capacityStr = "";
				long total = -1;
				long avail = -1;
				long used = -1;
				double rate = -1;
				total = StorageUtil.getPrimaryTotalSize();
				avail = StorageUtil.getPrimaryAvailableSize();
				// Example: a total of 64 GB with 16 GB available gives 48 GB used and rate 75.0,
				// so capacityStr becomes (48 GB/64 GB) followed by ', <used label>:75.00%'. If
				// only the available size fails, used stays -1, is clamped to 0 below, and no
				// percentage is added.
				if (-1 != total && -1 != avail) {
					used = total - avail;
					rate = (double) used / (double) total * (double) 100;
				}
				if (-1 != total && total >= 0) {
					if (used < 0) {
						used = 0;
					}
					capacityStr = "(" + Formatter.formatFileSize(StartPageActivity.this, used) + "/"
							+ Formatter.formatFileSize(StartPageActivity.this, total) + ")";
					if (rate >= 0) {
						capacityStr += ", " + getString(R.string.used) + ":" + formatter.format(rate);
						capacityStr += "%";
					}
				}
				// The primary entry is always added, with an empty capacity text when its total
				// size is unknown.
				items.add(new StorageEntry(StorageKind.INNER_STORAGE, stor.getName(), stor.getAbsolutePath(), capacityStr));
				// each storage starts from unknown usage values, so a failed size query shows no capacity
				for (File stor2 : (Vector<File>) extFiles) {
					capacityStr = ""; used = -1; rate = -1;
					total = StorageUtil.getTotalSpace(stor2);
					avail = StorageUtil.getFreeSpace(stor2);
					if (total != -1 && avail != -1) {
						used = total - avail;
						rate = (double) used / (double) total * (double) 100;
					}
					if (-1 != total && total >= 0) {
						if (used < 0) {
							used = 0;
						}
						capacityStr = "(" + Formatter.formatFileSize(StartPageActivity.this, used) + "/" + Formatter.formatFileSize(StartPageActivity.this, total) + ")";
						if (rate >= 0) {
							capacityStr += ", " + getString(R.string.used) + ":" + formatter.format(rate);
							capacityStr += "%";
						}
					}
					items.add(new StorageEntry(StorageKind.EXTERNAL_STORAGE, stor2.getName(), stor2.getAbsolutePath(), capacityStr));
				}

				// The popup entry, with empty path and capacity, is appended whenever OTG storages
				// exist, even if none of them was a readable directory.
				if (otgFiles.size() > 0) {
					for (File of : (Vector<File>) otgFiles) {
						// Unreadable or non-directory OTG roots get no entry of their own here but
						// stay in otgFiles, so they still appear in showOtgDrives.
						if (of.isDirectory() && of.canRead()) {
							capacityStr = ""; used = -1; rate = -1;
							total = StorageUtil.getTotalSpace(of);
							avail = StorageUtil.getFreeSpace(of);
							if (total != -1 && avail != -1) {
								used = total - avail;
								rate = (double) used / (double) total * (double) 100;
							}
							if (-1 != total && total >= 0) {
								if (used < 0) {
									used = 0;
								}
								capacityStr = "(" + Formatter.formatFileSize(StartPageActivity.this, used) + "/" + Formatter.formatFileSize(StartPageActivity.this, total) + ")";
								if (rate >= 0) {
									capacityStr += ", " + getString(R.string.used) + ":" + formatter.format(rate);
									capacityStr += "%";
								}
							}
							StorageEntry entry = new StorageEntry(StorageKind.OTG_STORAGE, of.getName(), of.getAbsolutePath(), capacityStr);
							items.add(entry);
						}
					}
					String title = getString(R.string.otg_other_drives);
					StorageEntry entry = new StorageEntry(StorageKind.OTG_STORAGE_POPUP, title, "", "");
					items.add(entry);
				}
			} catch (Exception e) {
				LogUtil.e(e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Also covers an activity that finished while the task was running.
			if (isFinishing() || isCancelled()) {
				return;
			}
			try {
				dropdownFab.setIndeterminate(false);
				externalStorageFiles = extFiles;
				otherStorageFiles = otgFiles;

				if (items.size() > 0) {
					onStorageListReady(items);
				}
			} catch (Exception e) {
				LogUtil.e(e);
			}
		}
	}

	/**
	 * Replaces any earlier storage dialog with a fresh SystemNewDetailDialog. The click listener
	 * is created once and maps the clicked index into storageItems: the OTG popup entry opens
	 * showOtgDrives, and any other entry opens its path in the browser when that path is an
	 * existing directory. Indexes beyond the list are ignored.
	 */
	private void prepareStorageDialog() {
		try {
			if (storageDialog != null) {
				storageDialog.dismiss();
			}
		} catch (Exception e) {
			LogUtil.e(e);
		}

		if (null == storageClickListener) {
			storageClickListener = new ResultCallback<Integer>() {
				@Override
				public void run(final Integer res) {
					if (res != null) {
						try {
							File f = null;
							if (StartPageActivity.this.storageItems != null && StartPageActivity.this.storageItems.size() > res) {
								StorageEntry entry = (StorageEntry) StartPageActivity.this.storageItems.get(res);
								if (entry.kind == StorageKind.OTG_STORAGE_POPUP) {
									// show other otg drives
									showOtgDrives();
									return;
								} else {
									f = new File(entry.path);
								}
							}
							if (null != f && f.exists() && f.isDirectory()) {
								openFolder(f.getAbsolutePath());
							}
						} catch (Exception e) {
							LogUtil.e(e);
						}
					}
				}
			};
		}

		storageDialog = new SystemNewDetailDialog(this, storageClickListener);
		// Window features must be requested before the dialog's content is created, so this call
		// comes right after construction.
		storageDialog.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
	}

	/**
	 * Turns StorageEntry items into dialog rows whose ids are their positions, copies the items
	 * into storageItems in the same order, then shows the dialog. Icons follow the theme; a
	 * failure while loading them leaves the remaining icons null, and those rows show none.
	 */
	public void onStorageListReady(final List items) {
		prepareStorageDialog();

		BitmapDrawable tIconInternal = null;
		BitmapDrawable tIconExternal = null;
		BitmapDrawable tIconOtg = null;
		try {
			int theme = isLightTheme ? 2 : 0;
			tIconOtg = (BitmapDrawable) getResources().getDrawable(DialogHelper.otgStorageIcon(theme));
			tIconInternal = (BitmapDrawable) getResources().getDrawable(DialogHelper.internalStorageIcon(theme));
			tIconExternal = (BitmapDrawable) getResources().getDrawable(DialogHelper.externalStorageIcon(theme));
		} catch (Exception e) {
			LogUtil.e(e);
		}

		List<ContextMenuItem> cList = new ArrayList<ContextMenuItem>();
		for (int i = 0; i < items.size(); i++) {
			StorageEntry entry = (StorageEntry) items.get(i);
			if (entry.kind == StorageKind.INNER_STORAGE) {
				cList.add(new ContextMenuItem(i, entry.name, getString(R.string.internal_sdcard), entry.summary, tIconInternal, null));
			} else if (entry.kind == StorageKind.EXTERNAL_STORAGE) {
				cList.add(new ContextMenuItem(i, entry.name, getString(R.string.external_stroage), entry.summary, tIconExternal, null));
			} else if (entry.kind == StorageKind.OTG_STORAGE) {
				cList.add(new ContextMenuItem(i, entry.name, "OTG", entry.summary, tIconOtg, null));
			} else if (entry.kind == StorageKind.OTG_STORAGE_POPUP) {
				cList.add(new ContextMenuItem(i, entry.name, "", "", tIconOtg, null));
			}
		}

		// storageItems is reused, so the long-lived click listener sees this newest list.
		if (this.storageItems == null) {
			this.storageItems = new ArrayList();
		} else {
			this.storageItems.clear();
		}
		this.storageItems.addAll(items);

		storageDialog.setCallback(storageClickListener);
		storageDialog.setItems(cList);
		storageDialog.setExtra(null);
		storageDialog.scrollToTop();
		storageDialog.show();
	}

	/**
	 * Starts the background task holder with the application instance rather than this activity.
	 */
	public void startBackgroundService() {
		BackgroundTaskHolder.start(ImageViewerApp.getInstance());
	}

	/**
	 * Builds the QuickAction FTP menu used before startup has finished. Action id 1 opens the FTP
	 * client server list and id 2 the FTP server control screen; each dismisses the menu
	 * afterwards.
	 */
	private void initFtpMenu() {
		QuickActionItem ftpClientItem = new QuickActionItem(1, getString(R.string.startpage_ftpclient), getResources().getDrawable(R.drawable.ftp_client));
		QuickActionItem ftpServerItem = new QuickActionItem(2, getString(R.string.startpage_ftpserver), getResources().getDrawable(R.drawable.ftp_server));
		ftpServerItem.setSticky(true);
		ftpClientItem.setSticky(true);

		ftpPopup = new QuickAction(this, 0);
		ftpPopup.addActionItem(ftpClientItem);
		ftpPopup.addActionItem(ftpServerItem);

		ftpPopup.setOnActionItemClickListener(new QuickAction.ItemSelectListener() {
			@Override
			public void onItemSelected(final QuickAction source, final int pos, final int actionId) {
				ftpPopup.getActionItem(pos);

				if (actionId == 1) {
					Intent i = new Intent(StartPageActivity.this, FtpSelectServerActivity.class);
					StartPageActivity.this.startActivity(i);
					ftpPopup.dismiss();
				} else if (actionId == 2) {
					Intent i = new Intent(StartPageActivity.this, FTPServerControlActivity.class);
					StartPageActivity.this.startActivity(i);
					ftpPopup.dismiss();
				}
			}
		});

		ftpPopup.setOnDismissListener(new QuickAction.DismissListener() {
			@Override
			public void onDismiss() {
			}
		});
	}

	/**
	 * ListPopupWindow variant used once initDone is set: row 0 opens the client list and row 1 the
	 * server control screen. The width is 70% of the screen on first use, so a 1080 px screen
	 * gives 756 px, and it is cached in ftpPopupWidth.
	 */
	private void showFtpPopup(View anchorView) {
		List ftpItems = new ArrayList();
		ftpItems.add(getString(R.string.startpage_ftpclient));
		ftpItems.add(getString(R.string.startpage_ftpserver));
		final ArrayAdapter listAdapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1,
				ftpItems);
		int popupWidth = (ftpPopupWidth != 0) ? ftpPopupWidth : (int) (ScreenUtil.getScreenWidth(this) * 0.7);

		final ListPopupWindow listPopup = new ListPopupWindow(this);
		listPopup.setAdapter(listAdapter);
		listPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		listPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		listPopup.setAnchorView(anchorView);
		listPopup.setModal(true);

		try {
			// The shared popupBackground replaces the default only when the default is a
			// GradientDrawable; any failure keeps the default.
			if (listPopup.getBackground() instanceof GradientDrawable) {
				if (null == popupBackground) {
					popupBackground = UIControlUtil.getPopupBackgroundDrawable(this, listPopup.getBackground());
				}
				if (null != popupBackground) {
					listPopup.setBackgroundDrawable(popupBackground);
				}
			}
		} catch (Exception e) {
			LogUtil.e(e);
		}

		if (popupWidth > 0) {
			ftpPopupWidth = popupWidth;
			listPopup.setContentWidth(popupWidth);
		}

		listPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView adapterView, final View view, int position, long id) {
				if (position == 0) {
					Intent i = new Intent(StartPageActivity.this, FtpSelectServerActivity.class);
					StartPageActivity.this.startActivity(i);
				} else if (position == 1) {
					Intent i = new Intent(StartPageActivity.this, FTPServerControlActivity.class);
					StartPageActivity.this.startActivity(i);
				}
				listPopup.dismiss();
			}
		});
		listPopup.show();
	}

	/**
	 * Builds the QuickAction favorites menu once and caches it in favoritePopup; onResume drops
	 * the cache, so the next open reloads the favorites. Fixed entries of type -1 and -2 become
	 * photo (type 1) and music (type 2) items, custom folders become type 3, and a final edit item
	 * of type 5 opens FavoriteActivity. The caller shows the menu after this returns.
	 */
	private void showFavoritesMenu() {
		if (null == favoritePopup) {
			FavoriteRepository rep = new FavoriteRepository(ImageViewerApp.appContext);
			final Vector records = rep.load(0, 0); // load all.

			// If the activity finished during loading or preparation, building stops and
			// favoritePopup stays null, so the caller shows nothing.
			if (isFinishing()) {
				return;
			}
			FavoriteActivity.prepareFavorites(records);

			if (isFinishing()) {
				return;
			}

			favoritePopup = new QuickAction(this, 1);
			QuickActionItem item;
			FavoriteEntry entry;
			for (int i = 0; i < records.size(); i++) {
				entry = (FavoriteEntry) records.get(i);
				if (entry.type < 0) { // fixed folders
					if (entry.type == -1) {
						item = new QuickActionItem(i, getString(R.string.photo), getResources().getDrawable(R.drawable.fav_photo));
						item.setType(1);
					} else if (entry.type == -2) {
						item = new QuickActionItem(i, getString(R.string.search_type_music), getResources().getDrawable(R.drawable.fav_music));
						item.setType(2);
					} else {
						item = null;
					}
				} else { // custom folders
					item = new QuickActionItem(i, entry.title, getResources().getDrawable(R.drawable.fav_folder));
					item.setType(3);
				}

				item.setSticky(true);
				item.setPath(entry.path);
				favoritePopup.addActionItem(item);
			}
			// records is needed only for building; the items keep their own title, path and type.
			records.clear();

			// edit menu
			QuickActionItem editItem = new QuickActionItem(-1, "[ " + getString(R.string.edit) + " ]     ", getResources().getDrawable(R.drawable.fav_edit));
			editItem.setSticky(true);
			editItem.setPath("");
			editItem.setType(5);
			favoritePopup.addActionItem(editItem);

			favoritePopup.setOnActionItemClickListener(new QuickAction.ItemSelectListener() {
				@Override
				public void onItemSelected(final QuickAction source, final int pos, final int actionId) {
					QuickActionItem actionItem = favoritePopup.getActionItem(pos);
					int type = actionItem.getType();
					if (type == 5) { // edit style
						Intent i = new Intent(StartPageActivity.this, FavoriteActivity.class);
						StartPageActivity.this.startActivity(i);
					} else { // select style
						String path = actionItem.getPath();

						if (!TextUtils.isEmpty(path)) {
							File f = new File(path);
							if (f.exists() && f.isDirectory()) {
								// show directory
								Intent intent = new Intent(StartPageActivity.this, ScrollMain.class);
								String externalRoot = Environment.getExternalStorageDirectory().getAbsolutePath();

								// Photo, music and type 4 items use the folder itself as the
								// browser root. Custom folders get the root of the storage that
								// holds them, or '/' when neither the primary nor the secondary
								// storage holds them.
								switch (type) {

								case 1: // photo
								case 2: // music
									intent.putExtra("browserroot", f.getAbsolutePath());
									break;
								case 4: // category filter
									intent.putExtra("browserroot", f.getAbsolutePath());
									break;
								default:
									if (StorageUtil.isOnPrimaryStorage(f)) {
										intent.putExtra("browserroot", externalRoot);
									} else if (StorageUtil.isOnSecondaryStorage(f)) {
										intent.putExtra("browserroot", StorageUtil.getSecondaryStorageRoot());
									} else {
										intent.putExtra("browserroot", "/");
									}
									break;
								}
								intent.putExtra("startpath", f.getAbsolutePath());
								StartPageActivity.this.startActivity(intent);
							} else {
								String msg = String.format(getString(R.string.msg_noexist_folder), actionItem.getTitle());
								ToastUtil.show(StartPageActivity.this, msg, Toast.LENGTH_SHORT);
							}
						}
					}
					favoritePopup.dismiss();
				}
			});
		}
	}

	/**
	 * ListPopupWindow favorites view used once initDone is set. An edit entry of type -3 with no
	 * path is appended to records, so a row position indexes records directly. Rows with a path
	 * open that folder, with the photo row going through chooseDcimFolder first, and the edit row
	 * opens FavoriteActivity.
	 */
	private void showFavoritesPopup(final View anchorView) {
		final ArrayList<PopupItem> list = new ArrayList();
		FavoriteRepository rep = new FavoriteRepository(ImageViewerApp.appContext);
		final Vector records = rep.load(0, 0); // load all.
		if (isFinishing()) {
			return;
		}
		FavoriteActivity.prepareFavorites(records);
		if (!ActivityUtil.isAlive(this)) {
			return;
		}

		records.add(new FavoriteEntry(-3, getString(R.string.edit), null));

		// The two loops differ only in the icon set, black or white, chosen by the theme.
		if (isLightTheme) {
			for (FavoriteEntry entry : (Vector<FavoriteEntry>) records) {
				if (entry.type == -1) {
					list.add(new PopupItem(entry.title, R.drawable.tool_image_black));
				} else if (entry.type == -2) {
					list.add(new PopupItem(entry.title, R.drawable.tool_music_black));
				} else if (entry.type == -3) {
					list.add(new PopupItem(entry.title, R.drawable.tool_setting_black));
				} else {
					list.add(new PopupItem(entry.title, R.drawable.tool_folder_black));
				}
			}
		} else {
			for (FavoriteEntry entry : (Vector<FavoriteEntry>) records) {
				if (entry.type == -1) {
					list.add(new PopupItem(entry.title, R.drawable.tool_image_white));
				} else if (entry.type == -2) {
					list.add(new PopupItem(entry.title, R.drawable.tool_music_white));
				} else if (entry.type == -3) {
					list.add(new PopupItem(entry.title, R.drawable.tool_setting_white));
				} else {
					list.add(new PopupItem(entry.title, R.drawable.tool_folder_white));
				}
			}
		}
		ListPopupTextIconAdapter listPopupAdapter = new ListPopupTextIconAdapter(this, list);
		int popupWidth = (favoritePopupWidth != 0) ? favoritePopupWidth : (int) (ScreenUtil.getScreenWidth(this) * 0.7);

		final ListPopupWindow listPopup = new ListPopupWindow(this);
		listPopup.setAdapter(listPopupAdapter);
		listPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		listPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		listPopup.setAnchorView(anchorView);
		listPopup.setModal(true);

		try {
			if (listPopup.getBackground() instanceof GradientDrawable) {
				if (null == popupBackground) {
					popupBackground = UIControlUtil.getPopupBackgroundDrawable(this, listPopup.getBackground());
				}
				if (null != popupBackground) {
					listPopup.setBackgroundDrawable(popupBackground);
				}
			}
		} catch (Exception e) {
			LogUtil.e(e);
		}

		if (popupWidth > 0) {
			favoritePopupWidth = popupWidth;
			listPopup.setContentWidth(popupWidth);
		}

		listPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView adapterView, final View view, int position, long id) {
				File f = null;
				if (position >= 0 && position < records.size()) {
					FavoriteEntry entry = (FavoriteEntry) records.get(position);
					if (StringUtils.isNotNull(entry.path)) {
						f = new File(entry.path);
						if (f.exists() && f.isDirectory()) {
							// show directory
							Intent intent = new Intent(StartPageActivity.this, ScrollMain.class);
							String externalRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
							// For the photo row, a null result means the DCIM choice dialog is now
							// showing and its callback will open the folder, so the popup just
							// closes.
							if (entry.type == -1) {
								// photo
								f = chooseDcimFolder(f, new FileCaptureCallback<String>() {
									@Override
									public void onResult(String res) {
										Intent intent = new Intent(StartPageActivity.this, ScrollMain.class);
										intent.putExtra("browserroot", res);
										intent.putExtra("startpath", res);
										StartPageActivity.this.startActivity(intent);
									}
								});
								if (null == f) {
									listPopup.dismiss();
									return;
								}
								intent.putExtra("browserroot", f.getAbsolutePath());
							} else if (entry.type == -2) { // music
								intent.putExtra("browserroot", f.getAbsolutePath());
							} else if (StorageUtil.isOnPrimaryStorage(new File(entry.path))) {
								intent.putExtra("browserroot", externalRoot);
							} else if (StorageUtil.isOnSecondaryStorage(new File(entry.path))) {
								intent.putExtra("browserroot", StorageUtil.getSecondaryStorageRoot());
							} else {
								intent.putExtra("browserroot", "/");
							}
							intent.putExtra("startpath", f.getAbsolutePath());
							StartPageActivity.this.startActivity(intent);
						} else {
							String msg = String.format(getString(R.string.msg_noexist_folder), entry.title);
							ToastUtil.show(StartPageActivity.this, msg, Toast.LENGTH_SHORT);
						}
					} else if (entry.type == -3) {
						Intent intent = new Intent(StartPageActivity.this, FavoriteActivity.class);
						StartPageActivity.this.startActivity(intent);
					}
				}
				listPopup.dismiss();
			}
		});
		// Showing is skipped if the activity died while favorites were loading, and a failing show
		// is logged.
		if (ActivityUtil.isAlive(this)) {
			try {
				listPopup.show();
			} catch (Exception e) {
				LogUtil.e(e);
			}
		}
	}

	/**
	 * Loads the feature items asynchronously and shows them as a QuickAction menu under
	 * funItemLayout, with an edit item (id 100) appended. The orientation at build time is stored
	 * as funItemLayout's tag, so handleViewClick can rebuild the menu after a rotation. Selecting
	 * an item launches it and releases the menu, so the next click loads it again.
	 */
	private void showFunMenu() {
		if (null != popupLoader && popupLoader.isLoading()) {
			return;
		}
		popupLoader = new AsyncMenuLoader(this);
		popupLoader.load(new FileCaptureCallback<List>() {
			@Override
			public void onResult(final List items) {
				try {
					if (isFinishing()) {
						return;
					}

					int orientation;
					try {
						orientation = getResources().getConfiguration().orientation;
					} catch (Exception e) {
						LogUtil.e(e);
						orientation = Configuration.ORIENTATION_PORTRAIT;
					}
					funItemLayout.setTag(orientation);

					funItemPopup = new QuickAction(StartPageActivity.this, 1);
					for (QuickActionItem bf : (List<QuickActionItem>) items) {
						funItemPopup.addActionItem(bf);
					}

					QuickActionItem item = new QuickActionItem(100, getString(R.string.menu_item_edit), getResources().getDrawable(R.drawable.tools_setting_48));
					funItemPopup.addActionItem(item);

					funItemPopup.setOnActionItemClickListener(new QuickAction.ItemSelectListener() {
						@Override
						public void onItemSelected(final QuickAction source, final int pos, final int actionId) {
							launchFeature(actionId);

							if (funItemPopup != null) {
								funItemPopup.release();
								funItemPopup = null;
							}
						}
					});

					funItemPopup.setOnDismissListener(new QuickAction.DismissListener() {
						@Override
						public void onDismiss() {
						}
					});
					funItemPopup.show(funItemLayout);
				} catch (Exception e) {
					LogUtil.e(e);
				} finally {
					// The loaded list is cleared in every case, since the menu has already been
					// filled from it.
					if (null != items) {
						items.clear();
					}
				}
			}

		});
	}

	/**
	 * List popup variant of showFunMenu, used once initDone is set. The edit item is appended to
	 * the loaded list itself, so popup row positions match list indexes and a click launches that
	 * item's action id. A few action ids get specific icons; all others pass 0.
	 */
	private void showFunPopup(final View anchorView) {
		if (null != popupLoader && popupLoader.isLoading()) {
			return;
		}
		popupLoader = new AsyncMenuLoader(this);
		popupLoader.load(new FileCaptureCallback<List>() {
			@Override
			public void onResult(final List items) {
				try {
					if (isFinishing()) {
						return;
					}
					items.add(new QuickActionItem(100, getString(R.string.menu_item_edit), getResources().getDrawable(R.drawable.tools_setting_48)));

					List listPopupItems = new ArrayList();

					for (QuickActionItem bf : (List<QuickActionItem>) items) {
						// Icons are matched by action id, so renumbered features lose their icon
						// here.
						if (bf.getActionId() == 11) {
							listPopupItems.add(new PopupItem(bf.getTitle(), R.drawable.tool_calendar_white));
						} else if (bf.getActionId() == 100) {
							listPopupItems.add(new PopupItem(bf.getTitle(), R.drawable.tool_setting_white));
						} else if (bf.getActionId() == 20) {
							listPopupItems.add(new PopupItem(bf.getTitle(), R.drawable.tool_text_white));
						} else if (bf.getActionId() == 24) {
							listPopupItems.add(new PopupItem(bf.getTitle(), R.drawable.tool_spray_white));
						} else if (bf.getActionId() == 23) {
							listPopupItems.add(new PopupItem(bf.getTitle(), R.drawable.tool_spoiler_white));
						} else {
							listPopupItems.add(new PopupItem(bf.getTitle(), 0));
						}
					}

					ListPopupTextIconAdapter listPopupAdapter = new ListPopupTextIconAdapter(StartPageActivity.this, listPopupItems);
					int popupWidth = (funPopupWidth != 0) ? funPopupWidth : (int) (ScreenUtil.getScreenWidth(StartPageActivity.this) * 0.7);
					final ListPopupWindow listPopup = new ListPopupWindow(StartPageActivity.this);
					listPopup.setAdapter(listPopupAdapter);
					listPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
					listPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
					listPopup.setAnchorView(anchorView);
					listPopup.setModal(true);

					if (popupWidth > 0) {
						funPopupWidth = popupWidth;
						listPopup.setContentWidth(popupWidth);
					}

					listPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView adapterView, final View view, int position, long id) {

							if (position >= 0 && position < items.size()) {
								launchFeature(((QuickActionItem) items.get(position)).getActionId());
								// items is cleared after a launch, so a later click on this same
								// popup finds no item and only dismisses it.
								items.clear();
							}
							listPopup.dismiss();
						}
					});
					listPopup.show();
				} catch (Exception e) {
					LogUtil.e(e);
					if (null != items) {
						items.clear();
					}
				}
			}
		});
	}

	/**
	 * All click listeners in this activity point here; ClickUtil.processClick decides whether the
	 * click goes on to handleViewClick.
	 */
	@Override
	public void onClick(View v) {
		ClickUtil.processClick(v, view -> {
			handleViewClick(v.getId(), v);
		});
	}

	/**
	 * Dispatches by view id, and is public so other code can trigger the same actions. For the
	 * favorites, FTP and feature buttons, initDone picks the popup style: ListPopupWindow variants
	 * once StartupTask has run, QuickAction menus before that.
	 */
	public void handleViewClick(int viewId, View v) {
		switch (viewId) {
			case R.id.drawerEditBtn:
				launchFeature(100);
				break;
			case R.id.drawerCloseBtn:
				exitApp();
				break;
			case R.id.app_layout:
				Intent intent = new Intent(StartPageActivity.this, ApplicationManager.class);
				startActivity(intent);
				break;
			case R.id.sdcard_layout:
				openSdcardRoot();
				break;
			case R.id.system_tv: {
				// The system button browses the whole file system, with '/' as both root and start
				// path.
				intent = new Intent(this, ScrollMain.class);
				String browserRoot = "/";
				intent.putExtra("browserroot", browserRoot);
				intent.putExtra("startpath", browserRoot);
				startActivity(intent);
			}
				break;

			case R.id.favoriate_tv:
				if (initDone) {
					showFavoritesPopup(v);
				} else {
					showFavoritesMenu();
					if (null != favoritePopup) {
						favoritePopup.show(favoriteView);
					}
				}
				break;
			case R.id.ftpserver_tv:
				if (initDone) {
					showFtpPopup(v);
				} else {
					if (null == ftpPopup) {
						initFtpMenu();
					}
					ftpPopup.show(v);
				}
				break;
			case R.id.jalbang_iv:
				intent = new Intent(this, JalbangWebViewActivity.class);
				startActivity(intent);
				break;
			case R.id.download_tv:
				// Requires mounted external storage; otherwise only a toast is shown.
				if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
					ToastUtil.show(StartPageActivity.this, R.string.error_sdcard, Toast.LENGTH_SHORT);
					return;
				}
				// The Downloads path is resolved in stages: FileUtil's public-directory lookup
				// first, then an existing 'download', 'Download' or 'DOWNLOAD' folder under the
				// storage root, and finally the standard DIRECTORY_DOWNLOADS name even if that
				// folder is absent.
				String downloadPath = FileUtil.getExternalStoragePublicDirectoryEx(Environment.DIRECTORY_DOWNLOADS, "");
				if (TextUtils.isEmpty(downloadPath)) {
					final String[] downloadNames = new String[] { "download", "Download", "DOWNLOAD" };
					for (int i = 0; i < downloadNames.length; i++) {
						downloadPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + downloadNames[i];
						File tf = new File(downloadPath);
						if (tf.exists() && tf.isDirectory()) {
							break;
						} else {
							downloadPath = null;
						}
					}
				}
				if (TextUtils.isEmpty(downloadPath)) {
					downloadPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + Environment.DIRECTORY_DOWNLOADS;
				}

				File downloadfolder = new File(downloadPath);
				File targetFolder = chooseDownloadFolder(downloadfolder, new FileCaptureCallback<String>() {
					@Override
					public void onResult(String res) {
						Intent intent = new Intent(StartPageActivity.this, ScrollMain.class);
						intent.putExtra("browserroot", res);
						intent.putExtra("startpath", res);
						StartPageActivity.this.startActivity(intent);
					}
				});
				if (null == targetFolder) {
					// the folder is opened from the chooser dialog
					return;
				}
				// A folder that does not exist is reported by path in a toast instead of being
				// opened.
				if (!targetFolder.exists()) {
					ToastUtil.show(StartPageActivity.this,
							String.format(getString(R.string.msg_noexist_folder), targetFolder.getAbsolutePath()),
							Toast.LENGTH_SHORT);
					return;
				}
				intent = new Intent(this, ScrollMain.class);
				intent.putExtra("browserroot", targetFolder.getAbsolutePath());
				intent.putExtra("startpath", targetFolder.getAbsolutePath());
				startActivity(intent);
				break;
			case R.id.about_tv:
				Util.showAppInfoMessageBox(this);
				break;
			case R.id.systeminfo_tv: {
				intent = new Intent(this, SystemInfoAct.class);
				startActivity(intent);
			}
				break;
			case R.id.httpserver_tv:
				intent = new Intent(StartPageActivity.this, HttpServerActivity.class);
				startActivity(intent);
				break;

			case R.id.processmgr_tv:
				intent = new Intent(StartPageActivity.this, ProcessManager.class);
				startActivity(intent);
				break;
			case R.id.sdcarduse_tv:
				intent = new Intent(StartPageActivity.this, SDCardStatusActivity.class);
				startActivity(intent);
				break;
			case R.id.funItem_Layout:
				// When the layout has a drawer, the feature button only opens it; the popups below
				// serve layouts without one.
				if (null != drawerLayout) {
					drawerLayout.openDrawer(Gravity.LEFT);
					return;
				}

				// A cached menu built in another orientation is released so it can be rebuilt,
				// because funItemLayout's tag holds the orientation at build time; a menu built in
				// portrait and clicked in landscape is therefore reloaded.
				if (funItemPopup != null) {
					int orientation = Configuration.ORIENTATION_PORTRAIT;
					try {
						orientation = getResources().getConfiguration().orientation;
						Object tag = funItemLayout.getTag();
						if (tag != null && tag instanceof Integer) {
							if ((Integer) tag != orientation) {
								funItemPopup.release();
								funItemPopup = null;
							}
						}
					} catch (Exception e) {
						LogUtil.e(e);
					}

					if (funItemPopup != null) {
						funItemPopup.show(v);
						funItemLayout.setTag(orientation);
					}
				}
				// With no cached menu, or one that was just released, a fresh asynchronous load
				// starts.
				if (funItemPopup == null) {
					if (initDone) {
						showFunPopup(v);
					} else {
						showFunMenu();
					}
				}
				break;
			case R.id.defaultapp_tv:
				startActivity(new Intent(this, DefaultAppTabActivity.class));
				break;
			case R.id.dropdownIv:
				refreshStorage();
				break;

			case R.id.rootexplorer_tv: {
				// The root-only notice comes first unless it was suppressed; openRootExplorer runs
				// only after the user confirms it.
				if (!AppSettings.getInstance().rootBrowserMsgChecked) {
					final boolean[] checkRet = { false };
					CheckBoxDialog.showCheckBoxDialog(StartPageActivity.this,
							getString(R.string.notice_caption), getString(R.string.msg_root_user_only),
							getString(R.string.noMoreSee_cb), checkRet, true,
							new ResultCallback<Boolean>() {
								@Override
								public void run(Boolean res) {
									if (null != res && res) {
										if (checkRet[0]) {
											AppSettings.getInstance().rootBrowserMsgChecked = true;
											PrefUtil.putBoolean(StartPageActivity.this,
													"pref_checked_msg_root_browser", true);
										}
										openRootExplorer();
									}
								}
							});
				} else {
					openRootExplorer();
				}
			}
				break;
			case R.id.recyclebin_tv:
				intent = new Intent(this, RecycleBinActivity.class);
				startActivity(intent);
				break;
			case R.id.hiddenzone_tv: {
				// Without a PIN, the user is told that one is required and then sent to
				// SetupPasswordActivity under request code 200, whose result onActivityResult
				// handles.
				if (PinCodeManager.getInstance().isPinCodeSet()) {
					intent = new Intent(this, HiddenZoneActivity.class);
					startActivity(intent);
				} else {
					DialogHelper.showMessage(this, getString(R.string.hidden_cabinet),
							String.format(getString(R.string.hidden_zone_require_pincode), getString(R.string.hidden_cabinet)),
							new ResultCallback() {
								@Override
								public void run(Object o) {
									if (isFinishing()) {
										return;
									}
									final Intent finalIntent = new Intent(StartPageActivity.this, SetupPasswordActivity.class);
									startActivityForResult(finalIntent, 200);
								}
							});
				}
			}
				break;
			default:
				break;
		}
	}

	/**
	 * Startup work that runs once storage access is available, and again when the grant event
	 * arrives. In the background it prepares StorageUtil and, outside theme 3, computes storage
	 * usage. On the UI thread it then runs initAfterPermission, handles any shortcut intent, fills
	 * the usage bars and reapplies the language.
	 */
	private class StartupTask extends CommonTask<Void, Void, Void> {
		private ProgressDialog progressDialog;
		private StorageUsageTask storageUsageTask;
		private boolean stopped = false;
		private boolean hasError = false;
		private String errorMessage = "";

		public StartupTask() {
		}

		private boolean __isStop() {
			return stopped || isCancelled() || isFinishing();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (__isStop()) {
				return;
			}
			try {
				progressDialog = ProgressDialogX.createProgressDialog(StartPageActivity.this);
				progressDialog.setMessage(getString(R.string.msg_wait_a_moment));
				progressDialog.setIndeterminate(true);
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.setCancelable(false);
				progressDialog.show();
			} catch (Exception e) {
				LogUtil.e(e);
			}
		}

		public void stopTask() {
			if (!stopped) {
				stopped = true;
				cancel(false);
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (__isStop()) {
				return null;
			}

			try {
				StorageUtil.prepare();
				// The usage task's background half is called here on this task's thread and its UI
				// half later in onPostExecute, so startup needs only one background pass.
				if (AppSettings.getInstance().themeType != 3) {
					storageUsageTask = new StorageUsageTask();
					storageUsageTask.doInBackground(new Void[] { null });
				}
			} catch (Exception e) {
				LogUtil.e(e);
				// Only errors that carry a message are reported; the message is shown as a toast
				// after the wait dialog closes.
				if (StringUtils.isNotNull(e.getMessage())) {
					hasError = true;
					errorMessage = e.getMessage();
				}
			}

			// Set even after an error, so the list-style popups become active once startup has
			// run.
			initDone = true;
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			try {
				if (progressDialog != null) {
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				}
			} catch (Exception e) {
				LogUtil.e(e);
			}
			// The dialog is dismissed before the stop check, so a cancelled startup does not leave
			// it behind.
			if (__isStop()) {
				return;
			}

			if (hasError && StringUtils.isNotNull(errorMessage)) {
				ToastUtil.show(StartPageActivity.this, errorMessage, Toast.LENGTH_LONG);
			}
			try {
				initAfterPermission();
				handleShortcut(getIntent());
				if (storageUsageTask != null) {
					storageUsageTask.onPostExecute(null);
				}
				Util.changeLanguage(StartPageActivity.this);
			} catch (Exception e) {
				LogUtil.e(e);
			}
		}
	}

	/**
	 * Request 1 is the browser opened in start mode 1, and its return always finishes the start
	 * page. Request 2 reloads the drawer after a successful menu edit. Request 200 with a saved
	 * PIN offers to mail the new PIN to the user.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1) {
			finish();
			return;
		}
		if (requestCode == 2 && resultCode == RESULT_OK) {
			if (!isFinishing() && drawerLayout != null) {
				loadDrawerItems();
			}
		} else if (requestCode == 200 && RESULT_OK == resultCode && data != null
				&& StringUtils.isNotNull(data.getStringExtra("save_pin_code"))) {
			final String pinCode = data.getStringExtra("save_pin_code");
			DialogHelper.showMessage(this, getString(R.string.hidden_cabinet), getString(R.string.hidden_zone_pincode_send_to_youremail),
					new ResultCallback() {
						@Override
						public void run(Object o) {
							if (!isFinishing()) {
								// let the user mail the new pin code to himself
								Intent mailIntent = new Intent(Intent.ACTION_SENDTO);
								// ACTION_SENDTO with a bare mailto: URI targets mail apps, and the
								// intent is started only if some activity resolves it.
								mailIntent.setData(Uri.parse("mailto:"));
								mailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.hidden_zone_pincode_email_title));
								mailIntent.putExtra(Intent.EXTRA_TEXT, "PinCode: " + pinCode);
								mailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
								if (mailIntent.resolveActivity(getPackageManager()) != null) {
									startActivity(mailIntent);
								}
							}
						}
					});
		}
	}

	/**
	 * Back is consumed in stages: first the showcase, when its check passes (the field is then
	 * cleared), then the recent page, then an open drawer. Only when none of them takes it does
	 * the default handling run, followed by exitApp.
	 */
	@Override
	public void onBackPressed() {
		if (showcaseView != null && showcaseView.isShowing()) {
			showcaseView.hide();
			showcaseView = null;
			return;
		}
		if (recentPage != null && recentPage.handleBack()) {
			return;
		}
		if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
			drawerLayout.closeDrawers();
			return;
		}
		try {
			super.onBackPressed();
		} catch (Exception e) {
			LogUtil.e(e);
		}
		exitApp();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A theme must be set before super.onCreate for the window and views to use it. Theme 1
		// picks the black style, themes 2 and 3 the light style, and any other value keeps the
		// manifest theme.
		int theme = AppSettings.getInstance().themeType;
		if (theme == 1) {
			setTheme(R.style.AppCompat_NoActionBar_Black900);
		} else if (theme == 2 || theme == 3) {
			setTheme(R.style.Theme_AppCompat_Light_NoActionBar_Dark);
		}

		// Window features must be requested before the content view is set, hence this call before
		// super.onCreate and setContentView.
		this.supportRequestWindowFeature(Window.FEATURE_ACTION_MODE_OVERLAY);
		super.onCreate(savedInstanceState);
		if (ThemeUtil.isUsingLightTheme(this)) {
			isLightTheme = true;
			setContentView(R.layout.start_page_wrapper_light);
		} else {
			setContentView(R.layout.start_page_wrapper);
		}
		isActive = true;
		// Clears any exit request left over from earlier, so onResume does not finish this new
		// instance.
		AppSettings.exitRequested.set(false);
		// Registered here and unregistered in onDestroy; onMessageEvent receives the
		// storage-permission grant through it.
		BusProvider.register(this);

		toolbar = (Toolbar) findViewById(R.id.toolBar);
		toolbar.inflateMenu(R.menu.image_resize_menu);
		setSupportActionBar(toolbar);
		setTitle(R.string.app_name);

		// setup drawerLayout
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		if (drawerLayout != null) {
			drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close) {
				@Override
				public void onDrawerClosed(View drawerView) {
					super.onDrawerClosed(drawerView);
					if (drawerController != null) {
						drawerController.onClosed();
					}
				}

				@Override
				public void onDrawerOpened(View drawerView) {
					super.onDrawerOpened(drawerView);
					// Drawer items load on the first open; later opens just scroll the list back
					// to the top.
					if (drawerAdapter == null) {
						loadDrawerItems();
					} else {
						drawerListView.setSelectionFromTop(0, 0);
					}
				}
			};
			drawerToggle.setDrawerIndicatorEnabled(true);
			drawerLayout.setDrawerListener(drawerToggle);

			getSupportActionBar().setDisplayHomeAsUpEnabled(true);

			drawerListView = (ListView) StartPageActivity.this.findViewById(R.id.drawerListView);
			drawerUpImage = (ImageView) StartPageActivity.this.findViewById(R.id.drawerUpIv);
			drawerEditView = findViewById(R.id.drawerEditBtn);
			drawerCloseView = findViewById(R.id.drawerCloseBtn);
			loadingProgress = (ProgressBar) StartPageActivity.this.findViewById(R.id.loadingProgress);

			drawerListView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView absListView, int scrollState) {
					// When scrolling stops, the up image fades in if the first visible row is past
					// the top, and fades out otherwise.
					int firstVisible = absListView.getFirstVisiblePosition();
					int childCount = absListView.getChildCount();
					switch (scrollState) {
					case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
						if (childCount > 0 && firstVisible > 0) {
							animateFade(drawerUpImage, true);
						} else {
							animateFade(drawerUpImage, false);
						}
						break;
					}
				}

				@Override
				public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				}
			});

			drawerEditView.setOnClickListener(this);
			drawerCloseView.setOnClickListener(this);
		}
		// The controller is created even when the layout has no drawer; DrawerListAdapter relies
		// on it for highlighting.
		drawerController = new DrawerController();
		drawerController.init(this, isLightTheme);

		viewPager = (ViewPager) findViewById(R.id.viewPager);
		unavailableText = getString(R.string.unavailable);

		// Startup waits for storage access. If access is not granted yet, the
		// GrantedWriteExternalStorage event starts StartupTask later instead.
		runWithStoragePermission(new Runnable() {
			@Override
			public void run() {
				// The permission flow may finish after the activity was destroyed, and then
				// nothing starts.
				if (ActivityUtil.isActivityDestroyed(StartPageActivity.this)) {
					return;
				}
				startupTask = new StartupTask();
				startupTask.startTask(new Void[] { null });
			}
		});
	}

	/**
	 * Keeps the menu in optionsMenu for the hardware menu key. On the light theme the overflow
	 * icon is mutated before the black multiply filter, so the shared drawable keeps its original
	 * colors elsewhere. Help is visible only when extra menus are enabled.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.getMenuInflater().inflate(R.menu.startpage_menu, menu);
		optionsMenu = menu;

		try {
			if (isLightTheme) {
				MenuItem menu_setting_submenu = menu.findItem(R.id.menu_setting_submenu);
				Drawable setting_drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.abc_ic_menu_moreoverflow_mtrl_alpha, null);
				if (setting_drawable != null) {
					Drawable drawale = setting_drawable.mutate();
					int color = Color.BLACK;
					drawale.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
					menu_setting_submenu.setIcon(drawale);
				}
			} else {
				MenuItem menu_setting_submenu = menu.findItem(R.id.menu_setting_submenu);
				Drawable setting_drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.abc_ic_menu_moreoverflow_mtrl_alpha, null);
				if (setting_drawable != null) {
					menu_setting_submenu.setIcon(setting_drawable);
				}
			}
			if (AppSettings.getInstance().showExtraMenus) {
				menu.findItem(R.id.menu_help).setVisible(true);
			} else {
				menu.findItem(R.id.menu_help).setVisible(false);
			}
		} catch (Exception e) {
			LogUtil.e(e);
		}

		return true;
	}

	/**
	 * Clears isActive and the bus registration, stops every task that could still touch this
	 * activity, unregisters both receivers and removes pending croutons.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		isActive = false;
		BusProvider.unregister(this);

		if (startupTask != null) {
			startupTask.stopTask();
		}
		if (rootTask != null) {
			rootTask.stopTask();
		}
		if (adTask != null) {
			adTask.stopTask();
		}
		if (storageTask != null) {
			storageTask.cancel(false);
		}
		unregisterUsbReceiver();
		unregisterMediaReceiver();
		try {
			Crouton.cancelAllCroutons();
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}

	/**
	 * The hardware menu key opens the settings submenu after 300 ms instead of the default menu,
	 * and the key is always consumed, even before the options menu exists.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_MENU:
				try {
					if (optionsMenu != null) {
						scrollView.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (!isFinishing()) {
									try {
										optionsMenu.performIdentifierAction(R.id.menu_setting_submenu, 0);
									} catch (Exception e) {
										LogUtil.e(e);
									}
								}
							}
						}, 300);
					}
				} catch (Exception e) {
					LogUtil.e(e);
				}
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Delivered on the main thread. A write-storage grant removes the hint banner and starts a
	 * fresh StartupTask; consumed events and events arriving after destruction are ignored.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(BusProvider.MessageEvent event) {
		if (event != null && !event.isConsumed() && !ActivityUtil.isActivityDestroyed(this)) {
			switch (event.mTag) {
			case GrantedWriteExternalStorage:
				dismissHintPopup();
				startupTask = new StartupTask();
				startupTask.startTask(new Void[] { null });
				break;
			default:
				break;
			}
		}
	}

	/**
	 * The drawer toggle gets the first chance at the home button, and every item, known or not, is
	 * reported as handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		switch (item.getItemId()) {
		case R.id.menu_search:
			Intent searchIntent = new Intent(this, MediaFileListActivity.class);
			searchIntent.putExtra("go_search_page", true);
			startActivity(searchIntent);
			break;
		case R.id.info:
			Util.showAppInfoMessageBox(this);
			break;
		case R.id.menu_help: {
			Intent intent = new Intent(this, HelpActivity.class);
			startActivity(intent);
		}
			break;
		case R.id.preference:
			Intent preferenceIntent = new Intent(this, AllPreferences.class);
			this.startActivity(preferenceIntent);
			break;
		case R.id.update:
			Util.goMarketForThisApp(this);
			break;
		}
		return true;
	}

	/**
	 * Stops an in-progress usage refresh so it ends without updating the bars; onResume starts a
	 * new one.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (usageTask != null) {
			usageTask.stopTask();
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// Sync the toggle state after onRestoreInstanceState has occurred.
		if (drawerToggle != null)
			drawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Util.changeLanguage(this);
	}

	/**
	 * If super.onResume throws, the error is logged and super.onRestart is tried. A pending exit
	 * request finishes the activity. Otherwise, once initialized, storage usage is refreshed at
	 * most once a second, the language is reapplied and the cached favorites menu is dropped so it
	 * reloads next time.
	 */
	@Override
	protected void onResume() {
		try {
			super.onResume();
		} catch (Exception e) {
			LogUtil.e(e);
			try {
				super.onRestart();
			} catch (Exception e2) {
				LogUtil.e(e2);
			}
		}

		if (AppSettings.exitRequested.get()) {
			finish();
			return;
		}
		if (initialized.get()) {
			refreshStorageUsage();
			Util.changeLanguage(this);
			if (favoritePopup != null) {
				try {
					favoritePopup.dismiss();
					favoritePopup = null;
				} catch (Exception e) {
					LogUtil.e(e);
				}
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		dismissHintPopup();
	}

	/**
	 * Opens the file browser with path as both its root and its start folder; a launch failure is
	 * logged and its message shown as a toast.
	 */
	public void openFolder(String path) {
		try {
			Intent intent = new Intent(this, ScrollMain.class);
			intent.putExtra("browserroot", path);
			intent.putExtra("startpath", path);
			startActivity(intent);
		} catch (Exception e) {
			LogUtil.e(e);
			if (StringUtils.isNotNull(e.getMessage())) {
				ToastUtil.show(this, e.getMessage(), Toast.LENGTH_LONG);
			}
		}
	}

	/**
	 * Snaps the pager back to the home page, then opens the external storage root at most once per
	 * second. For example, a swipe to the right page and a tap 400 ms apart open the browser only
	 * once.
	 */
	private void openSdcardRoot() {
		viewPager.setCurrentItem(0, false);
		if (System.currentTimeMillis() - lastSdcardOpenTime < 1000) {
			return;
		}
		lastSdcardOpenTime = System.currentTimeMillis();
		openFolder(Environment.getExternalStorageDirectory().getAbsolutePath());
	}

	/**
	 * Media mount, unmount, eject and removal broadcasts carry a file: URI, so the filter needs
	 * the file data scheme to match them. Each event refreshes the theme 3 storage panel when one
	 * exists.
	 */
	private void registerMediaReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_EJECT);
		filter.addAction(Intent.ACTION_MEDIA_REMOVED);
		filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
		filter.addDataScheme("file");

		mediaReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, Intent intent) {
				if (!isFinishing() && fxPage != null) {
					fxPage.onResume();
				}
			}
		};
		registerReceiver(mediaReceiver, filter);
	}

	private void unregisterMediaReceiver() {
		if (null != mediaReceiver) {
			try {
				unregisterReceiver(mediaReceiver);
			} catch (Exception e) {
				LogUtil.e(e);
			}
			mediaReceiver = null;
		}
	}

	/**
	 * Creates the two-page adapter. When a swipe settles on page 1, openSdcardRoot opens the
	 * storage root and moves the pager back to page 0, so the right page serves as a swipe target
	 * rather than a place to stay.
	 */
	private void setupPager() {
		pagerAdapter = new StartPagerAdapter(this);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			private int selectedPage = -1;

			@Override
			public void onPageScrollStateChanged(int state) {
				// swiping to the right wing page opens the sdcard root
				if (state == ViewPager.SCROLL_STATE_IDLE) {
					if (selectedPage == 1) {
						openSdcardRoot();
					}
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				selectedPage = position;
			}
		});
	}

	/**
	 * Supplies two pages: page 0 is the home page, whose layout depends on the theme, and page 1
	 * is a narrower right page. Building page 0 sets pageView and wires up the home views, so
	 * refreshStorageUsage and the tutorial depend on that page having been instantiated.
	 */
	private class StartPagerAdapter extends PagerAdapter {

		private LayoutInflater inflater;

		public StartPagerAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public void finishUpdate(View arg0) {
		}

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View arg0) {
		}

		@Override
		public float getPageWidth(int position) {
			// Page 1 takes 80% of the pager width, so part of the home page stays visible beside
			// it.
			if (position > 0) {
				return 0.8f;
			}
			return 1f;
		}

		@Override
		public Object instantiateItem(View container, int position) {
			View v = null;
			if (position == 0) {
				if (isLightTheme) {
					if (AppSettings.getInstance().themeType == 3) {
						v = inflater.inflate(R.layout.start_page_fx, null);
					} else {
						v = inflater.inflate(R.layout.start_page_light, null);
					}
				} else {
					v = inflater.inflate(R.layout.start_page, null);
				}
				pageView = v;

				// Theme 3 hands page 0 to a StartPageStoragePanel; other themes look up the views,
				// bind the clicks and start the usage refresh.
				if (AppSettings.getInstance().themeType == 3) {
					fxPage = new StartPageStoragePanel(StartPageActivity.this);
					fxPage.bindViews(v);
				} else {
					initHomeViews();
					bindClickListeners();
					refreshStorageUsage();
				}

				// The recent-files page is attached only when the layout contains a recentRv view.
				if (null != v.findViewById(R.id.recentRv)) {
					recentPage = new RecentPage(StartPageActivity.this);
					recentPage.bind(v);
				}
			} else if (position == 1) {
				v = inflater.inflate(R.layout.start_page_rightwing, null);
			}
			((ViewPager) container).addView(v, 0);
			return v;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}
	}

	/**
	 * Shows the drawer's loading bar, loads raw data through DrawerDataLoader and turns it into
	 * PopupItems with DrawerItemBuilder, then installs a new adapter whose row clicks call
	 * launchFeature with the item's id. A null result hides the loading bar and leaves the
	 * previous adapter in place.
	 */
	public void loadDrawerItems() {
		loadingProgress.setVisibility(View.VISIBLE);
		DrawerDataLoader dataLoader = new DrawerDataLoader();
		dataLoader.load(this, new FileCaptureCallback<List>() {
			@Override
			public void onResult(List res) {
				loadingProgress.setVisibility(View.GONE);
				if (null != res) {
					List<PopupItem> items = new ArrayList<PopupItem>();
					DrawerItemBuilder builder = new DrawerItemBuilder();
					builder.build(StartPageActivity.this, isLightTheme, res, items);

					drawerAdapter = new DrawerListAdapter(StartPageActivity.this, items);
					drawerListView.setAdapter(drawerAdapter);
					drawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> adapterView, View view, final int pos, long l) {
							if (pos >= 0 && pos < drawerAdapter.getCount()) {
								PopupItem item = (PopupItem) drawerAdapter.getItem(pos);
								launchFeature(item.extra);
							}
						}
					});

					drawerListView.setSelectionFromTop(0, 0);

					drawerUpImage.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * Fades a view over 500 ms. Showing starts from alpha 0 and clears the listener, so a leftover
	 * hide listener cannot set the view to GONE; hiding sets GONE when the fade ends.
	 */
	private void animateFade(final View view, final boolean show) {
		if (show) {
			view.setAlpha(0.0f);
			view.setVisibility(View.VISIBLE);
			view.animate()
					.alpha(1.0f)
					.setDuration(500)
					.setListener(null);
		} else {
			view.animate()
					.alpha(0.0f)
					.setDuration(500)
					.setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							view.setVisibility(View.GONE);
						}
					});
		}
	}

	/**
	 * Runs only when the home page has sdcardText, which is not the case on theme 3. When tutorial
	 * 1 is no longer needed it goes straight to the storage showcase. Otherwise it shows the
	 * tutorial anchored on sdcardText, and completing the tutorial releases the helper and then
	 * shows the showcase.
	 */
	private void showTutorial() {
		if (sdcardText != null) {
			try {
				if (!TutorialHelper.isSupported(this, 1)) {
					showStorageShowcase();
					return;
				}

				if (tutorialHelper == null) {
					tutorialHelper = new TutorialHelper(this, 1);
					tutorialHelper.setOnCompleteListener(new CompletionListener() {
						@Override
						public void onComplete() {
							tutorialHelper.release();
							tutorialHelper = null;
							if (isFinishing()) {
								return;
							}
							showStorageShowcase();
						}
					});
				}
				if (!tutorialHelper.isShowing()) {
					tutorialHelper.show(sdcardText);
				}
			} catch (Exception e) {
				LogUtil.e(e);
			}
		}
	}

	/**
	 * Runs runnable at once when storage access is already held: all-files access on API 30 and
	 * later, the normal storage permission before that. Otherwise it shows the hint banner and
	 * requests the permission after 1.5 s or 1 s. The runnable is not kept, so startup then comes
	 * from the grant event.
	 */
	private void runWithStoragePermission(Runnable runnable) {
		if (Build.VERSION.SDK_INT >= 30) {
			if (hasManageStoragePermission()) {
				runnable.run();
				return;
			}
			showWriteAccessHint();
			ImageViewerApp.getInstance().handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					requestManageStoragePermission();
				}
			}, 1500);
			return;
		}
		if (hasStoragePermission()) {
			runnable.run();
			return;
		}
		// On older versions, a toast before the request warns that clicks may not work while a
		// screen filter is active.
		ToastUtil.show(this, getString(R.string.msg_clicking_not_work_when_using_screenfilter), Toast.LENGTH_LONG);
		showWriteAccessHint();
		ImageViewerApp.getInstance().handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				requestStoragePermission();
			}
		}, 1000);
	}

	// shows a banner below the toolbar asking the user to grant write access
	private void showWriteAccessHint() {
		if (hintPopup == null) {
			// Posting to the toolbar delays building until the toolbar has been laid out, so
			// getHeight returns its real height for the banner offset.
			toolbar.post(new Runnable() {
				@Override
				public void run() {
					try {
						if (!ActivityUtil.isActivityDestroyed(StartPageActivity.this)) {
							TextView hintText = new TextView(StartPageActivity.this);
							hintText.setBackgroundColor(Color.DKGRAY);
							hintText.setTextColor(Color.WHITE);
							hintText.setGravity(Gravity.CENTER);
							hintText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
							hintText.setText(R.string.lollipop_please_write_access_grant);
							hintText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.0f);
							hintText.setTypeface(null, Typeface.BOLD);
							Drawable infoIcon = getResources().getDrawable(R.drawable.ic_info_48);
							int iconHeight = infoIcon.getIntrinsicHeight();
							infoIcon.setBounds(0, 0, infoIcon.getIntrinsicWidth(), iconHeight);
							hintText.setCompoundDrawables(infoIcon, null, null, null);
							int padding = (int) ScreenUtil.convertDpToPixel(StartPageActivity.this, 5.0f);
							hintText.setPadding(padding, padding, padding, padding);
							hintText.setCompoundDrawablePadding(padding);
							hintPopup = new PopupWindow(hintText, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
							hintPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
							// The banner drops below the toolbar by the toolbar's height plus 5
							// dp.
							hintPopup.showAsDropDown(toolbar, 0,
									toolbar.getHeight() + (int) ScreenUtil.convertDpToPixel(5.0f));
							hintPopup.setFocusable(true);
							hintPopup.update();
						}
					} catch (Exception e) {
						LogUtil.e(e);
					}
				}
			});
		}
	}

	/**
	 * Decides on a background thread, behind a cancelable wait dialog, whether the device looks
	 * rooted, then opens the root browser in either case, first showing a toast when no root was
	 * found. Cancelling the dialog stops the task, and nothing opens.
	 */
	private class RootCheckTask extends CommonTask<Void, Void, Void> {
		ProgressDialog progressDialog;
		boolean stopped = false;
		boolean rooted = false;

		private boolean __isStop() {
			return stopped || isCancelled() || isFinishing();
		}

		/**
		 * Builds signed with test keys report 'test-keys' in Build.TAGS.
		 */
		private boolean isTestKeysBuild() {
			String tags = Build.TAGS;
			return tags != null && tags.contains("test-keys");
		}

		private boolean hasSuperuserApk() {
			try {
				return new File("/system/app/Superuser.apk").exists();
			} catch (Exception e) {
				LogUtil.e(e);
			}
			return false;
		}

		/**
		 * Starts su and writes an echo and an exit to it; only an exit value of 0 counts as root.
		 * Any exception, including one from a missing su binary, yields false.
		 */
		private boolean canRunSu() {
			boolean retval = false;
			Process suProcess = null;
			try {
				suProcess = Runtime.getRuntime().exec("su");
				DataOutputStream os = null;
				try {
					os = new DataOutputStream(suProcess.getOutputStream());
					os.writeBytes("echo hello!\n");
					os.writeBytes("exit\n");
					os.flush();

					try {
						suProcess.waitFor();
						if (suProcess.exitValue() == 0) {
							retval = true;
						} else {
							retval = false;
						}
					} catch (InterruptedException e) {
						LogUtil.e(e);
						retval = false;
					}
				} catch (Exception e) {
					LogUtil.e(e);
					retval = false;
				} finally {
					if (null != os) {
						try {
							os.close();
						} catch (Exception e) {
						}
						os = null;
					}
				}
			} catch (Exception e) {
				LogUtil.e(e);
				retval = false;
			} finally {
				// wait for the su process to end, destroying it after about 300 tries
				if (null != suProcess) {
					// exitValue throws IllegalThreadStateException while the process is still
					// running, so each try sleeps 10 ms. After 300 tries, about three seconds, the
					// process is destroyed and the loop ends.
					boolean isExit = false;
					int count = 0;
					while (!isExit) {
						try {
							if (count >= 300) {
								try {
									suProcess.destroy();
								} catch (Exception e) {
									LogUtil.e(e);
								}
								isExit = true;
							}
							count++;
							suProcess.exitValue();
							isExit = true;
						} catch (IllegalThreadStateException e) {
							try {
								Thread.sleep(10);
							} catch (InterruptedException e2) {
							}
						}
					}
				}
			}

			return retval;
		}

		/**
		 * The cheap checks come first, and || short-circuits, so the su process starts only when
		 * both of them fail.
		 */
		private boolean isRooted() {
			return isTestKeysBuild() || hasSuperuserApk() || canRunSu();
		}

		public RootCheckTask() {
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (__isStop()) {
				return;
			}
			progressDialog = ProgressDialogX.createProgressDialog(StartPageActivity.this);
			progressDialog.setMessage(getString(R.string.msg_wait_a_moment));
			progressDialog.setIndeterminate(true);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setCancelable(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					stopTask();
				}
			});
			progressDialog.show();
		}

		public void stopTask() {
			if (!stopped) {
				stopped = true;
				cancel(false);
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (__isStop()) {
				return null;
			}

			rooted = isRooted();

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			try {
				if (null != progressDialog) {
					progressDialog.dismiss();
				}
			} catch (Exception e) {
				LogUtil.e(e);
			}
			if (__isStop()) {
				return;
			}
			if (!rooted) {
				ToastUtil.show(StartPageActivity.this, getString(R.string.msg_not_rooted_device), Toast.LENGTH_SHORT);
			}
			Intent intent = new Intent(StartPageActivity.this, RootFileActGroup.class);
			startActivity(intent);
		}
	}

	/**
	 * The root check runs once per process: rootChecked is set before the first check starts, and
	 * later clicks open the root browser directly.
	 */
	private void openRootExplorer() {
		if (ImageViewerApp.rootChecked.get()) {
			Intent intent = new Intent(this, RootFileActGroup.class);
			startActivity(intent);
		} else {
			ImageViewerApp.rootChecked.set(true);
			rootTask = new RootCheckTask();
			rootTask.startTask(new Void[] { null });
		}
	}

	/**
	 * Shows the storage-list showcase on dropdownFab 100 ms later. It does so only when showcases
	 * are supported, none has been built yet, and the library checks keyed by
	 * STARTPAGE_SDCARD_LIST pass both now and when the delayed run starts.
	 */
	private void showStorageShowcase() {
		if (Util.isSupportShowCase() && !uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence.hasFired(StartPageActivity.this, "STARTPAGE_SDCARD_LIST")
				&& null == showcaseView) {
			View anchorView = sdcardText;
			if (null != anchorView) {
				anchorView.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (isFinishing()) {
							return;
						}
						try {
							if (null == showcaseView && !uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence.hasFiredInFile(StartPageActivity.this, AppPaths.dataDir, ".startPageTutorial", "STARTPAGE_SDCARD_LIST")) {
								showcaseView = new MaterialShowcaseView.Builder(StartPageActivity.this)
										.setTarget(dropdownFab)
										.setDismissText(getString(R.string.ok))
										.setSkipText(getString(R.string.stop).toUpperCase())
										.setContentText(String.format("\"%s\"\n%s", StartPageActivity.this.getString(R.string.storage_list), getString(R.string.storage_list_explain)))
										.setDelay(100).setFadeDuration(500).singleUse("STARTPAGE_SDCARD_LIST")
										.setMaskColor(ColorUtil.getAccentColor(StartPageActivity.this)).renderOverNavigationBar(true)
										.setShape(new ShowcaseStyle()).show();
							}
						} catch (Exception e) {
							LogUtil.e(e);
						}
					}
				}, 100);
			}
		}
	}

	/**
	 * Lists every OTG storage from the last StorageInfoTask run, each with its capacity text, in a
	 * SystemDetailDialog. Row i stands for entry i of otherStorageFiles. A click opens that entry
	 * when it is an existing directory, or when isMarshMallowOTGPath holds and didOtgPermStarted
	 * does not.
	 */
	private void showOtgDrives() {
		try {
			if (null != usbDialog) {
				usbDialog.dismiss();
			}
		} catch (Exception e) {
			LogUtil.e(e);
		}
		List<String> items = new ArrayList<String>();
		NumberFormat formatter = new DecimalFormat("##0.00");
		String capacityStr;
		long total;
		long avail;
		long used;
		double rate;
		for (int i = 0; i < otherStorageFiles.size(); i++) {
			File stor = (File) otherStorageFiles.get(i);
			String title = stor.getName();
			total = StorageUtil.getTotalSpace(stor);
			avail = StorageUtil.getFreeSpace(stor);
			// Example: a total of 32 GB with 8 GB free gives the drive name plus a line reading
			// (24 GB/32 GB), <used label>:75.00%. A total of -1 skips the capacity text and leaves
			// only the name.
			if (total != -1 && avail != -1) {
				used = total - avail;
				rate = (double) used / (double) total * (double) 100;
			} else {
				rate = -1;
				used = -1;
			}
			if (-1 != total && total >= 0) {
				if (used < 0) {
					used = 0;
				}
				capacityStr = "(" + Formatter.formatFileSize(StartPageActivity.this, used) + "/" + Formatter.formatFileSize(StartPageActivity.this, total) + ")";
				title += "\n " + capacityStr;
				if (rate >= 0) {
					title += ", " + getString(R.string.used) + ":" + formatter.format(rate) + "%";
				}
			}
			items.add(title);
		}

		// The listener is created once and reads otherStorageFiles at click time, so it follows
		// the latest list.
		if (usbClickListener == null) {
			usbClickListener = new ResultCallback<Integer>() {
				@Override
				public void run(Integer res) {
					if (res != null) {
						if (otherStorageFiles == null || otherStorageFiles.size() == 0) {
							return;
						}
						try {
							if (res >= 0 && res < otherStorageFiles.size()) {
								File pathFile = (File) otherStorageFiles.get(res);
								if ((pathFile != null && pathFile.exists() && pathFile.isDirectory()) || (pathFile != null && OTGFileUtils.isMarshMallowOTGPath(pathFile.getAbsolutePath()) && !OTGFileUtils.didOtgPermStarted(StartPageActivity.this, pathFile.getAbsolutePath()))) {
									openFolder(pathFile.getAbsolutePath());
								}
							}
						} catch (Exception e1) {
							LogUtil.e(e1);
						}
					}
				}
			};
		}

		usbDialog = new SystemDetailDialog(this, null, usbClickListener);
		usbDialog.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);

		BitmapDrawable tIconUsb = null;
		try {
			tIconUsb = (BitmapDrawable) getResources().getDrawable(R.drawable.usb_gray);
		} catch (Exception e) {
			LogUtil.e(e);
		}

		List<ContextMenuItem> cList = new ArrayList<ContextMenuItem>();
		for (int i = 0; i < otherStorageFiles.size(); i++) {
			cList.add(new ContextMenuItem((CharSequence) items.get(i), i, tIconUsb, null));
		}

		usbDialog.setCallback(usbClickListener);
		usbDialog.setItems(cList);
		usbDialog.setExtra(null);
		usbDialog.scrollToTop();
		usbDialog.show();
	}

	/**
	 * Checks the network and ad availability in the background, then either shows the ad layout
	 * and loads ads into it or hides the layout.
	 */
	class AdLoadTask extends CommonTask<Void, Void, Void> {
		boolean adVisible = false;
		boolean stopped = false;

		private boolean __isStop() {
			return stopped || isCancelled() || isFinishing();
		}

		private void loadAds(LinearLayout admobLayout) {
			try {
				if (isFinishing()) {
					return;
				}

				ImageView selfAdIv = (ImageView) findViewById(R.id.selfAdIv);
				ViewGroup adContainerLayout = (ViewGroup) findViewById(R.id.adContainerLayout);
				AdmobUtil.loadAdmob(StartPageActivity.this, adContainerLayout, admobLayout, selfAdIv);
			} catch (Throwable e) {
				LogUtil.e(e);
			}
		}

		public void stopTask() {
			if (!stopped) {
				stopped = true;
				cancel(false);
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (__isStop()) {
				return null;
			}

			int status = NetworkChecker.getInstance().CheckStatus(StartPageActivity.this);
			// Ads are shown only when the network status is neither 0 nor -1 and
			// Util.isEnableGoogleServiceAdmob() returns true.
			if (status != 0 && status != -1 && Util.isEnableGoogleServiceAdmob()) {
				adVisible = true;
			} else {
				adVisible = false;
			}
			AdmobUtil.checkTablet(StartPageActivity.this);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (__isStop()) {
				return;
			}
			LinearLayout admobLayout = (LinearLayout) findViewById(R.id.adLayout);
			if (adVisible) {
				admobLayout.setVisibility(View.VISIBLE);
				loadAds(admobLayout);
			} else {
				admobLayout.setVisibility(View.GONE);
			}
			stopped = true;
		}
	}

}
