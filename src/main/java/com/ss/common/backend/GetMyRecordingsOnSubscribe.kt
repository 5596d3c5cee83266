/*
 * Runs a Retrofit call when an RxJava 1 subscriber arrives and translates the response into
 * events. A successful body is emitted and the stream completes. Status 422 still counts as
 * success: its error body, parsed as ItemsListResponse or null, is emitted as the item. Other
 * statuses produce a CustomHttpError that holds the server message, code, parsed ErrorReason and
 * any list payload. Two network failures, unknown host and unverified SSL peer, are turned into
 * thrown Exceptions.
 */
package com.ss.common.backend

import com.mcxiaoke.koi.log.logd
import com.ss.App
import com.ss.R
import com.ss.common.backend.api.CustomHttpError
import com.ss.common.backend.api.ErrorReason
import com.ss.common.backend.api.ItemsListResponse
import com.ss.common.backend.api.SimpleMessageResponse
import java.net.UnknownHostException
import javax.net.ssl.SSLPeerUnverifiedException
import retrofit2.Call
import rx.Observable
import rx.Subscriber

/**
 * The Call is executed synchronously on the subscribing thread, and name is used only in log
 * output.
 */
internal class GetMyRecordingsOnSubscribe<T>(private val call: Call<*>, private val name: String) : Observable.OnSubscribe<T> {
    override fun call(subscriber: Subscriber<in T>) {
        try {
            // Retrofit permits one execute per Call, so each instance of this class can serve just
            // one subscription; from here on call names the Response.
            val call = call.execute()

            if (call.isSuccessful) {
                logd("BackendManager", "$name-end: success")
                subscriber.onNext(call.body() as T)
            } else {
                // handle 422 error here
                if (call.code() == 422) {
                    logd("BackendManager", "$name-end: success 422")
                    // Gson failures are swallowed into null, so a 422 with a malformed body
                    // reaches onNext as a null item.
                    val response = call.errorBody()?.let {
                        try {
                            BackendManager.gson.fromJson(it.charStream(), ItemsListResponse::class.java)
                        } catch (e: Exception) {
                            null
                        }
                    }
                    subscriber.onNext(response as T)
                } else {
                    // PARSE BODY HERE
                    val str = try {
                        // Buffering the text lets the same body be tried first as
                        // SimpleMessageResponse and then as ItemsListResponse, since the stream
                        // itself can be read only once.
                        call.errorBody()?.charStream()?.readText()
                    } catch (e: Exception) {
                        e.printStackTrace()
                        null
                    }
                    val errorResponse =
                            str?.let {
                                try {
                                    BackendManager.gson.fromJson(it, SimpleMessageResponse::class.java)
                                } catch (e: Exception) {
                                    null
                                }
                            }
                    val errorReason = ErrorReason.Companion.parse(errorResponse?.reason)
                    val response = str?.let {
                        try {
                            BackendManager.gson.fromJson(it, ItemsListResponse::class.java)
                        } catch (e: Exception) {
                            null
                        }
                    }

                    logd("BackendManager", "$name-end: error")
                    // The server-supplied message wins; when the body is missing or does not
                    // parse, call.message(), the HTTP status text, is used instead.
                    subscriber.onError(CustomHttpError(errorResponse?.message
                            ?: call.message(), call.code(), errorReason, response))
                    // Leaving here keeps onCompleted from firing after onError.
                    return
                }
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
