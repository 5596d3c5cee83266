/*
 * Function object usable as a map step over a MessageResponse: it resets preferences, logs out
 * through a freshly initialized GoogleLoginManager, cancels all notifications and returns its
 * input unchanged.
 */
package com.ss.common.backend

import com.ss.App
import com.ss.common.Pref
import com.ss.common.backend.api.MessageResponse
import com.ss.common.social.BaseLoginManager
import com.ss.common.social.GoogleLoginManager
import com.ss.common.social.model.GoogleLoginData
import com.ss.common.utils.NotificationsUtils

internal object LogoutAfterDeleteAccount : (MessageResponse) -> MessageResponse{
	override fun invoke(data: MessageResponse): MessageResponse {
		Pref.reset()
		val lm: BaseLoginManager<GoogleLoginData> = GoogleLoginManager()
		lm.init()
		lm.performLogout()
		NotificationsUtils.cancelAll(App.context)

		return data

	}
}
