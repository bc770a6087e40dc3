/*
 * Hosts the open editor tabs in a ViewPager2 linked to a TabLayout, and keeps three structures in
 * step: the tabTitles list, the pager adapter's fragments and the FileSessionBuffer entries, all
 * keyed by a stableId. Tabs come from the file path in the arguments or from restored sessions,
 * and every new tab goes through createTab before the page is switched after a post. Closing goes
 * from closeTab, through an optional save dialog, to closeTabDirectly. That last step removes the
 * tab from all three structures, keeps at least one tab open and picks the page to show next. Page
 * changes refresh the toolbar title, reapply window insets and, unless suppressed for one change,
 * record an open time on a background dispatcher.
 */
package com.dalvero.myedit.editor

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.viewpager2.widget.ViewPager2

import com.google.android.material.tabs.TabLayoutMediator
import com.dalvero.myedit.R
import com.dalvero.myedit.db.FileSession
import com.dalvero.myedit.db.FileSessionBuffer
import com.dalvero.myedit.db.FileSessionManager
import com.dalvero.myedit.kotlin.getBoldString
import com.dalvero.myedit.kotlin.isAttachedState
import com.dalvero.myedit.preference.Pref
import com.dalvero.myedit.preference.isBackgroundImageSet
import com.dalvero.myedit.databinding.FragmentEditorContainerBinding
import org.test.flashtest.util.LogUtil

import extensions.setDebouncedClickListener

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

class EditorContainerFragment : Fragment() {

