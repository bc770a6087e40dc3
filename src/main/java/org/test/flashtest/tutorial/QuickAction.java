/*
 * A popup list of action items anchored under a view. Orientation 1 lays the rows out
 * vertically, 0 side by side. A tap reports (popup, row position, action id) to the listener and
 * closes the popup unless the row is sticky.
 */
package org.test.flashtest.tutorial;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import xi.QuickActionItem;

public class QuickAction {
	public interface ItemSelectListener {
		void onItemSelected(QuickAction source, int pos, int actionId);
	}

	public interface DismissListener {
		void onDismiss();
	}

	private final Context context;
	private final LinearLayout rows;
	private final PopupWindow popup;
	/**
	 * Both lists stay parallel: index pos of each holds the same row's item and icon view.
	 * addActionItem appends to both, and release clears both.
	 */
	private final List<QuickActionItem> items = new ArrayList<QuickActionItem>();
	private final List<ImageView> icons = new ArrayList<ImageView>();
	private ItemSelectListener itemSelectListener;
	private DismissListener dismissListener;

	public QuickAction(Context context, int orientation) {
		this.context = context;
		rows = new LinearLayout(context);
		// Any orientation other than 0, not only 1, gives vertical rows.
		rows.setOrientation(orientation == 0 ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
		ScrollView scroll = new ScrollView(context);
		scroll.addView(rows);
		// The rows sit in a ScrollView so a long list can scroll. The last argument makes the
		// popup focusable.
		popup = new PopupWindow(scroll, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		popup.setOutsideTouchable(true);
		// The dismiss listener field is read only when the popup closes, so a listener set after
		// construction still fires.
		popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				if (dismissListener != null) {
					dismissListener.onDismiss();
				}
			}
		});
	}

	public void addActionItem(final QuickActionItem item) {
		// pos is the list size before the append, for example 0 for the first item. The click
		// handler captures it, so the reported position stays right as long as rows are only
		// appended.
		final int pos = items.size();
		items.add(item);
		int pad = dp(8);
		LinearLayout row = new LinearLayout(context);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setPadding(pad, pad, pad * 2, pad);
		ImageView icon = new ImageView(context);
		icon.setImageDrawable(item.getIcon());
		row.addView(icon, new LinearLayout.LayoutParams(dp(32), dp(32)));
		TextView title = new TextView(context);
		title.setText(item.getTitle());
		title.setTextColor(Color.BLACK);
		title.setPadding(pad, 0, 0, 0);
		row.addView(title);
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (itemSelectListener != null) {
					itemSelectListener.onItemSelected(QuickAction.this, pos, item.getActionId());
				}
				if (!item.isSticky()) {
					popup.dismiss();
				}
			}
		});
		icons.add(icon);
		rows.addView(row);
		// This runs after icons.add, so icons.get(pos) already exists. It fixes the icon's
		// visibility as soon as the row is added.
		showSelection(pos);
	}

	public QuickActionItem getActionItem(int pos) {
		return items.get(pos);
	}

	public int getActionItemCount() {
		return items.size();
	}

	/** Marks row pos selected or not; a checked row shows its icon only while selected. */
	public void setSelected(int pos, boolean selected) {
		// A pos outside 0 to count-1 throws IndexOutOfBoundsException, as getActionItem does.
		items.get(pos).setSelected(selected);
		showSelection(pos);
	}

	private void showSelection(int pos) {
		QuickActionItem item = items.get(pos);
		// For example, a checked, unselected item with an icon gets INVISIBLE and keeps its 32dp
		// space. An unchecked item without an icon gets GONE and takes no space.
		boolean shown = item.getIcon() != null && (!item.isChecked() || item.isSelected());
		icons.get(pos).setVisibility(shown ? View.VISIBLE : (item.isChecked() ? View.INVISIBLE : View.GONE));
	}

	public void setOnActionItemClickListener(ItemSelectListener listener) {
		itemSelectListener = listener;
	}

	public void setOnDismissListener(DismissListener listener) {
		dismissListener = listener;
	}

	public void show(View anchor) {
		popup.showAsDropDown(anchor);
	}

	public void dismiss() {
		popup.dismiss();
	}

	/** Closes the popup and drops its rows and listeners. */
	public void release() {
		// The listeners are cleared before the dismiss, so closing through release reports no
		// onDismiss.
		itemSelectListener = null;
		dismissListener = null;
		popup.dismiss();
		items.clear();
		icons.clear();
		rows.removeAllViews();
	}

	private int dp(int value) {
		// Converts dp to pixels for this display and truncates the result. For example, 8dp at
		// density 2.0 gives 16 px.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics());
	}
}
