/*
 * Loads or clears the editor background image on the host activity's image view when hosted by an
 * EditorHostActivity, otherwise on the fragment's own background view, and shows or hides the
 * snowfall overlay.
 */
package com.dalvero.myedit.editor

import android.view.View
import com.dalvero.myedit.kotlin.loadBackgroundImage
import com.dalvero.myedit.preference.Pref
import org.test.flashtest.util.LogUtil

fun EditorContainerFragment.removeBackgroundImage() {
    val backgroundView = (activity as? EditorHostActivity)?.backgroundImageView ?: binding.backgroundView
    backgroundView.clearBackgroundImage()
}

fun EditorContainerFragment.setBackgroundImage(source: String, width: Int, height: Int) {
    // Any Throwable from loading is logged and swallowed, leaving the fragment without an image.
    try {
        val backgroundView = (activity as? EditorHostActivity)?.backgroundImageView ?: binding.backgroundView
        backgroundView.loadBackgroundImage(source, width, height)
    } catch (e: Throwable) {
        e.printStackTrace()
        LogUtil.e("EditorFragment", "Failed to set background image", e)
    }
}

fun EditorContainerFragment.setupSnowEffect() {
    // Comparing with true means a null value, if any, counts as disabled.
    if (Pref.isSnowEffectEnabled == true) {
        binding.snowfallView.visibility = View.VISIBLE
        binding.snowfallView.restartFalling()
    } else {
        binding.snowfallView.visibility = View.GONE
    }
}
