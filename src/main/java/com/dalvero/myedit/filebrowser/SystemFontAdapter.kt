/*
 * Lists system fonts in a RecyclerView, showing each name with a preview rendered in that font and
 * a checkbox that marks a single selected row. The selection is one index shared by all holders. A
 * click moves it, rebinds the old and new rows so their checkboxes update, then reports the font.
 */
package com.dalvero.myedit.filebrowser

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dalvero.myedit.R
import com.dalvero.myedit.util.FontUtil
import com.dalvero.myedit.util.SystemFont

/**
 * 系统字体适配器
 */
class SystemFontAdapter(
    private val fonts: List<SystemFont>,
    private val onFontClick: (SystemFont) -> Unit
) : RecyclerView.Adapter<SystemFontAdapter.ViewHolder>() {

    /**
     * -1 means no row is selected, so every checkbox starts unchecked.
     */
    private var selectedPosition = -1

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val fontName: TextView = view.findViewById(R.id.font_name)
        private val fontPreview: TextView = view.findViewById(R.id.font_preview)
        private val checkbox: CheckBox = view.findViewById(R.id.checkbox_font)

        fun bind(font: SystemFont, isSelected: Boolean) {
            fontName.text = font.name
            checkbox.isChecked = isSelected

            // 尝试加载字体预览
            try {
                // A typeface is built from the path on each bind; a null result or any exception
                // falls back to the default face, so one bad file doesn't break the row.
                val typeface = FontUtil.createTypefaceFromPath(font.path)
                if (typeface != null) {
                    fontPreview.typeface = typeface
                } else {
                    fontPreview.typeface = Typeface.DEFAULT
                }
            } catch (_: Exception) {
                fontPreview.typeface = Typeface.DEFAULT
            }

            itemView.setOnClickListener {
                // adapterPosition is read at click time rather than the bound position. Clicking
                // the row that is already selected does nothing and skips the callback.
                if (selectedPosition != adapterPosition) {
                    val oldPos = selectedPosition
                    selectedPosition = adapterPosition
                    if (oldPos != -1) {
                        notifyItemChanged(oldPos)
                    }
                    notifyItemChanged(selectedPosition)
                    onFontClick.invoke(font)
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_font, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(fonts[position], position == selectedPosition)
    }

    override fun getItemCount(): Int = fonts.size
}
