/*
 * An Observable.OnSubscribe that executes a Retrofit call synchronously on the subscribing thread
 * and turns the response into onNext plus onCompleted, or into onError. A successful body is
 * emitted unchanged. A 422 body is parsed as MessageResponse and cast to T. Any other status
 * becomes a CustomHttpError holding the server or HTTP message, the status code, the parsed
 * ErrorReason and the body parsed as MessageResponse. Host lookup failures are rethrown with a
 * localized network message. SSL peer failures open the maintenance screen and then throw.
 */
package com.ss.common.backend

import com.mcxiaoke.koi.log.logd
import com.ss.App
import com.ss.R
import com.ss.common.backend.api.CustomHttpError
import com.ss.common.backend.api.ErrorReason
import com.ss.common.backend.api.MessageResponse
import com.ss.common.backend.api.SimpleMessageResponse
import java.net.UnknownHostException
import javax.net.ssl.SSLPeerUnverifiedException
import kotlin.io.readText
import retrofit2.Call
import rx.Observable
import rx.Subscriber

/** Executes the update user info call and passes its result or error to the subscriber. */
class UpdateUserInfoOnSubscribe<T>(private val apiCall: Call<T>, private val name: String) : Observable.OnSubscribe<T> {

    /**
     * The suppression covers the cast of the parsed MessageResponse to T. Because T is erased,
     * that cast does no runtime check at this point.
     */
    @Suppress("UNCHECKED_CAST")
    override fun call(subscriber: Subscriber<in T>) {
        try {
            // Blocks until the response arrives, so the subscription must run off the main thread.
            apiCall.execute().let { call ->
                when {
                    call.isSuccessful -> {
                        logd("BackendManager", "$name-end: success")
                        subscriber.onNext(call.body())
                    }
                    // A 422 counts as a result. A missing body, or one Gson cannot parse, is
                    // emitted as null.
                    call.code() == 422 -> {
                        logd("BackendManager", "$name-end: success 422")
                        subscriber.onNext(call.errorBody()?.let { try {
                            BackendManager.gson.fromJson(it.charStream(), MessageResponse::class.java)
                        } catch (e: Exception) {
                            null
                        }} as T)
                    }
                    else -> {
                        // The raw body string is kept so it can be parsed both as
                        // SimpleMessageResponse and as MessageResponse. If reading throws, the
                        // stack trace is printed and parsing is skipped.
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
                        // A null reason is passed through when the body has none.
                        val error =
                                ErrorReason.parse(simpleResponse?.reason)
                        val errorData = rawRequest?.let {
                            try {
                                BackendManager.gson.fromJson(rawRequest, MessageResponse::class.java)
                            } catch (e: Exception) {
                                null
                            }
                        }

                        logd("BackendManager", "$name-end: error")
                        // For example, a 401 whose body parses with a message uses that message;
                        // an unreadable body falls back to call.message().
                        subscriber.onError(CustomHttpError(
                                simpleResponse?.message ?: call.message(), call.code(), error, errorData))
                        // Returning here keeps onCompleted from following onError.
                        return
                    }
                }
            }
            subscriber.onCompleted()
        } catch(e: UnknownHostException) {
            // Only UnknownHostException and SSLPeerUnverifiedException are converted; other
            // exceptions propagate unchanged.
            logd("getErrorMessage", "exception ${e?.localizedMessage}")
            throw Exception(App.context.getString(R.string.network_connection_error))
        } catch (e: SSLPeerUnverifiedException) {
            logd("getErrorMessage", "exception ${e?.localizedMessage}")
            BackendManager.launchMaintenanceScreen()
            throw Exception()
        }
    }

}
