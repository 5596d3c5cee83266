/*
 * Renders RecordingResponse items in the app's various recording lists and wires their taps to
 * selection, menus, playlist edits, favoriting and playback. The layout is picked from the
 * concrete type and flags of the owning recycler view. The same checks, in a similar order, then
 * decide which variant-specific init runs after the common bind in TurnsViewHolder. Network
 * actions go through BackendManager, and each subscription is added to rvInfo.subscriptions.
 * Progress is toggled on rvInfo.activity around each call, and on success the row is updated or
 * removed through rv. Opening a recording goes through tryToOpenRecording, which refetches
 * still-processing recordings before showing PlayerFragment.
 */
package com.ss.scenes.base.rv.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isGone
import com.mcxiaoke.koi.ext.onClick
import com.mcxiaoke.koi.ext.onLongClick
import com.mcxiaoke.koi.log.logd
import com.ss.R
import com.ss.activities.main.showOrHideBottomPanel
import com.ss.common.Pref
import com.ss.common.backend.BackendManager
import com.ss.common.backend.api.RecordingResponse
import com.ss.common.backend.api.UserResponse
import com.ss.common.backend.removeRecordingFromPlaylist
import com.ss.common.extensions.alert
import com.ss.common.extensions.count
import com.ss.common.extensions.formatDateExtended
import com.ss.common.extensions.getColorAltFromApp
import com.ss.common.extensions.getColorFromApp
import com.ss.common.extensions.inflate
import com.ss.common.extensions.loadImg
import com.ss.common.extensions.loadImgNullable
import com.ss.common.extensions.loadTintColor
import com.ss.common.extensions.prepareDuetTagForRecording
import com.ss.common.extensions.prepareForPremiumUser
import com.ss.common.extensions.prepareForUser
import com.ss.common.extensions.prepareJamTagForRecording
import com.ss.common.extensions.showOrHide
import com.ss.common.thirdparty.logger.EventLogger
import com.ss.scenes.base.rv.widget.FavoriteItemsSwitchableRecyclerView
import com.ss.scenes.base.rv.widget.FavoriteRecordingsRecyclerView
import com.ss.scenes.base.rv.widget.PlaylistRecordingsRecyclerView
import com.ss.scenes.base.rv.widget.RecordingPickerRecyclerView
import com.ss.scenes.base.rv.widget.RecordingsRecyclerView
import com.ss.scenes.base.rv.widget.SearchRecordingsRecyclerView
import com.ss.scenes.base.rv.widget.SnappeninsRecyclerView
import com.ss.scenes.base.rv.widget.UserRecordingsRecyclerView
import com.ss.scenes.base.rv.widget._BaseRecyclerView
import com.ss.scenes.base.rv.widget.onDotsIconClick
import com.ss.scenes.base.rv.widget.onMoreUsersClick
import com.ss.scenes.player.PlayerFragment
import com.ss.scenes.playlists.dialog.PlaylistDialogManager
import com.ss.scenes.user.UserProfileFragment

/**
 * Delegate adapter for RecordingResponse rows; rv and rvInfo come from the base class and may be
 * null, so most methods return early when they are.
 */
class RecordingsDelegateAdapter(rv: _BaseRecyclerView<RecordingResponse>) : _BaseDelegateAdapter<RecordingResponse>(rv) {

