/*
 * A mount point of the disk-usage map (com.daldalor): a title (b), a root path (c) and whether root
 * access is needed (e). c(Context) gives the primary storage; e(Context) gives the record of the
 * app storage, or null when the app storage is offered as its own entry, as it is here.
 */
package com.daldalor;

import android.content.Context;
import android.os.Environment;

import org.dalvero.zipperplus7.R;

public class f {
    public final String b;
    public final String c;
    public boolean e;

    public f(String title, String root) {
        this.b = title;
        this.c = root;
    }

    public static f c(Context context) {
        return new f(context.getString(R.string.sdopt_internal_sd_card), Environment.getExternalStorageDirectory().getAbsolutePath());
    }

    public static f e(Context context) {
        return null;
    }
}
