/*
 * Runs archive extraction and creation as a bound Android service. Clients use the binder to queue
 * works on an UnZipThread, and startUnZip or startArchive hand a work to UnZipWorker or ZipWorker.
 * Worker results travel through the send*Message methods, which post rate-limited Messages to
 * UiUpdateHandler on the thread that ran onCreate. That handler looks the work up by its workId,
 * refreshes the foreground progress notification, and fans the result out to registered
 * IUnZipCallback clients. Binder calls guard currentWork and zipThread with lock, while
 * foregroundActive and timeoutHandled make foreground start/stop and timeout handling happen once.
 * onCreate must run first because it builds the handlers, workers, channel and builder every later
 * call relies on.
 */
package org.test.flashtest.serviceback

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.content.res.Resources
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.os.RemoteCallbackList
import android.os.RemoteException
import android.widget.RemoteViews
import android.widget.Toast

import androidx.core.app.NotificationCompat

import java.io.File
import java.lang.ref.WeakReference
import java.util.Timer

import cleanup.TempFileCleaner

import org.dalvero.zipperplus7.R
import org.test.flashtest.serviceback.data.UnZipWork
import org.test.flashtest.serviceback.interfaces.IUnZipCallback
import org.test.flashtest.serviceback.interfaces.IUnZipService
import org.test.flashtest.util.BusProvider
import org.test.flashtest.util.DeprecationApiUtil
import org.test.flashtest.util.FgsTimeoutApi35
import org.test.flashtest.util.LogUtil
import org.test.flashtest.util.StringUtils
import org.test.flashtest.util.ToastUtil

class UnZipService : Service() {

    /**
     * Created by initHandlers in onCreate; until then it is null and sendMessageToUiHandler's safe
     * calls drop every message.
     */
    @JvmField
    var uiHandler: UiUpdateHandler? = null

    @JvmField
    var toastHandler: ToastHandler? = null
    /**
     * Set in onCreate; each string lookup through it falls back to "" while it is null.
     */
    private var serviceResources: Resources? = null
    /**
     * Shared builder reused for every progress notification so one-time options set on the first
     * call persist; updateForegroundNotification returns early while it is null.
     */
    private var notificationBuilder: NotificationCompat.Builder? = null
    /**
     * The work last handed to startUnZip or startArchive; the send*Message methods, setPassword,
     * clearPassword and cancelAllWorks act on it, and onDestroy clears it.
     */
    @JvmField
    var currentWork: UnZipWork? = null
    @JvmField
    var unZipWorker: UnZipWorker? = null
    private var zipWorker: ZipWorker? = null
    private var serviceHelper: ServiceHelper? = null
    @JvmField
    var timer: Timer? = null

    /**
     * When true, both startForegroundSafely and stopForegroundSafely return without touching
     * foreground state; it starts false.
     */
    private var skipForeground = false

    /**
     * Each notification kind has its own id, so cancelling or replacing one never removes another;
     * the progress notification uses 200, and cancelNotifications targets exactly these four ids
     * after a timeout.
     */
    private val finishedNotificationId = 202

    private val passwordNotificationId = 203

    private val errorNotificationId = 201

    /**
     * Time of the last non-final message forwarded by sendMessageToUiHandler, used to drop
     * messages arriving within 500 ms.
     */
    private var lastMessageTime: Long = 0

    /**
     * Time of the last posted progress notification; 0 means none has been posted yet, which lets
     * the first update through unconditionally.
     */
    private var lastNotifyTime = 0L

    /**
     * Started in onCreate and replaced by addExtractWork or addArchiveWork whenever the current
     * one is not working; some binder methods read it without taking lock.
     */
    private var zipThread: UnZipThread? = null
    private val lock = Any()

    /**
     * 콜백 관리
     */
    private val callbacks = RemoteCallbackList<IUnZipCallback>()

    /**
     * Makes the ticker, icon, visibility and alert-once settings apply to the shared builder only
     * on the first progress update.
     */
    private var firstNotification = true

    /**
     * Keeps startForeground from being called again while the service is already in the
     * foreground; stopForegroundSafely resets it.
     */
    private val foregroundActive = java.util.concurrent.atomic.AtomicBoolean(false)

    /**
     * Set once by onTimeout and cleared whenever a fresh UnZipThread is created, so each thread
     * gets at most one timeout handling; it also narrows which notifications cancelNotifications
     * removes.
     */
    private val timeoutHandled = java.util.concurrent.atomic.AtomicBoolean(false)


