/*
 * Caret and selection helpers of the editor toolbar.
 */
package com.dalvero.myedit.editor

import com.dalvero.myedit.custom.MyCodeEditor
import io.github.rosemoe.sora.widget.SelectionMovement

/**
 * One character left or right, as the arrow keys move the caret.
 */
fun moveCursorLeft(editor: MyCodeEditor) = editor.moveSelection(SelectionMovement.LEFT)

fun moveCursorRight(editor: MyCodeEditor) = editor.moveSelection(SelectionMovement.RIGHT)

fun getSelectedText(editor: MyCodeEditor): String {
    val cursor = editor.cursor
    return if (cursor.isSelected) editor.text.subSequence(cursor.left, cursor.right).toString() else ""
}

fun deleteSelectedText(editor: MyCodeEditor) {
    if (editor.cursor.isSelected) editor.deleteText()
}
