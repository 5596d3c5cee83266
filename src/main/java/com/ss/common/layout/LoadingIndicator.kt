/*
 * Draws a fixed-size row of three dots and highlights one at a time, moving the highlight every
 * 500 ms while the view is attached to a window. A self-reposting Runnable on a Handler drives the
 * animation: attaching starts it and detaching removes it. Callers must call init with a colour,
 * because both colours stay 0, which is fully transparent, until then.
 */
package com.ss.common.layout

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Handler
import android.util.AttributeSet
import android.view.View
import com.mcxiaoke.koi.ext.dpToPx
import com.ss.common.extensions.adjustAlpha

class LoadingIndicator @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : View(context, attrs, defStyleAttr) {
    lateinit private var indicatingRunnable: Runnable
    private val indicatingHandler = Handler()
    private var indicatorColor: Int = 0
    private var indicatorLightColor: Int = 0

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL_AND_STROKE }

    companion object {
        private val indicatorRadius = 5f.dpToPx().toFloat()
        private val indicatorDistance = 20f.dpToPx().toFloat()
        private val indicatorCount = 3
        private val indicatingInterval = 500L
    }

    private var indicatorIndex = 0

    init {
        indicatingRunnable = object: Runnable {
            override fun run() {
                // The index cycles 0, 1, 2, 0, and the Runnable reposts itself, so a single post
                // keeps the loop running until it is removed.
                indicatorIndex = (indicatorIndex + 1) % indicatorCount
                invalidate()
                indicatingHandler.postDelayed(this, indicatingInterval)
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        indicatingHandler.postDelayed(indicatingRunnable, indicatingInterval)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        indicatingHandler.removeCallbacks(indicatingRunnable)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The measure specs are ignored. A 5dp radius and 20dp spacing give 10 + 40 = 50dp of
        // width and 10dp of height.
        val width = indicatorRadius * 2 + indicatorDistance * (indicatorCount - 1)
        val height = indicatorRadius * 2
        setMeasuredDimension(width.toInt(), height.toInt())
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        for (i in 0 until indicatorCount) {
            // The centres fall at 5dp, 25dp and 45dp, so the outer dots touch the view's edges.
            val cx = indicatorDistance * i + indicatorRadius
            val cy = indicatorRadius
            val radius = indicatorRadius
            if (i == indicatorIndex) {
                paint.color = indicatorColor
            } else {
                paint.color = indicatorLightColor
            }
            canvas.drawCircle(cx, cy, radius, paint)
        }
    }

    fun init(indicatorColor: Int) {
        this.indicatorColor = indicatorColor
        // Dots that are not highlighted use the same colour, with its alpha scaled by 0.5 through
        // adjustAlpha.
        this.indicatorLightColor = adjustAlpha(indicatorColor, 0.5f)
    }

}
