/*
 * Toolbar that returns false for every touch, so touches it receives go to the views beneath it or
 * its parent.
 */
package com.ss.common.layout

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.appcompat.widget.Toolbar

class ClickableToolbar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
): Toolbar(context, attrs, defStyleAttr) {

    override fun onTouchEvent(ev: MotionEvent): Boolean = false

}
