/*
 * Declares the backend's HTTP endpoints for a Retrofit client, which turns each annotated method
 * into a request builder and hands back an unexecuted Call. The caller runs that Call once, with
 * execute() or enqueue(), and uses clone() to repeat it. Relative paths resolve against the base
 * URL of the Retrofit instance, while the @Url parameters and the one absolute path bypass it.
 * Most list endpoints share one paging shape: page and per_page are non-null Ints sent on every
 * request, and nullable sorters and q are left out of the query when null. Nullable form fields
 * and multipart parts are skipped the same way, which is how the update methods send only the
 * values the caller sets.
 */
package com.ss.common.backend.api

import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming
import retrofit2.http.Url

/**
 * Retrofit.create() builds a proxy implementation of this interface. Retrofit checks a method's
 * annotations when that method is first invoked, unless eager validation is turned on. A wrong
 * annotation combination therefore shows up as an IllegalArgumentException at call time, not as a
 * compile error.
 */
interface API {
    //region Auth
    @FormUrlEncoded
    @POST("auth/register")
    fun register(
            @Field("email") email: String,
            @Field("password") password: String,
            @Field("first") first: String,
            @Field("last") last: String,
            @Field("password_confirmation") passwordConfirmation: String,
            @Field("screen_name") screenName: String,
            @Field("gender") gender: String,
            @Field("dob") dob: String,
            @Field("newsletter") newsletter: Boolean,
            @Field("device_id") deviceId: String?
    ): Call<MessageResponse>

    @FormUrlEncoded
    @POST("users/unique")
    fun checkUnique(
            @Field("email") email: String?,
            @Field("screen_name") screenName: String?
    ): Call<CheckUniqueResponse>

    /**
     * device_id is optional and is dropped from the form body when null, while email and password
     * are non-null and so are sent on every call. The reply is decoded into LoginResponse by the
     * converter registered on the Retrofit instance.
     */
    @FormUrlEncoded
    @POST("auth/login")
    fun login(
            @Field("email") email: String,
            @Field("password") password: String,
            @Field("device_id") deviceId: String?
    ): Call<LoginResponse>

    /**
     * This is a GET, so the device id travels in the query string rather than a form body. A null
     * id removes the parameter and leaves a bare user/logout request.
     */
    @GET("user/logout")
    fun logout(
            @Query("device_id") deviceId: String?
    ): Call<MessageResponse>

    /**
     * password and newsletter are nullable and disappear from the form when null, whereas email,
     * name, screen name and token are required. A Boolean field is written with its toString form,
     * so newsletter goes out as true or false.
     */
    @FormUrlEncoded
    @POST("auth/socials/facebook")
    fun loginFB(
            @Field("email") email: String,
            @Field("name") name: String,
            @Field("screen_name") screenName: String,
            @Field("password") password: String?,
            @Field("token") token: String,
            @Field("device_id") deviceId: String?,
            @Field("newsletter") newslatter: Boolean?
    ): Call<LoginResponse>

    /**
     * Shares its path with loginFB and differs only in the verb. It sends no fields, query or
     * body, so nothing in this request names an account.
     */
    @DELETE("auth/socials/facebook")
    fun logoutFB(): Call<MessageResponse>


    /**
     * Same shape as loginFB plus code and photoUrl, both required non-null Strings. The form key
     * for the photo is photoUrl in camel case, unlike the snake_case keys used elsewhere, and the
     * annotation string is exactly what the server receives.
     */
    @FormUrlEncoded
    @POST("auth/socials/googleplus")
    fun loginGP(
            @Field("email") email: String,
            @Field("name") name: String,
            @Field("screen_name") screenName: String,
            @Field("password") password: String?,
            @Field("token") token: String,
            @Field("code") code: String,
            @Field("photoUrl") photoUrl: String,
            @Field("device_id") deviceId: String?,
            @Field("newsletter") newslatter: Boolean?
    ): Call<LoginResponse>

    /**
     * Counterpart to loginGP on the same path, differing only in the verb and sending no
     * parameters.
     */
    @DELETE("auth/socials/googleplus")
    fun logoutGP(): Call<MessageResponse>


    /**
     * Only the email is sent, and it is non-null, so the form always has that one field. The reply
     * is decoded as MessageResponse like most action endpoints here.
     */
    @FormUrlEncoded
    @POST("auth/password/forgot")
    fun requestPasswordReset(
            @Field("email") email: String
    ): Call<MessageResponse>

    @POST("user/terminate-account")
    fun deleteAccount(): Call<MessageResponse>
    //endregion


    //region Profile
    @GET("user")
    fun getUserInfo(): Call<UserResponse>

    @POST("user")
    fun saveUserInfo(
        @Header("Content-Type") cityName: String = "application/json",
        @Body requestBody: okhttp3.RequestBody
    ): Call<MessageResponse>

    /**
     * Each named part is skipped when null, so only the profile fields the caller builds are sent.
     * photo and cover are unnamed parts, so their form name and filename come from how the caller
     * created each MultipartBody.Part. If every argument is null the body has no parts, and
     * OkHttp's MultipartBody.Builder throws IllegalStateException when building it, so at least
     * one argument must be non-null.
     */
    @Multipart
    @POST("user")
    fun updateUserInfo(
            @Part("name") name: okhttp3.RequestBody?,
            @Part("dob") dob: okhttp3.RequestBody?,
            @Part("gender") gender: okhttp3.RequestBody?,
            @Part("country") country: okhttp3.RequestBody?,
            @Part("bio") bio: okhttp3.RequestBody?,
            @Part("status") status: okhttp3.RequestBody?,
            @Part photo: MultipartBody.Part?,
            @Part cover: MultipartBody.Part? // Cover can be provided optionally
    ): Call<MessageResponse>

    /**
     * Posts to the same user path as saveUserInfo and updateUserInfo, but as multipart with a
     * single unnamed part. Passing null leaves a multipart body with no parts, which fails when
     * the request is built.
     */
    @Multipart
    @POST("user")
    fun saveProfilePicture(@Part profileImage: MultipartBody.Part?): Call<MessageResponse>   //For profile photo


    /**
     * Unlike login and logout, the device id here is non-null, so every call carries a device_id
     * field.
     */
    @FormUrlEncoded
    @POST("user/udid")
    fun updateToken(
            @Field("device_id") deviceId: String
    ): Call<MessageResponse>

    /**
     * A third encoding against POST user: form fields instead of the JSON body of saveUserInfo or
     * the multipart body of updateUserInfo. Only the email key is set.
     */
    @FormUrlEncoded
    @POST("user")
    fun updateProfileEmail(
            @Field("email") email: String
    ): Call<MessageResponse>

    /**
     * All three fields are non-null Strings and are sent together. The keys written in the
     * annotations are what the server sees, so renaming the Kotlin parameters changes nothing on
     * the wire.
     */
    @FormUrlEncoded
    @POST("user")
    fun updateProfilePassword(
            @Field("current_password") current_password: String,
            @Field("password") password: String,
            @Field("password_confirmation") password_confirmation: String
    ): Call<MessageResponse>


    /**
     * A bodyless POST that receives Retrofit's empty body and takes no id, unlike
     * readUserNotification below.
     */
    @POST("user/notifications/mark_as_read")
    fun readAllNotifications(): Call<MessageResponse>

    /**
     * The id is a String substituted into the path. Retrofit percent-encodes path values by
     * default, so a slash or space in it stays inside the one segment instead of splitting the
     * path. A null value would throw, but the non-null type rules that out.
     */
    @POST("user/notifications/{notification_id}")
    fun readUserNotification(
            @Path("notification_id") final_id: String
    ): Call<MessageResponse>

    /**
     * Same path as readUserNotification; only the verb tells marking one notification read (POST)
     * apart from removing it (DELETE).
     */
    @DELETE("user/notifications/{notification_id}")
    fun removeUserNotification(
            @Path("notification_id") final_id: String
    ): Call<MessageResponse>


    /**
     * DELETE with no parameters or body, addressed by the fixed path alone.
     */
    @DELETE("user/subscribe")
    fun unsubscribe(): Call<MessageResponse>

    /**
     * The standard paged list shape. page and per_page are always in the query, and sorters and q
     * are dropped when null. For example, page 2, per_page 20 and null filters give the query
     * page=2&per_page=20.
     */
    @GET("user/subscriptions")
    fun getActiveSubscriptions(
            @Query("page") page: Int,
            @Query("per_page") per_page: Int,
            @Query("sorters") sorters: String?,
            @Query("q") query: String?
    ): Call<ItemsListResponse<PaymentHistoryResponse>>

    /**
     * Same parameters and PaymentHistoryResponse item type as getActiveSubscriptions; only the
     * path differs.
     */
    @GET("user/orders")
    fun getPayments(
            @Query("page") page: Int,
            @Query("per_page") per_page: Int,
            @Query("sorters") sorters: String?,
            @Query("q") query: String?
    ): Call<ItemsListResponse<PaymentHistoryResponse>>

    /**
     * Identical in shape to getPayments, scoped by the refunds path segment.
     */
    @GET("user/orders/refunds")
    fun getRefundedPayments(
            @Query("page") page: Int,
            @Query("per_page") per_page: Int,
            @Query("sorters") sorters: String?,
            @Query("q") query: String?
    ): Call<ItemsListResponse<PaymentHistoryResponse>>

