/*
 * Shows a dialog that cannot be cancelled by the user and lists the file currently being deleted
 * over FTP together with how many files have been processed. A worker thread calls updateProgress
 * once per file. Under lock it always increments fileCount, but only every 500 ms does it record
 * the name and post updateProgressText to the UI thread. updateProgressText reads the shared
 * fields directly. create configures and shows the dialog, and the buttons or a cancel report back
 * through the ResultCallback.
 */
package org.nornevio.dialog

import android.app.Activity
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import callback.ResultCallback
import app.ui.dialog.DialogHelper
import org.dalvero.zipperplus7.R
import org.test.flashtest.customview.roundcorner.RoundCornerAppCompatDialog
import org.test.flashtest.util.ActivityUtil
import org.test.flashtest.util.NumberUtil
import org.test.flashtest.util.StringUtils
import org.test.flashtest.util.ThemeUtil

/**
 * Progress bar dialog for Delete for FTP
 */
class FtpDeleteProgressDialog(private val activity: Activity) : RoundCornerAppCompatDialog(activity), View.OnClickListener, DialogInterface.OnCancelListener {

    private lateinit var titleText: TextView
    private lateinit var progressText: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var openButton: Button
    private lateinit var cancelButton: Button

    private val lock = Object()
    private var callback: ResultCallback<Any?>? = null
    private var currentFileName: String? = null
    private var fileCount: Long = 0
    private var lightTheme = false

    @Volatile
    private var lastUpdateTime: Long = 0

    init {
        setOnCancelListener(this)
    }

    companion object {

        @JvmStatic
        fun create(activity: Activity, title: String?, callback: ResultCallback<Any?>?): FtpDeleteProgressDialog {
            val d = FtpDeleteProgressDialog(activity)
            d.setCanceledOnTouchOutside(false)
            d.setCancelable(false)
            d.callback = callback
            d.setTitle(title)
            d.show()
            return d
        }
    }

    /**
     * update progress.
     *
     * @param fileName current file
     */
    fun updateProgress(fileName: String?) {
        synchronized(lock) {
            // update ui at most every half second
            val now = System.currentTimeMillis()
            // Throttled calls still count the file, so the total stays exact while the displayed
            // name lags. For example, ten calls 100 ms apart show the first name with count 1,
            // then the sixth (at exactly 500 ms) with count 6.
            if (now - lastUpdateTime < 500) {
                fileCount++
                return
            }

            lastUpdateTime = now
            currentFileName = fileName
            fileCount++
        }
        if (ActivityUtil.isActivityDestroyed(activity)) return
        activity.runOnUiThread { updateProgressText() }
    }

    override fun onCancel(d: DialogInterface) {
        // Reports null, while the buttons report true or false.
        callback?.run(null)
    }

    override fun onClick(v: View) {
        // Open reports true and cancel reports false, each after setting the OPEN_BUTTON extra
        // that the callback can read.
        if (openButton === v) {
            callback?.putExtra("OPEN_BUTTON", true)
            callback?.run(true)
            dismiss()
        }
        if (cancelButton === v) {
            callback?.putExtra("OPEN_BUTTON", false)
            callback?.run(false)
            dismiss()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features must be requested before setContentView, so this runs before
        // super.onCreate and the layout.
        window?.requestFeature(Window.FEATURE_LEFT_ICON)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.ftp_delete_progressbar_dialog)

        lightTheme = ThemeUtil.isUsingLightTheme(context)
        var ic = DialogHelper.getIconResId(0)
        if (lightTheme) {
            ic = DialogHelper.getIconResId(2)
        }
        window?.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, ic)

        titleText = findViewById<View>(R.id.progressTitle) as TextView

        progressText = findViewById<View>(R.id.infotext1) as TextView
        progressBar = findViewById<View>(R.id.progress1) as ProgressBar

        openButton = findViewById<View>(R.id.openBtn) as Button
        openButton.setOnClickListener(this)
        // The open button starts disabled and hidden.
        openButton.isEnabled = false
        openButton.visibility = View.GONE

        cancelButton = findViewById<View>(R.id.cancelBtn) as Button
        cancelButton.setOnClickListener(this)
    }

    override fun onStop() {
        super.onStop()
    }

    protected fun updateProgressText() {
        val curText: String
        // Nothing is shown until a name has been recorded; a fileCount of 0 or 1 uses the singular
        // word, and larger counts use the plural.
        if (StringUtils.isNotNull(currentFileName)) {
            val numText = NumberUtil.toThousandCommaText(fileCount)
            curText = String.format("\u00B7 %s\n\n\u00B7 %s %s", currentFileName, numText, if (fileCount > 1) context.getString(R.string.ftp_files) else context.getString(R.string.ftp_file))
        } else {
            curText = ""
        }
        progressText.text = curText
    }
}
