/*
 * Shows a member's profile screen: a header with name, cover, avatar, status and snapicons, a
 * tabbed pager, and actions for favoriting, messaging, snapping and a bottom-panel menu (notify,
 * gift, report, share, block). The user comes either serialized in the arguments or as a bare id,
 * and refreshData fetches the full record from BackendManager, stores it in _user and rebuilds the
 * UI. The isInfoLoaded flag gates the pager, the search button, the actions panel and the status
 * text, so a user handed in through arguments shows only the header until the fetch succeeds. The
 * companion factories send the signed-in user's profile to CurrentUserProfileFragment, and app bar
 * scrolling toggles the toolbar title.
 */
package com.ss.scenes.user

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.viewpager.widget.ViewPager

import com.airbnb.lottie.LottieAnimationView
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout
import com.mcxiaoke.koi.ext.onClick
import com.ss.App
import com.ss.R
import com.ss.activities.main.BottomPanelType
import com.ss.activities.main.search.showSearchPanel
import com.ss.common.Pref
import com.ss.common.backend.BackendManager
import com.ss.common.backend.api.ErrorReason
import com.ss.common.backend.api.UserResponse
import com.ss.common.extensions.alert
import com.ss.common.extensions.errorReason
import com.ss.common.extensions.loadImg
import com.ss.common.extensions.prepareForPremiumUser
import com.ss.common.extensions.prepareForUser
import com.ss.common.extensions.setupIcon
import com.ss.common.extensions.showOrHide
import com.ss.common.layout.SnapIconsView
import com.ss.common.layout.SnapView
import com.ss.common.layout.TargetOverlayView
import com.ss.common.share.SharingManager
import com.ss.common.share.items.UserShareItem
import com.ss.scenes.base.BaseMainFragment
import com.ss.scenes.base.rv.widget._BaseRecyclerView
import com.ss.scenes.blocking.manager.BlockingDialogsManager
import com.ss.scenes.messages.PrivateMessagesFragment
import com.ss.scenes.payment.dialog.PaymentDialogsManager
import com.ss.scenes.profile.dialog.ProfileDialogsManager
import com.ss.scenes.report.ReportUserFragment
import com.ss.scenes.user.pager.UserProfilePagerAdapter

open class UserProfileFragment : BaseMainFragment() {
    /**
     * Cache of the profile being shown; it is filled lazily from ARG_USER and replaced by each
     * successful refreshData.
     */
    private var _user: UserResponse? = null
    private var _userId: Int? = null

    /**
     * Reads ARG_USER only while _user is null, so after a fetch the backend copy wins over the
     * argument. It stays null for fragments created by id until the first load succeeds.
     */
    val user: UserResponse?
        get() {
            if (_user == null)
                _user = requireArguments().getSerializable(ARG_USER) as UserResponse?

            return _user
        }

    /**
     * Prefers the id of the argument user and otherwise falls back to ARG_USER_ID; the result is
     * cached in _userId after the first read.
     */
    val userId: Int
        get() {
            if (_userId == null) {
                val u = user
                _userId = if (u != null)
                    u.id
                else
                    arguments?.getInt(ARG_USER_ID)
            }
            return _userId!!
        }

    /**
     * Becomes true once backend info has arrived, or immediately for the current user; until then
     * the screen only shows header data.
     */
    private var isInfoLoaded = false

    /**
     * Remembers the last title state, so the title view is touched only when the threshold in
     * onOffsetChanged is crossed.
     */
    private var isToolbarTitleVisible = false

    /**
     * Kept across calls so initPager reuses the same adapter instead of building new pages.
     */
    var pagerAdapter: UserProfilePagerAdapter? = null

    override fun getLayoutRes(): Int = R.layout.fragment_user_profile

    override fun getToolbarColor(): Int = R.color.ss_blue_really_dark

    /**
     * These view lookups return null before the view exists or after it is destroyed, which is why
     * every use below is null-safe.
     */
    val userProfileAppbar: AppBarLayout?
        get() = view?.findViewById<AppBarLayout>(R.id.userProfileAppbar)

