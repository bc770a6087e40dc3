/*
 * Extends a file browser activity with confirm, delete, search-filter, storage-event and
 * hidden-file handling. Deletions collect paths, ask an ArchiveActionDialog for confirmation and a
 * mode, then hand the paths to a trash or delete progress dialog whose callback calls
 * onMediaUnmounted. Unless a permission grant is pending, in which case it only sets
 * activityResultFlag. viewMode picks between listAdapter (0) and gridAdapter (anything else). Text
 * edits reach scheduleFilter only when the text really changes, and storage broadcasts call
 * onMediaUnmounted and refreshStorageAsync while the activity is alive.
 */
package org.test.flashtest.browser;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Toast;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;
import app.filelist.FileItem;
import app.filelist.GridScrollListener;
import org.dalvero.zipperplus7.R;
import org.test.flashtest.browser.dialog.CmdProgressDialog2;
import org.test.flashtest.browser.dialog.MoveTrashCanProgressDialog2;
import org.test.flashtest.browser.filebrowser.FolderGridAdapter;
import org.test.flashtest.browser.filebrowser.FolderListAdapter;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.NotificationUtil;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.otg.OtgFile;
import org.test.flashtest.util.view.SafeClickListener;

import callback.PairCallback;
import callback.ResultCallback;
import app.ui.dialog.DialogHelper;
import prompts.ArchiveActionDialog;

