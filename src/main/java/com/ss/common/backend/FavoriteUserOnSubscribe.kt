/*
 * Adapts a Retrofit Call to an RxJava 1 OnSubscribe, executing it synchronously on subscription. A
 * 2xx body is emitted and the stream completes. A 422 body is decoded as MessageResponse and
 * emitted before completing. Any other status produces onError with a CustomHttpError built from
 * the SimpleMessageResponse message, falling back to the status text, plus the code, the parsed
 * reason and the body decoded as MessageResponse. DNS and peer-verification failures escape call()
 * as thrown Exceptions.
 */
package com.ss.common.backend

import com.mcxiaoke.koi.log.logd
import com.ss.App
import com.ss.R
import com.ss.common.backend.api.CustomHttpError
import com.ss.common.backend.api.ErrorReason
import com.ss.common.backend.api.MessageResponse
import com.ss.common.backend.api.SimpleMessageResponse
import java.net.UnknownHostException
import javax.net.ssl.SSLPeerUnverifiedException
import retrofit2.Call
import rx.Observable
import rx.Subscriber

/**
 * name only feeds the log output; a single Call allows one execution, hence one subscription per
 * instance.
 */
class FavoriteUserOnSubscribe<T>(private val call: Call<*>,
                                 private val name: String)
    : Observable.OnSubscribe<T> {

    override fun call(subscriber: Subscriber<in T>) {
        try {
            val response = call.execute()
            if (response.isSuccessful) {
                logd("BackendManager", "$name-end: success")
                subscriber.onNext(response.body() as T)
            } else {
                if (response.code() == 422) {
                    // A 422 body is still delivered as a regular result
                    logd("BackendManager", "$name-end: success 422")
                    var body422: T? = null
                    // If the body is missing or is not MessageResponse JSON, null is passed to
                    // onNext.
                    response.errorBody()?.let {
                        body422 = try {
                            BackendManager.gson.fromJson(
                                    it.charStream(),
                                    MessageResponse::class.java) as T?
                        } catch (ex: Exception) {
                            null
                        }
                    }
                    subscriber.onNext(body422)
                } else {
                    // The error stream is single-use, so its text is kept and parsed twice from
                    // the string.
                    val jsonStr = try {
                        response.errorBody()?.charStream()?.readText()
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                        null
                    }
                    val errorResponse = jsonStr?.let {
                        try {
                            BackendManager.gson.fromJson(
                                    it,
                                    SimpleMessageResponse::class.java)
                        } catch (ex: Exception) {
                            null
                        }
                    }
                    // ErrorReason.parse receives null when no SimpleMessageResponse could be read.
                    val errorReason = ErrorReason.parse(errorResponse?.reason)
                    val t = jsonStr?.let {
                        try {
                            BackendManager.gson.fromJson(it, MessageResponse::class.java)
                        } catch (ex: Exception) {
                            null
                        }
                    }
                    logd("BackendManager", "$name-end: error")
                    // The server message wins over response.message(); code and reason pass
                    // straight into the error.
                    subscriber.onError(CustomHttpError(errorResponse?.message
                            ?: response.message(), response.code(), errorReason, t))
                    // Returning avoids signalling completion after the error.
                    return
                }
            }
            subscriber.onCompleted()
        } catch (e: UnknownHostException) {
            logd("getErrorMessage", "exception " + e.localizedMessage)
            // The message comes from the app's network-error string resource.
            val exception = Exception(App.context.getString(R.string.network_connection_error))
            throw exception
        } catch (e: SSLPeerUnverifiedException) {
            logd("getErrorMessage", "exception " + e.localizedMessage)
            // The maintenance screen is opened before the empty Exception is thrown.
            BackendManager.launchMaintenanceScreen()
            throw Exception()
        }
    }
}
