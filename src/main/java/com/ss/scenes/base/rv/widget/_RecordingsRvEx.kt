/*
 * Extension functions let the recordings, duets and contest-candidacy delegate adapters open an
 * overlaid bottom panel listing a recording's users. Each public extension forwards to a private
 * helper with the adapter's rv, which must be non-null. The helper asks the activity held in
 * rv.rvInfo to show the RecordingUsers panel anchored to the tapped item view. If a panel
 * container comes back, its UsersRecyclerView is filled in local mode with the recording's
 * filtered users.
 */
package com.ss.scenes.base.rv.widget

import android.view.View

import com.ss.R
import com.ss.activities.main.BottomPanelType
import com.ss.activities.main.showOrHideBottomPanel
import com.ss.common.Constants
import com.ss.common.backend.api.ContestCandidacyResponse
import com.ss.common.backend.api.RecordingResponse
import com.ss.common.layout.TargetOverlayView
import com.ss.scenes.base.rv.adapters.ContestCandidaciesDelegateAdapter
import com.ss.scenes.base.rv.adapters.DuetsDelegateAdapter
import com.ss.scenes.base.rv.adapters.RecordingsDelegateAdapter

fun RecordingsDelegateAdapter.onMoreUsersClick(item: RecordingResponse, itemView: View) {
    // This throws if the adapter has no rv attached.
    onMoreUsersClick(item, itemView, this.rv!!)
}

fun DuetsDelegateAdapter.onMoreUsersClick(item: RecordingResponse, itemView: View) {
    onMoreUsersClick(item, itemView, this.rv!!)
}

fun ContestCandidaciesDelegateAdapter.onMoreUsersClick(item: ContestCandidacyResponse, itemView: View) {
    onMoreUsersClick(item, itemView, this.rv!!)
}

/**
 * This returns the panel container, or null when the activity returns none, in which case no users
 * list is set up.
 */
private fun onMoreUsersClick(item: RecordingResponse, itemView: View, rv: _BaseRecyclerView<in RecordingResponse>): View? {

    val bottomPanelContainer = rv.rvInfo!!.activity.showOrHideBottomPanel(isOverlayed = true, show = true,
            targetViewInfo = TargetOverlayView.TargetViewInfo(itemView), panelType = BottomPanelType.RecordingUsers)

    if (bottomPanelContainer != null) {
        initMoreUsersPanel(item, bottomPanelContainer, rv)
    }
    return bottomPanelContainer
}

private fun onMoreUsersClick(item: ContestCandidacyResponse, itemView: View, rv: _BaseRecyclerView<in ContestCandidacyResponse>): View? {

    val bottomPanelContainer = rv.rvInfo!!.activity.showOrHideBottomPanel(isOverlayed = true, show = true,
            targetViewInfo = TargetOverlayView.TargetViewInfo(itemView), panelType = BottomPanelType.RecordingUsers)

    if (bottomPanelContainer != null) {
        // A candidacy without a recording still shows the panel, but its users list is left
        // uninitialised.
        item.recording?.also {
            initMoreUsersPanel(it, bottomPanelContainer, rv)
        }
    }
    return bottomPanelContainer
}

private fun initMoreUsersPanel(item: RecordingResponse,
                               bottomPanelContainer: View,
                               rv: _BaseRecyclerView<*>): UsersRecyclerView {

    val rvInfo = rv.rvInfo!!

    val usersRV = bottomPanelContainer.findViewById<UsersRecyclerView>(R.id.bottom_recording_users_rv).apply {
        // The panel shows only this recording's users, set before initRecyclerView and start run.
        localItems = item.filteredUsers
        isLocalItemsMode = true

        // The list is laid out vertically and started with the parent list's rvInfo.
        initRecyclerView(orientation = Constants.VERT)
        start(rvInfo)
    }
    return usersRV
}
