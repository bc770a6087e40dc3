/*
 * Picks the charset of a text file: a byte-order mark first, then text that decodes as UTF-8
 * (plain ASCII included), then ICU's statistical detector, whose guess counts as low-confidence
 * below 50 of 100. Names returned by encodingName are the editor's encoding_values spellings when
 * one of them names the same charset. encodeStrict refuses characters the charset cannot hold
 * instead of writing '?'.
 */
package com.dalvero.myedit.util

import android.icu.text.CharsetDetector
import com.dalvero.myedit.R
import com.dalvero.myedit.preference.PreferenceUtil
import java.io.File
import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction

object CharsetDetectorUtil {
    private const val SAMPLE_BYTES = 64 * 1024
    private const val MIN_CONFIDENCE = 50

    class Detection(val charset: Charset?, val isLowConfidence: Boolean)

    fun isAutoDetect(encoding: String): Boolean = encoding.isBlank() || encoding.equals("auto", ignoreCase = true)

    fun detectCharsetWithConfidence(file: File): Detection? {
        if (!file.isFile) return null
        val bytes = file.inputStream().use { it.readNBytes(SAMPLE_BYTES) }
        when {
            bytes.startsWith(0xEF, 0xBB, 0xBF) -> return Detection(Charsets.UTF_8, false)
            bytes.startsWith(0xFF, 0xFE) -> return Detection(Charsets.UTF_16LE, false)
            bytes.startsWith(0xFE, 0xFF) -> return Detection(Charsets.UTF_16BE, false)
            decodesAsUtf8(bytes, file.length() > bytes.size) -> return Detection(Charsets.UTF_8, false)
        }
        val match = CharsetDetector().setText(bytes).detect() ?: return Detection(null, true)
        val charset = runCatching { Charset.forName(match.name) }.getOrNull()
        return Detection(charset, match.confidence < MIN_CONFIDENCE)
    }

    fun resolveCharset(file: File, encoding: String): Charset {
        if (isAutoDetect(encoding)) return detectCharsetWithConfidence(file)?.charset ?: Charsets.UTF_8
        return runCatching { Charset.forName(encoding) }.getOrDefault(Charsets.UTF_8)
    }

    fun encodingName(charset: Charset): String {
        val values = runCatching { PreferenceUtil.appContext.resources.getStringArray(R.array.encoding_values) }
            .getOrDefault(emptyArray())
        return values.firstOrNull { !isAutoDetect(it) && runCatching { Charset.forName(it) == charset }.getOrDefault(false) }
            ?: charset.name()
    }

    @Throws(CharacterCodingException::class)
    fun encodeStrict(text: String, charset: Charset): ByteArray {
        val buffer = charset.newEncoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .encode(CharBuffer.wrap(text))
        return ByteArray(buffer.remaining()).also { buffer.get(it) }
    }

    private fun ByteArray.startsWith(vararg prefix: Int) =
        size >= prefix.size && prefix.indices.all { this[it] == prefix[it].toByte() }

    // A sample cut from a longer file may end inside a character, which is not an error.
    private fun decodesAsUtf8(bytes: ByteArray, truncated: Boolean): Boolean {
        val decoder = Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
        return !decoder.decode(ByteBuffer.wrap(bytes), CharBuffer.allocate(bytes.size), !truncated).isError
    }
}
