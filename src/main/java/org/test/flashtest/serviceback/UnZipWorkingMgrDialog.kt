/*
 * Shows the unzip service's pending and running jobs in a dialog-styled activity and lets the user
 * cancel them or open a finished job's output. On creation or a new intent, initialize checks that
 * the service is running and, 300 ms later, binds to it. onServiceConnected then registers the
 * callback, and loadWorks fills the shared works vector that the inner adapter reads. Each
 * callback method finds the row by job id, updates it and refreshes the list, scrolling at most
 * once per job. The activity finishes itself when the service is not running, binding fails or no
 * open job is left.
 */
package org.test.flashtest.serviceback

import android.app.ActivityManager
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.ServiceConnection
import android.content.res.Configuration
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.IBinder
import android.os.RemoteException
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.ViewSwitcher
import app.ui.dialog.DialogHelper
import formatter.PathFormatter
import settings.AppSettings
import org.dalvero.zipperplus7.R
import org.test.flashtest.ScrollMain
import org.test.flashtest.customview.GalaxyMenuAppCompatActivity
import org.test.flashtest.customview.roundcorner.RoundCornerDialogBuilder
import org.test.flashtest.serviceback.data.UnZipWork
import org.test.flashtest.serviceback.interfaces.IUnZipCallback
import org.test.flashtest.serviceback.interfaces.IUnZipService
import org.test.flashtest.util.LogUtil
import org.test.flashtest.util.ThemeUtil
import org.test.flashtest.util.UIControlUtil
import org.test.flashtest.util.Util
import java.io.File
import java.util.Vector

/**
 * Dialog-styled activity that is its own click listener for the Cancel all and Close buttons,
 * while the row buttons are handled by the adapter.
 */
class UnZipWorkingMgrDialog : GalaxyMenuAppCompatActivity(), View.OnClickListener {
    private val tag = UnZipWorkingMgrDialog::class.java.simpleName

    private lateinit var rootView: ViewGroup
    private lateinit var workingList: ListView
    private lateinit var cancelAllBtn: Button
    private lateinit var closeBtn: Button
    private lateinit var loadingProgressBar: ProgressBar
    /**
     * Created in onCreate and set to null in onDestroy, so callbacks that arrive after destruction
     * see null and do nothing.
     */
    private var adapter: UnZipWorkAdapter? = null
    /**
     * Remote proxy set in onServiceConnected; it is null until the connection is made and again
     * after a disconnect.
     */
    private var service: IUnZipService? = null
    /**
     * Holds the result of bindService, which does not mean the connection is made yet, so
     * isServiceBound also checks service.
     */
    private var bound = false
    /**
     * Holds only the unfinished, uncancelled jobs copied in by loadWorks, and the adapter's rows
     * are exactly its elements in order.
     */
    private var works: Vector<UnZipWork>? = null
    /**
     * Id of the last job scrolled to, not a row index; -1 means no scroll yet.
     */
    private var selectedRow = -1

