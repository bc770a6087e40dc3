/*
 * Runs a two-panel file browser that moves files between a network share and local storage.
 * smbPanel (index 1) lists the remote folder and localPanel (index 2) the device, and a PanelPager
 * tracks which of them is current. Toolbar and menu actions check that index to choose upload,
 * download, delete or archive handling. Each action gathers the marked items, asks for
 * confirmation in a dialog, runs a background task or progress dialog, and then either reloads the
 * affected panel on success or only redraws it with refreshAdapter. Panel state is written to this
 * activity's private preferences on every pause unless exitActivity set the exiting flag, and
 * onDestroy releases both panels and stops any pending tasks.
 */
package org.test.flashtest.browser.smb;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import storage.AppPaths;
import prefs.PrefUtil;

import callback.PairCallback;
import callback.ResultCallback;

import detail.DetailInfoDialog;

import app.ui.dialog.DialogHelper;
import app.ui.dialog.SendDialog;

import fc.dialogs.FCConfirmDialog;
import fc.dialogs.FCFileCopyDialog;

import app.filebrowser.FileListView;
import app.filebrowser.PanelPager;
import app.filebrowser.SmbFileListView;

import confirm.ArchiveActionDialog;

import app.filelist.FileItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.browser.dialog.AlzPreviewDialog;
import org.test.flashtest.browser.dialog.CmdProgressDialog;
import org.test.flashtest.browser.dialog.MoveTrashCanProgressDialog;
import org.test.flashtest.browser.dialog.SevenZipPreviewDialog;
import org.test.flashtest.browser.dialog.UnZipBrowserDialog;
import org.test.flashtest.browser.dialog.UnZipProgressDialogEx;
import org.test.flashtest.browser.smb.dialog.SmbFileDeleteDialog;
import org.test.flashtest.browser.smb.dialog.SmbFileDownloadDialog;
import org.test.flashtest.browser.smb.dialog.SmbFileUploadDialog;
import org.test.flashtest.browser.smb.task.CreateFolderTask;
import org.test.flashtest.browser.smb.task.DeleteFileTask;
import org.test.flashtest.browser.smb.task.DownloadFileTask2;
import org.test.flashtest.browser.smb.task.RenameFileTask;
import org.test.flashtest.browser.smb.task.UploadFileTask2;
import org.test.flashtest.browser.smb.tutorial.SmbTutorialAct;
import org.test.flashtest.browser.task.DetailFileTask;
import org.test.flashtest.browser.task.EncodingCheckerTask;
import org.test.flashtest.customview.GalaxyMenuAppCompatActivity;
import org.test.flashtest.customview.roundcorner.RoundCornerDialogBuilder;
import org.test.flashtest.serviceback.BackgroundTaskHolder;
import org.test.flashtest.serviceback.ServiceCallback;
import org.test.flashtest.serviceback.UnZipWorkingMgrDialog;
import org.test.flashtest.util.FileMgr;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.NotificationUtil;
import org.test.flashtest.util.ProgressDialogX;
import org.test.flashtest.util.SimplePopupWindow;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ThemeUtil;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.UIControlUtil;
import org.test.flashtest.util.Util;
import org.test.flashtest.util.cruton.Crouton;
import org.test.flashtest.util.cruton.Style;

import org.test.flashtest.util.FileUtil;

import settings.AppSettings;

import smbfile.AccountManager;
import smbfile.SmbFileItem;

/**
 * One onClick handles every toolbar button by comparing the clicked view with the stored
 * references, so a new button needs both an assignment in initViews and a branch there. The
 * activity can run alone or inside an SmbFileBrowserWrapperAct, which getWrapperActivity finds
 * through the parent chain.
 */
public class SmbFileBrowserAct2 extends GalaxyMenuAppCompatActivity implements View.OnClickListener {
	/**
	 * Shared-preference flag read in onCreate. While it is false it is set to true before the
	 * explanation popup is posted, so the popup appears on a launch that finds the flag unset and
	 * not after that.
	 */
	private final String explainPrefKey = "explain_samba_protocol";
	private Toolbar toolbar;
	private LinearLayout panelsLayout;
	private View toolbarLineView;
	private ViewGroup toolbarLayout;
	private ImageView selectBtn;
	private ViewGroup selectBtnLayout;
	private ViewGroup deleteBtnLayout;
	private ViewGroup leftMoveBtnLayout;
	private ViewGroup leftCopyBtnLayout;
	private ViewGroup rightMoveBtnLayout;
	private ViewGroup rightCopyBtnLayout;
	private ImageButton leftMaximizeBtn;
	private ImageButton rightMaximizeBtn;
	private ViewGroup leftPanelLayout;
	private ViewGroup rightPanelLayout;
	/**
	 * Created with panel index 1 in onCreate. Its current directory is the base for remote folder
	 * creation, the destination of uploads and the source of downloads, and it is the panel
	 * reloaded after remote deletes and renames.
	 */
	public FileListView smbPanel;
	private ImageView closeBtn;
	/**
	 * Created with panel index 2. Uploads take its marked (loading) items, downloads write into its display
	 * path, and local create, rename, trash and unzip results reload it.
	 */
	public SmbFileListView localPanel;
	private ViewGroup selectMarkLayout;
	private ImageView selectAllBtn;
	private ImageView unSelectAllBtn;
	private ImageView helpBtn;
	/**
	 * Pulse on the help button. It is started in onCreate and cleared when help is tapped, when
	 * select mode is entered, or in onDestroy.
	 */
	private AlphaAnimation fadeInAnim;
	private AlphaAnimation fadeOutAnim;
	private PanelPager panelPager;

	/**
	 * Latest check started by checkEncodingAndView. stopEncodingCheck stops it and clears the
	 * field, and onDestroy calls that.
	 */
	private EncodingCheckerTask encodingTask;
	/**
	 * Non-null exactly while the spinner from showProgressDialog is on screen. showFileInfo uses
	 * it as a busy flag, so a second request is ignored until dismissProgress clears it.
	 */
	private ProgressDialog progressDialog = null;
	/**
	 * Last DetailFileTask started. A new request stops the previous one first, and onDestroy stops
	 * whatever is left.
	 */
	private DetailFileTask detailTask;
	/**
	 * Set only by exitActivity, so the onPause that follows finish skips saving panel state.
	 */
	private boolean exiting;

	/**
	 * Used after copy, move, upload and download, because those jobs change both the remote and
	 * the local listing.
	 */
	final void refreshBothPanels() {
		smbPanel.refresh();
		localPanel.refresh();
	}

	/**
	 * Both panels write into one editor of this activity's private preferences, and apply stores
	 * both sets of values together in the background.
	 */
	private void savePanelState() {
		SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
		smbPanel.savePath(editor);
		localPanel.savePath(editor);
		editor.apply();
	}

	/**
	 * The menu's Exit item comes here. The back key and the close button call finish directly, so
	 * their onPause still saves state.
	 */
	private void exitActivity() {
		exiting = true;
		finish();
	}

