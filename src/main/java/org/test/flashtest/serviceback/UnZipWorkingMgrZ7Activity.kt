/*
 * Shows the unzip jobs held by a background unzip service and lets the user cancel them, clear
 * finished history, view errors or open the output folder. Start-up runs initialize, which
 * finishes at once unless the service is running. Otherwise it posts a delayed connect that starts
 * and binds the service. Once connected, the activity registers its callback and copies the
 * service's work list into the shared works vector. WorkListAdapter draws rows from that vector,
 * and the callback changes its entries in place by workId before asking the adapter to redraw.
 * onDestroy unbinds and drops the adapter and list, so any later callback returns without touching
 * the UI.
 */
package org.test.flashtest.serviceback

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.content.res.Configuration
import android.os.Bundle
import android.os.IBinder
import android.os.RemoteException
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewSwitcher
import app.ui.dialog.DialogHelper
import formatter.PathFormatter
import java.io.File
import java.util.ArrayList
import java.util.Vector
import settings.AppSettings
import org.dalvero.zipperplus7.R
import org.test.flashtest.ScrollMain
import org.test.flashtest.customview.GalaxyMenuAppCompatActivity
import org.test.flashtest.customview.roundcorner.RoundCornerDialogBuilder
import org.test.flashtest.serviceback.data.UnZipWork
import org.test.flashtest.serviceback.interfaces.IUnZipCallback
import org.test.flashtest.serviceback.interfaces.IUnZipService
import org.test.flashtest.util.LogUtil
import org.test.flashtest.util.StringUtils
import org.test.flashtest.util.ThemeUtil
import org.test.flashtest.util.ToastUtil
import org.test.flashtest.util.Util

/**
 * Activity that holds both the service binding state and the list the adapter reads; the options
 * menu items and the two bottom buttons open the same two confirmation dialogs.
 */
class UnZipWorkingMgrZ7Activity : GalaxyMenuAppCompatActivity(), View.OnClickListener {
    private val tag = UnZipWorkingMgrZ7Activity::class.java.simpleName
    /**
     * Remote interface to the unzip service; null until onServiceConnected runs, and set back to
     * null on disconnect or unbind.
     */
    private var service: IUnZipService? = null
    /**
     * Result of bindService; while true, unbindService must still be called, even after the
     * service itself has disconnected.
     */
    private var bound = false


    private lateinit var workingList: ListView
    private lateinit var deleteAllButton: Button
    private lateinit var cancelAllButton: Button
    private lateinit var loadingProgress: ProgressBar

    /**
     * Set to null in onDestroy; every callback reads it first and returns when it is null.
     */
    private var adapter: WorkListAdapter? = null
    /**
     * Working copy of the service's work list, refilled by refreshWorkList and read by the
     * adapter; null once the activity is destroyed.
     */
    private var works: Vector<UnZipWork>? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is chosen before super.onCreate and setContentView, because setTheme only
        // affects views inflated after it; theme types 0 and 1 get the Black900 style and every
        // other value gets the light style.
        val theme = AppSettings.getInstance().themeType
        if (theme == 0 || theme == 1) {
            setTheme(R.style.AppCompat_NoActionBar_Black900)
        } else {
            setTheme(R.style.Theme_AppCompat_Light_NoActionBar_Dark)
        }
        super.onCreate(savedInstanceState)

        setContentView(R.layout.services_working_mgr_activity)
        workingList = findViewById<View>(R.id.workingList) as ListView
        deleteAllButton = findViewById<View>(R.id.deleteAllBtn) as Button
        cancelAllButton = findViewById<View>(R.id.cancelAllBtn) as Button
        loadingProgress = findViewById(R.id.loadingProgressBar)

        // The list must exist before the adapter is attached, so the first getCount sees an empty
        // list rather than null.
        this.works = Vector<UnZipWork>()
        this.adapter = WorkListAdapter()
        workingList.adapter = this.adapter

        deleteAllButton.setOnClickListener(this)
        cancelAllButton.setOnClickListener(this)

