/*
 * Executes a Retrofit call of any body type on subscription and casts the result to T. A
 * successful body is emitted and then completed. A 422 error body is decoded as a SongResponse and
 * emitted as a normal value. Other statuses end in a CustomHttpError, whose detail is also decoded
 * as a SongResponse. Host lookup failures throw an exception with the network-error string.
 * Certificate failures open the maintenance screen and then throw.
 */
package com.ss.common.backend

import com.mcxiaoke.koi.log.logd
import com.ss.App
import com.ss.R
import com.ss.common.backend.api.CustomHttpError
import com.ss.common.backend.api.ErrorReason
import com.ss.common.backend.api.SimpleMessageResponse
import com.ss.common.backend.api.SongResponse
import java.net.UnknownHostException
import javax.net.ssl.SSLPeerUnverifiedException
import retrofit2.Call
import rx.Observable
import rx.Subscriber

internal class RecordInitObservable<T>(private val apiCall: Call<*>,
                                       private val callName: String) : Observable.OnSubscribe<T> {

    override fun call(subscriber: Subscriber<in T>) {
        try {
            val call = apiCall.execute()
            if (call.isSuccessful) {
                logd("BackendManager", "$callName-end: success")
                // Because apiCall is Call<*>, the body is cast to T without a check, so the
                // caller's T must match the call's body type.
                subscriber.onNext(call.body() as T)
            } else {
                if (call.code() == 422) {
                    logd("BackendManager", "$callName-end: success 422")

                    val errorBody = call.errorBody()
                    var response: SongResponse? = null
                    if (errorBody != null) {
                        try {
                            // If the 422 body is not valid SongResponse JSON, response stays null
                            // and null is emitted.
                            response = BackendManager.gson.fromJson(errorBody.charStream(), SongResponse::class.java)
                        } catch (ignore: Exception) {

                        }
                    }
                    subscriber.onNext(response as T)
                } else {
                    var errorString: String? = null
                    try {
                        // The body is captured as text so that it can be decoded both as a
                        // SimpleMessageResponse and as a SongResponse.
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

                    // The reason comes from the message-shaped decode, so it is null input
                    // whenever the body was absent or failed to parse.
                    val reason = ErrorReason.parse(response?.reason)

                    var detail: Any? = null
                    if (errorString != null) {
                        try {
                            // The same error text is decoded a second time into SongResponse and
                            // becomes the detail field of CustomHttpError.
                            detail = BackendManager.gson.fromJson(errorString, SongResponse::class.java)
                        } catch (ignore: Exception) {

                        }
                    }

                    logd("BackendManager", "$callName-end: error")
                    subscriber.onError(CustomHttpError(response?.message ?: call.message(),
                            call.code(), reason, detail))
                    // Returning here keeps onCompleted from following onError.
                    return
                }
            }
            subscriber.onCompleted()
        } catch (ex: UnknownHostException) {
            logd("getErrorMessage", "exception " + ex.localizedMessage)
            // This is thrown out of call rather than passed to the subscriber.
            throw Exception(App.context.getString(R.string.network_connection_error))
        } catch (ex: SSLPeerUnverifiedException) {
            logd("getErrorMessage", "exception " + ex.localizedMessage)
            BackendManager.launchMaintenanceScreen()
            throw Exception()
        }
    }

}