    /**
     * IUnZipService 구현
     */
    private val binder = object : IUnZipService.Stub() {
        // Builds a new one-element list holding currentWork, or returns null when there is no
        // thread or no current work.
        override fun getCurrentWorks(): MutableList<UnZipWork>? {
            synchronized(lock) {
                val work = currentWork
                if (zipThread == null || work == null) {
                    return null
                }
                val list = ArrayList<UnZipWork>()
                list.add(work)
                return list
            }
        }

        // Delegates under lock; the result is null when no thread exists.
        override fun getAllWorks(): MutableList<UnZipWork>? {
            synchronized(lock) {
                return zipThread?.getAllWorks()
            }
        }

        override fun getQueuedWorks(): MutableList<UnZipWork>? {
            synchronized(lock) {
                return zipThread?.getQueuedWorks()
            }
        }


        // A callback is kept only while the thread reports working, so a client must register
        // after it has added work.
        override fun registerCallback(callback: IUnZipCallback?) {
            val thread = zipThread
            if (thread != null && thread.isWorking()) {
                if (callback != null) {
                    callbacks.register(callback)
                }
            }
        }

        override fun unregisterCallback(callback: IUnZipCallback?) {
            if (callback != null) {
                callbacks.unregister(callback)
            }
            val thread = zipThread
            if (thread != null) {
                thread.isWorking()
            }
        }

        // When there is no thread or it has stopped working, the old one is stopped,
        // timeoutHandled is cleared so a later timeout is handled again, and a fresh thread is
        // started once the work is queued on it with type 1. The caller gets the new work's workId, and a
        // null from addWork becomes a RemoteException.
        override fun addExtractWork(archivePath: String, outputPath: String, mode: Int, password: String?): Int {
            // The thread decides to end under its own monitor: checking and queueing under it too
            // keeps a work from reaching a thread that is ending.
            synchronized(lock) { synchronized(zipThread ?: lock) {
                if (zipThread == null || !zipThread!!.isWorking()) {
                    zipThread?.stopWorker()
                    timeoutHandled.set(false)
                    zipThread = UnZipThread(this@UnZipService)
                }
                val work = zipThread?.addWork(1, archivePath, outputPath, mode, password)
                    ?: throw RemoteException("mZipThread is Null")
                // A fresh thread starts only once it holds the work: started with an empty queue
                // it could end at once and leave the work behind.
                if (zipThread?.state == Thread.State.NEW) zipThread?.start()
                return work.workId
            } }
        }

        // Same thread restart rule as addExtractWork, but queues a type 2 work built from the file
        // list and compression options.
        override fun addArchiveWork(
            archivePath: String,
            outputPath: String,
            files: List<String>?,
            sevenZMethod: Int,
            password: String?,
            comment: String?,
            compressionLevel: Int,
            splitType: Long,
            createDir: Boolean
        ): Int {
            synchronized(lock) { synchronized(zipThread ?: lock) {
                if (zipThread == null || !zipThread!!.isWorking()) {
                    zipThread?.stopWorker()
                    timeoutHandled.set(false)
                    zipThread = UnZipThread(this@UnZipService)
                }
                val work = zipThread?.addWorkList(
                    2,
                    archivePath,
                    outputPath,
                    files,
                    sevenZMethod,
                    password,
                    comment,
                    compressionLevel,
                    splitType,
                    createDir
                ) ?: throw RemoteException("mZipThread is Null")
                if (zipThread?.state == Thread.State.NEW) zipThread?.start()
                return work.workId
            } }
        }

        // Ignored when there is no thread or it is not working.
        override fun removeWork(taskId: Int) {
            synchronized(lock) {
                val thread = zipThread ?: return
                if (!thread.isWorking()) return
                thread.removeWork(taskId)
            }
        }

        override fun removeFinishedWorks() {
            synchronized(lock) {
                zipThread?.removeFinishedWorks()
            }
        }

        // Delegates to cancelNotifications, which also removes temp files and takes the service
        // out of the foreground.
        override fun removeAllWork() {
            synchronized(lock) {
                cancelNotifications()
            }
        }

        // Leaves the foreground first, then stops the worker, then stops the service; an exception
        // at any step is logged and skips the remaining steps.
        override fun stopService() {
            synchronized(lock) {
                LogUtil.d("UnZipService", "🛑 [IUnZipService] stopWork() 호출됨")
                try {
                    stopForegroundSafely(true)
                   zipThread?.stopWorker()
                    stopSelf()
                    LogUtil.d("UnZipService", "✅ [IUnZipService] stopWork() 완료")
                } catch (e: Exception) {
                    LogUtil.e(e)
                }
            }
        }

        // Applies only when currentWork's workId equals taskId: cb becomes true and ab takes the
        // password. Auto-stop is disabled and the worker is woken after lock is released, whether
        // or not the id matched.
        override fun setPassword(taskId: Int, password: String) {
            synchronized(lock) {
                cancelPasswordNotification()
                currentWork?.let {
                    if (it.workId == taskId) {
                        it.cb = true
                        it.ab = password
                    }
                }
            }
            zipThread?.setAutoStopEnabled(false)
            zipThread?.wakeWorker()
        }

        // Mirror of setPassword: on a matching workId it sets cb false and ab to "", then wakes the
        // worker with auto-stop disabled.
        override fun clearPassword(taskId: Int) {
            synchronized(lock) {
                cancelPasswordNotification()
                currentWork?.let {
                    if (it.workId == taskId) {
                        it.cb = false
                        it.ab = ""
                    }
                }
            }
            zipThread?.setAutoStopEnabled(false)
            zipThread?.wakeWorker()
        }

        // True only when the thread is working and also reports waiting; an exception from
        // isWaiting is logged and yields false.
        override fun hasPendingWork(): Boolean {
            synchronized(lock) {
                if (isWorking()) {
                    try {
                        if (zipThread?.isWaiting() == true) {
                            return true
                        }
                    } catch (e: Exception) {
                        LogUtil.e(e)
                    }
                }
                return false
            }
        }

        // Reads zipThread without taking lock; no thread counts as not working.
        override fun isWorking(): Boolean {
            return zipThread?.isWorking() == true
        }

        // While the thread is working, returns true if anything is queued or if the current work
        // has neither cancelled nor finished set. For example, queue size 0 with cancelled false and finished false gives
        // true, while queue size 0 with cancelled true gives false.
        override fun isRunning(): Boolean {
            synchronized(lock) {
                if (isWorking()) {
                    try {
                        val work = currentWork
                        val thread = zipThread
                        if ((thread?.getQueueSize() ?: 0) > 0) {
                            return true
                        }

                        if (work != null && !work.cancelled && !work.finished) {
                            return true
                        }

                    } catch (e: Exception) {
                        LogUtil.e(e)
                    }
                }
                return false
            }
        }

        // Sets cancelled on the current work, empties the thread's queue, cancels the extract worker and
        // clears notifications, all under lock; onTimeout also calls it.
        override fun cancelAllWorks() {
            synchronized(lock) {
                currentWork?.let { it.cancelled = true }
                zipThread?.removeAllWork()
                unZipWorker?.cancel()
                cancelNotifications()
            }
        }
    }


