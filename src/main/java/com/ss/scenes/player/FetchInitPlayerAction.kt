/*
 * Calls initPlayer on the fragment, printing any exception instead of propagating it.
 */
package com.ss.scenes.player

class FetchInitPlayerAction(private val fragment: PlayerFragment) : () -> Unit {
    override fun invoke() {
        try {
            fragment.initPlayer()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
