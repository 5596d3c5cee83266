/*
 * Resends a request whose response is not successful, not a redirect and not 401. It pauses
 * RETRY_DELAY milliseconds after each failure and sends at most MAX_RETRY_COUNT times.
 */
package com.ss.common.backend.intercepter

import com.ss.common.Constants
import com.ss.common.extensions.log
import okhttp3.Interceptor
import okhttp3.Response

class RetryInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {

        val request = chain.request()

        var attempt = 0

        var response: Response
        do {
            response = chain.proceed(request)

            // successful, redirected and unauthorized responses are not retried
            if (response.isSuccessful || response.isRedirect)
                return response
            if (response.code == 401)
                return response

            log("Retrying... ${response.code} ${response.message}")

            // wait RETRY_DELAY milliseconds more and see what's gonna happen
            Thread.sleep(Constants.RETRY_DELAY)

            attempt += 1
            // Each discarded response is closed before the next send, but the last is kept open
            // and returned. With a count of 3, the third failure comes back to the caller.
            if (attempt < Constants.MAX_RETRY_COUNT)
                response.close()
        } while (attempt < Constants.MAX_RETRY_COUNT)

        return response
    }
}
