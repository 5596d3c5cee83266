/*
 * Runs a Retrofit call synchronously when subscribed and turns its HTTP outcome into Rx events. A
 * 2xx body, or a 422 error body parsed into a generic object, goes to onNext and then onCompleted.
 * Any other status becomes a CustomHttpError sent to onError. On that error path the body text is
 * read once and parsed twice with BackendManager.gson: first as IErrorResponse to pick a readable
 * reason, then as a generic object kept as the error's payload. Unknown-host and unverified-peer
 * failures are rethrown as plain exceptions instead of being signalled, and the second one first
 * opens the maintenance screen.
 */
package com.ss.common.backend

import com.mcxiaoke.koi.log.logd
import com.ss.App
import com.ss.R
import com.ss.common.backend.api.CustomHttpError
import com.ss.common.backend.api.IErrorResponse
import com.ss.common.extensions.log
import java.net.UnknownHostException
import javax.net.ssl.SSLPeerUnverifiedException
import retrofit2.Call
import rx.Observable
import rx.Subscriber

class BaseCallErrorOnSubscribe<T>(private val call: Call<T>, private val name: String) : Observable.OnSubscribe<T> {

    override fun call(subscriber: Subscriber<in T>) {
        try {
            // Blocks the subscribing thread, and a Retrofit Call can be executed only once, so
            // each instance serves a single subscription.
            val response = call.execute()

            if (response.isSuccessful) {
                log("$name-end: success")
                subscriber.onNext(response.body() as T)
            } else if (response.code() == 422) {
                log("$name-end: success 422")
                // A 422 is emitted as a value, not as an error, and a missing body or a failed
                // parse emits null cast to T.
                subscriber.onNext(
                        (try {
                            response.errorBody()?.let { BackendManager.gson.fromJson<Any>(it.charStream(), Any::class.java) }
                        } catch (e: Exception) {
                            null
                        }) as T)
            } else {
                val response_text: String? = try {
                    // The stream is read to a string here so it can be parsed twice below; a read
                    // failure gives null and falls through to the status-message reason.
                    response.errorBody()?.charStream()?.readText()
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }

                var reason: String? = response.message()

                var backend_error: Any? = null
                if (response_text != null) {
                    // Malformed JSON here leaves error_response null, so the error still
                    // reaches onError.
                    val error_response: IErrorResponse? = try {
                        BackendManager.gson.fromJson<IErrorResponse>(response_text, IErrorResponse::class.java)
                    } catch (e: Exception) {
                        null
                    }
                    // A non-empty errorMessage from the body wins; otherwise the status message
                    // stays, and "Unknown error" replaces it only if it is null or empty. For
                    // example, a 500 with body {} and message "Server Error" reports "Server
                    // Error".
                    if (error_response?.errorMessage?.isNotEmpty() == true) {
                        reason = error_response.errorMessage
                    }
                    else
                        if (reason.isNullOrEmpty()) reason = "Unknown error"

                    try {
                        backend_error = BackendManager.gson.fromJson(response_text, Any::class.java)
                    } catch (e: Exception) {
                    }
                } else {
                    if (reason.isNullOrEmpty()) reason = "Unknown error"
                }

                log("$name-end: $reason")
                subscriber.onError(CustomHttpError(
                        reason!!,
                        response.code(),
                        null,
                        backend_error))
                // Returning skips onCompleted, so the stream ends with the error alone.
                return
            }

            subscriber.onCompleted()
        } catch (e: UnknownHostException) {
            logd("getErrorMessage", "exception " + e.localizedMessage)
            val message = App.context.getString(R.string.network_connection_error)
            // Only the localized text is carried forward; the original exception is not attached
            // as the cause.
            throw Exception(message)
        } catch (e: SSLPeerUnverifiedException) {
            logd("getErrorMessage", "exception " + e.localizedMessage)
            BackendManager.launchMaintenanceScreen()
            throw Exception()
        }

    }
}
