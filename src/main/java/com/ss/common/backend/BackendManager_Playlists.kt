/*
 * Wraps the playlist endpoints of the backend API in RxJava Observables, one extension function on
 * BackendManager per endpoint. Every function first builds a Retrofit call from its arguments,
 * then returns an Observable that runs the call synchronously on the io scheduler and delivers
 * results on the Android main thread. Each function sorts the outcome into the same three cases. A
 * 2xx body is emitted as a value. A 422 body is parsed into the same response type and also
 * emitted as a value. Any other status becomes a CustomHttpError, and DNS and certificate failures
 * are turned into plain Exceptions that end the stream as errors.
 */
package com.ss.common.backend

import com.google.gson.reflect.TypeToken
import com.mcxiaoke.koi.log.logd
import com.ss.R
import com.ss.common.Constants
import com.ss.common.Pref
import com.ss.common.backend.api.BaseMessageResponse
import com.ss.common.backend.api.CustomHttpError
import com.ss.common.backend.api.ErrorReason
import com.ss.common.backend.api.ItemsListResponse
import com.ss.common.backend.api.MessageResponse
import com.ss.common.backend.api.PlaylistResponse
import com.ss.common.backend.api.RecordingResponse
import com.ss.common.backend.api.SimpleMessageResponse
import java.net.UnknownHostException
import javax.net.ssl.SSLPeerUnverifiedException
import kotlin.io.readText
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * Fetches one page of playlists. A subscriber sees one onNext followed by onCompleted for a 2xx or
 * 422 reply, and a single onError for any other status or a translated network exception. Delivery
 * happens on the main thread because of the observeOn at the end of the chain, while the blocking
 * work runs on Schedulers.io().
 */
fun BackendManager.getPlaylists(page: Int, pageSize: Int = Constants.PER_PAGE, sorters: String? = null, query: String? = null): Observable<ItemsListResponse<PlaylistResponse>> {

    // The Retrofit Call is built as soon as this function is called, but it only runs when the
    // Observable is subscribed. A Retrofit Call can be executed once, so the Observable should be
    // subscribed at most once; a second subscription would call execute on the same Call again.
    val result = BackendManager.api.getPlaylists(page = page, per_page = pageSize, sorters = sorters, query = query)

    // The create block runs per subscription on an io thread. Each branch below must end with
    // either onCompleted or onError, and never both.
    return Observable.create<ItemsListResponse<PlaylistResponse>> { subscriber ->

        val methodName = "getPlaylists"

        try {
            // The call is a blocking synchronous execute. That is only acceptable because
            // subscribeOn(Schedulers.io()) keeps it off the main thread.
            val response = result.execute()

            if (response.isSuccessful) {
                logd("BackendManager", "$methodName-end: success")
                // body() is passed through as-is. For a successful reply with no parsable body
                // this emits null, and the subscriber must handle that.
                subscriber.onNext(response.body())
            } else if (response.code() == 422) {
                logd("BackendManager", "$methodName-end: success 422")
                // The error body's reader is handed straight to Gson. If the body is absent or
                // fails to parse, the emitted value is null. For example, a 422 with a plain-text
                // body yields onNext(null) and then onCompleted.
                subscriber.onNext(response.errorBody()?.charStream()?.let {
                    try {
                        // The TypeToken keeps the generic argument, so list entries decode as
                        // PlaylistResponse rather than Gson's default map type.
                        gson.fromJson<ItemsListResponse<PlaylistResponse>>(it, object : TypeToken<ItemsListResponse<PlaylistResponse>>() {}.type)
                    } catch (e: Exception) {
                        // not parsable, do nothing
                        null
                    }
                })
            } else {
                // try to read error string
                val errorString = try {
                    // The error body is a one-shot stream, so it is read into a String once. Both
                    // parse attempts below work from that String. Reading the stream twice would
                    // leave the second attempt with nothing. A read failure is only printed, and
                    // the flow continues with a null string.
                    response.errorBody()?.charStream()?.readText()
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }

                // A first pass over the same text looks for the simple message shape. Its message
                // field becomes the error text and its reason field feeds ErrorReason.parse. When
                // errorString is null, simpleError is null too.
                val simpleError = errorString?.let {
                    // try simple message format
                    try {
                        gson.fromJson(errorString, SimpleMessageResponse::class.java)
                    } catch (e: Exception) {
                        // not parsable, do nothing
                        null
                    }
                }

                // try to parse error reason
                val reason = ErrorReason.parse(simpleError?.reason)

                val errorData = errorString?.let {
                    try {
                        // Unlike the 422 branch, this parse uses the raw class with no TypeToken.
                        // Gson therefore has no element type for generic fields, and any list
                        // items come back as its default map objects.
                        gson.fromJson(errorString, ItemsListResponse::class.java)
                    } catch (e: Exception) {
                        // not parsable, do nothing
                        null
                    }
                }

                logd("BackendManager", "$methodName-end: error")
                // The server's message wins over the HTTP reason phrase. For example, a 404 whose
                // body is plain text leaves simpleError null, so the error carries
                // response.message(), code 404, the reason parsed from null, and errorData null.
                subscriber.onError(CustomHttpError(simpleError?.message ?: response.message(), response.code(), reason, errorData))
                // Returning here skips onCompleted below. onError is already terminal, and calling
                // onCompleted after it would break the Observable contract.
                return@create
            }

            // Reached only after one of the two onNext branches, so every non-error path finishes
            // the stream the same way.
            subscriber.onCompleted()

        } catch (e: UnknownHostException) {
            logd("getErrorMessage", "exception " + e.localizedMessage)
            // A missing host is rethrown as a generic Exception whose message is the localized
            // network-connection string. RxJava passes an exception thrown from the create block
            // on to the subscriber's onError, so the UI receives that text as the error message.
            throw Exception(com.ss.App.context.getString(R.string.network_connection_error))
        } catch (e: SSLPeerUnverifiedException) {
            logd("getErrorMessage", "exception " + e.localizedMessage)
            // A certificate mismatch switches the app to the maintenance screen before the stream
            // fails. The Exception thrown next carries no message, so subscribers should not rely
            // on its text. Any exception type other than these two leaves execute unchanged.
            launchMaintenanceScreen()
            throw Exception()
        }
    }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
}

