/*
 * Offers three ways to start the comic viewer: open a file, open the gallery, or reopen a path
 * from the reading history. create() stores the three callbacks and shows the dialog, and showing
 * runs onCreate. onCreate sets the layout, finds the views, binds the listeners and then loads
 * history through RxAsyncTask. The loaded rows fill the history list that backs HistoryAdapter,
 * and every choice runs its callback and then dismisses the dialog, which clears that list.
 */
package org.test.flashtest.viewer.comic.dialog

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import app.ui.dialog.DialogHelper
import db.HistoryDao
import db.HistoryItem
import function.OneArgFunction
import java.util.Vector
import org.dalvero.zipperplus7.R
import org.test.flashtest.ImageViewerApp
import org.test.flashtest.customview.roundcorner.RoundCornerDialog
import org.test.flashtest.util.LogUtil
import org.test.flashtest.util.ThemeUtil
import org.test.flashtest.util.async.RxAsyncTask

class ComicStartDialog(private val activity: Activity) :
    RoundCornerDialog(activity),
    DialogInterface.OnCancelListener,
    DialogInterface.OnDismissListener,
    View.OnClickListener {
    private val useLightTheme: Boolean = ThemeUtil.isUsingLightTheme(activity)

    private lateinit var historyList: ListView
    private lateinit var btnOpenFile: Button
    private lateinit var btnOpenGallery: Button

    private var onFileOpen: (() -> Unit)? = null
    private var onGalleryOpen: (() -> Unit)? = null
    private var onHistorySelect: OneArgFunction? = null

    /**
     * HistoryAdapter receives this same list by reference, so changing it and then calling
     * notifyDataSetChanged updates the rows.
     */
    private val history: MutableList<HistoryItem> = ArrayList()
    private lateinit var historyAdapter: HistoryAdapter
    private lateinit var dao: HistoryDao

    init {
        setOnCancelListener(this)
        setOnDismissListener(this)
    }

    private fun initHistoryList() {
        historyList = findViewById<ListView>(R.id.historyList)
        historyList.emptyView = findViewById(R.id.emptyView)

        historyAdapter = HistoryAdapter(activity, history)
        historyList.adapter = historyAdapter

        btnOpenFile = findViewById(R.id.btnOpenFile)
        btnOpenGallery = findViewById(R.id.btnOpenGallery)
    }

    private fun loadHistory() {
        dao = HistoryDao(ImageViewerApp.instance)

        RxAsyncTask(
            { dao.getItems(0, 5) },
            object : RxAsyncTask.OnResultListener<Vector<HistoryItem>> {
                override fun onResult(result: Vector<HistoryItem>?) {
                    // A null or empty result leaves the list as it was, so the empty view stays
                    // visible when there is no history.
                    if (result == null || result.isEmpty()) return

                    history.clear()
                    history.addAll(result)
                    historyAdapter.notifyDataSetChanged()
                }

                override fun onError(th: Throwable?) {
                    if (th != null) {
                        LogUtil.e(th)
                    }
                }
            },
        ).execute()
    }

    private fun bindListeners() {
        historyList.onItemClickListener =
            AdapterView.OnItemClickListener { _, _, position, _ ->
                if (position < 0 || position >= history.size) return@OnItemClickListener
                val item = history[position]
                onHistorySelect?.invoke(item.path)
                this.dismiss()
            }

        btnOpenFile.setOnClickListener(this)
        btnOpenGallery.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        // A null view or any other id returns early, so no callback runs and the dialog stays
        // open.
        val callback = when (v?.id) {
            R.id.btnOpenFile -> onFileOpen
            R.id.btnOpenGallery -> onGalleryOpen
            else -> return
        }

        callback?.invoke()
        dismiss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The layout must be set before initHistoryList runs, because its findViewById calls
        // search this content view.
        setContentView(R.layout.comicviewer_start_dialog)

        val resId = if (useLightTheme) DialogHelper.getIconResId(2) else DialogHelper.getIconResId(0)
        window?.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, resId)
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        initHistoryList()
        bindListeners()
        // Loading starts last because onResult calls notifyDataSetChanged on the adapter, which
        // must already exist.
        loadHistory()
    }

    override fun onDismiss(dialog: DialogInterface?) {
        history.clear()
    }

    override fun onCancel(dialog: DialogInterface?) {
        // nothing
    }

    private inner class HistoryAdapter(
        context: Context,
        private val items: List<HistoryItem>,
    ) : ArrayAdapter<HistoryItem>(context, R.layout.comic_start_list_row, items) {
        private val inflater: LayoutInflater = LayoutInflater.from(context)

        override fun getView(
            position: Int,
            convertView: View?,
            parent: ViewGroup,
        ): View {
            // Reuses a recycled row when one is given; if the item is missing, the row is returned
            // unchanged.
            val view = convertView ?: inflater.inflate(R.layout.comic_start_list_row, parent, false)!!
            val item = getItem(position) ?: return view

            val tvFileName = view.findViewById<TextView>(R.id.historyFileName)
            val tvFilePath = view.findViewById<TextView>(R.id.historyFilePath)

            // The first line shows the name after the last "/" (the whole path when it has none),
            // and the second line shows the full path.
            val path = item.path!!
            val title = path.substringAfterLast("/", path)

            tvFileName.text = title
            tvFilePath.text = path
            // Selecting the path TextView lets it scroll as a marquee when its layout uses that
            // ellipsize mode.
            tvFilePath.isSelected = true

            return view
        }
    }

    companion object {
        fun create(
            activity: Activity,
            title: String,
            onFileOpen: () -> Unit,
            onGalleryOpen: () -> Unit,
            onHistorySelect: OneArgFunction,
        ): ComicStartDialog =
            ComicStartDialog(activity).apply {
                // The feature is requested before show(), since show() runs onCreate and
                // setContentView, and window features cannot be requested after content is set.
                window?.requestFeature(Window.FEATURE_LEFT_ICON)
                setTitle(title)

                // The callbacks are stored before show() and read only when the user clicks, so
                // every click sees these values.
                this.onFileOpen = onFileOpen
                this.onGalleryOpen = onGalleryOpen
                this.onHistorySelect = onHistorySelect

                show()
            }
    }
}