    /**
     * Lists recordings under the user path, with the usual paging and optional sorters and q.
     */
    @GET("user/recordings")
    fun getMyRecordings(
            @Query("page") page: Int,
            @Query("per_page") per_page: Int,
            @Query("sorters") sorters: String?,
            @Query("q") query: String?
    ): Call<ItemsListResponse<RecordingResponse>>

    /**
     * The recording id is an Int substituted into the path, and no body is built beyond Retrofit's
     * empty POST body.
     */
    @POST("user/recordings/{recordingId}/notify")
    fun notifyWhenRecordingReady(
            @Path("recordingId") id: Int
    ): Call<MessageResponse>


    /**
     * Shares its path template with getUserRecording and updateRecording; the verb selects the
     * action.
     */
    @DELETE("user/recordings/{recordingId}")
    fun removeRecording(
            @Path("recordingId") id: Int
    ): Call<MessageResponse>

    /**
     * A single RecordingResponse rather than a paged list, fetched through the user-scoped path,
     * unlike getRecording further down.
     */
    @GET("user/recordings/{recordingId}")
    fun getUserRecording(
            @Path("recordingId") id: Int
    ): Call<RecordingResponse>


    @Multipart
    @POST("user/recordings/{recordingId}")
    fun updateRecording(
            @Path("recordingId") id: Int,
            @Part("_method") method: okhttp3.RequestBody,
            @Part("private") is_private: okhttp3.RequestBody,
            @Part("members_only") is_members_only: okhttp3.RequestBody,
            @Part("info") description: okhttp3.RequestBody,
            @Part("view_on_profile") view_on_profile: okhttp3.RequestBody,
            @Part("allow_duets") allow_duets: okhttp3.RequestBody,
            @Part("allow_comments") allow_comments: okhttp3.RequestBody,
            @Part("allow_loves") allow_loves: okhttp3.RequestBody,
            @Part("allow_share") allow_share: okhttp3.RequestBody,
            @Part("track_views") track_views: okhttp3.RequestBody,
            @Part("offensive") offensive: okhttp3.RequestBody,
            @Part("tags") tags: okhttp3.RequestBody,
            @Part circles: List<MultipartBody.Part>?,
            @Part contests: List<MultipartBody.Part>?,
            @Part("cited[]") duetThreadsCreatorsIds: List<@JvmSuppressWildcards okhttp3.RequestBody>?,
            @Part thumb: MultipartBody.Part?,
            @Part("media_id") media_id: okhttp3.RequestBody?
    ): Call<RecordingUploadResponse>

    /**
     * reaction_id is an Int written in decimal. The reply is decoded as ReactionsResponse rather
     * than the plain MessageResponse used by loveRecording and the favorite calls.
     */
    @FormUrlEncoded
    @POST("recordings/{recordingId}/react")
    fun reactRecording(
            @Path("recordingId") id: Int,
            @Field("reaction_id") reaction: Int
    ): Call<ReactionsResponse>
    //endregion


    //region Recording

    @POST("recordings/{recordingId}/love")
    fun loveRecording(
            @Path("recordingId") id: Int
    ): Call<MessageResponse>

    /**
     * Pairs with loveRecording on the same path: POST adds, DELETE removes, and neither takes
     * anything but the recording id.
     */
    @DELETE("recordings/{recordingId}/love")
    fun unLoveRecording(
            @Path("recordingId") id: Int
    ): Call<MessageResponse>


    /**
     * Same add/remove pairing as love, on the favorite segment. The artist, song, user, playlist
     * and message-board thread favorites follow this pattern too.
     */
    @POST("recordings/{recordingId}/favorite")
    fun favoriteRecording(
            @Path("recordingId") id: Int
    ): Call<MessageResponse>

    /**
     * Removes the favorite through the same path that favoriteRecording posts to.
     */
    @DELETE("recordings/{recordingId}/favorite")
    fun unfavoriteRecording(
            @Path("recordingId") id: Int
    ): Call<MessageResponse>


    @FormUrlEncoded
    @POST("recordings/{recordingId}/comments")
    fun comment(
            @Path("recordingId") id: Int,
            @Field("body") body: String
    ): Call<CommentUploadResponse>


    /**
     * Uses PUT on the same path as comment, with the same single body field. No comment id appears
     * in the path or the fields. Form encoding works with PUT because Retrofit only requires a
     * verb that allows a request body.
     */
    @FormUrlEncoded
    @PUT("recordings/{recordingId}/comments")
    fun updateComment(
            @Path("recordingId") id: Int,
            @Field("body") body: String
    ): Call<CommentUploadResponse>


    /**
     * Takes the contest id as an Int, whereas the contest methods further down take it as a
     * String. The reply is typed as a paged list of SongResponse.
     */
    @FormUrlEncoded
    @POST("contests/{contestId}")
    fun submitRecordToContest(
            @Path("contestId") contestId: Int,
            @Field("recording_id") recordingId: Int
    ): Call<ItemsListResponse<SongResponse>>


    // Sync recording with legacy
    @POST("user/recordings/{recordingId}/sync")
    fun syncRecordingWithLegacy(
            @Path("recordingId") recordingId: Int
    ): Call<MessageResponse>


    // Notifications
    @GET("user/notifications")
    fun getUserNotifications(
            @Query("page") page: Int,
            @Query("per_page") per_page: Int,
            @Query("sorters") sorters: String?,
            @Query("q") query: String?
    ): Call<ItemsListResponse<NotificationResponse>>

    //endregion


    // Recording Invitations
    @POST("user/invitations/{notifId}")
    fun acceptDuetInvitation(
            @Path("notifId") notifId: String
    ): Call<MessageResponse>

    // current user favorites API
    @GET("user/favorites/artist")
    fun getFavoriteArtists(
            @Query("page") page: Int,
            @Query("per_page") per_page: Int,
            @Query("sorters") sorters: String?,
            @Query("q") query: String?
    ): Call<ItemsListResponse<ArtistResponse>>

    /**
     * Favorites are split by kind through the last path segment (artist, recording, song,
     * playlist), each with its own item type. The users/{userId}/favorites methods below reuse
     * those segments for another user.
     */
    @GET("user/favorites/recording")
    fun getFavoriteRecordings(
            @Query("page") page: Int,
            @Query("per_page") per_page: Int,
            @Query("sorters") sorters: String?,
            @Query("q") query: String?
    ): Call<ItemsListResponse<RecordingResponse>>

    /**
     * Same paging shape as the other favorites, decoded as SongResponse items.
     */
    @GET("user/favorites/song")
    fun getFavoriteSongs(
            @Query("page") page: Int,
            @Query("per_page") per_page: Int,
            @Query("sorters") sorters: String?,
            @Query("q") query: String?
    ): Call<ItemsListResponse<SongResponse>>

    /**
     * Favorite users come from the following path and are decoded as UserResponse items.
     */
    @GET("user/following")
    fun getFavoriteUsers(
            @Query("page") page: Int,
            @Query("per_page") per_page: Int,
            @Query("sorters") sorters: String?,
            @Query("q") query: String?
    ): Call<ItemsListResponse<UserResponse>>

    @POST("user/playlists/{playlistId}/sort")
    @FormUrlEncoded
    fun sortPlaylist(
            @Path("playlistId") playlistId: Int,
            @Field("order[]") songsId: List<Int>
    ): Call<MessageResponse>

    /**
     * Adds one recording using two path ids and no body; addRecordingsToPlaylist below is the
     * batch form.
     */
    @POST("user/playlists/{playlistId}/recordings/{recordingId}")
    fun addRecordingToPlaylist(
            @Path("playlistId") playlist_id: Int,
            @Path("recordingId") recording_id: Int
    ): Call<MessageResponse>


    /**
     * The batch variant. It sends one recordings[] field per id in list order, and an empty list
     * sends none.
     */
    @POST("user/playlists/{playlistId}/recordings")
    @FormUrlEncoded
    fun addRecordingsToPlaylist(
            @Path("playlistId") playlistId: Int,
            @Field("recordings[]") recordings: List<Int>
    ): Call<MessageResponse>

    /**
     * Removal is addressed by pivotId, which is a separate parameter from the recording id used
     * when adding. The caller must pass the id of the playlist entry, not the recording's.
     */
    @DELETE("user/playlists/{playlistId}/recordings/{pivotId}")
    fun removeRecordingFromPlaylist(
            @Path("playlistId") playlist_id: Int,
            @Path("pivotId") pivotId: Int
    ): Call<MessageResponse>


    // Favorites playlists
    @GET("user/favorites/playlist")
    fun getFavoritePlaylists(
            @Query("page") page: Int,
            @Query("per_page") per_page: Int,
            @Query("sorters") sorters: String?,
            @Query("q") query: String?
    ): Call<ItemsListResponse<PlaylistResponse>>

    // Trending/Featured
    @GET("recordings/trending")
    fun getTrendingRecordings(
            @Query("page") page: Int,
            @Query("per_page") per_page: Int,
            @Query("q") query: String?
    ): Call<ItemsListResponse<RecordingResponse>>

    /**
     * Paged like the other lists but scoped by the recording id in the path; the reply items are
     * CommentResponse.
     */
    @GET("recordings/{recordingId}/comments")
    fun getComments(
            @Path("recordingId") recordId: Int,
            @Query("page") page: Int,
            @Query("per_page") per_page: Int,
            @Query("sorters") sorters: String?,
            @Query("q") query: String?
    ): Call<ItemsListResponse<CommentResponse>>

