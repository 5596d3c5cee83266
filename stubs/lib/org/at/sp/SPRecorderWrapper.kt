// Stand-in for org.at.sp (SPRecorderWrapper), the native audio engine's recording side, which is a device:
// it keeps the settings it is given (the app records through omrecorder).
package org.at.sp

object SPRecorderWrapper {

    interface Listener

    private var listener: Listener? = null
    private var volume = 1f
    private var microphoneState = false
    private var monitoring = false

    fun setListenr(listener: Listener?) {
        this.listener = listener
    }

    fun changeVolume(volume: Float) { this.volume = volume }

    fun changeMicrophoneState(state: Boolean) { microphoneState = state }

    fun changeMonitoringState(on: Boolean) { monitoring = on }
}
