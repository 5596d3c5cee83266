/*
 * Recording callback that ignores its argument, usable as a do-nothing default.
 */
package com.ss.scenes.player

import com.ss.common.backend.api.RecordingResponse

object EmptyRecordingCallback : (RecordingResponse) -> Unit {
    override fun invoke(p1: RecordingResponse) {
    }
}
