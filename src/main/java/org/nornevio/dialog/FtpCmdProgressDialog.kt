/*
 * Shows a dialog that cannot be cancelled by the user and reports FTP transfer progress: the
 * current file with its byte progress, plus a header naming the target path and a count of files.
 * A worker thread calls startFile or beginNextFile when a file begins and updateProgress as bytes
 * move. Each call writes the shared fields under lock, then posts updateTexts to the UI thread
 * unless the activity is destroyed. updateTexts reads those fields directly, so the screen shows
 * the latest stored state. showDialog must set operation and targetPath before show(), because
 * onCreate builds the header from them. The buttons and onCancel report back through the
 * ResultCallback.
 */
package org.nornevio.dialog

import android.app.Activity
import android.content.DialogInterface
import android.os.Bundle
import android.text.format.Formatter
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import callback.ResultCallback
import app.ui.dialog.DialogHelper
import org.dalvero.zipperplus7.R
import org.test.flashtest.customview.roundcorner.RoundCornerDialog
import org.test.flashtest.util.ActivityUtil
import org.test.flashtest.util.NumberUtil
import org.test.flashtest.util.StringUtils
import org.test.flashtest.util.ThemeUtil

/**
 * Progress bar dialog for FTP command
 */
class FtpCmdProgressDialog(private val activity: Activity) : RoundCornerDialog(activity), View.OnClickListener, DialogInterface.OnCancelListener {

    private val EMPTY = ""

    private lateinit var oneProgressText: TextView
    private lateinit var totalProgressText: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var openButton: Button
    private lateinit var cancelButton: Button

    private val lock = Object()
    private var callback: ResultCallback<Any?>? = null
    private var operation: Int = 0
    private var targetPath: String? = null

    private var currentFileName: String? = null
    /**
     * Size of the current file, shown after the slash in the first line; written by startFile and
     * beginNextFile, and public so callers can read or set it directly.
     */
    @JvmField
    var totalSize: Long = 0
    private var currentSize: Long = 0
    private var remainingBytes: Long = 0
    /**
     * Number of files started; only startFile and beginNextFile increment it, and it drives the
     * count and the singular or plural word in the second line.
     */
    private var fileCount: Long = 0
    private var headerText: String? = null
    private var resultFlag = false
    private var lightTheme = false

    /**
     * Time of the last accepted updateProgress call; it starts at 0, so the first call always
     * passes the one-second check.
     */
    @Volatile
    private var lastUpdateTime: Long = 0

    init {
        setOnCancelListener(this)
    }

    companion object {

        @JvmStatic
        fun showDialog(activity: Activity, op: Int, title: String?, targetPath: String?, callback: ResultCallback<Any?>): FtpCmdProgressDialog {
            val d = FtpCmdProgressDialog(activity)
            d.setCanceledOnTouchOutside(false)
            d.setCancelable(false)
            d.operation = op
            d.callback = callback
            d.targetPath = targetPath
            d.setTitle(title)
            d.show()
            return d
        }
    }

    fun updateProgress(fileName: String?,
                       fileSize: Long,
                       currentSize: Long,
                       remainingBytes: Long,
                       fileCount: Long) {
        synchronized(lock) {
            currentFileName = fileName
            this.currentSize = currentSize
            this.remainingBytes = remainingBytes

            // update ui at most once a second
            val now = System.currentTimeMillis()
            // A throttled call stores its name and sizes but posts no refresh, except when the file
            // is complete. For example, with calls at 0, 400 and 1200 ms, the 400 ms values are stored.
            if (now - lastUpdateTime < 1000 && currentSize < fileSize) return
            lastUpdateTime = now
        }
        // The fields are already stored at this point, so a later accepted call still shows them
        // if the activity is alive.
        if (ActivityUtil.isActivityDestroyed(activity)) return
        activity.runOnUiThread { updateTexts(totalSize, this.currentSize, this.remainingBytes, this.fileCount) }
    }

    fun setCurrentName(name: String?) {
        synchronized(lock) {
            currentFileName = name
        }
        if (ActivityUtil.isActivityDestroyed(activity)) return
        // Only the stored name changes here; the sizes and count on screen stay as they were.
        activity.runOnUiThread { updateTexts(10L, 10L, remainingBytes, fileCount) }
    }

