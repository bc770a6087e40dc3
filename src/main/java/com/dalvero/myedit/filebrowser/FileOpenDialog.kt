/*
 * Shows a dialog that lists one folder's contents so the user can browse folders and pick a file
 * together with a text encoding. Start-up picks the first folder, then loadDirectory reads the
 * listing off the main thread and hands the sorted result to FileAdapter. Each row click comes
 * back through the adapter's lambda to either navigateToDirectory or onFileClick. currentPath and
 * loadJob are shared state, and every new load cancels the previous one so that only the latest
 * listing is shown. The extension properties at the end sort files into types by extension, which
 * drives the row icons and which files can be picked.
 */
package com.dalvero.myedit.filebrowser

import android.app.Dialog
import android.content.Context
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dalvero.myedit.R
import com.dalvero.myedit.databinding.DialogFileExplorerBinding
import com.dalvero.myedit.filebrowser.fileutil.FileExtension
import com.dalvero.myedit.preference.Pref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/**
 * onFileSelected receives the chosen file's absolute path and the encoding value from the spinner.
 */
open class FileOpenDialog(
    context: Context,
    private val onFileSelected: (String, String) -> Unit
) : Dialog(context) {

    /**
     * Assigned in init before the first load, and afterwards changed only by navigateToDirectory;
     * goBack reads it to find the parent folder.
     */
    protected var currentPath: File
    protected val binding = DialogFileExplorerBinding.inflate(LayoutInflater.from(context))
    /**
     * Folders open in place; any other entry is passed to onFileClick, which subclasses may
     * override.
     */
    protected val adapter = FileAdapter { file ->
        if (file.isDirectory) {
            navigateToDirectory(file)
        } else {
            onFileClick(file)
        }
    }
    /**
     * Holds "auto" only until setupEncodingSpinner replaces it with the stored default.
     */
    protected var selectedEncoding: String = "auto"

    private var loadJob: Job? = null
    /**
     * Uses the Main dispatcher so that view updates inside launch run on the UI thread, while the
     * folder listing moves to IO through withContext.
     */
    private val scope = CoroutineScope(Dispatchers.Main)

    init {
        setContentView(binding.root)

        val lastPath = Pref.lastOpenedFolderPath
        // Falls back to external storage when the saved path is empty, no longer exists or is not
        // a folder.
        currentPath = if (lastPath.isNotEmpty() && File(lastPath).exists() && File(lastPath).isDirectory) {
            File(lastPath)
        } else {
            Environment.getExternalStorageDirectory()
        }

        setupViews()
        setupEncodingSpinner()
        loadDirectory(currentPath)

        // Makes the dialog full width and 80% of the screen height; on a 2000 px screen that is
        // 1600 px.
        window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            (context.resources.displayMetrics.heightPixels * 0.8).toInt()
        )
    }

    /**
     * Загружает содержимое каталога в фоновом потоке (Dispatchers.IO):
     * сначала папки, затем файлы по имени без учёта регистра.
     * Результат показывается, только если задача ещё активна.
     */
    private fun loadDirectory(directory: File) {
        // Cancels a slower earlier listing so that it cannot replace the newer one when it
        // finishes.
        loadJob?.cancel()

        binding.tvCurrentPath.text = directory.absolutePath
        binding.progressBar.visibility = View.VISIBLE
        binding.recyclerView.visibility = View.GONE

        loadJob = scope.launch {
            try {
                val sortedFiles = withContext(Dispatchers.IO) {
                    // listFiles gives null for a path it cannot list, so the list becomes empty.
                    // Because false sorts before true, folders come first: a folder B and the
                    // files a.txt and C.md are ordered B, a.txt, C.md.
                    directory.listFiles()?.sortedWith(
                        compareBy<File> { !it.isDirectory }
                            .thenBy { it.name.lowercase() }
                    ) ?: emptyList()
                }
                if (isActive) {
                    binding.progressBar.visibility = View.GONE
                    binding.recyclerView.visibility = View.VISIBLE
                    adapter.submitList(sortedFiles)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                e.printStackTrace()
                adapter.submitList(emptyList())
                binding.progressBar.visibility = View.GONE
                binding.recyclerView.visibility = View.VISIBLE
            }
        }
    }

    private fun navigateToDirectory(directory: File) {
        // An unreadable folder is ignored, so the current listing stays on screen.
        if (!directory.canRead()) return
        loadJob?.cancel()
        currentPath = directory
        loadDirectory(directory)
    }

    private fun setupViews() {
        binding.recyclerView.layoutManager = LinearLayoutManager(binding.recyclerView.context)
        binding.recyclerView.adapter = adapter

        binding.btnClose.setOnClickListener {
            dismiss()
        }
    }

    /**
     * Stopping the load here keeps a pending listing from updating the views of a closed dialog.
     */
    override fun dismiss() {
        loadJob?.cancel()
        super.dismiss()
    }

    /**
     * Returns false at the root or when the parent cannot be read, so that onBackPressed falls
     * through to the default behaviour and closes the dialog.
     */
    fun goBack(): Boolean {
        val parent = currentPath.parentFile
        return if (parent != null && parent.canRead()) {
            navigateToDirectory(parent)
            true
        } else {
            false
        }
    }

    /**
     * Treats video, image and archive files as not selectable; subclasses can widen or narrow
     * this.
     */
    protected open fun isSelectableFile(file: File): Boolean {
        return !file.isVideoFile && !file.isImageFile && !file.isArchiveFile
    }

    override fun onBackPressed() {
        if (!goBack()) {
            super.onBackPressed()
        }
    }

    protected open fun onFileClick(file: File) {
        if (isSelectableFile(file)) {
            // Saves the file's folder, which init reads back, so the next dialog opens in the same
            // place.
            file.parentFile?.let { Pref.lastOpenedFolderPath = it.absolutePath }
            onFileSelected.invoke(file.absolutePath, selectedEncoding)
            dismiss()
        }
    }

    /**
     * submitList replaces the whole list and redraws every row, with no diffing between the old
     * and new lists.
     */
    class FileAdapter(private val onItemClick: (File) -> Unit) :
        RecyclerView.Adapter<FileAdapter.ViewHolder>() {

        private var items: List<File> = emptyList()

        fun submitList(files: List<File>) {
            items = files
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_file_explorer, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(items[position])
        }

        override fun getItemCount(): Int = items.size

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            private val icon: ImageView = view.findViewById(R.id.icon)
            private val name: TextView = view.findViewById(R.id.name)

            /**
             * The first matching case wins, so a folder named x.ttf still gets the folder icon.
             */
            fun bind(file: File) {
                name.text = file.name
                icon.setImageResource(
                    when {
                        file.isDirectory -> R.drawable.ic_folder
                        file.isTextFile -> R.drawable.ic_description_file
                        file.isImageFile -> R.drawable.ic_image
                        file.isVideoFile -> R.drawable.ic_video
                        file.isFontFile -> R.drawable.ic_font
                        else -> R.drawable.ic_file
                    }
                )
                // The listener is set again on each bind because holders are recycled, and it
                // captures the file for this position.
                itemView.setOnClickListener { onItemClick(file) }
            }
        }
    }

    open fun setupEncodingSpinner() {
        val captions = context.resources.getStringArray(R.array.encoding_captions)
        val values = context.resources.getStringArray(R.array.encoding_values)
        val adapter = ArrayAdapter(context, android.R.layout.simple_spinner_item, captions)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        binding.spinnerEncoding.adapter = adapter

        // Установить выбор сохраненной кодировки
        val defaultEncoding = Pref.defaultFileEncoding
        // indexOf gives -1 for an encoding that is not listed, in which case the spinner shows the
        // first entry.
        val selectedIndex = values.indexOf(defaultEncoding).takeIf { it >= 0 } ?: 0
        binding.spinnerEncoding.setSelection(selectedIndex)
        selectedEncoding = defaultEncoding

        binding.spinnerEncoding.onItemSelectedListener =
            object : android.widget.AdapterView.OnItemSelectedListener {
                // The captions and values arrays must have the same length and order, since a
                // caption's position indexes the values array.
                override fun onItemSelected(
                    parent: android.widget.AdapterView<*>?,
                    view: android.view.View?,
                    position: Int,
                    id: Long
                ) {
                    // Используем position как индекс в массиве values вместо id spinner
                    selectedEncoding = values[position]
                }

                override fun onNothingSelected(parent: android.widget.AdapterView<*>?) {}
            }
    }
}

// Helper extension for file type checks
val File.isTextFile: Boolean
    get() = FileExtension.isTextExtension(extension)

/**
 * Kotlin's extension is the text after the last dot and is empty when the name has no dot, so such
 * files match no type.
 */
val File.isImageFile: Boolean
    get() = FileExtension.isImageExtension(extension)

val File.isArchiveFile: Boolean
    get() = FileExtension.isArchiveExtension(extension)

/**
 * Only ttf counts as a font, in any letter case: Font.TTF matches, while a.otf does not.
 */
val File.isFontFile: Boolean
    get() = extension.equals("ttf", ignoreCase = true)

val File.isVideoFile: Boolean
    get() = FileExtension.isVideoExtension(extension)
