package com.ss.common.layout

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import com.ss.R

/**
 * The button that sends a snap to a user: the snap icon, unless the layout sets another image.
 */
class SnapView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : AppCompatImageView(context, attrs, defStyleAttr) {

    init {
        if (drawable == null) setImageResource(R.drawable.ic_gold_snap)
        isClickable = true
        isFocusable = true
        contentDescription = context.getString(R.string.snap_user)
    }
}
