/*
 * After each fetch on a badges list, sets the badges tab's list title to a count string formatted
 * from the given view's total.
 */
package com.ss.scenes.user.pager

import com.ss.App
import com.ss.R
import com.ss.scenes.base.rv.widget.PlaylistsRecyclerView
import com.ss.scenes.base.rv.widget._BaseRecyclerView

internal class BadgesItemsFetchListener(
    private val fragment: UserProfileTabBadgesFragment,
    private val view: PlaylistsRecyclerView
) : _BaseRecyclerView.ItemsFetchListener {

    override fun onFetch(itemsCount: Int, fullyLoaded: Boolean) {
        fragment.rvTabBadges?.itemsListTitle = App.context.getString(R.string.badges_count, view.total)
    }
}
