/*
 * Wraps four blocking invite requests (one page of the list, one invite's details, accepting and
 * declining) in RxJava 1 Observables. Each request runs on the IO scheduler, and its results are
 * delivered on the Android main thread. All four follow the same path. A successful response emits
 * its body and completes. A 422 response emits its error body, parsed as the success type, and
 * completes. Any other status fails the stream with a CustomHttpError carrying the server message,
 * the parsed reason and a best-effort payload, while an unknown host or an unverified SSL peer is
 * turned into a thrown exception.
 */
package com.ss.common.backend

import com.google.gson.reflect.TypeToken
import com.mcxiaoke.koi.log.logd
import com.ss.App
import com.ss.R
import com.ss.common.Constants
import com.ss.common.backend.api.CustomHttpError
import com.ss.common.backend.api.ErrorReason
import com.ss.common.backend.api.InviteResponse
import com.ss.common.backend.api.ItemsListResponse
import com.ss.common.backend.api.MessageResponse
import com.ss.common.backend.api.SimpleMessageResponse

import java.net.UnknownHostException

import javax.net.ssl.SSLPeerUnverifiedException

import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * Requests one page of invites. pageSize defaults to Constants.PER_PAGE, and null sorters or query
 * values are handed to the api unchanged.
 */
fun BackendManager.getInvites(page: Int,
                              pageSize: Int = Constants.PER_PAGE,
                              sorters: String? = null,
                              query: String? = null): Observable<ItemsListResponse<InviteResponse>> {

    // The call object is built when this function runs, before any subscription, and the lambda
    // below executes that same object.
    val webCall = api.getInvites(page, pageSize, sorters, query)

    return Observable
        .create<ItemsListResponse<InviteResponse>> { subscriber ->
            val logTag = "getInvites"
            try {
                // execute() blocks until the response arrives, which is why the chain ends by
                // moving subscription to Schedulers.io().
                val response = webCall.execute()
                when {
                    response.isSuccessful -> {
                        logd("BackendManager", "$logTag-end: success")
                        // Whatever body() returns, including null, is emitted as the single item.
                        subscriber.onNext(response.body())
                    }
                    // A 422 is treated as a result rather than a failure: subscribers get onNext
                    // and then onCompleted, never onError.
                    response.code() == 422 -> {
                        logd("BackendManager", "$logTag-end: success 422")
                        // If there is no error body or it fails to parse, data stays null and null
                        // is emitted, so subscribers must accept a null item on this path.
                        val data = response.errorBody()?.let {
                            try {
                                // Gson is given the full generic type, so the items are parsed as
                                // invites.
                                BackendManager.gson.fromJson<ItemsListResponse<InviteResponse>>(it.charStream(), object : TypeToken<ItemsListResponse<InviteResponse>>() {}.type)
                            } catch (ex: Exception) {
                                null
                            }
                        }
                        subscriber.onNext(data)
                    }
                    else -> {
                        // The error body is read once into a string because the same text is
                        // parsed twice below, once for message and reason and once for the
                        // payload. A read failure is printed and leaves errorText null, which
                        // makes both parses yield null.
                        val errorText: String? = try {
                            response.errorBody()?.charStream()?.readText()
                        } catch (e: Exception) {
                            e.printStackTrace()
                            null
                        }
                        val message = try {
                            errorText?.let {
                                // A body that is not JSON, such as a plain-text error page, makes
                                // Gson throw here, and the catch turns that into a null message.
                                BackendManager.gson.fromJson(errorText, SimpleMessageResponse::class.java)
                            }
                        } catch (e: Exception) {
                            null
                        }
                        // parse is called even when no reason was found, so it must accept null.
                        val reason = ErrorReason.parse(message?.reason)
                        val data = try {
                            errorText?.let {
                                // The same text is also read as a page of invites so the error can
                                // carry any items the server sent, and a parse failure leaves data
                                // null.
                                BackendManager.gson.fromJson<ItemsListResponse<InviteResponse>>(errorText, object : TypeToken<ItemsListResponse<InviteResponse>>() {}.type)
                            }
                        } catch (e: Exception) {
                            null
                        }

                        logd("BackendManager", "$logTag-end: error")
                        // The server's message wins and the HTTP status message is the fallback;
                        // for example, a 500 with a plain-text body gives a null message, so the
                        // status line text such as Internal Server Error is used.
                        subscriber.onError(CustomHttpError(message?.message ?: response.message(), response.code(), reason, data))
                        // Returning here skips the onCompleted below, so this stream ends with
                        // onError alone.
                        return@create
                    }
                }
                // Reached only from the success and 422 branches, each of which has emitted
                // exactly one item.
                subscriber.onCompleted()

            } catch (e: UnknownHostException) {
                logd("getErrorMessage", "exception " + e.localizedMessage)
                // The lookup failure is rethrown out of the lambda as a plain Exception whose
                // message is the localized network-error string, not passed to onError; other
                // IOExceptions from execute() are not caught here.
                throw Exception(App.context.getString(R.string.network_connection_error))

            } catch (e: SSLPeerUnverifiedException) {
                logd("getErrorMessage", "exception " + e.localizedMessage)
                // The maintenance screen is launched first, then an Exception with no message is
                // thrown, so subscribers get no text describing this failure.
                BackendManager.launchMaintenanceScreen()
                throw Exception()
            }
        }
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
}

