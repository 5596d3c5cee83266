/*
 * Adds a backend-level picker that can run wherever a () -> Unit is expected.
 */
package com.ss.activities

import android.view.View
import com.mcxiaoke.koi.ext.onClick
import com.ss.common.Pref
import com.ss.common.backend.BackendManager
import com.ss.common.backend.api.UrlLevel

// Shows the backend stage picker and starts the app on the selected level.
internal class SplashLoadAppStage(private val activity: SplashActivity) : () -> Unit {

    override fun invoke() {
        activity.backendStageLayout.visibility = View.VISIBLE
        activity.backendStageDoneButton.onClick {
            activity.backendStageLayout.visibility = View.GONE

            // valueOf throws unless the selected spinner item is a String exactly matching a
            // UrlLevel name.
            UrlLevel.valueOf(activity.apiStageView.selectedItem as String).let { level ->
                if (level != Pref.lastUsedApiModel) {
                    Pref.remember = false
                    Pref.token = null
                    Pref.user = null
                }
                BackendManager.init(level)
                activity.checkAppVersion()
            }
        }
    }

}
