/*
 * Adapts a single blocking Retrofit call into an RxJava 1 OnSubscribe, so the request runs on
 * subscription and its outcome becomes onNext, onCompleted or onError. Success bodies and 422
 * bodies, the latter parsed as ItemsListResponse, are emitted as values and the stream completes.
 * Other non-2xx responses become a CustomHttpError carrying the message, status code, parsed
 * reason and a parsed ItemsListResponse when the body fits one. The name only labels the debug log
 * lines.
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

class GetJamsSubscriber<T>(private val call: Call<out Any>, private val name: String) : Observable.OnSubscribe<T> {

    override fun call(subscriber: Subscriber<in T>) {

        try {
            val response: Response<*> = call.execute()
            if (response.isSuccessful) {
                logd("BackendManager", "$name-end: success")
                subscriber.onNext(response.body() as T?)
            } else if (response.code() == 422) {
                // A 422 error body is emitted as a regular value
                logd("BackendManager", "$name-end: success 422")
                // For a 422 the body stream is parsed directly, since it is read only this once; a
                // null body or invalid JSON yields null, emitted like any value.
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
                    response.errorBody()?.charStream()?.readText()
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
                // This parse and the ItemsListResponse parse below run independently on the same
                // text, so either can be null while the other is set.
                val errorMessage: SimpleMessageResponse? = errorBody?.let {
                    try {
                        BackendManager.gson.fromJson(it, SimpleMessageResponse::class.java)
                    } catch (e: Exception) {
                        null
                    }
                }
                // The reason is parsed even when errorMessage is null, in which case null is
                // passed to ErrorReason.parse.
                val reason = ErrorReason.parse(errorMessage?.reason)

                val errorValue: ItemsListResponse<*>? = errorBody?.let {
                    try {
                        BackendManager.gson.fromJson(it, ItemsListResponse::class.java)
                    } catch (e: Exception) {
                        null
                    }
                }

                logd("BackendManager", "$name-end: error")
                subscriber.onError(CustomHttpError(errorMessage?.message
                        ?: response.message(), response.code(), reason, errorValue))
                return
            }
            // Reached only after the success or 422 branch, so every emitted value is followed by
            // completion.
            subscriber.onCompleted()
        } catch (e: UnknownHostException) {
            logd("getErrorMessage", "exception ${e.localizedMessage}")
            throw Exception(App.context.getString(R.string.network_connection_error))
        } catch (e: SSLPeerUnverifiedException) {
            logd("getErrorMessage", "exception ${e.localizedMessage}")
            BackendManager.launchMaintenanceScreen()
            // The SSL failure opens the maintenance screen before throwing an Exception with no
            // message.
            throw Exception()
        }
    }

}
