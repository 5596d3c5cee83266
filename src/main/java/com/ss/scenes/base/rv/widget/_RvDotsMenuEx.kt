/*
 * Turns a tap on a list row's dots icon into a bottom panel of actions for that row's item. Each
 * delegate-adapter extension picks a BottomPanelType from the concrete recycler-view class that
 * holds the adapter, then passes it to a private opener. The opener shows the panel through
 * rvInfo.activity.showOrHideBottomPanel, anchored on the row view. If a panel view comes back, a
 * matching init function finds each button by id, shows or hides it from the item's flags, and
 * attaches a click handler. Handlers either navigate, or run a BackendManager Observable whose
 * subscription goes into rvInfo.subscriptions and then update the list by removing the item or by
 * changing it in place and calling notifyDataSetChanged.
 */
package com.ss.scenes.base.rv.widget

import android.view.View
import com.mcxiaoke.koi.ext.onClick
import com.ss.R
import com.ss.activities.main.BottomPanelType
import com.ss.activities.main.RecorderActivity
import com.ss.activities.main.showOrHideBottomPanel
import com.ss.common.Pref
import com.ss.common.backend.BackendManager
import com.ss.common.backend.favoritePlaylist
import com.ss.common.backend.unfavoritePlaylist
import com.ss.common.backend.api.ArtistResponse
import com.ss.common.backend.api.ContestParticipantResponse
import com.ss.common.backend.api.ContestResponse
import com.ss.common.backend.api.ContestRoundResponse
import com.ss.common.backend.api.InnerCircleResponse
import com.ss.common.backend.api.MessageResponse
import com.ss.common.backend.api.PlaylistResponse
import com.ss.common.backend.api.RecordingResponse
import com.ss.common.backend.api.SongResponse
import com.ss.common.backend.api.UrlLevel
import com.ss.common.backend.api.UserResponse
import com.ss.common.backend.deleteInnerCircle
import com.ss.common.backend.leaveInnerCircle
import com.ss.common.backend.removeAdminFromInnerCircle
import com.ss.common.backend.removeRecordingFromInnerCircle
import com.ss.common.backend.removeRecordingFromPlaylist
import com.ss.common.backend.removePlaylist
import com.ss.common.extensions.alert
import com.ss.common.extensions.copyToClipBoard
import com.ss.common.extensions.showOrHide
import com.ss.common.layout.TargetOverlayView
import com.ss.common.share.SharingManager
import com.ss.common.share.items.ContestShareItem
import com.ss.common.share.items.PlaylistShareItem
import com.ss.common.share.items.RecordingShareItem
import com.ss.common.share.items.UserShareItem
import com.ss.scenes.base.rv.ItemsSorter
import com.ss.scenes.base.rv.SorterUtils
import com.ss.scenes.base.rv.adapters.ArtistsDelegateAdapter
import com.ss.scenes.base.rv.adapters.ContestParticipantsDelegateAdapter
import com.ss.scenes.base.rv.adapters.ContestRoundsDelegateAdapter
import com.ss.scenes.base.rv.adapters.ContestsDelegateAdapter
import com.ss.scenes.base.rv.adapters.DuetsDelegateAdapter
import com.ss.scenes.base.rv.adapters.InnerCirclesDelegateAdapter
import com.ss.scenes.base.rv.adapters.PlaylistsDelegateAdapter
import com.ss.scenes.base.rv.adapters.RecordingsDelegateAdapter
import com.ss.scenes.base.rv.adapters.SongsDelegateAdapter
import com.ss.scenes.base.rv.adapters.UsersDelegateAdapter
import com.ss.scenes.common.ArtistProfileFragment
import com.ss.scenes.common.ItemsListFragment
import com.ss.scenes.common.model.ItemsListData
import com.ss.scenes.common.model.ItemsType
import com.ss.scenes.contests.EditContestFragment
import com.ss.scenes.innercircles.EditInnerCircleFragment
import com.ss.scenes.innercircles.dialog.InnerCircleDialogsManager
import com.ss.scenes.listen.ListenFragment
import com.ss.scenes.messageboard.MessageBoardsFragment
import com.ss.scenes.messages.PrivateMessagesFragment
import com.ss.scenes.playlists.EditPlaylistFragment
import com.ss.scenes.playlists.PlaylistPlayerFragment
import com.ss.scenes.playlists.removeRecordingFromPlaylist
import com.ss.scenes.playlists.showAddPlaylistBottomPanel
import com.ss.scenes.playlists.dialog.PlaylistDialogManager
import com.ss.scenes.profile.MyRecordsDetailsFragment
import com.ss.scenes.recorder.dialog.RecordingDialogsManager
import com.ss.scenes.user.UserProfileFragment
import rx.Observable

/**
 * The favorites test runs first, so a favorites list gets FavoritedRecording even when
 * isMyRecordings is set. Example: a RecordingsRecyclerView with isMyRecordings = true gives
 * MyRecording, and one with the flag false gives Recording. rv!! requires this adapter to be
 * attached to a list.
 */
fun RecordingsDelegateAdapter.onDotsIconClick(item: RecordingResponse, itemView: View) {
    val isRecordingsInFavorites = rv is FavoriteRecordingsRecyclerView || rv is FavoriteItemsSwitchableRecyclerView
    val isMyRecordings = (rv as? RecordingsRecyclerView)?.isMyRecordings ?: false
    onRecordingDotsIconClick(
        item, if (isRecordingsInFavorites) BottomPanelType.FavoritedRecording else if (isMyRecordings) BottomPanelType.MyRecording else BottomPanelType.Recording,
        itemView, rv!!
    )
}

/**
 * Duet lists have no favorites variant here, so only MyRecording or Recording can be chosen. A
 * list that is not a DuetsRecyclerView counts as not "my recordings".
 */
fun DuetsDelegateAdapter.onDotsIconClick(item: RecordingResponse, itemView: View) {
    val isMyRecordings = (rv as? DuetsRecyclerView)?.isMyRecordings ?: false
    onRecordingDotsIconClick(item, if (isMyRecordings) BottomPanelType.MyRecording else BottomPanelType.Recording, itemView, rv!!)
}

/**
 * Song lists choose only between FavoritedSong and Song, using the same favorites-class test as
 * recordings.
 */
