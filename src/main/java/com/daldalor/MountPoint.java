/*
 * A mount point of the disk-usage map (com.daldalor): a title, a root path and whether root access
 * is needed (rooted). primaryStorage(Context) gives the primary storage; appStorage(Context) gives
 * the record of the app storage, or null when the app storage is offered as its own entry, as it is
 * here.
 */
package com.daldalor;

import android.content.Context;
import android.os.Environment;

import org.dalvero.zipperplus7.R;

public class MountPoint {
    public final String title;
    public final String root;
    public boolean rooted;

    public MountPoint(String title, String root) {
        this.title = title;
        this.root = root;
    }

    public static MountPoint primaryStorage(Context context) {
        return new MountPoint(context.getString(R.string.sdopt_internal_sd_card), Environment.getExternalStorageDirectory().getAbsolutePath());
    }

    public static MountPoint appStorage(Context context) {
        return null;
    }
}
