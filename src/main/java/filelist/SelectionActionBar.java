/*
 * Keeps, for each browser screen, the item whose long press began the selection, and drives the
 * bottom menu from it: bindLongClickedItem stores the item, show lists the eight actions and sends
 * the chosen id back with that item, updateSelectionCount keeps the title in step, and hide and
 * reset close the menu and forget the item.
 */
package filelist;

import android.view.View;

import app.filelist.FileItem;
import app.ui.dialog.ContextMenuItem;
import callback.ResultCallback;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.browser.FileBrowserActivity;

import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The browser's multi-select actions on its BottomMenuBar: copy, move, delete, rename, zip,
 * select all, send and details for the selection (handed to handleContextAction with the item that was
 * long-pressed to start the selection). While it shows, the tool bar's title is the count of
 * selected items.
 */
public class SelectionActionBar {
    /**
     * The weak keys let a destroyed activity be collected with its entry; until reset or
     * collection, the bound item stays here.
     */
    private static final Map<FileBrowserActivity, FileItem> boundItems = new WeakHashMap<>();

    public static void bindLongClickedItem(FileBrowserActivity activity, FileItem item) {
        boundItems.put(activity, item);
    }

    public static void show(final FileBrowserActivity activity) {
        ArrayList<ContextMenuItem> menus = new ArrayList<>();
        // Each label is paired with the id that the menu answers with when it is tapped, so a tap
        // on copy hands 48 to handleContextAction.
        menus.add(new ContextMenuItem(activity.getString(R.string.popup_menitem_copy), 48, null, null));
        menus.add(new ContextMenuItem(activity.getString(R.string.popup_menitem_move), 49, null, null));
        menus.add(new ContextMenuItem(activity.getString(R.string.popup_menitem_delete), 51, null, null));
        menus.add(new ContextMenuItem(activity.getString(R.string.popup_menitem_rename), 57, null, null));
        menus.add(new ContextMenuItem(activity.getString(R.string.popup_menitem_createzip), 53, null, null));
        menus.add(new ContextMenuItem(activity.getString(R.string.popup_menitem_selectall), 52, null, null));
        menus.add(new ContextMenuItem(activity.getString(R.string.popup_menitem_sendto), 61, null, null));
        menus.add(new ContextMenuItem(activity.getString(R.string.popup_menitem_detail), 59, null, null));
        activity.bottomMenuBar.show(activity.isHiddenShown, menus, activity, new ResultCallback<Object>() {
            @Override
            public void run(Object id) {
                if (id instanceof Integer) {
                    // A non-Integer answer is ignored; when nothing was bound, or after reset, the
                    // item handed on is null.
                    activity.handleContextAction((Integer) id, boundItems.get(activity));
                }
            }
        });
        // Calling this after show lets the title read the count while the bar is visible.
        updateSelectionCount(activity);
    }

    public static void hide(FileBrowserActivity activity) {
        activity.bottomMenuBar.dismiss();
        if (activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
    }

    public static void reset(FileBrowserActivity activity) {
        boundItems.remove(activity);
    }

    public static void updateSelectionCount(FileBrowserActivity activity) {
        // The title changes only while the bar is visible and the screen has an action bar; once
        // hide has run, no later count update brings the title back.
        if (activity.bottomMenuBar.getVisibility() == View.VISIBLE && activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().setDisplayShowTitleEnabled(true);
            activity.getSupportActionBar().setTitle(activity.getString(R.string.total_cnt) + ":" + activity.getItemCount());
        }
    }
}
