/*
 * Fills in the player's bottom "dots" menu for the current recording. Visibility of the entries is
 * derived from the recording, its song and its owner user. Clicks either close the panel and
 * navigate to a screen or activity, or call the fragment's own toggle methods. The favorite and
 * notify entries come in pairs whose conditions are complementary, so at most one of each pair
 * shows at a time.
 */
package com.ss.scenes.player

import android.os.Bundle
import android.view.View
import com.mcxiaoke.koi.ext.onClick
import com.mcxiaoke.koi.log.logd
import com.ss.R
import com.ss.activities.main.RecorderActivity
import com.ss.activities.main.showOrHideBottomPanel
import com.ss.common.backend.api.RecordingResponse
import com.ss.common.extensions.showOrHide
import com.ss.scenes.payment.dialog.PaymentDialogsManager
import com.ss.scenes.playlists.showAddPlaylistBottomPanel
import com.ss.scenes.profile.MyRecordsDetailsFragment
import com.ss.scenes.report.BaseReportFragment
import com.ss.scenes.report.ReportRecordingFragment
import java.io.Serializable

fun PlayerFragment.onBottomPanelShow(bottomPanelContainer: View) {
    // With no record, no view is touched, so the panel keeps whatever state it had before.
    val record = this.record ?: return
    val ownerUser = record.ownerUser

    bottomPanelContainer.findViewById<View>(R.id.recording_bottom_privacy_options)?.run {
        // A null owner counts as not current, so privacy options stay hidden.
        showOrHide(ownerUser?.isCurrent() == true)
        onClick {
            rvInfo.activity.showOrHideBottomPanel(false)
            rvInfo.activity.gotoFragment(
                MyRecordsDetailsFragment.newInstance(record, rvInfo)
            )
        }
    }
    bottomPanelContainer.findViewById<View>(R.id.player_bottom_sing).run {
        // Only an explicit false hides Sing. A null song still shows it, but the click then opens
        // nothing.
        showOrHide(record.song?.available != false)
        onClick {
            showOrHideBottomPanel(false)
            record.song?.also { song ->
                rvInfo.activity.gotoActivity(
                    RecorderActivity.newInstance(rvInfo.activity, song)
                )
            }
        }
    }
    bottomPanelContainer.findViewById<View>(R.id.player_bottom_duet_jam).run {
        // Duet/jam needs canRecordWith and a song that is not explicitly unavailable.
        val canShow = record.canRecordWith && record.song?.available != false
        showOrHide(canShow)
        onClick {
            logd("BottomPanel", "Click on player_bottom_duet_jam")
            showOrHideBottomPanel(false)
            rvInfo.activity.gotoActivity(
                RecorderActivity.newInstanceForRecording(
                    rvInfo.activity,
                    record
                )
            )
        }
    }
    bottomPanelContainer.findViewById<View>(R.id.player_bottom_add_to_favorite).run {
        // A null favorited counts as not favorited, so Add shows and Remove hides. Both entries
        // call the same toggle.
        showOrHide(record.favorited != true)
        onClick {
            changeIsFavoriteForRecording()
        }
    }
    bottomPanelContainer.findViewById<View>(R.id.player_bottom_remove_from_favorite).run {
        showOrHide(record.favorited == true)
        onClick {
            changeIsFavoriteForRecording()
        }
    }
    bottomPanelContainer.findViewById<View>(R.id.player_bottom_notify_when_sing)?.run {
        // Example: notified null on another user's record shows this entry and hides the remove
        // entry below.
        val canShow = ownerUser != null && ownerUser.notified != true && !ownerUser.isCurrent()
        showOrHide(canShow)
        onClick {
            changeIsSubscribedOnUser()
        }
    }
    bottomPanelContainer.findViewById<View>(R.id.player_bottom_remove_notify_when_sing)?.run {
        // Shown only when notified is exactly true and the owner is not the current user.
        val canShow = ownerUser?.notified == true && ownerUser?.isCurrent() != true
        showOrHide(canShow)
        onClick {
            changeIsSubscribedOnUser()
        }
    }
    bottomPanelContainer.findViewById<View>(R.id.player_bottom_send_gift)?.run {
        // ownerUser is smart-cast non-null here, which the gift dialog call relies on.
        val canShow = ownerUser != null && !ownerUser.isCurrent()
        showOrHide(canShow)
        onClick {
            showOrHideBottomPanel(false)
            PaymentDialogsManager.showDistributeDialog(childFragmentManager, ownerUser)
        }
    }
    bottomPanelContainer.findViewById<View>(R.id.player_bottom_add_to_playlist)?.run {
        onClick {
            rvInfo.activity.showOrHideBottomPanel(false, false)
            showAddPlaylistBottomPanel(record) {}
        }
    }
    bottomPanelContainer.findViewById<View>(R.id.player_bottom_remove_from_playlist).run {
        visibility = View.GONE
    }
    bottomPanelContainer.findViewById<View>(R.id.player_bottom_share).run {
        visibility = View.GONE
        onClick {

        }
    }
    bottomPanelContainer.findViewById<View>(R.id.player_bottom_report).run {
        onClick {
            val activity = rvInfo.activity
            // The report screen is created through its no-argument constructor and gets the
            // player's rvInfo and the record under "arg_items_to_report". The cast to Serializable
            // throws at runtime if the record type does not implement it.
            val fragment: BaseReportFragment<RecordingResponse> =
                ReportRecordingFragment::class.java.newInstance()
            fragment.rvInfoInherited = rvInfo
            fragment.arguments = Bundle(1).apply {
                putSerializable("arg_items_to_report", record as Serializable)
            }
            activity.gotoFragment(fragment)
        }
    }
}
