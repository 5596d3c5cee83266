/*
 * Executes a Retrofit call synchronously inside an RxJava 1 OnSubscribe and reports the outcome to
 * the subscriber. A 2xx response emits its body, a 422 emits the error body parsed as
 * MessageResponse, and both then complete; other codes produce a CustomHttpError through onError.
 * Name-resolution failures become a localized Exception, and peer-verification failures open the
 * maintenance screen before throwing.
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

class FavoriteRecordingBaseCall<T>(
        private val apiCall: Call<*>,
        private val name: String) : Observable.OnSubscribe<T> {
    override fun call(subscriber: Subscriber<in T>) {
        try {
            val response = apiCall.execute()
            if (response.isSuccessful) {
                logd("BackendManager", "$name-end: success")
                subscriber.onNext(response.body() as T)
            } else {
                // 422 is handled before the general error branch, so it never becomes a
                // CustomHttpError.
                if (response.code() == 422) {
                    logd("BackendManager", "$name-end: success 422")
                    val commentKindCheckResult = try {
                        BackendManager.gson.fromJson(response.errorBody()?.charStream(), MessageResponse::class.java)
                    } catch (e: Exception) {
                        null
                    }

                    subscriber.onNext(commentKindCheckResult as T)
                } else {
                    // Read eagerly into text; if reading throws, the stack trace is printed and
                    // every later parse sees null.
                    var errorMessageStr: String? = try {
                        response.errorBody()?.charStream()?.readText()
                    } catch (e: Exception) {
                        e.printStackTrace()
                        null
                    }

                    val errorMessageSS = try {
                        errorMessageStr?.let { BackendManager.gson.fromJson(it, SimpleMessageResponse::class.java) }
                    } catch (e: Exception) {
                        null
                    }

                    val reason = ErrorReason.parse(errorMessageSS?.reason)

                    // The same text is parsed again as MessageResponse to travel inside the error
                    // as its payload.
                    val errorMessageSS2 = try {
                        errorMessageStr?.let { BackendManager.gson.fromJson(it, MessageResponse::class.java) }
                    } catch (e: Exception) {
                        null
                    }

                    logd("BackendManager", "$name-end: error")

                    // Example: a 500 whose body has message "Server busy" yields
                    // CustomHttpError("Server busy", 500, the parsed reason, that body as
                    // MessageResponse); without that field, response.message() is used.
                    subscriber.onError(CustomHttpError(errorMessageSS
                            ?.message
                            ?: response.message(), response.code(), reason, errorMessageSS2))
                    return
                }
            }
            // Reached after onNext only.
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
