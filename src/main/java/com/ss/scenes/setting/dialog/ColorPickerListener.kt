package com.ss.scenes.setting.dialog

import androidx.annotation.ColorInt

//
//  📨 ColorPickerListener
//
interface ColorPickerListener {

    /**
     * Dispatched after selecting a color.
     * @param colorInt Selected color value.
     */
    fun onColorPicked(@ColorInt colorInt: Int)
}
