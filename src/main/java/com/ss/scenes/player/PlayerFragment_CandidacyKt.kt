/*
 * Accepts or declines a candidacy invite, showing progress on rvInfo's activity and tracking the
 * subscription in rvInfo's subscriptions; either outcome shows a message and navigates back.
 */
package com.ss.scenes.player

import com.ss.common.backend.BackendManager
import com.ss.common.backend.acceptInvite
import com.ss.common.backend.declineInvite
import com.ss.common.extensions.alert

fun PlayerFragment.resolveInvite(candidacyId: String, toAccept: Boolean) {
    rvInfo.activity.showOrHideProgress(true)
    // toAccept chooses between the two BackendManager extensions.
    val observable = when (toAccept) {
        true -> BackendManager::acceptInvite
        else -> BackendManager::declineInvite
    }
    rvInfo.subscriptions.add(
        observable(candidacyId)
            .subscribe({
                rvInfo.activity.showOrHideProgress(false)
                // The server's message is shown on success too.
                alert(it.message)
                // The screen closes on success and on failure; failure shows an alert and logs the
                // stack trace.
                rvInfo.activity.onBackPressed()
            }, {
                rvInfo.activity.showOrHideProgress(false)
                it.printStackTrace()
                // Falls back to the error's toString when it has no message.
                alert(it.message ?: it.toString())
                rvInfo.activity.onBackPressed()
            })
    )
}
