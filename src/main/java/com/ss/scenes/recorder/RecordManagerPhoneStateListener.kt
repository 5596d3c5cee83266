/*
 * Pauses the recorder when the phone starts ringing and ignores all other call states;
 * RecordManager registers it on resume and unregisters it on pause.
 */
package com.ss.scenes.recorder

import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import com.ss.scenes.recorder.manager.CompatStatusManager

/**
 *  录制经理电话状态侦听器
 *
 */

class RecordManagerPhoneStateListener internal constructor() : PhoneStateListener() {

    override fun onCallStateChanged(state: Int, incomingNumber: String?) {
        if (state == TelephonyManager.CALL_STATE_RINGING)
            CompatStatusManager.pauseRecorder()
    }

}
