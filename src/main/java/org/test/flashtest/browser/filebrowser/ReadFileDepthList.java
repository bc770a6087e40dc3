/*
 * Builds an expanded item list in the background and hands it to the adapter. It keeps the
 * top-level rows from items, and after each folder other than ".." it inserts that folder's files,
 * recursing into subfolders up to maxDepth. onPostExecute passes the new list to setItems and, if
 * refreshActivity is set, restores the scroll position. The activity's tab bar is shown while the
 * task runs and hidden when it ends or is cancelled.
 */
package org.test.flashtest.browser.filebrowser;

import java.io.File;
import java.util.ArrayList;

import app.filelist.FileItem;

import org.test.flashtest.browser.FileBrowserActivity;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.LogUtil;

import filelist.ListedFile;

public class ReadFileDepthList extends CommonTask<Void, Void, Void> {

	private final FileBrowserActivity activity;
	private ArrayList items;
	private ArrayList depthItems;
	/**
	 * stopped is set by stopTask or by an exception, and finished is set after onPostExecute; once
	 * either is true, stopTask does nothing.
	 */
	private Boolean stopped = false;
	boolean finished = false;
	private FolderAdapter adapter;
	private int maxDepth;
	private boolean refreshActivity;
	public ReadFileDepthList(FileBrowserActivity activity, FolderAdapter adapter, ArrayList items, int maxDepth, boolean refreshActivity)
	{
		super();
		this.activity = activity;
		this.adapter = adapter;
		this.items = items;
		this.maxDepth = maxDepth;
		this.refreshActivity = refreshActivity;
		depthItems = new ArrayList();
	}


	private boolean isStopped()
	{
		// This is checked between steps, so a cancelled task or a finishing activity abandons the
		// work, and onPostExecute then leaves the adapter's list unchanged.
		return stopped || isCancelled() || activity.isFinishing();
	}

	// Inserts the files below parentFi into itemDB at parentIndex, descending into subfolders up to maxDepth.
	private void listSubdirectories(FileItem parentFi, ArrayList itemDB, int parentIndex, int depthCount, int maxDepth) {
		// Only depth 2 (folder) items are expanded.
		if(isStopped() || parentFi.depth!=2) {
			return;
		}
		File parentDir = parentFi.file;
		String names[] = parentDir.list();
		int filePos = 0;
		ArrayList fileList = new ArrayList();
		File files[];
		try {
			if (names != null && names.length > 0) {
				for (int idx = 0; idx < names.length; idx++) {
					// Names starting with '.' are skipped unless cachedPrefFlag is set; empty
					// names are kept.
					if(activity.cachedPrefFlag || names[idx].length()<=0 || names[idx].charAt(0)!='.')
						fileList.add(new ListedFile(parentDir, names[idx]));
				}
				if (isStopped()) {
					return;
				}
				if (fileList.size() == 0) {
					return;
				}
				files = (File[]) fileList.toArray(new ListedFile[fileList.size()]);
				fileList.clear();
			} else {
				return;
			}
			if (isStopped()) {
				return;
			}
			activity.sortOption.sort(files);
			for (File file : files) {
				if (file instanceof ListedFile)
					((ListedFile)file).iconCache = null;
				FileItem fileItem = new FileItem((File)file);
				// Only files are inserted, starting at parentIndex. filePos counts only this
				// level's files, so files inserted earlier from a subfolder move down below later
				// files of this level.
				if (file.isFile()) {
					fileItem.depth = 1;
					fileItem.index = depthCount;
					itemDB.add(filePos + parentIndex, fileItem);
					filePos++;
				} else if (file.isDirectory()) {
					fileItem.depth = 2;
					if(depthCount < maxDepth)
						listSubdirectories(fileItem, itemDB, filePos + parentIndex, depthCount + 1, maxDepth);
				}
				if (this.isStopped()) {
					return;
				} 
			}
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}


	@Override
	protected void onCancelled() {
		activity.setTabBarVisible(false);
		super.onCancelled();
	}

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
		activity.setTabBarVisible(true);
	}

	public void stopTask() {
		if (!stopped && !finished) {
			cancel(true);
			stopped = true;			
		}
	}

	@Override
	protected Void doInBackground(Void... params) 
	{
		FileItem fileItem;
		try
		{
			for(Object obj : items) {
				fileItem = (FileItem)obj;
				// Rows with index 0 or less are top-level rows; rows added by an earlier depth
				// read are dropped, so each read rebuilds from the plain listing.
				if(fileItem.index <= 0) {
					depthItems.add(fileItem);
				}
			}
			
			if(isStopped()) {
				return null;
			}
			
			// With maxDepth 0 the result is just the top-level rows, which removes any earlier
			// expansion.
			if(maxDepth > 0) {				
				for(int i=0; i<depthItems.size(); i++) {
					fileItem = (FileItem)depthItems.get(i);
					if(fileItem.depth == 2 && !"..".equals(fileItem.displayName)) {
						int itemCount = depthItems.size();
						listSubdirectories(fileItem, depthItems, 1+i, 1, maxDepth);
						int totalItems = depthItems.size() - itemCount;
						// The loop skips past the rows just inserted so they are not expanded
						// again; for example, a folder at i=2 that gains 4 rows continues at i=7.
						i += totalItems;
					}
					if(isStopped()) {
						return null;
					}
				}
			}
		}
		catch (Exception e) {
			// Setting stopped keeps onPostExecute from passing a partly built list to the adapter.
			stopped = true;
			LogUtil.e(e);
		}

		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		activity.setTabBarVisible(false);
		try
		{

			if (!this.isStopped()) {
				adapter.setItems(depthItems);
				if(refreshActivity) {
					activity.restoreScrollPosition(true, stopped);
				}
			}
		}
		finally
		{
			// finished is set even if setItems throws, so later stopTask calls do nothing.
			finished = true;
		}
	}

}
