/*
 * Builds and shows the list of activities that can handle an intent, as rows in a RecyclerView.
 * The constructor copies the intent without its component and starts an asynchronous load. That
 * load takes the supplied ResolveInfo list or queries the package manager, drops entries the
 * caller may not use, keeps only the top-ranked matches and sorts them by name. It then adds extra
 * targets and groups entries with equal labels into TargetInfo items. The result callback replaces
 * items, refreshes the view and fires a one-shot loaded listener. Rows highlight the search text,
 * clicks record selectedPosition, and getIntentAt turns a chosen row back into an explicit launch
 * intent.
 */
package belviren;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import belviren.ResolverActivityEx.TargetInfo;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.util.ActivityUtil;
import org.test.flashtest.util.CommonTask3;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.async.RxAsyncTask;
import org.test.flashtest.viewer.LocalWebViewActivity;

public class ResolverListAdapter extends RecyclerView.Adapter {
    /**
     * Copy of the caller's intent with its component cleared, so the query finds every candidate
     * rather than one explicit target; also the template for launch intents when an item has no
     * intent of its own.
     */
    private final Intent baseIntent;
    /**
     * Optional list of pre-resolved matches; when null, loadTargets queries the package manager
     * instead. A supplied list is trimmed and sorted in place by the load.
     */
    private final List resolveInfos;
    private final Intent[] initialIntents;
    private final LayoutInflater inflater;
    final int callingUid;
    ResolverActivityEx activity;
    /**
     * Stays -1 until a click or long click lands on a valid item.
     */
    int selectedPosition = -1;
    private OnItemClickListener itemClickListener;
    private OnItemLongClickListener itemLongClickListener;
    /**
     * Null until the first load finishes, then the TargetInfo rows in display order; each load
     * replaces the whole list rather than editing it.
     */
    List items;
    private List filteredList;
    /**
     * Current search text, read by every bind to decide on highlighting.
     */
    String filterText;
    private SearchTask searchTask;
    /**
     * One-shot: both result paths clear it after calling it once.
     */
    private OnLoadedListener loadedListener;
    /**
     * The newest load; the background work polls its cancelled state at several points and returns
     * the items gathered so far.
     */
    private RxAsyncTask loadTask;

    public interface OnLoadedListener {
        void onLoaded(int itemCount);
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public interface OnItemLongClickListener {
        void onItemLongClick(View view, int position);
    }

    /**
     * Loading starts at once, so items is still null when the constructor returns and getItemCount
     * reports 0 until the result arrives.
     */
    public ResolverListAdapter(ResolverActivityEx activity, Intent intent,
                               Intent[] initialIntents, List resolveList, int callingUid, OnLoadedListener loaded) {
        this.activity = activity;
        this.baseIntent = new Intent(intent);
        this.baseIntent.setComponent(null);
        this.initialIntents = initialIntents;
        this.resolveInfos = resolveList;
        this.callingUid = callingUid;
        inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        loadTargets(loaded);
    }

    /**
     * Adds one TargetInfo per entry in rList[firstRIndex..lastRIndex], a run whose entries share
     * the label add_name. A run of one gets no subtitle. Longer runs turn on the subtitle and give
     * each entry its app label, or every entry its package name if any app label is null or
     * repeated. Example: two "Open" entries from apps "A" and "B" get subtitles A and B; if both
     * apps are labelled "A", both get package names.
     */
    private void appendTargets(List rList, int firstRIndex, int lastRIndex, ResolveInfo add, CharSequence add_name, List items) {
        int N = lastRIndex - firstRIndex + 1;
        if (N == 1) {
            items.add(new TargetInfo(add, add_name, null, null));
            return;
        }

        // Any run longer than one turns subtitles on for the whole list, since bind reads this
        // flag for every row.
        activity.showExtended = true;
        CharSequence lastLabel = add.activityInfo.applicationInfo.loadLabel(activity.packageManager);
        // A null label on the first app already forces package names for the whole run.
        boolean usePkg = lastLabel == null;
        if (!usePkg) {
            HashSet<CharSequence> duplicates =
                    new HashSet<>();
            duplicates.add(lastLabel);
            for (int i = firstRIndex + 1; i <= lastRIndex; i++) {
                ResolveInfo ri = (ResolveInfo) rList.get(i);
                lastLabel = ri.activityInfo.applicationInfo.loadLabel(activity.packageManager);
                if (lastLabel == null || duplicates.contains(lastLabel)) {
                    usePkg = true;
                    break;
                }
                duplicates.add(lastLabel);
            }
            duplicates.clear();
        }

        for (int i=firstRIndex; i<=lastRIndex; i++) {
            ResolveInfo ri = (ResolveInfo) rList.get(i);
            if (usePkg) {
                // Use the package name instead of the label.
                items.add(new TargetInfo(ri, add_name, (String) ri.activityInfo.packageName, null));
            } else {
                // Use the app label.
                items.add(new TargetInfo(ri, add_name, ri.activityInfo.applicationInfo.loadLabel(activity.packageManager), null));
            }
        }
    }

