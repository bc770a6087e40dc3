/*
 * Shows file-open history entries in a RecyclerView backed by a mutable list it shares with the
 * caller. Each row shows the file name, full path and open time. Tapping the content calls
 * onItemClick, and the delete button hands the entry and its position to onDeleteClick. removeItem
 * drops an entry from the list and animates its removal.
 */
package com.dalvero.myedit.filebrowser.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dalvero.myedit.R
import com.dalvero.myedit.db.history.FileOpenHistory
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class OpenHistoryAdapter(
    private val histories: MutableList<FileOpenHistory>,
    private val onItemClick: (FileOpenHistory) -> Unit,
    private val onDeleteClick: (FileOpenHistory, Int) -> Unit
) : RecyclerView.Adapter<OpenHistoryAdapter.ViewHolder>() {

    /**
     * Uses minute precision in the device locale; openTime is read as epoch milliseconds by Date.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val itemContent: LinearLayout = view.findViewById(R.id.ll_item_content)
        val fileName: TextView = view.findViewById(R.id.tv_file_name)
        val filePath: TextView = view.findViewById(R.id.tv_file_path)
        val openTime: TextView = view.findViewById(R.id.tv_open_time)
        val deleteButton: ImageButton = view.findViewById(R.id.btn_delete)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_open_history, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // An out-of-range position returns without binding instead of throwing.
        val history = histories.getOrNull(position) ?: return
        val file = File(history.filePath)
        
        // Shows only the last path segment; for example, /sdcard/notes/a.txt shows a.txt.
        holder.fileName.text = file.name
        holder.filePath.text = history.filePath
        holder.openTime.text = dateFormat.format(Date(history.openTime))
        
        // 点击整个 item 内容区域
        holder.itemContent.setOnClickListener {
            onItemClick(history)
        }
        
        // 点击删除按钮
        holder.deleteButton.setOnClickListener {
            // Passes the row's current adapter position, read at click time.
            val currentPosition = holder.adapterPosition
            if (currentPosition != RecyclerView.NO_POSITION) {
                onDeleteClick(history, currentPosition)
            }
        }
    }

    override fun getItemCount(): Int = histories.size

    fun removeItem(position: Int) {
        // Invalid positions are ignored, so nothing is removed or notified.
        if (position >= 0 && position < histories.size) {
            histories.removeAt(position)
            notifyItemRemoved(position)
        }
    }
}
