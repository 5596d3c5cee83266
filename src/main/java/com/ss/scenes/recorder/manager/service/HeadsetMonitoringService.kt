/*
 * Keeps the headset receiver registered for as long as the service lives: onCreate builds an
 * intent filter from every action in HEADPHONE_ACTIONS and registers the receiver, and onDestroy
 * unregisters that same instance. Binding is not supported.
 */
package com.ss.scenes.recorder.manager.service

import android.app.Service
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.IBinder

class HeadsetMonitoringService : Service() {
    internal lateinit var headsetStateReceiver: HeadsetStateBroadcastReceiver
    override fun onCreate() {
        headsetStateReceiver = HeadsetStateBroadcastReceiver()
        val intentFilter = IntentFilter()
        for(action in HeadsetStateBroadcastReceiver.HEADPHONE_ACTIONS) {
            intentFilter.addAction(action)
        }
        // The overload that takes an export flag exists from Android 13 on; earlier releases only
        // have the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(headsetStateReceiver, intentFilter, RECEIVER_EXPORTED)
        } else
            registerReceiver(headsetStateReceiver, intentFilter)
    }

    override fun onBind(intent: Intent): IBinder? = null

    /**
     * START_STICKY asks the system to recreate the service after killing it, which registers the
     * receiver again in onCreate.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onDestroy() {
        unregisterReceiver(headsetStateReceiver)
    }
}
