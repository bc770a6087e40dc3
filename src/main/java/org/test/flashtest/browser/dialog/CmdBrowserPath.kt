/*
 * Wires the dialog's path breadcrumb to directory browsing: a tapped segment clears the listing
 * and browses that path with the dialog's file filter, ignoring the segment index.
 */
package org.test.flashtest.browser.dialog

import java.io.File
import org.test.flashtest.sdcardstatus.ui.custom.PathNavigationView

fun CmdBrowserDialog.bindPathNavigation() {
    this.pathNavigationView.setOnPathClickListener(object : PathNavigationView.OnPathClickListener {
        override fun onSegmentSelected(clickedPath: String, index: Int) {
            navigateToPath(clickedPath)
        }
    })
}

fun CmdBrowserDialog.navigateToPath(clickedPath: String) {
    this.clearListing()
    // Drop trailing separators and make sure the path is absolute
    val path = clickedPath.trimEnd(File.separatorChar)
    // A tapped root "/" trims to the empty string and becomes "/" again, and "sdcard/Download/"
    // becomes "/sdcard/Download".
    val newPath = if (path.startsWith("/")) {
        path
    } else {
        "/$path"
    }
    this.browseDirectory(File(newPath), this.fileFilter)
}
