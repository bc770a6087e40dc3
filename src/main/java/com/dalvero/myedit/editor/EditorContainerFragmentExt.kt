/*
 * Extension functions that manage the editor container's tabs: restoring saved sessions into tabs,
 * dropping duplicate sessions per path, finding and switching to files that are already open,
 * enforcing the tab cap, and guarding exit behind an unsaved-changes prompt. They all share the
 * fragment's tabTitles list and pagerAdapter. An index found in tabTitles is used directly as a
 * pager page, so the two are expected to stay in the same order. Dialog flows either continue
 * inside button callbacks or, in isFileOpenedInViewPager, suspend until the user answers.
 */
package com.dalvero.myedit.editor

import android.view.Gravity
import android.view.View
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.dalvero.myedit.R
import com.dalvero.myedit.db.FileSession
import com.dalvero.myedit.db.FileSessionBuffer
import com.dalvero.myedit.kotlin.getBoldString
import com.dalvero.myedit.kotlin.isDetachedState
import com.dalvero.myedit.preference.Pref
import org.test.flashtest.util.LogUtil
import java.io.File
import java.util.Calendar
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * EditorContainerFragmentの拡張処理
 * アルファベット順に整理
 */

/**
 * 長期アップデート警告を表示（2026年6月1日以降）
 */
fun EditorContainerFragment.checkLongTermUpdateAlert() {
    val calendar = Calendar.getInstance()
    val alertCalendar = Calendar.getInstance().apply {
        set(2026, Calendar.JUNE, 1)
    }
    // Compares against a fixed cutoff, so the alert shows on every call once the device clock is
    // past it. Nothing records that it was already shown.
    if (calendar.after(alertCalendar)) {
        // Skipped silently when the fragment has no context, for example when it is detached.
        context?.let {
            AlertDialog.Builder(it)
                .setMessage(R.string.update_not_checked)
                .setPositiveButton(android.R.string.ok, null)
                .show()
        }
    }
}

/**
 * 未保存の変更をチェックし、ダイアログを表示
 */
fun EditorContainerFragment.checkUnsavedChanges(callback: OnBackPressedCallback) {
    val ctx = context ?: return
    
    // Untitled documents are left out even when modified, so they never block exit or get saved
    // here.
    val modifiedTabs = tabTitles.filter { it.isModified && it.isUntitledDocument == false }
    

    // With nothing to save, the activity finishes at once and no dialog appears.
    if (modifiedTabs.isEmpty()) {
        finishActivity()
        return
    }

    val message = buildString {
        append(getString(R.string.dialog_unsaved_message))
        append("\n\n")
        modifiedTabs.forEach {
            append("· ${it.fileName}\n")
        }
    }

    AlertDialog.Builder(ctx)
        .setTitle(R.string.dialog_unsaved_title)
        .setMessage(message)
        .setPositiveButton(R.string.dialog_save) { _, _ ->
            viewLifecycleOwner.lifecycleScope.launch {
                // Tabs are saved one after another, in tabTitles order. An exception stops the
                // loop, so later tabs stay unsaved and the activity stays open.
                try {
                    var allSaved = true
                    modifiedTabs.forEach { tabInfo ->
                        val tabFragment = pagerAdapter.getFragmentById(tabInfo.stableId)
                        
                        // A live fragment reports its own result. A tab without a fragment is
                        // written from its session on the IO dispatcher and always counts as a
                        // success.
                        val isSuccess = if (tabFragment != null) {
                            tabFragment.doSave()
                        } else {
                            withContext(Dispatchers.IO) {
                                EditorFragment.saveToOriginal(tabInfo.session, sessionManager)
                            }
                            true
                        }
                        
                        if (!isSuccess) allSaved = false
                    }
                    
                    // The activity closes only if every save succeeded. A failed doSave keeps it
                    // open without a message.
                    if (allSaved) {
                        finishActivity()
                    }
                } catch (e: Exception) {
                    val currentContext = context
                    // A SaveCancelledException is still logged, but the toast is skipped.
                    if (currentContext != null && e !is SaveCancelledException) {
                        Toast.makeText(currentContext, getString(R.string.error_file_save_failed, e.message), Toast.LENGTH_SHORT).show()
                    }
                    e.printStackTrace()
                    LogUtil.e(e)
                }
            }
        }
        .setNegativeButton(R.string.dialog_later) { _, _ ->
            finishActivity()
        }
        .setNeutralButton(R.string.dialog_cancel, null)
        .show()
}

