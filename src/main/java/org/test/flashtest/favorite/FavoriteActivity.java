package org.test.flashtest.favorite;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.Iterator;
import java.util.Vector;

import vg.FavoriteEntry;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.customview.MyAppCompatActivity;

/**
 * The favorites editor of the larger program, which the first commit does not hold: it shows its
 * title. prepareFavorites puts the fixed photo and music folders in front of the saved favorites.
 */
public class FavoriteActivity extends MyAppCompatActivity {

    /** records: the saved FavoriteEntry list; afterwards photo (-1) and music (-2) lead it, once each */
    public static void prepareFavorites(Vector records) {
        for (Iterator it = records.iterator(); it.hasNext(); ) {
            if (((FavoriteEntry) it.next()).type < 0) {
                it.remove();
            }
        }
        Context context = ImageViewerApp.appContext;
        File storage = Environment.getExternalStorageDirectory();
        records.add(0, new FavoriteEntry(-1, context.getString(R.string.photo),
                new File(storage, Environment.DIRECTORY_DCIM).getAbsolutePath()));
        records.add(1, new FavoriteEntry(-2, context.getString(R.string.search_type_music),
                new File(storage, Environment.DIRECTORY_MUSIC).getAbsolutePath()));
    }
}
