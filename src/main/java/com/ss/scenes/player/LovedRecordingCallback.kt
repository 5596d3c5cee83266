/*
 * Updates the local recording once a love or unlove reply arrives, then notifies the fragment
 * through onLovedChanged(true).
 */
package com.ss.scenes.player

import com.ss.common.backend.api.MessageResponse
import com.ss.common.backend.api.RecordingResponse

class LovedRecordingCallback(private val record: RecordingResponse,
                                private val wasLoved: Boolean,
                                private val fragment: PlayerFragment)
    : (MessageResponse) -> Unit {
    override fun invoke(p1: MessageResponse) {
        with(record) {
            loved = !wasLoved
            stats?.apply {
                // A null love count is read as 0. Loving turns 7 into 8, and unloving turns 7 into
                // 6.
                this.love = (record.stats?.love ?: 0)
                        .plus(if (wasLoved) -1 else 1)
            }
        }
        fragment.onLovedChanged(true)
    }
}
