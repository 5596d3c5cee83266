/*
 * Configures the fragment's ListenPlayerView, routes its events back into the fragment, steps
 * through playlistRecordings and sizes the player for normal or fullscreen mode. initListenPlayer
 * sets button flags, installs a fresh event listener and starts playback. Prev, next, completion
 * and processing give-ups all go through onListenPlayerPrevNext, which swaps currentRecording and
 * calls refreshRecording. isFullscreenMode is the shared switch: toggleFullscreenMode flips it,
 * and initPlayerUi applies it to app bar dragging, pager nested scrolling and player height.
 */
package com.ss.scenes.playlists

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat
import com.google.android.material.appbar.AppBarLayout
import com.pawegio.kandroid.runDelayedOnUiThread
import com.ss.R
import com.ss.common.Pref
import com.ss.common.extensions.alert
import com.ss.common.extensions.updateHeight
import com.ss.common.layout.player.ListenPlayerView
import com.ss.scenes.playlists.PlaylistPlayerFragment
import kotlin.math.min

fun PlaylistPlayerFragment.initListenPlayer(
        uri: String?,
        isAudioOnlyRecording: Boolean,
        hasPrevButton: Boolean,
        hasNextButton: Boolean
) {

    rvInfo.activity.getViewHeightCompat()

    listenPlayer?.let { player ->
        player.isAutoPlayEnabled = Pref.autoPlayEnabled

        player.hasCustomRestartBehaviour = true
        player.hasShuffleButton = true
        player.isShuffleActive = isPlaylistShuffled

        player.hasNextButton = hasNextButton
        player.hasPrevButton = hasPrevButton

        player.isAudioOnly = isAudioOnlyRecording

        // A new listener is built on each call, so the retry counter below restarts from zero for
        // every initialised recording.
        player.eventsListener = object : ListenPlayerView.PlayerEventsListener {
            private var processingRetriesCount = 0

            override fun onProcessingError() {

                // Up to 10 retries, each 5 seconds after the error, so about 50 seconds of waiting
                // before the else branch gives up and skips to the next recording.
                if (processingRetriesCount < 10) {
                    processingRetriesCount++

                    player.initializingState()

                    runDelayedOnUiThread(5 * 1000) {

                        // A retry rebuilds the recording UI and player; exceptions are printed and
                        // dropped so a failed retry does not throw on the UI thread.
                        try {

                            initRecordingUI()
                            refreshedFailedUI()
                            initPlayer()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                } else {
                    try {
                        isFailedToLoad = false
                        refreshedFailedUI()

                        alert("Taking too long, come back in a bit")
                        // false means "next", so a recording that never finishes processing is
                        // skipped forward.
                        onListenPlayerPrevNext(false)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }

            override fun onError(e: Exception?) {
                e?.printStackTrace()
            }

            override fun onLoved() {
                changeIsLovedForRecording()
            }

            override fun onLoaded() {
                if (isFailedToLoad) {
                    isFailedToLoad = false
                    refreshedFailedUI()
                }
            }

            override fun onShuffle() {
                shufflePlaylist()
            }

            override fun onComplete() {
                onListenPlayerPrevNext(false)
            }

            override fun onPrevClicked() {
                onListenPlayerPrevNext(true)
            }

            override fun onNextClicked() {
                onListenPlayerPrevNext(false)
            }

            // Paired with hasCustomRestartBehaviour, restarting goes back to the first recording
            // of the playlist and not the start of the current one.
            override fun onRestart() {
                currentRecording = playlistRecordings.firstOrNull()
                refreshRecording()
            }
        }

        if (uri != null) {
            player.initPlayer(uri, restorePlayerPlaybackState)
            // The saved playback state is used once, so later recordings start from the beginning.
            restorePlayerPlaybackState = null
        } else {
            // Without a URI the player shows an error and then its initializing state.
            player.error()
            player.initializingState()
        }
    }
}

fun PlaylistPlayerFragment.onListenPlayerPrevNext(isPrev: Boolean) {
    val recording = currentRecording ?: return

    // Matched with compareWith; if the current recording is not in the list, nothing happens.
    val index = playlistRecordings.indexOfFirst { it.compareWith(recording) }.takeIf { it >= 0 } ?: return
    val targetIndex = if (isPrev) index - 1 else index + 1

    // At either end nothing changes: prev at index 0 gives -1 and next on the last item is out of
    // range, so completion of the last recording stops there.
    if (targetIndex in playlistRecordings.indices) {
        currentRecording = playlistRecordings[targetIndex]
        refreshRecording()
    }
}

fun PlaylistPlayerFragment.refreshListenPlayerUI(
        hasPrevButton: Boolean,
        hasNextButton: Boolean
) {
    listenPlayer?.let { player ->
        player.hasNextButton = hasNextButton
        player.hasPrevButton = hasPrevButton
    }
}

fun PlaylistPlayerFragment.releaseListenPlayerVideos() {
    // Without a context the fragment is detached and there is nothing to release.
    if (context == null) {
        return
    }

    try {
        listenPlayer?.releaseVideo()
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

fun PlaylistPlayerFragment.initPlayerUi(animated: Boolean = false) {
    appbar?.let { appbar ->
        if (isFullscreenMode) {
            appbar.setExpanded(true, animated)
        }

        val params = appbar.layoutParams as CoordinatorLayout.LayoutParams

        // Guarantees a Behavior exists before the cast and drag callback below.
        if (params.behavior == null) {
            params.behavior = AppBarLayout.Behavior()
        }
        (params.behavior as AppBarLayout.Behavior).setDragCallback(object : AppBarLayout.Behavior.DragCallback() {
            override fun canDrag(appBarLayout: AppBarLayout): Boolean {
                // Checked on each drag, so later fullscreen toggles take effect without
                // reinstalling the callback.
                return !isFullscreenMode
            }
        })
    }

    playlistPlayerPager?.let { ViewCompat.setNestedScrollingEnabled(it, !isFullscreenMode) }

    val fullscreenHeight = rvInfo.activity.getFullscreenViewHeight()

    listenPlayer?.updateHeight(if (!isFullscreenMode) calculatePlayerViewHeight() else fullscreenHeight, animated)
}

fun PlaylistPlayerFragment.toggleFullscreenMode() {
    isFullscreenMode = !isFullscreenMode
    initPlayerUi(true)
}

/**
 * Landscape phone with 1000 height and 2000 width gives 800, portrait 2000 by 1080 gives 1080. A
 * landscape tablet 1200 by 1920 gives 780, portrait 1920 by 1200 gives min(864, 1200) = 864.
 */
private fun PlaylistPlayerFragment.calculatePlayerViewHeight(): Int {
    val fullscreenHeight = rvInfo.activity.getFullscreenViewHeight()
    val screenWidth = rvInfo.activity.getViewWidthCompat()

    val isTablet = resources.getBoolean(R.bool.isTablet)

    return if (isTablet) {
        if (fullscreenHeight < screenWidth) {
            (fullscreenHeight * 0.65).toInt()
        } else {
            min((fullscreenHeight * 0.45).toInt(), screenWidth)
        }
    } else {
        if (fullscreenHeight < screenWidth) {
            (fullscreenHeight * 0.8).toInt()
        } else screenWidth
    }
}
