/*
 * Reacts to player view events by retrying player setup and keeping the fragment's failed-load
 * flag in step. General errors and processing errors use separate counters. Each retry puts the
 * view into its initializing state and schedules a new init on the UI thread five seconds later.
 * Once a counter is used up, the view shows a retry or error state instead.
 */
package com.ss.scenes.player

import com.pawegio.kandroid.runDelayedOnUiThread
import com.ss.common.layout.player.ListenPlayerView

class PlayerEventsHandler(private val view: ListenPlayerView,
                          private val fragment: PlayerFragment) : ListenPlayerView.PlayerEventsListener {

    private var processingRetriesCount = 0
    private var retriesCount = 0

    override fun onError(exception: Exception?) {
        exception?.apply { printStackTrace() }
        // Counters are never reset here, so the sixth error in this handler's life goes straight
        // to retryState.
        if (retriesCount < 5) { // try no more than 5 times
            retriesCount++
            view.initializingState()
            runDelayedOnUiThread(5_000L, RetryInitPlayerOnError(this, fragment))
        } else {
            view.retryState()
        }
    }

    override fun onProcessingError() {
        if (processingRetriesCount < 10) { // try no more than 10 times
            processingRetriesCount++
            view.initializingState()
            runDelayedOnUiThread(5_000L, RetryInitPlayerOnProcessingError(this, fragment))
        } else {
            view.error()
            try {
                with(fragment) {
                    isFailedToLoad = true
                    refreshedFailedUI()
                    showProcessingErrorDialog()
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }

    override fun onLoaded() {
        with(fragment) {
            if (isFailedToLoad) {
                isFailedToLoad = false
                refreshedFailedUI()
            }
        }
    }

    override fun onLoved() {
        fragment.changeIsLovedForRecording()
    }
}
