/*
 * ActivityListFragment's expandable list: installed apps as groups (highlighted when the search
 * matched them), each group's exported activities as children once they are loaded.
 */
package org.test.flashtest.shortcutmake;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import appitems.ActivityItem;
import appitems.AppGroupItem;

/**
 * Group rows come from the list given to setGroupItems, and child rows from lists stored per group
 * position by setChildItems. A group whose activities have not been stored yet simply has no
 * children.
 */
public class ActivityListAdapter extends BaseExpandableListAdapter {
    private final Activity activity;
    /**
     * Read on every group redraw, so the caller can change it and then redraw. getGroupView passes
     * an int position, which is boxed to an Integer for the lookup.
     */
    private final Vector<Integer> matchedGroups;
    private ArrayList<AppGroupItem> groups = new ArrayList<AppGroupItem>();
    private final HashMap<Integer, List<ActivityItem>> children = new HashMap<Integer, List<ActivityItem>>();

    public ActivityListAdapter(Activity activity, Vector<Integer> matchedGroups) {
        this.activity = activity;
        this.matchedGroups = matchedGroups;
    }

    /**
     * Child lists are keyed by group position, so after a new group list a stored position could
     * point to a different app. Clearing them keeps a group from showing another app's activities.
     */
    public void setGroupItems(ArrayList<AppGroupItem> groups, HashMap<String, String> iconsByPackage) {
        this.groups = groups;
        children.clear();
        notifyDataSetChanged();
    }

    public void setChildItems(int group, List<ActivityItem> items) {
        // A second call for the same position replaces the earlier list.
        children.put(group, items);
        notifyDataSetChanged();
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        List<ActivityItem> items = children.get(groupPosition);
        // No stored list counts as zero children, not an error.
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        // An out-of-range position gives null instead of throwing.
        return groupPosition >= 0 && groupPosition < groups.size() ? groups.get(groupPosition) : null;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        List<ActivityItem> items = children.get(groupPosition);
        return items != null && childPosition >= 0 && childPosition < items.size() ? items.get(childPosition) : null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions, which is why hasStableIds returns false.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        AppGroupItem group = groups.get(groupPosition);
        return AppListAdapter.bindRow(activity, convertView, parent, group.getIcon(), group.getLabel(), group.getPackageName(), matchedGroups.contains(groupPosition));
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ActivityItem item = (ActivityItem) getChild(groupPosition, childPosition);
        View row = AppListAdapter.bindRow(activity, convertView, parent, item.getIcon(), item.getLabel(), item.getClassName(), false);
        // 48 pixels of padding on the start side (the right side in right-to-left layouts) indent
        // the children under their app.
        row.setPaddingRelative(48, 0, 0, 0);
        return row;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
