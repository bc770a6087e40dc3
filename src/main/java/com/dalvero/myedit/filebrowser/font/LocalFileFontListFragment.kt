/*
 * Lets the user pick a .ttf file or a zip of fonts, or reopen one of the recent files saved in
 * Pref, and lists the fonts found in it. The picker and the Apply button both go to loadFontFile.
 * That method reads the file on the IO dispatcher, fills fontList, and then refreshes the list and
 * the empty-state view. fontList is the same list object the SystemFontAdapter was given, so the
 * adapter sees it change once notified. A newly picked path goes to the front of the recent list,
 * which holds at most ten entries, and the spinner is then rebuilt from Pref.
 */
package com.dalvero.myedit.filebrowser.font

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter

import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager

import com.dalvero.myedit.R
import com.dalvero.myedit.databinding.FragmentLocalFileFontListBinding
import com.dalvero.myedit.filebrowser.FontFileOpenDialog
import com.dalvero.myedit.filebrowser.FontPickerDialog
import com.dalvero.myedit.filebrowser.SystemFontAdapter
import com.dalvero.myedit.preference.Pref
import org.test.flashtest.util.LogUtil
import com.dalvero.myedit.util.SystemFont
import com.dalvero.myedit.util.zip.FontZipManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import java.io.File

/**로컬, 최근 폰트 파일 테이프*/
class LocalFileFontListFragment : Fragment() {
    private var _binding: FragmentLocalFileFontListBinding? = null
    private val binding get() = _binding!!
    private var dialog: FontPickerDialog? = null
    /**
     * Shared with the adapter by reference; it is cleared and refilled in place and never
     * replaced.
     */
    private val fontList = mutableListOf<SystemFont>()
    private var adapter: SystemFontAdapter? = null
    private var spinnerAdapter: ArrayAdapter<String>? = null
    /**
     * Set by the spinner listener and read by the Apply button; null while the spinner shows only
     * the placeholder.
     */
    var selectedRecentFilePath: String? = null

    companion object {
        fun newInstance(dialog: FontPickerDialog) = LocalFileFontListFragment().apply {
            this.dialog = dialog
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentLocalFileFontListBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupRecyclerView()
        setupRecentFilesSpinner()
        setupClickListeners()
        updateEmptyState()
    }

    private fun setupClickListeners() {
        binding.btnSelectFontFile.setOnClickListener {
            openFontFilePicker()
        }

        binding.btnApplyRecentFile.setOnClickListener {
            // A null path means nothing to load, so a tap then does nothing.
            selectedRecentFilePath?.let { path ->
                loadFontFile(path)
            }
        }
    }

    private fun setupRecyclerView() {
        binding.recyclerViewLocalFonts.layoutManager = LinearLayoutManager(context)
        adapter = SystemFontAdapter(fontList) { font ->
            dialog?.setSelectedFont(font.path, font.name)
        }
        binding.recyclerViewLocalFonts.adapter = adapter
    }

    private fun updateEmptyState() {
        val isEmpty = fontList.isEmpty()
        binding.recyclerViewLocalFonts.visibility = if (isEmpty) View.GONE else View.VISIBLE
        binding.layoutEmptyState.visibility = if (isEmpty) View.VISIBLE else View.GONE
    }

    private fun setupRecentFilesSpinner() {
        // The listener below reads the list again from Pref, as updateSpinner rebuilds the spinner
        // from it after a pick.
        val recentFiles = Pref.getRecentFontFiles().toMutableList()
        val fileNames = recentFiles.map { File(it).name }.toMutableList()
        if (fileNames.isEmpty()) {
            // The placeholder keeps the spinner from being empty; it is the only item at position
            // 0 and has no path.
            fileNames.add(getString(R.string.no_recent_files))
        }

        spinnerAdapter = ArrayAdapter(requireContext(), 
            android.R.layout.simple_spinner_item, fileNames).apply {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }
        
        binding.spinnerRecentFiles.adapter = spinnerAdapter
        binding.spinnerRecentFiles.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: android.widget.AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                // With no recent files, position 0 is the placeholder, so the path is cleared and
                // Apply is disabled.
                val recentFiles = Pref.getRecentFontFiles()
                if (recentFiles.isNotEmpty() && position < recentFiles.size) {
                    selectedRecentFilePath = recentFiles[position]
                    binding.btnApplyRecentFile.isEnabled = true
                } else {
                    selectedRecentFilePath = null
                    binding.btnApplyRecentFile.isEnabled = false
                }
            }

            override fun onNothingSelected(parent: android.widget.AdapterView<*>?) {
                selectedRecentFilePath = null
                binding.btnApplyRecentFile.isEnabled = false
            }
        }
        
