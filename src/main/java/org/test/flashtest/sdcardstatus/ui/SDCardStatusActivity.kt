/*
 * Shows how storage space is used: it scans a chosen volume once in the background, then lists its
 * folders by size, count or date, and lets the user sort, enter, multi-select and delete them.
 * startScan clears the path and history stacks and runs a scanner for the current search mode.
 * When the scanner's callback sets scanFinished, it opens currentDir through a ReadFolderTask, and
 * openFolder refuses to run before that flag is set. The fileItems list is shared with
 * FileItemAdapter and sorted in place, while UiHandler delivers delayed refreshes on the main
 * thread. Edit mode is driven by clicks on editTv: enterEditMode and exitEditMode force editMode
 * to the opposite value before performClick, so the toggle lands on the wanted state.
 */
package org.test.flashtest.sdcardstatus.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.format.Formatter
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.view.ActionMode
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.ListPopupWindow
import androidx.appcompat.widget.PopupMenu
import androidx.appcompat.widget.Toolbar

import bi.SearchTask

import model.FileItem
import filebrowser.FolderCache

import fi.ScreenSetup

import callback.PairCallback
import callback.ResultCallback

import java.io.File
import java.lang.ref.WeakReference
import java.text.DecimalFormat
import java.util.Arrays
import java.util.Locale
import java.util.Stack
import java.util.Vector
import java.util.concurrent.atomic.AtomicBoolean

import settings.AppSettings
import settings.ScrollPosition

import app.ui.dialog.DialogHelper

import org.dalvero.zipperplus7.R
import org.test.flashtest.browser.dialog.CmdProgressDialog2
import org.test.flashtest.customview.CircleButton
import org.test.flashtest.customview.GalaxyMenuAppCompatActivity
import org.test.flashtest.sdcardcleaner.dialog.SearchModeSelectionDialog
import org.test.flashtest.sdcardstatus.thread.LocalFolderScanner
import org.test.flashtest.sdcardstatus.thread.MediaStoreFolderScanner
import org.test.flashtest.sdcardstatus.ui.custom.PathNavigationView
import org.test.flashtest.tutorial.QuickAction
import org.test.flashtest.util.ActivityUtil
import org.test.flashtest.util.ColorUtil
import org.test.flashtest.util.FileUtil
import org.test.flashtest.util.LogUtil
import org.test.flashtest.util.ScreenUtil
import org.test.flashtest.util.StringUtils
import org.test.flashtest.util.ThemeUtil
import org.test.flashtest.util.ToastUtil
import org.test.flashtest.util.UIControlUtil
import org.test.flashtest.util.Util
import org.test.flashtest.util.crouton.CroutonHelper
import org.test.flashtest.util.cruton.Crouton
import org.test.flashtest.util.lollipop.LollipopFileUtils

import storage.StorageUtil

import confirm.ArchiveActionDialog

import storage.AppPaths

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig

import xi.QuickActionItem
import xi.TutorialHelper

/**
 * The activity is its own click listener, and onClick dispatches on which view was tapped: the
 * sort label, storage label, edit label, delete bar or floating button.
 */
class SDCardStatusActivity : GalaxyMenuAppCompatActivity(), View.OnClickListener {

    private val TAG: String = "SDCardStatusActivity"

    private val prefOpenedMenuKey: String = "pref_opened_menu"

    /**
     * Request code matched in onActivityResult; an OK result for it reopens the folder popped from
     * pathStack as a backward move.
     */
    private val requestCode = 0x1
    /**
     * Backing list handed to FileItemAdapter in onCreate; sortFileList rewrites its contents in
     * place, so the adapter keeps seeing the same list object.
     */
    val fileItems = ArrayList<FileItem>()
    /**
     * Created in onCreate and nulled in onDestroy; it is null before setup finishes and after
     * destruction, hence the safe calls wherever it is used.
     */
    var uiHandler: UiHandler? = null
        private set
    lateinit var fileListView: ListView
    lateinit var currentDirView: PathNavigationView
    private lateinit var progressBar: ProgressBar
    var fileAdapter: FileItemAdapter? = null
        private set
    /**
     * Non-null exactly while the selection action bar is up; onSelectionChanged, the long-click
     * path, exitEditMode and onBackPressed all key off it.
     */
    protected var actionMode: ActionMode? = null

    private lateinit var sortTypeTv: TextView
    private lateinit var mountTv: TextView
    private lateinit var editTv: TextView
    private lateinit var useSizeTv: TextView
    private lateinit var freeSizeTv: TextView
    lateinit var fileCountTv: TextView

    private lateinit var editBtnLayout: ViewGroup
    private lateinit var deleteLayout: ViewGroup

    lateinit var mEmptyView: View

    /**
     * Built lazily by initSortQuickAction and nulled after every pick, so the next open rebuilds
     * it from scratch.
     */
    private var sortQuickAction: QuickAction? = null
    /**
     * Built by initStorageQuickAction with one row per volume; nulled after each pick, so sizes
     * are re-read when it is rebuilt.
     */
    private var mountQuickAction: QuickAction? = null
    /**
     * Shared by both list popups: built once from the first popup's own background, inset, then
     * reused for every later popup.
     */
    private var popupBackground: Drawable? = null
    /**
     * Zero until a popup first computes 70% of the screen width; later popups reuse the cached
     * value instead of measuring again.
     */
    private var popupWidth = 0
    /**
     * Set in onCreate; the light theme uses ListPopupWindow pickers, while the dark theme uses the
     * QuickAction pickers.
     */
    private var isLightTheme = false

    private lateinit var toolbar: Toolbar

    private var mountTutorialHelper: TutorialHelper? = null
    private var popupTutorialHelper: TutorialHelper? = null

    private lateinit var fab: CircleButton

    /**
     * Held while the status tutorial is up; a non-null value blocks building another, and
     * onBackPressed clears it.
     */
    private var statusTutorial: MaterialShowcaseSequence? = null
    private var deleteTutorial: MaterialShowcaseSequence? = null

    /**
     * Registered in onCreate only after the SD card check passes, and unregistered in
     * releaseResources.
     */
    private var mediaReceiver: MediaEventReceiver? = null


    private fun __loadAd() {
    }

    /**
     * Stack of opened folders. startScan clears it, onBackPressed pops two entries to go up a
     * level, and updateSizeLabels treats size 1 as being at the scan root.
     */
    val pathStack = Stack<FileItem>()
    /**
     * Mount roots from StorageUtil, filled once in onCreate; entry i appears as row i+1 in both
     * storage pickers, after the internal storage row.
     */
    val externalStorages = Vector<File>()
    private var ascLabel: String? = null
    private var descLabel: String? = null
    /**
     * Flipped only by onClick for editTv; callers set the opposite value first and then
     * performClick, so the flip lands on the state they want.
     */
    private var editMode = false
    /**
     * Together with lastBackPressTime, this implements press-back-twice-to-close; storage picks
     * and taps on rows clear it, and so does a key-up from any key other than back.
     */
    var backPressed = false
    private var lastBackPressTime: Long = 0
    /**
     * One of SORT_SIZE to SORT_DATE, loaded from AppSettings in onCreate and written back on every
     * sort choice.
     */
    private var sortType: Int = 0
    private var sortAscending = false
    var pendingSelection = 0
    /**
     * First visible row recorded by saveListScroll; resetScrollState sets it to -1 and scrollTop
     * to 0.
     */
    var scrollPosition = 0
    /**
     * Pixel offset of the first visible row's top edge, which is zero or negative when that row is
     * partly scrolled off.
     */
    var scrollTop = 0

    /**
     * At most one folder read runs at a time, because openFolder stops the previous task before
     * starting a new one.
     */
    private var readTask: ReadFolderTask? = null

    /**
     * -1 means unknown; updateSizeLabels leaves a label unchanged while its value is negative.
     */
    var totalSize: Long = -1
    var usedSize: Long = -1
    var freeSize: Long = -1
    /**
     * Grouping pattern for file counts; for example, 1234567 formats as 1,234,567 with a comma
     * grouping separator.
     */
    private val sizeFormat = DecimalFormat("#,##0")

    /**
     * Gates storage switching, edit toggles, selection and list refreshes; while it is false those
     * actions do nothing.
     */
    val isReady = AtomicBoolean(false)

    /**
     * Scroll positions pushed by pushScrollState; startScan and releaseResources clear it.
     */
    val historyStack = Stack<ScrollPosition>()

    /**
     * False from startScan until the scanner's completion callback runs. openFolder returns
     * without opening anything while it is false, and the storage pickers allow rescanning the
     * same volume only in that state.
     */
    private var scanFinished = AtomicBoolean(false)

