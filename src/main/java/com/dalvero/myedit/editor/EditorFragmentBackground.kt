/*
 * Switches the editor's whole-background color to transparent so that a background image behind it
 * shows through, or back to the stored color preference when the image is removed.
 */
package com.dalvero.myedit.editor

import android.graphics.Color
import com.dalvero.myedit.preference.Pref
import org.test.flashtest.util.LogUtil

fun EditorFragment.removeBackgroundImage() {
    with(binding) {
        // 4: color scheme id of the whole editor background
        editor.colorScheme.setColor(4, Pref.wholeBackground!!)
    }
}

fun EditorFragment.setBackgroundImage() {
    try {
        // 4: color scheme id of the whole editor background
        binding.editor.colorScheme.setColor(4, Color.TRANSPARENT)
    } catch (e: Throwable) {
        e.printStackTrace()
        LogUtil.e("EditorFragment", "Failed to set background image", e)
    }
}
