package com.ss.common.backend

import com.ss.common.Constants
import com.ss.common.Pref
import com.ss.common.backend.api.ArtistResponse
import com.ss.common.backend.api.BadgeResponse
import com.ss.common.backend.api.GenreResponse
import com.ss.common.backend.api.ItemsListResponse
import com.ss.common.backend.api.MessageResponse
import com.ss.common.backend.api.RecordingResponse
import com.ss.common.backend.api.SongResponse
import com.ss.common.backend.api.UserResponse
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

// Song, badge, artist, genre and user listing calls, each wrapped as an observable that runs on
// the IO scheduler and is observed on the main thread.
object BackendManager {
    /**
     * Unlike the other list calls, no argument has a default here. Every caller supplies pageSize,
     * sorters and query, passing null where unused.
     */
    fun getRecentSongs(page:Int,pageSize:Int,sorters: String?,query: String?): Observable<ItemsListResponse<SongResponse>> {
        val call = api.getRecentSongs(page,pageSize,sorters,query)
        val base = baseCall<ItemsListResponse<SongResponse>>(call,"getRecentSongs")
        // subscribeOn moves the subscription, and so the work set up in base, onto the IO
        // scheduler. observeOn delivers results and errors on the Android main thread, so
        // subscribers can update views directly. Dropping either changes which thread the request
        // or the callbacks run on.
        return Observable.create<ItemsListResponse<SongResponse>>(base)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())

    }

    /**
     * userId comes after parameters that have defaults. A caller relying on those defaults must
     * pass userId by name, as in getUserBadges(page = 1, userId = 7).
     */
    fun getUserBadges(page: Int,pageSize: Int= Constants.PER_PAGE,sorters: String? = null,query: String? = null,userId:Int) : Observable<ItemsListResponse<BadgeResponse>> {
        // The API takes userId first, ahead of the paging arguments, unlike this method's own
        // parameter order.
        val call = api.getUserBadges(userId,page, pageSize, sorters,query)
        val base = baseCall<ItemsListResponse<BadgeResponse>>(call, "getUserBadges")
        return Observable.create<ItemsListResponse<BadgeResponse>>(base)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())

    }

    fun getArtists(page: Int,pageSize: Int= Constants.PER_PAGE,sorters: String? = null,query: String? = null) : Observable<ItemsListResponse<ArtistResponse>> {
        val call = api.getArtists(page, pageSize, sorters, query)
        val base = baseCall<ItemsListResponse<ArtistResponse>>(call,"getArtists")
        return Observable.create<ItemsListResponse<ArtistResponse>>(base)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * This fetches a single artist with no paging, so no page, size, sort or query is sent.
     */
    fun getArtist(artistId: Int) : Observable<ArtistResponse> {
        val call = api.getArtist(artistId)
        val base = baseCall<ArtistResponse>(call,"getArtist")
        return Observable.create<ArtistResponse>(base)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    fun getRelatedArtists(artistId: Int,page: Int,pageSize: Int= Constants.PER_PAGE,sorters: String? = null,query: String? = null) : Observable<ItemsListResponse<ArtistResponse>> {
        val call = api.getRelatedArtists(artistId, page, pageSize, sorters, query)
        val base = baseCall<ItemsListResponse<ArtistResponse>>(call,"getRelatedArtists")
        return Observable.create<ItemsListResponse<ArtistResponse>>(base)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * userId and isCurrentUser have no defaults and follow defaulted parameters. Callers skipping
     * pageSize, sorters or query must name them.
     */
    fun getFavoriteArtists(page: Int,pageSize: Int= Constants.PER_PAGE,sorters: String? = null,query: String? = null,userId: Int, isCurrentUser: Boolean) : Observable<ItemsListResponse<ArtistResponse>> {

        // Pref.user is dereferenced only when isCurrentUser is true, so a caller that sets
        // isCurrentUser with no stored user gets a NullPointerException before any request is
        // built. The own-favorites endpoint is used only when the id also matches the stored user.
        // Otherwise this falls back to the per-user endpoint, the same one used when isCurrentUser
        // is false.
        val call = when {
            isCurrentUser -> when {
                userId == Pref.user!!.id -> api.getFavoriteArtists(page, pageSize, sorters, query)
                else -> api.getUserFavoriteArtists(userId, page, pageSize, sorters, query)
            }
            else -> api.getUserFavoriteArtists(userId, page, pageSize, sorters, query)
        }

        val base = baseCall<ItemsListResponse<ArtistResponse>>(call,"getFavoriteArtists")
        return Observable.create<ItemsListResponse<ArtistResponse>>(base)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    fun getArtistSongs(artistId: Int,page: Int,pageSize: Int= Constants.PER_PAGE,sorters: String? = null,query: String? = null) : Observable<ItemsListResponse<SongResponse>> {
        val call = api.getArtistSongs(artistId, page, pageSize, sorters, query)
        val base = baseCall<ItemsListResponse<SongResponse>>(call,"getArtistSongs")
        return Observable.create<ItemsListResponse<SongResponse>>(base)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    fun getArtistDuetSongs(artistId: Int,page: Int,pageSize: Int= Constants.PER_PAGE,sorters: String? = null,query: String? = null) : Observable<ItemsListResponse<SongResponse>> {
        val call = api.getArtistDuetSongs(artistId, page, pageSize, sorters, query)
        val base = baseCall<ItemsListResponse<SongResponse>>(call,"getArtistDuetSongs")
        return Observable.create<ItemsListResponse<SongResponse>>(base)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    fun getArtistRecordings(artistId: Int,page: Int,pageSize: Int= Constants.PER_PAGE,sorters: String? = null,query: String? = null) : Observable<ItemsListResponse<RecordingResponse>> {
        val call = api.getArtistRecordings(artistId, page, pageSize, sorters, query)
        val base = baseCall<ItemsListResponse<RecordingResponse>>(call,"getArtistRecordings")
        return Observable.create<ItemsListResponse<RecordingResponse>>(base)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Genres for one artist are requested without paging arguments. The whole list comes back in
     * one ItemsListResponse.
     */
    fun getArtistGenres(artistId: Int) : Observable<ItemsListResponse<GenreResponse>> {
        val call = api.getArtistGenres(artistId)
        val base = baseCall<ItemsListResponse<GenreResponse>>(call,"getArtistGenres")
        return Observable.create<ItemsListResponse<GenreResponse>>(base)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * The MessageResponse is emitted on the main thread like every other call here. The label
     * passed to baseCall is "favArtist", not the method name.
     */
    fun favoriteArtist(artistId: Int) : Observable<MessageResponse> {
        val call = api.favoriteArtist(artistId)
        val base = baseCall<MessageResponse>(call,"favArtist")
        return Observable.create<MessageResponse>(base)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    fun unfavoriteArtist(artistId: Int) : Observable<MessageResponse> {
        val call = api.unfavoriteArtist(artistId)
        val base = baseCall<MessageResponse>(call,"unfavArtist")
        return Observable.create<MessageResponse>(base)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    fun getGenres(page: Int, pageSize: Int= Constants.PER_PAGE, sorters: String? = null, query: String? = null): Observable<ItemsListResponse<GenreResponse>> {
        val call = api.getGenres(page, pageSize, sorters, query)
        val base = baseCall<ItemsListResponse<GenreResponse>>(call,"getGenres")
        return Observable.create<ItemsListResponse<GenreResponse>>(base)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    fun getGenreSongs(genreId: Int,page: Int,pageSize: Int= Constants.PER_PAGE,sorters: String? = null,query: String? = null) : Observable<ItemsListResponse<SongResponse>> {
        val call = api.getGenreSongs(genreId,page, pageSize, sorters, query)
        val base = baseCall<ItemsListResponse<SongResponse>>(call,"getGenreSongs")
        return Observable.create<ItemsListResponse<SongResponse>>(base)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    fun getGenreRecordings(genreId: Int,page: Int,pageSize: Int= Constants.PER_PAGE,sorters: String? = null,query: String? = null) : Observable<ItemsListResponse<RecordingResponse>> {
        val call = api.getGenreRecordings(genreId,page, pageSize, sorters, query)
        val base = baseCall<ItemsListResponse<RecordingResponse>>(call,"getGenreRecordings")
        return Observable.create<ItemsListResponse<RecordingResponse>>(base)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    fun getUsers(page: Int,pageSize: Int= Constants.PER_PAGE,sorters: String? = null,query: String? = null) : Observable<ItemsListResponse<UserResponse>> {
        val call = api.getUsers(page, pageSize, sorters, query)
        // The label given to baseCall is "getMembers", not "getUsers".
        val base = baseCall<ItemsListResponse<UserResponse>>(call,"getMembers")
        return Observable.create<ItemsListResponse<UserResponse>>(base)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    fun getFavoriteUsers(page: Int,pageSize: Int= Constants.PER_PAGE,sorters: String? = null,query: String? = null,userId: Int, isCurrentUser: Boolean) : Observable<ItemsListResponse<UserResponse>> {

        // Same routing as getFavoriteArtists. isCurrentUser alone is not enough: userId must also
        // equal Pref.user's id to reach the endpoint that takes no user id. With isCurrentUser
        // true and no stored user, the !! throws.
        val call = when {
            isCurrentUser -> when {
                userId == Pref.user!!.id -> api.getFavoriteUsers(page, pageSize, sorters, query)
                else -> api.getUserFavoriteUsers(userId, page, pageSize, sorters, query)
            }
            else -> api.getUserFavoriteUsers(userId, page, pageSize, sorters, query)
        }
        val base = baseCall<ItemsListResponse<UserResponse>>(call,"getFavoriteUsers")
        return Observable.create<ItemsListResponse<UserResponse>>(base)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

}
