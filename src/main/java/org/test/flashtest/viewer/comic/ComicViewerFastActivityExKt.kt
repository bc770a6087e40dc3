/*
 * Adds the comic viewer's dialogs and page-control behaviour to ComicViewerFastActivity as
 * extension functions. Most public extensions only hand `this` to a private Impl function. That
 * function reads and writes the activity's own fields, such as zoomMode, imageOrientation,
 * readDirection, brightness and autoMove, so the activity and these helpers share one set of
 * state. The setting dialogs store each new value with PrefUtil under the activity's preference
 * keys and apply it right away. History loading and clearing run HistoryDao work on RxAsyncTask
 * and return through listener callbacks. The visibility helpers keep the seek bar and thumbnail
 * strip in step with the pager.
 */
package org.test.flashtest.viewer.comic

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.provider.MediaStore
import android.provider.Settings
import android.text.InputFilter
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView

import app.ui.dialog.DialogHelper

import callback.ResultCallback

import db.HistoryDao

import inputfilter.RangeInputFilter

import java.io.File
import java.util.Vector

import listitem.IconItem

import org.dalvero.zipperplus7.R
import org.test.flashtest.ImageViewerApp
import org.test.flashtest.customview.roundcorner.RoundCornerDialogBuilder
import org.test.flashtest.util.ActivityUtil
import org.test.flashtest.util.LogUtil
import org.test.flashtest.util.ThemeUtil
import org.test.flashtest.util.ToastUtil
import org.test.flashtest.util.async.RxAsyncTask
import org.test.flashtest.viewer.comic.db.ComicHistoryDialog
import org.test.flashtest.viewer.comic.dialog.ComicStartDialog
import prefs.PrefUtil

/**
 * Shows nothing when there is no page source or it has no pages. Otherwise it opens a number
 * dialog limited to 1..pageCount, so the user always types 1-based page numbers.
 */
private fun showPageMoveDialogImpl(activity: ComicViewerFastActivity) {
    val source = activity.pageSource
    if (source != null && source.pageCount() != 0) {
        val from = 1
        val to = activity.pageSource.pageCount()

        val messageFormat = activity.getString(R.string.msg_input_a_page)
        // The prompt is filled with the lower bound and the page count, so a 20-page comic asks
        // for a page between 1 and 20.
        val message = String.format(messageFormat, from, activity.pageSource.pageCount())
        val cancel = activity.getString(R.string.cancel)
        activity.showPageNumberDialog(activity, activity.getString(R.string.move_page), message
            , activity.getString(R.string.ok), cancel, from, to,
            object : ResultCallback<Int?>() {
            override fun run(num: Int?) {
                if (num != null && num >= 0 && activity.pageSource != null && activity.viewPager != null) {
                    // Converts the typed 1-based number to a 0-based index for both currentPage
                    // and the pager, so entering 5 selects index 4. The -1 that the number dialog
                    // reports for bad input fails the num >= 0 test and moves nothing.
                    activity.currentPage = activity.pageSource.getPage(num - 1)
                    activity.viewPager.setCurrentItem(num - 1)
                }
            }
        }
        )
    }
}

private fun showImageOrientationDialogImpl(activity: ComicViewerFastActivity) {
    // Stored orientations run from -1 to 2 while list positions run from 0 to 3, so adding 1 gives
    // the checked row. For example, -1 (follow the system) checks row 0 and 2 (landscape) checks
    // row 3.
    val selorientation = activity.imageOrientation + 1
    val builder = RoundCornerDialogBuilder(activity)
    builder.setTitle(R.string.pref_imgorient_title)
        .setSingleChoiceItems(
            activity.resources.getStringArray(R.array.imgoritents),
            selorientation,
            DialogInterface.OnClickListener { dialog, which ->
                when (which) {
                    // Applies the inverse of the +1 mapping above, so row 3 stores 2.
                    0 -> activity.imageOrientation = -1
                    1 -> activity.imageOrientation = 0
                    2 -> activity.imageOrientation = 1
                    3 -> activity.imageOrientation = 2
                    else -> {
                    }
                }
                // Applies the new orientation before saving it and before dismissing, so the
                // screen turns as soon as a row is tapped.
                activity.applyRequestedOrientation()
                PrefUtil.putInt(activity, activity.orientationPrefKey, activity.imageOrientation)
                dialog.dismiss()
            }
        )
        .setPositiveButton(R.string.ok
            , DialogInterface.OnClickListener { dialog, which -> })
        .setNegativeButton(R.string.cancel
            , DialogInterface.OnClickListener { dialog, which -> })
    builder.create().show()
}

