/*
 * Java-callable static entry point that binds path navigation onto a command-browser dialog.
 */
package app.ui.dialog

import org.test.flashtest.browser.dialog.CmdBrowserDialog
import org.test.flashtest.browser.dialog.bindPathNavigation

object CmdBrowserDialogOpener {

    @JvmStatic
    fun show(dialog: CmdBrowserDialog) {
        dialog.bindPathNavigation()
    }
}
