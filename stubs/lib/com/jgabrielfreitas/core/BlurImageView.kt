// Stand-in for com.jgabrielfreitas.core.BlurImageView (jgabrielfreitas BlurImageView): an ImageView that
// blurs the image it shows; only what the app calls.
package com.jgabrielfreitas.core

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

class BlurImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    AppCompatImageView(context, attrs, defStyleAttr) {

    /** Replaces the shown drawable by a copy blurred over [radius] pixels (box blur, three passes). */
    fun setBlur(radius: Int) {
        val source = drawable ?: return
        if (radius <= 0) return
        // a quarter-size copy is blurred: faster, and scaling it back up smooths it further
        val w = maxOf(source.intrinsicWidth.takeIf { it > 0 } ?: width, 4) / 4
        val h = maxOf(source.intrinsicHeight.takeIf { it > 0 } ?: height, 4) / 4
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val oldBounds = source.copyBounds()
        source.setBounds(0, 0, w, h)
        source.draw(Canvas(bitmap))
        source.bounds = oldBounds
        val pixels = IntArray(w * h)
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
        val r = maxOf(radius / 4, 1)
        repeat(3) {
            boxBlur(pixels, w, h, r, horizontal = true)
            boxBlur(pixels, w, h, r, horizontal = false)
        }
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h)
        setImageBitmap(bitmap)
    }

    private fun boxBlur(pixels: IntArray, w: Int, h: Int, r: Int, horizontal: Boolean) {
        val lines = if (horizontal) h else w
        val length = if (horizontal) w else h
        val line = IntArray(length)
        for (l in 0 until lines) {
            val index = { i: Int -> if (horizontal) l * w + i else i * w + l }
            for (i in 0 until length) line[i] = pixels[index(i)]
            for (i in 0 until length) {
                var a = 0; var red = 0; var g = 0; var b = 0
                val from = maxOf(0, i - r)
                val to = minOf(length - 1, i + r)
                for (j in from..to) {
                    val c = line[j]
                    a += c ushr 24; red += (c shr 16) and 0xff; g += (c shr 8) and 0xff; b += c and 0xff
                }
                val n = to - from + 1
                pixels[index(i)] = ((a / n) shl 24) or ((red / n) shl 16) or ((g / n) shl 8) or (b / n)
            }
        }
    }
}
