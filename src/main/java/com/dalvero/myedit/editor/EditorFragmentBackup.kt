/*
 * Runs two periodic jobs in the fragment's view lifecycle scope. One saves to the working copy
 * while the view is resumed. The other writes the text to a .bak file beside the original and to
 * the working copy at a user-set interval. Starting a job cancels any earlier job of its kind.
 */
package com.dalvero.myedit.editor

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.dalvero.myedit.preference.Pref
import com.dalvero.myedit.util.CharsetDetectorUtil
import com.dalvero.myedit.util.GlobalLock
import org.test.flashtest.util.LogUtil
import java.io.File
import java.io.IOException
import java.nio.charset.CharacterCodingException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Encodes the text in the working copy's resolved charset and writes the same bytes first to
 * originalPath plus .bak, then to the working copy, each write under its own GlobalLock lock.
 * Untitled, read-only and unchanged sessions are skipped, and so is a missing view.
 */
private suspend fun EditorFragment.performAutoBackup() {
    val session = currentSession ?: return
    LogUtil.d("EditorFragment", "performAutoBackup() started for session: ${session.id}")

    if (session.isUntitledDocument) return LogUtil.d("EditorFragment", "Skip auto backup for untitled document")
    if (Pref.isReadOnlyMode) return LogUtil.d("EditorFragment", "Skip auto backup: read-only mode enabled")
    if (!isContentChangedSinceLastSave()) return LogUtil.d("EditorFragment", "Skip auto backup: no modifications to save")
    val content = _binding?.editor?.text?.toString() ?: return

    try {
        withContext(Dispatchers.IO) {
            val workingCopyFile = File(session.workingCopyPath)
            val targetCharset = CharsetDetectorUtil.resolveCharset(workingCopyFile, session.encoding)
            val backupFilePath = session.originalPath + ".bak"
            val backupFile = File(backupFilePath)
            // Text that cannot be encoded in the charset aborts the whole backup, so neither file
            // receives a lossy copy.
            val bytes = try {
                CharsetDetectorUtil.encodeStrict(content, targetCharset)
            } catch (e: CharacterCodingException) {
                LogUtil.d("EditorFragment", "Skip auto backup: unmappable characters for ${targetCharset.name()}")
                return@withContext
            }

            synchronized(GlobalLock.bakFileSaveLock) {
                LogUtil.d("EditorFragment", "Auto backup to: $backupFilePath, encoding: ${targetCharset.name()}")
                backupFile.writeBytes(bytes)
            }

            synchronized(GlobalLock.workFileSaveLock) {
                workingCopyFile.writeBytes(bytes)
            }

            LogUtil.d("EditorFragment", "Auto backup completed: $backupFilePath")
        }
    } catch (e: IOException) {
        LogUtil.e("EditorFragment", "Auto backup failed: ${e.message}", e)
        e.printStackTrace()
    }
}

fun EditorFragment.startAutoBackup() {
    val session = currentSession ?: return
    // Cancelling first keeps at most one backup loop running per fragment.
    stopAutoBackup()
    
    if (session.isUntitledDocument) return
    
    if (Pref.createBackupFile && Pref.autoBackupEnabled) {
        val jobOwner = viewLifecycleOwner
        autoBackupJob = jobOwner.lifecycleScope.launch {
            LogUtil.d("EditorFragment", "Auto backup job started (interval: ${Pref.autoBackupIntervalMinutes} minutes)")
            while (isActive) {
                // The interval is read again on every pass, so a setting of 5 gives 5 * 60 * 1000
                // = 300000 ms.
                delay(Pref.autoBackupIntervalMinutes * 60 * 1000L) // 設定したインターバル
                
                if (!isActive) {
                    LogUtil.d("EditorFragment", "Auto backup job stopped: coroutine is not active")
                    break
                }
                // Session state and both preferences are rechecked after each wait, so closing the
                // session or turning either setting off ends the loop rather than skipping a
                // single pass.
                if (isClosedSession) {
                    LogUtil.d("EditorFragment", "Auto backup job stopped: session is closed")
                    break
                }
                if (!Pref.createBackupFile) {
                    LogUtil.d("EditorFragment", "Auto backup job stopped: createBackupFile is disabled")
                    break
                }
                if (!Pref.autoBackupEnabled) {
                    LogUtil.d("EditorFragment", "Auto backup job stopped: autoBackupEnabled is disabled")
                    break
                }

                LogUtil.d("EditorFragment", "Auto backup executing...")
                performAutoBackup()
            }
            LogUtil.d("EditorFragment", "Auto backup job finished")
        }
    }
}

fun EditorFragment.startAutoSaveToWorkingCopy() {
    autoSaveToWorkingCopyJob?.cancel()
    val jobOwner = viewLifecycleOwner
    autoSaveToWorkingCopyJob = jobOwner.lifecycleScope.launch {
        // The loop is cancelled when the view leaves RESUMED and restarted when it returns, so the
        // delay starts over after every resume.
        viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            while (isActive) {
                delay(180000) // 3分間隔
                // Saves only after loading has finished and when the text differs from the last
                // save.
                if (!isClosedSession && loadCompleted && isContentChangedSinceLastSave()) {
                    saveToWorkingCopy()
                }
            }
        }
    }
}

fun EditorFragment.stopAutoBackup() {
    autoBackupJob?.cancel()
    autoBackupJob = null
}

fun EditorFragment.stopAutoSaveToWorkingCopy() {
    autoSaveToWorkingCopyJob?.cancel()
    autoSaveToWorkingCopyJob = null
}