    /**
     * Featured songs use the usual page, per_page, sorters and q query set.
     */
    @GET("songs/featured")
    fun getFeaturedSongs(
            @Query("page") page: Int,
            @Query("per_page") per_page: Int,
            @Query("sorters") sorters: String?,
            @Query("q") query: String?
    ): Call<ItemsListResponse<SongResponse>>

    /**
     * Genres are paged like the other lists even though they are a catalogue rather than user
     * content.
     */
    @GET("genres")
    fun getGenres(
            @Query("page") page: Int,
            @Query("per_page") per_page: Int,
            @Query("sorters") sorters: String?,
            @Query("q") query: String?
    ): Call<ItemsListResponse<GenreResponse>>

    /**
     * Shares the list shape and RecordingResponse item type with getTrendingRecordings, except
     * that it also accepts sorters.
     */
    @GET("recordings/featured")
    fun getFeaturedRecordings(
            @Query("page") page: Int,
            @Query("per_page") per_page: Int,
            @Query("sorters") sorters: String?,
            @Query("q") query: String?
    ): Call<ItemsListResponse<RecordingResponse>>

    /**
     * Note the users prefix in the path, unlike the user prefix of the current-user endpoints; the
     * reply is RecordingResponse items.
     */
    @GET("users/recent/recordings")
    fun getRecentUsersRecordings(
            @Query("page") page: Int,
            @Query("per_page") per_page: Int,
            @Query("sorters") sorters: String?,
            @Query("q") query: String?
    ): Call<ItemsListResponse<RecordingResponse>>

    /**
     * Recordings drawn from inner circles, using the standard paging parameters.
     */
    @GET("recordings/from/inner-circles")
    fun getByInnerCirclesRecordings(
            @Query("page") page: Int,
            @Query("per_page") per_page: Int,
            @Query("sorters") sorters: String?,
            @Query("q") query: String?
    ): Call<ItemsListResponse<RecordingResponse>>

    /**
     * Parallel to getByInnerCirclesRecordings, with a different last path segment.
     */
    @GET("recordings/from/favorite-users")
    fun getByFavoriteMembersRecordings(
            @Query("page") page: Int,
            @Query("per_page") per_page: Int,
            @Query("sorters") sorters: String?,
            @Query("q") query: String?
    ): Call<ItemsListResponse<RecordingResponse>>

    /**
     * Recent songs, decoded as SongResponse items.
     */
    @GET("songs/recent")
    fun getRecentSongs(
            @Query("page") page: Int,
            @Query("per_page") per_page: Int,
            @Query("sorters") sorters: String?,
            @Query("q") query: String?
    ): Call<ItemsListResponse<SongResponse>>

    /**
     * Takes no sorters or q, so only the two paging parameters are ever sent.
     */
    @GET("recordings/snappenin")
    fun getSnappenins(
            @Query("page") page: Int,
            @Query("per_page") per_page: Int
    ): Call<ItemsListResponse<RecordingResponse>>

    /**
     * Paged like getSnappenins with only page and per_page; items decode as AnnouncementResponse.
     */
    @GET("announcements")
    fun getAnnouncements(
        @Query("page") page: Int,
        @Query("per_page") per_page: Int
    ): Call<ItemsListResponse<AnnouncementResponse>>

    /**
     * Unlike getTrendingRecordings, which has no sorters parameter, this trending list accepts
     * one.
     */
    @GET("songs/trending")
    fun getTrendingSongs(
            @Query("page") page: Int,
            @Query("per_page") per_page: Int,
            @Query("sorters") sorters: String?,
            @Query("q") query: String?
    ): Call<ItemsListResponse<SongResponse>>


    // Songs/Recordings
    @GET("songs/{songId}/recordings")
    fun getSongRecordings(
            @Path("songId") id: Int,
            @Query("page") page: Int,
            @Query("per_page") per_page: Int,
            @Query("sorters") sorters: String?,
            @Query("q") query: String?
    ): Call<ItemsListResponse<RecordingResponse>>


    /**
     * The genre id fills the path, and the remaining parameters follow the usual list shape.
     */
    @GET("genres/{genreId}/recordings")
    fun getGenreRecordings(
            @Path("genreId") genreId: Int,
            @Query("page") page: Int,
            @Query("per_page") per_page: Int,
            @Query("sorters") sorters: String?,
            @Query("q") query: String?
    ): Call<ItemsListResponse<RecordingResponse>>

    /**
     * Scoped by artist id, returning recordings; getArtistSongs returns songs for the same artist.
     */
    @GET("artists/{artistId}/recordings")
    fun getArtistRecordings(
            @Path("artistId") artistId: Int,
            @Query("page") page: Int,
            @Query("per_page") per_page: Int,
            @Query("sorters") sorters: String?,
            @Query("q") query: String?
    ): Call<ItemsListResponse<RecordingResponse>>

    /**
     * Circle recordings under the user path. The placeholder is circle_id, and the parameter name
     * id does not have to match it.
     */
    @GET("user/inner-circles/{circle_id}/recordings")
    fun getInnerCircleRecordings(
            @Path("circle_id") id: Int,
            @Query("page") page: Int,
            @Query("per_page") per_page: Int,
            @Query("sorters") sorters: String?,
            @Query("q") query: String?
    ): Call<ItemsListResponse<RecordingResponse>>


    /**
     * {branch} is a free path segment, so one method serves several top-level resources. Because
     * path values are percent-encoded, a branch such as a/b stays one segment with an encoded
     * slash instead of becoming two. recordInit, recordStart and recordStop share this prefix and
     * differ only in the last segment and the verb.
     */
    @GET("{branch}/{branchId}/record")
    fun recordInit(
            @Path("branch") branch: String,
            @Path("branchId") branchId: Int
    ): Call<SongResponse>

    /**
     * Returns Call<String>, so the Retrofit instance needs a converter that can turn the body into
     * a String. The caller gets that converted text, not a parsed object.
     */
    @POST("{branch}/{branchId}/start")
    fun recordStart(
            @Path("branch") branch: String,
            @Path("branchId") branchId: Int
    ): Call<String>

    /**
     * The uuid form key is filled from a parameter named metadata; only the key in the annotation
     * is sent.
     */
    @FormUrlEncoded
    @POST("{branch}/{branchId}/stop")
    fun recordStop(
            @Path("branch") branch: String,
            @Path("branchId") branchId: Int,
            @Field("uuid") metadata: String
    ): Call<MessageResponse>


    // Authentication common
    @FormUrlEncoded
    @POST
    fun getAppToken(
            @Field("unknownMember[screen_name]") name: String,
            @Field("unknownMember[password]") pass: String,
            @Url output: String,
    ): Call<ResponseBody>


    // Inner circles
    @GET("user/inner-circles")
    fun getInnerCircles(
            @Query("page") page: Int,
            @Query("per_page") per_page: Int,
            @Query("sorters") sorters: String?,
            @Query("q") query: String?
    ): Call<ItemsListResponse<InnerCircleResponse>>

    /**
     * Circles the user owns, with the same shape and item type as getInnerCircles.
     */
    @GET("user/inner-circles/owned")
    fun getOwnedInnerCircles(
            @Query("page") page: Int,
            @Query("per_page") per_page: Int,
            @Query("sorters") sorters: String?,
            @Query("q") query: String?
    ): Call<ItemsListResponse<InnerCircleResponse>>

    /**
     * Circles where the user is an admin, same shape again.
     */
    @GET("user/inner-circles/admin-of")
    fun getAdminOfInnerCircles(
            @Query("page") page: Int,
            @Query("per_page") per_page: Int,
            @Query("sorters") sorters: String?,
            @Query("q") query: String?
    ): Call<ItemsListResponse<InnerCircleResponse>>

    /**
     * Circles the user belongs to, same shape again.
     */
    @GET("user/inner-circles/member-of")
    fun getMemberOfInnerCircles(
            @Query("page") page: Int,
            @Query("per_page") per_page: Int,
            @Query("sorters") sorters: String?,
            @Query("q") query: String?
    ): Call<ItemsListResponse<InnerCircleResponse>>

    /**
     * The four Booleans are non-null, so every flag is sent as true or false. members[] and
     * admins[] each repeat once per id, and an empty list drops that key. The reply wraps the
     * created circle in BaseMessageResponse.
     */
    @FormUrlEncoded
    @POST("user/inner-circles")
    fun createInnerCircle(
            @Field("title") title: String,
            @Field("description") description: String,
            @Field("make_category") make_category: Boolean,
            @Field("make_playlist") make_playlist: Boolean,
            @Field("members_list_visible") members_list_visible: Boolean,
            @Field("share_recordings") share_recordings: Boolean,
            @Field("members[]") members: List<Int>,
            @Field("admins[]") admins: List<Int>
    ): Call<BaseMessageResponse<InnerCircleResponse>>

    /**
     * Travels as POST, with the verb the caller wants placed in the _method field. Every other
     * field is nullable and only non-null values are sent, so a call that sets only method posts
     * that single field.
     */
    @FormUrlEncoded
    @POST("user/inner-circles/{circle_id}")
    fun updateInnerCircle(
            @Path("circle_id") id: Int,
            @Field("_method") method: String,
            @Field("title") title: String?,
            @Field("description") description: String?,
            @Field("make_category") make_category: Boolean?,
            @Field("make_playlist") make_playlist: Boolean?,
            @Field("members_list_visible") members_list_visible: Boolean?,
            @Field("share_recordings") share_recordings: Boolean?
    ): Call<BaseMessageResponse<InnerCircleResponse>>

