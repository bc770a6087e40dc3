/*
 * Lists the device's system fonts inside a font picker dialog and passes the tapped font's path
 * and name back to that dialog. Create it with newInstance so the dialog reference is set.
 * onViewCreated shows a progress bar and starts loadFonts, which reads the fonts on the IO
 * dispatcher and then fills the RecyclerView. The binding exists only between onCreateView and
 * onDestroyView, so work that finishes later must check the binding first. The dialog is held
 * until onDestroy.
 */
package com.dalvero.myedit.filebrowser.font

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.dalvero.myedit.databinding.FragmentFontListBinding
import com.dalvero.myedit.filebrowser.FontPickerDialog
import com.dalvero.myedit.filebrowser.SystemFontAdapter
import com.dalvero.myedit.util.FontUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SystemFontListFragment : Fragment() {
    private var _binding: FragmentFontListBinding? = null
    /**
     * Throws if read outside the view lifecycle; check _binding wherever the view may already be
     * gone.
     */
    private val binding get() = _binding!!

    private var dialog: FontPickerDialog? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?,
    ) = FragmentFontListBinding.inflate(inflater, container, false)
        .also { _binding = it }
        .root

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onDestroy() {
        super.onDestroy()
        dialog = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.recyclerView.layoutManager = LinearLayoutManager(context)
        binding.progressBar.isVisible = true
        loadFonts()
    }

    private fun loadFonts() {
        lifecycleScope.launch {
            val systemFonts = withContext(Dispatchers.IO) {
                FontUtil.getSystemFonts()
            }
            // The view may have been destroyed while fonts loaded on IO, and reading binding then
            // would throw.
            if (_binding == null) return@launch

            binding.progressBar.isGone = true
            binding.recyclerView.adapter = SystemFontAdapter(systemFonts) { systemFont ->
                dialog?.setSelectedFont(systemFont.path, systemFont.name)
            }
        }
    }

    companion object {
        fun newInstance(dialog: FontPickerDialog) = SystemFontListFragment().also {
            it.dialog = dialog
        }
    }
}
