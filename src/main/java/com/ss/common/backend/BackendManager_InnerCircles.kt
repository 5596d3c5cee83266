/*
 * Wraps the inner-circle endpoints of api as BackendManager extension functions, each returning an
 * RxJava 1 Observable that runs one HTTP call on Schedulers.io and delivers results on the Android
 * main thread. Each function builds its call object as soon as it is invoked, then executes it
 * synchronously inside Observable.create when a subscriber arrives. A 2xx response emits its body
 * and completes, and a 422 response is also emitted as a normal item after its error body is
 * parsed into the same type. Any other status ends in onError with a CustomHttpError built from
 * the error body. Unknown-host and unverified-peer failures become plain Exceptions, the second
 * only after launchMaintenanceScreen; addMemberToInnerCircle and the public
 * addMembersToInnerCircle only route to or merge the single-endpoint functions.
 */
package com.ss.common.backend

import com.google.gson.reflect.TypeToken
import com.mcxiaoke.koi.log.logd
import com.ss.App
import com.ss.R
import com.ss.common.Constants
import com.ss.common.Pref
import com.ss.common.backend.api.BaseMessageResponse
import com.ss.common.backend.api.CustomHttpError
import com.ss.common.backend.api.ErrorReason
import com.ss.common.backend.api.InnerCircleResponse
import com.ss.common.backend.api.InviteResponse
import com.ss.common.backend.api.ItemsListResponse
import com.ss.common.backend.api.MessageResponse
import com.ss.common.backend.api.RecordingResponse
import com.ss.common.backend.api.SimpleMessageResponse
import com.ss.common.backend.api.UserResponse

import java.net.UnknownHostException

import javax.net.ssl.SSLPeerUnverifiedException

import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * Pages through one user's inner circles. The endpoint is chosen from Pref.user when this function
 * runs, not when the Observable is subscribed, so a later sign-in change does not affect an
 * Observable already returned.
 */
fun BackendManager.getInnerCircles(page: Int, pageSize: Int = Constants.PER_PAGE, sorters: String? = null,
                                   query: String? = null, userId: Int): Observable<ItemsListResponse<InnerCircleResponse>> {
    // Read once here; a null user means nobody is signed in, and that case always takes the
    // per-user endpoint below.
    val user = Pref.user

    // The signed-in user's own circles come from a separate endpoint
    val apiCall = if (user != null && userId == user.id) {
        // Example: with signed-in id 7, userId 7 takes api.getInnerCircles with no id argument,
        // while userId 9, or any userId with no signed-in user, takes api.getUserInnerCircles(9,
        // ...).
        api.getInnerCircles(page, pageSize, sorters, query)
    } else api.getUserInnerCircles(userId, page, pageSize, sorters, query)

    // Nothing inside this block runs until subscription, and every subscription executes the same
    // call object built above rather than a fresh one.
    return Observable.create<ItemsListResponse<InnerCircleResponse>> {
        // s only prefixes the log messages written by this block, for example
        // "getInnerCircles-end: success".
        val s = "getInnerCircles"
        try {
            // execute() blocks the current io thread until the response arrives. Exceptions other
            // than the two caught at the end leave the block unchanged, and RxJava hands an
            // exception thrown here to the subscriber's onError.
            val response = apiCall.execute()
            // Status codes 200 to 299 count as success; every other code goes to the when below.
            if (response.isSuccessful) {
                logd("BackendManager", "$s-end: success")
                // The body is emitted without a null check, so a success reply with no body
                // reaches subscribers as a null item.
                it.onNext(response.body())
            } else {
                // Only 422 gets special handling; every other failing code shares the else branch.
                when (response.code()) {
                    // A 422 is treated as a usable result, not an error: the subscriber gets
                    // onNext and then onCompleted, so callers learn of the 422 only from the
                    // contents of the emitted object.
                    422 -> {
                        logd("BackendManager", "$s-end: success 422")
                        // json is null when there is no error body or when Gson cannot read it as
                        // the list type; both failures are swallowed here.
                        val json = try {
                            // Gson is given the full generic type, so the items are parsed as
                            // InnerCircleResponse objects.
                            response.errorBody()?.charStream()?.let { stream ->
                                gson.fromJson<ItemsListResponse<InnerCircleResponse>>(stream, object : TypeToken<ItemsListResponse<InnerCircleResponse>>() {}.type)
                            }
                        } catch (e: Exception) {
                            // A parse failure is dropped silently, unlike the read failure in the
                            // else branch, which is printed.
                            null
                        }
                        // Even a null json is emitted, so subscribers must accept a null item on
                        // the 422 path as well as on the success path.
                        it.onNext(json)
                    }
                    else -> {
                        // The error body is read completely into one string because it is parsed
                        // twice below, and a body stream can be consumed only once.
                        val errorString = try {
                            response.errorBody()?.charStream()?.readText()
                        } catch (e: Exception) {
                            // A read failure is only printed; the error is still raised below with
                            // the fallbacks that a null string produces.
                            e.printStackTrace()
                            // With a null errorString, both parses below are skipped and yield
                            // null.
                            null
                        }
                        // First parse: the text is read as SimpleMessageResponse, which supplies
                        // the message and reason fields used further down.
                        val reason = try {
                            errorString?.let { gson.fromJson(it, SimpleMessageResponse::class.java) }
                        } catch (e: Exception) {
                            // A body that is not JSON, such as a plain text or HTML page, ends up
                            // here as null.
                            null
                        }
                        // ErrorReason.parse receives null whenever the body had no reason field or
                        // failed to parse; what it returns then is decided by ErrorReason.
                        val errorReason = ErrorReason.parse(reason?.reason)

                        // Second parse of the same text, using the raw ItemsListResponse class, so
                        // Gson has no element type and any list items come back as generic maps
                        // rather than InnerCircleResponse objects.
                        val errorBody = try {
                            errorString?.let {
                                gson.fromJson(it, ItemsListResponse::class.java)
                            }
                        } catch (e: Exception) {
                            // A failed second parse only leaves errorBody null; the error is still
                            // raised.
                            null
                        }
                        // Logged before onError so the log line appears even if the subscriber's
                        // error handler throws.
                        logd("BackendManager", "$s-end: error")
                        // Example: a 404 whose body is {"message":"Not found"} gives the message
                        // Not found; a 500 with an HTML body fails both parses, so the message
                        // falls back to the HTTP status text from response.message().
                        val errorMessage = reason?.message ?: response.message()
                        // The raw status code is kept so subscribers can branch on it, for example
                        // to tell 401 from 500.
                        val errorCode = response.code()
                        // CustomHttpError carries the message, the status code, the parsed reason
                        // and the parsed body, any of the last two possibly null.
                        it.onError(CustomHttpError(errorMessage, errorCode, errorReason, errorBody))
                        // Returning here skips onCompleted, because an Observable must not
                        // complete after it has signalled an error.
                        return@create
                    }
                }
            }
            // Reached after onNext only; an error returns before it.
            it.onCompleted()
        } catch (e: UnknownHostException) {
            // Logged under the tag getErrorMessage, not BackendManager, so it appears separately
            // from the end-of-call messages.
            logd("getErrorMessage", "exception ${e.localizedMessage}")
            // The new Exception carries only the localized network_connection_error text from
            // App.context; the UnknownHostException is not attached as its cause.
            throw Exception(App.context.getString(R.string.network_connection_error))
        } catch (e: SSLPeerUnverifiedException) {
            logd("getErrorMessage", "exception ${e.localizedMessage}")
            // launchMaintenanceScreen runs on the io thread, before the error reaches the
            // subscriber.
            launchMaintenanceScreen()
            // The thrown Exception has no message, so subscribers cannot tell this case apart by
            // its text.
            throw Exception()
        }
    }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
}

/**
 * Pages through the circles returned by api.getOwnedInnerCircles. It follows the same request and
 * error handling as getInnerCircles, but takes no user id and makes no endpoint choice.
 */