fun SongsDelegateAdapter.onDotsIconClick(item: SongResponse, itemView: View) {
    val isSongsInFavorites = rv is FavoriteSongsRecyclerView || rv is FavoriteItemsSwitchableRecyclerView
    onSongDotsIconClick(item, if (isSongsInFavorites) BottomPanelType.FavoritedSong else BottomPanelType.Song, itemView, rv!!)
}

/**
 * Inner circles need no panel-type choice; the opener always uses BottomPanelType.InnerCircle.
 */
fun InnerCirclesDelegateAdapter.onDotsIconClick(item: InnerCircleResponse, itemView: View) {
    onIcDotsIconClick(item, itemView, rv!!)
}

/**
 * Only InnerCircleAdminUsersRecyclerView yields IcAdminUser. Favorites lists, and lists of every
 * other class, yield FavoritedUser, so they all get the regular user buttons.
 */
fun UsersDelegateAdapter.onDotsIconClick(item: UserResponse, itemView: View) {
    val isUsersInFavorites = rv is FavoriteUsersRecyclerView || rv is FavoriteItemsSwitchableRecyclerView
    val isIcAdminUsers = rv is InnerCircleAdminUsersRecyclerView
    onUserDotsIconClick(item, if (isUsersInFavorites) BottomPanelType.FavoritedUser else if (isIcAdminUsers) BottomPanelType.IcAdminUser else BottomPanelType.FavoritedUser, itemView, rv!!)
}

/**
 * Artist lists always use FavoritedArtist, the only type the artist opener wires.
 */
fun ArtistsDelegateAdapter.onDotsIconClick(item: ArtistResponse, itemView: View) {
    onArtistDotsIconClick(item, BottomPanelType.FavoritedArtist, itemView, rv!!)
}

/**
 * Playlists choose FavoritedPlaylist or Playlist, but both are wired by the same init function
 * further down.
 */
fun PlaylistsDelegateAdapter.onDotsIconClick(item: PlaylistResponse, itemView: View) {
    val isPlaylistsInFavorites = rv is FavoritePlaylistsRecyclerView || rv is FavoriteItemsSwitchableRecyclerView
    onPlaylistDotsIconClick(item, if (isPlaylistsInFavorites) BottomPanelType.FavoritedPlaylist else BottomPanelType.Playlist, itemView, rv!!)
}

/**
 * Contests, rounds and participants each map to one fixed panel type.
 */
fun ContestsDelegateAdapter.onDotsIconClick(item: ContestResponse, itemView: View) {
    onContestDotsIconClick(item, BottomPanelType.Contest, itemView, rv!!)
}

fun ContestRoundsDelegateAdapter.onDotsIconClick(item: ContestRoundResponse, itemView: View) {
    onContestRoundDotsIconClick(item, BottomPanelType.ContestRound, itemView, rv!!)
}

fun ContestParticipantsDelegateAdapter.onDotsIconClick(item: ContestParticipantResponse, itemView: View) {
    onContestParticipantDotsIconClick(item, BottomPanelType.ContestParticipant, itemView, rv!!)
}

/**
 * Opens the panel anchored on the row through TargetViewInfo. The returned panel view is
 * null-checked, so when the activity returns no view, no buttons are wired and null is returned.
 * FavoritedRecording and Recording share one button set; any other type leaves the panel unwired.
 */
private fun onRecordingDotsIconClick(item: RecordingResponse, panelType: BottomPanelType, itemView: View, rv: _BaseRecyclerView<in RecordingResponse>): View? {
    val rvInfo = rv.rvInfo!!
    return rvInfo.activity.showOrHideBottomPanel(true, true, TargetOverlayView.TargetViewInfo(itemView), panelType = panelType)?.apply {
        when (panelType) {
            BottomPanelType.FavoritedRecording -> initRecordingDotsButtons(item, this, itemView, rv)
            BottomPanelType.MyRecording -> initMyRecordingDotsButtons(item, this, itemView, rv)
            BottomPanelType.Recording -> initRecordingDotsButtons(item, this, itemView, rv)
            else -> {
            }
        }
    }
}

/**
 * Builds the panel for the user's own recordings: delete, privacy, legacy sync, add to playlist,
 * share and copy link. Inside with(rvInfo), the names activity and subscriptions resolve to
 * rvInfo's members. Every lookup uses ?. so an id missing from the inflated layout is simply
 * skipped.
 */
private fun initMyRecordingDotsButtons(item: RecordingResponse, bottomPanelContainer: View, itemView: View, rv: _BaseRecyclerView<in RecordingResponse>) {
    val rvInfo = rv.rvInfo!!
    with(rvInfo) {

        // The delete confirmation uses the child fragment manager of the foreground fragment, so a
        // foreground fragment must exist when this is tapped. Both outcomes turn progress off and
        // close the panel, but only success removes the row.
        bottomPanelContainer.findViewById<View>(R.id.recording_bottom_delete)?.onClick {
            RecordingDialogsManager.showDeleteDialog(activity.foregroundFragment()!!.childFragmentManager, item) {
                activity.showOrHideProgress(true)
                subscriptions.add(BackendManager.removeRecording(item.id)
                        .subscribe({
                            activity.showOrHideProgress(false)
                            activity.showOrHideBottomPanel(false)
                            rv.removeItem(item)
                        }, {
                            it.printStackTrace()
                            alert(it.message.toString())
                            activity.showOrHideProgress(false)
                            activity.showOrHideBottomPanel(false)
                        }))
            }
        }

        // Closes the panel before navigating and passes rvInfo on, so the details screen gets the
        // same list context.
        bottomPanelContainer.findViewById<View>(R.id.recording_bottom_privacy_options)?.onClick {
            activity.showOrHideBottomPanel(false)
            activity.gotoFragment(MyRecordsDetailsFragment.newInstance(item, rvInfo))
        }

        bottomPanelContainer.findViewById<View>(R.id.recording_bottom_appear_on_legacy)?.apply {
            // Syncing with the legacy backend is offered only outside production
            showOrHide(Pref.lastUsedApiModel != UrlLevel.Prod)

            // The panel is closed before the request starts, so only the progress indicator shows
            // while it runs. Success changes neither the item nor the list.
            onClick {
                activity.showOrHideBottomPanel(false)
                activity.showOrHideProgress(true)
                subscriptions.add(
                        BackendManager.syncRecordingWithLegacy(item.id)
                                .subscribe({
                                    activity.showOrHideProgress(false)
                                }, {
                                    activity.showOrHideProgress(false)
                                    it.printStackTrace()
                                    alert(it.localizedMessage ?: it.toString())
                                }))
            }
        }

        // Closes this panel, with its second flag false, before the add-to-playlist panel opens
        // for the same recording. The completion callback passed is empty.
        bottomPanelContainer.findViewById<View>(R.id.recording_bottom_add_to_playlist)?.onClick {
            activity.showOrHideBottomPanel(false, false)
            activity.showAddPlaylistBottomPanel(item) {}
        }

        // Visibility is decided once, when the panel is set up, from a share item built for this
        // recording.
        bottomPanelContainer.findViewById<View>(R.id.recording_bottom_bottom_share)?.apply {
            val shareItem = RecordingShareItem(item)
            showOrHide(shareItem.isSharingAvailable())
            onClick { SharingManager.showSharePanel(shareItem) }
        }

        // Inside apply on the button, context is the button's own context, which is used for the
        // clipboard. The same URL check that controls visibility guards the copy.
        bottomPanelContainer.findViewById<View>(R.id.recording_bottom_bottom_copy_link)?.apply {
            val shareItem = RecordingShareItem(item)
            showOrHide(shareItem.isShareUrlAvailable())
            onClick {
                context.copyToClipBoard(shareItem.provideShareUrl())
                alert(R.string.link_copied_message)
            }
        }
    }
}

