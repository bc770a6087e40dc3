/*
 * Lists files found by a background search under one root directory, which comes from the
 * launching intent. The user can select, sort and delete them. After the user picks a search mode
 * in a dialog, a fast or deep search task runs, and its callback refills the shared fileList in
 * place. The inner adapter draws that list, and each FileItem's selected flag is the only record of
 * what is selected. A non-null actionMode switches row taps from opening a per-file dialog to
 * toggling selection. onCreate must fill rootDirs, fileList, searchOptions and the adapter before
 * any search starts.
 */
package org.test.flashtest.sdcardcleaner;

import android.content.Context;
import android.content.SharedPreferences;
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
import android.widget.Toast;

import androidx.appcompat.view.ActionMode;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import bi.SearchTask;

import com.github.clans.fab.FloatingActionButton;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.browser.dialog.CmdProgressDialog;
import org.test.flashtest.customview.MyAppCompatActivity;
import org.test.flashtest.sdcardcleaner.dialog.FileDeleteConfirmDialog;
import org.test.flashtest.sdcardcleaner.dialog.FileOpenDeleteConfirmDialog;
import org.test.flashtest.sdcardcleaner.dialog.SearchModeSelectionDialog;
import org.test.flashtest.sdcardcleaner.dialog.SortTypeSelectDialog;
import org.test.flashtest.sdcardcleaner.task.SearchForZeroByteFileAsyncTask;
import org.test.flashtest.sdcardcleaner.task.SearchForZeroByteFileAsyncTask2;
import org.test.flashtest.util.ActivityUtil;
import org.test.flashtest.util.FileThumbNail;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.crouton.CroutonHelper;
import org.test.flashtest.util.cruton.Crouton;

import imageloader.ImageLoader;

import popup.ActionPopup;

import model.FileItem;
import model.SearchOptions;
import confirm.ArchiveActionDialog;
import callback.PairCallback;
import callback.ResultCallback;
import listener.FileCaptureCallback;
import listener.ListCallback;
import sorting.SortOrder;

/**
 * The activity is also the click handler for the toolbar buttons and the floating button, and the
 * pull-to-refresh listener; every refresh path ends in startSearch.
 */
public class FindZeroByteFileActivity extends MyAppCompatActivity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener

{

	/**
	 * Holds only the directory passed in the intent; if it stays empty, onCreate finishes the
	 * activity before any view is built.
	 */
	private ArrayList<File> rootDirs = new ArrayList<File>();

	private ListView listView;

	private TextView emptyView;

	private FileThumbNail thumbNail;

	private ImageButton refreshButton;

	private ImageButton deleteButton;

	private ImageButton selectButton;

	private FloatingActionButton fab;

	private ActionPopup selectPopup;

	/**
	 * The single list shared with the adapter; searches, sorting and deletion all change it in
	 * place, so the adapter never needs a new reference.
	 */
	private ArrayList fileList;

	/**
	 * Non-null only while the selection bar is shown; row taps check this to choose between
	 * toggling and opening the file dialog.
	 */
	protected ActionMode actionMode;

	private ImageLoader imageLoader = ImageLoader.getInstance();

	private final ImageLoadingListener displayOptions = new SimpleImageLoadingListener();

	/**
	 * Holds the latest search task; it is stopped before a new one replaces it and again in
	 * onDestroy.
	 */
	SearchTask searchTask;

	/**
	 * Refilled from preferences on every startSearch, so preference changes apply on the next
	 * refresh.
	 */
	private SearchOptions searchOptions;

	private FileListAdapter adapter;

	private SwipeRefreshLayout swipeRefresh;

	/**
	 * Starts as FAST and is overwritten by the mode dialog shown in onCreate.
	 */
	private SearchModeSelectionDialog.SearchMode searchMode = SearchModeSelectionDialog.SearchMode.FAST;

