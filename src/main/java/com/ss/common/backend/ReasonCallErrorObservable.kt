/*
 * Runs a Retrofit call synchronously when subscribed and turns the outcome into RxJava 1 signals.
 * A successful body is emitted and followed by onCompleted. A 422 response is also emitted as a
 * value: its error body is parsed by BackendManager.gson into a generic object. Any other status
 * ends the stream with a CustomHttpError that carries the message, the status code, the parsed
 * reason and the parsed body. Host lookup failures and certificate failures are thrown out of call
 * instead.
 */
package com.ss.common.backend

import com.mcxiaoke.koi.log.logd
import com.ss.App
import com.ss.R
import com.ss.common.backend.api.CustomHttpError
import com.ss.common.backend.api.ErrorReason
import com.ss.common.backend.api.SimpleMessageResponse
import java.net.UnknownHostException
import javax.net.ssl.SSLPeerUnverifiedException
import retrofit2.Call
import rx.Observable
import rx.Subscriber

internal class ReasonCallErrorObservable<T>(private val apiCall: Call<T>,
                                            private val callName: String) : Observable.OnSubscribe<T> {

    override fun call(subscriber: Subscriber<in T>) {
        try {
            // execute() blocks, so the network request runs on whichever thread subscribes.
            val call = apiCall.execute()
            if (call.isSuccessful) {
                logd("BackendManager", "$callName-end: success")
                subscriber.onNext(call.body())
            } else {
                // A 422 reaches subscribers through onNext and then onCompleted, not through
                // onError.
                if (call.code() == 422) {
                    logd("BackendManager", "$callName-end: success 422")

                    val errorBody = call.errorBody()
                    var detail: Any? = null
                    if (errorBody != null) {
                        try {
                            // Parsing into Any gives Gson's generic maps, lists or primitives. A
                            // parse failure leaves detail null, and that null is still emitted.
                            detail = BackendManager.gson.fromJson(errorBody.charStream(), Any::class.java)
                        } catch (e: Exception) {

                        }
                    }

                    subscriber.onNext(detail as T)
                } else {
                    var errorString: String? = null
                    try {
                        // The body is read into a string once because the stream cannot be read
                        // twice, and the text is parsed twice below.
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

                    val reason = ErrorReason.parse(response?.reason)

                    var detail: Any? = null
                    if (errorString != null) {
                        try {
                            detail = BackendManager.gson.fromJson(errorString, Any::class.java)
                        } catch (ignore: Exception) {

                        }
                    }

                    logd("BackendManager", "$callName-end: error")
                    // For example, a 500 with an empty body produces the HTTP status message, code
                    // 500 and a null detail.
                    subscriber.onError(CustomHttpError(response?.message ?: call.message(),
                            call.code(), reason, detail))
                    // Returning here skips onCompleted, because onError has already ended the
                    // stream.
                    return
                }
            }
            subscriber.onCompleted()
        } catch (ex: UnknownHostException) {
            logd("getErrorMessage", "exception " + ex.localizedMessage)
            // The lookup failure becomes a plain Exception that carries the localized
            // network-error text.
            throw Exception(App.context.getString(R.string.network_connection_error))
        } catch (ex: SSLPeerUnverifiedException) {
            logd("getErrorMessage", "exception " + ex.localizedMessage)
            // The maintenance screen is launched before an Exception with no message is thrown.
            BackendManager.launchMaintenanceScreen()
            throw Exception()
        }
    }
}
