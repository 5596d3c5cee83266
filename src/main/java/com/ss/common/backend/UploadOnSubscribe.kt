/*
 * Executes a Retrofit upload call synchronously when an Observable subscribes and reports the
 * outcome to the subscriber. A successful body goes to onNext. A 422 body is parsed as
 * BaseMessageResponse and emitted through a cast to T. Any other status becomes a CustomHttpError
 * combining the server or HTTP message, the code, the parsed ErrorReason and the body parsed as
 * BaseMessageResponse. A failed host lookup is rethrown with a localized network message. An SSL
 * peer failure opens the maintenance screen first.
 */
package com.ss.common.backend

import com.mcxiaoke.koi.log.logd
import com.ss.App
import com.ss.R
import com.ss.common.backend.api.BaseMessageResponse
import com.ss.common.backend.api.CustomHttpError
import com.ss.common.backend.api.ErrorReason
import com.ss.common.backend.api.SimpleMessageResponse
import java.net.UnknownHostException
import javax.net.ssl.SSLPeerUnverifiedException
import kotlin.io.readText
import retrofit2.Call
import rx.Observable
import rx.Subscriber

/** Executes the upload call and passes its result or error to the subscriber. */
class UploadOnSubscribe<T>(private val apiCall: Call<T>, private val name: String) : Observable.OnSubscribe<T> {

    /**
     * Needed for the cast of BaseMessageResponse to T. With T erased, no type check happens at
     * this cast.
     */
    @Suppress("UNCHECKED_CAST")
    override fun call(subscriber: Subscriber<in T>) {
        try {
            // The call blocks, so the subscription is expected to run on a background scheduler.
            apiCall.execute().let { call ->
                when {
                    call.isSuccessful -> {
                        logd("BackendManager", "$name-end: success")
                        subscriber.onNext(call.body())
                    }
                    // A 422 is emitted through onNext, not onError. If the error body is absent or
                    // not valid JSON for BaseMessageResponse, null is emitted.
                    call.code() == 422 -> {
                        logd("BackendManager", "$name-end: success 422")
                        subscriber.onNext(call.errorBody()?.let { try {
                            BackendManager.gson.fromJson(it.charStream(), BaseMessageResponse::class.java)
                        } catch (e: Exception) {
                            null
                        }} as T)
                    }
                    else -> {
                        // Reading the body once into a string lets the two parses below share it.
                        // A read failure is printed and leaves every parsed value null.
                        val rawRequest = try {
                            call.errorBody()?.charStream()?.readText()
                        } catch (e: Exception) {
                            e.printStackTrace()
                            null
                        }
                        val simpleResponse =
                                rawRequest?.let {
                                    try {
                                        BackendManager.gson.fromJson(it, SimpleMessageResponse::class.java)
                                    } catch (e: Exception) {
                                        null
                                    }
                                }
                        // ErrorReason.parse is called with null when no reason field was parsed.
                        val error =
                                ErrorReason.parse(simpleResponse?.reason)
                        val errorData = rawRequest?.let {
                            try {
                                BackendManager.gson.fromJson(rawRequest, BaseMessageResponse::class.java)
                            } catch (e: Exception) {
                                null
                            }
                        }

                        logd("BackendManager", "$name-end: error")
                        // The message from the body takes priority; for example, a 413 without a
                        // parseable message reports call.message() with code 413.
                        subscriber.onError(CustomHttpError(
                                simpleResponse?.message ?: call.message(), call.code(), error, errorData))
                        // Skips onCompleted, so onError is the terminal event for this branch.
                        return
                    }
                }
            }
            subscriber.onCompleted()
        } catch(e: UnknownHostException) {
            // Other exception types raised by execute() are not caught here.
            logd("getErrorMessage", "exception ${e?.localizedMessage}")
            throw Exception(App.context.getString(R.string.network_connection_error))
        } catch (e: SSLPeerUnverifiedException) {
            logd("getErrorMessage", "exception ${e?.localizedMessage}")
            BackendManager.launchMaintenanceScreen()
            throw Exception()
        }
    }

}
