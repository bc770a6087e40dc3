package org.test.flashtest.util.kotlin

import android.content.res.Resources

/**
 * This many density-independent pixels in screen pixels.
 */
fun Float.dpToPx(): Float = this * Resources.getSystem().displayMetrics.density
