/*
 * Wraps one Retrofit call as an RxJava 1 OnSubscribe that executes it synchronously on
 * subscription and reports the outcome to the subscriber. Success statuses emit the response body,
 * while status 422 emits the error body as a MessageResponse; both then complete. Other statuses
 * call onError with a CustomHttpError built from the status code, a parsed reason and the parsed
 * bodies. An UnknownHostException or SSLPeerUnverifiedException is caught and replaced by a new
 * exception thrown out of call, the second after launching the maintenance screen.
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

class LoveRecordingOnSubscribe<T>(private val call: Call<*>, private val name: String)
    : Observable.OnSubscribe<T> {

    override fun call(subscriber: Subscriber<in T>) {
        try {
            val response = call.execute()
            if (response.isSuccessful) {
                logd("BackendManager", "$name-end: success")
                subscriber.onNext(response.body() as T)
            } else if (response.code() == 422) {
                // a 422 body is delivered as a regular value, not as an error
                logd("BackendManager", "$name-end: success 422")
                val errorMessage: MessageResponse? = response.errorBody()?.let {
                    try {
                        BackendManager.gson.fromJson(it.charStream(), MessageResponse::class.java)
                    } catch (e: Exception) {
                        null
                    }

                }
                subscriber.onNext(errorMessage as T)
            } else {
                val errorString = try { response.errorBody()?.charStream()?.readText() } catch (e: Exception) { e.printStackTrace(); null }
                var simpleMessage = errorString?.let { try { BackendManager.gson.fromJson(it, SimpleMessageResponse::class.java) } catch (e: Exception) { null } }
                // ErrorReason.parse receives null when the body was missing, was not a
                // SimpleMessageResponse, or had no reason.
                val reason = ErrorReason.parse(simpleMessage?.reason)

                var errorMessage: MessageResponse? = errorString?.let { try { BackendManager.gson.fromJson(it, MessageResponse::class.java) } catch (e: Exception) { null } }
                logd("BackendManager", "$name-end: error")
                // Example: a 500 whose body has no message field reports response.message(), the
                // HTTP reason text, together with code 500.
                subscriber.onError(CustomHttpError(simpleMessage?.message ?: response.message(),
                        response.code(), reason, errorMessage))
                return
            }
            subscriber.onCompleted()
        } catch (e: UnknownHostException) {
            logd("getErrorMessage", "exception " + e.localizedMessage)

            throw Exception(App.context.getString(R.string.network_connection_error))

        } catch (e: SSLPeerUnverifiedException) {
            logd("getErrorMessage", "exception " + e.localizedMessage)
            BackendManager.launchMaintenanceScreen()
            throw Exception()
        }

    }
}
