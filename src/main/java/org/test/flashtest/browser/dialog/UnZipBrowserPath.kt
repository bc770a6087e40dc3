/*
 * Routes taps on the unzip dialog's path breadcrumb to navigateToPath, which clears the listing
 * and reopens the tapped directory with the dialog's file filter.
 */
package org.test.flashtest.browser.dialog

import java.io.File
import org.test.flashtest.sdcardstatus.ui.custom.PathNavigationView

fun UnZipBrowserDialog.bindPathNavigation() {
    this.pathNavigationView.setOnPathClickListener(object : PathNavigationView.OnPathClickListener {
        override fun onSegmentSelected(clickedPath: String, index: Int) {
            navigateToPath(clickedPath)
        }
    })
}

fun UnZipBrowserDialog.navigateToPath(clickedPath: String) {
    this.clearListing()
    // Drop trailing separators and make sure the path is absolute
    val path = clickedPath.trimEnd(File.separatorChar)
    // For example, "mnt/media/" trims to "mnt/media" and gains a leading slash, while "/" trims to
    // "" and comes back as "/".
    val newPath = if (path.startsWith("/")) {
        path
    } else {
        "/$path"
    }
    this.browseDirectory(File(newPath), this.fileFilter)
}