/**
 * Fetches one invite by id with the same status handling as getInvites, but parses error bodies
 * through InviteResponse's class because that type has no generic parameter needing a TypeToken.
 */
fun BackendManager.getInviteDetails(inviteId: String): Observable<InviteResponse> {

    val webCall = api.getInviteDetails(inviteId)

    return Observable
        .create<InviteResponse> { subscriber ->
            val logTag = "getInviteDetails"
            try {
                val response = webCall.execute()
                when {
                    response.isSuccessful -> {
                        logd("BackendManager", "$logTag-end: success")
                        subscriber.onNext(response.body())
                    }
                    response.code() == 422 -> {
                        logd("BackendManager", "$logTag-end: success 422")
                        val data = response.errorBody()?.let {
                            try {
                                // On a 422 the error body is parsed straight from the stream,
                                // since this path reads it only once.
                                BackendManager.gson.fromJson(it.charStream(), InviteResponse::class.java)
                            } catch (ex: Exception) {
                                null
                            }
                        }
                        subscriber.onNext(data)
                    }
                    else -> {
                        val errorText: String? = try {
                            response.errorBody()?.charStream()?.readText()
                        } catch (e: Exception) {
                            e.printStackTrace()
                            null
                        }
                        val message = try {
                            errorText?.let {
                                BackendManager.gson.fromJson(errorText, SimpleMessageResponse::class.java)
                            }
                        } catch (e: Exception) {
                            null
                        }
                        val reason = ErrorReason.parse(message?.reason)
                        val data = try {
                            errorText?.let {
                                // Gson fills only the fields that match, so a plain message body
                                // can still produce an InviteResponse here with the unmatched
                                // fields left unset.
                                BackendManager.gson.fromJson(errorText, InviteResponse::class.java)
                            }
                        } catch (e: Exception) {
                            null
                        }

                        logd("BackendManager", "$logTag-end: error")
                        subscriber.onError(CustomHttpError(message?.message ?: response.message(), response.code(), reason, data))
                        return@create
                    }
                }
                // onCompleted follows the single onNext of the success or 422 branch.
                subscriber.onCompleted()

            } catch (e: UnknownHostException) {
                logd("getErrorMessage", "exception " + e.localizedMessage)
                throw Exception(App.context.getString(R.string.network_connection_error))

            } catch (e: SSLPeerUnverifiedException) {
                logd("getErrorMessage", "exception " + e.localizedMessage)
                BackendManager.launchMaintenanceScreen()
                throw Exception()
            }
        }
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
}

/**
 * Accepts an invite by id and emits the server's MessageResponse. A 422 also arrives as an item,
 * so callers must inspect its content rather than rely on onError to see it.
 */
