/*
 * Clears local state on logout: preferences are reset, a fresh GoogleLoginManager is initialised
 * and asked to log out, and all notifications are cancelled.
 */
package com.ss.common.backend

import com.ss.App
import com.ss.common.Pref
import com.ss.common.social.BaseLoginManager
import com.ss.common.social.GoogleLoginManager
import com.ss.common.social.model.GoogleLoginData
import com.ss.common.utils.NotificationsUtils

private object PerformLogoutAction : () -> Unit {

    override fun invoke() {
        Pref.reset()
        val loginManager: BaseLoginManager<GoogleLoginData> = GoogleLoginManager()
        loginManager.init()
        loginManager.performLogout()
        NotificationsUtils.cancelAll(App.context)
    }
}
