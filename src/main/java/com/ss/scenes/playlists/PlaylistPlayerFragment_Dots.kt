/*
 * Builds the action menu in a playlist player's bottom panel for the current recording and runs
 * the backend requests those actions start. onBottomPanelShow sets each button's visibility from
 * the recording, its owner, its song and the playlist, then wires clicks to navigation, sharing,
 * reporting or the private helpers below. The favorite and notify toggles change a local flag only
 * after the backend call succeeds, and then close the panel. Removing a recording from the
 * playlist waits for a confirmation dialog before sending its request. Each helper shows progress
 * before its request and hides it in both the success and error handlers.
 */
package com.ss.scenes.playlists

import android.content.Context
import android.os.Bundle
import android.view.View
import com.mcxiaoke.koi.ext.onClick
import com.mcxiaoke.koi.log.logd
import com.ss.R
import com.ss.activities.main.RecorderActivity
import com.ss.activities.main.showOrHideBottomPanel
import com.ss.common.backend.BackendManager
import com.ss.common.backend.api.RecordingResponse
import com.ss.common.backend.removeRecordingFromPlaylist
import com.ss.common.extensions.alert
import com.ss.common.extensions.copyToClipBoard
import com.ss.common.extensions.showOrHide
import com.ss.common.share.SharingManager
import com.ss.common.share.items.RecordingShareItem
import com.ss.scenes.base.BaseFragment
import com.ss.scenes.payment.dialog.PaymentDialogsManager
import com.ss.scenes.playlists.dialog.PlaylistDialogManager
import com.ss.scenes.profile.MyRecordsDetailsFragment
import com.ss.scenes.report.BaseReportFragment
import com.ss.scenes.report.ReportRecordingFragment
import java.io.Serializable
import com.ss.scenes.playlists.onListenPlayerPrevNext

fun PlaylistPlayerFragment.onBottomPanelShow(bottomPanelContainer: View) {
    // With no current recording it returns before touching any view, so the buttons keep their
    // previous state.
    val recording = currentRecording ?: return

    val recordingPrivacyOptions = bottomPanelContainer.findViewById<View>(R.id.recording_bottom_privacy_options)
    // Privacy, notify, gift and copy-link lookups are null-checked, so a layout without them still
    // works; the other lookups are used directly.
    if (recordingPrivacyOptions != null) {
        // Only the recording's owner sees the privacy options.
        recordingPrivacyOptions.showOrHide(recording.ownerUser?.isCurrent() == true)
        recordingPrivacyOptions.onClick {
            rvInfo.activity.showOrHideBottomPanel(false)
            rvInfo.activity.gotoFragment(MyRecordsDetailsFragment.newInstance(recording, rvInfo) as BaseFragment)
        }
    }

    val sing = bottomPanelContainer.findViewById<View>(R.id.player_bottom_sing)
    // The button is hidden when there is no song or the song is explicitly marked unavailable.
    // A missing flag shows it.
    sing.showOrHide(recording.song != null && recording.song?.available != false)
    sing.onClick {
        logd("BottomPanel", "Click on player_bottom_sing")

        showOrHideBottomPanel(false)
        // The `!!` on song is covered by the visibility rule above, because the button is shown
        // only when song is non-null.
        rvInfo.activity.gotoActivity(RecorderActivity.newInstance(rvInfo.activity as Context,
                recording.song!!))
    }

    val duetJam = bottomPanelContainer.findViewById<View>(R.id.player_bottom_duet_jam)
    // Unlike sing, a null song passes here, so duet depends on canRecordWith alone in that case.
    duetJam.showOrHide(recording.canRecordWith && (recording.song?.available != false))
    duetJam.onClick {
        logd("BottomPanel", "Click on player_bottom_duet_jam")

        showOrHideBottomPanel(false)
        rvInfo.activity.gotoActivity(RecorderActivity.newInstanceForRecording(rvInfo.activity as Context,
                recording))
    }

    val addToFav = bottomPanelContainer.findViewById<View>(R.id.player_bottom_add_to_favorite)
    // Exactly one of the add/remove pair is visible; a null favorited counts as not favorited.
    addToFav.showOrHide(recording.favorited != true)
    addToFav.onClick { changeIsFavoriteForRecording(recording) }

    val removeFromFav = bottomPanelContainer.findViewById<View>(R.id.player_bottom_remove_from_favorite)
    removeFromFav.showOrHide(recording.favorited == true)
    removeFromFav.onClick { changeIsFavoriteForRecording(recording) }

    // Notify

    val user = recording.ownerUser
    val notify = bottomPanelContainer.findViewById<View>(R.id.player_bottom_notify_when_sing)
    if (notify != null) {
        // Notify and remove-notify are both hidden when there is no owner or the owner is the
        // current user.
        notify.showOrHide(user != null && user.notified != true && !user.isCurrent())
        notify.onClick { changeIsSubscribedOnUser(recording) }
    }

    val removeNotify = bottomPanelContainer.findViewById<View>(R.id.player_bottom_remove_notify_when_sing)
    if (removeNotify != null) {
        removeNotify.showOrHide(user != null && user.notified == true && !user.isCurrent())
        removeNotify.onClick { changeIsSubscribedOnUser(recording) }
    }

    val sendGift = bottomPanelContainer.findViewById<View>(R.id.player_bottom_send_gift)
    if (sendGift != null) {
        sendGift.showOrHide(user != null && !user.isCurrent())
        sendGift.onClick {
            showOrHideBottomPanel(false)

            PaymentDialogsManager.showDistributeDialog(childFragmentManager, user)
        }
    }

    val addToPlaylist = bottomPanelContainer.findViewById<View>(R.id.player_bottom_add_to_playlist)
    addToPlaylist.onClick {
        rvInfo.activity.showOrHideBottomPanel(false, false)

        showAddPlaylistBottomPanel(recording) {}
    }

    val removeFromPlaylist = bottomPanelContainer.findViewById<View>(R.id.player_bottom_remove_from_playlist)
    // A null playlist hides removal, as does a playlist the user doesn't own.
    removeFromPlaylist.showOrHide(playlist?.isOwner == true)
    removeFromPlaylist.onClick {
        removeRecordingFromPlaylist(recording)
    }

    // Rec share
    run {
        val shareItem = RecordingShareItem(recording)

        val shareBtn = bottomPanelContainer.findViewById<View>(R.id.player_bottom_share)
        shareBtn.showOrHide(shareItem.isSharingAvailable())
        shareBtn.onClick {
            SharingManager.showSharePanel(this, shareItem)
        }

        val copyLinkBtn = bottomPanelContainer.findViewById<View>(R.id.player_bottom_copy_link)
        if (copyLinkBtn != null) {
            // Copy-link gets its own share item for the same recording and checks URL
            // availability, not general sharing availability.
            val copyItem = RecordingShareItem(recording)
            copyLinkBtn.showOrHide(copyItem.isShareUrlAvailable())
            copyLinkBtn.onClick {
                copyLinkBtn.context.copyToClipBoard(copyItem.provideShareUrl())
                alert(R.string.link_copied_message)
            }
        }
    }

    // Report
    val report = bottomPanelContainer.findViewById<View>(R.id.player_bottom_report)
    report.onClick {
        // Builds the report screen through its no-argument constructor and passes the recording
        // under "arg_items_to_report".
        val fragment = ReportRecordingFragment::class.java.newInstance() as BaseReportFragment<RecordingResponse>
        fragment.rvInfoInherited = rvInfo
        val bundle = Bundle(1)
        bundle.putSerializable("arg_items_to_report", recording as Serializable)
        fragment.arguments = bundle
        rvInfo.activity.gotoFragment(fragment as BaseFragment)
    }
}

