/*
 * Runs a Retrofit call synchronously on subscription and reports its HTTP outcome to an RxJava 1
 * subscriber, with MessageResponse as the payload for 422 and error responses. A success emits the
 * body, and a 422 emits the decoded error body, each followed by onCompleted. Any other status
 * ends in onError with a CustomHttpError. Network lookup failures and unverified TLS peers are
 * rethrown as plain exceptions, the latter after opening the maintenance screen.
 */
package com.ss.common.backend

import com.mcxiaoke.koi.log.logd
import com.ss.App
import com.ss.R
import com.ss.common.backend.api.CustomHttpError
import com.ss.common.backend.api.ErrorReason
import com.ss.common.backend.api.MessageResponse
import com.ss.common.backend.api.SimpleMessageResponse
import java.net.UnknownHostException
import javax.net.ssl.SSLPeerUnverifiedException
import retrofit2.Call
import rx.Observable
import rx.Subscriber

class ReadUserNotificationsOnSubscribe<T>(
        private val call: Call<T>,
        private val name: String) : Observable.OnSubscribe<T> {

    override fun call(subscriber: Subscriber<in T>) {
        try {
            // This call blocks the thread that subscribes.
            val response = call.execute()
            if (response.isSuccessful) {
                logd("BackendManager", "$name-end: success")
                subscriber.onNext(response.body())
            } else if (response.code() == 422) {
                logd("BackendManager", "$name-end: success 422")
                val recording =
                        try {
                            // Decoding failure, including an absent body, is swallowed and yields
                            // null, which is emitted all the same.
                            BackendManager.gson.fromJson(response.errorBody()?.charStream(), MessageResponse::class.java)
                        } catch (e: Exception) {
                            null
                        }
                subscriber.onNext(recording as T?)
            } else {

                val responseBodyAsString =
                        try {
                            // The stream is read into a string once because it is decoded twice
                            // below, once for the message and reason and once as a
                            // MessageResponse.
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

                val errorMessage =
                        responseBodyAsString?.let {
                            try {
                                BackendManager.gson.fromJson(it, MessageResponse::class.java)
                            } catch (e: Exception) {
                                null
                            }
                        }

                logd("BackendManager", "$name-end: error")
                // With no message in the body, response.message() supplies the HTTP status text.
                // For example, a 404 with an empty body gives CustomHttpError(status text, 404,
                // parse(null), null).
                subscriber.onError(CustomHttpError(apiResponse?.message ?: response.message(), response.code(), reason, errorMessage))
                // The early return keeps onCompleted from following onError.
                return
            }
            subscriber.onCompleted()

        } catch (e: UnknownHostException) {
            logd("getErrorMessage", "exception ${e.localizedMessage}")
            throw Exception(App.context.getString(R.string.network_connection_error))
        } catch (e: SSLPeerUnverifiedException) {
            logd("getErrorMessage", "exception ${e.localizedMessage}")
            BackendManager.launchMaintenanceScreen()
            // The exception thrown after opening the maintenance screen has no message.
            throw Exception()
        }
    }

}