    val userProfilePager: ViewPager?
        get() = view?.findViewById<ViewPager>(R.id.userProfilePager)

    val userTabsView: TabLayout?
        get() = view?.findViewById<TabLayout>(R.id.userTabsView)

    val userToolbarTitle: TextView?
        get() = view?.findViewById<TextView>(R.id.userToolbarTitle)

    val userNameView: TextView?
        get() = view?.findViewById<TextView>(R.id.userNameView)

    val userSubNameView: TextView?
        get() = view?.findViewById<TextView>(R.id.userSubNameView)

    val userInfoContainerView: ViewGroup?
        get() = view?.findViewById<ViewGroup>(R.id.userInfoContainerView)

    val userThumbnailView: ImageView?
        get() = view?.findViewById<ImageView>(R.id.userThumbnailView)

    val userAvatarView: ImageView?
        get() = view?.findViewById<ImageView>(R.id.userAvatarView)

    val userSnapIconsView: SnapIconsView?
        get() = view?.findViewById<SnapIconsView>(R.id.userSnapIconsView)

    val userSnapButton: SnapView?
        get() = view?.findViewById<SnapView>(R.id.userSnapButton)

    val userStatusContainer: ViewGroup?
        get() = view?.findViewById<ViewGroup>(R.id.userStatusContainer)

    val userStatusView: TextView?
        get() = view?.findViewById<TextView>(R.id.userStatusView)

    val userEditStatusButton: ImageView?
        get() = view?.findViewById<ImageView>(R.id.userEditStatusButton)

    val userSearchButton: View?
        get() = view?.findViewById<View>(R.id.userSearchButton)

    val userMenuButton: View?
        get() = view?.findViewById<View>(R.id.userMenuButton)

    val userFavView: LottieAnimationView?
        get() = view?.findViewById<LottieAnimationView>(R.id.userFavView)

    val userMessageView: View?
        get() = view?.findViewById<View>(R.id.userMessageView)

    val userDotsView: View?
        get() = view?.findViewById<View>(R.id.userDotsView)

    val userActionsPanel: View?
        get() = view?.findViewById<View>(R.id.userActionsPanel)

