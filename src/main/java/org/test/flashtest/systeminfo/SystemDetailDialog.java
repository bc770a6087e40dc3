/*
 * Shows a rounded dialog listing ContextMenuItem rows and reports back through a ResultCallback at
 * most once. Items given before onCreate are held in a field, passed to the adapter there, and
 * then dropped. Later setItems calls go straight to the adapter. Each row's title is split at its
 * first newline into a heading and a detail line. Tapping a row dismisses the dialog, may show a
 * toast naming the storage kind of the path on the title's last line, and hands the item's data to
 * the callback. Cancelling hands it null instead.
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
import android.widget.Toast;

import java.io.File;
import java.util.List;

import app.ui.dialog.ContextMenuItem;

import callback.ResultCallback;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.customview.roundcorner.RoundCornerDialog;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ThemeUtil;
import org.test.flashtest.util.ToastUtil;

import storage.StorageUtil;

public class SystemDetailDialog extends RoundCornerDialog implements
		DialogInterface.OnCancelListener {
	
	/**
	 * Holds the list only until onCreate. After that it is null, and the adapter owns the data.
	 */
	private List items;
	private DetailAdapter adapter;
	private LayoutInflater inflater;
	private Context context;
	/**
	 * Set at the end of onCreate. Before that, listView and adapter are null, so setItems and
	 * scrollToTop check it.
	 */
	private boolean ready = false;
	private ListView listView;
	private ResultCallback callback;
	/**
	 * Shared by all rows. Taps within 1000 ms of the previous accepted tap are ignored.
	 */
	private long lastClickTime = 0;
	private boolean usingLightTheme;
	
	private Object extra;
	
	public SystemDetailDialog(Context context, List items, ResultCallback callback) {
		super(context);
		this.context = context;
		
		this.items = items;
		
		this.callback = callback;
		this.setOnCancelListener(this);
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		// Nulling the callback after use guarantees a single result, whether it comes from cancel
		// or from a click.
		if (callback!=null){
			callback.run(null);
			callback = null;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		// The theme picks one of two layouts, and both must supply R.id.listview.
		usingLightTheme = ThemeUtil.isUsingLightTheme(context);	
        if (!usingLightTheme){
            setContentView(R.layout.system_detail_dialog);
        }else{
        	setContentView(R.layout.system_detail_dialog_light);
        }
        
        listView = (ListView)findViewById(R.id.listview);
        adapter = new DetailAdapter();
		adapter.setItems(items);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(adapter);
		
		// onCreate registers the cancel listener again, as the constructor already did. Either
		// registration routes cancellation to this class.
		this.setOnCancelListener(this);

        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        ready = true;
        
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
		// Before onCreate, the list is only stored for onCreate to hand over. After it, the
		// adapter redraws the rows at once.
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

    private class DetailAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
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
    			// Every element must be a ContextMenuItem, or this cast throws. Positions out of
    			// range return null, and the caller skips them.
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
    		
    		if (convertView==null){
    			itemLayout = (LinearLayout)inflater.inflate(R.layout.system_detail_item, parent, false);
    		}else{
    			itemLayout = (LinearLayout)convertView;
    		}
    		
    		iconView = (ImageView)itemLayout.findViewById(R.id.iconIv);
    		titleView = (TextView)itemLayout.findViewById(R.id.titleTv);
    		contentView = (TextView)itemLayout.findViewById(R.id.contentTv);
    		
    		ContextMenuItem item = getItem(position);
    		if (item!=null){
    			if (item.icon!= null){
    				iconView.setImageDrawable(item.icon);
    			}
    			// The first line is the title, the rest is shown as content
    			int delim = item.title.toString().indexOf('\n');
    			if (delim>0){
    				titleView.setText(item.title.toString().substring(0, delim).trim());
    				contentView.setText(item.title.toString().substring(delim+1).trim());
    				contentView.setVisibility(View.VISIBLE);
    			}else{
    				titleView.setText(item.title);
    				contentView.setVisibility(View.GONE);
    			}
    		}
    		return itemLayout;
    	}
    	private ImageView iconView;
    	private TextView titleView, contentView;

    	@Override
    	public void onItemClick(AdapterView parent, View view, int position, long id) {
    		long curTime = System.currentTimeMillis();
    		if ((curTime-lastClickTime)< 1000){
    			return;
    		}
    		lastClickTime = curTime;
    		
    		ContextMenuItem item = getItem(position);
    		if (item != null){
    			
    			// dismiss does not call OnCancelListener, so onCancel cannot also send null here.
    			// The dialog closes even when no callback is set.
    			dismiss();
    			if (callback!=null){
    				if (item.title!=null && StringUtils.isNotNull(item.title.toString())) {
    					String str = item.title.toString();
    					// Only the text after the last newline is tested. substring keeps the
    					// newline, and trim removes it. For example, "SD\n/mnt/sd" tests
    					// "/mnt/sd", and a title with no newline is tested whole.
    					int index = str.lastIndexOf("\n");
    					if (index>=0){
    						str = str.substring(index).trim();
    					}
    					if (StorageUtil.isOnPrimaryStorage(new File(str))){
    						ToastUtil.show(getContext(), R.string.sdcard_status_it_is_internal_storage, Toast.LENGTH_SHORT);
    					}else if (StorageUtil.isOnSecondaryStorage(new File(str))){
    						ToastUtil.show(getContext(), R.string.sdcard_status_it_is_external_sdcard, Toast.LENGTH_SHORT);
    					}
    				}
    				// The storage toast is only extra information. The callback always gets
    				// item.id, whether or not a toast was shown.
    				callback.run(item.id);
    				callback = null;
    				return;
    			}
    		}
    	}

    }
}
