/*
 * Gson target for the Graph "me" response; accessToken has no JSON key and is set after parsing.
 * getScreenName joins first and last name and strips whitespace, so "Ann Marie" and "Li" give
 * "AnnMarieLi", and two nulls give "".
 */
package com.ss.common.social.model

import androidx.annotation.Keep
import com.facebook.AccessToken
import com.google.gson.annotations.SerializedName

@Keep
data class FacebookLoginData(
    @SerializedName("id")
    val id: String?,

    @SerializedName("first_name")
    val firstName: String?,

    @SerializedName("last_name")
    val lastName: String?,

    @SerializedName("link")
    val link: String?,

    @SerializedName("email")
    val email: String?,

    @SerializedName("name")
    val name: String,

    @SerializedName("picture")
    val picture: FacebookPicture?,

    var accessToken: AccessToken?
) {
    fun getScreenName() = "${firstName.orEmpty()}${lastName.orEmpty()}".replace("\\s".toRegex(), "")
}