fun BackendManager.getOwnedInnerCircles(page: Int, pageSize: Int = Constants.PER_PAGE, sorters: String? = null,
                                        query: String? = null): Observable<ItemsListResponse<InnerCircleResponse>> {
    // Only paging, sorting and query values are sent; pageSize defaults to Constants.PER_PAGE, and
    // sorters and query default to null.
    val apiCall = api.getOwnedInnerCircles(page, pageSize, sorters, query)

    // As in getInnerCircles, the call runs once per subscription, on Schedulers.io.
    return Observable.create<ItemsListResponse<InnerCircleResponse>> {
        // Tag for the BackendManager log lines of this function only.
        val s = "getOwnedInnerCircles"
        try {
            // Blocking execution is acceptable here only because subscribeOn moves it off the main
            // thread.
            val response = apiCall.execute()
            if (response.isSuccessful) {
                logd("BackendManager", "$s-end: success")
                // A null body is passed on unchanged.
                it.onNext(response.body())
            } else {
                when (response.code()) {
                    // The 422 body is decoded with the full generic type through a TypeToken, so
                    // its items are typed InnerCircleResponse objects.
                    422 -> {
                        logd("BackendManager", "$s-end: success 422")
                        val json = try {
                            response.errorBody()?.charStream()?.let { stream ->
                                gson.fromJson<ItemsListResponse<InnerCircleResponse>>(stream, object : TypeToken<ItemsListResponse<InnerCircleResponse>>() {}.type)
                            }
                        } catch (e: Exception) {
                            // Missing or unreadable 422 bodies collapse to null here.
                            null
                        }
                        // The subscriber receives the 422 outcome as an ordinary item, possibly
                        // null.
                        it.onNext(json)
                    }
                    else -> {
                        val errorString = try {
                            // Reading to a string first lets the same text feed both parses below.
                            response.errorBody()?.charStream()?.readText()
                        } catch (e: Exception) {
                            e.printStackTrace()
                            // On a read failure both parses are skipped, and the message falls
                            // back to response.message().
                            null
                        }
                        val reason = try {
                            // Only the message and reason fields of this parse are used.
                            errorString?.let { gson.fromJson(it, SimpleMessageResponse::class.java) }
                        } catch (e: Exception) {
                            null
                        }
                        // The reason text, or null, becomes an ErrorReason for CustomHttpError.
                        val errorReason = ErrorReason.parse(reason?.reason)

                        val errorBody = try {
                            errorString?.let {
                                // Raw ItemsListResponse again, so any items in errorBody are
                                // untyped maps rather than InnerCircleResponse objects.
                                gson.fromJson(it, ItemsListResponse::class.java)
                            }
                        } catch (e: Exception) {
                            null
                        }
                        logd("BackendManager", "$s-end: error")
                        // The server's message wins over the HTTP status text whenever it is
                        // present.
                        val errorMessage = reason?.message ?: response.message()
                        val errorCode = response.code()
                        // This is the only path that ends the stream with a CustomHttpError.
                        it.onError(CustomHttpError(errorMessage, errorCode, errorReason, errorBody))
                        // Stops the block so onCompleted below does not follow the error.
                        return@create
                    }
                }
            }
            // Follows both the success emission and the 422 emission.
            it.onCompleted()
        } catch (e: UnknownHostException) {
            logd("getErrorMessage", "exception ${e.localizedMessage}")
            // Subscribers see a generic Exception with the localized connection message instead of
            // the UnknownHostException.
            throw Exception(App.context.getString(R.string.network_connection_error))
        } catch (e: SSLPeerUnverifiedException) {
            logd("getErrorMessage", "exception ${e.localizedMessage}")
            // Triggered only by SSLPeerUnverifiedException, not by other TLS or IO failures, which
            // propagate unchanged.
            launchMaintenanceScreen()
            // Thrown after the maintenance screen call so the subscriber still receives an error.
            throw Exception()
        }
    }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
}

/**
 * Pages through the circles returned by api.getMemberOfInnerCircles. Only the endpoint and the log
 * tag differ from getOwnedInnerCircles.
 */
fun BackendManager.getMemberOfInnerCircles(page: Int, pageSize: Int = Constants.PER_PAGE, sorters: String? = null,
                                           query: String? = null): Observable<ItemsListResponse<InnerCircleResponse>> {
    // The call object is created now, even if the returned Observable is never subscribed.
    val apiCall = api.getMemberOfInnerCircles(page, pageSize, sorters, query)

    return Observable.create<ItemsListResponse<InnerCircleResponse>> {
        // Gives log lines such as "getMemberOfInnerCircles-end: error".
        val s = "getMemberOfInnerCircles"
        try {
            // Runs on the io thread chosen by subscribeOn below.
            val response = apiCall.execute()
            if (response.isSuccessful) {
                logd("BackendManager", "$s-end: success")
                // Emits the page body as returned, null included.
                it.onNext(response.body())
            } else {
                when (response.code()) {
                    // Treated as a result rather than as an error, exactly as in the functions
                    // above.
                    422 -> {
                        logd("BackendManager", "$s-end: success 422")
                        val json = try {
                            // The TypeToken keeps the element type so the 422 items are
                            // InnerCircleResponse objects.
                            response.errorBody()?.charStream()?.let { stream ->
                                gson.fromJson<ItemsListResponse<InnerCircleResponse>>(stream, object : TypeToken<ItemsListResponse<InnerCircleResponse>>() {}.type)
                            }
                        } catch (e: Exception) {
                            // Any parse exception yields a null item instead of an error.
                            null
                        }
                        // The 422 outcome, possibly null, is delivered as the single item of the
                        // stream.
                        it.onNext(json)
                    }
                    else -> {
                        val errorString = try {
                            // Read into a string once so it can be parsed twice.
                            response.errorBody()?.charStream()?.readText()
                        } catch (e: Exception) {
                            e.printStackTrace()
                            null
                        }
                        val reason = try {
                            // Supplies message and reason when the body has that shape.
                            errorString?.let { gson.fromJson(it, SimpleMessageResponse::class.java) }
                        } catch (e: Exception) {
                            null
                        }
                        // Null input to ErrorReason.parse is possible whenever the body lacked a
                        // reason.
                        val errorReason = ErrorReason.parse(reason?.reason)

                        val errorBody = try {
                            errorString?.let {
                                // Parsed with the raw class; list items in this errorBody are not
                                // typed.
                                gson.fromJson(it, ItemsListResponse::class.java)
                            }
                        } catch (e: Exception) {
                            null
                        }
                        logd("BackendManager", "$s-end: error")
                        // Falls back to the HTTP status message when the body had no message.
                        val errorMessage = reason?.message ?: response.message()
                        val errorCode = response.code()
                        // The status code is passed on unchanged, for example 403 or 500.
                        it.onError(CustomHttpError(errorMessage, errorCode, errorReason, errorBody))
                        // Ends the block after the error signal.
                        return@create
                    }
                }
            }
            // Completion follows exactly one item on the success and 422 paths.
            it.onCompleted()
        } catch (e: UnknownHostException) {
            logd("getErrorMessage", "exception ${e.localizedMessage}")
            // The connection-error text replaces the original exception entirely.
            throw Exception(App.context.getString(R.string.network_connection_error))
        } catch (e: SSLPeerUnverifiedException) {
            logd("getErrorMessage", "exception ${e.localizedMessage}")
            // The maintenance screen is triggered from the io thread.
            launchMaintenanceScreen()
            // A message-less Exception follows, so the subscriber still gets onError.
            throw Exception()
        }
    }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
}

/**
 * Pages through the circles returned by api.getAdminOfInnerCircles, with the same single-call
 * Observable, 422 handling and error mapping as the other list functions.
 */
fun BackendManager.getAdminOfInnerCircles(page: Int, pageSize: Int = Constants.PER_PAGE, sorters: String? = null,
                                           query: String? = null): Observable<ItemsListResponse<InnerCircleResponse>> {
    // Paging and filter arguments go to the endpoint unchanged.
    val apiCall = api.getAdminOfInnerCircles(page, pageSize, sorters, query)

    return Observable.create<ItemsListResponse<InnerCircleResponse>> {
        // Prefix for this function's BackendManager log lines.
        val s = "getAdminOfInnerCircles"
        try {
            // A blocking call; the subscribeOn below keeps it off the main thread.
            val response = apiCall.execute()
            if (response.isSuccessful) {
                logd("BackendManager", "$s-end: success")
                // Body emitted without a null check.
                it.onNext(response.body())
            } else {
                when (response.code()) {
                    // A 422 emits a parsed item and completes instead of failing.
                    422 -> {
                        logd("BackendManager", "$s-end: success 422")
                        val json = try {
                            // Decoded as ItemsListResponse<InnerCircleResponse>, preserving the
                            // item type.
                            response.errorBody()?.charStream()?.let { stream ->
                                gson.fromJson<ItemsListResponse<InnerCircleResponse>>(stream, object : TypeToken<ItemsListResponse<InnerCircleResponse>>() {}.type)
                            }
                        } catch (e: Exception) {
                            // Missing or malformed 422 bodies become a null item.
                            null
                        }
                        // Null is emitted too, so subscribers need a null check.
                        it.onNext(json)
                    }
                    else -> {
                        val errorString = try {
                            // The full error text, or null if reading failed.
                            response.errorBody()?.charStream()?.readText()
                        } catch (e: Exception) {
                            e.printStackTrace()
                            null
                        }
                        val reason = try {
                            // Read as SimpleMessageResponse for its message and reason.
                            errorString?.let { gson.fromJson(it, SimpleMessageResponse::class.java) }
                        } catch (e: Exception) {
                            null
                        }
                        // reason?.reason is null when that parse failed.
                        val errorReason = ErrorReason.parse(reason?.reason)

                        val errorBody = try {
                            errorString?.let {
                                // Raw class parse, so items stay untyped here.
                                gson.fromJson(it, ItemsListResponse::class.java)
                            }
                        } catch (e: Exception) {
                            null
                        }
                        logd("BackendManager", "$s-end: error")
                        // Server message first, HTTP status text second.
                        val errorMessage = reason?.message ?: response.message()
                        val errorCode = response.code()
                        // Every status other than 2xx and 422 arrives here.
                        it.onError(CustomHttpError(errorMessage, errorCode, errorReason, errorBody))
                        // Prevents onCompleted after onError.
                        return@create
                    }
                }
            }
            // Reached only without an error.
            it.onCompleted()
        } catch (e: UnknownHostException) {
            logd("getErrorMessage", "exception ${e.localizedMessage}")
            // Replaces the lookup failure with a localized message for display.
            throw Exception(App.context.getString(R.string.network_connection_error))
        } catch (e: SSLPeerUnverifiedException) {
            logd("getErrorMessage", "exception ${e.localizedMessage}")
            // Only the unverified-peer case launches the maintenance screen.
            launchMaintenanceScreen()
            // Surfaced to the subscriber as an error with no message.
            throw Exception()
        }
    }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
}

