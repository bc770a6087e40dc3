/*
 * Lists the device's launcher activities in a ListView and lets the user search them and pick one
 * to build a shortcut. A background task loads and sorts the apps while a handler shows progress
 * in the host activity's title. Tapping an entry writes its icon to a scratch file and opens the
 * shortcut editor with the app's name, package, class and image path. Search runs a second task
 * that fills the matchPositions vector, which is also passed to the adapter. The filtered flag,
 * lastQuery and the current FilterTask's query decide whether a search press starts a new filter
 * or steps between matches.
 */
package applist;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

import appmodel.AppItem;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.shortcutmake.AppListAdapter;
import org.test.flashtest.shortcutmake.CreateShortCutActivity;
import org.test.flashtest.shortcutmake.CreateShortCutEditActivity;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.ImageUtils;
import org.test.flashtest.util.KeyboardUtil;
import org.test.flashtest.util.LogUtil;

import storage.AppPaths;

public class AppListFragment extends Fragment implements View.OnClickListener {
	private final String tag = "AppListFragment";
	/**
	 * One scratch file is reused for every tapped app. It is deleted before each write, so a
	 * failed write cannot pass on the previous app's icon.
	 */
	private final String tmpFileName = "shortcut_tmp.dat";
	private AppListAdapter adapter;
	private ListView listView;
	private ProgressBar progressBar;
	private LoadAppsTask loadTask;
	private ProgressHandler progressHandler;

