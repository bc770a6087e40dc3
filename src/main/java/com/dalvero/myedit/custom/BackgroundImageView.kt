/*
 * The picture behind the editor (and its previews): the bitmap drawn cropped to the view, with an
 * opacity and a blur given in percent.
 */
package com.dalvero.myedit.custom

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import com.dalvero.myedit.kotlin.applyBlur

class BackgroundImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    init {
        scaleType = ScaleType.CENTER_CROP
    }

    fun setImageBitmap(bitmap: Bitmap, alphaPercent: Int, blurPercent: Int) {
        setImageBitmap(bitmap)
        alpha = alphaPercent.coerceIn(0, 100) / 100f
        applyBlur(blurPercent)
    }

    fun clearBackgroundImage() {
        setImageDrawable(null)
        applyBlur(0)
    }
}
