package com.ss.common.layout

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import com.ss.R
import com.ss.common.extensions.getColorFromApp

/**
 * Dims everything under the bottom panel except the view the panel was opened for, which stays
 * visible through a rounded cut-out.
 */
class TargetOverlayView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : View(context, attrs, defStyleAttr) {

    /**
     * The target's bounds in window coordinates, taken when the info is created, so a list that
     * scrolls later does not move the cut-out.
     */
    class TargetViewInfo(view: View) {
        val bounds: Rect = Rect().also {
            val location = IntArray(2)
            view.getLocationInWindow(location)
            it.set(location[0], location[1], location[0] + view.width, location[1] + view.height)
        }
    }

    var targetViewInfo: TargetViewInfo? = null
        set(value) {
            field = value
            invalidate()
        }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = getColorFromApp(R.color.ss_opacity, context)
    }
    private val path = Path()
    private val holeRect = RectF()
    private val cornerRadius = 8f * resources.displayMetrics.density

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        path.reset()
        path.fillType = Path.FillType.EVEN_ODD
        path.addRect(0f, 0f, width.toFloat(), height.toFloat(), Path.Direction.CW)
        targetViewInfo?.bounds?.let {
            // Window coordinates are turned into this view's own coordinates.
            val location = IntArray(2)
            getLocationInWindow(location)
            holeRect.set(it)
            holeRect.offset(-location[0].toFloat(), -location[1].toFloat())
            if (!holeRect.isEmpty) path.addRoundRect(holeRect, cornerRadius, cornerRadius, Path.Direction.CW)
        }
        canvas.drawPath(path, paint)
    }
}