/**
 * Works like getPlaylists, but lists the playlists of the user identified by userId, which has no
 * default and must always be given.
 */
fun BackendManager.getUserPlaylists(page: Int, pageSize: Int = Constants.PER_PAGE, sorters: String? = null, query: String? = null,
                                    userId: Int): Observable<ItemsListResponse<PlaylistResponse>> {

    // userId is sent as the path or query id of the user endpoint. Paging, sorting and search
    // parameters are forwarded unchanged, so a null sorters or query is handed to the API as null.
    val result = BackendManager.api.getUserPlaylists(id = userId, page = page, per_page = pageSize, sorters = sorters, query = query)

    return Observable.create<ItemsListResponse<PlaylistResponse>> { subscriber ->

        val methodName = "getUserPlaylists"

        try {
            // Runs on the io thread chosen by subscribeOn below. Calling this Observable twice
            // re-executes the same Call object created above.
            val response = result.execute()

            if (response.isSuccessful) {
                logd("BackendManager", "$methodName-end: success")
                subscriber.onNext(response.body())
            } else if (response.code() == 422) {
                logd("BackendManager", "$methodName-end: success 422")
                // A 422 body is decoded as a playlist page, exactly as in a successful reply. A
                // body that cannot be decoded becomes a null emission followed by completion.
                subscriber.onNext(response.errorBody()?.charStream()?.let {
                    try {
                        gson.fromJson<ItemsListResponse<PlaylistResponse>>(it, object : TypeToken<ItemsListResponse<PlaylistResponse>>() {}.type)
                    } catch (e: Exception) {
                        // not parsable, do nothing
                        null
                    }
                })
            } else {
                // try to read error string
                val errorString = try {
                    // The body text is captured once here so that both the simple-message parse
                    // and the errorData parse can read it.
                    response.errorBody()?.charStream()?.readText()
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }

                val simpleError = errorString?.let {
                    // try simple message format
                    try {
                        gson.fromJson(errorString, SimpleMessageResponse::class.java)
                    } catch (e: Exception) {
                        // not parsable, do nothing
                        null
                    }
                }

                // try to parse error reason
                val reason = ErrorReason.parse(simpleError?.reason)

                val errorData = errorString?.let {
                    try {
                        // errorData is attached to the CustomHttpError so handlers can inspect any
                        // page-shaped content in the error body. Because the raw class is used,
                        // its items are not typed as PlaylistResponse.
                        gson.fromJson(errorString, ItemsListResponse::class.java)
                    } catch (e: Exception) {
                        // not parsable, do nothing
                        null
                    }
                }

                logd("BackendManager", "$methodName-end: error")
                // The HTTP status code is always passed to CustomHttpError, even when the body
                // gave neither a message nor a reason.
                subscriber.onError(CustomHttpError(simpleError?.message ?: response.message(), response.code(), reason, errorData))
                return@create
            }

            subscriber.onCompleted()

        } catch (e: UnknownHostException) {
            logd("getErrorMessage", "exception " + e.localizedMessage)
            // The network-connection message is fetched from the application context, so
            // App.context must be initialised before any subscription reaches this point.
            throw Exception(com.ss.App.context.getString(R.string.network_connection_error))
        } catch (e: SSLPeerUnverifiedException) {
            logd("getErrorMessage", "exception " + e.localizedMessage)
            launchMaintenanceScreen()
            // The exception thrown here has no message. The screen change from
            // launchMaintenanceScreen is the only visible signal of this case.
            throw Exception()
        }
    }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
}

/**
 * Loads one playlist. It picks the current user's endpoint or another user's endpoint by comparing
 * userId with the stored user's id. Pref.user must be set when this is called, because the !!
 * operator throws a NullPointerException on the caller's thread before any Observable exists.
 */
fun BackendManager.getPlaylistDetails(playlistId: Int, userId: Int): Observable<PlaylistResponse> {

    // todo Pref.user NULL
    val result = if (userId == Pref.user!!.id)
        // When userId equals Pref.user's id, for example both 7, the own-playlist endpoint is used
        // with the playlist id alone. With userId 9 and a stored id of 7, the else branch sends
        // playlistId together with user_id 9.
        api.getPlaylistDetails(id = playlistId)
    else
        api.getUserPlaylistDetails(id = playlistId, user_id = userId)

    return Observable.create<PlaylistResponse> { subscriber ->

        val methodName = "getPlaylistDetails"

        try {
            // Whichever Call was chosen above is executed here, so the branching cost is paid at
            // build time and the network cost at subscription time.
            val response = result.execute()

            if (response.isSuccessful) {
                logd("BackendManager", "$methodName-end: success")
                subscriber.onNext(response.body())
            } else if (response.code() == 422) {
                logd("BackendManager", "$methodName-end: success 422")
                subscriber.onNext(response.errorBody()?.charStream()?.let {
                    try {
                        // PlaylistResponse is not generic, so a plain class literal gives Gson the
                        // full type and no TypeToken is needed.
                        gson.fromJson(it, PlaylistResponse::class.java)
                    } catch (e: Exception) {
                        // not parsable, do nothing
                        null
                    }
                })
            } else {
                // try to read error string
                val errorString = try {
                    // Any exception while reading the body is printed and swallowed. The error is
                    // then built from response.message() and the status code alone.
                    response.errorBody()?.charStream()?.readText()
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }

                val simpleError = errorString?.let {
                    // try simple message format
                    try {
                        gson.fromJson(errorString, SimpleMessageResponse::class.java)
                    } catch (e: Exception) {
                        // not parsable, do nothing
                        null
                    }
                }

                // try to parse error reason
                val reason = ErrorReason.parse(simpleError?.reason)

                val errorData = errorString?.let {
                    try {
                        // In this case errorData is fully typed as PlaylistResponse, because the
                        // target class has no type parameters to lose.
                        gson.fromJson(errorString, PlaylistResponse::class.java)
                    } catch (e: Exception) {
                        // not parsable, do nothing
                        null
                    }
                }

                logd("BackendManager", "$methodName-end: error")
                // For example, a 403 whose body parses as the simple message shape produces a
                // CustomHttpError with that shape's message and reason, and the same text may also
                // populate errorData if it fits PlaylistResponse.
                subscriber.onError(CustomHttpError(simpleError?.message ?: response.message(), response.code(), reason, errorData))
                return@create
            }

            subscriber.onCompleted()

        } catch (e: UnknownHostException) {
            logd("getErrorMessage", "exception " + e.localizedMessage)
            // Only DNS resolution failures are rewritten this way. A timeout or reset connection
            // escapes execute with its own exception type.
            throw Exception(com.ss.App.context.getString(R.string.network_connection_error))
        } catch (e: SSLPeerUnverifiedException) {
            logd("getErrorMessage", "exception " + e.localizedMessage)
            launchMaintenanceScreen()
            throw Exception()
        }
    }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
}

