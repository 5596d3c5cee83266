/*
 * Mutable, serializable set of profile fields for an update; every field is nullable, and photo
 * and cover default to LocalImageItem(null, false) rather than null.
 */
package com.ss.common.backend.api

import java.io.Serializable
import java.util.Date

data class UpdateUserModel (
        var name: String? = null,
        var nameIsPrivate: Boolean? = null,
        var dob: Date? = null,
        var dobIsPrivate: Boolean? = null,
        var gender: String? = null,
        var bio: String? = null,
        var photo: LocalImageItem? = LocalImageItem(null, false),
        var cover: LocalImageItem? = LocalImageItem(null, false),
        var country: String? = null,
        var status: String? = null,
        var favoritesIsPrivate: Boolean? = null
):Serializable {
        /**
         * Seeds the model from a fetched user: both name and birth date privacy flags start true,
         * and status stays null.
         */
        constructor(user: UserResponse): this(
                user.name,
                true,
                user.dob,
                true,
                user.gender,
                user.bio,
                LocalImageItem(user.photo, false),
                LocalImageItem(user.cover, false),
                user.country,
                null,
                user.settings?.let{
                        // Only an explicit false marks favorites private; null settings or a null
                        // flag give false.
                        it.public_favorites == false
                } ?: false
        )
}