    /**
     * Evaluated top-down and the first match wins. For example, a RecordingPickerRecyclerView
     * picks between the two picker layouts by isDetailedUI. A vertical, non-detailed
     * RecordingsRecyclerView falls through to item_recording_small. The choice must stay in step
     * with the when block in bind, which assumes the views of the chosen layout.
     */
    override val layoutRes: Int get() =
        if (rv is SearchRecordingsRecyclerView) R.layout.item_recording_detailed
        else if (rv is RecordingsRecyclerView && rv.isMyRecordings) R.layout.item_recording_detailed_paddings
        else if (rv is RecordingPickerRecyclerView) {if (rv.isDetailedUI) R.layout.item_recording_picker_detailed else R.layout.item_recording_picker}
        else if (rv is PlaylistRecordingsRecyclerView) R.layout.item_recording_playlist
        else if (rv is FavoriteItemsSwitchableRecyclerView) R.layout.item_recording_detailed
        else if (rv is SnappeninsRecyclerView && rv.isHorz()) R.layout.item_recording_snappenin
        else if ((rv as RecordingsRecyclerView).isDetailedUI && rv.isVert()) R.layout.item_recording_detailed
        else if (rv!!.isVert()) R.layout.item_recording_small
        else R.layout.item_recording_large

    /**
     * The holder inflates layoutRes in its constructor, so the rv flags at creation time fix the
     * layout of that holder.
     */
    override fun onCreateViewHolder(parent: ViewGroup): _BaseTurnsViewHolder<RecordingResponse> = TurnsViewHolder(parent)

    /**
     * False when rv is null; when true, user-profile and more-users taps do nothing and row taps
     * select instead of opening.
     */
    val isPickerMode get() = rv?.isPickerMode ?: false