/**
 * Creates a playlist and returns the server's envelope around the new PlaylistResponse. Only the
 * ids of the given recordings are sent.
 */
fun BackendManager.createPlaylist(title: String, description: String?, isPrivate: Boolean, recordings: List<RecordingResponse>): Observable<BaseMessageResponse<PlaylistResponse>> {
    // map keeps the list order and does not remove duplicates, so the id list mirrors the
    // recordings argument one to one. An empty list sends an empty id list.
    val result = api.createPlaylist(title = title, description = description, is_private = isPrivate, recordings = recordings.map { it.id })

    return Observable.create<BaseMessageResponse<PlaylistResponse>> { subscriber ->

        val methodName = "createPlaylist"

        try {
            // The creation request is sent only on subscription. Building this Observable and
            // never subscribing sends nothing.
            val response = result.execute()

            if (response.isSuccessful) {
                logd("BackendManager", "$methodName-end: success")
                subscriber.onNext(response.body())
            } else if (response.code() == 422) {
                logd("BackendManager", "$methodName-end: success 422")
                subscriber.onNext(response.errorBody()?.charStream()?.let {
                    try {
                        // The TypeToken carries PlaylistResponse into the envelope's generic slot,
                        // so a 422 reply's nested playlist is decoded as a playlist and not as a
                        // map.
                        gson.fromJson<BaseMessageResponse<PlaylistResponse>>(it, object : TypeToken<BaseMessageResponse<PlaylistResponse>>() {}.type)
                    } catch (e: Exception) {
                        // not parsable, do nothing
                        null
                    }
                })
            } else {
                // try to read error string
                val errorString = try {
                    // The text is read once here. The later Gson calls parse this String rather
                    // than the exhausted stream.
                    response.errorBody()?.charStream()?.readText()
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }

                val simpleError = errorString?.let {
                    // try simple message format
                    try {
                        gson.fromJson(errorString, SimpleMessageResponse::class.java)
                    } catch (e: Exception) {
                        // not parsable, do nothing
                        null
                    }
                }

                // try to parse error reason
                val reason = ErrorReason.parse(simpleError?.reason)

                val errorData = errorString?.let {
                    try {
                        // The raw BaseMessageResponse class is used here, so any nested playlist
                        // data in errorData is left as Gson's default map structure.
                        gson.fromJson(errorString, BaseMessageResponse::class.java)
                    } catch (e: Exception) {
                        // not parsable, do nothing
                        null
                    }
                }

                logd("BackendManager", "$methodName-end: error")
                // The stream ends here with the error, and the created playlist, if any, is
                // reported only through the onNext paths above.
                subscriber.onError(CustomHttpError(simpleError?.message ?: response.message(), response.code(), reason, errorData))
                return@create
            }

            subscriber.onCompleted()

        } catch (e: UnknownHostException) {
            logd("getErrorMessage", "exception " + e.localizedMessage)
            // The rethrown Exception reaches subscribers as the error of this create call, not as
            // a CustomHttpError, so handlers that check for CustomHttpError must also handle a
            // plain Exception.
            throw Exception(com.ss.App.context.getString(R.string.network_connection_error))
        } catch (e: SSLPeerUnverifiedException) {
            logd("getErrorMessage", "exception " + e.localizedMessage)
            launchMaintenanceScreen()
            throw Exception()
        }
    }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
}

/**
 * Sends a partial update of a playlist. Every field after playlistId defaults to null, so a caller
 * can change, for example, only shuffle by naming just that argument.
 */
fun BackendManager.updatePlaylist(playlistId: Int, title: String? = null, description: String? = null,
                                  isPrivate: Boolean? = null, shuffle: Boolean? = null, repeat: Boolean? = null): Observable<BaseMessageResponse<PlaylistResponse>> {
    // Null arguments are handed to api.updatePlaylist unchanged. Which of them reach the server
    // depends on how that API method declares its parameters.
    val result = api.updatePlaylist(id = playlistId, title = title, description = description, is_private = isPrivate, shuffle = shuffle, repeat = repeat)

    return Observable.create<BaseMessageResponse<PlaylistResponse>> { subscriber ->

        val methodName = "updatePlaylist"

        try {
            // The update is executed at subscription time on the io thread, after all arguments
            // were fixed when the function was called.
            val response = result.execute()

            if (response.isSuccessful) {
                logd("BackendManager", "$methodName-end: success")
                subscriber.onNext(response.body())
            } else if (response.code() == 422) {
                logd("BackendManager", "$methodName-end: success 422")
                subscriber.onNext(response.errorBody()?.charStream()?.let {
                    try {
                        // A 422 reply is parsed into the same typed envelope as a success, so
                        // callers receive validation feedback through onNext rather than onError.
                        gson.fromJson<BaseMessageResponse<PlaylistResponse>>(it, object : TypeToken<BaseMessageResponse<PlaylistResponse>>() {}.type)
                    } catch (e: Exception) {
                        // not parsable, do nothing
                        null
                    }
                })
            } else {
                // try to read error string
                val errorString = try {
                    // Reading the error body consumes it. Nothing below touches errorBody() again.
                    response.errorBody()?.charStream()?.readText()
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }

                val simpleError = errorString?.let {
                    // try simple message format
                    try {
                        gson.fromJson(errorString, SimpleMessageResponse::class.java)
                    } catch (e: Exception) {
                        // not parsable, do nothing
                        null
                    }
                }

                // try to parse error reason
                val reason = ErrorReason.parse(simpleError?.reason)

                val errorData = errorString?.let {
                    try {
                        // errorData may hold the parsed envelope even when simpleError also
                        // parsed, since both attempts run on the same string independently.
                        gson.fromJson(errorString, BaseMessageResponse::class.java)
                    } catch (e: Exception) {
                        // not parsable, do nothing
                        null
                    }
                }

                logd("BackendManager", "$methodName-end: error")
                // When neither parse yields a message, response.message() supplies the text. The
                // code and errorData still let a caller tell the cases apart.
                subscriber.onError(CustomHttpError(simpleError?.message ?: response.message(), response.code(), reason, errorData))
                return@create
            }

            subscriber.onCompleted()

        } catch (e: UnknownHostException) {
            logd("getErrorMessage", "exception " + e.localizedMessage)
            // The user-facing text comes from resources, so its wording depends on the device
            // locale at the moment of failure.
            throw Exception(com.ss.App.context.getString(R.string.network_connection_error))
        } catch (e: SSLPeerUnverifiedException) {
            logd("getErrorMessage", "exception " + e.localizedMessage)
            launchMaintenanceScreen()
            throw Exception()
        }
    }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
}

