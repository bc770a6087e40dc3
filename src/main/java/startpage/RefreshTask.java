/*
 * Scans storage in the background for one refresh request, fully or basically, skipped if the
 * activity is gone, and always posts a RefreshDoneTask to the UI thread, even after an exception.
 */
package startpage;

import org.test.flashtest.util.ActivityUtil;
import org.test.flashtest.util.LogUtil;

import storage.StorageUtil;

class RefreshTask implements Runnable {
	final StartPageStoragePanel panel;
	final boolean full;
	final int token;

	RefreshTask(StartPageStoragePanel panel, boolean full, int token) {
		this.panel = panel;
		this.full = full;
		this.token = token;
	}

	@Override
	public void run() {
		try {
			if (ActivityUtil.isAlive(panel.activity)) {
				if (full) {
					StorageUtil.refreshStorages();
				} else {
					StorageUtil.scanBasic();
				}
			}
		} catch (Exception e) {
			LogUtil.e(e);
		} finally {
			panel.activity.runOnUiThread(new RefreshDoneTask(this));
		}
	}
}