/**
 * Button set for recordings in general and for favorited ones. Each button's visibility depends on
 * who owns the recording, which fragment is in front and which list class holds the row. All of
 * these are read once, when the panel is built.
 */
private fun initRecordingDotsButtons(item: RecordingResponse, bottomPanelContainer: View, itemView: View, rv: _BaseRecyclerView<in RecordingResponse>) {

    val rvInfo = rv.rvInfo!!
    with(rvInfo) {

        // Privacy options appear only when the recording has an owner and that owner is the
        // current user.
        bottomPanelContainer.findViewById<View>(R.id.recording_bottom_privacy_options)?.apply {
            showOrHide(item.ownerUser != null && item.ownerUser!!.isCurrent())
            onClick {
                activity.showOrHideBottomPanel(false)
                activity.gotoFragment(MyRecordsDetailsFragment.newInstance(item, rvInfo))
            }
        }

        // The foreground fragment is read at setup. The button is hidden when the user is already
        // on an artist profile or the listen screen. newInstanceFromSong may return null, and then
        // an alert replaces navigation.
        bottomPanelContainer.findViewById<View>(R.id.items_bottom_artist_profile)?.apply {
            val fragment = activity.foregroundFragment()
            showOrHide(fragment !is ArtistProfileFragment && fragment !is ListenFragment)
            onClick {
                activity.showOrHideBottomPanel(false)
                val artistFragment = ArtistProfileFragment.newInstanceFromSong(item.song, rvInfo)
                if (artistFragment != null) activity.gotoFragment(artistFragment) else alert("No artist info")
            }
        }
        // Hidden while a user profile is in front. The click still checks for a missing owner and
        // alerts instead of navigating.
        bottomPanelContainer.findViewById<View>(R.id.items_bottom_member_profile)?.apply {
            showOrHide(activity.foregroundFragment() !is UserProfileFragment)
            onClick {
                activity.showOrHideBottomPanel(false)
                val user = item.ownerUser
                if (user != null) activity.gotoFragment(UserProfileFragment.newInstance(user, rvInfo)) else alert("No user info.")
            }
        }

        bottomPanelContainer.findViewById<View>(R.id.items_bottom_remove_from_ic)?.apply {
            // Circle owners may remove any recording, other members only their own
            showOrHide(if (rv is InnerCircleRecordingsRecyclerView) if (rv.isOwner) true else ((item.ownerUser != null && item.ownerUser!!.isCurrent())) else false)
            // rv.itemId serves as the circle id. When it is null the click does nothing, not even
            // showing progress. Success closes the panel and drops the row; failure keeps the
            // panel open.
            onClick {
                val icId = rv.itemId
                if (icId != null) {
                    activity.showOrHideProgress(true)
                    subscriptions.add(BackendManager.removeRecordingFromInnerCircle(icId, item.id)
                            .subscribe({
                                activity.showOrHideProgress(false)
                                activity.showOrHideBottomPanel(false)
                                rv.removeItem(item)
                            }, {
                                activity.showOrHideProgress(false)
                                it.printStackTrace()
                                alert(it.localizedMessage ?: it.toString())
                            }))
                }
            }
        }

        // Local helper that shares one request path for both directions. On success it flips
        // item.favorited in place and redraws the whole adapter so the row shows the new state.
        fun onFavUnFavClick(isToFav: Boolean) {
            onFavUnFavAction(
                    item.id, isToFav, BackendManager::favoriteRecording, BackendManager::unfavoriteRecording, rvInfo
            ) {
                item.favorited = isToFav
                rv.adapter?.notifyDataSetChanged()
            }
        }

        // favorited == true and favorited != true split every state, so exactly one of the two
        // buttons is visible. Null counts as not favorited, so "add" is shown.
        bottomPanelContainer.findViewById<View>(R.id.items_bottom_remove_from_favorite)?.apply {
            showOrHide(item.favorited == true)
            onClick { onFavUnFavClick(false) }
        }

        bottomPanelContainer.findViewById<View>(R.id.items_bottom_add_to_favorite)?.apply {
            showOrHide(item.favorited != true)
            onClick { onFavUnFavClick(true) }
        }

        // Read once so the visibility checks and the click closures use the same owner object.
        val itemOwnerUser = item.ownerUser

        // Subscribes to, or unsubscribes from, the owner's singing through the shared request
        // helper. Both notify buttons are hidden when there is no owner, so a visible button
        // always has an owner to act on.
        fun onSubUnSubClick(isToSub: Boolean) {
            onFavUnFavAction(
                    itemOwnerUser?.id ?: 0, isToSub, BackendManager::notifyWhenUserSing, BackendManager::removeNotifyWhenUserSing, rvInfo
            ) {
                itemOwnerUser?.notified = isToSub
                rv.adapter?.notifyDataSetChanged()
            }
        }

        // Shown for an owner who is not the current user and whose notified is not true, where
        // null counts as not subscribed. The remove button below needs notified == true.
        bottomPanelContainer.findViewById<View>(R.id.items_bottom_notify_when_sing)?.apply {
            showOrHide(itemOwnerUser != null && itemOwnerUser.notified != true && itemOwnerUser.isCurrent().not())
            onClick { onSubUnSubClick(true) }
        }

        bottomPanelContainer.findViewById<View>(R.id.items_bottom_remove_notify_when_sing)?.apply {
            showOrHide(itemOwnerUser != null && itemOwnerUser.notified == true && itemOwnerUser.isCurrent().not())
            onClick { onSubUnSubClick(false) }
        }

        // Same add-to-playlist flow as the own-recordings panel, driven by this layout's button
        // id.
        bottomPanelContainer.findViewById<View>(R.id.items_bottom_add_to_playlist)?.onClick {
            activity.showOrHideBottomPanel(false, false)
            activity.showAddPlaylistBottomPanel(item) {}
        }

        // Shown only in a PlaylistRecordingsRecyclerView while a PlaylistPlayerFragment whose
        // playlist isOwner is true is in front. The fragment is captured at setup and reused by
        // the click.
        bottomPanelContainer.findViewById<View>(R.id.items_bottom_remove_from_playlist)?.apply {
            val playlistFrag = activity.foregroundFragment()
            val isPlaylistOwner = (playlistFrag is PlaylistPlayerFragment && playlistFrag.playlist?.isOwner == true)
            showOrHide(rv is PlaylistRecordingsRecyclerView && isPlaylistOwner)
            onClick {
                // When the player fragment is in front, removal is handed to it. Otherwise a
                // confirmation dialog removes by the recording's pivot_id, with rv.itemId as the
                // playlist id, and nothing happens when pivot_id is null. Success closes the panel
                // and redraws the adapter.
                if (playlistFrag is PlaylistPlayerFragment) playlistFrag.removeRecordingFromPlaylist(item)
                else {
                    val pivotId = item.pivot_id
                    if (pivotId != null) PlaylistDialogManager.showRemoveRecordingDialog(activity.supportFragmentManager, item) {
                        activity.showOrHideProgress(true)
                        subscriptions.add(BackendManager.removeRecordingFromPlaylist(rv.itemId!!, pivotId)
                                .subscribe({
                                    activity.showOrHideProgress(false)
                                    activity.showOrHideBottomPanel(false)
                                    rv.adapter?.notifyDataSetChanged()
                                }, {
                                    activity.showOrHideProgress(false)
                                    it.printStackTrace()
                                    alert(it.message ?: it.toString())
                                }))
                    }
                }
            }
        }

        // != false lets a missing song or a missing available flag pass. Example: song null gives
        // null != false, which is true, so the button shows when canRecordWith is true.
        bottomPanelContainer.findViewById<View>(R.id.items_bottom_duet_jam)?.apply {
            showOrHide(item.canRecordWith && item.song?.available != false)
            onClick {
                activity.showOrHideBottomPanel(false)
                activity.gotoActivity(RecorderActivity.newInstanceForRecording(activity, item))
            }
        }

        // Visible unless the song is explicitly unavailable. A null song still shows the button,
        // but the click then only closes the panel and returns before opening the recorder.
        bottomPanelContainer.findViewById<View>(R.id.items_bottom_sing_song)?.apply {
            showOrHide(item.song?.available != false)
            onClick {
                activity.showOrHideBottomPanel(false)
                val song = item.song ?: return@onClick
                activity.gotoActivity(RecorderActivity.newInstance(activity, song))
            }
        }

        // Share panel for the recording, shown only when its share item reports sharing is
        // available.
        bottomPanelContainer.findViewById<View>(R.id.items_bottom_share)?.apply {
            val shareItem = RecordingShareItem(item)
            showOrHide(shareItem.isSharingAvailable())
            onClick { SharingManager.showSharePanel(shareItem) }
        }

        // Copies the recording's share URL and confirms with a message; hidden when no share URL
        // is available.
        bottomPanelContainer.findViewById<View>(R.id.items_bottom_copy_link)?.apply {
            val shareItem = RecordingShareItem(item)
            showOrHide(shareItem.isShareUrlAvailable())
            onClick {
                context.copyToClipBoard(shareItem.provideShareUrl())
                alert(R.string.link_copied_message)
            }
        }
    }
}

