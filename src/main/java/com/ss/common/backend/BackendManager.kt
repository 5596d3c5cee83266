package com.ss.common.backend

import android.text.TextUtils
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.mcxiaoke.koi.log.logd
import com.ss.App
import com.ss.common.Constants
import com.ss.common.Pref
import com.ss.common.backend.api.API
import com.ss.common.backend.api.CustomHttpError
import com.ss.common.backend.api.ErrorReason
import com.ss.common.backend.api.IErrorResponse
import com.ss.common.backend.api.SimpleMessageResponse
import com.ss.common.backend.api.Uploader
import com.ss.common.backend.api.UrlLevel
import com.ss.common.backend.intercepter.AuthorizationInterceptor
import com.ss.common.backend.intercepter.MaintenanceModeInterceptor
import com.ss.common.backend.intercepter.TokenRefreshInterceptor
import com.ss.common.extensions.log
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLPeerUnverifiedException
import kotlin.io.readText
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import rx.Observable
import rx.Subscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

object BackendManager {

    val gson: Gson = GsonBuilder()
        .setDateFormat(Constants.DATE_TIME_FORMAT)
        .setLenient()
        .create()

    private var _api: API? = null

    private var _fileApi: API? = null

    private var _uploader: Uploader? = null

    internal val api: API
        get() {
            // On first access, all three services are built together from the stored stage.
            if (_api == null) init()
            return _api!!
        }

    private val uploader: Uploader
        get() {
            if (_uploader == null) init()
            return _uploader!!
        }

    private val fileApi: API
        get() {
            if (_fileApi == null) init()
            return _fileApi!!
        }

    /**
     * The chosen stage is persisted first, so the lazy getters, which call init() with no
     * argument, rebuild against the same stage and not the default Prod.
     */
    fun init(apiStage: UrlLevel = Pref.lastUsedApiModel ?: UrlLevel.Prod) {
        Pref.lastUsedApiModel = apiStage
        log("API Stage: $apiStage, Uploader Stage: $apiStage")

        val apiUrl = apiStage.apiUrl
        val uploaderUrl = apiStage.uploaderUrl

        // This has the same settings as the object-level gson. Only the two non-file services use
        // it.
        val gson = GsonBuilder()
                .setDateFormat(Constants.DATE_TIME_FORMAT)
                .setLenient()
                .create()

        val clientBuilder = OkHttpClient.Builder()
                .connectTimeout(Constants.TIMEOUT, TimeUnit.SECONDS)
                .readTimeout(Constants.TIMEOUT, TimeUnit.SECONDS)
                .writeTimeout(Constants.TIMEOUT, TimeUnit.SECONDS).retryOnConnectionFailure(true)

        // There is no date format here, so the file service parses dates with Gson's defaults.
        val gsonFiles = GsonBuilder()
                .setLenient()
                .create()

        // OkHttpClient.Builder is mutable and addInterceptor changes it in place, so this client
        // must be built before the interceptors are added. It is the only client here without
        // them.
        val fileClient = clientBuilder.build()

        val client = clientBuilder
                .addInterceptor(AuthorizationInterceptor())
                .addInterceptor(TokenRefreshInterceptor())
                .addInterceptor(MaintenanceModeInterceptor())
                .build()

        // This is built from the same builder after the three interceptors were added, so it
        // carries the same interceptors as client.
        val clientNoAuth = clientBuilder.build()

        _api = Retrofit.Builder()
                .baseUrl(apiUrl)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(clientNoAuth)
                .build()
                .create(API::class.java)

        _uploader = Retrofit.Builder()
                .baseUrl(uploaderUrl)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(client)
                .build()
                .create(Uploader::class.java)

        _fileApi = Retrofit.Builder()
                .baseUrl(apiUrl)
                .addConverterFactory(GsonConverterFactory.create(gsonFiles))
                .client(fileClient)
                .build()
                .create(API::class.java)
    }

    /**
     * Fallback order is the errorMessage from the parsed body, then the HTTP status message, then
     * "Unknown error". An empty string counts as missing at each step.
     */
    private inline fun <reified R : IErrorResponse> getErrorMessage(errorBody: ResponseBody?, responseMessage: String?): String {
        if (errorBody != null) {
            val errorResponse: R? = gson.fromJson<R>(errorBody.charStream(), R::class.java)
            if (errorResponse != null && !TextUtils.isEmpty(errorResponse.errorMessage))
                return errorResponse.errorMessage
        }
        return if (!TextUtils.isEmpty(responseMessage)) {
            responseMessage!!
        } else {
            "Unknown error"
        }

    }