/**
 * Pages through the circles returned by api.getUserSharedInnerCircles for userId. Unlike
 * getInnerCircles, Pref.user is not read, so the same endpoint is used even for the signed-in
 * user's own id.
 */
fun BackendManager.getSharedInnerCircles(page: Int, pageSize: Int = Constants.PER_PAGE, sorters: String? = null,
                                         query: String? = null, userId: Int): Observable<ItemsListResponse<InnerCircleResponse>> {
    // userId comes first in this call, before the paging arguments.
    val apiCall = api.getUserSharedInnerCircles(userId, page, pageSize, sorters, query)

    return Observable.create<ItemsListResponse<InnerCircleResponse>> {
        // Tag used only in this function's log lines.
        val s = "getSharedInnerCircles"
        try {
            // One blocking execution per subscription of the shared call object.
            val response = apiCall.execute()
            if (response.isSuccessful) {
                logd("BackendManager", "$s-end: success")
                // The shared-circles page, or null, goes to the subscriber.
                it.onNext(response.body())
            } else {
                when (response.code()) {
                    // As elsewhere, a 422 reply is emitted rather than raised as an error.
                    422 -> {
                        logd("BackendManager", "$s-end: success 422")
                        val json = try {
                            // The 422 body uses the same generic type as the success body.
                            response.errorBody()?.charStream()?.let { stream ->
                                gson.fromJson<ItemsListResponse<InnerCircleResponse>>(stream, object : TypeToken<ItemsListResponse<InnerCircleResponse>>() {}.type)
                            }
                        } catch (e: Exception) {
                            // Parse problems are hidden behind a null item.
                            null
                        }
                        // Delivered as the stream's single item.
                        it.onNext(json)
                    }
                    else -> {
                        val errorString = try {
                            // Captured as text so it can be parsed twice.
                            response.errorBody()?.charStream()?.readText()
                        } catch (e: Exception) {
                            e.printStackTrace()
                            null
                        }
                        val reason = try {
                            // Pulls message and reason from the error text when present.
                            errorString?.let { gson.fromJson(it, SimpleMessageResponse::class.java) }
                        } catch (e: Exception) {
                            null
                        }
                        // Turned into an ErrorReason, possibly from null.
                        val errorReason = ErrorReason.parse(reason?.reason)

                        val errorBody = try {
                            errorString?.let {
                                // Untyped list parse, as in the other list functions.
                                gson.fromJson(it, ItemsListResponse::class.java)
                            }
                        } catch (e: Exception) {
                            null
                        }
                        logd("BackendManager", "$s-end: error")
                        // Picks the server message when there is one.
                        val errorMessage = reason?.message ?: response.message()
                        val errorCode = response.code()
                        // Raises a CustomHttpError for every failing code except 422.
                        it.onError(CustomHttpError(errorMessage, errorCode, errorReason, errorBody))
                        // Returns so the stream is not also completed.
                        return@create
                    }
                }
            }
            // Completion after the single item.
            it.onCompleted()
        } catch (e: UnknownHostException) {
            logd("getErrorMessage", "exception ${e.localizedMessage}")
            // The original UnknownHostException is not kept.
            throw Exception(App.context.getString(R.string.network_connection_error))
        } catch (e: SSLPeerUnverifiedException) {
            logd("getErrorMessage", "exception ${e.localizedMessage}")
            // Launches the maintenance screen before failing.
            launchMaintenanceScreen()
            // Error without a message.
            throw Exception()
        }
    }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
}

/**
 * Fetches one circle by id. Unlike the list functions, both the 422 item and errorBody are parsed
 * with the plain InnerCircleResponse class, which is enough because that type takes no type
 * parameter.
 */
fun BackendManager.getInnerCircle(circleId: Int): Observable<InnerCircleResponse> {
    // Only the circle id is sent.
    val apiCall = api.getInnerCircle(circleId)

    return Observable.create<InnerCircleResponse> {
        // Prefix for this function's log lines.
        val s = "getInnerCircle"
        try {
            // Blocking execution on the io thread.
            val response = apiCall.execute()
            if (response.isSuccessful) {
                logd("BackendManager", "$s-end: success")
                // The circle, or null if the body was empty.
                it.onNext(response.body())
            } else {
                when (response.code()) {
                    // A 422 still yields an InnerCircleResponse item instead of an error.
                    422 -> {
                        logd("BackendManager", "$s-end: success 422")
                        val json = try {
                            // Read as InnerCircleResponse with no TypeToken needed.
                            response.errorBody()?.charStream()?.let { stream ->
                                gson.fromJson(stream, InnerCircleResponse::class.java)
                            }
                        } catch (e: Exception) {
                            // Unparsable 422 bodies become a null item.
                            null
                        }
                        // The 422 circle, possibly null, is the stream's only item.
                        it.onNext(json)
                    }
                    else -> {
                        val errorString = try {
                            // The text is needed twice, for the reason and for the typed body.
                            response.errorBody()?.charStream()?.readText()
                        } catch (e: Exception) {
                            e.printStackTrace()
                            null
                        }
                        val reason = try {
                            // Message and reason come from this parse.
                            errorString?.let { gson.fromJson(it, SimpleMessageResponse::class.java) }
                        } catch (e: Exception) {
                            null
                        }
                        // ErrorReason built from the reason text, or from null.
                        val errorReason = ErrorReason.parse(reason?.reason)

                        val errorBody = try {
                            errorString?.let {
                                // Here errorBody is a typed InnerCircleResponse, unlike the raw
                                // list bodies elsewhere.
                                gson.fromJson(it, InnerCircleResponse::class.java)
                            }
                        } catch (e: Exception) {
                            null
                        }
                        logd("BackendManager", "$s-end: error")
                        // Falls back to the HTTP status text when the body gave no message.
                        val errorMessage = reason?.message ?: response.message()
                        val errorCode = response.code()
                        // Wraps status, message, reason and circle body for onError.
                        it.onError(CustomHttpError(errorMessage, errorCode, errorReason, errorBody))
                        // Skips onCompleted after the error.
                        return@create
                    }
                }
            }
            // Completion follows the single item.
            it.onCompleted()
        } catch (e: UnknownHostException) {
            logd("getErrorMessage", "exception ${e.localizedMessage}")
            // Converted to a localized connection message.
            throw Exception(App.context.getString(R.string.network_connection_error))
        } catch (e: SSLPeerUnverifiedException) {
            logd("getErrorMessage", "exception ${e.localizedMessage}")
            // Launches the maintenance screen first.
            launchMaintenanceScreen()
            // The error carries no message.
            throw Exception()
        }
    }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
}

/**
 * Creates a circle from its settings and two user lists. Only each user's id is sent; the rest of
 * every UserResponse is ignored.
 */
