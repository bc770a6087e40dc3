/*
 * Presents the result of a duplicate-file search over the directory passed in the launching intent
 * as an expandable list. Each group row is a FileItem from duplicateList, and its children are the
 * DuplicateItem list that duplicateMap holds for that FileItem. startSearch runs
 * SearchDuplicateFileAsyncTask, and its completion callback refills both collections in place.
 * ResultAdapter reads these collections on every call, so any code that mutates or replaces them
 * must then set the refresh flag and notify the adapter. Selection is a boolean on each item, set
 * by checkboxes, long presses, the group option dialog or SelectionTask; the action mode title
 * shows selected over total, and ending that mode clears every flag. Deletion hands the chosen
 * paths to DeleteConfirmCallback, and a foreground service runs only while the screen is paused
 * during a search.
 */
package org.test.flashtest.sdcardcleaner;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.ActionMode;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import confirm.ArchiveActionDialog;
import callback.ResultCallback;
import app.ui.dialog.ChoiceDialog;
import listener.FileCaptureCallback;
import listener.SearchCallback;
import model.FileItem;
import model.SearchOptions;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.ScrollMain;
import org.test.flashtest.browser.task.EncodingCheckerTask;
import org.test.flashtest.customview.CustomBaseExpandableListAdapter;
import org.test.flashtest.customview.MyAppCompatActivity;
import org.test.flashtest.sdcardcleaner.dialog.FileDeleteConfirmDialog;
import org.test.flashtest.sdcardcleaner.dialog.FileOpenDeleteConfirmDialog;
import org.test.flashtest.sdcardcleaner.service.DuplicateFileSearchService;
import org.test.flashtest.sdcardcleaner.task.SearchDuplicateFileAsyncTask;
import org.test.flashtest.util.FileThumbNail;
import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ProgressDialogTask;
import org.test.flashtest.util.ScreenUtil;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.Util;
import org.test.flashtest.util.crouton.CroutonHelper;
import org.test.flashtest.util.cruton.Crouton;

import popup.ActionPopup;

import settings.AppSettings;

import imageloader.ImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

