/*
 * A first-run hint: a popup with the tutorial's text and an OK button, shown under an anchor view
 * (or over the middle of the window when the anchor is the window's root). Each tutorial id is
 * shown until the user has seen it once; that is remembered in the preferences.
 */
package xi;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.dalvero.zipperplus7.R;

import prefs.PrefUtil;

public class TutorialHelper {
    private static final String SEEN_KEY = "pref_tutorial_seen_";

    private final PopupWindow popup;
    private CompletionListener completionListener;
    private PopupWindow.OnDismissListener dismissListener;

    public TutorialHelper(final Activity activity, final int id) {
        View view = LayoutInflater.from(activity).inflate(R.layout.tutorial_popup, null);
        ((TextView) view.findViewById(R.id.tutorialText)).setText(textOf(id));
        popup = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setOnDismissListener(() -> {
            PrefUtil.putBoolean(activity, SEEN_KEY + id, true);
            if (dismissListener != null) {
                dismissListener.onDismiss();
            }
        });
        view.findViewById(R.id.tutorialOkBtn).setOnClickListener(v -> {
            dismiss();
            if (completionListener != null) {
                completionListener.onComplete();
            }
        });
    }

    private static int textOf(int id) {
        switch (id) {
            case 1:
                return R.string.tutorial_start_page;
            case 2:
                return R.string.tutorial_storage_path;
            case 7:
                return R.string.tutorial_file_browser;
            default:
                return R.string.tutorial_storage_status;
        }
    }

    /** True while the tutorial has not been seen yet. */
    public static boolean isSupported(Context context, int id) {
        return !PrefUtil.getBoolean(context, SEEN_KEY + id, false);
    }

    public void show(View anchor) {
        if (anchor == anchor.getRootView()) {
            popup.showAtLocation(anchor, Gravity.CENTER, 0, 0);
        } else {
            popup.showAsDropDown(anchor);
        }
    }

    public boolean isShowing() {
        return popup.isShowing();
    }

    public void dismiss() {
        popup.dismiss();
    }

    /** Drops the listeners and closes the popup. */
    public void release() {
        completionListener = null;
        dismissListener = null;
        dismiss();
    }

    public void setOnCompleteListener(CompletionListener listener) {
        completionListener = listener;
    }

    public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
        dismissListener = listener;
    }
}
