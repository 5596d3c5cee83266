/*
 * Delayed retry step scheduled by PlayerEventsHandler.onError. It reruns the fragment's initPlayer
 * and prints any exception instead of throwing it.
 */
package com.ss.scenes.player

class RetryInitPlayerOnError(private val handler: PlayerEventsHandler,
                             private val fragment: PlayerFragment) : () -> Unit {
    override fun invoke() {
        try {
            fragment.initPlayer()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