    /**
     * A real DELETE on the circle path, unlike updateInnerCircle, which goes through POST.
     */
    @DELETE("user/inner-circles/{circle_id}")
    fun deleteInnerCircle(
            @Path("circle_id") id: Int
    ): Call<MessageResponse>

    /**
     * Fetches one circle as InnerCircleResponse rather than a list.
     */
    @GET("user/inner-circles/{circle_id}")
    fun getInnerCircle(
            @Path("circle_id") id: Int
    ): Call<InnerCircleResponse>

    /**
     * Members are paged and decoded as UserResponse items.
     */
    @GET("user/inner-circles/{circle_id}/members")
    fun getInnerCircleMembers(
            @Path("circle_id") id: Int,
            @Query("page") page: Int,
            @Query("per_page") per_page: Int,
            @Query("sorters") sorters: String?,
            @Query("q") query: String?
    ): Call<ItemsListResponse<UserResponse>>

    /**
     * Pending members come from the invites path and decode as InviteResponse, not UserResponse.
     */
    @GET("user/inner-circles/{circle_id}/invites")
    fun getInnerCirclePendingMembers(
            @Path("circle_id") id: Int,
            @Query("page") page: Int,
            @Query("per_page") per_page: Int,
            @Query("sorters") sorters: String?,
            @Query("q") query: String?
    ): Call<ItemsListResponse<InviteResponse>>

    /**
     * One users[] field per id; an empty list sends an empty form body.
     */
    @FormUrlEncoded
    @POST("user/inner-circles/{circle_id}/members")
    fun addMembersToInnerCircle(
            @Path("circle_id") id: Int,
            @Field("users[]") usersIds: List<Int>
    ): Call<MessageResponse>

    /**
     * Both ids are path values; the user id selects which member to remove.
     */
    @DELETE("user/inner-circles/{circle_id}/members/{user_id}")
    fun removeMemberFromInnerCircle(
            @Path("circle_id") id: Int,
            @Path("user_id") user_id: Int
    ): Call<MessageResponse>


    /**
     * Admins are paged and decoded as UserResponse items, like the members list.
     */
    @GET("user/inner-circles/{circle_id}/admins")
    fun getInnerCircleAdmins(
            @Path("circle_id") id: Int,
            @Query("page") page: Int,
            @Query("per_page") per_page: Int,
            @Query("sorters") sorters: String?,
            @Query("q") query: String?
    ): Call<ItemsListResponse<UserResponse>>

    /**
     * Same users[] encoding as addMembersToInnerCircle, on the admins path.
     */
    @FormUrlEncoded
    @POST("user/inner-circles/{circle_id}/admins")
    fun addAdminsToInnerCircle(
            @Path("circle_id") id: Int,
            @Field("users[]") usersIds: List<Int>
    ): Call<MessageResponse>

    /**
     * Mirrors removeMemberFromInnerCircle on the admins segment.
     */
    @DELETE("user/inner-circles/{circle_id}/admins/{user_id}")
    fun removeAdminFromInnerCircle(
            @Path("circle_id") id: Int,
            @Path("user_id") user_id: Int
    ): Call<MessageResponse>


    /**
     * A bodyless POST; the circle id in the path is the only input.
     */
    @POST("user/inner-circles/{circle_id}/leave")
    fun leaveInnerCircle(
            @Path("circle_id") id: Int
    ): Call<MessageResponse>

    /**
     * Removes a recording from the circle, identified by two path ids.
     */
    @DELETE("user/inner-circles/{circle_id}/recordings/{recording_id}")
    fun removeRecordingFromInnerCircle(
            @Path("circle_id") id: Int,
            @Path("recording_id") recording_id: Int
    ): Call<MessageResponse>


    // Playlists
    @GET("user/playlists")
    fun getPlaylists(
            @Query("page") page: Int,
            @Query("per_page") per_page: Int,
            @Query("sorters") sorters: String?,
            @Query("q") query: String?
    ): Call<ItemsListResponse<PlaylistResponse>>

    /**
     * description may be null and is then omitted. recordings[] repeats once per id, so a playlist
     * can be created already filled, or empty when the list is empty.
     */
    @FormUrlEncoded
    @POST("user/playlists")
    fun createPlaylist(
            @Field("title") title: String,
            @Field("description") description: String?,
            @Field("private") is_private: Boolean,
            @Field("recordings[]") recordings: List<Int>
    ): Call<BaseMessageResponse<PlaylistResponse>>

    /**
     * A real PUT with a form body, unlike the _method approach used for circles and contests. Each
     * nullable field is sent only when the caller sets it.
     */
    @FormUrlEncoded
    @PUT("user/playlists/{playlistId}")
    fun updatePlaylist(
            @Path("playlistId") id: Int,
            @Field("title") title: String?,
            @Field("description") description: String?,
            @Field("private") is_private: Boolean?,
            @Field("shuffle") shuffle: Boolean?,
            @Field("repeat") repeat: Boolean?
    ): Call<BaseMessageResponse<PlaylistResponse>>


    /**
     * Playlist contents are paged and decoded as RecordingResponse.
     */
    @GET("user/playlists/{playlistId}/recordings")
    fun getPlaylistItems(
            @Path("playlistId") id: Int,
            @Query("page") page: Int,
            @Query("per_page") per_page: Int,
            @Query("sorters") sorters: String?,
            @Query("q") query: String?
    ): Call<ItemsListResponse<RecordingResponse>>

    /**
     * Single playlist details for the current user; getUserPlaylistDetails is the version for
     * another user.
     */
    @GET("user/playlists/{playlistId}")
    fun getPlaylistDetails(
            @Path("playlistId") id: Int
    ): Call<PlaylistResponse>


    /**
     * Recently played items decode as PlaylistItemResponse, unlike the other recording lists.
     */
    @GET("user/recent")
    fun getRecentlyPlayed(
            @Query("page") page: Int,
            @Query("per_page") per_page: Int,
            @Query("sorters") sorters: String?,
            @Query("q") query: String?
    ): Call<ItemsListResponse<PlaylistItemResponse>>


    /**
     * Deletes by playlist id in the path, with no body.
     */
    @DELETE("user/playlists/{playlistId}")
    fun removePlaylist(
            @Path("playlistId") id: Int
    ): Call<MessageResponse>


    /**
     * Favorite toggle for artists; unfavoriteArtist is the DELETE on the same path.
     */
    @POST("artists/{artistId}/favorite")
    fun favoriteArtist(
            @Path("artistId") id: Int
    ): Call<MessageResponse>

    /**
     * Pairs with favoriteArtist on the same path.
     */
    @DELETE("artists/{artistId}/favorite")
    fun unfavoriteArtist(
            @Path("artistId") id: Int
    ): Call<MessageResponse>


    /**
     * Favorite toggle for songs; the path id is the song id.
     */
    @POST("songs/{songId}/favorite")
    fun favoriteSong(
            @Path("songId") id: Int
    ): Call<MessageResponse>

    /**
     * Pairs with favoriteSong on the same path.
     */
    @DELETE("songs/{songId}/favorite")
    fun unfavoriteSong(
            @Path("songId") id: Int
    ): Call<MessageResponse>


    /**
     * Favorite toggle for users, under the users prefix.
     */
    @POST("users/{userId}/favorite")
    fun favoriteUser(
            @Path("userId") id: Int
    ): Call<MessageResponse>

    /**
     * Pairs with favoriteUser on the same path.
     */
    @DELETE("users/{userId}/favorite")
    fun unfavoriteUser(
            @Path("userId") id: Int
    ): Call<MessageResponse>


    /**
     * Favorite toggle for playlists, outside the user prefix.
     */
    @POST("playlists/{playlistId}/favorite")
    fun favoritePlaylist(
            @Path("playlistId") id: Int
    ): Call<MessageResponse>

    /**
     * Pairs with favoritePlaylist on the same path.
     */
    @DELETE("playlists/{playlistId}/favorite")
    fun unfavoritePlaylist(
            @Path("playlistId") id: Int
    ): Call<MessageResponse>


    /**
     * A bodyless POST that returns only a message, unlike playRecording below.
     */
    @POST("playlists/{playlistId}/play")
    fun playPlaylist(
            @Path("playlistId") id: Int
    ): Call<MessageResponse>

    /**
     * Unlike playPlaylist, this is a GET that returns the recording itself as RecordingResponse.
     */
    @GET("recordings/{recordingId}/play")
    fun playRecording(
            @Path("recordingId") id: Int
    ): Call<RecordingResponse>


    /**
     * Like playRecording, but on the duets path.
     */
    @GET("duets/{duetId}/play")
    fun playDuet(
            @Path("duetId") id: Int
    ): Call<RecordingResponse>


    /**
     * Duet listing using the usual paging shape.
     */
    @GET("duets")
    fun getDuets(
            @Query("page") page: Int,
            @Query("per_page") per_page: Int,
            @Query("sorters") sorters: String?,
            @Query("q") query: String?
    ): Call<ItemsListResponse<RecordingResponse>>


    /**
     * A single duet, decoded into the same RecordingResponse type as recordings.
     */
    @GET("duets/{duetId}")
    fun getDuet(
            @Path("duetId") id: Int
    ): Call<RecordingResponse>

