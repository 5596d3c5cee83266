/*
 * Binds user rows for many kinds of list widgets. It picks both the row layout and a per-list
 * setup from the concrete type and flags of the owning list. layoutRes and bind test the picker,
 * inner-circle and blockable cases in the same order, so a list gets the matching layout and setup
 * for those three. bind fills the shared parts of a row and then hands off to one init routine.
 * Admin, membership and favorite actions go through methods that show progress, add the request to
 * rvInfo.subscriptions, and update or remove the item in rv on success.
 */
package com.ss.scenes.base.rv.adapters

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.mcxiaoke.koi.ext.onClick
import com.ss.R
import com.ss.common.Pref
import com.ss.common.backend.BackendManager
import com.ss.common.backend.addMemberToInnerCircle
import com.ss.common.backend.removeAdminFromInnerCircle
import com.ss.common.backend.removeMemberFromInnerCircle
import com.ss.common.backend.api.UserResponse
import com.ss.common.extensions.alert
import com.ss.common.extensions.getColorFromApp
import com.ss.common.extensions.getStringFromApp
import com.ss.common.extensions.inflate
import com.ss.common.extensions.loadImg
import com.ss.common.extensions.prepareForPremiumUser
import com.ss.common.extensions.prepareForUser
import com.ss.common.extensions.showOrHide
import com.ss.common.layout.SnapIconsView
import com.ss.scenes.base.rv.widget.BlockableUsersRecyclerView
import com.ss.scenes.base.rv.widget.FansVertRecyclerView
import com.ss.scenes.base.rv.widget.FavoriteItemsSwitchableRecyclerView
import com.ss.scenes.base.rv.widget.FavoriteUsersRecyclerView
import com.ss.scenes.base.rv.widget.InnerCircleUsersRecyclerView
import com.ss.scenes.base.rv.widget.PickedUsersRecyclerView
import com.ss.scenes.base.rv.widget.UserPickerRecyclerView
import com.ss.scenes.base.rv.widget.UsersRecyclerView
import com.ss.scenes.base.rv.widget._BaseRecyclerView
import com.ss.scenes.base.rv.widget.onDotsIconClick
import com.ss.scenes.blocking.manager.BlockingDialogsManager
import com.ss.scenes.messages.PrivateMessagesFragment
import com.ss.scenes.user.UserProfileFragment
import com.suke.widget.SwitchButton

/**
 * Reads its owning list through rv, which the code treats as nullable by using ?. and !! on it, so
 * each list type gets different rows from the same adapter.
 */
class UsersDelegateAdapter(rv: _BaseRecyclerView<UserResponse>) : _BaseDelegateAdapter<UserResponse>(rv) {
    /**
     * The first matching case wins. For example, an InnerCircleUsersRecyclerView with isPickerMode
     * set matches isPicker() first and gets item_member_picker, not item_member_inner_circle.
     * onCreateViewHolder inflates this value when each holder is built.
     */
    override val layoutRes: Int
        get() = when {
            isPicker() -> R.layout.item_member_picker

            rv is InnerCircleUsersRecyclerView -> R.layout.item_member_inner_circle

            rv is BlockableUsersRecyclerView -> R.layout.item_member_blocked

            // hasExtendedUI affects only the layout. bind does not test it, so an extended-UI list
            // gets the search-result layout but falls through to the later setup cases in bind.
            rv!!.isSearchResultContainer || rv!!.isItemsListContainer || hasExtendedUI() -> R.layout.item_member_search_result

            rv!!.isHorz() -> R.layout.item_member_large

            else -> R.layout.item_member_small
        }

    /**
     * Returns false when rv is null, and true only when rv exists and its flag is true.
     */
    fun hasExtendedUI() = rv?.hasExtendedUI == true

    /**
     * Covers both picker widgets, plus an inner-circle list while it is in picker mode.
     */
    private fun isPicker() = rv is UserPickerRecyclerView
            || rv is PickedUsersRecyclerView
            || (rv is InnerCircleUsersRecyclerView && (rv as InnerCircleUsersRecyclerView).isPickerMode)

    override fun onCreateViewHolder(parent: ViewGroup) =
            TurnsViewHolder(parent)

