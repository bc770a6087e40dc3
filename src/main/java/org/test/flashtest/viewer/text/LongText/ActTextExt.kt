/*
 * Extension functions that let ActText offer an open dialog and drive a seek panel for jumping
 * through a long list. toggleSeekBar shows the panel and syncs the bar to the list.
 * attachSeekBarListener turns user drags into list scrolls and, on release, schedules the panel to
 * hide through the activity's hideHandler and hideTask. cancelHideTask withdraws that pending
 * hide.
 */
package org.test.flashtest.viewer.text.LongText

import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.SeekBar
import com.dalvero.myedit.R
import callback.ResultCallback
import org.test.flashtest.viewer.text.dialog.TvStartDialog

fun ActText.showOpenDialog(
    selectTextSource: ResultCallback<Any?>,
    selectFilePath: ResultCallback<Any?>
) {
    // File and album choices report a PickSource through selectTextSource, while a chosen path
    // goes to selectFilePath instead.
    TvStartDialog.show(
        this,
        getString(R.string.open),
        { pickFile(selectTextSource) },
        { pickAlbum(selectTextSource) },
        { filepath -> runWithFilePath(selectFilePath, filepath) }
    )
}

private fun pickFile(selectTextSource: ResultCallback<Any?>) {
    selectTextSource.run(ActText.PickSource.File)
}

private fun pickAlbum(selectTextSource: ResultCallback<Any?>) {
    selectTextSource.run(ActText.PickSource.Album)
}

private fun runWithFilePath(selectFilePath: ResultCallback<Any?>, filepath: String) {
    selectFilePath.run(filepath)
}

fun ActText.cancelHideTask() {
    // Copied to locals so the null checks hold for the mutable properties; nothing is removed if
    // no hide was ever scheduled.
    val handler = hideHandler
    val task = hideTask
    if (handler != null && task != null) {
        handler.removeCallbacks(task)
    }
}

fun ActText.hidePanel() {
    if (seekPanel.visibility == View.VISIBLE) {
        seekPanel.visibility = View.GONE
    }
}

fun ActText.attachSeekBarListener() {
    seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {

        override fun onProgressChanged(s: SeekBar, progress: Int, fromUser: Boolean) {
            // Only drags move the list, so setting progress in toggleSeekBar does not scroll it.
            if (fromUser) {
                listView.post { scrollToPosition(progress) }
            }
        }

        override fun onStartTrackingTouch(s: SeekBar) {
            cancelHideTask()
        }

        override fun onStopTrackingTouch(s: SeekBar) {
            cancelHideTask()

            if (hideHandler == null) {
                hideHandler = Handler(Looper.getMainLooper())
            }

            // A fresh task replaces the cancelled one, so the panel hides 2000 ms after the last
            // release.
            hideTask = Runnable { hideSeekPanel() }

            val handler = hideHandler
            val task = hideTask

            if (handler != null && task != null) {
                handler.postDelayed(task, 2000)
            }
        }

        private fun scrollToPosition(progress: Int) {
            // If the target row is on screen, its child index is progress minus the first visible
            // position (12 − 10 = 2), and reusing its top avoids a jump.
            val v = listView.getChildAt(progress - listView.firstVisiblePosition)

            if (v != null) {
                val top = v.top
                listView.setSelectionFromTop(progress, top)
            } else {
                listView.setSelection(progress)
            }
        }

        private fun hideSeekPanel() {
            seekPanel.visibility = View.GONE
        }
    })
}

fun ActText.toggleSeekBar() {
    if (seekPanel.visibility == View.VISIBLE) {
        seekPanel.visibility = View.GONE
        return
    }

    val lv = listView
    val adapter = listAdapter

    lv ?: return
    adapter ?: return

    val MAX = adapter.count

    // With 20 or fewer rows nothing is shown; max is count − 1 so progress equals a row index,
    // e.g. 100 rows give 0..99.
    if (MAX > 20) {
        seekBar.max = MAX - 1

        val firstVisiblePosition = lv.firstVisiblePosition
        seekBar.progress = firstVisiblePosition

        seekPanel.visibility = View.VISIBLE
    }
}
