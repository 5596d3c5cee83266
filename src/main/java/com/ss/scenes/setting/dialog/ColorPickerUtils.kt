/*
 * Opens a color picker dialog with a brightness slider and a custom flag that previews the color
 * under the selector. The chosen color is passed to the listener only when OK is pressed.
 */
package com.ss.scenes.setting.dialog

import android.content.Context
import android.widget.ImageView
import android.widget.TextView
import com.skydoves.colorpickerview.ColorEnvelope
import com.skydoves.colorpickerview.ColorPickerDialog
import com.skydoves.colorpickerview.flag.FlagView
import com.skydoves.colorpickerview.listeners.ColorListener
import com.ss.R
import com.ss.common.extensions.convertColorToHex

object ColorPickerUtils {


    fun showColorPickerDialog(context: Context, lastColor: Int, listener: ColorPickerListener) {
        // Starts at lastColor, so pressing OK without touching the picker returns the caller's
        // earlier color.
        var selectedColor = lastColor

        val builder = ColorPickerDialog.Builder(context, R.style.AlertDialogTheme)
        builder.setTitle("Select color")
        builder.colorPickerView.flagView = CustomFlag(context, R.layout.dialog_color_picker_flag)
        builder.setPositiveButton("OK") { d, c ->
            listener.onColorPicked(selectedColor)
        }
        // Only updates from the user (b true) are kept. Other color events leave selectedColor
        // unchanged.
        builder.colorPickerView.setColorListener(ColorListener { c, b ->
            if (b) {
                selectedColor = c
            }
        })
        builder.attachBrightnessSlideBar(true)
        builder.setNegativeButton("Cancel") { dialog, which -> dialog.dismiss() }
        builder.show()
    }


    private class CustomFlag(context: Context, layoutRes: Int) : FlagView(context, layoutRes) {

        private val textView: TextView = findViewById(R.id.flag_color_code)
        private val alphaTileView: ImageView = findViewById(R.id.flag_color_layout)

        /**
         * On each refresh, shows the color's hex text and tints the swatch with that color.
         */
        override fun onRefresh(colorEnvelope: ColorEnvelope) {
            textView.text = convertColorToHex(colorEnvelope.color)
            alphaTileView.setColorFilter(colorEnvelope.color)
        }

    }

}