/**
 * Deletes a playlist by id and reports the server's MessageResponse.
 */
fun BackendManager.removePlaylist(playlistId: Int): Observable<MessageResponse> {
    // The delete request is built now and sent on subscription, so an unsubscribed Observable
    // leaves the playlist untouched.
    val result = api.removePlaylist(id = playlistId)

    return Observable.create<MessageResponse> { subscriber ->

        val methodName = "getSubmissions"

        try {
            // Runs once per subscription on the io scheduler. A repeated subscription reuses the
            // Call from above.
            val response = result.execute()

            if (response.isSuccessful) {
                logd("BackendManager", "$methodName-end: success")
                subscriber.onNext(response.body())
            } else if (response.code() == 422) {
                logd("BackendManager", "$methodName-end: success 422")
                subscriber.onNext(response.errorBody()?.charStream()?.let {
                    try {
                        // MessageResponse is decoded with its class literal, in the same way for
                        // the 422 branch and for errorData further down.
                        gson.fromJson(it, MessageResponse::class.java)
                    } catch (e: Exception) {
                        // not parsable, do nothing
                        null
                    }
                })
            } else {
                // try to read error string
                val errorString = try {
                    // Errors while reading the body are printed only. The later steps then see a
                    // null errorString and skip both parse attempts.
                    response.errorBody()?.charStream()?.readText()
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }

                val simpleError = errorString?.let {
                    // try simple message format
                    try {
                        gson.fromJson(errorString, SimpleMessageResponse::class.java)
                    } catch (e: Exception) {
                        // not parsable, do nothing
                        null
                    }
                }

                // try to parse error reason
                val reason = ErrorReason.parse(simpleError?.reason)

                val errorData = errorString?.let {
                    try {
                        gson.fromJson(errorString, MessageResponse::class.java)
                    } catch (e: Exception) {
                        // not parsable, do nothing
                        null
                    }
                }

                logd("BackendManager", "$methodName-end: error")
                // For example, a 500 with an empty body leaves errorString empty or null,
                // simpleError null, and the error message equal to the HTTP reason phrase.
                subscriber.onError(CustomHttpError(simpleError?.message ?: response.message(), response.code(), reason, errorData))
                return@create
            }

            subscriber.onCompleted()

        } catch (e: UnknownHostException) {
            logd("getErrorMessage", "exception " + e.localizedMessage)
            // After this throw, the stream ends with this Exception as its error, and onCompleted
            // is never called.
            throw Exception(com.ss.App.context.getString(R.string.network_connection_error))
        } catch (e: SSLPeerUnverifiedException) {
            logd("getErrorMessage", "exception " + e.localizedMessage)
            launchMaintenanceScreen()
            throw Exception()
        }
    }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
}

/**
 * Adds a single recording, identified by recordingId, to a playlist.
 */
fun BackendManager.addRecordingToPlaylist(playlistId: Int, recordingId: Int): Observable<MessageResponse> {
    // Both ids are forwarded as given. No check here stops the same recording from being added
    // twice; that is left to the server.
    val result = api.addRecordingToPlaylist(playlist_id = playlistId, recording_id = recordingId)

    return Observable.create<MessageResponse> { subscriber ->

        val methodName = "addRecordingToPlaylist"

        try {
            // Executed synchronously inside the subscription. The result is delivered on the main
            // thread by the observeOn at the end of the chain.
            val response = result.execute()

            if (response.isSuccessful) {
                logd("BackendManager", "$methodName-end: success")
                subscriber.onNext(response.body())
            } else if (response.code() == 422) {
                logd("BackendManager", "$methodName-end: success 422")
                subscriber.onNext(response.errorBody()?.charStream()?.let {
                    try {
                        // A 422 here might describe a rejected addition. Its message body is
                        // emitted as a normal value, so callers check its contents rather than
                        // expecting onError.
                        gson.fromJson(it, MessageResponse::class.java)
                    } catch (e: Exception) {
                        // not parsable, do nothing
                        null
                    }
                })
            } else {
                // try to read error string
                val errorString = try {
                    // This text is the only copy of the body, and both Gson attempts below depend
                    // on it.
                    response.errorBody()?.charStream()?.readText()
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }

                val simpleError = errorString?.let {
                    // try simple message format
                    try {
                        gson.fromJson(errorString, SimpleMessageResponse::class.java)
                    } catch (e: Exception) {
                        // not parsable, do nothing
                        null
                    }
                }

                // try to parse error reason
                val reason = ErrorReason.parse(simpleError?.reason)

                val errorData = errorString?.let {
                    try {
                        gson.fromJson(errorString, MessageResponse::class.java)
                    } catch (e: Exception) {
                        // not parsable, do nothing
                        null
                    }
                }

                logd("BackendManager", "$methodName-end: error")
                // The constructed CustomHttpError bundles the message, status code, parsed reason
                // and any MessageResponse found in the body.
                subscriber.onError(CustomHttpError(simpleError?.message ?: response.message(), response.code(), reason, errorData))
                return@create
            }

            subscriber.onCompleted()

        } catch (e: UnknownHostException) {
            logd("getErrorMessage", "exception " + e.localizedMessage)
            // This network message replaces the original exception, and only its localized message
            // is kept in the debug log just above.
            throw Exception(com.ss.App.context.getString(R.string.network_connection_error))
        } catch (e: SSLPeerUnverifiedException) {
            logd("getErrorMessage", "exception " + e.localizedMessage)
            launchMaintenanceScreen()
            throw Exception()
        }
    }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
}