    override fun initActionBar() {
        // Applies the starting state (title hidden) before any scroll offset is reported.
        initCollapsableActionBar()

        userProfileAppbar?.addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { appBarLayout, verticalOffset ->
            onOffsetChanged(appBarLayout, verticalOffset)
        })
    }

    override fun initContents() {
        // The current user's record counts as complete, so the pager and actions are built without
        // waiting for refreshData.
        if (user?.isCurrent() == true)
            isInfoLoaded = true

        initUI()

        if (isInfoLoaded)
            initPager()
    }

    private fun initUI() {
        // Does nothing for a fragment created by id alone; refreshData calls it again once the
        // user is known.
        if (user == null)
            return

        initUserInfoContent()
        initToolbarButtons()

        if (isInfoLoaded)
            initActionsPanel()
    }

    private fun initPager() {
        val u = user ?: return

        userProfilePager?.let {  pager ->
            userTabsView?.setupWithViewPager(pager)

            // Both drawables are fetched once and shared by every tab, so the selected tab swaps
            // between the same two instances.
            val background = AppCompatResources.getDrawable(pager.context, R.drawable.tab_background_active)
            val background_unchecked = AppCompatResources.getDrawable(pager.context, R.drawable.tab_background)

            userTabsView?.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabSelected(tab: TabLayout.Tab?) {
                    tab?.view?.background = background
                }

                override fun onTabUnselected(tab: TabLayout.Tab?) {
                    tab?.view?.background = background_unchecked
                }

                override fun onTabReselected(tab: TabLayout.Tab?) {
                }
            })

            // The adapter is built from the user at the time of the first call; later data reaches
            // it through refreshData(info) rather than a new adapter.
            val adapter = pagerAdapter ?: UserProfilePagerAdapter(childFragmentManager, u, rvInfo)
            pagerAdapter = adapter
            pager.adapter = adapter

            pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrollStateChanged(state: Int) {
                }

                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                }

                override fun onPageSelected(position: Int) {
                    // Forwards the selected page index so the adapter can react to page changes.
                    adapter.pageSelected(position)
                }
            })
        }
    }

    private fun initUserInfoContent() {
        // Callers guarantee a user here: initUI returns early without one, and refreshData sets
        // _user first.
        val u = user!!

        userToolbarTitle?.text = u.screen_name?.toUpperCase()

        userNameView?.text = u.screen_name
        userSubNameView?.prepareForPremiumUser(u)
        userInfoContainerView?.prepareForUser(u)

        userThumbnailView?.loadImg(u.cover)
        userAvatarView?.loadImg(u.photo)

        userSnapIconsView?.setSnapicons(u.snapicons)

        initUserStatus()

        // Not animated, so the initial icon is set without playing the animation.
        updateFavoriteButton(animated = false)
    }

    /**
     * Open so a subclass can change the status area. The container shows only for a non-blank
     * status, its text is filled only after loading, and the edit button stays hidden.
     */
    protected open fun initUserStatus() {
        val status = user?.status
        userSnapButton?.visibility = View.VISIBLE
        userStatusContainer?.showOrHide(!status.isNullOrBlank())

        if (isInfoLoaded)
            userStatusView?.text = status

        userEditStatusButton?.visibility = View.GONE
    }

    private fun initToolbarButtons() {
        // Search needs loaded info, but the navigation menu button works from the start.
        if (isInfoLoaded)
            userSearchButton?.onClick { rvInfo.mainActivity.showSearchPanel(true, this@UserProfileFragment) }
        userMenuButton?.onClick { rvInfo.mainActivity.openNavigationMenu() }
    }

    private fun initActionsPanel() {
        userFavView?.onClick { changeIsFavoriteForUser() }
        userMessageView?.onClick {
            val activity = rvInfo.activity
            user?.let { activity.gotoFragment(PrivateMessagesFragment.newInstance(it.id, rvInfo)) }
        }
        userSnapButton?.onClick { tryToSnapUser() }
        userDotsView?.onClick {
            // The panel is anchored to the actions panel through a TargetOverlayView target; a
            // null result means no panel view was returned, so nothing is wired.
            val view = showOrHideBottomPanel(true, userActionsPanel?.let { TargetOverlayView.TargetViewInfo(it) }, BottomPanelType.User)
            if (view != null)
                initBottomPanel(view)
        }
    }

    private fun onOffsetChanged(appBarLayout: AppBarLayout?, i: Int) {
        if (activity == null || appBarLayout == null) return

        // verticalOffset runs from 0 when expanded to -totalScrollRange when collapsed, so abs is
        // the height still expanded. Example: range 500 and offset -450 give 50; with a profile
        // header of 300 and an action bar of 56 the threshold is 244, so the title shows.
        val abs = Math.abs(appBarLayout.totalScrollRange + i)
        val offset = App.context.resources.getDimensionPixelOffset(R.dimen.height_actionbar)
        if (abs < App.context.resources.getDimensionPixelOffset(R.dimen.height_actionbar_artist_profile) - offset) {
            if (!isToolbarTitleVisible) {
                isToolbarTitleVisible = true
                initCollapsableActionBar()
            }
        } else {
            if (isToolbarTitleVisible) {
                isToolbarTitleVisible = false
                initCollapsableActionBar()
            }
        }
    }

    private fun initCollapsableActionBar() {
        userToolbarTitle?.showOrHide(isToolbarTitleVisible)
    }

    override fun refreshData() {
        showOrHideProgress(true)

        // The signed-in user's own profile uses getUserInfo; any other id goes through getUser.
        val isCurrentProfile = Pref.user?.id == userId
        val observable = if (isCurrentProfile) BackendManager.getUserInfo() else BackendManager.getUser(userId)
        rvInfo.subscriptions.add(observable.subscribe({
                info ->

            showOrHideProgress(false)

            // Captured before isInfoLoaded and _user are overwritten, so the pager is built only
            // on the first successful load.
            val isInited = user != null && isInfoLoaded

            isInfoLoaded = true
            _user = info

            if (info.isCurrent())
                // Keeps the stored current user in step when the fetched record is the signed-in
                // user.
                Pref.user = info

            initUI()

            if (!isInited)
                initPager()

            val adapter = userProfilePager?.adapter as? UserProfilePagerAdapter
            // When the adapter reports true, the pager jumps to the first page without animation.
            if (adapter?.refreshData(info) == true)
                userProfilePager?.setCurrentItem(0, false)

            initUserInfoContent()
        }, {
            e ->

            showOrHideProgress(false)
            e.printStackTrace()

            // Records whether header data was already on screen from the arguments before this
            // failure.
            val wasPreinited = user != null
            // A blocked profile (other users only) shows the blocked popup and returns, skipping
            // the alert and back navigation; if the popup throws, it still returns.
            if (!isCurrentProfile && e.errorReason() == ErrorReason.Blocked) {
                try {
                    BlockingDialogsManager.showBlockedUserProfilePopup(childFragmentManager, true)
                    return@subscribe
                } catch (e: Exception) {
                    e.printStackTrace()
                    return@subscribe
                }
            }

            // Leaves the screen only when nothing useful is shown; a failed refresh of an already
            // loaded profile keeps the old data silently.
            if (!wasPreinited || !isInfoLoaded) {
                alert("Failed to load user's info")
                App.activity.forceBackPressed()
            }
        }))
    }

    override fun getToolbarTitle(): String? = user?.screen_name

    /**
     * Rebuilt each time the panel opens; the notify and remove-notify rows exclude each other
     * based on the current notified flag.
     */
    private fun initBottomPanel(bottomPanelContainer: View) {
        val u = user ?: return

        val isNotified = u.notified == true

        val notify = bottomPanelContainer.findViewById<View>(R.id.user_bottom_notify_when_sing)
        notify.showOrHide(!isNotified)
        notify.onClick { showOrHideBottomPanel(false);changeNotifyWhenSing() }

        val remove_notify = bottomPanelContainer.findViewById<View>(R.id.user_bottom_remove_notify_when_sing)
        remove_notify.showOrHide(isNotified)
        remove_notify.onClick { showOrHideBottomPanel(false);changeNotifyWhenSing() }

        val gift = bottomPanelContainer.findViewById<View>(R.id.user_bottom_send_gift)
        gift.onClick { showOrHideBottomPanel(false); PaymentDialogsManager.showDistributeDialog(childFragmentManager, u) }

        val report = bottomPanelContainer.findViewById<View>(R.id.user_bottom_report_member)
        report.onClick { showOrHideBottomPanel(false);reportMember() }

        val share = bottomPanelContainer.findViewById<View>(R.id.user_bottom_share)
        val shareItem = UserShareItem(u)
        share.showOrHide(shareItem.isSharingAvailable())
        // Sharing opens its own panel without closing this one, unlike the other rows.
        share.onClick { SharingManager.showSharePanel(this, shareItem) }

        val block = bottomPanelContainer.findViewById<View>(R.id.user_bottom_block_member)
        block.onClick { showOrHideBottomPanel(false);blockMember() }
    }

    private fun reportMember() {
        val activity = rvInfo.activity
        val user = this.user ?: return
        // The report screen inherits this fragment's rvInfo and gets the user under its own
        // argument key.
        activity.gotoFragment(ReportUserFragment::class.java.newInstance().apply {
            rvInfoInherited = this@UserProfileFragment.rvInfo
            arguments = Bundle(1).apply { putSerializable("arg_items_to_report", user) }
        })
    }

    private fun blockMember() {
        val u = user ?: return
        BlockingDialogsManager.showBlockUserPopup(childFragmentManager, u)
    }

    /**
     * Change favorit
     */
    //region FAVORIT

    private fun changeIsFavoriteForUser() {
        // The flag is flipped on the shared user object only after the backend succeeds; isActive
        // guards view updates and alerts once the fragment is no longer active.
        val u = this.user!!
        val curIsFavorited = u.favorited == true

        // Example: favorited is true, so unfavoriteUser is called, and on success favorited
        // becomes false and the icon animates to the unfavorited state.
        val action = if (curIsFavorited) BackendManager::unfavoriteUser else BackendManager::favoriteUser
        val observable = action.invoke(u.id)
        subscriptions.add(observable.subscribe({
            u.favorited = !curIsFavorited
            if (isActive())
                updateFavoriteButton(true)
        }, {
            e ->
            e.printStackTrace()
            if (isActive())
                if (curIsFavorited)
                    alert(R.string.failed_remove_from_favourites)
                else
                    alert(R.string.failed_added_to_favourites)
        }))
    }

    /**
     * No row refresh is needed after success, because initBottomPanel reads notified again the
     * next time the panel opens.
     */
    private fun changeNotifyWhenSing() {
        val u = user!!
        val curNotify = u.notified == true

        val action = if (curNotify) BackendManager::removeNotifyWhenUserSing else BackendManager::notifyWhenUserSing
        val observable = action.invoke(u.id)
        subscriptions.add(observable.subscribe({
            // Progress and the panel are hidden on both success and failure, so the panel never
            // stays open after the request.
            hideProgressAndBottomPanel()
            u.notified = !curNotify
        }, {
            e ->
            hideProgressAndBottomPanel()

            e.printStackTrace()
            if (isActive())
                if (curNotify)
                    alert(R.string.remove_notify_when_sing_error)
                else
                    alert(R.string.notify_when_sing_error)
        }))
    }

    /**
     * Reads favorited at call time, treating null as not favorited.
     */
    internal fun updateFavoriteButton(animated: Boolean) {
        val isFavorited = user?.favorited == true
        userFavView?.setupIcon(isFavorited, animated)
    }

    //endregion

    /**
     * Snap
     */
    //region SNAP

    private fun tryToSnapUser() {
        val user = this.user ?: return
        ProfileDialogsManager.showSnapUserPopup(user, childFragmentManager)
    }

    //endregion


    private fun setStatus() {

    }

    override fun inflateToolbar(toolbarContainer: ViewGroup): Boolean = false

    companion object {
        const val ARG_USER = "arg_user"
        const val ARG_USER_ID = "arg_user_id"

        /**
         * The signed-in user's profile goes to CurrentUserProfileFragment; anyone else gets this
         * fragment with the serialized user, so the header shows before the fetch.
         */
        fun newInstance(user: UserResponse, rvInfoInherited: _BaseRecyclerView.RVInfo? = null): UserProfileFragment? {
            val isCurrent = user.id == Pref.user?.id

            return if (!isCurrent)
                UserProfileFragment().apply {
                    this.rvInfoInherited = rvInfoInherited
                    arguments = Bundle(1).apply { putSerializable(ARG_USER, user) }
                }
            else
                CurrentUserProfileFragment.newInstance(rvInfoInherited)
        }

        fun newInstance(userId: Int?, rvInfoInherited: _BaseRecyclerView.RVInfo? = null): UserProfileFragment? {
            // A null id yields no fragment; otherwise only the id is stored and the header appears
            // after refreshData loads the user.
            if (userId == null) return null
            val isCurrent = userId == Pref.user?.id

            return if (!isCurrent)
                UserProfileFragment().apply {
                    this.rvInfoInherited = rvInfoInherited
                    arguments = Bundle(1).apply { putInt(ARG_USER_ID, userId) }
                }
            else
                CurrentUserProfileFragment.newInstance(rvInfoInherited)
        }
    }
}