/**
 * Song panel. It returns nothing, and its button set is the same for FavoritedSong and Song. The
 * fourth argument to showOrHideBottomPanel is false for search-result containers and true
 * otherwise, where the other openers pass true.
 */
private fun onSongDotsIconClick(item: SongResponse, panelType: BottomPanelType, itemView: View, rv: _BaseRecyclerView<in SongResponse>) {
    val rvInfo = rv.rvInfo!!
    with(rvInfo) {
        activity.showOrHideBottomPanel(true, true, TargetOverlayView.TargetViewInfo(itemView),
                !rv.isSearchResultContainer, panelType)?.apply {

            // Unlike the recording panel, this stays visible on the listen screen and is hidden
            // only on an artist profile.
            findViewById<View>(R.id.items_bottom_artist_profile)?.apply {
                showOrHide(activity.foregroundFragment() !is ArtistProfileFragment)
                onClick {
                    activity.showOrHideBottomPanel(false)
                    val artistFragment = ArtistProfileFragment.newInstanceFromSong(item, rvInfo)
                    if (artistFragment != null) activity.gotoFragment(artistFragment) else alert("No artist info")
                }
            }

            // Favorite toggle for the song itself. It updates song.favorited, not the artist's
            // flag.
            fun onFavUnFavClick(isToFav: Boolean) {
                onFavUnFavAction(
                        item.id, isToFav, BackendManager::favoriteSong, BackendManager::unfavoriteSong, rvInfo
                ) {
                    item.favorited = isToFav
                    rv.adapter?.notifyDataSetChanged()
                }
            }

            findViewById<View>(R.id.items_bottom_remove_from_favorite)?.apply {
                showOrHide(item.favorited == true)
                onClick { onFavUnFavClick(false) }
            }

            findViewById<View>(R.id.items_bottom_add_to_favorite)?.apply {
                showOrHide(item.favorited != true)
                onClick { onFavUnFavClick(true) }
            }

            // Like onFavUnFavAction, this updates item.artist.favorited only when the response's
            // success flag is true, then closes the panel and rebinds the list.
            fun onFavUnFavArtistClick(isToFav: Boolean, artistId: Int) {
                // Picks the backend call by reference, so both directions share one subscribe
                // path.
                val op = if (isToFav) BackendManager::favoriteArtist else BackendManager::unfavoriteArtist
                activity.showOrHideProgress(true)
                subscriptions.add(op(artistId).subscribe({
                    activity.showOrHideProgress(false)
                    if (it.success == true) {
                        activity.showOrHideBottomPanel(false)
                        item.artist?.favorited = isToFav
                        rv.adapter?.notifyDataSetChanged()
                    } else alert(it.message)
                }, {
                    it.printStackTrace()
                    activity.showOrHideProgress(false)
                    alert(it.localizedMessage)
                }))
            }

            // Shows "remove artist" only when the artist is favorited; the add button below uses
            // != true, so exactly one of the two shows.
            findViewById<View>(R.id.items_bottom_remove_artist_from_favorite)?.apply {
                showOrHide(item.artist?.favorited == true)
                // This runs after showOrHide, so on an artist profile both artist-favorite buttons
                // end up GONE whatever their state. Moving it above showOrHide would let
                // showOrHide override it.
                if (activity.foregroundFragment() is ArtistProfileFragment) visibility = View.GONE
                onClick {
                    val artist = item.artist
                    // A song without an artist makes the click do nothing.
                    if (artist != null) onFavUnFavArtistClick(false, artist.id)
                }
            }

            findViewById<View>(R.id.items_bottom_add_artist_to_favorite)?.apply {
                showOrHide(item.artist?.favorited != true)
                if (activity.foregroundFragment() is ArtistProfileFragment) visibility = View.GONE
                onClick {
                    val artist = item.artist
                    if (artist != null) onFavUnFavArtistClick(true, artist.id)
                }
            }

            // Opens a SongRecordings list for this song with the default sorters, the first one
            // preselected, and a title of the form "<song title> - <Recordings label>". first()
            // throws when getDefaultSorters returns an empty list.
            findViewById<View>(R.id.items_bottom_others_sing)?.onClick {
                activity.showOrHideBottomPanel(false)
                val defaultSorters = SorterUtils.getDefaultSorters()
                activity.gotoFragment(ItemsListFragment.newInstance(ItemsListData(ItemsType.SongRecordings, defaultSorters, defaultSorters.first() as ItemsSorter,
                        title = "${item.title} - ${ItemsType.Recordings.stringValue}", itemId = item.id), rvInfo))
            }
        }
    }
}

