/*
 * Runs one blocking Retrofit call when an RxJava 1 Observable built on it is subscribed, and turns
 * the response into stream events. A 2xx body, or a 422 error body parsed as ItemsListResponse, is
 * emitted with onNext and followed by onCompleted. Any other status ends the stream with a
 * CustomHttpError built from the error body. An unknown host or an unverified SSL peer is rethrown
 * as a plain Exception, the SSL case after opening the maintenance screen.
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
import retrofit2.Response
import rx.Observable
import rx.Subscriber

class GetGenresSubscriber<T>(private val call: Call<out Any>, private val name: String) : Observable.OnSubscribe<T> {

    override fun call(subscriber: Subscriber<in T>) {

        try {
            // execute() blocks the subscribing thread; any exception other than the two caught
            // below propagates out of call.
            val response: Response<*> = call.execute()
            if (response.isSuccessful) {
                logd("BackendManager", "$name-end: success")
                // The cast to T is unchecked because T is erased, so the body passes through as
                // is, null included.
                subscriber.onNext(response.body() as T?)
            } else if (response.code() == 422) {
                // A 422 error body is emitted as a regular value
                logd("BackendManager", "$name-end: success 422")
                val errorValue: ItemsListResponse<*>? = response.errorBody()?.let {
                    try {
                        BackendManager.gson.fromJson(it.charStream(), ItemsListResponse::class.java)
                    } catch (e: Exception) {
                        null
                    }
                }

                subscriber.onNext(errorValue as T?)
            } else {
                val errorBody = try {
                    // The body is read into a String once because its stream can be consumed only
                    // once, and the text is parsed twice below.
                    response.errorBody()?.charStream()?.readText()
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
                val errorMessage: SimpleMessageResponse? = errorBody?.let {
                    try {
                        BackendManager.gson.fromJson(it, SimpleMessageResponse::class.java)
                    } catch (e: Exception) {
                        null
                    }
                }
                val reason = ErrorReason.parse(errorMessage?.reason)

                val errorValue: ItemsListResponse<*>? = errorBody?.let {
                    try {
                        BackendManager.gson.fromJson(it, ItemsListResponse::class.java)
                    } catch (e: Exception) {
                        null
                    }
                }

                logd("BackendManager", "$name-end: error")
                // If the body does not parse, the status line's reason phrase becomes the message,
                // e.g. a 500 with an HTML body yields response.message() and code 500.
                subscriber.onError(CustomHttpError(errorMessage?.message
                        ?: response.message(), response.code(), reason, errorValue))
                // Returning skips onCompleted, which may not follow onError.
                return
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
