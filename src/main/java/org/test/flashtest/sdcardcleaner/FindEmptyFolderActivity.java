/*
 * Searches one root directory for empty folders, then lets the user select, sort and delete the
 * results. onCreate reads the root from the intent and builds the views. startSearch then runs
 * SearchForEmptyFolderAsyncTask, and its callback refills fileList, the list that FileAdapter
 * reads directly. Selection is stored on each FileItem's selected flag and drives a support action
 * mode, whose title shows selected/total. Deletion goes through a confirm dialog, then
 * ArchiveActionDialog, then CmdProgressDialog, after which items whose folders no longer exist are
 * dropped from the list. initViews must run before startSearch because the search callback touches
 * adapter, emptyTv and fab.
 */
package org.test.flashtest.sdcardcleaner;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.clans.fab.FloatingActionButton;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.browser.dialog.CmdProgressDialog;
import org.test.flashtest.customview.MyAppCompatActivity;
import org.test.flashtest.sdcardcleaner.dialog.FileDeleteConfirmDialog;
import org.test.flashtest.sdcardcleaner.dialog.FileOpenDeleteConfirmDialog;
import org.test.flashtest.sdcardcleaner.dialog.SortTypeSelectDialog;
import org.test.flashtest.sdcardcleaner.task.SearchForEmptyFolderAsyncTask;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.crouton.CroutonHelper;
import org.test.flashtest.util.cruton.Crouton;

import callback.PairCallback;
import callback.ResultCallback;

import confirm.ArchiveActionDialog;

import listener.FileCaptureCallback;
import listener.ListCallback;

import model.FileItem;
import model.SearchOptions;

import popup.ActionPopup;

import sorting.SortOrder;

/**
 * find empty folder activity
 */
