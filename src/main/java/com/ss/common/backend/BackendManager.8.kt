package com.ss.common.backend

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.ss.App
import com.ss.common.Constants
import com.ss.common.backend.api.CountryResponse
import com.ss.common.backend.api.ImageResponse
import com.ss.common.backend.api.ItemsListResponse
import com.ss.common.backend.api.MbThreadResponse
import com.ss.common.backend.api.MessageResponse
import com.ss.common.backend.api.RecordingResponse
import com.ss.common.backend.api.ReportReasonResponse
import com.ss.common.backend.api.UserResponse
import com.ss.common.extensions.getStringFromAssets
import retrofit2.Call
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

object BackendManager {
    /**
     * Dates are read with Constants.DATE_TIME_FORMAT, and lenient mode accepts JSON that strict
     * parsing would reject.
     */
    private val gson: Gson = GsonBuilder().setDateFormat(Constants.DATE_TIME_FORMAT).setLenient().create()

    fun loadCountriesJson(): Observable<List<CountryResponse>> {
        // Reads and parses the asset on the io scheduler and delivers the list on the main thread.
        return Observable.create<List<CountryResponse>> { subscriber ->
            val json = App.context.getStringFromAssets("countries.json")
            // Unparseable asset content yields an empty list
            val countries = try {
                // The TypeToken keeps the element type, which erasure removes from a plain List
                // class. Without it Gson would not build CountryResponse elements.
                Gson().fromJson<List<CountryResponse>>(json, object : TypeToken<List<CountryResponse>>() {}.type)
            } catch (ex: Exception) {
                // A parse failure becomes null, so the orEmpty below still emits one list and the
                // error never reaches the subscriber.
                null
            }
            subscriber.onNext(countries.orEmpty())
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Page and query arguments are passed through unchanged, and sorters and query stay null when
     * omitted. pageSize defaults to Constants.PER_PAGE here and in the methods below.
     */
    fun getMediaArtworks(page: Int, pageSize: Int = Constants.PER_PAGE,
                         sorters: String? = null,
                         query: String? = null): Observable<ItemsListResponse<ImageResponse>> {
        return baseCall(api.getMediaArtworks(page, pageSize, sorters, query), "getMediaArtworks")
    }

    fun getTagsForRecording(query: String): Observable<List<String>> {
        return baseCall(api.getTagsForRecording(query), "getTagsForRecording")
    }

    fun getRecordingsByTag(page: Int, pageSize: Int = Constants.PER_PAGE,
                         sorters: String? = null,
                         query: String? = null, tagText: String, userId: Int = 0): Observable<ItemsListResponse<RecordingResponse>> {
        // A userId of 0, the default, selects the endpoint without a user; any other value scopes
        // the tag search to that user.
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
        // The filter is a JSON object keyed by screen_name. For a contact "x" it is
        // {"screen_name":"x"}. Only page 1, with up to 15 users, is requested.
        return baseCall(api.getUsers(1, 15, null, "{\"screen_name\":\"" + Constants.SUPPORT_CONTACT + "\"}"), "getSupportContact")
                .map { itemsListResponse: ItemsListResponse<UserResponse> -> itemsListResponse.items?.firstOrNull() }
    }

    // Wraps a Retrofit call in an observable subscribed on io and observed on the main thread
    internal inline fun <reified T> baseCall(call: Call<T>, name: String): Observable<T> {
        return Observable.create(reasonCallError(call, name))
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }

}
