/*
 * Runs a Retrofit call synchronously when subscribed and feeds its result to an RxJava subscriber.
 * A successful body goes to onNext, and so does a 422 body parsed as SettingsResponse; both cases
 * then complete. Other statuses reach onError as a CustomHttpError built from a single string read
 * of the error body. Unknown-host and unverified-peer exceptions are rethrown instead of being
 * passed to onError.
 */
package com.ss.common.backend

import com.mcxiaoke.koi.log.logd
import com.ss.App
import com.ss.R
import com.ss.common.backend.api.CustomHttpError
import com.ss.common.backend.api.ErrorReason
import com.ss.common.backend.api.SettingsResponse
import com.ss.common.backend.api.SimpleMessageResponse
import java.net.UnknownHostException
import javax.net.ssl.SSLPeerUnverifiedException
import kotlin.io.readText
import retrofit2.Call
import rx.Observable
import rx.Subscriber

internal class SettingsOnSubscribe<T>(private val apiCall: Call<*>, private val requestName: String) : Observable.OnSubscribe<T> {

    override fun call(subscriber: Subscriber<in T>) {
        try {
            // This executes on the subscribing thread and waits for the server, so it must not run
            // on Android's main thread.
            val response = apiCall.execute()
            if (response.isSuccessful) {
                logd("BackendManager", "$requestName-end: success")
                subscriber.onNext(response.body() as T)
            } else if (response.code() == 422) {
                logd("BackendManager", "$requestName-end: success 422")
                // On 422 the body is parsed as SettingsResponse. If parsing fails, null is
                // emitted, followed by onCompleted.
                val errorResponse = try {
                    response.errorBody()?.charStream()?.let {
                        BackendManager.gson.fromJson(it, SettingsResponse::class.java)
                    }
                } catch (e: Exception) {
                    null
                }
                subscriber.onNext(errorResponse as T)
            } else {
                // The stream is read fully into a string because it cannot be read twice, and both
                // parses below need it.
                val stringResponseError = try {
                    response.errorBody()?.charStream()?.readText()
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
                val simpleMessageResponse = try {
                    stringResponseError?.let {
                        BackendManager.gson.fromJson(stringResponseError, SimpleMessageResponse::class.java)
                    }
                } catch (e: Exception) {
                    null
                }
                val reason = ErrorReason.parse(simpleMessageResponse?.reason)
                // This is parsed independently of the SimpleMessageResponse, so either one can be
                // null while the other is filled.
                val settingsErrorType = try {
                    stringResponseError?.let{
                        BackendManager.gson.fromJson(stringResponseError, SettingsResponse::class.java)
                    }
                } catch (e: Exception) {
                    null
                }

                logd("BackendManager", "$requestName-end: error")
                // For example, a 401 with the body {} yields a SimpleMessageResponse whose message
                // is null, so the HTTP reason phrase is used instead.
                val errorMessage = simpleMessageResponse?.message ?: response.message()
                subscriber.onError(CustomHttpError(errorMessage, response.code(), reason, settingsErrorType))
                // Returning stops execution before onCompleted, which leaves onError as the final
                // event.
                return
            }
            subscriber.onCompleted()
        } catch (e: UnknownHostException) {
            logd("getErrorMessage", "exception ${e.localizedMessage}")
            // Only this exception and SSLPeerUnverifiedException are intercepted; anything else
            // from execute propagates.
            throw Exception(App.context.getString(R.string.network_connection_error))
        } catch (e: SSLPeerUnverifiedException) {
            logd("getErrorMessage", "exception ${e.localizedMessage}")
            BackendManager.launchMaintenanceScreen()
            // An empty Exception follows the launch of the maintenance screen.
            throw Exception()
        }
    }
}