fun BackendManager.createInnerCircle(title: String, description: String, makeCategory: Boolean, makePlaylist: Boolean,
                                     membersVisible: Boolean, shareRecordings: Boolean,
                                     members: List<UserResponse>, adminMembers: List<UserResponse>)
        : Observable<BaseMessageResponse<InnerCircleResponse>> {
    // Example: members with ids 3 and 5 give memberIds [3, 5]; an empty list sends an empty id
    // list rather than skipping the field.
    val memberIds = members.map { it.id }
    // Admin ids are collected separately; a user in both lists is sent in both.
    val adminIds = adminMembers.map { it.id }

    // The four Boolean flags are positional and share one type, so swapping two of them here would
    // still compile; the order must match api.createInnerCircle.
    val apiCall = api.createInnerCircle(title, description, makeCategory, makePlaylist, membersVisible,
            shareRecordings, memberIds, adminIds)

    return Observable.create<BaseMessageResponse<InnerCircleResponse>> {
        // Prefix for this function's log lines.
        val s = "createInnerCircle"
        try {
            // The create request runs once per subscription.
            val response = apiCall.execute()
            if (response.isSuccessful) {
                logd("BackendManager", "$s-end: success")
                // Emits the server's BaseMessageResponse wrapping the new circle.
                it.onNext(response.body())
            } else {
                when (response.code()) {
                    // A 422 is delivered as an item, so callers read validation problems from the
                    // emitted object.
                    422 -> {
                        logd("BackendManager", "$s-end: success 422")
                        val json = try {
                            // Parsed with the full generic type, as the existing note below
                            // explains for the error path.
                            response.errorBody()?.charStream()?.let { stream ->
                                gson.fromJson<BaseMessageResponse<InnerCircleResponse>>(stream, object : TypeToken<BaseMessageResponse<InnerCircleResponse>>() {}.type)
                            }
                        } catch (e: Exception) {
                            // Any parse failure gives a null item.
                            null
                        }
                        // Null is emitted too.
                        it.onNext(json)
                    }
                    else -> {
                        val errorString = try {
                            // Read once; parsed twice below.
                            response.errorBody()?.charStream()?.readText()
                        } catch (e: Exception) {
                            e.printStackTrace()
                            null
                        }
                        val reason = try {
                            // Message and reason for the CustomHttpError.
                            errorString?.let { gson.fromJson(it, SimpleMessageResponse::class.java) }
                        } catch (e: Exception) {
                            null
                        }
                        // Built from the reason text, or from null.
                        val errorReason = ErrorReason.parse(reason?.reason)

                        // On failure the error carries the body parsed with the full
                        // BaseMessageResponse type, including its InnerCircleResponse data type.
                        val errorBody = try {
                            errorString?.let {
                                gson.fromJson<BaseMessageResponse<InnerCircleResponse>>(it, object : TypeToken<BaseMessageResponse<InnerCircleResponse>>() {}.type)
                            }
                        } catch (e: Exception) {
                            null
                        }
                        logd("BackendManager", "$s-end: error")
                        // The server message is preferred over the HTTP status text.
                        val errorMessage = reason?.message ?: response.message()
                        val errorCode = response.code()
                        // All failing codes except 422 end here.
                        it.onError(CustomHttpError(errorMessage, errorCode, errorReason, errorBody))
                        // Returns so onCompleted is skipped.
                        return@create
                    }
                }
            }
            // Completion after the single item.
            it.onCompleted()
        } catch (e: UnknownHostException) {
            logd("getErrorMessage", "exception ${e.localizedMessage}")
            // Localized connection error; the cause is dropped.
            throw Exception(App.context.getString(R.string.network_connection_error))
        } catch (e: SSLPeerUnverifiedException) {
            logd("getErrorMessage", "exception ${e.localizedMessage}")
            // Maintenance screen, then failure.
            launchMaintenanceScreen()
            // No message on this error.
            throw Exception()
        }
    }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
}

/**
 * Updates a circle; every setting is nullable so a caller can pass only the ones it changes.
 * Responses and errors are handled exactly as in createInnerCircle.
 */
fun BackendManager.updateInnerCircle(circleId: Int, title: String?, description: String?, makeCategory: Boolean?,
                                     makePlaylist: Boolean?, membersVisible: Boolean?, shareRecordings: Boolean?)
        : Observable<BaseMessageResponse<InnerCircleResponse>> {
    // The literal "PUT" goes in as the second argument, and the six optional values are forwarded
    // unchanged, nulls included; what a null means for the request is up to api.updateInnerCircle.
    val apiCall = api.updateInnerCircle(circleId, "PUT", title, description, makeCategory, makePlaylist,
            membersVisible, shareRecordings)

    return Observable.create<BaseMessageResponse<InnerCircleResponse>> {
        // Prefix for this function's log lines.
        val s = "updateInnerCircle"
        try {
            // The update is sent once per subscription.
            val response = apiCall.execute()
            if (response.isSuccessful) {
                logd("BackendManager", "$s-end: success")
                // The updated circle wrapped in BaseMessageResponse.
                it.onNext(response.body())
            } else {
                when (response.code()) {
                    // As in createInnerCircle, a 422 produces an item, not an error.
                    422 -> {
                        logd("BackendManager", "$s-end: success 422")
                        val json = try {
                            // Uses the generic BaseMessageResponse<InnerCircleResponse> type.
                            response.errorBody()?.charStream()?.let { stream ->
                                gson.fromJson<BaseMessageResponse<InnerCircleResponse>>(stream, object : TypeToken<BaseMessageResponse<InnerCircleResponse>>() {}.type)
                            }
                        } catch (e: Exception) {
                            // Unreadable bodies become null.
                            null
                        }
                        // Emitted even when null.
                        it.onNext(json)
                    }
                    else -> {
                        val errorString = try {
                            // The full text is kept for both parses.
                            response.errorBody()?.charStream()?.readText()
                        } catch (e: Exception) {
                            e.printStackTrace()
                            null
                        }
                        val reason = try {
                            // Source of message and reason.
                            errorString?.let { gson.fromJson(it, SimpleMessageResponse::class.java) }
                        } catch (e: Exception) {
                            null
                        }
                        // ErrorReason from the reason text, or null.
                        val errorReason = ErrorReason.parse(reason?.reason)

                        val errorBody = try {
                            errorString?.let {
                                // Typed parse, matching the body type of this function.
                                gson.fromJson<BaseMessageResponse<InnerCircleResponse>>(it, object : TypeToken<BaseMessageResponse<InnerCircleResponse>>() {}.type)
                            }
                        } catch (e: Exception) {
                            null
                        }
                        logd("BackendManager", "$s-end: error")
                        // Server message first, then the HTTP status text.
                        val errorMessage = reason?.message ?: response.message()
                        val errorCode = response.code()
                        // Raised for any failing status except 422.
                        it.onError(CustomHttpError(errorMessage, errorCode, errorReason, errorBody))
                        // Prevents completion after the error.
                        return@create
                    }
                }
            }
            // Completes after the item.
            it.onCompleted()
        } catch (e: UnknownHostException) {
            logd("getErrorMessage", "exception ${e.localizedMessage}")
            // Localized connection message replaces the exception.
            throw Exception(App.context.getString(R.string.network_connection_error))
        } catch (e: SSLPeerUnverifiedException) {
            logd("getErrorMessage", "exception ${e.localizedMessage}")
            // Maintenance screen before failing.
            launchMaintenanceScreen()
            // An error with no message.
            throw Exception()
        }
    }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
}

/**
 * Pages through a circle's members as ItemsListResponse<UserResponse>, using the shared request
 * and error pattern.
 */
fun BackendManager.getInnerCircleMembers(circleId: Int, page: Int, pageSize: Int = Constants.PER_PAGE,
                                         sorters: String? = null, query: String? = null)
        : Observable<ItemsListResponse<UserResponse>> {
    // circleId is sent first, then the paging and filter arguments.
    val apiCall = api.getInnerCircleMembers(circleId, page, pageSize, sorters, query)

    return Observable.create<ItemsListResponse<UserResponse>> {
        // Prefix for this function's log lines.
        val s = "getInnerCircleMembers"
        try {
            // Blocking execution on the io thread.
            val response = apiCall.execute()
            if (response.isSuccessful) {
                logd("BackendManager", "$s-end: success")
                // The members page, or null.
                it.onNext(response.body())
            } else {
                when (response.code()) {
                    // A 422 reply is emitted as a page, not raised.
                    422 -> {
                        logd("BackendManager", "$s-end: success 422")
                        val json = try {
                            // The TypeToken keeps UserResponse as the item type.
                            response.errorBody()?.charStream()?.let { stream ->
                                gson.fromJson<ItemsListResponse<UserResponse>>(stream, object : TypeToken<ItemsListResponse<UserResponse>>() {}.type)
                            }
                        } catch (e: Exception) {
                            // Parse failure means a null item.
                            null
                        }
                        // Emitted even when null.
                        it.onNext(json)
                    }
                    else -> {
                        val errorString = try {
                            // Read once for both parses below.
                            response.errorBody()?.charStream()?.readText()
                        } catch (e: Exception) {
                            e.printStackTrace()
                            null
                        }
                        val reason = try {
                            // Message and reason, when present.
                            errorString?.let { gson.fromJson(it, SimpleMessageResponse::class.java) }
                        } catch (e: Exception) {
                            null
                        }
                        // Built from the reason text or null.
                        val errorReason = ErrorReason.parse(reason?.reason)

                        val errorBody = try {
                            errorString?.let {
                                // Raw parse; member items in errorBody are untyped maps.
                                gson.fromJson(it, ItemsListResponse::class.java)
                            }
                        } catch (e: Exception) {
                            null
                        }
                        logd("BackendManager", "$s-end: error")
                        // Prefers the server's message.
                        val errorMessage = reason?.message ?: response.message()
                        val errorCode = response.code()
                        // Failure path for every non-2xx code except 422.
                        it.onError(CustomHttpError(errorMessage, errorCode, errorReason, errorBody))
                        // Skips completion.
                        return@create
                    }
                }
            }
            // Completes after the single page.
            it.onCompleted()
        } catch (e: UnknownHostException) {
            logd("getErrorMessage", "exception ${e.localizedMessage}")
            // Only the localized text reaches the subscriber.
            throw Exception(App.context.getString(R.string.network_connection_error))
        } catch (e: SSLPeerUnverifiedException) {
            logd("getErrorMessage", "exception ${e.localizedMessage}")
            // Maintenance screen on unverified peer.
            launchMaintenanceScreen()
            // A message-less error follows.
            throw Exception()
        }
    }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
}

/**
 * Searches for users that could join a circle. query is required and there is no sorters
 * parameter, unlike the member listing functions.
 */
