/*
 * One recently changed file of the history page (MeidaRecentFileListPage), read from the media
 * library by RecentFileFinder: mediaType is 2 for a folder, -1 until the page works it out from
 * the name; position, thumbRef and iconDrawable are the page's row state.
 */
package model;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.lang.ref.Reference;

public class RecentFileItem {
    public String path;
    public String name;
    public File file;
    public String sizeText;
    public int mediaType = -1;
    public int position;
    public Reference<Bitmap> thumbRef;
    public Drawable iconDrawable;

    public RecentFileItem(File file, String sizeText) {
        this.file = file;
        this.path = file.getAbsolutePath();
        this.name = file.getName();
        this.sizeText = sizeText;
    }
}
