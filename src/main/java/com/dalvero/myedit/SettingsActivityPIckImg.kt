package com.dalvero.myedit

import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope

import extensions.setDebouncedClickListener
import com.bumptech.glide.Glide
import com.dalvero.myedit.filebrowser.BackgroundImageOpacityDialog
import com.dalvero.myedit.filebrowser.BackgroundImagePickerDialog
import com.dalvero.myedit.kotlin.fileExists
import com.dalvero.myedit.kotlin.intoWithAlpha
import com.dalvero.myedit.kotlin.isAlive
import com.dalvero.myedit.kotlin.isDestroyedCompat
import com.dalvero.myedit.kotlin.self
import com.dalvero.myedit.kotlin.toGlideImageSource
import com.dalvero.myedit.preference.Pref
import org.test.flashtest.util.LogUtil
import com.yalantis.ucrop.UCrop

import java.io.File
import java.io.FileOutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// 배경 이미지 삭제
fun SettingsActivity.removeBackgroundImage() {
    // Nothing changes until the user confirms with OK; cancel only closes the dialog.
    AlertDialog.Builder(this)
        .setTitle(R.string.remove_background_image_title)
        .setMessage(R.string.remove_background_image_message)
        .setPositiveButton(android.R.string.ok) { _, _ ->
            // 파일 삭제
            lifecycleScope.launch {
                // Deletion runs on the IO dispatcher. An empty path skips it and only an existing
                // file is deleted, so the Pref reset below always runs afterwards.
                withContext(Dispatchers.IO) {
                    val imagePath = Pref.backgroundImagePath
                    if (imagePath.isNotEmpty()) {
                        val file = File(imagePath)
                        if (file.exists()) {
                            file.delete()
                        }
                    }
                }

                // 설정 업데이트
                Pref.backgroundImagePath = ""
                // Pref is cleared even if the activity has gone; the UI updates below run only
                // while isAlive() holds.
                Pref.useBackgroundImage = false
                if (isAlive()) {
                    binding.switchUseBackgroundImage.isChecked = false
                    // Pref already holds false, so the switch's listener skips these two.
                    updateBackgroundImageRelatedUI(false)
                    updateSnowEffectSwitch(false)
                    hasChanges = true
                    updateBackgroundImagePreview()
                    Toast.makeText(self(), R.string.background_image_removed, Toast.LENGTH_SHORT).show()
                }
            }
        }
        .setNegativeButton(android.R.string.cancel, null)
        .show()
}




