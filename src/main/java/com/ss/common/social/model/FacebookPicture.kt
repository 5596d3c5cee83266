/*
 * Wraps the nested data object of the Graph picture field.
 */
package com.ss.common.social.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class FacebookPicture(
    @SerializedName("data")
    val data: FacebookPictureData
)
