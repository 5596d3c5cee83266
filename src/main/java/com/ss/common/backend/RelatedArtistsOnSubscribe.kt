/*
 * Executes a Retrofit call when an Observable is subscribed and routes the result to the
 * subscriber. Statuses 2xx and 422 produce one onNext followed by onCompleted; for 422, the error
 * body is parsed as ItemsListResponse. Remaining statuses produce onError with a CustomHttpError
 * whose message, reason and typed payload all come from a single read of the error body. Only
 * unknown-host and SSL peer failures are caught, and both are rethrown.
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

internal class RelatedArtistsOnSubscribe<T>(private val apiCall: Call<*>, private val requestName: String) : Observable.OnSubscribe<T> {

    override fun call(subscriber: Subscriber<in T>) {
        try {
            // Blocks until the response arrives, so the subscription belongs on an I/O thread.
            val response = apiCall.execute()
            if (response.isSuccessful) {
                logd("BackendManager", "$requestName-end: success")
                subscriber.onNext(response.body() as T)
            } else if (response.code() == 422) {
                logd("BackendManager", "$requestName-end: success 422")
                // A 422 is handled as a successful result. A missing or malformed body becomes
                // null, and the null is emitted anyway.
                val errorRelatedArtistsResponse = try {
                    response.errorBody()?.charStream()?.let {
                        BackendManager.gson.fromJson(it, ItemsListResponse::class.java)
                    }
                } catch (e: Exception) {
                    null
                }
                subscriber.onNext(errorRelatedArtistsResponse as T)
            } else {
                // The one-shot body stream is read into a string so that it can be parsed twice
                // below.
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
                // The reason depends only on the SimpleMessageResponse parse. When that parse is
                // null, null is passed to ErrorReason.parse.
                val reason = ErrorReason.parse(simpleMessageResponse?.reason)
                val errorArtistsType = try {
                   stringResponseError?.let{
                       BackendManager.gson.fromJson(stringResponseError, ItemsListResponse::class.java)
                   }
                } catch (e: Exception) {
                    null
                }

                logd("BackendManager", "$requestName-end: error")
                // If the body is not JSON, for example an HTML error page on a 502, the message
                // becomes the status reason phrase from response.message().
                val errorMessage = simpleMessageResponse?.message ?: response.message()
                subscriber.onError(CustomHttpError(errorMessage, response.code(), reason, errorArtistsType))
                // The early return prevents onCompleted after an error.
                return
            }
            subscriber.onCompleted()
        } catch (e: UnknownHostException) {
            logd("getErrorMessage", "exception ${e.localizedMessage}")
            // The user-facing network_connection_error string replaces the original exception
            // message. Other I/O failures are left uncaught.
            throw Exception(App.context.getString(R.string.network_connection_error))
        } catch (e: SSLPeerUnverifiedException) {
            logd("getErrorMessage", "exception ${e.localizedMessage}")
            BackendManager.launchMaintenanceScreen()
            // The maintenance screen is shown first, and then a message-less Exception is thrown.
            throw Exception()
        }
    }
}
