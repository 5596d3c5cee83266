/*
 * Shows one inner circle's details screen: title, description, creation date, recordings,
 * message-board threads, members, playlist and the owner's profile, plus a leave action.
 * newInstance picks the owner subclass when the circle's owner or admin flag is true and stores
 * the circle as a serialized argument, which the innerCircle getter reads on first use and caches
 * in _innerCircle. initContents builds every section from that cached circle. refreshData later
 * fetches the owner's profile and a fresh copy of the circle from BackendManager and re-renders
 * only the parts that depend on them. The view getters call findViewById on every access and
 * return null when there is no view, so each UI step silently skips any view that is missing.
 */
package com.ss.scenes.innercircles

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.mcxiaoke.koi.ext.onClick
import com.ss.R
import com.ss.common.Constants
import com.ss.common.backend.BackendManager
import com.ss.common.backend.getInnerCircle
import com.ss.common.backend.leaveInnerCircle
import com.ss.common.backend.api.InnerCircleResponse
import com.ss.common.backend.api.UserResponse
import com.ss.common.extensions.alert
import com.ss.common.extensions.formatDateExtended
import com.ss.common.extensions.loadImg
import com.ss.common.extensions.prepareForPremiumUser
import com.ss.common.extensions.prepareForUser
import com.ss.common.extensions.showOrHide
import com.ss.common.layout.SnapIconsView
import com.ss.scenes.base.BaseMainFragment
import com.ss.scenes.base.rv.widget.InnerCircleAdminUsersRecyclerView
import com.ss.scenes.base.rv.widget.InnerCirclePendingMembersRecyclerView
import com.ss.scenes.base.rv.widget.InnerCircleRecordingsRecyclerView
import com.ss.scenes.base.rv.widget.InnerCircleUsersRecyclerView
import com.ss.scenes.base.rv.widget.MbThreadsRecyclerView
import com.ss.scenes.base.rv.widget.SinglePlaylistRecyclerView
import com.ss.scenes.base.rv.widget._BaseRecyclerView
import com.ss.scenes.common.ItemsListFragment
import com.ss.scenes.common.model.ItemsListData
import com.ss.scenes.common.model.ItemsType
import com.ss.scenes.innercircles.dialog.InnerCircleDialogsManager
import com.ss.scenes.messageboard.MessageBoardsFragment
import com.ss.scenes.user.UserProfileFragment

