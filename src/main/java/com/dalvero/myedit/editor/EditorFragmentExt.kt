/*
 * Extension functions on EditorFragment that set up the code editor from preferences, handle
 * clipboard, cursor moves, the search bar and toolbar state, and run the save and reload flows.
 * Saving encodes the editor text strictly, writes it to the session's working copy under a global
 * lock, then asks the session manager to copy it to the original file. Save As first gets a path
 * and an encoding from a dialog, suspended as a coroutine. Dirty state compares contentVersion,
 * which rises on every content change event, with savedContentVersion, which markContentLoaded and
 * doSave reset. updateToolbarState turns that into button and tab state, and session replacements
 * go through updateSession so the container and currentSession stay in step.
 */
package com.dalvero.myedit.editor

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import com.dalvero.myedit.R
import com.dalvero.myedit.custom.MyCodeEditor
import com.dalvero.myedit.db.FileSession
import com.dalvero.myedit.db.FileSessionManager
import com.dalvero.myedit.filebrowser.FileSaveAsDialog
import com.dalvero.myedit.kotlin.getBoldString
import com.dalvero.myedit.kotlin.isAttachedState
import com.dalvero.myedit.preference.Pref
import com.dalvero.myedit.preference.isBackgroundImageSet
import com.dalvero.myedit.util.CharsetDetectorUtil
import com.dalvero.myedit.util.GlobalLock
import org.test.flashtest.util.LogUtil
import com.dalvero.myedit.util.spToPx
import io.github.rosemoe.sora.event.ContentChangeEvent
import io.github.rosemoe.sora.event.ScrollEvent
import io.github.rosemoe.sora.event.SelectionChangeEvent
import io.github.rosemoe.sora.widget.schemes.EditorColorScheme
import java.io.File
import java.io.IOException
import java.nio.charset.CharacterCodingException
import java.nio.charset.Charset
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Adds ".txt" only when nothing follows the last dot. For example, "notes" becomes "notes.txt",
 * "notes." becomes "notes.txt" with the trailing dot dropped, "a.md" is returned unchanged, and
 * ".bashrc" counts as having the extension "bashrc".
 */
fun EditorFragment.addTextExtension(org: String) : String {
    var nameWithoutExt = org
    var extension = ""

    val dotIndex = org.lastIndexOf(".")
    if (dotIndex != -1) {
        nameWithoutExt = org.substring(0, dotIndex)
        if (dotIndex < org.lastIndex) {
            extension = org.substring(dotIndex+1)
        }
    }

    // 확장자가 없다면 .txt 붙임
    return if (extension.isEmpty()) {
        "$nameWithoutExt.txt"
    } else {
        org
    }
}
/**
 * Re-applies the display preferences to an editor that is already set up, returning quietly once
 * the view binding is gone. Unlike initEditText it sets no cursor, handle, selection or scrollbar
 * colors and subscribes to no events, so it can run again after settings change.
 */
fun EditorFragment.applyPreferencesToUI() {
    val binding = _binding ?: return
    val editor = binding.editor
    editor.setWordwrap(Pref.isWordWrapEnabled)
    editor.isLineNumberEnabled = Pref.isLineNumberEnabled

    // 핀치 확대 설정 (이미 적용했지만 설정 변경 시에도 확실히)
    editor.setScalable(Pref.isPinchZoomEnabled)
    if (Pref.isPinchZoomEnabled) {
        // 확대/축소 범위 설정 (6sp ~ 50sp)
        val minSize = spToPx(6f)
        val maxSize = spToPx(50f) // 원하는 큰 글자 크기로 조정

        editor.setScaleTextSizes(minSize, maxSize)
        // A stored zoom size of 0, written whenever pinch zoom is off, fails this check, so the
        // plain font size applies. Otherwise the delayed call runs after setTextSize below and
        // overrides it with the last pinch-zoom size.
        if (Pref.pinchZoomTextSizePx >= minSize) {
            editor.postDelayed ({
                // 동일하게 만들기 위해 현재 줌 크기 적용
                editor.setTextSizePx(Pref.pinchZoomTextSizePx)
            }, 100)
        }
    } else {
        // Clearing the stored zoom size means that turning zoom back on later starts from the font
        // size preference.
        Pref.pinchZoomTextSizePx = 0f
    }

    editor.isEditable = !Pref.isReadOnlyMode
    editor.setTextSize(Pref.fontSize)

    val colorScheme = editor.colorScheme

    // 전체 배경색
    colorScheme.setColor(
        EditorColorScheme.WHOLE_BACKGROUND,
        Pref.wholeBackground
    )

    colorScheme.setColor(
        EditorColorScheme.TEXT_NORMAL,
        Pref.textNormal
    )

    // 현재 라인 번호
    colorScheme.setColor(
        EditorColorScheme.LINE_NUMBER_CURRENT,
        Pref.lineNumberCurrent
    )

    // 라인 번호 텍스트
    colorScheme.setColor(
        EditorColorScheme.LINE_NUMBER,
        Pref.lineNumber
    )

    // 라인 번호 배경
    colorScheme.setColor(
        EditorColorScheme.LINE_NUMBER_BACKGROUND,
        Pref.lineNumberBackground
    )

    // 라인 번호와 텍스트 사이의 경계선
    colorScheme.setColor(
        EditorColorScheme.LINE_DIVIDER,
        Pref.lineDivider
    )

    applyFontFromPref()

    // 배경 이미지 처리
    if (isBackgroundImageSet()) {
        setBackgroundImage()
    } else {
        removeBackgroundImage()
    }

    startAutoBackup()
}
/**
 * Lifts the toolbar above the keyboard by the keyboard height minus the system bar inset. For
 * example, an IME inset of 900 px with a 48 px navigation bar gives an 852 px margin, and with no
 * keyboard the margin returns to 0.
 */
