package com.ss.common.backend

import com.ss.common.Constants
import com.ss.common.backend.api.ImageType
import com.ss.common.backend.api.ItemsListResponse
import com.ss.common.backend.api.RecordingResponse
import com.ss.common.backend.api.RecordingUploadResponse
import com.ss.common.backend.api.UserResponse
import com.ss.scenes.recorder.base.RecordingDetails
import okhttp3.MultipartBody
import okhttp3.RequestBody
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * Every call here runs its request on the IO scheduler and delivers results on the Android main
 * thread, so subscribers can update views directly. The string passed to baseCall labels each
 * endpoint.
 */
object BackendManager {

    /**
     * User
     */

    fun getUser(userId: Int): Observable<UserResponse> =
        api.getUser(userId)
            .baseCall("getMember")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())

    fun getUserProfile(userId: Int): Observable<UserResponse> =
        api.getUserProfile(userId)
            .baseCall("getMemberProfile")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())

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
        // A userId of 0 selects the general recordings list. Any other value lists only that
        // user's recordings.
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
     * Sends the image either as an existing backend id or as an uploaded local file, never both,
     * so at most one of imageFile and imageId is non-null.
     */
    fun updateRecording(recordingId: Int, details: RecordingDetails): Observable<RecordingUploadResponse> {
        var imageFile: MultipartBody.Part? = null
        var imageId: RequestBody? = null
        details.image?.also {
            when (it.type) {
                // For BACKEND_IMAGE, imageResponse must be non-null, or the !! throws before any
                // request is built.
                ImageType.BACKEND_IMAGE -> {
                    imageFile = null
                    imageId = getRequestBodyForString(it.imageResponse!!.id.toString())
                }
                // Any other image type, or a null image, leaves both imageFile and imageId null,
                // so neither is sent.
                ImageType.LOCAL_IMAGE -> imageFile = getMultipartForImageFile("file", getImageFileContent(it.imageResponse?.uri))
                else -> Unit
            }
        }

        // A null list stays null rather than becoming empty. Each entry becomes its own part under
        // the same "[]"-suffixed name, so three circles give three parts.
        val innerCircles = details.innerCircles?.map { getMultipartForString("inner_circles[]", it.id.toString()) }
        val contests = details.contests?.map { getMultipartForString("contests[]", it.contest_id.toString()) }
        // Booleans are sent as the text "true" or "false". Tags are joined with ", ", so ["pop",
        // "duet"] becomes "pop, duet", and an empty list becomes an empty string.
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
     * isUserRecording picks the user-recording endpoint. Both branches share the "getRecording"
     * label.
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
}
