/*
 * Turns wired and Bluetooth headset broadcasts into the shared flags on HeadPhoneManager, then
 * tells listeners inside the app with a local broadcast named headsetStateChange. Actions are
 * matched by their index in HEADPHONE_ACTIONS, so the array order decides which branch handles an
 * intent; HeadsetMonitoringService registers for the same array.
 */
package com.ss.scenes.recorder.manager.service

import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.ss.scenes.recorder.manager.HeadPhoneManager

/**
 * BroadcastReceiver for listening on headset (wired/BT) state change
 */
class HeadsetStateBroadcastReceiver : android.content.BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent == null) return
        var send = false
        if (intent.action == HEADPHONE_ACTIONS[0]) {

            /**
             * Handle state change for our wired headset
             */
            val state = intent.getIntExtra("state", 0)
            val microphone = intent.getIntExtra("microphone", 0)
            // A plug intent with state 1 and microphone 1 sets both flags true; an unplug with
            // state 0 clears both, since the microphone flag needs the wired flag.
            HeadPhoneManager.isWiredHeadphoneOn = state > 0
            HeadPhoneManager.containsMicrophone = microphone > 0 && HeadPhoneManager.isWiredHeadphoneOn
            send = true
        }

        if (intent.action == HEADPHONE_ACTIONS[1]) {

            /**
             * Handle state change for our BT headsets.
             */
            val state = intent.getIntExtra("android.bluetooth.headset.extra.STATE", 0)
            val microphone = intent.getIntExtra("microphone", 0)
            // Any state other than connected, such as connecting or disconnected, counts as off.
            HeadPhoneManager.isBluetoothHeadphoneOn = state == BluetoothProfile.STATE_CONNECTED //2

            // The microphone flag keeps an earlier true or takes a new one, but the result is
            // ANDed with the wired flag, so with no wired headset it becomes false.
            HeadPhoneManager.containsMicrophone = (microphone > 0 || HeadPhoneManager.containsMicrophone) && HeadPhoneManager.isWiredHeadphoneOn
            send = true

        }
        if (intent.action == HEADPHONE_ACTIONS[2]) {

            /**
             * Handle state change for our BT headsets.
             */
            val state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, 0)
            val microphone = intent.getIntExtra("microphone", 0)
            HeadPhoneManager.isBluetoothHeadphoneOn = state == BluetoothProfile.STATE_CONNECTED //2
            HeadPhoneManager.containsMicrophone = (microphone > 0 || HeadPhoneManager.containsMicrophone) && HeadPhoneManager.isWiredHeadphoneOn
            send = true

        }
        // Only the three handled actions produce a notification; any other intent changes nothing
        // and sends nothing.
        if(send) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("headsetStateChange"))
        }
    }

    companion object {
        val HEADPHONE_ACTIONS = arrayOf(AudioManager.ACTION_HEADSET_PLUG,
            "android.bluetooth.headset.action.STATE_CHANGED", BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
    }

}
