package com.ss.common.layout.mentions

import com.mcxiaoke.koi.ext.dpToPx
import com.ss.common.extensions.spToPx

class MentionSpan(val userId: Int?, mTextSize: Float, paddingY: Int) : RoundedSpan(mTextSize, paddingY) {
    companion object {
        /**
         * Smaller chip for the edit field: 12sp text, 3dp vertical padding.
         */
        fun createInputSpan(userId: Int?) = MentionSpan(userId, spToPx(12f), dpToPx(3))

        /**
         * Sizes are given in sp and dp and converted to pixels here.
         */
        fun createDefaultSpan(userId: Int?, textSize: Float = 14f, paddingY: Int = 4) = MentionSpan(userId, spToPx(textSize), dpToPx(paddingY))
    }


}
