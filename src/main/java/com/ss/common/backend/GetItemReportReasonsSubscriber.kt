/*
 * Executes one blocking Retrofit call when an RxJava 1 Observable built on it is subscribed and
 * maps the outcome to stream events. A 2xx body, or a 422 error body parsed as a raw List, is
 * emitted and then completed. Other statuses end the stream with a CustomHttpError whose extra
 * value is the same List parse of the body. Unknown-host and unverified-SSL-peer failures are
 * rethrown as plain Exceptions rather than passed to onError.
 */
package com.ss.common.backend

import com.mcxiaoke.koi.log.logd
import com.ss.App
import com.ss.R
import com.ss.common.backend.api.CustomHttpError
import com.ss.common.backend.api.ErrorReason
import com.ss.common.backend.api.SimpleMessageResponse
import java.net.UnknownHostException
import javax.net.ssl.SSLPeerUnverifiedException
import retrofit2.Call
import retrofit2.Response
import rx.Observable
import rx.Subscriber

class GetItemReportReasonsSubscriber<T>(private val call: Call<out Any>, private val name: String) : Observable.OnSubscribe<T> {

    override fun call(subscriber: Subscriber<in T>) {

        try {
            val response: Response<*> = call.execute()
            if (response.isSuccessful) {
                logd("BackendManager", "$name-end: success")
                subscriber.onNext(response.body() as T?)
            } else if (response.code() == 422) {
                // A 422 error body is emitted as a regular value
                logd("BackendManager", "$name-end: success 422")
                val errorValue: List<*>? = response.errorBody()?.let {
                    try {
                        // Parsing into the raw List class gives elements of Gson's default types
                        // rather than typed objects; an absent or unparsable body gives null,
                        // which is still emitted.
                        BackendManager.gson.fromJson(it.charStream(), List::class.java)
                    } catch (e: Exception) {
                        null
                    }
                }

                subscriber.onNext(errorValue as T?)
            } else {
                val errorBody = try {
                    // Reading the text once lets both parses below share it, since a response body
                    // can be consumed only once; a read failure leaves errorBody null and both
                    // parses null.
                    response.errorBody()?.charStream()?.readText()
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
                val errorMessage: SimpleMessageResponse? = errorBody?.let {
                    try {
                        BackendManager.gson.fromJson(it, SimpleMessageResponse::class.java)
                    } catch (e: Exception) {
                        null
                    }
                }
                val reason = ErrorReason.parse(errorMessage?.reason)

                val errorValue: List<*>? = errorBody?.let {
                    try {
                        BackendManager.gson.fromJson(it, List::class.java)
                    } catch (e: Exception) {
                        null
                    }
                }

                logd("BackendManager", "$name-end: error")
                subscriber.onError(CustomHttpError(errorMessage?.message
                        ?: response.message(), response.code(), reason, errorValue))
                // The early return keeps onCompleted from running after onError.
                return
            }
            subscriber.onCompleted()
        } catch (e: UnknownHostException) {
            logd("getErrorMessage", "exception ${e.localizedMessage}")
            // The thrown message is the localized network error string; the subscriber gets no
            // onError from this method.
            throw Exception(App.context.getString(R.string.network_connection_error))
        } catch (e: SSLPeerUnverifiedException) {
            logd("getErrorMessage", "exception ${e.localizedMessage}")
            BackendManager.launchMaintenanceScreen()
            throw Exception()
        }
    }

}
