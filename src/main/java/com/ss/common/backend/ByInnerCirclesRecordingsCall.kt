/*
 * Adapts a Retrofit call to an RxJava 1 OnSubscribe: on subscription it runs the call
 * synchronously on the subscribing thread and maps the outcome to Rx signals. A 2xx body is
 * emitted unchanged, and a 422 body is parsed as ItemsListResponse and also emitted; each of these
 * is followed by onCompleted. Any other status ends in onError with a CustomHttpError.
 * Unknown-host and unverified-TLS-peer failures are rethrown as plain exceptions.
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

/**
 * Retrofit allows one execute() per Call, so each instance serves a single subscription; name only
 * labels log lines.
 */
class ByInnerCirclesRecordingsCall<T>(private val call: Call<*>, private val name: String) : Observable.OnSubscribe<T> {

    override fun call(subscriber: Subscriber<in T>) {
        val response: Response<*>

        try {
            response = call.execute()

            if (response.isSuccessful) {
                logd("BackendManager", name + "-end: success")
                // The cast to T is unchecked under erasure, so a mismatched body fails only where
                // the subscriber uses it.
                subscriber.onNext(response.body() as T)
            } else if (response.code() == 422) {
                // A 422 body is parsed and delivered as a regular result
                logd("BackendManager", name + "-end: success 422")
                val responseJSON: ItemsListResponse<*>?
                responseJSON = if (response.errorBody() == null) null else {
                    try {
                        BackendManager.gson.fromJson<ItemsListResponse<*>>(response.errorBody()!!.charStream(),
                                ItemsListResponse::class.java)
                    } catch (e: Exception) {
                        // A missing or unparseable 422 body is emitted as null.
                        null
                    }

                }
                subscriber.onNext(responseJSON as T)
            } else {
                val error: String? = try {
                    // The body is read into a String once because its stream can be consumed only
                    // once and is parsed twice below.
                    response.errorBody()?.charStream()?.readText()
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }

                val responseJSON = if (error == null) null else {
                    try {
                        BackendManager.gson.fromJson(error, SimpleMessageResponse::class.java)
                    } catch (e: Exception) {
                        null
                    }

                }
                val reason = ErrorReason.parse(if (responseJSON == null) null else responseJSON.reason)
                val itemsListResponse = if (error == null) null else {
                    try {
                        BackendManager.gson.fromJson(error, ItemsListResponse::class.java)
                    } catch (e: Exception) {
                        null
                    }

                }

                logd("BackendManager", name + "-end: error")
                // A 500 with an HTML body, for example, fails both parses, so the error carries
                // response.message(), code 500 and no items.
                subscriber.onError(CustomHttpError(responseJSON?.message ?: response.message(),
                        response.code(),
                        reason,
                        itemsListResponse))
                // Returning here skips onCompleted, which keeps a single terminal signal.
                return
            }

            subscriber.onCompleted()
        } catch (e: UnknownHostException) {
            logd("getErrorMessage", "exception " + e.localizedMessage)
            throw Exception(App.context.getString(R.string.network_connection_error))
        } catch (e: SSLPeerUnverifiedException) {
            logd("getErrorMessage", "exception " + e.localizedMessage)
            BackendManager.launchMaintenanceScreen()
            throw Exception()
        }

    }
}
