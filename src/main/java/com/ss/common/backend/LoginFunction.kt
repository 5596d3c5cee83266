package com.ss.common.backend

import com.ss.common.backend.api.LoginResponse
import rx.Observable

internal class LoginFunction(private val email: String, private val password: String): Function1<String?, Observable<out LoginResponse>>
{
    /**
     * Binds an email and password so that an optional device player id, supplied later, produces
     * the Observable returned by BackendManager.login.
     */
    override fun invoke(devicePlayerId: String?): Observable<out LoginResponse>
    {
        return BackendManager.login(email, password, devicePlayerId)
    }
}
