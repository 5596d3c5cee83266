/*
 * Wraps a Retrofit Call as an RxJava 1 OnSubscribe that runs the request synchronously on the
 * subscribing thread and turns the HTTP outcome into subscriber events. A successful body is
 * emitted as is and followed by completion. A 422 error body is parsed as ItemsListResponse and
 * likewise ends in completion. Any other status ends in onError with a CustomHttpError.
 * Unknown-host and peer-verification failures leave call() as plain Exceptions.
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
 * name only labels the log lines; a Retrofit Call can execute once, so one instance serves one
 * subscription.
 */
class AnnouncementsOnSubscribe<T>(private val call: Call<*>, private val name: String) :
    Observable.OnSubscribe<T> {

    override fun call(subscriber: Subscriber<in T>) {
        try {
            // Blocks until the response arrives; IOExceptions other than the two caught below
            // escape call() unchanged.
            val response = call.execute()
            if (response.isSuccessful) {
                logd("BackendManager", "$name-end: success")
                subscriber.onNext(response.body() as T)
            } else {
                if (response.code() == 422) {
                    // A 422 body is still delivered as a regular result
                    logd("BackendManager", "$name-end: success 422")
                    var body422: T? = null
                    // A missing error body, or one that is not valid ItemsListResponse JSON, makes
                    // null the emitted item.
                    response.errorBody()?.let {
                        body422 = try {
                            BackendManager.gson.fromJson(
                                it.charStream(),
                                ItemsListResponse::class.java
                            ) as T?
                        } catch (ex: Exception) {
                            null
                        }
                    }
                    subscriber.onNext(body422)
                } else {
                    // The body stream can be consumed only once, so it is read into a string that
                    // both parses below reuse.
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
                                SimpleMessageResponse::class.java
                            )
                        } catch (ex: Exception) {
                            null
                        }
                    }
                    val errorReason = ErrorReason.parse(errorResponse?.reason)
                    val t = jsonStr?.let {
                        try {
                            BackendManager.gson.fromJson(it, ItemsListResponse::class.java)
                        } catch (ex: Exception) {
                            null
                        }
                    }
                    logd("BackendManager", "$name-end: error")
                    // The message falls back to the HTTP status message, so a 500 whose body lacks
                    // a message field reports response.message() with code 500.
                    subscriber.onError(
                        CustomHttpError(
                            errorResponse?.message ?: response.message(),
                            response.code(),
                            errorReason,
                            t
                        )
                    )
                    // Returning skips onCompleted, so no completion follows the error.
                    return
                }
            }
            subscriber.onCompleted()
        } catch (e: UnknownHostException) {
            logd("getErrorMessage", "exception " + e.localizedMessage)
            throw Exception(App.context.getString(R.string.network_connection_error))
        } catch (e: SSLPeerUnverifiedException) {
            logd("getErrorMessage", "exception " + e.localizedMessage)
            // The maintenance screen is opened before an Exception with no message is thrown.
            BackendManager.launchMaintenanceScreen()
            throw Exception()
        }
    }
}