    /**
     * Receives work events from the service.
     */
    private val callback: IUnZipCallback = object : IUnZipCallback.Stub() {
        // Only refreshes the list; dest is not read, and an id not in the list leaves everything
        // untouched.
        override fun onFileStarted(dest: String, id: Int) {
            val workAdapter = adapter
            if (workAdapter != null) {
                for (i in 0 until workAdapter.getCount()) {
                    val obj: Any? = workAdapter.getItem(i)
                    if (obj != null && obj is UnZipWork && obj.workId == id) {
                        try {
                            workAdapter.notifyDataSetChanged()
                        } catch (e: Exception) {
                            LogUtil.e(e)
                        }
                        break
                    }
                }
            }
        }

        // Refreshes the list and scrolls to the job's row, and scrollToRow ignores repeated
        // scrolls for the same id.
        override fun onFileChanged(dest: String, id: Int) {
            val workAdapter = adapter
            if (workAdapter != null) {
                for (i in 0 until workAdapter.getCount()) {
                    val obj: Any? = workAdapter.getItem(i)
                    if (obj != null && obj is UnZipWork && obj.workId == id) {
                        try {
                            workAdapter.notifyDataSetChanged()
                            scrollToRow(obj.workId, i)
                        } catch (e: Exception) {
                            LogUtil.e(e)
                        }
                        break
                    }
                }
            }
        }

        // Applies a job's final result to its row, then hides Cancel all once no job in the list
        // is still open.
        override fun onWorkFinished(id: Int, code: Int, extraMsg: String) {
            // callback from service
            val workAdapter = adapter
            if (workAdapter != null) {
                for (i in 0 until workAdapter.getCount()) {
                    val obj = workAdapter.getItem(i) as UnZipWork
                    if (obj.workId == id) {
                        // found.
                        obj.finished = true
                        // Code 2 marks the job cancelled, so the row gets the cancel label and an
                        // unclickable button. Code 1 sets working, so the row ends as a normal
                        // finished job with the open label. Any other code sets failed and stores
                        // extraMsg for the error dialog.
                        when (code) {
                            2 -> {
                                obj.cancelled = true
                                obj.succeeded = false
                            }
                            1 -> obj.succeeded = true
                            else -> {
                                obj.failed = true
                                obj.succeeded = false
                                obj.errorMessage = extraMsg
                            }
                        }
                        workAdapter.notifyDataSetChanged()
                        scrollToRow(obj.workId, i)
                        break
                    }
                }
            }
            // Any job that is neither finished nor cancelled returns early and keeps Cancel all
            // visible, while an empty list falls straight through to hiding it.
            val workList = works
            if (workList != null) {
                val size = workList.size
                if (size > 0) {
                    for (unzipWork in workList) {
                        if (!unzipWork.finished && !unzipWork.cancelled) return
                    }
                }
                runOnUiThread { cancelAllBtn.visibility = View.GONE }
            }
        }

        // Status changes are ignored by this screen.
        override fun onWorkStateIgnored(id: Int, status: Int) {}
        // Copies the sizes and percent into the matching job through update and redraws the list;
        // progress events never scroll.
        override fun onProgressUpdated(id: Int, fileSize: Long, fileDone: Long, sizeAll: Long, sizeAllDone: Long, percent: Int) {
            val workAdapter = adapter
            if (workAdapter != null) {
                for (i in 0 until workAdapter.getCount()) {
                    val obj: Any? = workAdapter.getItem(i)
                    if (obj != null && obj is UnZipWork && obj.workId == id) {
                        // found.
                        runOnUiThread {
                            try {
                                obj.updateProgress(fileSize, fileDone, sizeAll, sizeAllDone, percent)
                                workAdapter.notifyDataSetChanged()
                            } catch (e: Exception) {
                                LogUtil.e(e)
                            }
                        }
                        break
                    }
                }
            }
        }

        // Uses the same lookup as onWorkChanged: it redraws the list, then scrolls once to the
        // job.
        override fun onItemChanged(id: Int) {
            val workAdapter = adapter
            if (workAdapter != null) {
                for (i in 0 until workAdapter.getCount()) {
                    val obj: Any? = workAdapter.getItem(i)
                    if (obj != null && obj is UnZipWork && obj.workId == id) {
                        try {
                            workAdapter.notifyDataSetChanged()
                            scrollToRow(obj.workId, i)
                        } catch (e: Exception) {
                            LogUtil.e(e)
                        }
                        break
                    }
                }
            }
        }
    }

    // For binding with service
    private val serviceConnection: ServiceConnection = object : ServiceConnection {
        // Unregistering before registering keeps a reconnect from adding the same callback twice.
        // The job list is loaded only after registration, so changes made after that snapshot
        // reach the callback.
        override fun onServiceConnected(className: ComponentName, iservice: IBinder) {
            service = IUnZipService.Stub.asInterface(iservice)
            try {
                service?.unregisterCallback(callback)
                service?.registerCallback(callback)
            } catch (e: RemoteException) {
                LogUtil.e(tag, "RemoteException", e)
            }
            loadWorks()
        }

        // Called when the service's process goes away. The unregister call may then throw
        // RemoteException, which is logged, and clearing service makes isServiceBound return
        // false.
        override fun onServiceDisconnected(className: ComponentName) {
            try {
                service?.unregisterCallback(callback)
            } catch (e: RemoteException) {
                LogUtil.e(tag, "RemoteException", e)
            }
            service = null
        }
    }

    /**
     * On the first call it starts and binds the service; when already bound it only reloads the
     * job list. If bindService returns false the activity finishes, since nothing else could fill
     * the list.
     */
    private fun connectService() {
        if (!bound) {
            val intent = Intent("org.test.flashtest.serviceback.UnZipService")
            intent.setPackage(packageName)
            // startService returns null when no matching service is found; that failure is only
            // logged, and binding is still attempted.
            if (startService(intent) == null) {
                LogUtil.e(tag, "startService failed")
            }
            // the service was started above, so bind without BIND_AUTO_CREATE
            bound = bindService(intent, serviceConnection, 0)
        } else {
            loadWorks()
        }
        if (!bound) {
            finish()
        }
    }

