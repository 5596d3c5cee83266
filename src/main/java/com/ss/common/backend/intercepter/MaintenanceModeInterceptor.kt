/*
 * Watches each response for a 502, or for the isTestError switch, and then shows
 * MaintenanceModeFragment on the current activity and fails the call with an exception. The shared
 * isMaintenanceMode flag lets only the first failing call navigate. Later ones throw at once until
 * a success or a /version or /check path clears it.
 */
package com.ss.common.backend.intercepter

import com.pawegio.kandroid.runOnUiThread
import com.ss.App
import com.ss.scenes.setting.MaintenanceModeFragment
import okhttp3.Interceptor
import okhttp3.Response

class MaintenanceModeInterceptor: Interceptor {
    companion object {
        @Volatile private var isMaintenanceMode = false
        var isTestError = false
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val response = chain.proceed(request)
        val code = response.code
        val path = request.url.toUri().path
        // Version and check calls always pass through and reset the flag.
        if (listOf("/version", "/check").any { path.contains(it) }) {
            isMaintenanceMode = false
            return response
        }
        if (code == 502 || isTestError) {
            response.close()
            synchronized(isMaintenanceMode) {
                if (!isMaintenanceMode) {
                    isMaintenanceMode = true
                } else throw Exception()
            }
            val activity = App.weakActivity
            if (activity != null) {
                runOnUiThread {
                    activity.gotoFragment(MaintenanceModeFragment())
                }
            } else {
                // With no activity to show the screen, the flag is cleared so the next 502 tries
                // again.
                isMaintenanceMode = false
            }
            throw Exception()
        }
        isMaintenanceMode = false
        return response
    }
}
