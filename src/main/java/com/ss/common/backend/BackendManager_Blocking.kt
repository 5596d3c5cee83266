/*
 * Extension functions on BackendManager block, unblock and list blocked users. Each one wraps a
 * Retrofit call in an Observable that runs when subscribed, on the io scheduler, and delivers
 * results on the Android main thread. executeCall does the work. On success it emits the body, or
 * the parsed body of a 422 response, then completes. Any other HTTP status ends in a
 * CustomHttpError. A failed host lookup is rethrown with a localized network message. An SSL peer
 * verification failure opens the maintenance screen before throwing.
 */
package com.ss.common.backend

import com.mcxiaoke.koi.log.logd
import com.ss.App
import com.ss.R
import com.ss.common.Constants
import com.ss.common.backend.api.CustomHttpError
import com.ss.common.backend.api.ErrorReason
import com.ss.common.backend.api.ItemsListResponse
import com.ss.common.backend.api.MessageResponse
import com.ss.common.backend.api.SimpleMessageResponse
import com.ss.common.backend.api.UserResponse
import com.google.gson.reflect.TypeToken
import java.net.UnknownHostException
import javax.net.ssl.SSLPeerUnverifiedException
import kotlin.io.readText
import retrofit2.Call
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * Nothing runs until subscription. subscribeOn moves the synchronous execute() inside executeCall
 * off the caller's thread, and observeOn makes onNext and onError arrive on the main thread.
 */
fun BackendManager.blockUser(userId: Int): Observable<MessageResponse> =
        executeCall(api.blockUser(userId), "blockUser")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())

fun BackendManager.unBlockUser(userId: Int): Observable<MessageResponse> =
        executeCall(api.unBlockUser(userId), "unBlockUser")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())

/**
 * pageSize defaults to Constants.PER_PAGE. sorters and query are passed to the api call as null
 * when the caller omits them.
 */
fun BackendManager.getBlockedUsers(page: Int, pageSize: Int = Constants.PER_PAGE, sorters: String? = null, query: String? = null): Observable<ItemsListResponse<UserResponse>> =
        executeCall(api.getBlockedUsers(page, pageSize, sorters, query), "getBlockedUsers")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())

/** Runs the call; a 422 response is parsed into [T] and emitted, other failures end in a [CustomHttpError]. */
private inline fun <reified T> executeCall(apiCall: Call<T>, name: String): Observable<T> =
        Observable.create<T> { subscriber ->
            try {
                // execute() blocks whatever thread subscribes, which is why every caller above
                // applies subscribeOn(Schedulers.io()).
                apiCall.execute().let { call ->
                    when {
                        call.isSuccessful -> {
                            logd("BackendManager", "$name-end: success")
                            subscriber.onNext(call.body())
                        }
                        // A 422 is emitted as a value rather than an error. The body is parsed
                        // with a TypeToken built from the reified T. A missing or unparseable body
                        // emits null.
                        call.code() == 422 -> {
                            logd("BackendManager", "$name-end: success 422")
                            subscriber.onNext(call.errorBody()?.let { try {
                                BackendManager.gson.fromJson<T>(it.charStream(), object : TypeToken<T>() {}.type)
                            } catch (e: Exception) {
                                null
                            }})
                        }
                        else -> {
                            // The error body is read into a string once, so it can be parsed twice
                            // below: once as SimpleMessageResponse and once as T. A failed read
                            // leaves it null, which makes both parses null.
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
                            // ErrorReason.parse receives null whenever the body had no parseable
                            // reason.
                            val error =
                                    ErrorReason.parse(simpleResponse?.reason)
                            val errorData = rawRequest?.let {
                                try {
                                    BackendManager.gson.fromJson<T>(rawRequest, object : TypeToken<T>() {}.type)
                                } catch (e: Exception) {
                                    null
                                }
                            }

                            logd("BackendManager", "$name-end: error")
                            // The server's message wins over the HTTP status text. For example, a
                            // 500 whose body lacks a message uses call.message().
                            subscriber.onError(CustomHttpError(
                                    simpleResponse?.message ?: call.message(), call.code(), error, errorData))
                            // Returning skips onCompleted, so a subscriber gets either one onError
                            // or one onNext followed by onCompleted.
                            return@create
                        }
                    }
                }
                subscriber.onCompleted()
            } catch (e: UnknownHostException) {
                // Only these two exception types are caught. Any other exception from execute()
                // leaves the lambda unchanged.
                logd("getErrorMessage", "exception ${e.localizedMessage}")
                throw Exception(App.context.getString(R.string.network_connection_error))
            } catch (e: SSLPeerUnverifiedException) {
                logd("getErrorMessage", "exception ${e.localizedMessage}")
                // The maintenance screen is launched before throwing, so the UI switches even
                // though the thrown Exception carries no message.
                BackendManager.launchMaintenanceScreen()
                throw Exception()
            }
        }
