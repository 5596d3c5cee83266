/*
 * Adapts one Retrofit call into an RxJava 1 source whose call method blocks on request.execute()
 * and then maps the HTTP result onto the subscriber. Successful bodies and 422 error bodies, the
 * latter read as ItemsListResponse, are emitted and completed. Other statuses become one
 * CustomHttpError, and the two caught connection failures are thrown out of call.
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
 * Nothing ties the Call's body type to T, so all emitted values rely on unchecked casts. The name
 * only prefixes the debug log messages.
 */
class SongRecordingsOnSubscribe<T>(private val request: Call<*>, private val name: String) : Observable.OnSubscribe<T> {

    override fun call(subscriber: Subscriber<in T>) {
        try {
            // execute blocks the subscribing thread until a response or an I/O failure arrives.
            // I/O failures other than the two caught below escape call unchanged.
            val response = request.execute()
            if (response.isSuccessful) {
                logd("BackendManager", "$name-end: success")
                subscriber.onNext(response.body() as T)
            } else if (response.code() == 422) {
                // a 422 still delivers the parsed error body as a result
                logd("BackendManager", "$name-end: success 422")
                val simpleMessageResponse = try {
                    response.errorBody()?.charStream()?.let {
                        BackendManager.gson.fromJson(it, ItemsListResponse::class.java)
                    }
                } catch (e: Exception) {
                    // Any parse failure, or a missing error body, turns into a null item instead
                    // of an error.
                    null
                }
                subscriber.onNext(simpleMessageResponse as T)
            } else {
                // The body is captured as a string first because its stream cannot be read twice,
                // and it is decoded below both as SimpleMessageResponse and as ItemsListResponse.
                var str: String? = null
                try {
                    str = response.errorBody()?.charStream()?.readText()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                val simpleMessageResponse = str?.let {
                    try {
                        BackendManager.gson.fromJson(it, SimpleMessageResponse::class.java)
                    } catch (e: Exception) {
                        null
                    }
                }

                val reason = ErrorReason.parse(simpleMessageResponse?.reason)
                val errorResponse = if (str != null) {
                    try {
                        BackendManager.gson.fromJson(str, ItemsListResponse::class.java)
                    } catch (e: Exception) {
                        null
                    }
                } else null

                logd("BackendManager", "$name-end: error")
                subscriber.onError(CustomHttpError(simpleMessageResponse?.message
                        ?: response.message(), response.code(), reason, errorResponse))
                // onError is terminal, so this return keeps onCompleted from also being called
                // after it.
                return
            }
            subscriber.onCompleted()
        } catch(exception: UnknownHostException) {
            logd("getErrorMessage", "exception ${exception.localizedMessage}")
            // The original exception is dropped, and the thrown Exception carries only the
            // localized network-error text.
            throw Exception(App.context.getString(R.string.network_connection_error))
        } catch(exception: SSLPeerUnverifiedException) {
            logd("getErrorMessage", "exception ${exception.localizedMessage}")
            BackendManager.launchMaintenanceScreen()
            throw Exception()
        }
    }
}