    /**
     * Resets the per-file byte counters and advances fileCount, then refreshes at once without the
     * one-second throttle, so every new file name appears.
     */
    fun startFile(fileName: String?,
                  fileSize: Long) {
        synchronized(lock) {
            currentFileName = fileName
            totalSize = fileSize
            currentSize = 0
            remainingBytes = 0
            fileCount++
        }
        if (ActivityUtil.isActivityDestroyed(activity)) return
        activity.runOnUiThread { updateTexts(totalSize, currentSize, remainingBytes, fileCount) }
    }

    fun updateCurrentName(name: String?) {
        synchronized(lock) {
            currentFileName = name
        }
        if (ActivityUtil.isActivityDestroyed(activity)) return
        activity.runOnUiThread { updateTexts(10L, 10L, remainingBytes, fileCount) }
    }

    /**
     * Has the same effect as startFile: it resets the counters, increments fileCount and refreshes
     * immediately.
     */
    fun beginNextFile(fileName: String?,
                      fileSize: Long) {
        synchronized(lock) {
            currentFileName = fileName
            totalSize = fileSize
            currentSize = 0
            remainingBytes = 0
            fileCount++
        }
        if (ActivityUtil.isActivityDestroyed(activity)) return
        activity.runOnUiThread { updateTexts(totalSize, currentSize, remainingBytes, fileCount) }
    }

    // The passed values are not used; the texts are built from the current fields.
    protected fun updateTexts(vararg values: Long?) {
        synchronized(lock) {
            val strCurrentSize = Formatter.formatFileSize(activity, currentSize)
            val strFileSize = Formatter.formatFileSize(activity, totalSize)

            // display current file status
            val curText = String.format("%s (%s/%s)", currentFileName, strCurrentSize, strFileSize)
            oneProgressText.text = curText
            progressBar.progress = if (totalSize > 0) (currentSize * 100 / totalSize).toInt() else 0

            // display progress status
            val perText: String
            if (StringUtils.isNotNull(headerText)) {
                val numText = NumberUtil.toThousandCommaText(fileCount)
                // The plural string is used only when fileCount exceeds 1, so counts of 0 and 1 both
                // get the singular word.
                perText = String.format("\u00B7 %s\n\u00B7 %s %s", headerText, numText, if (fileCount > 1) context.getString(R.string.ftp_files) else context.getString(R.string.ftp_file))
            } else {
                perText = EMPTY
            }
            totalProgressText.text = perText
        }
    }

    override fun onCancel(d: DialogInterface) {
        // Reports null, while the buttons report resultFlag.
        callback?.run(null)
    }

    override fun onClick(v: View) {
        // Both buttons run the callback with resultFlag and differ only in the OPEN_BUTTON extra,
        // which is set before run so the callback can read it.
        if (openButton === v) {
            callback?.putExtra("OPEN_BUTTON", true)
            callback?.run(resultFlag)
            dismiss()
        } else if (cancelButton === v) {
            callback?.putExtra("OPEN_BUTTON", false)
            callback?.run(resultFlag)
            dismiss()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features must be requested before setContentView installs the content, so this
        // comes first.
        window?.requestFeature(Window.FEATURE_LEFT_ICON)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.ftp_cmd_progressbar_dialog)

        lightTheme = ThemeUtil.isUsingLightTheme(context)
        var ic = DialogHelper.getIconResId(0)
        if (lightTheme) {
            ic = DialogHelper.getIconResId(2)
        }
        window?.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, ic)

        oneProgressText = findViewById<View>(R.id.infotext1) as TextView
        progressBar = findViewById<View>(R.id.progress1) as ProgressBar
        totalProgressText = findViewById<View>(R.id.infotext2) as TextView
        openButton = findViewById<View>(R.id.openBtn) as Button
        openButton.setOnClickListener(this)
        // The open button starts disabled and hidden.
        openButton.isEnabled = false
        openButton.visibility = View.GONE

        cancelButton = findViewById<View>(R.id.cancelBtn) as Button
        cancelButton.setOnClickListener(this)

        // set header text
        if (StringUtils.isNotNull(targetPath)) {
            // Operation 1 uses the download wording and 2 the upload wording; any other value
            // falls back to the generic target wording.
            when (operation) {
                1 -> headerText = activity.getString(R.string.ftp_download_to) + " " + targetPath
                2 -> headerText = activity.getString(R.string.ftp_upload_to) + " " + targetPath
                else -> headerText = activity.getString(R.string.ftp_target) + " " + targetPath
            }
        } else {
            headerText = EMPTY
        }
    }

    override fun onStop() {
        super.onStop()
    }
}
