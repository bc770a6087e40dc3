/*
 * Shows the entries of a zip archive as a browsable folder list inside a dialog, and extracts the
 * checked files, or one tapped file, into extractDir. Each folder change builds a fresh
 * FileListAdapter and runs ListLoadTask. That task filters the ZipFile entries for the folder in
 * the background and hands them to the adapter on the UI thread. ExtractTask copies the chosen
 * entries to disk off the UI thread and drives two progress bars from fields it shares with its
 * progress callback. onCreate opens the ZipFile and registers a media receiver, onStop releases
 * both, and resultCallback reports the outcome to the caller.
 */
package org.test.flashtest.browser.dialog;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.customview.roundcorner.RoundCornerAppCompatDialog;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ThemeUtil;
import org.test.flashtest.util.ToastUtil;

import archive.ZipItem;
import callback.ResultCallback;
import app.ui.dialog.DialogHelper;

/**
 * Dialog that browses one archive folder at a time and extracts entries from it. resultCallback
 * receives null when the dialog is cancelled or the storage goes away, and false when the user
 * presses cancel or the archive cannot be opened.
 */
@Deprecated
public class ZipPreViewDialog extends RoundCornerAppCompatDialog implements View.OnClickListener, android.content.DialogInterface.OnCancelListener {
	private Context context;
	private ListView listView;
	private TextView emptyView;
	private ViewGroup progressLayout;
	private ViewGroup progressContainer;
	private ViewGroup progressBackView;
	private TextView headerText;
	private TextView infoText1;
	private TextView infoText2;
	private ProgressBar progressBar1;
	private ProgressBar progressBar2;
	private ImageButton selectAllButton;
	private ImageButton unSelectButton;
	private Button okButton;
	private Button cancelButton;

	/**
	 * Cleared in onStop along with the other per-archive state.
	 */
	private ArrayList entries;

	/**
	 * The adapter for the folder on screen. loadDirectory replaces it on every navigation, so
	 * tasks hold their own reference instead of reading this field later.
	 */
	private FileListAdapter fileAdapter;

	private File archiveFile;
	
	/**
	 * Opened in onCreate and closed in onStop. Both the list loader and the extractor read from
	 * it, so it must stay open while either task runs.
	 */
	private ZipFile zipFile;
	
	private TextView unzipFolderText;
	private Button unzipFolderButton;

	private LayoutInflater layoutInflater;

	private BitmapDrawable fileIcon;
	private BitmapDrawable folderIcon;

	private ResultCallback resultCallback;

	private File extractDir; // 압축을 풀 폴더
	
	/**
	 * Registered only after the archive opens successfully, which is why onStop checks it for null
	 * before unregistering.
	 */
	private MediaEventReceiver mediaReceiver;
	/**
	 * At most one extraction runs at a time: every start path stops the previous task first.
	 */
	private ExtractTask extractTask;

	private boolean useLightTheme;
	
	/**
	 * Size of both the copy buffer and the BufferedInputStream used in extractEntry.
	 */
	private int bufferSize;
	
	private TextView charsetText;
	private Spinner charsetSpinner;
	
	/**
	 * Used only to preselect the first spinner entry whose text contains it.
	 */
	private String charset;
	
	
	/**
	 * Holds one folder's listing. The background loader fills visibleItems, and onPostExecute
	 * copies it into items, which is what getCount and getView expose. Until then the list shows
	 * as empty.
	 */
	private class FileListAdapter extends BaseAdapter implements View.OnClickListener {
		String currentPath;
		/**
		 * Set by reset and polled by the loader, so a superseded or cancelled listing stops
		 * scanning and is never shown.
		 */
		protected boolean stopped;

		private ArrayList items;
		protected ArrayList visibleItems;

		// view widgets
		private ImageView iconView;
		private TextView sizeView;
		private TextView nameView;
		private TextView infoView;
		private CheckBox checkBox;

		/**
		 * compress file list adapter 
		 */
		public FileListAdapter(String curPath) {
			currentPath = curPath;

			items = new ArrayList(150);
			visibleItems = new ArrayList(150);
		}

