/*
 * Builds a vertical LinearLayout that inflates the crouton body layout into itself and exposes its
 * one message TextView. The message property reads and writes that TextView's text, and
 * CroutonHelper builds one of these views for each notification it shows.
 */
package org.test.flashtest.util.crouton

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import org.dalvero.zipperplus7.R
import org.test.flashtest.util.UIControlUtil

class CroutonBodyView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    LinearLayout(context, attrs, defStyleAttr) {

    private val tvMessage: TextView

    var message: String
        get() = tvMessage.text.toString()
        set(message) {
            tvMessage.text = message
        }

    val messageTextView: TextView
        get() = tvMessage

    init {
        try {
            // If the dark dialog background fails to load, the error is only printed, so the view
            // is still built with its default background.
            background = UIControlUtil.getDialogDarkBackDrawable(context)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        orientation = VERTICAL
        LayoutInflater.from(context).inflate(R.layout.view_crouton_body, this, true)
        tvMessage = findViewById<View>(R.id.tv_message) as TextView
    }
}
