/*
 * Lists the memo widgets recorded in the "history" shared preferences and lets the user open a
 * widget's editor, copy its title, delete it, or export all entries to a text file. onCreate
 * parses the history into memoItems before it builds the views. MemoListAdapter reads that same
 * field directly, so every reload or removal must be followed by notifyDataSetChanged. A deletion
 * clears the entry from every store and then broadcasts an update to the widget provider that
 * matches the item's size type.
 */
package org.test.flashtest.widgetmemo;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.appcompat.widget.Toolbar;

import com.github.clans.fab.FloatingActionButton;

import callback.ResultCallback;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import app.ui.dialog.DialogHelper;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.customview.GalaxyMenuAppCompatActivity;
import org.test.flashtest.editor.hex.ui.HexFileSaveDialog;
import org.test.flashtest.todo.activities.ExportTask;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.widgetmemo.data.WidgetSendData;

import clipboard.ClipboardUtil;
import memo.MemoWidgetItem;
import memodata.MemoDataStore;
import prefs.PrefUtil;

public class MemoWidgetMainAct extends GalaxyMenuAppCompatActivity implements View.OnClickListener {

	private FloatingActionButton addFab;
	private Toolbar toolbar;
	private ViewSwitcher viewSwitcher;
	private ListView widgetListView;
	/**
	 * Holds MemoWidgetItem objects built by loadHistory. Activity results replace the whole list,
	 * while deletes remove entries from it in place.
	 */
	private ArrayList memoItems;
	private MemoListAdapter memoAdapter;
	private ExportTask exportTask;
	private ViewGroup explayoutContainer;

	/**
	 * Set to true once the settings screen has been opened from the menu. While it is unset, the
	 * options menu opens by itself each time the window attaches.
	 */
	private final String startPrefKey = "pref_widget_start_pref_act";

	/**
	 * Type codes read from each history entry. Type 2 is shown with a "(D) " prefix and opens the
	 * D-day viewer; type 1 is shown with "(M) ".
	 */
	private final int widgetTypeOne = 1;
	private final int widgetTypeTwo = 2;

	private boolean showMenuOnAttach = true;

	/**
	 * Called from onCreate, so onAttachedToWindow already sees the stored flag.
	 */
	private void loadStartPrefFlag(){
		boolean prefshow = PrefUtil.getBoolean(this,startPrefKey,false);
		if(prefshow)showMenuOnAttach = false;
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		if(showMenuOnAttach){
			openOptionsMenu();
		}
	}

	/**
	 * Directory offered in the save dialog. It is kept for the activity's lifetime and moves to
	 * the parent of whatever path the user picks.
	 */
	private File saveDirectory;
	private void showSaveDialog() {
		// Does nothing while the list is empty, so the button has no effect with no entries.
		if(memoAdapter!=null&&memoAdapter.getCount()>0){
			if(saveDirectory==null||!saveDirectory.exists()){
				saveDirectory = new File(Environment.getExternalStorageDirectory() +"/Temp");
				if(!saveDirectory.exists())saveDirectory.mkdirs();
			}

			// The default name uses only month and day, so March 5 gives a name ending in
			// 03_05.txt. Saving twice on the same day therefore reaches the overwrite
			// confirmation.
			SimpleDateFormat formatter = new SimpleDateFormat("MM_dd");
			String strDate = formatter.format(new Date());
			String savefn = "ZipperMemo_" + strDate + ".txt";

			final File savef = new File(saveDirectory,savefn);
			HexFileSaveDialog.show(this, getString(R.string.save_batch_file), savef.getAbsolutePath(), 14, getString(com.dalvero.myedit.R.string.save), true, new ResultCallback() {
				public void run(Object usrdata) {
					String[] datas = (String[])usrdata;
					// The dialog result must be a one-element String array holding the chosen
					// path; any other result is ignored.
					if(datas==null||datas.length!=1) return;
					try {
						final File selected = new File(datas[0]);
						if(selected.getParentFile()!=null&&selected.getParentFile().isDirectory()){
							saveDirectory = selected.getParentFile();
						}

						if(selected.exists()){
							// ask before overwriting an existing file
							DialogHelper.showConfirm(MemoWidgetMainAct.this,getString(R.string.confirm),  getString(R.string.recyclebin_move_type_when_exist), new ResultCallback(){
								@Override
								public void run(Object usrdata) {
									onConfirm((Boolean)usrdata);
								}
								public void onConfirm(Boolean ok){
									if(ok!=null&&ok){
										// The confirmation can arrive after the activity starts
										// finishing, and the export is skipped in that case.
										if(!isFinishing()){
											exportHistory(selected);
										}
									}
								}
							});
						}else{
							exportHistory(selected);
						}

					} catch (Exception e) {
						LogUtil.e(e);
					}
				}
			});
		}
	}