		/**
		 * Marks any in-flight load for this adapter as stopped. When clear is true it also drops
		 * both lists, so the old listing vanishes immediately.
		 */
		public void reset(boolean clear) {
			stopped = true;
			if (clear) {
				items.clear();
				visibleItems.clear();
			}
		}
		
		/**
		 * Only files get checked. Directories, including the "." and ".." entries, keep their
		 * state because extraction works on file entries.
		 */
		public void selectAll() {
			for (Iterator iterator = items.iterator(); iterator.hasNext();) {
				ZipItem item = (ZipItem) iterator.next();
				if (item.isDirectory && ("..".equals(item.path) || ".".equals(item.path))) {
					continue;
				} else {
					if (!item.isDirectory) {
						item.checked = true;
					}
				}
			}
			notifyDataSetChanged();
		}
		
		public void unselectAll() {
			for (Iterator iterator = items.iterator(); iterator.hasNext();) {
				ZipItem item = (ZipItem) iterator.next();
				item.checked = false;
			}
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int index) {
			// An out-of-range index gives null rather than throwing, and callers such as the
			// checkbox handler test for that.
			if (index >= 0 && index < items.size())
				return items.get(index);
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewGroup layout;
			if (convertView == null) {
				layout = (ViewGroup) layoutInflater.inflate(R.layout.zipfile_browser_item, parent, false);
			} else {
				layout = (ViewGroup) convertView;
			}
			final ZipItem zipItem = (ZipItem) getItem(position);
			if (zipItem != null) {
				iconView = (ImageView) layout.findViewById(R.id.file_icon);
				sizeView = (TextView) layout.findViewById(R.id.file_size);
				nameView = (TextView) layout.findViewById(R.id.file_name);
				infoView = (TextView) layout.findViewById(R.id.file_info);
				checkBox = (CheckBox) layout.findViewById(R.id.file_selchk);
				nameView.setText(zipItem.name);

				// Files show size, info and a checkbox. Folders hide the size and checkbox, so
				// they can only be navigated into, never selected.
				if (!zipItem.isDirectory) {
					sizeView.setText(String.valueOf(zipItem.size));
					sizeView.setVisibility(View.VISIBLE);
					infoView.setText(zipItem.info);
					infoView.setVisibility(View.VISIBLE);
					iconView.setImageDrawable(fileIcon);
					checkBox.setVisibility(View.VISIBLE);
					checkBox.setChecked(zipItem.checked);
					// The row position is stored on the checkbox so the shared onClick below can
					// find which item to update after the view is recycled.
					checkBox.setTag(position);
					checkBox.setOnClickListener(this);
				} else {
					sizeView.setVisibility(View.INVISIBLE);
					infoView.setText(zipItem.info);
					infoView.setVisibility(View.VISIBLE);
					iconView.setImageDrawable(folderIcon);
					checkBox.setVisibility(View.GONE);
				}
			}
			return layout;
		}

		@Override
		public void onClick(View view) {
			if (view.getId() == R.id.file_selchk) {
				Integer pos = (Integer) view.getTag();
				if (pos == null)
					return;
				ZipItem item = (ZipItem) getItem(pos);
				if (item != null) {
					// The item, not the view, keeps the checked state, so it survives row
					// recycling. getView restores the checkbox from it on the next bind.
					item.checked = ((CheckBox) view).isChecked();
				}
			}
		}
	}
	
	/**
	 * Compares canonical paths, so ".." segments and symbolic links are resolved first. The base
	 * gets a trailing separator so a sibling such as "/out2/x" does not pass a "/out" prefix test.
	 * A path that resolves to the base itself fails too. For example, with base "/sdcard/out", the
	 * entry "../etc/a" becomes "/sdcard/etc/a" and is rejected. Any IOException counts as outside.
	 */
	private boolean isInsideExtractDir(File file) {
		try {
			String base = extractDir.getCanonicalPath();
			String path = file.getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return path.startsWith(prefix);
		} catch (IOException e) {
			LogUtil.e(e);
			return false;
		}
	}
	