fun EditorFragment.applyWindowInsets(insets: WindowInsetsCompat) {
    val imeInsets = insets.getInsets(WindowInsetsCompat.Type.ime())
    val systemBarsInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars())

    // IME 상태 감지 (키보드 높이 > 0)
    val isImeVisible = imeInsets.bottom > 0
    val toolbarLayoutParams = binding.toolbar.layoutParams as ViewGroup.MarginLayoutParams
    toolbarLayoutParams.bottomMargin = if (isImeVisible) {
        imeInsets.bottom - systemBarsInsets.bottom
    } else {
        0
    }
    binding.toolbar.layoutParams = toolbarLayoutParams
}

/**
 * Untitled documents have no file on disk, so they are skipped. Any earlier check is cancelled
 * first so only the latest one can show the dialog. The isActive test stops the dialog from
 * appearing after cancellation or after the view's lifecycle has ended.
 */
fun EditorFragment.checkOriginalFileModifiedExternally(session: FileSession) {
    if (session.isUntitledDocument) return

    checkOriginalFileModifiedJob?.cancel()
    checkOriginalFileModifiedJob = viewLifecycleOwner.lifecycleScope.launch {
        val isModified = withContext(Dispatchers.IO) {
            isModifiedFromExternal(session)
        }
        if (isActive && isModified) {
            showOriginalFileModifiedDialog()
        }
    }
}
/**
 * The closed flag is set before the session is released, so doSave, saveLastScrollPos and
 * reloadFromOriginal stop early from then on. stableId is reset to -1 once the session is gone.
 */
suspend fun EditorFragment.cleanupSession() {
    isClosedSession = true
    val session = currentSession ?: return
    withContext(Dispatchers.IO) {
        sessionManager.closeSession(session)
        stopAutoSaveToWorkingCopy()
    }
    currentSession = null
    stableId = -1
}
/**
 * An empty selection leaves the clipboard untouched. Failures, including running out of memory on
 * a very large selection, are printed and swallowed.
 */
