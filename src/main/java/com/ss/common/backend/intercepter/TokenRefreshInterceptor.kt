/*
 * Recovers from an expired session. On a 401 outside the login endpoint, it logs in again with the
 * email and password kept in Pref, stores the new user and token, and resends the request once
 * with the fresh Bearer header. If credentials are missing or the login fails, it logs out instead
 * and returns the 401. The companion isRefreshingToken flag lets only one refresh start at a time.
 */
package com.ss.common.backend.intercepter

import com.mcxiaoke.koi.log.logd
import com.ss.App
import com.ss.activities.main.MainActivity
import com.ss.common.Pref
import com.ss.common.backend.BackendManager
import okhttp3.Interceptor
import okhttp3.Response

class TokenRefreshInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val response = chain.proceed(request)
        val code = response.code
        // Login calls are POSTs to an /auth/ path, so their failures are returned as is instead of
        // starting a refresh.
        val isAuthLoginRequest: Boolean = request.method == "POST" &&
                request.url.toUri().path.contains("/auth/")
        if (response.isSuccessful || response.isRedirect || isAuthLoginRequest)
            return response

        logd(TAG, "request ${request.url} code $code")

        when (code) {
            401 -> {
                logd(TAG, "wrong token")
                // Only the first 401 starts a refresh, and any 401 arriving while the flag is set
                // gets its original response back unchanged.
                synchronized(isRefreshingToken) {
                    if (!isRefreshingToken)
                        isRefreshingToken = true
                    else return response
                }
                val email = Pref.email
                val password = Pref.password
                // Shared by both logout paths: clears the refresh flag and, when the current
                // activity is a MainActivity, asks it to log out.
                val logoutAction = {
                    isRefreshingToken = false
                    val activity = App.weakActivity


                    if (activity != null && activity is MainActivity)
                        activity.logoutAction(true)

                }
                if (email != null && password != null) {
                    logd(TAG, "try to refresh")
                    // A failed call clears the flag before the failure goes on, so later 401s refresh.
                    val loginResponse = try {
                        BackendManager.api.login(
                                email = email,
                                password = password,
                                deviceId = Pref.fcmToken
                        ).execute()
                    } catch (e: Exception) {
                        isRefreshingToken = false
                        throw e
                    }
                    if (loginResponse.isSuccessful) {
                        logd(TAG, "refreshed successfully")
                        Pref.also {
                            it.user = loginResponse.body()!!.user
                            it.token = loginResponse.body()!!.token
                        }
                        // The retried request keeps the method and body, replaces Authorization
                        // with the new token and appends each pair from
                        // AuthorizationInterceptor.headers.
                        val newRequest = request.newBuilder()
                                .method(request.method, request.body)

                                .apply {
                                    header(
                                            "Authorization",
                                            "Bearer ${Pref.token}")
                                    AuthorizationInterceptor.headers.forEach {
                                        addHeader(it.first, it.second)
                                    }
                                }.build()
                        // The flag is cleared and the old 401 closed before the resend, whose
                        // response replaces the original.
                        isRefreshingToken = false
                        response.close()
                        return chain.proceed(newRequest)

                    } else {
                        // The flag stays set until performLogout's success or error callback runs
                        // logoutAction, so 401s in the meantime come back unchanged.
                        BackendManager.performLogout().subscribe(
                                {
                                    logoutAction.invoke()
                                },
                                {
                                    logoutAction.invoke()
                                }
                        )
                    }
                } else {
                    BackendManager.performLogout().subscribe(
                            {
                                logoutAction.invoke()
                            },
                            {
                                logoutAction.invoke()
                            }
                    )
                }
            }
        }
        // Non-401 errors, and 401s that led to logout, return the original response.
        return response
    }

    companion object {
        private var isRefreshingToken = false

        private const val TAG: String = "TokenRefreshInterceptor"
    }
}
