/*
 * Shows a paged board of posts in a pull-to-refresh list, loading each page from a JSON endpoint
 * with LoadTask and feeding the results into TalkAdapter. Page 1 fetches pinned posts before
 * regular ones; later pages are requested by the scroll listener when the list nears its end. A
 * swipe refresh resets the paging state and reloads page 1, which replaces the list. Only one
 * LoadTask is tracked at a time: starting a new one stops the previous one, and currentPage
 * advances only when a page returned items. Writing a post requires a stored terms agreement,
 * handled through two activity request codes.
 */
package app.minecraft.maps;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zipperplus7.R;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.test.flashtest.minecraft.MineCraftGameTalkServiceTermsActivity;
import org.test.flashtest.minecraft.MineCraftGameTalkWriteActivity;
import org.test.flashtest.minecraft.MineCraftUtilMainActivity;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;

import app.archive.HttpPostClient;
import prefs.PrefUtil;

public class GameTalkFragment extends BaseMapFragment implements OnClickListener, OnRefreshListener {
	private ListView talkListView;
	private TextView emptyView;
	private SwipeRefreshLayout refreshLayout;
	private ViewGroup progressLayout;
	private TextView progressStatusText;
	private ImageView cancelButton;
	private ViewGroup writeButton;
	private TalkAdapter adapter;
	private LoadTask loadTask;

	private final String listUrl = "http://gametalk.example/board/board_list_json.php";
	private final int modeAll = 0;
	private final int modeNotice = 1;
	private final int modeHot = 1;
	private final int modeOwn = 2;

	/**
	 * Last page that produced at least one item; 0 means nothing has loaded yet, so the next load
	 * requests page 1.
	 */
	private int currentPage = 0;
	private boolean scrolledByUser = false;
	/**
	 * Item count recorded when the scroll listener last armed a bottom check; reset to 0 on
	 * refresh so the reloaded, shorter list can arm it again.
	 */
	private int lastScrollTotal = 0;

	/**
	 * Stops any running task before replacing it, so the stop checks drop a superseded request's
	 * results instead of appending them.
	 */
	private void startLoadTask(int page, boolean runProgress) {
		if ( loadTask != null )
			loadTask.stopTask();

		loadTask = new LoadTask(page, runProgress);
		loadTask.startTask(new Void[] { (Void) null });
	}