open class InnerCircleDetailsFragment : BaseMainFragment() {
    companion object {
        private const val ARG_INNER_CIRCLE = "arg_inner_circle"

        fun newInstance(innerCircle: InnerCircleResponse): InnerCircleDetailsFragment {
            // The flags are nullable, so only an explicit true selects
            // InnerCircleOwnerDetailsFragment; null or false for both gives the plain member
            // screen.
            val fragment = if (innerCircle.owner == true || innerCircle.admin == true) InnerCircleOwnerDetailsFragment()
            else InnerCircleDetailsFragment()

            // The capacity of 1 matches the single entry stored under ARG_INNER_CIRCLE.
            val bundle = Bundle(1)
            bundle.putSerializable(ARG_INNER_CIRCLE, innerCircle)
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Null until the innerCircle getter first reads the arguments; refreshData later replaces it
     * with the circle returned by the backend.
     */
    protected var _innerCircle: InnerCircleResponse? = null
    private var isOwner: Boolean = false
    /**
     * Assigned only by refreshData's user request; while it is null, initOwnerUI hides the owner
     * block.
     */
    protected var ownerProfile: UserResponse? = null

    /**
     * Precondition: the arguments must hold the circle, as newInstance arranges. If they are
     * missing, the cast of null to the non-null type throws instead of returning null.
     */
    protected val innerCircle: InnerCircleResponse
        get() {
            if (_innerCircle == null)
                _innerCircle = arguments?.getSerializable(ARG_INNER_CIRCLE) as InnerCircleResponse
            return _innerCircle!!
        }

    /**
     * Every ownership check in this class calls this open function rather than reading the field,
     * so a subclass that overrides it changes all of them.
     */
    protected open fun isOwner(): Boolean = isOwner

    /**
     * Like the getters below, this is looked up again on each access and is null before the view
     * exists or after it is destroyed.
     */
    val circleDetailsTitle: TextView?
        get() = view?.findViewById<TextView>(R.id.circleDetailsTitle)

    val circleDetailsDescription: TextView?
        get() = view?.findViewById<TextView>(R.id.circleDetailsDescription)

    val circleDetailsUploadDate: TextView?
        get() = view?.findViewById<TextView>(R.id.circleDetailsUploadDate)

    val circleDetailsMemberActions: View?
        get() = view?.findViewById<View>(R.id.circleDetailsMemberActions)

    val circleDetailsAdminActions: View?
        get() = view?.findViewById<View>(R.id.circleDetailsAdminActions)

    // ------------------
    // Recordings
    // ------------------
    val circleDetailsRecordingsRV: InnerCircleRecordingsRecyclerView?
        get() = view?.findViewById<InnerCircleRecordingsRecyclerView>(R.id.circleDetailsRecordingsRV)

    // ------------------
    // MbThreads
    // ------------------
    val circleDetailsThreadsRV: MbThreadsRecyclerView?
        get() = view?.findViewById<MbThreadsRecyclerView>(R.id.circleDetailsThreadsRV)
    val circleDetailsThreadsContainer: View?
        get() = view?.findViewById<View>(R.id.circleDetailsThreadsContainer)
    val circleDetailsAddThreadsButton: View?
        get() = view?.findViewById<View>(R.id.circleDetailsAddThreadsButton)

    // ------------------
    // Admins
    // ------------------
    val circleDetailsAdminsRV: InnerCircleAdminUsersRecyclerView?
        get() = view?.findViewById<InnerCircleAdminUsersRecyclerView>(R.id.circleDetailsAdminsRV)
    val circleDetailsPendingMembersRV: InnerCirclePendingMembersRecyclerView?
        get() = view?.findViewById<InnerCirclePendingMembersRecyclerView>(R.id.circleDetailsPendingMembersRV)

    // ------------------
    // Members
    // ------------------
    val circleDetailsMembersRV: InnerCircleUsersRecyclerView?
        get() = view?.findViewById<InnerCircleUsersRecyclerView>(R.id.circleDetailsMembersRV)

    // ------------------
    // Member actions
    // ------------------
    val circleDetailsActionLeave: View?
        get() = view?.findViewById<View>(R.id.circleDetailsActionLeave)

    // ------------------
    // Playlist
    // ------------------
    val circleDetailsPlaylistRV: SinglePlaylistRecyclerView?
        get() = view?.findViewById(R.id.circleDetailsPlaylistRV)

    // ------------------
    // Owner
    // ------------------
    val circleDetailsUserInfoContainer: View?
        get() = view?.findViewById(R.id.circleDetailsUserInfoContainer)
    val circleDetailsAvatar: ImageView?
        get() = view?.findViewById(R.id.circleDetailsAvatar)
    val circleDetailsSnapIconsView: SnapIconsView?
        get() = view?.findViewById(R.id.circleDetailsSnapIconsView)
    val circleDetailsUsername: TextView?
        get() = view?.findViewById(R.id.circleDetailsUsername)
    val userInfoContainerView: View?
        get() = view?.findViewById(R.id.userInfoContainerView)

    override fun getLayoutRes(): Int = R.layout.fragment_inner_circle_details
    override fun inflateToolbar(toolbarContainer: ViewGroup): Boolean {
        inflateLayout(R.layout.toolbar_main_fragment_back, toolbarContainer)
        return true
    }

    override fun getToolbarTitle(): String? = innerCircle.title
    override fun getToolbarColor(): Int = R.color.ss_blue_really_dark

    /**
     * initUI sets up the lists and listeners first, then the playlist and text are filled.
     * initOwnerUI shows the owner block only if an earlier refreshData has already set
     * ownerProfile.
     */
    override fun initContents() {
        initUI()
        refreshPlaylistUI()
        displayDataOnUI()
        initOwnerUI()
    }

    /**
     * Runs both at setup and after each refresh, so it only writes values and attaches no
     * listeners.
     */
    protected fun displayDataOnUI() {
        circleDetailsTitle?.text = innerCircle.title
        circleDetailsDescription?.apply {
            val description: String? = innerCircle.description
            // Null and "" both hide the field: null == false and true == false are false. A
            // non-empty text gives false == false, which is true, so the field is shown.
            showOrHide(description?.isEmpty() == false)

            text = description
        }
        // A null created_at sets the text to null, which leaves the date blank.
        circleDetailsUploadDate?.text = innerCircle.created_at?.formatDateExtended()
    }

    protected open fun initUI() {
        // Local copy so that the see-more and click lambdas below all use the same rvInfo value.
        val rvInfo = rvInfo
        circleDetailsMemberActions?.visibility = View.VISIBLE
        // Defaults for the member view. Member actions are set again near the end from the owner
        // flag.
        circleDetailsAdminActions?.visibility = View.GONE

        // Recordings
        circleDetailsRecordingsRV?.apply {
            this.isOwner = this@InnerCircleDetailsFragment.isOwner()
            this.itemId = innerCircle.id
            // After each fetch, the section title is set from the list's total rather than from
            // itemsCount. With countLimit 5, a circle holding 12 recordings shows 5 rows under a
            // title built from 12.
            onItemsFetchListener = object : _BaseRecyclerView.ItemsFetchListener {
                override fun onFetch(itemsCount: Int, fullyLoaded: Boolean) {
                    this@apply.itemsListTitle = this@InnerCircleDetailsFragment.context?.getString(R.string.recordings_count, this@apply.total)
                }
            }
            initRecyclerView(Constants.VERT, countLimit = 5, heightLimit = false)
            start(rvInfo)

            // Listeners
            onSeeMoreClick {
                rvInfo.activity.gotoFragment(
                    ItemsListFragment.newInstance(
                        ItemsListData(
                            itemsType = if (this@InnerCircleDetailsFragment.isOwner()) ItemsType.InnerCircleOwnerRecordings else ItemsType.InnerCircleRecordings,
                            itemId = innerCircle.id,
                            title = innerCircle.title + " - " + ItemsType.InnerCircleRecordings.stringValue
                        ),
                        rvInfo
                    )
                )
            }
        }

        // MbThreads
        circleDetailsThreadsRV?.apply {
            // When category_id is null, the container is hidden and the list is never initialized
            // or started, so no threads are fetched. Otherwise the value is captured here so the
            // see-more lambda uses the id that was checked.
            val category_id = innerCircle.category_id
            if (category_id == null)
                circleDetailsThreadsContainer?.visibility = View.GONE
            else {
                circleDetailsThreadsContainer?.visibility = View.VISIBLE
                itemId = category_id
                onItemsFetchListener = object : _BaseRecyclerView.ItemsFetchListener {
                    override fun onFetch(itemsCount: Int, fullyLoaded: Boolean) {
                        this@apply.itemsListTitle = this@InnerCircleDetailsFragment.context?.getString(R.string.threads_count, this@apply.total)
                    }
                }
                initRecyclerView(Constants.VERT, countLimit = 5, heightLimit = false)
                start(rvInfo)

                // Listeners
                onSeeMoreClick {
                    rvInfo.activity.gotoFragment(
                        ItemsListFragment.newInstance(
                            ItemsListData(
                                itemsType = ItemsType.MbThreads,
                                itemId = category_id,
                                title = innerCircle.title + " - " + ItemsType.MbThreads.stringValue
                            ),
                            rvInfo
                        )
                    )
                }
            }
        }
        // category_id is read at click time, so after refreshData the latest circle's value is
        // used. A null id makes the click do nothing.
        circleDetailsAddThreadsButton?.onClick {
            val category_id = innerCircle.category_id
            if (category_id != null)
                rvInfo.activity.gotoFragment(
                    MessageBoardsFragment.newCategoryInstance(category_id, toCreateThread = true, rvInfoInherited = rvInfo)
                )
        }

        // Admins
        circleDetailsAdminsRV?.visibility = View.GONE
        // Neither admin list is set up or started in the member view.
        circleDetailsPendingMembersRV?.visibility = View.GONE

        // Members
        circleDetailsMembersRV?.apply {
            // A null members_list_visible counts as hidden, so only owners (by isOwner()) or an
            // explicit true show the list.
            if (innerCircle.members_list_visible == true || this@InnerCircleDetailsFragment.isOwner()) { // Display for owner also if hidden
                visibility = View.VISIBLE
                // The three-dots button is shown only to non-owners. The same value is passed on
                // to the full list below.
                hasThreeDotsButton = !this@InnerCircleDetailsFragment.isOwner()
                itemId = innerCircle.id
                this.isOwner = this@InnerCircleDetailsFragment.isOwner()
                onItemsFetchListener = object : _BaseRecyclerView.ItemsFetchListener {
                    override fun onFetch(itemsCount: Int, fullyLoaded: Boolean) {
                        this@apply.itemsListTitle = this@InnerCircleDetailsFragment.context?.getString(R.string.members_count, this@apply.total)
                    }
                }
                initRecyclerView(Constants.VERT, countLimit = 5, heightLimit = false)
                start(rvInfo)

                // Listeners
                onSeeMoreClick {
                    rvInfo.activity.gotoFragment(
                        ItemsListFragment.newInstance(
                            ItemsListData(
                                itemsType = if (this@InnerCircleDetailsFragment.isOwner()) ItemsType.OwnerInnerCircleMembers else ItemsType.InnerCircleMembers,
                                itemId = innerCircle.id,
                                title = innerCircle.title + " - " + ItemsType.InnerCircleMembers.stringValue,
                                hasThreeDotsButton = hasThreeDotsButton
                            ),
                            rvInfo
                        )
                    )
                }
            } else
                visibility = View.GONE
        }
        // Only an explicit owner == true hides member actions; null or false keep them visible.
        circleDetailsMemberActions?.showOrHide(innerCircle.owner != true)

        // Leave button
        circleDetailsActionLeave?.onClick { leaveInnerCircle() }
    }

    /**
     * Runs at setup and again after every refresh, so the section follows the latest circle's
     * playlist or hides when it is null.
     */
    private fun refreshPlaylistUI() {
        val rvInfo = rvInfo

        circleDetailsPlaylistRV?.apply {
            val playlist = innerCircle.playlist
            if (playlist == null)
                visibility = View.GONE
            else {
                visibility = View.VISIBLE
                // The single playlist is wrapped in a one-item list. No countLimit is passed here,
                // unlike the other sections.
                localItems = listOf(playlist)
                initRecyclerView(Constants.VERT, heightLimit = false)
                start(rvInfo)
            }
        }
    }

    /**
     * Called from initContents and again after each owner fetch, which sets the click listener
     * anew every time.
     */
    private fun initOwnerUI() {
        val ownerProfile = ownerProfile
        if (ownerProfile == null) // Hide if owner's profile is null i.e. not yet set
            circleDetailsUserInfoContainer?.visibility = View.GONE
        else {
            // Display owner's profile
            circleDetailsUserInfoContainer?.apply {
                visibility = View.VISIBLE
                // The lambda captures the local snapshot, so a click opens the profile that was
                // loaded at the time of this call.
                onClick { rvInfo.activity.gotoFragment(UserProfileFragment.newInstance(ownerProfile)) }
            }
            circleDetailsAvatar?.loadImg(ownerProfile.photo)
            circleDetailsSnapIconsView?.setSnapicons(ownerProfile.snapicons)
            circleDetailsUsername?.prepareForPremiumUser(ownerProfile)
            userInfoContainerView?.prepareForUser(ownerProfile)
        }
    }

    /**
     * Nothing is fetched when user_id is null. The two requests are independent, so either may
     * finish first, and a failure in either is only logged.
     */
    override fun refreshData() {
        innerCircle.user_id?.let { userId: Int ->
            // Refresh owner's profile
            subscriptions.add(
                BackendManager.getUser(userId).subscribe(
                    { ownerProfile = it; initOwnerUI() },
                    { it.printStackTrace() }
                )
            )

            // Refresh inner circle
            subscriptions.add(
                BackendManager.getInnerCircle(innerCircle.id).subscribe(
                    {
                        // The new circle replaces the cache, so later innerCircle reads and click
                        // handlers see it. Only the text and playlist are redrawn; the lists set
                        // up in initUI keep their earlier setup.
                        _innerCircle = it
                        displayDataOnUI()
                        refreshPlaylistUI()
                    },
                    { it.printStackTrace() }
                )
            )
        }
    }

    protected fun leaveInnerCircle() {
        // The leave request is sent only from the dialog's callback, after the user responds.
        InnerCircleDialogsManager.showLeaveDialog(childFragmentManager, innerCircle) {
            showOrHideProgress(true)
            subscriptions.add(
                BackendManager.leaveInnerCircle(innerCircle.id).subscribe(
                    {
                        showOrHideProgress(false)
                        // On success, the progress indicator is hidden before the back navigation
                        // closes this screen.
                        rvInfo.activity.forceBackPressed()
                    },
                    {
                        showOrHideProgress(false)
                        it.printStackTrace()
                        // On failure, progress is also hidden so the screen is usable again, and
                        // the error's localized message is shown.
                        alert(it.localizedMessage)
                    }
                )
            )
        }
    }
}
