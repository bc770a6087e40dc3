/*
 * Robolectric tests of the text editor, driven through its menu, toolbar buttons, dialogs and the
 * settings screen. Each test writes files into a temporary folder and starts MyEditActivity with
 * an intent for one of them. It then waits with waitFor, which idles the main looper every 10 ms
 * for up to 60 seconds until a condition holds, since the checked results show up only after later
 * work. editorText counts a text as shown only once the tab has loaded and the editor's line
 * layout has a width for every line. freshStores clears the singleton stores before each test, so
 * sessions and history from one test do not leak into the next.
 */
package com.dalvero.myedit

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import org.robolectric.RuntimeEnvironment
import com.dalvero.myedit.custom.MyCodeEditor
import com.dalvero.myedit.db.FileSessionManager
import com.dalvero.myedit.db.history.FileOpenHistoryDao
import com.dalvero.myedit.db.history.FileOpenHistoryDbHelper
import com.dalvero.myedit.db.history.FileOpenHistoryManager
import com.dalvero.myedit.editor.EditorContainerFragment
import com.dalvero.myedit.editor.EditorFragment
import com.dalvero.myedit.filebrowser.BackgroundImageOpacityDialog
import com.dalvero.myedit.filebrowser.BackgroundImagePickerDialog
import com.dalvero.myedit.filebrowser.ColorPickerDialog
import com.dalvero.myedit.filebrowser.FileOpenDialog
import com.dalvero.myedit.filebrowser.FontFileOpenDialog
import com.dalvero.myedit.filebrowser.FontPickerDialog
import com.dalvero.myedit.filebrowser.FileSaveAsDialog
import com.dalvero.myedit.filebrowser.font.LocalFileFontListFragment
import com.dalvero.myedit.preference.Pref
import com.dalvero.myedit.preference.PreferenceUtil
import com.dalvero.myedit.util.CharsetDetectorUtil
import com.yalantis.ucrop.UCropActivity
import io.github.rosemoe.sora.util.BlockIntList
import io.github.rosemoe.sora.widget.layout.LineBreakLayout
import io.github.rosemoe.sora.widget.schemes.EditorColorScheme
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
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
import org.robolectric.shadows.ShadowToast
import org.test.flashtest.util.AbcEditTextUtil
import java.io.File
import java.nio.charset.CharacterCodingException
import java.nio.charset.Charset
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MyEditActivityTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private val context = RuntimeEnvironment.getApplication()
    /**
     * EUC-KR writes the Korean test files and is used again to compare the bytes that get saved.
     */
    private val eucKr = Charset.forName("EUC-KR")

    @Before
    fun freshStores() {
        // the stores are process-wide singletons; each test has its own app files
        for (c in listOf(FileSessionManager::class.java, FileOpenHistoryManager::class.java,
                FileOpenHistoryDao::class.java, FileOpenHistoryDbHelper::class.java)) {
            // Reflection sets each class's static INSTANCE field to null, which drops an instance
            // left by an earlier test.
            c.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        }
        // Preferences are initialised after the reset and before any test touches Pref.
        PreferenceUtil.init(context)
    }

    /** Job 1: a UTF-8 file from the intent and an EUC-KR one from the Open dialog in two tabs; edits saved in each encoding. */
    @Test
    fun opensFilesInTabsAndSavesEachInItsEncoding() {
        // writeText uses UTF-8, so "é" is stored as two bytes.
        val utf8 = File(tmp.root, "notes.txt").apply { writeText("héllo\nworld") }
        // The file holds EUC-KR bytes, so it reads as "안녕하세요" only if the dialog's encoding choice
        // is used.
        val korean = File(tmp.root, "korean.txt").apply { writeBytes("안녕하세요".toByteArray(eucKr)) }
        val controller = openEditor(utf8)

        // The Open dialog is expected to list tmp.root, where the test then looks for korean.txt.
        Pref.lastOpenedFolderPath = tmp.root.path
        Pref.hasShownFileOpenTutorial = true
        shadowOf(controller.get()).clickMenuItem(R.id.action_new_open)
        val dialog = ShadowDialog.getLatestDialog() as FileOpenDialog
        val values = context.resources.getStringArray(R.array.encoding_values)
        // The spinner position is the value's index in the full encoding_values array, whereas
        // saveAs drops the first entry.
        dialog.findViewById<Spinner>(R.id.spinnerEncoding).setSelection(values.indexOf("EUC-KR"))
        val list = dialog.findViewById<RecyclerView>(R.id.recyclerView)
        // rows reads only children already bound, so the wait also covers the list being filled.
        waitFor("file list") { rows(list).any { it.second == "korean.txt" } }
        rows(list).first { it.second == "korean.txt" }.first.performClick()

        // The second tab must exist and show the decoded Korean text.
        waitFor("second tab") { container(controller).tabTitles.size == 2 && editorText(controller) == "안녕하세요" }
        // The history holds only the file opened through the dialog, not the one from the start
        // intent.
        assertEquals(listOf(korean.path), runBlocking { FileOpenHistoryManager.getInstance(context).getAllHistory() }.map { it.filePath })

        editor(controller).insertText("추가 ", 3)
        current(controller).binding.toolbar.btnSave.performClick()
        // runCatching turns a failed read into "not saved yet" instead of ending the test.
        waitFor("EUC-KR save") { runCatching { korean.readBytes() }.getOrNull()?.contentEquals("추가 안녕하세요".toByteArray(eucKr)) == true }

        container(controller).binding.tabLayout.getTabAt(0)!!.select()
        // Switching back to tab 0 has to show the UTF-8 file again before it is edited.
        waitFor("first tab shown") { editorText(controller) == "héllo\nworld" }
        editor(controller).insertText("ß", 1)
        current(controller).binding.toolbar.btnSave.performClick()
        waitFor("UTF-8 save") { runCatching { utf8.readText() }.getOrNull() == "ßhéllo\nworld" }
        // The Korean file still holds its own bytes, so the second save wrote only the first tab's
        // file.
        assertArrayEquals("추가 안녕하세요".toByteArray(eucKr), korean.readBytes())
    }

    /** Job 2: Save As into an encoding that cannot hold the text is refused with the error; into one that can, it writes the new file. */
    @Test
    fun saveAsRefusesAnEncodingThatCannotHoldTheText() {
        // The Hangul letters in "한글 text" cannot be written in ISO-8859-1.
        val original = File(tmp.root, "memo.txt").apply { writeText("한글 text") }
        Pref.lastOpenedFolderPath = tmp.root.path
        val controller = openEditor(original)

        saveAs(controller, "latin", "ISO-8859-1")
        // The refusal shows up as a toast naming the encoding, and no latin.txt is created.
        waitFor("refusal") { ShadowToast.getTextOfLatestToast()?.contains("ISO-8859-1") == true }
        assertFalse(File(tmp.root, "latin.txt").exists())

        // saveAs first waits out the double-tap guard and any close still running, so this second
        // click is not dropped.
        saveAs(controller, "korean", "EUC-KR")
        val copy = File(tmp.root, "korean.txt")
        waitFor("save as") { copy.exists() && copy.readBytes().contentEquals("한글 text".toByteArray(eucKr)) }
        // The tab now carries the new name, and the next line shows the original was left as it
        // was.
        waitFor("tab renamed") { container(controller).tabTitles.single().fileName == "korean.txt" }
        assertEquals("한글 text", original.readText())
    }

    /** Job 2: find and replace all, word count, go to line and the read-only toggle from the menu. */
    @Test
    fun findReplaceWordCountGoToLineAndReadOnly() {
        val file = File(tmp.root, "a.txt").apply { writeText("one two\nthree two\nfour") }
        val controller = openEditor(file)
        val activity = controller.get()

        shadowOf(activity).clickMenuItem(R.id.action_find)
        val b = current(controller).binding
        assertTrue(b.searchBar.isShown)
        // Upper-case "TWO" matches "two" twice, so the count reads "1/2" and the search ignores
        // case.
        b.searchInput.setText("TWO")
        waitFor("matches") { b.searchCount.text.toString() == "1/2" }
        b.btnShowReplace.performClick()
        b.replaceInput.setText("2")
        b.btnReplaceAll.performClick()
        waitFor("replaced") { editorText(controller) == "one 2\nthree 2\nfour" }

        shadowOf(activity).clickMenuItem(R.id.action_word_count)
        // After the replace, "one 2\nthree 2\nfour" has 5 words and 3 lines. It has 18 characters
        // with the two newlines counted: 5 + 1 + 7 + 1 + 4.
        waitFor("word count") { alertMessage() == context.getString(R.string.word_count_message, "5", "18", "3") }

        shadowOf(activity).clickMenuItem(R.id.action_goto_line)
        // The message is filled with "3", the number of lines in the text.
        waitFor("go to line") { alertMessage() == context.getString(R.string.goto_line_message, "3") }
        // The number is typed into the EditText inside the AppCompat dialog's custom frame.
        val goTo = ShadowDialog.getLatestDialog() as AlertDialog
        (goTo.findViewById<android.widget.FrameLayout>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as EditText).setText("3")
        goTo.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("caret on line 3") { editor(controller).cursor.leftLine == 2 }

        shadowOf(activity).clickMenuItem(R.id.action_read_only)
        // The menu item changes both the saved preference and the editor.
        assertTrue(Pref.isReadOnlyMode)
        assertFalse(editor(controller).isEditable)
    }

    /** Job 2: a file opened in the wrong encoding is opened again in the one picked from the menu. */
    @Test
    fun reopenWithAnotherEncoding() {
        val file = File(tmp.root, "k.txt").apply { writeBytes("가나다".toByteArray(eucKr)) }
        // ISO-8859-1 maps every byte to one character, so the shown text equals the raw bytes read
        // as Latin-1.
        val controller = start(MyEditActivity.createIntent(context, file.path, "ISO-8859-1"))
        waitFor("latin text") { editorText(controller) == String(file.readBytes(), Charsets.ISO_8859_1) }
        shadowOf(controller.get()).clickMenuItem(R.id.action_reload)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val values = context.resources.getStringArray(R.array.encoding_values)
        // This dialog's spinner also uses the full encoding_values index.
        dialog.findViewById<Spinner>(R.id.spinner_encoding)!!.setSelection(values.indexOf("EUC-KR"))
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("korean text") { editorText(controller) == "가나다" }
        // The session keeps the encoding picked for the reload.
        assertEquals("EUC-KR", current(controller).currentSession!!.encoding)
    }

    /** Job 3: an edit written to the working copy on pause comes back when the screen is made again. */
    @Test
    fun pausedEditComesBackFromTheWorkingCopy() {
        val file = File(tmp.root, "draft.txt").apply { writeText("first") }
        val controller = openEditor(file)
        // The text goes in at the caret at the start, giving "new first".
        editor(controller).insertText("new ", 4)
        // The pause has to produce the working copy, which the session's flag reports.
        controller.pause()
        val sessions = FileSessionManager.getInstance(context)
        waitFor("working copy") { sessions.getSessionByOriginalPath(file.path)?.hasWorkingCopy == true }

        // After recreate the edit comes back from the working copy while the file on disk stays
        // "first".
        controller.recreate()
        waitFor("restored edit") { editorText(controller) == "new first" }
        assertEquals("first", file.readText())
        assertTrue(container(controller).tabTitles.single().isModified)
    }

    /** Job 3: a file changed by another app brings the prompt; Reload shows the new text, and after a delete Keep my edits makes the tab untitled. */
    @Test
    fun fileChangedOnDiskPromptsToReload() {
        val file = File(tmp.root, "shared.txt").apply { writeText("mine") }
        val controller = openEditor(file)

        controller.pause()
        file.writeText("theirs")
        // The timestamp is pushed a minute ahead so it is later than at opening, even if the write
        // falls in the same second.
        file.setLastModified(System.currentTimeMillis() + 60_000)
        controller.resume()
        // endsWith is used because only the end of the shown message has to be the resource text.
        waitFor("prompt") { alertMessage()?.endsWith(context.getString(R.string.dialog_original_file_modified_message)) == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The positive button on the change prompt loads "theirs" into the tab.
        waitFor("reloaded") { editorText(controller) == "theirs" }

        controller.pause()
        file.delete()
        controller.resume()
        waitFor("deleted prompt") { alertMessage()?.endsWith(context.getString(R.string.dialog_original_file_deleted_message)) == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // The negative button on the delete prompt keeps the text in an untitled tab with an empty
        // subtitle.
        waitFor("untitled") { container(controller).tabTitles.single().isUntitledDocument == true }
        assertEquals("", container(controller).getDisplayTitleAndSubTitle(container(controller).tabTitles.single().stableId).second)
    }

    /** Job 3: with the setting on, an edited tab writes a .bak beside the file every backup interval. */
    @Test
    fun backupFileIsWrittenBesideTheOriginal() {
        Pref.createBackupFile = true
        val file = File(tmp.root, "log.txt").apply { writeText("a") }
        val controller = openEditor(file)
        editor(controller).insertText("b", 1)
        // idleFor moves Robolectric's clock on by the backup interval, so work scheduled for it
        // runs without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(Pref.autoBackupIntervalMinutes.toLong()))
        val bak = File(tmp.root, "log.txt.bak")
        // The .bak holds the unsaved "ba" while the original keeps "a".
        waitFor(".bak") { bak.exists() && bak.readText() == "ba" }
        assertEquals("a", file.readText())
    }

    /** Job 4: a colour and a bundled picture chosen in the settings reach the open tabs when the settings answer RESULT_OK. */
    @Test
    fun settingsAreAppliedToTheTabs() {
        val file = File(tmp.root, "c.txt").apply { writeText("x") }
        val controller = openEditor(file)
        shadowOf(controller.get()).clickMenuItem(R.id.action_settings)
        // The shadow records the request, and its intent starts the settings activity.
        val request = shadowOf(controller.get()).nextStartedActivityForResult
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, request.intent).setup().get()

        settings.binding.btnChooseLineNumberColor.performClick()
        val picker = ShadowDialog.getLatestDialog() as ColorPickerDialog
        picker.findViewById<EditText>(R.id.et_color_hex).setText("#FF123456")
        picker.findViewById<Button>(R.id.btn_color_ok).performClick()

        settings.binding.switchUseBackgroundImage.isChecked = true
        settings.binding.btnChooseBackgroundImage.performClick()
        val sources = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // performItemClick needs a row view, so the adapter builds one for item 1, the bundled
        // pictures.
        sources.performItemClick(sources.adapter.getView(1, null, sources), 1, 1)
        val images = ShadowDialog.getLatestDialog() as BackgroundImagePickerDialog
        val grid = images.findViewById<RecyclerView>(R.id.imageGrid)
        // There are three bundled pictures, and index 2 is the last one.
        waitFor("bundled pictures") { grid.childCount == 3 }
        grid.getChildAt(2).performClick() // leaf, sand, sky
        images.findViewById<Button>(R.id.btnApply).performClick()
        waitFor("opacity dialog") { ShadowDialog.getLatestDialog() is BackgroundImageOpacityDialog }
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btnOk).performClick()
        // A bundled picture is stored as an android_asset URI.
        assertEquals("file:///android_asset/backimgs/sky.png", Pref.backgroundImagePath)

        settings.finish()
        assertEquals(Activity.RESULT_OK, shadowOf(settings).resultCode)
        // The editor gets RESULT_OK for its request, which applies the settings to the open tab.
        shadowOf(controller.get()).receiveResult(request.intent, Activity.RESULT_OK, null)
        // In Kotlin 0xFF123456 is a Long beyond the Int range, and toInt() gives the ARGB int the
        // scheme stores.
        assertEquals(0xFF123456.toInt(), editor(controller).colorScheme.getColor(EditorColorScheme.LINE_NUMBER))
        // With a picture in use, the whole background colour is expected to be transparent.
        assertEquals(Color.TRANSPARENT, editor(controller).colorScheme.getColor(EditorColorScheme.WHOLE_BACKGROUND))
    }

    /** Job 4: a gallery picture goes through the crop screen and is kept in the app's files as the background. */
    @Test
    fun galleryPictureIsCroppedAndKept() {
        val picture = File(tmp.root, "photo.png")
        // The picture is 8 pixels wide, and the width check below expects the kept copy to match.
        picture.outputStream().use { Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        PreferenceUtil.init(context)
        Pref.useBackgroundImage = true
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        settings.binding.btnChooseBackgroundImage.performClick()
        val sources = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // Item 0 of the source list starts the picker request, and the test answers it with the
        // file URI.
        sources.performItemClick(sources.adapter.getView(0, null, sources), 0, 0)
        val gallery = shadowOf(settings).nextStartedActivityForResult
        shadowOf(settings).receiveResult(gallery.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))

        val crop = shadowOf(settings).nextStartedActivityForResult
        // The crop request's intent starts the crop activity itself. Its first inner control is
        // clicked, and the result code and intent it leaves go back to settings.
        val cropScreen = Robolectric.buildActivity(UCropActivity::class.java, crop.intent).setup().get()
        (cropScreen.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0).performClick()
        shadowOf(settings).receiveResult(crop.intent, shadowOf(cropScreen).resultCode, shadowOf(cropScreen).resultIntent)
        // The kept copy lies under filesDir/backgrounds.
        waitFor("kept picture") { Pref.backgroundImagePath.startsWith(File(settings.filesDir, "backgrounds").path) }
        val kept = BitmapFactory.decodeFile(Pref.backgroundImagePath)
        assertEquals(8, kept.width)
        // The temp cache folder must exist (list()!!) and be empty afterwards.
        assertEquals(0, File(settings.cacheDir, "temp").list()!!.size)
    }

    /** Job 4: removing the background picture turns the picture switch off and brings back the colour row. */
    @Test
    fun removingThePictureBringsBackTheColourRow() {
        val picture = File(tmp.root, "bg.png")
        picture.outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        Pref.useBackgroundImage = true
        Pref.backgroundImagePath = picture.path
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // A confirm dialog follows, and its positive button removes the picture.
        settings.binding.btnRemoveBackgroundImage.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("removed") { !settings.binding.switchUseBackgroundImage.isChecked }
        // Removing also deletes the file on disk.
        assertFalse(picture.exists())
        assertEquals(View.VISIBLE, settings.binding.layoutBackgroundColor.visibility)
        assertEquals(View.GONE, settings.binding.btnChooseBackgroundImage.visibility)
        // The snow switch turns off together with the picture.
        assertFalse(settings.binding.switchSnowEffect.isEnabled)
    }

    /** Job 4: after a font file is picked, a recent file chosen in the spinner is the one it shows. */
    @Test
    fun recentFontChosenAfterAPickIsTheOneShown() {
        // Three files with dummy content stand in for fonts.
        val fonts = listOf("a.ttf", "b.ttf", "c.ttf").map { File(tmp.root, it).apply { writeText("font") } }
        // Before the pick the recent list holds a.ttf and b.ttf.
        Pref.setRecentFontFiles(fonts.take(2).map { it.path })
        Pref.lastOpenedFolderPath = tmp.root.path
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // Page 2 of the picker's ViewPager2 holds the local-file list fragment.
        settings.binding.btnChooseFont.performClick()
        (ShadowDialog.getLatestDialog() as FontPickerDialog).findViewById<ViewPager2>(R.id.viewPager).setCurrentItem(2, false)
        // The wait lasts until that fragment has a view.
        waitFor("local font tab") { settings.supportFragmentManager.fragments.any { it is LocalFileFontListFragment && it.view != null } }
        val local = settings.supportFragmentManager.fragments.first { it is LocalFileFontListFragment } as LocalFileFontListFragment
        local.requireView().findViewById<View>(R.id.btnSelectFontFile).performClick()
        val list = (ShadowDialog.getLatestDialog() as FontFileOpenDialog).findViewById<RecyclerView>(R.id.recyclerView)
        waitFor("font files") { rows(list).any { it.second == "c.ttf" } }
        // Picking c.ttf is expected to change the recent list.
        rows(list).first { it.second == "c.ttf" }.first.performClick()
        local.requireView().findViewById<Spinner>(R.id.spinnerRecentFiles).setSelection(1)
        // The selection has to move off c.ttf, and position 1 must then be a.ttf.
        waitFor("selection") { local.selectedRecentFilePath != fonts[2].path }
        assertEquals(fonts[0].path, local.selectedRecentFilePath)
    }

    /** Job 6: the bridge starts the editor on a file, and without one on the documents left open. */
    @Test
    fun bridgeOpensTheEditorOnAFileOrTheLastDocuments() {
        val file = File(tmp.root, "readme.txt").apply { writeText("bridge") }
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        // With a file, the bridge starts MyEditActivity with the encoding extra set to "auto".
        AbcEditTextUtil.openTextEditor(host, file)
        val withFile = shadowOf(host).nextStartedActivity
        assertEquals(MyEditActivity::class.java.name, withFile.component!!.className)
        assertEquals("auto", withFile.getStringExtra(MyEditActivity.EXTRA_ENCODING))
        val first = start(withFile)
        waitFor("file") { editorText(first) == "bridge" }
        // Main-looper work due within one second runs before the activity is torn down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        first.pause().stop().destroy()

        // Without a file, the new editor reopens readme.txt as its only tab.
        AbcEditTextUtil.openTextEditor(host)
        val second = start(shadowOf(host).nextStartedActivity)
        waitFor("restored document") { editorText(second) == "bridge" }
        assertEquals(file.path, container(second).tabTitles.single().filePath)
    }

    /** Encodings: byte-order marks, UTF-8, a Korean legacy text, the list's names, and no silent '?' on save. */
    @Test
    fun charsetsAreDetectedAndEncodedStrictly() {
        fun detect(bytes: ByteArray) = CharsetDetectorUtil.detectCharsetWithConfidence(File(tmp.root, "d").apply { writeBytes(bytes) })!!
        // The leading byte-order marks decide the charset no matter what follows them.
        assertEquals(Charsets.UTF_8, detect(byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte()) + "a".toByteArray()).charset)
        assertEquals(Charsets.UTF_16LE, detect(byteArrayOf(0xFF.toByte(), 0xFE.toByte(), 0x61, 0)).charset)
        // Valid multi-byte UTF-8 is detected as UTF-8 without the low-confidence flag.
        val utf8 = detect("plain 글".toByteArray())
        assertEquals(Charsets.UTF_8, utf8.charset)
        assertFalse(utf8.isLowConfidence)
        // The Korean sentence is repeated four times, so the detector gets enough EUC-KR text.
        val korean = "대한민국의 주권은 국민에게 있고, 모든 권력은 국민으로부터 나온다. 국가는 개인이 가지는 기본적 인권을 확인하고 보장할 의무를 진다. "
        assertEquals(eucKr, detect(korean.repeat(4).toByteArray(eucKr)).charset)

        // encodingName gives the list's name for a JDK charset name.
        assertEquals("MS949", CharsetDetectorUtil.encodingName(Charset.forName("x-windows-949")))
        assertEquals(eucKr, CharsetDetectorUtil.resolveCharset(File(tmp.root, "d"), "EUC-KR"))
        assertTrue(CharsetDetectorUtil.isAutoDetect("auto"))
        // encodeStrict returns Latin-1 bytes for "é" and throws for "한" instead of writing '?'.
        assertArrayEquals("é".toByteArray(Charsets.ISO_8859_1), CharsetDetectorUtil.encodeStrict("é", Charsets.ISO_8859_1))
        assertThrows(CharacterCodingException::class.java) { CharsetDetectorUtil.encodeStrict("한", Charsets.ISO_8859_1) }
    }

    /** At most ten tabs; a file already open asks before reloading and shows its tab. */
    @Test
    fun tabLimitAndAlreadyOpenFile() {
        // There are eleven files, one more than the tab limit.
        val files = (1..11).map { File(tmp.root, "f$it.txt").apply { writeText("text $it") } }
        val controller = start(MyEditActivity.createIntent(context, files[0].path))
        waitFor("first") { editorText(controller) == "text 1" }
        // Each wait ends when the tab shows its text or an alert appears, and the 11th file brings
        // up the limit alert.
        files.drop(1).forEach { controller.get().openFileInEditor(it.path, "UTF-8"); waitFor("tab") { alertMessage() != null || editorText(controller) == it.readText() } }
        assertEquals(10, container(controller).tabTitles.size)
        assertEquals(context.getString(R.string.dialog_tab_limit_message, 10), alertMessage())
        ShadowDialog.getLatestDialog().dismiss()

        // files[2] is already open in a tab, so a prompt is expected.
        controller.get().openFileInEditor(files[2].path, "UTF-8")
        waitFor("already open") { alertMessage() == context.getString(R.string.dialog_file_already_opened_message) }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // The negative button shows the existing tab, and the tab count stays at 10.
        waitFor("its tab") { editorText(controller) == "text 3" }
        assertEquals(10, container(controller).tabTitles.size)
    }

    /** Closing a changed tab or leaving asks: No closes without saving, the last tab closed leaves a blank one, Save on leaving saves. */
    @Test
    fun closingATabOrLeavingAsksAboutUnsavedChanges() {
        val a = File(tmp.root, "a.txt").apply { writeText("aaa") }
        val b = File(tmp.root, "b.txt").apply { writeText("bbb") }
        val controller = openEditor(a)
        // a.txt is now modified.
        editor(controller).insertText("x", 1)
        controller.get().openFileInEditor(b.path, "UTF-8")
        waitFor("b") { editorText(controller) == "bbb" }

        // Closing the modified tab asks first, and the prompt names a.txt.
        closeTab(controller, 0)
        waitFor("unsaved prompt") { alertMessage()?.contains("a.txt") == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        waitFor("a closed") { container(controller).tabTitles.map { it.fileName } == listOf("b.txt") }
        assertEquals("aaa", a.readText())
        // No closes the tab without saving and removes its session.
        assertNull(FileSessionManager.getInstance(context).getSessionByOriginalPath(a.path))

        // Closing the last tab leaves one blank untitled tab.
        closeTab(controller, 0)
        waitFor("blank tab") { container(controller).tabTitles.singleOrNull()?.isUntitledDocument == true }

        controller.get().openFileInEditor(b.path, "UTF-8")
        waitFor("b again") { editorText(controller) == "bbb" }
        editor(controller).insertText("y", 1)
        // Leaving with an unsaved edit in b.txt asks first, and Save writes "ybbb".
        controller.get().onBackPressedDispatcher.onBackPressed()
        waitFor("leave prompt") { alertMessage()?.contains("b.txt") == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("saved and left") { controller.get().isFinishing }
        assertEquals("ybbb", b.readText())
        // The result intent reports that a file was changed.
        assertTrue(shadowOf(controller.get()).resultIntent.getBooleanExtra(MyEditActivity.EXTRA_IS_MODIFIED, false))
    }

    /**
     * Returns only once the editor shows exactly the file's text.
     */
    private fun openEditor(file: File): ActivityController<MyEditActivity> {
        val controller = start(MyEditActivity.createIntent(context, file.path))
        waitFor(file.name) { editorText(controller) == file.readText() }
        return controller
    }

    /**
     * setup runs create, start and resume on the activity.
     */
    private fun start(intent: Intent): ActivityController<MyEditActivity> =
        Robolectric.buildActivity(MyEditActivity::class.java, intent).setup()

    private fun container(c: ActivityController<MyEditActivity>) =
        c.get().supportFragmentManager.findFragmentById(R.id.fragment_container) as EditorContainerFragment

    /**
     * The !! throws if no tab fragment is current.
     */
    private fun current(c: ActivityController<MyEditActivity>): EditorFragment = container(c).getCurrentFragment()!!

    private fun editor(c: ActivityController<MyEditActivity>): MyCodeEditor = current(c).binding.editor

    /**
     * The text shown once the editor has laid it out: sora's LineBreakLayout measures the lines of a
     * new text on a background thread (the editor takes no typing meanwhile), and an insert before a
     * width stands for each line fails in the layout's afterInsert.
     */
    private fun editorText(c: ActivityController<MyEditActivity>): String? =
        runCatching {
            // Returns null while the tab is loading, while widths are missing, or if any step
            // throws.
            current(c).takeIf { it.loadCompleted }?.binding?.editor?.takeIf { laidOut(it) }?.text?.toString()
        }.getOrNull()

    /**
     * A layout other than LineBreakLayout counts as ready. Otherwise its private widthMaintainer
     * has to hold one entry per text line.
     */
    private fun laidOut(editor: MyCodeEditor): Boolean {
        val layout = editor.layout as? LineBreakLayout ?: return true
        val widths = LineBreakLayout::class.java.getDeclaredField("widthMaintainer").apply { isAccessible = true }
        return (widths.get(layout) as BlockIntList).size() == editor.text.lineCount
    }

    /**
     * Pairs each bound child with its name text, so only rows already on screen are seen.
     */
    private fun rows(list: RecyclerView) = (0 until list.childCount).map { i ->
        list.getChildAt(i).let { it to it.findViewById<TextView>(R.id.name).text.toString() }
    }

    private fun saveAs(c: ActivityController<MyEditActivity>, name: String, encoding: String) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // past the double-tap guard
        // a click while the previous close still runs is dropped, as on a device
        val closing = EditorContainerFragment::class.java.getDeclaredField("isClosingTab").apply { isAccessible = true }
        waitFor("previous close done") { !(closing.get(container(c)) as java.util.concurrent.atomic.AtomicBoolean).get() }
        current(c).binding.toolbar.btnSaveAs.performClick()
        waitFor("save-as dialog") { (ShadowDialog.getLatestDialog() as? FileSaveAsDialog)?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as FileSaveAsDialog
        dialog.findViewById<EditText>(R.id.etFileName).setText(name)
        // Save As spinner positions are taken as indexes into the array without its first entry.
        val values = context.resources.getStringArray(R.array.encoding_values).drop(1)
        dialog.findViewById<Spinner>(R.id.spinnerEncoding).setSelection(values.indexOf(encoding))
        // The looper is idled so the selection's listener runs before Save is clicked.
        shadowOf(Looper.getMainLooper()).idle()
        dialog.findViewById<Button>(R.id.btnSave).performClick()
    }

    private fun closeTab(c: ActivityController<MyEditActivity>, position: Int) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // past the double-tap guard
        // a click while the previous close still runs is dropped, as on a device
        val closing = EditorContainerFragment::class.java.getDeclaredField("isClosingTab").apply { isAccessible = true }
        waitFor("previous close done") { !(closing.get(container(c)) as java.util.concurrent.atomic.AtomicBoolean).get() }
        // The click goes to the close button inside the tab's custom view.
        container(c).binding.tabLayout.getTabAt(position)!!.customView!!.findViewById<ImageButton>(R.id.tab_close).performClick()
    }

    /**
     * Returns null unless the newest dialog is a showing AlertDialog.
     */
    private fun alertMessage(): String? =
        (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }
            ?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    /**
     * The condition is checked first, so a condition that is already true returns at once. After
     * 60 seconds check throws IllegalStateException naming the awaited thing. Each round idles the
     * main looper and sleeps 10 ms so other threads can go on.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}
