/*
 * Runs a Retrofit call synchronously when subscribed and translates its HTTP result into RxJava 1
 * signals, with ReactionsResponse as the payload type for 422 and error cases. A 2xx emits the
 * body, and a 422 emits its error body decoded as ReactionsResponse, each followed by onCompleted.
 * Any other status produces onError with a CustomHttpError that carries the message, code, parsed
 * reason and decoded reactions. DNS and TLS-peer failures are rethrown rather than signalled.
 */
package com.ss.common.backend

import com.mcxiaoke.koi.log.logd
import com.ss.App
import com.ss.R
import com.ss.common.backend.api.CustomHttpError
import com.ss.common.backend.api.ErrorReason
import com.ss.common.backend.api.ReactionsResponse
import com.ss.common.backend.api.SimpleMessageResponse
import java.net.UnknownHostException
import javax.net.ssl.SSLPeerUnverifiedException
import retrofit2.Call
import rx.Observable
import rx.Subscriber

class ReactRecordingOnSubscribe<T>(
        private val call: Call<T>,
        private val name: String) : Observable.OnSubscribe<T> {

    override fun call(subscriber: Subscriber<in T>) {
        try {
            // The request blocks the subscribing thread until the server answers.
            val response = call.execute()
            if (response.isSuccessful) {
                logd("BackendManager", "$name-end: success")
                subscriber.onNext(response.body())
            } else if (response.code() == 422) {
                logd("BackendManager", "$name-end: success 422")
                val recording =
                        try {
                            // A null or unreadable error body makes the catch return null, and
                            // that null is passed on as the item.
                            BackendManager.gson.fromJson(response.errorBody()?.charStream(), ReactionsResponse::class.java)
                        } catch (e: Exception) {
                            null
                        }
                subscriber.onNext(recording as T?)
            } else {

                val responseBodyAsString =
                        try {
                            // Buffering the text lets it be decoded once as SimpleMessageResponse
                            // and once as ReactionsResponse, since the stream itself can only be
                            // read once.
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

                val errorReactions =
                        responseBodyAsString?.let {
                            try {
                                BackendManager.gson.fromJson(it, ReactionsResponse::class.java)
                            } catch (e: Exception) {
                                null
                            }
                        }

                logd("BackendManager", "$name-end: error")
                // Example: a 403 whose body has no message field gives CustomHttpError(status
                // text, 403, parsed reason, reactions decoded from the same JSON, or null if that
                // fails).
                subscriber.onError(CustomHttpError(apiResponse?.message ?: response.message(), response.code(), reason, errorReactions))
                return
            }
            subscriber.onCompleted()
        } catch (e: UnknownHostException) {
            logd("getErrorMessage", "exception ${e.localizedMessage}")
            // The message comes from app string resources, so it is localized.
            throw Exception(App.context.getString(R.string.network_connection_error))
        } catch (e: SSLPeerUnverifiedException) {
            logd("getErrorMessage", "exception ${e.localizedMessage}")
            BackendManager.launchMaintenanceScreen()
            throw Exception()
        }
    }

}
