/*
 * A lighter logout step: it only cancels all notifications, without resetting preferences or
 * logging out.
 */
package com.ss.common.backend

import com.ss.App
import com.ss.common.utils.NotificationsUtils

private object PerformSoftLogoutAction : () -> Unit {
    override fun invoke() {
        NotificationsUtils.cancelAll(App.context)
    }
}