        binding.btnApplyRecentFile.isEnabled = recentFiles.isNotEmpty()
    }
    /**
     * The picker's second callback argument is ignored; an empty path counts as cancelled, so
     * nothing is saved or loaded.
     */
    private fun openFontFilePicker() { context?.let { context -> FontFileOpenDialog(context) { path, _ -> if (path.isNotEmpty()) { updateRecentFilesList(path); loadFontFile(path) }}.show() } }
    /**
     * The list is cleared on the main thread, the file is read on IO, and then the list is
     * refilled back on the main thread. A .ttf gives one entry. A zip lists its .ttf names,
     * extracts them to a temp folder, and keeps only names whose extracted file exists. A missing
     * file or any other extension leaves an empty list. Errors during reading are logged by
     * runCatching, so the list ends empty or partly filled. The progress bar is hidden in every
     * case while the view lasts; the load is cancelled with the view.
     */
    private fun loadFontFile(filePath: String) { viewLifecycleOwner.lifecycleScope.launch { binding.progressBar.visibility = View.VISIBLE; fontList.clear(); adapter?.notifyDataSetChanged(); try { val fonts = mutableListOf<SystemFont>(); withContext(Dispatchers.IO) { val file = File(filePath); if (file.exists()) { runCatching { if (file.extension.equals("ttf", ignoreCase = true)) { fonts.add(SystemFont(file.nameWithoutExtension, file.absolutePath, file.name)) } else if (file.extension.equals("zip", ignoreCase = true)) { val ttfFiles = FontZipManager.getTtfList(filePath); val tempDir = FontZipManager.extractTtfToTemp(filePath); ttfFiles.forEach { name -> val f = File(tempDir, name); if (f.exists()) fonts.add(SystemFont(f.nameWithoutExtension, f.absolutePath, f.name)) } } }.onFailure { it.printStackTrace(); LogUtil.e("LocalFileFontListFragment", "Error loading font: ${it.message}") } } }; fontList.clear(); fontList.addAll(fonts); updateFontList() } catch (e: Exception) { e.printStackTrace(); LogUtil.e("LocalFileFontListFragment", "Error loading font: ${e.message}") } finally { _binding?.progressBar?.visibility = View.GONE } } }
    /**
     * The adapter is told the whole list changed, since the list was replaced and not edited item
     * by item.
     */
    private fun updateFontList() { adapter?.notifyDataSetChanged(); updateEmptyState() }
    /**
     * A path already in the list moves to the front instead of being added twice. With ten
     * entries, a new path makes eleven and the oldest is dropped, leaving ten.
     */
    private fun updateRecentFilesList(filePath: String) { val recentFiles = Pref.getRecentFontFiles().toMutableList(); recentFiles.remove(filePath); recentFiles.add(0, filePath); if (recentFiles.size > 10) recentFiles.removeAt(recentFiles.size - 1); Pref.setRecentFontFiles(recentFiles); updateSpinner() }
    /**
     * The placeholder here is a fixed Korean string, while setupRecentFilesSpinner uses the
     * no_recent_files string resource. After a save, the first entry, which is the file just
     * picked, becomes selected and ready to apply.
     */
    private fun updateSpinner() { val recentFiles = Pref.getRecentFontFiles().toMutableList(); val fileNames = recentFiles.map { File(it).name }.toMutableList(); if (fileNames.isEmpty()) fileNames.add("최근 파일 없음"); spinnerAdapter?.apply { clear(); addAll(fileNames); notifyDataSetChanged() }; binding.btnApplyRecentFile.isEnabled = recentFiles.isNotEmpty(); if (recentFiles.isNotEmpty()) { binding.spinnerRecentFiles.setSelection(0); selectedRecentFilePath = recentFiles[0] } }
    /**
     * All references tied to the view are cleared. fontList and the dialog are kept, and the list
     * is shown again when the view is recreated.
     */
    override fun onDestroyView() { super.onDestroyView(); _binding = null; adapter = null; spinnerAdapter = null }
    override fun onDestroy() { super.onDestroy(); dialog = null }
}
