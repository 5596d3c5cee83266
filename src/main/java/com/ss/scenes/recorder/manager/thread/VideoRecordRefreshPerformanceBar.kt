/*
 * Function object whose each invocation asks StatusRecording to refresh its performance bar.
 */
package com.ss.scenes.recorder.manager.thread

import com.ss.scenes.recorder.manager.StatusRecording

internal object VideoRecordRefreshPerformanceBar : () -> Unit {
    override fun invoke() {
        StatusRecording.refreshPerformanceBar()
    }
}
