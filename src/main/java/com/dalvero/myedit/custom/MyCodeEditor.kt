/*
 * The editor view of each tab: sora-editor's CodeEditor with a highlight of search texts, shown by
 * the editor's own searcher (every match of any of the texts, ignoring case).
 */
package com.dalvero.myedit.custom

import android.content.Context
import android.util.AttributeSet
import io.github.rosemoe.sora.widget.CodeEditor
import io.github.rosemoe.sora.widget.EditorSearcher
import java.util.regex.Pattern

class MyCodeEditor @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : CodeEditor(context, attrs, defStyleAttr) {

    /**
     * Null or no non-empty text removes the highlight.
     */
    fun setHighlightTexts(texts: List<String>?) {
        val patterns = texts.orEmpty().filter { it.isNotEmpty() }
        if (patterns.isEmpty()) {
            searcher.stopSearch()
        } else {
            searcher.search(
                patterns.joinToString("|") { Pattern.quote(it) },
                EditorSearcher.SearchOptions(EditorSearcher.SearchOptions.TYPE_REGULAR_EXPRESSION, true)
            )
        }
    }
}
