/*
 * Turns a Retrofit call into an RxJava 1 OnSubscribe that performs the request synchronously and
 * maps the response onto onNext, onCompleted and onError. A 2xx emits the body. A 422 emits the
 * error body decoded as MessageResponse. Both then complete. Other statuses raise onError with a
 * CustomHttpError whose message, reason and MessageResponse all come from one buffered error body.
 * An unknown host or an unverified TLS peer ends in a thrown Exception instead.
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

class ReadAllNotificationsOnSubscribe<T>(
        private val call: Call<T>,
        private val name: String) : Observable.OnSubscribe<T> {

    override fun call(subscriber: Subscriber<in T>) {
        try {
            // execute() blocks, and IO errors other than the two caught below escape from this
            // method unchanged.
            val response = call.execute()
            if (response.isSuccessful) {
                logd("BackendManager", "$name-end: success")
                subscriber.onNext(response.body())
            } else if (response.code() == 422) {
                logd("BackendManager", "$name-end: success 422")
                val recording =
                        try {
                            BackendManager.gson.fromJson(response.errorBody()?.charStream(), MessageResponse::class.java)
                        } catch (e: Exception) {
                            null
                        }
                // A 422 is emitted as a normal item. The value is null when the body was absent or
                // failed to decode.
                subscriber.onNext(recording as T?)
            } else {

                val responseBodyAsString =
                        try {
                            // The error stream is read just once here, so both decodings below
                            // work from this string.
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
                // Example: a 500 with a non-JSON body leaves both decodings null, giving
                // CustomHttpError(status text, 500, parse(null), null).
                subscriber.onError(CustomHttpError(apiResponse?.message ?: response.message(), response.code(), reason, errorMessage))
                // Returning skips onCompleted, which must not follow onError.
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
