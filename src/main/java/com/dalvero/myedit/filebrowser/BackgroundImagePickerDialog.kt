/*
 * Lists the image files in an assets folder, shows them in a three-column grid, and returns the
 * tapped image's asset URL when the user presses Apply. The init block attaches the grid and its
 * adapter to a still-empty name list and wires the buttons, then starts a coroutine that reads the
 * folder off the main thread. The coroutine fills that same list in place and tells the adapter to
 * redraw. Tapping a tile updates the adapter's selected name, refreshes the old and new tiles, and
 * stores the full URL in the dialog's field that Apply reads.
 */
package com.dalvero.myedit.filebrowser

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.dalvero.myedit.R
import com.dalvero.myedit.databinding.DialogBackgroundImagePickerBinding
import com.dalvero.myedit.kotlin.toGlideImageSource
import org.test.flashtest.util.LogUtil
import com.bumptech.glide.load.engine.DiskCacheStrategy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Dialog for selecting background images
 * Shows a 3-column grid of available background images from assets
 */
class BackgroundImagePickerDialog(
    context: Context,
    private val currentImagePath: String?,
    private val onImageSelected: (String?) -> Unit
) : Dialog(context) {

    private val binding = com.dalvero.myedit.databinding.DialogBackgroundImagePickerBinding.inflate(LayoutInflater.from(context))
    /**
     * Starts at the caller's path; if the caller passed null and no tile is tapped, Apply reports
     * null.
     */
    private var selectedImagePath: String? = currentImagePath
    /**
     * The adapter holds this exact list object, so the loader must mutate it in place rather than
     * replace it.
     */
    private val imageFileNames = mutableListOf<String>()

    internal val ASSETS_BACKIMGS_PATH = "backimgs"
    private val ASSET_FILE_PREFIX = "file:///android_asset/"

    init {
        setContentView(binding.root)

        setupRecyclerView()
        setupButtons()
        // Loading starts only after the adapter is attached, so the notification at the end of the
        // coroutine reaches it.
        loadImageFileNames()

        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    private fun loadImageFileNames() {
        // Runs on the main dispatcher, so the list changes and adapter notification happen on the
        // UI thread; only the folder listing moves to IO.
        CoroutineScope(Dispatchers.Main).launch {
            // Load assets images
            val assetsImageList = mutableListOf<String>()
            
            withContext(Dispatchers.IO) {
                try {
                    // Load assets images
                    val imageExtensions = listOf("jpg", "jpeg", "png", "webp")
                    // A null listing becomes an empty list.
                    val assetImages = context.assets.list(ASSETS_BACKIMGS_PATH)
                        ?.filter { fileName ->
                            val extension = fileName.substringAfterLast('.', "").lowercase()
                            extension in imageExtensions
                        } ?: emptyList()
                    assetsImageList.addAll(assetImages)
                } catch (e: Throwable) {
                    // Any failure leaves the list empty, so the grid shows no tiles but both
                    // buttons still work.
                    LogUtil.e("BackgroundImagePicker", "Failed to load images from assets", e)
                    e.printStackTrace()
                }
            }
            
            // Update UI
            imageFileNames.clear()
            // Clearing first makes the list equal exactly what was just loaded.
            imageFileNames.addAll(assetsImageList)
            
            LogUtil.d("BackgroundImagePicker", "Loaded ${imageFileNames.size} images from assets")
            
            // Notify adapter
            binding.imageGrid.adapter?.notifyDataSetChanged()
        }
    }
    
    private fun setupButtons() {
        binding.btnCancel.setOnClickListener {
            dismiss()
        }

        binding.btnApply.setOnClickListener {
            onImageSelected(selectedImagePath)
            dismiss()
        }
    }

    private fun setupRecyclerView() {
        binding.imageGrid.layoutManager = GridLayoutManager(binding.imageGrid.context, 3)

        // The click callback writes the dialog's own selectedImagePath, which is what Apply passes
        // on.
        val adapter = ImageAdapter(
            imageFileNames,
            selectedImagePath
        ) { imagePath ->
            selectedImagePath = imagePath
        }
        binding.imageGrid.adapter = adapter
    }

    private inner class ImageAdapter(
        private val imageNames: List<String>,
        private var selectedImagePath: String?,
        private val onImageClick: (String) -> Unit
    ) : RecyclerView.Adapter<ImageAdapter.ViewHolder>() {

        var selectedImageName: String = selectedImagePath.orEmpty().substringAfterLast("/")

        override fun getItemCount() = imageNames.size

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val fileName = imageNames[position]
            // A tile shows the check only when its name equals the adapter's current selection.
            holder.bind(fileName, fileName == selectedImageName)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_background_image, parent, false)
            return ViewHolder(view)
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val imagePreview: ImageView = itemView.findViewById(R.id.image_preview)
            private val checkIcon: ImageView = itemView.findViewById(R.id.check_icon)

            /**
             * Runs on every bind, because recycled holders must get a fresh image, check state and
             * click listener for their new position.
             */
            fun bind(imageName: String, isSelected: Boolean) {
                // Load image from assets
                try {
                    Glide.with(context)
                        .load(
                            (ASSET_FILE_PREFIX + ASSETS_BACKIMGS_PATH + "/" + imageName).toGlideImageSource()
                        )
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .centerCrop()
                        .placeholder(android.R.color.darker_gray)
                        .error(android.R.color.transparent)
                        .into(imagePreview)
                } catch (e: Exception) {
                    LogUtil.e("ImageAdapter", "Failed to load image: $imageName", e)
                    e.printStackTrace()
                    // Clears the tile if the load throws while the request is being set up.
                    imagePreview.setImageResource(android.R.color.transparent)
                }

                // Show/hide check icon
                checkIcon.visibility = if (isSelected) View.VISIBLE else View.GONE

                // Handle click
                itemView.setOnClickListener {
                    // Update selected image
                    val oldSelectedName = selectedImageName
                    // Selection lives in the adapter, so later rebinds read this new name.
                    selectedImageName = imageName

                    // Update selected image path (assets format)
                    val assetPath = ASSET_FILE_PREFIX + ASSETS_BACKIMGS_PATH + "/" + imageName

                    // Notify changes
                    val oldPosition = imageNames.indexOf(oldSelectedName)
                    // The old tile is found by name; indexOf returns -1 when the previous
                    // selection is not in the list, and then only the new tile is refreshed.
                    if (oldPosition >= 0) {
                        notifyItemChanged(oldPosition)
                    }
                    // Refreshing the tapped tile rebinds it with the check shown.
                    notifyItemChanged(adapterPosition)

                    // Call callback
                    onImageClick(assetPath)
                }
            }
        }
    }
}
