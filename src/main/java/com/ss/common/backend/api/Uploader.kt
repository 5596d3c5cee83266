/*
 * Retrofit interface that sends a recording and its options as one multipart POST to the uploader
 * path, resolved against the client's base URL, returning a call that yields the created recording
 * wrapped in a message response.
 */
package com.ss.common.backend.api

import okhttp3.MultipartBody
import retrofit2.Call
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

interface Uploader {
    /**
     * Retrofit skips a null part and adds one part per list element, so the part, cover, media id
     * and the circle, contest or mention lists can be left out.
     */
    @Multipart
    @POST("uploader")
    fun upload(
            @Part uuid: MultipartBody.Part,
            @Part recording: MultipartBody.Part,

            @Part extra: MultipartBody.Part,

            @Part membersOnly: MultipartBody.Part,
            @Part info: MultipartBody.Part,
            @Part meta: MultipartBody.Part,
            @Part device: MultipartBody.Part,
            @Part part: MultipartBody.Part?,

            @Part viewOnProfile: MultipartBody.Part,
            @Part allowDuets: MultipartBody.Part,
            @Part allowComments: MultipartBody.Part,
            @Part allowLoves: MultipartBody.Part,
            @Part allowShare: MultipartBody.Part,

            @Part trackViews: MultipartBody.Part,

            @Part offensive: MultipartBody.Part,

            @Part mmsb: MultipartBody.Part,

            @Part tags: MultipartBody.Part,

            @Part innerCircles:kotlin.collections.List<MultipartBody.Part>?,
            @Part contests:kotlin.collections.List<MultipartBody.Part>?,

            @Part mentions:kotlin.collections.List<MultipartBody.Part>?,
            @Part coverFile: MultipartBody.Part?,
            @Part mediaId: MultipartBody.Part?
    ): Call<BaseMessageResponse<RecordingResponse>>
}