    /**
     * Runs the resolve pipeline off the main thread and publishes the result through the result
     * listener; the listener passed in is called once when the load ends, on success or error.
     */
    private void loadTargets(final OnLoadedListener listener) {
        this.loadedListener = listener;

        // A running load is cancelled before the new one starts, so only the newest task's result
        // should reach items.
        if (loadTask != null) {
            loadTask.cancel();
            loadTask = null;
        }

        final RxAsyncTask[] self = new RxAsyncTask[1];
        loadTask = new RxAsyncTask<>(() -> {
            List items = new ArrayList();
            if (self[0] != null && self[0].isCancelled()) {
                return items;
            }
            List rList = resolveInfos;
            // MATCH_DEFAULT_ONLY limits results to activities that accept CATEGORY_DEFAULT;
            // GET_RESOLVED_FILTER also returns each match's IntentFilter when the activity asks
            // for it.
            if (rList == null) {
                rList = activity.packageManager.queryIntentActivities(baseIntent,
                        PackageManager.MATCH_DEFAULT_ONLY
                                | (activity.needsResolvedFilter ? PackageManager.GET_RESOLVED_FILTER : 0));
                // Filter out any activities that the calling uid does not
                // have permission for, and this app's own activities.
                if (rList != null) {
                    // Walking backwards keeps the indexes of entries not yet visited valid while
                    // entries are removed.
                    for (int i = rList.size() - 1; i >= 0; --i) {
                        if (self[0] != null && self[0].isCancelled()) {
                            return items;
                        }
                        android.content.pm.ActivityInfo ai = ((ResolveInfo) rList
                                .get(i)).activityInfo;
                        int granted = activity.checkComponentPermission(ai.permission, callingUid,
                                ai.applicationInfo.uid, ai.exported);
                        if (granted != PackageManager.PERMISSION_GRANTED) {
                            rList.remove(i);
                        }

                        else if (activity.getPackageName().equals(ai.packageName)) {
                            rList.remove(i);
                        }
                    }
                }

            }
            if (rList != null) {
                int N = rList.size();
                if ((N > 0)) {
                    if (self[0] != null && self[0].isCancelled()) {
                        return items;
                    }

                    // Keep only the leading matches that have the same
                    // priority and default flag as the first one.
                    ResolveInfo r0 = (ResolveInfo) rList.get(0);
                    // At the first entry whose priority or default flag differs from the first
                    // one, everything from there to the end is removed and N shrinks to match,
                    // which also ends the loop. Example: priorities [5, 5, 0, 0] leave two entries
                    // and N = 2.
                    for (int i = 1; i < N; i++) {
                        ResolveInfo ri = (ResolveInfo) rList.get(i);
                        if (r0.priority != ri.priority
                                || r0.isDefault != ri.isDefault) {
                            while (i < N) {
                                rList.remove(i);
                                N--;
                            }
                        }
                    }
                    if (N > 1) {
                        ResolveInfo.DisplayNameComparator rComparator =
                                new ResolveInfo.DisplayNameComparator(
                                        activity.packageManager);
                        Collections.sort(rList, rComparator);
                    }

                    // Initial intents go into items ahead of the resolved activities, and only
                    // when at least one activity resolved. Null intents and intents with no
                    // matching activity are skipped. A LabeledIntent supplies its own label and
                    // icon, and the intent is kept as origIntent so getIntentAt launches it as
                    // given.
                    if (initialIntents != null) {
                        for (Intent ii : initialIntents) {
                            if (self[0] != null && self[0].isCancelled()) {
                                return items;
                            }

                            if (ii == null) {
                                continue;
                            }
                            ActivityInfo ai = ii.resolveActivityInfo(
                                    activity.getPackageManager(), 0);
                            if (ai == null) {
                                LogUtil.w("ResolverActivity",
                                        "No activity found for " + ii);
                                continue;
                            }
                            ResolveInfo ri = new ResolveInfo();
                            ri.activityInfo = ai;
                            if (ii instanceof LabeledIntent) {
                                LabeledIntent li = (LabeledIntent) ii;
                                ri.resolvePackageName = li.getSourcePackage();
                                ri.labelRes = li.getLabelResource();
                                ri.nonLocalizedLabel = li.getNonLocalizedLabel();
                                ri.icon = li.getIconResource();
                            }
                            items.add(new TargetInfo(ri, ri.loadLabel(activity.getPackageManager()), null, ii));
                        }
                    }

                    // The HTML viewer is offered when the lowercased last path segment ends in
                    // .html or .htm, or the type is text/html; for example "Page.HTM" becomes
                    // "page.htm" and matches.
                    String ext = "";
                    if (baseIntent != null && baseIntent.getData() != null && baseIntent.getData().getLastPathSegment() != null) {
                        ext = baseIntent.getData().getLastPathSegment().toLowerCase();
                    }
                    if (ext.endsWith(".html") || ext.endsWith(".htm") || (baseIntent != null && "text/html".equals(baseIntent.getType()))) {
                        ResolveInfo ri = new ResolveInfo();
                        ComponentName componentName = new ComponentName(activity, LocalWebViewActivity.class);
                        // If the viewer's activity can't be looked up, the error is logged and the
                        // viewer is simply not added.
                        try {
                            // Carries the original data and type; stored as origIntent so
                            // selecting this row opens the in-app viewer.
                            Intent webviewIntent = new Intent(activity, LocalWebViewActivity.class);
                            webviewIntent.setAction(Intent.ACTION_VIEW);
                            webviewIntent.setDataAndType(baseIntent.getData(), baseIntent.getType());
                            android.content.pm.ActivityInfo ai = activity.getPackageManager().getActivityInfo(componentName, 0);
                            ri.activityInfo = ai;
                            ri.resolvePackageName = ai.packageName;
                            ri.labelRes = ai.labelRes;
                            ri.nonLocalizedLabel = ai.nonLocalizedLabel;
                            ri.icon = ai.getIconResource();
                            items.add(new TargetInfo(ri, ri.loadLabel(activity.getPackageManager()), null, webviewIntent));
                        } catch (Exception e) {
                            LogUtil.e(e);
                        }
                    }

                    // Group consecutive entries with the same label and append each group
                    ResolveInfo ri = (ResolveInfo) rList.get(0);
                    CharSequence add_name = ri.loadLabel(activity.packageManager);
                    // Cleared before grouping so only runs from this load can turn subtitles back
                    // on.
                    activity.showExtended = false;
                    int start = 0;
                    CharSequence name;
                    for (int i = 1; i < N; i++) {
                        if (self[0] != null && self[0].isCancelled()) {
                            return items;
                        }

                        CharSequence display_name;
                        // An empty label switches the comparison to the package name while the row
                        // still shows the app label.
                        if (TextUtils.isEmpty(add_name)) {
                            // No label: compare by package name, display the app label
                            add_name = ri.activityInfo.packageName;
                            display_name = ri.activityInfo.applicationInfo.loadLabel(activity.packageManager);
                        } else {
                            display_name = add_name;
                        }
                        ResolveInfo next = (ResolveInfo) rList.get(i);
                        name = next.loadLabel(activity.packageManager);
                        // A null label falls back to the package name, so the equals call below
                        // always has a value.
                        if (name == null) {
                            name = next.activityInfo.packageName;
                        }
                        if (!name.equals(add_name)) {
                            appendTargets(rList, start, i - 1, ri, display_name, items);
                            ri = next;
                            start = i;
                            add_name = name;
                        }
                    }
                    // The last run is always flushed here; with a single entry the loop never runs
                    // and this call adds it alone.
                    appendTargets(rList, start, N - 1, ri, add_name, items);
                }
            }
            // Keeps the trimmed and sorted resolve list from this load.
            filteredList = rList;
            return items;
        }, new RxAsyncTask.OnResultListener<List>() {
            @Override
            public void onResult(List result) {
                // Replaces the whole list on the result callback, then refreshes every row before
                // reporting the count.
                items = result;
                notifyDataSetChanged();
                if (loadedListener != null) {
                    loadedListener.onLoaded(items.size());
                    loadedListener = null;
                }
            }

            @Override
            public void onError(Throwable th) {
                LogUtil.e(th);
                items = new ArrayList();
                notifyDataSetChanged();
                if (loadedListener != null) {
                    loadedListener.onLoaded(0);
                    loadedListener = null;
                }
            }
        });
        self[0] = loadTask;
        loadTask.execute();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        this.itemLongClickListener = listener;
    }

