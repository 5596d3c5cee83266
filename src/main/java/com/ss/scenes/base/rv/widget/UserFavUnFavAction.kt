/*
 * Applies a user favorite toggle to the list: it sets the flag and clears notification on
 * unfavorite, then either removes the user from the current user's own favorites list or redraws
 * the row anywhere else.
 */
package com.ss.scenes.base.rv.widget

import com.ss.common.Pref
import com.ss.common.backend.api.UserResponse

private class UserFavUnFavAction(private val item: UserResponse,
                                 private val isToFav: Boolean,
                                 private val rv: _BaseRecyclerView<in UserResponse>)
    : () -> Unit {

    override fun invoke() {
        item.favorited = isToFav

        // Unfavoriting also drops the notify flag; favoriting leaves it as it was.
        if (!isToFav) {
            item.notified = false
        }

        val rv = rv

        if (rv is FavoriteUsersRecyclerView ||
                rv is FavoriteItemsSwitchableRecyclerView) {
            val userId = Pref.user?.id
            val isMyContent = userId == this.rv.userId

            if (isMyContent) {
                this.rv.removeItem(item)
            } else {
                rv.updateItem(item, item)
            }
        } else {
            rv.updateItem(item, item)
        }

    }
}
