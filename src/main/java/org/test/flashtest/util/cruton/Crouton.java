/*
 * A short message shown over the top of an activity's content for a few seconds, then removed.
 * makeText builds a coloured text bar from a Style; make shows a given view. cancelAllCroutons
 * removes every crouton still on screen.
 */
package org.test.flashtest.util.cruton;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class Crouton {
    private static final List<Crouton> shown = new ArrayList<>();
    /**
     * A handler on the main looper, so the delayed hide always runs on the UI thread.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    private final Activity activity;
    private final View view;
    private final int durationMillis;
    /**
     * Holding one Runnable per crouton lets hide cancel exactly this crouton's pending delayed
     * call through removeCallbacks.
     */
    private final Runnable hideRunnable = this::hide;

    private Crouton(Activity activity, View view, int durationMillis) {
        this.activity = activity;
        this.view = view;
        this.durationMillis = durationMillis;
    }

    public static Crouton makeText(Activity activity, CharSequence text, Style style) {
        TextView tv = new TextView(activity);
        // Converts 10 dp to pixels; at a density of 2.0 this gives 20 px of padding on every side.
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, activity.getResources().getDisplayMetrics());
        tv.setPadding(pad, pad, pad, pad);
        tv.setGravity(Gravity.CENTER);
        tv.setText(text);
        tv.setTextColor(style.textColor);
        tv.setBackgroundColor(style.backgroundColor);
        return new Crouton(activity, tv, style.durationMillis);
    }

    public static Crouton make(Activity activity, View view) {
        // A given view has no Style, so it borrows the INFO duration of 3000 ms.
        return new Crouton(activity, view, Style.INFO.durationMillis);
    }

    public void show() {
        // A finishing activity, or a content root that is not a ViewGroup, shows nothing and posts
        // no hide.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        View content = activity.findViewById(android.R.id.content);
        if (!(content instanceof ViewGroup)) {
            return;
        }
        // Detaching first lets a view that is still attached elsewhere be shown again, since
        // addView rejects a view that already has a parent.
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        ViewGroup.LayoutParams lp;
        // Only FrameLayout params can carry Gravity.TOP to pin the bar to the top; other
        // containers get plain params with no gravity.
        if (content instanceof FrameLayout) {
            lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP);
        } else {
            lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        ((ViewGroup) content).addView(view, lp);
        shown.add(this);
        handler.postDelayed(hideRunnable, durationMillis);
    }

    private void hide() {
        // An early hide from cancelAllCroutons drops the pending timed call, so hide does not run
        // a second time later.
        handler.removeCallbacks(hideRunnable);
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        shown.remove(this);
    }

    public static void cancelAllCroutons() {
        // Iterates over a copy because each hide removes its crouton from shown.
        for (Crouton crouton : new ArrayList<>(shown)) {
            crouton.hide();
        }
    }
}
