/*
 * Turns one Retrofit call into an RxJava 1 source: call runs the request synchronously on the
 * subscribing thread and maps the HTTP outcome onto the subscriber. A 2xx body and a 422 error
 * body parsed as CommentUploadResponse are both emitted through onNext and then completed, while
 * any other status ends in onError with a CustomHttpError built from the error body. Host-lookup
 * and peer-verification failures are thrown out of call instead of being passed to onError.
 */
package com.ss.common.backend

import com.mcxiaoke.koi.log.logd
import com.ss.App
import com.ss.R
import com.ss.common.backend.api.CommentUploadResponse
import com.ss.common.backend.api.CustomHttpError
import com.ss.common.backend.api.ErrorReason
import com.ss.common.backend.api.SimpleMessageResponse
import java.net.UnknownHostException
import javax.net.ssl.SSLPeerUnverifiedException
import kotlin.io.readText
import retrofit2.Call
import rx.Observable
import rx.Subscriber

class CommentBaseCall<T>(
        private val apiCall: Call<*>,
        private val name: String) : Observable.OnSubscribe<T> {

    override fun call(subscriber: Subscriber<in T>) {
        try {
            val response = apiCall.execute()
            if (response.isSuccessful) {
                logd("BackendManager", "$name-end: success")
                subscriber.onNext(response.body() as T)
            } else {
                if (response.code() == 422) {
                    logd("BackendManager", "$name-end: success 422")
                    // A 422 counts as a result, not an error: body422 is null when the error body
                    // is missing or does not parse, and that null is still emitted.
                    val body422 = try {
                        BackendManager.gson.fromJson(response.errorBody()?.charStream(), CommentUploadResponse::class.java)
                    } catch (e: Exception) {
                        null
                    }

                    subscriber.onNext(body422 as T)
                } else {
                    var errorText: String? = try {
                        // Read into a string once because the body stream can only be consumed
                        // once, so both parses below can reuse the text.
                        response.errorBody()?.charStream()?.readText()
                    } catch (e: Exception) {
                        e.printStackTrace()
                        null
                    }
                    val simpleMessage = try {
                        errorText?.let { BackendManager.gson.fromJson(it, SimpleMessageResponse::class.java) }
                    } catch (e: Exception) {
                        null
                    }

                    val reason = ErrorReason.parse(simpleMessage?.reason)

                    val commentResponse = try {
                        errorText?.let { BackendManager.gson.fromJson(it, CommentUploadResponse::class.java) }
                    } catch (e: Exception) {
                        null
                    }

                    logd("BackendManager", "$name-end: error")

                    // Example: a 404 without an error body yields message response.message(), code
                    // 404, ErrorReason.parse(null) and no payload.
                    subscriber.onError(CustomHttpError(simpleMessage?.message
                            ?: response.message(), response.code(), reason, commentResponse))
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
