/*
 * Binds the settings screen's appearance controls to the values stored in Pref. Each setup
 * function first paints its preview from the stored value, then installs a click listener that
 * opens a picker dialog. The dialog callback writes Pref, repaints the preview and sets
 * hasChanges. The background-image switch chooses between the image controls and the color
 * controls, and it gates the snow switch, forcing snow off when images are off. Font loading runs
 * on the IO dispatcher inside lifecycleScope.
 */
package com.dalvero.myedit

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.TextView

import androidx.lifecycle.lifecycleScope

import com.dalvero.myedit.filebrowser.ColorPickerDialog
import com.dalvero.myedit.filebrowser.FontPickerDialog
import com.dalvero.myedit.kotlin.isAlive
import com.dalvero.myedit.preference.Pref
import com.dalvero.myedit.util.FontUtil
import org.test.flashtest.util.LogUtil

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

fun SettingsActivity.applyFont(textView: TextView) {
    lifecycleScope.launch {
        try {
            // Resolves the typeface off the main thread, then resumes on the scope's dispatcher to
            // assign it to the view.
            val typeface = withContext(Dispatchers.IO) {
                FontUtil.getTypefaceFromPreference(Pref.fontPath, Pref.fontName)
            }
            // The activity can be destroyed while the font loads, so the assignment is skipped
            // when isAlive is false.
            if (!this@applyFont.isAlive()) return@launch
            textView.typeface = typeface
        } catch (e: Exception) {
            e.printStackTrace()
            LogUtil.e("EditorFragment", "Failed to apply font. fontPath = ${Pref.fontPath} fontName = ${Pref.fontName}", e)
        }
    }
}


fun SettingsActivity.setupBackgroundColorPicker() {
    updateBackgroundColorPreview(Pref.wholeBackground)
    binding.btnChooseBackgroundColor.setOnClickListener {
        ColorPickerDialog(
            this,
            Pref.wholeBackground
        ) { selectedColor ->
            Pref.wholeBackground = selectedColor
            updateBackgroundColorPreview(selectedColor)
            hasChanges = true
        }.show()
    }
}

fun SettingsActivity.setupBackgroundSettings() {
    // This is set before the listener is attached, so loading the stored value does not run the
    // change handler.
    binding.switchUseBackgroundImage.isChecked = Pref.useBackgroundImage
    binding.switchUseBackgroundImage.setOnCheckedChangeListener { _, isChecked ->
        if (Pref.useBackgroundImage != isChecked) {
            Pref.useBackgroundImage = isChecked
            hasChanges = true
            updateBackgroundImageRelatedUI(isChecked)
            // 下雪按钮状态随背景图片开关变化
            updateSnowEffectSwitch(isChecked)
        }
    }
    // Applies the initial state. updateSnowEffectSwitch can still set hasChanges here if the snow
    // switch is checked while images are off.
    updateBackgroundImageRelatedUI(Pref.useBackgroundImage)
    updateSnowEffectSwitch(Pref.useBackgroundImage)
    setupBackgroundColorPicker()
}

fun SettingsActivity.updateBackgroundColorPreview(color: Int) {
    val drawable = GradientDrawable()
    drawable.shape = GradientDrawable.OVAL
    drawable.setColor(color)
    // Stroke width is in pixels, so the light-gray outline keeps the oval visible even when the
    // fill matches the surrounding background.
    drawable.setStroke(2, Color.LTGRAY)
    binding.backgroundColorPreview.background = drawable
}

fun SettingsActivity.updateBackgroundImageRelatedUI(useBackgroundImage: Boolean) {
    // Exactly one group is visible: the image preview with its buttons, or the solid color row.
    if (useBackgroundImage) {
        binding.layoutBackgroundImagePreview.visibility = View.VISIBLE
        binding.btnRemoveBackgroundImage.visibility = View.VISIBLE
        binding.btnChooseBackgroundImage.visibility = View.VISIBLE
        binding.layoutBackgroundColor.visibility = View.GONE
    } else {
        binding.layoutBackgroundImagePreview.visibility = View.GONE
        binding.btnRemoveBackgroundImage.visibility = View.GONE
        binding.btnChooseBackgroundImage.visibility = View.GONE
        binding.layoutBackgroundColor.visibility = View.VISIBLE
    }
}

