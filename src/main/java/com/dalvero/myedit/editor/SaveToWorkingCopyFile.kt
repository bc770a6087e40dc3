/*
 * Writes editor text to a session's working copy and marks the session as having one. Text is
 * strictly encoded before the global lock is taken, so the locked section only writes bytes. The
 * write happens only while the buffer slot still holds this exact session. A second check after
 * unlocking catches replacements that happened during the write and removes the orphaned file.
 */
package com.dalvero.myedit.editor

import com.dalvero.myedit.db.FileSession
import com.dalvero.myedit.db.FileSessionBuffer
import com.dalvero.myedit.util.CharsetDetectorUtil
import com.dalvero.myedit.util.GlobalLock
import org.test.flashtest.util.LogUtil
import java.io.File
import java.nio.charset.CharacterCodingException

/**
 * 프래그먼트가 닫히지 않았고, 버퍼의 [id] 항목이 여전히 같은 세션 객체인지 확인합니다.
 */
private fun isSessionStillCurrent(fragment: EditorFragment, id: Int, session: FileSession): Boolean {
    // The identity check (===) means an equal copy of the session still counts as not current.
    return !fragment.isClosedSession && FileSessionBuffer.get(id) === session
}

/**
 * 에디터 내용을 세션의 인코딩으로 작업 복사 파일에 저장합니다.
 * 인코딩할 수 없는 문자가 있으면 저장을 건너뜁니다.
 *
 * 쓰기는 [GlobalLock.workFileSaveLock] 안에서 하며, 쓰기 전후로 세션이 여전히 현재 세션인지 확인합니다.
 */
fun saveToWorkingCopyFile(fragment: EditorFragment, session: FileSession, text: String, savingStableId: Int) {
    val workingFile = File(session.workingCopyPath)

    // 세션의 인코딩으로 엄격하게 인코딩; 표현할 수 없는 문자가 있으면 쓰지 않음
    val charset = CharsetDetectorUtil.resolveCharset(workingFile, session.encoding)
    val bytes = try {
        CharsetDetectorUtil.encodeStrict(text, charset)
    } catch (e: CharacterCodingException) {
        LogUtil.d("EditorFragment", "Skip saving to working copy: unmappable characters for ${charset.name()}")
        return
    }

    LogUtil.d("EditorFragment", "Saving to working copy: ${session.originalPath}, encoding: ${charset.name()}")

    val saved = synchronized(GlobalLock.workFileSaveLock) {
        if (!isSessionStillCurrent(fragment, savingStableId, session)) {
            return@synchronized false
        }
        workingFile.writeBytes(bytes)
        true
    }
    if (!saved) {
        LogUtil.d("EditorFragment", "Skip saving to working copy: session is no longer current (${session.id})")
        return
    }

    // The slot can change as soon as the lock is released, so the check is repeated.
    if (!isSessionStillCurrent(fragment, savingStableId, session)) {
        LogUtil.d("EditorFragment", "Session replaced while saving to working copy (${session.id})")
        // 현재 세션이 다른 작업 복사본을 쓰고, 이 세션 id가 더 이상 열려 있지 않을 때만 방금 쓴 파일을 삭제
        synchronized(GlobalLock.workFileSaveLock) {
            val current = FileSessionBuffer.get(savingStableId)
            // The file is kept if the replacement session uses the same path, or if a session with
            // this id is still open. Deleting it then would remove a working copy still in use.
            if (current?.workingCopyPath != session.workingCopyPath &&
                fragment.sessionManager.getSessionById(session.id) == null
            ) {
                workingFile.delete()
            }
        }
        return
    }

    // hasWorkingCopy and the timestamp are set only after a write that stayed current.
    val updatedSession = session.copy(
        lastWorkingCopyUpdate = System.currentTimeMillis(),
        hasWorkingCopy = true
    )
    fragment.sessionManager.updateSession(updatedSession)
    fragment.updateSession(savingStableId, updatedSession)
}
