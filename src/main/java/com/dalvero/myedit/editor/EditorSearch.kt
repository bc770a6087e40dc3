/*
 * Find and replace in a tab's text. Typing in the search bar searches the whole text off the main
 * thread (ignoring case) and selects the first match after the caret; next and previous go round
 * the matches; replace swaps the selected match and goes on to the next, replace all swaps every
 * match as one undoable edit. Matches found for an older text (contentVersion moved on) are looked
 * for again before they are used.
 */
package com.dalvero.myedit.editor

import android.view.inputmethod.EditorInfo
import androidx.core.view.isVisible
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.lifecycleScope
import com.dalvero.myedit.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

fun EditorFragment.setupSearchBar() {
    val b = binding
    b.searchInput.doAfterTextChanged { search { selectMatch(1) } }
    b.searchInput.setOnEditorActionListener { _, actionId, _ ->
        (actionId == EditorInfo.IME_ACTION_SEARCH).also { if (it) moveToMatch(1) }
    }
    b.btnSearchNext.setOnClickListener { moveToMatch(1) }
    b.btnSearchPrev.setOnClickListener { moveToMatch(-1) }
    b.btnShowReplace.setOnClickListener { b.replaceArea.isVisible = !b.replaceArea.isVisible }
    b.btnReplace.setOnClickListener { replaceCurrentMatch() }
    b.btnReplaceAll.setOnClickListener { replaceAllMatches() }
}

private fun EditorFragment.search(then: () -> Unit = {}) {
    val query = binding.searchInput.text.toString()
    val text = binding.editor.text.toString()
    val version = contentVersion
    searchJob?.cancel()
    searchJob = viewLifecycleOwner.lifecycleScope.launch {
        val found = withContext(Dispatchers.Default) { findMatches(text, query) }
        searchResults.clear()
        searchResults.addAll(found)
        searchContentVersion = version
        currentSearchIndex = -1
        binding.editor.setHighlightTexts(if (query.isEmpty()) null else listOf(query))
        then()
    }
}

private fun findMatches(text: String, query: String): List<EditorFragment.SearchResult> {
    if (query.isEmpty()) return emptyList()
    val results = mutableListOf<EditorFragment.SearchResult>()
    text.split('\n').forEachIndexed { line, lineText ->
        var column = lineText.indexOf(query, ignoreCase = true)
        while (column >= 0) {
            results.add(EditorFragment.SearchResult(line, column, query.length))
            column = lineText.indexOf(query, column + query.length, ignoreCase = true)
        }
    }
    return results
}

private fun EditorFragment.moveToMatch(step: Int) {
    if (searchContentVersion != contentVersion) search { selectMatch(step) } else selectMatch(step)
}

/**
 * From no selected match, the first match after the caret (step 1) or the last before it (-1).
 */
private fun EditorFragment.selectMatch(step: Int) {
    val b = _binding ?: return
    if (searchResults.isEmpty()) {
        b.searchCount.setText(if (b.searchInput.text.isEmpty()) "" else getString(R.string.myedit_search_no_match))
        return
    }
    currentSearchIndex = if (currentSearchIndex < 0) {
        val caret = b.editor.cursor.left()
        val after = searchResults.indexOfFirst { it.line > caret.line || (it.line == caret.line && it.column >= caret.column) }
        when {
            step > 0 -> if (after < 0) 0 else after
            after <= 0 -> searchResults.lastIndex
            else -> after - 1
        }
    } else {
        (currentSearchIndex + step).mod(searchResults.size)
    }
    val match = searchResults[currentSearchIndex]
    b.editor.setSelectionRegion(match.line, match.column, match.line, match.column + match.length)
    b.editor.ensurePositionVisible(match.line, match.column)
    b.searchCount.text = "${currentSearchIndex + 1}/${searchResults.size}"
}

private fun EditorFragment.replaceCurrentMatch() {
    if (searchContentVersion != contentVersion || currentSearchIndex !in searchResults.indices) {
        moveToMatch(1)
        return
    }
    val match = searchResults[currentSearchIndex]
    binding.editor.text.replace(match.line, match.column, match.line, match.column + match.length,
        binding.replaceInput.text.toString())
    search { selectMatch(1) }
}

private fun EditorFragment.replaceAllMatches() {
    search {
        if (searchResults.isEmpty()) return@search
        val replacement = binding.replaceInput.text.toString()
        val text = binding.editor.text
        text.beginBatchEdit()
        searchResults.asReversed().forEach { text.replace(it.line, it.column, it.line, it.column + it.length, replacement) }
        text.endBatchEdit()
        search()
    }
}
