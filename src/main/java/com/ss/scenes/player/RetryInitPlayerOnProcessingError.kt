/*
 * Retry step scheduled by PlayerEventsHandler.onProcessingError. It reruns initPlayer, then
 * updates and initializes the comments section. An exception stops the remaining steps and is
 * printed.
 */
package com.ss.scenes.player

class RetryInitPlayerOnProcessingError(private val handler: PlayerEventsHandler,
                                       private val fragment: PlayerFragment) : () -> Unit {
    override fun invoke() {
        try {
            fragment.initPlayer()
            fragment.updateCommentsSection()
            fragment.initCommentsSection()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

}