    /**
     * beginBroadcast and finishBroadcast must always be paired; a RemoteException from one client
     * is logged and the loop continues with the rest. The other broadcast methods below follow the
     * same pattern with a different callback method.
     */
    private fun broadcastProgress(taskId: Int, totalCount: Long, completedCount: Long, uncompressedSize: Long, currentBytes: Long, durationSeconds: Int) {
        val n = callbacks.beginBroadcast()
        for (i in 0 until n) {
            try {
                callbacks.getBroadcastItem(i).onProgressUpdated(taskId, totalCount, completedCount, uncompressedSize, currentBytes, durationSeconds)
            } catch (e: RemoteException) {
                LogUtil.e(e)
            }
        }
        callbacks.finishBroadcast()
    }

    /**
     * Forwards the task id and state through onWorkStateIgnored to every registered callback.
     */
    private fun broadcastState(taskId: Int, state: Int) {
        val n = callbacks.beginBroadcast()
        for (i in 0 until n) {
            try {
                callbacks.getBroadcastItem(i).onWorkStateIgnored(taskId, state)
            } catch (e: RemoteException) {
                LogUtil.e(e)
            }
        }
        callbacks.finishBroadcast()
    }

    /**
     * Forwards the task id, result code and message through onWorkFinished; UiUpdateHandler calls it for final
     * results.
     */
    private fun broadcastErrorMessage(taskId: Int, error: Int, msg: String?) {

        val n = callbacks.beginBroadcast()
        for (i in 0 until n) {
            try {
                callbacks.getBroadcastItem(i).onWorkFinished(taskId, error, msg)
            } catch (e: RemoteException) {
                LogUtil.e(e)
            }
        }
        callbacks.finishBroadcast()
    }

    private fun broadcastWorkName(name: String, taskId: Int) {
        val n = callbacks.beginBroadcast()
        for (i in 0 until n) {
            try {
                callbacks.getBroadcastItem(i).onFileChanged(name, taskId)
            } catch (e: RemoteException) {
                LogUtil.e(e)
            }
        }
        callbacks.finishBroadcast()
    }

    fun broadcastTitle(name: String?, taskId: Int) {
        val n = callbacks.beginBroadcast()
        for (i in 0 until n) {
            try {
                callbacks.getBroadcastItem(i).onFileStarted(name, taskId)
            } catch (e: RemoteException) {
                LogUtil.e(e)
            }
        }
        callbacks.finishBroadcast()
    }

    /**
     * Sends only the task id through onItemChanged; UiUpdateHandler calls it when message 0 arrives.
     */
    private fun broadcastStatusCode(taskId: Int) {
        val n = callbacks.beginBroadcast()
        for (i in 0 until n) {
            try {
                callbacks.getBroadcastItem(i).onItemChanged(taskId)
            } catch (e: RemoteException) {
                LogUtil.e(e)
            }
        }
        callbacks.finishBroadcast()
    }

