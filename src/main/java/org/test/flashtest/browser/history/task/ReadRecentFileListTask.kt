/*
 * Loads the recent-file list off the main thread and hands it to the history page. onPreExecute
 * shows a progress dialog that can't be dismissed directly; pressing back there asks whether to
 * stop. doInBackground fills fileList through RecentFileFinder and tags each item by whether its
 * file is a directory, while onProgressUpdate shows a running count. onPostExecute copies the list
 * into the page's items and refreshes the adapter. The stopped flag and cancel state are checked
 * at every step, so a stopped task never updates the page.
 */
package org.test.flashtest.browser.history.task

import android.app.ProgressDialog
import android.content.DialogInterface
import callback.ResultCallback
import model.RecentFileItem
import org.dalvero.zipperplus7.R
import org.test.flashtest.browser.history.MeidaRecentFileListPage
import org.test.flashtest.util.ActivityUtil
import org.test.flashtest.util.CommonTask
import org.test.flashtest.util.LogUtil
import org.test.flashtest.util.NumberUtil
import org.test.flashtest.util.ProgressDialogX
import query.RecentFileFinder
import app.ui.dialog.DialogHelper

class ReadRecentFileListTask(private val mediaRecentFileListPage: MeidaRecentFileListPage) : CommonTask<Void, Any, Void>() {
    /**
     * Set by stopTask and at the end of onPostExecute; once it is true, the back key and any
     * pending confirm answer do nothing.
     */
    private var stopped = false
    private var progressDialog: ProgressDialog? = null
    /**
     * Filled on the background thread and emptied right after onPostExecute copies it, so the page
     * never holds this same list.
     */
    private val fileList = ArrayList<RecentFileItem>()

    private fun isStop(): Boolean {
        return this.stopped || this.isCancelled
    }

    private fun confirmStop() {
        val activity = this.mediaRecentFileListPage.activity
        DialogHelper.showConfirm(activity, activity.getString(R.string.notice), activity.getString(R.string.msg_stop_question), object : ResultCallback<Boolean?>() {
            override fun run(result: Boolean?) {
            if (!isStop()) {
                val isOk = result == true
                if (isOk) {
                    this@ReadRecentFileListTask.stopTask()
                }
            }
        }
        })
    }

    override fun onPreExecute() {
        super.onPreExecute()
        val activity = this.mediaRecentFileListPage.activity
        val dialog = ProgressDialogX.show(activity, "", activity.getString(R.string.msg_wait_a_moment))
        dialog.setMessage(activity.getString(R.string.msg_wait_a_moment))
        dialog.setIndeterminate(true)
        dialog.setCanceledOnTouchOutside(false)
        dialog.setCancelable(false)
        dialog.setOnKeyListener(DialogInterface.OnKeyListener { _, keyCode, event ->
            // Only react to the back key being released
            if (keyCode != 4 || event.action != 1) {
                return@OnKeyListener false
            }
            if (isStop()) {
                return@OnKeyListener false
            }
            this@ReadRecentFileListTask.confirmStop()
            return@OnKeyListener true
        })
        this.progressDialog = dialog
    }

    override fun onProgressUpdate(vararg values: Any?) {
        super.onProgressUpdate(*values)
        // Only an Int in the first position changes the message, and nothing is updated once the
        // activity is destroyed.
        if (values.isEmpty()) {
            return
        }
        val activity = this.mediaRecentFileListPage.activity
        if (ActivityUtil.isActivityDestroyed(activity)) {
            return
        }
        val countNum = values[0] as? Int
        if (countNum != null) {
            val currentCount = NumberUtil.toThousandCommaText(countNum)
            val message = String.format("%s %s %s...", activity.getString(R.string.file), currentCount, activity.getString(R.string.searching))
            this.progressDialog?.setMessage(message)
        }
    }

    fun stopTask() {
        // The guard means only the first call cancels the task and dismisses the dialog; later
        // calls have no effect.
        if (!this.stopped) {
            this.stopped = true
            cancel(true)
            this.progressDialog?.dismiss()
        }
    }

    override fun doInBackground(vararg params: Void?): Void? {
        if (isStop()) {
            return null
        }
        try {
            val finder = RecentFileFinder()
            val start = System.currentTimeMillis()
            val activity = this.mediaRecentFileListPage.activity
            val dateFmt = this.mediaRecentFileListPage.dateFormat
            finder.loadRecentFiles(activity, dateFmt, this.fileList, this)
            val elapsed = System.currentTimeMillis() - start
            LogUtil.d("QueryPerf", "Query time: ${elapsed}ms")
            // A stop during the query skips the tagging. If the query throws, the error is logged
            // and onPostExecute still publishes whatever fileList holds.
            if (isStop()) {
                return null
            }
            for (item in this.fileList) {
                if (item.file.isDirectory) {
                    item.mediaType = 2
                } else {
                    item.mediaType = -1
                }
            }
        } catch (e: Exception) {
            LogUtil.e(e)
        }
        return null
    }

    override fun onPostExecute(v: Void?) {
        super.onPostExecute(v)
        try {
            // Dismissed before the stop check, so the dialog closes on both paths; the finally
            // block then marks the task stopped so the back-key listener does nothing afterwards.
            this.progressDialog?.dismiss()
            if (isStop()) {
                return
            }
            this.mediaRecentFileListPage.items.clear()
            this.mediaRecentFileListPage.items.addAll(this.fileList)
            this.fileList.clear()
            this.mediaRecentFileListPage.adapter.notifyDataSetChanged()
            this.mediaRecentFileListPage.adapter.updateEmptyView(true)
        } finally {
            this.stopped = true
        }
    }
}
