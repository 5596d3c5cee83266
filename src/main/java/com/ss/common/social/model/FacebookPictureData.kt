/*
 * Holds the picture URL read from Graph picture.data.url.
 */
package com.ss.common.social.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class FacebookPictureData(
    @SerializedName("url")
    val url: String
)
