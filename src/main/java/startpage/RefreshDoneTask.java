/*
 * Finishes a refresh on the UI thread, updating the storage views when the activity is alive and
 * the token is current, and always setting loaded, even if the update throws.
 */
package startpage;

import org.test.flashtest.util.ActivityUtil;
import org.test.flashtest.util.LogUtil;

class RefreshDoneTask implements Runnable {
	final RefreshTask task;

	RefreshDoneTask(RefreshTask task) {
		this.task = task;
	}

	@Override
	public void run() {
		try {
			// only the latest refresh request updates the views
			if (task.token == task.panel.refreshCounter && ActivityUtil.isAlive(task.panel.activity)) {
				task.panel.updateStorageInfo();
			}
		} catch (Exception e) {
			LogUtil.e(e);
		} finally {
			task.panel.loaded = true;
		}
	}
}
