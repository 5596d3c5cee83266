package com.ss.common.backend.intercepter

import com.ss.common.Pref
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Signs every request with the stored token (`Authorization: Bearer <token>`) and adds the common
 * headers. Before sign-in, and after logout clears the token, requests go out without it.
 */
class AuthorizationInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val builder = chain.request().newBuilder()
        val token = Pref.token
        if (!token.isNullOrEmpty()) builder.header("Authorization", "Bearer $token")
        headers.forEach { builder.addHeader(it.first, it.second) }
        return chain.proceed(builder.build())
    }

    companion object {
        // Also added by TokenRefreshInterceptor when it repeats a request with a new token.
        val headers: List<Pair<String, String>> = listOf(
                "Accept" to "application/json",
                "X-Platform" to "Android"
        )
    }
}
