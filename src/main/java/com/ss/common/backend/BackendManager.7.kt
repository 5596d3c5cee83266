package com.ss.common.backend

import android.os.Build
import com.google.gson.GsonBuilder
import com.mcxiaoke.koi.log.logd
import com.ss.App
import com.ss.R
import com.ss.common.Constants
import com.ss.common.Pref
import com.ss.common.backend.api.AnnouncementResponse
import com.ss.common.backend.api.BaseMessageResponse
import com.ss.common.backend.api.ImageType
import com.ss.common.backend.api.ItemsListResponse
import com.ss.common.backend.api.LatencyResponse
import com.ss.common.backend.api.MessageResponse
import com.ss.common.backend.api.RecordingMeta
import com.ss.common.backend.api.RecordingResponse
import com.ss.common.extensions.log
import com.ss.scenes.recorder.base.RecordingDetails
import java.net.UnknownHostException
import javax.net.ssl.SSLPeerUnverifiedException
import okhttp3.MultipartBody
import okhttp3.ResponseBody
import org.json.JSONArray
import org.json.JSONException
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

object BackendManager {

    /**
     * Lenient parsing and a fixed date format keep dates in the serialized meta field consistent
     * with Constants.DATE_TIME_FORMAT.
     */
    private val gson = GsonBuilder().setDateFormat(Constants.DATE_TIME_FORMAT).setLenient().create()

    fun upload(
        videoFilePath: String,
        uuid: String,
        meta: RecordingMeta,
        voice: String?,
        mmsbEnabled: Boolean?,
        details: RecordingDetails
    ): Observable<BaseMessageResponse<RecordingResponse>> {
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
        val metaMP = getMultipartForString("meta", gson.toJson(meta))
        // Sent as "MANUFACTURER/MODEL", for example "Google/Pixel 7".
        val deviceMeta = getMultipartForString("device", "${Build.MANUFACTURER}/${Build.MODEL}")
        // With no voice, no "part" field is built and null is passed in its place.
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
        // A null mmsbEnabled is sent as the literal text "null", because Kotlin's toString on a
        // nullable value returns "null".
        val mmsbMP = getMultipartForString("mmsb", mmsbEnabled.toString())
        // Tags ["a", "b"] become "a, b"; an empty list sends an empty string.
        val tags = getMultipartForString("tags", details.tags.joinToString(", "))
        val innerCirclesMP = details.innerCircles?.map { getMultipartForString("inner_circles[]", it.id.toString()) }
        val contestsMP = details.contests?.map { getMultipartForString("contests[]", it.contest_id.toString()) }
        val citedMP = getMultipartForStringList("cited[]", details.mentions?.map { it.toString() })
        val photoUrlMP: MultipartBody.Part?
        val photoIdMP: MultipartBody.Part?
        val uriString = if (details.image == null || details.image?.imageResponse == null) null else details.image?.imageResponse?.uri
        // Read for every image type, but only the LOCAL_IMAGE branch uses it.
        val photo = getImageFileContent(uriString)
        // A backend image is referenced by its media id, a local image is uploaded as a file
        when (details.image?.type) {
            ImageType.BACKEND_IMAGE -> {
                photoUrlMP = null
                // Assumes a backend image always carries an imageResponse; the !! throws
                // NullPointerException if it does not.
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

        // The request runs on the io scheduler and results are delivered on the main thread, so
        // callers can update the UI directly.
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

    fun getDefaultLatency(manufacturer: String, deviceId: String?, version: String): Observable<List<LatencyResponse>> {
        return baseCall(api.getLatency("Android", manufacturer, deviceId, version), "latency")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    @Throws(JSONException::class)
    fun sendStacktrace(json: String): Observable<MessageResponse> {
        val map = HashMap<String, String>()
        // Parsing through JSONArray rejects input that is not a JSON array; the JSONException is
        // thrown synchronously from this call, before any Observable exists, so callers must catch
        // it rather than rely on onError.
        map["data"] = JSONArray(json).toString()
        return baseCall(api.sendStacktrace(map, Pref.token), "stacktrace")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    fun performLogout(): Observable<Unit> {
        val logoutAction = {
            Pref.token = ""
        }
        return Observable.create<Unit> { subscriber ->
            logout(Pref.fcmToken)
                .flatMap { Observable.just(it) }
                .subscribe({
                    // The token is cleared on both success and failure, so the local session ends
                    // even when the server logout call fails.
                    logoutAction.invoke()
                    // Subscribers receive null here, not Unit, so handlers must not dereference
                    // the emitted value.
                    subscriber.onNext(null)
                }) { error ->
                    logoutAction.invoke()
                    subscriber.onError(error)
                }
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Clears only the local token, with no server logout call, so nothing is sent using the FCM
     * token.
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
        // userId 0 is the default and selects the global duet list; any other value lists that
        // user's duets.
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
        return Observable.create<ResponseBody> { subscriber ->
            val call = fileApi.downloadFile(fileUrl)
            try {
                // A blocking call is allowed here because subscribeOn moves it onto the io
                // scheduler.
                val response = call.execute()

                if (response.isSuccessful) {
                    log("downloadFile-end: success")
                    subscriber.onNext(response.body())
                } else {
                    val message = response.message()
                    log("downloadFile-end: $message")
                    subscriber.onError(Throwable(message))
                }

                subscriber.onCompleted()
            } catch (exception: UnknownHostException) {
                logd("getErrorMessage", "exception ${exception.localizedMessage}")
                // RxJava routes exceptions thrown inside create to the subscriber's onError, so
                // the caller sees this localized network message instead of the raw
                // UnknownHostException.
                throw Exception(App.context.getString(R.string.network_connection_error))
            } catch (exception: SSLPeerUnverifiedException) {
                logd("getErrorMessage", "exception ${exception.localizedMessage}")
                // A failed certificate check is treated as server maintenance; the screen is
                // launched before the error, and the error carries no message.
                launchMaintenanceScreen()
                throw Exception()
            }
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }
}
