/*
 * Shows a message as a crouton on the given activity by wrapping it in a new CroutonBodyView; any
 * exception thrown while building or showing it is logged and never rethrown.
 */
package org.test.flashtest.util.crouton

import android.app.Activity
import org.test.flashtest.util.LogUtil
import org.test.flashtest.util.cruton.Crouton

object CroutonHelper {
    fun show(activity: Activity, message: String) {
        runCatching {
            val body = CroutonBodyView(activity)
            body.message = message
            Crouton.make(activity, body).show()
        }.exceptionOrNull()?.let {
            LogUtil.e(it)
        }
    }
}
