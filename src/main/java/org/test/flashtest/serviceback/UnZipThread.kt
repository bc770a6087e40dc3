/*
 * Runs queued unzip and archive jobs one at a time on a background thread for the owning service.
 * addWork and addWorkList put each job in both lists under this object's monitor and wake the
 * worker. run takes jobs from the head of the queue and processes them outside the lock. The same
 * monitor guards the lists, the wait/notify handshake and the auto-stop timer callback.
 */
package org.test.flashtest.serviceback

import android.content.Intent
import android.os.Bundle
import org.test.flashtest.serviceback.data.UnZipWork
import org.test.flashtest.util.LogUtil
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.atomic.AtomicBoolean

class UnZipThread(private val service: UnZipService) : Thread() {
    
    /**
     * Every enqueued job stays here until removeFinishedWorks drops it; run never removes from it,
     * so it still holds the job being processed.
     */
    private val pendingWorks = arrayListOf<UnZipWork>()
    /**
     * FIFO queue that run consumes from index 0; a job leaves it as soon as the worker takes it.
     */
    private val works = arrayListOf<UnZipWork>()
    private val workEnabled = AtomicBoolean(true)
    private val waiting = AtomicBoolean(false)
    /**
     * True while an auto-stop window is open; wakeWorker clears it, and enqueue uses it to choose
     * between waking now and replacing the queue.
     */
    private val autoStopArmed = AtomicBoolean(false)
    private var activatedAt = 0L
    /**
     * Counts timer firings since arming; rescheduling stops once it reaches 3.
     */
    private var retryCount = 0

    private fun enqueue(work: UnZipWork) {
        synchronized(this) {
            works.add(work)
            pendingWorks.add(work)
            // While armed, a job added more than 10 s after arming cancels the running job and
            // replaces the whole queue with itself; a job added within the 10 s is queued without
            // waking the worker here.
            if (autoStopArmed.get()) {
                if (System.currentTimeMillis() - activatedAt > 10 * 1000) {
                    service.currentWork?.cancelled = true
                    autoStopArmed.set(false)
                    service.timer?.cancel()
                    works.clear()
                    pendingWorks.clear()
                    works.add(work)
                    pendingWorks.add(work)
                    wakeWorker()
                }
            }
            else {
                wakeWorker()
            }
        }
    }

    /**
     * Replaces the service's timer with a daemon Timer that fires once after 10 s and rearms while
     * still armed, so with no disarm it fires at 10, 20 and 30 s (retryCount 1, 2, 3) and then
     * stops.
     */
    private fun scheduleAutoStop() {
        if (autoStopArmed.get()) {
            service.timer?.cancel()
            service.timer = Timer(true)
            service.timer?.schedule(object: TimerTask() {
                override fun run() {
                    synchronized(this@UnZipThread) {
                        if (autoStopArmed.get()) {
                            ++retryCount
                            service.cancelPasswordNotification()
                            service.showPasswordNotification()
                            if (retryCount < 3 && autoStopArmed.get()) scheduleAutoStop()
                        }
                    }
                }
            }, 10 * 1000)
        }
    }

    /**
     * Arming records the start time for enqueue's 10 s test and starts the timer; retryCount is
     * reset after scheduling, still before the first firing. Disarming cancels the timer.
     */
    fun setAutoStopEnabled(enabled: Boolean) {
        autoStopArmed.set(enabled)
        if (enabled) {
            activatedAt = System.currentTimeMillis()
            scheduleAutoStop()
            retryCount = 0
        }
        else {
            activatedAt = 0
            service.timer?.cancel()
        }
    }

    /**
     * Sends the service an intent with a stop extra, then calls stopSelf; each step has its own
     * catch, so a failure in the first still lets the second run.
     */
    fun stopService2() {
        LogUtil.d("UnZipService", "═══════════════════════════════════════")
        LogUtil.d("UnZipService", "🛑 [Service] stopService() 호출")
        LogUtil.d("UnZipService", "   - mWorks.size: ${works.size}")
        LogUtil.d("UnZipService", "   - mActiveWork: ${service.currentWork?.workId}")
        LogUtil.d("UnZipService", "═══════════════════════════════════════")
        try {
            val intent = Intent("org.test.flashtest.serviceback.UnZipService")
            intent.setPackage(service.packageName)
            val extras = Bundle()
            extras.putBoolean("stop", true)
            intent.putExtras(extras)
            service.startService(intent)
        }
        catch (e: Throwable) {
            LogUtil.e(e)
        }
        try {
            service.stopSelf()
        }
        catch (e: Throwable) {
            LogUtil.e(e)
        }
        LogUtil.d("UnZipThread", "stopService()를 실행해서, UnZipService 작업 종료")
    }