// 根据背景图片开关状态更新下雪开关启用状态
fun SettingsActivity.updateSnowEffectSwitch(enabled: Boolean) {
    // Re-enabling only unlocks the switch. Snow stays off until the user turns it back on.
    binding.switchSnowEffect.isEnabled = enabled
    // 如果背景图片关闭，同时关闭下雪效果
    if (!enabled && binding.switchSnowEffect.isChecked) {
        binding.switchSnowEffect.isChecked = false
        Pref.isSnowEffectEnabled = false
        hasChanges = true
    }
}

fun SettingsActivity.setupFontPicker() {
    binding.tvCurrentFont.text = Pref.fontName
    // Shows the stored font name immediately. The typeface itself arrives asynchronously.
    applyFont(binding.tvCurrentFont)
    binding.btnChooseFont.setOnClickListener {
        FontPickerDialog(this, Pref.fontPath, Pref.fontName) { newFontPath, newFontName ->
            Pref.fontPath = newFontPath ?: ""
            Pref.fontName = newFontName
            binding.tvCurrentFont.text = Pref.fontName
            applyFont(binding.tvCurrentFont)
            hasChanges = true
        }.show()
    }
}

fun SettingsActivity.setupLineDividerColorPicker() {
    updateLineDividerColorPreview(Pref.lineDivider)
    binding.btnChooseLineDividerColor.setOnClickListener {
        ColorPickerDialog(
            this,
            Pref.lineDivider
        ) { selectedColor ->
            Pref.lineDivider = selectedColor
            updateLineDividerColorPreview(selectedColor)
            hasChanges = true
        }.show()
    }
}

fun SettingsActivity.setupLineNumberBackgroundColorPicker() {
    updateLineNumberBackgroundColorPreview(Pref.lineNumberBackground)
    binding.btnChooseLineNumberBackgroundColor.setOnClickListener {
        ColorPickerDialog(
            this,
            Pref.lineNumberBackground
        ) { selectedColor ->
            Pref.lineNumberBackground = selectedColor
            updateLineNumberBackgroundColorPreview(selectedColor)
            hasChanges = true
        }.show()
    }
}

fun SettingsActivity.setupLineNumberColorPicker() {
    updateLineNumberColorPreview(Pref.lineNumber)
    binding.btnChooseLineNumberColor.setOnClickListener {
        ColorPickerDialog(this, Pref.lineNumber) { selectedColor ->
            Pref.lineNumber = selectedColor
            // The current-line number color is overwritten too, so both line number colors end up
            // equal after a pick.
            Pref.lineNumberCurrent = selectedColor
            updateLineNumberColorPreview(selectedColor)
            hasChanges = true
        }.show()
    }
}

/**
 * Uses the same oval preview pattern as the other preview functions, differing only in the target
 * view.
 */
fun SettingsActivity.updateLineDividerColorPreview(color: Int) {
    val drawable = GradientDrawable()
    drawable.shape = GradientDrawable.OVAL
    drawable.setColor(color)
    drawable.setStroke(2, Color.LTGRAY)
    binding.lineDividerColorPreview.background = drawable
}

fun SettingsActivity.updateLineNumberBackgroundColorPreview(color: Int) {
    val drawable = GradientDrawable()
    drawable.shape = GradientDrawable.OVAL
    drawable.setColor(color)
    drawable.setStroke(2, Color.LTGRAY)
    binding.lineNumberBackgroundColorPreview.background = drawable
}

fun SettingsActivity.updateLineNumberColorPreview(color: Int) {
    val drawable = GradientDrawable()
    drawable.shape = GradientDrawable.OVAL
    drawable.setColor(color)
    drawable.setStroke(2, Color.LTGRAY)
    binding.lineNumberColorPreview.background = drawable
}
