/*
 * Hosts a multi-tab text editor screen. It reads a file path, an encoding and a read-only flag
 * from the launching intent and installs an EditorContainerFragment that owns the tabs. Menu
 * actions go either to that container or to the current EditorFragment. The read-only, word-wrap
 * and toolbar toggles are stored in Pref first and then pushed to every tab. When the screen
 * finishes it always returns RESULT_OK, with a flag saying whether any title carried a "*" during
 * the session.
 */
package com.dalvero.myedit

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.dalvero.myedit.custom.BackgroundImageView
import com.dalvero.myedit.databinding.ActivityMyeditBinding
import com.dalvero.myedit.db.history.FileOpenHistoryManager
import com.dalvero.myedit.editor.EditorContainerFragment
import com.dalvero.myedit.editor.EditorFragment
import com.dalvero.myedit.editor.EditorHostActivity
import com.dalvero.myedit.editor.showReloadDialog
import com.dalvero.myedit.editor.showSearchBar
import com.dalvero.myedit.filebrowser.FileOpenDialog
import com.dalvero.myedit.kotlin.setupWindowInsets
import com.dalvero.myedit.preference.Pref
import com.dalvero.myedit.preference.PreferenceUtil
import org.test.flashtest.util.LogUtil
import org.test.flashtest.util.Util
import java.io.File
import java.text.NumberFormat
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Implements EditorHostActivity so editor fragments can set the toolbar title, open the file
 * explorer and reach the background image view through the host.
 */
class MyEditActivity : AppCompatActivity(), EditorHostActivity {

    /**
     * Assigned in onCreate; reading backgroundImageView before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var binding: ActivityMyeditBinding
    /**
     * Set only by setCustomToolbarTitle and never cleared, so once true it stays true until
     * finish() reports it.
     */
    private var isModifiedDuringSession = false

    // Re-entry prevention flag
    private var isMenuProcessing = AtomicBoolean(false)

    // File open history management
    private val historyManager: FileOpenHistoryManager by lazy {
        // Created on first use, which is the first openFileInEditor call.
        FileOpenHistoryManager.getInstance(this)
    }

    private fun finishWithResult() {
        // Any exit through here still goes through the overridden finish(), which attaches the
        // modified flag.
        finish()
    }

    private fun getActiveEditorFragment(): EditorFragment? {
        // Null when the container is not attached yet or has no current tab; callers then return
        // without doing anything.
        return getEditorContainerFragment()?.getCurrentFragment()
    }

    // Access EditorContainerFragment for tab management
    private fun getEditorContainerFragment(): EditorContainerFragment? {
        // The safe cast gives null if the container slot is empty or holds another fragment type.
        return supportFragmentManager.findFragmentById(R.id.fragment_container) as? EditorContainerFragment
    }