    /**
     * A single recording through the public recordings path.
     */
    @GET("recordings/{recordingId}")
    fun getRecording(
            @Path("recordingId") id: Int
    ): Call<RecordingResponse>


    /**
     * Here q is a non-null String, so a search term is required. gold is a nullable Boolean that
     * is left out of the query when null.
     */
    @GET("user/inner-circles/{circle_id}/members-lookup")
    fun lookupForInnerCircleMembers(
            @Path("circle_id") id: Int,
            @Query("page") page: Int,
            @Query("per_page") per_page: Int,
            @Query("q") query: String,
            @Query("gold") is_gold: Boolean?
    ): Call<ItemsListResponse<UserResponse>>

    /**
     * Same required q as lookupForInnerCircleMembers, but without the gold filter.
     */
    @GET("user/inner-circles/{circle_id}/users-lookup")
    fun lookupForInnerCircleNewMembers(
            @Path("circle_id") id: Int,
            @Query("page") page: Int,
            @Query("per_page") per_page: Int,
            @Query("q") query: String
    ): Call<ItemsListResponse<UserResponse>>


    // Contests
    @GET("user/contests/can_submit/{recordingId}")
    fun getContestsToSubmit(
            @Path("recordingId") recording_id: Int,
            @Query("page") page: Int,
            @Query("per_page") per_page: Int,
            @Query("sorters") sorters: String?,
            @Query("q") query: String?
    ): Call<ItemsListResponse<ContestResponse>>

    /**
     * Overloads the method above, without the recording id. Retrofit treats each overload as a
     * separate Method, so both exist side by side with their own paths.
     */
    @GET("user/contests/can_submit")
    fun getContestsToSubmit(
            @Query("page") page: Int,
            @Query("per_page") per_page: Int,
            @Query("sorters") sorters: String?,
            @Query("q") query: String?
    ): Call<ItemsListResponse<ContestResponse>>

    /**
     * From here on, contest ids are Strings, unlike the Int taken by submitRecordToContest; the
     * value is percent-encoded into the path.
     */
    @GET("contests/{contestId}")
    fun getContest(
            @Path("contestId") id: String
    ): Call<ContestResponse>

    /**
     * Contests the user created, with the standard paging parameters.
     */
    @GET("user/contests")
    fun getCreatedContests(
            @Query("page") page: Int,
            @Query("per_page") per_page: Int,
            @Query("sorters") sorters: String?,
            @Query("q") query: String?
    ): Call<ItemsListResponse<ContestResponse>>

    /**
     * Contests the user entered, same shape.
     */
    @GET("user/contests/entered")
    fun getEnteredContests(
            @Query("page") page: Int,
            @Query("per_page") per_page: Int,
            @Query("sorters") sorters: String?,
            @Query("q") query: String?
    ): Call<ItemsListResponse<ContestResponse>>

    /**
     * Recordings for one contest, under the user prefix.
     */
    @GET("user/contests/{contestId}/recordings")
    fun getRecordingsForContest(
            @Path("contestId") id: String,
            @Query("page") page: Int,
            @Query("per_page") per_page: Int,
            @Query("sorters") sorters: String?,
            @Query("q") query: String?
    ): Call<ItemsListResponse<RecordingResponse>>

    /**
     * Not paged: the reply is a bare JSON array decoded into a MutableList of
     * ContestRoundResponse.
     */
    @GET("contests/{contestId}/rounds")
    fun getContestRounds(
            @Path("contestId") id: String
    ): Call<MutableList<ContestRoundResponse>>


    /**
     * Candidacies are paged and decoded as ContestCandidacyResponse.
     */
    @GET("contests/{contestId}/candidacies")
    fun getContestCandidacies(
            @Path("contestId") id: String,
            @Query("page") page: Int,
            @Query("per_page") per_page: Int,
            @Query("sorters") sorters: String?,
            @Query("q") query: String?
    ): Call<ItemsListResponse<ContestCandidacyResponse>>

    /**
     * Submissions use the same paging shape, with SubmissionResponse items.
     */
    @GET("contests/{contestId}/submissions")
    fun getSubmissions(
            @Path("contestId") id: String,
            @Query("page") page: Int,
            @Query("per_page") per_page: Int,
            @Query("sorters") sorters: String?,
            @Query("q") query: String?
    ): Call<ItemsListResponse<SubmissionResponse>>

    /**
     * Closes a round identified by a String round id; there is no body.
     */
    @POST("user/rounds/{roundId}/close")
    fun closeContestRound(
            @Path("roundId") id: String
    ): Call<MessageResponse>

    /**
     * Participants are paged as ContestParticipantResponse items.
     */
    @GET("contests/{contestId}/participants")
    fun getContestMembers(
            @Path("contestId") id: String,
            @Query("page") page: Int,
            @Query("per_page") per_page: Int,
            @Query("sorters") sorters: String?,
            @Query("q") query: String?
    ): Call<ItemsListResponse<ContestParticipantResponse>>

    /**
     * The contest id is a String while the member id is an Int, so both types must be kept when
     * calling.
     */
    @DELETE("contests/{contestId}/participants/{memberId}")
    fun removeMemberFromContest(
            @Path("contestId") id: String,
            @Path("memberId") member_id: Int
    ): Call<MessageResponse>

    /**
     * Closes the whole contest; compare closeContestRound.
     */
    @POST("user/contests/{contestId}/close")
    fun closeContest(
            @Path("contestId") id: String
    ): Call<MessageResponse>


    /**
     * Open contests. The in-progress, upcoming and complete lists below differ only in the last
     * path segment.
     */
    @GET("contests/open")
    fun getOpenContests(
            @Query("page") page: Int,
            @Query("per_page") per_page: Int,
            @Query("sorters") sorters: String?,
            @Query("q") query: String?
    ): Call<ItemsListResponse<ContestResponse>>

    /**
     * Same shape as getOpenContests.
     */
    @GET("contests/in-progress")
    fun getInProgressContests(
            @Query("page") page: Int,
            @Query("per_page") per_page: Int,
            @Query("sorters") sorters: String?,
            @Query("q") query: String?
    ): Call<ItemsListResponse<ContestResponse>>


    /**
     * Same shape as getOpenContests.
     */
    @GET("contests/upcoming")
    fun getUpcomingContests(
            @Query("page") page: Int,
            @Query("per_page") per_page: Int,
            @Query("sorters") sorters: String?,
            @Query("q") query: String?
    ): Call<ItemsListResponse<ContestResponse>>

    /**
     * Same shape as getOpenContests.
     */
    @GET("contests/complete")
    fun getCompletedContests(
            @Query("page") page: Int,
            @Query("per_page") per_page: Int,
            @Query("sorters") sorters: String?,
            @Query("q") query: String?
    ): Call<ItemsListResponse<ContestResponse>>

    /**
     * Completed duets decoded as RecordingResponse.
     */
    @GET("duets/completed")
    fun getCompletedDuets(
            @Query("page") page: Int,
            @Query("per_page") per_page: Int,
            @Query("sorters") sorters: String?,
            @Query("q") query: String?
    ): Call<ItemsListResponse<RecordingResponse>>


    @Multipart
    @POST("user/contests")
    fun createContest(
            @Part("name") name: okhttp3.RequestBody,
            @Part("description") desc: okhttp3.RequestBody,
            @Part("start_at") startAt: okhttp3.RequestBody?,
            @Part("multiple_submissions") multiple: okhttp3.RequestBody,
            @Part("new_recordings_only") newRecordings: okhttp3.RequestBody,
            @Part("min_users") minUsers: okhttp3.RequestBody?,
            @Part("rounds_count") roundsCount: okhttp3.RequestBody?,
            @Part("rounds_length") roundsLength: okhttp3.RequestBody?,
            @Part("submit_recording") submitRecording: okhttp3.RequestBody,
            @Part("criteria") criteria: okhttp3.RequestBody,
            @Part("rules") rules: okhttp3.RequestBody,
            @Part("prize") prizes: okhttp3.RequestBody,
            @Part("cited[]") cohostsIds: List<@JvmSuppressWildcards okhttp3.RequestBody>?,
            @Part("media_id") media_id: okhttp3.RequestBody?,
            @Part cover: MultipartBody.Part?
    ): Call<BaseMessageResponse<ContestResponse>>


    /**
     * Same parts as createContest minus criteria, rules and prize, sent as POST with the verb the
     * caller wants in the _method part. The contest id goes into the path, not into a part.
     */
    @Multipart
    @POST("user/contests/{contest_id}")
    fun updateContest(
        @Part("_method") method: okhttp3.RequestBody,
        @Path("contest_id") id: String,
        @Part("name") name: okhttp3.RequestBody,
        @Part("description") desc: okhttp3.RequestBody,
        @Part("start_at") startAt: okhttp3.RequestBody?,
        @Part("multiple_submissions") multiple: okhttp3.RequestBody,
        @Part("new_recordings_only") newRecordings: okhttp3.RequestBody,
        @Part("min_users") minUsers: okhttp3.RequestBody?,
        @Part("rounds_count") roundsCount: okhttp3.RequestBody?,
        @Part("rounds_length") roundsLength: okhttp3.RequestBody?,
        @Part("submit_recording") submitRecording: okhttp3.RequestBody,
        @Part("cited[]") cohostsIds: List<@JvmSuppressWildcards okhttp3.RequestBody>?,
        @Part("media_id") media_id: okhttp3.RequestBody?,
        @Part cover: MultipartBody.Part?
    ): Call<BaseMessageResponse<ContestResponse>>

