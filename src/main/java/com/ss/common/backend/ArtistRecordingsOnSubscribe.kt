/*
 * Subscribing executes a Retrofit call on the current thread and maps its response onto the
 * subscriber. A 2xx body, or a 422 error body read as an ItemsListResponse, is emitted once and
 * followed by onCompleted. Other statuses end in onError with a CustomHttpError built from the
 * error body. Two network exceptions are thrown out of call instead: unknown host with a localized
 * message, and SSL peer failure after launching the maintenance screen.
 */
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
import retrofit2.Call
import rx.Observable
import rx.Subscriber

class ArtistRecordingsOnSubscribe<T>(private val call: Call<*>, private val name: String) : Observable.OnSubscribe<T> {
    override fun call(subscriber: Subscriber<in T>) {
        try {
            val respBody = call.execute()
            if (respBody.isSuccessful) {
                logd("BackendManager", "$name-end: success")
                // The body may be null, for example on an empty 2xx response, and is then emitted
                // as null.
                subscriber.onNext(respBody.body() as T)
            } else if (respBody.code() == 422) {
                logd("BackendManager", "$name-end: success 422")
                // A 422 still emits the items list parsed from the error body
                val rawResp = try { respBody.errorBody()?.let { BackendManager.gson.fromJson(it.charStream(), ItemsListResponse::class.java) } } catch (e: Exception) { null }
                // No onError here: a 422 counts as success and falls through to onCompleted even
                // when parsing yielded null.
                subscriber.onNext(rawResp as T?)
            } else {
                // Keeps the text so both gson parses below can reuse it, since the response stream
                // cannot be re-read.
                val respStr: String? = try { respBody.errorBody()?.charStream()?.readText() } catch (e: Exception) { e.printStackTrace(); null }
                val errResp = try { respStr?.let { BackendManager.gson.fromJson(it, SimpleMessageResponse::class.java) } } catch (e: Exception) { null }
                val reason = ErrorReason.parse(errResp?.reason)
                // The same text is read again as an items list; if it fails to parse, the error
                // carries null items.
                val errItemsResp = try { respStr?.let { BackendManager.gson.fromJson(it, ItemsListResponse::class.java) } } catch (e: Exception) { null }
                logd("BackendManager", "$name-end: error")
                subscriber.onError(CustomHttpError(errResp?.message ?: respBody.message(), respBody.code(), reason, errItemsResp))
                return
            }
            subscriber.onCompleted()
        } catch (e: UnknownHostException) {
            // Only these two exceptions are caught; other IO failures from execute, such as
            // timeouts, escape unchanged.
            logd("getErrorMessage", "exception ${e.localizedMessage}")
            throw Exception(App.context.getString(R.string.network_connection_error))
        } catch (e: SSLPeerUnverifiedException) {
            logd("getErrorMessage", "exception ${e.localizedMessage}")
            BackendManager.launchMaintenanceScreen()
            throw Exception()
        }
    }
}