    /**
     * Registered while the activity is being constructed, as the result API requires. Only
     * RESULT_OK triggers a refresh, so a cancelled settings screen leaves the tabs untouched.
     */
    private val settingsLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            // SettingsActivityから設定変更フラグを受け取った場合は確実に更新
            updateUIFromPreferences()
        }
    }

    override fun attachBaseContext(newBase: Context) {
        // Wrapping the base context before super makes resources for this screen resolve through
        // Util.wrapLanguageContext.
        super.attachBaseContext(Util.wrapLanguageContext(newBase))
    }

    /**
     * The result code is always RESULT_OK, so callers must read EXTRA_IS_MODIFIED to learn whether
     * anything changed.
     */
    override fun finish() {
        val resultIntent = Intent()
        resultIntent.putExtra(EXTRA_IS_MODIFIED, isModifiedDuringSession)
        setResult(RESULT_OK, resultIntent)
        super.finish()
    }

    companion object {
        const val EXTRA_FILE_PATH = "extra_file_path"
        const val EXTRA_ENCODING = "extra_encoding"
        const val EXTRA_READ_ONLY = "extra_read_only"
        const val EXTRA_IS_MODIFIED = "extra_is_modified"

        /**
         * With the defaults, the encoding is "auto" and the file opens editable.
         */
        fun createIntent(context: Context, filePath: String, encoding: String = "auto", readOnly: Boolean = false): Intent {
            return Intent(context, MyEditActivity::class.java).apply {
                putExtra(EXTRA_FILE_PATH, filePath)
                putExtra(EXTRA_ENCODING, encoding)
                putExtra(EXTRA_READ_ONLY, readOnly)
            }
        }
    }

    override val backgroundImageView: BackgroundImageView
        get() = binding.backgroundView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // PreferenceUtilの初期化を確実に行う
        PreferenceUtil.init(this)

        // Edge-to-edge drawing is enabled here, and the insets are then applied to the coordinator
        // layout below so content is not hidden under the system bars.
        enableEdgeToEdge()

        binding = ActivityMyeditBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)

        // Use extension function for window insets setup
        setupWindowInsets(binding.coordinatorLayout)

        // Action bar setup
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
            setDisplayShowTitleEnabled(false)
            setDisplayShowCustomEnabled(true)
        }

        // A missing path gives null; the title falls back to the untitled string and the container
        // gets null.
        val filePath = intent.getStringExtra(EXTRA_FILE_PATH)
        val encoding = intent.getStringExtra(EXTRA_ENCODING) ?: "auto"
        val isReadOnly = intent.getBooleanExtra(EXTRA_READ_ONLY, false)

        // Apply readOnly preference
        if (isReadOnly) {
            // This only turns the global mode on. A false extra leaves whatever value Pref already
            // holds.
            Pref.isReadOnlyMode = true
        }

        // 初期タイトル設定
        var title = getString(R.string.untitled)
        // For example, "/sdcard/notes/a.txt" gives the title "a.txt" and the full path as
        // subtitle.
        if (!filePath.isNullOrEmpty()) {
            val file = File(filePath)
            title = file.name
        }
        setCustomToolbarTitle(title, filePath ?: "")

        // Use EditorContainerFragment for multi-tab management
        if (savedInstanceState == null) {
            // Added only on a fresh start. After recreation the fragment manager restores the
            // existing container, so adding another would duplicate it.
            val containerFragment = EditorContainerFragment.newInstance(filePath, encoding, isReadOnly)
            supportFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, containerFragment)
                .commit()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        // The check marks mirror the stored Pref values rather than any per-tab state.
        menu.findItem(R.id.action_read_only)?.isChecked = Pref.isReadOnlyMode
        menu.findItem(R.id.action_word_wrap)?.isChecked = Pref.isWordWrapEnabled
        menu.findItem(R.id.action_show_toolbar)?.isChecked = Pref.isToolbarVisible
        return true
    }

    /**
     * オプションメニューの選択を各処理へルーティングする。
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // While a blank tab is being added, every selection is consumed by returning true, so it
        // is neither handled nor passed to super.
        if (isMenuProcessing.get()) return true

        when (item.itemId) {
            android.R.id.home -> {
                // Routing through the dispatcher lets any registered back callbacks run instead of
                // closing the screen directly.
                onBackPressedDispatcher.onBackPressed()
                return true
            }
            R.id.action_settings -> {
                val intent = Intent(this, SettingsActivity::class.java)
                settingsLauncher.launch(intent)
                return true
            }
            R.id.action_new_blank -> {
                // Set before the coroutine starts and cleared in finally, so even a failing
                // addBlankTab unlocks the menu.
                isMenuProcessing.set(true)
                lifecycleScope.launch {
                    try {
                        getEditorContainerFragment()?.addBlankTab()
                    } finally {
                        isMenuProcessing.set(false)
                    }
                }
                return true
            }
            R.id.action_new_open -> {
                showFileExplorer()
                return true
            }
            R.id.action_word_count -> {
                showWordCount()
                return true
            }
            R.id.action_goto_line -> {
                showGotoLineDialog()
                return true
            }
            R.id.action_read_only -> {
                // Each toggle follows the same order: flip Pref, update the check mark, then apply
                // the new value to all tabs.
                Pref.isReadOnlyMode = !Pref.isReadOnlyMode
                item.isChecked = Pref.isReadOnlyMode
                getEditorContainerFragment()?.applyReadOnlyModeToAll(Pref.isReadOnlyMode)
                return true
            }
            R.id.action_word_wrap -> {
                Pref.isWordWrapEnabled = !Pref.isWordWrapEnabled
                item.isChecked = Pref.isWordWrapEnabled
                getEditorContainerFragment()?.applyWordWrapToAll(Pref.isWordWrapEnabled)
                return true
            }
            R.id.action_show_toolbar -> {
                Pref.isToolbarVisible = !Pref.isToolbarVisible
                item.isChecked = Pref.isToolbarVisible
                getEditorContainerFragment()?.applyToolbarVisibilityToAll(Pref.isToolbarVisible)
                return true
            }
            R.id.action_find -> {
                getActiveEditorFragment()?.showSearchBar(true)
                return true
            }
            R.id.action_reload -> {
                getActiveEditorFragment()?.showReloadDialog()
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    private fun openFileExplorerDialog() {
        FileOpenDialog(this) { path, enc ->
            val selectedEncoding = enc.ifEmpty { Pref.defaultFileEncoding }
            if (path.isNotEmpty()) {
                openFileInEditor(path, selectedEncoding)
            }
        }.show()
    }

    private fun showGotoLineDialog() {
        val fragment = getActiveEditorFragment() ?: return

        lifecycleScope.launch {
            // The count is captured once, so the hint and the range check both use the line count
            // from when the dialog opened.
            val totalLines = withContext(Dispatchers.Default) {
                fragment.binding.editor.lineCount
            }
            val formattedTotal = NumberFormat.getNumberInstance(Locale.getDefault()).format(totalLines)

            val input = EditText(this@MyEditActivity).apply {
                inputType = InputType.TYPE_CLASS_NUMBER
                // For example, 12345 lines in an English locale gives the hint "1-12,345".
                hint = "1-$formattedTotal"
            }

            AlertDialog.Builder(this@MyEditActivity)
                .setTitle(R.string.goto_line_title)
                .setMessage(getString(R.string.goto_line_message, formattedTotal))
                .setView(input)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    val line = input.text.toString().toIntOrNull()
                    // Input is 1-based and the editor is 0-based, so entering 10 selects line
                    // index 9, column 0. Both calls are posted to run on a later UI pass, and
                    // scrolling comes before the caret is placed.
                    if (line != null && line in 1..totalLines) {
                        val editor = fragment.binding.editor
                        editor.post {
                            editor.ensurePositionVisible(line - 1, 0)
                            editor.setSelection(line - 1, 0)
                        }
                    } else {
                        // Reached for empty or non-numeric input, for 0, and for values above
                        // totalLines.
                        Toast.makeText(this@MyEditActivity, R.string.goto_line_invalid, Toast.LENGTH_SHORT).show()
                    }
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        }
    }

    private fun showWordCount() {
        val fragment = getActiveEditorFragment() ?: return
        lifecycleScope.launch {
            val counts = withContext(Dispatchers.Default) {
                val content = fragment.binding.editor.text.toString()
                // Example: "hello world\nfoo" gives 2 lines, 15 characters and 3 words. An empty
                // text still counts as 1 line, and a trailing newline adds an extra empty line.
                val lines = content.lines().size
                val chars = content.length
                // The blank check avoids counting one word for an empty or whitespace-only text.
                // Trimming stops leading whitespace from producing an empty first word.
                val words = if (content.isNotBlank()) {
                    content.trim().split(Regex("\\s+")).size
                } else {
                    0
                }
                // The order words, chars, lines must match the placeholders in word_count_message.
                Triple(words, chars, lines)
            }
            
            val formatter = NumberFormat.getNumberInstance(Locale.getDefault())
            AlertDialog.Builder(this@MyEditActivity)
                .setTitle(R.string.word_count_title)
                .setMessage(getString(
                    R.string.word_count_message,
                    formatter.format(counts.first),
                    formatter.format(counts.second),
                    formatter.format(counts.third)
                ))
                .setPositiveButton(android.R.string.ok, null)
                .show()
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // The menu is built once and reused, so the checks are re-read here to pick up Pref
        // changes made after onCreateOptionsMenu.
        menu.findItem(R.id.action_read_only)?.isChecked = Pref.isReadOnlyMode
        menu.findItem(R.id.action_word_wrap)?.isChecked = Pref.isWordWrapEnabled
        menu.findItem(R.id.action_show_toolbar)?.isChecked = Pref.isToolbarVisible
        return super.onPrepareOptionsMenu(menu)
    }

    fun openFileInEditor(filePath: String, encoding: String) {
        // Validate encoding parameter
        if (encoding.isBlank()) {
            LogUtil.e("MyEditActivity", "Encoding is blank for file: $filePath")
            return
        }

        // 履歴記録とタブ追加を一元化
        lifecycleScope.launch {
            try {
                // A failure to record history is logged only; the tab is still opened.
                historyManager.recordFileOpen(filePath)
            } catch (e: Exception) {
                LogUtil.e("MyEditActivity", "Failed to record file open history", e)
            }

            val containerFragment = getEditorContainerFragment()
            // Without a container the file is still recorded in history, but no tab appears.
            if (containerFragment != null) {
                val fileName = File(filePath).name
                containerFragment.addExistFileTab(filePath, fileName, encoding)
            }
        }
    }

    override fun setCustomToolbarTitle(title: String, subtitle: String?) {
        val actionBar = supportActionBar
        val customView = actionBar?.customView

        // An existing custom view is reused only if it contains toolbar_title. Otherwise a fresh
        // one is inflated and installed. In both cases a null or empty subtitle hides the subtitle
        // row.
        if (customView != null && customView.findViewById<TextView>(R.id.toolbar_title) != null) {
            // 既存のカスタムビューが存在する場合は更新
            val titleTextView = customView.findViewById<TextView>(R.id.toolbar_title)
            val subtitleTextView = customView.findViewById<TextView>(R.id.toolbar_subtitle)

            titleTextView.text = title
            if (!subtitle.isNullOrEmpty()) {
                subtitleTextView.visibility = View.VISIBLE
                subtitleTextView.text = subtitle
            } else {
                subtitleTextView.visibility = View.GONE
            }
        } else {
            // カスタムビューが存在しない場合は作成して設定
            val customTitleView = layoutInflater.inflate(R.layout.toolbar_title_custom, null)
            val titleTextView = customTitleView.findViewById<TextView>(R.id.toolbar_title)
            val subtitleTextView = customTitleView.findViewById<TextView>(R.id.toolbar_subtitle)

            titleTextView.text = title
            if (!subtitle.isNullOrEmpty()) {
                subtitleTextView.visibility = View.VISIBLE
                subtitleTextView.text = subtitle
            } else {
                subtitleTextView.visibility = View.GONE
            }

            supportActionBar?.customView = customTitleView
        }

        // タイトルに "*" がある場合は変更ありとみなし、完了時に返す
        if (title.contains("*")) {
            isModifiedDuringSession = true
        }

    }

    override fun showFileExplorer() {
        // Shown once only. Both OK and cancel mark the tutorial as seen, but only OK goes on to
        // open the file dialog.
        if (!Pref.hasShownFileOpenTutorial) {
            AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_warning_error)
                .setTitle(R.string.file_encoding_tutorial_title)
                .setMessage(R.string.file_encoding_tutorial)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    Pref.hasShownFileOpenTutorial = true
                    openFileExplorerDialog()
                }
                .setOnCancelListener {
                    Pref.hasShownFileOpenTutorial = true
                }
                .show()
            // Returning here keeps the file dialog from opening behind the tutorial; it is opened
            // from the OK handler instead.
            return
        }

        openFileExplorerDialog()
    }

    /**
     * 設定変更をエディタに反映
     */
    private fun updateUIFromPreferences() {
        // The container re-applies the stored settings to its tabs; nothing happens if no
        // container is attached.
        getEditorContainerFragment()?.applyPreferencesToUI()
    }
}
