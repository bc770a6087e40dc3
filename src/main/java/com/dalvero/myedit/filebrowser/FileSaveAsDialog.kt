/*
 * A save-as dialog that lets the user browse folders, type a file name and extension, and pick an
 * encoding, then reports the result through onFileSave as an absolute path, or null when no save
 * is made, plus the encoding. Folder listings are read on an IO coroutine in loadDirectory.
 * navigateToDirectory, the home button and goBack all lead into it, and each new load cancels the
 * previous loadJob. saveFile checks the name, tests for an existing file off the main thread and
 * asks before overwriting. Only the paths that report a real path store currentPath in
 * Pref.lastOpenedFolderPath.
 */
package com.dalvero.myedit.filebrowser

import android.app.Dialog
import android.content.Context
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import extensions.setDebouncedClickListener
import com.dalvero.myedit.R
import com.dalvero.myedit.databinding.DialogFileSaveAsBinding
import com.dalvero.myedit.kotlin.getBoldString
import com.dalvero.myedit.preference.Pref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

class FileSaveAsDialog(
    context: Context,
    currentFileName: String = "",
    private val initialEncoding: String,
    private val onFileSave: (String?, String) -> Unit
) : Dialog(context) {

    /**
     * Coroutines start on the main thread so they can update views directly, and only the blocking
     * file calls switch to Dispatchers.IO.
     */
    private val scope = CoroutineScope(Dispatchers.Main)
    private val binding = DialogFileSaveAsBinding.inflate(LayoutInflater.from(context))
    /**
     * This is both the folder on screen and the folder the file is saved into. It is set in init
     * before the first load and later changed only by navigateToDirectory.
     */
    private var currentPath: File

    private var loadJob: Job? = null
    /**
     * Only directories are ever submitted to this adapter, and a click on one opens it.
     */
    private val adapter = FileAdapter { file ->
        if (file.isDirectory) {
            navigateToDirectory(file)
        }
    }
    private var selectedEncoding = initialEncoding

    init {
        setContentView(binding.root)

        // Определяем начальный путь
        val lastOpenedFolderPath = Pref.lastOpenedFolderPath
        // The last folder is reused only if it is non-empty, still exists and is a directory.
        // Otherwise the dialog starts at the external storage root.
        currentPath = if (lastOpenedFolderPath.isNotEmpty() &&
            File(lastOpenedFolderPath).exists() &&
            File(lastOpenedFolderPath).isDirectory
        ) {
            File(lastOpenedFolderPath)
        } else {
            Environment.getExternalStorageDirectory()
        }

        setupViews()
        setupEncodingSpinner()
        // The spinner is set up before this call, so selectedEncoding is already resolved by the
        // time the user can act.
        loadDirectory(currentPath)

        // Устанавливаем имя файла и расширение
        if (currentFileName.isNotEmpty()) {
            // For "notes.txt" this gives "notes" and "txt", and for "a.tar.gz" it gives "a.tar"
            // and "gz". For "README" the name is the whole string and the extension is empty, so
            // the extension field keeps its default.
            val fileName = currentFileName.substringBeforeLast(".")
            val extension = currentFileName.substringAfterLast(".", "")
            binding.etFileName.setText(fileName)
            if (extension.isNotEmpty()) {
                binding.etFileExtension.setText(extension)
            }
        }

        // The height is 80% of the screen, so a 2000 px display gives 1600 px.
        window?.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            (context.resources.displayMetrics.heightPixels * 0.8).toInt()
        )
    }

    private fun loadDirectory(directory: File) {
        // Cancelling here keeps a slow listing of an earlier folder from landing after the current
        // one.
        loadJob?.cancel()
        binding.tvCurrentPath.text = directory.absolutePath
        binding.progressBar.visibility = View.VISIBLE
        binding.recyclerView.visibility = View.GONE

        loadJob = scope.launch {
            try {
                // listFiles returns null for an unreadable folder or an I/O error, and that case
                // becomes an empty list. Names are sorted without regard to case.
                val directories = withContext(Dispatchers.IO) {
                    directory.listFiles()
                        ?.filter { it.isDirectory }
                        ?.sortedBy { it.name.lowercase() }
                        ?: emptyList()
                }

                // This skips the update if the job was cancelled while the IO work was running.
                if (isActive) {
                    binding.progressBar.visibility = View.GONE
                    binding.recyclerView.visibility = View.VISIBLE
                    adapter.submitList(directories)
                }
            } catch (e: Exception) {
                // A cancelled job leaves the views to the newer load. Any other exception brings
                // the list back into view with its previous items unchanged.
                if (e is CancellationException) throw e
                e.printStackTrace()
                binding.progressBar.visibility = View.GONE
                binding.recyclerView.visibility = View.VISIBLE
            }
        }
    }

    private fun navigateToDirectory(directory: File) {
        // An unreadable folder is never entered, so currentPath only changes to a folder that can
        // be read.
        if (directory.canRead()) {
            loadJob?.cancel()
            currentPath = directory
            loadDirectory(directory)
        } else {
            Toast.makeText(context, R.string.error_cannot_read_directory, Toast.LENGTH_SHORT).show()
        }
    }

    private fun saveFile() {
        val fileName = binding.etFileName.text.toString().trim()
        val extension = binding.etFileExtension.text.toString().trim()

        if (fileName.isEmpty()) {
            Toast.makeText(context, R.string.error_file_name_empty, Toast.LENGTH_SHORT).show()
            return
        }

        // Проверка на корректность имени файла
        if (fileName.contains(Regex("[/\\\\:*?\"<>|]")) || extension.contains(Regex("[/\\\\:*?\"<>|]"))) {
            Toast.makeText(context, R.string.error_invalid_file_name, Toast.LENGTH_SHORT).show()
            return
        }

        // The name "notes" with the extension "md" becomes "notes.md". An empty extension leaves
        // the name as typed.
        val fullFileName = if (extension.isNotEmpty()) {
            "$fileName.$extension"
        } else {
            fileName
        }

        val file = File(currentPath, fullFileName)

        scope.launch {
            // The existence check runs on IO, and the dialog resumes on the main thread before it
            // shows anything.
            val fileExists = withContext(Dispatchers.IO) { file.exists() }
            if (fileExists) {
                // Overwriting needs confirmation. Cancelling or dismissing this alert reports
                // null, so the caller writes nothing.
                AlertDialog.Builder(context)
                    .setTitle(R.string.dialog_file_exists_title)
                    .setMessage(context.getBoldString(R.string.dialog_file_exists_message, fullFileName))
                    .setPositiveButton(R.string.dialog_overwrite) { _, _ ->
                        Pref.lastOpenedFolderPath = currentPath.absolutePath
                        onFileSave(file.absolutePath, selectedEncoding)
                        dismiss()
                    }
                    .setNegativeButton(R.string.dialog_cancel) { _, _ ->
                        onFileSave(null, selectedEncoding)
                        dismiss()
                    }
                    .setOnCancelListener {
                        onFileSave(null, selectedEncoding)
                        dismiss()
                    }
                    .show()
            } else {
                Pref.lastOpenedFolderPath = currentPath.absolutePath
                onFileSave(file.absolutePath, selectedEncoding)
                dismiss()
            }
        }
    }

    private fun setupEncodingSpinner() {
        // Both arrays drop their first entry, which keeps the captions and values aligned by index
        // for the spinner positions.
        val encodingCaptions = context.resources.getStringArray(R.array.encoding_captions).drop(1)
        val encodingValues = context.resources.getStringArray(R.array.encoding_values).drop(1)
        val adapter = ArrayAdapter(
            context,
            android.R.layout.simple_spinner_item,
            encodingCaptions
        )
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        binding.spinnerEncoding.adapter = adapter
        // If initialEncoding is not among the values, indexOf returns -1, which is clamped to 0.
        // selectedEncoding then becomes the first remaining value rather than initialEncoding.
        val selectedIndex = encodingValues.indexOf(initialEncoding).coerceAtLeast(0)
        binding.spinnerEncoding.setSelection(selectedIndex)
        selectedEncoding = encodingValues[selectedIndex]

        binding.spinnerEncoding.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                selectedEncoding = encodingValues[position]
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
                // Ничего не делаем
            }
        }
    }

    private fun setupViews() {
        binding.recyclerView.layoutManager = LinearLayoutManager(binding.recyclerView.context)
        binding.recyclerView.adapter = adapter

        binding.btnHome.setOnClickListener {
            val homeDir = Environment.getExternalStorageDirectory()
            navigateToDirectory(homeDir)
        }

        binding.btnCancel.setOnClickListener {
            onFileSave(null, selectedEncoding)
            dismiss()
        }

        binding.btnSave.setDebouncedClickListener {
            saveFile()
        }
    }

    /**
     * Any listing still in progress is cancelled so it does not update views after the dialog
     * closes.
     */
    override fun dismiss() {
        loadJob?.cancel()
        super.dismiss()
    }

    /**
     * This moves to the parent folder and returns true. It returns false at the file system root
     * or when the parent cannot be read, and in that case currentPath stays as it is.
     */
    fun goBack(): Boolean {
        val parent = currentPath.parentFile
        if (parent != null && parent.canRead()) {
            navigateToDirectory(parent)
            return true
        }
        return false
    }

    /**
     * Back first climbs the folder tree. Only when it can climb no further does it report null and
     * close the dialog.
     */
    override fun onBackPressed() {
        if (!goBack()) {
            onFileSave(null, selectedEncoding)
            super.onBackPressed()
        }
    }

    private class FileAdapter(
        private val onItemClick: (File) -> Unit
    ) : RecyclerView.Adapter<FileAdapter.ViewHolder>() {

        private var items: List<File> = emptyList()

        /**
         * The list is replaced as a whole and fully rebound, which is enough because every load
         * delivers a complete listing.
         */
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

            fun bind(file: File) {
                name.text = file.name
                // The folder icon is fixed because only directories reach this adapter.
                icon.setImageResource(R.drawable.ic_folder)
                itemView.setOnClickListener { onItemClick(file) }
            }
        }
    }
}
