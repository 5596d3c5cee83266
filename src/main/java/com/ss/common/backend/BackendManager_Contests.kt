/*
 * Wraps each contest-related backend call in an RxJava 1 Observable, written as BackendManager
 * extension functions. Every function builds its request from api when it is called. Inside
 * Observable.create it executes that request synchronously, emits the parsed body and completes. A
 * 422 status becomes a normal emission of the error body parsed into the same result type, and any
 * other failure status becomes a CustomHttpError carrying the server message, status code,
 * ErrorReason and typed body. Host lookup failures and unverified SSL peers are turned into thrown
 * exceptions; the work runs on the io scheduler and results arrive on the Android main thread.
 */
package com.ss.common.backend

import com.google.gson.reflect.TypeToken
import com.mcxiaoke.koi.log.logd
import com.ss.App
import com.ss.R
import com.ss.common.Constants.PER_PAGE
import com.ss.common.backend.api.BaseMessageResponse
import com.ss.common.backend.api.ContestCandidacyResponse
import com.ss.common.backend.api.ContestData
import com.ss.common.backend.api.ContestParticipantResponse
import com.ss.common.backend.api.ContestResponse
import com.ss.common.backend.api.ContestRoundData
import com.ss.common.backend.api.ContestRoundResponse
import com.ss.common.backend.api.CustomHttpError
import com.ss.common.backend.api.ErrorReason
import com.ss.common.backend.api.ImageResponse
import com.ss.common.backend.api.ImageType
import com.ss.common.backend.api.ItemsListResponse
import com.ss.common.backend.api.MessageResponse
import com.ss.common.backend.api.RecordingResponse
import com.ss.common.backend.api.SimpleMessageResponse
import com.ss.common.backend.api.SubmissionResponse
import java.net.UnknownHostException
import javax.net.ssl.SSLPeerUnverifiedException
import kotlin.io.readText
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

// Log tag used for all backend request results in this file
private const val TAG = "BackendManager"

/**
 * Fetches one page of contests through api.getCreatedContests and returns it as an Observable that
 * emits at most one value and then either completes or errors. page, pageSize, sorters and query
 * are forwarded unchanged; pageSize falls back to PER_PAGE and sorters and query default to null.
 */
