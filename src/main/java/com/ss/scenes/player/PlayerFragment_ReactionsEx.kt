/*
 * Sets up the player's reactions UI from the current record: one horizontal list shows the
 * record's reactions, a second list lets the user pick one, and a button toggles the container
 * holding that picker. Picking a reaction sends it to the backend; on success the record's
 * reaction data is replaced and the whole setup runs again to rebind both lists. The panel's
 * visible flag is a single file-level variable, so every PlayerFragment shares it, and each setup
 * call resets it to hidden.
 */
package com.ss.scenes.player

import android.view.View
import android.widget.ImageView
import com.mcxiaoke.koi.ext.onClick
import com.ss.R
import com.ss.common.Constants
import com.ss.common.backend.BackendManager
import com.ss.common.backend.api.ReactionResponse
import com.ss.common.extensions.alert
import com.ss.common.extensions.showOrHide
import com.ss.scenes.base.rv.widget.LeaveReactionsRecyclerView
import com.ss.scenes.base.rv.widget.ReactionsRecyclerView
import com.ss.scenes.base.rv.widget._BaseRecyclerView

fun PlayerFragment.initReactionsPanel() {

    // Flag and container are reset together so the next toggle opens the panel rather than closing
    // it.
    isReactionsPanelVisible = false
    recordingLeaveReactionsContainer?.showOrHide(false, gone = true)

    val rvInfo = rvInfo

    // Throws if record is null, so the fragment's record must be set before this runs.
    val record = record!!
    val reactions = record.reactions

    val recordingReactions = view?.findViewById(R.id.recordingReactions) as ReactionsRecyclerView?
    val recordingReactButton = view?.findViewById(R.id.recordingReactButton) as ImageView?
    val recordingLeaveReactions = view?.findViewById(R.id.recordingLeaveReactions) as LeaveReactionsRecyclerView?

    if (recordingReactions != null) {
        recordingReactions.localItems = reactions
        recordingReactions.initRecyclerView(
                orientation = Constants.HORZ
        )
        recordingReactions.start(rvInfo)
    }

    if (recordingReactButton != null) {
        // A dark stroke marks a record the user has already reacted to; otherwise the theme stroke
        // is used.
        recordingReactButton.setBackgroundResource(if (record.isReacted) R.drawable.background_circle_stroke_cyan_trans_dark else R.drawable.background_circle_stroke_cyan_trans_theme)
        recordingReactButton.onClick { showOrHideReactionsPanel() }
    }

    if (recordingLeaveReactions != null) {

        recordingLeaveReactions.overScrollMode = View.OVER_SCROLL_NEVER
        recordingLeaveReactions.localItems = reactions
        recordingLeaveReactions.onItemsInteractionListener = object : _BaseRecyclerView.ItemsInteractionListener<ReactionResponse> {
            override fun onItemSelected(item: ReactionResponse) {

                // The request is added to subscriptions, so its callbacks belong to the fragment's
                // subscription set.
                subscriptions.add(BackendManager.reactRecording(recordId, item.id)
                        .subscribe({ response ->
                            record.reacted = item.id
                            record.reactions = response.reactions
                            // Rebinding rereads record.reactions into both lists, recomputes the
                            // button background and hides the panel again.
                            this@initReactionsPanel.initReactionsPanel()
                            alert(response.message)
                        }, { throwable ->
                            throwable.printStackTrace()
                            alert(throwable.localizedMessage)
                        }))

                // Runs right after the request is sent, so the panel closes before any response
                // arrives.
                showOrHideReactionsPanel(false)
            }
        }

        recordingLeaveReactions.initRecyclerView(
                orientation = Constants.HORZ
        )
        recordingLeaveReactions.start(rvInfo)
    }
}

private var isReactionsPanelVisible = false

/**
 * A null argument toggles the panel; true or false forces that state.
 */
private fun PlayerFragment.showOrHideReactionsPanel(isVisible: Boolean? = null) {

    // early return

    if (isReactionsPanelVisible == isVisible) return

    // Example: the flag is false and the argument is null, so visibility becomes true and the
    // container is shown.
    val visibility = isVisible ?: !isReactionsPanelVisible
    isReactionsPanelVisible = visibility

    recordingLeaveReactionsContainer?.showOrHide(visibility, gone = true)
}
