/*
 * Shows the built-in typefaces from FontUtil in a vertical list. Tapping one reports its name to
 * the FontPickerDialog that owns this fragment. The dialog is set only through newInstance, and
 * the reference is dropped when the fragment is destroyed.
 */
package com.dalvero.myedit.filebrowser.font

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager

import com.dalvero.myedit.databinding.FragmentFontListBinding
import com.dalvero.myedit.filebrowser.DefaultFontAdapter
import com.dalvero.myedit.filebrowser.FontPickerDialog
import com.dalvero.myedit.util.FontUtil

class DefaultFontListFragment : Fragment() {
    private var _binding: FragmentFontListBinding? = null
    /**
     * Use this only between onCreateView and onDestroyView; outside that window _binding is null
     * and the !! throws.
     */
    private val binding get() = _binding!!
    private var dialog: FontPickerDialog? = null

    companion object {
        /**
         * The dialog is stored in a plain field and not in arguments, so a fragment the system
         * rebuilds has no dialog, and taps on a font then do nothing.
         */
        fun newInstance(dialog: FontPickerDialog): DefaultFontListFragment {
            val fragment = DefaultFontListFragment()
            fragment.dialog = dialog
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentFontListBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        
        binding.recyclerView.layoutManager = LinearLayoutManager(context)
        loadFonts()
    }

    private fun loadFonts() {
        val defaultFonts = FontUtil.getDefaultTypefaces()
        
        // Built-in fonts have no file, so an empty path is passed together with the font name.
        val adapter = DefaultFontAdapter(defaultFonts) { font ->
            dialog?.setSelectedFont("", font.name)
        }
        
        binding.recyclerView.adapter = adapter
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing the binding lets the view be freed while the fragment instance itself may
        // still live on.
        _binding = null
    }

    override fun onDestroy() {
        super.onDestroy()
        dialog = null
    }
}
