/*
 * Runs on the UI thread with the rows built by FileInfoLoader: it tells the activity that loading
 * has finished, chooses an icon and shows a FileDetailsDialog with the title, rows, file and
 * thumbnail taken from the loader.
 */
package org.test.flashtest.browser.root;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import androidx.core.content.res.ResourcesCompat;

import java.util.ArrayList;

import app.ui.dialog.DialogHelper;

import org.test.flashtest.util.ThemeUtil;

import details.FileDetailsDialog;

class FileInfoPoster implements Runnable {
    final String title;
    final FileInfoLoader loader;
    final ArrayList details;

    FileInfoPoster(FileInfoLoader loader, String title, ArrayList details) {
        this.loader = loader;
        this.title = title;
        this.details = details;
    }

    public void run() {
        // Notifies the activity before the dialog is built, so this runs even if building or
        // showing the dialog fails.
        loader.activity.onFileDetailsLoaded();
        Drawable d = null;
        // The file's own bitmap icon wins; only when it is null does the theme choose a default,
        // resource id 2 for a light theme and 0 otherwise.
        if (loader.fileInfo.icon != null) {
            d = new BitmapDrawable(loader.fileInfo.icon);
        }
        if (d == null) {
            if(ThemeUtil.isUsingLightTheme(loader.activity)) {
                d = ResourcesCompat.getDrawable(loader.activity.getResources(), DialogHelper.getIconResId(2), null);
            } else  {
                d = ResourcesCompat.getDrawable(loader.activity.getResources(), DialogHelper.getIconResId(0), null);
            }
        }
        FileDetailsDialog detailsDialog = new FileDetailsDialog();
        detailsDialog.show(loader.activity, title, details, loader.fileInfo.getFile(), d, loader.thumbnail, "", -1, -1, false);
    }
}