    private inline fun <reified R : IErrorResponse> getErrorMessage(errorBody: String?, responseMessage: String?): String {
        if (errorBody != null) {
            val errorResponse: R? = gson.fromJson<R>(errorBody, R::class.java)
            if (errorResponse != null && !TextUtils.isEmpty(errorResponse.errorMessage))
                return errorResponse.errorMessage
        }
        return if (!TextUtils.isEmpty(responseMessage)) {
            responseMessage!!
        } else {
            "Unknown error"
        }

    }

    /**
     * Parse failures are swallowed, so a malformed or non-JSON body yields null instead of an
     * error.
     */
    private inline fun <reified R> getErrorBody(errorBody: ResponseBody?): R? {
        var errorResponse: R? = null
        if (errorBody != null) {
            try {
                errorResponse = gson.fromJson<R>(errorBody.charStream(), R::class.java)
            } catch (ex: Exception) {
            }

        }
        return errorResponse
    }


    private inline fun <reified R> getErrorBody(errorBody: String?): R? {
        var errorResponse: R? = null
        if (errorBody != null) {
            try {
                errorResponse = gson.fromJson<R>(errorBody, R::class.java)
            } catch (ex: Exception) {
            }

        }
        return errorResponse
    }


    /**
     * 422 is routed through onNext, not onError. Subscribers get the error body parsed as T, or
     * null if it is absent or unparsable.
     */
    private inline fun <reified T, reified R : IErrorResponse> respond(subscriber: Subscriber<in T>, response: Response<T>, fundName : String) {
        if (response.isSuccessful) {
            log("$fundName-end: success")
            // body() can be null on a successful response with no content, such as 204, and that
            // null is passed on unchanged.
            subscriber.onNext(response.body())
        }else if(response.code() == 422){
            // a 422 response carries its payload in the error body
            log("$fundName-end: success 422")
            subscriber.onNext(getErrorBody<T>(response.errorBody()))
        } else {
            // The error body stream can be read only once, so it is read into a string first and
            // then parsed twice below, once for the message and once as T.
            val jsonError = try {
                response.errorBody()?.charStream()?.readText()
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
            val responseMessage = getErrorMessage<R>(jsonError, response.message())
            val responseErrorBody = getErrorBody<T>(jsonError)
            log("$fundName-end: $responseMessage")
            // The third argument is always null here. Only the respondError variants fill in an
            // ErrorReason.
            val exception = CustomHttpError(responseMessage, response.code(), null, responseErrorBody)
            subscriber.onError(exception)
        }
        subscriber.onCompleted()
    }

    /**
     * Unlike respond, the message and reason come from SimpleMessageResponse. The message falls
     * back to the HTTP status message when either the body or its message is missing.
     */
    private inline fun <reified T> respondError(subscriber: Subscriber<in T>, response: Response<T>, fundName : String) {
        if (response.isSuccessful) {
            logd("BackendManager","$fundName-end: success")
            subscriber.onNext(response.body())
        }else if(response.code() == 422){
            logd("BackendManager","$fundName-end: success 422")
            subscriber.onNext(getErrorBody<T>(response.errorBody()))
        } else {
            val jsonError = try {
                response.errorBody()?.charStream()?.readText()
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
            val errorBody: SimpleMessageResponse? = jsonError?.let {
                try {
                    gson.fromJson(it, SimpleMessageResponse::class.java)
                } catch (e: Exception) {
                    null
                }
            }
            val errorReason = ErrorReason.parse(errorBody?.reason)
            val responseErrorBody = jsonError?.let {
                try {
                    gson.fromJson(it, T::class.java)
                } catch (e: Exception) {
                    null
                }
            }
            logd("BackendManager","$fundName-end: error")
            val responseMessage = errorBody?.message ?: response.message()
            val exception = CustomHttpError(responseMessage, response.code(), errorReason, responseErrorBody)
            subscriber.onError(exception)
        }
        subscriber.onCompleted()
    }

    /**
     * This is a blocking execute. It runs on the caller's thread, which is Schedulers.io() when
     * reached through baseCallError. Only UnknownHostException and SSLPeerUnverifiedException are
     * translated; any other exception from execute() propagates unchanged.
     */
    @Throws(Exception::class)
    internal inline fun <reified T, reified R : IErrorResponse> respond(subscriber: Subscriber<in T>, response: Call<T>, fundName: String) {
        try {
            val r: Response<T> = response.execute()
            if (r.isSuccessful) {
                log("$fundName-end: success")
                subscriber.onNext(r.body())
            } else if (r.code() == 422) {
                log("$fundName-end: success 422")
                subscriber.onNext(getErrorBody<T>(r.errorBody()))
            } else {
                val jsonError = try {
                    r.errorBody()?.charStream()?.readText()
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
                val responseMessage = getErrorMessage<R>(jsonError, r.message())
                val responseErrorBody = getErrorBody<T>(jsonError)
                log("$fundName-end: $responseMessage")
                val exception = CustomHttpError(responseMessage, r.code(), null, responseErrorBody)
                subscriber.onError(exception)
            }
            subscriber.onCompleted()
        } catch (e: UnknownHostException) {
            logd("getErrorMessage", "exception ${e.localizedMessage}")
            // The original exception is replaced, so callers see only the localized network-error
            // text, not the unresolved host.
            throw Exception(App.context.getString(com.ss.R.string.network_connection_error))
        } catch (e: SSLPeerUnverifiedException) {
            logd("getErrorMessage", "exception ${e.localizedMessage}")
            // A failed certificate pin check is treated as maintenance. The screen is launched
            // before throwing an Exception with no message.
            launchMaintenanceScreen()
            throw Exception()
        }
    }

    @Throws(Exception::class)
    internal inline fun <reified T> respondError(subscriber: Subscriber<in T>, response: Call<T>, fundName: String) {
        try {
            val r: Response<T> = response.execute()
            if (r.isSuccessful) {
                logd("BackendManager", "$fundName-end: success")
                subscriber.onNext(r.body())
            } else if (r.code() == 422) {
                logd("BackendManager", "$fundName-end: success 422")
                subscriber.onNext(getErrorBody<T>(r.errorBody()))
            } else {
                val jsonError = try {
                    r.errorBody()?.charStream()?.readText()
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
                val errorBody: SimpleMessageResponse? = jsonError?.let {
                    try {
                        gson.fromJson(it, SimpleMessageResponse::class.java)
                    } catch (e: Exception) {
                        null
                    }
                }
                val errorReason = ErrorReason.parse(errorBody?.reason)
                val responseErrorBody = jsonError?.let {
                    try {
                        gson.fromJson(it, T::class.java)
                    } catch (e: Exception) {
                        null
                    }
                }
                logd("BackendManager", "$fundName-end: error")
                val responseMessage = errorBody?.message ?: r.message()
                val exception = CustomHttpError(responseMessage, r.code(), errorReason, responseErrorBody)
                subscriber.onError(exception)
            }
            subscriber.onCompleted()
        } catch (e: UnknownHostException) {
            logd("getErrorMessage", "exception ${e.localizedMessage}")
            throw Exception(App.context.getString(com.ss.R.string.network_connection_error))
        } catch (e: SSLPeerUnverifiedException) {
            logd("getErrorMessage", "exception ${e.localizedMessage}")
            launchMaintenanceScreen()
            throw Exception()
        }
    }

    /**
     * No body parsing happens here. A failure becomes a plain Throwable carrying only the HTTP
     * status message.
     */
    @Throws(Exception::class)
    private fun <T> respondNoError(subscriber: Subscriber<in T>, call: Call<T>, fundName : String) {
        try {
            val response = call.execute()
            if (response.isSuccessful) {
                log("$fundName-end: success")
                subscriber.onNext(response.body())
            } else {
                log("$fundName-end: ${response.message()}")
                subscriber.onError(Throwable(response.message()))
            }
            subscriber.onCompleted()
        } catch (e: UnknownHostException) {
            logd("getErrorMessage", "exception ${e.localizedMessage}")
            throw Exception(App.context.getString(com.ss.R.string.network_connection_error))
        } catch (e: SSLPeerUnverifiedException) {
            logd("getErrorMessage", "exception ${e.localizedMessage}")
            launchMaintenanceScreen()
            throw Exception()
        }
    }

    /**
     * Retrofit lets a Call execute only once, so a second subscription to this Observable fails
     * unless it is given a fresh or cloned call.
     */
    internal inline fun <reified T, reified R : IErrorResponse> baseCallError(call: Call<T>, name: String): Observable<T> {
        val observable = Observable.create(Observable.OnSubscribe<T> { subscriber ->
            respond<T, R>(subscriber, call, name)
        })
        // The request runs on the IO scheduler, and results and errors are delivered on the
        // Android main thread.
        return observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }

    internal inline fun <reified T> reasonCallError(call: Call<T>, name: String): Observable<T> {
        val observable = Observable.create(Observable.OnSubscribe<T> { subscriber ->
            respondError<T>(subscriber, call, name)
        })
        return observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }

    internal fun <T, R : IErrorResponse> baseCall(call: Call<T>, name: String): Observable<T> {
        val base = BaseCallObservable<T, R>(call, name)
        return Observable.create(base).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }

}
