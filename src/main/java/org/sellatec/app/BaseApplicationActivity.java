/*
 * Ties a selection-aware list adapter to a support action mode. Subclasses set adapter, call
 * startActionMode when a selection begins and updateActionTitle as it changes, and supply menu
 * items and their handling through populateActionMenu and handleActionItem. However the mode ends,
 * the adapter's selection is cleared.
 */
package org.sellatec.app;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;

import androidx.appcompat.view.ActionMode;

import org.test.flashtest.customview.GalaxyMenuAppCompatActivity;

public class BaseApplicationActivity extends GalaxyMenuAppCompatActivity {

    protected SelectionAdapter adapter;
    protected ActionMode actionMode;

    /**
     * The action mode relies on this adapter for the selected count shown in the title and for
     * dropping the selection when the mode ends.
     */
    abstract static class SelectionAdapter extends ArrayAdapter {
        abstract int getSelectedCount();
        abstract void clearSelection();
        public SelectionAdapter(Context ctx, int layoutId) {
            super(ctx, layoutId);
        }
    }

    protected void updateActionTitle(int selectedCount) {
        if (actionMode != null) {
            if (adapter != null) {
                // Shows selected over total; for example, 3 of 10 rows selected gives the title
                // 3/10.
                actionMode.setTitle("" + selectedCount + "/" + adapter.getCount());
            } else {
                actionMode.setTitle("");
            }
        }
    }

    protected void populateActionMenu(Menu menu){
    }

    protected boolean handleActionItem(android.view.MenuItem item){
        return false;
    }

    protected void startActionMode() {
        // Only one mode is kept at a time, so a repeated call just refreshes the title.
        if (actionMode == null) {
            actionMode = startSupportActionMode(new ActionMode.Callback() {
                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    return handleActionItem(item);
                }

                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    // Clearing first leaves the menu holding only what populateActionMenu adds.
                    menu.clear();
                    populateActionMenu(menu);
                    return true;
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {
                    // Also runs when the user dismisses the mode, so the field and selection are
                    // reset on that path too.
                    actionMode = null;
                    if (adapter!=null){
                        adapter.clearSelection();
                    }
                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    // Returning false reports that the menu was not changed here.
                    return false;
                }
            });
        }
        if (adapter != null) {
            updateActionTitle(adapter.getSelectedCount());
        }
    }

    /**
     * Returns true only when a mode was open, letting a caller tell whether there was anything to
     * close.
     */
    protected boolean finishActionMode(){
        boolean finished=false;
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
            finished=true;
            if (adapter!=null){
                adapter.clearSelection();
            }
        }
        return finished;
    }
}
