/*
 * Executes a Retrofit call synchronously each time it is subscribed and reports the result through
 * an RxJava 1 subscriber. Success and status 422 both count as results. Success emits the parsed
 * body, and 422 emits a RecordingResponse decoded from the error body, each followed by
 * onCompleted. Every other status is reported with onError and a CustomHttpError. An unknown host
 * or an unverified TLS peer instead escapes as a thrown Exception.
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

class PlayRecordingOnSubscribe<T>(
        private val call: Call<T>,
        private val name: String) : Observable.OnSubscribe<T> {

    override fun call(subscriber: Subscriber<in T>) {
        try {
            // This is a blocking call, and it runs on whatever thread subscribes.
            val response = call.execute()
            if (response.isSuccessful) {
                logd("BackendManager", "$name-end: success")
                subscriber.onNext(response.body())
            } else if (response.code() == 422) {
                logd("BackendManager", "$name-end: success 422")
                val recording =
                        try {
                            BackendManager.gson.fromJson(response.errorBody()?.charStream(), RecordingResponse::class.java)
                        } catch (e: Exception) {
                            null
                        }
                // If decoding failed, recording is null, and null is emitted rather than treated
                // as an error.
                subscriber.onNext(recording as T?)
            } else {

                val responseBodyAsString =
                        try {
                            // The body is read to a string first because the error body stream can
                            // be consumed only once, yet it is decoded twice below.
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
                // When the body gave no message, the HTTP status text from response.message() is
                // used instead. The early return keeps onCompleted from following onError.
                subscriber.onError(CustomHttpError(apiResponse?.message ?: response.message(), response.code(), reason, errorRecording))
                return
            }
            subscriber.onCompleted()
        } catch (e: UnknownHostException) {
            logd("getErrorMessage", "exception ${e.localizedMessage}")
            throw Exception(App.context.getString(R.string.network_connection_error))
        } catch (e: SSLPeerUnverifiedException) {
            logd("getErrorMessage", "exception ${e.localizedMessage}")
            // The maintenance screen is opened first, and the exception that follows carries no
            // message.
            BackendManager.launchMaintenanceScreen()
            throw Exception()
        }
    }

}