/**
 * 重複セッションをフィルタリング（同じoriginalPathは最新のみ採用）
 */
fun EditorContainerFragment.filterDuplicateSessions(allSessions: List<FileSession>): List<FileSession> {
    // Groups sessions by originalPath and keeps the one with the largest lastEditTime. For example
    // A(p, 5), B(p, 9) and C(blank) give [B, C]. groupBy never makes an empty group, so the !!
    // always has a value.
    val latestSessionsByPath = allSessions
        .filter { it.originalPath.isNotBlank() }
        .groupBy { it.originalPath }
        .mapValues { (_, sessions) ->
            sessions.maxByOrNull { it.lastEditTime }!!
        }
        .values
        .toList()

    // Sessions with a blank path are untitled and are kept without deduplication, after the
    // path-based ones.
    val untitledSessions = allSessions.filter { it.originalPath.isBlank() }

    return latestSessionsByPath + untitledSessions
}

/**
 * 既にオープンしているファイルの位置を探す
 * @return 開いているファイルの位置（存在しない場合は-1）
 */
fun EditorContainerFragment.findOpenedFilePosition(filePath: String): Int {
    // The match is an exact string comparison, and the first tab wins if several have the same
    // path.
    return tabTitles.indexOfFirst { it.filePath == filePath }
}

/**
 * アクティビティを終了
 */
private fun EditorContainerFragment.finishActivity() {
    requireActivity().finish()
}

/**
 * 指定されたstableIdに対応するタブ情報を取得
 */
fun EditorContainerFragment.getTabTitleInfo(stableId: Int): TabTitleInfo? {
    return tabTitles.find { it.stableId == stableId }
}

/**
 * ファイルが既にViewPagerで開いているかチェック
 * @return 既に開いている場合は true
 */
suspend fun EditorContainerFragment.isFileOpenedInViewPager(filePath: String, originalPath: String): Boolean {
    val openedPosition = findOpenedFilePosition(filePath)
    // When the path is not open, the caller goes on to open it normally.
    if (openedPosition == -1) return false

    val tabInfo = tabTitles.getOrNull(openedPosition) ?: return false

    // 既に開いている場合、リロードするか確認
    if (isDetachedState()) return true

    val shouldReload = withContext(Dispatchers.Main) {
        // Suspends until a button is pressed or the dialog is cancelled. Cancelling resumes with
        // false, the same as choosing cancel.
        suspendCoroutine { continuation ->
            val title = getBoldString(filePath, getString(R.string.dialog_file_already_opened_title))
            AlertDialog.Builder(requireContext())
                .setIcon(R.drawable.ic_warning_error)
                .setTitle(title)
                .setMessage(R.string.dialog_file_already_opened_message)
                .setPositiveButton(R.string.dialog_reload) { _, _ -> continuation.resume(true) }
                .setNegativeButton(R.string.dialog_cancel) { _, _ -> continuation.resume(false) }
                .setOnCancelListener { continuation.resume(false) }
                .show()
        }
    }

    // Checked again because the fragment may have detached while the dialog was waiting.
    if (isDetachedState()) return true

    if (shouldReload) {
        // 既存のfragmentをリロード
        val fragment = pagerAdapter.getFragmentById(tabInfo.stableId)
        // With no live fragment for the tab, the reload is skipped, but the page is still
        // selected.
        fragment?.reloadFromOriginal(originalPath)
    }

    // 既に開いている場合は、アニメーションなしで即座にページを切り替え
    withContext(Dispatchers.Main) {
        setViewPagerCurrentPage(openedPosition, smoothScroll = false)
    }
    return true
}

/**
 * タブの最大数制限をチェック
 * @return 制限を超えている場合はtrue
 */
fun EditorContainerFragment.isTabLimitExceeded(): Boolean {
    // The cap is 10, so a tenth tab is allowed and an eleventh is refused. The same number appears
    // in the message.
    if (tabTitles.size >= 10) {
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.dialog_tab_limit_title)
            .setMessage(getString(R.string.dialog_tab_limit_message, 10))
            .setPositiveButton(android.R.string.ok, null)
            .show()
        // True means the caller must not open another tab.
        return true
    }
    return false
}

/**
 * セッションを復元してタブを設定
 */
