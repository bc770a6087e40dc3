/*
 * Lists the stored bookmarks as "name" over "path" rows in a dialog. bookmarks and rows are kept
 * index-aligned: a tap reads the path from bookmarks at the tapped position, and a long press
 * removes the same position from the store, both lists and the adapter. A dismiss listener reports
 * null unless a tap already reported a choice.
 */
package org.test.flashtest.browser.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import callback.ResultCallback;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.browser.BookmarkStore;
import org.test.flashtest.customview.roundcorner.RoundCornerDialogBuilder;

import java.util.ArrayList;

/**
 * The browser's bookmarks: tapping one hands the callback {path}; a long press removes it. Closing
 * the list hands null (the caller then checks whether any bookmark is left).
 */
public class BookMarkDialog {
    public static void showDialog(Activity activity, String title, final ResultCallback callback) {
        final BookmarkStore store = ImageViewerApp.getInstance().getImageDataHelper();
        final ArrayList<String[]> bookmarks = store.getAll();
        final ArrayList<String> rows = new ArrayList<>();
        for (String[] b : bookmarks) {
            // Each stored entry is read as {name, path}; only the path, index 1, is ever handed
            // out or used for removal.
            rows.add(b[0] + "\n" + b[1]);
        }
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, rows);
        ListView list = new ListView(activity);
        list.setAdapter(adapter);
        // Needs a one-element array because anonymous listeners can only capture final locals but
        // must still change this flag.
        final boolean[] chosen = new boolean[1];
        final AlertDialog dialog = new RoundCornerDialogBuilder(activity)
                .setTitle(title)
                .setView(list)
                .setNegativeButton(R.string.close, null)
                .create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                // Without the flag, the dismiss triggered by a tap would also send null to the
                // callback.
                if (!chosen[0]) {
                    callback.run(null);
                }
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The flag has to be set before dismiss(), since dismiss is what fires the
                // listener that checks it.
                chosen[0] = true;
                dialog.dismiss();
                callback.run(new String[]{bookmarks.get(position)[1]});
            }
        });
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Removes the entry from the store by path, then from both lists at the same
                // position, so later taps still map to the right bookmark.
                store.remove(bookmarks.remove(position)[1]);
                rows.remove(position);
                adapter.notifyDataSetChanged();
                // Returning true consumes the long press, so no item click fires after it.
                return true;
            }
        });
        dialog.show();
    }
}