fun BackendManager.getCreatedContests(page: Int, pageSize: Int = PER_PAGE,
                                              sorters: String? = null,
                                              query: String? = null): Observable<ItemsListResponse<ContestResponse>> {
    // The request object is built here, when the function is called rather than when the
    // Observable is subscribed, so the arguments are captured at call time and every subscription
    // executes this same object.
    val request =
            api.getCreatedContests(page, pageSize, sorters, query)

    // Everything inside create runs on subscription, on an io scheduler thread because of the
    // subscribeOn below; observeOn then delivers onNext, onError and onCompleted on the Android
    // main thread.
    return Observable.create<ItemsListResponse<ContestResponse>>({ subscriber ->
        val tag = "getCreatedContests"
        // Only UnknownHostException and SSLPeerUnverifiedException are caught below; any other
        // exception thrown by execute leaves create unchanged and reaches the subscriber's onError
        // with its original type.
        try {
            // execute blocks until the response arrives, which works only because this block runs
            // on the io scheduler; without subscribeOn the subscribing thread would make the
            // network call itself.
            val response = request.execute()
            // Three outcomes follow: a successful response emits its body, a 422 emits the error
            // body parsed into the same result type, and every other status ends in onError with a
            // CustomHttpError.
            if (response.isSuccessful) {
                logd(TAG, "$tag-end: success")
                // body() is emitted as it is, so subscribers can receive null when the response
                // carries no parsable body.
                subscriber.onNext(response.body())
            } else {
                // A 422 status is not reported as an error: its body is parsed as an
                // ItemsListResponse and emitted with onNext, and control then falls through to
                // onCompleted, so callers must inspect the emitted value instead of waiting for
                // onError.
                if (response.code() == 422) {
                    logd(TAG, "$tag-end: success 422")
                    // The stream goes straight to Gson because this branch parses it only once; if
                    // the body is absent or Gson throws, errorResponse is null and that null is
                    // what gets emitted.
                    val errorResponse = response.errorBody()?.let {
                        try {
                            // Gson is given the full generic type, so the items are parsed as
                            // ContestResponse objects.
                            gson.fromJson<ItemsListResponse<ContestResponse>>(it.charStream(), object : TypeToken<ItemsListResponse<ContestResponse>>() {}.type)
                        } catch (e: java.lang.Exception) {
                            null
                        }
                    }
                    subscriber.onNext(errorResponse)
                } else {
                    // For every other failure status the error body is read into a String once, so
                    // the same text can be parsed twice below, first as a SimpleMessageResponse
                    // and then as the typed list response.
                    var errorString: String? = null
                    try {
                        // A failed read is only printed and leaves errorString null, which makes
                        // both parses below yield null; the error then falls back to
                        // response.message() and a reason parsed from null.
                        errorString = response.errorBody()?.charStream()?.readText()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    // The SimpleMessageResponse parse supplies the message and reason; any Gson
                    // exception is swallowed, so a body that is not JSON, such as an HTML error
                    // page, still produces a CustomHttpError.
                    val simpleResponse = try {
                        errorString?.let {
                            gson.fromJson(it, SimpleMessageResponse::class.java)
                        }
                    } catch (e: Exception) {
                        null
                    }

                    // ErrorReason.parse receives null whenever the body was missing or did not
                    // parse, so whatever it returns for null is the reason those errors carry.
                    val errorReason = ErrorReason.parse(simpleResponse?.reason)

                    // The same text is also parsed as the typed response and attached to the
                    // error, so handlers can read structured fields from a failed page request; a
                    // failed parse leaves it null.
                    val errorResponse = try {
                        errorString?.let {
                            gson.fromJson<ItemsListResponse<ContestResponse>>(it, object : TypeToken<ItemsListResponse<ContestResponse>>() {}.type)
                        }
                    } catch (e: java.lang.Exception) {
                        null
                    }

                    logd(TAG, "$tag-end: error")
                    // Worked example: a 404 whose body is {"message":"Not found","reason":"x"}
                    // gives CustomHttpError("Not found", 404, ErrorReason.parse("x"), typed parse
                    // of the body); with no message field in the body, response.message() would be
                    // used instead.
                    subscriber.onError(CustomHttpError(simpleResponse?.message ?: response.message(),
                            response.code(),
                            errorReason,
                            errorResponse))
                    // Returning here skips onCompleted below, so an Observable that has signalled
                    // onError never also completes.
                    return@create
                }
            }
            // Reached after both the success path and the 422 path, so each of them emits exactly
            // one value and then completes.
            subscriber.onCompleted()
        } catch (e: UnknownHostException) {
            // The UnknownHostException is replaced rather than rethrown: only its message is
            // logged, and the subscriber receives a plain Exception holding the localized
            // network_connection_error string, without the original exception as cause.
            logd("getErrorMessage", "exception " + e.localizedMessage)
            // Throwing out of the create block relies on RxJava 1 catching it during subscribe and
            // routing it to the subscriber's onError; nothing has been emitted before this point.
            throw Exception(App.context.getString(R.string.network_connection_error))
        } catch (e: SSLPeerUnverifiedException) {
            logd("getErrorMessage", "exception " + e.localizedMessage)
            // An unverified SSL peer first calls launchMaintenanceScreen, here on the io thread
            // rather than the main thread, and then fails the Observable with an Exception that
            // has no message.
            BackendManager.launchMaintenanceScreen()
            throw Exception()
        }

    })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
}

/**
 * Same paging contract as getCreatedContests but backed by api.getEnteredContests; both the 422
 * emission and the body attached to a CustomHttpError are typed as
 * ItemsListResponse<ContestResponse>.
 */
fun BackendManager.getEnteredContests(page: Int, pageSize: Int = PER_PAGE,
                                              sorters: String? = null,
                                              query: String? = null): Observable<ItemsListResponse<ContestResponse>> {
    val request =
            api.getEnteredContests(page, pageSize, sorters, query)

    // The tag below only labels log lines; which endpoint is called was fixed when the request was
    // built above.
    return Observable.create<ItemsListResponse<ContestResponse>>({ subscriber ->
        val tag = "getEnteredContests"
        try {
            val response = request.execute()
            if (response.isSuccessful) {
                logd(TAG, "$tag-end: success")
                subscriber.onNext(response.body())
            } else {
                // Example: a 422 whose body is a valid list is emitted as that list and followed
                // by onCompleted; a 422 whose body is not JSON emits null and still completes.
                if (response.code() == 422) {
                    logd(TAG, "$tag-end: success 422")
                    val errorResponse = response.errorBody()?.let {
                        try {
                            gson.fromJson<ItemsListResponse<ContestResponse>>(it.charStream(), object : TypeToken<ItemsListResponse<ContestResponse>>() {}.type)
                        } catch (e: java.lang.Exception) {
                            null
                        }
                    }
                    subscriber.onNext(errorResponse)
                } else {
                    var errorString: String? = null
                    try {
                        // readText consumes the reader to its end, which is why the text is kept
                        // in errorString for the two parses that follow.
                        errorString = response.errorBody()?.charStream()?.readText()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    val simpleResponse = try {
                        errorString?.let {
                            gson.fromJson(it, SimpleMessageResponse::class.java)
                        }
                    } catch (e: Exception) {
                        null
                    }

                    val errorReason = ErrorReason.parse(simpleResponse?.reason)

                    val errorResponse = try {
                        errorString?.let {
                            gson.fromJson<ItemsListResponse<ContestResponse>>(it, object : TypeToken<ItemsListResponse<ContestResponse>>() {}.type)
                        }
                    } catch (e: java.lang.Exception) {
                        null
                    }

                    logd(TAG, "$tag-end: error")
                    // The message prefers the body's message field and falls back to
                    // response.message(); the status code, reason and typed body travel with it
                    // for callers that branch on status or reason.
                    subscriber.onError(CustomHttpError(simpleResponse?.message ?: response.message(),
                            response.code(),
                            errorReason,
                            errorResponse))
                    return@create
                }
            }
            subscriber.onCompleted()
        } catch (e: UnknownHostException) {
            logd("getErrorMessage", "exception " + e.localizedMessage)
            // A failed host lookup surfaces as the localized network message, so UI code that
            // shows the exception message displays that string.
            throw Exception(App.context.getString(R.string.network_connection_error))
        } catch (e: SSLPeerUnverifiedException) {
            logd("getErrorMessage", "exception " + e.localizedMessage)
            BackendManager.launchMaintenanceScreen()
            throw Exception()
        }

    })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
}

/**
 * Loads a page of contests from api.getUpcomingContests with the same defaults, threading and 422
 * handling as the other contest list functions here.
 */
fun BackendManager.getUpcomingContests(page: Int, pageSize: Int = PER_PAGE,
                                        sorters: String? = null,
                                        query: String? = null): Observable<ItemsListResponse<ContestResponse>> {
    val request =
            api.getUpcomingContests(page, pageSize, sorters, query)

    return Observable.create<ItemsListResponse<ContestResponse>>({ subscriber ->
        val tag = "getUpcomingContests"
        try {
            val response = request.execute()
            if (response.isSuccessful) {
                logd(TAG, "$tag-end: success")
                subscriber.onNext(response.body())
            } else {
                if (response.code() == 422) {
                    logd(TAG, "$tag-end: success 422")
                    // errorBody() can be null, in which case let is skipped and null is emitted
                    // for the 422.
                    val errorResponse = response.errorBody()?.let {
                        try {
                            gson.fromJson<ItemsListResponse<ContestResponse>>(it.charStream(), object : TypeToken<ItemsListResponse<ContestResponse>>() {}.type)
                        } catch (e: java.lang.Exception) {
                            null
                        }
                    }
                    subscriber.onNext(errorResponse)
                } else {
                    var errorString: String? = null
                    try {
                        errorString = response.errorBody()?.charStream()?.readText()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    // Catching Exception here also covers Gson's JsonSyntaxException, so a
                    // malformed body never breaks out of the error path before onError is called.
                    val simpleResponse = try {
                        errorString?.let {
                            gson.fromJson(it, SimpleMessageResponse::class.java)
                        }
                    } catch (e: Exception) {
                        null
                    }

                    val errorReason = ErrorReason.parse(simpleResponse?.reason)

                    val errorResponse = try {
                        errorString?.let {
                            gson.fromJson<ItemsListResponse<ContestResponse>>(it, object : TypeToken<ItemsListResponse<ContestResponse>>() {}.type)
                        }
                    } catch (e: java.lang.Exception) {
                        null
                    }

                    logd(TAG, "$tag-end: error")
                    subscriber.onError(CustomHttpError(simpleResponse?.message ?: response.message(),
                            response.code(),
                            errorReason,
                            errorResponse))
                    // Without this return, control would reach onCompleted after onError.
                    return@create
                }
            }
            subscriber.onCompleted()
        } catch (e: UnknownHostException) {
            logd("getErrorMessage", "exception " + e.localizedMessage)
            throw Exception(App.context.getString(R.string.network_connection_error))
        } catch (e: SSLPeerUnverifiedException) {
            logd("getErrorMessage", "exception " + e.localizedMessage)
            // The maintenance screen is launched before the exception is thrown, so it opens even
            // if the subscriber ignores errors.
            BackendManager.launchMaintenanceScreen()
            throw Exception()
        }

    })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
}

/**
 * Loads a page of contests from api.getInProgressContests; the Observable emits one
 * ItemsListResponse or one error, never both.
 */
fun BackendManager.getInProgressContests(page: Int, pageSize: Int = PER_PAGE,
                                                  sorters: String? = null,
                                                  query: String? = null): Observable<ItemsListResponse<ContestResponse>> {
    val request =
            api.getInProgressContests(page, pageSize, sorters, query)

    return Observable.create<ItemsListResponse<ContestResponse>>({ subscriber ->
        val tag = "getInProgressContests"
        try {
            // Executing inside create means nothing is sent until subscription, even though the
            // request object already exists.
            val response = request.execute()
            if (response.isSuccessful) {
                logd(TAG, "$tag-end: success")
                subscriber.onNext(response.body())
            } else {
                if (response.code() == 422) {
                    logd(TAG, "$tag-end: success 422")
                    val errorResponse = response.errorBody()?.let {
                        try {
                            gson.fromJson<ItemsListResponse<ContestResponse>>(it.charStream(), object : TypeToken<ItemsListResponse<ContestResponse>>() {}.type)
                        } catch (e: java.lang.Exception) {
                            null
                        }
                    }
                    // The parsed 422 body is emitted as a regular result, so list screens see it
                    // through the same onNext as a successful page.
                    subscriber.onNext(errorResponse)
                } else {
                    var errorString: String? = null
                    try {
                        errorString = response.errorBody()?.charStream()?.readText()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    val simpleResponse = try {
                        errorString?.let {
                            gson.fromJson(it, SimpleMessageResponse::class.java)
                        }
                    } catch (e: Exception) {
                        null
                    }

                    val errorReason = ErrorReason.parse(simpleResponse?.reason)

                    // A failed parse here yields null, so the CustomHttpError still carries the
                    // message, code and reason but no typed body.
                    val errorResponse = try {
                        errorString?.let {
                            gson.fromJson<ItemsListResponse<ContestResponse>>(it, object : TypeToken<ItemsListResponse<ContestResponse>>() {}.type)
                        }
                    } catch (e: java.lang.Exception) {
                        null
                    }

                    logd(TAG, "$tag-end: error")
                    subscriber.onError(CustomHttpError(simpleResponse?.message ?: response.message(),
                            response.code(),
                            errorReason,
                            errorResponse))
                    return@create
                }
            }
            subscriber.onCompleted()
        } catch (e: UnknownHostException) {
            logd("getErrorMessage", "exception " + e.localizedMessage)
            // Only the localized network message reaches subscribers; the host lookup detail is
            // kept in the log under the getErrorMessage tag.
            throw Exception(App.context.getString(R.string.network_connection_error))
        } catch (e: SSLPeerUnverifiedException) {
            logd("getErrorMessage", "exception " + e.localizedMessage)
            BackendManager.launchMaintenanceScreen()
            throw Exception()
        }

    })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
}

/**
 * Loads a page of contests from api.getOpenContests, forwarding sorters and query as given, null
 * included.
 */
fun BackendManager.getOpenContests(page: Int, pageSize: Int = PER_PAGE,
                                                  sorters: String? = null,
                                                  query: String? = null): Observable<ItemsListResponse<ContestResponse>> {
    val request =
            api.getOpenContests(page, pageSize, sorters, query)

    return Observable.create<ItemsListResponse<ContestResponse>>({ subscriber ->
        val tag = "getOpenContests"
        try {
            val response = request.execute()
            if (response.isSuccessful) {
                logd(TAG, "$tag-end: success")
                subscriber.onNext(response.body())
            } else {
                // A 422 is handled before the general error path, so it never becomes a
                // CustomHttpError.
                if (response.code() == 422) {
                    logd(TAG, "$tag-end: success 422")
                    val errorResponse = response.errorBody()?.let {
                        try {
                            gson.fromJson<ItemsListResponse<ContestResponse>>(it.charStream(), object : TypeToken<ItemsListResponse<ContestResponse>>() {}.type)
                        } catch (e: java.lang.Exception) {
                            null
                        }
                    }
                    subscriber.onNext(errorResponse)
                } else {
                    var errorString: String? = null
                    try {
                        errorString = response.errorBody()?.charStream()?.readText()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    // Example: a 500 whose body is {} parses to a SimpleMessageResponse with a
                    // null message and reason, so the error uses response.message() and
                    // ErrorReason.parse(null).
                    val simpleResponse = try {
                        errorString?.let {
                            gson.fromJson(it, SimpleMessageResponse::class.java)
                        }
                    } catch (e: Exception) {
                        null
                    }

                    val errorReason = ErrorReason.parse(simpleResponse?.reason)

                    val errorResponse = try {
                        errorString?.let {
                            gson.fromJson<ItemsListResponse<ContestResponse>>(it, object : TypeToken<ItemsListResponse<ContestResponse>>() {}.type)
                        }
                    } catch (e: java.lang.Exception) {
                        null
                    }

                    logd(TAG, "$tag-end: error")
                    // onError is invoked directly rather than thrown, so this path does not pass
                    // through the catch blocks below.
                    subscriber.onError(CustomHttpError(simpleResponse?.message ?: response.message(),
                            response.code(),
                            errorReason,
                            errorResponse))
                    return@create
                }
            }
            subscriber.onCompleted()
        } catch (e: UnknownHostException) {
            logd("getErrorMessage", "exception " + e.localizedMessage)
            throw Exception(App.context.getString(R.string.network_connection_error))
        } catch (e: SSLPeerUnverifiedException) {
            logd("getErrorMessage", "exception " + e.localizedMessage)
            // launchMaintenanceScreen is called on BackendManager itself, not on this receiver
            // instance.
            BackendManager.launchMaintenanceScreen()
            throw Exception()
        }

    })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
}

/**
 * Loads a page of contests from api.getCompletedContests with the same result type and error
 * handling as the other contest list functions here.
 */
fun BackendManager.getCompletedContests(page: Int, pageSize: Int = PER_PAGE,
                                                  sorters: String? = null,
                                                  query: String? = null): Observable<ItemsListResponse<ContestResponse>> {
    val request =
            api.getCompletedContests(page, pageSize, sorters, query)

    return Observable.create<ItemsListResponse<ContestResponse>>({ subscriber ->
        val tag = "getCompletedContests"
        try {
            val response = request.execute()
            if (response.isSuccessful) {
                logd(TAG, "$tag-end: success")
                // The successful body is delivered on the main thread because of observeOn, so
                // list adapters can be updated straight from onNext.
                subscriber.onNext(response.body())
            } else {
                if (response.code() == 422) {
                    logd(TAG, "$tag-end: success 422")
                    val errorResponse = response.errorBody()?.let {
                        try {
                            gson.fromJson<ItemsListResponse<ContestResponse>>(it.charStream(), object : TypeToken<ItemsListResponse<ContestResponse>>() {}.type)
                        } catch (e: java.lang.Exception) {
                            null
                        }
                    }
                    // The 422 value is followed by onCompleted, so a subscriber that only handles
                    // completion sees no difference from a success.
                    subscriber.onNext(errorResponse)
                } else {
                    var errorString: String? = null
                    try {
                        errorString = response.errorBody()?.charStream()?.readText()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    val simpleResponse = try {
                        errorString?.let {
                            gson.fromJson(it, SimpleMessageResponse::class.java)
                        }
                    } catch (e: Exception) {
                        null
                    }

                    val errorReason = ErrorReason.parse(simpleResponse?.reason)

                    // The typed parse works from errorString, not the body stream, because the
                    // stream was already consumed by readText.
                    val errorResponse = try {
                        errorString?.let {
                            gson.fromJson<ItemsListResponse<ContestResponse>>(it, object : TypeToken<ItemsListResponse<ContestResponse>>() {}.type)
                        }
                    } catch (e: java.lang.Exception) {
                        null
                    }

                    logd(TAG, "$tag-end: error")
                    subscriber.onError(CustomHttpError(simpleResponse?.message ?: response.message(),
                            response.code(),
                            errorReason,
                            errorResponse))
                    // After onError the block ends, so no further signals reach the subscriber.
                    return@create
                }
            }
            subscriber.onCompleted()
        } catch (e: UnknownHostException) {
            logd("getErrorMessage", "exception " + e.localizedMessage)
            // The thrown Exception replaces the original, so subscribers cannot check for
            // UnknownHostException by type.
            throw Exception(App.context.getString(R.string.network_connection_error))
        } catch (e: SSLPeerUnverifiedException) {
            logd("getErrorMessage", "exception " + e.localizedMessage)
            BackendManager.launchMaintenanceScreen()
            throw Exception()
        }

    })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
}

/**
 * Loads a page from api.getMediaContests; unlike the contest lists, the items are ImageResponse
 * objects, both in the emitted value and in the typed body attached to errors.
 */
fun BackendManager.getMediaContests(page: Int, pageSize: Int = PER_PAGE,
                                                sorters: String? = null,
                                                query: String? = null): Observable<ItemsListResponse<ImageResponse>> {
    val request =
            api.getMediaContests(page, pageSize, sorters, query)

    return Observable.create<ItemsListResponse<ImageResponse>>({ subscriber ->
        val tag = "getMediaContests"
        try {
            val response = request.execute()
            if (response.isSuccessful) {
                logd(TAG, "$tag-end: success")
                subscriber.onNext(response.body())
            } else {
                if (response.code() == 422) {
                    logd(TAG, "$tag-end: success 422")
                    val errorResponse = response.errorBody()?.let {
                        try {
                            // This TypeToken names ImageResponse, so changing the item type means
                            // changing both TypeTokens and the Observable type together.
                            gson.fromJson<ItemsListResponse<ImageResponse>>(it.charStream(), object : TypeToken<ItemsListResponse<ImageResponse>>() {}.type)
                        } catch (e: java.lang.Exception) {
                            null
                        }
                    }
                    // Emits the 422 body as an image page, or null when it is missing or does not
                    // parse.
                    subscriber.onNext(errorResponse)
                } else {
                    var errorString: String? = null
                    try {
                        errorString = response.errorBody()?.charStream()?.readText()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    val simpleResponse = try {
                        errorString?.let {
                            gson.fromJson(it, SimpleMessageResponse::class.java)
                        }
                    } catch (e: Exception) {
                        null
                    }

                    val errorReason = ErrorReason.parse(simpleResponse?.reason)

                    val errorResponse = try {
                        errorString?.let {
                            gson.fromJson<ItemsListResponse<ImageResponse>>(it, object : TypeToken<ItemsListResponse<ImageResponse>>() {}.type)
                        }
                    } catch (e: java.lang.Exception) {
                        null
                    }

                    logd(TAG, "$tag-end: error")
                    // The attached body is an ItemsListResponse<ImageResponse>, so handlers
                    // casting it must use that type rather than a contest list.
                    subscriber.onError(CustomHttpError(simpleResponse?.message ?: response.message(),
                            response.code(),
                            errorReason,
                            errorResponse))
                    return@create
                }
            }
            subscriber.onCompleted()
        } catch (e: UnknownHostException) {
            logd("getErrorMessage", "exception " + e.localizedMessage)
            throw Exception(App.context.getString(R.string.network_connection_error))
        } catch (e: SSLPeerUnverifiedException) {
            logd("getErrorMessage", "exception " + e.localizedMessage)
            // The SSL case is logged under the getErrorMessage tag before the maintenance screen
            // is launched.
            BackendManager.launchMaintenanceScreen()
            throw Exception()
        }

    })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
}

/**
 * Builds a multipart contest creation request from ContestData and returns an Observable of the
 * server's BaseMessageResponse<ContestResponse>. Cover selection, mention conversion and the image
 * file read all happen when this function is called, before any subscription.
 */
fun BackendManager.createContest(data: ContestData): Observable<BaseMessageResponse<ContestResponse>> {
    // Only a LOCAL_IMAGE cover builds a multipart part named "cover" from the file at its uri;
    // getImageFileContent therefore runs now, on the caller's thread, not on the io scheduler. Any
    // other type, or a null cover, gives null.
    val coverNew = when (data.cover?.type) {
        ImageType.LOCAL_IMAGE ->
            getMultipartForImageFile("cover", getImageFileContent(data.cover?.imageResponse?.uri))
        else -> null
    }

    // Only a BACKEND_IMAGE cover sends its existing image id as a string body; the !! require such
    // a cover to carry an imageResponse, otherwise a NullPointerException is thrown from this
    // function itself. Example: BACKEND_IMAGE with id 42 gives coverExisting "42" and coverNew
    // null; a null cover leaves both null.
    val coverExisting = when (data.cover?.type) {
        ImageType.BACKEND_IMAGE ->
            getRequestBodyForString(data.cover!!.imageResponse!!.id.toString())
        else -> null
    }

    // Each mention becomes its string form; the list is null when data.mentions is null and is
    // passed that way to getRequestBodyForStringList.
    val mentions = data.mentions?.map { it.toString() }

    // Arguments are positional and must match the order of api.createContest; the two boolean
    // flags use ?.toString(), so a null flag reaches getRequestBodyForString as null, while the
    // three count fields go through getRequestBodyForNullableString.
    val request =
            api.createContest(getRequestBodyForString(data.name),
                    getRequestBodyForString(data.description),
                    getRequestBodyForDate(data.startAt),
                    getRequestBodyForString(data.multipleSubmissions?.toString()),
                    getRequestBodyForString(data.newRecordingsOnly?.toString()),
                    getRequestBodyForNullableString(data.minUsersCount?.toString()),
                    getRequestBodyForNullableString(data.roundsCount?.toString()),
                    getRequestBodyForNullableString(data.roundsLength?.toString()),
                    getRequestBodyForString(data.joinType.submitRecording.toString()),
                    getRequestBodyForString(data.criteria),
                    getRequestBodyForString(data.rules),
                    getRequestBodyForString(data.prize),
                    getRequestBodyForStringList(mentions),
                    coverExisting,
                    coverNew)

    return Observable.create<BaseMessageResponse<ContestResponse>>({ subscriber ->
        val tag = "createContest"
        try {
            val response = request.execute()
            if (response.isSuccessful) {
                logd(TAG, "$tag-end: success")
                // A successful create emits the wrapper body as it is; nothing here reads the
                // created contest out of it.
                subscriber.onNext(response.body())
            } else {
                if (response.code() == 422) {
                    logd(TAG, "$tag-end: success 422")
                    val errorResponse = response.errorBody()?.let {
                        try {
                            // Gson is given the full BaseMessageResponse type, including its
                            // ContestResponse data type.
                            gson.fromJson<BaseMessageResponse<ContestResponse>>(it.charStream(), object : TypeToken<BaseMessageResponse<ContestResponse>>() {}.type)
                        } catch (e: java.lang.Exception) {
                            null
                        }
                    }
                    // A 422 from creation is emitted as a BaseMessageResponse parsed from the
                    // error body, so the form screen gets it through onNext, not onError.
                    subscriber.onNext(errorResponse)
                } else {
                    var errorString: String? = null
                    try {
                        errorString = response.errorBody()?.charStream()?.readText()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    val simpleResponse = try {
                        errorString?.let {
                            gson.fromJson(it, SimpleMessageResponse::class.java)
                        }
                    } catch (e: Exception) {
                        null
                    }

                    val errorReason = ErrorReason.parse(simpleResponse?.reason)

                    val errorResponse = try {
                        errorString?.let {
                            gson.fromJson<BaseMessageResponse<ContestResponse>>(it, object : TypeToken<BaseMessageResponse<ContestResponse>>() {}.type)
                        }
                    } catch (e: java.lang.Exception) {
                        null
                    }

                    logd(TAG, "$tag-end: error")
                    // Non-422 failures carry the typed BaseMessageResponse as their body,
                    // alongside the message, status code and reason.
                    subscriber.onError(CustomHttpError(simpleResponse?.message ?: response.message(),
                            response.code(),
                            errorReason,
                            errorResponse))
                    return@create
                }
            }
            subscriber.onCompleted()
        } catch (e: UnknownHostException) {
            logd("getErrorMessage", "exception " + e.localizedMessage)
            throw Exception(App.context.getString(R.string.network_connection_error))
        } catch (e: SSLPeerUnverifiedException) {
            logd("getErrorMessage", "exception " + e.localizedMessage)
            // The create request was already built, but the SSL failure happens at execute, so
            // nothing has been emitted.
            BackendManager.launchMaintenanceScreen()
            throw Exception()
        }

    })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
}

/**
 * Sends an update for an existing contest, identified by contest.contest_id, with the editable
 * fields from data, and returns an Observable of the server's
 * BaseMessageResponse<ContestResponse>.
 */
fun BackendManager.updateContest(contest: ContestResponse, data: ContestData): Observable<BaseMessageResponse<ContestResponse>> {
    // Cover selection is the same as in createContest: LOCAL_IMAGE uploads a new file read at call
    // time, and BACKEND_IMAGE sends the existing id.
    val coverNew = when (data.cover?.type) {
        ImageType.LOCAL_IMAGE ->
            getMultipartForImageFile("cover", getImageFileContent(data.cover?.imageResponse?.uri))
        else -> null
    }

    val coverExisting = when (data.cover?.type) {
        // The !! make a BACKEND_IMAGE cover without an imageResponse throw here, before the
        // request is built.
        ImageType.BACKEND_IMAGE ->
            getRequestBodyForString(data.cover!!.imageResponse!!.id.toString())
        else -> null
    }

    val mentions = data.mentions?.map { it.toString() }

    // The first part is the literal "PUT" as a string body and the second is the contest id as
    // text, for example contest_id 15 becomes "15"; unlike createContest, criteria, rules and
    // prize are not sent.
    val request =
            api.updateContest(getRequestBodyForString("PUT"),
                    contest.contest_id.toString(),
                    getRequestBodyForString(data.name),
                    getRequestBodyForString(data.description),
                    getRequestBodyForDate(data.startAt),
                    getRequestBodyForString(data.multipleSubmissions?.toString()),
                    getRequestBodyForString(data.newRecordingsOnly?.toString()),
                    getRequestBodyForNullableString(data.minUsersCount?.toString()),
                    getRequestBodyForNullableString(data.roundsCount?.toString()),
                    getRequestBodyForNullableString(data.roundsLength?.toString()),
                    getRequestBodyForString(data.joinType.submitRecording.toString()),
                    getRequestBodyForStringList(mentions),
                    coverExisting,
                    coverNew)

    return Observable.create<BaseMessageResponse<ContestResponse>>({ subscriber ->
        val tag = "updateContest"
        try {
            val response = request.execute()
            if (response.isSuccessful) {
                logd(TAG, "$tag-end: success")
                subscriber.onNext(response.body())
            } else {
                if (response.code() == 422) {
                    logd(TAG, "$tag-end: success 422")
                    val errorResponse = response.errorBody()?.let {
                        try {
                            gson.fromJson<BaseMessageResponse<ContestResponse>>(it.charStream(), object : TypeToken<BaseMessageResponse<ContestResponse>>() {}.type)
                        } catch (e: java.lang.Exception) {
                            null
                        }
                    }
                    // A 422 on update emits the parsed wrapper and completes, exactly as
                    // createContest does.
                    subscriber.onNext(errorResponse)
                } else {
                    var errorString: String? = null
                    try {
                        errorString = response.errorBody()?.charStream()?.readText()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    val simpleResponse = try {
                        errorString?.let {
                            gson.fromJson(it, SimpleMessageResponse::class.java)
                        }
                    } catch (e: Exception) {
                        null
                    }

                    val errorReason = ErrorReason.parse(simpleResponse?.reason)

                    val errorResponse = try {
                        errorString?.let {
                            gson.fromJson<BaseMessageResponse<ContestResponse>>(it, object : TypeToken<BaseMessageResponse<ContestResponse>>() {}.type)
                        }
                    } catch (e: java.lang.Exception) {
                        null
                    }

                    logd(TAG, "$tag-end: error")
                    // The error message falls back to response.message() when the body holds no
                    // message.
                    subscriber.onError(CustomHttpError(simpleResponse?.message ?: response.message(),
                            response.code(),
                            errorReason,
                            errorResponse))
                    return@create
                }
            }
            subscriber.onCompleted()
        } catch (e: UnknownHostException) {
            logd("getErrorMessage", "exception " + e.localizedMessage)
            throw Exception(App.context.getString(R.string.network_connection_error))
        } catch (e: SSLPeerUnverifiedException) {
            logd("getErrorMessage", "exception " + e.localizedMessage)
            // The maintenance screen is launched from the io thread before the Observable fails.
            BackendManager.launchMaintenanceScreen()
            throw Exception()
        }

    })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
}

/**
 * Asks the backend to close the contest with the given id and returns an Observable of the
 * resulting MessageResponse.
 */
fun BackendManager.closeContest(contestId: String):
        Observable<MessageResponse> {
    // contestId is passed as a String and is not checked here.
    val request =
            api.closeContest(contestId)

    return Observable.create<MessageResponse>({ subscriber ->
        val tag = "closeContest"
        try {
            val response = request.execute()
            if (response.isSuccessful) {
                logd(TAG, "$tag-end: success")
                subscriber.onNext(response.body())
            } else {
                if (response.code() == 422) {
                    logd(TAG, "$tag-end: success 422")
                    val errorResponse = response.errorBody()?.let {
                        try {
                            // MessageResponse is not generic, so a plain class literal is enough
                            // for Gson here, unlike the TypeToken used for list and wrapper types.
                            gson.fromJson(it.charStream(), MessageResponse::class.java)
                        } catch (e: java.lang.Exception) {
                            null
                        }
                    }
                    // A 422 emits the parsed MessageResponse, or null, and then completes.
                    subscriber.onNext(errorResponse)
                } else {
                    var errorString: String? = null
                    try {
                        errorString = response.errorBody()?.charStream()?.readText()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    val simpleResponse = try {
                        errorString?.let {
                            gson.fromJson(it, SimpleMessageResponse::class.java)
                        }
                    } catch (e: Exception) {
                        null
                    }

                    val errorReason = ErrorReason.parse(simpleResponse?.reason)

                    val errorResponse = try {
                        errorString?.let {
                            gson.fromJson(it, MessageResponse::class.java)
                        }
                    } catch (e: java.lang.Exception) {
                        null
                    }

                    logd(TAG, "$tag-end: error")
                    // The typed body attached here is a MessageResponse parsed from the same text
                    // as the SimpleMessageResponse.
                    subscriber.onError(CustomHttpError(simpleResponse?.message ?: response.message(),
                            response.code(),
                            errorReason,
                            errorResponse))
                    return@create
                }
            }
            subscriber.onCompleted()
        } catch (e: UnknownHostException) {
            logd("getErrorMessage", "exception " + e.localizedMessage)
            throw Exception(App.context.getString(R.string.network_connection_error))
        } catch (e: SSLPeerUnverifiedException) {
            logd("getErrorMessage", "exception " + e.localizedMessage)
            // Subscribers receive an Exception with no message for the SSL case.
            BackendManager.launchMaintenanceScreen()
            throw Exception()
        }

    })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
}

/**
 * Loads a single contest by id and returns an Observable of ContestResponse, with no paging
 * arguments.
 */
fun BackendManager.getContest(contestId: String): Observable<ContestResponse> {
    // Built eagerly like the other requests, so the id is fixed when this function runs.
    val request = api.getContest(contestId)

    return Observable.create<ContestResponse>({ subscriber ->
        val tag = "getContest"
        try {
            val response = request.execute()
            if (response.isSuccessful) {
                logd(TAG, "$tag-end: success")
                subscriber.onNext(response.body())
            } else {
                if (response.code() == 422) {
                    logd(TAG, "$tag-end: success 422")
                    val errorResponse = response.errorBody()?.let {
                        try {
                            // The 422 body is parsed as a ContestResponse, so a 422 emits a
                            // contest object whose fields come from the error body, or null if
                            // there is none.
                            gson.fromJson(it.charStream(), ContestResponse::class.java)
                        } catch (e: java.lang.Exception) {
                            null
                        }
                    }
                    subscriber.onNext(errorResponse)
                } else {
                    var errorString: String? = null
                    try {
                        errorString = response.errorBody()?.charStream()?.readText()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    val simpleResponse = try {
                        errorString?.let {
                            gson.fromJson(it, SimpleMessageResponse::class.java)
                        }
                    } catch (e: Exception) {
                        null
                    }

                    val errorReason = ErrorReason.parse(simpleResponse?.reason)

                    val errorResponse = try {
                        errorString?.let {
                            // The typed parse uses ContestResponse::class.java, so the error
                            // carries a contest object built from the error text.
                            gson.fromJson(it, ContestResponse::class.java)
                        }
                    } catch (e: java.lang.Exception) {
                        null
                    }

                    logd(TAG, "$tag-end: error")
                    subscriber.onError(CustomHttpError(simpleResponse?.message ?: response.message(),
                            response.code(),
                            errorReason,
                            errorResponse))
                    return@create
                }
            }
            subscriber.onCompleted()
        } catch (e: UnknownHostException) {
            logd("getErrorMessage", "exception " + e.localizedMessage)
            throw Exception(App.context.getString(R.string.network_connection_error))
        } catch (e: SSLPeerUnverifiedException) {
            logd("getErrorMessage", "exception " + e.localizedMessage)
            // The same SSL handling applies even to this single read.
            BackendManager.launchMaintenanceScreen()
            throw Exception()
        }

    })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
}

/**
 * Loads one page of submissions for a contest; contestId comes first, followed by the same page,
 * pageSize, sorters and query parameters as the list functions.
 */
fun BackendManager.getSubmissions(contestId: String, page: Int, pageSize: Int = PER_PAGE,
                                          sorters: String? = null,
                                          query: String? = null): Observable<ItemsListResponse<SubmissionResponse>> {
    // The argument order matches api.getSubmissions, with contestId before the paging values.
    val request =
            api.getSubmissions(contestId, page, pageSize, sorters, query)

    return Observable.create<ItemsListResponse<SubmissionResponse>>({ subscriber ->
        val tag = "getSubmissions"
        try {
            val response = request.execute()
            if (response.isSuccessful) {
                logd(TAG, "$tag-end: success")
                subscriber.onNext(response.body())
            } else {
                if (response.code() == 422) {
                    logd(TAG, "$tag-end: success 422")
                    val errorResponse = response.errorBody()?.let {
                        try {
                            // This TypeToken names SubmissionResponse, which must stay in step
                            // with the Observable type and the error-path TypeToken.
                            gson.fromJson<ItemsListResponse<SubmissionResponse>>(it.charStream(), object : TypeToken<ItemsListResponse<SubmissionResponse>>() {}.type)
                        } catch (e: java.lang.Exception) {
                            null
                        }
                    }
                    subscriber.onNext(errorResponse)
                } else {
                    var errorString: String? = null
                    try {
                        errorString = response.errorBody()?.charStream()?.readText()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    val simpleResponse = try {
                        errorString?.let {
                            gson.fromJson(it, SimpleMessageResponse::class.java)
                        }
                    } catch (e: Exception) {
                        null
                    }

                    val errorReason = ErrorReason.parse(simpleResponse?.reason)

                    val errorResponse = try {
                        errorString?.let {
                            gson.fromJson<ItemsListResponse<SubmissionResponse>>(it, object : TypeToken<ItemsListResponse<SubmissionResponse>>() {}.type)
                        }
                    } catch (e: java.lang.Exception) {
                        null
                    }

                    logd(TAG, "$tag-end: error")
                    // Errors carry an ItemsListResponse<SubmissionResponse> body when the error
                    // text parses as one.
                    subscriber.onError(CustomHttpError(simpleResponse?.message ?: response.message(),
                            response.code(),
                            errorReason,
                            errorResponse))
                    return@create
                }
            }
            subscriber.onCompleted()
        } catch (e: UnknownHostException) {
            logd("getErrorMessage", "exception " + e.localizedMessage)
            throw Exception(App.context.getString(R.string.network_connection_error))
        } catch (e: SSLPeerUnverifiedException) {
            logd("getErrorMessage", "exception " + e.localizedMessage)
            // The SSL case fails after launching the maintenance screen, without emitting any
            // submissions.
            BackendManager.launchMaintenanceScreen()
            throw Exception()
        }

    })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
}

/**
 * Loads all rounds of a contest as a plain list; there are no paging parameters, so the whole list
 * arrives in one emission.
 */
fun BackendManager.getContestRounds(contestId: String):
        Observable<List<ContestRoundResponse>> {
    val request =
            api.getContestRounds(contestId)

    return Observable.create<List<ContestRoundResponse>>({ subscriber ->
        val tag = "getContestRounds"
        try {
            val response = request.execute()
            if (response.isSuccessful) {
                logd(TAG, "$tag-end: success")
                // The list body is emitted as it is, null included.
                subscriber.onNext(response.body())
            } else {
                if (response.code() == 422) {
                    logd(TAG, "$tag-end: success 422")
                    val errorResponse = response.errorBody()?.let {
                        try {
                            // Gson is given the full List type, so the elements are parsed as
                            // ContestRoundResponse objects.
                            gson.fromJson<List<ContestRoundResponse>>(it.charStream(), object : TypeToken<List<ContestRoundResponse>>() {}.type)
                        } catch (e: java.lang.Exception) {
                            null
                        }
                    }
                    // A 422 emits the parsed round list, or null, then completes.
                    subscriber.onNext(errorResponse)
                } else {
                    var errorString: String? = null
                    try {
                        errorString = response.errorBody()?.charStream()?.readText()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    val simpleResponse = try {
                        errorString?.let {
                            gson.fromJson(it, SimpleMessageResponse::class.java)
                        }
                    } catch (e: Exception) {
                        null
                    }

                    val errorReason = ErrorReason.parse(simpleResponse?.reason)

                    val errorResponse = try {
                        errorString?.let {
                            // Same full List type as on the 422 path above, so the list stored
                            // in CustomHttpError holds ContestRoundResponse objects.
                            gson.fromJson<List<ContestRoundResponse>>(it, object : TypeToken<List<ContestRoundResponse>>() {}.type)
                        }
                    } catch (e: java.lang.Exception) {
                        null
                    }

                    logd(TAG, "$tag-end: error")
                    // The rounds list attached here is null whenever the error text did not parse
                    // as a JSON array of rounds.
                    subscriber.onError(CustomHttpError(simpleResponse?.message ?: response.message(),
                            response.code(),
                            errorReason,
                            errorResponse))
                    return@create
                }
            }
            subscriber.onCompleted()
        } catch (e: UnknownHostException) {
            logd("getErrorMessage", "exception " + e.localizedMessage)
            throw Exception(App.context.getString(R.string.network_connection_error))
        } catch (e: SSLPeerUnverifiedException) {
            logd("getErrorMessage", "exception " + e.localizedMessage)
            // No rounds are emitted in the SSL case; the Observable only fails.
            BackendManager.launchMaintenanceScreen()
            throw Exception()
        }

    })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
}

/**
 * Loads one page of contest participants for contestId, with the same paging defaults as the other
 * list functions here.
 */
fun BackendManager.getContestMembers(contestId: String, page: Int, pageSize: Int = PER_PAGE,
                                              sorters: String? = null,
                                              query: String? = null): Observable<ItemsListResponse<ContestParticipantResponse>> {
    val request =
            api.getContestMembers(contestId, page, pageSize, sorters, query)

    return Observable.create<ItemsListResponse<ContestParticipantResponse>>({ subscriber ->
        val tag = "getContestMembers"
        try {
            val response = request.execute()
            if (response.isSuccessful) {
                logd(TAG, "$tag-end: success")
                subscriber.onNext(response.body())
            } else {
                if (response.code() == 422) {
                    logd(TAG, "$tag-end: success 422")
                    val errorResponse = response.errorBody()?.let {
                        try {
                            // This TypeToken names ContestParticipantResponse so the page items
                            // are typed as participants.
                            gson.fromJson<ItemsListResponse<ContestParticipantResponse>>(it.charStream(), object : TypeToken<ItemsListResponse<ContestParticipantResponse>>() {}.type)
                        } catch (e: java.lang.Exception) {
                            null
                        }
                    }
                    subscriber.onNext(errorResponse)
                } else {
                    var errorString: String? = null
                    try {
                        errorString = response.errorBody()?.charStream()?.readText()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    val simpleResponse = try {
                        errorString?.let {
                            gson.fromJson(it, SimpleMessageResponse::class.java)
                        }
                    } catch (e: Exception) {
                        null
                    }

                    val errorReason = ErrorReason.parse(simpleResponse?.reason)

                    val errorResponse = try {
                        errorString?.let {
                            gson.fromJson<ItemsListResponse<ContestParticipantResponse>>(it, object : TypeToken<ItemsListResponse<ContestParticipantResponse>>() {}.type)
                        }
                    } catch (e: java.lang.Exception) {
                        null
                    }

                    logd(TAG, "$tag-end: error")
                    // Participants parsed from the error text are attached to the CustomHttpError
                    // when parsing succeeds.
                    subscriber.onError(CustomHttpError(simpleResponse?.message ?: response.message(),
                            response.code(),
                            errorReason,
                            errorResponse))
                    return@create
                }
            }
            subscriber.onCompleted()
        } catch (e: UnknownHostException) {
            logd("getErrorMessage", "exception " + e.localizedMessage)
            throw Exception(App.context.getString(R.string.network_connection_error))
        } catch (e: SSLPeerUnverifiedException) {
            logd("getErrorMessage", "exception " + e.localizedMessage)
            // The thrown Exception reaches onError with no message.
            BackendManager.launchMaintenanceScreen()
            throw Exception()
        }

    })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
}

/**
 * Asks the backend to remove the user with userId from the contest with contestId, returning an
 * Observable of MessageResponse.
 */
fun BackendManager.removeMemberFromContest(contestId: String, userId: Int):
        Observable<MessageResponse> {
    // Both ids are passed as given; userId is an Int while contestId stays a String.
    val request =
            api.removeMemberFromContest(contestId, userId)

    return Observable.create<MessageResponse>({ subscriber ->
        val tag = "removeMemberFromContest"
        try {
            val response = request.execute()
            if (response.isSuccessful) {
                logd(TAG, "$tag-end: success")
                subscriber.onNext(response.body())
            } else {
                if (response.code() == 422) {
                    logd(TAG, "$tag-end: success 422")
                    val errorResponse = response.errorBody()?.let {
                        try {
                            gson.fromJson(it.charStream(), MessageResponse::class.java)
                        } catch (e: java.lang.Exception) {
                            null
                        }
                    }
                    // A 422 on removal is emitted as a MessageResponse, so callers must check the
                    // emitted message rather than rely on onError.
                    subscriber.onNext(errorResponse)
                } else {
                    var errorString: String? = null
                    try {
                        errorString = response.errorBody()?.charStream()?.readText()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    val simpleResponse = try {
                        errorString?.let {
                            gson.fromJson(it, SimpleMessageResponse::class.java)
                        }
                    } catch (e: Exception) {
                        null
                    }

                    val errorReason = ErrorReason.parse(simpleResponse?.reason)

                    val errorResponse = try {
                        errorString?.let {
                            gson.fromJson(it, MessageResponse::class.java)
                        }
                    } catch (e: java.lang.Exception) {
                        null
                    }

                    logd(TAG, "$tag-end: error")
                    // Other failure statuses end here with onError carrying the status code and
                    // reason.
                    subscriber.onError(CustomHttpError(simpleResponse?.message ?: response.message(),
                            response.code(),
                            errorReason,
                            errorResponse))
                    return@create
                }
            }
            subscriber.onCompleted()
        } catch (e: UnknownHostException) {
            logd("getErrorMessage", "exception " + e.localizedMessage)
            throw Exception(App.context.getString(R.string.network_connection_error))
        } catch (e: SSLPeerUnverifiedException) {
            logd("getErrorMessage", "exception " + e.localizedMessage)
            // The maintenance screen is launched before the removal Observable fails.
            BackendManager.launchMaintenanceScreen()
            throw Exception()
        }

    })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
}

/**
 * Creates a round inside a contest from ContestRoundData, sending only the name, description and
 * cover, and returns an Observable of BaseMessageResponse<ContestRoundResponse>.
 */
fun BackendManager.createContestRound(contestId: String, roundData: ContestRoundData):
        Observable<BaseMessageResponse<ContestRoundResponse>> {
    // A LOCAL_IMAGE round cover uploads the file at its uri, read when this function is called;
    // other types give null.
    val coverNew = when (roundData.cover?.type) {
        ImageType.LOCAL_IMAGE ->
            getMultipartForImageFile("cover", getImageFileContent(roundData.cover?.imageResponse?.uri))
        else -> null
    }

    // A BACKEND_IMAGE round cover sends its existing id; the !! throw here if that cover has no
    // imageResponse.
    val coverExisting = when (roundData.cover?.type) {
        ImageType.BACKEND_IMAGE ->
            getRequestBodyForString(roundData.cover!!.imageResponse!!.id.toString())
        else -> null
    }

    // contestId is passed as a plain String, while the other parts are request bodies; at most one
    // of coverExisting and coverNew is non-null.
    val request =
            api.createContestRound(contestId,
                    getRequestBodyForString(roundData.name),
                    getRequestBodyForString(roundData.description),
                    coverExisting,
                    coverNew)

    return Observable.create<BaseMessageResponse<ContestRoundResponse>>({ subscriber ->
        val tag = "createContestRound"
        try {
            val response = request.execute()
            if (response.isSuccessful) {
                logd(TAG, "$tag-end: success")
                subscriber.onNext(response.body())
            } else {
                if (response.code() == 422) {
                    logd(TAG, "$tag-end: success 422")
                    val errorResponse = response.errorBody()?.let {
                        try {
                            // Gson is given the full BaseMessageResponse type, including its
                            // ContestRoundResponse data type.
                            gson.fromJson<BaseMessageResponse<ContestRoundResponse>>(it.charStream(), object : TypeToken<BaseMessageResponse<ContestRoundResponse>>() {}.type)
                        } catch (e: java.lang.Exception) {
                            null
                        }
                    }
                    // A 422 emits the parsed round wrapper and completes.
                    subscriber.onNext(errorResponse)
                } else {
                    var errorString: String? = null
                    try {
                        errorString = response.errorBody()?.charStream()?.readText()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    val simpleResponse = try {
                        errorString?.let {
                            gson.fromJson(it, SimpleMessageResponse::class.java)
                        }
                    } catch (e: Exception) {
                        null
                    }

                    val errorReason = ErrorReason.parse(simpleResponse?.reason)

                    val errorResponse = try {
                        errorString?.let {
                            gson.fromJson<BaseMessageResponse<ContestRoundResponse>>(it, object : TypeToken<BaseMessageResponse<ContestRoundResponse>>() {}.type)
                        }
                    } catch (e: java.lang.Exception) {
                        null
                    }

                    logd(TAG, "$tag-end: error")
                    // The typed body attached here is a BaseMessageResponse<ContestRoundResponse>,
                    // parsed from the same text as the message.
                    subscriber.onError(CustomHttpError(simpleResponse?.message ?: response.message(),
                            response.code(),
                            errorReason,
                            errorResponse))
                    return@create
                }
            }
            subscriber.onCompleted()
        } catch (e: UnknownHostException) {
            logd("getErrorMessage", "exception " + e.localizedMessage)
            throw Exception(App.context.getString(R.string.network_connection_error))
        } catch (e: SSLPeerUnverifiedException) {
            logd("getErrorMessage", "exception " + e.localizedMessage)
            // The SSL case fails the round creation after launching the maintenance screen.
            BackendManager.launchMaintenanceScreen()
            throw Exception()
        }

    })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
}

/**
 * Asks the backend to close the round with roundId and returns an Observable of MessageResponse.
 */
fun BackendManager.closeContestRound(roundId: String):
        Observable<MessageResponse> {
    val request =
            api.closeContestRound(roundId)

    return Observable.create<MessageResponse>({ subscriber ->
        val tag = "closeContestRound"
        try {
            val response = request.execute()
            if (response.isSuccessful) {
                logd(TAG, "$tag-end: success")
                subscriber.onNext(response.body())
            } else {
                if (response.code() == 422) {
                    logd(TAG, "$tag-end: success 422")
                    val errorResponse = response.errorBody()?.let {
                        try {
                            gson.fromJson(it.charStream(), MessageResponse::class.java)
                        } catch (e: java.lang.Exception) {
                            null
                        }
                    }
                    // A 422 on closing a round emits the parsed MessageResponse and then
                    // completes.
                    subscriber.onNext(errorResponse)
                } else {
                    var errorString: String? = null
                    try {
                        errorString = response.errorBody()?.charStream()?.readText()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    val simpleResponse = try {
                        errorString?.let {
                            gson.fromJson(it, SimpleMessageResponse::class.java)
                        }
                    } catch (e: Exception) {
                        null
                    }

                    val errorReason = ErrorReason.parse(simpleResponse?.reason)

                    val errorResponse = try {
                        errorString?.let {
                            gson.fromJson(it, MessageResponse::class.java)
                        }
                    } catch (e: java.lang.Exception) {
                        null
                    }

                    logd(TAG, "$tag-end: error")
                    // The error message comes from the body when present and from
                    // response.message() otherwise.
                    subscriber.onError(CustomHttpError(simpleResponse?.message ?: response.message(),
                            response.code(),
                            errorReason,
                            errorResponse))
                    return@create
                }
            }
            subscriber.onCompleted()
        } catch (e: UnknownHostException) {
            logd("getErrorMessage", "exception " + e.localizedMessage)
            throw Exception(App.context.getString(R.string.network_connection_error))
        } catch (e: SSLPeerUnverifiedException) {
            logd("getErrorMessage", "exception " + e.localizedMessage)
            // launchMaintenanceScreen runs on the io thread before the thrown Exception reaches
            // onError.
            BackendManager.launchMaintenanceScreen()
            throw Exception()
        }

    })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
}

/**
 * Asks the backend to join the contest with contestId, optionally with a recording, and returns an
 * Observable of MessageResponse.
 */
fun BackendManager.joinContest(contestId: String, recordingId: Int?):
        Observable<MessageResponse> {
    // recordingId may be null and is passed through unchanged.
    val request =
            api.joinContest(contestId, recordingId)

    return Observable.create<MessageResponse>({ subscriber ->
        val tag = "joinContest"
        try {
            val response = request.execute()
            if (response.isSuccessful) {
                logd(TAG, "$tag-end: success")
                subscriber.onNext(response.body())
            } else {
                if (response.code() == 422) {
                    logd(TAG, "$tag-end: success 422")
                    val errorResponse = response.errorBody()?.let {
                        try {
                            gson.fromJson(it.charStream(), MessageResponse::class.java)
                        } catch (e: java.lang.Exception) {
                            null
                        }
                    }
                    // A 422 on joining is delivered through onNext as a MessageResponse, or null.
                    subscriber.onNext(errorResponse)
                } else {
                    var errorString: String? = null
                    try {
                        errorString = response.errorBody()?.charStream()?.readText()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    val simpleResponse = try {
                        errorString?.let {
                            gson.fromJson(it, SimpleMessageResponse::class.java)
                        }
                    } catch (e: Exception) {
                        null
                    }

                    val errorReason = ErrorReason.parse(simpleResponse?.reason)

                    val errorResponse = try {
                        errorString?.let {
                            gson.fromJson(it, MessageResponse::class.java)
                        }
                    } catch (e: java.lang.Exception) {
                        null
                    }

                    logd(TAG, "$tag-end: error")
                    // Failures other than 422 carry a MessageResponse body parsed from the error
                    // text when it parses.
                    subscriber.onError(CustomHttpError(simpleResponse?.message ?: response.message(),
                            response.code(),
                            errorReason,
                            errorResponse))
                    return@create
                }
            }
            subscriber.onCompleted()
        } catch (e: UnknownHostException) {
            logd("getErrorMessage", "exception " + e.localizedMessage)
            throw Exception(App.context.getString(R.string.network_connection_error))
        } catch (e: SSLPeerUnverifiedException) {
            logd("getErrorMessage", "exception " + e.localizedMessage)
            // The join Observable fails with a message-less Exception in the SSL case.
            BackendManager.launchMaintenanceScreen()
            throw Exception()
        }

    })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
}

/**
 * Submits a recording to the contest with contestId and returns an Observable of MessageResponse.
 */
fun BackendManager.submitRecordingToContest(contestId: String, recordingId: Int?):
        Observable<MessageResponse> {
    // recordingId is nullable here as well and is forwarded as given.
    val request =
            api.submitRecordingToContest(contestId, recordingId)

    return Observable.create<MessageResponse>({ subscriber ->
        val tag = "submitRecordingToContest"
        try {
            val response = request.execute()
            if (response.isSuccessful) {
                logd(TAG, "$tag-end: success")
                subscriber.onNext(response.body())
            } else {
                if (response.code() == 422) {
                    logd(TAG, "$tag-end: success 422")
                    val errorResponse = response.errorBody()?.let {
                        try {
                            gson.fromJson(it.charStream(), MessageResponse::class.java)
                        } catch (e: java.lang.Exception) {
                            null
                        }
                    }
                    // A 422 on submission emits the parsed MessageResponse and then completes.
                    subscriber.onNext(errorResponse)
                } else {
                    var errorString: String? = null
                    try {
                        errorString = response.errorBody()?.charStream()?.readText()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    val simpleResponse = try {
                        errorString?.let {
                            gson.fromJson(it, SimpleMessageResponse::class.java)
                        }
                    } catch (e: Exception) {
                        null
                    }

                    val errorReason = ErrorReason.parse(simpleResponse?.reason)

                    val errorResponse = try {
                        errorString?.let {
                            gson.fromJson(it, MessageResponse::class.java)
                        }
                    } catch (e: java.lang.Exception) {
                        null
                    }

                    logd(TAG, "$tag-end: error")
                    // The CustomHttpError carries the status code, so callers can tell a 422,
                    // which never reaches here, from other failures.
                    subscriber.onError(CustomHttpError(simpleResponse?.message ?: response.message(),
                            response.code(),
                            errorReason,
                            errorResponse))
                    return@create
                }
            }
            subscriber.onCompleted()
        } catch (e: UnknownHostException) {
            logd("getErrorMessage", "exception " + e.localizedMessage)
            throw Exception(App.context.getString(R.string.network_connection_error))
        } catch (e: SSLPeerUnverifiedException) {
            logd("getErrorMessage", "exception " + e.localizedMessage)
            // No value is emitted before the SSL failure.
            BackendManager.launchMaintenanceScreen()
            throw Exception()
        }

    })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
}

/**
 * Loads one page of candidacies for contestId, with the same paging defaults and error handling as
 * the other contest list functions.
 */
fun BackendManager.getContestCandidacies(contestId: String, page: Int, pageSize: Int = PER_PAGE,
                                                  sorters: String? = null,
                                                  query: String? = null): Observable<ItemsListResponse<ContestCandidacyResponse>> {
    val request =
            api.getContestCandidacies(contestId, page, pageSize, sorters, query)

    return Observable.create<ItemsListResponse<ContestCandidacyResponse>>({ subscriber ->
        val tag = "getContestCandidacies"
        try {
            val response = request.execute()
            if (response.isSuccessful) {
                logd(TAG, "$tag-end: success")
                subscriber.onNext(response.body())
            } else {
                if (response.code() == 422) {
                    logd(TAG, "$tag-end: success 422")
                    val errorResponse = response.errorBody()?.let {
                        try {
                            // This TypeToken names ContestCandidacyResponse so the page items are
                            // typed as candidacies.
                            gson.fromJson<ItemsListResponse<ContestCandidacyResponse>>(it.charStream(), object : TypeToken<ItemsListResponse<ContestCandidacyResponse>>() {}.type)
                        } catch (e: java.lang.Exception) {
                            null
                        }
                    }
                    subscriber.onNext(errorResponse)
                } else {
                    var errorString: String? = null
                    try {
                        errorString = response.errorBody()?.charStream()?.readText()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    val simpleResponse = try {
                        errorString?.let {
                            gson.fromJson(it, SimpleMessageResponse::class.java)
                        }
                    } catch (e: Exception) {
                        null
                    }

                    val errorReason = ErrorReason.parse(simpleResponse?.reason)

                    val errorResponse = try {
                        errorString?.let {
                            gson.fromJson<ItemsListResponse<ContestCandidacyResponse>>(it, object : TypeToken<ItemsListResponse<ContestCandidacyResponse>>() {}.type)
                        }
                    } catch (e: java.lang.Exception) {
                        null
                    }

                    logd(TAG, "$tag-end: error")
                    // Candidacies parsed from the error text are attached when parsing succeeds.
                    subscriber.onError(CustomHttpError(simpleResponse?.message ?: response.message(),
                            response.code(),
                            errorReason,
                            errorResponse))
                    return@create
                }
            }
            subscriber.onCompleted()
        } catch (e: UnknownHostException) {
            logd("getErrorMessage", "exception " + e.localizedMessage)
            throw Exception(App.context.getString(R.string.network_connection_error))
        } catch (e: SSLPeerUnverifiedException) {
            logd("getErrorMessage", "exception " + e.localizedMessage)
            // The maintenance screen is launched before the candidacy Observable fails.
            BackendManager.launchMaintenanceScreen()
            throw Exception()
        }

    })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
}

/**
 * Sets the co-host of the contest with contestId and returns an Observable of
 * BaseMessageResponse<ContestResponse>.
 */
fun BackendManager.updateContestCoHost(contestId: String, cohostId: Int?):
        Observable<BaseMessageResponse<ContestResponse>> {
    // "PUT" and the co-host id are passed as plain Strings, unlike the request bodies of
    // updateContest; a null cohostId is sent as an empty string rather than omitted, while 9
    // becomes "9".
    val request =
            api.updateContestCoHost(contestId, "PUT",
                    cohostId?.toString() ?: "")

    return Observable.create<BaseMessageResponse<ContestResponse>>({ subscriber ->
        val tag = "updateContestCoHost"
        try {
            val response = request.execute()
            if (response.isSuccessful) {
                logd(TAG, "$tag-end: success")
                subscriber.onNext(response.body())
            } else {
                if (response.code() == 422) {
                    logd(TAG, "$tag-end: success 422")
                    val errorResponse = response.errorBody()?.let {
                        try {
                            gson.fromJson<BaseMessageResponse<ContestResponse>>(it.charStream(), object : TypeToken<BaseMessageResponse<ContestResponse>>() {}.type)
                        } catch (e: java.lang.Exception) {
                            null
                        }
                    }
                    // A 422 emits the parsed wrapper, or null, and then completes.
                    subscriber.onNext(errorResponse)
                } else {
                    var errorString: String? = null
                    try {
                        errorString = response.errorBody()?.charStream()?.readText()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    val simpleResponse = try {
                        errorString?.let {
                            gson.fromJson(it, SimpleMessageResponse::class.java)
                        }
                    } catch (e: Exception) {
                        null
                    }

                    val errorReason = ErrorReason.parse(simpleResponse?.reason)

                    val errorResponse = try {
                        errorString?.let {
                            gson.fromJson<BaseMessageResponse<ContestResponse>>(it, object : TypeToken<BaseMessageResponse<ContestResponse>>() {}.type)
                        }
                    } catch (e: java.lang.Exception) {
                        null
                    }

                    logd(TAG, "$tag-end: error")
                    // The typed body attached here is a BaseMessageResponse<ContestResponse>
                    // parsed from the error text.
                    subscriber.onError(CustomHttpError(simpleResponse?.message ?: response.message(),
                            response.code(),
                            errorReason,
                            errorResponse))
                    return@create
                }
            }
            subscriber.onCompleted()
        } catch (e: UnknownHostException) {
            logd("getErrorMessage", "exception " + e.localizedMessage)
            throw Exception(App.context.getString(R.string.network_connection_error))
        } catch (e: SSLPeerUnverifiedException) {
            logd("getErrorMessage", "exception " + e.localizedMessage)
            // The SSL case fails the co-host update after launching the maintenance screen.
            BackendManager.launchMaintenanceScreen()
            throw Exception()
        }

    })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
}

/**
 * Loads a page of contests that a recording can be submitted to; recordingId chooses which api
 * overload is used.
 */
fun BackendManager.getContestsToSubmit(recordingId: Int?, page: Int, pageSize: Int = PER_PAGE,
                                                sorters: String? = null,
                                                query: String? = null): Observable<ItemsListResponse<ContestResponse>> {
    // Example: recordingId 7 calls the overload that takes the id with page, pageSize, sorters and
    // query; a null recordingId calls the overload without it, so no id is sent.
    val request =
            if (recordingId != null) {
                api.getContestsToSubmit(recordingId, page, pageSize, sorters, query)
            } else {
                api.getContestsToSubmit(page, pageSize, sorters, query)
            }

    return Observable.create<ItemsListResponse<ContestResponse>>({ subscriber ->
        val tag = "getContestsToSubmit"
        try {
            val response = request.execute()
            if (response.isSuccessful) {
                logd(TAG, "$tag-end: success")
                subscriber.onNext(response.body())
            } else {
                if (response.code() == 422) {
                    logd(TAG, "$tag-end: success 422")
                    val errorResponse = response.errorBody()?.let {
                        try {
                            gson.fromJson<ItemsListResponse<ContestResponse>>(it.charStream(), object : TypeToken<ItemsListResponse<ContestResponse>>() {}.type)
                        } catch (e: java.lang.Exception) {
                            null
                        }
                    }
                    // Both overloads share this handling, so a 422 emits a contest page, or null,
                    // either way.
                    subscriber.onNext(errorResponse)
                } else {
                    var errorString: String? = null
                    try {
                        errorString = response.errorBody()?.charStream()?.readText()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    val simpleResponse = try {
                        errorString?.let {
                            gson.fromJson(it, SimpleMessageResponse::class.java)
                        }
                    } catch (e: Exception) {
                        null
                    }

                    val errorReason = ErrorReason.parse(simpleResponse?.reason)

                    val errorResponse = try {
                        errorString?.let {
                            gson.fromJson<ItemsListResponse<ContestResponse>>(it, object : TypeToken<ItemsListResponse<ContestResponse>>() {}.type)
                        }
                    } catch (e: java.lang.Exception) {
                        null
                    }

                    logd(TAG, "$tag-end: error")
                    // Errors carry a contest page body parsed from the error text when it parses.
                    subscriber.onError(CustomHttpError(simpleResponse?.message ?: response.message(),
                            response.code(),
                            errorReason,
                            errorResponse))
                    return@create
                }
            }
            subscriber.onCompleted()
        } catch (e: UnknownHostException) {
            logd("getErrorMessage", "exception " + e.localizedMessage)
            throw Exception(App.context.getString(R.string.network_connection_error))
        } catch (e: SSLPeerUnverifiedException) {
            logd("getErrorMessage", "exception " + e.localizedMessage)
            // The SSL case fails after launching the maintenance screen, whichever overload built
            // the request.
            BackendManager.launchMaintenanceScreen()
            throw Exception()
        }

    })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
}

/**
 * Loads one page of recordings for contestId, with the same paging defaults and error handling as
 * the other list functions here.
 */
fun BackendManager.getRecordingsForContest(contestId: String, page: Int, pageSize: Int = PER_PAGE,
                                                   sorters: String? = null,
                                                   query: String? = null): Observable<ItemsListResponse<RecordingResponse>> {
    // contestId comes first, followed by the paging values in the order
    // api.getRecordingsForContest expects.
    val request =
            api.getRecordingsForContest(contestId, page, pageSize, sorters, query)

    return Observable.create<ItemsListResponse<RecordingResponse>>({ subscriber ->
        val tag = "getRecordingsForContest"
        try {
            val response = request.execute()
            if (response.isSuccessful) {
                logd(TAG, "$tag-end: success")
                subscriber.onNext(response.body())
            } else {
                if (response.code() == 422) {
                    logd(TAG, "$tag-end: success 422")
                    val errorResponse = response.errorBody()?.let {
                        try {
                            gson.fromJson<ItemsListResponse<RecordingResponse>>(it.charStream(), object : TypeToken<ItemsListResponse<RecordingResponse>>() {}.type)
                        } catch (e: java.lang.Exception) {
                            null
                        }
                    }
                    // A 422 emits a RecordingResponse page parsed from the error body, or null,
                    // and then completes.
                    subscriber.onNext(errorResponse)
                } else {
                    var errorString: String? = null
                    try {
                        errorString = response.errorBody()?.charStream()?.readText()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    val simpleResponse = try {
                        errorString?.let {
                            gson.fromJson(it, SimpleMessageResponse::class.java)
                        }
                    } catch (e: Exception) {
                        null
                    }

                    val errorReason = ErrorReason.parse(simpleResponse?.reason)

                    val errorResponse = try {
                        errorString?.let {
                            gson.fromJson<ItemsListResponse<RecordingResponse>>(it, object : TypeToken<ItemsListResponse<RecordingResponse>>() {}.type)
                        }
                    } catch (e: java.lang.Exception) {
                        null
                    }

                    logd(TAG, "$tag-end: error")
                    // The attached body is an ItemsListResponse<RecordingResponse> when the error
                    // text parses as one.
                    subscriber.onError(CustomHttpError(simpleResponse?.message ?: response.message(),
                            response.code(),
                            errorReason,
                            errorResponse))
                    return@create
                }
            }
            // Reached only after the success or 422 path, so completion always follows exactly one
            // emitted value.
            subscriber.onCompleted()
        } catch (e: UnknownHostException) {
            logd("getErrorMessage", "exception " + e.localizedMessage)
            throw Exception(App.context.getString(R.string.network_connection_error))
        } catch (e: SSLPeerUnverifiedException) {
            logd("getErrorMessage", "exception " + e.localizedMessage)
            // launchMaintenanceScreen is called before the message-less Exception is thrown.
            BackendManager.launchMaintenanceScreen()
            throw Exception()
        }

    })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
}