fun BackendManager.acceptInvite(inviteId: String): Observable<MessageResponse> {

    val webCall = api.acceptInvite(inviteId)

    return Observable
        .create<MessageResponse> { subscriber ->
            val logTag = "acceptInvite"
            try {
                val response = webCall.execute()
                when {
                    response.isSuccessful -> {
                        logd("BackendManager", "$logTag-end: success")
                        subscriber.onNext(response.body())
                    }
                    response.code() == 422 -> {
                        logd("BackendManager", "$logTag-end: success 422")
                        val data = response.errorBody()?.let {
                            try {
                                // The 422 body is parsed as MessageResponse, the same type as the
                                // success body, so subscribers handle both outcomes with one type.
                                BackendManager.gson.fromJson(it.charStream(), MessageResponse::class.java)
                            } catch (ex: Exception) {
                                null
                            }
                        }
                        subscriber.onNext(data)
                    }
                    else -> {
                        val errorText: String? = try {
                            response.errorBody()?.charStream()?.readText()
                        } catch (e: Exception) {
                            e.printStackTrace()
                            null
                        }
                        val message = try {
                            errorText?.let {
                                BackendManager.gson.fromJson(errorText, SimpleMessageResponse::class.java)
                            }
                        } catch (e: Exception) {
                            null
                        }
                        val reason = ErrorReason.parse(message?.reason)
                        val data = try {
                            errorText?.let {
                                // This text was already parsed once as SimpleMessageResponse
                                // above, and here the same text is parsed into MessageResponse to
                                // serve as the error's payload.
                                BackendManager.gson.fromJson(errorText, MessageResponse::class.java)
                            }
                        } catch (e: Exception) {
                            null
                        }

                        logd("BackendManager", "$logTag-end: error")
                        subscriber.onError(CustomHttpError(message?.message ?: response.message(), response.code(), reason, data))
                        return@create
                    }
                }
                subscriber.onCompleted()

            } catch (e: UnknownHostException) {
                logd("getErrorMessage", "exception " + e.localizedMessage)
                throw Exception(App.context.getString(R.string.network_connection_error))

            } catch (e: SSLPeerUnverifiedException) {
                logd("getErrorMessage", "exception " + e.localizedMessage)
                // The maintenance screen call happens on the IO thread that runs this lambda,
                // since the throw below comes before any observeOn hand-off.
                BackendManager.launchMaintenanceScreen()
                throw Exception()
            }
        }
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
}

/**
 * Declines an invite by id; apart from the api call and log tag it matches acceptInvite step for
 * step, so a change to the status handling here applies equally to the other three functions.
 */
fun BackendManager.declineInvite(inviteId: String): Observable<MessageResponse> {

    val webCall = api.declineInvite(inviteId)

    return Observable
        .create<MessageResponse> { subscriber ->
            val logTag = "declineInvite"
            try {
                val response = webCall.execute()
                when {
                    response.isSuccessful -> {
                        logd("BackendManager", "$logTag-end: success")
                        subscriber.onNext(response.body())
                    }
                    response.code() == 422 -> {
                        logd("BackendManager", "$logTag-end: success 422")
                        val data = response.errorBody()?.let {
                            try {
                                BackendManager.gson.fromJson(it.charStream(), MessageResponse::class.java)
                            } catch (ex: Exception) {
                                null
                            }
                        }
                        // A null item here means the 422 carried no readable body.
                        subscriber.onNext(data)
                    }
                    else -> {
                        val errorText: String? = try {
                            response.errorBody()?.charStream()?.readText()
                        } catch (e: Exception) {
                            e.printStackTrace()
                            null
                        }
                        val message = try {
                            errorText?.let {
                                BackendManager.gson.fromJson(errorText, SimpleMessageResponse::class.java)
                            }
                        } catch (e: Exception) {
                            null
                        }
                        val reason = ErrorReason.parse(message?.reason)
                        val data = try {
                            errorText?.let {
                                BackendManager.gson.fromJson(errorText, MessageResponse::class.java)
                            }
                        } catch (e: Exception) {
                            null
                        }

                        logd("BackendManager", "$logTag-end: error")
                        // The CustomHttpError keeps the raw status code alongside the parsed
                        // reason, so callers can branch on either.
                        subscriber.onError(CustomHttpError(message?.message ?: response.message(), response.code(), reason, data))
                        return@create
                    }
                }
                subscriber.onCompleted()

            } catch (e: UnknownHostException) {
                logd("getErrorMessage", "exception " + e.localizedMessage)
                // Both handlers log under the getErrorMessage tag and then throw, so nothing after
                // the try runs and no onCompleted is sent.
                throw Exception(App.context.getString(R.string.network_connection_error))

            } catch (e: SSLPeerUnverifiedException) {
                logd("getErrorMessage", "exception " + e.localizedMessage)
                BackendManager.launchMaintenanceScreen()
                throw Exception()
            }
        }
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
}