fun EditorFragment.doCopy() {
    try {
        val ctx = context ?: return
        val editor = binding.editor
        val selectedText = getSelectedText(editor)
        if (selectedText.isNotEmpty()) {
            val clipboard = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("text", selectedText)
            clipboard.setPrimaryClip(clip)
        }
    } catch (e: OutOfMemoryError) {
        e.printStackTrace()
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
/**
 * Copies the selection and then deletes it. The toolbar is refreshed because both the selection
 * and the undo history have changed.
 */
fun EditorFragment.doCut() {
    try {
        val context = context ?: return
        val editor = binding.editor
        val selectedText = getSelectedText(editor)
        if (selectedText.isNotEmpty()) {
            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("text", selectedText)
            clipboard.setPrimaryClip(clip)
            deleteSelectedText(editor)
            updateToolbarState()
        }
    } catch (t: Throwable) {
        t.printStackTrace()
    }
}
fun EditorFragment.doOpen() {
    (activity as? EditorHostActivity)?.showFileExplorer()
}
/**
 * Does nothing in a read-only editor. Only the first clip item is used, and a clip whose text is
 * null or empty is ignored.
 */
fun EditorFragment.doPaste() {
    try {
        val ctx = context ?: return
        val editor = binding.editor

        if (!editor.isEditable) {
            return
        }

        val clipboard = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

        if (clipboard.hasPrimaryClip()) {
            val clip = clipboard.primaryClip
            if (clip != null && clip.itemCount > 0) {
                val text = clip.getItemAt(0).text
                if (!text.isNullOrEmpty()) {
                    editor.pasteText(text)
                    updateToolbarState() // 버튼 상태 업데이트
                }
            }
        }
    } catch (t: Throwable) {
        t.printStackTrace()
    }
}
/**
 * Returns true when it saved or there was nothing to save. Returns false when detached, closed,
 * outside a container or after an IOException. Throws SaveCancelledException when the dialog
 * returns no path, and a plain Exception with a localized message for conflicts or unmappable
 * characters, so callers must catch both. It works on a copy of currentSession, so the fragment's
 * session changes only through updateSession after the write.
 */
suspend fun EditorFragment.doSave(saveAs : Boolean = false): Boolean {
    if (isDetached || isClosedSession) return false
    val fragment = parentFragment as? EditorContainerFragment ?: return false
    var currentSession = this.currentSession?.copy() ?: return false
    var oldSession : FileSession? = null
    // A plain save with no changes stops here, while Save As always goes on.
    if (!saveAs && !shouldEnableSaveButton()) {
        return true // 변경 사항이 없으면 저장하지 않는다
    }

    if (currentSession.isUntitledDocument || saveAs) {
        // An auto-detect encoding value cannot be used to write a file, so in that case the dialog
        // starts with the default encoding from preferences.
        val preferedEncoding = currentSession.encoding.let {
            if (CharsetDetectorUtil.isAutoDetect(it))  null
            else it
        } ?: Pref.resolvedDefaultEncoding

        var saveAsEncoding = preferedEncoding
        // Turns the callback-based dialog into a suspend point. The callback stores the chosen
        // encoding in saveAsEncoding before resuming with the path.
        val selectedFullPath = suspendCoroutine<String?> { continuation ->
            showSaveAsDialog(preferedEncoding) { fullPath, encoding ->
                Log.d("EditorFragment",fullPath ?: "");
                saveAsEncoding = encoding
                continuation.resume(fullPath)
            }
        }
        if (selectedFullPath == null || selectedFullPath.isBlank()) {
            throw SaveCancelledException()
        }

        // Save As로 이전 파일과 같은 파일 저장 시 인코딩만 변경된 경우를 처리한다.
        val sameSavePath = saveAs && selectedFullPath == currentSession.originalPath
        if (sameSavePath && !isSameEncoding(currentSession.encoding, saveAsEncoding)) {
            throw Exception(getString(R.string.myedit_error_change_encoding_same_file))
        }
        // A different target path that is already open in a tab, or already has a stored session,
        // is refused so one file never has two sessions.
        if (!sameSavePath && fragment.findOpenedFilePosition(selectedFullPath) != -1) {
            throw Exception(getString(R.string.dialog_file_already_opened_title))
        }

        // 동일한 파일이 이미 열려 있는지 확인
        val existingSession = withContext(Dispatchers.IO) {
            sessionManager.getSessionByOriginalPath(selectedFullPath)
        }
        if (!sameSavePath && existingSession != null) {
            throw Exception(getString(R.string.dialog_file_already_opened_title))
        }
        if (!sameSavePath) {
            // Save As from a named file creates a new session for the new path and keeps the old
            // one, to be closed only after the write succeeds. An untitled document is instead
            // retargeted in place by setting its path and encoding and clearing the untitled flag.
            if (saveAs && !currentSession.isUntitledDocument) {
                // 동일한 세션이 이미 열려 있는지 확인
                val newSession = FileSession.create(requireContext(), selectedFullPath, saveAsEncoding)
                val existingSession = withContext(Dispatchers.IO) {
                    sessionManager.getSessionById(newSession.id)
                }
                if (existingSession != null) {
                    throw Exception(getString(R.string.dialog_file_already_opened_title))
                }
                oldSession = currentSession
                currentSession = newSession
            } else {
                currentSession.encoding = saveAsEncoding
                currentSession.originalPath = selectedFullPath
                currentSession.isUntitledDocument = false
            }

        }
    }
    // The text and its version are captured together before the IO work. Edits made during the
    // write raise contentVersion above curVersion, so the document stays dirty afterwards.
    val text = binding.editor.text.toString()
    val curVersion = contentVersion
    return try {
        val workingBook = File(currentSession.workingCopyPath)
        val saveBeforeCharset = CharsetDetectorUtil.resolveCharset(workingBook, currentSession.encoding)
        val unmappableMessage = getString(R.string.myedit_error_unmappable_chars, saveBeforeCharset.name())

        withContext(Dispatchers.IO) {
            LogUtil.d("EditorFragment",
                "session.encoding = ${currentSession.encoding} on doSave(), using charset: ${saveBeforeCharset.name()}"
            )
            // Strict encoding fails on any character the charset cannot represent instead of
            // replacing it. That failure becomes a message naming the charset, and because it is
            // not an IOException it propagates out of doSave.
            val saveAfterBytes = try {
                CharsetDetectorUtil.encodeStrict(text, saveBeforeCharset)
            } catch (e: CharacterCodingException) {
                throw Exception(unmappableMessage, e)
            }

            // Writes to the working copy share GlobalLock.workFileSaveLock, so this write cannot
            // interleave with other writers that use the same lock.
            synchronized(GlobalLock.workFileSaveLock) {
                workingBook.writeBytes(saveAfterBytes)
            }

            // With no old session this is a plain save. For Save As, the new session is inserted
            // first, and if copying to the original fails it is closed again so no stray record
            // remains. The old session is closed only after the new one has been saved.
            if (oldSession == null) {
                // workingCopy db 업데이트
                sessionManager.saveToOriginal(currentSession)
            } else {
                // 다른 파일로 저장 1
                //  1-1. workingCopy db 넣기
                sessionManager.insertSession(currentSession)
                //  1-2. workingCopy db 업데이트
                try {
                    sessionManager.saveToOriginal(currentSession)
                } catch (e: Exception) {
                    // 파일 저장 실패시 workingCopy db 삭제
                    sessionManager.closeSession(currentSession)
                    throw e
                }
                // 다른 파일로 저장 2
                //  2-1. 이전 workingCopy db 삭제
                sessionManager.closeSession(oldSession)
            }
            // 다른 파일로 저장 3
            // 저장 완료 후 UI 업데이트
            updateSession(stableId, currentSession)
            // 탭 제목 업데이트 - 다른 이름과 저장
            val tabInfo = fragment.getTabTitleInfo(stableId)
            // updateSession above replaces the fragment's currentSession, so the tab path and name
            // are read from it rather than from the local copy.
            val session = this@doSave.currentSession
            if(tabInfo != null && session != null) {
                tabInfo.filePath = session.originalPath
                val file = File(session.originalPath)
                tabInfo.fileName = file.name
            }
        }
        // The captured version becomes the new baseline. hasSavedSinceLoad keeps
        // isContentChangedSinceLastSave reporting changes even when the undo history is empty.
        savedContentVersion = curVersion
        hasSavedSinceLoad = true
        // If the session was closed during the write, the save still counts as done but skips the
        // toast and the toolbar refresh.
        if (this.currentSession == null) {
            return true
        }
        context?.let { Toast.makeText(it, R.string.msg_save_complete, Toast.LENGTH_SHORT).show() }
        updateToolbarState()
        return true
    } catch (e: IOException) {
        context?.let {
            Toast.makeText(it, getString(R.string.error_file_save_failed, e.message), Toast.LENGTH_LONG).show()
        }
        return false
    }
}
/**
 * The last line index and its column count give the end position. Posting defers both the scroll
 * and the selection to the view's message queue, and an empty document is left alone.
 */
fun EditorFragment.goToEnd() {
    val editor = binding.editor
    val content = editor.text
    if (content.length > 0) {
        val lastLine = editor.lineCount - 1
        val lastColumn = editor.text.getColumnCount(lastLine)

        editor.post {
            editor.ensurePositionVisible(lastLine, lastColumn)
            editor.setSelection(lastLine, lastColumn)
        }
    }
}
fun EditorFragment.goToLineEnd() {
    val editor = binding.editor
    val content = editor.text

    if (content.length > 0) {
        // leftLine is the line where the selection starts, so with a selection the caret goes to
        // the end of that first line.
        val currentLine = editor.cursor.leftLine
        val lineLength = editor.text.getColumnCount(currentLine)

        editor.post {
            editor.setSelection(currentLine, lineLength)
        }
    }
}
fun EditorFragment.goToLineStart() {
    val editor = binding.editor
    val content = editor.text

    if (content.length > 0) {
        val currentLine = editor.cursor.leftLine
        // This runs at once, while the other cursor moves here are posted to the view.
        editor.setSelection(currentLine, 0)
    }
}
fun EditorFragment.goToStart() {
    val editor = binding.editor
    val content = editor.text
    if (content.length > 0) {
        editor.post {
            editor.ensurePositionVisible(0, 0)
            editor.setSelection(0, 0)
        }
    }
}
/**
 * Performs the full first-time setup: preferences, every color in the scheme, the selection and
 * content listeners that drive toolbar and dirty state, the font, the background image and toolbar
 * visibility.
 */
fun EditorFragment.initEditText() {
    val editor = binding.editor
    editor.setWordwrap(Pref.isWordWrapEnabled)
    editor.isLineNumberEnabled = Pref.isLineNumberEnabled

    // 핀치 확대 설정
    editor.setScalable(Pref.isPinchZoomEnabled)
    if (Pref.isPinchZoomEnabled) {
        // 확대/축소 범위 설정 (6sp ~ 50sp)
        val minSize = spToPx(6f)
        val maxSize = spToPx(50f) // 원하는 큰 글자 크기로 조정
        editor.setScaleTextSizes(minSize, maxSize)
        // Same zoom rule as in applyPreferencesToUI: a stored size of 0 or below the minimum
        // leaves the font size preference in effect.
        if (Pref.pinchZoomTextSizePx >= minSize) {
            editor.postDelayed ({
                // 동일하게 만들기 위해 현재 줌 크기 적용
                editor.setTextSizePx(Pref.pinchZoomTextSizePx)
            }, 100)
        }
    } else {
        Pref.pinchZoomTextSizePx = 0f
    }

    editor.setCursorAnimationEnabled(false)
    editor.isEditable = !Pref.isReadOnlyMode
    editor.setTextSize(Pref.fontSize)

    // 컬러 스키마 적용
    val colorScheme = editor.colorScheme

    // 진짜 커서 (물리 키보드 및 물리 마우스)
    colorScheme.setColor(
        EditorColorScheme.SELECTION_INSERT,
        Pref.cursorColor
    )

    // 핸들(Selection Handle)
    colorScheme.setColor(
        EditorColorScheme.SELECTION_HANDLE,
        Pref.handleColor
    )

    // 선택된 텍스트의 배경색
    colorScheme.setColor(
        EditorColorScheme.TEXT_SELECTED,
        Pref.textSelectedColor
    )

    // Action 윈도우 아이콘/텍스트 색상 - 액션 모드의 텍스트/아이콘 색상
    colorScheme.setColor(
        66,
        Pref.actionWindowIconColor
    )

    // 스크롤바를 드래그할 수 있는 손잡이 모양, 눌렀을 때 색상 커스텀
    colorScheme.setColor(
        EditorColorScheme.SCROLL_BAR_THUMB,
        Pref.scrollBarThumb
    )
    colorScheme.setColor(
        EditorColorScheme.SCROLL_BAR_THUMB_PRESSED,
        Pref.scrollBarThumbPressed
    )

    // 전체 배경색
    colorScheme.setColor(
        EditorColorScheme.WHOLE_BACKGROUND,
        Pref.wholeBackground
    )
    // 현재 라인 번호
    colorScheme.setColor(
        EditorColorScheme.LINE_NUMBER_CURRENT,
        Pref.lineNumberCurrent
    )

    // 라인 번호 텍스트
    colorScheme.setColor(
        EditorColorScheme.LINE_NUMBER,
        Pref.lineNumber
    )

    // 라인 번호 배경
    colorScheme.setColor(
        EditorColorScheme.LINE_NUMBER_BACKGROUND,
        Pref.lineNumberBackground
    )

    // 라인 번호와 텍스트 사이의 경계선
    colorScheme.setColor(
        EditorColorScheme.LINE_DIVIDER,
        Pref.lineDivider
    )
    // 커서가 있는 줄의 배경 색상입니다.
    colorScheme.setColor(
        EditorColorScheme.CURRENT_LINE,
        Pref.currentLine
    )

    colorScheme.setColor(
        EditorColorScheme.TEXT_NORMAL,
        Pref.textNormal
    )

    // Every caret or selection change refreshes the toolbar, which enables copy and cut only while
    // something is selected.
    editor.subscribeEvent(SelectionChangeEvent::class.java) { event, _ ->
        if (event.left.column != event.right.column || event.left.line != event.right.line) {
            // 선택 영역이 있을 때는 별도 처리를 하지 않는다.
        }
        updateToolbarState()
    }

    // Each content change bumps contentVersion, the counter that dirty tracking compares with
    // savedContentVersion.
    editor.subscribeEvent(ContentChangeEvent::class.java) { _, _ ->
        contentVersion++
        updateToolbarState()
    }

    editor.post {
        editor.isEditable = !Pref.isReadOnlyMode
    }
    // 폰트 적용 (메인 설정)
    editor.postDelayed ( {
        // 폰트 적용 (메인 설정)
        applyFontFromPref()

    }, 100)

    // 배경 이미지 처리
    if (isBackgroundImageSet()) {
        setBackgroundImage()
    } else {
        removeBackgroundImage()
    }
    // Applies the stored toolbar visibility, which is done by setting the toolbar's height.
    setToolbarVisibility(Pref.isToolbarVisible)
}
/**
 * Reports changes only when the versions differ and either undo is possible or a save has happened
 * since loading. For example, contentVersion 5 against savedContentVersion 3 with no undo history
 * and no save since load counts as unchanged.
 */
fun EditorFragment.isContentChangedSinceLastSave() : Boolean {
    if (contentVersion == savedContentVersion) return false
    return binding.editor.canUndo() || hasSavedSinceLoad
}
/**
 * Matches names that are equal ignoring case, or that resolve to the same Charset, such as "utf8"
 * and "UTF-8". Unknown or illegal names give false instead of throwing.
 */
private fun isSameEncoding(old: String, selected: String): Boolean {
    if (old.equals(selected, ignoreCase = true)) {
        return true
    }
    return try {
        Charset.forName(old) == Charset.forName(selected)
    } catch (_: Exception) {
        false
    }
}
/**
 * Makes the current version the clean baseline once loading finishes, and forgets any earlier
 * save.
 */
fun EditorFragment.markContentLoaded() {
    savedContentVersion = contentVersion
    hasSavedSinceLoad = false
    updateToolbarState()
}
/**
 * loadCompleted is cleared so saveLastScrollPos records nothing while the text is being replaced.
 * CancellationException is rethrown so cancelling the coroutine still works, and other failures
 * hide the loading view and show a toast.
 */
fun EditorFragment.reloadFromOriginal(encoding: String) {
    val session = currentSession ?: return
    loadCompleted = false
    viewLifecycleOwner.lifecycleScope.launch {
        try {
            showLoading(true)
            val updatedSession = withContext(Dispatchers.IO) {
                sessionManager.reloadSessionFromOriginal(session, encoding)
            }
            // Checked after the IO call because the session may have been closed while the reload
            // was running.
            if (isClosedSession) {
                showLoading(false)
                return@launch
            }
            updateSession(stableId, updatedSession)
            loadTextFileAsync(updatedSession, true)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            showLoading(false)
            context?.let {
                Toast.makeText(it, getString(R.string.error_file_reload_failed, e.message), Toast.LENGTH_LONG).show()
            }
        }
    }
}
/**
 * Does nothing until loading has completed, or once the session is closed. The editor's vertical
 * pixel offset is stored as the line value with column 0, on the IO dispatcher.
 */
fun EditorFragment.saveLastScrollPos() {
    if (isClosedSession) return
    if (!loadCompleted) return
    val session = currentSession ?: return
    val sessionId = session.id ?: return
    val binding = _binding ?: return
    val editor = binding.editor ?: return
    val topLinePos = editor.offsetY
    viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
        LogUtil.d("devuser", "leftLine = $topLinePos, leftColumn = 0")
        sessionManager.updateCursorPosition(sessionId, topLinePos, 0)
    }
}
suspend fun EditorFragment.Companion.saveToOriginal(
    session: FileSession?,
    fileSessionManager: FileSessionManager
) {
    // A null session is simply ignored.
    session?.let {
        fileSessionManager.saveToOriginal(it)
    }
}
/**
 * The text is read on the calling thread, and any earlier job is cancelled. Because the write runs
 * under NonCancellable, a write that has already begun still finishes; cancelling only stops a job
 * that has not reached it yet. The job runs in the parent fragment's view lifecycle scope, and
 * stableId is captured before launch.
 */
fun EditorFragment.saveToWorkingCopy() {
    val session = currentSession ?: return
    val binding = _binding ?: return
    val editor = binding.editor ?: return
    val text = editor.text ?: return
    val content = text.toString()
    val parentFragment = parentFragment as EditorContainerFragment
    val stableId = this.stableId
    saveToWorkingCopyJob?.cancel() // 이전 작업이 있으면 취소
    saveToWorkingCopyJob = parentFragment.viewLifecycleOwner.lifecycleScope.launch {
        try {
            withContext(Dispatchers.IO + NonCancellable) {
                saveToWorkingCopyFile(this@saveToWorkingCopy, session, content, stableId)
            }
        } catch (e: IOException) {
            LogUtil.e(e)
            e.printStackTrace()
        }
    }
}

fun EditorFragment.scrollToLastPos(edit: MyCodeEditor, topOffset: Int) {
    try {
        val scroller = edit.scroller
        val max = edit.getScrollMaxY()
        val min = 0
        // Clamps the target into the range from 0 to the maximum scroll. For example, with a
        // maximum of 3200, a topOffset of 5000 becomes 3200 and -10 becomes 0.
        var to = Math.max(min.toDouble(), Math.min(max.toDouble(), topOffset.toDouble())).toInt()

        val fromX = edit.getOffsetX()
        val toX = fromX
        val fromY = edit.getOffsetY()
        val toY = to
        // 애니메이션 없이 목표 위치로 바로 이동한다.
        scroller.startScroll(fromX, fromY, toX - fromX, toY - fromY, 0)
        scroller.abortAnimation()
        edit.dispatchEvent(ScrollEvent(edit, fromX, fromY, toX, toY, 3))
        edit.invalidate()
    } catch (t: Throwable) {
        t.printStackTrace()
    }
}
fun EditorFragment.setToolbarVisibility(isVisible: Boolean) {
    val binding = _binding ?: return
    binding.toolbar.apply {
        val layoutParams = this.layoutParams
        // Hiding sets the height to 0 rather than changing visibility, so the toolbar stays in the
        // layout.
        layoutParams.height = if (isVisible) ViewGroup.LayoutParams.WRAP_CONTENT else 0
        this.layoutParams = layoutParams
    }
}
fun EditorFragment.setupWindowInsets() {
    ViewCompat.setOnApplyWindowInsetsListener(binding.root) { _, insets ->
        applyWindowInsets(insets)
        // The insets are consumed here, so child views do not apply them again; the keyboard is
        // handled only through the toolbar margin.
        WindowInsetsCompat.CONSUMED
    }
}
fun EditorFragment.shouldEnableSaveButton() : Boolean {
    // The session's own modified flag counts as a change even when the editor's version counters
    // match.
    if (currentSession?.isModified == true) {
        return true
    }
    return isContentChangedSinceLastSave()
}
/**
 * Shows a dialog that cannot be cancelled, so the user must choose. If the original file still
 * exists, the choices are reloading it with the session's encoding or keeping the edits. If it was
 * deleted, the choices are closing the tab or keeping the edits. The directory text is shown in
 * bold before the message.
 */
fun EditorFragment.showOriginalFileModifiedDialog() {
    val session = currentSession
    if (session == null) {
        LogUtil.d("EditorFragment","분기: session이 null")
        return
    }
    val containerFragment = parentFragment as? EditorContainerFragment ?: return
    val displayTitleAndSubTitle = containerFragment.getDisplayTitleAndSubTitle(stableId) ?: return
    val baseName = displayTitleAndSubTitle.first
    val alphaDir = displayTitleAndSubTitle.second
    val originalExists = File(session.originalPath ?: "").exists()
    LogUtil.d("EditorFragment","분기: originalExists = $originalExists")

    val message = if (originalExists)
        getBoldString("($alphaDir) ", getString(R.string.dialog_original_file_modified_message))
    else
        getBoldString("($alphaDir) ", getString(R.string.dialog_original_file_deleted_message))

    val builder = AlertDialog.Builder(requireContext())
        .setTitle(R.string.dialog_original_file_modified_title)
        .setMessage(message)

    if (originalExists) {
        builder.setPositiveButton(R.string.dialog_reload_from_original) { _, _ ->
            LogUtil.d("EditorFragment", "분기: 원본에서 다시 로드")
            reloadFromOriginal(session.encoding)
        }
    } else {
        builder.setPositiveButton(R.string.dialog_no) { _, _ ->
            LogUtil.d("EditorFragment", "분기: 탭 닫기")
            // parentFragment를 직접 사용
            val container = parentFragment as? EditorContainerFragment ?: return@setPositiveButton
            container.closeTabDirectly(stableId)
        }
    }

    builder.setNegativeButton(R.string.dialog_keep_my_edits) { _, _ ->
            LogUtil.d("EditorFragment","분기: 내 편집 유지")
            CoroutineScope(Dispatchers.Main).launch {
                showOriginalFileModified(this@showOriginalFileModifiedDialog, originalExists, session)
            }
        }
        .setCancelable(false)
        .show()
}
/**
 * The dialog is shown only when the container has tab info for stableId. The title loses a leading
 * "*" marker, falls back to the untitled string when empty, and gets ".txt" when it has no
 * extension.
 */
fun EditorFragment.showSaveAsDialog(encoding: String, onFileSave: (String?, String) -> Unit) {
    var containerFragment = this.parentFragment as EditorContainerFragment
    var tabInfo = containerFragment.getTabTitleInfo(stableId)
    if (tabInfo != null)
    {
        var tabTitle = tabInfo.fileName
        if (tabTitle.isEmpty()) {
            tabTitle = this.getString(R.string.untitled)
        }
        if (tabTitle.startsWith("*")) {
            tabTitle = tabTitle.substring(1)
        }
        var retTabTitle = addTextExtension(tabTitle)
        var context = this.requireContext()
        FileSaveAsDialog(context, retTabTitle, encoding) { path, selectedEncoding ->
            onFileSave(path, selectedEncoding)
        }.show()
    }

}
/**
 * The replace area is hidden and cleared on every call. The visibility checks make a repeated show
 * or hide do nothing more. Showing constrains the editor's bottom to the search bar and posts the
 * focus and soft keyboard request until the input is laid out. Hiding does the reverse, restoring
 * the toolbar constraint and clearing the query and highlights.
 */
fun EditorFragment.showSearchBar(show: Boolean) {
    val searchBar = binding.searchBar
    val editor = binding.editor
    val input = binding.searchInput
    binding.replaceArea.visibility = View.GONE
    binding.replaceInput.setText("")
    if (show) {
        if (searchBar.visibility != View.VISIBLE) {
            searchBar.visibility = View.VISIBLE
            // CodeEditor의 레이아웃 파라미터 직접 조정
            val layoutParams = editor.layoutParams as ConstraintLayout.LayoutParams
            layoutParams.bottomToTop = R.id.search_bar
            editor.layoutParams = layoutParams
            input.post {
                input.requestFocus()
                val imm = input.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT)
            }
            editor.setHighlightTexts(null)
        }
    } else {
        if (searchBar.visibility != View.GONE) {
            val imm = input.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(input.windowToken, 0)
            searchBar.visibility = View.GONE
            // CodeEditor의 레이아웃 파라미터 원복
            val layoutParams = editor.layoutParams as ConstraintLayout.LayoutParams
            layoutParams.bottomToTop = R.id.toolbar
            editor.layoutParams = layoutParams
            input.setText("")
            editor.setHighlightTexts(null)
        }
    }
}
/**
 * When the fragment is not attached, or there is no container, neither the container nor
 * currentSession is changed, so both only ever update together.
 */
fun EditorFragment.updateSession(tabId: Int, newSession: FileSession) {
    if (!isAttachedState()) {
        return // Fragment가 더 이상 attach되지 않은 상태면 무시
    }
    val containerFragment = parentFragment as? EditorContainerFragment
    containerFragment?.let {
        it.updateSession(tabId, newSession)
        // Fragment의 currentSession 멤버도 동시에 업데이트
        this.currentSession = newSession
    }
}
fun EditorFragment.updateTabModifiedState() {
    val containerFragment = parentFragment as? EditorContainerFragment ?: return
    containerFragment.updateTabModifiedState(stableId, shouldEnableSaveButton())
}
fun EditorFragment.updateToolbarState() {
    binding.toolbar.apply {
        val editor = binding.editor
        setUndoEnabled(editor.canUndo())
        setRedoEnabled(editor.canRedo())
        setSavingEnabled(shouldEnableSaveButton())
        // 복사/잘라내기 버튼 활성화/비활성화
        val hasSelection = editor.getCursor().left() != editor.getCursor().right()
        setCopyEnabled(hasSelection)
        setCutEnabled(hasSelection && binding.editor.isEditable)
    }
    // Passes the same dirty result that enables the save button on to the tab's modified marker.
    updateTabModifiedState()
}