fun BackendManager.lookupForInnerCircleNewMembers(circleId: Int, page: Int, pageSize: Int = Constants.PER_PAGE, query: String)
        : Observable<ItemsListResponse<UserResponse>> {
    // A non-null query is always sent; an empty string is forwarded as is.
    val apiCall = api.lookupForInnerCircleNewMembers(circleId, page, pageSize, query)

    return Observable.create<ItemsListResponse<UserResponse>> {
        // Prefix for this function's log lines.
        val s = "lookupForInnerCircleNewMembers"
        try {
            // The lookup runs once per subscription.
            val response = apiCall.execute()
            if (response.isSuccessful) {
                logd("BackendManager", "$s-end: success")
                // Matching users, or null.
                it.onNext(response.body())
            } else {
                when (response.code()) {
                    // A 422 still yields a page item.
                    422 -> {
                        logd("BackendManager", "$s-end: success 422")
                        val json = try {
                            // Typed as ItemsListResponse<UserResponse>.
                            response.errorBody()?.charStream()?.let { stream ->
                                gson.fromJson<ItemsListResponse<UserResponse>>(stream, object : TypeToken<ItemsListResponse<UserResponse>>() {}.type)
                            }
                        } catch (e: Exception) {
                            // Unreadable bodies give null.
                            null
                        }
                        // Emitted even when null.
                        it.onNext(json)
                    }
                    else -> {
                        val errorString = try {
                            // Text read once for two parses.
                            response.errorBody()?.charStream()?.readText()
                        } catch (e: Exception) {
                            e.printStackTrace()
                            null
                        }
                        val reason = try {
                            // Message and reason from the error body.
                            errorString?.let { gson.fromJson(it, SimpleMessageResponse::class.java) }
                        } catch (e: Exception) {
                            null
                        }
                        // May be built from null.
                        val errorReason = ErrorReason.parse(reason?.reason)

                        val errorBody = try {
                            errorString?.let {
                                // Untyped list parse.
                                gson.fromJson(it, ItemsListResponse::class.java)
                            }
                        } catch (e: Exception) {
                            null
                        }
                        logd("BackendManager", "$s-end: error")
                        // Server message, else the HTTP status text.
                        val errorMessage = reason?.message ?: response.message()
                        val errorCode = response.code()
                        // Error path for all failing codes except 422.
                        it.onError(CustomHttpError(errorMessage, errorCode, errorReason, errorBody))
                        // Returns before completion.
                        return@create
                    }
                }
            }
            // Completes after the item.
            it.onCompleted()
        } catch (e: UnknownHostException) {
            logd("getErrorMessage", "exception ${e.localizedMessage}")
            // Localized connection message, without the cause.
            throw Exception(App.context.getString(R.string.network_connection_error))
        } catch (e: SSLPeerUnverifiedException) {
            logd("getErrorMessage", "exception ${e.localizedMessage}")
            // Maintenance screen first.
            launchMaintenanceScreen()
            // Then an error with no message.
            throw Exception()
        }
    }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
}

/**
 * Searches a circle's existing members by query, with an optional isGold filter that is forwarded
 * even when null.
 */
fun BackendManager.lookupForInnerCircleMembers(circleId: Int, page: Int, pageSize: Int = Constants.PER_PAGE,
                                               query: String, isGold: Boolean?)
        : Observable<ItemsListResponse<UserResponse>> {
    // isGold is the last argument; null, true and false are all passed through, and their meaning
    // is left to api.lookupForInnerCircleMembers.
    val apiCall = api.lookupForInnerCircleMembers(circleId, page, pageSize, query, isGold)

    return Observable.create<ItemsListResponse<UserResponse>> {
        // Prefix for this function's log lines.
        val s = "lookupForInnerCircleMembers"
        try {
            // Blocking execution on the io thread.
            val response = apiCall.execute()
            if (response.isSuccessful) {
                logd("BackendManager", "$s-end: success")
                // The matching members page, or null.
                it.onNext(response.body())
            } else {
                when (response.code()) {
                    // A 422 is emitted as a page.
                    422 -> {
                        logd("BackendManager", "$s-end: success 422")
                        val json = try {
                            // Keeps UserResponse as the item type.
                            response.errorBody()?.charStream()?.let { stream ->
                                gson.fromJson<ItemsListResponse<UserResponse>>(stream, object : TypeToken<ItemsListResponse<UserResponse>>() {}.type)
                            }
                        } catch (e: Exception) {
                            // A parse failure gives a null item.
                            null
                        }
                        // Emitted even when null.
                        it.onNext(json)
                    }
                    else -> {
                        val errorString = try {
                            // Text kept for both parses.
                            response.errorBody()?.charStream()?.readText()
                        } catch (e: Exception) {
                            e.printStackTrace()
                            null
                        }
                        val reason = try {
                            // Message and reason parse.
                            errorString?.let { gson.fromJson(it, SimpleMessageResponse::class.java) }
                        } catch (e: Exception) {
                            null
                        }
                        // ErrorReason from text or null.
                        val errorReason = ErrorReason.parse(reason?.reason)

                        val errorBody = try {
                            errorString?.let {
                                // Raw class; items are untyped.
                                gson.fromJson(it, ItemsListResponse::class.java)
                            }
                        } catch (e: Exception) {
                            null
                        }
                        logd("BackendManager", "$s-end: error")
                        // The server message wins when present.
                        val errorMessage = reason?.message ?: response.message()
                        val errorCode = response.code()
                        // Every failing code except 422.
                        it.onError(CustomHttpError(errorMessage, errorCode, errorReason, errorBody))
                        // No completion after an error.
                        return@create
                    }
                }
            }
            // Completion after the single item.
            it.onCompleted()
        } catch (e: UnknownHostException) {
            logd("getErrorMessage", "exception ${e.localizedMessage}")
            // Localized connection message.
            throw Exception(App.context.getString(R.string.network_connection_error))
        } catch (e: SSLPeerUnverifiedException) {
            logd("getErrorMessage", "exception ${e.localizedMessage}")
            // Maintenance screen on unverified peer.
            launchMaintenanceScreen()
            // A message-less error.
            throw Exception()
        }
    }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
}

/**
 * Adds one user by routing on the user's admin flag. Only an explicit true goes to the admin
 * endpoint; false and null both go to the plain member endpoint.
 */
fun BackendManager.addMemberToInnerCircle(circleId: Int, user: UserResponse): Observable<MessageResponse> {
    return if (user.admin == true) {
        // Sends a one-element list through the public admin function.
        addAdminsToInnerCircle(circleId, listOf(user))
    } else {
        // Resolves to the public overload taking UserResponse lists, with adminUsers left at its
        // default of null.
        addMembersToInnerCircle(circleId, listOf(user))
    }
}

/**
 * Adds plain members and admins together by merging up to two separate requests. Emissions arrive
 * in whatever order the requests finish.
 */
fun BackendManager.addMembersToInnerCircle(circleId: Int, users: List<UserResponse>, adminUsers: List<UserResponse>? = null)
        : Observable<MessageResponse> {
    // Only the ids of plain members are extracted here; the admins stay as UserResponse because
    // addAdminsToInnerCircle maps them itself.
    val membersIds = users.map { it.id }
    // A null adminUsers becomes an empty list, so the admin request is skipped.
    val adminIds = adminUsers.orEmpty()

    // With both lists empty, the merge has no sources and completes at once without emitting; with
    // both non-empty, each request runs on its own io thread, and an error from either ends the
    // merged stream.
    return Observable.merge(mutableListOf<Observable<MessageResponse>>().apply {
        if (users.isNotEmpty()) {
            // The List<Int> argument selects the private overload below, not this function.
            add(addMembersToInnerCircle(circleId, membersIds))
        }
        if (adminIds.isNotEmpty()) {
            // adminIds holds UserResponse objects, which is what the public admin function
            // expects.
            add(addAdminsToInnerCircle(circleId, adminIds))
        }
    })
}

/**
 * Posts a list of member ids to a circle. It is private and reached only through the public
 * overload above, which passes ids it has already extracted.
 */
private fun BackendManager.addMembersToInnerCircle(circleId: Int, users: List<Int>): Observable<MessageResponse> {
    // The ids are sent as given; duplicates are not removed here.
    val apiCall = api.addMembersToInnerCircle(circleId, users)

    return Observable.create<MessageResponse> {
        // Prefix for this function's log lines.
        val s = "addMembersToInnerCircle"
        try {
            // One execution per subscription.
            val response = apiCall.execute()
            if (response.isSuccessful) {
                logd("BackendManager", "$s-end: success")
                // The server's MessageResponse, or null.
                it.onNext(response.body())
            } else {
                when (response.code()) {
                    // A 422 is delivered as a MessageResponse item, not an error.
                    422 -> {
                        logd("BackendManager", "$s-end: success 422")
                        val json = try {
                            // Read with the plain MessageResponse class.
                            response.errorBody()?.charStream()?.let { stream ->
                                gson.fromJson(stream, MessageResponse::class.java)
                            }
                        } catch (e: Exception) {
                            // A parse failure becomes null.
                            null
                        }
                        // Emitted even when null.
                        it.onNext(json)
                    }
                    else -> {
                        val errorString = try {
                            // Text read once for both parses.
                            response.errorBody()?.charStream()?.readText()
                        } catch (e: Exception) {
                            e.printStackTrace()
                            null
                        }
                        val reason = try {
                            // Message and reason parse.
                            errorString?.let { gson.fromJson(it, SimpleMessageResponse::class.java) }
                        } catch (e: Exception) {
                            null
                        }
                        // ErrorReason from text or null.
                        val errorReason = ErrorReason.parse(reason?.reason)

                        val errorBody = try {
                            errorString?.let {
                                // errorBody typed as MessageResponse.
                                gson.fromJson(it, MessageResponse::class.java)
                            }
                        } catch (e: Exception) {
                            null
                        }
                        logd("BackendManager", "$s-end: error")
                        // The server message wins when present.
                        val errorMessage = reason?.message ?: response.message()
                        val errorCode = response.code()
                        // Error for every failing code except 422.
                        it.onError(CustomHttpError(errorMessage, errorCode, errorReason, errorBody))
                        // Skips completion.
                        return@create
                    }
                }
            }
            // Completes after the item.
            it.onCompleted()
        } catch (e: UnknownHostException) {
            logd("getErrorMessage", "exception ${e.localizedMessage}")
            // Localized connection message.
            throw Exception(App.context.getString(R.string.network_connection_error))
        } catch (e: SSLPeerUnverifiedException) {
            logd("getErrorMessage", "exception ${e.localizedMessage}")
            // Maintenance screen first.
            launchMaintenanceScreen()
            // A message-less error.
            throw Exception()
        }
    }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
}

