/*
 * Shows contests as rows in a recycler list and fills each row from a ContestResponse. The
 * adapter's layoutRes picks the row layout from the owning list's mode, and the view holder
 * inflates that layout. bind looks up every child view as nullable, so a layout that lacks one of
 * them skips that part. Tapping a row either opens the contest details or, in picker mode, asks
 * the list to select the item.
 */
package com.ss.scenes.base.rv.adapters

import android.text.method.LinkMovementMethod
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.mcxiaoke.koi.ext.onClick
import com.ss.R
import com.ss.common.backend.api.ContestResponse
import com.ss.common.extensions.inflate
import com.ss.common.extensions.loadImg
import com.ss.common.extensions.prepareForPremiumUser
import com.ss.common.extensions.prepareForUser
import com.ss.common.extensions.showOrHide
import com.ss.common.extensions.formatDateExtended
import com.ss.common.extensions.prepareMentionsString
import com.ss.scenes.base.rv.widget.ContestsRecyclerView
import com.ss.scenes.base.rv.widget.UpcomingContestsRecyclerView
import com.ss.scenes.base.rv.widget._BaseRecyclerView
import com.ss.scenes.base.rv.widget.onDotsIconClick
import com.ss.scenes.contests.ContestDetailsFragment
import com.ss.scenes.user.UserProfileFragment

class ContestsDelegateAdapter(rv: _BaseRecyclerView<ContestResponse>) : _BaseDelegateAdapter<ContestResponse>(rv) {

    /**
     * Picker mode is checked before detailed UI, so a ContestsRecyclerView with both flags set
     * still gets item_contest_picker. A missing list, or any other list type, falls back to
     * item_contest.
     */
    override val layoutRes: Int get() {
        return rv?.run {

            if (isPickerMode)
                R.layout.item_contest_picker
            else {
                (this as? ContestsRecyclerView)?.run {
                    if (isDetailedUI)
                        R.layout.item_contest_paddings
                    else
                        R.layout.item_contest
                } ?: R.layout.item_contest
            }
        } ?: R.layout.item_contest
    }

    override fun onCreateViewHolder(parent: ViewGroup): _BaseTurnsViewHolder<ContestResponse> {
        return TurnsViewHolder(parent)
    }

    /**
     * layoutRes is read only when the holder is created, so a later mode change does not
     * re-inflate existing holders.
     */
    inner class TurnsViewHolder(parent: ViewGroup) :
            _BaseTurnsViewHolder<ContestResponse>(parent.inflate(layoutRes)) {

        override fun bind(item: ContestResponse) {
            // If the list or its info is gone, bind returns early and leaves the row's earlier
            // content in place.
            val rv = rv ?: return
            val rvInfo = rvInfo ?: return

            val contestCoverView: ImageView? = itemView.findViewById(R.id.contestCoverView)
            val contestTitleView: TextView? = itemView.findViewById(R.id.contestTitleView)
            val contestDescriptionView: TextView? = itemView.findViewById(R.id.contestDescriptionView)
            val contestMembersCountView: TextView? = itemView.findViewById(R.id.contestMembersCountView)

            val contestOwnerContainer: View? = itemView.findViewById(R.id.contestOwnerContainer)
            val contestOwnerTitleView: TextView? = itemView.findViewById(R.id.contestOwnerTitleView)
            val userInfoContainerView: View? = itemView.findViewById(R.id.userInfoContainerView)

            val contestDateContainer: View? = itemView.findViewById(R.id.contestDateContainer)
            val contestDateView: TextView? = itemView.findViewById(R.id.contestDateView)

            val dotsIconView: View? = itemView.findViewById(R.id.dotsIconView)
            val selectedIcon: View? = itemView.findViewById(R.id.contestSelectedIcon)
            val unselectedIcon: View? = itemView.findViewById(R.id.contestUnSelectedIcon)

            val creator = item.user

            contestCoverView?.loadImg(item.cover)
            contestTitleView?.text = item.name
            contestDescriptionView?.apply {
                movementMethod = LinkMovementMethod.getInstance()
                text = item.description?.prepareMentionsString(false, 13f, 2)
            }
            // A null count is shown as "0".
            contestMembersCountView?.text = (item.participants_count ?: 0).toString()

            // Tapping the owner does nothing when there is no creator or when the list is in
            // picker mode.
            contestOwnerContainer?.onClick {
                creator?.also {
                    if (!rv.isPickerMode)
                        rvInfo.activity.gotoFragment(UserProfileFragment.newInstance(it, rvInfo))
                }
            }
            contestOwnerTitleView?.prepareForPremiumUser(creator)
            userInfoContainerView?.prepareForUser(creator)

            dotsIconView?.onClick {
                onDotsIconClick(item, itemView)
            }

            // A row counts as selected when its item equals the list's selectedItem. Exactly one
            // of the two icons is shown.
            val isSelectedItem = item == rv.selectedItem
            selectedIcon?.showOrHide(isSelectedItem)
            unselectedIcon?.showOrHide(!isSelectedItem)

            // The date row is visible only in an UpcomingContestsRecyclerView, but its text is set
            // in every mode. A null start_at gives null text.
            contestDateContainer?.showOrHide(rv is UpcomingContestsRecyclerView)
            contestDateView?.text = item.start_at?.formatDateExtended()

            // The click handler uses the item from this bind, so it acts on the contest the row
            // currently shows.
            itemView.onClick {

                if (!rv.isPickerMode) {

                    rvInfo.activity.gotoFragment(ContestDetailsFragment.newInstance(item, rvInfo))
                } else {

                    rv.selectNewItem(item)
                }
            }
        }
    }
}
