/*
 * No-argument callback that does nothing, for places needing a default action.
 */
package com.ss.scenes.player

object EmptyAction : () -> Unit {
    override fun invoke() {
    }
}
