package com.ss.common.backend

import com.mcxiaoke.koi.log.logd
import com.ss.App
import com.ss.R
import com.ss.common.backend.api.CustomHttpError
import com.ss.common.backend.api.ErrorReason
import com.ss.common.backend.api.LoginResponse
import com.ss.common.backend.api.SimpleMessageResponse
import java.net.UnknownHostException
import javax.net.ssl.SSLPeerUnverifiedException
import retrofit2.Call
import rx.Observable
import rx.Subscriber

class LoginFbOnSubscribe<T>(private val call: Call<*>, private val name: String) : Observable.OnSubscribe<T>
{
    override fun call(subscriber: Subscriber<in T>)
    {
        // Runs a Retrofit call synchronously on subscription and turns the result into subscriber
        // events. A 2xx response emits its body, and a 422 emits its error body parsed as
        // LoginResponse. Both then complete. Any other status ends with onError and a
        // CustomHttpError. Host-lookup and peer-verification failures are rethrown as new
        // exceptions. Only these two exception types are caught here.
        try
        {
            BackendManager.apply {
                // This blocks the subscribing thread. gson below is reached through
                // BackendManager's scope via apply.
                val response = call.execute()
                if (response.isSuccessful)
                {
                    logd("BackendManager", "$name-end: success")
                    subscriber.onNext(response.body() as T)
                }
                else
                if (response.code() == 422) {
                    // 422 still carries a response body, passed on as a regular result
                    logd("BackendManager", "$name-end: success 422")
                    // Any parse failure yields null, and that null is emitted as the item, not as
                    // an error.
                    subscriber.onNext(try { gson.fromJson(response.errorBody()?.charStream(), LoginResponse::class.java) } catch (e: Exception) { null } as T)
                }
                else
                {
                    var errorBody: String?
                    try
                    {
                        // The body is read into text once, so both parses below can use it.
                        errorBody = response.errorBody()?.charStream()?.readText()
                    } catch (e: Exception)
                    {
                        e.printStackTrace()
                        errorBody = null
                    }
                    val parsedError = if (errorBody != null)
                    {
                        try
                        {
                            gson.fromJson(errorBody, SimpleMessageResponse::class.java)
                        } catch (e: Exception)
                        {
                            null
                        }
                    } else
                    {
                        null
                    }
                    // The reason is null when the body is missing or doesn't parse as
                    // SimpleMessageResponse.
                    val errorReason = ErrorReason.parse((parsedError?.reason))
                    val typedErrorResponse = if (errorBody != null)
                    {
                        try
                        {
                            gson.fromJson(errorBody, LoginResponse::class.java)
                        } catch (e: Exception)
                        {
                            null
                        }
                    } else
                    {
                        null
                    }
                    logd("BackendManager", "$name-end: error")
                    // For example, a 500 with an unparseable body carries response.message() and
                    // code 500.
                    subscriber.onError(
                        CustomHttpError((parsedError?.message ?: response.message()), response.code(), errorReason, typedErrorResponse)
                    )
                    // Returning here skips onCompleted, so the stream ends on the error alone.
                    return
                }
                subscriber.onCompleted()
            }
        }
        catch (e: UnknownHostException)
        {
            logd("getErrorMessage", "exception ${e.localizedMessage}")
            // Only the localized resource text travels on. The original exception is not attached
            // as a cause.
            throw Exception(App.context.getString(R.string.network_connection_error))
        }
        catch (e: SSLPeerUnverifiedException)
        {
            // certificate mismatch is treated as the backend being under maintenance
            logd("getErrorMessage", "exception ${e.localizedMessage}")
            // The maintenance screen is launched before the throw, so it runs whatever the
            // subscriber then receives.
            BackendManager.launchMaintenanceScreen()
            throw Exception()
        }
    }
}