	//search view
	private ViewGroup searchLayout;
	private ImageView searchIcon;
	private EditText searchEdit;
	private ImageView filterDelButton;
	private ImageButton forwardButton, backwardButton, closeButton;
	private FilterTask filterTask;
	/**
	 * Set true only when a FilterTask finishes. While it is false, search presses start a new
	 * filter instead of stepping through matches.
	 */
	private boolean filtered = false;
	/**
	 * Indexes into matchPositions, not into the list. It is reset to 0 after each completed
	 * filter.
	 */
	private int matchIndex = 0;
	/**
	 * Holds Integer list positions in ascending order, because the scan runs from 0 to count-1. It
	 * is written by the filter's background thread and read on the UI thread.
	 */
	private Vector matchPositions = new Vector();
	/**
	 * Lets the text watcher ignore a text set to its current value. This is how clearSearch's
	 * setText("") avoids starting a new filter.
	 */
	private String lastQuery = "";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.quick_shortcut_make_applist_activity, container, false);

		listView = (ListView) root.findViewById(R.id.appListview);
		progressBar = (ProgressBar) root.findViewById(R.id.loadingPb);

		//search
		searchLayout = (ViewGroup) root.findViewById(R.id.searchLayout);
		searchIcon = (ImageView) root.findViewById(R.id.searchIconIv);
		searchEdit = (EditText) root.findViewById(R.id.edtSearchWord);
		filterDelButton = (ImageView) root.findViewById(R.id.filterDelIv);
		filterDelButton.setOnClickListener(this);
		forwardButton = (ImageButton) root.findViewById(R.id.btnForward);
		forwardButton.setOnClickListener(this);
		backwardButton = (ImageButton) root.findViewById(R.id.btnBackward);
		backwardButton.setOnClickListener(this);
		closeButton = (ImageButton) root.findViewById(R.id.btnClose);
		closeButton.setOnClickListener(this);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					AppItem item = (AppItem) adapter.getItem(position);
					if (item != null) {
						// The temporary directory is created on demand. The editor activity starts
						// only if the icon image was written, and any exception is only logged, so
						// a failed tap does nothing visible.
						File file = new File(AppPaths.tempDir);
						if (!file.exists())
							file.mkdirs();
						file = new File(file, tmpFileName);
						file.delete();
						if (ImageUtils.makeImageFile(getActivity(), file, item.getIcon(), false, false)) {
							Intent intent = new Intent(getActivity(), CreateShortCutEditActivity.class);
							intent.putExtra("extra_app_name", item.getAppName());
							intent.putExtra("extra_package_name", item.getPackageName());
							intent.putExtra("extra_class_path", item.getClassPath());
							intent.putExtra("extra_image_file_path", file.getAbsolutePath());
							startActivity(intent);
						}
					}
				} catch (Exception e) {
					LogUtil.e(e);
				}
			}
		});
		searchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		// The keyboard's search key behaves like the forward button. The first press filters, and
		// later presses with the same text step through matches.
		searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView tv, int action, KeyEvent e) {
				if (action == EditorInfo.IME_ACTION_SEARCH) {
					//search
					forwardButton.performClick();
					return true;
				}
				return false;
			}
		});
		searchEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String txt = s.toString();
				// Fires on every edit, so each keystroke stops any running filter and starts a new
				// one.
				if (!lastQuery.equals(txt))
					startFilter(txt);
			}
		});
		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Order matters here. The adapter must exist before the load task delivers items in
		// onPostExecute, and the host activity must be a CreateShortCutActivity or these casts
		// fail.
		progressHandler = new ProgressHandler((CreateShortCutActivity) getActivity());
		adapter = new AppListAdapter(getActivity(), matchPositions);
		listView.setAdapter(adapter);
		loadTask = new LoadAppsTask();
		loadTask.startTask((Void) null);
		((CreateShortCutActivity)getActivity()).setAppListFragment(this);
	}

	@Override
	public void onDestroyView() {
		// Stopping both tasks makes their post-execute steps skip touching views after the view
		// hierarchy is gone.
		if (loadTask != null)
			loadTask.stopTask();
		if (filterTask != null)
			filterTask.stopTask();
		matchPositions.clear();
		super.onDestroyView();
	}

	class LoadAppsTask extends CommonTask<Void, Void, Void> {
		private ArrayList<AppItem> apps = new ArrayList<AppItem>();
		private boolean stopped;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// A task stopped before it began leaves the spinner hidden.
			if (!__isStop()) {
				progressBar.setVisibility(View.VISIBLE);
			}
		}

		private boolean __isStop() {
			return stopped || isCancelled();
		}

		/**
		 * The stopped flag makes this run only once. cancel(false) does not interrupt the thread,
		 * so the loading loop polls stopped on each pass instead.
		 */
		public void stopTask() {
			if (!stopped) {
				progressBar.setVisibility(View.GONE);
				stopped = true;
				this.cancel(false);
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (__isStop())
				return null;
			if (isGone())
				return null;
			loadApps();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (!__isStop()) {
				progressBar.setVisibility(View.GONE);
				adapter.setItems(apps);
				((CreateShortCutActivity)getActivity()).setTitleText(getString(R.string.create_cut_appname));
			}
			// Marks the task finished, so a later stopTask from onDestroyView does nothing.
			stopped = true;
		}

		private void loadApps() {
			PackageManager manager = getActivity().getPackageManager();
			Intent i = new Intent(Intent.ACTION_MAIN, null);
			i.addCategory(Intent.CATEGORY_LAUNCHER);
			List<ResolveInfo> availableActivities = manager.queryIntentActivities(i, 0);
			ResolveInfo ri;
			if (availableActivities != null && availableActivities.size() > 0) {
				// The loop exits early once stopped. Apps already collected stay in the list but
				// are not sorted.
				for (int n = 0; n < availableActivities.size() && !stopped; n++) {
					ri = availableActivities.get(n);
					// Sends what=1 with arg1 as the total and arg2 as the 1-based index. For
					// example, the third of 40 activities sends arg1=40 and arg2=3, which the
					// handler shows as "(3/40)".
					progressHandler.sendMessage(Message.obtain(progressHandler, 1, availableActivities.size(), n + 1));
					String name = manager.getApplicationLabel(ri.activityInfo.applicationInfo).toString().replaceAll("\n", "");
					String packageName = ri.activityInfo.packageName;
					String classPath = ri.activityInfo.name;
					String caption = ri.activityInfo.loadLabel(manager).toString().replaceAll("\n", "");
					Bitmap icon = null;
					Drawable d = manager.getApplicationIcon(ri.activityInfo.applicationInfo);
					// A BitmapDrawable's bitmap is used as is. Other drawables are drawn into an
					// ARGB_4444 bitmap at their intrinsic size. A drawable with no positive
					// intrinsic size, which is reported as -1, leaves the icon null.
					int w = 1;
					int h = 1;
					if (d != null) {
						if (d instanceof BitmapDrawable) {
							icon = ((BitmapDrawable) d).getBitmap();
						} else {
							w = d.getIntrinsicWidth();
							h = d.getIntrinsicHeight();
							if (w > 0 && h > 0) {
								icon = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_4444);
								Canvas canvas = new Canvas(icon);
								d.setBounds(0, 0, w, h);
								d.draw(canvas);
							}
						}
					}
					LogUtil.d(tag, name + ", " + packageName + ", " + classPath + ", " + caption);
					AppItem item = new AppItem(name, classPath, caption, packageName, icon);
					apps.add(item);
				}
			}

			// Discards any progress updates still queued, since loading has finished.
			progressHandler.removeMessages(1);
			if (!stopped) {
				// String.compareTo is case-sensitive, so labels starting with an uppercase letter
				// sort before those starting with a lowercase one.
				Collections.sort(apps, new Comparator<AppItem>() {
					@Override
					public int compare(AppItem a, AppItem b) {
						return a.getLabel().compareTo(b.getLabel());
					}
				});
			}
		}
	}

	/**
	 * Static, holding only a weak reference, so queued messages do not keep the activity alive.
	 * Updates are dropped once the activity is collected or finishing.
	 */
	static class ProgressHandler extends Handler {
		WeakReference activityRef;

		ProgressHandler(CreateShortCutActivity activity) {
			activityRef = new WeakReference(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			CreateShortCutActivity activity = (CreateShortCutActivity) activityRef.get();
			if (activity != null && !activity.isFinishing()) {
				try {
					switch (msg.what) {
						case 1:
							// The title is rewritten only while the pager shows page 0, so another
							// page's title is left alone.
							if (activity.getViewPager().getCurrentItem() == 0)
								activity.setTitleText(String.format("%s (%d/%d)", activity.getString(R.string.create_cut_appname), msg.arg2, msg.arg1));
							break;
						default:
							break;
					}
				} catch (Exception e) {
					LogUtil.e(e);
				}
			}
		}
	}

	public void onClick(View v) {
		if (closeButton == v) {
			clearSearch();
		} else if (forwardButton == v) {
			moveToMatch(searchEdit.getEditableText().toString(), true);
		} else if (backwardButton == v) {
			moveToMatch(searchEdit.getEditableText().toString(), false);
		} else if (filterDelButton == v) {
			// Clearing the text fires the watcher. When lastQuery is non-empty, that calls
			// startFilter(""), which empties the matches and refreshes the list.
			filtered = false;
			if (filterTask != null)
				filterTask.stopTask();
			searchEdit.setText("");
		}
	}

	/**
	 * When the last filter's query differs from the current text, the results are treated as
	 * stale. The stale case restarts filtering; an empty query only stops the old task. Otherwise
	 * matchIndex steps with wraparound: with 3 matches, forward from 2 goes to 0 and backward from
	 * 0 goes to 2.
	 */
	private void moveToMatch(String query, boolean forward) {
		try {
			if (filterTask != null && !filterTask.getQuery().equals(query)) {
				filtered = false;
			}

			if (!filtered) {
				if (filterTask != null)
					filterTask.stopTask();
				lastQuery = query;
				//start query
				if (query.length() > 0) {
					matchPositions.clear();
					filterTask = new FilterTask();
					filterTask.startTask(query);
				}
			} else {
				if (forward) {
					if (matchIndex + 1 < matchPositions.size())
						matchIndex++;
					else
						matchIndex = 0;
				} else {
					if (matchIndex - 1 >= 0)
						matchIndex--;
					else
						matchIndex = matchPositions.size() - 1;
				}
				// With no matches, a backward step from 0 leaves matchIndex at -1. This guard
				// keeps that value from ever being used.
				if (matchPositions.size() > 0 && matchPositions.size() > matchIndex) {
					adapter.notifyDataSetChanged();
					// Selection is applied 100 ms later, after the refresh, and skipped if the
					// fragment has been detached in the meantime.
					listView.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (!isGone() && matchIndex >= 0 && matchIndex < matchPositions.size())
								listView.setSelection((Integer) matchPositions.get(matchIndex));
						}
					}, 100);
				}
			}
		} catch (Exception e) {
			LogUtil.e(e);
			filtered = false;
		}
	}

	/**
	 * Always restarts, unlike moveToMatch. An empty query just removes the highlights.
	 */
	private void startFilter(String query) {
		try {
			if (filterTask != null) {
				filterTask.stopTask();
			}
			filtered = false;
			lastQuery = query;
			//start query
			if (query.length() > 0) {
				matchPositions.clear();
				filterTask = new FilterTask();
				filterTask.startTask(query);
			} else {
				matchPositions.clear();
				adapter.notifyDataSetChanged();
			}
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}

	class FilterTask extends CommonTask<String, Void, Boolean> {
		/**
		 * Set by stopTask. It lets onPreExecute skip clearing shared state for a task stopped
		 * before it began.
		 */
		private boolean cancelled = false;
		private String query = "";

		public String getQuery() {
			return query;
		}

		protected void onPreExecute() {
			if (cancelled)
				return;
			// Empties the vector before the background scan appends to it.
			matchPositions.clear();
			adapter.notifyDataSetChanged();
		};

		@Override
		protected void onPostExecute(Boolean result) {
			// Partial matches from a cancelled scan are discarded. Because onCancelled routes
			// here, filtered is not set in that case.
			if (isCancelled()) {
				if (filterTask == this)
					matchPositions.clear();
				return;
			}
			try {
				if (matchPositions.size() > 0) {
					matchIndex = 0;
					adapter.notifyDataSetChanged();
					listView.setSelection((Integer) matchPositions.get(matchIndex));
					listView.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (!isGone() && matchIndex < matchPositions.size())
								listView.setSelection((Integer) matchPositions.get(matchIndex));
						}
					}, 100);
				}
			} catch (Exception e) {
				LogUtil.e(e);
			}
			// Set even when nothing matched. Later forward presses then just cycle an empty vector
			// and select nothing.
			filtered = true;
		};

		@Override
		protected void onCancelled() {
			super.onCancelled();
			onPostExecute(false);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			if (isCancelled())
				return true;
			try {
				// query is written on the background thread and read by moveToMatch on the UI
				// thread through getQuery.
				query = params[0];
				String q = query.toLowerCase();
				if (q.length() > 0) {
					int cnt = adapter.getCount();
					for (int i = 0; i < cnt; i++) {
						AppItem fi = (AppItem) adapter.getItem(i);
						// Both sides are compared in lowercase as a substring, so "cam" matches
						// both "Camera" and "WebCam".
						String fileName = fi.getLabel().toLowerCase().toLowerCase();
						if (fileName.contains(q)) {
							synchronized (matchPositions) {
								if (isCancelled())
									break;
								matchPositions.add(Integer.valueOf(i));
							}
						}
					}
				}
			} catch (Exception e) {
				LogUtil.e(e);
			}
			return true;
		}

		/**
		 * Clearing query makes moveToMatch treat any non-empty text as a new search after a stop.
		 */
		public void stopTask() {
			cancelled = true;
			query = "";
			if (!isCancelled()) {
				this.cancel(false);
			}
		}
	}

	/**
	 * lastQuery is reset before setText(""), so the watcher sees no change and does not start
	 * another filter.
	 */
	public void clearSearch() {
		searchLayout.setVisibility(View.GONE);
		KeyboardUtil.hideKeyBoard(getActivity(), searchEdit);
		filtered = false;
		if (filterTask != null)
			filterTask.stopTask();
		matchPositions.clear();
		adapter.notifyDataSetChanged();
		lastQuery = "";
		searchEdit.setText("");
		KeyboardUtil.hideKeyBoard(getActivity(), searchEdit);
	}

	public boolean isGone() {
		// Treated as gone once detached or without an activity. Delayed selections and the load
		// task check this before touching views.
		return (getActivity() == null || isDetached());
	}

	public boolean isSearchVisible() {
		return (searchLayout.getVisibility() == View.VISIBLE);
	}

	public void showSearch() {
		// Search cannot open while apps are still loading, so a filter never scans a partly filled
		// adapter.
		if (progressBar != null && progressBar.getVisibility() == View.VISIBLE)
			return;
		searchLayout.setVisibility(View.VISIBLE);
		KeyboardUtil.showKeyBoard(getActivity(), searchEdit, true);
	}
}
