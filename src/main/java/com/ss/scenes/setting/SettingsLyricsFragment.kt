/*
 * Lets the user pick a text color for each of six lyric roles and keep the set in preferences. The
 * fragment edits a copy of Pref.lyricsColorsUpdated held in lyricsColors. initContents binds each
 * role's row through initLyricsPart, and a color pick writes into that role's LyricsType, then
 * calls initContents again so every row repaints. The toolbar reload button swaps in
 * LyricsColors.default. Only a click on lyricsSettingReset writes lyricsColors back to Pref, so
 * picks that were not saved are lost when the fragment goes away.
 */
package com.ss.scenes.setting

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.mcxiaoke.koi.ext.onClick
import com.ss.R
import com.ss.common.Pref
import com.ss.common.extensions.alert
import com.ss.common.extensions.convertColorToHex
import com.ss.scenes.base.BaseMainFragment
import com.ss.scenes.recorder.base.LyricsColors
import com.ss.scenes.recorder.base.LyricsType
import com.ss.scenes.setting.dialog.ColorPickerListener
import com.ss.scenes.setting.dialog.ColorPickerUtils

class SettingsLyricsFragment : BaseMainFragment() {

    /**
     * Working set edited by the pickers; it is read from Pref once, when the fragment is
     * constructed, and written back only in saveLyrics.
     */
    private var lyricsColors: LyricsColors = Pref.lyricsColorsUpdated.copy()

    override fun getLayoutRes(): Int = R.layout.fragment_settings_lyrics

    /**
     * Each view getter looks up the current root view on every access, so all of them return null
     * before the view exists or after it is destroyed, and every use below goes through safe
     * calls.
     */
    val lyricsSettingMaleContainer: View? get() = view?.findViewById(R.id.lyricsSettingMaleContainer)
    val lyricsSettingMaleTitle: TextView? get() = view?.findViewById(R.id.lyricsSettingMaleTitle)
    val lyricsSettingMaleValue: TextView? get() = view?.findViewById(R.id.lyricsSettingMaleValue)
    val lyricsSettingMaleIcon: ImageView? get() = view?.findViewById(R.id.lyricsSettingMaleIcon)

    val lyricsSettingFemaleContainer: View? get() = view?.findViewById(R.id.lyricsSettingFemaleContainer)
    val lyricsSettingFemmaleTitle: TextView? get() = view?.findViewById(R.id.lyricsSettingFemmaleTitle)
    val lyricsSettingFemaleValue: TextView? get() = view?.findViewById(R.id.lyricsSettingFemaleValue)
    val lyricsSettingFemaleIcon: ImageView? get() = view?.findViewById(R.id.lyricsSettingFemaleIcon)

    val lyricsSettingBothContainer: View? get() = view?.findViewById(R.id.lyricsSettingBothContainer)
    val lyricsSettingBothTitle: TextView? get() = view?.findViewById(R.id.lyricsSettingBothTitle)
    val lyricsSettingBothValue: TextView? get() = view?.findViewById(R.id.lyricsSettingBothValue)
    val lyricsSettingBothIcon: ImageView? get() = view?.findViewById(R.id.lyricsSettingBothIcon)

    val lyricsSettingFirstContainer: View? get() = view?.findViewById(R.id.lyricsSettingFirstContainer)
    val lyricsSettingFirstTitle: TextView? get() = view?.findViewById(R.id.lyricsSettingFirstTitle)
    val lyricsSettingFirstValue: TextView? get() = view?.findViewById(R.id.lyricsSettingFirstValue)
    val lyricsSettingFirstIcon: ImageView? get() = view?.findViewById(R.id.lyricsSettingFirstIcon)

    val lyricsSettingSecondContainer: View? get() = view?.findViewById(R.id.lyricsSettingSecondContainer)
    val lyricsSettingSecondTitle: TextView? get() = view?.findViewById(R.id.lyricsSettingSecondTitle)
    val lyricsSettingSecondValue: TextView? get() = view?.findViewById(R.id.lyricsSettingSecondValue)
    val lyricsSettingSecondIcon: ImageView? get() = view?.findViewById(R.id.lyricsSettingSecondIcon)

