/*
 * Fills a start page's recentRv RecyclerView with one text row per folder from a snapshot of
 * AppSettings.historyFolders. Tapping a row asks StartPageActivity to open that folder's absolute
 * path.
 */
package startpage;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import settings.AppSettings;

import org.dalvero.zipperplus7.R;
import org.dalvero.zipperplus7.StartPageActivity;

/**
 * The recent folders part of a start page layout that holds a recentRv list: one row a folder of
 * AppSettings.historyFolders; a tap opens it in the browser. It never takes the back key.
 */
public class RecentPage {
	private final StartPageActivity activity;

	public RecentPage(StartPageActivity activity) {
		this.activity = activity;
	}

	public void bind(View page) {
		RecyclerView list = (RecyclerView) page.findViewById(R.id.recentRv);
		// The list is copied at bind time, so later changes to the history appear only after bind
		// is called again.
		final List<File> folders = new ArrayList<File>(AppSettings.historyFolders);
		list.setLayoutManager(new LinearLayoutManager(activity));
		list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
				View row = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
				// RecyclerView.ViewHolder is abstract, hence the empty anonymous subclass.
				return new RecyclerView.ViewHolder(row) {
				};
			}

			@Override
			public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
				// Declared final so the click listener below can capture this row's folder.
				final File folder = folders.get(position);
				((TextView) holder.itemView.findViewById(android.R.id.text1)).setText(folder.getName());
				holder.itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						activity.openFolder(folder.getAbsolutePath());
					}
				});
			}

			@Override
			public int getItemCount() {
				return folders.size();
			}
		});
	}

	public boolean handleBack() {
		// Returning false leaves the back key to the rest of the start page.
		return false;
	}
}
