/*
 * Executes a Retrofit call when subscribed and reports its result to the subscriber. A successful
 * body, cast to T, is emitted and then completed. A 422 is not an error here: its body is decoded
 * as a MessageResponse and emitted. Every other status ends the stream with a CustomHttpError,
 * using the message and reason from a SimpleMessageResponse decode and a MessageResponse decode as
 * the detail. Host lookup failures and certificate failures are rethrown.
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

internal class RemoveNotifyWhenUserSingObservable<T>(private val apiCall: Call<*>,
                                                     private val callName: String) : Observable.OnSubscribe<T> {

    override fun call(subscriber: Subscriber<in T>) {
        try {
            // This is a synchronous request on the subscribing thread.
            val call = apiCall.execute()
            if (call.isSuccessful) {
                logd("BackendManager", "$callName-end: success")
                // T must match the call's real body type, because the cast is not checked.
                subscriber.onNext(call.body() as T)
            } else {
                if (call.code() == 422) {
                    logd("BackendManager", "$callName-end: success 422")

                    val errorBody = call.errorBody()
                    var response: MessageResponse? = null
                    if (errorBody != null) {
                        try {
                            // If the JSON does not fit MessageResponse, the failure is ignored and
                            // null is emitted.
                            response = BackendManager.gson.fromJson(errorBody.charStream(), MessageResponse::class.java)
                        } catch (ignore: Exception) {

                        }
                    }

                    subscriber.onNext(response as T)
                } else {
                    var errorString: String? = null
                    try {
                        // The text is read once because the body stream cannot be reread, and it
                        // is decoded twice below.
                        errorString = call.errorBody()?.charStream()?.readText()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    var response: SimpleMessageResponse? = null
                    if (errorString != null) {
                        try {
                            response = BackendManager.gson.fromJson(errorString, SimpleMessageResponse::class.java)
                        } catch (ignore: Exception) {

                        }
                    }

                    // The reason is derived only from the SimpleMessageResponse decode.
                    val reason = ErrorReason.parse(response?.reason)

                    var detail: MessageResponse? = null
                    if (errorString != null) {
                        try {
                            detail = BackendManager.gson.fromJson(errorString, MessageResponse::class.java)
                        } catch (ignore: Exception) {

                        }
                    }

                    logd("BackendManager", "$callName-end: error")
                    // The body message is preferred, and the HTTP status message is used when it
                    // is missing.
                    subscriber.onError(CustomHttpError(response?.message ?: call.message(),
                            call.code(), reason, detail))
                    // Returning here prevents onCompleted after onError.
                    return
                }
            }
            subscriber.onCompleted()
        } catch (ex: UnknownHostException) {
            logd("getErrorMessage", "exception " + ex.localizedMessage)
            throw Exception(App.context.getString(R.string.network_connection_error))
        } catch (ex: SSLPeerUnverifiedException) {
            logd("getErrorMessage", "exception " + ex.localizedMessage)
            BackendManager.launchMaintenanceScreen()
            // The maintenance screen is shown before an Exception with no message is thrown out of
            // call.
            throw Exception()
        }
    }

}
