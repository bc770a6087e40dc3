/*
 * Turns the pick from the copy-or-send dialog into one call on the manager, using the selection
 * state held by the chooser that created it.
 */
package org.sellatec.app;

import android.content.DialogInterface;

class ActionChoiceListener implements DialogInterface.OnClickListener {
    final ActionChooserListener chooser;

    ActionChoiceListener(ActionChooserListener chooser) {
        this.chooser = chooser;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Item 0 is "copy", item 1 is "send".
        chooser.manager.copyOrSendSelected(chooser.checked, chooser.list, which == 0);
    }
}