    /**
     * Blocks on this object's monitor until wakeWorker or stopWorker notifies it; an interrupt is
     * logged and treated as a wake.
     */
    fun waitForWork() {
        synchronized(this) {
            waiting.set(true)
            try {
                LogUtil.d("UnZipService", "[UnZipThread] wait")
                (this as Object).wait()
            }
            catch (e: InterruptedException) {
                LogUtil.e(e)
            }
            waiting.set(false)
        }
    }

    /**
     * Skips canceled jobs; type 1 unzips, type 2 archives, any other type does nothing. On an
     * exception the service cleans temp files, shows the error and marks its current job completed
     * with an error.
     */
    fun processWork(work: UnZipWork) {
        LogUtil.d("UnZipService", "🔧 [Work] workProcess 시작 - index: ${work.workId}, type: ${work.state}, canceled: ${work.cancelled}")
        if (!work.cancelled) {
            try {
                when (work.state) {
                    1 -> service.startUnZip(work)
                    2 -> service.startArchive(work)
                }
            }
            catch (e: Exception) {
                LogUtil.e(e)
                service.cleanupTempFiles()
                val msg = "zipper error:"+e.message
                service.showErrorNotification(msg)
                service.currentWork?.let {
                    it.finished = true
                    it.failed = true
                    service.sendProgressMessage()
                }
            }
            finally {
                // Marks the service's current job, not necessarily the argument, completed whether
                // the call returned or threw.
                val current = service.currentWork
                current?.finished = true
                LogUtil.d("UnZipService", "✅ [Work] workProcess 완료 - index: ${work.workId}, completed: ${current?.finished}, hasError: ${current?.failed}")
            }
        }
        // Runs even for canceled jobs, so jobs canceled while queued are released when run takes
        // them.
        work.release()
    }

    fun addWork(type: Int, archivePath: String, destPath: String?, mb: Int, password: String?) : UnZipWork {
        return synchronized(this) {
            // The index comes from the shared UnZipService counter, incremented under this lock;
            // removeWork matches jobs by it. enqueue re-enters the same monitor, which JVM locks
            // allow.
            val work = UnZipWork(type, ++UnZipService.instanceCount, archivePath, destPath, mb, password)
            enqueue(work)
            work
        }
    }

    fun addWorkList(type: Int, filePath: String?, destPath: String?, selDirList: List<String>?, iCompLevel: Int, password: String?, comment: String?, totalFiles: Int, totalsize: Long, bEncryptFileName: Boolean) : UnZipWork {
        return synchronized(this) {
            // selDirList must be an ArrayList or null; any other List type makes the cast throw
            // ClassCastException.
            val work = UnZipWork(
                type, ++UnZipService.instanceCount, filePath, destPath,
                selDirList as ArrayList<String>?,
                iCompLevel, password, comment, totalFiles, totalsize, bEncryptFileName
            )
            enqueue(work)
            work
        }
    }

    fun removeFinishedWorks() {
        synchronized(this) {
            try {
                // Drops a job once run has taken it from works, unless it is the service's current
                // job and neither canceled nor completed. Example: running job 5 keeps its entry;
                // after it completes, the next call removes it.
                pendingWorks.removeAll { work ->
                    val currentWork = service.currentWork
                    val isWorking = currentWork != null && !currentWork.cancelled && !currentWork.finished && currentWork === work
                    !isWorking && !works.contains(work)
                }
            }
            catch (e: Exception) {
                LogUtil.e(e)
            }
        }
    }

    /**
     * Clearing the enabled flag makes run exit on its next check; notifyAll wakes every thread
     * blocked in waitForWork.
     */
    fun stopWorker() {
        synchronized(this) {
            // 중요: 스레드 종료 추적
            LogUtil.d("UnZipService", "═══════════════════════════════════════")
            LogUtil.d("UnZipService", "🛑 [Thread] endWorker() 호출")
            LogUtil.d("UnZipService", "   - mbWork 변경: ${workEnabled.get()} -> false")
            LogUtil.d("UnZipService", "   - mWorks 크기: ${works.size}")
            LogUtil.d("UnZipService", "═══════════════════════════════════════")
            
            workEnabled.set(false)
            waiting.set(false)
            autoStopArmed.set(false)
            removeAllWork()
            (this as Object).notifyAll()
        }
    }


    /**
     * Returns the live list, not a copy; it changes under this object's monitor.
     */
    fun getAllWorks(): ArrayList<UnZipWork> {
        return this.pendingWorks
    }

    fun getQueuedWorks(): ArrayList<UnZipWork> {
        return this.works
    }