        // May call finish right away; the menu is still set up, but the activity closes.
        initialize()
        initGalaxyMenu()
    }

    @Override
    protected override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A new intent runs the check-and-connect again; the delayed runnable skips the connect
        // when a connection already exists.
        initialize()
    }

    @Override
    override fun onResume() {
        super.onResume()
    }

    @Override
    override fun onDestroy() {
        super.onDestroy()
        // Unbinding runs after super.onDestroy, and any failure is only logged, so the list
        // cleanup below still happens.
        try {
            unbindFromService(serviceConnection)
        } catch (e: Exception) {
            LogUtil.e(e)
        }
        // Detaching and nulling the adapter and list makes the service callbacks that arrive later
        // return early instead of redrawing a destroyed screen.
        workingList.adapter = null
        adapter = null
        works?.clear()
        works = null
    }

    @Override
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        getMenuInflater().inflate(R.menu.unzipworking_mgr_meu, menu)
        return true
    }

    @Override
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        return true
    }

    @Override
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val itemId: Int = item.getItemId()
        if (itemId == R.id.deleteall) {
            showClearHistoryDialog()
        } else if (itemId == R.id.cancelall) {
            showCancelAllDialog()
        }
        return true
    }

    @Override
    override fun onClick(v: View) {
        when (v.id) {
            R.id.deleteAllBtn -> {
                showClearHistoryDialog()
            }
            R.id.cancelAllBtn -> {
                showCancelAllDialog()
            }
            else -> {}
        }
    }

    @Override
    override fun onSaveInstanceState(outState: Bundle) {
        // no instance state is saved
    }

    @Override
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        Util.changeLanguage(this)
    }

    /**
     * check if this activity is connected to the service.
     */
    private fun isConnected(): Boolean {
        // Both checks are needed: bindService sets bound at once, but service is filled in only
        // later, when onServiceConnected arrives.
        return bound && service != null
    }

    /**
     * check if the service is running.
     */
    private fun isServiceRunning(): Boolean {
        // Scans every running service and compares its class name with UnZipService; true on the
        // first match.
        val manager = getSystemService(ACTIVITY_SERVICE) as ActivityManager
        for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
            if (UnZipService::class.java!!.getName().equals(service.service.getClassName())) return true
        }
        return false
    }

    /**
     * connect the service if it is running.
     */
    private fun connectService() {
        if (!bound) {
            // Implicit action intent made explicit by setting this app's package. startService
            // runs first because a bind with flags 0 does not create the service, and a started
            // service keeps running after this screen unbinds.
            val service = Intent("org.test.flashtest.serviceback.UnZipService")
            service.setPackage(this@UnZipWorkingMgrZ7Activity.getPackageName())
            if (startService(service) == null) {
                LogUtil.e(tag, "startService failed")
            }
            // If the bind is refused, bound stays false and the check below closes the activity.
            bound = bindService(service, serviceConnection, 0)
        } else {
            // Already bound, for example when a second posted connect runs before
            // onServiceConnected: with service still null, this only hides the progress bar.
            refreshWorkList()
        }
        if (!bound) {
            finish()
        }
    }

    /**
     * request out service. that mean to disconnect to the service.
     */
    private fun unbindFromService(serviceConnection: ServiceConnection) {
        // unbindService is called only when bound, so a second call from onDestroy does nothing;
        // the callback is then unregistered on the old interface, and errors are logged.
        if (bound) {
            unbindService(serviceConnection)
            bound = false
        }
        try {
            service?.unregisterCallback(callback)
        } catch (ignore: Exception) {
            LogUtil.e(tag, ignore)
        }
        // Clearing the interface makes isConnected false, so row delete clicks are ignored from
        // here on.
        service = null
    }

    /**
     * initialize this activity for receiving callback from the service to update the work status.
     */
    private fun initialize() {
        // With no running service there is nothing to list, so the activity closes without trying
        // to bind.
        if (!isServiceRunning()) {
            finish()
            return
        }

        // The runnable checks isFinishing and isConnected again when it runs, because the activity
        // may have closed or connected during the 300 ms wait.
        val connectRunner = Runnable {
            if (!isFinishing() && !isConnected()) {
                connectService()
            }
        }
        // Posted on the list view so it runs on the UI thread after 300 ms; onCreate and
        // onNewIntent may each post one.
        workingList.postDelayed(connectRunner, 300)
    }

    /**
     * open the directory which contains the extracted files.
     */
    private fun openFileLocation(filePath: File) {
        var location: String? = null
        if (filePath.isDirectory) {
            location = filePath.absolutePath
        } else {
            location = filePath.parent
        }
        val intent = Intent()
        intent.setClass(getApplicationContext(), ScrollMain::class.java)
        // The same path is passed as both the start path and the browser root, so ScrollMain opens
        // already rooted at that folder.
        intent.putExtra("startpath", location!!)
        intent.putExtra("browserroot", location)
        startActivity(intent)
    }

    /**
     * refresh the work list UI.
     */
    private fun refreshWorkList() {
        // Without a connection, nothing is fetched and the method only hides the loading bar.
        if (service != null) {
            var bHasRunningJob = false;
            try {
                // retrieve data from service.
                synchronized(this) {
                    works?.clear()
                    // The safe cast yields null when the service returns something other than an
                    // ArrayList, which leaves works empty.
                    val _works = service?.getAllWorks() as? ArrayList<UnZipWork>
                    if (_works != null) {
                        works?.addAll(_works)
                        adapter?.notifyDataSetChanged()
                        if (!_works.isEmpty()) {
                            // A job counts as running when it is neither finished nor cancelled;
                            // for example, two finished jobs and one cancelled job give false.
                            bHasRunningJob = _works.any { it != null && !it.finished && !it.cancelled }
                        }
                    }
                }
            } catch (e: Exception) {
                LogUtil.e(e)
            }
            // no running job left: tell the service and close if the list is empty
            if (!bHasRunningJob) {
                try {
                    service?.removeAllWork()
                } catch (e: RemoteException) {
                    LogUtil.e(e)
                }

                // The screen closes only when the list is empty; if finished jobs remain, it stays
                // open so their results can be opened.
                if (works == null || works!!.isEmpty()) {
                    finish()
                    return
                }
            }
        }
        // The loading bar stays visible until the first refresh completes without closing the
        // activity.
        loadingProgress.visibility = View.GONE
    }

    /**
     * this function shows a dialog for clearing job history confirmation.
     */
    private fun showClearHistoryDialog() {
        // OK clears the history in the service and then refreshes; if that leaves the list empty,
        // refreshWorkList closes the activity.
        val dialog = RoundCornerDialogBuilder(this)
            .setTitle(this.getString(R.string.notice_caption))
            .setMessage(getString(R.string.msg_clear_history))
            .setPositiveButton(getString(R.string.ok_btn)) { positiveDialog, _ ->
                positiveDialog.dismiss()
                try {
                    service?.removeFinishedWorks()
                    // refresh UI
                    refreshWorkList()
                } catch (e: Exception) {
                    LogUtil.e(e)
                }
            }
            .setNegativeButton(getString(R.string.cancel_btn)) { negativeDialog, _ -> negativeDialog.dismiss() }.create()
        // The icon index depends only on whether a light theme is in use: 2 for light, 0
        // otherwise.
        if (ThemeUtil.isUsingLightTheme(this)) {
            dialog.setIcon(DialogHelper.getIconResId(2))
        } else {
            dialog.setIcon(DialogHelper.getIconResId(0))
        }
        // A RuntimeException from show is logged, and its message is shown as a toast when it is
        // not null.
        try {
            dialog.show()
        } catch (e: RuntimeException) {
            LogUtil.e(e)
            if (StringUtils.isNotNull(e.message)) {
                ToastUtil.show(this, e.message, Toast.LENGTH_SHORT)
            }
        }

    }

    /**
     * this function shows a dialog for cancelling all jobs confirmation.
     */
    private fun showCancelAllDialog() {
        // OK asks the service to cancel every job and then reloads the list from the service, so
        // the rows reflect the service's own cancelled flags.
        val dialog = RoundCornerDialogBuilder(this)
            .setTitle(this.getString(R.string.notice_caption))
            .setMessage(getString(R.string.msg_cancel_all_job))
            .setPositiveButton(getString(R.string.ok_btn)) { positiveDialog, _ ->
                positiveDialog.dismiss()
                if (service != null) {
                    try {
                        service?.cancelAllWorks()
                        // refresh UI
                        refreshWorkList()
                    } catch (e: Exception) {
                        LogUtil.e(e)
                    }

                }
            }
            .setNegativeButton(getString(R.string.cancel_btn)) { negativeDialog, _ -> negativeDialog.dismiss() }.create()
        if (ThemeUtil.isUsingLightTheme(this)) {
            dialog.setIcon(DialogHelper.getIconResId(2))
        } else {
            dialog.setIcon(DialogHelper.getIconResId(0))
        }
        dialog.show()
    }

    /**
     * Adapter over the activity's works vector; each row's delete and result buttons carry the row
     * position in their tag, and this adapter handles their clicks.
     */
    private inner class WorkListAdapter : BaseAdapter, View.OnClickListener {
        private val inflater: LayoutInflater
        private val cancelText: String
        private val failText: String
        private val openText: String
        /**
         * These view fields are set again on every getView call, so they always point at the views
         * of the row built most recently.
         */
        private lateinit var viewSwitcher: ViewSwitcher
        private lateinit var fileOneTitle: TextView
        private lateinit var fileOneProgress: ProgressBar
        private lateinit var fileAllTitle: TextView
        private lateinit var fileAllProgress: ProgressBar
        private lateinit var deleteButton: ImageView
        private lateinit var resultButton: Button

        constructor() : super() {
            this.inflater = getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
            this.cancelText = getString(R.string.cancel)
            this.openText = getString(com.dalvero.myedit.R.string.open)
            this.failText = getString(R.string.fail)
        }

        override fun getCount(): Int {
            // A null list, after onDestroy, gives zero rows.
            return works?.size ?: 0
        }

        override fun getItem(position: Int): Any? {
            // Returns null for a position outside the list instead of throwing.
            return works?.getOrNull(position)
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        @Override
        override fun isEnabled(position: Int): Boolean {
            // Rows are disabled so the list itself ignores taps; only the row buttons respond.
            return false
        }

        @Override
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Reuses the recycled row when there is one and inflates a new one otherwise.
            var view: LinearLayout = convertView as LinearLayout? ?: inflater.inflate(
                R.layout.services_working_mgr_activity_listrow,
                parent,
                false
            ) as LinearLayout

            fileOneTitle = view!!.findViewById<View>(R.id.fileOneTitle) as TextView
            fileOneProgress = view!!.findViewById<View>(R.id.fileOneProgress) as ProgressBar
            fileAllTitle = view!!.findViewById<View>(R.id.fileAllTitle) as TextView
            fileAllProgress = view!!.findViewById<View>(R.id.fileAllProgress) as ProgressBar

            viewSwitcher = view!!.findViewById<View>(R.id.viewSwitcher) as ViewSwitcher
            deleteButton = view!!.findViewById<View>(R.id.deleteBtn) as ImageView
            resultButton = view!!.findViewById<View>(R.id.resultBtn) as Button

            val work: UnZipWork? = getItem(position) as? UnZipWork
            // A missing item returns the row without binding any data.
            if (work == null) return view

            // For this one state and phase pair the row shows the service-supplied totalPercent
            // and a done-file count, and hides the per-file bar.
            if (work.state == 2
                && work.phase == 86
            ) {
                val percent = work.totalPercent
                if (!work.finished) {
                    // An unfinished job with no current file shows "Waiting..."; a finished one
                    // shows an empty name.
                    val s = work.currentFileName?.let { PathFormatter.format(it) } ?: "Waiting..."

                    fileOneTitle.text = "[ " + work.doneFileCount + " ] " + s
                } else {
                    val s = work.currentFileName?.let { PathFormatter.format(it) } ?: ""
                    fileOneTitle.text = "[ " + work.doneFileCount + " ] " + s
                }
                fileOneTitle.isSelected = true
                fileOneProgress.visibility = View.INVISIBLE

                // For example, totalPercent 40 gives "[40%]" directly followed by the formatted
                // source path, with no space between them.
                fileAllTitle.text = "[" + percent + "%]" + PathFormatter.format(work.srcPath)
                fileAllTitle.isSelected = true
                fileAllProgress.progress = percent
            } else {
                var percent = 0
                var perString = ""
                if (work.currentFileSize > 0) {
                    // Per-file percent in whole numbers: 512 of 2048 bytes gives 25 and "[25%] ".
                    // A size of 0 skips the division, leaving 0 and an empty prefix.
                    percent = (work.currentFileDone.toDouble() / work.currentFileSize * 100).toInt()
                    perString = "[$percent%] "
                }
                var allPercent = 0
                if (work.totalFileCount > 0) {
                    // Overall percent from file counts: 3 of 12 files gives 25; a total of 0
                    // leaves the bar at 0.
                    allPercent = (work.doneFileCount.toDouble() / work.totalFileCount * 100).toInt()
                }
                if (!work.finished) {
                    val s = work.currentFileName?.let { PathFormatter.format(it) } ?: "Waiting..."
                    // The Char plus String concatenation always inserts a space, so with no
                    // percent prefix the title starts with a space.
                    fileOneTitle.text = perString + ' ' + s

                } else {
                    val s = work.currentFileName?.let { PathFormatter.format(it) } ?: ""
                    fileOneTitle.text = perString + ' ' + s
                }

                fileOneTitle.isSelected = true
                fileOneProgress.visibility = View.VISIBLE
                fileOneProgress.progress = percent

                // For example, "[3/12] " followed by the formatted source path.
                fileAllTitle.text = "[" + work.doneFileCount + "/" + work.totalFileCount + "] " + PathFormatter.format(work.srcPath)
                fileAllTitle.isSelected = true
                fileAllProgress.progress = allPercent
            }

            // Runs after both branches, so a cancelled or failed job always shows empty progress
            // and the raw, unformatted source path.
            if (work.cancelled || work.failed) {
                fileOneProgress.progress = 0
                fileOneTitle.text = ""

                fileAllProgress.progress = 0
                fileAllTitle.text = work.srcPath
            }

            // The tag is the row position, which onClick turns back into the work item.
            deleteButton.tag = position
            deleteButton.setOnClickListener(this)
            resultButton.tag = position
            resultButton.setOnClickListener(this)

            // Finished jobs show child 1 of the switcher with the result button; all others show
            // child 0.
            if (work.finished) {
                viewSwitcher.displayedChild = 1

                resultButton.isClickable = true
                // A cancelled result cannot be tapped; failed and successful results stay
                // clickable.
                if (work.cancelled) {
                    resultButton.text = cancelText
                    resultButton.isClickable = false

                } else if (work.failed) {
                    resultButton.text = failText

                } else {
                    resultButton.text = openText
                }
            } else {
                viewSwitcher.displayedChild = 0
            }



            return view
        }

        override fun onClick(v: View) {
            when (v.id) {
                R.id.deleteBtn -> {
                    try {
                        // A row with no tag is ignored, and nothing is sent when the service is
                        // not connected.
                        if (v.tag == null) return

                        val position = v.tag as Int
                        if (!isConnected()) return

                        val work = getItem(position) as UnZipWork
                        // The local cancelled flag is set before the service call, so the row
                        // shows as cancelled on its next redraw even before the service reports
                        // back.
                        work.cancelled = true;

                        service?.removeWork(work.workId)
                    } catch (e: Exception) {
                        LogUtil.e(e)
                    }

                }
                R.id.resultBtn -> {
                    // Cancelled jobs do nothing, failed jobs open an error dialog with the job
                    // name and stored message, and successful jobs open the destination.
                    if (v.tag == null) return

                    try {
                        val position = v.tag as Int
                        val work = getItem(position) as UnZipWork
                        if (work.cancelled)
                            return
                        else if (work.failed) {
                            (v as Button).text = failText
                            DialogHelper.showMessage(this@UnZipWorkingMgrZ7Activity, work.name, work.errorMessage)
                        } else {
                            (v as Button).text = openText
                            // The destination is rebuilt from destPath and opened only if it
                            // exists and is a directory.
                            work.mDest = File(work.destPath);
                            if (work.mDest.exists() && work.mDest.isDirectory()) {
                                openFileLocation(work.mDest)
                            }
                        }
                    } catch (e: Exception) {
                        LogUtil.e(e)
                    }

                }
            }
        }
    }


    /**
     * the service connection object.
     */
    private val serviceConnection = object : ServiceConnection {
        @Override
        override fun onServiceConnected(className: ComponentName, boundService: IBinder) {
            // called when the connection with the service has been established
            service = IUnZipService.Stub.asInterface(boundService)
            try {
                // Unregistering first means a reconnect never leaves the same callback registered
                // twice.
                service?.unregisterCallback(callback)
                service?.registerCallback(callback)
            } catch (e: RemoteException) {
                LogUtil.e(tag, "RemoteException", e)
            }

            // retrieve the work list
            refreshWorkList()
        }

        @Override
        override fun onServiceDisconnected(className: ComponentName) {
            // called when the connection with the service has been lost
            try {
                // Unregistering a lost connection may fail; the error is only logged.
                service?.unregisterCallback(callback)
            } catch (e: RemoteException) {
                LogUtil.e(tag, "RemoteException", e)
            }
            // bound is left true here, so onDestroy still calls unbindService.
            service = null
        }
    }

    /**
     * the service callback object that will be called by the service.
     */
    private val callback = object : IUnZipCallback.Stub() {

        // The raw progress values go to the work item's updateProgress, and the list redraws; the
        // scan stops at the first match.
        override fun onProgressUpdated(workId: Int, ingState: Long, total: Long, unit: Long, fileNo: Long, phase: Int) {
            runOnUiThread {
            val adapter = this@UnZipWorkingMgrZ7Activity.adapter ?: return@runOnUiThread
            var work: UnZipWork? = null
            for (i in 0 until adapter.count) {
                work = adapter.getItem(i) as? UnZipWork
                if (work != null) {
                    if (work.workId == workId) {
                        try {
                            work!!.updateProgress(ingState, total, unit, fileNo, phase)
                            adapter.notifyDataSetChanged()
                        } catch (e: Exception) {
                            LogUtil.e(e)
                        }

                        return@runOnUiThread
                    }
                }
            }
            }
        }

        // Marks the job finished and sets exactly one outcome; any code other than 1 or 2, such as
        // 0 or a negative value, counts as a failure and keeps errorMsg for the error dialog.
        override fun onWorkFinished(workId: Int, errorCode: Int, errorMsg: String) {
            runOnUiThread {
            val adapter = this@UnZipWorkingMgrZ7Activity.adapter ?: return@runOnUiThread
            for (i in 0 until adapter.count) {
                val work = adapter.getItem(i) as UnZipWork
                if (work != null) {
                    if (work.workId == workId) {
                        work.finished = true

                        when (errorCode) {
                            // finished successfully
                            1 ->
                                work.succeeded = true
                            // cancelled
                            2 -> {
                                work.cancelled = true
                                work.succeeded = false
                            }
                            else -> {
                                work.failed = true
                                work.succeeded = false
                                work.errorMessage = errorMsg
                            }
                        }

                        // update UI
                        adapter.notifyDataSetChanged()
                        // Stops after the first job with this id.
                        break
                    }
                }
            }
            }
        }

        // Ignored-state events leave the list unchanged.
        override fun onWorkStateIgnored(workId: Int, fileNo: Int) {
        }

        // Redraws only when the id belongs to a listed job; no job data is changed here.
        override fun onItemChanged(workId: Int) {
            val adapter = this@UnZipWorkingMgrZ7Activity.adapter ?: return
            val nCount = adapter.count
            for (i in 0 until nCount) {
                val work = adapter.getItem(i) as? UnZipWork
                if (work != null) {
                    if (work.workId == workId) {
                        try {
                            adapter.notifyDataSetChanged()
                        } catch (e: Exception) {
                            LogUtil.e(e)
                        }

                        break
                    }
                }
            }
        }

        // The file name is not used; a known workId only triggers a redraw.
        override fun onFileStarted(zipFile: String, workId: Int) {
            val adapter = this@UnZipWorkingMgrZ7Activity.adapter ?: return
            val nCount = adapter.count
            for (i in 0 until nCount) {
                val work = adapter.getItem(i) as? UnZipWork
                if (work != null) {
                    if (work.workId == workId) {
                        try {
                            adapter.notifyDataSetChanged()
                        } catch (e: Exception) {
                            LogUtil.e(e)
                        }

                        break
                    }
                }
            }

        }

        // Same as onFileStarted: the new file name is ignored, and a matching workId only redraws
        // the list.
        override fun onFileChanged(newzipFile: String, workId: Int) {
            val adapter = this@UnZipWorkingMgrZ7Activity.adapter ?: return
            val nCount = adapter.count
            for (i in 0 until nCount) {
                val work = adapter.getItem(i) as? UnZipWork
                if (work != null) {
                    if (work.workId == workId) {
                        try {
                            adapter.notifyDataSetChanged()
                        } catch (e: Exception) {
                            LogUtil.e(e)
                        }

                        break
                    }
                }
            }

        }
    }
}
