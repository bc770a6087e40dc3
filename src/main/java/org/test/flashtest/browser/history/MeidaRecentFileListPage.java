/*
 * Shows the recent-file list on a history screen. attach looks up the list and empty views, builds
 * the image-loader display options and an ArrayAdapter over the shared items Vector, and starts a
 * ReadRecentFileListTask that receives this page. Row clicks open a still-existing regular file
 * through HistoryActivity, and long clicks open its item menu. Each row's icon comes from the
 * item's media type, which is worked out from the file extension on first display and stored on
 * the item. stop cancels the task and clears the loader's memory cache.
 */
package org.test.flashtest.browser.history;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import imaging.ImageLoaders;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import settings.AppSettings;
import model.RecentFileItem;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.browser.HistoryActivity;
import org.test.flashtest.browser.history.task.ReadRecentFileListTask;
import org.test.flashtest.util.FileThumbNail;
import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.LogUtil;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import imageloader.ImageLoader;

public class MeidaRecentFileListPage implements View.OnClickListener
{
    public HistoryActivity activity;

    private ListView listView;

    public DataAdapter adapter;
    /**
     * The adapter is backed by this same Vector, so changes to items show up once the adapter is
     * notified.
     */
    public Vector<RecentFileItem> items = new Vector<RecentFileItem>();

    private View emptyView;

    public SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm");

    /**
     * A single shared loader is used for image, audio, video and APK thumbnails. clearCache
     * empties its memory cache for the whole loader, not only for this page.
     */
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions imageOptions;
    private DisplayImageOptions videoOptions;
    private DisplayImageOptions audioOptions;

    private void initOptions() {
        // Guarded by imageOptions so a repeated attach keeps the options already built.
        // imageOptions caches in memory and on disk and resets the view before loading.
        if (imageOptions == null) {
            imageOptions = new DisplayImageOptions.Builder()
                    .cacheInMemory().cacheOnDisk(true).resetViewBeforeLoading(true)
                    .build();

            videoOptions = ImageLoaders.createVideoOptions();
            audioOptions = ImageLoaders.createAudioOptions();
        }
    }

    public void attach(HistoryActivity activity, View parentView) {
        this.activity = activity;

        listView = (ListView) parentView.findViewById(R.id.list);
        emptyView = parentView.findViewById(R.id.emptyView);

        // The options and adapter are created before the task is built, so adapter and listView
        // are already set when the task receives this page.
        initOptions();
        setupList();

        readTask = new ReadRecentFileListTask(this);
        readTask.startTask();
    }

