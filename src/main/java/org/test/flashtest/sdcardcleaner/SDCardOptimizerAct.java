/*
 * Shows used and free space for the device's primary storage and for one other storage directory,
 * and lets the user pick one of them as the root for the cleaner tools. Each resume or
 * swipe-refresh replaces the LoadTask, and onPause stops it. The task measures sizes in the
 * background, writes the found directories into the activity's fields, and then fills each card's
 * bar, percent, used and free views on the UI thread. The internalSelected flag is set by tapping
 * either storage card. It decides which directory getRootPath hands to the find screens and which
 * path the status and graph screens start from.
 */
package org.test.flashtest.sdcardcleaner;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.Formatter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.daldalor.AppUsage;
import com.daldalor.DiskUsage;
import com.daldalor.MountPoint;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import settings.AppSettings;
import org.dalvero.zipperplus7.R;
import org.test.flashtest.customview.GalaxyMenuAppCompatActivity;
import org.test.flashtest.customview.roundcorner.RoundCornerDialogBuilder;
import org.test.flashtest.sdcardstatus.ui.SDCardStatusActivity;
import org.test.flashtest.systeminfo.SystemDetailDialog;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ProgressDialogX;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.Util;
import org.test.flashtest.util.lollipop.LollipopFileUtils;
import storage.StorageUtil;

public class SDCardOptimizerAct extends GalaxyMenuAppCompatActivity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener 
{

	private SwipeRefreshLayout refreshLayout;
	
	private ViewGroup internalSDCardLayout;
	private ViewGroup externalSDCardLayout;
	
	private ImageView internalCheckIv;
	private ImageView externalCheckIv;
	
	private SDCardOptProgressBar internalProgressBar;
	private SDCardOptProgressBar externalProgressBar;
	private ProgressBar internalFallbackProgressBar;
	private ProgressBar externalFallbackProgressBar;
	private TextView internalPercentTv;
	private TextView externalPercentTv;
	private TextView internalUsedTv;
	private TextView externalUsedTv;
	private TextView internalFreeTv;
	private TextView externalFreeTv;
	
	private Button findLargeBtn;
	private Button findEmptyFolderBtn;
	private Button findEmptyFileBtn;
	private ViewGroup findDuplicateFileLayout;
	private Button findDuplicateFileBtn;
	private Button sdcardStatusBtn;
	private Button sdcardStatusGraphBtn;
	private ViewGroup sdcardStatusGraphLayout;
	private View bottomLine;
	
	/**
	 * True when the primary storage card is selected; buildViews sets it true, so primary is the
	 * default.
	 */
	private AtomicBoolean internalSelected = new AtomicBoolean(false);
	
	/**
	 * Written by LoadTask.doInBackground and null until a pass finds a matching directory, which
	 * getRootPath turns into an empty path.
	 */
	private File internalStorageDir;
	private File externalStorageDir;
	
	private SystemDetailDialog systemDetailDialog;
	
	/**
	 * The current load pass; only one is kept, and the previous one is stopped before a new one
	 * starts.
	 */
	private LoadTask loadTask;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		requestSupportActionBar();
		
		setContentView(R.layout.sdopt_optimizer_activity);

