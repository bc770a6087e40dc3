package com.dalvero.myedit.kotlin

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.dalvero.myedit.custom.BackgroundImageView
import com.dalvero.myedit.preference.PreferenceUtil
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun String?.fileExists(): Boolean {
    // Null or empty gives false. Assets have no File, so they are probed by opening and closing
    // them, and any failure counts as missing.
    return if (isNullOrEmpty()) false
    else if (startsWith("assets://")) {
        withContext(Dispatchers.IO) {
            try {
                PreferenceUtil.appContext.assets.open(removePrefix("assets://")).close()
                true
            } catch (e: Exception) {
                false
            }
        }
    } else if (startsWith("file:///android_asset/")) {
        withContext(Dispatchers.IO) {
            try {
                PreferenceUtil.appContext.assets.open(removePrefix("file:///android_asset/")).close()
                true
            } catch (e: Exception) {
                false
            }
        }
    } else withContext(Dispatchers.IO) { File(this@fileExists).exists() }
}

fun RequestBuilder<Bitmap>.intoWithAlpha(imageView: BackgroundImageView, alphaPercent: Int, blurPercent: Int) {
    // A custom target routes the bitmap through setImageBitmap with the alpha and blur
    // percentages, and a cleared load clears the background.
    into(object : CustomTarget<Bitmap>() {
        override fun onLoadCleared(placeholder: Drawable?) {
            imageView.clearBackgroundImage()
        }

        override fun onResourceReady(
            resource: Bitmap,
            transition: Transition<in Bitmap>?,
        ) {
            imageView.setImageBitmap(resource, alphaPercent, blurPercent)
        }
    })
}

fun Context.loadBackgroundImage(source: String): RequestBuilder<Bitmap> =
    Glide.with(this)
        .asBitmap()
        .load(source.toGlideImageSource())
        .diskCacheStrategy(DiskCacheStrategy.ALL)

fun String.toGlideImageSource(): Any {
    return when {
        this.startsWith("assets://") -> "file:///android_asset/" + this.removePrefix("assets://")
        this.startsWith("file:///android_asset/") -> this
        else -> File(this)
    }
}

fun BackgroundImageView.loadBackgroundImage(
    source: String,
    alphaPercent: Int,
    blurPercent: Int,
) {
    context.loadBackgroundImage(source)
        .centerCrop()
        .intoWithAlpha(this, alphaPercent, blurPercent)
}