    /**
     * Handler() binds to the Looper of the calling thread, so both handlers process messages on
     * the thread that ran onCreate.
     */
    private fun initHandlers() {
        uiHandler = UiUpdateHandler(this)
        toastHandler = ToastHandler(this)
    }

    /**
     * Returns true after stopSelf only when the intent's extras hold "stop" set to true; any other
     * intent returns false.
     */
    private fun handleStopIntent(intent: Intent?, startId: Int): Boolean {
        if (intent != null) {
            val extras = intent.extras
            if (extras != null && extras.getBoolean("stop", false)) {
                stopSelf()
                return true
            }
        }
        return false
    }

    override fun onStart(intent: Intent?, startId: Int) {
        super.onStart(intent, startId)
        handleStopIntent(intent, startId)
    }

    /**
     * Both paths return START_NOT_STICKY, so the system does not recreate the service after
     * killing it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (handleStopIntent(intent, startId)) {
            return START_NOT_STICKY
        }
        return START_NOT_STICKY
    }

    /**
     * Acts only on API 35 and later. compareAndSet lets just the first call proceed. Stopping the
     * worker and cancelling all works each have their own try, so a failure in one still lets the
     * other run. Because timeoutHandled is already true, cancelNotifications removes only this
     * service's four ids. The service then leaves the foreground, reports the timeout and stops.
     */
    override fun onTimeout(startId: Int, fgsType: Int) {
        super.onTimeout(startId, fgsType)
        if (Build.VERSION.SDK_INT < 35) return

        LogUtil.w(
            "UnZipService",
            "⏰ [Service Lifecycle] onTimeout() - 포그라운드 서비스 시간 제한 도달 (startId=$startId, fgsType=$fgsType)"
        )

        synchronized(lock) {
            if (!timeoutHandled.compareAndSet(false, true)) {
                LogUtil.d("UnZipService", "⏰ [Service Lifecycle] onTimeout() - 이미 처리됨, 무시")
                return
            }
            try {
                zipThread?.stopWorker()
            } catch (e: Exception) {
                LogUtil.e(e)
            }
            try {
                binder.cancelAllWorks()
            } catch (e: Exception) {
                LogUtil.e(e)
            }
        }
        stopForegroundSafely(true)
        FgsTimeoutApi35.notifyTimeout(this)
        stopSelf()
    }

    /**
     * Every bind receives the same binder instance.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return binder
    }

    override fun onCreate() {
        super.onCreate()
        LogUtil.d("UnZipService", "\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550")
        LogUtil.d("UnZipService", "📌 [Service Lifecycle] UnZipService.onCreate() - 서비스 생성됨")
        LogUtil.d("UnZipService", "\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550")

        // Order matters: the handlers must exist before the thread starts, and the workers,
        // channel and builder must exist before any work reaches startUnZip or
        // updateForegroundNotification.
        serviceResources = getResources()
        initHandlers()

        LogUtil.d("UnZipService", "🔄 [Thread] UnZipThread 생성 및 시작")
        // A thread is started right away so binder calls made before any work is added find one.
        zipThread = UnZipThread(this).apply { start() }
        LogUtil.d("UnZipService", "✅ [Thread] UnZipThread 시작 완료 - isAlive: ${zipThread?.isAlive}")

        unZipWorker = UnZipWorker(this, applicationContext)
        zipWorker = ZipWorker(this, applicationContext)
        serviceHelper = ServiceHelper(this, applicationContext)

        // Notification channels exist only from API 26; IMPORTANCE_LOW keeps progress updates
        // silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            val channel = NotificationChannel("7zipper_channel_id", "7Zipper Channel", NotificationManager.IMPORTANCE_LOW)
            manager.createNotificationChannel(channel)
        }

        notificationBuilder = NotificationCompat.Builder(this, "7zipper_channel_id").apply {
            setSmallIcon(R.drawable.zipper_icon)
        }
        notificationBuilder?.color = 0x008000
    }


    /**
     * Cancels notifications and clears currentWork, then stops the worker and waits up to 5000 ms
     * for the thread to finish before interrupting it. Callbacks are killed and foreground is left
     * on both the normal and the exception path, and super.onDestroy always runs in finally.
     */
    override fun onDestroy() {
        LogUtil.d("UnZipService", "\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550")
        LogUtil.d("UnZipService", "🛑 [Service Lifecycle] UnZipService.onDestroy() - 서비스 종료 시작")
        LogUtil.d("UnZipService", "   - mZipThread isRun: ${zipThread?.isWorking()}")
        LogUtil.d("UnZipService", "   - mZipThread isAlive: ${zipThread?.isAlive}")
        LogUtil.d("UnZipService", "\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550")

        try {
            cancelNotifications()
            currentWork = null
            zipThread?.let { thread ->
                LogUtil.d("UnZipService", "🔄 [Thread] endWorker() 호출 및 thread.join() 대기")
                thread.stopWorker()
                thread.join(5000)
                if (thread.isAlive) {
                    LogUtil.w("UnZipService", "⚠️ [Thread] 5초 대기 후에도 thread가 살아있어 interrupt() 호출")
                    thread.interrupt()
                }
                LogUtil.d("UnZipService", "✅ [Thread] UnZipThread 종료 완료")
            }
            callbacks.kill()
            stopForegroundSafely(true)
        } catch (e: Exception) {
            LogUtil.e(e)
            stopForegroundSafely(true)
        } finally {
            LogUtil.d("UnZipService", "✅ [Service Lifecycle] UnZipService.onDestroy() - 서비스 종료 완료")
            super.onDestroy()
        }
    }


