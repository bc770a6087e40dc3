/*
 * Monitors shared by every writer of the editor's files: one for the .bak copies beside the
 * originals, one for the working copies, so that a periodic backup, a pause save and an explicit
 * save never write the same file at once.
 */
package com.dalvero.myedit.util

import android.content.res.Resources
import android.util.TypedValue

object GlobalLock {
    val bakFileSaveLock = Any()
    val workFileSaveLock = Any()
}

/**
 * Scaled pixels to pixels on the device's display.
 */
fun spToPx(sp: Float): Float =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, Resources.getSystem().displayMetrics)