    private void setupList() {
        adapter = new DataAdapter(activity, R.layout.search_list_row, items);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Opens the entry only when its path still exists as a regular file; otherwise the
                // click is ignored.
                if (position > -1) {
                    RecentFileItem item = adapter.getItem(position);
                    if (item != null) {
                        File fn = new File(item.path);
                        if (fn.exists() && fn.isFile()) {
                            activity.openFile(item, fn);
                        }
                    }
                }
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (position > -1) {
                    RecentFileItem item = adapter.getItem(position);
                    if (item != null) {
                        activity.showItemMenu(item, -1);
                    }
                }
                // Always returns true, so the long press is consumed and no normal click follows
                // it.
                return true;
            }
        });
    }

    private ReadRecentFileListTask readTask;

    public void stop() {
        if (readTask != null) {
            readTask.stopTask();
        }

        if (adapter != null) {
            adapter.clearCache();
        }
    }

    @Override
    public void onClick(View v) {
    }

    public class DataAdapter extends ArrayAdapter<RecentFileItem> {
        LayoutInflater inflater;
        private FileThumbNail thumbNail;
        /**
         * Set by updateEmptyView and consumed by the next getCount call, which then notifies
         * observers.
         */
        AtomicBoolean dirty = new AtomicBoolean(false);

        public DataAdapter(Activity activity, int resId, List<RecentFileItem> lists) {
            super(activity, resId, lists);
            inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            thumbNail = FileThumbNail.create(activity);
        }

        public void clearCache(){
            imageLoader.clearMemoryCache();
        }

        /**
         * Records the dirty state and switches the empty view from the underlying count alone,
         * without triggering the notification itself.
         */
        public void updateEmptyView(boolean state) {
            dirty.set(state);
            if (super.getCount() > 0) {
                emptyView.setVisibility(View.GONE);
            } else {
                emptyView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public int getCount() {
            // The flag is cleared before notifyDataSetChanged is called, so a getCount reached
            // again during that notification does not notify a second time.
            if (dirty.get()) {
                dirty.set(false);
                notifyDataSetChanged();
            }
            return super.getCount();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RowHolder holder;
            View row = convertView;
            // The layout is chosen only when a row is first inflated, so recycled rows keep
            // whichever layout they were created with.
            int fullNameMode = AppSettings.getInstance().fileInfoMode;
            if (row == null) {
                if (fullNameMode == 0) {
                    row = (RelativeLayout) inflater.inflate(R.layout.search_list_row,
                            parent, false);
                } else {
                    row = (RelativeLayout) inflater.inflate(R.layout.search_list_row_fullname,
                            parent, false);
                }

                holder = new RowHolder();
                holder.icon = (ImageView) row.findViewById(R.id.file_icon);
                holder.name = (TextView) row.findViewById(R.id.file_name);
                holder.path = (TextView) row.findViewById(R.id.file_path);
                holder.size = (TextView) row.findViewById(R.id.file_size);
                holder.selectCheck = (ImageView) row.findViewById(R.id.file_selchk);

                row.setTag(holder);
            } else {
                row = (RelativeLayout) convertView;
                holder = (RowHolder) row.getTag();
            }

            RecentFileItem item = null;
            try {
                // Positions past the current count leave item null, and the recycled row is
                // returned unchanged.
                if (position < super.getCount()) {
                    item = getItem(position);
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                LogUtil.e(e);
            }
            if (item != null) {
                item.position = position;
                // The position is stored both as the plain tag and under the loader's key, so the
                // loader can match its result to the row it was started for.
                holder.icon.setTag(position);
                holder.icon.setTag(R.id.thumbImageUniversalLoader, position);

                final int mediaType = item.mediaType;
                if (mediaType == 2) {
                    holder.icon.setImageDrawable(thumbNail.mFolderDrawable);
                } else {
                    int fileType = mediaType;
                    // -1 means the type has not been worked out yet. For "a.JPG" the dot is at
                    // index 1, so "jpg" and the lowercased full name are passed to the lookup. A
                    // name ending in a dot, or with no dot, gets type 0. The result is stored on
                    // the item so the lookup runs once.
                    if (fileType == -1) {
                        int index = item.name.lastIndexOf('.');
                        fileType = 0;
                        if (index >= 0 && index < item.name.length() - 1) {
                            String ext = item.name.toLowerCase();
                            fileType = FileUtil.getMediaTypeFromExtension(ext.substring(index + 1), ext);
                        }
                        item.mediaType = fileType;
                    }

                    // Types are grouped by their high nibble: 0x12 & 0xf0 gives 16, and that group
                    // shows a cached thumbnail or loads one.
                    if ((fileType & 0xf0) == 16) {
                        if (item.thumbRef != null && item.thumbRef.get() != null) {
                            holder.icon.setImageBitmap(item.thumbRef.get());
                        } else {
                            holder.icon.setImageDrawable(thumbNail.mImgFileDrawable);
							// Only the exact type 16 has a size limit: files over 1 MiB (1048576
							// bytes) keep the placeholder. Other types in the group always load.
							if (fileType != 16 || (item.file.length() <= 1 * 1024 * 1024)) {
                                Uri uri = Uri.fromFile(item.file);
                                imageLoader.displayImage(uri.toString(), holder.icon, imageOptions, position, null);
                            }
                        }
                    } else if ((fileType & 0xf0) == 48) {
                        holder.icon.setImageDrawable(thumbNail.mAudioFileDrawable);

                        Uri uri = Uri.fromFile(item.file);
                        imageLoader.displayAudioThumb(uri.toString(), holder.icon, audioOptions, position, null);
                    } else if ((fileType & 0xf0) == 64) {
                        holder.icon.setImageDrawable(thumbNail.mVideoFileDrawable);
                        if (videoOptions != null) {
                            Uri uri = Uri.fromFile(item.file);
                            imageLoader.displayVideoThumb(uri.toString(), holder.icon, videoOptions, position, null);
                        }
                    } else if (fileType == 35) {
                        // An icon already stored on the item is reused. Otherwise the loader
                        // builds it from the package at item.path through the PackageManager.
                        if (item.iconDrawable != null) {
                            holder.icon.setImageDrawable(item.iconDrawable);
                        } else {
                            holder.icon.setImageDrawable(thumbNail.mApkFileDrawable);

                            imageLoader.displayApkIcon(null, activity.getPackageManager(), item.path, holder.icon, imageOptions, position, null);
                        }
                    } else {
                        thumbNail.setImageDrawable(holder.icon, fileType);
					}
				}

                if (fullNameMode == 1) {
                    String name = item.name;
                    final int maxNameLength = AppSettings.getInstance().maxNameLength;
                    // Truncation applies only in mode 1 with a positive limit. With a limit of 10,
                    // "holiday_photos.zip" becomes "holiday_ph...".
                    if (maxNameLength > 0) {
                        if (name != null && name.length() > maxNameLength) {
                            name = name.substring(0, maxNameLength) + "...";
                        }
                    }
                    holder.name.setText(name);
				} else {
                    holder.name.setText(item.name);
				}
                holder.size.setText(item.sizeText);
                holder.path.setText(item.path);
                // Marks the path as selected, which a TextView needs before it will scroll long
                // text as a marquee.
                holder.path.setSelected(true);
                holder.selectCheck.setVisibility(View.GONE);
            }
            return row;
        }

    }

    /**
     * Caches the row's child views in the row tag, so recycled rows skip the findViewById lookups.
     */
    static class RowHolder {
        ImageView icon;
        TextView name;
        TextView path;
        TextView size;
        ImageView selectCheck;
    }
}
