/*
 * Runs a Retrofit call synchronously when an RxJava subscriber subscribes and turns the HTTP
 * result into Rx events. A 2xx body is emitted as T. A 422 body is parsed as an ItemsListResponse
 * and emitted as a value. Any other status becomes a CustomHttpError passed to onError. A missing
 * host or an unverified TLS peer is rethrown out of call instead of being reported through
 * onError.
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

internal class DuetsOnSubscribe<T>(private val retrofitCall: Call<*>, private val name: String) : Observable.OnSubscribe<T>{

    override fun call(subscriber: Subscriber<in T>) {
        try {
            // Blocks the subscribing thread. A Retrofit Call can be executed only once, so
            // subscribing a second time with the same instance fails here.
            val response: Response<*> = retrofitCall.execute()

            if (response.isSuccessful) {
                logd(TAG, "$name-end: success")
                // The cast is unchecked because T is erased, so a wrong type only fails where the
                // subscriber uses the value.
                subscriber.onNext(response.body() as T)
            } else {
                // A 422 counts as a normal result. When the body is missing or is not valid JSON,
                // the value emitted is null.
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
                        // The body is read once into a String, because its stream can be consumed
                        // only once, and both parses below need it.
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

                    val errorReason = ErrorReason.parse(errorResponse?.reason)
                    var responseObject: ItemsListResponse<*>? = null
                    errorBody?.let {
                        try {
                            responseObject = BackendManager.gson.fromJson(it, ItemsListResponse::class.java)
                        } catch (e: Exception) {
                        }
                    }

                    logd(TAG, "$name-end: error")
                    // If no JSON message was parsed, the HTTP status line's reason phrase is used,
                    // for example "Not Found" for a 404.
                    val httpError = CustomHttpError(errorResponse?.message ?: response.message(), response.code(),
                            errorReason,body = responseObject )
                    subscriber.onError(httpError)
                    // Returning here skips onCompleted, so the subscriber never gets both onError
                    // and onCompleted.
                    return
                }
            }
            subscriber.onCompleted()
        } catch (e: UnknownHostException) {
            logd("getErrorMessage", "exception ${e.localizedMessage}")
            throw Exception(App.context.getString(R.string.network_connection_error))
        } catch (e: SSLPeerUnverifiedException) {
            logd("getErrorMessage", "exception ${e.localizedMessage}")
            BackendManager.launchMaintenanceScreen()
            // The maintenance screen is launched before the empty exception ends the subscription.
            throw Exception()
        }
    }

    companion object {
        private const val TAG = "BackendManager"
    }

}