fun EditorContainerFragment.restoreSessionTabs() {
    viewLifecycleOwner.lifecycleScope.launch {
        tabTitles.clear()
        // Pages are removed from the last index down so the indices still to be removed stay
        // valid.
        for (i in pagerAdapter.itemCount - 1 downTo 0) pagerAdapter.removeFragment(i)
        val distinctSessions = withContext(Dispatchers.IO) {
            filterDuplicateSessions(sessionManager.allSessions)
        }
        
        // Stops if the view went away while sessions were loading on IO, before any UI is touched.
        if (isDetachedState()) return@launch

        if (distinctSessions.isNotEmpty()) {
            distinctSessions.forEach { session ->
                val title = if (session.isUntitledDocument) getString(R.string.untitled) else File(session.originalPath).name
                // The page is not switched here, unlike the empty case below.
                createNewTab(session, session.originalPath, title, isSwitchPageImmediately = false)
            }
            if (tabTitles.isNotEmpty()) {
                // Posted so the page switch runs after the newly created tabs are handled.
                // callOnPageSelected is false, so restoring does not set shouldUpdateLastOpenTime.
                binding.viewPager.post {
                    setViewPagerCurrentPage(0, smoothScroll = false, callOnPageSelected = false)
                    // 先頭タブを選択状態にする
                    binding.tabLayout.post { binding.tabLayout.getTabAt(0)?.select() }
                }
                updateToolbarTitle(tabTitles[0].stableId)
            }
        } else {
            // With no stored sessions, a single untitled tab is created using the resolved default
            // encoding.
            val newSession = sessionManager.createUntitledDocument(Pref.resolvedDefaultEncoding)
            createNewTab(newSession, newSession.originalPath, getString(R.string.untitled), isSwitchPageImmediately = true)
        }
    }
}

/**
 * ViewPagerの現在のページを設定
 * @param position 設定するページの位置
 * @param smoothScroll スムーズスクロールを使用するかどうか
 * @param callOnPageSelected 選択時にアップデートするかどうか
 */
fun EditorContainerFragment.setViewPagerCurrentPage(position: Int, smoothScroll: Boolean = false, callOnPageSelected: Boolean = true) {
    // shouldUpdateLastOpenTime changes only when the page actually moves. Asking for the current
    // page leaves both the flag and the pager untouched.
    if (binding.viewPager.currentItem != position) {
        shouldUpdateLastOpenTime = callOnPageSelected
        binding.viewPager.setCurrentItem(position, smoothScroll)
    }
}

/**
 * 戻るボタンの処理を設定
 */
fun EditorContainerFragment.setupBackPressHandler() {
    // Tied to viewLifecycleOwner, so the callback is removed when the view is destroyed.
    requireActivity().onBackPressedDispatcher.addCallback(
        viewLifecycleOwner,
        object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                val activity = activity
                val drawer = activity?.findViewById<DrawerLayout>(R.id.drawerLayout)
                
                // Order of priority: an open drawer closes first, then a visible search bar hides,
                // and only then is exit checked.
                if (drawer?.isDrawerOpen(Gravity.START) == true) {
                    drawer.closeDrawer(Gravity.START)
                } else {
                    // 検索バーが表示されていれば閉じる
                    val fragment = getCurrentFragment()
                    if (fragment?.binding?.searchBar?.visibility == View.VISIBLE) {
                        fragment.showSearchBar(false)
                    } else {
                        checkUnsavedChanges(this)
                    }
                }
            }
        }
    )
}

/**
 * FileSessionBufferの変更を監視
 */
fun EditorContainerFragment.setupFileSessionBuffer() {
    val listener = object : FileSessionBuffer.OnBufferChangeListener {
        override fun onChanged(stableId: Int, session: FileSession) {
            // Looks the tab up by stableId, so an id with no matching tab is ignored.
            val tabInfo = getTabTitleInfo(stableId)
            tabInfo?.hasExternalChange = true
        }
    }

    viewLifecycleOwner.lifecycle.addObserver(object : DefaultLifecycleObserver {
        // The listener is added when the view lifecycle is created and removed on destroy, so
        // FileSessionBuffer does not call into a dead view.
        override fun onCreate(owner: LifecycleOwner) {
            FileSessionBuffer.addListener(listener)
        }

        override fun onDestroy(owner: LifecycleOwner) {
            FileSessionBuffer.removeListener(listener)
        }
    })
}