/**
 * Removes one member from a circle; only user.id is read from the UserResponse.
 */
fun BackendManager.removeMemberFromInnerCircle(circleId: Int, user: UserResponse): Observable<MessageResponse> {
    // The user's admin flag is ignored here; admins are removed through
    // removeAdminFromInnerCircle.
    val apiCall = api.removeMemberFromInnerCircle(circleId, user.id)

    return Observable.create<MessageResponse> {
        // Prefix for this function's log lines.
        val s = "removeMemberFromInnerCircle"
        try {
            // Blocking execution on the io thread.
            val response = apiCall.execute()
            if (response.isSuccessful) {
                logd("BackendManager", "$s-end: success")
                // The server's reply, or null.
                it.onNext(response.body())
            } else {
                when (response.code()) {
                    // A 422 becomes an item.
                    422 -> {
                        logd("BackendManager", "$s-end: success 422")
                        val json = try {
                            // Read as MessageResponse.
                            response.errorBody()?.charStream()?.let { stream ->
                                gson.fromJson(stream, MessageResponse::class.java)
                            }
                        } catch (e: Exception) {
                            // Null on parse failure.
                            null
                        }
                        // Emitted even when null.
                        it.onNext(json)
                    }
                    else -> {
                        val errorString = try {
                            // Text kept for both parses.
                            response.errorBody()?.charStream()?.readText()
                        } catch (e: Exception) {
                            e.printStackTrace()
                            null
                        }
                        val reason = try {
                            // Message and reason.
                            errorString?.let { gson.fromJson(it, SimpleMessageResponse::class.java) }
                        } catch (e: Exception) {
                            null
                        }
                        // ErrorReason, possibly from null.
                        val errorReason = ErrorReason.parse(reason?.reason)

                        val errorBody = try {
                            errorString?.let {
                                // Typed MessageResponse body.
                                gson.fromJson(it, MessageResponse::class.java)
                            }
                        } catch (e: Exception) {
                            null
                        }
                        logd("BackendManager", "$s-end: error")
                        // Server message, else the status text.
                        val errorMessage = reason?.message ?: response.message()
                        val errorCode = response.code()
                        // Error for non-2xx codes other than 422.
                        it.onError(CustomHttpError(errorMessage, errorCode, errorReason, errorBody))
                        // Returns before completion.
                        return@create
                    }
                }
            }
            // Completes after the item.
            it.onCompleted()
        } catch (e: UnknownHostException) {
            logd("getErrorMessage", "exception ${e.localizedMessage}")
            // Localized connection message.
            throw Exception(App.context.getString(R.string.network_connection_error))
        } catch (e: SSLPeerUnverifiedException) {
            logd("getErrorMessage", "exception ${e.localizedMessage}")
            // Maintenance screen on unverified peer.
            launchMaintenanceScreen()
            // A message-less error.
            throw Exception()
        }
    }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
}

/**
 * Grants admin role to users in a circle. It is called directly, from addMemberToInnerCircle for a
 * single admin, and from the public addMembersToInnerCircle.
 */
fun BackendManager.addAdminsToInnerCircle(circleId: Int, users: List<UserResponse>): Observable<MessageResponse> {
    // Example: users with ids 4 and 8 give [4, 8]; an empty list still sends a request with no
    // ids.
    val userIds = users.map { it.id }
    val apiCall = api.addAdminsToInnerCircle(circleId, userIds)

    return Observable.create<MessageResponse> {
        // Prefix for this function's log lines.
        val s = "addAdminsToInnerCircle"
        try {
            // One execution per subscription.
            val response = apiCall.execute()
            if (response.isSuccessful) {
                logd("BackendManager", "$s-end: success")
                // The server's reply, or null.
                it.onNext(response.body())
            } else {
                when (response.code()) {
                    // A 422 is emitted as an item.
                    422 -> {
                        logd("BackendManager", "$s-end: success 422")
                        val json = try {
                            // Read as MessageResponse.
                            response.errorBody()?.charStream()?.let { stream ->
                                gson.fromJson(stream, MessageResponse::class.java)
                            }
                        } catch (e: Exception) {
                            // Null on parse failure.
                            null
                        }
                        // Emitted even when null.
                        it.onNext(json)
                    }
                    else -> {
                        val errorString = try {
                            // Read once for both parses.
                            response.errorBody()?.charStream()?.readText()
                        } catch (e: Exception) {
                            e.printStackTrace()
                            null
                        }
                        val reason = try {
                            // Message and reason parse.
                            errorString?.let { gson.fromJson(it, SimpleMessageResponse::class.java) }
                        } catch (e: Exception) {
                            null
                        }
                        // ErrorReason from text or null.
                        val errorReason = ErrorReason.parse(reason?.reason)

                        val errorBody = try {
                            errorString?.let {
                                // Typed MessageResponse body.
                                gson.fromJson(it, MessageResponse::class.java)
                            }
                        } catch (e: Exception) {
                            null
                        }
                        logd("BackendManager", "$s-end: error")
                        // The server message wins when present.
                        val errorMessage = reason?.message ?: response.message()
                        val errorCode = response.code()
                        // Error for every failing code except 422.
                        it.onError(CustomHttpError(errorMessage, errorCode, errorReason, errorBody))
                        // Skips completion.
                        return@create
                    }
                }
            }
            // Completes after the item.
            it.onCompleted()
        } catch (e: UnknownHostException) {
            logd("getErrorMessage", "exception ${e.localizedMessage}")
            // Localized connection message.
            throw Exception(App.context.getString(R.string.network_connection_error))
        } catch (e: SSLPeerUnverifiedException) {
            logd("getErrorMessage", "exception ${e.localizedMessage}")
            // Maintenance screen first.
            launchMaintenanceScreen()
            // A message-less error.
            throw Exception()
        }
    }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
}

/**
 * Withdraws admin role from one user; only user.id is sent.
 */
fun BackendManager.removeAdminFromInnerCircle(circleId: Int, user: UserResponse): Observable<MessageResponse> {
    // Circle id and user id are the only request data.
    val apiCall = api.removeAdminFromInnerCircle(circleId, user.id)

    return Observable.create<MessageResponse> {
        // Prefix for this function's log lines.
        val s = "removeAdminFromInnerCircle"
        try {
            // Blocking execution on the io thread.
            val response = apiCall.execute()
            if (response.isSuccessful) {
                logd("BackendManager", "$s-end: success")
                // The server's reply, or null.
                it.onNext(response.body())
            } else {
                when (response.code()) {
                    // A 422 becomes an item.
                    422 -> {
                        logd("BackendManager", "$s-end: success 422")
                        val json = try {
                            // Read as MessageResponse.
                            response.errorBody()?.charStream()?.let { stream ->
                                gson.fromJson(stream, MessageResponse::class.java)
                            }
                        } catch (e: Exception) {
                            // Null on parse failure.
                            null
                        }
                        // Emitted even when null.
                        it.onNext(json)
                    }
                    else -> {
                        val errorString = try {
                            // Text kept for both parses.
                            response.errorBody()?.charStream()?.readText()
                        } catch (e: Exception) {
                            e.printStackTrace()
                            null
                        }
                        val reason = try {
                            // Message and reason.
                            errorString?.let { gson.fromJson(it, SimpleMessageResponse::class.java) }
                        } catch (e: Exception) {
                            null
                        }
                        // ErrorReason, possibly from null.
                        val errorReason = ErrorReason.parse(reason?.reason)

                        val errorBody = try {
                            errorString?.let {
                                // Typed MessageResponse body.
                                gson.fromJson(it, MessageResponse::class.java)
                            }
                        } catch (e: Exception) {
                            null
                        }
                        logd("BackendManager", "$s-end: error")
                        // Server message, else the status text.
                        val errorMessage = reason?.message ?: response.message()
                        val errorCode = response.code()
                        // Error for non-2xx codes other than 422.
                        it.onError(CustomHttpError(errorMessage, errorCode, errorReason, errorBody))
                        // Returns before completion.
                        return@create
                    }
                }
            }
            // Completes after the item.
            it.onCompleted()
        } catch (e: UnknownHostException) {
            logd("getErrorMessage", "exception ${e.localizedMessage}")
            // Localized connection message.
            throw Exception(App.context.getString(R.string.network_connection_error))
        } catch (e: SSLPeerUnverifiedException) {
            logd("getErrorMessage", "exception ${e.localizedMessage}")
            // Maintenance screen on unverified peer.
            launchMaintenanceScreen()
            // A message-less error.
            throw Exception()
        }
    }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
}