		buildViews();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Util.changeLanguage(this);
	}
	
    @Override
    protected void onResume()
    {
    	super.onResume();
        restartLoadTask();
    }
    
    /**
     * Stopping first marks the old task stopped, so if it still finishes, its onPostExecute
     * returns without touching the views.
     */
    private void restartLoadTask() {
        if (loadTask != null) {
            loadTask.stopTask();
        }
        loadTask = new LoadTask(this);
        loadTask.startTask(new Void[]{null});
    }
    
    private void buildViews()
    {
    	refreshLayout = (SwipeRefreshLayout)findViewById(R.id.refreshView);
    	internalSDCardLayout = (ViewGroup) findViewById(R.id.internalSDCardLayout);
    	externalSDCardLayout = (ViewGroup) findViewById(R.id.externalSDCardLayout);
    	
    	internalCheckIv = (ImageView) findViewById(R.id.internalSDCardCheckIv);
    	externalCheckIv = (ImageView) findViewById(R.id.externalSDCardCheckIv);
    	
    	// The layout may hold either the custom bar or a stock ProgressBar under these ids.
    	// Exactly one field of each pair is set, and every later update checks the custom field
    	// for null to choose which one to use.
    	View _internalProgressBar = findViewById(R.id.internalSDCardPb);
    	View _externalProgressBar = findViewById(R.id.externalSDCardPb);

    	if (_internalProgressBar instanceof SDCardOptProgressBar) {
        	internalProgressBar = (SDCardOptProgressBar) _internalProgressBar;
        } else {
        	internalFallbackProgressBar = (ProgressBar) _internalProgressBar;
        }
    	
    	if (_externalProgressBar instanceof SDCardOptProgressBar) {
        	externalProgressBar = (SDCardOptProgressBar) findViewById(R.id.externalSDCardPb);
        } else {
        	externalFallbackProgressBar = (ProgressBar) findViewById(R.id.externalSDCardPb);        	
        }
    	
    	internalPercentTv = (TextView) findViewById(R.id.internalSDCardPercentTv);
    	externalPercentTv = (TextView) findViewById(R.id.externalSDCardPercentTv);
    	
    	internalUsedTv = (TextView) findViewById(R.id.internalSDCardUsedTv);
    	externalUsedTv = (TextView) findViewById(R.id.externalSDCardUsedTv);
    	
    	internalFreeTv = (TextView) findViewById(R.id.internalSDCardFreeTv);
    	externalFreeTv = (TextView) findViewById(R.id.externalSDCardFreeTv);
    	
    	findLargeBtn = (Button) findViewById(R.id.findLargeBtn);
    	findEmptyFolderBtn = (Button) findViewById(R.id.findEmptyFolderBtn);
    	findEmptyFileBtn = (Button) findViewById(R.id.findEmptyFileBtn);
		findDuplicateFileLayout = (ViewGroup) findViewById(R.id.findDuplicateFileLayout);
		findDuplicateFileBtn = (Button) findViewById(R.id.findDuplicateFileBtn);
    	sdcardStatusBtn = (Button) findViewById(R.id.sdcardStatusBtn);
    	sdcardStatusGraphBtn = (Button) findViewById(R.id.sdcardStatusGraphBtn);
    	sdcardStatusGraphBtn.setText(getString(R.string.startpage_sdcard_usage) + " (" + getString(R.string.graph) + ")");
    	sdcardStatusGraphLayout = (ViewGroup) findViewById(R.id.sdcardStatusGraphVg);
		bottomLine = findViewById(R.id.bottomLine);
    	
    	findLargeBtn.setOnClickListener(this);
    	findEmptyFolderBtn.setOnClickListener(this);
    	findEmptyFileBtn.setOnClickListener(this);
    	findDuplicateFileBtn.setOnClickListener(this);
    	sdcardStatusBtn.setOnClickListener(this);
    	sdcardStatusGraphBtn.setOnClickListener(this);
    	
    	internalSDCardLayout.setOnClickListener(this);
    	externalSDCardLayout.setOnClickListener(this);
    	
		// Primary storage starts selected, matching the flag set next.
		internalCheckIv.setVisibility(View.VISIBLE);
		externalCheckIv.setVisibility(View.GONE);
		internalSelected.set(true);

        // Clears all values so no numbers show while the first load runs.
        resetProgressViews();
		
		if (refreshLayout != null) {
			refreshLayout.setOnRefreshListener(this);
		}

    	// On Android 10 the graph entry is hidden, so the storage chooser can only be reached on
    	// other versions.
    	if (LollipopFileUtils.isAndroid10() == true) {
    		sdcardStatusGraphLayout.setVisibility(View.GONE);
		}
    }
    
    /**
     * Returns an empty string when the selected storage was not found or loading has not finished;
     * callers pass that string on unchanged.
     */
    private String getRootPath() {
    	String rootPath = "";
        if (internalSelected.get()) {
            if (internalStorageDir != null) {
            	rootPath = internalStorageDir.getAbsolutePath();
            }
        } else {
        	if (externalStorageDir != null) {
        		rootPath = externalStorageDir.getAbsolutePath();
        	}
        }
        return rootPath;
    }
    
    /**
     * Both bars use a 0 to 100 scale because LoadTask feeds them a whole percentage.
     */
    private void resetProgressViews() {
        if (internalProgressBar != null) {
            internalProgressBar.setMax(100);
            internalProgressBar.setProgress(0);
        } else {
            internalFallbackProgressBar.setMax(100);
            internalFallbackProgressBar.setProgress(0);
        }
        internalPercentTv.setText("");
        internalUsedTv.setText("");
        internalFreeTv.setText("");

        if (externalProgressBar != null) {
            externalProgressBar.setMax(100);
            externalProgressBar.setProgress(0);
        } else {
            externalFallbackProgressBar.setMax(100);
            externalFallbackProgressBar.setProgress(0);
        }
        externalPercentTv.setText("");
        externalUsedTv.setText("");
        externalFreeTv.setText("");
    }
    
    /**
     * Runs one measuring pass: onPreExecute shows a wait dialog, doInBackground fills the size
     * fields and the activity's directory fields, and onPostExecute displays them.
     */
    class LoadTask extends CommonTask<Void, Void, Void> {
    	
    	private WeakReference activityRef;
    	/**
    	 * Shown in onPreExecute and dismissed either by stopTask or when results arrive.
    	 */
    	private ProgressDialog progressDialog;
    	private Runnable onFinished;
    	private boolean stopped;
    	
    	/**
    	 * -1 marks a value that was not measured; onPostExecute leaves the matching text blank for
    	 * any negative value.
    	 */
    	private long internalTotal = -1;
		private long internalFree = -1;
		private long internalUsed = -1;
		private double internalPercent = -1;
		
		private long externalTotal = -1;
		private long externalFree = -1;
		private long externalUsed = -1;
		private double externalPercent = -1;
    	
    	public LoadTask(Activity activity) {
    		activityRef = new WeakReference(activity);
    	}
    	
        /**
         * Checked between slow steps so that a stopped task, or an activity that is finishing or
         * already collected, ends the pass early.
         */
        private boolean isStopRequested() {
        	if (stopped || isCancelled() || activityRef == null || activityRef.get() == null || ((Activity)activityRef.get()).isFinishing()) {
        		return true;
        	} else {
        		return false;
        	}
        }

    	@Override
		protected void onPreExecute()
		{
            // With no live activity, no dialog is shown and progressDialog stays null, which the
            // later null checks allow for.
            Activity activity = (Activity) activityRef.get();
            if (activity == null || activity.isFinishing()) {
            	return;
            }
        	try {
				progressDialog = ProgressDialogX.show(activity, "", getString(R.string.msg_wait_a_moment));
			} catch (Exception e) {
				LogUtil.e(e);
			}
		}
		
		/**
		 * A second call returns at once. The stopped flag is set before cancelling so that
		 * isStopRequested sees it immediately. The dialog is dismissed only while the activity is
		 * still referenced.
		 */
		public void stopTask() {
			if (stopped) {
				return;
			}
			stopped = true;
			
			cancel(false);
			
			if (activityRef == null || activityRef.get() == null) {
				return ;
			}
            if (progressDialog != null) {
    			progressDialog.dismiss();
            }
		}
		
		@Override
		protected Void doInBackground(Void... params)
		{
            Activity activity = (Activity)activityRef.get();
            if (activity == null) {
                return null;
            }
            if (isStopRequested()) {
            	return null;
            }

			// Called before any size is read below; the stop check after it lets a pause end the
			// pass at this point.
			StorageUtil.refreshStorages();
			// Found again on every pass, so a storage that is gone no longer counts.
			internalStorageDir = null;
			externalStorageDir = null;
    		
    		if (isStopRequested()) {
    			return null;
    		}
    		
    		// A directory equal to the primary external storage directory becomes the primary
    		// entry, and any other becomes the second entry. Until a primary entry is known, each
    		// later second directory overwrites the earlier one. Once the primary is known, the
    		// loop stops right after storing the next second directory.
    		for (File dir:AppSettings.storageDirs) {
    			if (dir.exists() && dir.isDirectory()) {
    				if (FileUtil.isEqualsFolder(dir, Environment.getExternalStorageDirectory())) {
    					internalStorageDir = dir;
    					internalTotal = StorageUtil.getPrimaryTotalSize();
    					internalFree = StorageUtil.getPrimaryAvailableSize();
    					if (internalTotal != -1 && internalFree != -1) { 
    						internalUsed = internalTotal - internalFree;
    						// Example: total 1000 and free 250 give used 750 and percent 750 /
    						// 1000.0 * 100 = 75.0; dividing as double keeps the fraction.
    						internalPercent = internalUsed / (double) internalTotal * 100.0;
    					}
    				} else {
    					externalStorageDir = dir;
                		externalTotal = StorageUtil.getTotalSpace(dir);
    					externalFree = StorageUtil.getFreeSpace(dir);
    					if (externalTotal != -1 && externalFree != -1) { 
    						externalUsed = externalTotal - externalFree;
    						externalPercent = externalUsed / (double) externalTotal * 100.0;
    					}
	            		if (internalStorageDir != null && externalStorageDir != null) {
	            			break;
	            		}
    				}
    			}
        		// Checked after each directory so a stop request does not wait for the whole list.
        		if (isStopRequested()) {
        			return null;
        		}
    		}
    		return null;
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
    		Activity activity = (Activity)activityRef.get();
    		// A stopped or replaced task returns here, leaving the views to the task that replaced
    		// it.
    		if (activity == null || isStopRequested()) {
    			return ;
    		}
    		if (progressDialog != null && progressDialog.isShowing()) {
    			progressDialog.dismiss();
    		}
    		if (refreshLayout != null && refreshLayout.isRefreshing()) {
    			refreshLayout.setRefreshing(false);
    		}
    		
    		try {
        		// With neither storage found there is nothing to show, so the activity closes
        		// after a toast.
        		if (internalStorageDir == null && externalStorageDir == null) {
        			ToastUtil.show(activity, getString(R.string.sdopt_msg_doesnt_exist_sdcard), Toast.LENGTH_SHORT);
        			finish();
        			return ;
        		}
        		
        		if (internalStorageDir != null) {
        			internalSDCardLayout.setVisibility(View.VISIBLE);

                    // The cast truncates, so 75.9 percent shows as 75 on both the bar and the
                    // label.
                    if (internalPercent >= 0) {
                        if (internalProgressBar != null) {
                            internalProgressBar.setProgress((int) internalPercent);
                        } else {
                            internalFallbackProgressBar.setProgress((int) internalPercent);
                        }
                        internalPercentTv.setText((int) internalPercent + "%");
                    }
                    if (internalUsed >= 0) { internalUsedTv.setText(getString(R.string.used) + ": "+Formatter.formatFileSize(SDCardOptimizerAct.this, internalUsed));}
                    if (internalFree >= 0) { internalFreeTv.setText(getString(R.string.free) + ": "+Formatter.formatFileSize(SDCardOptimizerAct.this, internalFree));}

        		} else {
        			internalSDCardLayout.setVisibility(View.GONE);
        		}
        		
        		// Visibility is decided on every pass, so a storage that disappears between passes
        		// has its card hidden on the next refresh.
        		if (externalStorageDir != null) {
        			externalSDCardLayout.setVisibility(View.VISIBLE);

                    if (externalPercent >= 0) {
                        if (externalProgressBar != null) {
                            externalProgressBar.setProgress((int) externalPercent);
                        } else {
                            externalFallbackProgressBar.setProgress((int) externalPercent);
                        }
                        externalPercentTv.setText((int) externalPercent + "%");
                    }
                    if (externalUsed >= 0) { externalUsedTv.setText(getString(R.string.used) + ": "+Formatter.formatFileSize(SDCardOptimizerAct.this, externalUsed));}
                    if (externalFree >= 0) { externalFreeTv.setText(getString(R.string.free) + ": "+Formatter.formatFileSize(SDCardOptimizerAct.this, externalFree));}

        		} else {
        			externalSDCardLayout.setVisibility(View.GONE);
        		}
    		} catch (Exception e) {
    			LogUtil.e(e);
    		} finally {
        		if (onFinished != null) {
        			onFinished.run();
        		}
    		}
		}
    	
    }

    /**
     * For the primary storage it offers a list dialog. For the other storage it opens the usage
     * screen straight away with an entry built from the localized name and the card's absolute
     * path, and does nothing if that card was not found.
     */
    public void showStorageChooser() {
        if (systemDetailDialog != null) {
            try {
                systemDetailDialog.dismiss();
            } catch (Exception e) {
                LogUtil.e(e);
            }
        }
        if (internalSelected.get()) {
    		// labels and items are filled in the same order, so the position the user taps indexes
    		// the matching runnable in items.
    		final	ArrayList labels = new ArrayList();
    		final ArrayList items = new ArrayList(); 
    		items.clear();
    		String appItemLabel = getString(R.string.app_storage);
    		// The app storage entry is listed first, and only when MountPoint.appStorage(this) returns null.
    		if (MountPoint.appStorage(this) == null) {
    			labels.add(appItemLabel);
    			items.add(new AppItem(appItemLabel));
    		}
    		MountPoint storage = MountPoint.primaryStorage(this);
    		labels.add(storage.title);
    		items.add(new StorageItem(storage.title, storage));
    		CharSequence[] names = new CharSequence[labels.size()];
    		for (int i=0; i<labels.size(); i++) {
    			names[i] = (CharSequence) labels.get(i);
    		}
    		new RoundCornerDialogBuilder(SDCardOptimizerAct.this).setItems(
    				names, new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface idialog, int which) {
    						// Guards the index so a position outside items does nothing.
    						if (which >= 0 && which < items.size()) {
    							((Runnable)items.get(which)).run();
    						}
    					}
    				}).show();
    	} else {
    		if (externalStorageDir != null) {
    			String name = getString(R.string.sdopt_external_sd_card);
    			String path = externalStorageDir.getAbsolutePath();
    			new StorageItem(name, new MountPoint(name, path)).run();
    		}
    	}
    }

    private class AppItem extends ActionItem {
    	private String label;
    	public AppItem(String label) {
			this.label = label;
		}
		@Override
		public void run() {
			launchActivity(getKey(), label, "apps", AppUsage.class);
		}
	}

	private class StorageItem extends ActionItem {
    	private String label;
    	private MountPoint info;
    	StorageItem(String label, MountPoint info) {
	    	this.label = label;
	    	this.info = info;
		}
		@Override
		public void run() {
			launchActivity(buildKey(info), label, info.root, DiskUsage.class);
		}
	}

    /**
     * Base for the chooser entries: each entry's run opens a usage screen with title, root and key
     * extras.
     */
    private abstract class ActionItem implements Runnable {
		public String getKey() {
			return "app";
		}
		public String buildKey(MountPoint info) {
			// The key is "rooted" or "storage:", chosen by info.rooted, followed by info.root.
			return (info.rooted ? "rooted" : "storage:") + info.root;
		}
		public void launchActivity(String key, String title, String root, Class activityClass) {
			Intent i = new Intent(SDCardOptimizerAct.this, activityClass);
			i.putExtra("title", title);
			i.putExtra("root", root);
			i.putExtra("key", key);
			startActivity(i); 
		}
	}

    /**
     * Tool buttons pass the selected root to their screens; the two storage cards only change the
     * selection, which later taps read.
     */
    @Override
    public void onClick(View v)
    {
        
    	if (findLargeBtn == v) {
    		
        	Intent intent = new Intent(this, FindLargeFileActivity.class);
            intent.putExtra("extra_find_root_directory", getRootPath());
            startActivity(intent);
            
    	} else if (findEmptyFolderBtn == v) {
    		
    		Intent intent = new Intent(this, FindEmptyFolderActivity.class);
    		intent.putExtra("extra_find_root_directory", getRootPath());
    		startActivity(intent);

    	} else if (findEmptyFileBtn == v) {
    		
    		Intent intent = new Intent(this, FindZeroByteFileActivity.class);
    		intent.putExtra("extra_find_root_directory", getRootPath());
    		startActivity(intent);
    		
    	} else if (findDuplicateFileBtn == v) {

			Intent intent = new Intent(this, FindDuplicateFileActivity.class);
    		intent.putExtra("extra_find_root_directory", getRootPath());
    		startActivity(intent);
    		
    	} else if (sdcardStatusBtn == v) {
    		
    		Intent intent = new Intent(this, SDCardStatusActivity.class);
    		// The status screen receives which storage is selected as well as its path.
    		intent.putExtra("extra_start_is_external_storage", !internalSelected.get());
    		intent.putExtra("extra_start_mountpath", getRootPath());
    		startActivity(intent);
    		
    	} else if (sdcardStatusGraphBtn == v) {

            // Any failure while building the chooser is logged and, when it has a message, shown
            // as a toast rather than propagated.
            try {
                showStorageChooser();
            } catch (Exception e) {
                LogUtil.e(e);
                if (StringUtils.isNotNull(e.getMessage())) {
                    ToastUtil.show(this, e.getMessage(),Toast.LENGTH_SHORT);
                }
            }

    	} else if (internalSDCardLayout == v) {
    		
    		internalCheckIv.setVisibility(View.VISIBLE);
    		externalCheckIv.setVisibility(View.GONE);
    		internalSelected.set(true);
    		
    	} else if (externalSDCardLayout == v) {
    		
    		internalCheckIv.setVisibility(View.GONE);
    		externalCheckIv.setVisibility(View.VISIBLE);
    		internalSelected.set(false);
    		
    	}
    	
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.sdcard_opt_menu_for_actionbar, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        if (i == R.id.menu_settings) {
            startActivity(new Intent(SDCardOptimizerAct.this, SDCardOptimizerPref.class));
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Stops the pass so it does not update views after leaving; onResume starts a fresh one.
     */
    @Override
	protected void onPause()
	{
		super.onPause();

		if (loadTask != null) {
			loadTask.stopTask();
		}
	}

	/**
	 * A swipe starts a new pass, and that pass's onPostExecute turns the spinner off.
	 */
	@Override
	public void onRefresh()
	{
		restartLoadTask();
	}

}