    /**
     * An inner class, so each holder can read the adapter's rv, rvInfo and layoutRes and call its
     * action methods.
     */
    inner class TurnsViewHolder(parent: ViewGroup) :
            _BaseTurnsViewHolder<UserResponse>(parent.inflate(layoutRes)) {

        // Returns without touching any view if rv or rvInfo is null. Optional lookups are used
        // because each layout above holds a different set of views.
        override fun bind(item: UserResponse) {
            val rv = rv ?: return
            val rvInfo = rvInfo ?: return
            val avatarView: ImageView? = itemView.findViewById(R.id.avatarView)
            val snapIconsView: SnapIconsView? = itemView.findViewById(R.id.snapIconsView)
            val titleView: TextView? = itemView.findViewById(R.id.titleView)
            val commonInfoContainer = itemView.findViewById<View>(R.id.userInfoContainerView)

            val dotsIcon: View? = itemView.findViewById(R.id.dotsIconView)

            avatarView?.loadImg(item.photo)
            snapIconsView?.setSnapicons(item.snapicons)

            commonInfoContainer.prepareForUser(item)
            titleView?.prepareForPremiumUser(item)
            dotsIcon?.showOrHide(rv.hasThreeDotsButton)
            // The dots tap is handed to the onDotsIconClick extension on this adapter, together
            // with the item and the row view.
            dotsIcon?.onClick {
                this@UsersDelegateAdapter.onDotsIconClick(item, itemView)
            }

            // By default, tapping the row opens the user's profile. initUserPickerRV installs its
            // own row tap handler after this one.
            itemView.onClick {
                rvInfo.activity.gotoFragment(UserProfileFragment.newInstance(item, rvInfo))
            }

            when {
                // At most one branch runs. A list that matches none of them keeps only the shared
                // setup above.
                isPicker() -> {

                    initUserPickerRV(item)
                }

                rv is InnerCircleUsersRecyclerView -> {

                    initInnerCircleRV(item, (rv as InnerCircleUsersRecyclerView).isOwner)
                }

                rv is BlockableUsersRecyclerView -> {

                    initBlockableRV(item, (rv as BlockableUsersRecyclerView).isToBlock)
                }

                rv!!.isSearchResultContainer || rv!!.isItemsListContainer -> {

                    initSearchResultRV(item)
                }

                rv is FavoriteUsersRecyclerView
                        || rv is FansVertRecyclerView
                        || rv is FavoriteItemsSwitchableRecyclerView -> {

                    initFansResultRV(item)
                }

                rv!!.isVert() -> {

                    initVerticalRV(item)
                }
            }
        }

        private fun initUserPickerRV(item: UserResponse) {
            val rv = rv ?: return

            val titleView: TextView? = itemView.findViewById(R.id.titleView)
            val grayedOverlayView: View? = itemView.findViewById(R.id.grayedOverlayView)

            val userSelectedIcon = itemView.findViewById<View>(R.id.userSelectedIcon)
            val userUnSelectedIcon = itemView.findViewById<View>(R.id.userUnSelectedIcon)
            val iconViews = itemView.findViewById<View>(R.id.iconViewsLayout)

            val addAdminContainer = itemView.findViewById<View>(R.id.userAddAdminContainer)
            val addAdminSwitch = itemView.findViewById<SwitchButton>(R.id.userAddAdminSwitch)
            val deleteView = itemView.findViewById<View>(R.id.userDeleteView)

            // Only UserPickerRecyclerView selects many users. PickedUsersRecyclerView and
            // picker-mode inner-circle lists get single-row actions such as delete.
            val isMultipleSelect = rv is UserPickerRecyclerView

            if (isMultipleSelect && !(rv as UserPickerRecyclerView).hasSelectedUI) {
                iconViews.visibility = View.GONE
            }

            // A row counts as selected when it equals the single selected item or is in the
            // selected set. A null set counts as not containing it.
            val isSelected = rv.selectedItem == item
                    || rv.selectedItems?.contains(item) == true

            // True only for an inner-circle list that is not in local-items mode. In that case
            // admin changes and deletes go to the backend, otherwise only the local item or list
            // changes.
            val doesNeedToShowIsAdminButton = rv is InnerCircleUsersRecyclerView && !(rv as InnerCircleUsersRecyclerView).isLocalItemsMode

            val restrictionType = (rv as? UserPickerRecyclerView)?.restrictionType
            // In restricted mode, users the product can't be bought for are grayed out
            val isRestricted = when {
                isMultipleSelect
                        && (rv as UserPickerRecyclerView).pickerMode == UserPickerRecyclerView.PickerMode.RESTRICTED ->
                    !(restrictionType?.canPurchaseForUser?.invoke(item) ?: true)

                else -> false
            }

            userSelectedIcon.showOrHide(isSelected)
            userUnSelectedIcon.showOrHide(!isSelected)

            // Single-select rows show delete, and show the admin toggle for premium users only.
            // Multi-select rows hide delete and show the toggle only on selected premium rows.
            if (!isMultipleSelect) {
                userSelectedIcon.visibility = View.GONE
                userUnSelectedIcon.visibility = View.GONE
                deleteView.visibility = View.VISIBLE
                addAdminContainer.showOrHide(item.isPremium() == true)
            } else {
                deleteView.visibility = View.GONE
                addAdminContainer.showOrHide(isSelected && item.isPremium() == true)
            }

            if (isMultipleSelect) {
                // In multi-select, the admin toggle is further limited to the two IC_MEMBERS
                // modes. PickedUsersRecyclerView never shows it.
                if (((rv as UserPickerRecyclerView).pickerMode != UserPickerRecyclerView.PickerMode.IC_MEMBERS)
                        && ((rv as UserPickerRecyclerView).pickerMode != UserPickerRecyclerView.PickerMode.IC_MEMBERS_LOCAL)) {
                    addAdminContainer.visibility = View.GONE
                }

                if (isRestricted) {
                    titleView?.prepareForPremiumUser(item, R.color.ss_gray_light_space)
                }

                grayedOverlayView?.showOrHide(isRestricted)
            } else if (rv is PickedUsersRecyclerView) {
                addAdminContainer.visibility = View.GONE
            }

            val isAdmin = item.admin == true

            // Clearing the listener first keeps the setter below from firing a listener left on a
            // recycled holder for a previously bound item.
            addAdminSwitch.setOnCheckedChangeListener(null)

            if (addAdminSwitch.isChecked != isAdmin) {
                addAdminSwitch.isChecked = isAdmin
            }

            // Events that match item.admin are ignored, so syncing the switch to the current value
            // starts no action.
            addAdminSwitch.setOnCheckedChangeListener { view, isChecked ->
                if (isChecked == item.admin) {
                    return@setOnCheckedChangeListener
                }

                // In local mode only item.admin flips. In remote mode changeIsAdminValue runs, and
                // it changes item.admin only after the server succeeds.
                if (!doesNeedToShowIsAdminButton) {
                    item.admin = isChecked
                } else {
                    changeIsAdminValue(item)
                }
            }

            deleteView.onClick {
                // In local mode the row is just removed from rv. In remote mode the member is
                // removed on the server with keepRemoved false, so the row is dropped on success.
                if (!doesNeedToShowIsAdminButton) {
                    rv.removeItem(item)
                } else {
                    addOrDeleteUser(item, true, false)
                }
            }

            // Runs after the visibility rules above so it overrides them: the current user's own
            // row never offers delete or admin changes.
            if (item.isCurrent()) {
                deleteView.visibility = View.GONE
                addAdminContainer.visibility = View.GONE
            }

            // Replaces the profile tap set in bind. In remote mode it opens the profile. A
            // restricted row shows the purchase message with the screen name, or an empty name if
            // that is null, and shows nothing if there is no message. Any other row becomes the
            // selection.
            itemView.onClick {
                if (doesNeedToShowIsAdminButton) {
                    rvInfo?.activity?.gotoFragment(UserProfileFragment.newInstance(item, rvInfo))
                } else {
                    if (isRestricted) {
                        restrictionType?.purchaseForOthersMessage
                                ?.let { alert(getStringFromApp(it, item.screen_name.orEmpty())) }
                    } else {
                        rv.selectNewItem(item)
                    }
                }
            }
        }

        private fun initSearchResultRV(item: UserResponse) {
            val subtitleView: TextView? = itemView.findViewById(R.id.subtitleView)

            // The status subtitle appears only for a UsersRecyclerView with hasStatusUI. Any other
            // list hides it.
            if (rv !is UsersRecyclerView
                    || !(rv as UsersRecyclerView).hasStatusUI) {
                subtitleView?.visibility = View.GONE
                return
            } else {
                initUserStatusUI(item)
            }
        }

        private fun initFansResultRV(item: UserResponse) {
            initUserStatusUI(item)
        }

        private fun initUserStatusUI(item: UserResponse) {
            val subtitleView = itemView.findViewById<TextView>(R.id.subtitleView)

            // Hidden when the status is null or blank, though the text is still assigned.
            subtitleView.showOrHide(!item.status.isNullOrBlank())

            subtitleView.setTextColor(getColorFromApp(R.color.ss_gray_space))
            subtitleView.text = item.status
        }

        // An owner sees delete for current members and add for members marked isRemovedFrom.
        // keepRemoved is true, so the row stays and switches between the two buttons after each
        // call.
        private fun initInnerCircleRV(item: UserResponse, isOwner: Boolean) {
            val deleteView = itemView.findViewById<View>(R.id.userDeleteView)
            val addView = itemView.findViewById<View>(R.id.userAddView)
            val messageView = itemView.findViewById<View>(R.id.userMessageView)

            deleteView.showOrHide(isOwner && item.isRemovedFrom != true)
            deleteView.onClick {
                addOrDeleteUser(item, true, true)
            }

            addView.showOrHide(isOwner && item.isRemovedFrom == true)
            addView.onClick {
                addOrDeleteUser(item, false, true)
            }

            // An owner's own row offers neither button, so they cannot remove themselves.
            if (isOwner && item.isCurrent()) {
                deleteView.visibility = View.GONE
                addView.visibility = View.GONE
            }

            // The message button is hidden on the current user's own row, since it would open a
            // conversation with oneself.
            messageView.showOrHide(!item.isCurrent())
            messageView.onClick {
                rvInfo?.activity?.gotoFragment(PrivateMessagesFragment.newInstance(item.id, rvInfo))
            }
        }

        // The list's isToBlock flag picks which one of the two buttons is visible. Both route to
        // blockOrUnBlockUser.
        private fun initBlockableRV(item: UserResponse, isToBlock: Boolean) {
            val blockView: View? = itemView.findViewById(R.id.userBlockView)
            val unBlockView: View? = itemView.findViewById(R.id.userUnBlockView)

            blockView?.showOrHide(isToBlock)
            unBlockView?.showOrHide(!isToBlock)

            unBlockView?.onClick {
                blockOrUnBlockUser(item, false)
            }

            blockView?.onClick {
                blockOrUnBlockUser(item, true)
            }
        }

        // Favorite icons show only when the list's userId is the current user's, with Pref.user
        // required non-null here. iconView favorites and iconView2 unfavorites, chosen by
        // item.favorited.
        private fun initVerticalRV(item: UserResponse) {
            val rvInfo = rvInfo ?: return
            val iconView = itemView.findViewById<ImageView>(R.id.iconView)
            val iconView2 = itemView.findViewById<ImageView>(R.id.iconView2)

            if (rv!!.userId != Pref.user!!.id) {
                iconView.visibility = View.GONE
                iconView2.visibility = View.GONE
            } else if (item.favorited == true) {
                iconView.visibility = View.GONE
                iconView2.visibility = View.VISIBLE
            } else {
                iconView.visibility = View.VISIBLE
                iconView2.visibility = View.GONE
            }

            iconView.onClick {
                rvInfo.activity.showOrHideProgress(true)
                // Progress stays visible until either callback runs. The subscription is kept in
                // rvInfo.subscriptions alongside the other requests.
                rvInfo.subscriptions.add(BackendManager.favoriteUser(item.id).subscribe(
                        {
                            item.favorited = true
                            rvInfo.activity.showOrHideProgress(false)
                            val rv = rv!!
                            // After success, a favorites-type list whose userId is the current
                            // user's drops the row. Every other list re-binds it in place with
                            // updateItem.
                            if (rv is FavoriteUsersRecyclerView || rv is FavoriteItemsSwitchableRecyclerView) {
                                if (rv.userId == Pref.user?.id) {
                                    rv.removeItem(item)
                                } else {
                                    rv.updateItem(item, item)
                                }
                            } else {
                                rv.updateItem(item, item)
                            }

                        },
                        { e ->
                            e.printStackTrace()
                            rvInfo.activity.showOrHideProgress(false)
                            alert(e.message.toString())
                        }
                ))
            }

            iconView2.onClick {
                rvInfo.activity.showOrHideProgress(true)
                rvInfo.subscriptions.add(BackendManager.unfavoriteUser(item.id).subscribe(
                        {
                            item.favorited = false
                            rvInfo.activity.showOrHideProgress(false)
                            val rv = rv!!
                            // Same outcome rule as the favorite call above, applied after
                            // item.favorited is set to false.
                            if (rv is FavoriteUsersRecyclerView || rv is FavoriteItemsSwitchableRecyclerView) {
                                if (rv.userId == Pref.user?.id) {
                                    rv.removeItem(item)
                                } else {
                                    rv.updateItem(item, item)
                                }
                            } else {
                                rv.updateItem(item, item)
                            }
                        },
                        { e ->
                            e.printStackTrace()
                            rvInfo.activity.showOrHideProgress(false)
                            alert(e.localizedMessage)
                        }
                ))
            }
        }
    }