/**
 * Leaves a circle. Only the circle id is sent, so no user is named in the request.
 */
fun BackendManager.leaveInnerCircle(circleId: Int): Observable<MessageResponse> {
    // Built when this function runs and executed on subscription.
    val apiCall = api.leaveInnerCircle(circleId)

    return Observable.create<MessageResponse> {
        // Prefix for this function's log lines.
        val s = "leaveInnerCircle"
        try {
            // One execution per subscription.
            val response = apiCall.execute()
            if (response.isSuccessful) {
                logd("BackendManager", "$s-end: success")
                // The server's reply, or null.
                it.onNext(response.body())
            } else {
                when (response.code()) {
                    // A 422 is emitted as an item.
                    422 -> {
                        logd("BackendManager", "$s-end: success 422")
                        val json = try {
                            // Read as MessageResponse.
                            response.errorBody()?.charStream()?.let { stream ->
                                gson.fromJson(stream, MessageResponse::class.java)
                            }
                        } catch (e: Exception) {
                            // Null on parse failure.
                            null
                        }
                        // Emitted even when null.
                        it.onNext(json)
                    }
                    else -> {
                        val errorString = try {
                            // Read once for both parses.
                            response.errorBody()?.charStream()?.readText()
                        } catch (e: Exception) {
                            e.printStackTrace()
                            null
                        }
                        val reason = try {
                            // Message and reason parse.
                            errorString?.let { gson.fromJson(it, SimpleMessageResponse::class.java) }
                        } catch (e: Exception) {
                            null
                        }
                        // ErrorReason from text or null.
                        val errorReason = ErrorReason.parse(reason?.reason)

                        val errorBody = try {
                            errorString?.let {
                                // Typed MessageResponse body.
                                gson.fromJson(it, MessageResponse::class.java)
                            }
                        } catch (e: Exception) {
                            null
                        }
                        logd("BackendManager", "$s-end: error")
                        // The server message wins when present.
                        val errorMessage = reason?.message ?: response.message()
                        val errorCode = response.code()
                        // Error for every failing code except 422.
                        it.onError(CustomHttpError(errorMessage, errorCode, errorReason, errorBody))
                        // Skips completion.
                        return@create
                    }
                }
            }
            // Completes after the item.
            it.onCompleted()
        } catch (e: UnknownHostException) {
            logd("getErrorMessage", "exception ${e.localizedMessage}")
            // Localized connection message.
            throw Exception(App.context.getString(R.string.network_connection_error))
        } catch (e: SSLPeerUnverifiedException) {
            logd("getErrorMessage", "exception ${e.localizedMessage}")
            // Maintenance screen first.
            launchMaintenanceScreen()
            // A message-less error.
            throw Exception()
        }
    }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
}

/**
 * Deletes a circle by id, with the same MessageResponse handling as leaveInnerCircle.
 */
fun BackendManager.deleteInnerCircle(circleId: Int): Observable<MessageResponse> {
    // Only the circle id is sent.
    val apiCall = api.deleteInnerCircle(circleId)

    return Observable.create<MessageResponse> {
        // Prefix for this function's log lines.
        val s = "deleteInnerCircle"
        try {
            // Blocking execution on the io thread.
            val response = apiCall.execute()
            if (response.isSuccessful) {
                logd("BackendManager", "$s-end: success")
                // The server's reply, or null.
                it.onNext(response.body())
            } else {
                when (response.code()) {
                    // A 422 becomes an item rather than an error.
                    422 -> {
                        logd("BackendManager", "$s-end: success 422")
                        val json = try {
                            // Read as MessageResponse.
                            response.errorBody()?.charStream()?.let { stream ->
                                gson.fromJson(stream, MessageResponse::class.java)
                            }
                        } catch (e: Exception) {
                            // Null on parse failure.
                            null
                        }
                        // Emitted even when null.
                        it.onNext(json)
                    }
                    else -> {
                        val errorString = try {
                            // Text kept for both parses.
                            response.errorBody()?.charStream()?.readText()
                        } catch (e: Exception) {
                            e.printStackTrace()
                            null
                        }
                        val reason = try {
                            // Message and reason.
                            errorString?.let { gson.fromJson(it, SimpleMessageResponse::class.java) }
                        } catch (e: Exception) {
                            null
                        }
                        // ErrorReason, possibly from null.
                        val errorReason = ErrorReason.parse(reason?.reason)

                        val errorBody = try {
                            errorString?.let {
                                // Typed MessageResponse body.
                                gson.fromJson(it, MessageResponse::class.java)
                            }
                        } catch (e: Exception) {
                            null
                        }
                        logd("BackendManager", "$s-end: error")
                        // Server message, else the status text.
                        val errorMessage = reason?.message ?: response.message()
                        val errorCode = response.code()
                        // Error for non-2xx codes other than 422.
                        it.onError(CustomHttpError(errorMessage, errorCode, errorReason, errorBody))
                        // Returns before completion.
                        return@create
                    }
                }
            }
            // Completes after the item.
            it.onCompleted()
        } catch (e: UnknownHostException) {
            logd("getErrorMessage", "exception ${e.localizedMessage}")
            // Localized connection message.
            throw Exception(App.context.getString(R.string.network_connection_error))
        } catch (e: SSLPeerUnverifiedException) {
            logd("getErrorMessage", "exception ${e.localizedMessage}")
            // Maintenance screen on unverified peer.
            launchMaintenanceScreen()
            // A message-less error.
            throw Exception()
        }
    }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
}

/**
 * Pages through a circle's recordings as ItemsListResponse<RecordingResponse>, following the
 * shared pattern of the list functions.
 */
fun BackendManager.getInnerCircleRecordings(circleId: Int, page: Int, pageSize: Int = Constants.PER_PAGE,
                                            sorters: String? = null, query: String? = null)
        : Observable<ItemsListResponse<RecordingResponse>> {
    // circleId first, then the paging and filter arguments.
    val apiCall = api.getInnerCircleRecordings(circleId, page, pageSize, sorters, query)

    return Observable.create<ItemsListResponse<RecordingResponse>> {
        // Prefix for this function's log lines.
        val s = "getInnerCircleRecordings"
        try {
            // One execution per subscription.
            val response = apiCall.execute()
            if (response.isSuccessful) {
                logd("BackendManager", "$s-end: success")
                // The recordings page, or null.
                it.onNext(response.body())
            } else {
                when (response.code()) {
                    // A 422 is emitted as a page.
                    422 -> {
                        logd("BackendManager", "$s-end: success 422")
                        val json = try {
                            // The TypeToken keeps RecordingResponse as the item type.
                            response.errorBody()?.charStream()?.let { stream ->
                                gson.fromJson<ItemsListResponse<RecordingResponse>>(stream, object : TypeToken<ItemsListResponse<RecordingResponse>>() {}.type)
                            }
                        } catch (e: Exception) {
                            // Null on parse failure.
                            null
                        }
                        // Emitted even when null.
                        it.onNext(json)
                    }
                    else -> {
                        val errorString = try {
                            // Read once for both parses.
                            response.errorBody()?.charStream()?.readText()
                        } catch (e: Exception) {
                            e.printStackTrace()
                            null
                        }
                        val reason = try {
                            // Message and reason parse.
                            errorString?.let { gson.fromJson(it, SimpleMessageResponse::class.java) }
                        } catch (e: Exception) {
                            null
                        }
                        // ErrorReason from text or null.
                        val errorReason = ErrorReason.parse(reason?.reason)

                        val errorBody = try {
                            errorString?.let {
                                // Raw class; recording items in errorBody are untyped maps.
                                gson.fromJson(it, ItemsListResponse::class.java)
                            }
                        } catch (e: Exception) {
                            null
                        }
                        logd("BackendManager", "$s-end: error")
                        // The server message wins when present.
                        val errorMessage = reason?.message ?: response.message()
                        val errorCode = response.code()
                        // Error for every failing code except 422.
                        it.onError(CustomHttpError(errorMessage, errorCode, errorReason, errorBody))
                        // Skips completion.
                        return@create
                    }
                }
            }
            // Completes after the page.
            it.onCompleted()
        } catch (e: UnknownHostException) {
            logd("getErrorMessage", "exception ${e.localizedMessage}")
            // Localized connection message.
            throw Exception(App.context.getString(R.string.network_connection_error))
        } catch (e: SSLPeerUnverifiedException) {
            logd("getErrorMessage", "exception ${e.localizedMessage}")
            // Maintenance screen first.
            launchMaintenanceScreen()
            // A message-less error.
            throw Exception()
        }
    }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
}

