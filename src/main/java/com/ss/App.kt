/*
 * Application subclass that publishes itself and the current BaseActivity through static companion
 * fields. At startup it configures preferences and rebuilds the notification channels.
 */
package com.ss

import android.annotation.SuppressLint
import android.content.Context
import androidx.multidex.MultiDexApplication
import com.mcxiaoke.koi.KoiConfig
import com.ss.activities.base.BaseActivity
import com.ss.common.Pref
import com.ss.common.extensions.log
import com.ss.common.utils.NotificationsUtils

class App : MultiDexApplication() {

    companion object {
        @SuppressLint("StaticFieldLeak")
        lateinit var activity: BaseActivity
        /**
         * Reading activity before it is assigned throws, and the getter turns that into null.
         */
        val weakActivity:  BaseActivity?
            get() = try {
                activity
            } catch (e: Exception) {
                null
            }

        lateinit var context: Context
    }

    init {
        // Assigned in init, so context is ready before onCreate passes it to Pref.configureApp.
        context = this

        KoiConfig.logEnabled = false
        KoiConfig.logLevel = 2
        log("=============== com.ss.singsnap started ================")
    }

    override fun onCreate() {
        super.onCreate()
        Pref.configureApp(context)
        Pref.loadFromTakePhoto = false

        NotificationsUtils.clearChannels(context)
        NotificationsUtils.registerChannels(context)
    }
}
