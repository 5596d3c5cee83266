/*
 * Handles the reply to a subscribe or unsubscribe request, then hides the fragment's progress and
 * bottom panel either way.
 */
package com.ss.scenes.player

import com.ss.common.backend.api.MessageResponse
import com.ss.common.backend.api.UserResponse
import com.ss.common.extensions.alert

class SubscribedUserCallback(private val owner: UserResponse,
                             private val wasSubscribed: Boolean,
                             private val fragment: PlayerFragment)
    : (MessageResponse) -> Unit {
    override fun invoke(p1: MessageResponse) {
        // Only an explicit true flips notified. A false or null leaves it unchanged and shows the
        // server message instead.
        if (p1.success == true) {
            owner.notified = !wasSubscribed
        } else {
            alert(p1.message)
        }
        with(fragment) {
            showOrHideProgress(false)
            showOrHideBottomPanel(false)
        }
    }
}
