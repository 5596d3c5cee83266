/*
 * Wraps one Retrofit call as an RxJava source that runs the call when subscribed and turns the
 * HTTP outcome into subscriber events. A 2xx body, or a 422 error body parsed as
 * RecordingResponse, is emitted and then followed by onCompleted. Any other status ends in onError
 * with a CustomHttpError built from the error body. Two network failures are rethrown as plain
 * exceptions and do not reach onError from here.
 */
package com.ss.common.backend

import com.mcxiaoke.koi.log.logd
import com.ss.App
import com.ss.R
import com.ss.common.backend.api.CustomHttpError
import com.ss.common.backend.api.ErrorReason
import com.ss.common.backend.api.RecordingResponse
import com.ss.common.backend.api.SimpleMessageResponse
import java.net.UnknownHostException
import javax.net.ssl.SSLPeerUnverifiedException
import kotlin.io.readText
import retrofit2.Call
import rx.Observable
import rx.Subscriber

internal class RecordingOnSubscribe<T>(private val apiCall: Call<*>, private val requestName: String) : Observable.OnSubscribe<T> {

    override fun call(subscriber: Subscriber<in T>) {
        try {
            // The call runs synchronously and blocks the subscribing thread, so this source should
            // be subscribed on a worker scheduler, because Android rejects network I/O on the main
            // thread.
            val response = apiCall.execute()
            if (response.isSuccessful) {
                logd("BackendManager", "$requestName-end: success")
                subscriber.onNext(response.body() as T)
            } else if (response.code() == 422) {
                logd("BackendManager", "$requestName-end: success 422")
                // A 422 counts as a normal result. If the body is missing or is not valid JSON,
                // the value is null, and that null is still emitted before onCompleted.
                val errorRecordingResponse = try {
                    response.errorBody()?.charStream()?.let {
                        BackendManager.gson.fromJson(it, RecordingResponse::class.java)
                    }
                } catch (e: Exception) {
                    null
                }
                subscriber.onNext(errorRecordingResponse as T)
            } else {
                // The body is read into a string once because the stream can be consumed only
                // once, and the text is parsed into two types below.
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

                val recordingErrorType = try {
                    stringResponseError?.let {
                        BackendManager.gson.fromJson(stringResponseError, RecordingResponse::class.java)
                    }
                } catch (e: Exception) {
                    null
                }

                logd("BackendManager", "$requestName-end: error")
                // For example, a 503 whose body is not JSON gives a null SimpleMessageResponse, so
                // the message falls back to the status reason phrase, such as "Service
                // Unavailable".
                val errorMessage = simpleMessageResponse?.message ?: response.message()
                subscriber.onError(CustomHttpError(errorMessage, response.code(), reason, recordingErrorType))
                // Returning here skips onCompleted, so onError is the only terminal event.
                return
            }
            subscriber.onCompleted()
        } catch (e: UnknownHostException) {
            logd("getErrorMessage", "exception ${e.localizedMessage}")
            // Only DNS lookup failures and unverified TLS peers are caught. Any other exception
            // from execute propagates unchanged.
            throw Exception(App.context.getString(R.string.network_connection_error))
        } catch (e: SSLPeerUnverifiedException) {
            logd("getErrorMessage", "exception ${e.localizedMessage}")
            // The maintenance screen opens before the throw, and the exception thrown carries no
            // message.
            BackendManager.launchMaintenanceScreen()
            throw Exception()
        }
    }
}