	/**
	 * Returns null when the entry would land outside extractDir. Otherwise it makes the parent
	 * folders and returns the target. For "a/b/c.txt" it creates extractDir/a/b and returns
	 * extractDir/a/b/c.txt.
	 */
	protected File getOutputFile(String entryName) {
		if (!extractDir.exists()) {
			extractDir.mkdirs();
		}
		if (!isInsideExtractDir(new File(extractDir, entryName))) {
			return null;
		}
		File resultFile = null;
		if (entryName.contains(File.separator)) {
			// 디렉토리가 포함되어 있어서 생성해야한다.
			String dirPath = entryName.substring(0, entryName.lastIndexOf(File.separator));
			String fileName = entryName.substring(entryName.lastIndexOf(File.separator) + 1);
			File dir = new File(extractDir, dirPath);
			dir.mkdirs();
			resultFile = new File(dir, fileName);
		} else {
			// 바로 파일을 생성하면 되는 경우
			resultFile = new File(extractDir, entryName);
		}
		return resultFile;
	}
	
	/**
	 * 화면갱신에 쓰일 아답터를 Open한다.<br>
	 * UI 변경이 포함된 작업을 한다.
	 * 
	 * @param curPath
	 */
	public void loadDirectory(String curPath) {
		if (fileAdapter != null) {
			// Stopping the old adapter makes its still-running ListLoadTask quit scanning and skip
			// publishing, so a slow earlier listing cannot overwrite the new one.
			fileAdapter.reset(true);
		}
		// Select buttons stay inert until ListLoadTask.onPostExecute re-enables them, because the
		// new adapter has no items yet.
		selectAllButton.setClickable(false);
		unSelectButton.setClickable(false);
		if (TextUtils.isEmpty(curPath)) {
			headerText.setText("Root");
		} else {
			headerText.setText(curPath);
		}
		fileAdapter = new FileListAdapter(curPath);
		listView.setAdapter(fileAdapter);
		new ListLoadTask(listView, fileAdapter).startTask(new Void[] { null });
	}
	
	/**
	 * Builds one folder's listing from the archive entries. Scanning happens in doInBackground and
	 * the result is published in onPostExecute only if the adapter was not stopped meanwhile.
	 */
	private class ListLoadTask extends CommonTask<Void, Void, Void> {
		FileListAdapter adapter;
		ListView listView;

		public ListLoadTask(ListView listView, FileListAdapter adapter) {
			this.listView = listView;
			this.adapter = adapter;
		}

		/**
		 * Drops one trailing separator, then cuts at the last one. "a/b/" gives "a", while "a/"
		 * and "a" give "" (the root).
		 */
		private String parentPath(String path) {
			String parentPath;
			if (path.endsWith(File.separator)) {
				path = path.substring(0, path.length() - 1); 
			}
			int last = path.lastIndexOf(File.separator);
			
			if (last == -1 || last == path.length()-1) {
				parentPath = "";
			} else {
				parentPath = path.substring(0, last);
			}
			return parentPath;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressLayout.setVisibility(View.VISIBLE);
		}