/**
 * Circle panel. Edit is shown for owners or admins, delete for owners only, and leave for anyone
 * whose owner flag is not true, so null counts as a member. The forum button appears when the
 * circle has a category id.
 */
private fun onIcDotsIconClick(item: InnerCircleResponse, anchorView: View, rv: _BaseRecyclerView<in InnerCircleResponse>): View? {
    val rvInfo = rv.rvInfo!!
    return with(rvInfo) {
        activity.showOrHideBottomPanel(true, true, TargetOverlayView.TargetViewInfo(anchorView), true, BottomPanelType.InnerCircle)?.apply {

            findViewById<View>(R.id.items_bottom_inners_edit)?.apply {
                showOrHide((item.owner == true) || (item.admin == true))
                onClick {
                    activity.showOrHideBottomPanel(false)
                    activity.gotoFragment(EditInnerCircleFragment.newInstance(item))
                }
            }

            // Deletion waits for the dialog confirmation. Both outcomes turn progress off and
            // close the panel; only success removes the row.
            findViewById<View>(R.id.items_bottom_inners_delete)?.apply {
                showOrHide(item.owner == true)
                onClick {
                    InnerCircleDialogsManager.showDeleteDialog(activity.supportFragmentManager, item) {
                        activity.showOrHideProgress(true)
                        subscriptions.add(BackendManager.deleteInnerCircle(item.id)
                                .subscribe({
                                    activity.showOrHideProgress(false)
                                    activity.showOrHideBottomPanel(false)
                                    rv.removeItem(item)
                                }, {
                                    activity.showOrHideProgress(false)
                                    activity.showOrHideBottomPanel(false)
                                    it.printStackTrace()
                                    alert(it.localizedMessage)
                                }))
                    }
                }
            }

            // Leaving mirrors deletion, confirmed by its own dialog. On success the row is removed
            // from this list.
            findViewById<View>(R.id.items_bottom_inners_leave)?.apply {
                showOrHide(item.owner != true)
                onClick {
                    InnerCircleDialogsManager.showLeaveDialog(activity.supportFragmentManager, item) {
                        activity.showOrHideProgress(true)
                        subscriptions.add(BackendManager.leaveInnerCircle(item.id)
                                .subscribe({
                                    activity.showOrHideProgress(false)
                                    activity.showOrHideBottomPanel(false)
                                    rv.removeItem(item)
                                }, {
                                    activity.showOrHideProgress(false)
                                    activity.showOrHideBottomPanel(false)
                                    it.printStackTrace()
                                    alert(it.localizedMessage)
                                }))
                    }
                }
            }

            // category_id is captured at setup and checked again inside the click, so navigation
            // never receives null.
            findViewById<View>(R.id.items_bottom_inners_forum)?.apply {
                val forumId = item.category_id
                showOrHide(forumId != null)
                onClick {
                    if (forumId != null) activity.gotoFragment(MessageBoardsFragment.newCategoryInstance(forumId, rvInfoInherited = rvInfo))
                }
            }
        }
    }
}

/**
 * Only IcAdminUser and FavoritedUser are wired. Since the users adapter produces only these two,
 * every user list gets buttons.
 */
