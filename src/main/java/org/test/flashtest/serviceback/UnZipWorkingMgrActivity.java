/*
 * Lists the jobs of the running UnZipService and lets the user clear or cancel them from the
 * options menu. Startup follows the same order as the password prompt: check that the service is
 * running, finish if it is not, then bind after 300 ms unless the activity was destroyed
 * meanwhile. refreshList copies service.getWorks() into works, which backs WorkingListAdapter, and
 * finishes the activity when the list comes back empty. Both menu actions run on new threads and
 * lock the activity, the same monitor refreshList holds while rewriting works. openFolder opens
 * the file browser at a job's location.
 */
package org.test.flashtest.serviceback;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Vector;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.ScrollMain;
import org.test.flashtest.serviceback.data.UnZipWork;
import org.test.flashtest.serviceback.interfaces.IUnZipCallback;
import org.test.flashtest.serviceback.interfaces.IUnZipService;

/**
 * 현재 작업중인 작업들을 컨트롤하는 액티비티
 * 
 * 
 */
public class UnZipWorkingMgrActivity extends Activity {
	private final String logTag = "UnZipWorkingMgrActivity";
	private ListView listView;

	/**
	 * Read by the menu worker threads and rewritten by refreshList; both do so under
	 * synchronized(this).
	 */
	Vector<UnZipWork> works;
	WorkingListAdapter workAdapter;

	boolean serviceBound = false;
	/**
	 * Set in onDestroy, so the delayed bind in checkServiceRunning does not run after teardown.
	 */
	boolean destroyed = false;
	IUnZipService service = null;
	final ServiceConnection serviceConnection = new WorkingMgrConnection(this);
	final IUnZipCallback callback = new WorkingMgrCallback(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.services_working_mgr_activity);
		works = new Vector<UnZipWork>();
		workAdapter = new WorkingListAdapter(this);
		listView = (ListView) findViewById(R.id.workingList);
		listView.setAdapter(workAdapter);

		checkServiceRunning();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.unzipworking_mgr_meu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		// Delete all removes only works that are finished or stopped. Running works are left in
		// place.
		case R.id.deleteall:
			new AlertDialog.Builder(UnZipWorkingMgrActivity.this).setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(getString(R.string.notice_caption)).setMessage(getString(R.string.msg_clear_history))
					.setPositiveButton(getString(R.string.ok_btn), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Runs on a new thread, so the service calls happen off the main
							// thread.
							new Thread(new Runnable() {
								@Override
								public void run() {
									try {
										synchronized (UnZipWorkingMgrActivity.this) {
											// If the service is not bound or not yet connected,
											// the thread returns without removing anything.
											if (!isServiceReady()) {
												return;
											}
											int len = works.size();
											// Walks works from the last index down to 0, calling
											// removeWork with each matching workId.
											for (int i = len - 1; i >= 0; i--) {
												UnZipWork item = works.get(i);
												if (item.finished || item.stopped) {
													service.removeWork(item.workId);
												}
											}
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}).start();

						}
					}).setNegativeButton(getString(R.string.cancel_btn), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					}).show();
			break;
		// Cancel all sends cancelWork only for works that are neither finished nor stopped. It is
		// the complement of the delete-all filter.
		case R.id.cancelall:
			new AlertDialog.Builder(UnZipWorkingMgrActivity.this).setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(getString(R.string.notice_caption)).setMessage(getString(R.string.msg_cancel_all_job))
					.setPositiveButton(getString(R.string.ok_btn), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							new Thread(new Runnable() {
								@Override
								public void run() {
									try {
										synchronized (UnZipWorkingMgrActivity.this) {
											if (!isServiceReady()) {
												return;
											}
											int len = works.size();
											for (int i = len - 1; i >= 0; i--) {
												UnZipWork item = works.get(i);
												if (!item.finished && !item.stopped) {
													service.cancelWork(item.workId);
												}
											}
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}).start();
						}
					}).setNegativeButton(getString(R.string.cancel_btn), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					}).show();
			break;
		}
		// Returns true for every item id, including ids that neither case handles, so each menu
		// selection is reported as consumed.
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		destroyed = true;

		// Unbinding errors are printed and ignored; service is cleared either way inside the try.
		try {
			if (serviceBound) {
				unbindService(serviceConnection);
				serviceBound = false;
			}
			service = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Unlike the password prompt, nothing is reset here, because works is only filled by
	 * refreshList.
	 */
	private void checkServiceRunning() {
		ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		boolean find = false;
		for (RunningServiceInfo rsi : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (UnZipService.class.getName().equals(rsi.service.getClassName())) {
				find = true;
				break;
			}
		}

		if (!find) {
			finish();
			return;
		}

		// The 300 ms delay is posted on the list view, and the destroyed check stops a late bind.
		listView.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!destroyed) {
					bindUnZipService();
				}
			}
		}, 300L);
	}

	private void bindUnZipService() {
		if (!serviceBound) { // 서비스가 바운드 되어 있지 않으면
			Intent intent = new Intent("org.test.flashtest.serviceback.UnZipService");
			intent.setClass(this, UnZipService.class);
			if (startService(intent) == null) {
				Log.e(logTag, "startService failed");
			}
			// A failed bind leaves serviceBound false, so the activity finishes right after.
			serviceBound = bindService(intent, serviceConnection, 0);
		} else {
			// When already bound, the list is only reloaded.
			refreshList();
		}
		if (!serviceBound) {
			finish();
		}
	}

	final boolean isServiceReady() {
		return serviceBound && service != null;
	}

	// 폴더는 그대로, 파일은 상위 폴더를 파일 브라우저로 연다
	void openFolder(File file) {
		String path;
		if (file.isDirectory()) {
			path = file.getAbsolutePath();
		} else {
			path = file.getParent();
		}
		Intent intent = new Intent();
		intent.setClass(getApplicationContext(), ScrollMain.class);
		intent.putExtra("startpath", path);
		intent.putExtra("browserroot", path);
		startActivity(intent);
	}

	/**
	 * The clear happens before the service call. If getWorks throws or returns null, works stays
	 * empty, find stays false, and the activity finishes. An empty result also finishes it. If
	 * service is null, nothing changes.
	 */
	final void refreshList() {
		boolean find = false;
		if (service != null) {
			try {
				synchronized (this) {
					works.clear();
					ArrayList<UnZipWork> copies = (ArrayList<UnZipWork>) service.getWorks();
					if (copies != null) {
						works.addAll(copies);
						// The adapter is notified while the lock is held, after works already
						// holds the new copy.
						workAdapter.notifyDataSetChanged();
						if (copies.size() > 0) {
							find = true;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (!find) {
				finish();
				return;
			}
		}
	}

}