public class FindDuplicateFileActivity extends MyAppCompatActivity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
	/**
	 * Built once in initImageLoader; the row builders skip the video thumbnail call whenever
	 * videoOptions is null.
	 */
	private DisplayImageOptions imageOptions;
	private DisplayImageOptions videoOptions;
	private DisplayImageOptions audioOptions;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private final ImageLoadingListener displayListener = new SimpleImageLoadingListener();

	private SwipeRefreshLayout refreshLayout;
	ExpandableListView listView;
	ResultAdapter adapter;
	private TextView emptyView;
	private ImageButton refreshButton;
	private ImageButton deleteButton;
	private ImageButton selectButton;
	private FileThumbNail thumbnail;
	private ActionPopup selectPopup;
	private EncodingCheckerTask encodingTask;
	/**
	 * Holds the search roots; onCreate adds at most the one directory from the intent extra and
	 * finishes the activity when nothing was added.
	 */
	private ArrayList rootDirs = new ArrayList();
	private SearchOptions searchOptions;
	/**
	 * True from the moment startSearch launches the task until its callback runs; onPause starts
	 * the foreground service only while this is set.
	 */
	private boolean searching;
	private SearchDuplicateFileAsyncTask searchTask;
	/**
	 * Pairs startSearchService with stopSearchService so each service call is made once;
	 * updateSearchNotification also clears it when the service reports it was stopped by the
	 * system.
	 */
	private boolean serviceRunning;
	/**
	 * Guards acquireWakeLock and releaseWakeLock so the lock is acquired and released at most once
	 * per pair.
	 */
	private AtomicBoolean wakeLockHeld = new AtomicBoolean(false);
	private PowerManager.WakeLock wakeLock;
	/**
	 * The current selection job; a new popup choice stops the previous one before starting its
	 * own.
	 */
	private SelectionTask progressTask;
	/**
	 * Sum of the child counts of all groups after a search or deletion; used as the denominator in
	 * the action mode title.
	 */
	int totalFileCount = 0;
	/**
	 * The pattern is replaced in onCreate, so the locale's default date pattern is not what ends
	 * up applied.
	 */
	private SimpleDateFormat dateFormat = (SimpleDateFormat) SimpleDateFormat.getDateInstance();
	/**
	 * Group order for the list; every entry is also a key of duplicateMap. DeleteResultListener
	 * may swap both references, so always read them through the fields rather than caching them.
	 */
	ArrayList duplicateList;
	HashMap duplicateMap;
	/**
	 * Non-null only while selection mode is showing; startActionMode creates it once, and
	 * closeActionMode or the mode's own destroy callback clears it.
	 */
	protected ActionMode actionMode;

	/**
	 * class for children
	 */
	class ChildViewHolder {
		CheckBox check;
		ImageView icon;
		TextView name;
		TextView path;
		TextView size;
		TextView date;
	}

	/**
	 * class for group
	 */
	class GroupViewHolder {
		CheckBox check;
		TextView name;
		TextView path;
		TextView count;// duplicate size
		ImageView icon;
	}

	/**
	 * Adapts duplicateList (groups) and duplicateMap (children) for the ExpandableListView and
	 * also handles both kinds of row checkbox. Positions are plain indices into these collections,
	 * so any change to them must be followed by notifyDataSetChanged.
	 */
	class ResultAdapter extends CustomBaseExpandableListAdapter implements View.OnClickListener {
		/**
		 * Lets code running off the main thread request a refresh: it only sets the flag, and the
		 * next getGroupCount call on the list's thread clears it and notifies.
		 */
		private AtomicBoolean needsRefresh = new AtomicBoolean(false);
		/**
		 * Opaque ARGB colour painted behind the name of an expanded group.
		 */
		private int highlightColor = 0xFF99FF00;

		/**
		 * Clears the flag on every group and every child. Only the main thread notifies directly;
		 * other threads rely on the needsRefresh flag, which getGroupCount picks up.
		 */
		public void deselectAll() {
			for (Object obj : duplicateList) {
				((FileItem) obj).selected = false;
			}
			// Any failure while walking the map is logged, and the children not yet reached keep
			// their flags.
			try {
				Iterator<Map.Entry<FileItem, ArrayList>> itr = duplicateMap.entrySet().iterator();
				while (itr.hasNext()) {
					Map.Entry<FileItem, ArrayList> entry = itr.next();
					ArrayList children = entry.getValue();
					for (int ii = 0; ii < children.size(); ii++) {
						SearchDuplicateFileAsyncTask.DuplicateItem itemchild = (SearchDuplicateFileAsyncTask.DuplicateItem) children.get(ii);
						itemchild.selected = false;
					}
				}
			} catch (Exception e) {
				LogUtil.e(e);
			}

			adapter.setNeedsRefresh(true);

			if (Looper.myLooper() == Looper.getMainLooper()) {
				adapter.notifyDataSetChanged();
			}
		}

		/**
		 * Counts selected children only; group flags are ignored. With two groups of 3 and 2
		 * children where 2 and 1 are ticked, the result is 3.
		 */
		public int getSelectedCount() {
			int selcnt = 0;
			try {
				Iterator<Map.Entry<FileItem, ArrayList>> itr = duplicateMap.entrySet().iterator();
				while (itr.hasNext()) {
					Map.Entry<FileItem, ArrayList> entry = itr.next();
					ArrayList children = entry.getValue();
					for (int ii = 0; ii < children.size(); ii++) {
						SearchDuplicateFileAsyncTask.DuplicateItem itemchild = (SearchDuplicateFileAsyncTask.DuplicateItem) children.get(ii);
						if (itemchild.selected) {
							selcnt++;
						}
					}
				}
			} catch (Exception e) {
				LogUtil.e(e);
			}
			return selcnt;
		}

		/**
		 * Runs selectDuplicates on every group and sums the marked children. SelectionTask calls
		 * this from doInBackground, which is why notification is left to the flag when not on the
		 * main thread.
		 */
		public int selectByOption(int option) {
			int selcnt = 0;
			try {
				Iterator<Map.Entry<FileItem, ArrayList>> itr = duplicateMap.entrySet().iterator();
				while (itr.hasNext()) {
					Map.Entry<FileItem, ArrayList> entry = itr.next();
					int cnt = selectDuplicates(entry.getKey(), entry.getValue(), option);
					selcnt += cnt;
				}
			} catch (Exception e) {
				LogUtil.e(e);
			}

			adapter.setNeedsRefresh(true);

			if (Looper.myLooper() == Looper.getMainLooper()) {
				adapter.notifyDataSetChanged();
			}
			return selcnt;
		}

		public void setNeedsRefresh(boolean needsRefresh) {
			this.needsRefresh.set(needsRefresh);
		}

		/**
		 * Returns null for an out-of-range group, a group without a child list, or a child index
		 * past the end. A negative child index throws inside the try and is also turned into null.
		 */
		public Object getChild(int groupPosition, int childPosition) {
			try {
				if (0 <= groupPosition && groupPosition < duplicateList.size()) {
					FileItem item = (FileItem) duplicateList.get(groupPosition);
					ArrayList children = (ArrayList) duplicateMap.get(item);
					if (children != null && childPosition < children.size()) {
						return children.get(childPosition);
					}
				}
			} catch (Exception e) {
				LogUtil.e(e);
			}
			return null;
		}

		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		/**
		 * Reuses the recycled row and its ChildViewHolder when given, then fills it from getChild.
		 * If the item is null, the row keeps whatever the recycled view showed.
		 */
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			ViewGroup row = null;
			ChildViewHolder holder = null;
			if (convertView == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = (ViewGroup) vi.inflate(R.layout.sdopt_find_duplicate_file_list_child, parent, false);
				holder = new ChildViewHolder();
				holder.check = (CheckBox) row.findViewById(R.id.fileSelChk);
				holder.icon = (ImageView) row.findViewById(R.id.fileIconIv);
				holder.name = (TextView) row.findViewById(R.id.fileNameTv);
				holder.path = (TextView) row.findViewById(R.id.filePathTv);
				holder.size = (TextView) row.findViewById(R.id.fileSizeTv);
				holder.date = (TextView) row.findViewById(R.id.fileDateTv);
				row.setTag(holder);
			} else {
				row = (ViewGroup) convertView;
				holder = (ChildViewHolder) row.getTag();
			}

			SearchDuplicateFileAsyncTask.DuplicateItem item = (SearchDuplicateFileAsyncTask.DuplicateItem) getChild(groupPosition, childPosition);
			if (item != null) {
				holder.name.setText(item.getName());
				if (item.file.getParentFile() != null) {
					holder.path.setText(item.file.getParentFile().getAbsolutePath());
				}
				// The checkbox carries the group index as its plain tag and the child index under
				// the fileSelChk key; ResultAdapter.onClick reads both to find the child again.
				holder.check.setTag(groupPosition);
				holder.check.setTag(R.id.fileSelChk, childPosition);
				holder.check.setOnClickListener(this);
				holder.check.setChecked(item.selected);

				if (item.selected) {
					// Selected children get a half-transparent grey background and unselected ones
					// none, so recycled rows never keep a stale highlight.
					row.setBackgroundColor(0x80CCCCCC);
				} else {
					row.setBackgroundColor(Color.TRANSPARENT);
				}

				holder.size.setText(item.getSizeText());
				holder.date.setText(item.getDateText());

				// load icon
				holder.icon.setTag(R.id.thumbImageUniversalLoader, childPosition);
				// Only entry type 1 gets type-specific icons; any other entry type shows the
				// default file drawable.
				if (item.getKind() == 1) {
					// The high four bits of the file type choose a family. Each branch first sets
					// the family's drawable, replacing whatever the recycled row showed, and then
					// passes the file URI to the loader.
					if ((item.getFileType() & 0xF0) == 0x10) {
						holder.icon.setImageDrawable(thumbnail.mImgFileDrawable);
						Uri uri = Uri.fromFile(item.file);
						imageLoader.displayImage(uri.toString(), holder.icon, imageOptions, childPosition, displayListener);
					} else if ((item.getFileType() & 0xF0) == 0x30) {
						// for audio
						holder.icon.setImageDrawable(thumbnail.mAudioFileDrawable);
						Uri uri = Uri.fromFile(item.file);
						imageLoader.displayAudioThumb(uri.toString(), holder.icon, audioOptions, childPosition, displayListener);
					} else if ((item.getFileType() & 0xF0) == 0x40) {
						// for video
						holder.icon.setImageDrawable(thumbnail.mVideoFileDrawable);
						if (videoOptions != null) {
							Uri uri = Uri.fromFile(item.file);
							imageLoader.displayVideoThumb(uri.toString(), holder.icon, videoOptions, childPosition, displayListener);
						}
					} else if (item.getFileType() == 0x23) {
						// for apk
						holder.icon.setImageDrawable(thumbnail.mApkFileDrawable);
						imageLoader.displayApkIcon(item.apkInfo, getPackageManager(), item.getPath(), holder.icon, imageOptions, childPosition, displayListener);
					} else {
						thumbnail.setImageDrawable(holder.icon, item.getFileType());
					}
				} else {
					holder.icon.setImageDrawable(thumbnail.mDefaultFileDrawable);
				}
			}
			return row;
		}

		/**
		 * Yields 0 rather than throwing for an unknown group or one that has no child list.
		 */
		public int getChildrenCount(int groupPosition) {
			try {
				if (0 <= groupPosition && groupPosition < duplicateList.size()) {
					FileItem item = (FileItem) duplicateList.get(groupPosition);
					ArrayList children = (ArrayList) duplicateMap.get(item);
					if (children != null) {
						return children.size();
					}
				}
			} catch (Exception e) {
				LogUtil.e(e);
			}
			return 0;
		}

		public Object getGroup(int groupPosition) {
			try {
				if (0 <= groupPosition && groupPosition < duplicateList.size()) {
					return duplicateList.get(groupPosition);
				}
			} catch (Exception e) {
				LogUtil.e(e);
			}
			return null;
		}

		/**
		 * Consumes the refresh request. The flag is cleared before notifyDataSetChanged so that a
		 * later getGroupCount call, including one caused by that notification, does not notify
		 * again.
		 */
		public int getGroupCount() {
			if (needsRefresh.get()) {
				needsRefresh.set(false);
				adapter.notifyDataSetChanged();
			}
			return duplicateList.size();
		}

		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		/**
		 * Uses the same recycling scheme as getChildView; the group checkbox gets only the group
		 * index as its tag.
		 */
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			ViewGroup row = null;
			GroupViewHolder holder = null;
			if (convertView == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = (ViewGroup) vi.inflate(R.layout.sdopt_find_duplicate_file_list_group, parent, false);
				holder = new GroupViewHolder();
				holder.check = (CheckBox) row.findViewById(R.id.groupSelChk);
				holder.name = (TextView) row.findViewById(R.id.fileNameTv);
				holder.path = (TextView) row.findViewById(R.id.filePathTv);
				holder.count = (TextView) row.findViewById(R.id.fileSizeTv);
				holder.icon = (ImageView) row.findViewById(R.id.fileIconIv);
				row.setTag(holder);
			} else {
				row = (ViewGroup) convertView;
				holder = (GroupViewHolder) row.getTag();
			}

			FileItem item = (FileItem) getGroup(groupPosition);
			if (item != null) {
				holder.check.setTag(groupPosition);
				holder.check.setOnClickListener(this);
				holder.check.setChecked(item.selected);

				if (item.selected) {
					row.setBackgroundColor(0x80CCCCCC);
				} else {
					row.setBackgroundColor(Color.TRANSPARENT);
				}

				// An expanded group shows its name with the highlight background and black text;
				// collapsed groups get the plain name.
				if (listView.isGroupExpanded(groupPosition)) {
					// set highlighted text
					SpannableStringBuilder ssb = new SpannableStringBuilder(item.getName());
					ssb.setSpan(new BackgroundColorSpan(highlightColor), 0, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					ssb.setSpan(new ForegroundColorSpan(Color.BLACK), 0, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					holder.name.setText(ssb);
				} else {
					holder.name.setText(item.getName());
				}
				if (item.file.getParentFile() != null) {
					holder.path.setText(item.file.getParentFile().getAbsolutePath());
				}
				// Shows the child count, prefixed by the number of selected children when any are
				// selected: 2 of 5 ticked gives 2/5, and none ticked gives 5. Groups without
				// children show an empty count.
				ArrayList children = (ArrayList) duplicateMap.get(item);
				if (children != null && children.size() > 0) {
					int selectcnt = 0;
					for (SearchDuplicateFileAsyncTask.DuplicateItem itemchild : (ArrayList<SearchDuplicateFileAsyncTask.DuplicateItem>) children) {
						if (itemchild.selected) {
							selectcnt++;
						}
					}
					if (selectcnt > 0) {
						holder.count.setText(selectcnt + "/" + String.valueOf(children.size()));
					} else {
						holder.count.setText(String.valueOf(children.size()));
					}
				} else {
					holder.count.setText("");
				}

				// set icon
				holder.icon.setTag(R.id.thumbImageUniversalLoader, groupPosition);
				if (item.getKind() == 1) {
					if ((item.getFileType() & 0xF0) == 0x10) {
						holder.icon.setImageDrawable(thumbnail.mImgFileDrawable);
						Uri uri = Uri.fromFile(item.file);
						imageLoader.displayImage(uri.toString(), holder.icon, imageOptions, groupPosition, displayListener);
					} else if ((item.getFileType() & 0xF0) == 0x30) {
						// for audio
						holder.icon.setImageDrawable(thumbnail.mAudioFileDrawable);
						Uri uri = Uri.fromFile(item.file);
						imageLoader.displayAudioThumb(uri.toString(), holder.icon, audioOptions, groupPosition, displayListener);
					} else if ((item.getFileType() & 0xF0) == 0x40) {
						// for video
						holder.icon.setImageDrawable(thumbnail.mVideoFileDrawable);
						if (videoOptions != null) {
							Uri uri = Uri.fromFile(item.file);
							imageLoader.displayVideoThumb(uri.toString(), holder.icon, videoOptions, groupPosition, displayListener);
						}
					} else if (item.getFileType() == 0x23) {
						// for apk
						holder.icon.setImageDrawable(thumbnail.mApkFileDrawable);
						imageLoader.displayApkIcon(item.apkInfo, getPackageManager(), item.getPath(), holder.icon, imageOptions, groupPosition, displayListener);
					} else {
						thumbnail.setImageDrawable(holder.icon, item.getFileType());
					}
				} else {
					holder.icon.setImageDrawable(thumbnail.mDefaultFileDrawable);
				}
			}
			return row;
		}

		public boolean hasStableIds() {
			return true;
		}

		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		@Override
		public void onClick(View v) {
			// Dispatches on the clicked checkbox id. The click has already toggled the box, so
			// isChecked is the new state.
			int id = v.getId();
			if (id == R.id.groupSelChk) {
				Object objgroupPos = v.getTag();
				if (objgroupPos != null && objgroupPos instanceof Integer) {
					int groupPos = (Integer) objgroupPos;
					FileItem group = (FileItem) adapter.getGroup(groupPos);
					ArrayList children = (ArrayList) duplicateMap.get(group);
					// Nothing happens for a group without a child list.
					if (children != null) {
						boolean isChecked = ((CheckBox) v).isChecked();
						group.selected = isChecked;
						// Ticking a group starts selection mode. With more than one child it then
						// asks which copy to keep, while a single child leaves the children
						// untouched. Closing the dialog without a choice leaves the group flag set
						// but no child changed.
						if (isChecked) {
							// for actionmode
							startActionMode();
							updateSelectedCount();

							if (children.size() > 1) {
								final String title = getString(R.string.select);
								final String[] options = {
										getString(R.string.sdopt_menu_item_selall_protect_oldest_file),
										getString(R.string.sdopt_menu_item_selall_protect_oldest_shortest_file),
										getString(R.string.sdopt_menu_item_selall_protect_newest_file),
										getString(R.string.sdopt_menu_item_selall_protect_newest_shortest_file) };

								// The select button's tag remembers the last option picked here,
								// so the dialog opens on it; a missing or out-of-range tag falls
								// back to the first option.
								int defpos = 0;
								{
									Object obj = selectButton.getTag();
									if (obj != null && obj instanceof Integer) {
										int pos = (Integer) obj;
										if (pos < options.length) {
											defpos = pos;
										}
									}
								}

								ChoiceDialog.show(FindDuplicateFileActivity.this, title, options, null, defpos, new ResultCallback() {
									public void onChoice(Integer result) {
										// Indexes 0 to 3 match the options of selectDuplicates
										// because the array lists them in the same order.
										if (result != null && 0 <= result && result < options.length) {
											selectButton.setTag(result);
											try {
												Crouton.cancelAllCroutons();
												CroutonHelper.INSTANCE.show(FindDuplicateFileActivity.this, options[result]);
											} catch (Exception e) {
												LogUtil.e(e);
											}

											selectDuplicates(group, children, result);
											updateSelectedCount();
											adapter.setNeedsRefresh(true);
											adapter.notifyDataSetChanged();
										}
									}

									@Override
									public void run(Object result) {
										onChoice((Integer) result);
									}
								});
							}
						} else {
							// Unticking a group unticks all its children but leaves selection mode
							// open.
							for (int ii = 0; ii < children.size(); ii++) {
								SearchDuplicateFileAsyncTask.DuplicateItem itemchild = (SearchDuplicateFileAsyncTask.DuplicateItem) children.get(ii);
								itemchild.selected = isChecked;
							}
							// for actionmode
							updateSelectedCount();
							adapter.setNeedsRefresh(true);
							adapter.notifyDataSetChanged();
						}
					}
				}
			} else if (id == R.id.fileSelChk) {
				Object objgroupPos = v.getTag();
				Object objchildPos = v.getTag(R.id.fileSelChk);
				// Both tags must be integers, as set by getChildView; otherwise the click is
				// ignored.
				if (objgroupPos != null && objgroupPos instanceof Integer && objchildPos != null && objchildPos instanceof Integer) {
					int groupPos = (Integer) objgroupPos;
					int childPos = (Integer) objchildPos;
					SearchDuplicateFileAsyncTask.DuplicateItem item = (SearchDuplicateFileAsyncTask.DuplicateItem) getChild(groupPos, childPos);
					if (item != null) {
						item.selected = ((CheckBox) v).isChecked();
						// for actionmode
						if (adapter.getSelectedCount() > 0) {
							startActionMode();
						} else {
							closeActionMode(true);
						}
						updateSelectedCount();
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Carries the rebuilt group map, group list and child total from DeleteRunner's background
	 * work to DeleteResultListener.
	 */
	class SearchResult {
		HashMap duplicateMap;
		ArrayList duplicateList;
		int totalFileCount;

		public SearchResult(HashMap duplicateMap, ArrayList duplicateList, int totalFileCount) {
			this.duplicateMap = duplicateMap;
			this.duplicateList = duplicateList;
			this.totalFileCount = totalFileCount;
		}
	}

	/**
	 * Runs a popup choice behind a progress dialog: options 0 to 3 select through
	 * selectDuplicates, and option 4 clears everything. The indices follow the array built in
	 * showSelectPopup.
	 */
	class SelectionTask extends ProgressDialogTask {
		int option;
		String message;
		int selectedCount = 0;

		/**
		 * 생성자
		 */
		public SelectionTask(Context context, int option, String message) {
			super(context, false);
			this.option = option;
			this.message = message;
		}

		@Override
		protected Void doInBackground(Void... v) {
			// Any option other than 0 to 4 does nothing here but still gets the post-execute
			// refresh.
			if (option == 0 || option == 1 || option == 2 || option == 3) {
				if (adapter != null) {
					selectedCount = adapter.selectByOption(option);
					// Action mode calls have to run on the main thread, so from a worker thread
					// they are posted with runOnUiThread.
					if (Looper.myLooper() == Looper.getMainLooper()) {
						startActionMode();
					} else {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								startActionMode();
							}
						});
					}
				}
			} else if (option == 4) {
				if (adapter != null) {
					adapter.deselectAll();
					if (Looper.myLooper() == Looper.getMainLooper()) {
						closeActionMode(false);
					} else {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								closeActionMode(false);
							}
						});
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			// Back on the main thread, this shows the chosen option text as a crouton. It then
			// forces the list refresh that the background work could only request, and updates the
			// title.
			super.onPostExecute(v);
			try {
				Crouton.cancelAllCroutons();
				CroutonHelper.INSTANCE.show(FindDuplicateFileActivity.this, this.message);
			} catch (Exception e) {
				LogUtil.e(e);
			}
			adapter.setNeedsRefresh(true);
			adapter.notifyDataSetChanged();
			updateSelectedCount();
		}
	}

	/**
	 * Returns true only when a mode was active, which lets onBackPressed consume the key;
	 * unselectAll additionally clears every item flag.
	 */
	final boolean closeActionMode(boolean unselectAll) {
		if (actionMode != null) {
			actionMode.finish();
			// Cleared here too, so a following startActionMode creates a fresh mode.
			actionMode = null;
			if (unselectAll) {
				if (adapter != null) {
					adapter.deselectAll();
				}
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onBackPressed() {
		// A first Back press leaves selection mode and clears the selection; only a press without
		// selection mode leaves the screen.
		if (closeActionMode(true)) {
			return;
		}
		super.onBackPressed();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onClick(View v) {
		if (refreshButton == v) {
			startSearch();
		} else if (deleteButton == v) {
			deleteSelected();
		} else if (selectButton == v) {
			showSelectPopup();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onCreate(Bundle icicle) {
		// Requested before super.onCreate and setContentView because window features must be set
		// before the content is added.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(icicle);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.sdopt_duplicate_file_finder);

		setContentView(R.layout.sdopt_find_duplicate_file_activity);

		// The root directory comes only from this extra; a missing or empty value leaves rootDirs
		// empty.
		if (getIntent() != null && getIntent().hasExtra("extra_find_root_directory")) {
			String rootPath = getIntent().getStringExtra("extra_find_root_directory");
			if (!TextUtils.isEmpty(rootPath)) {
				rootDirs.add(new File(rootPath));
			}
		}

		if (rootDirs.size() == 0) {
			finish();
			return;
		}

		// Created before __buildUp because setting the adapter already queries getGroupCount,
		// which reads duplicateList.
		duplicateList = new ArrayList();
		duplicateMap = new HashMap();

		dateFormat.applyPattern("yyyy-MM-dd HH:mm:ss");

		searchOptions = new SearchOptions();

		// Order matters: __buildUp creates the list and adapter that initImageLoader and
		// startSearch use.
		__buildUp();
		initImageLoader();
		startSearch();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Stops the encoding, search and selection jobs and dismisses the popup, then ends the
		// foreground service.
		stopEncodingCheck();

		if (searchTask != null) {
			searchTask.stopTask();
		}
		if (progressTask != null) {
			progressTask.stopTask();
		}

		if (selectPopup != null) {
			selectPopup.dismiss();
			selectPopup = null;
		}

		stopSearchService();
		searching = false;

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// A search still in progress when the screen goes to the background is covered by the
		// foreground service; onResume stops it again.
		if (searching && searchTask != null) {
			startSearchService(getString(R.string.sdopt_duplicate_file_finder));
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onRefresh() {
		// Pull-to-refresh is disabled in __buildUp; this only hides the spinner if it ever
		// appears.
		getRefreshLayout().setRefreshing(false);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Returning to the screen makes the foreground service unnecessary, so it is stopped if
		// this screen started it.
		stopSearchService();
	}

	public SwipeRefreshLayout getRefreshLayout() {
		return refreshLayout;
	}

	/**
	 * Looks up the views, attaches the adapter and wires all click and long-click handlers; it
	 * must run after setContentView.
	 */
	private void __buildUp() {
		refreshLayout = findViewById(R.id.refreshView);
		listView = findViewById(R.id.listView);
		adapter = new ResultAdapter();
		listView.setAdapter(adapter);
		emptyView = findViewById(R.id.emptyTv);

		refreshButton = findViewById(R.id.refreshListBtn);
		deleteButton = findViewById(R.id.deleteListBtn);
		selectButton = findViewById(R.id.selectListBtn);

		refreshButton.setOnClickListener(this);
		deleteButton.setOnClickListener(this);
		selectButton.setOnClickListener(this);

		listView.setEmptyView(emptyView);
		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, final int childPosition, long id) {
				// In selection mode a tap toggles the child and returns true. Otherwise it opens a
				// dialog whose choice 1 opens the file and choice 2 deletes that single path. Taps
				// on missing files are ignored.
				LogUtil.d("onChildClick");
				final FileItem item = (FileItem) adapter.getChild(groupPosition, childPosition);
				if (item != null && item.file.exists()) {
					if (actionMode != null) {
						item.selected = !item.selected;
						adapter.notifyDataSetChanged();
						updateSelectedCount();
						return true;
					} else {
						final FileOpenDeleteConfirmDialog dialog = new FileOpenDeleteConfirmDialog(FindDuplicateFileActivity.this);
						dialog.setName(item.getName());
						if (item.file.getParentFile() != null) {
							dialog.setPath(item.file.getParentFile().getAbsolutePath());
						} else {
							dialog.setPath(item.getPath());
						}
						dialog.setSize(item.getSizeText());
						dialog.setOnChoiceListener(new FileOpenDeleteConfirmDialog.ChoiceListener() {
							@Override
							public void onChoice(int which) {
								if (1 == which) {
									// The row's holder supplies the icon view passed on to the
									// viewer.
									Object objView = v.getTag();
									ImageView targetImgView = null;
									if (objView != null && objView instanceof ChildViewHolder) {
										targetImgView = ((ChildViewHolder) objView).icon;
									}
									openFile(item, targetImgView);
								} else if (2 == which) {
									ArrayList files = new ArrayList();
									files.add(item.getPath());
									deleteFiles(files);
								}
							}
						});
						dialog.show();
					}
				}
				return false;
			}
		});

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			// Toggles only child rows, but any long press, even on a group, starts selection mode
			// and consumes the event.
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long packedPosLong) {
				int itemType = ExpandableListView.getPackedPositionType(packedPosLong);
				if (itemType == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
					int gpos = ExpandableListView.getPackedPositionGroup(packedPosLong);
					int cpos = ExpandableListView.getPackedPositionChild(packedPosLong);

					if (gpos >= 0 && cpos >= 0 && adapter != null) {
						SearchDuplicateFileAsyncTask.DuplicateItem item = (SearchDuplicateFileAsyncTask.DuplicateItem) adapter.getChild(gpos, cpos);
						if (item != null) {
							item.selected = !item.selected;
							adapter.notifyDataSetChanged();
						}
					}
				}
				// actionmode
				startActionMode();
				updateSelectedCount();
				return true;
			}
		});

		refreshLayout.setOnRefreshListener(this);
		refreshLayout.setEnabled(false);
	}

	/**
	 * open file
	 * 
	 * @param item
	 * @param v
	 */
	private void openFile(final FileItem item, final View v) {
		// Falls back to the internal browser when startViewer declines the type.
		if (startViewer(item.getFileType(), item.file, v)) {
			return;
		}
		openInBrowser(item.file);
	}

	/**
	 * Opens the file in a matching viewer; returns false when it should be shown in the browser instead.
	 */
	private boolean startViewer(int fileType, File selectedFile, final View v) {
		// Checks run in a fixed order and the first match wins; returning false sends the file to
		// openInBrowser.
		if (fileType == 0x20) {
			Util.startSwfViewer(this, selectedFile, true);
			return true;
		}

		if ((fileType & 0xF0) == 0x10) {
			Util.startImgViewer(this, selectedFile, null, true, v);
			return true;
		}

		if ((fileType & 0xF0) == 0x30) {
			Util.startAudio(this, selectedFile, true);
			return true;
		}

		if ((fileType & 0xF0) == 0x40) {
			Util.startVideo(this, selectedFile, true);
			return true;
		}

		// These types are never opened directly; the browser handles them.
		if ((fileType & 0xF0) == 0x50 || fileType == 0x80) {
			return false;
		}

		// The exact values 0x60 and 0x61 must be tested before the 0x60 family test below, or they
		// would go to the external text viewer.
		if (fileType == 0x60 || fileType == 0x61) {
			Util.startTxtViewer(this, selectedFile, true);
			return true;
		}

		if ((fileType & 0xF0) == 0x60) {
			Util.startExternalTxtViewer(this, selectedFile, fileType, true);
			return true;
		}

		if (fileType == 0x21) {
			Util.startPdfViewer(this, selectedFile, true);
			return true;
		}

		if (fileType == 0x23) {
			Util.startApk(this, selectedFile, false);
			return true;
		}

		if (fileType == 0x24) {
			Util.startHtmlViewer(this, selectedFile, false);
			return true;
		}

		if (fileType == 0x71) {
			// for split files
			String name = selectedFile.getName();
			int index = name.lastIndexOf('.');
			String second = "";
			if (index > 0) {
				second = name.substring(0, index) + ".002";
			}
			File secondFile = new File(selectedFile.getParentFile(), second);
			// When both parts exist as files, the browser is used instead of a viewer.
			if (selectedFile.exists() && selectedFile.isFile() && secondFile.exists() && secondFile.isFile()) {
				return false;
			}
			Util.startRelativeViewer(this, selectedFile, false);
			return true;
		}

		final String ext = FileUtil.getExtension(selectedFile);
		// Code files go through an encoding check first when the code viewer setting is on; any
		// previous check is stopped before the new one starts.
		if (AppSettings.getInstance().useCodeViewer && Util.isSupportedCodeFile(ext.toString())) {
			stopEncodingCheck();
			checkEncodingAndView(selectedFile);
			return true;
		}
		Util.startRelativeViewer(this, selectedFile, false);
		return true;
	}

	/***************************************************************************
	 * initialize UniversalImageLoader
	 **************************************************************************/
	private void initImageLoader() {
		// Every row builder uses these thumbnail drawables as type icons.
		thumbnail = FileThumbNail.create(this);
		/***** for image loader *******/
		imageOptions = new DisplayImageOptions.Builder()
			.cacheInMemory(true)
			.resetViewBeforeLoading(true)
			.cacheOnDisk(true)
			.displayer(new com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer(500))
			.build();
		videoOptions = imaging.ImageLoaders.createVideoOptions();
		audioOptions = imaging.ImageLoaders.createAudioOptions();
	
		// for pause on scrolling
		listView.setOnScrollListener(new PauseOnScrollListener(imageLoader, true, true));
	}

	/**
	 * open selected file in existed internal browser
	 * 
	 * @param file
	 */
	private void openInBrowser(File file) {
		// Nothing happens for a missing file. For a regular file the browser starts in its parent
		// folder, which also becomes its root, and receives the file name.
		if (file.exists()) {
			String apath = "";
			if (file.isDirectory()) {
				apath = file.getAbsolutePath();
			} else {
				apath = file.getParent();
			}

			Intent i = new Intent();
			i.setClass(FindDuplicateFileActivity.this, ScrollMain.class);
			i.putExtra("startpath", apath);
			i.putExtra("browserroot", apath);
			i.putExtra("lauchfile", file.getName());
			startActivity(i);
		}
	}

	/**
	 * delete selected items
	 */
	private void deleteSelected() {
		// Collects the paths of all selected children, with their names for the confirmation text;
		// group flags play no part.
		StringBuilder sb = new StringBuilder();
		final ArrayList files = new ArrayList();

		try {
			Iterator<Map.Entry<FileItem, ArrayList>> itr = duplicateMap.entrySet().iterator();
			while (itr.hasNext()) {
				Map.Entry<FileItem, ArrayList> entry = itr.next();
				ArrayList children = entry.getValue();
				for (SearchDuplicateFileAsyncTask.DuplicateItem item : (ArrayList<SearchDuplicateFileAsyncTask.DuplicateItem>) children) {
					if (item.selected) {
						files.add(item.getPath());
						sb.append(item.getName() + "\n");
					}
				}
			}
		} catch (Exception e) {
			LogUtil.e(e);
		}

		// With nothing selected, a toast is shown instead of the dialog.
		if (files.size() == 0) {
			ToastUtil.show(this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
			return;
		}

		FileDeleteConfirmDialog dialog = new FileDeleteConfirmDialog(FindDuplicateFileActivity.this);
		dialog.setTitleText(getString(R.string.popup_menitem_delete));
		dialog.setMessageText(getString(R.string.explorer_confirm_delete_msg));
		dialog.setFileList(sb.toString());
		dialog.setTotalText(getString(R.string.total_cnt) + ": " + files.size());
		dialog.setOnConfirm(new Runnable() {
			@Override
			public void run() {
				// The confirmation may arrive after the screen started closing; no deletion starts
				// in that case.
				if (FindDuplicateFileActivity.this.isFinishing()) {
					return;
				}
				deleteFiles(files);
			}
		});
		dialog.show();
	}

	protected void startActionMode() {
		// Creates the mode only once; it has no menu items and serves only to show the
		// selected/total title.
		if (actionMode == null) {
			actionMode = this.startSupportActionMode(new ActionMode.Callback() {
				@Override
				public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
					return true;
				}

				@Override
				public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
					return false;
				}

				@Override
				public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
					return false;
				}

				@Override
				public void onDestroyActionMode(ActionMode actionMode) {
					// However the mode ends, the field is cleared and every selection flag is
					// reset.
					FindDuplicateFileActivity.this.actionMode = null;
					if (adapter != null) {
						adapter.deselectAll();
					}
				}
			});
		}
	}

	void checkEncodingAndView(final File selectedFile) {
		// Only one encoding check runs at a time; the previous one is stopped.
		if (this.encodingTask != null) {
			this.encodingTask.stopTask();
		}
		this.encodingTask = new EncodingCheckerTask(this, selectedFile, new ResultCallback() {
			public void onEncoding(String encoding) {
				// The code viewer opens only for a detected encoding and only while the screen is
				// not finishing.
				if (StringUtils.isNotNull(encoding)) {
					if (!isFinishing()) {
						Util.startCodeViewer(FindDuplicateFileActivity.this, selectedFile, encoding, true);
					}
				}
			}

			@Override
			public void run(Object result) {
				onEncoding((String) result);
			}
		});
		this.encodingTask.startCheck();
	}

	/**
	 * 삭제를 위해 파일 리스트를 보여준다.
	 * 
	 * @param files
	 */
	private void deleteFiles(ArrayList files) {
		// Hands the paths to ArchiveActionDialog. Its answer goes to DeleteConfirmCallback, which
		// runs the delete job, and DeleteRunner and DeleteResultListener then update the list. An
		// empty list only shows a toast.
		if (files.size() > 0) {
			final ArchiveActionDialog dialog = new ArchiveActionDialog(this, false, new DeleteConfirmCallback(this, files));
			dialog.setFiles(files);
			dialog.show();
		} else {
			ToastUtil.show(this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
		}
	}

	/**
	 * Marks every duplicate of a group except the one protected by the option.
	 * 
	 * @return number of selected duplicates
	 */
	private static int selectDuplicates(FileItem item, ArrayList children, int option) {
		// Keeps one child unselected and selects all others: option 0 keeps the oldest, 1 the
		// oldest with the shortest name, 2 the newest, and 3 the newest with the shortest name.
		// Returns the number marked. An option outside 0 to 3 leaves selpos at -1, so every child
		// gets marked.
		if (children.size() > 1) {
			int selpos = -1;
			long selectdate = -1;
			item.selected = true;

			// The strict comparison keeps the first of equally old files. Dates 300, 100, 200 keep
			// index 1 and mark indices 0 and 2, returning 2.
			if (option == 0) {
				// for oldest file
				selectdate = Long.MAX_VALUE;
				for (int ii = 0; ii < children.size(); ii++) {
					SearchDuplicateFileAsyncTask.DuplicateItem itemchild = (SearchDuplicateFileAsyncTask.DuplicateItem) children.get(ii);
					long date = itemchild.getLastModified();
					if (date < selectdate) {
						selectdate = date;
						selpos = ii;
					}
				}
			} else if (option == 1) {
				// for oldest shortest file
				selectdate = Long.MAX_VALUE;
				int pathlen = Integer.MAX_VALUE;
				for (int ii = 0; ii < children.size(); ii++) {
					SearchDuplicateFileAsyncTask.DuplicateItem itemchild = (SearchDuplicateFileAsyncTask.DuplicateItem) children.get(ii);
					long date = itemchild.getLastModified();
					int curpathlen = ((SearchDuplicateFileAsyncTask.DuplicateItem) children.get(ii)).getName().length();
					// Ties on date fall to the shorter file name: two files dated 100 named a.txt
					// and copy_a.txt keep a.txt.
					if (date < selectdate || (date == selectdate && curpathlen < pathlen)) {
						selectdate = date;
						pathlen = curpathlen;
						selpos = ii;
					}
				}
			} else if (option == 2) {
				// for newest file
				selectdate = Long.MIN_VALUE;
				for (int ii = 0; ii < children.size(); ii++) {
					SearchDuplicateFileAsyncTask.DuplicateItem itemchild = (SearchDuplicateFileAsyncTask.DuplicateItem) children.get(ii);
					long date = itemchild.getLastModified();
					if (date > selectdate) {
						selectdate = date;
						selpos = ii;
					}
				}
			} else if (option == 3) {
				// for newest shortest file
				selectdate = Long.MIN_VALUE;
				int pathlen = Integer.MAX_VALUE;
				for (int ii = 0; ii < children.size(); ii++) {
					SearchDuplicateFileAsyncTask.DuplicateItem itemchild = (SearchDuplicateFileAsyncTask.DuplicateItem) children.get(ii);
					long date = itemchild.getLastModified();
					int curpathlen = ((SearchDuplicateFileAsyncTask.DuplicateItem) children.get(ii)).getName().length();
					if (date > selectdate || (date == selectdate && curpathlen < pathlen)) {
						selectdate = date;
						pathlen = curpathlen;
						selpos = ii;
					}
				}
			}

			int selectedcnt = 0;
			for (int ii = 0; ii < children.size(); ii++) {
				if (ii != selpos) {
					SearchDuplicateFileAsyncTask.DuplicateItem itemchild = (SearchDuplicateFileAsyncTask.DuplicateItem) children.get(ii);
					itemchild.selected = true;
					selectedcnt++;
				} else {
					SearchDuplicateFileAsyncTask.DuplicateItem itemchild = (SearchDuplicateFileAsyncTask.DuplicateItem) children.get(ii);
					itemchild.selected = false;
				}
			}
			return selectedcnt;
		} else if (children.size() == 1) {
			SearchDuplicateFileAsyncTask.DuplicateItem itemchild = (SearchDuplicateFileAsyncTask.DuplicateItem) children.get(0);
			itemchild.selected = false;
			item.selected = false;
		}
		return 0;
	}

	/**
	 * 선택 방식 팝업을 보여준다.
	 */
	private void showSelectPopup() {
		// Only one popup is shown at a time.
		if (selectPopup != null) {
			selectPopup.dismiss();
		}

		final String title = getString(R.string.select);
		// The index of each entry is the option SelectionTask receives; the fifth entry, index 4,
		// deselects everything.
		final String[] options = {
				getString(R.string.sdopt_menu_item_selall_protect_oldest_file),
				getString(R.string.sdopt_menu_item_selall_protect_oldest_shortest_file),
				getString(R.string.sdopt_menu_item_selall_protect_newest_file),
				getString(R.string.sdopt_menu_item_selall_protect_newest_shortest_file),
				getString(R.string.menu_item_deselectall) };

		// The popup is sized 270 by 240 dp, converted to pixels.
		int popupWidth = (int) ScreenUtil.convertDpToPixel(270);
		int popupHeight = (int) ScreenUtil.convertDpToPixel(240);

		selectPopup = new ActionPopup(this, R.layout.sdopt_find_large_file_select_popup, R.layout.sdopt_find_large_file_select_popup_duplicate_item, popupHeight, popupWidth);
		selectPopup.setItems(options, null, new FileCaptureCallback() {
			@Override
			public void onResult(Object result) {
				onItemSelected((Integer) result);
			}

			public void onItemSelected(Integer result) {
				selectPopup.dismiss();
				selectPopup = null;

				// A null result means no option was chosen; the popup is still closed.
				if (result == null) {
					return;
				}

				if (progressTask != null) {
					progressTask.stopTask();
				}
				progressTask = new SelectionTask(FindDuplicateFileActivity.this, result.intValue(), options[result.intValue()]);
				progressTask.startTask(new Void[]{ null });
			}
		});

		selectPopup.showAt(selectButton);
	}

	private void startSearch() {
		// A new search drops the current selection and selection mode first.
		closeActionMode(true);

		// Search settings are fixed on every run: minimum size 100.0, hidden files excluded,
		// content compared.
		searchOptions.minSize = 100.0f;
		searchOptions.includeHidden = false;
		searchOptions.compareContent = true;
		if (searchTask != null) {
			searchTask.stopTask();
		}

		try {
			// Collapses all current groups so expansion state does not carry over to the new
			// results at the same positions.
			int prevGroupCount = adapter.getGroupCount();
			if (prevGroupCount > 0) {
				for (int i = 0; i < prevGroupCount; i++) {
					listView.collapseGroup(i);
				}
			}
		} catch (Exception e) {
			LogUtil.e(e);
		}
		emptyView.setVisibility(View.GONE);

		if (searchTask != null) {
			searchTask.stopTask();
		}
		// Resets the service's stop flag before the new task starts; updateSearchNotification
		// checks isStoppedBySystem on the same SDK levels.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
			DuplicateFileSearchService.resetStopFlag();
		}

		searchTask = new SearchDuplicateFileAsyncTask(FindDuplicateFileActivity.this, searchOptions.minSize, searchOptions.includeHidden, searchOptions.compareContent, rootDirs, new SearchCallback() {
			@Override
			public void onComplete(Object result, Object arg1) {
				onSearchDone((ArrayList) result, (HashMap) arg1);
			}
			public void onSearchDone(ArrayList resultList, HashMap resultMap) {
				searching = false;
				// If the screen is closing, the results are dropped and only the service is
				// stopped.
				if (isFinishing()) {
					stopSearchService();
					return;
				}

				updateSearchNotification(getString(R.string.completed));

				// The collections are cleared and refilled in place, keeping the references the
				// adapter reads; a null list or map leaves them empty.
				duplicateList.clear();
				duplicateMap.clear();

				if (resultList != null && resultMap != null) {
					duplicateList.addAll(resultList);
					duplicateMap.putAll(resultMap);
				}

				adapter.setNeedsRefresh(true);
				adapter.notifyDataSetChanged();

				try {
					// The total is the sum of all child list sizes: groups of 3 and 2 children
					// give 5.
					int searchFileCount = 0;
					int size = 0;
					Iterator<Map.Entry<FileItem, ArrayList>> itr = duplicateMap.entrySet().iterator();
					while (itr.hasNext()) {
						Map.Entry<FileItem, ArrayList> entry = itr.next();
						ArrayList children = entry.getValue();
						size = children.size();
						searchFileCount += size;
					}
					totalFileCount = searchFileCount;
				} catch (Exception e) {
					LogUtil.e(e);
				}

				// The empty view appears only once a search has finished with no groups;
				// startSearch hides it at the start.
				if (duplicateList.size() > 0) {
					emptyView.setVisibility(View.GONE);
				} else {
					emptyView.setVisibility(View.VISIBLE);
				}

				updateSelectedCount();
			}
		});

		searchTask.startTask(new Void[] { null });
		// Set only after startTask, so onPause during the search sees a running task.
		searching = true;
	}

	private void startSearchService(String title) {
		// Starts the service once, only while the screen is alive and the search has not finished.
		// It needs searchTask to be set, which onPause checks before calling.
		if (!serviceRunning && !isFinishing() && !searchTask.isFinished()) {
			DuplicateFileSearchService.startForegroundSearch(this, title);
			serviceRunning = true;
		}
	}

	private void stopSearchService() {
		// Only stops a service that this screen started.
		if (serviceRunning) {
			DuplicateFileSearchService.stopForegroundSearch(this);
			serviceRunning = false;
		}
	}

	private void stopEncodingCheck() {
		if (this.encodingTask != null) {
			this.encodingTask.stopTask();
			this.encodingTask = null;
		}
	}

	/**
	 * updating selected file/directory count
	 */
	private void updateSelectedCount() {
		// Recounts selected children and refreshes the action mode title.
		int selectCount = 0;
		if (adapter != null) {
			selectCount = adapter.getSelectedCount();
		}
		setActionTitle(selectCount, totalFileCount);
	}

	private void setActionTitle(int selected, int total) {
		// Without selection mode there is no title to set. With a total of zero the title is
		// blank; otherwise it reads selected/total, such as 3/5.
		if (actionMode != null) {
			if (total > 0) {
				actionMode.setTitle(selected + "/" + total);
			} else {
				actionMode.setTitle("");
			}
		}
	}

	public synchronized void acquireWakeLock() {
		// The flag keeps a second call from creating and acquiring another lock while one is held.
		if (!wakeLockHeld.get()) {
			wakeLockHeld.set(true);
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "zipper:find_duplicate_file");
			wakeLock.acquire();
		}
	}

	public synchronized void releaseWakeLock() {
		// Releases only after a matching acquire; the flag is cleared first, so a second call does
		// nothing.
		if (wakeLockHeld.get()) {
			wakeLockHeld.set(false);
			if (wakeLock != null) {
				wakeLock.release();
			}
		}
	}

	public void updateSearchNotification(String msg) {
		// On these SDK levels, a service reported as stopped by the system also ends the running
		// search and hides the refresh indicator. Otherwise the message is shown in the service
		// notification while the service runs.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM && DuplicateFileSearchService.isStoppedBySystem()) {
			// 서비스가 중지된 경우 진행 중인 검색도 중단한다.
			serviceRunning = false;
			if (searching) {
				if (searchTask != null && !searchTask.isFinished()) {
					searchTask.stopTask();
					if (refreshLayout != null && refreshLayout.isRefreshing()) {
						refreshLayout.setRefreshing(false);
					}
				}
			}
		} else {
			if (serviceRunning && !isFinishing()) {
				DuplicateFileSearchService.updateNotification(this, msg);
			}
		}
	}

}