/**
 * Removes one recording from a circle; the reply is a MessageResponse.
 */
fun BackendManager.removeRecordingFromInnerCircle(circleId: Int, recordingId: Int): Observable<MessageResponse> {
    // Circle id first, then recording id; both are Int, so swapping them would still compile.
    val apiCall = api.removeRecordingFromInnerCircle(circleId, recordingId)

    return Observable.create<MessageResponse> {
        // Prefix for this function's log lines.
        val s = "removeRecordingFromInnerCircle"
        try {
            // Blocking execution on the io thread.
            val response = apiCall.execute()
            if (response.isSuccessful) {
                logd("BackendManager", "$s-end: success")
                // The server's reply, or null.
                it.onNext(response.body())
            } else {
                when (response.code()) {
                    // A 422 becomes an item.
                    422 -> {
                        logd("BackendManager", "$s-end: success 422")
                        val json = try {
                            // Read as MessageResponse.
                            response.errorBody()?.charStream()?.let { stream ->
                                gson.fromJson(stream, MessageResponse::class.java)
                            }
                        } catch (e: Exception) {
                            // Null on parse failure.
                            null
                        }
                        // Emitted even when null.
                        it.onNext(json)
                    }
                    else -> {
                        val errorString = try {
                            // Text kept for both parses.
                            response.errorBody()?.charStream()?.readText()
                        } catch (e: Exception) {
                            e.printStackTrace()
                            null
                        }
                        val reason = try {
                            // Message and reason.
                            errorString?.let { gson.fromJson(it, SimpleMessageResponse::class.java) }
                        } catch (e: Exception) {
                            null
                        }
                        // ErrorReason, possibly from null.
                        val errorReason = ErrorReason.parse(reason?.reason)

                        val errorBody = try {
                            errorString?.let {
                                // Typed MessageResponse body.
                                gson.fromJson(it, MessageResponse::class.java)
                            }
                        } catch (e: Exception) {
                            null
                        }
                        logd("BackendManager", "$s-end: error")
                        // Server message, else the status text.
                        val errorMessage = reason?.message ?: response.message()
                        val errorCode = response.code()
                        // Error for non-2xx codes other than 422.
                        it.onError(CustomHttpError(errorMessage, errorCode, errorReason, errorBody))
                        // Returns before completion.
                        return@create
                    }
                }
            }
            // Completes after the item.
            it.onCompleted()
        } catch (e: UnknownHostException) {
            logd("getErrorMessage", "exception ${e.localizedMessage}")
            // Localized connection message.
            throw Exception(App.context.getString(R.string.network_connection_error))
        } catch (e: SSLPeerUnverifiedException) {
            logd("getErrorMessage", "exception ${e.localizedMessage}")
            // Maintenance screen on unverified peer.
            launchMaintenanceScreen()
            // A message-less error.
            throw Exception()
        }
    }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
}

/**
 * Pages through a circle's admins as UserResponse items, the admin counterpart of
 * getInnerCircleMembers.
 */
fun BackendManager.getInnerCircleAdmins(circleId: Int, page: Int, pageSize: Int = Constants.PER_PAGE,
                                        sorters: String? = null, query: String? = null)
        : Observable<ItemsListResponse<UserResponse>> {
    // circleId first, then the paging and filter arguments.
    val apiCall = api.getInnerCircleAdmins(circleId, page, pageSize, sorters, query)

    return Observable.create<ItemsListResponse<UserResponse>> {
        // Prefix for this function's log lines.
        val s = "getInnerCircleAdmins"
        try {
            // One execution per subscription.
            val response = apiCall.execute()
            if (response.isSuccessful) {
                logd("BackendManager", "$s-end: success")
                // The admins page, or null.
                it.onNext(response.body())
            } else {
                when (response.code()) {
                    // A 422 is emitted as a page.
                    422 -> {
                        logd("BackendManager", "$s-end: success 422")
                        val json = try {
                            // Keeps UserResponse as the item type.
                            response.errorBody()?.charStream()?.let { stream ->
                                gson.fromJson<ItemsListResponse<UserResponse>>(stream, object : TypeToken<ItemsListResponse<UserResponse>>() {}.type)
                            }
                        } catch (e: Exception) {
                            // Null on parse failure.
                            null
                        }
                        // Emitted even when null.
                        it.onNext(json)
                    }
                    else -> {
                        val errorString = try {
                            // Read once for both parses.
                            response.errorBody()?.charStream()?.readText()
                        } catch (e: Exception) {
                            e.printStackTrace()
                            null
                        }
                        val reason = try {
                            // Message and reason parse.
                            errorString?.let { gson.fromJson(it, SimpleMessageResponse::class.java) }
                        } catch (e: Exception) {
                            null
                        }
                        // ErrorReason from text or null.
                        val errorReason = ErrorReason.parse(reason?.reason)

                        val errorBody = try {
                            errorString?.let {
                                // Raw class; admin items are untyped.
                                gson.fromJson(it, ItemsListResponse::class.java)
                            }
                        } catch (e: Exception) {
                            null
                        }
                        logd("BackendManager", "$s-end: error")
                        // The server message wins when present.
                        val errorMessage = reason?.message ?: response.message()
                        val errorCode = response.code()
                        // Error for every failing code except 422.
                        it.onError(CustomHttpError(errorMessage, errorCode, errorReason, errorBody))
                        // Skips completion.
                        return@create
                    }
                }
            }
            // Completes after the page.
            it.onCompleted()
        } catch (e: UnknownHostException) {
            logd("getErrorMessage", "exception ${e.localizedMessage}")
            // Localized connection message.
            throw Exception(App.context.getString(R.string.network_connection_error))
        } catch (e: SSLPeerUnverifiedException) {
            logd("getErrorMessage", "exception ${e.localizedMessage}")
            // Maintenance screen first.
            launchMaintenanceScreen()
            // A message-less error.
            throw Exception()
        }
    }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
}

/**
 * Pages through a circle's pending members, which arrive as InviteResponse items rather than
 * UserResponse.
 */
fun BackendManager.getInnerCirclePendingMembers(circleId: Int, page: Int, pageSize: Int = Constants.PER_PAGE,
                                                sorters: String? = null, query: String? = null)
        : Observable<ItemsListResponse<InviteResponse>> {
    // circleId first, then the paging and filter arguments.
    val apiCall = api.getInnerCirclePendingMembers(circleId, page, pageSize, sorters, query)

    return Observable.create<ItemsListResponse<InviteResponse>> {
        // Prefix for this function's log lines.
        val s = "getInnerCirclePendingMembers"
        try {
            // Blocking execution on the io thread.
            val response = apiCall.execute()
            if (response.isSuccessful) {
                logd("BackendManager", "$s-end: success")
                // The pending page, or null.
                it.onNext(response.body())
            } else {
                when (response.code()) {
                    // A 422 becomes a page item.
                    422 -> {
                        logd("BackendManager", "$s-end: success 422")
                        val json = try {
                            // The TypeToken keeps InviteResponse as the item type.
                            response.errorBody()?.charStream()?.let { stream ->
                                gson.fromJson<ItemsListResponse<InviteResponse>>(stream, object : TypeToken<ItemsListResponse<InviteResponse>>() {}.type)
                            }
                        } catch (e: Exception) {
                            // Null on parse failure.
                            null
                        }
                        // Emitted even when null.
                        it.onNext(json)
                    }
                    else -> {
                        val errorString = try {
                            // Text kept for both parses.
                            response.errorBody()?.charStream()?.readText()
                        } catch (e: Exception) {
                            e.printStackTrace()
                            null
                        }
                        val reason = try {
                            // Message and reason.
                            errorString?.let { gson.fromJson(it, SimpleMessageResponse::class.java) }
                        } catch (e: Exception) {
                            null
                        }
                        // ErrorReason, possibly from null.
                        val errorReason = ErrorReason.parse(reason?.reason)

                        val errorBody = try {
                            errorString?.let {
                                // Raw class; invite items in errorBody are untyped maps.
                                gson.fromJson(it, ItemsListResponse::class.java)
                            }
                        } catch (e: Exception) {
                            null
                        }
                        logd("BackendManager", "$s-end: error")
                        // Server message, else the status text.
                        val errorMessage = reason?.message ?: response.message()
                        val errorCode = response.code()
                        // Error for non-2xx codes other than 422.
                        it.onError(CustomHttpError(errorMessage, errorCode, errorReason, errorBody))
                        // Returns before completion.
                        return@create
                    }
                }
            }
            // Completes after the page.
            it.onCompleted()
        } catch (e: UnknownHostException) {
            logd("getErrorMessage", "exception ${e.localizedMessage}")
            // Localized connection message, without the original cause.
            throw Exception(App.context.getString(R.string.network_connection_error))
        } catch (e: SSLPeerUnverifiedException) {
            logd("getErrorMessage", "exception ${e.localizedMessage}")
            // Maintenance screen on unverified peer, launched from the io thread.
            launchMaintenanceScreen()
            // A message-less error, so the subscriber still receives onError.
            throw Exception()
        }
    }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
}
