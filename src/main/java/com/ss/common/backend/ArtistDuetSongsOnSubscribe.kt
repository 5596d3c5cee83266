/*
 * Executes a Retrofit Call on whatever thread subscribes and maps the response onto RxJava 1
 * subscriber callbacks. Success emits the body cast to T. A 422 emits its error body decoded as
 * ItemsListResponse. Both then complete the stream. Remaining statuses produce a CustomHttpError
 * holding the server message or status text, the code, a parsed ErrorReason and the body decoded
 * again as ItemsListResponse. Connectivity and certificate-peer failures surface as thrown
 * Exceptions instead of onError.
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
 * name tags the debug logs only; because a Call executes once, each instance suits one
 * subscription.
 */
class ArtistDuetSongsOnSubscribe<T>(private val call: Call<*>, private val name: String) :
    Observable.OnSubscribe<T> {

    override fun call(subscriber: Subscriber<in T>) {
        try {
            val response = call.execute()
            if (response.isSuccessful) {
                logd("BackendManager", "$name-end: success")
                // Unchecked cast: the declared T is not verified against the body type.
                subscriber.onNext(response.body() as T)
            } else {
                if (response.code() == 422) {
                    // A 422 body is still delivered as a regular result
                    logd("BackendManager", "$name-end: success 422")
                    var body422: T? = null
                    // With no error body, or JSON that Gson rejects, null is what the subscriber
                    // receives.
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
                    // Buffered into a string since the stream is single-use; the two Gson parses
                    // below both read from it.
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
                    // The same text is decoded a second time as ItemsListResponse so the error
                    // carries any list payload.
                    val t = jsonStr?.let {
                        try {
                            BackendManager.gson.fromJson(it, ItemsListResponse::class.java)
                        } catch (ex: Exception) {
                            null
                        }
                    }
                    logd("BackendManager", "$name-end: error")
                    // For example, a 403 with body lacking message yields response.message(), 403,
                    // the parsed reason and the decoded list.
                    subscriber.onError(
                        CustomHttpError(
                            errorResponse?.message ?: response.message(),
                            response.code(),
                            errorReason,
                            t
                        )
                    )
                    // Returning prevents a completion event after the error.
                    return
                }
            }
            subscriber.onCompleted()
        } catch (e: UnknownHostException) {
            logd("getErrorMessage", "exception " + e.localizedMessage)
            throw Exception(App.context.getString(R.string.network_connection_error))
        } catch (e: SSLPeerUnverifiedException) {
            logd("getErrorMessage", "exception " + e.localizedMessage)
            // Shows the maintenance screen, then throws an Exception without a message.
            BackendManager.launchMaintenanceScreen()
            throw Exception()
        }
    }
}
