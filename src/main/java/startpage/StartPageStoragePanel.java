/*
 * Drives the storage panel of the start page. bindViews looks up the buttons, usage texts and
 * bars, registers this object as their click listener and starts a basic background scan, and
 * onResume starts a full one. Each refresh takes a new token from refreshCounter and runs a
 * RefreshTask, whose completion calls updateStorageInfo on the UI thread to fill the usage views.
 * The loaded flag keeps the SD card and USB buttons inert until the first refresh finishes. The
 * USB button opens a dialog of readable USB drives, whose last entry opens a second dialog of all
 * USB paths; each dialog maps a clicked index back into a list held in a field (storageItems,
 * fileList).
 */
package startpage;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import callback.ResultCallback;

import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import app.ui.dialog.ContextMenuItem;
import app.ui.dialog.DialogHelper;

import settings.AppSettings;
import storage.StorageEntry;
import storage.StorageEntry.StorageKind;

import org.ftp.FTPServerControlActivity;
import org.nornevio.FtpSelectServerActivity;
import org.dalvero.zipperplus7.R;
import org.dalvero.zipperplus7.StartPageActivity;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.mediafiles.MediaFileListActivity;
import org.test.flashtest.mediafiles.MediaType;
import org.test.flashtest.systeminfo.SystemDetailDialog;
import org.test.flashtest.systeminfo.SystemNewDetailDialog;
import org.test.flashtest.util.ActivityUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.NotificationUtil;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.otg.OTGFileUtils;

import storage.StorageUtil;

/**
 * 기기 저장소 패널
 */
public class StartPageStoragePanel implements View.OnClickListener {
	
	public ViewGroup primaryStorageButton;				// 내장 저장소
	public ViewGroup sdcardStorageButton;				// 외장 SD카드
	public ViewGroup usbStorageButton;					// USB 저장소
	public ViewGroup sdcardStatusButton;				// SDCard 상태
	public ViewGroup systemInfoButton;					// 시스템 정보
	private ViewGroup photoButton;						// 사진
	private ViewGroup movieButton;						// 동영상
	private ViewGroup musicButton;						// 음악
	private ViewGroup documentButton;					// 문서
	private ViewGroup appButton;						// 앱
	private ViewGroup downloadButton; 					// 다운로드
	private ViewGroup favoriteButton; 					// 즐겨찾기
	public ViewGroup systemButton;						// 시스템
	public ViewGroup rootExplorerButton;				// 루트 탐색기
	public ViewGroup ftpClientButton;					// FTP 클라이언트
	public ViewGroup ftpServerButton;					// FTP 서버
	public ViewGroup httpServerButton;					// HTTP 서버
	public ViewGroup trashCanButton;					// 휴지통
	public ViewGroup hiddenFolderButton;				// 보안폴더
	public ViewGroup launcherButton;					// 디폴트매니저
	
	/**
	 * Usage widgets filled by updateUsageView; bindViews gives both bars a maximum of 100, so
	 * progress is a whole percentage.
	 */
	private TextView internalUsageText;
	private TextView externalUsageText;
	private ProgressBar internalUsageBar;
	private ProgressBar externalUsageBar;
	/**
	 * Set true by RefreshDoneTask after the first refresh finishes, even when that refresh failed
	 * or was superseded; until then clicks on the SD card and USB buttons do nothing.
	 */
	boolean loaded = false;
	
	/**
	 * The first extSdPaths entry that differs from the internal storage path, recomputed by
	 * updateStorageInfo; an empty value means no card and hides the SD card views.
	 */
	private String sdcardPath = "";	// 외장 SD 
	
	/**
	 * Package-private because RefreshTask and RefreshDoneTask read it to check liveness and post
	 * back to the UI thread.
	 */
	StartPageActivity activity = null;
	
	public StartPageStoragePanel(StartPageActivity activity) {
		this.activity = activity;
	}
	
	//저장공간 디테일 다이얼로그
	private SystemDetailDialog systemDetailDialog = null;
	/**
	 * Snapshot of AppSettings.usbPaths taken when the folder dialog is built; the click callback
	 * indexes into it, so item i of the dialog stands for entry i here.
	 */
	private List fileList = null;	// otg file
	/**
	 * Created once and reused for later dialogs; it reads fileList at click time, so it always
	 * resolves against the latest snapshot.
	 */
	private ResultCallback folderClickListener = null;
	
