package com.ss.activities.main

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.constraintlayout.widget.ConstraintLayout
import com.ss.R
import com.ss.activities.base.BaseActivity
import com.ss.common.layout.TargetOverlayView
import com.ss.scenes.base.BaseMainFragment

/**
 * Every options menu and picker the bottom panel can show, each with the layout it inflates.
 */
enum class BottomPanelType(@LayoutRes val layoutRes: Int) {
    Contest(R.layout.bottom_panel_contest),
    ContestCoHostPicker(R.layout.bottom_panel_contest_cohost_picker),
    ContestParticipant(R.layout.bottom_panel_contest_participant),
    ContestPicker(R.layout.bottom_panel_contest_picker),
    ContestRecordingPicker(R.layout.bottom_panel_contest_recording_picker),
    ContestRound(R.layout.bottom_panel_contest_round),
    CreateContestRound(R.layout.bottom_panel_create_contest_round),
    FavoritedArtist(R.layout.bottom_panel_artist),
    FavoritedPlaylist(R.layout.bottom_panel_playlist),
    FavoritedRecording(R.layout.bottom_panel_recording),
    FavoritedSong(R.layout.bottom_panel_song),
    FavoritedUser(R.layout.bottom_panel_favorited_user),
    IcAdminUser(R.layout.bottom_panel_ic_admin_user),
    InfoPicker(R.layout.bottom_panel_info_picker),
    InnerCircle(R.layout.bottom_panel_inner_circle),
    InnerCircleAdminsPicker(R.layout.bottom_panel_inner_circle_user_picker),
    InnerCircleUserPicker(R.layout.bottom_panel_inner_circle_user_picker),
    MyRecording(R.layout.bottom_panel_my_recording),
    Player(R.layout.bottom_panel_player),
    Playlist(R.layout.bottom_panel_playlist),
    PlaylistPicker(R.layout.bottom_panel_playlist_picker),
    PlaylistRecordingPicker(R.layout.bottom_panel_playlist_recording_picker),
    PurchaseRecipientPicker(R.layout.bottom_panel_purchase_recipient_picker),
    Recorder(R.layout.bottom_panel_recorder),
    Recording(R.layout.bottom_panel_recording),
    RecordingUsers(R.layout.bottom_panel_recording_users),
    Report(R.layout.bottom_panel_report),
    ReportReasons(R.layout.bottom_panel_report_reasons),
    ShareWithIC(R.layout.bottom_panel_share_with_ic),
    Song(R.layout.bottom_panel_song),
    Sorters(R.layout.bottom_panel_sorters),
    SwitchSection(R.layout.bottom_panel_switch_section),
    User(R.layout.bottom_panel_user),
    UserStatusInput(R.layout.bottom_panel_user_status_input)
}

/**
 * Adds the panel host (the dimming overlay and the panel container) on top of the activity's
 * content. Call after setContentView; a second call keeps the existing host.
 */
fun BaseActivity.initBottomPanel() {
    val root = findViewById<ViewGroup>(android.R.id.content) ?: return
    if (root.findViewById<View>(R.id.bottomPanelHost) != null) return
    val host = LayoutInflater.from(this).inflate(R.layout.bottom_panel_host, root, false)
    root.addView(host)
    // A tap on the dimmed area closes the panel.
    host.findViewById<View>(R.id.bottomPanelOverlay).setOnClickListener { showOrHideBottomPanel(false) }
    host.visibility = View.GONE
}

/**
 * Shows the panel of [panelType] and returns its inflated layout, for the caller to find its views
 * in, or hides the panel and returns null. Nothing is shown, and null is returned, when the
 * activity has no bottom panel or no type is given.
 *
 * [isOverlayed] dims the screen behind the panel, except the area of [targetViewInfo], and a tap
 * there closes the panel; without it, touches outside the panel reach the screen. Unless
 * [isFullScreenFragment], the panel is at most half the screen high, so the screen it was opened
 * from stays in view.
 */
fun BaseActivity.showOrHideBottomPanel(
        show: Boolean,
        isOverlayed: Boolean = false,
        targetViewInfo: TargetOverlayView.TargetViewInfo? = null,
        isFullScreenFragment: Boolean = false,
        panelType: BottomPanelType? = null
): View? {
    if (!supportsBottomPanel) return null
    // An activity that did not call initBottomPanel gets the host when it first shows a panel.
    if (show && panelType != null && findViewById<View>(R.id.bottomPanelHost) == null) initBottomPanel()
    val host = findViewById<View>(R.id.bottomPanelHost) ?: return null
    val overlay = host.findViewById<TargetOverlayView>(R.id.bottomPanelOverlay)
    val container = host.findViewById<ViewGroup>(R.id.bottomPanelContainer)

    if (!show || panelType == null) {
        val wasShown = isBottomPanelShown
        container.removeAllViews()
        overlay.targetViewInfo = null
        host.visibility = View.GONE
        isBottomPanelShown = false
        if (wasShown) {
            hideKeyboard()
            (foregroundFragment() as? BaseMainFragment)?.onBottomPanelHidden()
        }
        return null
    }

    hideKeyboard()
    container.removeAllViews()
    val panel = LayoutInflater.from(this).inflate(panelType.layoutRes, container, false)
    container.addView(panel)
    (container.layoutParams as ConstraintLayout.LayoutParams).matchConstraintMaxHeight =
            if (isFullScreenFragment) 0 else getViewHeightCompat() / 2
    container.requestLayout()

    overlay.targetViewInfo = targetViewInfo
    overlay.visibility = if (isOverlayed) View.VISIBLE else View.GONE
    host.visibility = View.VISIBLE
    host.bringToFront()
    isBottomPanelShown = true
    return panel
}