    /**
     * Publishes the work as currentWork, then sends message 0, runs extract, and sends the final
     * message 5 after extract returns. A null work only clears currentWork.
     */
    fun startUnZip(currentWork: UnZipWork?) {
        LogUtil.d("UnZipService", "[extract]" + currentWork?.srcPath + ",[output]" + currentWork?.destPath)
        this.currentWork = currentWork

        currentWork?.let { work ->
            LogUtil.d("UnZipService", "[unZip] start")
            sendReadHeaderMessage()
            unZipWorker?.extract(work)
            sendProgressMessage()
            LogUtil.d("UnZipService", "[unZip] end")
        }
    }


    /**
     * Same sequence as startUnZip, but the work goes to ZipWorker.compress.
     */
    fun startArchive(currentWork: UnZipWork?) {
        LogUtil.d("UnZipService", "[archive]" + currentWork?.srcPath)
        this.currentWork = currentWork

        currentWork?.let { work ->
            LogUtil.d("UnZipService", "[zip] start")
            sendReadHeaderMessage()
            zipWorker?.compress(work)
            sendProgressMessage()
            LogUtil.d("UnZipService", "[zip] end")
        }
    }


    /**
     * Holds the service weakly so pending toasts don't keep a destroyed service alive. A nonzero
     * arg1 is shown as a string resource; otherwise obj is cast to String, which is how
     * showErrorNotification's obtainMessage(0, content) is displayed.
     */
    class ToastHandler(activity: UnZipService) : Handler() {
        private val activityRef: WeakReference<UnZipService>

        init {
            this.activityRef = WeakReference(activity)
        }

        override fun handleMessage(msg: Message) {
            val service = this.activityRef.get()
            if (service != null) {
                var resId = msg.arg1
                if (resId != 0) {
                    ToastUtil.show(service, resId, Toast.LENGTH_LONG)
                } else {
                    ToastUtil.show(service, msg.obj as String, Toast.LENGTH_LONG)
                }
            }
        }
    }

    /**
     * Holds the service weakly and finds the target work by matching arg1 against each work's workId
     * in the thread's full list. A message whose work is no longer listed is logged and otherwise
     * ignored.
     */
    class UiUpdateHandler(activity: UnZipService) : Handler() {
        private val activityRef: WeakReference<UnZipService>

        init {
            this.activityRef = WeakReference(activity)
        }

