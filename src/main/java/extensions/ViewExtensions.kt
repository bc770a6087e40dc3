/*
 * A click listener that ignores a second tap coming within the guard time of the first, so a
 * double tap does not run an action twice (org.test.flashtest.util.view.SafeClickListener).
 */
package extensions

import android.view.View
import org.test.flashtest.util.view.SafeClickListener

fun View.setDebouncedClickListener(onClick: (View) -> Unit) {
    setOnClickListener(SafeClickListener { onClick(it) })
}
