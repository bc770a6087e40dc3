/*
 * Lists one directory for the file browser and draws each row, including the optional expanded
 * view that shows files from nested folders. The constructor fills the shared items list: it adds
 * a ".." row unless the folder is browseRoot, then starts a ReadFileList task that reads the
 * listing in the background. Tapping the ".." row's icon changes depthLevel and starts a
 * ReadFileDepthList task, which builds a new item list and passes it back through setItems.
 * getView binds rows from items, and selectAll and deselectAll toggle each item's loading flag,
 * which getView draws as a selection overlay.
 */
package org.test.flashtest.browser.filebrowser;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.filelist.FileItem;

import holder.ItemHolder;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.browser.FileBrowserActivity;
import org.test.flashtest.util.DeviceUtil;
import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ToastUtil;

public class FolderListAdapter extends FolderAdapter implements View.OnClickListener, View.OnLongClickListener {

	private final FileBrowserActivity activity;
	
	/**
	 * Listing depth from 0 to 3, passed to ReadFileDepthList as maxDepth; onClick, onLongClick and
	 * scheduleDepthRefresh change it.
	 */
	public int depthLevel;
	
	// Strong reference to the pending depth refresh, since listTask only holds it weakly.
	private Runnable depthRefreshCallback;
	
	public FolderListAdapter(FileBrowserActivity activity, File paramDirectory, File paramSelFile, boolean restoreSp) {
		super(activity);
		this.activity = activity;
		// targetIsFile is only written when a selected file is given; otherwise it keeps the value
		// the superclass holds.
		if (paramSelFile != null) targetIsFile = paramSelFile.isFile();
		cancelled = false;
		items = new ArrayList(150);
		visibleItems = new ArrayList(150);
		LogUtil.v("FileBrowserActivity", "showDirectory( " + paramDirectory + " )" );

		currentDir = paramDirectory; 
		selectedFile = paramSelFile;
		// For a missing or non-directory path the constructor returns early, so no read task is
		// started and items stays empty.
		if (!currentDir.exists()) {
			LogUtil.w("FileBrowserActivity", "Attepted traversing to non-existing path: " + paramDirectory);
			return;
		}
		if (!currentDir.isDirectory()) {
			LogUtil.w("FileBrowserActivity", "Attempted traversing to non-directory path: " + paramDirectory);
			return;
		}
		
		// add parent ref unless we're on root
		if (!activity.browseRoot.equals(currentDir)) {
			FileItem parentItem = new FileItem(currentDir.getParentFile(), 2, 0, true, "..");
			parentItem.checked = true;
			parentItem.isNew = true;
			items.add(parentItem);
		}
		this.listTask = new ReadFileList(activity, activity.listView, this, true, restoreSp);
		this.listTask.startTask(new Void[]{null});
	}
	
	/**
	 * Any running depth task is stopped first, so only one task at a time builds a list for this
	 * adapter.
	 */
	private void startDepthRead(int depthLevel, boolean clearContents) {
		if (depthListTask != null)
			depthListTask.stopTask();
		depthListTask = new ReadFileDepthList(activity, this, items, depthLevel, clearContents);
		depthListTask.startTask(new Void[]{null});
	}
	
	@Override
	public int getCount() {
		// The dataChanged flag is cleared before notifyDataSetChanged is called, so each change
		// causes only one refresh, on the next count request; getView also calls getCount, which
		// can trigger it.
		if (dataChanged.get()) {
			dataChanged.set(false);
			notifyDataSetChanged();
		}
		return items.size();
	}

	@Override
	public Object getItem(int index) {
		
		// An out-of-range index returns null, and getView then returns the view without binding
		// anything to it.
		if (items != null && items.size() > index && index >= 0)
			return items.get(index);
		else
			return null;
	}

	@Override
	public long getItemId(int index) {
		return index;
	}

