/*
 * Builds SpannableStrings with bold parts: one bolds the format arguments inside a formatted
 * string resource, the other bolds a prefix placed before plain text.
 */
package com.dalvero.myedit.kotlin

import android.content.Context
import android.graphics.Typeface
import android.text.Spanned
import android.text.SpannableString
import android.text.style.StyleSpan
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment

inline fun Context.getBoldString(@StringRes resId: Int, vararg formatArgs: Any?): SpannableString {
    val text = getString(resId, *formatArgs)
    val spannableString = SpannableString(text)

    for (arg in formatArgs) {
        val formattedStr = arg?.toString() ?: continue
        // Only the first occurrence is bolded, so for "Saved 3 of 3" both arguments bold the first
        // "3". Null arguments and arguments not found in the text are skipped.
        val startIndex = text.indexOf(formattedStr)
        if (startIndex == -1) continue

        spannableString.setSpan(
            StyleSpan(Typeface.BOLD),
            startIndex,
            startIndex + formattedStr.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
    }

    return spannableString
}

inline fun Fragment.getBoldString(boldText: String, normalText: String): SpannableString {
    val text = boldText + normalText

    return SpannableString(text).apply {
        setSpan(StyleSpan(Typeface.BOLD), 0, boldText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
}
