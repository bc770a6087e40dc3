package org.test.flashtest.browser.control;

import android.content.Context;
import android.text.format.Formatter;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.test.flashtest.util.ScreenUtil;

/**
 * The header row of the white-with-capacity theme: for a favorite or recent folder, how much of
 * its storage is used ("used / total" and a bar); empty for other folders.
 */
public class StorageCapacityHeaderView extends LinearLayout {
    private final TextView text;
    private final ProgressBar bar;

    public StorageCapacityHeaderView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        int pad = (int) ScreenUtil.convertDpToPixel(context, 8);
        setPadding(pad, pad, pad, pad);
        text = new TextView(context);
        bar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(1000);
        addView(text);
        addView(bar);
        reset();
    }

    public void reset() {
        text.setText("");
        bar.setProgress(0);
        bar.setVisibility(View.GONE);
    }

    public void setCapacity(long total, long used) {
        text.setText(Formatter.formatFileSize(getContext(), used) + " / " + Formatter.formatFileSize(getContext(), total));
        bar.setProgress(total > 0 ? (int) (used * 1000 / total) : 0);
        bar.setVisibility(View.VISIBLE);
    }
}
