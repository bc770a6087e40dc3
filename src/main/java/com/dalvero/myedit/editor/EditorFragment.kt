/*
 * Shows one editor tab's file: it reads the tab's working copy on the IO dispatcher with a
 * detected or stored charset, puts the text in the editor and sends toolbar actions (edit, move,
 * save, search) to helper methods. The tab's session comes from the parent EditorContainerFragment
 * through the stableId argument, so instances must be made with newInstance. Lifecycle callbacks
 * share state: loadCompleted and isClosedSession block saving and external-change checks, and the
 * Job fields hold background work that onPause, onDestroyView and new loads stop. A low-confidence
 * encoding guess waits in pendingEncodingHint until the fragment is resumed.
 */
package com.dalvero.myedit.editor

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.google.android.material.snackbar.Snackbar
import com.dalvero.myedit.R
import com.dalvero.myedit.databinding.FragmentEditorBinding
import com.dalvero.myedit.db.FileSession
import com.dalvero.myedit.db.FileSessionManager
import com.dalvero.myedit.util.CharsetDetectorUtil
import org.test.flashtest.util.LogUtil
import java.io.File
import java.io.IOException
import kotlin.math.abs
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Implements EditorToolbarListener, and onViewCreated registers this fragment with the toolbar, so
 * toolbar taps reach the on* overrides below.
 */
class EditorFragment : Fragment(), EditorToolbarListener {

    var _binding: FragmentEditorBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; after _binding is cleared this getter
     * throws, so members that may run without a view (showLoading, setReadOnlyMode,
     * showPendingEncodingHint) read _binding instead.
     */
    val binding: FragmentEditorBinding get() = _binding!!
    var currentSession: FileSession? = null  // 当前编辑会话
    // 标记页签是否已关闭（关闭时禁止保存）
    var isClosedSession: Boolean = false

    // 自动备份相关
    var autoBackupJob: Job? = null
    /**
     * Interval in milliseconds: 5 * 60 * 1000 = 300000.
     */
    val AUTO_BACKUP_INTERVAL = 5 * 60 * 1000L  // 5分钟

    // 自动保存到临时文件相关
    var autoSaveToWorkingCopyJob: Job? = null

    // 保存到工作副本协程
    var saveToWorkingCopyJob: Job? = null
    // 加载文件协程：新加载前取消前一次，避免重叠
    var loadTextFileJob: Job? = null

    // 查找功能相关
    data class SearchResult(
        val line: Int,           // 行号
        val column: Int,         // 列号
        val length: Int          // 匹配长度
    )
    val searchResults = mutableListOf<SearchResult>()
    /**
     * Index into searchResults; -1 means no match is selected.
     */
    var currentSearchIndex = -1

    // 搜索协程
    var searchJob: Job? = null
    // 缓存上次搜索的 contentVersion
    var searchContentVersion: Long = -1

    // 首次加载完成标志：防止加载中触发保存
    var loadCompleted = false

    // 是否已执行过保存操作
    var hasSavedSinceLoad = false

    // 编辑内容版本号
    var contentVersion: Long = 0
    var savedContentVersion: Long = 0

    var toastJob: Job? = null

    // 编码自动识别低置信时待展示的提示
    var pendingEncodingHint: String? = null
    var encodingHintSnackbar: Snackbar? = null

    /**
     * Lazy so requireContext runs on first use, which must come after the fragment is attached or
     * it throws.
     */
    val sessionManager by lazy { FileSessionManager.getInstance(requireContext()) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentEditorBinding.inflate(inflater, container, false)
        return binding.root
    }

    var checkOriginalFileModifiedJob: Job? = null

    override fun onPause() {
        super.onPause()
        // A hint that is already on screen is dismissed and not shown again, because
        // showPendingEncodingHint cleared pendingEncodingHint when it showed it.
        encodingHintSnackbar?.dismiss()
        encodingHintSnackbar = null
        // 页签已关闭或首次加载未完成时不保存工作副本；无修改时也跳过
        if (!isClosedSession && loadCompleted && isContentChangedSinceLastSave()) { saveToWorkingCopy() }
        // Runs even when saving is skipped, so the scroll position is stored on every pause.
        saveLastScrollPos()
        stopAutoBackup()
    }

    override fun onResume() {
        super.onResume()
        // 页签已关闭时禁止检测外部修改
        if (!isClosedSession && loadCompleted) {
            // Runs only after a finished load, so a half-loaded tab is never compared against its
            // original file.
            currentSession?.let { checkOriginalFileModifiedExternally(it) }
        }
        // Backup starts on every resume and stops in onPause, so it runs only while the tab is in
        // the foreground.
        startAutoBackup()
        // Shows a hint that arrived while the fragment was paused.
        showPendingEncodingHint()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // 取消所有协程任务，防止视图销毁后后台任务还在访问 UI
        loadTextFileJob?.cancel()
        checkOriginalFileModifiedJob?.cancel()
        stopAutoBackup()
        stopAutoSaveToWorkingCopy()
        // 清理当前会话引用
        currentSession = null
        pendingEncodingHint = null
        encodingHintSnackbar?.dismiss()
        encodingHintSnackbar = null
        // 释放编辑器资源
        binding.editor.release()
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupWindowInsets()
        initEditText()
        binding.toolbar.setToolbarListener(this)
        updateToolbarState()
        setupSearchBar()
        // Falls back to -1 when no arguments were set.
        stableId = arguments?.getInt(ARG_STABLE_ID) ?: -1
        // 通过宿主 Fragment 获取当前页签的会话
        val container = parentFragment as EditorContainerFragment
        // 加载打开的文件
        val session = container.getTabTitleInfo(stableId)?.session
        // No session means nothing is loaded and the editor stays empty.
        session?.let { loadTextFileAsync(it) }
    }

