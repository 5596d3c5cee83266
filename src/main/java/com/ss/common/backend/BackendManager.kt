/*
 * Wraps the backend's HTTP endpoints as RxJava 1 observables over Retrofit and OkHttp. The
 * singleton keeps three Retrofit interfaces, which init builds together, either lazily or to
 * switch API stage. Most methods create a Call from one of these interfaces, hand it to an
 * OnSubscribe, and run the result on io with delivery on the main thread. The shared respond
 * helpers emit the body for 2xx and the parsed error body for 422, raise CustomHttpError for other
 * statuses, and turn unknown-host and unverified-SSL failures into plain exceptions. The login and
 * signup flows read the stored FCM token, and the logout helpers clear the stored auth token in
 * Pref.
 */
package com.ss.common.backend

import android.net.Uri
import android.os.Build
import android.text.TextUtils
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.mcxiaoke.koi.log.logd
import com.pawegio.kandroid.runOnUiThread
import com.ss.App
import com.ss.R
import com.ss.activities.base.BaseActivity
import com.ss.common.Constants
import com.ss.common.Pref
import com.ss.common.backend.api.API
import com.ss.common.backend.api.AnnouncementResponse
import com.ss.common.backend.api.ArtistResponse
import com.ss.common.backend.api.BadgeResponse
import com.ss.common.backend.api.BaseMessageResponse
import com.ss.common.backend.api.CheckUniqueResponse
import com.ss.common.backend.api.CountryResponse
import com.ss.common.backend.api.CustomHttpError
import com.ss.common.backend.api.ErrorReason
import com.ss.common.backend.api.GenreResponse
import com.ss.common.backend.api.IErrorResponse
import com.ss.common.backend.api.ImageResponse
import com.ss.common.backend.api.ImageType
import com.ss.common.backend.api.ItemsListResponse
import com.ss.common.backend.api.LatencyResponse
import com.ss.common.backend.api.LoginResponse
import com.ss.common.backend.api.MbThreadResponse
import com.ss.common.backend.api.MessageResponse
import com.ss.common.backend.api.NotificationResponse
import com.ss.common.backend.api.PlaylistItemResponse
import com.ss.common.backend.api.PusherAuthResponse
import com.ss.common.backend.api.RecordingMeta
import com.ss.common.backend.api.RecordingResponse
import com.ss.common.backend.api.RecordingUploadResponse
import com.ss.common.backend.api.ReportReasonResponse
import com.ss.common.backend.api.SettingsResponse
import com.ss.common.backend.api.SimpleMessageResponse
import com.ss.common.backend.api.SocialLoginModel
import com.ss.common.backend.api.SongResponse
import com.ss.common.backend.api.UpdateUserModel
import com.ss.common.backend.api.Uploader
import com.ss.common.backend.api.UrlLevel
import com.ss.common.backend.api.UserResponse
import com.ss.common.backend.api.UserSettingsResponse
import com.ss.common.backend.api.VersionCheckResponse
import com.ss.common.backend.intercepter.AuthorizationInterceptor
import com.ss.common.backend.intercepter.MaintenanceModeInterceptor
import com.ss.common.backend.intercepter.TokenRefreshInterceptor
import com.ss.common.extensions.getStringFromAssets
import com.ss.common.extensions.log
import com.ss.common.utils.ImageHelper
import com.ss.scenes.recorder.base.RecordingDetails
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLPeerUnverifiedException
import kotlin.io.readText
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import rx.Observable
import rx.Subscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * Process-wide singleton: its interface fields are shared by every caller, so running init again
 * changes where all later requests go, from any screen.
 */
object BackendManager {

    /**
     * Shared by the error parsers and by upload, which serialises RecordingMeta with it. Lenient
     * mode lets Gson accept loosely formed JSON such as unquoted names. Dates are read and written
     * with Constants.DATE_TIME_FORMAT.
     */
    val gson: Gson = GsonBuilder()
        .setDateFormat(Constants.DATE_TIME_FORMAT)
        .setLenient()
        .create()

    /**
     * Main API interface; null until init runs, then replaced only by a later init call.
     */
    private var _api: API? = null

    /**
     * The same API interface, built on a client without interceptors and on a Gson without a date
     * format; only downloadFile reads it.
     */
    private var _fileApi: API? = null

    /**
     * Upload interface pointed at the stage's uploader URL and built on the client the
     * interceptors were added to.
     */
    private var _uploader: Uploader? = null

    /**
     * Triggers init with its default stage on first use. init assigns all three fields, so once it
     * returns normally the non-null assertion below holds.
     */
    internal val api: API
        get() {
            if (_api == null) init()
            return _api!!
        }

    /**
     * Same lazy pattern as api; private because only upload sends through it.
     */
    private val uploader: Uploader
        get() {
            if (_uploader == null) init()
            return _uploader!!
        }

    /**
     * Same lazy pattern; only downloadFile uses it.
     */
    private val fileApi: API
        get() {
            if (_fileApi == null) init()
            return _fileApi!!
        }

    /**
     * The default stage is read on each call: the last stored stage, or Prod when none was stored.
     * Saving it first means a later lazy init, even after a restart, rebuilds against the same
     * stage. Calls already created from the previous interfaces keep their old base URL and
     * client; only Calls created after this returns use the new ones.
     */
    fun init(apiStage: UrlLevel = Pref.lastUsedApiModel ?: UrlLevel.Prod) {
        Pref.lastUsedApiModel = apiStage
        log("API Stage: $apiStage, Uploader Stage: $apiStage")

        // -Dss.api.url=http://127.0.0.1:PORT/ sends the API and the uploader to a local stand-in server.
        val apiUrl = System.getProperty("ss.api.url") ?: apiStage.apiUrl
        // When the system property is set, both base URLs take its value, so API and uploader
        // requests reach the same host. Retrofit rejects a base URL that does not end in '/'.
        val uploaderUrl = System.getProperty("ss.api.url") ?: apiStage.uploaderUrl

        // Local Gson configured like the object's gson field, which it shadows for the converter
        // factories below.
        val gson = GsonBuilder()
                .setDateFormat(Constants.DATE_TIME_FORMAT)
                .setLenient()
                .create()

        // One builder feeds all three clients. Each timeout is Constants.TIMEOUT seconds, and
        // retryOnConnectionFailure lets OkHttp retry some connectivity failures without reporting
        // them.
        val clientBuilder = OkHttpClient.Builder()
                .connectTimeout(Constants.TIMEOUT, TimeUnit.SECONDS)
                .readTimeout(Constants.TIMEOUT, TimeUnit.SECONDS)
                .writeTimeout(Constants.TIMEOUT, TimeUnit.SECONDS).retryOnConnectionFailure(true)

        // Has no date format; only the file interface converts through it.
        val gsonFiles = GsonBuilder()
                .setLenient()
                .create()

        // Built before any interceptor is added, so file downloads carry no authorization, token
        // refresh or maintenance handling.
        val fileClient = clientBuilder.build()

        // addInterceptor mutates the shared builder and returns it, so the three interceptors stay
        // on the builder for any client built after this point; OkHttp runs them in the order
        // added.
        val client = clientBuilder
                .addInterceptor(AuthorizationInterceptor())
                .addInterceptor(TokenRefreshInterceptor())
                .addInterceptor(MaintenanceModeInterceptor())
                .build()

        // Built after the interceptors were added to the shared builder, so this client carries
        // all three of them as well.
        val clientNoAuth = clientBuilder.build()

        // Main interface: the stage API URL, the date-aware Gson and clientNoAuth.
        _api = Retrofit.Builder()
                .baseUrl(apiUrl)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(clientNoAuth)
                .build()
                .create(API::class.java)

        // Uploader interface: the uploader base URL with the interceptor-bearing client.
        _uploader = Retrofit.Builder()
                .baseUrl(uploaderUrl)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(client)
                .build()
                .create(Uploader::class.java)

        // Same base URL as _api, but with gsonFiles and the interceptor-free fileClient.
        _fileApi = Retrofit.Builder()
                .baseUrl(apiUrl)
                .addConverterFactory(GsonConverterFactory.create(gsonFiles))
                .client(fileClient)
                .build()
                .create(API::class.java)
    }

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

    /**
     * Resolves the message from an error body that has already been read as text. It uses the
     * body's errorMessage when the body parses to R and that field is non-empty, else the HTTP
     * reason phrase, else the literal "Unknown error". For example, a body whose errorMessage is
     * "Email taken" wins over the reason phrase "Unprocessable Entity".
     */
    private inline fun <reified R : IErrorResponse> getErrorMessage(errorBody: String?, responseMessage: String?): String {
        if (errorBody != null) {
            val errorResponse: R? = gson.fromJson<R>(errorBody, R::class.java)
            if (errorResponse != null && !TextUtils.isEmpty(errorResponse.errorMessage))
                return errorResponse.errorMessage
        }
        // OkHttp gives an empty reason phrase for HTTP/2 responses, which is when an unusable body
        // falls through to "Unknown error".
        return if (!TextUtils.isEmpty(responseMessage)) {
            responseMessage!!
        } else {
            "Unknown error"
        }

    }