    /**
     * isToAdd is taken from item.admin before the request. The call sends a copy with admin =
     * true, and item stays unchanged until success. Only then is item.admin set to isToAdd and the
     * row re-bound. On error only the alert shows. rv.itemId must be non-null.
     */
    private fun changeIsAdminValue(item: UserResponse) {
        val rvInfo = rvInfo ?: return

        val isToAdd = item.admin != true

        val subscriptionAction =
                if (isToAdd) { BackendManager::addMemberToInnerCircle }
                else { BackendManager::removeAdminFromInnerCircle }

        rvInfo.activity.showOrHideProgress(true)
        rvInfo.subscriptions.add(subscriptionAction(rv!!.itemId!!, item.copy(admin = true))
                .subscribe(
                        { response ->
                            rvInfo.activity.showOrHideProgress(false)
                            alert(response.message)
                            item.admin = isToAdd
                            rv!!.updateItem(item, item)
                        },
                        { e ->
                            rvInfo.activity.showOrHideProgress(false)
                            e.printStackTrace()
                            alert(e.localizedMessage)
                        }
                ))
    }

    /**
     * isToDelete picks the remove or add call. On success with keepRemoved true, isRemovedFrom is
     * set to isToDelete and the row re-binds, which the inner-circle buttons rely on. With
     * keepRemoved false, the row is removed, as the picker delete expects.
     */
    fun addOrDeleteUser(item: UserResponse, isToDelete: Boolean, keepRemoved: Boolean) {
        val rvInfo = rvInfo ?: return

        val subscriptionAction =
                if (isToDelete) { BackendManager::removeMemberFromInnerCircle }
                else { BackendManager::addMemberToInnerCircle }

        rvInfo.activity.showOrHideProgress(true)
        rvInfo.subscriptions.add(subscriptionAction(rv!!.itemId!!, item).subscribe(
                { response ->
                    rvInfo.activity.showOrHideProgress(false)
                    alert(response.message)
                    if (keepRemoved) {
                        item.isRemovedFrom = isToDelete
                        rv!!.updateItem(item, item)
                    } else {
                        rv!!.removeItem(item)
                    }

                },
                { e ->
                    rvInfo.activity.showOrHideProgress(false)
                    e.printStackTrace()
                    alert(e.localizedMessage)
                }
        ))
    }

    /**
     * Makes no request itself. It shows the block or unblock popup through the activity's
     * supportFragmentManager and passes a callback that removes the row from rv when the manager
     * invokes it.
     */
    fun blockOrUnBlockUser(item: UserResponse, isToBlock: Boolean) {
        val rvInfo = rvInfo ?: return

        val subscriptionAction =
                if (isToBlock) BlockingDialogsManager::showBlockUserPopup
                else BlockingDialogsManager::showUnBlockUserPopup

        subscriptionAction(rvInfo.activity.supportFragmentManager, item) {
            rv?.removeItem(item)
        }
    }
}
