package org.test.flashtest.viewer.comic;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import callback.ResultCallback;

import org.test.flashtest.customview.roundcorner.RoundCornerDialogBuilder;

/**
 * Asks for the viewer's screen brightness in percent (1..100): the current page dims with the
 * bar. OK hands the percent to the callback, Cancel or Back hands null.
 */
public class BrightDialog {

    public static void show(Activity activity, String title, Bitmap page, int brightness, final ResultCallback<Integer> callback) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * activity.getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, pad);
        final ImageView preview = new ImageView(activity);
        preview.setAdjustViewBounds(true);
        preview.setMaxHeight(activity.getResources().getDisplayMetrics().heightPixels / 3);
        if (page != null) {
            preview.setImageBitmap(page);
        }
        layout.addView(preview, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        final TextView valueTv = new TextView(activity);
        layout.addView(valueTv);
        final SeekBar seekBar = new SeekBar(activity);
        seekBar.setMax(99);
        layout.addView(seekBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                valueTv.setText((progress + 1) + "%");
                preview.setAlpha((progress + 1) / 100f);
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        // a brightness not set yet (below 1) starts the bar at full
        int start = brightness < 1 || brightness > 100 ? 100 : brightness;
        seekBar.setProgress(start - 1);
        valueTv.setText(start + "%");
        preview.setAlpha(start / 100f);

        new RoundCornerDialogBuilder(activity)
                .setTitle(title)
                .setView(layout)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.run(seekBar.getProgress() + 1);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.run(null);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        callback.run(null);
                    }
                })
                .create().show();
    }
}
