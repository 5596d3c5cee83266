/*
 * Executes a Retrofit check call synchronously on subscription and converts its result to Rx
 * events, where the 422 and error payloads are read as plain strings. A 2xx body, or a 422 body
 * parsed as a string, goes to onNext followed by onCompleted. Other statuses read the error body
 * once and parse it as SimpleMessageResponse for the message and reason, and as a string for the
 * CustomHttpError payload delivered to onError. Unknown-host and unverified-peer failures are
 * thrown out of call, the latter after launching the maintenance screen.
 */
package com.ss.common.backend

import com.mcxiaoke.koi.log.logd
import com.ss.App
import com.ss.R
import com.ss.common.backend.api.CustomHttpError
import com.ss.common.backend.api.ErrorReason
import com.ss.common.backend.api.SimpleMessageResponse
import java.net.UnknownHostException
import javax.net.ssl.SSLPeerUnverifiedException
import retrofit2.Call
import rx.Observable
import rx.Subscriber

private const val TAG = "BackendManager"

class CheckOnSubscribe<T>(private val call: Call<T>, private val name: String) : Observable.OnSubscribe<T> {

    override fun call(subscriber: Subscriber<in T>) {
        try {
            val response = call.execute()

            if (response.isSuccessful) {
                logd(TAG, "$name-end: success")
                subscriber.onNext(response.body() as T)
            } else if (response.code() == 422) {
                logd(TAG, "$name-end: success 422")
                subscriber.onNext(
                        (try {
                            // Gson reads a JSON string literal such as "ok" as ok, but an object
                            // or array body fails here and emits null cast to T.
                            response.errorBody()?.let { BackendManager.gson.fromJson(it.charStream(), java.lang.String::class.java) }
                        } catch (e: Exception) {
                            null
                        }) as T)
            } else {
                val response_text: String? = try {
                    response.errorBody()?.charStream()?.readText()
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }

                // A failed parse leaves both message and reason absent, so the status text and a
                // null reason are used below.
                val response_error_400: SimpleMessageResponse? = try {
                    response_text?.let { BackendManager.gson.fromJson(it, SimpleMessageResponse::class.java) }
                } catch (e: Exception) {
                    null
                }

                val reason = ErrorReason.parse(response_error_400?.reason)
                val response_data: Any? = try {
                    // The same string parse as for 422, so an object error body leaves the payload
                    // null.
                    response_text?.let { BackendManager.gson.fromJson(it, java.lang.String::class.java) }
                } catch (e: Exception) {
                    null
                }

                logd(TAG, "$name-end: error")
                subscriber.onError(CustomHttpError(
                        response_error_400?.message ?: response.message(),
                        response.code(),
                        reason,
                        response_data))
                // Returning skips onCompleted, so the error ends the stream.
                return
            }

            subscriber.onCompleted()
        } catch (e: UnknownHostException) {
            logd("getErrorMessage", "exception " + e.localizedMessage)
            val message = App.context.getString(R.string.network_connection_error)
            // Only the network message survives; the original exception is not chained.
            throw Exception(message)
        } catch (e: SSLPeerUnverifiedException) {
            logd("getErrorMessage", "exception " + e.localizedMessage)
            BackendManager.launchMaintenanceScreen()
            throw Exception()
        }

    }
}
