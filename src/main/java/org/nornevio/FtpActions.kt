/*
 * Extension functions on FtpRemoteSiteActivity that build confirmation dialogs for deleting,
 * downloading and uploading FTP entries, then hand a DeleteTask, DownloadTask or UploadTask to the
 * activity's session. Delete and download gather the adapter rows whose selected flag is true, plus an
 * optional tapped entry. They list up to about maxListedNames names in a message whose name part
 * is sized at 17dp, and they stop with a toast when nothing qualifies. Download keeps the tapped
 * entry in pendingFile so that changing the destination folder can reopen the same confirmation.
 * Upload first lets the user pick local files, then confirms uploading them into the session's
 * current remote path.
 */
package org.nornevio

import android.os.Environment
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.widget.Toast
import app.ui.dialog.DialogHelper
import callback.PairCallback
import callback.ResultCallback
import java.io.File
import org.nornevio.com.enterprisedt.net.ftp.FTPFile
import org.dalvero.zipperplus7.R
import org.test.flashtest.ImageViewerApp
import org.test.flashtest.browser.dialog.CmdBrowserDialog
import org.test.flashtest.browser.dialog.SelectFileBrowserDialog
import org.test.flashtest.util.ColorUtil
import org.test.flashtest.util.FileMgr
import org.test.flashtest.util.ScreenUtil
import org.test.flashtest.util.ToastUtil
import prefs.PrefUtil
import tasks.DeleteTask
import tasks.DownloadTask
import tasks.SelectedItem
import tasks.UploadTask