    fun getQueueSize(): Int {
        synchronized(this) {
            return this.works.size
        }
    }

    override fun run() {
        // Thread 시작 로그
        LogUtil.d("UnZipService", "═══════════════════════════════════════")
        LogUtil.d("UnZipService", "🚀 [Thread Lifecycle] UnZipThread.run() 시작")
        LogUtil.d("UnZipService", "   - Thread ID: ${Thread.currentThread().id}")
        LogUtil.d("UnZipService", "   - Thread Name: ${Thread.currentThread().name}")
        LogUtil.d("UnZipService", "═══════════════════════════════════════")
        
        var shouldExit = false
        while (!shouldExit) {
            var work: UnZipWork? = null
            synchronized(this) {
                // The enabled flag is checked before the queue, so stopWorker ends the loop even
                // while jobs remain.
                if (!workEnabled.get()) {
                    shouldExit = true
                }
                else if (works.isEmpty()) {
                    // An empty queue stops the service and ends this thread; from here on the
                    // service queues new jobs on a new thread.
                    LogUtil.d("UnZipService", "📭 [Thread] mWorks가 비어있음 - stopService() 호출하여 서비스 종료")
                    workEnabled.set(false)
                    stopService2()
                    shouldExit = true
                }
                else if (!workEnabled.get()) {
                    shouldExit = true
                }
                else if (works.isNotEmpty()) {
                    work = works.removeAt(0)
                    LogUtil.d("UnZipService", "📤 [Work] 작업 큐에서 꺼냄 - index: ${work.workId}, 남은 작업: ${works.size}")
                }
            }

            if (shouldExit) {
                LogUtil.d("UnZipService", "⏹️ [Thread] shouldExit=true, 루프 종료")
            }
            else {
                work?.let { work ->
                    LogUtil.d("UnZipService", "[workProcess] start")
                    // Runs outside the synchronized block, so adds and cancels are not blocked
                    // during a long job.
                    processWork(work)
                    LogUtil.d("UnZipService", "[workProcess] end")
                }
            }
        }
        
        // Thread 종료 로그
        LogUtil.d("UnZipService", "═══════════════════════════════════════")
        LogUtil.d("UnZipService", "🏁 [Thread Lifecycle] UnZipThread.run() 종료")
        LogUtil.d("UnZipService", "   - shouldExit: $shouldExit")
        LogUtil.d("UnZipService", "   - mbWork: ${workEnabled.get()}")
        LogUtil.d("UnZipService", "   - mWorks.size: ${works.size}")
        LogUtil.d("UnZipService", "═══════════════════════════════════════")
        
        // Thread 종료 시 플래그 초기화
        workEnabled.set(false)
    }

    fun isWorking(): Boolean {
        return workEnabled.get()
    }

    fun isWaiting(): Boolean {
        return this.waiting.get()
    }

    /**
     * notify wakes only one waiter. It also disarms auto-stop, so every enqueue that wakes the
     * worker closes the auto-stop window.
     */
    fun wakeWorker() {
        synchronized(this) {
            this.waiting.set(false)
            LogUtil.d("UnZipService", "[UnZipThread] notify")
            (this as Object).notify()
            autoStopArmed.set(false)

        }
    }

    /**
     * Marks every job canceled before clearing the lists, so holders of a reference, including the
     * running job, see the flag.
     */
    fun removeAllWork() {
        synchronized(this) {
            LogUtil.d("UnZipService", "removeAllWork")
            works.forEach {
                it.cancelled = true
                it.release()
            }
            pendingWorks.forEach {
                it.cancelled = true
            }
            works.clear()
            pendingWorks.clear()
            service.currentWork?.cancelled = true
            service.timer?.cancel()
            activatedAt = 0
            wakeWorker()
        }
    }

    /**
     * Cancels a queued job with this index but leaves it in works; run later takes it and
     * processWork skips it. A running match is canceled, the worker is woken and finished entries
     * are pruned. Either match clears the UI handler's pending messages with what 2.
     */
    fun removeWork(workIndex: Int) {
        synchronized(this) {
            var removeIndex = -1
            for (queued in works) {
                if (queued.workId == workIndex) {
                    queued.cancelled = true
                    removeIndex = queued.workId
                    break
                }
            }
            service.currentWork?.let {
                if (it.workId == workIndex) {
                    it.cancelled = true
                    removeIndex = it.workId
                    wakeWorker()
                    service.unZipWorker?.removeFinishedWorks()
                }
            }
            if (removeIndex > -1) {
                LogUtil.d("UnZipService", "[removeWork]$workIndex")
                LogUtil.d("UnZipService", "curIndex=$removeIndex")
                service.uiHandler?.removeMessages(2)
            }
        }
    }

}
