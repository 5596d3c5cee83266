package com.ss.common.backend

import com.ss.App
import com.ss.common.Constants
import com.ss.common.Pref
import com.ss.common.backend.api.ItemsListResponse
import com.ss.common.backend.api.MessageResponse
import com.ss.common.backend.api.PlaylistItemResponse
import com.ss.common.backend.api.RecordingResponse
import com.ss.common.backend.api.SettingsResponse
import com.ss.common.backend.api.UpdateUserModel
import com.ss.common.backend.api.UserResponse
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

// Calls that fetch and change recordings, songs, playlists and user data, each wrapped as an
// observable that runs on the io scheduler and delivers on the main thread.
object BackendManager {

    /**
     * In every method here the api call is built as soon as the method runs. Only the work wrapped
     * by the observable waits for a subscriber, on the io scheduler.
     */
    fun getRecentUsersRecordings(page: Int, pageSize: Int, sorters: String?, query: String?): Observable<ItemsListResponse<RecordingResponse>> =
            Observable.create(BaseCallOnSubscribe(api.getRecentUsersRecordings(page, pageSize, sorters, query), "getRecentUsersRecordings"))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())

    fun getJams(page: Int, pageSize: Int = Constants.PER_PAGE, sorters: String? = null, query: String? = null, userId: Int = 0) =
            Observable.create(BaseCallOnSubscribe(if (userId == 0) api.getJams(page, pageSize, sorters, query)
            else api.getUserJams(userId, page, pageSize, sorters, query), "getJams"))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())

    fun getSongRecordings(songId: Int, page: Int, pageSize: Int = Constants.PER_PAGE, sorters: String? = null, query: String? = null) =
            Observable.create(BaseCallOnSubscribe(api.getSongRecordings(songId, page, pageSize, sorters, query), "getSongRecordings"))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())

    fun getFavoriteRecordings(page: Int, pageSize: Int = Constants.PER_PAGE, sorters: String? = null, query: String? = null, userId: Int, isCurrentUser: Boolean) =
            Observable.create(BaseCallOnSubscribe(if (isCurrentUser) {
                // Pref.user!! throws when no user is stored, so passing isCurrentUser = true needs
                // a signed-in user. The check runs when this method is called, not on subscribe,
                // because the argument to BaseCallOnSubscribe is built eagerly.
                if (userId == Pref.user!!.id) {
                    // The own-favorites endpoint is used only when isCurrentUser is true and
                    // userId also matches the stored user.
                    api.getFavoriteRecordings(page, pageSize, sorters, query)
                } else {
                    // isCurrentUser with a different userId still falls back to the per-user
                    // endpoint.
                    api.getUserFavoriteRecordings(userId, page, pageSize, sorters, query)
                }
            } else {
                api.getUserFavoriteRecordings(userId, page, pageSize, sorters, query)
            }, "getFavoriteRecordings"))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())

    fun favoriteRecording(recordingId: Int) =
            Observable.create(BaseCallOnSubscribe(api.favoriteRecording(recordingId), "favRecording"))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())

    fun unfavoriteRecording(recordingId: Int) =
            Observable.create(BaseCallOnSubscribe(api.unfavoriteRecording(recordingId), "unfavRecording"))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())

    fun loveRecording(recordingId: Int) =
            Observable.create(BaseCallOnSubscribe(api.loveRecording(recordingId), "loveRecording"))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())

    fun unLoveRecording(recordingId: Int) =
            Observable.create(BaseCallOnSubscribe(api.unLoveRecording(recordingId), "unLoveRecording"))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())

    fun reactRecording(recordingId: Int, reactionId: Int) =
            Observable.create(BaseCallOnSubscribe(api.reactRecording(recordingId, reactionId), "reactRecording"))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())

    fun getFavoriteSongs(page: Int, pageSize: Int = Constants.PER_PAGE, sorters: String? = null, query: String? = null, userId: Int, isCurrentUser: Boolean) =
            Observable.create(BaseCallOnSubscribe(if (isCurrentUser) {
                // Same rule as getFavoriteRecordings: Pref.user!! throws without a stored user,
                // and only a matching id reaches the own-favorites endpoint.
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
            Observable.create(BaseCallOnSubscribe(api.favoriteSong(songId), "favSong"))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())

    fun unfavoriteSong(songId: Int) =
            Observable.create(BaseCallOnSubscribe(api.unfavoriteSong(songId), "unfavSong"))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())

    fun removeRecording(recordingId: Int) =
            Observable.create(BaseCallOnSubscribe(api.removeRecording(recordingId), "removeRecording"))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())

    fun getRecentlyPlayed(page: Int, pageSize: Int = Constants.PER_PAGE, sorters: String? = null, query: String? = null): Observable<ItemsListResponse<PlaylistItemResponse>> =
            Observable.create(BaseCallOnSubscribe(api.getRecentlyPlayed(page, pageSize, sorters, query), "getRecentlyPlayed"))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())

    fun getSettings(): Observable<SettingsResponse> =
            Observable.create(BaseCallOnSubscribe(api.getUserSettings(), "getSettings"))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())

    fun getUserInfo(): Observable<UserResponse> =
            Observable.create(BaseCallOnSubscribe(api.getUserInfo(), "getUserInfo"))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())

    fun updateUserInfo(info: UpdateUserModel): Observable<MessageResponse> {
        val context = App.context
        // App.context is read once and shared by both image parts. Each text field goes through
        // getRequestBodyForNullableString, and dob is turned into text first, so a null dob
        // reaches it as null. Photo and cover are prepared under the part names "photo" and
        // "cover".
        return Observable.create(BaseCallOnSubscribe(api.updateUserInfo(getRequestBodyForNullableString(info.name),
                getRequestBodyForNullableString(info.dob?.toString()), getRequestBodyForNullableString(info.gender),
                getRequestBodyForNullableString(info.country), getRequestBodyForNullableString(info.bio),
                getRequestBodyForNullableString(info.status), info.photo.prepareImageData(context, "photo"),
                info.cover.prepareImageData(context, "cover")), "updateUserInfo"))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    fun saveUserInfo(bodyJson: JSONObject): Observable<MessageResponse> {
        // bodyJson is turned into text here, so changes made to it after this call are not sent.
        // The body is labelled as JSON with a utf-8 charset.
        val body = bodyJson.toString().toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())
        return Observable.create(BaseCallOnSubscribe(api.saveUserInfo(body = body), "saveUserInfo"))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

}
