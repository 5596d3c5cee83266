/*
 * Wraps a Retrofit call as an RxJava 1 source that runs the request synchronously on subscription
 * and turns the HTTP outcome into subscriber signals. A 2xx body, or a 422 error body decoded as
 * RecordingResponse, is emitted and then followed by onCompleted. Other statuses end in onError
 * with a CustomHttpError. A DNS failure or an unverified TLS peer is rethrown as a plain
 * exception, the second only after the maintenance screen is opened.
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
import retrofit2.Call
import rx.Observable
import rx.Subscriber

class PlayDuetOnSubscribe<T>(
        private val call: Call<T>,
        private val name: String) : Observable.OnSubscribe<T> {

    override fun call(subscriber: Subscriber<in T>) {
        try {
            // execute() blocks, so the request runs on the subscribing thread. IO failures other
            // than the two caught below propagate out of this method as thrown.
            val response = call.execute()
            if (response.isSuccessful) {
                logd("BackendManager", "$name-end: success")
                subscriber.onNext(response.body())
            } else if (response.code() == 422) {
                logd("BackendManager", "$name-end: success 422")
                val recording =
                        try {
                            // A missing or undecodable body falls into the catch and yields null,
                            // and that null is still emitted as the item.
                            BackendManager.gson.fromJson(response.errorBody()?.charStream(), RecordingResponse::class.java)
                        } catch (e: Exception) {
                            null
                        }
                subscriber.onNext(recording as T?)
            } else {

                val responseBodyAsString =
                        try {
                            // The body stream is read once into a string so both decodings below
                            // can share the same text.
                            response.errorBody()?.charStream()?.readText()
                        } catch (e: Exception) {
                            e.printStackTrace()
                            null
                        }

                val apiResponse =
                        responseBodyAsString?.let {
                            try {
                                BackendManager.gson.fromJson(it, SimpleMessageResponse::class.java)
                            } catch (e: Exception) {
                                null
                            }
                        }

                val reason = ErrorReason.parse(apiResponse?.reason)

                val errorRecording =
                        responseBodyAsString?.let {
                            try {
                                BackendManager.gson.fromJson(it, RecordingResponse::class.java)
                            } catch (e: Exception) {
                                null
                            }
                        }

                logd("BackendManager", "$name-end: error")
                // Example: a 500 whose JSON carries message "x" yields CustomHttpError("x", 500,
                // parsed reason, that same JSON as a RecordingResponse). An empty body falls back
                // to the HTTP status text.
                subscriber.onError(CustomHttpError(apiResponse?.message ?: response.message(), response.code(), reason, errorRecording))
                // Returning here skips onCompleted, which must not follow onError.
                return
            }
            subscriber.onCompleted()

        } catch (e: UnknownHostException) {
            logd("getErrorMessage", "exception ${e.localizedMessage}")
            throw Exception(App.context.getString(R.string.network_connection_error))
        } catch (e: SSLPeerUnverifiedException) {
            logd("getErrorMessage", "exception ${e.localizedMessage}")
            BackendManager.launchMaintenanceScreen()
            throw Exception()
        }
    }

}