private fun showZoomModeDialogImpl(activity: ComicViewerFastActivity) {
    // list position of the current zoom mode
    var index = 0
    // The zoom list is ordered as modes 1, 2, 3, 0, so mode 0 sits last at position 3. Any mode
    // outside 0..3 leaves position 0 checked.
    when (activity.zoomMode) {
        0 -> index = 3
        1 -> index = 0
        2 -> index = 1
        3 -> index = 2
    }
    val builder = RoundCornerDialogBuilder(activity)
    builder.setTitle(R.string.scale_mode)
        .setSingleChoiceItems(
            activity.resources.getStringArray(R.array.zoom_opt),
            index,
            DialogInterface.OnClickListener { dialog, which ->
                when (which) {
                    // Each branch stores the inverse of the mapping above. It pushes the new mode
                    // to both the single touch image and the pager adapter, skipping whichever is
                    // null, so the current view and the adapter's pages use the same mode.
                    0 -> {
                        activity.zoomMode = 1
                        if (activity.touchImage != null) activity.touchImage.setImageZoomOpt(activity.zoomMode)
                        if (activity.pagerAdapter != null) {
                            activity.pagerAdapter.setZoomOpt(activity.zoomMode)
                        }
                    }
                    1 -> {
                        activity.zoomMode = 2
                        if (activity.touchImage != null) activity.touchImage.setImageZoomOpt(activity.zoomMode)
                        if (activity.pagerAdapter != null) {
                            activity.pagerAdapter.setZoomOpt(activity.zoomMode)
                        }
                    }
                    2 -> {
                        activity.zoomMode = 3
                        if (activity.touchImage != null) activity.touchImage.setImageZoomOpt(activity.zoomMode)
                        if (activity.pagerAdapter != null) {
                            activity.pagerAdapter.setZoomOpt(activity.zoomMode)
                        }
                    }
                    3 -> {
                        activity.zoomMode = 0
                        if (activity.touchImage != null) activity.touchImage.setImageZoomOpt(activity.zoomMode)
                        if (activity.pagerAdapter != null) {
                            activity.pagerAdapter.setZoomOpt(activity.zoomMode)
                        }
                    }
                    else -> {
                    }
                }
                // Saves after the switch, so an unmatched position rewrites the unchanged mode.
                PrefUtil.putInt(activity, activity.zoomModePrefKey, activity.zoomMode)
                dialog.dismiss()
            }
        )
        .setPositiveButton(R.string.ok,
            DialogInterface.OnClickListener { dialog, which -> })
        .setNegativeButton(R.string.cancel,
            DialogInterface.OnClickListener { dialog, which -> })
    builder.create().show()
}

/**
 * The current readDirection is passed straight in as the checked row. Unlike the other choice
 * dialogs, a pick saves without dismissing, and only the OK button closes the dialog.
 */
private fun showReadDirectionDialogImpl(activity: ComicViewerFastActivity) {
    val builder = RoundCornerDialogBuilder(activity)
    builder.setTitle(activity.getString(R.string.read_direction))
        .setSingleChoiceItems(arrayOf(
            activity.getString(R.string.read_from_left_to_right),
            activity.getString(R.string.read_from_right_to_left)
        ),
            activity.readDirection,
            DialogInterface.OnClickListener { dialog, which ->
                when (which) {
                    0 -> activity.readDirection = activity.readLeftToRight
                    1 -> activity.readDirection = activity.readRightToLeft
                }
                PrefUtil.putInt(activity, activity.readDirectionPrefKey, activity.readDirection)
            }
        )
        .setPositiveButton(activity.getString(R.string.ok),
            DialogInterface.OnClickListener { dialog, which -> })
    builder.create().show()
}

/**
 * Loads the history on a background task. The history dialog opens only when the list is non-empty
 * and the activity has not been destroyed, so a late result after the screen is gone does nothing.
 * The loaded vector serves only as that non-empty check.
 */
