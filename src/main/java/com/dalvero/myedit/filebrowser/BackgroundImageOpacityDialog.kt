/*
 * Shows one image with adjustable opacity and blur and returns the chosen values when the user
 * confirms. The init block attaches the layout, draws the preview with the caller's starting
 * values, wires the two controls and the buttons, then widens the window. Each control listener
 * stores its value in a working field and reloads the preview, always passing both current values
 * so one change never resets the other. OK hands the path and both values to the callback; Cancel
 * closes with no callback.
 */
package com.dalvero.myedit.filebrowser

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import com.bumptech.glide.Glide
import com.dalvero.myedit.databinding.DialogBackgroundImageOpacityBinding
import com.dalvero.myedit.kotlin.intoWithAlpha
import com.dalvero.myedit.kotlin.toGlideImageSource

/**
 * Dialog for adjusting background image opacity
 */
class BackgroundImageOpacityDialog(
    context: Context,
    private val imageAssetPath: String,
    private val currentOpacity: Int,
    private val currentBlur: Int,
    private val onOpacitySelected: (String, Int, Int) -> Unit
) : Dialog(context) {

    private val binding = DialogBackgroundImageOpacityBinding.inflate(LayoutInflater.from(context))
    /**
     * Working copies start at the caller's values, so pressing OK without touching a control
     * returns them unchanged.
     */
    private var selectedOpacity = currentOpacity
    private var selectedBlur = currentBlur

    init {
        setContentView(binding.root)
        
        // The preview is drawn before any listener exists, so it first shows the values the dialog
        // was opened with.
        setupPreviewImage()
        setupOpacityControl()
        setupBlurControl()
        setupButtons()
        
        // Set dialog width to match parent
        window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
    }
    
    private fun setupBlurControl() {
        // Set initial blur value
        binding.blurControl.setBlur(currentBlur)
        
        // Set up listener for blur changes
        binding.blurControl.setOnBlurChangeListener { blur ->
            selectedBlur = blur
            // Every blur step starts a full new load that also applies the latest opacity, so the
            // preview always reflects both settings together.
            updatePreviewImage()
        }
    }

    /**
     * Same load chain as updatePreviewImage; the two must stay identical or the first preview will
     * differ from later ones.
     */
    private fun setupPreviewImage() {
        Glide.with(context)
            .asBitmap()
            .load(imageAssetPath.toGlideImageSource())
            .centerCrop()
            .intoWithAlpha(binding.previewImage, selectedOpacity, selectedBlur)
    }

    private fun setupOpacityControl() {
        // Set initial opacity value
        binding.opacityControl.setOpacity(currentOpacity)
        
        // Set up listener for opacity changes
        binding.opacityControl.setOnOpacityChangeListener { opacity ->
            selectedOpacity = opacity
            // Update the preview image with new opacity
            updatePreviewImage()
        }
    }

    private fun setupButtons() {
        binding.btnCancel.setOnClickListener {
            dismiss()
        }

        binding.btnOk.setOnClickListener {
            // Only this button calls the callback, so any other way of closing the dialog reports
            // nothing.
            onOpacitySelected(imageAssetPath, selectedOpacity, selectedBlur)
            dismiss()
        }
    }

    /**
     * Shared by both control listeners; it reloads the image rather than changing the existing
     * view.
     */
    private fun updatePreviewImage() {
        Glide.with(context)
            .asBitmap()
            .load(imageAssetPath.toGlideImageSource())
            .centerCrop()
            .intoWithAlpha(binding.previewImage, selectedOpacity, selectedBlur)
    }
}
