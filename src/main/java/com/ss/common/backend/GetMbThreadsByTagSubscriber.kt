/*
 * Turns one Retrofit call into stream events for an RxJava 1 Observable: the call is executed
 * synchronously on subscription and the result is routed by HTTP status. 2xx and 422 both produce
 * onNext and onCompleted, the 422 value being the error body parsed as ItemsListResponse.
 * Remaining statuses produce onError with a CustomHttpError. Two network failures bypass onError:
 * an unknown host becomes an Exception with the localized network error text, and an unverified
 * SSL peer launches the maintenance screen and then throws.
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

class GetMbThreadsByTagSubscriber<T>(private val call: Call<out Any>, private val name: String) : Observable.OnSubscribe<T> {

    override fun call(subscriber: Subscriber<in T>) {

        try {
            // Retrofit refuses to execute the same Call twice, so each subscription needs a fresh
            // Call.
            val response: Response<*> = call.execute()
            if (response.isSuccessful) {
                logd("BackendManager", "$name-end: success")
                // T is erased, so this cast is not checked here; a null body is emitted as null.
                subscriber.onNext(response.body() as T?)
            } else if (response.code() == 422) {
                // A 422 error body is emitted as a regular value
                logd("BackendManager", "$name-end: success 422")
                val errorValue: ItemsListResponse<*>? = response.errorBody()?.let {
                    try {
                        BackendManager.gson.fromJson(it.charStream(), ItemsListResponse::class.java)
                    } catch (e: Exception) {
                        null
                    }
                }

                subscriber.onNext(errorValue as T?)
            } else {
                val errorBody = try {
                    // A failed read is printed and treated as an absent body, so the error then
                    // falls back to response.message() with a null extra value.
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

                val errorValue: ItemsListResponse<*>? = errorBody?.let {
                    try {
                        BackendManager.gson.fromJson(it, ItemsListResponse::class.java)
                    } catch (e: Exception) {
                        null
                    }
                }

                logd("BackendManager", "$name-end: error")
                // Example: a 403 whose body parses with message "Denied" yields
                // CustomHttpError("Denied", 403, ...), while a body that is not JSON yields the
                // reason phrase from the status line.
                subscriber.onError(CustomHttpError(errorMessage?.message
                        ?: response.message(), response.code(), reason, errorValue))
                return
            }
            subscriber.onCompleted()
        } catch (e: UnknownHostException) {
            logd("getErrorMessage", "exception ${e.localizedMessage}")
            throw Exception(App.context.getString(R.string.network_connection_error))
        } catch (e: SSLPeerUnverifiedException) {
            logd("getErrorMessage", "exception ${e.localizedMessage}")
            BackendManager.launchMaintenanceScreen()
            throw Exception()
        }
    }

}