    /**
     * Form-encoded counterpart on the same path that touches only the co-host. Here method is a
     * plain String field rather than a RequestBody.
     */
    @FormUrlEncoded
    @POST("user/contests/{contest_id}")
    fun updateContestCoHost(
        @Path("contest_id") id: String,
        @Field("_method") method: String,
        @Field("cohost_id") cohostId: String
    ): Call<BaseMessageResponse<ContestResponse>>

    /**
     * Creates a round with a required name and description. The media id and cover are optional
     * and omitted when null.
     */
    @Multipart
    @POST("user/contests/{contestId}/rounds")
    fun createContestRound(
            @Path("contestId") id: String,
            @Part("name") name: okhttp3.RequestBody,
            @Part("description") desc: okhttp3.RequestBody,
            @Part("media_id") media_id: okhttp3.RequestBody?,
            @Part cover: MultipartBody.Part?
    ): Call<BaseMessageResponse<ContestRoundResponse>>

    /**
     * recording_id is nullable. When it is null the form has no fields, and Retrofit still sends
     * an empty form body.
     */
    @FormUrlEncoded
    @POST("contests/{contestId}/join")
    fun joinContest(
            @Path("contestId") id: String,
            @Field("recording_id") recording_id: Int?
    ): Call<MessageResponse>

    /**
     * Same field as joinContest, but on a user-prefixed submit path.
     */
    @FormUrlEncoded
    @POST("user/contests/{contestId}/submit")
    fun submitRecordingToContest(
            @Path("contestId") id: String,
            @Field("recording_id") recording_id: Int?
    ): Call<MessageResponse>


    // STATIC
    @GET("user/settings")
    @Deprecated("Use getUserInfo() instead")
    fun getUserSettings(): Call<SettingsResponse>

    /**
     * Marked deprecated, so Kotlin call sites get a warning. It overloads the form-based
     * saveUserSettings below. As in saveUserInfo, its header defaults to application/json and
     * overrides the body's own content type.
     */
    @POST("user/settings")
    @Deprecated("Use saveUserSettings() instead")
    fun saveUserSettings(
        @Header("Content-Type") cityName: String = "application/json",
        @Body requestBody: okhttp3.RequestBody
    ): Call<MessageResponse>

    /**
     * Every flag is nullable and omitted when null, so a call can change a single setting. For
     * example, passing only appear_offline = true sends just that one field.
     */
    @FormUrlEncoded
    @POST("user/settings")
    fun saveUserSettings(
            @Field("notifications") notifications: Boolean?,
            @Field("public_favorites") public_favorites: Boolean?,
            @Field("profile_visibility") profile_visibility: Boolean?,
            @Field("achievements") achievements: Boolean?,
            @Field("featured_on") featured_on: Boolean?,
            @Field("appear_offline") appear_offline: Boolean?,
            @Field("filter_offensive") filter_offensive: Boolean?
    ): Call<MessageResponse>

    /**
     * Returns Call<String>, so it depends on a converter that can produce a String from the body.
     */
    @GET("check")
    fun check(): Call<String>

    /**
     * Sends the version string as a single required form field and decodes VersionCheckResponse.
     */
    @POST("version")
    @FormUrlEncoded
    fun checkAppVersion(
        @Field("version") version: String
    ): Call<VersionCheckResponse>

    /**
     * os, manufacturer and version are required query values, and device_id is dropped when null.
     * The reply is a bare JSON array decoded into a List.
     */
    @GET("latency")
    fun getLatency(
            @Query("os") os: String,
            @Query("manufacturer") manufacturer: String,
            @Query("device_id") deviceId: String?,
            @Query("version") version: String
    ): Call<List<LatencyResponse>>


    // Message Board Categories
    @GET("message-board/categories/{category_id}/threads")
    fun getMbThreads(
            @Path("category_id") category_id: Int,
            @Query("page") page: Int,
            @Query("per_page") per_page: Int,
            @Query("sorters") sorters: String?,
            @Query("q") query: String?
    ): Call<ItemsListResponse<MbThreadResponse>>


    /**
     * The tag text is percent-encoded into the path, so spaces or reserved characters in a tag
     * stay inside that one segment.
     */
    @GET("tag/{tagText}/thread")
    fun getMbThreadsByTag(
            @Path("tagText") tagText: String,
            @Query("page") page: Int,
            @Query("per_page") per_page: Int,
            @Query("sorters") sorters: String?,
            @Query("q") query: String?
    ): Call<ItemsListResponse<MbThreadResponse>>


    /**
     * {branch} selects the kind of item reported, and the same numeric id space is addressed
     * through it. reason and message are both required form fields.
     */
    @FormUrlEncoded
    @POST("{branch}/{item_id}/report")
    fun reportItem(
            @Path("branch") branch: String,
            @Path("item_id") id: Int,
            @Field("reason") reason: String,
            @Field("message") message: String
    ): Call<MessageResponse>

    /**
     * Shares the {branch} segment with reportItem and returns a plain JSON array of
     * ReportReasonResponse.
     */
    @GET("{branch}/report/reasons")
    fun getItemReportReasons(
            @Path("branch") branch: String
    ): Call<List<ReportReasonResponse>>


    /**
     * Message-board thread favorite, with the thread id in the path.
     */
    @POST("message-board/thread/{thread_id}/favorite")
    fun favoriteMbThread(
            @Path("thread_id") id: Int
    ): Call<MessageResponse>

    /**
     * Pairs with favoriteMbThread on the same path.
     */
    @DELETE("message-board/thread/{thread_id}/favorite")
    fun unFavoriteMbThread(
            @Path("thread_id") id: Int
    ): Call<MessageResponse>


    // Browsing
    @GET("artists/{artistId}/related")
    fun getRelatedArtists(
            @Path("artistId") id: Int,
            @Query("page") page: Int,
            @Query("per_page") per_page: Int,
            @Query("sorters") sorters: String?,
            @Query("q") query: String?
    ): Call<ItemsListResponse<ArtistResponse>>


    /**
     * Invites are paged and decoded as InviteResponse.
     */
    @GET("user/invites")
    fun getInvites(
            @Query("page") page: Int,
            @Query("per_page") per_page: Int,
            @Query("sorters") sorters: String?,
            @Query("q") query: String?
    ): Call<ItemsListResponse<InviteResponse>>

    /**
     * Invite ids are Strings percent-encoded into the path.
     */
    @GET("user/invites/{invite_id}")
    fun getInviteDetails(
            @Path("invite_id") id: String
    ): Call<InviteResponse>

    /**
     * A bodyless POST; decline uses a sibling path.
     */
    @POST("user/invites/{invite_id}/accept")
    fun acceptInvite(
            @Path("invite_id") id: String
    ): Call<MessageResponse>

    /**
     * Mirrors acceptInvite on the decline segment.
     */
    @POST("user/invites/{invite_id}/decline")
    fun declineInvite(
            @Path("invite_id") id: String
    ): Call<MessageResponse>


    /**
     * product_id and quantity are always in the query; recurring is dropped when null.
     */
    @GET("user/quote")
    fun getPurchaseTotal(
            @Query("product_id") product_id: Int,
            @Query("quantity") quantity: Int,
            @Query("recurring") recurring: Boolean?
    ): Call<ShopTotalResponse>


    /**
     * product_id, processor, token and anonymous are required. quantity, recipient_id, recurring,
     * message and currency_string are dropped when null.
     */
    @FormUrlEncoded
    @POST("shop/orders/charge")
    fun chargeShopOrder(
            @Field("product_id") product_id: Int,
            @Field("quantity") quantity: Int?,
            @Field("recipient_id") recipient_id: Int?,
            @Field("recurring") recurring: Boolean?,
            @Field("processor") processor: String,
            @Field("token") token: String,
            @Field("anonymous") anonymous: Boolean,
            @Field("message") message: String?,
            @Field("currency_string") currency_string: String?
    ): Call<BaseMessageResponse<ShopOrderResponse>>


    /**
     * The processor name is a String path value, percent-encoded like any other path value.
     */
    @GET("shop/processors/{processor}/token")
    fun getProcessorToken(
            @Path("processor") processor: String
    ): Call<ProcessorTokenResponse>


    /**
     * The request object is serialized by the registered converter. Call<Void> means the reply
     * body is discarded, leaving only the status and headers.
     */
    @POST("shop/orders/restore/google")
    fun processPendingProduct(
            @Body content: ProcessPendingProductRequest
    ): Call<Void>


    /**
     * Each map entry becomes one form field. Retrofit throws on a null key or value, which the
     * non-null Map<String, String> type already rules out. The token goes in the URL query, not
     * the form, and is omitted when null.
     */
    @FormUrlEncoded
    @POST("stacktraces")
    fun sendStacktrace(
            @FieldMap data: Map<String, String>,
            @Query("token") accessToken: String?
    ): Call<MessageResponse>

    /**
     * Another user's fans, scoped by user id and paged.
     */
    @GET("users/{userId}/fans")
    fun getUserFans(
            @Path("userId") id: Int,
            @Query("page") page: Int,
            @Query("per_page") per_page: Int,
            @Query("sorters") sorters: String?,
            @Query("q") query: String?
    ): Call<ItemsListResponse<UserResponse>>