	@Override
	public View getView(int index, View convertView, ViewGroup par) {
		
		RelativeLayout view = null;
		ItemHolder viewItemHolder;
		
		if (convertView == null) {
			
			int res = 0;
			
			// isHiddenShown picks the "_light" layouts and cachedPrefMode 1 picks the full-name
			// layouts; the holder stored as the tag saves repeated findViewById calls when the
			// view is reused.
			if (activity.isHiddenShown)
				res = (activity.cachedPrefMode == 1) ? R.layout.file_browser_item_fullname_light : R.layout.file_browser_item_light;
			else
				res = (activity.cachedPrefMode == 1) ? R.layout.file_browser_item_fullname : R.layout.file_browser_item;	
			
			
			view = (RelativeLayout) (activity.layoutInflater.inflate(res,
					par, false));
			ItemHolder newHolder;
			newHolder = new ItemHolder();
			newHolder.root = (RelativeLayout) view;
			newHolder.icon = ((ImageView) view.findViewById(R.id.file_icon));
			newHolder.size = ((TextView) view.findViewById(R.id.file_size));
			newHolder.name = ((TextView) view.findViewById(R.id.file_name));
			newHolder.info = ((TextView) view.findViewById(R.id.file_info));
			newHolder.selChk = ((ImageView) view.findViewById(R.id.file_selchk));
			newHolder.newMarkIv = ((ImageView) view.findViewById(R.id.newMarkIv));
			newHolder.iconLayout = ((ViewGroup)view.findViewById(R.id.iconLayout));
			newHolder.folderDepthIv = ((ImageView) view.findViewById(R.id.folderDepthIv));
			newHolder.fileDepthIv = ((ImageView) view.findViewById(R.id.fileDepthIv));
			
			view.setTag(newHolder);
			viewItemHolder = newHolder;
		} else {
			view = (RelativeLayout) convertView;
			viewItemHolder = (ItemHolder) convertView.getTag();
		}
		
		FileItem fileItem = (FileItem) getItem(index);
		if (fileItem != null) {
			
			
			if(activity.foldersFirst) {
				
				// the ".." row carries the depth toggle
				if(index==0 && "..".equals(fileItem.displayName) && getCount()>1) {
					if(viewItemHolder.folderDepthIv.getVisibility()!=View.VISIBLE) {
						viewItemHolder.folderDepthIv.setVisibility(View.VISIBLE);
						viewItemHolder.iconLayout.setOnClickListener(this);
						viewItemHolder.iconLayout.setOnLongClickListener(this);
					}
					if(viewItemHolder.fileDepthIv.getVisibility()!=View.GONE) {
						viewItemHolder.fileDepthIv.setVisibility(View.GONE);
					}
				} else {
					if(viewItemHolder.folderDepthIv.getVisibility()!=View.GONE) {
						viewItemHolder.folderDepthIv.setVisibility(View.GONE);
					}
					// Rows inserted by a depth read have depth 1 and index equal to their nesting
					// level, which picks the arrow: 1 gives one arrow, 2 gives two, 3 or more
					// gives three, and gray versions are used when isHiddenShown is set.
					if(fileItem.depth==1 && fileItem.index>0) {
						if(activity.isHiddenShown) {
							if(fileItem.index==1) 
								viewItemHolder.fileDepthIv.setImageResource(R.drawable.fc_depth_arrow_one_48_gray);
							else if(fileItem.index==2) 
								viewItemHolder.fileDepthIv.setImageResource(R.drawable.fc_depth_arrow_two_48_gray);
							else
								viewItemHolder.fileDepthIv.setImageResource(R.drawable.fc_depth_arrow_three_48_gray);
						} else {
							if(fileItem.index==1) 
								viewItemHolder.fileDepthIv.setImageResource(R.drawable.fc_depth_arrow_one_48);
							else if(fileItem.index==2) 
								viewItemHolder.fileDepthIv.setImageResource(R.drawable.fc_depth_arrow_two_48);
							else
								viewItemHolder.fileDepthIv.setImageResource(R.drawable.fc_depth_arrow_three_48);
						}
						if(viewItemHolder.fileDepthIv.getVisibility()!=View.VISIBLE) {
							viewItemHolder.fileDepthIv.setVisibility(View.VISIBLE);
						}
					} else {
						if(viewItemHolder.fileDepthIv.getVisibility()!=View.GONE) {
							viewItemHolder.fileDepthIv.setVisibility(View.GONE);
						}
					}
				}
			} 
			
			fileItem.orderIndex = index;
			boolean checked = fileItem.checked;
			// Display text is filled only for items whose checked flag is still false.
			if (!checked)
				FileUtil.fillItemfoForViewing(activity, fileItem, true, activity.cachedPrefMode);
			
			// marked takes priority over cancelled, and the background is cleared only when one is
			// set, which avoids a redundant call.
			if (fileItem.marked) {
				view.setBackgroundColor(selectedColor);
			} else if (fileItem.cancelled) {
				if (activity.isHiddenShown) {
					view.setBackgroundColor(0xFFCCCCCC);
				} else {
					view.setBackgroundColor(Color.GRAY);
				}
			} else {
				if(view.getBackground() != null){
					view.setBackgroundDrawable(null);
				}
			}
			viewItemHolder.name.setText(fileItem.displayName);
			// Both tags hold the row index: a plain tag and one under the
			// thumbImageUniversalLoader key.
			viewItemHolder.icon.setTag(index); 
			viewItemHolder.icon.setTag(R.id.thumbImageUniversalLoader, Integer.valueOf(index));
			// depth 1 rows are files and depth 2 rows are folders, matching what ReadFileDepthList
			// assigns; any other value gets the unknown icon and hides the size and info text.
			switch (fileItem.depth) {
			case 1:
				// The default drawable for itemCount is set first; a loaded or cached image
				// replaces it only if one of the branches below supplies one.
				activity.thumbNail.setImageDrawable(viewItemHolder.icon, fileItem.itemCount);
				// The high nibble of itemCount picks the loader. For example, 21 & 0xF0 = 16, so
				// 21 takes this branch but is then skipped, as is 16 for a file longer than
				// 1048576 bytes; both keep the default drawable.
				switch (fileItem.itemCount & 0xF0) {
				case 16:
					if (fileItem.thumbnail != null) {
						viewItemHolder.icon.setImageBitmap(fileItem.thumbnail);						
					} else if (fileItem.itemCount == 21 
							|| (fileItem.itemCount == 16 && fileItem.file.length() > 1048576L)) {
						// these images are shown without a loaded thumbnail
					} else { 
						Uri uri = Uri.fromFile(fileItem.file);
						activity.controller.displayImage(uri.toString(), 
								viewItemHolder.icon, activity.displayOptions, 
								index, null);
					} 
					break;
				case 48: 
					if (fileItem.thumbnail != null) {
						viewItemHolder.icon.setImageBitmap(fileItem.thumbnail);						
					} else {
						Uri uri = Uri.fromFile(fileItem.file);
						activity.controller.displayAudioThumb(uri.toString(), viewItemHolder.icon, 
								activity.secondaryIconLoader, index, null);
					} 
					break;
				// The alternate loader runs only when primaryIconLoader is set; otherwise the
				// default drawable stays.
				case 64: 
					if (activity.primaryIconLoader != null) {
						Uri uri = Uri.fromFile(fileItem.file);
						activity.controller.displayVideoThumb(uri.toString(), viewItemHolder.icon, activity.primaryIconLoader, index, null);						
					}
					break;
				default:
					// In the default branch only itemCount 35 gets an icon, either the cached
					// drawable or one loaded through the package manager from fileItem.path.
					if (fileItem.itemCount == 35) {
						if (fileItem.drawable != null) {
							viewItemHolder.icon.setImageDrawable(fileItem.drawable);											
						} else {
							activity.controller.displayApkIcon(null, activity.getPackageManager(), 
								fileItem.path, viewItemHolder.icon, activity.displayOptions, index, null);
						}
					}
					break;
				}
				viewItemHolder.size.setText(fileItem.sizeText);
				viewItemHolder.size.setVisibility(View.VISIBLE);
				viewItemHolder.info.setText(fileItem.dateText);
				viewItemHolder.info.setVisibility(View.VISIBLE);
				break;
			case 2:
				viewItemHolder.icon.setImageDrawable(activity.thumbNail.mFolderDrawable);
				// rotation -1 hides the size text; any other value is shown as a count, for
				// example 5 becomes "5 Items".
				if (fileItem.rotation == -1) {
					viewItemHolder.size.setVisibility(View.INVISIBLE);
				} else {
					viewItemHolder.size.setText(fileItem.rotation + " Items");
					viewItemHolder.size.setVisibility(View.VISIBLE);
				}
				viewItemHolder.info.setText(fileItem.dateText);
				viewItemHolder.info.setVisibility(View.VISIBLE);
				// failed rows color the name with activity.pendingCount, cancelled rows color it
				// white, and other rows keep the plain text set earlier.
				if(fileItem.failed) {
					SpannableString ss = new SpannableString(fileItem.displayName);
				    ForegroundColorSpan fcs = new ForegroundColorSpan(activity.pendingCount);
				    ss.setSpan(fcs, 0, fileItem.displayName.length(), 0);
				    viewItemHolder.name.setText(ss);
				} else if (fileItem.cancelled) {
					SpannableString ss = new SpannableString(fileItem.displayName);
				    ForegroundColorSpan fcs = new ForegroundColorSpan(Color.WHITE);
				    ss.setSpan(fcs, 0, fileItem.displayName.length(), 0);
				    viewItemHolder.name.setText(ss);
				}
				break;
			default:
				viewItemHolder.icon.setImageDrawable(activity.thumbNail.mUnknownDrawable);
				viewItemHolder.size.setVisibility(View.INVISIBLE);
				viewItemHolder.info.setVisibility(View.INVISIBLE);
				break;
			}
			if(FileBrowserActivity.isScopedStorage) {
				updateNewMark(viewItemHolder.newMarkIv, fileItem);
			}
			// The loading flag, set by selectAll and deselectAll, shows the check mark and a
			// colored foreground only while multiSelectMode is on.
			if(activity.multiSelectMode && fileItem.loading) {
				viewItemHolder.selChk.setVisibility(View.VISIBLE);
				int defaultColor = ContextCompat.getColor(activity, R.color.file_selected_overlay);
				viewItemHolder.root.setForeground(new ColorDrawable(defaultColor));
			} else {
				viewItemHolder.selChk.setVisibility(View.GONE);
				viewItemHolder.root.setForeground(null);
			}
			// Only clickable icon layouts get the position tag, which onClick and onLongClick read
			// to confirm the tap is on row 0.
			if(viewItemHolder.iconLayout.isClickable()) {
				viewItemHolder.iconLayout.setTag(R.id.itemViewPosition, index);
			}
		}
		return view;
	}