public class FileBrowserActivity extends ScrollKeepActivity implements View.OnClickListener,
		SafeClickListener.OnSafeClick, GridScrollListener, SwipeRefreshLayout.OnRefreshListener {

	public File currentFolder;
	/**
	 * Set from the delete callbacks when a permission activity was started and the job returned
	 * null, in place of calling onMediaUnmounted.
	 */
	AtomicBoolean activityResultFlag = new AtomicBoolean(false);

	public FolderListAdapter listAdapter;
	public FolderGridAdapter gridAdapter;
	/**
	 * Last filter text handed to scheduleFilter; null until the first edit, so the first edit
	 * always schedules.
	 */
	private String filterText;

	public enum ApplyScope {
		Undefined, Default, AllApply, FolderOnlyApply
	}

	/**
	 * Checks run in order and each can end the call: notification settings first, then an OTG
	 * current folder, which only gets an error dialog. Otherwise the item, possibly null, always
	 * reaches showCreateZipDialog.
	 */
	public void confirmItemOperation(FileItem item){
		if(NotificationUtil.checkAndRedirectIfNotificationsDisabled(this)){
			return;
		}

		//for OTG
		if(currentFolder != null && currentFolder instanceof OtgFile){
			DialogHelper.show(this, com.dalvero.myedit.R.string.app_name, R.string.error_archive_file_write_error_on_otg_marshmallow, null);
			return;
		}

		if(item == null){
			// walks the items up to the first one still loading; the result is not used
			if(viewMode == 0){
				Iterator iterator = listAdapter.items.iterator();
				while (iterator.hasNext() && !((FileItem) iterator.next()).loading) {}
			}else{
				Iterator iterator = gridAdapter.items.iterator();
				while (iterator.hasNext() && !((FileItem) iterator.next()).loading) {}
			}
		}
		showCreateZipDialog(item);
	}

	/**
	 * Deletes one item through the same confirm flow as deleteSelectedItems, with a one-element
	 * path list.
	 */
	public void deleteSingleItem(FileItem item){
		final ArrayList<String> paths = new ArrayList<>();
		paths.add(item.path);

		// The callback's first value must be true to delete anything. A null or false value means
		// nothing happens.
		ArchiveActionDialog dialog = new ArchiveActionDialog(this, new PairCallback(){

			@Override
			public void onResult(Object obj1, Object obj2) {
				// The casts accept null but throw if the dialog passes a non-Boolean value.
				onPairResult((Boolean)obj1, (Boolean)obj2);
			}

			public void onPairResult(Boolean val1, Boolean val2){
				if(val1 != null && val1){
					//delete
					saveScrollPosition();
					// In list mode the second value chooses trash (true) or permanent delete. In
					// grid mode this method always deletes permanently, whatever the second value
					// is.
					if(viewMode == 0){
						if(listAdapter != null){
							if(val2 != null && val2){
								File[] files = new File[paths.size()];
								for(int i=0; i < paths.size(); i++){
									files[i] = new File(paths.get(i));
								}
								MoveTrashCanProgressDialog2.show(FileBrowserActivity.this, getString(R.string.to_trash_job), files, new ResultCallback(){

									public void onDone(Boolean result) {
										onMediaUnmounted();
									}

									@Override
									public void run(Object obj) {
										onDone((Boolean) obj);
									}
								});
							}else{
								CmdProgressDialog2.show(FileBrowserActivity.this, 3, getString(R.string.delete_job),
										"", paths, new ResultCallback(){

									public void onDone(Boolean result) {
										// A null result while the grant-activity extra is true
										// only sets activityResultFlag. Every other result,
										// including false, calls onMediaUnmounted at once.
										Boolean isLollipopPermissionAct = (Boolean) getExtra("STARTED_LOLLIPOP_GRANT_ACT");
										if(isLollipopPermissionAct != null && isLollipopPermissionAct && result == null){
											activityResultFlag.set(true);
										}else{
											onMediaUnmounted();
										}
									}

									@Override
									public void run(Object obj) {
										onDone((Boolean) obj);
									}
								});
							}
						}
					}else{
						if(gridAdapter != null){
							CmdProgressDialog2.show(FileBrowserActivity.this, 3, getString(R.string.delete_job),
									"", paths, new ResultCallback(){

								public void onDone(Boolean result) {
									Boolean isLollipopPermissionAct = (Boolean) getExtra("STARTED_LOLLIPOP_GRANT_ACT");
									if(isLollipopPermissionAct != null && isLollipopPermissionAct && result == null){
										activityResultFlag.set(true);
									}else{
										onMediaUnmounted();
									}
								}

								@Override
								public void run(Object obj) {
									onDone((Boolean) obj);
								}
							});
						}
					}
				}
			}
		});
		dialog.setPaths(paths);
		dialog.show();
	}

	/**
	 * Merges the current selection with the tapped item. The contains check keeps the item's path
	 * from appearing twice; e.g. selection [a, b] plus item b stays [a, b].
	 */
	public void deleteSelectedItems(FileItem item){
		final ArrayList<String> paths = getSelectedFiles2();
		if(item != null && !paths.contains(item.path)){
			paths.add(item.path);
		}
		// Empty means no selection and no item (or a null item); only a toast is shown and no
		// dialog opens.
		if(paths.size() == 0){
			ToastUtil.show(FileBrowserActivity.this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
			return;
		}

		ArchiveActionDialog dialog = new ArchiveActionDialog(this, new PairCallback(){

			@Override
			public void onResult(Object obj1, Object obj2) {
				onPairResult((Boolean)obj1, (Boolean)obj2);
			}

			public void onPairResult(Boolean val1, Boolean val2){
				if(val1 != null && val1){
					//delete
					saveScrollPosition();
					// Unlike deleteSingleItem, both list and grid modes honour the second value,
					// choosing trash when it is true.
					if(viewMode == 0){
						if(listAdapter != null){
							if(val2 != null && val2){
								// MoveTrashCanProgressDialog2 takes File objects, so the string
								// paths are converted in the same order.
								File[] files = new File[paths.size()];
								for(int i=0; i < paths.size(); i++){
									files[i] = new File(paths.get(i));
								}
								MoveTrashCanProgressDialog2.show(FileBrowserActivity.this, getString(R.string.to_trash_job), files, new ResultCallback(){

									public void onDone(Boolean result) {
										onMediaUnmounted();
									}

									@Override
									public void run(Object obj) {
										onDone((Boolean) obj);
									}
								});
							}else{
								CmdProgressDialog2.show(FileBrowserActivity.this, 3, getString(R.string.delete_job),
										"", paths, new ResultCallback(){

									public void onDone(Boolean result) {
										// Same rule as the single-item case: null result with the
										// grant extra set defers to activityResultFlag instead of
										// onMediaUnmounted.
										Boolean isLollipopPermissionAct = (Boolean) getExtra("STARTED_LOLLIPOP_GRANT_ACT");
										if(isLollipopPermissionAct != null && isLollipopPermissionAct && result == null){
											activityResultFlag.set(true);
										}else{
											onMediaUnmounted();
										}
									}

									@Override
									public void run(Object obj) {
										onDone((Boolean) obj);
									}
								});
							}
						}
					}else{
						if(gridAdapter != null){
							if(val2 != null && val2){
								File[] files = new File[paths.size()];
								for(int i=0; i < paths.size(); i++){
									files[i] = new File(paths.get(i));
								}
								MoveTrashCanProgressDialog2.show(FileBrowserActivity.this, getString(R.string.to_trash_job), files, new ResultCallback(){

									public void onDone(Boolean result) {
										onMediaUnmounted();
									}

									@Override
									public void run(Object obj) {
										onDone((Boolean) obj);
									}
								});
							}else{
								CmdProgressDialog2.show(FileBrowserActivity.this, 3, getString(R.string.delete_job),
										"", paths, new ResultCallback(){

									public void onDone(Boolean result) {
										Boolean isLollipopPermissionAct = (Boolean) getExtra("STARTED_LOLLIPOP_GRANT_ACT");
										if(isLollipopPermissionAct != null && isLollipopPermissionAct && result == null){
											activityResultFlag.set(true);
										}else{
											onMediaUnmounted();
										}
									}

									@Override
									public void run(Object obj) {
										onDone((Boolean) obj);
									}
								});
							}
						}
					}
				}
			}
		});
		dialog.setPaths(paths);
		dialog.show();
	}

	/**
	 * Feeds the search box into scheduleFilter, skipping calls that repeat the stored text.
	 */
	private class SearchTextWatcher implements TextWatcher {

		@Override
		public void afterTextChanged(Editable s) {
			String filterText = s.toString();
			// Re-setting the same text, e.g. "ab" after "ab", returns here, so no second filter is
			// scheduled.
			if(filterText.equals(FileBrowserActivity.this.filterText)){
				return;
			}
			FileBrowserActivity.this.filterText = filterText;
			scheduleFilter(filterText);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}
	}

	private class MediaReceiver extends BroadcastReceiver {

		/**
		 * Get a filter for MediaScanner events
		 */
		public IntentFilter getMediaFilter() {
			final IntentFilter f = new IntentFilter();
			f.addAction(Intent.ACTION_MEDIA_MOUNTED);
			f.addAction(Intent.ACTION_MEDIA_EJECT);
			f.addAction(Intent.ACTION_MEDIA_REMOVED);
			f.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
			f.addAction(Intent.ACTION_MEDIA_SHARED);
			// Storage broadcasts carry a file-scheme data URI. A filter without this scheme would
			// not match those intents.
			f.addDataScheme("file");
			return f;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			LogUtil.d("FileBrowserActivity", "Received MEDIA event: " + intent);

			// Events that arrive while the activity is finishing are ignored.
			if(!isFinishing()){
				// Every listed action except MOUNTED (eject, removed, unmounted, shared) first
				// calls onMediaUnmounted. All actions then trigger refreshStorageAsync.
				if (!Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction()))
				{
					onMediaUnmounted();
				}
				refreshStorageAsync();
			}
		}
	}

	/**
	 * Hides dot-files: ".nomedia" is rejected while "a.txt" and an empty name are accepted.
	 */
	public static class HiddenFileFilter implements FileFilter {

        @Override
        public boolean accept(File file) {
            String fileFullName = file.getName();
            if (fileFullName == null || fileFullName.length() < 1 || fileFullName.charAt(0) != '.') {
                return true;
            }
            return false;
        }
    }

}
