/*
 * Bridges a blocking Retrofit call into an RxJava 1 Observable. The call is executed on subscribe
 * and its outcome is translated into subscriber events. Success emits the body as T, and a 422
 * emits the error body deserialized as an ItemsListResponse. Both of these then complete. Other
 * HTTP failures read the error body once, derive a message, a reason and an optional item list
 * from it, and end with onError. Host-lookup and peer-verification exceptions are rethrown from
 * call.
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
import retrofit2.Response
import rx.Observable
import rx.Subscriber

internal class FavoriteRecordingsOnSubscribe<T>(private val retrofitCall: Call<*>, private val name: String) : Observable.OnSubscribe<T>{

    override fun call(subscriber: Subscriber<in T>) {
        try {
            // This blocks until the HTTP exchange ends. A Retrofit Call is single-use, so a repeat
            // subscription throws on this line.
            val response: Response<*> = retrofitCall.execute()

            if (response.isSuccessful) {
                logd(TAG, "$name-end: success")
                subscriber.onNext(response.body() as T)
            } else {
                // A 422 is routed to onNext rather than onError. A null value is emitted when the
                // body is missing or unparseable.
                if (response.code() == 422) {
                    logd(TAG, "$name-end: success 422")
                    var responseObject: ItemsListResponse<*>? = null
                    response.errorBody()?.let {
                        try {
                            responseObject = BackendManager.gson.fromJson(it.charStream(), ItemsListResponse::class.java)
                        } catch (e: Exception) { }
                    }
                    subscriber.onNext(responseObject as T)
                } else {
                    var errorBody: String? = null
                    try {
                        // The text is read once and kept, since the error body stream is consumed
                        // on first read and two parses follow.
                        errorBody = response.errorBody()?.charStream()?.readText()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    var errorResponse: SimpleMessageResponse? = null
                    errorBody?.let {
                        try {
                            errorResponse = BackendManager.gson.fromJson(it, SimpleMessageResponse::class.java)
                        } catch (e: Exception) {
                        }
                    }

                    // The value passed to parse is null whenever the body was absent or not a
                    // valid SimpleMessageResponse.
                    val errorReason = ErrorReason.parse(errorResponse?.reason)
                    var responseObject: ItemsListResponse<*>? = null
                    errorBody?.let {
                        try {
                            responseObject = BackendManager.gson.fromJson(it, ItemsListResponse::class.java)
                        } catch (e: Exception) {
                        }
                    }

                    logd(TAG, "$name-end: error")
                    // The parsed message comes first, and the status line's reason phrase covers
                    // the case of no JSON message.
                    val httpError = CustomHttpError(errorResponse?.message ?: response.message(), response.code(),
                            errorReason,body = responseObject )
                    subscriber.onError(httpError)
                    // This return stops control from reaching onCompleted after onError.
                    return
                }
            }
            subscriber.onCompleted()
        } catch (e: UnknownHostException) {
            logd("getErrorMessage", "exception ${e.localizedMessage}")
            // The message comes from a string resource, so its text follows the app's locale.
            throw Exception(App.context.getString(R.string.network_connection_error))
        } catch (e: SSLPeerUnverifiedException) {
            logd("getErrorMessage", "exception ${e.localizedMessage}")
            BackendManager.launchMaintenanceScreen()
            throw Exception()
        }
    }

    companion object {
        private const val TAG = "BackendManager"
    }

}
