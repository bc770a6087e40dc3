package org.test.flashtest.util.otg;

import android.app.Activity;
import android.content.DialogInterface;

import app.filelist.FileItem;
import callback.ResultCallback;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.customview.roundcorner.RoundCornerDialogBuilder;

/**
 * Asks how a song or video on a USB (OTG) drive is played: copied to the device first, opened
 * straight from the drive, or streamed through a local address. The callback gets the choice, or
 * null when the question is cancelled.
 */
public class OTGMediaFileExecChooser {
    public enum MEDIA_EXEC_MANNER {
        COPY_AFTER_EXEC, JUST_EXEC, STREAMING
    }

    public void questionStreamingPlayOnOtg(Activity activity, FileItem item, OtgFile file, final ResultCallback callback) {
        String[] choices = {activity.getString(R.string.otg_copy_then_play), activity.getString(R.string.otg_play_directly),
                activity.getString(R.string.otg_play_streaming)};
        new RoundCornerDialogBuilder(activity)
                .setTitle(file.getName())
                .setItems(choices, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.run(MEDIA_EXEC_MANNER.values()[which]);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        callback.run(null);
                    }
                })
                .show();
    }
}