		@Override
		protected Void doInBackground(Void... params) {
			ArrayList directories = new ArrayList();
			ArrayList files = new ArrayList();
			try {
				// 보여줄 목록 만들기
				String curPath = adapter.currentPath;
				Enumeration<? extends ZipEntry> enumeration = zipFile.entries();
				// Checking stopped on each entry lets a navigation or dismissal end a long scan
				// early.
				while (enumeration.hasMoreElements() && !adapter.stopped) {
					ZipEntry entry = enumeration.nextElement();
					// Backslash names are normalised to '/' so the separator tests below also
					// match archives written with Windows-style paths.
					String entryPath = entry.getName().replace('\\', '/');
					// At the root, keep entries with no separator (top-level files) and entries
					// whose only separator is the last character (top-level folders such as "a/").
					// "a/b.txt" is skipped.
					if (curPath.length() == 0) {
						if ((entryPath.indexOf(File.separator, 0) == entryPath.length() - 1 || entryPath.lastIndexOf(File.separator) == -1)
								&& !curPath.equals(entryPath)) {
							if (entry.isDirectory()) {
								directories.add(new ZipItem(entry, curPath));
							} else {
								files.add(new ZipItem(entry, curPath));
							}
						}
					} else {
						// The trailing separator is added to the local copy once, on the first
						// entry. The later prefix test and parentPath both rely on it.
						if (!curPath.endsWith(File.separator)) {
							curPath = curPath + File.separator;
						}
						int index = curPath.length();
						// Keep direct children only. With curPath "a/" (index 2), "a/b.txt" passes
						// because its last separator is at 1. "a/d/" passes because its next
						// separator, at 3, is its last character. "a/d/e.txt" fails both tests,
						// and "a/" itself is excluded by the equals check.
						if (entryPath.startsWith(curPath) && (entryPath.indexOf(File.separator, index) == entryPath.length() - 1 || entryPath.lastIndexOf(File.separator) == index - 1)
								&& !curPath.equals(entryPath)) {
							if (entry.isDirectory()) {
								directories.add(new ZipItem(entry, curPath));
							} else {
								files.add(new ZipItem(entry, curPath));
							}
						}
					}
				}
				// directory 부터 먼져 넣기
				for (int i = 0; i < directories.size(); i++) {
					adapter.visibleItems.add((ZipItem) directories.get(i));
				}
				// file 넣기
				for (int i = 0; i < files.size(); i++) {
					adapter.visibleItems.add((ZipItem) files.get(i));
				}
				
				if (curPath.length() > 0) {
					// parent path를 추가한다.
					String parentPath = parentPath(curPath);
					// Below the root, a ".." row is put first. onItemClick and onKeyDown recognise
					// it by its path and navigate to its parentPath.
					ZipItem zipItem = new ZipItem(true, "..", parentPath);
					adapter.visibleItems.add(0, zipItem);
				}

			} catch (Exception e) {
				LogUtil.e(e);
				return null;
			}
			try {
				// A stop that arrived after scanning still cancels the task, so onPostExecute
				// discards the result.
				if (adapter.stopped) {
					cancel(true);
				}
			} catch (Exception e) {
				adapter.stopped = true;
				LogUtil.e(e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The spinner and buttons are restored even for a discarded result, so the UI never
			// stays locked.
			progressLayout.setVisibility(View.GONE);
			selectAllButton.setClickable(true);
			unSelectButton.setClickable(true);
			
			if (adapter.stopped || isCancelled()) {
				return;
			}
			// 다음부터는 dialog의 fileAdapter가 위에서 전달된 adapter와 다른 개체일 수 있다.
			adapter.items.addAll(adapter.visibleItems);
			// Uses the adapter this task was built with. If the user navigated meanwhile, that
			// adapter is already stopped and the return above keeps it off screen.
			listView.setAdapter(adapter);
			adapter.notifyDataSetChanged();
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		// Stops any running listing before reporting a null result to the caller.
		if (fileAdapter != null) {
			fileAdapter.reset(true);
		}
		resultCallback.run(null);
	}

	@Override
	public void onClick(View view) {
		if (okButton == view) {
			// A first pass only checks whether anything is selected, so an empty selection gets a
			// notice instead of a confirmation.
			if (fileAdapter != null && fileAdapter.getCount() != 0) {
				boolean chk = false;
				// 선택한것만 가져오기
				for (int i = 0; i < fileAdapter.getCount(); i++) {
					ZipItem item = (ZipItem) fileAdapter.getItem(i);
					if (item.checked) {
						chk = true;
						break;
					}
				}
				if (chk) {
					String msg = context.getString(R.string.want_to_extract_checked_file) + "\n("+String.format(context.getString(R.string.unzipped_folder_is), extractDir.getAbsolutePath())+")";
					DialogHelper.showConfirm(context, context.getString(R.string.confirm),
							msg, new ResultCallback<Boolean>() {
						public void onConfirmed(Boolean result) {
							if (result != null && result.booleanValue()) {
								// Any earlier extraction is stopped before the new one starts, so
								// two tasks never write at once.
								if (extractTask != null) {
									extractTask.stopTask();
									extractTask = null;
								}
								ArrayList<ZipItem> items = new ArrayList<ZipItem>();
								// The checked items are collected again after confirmation, so
								// changes made while the confirm dialog was open are honoured.
								for (int i = 0; i < fileAdapter.getCount(); i++) {
									ZipItem item = (ZipItem) fileAdapter.getItem(i);
									if (item.checked) {
										items.add(item);
									}
								}
								if (items.size() > 0) {
									extractTask = new ExtractTask(false);
									extractTask.setItems(items);
									extractTask.startTask(new Void[] {null});
								}
							}
						}
						
						@Override
						public void run(Boolean result) {
							onConfirmed(result);
						}
					});
					return;
				} else {
					DialogHelper.showMessage(context, R.string.notice, R.string.no_selected_file, new ResultCallback<Boolean>() {
						public void onConfirmed(Boolean result) {
						}
						@Override
						public void run(Boolean result) {
							onConfirmed(result);
						}
					});
					return;
				}
			}
		} else if (cancelButton == view) {
			resultCallback.run(false);
			dismiss();
		} else if (selectAllButton == view) {
			if (fileAdapter != null) {
				fileAdapter.selectAll();
			}
		} else if (unSelectButton == view) {
			if (fileAdapter != null) {
				fileAdapter.unselectAll();
			}
		}

	}

	/**
	 * Copies the given items to disk one at a time. The copy loop updates currentBytes and
	 * doneCount, and onProgressUpdate reads those fields directly rather than the values passed to
	 * publishProgress. With openAfter set, it remembers the first extracted file.
	 */
	private class ExtractTask extends CommonTask<Void, Long, Long> {
		private byte[] buffer = null;
		private ArrayList items;
		/**
		 * The task's own stop flag. doInBackground and the copy loop poll it, so stopTask halts
		 * work between chunks.
		 */
		private boolean cancelled = false;
		private long currentSize;
		private long currentBytes;
		private String currentName;
		private long totalCount;
		private long doneCount;
		private String progressLabel;
		private boolean openAfter;
		private long startTime;
		private boolean running;
		private File firstExtracted;
		private String errorMessage;

		public ExtractTask(boolean openAfter) {
			super();
			this.openAfter = openAfter;
			running = true;
		}
		
		public boolean isRunning() {
			return running;
		}

		public void setItems(ArrayList items) {
			this.items = items;
		}

		protected void onPreExecute() {
			super.onPreExecute();
			startTime = System.currentTimeMillis();
			// The buffer is allocated per task and released in onPostExecute or onCancelled.
			buffer = new byte[bufferSize];
			progressContainer.setVisibility(View.VISIBLE);
			currentName = "";
			progressLabel = "";
			infoText1.setText("");
			infoText2.setText("");
			progressBar1.setMax(100);
			progressBar2.setMax(100);
			progressBar1.setProgress(0);
			progressBar2.setProgress(0);
		};

		@Override
		protected Long doInBackground(Void... params) {
			if (cancelled)
				return 0L;
			Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
			
			if (items != null) {
				totalCount = items.size();
				doneCount = 0;
				progressLabel = "Total";
				for (int i = 0; i < items.size(); i++) {
					if (cancelled)
						break;
					ZipItem zipItem = (ZipItem) items.get(i);
					// doneCount is bumped before the copy, so the bar shows the current file as
					// started. With 4 items, the third one shows "Total (3/4)" and 75 percent.
					doneCount += 1;
					currentName = zipItem.name;
					currentBytes = 0;
					// ZipEntry.getSize is -1 when the size is unknown, and onProgressUpdate then
					// skips the per-file percentage.
					currentSize = zipItem.entry.getSize();
					
					publishProgress(new Long[] { currentSize, currentBytes, totalCount, doneCount });
					
					// Returns null when the entry path is rejected or an I/O error occurs. The
					// loop still goes on to the next item.
					File ef = extractEntry(zipItem.entry, zipItem.name);
					
					publishProgress(new Long[] { currentSize, currentBytes, totalCount, doneCount });
					
					if (i == 0 && openAfter) {
						firstExtracted = ef;
					}
				}
				// Emptied here so the list passed to setItems is not held after the run.
				items.clear();
			}
			return 0L;
		}
		
		/**
		 * zip내부의 파일을 추출한다.
		 * 
		 * @param entry
		 * @param outPath
		 */
		protected File extractEntry(ZipEntry entry, String outPath) {
			BufferedInputStream in = null;
			FileOutputStream out = null;
			File targetFile = null;
			try {
				in = new BufferedInputStream(zipFile.getInputStream(entry), bufferSize);
				// The output path is validated before any file is created. A rejected path becomes
				// an IOException, which is logged, and null is returned.
				targetFile = getOutputFile(outPath);
				if (targetFile == null) {
					throw new IOException("Invalid entry path: " + outPath);
				}
				out = new FileOutputStream(targetFile);
				int readBytes = 0;
				int loopCounter = 0;
				// The cancel flag is checked after every read, so stopping ends the copy within
				// one buffer.
				while ((readBytes = in.read(buffer, 0, bufferSize)) != -1 && !cancelled) {
					out.write(buffer, 0, readBytes);
					
					currentBytes += readBytes;
					// Progress is published on every fourth chunk: the counter reaches 3 after
					// three reads and fires on the fourth. With an 8192-byte buffer that is every
					// 32 KB.
					if (loopCounter++ >= 3) {
						publishProgress(new Long[] { currentSize, currentBytes, totalCount, doneCount });
						loopCounter = 0;
					}
				}
				out.flush();
				in.close();
			} catch (IOException e) {
				LogUtil.e(e);
				errorMessage = e.toString();
				if (out != null) {
					try {
						out.close();
					} catch (IOException ce) {
						LogUtil.e(ce);
					}
					out = null;
					targetFile.delete();
				}
				targetFile = null;
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						LogUtil.e(e);
					}
				}
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
						LogUtil.e(e);
					}
				}
			}
			return targetFile;
		}

