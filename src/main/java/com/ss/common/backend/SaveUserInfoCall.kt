/*
 * Wraps a Retrofit call for saving user info as an RxJava 1 OnSubscribe. The request runs
 * synchronously on subscription. A successful body or a parsed 422 MessageResponse is emitted and
 * then completed. Other HTTP statuses become a CustomHttpError that carries the server message, a
 * parsed reason and the full error response. Host lookup failures become a localized network
 * error, and SSL peer failures open the maintenance screen before rethrowing.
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

class SaveUserInfoCall<T>(private val apiCall: Call<*>, private val name: String) : Observable.OnSubscribe<T> {

    /**
     * The work runs on the thread that subscribes, and execute blocks until the server answers.
     * Because a Retrofit Call executes only once, a second subscription to the same instance
     * fails.
     */
    override fun call(subscriber: Subscriber<in T>) {
        try {
            val response = apiCall.execute()

            if (response.isSuccessful) {
                logd("BackendManager", "$name-end: success")
                subscriber.onNext(response.body() as T)
            } else if (response.code() == 422) {
                logd("BackendManager", "$name-end: success 422")

                // HTTP 422 counts as a normal result. The subscriber receives the parsed
                // MessageResponse, or null when there is no body or it cannot be parsed, followed
                // by onCompleted.
                val unprocessableResponse = if (response.errorBody() != null) try {
                    BackendManager.gson.fromJson(response.errorBody()!!.charStream(), MessageResponse::class.java)
                } catch (e: Exception) {
                    null
                } else
                    null

                subscriber.onNext(unprocessableResponse as T)
            } else {
                // The text is kept as a string because the error stream cannot be read twice, and
                // it feeds both parses that follow.
                val errorBodyString: String? = try {
                    response.errorBody()?.charStream()?.readText()
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
                // A failed parse yields null instead of throwing, so a malformed body still
                // produces a CustomHttpError.
                val simpleErrorResponse = if (errorBodyString != null) {
                    try {
                        BackendManager.gson.fromJson<SimpleMessageResponse>(errorBodyString, SimpleMessageResponse::class.java)
                    } catch (e: Exception) {
                        null
                    }
                } else null

                val reason = ErrorReason.parse(simpleErrorResponse?.reason)
                val errorResponse: MessageResponse? = if (errorBodyString != null) {
                     try {
                         BackendManager.gson.fromJson<MessageResponse>(errorBodyString, MessageResponse::class.java)
                     } catch (e: Exception) {
                         null
                     }
                } else null

                logd("BackendManager", "$name-end: error")
                // If the body has no usable message, the error falls back to the HTTP status
                // message from response.message(). The status code is passed along as well, for
                // example 401.
                subscriber.onError(CustomHttpError(simpleErrorResponse?.message ?: response.message(), response.code(), reason, errorResponse))
                // This return prevents onCompleted from being called after onError.
                return
            }

            subscriber.onCompleted()
        } catch (e: UnknownHostException) {
            logd("getErrorMessage", "exception ${e.localizedMessage}")

            val errorMessage = App.context.getString(R.string.network_connection_error)
            // The underlying exception is replaced by one whose message is the localized network
            // connection error string.
            throw Exception(errorMessage)
        } catch (e: SSLPeerUnverifiedException) {
            logd("getErrorMessage", "exception ${e.localizedMessage}")

            // An SSL peer verification failure opens the maintenance screen and then throws an
            // Exception with no message.
            BackendManager.launchMaintenanceScreen()
            throw Exception()
        }
    }
}
