/*
 * Runs a Retrofit call on subscription and reports its outcome to an RxJava subscriber. On success
 * the body is emitted, and on 422 the error body is parsed as ItemsListResponse and emitted. Both
 * of these paths finish with onCompleted. Every other status is turned into a CustomHttpError
 * through onError. An unknown host or an unverified TLS peer is rethrown as a plain Exception
 * rather than delivered to the subscriber.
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
import kotlin.io.readText
import retrofit2.Call
import rx.Observable
import rx.Subscriber

internal class RecordingsByTagOnSubscribe<T>(private val apiCall: Call<*>, private val requestName: String) : Observable.OnSubscribe<T> {

    override fun call(subscriber: Subscriber<in T>) {
        try {
            // execute blocks the caller until the server answers, so this subscribe has to happen
            // off the main thread.
            val response = apiCall.execute()
            if (response.isSuccessful) {
                logd("BackendManager", "$requestName-end: success")
                subscriber.onNext(response.body() as T)
            } else if (response.code() == 422) {
                logd("BackendManager", "$requestName-end: success 422")
                val errorResponse = try {
                    response.errorBody()?.charStream()?.let {
                        BackendManager.gson.fromJson(it, ItemsListResponse::class.java)
                    }
                } catch (e: Exception) {
                    null
                }
                subscriber.onNext(errorResponse as T)
            } else {
                // The body stream is single-use, so it is read into text here. That text feeds
                // both parses that follow.
                val stringResponseError = try {
                    response.errorBody()?.charStream()?.readText()
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
                val simpleMessageResponse = try {
                    stringResponseError?.let {
                        BackendManager.gson.fromJson(stringResponseError, SimpleMessageResponse::class.java)
                    }
                } catch (e: Exception) {
                    null
                }
                // The reason is derived from SimpleMessageResponse alone. The ItemsListResponse
                // parse below is attached separately to the error.
                val reason = ErrorReason.parse(simpleMessageResponse?.reason)
                val errorType = try {
                    stringResponseError?.let{
                        BackendManager.gson.fromJson(stringResponseError, ItemsListResponse::class.java)
                    }
                } catch (e: Exception) {
                    null
                }

                logd("BackendManager", "$requestName-end: error")
                // The server message wins when it is present. Otherwise the HTTP reason phrase is
                // used; for example, a 404 with an empty body gives "Not Found".
                val errorMessage = simpleMessageResponse?.message ?: response.message()
                subscriber.onError(CustomHttpError(errorMessage, response.code(), reason, errorType))
                // This return keeps onCompleted from following onError.
                return
            }
            subscriber.onCompleted()
        } catch (e: UnknownHostException) {
            logd("getErrorMessage", "exception ${e.localizedMessage}")
            // The network_connection_error string becomes the exception message. Exceptions other
            // than these two are not caught here.
            throw Exception(App.context.getString(R.string.network_connection_error))
        } catch (e: SSLPeerUnverifiedException) {
            logd("getErrorMessage", "exception ${e.localizedMessage}")
            BackendManager.launchMaintenanceScreen()
            // The thrown Exception is empty after the maintenance screen is launched.
            throw Exception()
        }
    }
}