fun FtpRemoteSiteActivity.confirmDelete(fileEntry: FTPFile?) {
    // Nothing happens until the session reports ready.
    if (!session.isReady()) return
    clearSelection()
    val selectedItems = ArrayList<SelectedItem>()
    val title = getString(R.string.explorer_confirm_delete)
    val msg = getString(R.string.explorer_confirm_delete_msg) + "\n"
    val sb = SpannableStringBuilder(msg)
    // start marks where the name list begins, so the size span later covers only the names and the
    // ...more... line, not the prompt.
    val start = sb.length
    val listAdapter = adapter
    if (listAdapter != null) {
        for (i in 0 until listAdapter.count) {
            val item = listAdapter.getItem(i) as FTPFile
            if (item.selected) {
                val itemName = item.getName()
                // The . and .. entries are never queued.
                if (itemName == "." || itemName == "..") continue
                // Type 2 when isDir() is true, otherwise 4 when isFile() is true; rows matching neither are
                // skipped and not counted.
                var itemType = 0
                if (item.isDir()) itemType = 2
                else if (item.isFile()) itemType = 4
                else continue
                selectedItems.add(SelectedItem(itemName, itemType))
                // The check runs after the add, so names print while the count is at most
                // maxListedNames. With a limit of 5, rows 1 to 5 are listed, and from the sixth on
                // only the count grows, which later adds ...more....
                if (selectedItems.size <= maxListedNames) {
                    sb.append("\u00B7 $itemName").append("\n")
                }
            }
        }
    }
    if (fileEntry != null) {
        val fileEntryName = fileEntry.getName()
        // The tapped entry is matched by exact name, so an entry already in the selection is
        // neither listed nor queued twice.
        val index = selectedItems.map { it.name() }.indexOf(fileEntryName)
        if (index == -1) {
            sb.append("\u00B7 $fileEntryName").append("\n")
            // Starts at 4, becomes 2 when isDir() is true or 0 when isFile() is false. Only types above
            // zero are queued.
            var itemType = 4
            if (fileEntry.isDir()) itemType = 2
            else if (!fileEntry.isFile()) itemType = 0
            if (itemType > 0) {
                selectedItems.add(SelectedItem(fileEntryName, itemType))
            }
        }
    }
    // An empty selection shows a toast and returns without opening a dialog.
    if (selectedItems.size == 0) {
        ToastUtil.show(this@confirmDelete, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT)
        return
    }
    if (selectedItems.size > maxListedNames) {
        sb.append("...more...\n")
    }
    // The span is set only when text follows the prompt, so it never covers an empty range.
    if (sb.length > start) {
        // The pixel value is truncated to an Int for AbsoluteSizeSpan.
        val textSize = ScreenUtil.convertDpToPixel(17f)
        sb.setSpan(AbsoluteSizeSpan(textSize.toInt()), start, sb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    DialogHelper.showConfirm(this@confirmDelete, title, sb, object : ResultCallback<Any?>() {
        // Only an explicit true starts the delete. Null or false from the dialog does nothing.
        fun onConfirmed(result: Boolean?) {
            if (result == true) {
                if (adapter != null) {
                    // The callback captured selectedItems, so the names gathered before the dialog
                    // opened are deleted even if the listing has changed since.
                    session.execute(DeleteTask(selectedItems))
                }
            }
        }

        override fun run(obj: Any?) {
            onConfirmed(obj as Boolean?)
        }
    })
}

fun FtpRemoteSiteActivity.confirmDownload(fileEntry: FTPFile?) {
    if (!session.isReady()) return
    // Saved so that choosing another folder can call confirmDownload again with the same entry.
    pendingFile = fileEntry
    var destPath = PrefUtil.getString(this@confirmDownload, downloadPathPrefKey)
    // A missing or empty preference falls back to a Temp folder under external storage.
    if ((destPath == null) || (destPath!!.length == 0)) destPath = Environment.getExternalStorageDirectory().toString() + "/Temp"
    val destFile = File(destPath!!)
    if (!destFile.exists() || !destFile.isDirectory()) {
        val rc = FileMgr.createFolder(ImageViewerApp.appContext, destFile.parentFile, destFile.name)
        // A failed create only shows a toast here; download() checks the folder again and stops if
        // it is still missing.
        if (!rc) {
            ToastUtil.show(this@confirmDownload, R.string.failed_to_create_download_folder, Toast.LENGTH_SHORT)
        }
    }
    val selectedItems = ArrayList<SelectedItem>()
    val title = getString(R.string.download)
    // The destination path is formatted into the prompt so it can be found and coloured below.
    val msg = String.format(getString(R.string.ftp_download_confirm_msg) + "\n", destFile.absolutePath)
    val sb = StringBuilder(msg)
    val start = sb.length
    val listAdapter = adapter
    if (listAdapter != null) {
        for (i in 0 until listAdapter.count) {
            val item = listAdapter.getItem(i) as FTPFile
            if (item.selected) {
                val itemName = item.getName()
                if (itemName == "." || itemName == "..") continue
                // The count is checked before this row is added, so up to maxListedNames + 1 names
                // can be listed. With a limit of 5, the sixth row still prints because the list
                // held 5 at the check.
                if (selectedItems.size <= maxListedNames) {
                    sb.append("\u00B7 $itemName").append("\n")
                }
                var itemType = 0
                if (item.isDir()) itemType = 2
                else if (item.isFile()) itemType = 4
                else continue
                selectedItems.add(SelectedItem(itemName, itemType, item.size()))
            }
        }
    }
    if (fileEntry != null) {
        val fileEntryName = fileEntry.getName()
        // Here the match ignores case, so a tapped Readme.txt counts as already selected when
        // README.TXT is.
        val index = selectedItems.map { it.name() }.indexOfFirst { fileEntryName.equals(it, ignoreCase = true) }
        if (index == -1) {
            sb.append("\u00B7 $fileEntryName").append("\n")
            // Same typing as the loop: 2 when isDir() is true, 4 when isFile() is true, and otherwise not
            // queued.
            var itemType = 0
            if (fileEntry.isDir()) itemType = 2
            else if (fileEntry.isFile()) itemType = 4
            if (itemType > 0) {
                selectedItems.add(SelectedItem(fileEntryName, itemType, fileEntry.size()))
            }
        }
    }
    // An empty selection shows a toast and returns before any dialog opens.
    if (selectedItems.size == 0) {
        ToastUtil.show(this@confirmDownload, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT)
        return
    }
    if (selectedItems.size > maxListedNames) {
        sb.append("...more...\n")
    }

    // highlight the destination folder inside the message
    val end = sb.indexOf(destFile.absolutePath)
    // endPos stays 0 when the path is not found (-1) or starts the text (0), and the colour span
    // is then skipped.
    var endPos = 0
    if (end > 0) {
        endPos = end + destFile.absolutePath.length
    }
    // Built from the finished StringBuilder so that the offsets found above match the spanned
    // text.
    val ssb = SpannableStringBuilder(sb.toString())
    if (end > 0 && endPos > end) {
        ssb.setSpan(ForegroundColorSpan(ColorUtil.getAccentColor(this@confirmDownload)), end, endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    if (ssb.length > start) {
        val textSize = ScreenUtil.convertDpToPixel(17f)
        ssb.setSpan(AbsoluteSizeSpan(textSize.toInt()), start, ssb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    // OK downloads, cancel clears pendingFile, and change opens a folder picker that can reopen
    // this confirmation.
    DialogHelper.showOptionsDialog(this@confirmDownload, title, ssb,
            getString(R.string.ok) ,{
                download(destFile, selectedItems)
            },
            getString(R.string.cancel) ,{
                pendingFile = null
            }, getString(R.string.change) ,{
                selectDownloadFolder(destFile, this@confirmDownload)
            }
    )
}

private fun FtpRemoteSiteActivity.download(destFile: File, selectedItems: ArrayList<SelectedItem>) {
    // This return comes before the try, so pendingFile is cleared only when the activity is not
    // finishing.
    if (isFinishing) return
    try {
        if (adapter == null) return
        // The folder is checked again at confirm time, and this time a failed create aborts the
        // download.
        if (!destFile.exists() || !destFile.isDirectory()) {
            val rc = FileMgr.createFolder(ImageViewerApp.appContext, destFile.parentFile, destFile.name)
            if (!rc) {
                ToastUtil.show(this@download, R.string.failed_to_create_download_folder, Toast.LENGTH_SHORT)
                return
            }
        }
        session.execute(DownloadTask(selectedItems, destFile.absolutePath))
    } finally {
        // Runs on every return inside the try, including the early ones, so a later folder change
        // cannot reopen this download.
        pendingFile = null
    }
}

private fun FtpRemoteSiteActivity.selectDownloadFolder(destFile: File, activity: FtpRemoteSiteActivity) {
    // The browser starts at destFile, or at its parent or the external storage root when destFile
    // is not an existing directory.
    var destPath = destFile.absolutePath
    val df = File(destPath)
    if (!df.exists() || !df.isDirectory()) {
        val fmt = activity.getString(R.string.msg_noexist_folder)
        val msg = String.format(fmt, df)
        ToastUtil.show(activity, msg, Toast.LENGTH_SHORT)
        val parentFolder = df.parentFile
        if (parentFolder.exists() && parentFolder.isDirectory()) {
            destPath = parentFolder.absolutePath
        } else {
            destPath = Environment.getExternalStorageDirectory().absolutePath
        }
    }
    CmdBrowserDialog.showDialog(activity, activity.getString(R.string.fav_select_folder),
            destPath, 4, "",
            File("/"), false,
            object : ResultCallback<Any?>() {
                override fun run(obj: Any?) {
                    // The generic callback casts to a String array and forwards to the overload
                    // below.
                    run(obj as Array<String>?)
                }

                fun run(resultList: Array<String>?) {
                    // Only the first returned path is used. A null or empty result drops the
                    // pending entry.
                    if (resultList != null && resultList.size >= 1) {
                        val folder = File(resultList[0])
                        // A pick that is not an existing directory drops the pending entry and
                        // saves nothing.
                        if (!folder.isDirectory() || !folder.exists()) {
                            pendingFile = null
                            return
                        }
                        // The folder is saved before confirmDownload runs, so the reopened dialog
                        // reads it as the new destination.
                        PrefUtil.putString(ImageViewerApp.appContext, downloadPathPrefKey, folder.absolutePath)
                        if (pendingFile != null) {
                            confirmDownload(pendingFile)
                            return
                        }
                    } else {
                        pendingFile = null
                    }
                }
            })
}

fun FtpRemoteSiteActivity.confirmUpload() {
    if (!session.isReady()) return
    var destPath = PrefUtil.getString(this@confirmUpload, uploadPathPrefKey)
    // Falls back to the external storage root when the saved start folder is missing, empty or no
    // longer an existing directory.
    if ((destPath == null) || (destPath!!.length == 0)) {
        destPath = Environment.getExternalStorageDirectory().absolutePath
    } else {
        val df = File(destPath!!)
        if (!df.exists() || !df.isDirectory()) destPath = Environment.getExternalStorageDirectory().absolutePath
    }

    val openType = 14
    val title = getString(R.string.ftp_select_files_foruploaidg)
    SelectFileBrowserDialog.open(this@confirmUpload, title, destPath!!, openType,
            File("/"), object : PairCallback<Any?, Any?>() {
        override fun onResult(arg1: Any?, arg2: Any?) {
            // arg1 carries the chosen items and arg2 the folder path. A null items array does
            // nothing, and an empty one shows a toast.
            val items = arg1 as Array<SelectedItem>?
            if (items != null) {
                if (items.size == 0) {
                    ToastUtil.show(this@confirmUpload, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT)
                    return
                }
                val opath = arg2 as String?
                if (opath != null && opath.length > 0) {
                    PrefUtil.putString(this@confirmUpload, uploadPathPrefKey, opath)
                }
                val currPath = session.currentPath()
                // Without a current remote path, no confirmation is shown.
                if (currPath != null) {
                    val uploadTitle = getString(R.string.ftp_upload_confirm)
                    val msg = String.format(getString(R.string.ftp_upload_confirm_msg) + "\n", currPath)
                    val sb = SpannableStringBuilder(msg)
                    val start = sb.length
                    val selectedItems = ArrayList<SelectedItem>()
                    for (i in items.indices) {
                        // f is used only to show the last path segment as the display name.
                        val f = File(items[i].name())
                        // Only items reporting file or folder are queued, and folders get a
                        // localized suffix in the list.
                        if (items[i].isFile() || items[i].isFolder()) {
                            selectedItems.add(items[i])
                            if (selectedItems.size <= maxListedNames) {
                                sb.append("\u00B7 ${f.name}")
                                if (items[i].isFolder()) sb.append("(${getString(R.string.file_info_folder)})")
                                sb.append("\n")
                            }
                        }
                    }
                    if (selectedItems.size > maxListedNames) {
                        sb.append("...more...\n")
                    }
                    // Colours the first occurrence of the remote path, which the formatted prompt
                    // contains.
                    val dpos = sb.indexOf(currPath!!)
                    if (dpos >= 0) {
                        sb.setSpan(ForegroundColorSpan(ColorUtil.getAccentColor(this@confirmUpload)), dpos, dpos + currPath!!.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                    if (sb.length > start) {
                        val textSize = ScreenUtil.convertDpToPixel(17f)
                        sb.setSpan(AbsoluteSizeSpan(textSize.toInt()), start, sb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                    DialogHelper.showConfirm(this@confirmUpload, uploadTitle, sb, object : ResultCallback<Any?>() {
                        fun onConfirmed(result: Boolean?) {
                            if (result == true) {
                                // currentPath is read again when OK is pressed, so the upload
                                // targets the remote folder current at that moment.
                                session.execute(UploadTask(selectedItems, session.currentPath()))
                            }
                        }

                        override fun run(obj: Any?) {
                            onConfirmed(obj as Boolean?)
                        }
                    })
                }
            }
        }
    })
}
