/*
 * Shows a rounded dialog listing ContextMenuItem rows, each with an icon, upper title, title and
 * content, and returns the tapped item's data through a ResultCallback at most once. The
 * constructor takes no list, so rows come only from setItems. A call before onCreate is held and
 * handed to the adapter there, and later calls update the adapter directly. Rows reuse views
 * through a ViewHolder stored in each row's tag. Cancelling sends null to the callback, and any
 * later result is dropped.
 */
package org.test.flashtest.systeminfo;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import app.ui.dialog.ContextMenuItem;

import callback.ResultCallback;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.customview.roundcorner.RoundCornerDialog;
import org.test.flashtest.util.StringUtils;

public class SystemNewDetailDialog extends RoundCornerDialog implements
		DialogInterface.OnCancelListener {
	
	/**
	 * Stays null unless setItems is called before the dialog is created. In that case the list
	 * starts empty.
	 */
	private List items;
	private NewDetailAdapter adapter;
	private LayoutInflater inflater;
	private Context context;
	/**
	 * Until onCreate finishes, listView and adapter are null. setItems and scrollToTop branch on
	 * this flag to avoid touching them.
	 */
	private boolean ready = false;
	private ListView listView;
	private ResultCallback callback;
	private long lastClickTime = 0;
	
	private Object extra;
	
	public SystemNewDetailDialog(Context context, ResultCallback callback) {
		super(context);
		this.context = context;
		this.callback = callback;
		this.setOnCancelListener(this);
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		// The callback is cleared after it runs, so a cancel followed by a click, or the reverse,
		// reports only once.
		if (callback!=null){
			callback.run(null);
			callback = null;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		
        // Unlike SystemDetailDialog, the dark layout is always used, whatever the theme.
        setContentView(R.layout.system_detail_dialog);
        
        listView = (ListView)findViewById(R.id.listview);
        adapter = new NewDetailAdapter();
		adapter.setItems(items);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(adapter);
		
		this.setOnCancelListener(this);

        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        ready = true;
        
        // The adapter now holds the list, and this field is not used again.
        items = null;
	}
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	public void setCallback(ResultCallback callback){
		this.callback = callback;
	}
	
	public void setExtra(Object extra){
		this.extra = extra;
	}

	public void setItems(List items){
		// Items set before onCreate are stored for onCreate to pick up. Items set after it refresh
		// the list at once through notifyDataSetChanged.
		if (ready == false){
			this.items = items;
		}else{
			adapter.setItems(items);
		}
	}

	public void scrollToTop(){
		if (ready){
			listView.setSelection(0);
		}
	}

    private class NewDetailAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
    	private List items;
    	
    	@Override
    	public int getCount() {
    		if (items==null){
    			return 0;
    		}
    		return items.size();
    	}

    	@Override
    	public ContextMenuItem getItem(int position) {
    		if (items!=null && position>=0 && position<items.size()){
    			// The list must hold ContextMenuItem objects, since the cast fails otherwise. An
    			// out-of-range position yields null, and the row is left as it was.
    			return ((ContextMenuItem) items.get(position));
    		}
    		return null;
    	}

    	@Override
    	public long getItemId(int position) {
    		return position;
    	}
    	
    	public void setItems(List items){
    		this.items = items;
    		notifyDataSetChanged();
    	}

    	@Override
    	public View getView(int position, View convertView, ViewGroup parent) {
    		LinearLayout itemLayout;
    		ViewHolder holder = null;
    		// A new row has its four child views looked up once and kept in the tag. A recycled
    		// row reads them back without calling findViewById again.
    		if (convertView==null){
    			itemLayout = (LinearLayout)inflater.inflate(R.layout.system_new_detail_item, parent, false);
    			holder = new ViewHolder();
    			holder.iconView = (ImageView)itemLayout.findViewById(R.id.iconIv);
    			holder.upperTitleView = (TextView)itemLayout.findViewById(R.id.upperTitleTv); 
    			holder.titleView = (TextView)itemLayout.findViewById(R.id.titleTv);
    			holder.contentView = (TextView)itemLayout.findViewById(R.id.contentTv);
    			itemLayout.setTag(holder);
    		}else{
    			itemLayout = (LinearLayout)convertView;
    			holder = (ViewHolder)itemLayout.getTag();
    		}
    		
    		ContextMenuItem item = getItem(position);
    		if (item!=null){
    			if (item.icon!= null){
    				holder.iconView.setImageDrawable(item.icon);
    			}else{
    				holder.iconView.setImageDrawable(null);
    			}
    			holder.titleView.setText(item.title);
    			// Setting "" when the text is missing keeps a recycled row from showing the
    			// previous item's upper title or content.
    			if (StringUtils.isNotNull(item.upperTitle)){
    				holder.upperTitleView.setText(item.upperTitle);
    			}else{
    				holder.upperTitleView.setText("");
    			}
    			if (StringUtils.isNotNull(item.content)){
    				holder.contentView.setText(item.content);
    			}else{
    				holder.contentView.setText("");
    			}
    		}
    		return itemLayout;
    	}
    	@Override
    	public void onItemClick(AdapterView parent, View view, int position, long id) {
    		long curTime = System.currentTimeMillis();
    		// One timestamp on the dialog covers every row, so any two taps less than 1000 ms
    		// apart count only once.
    		if ((curTime-lastClickTime)< 1000){
    			return;
    		}
    		lastClickTime = curTime;
    		
    		ContextMenuItem item = getItem(position);
    		if (item != null){
    			
    			// The dialog is dismissed before the callback runs. dismiss does not trigger
    			// onCancel, so no null result follows.
    			dismiss();
    			if (callback!=null){
    				callback.run(item.id);
    				callback = null;
    				return;
    			}
    		}
    	}

    }
    
    class ViewHolder{
    	ImageView iconView;
    	TextView upperTitleView, titleView, contentView;
    }
}
