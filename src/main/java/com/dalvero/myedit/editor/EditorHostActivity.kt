/*
 * What the editor tabs ask of the screen that hosts them: the picture behind the editor, the
 * title bar, and the file-open dialog.
 */
package com.dalvero.myedit.editor

import com.dalvero.myedit.custom.BackgroundImageView

interface EditorHostActivity {
    val backgroundImageView: BackgroundImageView

    fun setCustomToolbarTitle(title: String, subtitle: String?)

    fun showFileExplorer()
}

/**
 * The buttons of EditorToolbar.
 */
interface EditorToolbarListener {
    fun onUndo()
    fun onRedo()
    fun onSave()
    fun onSaveAs()
    fun onCopy()
    fun onCut()
    fun onPaste()
    fun onOpen()
    fun onSearch()
    fun onMoveCursorLeft()
    fun onMoveCursorRight()
    fun onGoToEnd()
    fun onGoToStart()
    fun onGoToLineEnd()
    fun onGoToLineStart()
    fun onInsertTab()
}

/**
 * The user closed the Save As dialog without choosing a file.
 */
class SaveCancelledException : Exception()
