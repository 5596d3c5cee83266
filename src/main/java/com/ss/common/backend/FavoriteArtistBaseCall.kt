/*
 * Adapts a Retrofit call to an RxJava 1 OnSubscribe that executes it synchronously when
 * subscribed. Success and 422 responses both end as a value plus completion, the 422 value being
 * the error body parsed into a MessageResponse. Other failure codes become one CustomHttpError,
 * whose message, reason and MessageResponse payload all come from a single read of the error body.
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

class FavoriteArtistBaseCall<T>(
        private val apiCall: Call<*>,
        private val name: String) : Observable.OnSubscribe<T> {

    override fun call(subscriber: Subscriber<in T>) {
        try {
            // Blocks the subscribing thread; exceptions other than the two caught below, such as
            // other IOExceptions, leave call as they are.
            val response = apiCall.execute()
            if (response.isSuccessful) {
                logd("BackendManager", "$name-end: success")
                // The body is cast unchecked to T, so a mismatched T shows up only where the value
                // is used.
                subscriber.onNext(response.body() as T)
            } else {
                if (response.code() == 422) {
                    logd("BackendManager", "$name-end: success 422")
                    val commentKindCheckResult = try {
                        BackendManager.gson.fromJson(response.errorBody()?.charStream(), MessageResponse::class.java)
                    } catch (e: Exception) {
                        null
                    }

                    subscriber.onNext(commentKindCheckResult as T)
                } else {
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

                    // ErrorReason.parse receives null whenever the body could not be read or
                    // parsed.
                    val reason = ErrorReason.parse(errorMessageSS?.reason)

                    val errorMessageSS2 = try {
                        errorMessageStr?.let { BackendManager.gson.fromJson(it, MessageResponse::class.java) }
                    } catch (e: Exception) {
                        null
                    }

                    logd("BackendManager", "$name-end: error")

                    subscriber.onError(CustomHttpError(errorMessageSS
                            ?.message
                            ?: response.message(), response.code(), reason, errorMessageSS2))
                    return
                }
            }
            subscriber.onCompleted()
        } catch (e: UnknownHostException) {
            logd("getErrorMessage", "exception ${e.localizedMessage}")
            // Callers see only the localized network-error string; the host detail goes to the log
            // alone.
            throw Exception(App.context.getString(R.string.network_connection_error))
        } catch (e: SSLPeerUnverifiedException) {
            logd("getErrorMessage", "exception ${e.localizedMessage}")
            // The maintenance screen is launched first; the Exception thrown afterwards carries no
            // message.
            BackendManager.launchMaintenanceScreen()
            throw Exception()
        }
    }
}