private fun onUserDotsIconClick(item: UserResponse, panelType: BottomPanelType, itemView: View, rv: _BaseRecyclerView<in UserResponse>): View? {
    val rvInfo = rv.rvInfo!!
    return rvInfo.activity.showOrHideBottomPanel(true, true, TargetOverlayView.TargetViewInfo(itemView), true, panelType)?.apply {
        when (panelType) {
            BottomPanelType.FavoritedUser -> initUserDotsButtons(item, this, itemView, rv)
            BottomPanelType.IcAdminUser -> initAdminUserDotsButtons(item, this, itemView, rv)
            else -> {
            }
        }
    }
}

/**
 * Regular user buttons. The favorite and notify toggles are hidden when the row is the current
 * user, but message and share are not.
 */
private fun initUserDotsButtons(item: UserResponse, bottomPanelContainer: View, itemView: View, rv: _BaseRecyclerView<in UserResponse>) {

    val rvInfo = rv.rvInfo!!
    with(rvInfo) {

        fun onFavUnFavClick(isToFav: Boolean) {
            onFavUnFavAction(
                    item.id, isToFav, BackendManager::favoriteUser, BackendManager::unfavoriteUser, rvInfo
            ) {
                item.favorited = isToFav
                rv.adapter?.notifyDataSetChanged()
            }
        }

        bottomPanelContainer.findViewById<View>(R.id.items_bottom_add_to_favorite)?.apply {
            showOrHide(item.favorited != true && item.isCurrent().not())
            onClick { onFavUnFavClick(true) }
        }

        bottomPanelContainer.findViewById<View>(R.id.items_bottom_remove_from_favorite)?.apply {
            showOrHide(item.favorited == true && item.isCurrent().not())
            onClick { onFavUnFavClick(false) }
        }

        // Turns progress on and then opens a private conversation with this user's id.
        bottomPanelContainer.findViewById<View>(R.id.items_bottom_message_user)?.apply {
            onClick {
                activity.showOrHideProgress(true)
                activity.gotoFragment(PrivateMessagesFragment.newInstance(item.id, rvInfo))
            }
        }

        // Same request path as favoriting, but it flips item.notified instead of item.favorited.
        fun onSubUnSubClick(isToSub: Boolean) {
            onFavUnFavAction(
                    item.id, isToSub, BackendManager::notifyWhenUserSing, BackendManager::removeNotifyWhenUserSing, rvInfo
            ) {
                item.notified = isToSub
                rv.adapter?.notifyDataSetChanged()
            }
        }

        bottomPanelContainer.findViewById<View>(R.id.items_bottom_notify_when_sing)?.apply {
            showOrHide(item.notified != true && item.isCurrent().not())
            onClick { onSubUnSubClick(true) }
        }

        bottomPanelContainer.findViewById<View>(R.id.items_bottom_remove_notify_when_sing)?.apply {
            showOrHide(item.notified == true && item.isCurrent().not())
            onClick { onSubUnSubClick(false) }
        }

        // Sharing the user profile, shown only when the share item allows it.
        bottomPanelContainer.findViewById<View>(R.id.items_bottom_share)?.apply {
            val shareItem = UserShareItem(item)
            showOrHide(shareItem.isSharingAvailable())
            onClick { SharingManager.showSharePanel(shareItem) }
        }
    }
}

/**
 * Admin-list buttons. The remove handler is attached only when rv.itemId, the circle id, is
 * non-null. The whole UserResponse is passed to the backend, not just its id. Success removes the
 * row.
 */
private fun initAdminUserDotsButtons(item: UserResponse, bottomPanelContainer: View, itemView: View, rv: _BaseRecyclerView<in UserResponse>) {

    val rvInfo = rv.rvInfo!!
    with(rvInfo) {

        val icId = rv.itemId
        if (icId != null) {
            bottomPanelContainer.findViewById<View>(R.id.ic_admin_bottom_remove_admin)?.apply {
                onClick {
                    activity.showOrHideProgress(true)
                    subscriptions.add(BackendManager.removeAdminFromInnerCircle(icId, item)
                            .subscribe({
                                activity.showOrHideProgress(false)
                                activity.showOrHideBottomPanel(false)
                                rv.removeItem(item)
                            }, {
                                activity.showOrHideProgress(false)
                                activity.showOrHideBottomPanel(false)
                                it.printStackTrace()
                                alert(it.localizedMessage)
                            }))
                }
            }
        }
    }
}

/**
 * Only FavoritedArtist is wired; artists use it for every list.
 */
private fun onArtistDotsIconClick(item: ArtistResponse, panelType: BottomPanelType, anchorView: View, rv: _BaseRecyclerView<in ArtistResponse>): View? {
    val rvInfo = rv.rvInfo!!
    return rvInfo.activity.showOrHideBottomPanel(true, true, TargetOverlayView.TargetViewInfo(anchorView), true, panelType)?.apply {
        when (panelType) {
            BottomPanelType.FavoritedArtist -> initArtistDotsButtons(item, this, anchorView, rv)
            else -> {
            }
        }
    }
}

/**
 * Favorite toggle and messaging for an artist. The artist's id is the target passed to
 * PrivateMessagesFragment.
 */
private fun initArtistDotsButtons(item: ArtistResponse, bottomPanelContainer: View, itemView: View, rv: _BaseRecyclerView<in ArtistResponse>) {

    val rvInfo = rv.rvInfo!!
    with(rvInfo) {

        fun onFavUnFavClick(isToFav: Boolean) {
            onFavUnFavAction(
                    item.id, isToFav, BackendManager::favoriteArtist, BackendManager::unfavoriteArtist, rvInfo
            ) {
                item.favorited = isToFav
                rv.adapter?.notifyDataSetChanged()
            }
        }

        bottomPanelContainer.findViewById<View>(R.id.items_bottom_add_to_favorite)?.apply {
            showOrHide(item.favorited != true)
            onClick { onFavUnFavClick(true) }
        }

        bottomPanelContainer.findViewById<View>(R.id.items_bottom_remove_from_favorite)?.apply {
            showOrHide(item.favorited == true)
            onClick { onFavUnFavClick(false) }
        }

        bottomPanelContainer.findViewById<View>(R.id.items_bottom_message_user)?.apply {
            onClick {
                activity.showOrHideProgress(true)
                activity.gotoFragment(PrivateMessagesFragment.newInstance(item.id, rvInfo))
            }
        }
    }
}

