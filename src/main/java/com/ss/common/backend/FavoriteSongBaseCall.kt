/*
 * Bridges a Retrofit call into RxJava 1: call executes the request on the subscribing thread,
 * emits the body (or the parsed 422 error body as a MessageResponse) and completes, or signals a
 * CustomHttpError for other failing codes. Two network exceptions are translated and thrown
 * instead.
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
import kotlin.io.readText
import retrofit2.Call
import rx.Observable
import rx.Subscriber

class FavoriteSongBaseCall<T>(
	private val apiCall: Call<*>,
	private val name: String) : Observable.OnSubscribe<T> {
	override fun call(subscriber: Subscriber<in T>) {
		try {
			val response = apiCall.execute()
			if (response.isSuccessful) {
				logd("BackendManager", "$name-end: success")
				// onNext fires even if the body is null, for example on a 204 response.
				subscriber.onNext(response.body() as T)
			} else {
				if (response.code() == 422) {
					logd("BackendManager", "$name-end: success 422")
					val commentKindCheckResult = try {
						BackendManager.gson.fromJson(response.errorBody()?.charStream(), MessageResponse::class.java)
					} catch (e: Exception) {
						null
					}

					subscriber.onNext(commentKindCheckResult as T)
				} else {
					var errorMessageStr: String? = try {
						response.errorBody()?.charStream()?.readText()
					} catch (e: Exception) {
						e.printStackTrace()
						null
					}

					// Unlike the read above, a failed parse here prints nothing and just yields
					// null.
					val errorMessageSS = try {
						errorMessageStr?.let { BackendManager.gson.fromJson(it, SimpleMessageResponse::class.java) }
					} catch (e: Exception) {
						null
					}

					val reason = ErrorReason.parse(errorMessageSS?.reason)

					val errorMessageSS2 = try {
						errorMessageStr?.let { BackendManager.gson.fromJson(it, MessageResponse::class.java) }
					} catch (e: Exception) {
						null
					}
					logd("BackendManager", "$name-end: error")

					// Exactly one terminal event is sent on this path: onError, then return.
					subscriber.onError(CustomHttpError(errorMessageSS
							?.message
							?: response.message(), response.code(), reason, errorMessageSS2))
					return
				}
			}
			subscriber.onCompleted()
		} catch (e: UnknownHostException) {
			logd("getErrorMessage", "exception ${e.localizedMessage}")
			throw Exception(App.context.getString(R.string.network_connection_error))
		} catch (e: SSLPeerUnverifiedException) {
			logd("getErrorMessage", "exception ${e.localizedMessage}")
			// Launched before throwing, so the screen opens regardless of how the thrown Exception
			// is handled.
			BackendManager.launchMaintenanceScreen()
			throw Exception()
		}
	}
}
