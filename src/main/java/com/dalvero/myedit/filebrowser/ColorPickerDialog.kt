/*
 * Picks a colour with red, green and blue sliders (opaque) or typed as #RRGGBB / #AARRGGBB; the
 * preview follows both. OK reports the colour, Cancel reports nothing (or, to a listener given
 * as an OnColorSelectedListener, reports the cancel).
 */
package com.dalvero.myedit.filebrowser

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.SeekBar
import androidx.core.widget.doAfterTextChanged
import com.dalvero.myedit.R

class ColorPickerDialog(
    context: Context,
    initialColor: Int,
    private val onColorSelected: (Int) -> Unit
) : Dialog(context) {

    interface OnColorSelectedListener {
        fun onColorSelected(dialog: ColorPickerDialog, color: Int)
        fun onColorCancelled(dialog: ColorPickerDialog)
    }

    private var listener: OnColorSelectedListener? = null

    /**
     * Builds the dialog with an empty callback and stores the listener only after init has run.
     * This is fine because init reads the listener only inside the button handlers.
     */
    constructor(context: Context, initialColor: Int, listener: OnColorSelectedListener) : this(context, initialColor, {}) {
        this.listener = listener
    }

    private var color = initialColor
    private val preview: View
    private val sliders: List<SeekBar>
    private val hexInput: EditText
    /**
     * True while show writes the views, so the text watcher ignores the hex text that show sets
     * itself. Slider changes made there arrive with fromUser false and are ignored too.
     */
    private var updating = false

    init {
        setContentView(R.layout.dialog_color_picker)
        preview = findViewById(R.id.color_preview)
        hexInput = findViewById(R.id.et_color_hex)
        sliders = listOf(R.id.seek_red, R.id.seek_green, R.id.seek_blue).map { findViewById<SeekBar>(it) }
        sliders.forEach { slider ->
            slider.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    // Reads all three sliders, not just the one moved. Color.rgb makes the colour
                    // opaque, so 255, 0, 0 gives 0xFFFF0000 and any alpha typed before is dropped.
                    if (fromUser) show(Color.rgb(sliders[0].progress, sliders[1].progress, sliders[2].progress))
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) = Unit
                override fun onStopTrackingTouch(seekBar: SeekBar) = Unit
            })
        }
        hexInput.doAfterTextChanged { text ->
            if (!updating) runCatching { Color.parseColor(text.toString()) }.onSuccess { show(it, fromText = true) }
        }
        findViewById<Button>(R.id.btn_color_cancel).setOnClickListener {
            listener?.onColorCancelled(this)
            dismiss()
        }
        findViewById<Button>(R.id.btn_color_ok).setOnClickListener {
            // A listener's Unit result is non-null, so the lambda runs only when no listener was
            // set.
            listener?.onColorSelected(this, color) ?: onColorSelected(color)
            dismiss()
        }
        // Fills the preview, sliders and hex field with the starting colour; the listeners are
        // already attached, which is why the guards above are needed.
        show(initialColor)
    }

    private fun show(newColor: Int, fromText: Boolean = false) {
        color = newColor
        updating = true
        preview.setBackgroundColor(newColor)
        sliders[0].progress = Color.red(newColor)
        sliders[1].progress = Color.green(newColor)
        sliders[2].progress = Color.blue(newColor)
        // Writes all eight digits, alpha included, so opaque red shows as #FFFF0000.
        if (!fromText) hexInput.setText(String.format("#%08X", newColor))
        updating = false
    }
}
