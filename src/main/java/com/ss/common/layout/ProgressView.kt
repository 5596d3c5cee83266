package com.ss.common.layout

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import com.ss.R
import com.ss.common.extensions.getColorFromApp

/**
 * A thin rounded bar filled in proportion to the progress, a fraction from 0 to 1 (the recorder
 * shows its download progress with it).
 */
class ProgressView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : View(context, attrs, defStyleAttr) {

    private var progress = 0f
    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = getColorFromApp(R.color.ss_opacity, context) }
    private val progressPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = getColorFromApp(R.color.ss_cyan, context) }
    private val rect = RectF()

    /**
     * Values outside 0..1 are clamped. postInvalidate lets the download thread set it.
     */
    fun setProgress(progress: Float) {
        val value = if (progress.isNaN()) 0f else progress.coerceIn(0f, 1f)
        if (value != this.progress) {
            this.progress = value
            postInvalidate()
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val radius = height / 2f
        rect.set(0f, 0f, width.toFloat(), height.toFloat())
        canvas.drawRoundRect(rect, radius, radius, trackPaint)
        rect.right = width * progress
        canvas.drawRoundRect(rect, radius, radius, progressPaint)
    }
}
