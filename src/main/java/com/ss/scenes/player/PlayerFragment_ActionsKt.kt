/*
 * Extension functions on PlayerFragment that toggle three per-recording flags: favorite,
 * notifications about the owner's singing, and love. Each reads the current flag, picks the
 * matching undo or do call on BackendManager, and adds the subscription to the fragment's
 * subscriptions. Local state on the captured record or user changes only in the success callback,
 * so a failed request leaves the UI state as it was.
 */
package com.ss.scenes.player

import com.ss.R
import com.ss.common.Pref
import com.ss.common.backend.BackendManager
import com.ss.common.extensions.alert

fun PlayerFragment.changeIsFavoriteForRecording() {
    showOrHideProgress(true)
    val r = record ?: return
    // A null favorited flag counts as not favorited, so the call made is favoriteRecording.
    val wasFavorited = r.favorited == true
    val observable = if (wasFavorited)
        BackendManager::unfavoriteRecording
    else
        BackendManager::favoriteRecording

    // The request uses the fragment's recordId, while the result is written to the record captured
    // above.
    subscriptions.add(observable(recordId).subscribe({
        r.favorited = !wasFavorited
        // With stats.favorited at null and a new favorite this gives 0 + 1 = 1; if stats itself is
        // null nothing is counted.
        r.stats?.favorited = (r.stats?.favorited ?: 0) + if (wasFavorited) -1 else 1
        showOrHideProgress(false)
        showOrHideBottomPanel(false)
    }, {
        showOrHideProgress(false)
        showOrHideBottomPanel(false)
        it.printStackTrace()
        if (wasFavorited) {
            alert(R.string.failed_remove_from_favourites)
        } else {
            alert(R.string.failed_added_to_favourites)
        }
    }))
}

fun PlayerFragment.changeIsSubscribedOnUser() {
    val r = record ?: return
    val u = r.ownerUser ?: return
    showOrHideProgress(true)
    // A null notified flag counts as not subscribed.
    val wasSubscribed = u.notified == true
    val observable = when (wasSubscribed) {
        true -> BackendManager::removeNotifyWhenUserSing
        else -> BackendManager::notifyWhenUserSing
    }
    subscriptions.add(observable(u.id).subscribe({
        // A reply without success set to true leaves notified unchanged and shows the server's
        // message instead.
        if (it.success == true) {
            u.notified = !wasSubscribed
        } else {
            alert(it.message)
        }
        showOrHideProgress(false)
        showOrHideBottomPanel(false)
    }, {
        showOrHideProgress(false)
        showOrHideBottomPanel(false)
        it.printStackTrace()
        alert(it.localizedMessage)
    }))
}

fun PlayerFragment.changeIsLovedForRecording() {
    val r = record ?: return
    // Only an explicit false blocks loving; null allows it.
    if (r.allow_loves == false) {
        alert(R.string.error_cant_love_recording)
        return
    }
    // If both the owner id and the signed-in user's id are null, they compare equal and the love
    // is refused too.
    if (r.ownerUser?.id == Pref.user?.id) {
        alert(R.string.error_cant_love_own_recording)
        return
    }

    val wasLoved = r.loved == true
    val observable = if (wasLoved)
        BackendManager::unLoveRecording
    else
        BackendManager::loveRecording

    subscriptions.add(observable(recordId).subscribe({
        r.loved = !wasLoved
        // A loved recording with 5 loves drops to 4 on success.
        r.stats?.love = (r.stats?.love ?: 0) + if (wasLoved) -1 else 1
        onLovedChanged(true)
    }, {
        it.printStackTrace()
        // The alert is shown only while the fragment is still active.
        if (isActive()) {
            if (wasLoved) {
                alert(R.string.failed_remove_love)
            } else {
                alert(R.string.failed_show_love)
            }
        }
    }))
}
