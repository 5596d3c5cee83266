/*
 * Extension functions for PlaylistPlayerFragment that recolor the player's action bar as the app
 * bar collapses. onOffsetChanged sets isToolbarTitleVisible from the remaining collapse distance
 * and calls initCollapsableActionBar only when the flag changes. That call sets black buttons on a
 * light status bar while the title shows, and white buttons on a dark one otherwise.
 */
package com.ss.scenes.playlists

import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.google.android.material.appbar.AppBarLayout
import com.ss.App
import com.ss.R

fun PlaylistPlayerFragment.initCollapsableActionBar() {
    val needTextColor: Int
    val needStatusBarColor: Int
    if (isToolbarTitleVisible) {
        needTextColor = R.color.ss_black
        needStatusBarColor = R.color.ss_gray_light
    } else {
        needTextColor = R.color.ss_white
        needStatusBarColor = R.color.ss_space_dark
    }

    // Nothing is recolored when the fragment has no context.
    context?.apply {
        rvInfo.mainActivity.changeStatusbarColor(needStatusBarColor)

        val textColor = ContextCompat.getColor(this, needTextColor)

        val playerBackButton: ImageView? = this@initCollapsableActionBar.view?.findViewById(R.id.playerBackButton)
        val playerFullScreenButton: ImageView? = view?.findViewById(R.id.playerFullscreenButton)

        playerBackButton?.setColorFilter(textColor)
        playerFullScreenButton?.setColorFilter(textColor)
    }
}

fun PlaylistPlayerFragment.onOffsetChanged(appBarLayout: AppBarLayout?, verticalOffset: Int) {
    activity?.apply {
        appBarLayout?.apply {
            // totalScrollRange + verticalOffset is the distance left to collapse: range 600 and
            // offset -500 give 100, which is below an action bar height of 112px, so the title
            // counts as visible.
            if (Math.abs(totalScrollRange + verticalOffset) < App.context.resources.getDimensionPixelOffset(R.dimen.height_actionbar)) {
                if (!isToolbarTitleVisible) {
                    isToolbarTitleVisible = true
                    initCollapsableActionBar()
                }
            } else {
                if (isToolbarTitleVisible) {
                    isToolbarTitleVisible = false
                    initCollapsableActionBar()
                }
            }
        }
    }
}