/**
 * Adds many recordings to a playlist in one request, using each recording's id.
 */
fun BackendManager.addRecordingsToPlaylist(playlistId: Int, recordings: List<RecordingResponse>): Observable<MessageResponse> {
    // The ids keep the list's order, and duplicates in the input are sent as they are. An empty
    // list still issues the request.
    val result = api.addRecordingsToPlaylist(playlistId = playlistId, recordings = recordings.map { r -> r.id })

    return Observable.create<MessageResponse> { subscriber ->

        val methodName = "addRecordingsToPlaylist"

        try {
            // One request is made for the whole batch. The server's single MessageResponse answers
            // for every id together.
            val response = result.execute()

            if (response.isSuccessful) {
                logd("BackendManager", "$methodName-end: success")
                subscriber.onNext(response.body())
            } else if (response.code() == 422) {
                logd("BackendManager", "$methodName-end: success 422")
                subscriber.onNext(response.errorBody()?.charStream()?.let {
                    try {
                        // On a 422 reply, any partial-failure details in the body reach the
                        // subscriber as an ordinary emitted MessageResponse.
                        gson.fromJson(it, MessageResponse::class.java)
                    } catch (e: Exception) {
                        // not parsable, do nothing
                        null
                    }
                })
            } else {
                // try to read error string
                val errorString = try {
                    // The body is read as text once, so the two parses below do not compete for
                    // the stream.
                    response.errorBody()?.charStream()?.readText()
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }

                val simpleError = errorString?.let {
                    // try simple message format
                    try {
                        gson.fromJson(errorString, SimpleMessageResponse::class.java)
                    } catch (e: Exception) {
                        // not parsable, do nothing
                        null
                    }
                }

                // try to parse error reason
                val reason = ErrorReason.parse(simpleError?.reason)

                val errorData = errorString?.let {
                    try {
                        gson.fromJson(errorString, MessageResponse::class.java)
                    } catch (e: Exception) {
                        // not parsable, do nothing
                        null
                    }
                }

                logd("BackendManager", "$methodName-end: error")
                // The error's message prefers the server's simple message. For example, with an
                // unparsable body of code 400, the HTTP reason phrase is used instead.
                subscriber.onError(CustomHttpError(simpleError?.message ?: response.message(), response.code(), reason, errorData))
                return@create
            }

            subscriber.onCompleted()

        } catch (e: UnknownHostException) {
            logd("getErrorMessage", "exception " + e.localizedMessage)
            // The translated Exception ends this stream. No retry is attempted here.
            throw Exception(com.ss.App.context.getString(R.string.network_connection_error))
        } catch (e: SSLPeerUnverifiedException) {
            logd("getErrorMessage", "exception " + e.localizedMessage)
            launchMaintenanceScreen()
            throw Exception()
        }
    }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
}

/**
 * Removes an entry from a playlist by its pivotId, the id passed to the API for the link between
 * playlist and recording, rather than by a recording id.
 */
fun BackendManager.removeRecordingFromPlaylist(playlistId: Int, pivotId: Int): Observable<MessageResponse> {
    // Two recordings that are the same track may appear as separate entries, so identifying the
    // entry by pivotId keeps removal unambiguous.
    val result = api.removeRecordingFromPlaylist(playlist_id = playlistId, pivotId = pivotId)

    return Observable.create<MessageResponse> { subscriber ->

        val methodName = "removeRecordingFromPlaylist"

        try {
            // The removal is sent only when subscribed, and the same Call object backs every
            // subscription.
            val response = result.execute()

            if (response.isSuccessful) {
                logd("BackendManager", "$methodName-end: success")
                subscriber.onNext(response.body())
            } else if (response.code() == 422) {
                logd("BackendManager", "$methodName-end: success 422")
                subscriber.onNext(response.errorBody()?.charStream()?.let {
                    try {
                        // A parse failure in a 422 body emits null rather than an error, so a
                        // subscriber may see onNext(null) followed by onCompleted.
                        gson.fromJson(it, MessageResponse::class.java)
                    } catch (e: Exception) {
                        // not parsable, do nothing
                        null
                    }
                })
            } else {
                // try to read error string
                val errorString = try {
                    // The captured text may be null when no error body exists. Both following let
                    // blocks then produce null.
                    response.errorBody()?.charStream()?.readText()
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }

                val simpleError = errorString?.let {
                    // try simple message format
                    try {
                        gson.fromJson(errorString, SimpleMessageResponse::class.java)
                    } catch (e: Exception) {
                        // not parsable, do nothing
                        null
                    }
                }

                // try to parse error reason
                val reason = ErrorReason.parse(simpleError?.reason)

                val errorData = errorString?.let {
                    try {
                        gson.fromJson(errorString, MessageResponse::class.java)
                    } catch (e: Exception) {
                        // not parsable, do nothing
                        null
                    }
                }

                logd("BackendManager", "$methodName-end: error")
                // The error handed to the subscriber always carries response.code(), so callers
                // can branch on the status even without a server message.
                subscriber.onError(CustomHttpError(simpleError?.message ?: response.message(), response.code(), reason, errorData))
                return@create
            }

            subscriber.onCompleted()

        } catch (e: UnknownHostException) {
            logd("getErrorMessage", "exception " + e.localizedMessage)
            throw Exception(com.ss.App.context.getString(R.string.network_connection_error))
        } catch (e: SSLPeerUnverifiedException) {
            logd("getErrorMessage", "exception " + e.localizedMessage)
            launchMaintenanceScreen()
            // A certificate failure here also triggers the maintenance screen, in the same way as
            // every other request in this file.
            throw Exception()
        }
    }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
}

