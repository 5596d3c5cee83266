/*
 * Executes a Retrofit version-check call synchronously on subscription and maps the response to Rx
 * events. A 2xx body, or a VersionCheckResponse parsed from a 422 error body, is emitted and then
 * the stream completes. Other statuses read the error body once as text and parse it twice: as
 * SimpleMessageResponse for the message and reason code, and as VersionCheckResponse for the data
 * attached to the CustomHttpError passed to onError. Network lookup and peer-verification failures
 * leave call as exceptions rather than events.
 */
package com.ss.common.backend

import com.mcxiaoke.koi.log.logd
import com.ss.App
import com.ss.R
import com.ss.common.backend.api.CustomHttpError
import com.ss.common.backend.api.ErrorReason
import com.ss.common.backend.api.SimpleMessageResponse
import com.ss.common.backend.api.VersionCheckResponse
import java.net.UnknownHostException
import javax.net.ssl.SSLPeerUnverifiedException
import retrofit2.Call
import rx.Observable
import rx.Subscriber

private const val TAG = "BackendManager"

class CheckAppVersionOnSubscribe<T>(private val call: Call<T>, private val name: String) : Observable.OnSubscribe<T> {

    override fun call(subscriber: Subscriber<in T>) {
        try {
            val response = call.execute()

            if (response.isSuccessful) {
                logd(TAG, "$name-end: success")
                subscriber.onNext(response.body() as T)
            } else if (response.code() == 422) {
                logd(TAG, "$name-end: success 422")
                // A 422 counts as a value, and a missing or unparsable body emits null cast to T.
                subscriber.onNext(
                        (try {
                            response.errorBody()?.let { BackendManager.gson.fromJson(it.charStream(), VersionCheckResponse::class.java) }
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

                // The two parses are independent: a failure in either gives null without stopping
                // the other.
                val response_error_400: SimpleMessageResponse? = try {
                    response_text?.let { BackendManager.gson.fromJson(it, SimpleMessageResponse::class.java) }
                } catch (e: Exception) {
                    null
                }

                // The raw reason string, which is null when the body had none or failed to parse,
                // goes to ErrorReason.parse.
                val reason = ErrorReason.parse(response_error_400?.reason)
                val response_data: Any? = try {
                    response_text?.let { BackendManager.gson.fromJson(it, VersionCheckResponse::class.java) }
                } catch (e: Exception) {
                    null
                }

                logd(TAG, "$name-end: error")
                subscriber.onError(CustomHttpError(
                        response_error_400?.message ?: response.message(),
                        response.code(),
                        reason,
                        response_data))
                // Returning skips onCompleted, so the error is the last event.
                return
            }

            subscriber.onCompleted()
        } catch (e: UnknownHostException) {
            logd("getErrorMessage", "exception " + e.localizedMessage)
            val message = App.context.getString(R.string.network_connection_error)
            throw Exception(message)
        } catch (e: SSLPeerUnverifiedException) {
            logd("getErrorMessage", "exception " + e.localizedMessage)
            // Opens the maintenance screen before the empty exception escapes call.
            BackendManager.launchMaintenanceScreen()
            throw Exception()
        }

    }
}
