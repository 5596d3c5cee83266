/*
 * Runs the pitch, volume and sync popups with a preview-then-commit pattern on the shared
 * RecordingOutputInfo singleton. Moving a control writes a temp field and sends it straight to
 * SPPlayerWrapper, so the change is heard at once. OK copies the temp value into the committed
 * field. Close copies the committed value back into the temp field and the player, undoing the
 * preview. Both buttons then hide the panel. Channel 0 carries the music, and channel 1 carries
 * the voice, always scaled by voiceRecordVol.
 */
package com.ss.scenes.recorder

import android.widget.SeekBar
import com.mcxiaoke.koi.ext.onClick
import com.mcxiaoke.koi.log.logd
import com.ss.scenes.recorder.view.SyncControlView
import org.at.sp.SPPlayerWrapper

fun RecordManager.initPopupsUI() = recorderFragment?.apply {
    pitchSeekbar?.max = 12
    pitchSeekbar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
        override fun onStartTrackingTouch(seekBar: SeekBar?) {

        }

        // fromUser is not checked, so programmatic progress changes also preview a new pitch.
        override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
            // seekbar 0..12 maps to pitch -6..6
            val pValue = progress * 1 - 6
            RecordingOutputInfo.getInstance().pitchTemp = pValue
            logd("PITCH", "value = ${RecordingOutputInfo.getInstance().pitchTemp}")
            SPPlayerWrapper.setPitch(RecordingOutputInfo.getInstance().pitchTemp)
        }

        override fun onStopTrackingTouch(seekBar: SeekBar?) {

        }
    })
    pitchClose?.onClick {
        // Resetting the temp field stops an abandoned preview from carrying over into a later OK.
        RecordingOutputInfo.getInstance().pitchTemp = RecordingOutputInfo.getInstance().pitch
        SPPlayerWrapper.setPitch(RecordingOutputInfo.getInstance().pitch)
        // Inside apply, `this` is the fragment, so the label reaches RecordManager's
        // showOrHidePanel.
        this@initPopupsUI.showOrHidePanel(pitchBoard, false)
    }
    pitchOK?.onClick {
        RecordingOutputInfo.getInstance().pitch = RecordingOutputInfo.getInstance().pitchTemp
        SPPlayerWrapper.setPitch(RecordingOutputInfo.getInstance().pitch)
        this@initPopupsUI.showOrHidePanel(pitchBoard, false)
    }

    //volume setting
    musicVolSeekbar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
        override fun onStartTrackingTouch(seekBar: SeekBar?) {
        }

        override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
            // With the default SeekBar max of 100, progress 75 gives a volume of 0.75.
            RecordingOutputInfo.getInstance().musicVolTemp = (progress / 100.0f)
            SPPlayerWrapper.setVolume(0, RecordingOutputInfo.getInstance().musicVolTemp)
        }

        override fun onStopTrackingTouch(seekBar: SeekBar?) {
        }
    })
    voiceVolSeekbar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
        override fun onStartTrackingTouch(seekBar: SeekBar?) {
        }

        override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
            RecordingOutputInfo.getInstance().voiceVolTemp = (progress / 100.0f)
            // The voice level is the slider value times voiceRecordVol, for example 0.5 × 0.8 =
            // 0.4.
            SPPlayerWrapper.setVolume(1, RecordingOutputInfo.getInstance().voiceVolTemp * RecordingOutputInfo.getInstance().voiceRecordVol)
        }

        override fun onStopTrackingTouch(seekBar: SeekBar?) {
        }
    })
    volumeClose?.onClick {
        // Both temps go back to their committed values, so reopening the panel starts from the
        // saved levels.
        RecordingOutputInfo.getInstance().musicVolTemp = RecordingOutputInfo.getInstance().musicVol
        RecordingOutputInfo.getInstance().voiceVolTemp = RecordingOutputInfo.getInstance().voiceVol
        SPPlayerWrapper.setVolume(0, RecordingOutputInfo.getInstance().musicVol)
        SPPlayerWrapper.setVolume(1, RecordingOutputInfo.getInstance().voiceVol * RecordingOutputInfo.getInstance().voiceRecordVol)
        this@initPopupsUI.showOrHidePanel(volumeBoard, false)
    }
    volumeOK?.onClick {
        // Voice is committed without voiceRecordVol, and that factor is applied only when the
        // value is sent to the player.
        RecordingOutputInfo.getInstance().musicVol = RecordingOutputInfo.getInstance().musicVolTemp
        RecordingOutputInfo.getInstance().voiceVol = RecordingOutputInfo.getInstance().voiceVolTemp
        SPPlayerWrapper.setVolume(0, RecordingOutputInfo.getInstance().musicVol)
        SPPlayerWrapper.setVolume(1, RecordingOutputInfo.getInstance().voiceVol * RecordingOutputInfo.getInstance().voiceRecordVol)
        this@initPopupsUI.showOrHidePanel(volumeBoard, false)
    }

    //sync setting
    recorderSyncControl?.init(object : SyncControlView.SyncChangeListener {
        // Each change from SyncControlView is previewed immediately, like the sliders.
        override fun onSyncChange(syncValue: Int) {
            RecordingOutputInfo.getInstance().syncTemp = syncValue
            logd("PITCH", "value = " + RecordingOutputInfo.getInstance().syncTemp)
            SPPlayerWrapper.setSync(RecordingOutputInfo.getInstance().syncTemp)
        }
    })
    syncClose?.onClick {
        RecordingOutputInfo.getInstance().syncTemp = RecordingOutputInfo.getInstance().sync
        SPPlayerWrapper.setSync(RecordingOutputInfo.getInstance().syncTemp)
        this@initPopupsUI.showOrHidePanel(syncBoard, false)
    }
    syncOK?.onClick {
        // After the commit, syncTemp and sync are equal, so sending either one to the player gives
        // the same result.
        RecordingOutputInfo.getInstance().sync = RecordingOutputInfo.getInstance().syncTemp
        SPPlayerWrapper.setSync(RecordingOutputInfo.getInstance().syncTemp)
        this@initPopupsUI.showOrHidePanel(syncBoard, false)
    }
}
