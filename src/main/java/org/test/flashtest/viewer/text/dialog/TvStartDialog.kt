/*
 * The long-text viewer's start dialog: open a file, open from another app (album), or reopen one
 * of the texts read last. Each choice runs its callback and dismisses the dialog.
 */
package org.test.flashtest.viewer.text.dialog

import android.app.Activity
import android.os.Bundle
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import org.dalvero.zipperplus7.R
import org.test.flashtest.customview.roundcorner.RoundCornerDialog
import org.test.flashtest.viewer.text.LongText.ActText

/**
 * Private constructor: a dialog is made only through show, which sets the title and shows it at
 * once.
 */
class TvStartDialog private constructor(
    private val activity: Activity,
    private val onFile: () -> Unit,
    private val onAlbum: () -> Unit,
    private val onPath: (String) -> Unit,
) : RoundCornerDialog(activity) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.tv_start_dialog)
        // Widens the window to the full screen width, with its height fitting the content.
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        // Up to five recent entries from ActText; the same list backs the adapter and the click
        // handler, so a row's position indexes straight into it.
        val recent = ActText.getRecentTexts(activity, 5)
        val historyList = findViewById<ListView>(R.id.tvHistoryList)
        // With no recent entries, the empty view is shown in place of the list.
        historyList.emptyView = findViewById(R.id.tvHistoryEmpty)
        historyList.adapter = ArrayAdapter(activity, android.R.layout.simple_list_item_1, recent)
        historyList.setOnItemClickListener { _, _, position, _ ->
            onPath(recent[position])
            dismiss()
        }
        findViewById<Button>(R.id.tvOpenFileBtn).setOnClickListener {
            onFile()
            dismiss()
        }
        findViewById<Button>(R.id.tvOpenAlbumBtn).setOnClickListener {
            onAlbum()
            dismiss()
        }
    }

    companion object {
        @JvmStatic
        fun show(
            activity: Activity,
            title: String,
            onFile: () -> Unit,
            onAlbum: () -> Unit,
            onPath: (String) -> Unit,
        ): TvStartDialog =
            TvStartDialog(activity, onFile, onAlbum, onPath).apply {
                // The title is set before show, so it is already in place when the dialog first
                // appears.
                setTitle(title)
                show()
            }
    }
}
