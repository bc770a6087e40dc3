/*
 * Narrows the general file-open dialog to archives and font files. Only those two kinds count as
 * selectable. A click on either saves its parent folder, reports the absolute path with an empty
 * second argument and closes the dialog at once. The encoding row is hidden after the base setup
 * has run.
 */
package com.dalvero.myedit.filebrowser

import android.content.Context
import android.view.View
import com.dalvero.myedit.preference.Pref
import java.io.File

/**
 * FontPicker 用的 FileOpenDialog
 * 只可选择压缩包或字体文件，选择后直接关闭对话框
 * 不需要编码选择
 */
class FontFileOpenDialog(
    context: Context,
    private val onFileSelected: (String, String) -> Unit
) : FileOpenDialog(context, onFileSelected) {

    override fun onFileClick(file: File) {
        when {
            file.isArchiveFile -> {
                // 压缩包文件：选择后直接关闭
                file.parentFile?.let {
                    Pref.lastOpenedFolderPath = it.absolutePath
                }
                // The second argument is always empty here, since no encoding is chosen for fonts.
                onFileSelected(file.absolutePath, "")
                dismiss()
            }
            file.isFontFile -> {
                // 字体文件：选择后关闭对话框
                file.parentFile?.let {
                    Pref.lastOpenedFolderPath = it.absolutePath
                }
                onFileSelected(file.absolutePath, "")
                dismiss()
            }
        }
    }

    override fun isSelectableFile(file: File): Boolean {
        return file.isArchiveFile || file.isFontFile
    }

    /**
     * 隐藏编码选择布局（字体不需要编码）
     */
    override fun setupEncodingSpinner() {
        super.setupEncodingSpinner()
        binding.encodingSelectLayout.visibility = View.GONE
    }
}