    /**
     * Check and connect to service if needed.
     */
    private fun checkAndConnect() {
        // Skipped while finishing, and when the service is both bound and connected. A bound but
        // not yet connected state still reaches connectService, which then calls loadWorks; with
        // service null that only hides the loading bar.
        if (!isFinishing() && !isServiceBound()) {
            connectService()
        }
    }

    /**
     * Check if service is bound.
     *
     * @return true if bound
     */
    private fun isServiceBound(): Boolean {
        return bound && service != null
    }

    /**
     * Compares the class name of every running service reported by ActivityManager with
     * UnZipService's; Integer.MAX_VALUE removes the limit on how many are returned.
     */
    private fun isServiceRunning(): Boolean {
        val manager: ActivityManager = getSystemService(ACTIVITY_SERVICE) as ActivityManager
        val list = manager.getRunningServices(Integer.MAX_VALUE)
        for (service in list) {
            if (UnZipService::class.java.getName() == service.service.className) {
                return true
            }
        }
        return false
    }

    /**
     * Reapplies the app's chosen language whenever this activity receives a configuration change
     * itself.
     */
    override fun onConfigurationChanged(config: Configuration) {
        super.onConfigurationChanged(config)
        Util.changeLanguage(this)
    }

    /**
     * The theme is set before super.onCreate and setContentView so the dialog style applies; theme
     * modes 0 and 1 both pick the dark variant.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        when (AppSettings.getInstance().themeType) {
            0, 1 -> setTheme(R.style.Theme_UnZipWorkingMgrDialog_Dark)
            else -> setTheme(R.style.Theme_UnZipWorkingMgrDialog)
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.services_working_mgr_dialog)
        // Touches outside the dialog do not close it. Only the Close button, an empty job list or
        // opening a result does.
        setFinishOnTouchOutside(false)

        // initialize
        rootView = findViewById(R.id.cvRootView)
        workingList = findViewById(R.id.workingList)
        cancelAllBtn = findViewById(R.id.cancelAllBtn)
        closeBtn = findViewById(R.id.closeBtn)
        loadingProgressBar = findViewById(R.id.loadingProgressBar)
        // The layout's background is replaced only when the helper returns a drawable.
        val darkDrawable: Drawable? = UIControlUtil.getDialogDarkBackDrawable(this)
        darkDrawable?.let { rootView.setBackground(it) }
        // works and adapter must exist before initialize, because the connection callback fills
        // works and notifies the adapter.
        works = Vector()
        adapter = UnZipWorkAdapter()
        workingList.setAdapter(adapter)
        cancelAllBtn.setOnClickListener(this)
        closeBtn.setOnClickListener(this)
        initialize()
        initGalaxyMenu()
    }

    /**
     * A new intent to the running instance repeats the running check and reconnect; when the
     * service is already bound and connected, checkAndConnect does nothing.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        initialize()
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * super is not called, so no view state is saved, and a recreated instance starts from a fresh
     * connection.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        // do not save states
    }

    /**
     * Unbinds and unregisters first, then detaches and drops the adapter and the list, so later
     * callbacks find adapter null and stop.
     */
    override fun onDestroy() {
        super.onDestroy()
        try {
            disconnectService(serviceConnection)
        } catch (ex: Exception) {
            LogUtil.e(ex)
        }
        workingList.adapter = null
        adapter = null
        if (works != null) {
            works!!.clear()
        }
        works = null
    }

    /**
     * Finishes at once when the service is not running, so this screen never brings a stopped
     * service up. Otherwise the connection is deferred 300 ms through the list's message queue and
     * rechecked by checkAndConnect when it runs.
     */
    private fun initialize() {
        if (!isServiceRunning()) {
            finish()
            return
        }
        // connect service
        workingList.postDelayed(Runnable { checkAndConnect() }, 300)
    }

    /**
     * Dispatches by view id; any other id is ignored.
     */
    override fun onClick(v: View) {
        val id = v.id
        when (id) {
            R.id.cancelAllBtn -> confirmCancelAll()
            R.id.closeBtn -> finish()
        }
    }

