/*
 * Shows a one-button dialog, titled with the app name and carrying a fixed message, and closes the
 * activity once that dialog goes away. A recreated instance finishes at once, so the notice
 * appears only on a fresh start. The dismiss listener ties the activity's life to the dialog.
 * onDestroy detaches that listener before dismissing, so teardown does not call finish a second
 * time.
 */
package org.test.flashtest.serviceback

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import org.dalvero.zipperplus7.R
import org.test.flashtest.customview.roundcorner.RoundCornerDialogBuilder
import org.test.flashtest.util.LogUtil
import org.test.flashtest.util.Util

class FgsTimeoutNoticeActivity : AppCompatActivity() {

    private var dialog: AlertDialog? = null

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(Util.wrapLanguageContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) {
            finish()
            return
        }
        try {
            dialog = RoundCornerDialogBuilder(this)
                .setTitle(getString(com.dalvero.myedit.R.string.app_name))
                .setMessage(getString(R.string.msg_fgs_timeout_work_stopped))
                .setPositiveButton(getString(R.string.ok_btn), null)
                .setOnDismissListener { finish() }
                .create()
            dialog?.show()
        } catch (e: Exception) {
            // If building or showing the dialog fails, the activity closes instead of staying open
            // with nothing on screen.
            LogUtil.e(e)
            finish()
        }
    }

    override fun onDestroy() {
        try {
            dialog?.setOnDismissListener(null)
            dialog?.dismiss()
        } catch (e: Exception) {
            LogUtil.e(e)
        }
        dialog = null
        super.onDestroy()
    }
}
