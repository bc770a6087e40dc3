/*
 * Blurs an ImageView by a strength of 0 to 100 percent, mapped to a radius of up to 25 pixels. On
 * Android 12 and later it sets a RenderEffect on the view. Earlier versions blur a copy of the
 * drawable's bitmap with RenderScript and set that copy as the image.
 */
package com.dalvero.myedit.kotlin

import android.graphics.Bitmap
import android.os.Build
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicBlur
import android.widget.ImageView

fun ImageView.applyBlur(percent: Int) {
    // Example: 40 percent gives 0.4 × 25 = 10 px. Values outside 0 to 100 are clamped first, and 0
    // removes the effect.
    val radius = (percent.coerceIn(0..100) / 100f) * 25f // hasta 25 px
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        this.setRenderEffect(
            if (radius > 0f)
                android.graphics.RenderEffect.createBlurEffect(
                    radius, radius, android.graphics.Shader.TileMode.CLAMP
                )
            else null
        )
    } else {
        // ✅ Fallback para API < 31 usando RenderScript (deprecated)
        applyBlurLegacy(this, radius)
    }
}

private fun applyBlurLegacy(view: ImageView, radius: Float) {
    // Only a BitmapDrawable is handled; any other drawable leaves the view unchanged.
    val bitmap = (view.drawable as? android.graphics.drawable.BitmapDrawable)?.bitmap ?: return
    if (radius == 0f) {
        view.setImageBitmap(bitmap)
        return
    }

    val blurredBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true)
    val rs = RenderScript.create(view.context)
    val input = Allocation.createFromBitmap(rs, blurredBitmap)
    val output = Allocation.createTyped(rs, input.type)

    val theIntrinsic = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs))
    theIntrinsic.setRadius(radius)
    theIntrinsic.setInput(input)
    theIntrinsic.forEach(output)

    output.copyTo(blurredBitmap)
    rs.destroy()

    view.setImageBitmap(blurredBitmap)
}
