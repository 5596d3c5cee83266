/*
 * Tracks wired and Bluetooth headphone state and whether a microphone is present, and pushes the
 * derived state into SPRecorderWrapper. checkHeadphoneStatus reads both flags from AudioManager.
 * Each setter logs the new value and then calls changeMonitoringState, even when the value has not
 * changed, so one status check re-evaluates monitoring twice.
 */
package com.ss.scenes.recorder.manager

import android.content.Context
import android.media.AudioManager
import com.mcxiaoke.koi.log.logd
import com.ss.common.Pref
import com.ss.scenes.recorder.RecordingInputInfo
import org.at.sp.SPRecorderWrapper

object HeadPhoneManager {

    fun checkHeadphoneStatus(context: Context?) {
        context ?: return
        (context.getSystemService(Context.AUDIO_SERVICE) as AudioManager).let {
            isWiredHeadphoneOn = it.isWiredHeadsetOn
            isBluetoothHeadphoneOn = it.isBluetoothA2dpOn
        }
    }

    var isWiredHeadphoneOn = false
        set(value) {
            field = value
            logd("HeadPhoneManager", "WiredHeadphones ${if (value) "On" else "Of"}")
            changeMonitoringState()
        }

    var isBluetoothHeadphoneOn = false
        set(value) {
            field = value
            logd("HeadPhoneManager", "BluetoothHeadphones ${if (value) "On" else "Of"}")
            changeMonitoringState()
        }

    var containsMicrophone: Boolean = false
        set(value) {
            field = value
            logd("HeadPhoneManager", "containsMicrophone ${if (value) "On" else "Of"}")
            // The inverted value is passed on, so when a microphone is present, false is sent.
            SPRecorderWrapper.changeMicrophoneState(!value)
        }

    /**
     * Monitoring is on only if some headphone is connected, the mic-monitoring preference allows
     * it and RecordingInputInfo reports monitoring. When alpha1FeaturesDisabled is set, nothing is
     * sent at all.
     */
    fun changeMonitoringState() {
        if (Pref.alpha1FeaturesDisabled) return
        SPRecorderWrapper.changeMonitoringState(((isWiredHeadphoneOn || isBluetoothHeadphoneOn)
                && !Pref.micMonitoringDisabled && RecordingInputInfo.getInstance().isMonitoring).also { logd("HeadPhoneManager", "Monitoring state $it") })
    }
}
