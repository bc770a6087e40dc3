/*
 * Typefaces for the editor: the built-in families, the fonts installed on the device (found by
 * app.font.list.FontScanner) and font files the user picked. The editor's font setting is a path
 * (a .ttf file, or "" for a built-in family) plus a name.
 */
package com.dalvero.myedit.util

import android.graphics.Typeface
import app.font.list.FontScanner
import java.io.File

data class SystemFont(val name: String, val path: String, val fileName: String)

data class DefaultFont(val name: String, val typeface: Typeface)

object FontUtil {

    fun getDefaultTypefaces(): List<DefaultFont> = listOf(
        DefaultFont("Monospace", Typeface.MONOSPACE),
        DefaultFont("Sans Serif", Typeface.SANS_SERIF),
        DefaultFont("Serif", Typeface.SERIF),
        DefaultFont("Bold", Typeface.DEFAULT_BOLD)
    )

    /**
     * The file at fontPath when it loads, else the built-in family named fontName, else Monospace.
     */
    fun getTypefaceFromPreference(fontPath: String, fontName: String): Typeface {
        if (fontPath.isNotEmpty()) createTypefaceFromPath(fontPath)?.let { return it }
        return getDefaultTypefaces().firstOrNull { it.name == fontName }?.typeface ?: Typeface.MONOSPACE
    }

    fun createTypefaceFromPath(path: String): Typeface? =
        if (File(path).isFile) runCatching { Typeface.createFromFile(path) }.getOrNull() else null

    @Suppress("UNCHECKED_CAST")
    fun getSystemFonts(): List<SystemFont> =
        (FontScanner.scanSystemFonts() as Map<String, String>?).orEmpty()
            .map { (name, path) -> SystemFont(name, path, File(path).name) }
            .sortedBy { it.name.lowercase() }
}