        override fun handleMessage(msg: Message) {
            val service = this.activityRef.get()
            if (service != null) {
                var currentWork: UnZipWork? = null
                try {
                    val thread = service.zipThread
                    if (thread != null) {
                        for (w in thread.getAllWorks()) {
                            if (w.workId == msg.arg1) {
                                currentWork = w
                                break
                            }
                        }
                    }
                } catch (e: Exception) {
                    LogUtil.e(e)
                }
                LogUtil.d("UnZipService", "[handleMessage] msg.what=" + msg.what)
                if (currentWork != null) {
                    try {
                        // Senders: 0 comes from sendReadHeaderMessage, 1 from sendFinishedMessage,
                        // 2 from sendCanceledMessage, 3 from sendErrorMessage and 5 from
                        // sendProgressMessage. For 5, arg2 holds the result code and obj the
                        // shortened text.
                        when (msg.what) {
                            0 -> {
                                service.cleanupTempFiles()
                                service.broadcastStatusCode(currentWork.workId)
                                service.updateForegroundNotification(currentWork, service.getString(R.string.msg_read_archive_header))
                            }
                            1 -> {
                                val name = currentWork.currentFileName
                                service.broadcastTitle(name, currentWork.workId)
                                service.showStartedNotification(currentWork)
                            }
                            2 -> {
                                service.showStartedNotification(currentWork)
                            }
                            3 -> {
                                val name = currentWork.currentFileName
                                service.broadcastWorkName(name, currentWork.workId)
                                service.showStartedNotification(currentWork)
                            }
                            4 -> {
                                service.broadcastState(currentWork.workId, currentWork.totalFileCount.toInt())
                            }
                            5 -> {
                                service.cleanupTempFiles()
                                service.showCompletionNotification(currentWork, msg.arg2)
                                var errorMsg = ""
                                if (msg.obj is String) {
                                    errorMsg = msg.obj as String
                                }
                                service.broadcastErrorMessage(currentWork.workId, msg.arg2, errorMsg)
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
     * Maps code 1, 2 or 3 to a result string, with "" for anything else, and posts under
     * finishedNotificationId so a newer result replaces the previous one. For works of state 2 or 1 it
     * then posts a bus event with the parent directory of Xa or mDest; for example, Xa at /x/y/a.zip
     * posts /x/y, and an empty path posts nothing.
     */
    private fun showCompletionNotification(currentWork: UnZipWork?, code: Int) {
        if (currentWork != null) {
            val resultString = when(code) {
                1 -> serviceResources?.getString(R.string.finished2) ?: ""
                2 -> serviceResources?.getString(R.string.canceled2) ?: ""
                3 -> serviceResources?.getString(R.string.error_title) ?: ""
                else -> ""
            }

            val work = if (currentWork.state == 2) getString(R.string.do_archive)
            else if (currentWork.state == 1) getString(R.string.unzip)
            else ""
            val title = serviceResources?.getString(com.dalvero.myedit.R.string.app_name) ?: ""
            val content = currentWork.name + " (" + resultString + ")"
            val intent = Intent(this, UnZipWorkingMgrZ7Activity::class.java)

            // From API 31 a PendingIntent must declare its mutability. Request code 0 with the
            // same intent shares one PendingIntent with the other notifications, and
            // FLAG_UPDATE_CURRENT refreshes its extras.
            val pi = if (Build.VERSION.SDK_INT >= 31) PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT) else PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)

            val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            val notificationBuilder = NotificationCompat.Builder(this, "7zipper_channel_id")
                .setContentTitle(title)
                .setContentText(content)
                .setSmallIcon(R.drawable.zipper_icon)
                .setContentIntent(pi)
                .setWhen(System.currentTimeMillis())

            notificationBuilder.color = 0x008000
            notificationBuilder.setAutoCancel(true)

            notificationBuilder.priority = NotificationCompat.PRIORITY_MAX
            notificationBuilder.setVibrate(LongArray(0))
            notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)


            val notification = notificationBuilder.build()
            DeprecationApiUtil.setLatestEventInfo(notification, getApplicationContext(), title, content, pi)
            notificationManager.notify(finishedNotificationId, notification)

            val type = currentWork.state
            if (type == 2 || type == 1) {
                try {
                    val purpose: BusProvider.Purpose
                    val path = if(type == 2) {
                        purpose = BusProvider.Purpose.ArchiveCompleted
                        currentWork.Xa?.parentFile?.absolutePath ?: ""
                    } else{
                        purpose = BusProvider.Purpose.UnZipCompleted
                        currentWork.mDest?.parentFile?.absolutePath ?: ""
                    }
                    if (StringUtils.isNotNull(path)) {
                        BusProvider.post(BusProvider.MessageEvent(purpose, path))
                    }
                } catch (e: Exception) {
                    LogUtil.e(e)
                }
            }

        }
    }

    /**
     * Every message except 5 is rate-limited: with lastMessageTime at 1000, a call at 1300 is
     * dropped and one at 1600 passes and sets the time to 1600. obj longer than 30 chars keeps
     * only its last 30 behind "...", so a 40-char name becomes 33 chars, and it is attached only
     * to message 5. Every message other than 2 first removes any pending message 2.
     */
    private fun sendMessageToUiHandler(what: Int, taskId: Int, result: Int, obj: String?) {
        if (5 != what) {
            if (System.currentTimeMillis() - lastMessageTime < 500) {
                return
            }
            lastMessageTime = System.currentTimeMillis()
        }

        LogUtil.d("UnZipService", "[__sendMessageToUiHandler] msg.what=" + what)
        var fileName = obj
        if (fileName != null && fileName.length > 30) {
            fileName = "..." + fileName.substring(fileName.length - 30)
        }
        val msg = Message()
        msg.what = what
        msg.arg1 = taskId
        msg.arg2 = result
        if (2 == what) {
            uiHandler?.sendMessage(msg)
        } else {
            if (5 == what) {
                msg.obj = fileName
            }
            uiHandler?.removeMessages(2)
            uiHandler?.sendMessage(msg)
        }
    }

    /**
     * Clearing foregroundActive lets the next progress update call startForeground again.
     */
    private fun stopForegroundSafely(removeNotification: Boolean) {
        if (skipForeground) return
        stopForeground(removeNotification)
        foregroundActive.set(false)
    }

    /**
     * cancelled is tested before succeeded, so a work with both flags set reports 2. These values match
     * showCompletionNotification's codes 1 to 3, and errorMessage is passed along as the message text.
     */
    fun sendProgressMessage() {
        val work = currentWork
        work?.let {
            val state = when {
                it.cancelled -> 2 // canceled
                it.succeeded -> 1 // completed
                else -> 3 // error
            }
            sendMessageToUiHandler(5, it.workId, state, it.errorMessage)
        }
    }

    fun sendErrorMessage() {
        currentWork?.let { sendMessageToUiHandler(3, it.workId, 0, "") }
    }

    fun sendFinishedMessage() {
        currentWork?.let { sendMessageToUiHandler(1, it.workId, 0, "") }
    }

    fun sendCanceledMessage() {
        currentWork?.let { sendMessageToUiHandler(2, it.workId, 0, "") }
    }

    /**
     * Opens the password activity with FLAG_ACTIVITY_NEW_TASK, required when starting an activity
     * from a non-activity context, and replaces any earlier password notification. The thread is
     * set to auto-stop and told to wait after lock is released, so lock is not held during
     * waitForWork.
     */
    fun showPasswordRequest() {
        try {
            synchronized(lock) {
                val intent = Intent(baseContext, InputPasswordZ7Activity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                application.startActivity(intent)

                cancelPasswordNotification()
                showPasswordNotification()
            }
            zipThread?.setAutoStopEnabled(true)
            zipThread?.waitForWork()
        } catch (e: Exception) {
            LogUtil.e(e)
        }
    }

    fun sendReadHeaderMessage() {
        currentWork?.let { sendMessageToUiHandler(0, it.workId, 0, "") }
    }


    /**
     * Posts under errorNotificationId with FLAG_ONE_SHOT, then shows the same text as a toast
     * through ToastHandler with arg1 0.
     */
    fun showErrorNotification(message: String?) {

        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        val title = serviceResources?.getString(R.string.msg_occur_error_unzip) ?: ""
        val content = message
        val intent = Intent(this, UnZipWorkingMgrZ7Activity::class.java)
        val pi = if (Build.VERSION.SDK_INT >= 31) PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_MUTABLE) else PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT)
        val errorNotificationBuilder = NotificationCompat.Builder(this, "7zipper_channel_id")
            .setContentTitle(title)
            .setContentText(content)
            .setSmallIcon(android.R.drawable.stat_notify_error)
            .setContentIntent(pi)
            .setWhen(System.currentTimeMillis())
        errorNotificationBuilder.color = 0x008000
        val notification = errorNotificationBuilder.build()
        // Assigning the field replaces any flags the builder set, leaving only auto-cancel.
        notification.flags = Notification.FLAG_AUTO_CANCEL
        DeprecationApiUtil.setLatestEventInfo(notification, getApplicationContext(), title, content, pi)
        notificationManager.notify(errorNotificationId, notification)

        toastHandler?.let { it.sendMessage(it.obtainMessage(0, content)) }
    }

    /**
     * Returns without posting when there is no current work; the content reads the prompt followed
     * by the work's name in parentheses.
     */
    fun showPasswordNotification() {
        val work: UnZipWork = currentWork ?: return
        val title = serviceResources?.getString(R.string.msg_inputpassword) ?: ""
        val name = serviceResources?.getString(com.dalvero.myedit.R.string.app_name) ?: ""
        val content = title + " (" + work.name + ")"
        val intent = Intent(baseContext, InputPasswordZ7Activity::class.java)
        val pi = if (Build.VERSION.SDK_INT >= 31) PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT) else PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        val notificationBuilder = NotificationCompat.Builder(this, "7zipper_channel_id")
            .setContentTitle(name)
            .setContentText(content)
            .setSmallIcon(R.drawable.zipper_icon)
            .setContentIntent(pi)
            .setWhen(System.currentTimeMillis())
        notificationBuilder.color = 0x008000
        notificationBuilder.setAutoCancel(true)

        val notification = notificationBuilder.build()
        DeprecationApiUtil.setLatestEventInfo(notification, getApplicationContext(), name, content, pi)
        notificationManager.notify(passwordNotificationId, notification)
    }


    /**
     * The ticker is the work's name followed by the started label in parentheses.
     */
    fun showStartedNotification(work: UnZipWork?) {
        val unzipText = getString(R.string.unzip)
        val tickerText = if (work != null) work.name + " (" + getString(R.string.started) + ")" else unzipText

        updateForegroundNotification(work!!, tickerText)
    }

    /**
     * Builds each progress notification from the shared builder with a fresh custom RemoteViews,
     * which also becomes the expanded view through reflection. startForegroundSafely runs on every
     * call but acts only while the foreground is inactive, and the NotificationManager post is
     * limited to once per 500 ms. broadcastProgress runs on every call regardless.
     */
    fun updateForegroundNotification(work: UnZipWork?, ticker: String?) {
        val builder = notificationBuilder ?: return
        if (work == null) {
            return
        }
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        val contentView = RemoteViews(packageName, R.layout.services_notification)
        val progressMax = 100
        var totalProgress = 0
        if (firstNotification) {
            builder.setOnlyAlertOnce(true)
            builder.setTicker(ticker)
            builder.setSmallIcon(R.drawable.zipper_icon)
            builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            firstNotification = false
        }

        val notification = builder.build()
        notification.contentView = contentView
        // Use the same custom layout for the expanded notification
        try {
            val bigContentViewField = notification.javaClass.getField("bigContentView")
            bigContentViewField.isAccessible = true
            bigContentViewField.set(notification, contentView)
        } catch (e: Exception) {
            try {
                LogUtil.e(e)
            } catch (ex: Exception) {
                LogUtil.e(ex)
            }
        } catch (e: OutOfMemoryError) {
            LogUtil.e(e)
        }

        // Assigning the field replaces the builder's flags with ongoing plus auto-cancel.
        notification.flags = Notification.FLAG_ONGOING_EVENT or Notification.FLAG_AUTO_CANCEL
        val intent = Intent(this, UnZipWorkingMgrZ7Activity::class.java)
        notification.contentIntent = if (Build.VERSION.SDK_INT >= 31) PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT) else PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)

