/*
 * Supplies list rows of activity entries, each with an icon and a label. When a filter text is
 * set, each label highlights the last place the filter occurs, and the list scrolls to the first
 * entry containing it. setFilter redraws at once, stops any running FilterTask and starts a new
 * one. That task searches on a background thread and, when it finishes, scrolls the shared
 * ListView to the match.
 */
package org.test.flashtest.browser.dialog;

import android.app.Activity;
import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.util.ActivityUtil;
import org.test.flashtest.util.CommonTask3;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ScreenUtil;
import org.test.flashtest.util.StringUtils;

public class PickActivityForIntentAdapter extends BaseAdapter {
    private final Context context;
    private LayoutInflater inflater;
    /**
     * Raw list whose elements are cast to ActivityItem.Entry wherever they are read.
     */
    private List items;
    private String filter;
    private ListView listView;
    /**
     * Most recent search; setFilter tells the previous one to stop before replacing it.
     */
    private FilterTask searchTask;

    public PickActivityForIntentAdapter(Context c, ListView listView, List activityItems) {
        this.context = c;
        this.listView = listView;
        this.items = activityItems;
        inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * notifyDataSetChanged runs first so highlights update right away. A filter that fails
     * StringUtils.isNotNull clears the highlighting without starting a search.
     */
    public void setFilter(String filter) {
        this.filter = filter;
        notifyDataSetChanged();
        if (searchTask != null) {
            searchTask.stopTask();
        }
        if (StringUtils.isNotNull(filter)) {
            searchTask = new FilterTask();
            searchTask.startTask(new String[]{filter});
        }
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int index) {
        if (items == null) {
            return null;
        }
        if (index < 0 || index >= items.size()) {
            return null;
        }
        return items.get(index);
    }

    @Override
    public long getItemId(int index) {
        return 0;
    }

    @Override
    public View getView(int index, View convertView, ViewGroup parent) {
        ViewGroup view;
        final ViewHolder holder;
        // Rows are recycled through the ViewHolder tag, so text and icon are both set on every
        // bind.
        if (convertView == null) {
            view = (ViewGroup) inflater.inflate(R.layout.pick_activities_list_item, parent, false);
            holder = new ViewHolder();
            holder.nameText = (TextView) view.findViewById(R.id.appNameTv);
            holder.iconView = (ImageView) view.findViewById(R.id.appIconIv);
            view.setTag(holder);
        } else {
            view = (ViewGroup) convertView;
            holder = (ViewHolder) view.getTag();
        }

        try {
            ActivityItem.Entry item = (ActivityItem.Entry) getItem(index);
            if (item != null) {
                if (StringUtils.isNotNull(filter)) {
                    String label = item.label;
                    if (StringUtils.isNotNull(label)) {
                        SpannableStringBuilder spb = new SpannableStringBuilder(label);
                        int filterLen = filter.length();
                        if (filterLen >= 0) {
                            // Finds the last occurrence of the lowercased filter in the lowercased
                            // label and colours that span. For example, label "Photo Editor" with
                            // filter "To" lowercases to "photo editor" and "to", the last index is
                            // 9, and the span covers 9 to 11.
                            int lastIndex = label.toLowerCase().lastIndexOf(filter.toLowerCase());
                            if (lastIndex >= 0) {
                                spb.setSpan(new BackgroundColorSpan(0xffeae646), lastIndex, lastIndex + filter.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                spb.setSpan(new ForegroundColorSpan(0xff606060), lastIndex, lastIndex + filter.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                holder.nameText.setText(spb);
                            } else {
                                holder.nameText.setText(item.label);
                            }
                        } else {
                            holder.nameText.setText(item.label);
                        }
                    } else {
                        holder.nameText.setText(item.label);
                    }
                } else {
                    holder.nameText.setText(item.label);
                }
                holder.iconView.setImageDrawable(item.icon);
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }
        return view;
    }

    class ViewHolder {
        TextView nameText;
        ImageView iconView;
    }

    /**
     * doInBackground runs searchIndex on a worker thread, and onPostExecute hands the result to
     * scrollToMatch; both check __isStop.
     */
    class FilterTask extends CommonTask3 {
        /**
         * Returns the index of the first entry whose lowercased label contains the lowercased
         * filter, or null on no match, stop or error. For example, filter "Ma" against "Files",
         * "Maps" returns 1.
         */
        protected Integer searchIndex(String... params) {
            try {
                if (params != null && params.length > 0) {
                    String filterStr = params[0];
                    if (StringUtils.isNotNull(filterStr)) {
                        filterStr = filterStr.toLowerCase();
                        for (int i = 0; i < items.size(); i++) {
                            if (__isStop()) {
                                return null;
                            }
                            ActivityItem.Entry item = (ActivityItem.Entry) items.get(i);
                            if (StringUtils.isNotNull(item.label) && item.label.toLowerCase().contains(filterStr)) {
                                return i;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                LogUtil.e(e);
            }
            return null;
        }

        /**
         * Scrolls so the match sits 10 dp below the top of the list. It is skipped when the task
         * is stopped, nothing matched or the hosting activity is destroyed, and mUserCancelled is
         * set afterwards in every case.
         */
        protected void scrollToMatch(Integer index) {
            super.onPostExecute(index);

            try {
                if (__isStop()) {
                    return;
                }
                if (index == null) {
                    return;
                }

                if (context instanceof Activity) {
                    if (ActivityUtil.isActivityDestroyed((Activity) context)) {
                        return;
                    }
                }

                listView.setSelectionFromTop(index, (int) ScreenUtil.convertDpToPixel(10));
            } catch (Exception e) {
                LogUtil.e(e);
            } finally {
                mUserCancelled.set(true);
            }
        }

        // ///////////////////////////////////////////////////////////////
        // / threading.
        // ///////////////////////////////////////////////////////////////
        @Override
        protected Object doInBackground(Object[] bparams) {
            return searchIndex((String[]) bparams);
        }

        @Override
        protected void onPostExecute(Object index) {
            scrollToMatch((Integer) index);
        }
    }
}