		protected void onProgressUpdate(Long... progress) {
			super.onProgressUpdate(progress);
			String info = "";
			if (currentSize > 0) {
				// Computed in double to avoid integer division. For example, 524288 of 2097152
				// bytes gives 25.
				int p = (int)(((double)currentBytes / currentSize) * 100d);
				progressBar1.setProgress(p);
				info = String.format("%s (%d)%%", currentName, p);
			}
			infoText1.setText(info);

			info = "";
			if (totalCount > 0) {
				int t = (int)(((double)doneCount / totalCount) * 100d);
				progressBar2.setProgress(t);
				info = String.format("%s (%d/%d)", progressLabel, doneCount, totalCount);
			}
			infoText2.setText(info);
		}

		@Override
		protected void onPostExecute(Long result) {
			super.onPostExecute(result);
			progressContainer.setVisibility(View.GONE);
			buffer = null;
			running = false;
			// A stopped task leaves the selection untouched. A completed multi-file run unchecks
			// everything so the next OK starts fresh.
			if (isCancelled() || cancelled) {
				return;
			}
			
			LogUtil.d("Zip", "consumed time: " + (System.currentTimeMillis() - startTime)/1000);
			if (errorMessage != null) {
				ToastUtil.show(context, context.getString(R.string.msg_occur_error_unzip) + ": " + errorMessage, Toast.LENGTH_SHORT);
				return;
			}
			// 압축 푼 후 처리
			if (openAfter && firstExtracted != null && firstExtracted.exists() && firstExtracted.isFile()) {
			} else {
				// 루프용이면 선택갑을 제거한다.
				if (!openAfter) {
					fileAdapter.unselectAll();
				}
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			progressContainer.setVisibility(View.GONE);
			running = false;
			buffer = null;
		}

		/**
		 * Sets the polled flag, then asks CommonTask to cancel without interrupting, so the
		 * current write finishes cleanly.
		 */
		public void stopTask() {
			cancelled = true;
			cancel(false);
		}
	}