        val sb = StringBuilder()
        // For a type 2 work whose phase is 86, the percent is taken straight from totalPercent and the counter
        // shows only doneFileCount.
        if (work.state == 2 &&
            work.phase == 86) {
            totalProgress = work.totalPercent
            sb.append("[" + work.doneFileCount + "]")
            sb.append(" ")
            sb.append(totalProgress.toString() + "%")
            sb.append(" ")
            sb.append(if(work.currentFileName == null)  "" else work.currentFileName)
        } else {
            // Otherwise the percent is currentFileDone/currentFileSize, truncated: currentFileDone 250 and currentFileSize 1000 gives 25, shown as
            // "[doneFileCount/totalFileCount] 25% currentFileName". When doneFileCount is 0 or less the percent is 0.
            totalProgress = if (work.doneFileCount > 0) ((work.currentFileDone.toDouble() / work.currentFileSize.toDouble()) * 100).toInt() else 0
            sb.append("[" + work.doneFileCount + "/" + work.totalFileCount + "]")
            sb.append(" ")
            sb.append(totalProgress.toString() + "%")
            sb.append(" ")
            sb.append(if(work.currentFileName == null)  "" else work.currentFileName)
        }

        contentView.setTextViewText(R.id.notificationTitleText, work.name)
        contentView.setTextViewText(R.id.notificationFileOneInfo, sb.toString())
        contentView.setProgressBar(R.id.notificationFileOneProgressBar, progressMax, totalProgress, false)