// 자른 이미지 저장
fun SettingsActivity.saveBackgroundImage(croppedUri: Uri) {
    // targetFile is set on IO and read back on this coroutine after withContext returns. The
    // failure handler nulls it, so a save that throws never becomes the stored path.
    lifecycleScope.launch {
        var targetFile: File? = null
        withContext(Dispatchers.IO) {
            runCatching {
                // 저장할 디렉토리 생성
                val backgroundsDir = File(filesDir, "backgrounds")
                if (!backgroundsDir.exists()) {
                    backgroundsDir.mkdirs()
                }

                // 파일명 생성
                val fileName = "bg_${System.currentTimeMillis()}.jpg"
                // The millisecond timestamp gives each saved image its own name in backgrounds, so
                // a new save does not overwrite an earlier file.
                targetFile = File(backgroundsDir, fileName)

                // 이미지 복사
                contentResolver.openInputStream(croppedUri)?.use { input ->
                    targetFile?.let{
                        FileOutputStream(it).use { output ->
                            input.copyTo(output)
                        }
                    }
                }

                // 임시 파일 삭제
                val tempFile = File(croppedUri.path!!)
                // croppedUri.path is used as a plain file path, matching the file Uri that
                // startCropActivity creates in cacheDir/temp; the cropped copy is removed once
                // copied.
                if (tempFile.exists()) {
                    tempFile.delete()
                }
            }.onFailure { e ->
                LogUtil.e("SettingsActivity", "Failed to save background image", e)
                // 실패한 파일은 경로로 저장하지 않음
                targetFile = null
                // The toast needs the main thread, so it switches out of IO here, and it is
                // skipped once the activity is no longer alive.
                if (isAlive()) {
                    withContext(Dispatchers.Main) {
                        Toast.makeText(self(), getString(R.string.image_save_failed) + ": ${e.message}", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }

        // 경로 저장 (Dispatchers.IO context 밖에서)
        if (!isDestroyedCompat()) {
            // Only a save that did not throw reaches this block. The Pref and UI steps are wrapped
            // so that a failure here is logged and shown as a toast instead of crashing the
            // coroutine.
            targetFile?.let {
                runCatching {
                    Pref.backgroundImagePath = it.absolutePath
                    Pref.useBackgroundImage = true
                    binding.switchUseBackgroundImage.isChecked = true
                    hasChanges = true

                    // 미리보기 업데이트
                    updateBackgroundImagePreview()

                    Toast.makeText(self(), R.string.background_image_saved, Toast.LENGTH_SHORT).show()

                    // 투명도 설정 다이얼로그 표시
                    showBackgroundImageOpacityDialog()
                }.onFailure { e ->
                    LogUtil.e("SettingsActivity", "Failed to save background image", e)
                    Toast.makeText(self(), "이미지 저장 실패: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}

fun SettingsActivity.setupBackgroundImagePicker() {
    // 배경 이미지 선택 버튼
    binding.btnChooseBackgroundImage.setDebouncedClickListener {
        // The source chooser is where the gallery and asset flows split.
        showImageSourceDialog()
    }


    // 배경 이미지 삭제 버튼
    binding.btnRemoveBackgroundImage.setDebouncedClickListener {
         removeBackgroundImage()
    }

    // 미리보기 클릭 시 옵션 다이얼로그
    binding.imageBackgroundPreview.setDebouncedClickListener {
        // The opacity dialog opens only when fileExists accepts the stored path; otherwise a toast
        // says no image is set.
        lifecycleScope.launch {
            val imagePath = Pref.backgroundImagePath
            if (imagePath.fileExists()) {
                showBackgroundImageOpacityDialog()
            } else {
                Toast.makeText(self(), R.string.no_background_image_set, Toast.LENGTH_SHORT).show()
            }
        }
    }
    // 초기 미리보기 업데이트
    updateBackgroundImagePreview()
}
fun SettingsActivity.showAssetBackgroundImagePicker(currentAssetPath:String?=null){
    BackgroundImagePickerDialog(
        context = this,
        currentImagePath = currentAssetPath,
        onImageSelected = { assetPath ->
            if(assetPath!=null&& assetPath.isNotEmpty()){
                Pref.backgroundImagePath=assetPath
                Pref.useBackgroundImage=true
                binding.switchUseBackgroundImage.isChecked=true
                hasChanges=true
                updateBackgroundImagePreview()
                Toast.makeText(this,R.string.background_image_saved,Toast.LENGTH_SHORT).show()
                showBackgroundImageOpacityDialog()
            }
        }
    ).show()
}


// 배경 이미지 투명도 설정 다이얼로그
fun SettingsActivity.showBackgroundImageOpacityDialog() {
    // The dialog starts from the stored alpha and blur. Each callback persists both values and
    // redraws the preview, so the preview follows every change.
    BackgroundImageOpacityDialog(
        context = this,
        imageAssetPath = Pref.backgroundImagePath,
        currentOpacity = Pref.backgroundImageAlpha,
        currentBlur = Pref.backgroundImageBlur,
        onOpacitySelected = { imagePath, alpha, blurRadius ->

            // 설정 저장
            Pref.backgroundImageAlpha=alpha
            Pref.backgroundImageBlur=blurRadius

            // 미리보기 업데이트
            updateBackgroundImagePreview()
            hasChanges=true
        }
    ).show()
}

// 배경 이미지 소스 선택 다이얼로그
fun SettingsActivity.showImageSourceDialog() {
    // The order here matters: indexes 0 and 1 in the click handler below map to gallery and
    // graphics.
    val options = arrayOf(
        ImageSourceItem(R.drawable.ic_gallery, R.string.from_gallery),
        ImageSourceItem(R.drawable.ic_graphics, R.string.from_graphics)
    )

    val adapter = object : ArrayAdapter<ImageSourceItem>(
        this@showImageSourceDialog,
        R.layout.item_image_source,
        options
    ) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // convertView is reused when given, and item_image_source is inflated only otherwise.
            // Icon and text are set on every bind, so a recycled row never keeps another item's
            // content.
            val view = convertView ?: LayoutInflater.from(context)
                .inflate(R.layout.item_image_source, parent, false)

            val item = getItem(position)
            if (item != null) {
                view.findViewById<ImageView>(R.id.icon).setImageResource(item.iconResId)
                view.findViewById<TextView>(R.id.text).setText(item.titleResId)
            }

            return view
        }
    }

    AlertDialog.Builder(this)
        .setTitle(R.string.choose_image_source)
        .setAdapter(adapter) { _, which ->
            when (which) {
                0 -> {
                    // 갤러리에서 사진 가져오기
                    pickImageLauncher.launch("image/*")
                }
                1 -> {
                    // 에셋 이미지에서 선택
                    val currentPath=Pref.backgroundImagePath
                    val currentAsset=if(currentPath.startsWith("file:///android_asset/")) currentPath else null
                    showAssetBackgroundImagePicker(currentAsset)
                }
            }
        }
        .setNegativeButton(android.R.string.cancel, null)
        .show()
}

// UCrop으로 이미지 자르기
fun SettingsActivity.startCropActivity(sourceUri: Uri) {
    // Crops are written under cacheDir/temp, which is created on demand; saveBackgroundImage
    // deletes each crop after copying it.
    val targetDir = File(cacheDir, "temp")
    if (!targetDir.exists()) {
        targetDir.mkdirs()
    }

    // The timestamped name keeps each crop in its own file.
    val destinationFile = File(targetDir, "cropped_${System.currentTimeMillis()}.jpg")
    val destinationUri = Uri.fromFile(destinationFile)

    // 크롭 화면 옵션 설정
    val options = UCrop.Options().apply {
        setCompressionQuality(90)
        setHideBottomControls(false)
        setFreeStyleCropEnabled(true)
        setToolbarColor(resources.getColor(R.color.purple_500))
        setStatusBarColor(resources.getColor(R.color.purple_700))
        setToolbarWidgetColor(resources.getColor(android.R.color.white))
        setActiveControlsWidgetColor(resources.getColor(R.color.purple_500))

        // 허용할 제스처 설정
        setAllowedGestures(3, 3, 3)
        setShowCropGrid(true)
        setShowCropFrame(true)
    }

    val uCrop = UCrop.of(sourceUri, destinationUri)
        .withOptions(options)

    cropImageLauncher.launch(uCrop.getIntent(this))
}




// 배경 이미지 미리보기 업데이트
fun SettingsActivity.updateBackgroundImagePreview() {
    // Both the preview layout and the remove button follow fileExists, so the remove button never
    // shows without an image. Alpha and blur are read from Pref at call time, so this must be
    // called again after they change.
    lifecycleScope.launch {
        val imagePath = Pref.backgroundImagePath
        if (imagePath.fileExists()) {
            binding.layoutBackgroundImagePreview.visibility = View.VISIBLE
            binding.btnRemoveBackgroundImage.visibility = View.VISIBLE

            // Glide를 사용해 이미지 로드 및 표시
            Glide.with(self())
                .asBitmap()
                .load(Pref.backgroundImagePath.toGlideImageSource())
                .centerCrop() // 중앙을 기준으로 잘라 채우기
                .intoWithAlpha(
                    binding.imageBackgroundPreview,
                    Pref.backgroundImageAlpha,
                    Pref.backgroundImageBlur
                )
        } else {
            // With no usable image, both views collapse with GONE, so they take no space in the
            // layout.
            binding.layoutBackgroundImagePreview.visibility = View.GONE
            binding.btnRemoveBackgroundImage.visibility = View.GONE
        }
    }
}