    /**
     * Replaced by the choice made in the dialog shown from onCreate; only FAST and DEEP start a
     * scanner in startScan.
     */
    private var searchMode = SearchModeSelectionDialog.SearchMode.FAST

    /**
     * The running scanner; startScan stops the previous one before replacing it, and
     * releaseResources stops it on destroy.
     */
    private var folderScanner: SearchTask? = null

    /**
     * Root of the current scan, defaulting to primary external storage; only the storage pickers
     * and the start-path extra in onCreate change it.
     */
    var currentPath: String = Environment.getExternalStorageDirectory().absolutePath
        private set
    /**
     * Rebuilt from currentPath by startScan and opened when the scan completes.
     */
    var currentDir: FileItem = FileItem(File(currentPath))


    /**
     * Light-theme storage picker: builds one row per volume, internal storage first, in a modal
     * ListPopupWindow anchored to the storage label.
     */
    private fun showStorageMenu(anchor: View) {
        val theme = if (isLightTheme) 2 else 0

        val items = ArrayList<SDCardListPopupAdapter.Item>()
        val percentFormat = DecimalFormat("##0.00")

        // Index -1 stands for internal storage, so the loop yields 1 + externalStorages.size rows.
        for (i in -1 until externalStorages.size) {
            val icon: Int
            val text: String
            val file: File

            val total: Long
            val free: Long
            var greenSize = -1.0

            if (i == -1) {
                icon = DialogHelper.internalStorageIcon(theme)
                file = Environment.getExternalStorageDirectory()
                text = getString(R.string.sdopt_internal_sd_card)
                total = StorageUtil.getPrimaryTotalSize()
                free = StorageUtil.getPrimaryAvailableSize()
                // Used percentage; for example, a total of 64 GB with 16 GB free gives 48 / 64 *
                // 100 = 75.0. It stays -1 when either size is unknown.
                if (total != -1L && free != -1L) {
                    val used = total - free
                    greenSize = used.toDouble() / total * 100
                }
            } else {
                icon = DialogHelper.externalStorageIcon(theme)
                file = externalStorages[i]
                text = getString(R.string.sdopt_external_sd_card)
                total = StorageUtil.getTotalSpace(file)
                free = StorageUtil.getFreeSpace(file)
                if (total != -1L && free != -1L) {
                    val used = total - free
                    greenSize = used.toDouble() / total * 100
                }
            }

            var strSize = text
            // The size line is added only when the total is known; trimIndent reduces the raw
            // string to a line break followed by the formatted total.
            if (-1L != total && total >= 0) {
                val html1Size = Formatter.formatFileSize(this, total)
                strSize += """
                        
                        $html1Size
                        """.trimIndent()

                // Appends the used percentage with two decimals through the ##0.00 pattern, so
                // 75.0 shows as 75.00; it is skipped while greenSize is still -1.
                if (greenSize >= 0) {
                    val htmlTotSizeText = ", " + getString(R.string.used) + ":" + percentFormat.format(greenSize) + "%"
                    strSize += htmlTotSizeText
                }
            }

            items.add(SDCardListPopupAdapter.Item(strSize, file.absolutePath, icon))
        }

        val listAdapter = SDCardListPopupAdapter(this, R.layout.sdcardstatus_sdcard_popup, items)
        // Width falls back to 70% of the screen, for example 756 px on a 1080 px wide screen, and
        // is cached in popupWidth further down.
        var width = popupWidth
        if (width == 0) {
            width = (ScreenUtil.getScreenWidth(this) * 0.7).toInt()
        }
        val popup = ListPopupWindow(this)
        popup.setAdapter(listAdapter)
        popup.width = ViewGroup.LayoutParams.WRAP_CONTENT
        popup.height = ViewGroup.LayoutParams.WRAP_CONTENT
        popup.anchorView = anchor
        popup.isModal = true

        try {
            // Only a GradientDrawable background is replaced. The inset keeps 10 dp on the left,
            // right and bottom and none on top, and any failure is logged while the default
            // background stays.
            if (popup.background is GradientDrawable) {
                if (popupBackground == null) {
                    popupBackground = UIControlUtil.getPopupBackgroundDrawable(this, popup.background)

                    val horizInset = ScreenUtil.convertDpToPixel(10f).toInt()
                    val vertInset = ScreenUtil.convertDpToPixel(10f).toInt()
                    popupBackground = InsetDrawable(popupBackground, horizInset, 0, horizInset, vertInset)
                }
                if (popupBackground != null) {
                    popup.setBackgroundDrawable(popupBackground)
                }
            }
        } catch (e: Exception) {
            LogUtil.e(e)
        }


        if (width > 0) {
            popupWidth = width
            popup.setContentWidth(width)
        }

        popup.setOnItemClickListener { parent, view, position, id ->
            if (position in items.indices) {
                val item = items[position]
                val path = item.path
                // Switching needs a path and isReady; the target must still be an existing
                // directory. Picking the volume already scanned does nothing unless its scan has
                // not yet finished.
                if (StringUtils.isNotNull(path) && isReady.get()) {
                    val selectedFolder = File(path)
                    if (selectedFolder.exists() && selectedFolder.isDirectory) {
                        if (selectedFolder.absolutePath != currentPath || !scanFinished.get()) {
                            try {
                                val isInternal = FileUtil.isEqualsFolder(Environment.getExternalStorageDirectory(), selectedFolder)
                                Crouton.cancelAllCroutons()

                                val msg: String = if (isInternal) {
                                    getString(R.string.sdcard_status_it_is_internal_storage)
                                } else {
                                    getString(R.string.sdcard_status_it_is_external_sdcard)
                                }
                                CroutonHelper.show(this@SDCardStatusActivity, msg)
                            } catch (e: Exception) {
                                LogUtil.e(e)
                            }

                            // Scrolls to the top half a second after the switch, and skips this if
                            // the activity is finishing by then.
                            fileListView.postDelayed({
                                if (!isFinishing) {
                                    fileListView.setSelectionFromTop(0, 0)
                                }
                            }, 500)

                            // currentPath must change before startScan, which rebuilds currentDir
                            // from it.
                            currentPath = selectedFolder.absolutePath
                            startScan()
                        }
                    }
                }
            }
            // The popup closes after any pick, valid or not.
            popup.dismiss()
        }

        popup.show()
    }


