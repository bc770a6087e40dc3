/*
 * Finds game map archives and world folders in the download folders, a store folder and
 * user-chosen folders, then lets the user select, delete, search and install them. A scan task
 * fills the expandable list adapter. Each start folder gets a header entry followed by its maps,
 * and each map's info lines show as child rows; archive verdicts are cached in a database.
 * Selection lives in each MapEntry's checked flag and drives the action mode title. A search task
 * stores matching group positions in searchResults, which the adapter highlights and the arrow
 * buttons step through. Installing copies a world folder into the game's worlds directory, and
 * hands off to a copy task when a folder with the same name is already there.
 */
package app.minecraft.maps;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import app.archive.ArchiveHandler;
import app.archive.NbtReader;
import app.ui.dialog.DialogHelper;
import callback.PairCallback;
import callback.ResultCallback;
import settings.AppSettings;
import settings.SortOrder;
import confirm.ArchiveActionDialog;
import listener.FileCaptureCallback;
import model.MapEntry;
import popup.ActionPopup;
import storage.AppPaths;
import prefs.PrefUtil;
import storage.StorageUtil;
import textutil.StringSplitter;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.browser.dialog.CmdProgressDialog;
import org.test.flashtest.browser.dialog.MoveTrashCanProgressDialog;
import org.test.flashtest.customview.CustomBaseExpandableListAdapter;
import org.test.flashtest.minecraft.MineCraftUtilMainActivity;
import org.test.flashtest.minecraft.db.CraftDao;
import org.test.flashtest.minecraft.db.CraftDbControl;
import org.test.flashtest.minecraft.db.CraftModel;
import org.test.flashtest.sdcardcleaner.dialog.FileDeleteConfirmDialog;
import org.test.flashtest.serviceback.ServiceState;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.KeyboardUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ProgressDialogX;
import org.test.flashtest.util.ScreenUtil;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;

/**
 * Handles clicks for the toolbar buttons, the progress cancel icon and the search bar buttons
 * itself; the adapter handles the row buttons separately.
 */