	/**
	 * Dismisses any earlier folder dialog, then builds one item per USB path with its name and,
	 * when total space is known, a used/total line and a percentage, and shows it.
	 */
	private void showFolderDialog() {
		try {
			if (systemDetailDialog != null) {
				systemDetailDialog.dismiss();
			}
		} catch (Exception e) {
			LogUtil.e(e);
		}
		
		List<String> local_listLinkedHashMap = new ArrayList<String>();
		NumberFormat format = new DecimalFormat("##0.00");
		fileList = new ArrayList<File>(AppSettings.usbPaths);
		for (int i = 0; i < fileList.size(); i++) {
			File file = (File) fileList.get(i);
			String summary = file.getName();
			long total = StorageUtil.getTotalSpace(file);
			long free = StorageUtil.getFreeSpace(file);
			
			// -1 marks an unknown value; used and usage keep it unless both total and free were
			// read.
			long used = -1;
			double usage = -1d;
			if (total != -1 && free != -1) {
				used = total - free;
				// Example: total 32 GB and free 8 GB give used 24 GB and usage 75.0, which the
				// ##0.00 pattern prints as 75.00.
				usage = used / (double) total * 100.0;
			}

			// The size text is added only when total is known; a negative used (free above total)
			// is shown as 0, while usage stays negative and the percentage is left out.
			if (-1 != total && total >= 0) {
				if (used < 0) {
					used = 0;
				}
				String progressMessage = "(" + Formatter.formatFileSize(activity, used) + "/" + Formatter.formatFileSize(activity, total) + ")";
				summary += "\n " + progressMessage;
				if (usage >= 0) {
					summary += ", " + activity.getString(R.string.used) + ":" + format.format(usage) + "%";
				}
			}
			
			local_listLinkedHashMap.add(summary);
		}
		
		if (folderClickListener == null) {
			folderClickListener = new ResultCallback() {
				@Override
				public void run(Object result) {
					handleFolderClick((Integer) result);
				}

				public void handleFolderClick(Integer result) {
					if (result != null) {
						final List list = fileList;
						if (list != null && list.size() != 0) {
							try {
								int selection = result.intValue();
								// Indices outside fileList are ignored, so a click that no longer
								// matches the current snapshot opens nothing.
								if (selection >= 0 && selection < list.size()) {
									File selectedFile = (File) list.get(selection);
									// An existing directory is opened; a path that
									// OTGFileUtils.isMarshMallowOTGPath accepts is also opened
									// when didOtgPermStarted returns false for it, even if it does
									// not exist as a directory.
									if ((selectedFile != null && selectedFile.exists() && selectedFile.isDirectory())
									|| (selectedFile != null && OTGFileUtils.isMarshMallowOTGPath(selectedFile.getAbsolutePath()) && !OTGFileUtils.didOtgPermStarted(activity, selectedFile.getAbsolutePath()))) {
										activity.openFolder(selectedFile.getAbsolutePath());
									}
								}
							} catch (Exception e) {
								LogUtil.e(e);
							}
						}
					}
				}
			};
		}

		systemDetailDialog = new SystemDetailDialog(activity, null, folderClickListener);
		// Requested right after construction and before items are set and the dialog shown, since
		// window features must be requested before content is added.
		systemDetailDialog.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
		//create otg image
		BitmapDrawable otgImage = null;
		try {
			// If the drawable cannot be loaded or cast, the error is logged and the items are
			// built with a null icon.
			otgImage = (BitmapDrawable) activity.getResources().getDrawable(R.drawable.usb_gray);
		} catch (Exception e) {
			LogUtil.e(e);
		}
		
		//add items to dialog
		List<ContextMenuItem> list = new ArrayList<ContextMenuItem>();
		for (int i = 0; i < local_listLinkedHashMap.size(); i++) {
			// Items keep the order of fileList and carry index i, the value handleFolderClick
			// expects for the matching fileList entry.
			list.add(new ContextMenuItem(local_listLinkedHashMap.get(i) , i , otgImage ,  null));
		}
		systemDetailDialog.setCallback(folderClickListener);
		systemDetailDialog.setItems(list);
		systemDetailDialog.setExtra(null);
		systemDetailDialog.scrollToTop();
		systemDetailDialog.show();
		
	}
	
