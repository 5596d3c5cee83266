/*
 * Contract for a social sign-in provider: store a callback in init, start sign-in with
 * performLogin, forward the activity result to manageActivityResult, then report through
 * LoginCallback.
 */
package com.ss.common.social

import android.content.Intent
import androidx.fragment.app.FragmentActivity
import com.ss.common.backend.api.SocialLoginModel

interface BaseLoginManager <T> {

    interface LoginCallback<T> {
        fun onLoginResult(result: T?, socialLoginModel: SocialLoginModel?, isSuccess: Boolean, message: String? = null)
    }

    var loginCallback: LoginCallback<T>?

    fun init(loginCallback: LoginCallback<T>? = null)

    fun performLogin(activity: FragmentActivity?)
    fun manageActivityResult(requestCode: Int, resultCode: Int, data: Intent?)

    /**
     * The callback gets true when logout succeeded.
     */
    fun performLogout(callback: ((Boolean) -> Unit)? = null)
}