private fun loadHistoryListImpl(activity: ComicViewerFastActivity) {
    try {
        val task = RxAsyncTask<Vector<*>>({ HistoryDao(ImageViewerApp.instance).getAllItems() },
            object : RxAsyncTask.OnResultListener<Vector<*>> {
                override fun onResult(result: Vector<*>?) {
                    val historyList = result
                    if (historyList != null && historyList.size != 0
                        && !ActivityUtil.isActivityDestroyed(activity)) {
                        activity.showHistoryDialog()
                    }
                }

                override fun onError(throwable: Throwable) {
                    LogUtil.e(throwable)
                }
            })
        task.execute()
    } catch (e: Exception) {
        // Catches failures while building or starting the task. Errors thrown inside the task
        // reach onError instead.
        LogUtil.e(e)
    }
}

/**
 * Turns the start dialog's file and album buttons into ImageSource values for selectImageSource. A
 * path chosen inside the dialog goes straight to selectFilePath.
 */
private fun showImageSourceDialogImpl(activity: ComicViewerFastActivity,
        selectImageSource: ResultCallback<ComicViewerFastActivity.ImageSource>,
        selectFilePath: ResultCallback<String>) {
    ComicStartDialog.create(activity
        , activity.getString(com.dalvero.myedit.R.string.open)
        , { selectImageSource.run(ComicViewerFastActivity.ImageSource.File) }
        , { selectImageSource.run(ComicViewerFastActivity.ImageSource.Album) }
        , { filepath -> selectFilePath.run(filepath)})
}

/**
 * The saved brightness is a percentage. When none is saved, the window's current screenBrightness
 * times 100 is the default. A window with no override (-1f) gives -100, which maps back to -1f and
 * keeps the system brightness.
 */
private fun applyScreenBrightnessImpl(activity: ComicViewerFastActivity) {
    val lp = activity.window.attributes
    val brightness = PrefUtil.getInt(activity, activity.brightnessPrefKey, Math.round(lp.screenBrightness * 100))
    activity.brightness = brightness
    val b = brightness / 100.0f
    // A saved 40 becomes 0.4f. Zero is raised to 0.01f so the window is never set to fully dark.
    lp.screenBrightness = if (b == 0f) 0.01f else b
    // Assigning the attributes back to the window is what makes the new brightness take effect.
    activity.window.attributes = lp
}

/**
 * Maps imageOrientation to requestedOrientation. -1 follows the system setting, 0 uses the sensor,
 * 1 locks portrait and 2 locks landscape. Any other value leaves the current request unchanged.
 */
private fun applyRequestedOrientationImpl(activity: ComicViewerFastActivity) {
    when (activity.imageOrientation) {
        -1 -> {
            // set orientation through system settings
            try {
                // A missing setting reads as 0 and is treated as auto-rotate off.
                val autoRotate = Settings.System.getInt(activity.contentResolver,
                    Settings.System.ACCELEROMETER_ROTATION, 0)
                // With auto-rotate off, the screen locks to the orientation the device is in now,
                // so opening the viewer does not rotate it. With auto-rotate on, it follows the
                // sensor.
                if (autoRotate == 0) {
                    // not auto-rotate state
                    val rotate = activity.resources.configuration.orientation
                    if (rotate == Configuration.ORIENTATION_LANDSCAPE) {
                        // landscape
                        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    } else {
                        // portrait
                        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    }
                } else {
                    // auto-rotate state
                    activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
                }
            } catch (e: Exception) {
                LogUtil.e(e)
            }

        }
        0 -> activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
        1 -> activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        2 -> activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
    }
}

/**
 * Offers File or Album as a two-row icon list. The row order fixes the mapping: position 0 is File
 * and position 1 is Album.
 */