	/**
	 * Closes the dialog when storage is ejected, removed, unmounted or shared, since the archive
	 * and target folder may no longer be readable.
	 */
	private class MediaEventReceiver extends BroadcastReceiver {
		public IntentFilter createFilter() {
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_MEDIA_EJECT);
			filter.addAction(Intent.ACTION_MEDIA_REMOVED);
			filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
			filter.addAction(Intent.ACTION_MEDIA_SHARED);
			// Media broadcasts carry a file: URI, and an IntentFilter with no data scheme would
			// not match intents that have data.
			filter.addDataScheme("file");
			return filter;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			LogUtil.d("ZipPreViewDialog", "Received MEDIA event: " + intent);
			// Dismisses only while showing, and not when the owning Activity is already finishing.
			// The caller then gets null, as on a cancel.
			if (ZipPreViewDialog.this.isShowing()
					&& (ZipPreViewDialog.this.context == null
					|| !(ZipPreViewDialog.this.context instanceof Activity)
					|| !((Activity) ZipPreViewDialog.this.context).isFinishing())) {
				try {
					dismiss();
				} catch (Exception e) {
					LogUtil.e(e);
				}
				resultCallback.run(null);
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme is read before the views are bound, so the select buttons can take dark icons
		// on a light theme.
		useLightTheme = ThemeUtil.isUsingLightTheme(context);
		setContentView(R.layout.zipfile_browser_dialog);
		
		layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		folderIcon = (BitmapDrawable) context.getResources().getDrawable(R.drawable.folder_basic);
		fileIcon = (BitmapDrawable) context.getResources().getDrawable(R.drawable.file_unknow_icon);

		listView = (ListView) findViewById(R.id.listview);
		emptyView = (TextView) findViewById(R.id.emptyView);
		listView.setEmptyView(emptyView);
		headerText = (TextView) findViewById(R.id.headerText);
		unzipFolderText = (TextView) findViewById(R.id.unzipFolderTv);
		unzipFolderButton = (Button) findViewById(R.id.unzipFolderBtn);
		
		progressLayout = (ViewGroup) findViewById(R.id.progressLayout);
		progressLayout.setVisibility(View.GONE);
		progressContainer = (ViewGroup) findViewById(R.id.progressContainer);
		progressContainer.setVisibility(View.GONE);
		progressBackView = (ViewGroup) findViewById(R.id.progressBackView);
		infoText1 = (TextView) findViewById(R.id.infotext1);
		progressBar1 = (ProgressBar) findViewById(R.id.progress1);
		infoText2 = (TextView) findViewById(R.id.infotext2);
		progressBar2 = (ProgressBar) findViewById(R.id.progress2);

		okButton = (Button) findViewById(R.id.okBtn);
		cancelButton = (Button) findViewById(R.id.cancelBtn);
		selectAllButton = (ImageButton) findViewById(R.id.selectAllBtn);
		unSelectButton = (ImageButton) findViewById(R.id.unSelectBtn);
		
		charsetText = (TextView) findViewById(R.id.charsetTv);
		charsetSpinner = (Spinner) findViewById(R.id.spinner);
		
		// window의 배경색을 설정한다.
		try {
			TypedValue tv = new TypedValue();
			// The progress overlay gets the window background colour so the list behind it is
			// hidden. Any lookup failure only loses that styling.
			if (context.getTheme().resolveAttribute(android.R.attr.windowBackground, tv, true)) {
				progressBackView.setBackgroundColor(tv.data);
			}			
		} catch (Exception e) {
			LogUtil.e(e);
		}

		ArrayList<String> spinnerList = new ArrayList<String>();
		ArrayAdapter<String> spAdapter = new ArrayAdapter<String>(
				context, android.R.layout.simple_spinner_item, spinnerList);
		spAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerList.addAll(Arrays.asList(context.getResources().getStringArray(R.array.ftpencoding)));
		
		charsetSpinner.setAdapter(spAdapter);
		// Defaults to the first encoding when none contains charset.
		int spSelPos = 0;
		for (int i = 0; i < spinnerList.size(); i++) {
			if (spinnerList.get(i).contains(charset)) {
				spSelPos = i;
				break;
			}
		}
		charsetSpinner.setSelection(spSelPos);
		
		unzipFolderText.setText(extractDir.getAbsolutePath());
		
		// Starts with an empty root adapter so the list has an adapter before loadDirectory runs
		// at the end of onCreate.
		fileAdapter = new FileListAdapter("");
		listView.setAdapter(fileAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View view, final int position, long id) {
				if (fileAdapter.getCount() > 0) {
					final ZipItem item = (ZipItem) fileAdapter.getItem(position);
					// Folders navigate, with ".." going to its parentPath. A file tap asks for
					// confirmation and extracts just that entry with openAfter set.
					if (item != null && item.isDirectory) {
						// 디렉토리일 경우 경로변경
						if ("..".equals(item.path)) {
							loadDirectory(item.parentPath);
						} else {
							loadDirectory(item.path);
						}
					} else {
						String msg = context.getString(R.string.extract_and_run) + "\n("+String.format(context.getString(R.string.unzipped_folder_is), extractDir.getAbsolutePath())+")";
						DialogHelper.showConfirm(context, context.getString(R.string.confirm), msg, new ResultCallback<Boolean>() {
							public void onConfirmed(Boolean result) {
								if (result != null && result.booleanValue()) {
									if (extractTask != null) {
										extractTask.stopTask();
										extractTask = null;
									}
									ArrayList<ZipItem> items = new ArrayList<ZipItem>();
									items.add(item);
									extractTask = new ExtractTask(true);
									extractTask.setItems(items);
									extractTask.startTask(new Void[] {null});
								}
							}
							
							@Override
							public void run(Boolean result) {
								onConfirmed(result);
							}
						});
					}
				}
			}
		});

