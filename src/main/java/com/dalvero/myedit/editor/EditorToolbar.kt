/*
 * Inflates a fixed row of editor buttons into this frame and forwards each tap to a single
 * EditorToolbarListener that the host installs. Construction finds every button in the layout and
 * wires its click handler once, so the listener can be set or swapped later without rewiring.
 * Save, Save As, Open, Search and the jump-to-start and jump-to-end buttons go through
 * setDebouncedClickListener. Undo, redo, clipboard, cursor-step and tab buttons use plain click
 * listeners. The host sets the enabled state of undo, redo, save, copy, cut and paste through
 * setters that also dim disabled buttons, while the remaining buttons stay enabled.
 */
package com.dalvero.myedit.editor

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ImageButton
import com.dalvero.myedit.R
import extensions.setDebouncedClickListener

/**
 * Toolbar personalizado para el editor.
 *
 * Características:
 * - Botones de acción principales (Guardar, Undo, Redo, Abrir)
 * - Estados dinámicos (habilitado/deshabilitado)
 * - Debouncing en botones de acción crítica
 */
class EditorToolbar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val btnUndo: ImageButton
    private val btnRedo: ImageButton
    /**
     * Save and Save As are public, so callers can reach these two buttons directly as well as
     * through the setters below.
     */
    val btnSave: ImageButton
    val btnSaveAs: ImageButton
    private val btnCopy: ImageButton
    private val btnCut: ImageButton
    private val btnPaste: ImageButton
    private val btnOpen: ImageButton
    private val btnSearch: ImageButton
    private val btnCursorLeft: ImageButton
    private val btnCursorRight: ImageButton
    private val btnGoToEnd: ImageButton
    private val btnGoToStart: ImageButton
    private val btnGoToLineEnd: ImageButton
    private val btnGoToLineStart: ImageButton
    private val btnInsertTab: ImageButton

    /**
     * This is null until setToolbarListener runs, and every handler calls it through ?. so taps
     * before then do nothing.
     */
    private var listener: EditorToolbarListener? = null

    init {
        // With attachToRoot true, inflate returns this frame itself, so the lookups below search
        // the children just added.
        val view = LayoutInflater.from(context).inflate(R.layout.editor_toolbar, this, true)

        btnUndo = view.findViewById(R.id.btn_undo)
        btnRedo = view.findViewById(R.id.btn_redo)
        btnSave = view.findViewById(R.id.btn_save)
        btnSaveAs = view.findViewById(R.id.btn_save_as)
        btnCopy = view.findViewById(R.id.btn_copy)
        btnCut = view.findViewById(R.id.btn_cut)
        btnPaste = view.findViewById(R.id.btn_paste)
        btnOpen = view.findViewById(R.id.btn_open)
        btnSearch = view.findViewById(R.id.btn_search)
        btnCursorLeft = view.findViewById(R.id.btn_cursor_left)
        btnCursorRight = view.findViewById(R.id.btn_cursor_right)
        btnGoToEnd = view.findViewById(R.id.btn_goto_end)
        btnGoToStart = view.findViewById(R.id.btn_goto_start)
        btnGoToLineEnd = view.findViewById(R.id.btn_goto_line_end)
        btnGoToLineStart = view.findViewById(R.id.btn_goto_line_start)
        btnInsertTab = view.findViewById(R.id.btn_insert_tab)

        // This must run after every button field is assigned, since it registers a handler on each
        // of them.
        setupListeners()
    }

    private fun setupListeners() {
        btnUndo.setOnClickListener { listener?.onUndo() }
        btnRedo.setOnClickListener { listener?.onRedo() }
        btnSave.setDebouncedClickListener { listener?.onSave() }
        btnSaveAs.setDebouncedClickListener { listener?.onSaveAs() }
        btnCopy.setOnClickListener { listener?.onCopy() }
        btnCut.setOnClickListener { listener?.onCut() }
        btnPaste.setOnClickListener { listener?.onPaste() }
        btnOpen.setDebouncedClickListener { listener?.onOpen() }
        btnSearch.setDebouncedClickListener { listener?.onSearch() }
        btnCursorLeft.setOnClickListener { listener?.onMoveCursorLeft() }
        btnCursorRight.setOnClickListener { listener?.onMoveCursorRight() }
        btnGoToEnd.setDebouncedClickListener { listener?.onGoToEnd() }
        btnGoToStart.setDebouncedClickListener { listener?.onGoToStart() }
        btnGoToLineEnd.setDebouncedClickListener { listener?.onGoToLineEnd() }
        btnGoToLineStart.setDebouncedClickListener { listener?.onGoToLineStart() }
        btnInsertTab.setOnClickListener { listener?.onInsertTab() }
    }

    /**
     * This replaces any earlier listener, so only one receives events at a time.
     */
    fun setToolbarListener(listener: EditorToolbarListener) {
        this.listener = listener
    }

    fun setUndoEnabled(enabled: Boolean) {
        btnUndo.isEnabled = enabled
        // A disabled button is dimmed to 30% opacity and restored to full opacity when re-enabled;
        // for example, setUndoEnabled(false) leaves undo unclickable at alpha 0.3.
        btnUndo.alpha = if (enabled) 1f else 0.3f
    }

    fun setRedoEnabled(enabled: Boolean) {
        btnRedo.isEnabled = enabled
        btnRedo.alpha = if (enabled) 1f else 0.3f
    }

    fun setSavingEnabled(enabled: Boolean) {
        btnSave.isEnabled = enabled
        btnSave.alpha = if (enabled) 1f else 0.3f
        // Save As is enabled at full opacity whatever the argument, so only Save follows the flag.
        btnSaveAs.isEnabled = true
        btnSaveAs.alpha = 1f
    }

    fun setCopyEnabled(enabled: Boolean) {
        btnCopy.isEnabled = enabled
        btnCopy.alpha = if (enabled) 1f else 0.3f
    }

    fun setCutEnabled(enabled: Boolean) {
        btnCut.isEnabled = enabled
        btnCut.alpha = if (enabled) 1f else 0.3f
    }

    fun setPasteEnabled(enabled: Boolean) {
        btnPaste.isEnabled = enabled
        btnPaste.alpha = if (enabled) 1f else 0.3f
    }
}