/**
 * Lists one page of recordings inside a playlist. As in getPlaylistDetails, it chooses the own or
 * the other-user endpoint by comparing userId with Pref.user's id, so Pref.user must be non-null
 * at call time.
 */
fun BackendManager.getPlaylistItems(playlistId: Int, page: Int, pageSize: Int = Constants.PER_PAGE, sorters: String? = null, query: String? = null,
                                    userId: Int): Observable<ItemsListResponse<RecordingResponse>> {
    // todo Pref.user NULL
    val result = if (userId == Pref.user!!.id)
        // This branch runs when userId matches the stored user. For example, with both ids 5, only
        // the playlist id and the paging values are sent. With userId 8, the else branch adds
        // user_id 8.
        api.getPlaylistItems(id = playlistId, page = page, per_page = pageSize, sorters = sorters, query = query)
    else
        api.getUserPlaylistItems(id = playlistId, page = page, per_page = pageSize, sorters = sorters, query = query, user_id = userId)

    return Observable.create<ItemsListResponse<RecordingResponse>> { subscriber ->

        val methodName = "getPlaylistItems"

        try {
            // Runs on the io scheduler. The choice of endpoint was already fixed when the function
            // was called.
            val response = result.execute()

            if (response.isSuccessful) {
                logd("BackendManager", "$methodName-end: success")
                subscriber.onNext(response.body())
            } else if (response.code() == 422) {
                logd("BackendManager", "$methodName-end: success 422")
                subscriber.onNext(response.errorBody()?.charStream()?.let {
                    try {
                        // The TypeToken gives the page's items the RecordingResponse type, which
                        // differs from the playlist pages used by the other list functions.
                        gson.fromJson<ItemsListResponse<RecordingResponse>>(it, object : TypeToken<ItemsListResponse<RecordingResponse>>() {}.type)
                    } catch (e: Exception) {
                        // not parsable, do nothing
                        null
                    }
                })
            } else {
                // try to read error string
                val errorString = try {
                    // The error body is captured once as text here, in the same way as in every
                    // other function of this file.
                    response.errorBody()?.charStream()?.readText()
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }

                val simpleError = errorString?.let {
                    // try simple message format
                    try {
                        gson.fromJson(errorString, SimpleMessageResponse::class.java)
                    } catch (e: Exception) {
                        // not parsable, do nothing
                        null
                    }
                }

                // try to parse error reason
                val reason = ErrorReason.parse(simpleError?.reason)

                val errorData = errorString?.let {
                    try {
                        // The raw page class is used, so any items found in errorData are Gson's
                        // default maps, not RecordingResponse objects.
                        gson.fromJson(errorString, ItemsListResponse::class.java)
                    } catch (e: Exception) {
                        // not parsable, do nothing
                        null
                    }
                }

                logd("BackendManager", "$methodName-end: error")
                // With no server message, response.message() becomes the error text. errorData
                // stays null when the body is not page-shaped.
                subscriber.onError(CustomHttpError(simpleError?.message ?: response.message(), response.code(), reason, errorData))
                return@create
            }

            subscriber.onCompleted()

        } catch (e: UnknownHostException) {
            logd("getErrorMessage", "exception " + e.localizedMessage)
            // The rethrown Exception carries the localized text, and RxJava passes it to the
            // subscriber's onError.
            throw Exception(com.ss.App.context.getString(R.string.network_connection_error))
        } catch (e: SSLPeerUnverifiedException) {
            logd("getErrorMessage", "exception " + e.localizedMessage)
            launchMaintenanceScreen()
            throw Exception()
        }
    }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
}

/**
 * Marks a playlist as a favourite by sending its id, and reports the server's MessageResponse.
 */
fun BackendManager.favoritePlaylist(playlistId: Int): Observable<MessageResponse> {
    // The request is prepared immediately and sent on subscription. Repeated calls to this
    // function build independent Calls.
    val result = api.favoritePlaylist(id = playlistId)

    return Observable.create<MessageResponse> { subscriber ->

        val methodName = "favoritePlaylist"

        try {
            // Blocking is acceptable here because subscribeOn moves this block onto the io
            // scheduler.
            val response = result.execute()

            if (response.isSuccessful) {
                logd("BackendManager", "$methodName-end: success")
                subscriber.onNext(response.body())
            } else if (response.code() == 422) {
                logd("BackendManager", "$methodName-end: success 422")
                subscriber.onNext(response.errorBody()?.charStream()?.let {
                    try {
                        // A 422 reply is decoded and emitted, so a rejection of the favourite
                        // action reaches onNext as a message rather than onError.
                        gson.fromJson(it, MessageResponse::class.java)
                    } catch (e: Exception) {
                        // not parsable, do nothing
                        null
                    }
                })
            } else {
                // try to read error string
                val errorString = try {
                    // A failure to read the body is printed and then ignored, so the later parses
                    // simply get nothing.
                    response.errorBody()?.charStream()?.readText()
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }

                val simpleError = errorString?.let {
                    // try simple message format
                    try {
                        gson.fromJson(errorString, SimpleMessageResponse::class.java)
                    } catch (e: Exception) {
                        // not parsable, do nothing
                        null
                    }
                }

                // try to parse error reason
                val reason = ErrorReason.parse(simpleError?.reason)

                val errorData = errorString?.let {
                    try {
                        gson.fromJson(errorString, MessageResponse::class.java)
                    } catch (e: Exception) {
                        // not parsable, do nothing
                        null
                    }
                }

                logd("BackendManager", "$methodName-end: error")
                // A non-422 failure ends the stream with a CustomHttpError built from the best
                // available message.
                subscriber.onError(CustomHttpError(simpleError?.message ?: response.message(), response.code(), reason, errorData))
                return@create
            }

            subscriber.onCompleted()

        } catch (e: UnknownHostException) {
            logd("getErrorMessage", "exception " + e.localizedMessage)
            // DNS failures surface as the localized connection message, so the favourite action
            // fails with that text.
            throw Exception(com.ss.App.context.getString(R.string.network_connection_error))
        } catch (e: SSLPeerUnverifiedException) {
            logd("getErrorMessage", "exception " + e.localizedMessage)
            launchMaintenanceScreen()
            throw Exception()
        }
    }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
}