		if (useLightTheme) {
			selectAllButton.setImageResource(R.drawable.selectall_48_black);
			unSelectButton.setImageResource(R.drawable.deselect_48_black);
		}

		okButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		selectAllButton.setOnClickListener(this);
		unSelectButton.setOnClickListener(this);
		unzipFolderButton.setOnClickListener(this);

		// Opening the archive is the last step that can fail. On failure the caller gets false and
		// the dialog closes before the receiver is registered or any listing starts.
		try {
			zipFile = new ZipFile(archiveFile);
		} catch (Exception e) {
			String emsg = e.getMessage();
			if (emsg != null && emsg.length() > 0) {
				ToastUtil.show(context, e.getMessage(), Toast.LENGTH_SHORT);
			}
			resultCallback.run(false);
			dismiss();
			return;
		}
		
		// 미디어 Mount,Unmount등의 메시지 처리
		mediaReceiver = new MediaEventReceiver();
		// On Tiramisu and later the export flag is passed, and it must be exported because the
		// media broadcasts come from the system.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(mediaReceiver, mediaReceiver.createFilter());
		} else {
			context.registerReceiver(mediaReceiver, mediaReceiver.createFilter(), Context.RECEIVER_EXPORTED);
		}

		// The cancel listener is set only after a successful open, so onCancel's null result
		// applies just to a dialog that loaded.
		setOnCancelListener(this);

		loadDirectory("");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back first stops a running extraction. Otherwise it climbs to the parent when the
			// first row is "..". At the root it falls through to the default, which cancels the
			// dialog.
			if (extractTask != null && extractTask.isRunning()) {
				extractTask.stopTask();
				extractTask = null;
				return true;
			} else {
				if (fileAdapter.getCount() > 0) {
					ZipItem zipItem = (ZipItem) fileAdapter.getItem(0);
					if (zipItem != null) {
						if ("..".equals(zipItem.path)) {
							loadDirectory(zipItem.parentPath);
							return true;
						}
					}
				}
			}
			break;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// The extraction is stopped before the ZipFile is closed, since its copy loop reads from
		// that file.
		if (extractTask != null) {
			extractTask.stopTask();
			extractTask = null;
		}
		if (fileAdapter != null) {
			fileAdapter.reset(true);
		}

		if (zipFile != null) {
			try {
				zipFile.close();
			} catch (IOException e) {
				LogUtil.e(e);
			}
		}
		if (entries != null) {
			entries.clear();
		}
		// Cleared after unregistering, so a second onStop does not unregister twice.
		if (mediaReceiver != null) {
			context.unregisterReceiver(mediaReceiver);
			mediaReceiver = null;
		}
	}
	
	protected ZipPreViewDialog() {
		super(null);
	}

	/**
	 * Sets everything onCreate reads: the archive, the folder to extract into, the charset the
	 * spinner preselects and the caller's callback. Copies go through an 8 KB buffer.
	 */
	public ZipPreViewDialog(Context context, File archiveFile, File extractDir, String charset, ResultCallback resultCallback) {
		super(context);
		this.context = context;
		this.archiveFile = archiveFile;
		this.extractDir = extractDir;
		this.charset = charset != null ? charset : "";
		this.resultCallback = resultCallback;
		this.bufferSize = 8192;
	}

	public static ZipPreViewDialog show(Context context, File archiveFile, File extractDir, String charset, ResultCallback resultCallback) {
		ZipPreViewDialog dlg = new ZipPreViewDialog(context, archiveFile, extractDir, charset, resultCallback);
		dlg.show();
		return dlg;
	}

}
