/*
 * Binds message-board thread rows in a recycler list, showing the title, reply count, cover image,
 * update date, an optional author block and a favorite/unfavorite pair of controls. The adapter
 * supplies the row layout and creates holders, and each holder's bind fills the views from the
 * item and wires its click handlers. Clicks on the author block or the row navigate through
 * rvInfo's activity to a user profile or to the thread. Favorite clicks go to toggleFavorites,
 * which calls the backend, flips the item's flag on success and asks the recycler view to redraw
 * that item, so bind runs again with the new state.
 */
package com.ss.scenes.base.rv.adapters

import android.annotation.SuppressLint
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.mcxiaoke.koi.ext.onClick
import com.ss.R
import com.ss.common.backend.BackendManager
import com.ss.common.backend.api.MbThreadResponse
import com.ss.common.backend.favoriteMbThread
import com.ss.common.backend.unFavoriteMbThread
import com.ss.common.extensions.alert
import com.ss.common.extensions.formatDateExtended
import com.ss.common.extensions.inflate
import com.ss.common.extensions.loadImg
import com.ss.common.extensions.prepareForPremiumUser
import com.ss.common.extensions.prepareForUser
import com.ss.common.extensions.showOrHide
import com.ss.scenes.base.rv.widget._BaseRecyclerView
import com.ss.scenes.messageboard.MessageBoardsFragment
import com.ss.scenes.user.UserProfileFragment

class MbThreadsDelegateAdapter(rv: _BaseRecyclerView<MbThreadResponse>)
    : _BaseDelegateAdapter<MbThreadResponse>(rv) {

    override val layoutRes: Int
        get() = R.layout.item_mb_thread

    override fun onCreateViewHolder(parent: ViewGroup): _BaseTurnsViewHolder<MbThreadResponse> {
        return TurnsViewHolder(parent)
    }

    inner class TurnsViewHolder(parent: ViewGroup)
        : _BaseTurnsViewHolder<MbThreadResponse>(parent.inflate(layoutRes)) {

        @SuppressLint("InflateParams", "SetTextI18n")
        override fun bind(item: MbThreadResponse) {
            with(itemView) {

                // Throws a NullPointerException when rv is null at bind time, and the result is
                // discarded.
                rv!!

                val threadTitleView = findViewById(R.id.threadTitleView) as TextView
                val threadSubtitleView = findViewById(R.id.threadSubtitleView) as TextView
                val threadCoverView = findViewById(R.id.threadCoverView) as ImageView
                val threadUpdateDateView = findViewById(R.id.threadUpdateDateView) as TextView
                val userContainer = findViewById<View>(R.id.userContainer)
                // The nullable cast lets the layout omit this view, and the safe calls below skip
                // it.
                val userNameView = findViewById(R.id.userNameView) as TextView?
                val userInfoContainerView = findViewById<View>(R.id.userInfoContainerView)
                val threadFavView = findViewById<View>(R.id.threadFavView)
                val threadUnFavView = findViewById<View>(R.id.threadUnFavView)

                threadTitleView.text = item.title
                // A null count renders as "0 replies".
                threadSubtitleView.text = "${item.replies_count ?: 0} replies"
                threadCoverView.loadImg(item.cover)
                threadUpdateDateView.text = item.updated_at?.formatDateExtended()

                val user = item.user
                // The author block is shown only when the thread has a user, and its click handler
                // does nothing when the user is null.
                userContainer?.showOrHide(user != null)
                userNameView?.prepareForPremiumUser(user)
                userInfoContainerView?.prepareForUser(user)
                userContainer?.onClick {
                    user?.let { rvInfo?.activity?.gotoFragment(UserProfileFragment.newInstance(
                            user = it, rvInfoInherited = rvInfo)) }
                }

                // Exactly one of the two controls is visible, and a null favorited counts as not
                // favorited, so the favorite control shows.
                threadFavView?.showOrHide(!(item.favorited ?: false))
                threadFavView?.onClick { toggleFavorites(item) }
                threadUnFavView?.showOrHide(item.favorited ?: false)
                threadUnFavView?.onClick { toggleFavorites(item) }

                // Tapping the row outside the inner controls opens the thread by its id.
                onClick {
                    rvInfo?.activity?.gotoFragment(MessageBoardsFragment.newThreadInstance(
                            threadId = item.id, rvInfoInherited = rvInfo))
                }
            }
        }
    }

    /**
     * isFav is read before the request, so the result is the opposite of the state at tap time;
     * for example, favorited null gives isFav false, calls favoriteMbThread and sets favorited to
     * true.
     */
    private fun toggleFavorites(item: MbThreadResponse) {
        val isFav = item.favorited == true
        val favFunc = if (isFav) BackendManager::unFavoriteMbThread
                        else BackendManager::favoriteMbThread

        rvInfo?.activity?.showOrHideProgress(true)
        // Because the call is a safe call, the request is only built and subscribed when rvInfo
        // and its subscriptions are non-null.
        rvInfo?.subscriptions?.add(favFunc(item.id).subscribe({ _ ->
            rvInfo?.activity?.showOrHideProgress(false)
            item.favorited = !isFav
            // Passing the same object as old and new makes the recycler view rebind the row, which
            // swaps the visible favorite control.
            rv?.updateItem(item, item)
        }, { error ->
            rvInfo?.activity?.showOrHideProgress(false)
            error.printStackTrace()
            // On failure the item keeps its flag and the user sees the error message.
            alert(error.localizedMessage)
        }))
    }
}
