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
import kotlin.io.readText
import retrofit2.Call
import rx.Observable
import rx.Subscriber

/**
 * Use this class with [Observable.create] to transform a retrofit Call to Observable<T>.
 * WARNING: The errorBody returned by the API is read as an ItemsListResponse or a SimpleMessageResponse.
 * @param call: the retrofit Call.
 * @param name: the name of the operation used for log purposes.
 */
class UserFeaturedRecordingsOnSubscribe<T>(private val call: Call<*>, private val name: String) : Observable.OnSubscribe<T> {

    /**
     * Runs the request synchronously on the subscribing thread. A retrofit Call executes only
     * once, so subscribing twice to this Observable fails.
     */
    override fun call(subscriber: Subscriber<in T>) {
        try {
            with(call.execute()) {
                if (isSuccessful) {
                    logd("BackendManager", "$name-end: success")
                    // This cast is unchecked, so T must match the body type of the call.
                    subscriber.onNext(body() as T)
                } else if (code() == 422) {
                    logd("BackendManager", "$name-end: success 422")
                    // Response with code 422 will contain errorBody with error or success information.
                    subscriber.onNext(
                        errorBody()?.let {
                            try {
                                // A 422 goes to onNext, not onError. If the body cannot be parsed,
                                // null is emitted.
                                BackendManager.gson.fromJson(it.charStream(), ItemsListResponse::class.java)
                            } catch (e: Exception) {
                                null
                            }
                        } as T?
                    )
                } else {
                    // Errors may contain an object of type SimpleMessageResponse or ItemsListResponse. If not, the message is the response message.
                    var bodyContent: String? = null
                    try {
                        // If reading fails, bodyContent stays null, both parses are skipped and
                        // the HTTP status message is used.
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
                    // This runs even when no SimpleMessageResponse was parsed, and then receives
                    // null.
                    val reason = ErrorReason.parse(simple?.reason)
                    val result = bodyContent?.let {
                        try {
                            BackendManager.gson.fromJson(it, ItemsListResponse::class.java)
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
            // Only the localized text is kept. The original exception is not attached as the
            // cause.
            throw Exception(App.context.getString(R.string.network_connection_error))
        }catch (e: SSLPeerUnverifiedException) {
            logd("getErrorMessage", "exception ${e.localizedMessage}")
            // The maintenance screen is launched before an exception with no message is thrown.
            BackendManager.launchMaintenanceScreen()
            throw Exception()
        }
    }


}
