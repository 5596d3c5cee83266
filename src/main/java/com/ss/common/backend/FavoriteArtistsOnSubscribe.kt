/*
 * Executes a Retrofit call synchronously inside an RxJava subscription and maps the outcome onto
 * onNext, onError and onCompleted. On success it emits the response body cast to T. A 422 emits
 * the error body parsed as an ItemsListResponse, and completes. For other non-2xx codes it reads
 * the error body once, parses it both as a message and as an item list, and reports a
 * CustomHttpError. DNS and certificate-peer failures escape call as thrown exceptions.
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

internal class FavoriteArtistsOnSubscribe<T>(private val retrofitCall: Call<*>, private val name: String) : Observable.OnSubscribe<T>{

    override fun call(subscriber: Subscriber<in T>) {
        try {
            // The request runs on the subscribing thread. Because a Call executes only once,
            // resubscribing with the same instance throws.
            val response: Response<*> = retrofitCall.execute()

            if (response.isSuccessful) {
                logd(TAG, "$name-end: success")
                // T is erased, so this cast is not checked here. A mismatch only surfaces later,
                // in the subscriber.
                subscriber.onNext(response.body() as T)
            } else {
                if (response.code() == 422) {
                    logd(TAG, "$name-end: success 422")
                    var responseObject: ItemsListResponse<*>? = null
                    response.errorBody()?.let {
                        try {
                            responseObject = BackendManager.gson.fromJson(it.charStream(), ItemsListResponse::class.java)
                        } catch (e: Exception) { }
                    }
                    // This may emit null when the 422 has no body or its JSON does not match
                    // ItemsListResponse.
                    subscriber.onNext(responseObject as T)
                } else {
                    var errorBody: String? = null
                    try {
                        // The body is captured as a String because a response body's stream is
                        // single-use, and it is parsed twice below.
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

                    // A parse failure above leaves errorResponse null, so null is what parse
                    // receives.
                    val errorReason = ErrorReason.parse(errorResponse?.reason)
                    var responseObject: ItemsListResponse<*>? = null
                    errorBody?.let {
                        try {
                            responseObject = BackendManager.gson.fromJson(it, ItemsListResponse::class.java)
                        } catch (e: Exception) {
                        }
                    }

                    logd(TAG, "$name-end: error")
                    // The server's JSON message is preferred. Otherwise the HTTP reason phrase
                    // from the status line is used.
                    val httpError = CustomHttpError(errorResponse?.message ?: response.message(), response.code(),
                            errorReason,body = responseObject )
                    subscriber.onError(httpError)
                    // Leaving here prevents a terminal onCompleted after the error has been
                    // delivered.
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
            // The maintenance screen is shown first, then a bare exception is thrown to abort the
            // subscription.
            throw Exception()
        }
    }

    companion object {
        private const val TAG = "BackendManager"
    }

}