//
// Fav
//

private fun PlaylistPlayerFragment.changeIsFavoriteForRecording(record: RecordingResponse) {
    showOrHideProgress(true)

    // The state is captured before the request, so the success handler flips relative to the state
    // at click time. For example, true leads to unfavoriteRecording, then favorited becomes false
    // and the count drops by 1.
    val isFavorited = record.favorited == true
    val observable = if (isFavorited) BackendManager::unfavoriteRecording else BackendManager::favoriteRecording
    subscriptions.add(observable.invoke(record.id).subscribe({
        record.favorited = !isFavorited
        // Nothing changes if stats is null; a null count is treated as 0, so an add makes it 1.
        record.stats?.favorited = (record.stats?.favorited ?: 0) + if (isFavorited) -1 else 1
        showOrHideProgress(false)
        showOrHideBottomPanel(false)
    }, { e ->
        showOrHideProgress(false)
        showOrHideBottomPanel(false)

        e.printStackTrace()

        // On failure the local state is left alone, and the message matches the direction that was
        // attempted.
        if (isFavorited)
            alert(R.string.failed_remove_from_favourites)
        else
            alert(R.string.failed_added_to_favourites)
    }))
}

private fun PlaylistPlayerFragment.changeIsSubscribedOnUser(record: RecordingResponse) {
    // Without an owner it returns before showing progress or sending any request.
    val ownerUser = record.ownerUser ?: return

    showOrHideProgress(true)

    val isNotified = ownerUser.notified == true
    val observable = if (isNotified) BackendManager::removeNotifyWhenUserSing else BackendManager::notifyWhenUserSing
    subscriptions.add(observable.invoke(ownerUser.id).subscribe({
        // A response can arrive with success not true; the flag then stays unchanged and the
        // server's message is shown. The panel closes either way.
        if (it.success == true) {
            ownerUser.notified = !isNotified
        } else {
            alert(it.message)
        }

        showOrHideProgress(false)
        showOrHideBottomPanel(false)
    }, { e ->
        showOrHideProgress(false)
        showOrHideBottomPanel(false)

        e.printStackTrace()
        alert(e.localizedMessage)
    }))
}

fun PlaylistPlayerFragment.removeRecordingFromPlaylist(recording: RecordingResponse) {
    // Without a pivot_id nothing happens, not even the confirmation dialog.
    val recPlaylistId = recording.pivot_id ?: return
    PlaylistDialogManager.showRemoveRecordingDialog(childFragmentManager, recording) {
        rvInfo.activity.showOrHideProgress(true)
        // Runs only after the dialog confirms, using the fragment's playlistId together with the
        // recording's pivot_id; this subscription goes to rvInfo's collection rather than the
        // fragment's.
        rvInfo.subscriptions.add(BackendManager.removeRecordingFromPlaylist(playlistId, recPlaylistId).subscribe({
            rvInfo.activity.showOrHideProgress(false)
            rvInfo.activity.showOrHideBottomPanel(false)

            // Called while the adapter still holds the recording; the removal follows.
            onListenPlayerPrevNext(false)
            playlistAdapter?.removeItem(recording)

        }, { e ->
            rvInfo.activity.showOrHideProgress(false)

            e.printStackTrace()
            // Falls back to toString when the exception has no message.
            alert(e.message ?: e.toString())
        }))
    }
}
