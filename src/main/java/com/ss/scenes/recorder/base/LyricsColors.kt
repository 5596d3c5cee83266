/*
 * Groups the six colors used to highlight lyrics by singer group, each wrapped in a LyricsType,
 * and is Serializable so it can be passed as a single object.
 */
package com.ss.scenes.recorder.base

import com.ss.R
import com.ss.common.extensions.getColorFromApp
import java.io.Serializable

data class LyricsColors(
    val maleColor: LyricsType,
    val femaleColor: LyricsType,
    val firstSingerColor: LyricsType,
    val secondSingerColor: LyricsType,
    val otherColor: LyricsType,
    val bothColor: LyricsType
) : Serializable {
    companion object {
        /**
         * This is a getter, not a stored value: each read calls getColorFromApp again and builds
         * new LyricsType instances, so changing a mutable colorInt never alters later defaults.
         */
        val default: LyricsColors
            get() = LyricsColors(
                maleColor = LyricsType(getColorFromApp(R.color.ss_blue)),
                femaleColor = LyricsType(getColorFromApp(R.color.ss_red_coral)),
                firstSingerColor = LyricsType(getColorFromApp(R.color.ss_first_singer_def_color)),
                secondSingerColor = LyricsType(getColorFromApp(R.color.ss_second_singer_def_color)),
                otherColor = LyricsType(getColorFromApp(R.color.ss_other_singers_def_color)),
                bothColor = LyricsType(getColorFromApp(R.color.ss_yellow)),
            )
    }
}
