/*
 * Listens for broadcasts and, when the screen turns off, tells the activity's foreground fragment
 * if it implements ScreenLockListener.
 */
package com.ss.scenes.player

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.ss.App
import com.ss.scenes.base.ScreenLockListener

class PlayerScreenLockReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {

        // A null intent or action turns into an empty string, which never matches, so nothing
        // happens.
        if ((intent?.action ?: "").equals(Intent.ACTION_SCREEN_OFF)) {
            val foregroundFragment = App.activity.foregroundFragment();
            if (foregroundFragment is ScreenLockListener)
                foregroundFragment.onScreenLocked()
        }
    }
}
