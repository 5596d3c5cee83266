/*
 * Adapts a Retrofit call into an Observable.OnSubscribe that executes the request synchronously
 * for each subscriber. A successful body, or a 422 body parsed as ItemsListResponse, is passed to
 * onNext and then onCompleted. Other failing statuses go to onError as a CustomHttpError. That
 * error combines the server message, the status code, a parsed reason and an ItemsListResponse
 * parse of the same body.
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

internal class RecordingsOnSubscribe<T>(private val apiCall: Call<*>, private val requestName: String) : Observable.OnSubscribe<T> {

    override fun call(subscriber: Subscriber<in T>) {
        try {
            // This is a synchronous call on the subscribing thread, so callers need a background
            // scheduler.
            val response = apiCall.execute()
            if (response.isSuccessful) {
                logd("BackendManager", "$requestName-end: success")
                subscriber.onNext(response.body() as T)
            } else if (response.code() == 422) {
                logd("BackendManager", "$requestName-end: success 422")
                // On 422 the body is expected to follow ItemsListResponse. Gson errors collapse to
                // null, and that null is emitted rather than signalling an error.
                val errorRecordingsResponse = try {
                    response.errorBody()?.charStream()?.let {
                        BackendManager.gson.fromJson(it, ItemsListResponse::class.java)
                    }
                } catch (e: Exception) {
                    null
                }
                subscriber.onNext(errorRecordingsResponse as T)
            } else {
                // Reading the text once is required because the error body stream can only be
                // consumed a single time. Any read failure is printed, and the value becomes null.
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
                val reason = ErrorReason.parse(simpleMessageResponse?.reason)
                // Each parse below is wrapped separately, so a body that fits one shape but not
                // the other still fills whichever field succeeded.
                val chartsErrorType = try {
                    stringResponseError?.let{
                        BackendManager.gson.fromJson(stringResponseError, ItemsListResponse::class.java)
                    }
                } catch (e: Exception) {
                    null
                }

                logd("BackendManager", "$requestName-end: error")
                // For example, on a 500 whose JSON has no message field, the result falls back to
                // response.message(), the status line text.
                val errorMessage = simpleMessageResponse?.message ?: response.message()
                subscriber.onError(CustomHttpError(errorMessage, response.code(), reason, chartsErrorType))
                // Returning after onError keeps onCompleted below from running.
                return
            }
            subscriber.onCompleted()
        } catch (e: UnknownHostException) {
            logd("getErrorMessage", "exception ${e.localizedMessage}")
            // Other exceptions from execute, such as timeouts, are not caught and leave call
            // directly.
            throw Exception(App.context.getString(R.string.network_connection_error))
        } catch (e: SSLPeerUnverifiedException) {
            logd("getErrorMessage", "exception ${e.localizedMessage}")
            BackendManager.launchMaintenanceScreen()
            // This Exception is thrown without a message, after the maintenance screen has been
            // launched.
            throw Exception()
        }
    }
}