    /**
     * Badges are paged and decoded as BadgeResponse.
     */
    @GET("users/{userId}/badges")
    fun getUserBadges(
            @Path("userId") id: Int,
            @Query("page") page: Int,
            @Query("per_page") per_page: Int,
            @Query("sorters") sorters: String?,
            @Query("q") query: String?
    ): Call<ItemsListResponse<BadgeResponse>>

    /**
     * Mirrors getFavoriteArtists for the user given by id.
     */
    @GET("users/{userId}/favorites/artist")
    fun getUserFavoriteArtists(
            @Path("userId") id: Int,
            @Query("page") page: Int,
            @Query("per_page") per_page: Int,
            @Query("sorters") sorters: String?,
            @Query("q") query: String?
    ): Call<ItemsListResponse<ArtistResponse>>

    /**
     * Mirrors getFavoritePlaylists for the given user.
     */
    @GET("users/{userId}/favorites/playlist")
    fun getUserFavoritePlaylists(
            @Path("userId") id: Int,
            @Query("page") page: Int,
            @Query("per_page") per_page: Int,
            @Query("sorters") sorters: String?,
            @Query("q") query: String?
    ): Call<ItemsListResponse<PlaylistResponse>>

    /**
     * Mirrors getFavoriteRecordings for the given user.
     */
    @GET("users/{userId}/favorites/recording")
    fun getUserFavoriteRecordings(
            @Path("userId") id: Int,
            @Query("page") page: Int,
            @Query("per_page") per_page: Int,
            @Query("sorters") sorters: String?,
            @Query("q") query: String?
    ): Call<ItemsListResponse<RecordingResponse>>

    /**
     * Mirrors getFavoriteSongs for the given user.
     */
    @GET("users/{userId}/favorites/song")
    fun getUserFavoriteSongs(
            @Path("userId") id: Int,
            @Query("page") page: Int,
            @Query("per_page") per_page: Int,
            @Query("sorters") sorters: String?,
            @Query("q") query: String?
    ): Call<ItemsListResponse<SongResponse>>

    /**
     * Mirrors getFavoriteUsers for the given user, through the following segment.
     */
    @GET("users/{userId}/following")
    fun getUserFavoriteUsers(
            @Path("userId") id: Int,
            @Query("page") page: Int,
            @Query("per_page") per_page: Int,
            @Query("sorters") sorters: String?,
            @Query("q") query: String?
    ): Call<ItemsListResponse<UserResponse>>

    /**
     * The profile segment distinguishes this from getUser below; both decode UserResponse.
     */
    @GET("users/{user_id}/profile")
    fun getUserProfile(
            @Path("user_id") id: Int
    ): Call<UserResponse>


    /**
     * Plain user lookup by id, decoded into the same type as getUserProfile.
     */
    @GET("users/{user_id}")
    fun getUser(
            @Path("user_id") id: Int
    ): Call<UserResponse>

    /**
     * All recordings of a user, paged.
     */
    @GET("users/{userId}/recordings")
    fun getUserRecordings(
            @Path("userId") id: Int,
            @Query("page") page: Int,
            @Query("per_page") per_page: Int,
            @Query("sorters") sorters: String?,
            @Query("q") query: String?
    ): Call<ItemsListResponse<RecordingResponse>>

    /**
     * Uses the open segment under recordings, distinct from the jams and duets paths that follow.
     */
    @GET("users/{userId}/recordings/open")
    fun getUserDuetsAndJams(
            @Path("userId") id: Int,
            @Query("page") page: Int,
            @Query("per_page") per_page: Int,
            @Query("sorters") sorters: String?,
            @Query("q") query: String?
    ): Call<ItemsListResponse<RecordingResponse>>

    /**
     * Jams for a user, same shape.
     */
    @GET("users/{userId}/jams")
    fun getUserJams(
            @Path("userId") id: Int,
            @Query("page") page: Int,
            @Query("per_page") per_page: Int,
            @Query("sorters") sorters: String?,
            @Query("q") query: String?
    ): Call<ItemsListResponse<RecordingResponse>>

    /**
     * Duets for a user, same shape.
     */
    @GET("users/{userId}/duets")
    fun getUserDuets(
            @Path("userId") id: Int,
            @Query("page") page: Int,
            @Query("per_page") per_page: Int,
            @Query("sorters") sorters: String?,
            @Query("q") query: String?
    ): Call<ItemsListResponse<RecordingResponse>>

    /**
     * Playlists of a user, paged as PlaylistResponse.
     */
    @GET("users/{userId}/playlists")
    fun getUserPlaylists(
            @Path("userId") id: Int,
            @Query("page") page: Int,
            @Query("per_page") per_page: Int,
            @Query("sorters") sorters: String?,
            @Query("q") query: String?
    ): Call<ItemsListResponse<PlaylistResponse>>

    /**
     * Two path ids identify the playlist; compare getPlaylistDetails for the current user.
     */
    @GET("users/{userId}/playlists/{playlistId}")
    fun getUserPlaylistDetails(
            @Path("userId") user_id: Int,
            @Path("playlistId") id: Int
    ): Call<PlaylistResponse>

    /**
     * Playlist items for another user's playlist, paged.
     */
    @GET("users/{userId}/playlists/{playlistId}/recordings")
    fun getUserPlaylistItems(
            @Path("userId") user_id: Int,
            @Path("playlistId") id: Int,
            @Query("page") page: Int,
            @Query("per_page") per_page: Int,
            @Query("sorters") sorters: String?,
            @Query("q") query: String?
    ): Call<ItemsListResponse<RecordingResponse>>

    /**
     * Unlike the other paged lists, sorters and q are non-null here. The caller must supply both,
     * and both are always in the query.
     */
    @GET("users/{userId}/contests")
    fun getUserContests(
            @Path("userId") id: Int,
            @Query("page") page: Int,
            @Query("per_page") per_page: Int,
            @Query("sorters") sorters: String,
            @Query("q") query: String
    ): Call<ItemsListResponse<ContestResponse>>

    /**
     * A bodyless POST keyed only by user id; the DELETE below removes it.
     */
    @POST("users/{userId}/notify")
    fun notifyWhenUserSing(
            @Path("userId") id: Int
    ): Call<MessageResponse>

    /**
     * Pairs with notifyWhenUserSing on the same path.
     */
    @DELETE("users/{userId}/notify")
    fun removeNotifyWhenUserSing(
            @Path("userId") id: Int
    ): Call<MessageResponse>


    /**
     * The placeholder is named item_id, but the value is a user id.
     */
    @POST("users/{item_id}/block")
    fun blockUser(
            @Path("item_id") id: Int
    ): Call<MessageResponse>

    /**
     * Pairs with blockUser on the same path.
     */
    @DELETE("users/{item_id}/block")
    fun unBlockUser(
            @Path("item_id") id: Int
    ): Call<MessageResponse>


    /**
     * amount is a required Int and anonymous a required Boolean; message is dropped when null.
     */
    @FormUrlEncoded
    @POST("users/{user_id}/snap")
    fun snapUser(
            @Path("user_id") id: Int,
            @Field("amount") amount: Int,
            @Field("anonymous") anonymous: Boolean,
            @Field("message") message: String?
    ): Call<MessageResponse>


    /**
     * Blocked users are paged as UserResponse items.
     */
    @GET("user/blocking")
    fun getBlockedUsers(
            @Query("page") page: Int,
            @Query("per_page") per_page: Int,
            @Query("sorters") sorters: String?,
            @Query("q") query: String?
    ): Call<ItemsListResponse<UserResponse>>


    /**
     * Songs by artist, paged.
     */
    @GET("artists/{artistId}/songs")
    fun getArtistSongs(
            @Path("artistId") id: Int,
            @Query("page") page: Int,
            @Query("per_page") per_page: Int,
            @Query("sorters") sorters: String?,
            @Query("q") query: String?
    ): Call<ItemsListResponse<SongResponse>>


    /**
     * Duet songs by artist, decoded as SongResponse.
     */
    @GET("artists/{artistId}/duets")
    fun getArtistDuetSongs(
        @Path("artistId") id: Int,
        @Query("page") page: Int,
        @Query("per_page") per_page: Int,
        @Query("sorters") sorters: String?,
        @Query("q") query: String?
    ): Call<ItemsListResponse<SongResponse>>


    /**
     * Takes no paging parameters, yet the reply is still typed as ItemsListResponse.
     */
    @GET("artists/{artistId}/genres")
    fun getArtistGenres(
        @Path("artistId") id: Int
    ): Call<ItemsListResponse<GenreResponse>>


    /**
     * Songs in a genre, paged.
     */
    @GET("genres/{genreId}/songs")
    fun getGenreSongs(
        @Path("genreId") id: Int,
        @Query("page") page: Int,
        @Query("per_page") per_page: Int,
        @Query("sorters") sorters: String?,
        @Query("q") query: String?
    ): Call<ItemsListResponse<SongResponse>>


    /**
     * Catalogue listing of artists with the standard query set.
     */
    @GET("artists")
    fun getArtists(
            @Query("page") page: Int,
            @Query("per_page") per_page: Int,
            @Query("sorters") sorters: String?,
            @Query("q") query: String?
    ): Call<ItemsListResponse<ArtistResponse>>

    /**
     * Catalogue listing of songs.
     */
    @GET("songs")
    fun getSongs(
            @Query("page") page: Int,
            @Query("per_page") per_page: Int,
            @Query("sorters") sorters: String?,
            @Query("q") query: String?
    ): Call<ItemsListResponse<SongResponse>>

