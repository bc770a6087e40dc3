/*
 * Sets the editor view's typeface from three sources: preference settings, an asset path, or a
 * given Typeface. Only the preference path is asynchronous. It loads on the IO dispatcher and
 * applies the result back in the view lifecycle scope. The other two run immediately and need the
 * binding to exist.
 */
package com.dalvero.myedit.editor

import android.graphics.Typeface
import androidx.lifecycle.lifecycleScope
import com.dalvero.myedit.preference.Pref
import com.dalvero.myedit.util.FontUtil
import org.test.flashtest.util.LogUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * EditorFragment 폰트 관련 확장 함수
 *
 * Font-related methods for the editor.
 */

/**
 * 폰트 관련 확장 함수들
 */

/**
 * preference의 폰트 설정으로 IO 디스패처에서 Typeface를 불러와 에디터에 적용합니다.
 * 뷰가 이미 해제되었으면(`_binding`이 null) 적용하지 않습니다.
 */
fun EditorFragment.applyFontFromPref() {
    // Using viewLifecycleOwner's scope cancels the load when the fragment's view is destroyed, not
    // when the fragment itself is destroyed.
    viewLifecycleOwner.lifecycleScope.launch {
        try {
            val typeface = withContext(Dispatchers.IO) {
                FontUtil.getTypefaceFromPreference(Pref.fontPath, Pref.fontName)
            }
            // UI 스레드에서 에디터 설정
            val b = _binding ?: return@launch
            b.editor.setTypefaceText(typeface)
        } catch (e: Exception) {
            e.printStackTrace()
            LogUtil.e("EditorFragment", "Failed to apply font. fontPath = ${Pref.fontPath} fontName = ${Pref.fontName}", e)
        }
    }
}

fun EditorFragment.setCustomFont(fontPath: String) {
    try {
        // fontPath is resolved inside the app's assets. A missing or unreadable asset throws, and
        // the current font stays unchanged.
        val customFont = Typeface.createFromAsset(requireContext().assets, fontPath)
        binding.editor.setTypefaceText(customFont)
    } catch (e: Exception) {
        e.printStackTrace()
        LogUtil.e("EditorFragment", "Failed to load font: $fontPath", e)
    }
}

/**
 * Unlike the other two functions, this also applies the typeface to the line numbers.
 */
fun EditorFragment.setEditorFont(typeface: Typeface) {
    val editor = binding.editor
    editor.setTypefaceText(typeface)
    editor.setTypefaceLineNumber(typeface)
}
