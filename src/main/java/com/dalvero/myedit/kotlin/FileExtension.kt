/*
 * Copies a file like Kotlin's File.copyTo, with optional character re-encoding. It first checks
 * that the source exists and deletes an existing target only when overwrite is true. For a
 * directory source it only creates the target directory. For a file source it creates the parent
 * directories and streams the content either as decoded text or as raw bytes. It returns the
 * target.
 */
package com.dalvero.myedit.kotlin

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.nio.charset.Charset
import kotlin.io.FileAlreadyExistsException
import kotlin.io.FileSystemException
import kotlin.io.NoSuchFileException
import kotlin.io.copyTo
import kotlin.io.use

fun File.copyToWithEncoding(
    target: File,
    overwrite: Boolean = false,
    encoding: Charset? = null,
    outEncoding: Charset? = null,
    bufferSize: Int = DEFAULT_BUFFER_SIZE,
): File {
    if (!this.exists()) {
        throw NoSuchFileException(
            file = this,
            reason = "The source file doesn't exist."
        )
    }

    if (target.exists()) {
        if (!overwrite)
            throw FileAlreadyExistsException(
                file = this,
                other = target,
                reason = "The destination file already exists."
            )
        else if (!target.delete())
            throw FileAlreadyExistsException(
                file = this,
                other = target,
                reason = "Tried to overwrite the destination, but failed to delete it."
            )
    }

    // Only the directory itself is created; its children are not copied.
    if (this.isDirectory) {
        if (!target.mkdirs())
            throw FileSystemException(
                file = this, other = target,
                reason = "Failed to create target directory."
            )
    } else {
        // The result is ignored; if the parents can't be created, opening the output stream fails
        // instead.
        target.parentFile?.mkdirs()

        // Text is decoded as encoding and written as outEncoding, or as encoding when outEncoding
        // is null, so UTF-16 input can become UTF-8. Without an encoding the bytes are copied
        // unchanged.
        if (encoding != null) {
            val bufferedReader = BufferedReader(InputStreamReader(FileInputStream(this), encoding), DEFAULT_BUFFER_SIZE)
            bufferedReader.use { input ->
                val streamTo = FileOutputStream(target)
                val bufferedWriter = BufferedWriter(OutputStreamWriter(streamTo, outEncoding ?: encoding), DEFAULT_BUFFER_SIZE)
                bufferedWriter.use { output ->
                    input.copyTo(output, bufferSize)
                }
            }
        } else {
            inputStream().use { input ->
                target.outputStream().use { output ->
                    input.copyTo(output, bufferSize)
                }
            }
        }
    }

    return target
}