	//otg storage popup
	private SystemNewDetailDialog systemNewDetailDialog = null;
	private List storageItems = null;		// StorageEntry list
	
	private ResultCallback storageClickListener;
	
	/**
	 * Only dismisses any earlier storage dialog and creates a new one wired to the shared
	 * storageClickListener; showStorageList fills and shows it.
	 */
	private void showNewDetailDialog() {
		try {
			if (systemNewDetailDialog != null) {
				systemNewDetailDialog.dismiss();
			}
		} catch (Exception e) {
			LogUtil.e(e);
		}
		if (storageClickListener == null) {
			storageClickListener = new ResultCallback() {

				@Override
				public void run(Object result) {
					handleStorageClick((Integer) result);
				}

				public void handleStorageClick(Integer result) {
					if (result != null) {
						try {
							File file = null;
							final List stList = storageItems;
							// An index past the end of storageItems leaves file null, so nothing
							// is opened.
							if (stList != null && stList.size() > result.intValue()) {
								StorageEntry stEntry = (StorageEntry) stList.get(result);
								// This entry has an empty path, so instead of opening a folder it
								// switches to the dialog listing every USB path.
								if (stEntry.kind == StorageKind.OTG_STORAGE_POPUP) {
									showFolderDialog();
									return;
								}
								file = new File(stEntry.path);
							}

							if (file != null && file.exists() && file.isDirectory()) {
								activity.openFolder(file.getAbsolutePath());
							}
						} catch (Exception e) {
							LogUtil.e(e);
						}
					}
				}
			};
		}

		systemNewDetailDialog = new SystemNewDetailDialog(activity, storageClickListener);
		systemNewDetailDialog.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);			
	}
	
	/**
	 * Expects a list of StorageEntry objects; each kind gets its own icon and subtitle, and the
	 * list is copied into storageItems so clicks can be resolved later.
	 */
	public void showStorageList(List stList) {
		showNewDetailDialog();
		
		//create image
		BitmapDrawable otgImage = null;
		BitmapDrawable localImage = null;
		BitmapDrawable externalImage = null;
		// A failure on any lookup is logged, leaving that icon and the ones after it null.
		try {
			otgImage = (BitmapDrawable) activity.getResources().getDrawable(DialogHelper.otgStorageIcon(3));
			localImage = (BitmapDrawable) activity.getResources().getDrawable(DialogHelper.internalStorageIcon(3));
			externalImage = (BitmapDrawable) activity.getResources().getDrawable(DialogHelper.externalStorageIcon(3));
		} catch (Exception e) {
			LogUtil.e(e);
		}
		
		List list = new ArrayList<ContextMenuItem>();
		for (int i = 0; i < stList.size(); i++) {
			StorageEntry stItem = (StorageEntry) stList.get(i);
			if (stItem.kind == StorageKind.INNER_STORAGE) {
				list.add(new ContextMenuItem(i, stItem.name, activity.getString(R.string.internal_sdcard), stItem.summary , localImage, null));
			} else if (stItem.kind == StorageKind.EXTERNAL_STORAGE) {
				list.add(new ContextMenuItem(i, stItem.name, activity.getString(R.string.external_stroage), stItem.summary , externalImage , null));
			} else if (stItem.kind == StorageKind.OTG_STORAGE) {
				list.add(new ContextMenuItem(i, stItem.name, "OTG" , stItem.summary , otgImage ,  null));
			} else if (stItem.kind == StorageKind.OTG_STORAGE_POPUP) {
				// The popup entry shows only its name, with an empty subtitle and summary.
				list.add(new ContextMenuItem(i, stItem.name, "", "" , otgImage , null));
			}
		}

		// storageItems is refilled in place rather than replaced, so the reused callback sees the
		// entries behind the dialog about to be shown.
		if (storageItems == null) {
			storageItems = new ArrayList<StorageEntry>();
		} else {
			storageItems.clear();
		}
		storageItems.addAll(stList);
		
		systemNewDetailDialog.setCallback(storageClickListener);
		systemNewDetailDialog.setItems(list);
		systemNewDetailDialog.setExtra(null);
		systemNewDetailDialog.scrollToTop();
		systemNewDetailDialog.show();
	}
	
	/**
	 * Incremented for every refresh request; a finished refresh updates the views only if its
	 * token still equals this counter, so older overlapping scans are dropped.
	 */
	int refreshCounter = 0;

	private void refreshAsync(final boolean fullScan) {
		// Example: bindViews takes token 1 and onResume then takes 2; if the scan for token 1
		// finishes after that, its result is ignored and only token 2 updates the views.
		final int currToken = ++refreshCounter;
		ImageViewerApp.getExecutor().execute(new RefreshTask(this, fullScan, currToken));
	}
	
	/**
	 * Lists only USB paths that are readable directories, each with a used/total summary, and
	 * appends an OTG_STORAGE_POPUP entry; when none qualify it falls back to the dialog that lists
	 * every USB path.
	 */
	private void showOtgDrives() {
		List stList = new ArrayList<StorageEntry>();
		
		NumberFormat format = new DecimalFormat("##0.00");
		for (File usbPath : (Vector<File>) AppSettings.usbPaths) {
			if (usbPath.isDirectory() && usbPath.canRead()) {
				long total = StorageUtil.getTotalSpace(usbPath);
				long free = StorageUtil.getFreeSpace(usbPath);
				long used = -1;
				double usage = -1;

				if (total != -1 && free != -1) {
					used = total - free;
					usage = used / (double) total * 100.0;
				}

				// An unknown total leaves the summary empty, so the entry shows just its name and
				// path.
				String summary = "";
				if (-1 != total && total >= 0) {
					if (used < 0) {
						used = 0;
					}
					summary = "(" + Formatter.formatFileSize(activity, used) + "/" + Formatter.formatFileSize(activity, total) + ")";
					if (usage >= 0) {
						summary += ", " + activity.getString(R.string.used) + ":" + format.format(usage) + "%";
					}
				}

				stList.add(new StorageEntry(StorageKind.OTG_STORAGE, usbPath.getName(), usbPath.getAbsolutePath(), summary));
			}
		}
		
		// The popup entry is added only when at least one drive qualified, so it is always the
		// last item.
		if (stList.size() > 0) {
			String message = activity.getString(R.string.otg_other_drives);
			stList.add(new StorageEntry(StorageKind.OTG_STORAGE_POPUP, message, "", ""));
			showStorageList(stList);
		} else {
			showFolderDialog();
		}
	}

	/**
	 * Runs on the UI thread from RefreshDoneTask after a scan and reads AppSettings.storageDirs and
	 * usbPaths as they stand then.
	 */
	final void updateStorageInfo() {
		// Reset first so that a card no longer present hides the SD card views.
		sdcardPath = "";

		String internalPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		//find all extsd paths
		List<File> extList = new ArrayList<File>(AppSettings.storageDirs);
		// The internal path itself can be in extSdPaths, so it is skipped and the first other
		// entry wins.
		for (File path : extList) {
			if (!internalPath.equals(path.getAbsolutePath())) {
				sdcardPath = path.getAbsolutePath();
				break;
			}
		}
		
		int visibility = TextUtils.isEmpty(sdcardPath) ? View.GONE : View.VISIBLE;
		sdcardStorageButton.setVisibility(visibility);
		externalUsageText.setVisibility(visibility);
		externalUsageBar.setVisibility(visibility);
				
		// The USB button shows whenever any USB path is known, even if none is readable;
		// showOtgDrives then falls back to the full list.
		visibility = AppSettings.usbPaths.size() == 0 ? View.GONE : View.VISIBLE;
		usbStorageButton.setVisibility(visibility);

		//internal storage info update
		updateUsageView(internalPath, internalUsageText, internalUsageBar, activity.getString(R.string.internal_stroage));

		// Skipped when no card is found, leaving the hidden SD card views untouched.
		if (StringUtils.isNotNull(sdcardPath)) {
			updateUsageView(sdcardPath, externalUsageText, externalUsageBar, activity.getString(R.string.startpage_sd_card));
		}
	}

	/**
	 * Sets the label to name and the bar to 0, then, when total is known, appends used/total to
	 * the label and sets the bar to the truncated percentage; for example 75.6 becomes progress
	 * 75.
	 */
	private void updateUsageView(String path, TextView textView, ProgressBar usageBar, String name) {
		textView.setText(name);
		usageBar.setProgress(0);

		File file = new File(path);
		long total = StorageUtil.getTotalSpace(file);
		long free = StorageUtil.getFreeSpace(file);
		long used = -1;
		double usage = -1d;
		if (total != -1 && free != -1) {
			used = total - free;
			usage = used / (double) total * 100.0;
		}

		if (-1 != total && total >= 0) {
			if (used < 0) {
				used = 0;
			}
			String progressMessage = "(" + Formatter.formatFileSize(activity, used) + "/" + Formatter.formatFileSize(activity, total) + ")";
			textView.setText(name + " " + progressMessage);

			// A usage of 0 or an unknown usage leaves the bar at the 0 set above.
			if (usage > 0) {
				usageBar.setProgress((int) usage);
			}
		}
	}

	/**
	 * Dispatches by identity against the views bound in bindViews. The media buttons open
	 * MediaFileListActivity with the category ordinal under media_type, but only when
	 * checkAndRedirectIfNotificationsDisabled returns false; otherwise the click ends there.
	 */
	@Override
	public void onClick(View view) {
		if (view == musicButton) {
			if (!NotificationUtil.checkAndRedirectIfNotificationsDisabled(activity)) {
				Intent i = new Intent(activity, MediaFileListActivity.class);
				i.putExtra("media_type", MediaType.MediaCategory.Music.ordinal());
				activity.startActivity(i);
				return;
			}
		} else if (view == photoButton) {
			if (!NotificationUtil.checkAndRedirectIfNotificationsDisabled(activity)) {
				Intent i = new Intent(activity, MediaFileListActivity.class);
				i.putExtra("media_type", MediaType.MediaCategory.Photo.ordinal());
				activity.startActivity(i);
				return;
			}
		} else if (view == movieButton) {
			if (!NotificationUtil.checkAndRedirectIfNotificationsDisabled(activity)) {
				Intent i = new Intent(activity, MediaFileListActivity.class);
				i.putExtra("media_type", MediaType.MediaCategory.Video.ordinal());
				activity.startActivity(i);
				return;
			}
		} else if (view == documentButton) {
			if (!NotificationUtil.checkAndRedirectIfNotificationsDisabled(activity)) {
				Intent i = new Intent(activity, MediaFileListActivity.class);
				i.putExtra("media_type", MediaType.MediaCategory.Document.ordinal());
				activity.startActivity(i);
				return;
			}
		} else if (view == appButton) {
			// These buttons pass a layout id to the activity's handleViewClick, which decides what
			// happens.
			activity.handleViewClick(R.id.app_layout, view);
		} else if (view == downloadButton) {
			activity.handleViewClick(R.id.download_tv, view);
		} else if (view == favoriteButton) {
			activity.handleViewClick(R.id.favoriate_tv, view);
		} else if (view == primaryStorageButton) {
			activity.handleViewClick(R.id.sdcard_layout, view);
		} else if (view == sdcardStorageButton) {
			// Both storage buttons wait for the first refresh, and this one also needs a card path
			// found by updateStorageInfo.
			if (loaded && StringUtils.isNotNull(sdcardPath)) {
				activity.openFolder(sdcardPath);
			}
		} else if (view == usbStorageButton) {
			if (loaded && AppSettings.usbPaths.size() > 0) {
				showOtgDrives();
			}
		} else if (view == systemButton) {
			activity.handleViewClick(R.id.system_tv, view);
		} else if (view == rootExplorerButton) {
			activity.handleViewClick(R.id.rootexplorer_tv, view);
		} else if (view == ftpClientButton) {
			Intent i = new Intent(activity, FtpSelectServerActivity.class);
			activity.startActivity(i);
		} else if (view == ftpServerButton) {
			Intent i = new Intent(activity, FTPServerControlActivity.class);
			activity.startActivity(i);
		} else if (view == httpServerButton) {
			activity.handleViewClick(R.id.httpserver_tv, view);
		} else if (view == sdcardStatusButton) {
			activity.handleViewClick(R.id.sdcarduse_tv, view);
		} else if (view == systemInfoButton) {
			activity.handleViewClick(R.id.systeminfo_tv, view);
		} else if (view == trashCanButton) {
			activity.handleViewClick(R.id.recyclebin_tv, view);
		} else if (view == hiddenFolderButton) {
			activity.handleViewClick(R.id.hiddenzone_tv, view);
		} else if (view == launcherButton) {
			activity.handleViewClick(R.id.defaultapp_tv, view);
		}
	}

	/**
	 * Must run before any refresh completes, because updateStorageInfo and onClick use these
	 * views; every lookup here is expected to find its view.
	 */
	public void bindViews(View view) {
		musicButton = (ViewGroup) view.findViewById(R.id.musicBtn);
		photoButton = (ViewGroup) view.findViewById(R.id.photoBtn);
		movieButton = (ViewGroup) view.findViewById(R.id.movieBtn);
		documentButton = (ViewGroup) view.findViewById(R.id.documentBtn);
		appButton = (ViewGroup) view.findViewById(R.id.appBtn);
		downloadButton = (ViewGroup) view.findViewById(R.id.downloadBtn);
		favoriteButton = (ViewGroup) view.findViewById(R.id.favoriteBtn);
		
		primaryStorageButton = (ViewGroup) view.findViewById(R.id.primaryStorageBtn);
		sdcardStorageButton = (ViewGroup) view.findViewById(R.id.sdcardStorageBtn);
		usbStorageButton = (ViewGroup) view.findViewById(R.id.usbStorageBtn);
		
		systemButton = (ViewGroup) view.findViewById(R.id.systemBtn);
		rootExplorerButton = (ViewGroup) view.findViewById(R.id.rootExplorerBtn);
		ftpClientButton = (ViewGroup) view.findViewById(R.id.ftpClientBtn);
		ftpServerButton = (ViewGroup) view.findViewById(R.id.ftpServerBtn);
		httpServerButton = (ViewGroup) view.findViewById(R.id.httpServerBtn);
		trashCanButton = (ViewGroup) view.findViewById(R.id.trashCanBtn);
		hiddenFolderButton = (ViewGroup) view.findViewById(R.id.hiddenFolderBtn);
		launcherButton = (ViewGroup) view.findViewById(R.id.launcherBtn);
		
		sdcardStatusButton = (ViewGroup) view.findViewById(R.id.sdcardStatusBtn);
		systemInfoButton = (ViewGroup) view.findViewById(R.id.systemInfoBtn);
		
		internalUsageText = (TextView) view.findViewById(R.id.interanl_usage_tv);
		internalUsageBar = (ProgressBar) view.findViewById(R.id.interanl_usage_pb);
		externalUsageText = (TextView) view.findViewById(R.id.external_usage_tv);
		externalUsageBar = (ProgressBar) view.findViewById(R.id.external_usage_pb);
		// A maximum of 100 lets updateUsageView pass the percentage straight to setProgress.
		internalUsageBar.setMax(100);
		externalUsageBar.setMax(100);
		
		musicButton.setOnClickListener(this);
		photoButton.setOnClickListener(this);
		movieButton.setOnClickListener(this);
		documentButton.setOnClickListener(this);
		appButton.setOnClickListener(this);
		downloadButton.setOnClickListener(this);
		favoriteButton.setOnClickListener(this);
		
		primaryStorageButton.setOnClickListener(this);
		sdcardStorageButton.setOnClickListener(this);
		usbStorageButton.setOnClickListener(this);
		
		systemButton.setOnClickListener(this);
		rootExplorerButton.setOnClickListener(this);
		ftpClientButton.setOnClickListener(this);
		ftpServerButton.setOnClickListener(this);
		httpServerButton.setOnClickListener(this);
		trashCanButton.setOnClickListener(this);
		hiddenFolderButton.setOnClickListener(this);
		launcherButton.setOnClickListener(this);
		
		sdcardStatusButton.setOnClickListener(this);
		systemInfoButton.setOnClickListener(this);
		
		// The first refresh uses the basic scan; its completion sets loaded and fills the usage
		// views.
		refreshAsync(false);
	}

	/**
	 * Starts a full scan only while the activity is alive; each call supersedes any refresh still
	 * running.
	 */
	public void onResume() {
		if (ActivityUtil.isAlive(activity)) {
			refreshAsync(true);
		}
	}
	
}
