/*
 * Lists the built-in typefaces, each name shown in its own face, with a checkbox on the one
 * tapped last; a tap reports that font.
 */
package com.dalvero.myedit.filebrowser

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dalvero.myedit.R
import com.dalvero.myedit.util.DefaultFont

class DefaultFontAdapter(
    private val fonts: List<DefaultFont>,
    private val onFontClick: (DefaultFont) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The font of the last tapped row; it stays null until the first tap, so no box is checked at
     * the start.
     */
    private var selected: DefaultFont? = null

    /**
     * The holder keeps no fields, so each bind looks its views up again through itemView.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_font, parent, false)) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val font = fonts[position]
        val row: View = holder.itemView
        row.findViewById<TextView>(R.id.font_name).text = font.name
        row.findViewById<TextView>(R.id.font_preview).typeface = font.typeface
        // DefaultFont is a data class, so this compares name and typeface, not identity.
        row.findViewById<CheckBox>(R.id.checkbox_font).isChecked = font == selected
        row.setOnClickListener {
            selected = font
            // Rebinds every row, so the box of the earlier pick clears; the callback runs after
            // that.
            notifyDataSetChanged()
            onFontClick(font)
        }
    }

    override fun getItemCount(): Int = fonts.size
}
