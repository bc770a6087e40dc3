/*
 * The text editor's appearance settings: background colour or picture (from the gallery, cropped,
 * or from the bundled pictures, with opacity and blur), snow over the picture, the font, the line
 * number and divider colours, and the .bak copy beside edited files. Every change is stored in
 * Pref at once; leaving the screen answers RESULT_OK when something changed, so that the editor
 * re-applies the settings to its tabs.
 */
package com.dalvero.myedit

import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.dalvero.myedit.databinding.ActivitySettingsBinding
import com.dalvero.myedit.preference.Pref
import com.dalvero.myedit.preference.PreferenceUtil
import com.yalantis.ucrop.UCrop

class SettingsActivity : AppCompatActivity() {
    lateinit var binding: ActivitySettingsBinding
    var hasChanges = false

    val pickImageLauncher = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { startCropActivity(it) }
    }

    val cropImageLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val output = result.data?.takeIf { result.resultCode == RESULT_OK }?.let { UCrop.getOutput(it) }
        output?.let { saveBackgroundImage(it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        PreferenceUtil.init(this)
        binding = ActivitySettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // the snow switch is set first: the background-image setup turns it off with the picture
        binding.switchSnowEffect.isChecked = Pref.isSnowEffectEnabled
        binding.switchSnowEffect.setOnCheckedChangeListener { _, isChecked ->
            Pref.isSnowEffectEnabled = isChecked
            hasChanges = true
        }
        binding.switchCreateBackupFile.isChecked = Pref.createBackupFile
        binding.switchCreateBackupFile.setOnCheckedChangeListener { _, isChecked ->
            Pref.createBackupFile = isChecked
            hasChanges = true
        }
        setupBackgroundSettings()
        setupBackgroundImagePicker()
        setupFontPicker()
        setupLineNumberColorPicker()
        setupLineNumberBackgroundColorPicker()
        setupLineDividerColorPicker()
    }

    override fun finish() {
        setResult(if (hasChanges) RESULT_OK else RESULT_CANCELED)
        super.finish()
    }
}

/**
 * A row of the image-source chooser.
 */
data class ImageSourceItem(val iconResId: Int, val titleResId: Int)
