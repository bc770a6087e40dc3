/*
 * Lists the files under a root path for an Android list, reading the tree in the background a
 * batch at a time as the user scrolls. collectFiles walks the tree depth-first with pendingPaths
 * as a stack, emitting a directory header entry (null size) whenever the parent folder changes,
 * then one file entry with its formatted size, while adding to totalSize. getView starts a
 * LoadTask when a shown position nears the end of the loaded entries. onPostExecute appends each
 * batch, chains another while maxRequested still needs rows, and on an empty batch fixes the count
 * and shows the file count and total size.
 */
package com.daldalor.delete;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.daldalor.util.SizeFormatter;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Set;
import java.util.TreeSet;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.util.CommonTask;

public class FileInfoAdapter extends BaseAdapter {
	private int maxRequested;
	private Context context;
	private int count;
	private LayoutInflater inflater;
	private ArrayList<Entry> entries = new ArrayList<Entry>();
	private boolean allLoaded = false;
	private long totalSize;
	private String rootPath;
	private String rootDir;
	private ArrayList<String> pendingPaths = new ArrayList<String>();
	private String lastDir = "";
	private TextView summaryView;
	/**
	 * Returned by getEntry for positions past the loaded entries; its non-null size makes it
	 * render as a file row.
	 */
	Entry placeholderEntry = new Entry("", ".             .             .             .             .");

	public FileInfoAdapter(Context context,
			String rootPath, int count, TextView summaryView) {
		this.context = context;
		this.count = count;
		this.rootPath = rootPath;
		this.summaryView = summaryView;
	}

	/**
	 * Pops paths until one is a regular file, adds its entry and returns true; returns false once
	 * the stack is empty. A directory pushes its subdirectories and then its files, each in
	 * reverse name order, so popping from the end yields its files in ascending order before its
	 * subdirectories: children b.txt, a.txt, sub push sub, b.txt, a.txt, and a.txt is popped
	 * first.
	 */
	private boolean collectFiles(ArrayList<Entry> output) {
		if (rootDir == null) {
			initRoot();
		}
		while (true) {
			if (pendingPaths.isEmpty()) return false;
			String path = pendingPaths.remove(pendingPaths.size()-1);
			// Paths are relative to rootDir and start with the root's own name: rootPath /sdcard/x
			// gives rootDir /sdcard, so x/a.txt gets header "x" and name "a.txt".
			File file = new File(rootDir + "/" + path);
			if (file.isFile()) {
				int delim = path.lastIndexOf("/");
				if (delim != -1) {
					String dir = path.substring(0, delim);
					path = path.substring(delim+1);
					if (!dir.equals(lastDir)) {
						output.add(new Entry(null, dir));
						lastDir = dir;
					}
				}
				else
				{
					// root
					if (!"".equals(lastDir)) {
						output.add(new Entry(null, ""));
						lastDir = "";
					}
				}
				long size = file.length();
				totalSize += size;
				output.add(new Entry(SizeFormatter.formatSize(size), path));
				return true;
			} else {
				File[] list = file.listFiles();
				Set<String> dirs = new TreeSet<String>(reverseNameComparator);
				Set<String> files = new TreeSet<String>(reverseNameComparator);
				// listFiles gives null for a path it cannot list, and that path is then dropped.
				if (list == null) continue;
				for(File child : list) {
					String name = child.getName();
					if (child.isFile()) {
						files.add(path + "/" + name);
					} else {
						dirs.add(path + "/" + name);
					}
				}
				for(String add : dirs) pendingPaths.add(add);
				for(String add : files) pendingPaths.add(add);
			}
		}
	}

	private void initRoot() {
		rootDir = new File(rootPath)
			.getParent();
		String base = new File(rootPath)
			.getName();
		pendingPaths.add(base);
	}
	
	Comparator<String> reverseNameComparator = new Comparator<String>() {

		public int compare(String lhs, String rhs) {
			// A case-sensitive tie-break keeps names differing only in case as separate TreeSet
			// members instead of merging them.
			int c = rhs.compareToIgnoreCase(lhs);
			return c != 0 ? c : rhs.compareTo(lhs);
		}
	};
	public boolean loading = false; 
	
	public static void showSummary(Context context, TextView summaryView,
			int count, String spaceString) {
		summaryView.setText(context.getString(R.string.delete_summary, count, spaceString));
	}