public class FindEmptyFolderActivity extends MyAppCompatActivity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
	private SwipeRefreshLayout swipeRefreshLayout = null;
	private ListView listView = null;
	private FileAdapter adapter = null;
	private TextView emptyTv = null;
	private ImageButton refreshListBtn = null;
	private ImageButton deleteListBtn = null;
	private ImageButton selectListBtn = null;
	private FloatingActionButton fab = null;

	/**
	 * At most one search runs at a time: startSearch stops the previous task before replacing it,
	 * and onDestroy stops the current one.
	 */
	private SearchForEmptyFolderAsyncTask searchTask = null;
	/**
	 * Created in onCreate and never replaced; startSearch clears and refills this same instance,
	 * so the adapter always reads the current contents.
	 */
	private ArrayList<FileItem> fileList;
	private SearchOptions searchOptions;
	private BitmapDrawable folderIcon;
	/**
	 * Holds at most the single directory from the intent extra; if it is empty, onCreate finishes
	 * the activity.
	 */
	private ArrayList<File> rootDirs = new ArrayList<File>();
	/**
	 * Non-null only while selection mode is shown; both exitActionMode and onDestroyActionMode
	 * reset it to null.
	 */
	protected ActionMode actionMode = null;

	private ActionPopup selectPopup = null;

	/**
	 * Caches a row's child views and is stored as the row's tag, so recycled rows skip
	 * findViewById.
	 */
	class ViewHolder {
		CheckBox selectBox;
		ImageView iconView;
		TextView nameText;
		TextView pathText;
		TextView sizeText;
		TextView dateText;
	}

	/**
	 * Builds one row per entry of the activity's fileList and uses the position as the item id.
	 * Checkbox clicks are routed to this adapter's own onClick.
	 */
	class FileAdapter extends BaseAdapter implements View.OnClickListener {
		/**
		 * Set by every bulk change to the list or its selection; getCount reads it and clears it.
		 */
		private AtomicBoolean refreshPending = new AtomicBoolean(false);

		/**
		 * Clears every item's flag, then marks a refresh pending and redraws; exitActionMode and
		 * onDestroyActionMode rely on this to drop the selection.
		 */
		public void deselectAll() {
			for (FileItem fi : fileList) {
				fi.selected = false;
			}
			setRefreshPending(true);
			notifyDataSetChanged();
		}

		/**
		 * Linear scan of fileList; the result is paired with getCount for the action mode title.
		 */
		public int countSelected() {
			int count = 0;
			for (FileItem fi : fileList) {
				if (fi.selected)
					count++;
			}
			return count;
		}

		public void selectAll() {
			for (FileItem fi : fileList) {
				fi.selected = true;
			}
			setRefreshPending(true);
			notifyDataSetChanged();
		}

		public void setRefreshPending(boolean pending) {
			refreshPending.set(pending);
		}

		/**
		 * When a refresh is pending, the flag is cleared first and one more change notification is
		 * sent before the current size is returned.
		 */
		@Override
		public int getCount() {
			if (refreshPending.get()) {
				refreshPending.set(false);
				notifyDataSetChanged();
			}
			return fileList.size();
		}

		@Override
		public Object getItem(int position) {
			// Out-of-range positions return null, and every caller checks for null before using
			// the item.
			if (position >= 0 && position < fileList.size())
				return fileList.get(position);
			else
				return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewGroup rowView;
			final ViewHolder viewHolder;
			// Rows are inflated only when no recycled view is offered; the size field is hidden
			// because folders show no size.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) FindEmptyFolderActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				rowView = (ViewGroup) inflater.inflate(R.layout.sdopt_find_large_file_list, parent, false);

				viewHolder = new ViewHolder();
				viewHolder.selectBox = (CheckBox) rowView.findViewById(R.id.fileSelChk);
				viewHolder.iconView = (ImageView) rowView.findViewById(R.id.fileIconIv);
				viewHolder.nameText = (TextView) rowView.findViewById(R.id.fileNameTv);
				viewHolder.pathText = (TextView) rowView.findViewById(R.id.filePathTv);
				viewHolder.sizeText = (TextView) rowView.findViewById(R.id.fileSizeTv);
				viewHolder.dateText = (TextView) rowView.findViewById(R.id.fileDateTv);
				viewHolder.sizeText.setVisibility(View.GONE);

				rowView.setTag(viewHolder);
			} else {
				rowView = (ViewGroup) convertView;
				viewHolder = (ViewHolder) rowView.getTag();
			}
			FileItem fi = (FileItem) getItem(position);
			if (fi != null) {
				// The position is stored on the checkbox so onClick can find the item; the
				// listener is set again on every bind because rows are recycled.
				viewHolder.selectBox.setTag(position);
				viewHolder.selectBox.setOnClickListener(this);
				viewHolder.nameText.setText(fi.getName());
				if (fi.file.getParentFile() != null) {
					viewHolder.pathText.setText(fi.file.getParentFile().getAbsolutePath());
				}

				viewHolder.selectBox.setChecked(fi.selected);
				// Selected rows get a semi-transparent gray background, and deselected rows are
				// reset to transparent because recycled rows keep their old color.
				if (fi.selected)
					rowView.setBackgroundColor(0x80cccccc);
				else
					rowView.setBackgroundColor(Color.TRANSPARENT);

				// cnt위치에 변경일 표시
				viewHolder.dateText.setText(fi.getDateText());

				// Every row shares the single drawable loaded once by loadFolderIcon.
				viewHolder.iconView.setImageDrawable(folderIcon);
			}
			return rowView;
		}

		@Override
		public void onClick(View v) {
			// Copies the checkbox state into the item, then syncs the action mode: it starts when
			// the count becomes positive and exits when the count reaches zero. For example,
			// unchecking the only selected row gives 0, and exitActionMode clears the mode, so the
			// title update that follows does nothing.
			int id = v.getId();
			if (id == R.id.fileSelChk) {
				Object obj = v.getTag();
				if (obj != null && obj instanceof Integer) {
					FileItem fi = (FileItem) getItem((Integer) obj);
					if (fi != null) {
						fi.selected = ((CheckBox) v).isChecked();

						int count = countSelected();
						if (count > 0) {
							if (actionMode == null)
								startActionMode();
						} else if (actionMode != null)
							exitActionMode();
						updateActionModeTitle(count);
						notifyDataSetChanged();
					}
				}
			}
		}

	}

	/**
	 * Gathers the selected paths together with a newline-separated list of their names for the
	 * dialog detail. With nothing selected it only shows a toast. Confirming calls deleteFiles,
	 * unless the activity is already finishing.
	 */
	private void deleteSelected() {
		StringBuilder sb = new StringBuilder();
		final ArrayList<String> paths = new ArrayList<String>();
		for (FileItem fi : fileList) {
			if (fi.selected) {
				paths.add(fi.getPath());
				sb.append(fi.getName() + "\n");
			}
		}

		if (paths.size() == 0) {
			ToastUtil.show(this, getString(R.string.msg_noselect_file), 0);
			return;
		}

		FileDeleteConfirmDialog dlg = new FileDeleteConfirmDialog(this);
		dlg.setTitleText(getString(R.string.popup_menitem_delete));
		dlg.setMessageText(getString(R.string.explorer_confirm_delete_msg));
		dlg.setFileList(sb.toString());
		dlg.setTotalText(getString(R.string.total_cnt) + ": " + paths.size());
		dlg.setOnConfirm(new Runnable() {
			@Override
			public void run() {
				if (!isFinishing()) {
					deleteFiles(paths);
				}
			}
		});
		dlg.show();
	}

	/**
	 * Returns true only if a mode was active, which lets onBackPressed consume the key; clearing
	 * the mode also deselects every item.
	 */
	private boolean exitActionMode() {
		if (actionMode != null) {
			actionMode.finish();
			actionMode = null;
			if (adapter != null)
				adapter.deselectAll();
			return true;
		} else
			return false;
	}

	public SwipeRefreshLayout getSwipeRefreshLayout() {
		return swipeRefreshLayout;
	}

	@Override
	public void onBackPressed() {
		// Back first leaves selection mode; only a second press leaves the activity.
		if (!exitActionMode())
			super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (refreshListBtn == v) {
			startSearch();
		} else if (deleteListBtn == v) {
			deleteSelected();
		} else if (selectListBtn == v) {
			showSelectPopup();
		} else if (fab == v) {
			showSortDialog();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The window feature must be requested before super.onCreate and setContentView, or the
		// request is rejected.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.sdopt_empty_folder_finder);
		setContentView(R.layout.sdopt_find_empty_folder_activity);

		// get root directory
		if (getIntent() != null && getIntent().hasExtra("extra_find_root_directory")) {
			String path = getIntent().getStringExtra("extra_find_root_directory");
			// Empty or missing extras add nothing, which leads to the finish below.
			if (!TextUtils.isEmpty(path)) {
				rootDirs.add(new File(path));
			}
		}
		// Returns before fileList, the views and the search are created, so none of them exist on
		// this path.
		if (rootDirs.size() == 0) {
			finish();
			return;
		}

		fileList = new ArrayList<FileItem>();
		searchOptions = new SearchOptions();
		initViews();
		loadFolderIcon();
		startSearch();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the background search so its callback cannot run against a destroyed activity.
		if (searchTask != null) {
			searchTask.stopTask();
		}
		if (selectPopup != null) {
			selectPopup.dismiss();
			selectPopup = null;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onRefresh() {
		startSearch();
	}

	/**
	 * The callback adds no menu items. Its onDestroyActionMode clears the selection however the
	 * mode is closed, including the mode's own done button. The title is refreshed even when a
	 * mode already exists.
	 */
	protected void startActionMode() {
		if (actionMode == null) {
			ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
				@Override
				public boolean onCreateActionMode(ActionMode mode, Menu menu) {
					return true;
				}

				@Override
				public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
					return false;
				}

				@Override
				public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
					return false;
				}

				@Override
				public void onDestroyActionMode(ActionMode mode) {
					actionMode = null;
					if (adapter != null)
						adapter.deselectAll();
				}
			};

			actionMode = FindEmptyFolderActivity.this.startSupportActionMode(actionModeCallback);
		}

		if (adapter != null) {
			int count = adapter.countSelected();
			updateActionModeTitle(count);
		}

	}

	/**
	 * delete files
	 *
	 * @param paths
	 */
	private void deleteFiles(final ArrayList<String> paths) {
		// Deletion has two stages. ArchiveActionDialog is shown first, and only a true first
		// Boolean continues to CmdProgressDialog. After that finishes, fileList is pruned of
		// folders that no longer exist, whatever Boolean the progress callback receives.
		if (paths.size() > 0) {
			ArchiveActionDialog dlg = new ArchiveActionDialog(this, false, new PairCallback<Boolean, Boolean>() {
				@Override
				public void onResult(Boolean t1, Boolean t2) {
					if (t1 != null && t1 && paths.size() != 0) {
						CmdProgressDialog.start(FindEmptyFolderActivity.this, 3, getString(R.string.delete_job), "", paths, new ResultCallback<Boolean>() {
							@Override
							public void run(Boolean t) {
								// After a removal, i is stepped back so the element shifted into
								// slot i is still checked. Tracing [A,B,C] with A deleted: A is
								// removed at 0, i goes -1 then 0, and B is examined next.
								int i = 0;
								while (i < fileList.size()) {
									FileItem fi = fileList.get(i);
									if (!fi.file.exists()) {
										fileList.remove(i);
										i--;
									}
									i++;
								}
								adapter.setRefreshPending(true);
								adapter.notifyDataSetChanged();
							}
						});
					}
				}
			});
			dlg.setFiles(paths);
			dlg.show();
		} else {
			ToastUtil.show(this, getString(R.string.msg_noselect_file), 0);
		}
	}

	/**
	 * Wires the list, the buttons and swipe-to-refresh to this activity. The sort button stays
	 * invisible until the first search result arrives.
	 */
	private void initViews() {
		swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.refreshView);
		listView = (ListView) findViewById(R.id.listView);
		adapter = new FileAdapter();
		listView.setAdapter(adapter);
		emptyTv = (TextView) findViewById(R.id.emptyTv);

		refreshListBtn = (ImageButton) findViewById(R.id.refreshListBtn);
		deleteListBtn = (ImageButton) findViewById(R.id.deleteListBtn);
		selectListBtn = (ImageButton) findViewById(R.id.selectListBtn);
		fab = (FloatingActionButton) findViewById(R.id.fab);
		fab.setVisibility(View.INVISIBLE);

		refreshListBtn.setOnClickListener(this);
		deleteListBtn.setOnClickListener(this);
		selectListBtn.setOnClickListener(this);
		fab.setOnClickListener(this);
		listView.setEmptyView(emptyTv);

		// The folder is checked again on disk, since it may have gained content or vanished since
		// the search. A non-empty folder shows a toast, and a missing one is ignored. In selection
		// mode a tap toggles the item; otherwise a detail dialog opens, whose action 2 deletes
		// just this folder through deleteFiles.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				System.out.print(position);
				final FileItem fi = (FileItem) adapter.getItem(position);
				if (fi != null) {
					if (fi.file.exists()) {
						File[] files = fi.file.listFiles();
						if (files != null && files.length > 0) {
							String msg = getString(R.string.sdopt_folder_is_not_empty, fi.getPath());
							ToastUtil.show(FindEmptyFolderActivity.this, msg, 0);
							return;
						}
					} else
						return;

					if (actionMode != null) {
						fi.selected = !fi.selected;
						adapter.notifyDataSetChanged();
						int count = adapter.countSelected();
						updateActionModeTitle(count);
					} else {
						FileOpenDeleteConfirmDialog dlg = new FileOpenDeleteConfirmDialog(FindEmptyFolderActivity.this);
						dlg.setName(fi.getName());
						if (fi.file.getParentFile() != null)
							dlg.setPath(fi.file.getParentFile().getAbsolutePath());
						else
							dlg.setPath(fi.getPath());
						// Folders in this list show no date in the detail dialog; the open and
						// other actions are turned off.
						dlg.setDate("N/A");
						dlg.setNoActions();
						dlg.setOnChoiceListener(new FileOpenDeleteConfirmDialog.ChoiceListener() {
							@Override
							public void onChoice(int action) {
								if (1 == action) {
								} else if (2 == action) {
									ArrayList<String> delList = new ArrayList<String>();
									delList.add(fi.getPath());
									deleteFiles(delList);
								}
							}
						});
						dlg.show();
					}
				}
			}
		});

		// Uses the same on-disk check as a tap. A non-empty folder returns false, leaving the
		// event unconsumed; otherwise the item is toggled and selection mode is started if needed.
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				final FileItem fi = (FileItem) adapter.getItem(position);
				if (fi != null) {
					if (fi.file.exists()) {
						File[] files = fi.file.listFiles();
						if (files != null && files.length > 0) {
							String msg = String.format(getString(R.string.sdopt_folder_is_not_empty), fi.getPath());
							ToastUtil.show(FindEmptyFolderActivity.this, msg, 0);
							return false;
						}
					} else
						return true;

					fi.selected = !fi.selected;
					if (actionMode == null)
						startActionMode();
					adapter.notifyDataSetChanged();
					if (adapter != null) {
						int count = adapter.countSelected();
						updateActionModeTitle(count);
					}
				}
				return true;
			}
		});

		swipeRefreshLayout.setOnRefreshListener(this);
	}

	private void loadFolderIcon() {
		// Loaded once and shared by every row.
		folderIcon = (BitmapDrawable) getResources().getDrawable(R.drawable.folder_basic);
	}

	/**
	 * Any open popup is dismissed first, so only one exists. Choice 0 selects everything and
	 * enters selection mode. Choice 1 clears every flag and leaves the mode.
	 */
	private void showSelectPopup() {
		if (selectPopup != null)
			selectPopup.dismiss();
		getString(R.string.select);
		// create the item list
		String[] titles = new String[] { getString(R.string.menu_item_selectall), getString(R.string.menu_item_deselectall) };
		int[] ids = new int[] { R.drawable.ic_select_all_black_36, R.drawable.ic_deselect_black_36 };
		selectPopup = new ActionPopup(this, R.layout.sdopt_find_large_file_select_popup, R.layout.sdopt_find_large_file_select_popup_item);
		selectPopup.setItems(titles, ids, new FileCaptureCallback<Integer>() {
			@Override
			public void onResult(Integer t) {
				selectPopup.dismiss();
				selectPopup = null;

				switch (t) {
				case 0:
					adapter.selectAll();
					int count = adapter.countSelected();
					startActionMode();
					updateActionModeTitle(count);
					break;
				case 1:
					for (FileItem fi : fileList) {
						fi.selected = false;
					}
					adapter.setRefreshPending(true);
					adapter.notifyDataSetChanged();
					exitActionMode();
					updateActionModeTitle(0);
					break;
				}
			}
		});
		selectPopup.showAt(selectListBtn);
	}

	/**
	 * Maps the dialog's sort types 1 to 4 to SortOrder codes, with the ascending argument being
	 * the negation of descending. Any other type leaves sorder null, so nothing changes. A failure
	 * showing the label is only logged and does not stop the sort. The list is sorted in place,
	 * then redrawn.
	 */
	private void showSortDialog() {
		SortTypeSelectDialog dlg = new SortTypeSelectDialog(this);
		dlg.setTitle(getString(R.string.sort_type));
		dlg.setListener(new SortTypeSelectDialog.SortSelectListener() {
			@Override
			public void onSortSelected(boolean descending, int sortType) {
				SortOrder sorder = null;
				StringBuilder sb = new StringBuilder();
				switch (sortType) {
				case 1:
					sorder = SortOrder.create(34, !descending);
					sb.append(String.format("%s (%s)", getString(R.string.popup_menitem_sort_size), descending ? getString(R.string.descending) : getString(R.string.ascending)));
					break;
				case 2:
					sorder = SortOrder.create(33, !descending);
					sb.append(String.format("%s (%s)", getString(R.string.popup_menitem_sort_date), descending ? getString(R.string.descending) : getString(R.string.ascending)));
					break;
				case 3:
					sorder = SortOrder.create(32, !descending);
					sb.append(String.format("%s (%s)", getString(R.string.popup_menitem_sort_name), descending ? getString(R.string.descending) : getString(R.string.ascending)));
					break;
				case 4:
					sorder = SortOrder.create(35, !descending);
					sb.append(String.format("%s (%s)", getString(R.string.popup_menitem_sort_type), descending ? getString(R.string.descending) : getString(R.string.ascending)));
					break;
				}
				if (sorder != null && fileList != null) {
					try {
						if (sb.length() > 0) {
							Crouton.cancelAllCroutons();
							CroutonHelper.INSTANCE.show(FindEmptyFolderActivity.this, sb.toString());
						}
					} catch (Exception e) {
						LogUtil.e(e);
					}

					sorder.apply(fileList);
					adapter.setRefreshPending(true);
					adapter.notifyDataSetChanged();
				}
			}
		});
		dlg.setShowDescending(true);
		dlg.setShowCancel(true);
		dlg.show();
	}

	/**
	 * Leaves selection mode first, because the list is about to be replaced.
	 */
	private void startSearch() {
		exitActionMode();

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		// The preference is stored as a string; if it cannot be parsed, the default of 1000 is
		// kept.
		int maxCount = 1000;
		try {
			maxCount = Integer.parseInt(pref.getString("sdopt_empty_folder_count_for_search", String.valueOf(1000)));
		} catch (Exception e) {
			LogUtil.e(e);
		}

		boolean protectHidden = pref.getBoolean("sdopt_protect_hidden_file", true);
		pref.getBoolean("sdopt_protect_nomedia_file", true);
		searchOptions.maxCount = maxCount;
		// The threshold is always 100f for this search; only the count and the hidden-file option
		// come from preferences.
		searchOptions.threshold = 100f;
		searchOptions.protectHidden = protectHidden;

		// The empty view is hidden while searching, so "no results" does not flash before the
		// result arrives.
		emptyTv.setVisibility(View.GONE);
		if (searchTask != null)
			searchTask.stopTask();
		searchTask = new SearchForEmptyFolderAsyncTask(FindEmptyFolderActivity.this, searchOptions.maxCount, searchOptions.threshold, searchOptions.protectHidden, rootDirs,
				new ListCallback<ArrayList<FileItem>>() {
					@Override
					public void onResult(ArrayList<FileItem> result) {
						// Results arriving after finish are ignored; otherwise the shared list is
						// replaced in place and the empty view is shown only for an empty result.
						if (isFinishing())
							return;
						fileList.clear();
						fileList.addAll(result);
						adapter.setRefreshPending(true);
						adapter.notifyDataSetChanged();
						fab.setVisibility(View.VISIBLE);
						if (result.size() > 0) {
							emptyTv.setVisibility(View.GONE);
						} else {
							emptyTv.setVisibility(View.VISIBLE);
						}
					}
				});
		searchTask.startTask(new Void[]{null});
	}

	/**
	 * Shows selected over total, e.g. 3 of 12 gives "3/12"; it does nothing while no action mode
	 * is active.
	 */
	private void updateActionModeTitle(int selectCount) {
		if (actionMode != null) {
			if (adapter != null)
				actionMode.setTitle(selectCount + "/" + adapter.getCount());
			else
				actionMode.setTitle("");
		}
	}

}