    inner class TurnsViewHolder(parent: ViewGroup) : _BaseTurnsViewHolder<RecordingResponse>(parent.inflate(layoutRes)) {
        override fun bind(item: RecordingResponse) {
            val rv = rv ?: return
            itemView.apply {
                // Views are looked up as nullable because each layout variant contains only some
                // of them; titleView is read as non-null, so every layout must contain it.
                val avatarView: ImageView? = findViewById(R.id.avatarView)
                val videoRecordingOverlay: View? = findViewById(R.id.videoRecordingOverlay)
                val explicitIconView: View? = findViewById(R.id.explicitIconView)
                val titleView: TextView = findViewById(R.id.titleView)
                val duetBadge: TextView? = findViewById(R.id.recordingDuetBadge)
                val jamBadge: TextView? = findViewById(R.id.recordingJamBadge)
                val uploadDateView: TextView? = findViewById(R.id.uploadDateView)
                val dotsIconView: View? = findViewById(R.id.dotsIconView)
                val privacyLevelIcon: ImageView? = findViewById(R.id.privacyLevelIcon)
                val privacyLevelIcIcon: ImageView? = findViewById(R.id.privacyLevelIcIcon)
                val privacyLevelContestIcon: ImageView? = findViewById(R.id.privacyLevelContestIcon)
                val lovedCountView: TextView? = findViewById(R.id.lovedCountView)
                val lovedView: ImageView? = findViewById(R.id.lovedView)
                val commentsCountView: TextView? = findViewById(R.id.commentsCountView)
                val viewsCountView: TextView? = findViewById(R.id.viewsCountView)

                // Falls back to the owner's cover when the recording has none.
                avatarView?.loadImg(item.cover ?: item.ownerUser?.cover)
                if (duetBadge != null)
                    duetBadge.prepareDuetTagForRecording(item)
                if (jamBadge != null)
                    jamBadge.prepareJamTagForRecording(item)
                // A null webcam flag counts as video, so the overlay shows unless webcam is
                // explicitly false.
                videoRecordingOverlay?.showOrHide(item.webcam != false)
                explicitIconView?.showOrHide(item.offensive == true)
                uploadDateView?.text = item.created_at?.formatDateExtended()
                // Missing stats are shown as zero rather than leaving the previous row's text in a
                // recycled view.
                lovedCountView?.text = (item.stats?.love ?: 0).count(1)
                commentsCountView?.text = (item.stats?.comments ?: 0).count(1)
                viewsCountView?.text = (item.stats?.views ?: 0).count(1)
                // The second argument is passed as true to both icon loads here.
                lovedView?.loadImg(if (item.loved == true) R.drawable.ic_favorite else R.drawable.ic_favorite_border, true)
                privacyLevelIcon?.loadImgNullable(item.getPrivacyIcon, true)
                privacyLevelIcIcon?.showOrHide(item.isSharedWithIc)
                privacyLevelContestIcon?.showOrHide(item.isSharedWithContest)

                dotsIconView?.apply {
                    // The dots button shows only when the list enables it; stopping the scroll
                    // first keeps the menu anchored to a row that is not still moving.
                    showOrHide(rv.hasThreeDotsButton)
                    onClick {
                        // stop any ongoing scroll before opening the menu
                        rv.rv.stopScroll()
                        this@RecordingsDelegateAdapter.onDotsIconClick(item, itemView)
                    }
                }
                // Layouts without a dots icon get the same menu on long-press instead, returning
                // true to consume the event.
                if (dotsIconView == null && rv.hasThreeDotsButton)
                    itemView.onLongClick {
                        this@RecordingsDelegateAdapter.onDotsIconClick(item, itemView); true
                    }
                // In a user's own recordings list the title view is hidden entirely instead of
                // showing the song title.
                if(rv is UserRecordingsRecyclerView) {
                    titleView.isGone = true
                } else {
                    titleView.text =  item.song?.title
                }
                itemView.onClick {
                    // Pickers, playlists in player mode and picker mode select the row through
                    // rv.selectNewItem; every other list opens the recording.
                    if (rv is RecordingPickerRecyclerView || (rv as? PlaylistRecordingsRecyclerView)?.isPlayerMode == true || isPickerMode) rv.selectNewItem(item)
                    else tryToOpenRecording(item)
                }

                // User sections are filled for every layout; orientation decides how empty slots
                // are hidden.
                initUserRV(item, rv.isVert())

                // Only the first matching branch runs. For example, a horizontal
                // PlaylistRecordingsRecyclerView skips the playlist branch and ends in
                // initHorizontal, and a detailed RecordingsRecyclerView gets
                // initDetailedRecordings whatever its orientation.
                when {
                    rv is RecordingPickerRecyclerView -> initPickerRecordings(item)
                    rv is FavoriteItemsSwitchableRecyclerView -> initDetailedRecordings(item)
                    rv is SnappeninsRecyclerView && rv.isHorz() -> initSnappeninRecordings(item)
                    rv is RecordingsRecyclerView && rv.isMyRecordings -> initDetailedRecordings(item)
                    (rv as? RecordingsRecyclerView)?.isDetailedUI == true -> initDetailedRecordings(item)
                    rv is PlaylistRecordingsRecyclerView && rv.isVert() -> initPlaylistRecordings(item)
                    rv.isVert() -> initVertical(item)
                    else -> initHorizontal(item)
                }
            }
        }

        /**
         * Sets up one of three states: player mode shows play and highlights the selected row, an
         * owner sees delete, and anyone else sees play.
         */
        private fun initPlaylistRecordings(item: RecordingResponse) {
            val rvInfo = rvInfo ?: return
            itemView.apply {
                val recordingInfoContainer: View? = findViewById(R.id.recordingInfoContainer)
                val playView: View? = findViewById(R.id.playView)
                val deleteView: View? = findViewById(R.id.deleteView)
                if (rv is PlaylistRecordingsRecyclerView) {
                    if (rv.isPlayerMode)
                    {
                        playView?.visibility = View.VISIBLE
                        deleteView?.visibility = View.GONE
                        // compareWith is used here to match the row against the current player
                        // selection; null selection means no highlight.
                        val isSelectedForPlayer = rv.selectedItem?.compareWith(item) == true
                        recordingInfoContainer?.setBackgroundResource (if (isSelectedForPlayer)
                            R.drawable.background_rounded_cyan_selectable_theme else R.drawable.background_rounded_white_selectable_light_theme)
                    } else
                        if (rv.isOwner) {
                            playView?.visibility = View.GONE
                            deleteView?.visibility = View.VISIBLE
                            // Local-items mode hides the delete button, though the click handler
                            // below still removes the row locally without a backend call in that
                            // mode.
                            if (rv.isLocalItemsMode) deleteView?.visibility = View.GONE
                            deleteView?.onClick {
                                if (rv.isLocalItemsMode){
                                    rv.removeItem(item)
                                    return@onClick
                                }
                                // Removal needs both the playlist id and the recording's pivot_id;
                                // if either is null the click does nothing.
                                val playlistId = rv.itemId ?: return@onClick
                                val recordId = item.pivot_id ?: return@onClick

                                // After the user confirms, the recording is removed on the server,
                                // and the row is removed locally only on success; on failure
                                // progress is hidden and the error is shown.
                                PlaylistDialogManager.showRemoveRecordingDialog(rvInfo.activity.supportFragmentManager, item) {
                                    rvInfo.activity.showOrHideProgress(true)
                                    rvInfo.subscriptions.add(BackendManager.removeRecordingFromPlaylist(playlistId, recordId).subscribe({
                                        rvInfo.activity.showOrHideProgress(false)
                                        rvInfo.activity.showOrHideBottomPanel(false)
                                        rv.removeItem(item)
                                    }, {
                                        rvInfo.activity.showOrHideProgress(false)
                                        it.printStackTrace(); alert(it.localizedMessage)
                                    }))
                                }
                            }
                        }
                        else
                        {
                            playView?.visibility = View.VISIBLE
                            deleteView?.visibility = View.GONE
                        }
                }
                else
                {
                    playView?.visibility = View.VISIBLE
                    deleteView?.visibility = View.GONE
                }
            }
        }

        /**
         * Shows exactly one of the selected and unselected icons, depending on whether this item
         * is the list's current selection.
         */
        private fun initPickerRecordings(item: RecordingResponse) {
            val rv = rv ?: return
            itemView.apply {
                    val selectedIcon : View ?=  this.findViewById(R.id.recordingSelectedIcon)
                    val unSelectedIcon : View ?=  this.findViewById(R.id.recordingUnSelectedIcon)
                    // Uses equality with selectedItem, unlike the compareWith check used for
                    // player-mode playlists.
                    val isSelected = item == rv.selectedItem
                    selectedIcon?.showOrHide(isSelected)
                    unSelectedIcon?.showOrHide(!isSelected)
                }
            }

        private fun initDetailedRecordings(item: RecordingResponse) {
            itemView.apply {
                val statsContainer : View ?= this.findViewById(R.id.recordingStatsContainer)
                val lovedIconV : ImageView ?= this.findViewById(R.id.lovedView)
                // This variable holds the comments icon, and it is tinted with commentsColor
                // below.
                val lovedCountV : ImageView ?= this.findViewById(R.id.commentsIconView)
                val viewsIconV : ImageView ?= this.findViewById(R.id.viewsIconView)
                val lovedContainer : View? = this.findViewById(R.id.lovedCounterContainer)
                val commentsContainer : View? = this.findViewById(R.id.commentsCounterContainer)
                val viewsContainer : View? = this.findViewById(R.id.viewsCounterContainer)
                statsContainer?.visibility = View.VISIBLE
                // In the owner's list every counter stays visible and its icon is tinted green
                // when the feature is enabled, otherwise the theme's filter icon color; a null
                // flag counts as enabled.
                if (rv is RecordingsRecyclerView && rv.isMyRecordings) {
                    lovedContainer?.visibility = View.VISIBLE
                    commentsContainer?.visibility = View.VISIBLE
                    viewsContainer?.visibility = View.VISIBLE
                    val lovedColor = if (item.allow_loves != false) getColorFromApp(R.color.ss_green, context) else getColorAltFromApp(R.attr.filterIconColor, context)
                    val commentsColor = if (item.allow_comments != false) getColorFromApp(R.color.ss_green, context) else getColorAltFromApp(R.attr.filterIconColor, context)
                    val viewsColor = if (item.track_views != false) getColorFromApp(R.color.ss_green, context) else getColorAltFromApp(R.attr.filterIconColor, context)
                    lovedIconV?.loadTintColor(lovedColor)
                    lovedCountV?.loadTintColor(commentsColor)
                    viewsIconV?.loadTintColor(viewsColor)
                } else {
                    // In other lists a counter is hidden only when its feature is explicitly
                    // disabled (false); null shows it.
                    lovedContainer?.showOrHide(item.allow_loves != false)
                    commentsContainer?.showOrHide(item.allow_comments != false)
                    viewsContainer?.showOrHide(item.track_views != false)
                }
            }
        }

        /**
         * Snappenin and horizontal rows never show the stats block.
         */
        private fun initSnappeninRecordings(item: RecordingResponse) = itemView.findViewById<View>(R.id.recordingStatsContainer)?.run { visibility = View.GONE }

        private fun initHorizontal(item: RecordingResponse) = itemView.findViewById<View>(R.id.recordingStatsContainer)?.run { visibility = View.GONE }

        /**
         * Vertical rows always show play and hide delete; favorite buttons appear only in
         * FavoriteRecordingsRecyclerView.
         */
        private fun initVertical(item: RecordingResponse) {
            val rvInfo = rvInfo ?: return
            itemView.apply {
                val favView: View? = itemView.findViewById(R.id.favView)
                val unfavView: View? = itemView.findViewById(R.id.unfavView)
                val playView: View? = itemView.findViewById(R.id.playView)
                val deleteView: View? = itemView.findViewById(R.id.deleteView)

                if (rv is FavoriteRecordingsRecyclerView) {
                    if (item.favorited == true) {
                        favView?.visibility = View.GONE
                        unfavView?.visibility = View.VISIBLE
                    } else {
                        favView?.visibility = View.VISIBLE
                        unfavView?.visibility = View.GONE
                    }

                    // Shared by both buttons: isToFav picks the favorite or unfavorite backend
                    // call. On success the item's favorited flag is updated before the list is
                    // changed.
                    val favUnFavRecording = action@{ view: View, isToFav: Boolean ->
                        val action = if (isToFav) BackendManager::favoriteRecording else BackendManager::unfavoriteRecording
                        rvInfo.activity.showOrHideProgress(true)
                        rvInfo.subscriptions.add(action(item.id).subscribe({
                            item.favorited = isToFav
                            rvInfo.activity.showOrHideProgress(false)
                            // When the list belongs to the logged-in user (itemId equals the
                            // user's id) the row is removed. Otherwise it is updated in place, so
                            // the rebind swaps the fav and unfav buttons.
                            if (rv.itemId == Pref.user?.id) rv.removeItem(item) else rv.updateItem(item, item)
                        }, {
                            it.printStackTrace()
                            rvInfo.activity.showOrHideProgress(false)
                            alert(it.localizedMessage)
                        }))
                    }
                    favView?.onClick { favUnFavRecording(it, true) }
                    unfavView?.onClick { favUnFavRecording(it, false) }
                } else {
                    favView?.visibility = View.GONE
                    unfavView?.visibility = View.GONE
                }

                playView?.visibility = View.VISIBLE
                deleteView?.visibility = View.GONE
            }
        }

        /**
         * The number of user slots is whatever child count the layout's usersSectionsContainer
         * has; the code requires this container to exist.
         */
        private fun initUserRV(item: RecordingResponse, isVertical :Boolean) {
            itemView.apply {
                val userSectionsContainer: ViewGroup? = itemView.findViewById(R.id.usersSectionsContainer)
                val moreUsersTv: TextView = itemView.findViewById(R.id.moreUsersTitle)
                val users = item.filteredUsers
                val total = users?.size ?: 0
                val maxSize = userSectionsContainer!!.childCount

                //If its horz .. recreate the same number of sections from "item_duet_large_user"
                if (!isVertical) {
                    // Horizontal rows rebuild the same number of slots from item_duet_large_user
                    // so every slot uses that layout.
                    userSectionsContainer.removeAllViews()
                    for (i in 0 until maxSize)
                        LayoutInflater.from(itemView.context).inflate(R.layout.item_duet_large_user, userSectionsContainer, true)
                }

                //iterate on all sections and init
                for (i in 0 until maxSize)
                    // Slots beyond the available users get null and are hidden by initUserUI.
                    initUserUI(userSectionsContainer.getChildAt(i), users?.getOrNull(i), isVertical)

                //Hide the last section and show the count of remaining users if not all fit
                if (maxSize < total) {
                    userSectionsContainer.getChildAt(maxSize - 1)?.visibility = View.GONE
                    moreUsersTv.visibility = View.VISIBLE
                    moreUsersTv.text = (total - maxSize + 1).count(suffix = "User", pluralSuffix = "Users", preffix = "+")
                } else
                    moreUsersTv.visibility = View.GONE

                // The more-users tap is ignored in picker mode.
                moreUsersTv.onClick {
                    if (this@RecordingsDelegateAdapter.isPickerMode) return@onClick
                    this@RecordingsDelegateAdapter.onMoreUsersClick(item, itemView)
                }
            }
        }

        /**
         * The gone argument receives isVertical. Empty slots collapse in vertical rows but stay
         * INVISIBLE in horizontal rows, keeping their space.
         */
        private fun initUserUI(userSection: View?, user: UserResponse?, gone: Boolean) {
            userSection?.apply {
                if (user == null) visibility = if (gone) View.GONE else View.INVISIBLE
                else {
                    visibility = View.VISIBLE
                    val subtitleContainer = findViewById<View>(R.id.subtitleContainer)
                    val subtitleView = findViewById<TextView>(R.id.subtitleView)
                    subtitleView.prepareForPremiumUser(user)
                    findViewById<View>(R.id.userInfoContainerView).prepareForUser(user)
                    (subtitleContainer ?: subtitleView).onClick {
                        if (this@RecordingsDelegateAdapter.isPickerMode) return@onClick
                        rvInfo!!.activity.gotoFragment(UserProfileFragment.newInstance(user, this@RecordingsDelegateAdapter.rvInfo))
                    }
                }
            }
        }
    }