private fun showImageSourceChooserImpl(activity: ComicViewerFastActivity,
        postRunnable: ResultCallback<ComicViewerFastActivity.ImageSource>) {
    val items = arrayOf(
        IconItem(activity.getString(R.string.file_info_file), R.drawable.cp_ic_content_file),
        IconItem(activity.getString(R.string.ph_album_album), R.drawable.cp_ic_content_picture)
    )

    // Reuses the platform select_dialog_item row and adds each item's icon to the left of its text
    // at 20sp.
    val adapter = object : ArrayAdapter<IconItem>(activity, android.R.layout.select_dialog_item, android.R.id.text1, items) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val v = super.getView(position, convertView, parent)
            val tv = v.findViewById<View>(android.R.id.text1) as TextView
            tv.setCompoundDrawablesWithIntrinsicBounds(items[position].iconRes, 0, 0, 0)
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
            // Converts 5dp to pixels with rounding. At density 2.0 this gives 10 pixels.
            tv.compoundDrawablePadding = (5 * activity.resources.displayMetrics.density + 0.5f).toInt()
            return v
        }
    }
    val builder = RoundCornerDialogBuilder(activity)
    builder.setAdapter(adapter,
        DialogInterface.OnClickListener { dialog, which ->
            if (activity.isFinishing) return@OnClickListener
            // Clicks are ignored once the activity is finishing, so the callback never starts a
            // pick on a closing screen. Any position other than 0 or 1 does nothing.
            if (which == 0) {
                postRunnable.run(ComicViewerFastActivity.ImageSource.File)
            } else if (which == 1) {
                postRunnable.run(ComicViewerFastActivity.ImageSource.Album)
            }
        }
    ).create().show()
}

/**
 * Builds the auto-move dialog: a checkbox for on/off and a seconds field limited to min..max by
 * RangeInputFilter. The callback gets [1 or 0 for the checkbox, seconds] from the positive button,
 * and null from the negative button or a cancel.
 */