	/**
	 * Builds the dialog layout in code. isFile and isLocal are one-element arrays used as in/out
	 * values: isLocal[0] chooses the preselected radio button, and on OK both are overwritten from
	 * the radio groups before callback.run receives the typed text. Cancel, back or touching
	 * outside calls callback.run(null) and leaves the arrays untouched, so callers should read
	 * them only for a non-null name.
	 */
	private void showNameInputDialog(final Context context, String title, String caption, String inputText, String note,
									 final boolean[] isFile, final boolean[] isLocal, final ResultCallback callback) {
		LinearLayout rootLayout = new LinearLayout(context);
		rootLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		rootLayout.setOrientation(LinearLayout.VERTICAL);
		ViewGroup.MarginLayoutParams margin = new ViewGroup.MarginLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// Margins are raw pixels, 20 on each side. Every row gets its own LayoutParams copied from
		// this one.
		margin.setMargins(20, 0, 20, 0);

		AlertDialog.Builder builder = new RoundCornerDialogBuilder(context);
		builder.setTitle(title);

		// Set select remote/local (local = id 10, remote = id 11)
		final RadioGroup localRemoteGroup = new RadioGroup(context);
		localRemoteGroup.setLayoutParams(new LinearLayout.LayoutParams(margin));
		localRemoteGroup.setOrientation(LinearLayout.HORIZONTAL);
		RadioButton countRadio1 = new RadioButton(context);
		countRadio1.setText(R.string.local);
		countRadio1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		countRadio1.setId(10);
		localRemoteGroup.addView(countRadio1);

		View sepView = new View(context);
		// A zero-height spacer with weight 1 takes the free width, which pushes the second radio
		// button to the far end of the row.
		sepView.setLayoutParams(new LinearLayout.LayoutParams(20, 1, 1.0f));
		localRemoteGroup.addView(sepView);

		RadioButton countRadio2 = new RadioButton(context);
		countRadio2.setText(R.string.remote);
		countRadio2.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		countRadio2.setId(11);
		localRemoteGroup.addView(countRadio2);

		// Preselects from the caller's value. showCreateFolderDialog sets it from the current
		// panel.
		if (isLocal[0] == true) {
			localRemoteGroup.check(10);
		} else {
			localRemoteGroup.check(11);
		}

		rootLayout.addView(localRemoteGroup);

		// Set select file/folder
		final RadioGroup radioGroup = new RadioGroup(context);
		radioGroup.setLayoutParams(new LinearLayout.LayoutParams(margin));
		radioGroup.setOrientation(LinearLayout.HORIZONTAL);
		RadioButton folderRadio = new RadioButton(context);
		folderRadio.setText(R.string.menu_item_createfolder);
		folderRadio.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		// Folder is id 0 and file is id 1. check(0) makes folder the default every time the dialog
		// opens.
		folderRadio.setId(0);
		radioGroup.addView(folderRadio);

		sepView = new View(context);
		sepView.setLayoutParams(new LinearLayout.LayoutParams(20, 1, 1.0f));
		radioGroup.addView(sepView);

		RadioButton fileRadio = new RadioButton(context);
		fileRadio.setText(R.string.title_createfile);
		fileRadio.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		fileRadio.setId(1);
		radioGroup.addView(fileRadio);
		radioGroup.check(0);

		rootLayout.addView(radioGroup);

		// create caption
		TextView tv = new TextView(context);
		tv.setText(caption);
		tv.setTextSize(20.0f);
		tv.setLayoutParams(new LinearLayout.LayoutParams(margin));
		rootLayout.addView(tv);

		final EditText input = new EditText(context);
		// Selecting the whole prefilled text lets the first keystroke replace it. With an empty
		// string the selection is simply 0 to 0.
		if (inputText != null) {
			input.setText(inputText);
			input.setSelection(0, inputText.length());
		}
		input.setSingleLine(true);
		input.setLayoutParams(new LinearLayout.LayoutParams(margin));
		rootLayout.addView(input);

		// create note
		tv = new TextView(context);
		tv.setText(note);
		tv.setLayoutParams(new LinearLayout.LayoutParams(margin));
		rootLayout.addView(tv);

		builder.setView(rootLayout);

		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					// Any id other than 0 counts as a file, so with the default folder choice
					// isFile[0] becomes false.
					int selectedId = radioGroup.getCheckedRadioButtonId();
					if (selectedId == 0) {
						isFile[0] = false;
					} else {
						isFile[0] = true;
					}
					int selectedId_isLocal = localRemoteGroup.getCheckedRadioButtonId();
					// Only id 10 means local; any other checked id means remote.
					if (selectedId_isLocal == 10)
					{
						isLocal[0] = true;
					}
					else
					{
						isLocal[0] = false;
					}
					// 입력
					callback.run(input.getText().toString());
				} else {
					// 취소
					callback.run(null);
				}
			}
		};

		builder.setPositiveButton(R.string.ok, clickListener);
		builder.setNegativeButton(R.string.cancel, clickListener);
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				callback.run(null);
			}
		});
		int no = 0;
		// Icon index 0 is used by default and index 2 under a light theme. Both indices go
		// straight to DialogHelper.getIconResId.
		int dlgIcon = DialogHelper.getIconResId(no);
		if (ThemeUtil.isUsingLightTheme(context)) {
			dlgIcon = DialogHelper.getIconResId(2);
		}
		builder.setIcon(dlgIcon);
		final AlertDialog dialog = builder.create();

		input.setImeOptions(EditorInfo.IME_ACTION_DONE);
		// The keyboard's Done action clicks the positive button, so Done behaves exactly like OK.
		// The button is looked up when Done is pressed and null-checked, and returning false
		// leaves the event to default handling as well.
		input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					try {
						Button doneButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
						if (doneButton != null) {
							doneButton.performClick();
						}
					} catch (Exception e) {
						LogUtil.e(e);
					}
				}
				return false;
			}
		});

		// The dialog is shown before focus is requested. The 300 ms post runs the focus and
		// keyboard request once the dialog window is on screen.
		dialog.show();

		input.postDelayed(new Runnable() {
			@Override
			public void run() {
				input.requestFocus();
				InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
			}
		}, 300);
	}

	/**
	 * paneIndex 1 means smbPanel and any other value means localPanel. A true result re-reads the
	 * directory with refresh; false or null only redraws the current list with refreshAdapter.
	 */
	final void onPasteResult(int paneIndex, Boolean result) {
		if (result != null && result.booleanValue()) {
			if (paneIndex == 1) {
				smbPanel.refresh();
			} else {
				localPanel.refresh();
			}
		} else {
			if (paneIndex == 1) {
				smbPanel.refreshAdapter();
			} else {
				localPanel.refreshAdapter();
			}
		}
	}

	/**
	 * Clearing the field lets the next showProgressDialog call create a fresh dialog.
	 */
	final void dismissProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * Works out the folder to open: a directory opens at itself and a file at its parent. For
	 * example, /sdcard/Download/a.zip gives start path /sdcard/Download and launch name a.zip. It
	 * returns false only when a file has no parent; otherwise it starts ScrollMain with both path
	 * extras set to the same folder and returns true.
	 */
	final boolean openInBrowser(File file) {
		final String sdcardRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
		String startPath, browserRoot;
		if (file.isDirectory()) {
			startPath = file.getAbsolutePath();
			browserRoot = startPath;
		} else {
			startPath = file.getParent();
			if (startPath == null) {
				// Topmost parent
				return false;
			}
			browserRoot = startPath;
		}
		if (!startPath.contains(sdcardRoot)) {
		}

		Intent intent = new Intent();
		intent.setClass(getApplicationContext(), org.test.flashtest.ScrollMain.class);
		intent.putExtra("startpath", startPath);
		intent.putExtra("browserroot", browserRoot);
		intent.putExtra("lauchfile", file.getName());
		startActivity(intent);
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate so that every view built afterwards uses it.
		if (AppSettings.getInstance().themeType == 1) {
			setTheme(R.style.AppCompat_NoActionBar_Black900);
		}
		super.onCreate(savedInstanceState);
		Window window = getWindow();
		// requestFeature has to come before setContentView; the framework rejects it once content
		// has been added.
		window.requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.smb_main_layout);
		initViews();

		// Panel 1 is the remote panel and panel 2 the local one. Every paneIndex check in this
		// class relies on this pairing, and the remote panel starts as the current one.
		panelPager = new PanelPager();
		smbPanel = new FileListView(this, panelPager, 1);
		localPanel = new SmbFileListView(this, panelPager, 2);

		panelPager.setPanels(smbPanel, localPanel);
		panelPager.setCurrentPanel(1);

		// Each animation lasts one second and repeats five more times, about six seconds in all.
		// fillAfter keeps the final alpha when it ends.
		fadeInAnim = new AlphaAnimation(0, 1);
		fadeInAnim.setFillAfter(true);
		fadeInAnim.setDuration(1000);
		fadeInAnim.setRepeatCount(5);

		fadeOutAnim = new AlphaAnimation(1, 0);
		fadeOutAnim.setFillAfter(true);
		fadeOutAnim.setDuration(1000);
		fadeOutAnim.setRepeatCount(5);

		helpBtn.startAnimation(fadeInAnim);

		// Creates the work directory up front if it does not exist.
		File defaultDir = new File(AppPaths.workDir);
		if (!defaultDir.exists()) {
			defaultDir.mkdirs();
		}

		// Shows an info crouton built from the current account, once per creation.
		showSessionMessage();

		//샘바사용설명
		boolean showExplain = PrefUtil.getBoolean(this, explainPrefKey);

		// First-run explanation. The popup is posted to the application handler with a 500 ms
		// delay, and any exception from showing it is only logged.
		if (!showExplain) {
			PrefUtil.putBoolean(this, explainPrefKey, true);
			ImageViewerApp.getInstance().handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					try {
						SimplePopupWindow.showPopupWindow(SmbFileBrowserAct2.this, getString(R.string.smg_msg_use_samba_protocol),
								R.drawable.ic_folder_network_outline_black_96, true);
					} catch (Exception e) {
						LogUtil.e(e);
					}
				}
			}, 500);
		}
	}

	private void initViews() {
		toolbar = (Toolbar) findViewById(R.id.toolBar);
		// The toolbar gets its menu and becomes the support action bar before the inherited
		// initGalaxyMenu runs.
		toolbar.inflateMenu(R.menu.image_resize_menu);
		setSupportActionBar(toolbar);
		initGalaxyMenu();

		panelsLayout = (LinearLayout) findViewById(R.id.panels);
		toolbarLineView = findViewById(R.id.toolbarLineView);
		toolbarLayout = (ViewGroup) findViewById(R.id.toolbarLayout);
		selectBtn = (ImageView) findViewById(R.id.selectBtn);
		selectBtnLayout = (ViewGroup) findViewById(R.id.selectBtnLayout);
		deleteBtnLayout = (ViewGroup) findViewById(R.id.deleteBtnLayout);
		leftMoveBtnLayout = (ViewGroup) findViewById(R.id.leftMoveBtnLayout);
		leftCopyBtnLayout = (ViewGroup) findViewById(R.id.leftCopyBtnLayout);
		rightMoveBtnLayout = (ViewGroup) findViewById(R.id.rightMoveBtnLayout);
		rightCopyBtnLayout = (ViewGroup) findViewById(R.id.rightCopyBtnLayout);
		closeBtn = (ImageView) findViewById(R.id.closeBtn);
		selectMarkLayout = (ViewGroup) findViewById(R.id.selectMarkLayout);
		selectAllBtn = (ImageView) findViewById(R.id.selectAllBtn);
		unSelectAllBtn = (ImageView) findViewById(R.id.unSelectAllBtn);
		helpBtn = (ImageView) findViewById(R.id.helpBtn);
		leftMaximizeBtn = (ImageButton) findViewById(R.id.left_maximize_btn);
		rightMaximizeBtn = (ImageButton) findViewById(R.id.right_maximize_btn);
		leftPanelLayout = (ViewGroup) findViewById(R.id.left_panel_layout);
		rightPanelLayout = (ViewGroup) findViewById(R.id.right_panel_layout);

		// Every button routes to this activity's onClick.
		selectBtnLayout.setOnClickListener(this);
		deleteBtnLayout.setOnClickListener(this);
		leftMoveBtnLayout.setOnClickListener(this);
		leftCopyBtnLayout.setOnClickListener(this);
		rightMoveBtnLayout.setOnClickListener(this);
		rightCopyBtnLayout.setOnClickListener(this);
		closeBtn.setOnClickListener(this);
		selectAllBtn.setOnClickListener(this);
		unSelectAllBtn.setOnClickListener(this);
		helpBtn.setOnClickListener(this);
		leftMaximizeBtn.setOnClickListener(this);
		rightMaximizeBtn.setOnClickListener(this);

		// The select-all controls stay hidden until toggleSelectMode turns select mode on.
		selectMarkLayout.setVisibility(View.GONE);
		helpBtn.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onDestroy() {
		// Teardown releases both panels, stops the help animation, stops any encoding or detail
		// task, and dismisses a showing progress dialog, so no job keeps working against a
		// destroyed activity.
		super.onDestroy();
		smbPanel.reloadCurrent();
		localPanel.reloadCurrent();
		helpBtn.clearAnimation();

		stopEncodingCheck();
		dismissProgress();

		if (detailTask != null) {
			detailTask.stopTask();
			detailTask = null;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Util.changeLanguage runs here and in onResume, so it is re-applied after every
		// configuration change and on each return to the foreground.
		Util.changeLanguage(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Panel state is saved on every pause except after exitActivity.
		if (exiting == false) {
			savePanelState();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Util.changeLanguage(this);
		if (smbPanel != null) {
			// Only the remote panel is resumed here.
			smbPanel.refreshAdapter();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// When a wrapper hosts this activity, the panel pager is matched to the wrapper's page
		// before the key is handled. Page 0 selects panel 1, page 2 selects panel 2, and any other
		// page leaves the current panel as it is.
		if (getWrapperActivity() != null) {
			int pagerIdx = getWrapperActivity().getViewPager().getCurrentItem();
			if (pagerIdx == 0 || pagerIdx == 2) {
				if (pagerIdx == 0) {
					if (getPanelPager().getCurrentPanelIndex() != 1) {
						getPanelPager().setCurrentPanel(1);
					}
				} else if (getPanelPager().getCurrentPanelIndex() != 2) {
					getPanelPager().setCurrentPanel(2);
				}
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	public PanelPager getPanelPager() {
		return panelPager;
	}

	@Override
	public void onBackPressed() {
		// The current panel handles the key first. navigateUp returning true means it used the
		// key, and nothing more happens. At the top, the first press shows a toast and sets the
		// pager's flag; a press with the flag already set finishes the activity.
		SmbFileListView panel = panelPager.getCurrentPanel();
		boolean isTop = (panel != null) ? !panel.navigateUp() : true;
		if (isTop) {
			if (getPanelPager().isBackKeyPressed() == false) {
				ToastUtil.show(SmbFileBrowserAct2.this,
						getString(R.string.msg_pressed_backkey_close_wnd), Toast.LENGTH_SHORT);
				getPanelPager().setBackKeyPressed(true);
			} else {
				finish();
			}
		}
	}

	public SmbFileBrowserWrapperAct getWrapperActivity() {
		// Walks the whole parent chain, so a wrapper further up still counts. Null means the
		// activity runs on its own.
		Activity parent = getParent();
		while (parent != null) {
			if (parent instanceof SmbFileBrowserWrapperAct) {
				return (SmbFileBrowserWrapperAct) parent;
			}
			parent = parent.getParent();
		}
		return null;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt each time it is prepared. Ids 5, 6 and 7 must match the cases in
		// onOptionsItemSelected.
		menu.clear();
		menu.add(0, 6, 0, getString(R.string.menu_item_refresh)).setIcon(R.drawable.fc_start);
		menu.add(0, 7, 0, getString(R.string.menu_item_createfolder)).setIcon(R.drawable.smb_create_folder);
		menu.add(0, 5, 0, "Exit").setIcon(R.drawable.fc_exit);

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Id 5 exits without saving panel state, 6 reloads both panels and 7 opens the create
		// dialog. Other ids go to the base class.
		switch (id) {
			case 5:
				exitActivity();
				return true;
			case 6:
				refreshBothPanels();
				return true;
			case 7:
				showCreateFolderDialog();
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	private void showSessionMessage() {
		try {
			// Cancels any crouton still queued, then shows the value of n() on the current auth
			// object as an info crouton. Any exception is only logged.
			NtlmPasswordAuthentication s = AccountManager.getInstance().getAuth();
			Crouton.cancelAllCroutons();
			Crouton.makeText(this, s.getName(), Style.INFO).show();
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}

	private boolean showProgressDialog() {
		// Returns true only when it created and showed a new spinner that cannot be cancelled.
		// False means one is already up, and the caller should not start another job.
		if (progressDialog == null) {
			progressDialog = ProgressDialogX.createProgressDialog(SmbFileBrowserAct2.this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(getString(R.string.reading_a_file));
			progressDialog.setCancelable(false);
			progressDialog.show();
			return true;
		}
		return false;
	}

	public void showCreateFolderDialog() {
		String title = getString(R.string.title_createfolder);
		String caption = getString(R.string.msg_enter_directory_name);
		String note = String.format(getString(R.string.msg_warning_new_name), "/:*?<>|");
		// The remote/local radio is preselected from the current panel: panel 1 gives remote and
		// anything else gives local. Only the choice read back after OK decides where the entry is
		// made.
		final boolean[] isLocal = new boolean[1];
		if (panelPager.getCurrentPanel().getPaneIndex() == 1) {
			isLocal[0] = false;
		} else {
			isLocal[0] = true;
		}
		final boolean[] isFile = new boolean[1];
		showNameInputDialog(this, title, caption, "", note, isFile, isLocal, new ResultCallback() {

			public void onNameEntered(String newName) {
				try {
					// Names rejected by Util.isValidFileName are ignored without a message.
					if (Util.isValidFileName(newName)) {
						// Remote case: the new path is the remote panel's current path, plus a
						// slash if one is missing, plus the name. For example, "share/docs" and
						// "new" give "share/docs/new". CreateFolderTask receives isDir, and the
						// remote panel reloads on success.
						if (isLocal[0] == false) {
							boolean isDir = !(isFile[0]);
							String newDir = smbPanel.getCurrentDir().path;
							if (!newDir.endsWith("/")) {
								newDir += "/";
							}
							newDir += newName;
							SmbFile newFile = new SmbFile(newDir, AccountManager.getInstance().getAuth());
							new CreateFolderTask(SmbFileBrowserAct2.this, newFile, isDir, new ResultCallback() {
								public void onResult(Boolean result) {
									if (result != null && result.booleanValue()) {
										smbPanel.refresh();
									}
								}

								@Override
								public void run(Object arg) {
									onResult((Boolean) arg);
								}
							}).startTask(new Void[]{null});
						} else {
							// Local case: the path is built the same way from the local display
							// path. An existing name gives a toast and stops; otherwise FileMgr
							// creates a file or folder inside the parent, and the panel reloads on
							// success.
							String newDir = localPanel.getCurrentPath();
							if (!newDir.endsWith("/")) {
								newDir += "/";
							}
							newDir += newName;
							File file = new File(newDir);
							if (file.exists()) {
								String errmsg = String.format(getString(R.string.msg_exist_filename), newName);
								ToastUtil.show(SmbFileBrowserAct2.this, errmsg, Toast.LENGTH_SHORT);
								return;
							}
							if (isFile[0] == true) {
								boolean result = FileMgr.createFile(SmbFileBrowserAct2.this, file.getParentFile(), newName);
								if (result) {
									localPanel.refresh();
								}
							} else {
								boolean result = FileMgr.createFolder(SmbFileBrowserAct2.this, file.getParentFile(), newName);
								if (result) {
									localPanel.refresh();
								}
							}
						}
					}
				} catch (Exception e) {
					// Any failure is logged and, when the exception has a non-empty message, shown
					// as a toast.
					LogUtil.e(e);
					if (!TextUtils.isEmpty(e.getMessage())) {
						ToastUtil.show(SmbFileBrowserAct2.this, e.getMessage(), Toast.LENGTH_SHORT);
					}
				}
			}

			@Override
			public void run(Object arg) {
				onNameEntered((String) arg);
			}
		});
	}

	public void pasteFiles(ArrayList<FileItem> items, final File targetDir, final int paneIndex) {
		// Nothing happens for an empty list or for a target that is not an existing directory.
		if (items.size() > 0) {
			if (targetDir.exists() && targetDir.isDirectory()) {
				final String targetPath = FileUtil.getCanonicalPath(targetDir);
				// Checks run before the dialog. Only the first item's parent is compared with the
				// target, and each directory item is checked so the target is not inside it. The
				// separator is appended so that target /a/b/c is refused for item /a/b while /a/bc
				// is allowed.
				for (int i = 0; i < items.size(); i++) {
					// skip paste to the same folder
					FileItem item = items.get(i);
					if (i == 0 && FileUtil.getCanonicalPath(item.file.getParentFile()).equals(targetPath)) {
						ToastUtil.show(SmbFileBrowserAct2.this, getString(R.string.msg_paste_otherfolder), Toast.LENGTH_SHORT);
						return;
					}
					if (item.file.isDirectory()) {
						// skip paste into its own subfolder
						if (targetPath.startsWith(FileUtil.getCanonicalPath(item.file) + File.separator)) {
							ToastUtil.show(SmbFileBrowserAct2.this, getString(R.string.msg_paste_otherfolder), Toast.LENGTH_SHORT);
							return;
						}
					}
				}

				final ArrayList<FileItem> items1 = items;
				// The copy dialog answers true (taken as 1, copy) or null when dismissed. Only items
				// still marked (loading) afterwards are passed on as paths, and an empty set just
				// redraws the originating panel.
				FCFileCopyDialog.showCopyDialog(SmbFileBrowserAct2.this, getString(R.string.drag_drop_job), 1, targetPath, items, new ResultCallback() {
					public void onActionChosen(Integer result) {
						if (result != null) {
							final ArrayList<String> pathList = new ArrayList<String>();
							for (int i = 0; i < items1.size(); i++) {
								FileItem item = items1.get(i);
								if (item.loading) {
									pathList.add(item.path);
								}
							}
							if (pathList.size() == 0) {
								if (paneIndex == 1) {
									smbPanel.refreshAdapter();
								} else {
									localPanel.refreshAdapter();
								}
								return;
							}
							if (result.intValue() == 1) {
								// copy
								FCConfirmDialog.showConfirm(SmbFileBrowserAct2.this, getString(com.dalvero.myedit.R.string.copy), getString(R.string.msg_do_you_want_run), new ResultCallback() {
									public void onCopyConfirmed(Boolean result) {
										if (result != null && result.booleanValue()) {
											// Copy runs as CmdProgressDialog operation 1. On
											// success into the local panel it opens the target
											// folder there, and both panels reload whatever the
											// result.
											CmdProgressDialog.start(SmbFileBrowserAct2.this,
													1,
													getString(R.string.copy_job),
													targetPath,
													pathList,
													new ResultCallback() {
														public void onCopyFinished(Boolean result) {
															pathList.clear();
															if (result != null && result.booleanValue()) {
																if (paneIndex == 2) {
																	localPanel.showDirectory2(targetDir, null, true);
																}
															}
															refreshBothPanels();
														}

														@Override
														public void run(Object arg) {
															onCopyFinished((Boolean) arg);
														}
													});
										} else {
											if (paneIndex == 1) {
												smbPanel.refreshAdapter();
											} else {
												localPanel.refreshAdapter();
											}
										}
									}

									@Override
									public void run(Object arg) {
										onCopyConfirmed((Boolean) arg);
									}
								});
							} else if (result.intValue() == 2) {
								// move
								FCConfirmDialog.showConfirm(SmbFileBrowserAct2.this, getString(R.string.move), getString(R.string.msg_do_you_want_run), new ResultCallback() {
									public void onMoveConfirmed(Boolean result) {
										if (result != null && result.booleanValue()) {
											// Move is operation 2 and reloads both panels whatever
											// the result. Declining either confirmation only
											// redraws the originating panel.
											CmdProgressDialog.start(SmbFileBrowserAct2.this,
													2,
													getString(R.string.move_job),
													targetPath,
													pathList,
													new ResultCallback() {
														public void onMoveFinished(Boolean result) {
															pathList.clear();
															refreshBothPanels();
														}

														@Override
														public void run(Object arg) {
															onMoveFinished((Boolean) arg);
														}
													});
										} else {
											if (paneIndex == 1) {
												smbPanel.refreshAdapter();
											} else {
												localPanel.refreshAdapter();
											}
										}
									}

									@Override
									public void run(Object arg) {
										onMoveConfirmed((Boolean) arg);
									}
								});
							}
						}

						// This redraw runs for every outcome as soon as the follow-up dialog has
						// been shown, not after the job ends.
						if (paneIndex == 1) {
							smbPanel.refreshAdapter();
						} else {
							localPanel.refreshAdapter();
						}
					}

					@Override
					public void run(Object arg) {
						onActionChosen(arg == null ? null : 1);
					}
				});

			}
		}
	}

	public void uploadFiles(ArrayList<FileItem> items, SmbFileItem currentDir, final int paneIndex) {
		// Requires a non-empty list and a remote directory as destination; otherwise the call does
		// nothing.
		if (items.size() > 0) {
			if (currentDir.isDirectory) {
				String toPath = currentDir.path;
				final ArrayList<FileItem> items1 = items;
				final SmbFileItem tdir = currentDir;
				// Shows SmbFileUploadDialog with the destination path, and on OK uploads only
				// items still marked (loading). items1 is the caller's list, so clearing it empties
				// the list that was passed in.
				SmbFileUploadDialog.showDialog(SmbFileBrowserAct2.this, getString(R.string.upload) + " ( <-- )", 1, toPath, items, new ResultCallback() {
					public void onResult(Boolean result) {
						if (result != null && result.booleanValue()) {
							try {
								final ArrayList<FileItem> list = new ArrayList<FileItem>();
								for (int i = 0; i < items1.size(); i++) {
									FileItem item = items1.get(i);
									if (item.loading) {
										list.add(item);
									}
								}
								items1.clear();
								if (list.size() == 0) {
									if (paneIndex == 1) {
										smbPanel.refreshAdapter();
									} else {
										localPanel.refreshAdapter();
									}
								} else {
									// UploadFileTask2 receives the filtered list and the remote
									// directory. Both panels reload when it calls back, whatever
									// the outcome.
									UploadFileTask2.create(SmbFileBrowserAct2.this,
											getString(R.string.upload),
											list,
											tdir, new ResultCallback() {
												public void onResult(Boolean result) {
													list.clear();
													refreshBothPanels();
												}

												@Override
												public void run(Object arg) {
													onResult((Boolean) arg);
												}
											});
								}
							} catch (Exception e) {
								LogUtil.e(e);
								if (e.getMessage() != null) {
									ToastUtil.show(SmbFileBrowserAct2.this, e.getMessage(), Toast.LENGTH_LONG);
								}
							}
						} else {
							if (paneIndex == 1) {
								smbPanel.refreshAdapter();
							} else {
								localPanel.refreshAdapter();
							}
						}
					}

					@Override
					public void run(Object arg) {
						onResult((Boolean) arg);
					}
				});
			}
		}
	}

	public void downloadFiles(ArrayList<SmbFileItem> items, final File dir, final int paneIndex) {
		// Works like uploadFiles in the other direction: remote items marked selected go into the
		// local directory dir. fromPath holds that local destination path for the dialog text.
		if (items.size() > 0) {
			if (dir.isDirectory()) {
				String fromPath = dir.getAbsolutePath();
				final ArrayList<SmbFileItem> items1 = items;
				final File tdir = dir;
				SmbFileDownloadDialog.show(SmbFileBrowserAct2.this, getString(R.string.download) + " ( --> )", 1, fromPath, items, new ResultCallback() {
					public void onResult(Boolean result) {
						if (result != null && result.booleanValue()) {
							try {
								final ArrayList<SmbFileItem> list = new ArrayList<SmbFileItem>();
								for (int i = 0; i < items1.size(); i++) {
									SmbFileItem item = items1.get(i);
									if (item.selected) {
										list.add(item);
									}
								}
								// Clearing items1 empties the caller's list. An empty selection
								// after the dialog only redraws the originating panel.
								items1.clear();
								if (list.size() == 0) {
									if (paneIndex == 1) {
										smbPanel.refreshAdapter();
									} else {
										localPanel.refreshAdapter();
									}
								} else {
									// DownloadFileTask2 receives the selection and the local
									// directory. Both panels reload when it calls back, whatever
									// the result.
									DownloadFileTask2.showTask(SmbFileBrowserAct2.this,
											getString(R.string.download),
											list,
											tdir, new ResultCallback() {
												public void onResult(Boolean result) {
													list.clear();
													refreshBothPanels();
												}

												@Override
												public void run(Object arg) {
													onResult((Boolean) arg);
												}
											});
								}
							} catch (Exception e) {
								LogUtil.e(e);
								if (e.getMessage() != null) {
									ToastUtil.show(SmbFileBrowserAct2.this, e.getMessage(), Toast.LENGTH_LONG);
								}
							}
						} else {
							if (paneIndex == 1) {
								smbPanel.refreshAdapter();
							} else {
								localPanel.refreshAdapter();
							}
						}
					}

					@Override
					public void run(Object arg) {
						onResult((Boolean) arg);
					}
				});
			}
		}
	}

	public void confirmDeleteFile(final SmbFileItem item) {
		// Folders get an extra warning that their contents are deleted too; files show their name
		// on its own line.
		String msg;
		if (item.isDirectory) {
			msg = String.format(getString(R.string.msg_folder_delete_question), item.name) + "\n" +
					getString(R.string.msg_warn_delete_files_in_folder);
		} else {
			msg = getString(R.string.msg_file_delete_question) + "\n" + item.name;
		}
		// On confirmation a one-item list goes to DeleteFileTask, and the remote panel reloads
		// only on success.
		DialogHelper.showConfirm(this, getString(R.string.notice_caption), msg, new ResultCallback() {
			public void onResult(Boolean result) {
				if (result != null && result) {
					ArrayList<SmbFileItem> items = new ArrayList<SmbFileItem>();
					items.add(item);
					new DeleteFileTask(SmbFileBrowserAct2.this, items, new ResultCallback() {
						public void onResult(Boolean result) {
							if (result != null && result.booleanValue()) {
								smbPanel.refresh();
							}
						}

						@Override
						public void run(Object arg) {
							onResult((Boolean) arg);
						}
					}).startTask(new Void[]{null});
				}
			}

			@Override
			public void run(Object arg) {
				onResult((Boolean) arg);
			}
		});
	}

	@Override
	public void onClick(View v) {
		// Buttons are told apart by reference, so a view with no branch here does nothing when
		// tapped.
		if (selectBtnLayout == v) {
			toggleSelectMode();
		} else if (closeBtn == v) {
			finish();
		} else if (selectAllBtn == v) {
			panelPager.getCurrentPanel().selectAll(this);
		} else if (unSelectAllBtn == v) {
			panelPager.getCurrentPanel().deselectAll(this);
		} else if (helpBtn == v) {
			// Tapping help stops the pulse and restores full opacity; otherwise fillAfter would
			// keep whatever alpha the animation had reached.
			helpBtn.clearAnimation();
			helpBtn.setAlpha(1);
			Intent intent = new Intent(this, SmbTutorialAct.class);
			startActivity(intent);
		} else if (deleteBtnLayout == v) {
			// The delete button depends on the current panel. Panel 2 goes through
			// archiveSelectedFiles, which offers trash or delete, and panel 1 deletes on the share
			// through deleteSelected.
			SmbFileListView panel = panelPager.getCurrentPanel();
			if (panel != null) {
				int paneIndex = panel.getPaneIndex();
				if (paneIndex == 2) {
					archiveSelectedFiles();
				} else if (paneIndex == 1) {
					deleteSelected();
				}
			}

		} else if (leftMoveBtnLayout == v) {

		} else if (leftCopyBtnLayout == v) {
			// Left copy downloads the remote selection into the local folder; right copy uploads
			// local items into the remote folder.
			downloadSelected();
		} else if (rightMoveBtnLayout == v) {

		} else if (rightCopyBtnLayout == v) {
			uploadSelected();
		} else if (leftMaximizeBtn == v) {
			// The button's tag holds its toggle state as a Boolean, and a missing tag counts as
			// false. So the first tap maximizes by hiding the other panel and swapping the icon,
			// and the next tap shows the other panel again.
			boolean checked = false;
			Object tagObj = leftMaximizeBtn.getTag();
			if (tagObj != null && tagObj instanceof Boolean) {
				checked = ((Boolean) tagObj).booleanValue();
			}
			checked = !checked;
			if (checked) {
				leftMaximizeBtn.setImageResource(R.drawable.smb_overlap_rectangle);
				rightPanelLayout.setVisibility(View.GONE);
			} else {
				leftMaximizeBtn.setImageResource(R.drawable.smb_rectangle2);
				rightPanelLayout.setVisibility(View.VISIBLE);
			}
			leftMaximizeBtn.setTag(checked);
		} else if (rightMaximizeBtn == v) {
			boolean checked = false;
			Object tagObj = rightMaximizeBtn.getTag();
			if (tagObj != null && tagObj instanceof Boolean) {
				checked = ((Boolean) tagObj).booleanValue();
			}
			checked = !checked;
			if (checked) {
				rightMaximizeBtn.setImageResource(R.drawable.smb_overlap_rectangle);
				leftPanelLayout.setVisibility(View.GONE);
			} else {
				rightMaximizeBtn.setImageResource(R.drawable.smb_rectangle2);
				leftPanelLayout.setVisibility(View.VISIBLE);
			}
			rightMaximizeBtn.setTag(checked);
		}
	}

	/**
	 * The dialog is prefilled with rawName, and an invalid or unchanged name ends without further
	 * calls. An existing target name gives a toast; otherwise FileMgr renames the file, and the
	 * local panel reloads only when updateLocal is true and the rename worked.
	 */
	public void renameLocalFile(final FileItem item, final boolean updateLocal, final Runnable afterRenamed) {
		String title = getString(R.string.title_rename);
		String caption = getString(R.string.msg_enter_new_name);
		String note = String.format(getString(R.string.msg_warning_new_name), "/:*?<>|");
		DialogHelper.showInputDialog(SmbFileBrowserAct2.this, title, caption, item.rawName, note, new ResultCallback() {
			public void onNameEntered(String newName) {
				try {
					if (Util.isValidFileName(newName) && !item.rawName.equals(newName)) {
						File newFile = new File(item.file.getParentFile(), newName);
						if (newFile.exists()) {
							String errmsg = String.format(getString(R.string.msg_exist_filename), newName);
							ToastUtil.show(SmbFileBrowserAct2.this, errmsg, Toast.LENGTH_SHORT);
						} else {
							boolean result = FileMgr.rename(SmbFileBrowserAct2.this, item.file, newName, true);
							if (result && updateLocal) {
								localPanel.refresh();
							}
						}
						// afterRenamed runs after both the existing-name toast and a rename
						// attempt, but not for an invalid or unchanged name.
						if (afterRenamed != null) {
							afterRenamed.run();
						}
					}
				} catch (Exception e) {
					LogUtil.e(e);
				}
			}

			@Override
			public void run(Object arg) {
				onNameEntered((String) arg);
			}
		});
	}

	/**
	 * Same flow for a remote item, but the rename is a RenameFileTask, so afterRenamed runs later
	 * from the task's callback, whatever the result.
	 */
	public void renameRemoteFile(final SmbFileItem item, final boolean updateRemote, final Runnable afterRenamed) {
		String title = getString(R.string.title_rename);
		String caption = getString(R.string.msg_enter_new_name);
		String note = String.format(getString(R.string.msg_warning_new_name), "/:*?<>|");
		DialogHelper.showInputDialog(SmbFileBrowserAct2.this, title, caption, item.name, note, new ResultCallback() {
			public void onNameEntered(String newName) {
				try {
					if (Util.isValidFileName(newName) && !item.name.equals(newName)) {
						new RenameFileTask(SmbFileBrowserAct2.this, item, newName, new ResultCallback() {
							public void onResult(Boolean result) {
								if (result != null && result.booleanValue()) {
									if (updateRemote) {
										smbPanel.refresh();
									}
								}
								if (afterRenamed != null) {
									afterRenamed.run();
								}
							}

							@Override
							public void run(Object arg) {
								onResult((Boolean) arg);
							}
						}).startTask(new Void[]{null});
					}
				} catch (Exception e) {
					LogUtil.e(e);
				}
			}

			@Override
			public void run(Object arg) {
				onNameEntered((String) arg);
			}
		});
	}

	public void showFileInfo(final SmbFileItem item) {
		// A false return means a spinner is already showing, so this request is dropped.
		if (showProgressDialog() == false) {
			return;
		}
		// Builds the lists on a worker pool thread, then uses runOnUiThread to dismiss the spinner
		// and show DetailInfoDialog. namelist and valuelist stay index-aligned because each add
		// pairs a label with its value.
		Runnable r = new Runnable() {
			Bitmap bmp = null;

			@Override
			public void run() {
				bmp = null;
				String title = null;
				if (item.isDirectory) {
					title = getString(R.string.folder_details);
				} else {
					title = getString(R.string.file_details);
				}
				String date = item.dateText;
				final ArrayList<String> namelist = new ArrayList<String>();
				final ArrayList<String> valuelist = new ArrayList<String>();

				namelist.add(getString(R.string.file_info_path));
				valuelist.add(item.path);

				namelist.add(getString(R.string.file_info_name));
				valuelist.add(item.name);

				namelist.add(getString(R.string.file_info_date));
				valuelist.add(date);

				// The size row, and the hash row further down, appear only for files.
				if (!item.isDirectory) {
					namelist.add(getString(R.string.file_info_size));
					valuelist.add(Formatter.formatFileSize(SmbFileBrowserAct2.this, item.size));
				}

				// Permission text is "d" or "-", followed by "r" and "w" when allowed. For
				// example, a readable, non-writable folder gives "dr" and a readable, writable
				// file gives "-rw".
				String attr = "";
				if (item.isDirectory) {
					attr += "d";
				} else {
					attr += "-";
				}
				if (item.canRead) {
					attr += "r";
				}
				if (item.canWrite) {
					attr += "w";
				}
				namelist.add(getString(R.string.file_info_permission));
				valuelist.add(attr);

				if (!item.isDirectory) {
					namelist.add("Hash");
					valuelist.add(String.valueOf(item.hash));
				}

				final String title1 = title;

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dismissProgress();
						// The thumbnail is read on the UI thread just before the dialog is built.
						bmp = item.thumbnail;

						DetailInfoDialog dlg = new DetailInfoDialog();
						dlg.show(
								SmbFileBrowserAct2.this,
								title1,
								namelist,
								valuelist,
								null,
								bmp
						);
					}
				});
			}
		};

		// The runnable goes to the app's worker pool, so the UI thread stays free while the lists
		// are assembled.
		ImageViewerApp.getExecutor().execute(r);
	}

	public void showFileDetails(FileItem item) {
		// Stops the previous detail task before starting a new one, so only the latest is kept and
		// onDestroy can stop it.
		if (detailTask != null) {
			detailTask.stopTask();
		}
		detailTask = new DetailFileTask(this, item);
		detailTask.startTask(new Void[]{null});
	}

	public void moveToTrash(final FileItem item) {
		// ArchiveActionDialog returns two Booleans. The first confirms; the second picks
		// MoveTrashCanProgressDialog when true, or CmdProgressDialog operation 3 with an empty
		// target path otherwise. Either way the local panel reloads on success.
		final ArrayList<String> list = new ArrayList<String>();
		list.add(item.path);
		ArchiveActionDialog dialog = new ArchiveActionDialog(this, new PairCallback() {
			@Override
			public void onResult(Object first, Object second) {
				onConfirmed((Boolean) first, (Boolean) second);
			}

			public void onConfirmed(Boolean result1, Boolean result2) {
				if (result1 != null && result1.booleanValue()) {
					final ArrayList<String> list = new ArrayList<String>();
					list.add(item.path);
					if (result2 != null && result2.booleanValue()) {
						File[] fileArr = new File[list.size()];
						for (int i = 0; i < list.size(); i++) {
							fileArr[i] = new File(list.get(i));
						}
						MoveTrashCanProgressDialog.start(SmbFileBrowserAct2.this, getString(R.string.to_trash_job), fileArr, new ResultCallback() {
							public void onResult(Boolean result) {
								if (result != null && result.booleanValue()) {
									localPanel.refresh();
								}
							}

							@Override
							public void run(Object arg) {
								onResult((Boolean) arg);
							}
						});
					} else {
						CmdProgressDialog.start(SmbFileBrowserAct2.this,
								3,
								getString(R.string.delete_job),
								"",
								list,
								new ResultCallback() {
									public void onResult(Boolean result) {
										if (result != null && result.booleanValue()) {
											localPanel.refresh();
										}
									}

									@Override
									public void run(Object arg) {
										onResult((Boolean) arg);
									}
								});
					}
				}
			}
		});
		// The dialog receives the same single path that the callback rebuilds for the job.
		dialog.setFiles(list);
		dialog.show();
	}

	private void stopEncodingCheck() {
		// Does nothing when no check is running.
		if (encodingTask != null) {
			encodingTask.stopTask();
			encodingTask = null;
		}
	}

	public void checkEncodingAndView(final File file) {
		// The viewer opens only when the activity is not finishing and StringUtils.isNotNull
		// accepts the returned encoding name.
		stopEncodingCheck();
		encodingTask = new EncodingCheckerTask(SmbFileBrowserAct2.this, file, new ResultCallback() {
			public void onEncodingDetected(String code) {
				if (isFinishing() == false) {
					if (StringUtils.isNotNull(code)) {
						Util.startCodeViewer(SmbFileBrowserAct2.this, file, code, true);
					}
				}
			}

			@Override
			public void run(Object arg) {
				onEncodingDetected((String) arg);
			}
		});
		// startCheck begins detection. The callback fires later, possibly after the user has left,
		// which is why it checks isFinishing.
		encodingTask.startCheck();
	}

	public void toggleSelectMode() {
		// The remote panel's mode is the reference, and both panels receive its negation.
		boolean isSelect = smbPanel.isSelectMode();
		isSelect = !isSelect;
		smbPanel.setSelectionMode(isSelect);
		localPanel.setSelectionMode(isSelect);
		// In select mode the select-all controls replace the help button, whose pulse is cleared,
		// and the select icon gets its highlighted background.
		if (isSelect) {
			selectMarkLayout.setVisibility(View.VISIBLE);
			helpBtn.setVisibility(View.GONE);
			helpBtn.clearAnimation();
			selectBtn.setBackgroundResource(R.drawable.fc_toolbar_org2_sel2);
		} else {
			selectMarkLayout.setVisibility(View.GONE);
			helpBtn.setVisibility(View.VISIBLE);
			selectBtn.setBackgroundResource(R.drawable.fc_toolbar_org2);
		}
	}

	private void archiveSelectedFiles() {
		// Collects the paths of items marked (loading) in the current panel. With none, a toast is
		// shown instead of the dialog.
		ArrayList<String> list = new ArrayList<String>();
		final SmbFileListView panel = panelPager.getCurrentPanel();
		if (panel != null) {
			List<FileItem> plist = panel.getSelectedItems();
			if (plist != null) {
				for (FileItem item : plist) {
					if (item.loading) {
						list.add(item.path);
					}
				}
			}
		}
		if (list.size() > 0) {
			final int paneIndex = panel.getPaneIndex();
			final ArrayList<String> fileList = list;
			// Uses the same two-Boolean dialog as moveToTrash. Trash results reach onPasteResult
			// only when true, while delete results always do, so a failed delete redraws instead
			// of reloading.
			ArchiveActionDialog dialog = new ArchiveActionDialog(this, new PairCallback() {
				@Override
				public void onResult(Object first, Object second) {
					onConfirmed((Boolean) first, (Boolean) second);
				}

				public void onConfirmed(Boolean result, Boolean result2) {
					if (result != null && result.booleanValue()) {
						if (fileList.size() == 0) {
							if (paneIndex == 1) {
								smbPanel.refreshAdapter();
							} else {
								localPanel.refreshAdapter();
							}
							return;
						}
						if (result2 != null && result2.booleanValue()) {
							File[] fileArr = new File[fileList.size()];
							for (int i = 0; i < fileList.size(); i++) {
								fileArr[i] = new File(fileList.get(i));
							}
							MoveTrashCanProgressDialog.start(SmbFileBrowserAct2.this, getString(R.string.to_trash_job), fileArr, new ResultCallback() {
								public void onResult(Boolean result) {
									if (result != null && result.booleanValue()) {
										onPasteResult(paneIndex, result);
									}
								}

								@Override
								public void run(Object arg) {
									onResult((Boolean) arg);
								}
							});
						} else {
							CmdProgressDialog.start(SmbFileBrowserAct2.this,
									3,
									getString(R.string.delete_job),
									"",
									fileList,
									new ResultCallback() {
										public void onResult(Boolean result) {
											onPasteResult(paneIndex, result);
										}

										@Override
										public void run(Object arg) {
											onResult((Boolean) arg);
										}
									});
						}
					}
					// Runs for every dialog result, on the panel captured when the dialog opened.
					panel.refreshAdapter();
				}
			});
			dialog.setFiles(fileList);
			dialog.show();
		} else {
			ToastUtil.show(SmbFileBrowserAct2.this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
		}
	}

	private void deleteSelected() {
		// Deletes on the share the items marked selected in the current panel.
		final ArrayList<SmbFileItem> selected = new ArrayList<SmbFileItem>();
		SmbFileListView panel = panelPager.getCurrentPanel();
		if (panel != null) {
			List<SmbFileItem> plist = panel.getSelectedItems();
			if (plist != null) {
				for (SmbFileItem item : plist) {
					if (item.selected) {
						selected.add(item);
					}
				}
			}
		}
		if (selected.size() > 0) {
			SmbFileDeleteDialog.show(SmbFileBrowserAct2.this, getString(R.string.explorer_confirm_delete), selected, new ResultCallback() {
				// After confirmation the selection is filtered again, so only items still selected
				// when the dialog closes are deleted; if none remain a toast is shown. The remote
				// panel reloads straight away, and again when the task succeeds.
				public void onResult(Boolean result) {
					if (result != null && result.booleanValue()) {
						ArrayList<SmbFileItem> newSelected = new ArrayList<SmbFileItem>();
						for (int i = 0; i < selected.size(); i++) {
							if (selected.get(i).selected) {
								newSelected.add(selected.get(i));
							}
						}
						if (newSelected.size() > 0) {
							new DeleteFileTask(SmbFileBrowserAct2.this, newSelected, new ResultCallback() {
								public void onResult(Boolean result) {
									if (result != null && result.booleanValue()) {
										smbPanel.refresh();
									}
								}

								@Override
								public void run(Object arg) {
									onResult((Boolean) arg);
								}
							}).startTask(new Void[]{null});
						} else {
							ToastUtil.show(SmbFileBrowserAct2.this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
						}
						smbPanel.refresh();
					}
				}

				@Override
				public void run(Object arg) {
					onResult((Boolean) arg);
				}
			});
		} else {
			ToastUtil.show(SmbFileBrowserAct2.this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
		}
	}

	private void uploadSelected() {
		ArrayList<FileItem> list = new ArrayList<FileItem>();
		// Uploads the local panel's marked (loading) items into the remote panel's current directory and
		// tags the job with pane index 2.
		SmbFileListView panel = localPanel.self();
		List<FileItem> plist = panel.getSelectedItems();
		if (plist != null) {
			for (FileItem item : plist) {
				if (item.loading) {
					list.add(item);
				}
			}
		}
		if (list.size() > 0) {
			uploadFiles(list, smbPanel.self().getCurrentDir(), 2);
		} else {
			ToastUtil.show(SmbFileBrowserAct2.this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
		}
	}

	private void downloadSelected() {
		ArrayList<SmbFileItem> list = new ArrayList<SmbFileItem>();
		// Downloads the remote panel's selected items into the local panel's display path and tags
		// the job with pane index 1.
		FileListView panel = smbPanel.self();
		List<SmbFileItem> plist = panel.getSelectedItems();
		if (plist != null) {
			for (SmbFileItem item : plist) {
				if (item.selected) {
					list.add(item);
				}
			}
		}
		if (list.size() > 0) {
			String to = localPanel.getCurrentPath();
			downloadFiles(list, new File(to), 1);
		} else {
			ToastUtil.show(SmbFileBrowserAct2.this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
		}
	}

	public void sendFiles(File file, boolean isAll) {
		// Only a single regular file is sent; a null file or a directory ends with a no-selection
		// toast. isAll only changes the dialog title.
		ArrayList<File> list2 = new ArrayList<File>();
		String title;
		if (isAll) {
			title = getString(R.string.popup_menitem_sendto_all);
		} else {
			title = getString(R.string.popup_menitem_sendto);
		}

		StringBuilder sb = new StringBuilder(getString(R.string.msg_sendall_selected_files) + "\n");
		if (file != null && file.isFile()) {
			sb.append(file.getName() + "\n");
			list2.add(file);
		}

		if (list2.size() == 0) {
			ToastUtil.show(SmbFileBrowserAct2.this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
			return;
		}

		new SendDialog(SmbFileBrowserAct2.this, list2, isAll).show(title, sb.toString());
	}

	public void openLocalFile(final FileItem item, File file) {
		// Returns at once when the notification check redirects, and does nothing for a missing
		// file.
		if (NotificationUtil.checkAndRedirectIfNotificationsDisabled(this)) {
			return;
		}
		if (file.exists()) {
			// itemCount serves as the archive type code for Util.isSupport7Zip and for the unzip
			// calls. Supported archives open UnZipBrowserDialog in the archive's own folder; other
			// files go to Util.startRelativeViewer.
			if (AppSettings.getInstance().zipPreviewEnabled && Util.isSupport7Zip(item.itemCount)) {
				File tdir = file.getParentFile();
				if (!tdir.isDirectory()) {
					return;
				}
				// The encoding choices come from the ftpencoding string array, with the charset
				// from AppSettings passed along as the current value.
				ArrayList<String> codeList = new ArrayList<String>();
				String[] codes = getResources().getStringArray(R.array.ftpencoding);
				for (int i = 0; i < codes.length; i++) {
					codeList.add(codes[i]);
				}
				String charset = AppSettings.getInstance().zipCharset;

				final File zipfile = file;
				UnZipBrowserDialog.show(this,
						String.format(getString(R.string.explorer_select_target_folder), getString(R.string.unzip)),
						tdir.getAbsolutePath(),
						4,
						zipfile, codeList, charset, item.itemCount, new ResultCallback() {
							@Override
							public void run(Object arg) {
								run((String[]) arg);
							}

							// The dialog answers with a String array. One element means preview
							// instead of extract. Three or more carry the target folder at index 0
							// and a value at index 1 that is passed unchanged to the unzip call.
							// Null does nothing.
							public void run(final String[] results) {
								if (results != null) {
									if (results.length == 1) {
										previewLocalArchive(item, zipfile);
										return;
									}
									if (results.length >= 3) {
										final File upfolder = new File(results[0]);
										// Extraction is refused with a toast unless the target is
										// an existing, writable directory.
										if (!upfolder.exists() || !upfolder.isDirectory() || !upfolder.canWrite()) {
											ToastUtil.show(SmbFileBrowserAct2.this, getString(R.string.msg_cannot_write_selectfolder), Toast.LENGTH_SHORT);
											return;
										}
										// always unzip in the background
										results[2] = "true";
										// Because index 2 is forced to "true", the foreground
										// UnZipProgressDialogEx branch runs only when
										// BackgroundTaskHolder has no instance.
										boolean isBg = Boolean.parseBoolean(results[2]);
										if (isBg && BackgroundTaskHolder.getInstance() != null) {
											// A connected service starts at once. Otherwise a
											// one-shot callback is registered and connect is
											// called; the callback removes itself, and on
											// onConnected it starts the unzip unless the activity
											// is finishing.
											if (BackgroundTaskHolder.getInstance().isConnected()) {
												BackgroundTaskHolder.getInstance().startUnzip(zipfile, upfolder, item.itemCount, results[1]);
											} else {
												BackgroundTaskHolder.getInstance().addCallback(new ServiceCallback() {
													@Override
													public void onDisconnected() {
														// On disconnect the callback only unregisters
														// itself, so no unzip is started.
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
														BackgroundTaskHolder.getInstance().startUnzip(zipfile, upfolder, item.itemCount, results[1]);
													}
												});
												BackgroundTaskHolder.getInstance().connect();
											}
											// The job manager screen opens right away in both
											// cases, even while the service is still connecting.
											Intent intent = new Intent(SmbFileBrowserAct2.this, UnZipWorkingMgrDialog.class);
											startActivity(intent);
										} else {
											// Foreground extraction reloads the local panel when
											// it succeeds and the target folder still exists.
											UnZipProgressDialogEx.showProgress(SmbFileBrowserAct2.this,
													getString(R.string.unzip),
													zipfile,
													upfolder,
													item.itemCount,
													results[1],
													false,
													new ResultCallback() {
														public void onResult(Boolean result) {
															if (result != null && result.booleanValue()) {
																File dir = new File(results[0]);
																if (dir.exists() && dir.isDirectory()) {
																	localPanel.refresh();
																}
															}
														}

														@Override
														public void run(Object arg) {
															onResult((Boolean) arg);
														}
													});
										}
									}
								}
							}
						});
			} else {
				Util.startRelativeViewer(this, file, false);
			}
		}
	}

	public void openRemoteFile(SmbFileItem item, File file) {
		// Same flow as openLocalFile, with fileType as the type code and a different start folder
		// for the target picker.
		if (NotificationUtil.checkAndRedirectIfNotificationsDisabled(this)) {
			return;
		}
		if (file.exists()) {
			if (AppSettings.getInstance().zipPreviewEnabled && Util.isSupport7Zip(item.fileType)) {
				// The picker starts in the Pref_ZipPreview_WorkDir folder when it is set and is a
				// writable directory; otherwise it starts in Temp on external storage.
				String path = PrefUtil.getString(SmbFileBrowserAct2.this, "Pref_ZipPreview_WorkDir");
				if (path == null || path.length() == 0) {
					path = Environment.getExternalStorageDirectory() + "/Temp";
				} else {
					File tempdir = new File(path);
					if (!tempdir.exists() || !tempdir.isDirectory() || !tempdir.canWrite()) {
						path = Environment.getExternalStorageDirectory() + "/Temp";
					}
				}

				final File tdir = new File(path);
				// Creates the start folder when absent, so the picker opens on a folder that
				// exists.
				if (!tdir.exists()) {
					tdir.mkdirs();
				}

				ArrayList<String> codeList = new ArrayList<String>();
				String[] codes = getResources().getStringArray(R.array.ftpencoding);
				for (int i = 0; i < codes.length; i++) {
					codeList.add(codes[i]);
				}
				String charset = AppSettings.getInstance().zipCharset;

				final SmbFileItem finalItem = item;
				final File zipfile = file;
				UnZipBrowserDialog.show(this,
						String.format(getString(R.string.explorer_select_target_folder), getString(R.string.unzip)),
						path,
						4,
						zipfile, codeList, charset, item.fileType, new ResultCallback() {
							@Override
							public void run(Object arg) {
								run((String[]) arg);
							}

							public void run(final String[] results) {
								if (results != null) {
									if (results.length == 1) {
										previewRemoteArchive(finalItem, zipfile);
										return;
									}
									if (results.length >= 3) {
										final File upfolder = new File(results[0]);
										if (!upfolder.exists() || !upfolder.isDirectory() || !upfolder.canWrite()) {
											ToastUtil.show(SmbFileBrowserAct2.this, getString(R.string.msg_cannot_write_selectfolder), Toast.LENGTH_SHORT);
											return;
										}
										// always unzip in the background
										results[2] = "true";
										boolean isBg = Boolean.parseBoolean(results[2]);
										if (isBg && BackgroundTaskHolder.getInstance() != null) {
											if (BackgroundTaskHolder.getInstance().isConnected()) {
												BackgroundTaskHolder.getInstance().startUnzip(zipfile, upfolder, finalItem.fileType, results[1]);
											} else {
												BackgroundTaskHolder.getInstance().addCallback(new ServiceCallback() {
													@Override
													public void onDisconnected() {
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
														BackgroundTaskHolder.getInstance().startUnzip(zipfile, upfolder, finalItem.fileType, results[1]);
													}
												});
												BackgroundTaskHolder.getInstance().connect();
											}
											Intent intent = new Intent(SmbFileBrowserAct2.this, UnZipWorkingMgrDialog.class);
											startActivity(intent);
										} else {
											UnZipProgressDialogEx.showProgress(SmbFileBrowserAct2.this,
													getString(R.string.unzip),
													zipfile,
													upfolder,
													finalItem.fileType,
													results[1],
													false,
													new ResultCallback() {
														public void onResult(Boolean result) {
															if (result != null && result.booleanValue()) {
																File dir = new File(results[0]);
																if (dir.exists() && dir.isDirectory()) {
																	// After a foreground unzip, the browser opens on the
																	// target folder, and this activity finishes only if
																	// that launch went ahead.
																	if (openInBrowser(dir) == true) {
																		finish();
																	}
																}
															}
														}

														@Override
														public void run(Object arg) {
															onResult((Boolean) arg);
														}
													});
										}
									}
								}
							}
						});
			} else {
				Util.startRelativeViewer(this, file, false);
			}
		}
	}

	public void previewLocalArchive(FileItem item, final File file) {
		// Chooses the preview by type code. Codes 80, 93, 35 and 81 go to SevenZipPreviewDialog
		// with the configured charset, replaced by UTF-8 for 35 and 81. Code 85 goes to
		// AlzPreviewDialog, and 86, 82 and 92 go to SevenZipPreviewDialog with an empty charset. A
		// supported code outside these sets opens nothing.
		if (Util.isSupport7Zip(item.itemCount)) {
			int type = item.itemCount;
			if (type == 80 || type == 93
					|| type == 35 || type == 81) {

				String charset = AppSettings.getInstance().zipCharset;
				if (type == 35 || type == 81) {
					charset = "UTF-8";
				}

				SevenZipPreviewDialog.show(SmbFileBrowserAct2.this,
						file.getName(),
						file,
						item.itemCount,
						charset,
						new ResultCallback() {
							// The preview's result is ignored.
							public void onResult(Boolean result) {

							}

							@Override
							public void run(Object arg) {
								onResult((Boolean) arg);
							}
						});
			} else if (type == 85) {
				AlzPreviewDialog.show(SmbFileBrowserAct2.this,
						file.getName(),
						file,
						new ResultCallback() {
							public void onResult(Boolean result) {

							}

							@Override
							public void run(Object arg) {
								onResult((Boolean) arg);
							}
						});
			} else if ((type == 86) || (type == 82) || (type == 92)) {
				String charset = "";
				SevenZipPreviewDialog.show(SmbFileBrowserAct2.this,
						file.getName(),
						file,
						item.itemCount,
						charset,
						new ResultCallback() {
							public void onResult(Boolean result) {

							}

							@Override
							public void run(Object arg) {
								onResult((Boolean) arg);
							}
						});
			}
		}
	}

	public void previewRemoteArchive(SmbFileItem item, final File file) {
		// Same dispatch as previewLocalArchive, keyed on the remote item's fileType instead of
		// itemCount.
		if (Util.isSupport7Zip(item.fileType)) {
			int type = item.fileType;
			if (type == 80 || type == 93
					|| type == 35 || type == 81) {

				String charset = AppSettings.getInstance().zipCharset;
				if (type == 35 || type == 81) {
					charset = "UTF-8";
				}

				SevenZipPreviewDialog.show(SmbFileBrowserAct2.this,
						file.getName(),
						file,
						item.fileType,
						charset,
						new ResultCallback() {
							public void onResult(Boolean result) {

							}

							@Override
							public void run(Object arg) {
								onResult((Boolean) arg);
							}
						});
			} else if (type == 85) {
				AlzPreviewDialog.show(SmbFileBrowserAct2.this,
						file.getName(),
						file,
						new ResultCallback() {
							public void onResult(Boolean result) {

							}

							@Override
							public void run(Object arg) {
								onResult((Boolean) arg);
							}
						});
			} else if ((type == 86) || (type == 82) || (type == 92)) {
				String charset = "";
				SevenZipPreviewDialog.show(SmbFileBrowserAct2.this,
						file.getName(),
						file,
						item.fileType,
						charset,
						new ResultCallback() {
							public void onResult(Boolean result) {

							}

							@Override
							public void run(Object arg) {
								onResult((Boolean) arg);
							}
						});
			}
		}
	}
}