	// Tapping the ".." icon cycles the listing depth through 0..3.
	@Override
	public void onClick(View v) {
		// Each tap raises depthLevel and wraps past 3, so 3 becomes 0. The read keeps the current
		// contents, and a toast shows the new level.
		if(v.getId()==R.id.iconLayout) {
			Object position = v.getTag(R.id.itemViewPosition);
			if(position!=null && position instanceof Integer && (Integer)position==0) {
				depthLevel++;
				if(depthLevel>3) depthLevel=0;
				startDepthRead(depthLevel, false);
				DeviceUtil.longPressVibrate(activity);
				ToastUtil.toastWithImage(activity, R.drawable.file_tree, String.valueOf(depthLevel), 0);
			}
		}
	}

	// Long-pressing the ".." icon resets the listing depth to 0.
	@Override
	public boolean onLongClick(View v) {
		// A long press acts only when depthLevel is above 0. The read starts 1000 ms later and
		// uses depthLevel as it is at that moment. Returning true consumes the long press, so
		// onClick does not also fire.
		if(v.getId()==R.id.iconLayout) {
			Object position = v.getTag(R.id.itemViewPosition);
			if(position!=null && position instanceof Integer && (Integer)position==0) {
				if(depthLevel>0) {
					depthLevel=0;
					DeviceUtil.longPressVibrate(activity);
					ToastUtil.toastWithImage(activity, R.drawable.file_tree, String.valueOf(depthLevel), 0);
					activity.listView.postDelayed(new Runnable() {
						@Override
						public void run() {
							startDepthRead(depthLevel, false);
						}
					}, 1000);
				}
			}
		}
		return true;
	}

	public void selectAll() {
		for (FileItem item : (ArrayList<FileItem>) items) {
			// Every row except the ".." folder row is selected; deselectAll clears all rows,
			// including "..".
			if(item.depth!=2 || !item.rawName.equals("..")) {
				item.loading = true;
			}
		}
		activity.updateCountDisplay();
	}

	public void scheduleDepthRefresh(int depthLevel, int selectionStart, int selectionEnd) {
		// This only acts when a list task exists and the level is above 0. It attaches a callback
		// to listTask that, unless the adapter is cancelled, stores the level in depthLevel and
		// starts a depth read that clears the contents.
		if (listTask != null && depthLevel>0) {
			 listTask.callback = new WeakReference(depthRefreshCallback = new Runnable() {
				@Override
				public void run() {
					if(!cancelled) startDepthRead(FolderListAdapter.this.depthLevel=depthLevel, true);
				}
			});
		}
	}
	public void deselectAll() {
		for (FileItem item : (ArrayList<FileItem>) items) {
			item.loading = false;
		}
		activity.updateCountDisplay();
	}
}