/**
 * Both playlist panel types share one init, so favorited and ordinary playlists get the same
 * buttons.
 */
private fun onPlaylistDotsIconClick(item: PlaylistResponse, panelType: BottomPanelType, anchorView: View, rv: _BaseRecyclerView<in PlaylistResponse>): View? {
    val rvInfo = rv.rvInfo!!
    return rvInfo.activity.showOrHideBottomPanel(true, true, TargetOverlayView.TargetViewInfo(anchorView), true, panelType)?.apply {
        when (panelType) {
            BottomPanelType.FavoritedPlaylist -> initPlaylistDotsButtons(item, this, anchorView, rv)
            BottomPanelType.Playlist -> initPlaylistDotsButtons(item, this, anchorView, rv)
            else -> {
            }
        }
    }
}

/**
 * Playlist buttons: favorite toggle for anyone, edit and delete for the owner, and share when
 * available.
 */
private fun initPlaylistDotsButtons(item: PlaylistResponse, bottomPanelContainer: View, itemView: View, rv: _BaseRecyclerView<in PlaylistResponse>) {

    val rvInfo = rv.rvInfo!!
    with(rvInfo) {

        fun onFavUnFavClick(isToFav: Boolean) {
            onFavUnFavAction(
                    item.id, isToFav, BackendManager::favoritePlaylist, BackendManager::unfavoritePlaylist, rvInfo
            ) {
                item.favorited = isToFav
                rv.adapter?.notifyDataSetChanged()
            }
        }

        bottomPanelContainer.findViewById<View>(R.id.items_bottom_add_to_favorite)?.apply {
            showOrHide(item.favorited != true)
            onClick { onFavUnFavClick(true) }
        }

        bottomPanelContainer.findViewById<View>(R.id.items_bottom_remove_from_favorite)?.apply {
            showOrHide(item.favorited == true)
            onClick { onFavUnFavClick(false) }
        }

        // Edit and delete both depend on item.isOwner, so non-owners see neither.
        bottomPanelContainer.findViewById<View>(R.id.items_bottom_playlist_edit)?.apply {
            showOrHide(item.isOwner)
            onClick {
                activity.showOrHideProgress(true)
                activity.gotoFragment(EditPlaylistFragment.newInstance(item))
            }
        }

        // Deletion follows the same confirm, then progress, then remove-on-success pattern used
        // for circles.
        bottomPanelContainer.findViewById<View>(R.id.items_bottom_playlist_delete)?.apply {
            showOrHide(item.isOwner)
            onClick {
                PlaylistDialogManager.showDeleteDialog(activity.supportFragmentManager, item) {
                    activity.showOrHideProgress(true)
                    subscriptions.add(BackendManager.removePlaylist(item.id)
                            .subscribe({
                                activity.showOrHideProgress(false)
                                activity.showOrHideBottomPanel(false)
                                rv.removeItem(item)
                            }, {
                                activity.showOrHideProgress(false)
                                activity.showOrHideBottomPanel(false)
                                it.printStackTrace()
                                alert(it.localizedMessage)
                            }))
                }
            }
        }

        bottomPanelContainer.findViewById<View>(R.id.items_bottom_share)?.apply {
            val shareItem = PlaylistShareItem(item)
            showOrHide(shareItem.isSharingAvailable())
            onClick { SharingManager.showSharePanel(shareItem) }
        }
    }
}

/**
 * Only BottomPanelType.Contest is wired.
 */
private fun onContestDotsIconClick(item: ContestResponse, panelType: BottomPanelType, anchorView: View, rv: _BaseRecyclerView<in ContestResponse>): View? {
    val rvInfo = rv.rvInfo!!
    return rvInfo.activity.showOrHideBottomPanel(true, true, TargetOverlayView.TargetViewInfo(anchorView), true, panelType)?.apply {
        when (panelType) {
            BottomPanelType.Contest -> initContestDotsButtons(item, this, anchorView, rv)
            else -> { }
        }
    }
}

/**
 * Contest buttons are driven by server fields: can_edit, the current round's playlist, and the
 * host and co-host ids. Each button is hidden when its field is missing.
 */
private fun initContestDotsButtons(item: ContestResponse, bottomPanelContainer: View, itemView: View, rv: _BaseRecyclerView<in ContestResponse>) {

    val rvInfo = rv.rvInfo!!
    with(rvInfo) {

        bottomPanelContainer.findViewById<View>(R.id.items_bottom_edit_contest)?.apply {
            showOrHide(item.can_edit == true)
            onClick { activity.gotoFragment(EditContestFragment.newInstance(item)) }
        }

        // The playlist id comes from current_round, so a contest without a current round hides
        // this button.
        bottomPanelContainer.findViewById<View>(R.id.items_bottom_view_current_playlist)?.apply {
            val objectId = item.current_round?.playlist_id
            showOrHide(objectId != null)
            onClick {
                if (objectId != null) activity.gotoFragment(PlaylistPlayerFragment.newInstance(objectId, rvInfoInherited = rvInfo))
            }
        }

        // Host and co-host messaging use user_id and cohost_id, each checked again at click time
        // for a smart cast.
        bottomPanelContainer.findViewById<View>(R.id.items_bottom_message_host)?.apply {
            val objectId = item.user_id
            showOrHide(objectId != null)
            onClick {
                if (objectId != null) activity.gotoFragment(PrivateMessagesFragment.newInstance(objectId, rvInfo))
            }
        }

        bottomPanelContainer.findViewById<View>(R.id.items_bottom_message_cohost)?.apply {
            val objectId = item.cohost_id
            showOrHide(objectId != null)
            onClick {
                if (objectId != null) activity.gotoFragment(PrivateMessagesFragment.newInstance(objectId, rvInfo))
            }
        }

        bottomPanelContainer.findViewById<View>(R.id.items_bottom_share_contest)?.apply {
            val shareItem = ContestShareItem(item)
            showOrHide(shareItem.isSharingAvailable())
            onClick { SharingManager.showSharePanel(shareItem) }
        }
    }
}

/**
 * Only BottomPanelType.ContestRound is wired.
 */