    /**
     * Opens the file browser at the folder, or at the parent of a file.
     *
     * @param folder File
     */
    private fun openFolder(folder: File) {
        // A directory is opened as it is; any other path opens its parent folder.
        val folderPath: String = (if (folder.isDirectory()) {
            folder.getAbsolutePath()
        } else {
            folder.getParent()
        })!!
        val intent = Intent()
        intent.setClass(getApplicationContext(), ScrollMain::class.java)
        // The same path is passed as both the start folder and the browser root of the file
        // browser activity.
        intent.putExtra("startpath", folderPath)
        intent.putExtra("browserroot", folderPath)
        startActivity(intent)
    }

    /**
     * Asks for confirmation before cancelling every job, with an icon chosen by whether the light
     * theme is in use.
     */
    private fun confirmCancelAll() {
        val alertDialog = RoundCornerDialogBuilder(this)
            .setTitle(getString(R.string.notice_caption))
            .setMessage(getString(R.string.msg_cancel_all_job))
            .setPositiveButton(getString(R.string.ok_btn)) { dialog, which -> onCancelAllConfirmed(dialog, which) }
            .setNegativeButton(getString(R.string.cancel_btn)) { dialog, which -> onCancelAllDismissed(dialog, which) }
            .create()
        if (ThemeUtil.isUsingLightTheme(this)) {
            alertDialog.setIcon(DialogHelper.getIconResId(2))
        } else {
            alertDialog.setIcon(DialogHelper.getIconResId(0))
        }
        alertDialog.show()
    }

    /**
     * Dismisses the dialog first; a dismiss failure is logged and cancelling still goes ahead.
     * After cancelAll, loadWorks takes a new snapshot and finishes the activity when no open job
     * remains.
     */
    private fun onCancelAllConfirmed(dialog: DialogInterface, which: Int) {
        try {
            dialog.dismiss()
        } catch (ex: Exception) {
            LogUtil.e(ex)
        }
        // Without a connection the confirmation does nothing.
        val unZipService = service
        if (unZipService != null) {
            // cancel all work
            try {
                unZipService.cancelAllWorks()
                loadWorks()
            } catch (ex: Exception) {
                LogUtil.e(ex)
            }
        }
    }

    private fun onCancelAllDismissed(dialog: DialogInterface, which: Int) {
        try {
            dialog.dismiss()
        } catch (ex: Exception) {
            LogUtil.e(ex)
        }
    }

    /**
     * Replaces works with a fresh snapshot from the service, keeping only non-null jobs that are
     * neither cancelled nor finished. For example, three jobs of which one has finished leave two
     * rows. If nothing is kept, the result is not an ArrayList or the call throws, hasWork stays
     * false and the activity finishes. With no service connected it only hides the loading bar.
     */
    private fun loadWorks() {
        if (service != null) {
            var hasWork = false
            try {
                // Holds the activity's lock while works is cleared and refilled, so another
                // synchronized reload cannot interleave with it.
                synchronized(this) {
                    if (works != null) {
                        works!!.clear()
                    }
                    @Suppress("UNCHECKED_CAST")
                    val allWorks = service?.allWorks as? ArrayList<UnZipWork?>
                    if (allWorks != null) {
                        val filterWorks: MutableList<UnZipWork> = ArrayList()
                        for (w in allWorks) {
                            if (w != null && !w.cancelled && !w.finished) {
                                filterWorks.add(w)
                            }
                        }
                        if (works != null) {
                            works!!.addAll(filterWorks)
                        }
                        adapter?.notifyDataSetChanged()
                        if (filterWorks.size > 0) {
                            hasWork = true
                        }
                    }
                }
            } catch (ex: Exception) {
                LogUtil.e(ex)
            }
            if (!hasWork) {
                finish()
                return
            }
        }
        loadingProgressBar.visibility = View.GONE
    }

    /**
     * Unbinds only when bindService had succeeded. It then unregisters the callback through the
     * proxy if one is still set, and clears the proxy.
     */
    private fun disconnectService(conn: ServiceConnection) {
        if (bound) {
            unbindService(conn)
            bound = false
        }
        try {
            service?.unregisterCallback(callback)
        } catch (e: RemoteException) {
            LogUtil.e(tag, "RemoteException", e)
        }
        service = null
    }