/**
 * Removes a playlist from the favourites, the counterpart of favoritePlaylist with the same
 * handling of replies.
 */
fun BackendManager.unfavoritePlaylist(playlistId: Int): Observable<MessageResponse> {
    // Only the playlist id is sent. The Call is built now and executed when the Observable is
    // subscribed.
    val result = api.unfavoritePlaylist(id = playlistId)

    return Observable.create<MessageResponse> { subscriber ->

        val methodName = "unfavoritePlaylist"

        try {
            // Executed once per subscription on the io thread, and the result is observed on the
            // main thread.
            val response = result.execute()

            if (response.isSuccessful) {
                logd("BackendManager", "$methodName-end: success")
                subscriber.onNext(response.body())
            } else if (response.code() == 422) {
                logd("BackendManager", "$methodName-end: success 422")
                subscriber.onNext(response.errorBody()?.charStream()?.let {
                    try {
                        // A 422 body that decodes as a MessageResponse is emitted normally.
                        // Otherwise null is emitted and the stream still completes.
                        gson.fromJson(it, MessageResponse::class.java)
                    } catch (e: Exception) {
                        // not parsable, do nothing
                        null
                    }
                })
            } else {
                // try to read error string
                val errorString = try {
                    // The body text read here is shared by the simple-message parse and the
                    // errorData parse.
                    response.errorBody()?.charStream()?.readText()
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }

                val simpleError = errorString?.let {
                    // try simple message format
                    try {
                        gson.fromJson(errorString, SimpleMessageResponse::class.java)
                    } catch (e: Exception) {
                        // not parsable, do nothing
                        null
                    }
                }

                // try to parse error reason
                val reason = ErrorReason.parse(simpleError?.reason)

                val errorData = errorString?.let {
                    try {
                        gson.fromJson(errorString, MessageResponse::class.java)
                    } catch (e: Exception) {
                        // not parsable, do nothing
                        null
                    }
                }

                logd("BackendManager", "$methodName-end: error")
                // The status code from response.code() is recorded in the error whatever the body
                // contained.
                subscriber.onError(CustomHttpError(simpleError?.message ?: response.message(), response.code(), reason, errorData))
                return@create
            }

            subscriber.onCompleted()

        } catch (e: UnknownHostException) {
            logd("getErrorMessage", "exception " + e.localizedMessage)
            // This path replaces the UnknownHostException with a new Exception, so its stack trace
            // is not kept on the error that subscribers receive.
            throw Exception(com.ss.App.context.getString(R.string.network_connection_error))
        } catch (e: SSLPeerUnverifiedException) {
            logd("getErrorMessage", "exception " + e.localizedMessage)
            launchMaintenanceScreen()
            throw Exception()
        }
    }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
}

/**
 * Lists one page of favourite playlists, either for the current user or for the user given by
 * userId. The caller decides which through isCurrentUser instead of a comparison with Pref.user,
 * so no stored user is needed here.
 */
fun BackendManager.getFavoritePlaylists(page: Int, pageSize: Int = Constants.PER_PAGE, sorters: String? = null,
                                        query: String? = null, userId: Int, isCurrentUser: Boolean): Observable<ItemsListResponse<PlaylistResponse>> {

    // When isCurrentUser is true, userId is ignored and the current user's endpoint is called.
    // When it is false, the same paging values go to the other-user endpoint with id set to
    // userId.
    val result = if (isCurrentUser)
        api.getFavoritePlaylists(page = page, per_page = pageSize, sorters = sorters, query = query)
    else
        api.getUserFavoritePlaylists(page = page, per_page = pageSize, sorters = sorters, query = query, id = userId)

    return Observable.create<ItemsListResponse<PlaylistResponse>> { subscriber ->

        val methodName = "getFavoritePlaylists"

        try {
            // The endpoint chosen above is fixed for the life of this Observable. Changing
            // isCurrentUser later has no effect on it.
            val response = result.execute()

            if (response.isSuccessful) {
                logd("BackendManager", "$methodName-end: success")
                subscriber.onNext(response.body())
            } else if (response.code() == 422) {
                logd("BackendManager", "$methodName-end: success 422")
                subscriber.onNext(response.errorBody()?.charStream()?.let {
                    try {
                        // The page is decoded with the playlist TypeToken, matching the type
                        // emitted for a successful reply.
                        gson.fromJson<ItemsListResponse<PlaylistResponse>>(it, object : TypeToken<ItemsListResponse<PlaylistResponse>>() {}.type)
                    } catch (e: Exception) {
                        // not parsable, do nothing
                        null
                    }
                })
            } else {
                // try to read error string
                val errorString = try {
                    // The body stream is read once into this String, which both later parses
                    // reuse.
                    response.errorBody()?.charStream()?.readText()
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }

                val simpleError = errorString?.let {
                    // try simple message format
                    try {
                        gson.fromJson(errorString, SimpleMessageResponse::class.java)
                    } catch (e: Exception) {
                        // not parsable, do nothing
                        null
                    }
                }

                // try to parse error reason
                val reason = ErrorReason.parse(simpleError?.reason)

                val errorData = errorString?.let {
                    try {
                        // As with the other page types, the raw class leaves errorData's items
                        // untyped.
                        gson.fromJson(errorString, ItemsListResponse::class.java)
                    } catch (e: Exception) {
                        // not parsable, do nothing
                        null
                    }
                }

                logd("BackendManager", "$methodName-end: error")
                // For example, a 401 whose body carries a simple message produces an error with
                // that message, code 401, and the reason parsed from the body.
                subscriber.onError(CustomHttpError(simpleError?.message ?: response.message(), response.code(), reason, errorData))
                return@create
            }

            subscriber.onCompleted()

        } catch (e: UnknownHostException) {
            logd("getErrorMessage", "exception " + e.localizedMessage)
            // The connection-error text is delivered through onError, so list screens can show it
            // directly.
            throw Exception(com.ss.App.context.getString(R.string.network_connection_error))
        } catch (e: SSLPeerUnverifiedException) {
            logd("getErrorMessage", "exception " + e.localizedMessage)
            launchMaintenanceScreen()
            throw Exception()
        }
    }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
}