private fun onContestRoundDotsIconClick(item: ContestRoundResponse, panelType: BottomPanelType, anchorView: View, rv: _BaseRecyclerView<in ContestRoundResponse>): View? {
    val rvInfo = rv.rvInfo!!
    return rvInfo.activity.showOrHideBottomPanel(true, true, TargetOverlayView.TargetViewInfo(anchorView), true, panelType)?.apply {
        when (panelType) {
            BottomPanelType.ContestRound -> initContestRoundDotsButtons(item, this, anchorView, rv)
            else -> { }
        }
    }

}

private fun initContestRoundDotsButtons(item: ContestRoundResponse, bottomPanelContainer: View, itemView: View, rv: _BaseRecyclerView<in ContestRoundResponse>) {

    val rvInfo = rv.rvInfo!!
    with(rvInfo) {

        // A round with a playlist but zero recordings alerts instead of opening the player. Null
        // stats count as 0: stats null gives 0, which is not > 0, so the alert is shown.
        bottomPanelContainer.findViewById<View>(R.id.items_bottom_open_playlist)?.apply {
            val playlist = item.playlist
            showOrHide(playlist != null)
            onClick {
                if (playlist != null) {
                    if ((playlist.stats?.recordings ?: 0) > 0) activity.gotoFragment(PlaylistPlayerFragment.newInstance(playlist))
                    else alert("No recordings in the playlist")
                }
            }
        }

        // The round-share button is always hidden and given an empty handler.
        bottomPanelContainer.findViewById<View>(R.id.items_bottom_share_round)?.apply {
            visibility = View.GONE
            onClick { }
        }
    }
}

/**
 * Unlike the other openers, no TargetViewInfo is passed, so the panel has no row anchor; it uses
 * isFullScreenFragment = true. anchorView is only passed on to the init function.
 */
private fun onContestParticipantDotsIconClick(item: ContestParticipantResponse, panelType: BottomPanelType, anchorView: View, rv: _BaseRecyclerView<in ContestParticipantResponse>): View? {
    val rvInfo = rv.rvInfo!!
    return rvInfo.activity.showOrHideBottomPanel(true, true, isFullScreenFragment = true, panelType = panelType)?.apply {
        when (panelType) {
            BottomPanelType.ContestParticipant -> initContestParticipantDotsButtons(item, this, anchorView, rv)
            else -> { }
        }
    }
}

/**
 * Every button here acts on the participant's nested user. When item.user is null, no handler is
 * attached at all. Favorite and notify changes update that nested user in place.
 */
private fun initContestParticipantDotsButtons(item: ContestParticipantResponse, bottomPanelContainer: View, itemView: View, rv: _BaseRecyclerView<in ContestParticipantResponse>) {

    val rvInfo = rv.rvInfo!!
    with(rvInfo) {

        val user = item.user
        if (user != null) {

            fun onFavUnFavClick(isToFav: Boolean) {
                onFavUnFavAction(
                        user.id, isToFav, BackendManager::favoriteUser, BackendManager::unfavoriteUser, rvInfo
                ) {
                    user.favorited = isToFav
                    rv.adapter?.notifyDataSetChanged()
                }
            }

            // These favorite buttons, unlike the user panel's, are not hidden for the current
            // user.
            bottomPanelContainer.findViewById<View>(R.id.items_bottom_add_to_favorite)?.apply {
                showOrHide(user.favorited != true)
                onClick { onFavUnFavClick(true) }
            }

            bottomPanelContainer.findViewById<View>(R.id.items_bottom_remove_from_favorite)?.apply {
                showOrHide(user.favorited == true)
                onClick { onFavUnFavClick(false) }
            }

            fun onSubUnSubClick(isToSub: Boolean) {
                onFavUnFavAction(
                        user.id, isToSub, BackendManager::notifyWhenUserSing, BackendManager::removeNotifyWhenUserSing, rvInfo
                ) {
                    user.notified = isToSub
                    rv.adapter?.notifyDataSetChanged()
                }
            }

            // Notify buttons are hidden for the current user, and null notified counts as not
            // subscribed.
            bottomPanelContainer.findViewById<View>(R.id.items_bottom_notify_when_sing)?.apply {
                showOrHide(user.notified != true && user.isCurrent().not())
                onClick { onSubUnSubClick(true) }
            }

            bottomPanelContainer.findViewById<View>(R.id.items_bottom_remove_notify_when_sing)?.apply {
                showOrHide(user.notified == true && user.isCurrent().not())
                onClick { onSubUnSubClick(false) }
            }

            // Messages the participant's user, showing progress before navigation as the other
            // message buttons do.
            bottomPanelContainer.findViewById<View>(R.id.items_bottom_message_user)?.apply {
                onClick {
                    activity.showOrHideProgress(true)
                    activity.gotoFragment(PrivateMessagesFragment.newInstance(user.id, rvInfo))
                }
            }
        }
    }
}

/**
 * Runs the add or remove request for [itemId] and, when the backend reports success,
 * closes the bottom panel and runs [postAction].
 */
private fun onFavUnFavAction(itemId: Int, isToFav: Boolean, addOp: (Int) -> Observable<MessageResponse>, removeOp: (Int) -> Observable<MessageResponse>,
                             rvInfo: _BaseRecyclerView.RVInfo, postAction: (() -> Unit)?) {
    // isToFav selects between the two supplied operations; the item id is passed the same way to
    // both.
    val op = if (isToFav) addOp else removeOp
    // Progress turns on before subscribing, and each callback turns it off first.
    rvInfo.activity.showOrHideProgress(true)
    // The subscription is added to rvInfo.subscriptions together with this list's other requests.
    rvInfo.subscriptions.add(op(itemId).subscribe({
        rvInfo.activity.showOrHideProgress(false)
        // Only success == true counts. Null or false keeps the panel open, skips postAction and
        // shows the server message.
        if (it.success == true) {
            rvInfo.activity.showOrHideBottomPanel(false)
            postAction?.invoke()
        } else alert(it.message)
    }, {
        // A failed request also keeps the panel open and skips postAction, so the item's flags
        // stay unchanged.
        it.printStackTrace()
        rvInfo.activity.showOrHideProgress(false)
        alert(it.localizedMessage)
    }))
}