    /**
     * Adapter for the list of unzip works.
     */
    private inner class UnZipWorkAdapter : BaseAdapter(), View.OnClickListener {
        /**
         * The inflater and the button labels are resolved once, when the adapter is created.
         */
        private val inf: LayoutInflater
        private val cancelStr: String
        private val openStr: String
        private val failStr: String
        /**
         * These fields hold the views of whichever row getView handled last and are overwritten on
         * every call.
         */
        private lateinit var fileAllTitle: TextView
        private lateinit var fileOneTitle: TextView
        private lateinit var fileOneProgress: ProgressBar
        private lateinit var fileAllProgress: ProgressBar
        private lateinit var resultBtn: Button
        private lateinit var deleteBtn: ImageView
        private lateinit var viewSwitcher: ViewSwitcher

        init {
            inf = getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
            cancelStr = getString(R.string.cancel)
            // The open label is read from a different R class than the other strings.
            openStr = getString(com.dalvero.myedit.R.string.open)
            failStr = getString(R.string.fail)
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        /**
         * Returns zero once onDestroy has set works to null.
         */
        override fun getCount(): Int {
            return if (works != null) {
                works!!.size
            } else 0
        }

        /**
         * Returns null for positions outside works instead of throwing.
         */
        override fun getItem(position: Int): Any? {
            return works?.getOrNull(position)
        }

        /**
         * Rows are not selectable; the user acts only through each row's buttons.
         */
        override fun isEnabled(position: Int): Boolean {
            return false
        }

        /**
         * Reuses convertView when one is given, looks up the row's child views each time, then
         * fills them from the job at position.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val rowView: LinearLayout = if (convertView == null) {
                inf.inflate(R.layout.services_working_mgr_dialog_listrow, parent, false) as LinearLayout
            } else {
                convertView as LinearLayout
            }
            fileOneTitle = rowView.findViewById(R.id.fileOneTitle)
            fileOneProgress = rowView.findViewById(R.id.fileOneProgress)
            fileAllTitle = rowView.findViewById(R.id.fileAllTitle)
            fileAllProgress = rowView.findViewById(R.id.fileAllProgress)
            viewSwitcher = rowView.findViewById(R.id.viewSwitcher)
            deleteBtn = rowView.findViewById(R.id.deleteBtn)
            resultBtn = rowView.findViewById(R.id.resultBtn)
            // A missing job leaves a recycled row showing its old contents.
            val work = getItem(position) as? UnZipWork ?: return rowView
            var fileAllPercent = 0
            var fileOnePercent = 0
            var fileOnePercentStr = ""
            var fileAllTitleStr = ""
            var fileOneTitleStr = ""
            // When status is 2 and code is 86, the row uses the job's overall percent from the
            // service and hides the per-file bar. Every other job derives both bars from byte and
            // file counts.
            if (work.state == 2 && work.phase == 86) {
                // copy mode title
                val indexTitle = "[ " + work.doneFileCount + " ] "
                // While unfinished, a missing file name shows Waiting... after the bracketed
                // index, and once finished it shows nothing there.
                if (!work.finished) {
                    this.fileOneTitle.text = indexTitle + (work.currentFileName?.let { PathFormatter.format(it) } ?: "Waiting...")
                } else {
                    this.fileOneTitle.text = indexTitle + (work.currentFileName?.let { PathFormatter.format(it) } ?: "")
                }
                fileAllPercent = work.totalPercent
                this.fileOneTitle.isSelected = true
                fileOneProgress.visibility = View.INVISIBLE
                // For example, percent 40 gives [40%] followed by the formatted job title.
                this.fileAllTitle.text = "[" + fileAllPercent + "%]" + PathFormatter.format(work.srcPath)
                this.fileAllTitle.isSelected = true
                fileAllProgress.progress = fileAllPercent
            } else {
                // compress mode, decompress mode title
                if (work.currentFileSize > 0L) {
                    // The size check above prevents division by zero. For example, 512 of 2048
                    // bytes done gives 25.0, shown as [25%].
                    val fileOne: Double = work.currentFileDone.toDouble() / work.currentFileSize * 100
                    fileOnePercent = fileOne.toInt()
                    fileOnePercentStr = "[" + fileOnePercent + "%] "
                }
                // fileIndex over fileCount drives the overall bar. For example, file 3 of 12 gives
                // 25 percent while the title shows [3/12].
                if (work.totalFileCount > 0L) {
                    val fileAll: Double = work.doneFileCount.toDouble() / work.totalFileCount * 100
                    fileAllPercent = fileAll.toInt()
                }
                // The percent prefix stays empty until the current file's size is known, so the
                // title then starts with a space.
                fileOneTitleStr = fileOnePercentStr
                if (!work.finished) {
                    fileOneTitleStr += " " + (work.currentFileName?.let { PathFormatter.format(it) } ?: "Waiting...")
                } else {
                    fileOneTitleStr += " " + (work.currentFileName?.let { PathFormatter.format(it) } ?: "")
                }
                this.fileOneTitle.text = fileOneTitleStr
                this.fileOneTitle.isSelected = true
                fileOneProgress.visibility = View.VISIBLE
                fileOneProgress.progress = fileOnePercent
                fileAllTitleStr = "[" + work.doneFileCount + "/" + work.totalFileCount + "] " + PathFormatter.format(work.srcPath)
                this.fileAllTitle.text = fileAllTitleStr
                this.fileAllTitle.isSelected = true
                fileAllProgress.progress = fileAllPercent
            }
            // Cancelled or failed jobs replace what was drawn above with empty progress bars and
            // the plain, unformatted title.
            if (work.cancelled || work.failed) {
                fileOneProgress.progress = 0
                this.fileOneTitle.text = ""
                fileAllProgress.progress = 0
                this.fileAllTitle.text = work.srcPath
            }
            // Storing the position in each button's tag lets the shared click handler find the
            // job, and the tags are refreshed whenever the row is rebound.
            deleteBtn.tag = position
            deleteBtn.setOnClickListener(this)
            resultBtn.tag = position
            resultBtn.setOnClickListener(this)
            // A finished job switches to child 1. A cancelled job gets the cancel label and an
            // unclickable button, a failed job the fail label, and any other job the open label.
            if (work.finished) {
                viewSwitcher.displayedChild = 1
                resultBtn.isClickable = true
                if (work.cancelled) {
                    resultBtn.text = cancelStr
                    resultBtn.isClickable = false
                } else if (work.failed) {
                    resultBtn.text = failStr
                } else {
                    resultBtn.text = openStr
                }
            } else {
                viewSwitcher.displayedChild = 0
            }
            return rowView
        }

        /**
         * Handles both row buttons and reads the position from the view's tag; a null tag is
         * ignored, and a failed cast or lookup is logged.
         */
        override fun onClick(v: View) {
            if (v.id == R.id.deleteBtn) {
                if (v.tag != null) {
                    try {
                        val position = v.tag as Int
                        // Cancelling needs a live connection. The row is flagged locally at once,
                        // and the service's result callback later marks it finished.
                        if (isServiceBound()) {
                            val work = getItem(position) as UnZipWork
                            work.cancelled = true
                            service?.removeWork(work.workId)
                        }
                    } catch (ex: Exception) {
                        LogUtil.e(ex)
                    }
                }
            } else if (v.id == R.id.resultBtn) {
                if (v.tag != null) {
                    try {
                        val position = v.tag as Int
                        val work = getItem(position) as UnZipWork
                        // Cancelled jobs do nothing here, and failed ones show the stored error
                        // title and message.
                        if (!work.cancelled) {
                            if (work.failed) {
                                (v as Button).text = failStr
                                DialogHelper.showMessage(this@UnZipWorkingMgrDialog, work.name, work.errorMessage)
                            } else {
                                (v as Button).text = openStr
                                // open the destination folder
                                val destFile = File(work.destPath)
                                // The destination path becomes a File stored on the job. The
                                // browser opens and this screen closes only when that path is an
                                // existing directory.
                                work.mDest = destFile
                                if (destFile.exists() && destFile.isDirectory) {
                                    openFolder(destFile)
                                    finish()
                                }
                            }
                        }
                    } catch (ex: Exception) {
                        LogUtil.e(ex)
                    }
                }
            }
        }
    }

    /**
     * Scrolls at most once per job id in a row, so repeated events for the same job do not keep
     * moving the list. The scroll is posted, so it runs after the current callback returns.
     */
    private fun scrollToRow(id: Int, row: Int) {
        if (selectedRow == id) return
        selectedRow = id
        workingList.post { scrollListTo(row) }
    }

    /**
     * Skipped once the activity is finishing, since the posted scroll may run after finish was
     * called.
     */
    private fun scrollListTo(row: Int) {
        if (isFinishing()) return
        workingList.smoothScrollToPosition(row)
    }
}
