/*
 * Shows the inner circles screen: a sectioned, switchable list of circles with sorters, plus a
 * create button, and it can jump straight to one circle or invite. The factory methods store a
 * circle id, or an invite id with its circle id, in the arguments. onCreate copies these into
 * fields, and refreshData uses them only once. It fetches from BackendManager and then either
 * opens InnerCircleDetailsFragment or shows an invite dialog. initUI wires a create button gated
 * on premium status and sets the sorters for each section before the list starts loading.
 */
package com.ss.scenes.innercircles

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import com.mcxiaoke.koi.ext.onClick
import com.ss.R
import com.ss.common.Constants
import com.ss.common.Pref
import com.ss.common.backend.BackendManager
import com.ss.common.backend.getInnerCircle
import com.ss.common.backend.getInviteDetails
import com.ss.common.backend.api.InviteResponse
import com.ss.common.extensions.alert
import com.ss.scenes.base.BaseMainFragment
import com.ss.scenes.base.rv.SorterUtils
import com.ss.scenes.base.rv.widget.InnerCirclesSwitchableRecyclerView
import com.ss.scenes.base.rv.widget._BaseRecyclerView
import com.ss.scenes.common.ItemsListFragment
import com.ss.scenes.common.model.ItemsListData
import com.ss.scenes.common.model.ItemsType
import com.ss.scenes.innercircles.dialog.InnerCircleDialogsManager

class InnerCirclesFragment : BaseMainFragment() {


    /**
     * Pending targets for opening on arrival. onCreate fills them from the arguments and
     * refreshData resets them to null, so each is acted on at most once.
     */
    var inviteId: String? = null
    var icIdToOpen: Int? = null
    var inviteIcId: Int? = null

    val rvInnerCircles get() = view?.findViewById<InnerCirclesSwitchableRecyclerView>(R.id.rvInnerCircles)
    val innerCirclesCreateButton get() = view?.findViewById<View>(R.id.innerCirclesCreateButton)

    override fun inflateToolbar(toolbarContainer: ViewGroup): Boolean {
        inflateLayout(R.layout.toolbar_main_fragment_back_notifications, toolbarContainer)
        return true
    }

    override fun getToolbarTitleRes(): Int? {
        return R.string.inner_circles
    }

    companion object {
        const val ARG_INVITE_ID = "arg_invite_id"
        const val ARG_INVITE_IC_ID = "arg_invite_ic_id"
        const val ARG_IC_ID = "arg_ic_id"

        /**
         * Arguments are attached only when both ids are non-null. For example,
         * newInviteInstance("x", null) builds a plain list screen with no invite handling.
         */
        fun newInviteInstance(inviteId: String?, innerCircleId: Int?, rvInfoInherited: _BaseRecyclerView.RVInfo? = null) =
                InnerCirclesFragment().apply {
                    this.rvInfoInherited = rvInfoInherited
                    if (inviteId != null && innerCircleId != null) {
                        arguments = Bundle(2).apply {
                            putString(ARG_INVITE_ID, inviteId)
                            putInt(ARG_INVITE_IC_ID, innerCircleId)
                        }
                    }
                }

        fun newIcInstance(icId: Int?, rvInfoInherited: _BaseRecyclerView.RVInfo? = null) =
                if (icId == null) {
                    InnerCirclesFragment().apply { this.rvInfoInherited = rvInfoInherited }
                } else {
                    InnerCirclesFragment().apply {
                        this.rvInfoInherited = rvInfoInherited
                        arguments = Bundle(1).apply {
                            putInt(ARG_IC_ID, icId)
                        }
                    }
                }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Arguments are read only on a fresh creation. A fragment recreated from saved state keeps
        // these fields null and does not reopen the circle or invite.
        if (savedInstanceState == null) {
            arguments?.also {
                inviteId = it.getString(ARG_INVITE_ID)
                // The containsKey checks matter because Bundle.getInt returns 0 for a missing key,
                // and 0 would otherwise be taken as a circle id.
                if (it.containsKey(ARG_IC_ID)) icIdToOpen = it.getInt(ARG_IC_ID)
                if (it.containsKey(ARG_INVITE_IC_ID)) inviteIcId = it.getInt(ARG_INVITE_IC_ID)
            }
        }
    }

    override fun getLayoutRes() = R.layout.fragment_inner_circles

    override fun getToolbarColor(): Int = R.color.ss_blue_really_dark

    override fun initContents() {
        initUI()
    }

