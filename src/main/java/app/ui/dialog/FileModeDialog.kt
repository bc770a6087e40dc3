/*
 * Shows a rounded-corner dialog with two tappable areas and a cancel button, stores the choice as
 * a boolean preference and passes it to a FileCaptureCallback. Tapping the top layout or
 * cancelling reports true, while tapping the bottom layout reports false. Each tap dismisses
 * through the held dialog reference, which the dismiss listener clears.
 */
package app.ui.dialog

import android.app.AlertDialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import listener.FileCaptureCallback
import org.dalvero.zipperplus7.R
import org.test.flashtest.ImageViewerApp
import org.test.flashtest.customview.roundcorner.RoundCornerDialogBuilder
import org.test.flashtest.util.ThemeUtil
import prefs.PrefUtil

class FileModeDialog {

    /**
     * Assigned only after show(), so the click listeners can dismiss the dialog. Null again once
     * it is dismissed.
     */
    private var mDialog: AlertDialog? = null

    /**
     * shows file mode setting dialog.
     */
    fun show(context: Context, title: String?, postRunnable: FileCaptureCallback<Boolean>) {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val layout = inflater.inflate(R.layout.select_fileselect_mode_dialog, null)

        val taskSelectTypeLayout = layout.findViewById<View>(R.id.popupMenuLayout) as ViewGroup
        val directorySelectTypeLayout = layout.findViewById<View>(R.id.bottomMenuLayout) as ViewGroup
        val divider = layout.findViewById<View>(R.id.dividerView)

        taskSelectTypeLayout.setOnClickListener { v ->
            notifyResult(true, postRunnable)
            mDialog?.dismiss()
        }
        directorySelectTypeLayout.setOnClickListener { v ->
            notifyResult(false, postRunnable)
            mDialog?.dismiss()
        }

        // show dialog
        val builder = RoundCornerDialogBuilder(context)
        builder.setTitle(title)
            .setView(layout)
            .setNegativeButton(context.getString(R.string.cancel_btn)) { di, which -> }
        val iconResId = DialogHelper.getIconResId(0)
        // The icon from iconResource(2) replaces the one from iconResource(0) only under a light
        // theme.
        builder.setIcon(if (ThemeUtil.isUsingLightTheme(context)) DialogHelper.getIconResId(2) else iconResId)
        val dialog = builder.create()
        // Outside touches cannot cancel, so only a back press reaches the cancel listener below.
        dialog.setCanceledOnTouchOutside(false)
        // A cancel is reported as true, the same as tapping the top layout.
        dialog.setOnCancelListener { di ->
            notifyResult(true, postRunnable)
        }
        dialog.setOnDismissListener { di ->
            mDialog = null
        }
        dialog.show()
        mDialog = dialog
    }

    /**
     * Writes the choice under fb_show_longpress_popup, then calls the callback with that same
     * value.
     */
    fun notifyResult(result: Boolean, postRunnable: FileCaptureCallback<Boolean>) {
        PrefUtil.putBoolean(ImageViewerApp.appContext, "fb_show_longpress_popup", result)
        postRunnable.onResult(result)
    }

}
