/*
 * Executes a Retrofit call synchronously on subscription and turns its HTTP result into Rx events,
 * carrying the error body as a generic JSON object. A 2xx body, or a 422 body parsed into a
 * generic object, is emitted before completion. Other statuses read the error body once as text
 * and parse it twice: as SimpleMessageResponse to choose the message and reason code, and
 * generically as the payload of the CustomHttpError sent to onError. Host-lookup and
 * peer-verification failures are rethrown instead of signalled.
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

class ReasonCallErrorOnSubscribe<T>(private val call: Call<T>, private val name: String) : Observable.OnSubscribe<T> {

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
                            // Parsing to Any gives Gson's generic maps, lists, strings or Double
                            // numbers, and a failure emits null cast to T.
                            response.errorBody()?.let { BackendManager.gson.fromJson<Any>(it.charStream(), Any::class.java) }
                        } catch (e: Exception) {
                            null
                        }) as T)
            } else {
                val response_text: String? = try {
                    // A read failure yields null, so neither parse runs and only the status
                    // message remains.
                    response.errorBody()?.charStream()?.readText()
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }

                val response_error_400: SimpleMessageResponse? = try {
                    response_text?.let { BackendManager.gson.fromJson(it, SimpleMessageResponse::class.java) }
                } catch (e: Exception) {
                    null
                }

                // The reason string comes from the SimpleMessageResponse parse; when that parse
                // fails, null is passed to ErrorReason.parse.
                val reason = ErrorReason.parse(response_error_400?.reason)
                val response_data: Any? = try {
                    response_text?.let { BackendManager.gson.fromJson<Any>(it, Any::class.java) }
                } catch (e: Exception) {
                    null
                }

                logd(TAG, "$name-end: error")
                subscriber.onError(CustomHttpError(
                        response_error_400?.message ?: response.message(),
                        response.code(),
                        reason,
                        response_data))
                // Returning skips onCompleted, so the stream ends with the error.
                return
            }

            subscriber.onCompleted()
        } catch (e: UnknownHostException) {
            logd("getErrorMessage", "exception " + e.localizedMessage)
            val message = App.context.getString(R.string.network_connection_error)
            throw Exception(message)
        } catch (e: SSLPeerUnverifiedException) {
            logd("getErrorMessage", "exception " + e.localizedMessage)
            BackendManager.launchMaintenanceScreen()
            // An exception with no message leaves call after the maintenance screen opens.
            throw Exception()
        }

    }
}