	/**
	 * Builds the path list and a newline-joined name list from checked items. For example, checked
	 * "a.txt" and "b.log" give details "a.txt\nb.log\n" and a total of 2.
	 */
	private void showDeleteConfirmDialog() {
		final StringBuilder builder = new StringBuilder();
		final ArrayList<String> paths = new ArrayList<String>();

		for (Object fobj : fileList) {
			FileItem fi = (FileItem) fobj;
			if (fi.selected) {
				paths.add(fi.getPath());
				builder.append(fi.getName() + "\n");
			}
		}

		if (paths.size() == 0) {
			ToastUtil.show(this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
			return;
		}

		FileDeleteConfirmDialog dlg = new FileDeleteConfirmDialog(this);
		dlg.setTitleText(getString(R.string.popup_menitem_delete));
		dlg.setMessageText(getString(R.string.explorer_confirm_delete_msg));
		dlg.setFileList(builder.toString());
		dlg.setTotalText(getString(R.string.total_cnt) + ": " + paths.size());
		dlg.setOnConfirm(new Runnable() {
			@Override
			public void run()
			{
				// The confirm may arrive after the activity began closing; deletion is skipped
				// then.
				if (isFinishing())
					return;
				deleteFiles(paths);
			}
		});
		dlg.show();
	}

	/**
	 * Returns true only when a selection bar was actually closed, which lets onBackPressed consume
	 * the key. The selection is cleared here as well as in the callback's onDestroyActionMode.
	 */
	private boolean finishActionMode()
	{
		if (actionMode != null) {
			actionMode.finish();
			actionMode = null;
			if (adapter != null)
				adapter.clearSelection();
			return true;
		} else {
			return false;
		}
	}

	private void showSelectPopup()
	{
		// Only one popup exists at a time; a second tap on the select button replaces the open
		// one.
		if (selectPopup != null) {
			selectPopup.dismiss();
		}
		getString(R.string.select);
		String[] items = new String[] { getString(R.string.menu_item_selectall), getString(R.string.menu_item_deselectall) };
		int[] resids = new int[] { R.drawable.ic_select_all_black_36, R.drawable.ic_deselect_black_36 };
		// index 0 selects all items, index 1 clears the selection
		FileCaptureCallback listener = new FileCaptureCallback() {

			// The popup is dismissed and dropped before acting, so a later showSelectPopup starts
			// fresh. Selecting all enters selection mode and titles it with the new count, e.g.
			// "5/5" for five rows.
			private void handleSelection(Integer sel)
			{
				selectPopup.dismiss();
				selectPopup = null;
				int count;
				switch (sel) {
					case 0:
						adapter.selectAll();
						count = adapter.getSelectedCount();
						startActionMode();
						updateActionModeTitle(count);
						break;
					case 1:
						// Deselecting clears the flags directly and then closes the selection bar,
						// so no checked row survives.
						for (Object fobj : fileList) {
							FileItem fi = (FileItem) fobj;
							fi.selected = false;
						}
						adapter.setNeedsRefresh(true);
						adapter.notifyDataSetChanged();
						finishActionMode();
						updateActionModeTitle(0);
						break;
				}
			}

			@Override
			public void onResult(Object result)
			{
				handleSelection((Integer) result);
			}
		};

		selectPopup = new ActionPopup(this, R.layout.sdopt_find_large_file_select_popup, R.layout.sdopt_find_large_file_select_popup_item);
		selectPopup.setItems(items, resids, listener);
		selectPopup.showAt(selectButton);
	}

	private void showSortDialog()
	{
		SortTypeSelectDialog dlg = new SortTypeSelectDialog(this);
		dlg.setTitle(getString(R.string.sort_type));
		dlg.setListener(new SortTypeSelectDialog.SortSelectListener() {

			@Override
			public void onSortSelected(boolean desc, int sortType)
			{
				SortOrder sortOrder = null;
				final StringBuilder sortText = new StringBuilder();

				switch (sortType) {
					case 1:
						sortOrder = SortOrder.create(34, !desc);
						sortText.append(String.format("%s (%s)", getString(R.string.popup_menitem_sort_size), desc ? getString(R.string.descending)
								: getString(R.string.ascending)));
						break;
					case 2:
						sortOrder = SortOrder.create(33, !desc);
						sortText.append(String.format("%s (%s)", getString(R.string.popup_menitem_sort_date), desc ? getString(R.string.descending)
								: getString(R.string.ascending)));
						break;
					case 3:
						sortOrder = SortOrder.create(32, !desc);
						sortText.append(String.format("%s (%s)", getString(R.string.popup_menitem_sort_name), desc ? getString(R.string.descending)
								: getString(R.string.ascending)));
						break;
					case 4:
						sortOrder = SortOrder.create(35, !desc);
						sortText.append(String.format("%s (%s)", getString(R.string.popup_menitem_sort_type), desc ? getString(R.string.descending)
								: getString(R.string.ascending)));
						break;
				}

				// Sorting needs results to exist; a failure while showing the label is only logged
				// and does not stop the sort.
				if (sortOrder != null && fileList != null) {
					try {
						if (sortText.length() > 0) {
							Crouton.cancelAllCroutons();
							CroutonHelper.INSTANCE.show(FindZeroByteFileActivity.this, sortText.toString());
						}
					} catch (Exception e) {
						LogUtil.e(e);
					}
					// The list is reordered in place, then the adapter is flagged and notified so
					// rows redraw in the new order.
					sortOrder.apply(fileList);
					adapter.setNeedsRefresh(true);
					adapter.notifyDataSetChanged();
				}
			}
		});
		dlg.setShowDescending(true);
		dlg.show();
	}

	private void startSearch()
	{
		// The selection bar is closed first because the list contents are about to be replaced.
		finishActionMode();

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		// The count preference is stored as a string; a missing or unparsable value keeps the
		// default of 1000.
		int maxCnt = 1000;
		try {
			maxCnt = Integer.parseInt(pref.getString("sdopt_zero_byte_file_count_for_search", String.valueOf(1000)));
		} catch (Exception e) {
			LogUtil.e(e);
		}
		// Both protection options default to true when never set.
		boolean protectHidden = pref.getBoolean("sdopt_protect_hidden_file", true);
		boolean protectNoMedia = pref.getBoolean("sdopt_protect_nomedia_file", true);
		searchOptions.maxCount = maxCnt;
		searchOptions.threshold = 100f;
		searchOptions.protectHidden = protectHidden;
		searchOptions.protectNoMedia = protectNoMedia;
		emptyView.setVisibility(View.GONE);
		// Any earlier task is stopped before the new one is created, so a quick second refresh
		// does not leave two tasks started from here.
		if (searchTask != null) {
			searchTask.stopTask();
		}
		if (searchMode == SearchModeSelectionDialog.SearchMode.FAST) {
			searchTask = new SearchForZeroByteFileAsyncTask2(FindZeroByteFileActivity.this, searchOptions.maxCount, searchOptions.threshold,
					searchOptions.protectHidden, searchOptions.protectNoMedia, rootDirs, new ListCallback()
					{

						private void handleResult(ArrayList result)
						{
							// A result arriving after the activity started finishing is dropped,
							// so nothing touches a closing UI.
							if (isFinishing())
								return;

							// Contents are swapped inside the same list, so the adapter still sees
							// it. The floating sort button becomes visible only once a result
							// exists, and the empty view follows the result size.
							fileList.clear();
							fileList.addAll(result);
							adapter.setNeedsRefresh(true);
							adapter.notifyDataSetChanged();
							fab.setVisibility(View.VISIBLE);

							if (result.size() > 0) {
								emptyView.setVisibility(View.GONE);
							} else {
								emptyView.setVisibility(View.VISIBLE);
							}
						}

						@Override
						public void onResult(Object result)
						{
							handleResult((ArrayList) result);
						}
					});
		} else if (searchMode == SearchModeSelectionDialog.SearchMode.DEEP) {
			searchTask = new SearchForZeroByteFileAsyncTask(FindZeroByteFileActivity.this, searchOptions.maxCount, searchOptions.threshold,
					searchOptions.protectHidden, searchOptions.protectNoMedia, rootDirs, new ListCallback()
					{

						private void handleResult(ArrayList result)
						{
							if (isFinishing())
								return;

							fileList.clear();
							fileList.addAll(result);
							adapter.setNeedsRefresh(true);
							adapter.notifyDataSetChanged();
							fab.setVisibility(View.VISIBLE);

							if (result.size() > 0) {
								emptyView.setVisibility(View.GONE);
							} else {
								emptyView.setVisibility(View.VISIBLE);
							}
						}

						@Override
						public void onResult(Object result)
						{
							handleResult((ArrayList) result);
						}
					});
		} else {
			// Any mode other than FAST or DEEP returns here. The old task has already been stopped
			// by then and no new one is started.
			return;
		}
		searchTask.start();
	}

	protected void startActionMode()
	{
		// The bar is created only once; later calls just refresh its title.
		if (actionMode == null) {
			actionMode = startSupportActionMode(new ActionMode.Callback() {

				@Override
				public void onDestroyActionMode(ActionMode _actionMode)
				{
					// Runs whenever the bar closes, including from its own close control. Clearing
					// actionMode and every check here keeps the bar and the selection in step.
					actionMode = null;
					if (adapter != null) {
						adapter.clearSelection();
					}
				}

				@Override
				public boolean onCreateActionMode(ActionMode _actionMode, Menu menu)
				{
					// No menu is inflated, so the bar shows only the count title.
					return true;
				}

				@Override
				public boolean onActionItemClicked(ActionMode _actionMode, MenuItem item)
				{
					return false;
				}

				@Override
				public boolean onPrepareActionMode(ActionMode _actionMode, Menu menu)
				{
					return false;
				}
			});
		}
		if (adapter != null) {
			int count = adapter.getSelectedCount();
			updateActionModeTitle(count);
		}
	}

	/**
	 * The title is "checked/total", e.g. "3/12". Reading the total calls getCount, which may fire
	 * a pending refresh notification.
	 */
	private void updateActionModeTitle(int count)
	{
		if (actionMode != null) {
			if (adapter != null) {
				int total = adapter.getCount();
				actionMode.setTitle(count + "/" + total);
			} else {
				actionMode.setTitle("");
			}
		}
	}

	private void __buildUp()
	{
		swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.refreshView);
		listView = (ListView) findViewById(R.id.listView);
		adapter = new FileListAdapter();
		listView.setAdapter(adapter);
		emptyView = (TextView) findViewById(R.id.emptyTv);
		refreshButton = (ImageButton) findViewById(R.id.refreshListBtn);
		deleteButton = (ImageButton) findViewById(R.id.deleteListBtn);
		selectButton = (ImageButton) findViewById(R.id.selectListBtn);
		fab = (FloatingActionButton) findViewById(R.id.fab);
		// Hidden until a search delivers results, because sorting needs a list.
		fab.setVisibility(View.INVISIBLE);

		refreshButton.setOnClickListener(this);
		deleteButton.setOnClickListener(this);
		selectButton.setOnClickListener(this);
		fab.setOnClickListener(this);

		listView.setEmptyView(emptyView);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, View view, final int position, long id)
			{
				System.out.print(position);
				final FileItem fi = (FileItem) adapter.getItem(position);
				// Rows whose file has disappeared since the search ignore taps.
				if (fi == null || !fi.file.exists())
					return;
				if (actionMode != null) {
					fi.selected = !fi.selected;
					adapter.notifyDataSetChanged();
					int count = adapter.getSelectedCount();
					updateActionModeTitle(count);
				} else {
					FileOpenDeleteConfirmDialog dlg = new FileOpenDeleteConfirmDialog(FindZeroByteFileActivity.this);
					dlg.setName(fi.getName());
					// The dialog shows the parent folder as the path. For a file with no parent,
					// it falls back to the item's full path.
					if (fi.file.getParentFile() != null) {
						dlg.setPath(fi.file.getParentFile().getAbsolutePath());
					} else {
						dlg.setPath(fi.getPath());
					}
					dlg.setSize(fi.getSizeText());
					dlg.setNoActions();
					dlg.setOnChoiceListener(new FileOpenDeleteConfirmDialog.ChoiceListener() {

						@Override
						public void onChoice(int action)
						{
							// action 2 deletes the file
							if (1 != action && 2 == action) {
								ArrayList<String> pathList = new ArrayList<String>();
								pathList.add(fi.getPath());
								deleteFiles(pathList);
							}
						}
					});
					dlg.show();
				}
			}
		});
		// A long press toggles the row and enters selection mode if needed. Returning true keeps
		// the plain click handler from also firing.
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
			{
				FileItem fi = (FileItem) adapter.getItem(position);
				if (fi == null || !fi.file.exists())
					return true;
				fi.selected = !fi.selected;

				if (actionMode == null)
					startActionMode();
				adapter.notifyDataSetChanged();
				if (adapter != null) {
					updateActionModeTitle(adapter.getSelectedCount());
				}
				return true;
			}
		});
		swipeRefresh.setOnRefreshListener(this);
	}

	/**
	 * Deletion is confirmed again by the dialog. Only when its first result is true are the paths
	 * handed to the progress dialog that performs the job.
	 */
	private void deleteFiles(final ArrayList<String> paths)
	{
		if (paths.size() > 0) {
			ArchiveActionDialog dlgMgr = new ArchiveActionDialog(this, false, new PairCallback() {
				@Override
				public void onResult(Object result1, Object result2)
				{
					handleResult((Boolean) result1, (Boolean) result2);
				}

				public void handleResult(Boolean result, Boolean result2)
				{
					if (result != null && result) {
						// The paths list is captured from the caller; an empty list stops here
						// even after confirmation.
						if (paths.size() == 0)
							return;
						CmdProgressDialog.start(FindZeroByteFileActivity.this, 3, getString(R.string.delete_job), "", paths,
								new ResultCallback() {
									@Override
									public void run(Object result)
									{
										onResult((Boolean) result);
									}

									public void onResult(Boolean result)
									{
										// drop entries whose files no longer exist
										for (int i = 0; i < fileList.size(); i++) {
											FileItem fi = (FileItem) fileList.get(i);
											if (!fi.file.exists()) {
												fileList.remove(i);
												i--;
											}
										}
										adapter.setNeedsRefresh(true);
										adapter.notifyDataSetChanged();
									}
								});
					}
				}
			});
			dlgMgr.setFiles(paths);
			dlgMgr.show();
		} else {
			ToastUtil.show(FindZeroByteFileActivity.this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
		}
	}

	private void initThumbnails()
	{
		thumbNail = FileThumbNail.create(this);
		// The listener pauses image loading while the list scrolls or flings, and resumes it when
		// scrolling stops.
		listView.setOnScrollListener(new PauseOnScrollListener(imageLoader, true, true));
	}

	public SwipeRefreshLayout getSwipeRefreshLayout()
	{
		return swipeRefresh;
	}

	@Override
	public void onBackPressed()
	{
		// The first back press only leaves selection mode; a second one closes the activity.
		if (finishActionMode()) {
			return;
		}
		super.onBackPressed();
	}

	@Override
	public void onClick(View v)
	{
		if (refreshButton == v) {
			startSearch();
		} else if (deleteButton == v) {
			showDeleteConfirmDialog();
		} else if (selectButton == v) {
			showSelectPopup();
		} else if (fab == v) {
			showSortDialog();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The window feature is requested before any content is set, as Android requires.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.sdopt_empty_file_finder);
		setContentView(R.layout.sdopt_find_empty_folder_activity);

		if (getIntent() != null && getIntent().hasExtra("extra_find_root_directory")) {
			String dir = getIntent().getStringExtra("extra_find_root_directory");
			if (!TextUtils.isEmpty(dir)) {
				rootDirs.add(new File(dir));
			}
		}
		// Without a non-empty root directory extra there is nothing to search, so the activity
		// closes at once.
		if (rootDirs.size() == 0) {
			finish();
			return;
		}

		fileList = new ArrayList();
		searchOptions = new SearchOptions();
		__buildUp();
		initThumbnails();

		// The first search waits for the mode choice. The liveness check drops a choice that
		// arrives after the activity has gone.
		SearchModeSelectionDialog.show(this, new ResultCallback() {
			@Override
			public void run(Object result)
			{
				onResult((SearchModeSelectionDialog.SearchMode) result);
			}

			public void onResult(SearchModeSelectionDialog.SearchMode result)
			{
				if (ActivityUtil.isAlive(FindZeroByteFileActivity.this)) {
					searchMode = result;
					startSearch();
				}
			}
		});
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Stops the running search and closes any open select popup, so neither outlives the
		// activity.
		if (searchTask != null) {
			searchTask.stopTask();
		}
		if (selectPopup != null) {
			selectPopup.dismiss();
			selectPopup = null;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onRefresh()
	{
		startSearch();
	}

	/**
	 * Reads the activity's fileList directly and stores selection only in each item's selected
	 * flag, so there is no separate selection state to sync.
	 */
	class FileListAdapter extends BaseAdapter implements View.OnClickListener
	{

		/**
		 * Set by callers that changed the list contents; getCount consumes it once.
		 */
		private AtomicBoolean needsRefresh = new AtomicBoolean(false);

		public FileListAdapter()
		{

		}

		public void clearSelection()
		{
			for (Object fobj : fileList) {
				FileItem fi = (FileItem) fobj;
				fi.selected = false;
			}
			setNeedsRefresh(true);
			notifyDataSetChanged();
		}

		public int getSelectedCount()
		{
			int count = 0;
			for (Object fobj : fileList) {
				FileItem fi = (FileItem) fobj;
				if (fi.selected)
					count++;
			}
			return count;
		}

		public void selectAll()
		{
			for (Object fobj : fileList) {
				FileItem fi = (FileItem) fobj;
				fi.selected = true;
			}
			setNeedsRefresh(true);
			notifyDataSetChanged();
		}

		public void setNeedsRefresh(boolean need)
		{
			this.needsRefresh.set(need);
		}

		@Override
		public int getCount()
		{
			// a pending refresh request triggers one extra notification
			if (this.needsRefresh.get()) {
				// The flag is cleared before notifying, so a getCount call made by observers
				// during that notification does not notify again.
				this.needsRefresh.set(false);
				notifyDataSetChanged();
			}
			return fileList.size();
		}

		@Override
		public Object getItem(int position)
		{
			// Out-of-range positions yield null, which every caller checks before use.
			if (0 <= position && position < fileList.size()) {
				return fileList.get(position);
			} else {
				return null;
			}
		}

		@Override
		public long getItemId(int position)
		{
			// Ids are plain positions, so they change whenever the list is sorted or pruned.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewGroup viewGroup;
			ViewHolder holder;
			// New rows are inflated once and their child views cached in a ViewHolder; recycled
			// rows reuse the holder from the tag. The size column is always hidden.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) FindZeroByteFileActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				viewGroup = (ViewGroup) inflater.inflate(R.layout.sdopt_find_large_file_list, parent, false);
				holder = new ViewHolder();
				holder.checkBox = (CheckBox) viewGroup.findViewById(R.id.fileSelChk);
				holder.iconView = (ImageView) viewGroup.findViewById(R.id.fileIconIv);
				holder.nameView = (TextView) viewGroup.findViewById(R.id.fileNameTv);
				holder.pathView = (TextView) viewGroup.findViewById(R.id.filePathTv);
				holder.sizeView = (TextView) viewGroup.findViewById(R.id.fileSizeTv);
				holder.sizeView.setVisibility(View.GONE);
				holder.dateView = (TextView) viewGroup.findViewById(R.id.fileDateTv);
				viewGroup.setTag(holder);
			} else {
				viewGroup = (ViewGroup) convertView;
				holder = (ViewHolder) viewGroup.getTag();
			}

			FileItem item = (FileItem) getItem(position);
			if (item != null) {
				// The position is stored on the checkbox so the shared click handler can find its
				// item.
				holder.checkBox.setTag(position);
				holder.checkBox.setOnClickListener(this);
				holder.nameView.setText(item.getName());
				if (item.file.getParentFile() != null) {
					holder.pathView.setText(item.file.getParentFile().getAbsolutePath());
				}
				holder.checkBox.setChecked(item.selected);
				// Checked rows get a half-transparent grey background and unchecked rows a fully
				// transparent one, so recycled rows never keep a stale highlight.
				if (item.selected)
					viewGroup.setBackgroundColor(0x80cccccc);
				else
					viewGroup.setBackgroundColor(0x00000000);
				holder.dateView.setText(item.getDateText());
				// type 1 is a file, type 2 a folder
				if (item.getKind() == 1) {
					thumbNail.setImageDrawable(holder.iconView, item.getFileType());
				} else if (item.getKind() == 2) {
					holder.iconView.setImageDrawable(thumbNail.mFolderDrawable);
				} else {
					holder.iconView.setImageDrawable(thumbNail.mUnknownDrawable);
				}
			}
			return viewGroup;
		}

		@Override
		public void onClick(View v)
		{
			// Copies the checkbox state into the item. The first check opens the selection bar,
			// and unchecking the last item closes it.
			if (v.getId() == R.id.fileSelChk) {
				Object pObj = v.getTag();
				if (pObj == null || !(pObj instanceof Integer)) {
					return;
				}
				int position = (Integer) pObj;
				FileItem item = (FileItem) getItem(position);
				if (item != null) {
					CheckBox cb = (CheckBox) v;
					item.selected = cb.isChecked();
					int count = getSelectedCount();
					if (count > 0) {
						if (actionMode == null)
							startActionMode();
					} else {
						if (actionMode != null) {
							finishActionMode();
						}
					}
					updateActionModeTitle(count);
					notifyDataSetChanged();
				}
			}

		}
	}

	/**
	 * Caches a row's child views so rebinding avoids repeated view lookups.
	 */
	class ViewHolder
	{
		CheckBox checkBox;

		ImageView iconView;

		TextView nameView;

		TextView pathView;

		TextView sizeView;

		TextView dateView;
	}
}
