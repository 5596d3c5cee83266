/*
 * Sets up the recording screen: it styles the pause button, sends taps on its layout to
 * CompatStatusManager.statusRecordingPause, and caps the performance bar at 5. The practice
 * seekbar covers the player's duration, updates the progress display while the user drags, and
 * seeks the player and the duet preview when the user lets go. The init functions return the
 * fragment from apply, or null when there is none.
 */
package com.ss.scenes.recorder

import android.widget.SeekBar
import com.mcxiaoke.koi.ext.onClick
import com.mcxiaoke.koi.ext.timestamp
import com.ss.R
import com.ss.common.extensions.dp2px
import com.ss.common.extensions.milToTimeText
import com.ss.scenes.recorder.manager.CompatStatusManager
import com.ss.scenes.recorder.manager.StatusRecording
import org.at.sp.SPPlayerWrapper

// ---------------------------------------------------------------------------------------------------------------------
// Recording Fragment UI
// ---------------------------------------------------------------------------------------------------------------------

fun RecordManager.initRecordingUI() = recorderFragment?.apply {
    this.pauseButton?.backgroundColor = this.resources.getColor(R.color.ss_gray_dark_less_opacity)
    this.pauseButton?.borderColor = this.resources.getColor(R.color.ss_white)
    this.pauseButton?.borderWidth = 2.dp2px()
    this.pauseButtonLayout?.onClick { CompatStatusManager.statusRecordingPause() }
    this.recorderPerformanceBar?.setMaxValue(5f)
}

fun RecordManager.initPracticeRecordingUI() = recorderFragment?.apply {

    val duration = SPPlayerWrapper.duration()
    // Setting the max to the player duration makes each seekbar progress value a player position,
    // which seekRecorder passes straight to the player.
    this.recorderPractiseProgressSeekbar?.max = duration
    this.recorderPractiseProgressDuration?.text = duration.milToTimeText()
    this.recorderPractiseProgressSeekbar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
        override fun onStartTrackingTouch(seekBar: SeekBar?) { StatusRecording.lastSeekedTime = Long.MAX_VALUE }
        // Only user drags refresh the display. Changes made in code, where fromUser is false, do
        // not refresh it.
        override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) { val current = seekBar?.progress ?: 0; if (fromUser) StatusRecording.refreshRecordingProgressUI(current, fromSeek = true) }
        override fun onStopTrackingTouch(seekBar: SeekBar?) { StatusRecording.lastSeekedTime = timestamp(); seekRecorder(seekBar?.progress ?: 0) }
    })
}

fun RecordManager.releaseRecordingUI() = recorderFragment?.apply {
    // Removing the listener stops any further drags from seeking the player.
    this.recorderPractiseProgressSeekbar?.setOnSeekBarChangeListener(null)
}

/**
 * Unlike seekPreview, this neither pauses playback nor waits for a seek to finish. It also moves
 * only the duet preview, not the main video preview.
 */
fun RecordManager.seekRecorder(position: Int) {
    SPPlayerWrapper.seek(position)
    StatusRecording.refreshRecordingProgressUI(position, fromSeek = true)
    seekDuetVideoPreview(position)
}
