/*
 * Executes a Retrofit Call when subscribed and forwards the result to an RxJava 1 Subscriber. The
 * success path and the 422 path share the same ending: one onNext, then onCompleted. Every other
 * status produces exactly one onError carrying a CustomHttpError. Since a Retrofit Call runs only
 * once, each instance suits a single subscription.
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
import kotlin.io.readText
import retrofit2.Call
import rx.Observable
import rx.Subscriber

class UnfavoriteSongOnSubscribe<T>(private val call: Call<*>, private val name: String) : Observable.OnSubscribe<T> {

    override fun call(subscriber: Subscriber<in T>) {
        try {
            // Synchronous. Unhandled exceptions other than the two caught below escape call()
            // directly.
            val response = call.execute()
            if (response.isSuccessful) {
                logd("BackendManager", "$name-end: success")
                subscriber.onNext(response.body() as T)
            } else if (response.code() == 422) {
                logd("BackendManager", "$name-end: success 422")
                var messageResponse: MessageResponse? = null
                response.errorBody()?.let {
                    try {
                        messageResponse = BackendManager.gson.fromJson(it.charStream(), MessageResponse::class.java)
                    } catch (ex: Exception) {

                    }
                }
                // The 422 outcome reaches the subscriber as data, possibly null if the body could
                // not be parsed. It never reaches the subscriber as an error.
                subscriber.onNext(messageResponse as T?)
            } else {

                val errorBodyString = try {
                    // Read once into a string, because the body stream cannot be reread for the
                    // two Gson parses below. Any read failure yields null.
                    response.errorBody()?.charStream()?.readText()
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }

                var simpleMessageResponse: SimpleMessageResponse? = null
                // A parse failure leaves simpleMessageResponse null, so the error falls back to
                // the status text and a reason parsed from null.
                errorBodyString?.let { simpleMessageResponse = try { BackendManager.gson.fromJson(it, SimpleMessageResponse::class.java) } catch (ex: Exception) { null } }

                val reasonCode: ErrorReason? = ErrorReason.parse(simpleMessageResponse?.reason)

                var messageResponse: MessageResponse? = null
                errorBodyString?.let {
                    try {
                        messageResponse = BackendManager.gson.fromJson(it, MessageResponse::class.java)
                    } catch (ex: Exception) {

                    }
                }

                logd("BackendManager", "$name-end: error")
                // The code is always the real HTTP status. For example, a 503 with an empty body
                // carries 503 and response.message().
                subscriber.onError(CustomHttpError(simpleMessageResponse?.message ?: response.message(), response.code(), reasonCode, messageResponse))
                // Returns early so onCompleted is skipped after onError.
                return
            }
            subscriber.onCompleted()
        }
        catch (e: UnknownHostException) {
            logd("getErrorMessage", "exception " + e.localizedMessage)
            throw Exception(App.context.getString(R.string.network_connection_error))
        }
        catch (e: SSLPeerUnverifiedException) {
            logd("getErrorMessage", "exception " + e.localizedMessage)
            // Triggers the maintenance screen first, then throws a bare Exception out of call().
            BackendManager.launchMaintenanceScreen()
            throw Exception()
        }
    }
}
