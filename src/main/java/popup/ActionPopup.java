/*
 * A small popup list under a button (select all / deselect all and the like). Layouts come from
 * the caller: the popup layout holds a popupItems container, each row a popupItemText and,
 * optionally, a popupItemIcon. A tapped row reports its index to the callback.
 */
package popup;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import listener.FileCaptureCallback;

import org.dalvero.zipperplus7.R;

public class ActionPopup {
    private final Activity activity;
    private final int itemLayout;
    private final ViewGroup itemsView;
    private final PopupWindow popup;

    public ActionPopup(Activity activity, int popupLayout, int itemLayout) {
        this(activity, popupLayout, itemLayout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public ActionPopup(Activity activity, int popupLayout, int itemLayout, int height, int width) {
        this.activity = activity;
        this.itemLayout = itemLayout;
        View root = LayoutInflater.from(activity).inflate(popupLayout, null);
        itemsView = root.findViewById(R.id.popupItems);
        popup = new PopupWindow(root, width, height, true);
        popup.setOutsideTouchable(true);
    }

    /**
     * One row per title; iconRes, when given, holds a drawable id per row.
     */
    public void setItems(String[] titles, int[] iconRes, final FileCaptureCallback callback) {
        itemsView.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(activity);
        for (int i = 0; i < titles.length; i++) {
            View row = inflater.inflate(itemLayout, itemsView, false);
            ((TextView) row.findViewById(R.id.popupItemText)).setText(titles[i]);
            ImageView icon = row.findViewById(R.id.popupItemIcon);
            if (icon != null && iconRes != null) {
                icon.setImageResource(iconRes[i]);
            }
            final Integer index = i;
            row.setOnClickListener(v -> callback.onResult(index));
            itemsView.addView(row);
        }
    }

    public void showAt(View anchor) {
        popup.showAsDropDown(anchor);
    }

    public void dismiss() {
        popup.dismiss();
    }
}
