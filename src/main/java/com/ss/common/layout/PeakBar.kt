/*
 * Draws a level meter: a translucent background under a gradient bar whose length is value divided
 * by a maxValue of 1.0. In portrait the bar grows left to right over a green-to-red gradient. In
 * landscape it grows bottom to top, with green at the bottom and red at the top. The gradient
 * depends on the view's size, so it is created once a layout gives nonzero dimensions, and onDraw
 * reuses the same paint each frame.
 */
package com.ss.common.layout

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View
import android.view.ViewTreeObserver
import com.ss.R
import com.ss.common.extensions.getColorFromApp
import com.ss.scenes.recorder.view.MiscUtils

class PeakBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : View(context, attrs, defStyleAttr) {

    private val maxValue = 1.0f
    private val isLandscape = MiscUtils.isOrientationLandscape(context)
    private val paint = Paint()

    private val rect = Rect()

    var value = 0f
        set(value) {
            // The view redraws only on a real change, and postInvalidate may be called from a
            // thread other than the UI thread.
            if (value != field) {
                field = value
                postInvalidate()
            }
        }

    init {
        // During construction the view has not been measured yet, so the layout-listener branch is
        // the one normally taken.
        if (measuredWidth > 0 && measuredHeight > 0) {
            paint.setShader(if (!isLandscape) {
                LinearGradient(0.0f, 0.0f, width.toFloat(), 0.0f, getColorFromApp(R.color.ss_green_light), getColorFromApp(R.color.ss_red_light), Shader.TileMode.CLAMP)
            } else {
                LinearGradient(0.0f, 0.0f, 0.0f, height.toFloat(), getColorFromApp(R.color.ss_red_light), getColorFromApp(R.color.ss_green_light), Shader.TileMode.CLAMP)
            })
        } else {
            viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    if (measuredWidth > 0 && measuredHeight > 0) {
                        // The listener removes itself on the first layout with a nonzero size, so
                        // the shader is built only once.
                        viewTreeObserver.removeOnGlobalLayoutListener(this)
                        paint.setShader(if (!isLandscape) {
                            LinearGradient(0.0f, 0.0f, width.toFloat(), 0.0f, getColorFromApp(R.color.ss_green_light), getColorFromApp(R.color.ss_red_light), Shader.TileMode.CLAMP)
                        } else {
                            LinearGradient(0.0f, 0.0f, 0.0f, height.toFloat(), getColorFromApp(R.color.ss_red_light), getColorFromApp(R.color.ss_green_light), Shader.TileMode.CLAMP)
                        })
                    }
                }
            })
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The background fills the whole clip area, and only the bar part is painted over it.
        canvas.drawColor(getColorFromApp(R.color.ss_opacity))
        canvas.save()
        try {
            canvas.getClipBounds(rect)
            if (!isLandscape) {
                // For example, a clip right edge of 200 and a value of 0.25 give a right edge of
                // 50.
                rect.right = (rect.right * value / maxValue).toInt()
            } else {
                // For example, a clip bottom of 400 and a value of 0.25 give a top of 300, a bar
                // covering the lower quarter.
                rect.top = rect.bottom - (rect.bottom * value / maxValue).toInt()
            }
            canvas.drawRect(rect, paint)
        } finally {
            canvas.restore()
        }
    }
}
