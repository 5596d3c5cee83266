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
 * Use this class with [Observable.create] to transform a retrofit Call to Observable<T>.
 * WARNING: The errorBody returned by the API is read as a UserResponse or a SimpleMessageResponse.
 * @param call: the retrofit Call.
 * @param name: the name of the operation used for log purposes.
 */
class UserInfoOnSubscribe<T>(private val call: Call<*>, private val name: String) : Observable.OnSubscribe<T> {

    /**
     * Executes synchronously on the subscribing thread. A retrofit Call runs only once, so a
     * second subscription to this Observable fails.
     */
    override fun call(subscriber: Subscriber<in T>) {
        try {
            with(call.execute()) {
                if (isSuccessful) {
                    logd("BackendManager", "$name-end: success")
                    // This is an unchecked cast: T must match the body type of the call.
                    subscriber.onNext(body() as T)
                } else if (code() == 422) {
                    logd("BackendManager", "$name-end: success 422")
                    // Response with code 422 will contain errorBody with error or success information.
                    subscriber.onNext(
                            errorBody()?.let {
                                try {
                                    // A 422 is emitted through onNext, not onError. An unparseable
                                    // body emits null.
                                    BackendManager.gson.fromJson(it.charStream(), UserResponse::class.java)
                                } catch (e: Exception) {
                                    null
                                }
                            } as T?
                    )
                } else {
                    // Errors may contain an object of type SimpleMessageResponse or UserResponse. If not, the message is the response message.
                    var bodyContent: String? = null
                    try {
                        // If this read throws, bodyContent stays null, neither parse runs and the
                        // message falls back to the HTTP status message.
                        bodyContent = errorBody()?.charStream()?.readText() // Content can be read only once. So we get it and read json from string instead of charStream directly
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    val simple = bodyContent?.let {
                        try {
                            BackendManager.gson.fromJson(it, SimpleMessageResponse::class.java)
                        } catch (e: Exception) {
                            null
                        }
                    }
                    // Receives null when the body was not a SimpleMessageResponse.
                    val reason = ErrorReason.parse(simple?.reason)
                    val result = bodyContent?.let {
                        try {
                            BackendManager.gson.fromJson(it, UserResponse::class.java)
                        } catch (e: Exception) {
                            null
                        }
                    }
                    logd("BackendManager", "$name-end: error")
                    subscriber.onError(CustomHttpError(simple?.message ?: message(), code(), reason, result))
                    return
                }
            }
            subscriber.onCompleted()
        } catch (e: UnknownHostException) {
            logd("getErrorMessage", "exception ${e.localizedMessage}")
            // Only the localized text survives, without the original exception as its cause.
            throw Exception(App.context.getString(R.string.network_connection_error))
        }catch (e: SSLPeerUnverifiedException) {
            logd("getErrorMessage", "exception ${e.localizedMessage}")
            // Shows the maintenance screen, then throws an exception without a message.
            BackendManager.launchMaintenanceScreen()
            throw Exception()
        }
    }
}