    /**
     * Dark-theme storage picker, built once and reused until a pick nulls it. It shows the same
     * volume rows as showStorageMenu, as QuickActionItems tagged with their paths.
     */
    private fun initStorageQuickAction() {
        val percentFormat = DecimalFormat("##0.00")
        if (mountQuickAction == null) {
            mountQuickAction = QuickAction(this, 1)
            mountQuickAction?.setOnActionItemClickListener(QuickAction.ItemSelectListener { source, pos, actionId ->
                backPressed = false
                // The tag set in the loop below carries the volume's absolute path.
                val path = source.getActionItem(pos).tag
                if (StringUtils.isNotNull(path) && isReady.get()) {
                    val selectedFolder = File(path)
                    if (selectedFolder.exists() && selectedFolder.isDirectory) {
                        // If that volume is already scanned, the picker simply closes without
                        // rescanning.
                        if (selectedFolder.absolutePath == currentPath && scanFinished.get()) {
                            mountQuickAction?.dismiss()
                            mountQuickAction = null
                            return@ItemSelectListener
                        }

                        try {
                            val isInternal = FileUtil.isEqualsFolder(Environment.getExternalStorageDirectory(), selectedFolder)
                            Crouton.cancelAllCroutons()

                            val msg: String = if (isInternal) {
                                getString(R.string.sdcard_status_it_is_internal_storage)
                            } else {
                                getString(R.string.sdcard_status_it_is_external_sdcard)
                            }
                            CroutonHelper.show(this@SDCardStatusActivity, msg)
                        } catch (e: Exception) {
                            LogUtil.e(e)
                        }

                        fileListView.postDelayed({
                            if (!isFinishing) {
                                fileListView.setSelectionFromTop(0, 0)
                            }
                        }, 500)

                        // Marks only the picked row as selected, so the checkmark follows the
                        // active volume.
                        try {
                            mountQuickAction?.apply {
                                val count = actionItemCount
                                for (i in 0 until count) {
                                    if (i == pos) {
                                        setSelected(i, true)
                                    } else {
                                        setSelected(i, false)
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            LogUtil.e(e)
                        }

                        currentPath = selectedFolder.absolutePath
                        startScan()
                    }
                }
                mountQuickAction?.dismiss()
                mountQuickAction = null
            })

            // Item ids run from -1 for internal storage upward, matching the loop index.
            for (i in -1 until externalStorages.size) {
                val text: String
                val file: File

                val total: Long
                val free: Long
                var greenSize = -1.0

                if (i == -1) {
                    file = Environment.getExternalStorageDirectory()
                    text = getString(R.string.sdopt_internal_sd_card)
                    total = StorageUtil.getPrimaryTotalSize()
                    free = StorageUtil.getPrimaryAvailableSize()
                    if (total != -1L && free != -1L) {
                        val used = total - free
                        greenSize = used.toDouble() / total * 100
                    }
                } else {
                    file = externalStorages[i]
                    text = getString(R.string.sdopt_external_sd_card)
                    total = StorageUtil.getTotalSpace(file)
                    free = StorageUtil.getFreeSpace(file)
                    if (total != -1L && free != -1L) {
                        val used = total - free
                        greenSize = used.toDouble() / total * 100
                    }
                }

                var strSize = text
                if (-1L != total && total >= 0) {
                    val html1Size = Formatter.formatFileSize(this, total)
                    strSize += """
                        
                        $html1Size
                        """.trimIndent()

                    if (greenSize >= 0) {
                        val htmlTotSizeText = ", " + getString(R.string.used) + ":" + percentFormat.format(greenSize) + "%"
                        strSize += htmlTotSizeText
                    }
                }

                val qai = QuickActionItem(i, strSize, resources.getDrawable(R.drawable.defapp_setting_icon_check))
                qai.setChecked(true)
                qai.setTag(file.absolutePath)
                mountQuickAction?.addActionItem(qai)

                // New external rows start unselected, leaving internal storage as the marked row
                // by default; onCreate moves the mark to row 1 when the activity starts on
                // external storage.
                if (i != -1) {
                    mountQuickAction?.apply {
                        setSelected(actionItemCount - 1, false)
                    }
                }
            }
        }
    }

    /**
     * Row tap: the parent row goes up a level, edit mode toggles the row's selection, and a
     * directory opens; plain files do nothing outside edit mode.
     */
    private fun onFileItemClick(position: Int) {
        backPressed = false
        val fileItem = fileItems.getOrNull(position)

        if (fileItem != null) {
            if (".." == fileItem.name) {
                // Go to parent
                if (pathStack.size > 1) {
                    // Runs only with more than one level on pathStack, so the parent row at the
                    // scan root does nothing. Going up through onBackPressed applies the same
                    // tutorial and edit-mode handling as the back key.
                    onBackPressed()
                }
            } else {
                if (editMode) {
                    // symbolicLink serves as the per-row checked flag here; deleteSelectedFiles
                    // collects the rows that have it set.
                    fileItem.symbolicLink = !fileItem.symbolicLink
                    fileAdapter?.refresh(true)
                    fileAdapter?.notifyDataSetChanged()
                    updateActionModeTitle(fileAdapter?.checkedCount ?: 0)
                } else {
                    if (fileItem.file.isDirectory) {
                        // Read-only directories are not entered; instead the storage picker opens
                        // 400 ms later and a toast explains why.
                        if (fileItem.isReadOnly) {
                            fileListView.postDelayed({ clickMountTv() }, 400)
                            ToastUtil.show(this@SDCardStatusActivity, getString(R.string.msg_this_is_a_mounted_folder), Toast.LENGTH_SHORT)
                            return
                        } else {
                            openFolder(fileItem, false)
                        }
                    }
                }
            }
        }
    }

    private fun clickMountTv() {
        mountTv.performClick()
    }

    /**
     * Items get ids 1 to 4, which the listener maps onto SORT_SIZE to SORT_DATE; each item is
     * checked when added.
     */
    private fun initSortQuickAction() {
        if (sortQuickAction == null) {
            sortQuickAction = QuickAction(this, 1)
            sortQuickAction?.setOnActionItemClickListener(QuickAction.ItemSelectListener { source, pos, actionId ->
                val action = source.getActionItem(pos)

                val current = sortType
                when (actionId) {
                    1 -> sortType = SORT_SIZE
                    2 -> sortType = SORT_COUNT
                    3 -> sortType = SORT_NAME
                    4 -> sortType = SORT_DATE
                }

                // Picking the active key again flips the direction, while a new key keeps the old
                // direction. For example, from size descending, picking size gives size ascending,
                // and picking name next gives name ascending.
                if (current == sortType) {
                    sortAscending = !sortAscending
                }

                // Both values are saved so the next launch restores them in onCreate.
                AppSettings.getInstance().sortType = sortType
                AppSettings.getInstance().sortAscending = sortAscending

                refreshList()

                // Nulled so initSortQuickAction rebuilds it on the next open.
                sortQuickAction?.dismiss()
                sortQuickAction = null
            })

            for (i in 0 until 4) {
                var str = ""
                when (i + 1) {
                    1 -> str = getString(R.string.sort_by_size)
                    2 -> str = getString(R.string.sort_by_count)
                    3 -> str = getString(R.string.sort_by_name)
                    4 -> str = getString(R.string.sort_by_date)
                }

                val qai = QuickActionItem(i + 1, str)
                qai.setChecked(true)
                sortQuickAction?.addActionItem(qai)
            }
        }
    }

    /**
     * Adapter callback: the first checked row brings up edit mode and unchecking the last row
     * leaves it. The argument is not used; the adapter's checked count decides.
     */
    private fun onSelectionChanged(checked: Boolean) {
        if (isFinishing) {
            return
        }
        val count = fileAdapter?.checkedCount ?: 0
        if (count > 0) {
            if (actionMode == null) {
                enterEditMode()
            }
        } else {
            if (actionMode != null) {
                exitEditMode(true)
            }
        }
        updateActionModeTitle(count)
    }


    /**
     * Light-theme sort picker: positions 0 to 3 map to the same keys as quick-action ids 1 to 4,
     * and it shares popupWidth and popupBackground with showStorageMenu.
     */
    private fun showSortPopup(anchor: View) {
        val strings = ArrayList<String>()
        for (i in 0 until 4) {
            var str = ""
            when (i + 1) {
                1 -> str = getString(R.string.sort_by_size)
                2 -> str = getString(R.string.sort_by_count)
                3 -> str = getString(R.string.sort_by_name)
                4 -> str = getString(R.string.sort_by_date)
            }
            strings.add(str)
        }
        val listAdapter = ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, strings)
        var width = popupWidth
        if (width == 0) {
            width = (ScreenUtil.getScreenWidth(this) * 0.7).toInt()
        }
        val popup = ListPopupWindow(this)
        popup.setAdapter(listAdapter)
        popup.width = ViewGroup.LayoutParams.WRAP_CONTENT
        popup.height = ViewGroup.LayoutParams.WRAP_CONTENT
        popup.anchorView = anchor
        popup.isModal = true

        try {
            if (popup.background is GradientDrawable) {
                if (popupBackground == null) {
                    popupBackground = UIControlUtil.getPopupBackgroundDrawable(this, popup.background)

                    val horizInset = ScreenUtil.convertDpToPixel(10f).toInt()
                    val vertInset = ScreenUtil.convertDpToPixel(10f).toInt()
                    popupBackground = InsetDrawable(popupBackground, horizInset, 0, horizInset, vertInset)
                }
                if (popupBackground != null) {
                    popup.setBackgroundDrawable(popupBackground)
                }
            }
        } catch (e: Exception) {
            LogUtil.e(e)
        }


        if (width > 0) {
            popupWidth = width
            popup.setContentWidth(width)
        }

        popup.setOnItemClickListener { parent, view, position, id ->
            val current = sortType
            when (position + 1) {
                1 -> sortType = SORT_SIZE
                2 -> sortType = SORT_COUNT
                3 -> sortType = SORT_NAME
                4 -> sortType = SORT_DATE
            }

            if (current == sortType) {
                sortAscending = !sortAscending
            }

            AppSettings.getInstance().sortType = sortType
            AppSettings.getInstance().sortAscending = sortAscending

            refreshList()

            // The quick action built in onCreate is also dismissed and dropped, so both pickers
            // stay in step.
            sortQuickAction?.dismiss()
            sortQuickAction = null

            popup.dismiss()
        }

        popup.show()
    }


    /**
     * Shows the TutorialHelper built with 10 over the whole window when supported and not already
     * showing. Returns true only when it was shown; onDismiss runs after it closes unless the
     * activity is finishing.
     */
    private fun showCompatTutorial(onDismiss: Runnable?): Boolean {
        val anchor = window.decorView.rootView
        if (anchor != null && TutorialHelper.isSupported(this@SDCardStatusActivity, 10)) {
            if (popupTutorialHelper == null) {
                popupTutorialHelper = TutorialHelper(this@SDCardStatusActivity, 10)
                // The helper drops itself on dismiss, so a later call builds a fresh one.
                popupTutorialHelper?.setOnDismissListener {
                    popupTutorialHelper?.dismiss()
                    popupTutorialHelper = null

                    if (!isFinishing && onDismiss != null) {
                        onDismiss.run()
                    }
                }
            }
            if (popupTutorialHelper != null && !popupTutorialHelper!!.isShowing()) {
                popupTutorialHelper?.show(anchor)
                return true
            }
        }
        return false
    }

    /**
     * Stops background work, unregisters the receiver and closes the pickers; onDestroy calls it.
     */
    private fun releaseResources() {
        try {
            FolderCache.clear()
            externalStorages.clear()
            historyStack.clear()

            folderScanner?.stopTask()
            folderScanner = null

            readTask?.stopTask()
            readTask = null


            // The null check covers the early finish in onCreate, which returns before the
            // receiver is registered.
            if (mediaReceiver != null) {
                unregisterReceiver(mediaReceiver)
                mediaReceiver = null
            }

            sortQuickAction?.dismiss()
            sortQuickAction = null

            mountQuickAction?.dismiss()
            mountQuickAction = null
        } catch (e: Throwable) {
            LogUtil.e(e)
        }
    }

    /**
     * Shows the sum of both counts; for example, 1200 and 34 give "Files: 1,234 │".
     */
    private fun updateFileCountText(fileCount: Int, itemCount: Int) {
        fileCountTv.text = "Files: " + sizeFormat.format((fileCount + itemCount).toLong()) + " │"
    }

    /**
     * Sorts fileItems and redraws, but only on the main thread and only when ready; from any other
     * thread the call does nothing. sendRefreshMessage adds a full invalidate one second later.
     */
    private fun refreshList() {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            //메인 스레드 일 경우
            if (isReady.get()) {
                uiHandler?.removeMessages(MSG_REFRESH_LIST_VIEW)
                try {
                    sortFileList(fileItems)
                } catch (e: Exception) {
                    LogUtil.e(e)
                }

                fileAdapter?.notifyDataSetChanged()
                sendRefreshMessage()
            }
        }
    }

    /**
     * Leaves edit mode, then rescans from currentPath, so the list returns to the scan root rather
     * than staying in the shown subfolder.
     */
    private fun refreshCurrentFolder() {
        exitEditMode(true)
        startScan()
    }

    /**
     * Records the first visible row and its top offset; with no rows on screen the offset is 0.
     */
    private fun saveListScroll() {
        scrollPosition = fileListView.firstVisiblePosition
        val v = fileListView.getChildAt(0)
        scrollTop = if (v == null) 0 else v.top
    }

    fun resetScrollState() {
        scrollPosition = -1
        scrollTop = 0
    }

    /**
     * Reads the live list position rather than the saved scrollPosition and scrollTop fields.
     */
    fun pushScrollState() {
        val index = fileListView.firstVisiblePosition
        val v = fileListView.getChildAt(0)
        val top = if (v == null) 0 else v.top

        historyStack.push(ScrollPosition(index, top))
    }

    /**
     * Does nothing until the scan finishes; otherwise it leaves edit mode, stops any running read
     * and starts a ReadFolderTask. backward is true on the up-level paths in this class.
     */
    fun openFolder(newDir: FileItem, backward: Boolean) {
        if (!scanFinished.get()) {
            return
        }
        exitEditMode(true)

        readTask?.stopTask()
        readTask = ReadFolderTask(this, newDir, backward)
        readTask?.startTask(null)
    }

    /**
     * Floating-button menu mirroring the options menu: it inflates the same resource, runs
     * onPrepareOptionsMenu on it and forwards picks to onOptionsItemSelected. With the dark theme
     * on Android 7 it wraps the context in a dark popup style.
     */
    private fun showFabMenu(anchor: View) {
        var popupMenu: PopupMenu
        if (!isLightTheme && LollipopFileUtils.isAndroid7()) {
            val ctw = ContextThemeWrapper(this, R.style.AC_Dark_PopupMenu)
            popupMenu = PopupMenu(ctw, anchor)
        } else {
            popupMenu = PopupMenu(this, anchor)
        }

        popupMenu.setOnMenuItemClickListener { item ->
            onOptionsItemSelected(item)
            true
        }

        popupMenu.inflate(R.menu.sdcardstatus_menu)
        val menu = popupMenu.menu
        onPrepareOptionsMenu(menu)
        popupMenu.show()
    }

    /**
     * Builds a one-step tutorial on deleteLayout. It returns early when showcases are unsupported,
     * when either static check on MaterialShowcaseSequence returns true, or when a delete tutorial is already held.
     */
    private fun showDeleteTutorial() {
        if (!Util.isSupportShowCase()) {
            return
        }
        if (MaterialShowcaseSequence.hasFired(this, "SHOWCASE_SDCARD_STATUS_DELETE")) {
            return
        }
        if (deleteTutorial != null) {
            return
        }

        if (MaterialShowcaseSequence.hasFiredInFile(this, AppPaths.dataDir, ".sdcardStatusDelTutorial", "SHOWCASE_SDCARD_STATUS_DELETE")) {
            return
        }

        val configItemSearch = ShowcaseConfig()
        configItemSearch.setDelay(300)
        configItemSearch.setMaskColor(ColorUtil.getAccentColor(this))

        deleteTutorial = MaterialShowcaseSequence(this, "SHOWCASE_SDCARD_STATUS_DELETE")
        deleteTutorial?.setConfig(configItemSearch)
        deleteTutorial?.addSequenceItem(deleteLayout, "", String.format("\"%s\"\n%s", getString(com.dalvero.myedit.R.string.delete), getString(R.string.tooltip_delete_explain)),
                getString(R.string.ok),
                getString(R.string.stop).uppercase(Locale.getDefault()), true)
        deleteTutorial?.start()
    }

    /**
     * Same guards as showDeleteTutorial, then queues three steps in order: the storage label, the
     * edit label, the sort label.
     */
    private fun showStatusTutorial() {
        if (!Util.isSupportShowCase()) {
            return
        }
        if (MaterialShowcaseSequence.hasFired(this, "SHOWCASE_SDCARD_STATUS")) {
            return
        }
        if (statusTutorial != null) {
            return
        }

        if (MaterialShowcaseSequence.hasFiredInFile(this, AppPaths.dataDir, ".sdcardStatusTutorial", "SHOWCASE_SDCARD_STATUS")) {
            return
        }

        val configItemSearch = ShowcaseConfig()
        configItemSearch.setDelay(300)
        configItemSearch.setMaskColor(ColorUtil.getAccentColor(this))

        statusTutorial = MaterialShowcaseSequence(this, "SHOWCASE_SDCARD_STATUS")
        statusTutorial?.setConfig(configItemSearch)

        statusTutorial?.addSequenceItem(mountTv, "", String.format("\"%s\"\n%s", getString(R.string.storage_list), getString(R.string.storage_list_explain)), getString(R.string.ok), getString(R.string.stop).uppercase(Locale.getDefault()), true)

        statusTutorial?.addSequenceItem(editTv, "", String.format("\"%s\"\n%s", getString(R.string.edit), getString(R.string.sdcard_status_edit_explain)), getString(R.string.ok), getString(R.string.stop).uppercase(Locale.getDefault()), true)

        statusTutorial?.addSequenceItem(sortTypeTv, "", String.format("\"%s\"\n%s", getString(R.string.sort_type), getString(R.string.tooltip_sort_explain)), getString(R.string.ok), getString(R.string.stop).uppercase(Locale.getDefault()), true)

        statusTutorial?.start()
    }

    /**
     * An OK result for requestCode reopens the folder on top of pathStack as a backward move;
     * other results are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == this.requestCode) {
            if (resultCode == RESULT_OK) {
                if (!pathStack.isEmpty()) {
                    val item = pathStack.pop()
                    openFolder(item, true)
                }
            }
        }
    }

    /**
     * Back is handled in this order: an open tutorial, then edit mode, then going up a level, and
     * only at the root the press-twice-to-close rule.
     */
    override fun onBackPressed() {
        // While statusTutorial is held and its isFinished() check is false, back clears the tutorial and
        // does nothing else.
        if (statusTutorial != null && !statusTutorial!!.isFinished()) {
            statusTutorial?.dismiss()
            statusTutorial = null
            return
        }
        if (deleteTutorial != null && !deleteTutorial!!.isFinished()) {
            deleteTutorial?.dismiss()
            deleteTutorial = null
            return
        }

        if (exitEditMode(true)) {
            return
        }

        // The top entry is dropped and the one beneath it is reopened with backward set.
        if (pathStack.size > 1) {
            pathStack.pop()
            val newDir = pathStack.pop()
            openFolder(newDir, true)
        } else {
            // Closes only when the second press comes within 2000 ms. A press at t=0 arms the rule
            // and a press at 1500 closes; a press at 2500 instead re-arms it with a new timestamp
            // and shows the toast again.
            if (backPressed && lastBackPressTime + 2000 > System.currentTimeMillis()) {
                try {
                    // If the superclass back handling throws, finish is called directly instead.
                    super.onBackPressed()
                } catch (e: Exception) {
                    LogUtil.e(e)
                    finish()
                }
            } else {
                backPressed = false
            }

            if (!backPressed) {
                backPressed = true
                ToastUtil.show(this@SDCardStatusActivity, R.string.msg_pressed_backkey_close_wnd, Toast.LENGTH_SHORT)
                lastBackPressTime = System.currentTimeMillis()
            }
        }
    }

    /**
     * Every branch runs inside one try block, so a failure is logged rather than thrown; nothing
     * happens once the activity is finishing.
     */
    override fun onClick(v: View) {
        if (isFinishing) {
            return
        }

        try {
            if (v == sortTypeTv) {
                if (isLightTheme) {
                    showSortPopup(v)
                } else {
                    initSortQuickAction()
                    sortQuickAction?.show(v)
                }

            } else if (v == mountTv) {
                // Storage switching waits for isReady; the theme picks a popup or a quick action.
                if (isReady.get()) {
                    if (isLightTheme) {
                        showStorageMenu(v)
                    } else {
                        initStorageQuickAction()
                        mountQuickAction?.show(v)
                    }
                }
            } else if (v == editTv) {
                if (isReady.get()) {
                    // Flips on each call. Turning on shows the delete bar and starts an action
                    // mode whose destroy callback clears the selection and clicks again to turn
                    // edit mode off.
                    editMode = !editMode
                    if (editMode) {
                        editBtnLayout.visibility = View.VISIBLE

                        showDeleteTutorial()
                        if (actionMode == null) {
                            actionMode = startSupportActionMode(object : ActionMode.Callback {

                                override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
                                    return true
                                }

                                override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
                                    return false
                                }


                                override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
                                    return false
                                }

                                // Runs when the action bar closes; forcing editMode to true before
                                // performClick makes the toggle land on off.
                                override fun onDestroyActionMode(mode: ActionMode) {
                                    actionMode = null
                                    fileAdapter?.clearSelection()
                                    if (isReady.get()) {
                                        editMode = true
                                        editTv.performClick()
                                    }
                                }
                            })
                        }

                        fileAdapter?.apply {
                            updateActionModeTitle(checkedCount)
                        }
                    } else {
                        editBtnLayout.visibility = View.GONE

                        // Turning off clears every row's checked flag before the adapter redraws.
                        val count = fileItems.size
                        for (i in 0 until count) {
                            fileItems[i].symbolicLink = false
                        }

                        // Closes an action mode that may still be up when the toggle came from a
                        // direct tap on editTv, without another click.
                        exitEditMode(false)
                    }
                    fileAdapter?.apply {
                        setEditMode(editMode)
                        refresh(true)
                        notifyDataSetChanged()
                    }
                }
            } else if (deleteLayout == v) {
                deleteSelectedFiles()
            } else if (fab == v) {
                showFabMenu(v)
            }
        } catch (e: Exception) {
            LogUtil.e(e)
        }
    }

    /**
     * Keeps the scroll position across the configuration change, then reapplies the app language.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        saveListScroll()
        fileListView.setSelectionFromTop(scrollPosition, scrollTop)

        Util.changeLanguage(this)
    }


    /**
     * Setup order matters: the theme and window feature come before super.onCreate and
     * setContentView, and the SD card check comes before the handler, receiver and views are
     * created.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        val style = AppSettings.getInstance().themeType
        // The theme must be set before super.onCreate for it to apply to the inflated views.
        if (style == 2 || style == 3) {
            setTheme(R.style.Theme_AppCompat_Light_NoActionBar_Dark)
        }
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS)
        super.onCreate(savedInstanceState)

        val isUsingLightTheme = ThemeUtil.isUsingLightTheme(this)
        isLightTheme = isUsingLightTheme
        if (isUsingLightTheme) {
            setContentView(R.layout.sdcardstatus_layout_light)
        } else {
            setContentView(R.layout.sdcardstatus_layout)
        }

        // Finishing here returns before any view is looked up; onDestroy still runs
        // releaseResources, which touches none of the views.
        if (!FileUtil.isSDCardAvailable()) {
            ToastUtil.show(this@SDCardStatusActivity, R.string.msg_cannot_read_sdcard, Toast.LENGTH_SHORT)
            finish()
            return
        }

        uiHandler = UiHandler(this)

        mediaReceiver = MediaEventReceiver()
        // Any media eject, removal, unmount or share closes the activity through
        // MediaEventReceiver.
        registerReceiver(mediaReceiver, mediaReceiver!!.createFilter())

        sortType = AppSettings.getInstance().sortType
        sortAscending = AppSettings.getInstance().sortAscending

        toolbar = findViewById(R.id.toolBar)

        // The toolbar gets the menu, but the action bar is hidden; the same menu is shown from the
        // floating button.
        toolbar.inflateMenu(R.menu.sdcardstatus_menu)
        setSupportActionBar(toolbar)
        supportActionBar?.hide()

        initGalaxyMenu()

        currentDirView = findViewById(R.id.currentDir)
        currentDirView.setDarkMode(!isLightTheme)

        ScreenSetup.apply(this)

        fileListView = findViewById(R.id.fileListView)
        fileListView.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
            onFileItemClick(position)
        }
        // Long press toggles a row and opens edit mode if needed, while the parent row is ignored.
        // Returning true consumes the press, so no tap follows.
        fileListView.onItemLongClickListener = AdapterView.OnItemLongClickListener { parent, view, position, id ->
            val fileItem = fileItems.getOrNull(position)

            if (fileItem != null) {
                if (".." != fileItem.name) {
                    fileItem.symbolicLink = !fileItem.symbolicLink
                    if (actionMode == null) {
                        enterEditMode()
                    }

                    fileAdapter?.apply {
                        refresh(true)
                        notifyDataSetChanged()
                        updateActionModeTitle(checkedCount)
                    }
                }
            }
            true
        }
        // The adapter refresh waits until scrolling stops: going idle schedules
        // MSG_SHOW_VISIBLE_DATA after 100 ms, and touch scrolling or flinging cancels any pending
        // one.
        fileListView.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
                val first = view.firstVisiblePosition
                val visible = view.childCount

                when (scrollState) {
                    AbsListView.OnScrollListener.SCROLL_STATE_IDLE -> if (fileAdapter != null) {
                        uiHandler?.removeMessages(MSG_SHOW_VISIBLE_DATA)
                        uiHandler?.sendEmptyMessageDelayed(MSG_SHOW_VISIBLE_DATA, 100)
                    }

                    AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL -> uiHandler?.removeMessages(MSG_SHOW_VISIBLE_DATA)

                    AbsListView.OnScrollListener.SCROLL_STATE_FLING -> uiHandler?.removeMessages(MSG_SHOW_VISIBLE_DATA)
                }
            }

            override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
            }
        })

        progressBar = findViewById(R.id.progress)
        progressBar.visibility = View.INVISIBLE

        useSizeTv = findViewById(R.id.useSizeTv)
        useSizeTv.text = ""

        freeSizeTv = findViewById(R.id.freeSizeTv)
        freeSizeTv.text = ""

        fileCountTv = findViewById(R.id.fileCntTv)
        fileCountTv.text = ""


        sortTypeTv = findViewById(R.id.sortTypeTv)
        sortTypeTv.setOnClickListener(this)

        mountTv = findViewById(R.id.mountTv)
        mountTv.setOnClickListener(this)

        editTv = findViewById(R.id.editTv)
        editTv.setOnClickListener(this)

        editBtnLayout = findViewById(R.id.editBtnLayout)
        // The delete bar stays hidden until edit mode turns on.
        editBtnLayout.visibility = View.GONE

        deleteLayout = findViewById(R.id.deleteLayout)
        deleteLayout.setOnClickListener(this)

        mEmptyView = findViewById(R.id.emptyView)

        fab = findViewById(R.id.fab)
        fab.setOnClickListener(this)

        ascLabel = getString(R.string.asc)
        descLabel = getString(R.string.desc)

        if (isLightTheme) {
            // For the text color, the pressed state is matched first and the empty state set acts
            // as the fallback.
            val colorStateList = ColorStateList(arrayOf(intArrayOf(android.R.attr.state_pressed), intArrayOf()), intArrayOf(-0x1, -0x1000000))
            mountTv.setTextColor(colorStateList)
            editTv.setTextColor(colorStateList)
            sortTypeTv.setTextColor(colorStateList)
        }


        val listItem: Int
        if (isLightTheme) {
            listItem = R.layout.sdcardstatus_list_item_light
        } else {
            listItem = R.layout.sdcardstatus_list_item
        }
        // The adapter shares fileItems, and its callback drives onSelectionChanged.
        fileAdapter = FileItemAdapter(this, listItem, fileItems, isLightTheme, FileItemAdapter.Callback { checked ->
            onSelectionChanged(checked)
        })
        fileListView.adapter = fileAdapter

        val tmpStorages = StorageUtil.externalStorages()
        val storageCount = tmpStorages.size
        for (i in 0 until storageCount) {
            // The order here sets the order of the external rows in both storage pickers.
            externalStorages.add(File(tmpStorages[i] as String))
        }


        var startOnInternal = true
        val intent = getIntent()
        if (intent != null) {
            // A start path from the intent is used only if it is an existing directory, and only
            // then is the external flag honored.
            val path: String? = intent.getStringExtra("extra_start_mountpath")
            val startOnExternal = intent.getBooleanExtra("extra_start_is_external_storage", false)

            if (StringUtils.isNotNull(path)) {
                val newDir = File(path)
                if (newDir.exists() && newDir.isDirectory) {
                    currentPath = newDir.absolutePath
                    currentDir = FileItem(newDir)
                    startOnInternal = !startOnExternal
                }
            }
        }

        // Both quick actions are built now, so the storage one can have its mark moved below
        // before any click.
        initSortQuickAction()

        initStorageQuickAction()

        try {
            __loadAd()
        } catch (e: Throwable) {
            LogUtil.e(e)
        }

        try {
            // A crouton says whether the start location is internal storage or an external card.
            val msg: String = if (startOnInternal) {
                getString(R.string.sdcard_status_it_is_internal_storage)
            } else {
                getString(R.string.sdcard_status_it_is_external_sdcard)
            }
            CroutonHelper.show(this@SDCardStatusActivity, msg)

            // On an external start the mark moves from row 0 to row 1, the first external volume,
            // provided that row exists.
            if (!startOnInternal) {
                try {
                    val count = mountQuickAction?.getActionItemCount() ?: 0
                    if (count > 1) {
                        mountQuickAction?.setSelected(0, false)
                        mountQuickAction?.setSelected(1, true)
                    }
                } catch (e: Exception) {
                    LogUtil.e(e)
                }
            }
        } catch (e: Exception) {
            LogUtil.e(e)
        }

        // Scanning waits for the user's search-mode choice; the callback is ignored if the
        // activity is no longer alive.
        SearchModeSelectionDialog.show(this, object : ResultCallback<SearchModeSelectionDialog.SearchMode>() {
            override fun run(selectedMode: SearchModeSelectionDialog.SearchMode) {
                if (ActivityUtil.isAlive(this@SDCardStatusActivity)) {
                    searchMode = selectedMode
                    startScan()
                }
            }
        })
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = getMenuInflater()
        inflater.inflate(R.menu.sdcardstatus_menu, menu)
        return true
    }

    /**
     * super.onDestroy runs first; emptying the handler's queue keeps delayed messages from
     * reaching released views.
     */
    override fun onDestroy() {
        super.onDestroy()

        releaseResources()

        fileAdapter?.release()
        fileAdapter = null

        uiHandler?.removeCallbacksAndMessages(null)
        uiHandler = null

        try {
            Crouton.cancelAllCroutons()
        } catch (e: Throwable) {
            LogUtil.e(e)
        }
    }

    /**
     * Any other key clears the pending back-to-close, so the two presses must come with no other
     * key in between.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            backPressed = false
        }

        return super.onKeyUp(keyCode, event)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val itemId = item.itemId

        if (itemId == R.id.close) {
            finish()
        } else if (itemId == R.id.refresh) {
            // Refresh rescans only while currentPath is non-empty and still exists.
            if (StringUtils.isNotNull(currentPath) && File(currentPath).exists()) {
                refreshCurrentFolder()
            }
        } else {
            return super.onOptionsItemSelected(item)
        }

        return true
    }

    override fun onPause() {
        super.onPause()

        saveListScroll()
    }

    /**
     * The graph item is always hidden, both in the options menu and in the floating-button menu,
     * which calls this too.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val item = menu.findItem(R.id.graph)
        if (item != null) {
            item.isVisible = false
        }

        return super.onPrepareOptionsMenu(menu)
    }


    /**
     * Finishes the activity on any of the filtered media events; the file data scheme is needed
     * because these broadcasts carry a file URI as their data.
     */
    private inner class MediaEventReceiver : BroadcastReceiver() {
        fun createFilter(): IntentFilter {
            val iF = IntentFilter()
            iF.addAction(Intent.ACTION_MEDIA_EJECT)
            iF.addAction(Intent.ACTION_MEDIA_REMOVED)
            iF.addAction(Intent.ACTION_MEDIA_UNMOUNTED)
            iF.addAction(Intent.ACTION_MEDIA_SHARED)
            iF.addDataScheme("file")
            return iF
        }

        override fun onReceive(context: Context, intent: Intent) {
            LogUtil.d(TAG, "Received MEDIA event: $intent")
            if (!isFinishing) {
                finish()
            }
        }
    }


    /**
     * On gaining focus, with showcase support, the compat tutorial runs first and the status
     * tutorial follows when it is dismissed, or the status tutorial runs alone. Without support,
     * the TutorialHelper built with 2 on the path bar is chained to the compat tutorial.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)

        if (hasFocus) {
            try {
                if (Util.isSupportShowCase()) {
                    if (TutorialHelper.isSupported(this, 10)) {
                        showCompatTutorial(Runnable { showStatusTutorial() })
                    } else {
                        showStatusTutorial()
                    }
                } else {

                    if (window.decorView.rootView != null) {
                        if (TutorialHelper.isSupported(this, 2)) {
                            if (mountTutorialHelper == null) {
                                mountTutorialHelper = TutorialHelper(this, 2)
                                mountTutorialHelper?.setOnDismissListener {
                                    mountTutorialHelper?.dismiss()
                                    mountTutorialHelper = null

                                    if (!isFinishing) {
                                        showCompatTutorial(null)
                                    }
                                }
                            }
                            if (mountTutorialHelper != null && !mountTutorialHelper!!.isShowing()) {
                                mountTutorialHelper?.show(currentDirView)
                            }
                        } else {
                            showCompatTutorial(null)
                        }
                    }
                }
            } catch (e: Exception) {
                LogUtil.e(e)
            }
        }
    }

    /**
     * Sorts a copy, then replaces the list's contents, so the caller's list object stays the same.
     * The label is posted through runOnUiThread, so a worker thread may call this. Size descending
     * shows "sort->size(" + descLabel + ")", while an unknown sortType keeps the order and shows
     * just "sort->".
     */
    fun sortFileList(returnList: MutableList<FileItem>) {
        val sortedList = ArrayList<FileItem>()
        sortedList.addAll(returnList)

        var appendText = "sort->"
        when (sortType) {
            SORT_SIZE -> {
                appendText += "size"
                if (sortAscending) {
                    appendText += "(" + ascLabel + ")"
                    sortSizeAsc(sortedList)
                } else {
                    appendText += "(" + descLabel + ")"
                    sortSizeDesc(sortedList)
                }
            }

            SORT_COUNT -> {
                appendText += "count"
                if (sortAscending) {
                    appendText += "(" + ascLabel + ")"
                    sortCountAsc(sortedList)
                } else {
                    appendText += "(" + descLabel + ")"
                    sortCountDesc(sortedList)
                }
            }

            SORT_NAME -> {
                appendText += "name"
                if (sortAscending) {
                    appendText += "(" + ascLabel + ")"
                    sortNameAsc(sortedList)
                } else {
                    appendText += "(" + descLabel + ")"
                    sortNameDesc(sortedList)
                }
            }

            SORT_DATE -> {
                appendText += "date"
                if (sortAscending) {
                    appendText += "(" + ascLabel + ")"
                    sortDateAsc(sortedList)
                } else {
                    appendText += "(" + descLabel + ")"
                    sortDateDesc(sortedList)
                }
            }
        }

        returnList.clear()
        returnList.addAll(sortedList)

        val sortText = appendText
        runOnUiThread {
            if (!isFinishing) {
                sortTypeTv.text = sortText
            }
        }
    }

    // A parent entry at the head of the list keeps its place; only the rest is sorted.
    private fun sortCountAsc(list: MutableList<FileItem>) {
        if (list.size > 0) {
            val first = list.getOrNull(0)
            val start = if (first != null && first.hidden) 1 else 0
            // Arrays.sort on objects is stable, so equal keys keep their previous order; the
            // sorted array is written back through a list iterator over the same positions.
            val sorted = list.toTypedArray()
            Arrays.sort(sorted, start, sorted.size, SortCountAscComparator())
            val iterator = list.listIterator()
            for (i in sorted.indices) {
                iterator.next()
                iterator.set(sorted[i])
            }
        }
    }

    /**
     * Same in-place pattern as sortCountAsc, with the descending count comparator.
     */
    private fun sortCountDesc(list: MutableList<FileItem>) {
        if (list.size > 0) {
            val first: FileItem? = list[0]
            val start = if (first != null && first.hidden) 1 else 0
            val sorted = list.toTypedArray()
            Arrays.sort(sorted, start, sorted.size, SortCountDescComparator())
            val iterator = list.listIterator()
            for (i in sorted.indices) {
                iterator.next()
                iterator.set(sorted[i])
            }
        }
    }

    /**
     * Same pattern, oldest lastModified first among files and among directories.
     */
    private fun sortDateAsc(list: MutableList<FileItem>) {
        if (list.size > 0) {
            val first: FileItem? = list[0]
            val start = if (first != null && first.hidden) 1 else 0
            val sorted = list.toTypedArray()
            Arrays.sort(sorted, start, sorted.size, SortDateAscComparator())
            val iterator = list.listIterator()
            for (i in sorted.indices) {
                iterator.next()
                iterator.set(sorted[i])
            }
        }
    }

    /**
     * Same pattern, newest lastModified first.
     */
    private fun sortDateDesc(list: MutableList<FileItem>) {
        if (list.size > 0) {
            val first: FileItem? = list[0]
            val start = if (first != null && first.hidden) 1 else 0
            val sorted = list.toTypedArray()
            Arrays.sort(sorted, start, sorted.size, SortDateDescComparator())
            val iterator = list.listIterator()
            for (i in sorted.indices) {
                iterator.next()
                iterator.set(sorted[i])
            }
        }
    }

    /**
     * Same pattern, case-insensitive name order.
     */
    private fun sortNameAsc(list: MutableList<FileItem>) {
        if (list.size > 0) {
            val first = list.getOrNull(0)
            val start = if (first != null && first.hidden) 1 else 0
            val sorted = list.toTypedArray()
            Arrays.sort(sorted, start, sorted.size, SortNameAscComparator())
            val iterator = list.listIterator()
            for (i in sorted.indices) {
                iterator.next()
                iterator.set(sorted[i])
            }
        }
    }

    /**
     * Same pattern, reverse case-insensitive name order.
     */
    private fun sortNameDesc(list: MutableList<FileItem>) {
        if (list.size > 0) {
            val first: FileItem? = list[0]
            val start = if (first != null && first.hidden) 1 else 0
            val sorted = list.toTypedArray()
            Arrays.sort(sorted, start, sorted.size, SortNameDescComparator())
            val iterator = list.listIterator()
            for (i in sorted.indices) {
                iterator.next()
                iterator.set(sorted[i])
            }
        }
    }

    /**
     * Same pattern, smallest size first.
     */
    private fun sortSizeAsc(list: MutableList<FileItem>) {
        if (list.size > 0) {
            val first = list.getOrNull(0)
            val start = if (first != null && first.hidden) 1 else 0
            val sorted = list.toTypedArray()
            Arrays.sort(sorted, start, sorted.size, SortSizeAscComparator())
            val iterator = list.listIterator()
            for (i in sorted.indices) {
                iterator.next()
                iterator.set(sorted[i])
            }
        }
    }

    /**
     * Same pattern, largest size first.
     */
    private fun sortSizeDesc(list: MutableList<FileItem>) {
        if (list.size > 0) {
            val first: FileItem? = list[0]
            val start = if (first != null && first.hidden) 1 else 0
            val sorted = list.toTypedArray()
            Arrays.sort(sorted, start, sorted.size, SortSizeDescComparator())
            val iterator = list.listIterator()
            for (i in sorted.indices) {
                iterator.next()
                iterator.set(sorted[i])
            }
        }
    }


    /**
     * Writes the used and free sizes only at the scan root, where pathStack holds one entry; a
     * value of -1 leaves its label unchanged.
     */
    fun updateSizeLabels(isRoot: Boolean) {
        if (pathStack.size == 1 && isRoot) {
            if (usedSize > -1) {
                val html1Size = Formatter.formatFileSize(this, usedSize)
                useSizeTv.text = "Used: $html1Size |"
            }
            if (freeSize > -1) {
                val html2Size = Formatter.formatFileSize(this, freeSize)
                freeSizeTv.text = "Free: $html2Size"
            }
        }
    }

    /**
     * The title reads selected/total, for example "3/120"; nothing changes while no action mode is
     * up.
     */
    private fun updateActionModeTitle(selectedCount: Int) {
        if (actionMode != null) {
            val adapter = fileAdapter
            if (adapter != null) {
                actionMode?.title = selectedCount.toString() + "/" + adapter.totalCount
            } else {
                actionMode?.title = ""
            }
        }
    }

    /**
     * Returns true when an action mode was closed, which lets onBackPressed consume the press.
     * With callFromBack, editMode is forced to true, so the editTv click turns edit mode off and
     * resets the rows' flags.
     */
    fun exitEditMode(callFromBack: Boolean): Boolean {
        if (actionMode != null) {
            actionMode?.finish()
            actionMode = null

            fileAdapter?.clearSelection()
            if (callFromBack && isReady.get()) {
                editMode = true
                editTv.performClick()
            }
            return true
        }
        return false
    }

    /**
     * Forces editMode to false so the editTv click turns it on; does nothing until ready.
     */
    protected fun enterEditMode() {
        if (!isReady.get()) {
            return
        }
        editMode = false
        editTv.performClick()
    }

    /**
     * Debounced: each call replaces the pending MSG_REFRESH_LIST_VIEW, so a burst of calls yields
     * one invalidate 1 s after the last.
     */
    fun sendRefreshMessage() {
        uiHandler?.removeMessages(MSG_REFRESH_LIST_VIEW)
        uiHandler?.sendEmptyMessageDelayed(MSG_REFRESH_LIST_VIEW, 1000)
    }

    /**
     * Resets the caches, both stacks and scanFinished, stops the old scanner and picks a new one
     * by searchMode. Its completion callback must set scanFinished before calling openFolder,
     * which would otherwise return without opening.
     */
    fun startScan() {
        FolderCache.clear()
        pathStack.clear()
        historyStack.clear()
        scanFinished.set(false)
        folderScanner?.stopTask()
        currentDir = FileItem(File(currentPath))

        val mode = searchMode
        if (mode == SearchModeSelectionDialog.SearchMode.FAST) {
            // FAST mode uses MediaStoreFolderScanner; the callback shows the total file count when
            // one is given.
            val scanner = MediaStoreFolderScanner(this, currentPath, false, false) { count: Int? ->
                LogUtil.d("MediaStoreFolderScanner \uc644\ub8cc")
                scanFinished.set(true)
                if (count != null) {
                    fileCountTv.text = "Files: " + sizeFormat.format(count.toLong()) + " │"
                }
                openFolder(currentDir, false)
            }
            scanner.start()
            folderScanner = scanner
            return
        }
        if (mode == SearchModeSelectionDialog.SearchMode.DEEP) {
            // DEEP mode uses LocalFolderScanner with the same completion steps.
            val scanner = LocalFolderScanner(this, currentPath, false, false) { count: Int? ->
                LogUtil.d("MediaStoreFolderScanner \uc644\ub8cc")
                scanFinished.set(true)
                if (count != null) {
                    fileCountTv.text = "Files: " + sizeFormat.format(count.toLong()) + " │"
                }
                openFolder(currentDir, false)
            }
            scanner.start()
            folderScanner = scanner
        }
    }

    /**
     * Collects the checked rows, leaving out the hidden head row, asks for confirmation through
     * ArchiveActionDialog and runs the delete in CmdProgressDialog2. Success leaves edit mode and
     * rescans; failure shows a toast.
     */
    fun deleteSelectedFiles() {
        val paths = ArrayList<String>()
        for (fi in fileItems) {
            if (fi.symbolicLink && !fi.hidden) {
                paths.add(fi.file.absolutePath)
            }
        }

        // With nothing selected, the user gets a toast and no dialog.
        if (paths.size == 0) {
            ToastUtil.show(this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT)
            return
        }

        val dlg = ArchiveActionDialog(this, false, object : PairCallback<Boolean, Boolean>() {
            override fun onResult(first: Boolean?, second: Boolean?) {
                if (first != null && first) {
                    // The scroll position is saved before the job starts.
                    saveListScroll()
                    CmdProgressDialog2.show(this@SDCardStatusActivity, 3, getString(R.string.delete_job), "", paths,
                            object : CmdProgressDialog2.CmdJobCompleteListener {
                                override fun onComplete(jobType: Int, result: CmdProgressDialog2.CmdJobResult?) {
                                    val owner = this@SDCardStatusActivity
                                    if (ActivityUtil.isAlive(owner)) {
                                        if (result != null) {
                                            // COMPLETE_NORMAL_FAILED gets a fixed message, and any
                                            // other non-success result shows its own errorMessage;
                                            // a null result does nothing.
                                            if (result.resultType == CmdProgressDialog2.CmdJobResultType.COMPLETE_NORMAL_SUCCEEDED) {
                                                owner.exitEditMode(true)
                                                owner.startScan()
                                            } else {
                                                val msg: String = if (result.resultType == CmdProgressDialog2.CmdJobResultType.COMPLETE_NORMAL_FAILED) {
                                                    owner.getString(R.string.msg_failed_to_delete_files)
                                                } else {
                                                    result.errorMessage
                                                }
                                                ToastUtil.show(owner, msg, Toast.LENGTH_SHORT)
                                            }
                                        }
                                    }
                                }
                            })
                }
            }
        })
        dlg.setFiles(paths)
        dlg.show()
    }

    /**
     * Directories sort before regular files, and within each group larger sizes come first; ties
     * return 0, so the stable sort keeps their order.
     */
    internal class SortSizeDescComparator : Comparator<FileItem> {
        override fun compare(o1: FileItem, o2: FileItem): Int {
            if (o1.file.isDirectory && o2.file.isFile) {
                return -1
            } else if (o1.file.isFile && o2.file.isDirectory) {
                return 1
            }
            if (o1.size < o2.size) {
                return 1
            } else if (o1.size > o2.size) {
                return -1
            } else {
                return 0
            }
        }
    }


    /**
     * Directories first, then older lastModified first.
     */
    internal class SortDateAscComparator : Comparator<FileItem> {
        override fun compare(o1: FileItem, o2: FileItem): Int {
            if (o1.file.isDirectory && o2.file.isFile) {
                return -1
            } else if (o1.file.isFile && o2.file.isDirectory) {
                return 1
            }
            return o1.lastModified.compareTo(o2.lastModified)
        }
    }


    /**
     * Directories first, then the newest first, by swapping the operands of compareTo.
     */
    internal class SortDateDescComparator : Comparator<FileItem> {
        override fun compare(o1: FileItem, o2: FileItem): Int {
            if (o1.file.isDirectory && o2.file.isFile) {
                return -1
            } else if (o1.file.isFile && o2.file.isDirectory) {
                return 1
            }
            return o2.lastModified.compareTo(o1.lastModified)
        }
    }


    /**
     * Directories first, then fewer entries first by count.
     */
    internal class SortCountAscComparator : Comparator<FileItem> {
        override fun compare(o1: FileItem, o2: FileItem): Int {
            if (o1.file.isDirectory && o2.file.isFile) {
                return -1
            } else if (o1.file.isFile && o2.file.isDirectory) {
                return 1
            }
            if (o1.count < o2.count) {
                return -1
            } else if (o1.count > o2.count) {
                return 1
            } else {
                return 0
            }
        }
    }


    /**
     * Directories first, then the larger count first.
     */
    internal class SortCountDescComparator : Comparator<FileItem> {
        override fun compare(o1: FileItem, o2: FileItem): Int {
            if (o1.file.isDirectory && o2.file.isFile) {
                return -1
            } else if (o1.file.isFile && o2.file.isDirectory) {
                return 1
            }
            if (o1.count < o2.count) {
                return 1
            } else if (o1.count > o2.count) {
                return -1
            } else {
                return 0
            }
        }
    }


    /**
     * Directories first, then case-insensitive name order; both names must be non-null here
     * because of the !! operators.
     */
    internal class SortNameAscComparator : Comparator<FileItem> {
        override fun compare(o1: FileItem, o2: FileItem): Int {
            if (o1.file.isDirectory && o2.file.isFile) {
                return -1
            } else if (o1.file.isFile && o2.file.isDirectory) {
                return 1
            } else {
                return o1.name!!.compareTo(o2.name!!, ignoreCase = true)
            }
        }
    }


    /**
     * Directories first, then reverse case-insensitive name order.
     */
    internal class SortNameDescComparator : Comparator<FileItem> {
        override fun compare(o1: FileItem, o2: FileItem): Int {
            if (o1.file.isDirectory && o2.file.isFile) {
                return -1
            } else if (o1.file.isFile && o2.file.isDirectory) {
                return 1
            } else {
                return o2.name!!.compareTo(o1.name!!, ignoreCase = true)
            }
        }
    }


    /**
     * Directories first, then the smallest size first.
     */
    internal class SortSizeAscComparator : Comparator<FileItem> {
        override fun compare(o1: FileItem, o2: FileItem): Int {
            if (o1.file.isDirectory && o2.file.isFile) {
                return -1
            } else if (o1.file.isFile && o2.file.isDirectory) {
                return 1
            }
            if (o1.size < o2.size) {
                return -1
            } else if (o1.size > o2.size) {
                return 1
            } else {
                return 0
            }
        }
    }

    /**
     * Runs on the looper of the thread that creates it, which is onCreate's main thread. The weak
     * reference keeps queued messages from holding the activity, and messages for a dead activity
     * are dropped.
     */
    class UiHandler(activity: SDCardStatusActivity) : Handler() {
        private val activityWeakRef: WeakReference<SDCardStatusActivity> = WeakReference(activity)

        override fun handleMessage(msg: Message) {
            val owner: SDCardStatusActivity? = activityWeakRef.get()
            if (owner != null && ActivityUtil.isAlive(owner)) {
                try {
                    when (msg.what) {
                        MSG_REFRESH_FILE_LIST -> {
                            if (owner.isReady.get()) {
                                owner.refreshList()
                            }
                        }

                        // Shows arg1 + arg2 as one file count.
                        MSG_UPDATE_FILE_COUNT -> owner.updateFileCountText(msg.arg1, msg.arg2)

                        // Only a non-empty String in obj is shown, as a long toast.
                        MSG_SHOW_MSG -> {
                            val args = msg.obj
                            if (args != null && args is String) {
                                val msgText = args
                                if (StringUtils.isNotNull(msgText)) {
                                    ToastUtil.show(owner, msgText, Toast.LENGTH_LONG)
                                }
                            }
                        }

                        // Sent by the scroll listener once scrolling stops, so rows are refreshed
                        // only after that.
                        MSG_SHOW_VISIBLE_DATA -> {
                            owner.fileAdapter?.apply {
                                refresh(true)
                                notifyDataSetChanged()
                            }
                        }

                        // Redraws the visible rows without changing the data.
                        MSG_REFRESH_LIST_VIEW -> owner.fileListView.invalidateViews()

                        // Same effect as MSG_REFRESH_FILE_LIST.
                        MSG_DO_PENDING_REFRESH -> {
                            if (owner.isReady.get()) {
                                owner.refreshList()
                            }
                        }
                    }
                } catch (e: Exception) {
                    LogUtil.e(e)
                }
            }
        }
    }

    companion object {

        /**
         * The sort keys match quick-action ids 1 to 4 and popup positions plus one.
         */
        private const val SORT_SIZE: Int = 1
        private const val SORT_COUNT: Int = 2
        private const val SORT_NAME: Int = 3
        private const val SORT_DATE: Int = 4

        /**
         * what codes handled by UiHandler; its refresh codes run only while isReady is true.
         */
        private const val MSG_REFRESH_FILE_LIST: Int = 1
        private const val MSG_UPDATE_FILE_COUNT: Int = 2
        private const val MSG_SHOW_MSG: Int = 3
        private const val MSG_SHOW_VISIBLE_DATA: Int = 4
        private const val MSG_REFRESH_LIST_VIEW: Int = 5
        private const val MSG_DO_PENDING_REFRESH: Int = 6
    }
}