        startForegroundSafely(notification)
        val now = System.currentTimeMillis()
        // With lastNotifyTime at 1000, an update at 1200 skips the post and one at 1500 posts it,
        // so at most two posts happen per second.
        if (lastNotifyTime == 0L || now - lastNotifyTime >= 500) {
            lastNotifyTime = now
            nm.notify(200, notification)
        }
        broadcastProgress(work.workId, work.currentFileSize, work.currentFileDone, work.totalFileCount, work.doneFileCount, work.totalPercent)

    }

    /**
     * After a timeout only this service's four ids are cancelled; otherwise cancelAll removes
     * every notification the app has posted. Both paths first delete temp files and leave the
     * foreground.
     */
    fun cancelNotifications() {
        cleanupTempFiles()
        stopForegroundSafely(true)
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        if (timeoutHandled.get()) {
            notificationManager.cancel(200)
            notificationManager.cancel(errorNotificationId)
            notificationManager.cancel(finishedNotificationId)
            notificationManager.cancel(passwordNotificationId)
        } else {
            notificationManager.cancelAll()
        }
    }

    fun cancelPasswordNotification() {
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(passwordNotificationId)
    }

    fun cleanupTempFiles() {
        TempFileCleaner.cleanup(this)
    }

    /**
     * The flag is set before startForeground, so repeated updates reach startForeground only once.
     * Up to TIRAMISU the two-argument form is used; newer releases pass an explicit data-sync
     * type.
     */
    fun startForegroundSafely(notification: Notification) {
        if (skipForeground) return
        val sdkInt = Build.VERSION.SDK_INT
        if (foregroundActive.get()) return
        foregroundActive.set(true)
        if (sdkInt <= Build.VERSION_CODES.TIRAMISU) {
            startForeground(200, notification)
            return
        }
        startForeground(200, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
    }

    companion object {
        @JvmField
        var instanceCount: Int = 0
    }

}
