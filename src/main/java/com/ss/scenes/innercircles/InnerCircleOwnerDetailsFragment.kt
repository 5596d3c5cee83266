/*
 * Extends the inner-circle details screen with the controls shown to a circle's owner or admin. It
 * hides the member action bar, shows the admin bar, and wires the add-member, add-admin, edit,
 * delete and leave buttons. Adding members and editing require a premium user; otherwise a
 * non-gold error dialog is shown. Admin and pending-member preview lists are set up against the
 * same rvInfo, and each links to a full ItemsListFragment. After a member or admin is added,
 * refreshUsersContainers reloads the members and admins lists.
 */
package com.ss.scenes.innercircles

import android.view.View
import com.mcxiaoke.koi.ext.onClick
import com.ss.R
import com.ss.common.Constants
import com.ss.common.Pref
import com.ss.common.backend.BackendManager
import com.ss.common.backend.deleteInnerCircle
import com.ss.common.extensions.alert
import com.ss.common.extensions.showOrHide
import com.ss.common.utils.SuggestionsSearchManager
import com.ss.scenes.base.rv.widget._BaseRecyclerView
import com.ss.scenes.common.ItemsListFragment
import com.ss.scenes.common.model.ItemsListData
import com.ss.scenes.common.model.ItemsType
import com.ss.scenes.innercircles.dialog.InnerCircleDialogsManager

class InnerCircleOwnerDetailsFragment : InnerCircleDetailsFragment() {

    /**
     * The member panel and the admin panel each get their own search manager instance, and both
     * pass the typed query through unchanged.
     */
    private val membersSearchManager =
            object : SuggestionsSearchManager(Constants.SEARCH_DELAY, Constants.SEARCH_MIN_LENGTH) {
                override fun prepareSearchQuery(query: String) = query
            }

    private val adminsSearchManager =
            object : SuggestionsSearchManager(Constants.SEARCH_DELAY, Constants.SEARCH_MIN_LENGTH) {
                override fun prepareSearchQuery(query: String) = query
            }

    /**
     * Returns true for admins as well as owners; the split between them is made below from
     * innerCircle.owner.
     */
    override fun isOwner() = true
    /**
     * Each of these getters looks the view up again on every access and returns null when the
     * fragment has no view, so callers use safe calls.
     */
    val circleDetailsActionAddMember: View? get() = view?.findViewById(R.id.circleDetailsActionAddMember)
    val circleDetailsActionAddToAdmins: View? get() = view?.findViewById(R.id.circleDetailsActionAddToAdmins)
    val circleDetailsActionEdit: View? get() = view?.findViewById(R.id.circleDetailsActionEdit)
    val circleDetailsActionDelete: View? get() = view?.findViewById(R.id.circleDetailsActionDelete)
    val circleDetailsAdminActionLeave: View? get() = view?.findViewById(R.id.circleDetailsAdminActionLeave)

    override fun initUI() {
        super.initUI()
        // Copied into a local so the click lambdas below capture this value.
        val rvInfo = rvInfo
        circleDetailsMemberActions?.visibility = View.GONE
        circleDetailsAdminActions?.visibility = View.VISIBLE
        circleDetailsActionAddMember?.onClick {
            // Pref.user!! throws if no user is stored.
            if (Pref.user!!.isPremium()) {
                // refreshUsersContainers is passed as the callback so the members and admins lists
                // reload after a user is added.
                showAddMemberBottomPanel(innerCircle, membersSearchManager, ::refreshUsersContainers)
            } else {
                InnerCircleDialogsManager.showNonGoldErrorDialog(childFragmentManager, InnerCircleDialogsManager.IcErrorType.ADD_MEMBERS_NON_GOLD)
            }
        }
        circleDetailsActionAddToAdmins?.onClick {
            showAddAdminsBottomPanel(innerCircle, adminsSearchManager, ::refreshUsersContainers)
        }
        circleDetailsActionEdit?.onClick { editInnerCircle() }
        // Only the owner may delete the circle; admins may only leave it
        circleDetailsActionDelete?.apply {
            // If owner is null, neither this check nor the Leave check below matches, so both
            // Delete and Leave stay hidden.
            showOrHide(innerCircle.owner == true)
            onClick { deleteInnerCircle() }
        }
        circleDetailsAdminActionLeave?.apply {
            showOrHide(innerCircle.owner == false)
            onClick { leaveInnerCircle() }
        }
        circleDetailsAdminsRV?.apply {
            visibility = View.VISIBLE
            itemId = innerCircle.id
            onItemsFetchListener = object : _BaseRecyclerView.ItemsFetchListener {
                override fun onFetch(itemsCount: Int, fullyLoaded: Boolean) {
                    // The title is built from total rather than the itemsCount passed to this
                    // callback.
                    itemsListTitle = this@InnerCircleOwnerDetailsFragment.context?.getString(R.string.admins_count, total)
                }
            }
            initRecyclerView(Constants.VERT, 0, 5, false)
            start(rvInfo, null, null, null, false, true)
            onSeeMoreClick {
                rvInfo.activity.gotoFragment(ItemsListFragment.newInstance(ItemsListData(
                        itemsType = ItemsType.InnerCircleAdmins,
                        title = innerCircle.title + " - " + ItemsType.InnerCircleAdmins.stringValue,
                        itemId = innerCircle.id), rvInfo))
            }
        }
        circleDetailsPendingMembersRV?.apply {
            // The pending list appears only when members_list_visible is exactly true; null or
            // false hides it.
            if (innerCircle.members_list_visible != true)
                visibility = View.GONE
            else {
                visibility = View.VISIBLE
                itemId = innerCircle.id
                onItemsFetchListener = object : _BaseRecyclerView.ItemsFetchListener {
                    override fun onFetch(itemsCount: Int, fullyLoaded: Boolean) {
                        itemsListTitle = this@InnerCircleOwnerDetailsFragment.context?.getString(R.string.pending_count, total)
                    }
                }
                initRecyclerView(Constants.VERT, 0, 5, false)
                start(rvInfo, null, null, null, false, true)
                onSeeMoreClick {
                    rvInfo.activity.gotoFragment(ItemsListFragment.newInstance(ItemsListData(
                            itemsType = ItemsType.InnerCirclePendingMembers,
                            title = innerCircle.title + " - " + ItemsType.InnerCirclePendingMembers.stringValue,
                            itemId = innerCircle.id), rvInfo))
                }
            }
        }
    }

    private fun editInnerCircle() {
        // Same premium gate as adding members, but with the edit-specific error type.
        if (Pref.user!!.isPremium()) {
            rvInfo.activity.gotoFragment(EditInnerCircleFragment.newInstance(innerCircle, true))
        } else {
            InnerCircleDialogsManager.showNonGoldErrorDialog(childFragmentManager, InnerCircleDialogsManager.IcErrorType.EDIT_NON_GOLD)
        }
    }

    fun refreshUsersContainers() {
        // The pending-members list is not refreshed here.
        circleDetailsMembersRV?.refreshContent(true)
        circleDetailsAdminsRV?.refreshContent(true)
    }

    private fun deleteInnerCircle() {
        // The lambda runs only if the user confirms the delete dialog.
        InnerCircleDialogsManager.showDeleteDialog(childFragmentManager, innerCircle) {
            showOrHideProgress(true)
            subscriptions.add(BackendManager.deleteInnerCircle(innerCircle.id)
                    .subscribe({
                        showOrHideProgress(false)
                        rvInfo.activity.forceBackPressed()
                    }, {
                        showOrHideProgress(false)
                        it.printStackTrace()
                        alert(it.localizedMessage)
                    }))
        }
    }

}
