package com.ss.scenes.recorder.base

/** [colorInt] argb format*/
data class LyricsType(var colorInt: Int)
