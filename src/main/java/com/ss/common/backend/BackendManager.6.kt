package com.ss.common.backend

import android.net.Uri
import android.text.TextUtils
import com.google.gson.GsonBuilder
import com.mcxiaoke.koi.log.logd
import com.ss.App
import com.ss.R
import com.ss.common.Constants
import com.ss.common.backend.api.CustomHttpError
import com.ss.common.backend.api.ItemsListResponse
import com.ss.common.backend.api.MessageResponse
import com.ss.common.backend.api.NotificationResponse
import com.ss.common.backend.api.PusherAuthResponse
import com.ss.common.backend.api.RecordingResponse
import com.ss.common.backend.api.SongResponse
import com.ss.common.backend.api.UserSettingsResponse
import com.ss.common.extensions.log
import com.ss.common.utils.ImageHelper
import java.net.UnknownHostException
import javax.net.ssl.SSLPeerUnverifiedException
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

// This file shows part of the class BackendManager: the calls that wrap the backend API
// in observables for profile, settings, notifications, recordings and Pusher auth.
// Used here, declared in other parts:
//   internal val api: API
//   fun launchMaintenanceScreen()
object BackendManager {

    /**
     * The parser is lenient and uses the app-wide date format. It parses error bodies into
     * MessageResponse.
     */
    internal val gson = GsonBuilder().setDateFormat(Constants.DATE_TIME_FORMAT).setLenient().create()

    fun saveProfilePicture(fileUri: Uri): Observable<MessageResponse?> {
        // The upload and the response handling run on the io scheduler. Results are delivered on
        // the Android main thread.
        return Observable.create<MessageResponse?> { subscriber ->
            val bitmapData = try {
                ImageHelper.getCorrectRotatedBitmap(App.context, fileUri)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            } ?: return@create

            val mimeType = ImageHelper.getMimeType(fileUri, App.context)
            // If the MIME type cannot be resolved, the part is sent with no content type.
            val attachmentBody = bitmapData.toRequestBody(mimeType?.toMediaTypeOrNull())

            // The form field is named "photo". The URI path is sent as the file name.
            val filePart = MultipartBody.Part.createFormData("photo", fileUri.path,
                    attachmentBody)

            val call = api.saveProfilePicture(filePart)

            try {
                // This is a blocking execute. It is acceptable only because the observable
                // subscribes on the io scheduler.
                val response = call.execute()
                if (response.isSuccessful) {
                    log("saveProfilePicture" + "-end: success")
                    subscriber.onNext(response.body())
                } else {
                    // A 422 is not reported as an error. The parsed body goes to onNext, and the
                    // stream then completes. The body is null when the error body is missing or is
                    // not valid JSON.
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
                        val jsonString = try {
                            // The error body stream can be read only once. The text is kept as a
                            // string so it can be parsed more than once below.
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
                        // The message is chosen in this order: the server's errorMessage, then the
                        // HTTP reason phrase, then "Unknown error".
                        var errorMessage = response.message()
                        if (errorDto != null && !TextUtils.isEmpty(errorDto.errorMessage)) {
                            errorMessage = errorDto.errorMessage
                        } else if (TextUtils.isEmpty(errorMessage)) {
                            errorMessage = "Unknown error"
                        }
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
                    }
                }
                subscriber.onCompleted()
            } catch (e: UnknownHostException) {
                logd("getErrorMessage", "exception " + e.localizedMessage)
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
        // The API call is created eagerly, when this method is invoked. Only its execution waits
        // for a subscriber.
        return Observable.create<MessageResponse>(BaseCallOnSubscribe(
                api.updateProfilePassword(currentPassword, password, passwordConfirmation), "updateProfilePassword"
        )).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    fun updateProfileEmail(email: String): Observable<MessageResponse> {
        return Observable.create<MessageResponse>(BaseCallOnSubscribe(
                api.updateProfileEmail(email), "updateProfileEmail"
        )).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * The JSON object is sent unchanged as a UTF-8 application/json body.
     */
    fun saveSettings(bodyJson: JSONObject): Observable<MessageResponse>? {
        return Observable.create<MessageResponse>(BaseCallOnSubscribe(
                api.saveUserSettings(body = bodyJson.toString().toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())), "saveSettings"
        )).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * When settings is null, every field is passed to the API as null.
     */
    fun saveSettings(settings: UserSettingsResponse?): Observable<MessageResponse> {
        return Observable.create<MessageResponse>(BaseCallOnSubscribe(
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

    /**
     * The page size defaults to Constants.PER_PAGE. When sorters and query are null, they are
     * passed through as null.
     */
    fun getUserNotifications(page: Int, pageSize: Int = Constants.PER_PAGE, sorters: String? = null, query: String? = null): Observable<ItemsListResponse<NotificationResponse>> {
        return Observable.create<ItemsListResponse<NotificationResponse>>(BaseCallOnSubscribe(
                api.getUserNotifications(page, pageSize, sorters, query), "getUserNotifications"
        )).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    fun readAllNotifications(): Observable<MessageResponse> {
        return Observable.create<MessageResponse>(BaseCallOnSubscribe(
                api.readAllNotifications(), "readAllNotifications"
        )).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    fun readUserNotifications(notifId: String): Observable<MessageResponse>? {
        return Observable.create<MessageResponse>(BaseCallOnSubscribe(
                api.readUserNotification(notifId), "readUserNotifications"
        )).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    fun removeUserNotifications(notifId: String): Observable<MessageResponse>? {
        return Observable.create<MessageResponse>(BaseCallOnSubscribe(
                api.removeUserNotification(notifId), "readUserNotifications"
        )).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * This runs synchronously and blocks the calling thread. It returns a JSON object of the form
     * {"auth": value}. Any failure, including a non-2xx response or an empty body, returns an
     * empty string instead.
     */
    fun pusherAuth(socket_id: String, channel_name: String): String {
        var message: String? = null

        try {
            val result = api.pusherAuth(socket_id, channel_name).execute()
            if (result.isSuccessful) {
                // A null body throws here. The catch below handles it, so the method returns an
                // empty string.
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
        // The call object is built when this method is invoked, not on each subscription.
        val call = api.playRecording(recordingId)
        return Observable
                .create(BaseCallOnSubscribe(call, "playRecording"))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    fun playDuet(duetId: Int): Observable<RecordingResponse> {
        val call = api.playDuet(duetId)
        return Observable
                .create(BaseCallOnSubscribe(call, "playDuet"))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    fun recordInit(branch: String, branchId: Int): Observable<SongResponse> {
        val call = api.recordInit(branch, branchId)
        return Observable
                .create(BaseCallOnSubscribe(call, "recordInit"))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    fun recordStart(branch: String, branchId: Int): Observable<String> {
        val call = api.recordStart(branch, branchId)
        return Observable
                .create(BaseCallOnSubscribe(call, "recordStart"))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    fun recordStop(branch: String, branchId: Int, uuid: String): Observable<MessageResponse> {
        val call = api.recordStop(branch, branchId, uuid)
        return Observable
                .create(BaseCallOnSubscribe(call, "recordStop"))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }
}
