/*
 * On subscription, sends a Retrofit call and maps its response onto the subscriber. A successful
 * body is cast to T and emitted. A 422 error body is decoded by Gson as a String and emitted. Any
 * other failing status produces a CustomHttpError whose detail is that same String decode. Host
 * lookup failures and certificate failures escape as thrown exceptions, and a certificate failure
 * first launches the maintenance screen.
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

internal class RecordStartObservable<T>(private val apiCall: Call<*>,
                                        private val callName: String) : Observable.OnSubscribe<T> {

    override fun call(subscriber: Subscriber<in T>) {
        try {
            val call = apiCall.execute()
            if (call.isSuccessful) {
                logd("BackendManager", "$callName-end: success")
                // The body is cast to T unchecked, because apiCall carries no body type.
                subscriber.onNext(call.body() as T)
            } else {
                if (call.code() == 422) {
                    logd("BackendManager", "$callName-end: success 422")

                    val errorBody = call.errorBody()
                    var detail: String? = null
                    if (errorBody != null) {
                        try {
                            // Decoding as String works only for a JSON string or primitive. An
                            // object or array body fails, and null is emitted instead.
                            detail = BackendManager.gson.fromJson(errorBody.charStream(), String::class.java)
                        } catch (ignore: Exception) {

                        }
                    }
                    subscriber.onNext(detail as T)
                } else {
                    var errorString: String? = null
                    try {
                        // Reading the stream fully into a string lets it be decoded twice below.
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

                    // The reason is taken from the SimpleMessageResponse decode.
                    val reason = ErrorReason.parse(response?.reason)

                    var detail: String? = null
                    if (errorString != null) {
                        try {
                            // For example, an error body of "busy" in quotes yields detail busy,
                            // but an object body leaves detail null.
                            detail = BackendManager.gson.fromJson(errorString, String::class.java)
                        } catch (ignore: Exception) {

                        }
                    }

                    logd("BackendManager", "$callName-end: error")
                    // When the body gives no message, Retrofit's HTTP status message is used.
                    subscriber.onError(CustomHttpError(response?.message ?: call.message(),
                            call.code(), reason, detail))
                    // Returning here keeps onCompleted from following onError.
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
            // The maintenance screen opens first, then an Exception with no message is thrown.
            throw Exception()
        }
    }
}
