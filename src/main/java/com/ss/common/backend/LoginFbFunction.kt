/*
 * Binds a SocialLoginModel so that an optional device player id, supplied later, produces the
 * Observable returned by BackendManager.loginFB.
 */
package com.ss.common.backend

import com.ss.common.backend.api.LoginResponse
import com.ss.common.backend.api.SocialLoginModel
import rx.Observable

internal class LoginFbFunction(val socialLoginModel: SocialLoginModel) : Function1<String?, Observable<out LoginResponse>>
{
    override fun invoke(devicePlayerId: String?): Observable<out LoginResponse>
    {
        return BackendManager.loginFB(socialLoginModel, devicePlayerId)
    }
}