/**
 * Saves a new order for a playlist's recordings. The order of the recordings list becomes the
 * order of the ids sent as songsId.
 */
fun BackendManager.sortPlaylist(playlistId: Int, recordings: List<RecordingResponse>): Observable<MessageResponse> {
    // map keeps the input order, so reordering the list before calling this is how the new order
    // is expressed. For example, recordings with ids 3, 1, 2 send the list 3, 1, 2.
    val result = api.sortPlaylist(playlistId = playlistId, songsId = recordings.map { r -> r.id })

    return Observable.create<MessageResponse> { subscriber ->

        val methodName = "sortPlaylist"

        try {
            // The reorder request runs only on subscription. Building the Observable without
            // subscribing leaves the server's order unchanged.
            val response = result.execute()

            if (response.isSuccessful) {
                logd("BackendManager", "$methodName-end: success")
                subscriber.onNext(response.body())
            } else if (response.code() == 422) {
                logd("BackendManager", "$methodName-end: success 422")
                subscriber.onNext(response.errorBody()?.charStream()?.let {
                    try {
                        // A 422 body decoded as a MessageResponse is emitted as a value, so a
                        // rejected order still ends with onCompleted.
                        gson.fromJson(it, MessageResponse::class.java)
                    } catch (e: Exception) {
                        // not parsable, do nothing
                        null
                    }
                })
            } else {
                // try to read error string
                val errorString = try {
                    // The text captured here is the only read of the error body, which keeps both
                    // parse attempts working.
                    response.errorBody()?.charStream()?.readText()
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }

                val simpleError = errorString?.let {
                    // try simple message format
                    try {
                        gson.fromJson(errorString, SimpleMessageResponse::class.java)
                    } catch (e: Exception) {
                        // not parsable, do nothing
                        null
                    }
                }

                // try to parse error reason
                val reason = ErrorReason.parse(simpleError?.reason)

                val errorData = errorString?.let {
                    try {
                        gson.fromJson(errorString, MessageResponse::class.java)
                    } catch (e: Exception) {
                        // not parsable, do nothing
                        null
                    }
                }

                logd("BackendManager", "$methodName-end: error")
                // A non-422 failure is reported once through onError, and the explicit return
                // prevents the onCompleted call below from also running.
                subscriber.onError(CustomHttpError(simpleError?.message ?: response.message(), response.code(), reason, errorData))
                return@create
            }

            subscriber.onCompleted()

        } catch (e: UnknownHostException) {
            logd("getErrorMessage", "exception " + e.localizedMessage)
            // Like every other request here, a DNS failure becomes an Exception carrying the
            // localized network message.
            throw Exception(com.ss.App.context.getString(R.string.network_connection_error))
        } catch (e: SSLPeerUnverifiedException) {
            logd("getErrorMessage", "exception " + e.localizedMessage)
            launchMaintenanceScreen()
            throw Exception()
        }
    }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
}

/**
 * Sends a play request for a playlist by id, and returns the server's MessageResponse.
 */
fun BackendManager.playPlaylist(playlistId: Int): Observable<MessageResponse> {
    // The Call is created when this function is called. The server is contacted only once the
    // Observable is subscribed on the io scheduler.
    val result = api.playPlaylist(id = playlistId)

    return Observable.create<MessageResponse> { subscriber ->

        val methodName = "playPlaylist"

        try {
            // Executed synchronously on the io thread. The emission moves to the main thread
            // through observeOn.
            val response = result.execute()

            if (response.isSuccessful) {
                logd("BackendManager", "$methodName-end: success")
                subscriber.onNext(response.body())
            } else if (response.code() == 422) {
                logd("BackendManager", "$methodName-end: success 422")
                subscriber.onNext(response.errorBody()?.charStream()?.let {
                    try {
                        // A 422 reply here is also delivered through onNext, either decoded or as
                        // null when the body cannot be parsed.
                        gson.fromJson(it, MessageResponse::class.java)
                    } catch (e: Exception) {
                        // not parsable, do nothing
                        null
                    }
                })
            } else {
                // try to read error string
                val errorString = try {
                    // Captures the error body once as text. A read failure prints its stack trace
                    // and leaves this value null.
                    response.errorBody()?.charStream()?.readText()
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }

                val simpleError = errorString?.let {
                    // try simple message format
                    try {
                        gson.fromJson(errorString, SimpleMessageResponse::class.java)
                    } catch (e: Exception) {
                        // not parsable, do nothing
                        null
                    }
                }

                // try to parse error reason
                val reason = ErrorReason.parse(simpleError?.reason)

                val errorData = errorString?.let {
                    try {
                        gson.fromJson(errorString, MessageResponse::class.java)
                    } catch (e: Exception) {
                        // not parsable, do nothing
                        null
                    }
                }

                logd("BackendManager", "$methodName-end: error")
                // The subscriber receives a CustomHttpError with the message, status code, reason
                // and optional MessageResponse gathered above.
                subscriber.onError(CustomHttpError(simpleError?.message ?: response.message(), response.code(), reason, errorData))
                return@create
            }

            // Only the two onNext branches reach this line, so the stream completes after exactly
            // one emitted value.
            subscriber.onCompleted()

        } catch (e: UnknownHostException) {
            logd("getErrorMessage", "exception " + e.localizedMessage)
            throw Exception(com.ss.App.context.getString(R.string.network_connection_error))
        } catch (e: SSLPeerUnverifiedException) {
            logd("getErrorMessage", "exception " + e.localizedMessage)
            launchMaintenanceScreen()
            // After launchMaintenanceScreen is called, this empty Exception ends the stream as its
            // error.
            throw Exception()
        }
    }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
}