private fun showAutoPageMoveDialogImpl(activity: ComicViewerFastActivity, context: Context, title: String?,
        positiveButton: String?, negativeButton: String?,
        move: Boolean, pause: Int, min: Int, max: Int, callback: ResultCallback<Array<Int>?>) {
    val inflater = context.getSystemService(
        Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    val layout = inflater.inflate(R.layout.comicviewer_auto_pagemove, null, false) as ViewGroup
    val moveChk = layout.findViewById<View>(R.id.autoMoveChk) as CheckBox
    moveChk.isChecked = move
    val inputNumEd = layout.findViewById<View>(R.id.inputSecondsEd) as EditText
    val filterArray = arrayOfNulls<InputFilter>(1)
    filterArray[0] = RangeInputFilter(min.toString(), max.toString())
    inputNumEd.filters = filterArray
    inputNumEd.setText(pause.toString())
    // The seconds field can be edited only while auto-move is checked.
    if (moveChk.isChecked) {
        inputNumEd.isEnabled = true
    } else {
        inputNumEd.isEnabled = false
    }
    moveChk.setOnClickListener(View.OnClickListener { v ->
        if (v === moveChk) {
            // The checkbox's tag holds the dialog so this listener can relabel the positive
            // button: Start when checked, Stop when unchecked.
            val dlg = moveChk.tag as AlertDialog
            if (moveChk.isChecked) {
                inputNumEd.isEnabled = true
                val b = dlg.getButton(AlertDialog.BUTTON_POSITIVE)
                b?.text = activity.getString(R.string.start)
            } else {
                inputNumEd.isEnabled = false
                val b = dlg.getButton(AlertDialog.BUTTON_POSITIVE)
                b?.text = activity.getString(R.string.stop)
            }
        }
    })
    val builder = RoundCornerDialogBuilder(context)
    builder.setTitle(title).setView(layout)
    val listener = DialogInterface.OnClickListener { dialog, which ->
        if (which == DialogInterface.BUTTON_POSITIVE) {
            val checked = moveChk.isChecked
            val num = IntArray(2)
            num[0] = if (checked) 1 else 0
            // Seconds default to 0 when the field is empty or cannot be parsed. For example, an
            // empty field with the box checked yields [1, 0].
            num[1] = 0
            try {
                val inputStr = inputNumEd.text.toString()
                num[1] = Integer.parseInt(inputStr)
            } catch (e: Exception) {
                LogUtil.e(e)
            }

            // Copies the two ints into an Array<Int> to match the callback's type.
            callback.run(arrayOf(num[0], num[1]))
        } else {
            callback.run(null)
        }
    }
    builder.setPositiveButton(positiveButton, listener)
    builder.setNegativeButton(negativeButton, listener)
    builder.setOnCancelListener(DialogInterface.OnCancelListener {
        callback.run(null)
    })
    // A light theme gets a different input-dialog icon.
    var iconResId = DialogHelper.getIconResId(0)
    if (ThemeUtil.isUsingLightTheme(context)) {
        iconResId = DialogHelper.getIconResId(2)
    }
    builder.setIcon(iconResId)
    val dialog = builder.create()
    // The tag is set only after create() and show(), because the dialog object exists only then.
    dialog.show()
    // update button name
    moveChk.tag = dialog
}

/**
 * Uses the same layout pattern as the auto-move dialog, but for a single number in min..max. The
 * positive button reports the parsed number. The negative button and a cancel report null.
 */
private fun showPageNumberDialogImpl(activity: ComicViewerFastActivity, context: Context, title: String?
        , message: String?, positiveButton: String?, negativeButton: String?, min: Int, max: Int
        , callback: ResultCallback<Int?>) {
    val inflater = context.getSystemService(
        Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    val layout = inflater.inflate(R.layout.comicviewer_pagemove, null, false) as ViewGroup

    val textView = layout.findViewById<View>(R.id.inputNumExpTv) as TextView
    textView.text = message
    val inputNumEd = layout.findViewById<View>(R.id.inputNumEd) as EditText
    val filterArray = arrayOfNulls<InputFilter>(1)
    filterArray[0] = RangeInputFilter(min.toString(), max.toString())
    inputNumEd.filters = filterArray
    val builder = RoundCornerDialogBuilder(context)
    builder.setTitle(title).setView(layout)
    val listener = DialogInterface.OnClickListener { dialog, which ->
        var num = -1
        if (which == DialogInterface.BUTTON_POSITIVE) {
            val inputStr = inputNumEd.text.toString()
            try {
                num = Integer.parseInt(inputStr)
            } catch (e: Exception) {
                LogUtil.e(e)
            }

            callback.run(num)
        } else {
            callback.run(null)
        }
    }
    builder.setPositiveButton(positiveButton, listener)
    builder.setNegativeButton(negativeButton, listener)
    builder.setOnCancelListener(DialogInterface.OnCancelListener {
        callback.run(null)
    })
    var iconResId = DialogHelper.getIconResId(0)
    if (ThemeUtil.isUsingLightTheme(context)) {
        iconResId = DialogHelper.getIconResId(2)
    }
    builder.setIcon(iconResId)

    val dialog = builder.create()
    dialog.show()
}

/**
 * This and the following one-line extensions are the public entry points. The work is done in the
 * matching private Impl function.
 */
fun ComicViewerFastActivity.showPageMoveDialog() {
    showPageMoveDialogImpl(this)
}

fun ComicViewerFastActivity.showImageOrientationDialog() {
    showImageOrientationDialogImpl(this)
}

fun ComicViewerFastActivity.showZoomModeDialog() {
    showZoomModeDialogImpl(this)
}

fun ComicViewerFastActivity.showReadDirectionDialog() {
    showReadDirectionDialogImpl(this)
}

fun ComicViewerFastActivity.loadHistoryList() {
    loadHistoryListImpl(this)
}

fun ComicViewerFastActivity.showImageSourceDialog(selectImageSource: ResultCallback<ComicViewerFastActivity.ImageSource>,
        selectFilePath: ResultCallback<String>) {
    showImageSourceDialogImpl(this, selectImageSource, selectFilePath)
}

fun ComicViewerFastActivity.applyScreenBrightness() {
    applyScreenBrightnessImpl(this)
}

fun ComicViewerFastActivity.applyRequestedOrientation() {
    applyRequestedOrientationImpl(this)
}

fun ComicViewerFastActivity.showImageSourceChooser(
        postRunnable: ResultCallback<ComicViewerFastActivity.ImageSource>) {
    showImageSourceChooserImpl(this, postRunnable)
}

fun ComicViewerFastActivity.showAutoPageMoveDialog(context: Context, title: String?, positiveButton: String?
        , negativeButton: String?, move: Boolean, pause: Int, min: Int, max: Int, callback: ResultCallback<Array<Int>?>) {
    showAutoPageMoveDialogImpl(this, context, title, positiveButton, negativeButton, move, pause
        , min, max, callback)
}

fun ComicViewerFastActivity.showPageNumberDialog(context: Context, title: String?, message: String?
        , positiveButton: String?, negativeButton: String?, min: Int, max: Int, callback: ResultCallback<Int?>) {
    showPageNumberDialogImpl(this, context, title, message, positiveButton, negativeButton
        , min, max, callback)
}

fun ComicViewerFastActivity.pickImageFromGallery() {
    try {
        var intent = Intent(Intent.ACTION_PICK)
        intent.type = "vnd.android.cursor.dir/image"
        startActivityForResult(intent, 201)
    } catch (e: ActivityNotFoundException) {
        LogUtil.e(e)
        try {
            var intent = Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
            startActivityForResult(intent, 201)
        } catch (e: ActivityNotFoundException) {
            LogUtil.e(e)
            try {
                var intent = Intent(Intent.ACTION_PICK)
                intent.type = "image/*"
                startActivityForResult(intent, 201)
            } catch (e: ActivityNotFoundException) {
                LogUtil.e(e)
                // The toast appears only when the last exception carries a message.
                if (e.message != null)
                    ToastUtil.show(this, R.string.msg_no_found_launcher)
            }

        }

    }

}

/**
 * Hiding the page controls also hides the thumbnail strip, so togglePageControls closes both.
 * showPageControls reopens only the page control layout.
 */
fun ComicViewerFastActivity.hidePageControls() {
    try {
        pageControlLayout.visibility = View.GONE
    } catch (e: Exception) {
        LogUtil.e(e)
    }

    hideThumbnailViews()
}

/**
 * Failures are logged and not thrown, so callers can hide the views at any point.
 */
fun ComicViewerFastActivity.hideThumbnailViews() {
    try {
        thumbnailListView.visibility = View.GONE
        thumbnailPanel.visibility = View.GONE
    } catch (e: Exception) {
        LogUtil.e(e)
    }

}

/**
 * Lets the user pick a past path and reopens it. A null or empty pick does nothing.
 */
private fun ComicViewerFastActivity.showHistoryDialog() {
    ComicHistoryDialog.show(this, this.getString(R.string.history_list),
        object : ResultCallback<String?>() {
            override fun run(selectedPath: String?) {
            if (selectedPath == null || selectedPath.length == 0) {
                return
            }
            // The viewer is reset before the existence check, so a missing path leaves the viewer
            // cleared and only shows a message.
            resetViewer(false)
            try {
                val file = File(selectedPath)
                currentFile = file
                initialFile = currentFile
                // The path becomes both the current and the initial file. The directory is the
                // path itself for a folder, or its parent for a file, before openComic runs.
                if (file.exists()) {
                    if (file.isDirectory) {
                        currentDirPath = file.absolutePath
                    } else {
                        currentDirPath = file.parentFile.absolutePath
                    }
                    openComic()
                } else {
                    showMessage(getString(R.string.msg_file_not_exist))
                }
            } catch (e: Exception) {
                LogUtil.e(e)
            }

        }
        }
    )
}

/**
 * Shows the layout only when there are pages, then syncs it. updatePageProgress skips hidden
 * views, so the layout must be visible first.
 */
fun ComicViewerFastActivity.showPageControls() {
    try {
        if (pageSource != null && pageSource.pageCount() > 0) {
            pageControlLayout.visibility = View.VISIBLE
            updatePageProgress()
        }
    } catch (e: Exception) {
        LogUtil.e(e)
    }

}

/**
 * Shows the thumbnail strip and panel but not the page control layout. The progress update then
 * scrolls the strip to the current page.
 */
fun ComicViewerFastActivity.showThumbnailsAndControls() {
    try {
        if (pageSource != null && pageSource.pageCount() > 0) {
            thumbnailListView.visibility = View.VISIBLE
            thumbnailPanel.visibility = View.VISIBLE
            updatePageProgress()
        }
    } catch (e: Exception) {
        LogUtil.e(e)
    }

}

fun ComicViewerFastActivity.togglePageControls() {
    // Decides by the page control layout alone, whatever state the thumbnail views are in.
    if (pageControlLayout.visibility == View.VISIBLE) {
        hidePageControls()
    } else {
        showPageControls()
    }
}

/**
 * Syncs the seek bar and thumbnail strip with the pager's current item. The seek bar range is
 * 0..pageCount-1, so a 20-page comic gets max 19, and the first page shows progress 0. Hidden
 * views are skipped.
 */
fun ComicViewerFastActivity.updatePageProgress() {
    if (pageSource == null || pageSource.pageCount() <= 0) return

    try {
        pageControlHelper.update()
        val index = viewPager.currentItem
        if (pageControlLayout.visibility == View.VISIBLE) {
            pageSeekBar.max = pageSource.pageCount() - 1
            pageSeekBar.progress = index
        }
        if (thumbnailListView.visibility == View.VISIBLE) {
            thumbnailListView.scrollToPosition(index)
        }
    } catch (e: Exception) {
        LogUtil.e(e)
    }

}

/**
 * Works like updatePageProgress but takes the index from the caller instead of the pager, and does
 * not call pageControlHelper.update().
 */
fun ComicViewerFastActivity.updatePageProgressAt(index: Int) {
    if (pageSource == null || pageSource.pageCount() <= 0) return

    try {
        if (pageControlLayout.visibility == View.VISIBLE) {
            pageSeekBar.max = pageSource.pageCount() - 1
            pageSeekBar.progress = index
        }
        if (thumbnailListView.visibility == View.VISIBLE) {
            thumbnailListView.scrollToPosition(index)
        }
    } catch (e: Exception) {
        LogUtil.e(e)
    }

}

/**
 * Stops any running auto move before the dialog opens. It starts again only if the user confirms
 * with the box checked.
 */
fun ComicViewerFastActivity.showAutoPageMoveSettings() {
    stopAutoMove()
    val okButton: String
    // The button label follows the saved state, Start when on and Stop when off, the same rule the
    // checkbox listener applies.
    if (autoMove) {
        okButton = this.getString(R.string.start)
    } else {
        okButton = this.getString(R.string.stop)
    }
    // The seconds field is limited to 1..50.
    showAutoPageMoveDialog(this, this.getString(R.string.auto_move_page),
        okButton, this.getString(R.string.cancel), autoMove, autoMoveSeconds, 1, 50,
        object : ResultCallback<Array<Int>?>() {
            override fun run(num: Array<Int>?) {
            if (num == null || num.size != 2) return
            // The size check drops a null or malformed result. Both values are saved before auto
            // move is started or stopped.
            autoMove = num[0] == 1
            autoMoveSeconds = num[1]
            PrefUtil.putBoolean(this@showAutoPageMoveSettings, autoMovePrefKey, autoMove)
            PrefUtil.putInt(this@showAutoPageMoveSettings, autoMoveSecondsPrefKey, autoMoveSeconds)
            if (autoMove) {
                startAutoMove()
            } else {
                stopAutoMove()
            }
        }
        }
    )
}

fun ComicViewerFastActivity.showBrightnessDialog() {
    // Does nothing without a touch image. The drawing cache is built before the view's picture is
    // handed on.
    if (touchImage == null) return
    touchImage.buildDrawingCache()
    BrightDialog.show(this, "Screen Bright",
        touchImage.drawingCache, brightness
        , object : ResultCallback<Int?>() {
            override fun run(brightValue: Int?) {
            if (brightValue == null) return
            // A non-null value is stored, saved as a percentage and applied through
            // applyScreenBrightness, which reads it back from preferences.
            brightness = brightValue
            PrefUtil.putInt(this@showBrightnessDialog, brightnessPrefKey, brightness)
            applyScreenBrightness()
        }
        }
    )
}

/**
 * Asks for confirmation before clearing. Only OK runs clearHistory, while Cancel just closes the
 * dialog.
 */
fun ComicViewerFastActivity.confirmClearHistory() {
    val builder = RoundCornerDialogBuilder(this)
    builder.setTitle(this.getString(R.string.del_history_list)).setMessage(this.getString(R.string.msg_clear_history))
        .setPositiveButton(this.getString(R.string.ok_btn),
            DialogInterface.OnClickListener { di, i -> clearHistory(di, i) }
        )
        .setNegativeButton(this.getString(R.string.cancel_btn),
            DialogInterface.OnClickListener { di, i -> dismissDialog(di, i) }
        )
    var iconResId = DialogHelper.getIconResId(0)
    if (ThemeUtil.isUsingLightTheme(this)) {
        iconResId = DialogHelper.getIconResId(2)
    }
    builder.setIcon(iconResId)
    builder.create().show()
}

/**
 * Dismisses first so the dialog closes at once. The task lambda returns null to fit the Void
 * result type, and its outcome goes to ClearHistoryListener.
 */
private fun clearHistory(dialog: DialogInterface, which: Int) {
    dialog.dismiss()
    try {
        val task = RxAsyncTask<Void>({
            HistoryDao(ImageViewerApp.instance).deleteAllItems()
            null
        }, ClearHistoryListener())
        task.execute()
    } catch (e: Exception) {
        LogUtil.e(e)
    }

}

private fun dismissDialog(dialog: DialogInterface, which: Int) {
    dialog.dismiss()
}