    /**
     * Opens the recording directly when it has a uri and is not processing; otherwise it alerts or
     * refreshes first.
     */
    fun tryToOpenRecording(item: RecordingResponse) {
        val rvInfo = rvInfo ?: return

        if (item.processing == true) {
            // A processing recording is refetched, and the list row is replaced with the fresh
            // data. If it is still processing the user is told; otherwise it opens.
            rvInfo.subscriptions.add(BackendManager.getRecording(item.id, item.isUserRecording)
                    .subscribe({
                        logd("RecorderRecycler", "refresh processing song - processing = ${it?.processing}")
                        rv?.updateItem(item, it)
                        if (it?.processing == true) alert(R.string.record_no_song) else openRecording(it)
                    }, {
                        it.printStackTrace(); alert(it.localizedMessage)
                    }))
            return
        }
        // A recording with no uri cannot be played, so the user gets an error instead.
        if (item.uri == null) {
            alert(R.string.record_wrong_data); return
        }
        openRecording(item)
    }

    private fun openRecording(item: RecordingResponse) {
        val rvInfo = rvInfo ?: return
        // isToAdd is passed as true only when a PlayerFragment is already in the foreground.
        val isPlayerForeground = rvInfo.activity.foregroundFragment() is PlayerFragment
        EventLogger.log("Record opened with id=${item.id}")
        rvInfo.activity.gotoFragment(PlayerFragment.newInstance(item, rvInfo), isToAdd = isPlayerForeground)
    }
}
