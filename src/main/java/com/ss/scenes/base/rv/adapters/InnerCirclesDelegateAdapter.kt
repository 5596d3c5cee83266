/*
 * Renders inner circle rows in one of two modes, picked by whether the owning recycler view is an
 * InnerCirclesPickerRecyclerView. In picker mode rows use the picker layout and show a selected or
 * unselected icon, and a tap asks the recycler view to select the item. Otherwise a tap opens the
 * circle's details, and tapping the subtitle opens its user's profile. Each bind reads rv and
 * rvInfo from the base adapter and stops early if either is missing.
 */
package com.ss.scenes.base.rv.adapters

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.mcxiaoke.koi.ext.onClick
import com.ss.R
import com.ss.common.backend.api.InnerCircleResponse
import com.ss.common.extensions.formatDateExtended
import com.ss.common.extensions.inflate
import com.ss.common.extensions.prepareForPremiumUser
import com.ss.common.extensions.prepareForUser
import com.ss.common.extensions.showOrHide
import com.ss.scenes.base.rv.widget.InnerCirclesPickerRecyclerView
import com.ss.scenes.base.rv.widget._BaseRecyclerView
import com.ss.scenes.base.rv.widget.onDotsIconClick
import com.ss.scenes.innercircles.InnerCircleDetailsFragment
import com.ss.scenes.user.UserProfileFragment

class InnerCirclesDelegateAdapter(rv: _BaseRecyclerView<InnerCircleResponse>) :
    _BaseDelegateAdapter<InnerCircleResponse>(rv) {

    /**
     * Read again on each call, so the layout follows the current rv type. In picker mode it must
     * be a layout holding the selectedIcon and unSelectedIcon views.
     */
    override val layoutRes: Int
        get() = if (isIcPickerType()) R.layout.item_inner_circle_picker else R.layout.item_inner_circle

    inner class TurnsViewHolder(parent: ViewGroup) : _BaseTurnsViewHolder<InnerCircleResponse>(
        parent.inflate(layoutRes)
    ) {

        override fun bind(item: InnerCircleResponse) {
            itemView.also { itemView ->
                val rv = rv ?: return
                // When rv or rvInfo is null, bind returns before touching any view, so a recycled
                // row keeps whatever it last showed.
                val rvInfo = rvInfo ?: return
                val titleView = itemView.findViewById<TextView>(R.id.titleView)
                val subtitleView = itemView.findViewById<TextView>(R.id.subtitleView)
                val subtitleContainer = itemView.findViewById<View>(R.id.subtitleContainer)
                val userInfoContainerView = itemView.findViewById<View>(R.id.userInfoContainerView)
                val uploadDateView = itemView.findViewById<TextView>(R.id.uploadDateView)
                // Typed nullable because a layout may lack the dots icon. In that case
                // findViewById returns null and the safe call below skips the click listener.
                val dotsIconView = itemView.findViewById<View?>(R.id.dotsIconView)

                val user = item.user

                titleView.text = item.title
                subtitleView.prepareForPremiumUser(user)
                if (user != null) {
                    userInfoContainerView.prepareForUser(user)
                    subtitleContainer.onClick {
                        // In picker mode the listener is still attached, but a tap on the subtitle
                        // does nothing.
                        if (!isIcPickerType())
                            rvInfo.activity.gotoFragment(UserProfileFragment.newInstance(user, rvInfo))
                    }
                } else {
                    // Rows are recycled, so the listener from an earlier item that had a user is
                    // removed. Otherwise a tap here could open that earlier user's profile.
                    subtitleContainer.setOnClickListener(null)
                    subtitleContainer.isClickable = false
                }

                // A null created_at sets the text to null, which clears the date left from a
                // recycled row.
                uploadDateView.text = item.created_at?.formatDateExtended()

                dotsIconView?.onClick {
                    this@InnerCirclesDelegateAdapter.onDotsIconClick(item, itemView)
                }

                if (isIcPickerType()) {
                    initPickerRv(item)
                }

                itemView.onClick {
                    if (isIcPickerType()) {
                        rv.selectNewItem(item, !isIcPickerType())
                    } else {
                        rvInfo.activity.gotoFragment(InnerCircleDetailsFragment.newInstance(item))
                    }
                }
            }
        }

        private fun initPickerRv(item: InnerCircleResponse) {
            val selectedIcon = itemView.findViewById<View>(R.id.selectedIcon)
            val unSelectedIcon = itemView.findViewById<View>(R.id.unSelectedIcon)
            // Selection is worked out again on every bind by checking rv.selectedItems with
            // compareItems. If rv or selectedItems is null, the row shows as unselected.
            val ringtoneItemViewIsSelected =
                rv?.selectedItems?.any { rv!!.compareItems(it as InnerCircleResponse, item) } ?: false
            selectedIcon.showOrHide(ringtoneItemViewIsSelected)
            unSelectedIcon.showOrHide(!ringtoneItemViewIsSelected)
        }
    }

    /**
     * Each new holder inflates whatever layoutRes returns at the moment it is created.
     */
    override fun onCreateViewHolder(parent: ViewGroup): _BaseTurnsViewHolder<InnerCircleResponse> =
        TurnsViewHolder(parent)

    fun isIcPickerType(): Boolean {
        return rv is InnerCirclesPickerRecyclerView
    }
}