public class MapFileFragment extends BaseMapFragment implements
		View.OnClickListener {

	private ExpandableListView listView;
	private TextView emptyView;

	private ViewGroup progressLayout;
	private TextView progressText;
	private ImageView progressCancelIcon;

	private ImageButton refreshButton;
	private ImageButton deleteButton;
	private ImageButton selectButton;
	private ActionPopup popupMenu;

	/**
	 * At most one instance of each task is kept. A new one replaces the old one after stopTask,
	 * and onDestroyView stops all of them.
	 */
	private MapScanTask scanTask;
	private InstallMapTask installTask;
	private CopyMapTask copyTask;

	private MapListAdapter adapter;
	/**
	 * Shared by the scan and install tasks. Whichever task starts cancels any converter still
	 * running, and both stopTask methods cancel it as well.
	 */
	private ArchiveHandler mapConverter;

	/**
	 * A folder counts as a world when a file with this name is present, checked at the folder's
	 * root and one level down.
	 */
	private final String levelFileName = "level.dat";

	/**
	 * Non-null only while the selection action mode is shown; onDestroyActionMode sets it back to
	 * null.
	 */
	protected ActionMode actionMode;

	// ///////////////////////////////////////////////////////////////////////////////////////////////////
	// search
	private ViewGroup searchLayout;
	private ImageView searchIcon;
	private EditText searchEdit;
	private ImageView filterClearIcon;
	private ImageButton forwardButton;
	private ImageButton backwardButton;
	private ImageButton closeButton;

	/** Current search task */
	private MapSearchTask searchTask;

	/**
	 * True once a search has finished for the current keyword, so the arrow buttons step through
	 * the results instead of starting a new search.
	 */
	private boolean searchReady = false;

	/** Index of the search result */
	private int searchIndex = 0;

	/** Search results */
	private Vector searchResults = new Vector();

	/**
	 * Last keyword passed to a search. afterTextChanged compares the text against it, so setting
	 * the same text, such as the empty text in hideSearch, does not restart a search.
	 */
	private String searchKeyword = "";

	// ///////////////////////////////////////////////////////////////////////////////////////////////////

	private void navigateSearch(String keyword, boolean forward) {
		// Starts a search when none is ready for this keyword; otherwise moves searchIndex one
		// step with wraparound and scrolls to that group. For example, with 3 results, forward
		// from index 2 goes to 0 and backward from 0 goes to 2.
		try {
			// A task for a different keyword makes the ready state stale. A task's keyword is set
			// only when its background step runs, and stopTask resets it to the empty string.
			if (searchTask != null && !searchTask.getKeyword().equals(keyword)) {
				searchReady = false;
			}

			if (!searchReady) {
				// In stop if you are executing
				if (searchTask != null) {
					searchTask.stopTask();
				}
				searchKeyword = keyword;
				// An empty keyword only stops the old task and leaves the current results as they
				// are.
				if (keyword.length() > 0) {
					searchResults.clear();
					searchTask = new MapSearchTask();
					searchTask.startTask(new String[]{keyword});
				}
			} else {
				if (forward) {
					if (searchIndex + 1 >= searchResults.size()) {
						searchIndex = 0;
					} else {
						++searchIndex;
					}
				} else {
					if (searchIndex - 1 < 0) {
						searchIndex = searchResults.size() - 1;
					} else {
						--searchIndex;
					}
				}
				// With no results, a backward step sets searchIndex to -1; this check keeps that
				// value from reaching get.
				if (searchResults.size() > 0
						&& searchResults.size() > searchIndex) {
					adapter.notifyDataSetChanged();
					listView.setSelectedGroup((Integer) searchResults
							.get(searchIndex));
				}
			}
		} catch (Exception e) {
			// Any failure drops the ready state, so the next press starts a fresh search.
			LogUtil.e(e);
			searchReady = false;
		}
	}

	/**
	 * Unlike navigateSearch, this always discards the current task and its results; it is called
	 * on every text change. An empty keyword clears the highlights at once instead of starting a
	 * task.
	 */
	private void startSearch(String keyword) {
		try {
			if (searchTask != null) {
				searchTask.stopTask();
			}
			searchReady = false;
			searchKeyword = keyword;
			if (keyword.length() > 0) {
				searchResults.clear();
				searchTask = new MapSearchTask();
				searchTask.startTask(new String[]{keyword});
			} else {
				searchResults.clear();
				adapter.notifyDataSetChanged();
			}
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}

	/**
	 * Shows a two-item popup anchored on the select button. The callback receives the item index:
	 * 0 for select all, 1 for deselect all.
	 */
	private void showSelectPopup() {
		// Dismisses a popup still open from an earlier press, so only one is ever shown.
		if (popupMenu != null) {
			popupMenu.dismiss();
		}

		String[] titles = new String[2];
		titles[0] = getString(R.string.menu_item_selectall);
		titles[1] = getString(R.string.menu_item_deselectall);

		int[] icons = new int[2];
		icons[0] = R.drawable.ic_select_all_black_36;
		icons[1] = R.drawable.ic_deselect_black_36;

		String captionName = getString(R.string.select);
		popupMenu = new ActionPopup(getActivity(),
				R.layout.sdopt_find_large_file_select_popup,
				R.layout.sdopt_find_large_file_select_popup_item);
		popupMenu.setItems(titles, icons, new FileCaptureCallback() {

			@Override
			public void onResult(Object captured) {
				handleSelection((Integer) captured);
			}

			public void handleSelection(Integer data) {
				popupMenu.dismiss();
				popupMenu = null;
				int nSel = (Integer) data;
				switch (nSel) {
				case 0: // select all
					adapter.selectAll();
					// Select all opens action mode so the count title appears, while deselect all
					// closes it.
					startActionMode();
					break;
				case 1: // deselect all
					adapter.clearSelection();
					finishActionMode(false);
					break;
				}
			}

		});
		popupMenu.showAt(selectButton);
	}

	/**
	 * Sets the title to checked over selectable, header entries excluded. For example, 2 checked
	 * of 5 maps gives "2/5". Callers pass the checked count as initialSize. Does nothing outside
	 * action mode.
	 */
	private void updateActionModeTitle(int initialSize) {
		if (actionMode != null) {
			if (adapter != null) {
				actionMode.setTitle(initialSize + "/"
					+ adapter.getSelectableCount());
			} else {
				actionMode.setTitle("");
			}
		}
	}

	/**
	 * Takes absolute paths. ArchiveActionDialog asks whether to proceed and whether to move the
	 * files to the trash, and its callback receives (confirmed, toTrash) as Booleans.
	 */
	private void deleteSelected(final ArrayList targetList) {
		if (targetList.size() > 0) {
			ArchiveActionDialog dialog = new ArchiveActionDialog(getActivity(), new PairCallback() {
				@Override
				public void onResult(Object first, Object second) {
					handleConfirm((Boolean) first, (Boolean) second);
				}

				public void handleConfirm(Boolean confirmed, Boolean toTrash) {
					// A null or false confirmation cancels. The fragment may also have lost its
					// activity while the dialog was open.
					if (confirmed == null || !confirmed) {
						return;
					}
					if (isDetachedOrNoActivity()) {
						return;
					}

					// delete
					if (targetList.size() == 0) {
						return;
					}

					// The trash path builds File objects from the paths. The list is refreshed
					// only when the move reports success.
					if (toTrash != null && toTrash) {
						File[] deleteFiles = new File[targetList.size()];
						for (int j = 0; j < targetList.size(); j++) {
							deleteFiles[j] = new File((String) targetList.get(j));
						}
						MoveTrashCanProgressDialog.start(getActivity(), getString(R.string.to_trash_job), deleteFiles, new ResultCallback() {
							public void onFinished(Boolean success) {
								if (success != null && success) {
									onDeleteFinished(success);
								}
							}

							@Override
							public void run(Object success) {
								onFinished((Boolean) success);
							}
						});
					} else {
						// Plain delete hands the path list to CmdProgressDialog and always
						// refreshes afterwards, since onDeleteFinished rechecks every file on
						// disk.
						CmdProgressDialog.start(getActivity(), 3, getString(R.string.delete_job), "", targetList, new ResultCallback() {
							public void onFinished(Boolean success) {
								onDeleteFinished(success);
							}

							@Override
							public void run(Object success) {
								onFinished((Boolean) success);
							}
						});
					}
				}
			});
			dialog.setFiles(targetList);
			dialog.show();
		} else {
			ToastUtil.show(getActivity(), getString(R.string.msg_noselect_file),
					Toast.LENGTH_SHORT);
		}
	}

	/**
	 * Drops every non-header entry whose file no longer exists and counts the checked entries that
	 * remain, so entries whose deletion failed keep their selection.
	 */
	private void onDeleteFinished(Boolean success) {
		MapEntry item;
		int nCnt = 0;
		for (int i = 0; i < adapter.getGroupCount(); i++) {
			item = adapter.getGroup(i);
			if (item == null || item.isHeader()) {
				continue;
			}

			if (!item.getFile().exists()) {
				adapter.removeGroup(i);
				// Steps back so the entry that shifted into slot i is also checked. With [header,
				// A, B] and A gone, i becomes 0 and the loop resumes at B's new index 1.
				--i;
			} else {
				if (item.isChecked()) {
					++nCnt;
				}
			}
		}

		try {
			// The pending flag makes the adapter issue one more refresh the next time the list
			// asks for its group count.
			adapter.setNotifyPending(true);
			adapter.notifyDataSetChanged();
		} catch (Exception e) {
			LogUtil.e(e);
		}

		updateActionModeTitle(nCnt);
	}

	/**
	 * Collects the absolute paths and a newline-separated list of names of checked non-header
	 * entries. It then shows a confirm dialog whose OK leads to deleteSelected and its second
	 * dialog, which chooses delete or trash.
	 */
	private void confirmDelete() {
		StringBuilder infileNames = new StringBuilder();
		ArrayList infiles = new ArrayList();
		MapEntry file;
		for (int i = 0; i < adapter.getGroupCount(); i++) {
			file = adapter.getGroup(i);
			if (file == null || file.isHeader()) {
				continue;
			}

			if (file.isChecked()) {
				infiles.add(file.getFile().getAbsolutePath());

				infileNames.append(file.getFile().getName()
						+ "\n");
			}
		}
		// With nothing checked, only a toast is shown, with no dialog.
		if (infiles.size() == 0) {
			ToastUtil.show(getContext(), getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
			return;
		}

		FileDeleteConfirmDialog alert = new FileDeleteConfirmDialog(getActivity());
		alert.setTitleText(getString(R.string.popup_menitem_delete));
		alert.setMessageText(getString(R.string.explorer_confirm_delete_msg));
		alert.setFileList(infileNames.toString());
		alert.setTotalText(getString(R.string.total_cnt) + ": " + infiles.size());
		alert.setOnConfirm(new Runnable() {
			@Override
			public void run() {
				if (isDetachedOrNoActivity()) {
					return;
				}
				deleteSelected(infiles);
			}
		});
		alert.show();
	}

	/**
	 * Returns true only when an action mode was open; onBackPressed uses this to decide whether it
	 * consumed the back key.
	 */
	private boolean finishActionMode(boolean clearSelection) {
		if (actionMode != null) {
			actionMode.finish();
			actionMode = null;
			if (clearSelection && adapter != null) {
				adapter.clearSelection();
			}
			return true;
		}
		return false;
	}

	/**
	 * Hides the bar, stops any search and removes the highlights. Returns early until onCreateView
	 * has built the adapter and views.
	 */
	public void hideSearch() {
		if (adapter == null) {
			return;
		}

		searchLayout.setVisibility(View.GONE);
		KeyboardUtil.hideKeyBoard(getActivity(), searchEdit);

		searchReady = false;
		if (searchTask != null) {
			searchTask.stopTask();
		}

		searchResults.clear();
		adapter.notifyDataSetChanged();
		// Clearing searchKeyword before setText makes afterTextChanged see matching text and skip
		// starting a search.
		searchKeyword = "";
		searchEdit.setText("");
		KeyboardUtil.hideKeyBoard(getActivity(), searchEdit);
	}

	public boolean isSearchShown() {
		return searchLayout.getVisibility() == View.VISIBLE ? true : false;
	}

	/**
	 * Shows the bar and opens the keyboard on the edit field. Searching starts only when the text
	 * changes or an arrow is pressed.
	 */
	public void showSearch() {
		if (adapter == null) {
			return;
		}

		searchLayout.setVisibility(View.VISIBLE);
		KeyboardUtil.showKeyBoard(getActivity(), searchEdit, true);
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Starts the first scan as soon as the activity exists and registers this fragment with
		// the host. The cast throws unless the host is a MineCraftUtilMainActivity.
		super.onActivityCreated(savedInstanceState);
		scanTask = new MapScanTask();
		scanTask.startTask(new Void[]{null});
		((MineCraftUtilMainActivity) getActivity()).setInfoHelper(this);
	}

	/**
	 * Dispatches by comparing the clicked view against the stored view references.
	 */
	@Override
	public void onClick(View v) {
		if (closeButton == v) {
			hideSearch();
		} else if (forwardButton == v) {
			navigateSearch(searchEdit.getEditableText().toString(), true);
		} else if (backwardButton == v) {
			navigateSearch(searchEdit.getEditableText().toString(), false);
		} else if (filterClearIcon == v) {
			// Clearing the text triggers afterTextChanged, which calls startSearch with an empty
			// keyword and so clears the highlights.
			searchReady = false;
			if (searchTask != null) {
				searchTask.stopTask();
			}
			searchEdit.setText("");
		} else if (refreshButton == v) {
			// Refresh ends action mode and clears the checks first, since the rescan replaces
			// every entry.
			finishActionMode(true);

			if (scanTask != null) {
				scanTask.stopTask();
			}

			scanTask = new MapScanTask();
			scanTask.startTask(new Void[]{null});
		} else if (deleteButton == v) {
			confirmDelete();
		} else if (selectButton == v) {
			showSelectPopup();
		} else if (progressCancelIcon == v) {
			// The cancel icon stops only the scan; the install and copy tasks have their own
			// cancellable progress dialogs.
			if (scanTask != null) {
				scanTask.stopTask();
			}
		}
	}

	/**
	 * Inflates this fragment's action bar menu and installs a custom action view whose search
	 * button toggles the search bar.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		
		inflater.inflate(R.menu.menu_for_actionbar_minecraftmap, menu);
		optionsMenu = menu;

		MenuItem item = menu.findItem(R.id.action_layout);
		View v = LayoutInflater.from(getContext()).inflate(R.layout.mine_craft_util_actionbar, null);
		item.setActionView(v);
		View searchButton = v.findViewById(R.id.btn_search);
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				if (isDetachedOrNoActivity()) {
					return;
				}
				
				if (isSearchShown()) {
					hideSearch();
				} else {
					showSearch();
				}
			}
		});
	}
	
	/**
	 * Binds all views, routes their clicks to onClick, creates the adapter and wires the list and
	 * search listeners. The adapter starts empty and is filled by the scan task started in
	 * onActivityCreated.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		
		View localView = inflater.inflate(R.layout.mine_craft_util_map_frag, container, false);

		listView = (ExpandableListView) localView.findViewById(R.id.mapFileList);
		emptyView = (TextView) localView.findViewById(R.id.emptyTv);
		listView.setEmptyView(emptyView);
		progressLayout = (ViewGroup) localView.findViewById(R.id.progressStatusLayout);
		progressText = (TextView) localView.findViewById(R.id.progressStatusTv);
		progressCancelIcon = (ImageView) localView.findViewById(R.id.progressStatusCancelIv);
		progressCancelIcon.setOnClickListener(this);

		refreshButton = (ImageButton) localView.findViewById(R.id.refreshListBtn);
		deleteButton = (ImageButton) localView.findViewById(R.id.deleteListBtn);
		selectButton = (ImageButton) localView.findViewById(R.id.selectListBtn);
		refreshButton.setOnClickListener(this);
		deleteButton.setOnClickListener(this);
		selectButton.setOnClickListener(this);

		// Search Layout...
		searchLayout = (ViewGroup) localView.findViewById(R.id.searchLayout);
		searchIcon = (ImageView) localView.findViewById(R.id.searchIconIv);
		searchEdit = (EditText) localView.findViewById(R.id.edtSearchWord);
		filterClearIcon = (ImageView) localView.findViewById(R.id.filterDelIv);
		forwardButton = (ImageButton) localView.findViewById(R.id.btnForward);
		backwardButton = (ImageButton) localView.findViewById(R.id.btnBackward);
		closeButton = (ImageButton) localView.findViewById(R.id.btnClose);
		filterClearIcon.setOnClickListener(this);
		forwardButton.setOnClickListener(this);
		backwardButton.setOnClickListener(this);
		closeButton.setOnClickListener(this);

		adapter = new MapListAdapter(getActivity());
		listView.setAdapter(adapter);

		// Appends a 60dp blank footer below the last row.
		LinearLayout footer = new LinearLayout(listView.getContext());
		footer.setOrientation(LinearLayout.VERTICAL);
		View footerView = new View(listView.getContext());
		int height = (int) ScreenUtil.convertDpToPixel(listView.getContext(), 60);
		footer.addView(footerView, ViewGroup.LayoutParams.MATCH_PARENT, height);
		listView.addFooterView(footer);

		// Child rows only show info lines, so their clicks are consumed and do nothing.
		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				return true;
			}

		});
		listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				// Returning false lets the list expand or collapse the group as usual.
				if (adapter == null || groupPosition < 0 || groupPosition >= adapter.getGroupCount()) {
					return false;
				}

				MapEntry item = adapter.getGroup(groupPosition);
				if (item == null) {
					return false;
				}

				// In action mode a tap toggles the selection and consumes the click, so the group
				// neither expands nor collapses.
				if (actionMode != null) {
					item.setChecked(!item.isChecked());
					adapter.notifyDataSetChanged();
					int checkedCount = adapter.countChecked();
					updateActionModeTitle(checkedCount);
					return true;
				}

				return false;
			}

		});

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView parent, View v, int position, long id) {
				int groupPosition;
				// Long press acts only on group rows; the packed id tells groups from children.
				switch (ExpandableListView.getPackedPositionType(id)) {
				case ExpandableListView.PACKED_POSITION_TYPE_GROUP:
					groupPosition = ExpandableListView.getPackedPositionGroup(id);
					if (adapter != null && groupPosition >= 0 && groupPosition < adapter.getGroupCount()) {
						MapEntry item = adapter.getGroup(groupPosition);
						if (item != null) {
							item.setChecked(!item.isChecked());
							// The first long press enters action mode; later ones only toggle the
							// entry.
							if (actionMode == null) {
								startActionMode();
							}

							adapter.notifyDataSetChanged();
							updateActionModeTitle(adapter.countChecked());
							return true;
						}
					}
					break;
				default:
					break;
				}
				return false;
			}

		});

		// Removes the default expand indicator from group rows.
		listView.setGroupIndicator(null);

		searchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The keyboard search action behaves like the forward arrow: it steps to the next
				// match or starts a search.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					forwardButton.performClick();
					return true;
				}
				return false;
			}
		});
		searchEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				String searchWord = s.toString();
				// Skips text equal to the last searched keyword, such as the text set
				// programmatically by hideSearch.
				if (searchKeyword.equals(searchWord)) {
					return;
				}
				startSearch(searchWord);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});

		return localView;
	}

	@Override
	public void onDestroyView() {
		// Stops every task before the views are released, since the tasks' callbacks update those
		// views.
		if (scanTask != null) {
			scanTask.stopTask();
		}
		if (installTask != null) {
			installTask.stopTask();
		}
		if (copyTask != null) {
			copyTask.stopTask();
		}
		if (searchTask != null) {
			searchTask.stopTask();
		}
		super.onDestroyView();
	}

	@Override
	public boolean onBackPressed() {
		// Consumes the back key only when an action mode was open and has just been closed.
		if (finishActionMode(true)) {
			return true;
		}
		return false;
	}

	@Override
	public void onPageChanged(int position) {
		// Leaving this page ends selection, so the action mode does not remain over another page.
		finishActionMode(true);
	}

	/**
	 * Starts the support action mode at most once, then refreshes its title with the current
	 * checked count.
	 */
	protected void startActionMode() {
		if (actionMode == null) {
			// The mode adds no menu items. However it ends, onDestroyActionMode clears every
			// check.
			actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(new ActionMode.Callback() {
				@Override
				public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
					return false;
				}

				@Override
				public boolean onCreateActionMode(ActionMode mode, Menu menu) {
					return true;
				}

				@Override
				public void onDestroyActionMode(ActionMode mode) {
					actionMode = null;
					if (adapter != null) {
						adapter.clearSelection();
					}
				}

				@Override
				public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
					return false;
				}
			});
		}
		if (adapter != null) {
			updateActionModeTitle(adapter.countChecked());
		}
	}

	/**
	 * Holds the single text view of a child row, which shows one info line.
	 */
	class ChildViewHolder {
		TextView infoText;
	}

	/**
	 * Header views fill only nameText; the other fields stay null for them.
	 */
	class GroupViewHolder {
		ImageView icon;
		TextView nameText;
		TextView locationText;
		Button applyButton;
		CheckBox checkBox;
	}

	/**
	 * Holds the group entries, both headers and maps, and a parallel list of child lists indexed
	 * by the same position. It also handles the apply button and checkbox clicks in each row,
	 * reading the group position from the view's tag.
	 */
	class MapListAdapter extends CustomBaseExpandableListAdapter implements
			View.OnClickListener {

		/**
		 * View type codes. Each group view stores its code under the R.id.nameTv tag key, so a
		 * recycled view is reused only for the same kind.
		 */
		private final int viewTypeGroupBar = 1;
		private final int viewTypeGroupRow = 2;

		/**
		 * MapEntry items in display order, including header entries, which are never checked.
		 */
		private ArrayList groups = null;
		/**
		 * Element i is read as the list of strings shown under group i; it has to line up with
		 * groups by index.
		 */
		private ArrayList childPaths = null;

		private LayoutInflater inflater = null;

		/**
		 * Background color for rows whose position is in searchResults.
		 */
		private int highlightColor = SortOrder.highlightColor;

		/**
		 * When set, the next getGroupCount call clears it and calls notifyDataSetChanged again.
		 */
		private AtomicBoolean notifyPending = new AtomicBoolean(false);

		public MapListAdapter(Context c) {
			inflater = LayoutInflater.from(c);
			groups = new ArrayList();
			childPaths = new ArrayList();
		}

		/**
		 * Unchecks every map entry, skipping headers, and schedules the extra refresh.
		 */
		public void clearSelection() {
			for (MapEntry item : (ArrayList<MapEntry>) groups) {
				if (item.isHeader()) {
					continue;
				}
				item.setChecked(false);
			}
			setNotifyPending(true);
			notifyDataSetChanged();
		}

		/**
		 * Returns null for any out-of-range position instead of throwing.
		 */
		@Override
		public String getChild(int groupPosition, int childPosition) {
			if (groupPosition < 0 || groupPosition >= childPaths.size()
					|| childPosition < 0
					|| childPosition >= ((ArrayList) childPaths.get(groupPosition))
							.size()) {
				return null;
			}
			return (String) ((ArrayList) childPaths.get(groupPosition))
					.get(childPosition);
		}

		/**
		 * Counts the non-header entries; with 2 headers and 5 maps it returns 5.
		 */
		public int countSelectable() {
			int initialSize = 0;

			for (MapEntry item : (ArrayList<MapEntry>) groups) {
				if (item.isHeader()) {
					continue;
				}
				initialSize++;
			}
			return initialSize;
		}

		@Override
		public MapEntry getGroup(int groupPosition) {
			if (groupPosition < 0 || groupPosition >= groups.size()) {
				return null;
			}
			return (MapEntry) groups.get(groupPosition);
		}

		// only for selectable item count
		public int getSelectableCount() {
			return countSelectable();
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		/**
		 * Reuses the holder stored in the tag of a recycled view, or inflates a row and creates
		 * one.
		 */
		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			ChildViewHolder holder = null;
			if (convertView == null) {
				holder = new ChildViewHolder();
				convertView = inflater.inflate(
						R.layout.mine_craft_util_map_frag_child_listrow, null);
				holder.infoText = (TextView) convertView
						.findViewById(R.id.infoTv);
				convertView.setTag(holder);
			} else {
				holder = (ChildViewHolder) convertView.getTag();
			}

			holder.infoText.setText(getChild(groupPosition, childPosition));
			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			if (groupPosition < 0 || groupPosition >= childPaths.size()) {
				return 0;
			}
			return ((ArrayList) childPaths.get(groupPosition)).size();
		}

		@Override
		public int getGroupCount() {
			// The flag is cleared before notifying, so a count request made during that refresh
			// finds it false and does not notify again.
			if (notifyPending.get()) {
				notifyPending.set(false);
				notifyDataSetChanged();
			}
			return groups.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		/**
		 * Picks the header bar or the map row layout per entry and binds the name, parent path,
		 * icon, checkbox and apply button.
		 */
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			MapEntry item = getGroup(groupPosition);
			int itemType = viewTypeGroupRow;
			if (item != null && item.isHeader()) {
				itemType = viewTypeGroupBar;
			}

			// A recycled view of the other type is dropped. For example, a header bar offered for
			// a map row is discarded and a row layout is inflated instead.
			if (convertView != null) {
				Object tag = convertView.getTag(R.id.nameTv);
				if (tag != null && tag instanceof Integer) {
					if (itemType != ((Integer) tag).intValue()) {
						convertView.setTag(null);
						convertView = null;
					}
				}
			}

			GroupViewHolder holder = null;
			if (convertView != null) {
				holder = (GroupViewHolder) convertView.getTag();
			}

			// A view without a holder is also rebuilt.
			if (convertView == null || holder == null) {
				holder = new GroupViewHolder();
				if (itemType == viewTypeGroupBar) {
					convertView = inflater.inflate(R.layout.mine_craft_util_map_downfrag_group_bar,
							parent, false);
					holder.nameText = (TextView) convertView.findViewById(R.id.nameTv);
				} else {
					convertView = inflater.inflate(R.layout.mine_craft_util_map_downfrag_group_listrow, parent,
							false);
					holder.icon = (ImageView) convertView.findViewById(R.id.iconIv);
					holder.nameText = (TextView) convertView.findViewById(R.id.nameTv);
					holder.locationText = (TextView) convertView.findViewById(R.id.locationTv);
					holder.applyButton = (Button) convertView.findViewById(R.id.applyBtn);
					holder.checkBox = (CheckBox) convertView.findViewById(R.id.fileSelChk);
				}
				convertView.setTag(holder);
				convertView.setTag(R.id.nameTv, Integer.valueOf(itemType));
			}

			if (itemType == viewTypeGroupBar) {
				if (item != null) {
					holder.nameText.setText(item.getTitle());
				}
			} else {
				if (item != null) {
					holder.nameText.setText(item.getFile().getName());

					// A file with no parent path shows an empty location.
					if (item.getFile().getParentFile() != null) {
						holder.locationText.setText(item.getFile()
								.getParentFile().getAbsolutePath());
					} else {
						holder.locationText.setText("");
					}

					if (item.getFile().isDirectory()) {
						holder.icon
								.setImageResource(R.drawable.folder_basic);
					} else {
						holder.icon
								.setImageResource(R.drawable.file_archive_icon);
					}

					// The checkbox and apply button store the group position in their tags for
					// onClick. They are rebound on every call because views are recycled.
					holder.checkBox.setChecked(item.isChecked());
					holder.checkBox.setOnClickListener(this);
					holder.checkBox.setTag(Integer.valueOf(groupPosition));

					holder.applyButton.setTag(Integer.valueOf(groupPosition));
					holder.applyButton.setOnClickListener(this);
				}

				// searchResults holds Integer positions, so autoboxing makes contains match the
				// group index. Rows that do not match lose any earlier highlight.
				if (searchResults.contains(groupPosition)) {
					convertView.setBackgroundColor(highlightColor);
				} else {
					if (convertView.getBackground() != null) {
						convertView.setBackgroundDrawable(null);
					}
				}
			}

			return convertView;
		}

		/**
		 * Counts the checked entries, skipping headers; this number feeds the action mode title.
		 */
		public int countChecked() {
			int count = 0;
			for (MapEntry item : (ArrayList<MapEntry>) groups) {
				if (item.isHeader()) {
					continue;
				}
				if (item.isChecked()) {
					count++;
				}
			}
			return count;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		/**
		 * Removes the entry at the index from groups and returns it; the caller must notify the
		 * list.
		 */
		public MapEntry removeGroup(int index) {
			childPaths.remove(index);
			return (MapEntry) groups.remove(index);
		}

		/**
		 * Handles the per-row apply button and checkbox, both located through the group position
		 * stored in the tag.
		 */
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.applyBtn) {
				Object tag = v.getTag();
				if (tag == null || !(tag instanceof Integer)) {
					return;
				}
				// The tag was set in getGroupView. A stale position makes getGroup return null,
				// and the click is ignored.
				final MapEntry item = getGroup((Integer) tag);
				if (item == null) {
					return;
				}

				String msg = getString(R.string.msg_do_you_apply) + "\n\""
						+ item.getFile().getAbsolutePath() + "\"";
				DialogHelper.showConfirm(getActivity(),
						getString(R.string.notice_caption), msg, new ResultCallback() {
							public void onConfirmed(Boolean result) {
								// Only an explicit confirmation starts installing. Any earlier
								// install task is stopped first, so at most one runs.
								if (result && !isDetachedOrNoActivity()) {
									if (installTask != null) {
										installTask.stopTask();
									}
									installTask = new InstallMapTask(item
											.getFile());
									installTask.startTask(new Void[]{null});
								}
							}

							@Override
							public void run(Object result) {
								onConfirmed((Boolean) result);
							}
						});
			} else if (v.getId() == R.id.fileSelChk) {
				Object tag = v.getTag();
				if (tag != null && tag instanceof Integer) {
					MapEntry item = getGroup((Integer) tag);
					if (item == null) {
						return;
					}

					// The checkbox state is copied into the entry. Action mode then opens for a
					// nonzero count or closes when nothing is checked.
					item.setChecked(((CheckBox) v).isChecked());

					int checkedCnt = MapFileFragment.this.adapter
							.countChecked();
					if (checkedCnt > 0) {
						MapFileFragment.this.startActionMode();
					} else {
						MapFileFragment.this.finishActionMode(true);
					}

					updateActionModeTitle(checkedCnt);
				}
			}
		}

		/**
		 * Checks every map entry, skipping headers, and schedules the extra refresh.
		 */
		public void selectAll() {
			for (MapEntry item : (ArrayList<MapEntry>) groups) {
				if (item.isHeader()) {
					continue;
				}
				item.setChecked(true);
			}
			setNotifyPending(true);
			notifyDataSetChanged();
		}

		/**
		 * Replaces both lists by copying the contents of the given lists, so callers may clear
		 * their own lists afterwards.
		 */
		public void setData(ArrayList data, ArrayList childData) {
			groups.clear();
			childPaths.clear();
			groups.addAll(data);
			childPaths.addAll(childData);
			notifyDataSetChanged();
		}

		public void setNotifyPending(boolean set) {
			notifyPending.set(set);
		}

	}

	/**
	 * Searches the start folders for map archives and world folders and builds the list of headers
	 * and entries. Stopping is cooperative: the background loop checks __isStop between steps, and
	 * stopTask also cancels the shared archive converter.
	 */
	class MapScanTask extends CommonTask {

		private boolean stopped = false;
		private final boolean enabled = false;

		/**
		 * Accumulated across all start folders, then handed to the adapter and cleared in
		 * onPostExecute.
		 */
		private ArrayList results = new ArrayList();
		private ArrayList paths = new ArrayList();
		/**
		 * Cache of earlier archive verdicts. It is null if the database could not be opened, and
		 * then no cached records are used.
		 */
		private CraftDao craftDb;
		private String errorMessage;

		/**
		 * True after stopTask or after cancellation.
		 */
		private boolean __isStop() {
			if (stopped || isCancelled()) {
				return true;
			}
			return false;
		}

		/**
		 * Turns the level data read into map into fixed "Key: value" lines in a set order. A
		 * missing key shows as "Key: null" through string concatenation.
		 */
		private ArrayList buildMapInfo(HashMap map) {
			ArrayList info = new ArrayList();
			info.add("GameType: " + (String) map.get("GameType"));
			info.add("LastPlayed: " + (String) map.get("LastPlayed"));
			info.add("LevelName: " + (String) map.get("LevelName"));
			info.add("Platform: " + (String) map.get("Platform"));
			info.add("RandomSeed: " + (String) map.get("RandomSeed"));
			info.add("SizeOnDisk: " + (String) map.get("SizeOnDisk"));
			info.add("SpawnX: " + (String) map.get("SpawnX"));
			info.add("SpawnY: " + (String) map.get("SpawnY"));
			info.add("SpawnZ: " + (String) map.get("SpawnZ"));
			info.add("StorageVersion: " + (String) map.get("StorageVersion"));
			info.add("Time: " + (String) map.get("Time"));
			info.add("dayCycleStopTime: " + (String) map.get("dayCycleStopTime"));
			info.add("spawnMobs: " + (String) map.get("spawnMobs"));
			return info;
		}

		/**
		 * Shows the current path with " ..." appended.
		 */
		protected void updateProgressText(String... values) {
			super.onProgressUpdate(values);
			if (values != null && values.length > 0) {
				progressText.setText(values[0] + " ...");
			}
		}

		/**
		 * Bridges the raw CommonTask signatures to the typed methods below.
		 */
		@Override
		protected Object doInBackground(Object[] params) {
			return doInBackground((Void[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			onPostExecute((Void) result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (isDetachedOrNoActivity()) {
				return;
			}

			try {
				// When ServiceState reports busy, the scan shows a toast and stops itself.
				// stopTask sets stopped, so doInBackground returns at once.
				if (ServiceState.isActive()) {
					ToastUtil.show(getActivity(),
						getString(R.string.msg_doing_archive_work_do_it_again_afterward),
						Toast.LENGTH_LONG);
					stopTask();
					return;
				}
			} catch (Exception e) {
				LogUtil.e(e);
			}

			getActivity().setProgressBarIndeterminateVisibility(true);
			progressText.setText(R.string.msg_wait_a_moment);
			progressLayout.setVisibility(View.VISIBLE);
			// Cancels a converter left over from an earlier scan or install, so only this task
			// drives it.
			if (mapConverter != null) {
				mapConverter.cancel();
			}

			try {
				// The database control is created and opened once and kept in a static field for
				// later scans.
				if (ImageViewerApp.craftDbControl == null) {
					ImageViewerApp.craftDbControl = new CraftDbControl(ImageViewerApp.appContext);
					ImageViewerApp.craftDbControl.OpenDB();
				}
				craftDb = new CraftDao(ImageViewerApp.craftDbControl);
				craftDb.DeleteForOverSize(100);
			} catch (Exception e) {
				LogUtil.e(e);
				craftDb = null;
			}
		}

		@Override
		protected void onProgressUpdate(Object[] values) {
			updateProgressText((String[]) values);
		}

		/**
		 * Only the first call hides the progress bar and cancels the task. The converter is
		 * cancelled on every call, so an extraction in progress is interrupted.
		 */
		public void stopTask() {
			if (!stopped) {
				getActivity().setProgressBarIndeterminateVisibility(false);
				progressLayout.setVisibility(View.GONE);
				stopped = true;
				cancel(false);
			}

			if (mapConverter != null) {
				mapConverter.cancel();
			}
		}

		/**
		 * Builds the start folders from preferences, lists each one with a filter, and classifies
		 * every archive and folder found. Matches are collected per start folder, then appended to
		 * results and paths.
		 */
		protected Void doInBackground(Void... params) {
			if (__isStop()) {
				return null;
			}

			if (isDetachedOrNoActivity()) {
				return null;
			}

			// Loaded once per scan and matched against each archive below.
			List<CraftModel> mapFiles = craftDb != null ? craftDb.GetList() : new ArrayList<CraftModel>();

			// start searching
			ArrayList startFolders = new ArrayList();
			try {
				// A single map receives every level file read during this scan.
				HashMap map = new HashMap();

				// 가능한 폴더도 모두 넣는다.
				// Download
				if (PrefUtil.getBoolean(getActivity(),
						"pref_mine_use_download_folder", true)) {
					List<String> storages = StorageUtil.getStoragePaths(true);
					for (String storage : storages) {
						File downloadFolder = new File(storage, Environment.DIRECTORY_DOWNLOADS);
						if (downloadFolder.exists()) {
							startFolders.add(downloadFolder);
						}
					}
				}

				// MCPE Store
				if (PrefUtil.getBoolean(getActivity(),
						"pref_mine_use_mcpestore_folder", true)) {
					File downloadFolder = new File(Environment.getExternalStorageDirectory(), "MCPE STORE");
					if (downloadFolder.isDirectory() && downloadFolder.exists()) {
						startFolders.add(downloadFolder);
					}
				}

				// 사용자 지정 폴더들
				String delimstring = "/##/";
				// The custom folder preference is one string with paths joined by "/##/". Blank
				// pieces are skipped, and only existing directories are kept.
				String folders = PrefUtil.getString(getActivity(),
						"pref_mine_download_folders", "");
				if (StringUtils.isNotNull(folders)) {
					StringSplitter splitter = new StringSplitter(folders,
							delimstring);
					while (splitter.hasMoreTokens()) {
						String path = splitter.nextToken();
						if (!StringUtils.isNotNull(path)) {
							continue;
						}

						File customFolder = new File(path);
						if (customFolder.isDirectory() && customFolder.exists()) {
							startFolders.add(customFolder);
						}
					}
				}

				// With no start folder the scan finds nothing, and onPostExecute then empties the
				// list.
				if (startFolders.size() == 0) {
					return null;
				}

				results.clear();
				paths.clear();
				for (Object obj : startFolders) {
					File startFolder = (File) obj;
					ArrayList stageResults = new ArrayList();
					if (__isStop()) {
						return null;
					}
					String path = startFolder.getAbsolutePath();
					
					publishProgress(new String[]{path});
					File targetFile = new File(path);
					if (targetFile.isDirectory() && targetFile.exists()) {
						// Keeps every directory, plus archive files whose size is strictly between
						// 10240 and 20971520 bytes and whose lower-case name has one of the listed
						// endings. A 5000-byte zip is dropped.
						FileFilter filter = new FileFilter() {
							@Override
							public boolean accept(File pathname) {
								if (pathname.isDirectory()) {
									return true;
								}

								if (pathname.length() > 10 * 1024 && pathname.length() < 20 * 1024 * 1024) {
									String name = pathname.getName().toLowerCase();
									if (name.endsWith(".zip")
											|| name.endsWith(".rar")
											|| name.endsWith(".7z")
											|| name.endsWith(".egg")
											|| name.endsWith("alz")) {
										return true;
									}
								}
								return false;
							}
						};
						File[] files = targetFile.listFiles(filter);
						if (__isStop()) {
							return null;
						}

						if (files != null && files.length > 0) {
							for (int j = 0; j < files.length; j++) {
								if (__isStop()) {
									return null;
								}

								if (!files[j].isDirectory()) {
									publishProgress(new String[]{files[j].getAbsolutePath()});

									StringBuilder extStr = new StringBuilder();
									int mediaFormat = FileUtil.getMediaTypeOfFile(files[j], extStr);
									
									String password = AppSettings.getInstance().password;
									File extractFolder = new File(AppPaths.workDir);
									if (!extractFolder.exists()) {
										extractFolder.mkdirs();
									}

									CraftModel crafymodel = null;
									boolean pass = false;
									boolean valid = true;
									// A cached record for this file decides the outcome. isMapFile
									// 1 means its stored info is reused; any other value means the
									// file was found not to be a map and is skipped without
									// extracting.
									for (CraftModel model : mapFiles) {
										if (model.isEqualFile(files[j])) {
											if (model.isMapFile == 1) {
												pass = true;
												crafymodel = model;
											} else {
												valid = false;
											}
											break;
										}
									}

									if (!valid) {
										continue;
									}

									// 기존에 동일한 이름 파일이 있을때 분석했던 것을 읽어 올 수 있도록 한다.
									if (pass && crafymodel != null) {
										// A cached map whose stored info is empty falls through
										// and is extracted again.
										ArrayList modelInfo = crafymodel.toArrayOfMapInfo();
										if (modelInfo.size() > 0) {
											MapEntry mapEntry = new MapEntry(files[j]);
											mapEntry.setInfo(modelInfo);
											modelInfo.clear();
											stageResults.add(mapEntry);
											continue;
										}
									}

									// extractLevelFile reports the extracted level file through
									// dummy[0], which stays null when nothing was found.
									File[] dummy = new File[1];
									mapConverter = new ArchiveHandler(getActivity());
									mapConverter.extractLevelFile(files[j], mediaFormat, password, extractFolder, dummy);
									try {
										if (dummy[0] != null && dummy[0].isFile()) {
											NbtReader.read(dummy[0], map);
											// Only a level file with a LevelName entry counts as a
											// map. The record is saved with true, so later scans
											// reuse it without extracting.
											if (map.get("LevelName") != null) {
												ArrayList infoList = buildMapInfo(map);
												try {
													// 데이터 삽입
													CraftModel craftmodel = new CraftModel(
																					System.currentTimeMillis(),
																					files[j].getAbsolutePath(),
																					files[j].lastModified(),
																					files[j].length(),
																					true);
													craftmodel.setMapInfo(infoList);
													craftDb.Insert(craftmodel);
												} catch (Exception e) {
													LogUtil.e(e);
												}

												// add
												MapEntry mapEntry = new MapEntry(files[j]);
												mapEntry.setInfo(infoList);
												infoList.clear();
												stageResults.add(mapEntry);
											}

											// 추출한 파일을 삭제!
											dummy[0].delete();
											// Moves on after deleting the extracted copy, whether
											// or not LevelName was found, so neither branch stores
											// a not-a-map record.
											continue;
										}

										// Reached only when no level file was extracted; the
										// archive is recorded with false so later scans skip it.
										try {
											// 데이터 삽입
											CraftModel craftmodel = new CraftModel(
																			System.currentTimeMillis(),
																			files[j].getAbsolutePath(),
																			files[j].lastModified(),
																			files[j].length(),
																			false);
											craftDb.Insert(craftmodel);
										} catch (Exception e) {
											LogUtil.e(e);
										}
									} catch (Exception e) {
										LogUtil.e(e);
									}
								} else {
									// 폴더이면
									publishProgress(new String[]{files[j].getAbsolutePath()});

									// A folder is a world when the level file sits directly inside
									// it; its info becomes the entry.
									File target = new File(files[j], levelFileName);
									if (target.exists() && target.isFile()) {
										try {
											NbtReader.read(target, map);
											if (map.get("LevelName") != null) {
												ArrayList infoList = buildMapInfo(map);
												// add
												MapEntry mapEntry = new MapEntry(files[j]);
												mapEntry.setInfo(infoList);
												infoList.clear();
												stageResults.add(mapEntry);
											}
											continue;
										} catch (Exception e) {
											LogUtil.e(e);
											continue;
										}
									} else {
										if (__isStop()) {
											return null;
										}
									}

									// Otherwise each immediate subfolder is checked. A match adds
									// an entry for the outer folder files[j], not for the
									// subfolder itself.
									File[] subFolders = files[j].listFiles(new FileFilter() {
										
										@Override
										public boolean accept(File pathname) {
											if (pathname.isDirectory()) {
												return true;
											}
											return false;
										}
									});

									if (subFolders != null && subFolders.length > 0) {
										for (int k = 0; k < subFolders.length; k++) {
											publishProgress(new String[]{subFolders[k].getAbsolutePath()});
											target = new File(subFolders[k], levelFileName);
											if (target.exists() && target.isFile()) {
												try {
													NbtReader.read(target, map);
													if (map.get("LevelName") == null) { // 없다면
														continue;
													}
													ArrayList infoList = buildMapInfo(map);
													try {
														// add
														MapEntry mapEntry = new MapEntry(files[j]);
														mapEntry.setInfo(infoList);
														infoList.clear();
														stageResults.add(mapEntry);
														break;
													} catch (Exception e) {
														LogUtil.e(e);
													}
												} catch (Exception e) {
													LogUtil.e(e);
												}
											} else {
												if (__isStop()) {
													return null;
												}
											}
										}
									}
								}
								if (__isStop()) {
									return null;
								}
							}
						}
						if (__isStop()) {
							return null;
						}
					}

					// A start folder contributes only when something was found. A header entry for
					// the folder goes in at index 0, the list is sorted with MapEntry as
					// comparator, and each entry's getInfo result is stored in paths at the same
					// index.
					if (stageResults.size() > 0) {
						stageResults.add(0, new MapEntry(true, targetFile.getAbsolutePath()));
						Collections.sort(stageResults, new MapEntry());
						results.addAll(stageResults);
						for (MapEntry item : (ArrayList<MapEntry>) stageResults) {
							paths.add(item.getInfo());
						}
						stageResults.clear();
					}
				}
			} catch (Exception e) {
				LogUtil.e(e);
			}

			return null;
		}

		/**
		 * Hides the progress bar and loads results into the adapter unless errorMessage is set,
		 * then refreshes the action mode title.
		 */
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (isDetachedOrNoActivity()) {
				return;
			}

			progressLayout.setVisibility(View.GONE);

			if (!TextUtils.isEmpty(errorMessage)) {
				ToastUtil.show(getActivity(), errorMessage, Toast.LENGTH_SHORT);
			} else {
				adapter.setData(results, paths);
				// Clearing does not affect the adapter, because setData copied the entries into
				// its own lists.
				results.clear();
				paths.clear();
			}

			int checkCnt = 0;
			if (adapter != null) {
				checkCnt = adapter.countChecked();
			}
			updateActionModeTitle(checkCnt);

			getActivity().setProgressBarIndeterminateVisibility(false);
		}
	}

	/**
	 * Finds groups whose file name contains the keyword, ignoring case, and stores their positions
	 * in searchResults; header entries are skipped.
	 */
	class MapSearchTask extends CommonTask {

		private boolean stopped = false;

		private String keyword = "";

		/** Entries taken on the UI thread before the search, read by the background step. */
		private ArrayList entries = new ArrayList();

		/** Matches of this task, added to searchResults only when it finishes normally. */
		private ArrayList found = new ArrayList();

		/**
		 * navigateSearch compares this value with the typed text to decide whether the stored
		 * results still apply.
		 */
		public String getKeyword() {
			return keyword;
		}

		protected Boolean searchInBackground(String... params) {
			if (isCancelled()) {
				return true;
			}

			try {
				// The keyword is recorded only here, so until the background step runs, getKeyword
				// returns the empty string.
				keyword = params[0];
				String lowerKeyword = keyword.toLowerCase();
				if (lowerKeyword.length() > 0) {
					int count = entries.size();
					MapEntry item;
					for (int i = 0; i < count; i++) {
						item = (MapEntry) entries.get(i);
						if (item.isHeader()) {
							continue;
						}
						if (item.getFile().getName().toLowerCase()
								.toLowerCase().contains(lowerKeyword)) {
							found.add(i);
						}
					}
				}
			} catch (Exception e) {
				LogUtil.e(e);
			}
			return true;
		}

		/**
		 * A cancelled search discards partial results and leaves searchReady as it was. A finished
		 * one jumps to the first match and marks the search ready even with no matches, so arrow
		 * presses then step instead of searching again.
		 */
		protected void onSearchFinished(Boolean result) {
			if (isCancelled()) {
				found.clear();
				return;
			}

			try {
				searchResults.addAll(found);
				if (searchResults.size() > 0) {
					searchIndex = 0;
					adapter.notifyDataSetChanged();
					listView.setSelectedGroup((Integer) searchResults
							.get(searchIndex));
				}
			} catch (Exception e) {
				LogUtil.e(e);
			}

			searchReady = true;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return searchInBackground((String[]) params);
		}

		/**
		 * Routes cancellation through onSearchFinished, whose isCancelled check clears the
		 * results.
		 */
		@Override
		protected void onCancelled() {
			super.onCancelled();
			onSearchFinished(false);
		}

		@Override
		protected void onPostExecute(Object result) {
			onSearchFinished((Boolean) result);
		}

		/**
		 * Clears earlier highlights before the new search fills searchResults.
		 */
		@Override
		protected void onPreExecute() {
			if (stopped) {
				return;
			}

			searchResults.clear();
			adapter.notifyDataSetChanged();
			for (int i = 0; i < adapter.getGroupCount(); i++) {
				entries.add(adapter.getGroup(i));
			}
		}

		/**
		 * Resetting keyword makes navigateSearch always see a different keyword and start anew.
		 */
		public void stopTask() {
			stopped = true;
			keyword = "";
			if (!isCancelled())
				cancel(false);
		}
	}

	/**
	 * Installs one archive or folder as a world. An archive is extracted to a unique folder under
	 * the work directory, the level file is looked for at the root or one level down, and that
	 * folder is copied into the game's worlds directory. Results are resultNone when stopped,
	 * resultSuccess, resultFailure, or resultExists when a folder of that name is already there.
	 */
	class InstallMapTask extends CommonTask {

		private final int resultNone = 0;
		private final int resultSuccess = 1;
		private final int resultFailure = 2;
		private final int resultExists = 3;

		private File sourceFile;
		private ProgressDialog progressDialog;
		private String message;
		private boolean stopped = false;

		/**
		 * Filled only for resultExists: the folder to copy and the existing folder it collides
		 * with, both passed on to CopyMapTask.
		 */
		private File existingFile;
		private File extractedFile;

		public InstallMapTask(File file) {
			sourceFile = new File(file.getAbsolutePath());
		}

		private boolean __isStop() {
			if (stopped || isCancelled()) {
				return true;
			}
			return false;
		}

		private boolean hasLevelFile(File folder) {
			File target = new File(folder, levelFileName);
			if (target.exists() && target.isFile()) {
				return true;
			}
			return false;
		}

		/**
		 * Copies breadth-first using two queues kept in step. Each polled source folder pairs with
		 * the target path added at the same time, so nested folders keep the same relative paths.
		 * Stops between files once the task is stopped.
		 */
		private boolean copyDirectory(File srcDir, File destDir)
				throws IOException {
			// 복사 - queue
			LinkedList sourceQueue = new LinkedList();
			Queue targetQueue = new LinkedList();
			sourceQueue.add(srcDir);
			targetQueue.add(destDir.getAbsolutePath());
			File sDir, tDir;
			File tmp;
			String targetFolderStr;
			while (!sourceQueue.isEmpty()) {
				if (__isStop()) {
					break;
				}

				sDir = (File) sourceQueue.poll();
				targetFolderStr = (String) targetQueue.poll();
				if (sDir == null || targetFolderStr == null) {
					continue;
				}

				tDir = new File(targetFolderStr);
				if (!tDir.exists()) {
					if (!tDir.mkdirs()) {
						return false;
					}
					tDir.setLastModified(srcDir.lastModified()); // 폴더 수정일 설정
				}

				File[] files = sDir.listFiles();
				if (files != null) {
					for (int i = 0; i < files.length; i++) {
						if (__isStop()) {
							break;
						}

						if (files[i].isDirectory()) {
							sourceQueue.add(files[i]);
							targetQueue.add(tDir.getAbsolutePath()
									+ File.separator + files[i].getName());
						} else if (files[i].isFile()) {
							tmp = new File(tDir, files[i].getName());
							copyFile(files[i], tmp, true);
						}
					}
				}
			}
			return true;
		}

		/**
		 * Copies in 4096-byte chunks and checks for a stop after each chunk; a stopped copy
		 * returns "" and leaves a partial file. A length mismatch afterwards throws IOException.
		 * With includeChecksum true, the target gets the source's modification time.
		 */
		private String copyFile(File source, File target, boolean includeChecksum)
				throws IOException {
			InputStream is = new FileInputStream(source);
			if (!target.exists()) {
				target.getParentFile().mkdirs();
			}
			OutputStream os = null;
			try {
				os = new FileOutputStream(target);
			} catch (Exception e) {
				LogUtil.e(e);
			}

			// An output stream that could not be opened is reported as an IOException, which ends
			// the whole directory copy.
			if (os == null) {
				is.close();
				throw new IOException("Permission denied");
			}

			byte[] buf = new byte[4096];
			int len;
			try {
				while ((len = is.read(buf)) != -1) {
					os.write(buf, 0, len);
					if (__isStop()) {
						break;
					}
				}
			} finally {
				is.close();
				os.close();
			}

			if (__isStop()) {
				return "";
			}

			if (source.length() != target.length()) {
				throw new IOException("Failed to copy full contents from '"
						+ source + "' to '" + target + "'");
			}

			if (includeChecksum) {
				target.setLastModified(source.lastModified());
			}
			return target.getAbsolutePath();
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return installInBackground((Void[]) params);
		}

		protected Integer installInBackground(Void... params) {
			if (__isStop()) {
				return resultNone;
			}

			if (isDetachedOrNoActivity()) {
				return resultNone;
			}

			boolean success = false;

			// A missing source leaves success false and gives resultFailure.
			if (sourceFile.exists()) {
				File extractTarget = null;
				if (sourceFile.isFile()) { // file
					StringBuilder extStr = new StringBuilder();
					int mediaFormat = FileUtil.getMediaTypeOfFile(sourceFile, extStr);

					String password = AppSettings.getInstance().password;
					File extractFolder = new File(AppPaths.workDir);

					if (!extractFolder.exists()) {
						extractFolder.mkdirs();
					}

					// make
					String uniqueFolderName = FileUtil.getUniqueFolderName(sourceFile.getName(), extractFolder);
					// A fresh, uniquely named folder under the work directory receives the
					// archive's contents.
					extractTarget = new File(extractFolder, uniqueFolderName);
					extractTarget.mkdirs();

					if (extractTarget.isDirectory()) {
						mapConverter = new ArchiveHandler(getActivity());
						// A false testArchive result leaves no extract target, so the task ends in
						// resultFailure.
						if (!mapConverter.testArchive(sourceFile, mediaFormat, password, extractTarget)) {
							extractTarget = null;
						}
					} else {
						return resultFailure;
					}
				} else if (sourceFile.isDirectory()) { // folder
					// A folder is used in place, with no extraction.
					extractTarget = new File(sourceFile.getAbsolutePath());
				}

				if (__isStop()) {
					return resultNone;
				}

				if (extractTarget != null
						&& extractTarget.isDirectory()) {
					boolean passed = hasLevelFile(extractTarget);
					File finalExtractTarget = extractTarget;
					if (__isStop()) {
						return resultNone;
					}
					
					// Checks the immediate subfolders in listing order; the first one holding a
					// level file becomes the folder to copy.
					if (!passed) {
						File[] subFolders = extractTarget
								.listFiles(new FileFilter() {

									@Override
									public boolean accept(File file) {
										if (file.isDirectory()) {
											return true;
										}
										return false;
									}
								});

						if (__isStop()) {
							return resultNone;
						}

						for (File subFolder : subFolders) {
							if (hasLevelFile(subFolder)) {
								passed = true;
								finalExtractTarget = subFolder;
								break;
							}

							if (__isStop()) {
								return resultNone;
							}
						}
					}
					if (__isStop()) {
						return resultNone;
					}

					if (passed && finalExtractTarget != null
							&& finalExtractTarget.isDirectory()) {
						// 복사 - Minecraft 폴더
						String minecraftDirName = Environment
								.getExternalStorageDirectory()
								.getAbsolutePath()
								+ "/games/com.mojang/minecraftWorlds";
						// Copying happens only if the worlds directory already exists; otherwise
						// the result is resultFailure.
						File targetFolder = new File(minecraftDirName);
						if (targetFolder.exists()
								&& targetFolder.isDirectory()) {
							File target = new File(targetFolder,
									finalExtractTarget.getName());
							boolean exists = target.exists();
							// An existing world with the same name is never written to here. The
							// paths are saved, and the user chooses what to do in onInstallResult.
							if (exists) {
								extractedFile = new File(
										finalExtractTarget.getAbsolutePath());
								existingFile = new File(
										target.getAbsolutePath());
								return resultExists;
							}

							// An IOException from any file copy leaves success false.
							try {
								success = copyDirectory(
										finalExtractTarget, target);
							} catch (IOException e) {
								LogUtil.e(e);
							}
							if (__isStop()) {
								return resultNone;
							}
						}
					}
				}
			}

			return success ? resultSuccess : resultFailure;
		}

		/**
		 * Dismisses the progress dialog, then shows a toast with the outcome; resultNone leaves
		 * message unset, so no toast appears. For resultExists it shows a three-choice dialog:
		 * overwrite starts CopyMapTask in mode 1, rename starts it in mode 2, and cancel does
		 * nothing.
		 */
		protected void onInstallResult(Integer result) {
			super.onPostExecute(result);

			if (isDetachedOrNoActivity()) {
				return;
			}

			// Marks the task stopped, so a later stopTask call does not cancel it or touch the
			// progress bar again.
			stopped = true;
			if (progressDialog != null) {
				progressDialog.dismiss();
			}

			if (result != null) {
				if (result == resultSuccess) {
					message = getString(R.string.minecraft_succeed_install_mapfile);
				} else if (result == resultFailure) {
					message = getString(R.string.minecraft_failed_install_mapfile);
				} else if (result == resultExists) {
					if (copyTask != null) {
						copyTask.stopTask();
					}

					String questionStr = String.format(getString(R.string.minecraft_question_copy_type_when_exist), existingFile.getName());
					DialogHelper.showOptionsDialog(getActivity(), getString(com.dalvero.myedit.R.string.copy), questionStr,
							getString(R.string.copytype_for_exist_overwrite), new Runnable() {
								@Override
								public void run() {
									if (isDetachedOrNoActivity()) {
										return;
									}

									if (copyTask != null) {
										copyTask.stopTask();
									}
									copyTask = new CopyMapTask(1, extractedFile, existingFile);
									copyTask.startTask(new Void[]{null});
								}
							}, getString(R.string.cancel), null, getString(R.string.copytype_for_exist_rename),
							new Runnable() {
								@Override
								public void run() {
									if (isDetachedOrNoActivity()) {
										return;
									}

									if (copyTask != null) {
										copyTask.stopTask();
									}
									copyTask = new CopyMapTask(2, extractedFile, existingFile);
									copyTask.startTask(new Void[]{null});
								}
							});
				}
			}

			if (StringUtils.isNotNull(message)) {
				ToastUtil.show(getActivity(), message, Toast.LENGTH_SHORT);
			}

			getActivity().setProgressBarIndeterminateVisibility(false);
		}

		@Override
		protected void onPostExecute(Object result) {
			onInstallResult((Integer) result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			if (isDetachedOrNoActivity()) {
				return;
			}

			try {
				// Same busy check as the scan: the install shows a toast and stops before its
				// progress dialog appears.
				if (ServiceState.isActive()) {
					ToastUtil.show(getActivity(),
							getString(R.string.msg_doing_archive_work_do_it_again_afterward),
							Toast.LENGTH_LONG);
					stopTask();
					return;
				}
			} catch (Exception e) {
				LogUtil.e(e);
			}

			getActivity().setProgressBarIndeterminateVisibility(true);
			progressDialog = ProgressDialogX.show(getActivity(), "", getString(R.string.msg_wait_a_moment));
			progressDialog.setMessage(getString(R.string.msg_wait_a_moment));
			progressDialog.setIndeterminate(true);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setCancelable(true);
			// Backing out of the progress dialog stops the task; the background step notices at
			// its next stop check.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (isDetachedOrNoActivity()) {
						return;
					}
					InstallMapTask.this.stopTask();
				}
			});

			if (mapConverter != null) {
				mapConverter.cancel();
			}
		}

		/**
		 * Only the first call clears the progress bar and cancels the task; the converter is
		 * cancelled on every call.
		 */
		public void stopTask() {
			if (!stopped) {
				getActivity().setProgressBarIndeterminateVisibility(false);
				stopped = true;
				cancel(false);
			}

			if (mapConverter != null) {
				mapConverter.cancel();
			}
		}
	}

	/**
	 * Copies an extracted world into the worlds directory after a name clash, either into the
	 * existing folder (mode 1) or into a new, uniquely named sibling folder (mode 2).
	 */
	class CopyMapTask extends CommonTask {

		private final int resultNone = 0;
		private final int resultSuccess = 1;
		private final int resultFailure = 2;
		// 1 over write
		// 2 rename to [name]
		private int mode;

		/**
		 * Hold their own File objects for the given paths; in mode 2 targetFile is replaced by the
		 * uniquely named folder.
		 */
		private File sourceFile;
		private File targetFile;
		private ProgressDialog progressDialog;
		private String message;
		private boolean stopped = false;

		public CopyMapTask(int mode, File sourceFile, File targetFile) {
			this.mode = mode;
			this.sourceFile = new File(sourceFile.getAbsolutePath());
			this.targetFile = new File(targetFile.getAbsolutePath());
		}

		private boolean __isStop() {
			if (stopped || isCancelled()) {
				return true;
			}
			return false;
		}

		/**
		 * Same breadth-first copy as InstallMapTask.copyDirectory, bound to this task's stop flag.
		 * In mode 1, files with matching names are overwritten and files found only in the target
		 * remain.
		 */
		private boolean copyDirectory(File srcDir, File destDir)
				throws IOException {
			// 複写 - queue
			LinkedList sourceQueue = new LinkedList();
			Queue targetQueue = new LinkedList();
			sourceQueue.add(srcDir);
			targetQueue.add(destDir.getAbsolutePath());
			File sDir, tDir;
			File tmp;
			String targetFolderStr;
			while (!sourceQueue.isEmpty()) {
				if (__isStop()) {
					break;
				}

				sDir = (File) sourceQueue.poll();
				targetFolderStr = (String) targetQueue.poll();
				if (sDir == null || targetFolderStr == null) {
					continue;
				}

				tDir = new File(targetFolderStr);
				if (!tDir.exists()) {
					if (!tDir.mkdirs()) {
						return false;
					}
					tDir.setLastModified(srcDir.lastModified());
				}

				File[] files = sDir.listFiles();
				if (files != null) {
					for (int i = 0; i < files.length; i++) {
						if (__isStop()) {
							break;
						}

						if (files[i].isDirectory()) {
							sourceQueue.add(files[i]);
							targetQueue.add(tDir.getAbsolutePath()
									+ File.separator + files[i].getName());
						} else if (files[i].isFile()) {
							tmp = new File(tDir, files[i].getName());
							copyFile(files[i], tmp, true);
						}
					}
				}
			}
			return true;
		}

		/**
		 * Same chunked copy and length check as in InstallMapTask, stopping on this task's flag.
		 */
		private String copyFile(File source, File target, boolean includeChecksum)
				throws IOException {
			InputStream is = new FileInputStream(source);
			if (!target.exists()) {
				target.getParentFile().mkdirs();
			}
			OutputStream os = null;
			try {
				os = new FileOutputStream(target);
			} catch (Exception e) {
				LogUtil.e(e);
			}

			if (os == null) {
				is.close();
				throw new IOException("Permission denied");
			}

			byte[] buf = new byte[4096];
			int len;
			try {
				while ((len = is.read(buf)) != -1) {
					os.write(buf, 0, len);
					if (__isStop()) {
						break;
					}
				}
			} finally {
				is.close();
				os.close();
			}

			if (__isStop()) {
				return "";
			}

			if (source.length() != target.length()) {
				throw new IOException("Failed to copy full contents from '"
						+ source + "' to '" + target + "'");
			}

			if (includeChecksum) {
				target.setLastModified(source.lastModified());
			}
			return target.getAbsolutePath();
		}

		/**
		 * Mode 2 picks a free folder name next to the existing one; mode 1 keeps targetFile. An
		 * IOException gives resultFailure, and a stop gives resultNone.
		 */
		protected Integer copyInBackground(Void... params) {
			if (__isStop()) {
				return resultNone;
			}

			boolean success = false;

			try {
				if (mode == 2) {
					File parentFolder = targetFile.getParentFile();
					String uniqueFolderName = FileUtil.getUniqueFolderName(targetFile.getName(), parentFolder);
					targetFile = new File(parentFolder, uniqueFolderName);
				}

				if (__isStop()) {
					return resultNone;
				}

				success = copyDirectory(sourceFile, targetFile);
			} catch (IOException e) {
				LogUtil.e(e);
			}
			if (__isStop()) {
				return resultNone;
			}

			return success ? resultSuccess : resultFailure;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return copyInBackground((Void[]) params);
		}

		/**
		 * Shows the same success and failure messages as installing; resultNone shows nothing.
		 */
		protected void onCopyResult(Integer result) {
			super.onPostExecute(result);
			if (isDetachedOrNoActivity()) {
				return;
			}

			stopped = true;
			if (progressDialog != null) {
				progressDialog.dismiss();
			}

			if (result != null) {
				if (result == resultSuccess) {
					message = getString(R.string.minecraft_succeed_install_mapfile);
				} else if (result == resultFailure) {
					message = getString(R.string.minecraft_failed_install_mapfile);
				}
			}

			if (StringUtils.isNotNull(message)) {
				ToastUtil.show(getActivity(), message, Toast.LENGTH_SHORT);
			}

			getActivity().setProgressBarIndeterminateVisibility(false);

		}

		@Override
		protected void onPostExecute(Object result) {
			onCopyResult((Integer) result);
		}

		/**
		 * Unlike install, there is no busy check here. It shows a cancellable progress dialog
		 * whose cancel stops the task.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (isDetachedOrNoActivity()) {
				return;
			}
			
			getActivity().setProgressBarIndeterminateVisibility(true);
			progressDialog = ProgressDialogX.show(getActivity(), "", getString(R.string.msg_wait_a_moment));
			progressDialog.setMessage(getString(R.string.msg_wait_a_moment));
			progressDialog.setIndeterminate(true);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setCancelable(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (isDetachedOrNoActivity()) {
						return;
					}
					
					CopyMapTask.this.stopTask();
				}
			});
		}

		/**
		 * No converter is involved, so stopping only sets the flag and cancels the task.
		 */
		public void stopTask() {
			if (!stopped) {
				getActivity().setProgressBarIndeterminateVisibility(false);
				stopped = true;
				cancel(false);
			}
		}
	}

}
