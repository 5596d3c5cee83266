/*
 * Adapts a Retrofit call to an RxJava OnSubscribe by executing it synchronously at subscribe time.
 * A successful body goes to onNext cast to T, and then onCompleted follows. A 422 is also
 * delivered through onNext, as an ItemsListResponse parsed from the error body. Other failure
 * codes are turned into a CustomHttpError built from the same body and passed to onError.
 * Unknown-host and unverified-peer exceptions are thrown out of call instead.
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

internal class FansOnSubscribe<T>(private val retrofitCall: Call<*>, private val name: String) : Observable.OnSubscribe<T>{

    override fun call(subscriber: Subscriber<in T>) {
        try {
            // This is a blocking call on whatever thread subscribes. Retrofit refuses a second
            // execute on the same Call, so this OnSubscribe works for a single subscription.
            val response: Response<*> = retrofitCall.execute()

            if (response.isSuccessful) {
                logd(TAG, "$name-end: success")
                subscriber.onNext(response.body() as T)
            } else {
                // A 422 is handled like a success and still reaches onCompleted. A body that is
                // absent or cannot be parsed yields a null emission.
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
                        // The error body is buffered as text once because the underlying stream
                        // cannot be reread, yet two different parses follow.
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

                    // When the JSON parse failed, errorResponse is null, so parse receives null.
                    val errorReason = ErrorReason.parse(errorResponse?.reason)
                    var responseObject: ItemsListResponse<*>? = null
                    errorBody?.let {
                        try {
                            responseObject = BackendManager.gson.fromJson(it, ItemsListResponse::class.java)
                        } catch (e: Exception) {
                        }
                    }

                    logd(TAG, "$name-end: error")
                    // The parsed message wins. Without one, response.message() supplies the HTTP
                    // reason phrase instead.
                    val httpError = CustomHttpError(errorResponse?.message ?: response.message(), response.code(),
                            errorReason,body = responseObject )
                    subscriber.onError(httpError)
                    // The early return keeps onCompleted from running after onError.
                    return
                }
            }
            subscriber.onCompleted()
        } catch (e: UnknownHostException) {
            logd("getErrorMessage", "exception ${e.localizedMessage}")
            // The failure is rethrown with a localized network-error text rather than delivered
            // via subscriber.onError.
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
