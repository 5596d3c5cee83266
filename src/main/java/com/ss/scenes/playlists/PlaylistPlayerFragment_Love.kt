/*
 * Toggles the "love" on the current recording through the backend and syncs the heart icon, love
 * count and player love button with the recording's fields. changeIsLovedForRecording refuses
 * recordings with loves disabled or owned by the signed-in user. It then calls loveRecording or
 * unLoveRecording depending on the current flag. On success it changes the local model and
 * refreshes through onLovedChanged, which reads only currentRecording and can also be called on
 * its own.
 */
package com.ss.scenes.playlists

import com.ss.R
import com.ss.common.Pref
import com.ss.common.backend.BackendManager
import com.ss.common.extensions.alert
import com.ss.common.extensions.count
import com.ss.common.extensions.loadImg
import com.ss.scenes.playlists.PlaylistPlayerFragment

fun PlaylistPlayerFragment.changeIsLovedForRecording() {
    val recording = currentRecording ?: return

    // if allow loves is disabled for this recording
    if (recording.allow_loves == false) {
        alert(R.string.error_cant_love_recording)
        return
    }

    // if owns
    if (recording.ownerUser?.id == Pref.user?.id) {
        alert(R.string.error_cant_love_own_recording)
        return
    }

    // Captured once so the request choice, the local update and the failure message all use the
    // state at tap time.
    val wasLoved = recording.loved == true

    val action = if (wasLoved)
        BackendManager::unLoveRecording
    else
        BackendManager::loveRecording

    subscriptions.add(action(recording.id)
            .subscribe({
                recording.loved = !wasLoved
                recording.stats?.let {
                    // A missing count counts as 0, so loving a recording with 4 loves shows 5 and
                    // unloving it shows 3.
                    it.love = (it.love ?: 0) + if (wasLoved) -1 else 1
                }

                // The user may have moved to another recording while the request ran, and the
                // views show currentRecording, so they are refreshed only when it is still the
                // same one.
                if (recording.compareWith(currentRecording)) {
                    onLovedChanged(true)
                }

            }, { e ->

                e.printStackTrace()

                if (isActive()) {
                    if (wasLoved)
                        alert(R.string.failed_remove_love)
                    else
                        alert(R.string.failed_show_love)
                }
            }))
}

fun PlaylistPlayerFragment.onLovedChanged(animated: Boolean) {
    val recording = currentRecording ?: return

    // Mirrors the two refusals in changeIsLovedForRecording, so the button is hidden whenever a
    // tap would be rejected.
    val lovedVisible = recording.allow_loves != false && recording.ownerUser?.isCurrent() != true

    lovedView?.loadImg(
            if (recording.loved == true)
                R.drawable.ic_favorite
            else
                R.drawable.ic_favorite_border,
            true
    )
    lovedCountView?.text = (recording.stats?.love ?: 0).count(1)

    listenPlayer?.setIsLoved(recording.loved == true, animated)
    listenPlayer?.hasLoveButton = lovedVisible
}