    /**
     * Parses the error body stream as R and returns null when there is no body or when Gson
     * throws. The stream is consumed, so the body cannot be read again afterwards. R::class.java
     * carries no type arguments, so for a generic R Gson sees only the raw class.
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


    /**
     * Text variant for bodies that have already been read, so one read can feed both the message
     * lookup and the body parse.
     */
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


    private inline fun <reified T, reified R : IErrorResponse> respond(subscriber: Subscriber<in T>, response: Response<T>, functionName : String) {
        if (response.isSuccessful) {
            log("$functionName-end: success")
            subscriber.onNext(response.body())
        }else if(response.code() == 422){
            // a 422 response carries its payload in the error body
            log("$functionName-end: success 422")
            subscriber.onNext(getErrorBody<T>(response.errorBody()))
        } else {
            val jsonError = try {
                response.errorBody()?.charStream()?.readText()
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
            val responseMessage = getErrorMessage<R>(jsonError, response.message())
            val responseErrorBody = getErrorBody<T>(jsonError)
            log("$functionName-end: $responseMessage")
            val exception = CustomHttpError(responseMessage, response.code(), null, responseErrorBody)
            subscriber.onError(exception)
            return
        }
        subscriber.onCompleted()
    }

    private inline fun <reified T> respondError(subscriber: Subscriber<in T>, response: Response<T>, functionName : String) {
        if (response.isSuccessful) {
            logd("BackendManager","$functionName-end: success")
            subscriber.onNext(response.body())
        }else if(response.code() == 422){
            logd("BackendManager","$functionName-end: success 422")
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
                    gson.fromJson<T>(it, object : TypeToken<T>() {}.type)
                } catch (e: Exception) {
                    null
                }
            }
            logd("BackendManager","$functionName-end: error")
            val responseMessage = errorBody?.message ?: response.message()
            val exception = CustomHttpError(responseMessage, response.code(), errorReason, responseErrorBody)
            subscriber.onError(exception)
            return
        }
        subscriber.onCompleted()
    }

    /**
     * Executes the call on the current thread and reports to the subscriber. A 2xx sends the body
     * then onCompleted; a 422 sends the error body parsed as T then onCompleted; any other status
     * sends onError with a CustomHttpError. R only selects the type whose errorMessage supplies
     * the error text. This must run off the main thread; the wrappers in this object arrange that
     * with subscribeOn(io).
     */
    @Throws(Exception::class)
    internal inline fun <reified T, reified R : IErrorResponse> respond(subscriber: Subscriber<in T>, response: Call<T>, functionName: String) {
        try {
            // Retrofit allows a Call to execute only once; a second execute throws
            // IllegalStateException, so each subscription needs a fresh Call.
            val r: Response<T> = response.execute()
            if (r.isSuccessful) {
                log("$functionName-end: success")
                subscriber.onNext(r.body())
            } else if (r.code() == 422) {
                log("$functionName-end: success 422")
                subscriber.onNext(getErrorBody<T>(r.errorBody()))
            } else {
                // An OkHttp response body can be read only once, so it is read into a String here
                // and that text is parsed twice below. A failed read leaves null, which falls
                // through to the reason phrase.
                val jsonError = try {
                    r.errorBody()?.charStream()?.readText()
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
                // Example: for a 404 whose body gives R the errorMessage "Not found", the error
                // text is that message; with no usable body it is r.message().
                val responseMessage = getErrorMessage<R>(jsonError, r.message())
                val responseErrorBody = getErrorBody<T>(jsonError)
                log("$functionName-end: $responseMessage")
                // The reason argument is null in this variant; only respondError fills it.
                val exception = CustomHttpError(responseMessage, r.code(), null, responseErrorBody)
                subscriber.onError(exception)
                // Returning here skips onCompleted, so the subscriber sees onError alone.
                return
            }
            // Reached only after a 2xx or a 422.
            subscriber.onCompleted()
        } catch (e: UnknownHostException) {
            logd("getErrorMessage", "exception ${e.localizedMessage}")
            throw Exception(App.context.getString(com.ss.R.string.network_connection_error))
        } catch (e: SSLPeerUnverifiedException) {
            logd("getErrorMessage", "exception ${e.localizedMessage}")
            // The maintenance screen is posted to the UI thread first; the exception thrown after
            // it carries no message.
            launchMaintenanceScreen()
            throw Exception()
        }
    }

    /**
     * Same outcomes as respond, except the error body is read as SimpleMessageResponse. Its
     * message, or else the reason phrase, becomes the error text, and its reason is parsed into
     * the ErrorReason on the CustomHttpError. reasonCallError, and through it baseCall, use this
     * variant.
     */
    @Throws(Exception::class)
    internal inline fun <reified T> respondError(subscriber: Subscriber<in T>, response: Call<T>, functionName: String) {
        try {
            val r: Response<T> = response.execute()
            if (r.isSuccessful) {
                logd("BackendManager", "$functionName-end: success")
                subscriber.onNext(r.body())
            } else if (r.code() == 422) {
                logd("BackendManager", "$functionName-end: success 422")
                subscriber.onNext(getErrorBody<T>(r.errorBody()))
            } else {
                val jsonError = try {
                    r.errorBody()?.charStream()?.readText()
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
                // A parse failure yields null rather than an error, so a non-JSON body still
                // produces a CustomHttpError, carrying the reason phrase.
                val errorBody: SimpleMessageResponse? = jsonError?.let {
                    try {
                        gson.fromJson(it, SimpleMessageResponse::class.java)
                    } catch (e: Exception) {
                        null
                    }
                }
                // Runs even when errorBody is null; ErrorReason.parse then receives null.
                val errorReason = ErrorReason.parse(errorBody?.reason)
                val responseErrorBody = jsonError?.let {
                    try {
                        // With a reified T, the anonymous TypeToken keeps T's type arguments. A
                        // generic body such as ItemsListResponse<SongResponse> therefore parses
                        // with its element type, unlike the raw-class parse used for 422.
                        gson.fromJson<T>(it, object : TypeToken<T>() {}.type)
                    } catch (e: Exception) {
                        null
                    }
                }
                logd("BackendManager", "$functionName-end: error")
                // Example: a 403 whose body has the message "Banned" reports "Banned"; an HTML
                // error page fails to parse, so the HTTP reason phrase is used.
                val responseMessage = errorBody?.message ?: r.message()
                val exception = CustomHttpError(responseMessage, r.code(), errorReason, responseErrorBody)
                subscriber.onError(exception)
                return
            }
            // Reached only after a 2xx or a 422; the error branch returns before it.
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

    @Throws(Exception::class)
    private fun <T> respondNoError(subscriber: Subscriber<in T>, call: Call<T>, functionName : String) {
        try {
            val response = call.execute()
            if (response.isSuccessful) {
                log("$functionName-end: success")
                subscriber.onNext(response.body())
            } else {
                log("$functionName-end: ${response.message()}")
                subscriber.onError(Throwable(response.message()))
                return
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
     * Defers the request until subscription, then runs respond with R choosing the error-message
     * type. The observable holds one Call, so subscribing to it twice executes that Call twice and
     * the second attempt fails; get a new observable from the public method instead.
     */
    internal inline fun <reified T, reified R : IErrorResponse> baseCallError(call: Call<T>, name: String): Observable<T> {
        val observable = Observable.create(Observable.OnSubscribe<T> { subscriber ->
            respond<T, R>(subscriber, call, name)
        })
        // If a caller applies subscribeOn again, this innermost subscribeOn still decides which
        // thread executes the request.
        return observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Same deferral as baseCallError, but through respondError, so failures carry an ErrorReason;
     * baseCall builds on this.
     */
    internal inline fun <reified T> reasonCallError(call: Call<T>, name: String): Observable<T> {
        val observable = Observable.create(Observable.OnSubscribe<T> { subscriber ->
            respondError<T>(subscriber, call, name)
        })
        return observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }

    // Backend calls; each one runs on the IO scheduler and is observed on the main thread.
    fun launchMaintenanceScreen() {
        // Reads the activity App keeps as a weak reference; when none is present, nothing is
        // shown. The respond helpers call this from the io thread, so the launch is posted with
        // runOnUiThread.
        val weakActivity: BaseActivity? = App.weakActivity
        if (weakActivity != null) {
            runOnUiThread(LaunchMaintenanceScreenAction(weakActivity))
        }
    }

    /**
     * api.check() only builds the Call, here on the caller's thread; Retrofit sends nothing until
     * the Call is executed.
     */
    fun check(): Observable<String> {
        val call = api.check()
        return Observable.create(CheckOnSubscribe(call, "check"))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * The version string is passed through unchanged; the result is parsed as
     * VersionCheckResponse.
     */
    fun checkAppVersion(version: String): Observable<VersionCheckResponse> {
        val call = api.checkAppVersion(version)
        return Observable.create(CheckAppVersionOnSubscribe(call, "checkAppVersion"))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Two steps: refreshToken emits a device token, which may be fetched from Firebase, then
     * LoginFunction receives that token together with the credentials.
     */
    fun login(email: String, password: String): Observable<LoginResponse> {
        return refreshToken().flatMap(LoginFunction(email, password))




    }

    /**
     * When a token is stored, emits exactly that one token and completes. Otherwise, what is
     * emitted depends on the Firebase refresh forwarded through RefreshTokenCallback.
     */
    private fun refreshToken(): Observable<String> {
        // The FCM token is only generated when none is stored yet.
        logd("LoginWithToken", "try to login fcmToken ${if (Pref.fcmToken == null) "missing" else "present"}")
        // Read when refreshToken is called, not on subscription, so a token stored between the two
        // is not seen.
        val fcmToken = Pref.fcmToken

        return Observable.create<String> { subscriber ->
            if (fcmToken == null) {
                // The inner subscription forwards into the outer subscriber; this block runs on
                // the io scheduler, so the refresh starts from there.
                FirebaseManager.refreshFcmToken()
                        .subscribe(RefreshTokenCallback(subscriber))
            } else {
                logd("LoginWithToken", "login with old token")
                subscriber.onNext(fcmToken)
                subscriber.onCompleted()
            }
        }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())



    }

    /**
     * Inner step of the login chain: sends the credentials with the device token, which may be
     * null.
     */
    internal fun login(email: String, password: String, deviceToken: String?): Observable<LoginResponse> {
        val call = api.login(email, password, deviceToken)
        return Observable.create(LoginOnSubscribe<LoginResponse>(call, "login"))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Only the server request; it does not clear local tokens, which performLogout does around
     * this call.
     */
    fun logout(deviceId: String?): Observable<MessageResponse> {
        val call = api.logout(deviceId)
        return Observable.create(LogoutOnSubscribe<MessageResponse>(call, "logout"))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * map comes after observeOn, so LogoutAfterDeleteAccount runs on the main thread, and only for
     * a 2xx or 422 result; an error skips it.
     */
    fun deleteAccount(): Observable<MessageResponse> {
        val call = api.deleteAccount()
        return Observable.create(DeleteAccountBaseCall<MessageResponse>(call, "deleteAccount"))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map(LogoutAfterDeleteAccount)
    }

    fun updateToken(newToken: String): Observable<MessageResponse> {
        val call = api.updateToken(newToken)
        return Observable.create(UpdateTokenOnSubscribe<MessageResponse>(call, "updateToken"))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Same two-step chain as login, with the social login data handed to LoginFbFunction together
     * with the token.
     */
    fun loginFB(socialLoginModel: SocialLoginModel): Observable<LoginResponse> {
        return refreshToken().flatMap(LoginFbFunction(socialLoginModel))
    }

    /**
     * toString() on a null value yields the text "null", so a missing email, name, screen name or
     * token would be sent as that text. The password and the consent flag pass through as they
     * are.
     */
    internal fun loginFB(socialLoginModel: SocialLoginModel, deviceId: String?): Observable<LoginResponse> {
        val call = api.loginFB(socialLoginModel.email.toString(), socialLoginModel.name.toString(), socialLoginModel.screenName.toString(), socialLoginModel.password, socialLoginModel.token.toString(), deviceId, socialLoginModel.isMailChimpAccepted)
        return Observable.create(LoginFbOnSubscribe<LoginResponse>(call, "loginFB"))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    fun logoutFB(): Observable<MessageResponse> {
        val call = api.logoutFB()
        return Observable.create(LogoutFbOnSubscribe<MessageResponse>(call, "logoutFB"))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Same chain as loginFB, through LoginGpFunction.
     */
    fun loginGP(socialLoginModel: SocialLoginModel): Observable<LoginResponse> {
        return refreshToken().flatMap(LoginGpFunction(socialLoginModel))
    }

    /**
     * Adds the auth code and the photo URL to the loginFB fields; the same toString() conversion
     * applies to them.
     */
    internal fun loginGP(socialLoginModel: SocialLoginModel, deviceId: String?): Observable<LoginResponse> {
        val call = api.loginGP(socialLoginModel.email.toString(), socialLoginModel.name.toString(), socialLoginModel.screenName.toString(), socialLoginModel.password, socialLoginModel.token.toString(), socialLoginModel.authCode.toString(), socialLoginModel.photoUrl.toString(), deviceId, socialLoginModel.isMailChimpAccepted)
        return Observable.create(LoginGpOnSubscribe<LoginResponse>(call, "loginGP"))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    fun logoutGP(): Observable<MessageResponse> {
        val call = api.logoutGP()
        return Observable.create(LogoutGpOnSubscribe<MessageResponse>(call, "logoutGP"))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }


    /**
     * Sends the fixed login values from Constants and returns the raw ResponseBody unparsed, for
     * the caller to read.
     */
    fun getAppToken(): Observable<ResponseBody> {
        val call = api.getAppToken(Constants.TOKEN_LOGIN, Constants.TOKEN_PASS, Constants.LOGIN_FOR_TOKEN_URL)
        return Observable.create(AppTokenOnSubscribe<ResponseBody>(call, "getAppToken"))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    fun requestPasswordReset(email: String): Observable<MessageResponse> {
        val call = api.requestPasswordReset(email)
        return Observable.create(RequestPasswordResetOnSubscribe<MessageResponse>(call, "requestPasswordReset"))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Either argument may be left null to check only the other; the response is parsed as
     * CheckUniqueResponse.
     */
    fun checkUnique(email: String? = null, screenName: String? = null): Observable<CheckUniqueResponse> {
        val call = api.checkUnique(email, screenName)
        return Observable.create(CheckUniqueOnSubscribe(call, "checkUnique"))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Needs the device token first, like login; SignupLambda receives that token with all the
     * registration fields.
     */
    fun signup(email: String, password: String, firstName: String, lastName: String, username: String, gender: String, dob: String, isMailChimpAccepted: Boolean): Observable<MessageResponse> {
        return refreshToken()
                .flatMap(SignupLambda(email, password, firstName, lastName, username, gender, dob, isMailChimpAccepted))
    }

    /**
     * page and pageSize are passed through, with pageSize defaulting to Constants.PER_PAGE; null
     * sorters or query reach the API unchanged.
     */
    fun getSongs(page: Int, pageSize: Int = Constants.PER_PAGE, sorters: String? = null, query: String? = null): Observable<ItemsListResponse<SongResponse>> {
        val call = api.getSongs(page, pageSize, sorters, query)
        return Observable.create(SongsOnSubscribe<ItemsListResponse<SongResponse>>(call, "getSongs"))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    fun getFeaturedSongs(page: Int, pageSize: Int = Constants.PER_PAGE, sorters: String? = null, query: String? = null): Observable<ItemsListResponse<SongResponse>> {
        val call = api.getFeaturedSongs(page, pageSize, sorters, query)
        return Observable.create(FeaturedSongsOnSubscribe<ItemsListResponse<SongResponse>>(call, "getFeaturedSongs"))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    fun getTrendingSongs(page: Int, pageSize: Int = Constants.PER_PAGE, sorters: String? = null, query: String? = null): Observable<ItemsListResponse<SongResponse>> {
        val call = api.getTrendingSongs(page, pageSize, sorters, query)
        return Observable.create(TrendingSongsOnSubscribe<ItemsListResponse<SongResponse>>(call, "getTrendingSongs"))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    // Song, badge, artist, genre and user listing calls, each wrapped as an observable that runs on
    // the IO scheduler and is observed on the main thread.
    fun getRecentSongs(page:Int,pageSize:Int,sorters: String?,query: String?): Observable<ItemsListResponse<SongResponse>> {
        val call = api.getRecentSongs(page,pageSize,sorters,query)
        val base = GetRecentSongsOnSubscribe<ItemsListResponse<SongResponse>>(call,"getRecentSongs")
        return Observable.create<ItemsListResponse<SongResponse>>(base)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())

    }

    /**
     * userId is the last parameter here but goes first in the API call.
     */
    fun getUserBadges(page: Int,pageSize: Int= Constants.PER_PAGE,sorters: String? = null,query: String? = null,userId:Int) : Observable<ItemsListResponse<BadgeResponse>> {
        val call = api.getUserBadges(userId,page, pageSize, sorters,query)
        val base = UserBadgesOnSubscribe<ItemsListResponse<BadgeResponse>>(call, "getUserBadges")
        return Observable.create<ItemsListResponse<BadgeResponse>>(base)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())

    }

    fun getArtists(page: Int,pageSize: Int= Constants.PER_PAGE,sorters: String? = null,query: String? = null) : Observable<ItemsListResponse<ArtistResponse>> {
        val call = api.getArtists(page, pageSize, sorters, query)
        val base = ArtistsOnSubscribe<ItemsListResponse<ArtistResponse>>(call,"getArtists")
        return Observable.create<ItemsListResponse<ArtistResponse>>(base)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    fun getArtist(artistId: Int) : Observable<ArtistResponse> {
        val call = api.getArtist(artistId)
        val base = ArtistOnSubscribe<ArtistResponse>(call,"getArtist")
        return Observable.create<ArtistResponse>(base)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    fun getRelatedArtists(artistId: Int,page: Int,pageSize: Int= Constants.PER_PAGE,sorters: String? = null,query: String? = null) : Observable<ItemsListResponse<ArtistResponse>> {
        val call = api.getRelatedArtists(artistId, page, pageSize, sorters, query)
        val base = RelatedArtistsOnSubscribe<ItemsListResponse<ArtistResponse>>(call,"getRelatedArtists")
        return Observable.create<ItemsListResponse<ArtistResponse>>(base)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Picks the endpoint from two checks. When isCurrentUser is true and userId equals the stored
     * user's id, it uses the caller's own favorites list; any other combination asks for userId's
     * list. Example: with stored id 42, userId 42 gives getFavoriteArtists and userId 7 gives
     * getUserFavoriteArtists(7, ...).
     */
    fun getFavoriteArtists(page: Int,pageSize: Int= Constants.PER_PAGE,sorters: String? = null,query: String? = null,userId: Int, isCurrentUser: Boolean) : Observable<ItemsListResponse<ArtistResponse>> {

        val call = when {
            isCurrentUser -> when {
                // Pref.user!! throws a NullPointerException when no user is stored, synchronously
                // inside this method.
                userId == Pref.user!!.id -> api.getFavoriteArtists(page, pageSize, sorters, query)
                else -> api.getUserFavoriteArtists(userId, page, pageSize, sorters, query)
            }
            else -> api.getUserFavoriteArtists(userId, page, pageSize, sorters, query)
        }

        val base = FavoriteArtistsOnSubscribe<ItemsListResponse<ArtistResponse>>(call,"getFavoriteArtists")
        return Observable.create<ItemsListResponse<ArtistResponse>>(base)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    fun getArtistSongs(artistId: Int,page: Int,pageSize: Int= Constants.PER_PAGE,sorters: String? = null,query: String? = null) : Observable<ItemsListResponse<SongResponse>> {
        val call = api.getArtistSongs(artistId, page, pageSize, sorters, query)
        val base = ArtistSongsOnSubscribe<ItemsListResponse<SongResponse>>(call,"getArtistSongs")
        return Observable.create<ItemsListResponse<SongResponse>>(base)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    fun getArtistDuetSongs(artistId: Int,page: Int,pageSize: Int= Constants.PER_PAGE,sorters: String? = null,query: String? = null) : Observable<ItemsListResponse<SongResponse>> {
        val call = api.getArtistDuetSongs(artistId, page, pageSize, sorters, query)
        val base = ArtistDuetSongsOnSubscribe<ItemsListResponse<SongResponse>>(call,"getArtistDuetSongs")
        return Observable.create<ItemsListResponse<SongResponse>>(base)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    fun getArtistRecordings(artistId: Int,page: Int,pageSize: Int= Constants.PER_PAGE,sorters: String? = null,query: String? = null) : Observable<ItemsListResponse<RecordingResponse>> {
        val call = api.getArtistRecordings(artistId, page, pageSize, sorters, query)
        val base = ArtistRecordingsOnSubscribe<ItemsListResponse<RecordingResponse>>(call,"getArtistRecordings")
        return Observable.create<ItemsListResponse<RecordingResponse>>(base)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    fun getArtistGenres(artistId: Int) : Observable<ItemsListResponse<GenreResponse>> {
        val call = api.getArtistGenres(artistId)
        val base = ArtistGenresOnSubscribe<ItemsListResponse<GenreResponse>>(call,"getArtistGenres")
        return Observable.create<ItemsListResponse<GenreResponse>>(base)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    fun favoriteArtist(artistId: Int) : Observable<MessageResponse> {
        val call = api.favoriteArtist(artistId)
        val base = FavoriteArtistBaseCall<MessageResponse>(call,"favArtist")
        return Observable.create<MessageResponse>(base)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    fun unfavoriteArtist(artistId: Int) : Observable<MessageResponse> {
        val call = api.unfavoriteArtist(artistId)
        val base = UnfavoriteArtistOnSubscribe<MessageResponse>(call,"unfavArtist")
        return Observable.create<MessageResponse>(base)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    fun getGenres(page: Int, pageSize: Int= Constants.PER_PAGE, sorters: String? = null, query: String? = null): Observable<ItemsListResponse<GenreResponse>> {
        val call = api.getGenres(page, pageSize, sorters, query)
        val base = GetGenresSubscriber<ItemsListResponse<GenreResponse>>(call,"getGenres")
        return Observable.create<ItemsListResponse<GenreResponse>>(base)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    fun getGenreSongs(genreId: Int,page: Int,pageSize: Int= Constants.PER_PAGE,sorters: String? = null,query: String? = null) : Observable<ItemsListResponse<SongResponse>> {
        val call = api.getGenreSongs(genreId,page, pageSize, sorters, query)
        val base = GenreSongsOnSubscribe<ItemsListResponse<SongResponse>>(call,"getGenreSongs")
        return Observable.create<ItemsListResponse<SongResponse>>(base)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    fun getGenreRecordings(genreId: Int,page: Int,pageSize: Int= Constants.PER_PAGE,sorters: String? = null,query: String? = null) : Observable<ItemsListResponse<RecordingResponse>> {
        val call = api.getGenreRecordings(genreId,page, pageSize, sorters, query)
        val base = GenreRecordingsOnSubscribe<ItemsListResponse<RecordingResponse>>(call,"getGenreRecordings")
        return Observable.create<ItemsListResponse<RecordingResponse>>(base)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    fun getUsers(page: Int,pageSize: Int= Constants.PER_PAGE,sorters: String? = null,query: String? = null) : Observable<ItemsListResponse<UserResponse>> {
        val call = api.getUsers(page, pageSize, sorters, query)
        val base = UsersOnSubscribe<ItemsListResponse<UserResponse>>(call,"getMembers")
        return Observable.create<ItemsListResponse<UserResponse>>(base)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Same endpoint choice as getFavoriteArtists, applied to favorite members.
     */
    fun getFavoriteUsers(page: Int,pageSize: Int= Constants.PER_PAGE,sorters: String? = null,query: String? = null,userId: Int, isCurrentUser: Boolean) : Observable<ItemsListResponse<UserResponse>> {

        val call = when {
            isCurrentUser -> when {
                userId == Pref.user!!.id -> api.getFavoriteUsers(page, pageSize, sorters, query)
                else -> api.getUserFavoriteUsers(userId, page, pageSize, sorters, query)
            }
            else -> api.getUserFavoriteUsers(userId, page, pageSize, sorters, query)
        }
        val base = FavoriteUsersOnSubscribe<ItemsListResponse<UserResponse>>(call,"getFavoriteUsers")
        return Observable.create<ItemsListResponse<UserResponse>>(base)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * User
     */

    fun getUser(userId: Int): Observable<UserResponse> =
        api.getUser(userId)
            .baseCall("getMember")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())

    /**
     * Like getUser above, this goes through the Call.baseCall extension, so failures arrive as
     * CustomHttpError with an ErrorReason. The subscribeOn and observeOn here repeat what baseCall
     * already applies.
     */
    fun getUserProfile(userId: Int): Observable<UserResponse> =
        api.getUserProfile(userId)
            .baseCall("getMemberProfile")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())

    /**
     * The return type is inferred from api.favoriteUser through baseCall.
     */
    fun favoriteUser(userId: Int) =
        api.favoriteUser(userId)
            .baseCall("favoriteUser")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())

    fun unfavoriteUser(userId: Int) =
        api.unfavoriteUser(userId)
            .baseCall("unfavoriteUser")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())

    fun notifyWhenUserSing(userId: Int) =
        api.notifyWhenUserSing(userId)
            .baseCall("notifyWhenUserSing")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())

    fun removeNotifyWhenUserSing(userId: Int) =
        api.removeNotifyWhenUserSing(userId)
            .baseCall("removeNotifyWhenUserSing")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())

    /**
     * userId is forwarded first, ahead of the paging arguments.
     */
    fun getFans(
        page: Int,
        pageSize: Int = Constants.PER_PAGE,
        sorters: String? = null,
        query: String? = null,
        userId: Int
    ): Observable<ItemsListResponse<UserResponse>> =
        api.getUserFans(userId, page, pageSize, sorters, query)
            .baseCall("getFans")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())

    /**
     * Recording
     */

    fun getRecordings(
        page: Int,
        pageSize: Int = Constants.PER_PAGE,
        sorters: String? = null,
        query: String? = null,
        userId: Int
    ): Observable<ItemsListResponse<RecordingResponse>> {
        // userId 0 selects the global recordings list; any other value, for example 15, selects
        // getUserRecordings(15, ...).
        val call = if (userId == 0) api.getRecordings(page, pageSize, sorters, query)
        else api.getUserRecordings(userId, page, pageSize, sorters, query)

        return call
            .baseCall("getRecordings")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    fun getMyRecordings(
        page: Int,
        pageSize: Int = Constants.PER_PAGE,
        sorters: String? = null,
        query: String? = null
    ) =
        api.getMyRecordings(page, pageSize, sorters, query)
            .baseCall("getMyRecordings")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())

    /**
     * Builds every multipart field when called, on the caller's thread, then sends them through
     * the baseCall wrapper.
     */
    fun updateRecording(recordingId: Int, details: RecordingDetails): Observable<RecordingUploadResponse> {
        var imageFile: MultipartBody.Part? = null
        var imageId: RequestBody? = null
        // With no image, both image parts stay null. A backend image sends only its id as imageId,
        // and a local image sends only the file part built from its uri.
        details.image?.also {
            when (it.type) {
                ImageType.BACKEND_IMAGE -> {
                    imageFile = null
                    // imageResponse!! throws when a BACKEND_IMAGE has no imageResponse.
                    imageId = getRequestBodyForString(it.imageResponse!!.id.toString())
                }
                // The uri may be null here; it is handed to getImageFileContent as it is.
                ImageType.LOCAL_IMAGE -> imageFile = getMultipartForImageFile("file", getImageFileContent(it.imageResponse?.uri))
                else -> Unit
            }
        }

        // Each circle becomes its own "inner_circles[]" part, so ids 3 and 8 yield two parts with
        // values "3" and "8". A null list stays null rather than becoming empty.
        val innerCircles = details.innerCircles?.map { getMultipartForString("inner_circles[]", it.id.toString()) }
        val contests = details.contests?.map { getMultipartForString("contests[]", it.contest_id.toString()) }
        // The literal "PUT" is sent as a form value ahead of the fields. The booleans travel as
        // "true" or "false" text, and the tags are joined with ", ", so ["pop", "live"] becomes
        // "pop, live".
        val call = api.updateRecording(
                recordingId,
                getRequestBodyForString("PUT"),
                getRequestBodyForString(details.privacyType.isPrivate.toString()),
                getRequestBodyForString(details.privacyType.isMembersOnly.toString()),
                getRequestBodyForString(details.description.toString()),
                getRequestBodyForString(details.viewOnProfile.toString()),
                getRequestBodyForString(details.allowDuet.toString()),
                getRequestBodyForString(details.allowComments.toString()),
                getRequestBodyForString(details.allowLoves.toString()),
                getRequestBodyForString(details.socialNetworks.toString()),
                getRequestBodyForString(details.trackViews.toString()),
                getRequestBodyForString(details.containsOffensiveContent.toString()),
                getRequestBodyForString(details.tags.joinToString(", ")),
                innerCircles,
                contests,
                getRequestBodyForStringList(details.mentions?.map { it.toString() }),
                imageFile,
                imageId
        )

        return call
                .baseCall("updateRecording")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    fun syncRecordingWithLegacy(recordingId: Int) =
            api.syncRecordingWithLegacy(recordingId)
                    .baseCall("syncRecordingWithLegacy")
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())

    /**
     * isUserRecording chooses between getUserRecording and getRecording for the same id; the
     * default, false, uses getRecording.
     */
    fun getRecording(recordingId: Int, isUserRecording: Boolean = false) = (if (isUserRecording) {
        api.getUserRecording(recordingId)
    } else {
        api.getRecording(recordingId)
    }).baseCall("getRecording")
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())

    fun notifyWhenRecordingReady(recordingId: Int) =
        api.notifyWhenRecordingReady(recordingId)
            .baseCall("notifyWhenRecordingReady")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())

    /**
     * Comment
     */

    fun getComments(
        page: Int,
        pageSize: Int = Constants.PER_PAGE,
        sorters: String? = null,
        query: String? = null,
        recordId: Int
    ) =
        api.getComments(recordId, page, pageSize, sorters, query)
            .baseCall("getComments")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())

    fun comment(recordId: Int, body: String) =
        api.comment(recordId, body).baseCall("comment")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())

    fun updateComment(recordId: Int, body: String) =
        api.updateComment(recordId, body).baseCall("updateComment")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())

    // Calls that fetch and change recordings, songs, playlists and user data, each wrapped as an
    // observable that runs on the io scheduler and delivers on the main thread.
    fun getRecentUsersRecordings(page: Int, pageSize: Int, sorters: String?, query: String?): Observable<ItemsListResponse<RecordingResponse>> =
            Observable.create(GetRecentUsersRecordingsOnSubscribe<ItemsListResponse<RecordingResponse>>(api.getRecentUsersRecordings(page, pageSize, sorters, query), "getRecentUsersRecordings"))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())

    /**
     * userId defaults to 0, which requests the global jams list; the Call is chosen when this
     * method runs, not on subscription.
     */
    fun getJams(page: Int, pageSize: Int = Constants.PER_PAGE, sorters: String? = null, query: String? = null, userId: Int = 0) =
            Observable.create(GetJamsSubscriber<ItemsListResponse<RecordingResponse>>(if (userId == 0) api.getJams(page, pageSize, sorters, query)
            else api.getUserJams(userId, page, pageSize, sorters, query), "getJams"))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())

    fun getSongRecordings(songId: Int, page: Int, pageSize: Int = Constants.PER_PAGE, sorters: String? = null, query: String? = null) =
            Observable.create(SongRecordingsOnSubscribe<ItemsListResponse<RecordingResponse>>(api.getSongRecordings(songId, page, pageSize, sorters, query), "getSongRecordings"))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())

    fun getFavoriteRecordings(page: Int, pageSize: Int = Constants.PER_PAGE, sorters: String? = null, query: String? = null, userId: Int, isCurrentUser: Boolean) =
            Observable.create(FavoriteRecordingsOnSubscribe<ItemsListResponse<RecordingResponse>>(if (isCurrentUser) {
                // Pref.user!! throws when no user is stored, so passing isCurrentUser = true needs
                // a signed-in user. The check runs when this method is called, not on subscribe,
                // because the argument to FavoriteRecordingsOnSubscribe is built eagerly.
                if (userId == Pref.user!!.id) {
                    api.getFavoriteRecordings(page, pageSize, sorters, query)
                } else {
                    api.getUserFavoriteRecordings(userId, page, pageSize, sorters, query)
                }
            } else {
                api.getUserFavoriteRecordings(userId, page, pageSize, sorters, query)
            }, "getFavoriteRecordings"))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())

    fun favoriteRecording(recordingId: Int) =
            Observable.create(FavoriteRecordingBaseCall<MessageResponse>(api.favoriteRecording(recordingId), "favRecording"))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())

    fun unfavoriteRecording(recordingId: Int) =
            Observable.create(UnfavoriteRecordingOnSubscribe<MessageResponse>(api.unfavoriteRecording(recordingId), "unfavRecording"))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())

    fun loveRecording(recordingId: Int) =
            Observable.create(LoveRecordingOnSubscribe<MessageResponse>(api.loveRecording(recordingId), "loveRecording"))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())

    fun unLoveRecording(recordingId: Int) =
            Observable.create(UnLoveRecordingOnSubscribe<MessageResponse>(api.unLoveRecording(recordingId), "unLoveRecording"))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())

    fun reactRecording(recordingId: Int, reactionId: Int) =
            Observable.create(ReactRecordingOnSubscribe(api.reactRecording(recordingId, reactionId), "reactRecording"))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())

    /**
     * Same endpoint choice and the same need for a stored user as getFavoriteRecordings.
     */
    fun getFavoriteSongs(page: Int, pageSize: Int = Constants.PER_PAGE, sorters: String? = null, query: String? = null, userId: Int, isCurrentUser: Boolean) =
            Observable.create(FavoriteSongsOnSubscribe<ItemsListResponse<SongResponse>>(if (isCurrentUser) {
                if (userId == Pref.user!!.id) {
                    api.getFavoriteSongs(page, pageSize, sorters, query)
                } else {
                    api.getUserFavoriteSongs(userId, page, pageSize, sorters, query)
                }
            } else {
                api.getUserFavoriteSongs(userId, page, pageSize, sorters, query)
            }, "getFavoriteSongs"))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())

    fun favoriteSong(songId: Int) =
            Observable.create(FavoriteSongBaseCall<MessageResponse>(api.favoriteSong(songId), "favSong"))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())

    fun unfavoriteSong(songId: Int) =
            Observable.create(UnfavoriteSongOnSubscribe<MessageResponse>(api.unfavoriteSong(songId), "unfavSong"))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())

    fun removeRecording(recordingId: Int) =
            Observable.create(RemoveRecordingOnSubscribe<MessageResponse>(api.removeRecording(recordingId), "removeRecording"))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())

    fun getRecentlyPlayed(page: Int, pageSize: Int = Constants.PER_PAGE, sorters: String? = null, query: String? = null): Observable<ItemsListResponse<PlaylistItemResponse>> =
            Observable.create(GetRecentlyPlayedOnSubscribe<ItemsListResponse<PlaylistItemResponse>>(api.getRecentlyPlayed(page, pageSize, sorters, query), "getRecentlyPlayed"))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())

    fun getSettings(): Observable<SettingsResponse> =
            Observable.create(SettingsOnSubscribe<SettingsResponse>(api.getUserSettings(), "getSettings"))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())

    fun getUserInfo(): Observable<UserResponse> =
            Observable.create(UserInfoOnSubscribe<UserResponse>(api.getUserInfo(), "getUserInfo"))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())

    /**
     * Every part, including the photo and cover prepared by PrepareImageData, is built when this
     * method is called, on the caller's thread, before any subscription.
     */
    fun updateUserInfo(info: UpdateUserModel): Observable<MessageResponse> {
        val context = App.context
        // info.dob?.toString() keeps a missing date as null, unlike a plain toString(), which
        // would produce "null"; the null strings go to getRequestBodyForNullableString.
        return Observable.create(UpdateUserInfoOnSubscribe(api.updateUserInfo(getRequestBodyForNullableString(info.name),
                getRequestBodyForNullableString(info.dob?.toString()), getRequestBodyForNullableString(info.gender),
                getRequestBodyForNullableString(info.country), getRequestBodyForNullableString(info.bio),
                getRequestBodyForNullableString(info.status), PrepareImageData(context)("photo", info.photo),
                PrepareImageData(context)("cover", info.cover)), "updateUserInfo"))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    fun saveUserInfo(bodyJson: JSONObject): Observable<MessageResponse> {
        // The whole JSONObject is sent as one UTF-8 JSON request body rather than as form fields.
        val body = bodyJson.toString().toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())
        return Observable.create(SaveUserInfoCall<MessageResponse>(api.saveUserInfo(requestBody = body), "saveUserInfo"))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Unlike most calls here, all the work, including decoding and rotating the image, happens
     * inside the OnSubscribe, so it runs on the io scheduler at subscription.
     */
    fun saveProfilePicture(fileUri: Uri): Observable<MessageResponse?> {
        return Observable.create<MessageResponse?> { subscriber ->
            val bitmapData = try {
                ImageHelper.getCorrectRotatedBitmap(App.context, fileUri)
            } catch (e: Exception) {
                e.printStackTrace()
                // A failed bitmap read is reported through onError, and the elvis return then ends
                // the block before any request is built.
                subscriber.onError(e)
                null
            } ?: return@create

            val mimeType = ImageHelper.getMimeType(fileUri, App.context)
            // A null mime type gives a body without a content type.
            val attachmentBody = bitmapData.toRequestBody(mimeType?.toMediaTypeOrNull())

            // The form part is named "photo", and the uri path is used as the file name.
            val filePart = MultipartBody.Part.createFormData("photo", fileUri.path,
                    attachmentBody)

            val call = api.saveProfilePicture(filePart)

            try {
                val response = call.execute()
                if (response.isSuccessful) {
                    log("saveProfilePicture" + "-end: success")
                    subscriber.onNext(response.body())
                } else {
                    // A 422 is passed on as a value: the error body parsed as MessageResponse, or
                    // null if it does not parse, followed by onCompleted.
                    if (response.code() == 422) {
                        log("saveProfilePicture" + "-end: success 422")
                        val responseDto = response.errorBody()?.let { errorBody ->
                            try {
                                gson.fromJson(errorBody.charStream(), MessageResponse::class.java)
                            } catch (e: java.lang.Exception) {
                                null
                            }
                        }
                        subscriber.onNext(responseDto)
                    } else {
                        // Read once into text because the body can be consumed only once; that
                        // text is parsed twice below.
                        val jsonString = try {
                            response.errorBody()?.charStream()?.readText()
                        } catch (e: Exception) {
                            e.printStackTrace()
                            null
                        }
                        val errorDto = if (jsonString != null) {
                            try {
                                gson.fromJson(jsonString, MessageResponse::class.java)
                            } catch (e: java.lang.Exception) {
                                null
                            }
                        } else {
                            null
                        }
                        // Message precedence: the parsed errorMessage if non-empty, else the
                        // reason phrase, else "Unknown error". For example, a 500 with an empty
                        // body over HTTP/2, whose reason phrase is empty, ends as "Unknown error".
                        var errorMessage = response.message()
                        if (errorDto != null && !TextUtils.isEmpty(errorDto.errorMessage)) {
                            errorMessage = errorDto.errorMessage
                        } else if (TextUtils.isEmpty(errorMessage)) {
                            errorMessage = "Unknown error"
                        }
                        // Same parse as errorDto, attached to the CustomHttpError as its body.
                        val responseDto = if (jsonString != null) {
                            try {
                                gson.fromJson(jsonString, MessageResponse::class.java)
                            } catch (e: java.lang.Exception) {
                                null
                            }
                        } else {
                            null
                        }

                        log("saveProfilePicture-end: $errorMessage")
                        subscriber.onError(CustomHttpError(errorMessage, response.code(), null, responseDto))
                        // Returning skips onCompleted after onError.
                        return@create
                    }
                }
                // Reached only after a 2xx or a 422.
                subscriber.onCompleted()
            } catch (e: UnknownHostException) {
                logd("getErrorMessage", "exception " + e.localizedMessage)
                // Same exception mapping as the respond helpers.
                throw Exception(App.context.getString(R.string.network_connection_error))
            } catch (e: SSLPeerUnverifiedException) {
                logd("getErrorMessage", "exception " + e.localizedMessage)
                launchMaintenanceScreen()
                throw Exception()
            }
        }.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    fun updateProfilePassword(currentPassword: String, password: String, passwordConfirmation: String): Observable<MessageResponse> {
        return Observable.create<MessageResponse>(UpdateProfilePasswordOnSubscribe(
                api.updateProfilePassword(currentPassword, password, passwordConfirmation), "updateProfilePassword"
        )).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    fun updateProfileEmail(email: String): Observable<MessageResponse> {
        return Observable.create<MessageResponse>(UpdateProfileEmailOnSubscribe(
                api.updateProfileEmail(email), "updateProfileEmail"
        )).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Sends the settings as one JSON body, in contrast to the field-by-field overload below.
     */
    fun saveSettings(bodyJson: JSONObject): Observable<MessageResponse>? {
        return Observable.create<MessageResponse>(SaveSettingsCall(
                api.saveUserSettings(requestBody = bodyJson.toString().toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())), "saveSettings"
        )).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * A null settings object sends null for all seven fields.
     */
    fun saveSettings(settings: UserSettingsResponse?): Observable<MessageResponse> {
        return Observable.create<MessageResponse>(SaveSettingsOnSubscribe(
                api.saveUserSettings(
                        settings?.notifications,
                        settings?.public_favorites,
                        settings?.profile_visibility,
                        settings?.achievements,
                        settings?.featured_on,
                        settings?.appear_offline,
                        settings?.filter_offensive
                ), "saveUserSettings"
        )).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    fun getUserNotifications(page: Int, pageSize: Int = Constants.PER_PAGE, sorters: String? = null, query: String? = null): Observable<ItemsListResponse<NotificationResponse>> {
        return Observable.create<ItemsListResponse<NotificationResponse>>(UserNotificationsOnSubscribe(
                api.getUserNotifications(page, pageSize, sorters, query), "getUserNotifications"
        )).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    fun readAllNotifications(): Observable<MessageResponse> {
        return Observable.create<MessageResponse>(ReadAllNotificationsOnSubscribe(
                api.readAllNotifications(), "readAllNotifications"
        )).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    fun readUserNotifications(notifId: String): Observable<MessageResponse>? {
        return Observable.create<MessageResponse>(ReadUserNotificationsOnSubscribe(
                api.readUserNotification(notifId), "readUserNotifications"
        )).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    fun removeUserNotifications(notifId: String): Observable<MessageResponse>? {
        return Observable.create<MessageResponse>(RemoveUserNotificationsOnSubscribe(
                api.removeUserNotification(notifId), "readUserNotifications"
        )).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Blocking call on the caller's thread. On success it returns a JSON string holding only the
     * "auth" value; for example, auth "k:sig" gives {"auth":"k:sig"}. On an HTTP error or any
     * exception, it logs and returns an empty string.
     */
    fun pusherAuth(socket_id: String, channel_name: String): String {
        var message: String? = null

        try {
            val result = api.pusherAuth(socket_id, channel_name).execute()
            if (result.isSuccessful) {
                // A success without a body makes !! throw a NullPointerException, which the catch
                // below turns into the empty-string result.
                val response: PusherAuthResponse = result.body()!!

                log("pusherAuth" + "-end: success, " + response)
                val json = JSONObject()
                json.put("auth", response.auth)

                return json.toString()
            } else {
                message = result.errorBody().toString()
            }
        } catch (e: java.lang.Exception) {
            message = e.message
        }

        log("pusherAuth" + "-end: failed, message: " + message)
        return ""
    }

    fun playRecording(recordingId: Int): Observable<RecordingResponse> {
        val call = api.playRecording(recordingId)
        return Observable
                .create(PlayRecordingOnSubscribe(call, "playRecording"))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    fun playDuet(duetId: Int): Observable<RecordingResponse> {
        val call = api.playDuet(duetId)
        return Observable
                .create(PlayDuetOnSubscribe(call, "playDuet"))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    fun recordInit(branch: String, branchId: Int): Observable<SongResponse> {
        val call = api.recordInit(branch, branchId)
        return Observable
                .create(RecordInitObservable<SongResponse>(call, "recordInit"))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    fun recordStart(branch: String, branchId: Int): Observable<String> {
        val call = api.recordStart(branch, branchId)
        return Observable
                .create(RecordStartObservable<String>(call, "recordStart"))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    fun recordStop(branch: String, branchId: Int, uuid: String): Observable<MessageResponse> {
        val call = api.recordStop(branch, branchId, uuid)
        return Observable
                .create(RecordStopObservable<MessageResponse>(call, "recordStop"))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Builds every form part eagerly when called, then sends them via baseCall through the
     * uploader interface, whose client carries the interceptors.
     */
    fun upload(
        videoFilePath: String,
        uuid: String,
        meta: RecordingMeta,
        voice: String?,
        mmsbEnabled: Boolean?,
        details: RecordingDetails
    ): Observable<BaseMessageResponse<RecordingResponse>> {
        // The video file becomes the "recording" part; uuid is passed along with the path to
        // getMultipartForFile.
        val body = getMultipartForFile("recording", uuid, videoFilePath)
        val uuidMP = getMultipartForString("uuid", uuid)
        val isPrivateMP = getMultipartForString(
            "private",
            details.privacyType.isPrivate.toString()
        )
        val membersOnlyMP = getMultipartForString(
            "members_only",
            details.privacyType.isMembersOnly.toString()
        )
        // meta is serialised with the shared gson, so any dates in it use
        // Constants.DATE_TIME_FORMAT.
        val metaMP = getMultipartForString("meta", gson.toJson(meta))
        // Device identity in the form "manufacturer/model", taken from android.os.Build.
        val deviceMeta = getMultipartForString("device", "${Build.MANUFACTURER}/${Build.MODEL}")
        // With no voice, the "part" field is left out entirely.
        val partMP = if (voice != null) getMultipartForString("part", voice) else null
        val descriptionMP = getMultipartForString("info", details.description)
        val viewOnProfileMP = getMultipartForString("view_on_profile", details.viewOnProfile.toString())
        val allowDuetsMP = getMultipartForString("allow_duets", details.allowDuet.toString())
        val allowCommentsMP = getMultipartForString("allow_comments", details.allowComments.toString())
        val allowLovesMP = getMultipartForString("allow_loves", details.allowLoves.toString())
        val socialNetworksMP = getMultipartForString("allow_share", details.socialNetworks.toString())
        val trackViewsMP = getMultipartForString("track_views", details.trackViews.toString())
        val containsOffensiveMP = getMultipartForString(
            "offensive",
            details.containsOffensiveContent.toString()
        )
        // mmsbEnabled.toString() on null yields "null", so an unknown setting is sent as that
        // text.
        val mmsbMP = getMultipartForString("mmsb", mmsbEnabled.toString())
        val tags = getMultipartForString("tags", details.tags.joinToString(", "))
        val innerCirclesMP = details.innerCircles?.map { getMultipartForString("inner_circles[]", it.id.toString()) }
        val contestsMP = details.contests?.map { getMultipartForString("contests[]", it.contest_id.toString()) }
        // The cited[] parts come from the mention values converted to strings.
        val citedMP = getMultipartForStringList("cited[]", details.mentions?.map { it.toString() })
        val photoUrlMP: MultipartBody.Part?
        val photoIdMP: MultipartBody.Part?
        val uriString = if (details.image == null || details.image?.imageResponse == null) null else details.image?.imageResponse?.uri
        val photo = getImageFileContent(uriString)
        // A backend image is referenced by its media id, a local image is uploaded as a file
        when (details.image?.type) {
            ImageType.BACKEND_IMAGE -> {
                photoUrlMP = null
                photoIdMP = getMultipartForString("media_id", details.image!!.imageResponse!!.id.toString())
            }
            ImageType.LOCAL_IMAGE -> {
                photoUrlMP = getMultipartForImageFile("file", uuid, photo)
                photoIdMP = null
            }
            null -> {
                photoUrlMP = null
                photoIdMP = null
            }
            else -> {
                photoUrlMP = null
                photoIdMP = null
            }
        }

        return baseCall(uploader.upload(
            uuidMP,
            body,
            isPrivateMP,
            membersOnlyMP,
            descriptionMP,
            metaMP,
            deviceMeta,
            partMP,
            viewOnProfileMP,
            allowDuetsMP,
            allowCommentsMP,
            allowLovesMP,
            socialNetworksMP,
            trackViewsMP,
            containsOffensiveMP,
            mmsbMP,
            tags,
            innerCirclesMP,
            contestsMP,
            citedMP,
            photoUrlMP,
            photoIdMP
        ), "upload")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * The platform value is always "Android"; deviceId may be null.
     */
    fun getDefaultLatency(manufacturer: String, deviceId: String?, version: String): Observable<List<LatencyResponse>> {
        return baseCall(api.getLatency("Android", manufacturer, deviceId, version), "latency")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    @Throws(JSONException::class)
    fun sendStacktrace(json: String): Observable<MessageResponse> {
        val map = HashMap<String, String>()
        // JSONArray(json) throws JSONException right here, before any observable exists, when json
        // is not a JSON array. A valid array is re-serialised compactly under the key "data".
        map["data"] = JSONArray(json).toString()
        // Pref.token is read now and passed as its own argument alongside the map.
        return baseCall(api.sendStacktrace(map, Pref.token), "stacktrace")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Wraps logout so that the stored auth token is cleared whether the server call succeeds or
     * fails. The subscriber receives a single null in place of Unit on success, or the original
     * error.
     */
    fun performLogout(): Observable<Unit> {
        val logoutAction = {
            Pref.token = ""
        }
        return Observable.create<Unit> { subscriber ->
            logout(Pref.fcmToken)
                .flatMap { Observable.just(it) }
                .subscribe({
                    // These callbacks run on the main thread because logout already observes
                    // there.
                    logoutAction.invoke()
                    subscriber.onNext(null)
                }) { error ->
                    logoutAction.invoke()
                    subscriber.onError(error)
                }
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Clears the stored auth token locally, without calling the server, and emits one null.
     */
    fun performSoftLogout(): Observable<Unit> {
        val logoutAction = {
            Pref.token = ""
        }
        return Observable.create<Unit> {
            logoutAction.invoke()
            it.onNext(null)
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }

    /* Duets - Jams */
    fun getDuets(
        page: Int,
        pageSize: Int = Constants.PER_PAGE,
        sorters: String? = null,
        query: String? = null,
        userId: Int = 0
    ): Observable<ItemsListResponse<RecordingResponse>> {
        // userId 0, the default, lists all duets; any other value lists that user's duets.
        return baseCall(if (userId == 0)
            api.getDuets(page, pageSize, sorters, query)
        else
            api.getUserDuets(userId, page, pageSize, sorters, query),
            "getDuets"
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    fun getUserDuetsAndJams(
        page: Int,
        pageSize: Int = Constants.PER_PAGE,
        sorters: String? = null,
        query: String? = null,
        userId: Int
    ): Observable<ItemsListResponse<RecordingResponse>> {
        // userId is forwarded first, ahead of the paging arguments.
        return baseCall(api.getUserDuetsAndJams(userId, page, pageSize, sorters, query),
            "getUserDuetsAndJams")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    fun getDuet(duetId: Int): Observable<RecordingResponse> {
        return baseCall(api.getDuet(duetId), "getDuet")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    fun getCompletedDuets(
        page: Int,
        pageSize: Int = Constants.PER_PAGE,
        sorters: String? = null,
        query: String? = null
    ): Observable<ItemsListResponse<RecordingResponse>> {
        return baseCall(
            api.getCompletedDuets(page, pageSize, sorters, query),
            "getCompletedDuets"
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    /* Announcements */
    fun getAnnouncements(
        page: Int,
        pageSize: Int = Constants.PER_PAGE
    ): Observable<ItemsListResponse<AnnouncementResponse>> {
        return baseCall(api.getAnnouncements(page, pageSize), "getAnnouncements")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    /* Files */
    fun downloadFile(fileUrl: String): Observable<ResponseBody> {
        // The Call is created inside the OnSubscribe, so each subscription builds and executes a
        // fresh one, unlike the methods that create their Call up front.
        return Observable.create<ResponseBody> { subscriber ->
            val call = fileApi.downloadFile(fileUrl)
            // Goes through fileApi, so the download has no interceptors; a non-2xx status becomes
            // a plain Throwable with the reason phrase, and the error body is not parsed.
            try {
                val response = call.execute()

                if (response.isSuccessful) {
                    log("downloadFile-end: success")
                    // The body is emitted unread; the subscriber is left to read and close it.
                    subscriber.onNext(response.body())
                } else {
                    val message = response.message()
                    log("downloadFile-end: $message")
                    subscriber.onError(Throwable(message))
                    return@create
                }

                subscriber.onCompleted()
            } catch (exception: UnknownHostException) {
                logd("getErrorMessage", "exception ${exception.localizedMessage}")
                throw Exception(App.context.getString(R.string.network_connection_error))
            } catch (exception: SSLPeerUnverifiedException) {
                logd("getErrorMessage", "exception ${exception.localizedMessage}")
                launchMaintenanceScreen()
                throw Exception()
            }
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    fun loadCountriesJson(): Observable<List<CountryResponse>> {
        // Reads the bundled countries.json asset on the io scheduler.
        return Observable.create<List<CountryResponse>> { subscriber ->
            val json = App.context.getStringFromAssets("countries.json")
            // Unparseable asset content yields an empty list
            val countries = try {
                // A new plain Gson is used, so the shared date format does not apply; the
                // TypeToken keeps the List element type.
                Gson().fromJson<List<CountryResponse>>(json, object : TypeToken<List<CountryResponse>>() {}.type)
            } catch (ex: Exception) {
                null
            }
            subscriber.onNext(countries.orEmpty())
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }

    fun getMediaArtworks(page: Int, pageSize: Int = Constants.PER_PAGE,
                         sorters: String? = null,
                         query: String? = null): Observable<ItemsListResponse<ImageResponse>> {
        // No scheduling is added here because baseCall already subscribes on io and observes on
        // the main thread; the same holds for the baseCall methods below.
        return baseCall(api.getMediaArtworks(page, pageSize, sorters, query), "getMediaArtworks")
    }

    fun getTagsForRecording(query: String): Observable<List<String>> {
        return baseCall(api.getTagsForRecording(query), "getTagsForRecording")
    }

    fun getRecordingsByTag(page: Int, pageSize: Int = Constants.PER_PAGE,
                         sorters: String? = null,
                         query: String? = null, tagText: String, userId: Int = 0): Observable<ItemsListResponse<RecordingResponse>> {
        // userId 0 searches all recordings with the tag; any other id limits the search to that
        // user, with userId passed before the tag.
        return baseCall(if (userId == 0) {
                    api.getRecordingsByTag(tagText, page, pageSize, sorters, query)
                } else {
                    api.getRecordingsByTagForUser(userId, tagText, page, pageSize, sorters, query)
                }, "getRecordingsByTag")
    }

    fun getMyRecordingsByTag(page: Int, pageSize: Int = Constants.PER_PAGE,
                                            sorters: String? = null,
                                            query: String? = null, tagText: String): Observable<ItemsListResponse<RecordingResponse>> {
        return baseCall(api.getMyRecordingsByTag(tagText, page, pageSize, sorters, query), "getMyRecordingsByTag")
    }

    fun getMbThreadsByTag(page: Int, pageSize: Int = Constants.PER_PAGE,
                                            sorters: String? = null,
                                            query: String? = null, tagText: String): Observable<ItemsListResponse<MbThreadResponse>> {
        return baseCall(api.getMbThreadsByTag(tagText, page, pageSize, sorters, query), "getMbThreadsByTag")
    }

    fun getTrendingRecordings(page: Int, pageSize: Int = Constants.PER_PAGE,
                                     query: String? = null): Observable<ItemsListResponse<RecordingResponse>> {
        // Takes no sorters, unlike the neighbouring list calls.
        return baseCall(api.getTrendingRecordings(page, pageSize, query), "getTrendingRecordings")
    }

    fun getFeaturedRecordings(page: Int, pageSize: Int = Constants.PER_PAGE,
                                     sorters: String? = null,
                                     query: String? = null): Observable<ItemsListResponse<RecordingResponse>> {
        return baseCall(api.getFeaturedRecordings(page, pageSize, sorters, query), "getFeaturedRecordings")
    }

    fun getByFavoriteMembersRecordings(page: Int, pageSize: Int = Constants.PER_PAGE,
                                    sorters: String? = null,
                                    query: String? = null): Observable<ItemsListResponse<RecordingResponse>> {
        return baseCall(api.getByFavoriteMembersRecordings(page, pageSize, sorters, query), "getByFavoriteMembersRecordings")
    }

    fun getByInnerCirclesRecordings(page: Int, pageSize: Int = Constants.PER_PAGE,
                                              sorters: String? = null,
                                              query: String? = null): Observable<ItemsListResponse<RecordingResponse>> {
        return baseCall(api.getByInnerCirclesRecordings(page, pageSize, sorters, query), "getByInnerCirclesRecordings")
    }

    fun getSnappenins(page: Int, pageSize: Int = Constants.PER_PAGE): Observable<ItemsListResponse<RecordingResponse>> {
        return baseCall(api.getSnappenins(page, pageSize), "getSnappenins")
    }

    fun getUserFeaturedRecordings(userId: Int, page: Int, pageSize: Int = Constants.PER_PAGE,
                                                sorters: String? = null,
                                                query: String? = null): Observable<ItemsListResponse<RecordingResponse>> {
        return baseCall(api.getUserFeaturedRecordings(userId, page, pageSize, sorters, query), "getUserFeaturedRecordings")
    }

    fun getItemReportReasons(branch: String): Observable<List<ReportReasonResponse>> {
        return baseCall(api.getItemReportReasons(branch), "getItemReportReasons")
    }

    fun reportItem(branch: String, itemId: Int, reason: String, message: String): Observable<MessageResponse> {
        return baseCall(api.reportItem(branch, itemId, reason, message), "reportItem")
    }

    fun getSupportContact(): Observable<UserResponse?> {
        // Looks up the support account by screen name: page 1, up to 15 results, with the JSON
        // query {"screen_name":"<value>"} built from Constants.SUPPORT_CONTACT. The map then emits
        // the first user in data, or null when data is null or empty.
        return baseCall(api.getUsers(1, 15, null, "{\"screen_name\":\"" + Constants.SUPPORT_CONTACT + "\"}"), "getSupportContact")
                .map { itemsListResponse: ItemsListResponse<UserResponse> -> itemsListResponse.data?.firstOrNull() }
    }

    // Wraps a Retrofit call in an observable subscribed on io and observed on the main thread
    internal inline fun <reified T> baseCall(call: Call<T>, name: String): Observable<T> {
        // reasonCallError already applies these two operators, so the repeated pair does not
        // change which thread executes the request, and results still arrive on the main thread.
        return reasonCallError(call, name)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }
}

// The same wrapping as BackendManager.baseCall, in the receiver form the user and recording calls use.
internal inline fun <reified T> Call<T>.baseCall(name: String): Observable<T> = BackendManager.baseCall(this, name)