	public int getCount() {
		// Until loading finishes, one extra row shows the placeholder; a larger caller-supplied
		// count also pads with placeholders until onPostExecute resets count.
		return Math.max(count, entries.size()+(allLoaded ? 0 : 1));
	}
	
	public Object getItem(int position) {
		return getEntry(position);
	}
	
	public long getItemId(int position) {
		return position;
	}

	public boolean areAllItemsEnabled() {
		return false;
	}

	public boolean isEnabled(int position) {
		return false;
	}
	

	public int getViewTypeCount() {
		return 2;
	}
	
	public int getItemViewType(int position) {
		Entry entry = getEntry(position); 
		// Type 1 is a directory header and type 0 a file or placeholder, matching the two layouts
		// getView inflates.
		if (entry.size == null) {
			return 1;
		} else {
			return 0;
		}
	}
	
	public boolean hasStableIds() {
		return true;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		
		if (!allLoaded) {
			if (loading) {
				if (position > maxRequested) {
					maxRequested = position;
				}
			}
			else
			{
				// Loads when the position is within 200 rows of the loaded end, e.g. 150 entries
				// and position 0 gives 50 > 0; while a task runs only the highest position is kept
				// in maxRequested.
				if (position + 200 - entries.size() > 0) {
					loading = true;
					new LoadTask(position).startTask(20);
				}
			}
		}
		Entry entry = getEntry(position);
		FileViewHolder fileView = null;
		DirViewHolder dirView = null;
		
		LayoutInflater inflater = this.inflater;
		if (inflater == null) {
			inflater = (LayoutInflater) parent.getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.inflater = inflater;
		}
		if (entry.size == null) { //Directory
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.disk_usage_list_dir_item, null);
				dirView = new DirViewHolder();
				dirView.nameView = (TextView) convertView
						.findViewById(R.id.name);
				convertView.setTag(dirView);
			} else {
				Object tag = convertView.getTag();
				if (tag instanceof DirViewHolder) {
					dirView = (DirViewHolder) tag;
				}
			}
			if (dirView != null) {
				dirView.nameView.setText(entry.name);
			}
		} else {
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.disk_usage_list_file_item, null);
				fileView = new FileViewHolder();
				fileView.nameView = (TextView) convertView
						.findViewById(R.id.name);
				fileView.sizeView = (TextView) convertView
						.findViewById(R.id.size);
				convertView.setTag(fileView);
			} else {
				Object tag = convertView.getTag();
				if (tag instanceof FileViewHolder) {
					fileView = (FileViewHolder) tag;
				}
			}
			if (fileView != null) {
				fileView.nameView.setText(entry.name);
				fileView.sizeView.setText(entry.size);
				fileView.nameView.setSelected(true);
			}
		}
		return convertView;
	}
	
	Entry getEntry(int position) {
		if (position >= entries.size()) return placeholderEntry;
		return entries.get(position);
	}
	
	class DirViewHolder {
		TextView nameView;
	}
	
	class FileViewHolder {
		TextView nameView;
		TextView sizeView;
	}
	
	class Entry {
		Entry(String size, String name) {
			this.size = size;
			this.name = name;
		}
		String name;
		String size;
	}
	
	class LoadTask extends CommonTask<Integer, Void, ArrayList<Entry>> {

		public LoadTask(int position) {
		}

		@Override
		protected ArrayList<Entry> doInBackground(Integer... params) {
			// Each collectFiles call adds one file entry and possibly a header, so output can
			// exceed toLoad.
			int toLoad = params[0].intValue();
			ArrayList<Entry> output = new ArrayList<Entry>();
			for (int i = 0; i < toLoad; i++)
				if (!collectFiles(output)) return output;
			return output;
		}

		@Override
		protected void onPostExecute(ArrayList<Entry> loaded) {
			loading = false;
			// An empty batch means the stack is exhausted; count is pinned to entries.size() to
			// drop the placeholder row, and headers are excluded from the file count.
			if (loaded.size() == 0) {
				allLoaded = true;
				count = entries.size();
				notifyDataSetChanged();
				int fileCount = 0;
				for (Entry e : entries) {
					if (e.size != null) fileCount++;
				}
				showSummary(context, summaryView, fileCount, SizeFormatter.formatSize(totalSize));
			} else {
				entries.addAll(loaded);
				notifyDataSetChanged();
				// Chains another batch while the furthest position requested during this task is
				// still within 200 rows of the end.
				if (maxRequested + 200 - entries.size() > 0) {
					loading = true;
					new LoadTask(maxRequested).startTask(20);
				}
			}
		}	
	}
}
