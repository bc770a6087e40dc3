/*
 * Opens a second dialog, titled with the actions string, that offers copy and send. The pick is
 * passed to an ActionChoiceListener, which reads this listener's manager, checked array and list
 * to act on the current selection.
 */
package org.sellatec.app;

import android.content.DialogInterface;

import com.dalvero.myedit.R;

import java.util.List;

import org.test.flashtest.customview.roundcorner.RoundCornerDialogBuilder;

class ActionChooserListener implements DialogInterface.OnClickListener {
    final ApplicationManager manager;
    final boolean[] checked;
    final List list;

    ActionChooserListener(ApplicationManager manager, boolean[] checked, List list) {
        this.manager = manager;
        this.checked = checked;
        this.list = list;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ActionChoiceListener choiceListener = new ActionChoiceListener(this);
        RoundCornerDialogBuilder dialogBuilder = new RoundCornerDialogBuilder(manager);
        dialogBuilder.setTitle(org.dalvero.zipperplus7.R.string.actions);
        // Item order matters: ActionChoiceListener treats index 0 as copy and any other index as
        // send.
        dialogBuilder.setItems(new String[]{manager.getString(R.string.copy), manager.getString(org.dalvero.zipperplus7.R.string.send)}, choiceListener);
        dialogBuilder.create().show();
    }
}