    companion object {
        /**
         * This lives in the companion, so one value is shared by every instance of this fragment
         * for the life of the process.
         */
        private var hasShownLongTermNoUpdateAlert = false
        const val ARG_INITIAL_FILE_PATH = "initial_file_path"
        const val ARG_INITIAL_ENCODING = "initial_encoding"
        const val ARG_INITIAL_READ_ONLY = "initial_read_only"

        /**
         * The path and encoding are stored only when non-null, so an absent value later reads back
         * as null. onViewCreated then falls back to Pref.defaultFileEncoding. readOnly is always
         * written.
         */
        fun newInstance(filePath: String? = null, encoding: String? = null, readOnly: Boolean = false): EditorContainerFragment {
            val fragment = EditorContainerFragment()
            val args = Bundle()
            filePath?.let { args.putString(ARG_INITIAL_FILE_PATH, it) }
            encoding?.let { args.putString(ARG_INITIAL_ENCODING, it) }
            args.putBoolean(ARG_INITIAL_READ_ONLY, readOnly)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Assigned in onCreateView and set back to null in onDestroyView. The binding getter throws
     * outside that window.
     */
    private var _binding: FragmentEditorContainerBinding? = null
    // このプロパティはonDestroyView()とonCreateView()の間のみ有効です。
    val binding get() = _binding!!

    /**
     * onCreateView sets this and onStart clears it, so the background image is applied once for
     * each new view rather than on every restart.
     */
    private var viewCreated = false

    /**
     * Assigned in setupViewPager during onViewCreated. Any public method that touches it earlier
     * throws UninitializedPropertyAccessException.
     */
    lateinit var pagerAdapter: EditorPagerAdapter

    /**
     * タブタイトル情報リスト
     */
    val tabTitles = mutableListOf<TabTitleInfo>()

    /**
     * Only ever incremented, in createTab, so the id of a closed tab is never handed out again.
     * The first tab gets 0, the next 1, and so on.
     */
    private var nextStableId = 0

    /**
     * タブの閉じる処理中フラグ（多重実行防止用）
     */
    private val isClosingTab = AtomicBoolean(false)

    /**
     * タブが切り替わった時にlast_open_timeを更新するかどうか
     */
    var shouldUpdateLastOpenTime = true

    // ==================== Public API ====================

    /**
     * 現在表示中のEditorFragmentを取得します。
     */
    fun getCurrentFragment(): EditorFragment? {
        // The pager position doubles as the tabTitles index, because tabs are added to and removed
        // from both at the same index.
        val position = binding.viewPager.currentItem
        return pagerAdapter.getFragmentAt(position)
    }

    /**
     * セッション管理インスタンス
     */
    val sessionManager: FileSessionManager by lazy {
        // requireContext throws if the first access comes before the fragment is attached.
        FileSessionManager.getInstance(requireContext())
    }

    /**
     * 読み取り専用モードをすべての開いているエディタペインに適用します。
     */
    fun applyReadOnlyModeToAll(readOnly: Boolean) {
        // Walks every adapter position. Positions that have no fragment instance are skipped by
        // the let.
        val size = pagerAdapter.itemCount
        for (i in 0 until size) {
            pagerAdapter.getFragmentAt(i)?.let { fragment ->
                fragment.setReadOnlyMode(readOnly)
            }
        }
    }


    /**
     * 設定変更に合わせてすべてのツールバーの表示状態を更新します。
     */
    fun applyToolbarVisibilityToAll(visible: Boolean) {
        // Same walk as applyReadOnlyModeToAll, so only pages with a fragment instance get the new
        // visibility.
        val size = pagerAdapter.itemCount
        for (i in 0 until size) {
            pagerAdapter.getFragmentAt(i)?.let { fragment ->
                fragment.setToolbarVisibility(visible)
            }
        }
    }

    /**
     * 設定変更に合わせてすべてのエディタのワードラップを更新します。
     */
    fun applyWordWrapToAll(wordWrap: Boolean) {
        // Sets the wordWrap property directly on each fragment instance that exists.
        val size = pagerAdapter.itemCount
        for (i in 0 until size) {
            pagerAdapter.getFragmentAt(i)?.let { fragment ->
                fragment.setWordWrap(wordWrap)
            }
        }
    }

    /**
     * 指定位置のタブを閉じます。未保存の変更がある場合は確認ダイアログを表示します。
     * クローズボタンのクリックリスナーから呼び出されるための内部メソッドです。
     */
    private fun closeTab(tabId: Int) {
        // The argument is a position index into tabTitles, not a stableId, unlike the one
        // closeTabDirectly takes. The flag check drops clicks while another close is still
        // running.
        if (isClosingTab.get()) {
            return
        }

        if (tabTitles.isEmpty()) return

        // An out-of-range position returns silently.
        val tabInfo = tabTitles.getOrNull(tabId) ?: return

        // A modified tab needs the user's decision first. Otherwise the tab is removed at once by
        // its stableId.
        if (tabInfo.isModified) {
            showCloseTabConfirmDialog(tabInfo)
        } else {
            closeTabDirectly(tabInfo.stableId)
        }
    }

    /**
     * 未保存のタブを閉じる前に確認ダイアログを表示します。
     */
    private fun showCloseTabConfirmDialog(tabInfo: TabTitleInfo) {
        // A detached fragment cannot build a dialog, because requireContext would throw.
        if (isDetached) return

        val message = requireContext().getBoldString(R.string.dialog_close_tab_message, tabInfo.fileName)

        AlertDialog.Builder(requireContext())
            .setTitle(R.string.dialog_unsaved_title)
            .setMessage(message)
            .setPositiveButton(R.string.dialog_save) { _, _ ->
                viewLifecycleOwner.lifecycleScope.launch {
                    // The save runs in the view lifecycle scope, so it is cancelled if the view is
                    // destroyed while the dialog result is pending.
                    runCatching {
                        // 保存に失敗した場合（false）のみタブを残す
                        val saved = pagerAdapter.getFragmentById(tabInfo.stableId)?.doSave()
                        // Only an explicit false keeps the tab. A null result, meaning no fragment
                        // was found for the id, still closes it, since null != false.
                        if (saved != false) {
                            closeTabDirectly(tabInfo.stableId)
                        }
                    }.onFailure { e ->
                        if (e is CancellationException) throw e
                        // 保存キャンセル時はトーストを出さない
                        context?.takeIf { e !is SaveCancelledException }?.let { ctx ->
                            Toast.makeText(
                                ctx,
                                getString(R.string.error_file_save_failed, e.message),
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                        // Every failure is logged, including a cancelled save that showed no
                        // toast.
                        e.printStackTrace()
                        LogUtil.e(e)
                    }
                }
            }
            .setNegativeButton(R.string.dialog_no) { _, _ ->
                closeTabDirectly(tabInfo.stableId)
            }
            .setNeutralButton(R.string.dialog_cancel, null)
            .show()
    }

    /**
     * 確認なしでタブを閉じます。
     *
     * @param tabId 対象タブのstableId
     */
    fun closeTabDirectly(tabId: Int) {
        // The flag is set before the coroutine is launched, so a second call made while the first
        // is still queued returns here.
        if (isClosingTab.get()) return

        // 多重クリック防止
        isClosingTab.set(true)

        viewLifecycleOwner.lifecycleScope.launch {
            try {
                // The lookup goes by stableId, because positions shift once other tabs have been
                // removed.
                val tabIndex = tabTitles.indexOfFirst { it.stableId == tabId }
                if (tabIndex < 0) return@launch

                // The selected page is captured before removal, because the new selection is
                // computed from it.
                var lastIndex = (binding.viewPager.currentItem)

                // StableIDベースで削除
                tabTitles.removeAt(tabIndex)

                // Fragmentを閉じる
                pagerAdapter.getFragmentById(tabId)?.cleanupSession()
                // The fragment is fetched by id for cleanup before it is removed by index.
                // Reversing these steps would leave nothing to clean up.
                pagerAdapter.removeFragment(tabIndex)

                // FileSessionBufferからも削除
                FileSessionBuffer.remove(tabId)

                // All three structures are already updated at this point, so a detached fragment
                // skips only the view work.
                if (!isAttachedState()) {
                    return@launch
                }

                // すべてのタブが閉じられた場合、空白ドキュメントを追加
                if (pagerAdapter.itemCount == 0) {
                    // Keeps at least one tab in the pager.
                    addBlankTab()
                } else {
                    // タブを削除した場合の位置調整
                    if (tabIndex == lastIndex) {
                        // 閉じたタブが現在表示中だった場合
                        if (tabIndex >= tabTitles.size) {
                            // 最後のタブが閉じられた場合（インデックスが範囲外になった）
                            lastIndex = tabTitles.size - 1
                        } else {
                            // Example with tabs A, B, C, D. If the selected D at index 3 is
                            // closed, size is now 3, so 3 >= 3 and the selection becomes index 2
                            // (C). If the selected B at index 1 is closed, index 1 stays and now
                            // shows C.
                            lastIndex = tabIndex
                        }
                    } else {
                        if (tabIndex < lastIndex) {
                            // Example: closing index 1 while index 3 is selected moves the
                            // selection to 2, which is the same tab as before. Closing a tab after
                            // the selected one leaves the index unchanged.
                            lastIndex--
                        }
                    }
                    // The page-changed work is run explicitly on the next line as well as through
                    // the pager.
                    setViewPagerCurrentPage(lastIndex, false, false)

                    // タブ切り替え後の処理
                    onPageChanged(lastIndex)
                }
            } finally {
                // Runs even on the early returns or an exception, so a failed close never blocks
                // later closes.
                isClosingTab.set(false)
            }
        }
    }

    /**
     * 空白のドキュメントタブを追加します。
     */
    suspend fun addBlankTab() {
        // Tab limit and attachment are checked before any session is created.
        if (isTabLimitExceeded()) return

        if (!isAttachedState()) return

        val encoding = Pref.resolvedDefaultEncoding

        // 無題ドキュメントセッションを作成
        val session = sessionManager.createUntitledDocument(encoding)
        // The untitled session's originalPath becomes the tab path. createNewTab would drop the
        // tab if that path were empty.
        val fileNamePath = session.originalPath
        val fileNameDisplay = getString(R.string.untitled)

        // 新しい空白タブを作成
        createNewTab(
            session = session,
            filePath = fileNamePath,
            fileName = fileNameDisplay,
            isSwitchPageImmediately = true
        )
    }

    /**
     * 既存ファイルを新しいタブで開きます。
     */
    suspend fun addExistFileTab(filePath: String, fileName: String, encoding: String) {
        // 重複しているか確認
        if (isFileOpenedInViewPager(filePath, encoding)) return

        // タブ数上限チェック
        if (isTabLimitExceeded()) return

        if (!isAttachedState()) return

        try {
            // ファイルを読み込んでセッションを作成
            val session = sessionManager.openFile(filePath, encoding)

            // 読み込み成功したので新しいタブを作成
            createNewTab(
                session = session,
                filePath = filePath,
                fileName = fileName,
                isSwitchPageImmediately = true
            )
        } catch (e: Exception) {
            // Cancellation is rethrown so that coroutine cancellation still propagates through
            // this broad catch.
            if (e is CancellationException) throw e

            e.printStackTrace()
            LogUtil.e(e)
            context?.let { ctx ->
                Toast.makeText(
                    ctx,
                    getString(R.string.error_file_load_detail, e.message ?: ""),
                    Toast.LENGTH_LONG
                ).show()
            }

            // If other tabs are open, the failure ends with the toast. If none are, a blank tab
            // keeps the pager from being empty.
            if (tabTitles.isNotEmpty()) return

            if (isAttachedState()) {
                try {
                    addBlankTab()
                } catch (e2: Exception) {
                    // Cancellation from the fallback is rethrown too. Other failures are only
                    // logged.
                    if (e2 is CancellationException) throw e2

                    e2.printStackTrace()
                    LogUtil.e(e2)
                }
            }
        }
    }

    /**
     * 新しいタブを作成します。
     *
     * @param session ファイルセッション
     * @param filePath ファイルパス
     * @param fileName ファイル名
     * @param isSwitchPageImmediately タブの切り替えを行うかどうか
     */
    fun createNewTab(
        session: FileSession,
        filePath: String,
        fileName: String,
        isSwitchPageImmediately: Boolean
    ) {
        // With an empty path or name nothing is created: no id, no buffered session, no page.
        if (filePath.isEmpty() || fileName.isEmpty()) {
            return
        }

        // タブを作成
        val newTabId = createTab(session, filePath, fileName)

        // タブを切り替え（UIの更新を待ってから）
        if (isSwitchPageImmediately) {
            // The new tab was appended, so its index is the last one at this moment. The index is
            // captured now, not inside the post.
            val lastPosition = tabTitles.size - 1
            // Posting defers the switch until the view has processed the adapter change for the
            // new page.
            binding.viewPager.post {
                setViewPagerCurrentPage(lastPosition, false)
            }
        }

        // ツールバーのタイトルを更新
        updateToolbarTitle(newTabId)
    }

    /**
     * 設定内容をすべてのエディタと背景に反映します。
     */
    fun applyPreferencesToUI() {
        // 各 EditorFragment の設定を適用
        val size = pagerAdapter.itemCount
        // Each fragment that exists applies its own preferences. The background and snow effect
        // below are applied once for the container.
        for (i in 0 until size) {
            pagerAdapter.getFragmentAt(i)?.applyPreferencesToUI()
        }

        // ★ 全体の画像反映
        if (isBackgroundImageSet()) {
            // The image settings are read fresh from Pref on every call.
            setBackgroundImage(
                Pref.backgroundImagePath,
                Pref.backgroundImageAlpha,
                Pref.backgroundImageBlur
            )
        } else {
            removeBackgroundImage()
        }

        // Rerun here so that a preference change takes effect without recreating the view.
        setupSnowEffect()
    }

    // ==================== ライフサイクルメソッド ====================

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // onDestroyViewが1回も呼ばれていなくても、onCreateViewが呼ばれた時点で新しいViewが作られるのでtrue
        viewCreated = true
        // The binding is inflated without attaching, and the root is returned for the fragment
        // manager to attach.
        _binding = FragmentEditorContainerBinding.inflate(inflater, container, false)
        return binding.root
    }

    /**
     * The host activity's background view is cleared when it has one; otherwise the fragment's own
     * background view is cleared. This happens before the binding is dropped.
     */
    override fun onDestroyView() {
        super.onDestroyView()

        // 背景画像をクリア
        (activity as? EditorHostActivity)?.backgroundImageView?.clearBackgroundImage()
            ?: _binding?.backgroundView?.clearBackgroundImage()

        // After this, binding throws until onCreateView runs again.
        _binding = null
    }

    override fun onPause() {
        super.onPause()
        // Called only when the snow effect preference is on. The safe call makes it do nothing
        // when there is no view.
        if (Pref.isSnowEffectEnabled) {
            _binding?.snowfallView?.stopFalling()
        }
    }

    override fun onResume() {
        super.onResume()
        if (Pref.isSnowEffectEnabled) {
            // The same preference gate as in onPause, and also skipped when there is no view.
            _binding?.snowfallView?.restartFalling()
        }
    }

    override fun onStart() {
        super.onStart()

        // This block runs only on the first start after a new view; later starts leave the
        // background as it is.
        if (viewCreated) {
            // 一度しか実行されないようにしたいのでfalseにする
            viewCreated = false

            if (isBackgroundImageSet()) {
                setBackgroundImage(
                    Pref.backgroundImagePath,
                    Pref.backgroundImageAlpha,
                    Pref.backgroundImageBlur
                )
            } else {
                removeBackgroundImage()
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // オプションメニューを有効化
        setMenuVisibility(true)

        // バックボタン処理のセットアップ
        setupBackPressHandler()

        // ViewPagerのセットアップ
        setupViewPager()

        // The path, encoding and read-only flag are read each time the view is created, from
        // arguments that never change.
        val initialFilePath = arguments?.getString(ARG_INITIAL_FILE_PATH)
        val initialFileEncoding = arguments?.getString(ARG_INITIAL_ENCODING) ?: Pref.defaultFileEncoding
        // Missing arguments count as not read-only.
        val isReadOnly = arguments?.getBoolean(ARG_INITIAL_READ_ONLY, false) ?: false

        // セッション復旧 または 新規空白タブ作成
        if (!initialFilePath.isNullOrEmpty()) {
            // Launched because opening a file suspends, and tied to the view lifecycle so it stops
            // when the view goes.
            viewLifecycleOwner.lifecycleScope.launch {
                // 読み取り専用モードの設定（初回のみ）
                if (isReadOnly) {
                    // Only ever sets the global preference to true; a false argument leaves the
                    // current value unchanged.
                    Pref.isReadOnlyMode = true
                }
                // 指定されたファイルを開く
                val fileName = File(initialFilePath).name
                // The tab name is the last path segment, for example "a.txt" for "/x/a.txt".
                addExistFileTab(initialFilePath, fileName, initialFileEncoding)
            }
        } else {
            // 全ドキュメントセッション復元
            restoreSessionTabs()
        }

        // その他の初期化処理
        setupPageChangeListener()
        // The post-it, snow effect and session buffer are set up whether the tabs came from a file
        // or from restored sessions.
        setupPostIt()
        setupSnowEffect()
        setupFileSessionBuffer()
    }

    // ==================== セットアップメソッド ====================

    /**
     * ViewPager2とTabLayoutMediatorの初期化
     */
    private fun setupViewPager() {
        // Created once for each view, holding this fragment.
        pagerAdapter = EditorPagerAdapter(this)

        with(binding.viewPager) {
            adapter = pagerAdapter

            // Swiping is disabled, so pages change only through taps on tabs or code.
            isUserInputEnabled = false
            // Keeps up to nine pages on either side alive, so the apply*ToAll loops reach more
            // fragment instances.
            offscreenPageLimit = 9

            // カスタムページトランスフォーマーを「クリア」することで、親のテーマや背景色が透ける
            setPageTransformer(null)
        }

        // TabLayoutMediatorでスワイプだけでなくタップ切り替えにも対応
        TabLayoutMediator(
            binding.tabLayout,
            binding.viewPager,
            true,
            false
        ) { tab, position ->
            // レイアウトをインフレート
            val customView = LayoutInflater.from(context).inflate(R.layout.tab_item_custom, null)
            // The mediator is built with auto-refresh on, so this block runs again for every tab
            // whenever the adapter changes, and it rebuilds each view from tabTitles at that time.
            val title = customView.findViewById<TextView>(R.id.tab_title)
            val subtitle = customView.findViewById<TextView>(R.id.tab_subtitle)
            val close = customView.findViewById<ImageButton>(R.id.tab_close)

            // A missing entry makes the title fall back to the untitled string.
            val tabInfo = tabTitles.getOrNull(position)

            title.text = getDisplayTitle(tabInfo)

            close.setDebouncedClickListener {
                // The tab is selected first, and the close is posted to run after that selection.
                if (binding.viewPager.currentItem != position) {
                    binding.viewPager.currentItem = position
                }
                binding.viewPager.post {
                    // Uses the position captured when this view was bound; the auto-refresh rebind
                    // keeps it current.
                    closeTab(position)
                }
            }

            // カスタムViewをtabに適用
            tab.customView = customView
        }.attach()
    }

    /**
     * ページ変更リスナーをセットアップ。
     */
    private fun setupPageChangeListener() {
        binding.viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                // Runs before the open-time update, so the toolbar reflects the new page first.
                onPageChanged(position)

                // last_open_timeを更新
                if (shouldUpdateLastOpenTime) {
                    // An out-of-range position returns here, before the one-shot flag is reset
                    // below.
                    val tabInfo = tabTitles.getOrNull(position) ?: return
                    val sessionName = tabInfo.sessionId

                    if (!sessionName.isNullOrBlank()) {
                        // The timestamp is written on the IO dispatcher, off the main thread.
                        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
                            sessionManager.updateLastOpenTime(sessionName)
                        }
                    }
                }
                // 次回呼び出し時にはtrueに戻す
                shouldUpdateLastOpenTime = true
            }
        })
    }

    /**
     * ポストイットの初期化
     */
    private fun setupPostIt() {
        val textView = binding.postItView
        textView.setText(R.string.postit_message)
        // The message text is set before the view is shown.
        textView.showAndAutoHide()
    }

    // ==================== タブ管理メソッド ====================

    /**
     * 新しいタブを作成します。
     * タブの一意なIDは、戻り値として返ります。
     *
     * @param session ファイルセッション
     * @param filePath ファイルの絶対パス
     * @param fileName ファイル名
     * @return 作成したタブの一意なID
     */
    private fun createTab(
        session: FileSession,
        filePath: String,
        fileName: String
    ): Int {
        // Post-increment: the id is the current counter value, and the counter moves on by one.
        val stableId = nextStableId++


        // セッションをバッファに格納
        FileSessionBuffer.put(stableId, session)

        // タブ情報を追加
        tabTitles.add(
            TabTitleInfo(
                stableId = stableId,
                fileName = fileName,
                filePath = filePath,
            )
        )

        // The session is already buffered under this id when the adapter is told about the page.
        pagerAdapter.addFragment(stableId)
        return stableId
    }

    /**
     * UI表示用のタイトルを生成します。
     * 変更がある場合は先頭に * が付きます。
     * 表示タイトルが存在しない場合は「無題」を返します
     */
    private fun getDisplayTitle(tabInfo: TabTitleInfo?): String {
        val fileName = tabInfo?.fileName ?: getString(R.string.untitled)
        // Example: "a.txt" with unsaved changes shows as "*a.txt". A null entry shows the untitled
        // string with no star.
        return if (tabInfo?.isModified == true) "*$fileName" else fileName
    }


    /**
     * ページが変更された時の処理。
     * ツールバーの更新を行います。
     *
     * enableEdgeToEdge()使用時の対応：
     * タブ切り替え時に新しいフラグメントにもWindowInsetsを適用
     */
    fun onPageChanged(position: Int) {
        // An out-of-range position does nothing.
        val tabInfo = tabTitles.getOrNull(position) ?: return

        updateToolbarTitle(tabInfo.stableId)

        // フラグメントにもWindowInsetsを適用
        pagerAdapter.getFragmentById(tabInfo.stableId)?.let { fragment ->
            // EditorFragmentのonDestroyViewでbinding = nullになるため、
            // 先にnullチェックを行う
            if (fragment._binding == null) return@let

            // Insets are read from the activity's decor view, so a fragment that has just been
            // shown gets the current root insets.
            activity?.window?.decorView?.let { decorView ->
                val insets = ViewCompat.getRootWindowInsets(decorView)
                insets?.let {
                    fragment.applyWindowInsets(it)
                }
            }
        }
    }

    /**
     * 指定されたIDのタブの表示情報を更新し、TabLayoutに反映します。
     *
     * @param tabId 対象のタブID
     */
    fun updateTabModifiedState(tabId: Int, isSuccessfulSave: Boolean) {

        // 1. ID指定で TabLayout 内のインデックスを取得
        val tabIndex = tabTitles.indexOfFirst { it.stableId == tabId }
        // An unknown id means the tab was already closed, so nothing is updated.
        if (tabIndex < 0) return

        // The flag value and the stored state are compared below.
        val tabInfo = tabTitles[tabIndex]

        // タイトルリストと表示が食い違う場合のみを更新
        if (tabInfo.isModified != isSuccessfulSave || tabInfo.hasExternalChange) {

            // isModified takes the value of the argument, and the external-change mark is cleared
            // together with it.
            tabInfo.isModified = isSuccessfulSave
            tabInfo.hasExternalChange = false

            // 2. TabLayoutの該当タブ項目を取得し、customViewを取得
            val tab = binding.tabLayout.getTabAt(tabIndex)
            val customView = tab?.customView

            // A tab with no custom view keeps its old text, but the state above is still stored.
            if (customView != null) {
                // 3. Viewの取得とタイトルの更新
                val titleText = customView.findViewById<TextView>(R.id.tab_title)
                val subText = customView.findViewById<TextView>(R.id.tab_subtitle)

                // The star prefix reflects the isModified value just stored.
                titleText.text = getDisplayTitle(tabInfo)

                // 4. UI情報の確定と再レイアウトのリクエスト
                // 必ずここで呼び出し、TabLayout全体にサイズ変更を再計算させる
                binding.tabLayout.requestLayout()
            }

            // The toolbar is refreshed only for the tab being shown.
            if (binding.viewPager.currentItem == tabIndex) {
                updateToolbarTitle(tabId)
            }
        }
    }


    /**
     * セッション更新後にEditorFragmentから呼び出される。
     * 特定タブのセッション情報を再格納してキャッシュを同期させる。
     * フラグメントの再構築を避け、キャッシュの更新のみ行う。
     *
     * @param stableId 更新対象のタブID（stableId）
     * @param updatedSession 更新されたFileSessionオブジェクト
     */
    fun updateSession(stableId: Int, updatedSession: FileSession) {
        // FileSessionBufferに新しく作成したFileSessionを格納し、キャッシュを同期させる
        FileSessionBuffer.put(stableId, updatedSession)

        // Marks the tab so that the next updateTabModifiedState call refreshes it even if
        // isModified is unchanged.
        tabTitles.firstOrNull { it.stableId == stableId }?.hasExternalChange = true
    }

    /**
     * With any other host activity, the support action bar is used instead.
     */
    fun updateToolbarTitle(stableId: Int) {
        // TabTitleInfoからファイル名を取得して視覚的なタイトルを構成
        val (title, subTitle) = getDisplayTitleAndSubTitle(stableId)
        // EditorHostActivityのメソッドを呼び出す
        if (activity is EditorHostActivity) {
            (activity as EditorHostActivity).setCustomToolbarTitle(title, subTitle)
        } else {
            // フォールバックとして従来の呼び出し
            (activity as? AppCompatActivity)?.supportActionBar?.apply {
                this.title = title
                // An empty subtitle becomes null, so the action bar shows no subtitle line.
                this.subtitle = subTitle.ifEmpty { null }
            }
        }
    }

    /**
     * 指定されたタブIDに対応する表示タイトルを生成します。
     *
     * @param tabId 対象のタブID
     * @return 表示タイトルとサブタイトル（ファイルパス）のペア
     */
    fun getDisplayTitleAndSubTitle(tabId: Int): Pair<String, String> {
        // ID（Key）を基にファイル情報を取得し、TabTitleInfoを取得
        val currentPosition = tabTitles.indexOfFirst { it.stableId == tabId }
        // An unknown id gives an empty title and an empty subtitle.
        if (currentPosition < 0) return Pair("", "")
        val tabInfo = tabTitles.getOrNull(currentPosition)
        val mainTitle = getDisplayTitle(tabInfo)
        // Untitled documents get no subtitle, so their session path is never shown.
        val subTitle: String = if (tabInfo == null || tabInfo.isUntitledDocument == true) {
            ""
        } else {
            // For other tabs the subtitle is the file path, or an empty string when the path is
            // null.
            tabInfo.filePath ?: ""
        }

        return Pair(mainTitle, subTitle)
    }
}