    val lyricsSettingOtherContainer: View? get() = view?.findViewById(R.id.lyricsSettingOtherContainer)
    val lyricsSettingOtherTitle: TextView? get() = view?.findViewById(R.id.lyricsSettingOtherTitle)
    val lyricsSettingOtherValue: TextView? get() = view?.findViewById(R.id.lyricsSettingOtherValue)
    val lyricsSettingOtherIcon: ImageView? get() = view?.findViewById(R.id.lyricsSettingOtherIcon)

    val lyricsSettingReset: View? get() = view?.findViewById(R.id.lyricsSettingReset)

    override fun getToolbarTitleRes() = R.string.lyrics_color_options

    /**
     * Runs for the first bind and again after every pick or reload, so it must stay repeatable: it
     * repaints all six rows from lyricsColors and registers their click handlers again.
     */
    override fun initContents() {
        initLyricsPart(
                lyricsSettingMaleContainer,
                lyricsSettingMaleTitle,
                lyricsSettingMaleValue,
                lyricsSettingMaleIcon,
                lyricsColors.maleColor
        )

        initLyricsPart(
                lyricsSettingFemaleContainer,
                lyricsSettingFemmaleTitle,
                lyricsSettingFemaleValue,
                lyricsSettingFemaleIcon,
                lyricsColors.femaleColor
        )

        initLyricsPart(
                lyricsSettingBothContainer,
                lyricsSettingBothTitle,
                lyricsSettingBothValue,
                lyricsSettingBothIcon,
                lyricsColors.bothColor
        )

        initLyricsPart(
                lyricsSettingFirstContainer,
                lyricsSettingFirstTitle,
                lyricsSettingFirstValue,
                lyricsSettingFirstIcon,
                lyricsColors.firstSingerColor
        )

        initLyricsPart(
                lyricsSettingSecondContainer,
                lyricsSettingSecondTitle,
                lyricsSettingSecondValue,
                lyricsSettingSecondIcon,
                lyricsColors.secondSingerColor
        )

        initLyricsPart(
                lyricsSettingOtherContainer,
                lyricsSettingOtherTitle,
                lyricsSettingOtherValue,
                lyricsSettingOtherIcon,
                lyricsColors.otherColor
        )

        // Clicking this view is the only path that persists the edited colors; picks and reloads
        // before it change lyricsColors alone.
        lyricsSettingReset?.onClick { saveLyrics() }
    }


    /**
     * Binds one role row: a click on the row opens the picker seeded with the role's current
     * color, and the title, value and icon are tinted with that color.
     */
    private fun initLyricsPart(
            containerView: View?,
            titleView: TextView?,
            valueView: TextView?,
            iconView: ImageView?,
            type: LyricsType) {

        containerView?.onClick {
            ColorPickerUtils.showColorPickerDialog(requireContext(), type.colorInt, object : ColorPickerListener {
                override fun onColorPicked(colorInt: Int) {
                    // Writes into the LyricsType object held by lyricsColors, so the change
                    // reaches saveLyrics without any copy step.
                    type.colorInt = colorInt
                    // Rebinds all rows, not just this one, so the value text and tints show the
                    // new color at once.
                    initContents()
                }
            })
        }

        titleView?.setTextColor(type.colorInt)
        valueView?.setTextColor(type.colorInt)
        // The value label shows the color as hex text, so the exact value is readable next to the
        // tint.
        valueView?.text = convertColorToHex(type.colorInt)
        iconView?.setColorFilter(type.colorInt)
    }

    override fun inflateToolbar(toolbarContainer: ViewGroup): Boolean {
        inflateLayout(R.layout.toolbar_settings_lyrics, toolbarContainer)
        toolbarContainer.findViewById<View>(R.id.toolbar_reload)
                .onClick { reloadLyrics() }
        return true
    }

    private fun reloadLyrics() {
        // Switches the working set to the defaults and repaints; nothing is persisted until the
        // save click, so Pref still holds the old colors.
        lyricsColors = LyricsColors.default
        initContents()
    }

    private fun saveLyrics() {
        alert(R.string.changes_saved)
        // Replaces the stored colors with the whole working set, including roles the user did not
        // touch.
        Pref.lyricsColorsUpdated = lyricsColors
    }
}
