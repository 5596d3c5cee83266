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
class UserProfileOnSubscribe<T>(private val call: Call<*>, private val name: String) : Observable.OnSubscribe<T> {

    /**
     * Blocks the subscribing thread while the request runs. A retrofit Call executes only once, so
     * subscribing again fails.
     */
    override fun call(subscriber: Subscriber<in T>) {
        try {
            with(call.execute()) {
                if (isSuccessful) {
                    logd("BackendManager", "$name-end: success")
                    // Unchecked cast, so T must match the body type of the call.
                    subscriber.onNext(body() as T)
                } else if (code() == 422) {
                    logd("BackendManager", "$name-end: success 422")
                    // Response with code 422 will contain errorBody with error or success information.
                    subscriber.onNext(
                            errorBody()?.let {
                                try {
                                    // A 422 is delivered via onNext, not onError. An unparseable
                                    // body is emitted as null.
                                    BackendManager.gson.fromJson(it.charStream(), UserResponse::class.java)
                                } catch (e: Exception) {
                                    null
                                }
                            } as T?
                    )
                } else {
                    // Error responses may contain an object of type SimpleMessageResponse or UserResponse.
                    var bodyContent: String? = null
                    try {
                        // On a read failure bodyContent stays null, neither parse runs and the
                        // HTTP status message is used instead.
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
                    // Runs even without a parsed SimpleMessageResponse, and then receives null.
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
            // The thrown exception carries only the localized text, not the original cause.
            throw Exception(App.context.getString(R.string.network_connection_error))
        }catch (e: SSLPeerUnverifiedException) {
            logd("getErrorMessage", "exception ${e.localizedMessage}")
            // The maintenance screen is launched first. The exception thrown afterwards has no
            // message.
            BackendManager.launchMaintenanceScreen()
            throw Exception()
        }
    }
}
