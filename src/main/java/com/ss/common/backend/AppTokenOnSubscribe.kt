/*
 * Runs a Retrofit Call synchronously when subscribed and reports the result to an RxJava 1
 * subscriber. A 2xx body is cast to T and emitted, then completion follows. For 422 the raw error
 * ResponseBody is emitted unparsed. Other statuses become a CustomHttpError built from the body's
 * SimpleMessageResponse fields and a Gson parse of the same text. Host lookup failures rethrow
 * with a localized network message, and peer-verification failures open the maintenance screen
 * first.
 */
package com.ss.common.backend

import com.mcxiaoke.koi.log.logd
import com.ss.App
import com.ss.R
import com.ss.common.backend.api.CustomHttpError
import com.ss.common.backend.api.ErrorReason
import com.ss.common.backend.api.SimpleMessageResponse
import java.net.UnknownHostException
import javax.net.ssl.SSLPeerUnverifiedException
import okhttp3.ResponseBody
import retrofit2.Call
import rx.Observable
import rx.Subscriber

/**
 * name is used only in log tags; the wrapped Call supports a single execution.
 */
class AppTokenOnSubscribe<T>(private val call: Call<*>, private val name: String)
    : Observable.OnSubscribe<T> {

    override fun call(subscriber: Subscriber<in T>) {
        try {
            val response = call.execute()
            if (response.isSuccessful) {
                logd("BackendManager", "$name-end: success")
                subscriber.onNext(response.body() as T)
            } else {
                if (response.code() == 422) {
                    // A 422 body is still delivered as a regular result
                    logd("BackendManager", "$name-end: success 422")
                    var body422: T? = null
                    response.errorBody()?.let {
                        // The 422 body is handed on as the ResponseBody itself (Gson cannot build
                        // the abstract class). A missing body yields a null item.
                        body422 = it as T?
                    }
                    subscriber.onNext(body422)
                } else {
                    // Read to a string once because the error stream cannot be consumed twice; a
                    // read failure is printed and leaves every parse below null.
                    val jsonStr = try {
                        response.errorBody()?.charStream()?.readText()
                    } catch( ex: Exception) {
                        ex.printStackTrace()
                        null
                    }
                    val errorResponse = jsonStr?.let {
                        try {
                            BackendManager.gson.fromJson(
                                it,
                                SimpleMessageResponse::class.java
                            )
                        } catch (ex: Exception) {
                            null
                        }
                    }
                    // The reason is null here whenever the body was absent or not
                    // SimpleMessageResponse JSON.
                    val errorReason = ErrorReason.parse(errorResponse?.reason)
                    val t = jsonStr?.let {
                        try {
                            BackendManager.gson.fromJson(it, ResponseBody::class.java)
                        } catch ( ex: Exception) {
                            null
                        }
                    }
                    logd("BackendManager", "$name-end: error")
                    // Message comes from the body when present, otherwise from the HTTP status
                    // line; the status code is passed through unchanged.
                    subscriber.onError(
                        CustomHttpError(errorResponse?.message ?: response.message(), response.code(), errorReason, t))
                    // Early return keeps onCompleted from following onError.
                    return
                }
            }
            // Reached only after the success or 422 branch emitted its item.
            subscriber.onCompleted()
        } catch (e: UnknownHostException) {
            logd("getErrorMessage", "exception " + e.localizedMessage)
            throw Exception(App.context.getString(R.string.network_connection_error))
        } catch (e: SSLPeerUnverifiedException) {
            logd("getErrorMessage", "exception " + e.localizedMessage)
            // Thrown after launching the maintenance screen, carrying no message.
            BackendManager.launchMaintenanceScreen()
            throw Exception()
        }
    }
}
