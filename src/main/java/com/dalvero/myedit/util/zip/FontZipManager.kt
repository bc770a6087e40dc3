/*
 * Reads the .ttf fonts out of a zip file: lists their entry names, and extracts them into a folder
 * of the app's cache (one folder per zip, emptied first) under the same relative names.
 */
package com.dalvero.myedit.util.zip

import com.dalvero.myedit.preference.PreferenceUtil
import java.io.File
import java.util.zip.ZipFile

object FontZipManager {

    fun getTtfList(zipPath: String): List<String> = ZipFile(zipPath).use { zip ->
        zip.entries().asSequence().filter { !it.isDirectory && it.name.endsWith(".ttf", ignoreCase = true) }
            .map { it.name }.toList()
    }

    fun extractTtfToTemp(zipPath: String): File {
        val dir = File(PreferenceUtil.appContext.cacheDir, "font_zip/" + File(zipPath).nameWithoutExtension)
        dir.deleteRecursively()
        ZipFile(zipPath).use { zip ->
            for (name in getTtfList(zipPath)) {
                val target = File(dir, name)
                if (!target.canonicalPath.startsWith(dir.canonicalPath + File.separator)) continue
                target.parentFile?.mkdirs()
                zip.getInputStream(zip.getEntry(name)).use { input -> target.outputStream().use { input.copyTo(it) } }
            }
        }
        return dir
    }
}