    @Override
    public int getItemCount() {
        // Reports 0 until the first load has published a list.
        if (items != null) {
            return items.size();
        }
        return 0;
    }

    /**
     * The text is stored and all rows rebound at once so highlights follow each keystroke. Any
     * running search is stopped, and a new one starts only when StringUtils.isNotNull accepts the
     * text.
     */
    public void filter(String filterText) {
        this.filterText = filterText;
        notifyDataSetChanged();
        if (searchTask != null) {
            searchTask.stopTask();
        }
        if (StringUtils.isNotNull(filterText)) {
            searchTask = new SearchTask();
            searchTask.startTask(new String[]{filterText});
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ResolveViewHolder resolveViewHolder = (ResolveViewHolder) holder;
        bindViewHolder(resolveViewHolder, position);
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * Out-of-range positions, including -1 from getAdapterPosition, give null, which the click
     * handlers use to ignore a row that is no longer bound.
     */
    public TargetInfo getItem(int position) {
        if (position >= 0 && position < items.size()) {
            return (TargetInfo) items.get(position);
        }
        return null;
    }

    /**
     * Holds one row's title, subtitle and icon views and forwards clicks and long clicks to the
     * adapter's listeners.
     */
    class ResolveViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        TextView titleView;
        TextView subtitleView;
        ImageView iconView;

        public ResolveViewHolder(@NonNull View itemView) {
            super(itemView);
            this.titleView = (TextView) itemView.findViewById(android.R.id.text1);
            this.subtitleView = (TextView) itemView.findViewById(android.R.id.text2);
            this.iconView = (ImageView) itemView.findViewById(androidx.loader.R.id.icon);

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        /**
         * When filter text is set, the last place it occurs in the lowercased title is drawn with
         * a yellow background and gray text; with no match the plain label is shown. Example:
         * title "Text Editor" with "t" finds index 8 in "text editor" and highlights 8 to 9.
         */
        public void bind(int position, TargetInfo item) {
            if (StringUtils.isNotNull(filterText)) {
                String title = item.displayLabel.toString();
                if (StringUtils.isNotNull(title)) {
                    Spannable span = new SpannableStringBuilder(title);
                    boolean matched = false;
                    if (filterText.length() >= 0) {
                        int findIdx = title.toLowerCase().lastIndexOf(filterText.toLowerCase());
                        if (findIdx >= 0) {
                            matched = true;
                            span.setSpan(new BackgroundColorSpan(0xFFEAE646), findIdx, findIdx + filterText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            span.setSpan(new ForegroundColorSpan(0xFF606060), findIdx, findIdx + filterText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            titleView.setText(span);
                        }
                    }
                    if (!matched) {
                        titleView.setText(item.displayLabel);
                    }
                } else {
                    titleView.setText(item.displayLabel);
                }
            } else {
                titleView.setText(item.displayLabel);
            }

            // The subtitle shows only when subtitles are on and this item has non-empty extended
            // info; otherwise it is GONE and takes no space.
            if (activity.showExtended) {
                if (item.extendedInfo != null && StringUtils.isNotNull(item.extendedInfo.toString())) {
                    subtitleView.setVisibility(View.VISIBLE);
                    subtitleView.setText(item.extendedInfo);
                } else {
                    subtitleView.setVisibility(View.GONE);
                }
            } else {
                subtitleView.setVisibility(View.GONE);
            }
            // The icon is loaded once and cached on the TargetInfo, so later binds of the same
            // item reuse it.
            if (item.displayIcon == null) {
                item.displayIcon = activity.loadIconForResolveInfo(item.resolveInfo);
            }
            iconView.setImageDrawable(item.displayIcon);

        }

        @Override
        public void onClick(View v) {
            // The position is read at click time, not at bind time, so it follows later changes to
            // the adapter.
            int position = getAdapterPosition();
            TargetInfo targetInfo = getItem(position);
            if (targetInfo != null) {
                selectedPosition = position;
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(v, getAdapterPosition());
                }
            }
        }

        @Override
        public boolean onLongClick(View v) {
            int position = getAdapterPosition();
            TargetInfo targetInfo = getItem(position);
            if (targetInfo != null) {
                selectedPosition = position;
                if (itemLongClickListener != null) {
                    itemLongClickListener.onItemLongClick(v, getAdapterPosition());
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Every row uses the same layout; viewType is not consulted.
     */
    @Override
    public ResolveViewHolder onCreateViewHolder(
            @NonNull ViewGroup parent, int viewType) {
        ResolveViewHolder resolveViewHolder;
        View resolverView = inflater.inflate(
                R.layout.resolve_activity_resolver_list_item, parent, false);
        resolveViewHolder = new ResolveViewHolder(resolverView);
        return resolveViewHolder;
    }

    /**
     * Positions outside items are ignored, and the row keeps whatever it showed before.
     */
    public void bindViewHolder(ResolveViewHolder holder, int position) {
        if (position >= 0 && position < items.size()) {
            TargetInfo targetInfo = (TargetInfo) items.get(position);
            holder.bind(position, targetInfo);
        }
    }

    /**
     * Null before the first load; otherwise the position must lie inside items.
     */
    public ResolveInfo getResolveInfo(int position) {
        if (items == null) return null;
        TargetInfo targetInfo = (TargetInfo) items.get(position);
        return targetInfo.resolveInfo;
    }

    /**
     * Runs the load again. If the new list is empty, the listener closes the activity, since
     * nothing remains to choose.
     */
    public void reload() {
        getItemCount();
        loadTargets(itemCount -> {
            if (items != null && items.size() == 0) {
                activity.finish();
            }
        });
    }

    /**
     * Builds a new intent from the item's own intent, when it has one, or from baseIntent, so the
     * stored intents are never changed. FLAG_ACTIVITY_FORWARD_RESULT passes any result on to this
     * activity's caller. The component is set from the resolved activity, which makes the intent
     * explicit.
     */
    public Intent getIntentAt(int index) {
        if (items == null) {
            return null;
        }
        TargetInfo info = (TargetInfo) items.get(index);
        Intent intent = new Intent(info.origIntent != null ? info.origIntent : baseIntent);
        intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT |
                Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
        intent.setComponent(new ComponentName(info.resolveInfo.activityInfo.applicationInfo.packageName,
                info.resolveInfo.activityInfo.name));

        return intent;
    }

    /**
     * Finds the first row whose label contains the search text, working in the background, and
     * then scrolls the grid to it.
     */
    class SearchTask extends CommonTask3 {

        /**
         * Compares lowercased text, so "EDIT" matches "Text Editor". It returns that row's index,
         * or null for empty input, a stop request, no match or an exception.
         */
        protected Integer searchPosition(String... params) {
            String filterText;
            try {
                if (params == null || params.length <= 0 || !StringUtils.isNotNull(params[0])) {
                    return null;
                }
                filterText = params[0].toLowerCase();
                for (int i = 0; i < items.size(); i++) {
                    if (__isStop()) {
                        return null;
                    }

                    TargetInfo item = (TargetInfo) items.get(i);
                    String subject = item.displayLabel.toString();
                    if (StringUtils.isNotNull(subject)
                            && subject.toLowerCase().contains(filterText)) {
                        return i;
                    }
                }
            } catch (Exception e) {
                LogUtil.e(e);
            }

            return null;
        }

        /**
         * The match is scrolled to the top of the grid, offset 0, only for a GridLayoutManager and
         * only while the activity is alive and the task was not stopped.
         */
        protected void scrollToResult(Integer searchPosition) {
            super.onPostExecute(searchPosition);
            try {
                if (__isStop()) {
                    return;
                }

                if (searchPosition != null) {
                    if (!ActivityUtil.isAlive(activity)) {
                        return;
                    }

                    RecyclerView.LayoutManager layoutManager = activity.recyclerView.getLayoutManager();
                    if (layoutManager instanceof GridLayoutManager) {
                        ((GridLayoutManager) layoutManager).scrollToPositionWithOffset(searchPosition, 0);
                    }
                }
            } finally {
                // Runs in finally, so it happens on every exit path, including the early returns.
                mUserCancelled.set(true);
            }
        }

        @Override
        protected Object doInBackground(Object[] arrays) {
            // The parameters are the String array passed to startTask by filter.
            return searchPosition((String[]) arrays);
        }

        @Override
        protected void onPostExecute(Object param) {
            // Hands the background result to scrollToResult.
            scrollToResult((Integer) param);
        }
    }

}
