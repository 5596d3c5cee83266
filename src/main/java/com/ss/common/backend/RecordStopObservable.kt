/*
 * Turns a single blocking Retrofit call into RxJava 1 events for one subscriber. A 2xx body is
 * emitted, cast to T, and then completed. A 422 is treated as a result: its error body is read as
 * a MessageResponse and emitted. Other statuses produce onError with a CustomHttpError built from
 * a SimpleMessageResponse decode, for the message and reason, and a MessageResponse decode, for
 * the detail. Host lookup failures and certificate failures are thrown from call.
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

internal class RecordStopObservable<T>(private val apiCall: Call<*>,
                                       private val callName: String) : Observable.OnSubscribe<T> {

    override fun call(subscriber: Subscriber<in T>) {
        try {
            val call = apiCall.execute()
            if (call.isSuccessful) {
                logd("BackendManager", "$callName-end: success")
                // T is unchecked here, because Call<*> leaves the body type open.
                subscriber.onNext(call.body() as T)
            } else {
                if (call.code() == 422) {
                    logd("BackendManager", "$callName-end: success 422")

                    val errorBody = call.errorBody()
                    var detail: MessageResponse? = null
                    if (errorBody != null) {
                        try {
                            // A decode failure is swallowed, which leaves detail null for onNext.
                            detail = BackendManager.gson.fromJson(errorBody.charStream(), MessageResponse::class.java)
                        } catch (ignore: Exception) {

                        }
                    }

                    subscriber.onNext(detail as T)
                } else {
                    var errorString: String? = null
                    try {
                        // The error stream can be consumed once, so its text is kept for the two
                        // decodes that follow.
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

                    var detail: MessageResponse? = null
                    if (errorString != null) {
                        try {
                            // The detail uses the same text as the SimpleMessageResponse decode,
                            // but the richer MessageResponse type.
                            detail = BackendManager.gson.fromJson(errorString, MessageResponse::class.java)
                        } catch (ignore: Exception) {

                        }
                    }

                    logd("BackendManager", "$callName-end: error")
                    // For example, a 404 whose body carries no message uses call.message() with
                    // code 404.
                    subscriber.onError(CustomHttpError(response?.message ?: call.message(),
                            call.code(), reason, detail))
                    // Returning here skips onCompleted, because the stream has already terminated.
                    return
                }
            }
            subscriber.onCompleted()
        } catch (ex: UnknownHostException) {
            logd("getErrorMessage", "exception " + ex.localizedMessage)
            // The message comes from the app's string resources through App.context.
            throw Exception(App.context.getString(R.string.network_connection_error))
        } catch (ex: SSLPeerUnverifiedException) {
            logd("getErrorMessage", "exception " + ex.localizedMessage)
            BackendManager.launchMaintenanceScreen()
            throw Exception()
        }
    }

}
