/*
 * Updates the local recording once a favorite or unfavorite reply arrives, then hides the
 * fragment's progress and bottom panel.
 */
package com.ss.scenes.player

import com.ss.common.backend.api.MessageResponse
import com.ss.common.backend.api.RecordingResponse

class FavoriteRecordingCallback(private val record: RecordingResponse,
                                private val wasFavorited: Boolean,
                                private val fragment: PlayerFragment)
    : (MessageResponse) -> Unit {
    override fun invoke(p1: MessageResponse) {
        with(record) {
            favorited = !wasFavorited
            stats?.apply {
                // The count moves opposite to wasFavorited, with a null count read as 0: 4 becomes
                // 5 when favoriting and 3 when unfavoriting.
                this.favorited = (record.stats?.favorited ?: 0)
                        .plus(if (wasFavorited) -1 else 1)
            }
        }
        with(fragment) {
            showOrHideProgress(false)
            showOrHideBottomPanel(false)
        }
    }
}