	/**
	 * Starts a load only when no task has been created since the view was made; loadTask is set
	 * back to null only in onDestroyView, so after the first load, paging comes from the scroll
	 * listener and refresh.
	 */
	public void loadNextPage() {
		if ( loadTask == null ) {
			startLoadTask(currentPage + 1, true);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		((MineCraftUtilMainActivity) getActivity()).setMenuHelper(this);

		// With currentPage still 0, this requests page 1 with the progress overlay shown.
		loadNextPage();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// 0x0001 comes back from the write screen; a successful post reloads the list from page 1.
		if ( requestCode == 0x0001 ) {
			if ( resultCode == Activity.RESULT_OK && !isDetachedOrNoActivity() ) {
				// 글 작성 후에 글 목록 새로고침 한다.
				onRefresh();
			}
		}
		else if ( requestCode == 0x0002 ) {
			// 0x0002 comes back from the terms screen; the write screen opens only when the result
			// is OK and the agreement preference is now true.
			if ( resultCode == Activity.RESULT_OK && PrefUtil.getBoolean(this.getActivity(), "pref_agreed_service_term_for_gametalk") ) {
				// 이용약관에 동의한 경우
				Intent intent = new Intent(this.getActivity(), MineCraftGameTalkWriteActivity.class);
				startActivityForResult(intent, 0x0001);
			}
		}

	}

	@Override
	public void onClick(View v) {
		// Cancel stops the current load; stopTask hides the overlay itself.
		if ( cancelButton == v ) {
			if ( loadTask != null )
				loadTask.stopTask();
		}
		else if ( writeButton == v ) {
			// Without a stored agreement, the user is sent to the terms screen and comes back
			// through request code 0x0002.
			if ( PrefUtil.getBoolean(this.getActivity(), "pref_agreed_service_term_for_gametalk") ) {
				Intent intent = new Intent(this.getActivity(), MineCraftGameTalkWriteActivity.class);
				startActivityForResult(intent, 0x0001);
			}
			else {
				ToastUtil.show(this.getActivity(), R.string.minecraft_game_talk_agree_terms_before_writing, Toast.LENGTH_SHORT);
				Intent intent = new Intent(this.getActivity(), MineCraftGameTalkServiceTermsActivity.class);
				startActivityForResult(intent, 0x0002);
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		inflater.inflate(R.menu.menu_for_actionbar_minecraftmap, menu);
		// Kept so that BaseMapFragment.openSettingsSubmenu can act on it.
		optionsMenu = menu;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Needed so that onCreateOptionsMenu is called for this fragment.
		setHasOptionsMenu(true);

		View view = inflater.inflate(R.layout.mine_craft_util_game_talk_frag, container, false);

		refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refreshView);
		talkListView = (ListView) view.findViewById(R.id.talkListView);
		emptyView = (TextView) view.findViewById(R.id.emptyTv);
		// The empty text shows whenever the adapter reports zero items.
		talkListView.setEmptyView(emptyView);

		progressLayout = (ViewGroup) view.findViewById(R.id.progressStatusLayout);
		progressStatusText = (TextView) view.findViewById(R.id.progressStatusTv);
		cancelButton = (ImageView) view.findViewById(R.id.progressStatusCancelIv);
		writeButton = (ViewGroup) view.findViewById(R.id.writeBtn);
		cancelButton.setOnClickListener(this);
		writeButton.setOnClickListener(this);

		adapter = new TalkAdapter();
		talkListView.setAdapter(adapter);

		talkListView.setOnScrollListener(new OnScrollListener() {
			// True while waiting for the list to grow; false means a bottom check is armed for the
			// newly loaded rows.
			private boolean checkScrollBottom = true;
			// Distance in rows from the end at which the next page is requested.
			private final int scrollBottomThreshold = 10;

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if ( scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL ) {
					scrolledByUser = true;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if ( checkScrollBottom ) {
					// Arms the check only after the item count grows past the last recorded total,
					// so each growth allows at most one further request.
					if ( totalItemCount > lastScrollTotal ){
						checkScrollBottom = false;
						lastScrollTotal = totalItemCount;
					}
				}

				// With 40 items and 8 visible, the load fires once the first visible position
				// reaches 22, since 40 - 8 = 32 <= 22 + 10. The check is then disarmed until the
				// count grows again, so a page that adds no rows stops further scroll loads until
				// a refresh.
				if ( !checkScrollBottom ) {
					// 하단부인지 체크를 유보 중인 경우, 하단 10개 정도 위치에 있는지 확인하여
					// 다음페이지를 로드한다.
					if ( totalItemCount - visibleItemCount <= firstVisibleItem + scrollBottomThreshold ) {
						// Loads quietly, without the progress overlay; startLoadTask stops any
						// task still running.
						startLoadTask(currentPage + 1, false);
						checkScrollBottom = true;
					}
				}
			}
		});

		refreshLayout.setOnRefreshListener(this);

		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Marks the running task stopped so that its result is never added to the adapter.
		if ( loadTask != null )
			loadTask.stopTask();
		loadTask = null;
		currentPage = 0;
		lastScrollTotal = 0;
	}

	@Override
	public void onRefresh() {
		// Shows the swipe spinner even when refresh is called from code, as after a post is
		// written; onPostExecute turns it off.
		refreshLayout.setRefreshing(true);

		// Resetting both counters lets the reloaded page 1 arm the scroll check again from zero
		// rows.
		currentPage = 0;
		lastScrollTotal = 0;
		// Page 1 makes onPostExecute clear the adapter before adding the results.
		startLoadTask(1, false);
	}

	/**
	 * Row view references, cached in each row's tag by getView.
	 */
	class TalkViewHolder {
		TextView titleView;
		TextView messageView;
		TextView writerView;
		ImageView iconView;
	}

	/**
	 * notice is true only for items built in fetchPinnedItems.
	 */
	class TalkItem {
		int id;
		boolean notice = false;
		String title;
		String content;
		String date;
		String writer;

		public TalkItem(int id, boolean notice, String title, String content, String date, String writer) {
			super();
			this.id = id;
			this.notice = notice;
			this.title = title;
			this.content = content;
			this.date = date;
			this.writer = writer;
		}
	}

	/**
	 * Fetches one page on a background thread into its own list and hands it to the adapter in
	 * onPostExecute; a stopped or cancelled task drops its results.
	 */
	class LoadTask extends CommonTask<Void, Void, Void> {
		private boolean stopped = false;
		/**
		 * Filled in doInBackground, read in onPostExecute, then cleared once copied into the
		 * adapter.
		 */
		private ArrayList<TalkItem> items = new ArrayList<GameTalkFragment.TalkItem>();
		private int page;
		private String errorMessage;
		private boolean showProgress;

		public LoadTask(int page, boolean runProgress) {
			super();
			this.page = page;
			this.showProgress = runProgress;
		}

		/**
		 * stopped covers stopTask and isCancelled covers cancellation; it is checked after each
		 * network call, since a stop can arrive while a request is running.
		 */
		private boolean __isStop() {
			return stopped || isCancelled();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// 이미 호출 전에 액비티비가 detached되거나 수행 액비티비가 없는 경우를 대비.
			if ( isDetachedOrNoActivity() )
				return;

			// The indeterminate spinner shows for every load; the overlay with status text shows
			// only for loads started with runProgress.
			getActivity().setProgressBarIndeterminateVisibility(true);

			if ( showProgress ) {
				progressStatusText.setText(R.string.msg_wait_a_moment);
				progressLayout.setVisibility(View.VISIBLE);
			}
		}

		/**
		 * Loads the items of board type 1 for the current page; they are shown with the writer icon.
		 *
		 * @throws JSONException
		 */
		private void fetchPinnedItems() throws JSONException {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("page", String.valueOf(this.page));
			params.put("btype", String.valueOf(modeNotice));
			String url = PrefUtil.getString(getActivity(), "pref_gametalk_list_url", listUrl);

			// Sends page and btype as request parameters; a response that fails
			// StringUtils.isNotNull adds nothing.
			String content = new HttpPostClient().request(url, params);

			if ( __isStop() )
				return;

			if ( StringUtils.isNotNull(content) ) {
				JSONObject object = new JSONObject(content);

				object.optInt("now_page");
				object.optInt("total_list");
				object.optInt("view_list");

				JSONArray array = object.optJSONArray("items");

				int id;
				String title, body, writer, date;
				if ( array != null && array.length() > 0 ) {
					int index = 0;
					int len = array.length();
					JSONObject obj = null;
					for ( ; index < len; index++ ) {
						// getJSONObject throws JSONException for an entry that is not an object,
						// which ends this fetch; items already added stay in the list.
						obj = array.getJSONObject(index);

						// optInt and optString fall back to 0 and an empty string for missing
						// keys, so an incomplete entry still becomes an item.
						id = obj.optInt("IDX");
						title = obj.optString("MTITLE");
						body = obj.optString("MCONT");
						writer = obj.optString("MINSERTUSER");
						date = obj.optString("MINSERTDATE");

						TalkItem item = new TalkItem(id, true, title, body, date, writer);
						items.add(item);
					}
				}
			}
		}

		/**
		 * Same request and parsing as fetchPinnedItems, but with board type modeAll and notice
		 * false, so these rows hide the icon.
		 */
		private void fetchNormalItems() throws JSONException {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("page", String.valueOf(this.page));
			params.put("btype", String.valueOf(modeAll));
			String url = PrefUtil.getString(getActivity(), "pref_gametalk_list_url", listUrl);

			String content = new HttpPostClient().request(url, params);

			if ( __isStop() )
				return;

			if ( content == null ) {
				errorMessage = getString(R.string.network_error);
				return;
			}

			if ( StringUtils.isNotNull(content) ) {
				JSONObject object = new JSONObject(content);

				object.optInt("now_page");
				object.optInt("total_list");
				object.optInt("view_list");

				JSONArray array = object.optJSONArray("items");

				int id;
				String title, body, writer, date;
				if ( array != null && array.length() > 0 ) {
					int index = 0;
					int len = array.length();
					JSONObject obj = null;
					for ( ; index < len; index++ ) {
						obj = array.getJSONObject(index);

						id = obj.optInt("IDX");
						title = obj.optString("MTITLE");
						body = obj.optString("MCONT");
						writer = obj.optString("MINSERTUSER");
						date = obj.optString("MINSERTDATE");

						TalkItem item = new TalkItem(id, false, title, body, date, writer);
						items.add(item);
					}
				}
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// 이미 호출 전에 액비티비가 detached되거나 수행 액비티비가 없는 경우를 대비.
			if ( isDetachedOrNoActivity() )
				return;

			// Indicators are reset before the stop check, so a stopped task still turns off its
			// spinners.
			if ( showProgress )
				progressLayout.setVisibility(View.GONE);

			getActivity().setProgressBarIndeterminateVisibility(false);

			// Turns off the swipe spinner started by onRefresh.
			if ( refreshLayout.isRefreshing() )
				refreshLayout.setRefreshing(false);

			if ( __isStop() )
				return;

			if ( !TextUtils.isEmpty(errorMessage) ) {
				ToastUtil.show(GameTalkFragment.this.getActivity(), errorMessage, Toast.LENGTH_SHORT);
				return;
			}

			// Page 1 replaces the list; later pages append to it.
			if ( this.page == 1 )
				adapter.clear();

			adapter.addItems(items);

			// For example, if currentPage is 2 and loading page 3 returns nothing, currentPage
			// stays at 2.
			if ( items.size() > 0 ) {
				currentPage = this.page;
			}

			// addItems copied the elements into the adapter's own list, so clearing this one
			// leaves the shown rows intact.
			items.clear();
		}

		@Override
		protected Void doInBackground(Void... params) {
			if ( __isStop() )
				return null;

			if ( isDetachedOrNoActivity() )
				return null;

			try {
				// Pinned posts come only with page 1, so they appear once, at the top, ahead of
				// the regular posts.
				if ( this.page == 1 ) {
					fetchPinnedItems();
				}

				if ( __isStop() )
					return null;

				fetchNormalItems();
			}
			catch (Exception e) {
				// Any failure is logged and reported by onPostExecute, which then keeps the
				// current list.
				LogUtil.e(e);
				errorMessage = e.toString();
			}

			return null;
		}

		/**
		 * Acts only once: hides the indicators, marks the task stopped, then cancels it.
		 */
		public void stopTask() {
			if ( !stopped ) {
				getActivity().setProgressBarIndeterminateVisibility(false);
				if ( showProgress )
					progressLayout.setVisibility(View.GONE);
				stopped = true;
				cancel(false);
			}
		}
	}

	/**
	 * Holds every loaded post in display order, with pinned posts first after a page 1 load.
	 */
	class TalkAdapter extends BaseAdapter {
		private ArrayList<TalkItem> items;
		private AtomicBoolean dirty = new AtomicBoolean(false);

		public TalkAdapter() {
			super();
			items = new ArrayList<GameTalkFragment.TalkItem>();
		}

		public void addItems(ArrayList<TalkItem> list) {
			items.addAll(list);
			setDirty(true);
			notifyDataSetChanged();
		}

		public void clear() {
			items.clear();
			setDirty(true);
			notifyDataSetChanged();
		}

		public void setDirty(boolean d) {
			dirty.set(d);
		}

		@Override
		public int getCount() {
			// The first count read after a change triggers one more notifyDataSetChanged and then
			// resets the flag.
			if ( dirty.get() ) {
				dirty.set(false);
				notifyDataSetChanged();
			}

			return items.size();
		}

		@Override
		public Object getItem(int position) {
			// Out-of-range positions return null, which getView treats as nothing to bind.
			if ( position >= 0 && position < items.size() )
				return items.get(position);
			else
				return null;
		}

		@Override
		public long getItemId(int position) {
			// The position serves as the row id; the post's own id field is not used here.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TalkViewHolder holder;
			ViewGroup view;

			// A new row inflates its layout and caches its child views; a recycled row reuses the
			// holder from its tag.
			if ( convertView == null ) {
				LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = (ViewGroup) inflater.inflate(R.layout.mine_craft_util_game_talk_frag_listrow, parent, false);

				holder = new TalkViewHolder();
				holder.titleView = (TextView) view.findViewById(R.id.titleTv);
				holder.messageView = (TextView) view.findViewById(R.id.messageTv);
				holder.writerView = (TextView) view.findViewById(R.id.writerTv);
				holder.iconView = (ImageView) view.findViewById(R.id.writerIconIv);
				view.setTag(holder);
			}
			else {
				view = (ViewGroup) convertView;

				holder = (TalkViewHolder) view.getTag();
			}

			TalkItem item = (TalkItem) getItem(position);
			if ( item != null ) {

				holder.titleView.setText(item.title);
				holder.messageView.setText(item.content);

				// Joins writer and date with " | " only when both exist: writer "abc" with date
				// "12:00" gives "abc | 12:00", and an empty writer gives just the date.
				StringBuilder sb = new StringBuilder();
				if ( StringUtils.isNotNull(item.writer) )
					sb.append(item.writer);

				if ( StringUtils.isNotNull(item.date) ) {
					if ( sb.length() > 0 ) {
						sb.append(" | ");
					}
					sb.append(item.date);
				}

				holder.writerView.setText(sb.toString());

				// Visibility is set in both branches because a recycled row may still carry the
				// other state.
				if ( item.notice ) {
					holder.iconView.setVisibility(View.VISIBLE);
				}
				else {
					holder.iconView.setVisibility(View.GONE);
				}
			}

			return view;
		}

	}

}