    override fun refreshData() {
        // Each field is read into a local and then nulled through also. A second refreshData call
        // therefore finds nothing pending and starts no fetch.
        val icIdToOpen = icIdToOpen.also { this.icIdToOpen = null }
        val inviteId = inviteId.also { this.inviteId = null }
        val inviteIcId = inviteIcId.also { this.inviteIcId = null }

        // A direct circle id wins over an invite. The invite path runs only when both the invite
        // id and its circle id are present.
        if (icIdToOpen != null) {
            fetchIcInfoToOpen(icIdToOpen)
        } else if (inviteId != null && inviteIcId != null) {
            fetchInviteToOpen(inviteId, inviteIcId)
        }
    }

    /**
     * Shows progress and loads the circle. On success it hides progress and navigates to the
     * details screen. On error it hides progress, prints the stack trace and alerts the localized
     * message. The subscription is kept in subscriptions.
     */
    private fun fetchIcInfoToOpen(icIdToOpen: Int) {
        showOrHideProgress(true)
        subscriptions.add(
                BackendManager.getInnerCircle(icIdToOpen)
                        .subscribe(
                                {
                                    showOrHideProgress(false)
                                    rvInfo.activity.gotoFragment(InnerCircleDetailsFragment.newInstance(it))
                                },
                                {
                                    showOrHideProgress(false)
                                    it.printStackTrace()
                                    alert(it.localizedMessage)
                                }
                        )
        )
    }

    /**
     * On success the invite dialog is shown. On failure no error is alerted here; it falls back to
     * fetchIcInfoToOpen, whose own error path alerts.
     */
    private fun fetchInviteToOpen(inviteId: String, inviteIcId: Int) {
        showOrHideProgress(true)

        subscriptions.add(
                BackendManager.getInviteDetails(inviteId)
                        .subscribe(
                                {
                                    showOrHideProgress(false)
                                    showInvitePopup(it, inviteIcId)
                                },
                                {
                                    showOrHideProgress(false)
                                    it.printStackTrace()
                                    // Invite details unavailable: open the inner circle itself
                                    fetchIcInfoToOpen(inviteIcId)
                                }
                        )
        )
    }

    private fun showInvitePopup(invite: InviteResponse, inviteIcId: Int) {
        // Whatever the dialog result, the list is reloaded with refreshContent(false). The circle
        // is then fetched and opened only when the callback's Boolean is true.
        InnerCircleDialogsManager.showInviteDialog(childFragmentManager, invite) {
            rvInnerCircles?.refreshContent(false)
            if (it) fetchIcInfoToOpen(inviteIcId)
        }
    }

    private fun initUI() {
        // The !! throws if Pref holds no user. The user captured here is the one the click
        // handlers below use for the premium check and the userId.
        val user = Pref.user!!

        innerCirclesCreateButton?.onClick {
            // Premium users go to CreateInnerCircleFragment. Everyone else gets the
            // CREATE_NON_GOLD error dialog.
            if (user.isPremium()) {
                rvInfo.activity.gotoFragment(CreateInnerCircleFragment())
            } else {
                InnerCircleDialogsManager.showNonGoldErrorDialog(
                        childFragmentManager,
                        InnerCircleDialogsManager.IcErrorType.CREATE_NON_GOLD
                )
            }
        }

        rvInnerCircles?.also {
            // Owned, member-of and admin-of sections get the default inner-circle sorters, with
            // the first one preselected. Any other section gets null sorters and a null selection.
            fun initSectionParams(fetch: Boolean) {
                val selectedSection = it.selectedSectionType
                val sorters = when (selectedSection) {
                    ItemsType.OwnedInnerCircles,
                    ItemsType.MemberOfInnerCircles,
                    ItemsType.AdminOfInnerCircles -> SorterUtils.getDefaultInnerCirclesSorters()
                    else -> null
                }

                it.configureSorters(
                        sorters,
                        sorters?.firstOrNull()?.type
                )

            }

            // Sorters depend on the selected section, so they are reconfigured every time the
            // section changes.
            it.onSectionSwapped {
                initSectionParams(fetch = false)
            }

            // Sorters are set before start(), so the first load from start() already uses the
            // default sorter.
            initSectionParams(fetch = false)

            // Opens a full ItemsListFragment for the current section and carries over its sorters,
            // the selected sorter and the user id. Nothing happens when no section is selected.
            it.onSeeMoreClick {
                val selectedSectionType = it.selectedSectionType ?: return@onSeeMoreClick
                rvInfo.activity.gotoFragment(ItemsListFragment.newInstance(
                        ItemsListData(
                                selectedSectionType,
                                it.sortersList,
                                it.selectedSorter,
                                title = "${ItemsType.InnerCircles.stringValue}  - ${selectedSectionType.stringValue}",
                                userId = user.id
                        ),
                        rvInfo
                ))
            }

            // The vertical layout is set up before start(rvInfo) begins loading content.
            it.initRecyclerView(Constants.VERT)
            it.start(rvInfo, hasFixedSize = false)
        }
    }
}
