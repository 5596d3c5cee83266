/*
 * Drives the playlist player's reactions UI. initReactionsPanel fills the reaction strip and the
 * pickable reactions list from a recording, and wires the react button to toggle the pick panel.
 * Picking a reaction posts it to the backend, and on success the whole setup runs again with the
 * updated recording. Both functions read and write one file-level visibility flag.
 */
package com.ss.scenes.playlists

import android.view.View
import com.mcxiaoke.koi.ext.onClick
import com.ss.R
import com.ss.common.Constants
import com.ss.common.backend.BackendManager
import com.ss.common.backend.api.ReactionResponse
import com.ss.common.backend.api.RecordingResponse
import com.ss.common.extensions.alert
import com.ss.common.extensions.showOrHide
import com.ss.scenes.base.rv.widget._BaseRecyclerView

/**
 * File-level, so every fragment instance shares this one flag rather than each holding its own;
 * initReactionsPanel resets it to false.
 */
private var isReactionsPanelVisible = false

fun PlaylistPlayerFragment.initReactionsPanel(recording: RecordingResponse?) {
    isReactionsPanelVisible = false
    recordingLeaveReactionsContainer?.showOrHide(false, gone = true)

    val rvInfo = this.rvInfo
    // With no recording the panel is still hidden, but both lists keep whatever items they had
    // before.
    recording ?: return

    val reactions = recording.reactions

    recordingReactions?.let {
        it.localItems = reactions
        it.initRecyclerView(Constants.HORZ)
        it.start(rvInfo)
    }

    recordingReactButton?.let {
        it.setBackgroundResource(if (recording.isReacted)
            R.drawable.background_circle_stroke_cyan_trans_dark
        else
            R.drawable.background_circle_stroke_cyan_trans_theme)

        it.onClick { showOrHideReactionsPanel() }
    }

    recordingLeaveReactions
        ?.let {
            it.overScrollMode = View.OVER_SCROLL_NEVER

            it.localItems = reactions

            it.onItemsInteractionListener = object : _BaseRecyclerView.ItemsInteractionListener<ReactionResponse> {
                override fun onItemSelected(item: ReactionResponse) {
                    subscriptions.add(BackendManager.reactRecording(recording.id, item.id)
                        .subscribe({ out ->
                            recording.reacted = item.id
                            recording.reactions = out.reactions
                            // Rebuilds both lists from the returned reactions, re-tints the button
                            // from the updated recording and resets the panel to hidden.
                            initReactionsPanel(recording)
                            alert(out.message)
                        }) { err ->
                            err.printStackTrace()
                            alert(err.localizedMessage)
                        })

                    // Closes the panel as soon as the request is sent, before the backend answers.
                    showOrHideReactionsPanel(false)
                }
            }

            it.initRecyclerView(Constants.HORZ)
            it.start(rvInfo)
        }
}


private fun PlaylistPlayerFragment.showOrHideReactionsPanel(isVisible: Boolean? = null) {
    // A null argument never equals the flag, so it always toggles: a false flag with null becomes
    // true. An explicit value equal to the current state returns here with no change.
    if (isReactionsPanelVisible == isVisible) {
        return
    }

    isReactionsPanelVisible = isVisible ?: !isReactionsPanelVisible

    recordingLeaveReactionsContainer?.showOrHide(isReactionsPanelVisible, gone = true)
}
