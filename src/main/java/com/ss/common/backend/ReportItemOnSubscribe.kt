/*
 * Executes a single Retrofit call when subscribed and reports the result to an RxJava 1
 * subscriber. Successful statuses and 422 both count as results: the first emits the body, and the
 * second emits the error body parsed as MessageResponse. Each is followed by onCompleted. Every
 * other status is read once as text, parsed into a SimpleMessageResponse and a MessageResponse,
 * and sent as a CustomHttpError. Host-lookup and SSL peer failures escape as plain exceptions.
 */
package com.ss.common.backend

import com.mcxiaoke.koi.log.logd
import com.ss.App
import com.ss.R
import com.ss.common.backend.api.CustomHttpError
import com.ss.common.backend.api.ErrorReason
import com.ss.common.backend.api.MessageResponse
import com.ss.common.backend.api.SimpleMessageResponse
import java.net.UnknownHostException
import javax.net.ssl.SSLPeerUnverifiedException
import retrofit2.Call
import rx.Observable
import rx.Subscriber

class ReportItemOnSubscribe<T>(private val call: Call<*>, private val name: String) :
        Observable.OnSubscribe<T> {

    override fun call(subscriber: Subscriber<in T>) {
        try {
            val response = call.execute()

            if (response.isSuccessful) {
                logd("BackendManager", "$name-end: success")
                subscriber.onNext(response.body() as T)
            } else {
                // Only 422 is handled as a result; every other non-2xx status falls into the error
                // branch below.
                if (response.code() == 422) {
                    // A 422 body is delivered to the subscriber as a regular result
                    logd("BackendManager", "$name-end: success 422")
                    val error: MessageResponse? =
                            try {
                                response.errorBody()?.charStream()?.let {
                                    BackendManager.gson.fromJson(it, MessageResponse::class.java)
                                }
                            } catch (ex: Exception) {
                                null
                            }
                    // A parse failure is swallowed, so the subscriber may receive null here.
                    subscriber.onNext(error as T)
                } else {
                    val errorResponse = try {
                        response.errorBody()?.charStream()?.readText()
                    } catch (e: Exception) {
                        e.printStackTrace()
                        null
                    }

                    val message = try {
                        errorResponse?.let {
                            BackendManager.gson.fromJson(it, SimpleMessageResponse::class.java)
                        }
                    } catch (ex: Exception) {
                        null
                    }

                    // The reason comes only from the SimpleMessageResponse parse. When there is no
                    // readable body, parse is called with null.
                    val reason = ErrorReason.parse(message?.reason)

                    val messageResponse = try {
                        errorResponse?.let {
                            BackendManager.gson.fromJson(it, MessageResponse::class.java)
                        }
                    } catch (ex: Exception) {
                        null
                    }

                    logd("BackendManager", "$name-end: error")
                    subscriber.onError(CustomHttpError(message?.message ?: response.message(), response.code(), reason, messageResponse))
                    return
                }
            }

            // This line is reached only after an onNext from the 2xx or 422 branch.
            subscriber.onCompleted()
        } catch (e: UnknownHostException) {
            logd("getErrorMessage", "exception ${e.localizedMessage}")

            throw Exception(App.context.getString(R.string.network_connection_error))
        } catch (e: SSLPeerUnverifiedException) {
            logd("getErrorMessage", "exception ${e.localizedMessage}")
            BackendManager.launchMaintenanceScreen()
            // A message-less Exception is thrown after the maintenance screen is launched. Other
            // exceptions from execute propagate unchanged.
            throw Exception()
        }
    }
}
