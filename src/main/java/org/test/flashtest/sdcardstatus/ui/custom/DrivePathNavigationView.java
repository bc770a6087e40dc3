/*
 * Path bar of a file pane: a drive button ("⌂", the storage the pane is on) before the breadcrumb
 * segments. The drive button reports onHomeSelected, a segment onSegmentSelected; the pane marks
 * itself active with a coloured border behind the bar.
 */
package org.test.flashtest.sdcardstatus.ui.custom;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class DrivePathNavigationView extends PathNavigationView {

    public interface OnDriveListClickListener {
        void onSegmentSelected(String path, int index);

        void onHomeSelected();
    }

    private OnDriveListClickListener driveListener;

    public DrivePathNavigationView(Context context) {
        super(context);
    }

    public DrivePathNavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnDriveListClickListener(OnDriveListClickListener listener) {
        this.driveListener = listener;
    }

    @Override
    protected void addLeadingSegments() {
        TextView home = newSegmentView("⌂");
        home.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (driveListener != null) {
                    driveListener.onHomeSelected();
                }
            }
        });
        segmentLayout.addView(home);
    }

    @Override
    protected void onSegmentClicked(String path, int index) {
        super.onSegmentClicked(path, index);
        if (driveListener != null) {
            driveListener.onSegmentSelected(path, index);
        }
    }

    /** Draws a 2 px border of the given colour around the bar. */
    public void setBorderColor(int color) {
        GradientDrawable border = new GradientDrawable();
        border.setStroke(2, color);
        setBackground(border);
    }

    public void clearBackground() {
        setBackground(null);
    }
}