    /**
     * User search and listing; q carries the search text when set.
     */
    @GET("users")
    fun getUsers(
            @Query("page") page: Int,
            @Query("per_page") per_page: Int,
            @Query("sorters") sorters: String?,
            @Query("q") query: String?
    ): Call<ItemsListResponse<UserResponse>>

    /**
     * Single artist by id.
     */
    @GET("artists/{artistId}")
    fun getArtist(
            @Path("artistId") id: Int
    ): Call<ArtistResponse>

    /**
     * Membership orders, paged as PaymentHistoryResponse.
     */
    @GET("user/orders/memberships")
    fun getActiveMemberships(
            @Query("page") page: Int,
            @Query("per_page") per_page: Int,
            @Query("sorters") sorters: String?,
            @Query("q") query: String?
    ): Call<ItemsListResponse<PaymentHistoryResponse>>

    /**
     * Received memberships, same shape.
     */
    @GET("user/orders/memberships/received")
    fun getReceivedMemberships(
            @Query("page") page: Int,
            @Query("per_page") per_page: Int,
            @Query("sorters") sorters: String?,
            @Query("q") query: String?
    ): Call<ItemsListResponse<PaymentHistoryResponse>>

    /**
     * Received subscriptions, same item type as getActiveSubscriptions.
     */
    @GET("user/subscriptions/received")
    fun getReceivedSubscriptions(
            @Query("page") page: Int,
            @Query("per_page") per_page: Int,
            @Query("sorters") sorters: String?,
            @Query("q") query: String?
    ): Call<ItemsListResponse<PaymentHistoryResponse>>

    /**
     * Subscription ids are Strings here and decode as SubscriptionHistoryResponse.
     */
    @GET("user/subscriptions/{subscriptionId}")
    fun getSubscription(
            @Path("subscriptionId") id: String
    ): Call<SubscriptionHistoryResponse>

    /**
     * Payment history for one subscription, paged.
     */
    @GET("user/subscriptions/{subscriptionId}/history")
    fun getSubscriptionPayments(
            @Path("subscriptionId") id: String,
            @Query("page") page: Int,
            @Query("per_page") per_page: Int,
            @Query("sorters") sorters: String?,
            @Query("q") query: String?
    ): Call<ItemsListResponse<SubscriptionPaymentResponse>>


    /**
     * Cancels by String id with DELETE and no body.
     */
    @DELETE("user/subscriptions/{subscriptionId}")
    fun cancelSubscription(
            @Path("subscriptionId") id: String
    ): Call<MessageResponse>


    /**
     * Product details by Int id.
     */
    @GET("shop/products/{product_id}")
    fun getShopProductDetails(
            @Path("product_id") id: Int
    ): Call<ShopProductResponse>

    /**
     * Categories take only page and per_page.
     */
    @GET("shop/categories")
    fun getShopCategories(
            @Query("page") page: Int,
            @Query("per_page") per_page: Int
    ): Call<ItemsListResponse<ShopCategoryResponse>>


    /**
     * Takes no parameters and returns a single ShopPaymentMethodsResponse.
     */
    @GET("shop/payment-methods")
    fun getPaymentMethods(): Call<ShopPaymentMethodsResponse>


    /**
     * Artwork media, paged as ImageResponse.
     */
    @GET("media/artwork")
    fun getMediaArtworks(
            @Query("page") page: Int,
            @Query("per_page") per_page: Int,
            @Query("sorters") sorters: String?,
            @Query("q") query: String?
    ): Call<ItemsListResponse<ImageResponse>>

    /**
     * Contest media, same shape and item type.
     */
    @GET("media/contests")
    fun getMediaContests(
            @Query("page") page: Int,
            @Query("per_page") per_page: Int,
            @Query("sorters") sorters: String?,
            @Query("q") query: String?
    ): Call<ItemsListResponse<ImageResponse>>


    /**
     * All recordings, paged.
     */
    @GET("recordings")
    fun getRecordings(
            @Query("page") page: Int,
            @Query("per_page") per_page: Int,
            @Query("sorters") sorters: String?,
            @Query("q") query: String?
    ): Call<ItemsListResponse<RecordingResponse>>

    /**
     * Jams listing, decoded as RecordingResponse.
     */
    @GET("jams")
    fun getJams(
            @Query("page") page: Int,
            @Query("per_page") per_page: Int,
            @Query("sorters") sorters: String?,
            @Query("q") query: String?
    ): Call<ItemsListResponse<RecordingResponse>>

    /**
     * The path is an absolute URL, so Retrofit ignores the base URL for this call. {env} sits
     * inside the first path segment and is substituted and percent-encoded like any other path
     * value.
     */
    @GET("https://s3.amazonaws.com/example-{env}/assets/countries.json")
    fun downloadJsonFile(
            @Path("env") s3env: String
    ): Call<List<CountryResponse>>

    @GET
    @Streaming
    fun downloadFile(@Url fileUrl: String?): Call<ResponseBody>

    /**
     * The current user's recordings filtered by a path tag, with the tag percent-encoded.
     */
    @GET("user/recordings/tag/{tagText}")
    fun getMyRecordingsByTag(
        @Path("tagText") tagText: String,
        @Query("page") page: Int,
        @Query("per_page") per_page: Int,
        @Query("sorters") sorters: String?,
        @Query("q") query: String?
    ): Call<ItemsListResponse<RecordingResponse>>

    /**
     * q is required, and the reply is a plain JSON array of strings.
     */
    @GET("recordings/tag")
    fun getTagsForRecording(
        @Query("q") query: String
    ): Call<List<String>>

    /**
     * Public recordings for a tag, paged.
     */
    @GET("tag/{tagText}/recording")
    fun getRecordingsByTag(
        @Path("tagText") tagText: String,
        @Query("page") page: Int,
        @Query("per_page") per_page: Int,
        @Query("sorters") sorters: String?,
        @Query("q") query: String?
    ): Call<ItemsListResponse<RecordingResponse>>

    /**
     * Two path values, user id and tag, before the usual paging set.
     */
    @GET("users/{user_id}/recordings/tag/{tagText}")
    fun getRecordingsByTagForUser(
        @Path("user_id") id: Int,
        @Path("tagText") tagText: String,
        @Query("page") page: Int,
        @Query("per_page") per_page: Int,
        @Query("sorters") sorters: String?,
        @Query("q") query: String?
    ): Call<ItemsListResponse<RecordingResponse>>

    /**
     * Featured recordings for a user, paged.
     */
    @GET("users/{user_id}/recordings/featured")
    fun getUserFeaturedRecordings(
        @Path("user_id") id: Int,
        @Query("page") page: Int,
        @Query("per_page") per_page: Int,
        @Query("sorters") sorters: String?,
        @Query("q") query: String?
    ): Call<ItemsListResponse<RecordingResponse>>

    /**
     * Circles of another user, paged as InnerCircleResponse.
     */
    @GET("users/{user_id}/inner-circles")
    fun getUserInnerCircles(
        @Path("user_id") id: Int,
        @Query("page") page: Int,
        @Query("per_page") per_page: Int,
        @Query("sorters") sorters: String?,
        @Query("q") query: String?
    ): Call<ItemsListResponse<InnerCircleResponse>>

    /**
     * The shared segment distinguishes this list from getUserInnerCircles.
     */
    @GET("users/{user_id}/inner-circles/shared")
    fun getUserSharedInnerCircles(
        @Path("user_id") id: Int,
        @Query("page") page: Int,
        @Query("per_page") per_page: Int,
        @Query("sorters") sorters: String?,
        @Query("q") query: String?
    ): Call<ItemsListResponse<InnerCircleResponse>>

    /**
     * Distribution products take only page and per_page.
     */
    @GET("shop/categories/distribute")
    fun getShopDistributionProducts(
        @Query("page") page: Int,
        @Query("per_page") per_page: Int
    ): Call<ItemsListResponse<ShopDistributionProductResponse>>

    /**
     * recipients[] repeats once per id, and an empty list omits it. quantity and anonymous are
     * required; message is dropped when null.
     */
    @FormUrlEncoded
    @POST("user/distribute/{product_id}")
    fun distributeProduct(
        @Path("product_id") productId: Int,
        @Field("recipients[]") recipients: List<Int>,
        @Field("quantity") quantity: Int,
        @Field("anonymous") anonymous: Boolean,
        @Field("message") message: String?
    ): Call<MessageResponse>

    /**
     * The slug is a String path value. The product options variant below adds a products segment.
     */
    @GET("shop/categories/{slug}")
    fun getShopProducts(
        @Path("slug") id: String,
        @Query("page") page: Int,
        @Query("per_page") per_page: Int
    ): Call<ItemsListResponse<ShopProductResponse>>

    /**
     * The same slug path plus products; items are typed as MessageResponse.
     */
    @GET("shop/categories/{slug}/products")
    fun getShopProductsOptions(
        @Path("slug") id: String,
        @Query("page") page: Int,
        @Query("per_page") per_page: Int
    ): Call<ItemsListResponse<MessageResponse>>

    /**
     * Both socket_id and channel_name are required form fields, and the reply decodes into
     * PusherAuthResponse.
     */
    @FormUrlEncoded
    @POST("broadcasting/auth")
    fun pusherAuth(
            @Field("socket_id") socketId: String,
            @Field("channel_name") channelName: String
    ): Call<PusherAuthResponse>
}