	private void exportHistory(final File selected){
		// Any export still running is stopped before a new one starts, so only one task writes at
		// a time.
		if(exportTask!=null){
			exportTask.stopTask();
		}
		if(memoAdapter!=null&&memoAdapter.getCount()>0){
			// Passes the live list the adapter shows, not a snapshot.
			ArrayList<MemoWidgetItem> items = memoAdapter.getItems();
			exportTask = new ExportTask(MemoWidgetMainAct.this,selected,MemoWidgetItem.class, items, null);
			exportTask.startTask(new Void[]{null});
		}
	}

	private void __buildUp() {

		toolbar = findViewById(R.id.toolBar);
		toolbar.inflateMenu(R.menu.image_resize_menu);
		setSupportActionBar(toolbar);

		initGalaxyMenu();

		do {
			viewSwitcher = findViewById(R.id.viewSwicher);
			explayoutContainer = findViewById(R.id.explayouLayout);
			widgetListView = findViewById(R.id.widgetList);
			addFab = findViewById(R.id.fab);
			addFab.setOnClickListener(this);

		} while (false);


		if (memoItems.size() > 0) {
			viewSwitcher.setDisplayedChild(1);
		} else {
			viewSwitcher.setDisplayedChild(0);
		}

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View header = inflater.inflate(R.layout.widget_memo_main_list_header, null, false);
		// The header is added before setAdapter, which older ListView versions require. It also
		// shifts every click position by the header count.
		widgetListView.addHeaderView(header);

		memoAdapter = new MemoListAdapter();
		widgetListView.setAdapter(memoAdapter);

		widgetListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				// Header taps are ignored. With one header, position 1 maps to memoItems index 0.
				if(position < widgetListView.getHeaderViewsCount()) return;

				position = position - widgetListView.getHeaderViewsCount();
				MemoWidgetItem memoItem = (MemoWidgetItem)memoAdapter.getItem(position);
				if(memoItem != null){
					// Type 2 opens the D-day viewer with request code 1, and every other type
					// opens the settings screen with request code 2. Both intents carry the widget
					// id, size type and widget type.
					if(2 == memoItem.widgetType){
						Intent intent = new Intent(MemoWidgetMainAct.this,MemoWidgetDDayViewAct.class);
						intent.putExtra("INTENT_WIDGET_ID",memoItem.widgetId);
						intent.putExtra("INTENT_SIZE_TYPE",memoItem.sizeType);
						intent.putExtra("INTENT_WIDGET_TYPE",memoItem.widgetType);
						startActivityForResult(intent,1);
					} else {
						Intent intent = new Intent(MemoWidgetMainAct.this,MemoWidgetSettingFragAct.class);
						intent.putExtra("INTENT_WIDGET_ID",memoItem.widgetId);
						intent.putExtra("INTENT_SIZE_TYPE",memoItem.sizeType);
						intent.putExtra("INTENT_WIDGET_TYPE",memoItem.widgetType);
						startActivityForResult(intent,2);
					}
				}
			}
		});

		TextView title = header.findViewById(R.id.memoTv);
		TextView ddayTv = header.findViewById(R.id.ddayTv);
		title.setText(": " + getString(R.string.dday_Memo));
	}

	/**
	 * Cached in each row's tag so that recycled rows skip the findViewById lookups.
	 */
	private class ListItemViewHolder {
		public TextView numText;
		public TextView dateText;
		public TextView contentText;
		public ImageButton deleteBtn;
		public ImageButton magnifyBtn;
	}

	/**
	 * Reads the activity's memoItems field on every call, so a list swapped in by onActivityResult
	 * shows after notifyDataSetChanged. The adapter also acts as the click listener for both row
	 * buttons.
	 */
	class MemoListAdapter extends BaseAdapter implements View.OnClickListener {
		private LayoutInflater inflater;

		public ArrayList getItems() {
			return memoItems;
		}

		public MemoListAdapter() {
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return memoItems.size();
		}

		@Override
		public Object getItem(int position) {
			if (position < 0 || position >= memoItems.size()) return null;
			return memoItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ListItemViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.widget_memo_main_list_item, parent, false);

				holder = new ListItemViewHolder();
				holder.numText = convertView.findViewById(R.id.numTv);
				holder.dateText = convertView.findViewById(R.id.dateTv);
				holder.contentText = convertView.findViewById(R.id.contentTv);

				holder.deleteBtn = convertView.findViewById(R.id.deleteBtn);
				holder.deleteBtn.setOnClickListener(this);

				holder.magnifyBtn = convertView.findViewById(R.id.magnifyBtn);
				holder.magnifyBtn.setOnClickListener(this);

				convertView.setTag(holder);
			} else {
				holder = (ListItemViewHolder) convertView.getTag();
			}
			// recycled rows must point at their current position
			holder.deleteBtn.setTag(position);
			holder.magnifyBtn.setTag(position);

			MemoWidgetItem item = (MemoWidgetItem) getItem(position);
			if (item != null) {
				// Row numbers are one-based: index 0 is shown as "1".
				holder.numText.setText(String.valueOf(position + 1));
				String typeName = "";
				int type = item.widgetType;
				// Any other type code gets no prefix and shows only the title.
				if(type == widgetTypeTwo) typeName = "(D) ";
				else if(type == widgetTypeOne) typeName = "(M) ";
				typeName = typeName + item.title;
				holder.contentText.setText(typeName);
				holder.dateText.setText(item.dateString);
			}
			return convertView;
		}

		private void confirmDelete(final int position, final MemoWidgetItem item) {
			String title = getString(R.string.confirm);
			String msg = getString(R.string.msg_delete_qustion) + "\n" + item.title;
			DialogHelper.showConfirm(MemoWidgetMainAct.this,title,msg,new ResultCallback() {
				@Override
				public void run(Object usrdata) {
					onConfirm((Boolean)usrdata);
				}
				public void onConfirm(Boolean ok){
					if(ok){
						// Removes the entry from the list, the "history" preference keyed by
						// widget id, the memo store and the widget prefs. Because it is removed
						// from the preference too, the entry does not come back on the next
						// loadHistory.
						memoItems.remove(position);
						memoAdapter.notifyDataSetChanged();

						SharedPreferences pref = getSharedPreferences("history", MODE_PRIVATE);
						SharedPreferences.Editor edit = pref.edit();
						edit.remove(String.valueOf(item.widgetId));
						edit.apply();

						MemoDataStore ps = new MemoDataStore(getApplicationContext());
						ps.delete(item.widgetId);
						PrefUtil.removeWidget(MemoWidgetMainAct.this, item.widgetId);

						WidgetSendData sendData = new WidgetSendData(String.valueOf(item.widgetId));
						// The provider to notify is chosen from the item's size type inside
						// sendWidgetUpdate.
						sendWidgetUpdate(MemoWidgetMainAct.this, item.sizeType, sendData);
						ToastUtil.show(MemoWidgetMainAct.this, "Deleted", Toast.LENGTH_SHORT);
					}
				}
			});
		}

		private void copyItem(final MemoWidgetItem item) {
			String title = getString(com.dalvero.myedit.R.string.copy);
			String msg = item.title;
			// Copies only the title, and only after the user chooses copy; the cancel branch does
			// nothing.
			DialogHelper.showTwoButtonDialog(MemoWidgetMainAct.this,title,msg,getString(com.dalvero.myedit.R.string.copy),new Runnable() {
				@Override
				public void run() {
					ClipboardUtil.copyText(item.title,MemoWidgetMainAct.this);
				}
			},getString(R.string.cancel), new Runnable() {
				@Override
				public void run() {

				}
			});
		}
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.deleteBtn) {
				Object obj = v.getTag();
				// The tag is the position set in getView. getItem returns null for a position
				// outside the current list, and that case is checked just below.
				if (obj == null || !(obj instanceof Integer)) return;

				int pos = (Integer) obj;
				MemoWidgetItem item = (MemoWidgetItem) getItem(pos);
				if (item == null) return;

				confirmDelete(pos, item);
			} else if (v.getId() == R.id.magnifyBtn) {
				Object obj = v.getTag();
				if (obj == null || !(obj instanceof Integer)) return;

				int pos = (Integer) obj;
				final MemoWidgetItem item = (MemoWidgetItem) getItem(pos);
				if (item == null) return;

				copyItem(item);
			}
		}
	}

	private void sendWidgetUpdate(Context context,int sizeType,Parcelable sendMsgObj){
		int [] ids = null;
		Intent intent = null;
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		// Size types 1, 2 and 6 map to the 2x1, 2x2 and resizable providers. Any other value
		// leaves ids null, so no broadcast is sent.
		if(sizeType == 1){
			ids = appWidgetManager.getAppWidgetIds(new ComponentName(context, MemoWidgetProvider2x1.class));
			intent = new Intent(context, MemoWidgetProvider2x1.class);
		} else if(sizeType == 2){
			ids = appWidgetManager.getAppWidgetIds(new ComponentName(context, MemoWidgetProvider2x2.class));
			intent = new Intent(context, MemoWidgetProvider2x2.class);
		} else if(sizeType == 6){
			ids = appWidgetManager.getAppWidgetIds(new ComponentName(context, MemoWidgetProviderResizable.class));
			intent = new Intent(context, MemoWidgetProviderResizable.class);
		}

		// Also skipped when no widget of that provider is placed and ids is empty. The ids go both
		// under the standard extra and under a custom key, next to the data parcel.
		if(ids!=null&&ids.length>0){
			intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,ids);
			intent.putExtra("ZMemoWidgetParent_Ids_Key", ids);
			intent.putExtra("ZMemoWidgetParent_Data_Key", sendMsgObj);
			context.sendBroadcast(intent);
		}
	}

	private ArrayList loadHistory(){

		ArrayList array = new ArrayList();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
		SharedPreferences pref = getSharedPreferences("history", MODE_PRIVATE);
		// Every String value is parsed, and its key must be the integer widget id.
		Iterator<? extends Map.Entry<String,?>> itr = pref.getAll().entrySet().iterator();
		while(itr.hasNext()){
			Map.Entry<String,?> entry = itr.next();
			Object value = entry.getValue();
			if(value instanceof String){
				// stored as "sizeType,createDate,widgetType[,title]"
				String[] arr = ((String)value).split(",");
				// Entries with fewer than three fields are skipped, and a non-numeric key or field
				// drops only that entry after logging it. For example, key "42" with value
				// "2,1000,1,Buy milk" gives widget 42, size type 2, type 1 and title "Buy milk".
				// Text after a fourth comma is not kept in the title.
				if(arr.length>= 3){
					try {
						int widgetId = Integer.parseInt(entry.getKey());
						int sizeType = Integer.parseInt(arr[0]);
						long createDate = Long.parseLong(arr[1]);
						int widgetType = Integer.parseInt(arr[2]);
						String title = "";
						if(arr.length>=4){
							title = arr[3];
						}

						MemoWidgetItem item = new MemoWidgetItem(widgetId,sizeType,widgetType,title,createDate);
						// dateString stays unset when there is no createDate.
						if(item.createDate!=null){
							item.dateString = dateFormat.format(item.createDate);
						}
						array.add(item);
					} catch (Exception e){
						LogUtil.e(e);
					}
				}
			}
		}
		// Order comes from MemoWidgetItem's own compareTo.
		Collections.sort(array);

		return array;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.widget_memo_main);

		// Must run before __buildUp, which reads memoItems.size() and builds the adapter over this
		// list.
		memoItems = loadHistory();
		loadStartPrefFlag();

		__buildUp();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.memo_widget_main_menu, menu);
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both request codes reload the history. A cancelled result leaves the list as it was.
		if(resultCode == RESULT_OK){
			try {
				if(requestCode == 1){
					memoItems = loadHistory();
				} else 	if(requestCode == 2){
					memoItems = loadHistory();
				}

				// Repeats the empty-or-list choice made in __buildUp, since the reload may have
				// added or removed entries.
				if (memoItems.size() > 0) {
					viewSwitcher.setDisplayedChild(1);
				} else {
					viewSwitcher.setDisplayedChild(0);
				}

				memoAdapter.notifyDataSetChanged();
			} catch (Exception e) {
				LogUtil.e(e);
			}
		}
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		if(viewId == R.id.fab) {
			showSaveDialog();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == R.id.menu_settings){
			startActivity(new Intent(this,MemoWidgetPreferenceAct.class));
			// Opening settings once sets the flag, so later launches no longer open the menu by
			// themselves.
			PrefUtil.putBoolean(this,startPrefKey,true);
		}
		// Returns true for every item, including items it does not handle.
		return true;
	}
}
