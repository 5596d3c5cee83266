/*
 * Wraps three message board API calls as RxJava observables: fetching a page of threads by
 * category id, sorters and query, and favoriting or unfavoriting one thread. Each method runs its
 * blocking call on the IO scheduler and delivers results on the main thread. A successful body is
 * emitted and the stream completes. HTTP 422 is also emitted as a value, decoded from the error
 * body. Any other status ends the stream with a CustomHttpError. Unknown hosts and unverified SSL
 * peers are rethrown as plain exceptions, the latter after opening the maintenance screen.
 */
package com.ss.common.backend

import com.google.gson.reflect.TypeToken
import com.mcxiaoke.koi.log.logd
import com.ss.App
import com.ss.R
import com.ss.common.Constants
import com.ss.common.backend.api.CustomHttpError
import com.ss.common.backend.api.ErrorReason
import com.ss.common.backend.api.ItemsListResponse
import com.ss.common.backend.api.MbThreadResponse
import com.ss.common.backend.api.MessageResponse
import com.ss.common.backend.api.SimpleMessageResponse

import java.net.UnknownHostException

import javax.net.ssl.SSLPeerUnverifiedException

import kotlin.io.readText

import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * MessageBoard
 */

@Suppress("UNCHECKED_CAST")
internal fun BackendManager.getMbThreads(categoryId: Int,
                                         page: Int, pageSize: Int = Constants.PER_PAGE,
                                         sorters: String? = null, query: String? = null):
        Observable<ItemsListResponse<MbThreadResponse>> {

    // The call is built when getMbThreads is invoked, but nothing goes over the network until the
    // returned observable is subscribed.
    val apiCall = api.getMbThreads(categoryId, page, pageSize, sorters, query)

    return Observable.create(Observable.OnSubscribe<ItemsListResponse<MbThreadResponse>> {
        subscriber ->
        try {
            // execute blocks the current thread, which is why the chain subscribes on the IO
            // scheduler below.
            val response = apiCall.execute()
            if (response.isSuccessful) {
                logd("BackendManager", "getMbThreads-end: success")
                subscriber.onNext(response.body())
            } else {
                // A 422 is treated as a regular result: the error body is decoded and emitted
                // through onNext, then the stream completes; if decoding fails, null is emitted
                // instead.
                if (response.code() == 422) {
                    logd("BackendManager", "getMbThreads-end: success 422")
                    // Gson is given the full generic type, so the items are parsed as threads.
                    val bodyResponse = response.errorBody()?.let {
                        try {
                            gson.fromJson<ItemsListResponse<MbThreadResponse>>(it.charStream(), object : TypeToken<ItemsListResponse<MbThreadResponse>>() {}.type)
                        } catch (e: Exception) {
                            null
                        }
                    }
                    subscriber.onNext(bodyResponse)
                } else {
                    // The error body is read into a string once so it can be decoded twice below;
                    // if the read fails, body stays null and both decodes are skipped.
                    var body: String? = null
                    try {
                        body = response.errorBody()?.charStream()?.readText()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    val bodyResponse = body?.let {
                        try {
                            gson.fromJson(body, SimpleMessageResponse::class.java)
                        } catch (e: Exception) {
                            null
                        }
                    }
                    // The reason comes from the SimpleMessageResponse decode; with no body or an
                    // unparsable one, null is passed to ErrorReason.parse.
                    val reason = ErrorReason.parse(bodyResponse?.reason)

                    // This decode uses the raw class, so Gson has no element type for the items;
                    // the result rides on the CustomHttpError as its payload.
                    val bodyResponse2 = body?.let {
                        try {
                            gson.fromJson(body, ItemsListResponse::class.java)
                        } catch (e: Exception) {
                            null
                        }
                    }

                    logd("BackendManager", "getMbThreads-end: error")
                    // The server's message is preferred, so a 500 with no readable body falls back
                    // to the HTTP status message.
                    subscriber.onError(CustomHttpError(
                            bodyResponse?.message ?: response.message(),
                            response.code(), reason, bodyResponse2))
                    // Leaves without calling onCompleted, because onError has already ended the
                    // stream.
                    return@OnSubscribe
                }
            }
            // Reached only after onNext on success or 422; the other error path returned above.
            subscriber.onCompleted()
        } catch (e: UnknownHostException) {
            // An unresolved host becomes an exception carrying the localized network error text,
            // which ends the stream as an error.
            logd("getErrorMessage", "exception ${e.localizedMessage}")
            val errorMessage = App.context.getString(R.string.network_connection_error)
            throw Exception(errorMessage)
        } catch (e: SSLPeerUnverifiedException) {
            logd("getErrorMessage", "exception ${e.localizedMessage}")
            // An unverified SSL peer opens the maintenance screen, and then the stream fails with
            // an exception that has no message.
            BackendManager.launchMaintenanceScreen()
            throw Exception()
        }
    })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
}


/**
 * Follows the same flow as getMbThreads to favorite one thread; both the 422 value and the error
 * payload are decoded as MessageResponse.
 */
internal fun BackendManager.favoriteMbThread(threadId: Int): Observable<MessageResponse> {

    val apiCall = api.favoriteMbThread(threadId)

    return Observable.create(Observable.OnSubscribe<MessageResponse> {
        subscriber ->
        try {
            val response = apiCall.execute()
            if (response.isSuccessful) {
                logd("BackendManager", "favoriteMbThread-end: success")
                subscriber.onNext(response.body())
            } else {
                if (response.code() == 422) {
                    logd("BackendManager", "favoriteMbThread-end: success 422")
                    // Unlike getMbThreads, this decode uses a plain class, because MessageResponse
                    // needs no generic type information.
                    val bodyResponse = response.errorBody()?.let {
                        try {
                            gson.fromJson(it.charStream(), MessageResponse::class.java)
                        } catch (e: Exception) {
                            null
                        }
                    }
                    subscriber.onNext(bodyResponse)
                } else {
                    var body: String? = null
                    try {
                        body = response.errorBody()?.charStream()?.readText()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    val bodyResponse = body?.let {
                        try {
                            gson.fromJson(body, SimpleMessageResponse::class.java)
                        } catch (e: Exception) {
                            null
                        }
                    }
                    // The reason and message are taken from the same text as the payload, so a
                    // single body serves for all three fields.
                    val reason = ErrorReason.parse(bodyResponse?.reason)

                    val bodyResponse2 = body?.let {
                        try {
                            gson.fromJson(body, MessageResponse::class.java)
                        } catch (e: Exception) {
                            null
                        }
                    }

                    logd("BackendManager", "favoriteMbThread-end: error")
                    subscriber.onError(CustomHttpError(
                            bodyResponse?.message ?: response.message(),
                            response.code(), reason, bodyResponse2))
                    return@OnSubscribe
                }
            }
            subscriber.onCompleted()
        } catch (e: UnknownHostException) {
            logd("getErrorMessage", "exception ${e.localizedMessage}")
            val errorMessage = App.context.getString(R.string.network_connection_error)
            throw Exception(errorMessage)
        } catch (e: SSLPeerUnverifiedException) {
            logd("getErrorMessage", "exception ${e.localizedMessage}")
            BackendManager.launchMaintenanceScreen()
            throw Exception()
        }
    })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
}

/**
 * Mirrors favoriteMbThread against the unfavorite endpoint, with the same 422, error and exception
 * handling.
 */
internal fun BackendManager.unFavoriteMbThread(threadId: Int): Observable<MessageResponse> {

    val apiCall = api.unFavoriteMbThread(threadId)

    return Observable.create(Observable.OnSubscribe<MessageResponse> {
        subscriber ->
        try {
            val response = apiCall.execute()
            if (response.isSuccessful) {
                logd("BackendManager", "unFavoriteMbThread-end: success")
                subscriber.onNext(response.body())
            } else {
                if (response.code() == 422) {
                    logd("BackendManager", "unFavoriteMbThread-end: success 422")
                    val bodyResponse = response.errorBody()?.let {
                        try {
                            gson.fromJson(it.charStream(), MessageResponse::class.java)
                        } catch (e: Exception) {
                            null
                        }
                    }
                    subscriber.onNext(bodyResponse)
                } else {
                    var body: String? = null
                    try {
                        body = response.errorBody()?.charStream()?.readText()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    val bodyResponse = body?.let {
                        try {
                            gson.fromJson(body, SimpleMessageResponse::class.java)
                        } catch (e: Exception) {
                            null
                        }
                    }
                    val reason = ErrorReason.parse(bodyResponse?.reason)

                    val bodyResponse2 = body?.let {
                        try {
                            gson.fromJson(body, MessageResponse::class.java)
                        } catch (e: Exception) {
                            null
                        }
                    }

                    logd("BackendManager", "unFavoriteMbThread-end: error")
                    subscriber.onError(CustomHttpError(
                            bodyResponse?.message ?: response.message(),
                            response.code(), reason, bodyResponse2))
                    return@OnSubscribe
                }
            }
            // As in the other two methods, this is reached only after an emitted value; the error
            // path returned earlier.
            subscriber.onCompleted()
        } catch (e: UnknownHostException) {
            logd("getErrorMessage", "exception ${e.localizedMessage}")
            val errorMessage = App.context.getString(R.string.network_connection_error)
            throw Exception(errorMessage)
        } catch (e: SSLPeerUnverifiedException) {
            logd("getErrorMessage", "exception ${e.localizedMessage}")
            BackendManager.launchMaintenanceScreen()
            throw Exception()
        }
    })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
}
