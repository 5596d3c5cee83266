/*
 * TextureView that measures itself as a square and then lays out a larger rectangle with the
 * preview's aspect ratio, centred on that square. The square side comes from the height spec in
 * landscape and from the width spec in portrait. setPreviewSize supplies the ratio, and its 1x1
 * default keeps the bounds square.
 */
package com.ss.scenes.recorder.view

import android.content.Context
import android.util.AttributeSet
import android.view.TextureView
import com.mcxiaoke.koi.log.logd

class FixedRatioCroppedTextureView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : TextureView(context, attrs, defStyleAttr) {

    private var mPreviewWidth = 1
    private var mPreviewHeight = 1
    /**
     * Orientation is read once at construction, so a later rotation has effect only on a new view.
     */
    private val isLandscape = MiscUtils.isOrientationLandscape(context)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (isLandscape) {
            super.onMeasure(heightMeasureSpec, heightMeasureSpec)
        } else {
            super.onMeasure(widthMeasureSpec, widthMeasureSpec)
        }
    }

    override fun layout(left: Int, top: Int, right: Int, bottom: Int) {
        var l = left
        var t = top
        var r = right
        var b = bottom

        if (isLandscape) {
            // Example: a 720x1280 preview gives ratio 1.78, and a 1000 px square gives h = 1777
            // and heightDiff = -388, so the top moves 388 px up and the bottom 389 px down.
            val ratio = mPreviewHeight.toFloat() / mPreviewWidth
            if (ratio >= 1) {
                val h = ((r - l) * ratio).toInt()
                val heightDiff = (bottom - top - h) / 2
                t += heightDiff
                b = t + h
            } else {
                // Example: a 1280x720 preview gives ratio 0.5625, and a 1000 px square gives w =
                // 1777, so the left edge moves 388 px left.
                val w = ((b - t) / ratio).toInt()
                val widthDiff = (r - l - w) / 2
                l += widthDiff
                r = l + w
            }
        } else {
            val ratio = mPreviewHeight.toFloat() / mPreviewWidth
            if (ratio >= 1) {
                val h = ((r - l) * ratio).toInt()
                val heightDiff = (bottom - top - h) / 2
                t += heightDiff
                b = t + h
            } else {
                val w = ((b - t) / ratio).toInt()
                val widthDiff = (r - l - w) / 2
                l += widthDiff
                r = l + w
            }
        }

        super.layout(l, t, r, b)
    }

    /**
     * Does not request a layout, so the new ratio is applied at the next layout pass.
     */
    fun setPreviewSize(previewWidth: Int, previewHeight: Int) {
        mPreviewWidth = previewWidth
        mPreviewHeight = previewHeight
        logd("CroppedTextureView", "mPreviewWidth $mPreviewWidth mPreviewHeight $mPreviewHeight")
    }
}