    /**
     * A first load may auto-detect the charset; a reload (isReload = true) always uses the
     * session's stored encoding, so a charset the user chose is not detected over.
     */
    fun loadTextFileAsync(fileSession: FileSession, isReload: Boolean = false) {
        // 页签已关闭时禁止加载
        if (isClosedSession) return
        loadCompleted = false  // 新加载开始：标记未完成，防止在加载中触发保存
        currentSession = fileSession
        pendingEncodingHint = null
        try {
            // This throw goes to the outer catch, which puts the error text in the editor and
            // shows a toast.
            if (fileSession.id.isNullOrEmpty()) {
                throw IOException(context?.getString(R.string.error_file_load_failed) ?: "")
            }
            LogUtil.d("EditorFragment", "Opening editor session. sessionId=${currentSession?.id}")
            showLoading(true)
            // 取消旧的加载协程，防止并发加载
            loadTextFileJob?.cancel()
            // Tied to the view lifecycle, so destroying the view cancels the load.
            loadTextFileJob = viewLifecycleOwner.lifecycleScope.launch {
                try {
                    val session = currentSession ?: return@launch
                    val result = withContext(Dispatchers.IO) {
                        val file = File(session.workingCopyPath)
                        // Example: the stored encoding is a concrete name and this is a first
                        // load, so detection is null and resolveCharset decides from that stored
                        // name.
                        val detection = if (!isReload && CharsetDetectorUtil.isAutoDetect(session.encoding)) {
                            CharsetDetectorUtil.detectCharsetWithConfidence(file)
                        } else {
                            null
                        }
                        val charset = detection?.charset
                            ?: CharsetDetectorUtil.resolveCharset(file, session.encoding)
                        val charsetName = CharsetDetectorUtil.encodingName(charset)
                        // 自动识别且判定低置信时，稍后提示用户可手动切换
                        val lowConfidenceHint = if (detection != null && detection.isLowConfidence) {
                            charsetName
                        } else {
                            null
                        }
                        // 记录实际使用的编码名
                        if (CharsetDetectorUtil.isAutoDetect(session.encoding) || session.encoding != charsetName) {
                            session.encoding = charsetName
                            sessionManager.updateSession(session)
                            updateSession(stableId, session)
                        }
                        LogUtil.d("EditorFragment", "Loading file: ${session.originalPath}, encoding: $charsetName")
                        file.readText(charset) to lowConfidenceHint
                    }
                    // 加载完成后视图可能已销毁，检查协程是否存活
                    if (!isActive) return@launch
                    // loadCompleted is still false during setText, so saving stays blocked while
                    // the loaded text goes in.
                    binding.editor.setText(result.first)
                    loadCompleted = true
                    markContentLoaded()
                    // 自动识别低置信时提示用户
                    result.second?.let { charsetName ->
                        pendingEncodingHint = charsetName
                        showPendingEncodingHint()
                    }
                    // Auto-save starts only after a successful read; the error paths never start
                    // it.
                    startAutoSaveToWorkingCopy()
                    // 恢复上次读取位置
                    val scrollTo = session.cursorLine
                    if (scrollTo > 0) {
                        val editor = binding.editor
                        editor.post {
                            if (_binding == null) return@post
                            // 视图布局可能延迟，用协程增加重试机制
                            viewLifecycleOwner.lifecycleScope.launch {
                                try {
                                    delay(200)
                                    // 最多重试10次，每次间隔200ms
                                    repeat(10) {
                                        scrollToLastPos(editor, scrollTo)
                                        delay(200)
                                        // 已达目标位置，跳出
                                        if (abs(editor.offsetY - scrollTo) < 10) {
                                            return@launch
                                        }
                                    }
                                } catch (throwable: Throwable) {
                                    throwable.printStackTrace()
                                }
                            }
                        }
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                    if (isActive) {
                        val errorMsg = getString(R.string.error_file_load_detail, e.message ?: "")
                        binding.editor.setText(errorMsg)
                        markContentLoaded()
                    }
                } finally {
                    // 无论成功还是失败都要隐藏加载动画
                    if (isActive) {
                        showLoading(false)
                    }
                }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            // 用户侧错误提示
            val errorMsg = getString(R.string.error_file_load_detail, e.message ?: "")
            binding.editor.setText(errorMsg)
            markContentLoaded()
            // 脱离宿主时 context 为空，跳过提示
            context?.let {
                Toast.makeText(it, e.message, Toast.LENGTH_LONG).show()
            }
        }
    }

    override fun onCut() = doCut()
    override fun onCopy() = doCopy()
    override fun onPaste() = doPaste()
    override fun onGoToEnd() = goToEnd()
    override fun onGoToStart() = goToStart()
    override fun onOpen() = doOpen()
    override fun onUndo() {
        // Each undo or redo calls updateToolbarState afterwards to refresh the toolbar.
        binding.editor.undo()
        updateToolbarState()
    }

    override fun onRedo() {
        binding.editor.redo()
        updateToolbarState()
    }

    override fun onInsertTab() {
        binding.editor.insertText("\t", 1)
    }
    override fun onGoToLineEnd() = goToLineEnd()
    override fun onGoToLineStart() = goToLineStart()
    override fun onMoveCursorLeft() = moveCursorLeft(binding.editor)
    override fun onMoveCursorRight() = moveCursorRight(binding.editor)
    override fun onSave() {
        // The save button is disabled while doSave runs to block a second save. runCatching keeps
        // a failure from escaping, so the button is always re-enabled.
        viewLifecycleOwner.lifecycleScope.launch {
            binding.toolbar.btnSave.isEnabled = false
            runCatching { doSave() }.onFailure { e ->
                if (e is CancellationException) throw e
                context?.also {
                    // A SaveCancelledException gets no toast but is still printed and logged.
                    if (e !is SaveCancelledException) {
                        Toast.makeText(
                            it, getString(
                                R.string.error_file_save_failed,
                                e.message
                            ), Toast.LENGTH_SHORT
                        ).show()
                    }
                }
                e.printStackTrace()
                LogUtil.e(e)
            }
            binding.toolbar.btnSave.isEnabled = true
        }
    }

    override fun onSaveAs() {
        viewLifecycleOwner.lifecycleScope.launch {
            binding.toolbar.btnSave.isEnabled = false
            // Save-as is doSave(true), with the same button handling; failures are printed but not
            // passed to LogUtil.
            runCatching { doSave(true) }.onFailure { e ->
                if (e is CancellationException) throw e
                e.printStackTrace()
                context?.also {
                    if (e !is SaveCancelledException) {
                        Toast.makeText(
                            it, getString(
                                R.string.error_file_save_failed, e.message
                            ),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
            binding.toolbar.btnSave.isEnabled = true
        }
    }

    override fun onSearch() {
        // Toggles the search bar: hidden becomes shown and shown becomes hidden.
        showSearchBar(!binding.searchBar.isVisible)
    }

    // ---------- companion/工厂 ----------
    companion object {
        private const val ARG_STABLE_ID = "stableId"
        /**
         * Snackbar.make accepts a custom duration in milliseconds, so the hint stays up for 8
         * seconds.
         */
        private const val ENCODING_HINT_DURATION_MS = 8000

        /**
         * The stableId goes into the arguments Bundle, where onViewCreated reads it back.
         */
        fun newInstance(stableId: Int) = EditorFragment().apply {
            arguments = Bundle().apply { putInt(ARG_STABLE_ID, stableId) }
        }
    }
    var stableId: Int = -1
    fun setReadOnlyMode(readOnly: Boolean) {
        // Has no effect when no view exists, because _binding is null then.
        _binding?.editor?.isEditable = !readOnly
    }
    /**
     * 设置自动换行开关
     */
    fun setWordWrap(enabled: Boolean) {
        _binding?.editor?.setWordwrap(enabled)
    }

    /**
     * 控制加载动画的显示和隐藏
     */
    fun showLoading(show: Boolean) {
        if (show) {
            _binding?.progressBar?.visibility = View.VISIBLE
        } else {
            _binding?.progressBar?.visibility = View.GONE
        }
    }

    /**
     * 在合适时机展示编码自动识别的低置信提示。
     */
    fun showPendingEncodingHint() {
        // Every early return leaves the hint pending, so a later onResume can still show it.
        val charsetName = pendingEncodingHint ?: return
        val currentBinding = _binding ?: return
        if (!isResumed || isClosedSession) return
        // Cleared before showing, so the hint is shown at most once even if showing throws.
        pendingEncodingHint = null
        try {
            val snackbar = Snackbar.make(
                currentBinding.root,
                getString(R.string.myedit_hint_encoding_low_confidence, charsetName),
                ENCODING_HINT_DURATION_MS
            ).setAction(R.string.myedit_action_choose_encoding) {
                // Snackbar 显示期间 view 已销毁则不弹窗
                if (_binding != null && !isClosedSession) {
                    showReloadDialog()
                }
            }

            // 工具栏可见时，固定到工具栏上方显示
            if (currentBinding.toolbar.visibility == View.VISIBLE) {
                // Anchored so the Snackbar appears above the visible toolbar instead of covering
                // it.
                snackbar.anchorView = currentBinding.toolbar
            }

            encodingHintSnackbar = snackbar
            snackbar.show()
        } catch (throwable: Throwable) {
            // A failure only loses the hint; it is logged and not rethrown.
            LogUtil.e(throwable)
        }
    }

}
