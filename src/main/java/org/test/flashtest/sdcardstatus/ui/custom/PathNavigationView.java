/*
 * Breadcrumb bar of a folder path: "/storage/emulated/0" shows as the segments "/", "storage",
 * "emulated" and "0" side by side in a horizontal scroller that keeps the last segment in view.
 * Tapping a segment reports the path up to and including it ("/storage/emulated/") and its index.
 */
package org.test.flashtest.sdcardstatus.ui.custom;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Every styling change rebuilds the bar, because text size, colour and padding are applied to a
 * segment view only when setText creates it.
 */
public class PathNavigationView extends HorizontalScrollView {

    public interface OnPathClickListener {
        void onSegmentSelected(String path, int index);
    }

    /**
     * The scroller's single child; it holds the leading segments from subclasses first, then the
     * path segments in order.
     */
    protected final LinearLayout segmentLayout;
    private OnPathClickListener pathClickListener;
    private boolean darkMode;
    private float textSize = 14f;
    /**
     * The last path shown, never null, so that style setters can rebuild it.
     */
    private String text = "";

    public PathNavigationView(Context context) {
        this(context, null);
    }

    public PathNavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        segmentLayout = new LinearLayout(context);
        segmentLayout.setOrientation(LinearLayout.HORIZONTAL);
        segmentLayout.setGravity(Gravity.CENTER_VERTICAL);
        // A WRAP_CONTENT width lets the row grow wider than the bar, which is what makes it
        // scroll.
        addView(segmentLayout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public void setOnPathClickListener(OnPathClickListener listener) {
        this.pathClickListener = listener;
    }

    /** Light text for dark backgrounds. */
    public void setDarkMode(boolean darkMode) {
        // The new colour reaches existing segments only by rebuilding them from the stored text.
        this.darkMode = darkMode;
        setText(text);
    }

    /** Segment text size in sp. */
    public void setTextSize(float textSize) {
        this.textSize = textSize;
        setText(text);
    }

    public String getText() {
        return text;
    }

    /** Shows the segments of an absolute path. */
    public void setText(String path) {
        // A null path becomes "", which splits to a single empty name and so leaves only the
        // leading segments.
        text = path == null ? "" : path;
        segmentLayout.removeAllViews();
        addLeadingSegments();
        // Empty names come from the leading slash and from doubled slashes, and the loop skips
        // them. "a/b" gets no "/" segment, but the paths it reports still begin with "/": "/a/"
        // and "/a/b/".
        String[] names = text.split("/");
        StringBuilder built = new StringBuilder("/");
        int index = 0;
        if (text.startsWith("/")) {
            // Indices count path segments only, so the root is 0 even when a drive button precedes
            // it.
            addSegment("/", "/", index++);
        }
        for (String name : names) {
            if (name.length() == 0) {
                continue;
            }
            built.append(name).append('/');
            addSegment(name, built.toString(), index++);
        }
        // Posted so the scroll runs after the new children are laid out and the full width is
        // known.
        post(new Runnable() {
            @Override
            public void run() {
                fullScroll(FOCUS_RIGHT);
            }
        });
    }

    /** Room for segments before the path, such as a drive button. */
    protected void addLeadingSegments() {
    }

    protected TextView addSegment(String label, final String path, final int index) {
        TextView tv = newSegmentView(label);
        tv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onSegmentClicked(path, index);
            }
        });
        segmentLayout.addView(tv);
        return tv;
    }

    protected TextView newSegmentView(String label) {
        TextView tv = new TextView(getContext());
        // The "› " separator goes only after an earlier view, and never before "/". With a drive
        // button, "/" stays bare and "storage" shows as "› storage".
        tv.setText(segmentLayout.getChildCount() > 0 && !"/".equals(label) ? "› " + label : label);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        tv.setTextColor(darkMode ? Color.WHITE : Color.DKGRAY);
        // 6 dp in pixels: density 2.0 gives 12 px.
        int pad = (int) (6 * getResources().getDisplayMetrics().density);
        tv.setPadding(pad, pad, pad, pad);
        return tv;
    }

    /**
     * Subclasses override this and call super, so both listeners hear of the tap.
     */
    protected void onSegmentClicked(String path, int index) {
        if (pathClickListener != null) {
            pathClickListener.onSegmentSelected(path, index);
        }
    }
}
