/*
 * Bridges a Retrofit call to an RxJava 1 Observable by running it synchronously inside
 * OnSubscribe.call. A 2xx response emits its body and completes. A 422 response emits its error
 * body parsed as MessageResponse and completes, so callers see validation replies as normal
 * values. Any other status becomes a CustomHttpError in onError, carrying the server message or
 * HTTP reason phrase, the code, a parsed ErrorReason and the full parsed body. Host lookup
 * failures and unverified TLS peers are rethrown as generic Exceptions, the latter after launching
 * the maintenance screen.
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
import retrofit2.Call
import rx.Observable
import rx.Subscriber

class UpdateProfilePasswordOnSubscribe<T>(private val call: Call<*>, private val name: String) : Observable.OnSubscribe<T> {
    @Suppress("UNCHECKED_CAST")
    override fun call(subscriber: Subscriber<in T>) {
        try {
            // Synchronous: the subscriber's thread waits here, and the Call must not have been
            // executed before.
            val response = call.execute()
            if (response.isSuccessful) {
                logd("BackendManager", "$name-end: success")
                // The cast is unchecked, so T has to cover both this body and MessageResponse.
                subscriber.onNext(response.body() as T)
            } else {
                // A 422 body is delivered as a regular result, not as an error
                if (response.code() == 422) {                    logd("BackendManager", "$name-end: success 422")
                    val responseErrorFull = try {
                        // When errorBody() is null, the !! throws, the catch returns null, and
                        // null is emitted.
                        BackendManager.gson.fromJson(response.errorBody()!!.charStream(), MessageResponse::class.java)
                    } catch (e: Exception) {
                        null
                    }
                    subscriber.onNext(responseErrorFull as T)
                } else {
                    val errorString = try {
                        // The body stream can be consumed only once, so it is buffered as text for
                        // the two parses that follow.
                        response.errorBody()?.charStream()?.readText()
                    } catch (e: Exception) {
                        e.printStackTrace()
                        null
                    }
                    val responseError = try {
                        if(errorString != null) BackendManager.gson.fromJson(errorString, SimpleMessageResponse::class.java) else null
                    } catch (e: Exception) {
                        null
                    }

                    // A null reason reaches the parser whenever the body was missing or not valid
                    // JSON.
                    val errorReason = ErrorReason.parse(responseError?.reason)

                    val responseErrorFull = try {
                        if(errorString != null) BackendManager.gson.fromJson(errorString, MessageResponse::class.java) else null
                    } catch (e: Exception) {
                        null
                    }
                    logd("BackendManager", "$name-end: error")
                    // If no message was parsed, the HTTP reason phrase is used, for example for a
                    // 503 with an empty body.
                    val customHttpError = CustomHttpError(responseError?.message ?: response.message(), response.code(), errorReason , responseErrorFull)
                    subscriber.onError(customHttpError)
                    // Skipping onCompleted keeps onError as the only terminal event.
                    return
                }
            }

            subscriber.onCompleted()
        } catch (e: UnknownHostException) {
            logd("getErrorMessage", "exception ${e.localizedMessage}")
            val errorMessage = App.context.getString(R.string.network_connection_error)
            // Only these two exception types are mapped; any other exception from execute
            // propagates unchanged.
            throw Exception(errorMessage)
        }catch (e: SSLPeerUnverifiedException) {
            logd("getErrorMessage", "exception ${e.localizedMessage}")
            BackendManager.launchMaintenanceScreen()
            throw Exception()
        }
    }
}
