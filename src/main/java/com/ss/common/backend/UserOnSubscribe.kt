/*
 * Converts one Retrofit call into an RxJava 1 source that blocks on the request when subscribed. A
 * 2xx body is emitted and completed, and a 422 body is decoded as a UserResponse and emitted as an
 * ordinary result. Other statuses fail with a CustomHttpError that carries any decoded
 * UserResponse. Unknown-host and unverified-peer exceptions are rethrown as plain exceptions.
 */
package com.ss.common.backend

import com.mcxiaoke.koi.log.logd
import com.ss.App
import com.ss.R
import com.ss.common.backend.api.CustomHttpError
import com.ss.common.backend.api.ErrorReason
import com.ss.common.backend.api.SimpleMessageResponse
import com.ss.common.backend.api.UserResponse
import java.net.UnknownHostException
import javax.net.ssl.SSLPeerUnverifiedException
import kotlin.io.readText
import retrofit2.Call
import rx.Observable
import rx.Subscriber

/**
 * A Retrofit Call can run only once, so each instance suits one subscription; name only tags the
 * log lines.
 */
class UserOnSubscribe<T>(private val retrofitCall: Call<*>, private val name: String) : Observable.OnSubscribe<T> {

    override fun call(subscriber: Subscriber<in T>) {
        try {
            val response = retrofitCall.execute()

            if (response.isSuccessful) {
                logd("BackendManager", "$name-end: success")
                // The unchecked cast means a wrong T appears only in the subscriber, and a null
                // body is emitted as null.
                subscriber.onNext(response.body() as T)
            } else {
                // 422: the error body is parsed as the expected result and emitted
                if (response.code() == 422) {
                    logd("BackendManager", "$name-end: success 422")
                    val responseErrorBody = response.errorBody()?.let {
                        try {
                            BackendManager.gson.fromJson(it.charStream(), UserResponse::class.java)
                        } catch (ex: Exception) {
                            null
                        }
                    }
                    // A missing or malformed body results in null being emitted, and the stream
                    // then completes.
                    subscriber.onNext(responseErrorBody as T)
                } else {
                    // The stream is consumed only once, so its text is kept for both the message
                    // parse and the UserResponse parse.
                    val msgResponseAsString: String? = try {
                        response.errorBody()?.charStream()?.readText()
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                        null
                    }

                    val error: SimpleMessageResponse? = if (msgResponseAsString != null) {
                        try {
                            BackendManager.gson.fromJson(msgResponseAsString, SimpleMessageResponse::class.java)
                        } catch (ex: Exception) {
                            null
                        }
                    } else {
                        null
                    }

                    val reason = ErrorReason.parse(error?.reason)
                    val user: UserResponse? = if (msgResponseAsString != null) {
                        try {
                            BackendManager.gson.fromJson(msgResponseAsString, UserResponse::class.java)
                        } catch (ex: Exception) {
                            null
                        }
                    } else {
                        null
                    }

                    logd("BackendManager", "$name-end: error")
                    // For example, a 401 with a non-JSON body yields response.message(), code 401
                    // and a null user; the return stops onCompleted from following onError.
                    subscriber.onError(CustomHttpError(error?.message ?: response.message(), response.code(), reason, user))
                    return
                }
            }
            subscriber.onCompleted()
        } catch (UnknownHostException: UnknownHostException) {
            logd("getErrorMessage", "exception ${UnknownHostException.localizedMessage}")
            // Thrown out of call with a localized network message instead of being sent to
            // onError.
            throw Exception(App.context.getString(R.string.network_connection_error))
        } catch (ex: SSLPeerUnverifiedException) {
            logd("getErrorMessage", "exception ${ex.localizedMessage}")
            // Shows the maintenance screen, then throws a message-less exception.
            BackendManager.launchMaintenanceScreen()
            throw Exception()
        }
    }

}
