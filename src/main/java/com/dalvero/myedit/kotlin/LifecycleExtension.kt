/*
 * State checks for activities and fragments that may be gone when a background job returns, and
 * the window-inset padding of a screen drawn edge to edge.
 */
package com.dalvero.myedit.kotlin

import android.app.Activity
import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment

fun Activity.isAlive(): Boolean = !isFinishing && !isDestroyed

fun Activity.isDestroyedCompat(): Boolean = isDestroyed

fun <T : Activity> T.self(): T = this

fun Fragment.isAttachedState(): Boolean = isAdded && !isDetached && activity != null

fun Fragment.isDetachedState(): Boolean = !isAttachedState()

/**
 * Pads the view by the system bars, so that content drawn edge to edge stays clear of them; the
 * insets go on to the children (the editor tabs lift their toolbar above the keyboard).
 */
fun Activity.setupWindowInsets(view: View) {
    ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
        val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        v.setPadding(bars.left, bars.top, bars.right, bars.bottom)
        insets
    }
}
