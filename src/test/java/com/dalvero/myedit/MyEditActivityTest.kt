package com.dalvero.myedit

import android.content.Intent
import android.os.Looper
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import com.dalvero.myedit.custom.MyCodeEditor
import com.dalvero.myedit.db.FileSessionManager
import com.dalvero.myedit.db.history.FileOpenHistoryDao
import com.dalvero.myedit.db.history.FileOpenHistoryDbHelper
import com.dalvero.myedit.db.history.FileOpenHistoryManager
import com.dalvero.myedit.editor.EditorContainerFragment
import com.dalvero.myedit.editor.EditorFragment
import com.dalvero.myedit.filebrowser.FileOpenDialog
import com.dalvero.myedit.preference.Pref
import com.dalvero.myedit.preference.PreferenceUtil
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.nio.charset.Charset

@RunWith(RobolectricTestRunner::class)
class MyEditActivityTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private val context = RuntimeEnvironment.getApplication()
    private val eucKr = Charset.forName("EUC-KR")

    @Before
    fun freshStores() {
        // the stores are process-wide singletons; each test has its own app files
        for (c in listOf(FileSessionManager::class.java, FileOpenHistoryManager::class.java,
                FileOpenHistoryDao::class.java, FileOpenHistoryDbHelper::class.java)) {
            c.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        }
        PreferenceUtil.init(context)
    }

    /** Job 1: a UTF-8 file from the intent and an EUC-KR one from the Open dialog in two tabs; edits saved in each encoding. */
    @Test
    fun opensFilesInTabsAndSavesEachInItsEncoding() {
        val utf8 = File(tmp.root, "notes.txt").apply { writeText("héllo\nworld") }
        val korean = File(tmp.root, "korean.txt").apply { writeBytes("안녕하세요".toByteArray(eucKr)) }
        val controller = start(MyEditActivity.createIntent(context, utf8.path))
        waitFor("utf-8 text") { editorText(controller) == "héllo\nworld" }

        Pref.lastOpenedFolderPath = tmp.root.path
        Pref.hasShownFileOpenTutorial = true
        shadowOf(controller.get()).clickMenuItem(R.id.action_new_open)
        val dialog = ShadowDialog.getLatestDialog() as FileOpenDialog
        val values = context.resources.getStringArray(R.array.encoding_values)
        dialog.findViewById<Spinner>(R.id.spinnerEncoding).setSelection(values.indexOf("EUC-KR"))
        val list = dialog.findViewById<RecyclerView>(R.id.recyclerView)
        waitFor("file list") { rows(list).any { it.second == "korean.txt" } }
        rows(list).first { it.second == "korean.txt" }.first.performClick()

        waitFor("second tab") { container(controller).tabTitles.size == 2 && editorText(controller) == "안녕하세요" }
        assertEquals(listOf(korean.path), runBlocking { FileOpenHistoryManager.getInstance(context).getAllHistory() }.map { it.filePath })

        editor(controller).insertText("추가 ", 3)
        current(controller).binding.toolbar.btnSave.performClick()
        waitFor("EUC-KR save") { korean.readBytes().contentEquals("추가 안녕하세요".toByteArray(eucKr)) }

        container(controller).binding.tabLayout.getTabAt(0)!!.select()
        waitFor("first tab shown") { editorText(controller) == "héllo\nworld" }
        editor(controller).insertText("ß", 1)
        current(controller).binding.toolbar.btnSave.performClick()
        waitFor("UTF-8 save") { utf8.readText() == "ßhéllo\nworld" }
        assertArrayEquals("추가 안녕하세요".toByteArray(eucKr), korean.readBytes())
    }

    private fun start(intent: Intent): ActivityController<MyEditActivity> =
        Robolectric.buildActivity(MyEditActivity::class.java, intent).setup()

    private fun container(c: ActivityController<MyEditActivity>) =
        c.get().supportFragmentManager.findFragmentById(R.id.fragment_container) as EditorContainerFragment

    private fun current(c: ActivityController<MyEditActivity>): EditorFragment = container(c).getCurrentFragment()!!

    private fun editor(c: ActivityController<MyEditActivity>): MyCodeEditor = current(c).binding.editor

    private fun editorText(c: ActivityController<MyEditActivity>): String? =
        runCatching { current(c).takeIf { it.loadCompleted }?.binding?.editor?.text?.toString() }.getOrNull()

    private fun rows(list: RecyclerView) = (0 until list.childCount).map { i ->
        list.getChildAt(i).let { it to it.findViewById<TextView>(R.id.name).text.toString() }
    }

    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}
