/*
 * Java-callable static entry point that binds path navigation onto an unzip browser dialog.
 */
package app.ui.dialog

import org.test.flashtest.browser.dialog.UnZipBrowserDialog
import org.test.flashtest.browser.dialog.bindPathNavigation

object UnZipBrowserDialogOpener {

    @JvmStatic
    fun show(dialog: UnZipBrowserDialog) {
        dialog.bindPathNavigation()
    }
}
