/*
 * Executes a Retrofit call synchronously and converts the HTTP result into Rx signals. A 2xx emits
 * the body, and a 422 emits the error body as an ItemsListResponse, each ending with onCompleted.
 * Any other status reaches onError as a CustomHttpError. Host-resolution and SSL peer failures are
 * thrown out of call.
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

class GenreRecordingsOnSubscribe<T>(private val apiCall: Call<*>,
                                    private val operation: String) :
        Observable.OnSubscribe<T> { override fun call(subscriber: Subscriber<in T>) {
    try {
        // The current thread blocks here. A Retrofit Call can run once only, so resubscribing to
        // this instance fails.
        val res = apiCall.execute()
        if (res.isSuccessful) {
            logd("BackendManager", "$operation-end: success")
            subscriber.onNext(res.body() as T)
        } else if (res.code() == 422) {
            logd("BackendManager", "$operation-end: success 422")

            // A 422 is delivered through onNext. The value is null if the body is missing or not
            // parseable.
            val simpleResponse = try {
                res.errorBody()?.charStream()
                        ?.let { BackendManager.gson.fromJson(it, ItemsListResponse::class.java) }
            } catch (e: Exception) {
                null
            }

            subscriber.onNext(simpleResponse as T)
        } else {
            // The body is read fully once because its stream is single-use, and two parses follow.
            val errorStr = try {
                res.errorBody()?.charStream()?.readText()
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }

            val simpleResponse = try {
                errorStr?.let { BackendManager.gson.fromJson(it, SimpleMessageResponse::class.java) }
            } catch (e: Exception) {
                null
            }
            val simpleResponse1 = simpleResponse as SimpleMessageResponse?
            val reason = ErrorReason.parse(simpleResponse1?.reason)

            val callResponse = try {
                errorStr?.let { BackendManager.gson.fromJson(it, ItemsListResponse::class.java) }
            } catch (e: Exception) {
                null
            }
            logd("BackendManager", "$operation-end: error")
            // The body's message is used if present, otherwise the HTTP status message. Returning
            // skips onCompleted.
            subscriber.onError(CustomHttpError(simpleResponse1?.message
                    ?: res.message(), res.code(),
                    reason, callResponse))
            return
        }
        subscriber.onCompleted()
    } catch (e: UnknownHostException) {
        logd("getErrorMessage", "exception ${e.localizedMessage}")
        // This exception is thrown, not passed to onError. Other exceptions from execute pass
        // through uncaught.
        throw Exception(App.context.getString(R.string.network_connection_error))
    } catch (e: SSLPeerUnverifiedException) {
        logd("getErrorMessage", "exception ${e.localizedMessage}")
        BackendManager.launchMaintenanceScreen()
        throw Exception()
    }
}
}
