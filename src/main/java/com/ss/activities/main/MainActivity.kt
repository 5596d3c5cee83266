/*
 * Runs the signed-in part of the app: one activity hosts the screens as fragments and wraps each
 * main screen with a shared toolbar row, a navigation menu, a search panel and a bottom panel.
 * onCreate builds these in order, opens Home on a fresh start and then whatever the starting
 * intent asks for. initCustomViews rebuilds the toolbar and closes the panels for each new main
 * screen. Pref holds the session (user and token) that the menu header, logout and user switching
 * read and change. Server requests go into one subscription set that onDestroy clears, and photo
 * and permission results are passed on to the foreground fragment.
 */
package com.ss.activities.main

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.mcxiaoke.koi.ext.onClick
import com.mcxiaoke.koi.log.logd
import com.ss.R
import com.ss.activities.AuthActivity
import com.ss.activities.base.PhotoPickerActivity
import com.ss.activities.main.search.SearchPagerAdapter
import com.ss.activities.main.search.hideSearchPanel
import com.ss.activities.main.search.initSearchToolbar
import com.ss.activities.main.search.onSearch
import com.ss.activities.main.search.showSearchPanel
import com.ss.common.Pref
import com.ss.common.backend.BackendManager
import com.ss.common.backend.api.SongResponse
import com.ss.common.extensions.alert
import com.ss.common.extensions.loadImg
import com.ss.common.extensions.showOrHide
import com.ss.common.share.url.SharedUrl
import com.ss.common.social.BaseLoginManager
import com.ss.common.social.GoogleLoginManager
import com.ss.common.social.model.GoogleLoginData
import com.ss.common.thirdparty.pusher.Pusher
import com.ss.common.utils.NotificationAction
import com.ss.common.utils.NotificationsUtils
import com.ss.scenes.base.BaseFragment
import com.ss.scenes.base.BaseMainFragment
import com.ss.scenes.base.NotificationsListenerFragment
import com.ss.scenes.base.PermissionGrantedListener
import com.ss.scenes.base.PhotoPickerFragment
import com.ss.scenes.base.rv.ItemsSorter
import com.ss.scenes.base.rv.SorterUtils
import com.ss.scenes.base.rv.widget.TagsMbThreadsRecyclerView
import com.ss.scenes.base.rv.widget.TagsRecordingsRecyclerView
import com.ss.scenes.base.rv.widget._BaseRecyclerView
import com.ss.scenes.comments.RecordingCommentsFragment
import com.ss.scenes.common.ItemsListFragment
import com.ss.scenes.common.model.ItemsListData
import com.ss.scenes.common.model.ItemsType
import com.ss.scenes.contests.ContestsFragment
import com.ss.scenes.home.HomeFragment
import com.ss.scenes.innercircles.InnerCirclesFragment
import com.ss.scenes.listen.ListenFragment
import com.ss.scenes.messageboard.MessageBoardsFragment
import com.ss.scenes.messages.PrivateMessagesFragment
import com.ss.scenes.notification.NotificationsFragment
import com.ss.scenes.payment.ShopCategoryType
import com.ss.scenes.payment.ShopFragment
import com.ss.scenes.playlists.PlaylistsFragment
import com.ss.scenes.profile.MyFavoritesFragment
import com.ss.scenes.profile.MyRecordingsFragment
import com.ss.scenes.setting.SettingsFragment
import com.ss.scenes.sing.SingFragment
import com.ss.scenes.user.CurrentUserProfileFragment
import rx.subscriptions.CompositeSubscription

/**
 * The hub after sign-in: Home first, a toolbar row with the menu and search buttons around the
 * screen's own toolbar, the search panel, the navigation menu and the bottom panel host.
 */
class MainActivity : PhotoPickerActivity() {

    /**
     * Holds the logout and switch-user requests; onDestroy clears it, which unsubscribes them so
     * their callbacks no longer run against a destroyed activity.
     */
    private val subscriptions = CompositeSubscription()

    /**
     * showOrHideBottomPanel returns null at once for an activity that answers false here, so this
     * is what lets panels open in this activity.
     */
    override val supportsBottomPanel: Boolean
        get() = true

    /**
     * Search panel state, read and changed by MainActivitySearchPanelEx.
     */
    var isSearchPanelShown = false
    var isSearchByTag = false
    /**
     * Read by the search tabs' prepareSection, which copies its flag into each result list so
     * results behave as on the screen the search was opened from.
     */
    var rvSearchInfo: _BaseRecyclerView.RVInfo? = null
    var searchPagerAdapter: SearchPagerAdapter? = null
    /**
     * Runs onSearch on the main thread when searchRunnable is posted; onDestroy removes a still
     * pending run.
     */
    val searchHandler = Handler(Looper.getMainLooper())
    val searchRunnable = Runnable { onSearch() }

    /**
     * Views are looked up on every access, as in the other activities.
     */
    val mainContentContainer: ViewGroup? get() = findViewById(R.id.mainContentContainer)
    val toolbarRow: View? get() = findViewById(R.id.mainToolbarRow)
    val toolbarContainer: ViewGroup? get() = findViewById(R.id.toolbarContainer)
    val activityProgress: View? get() = findViewById(R.id.activityProgress)

    val searchToolbarContainer: ViewGroup? get() = findViewById(R.id.searchToolbarContainer)
    val searchPanelOverlay: View? get() = findViewById(R.id.searchPanelOverlay)
    val slideSearchView: View? get() = findViewById(R.id.slideSearchView)
    val searchTabsView: TabLayout? get() = findViewById(R.id.searchTabsView)
    val searchPager: ViewPager? get() = findViewById(R.id.searchPager)
    val searchTagsSearchContainer: View? get() = findViewById(R.id.searchTagsSearchContainer)
    val searchTagsRecordingsClose: View? get() = findViewById(R.id.searchTagsRecordingsClose)
    val searchTagsRecordingsRV: TagsRecordingsRecyclerView? get() = findViewById(R.id.searchTagsRecordingsRV)
    val searchTagsThreadsRV: TagsMbThreadsRecyclerView? get() = findViewById(R.id.searchTagsThreadsRV)
    val searchCustomSearchContainer: View? get() = findViewById(R.id.searchCustomSearchContainer)
    val searchCustomRvContainer: ViewGroup? get() = findViewById(R.id.searchCustomRvContainer)

    /**
     * Its visibility is the drawer state that isDrawerShown and onBackPressed read.
     */
    val navigationMenuContainer: View? get() = findViewById(R.id.navigationMenuContainer)

    /**
     * The navigation menu rows and the screen each opens. Only the screens no other screen leads
     * to are listed; the others are reached from these.
     */
    private val navigationMenuItems: List<Pair<Int, () -> BaseFragment?>> = listOf(
            R.id.navigationMenuHome to { HomeFragment() },
            R.id.navigationMenuListen to { ListenFragment() },
            R.id.navigationMenuSing to { SingFragment() },
            R.id.navigationMenuProfile to { CurrentUserProfileFragment.newInstance() },
            R.id.navigationMenuFavorites to { MyFavoritesFragment() },
            R.id.navigationMenuNotifications to { NotificationsFragment() },
            R.id.navigationMenuMessages to { PrivateMessagesFragment() },
            R.id.navigationMenuMessageBoards to { MessageBoardsFragment() },
            R.id.navigationMenuComments to { RecordingCommentsFragment() },
            R.id.navigationMenuMyRecordings to { MyRecordingsFragment() },
            R.id.navigationMenuPlaylists to { PlaylistsFragment() },
            R.id.navigationMenuContests to { ContestsFragment.newInstance() },
            R.id.navigationMenuInnerCircles to { InnerCirclesFragment() },
            R.id.navigationMenuShop to { ShopFragment.newInstance() },
            R.id.navigationMenuSettings to { SettingsFragment() }
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before initBottomPanel and the view lookups below, which all search this
        // layout and find nothing without it.
        setContentView(R.layout.activity_main)

        initBottomPanel()
        initNavigationMenu()
        initSearchToolbar()
        findViewById<View>(R.id.mainMenuButton)?.onClick { openNavigationMenu() }
        findViewById<View>(R.id.mainSearchButton)?.onClick { showSearchPanel(true) }
        displayCurrentUserInfo()

        // Only a fresh start opens screens. On recreation the fragment manager restores its own,
        // so only the toolbar is wired again.
        if (savedInstanceState == null) {
            gotoFragment(HomeFragment())
            // Called after Home is opened, so the requested screen goes on top of Home.
            openIntentTarget(intent)
        } else {
            foregroundFragment()?.let { initCustomViews(it) }
        }

        // Paired with unregisterScreenLockReceiver in onDestroy.
        registerScreenLockReceiver()
        // A signed-in member's session begins: the realtime channel starts (logout disconnects it).
        if (Pref.user != null) Pusher.connect()
    }

    override fun onDestroy() {
        // Removed before the activity is torn down so a queued search cannot run afterwards.
        searchHandler.removeCallbacks(searchRunnable)
        unregisterScreenLockReceiver()
        subscriptions.clear()
        super.onDestroy()
    }

    /**
     * Opens what the intent asks for on top of Home: the screen of a notification, of a shared
     * URL, or of a MainActivityAction.
     */
    private fun openIntentTarget(intent: Intent?) {
        // An intent without extras, the plain start, leaves only Home open.
        val extras = intent?.extras ?: return
        // The list's element type is erased at run time, so this cast cannot check it.
        @Suppress("UNCHECKED_CAST")
        val actions = extras.getSerializable(ARG_NOTIFICATION_ACTIONS) as? List<NotificationAction>
        val urlAction = extras.getSerializable(ARG_URL_ACTION) as? SharedUrl
        val action = extras.getSerializable(ARG_ACTION) as? MainActivityAction
        val song = extras.getSerializable(ARG_SONG) as? SongResponse
        logd("MainActivity", "open actions $actions urlAction $urlAction action $action")

        // Only the first matching case opens a screen: notification actions win over a shared URL,
        // and a URL wins over a MainActivityAction.
        when {
            actions != null -> gotoFragment(NotificationsUtils.parseNotificationAction(actions))
            urlAction != null -> gotoFragment(urlAction.provideFragment())
            action == MainActivityAction.SING -> gotoFragment(SingFragment())
            action == MainActivityAction.BUY_MEMBERSHIP -> gotoFragment(ShopFragment.newInstance(ShopCategoryType.MEMBERSHIP))
            // OPEN_SONG_RECORDINGS without a song opens nothing.
            action == MainActivityAction.OPEN_SONG_RECORDINGS && song != null -> {
                // The first default sorter is preselected; first() throws on an empty list and the
                // cast fails if that sorter is not an ItemsSorter. The title is the song's title,
                // a dash and the Recordings type's stringValue.
                val defaultSorters = SorterUtils.getDefaultSorters()
                gotoFragment(ItemsListFragment.newInstance(ItemsListData(ItemsType.SongRecordings, defaultSorters,
                        defaultSorters.first() as ItemsSorter,
                        title = "${song.title} - ${ItemsType.Recordings.stringValue}", itemId = song.id)))
            }
        }
    }

    /****************************************************************************************
     *                                  Navigation menu
     ****************************************************************************************/
    private fun initNavigationMenu() {
        // A tap on the dimmed area closes the menu with its animation.
        findViewById<View>(R.id.navigationMenuOverlay)?.onClick { hideDrawer(true) }
        // Each tap calls the row's lambda, so a new fragment is built every time rather than one
        // being reused.
        navigationMenuItems.forEach { (viewId, fragment) ->
            findViewById<View>(viewId)?.onClick {
                // The menu is hidden at once, without animation, before the new screen opens.
                hideDrawer(false)
                gotoFragment(fragment())
            }
        }
        findViewById<View>(R.id.navigationMenuLogout)?.onClick {
            hideDrawer(false)
            logoutAction()
        }
    }

    fun openNavigationMenu() {
        // The keyboard is hidden first so it does not stay open over the menu.
        hideKeyboard()
        showDrawer(true)
    }

    override fun showDrawer(animated: Boolean) {
        // The header is refreshed on every opening, so credits and the unread marker are current.
        displayCurrentUserInfo()
        navigationMenuContainer?.showOrHide(true, fadeRevealAnimation = animated)
    }

    override fun hideDrawer(animated: Boolean) {
        navigationMenuContainer?.showOrHide(false, fadeRevealAnimation = animated)
    }

    private val isDrawerShown: Boolean
        get() = navigationMenuContainer?.visibility == View.VISIBLE

    /**
     * Shows the signed-in user in the navigation menu header: name, credits and photo.
     */
    fun displayCurrentUserInfo() {
        // With no user the name is empty, credits read 0, loadImg gets null and the unread marker
        // is hidden.
        val user = Pref.user
        // The screen name is preferred; the account name is used only when it is null.
        findViewById<TextView>(R.id.navigationMenuUserName)?.text = user?.screen_name ?: user?.name
        findViewById<TextView>(R.id.navigationMenuUserCredits)?.text =
                getString(R.string.main_menu_credits, user?.credits ?: 0)
        findViewById<ImageView>(R.id.navigationMenuUserAvatar)?.loadImg(user?.photo)
        // Shown only when the flag is true; false or null hides it.
        findViewById<View>(R.id.navigationMenuMessagesUnread)?.showOrHide(user?.has_unread_messages == true)
    }

    /****************************************************************************************
     *                                  Session
     ****************************************************************************************/
    /**
     * Ends the session and goes back to sign-in. A plain logout first tells the server; [isForced]
     * (the token could not be refreshed) and [accountDeleted] come after the server already ended
     * it. After a deleted account the sign-in screen says so.
     */
    fun logoutAction(isForced: Boolean = false, accountDeleted: Boolean = false) {
        // Shared by every path: hides the progress, stops the realtime channel, clears Pref, signs
        // out of Google, cancels notifications, then starts the sign-in screen and finishes this
        // activity.
        val finishLogout = {
            showOrHideProgress(false)
            Pusher.disconnect()
            Pref.reset()
            val loginManager: BaseLoginManager<GoogleLoginData> = GoogleLoginManager()
            loginManager.init()
            loginManager.performLogout()
            NotificationsUtils.cancelAll(this)
            startActivity(if (accountDeleted) AuthActivity.newIntentForDeletedAccount(this)
                          else AuthActivity.newIntent(this, false))
            finish()
        }
        // These cases skip the server call because the server has already ended the session.
        if (isForced || accountDeleted) {
            finishLogout()
            return
        }
        // The progress stays up until the logout request answers either way; finishLogout hides
        // it.
        showOrHideProgress(true)
        // The local session ends even when the server call fails.
        subscriptions.add(BackendManager.performLogout().subscribe({ finishLogout() }, {
            it.printStackTrace()
            finishLogout()
        }))
    }

    /**
     * Switches the session to the user of [token] (sent by a push message) and reloads that user.
     */
    fun loginAsUser(token: String) {
        // Kept so the old session can be restored if loading the new user fails.
        val previousToken = Pref.token
        // The new token is stored before the request and put back only on failure.
        Pref.token = token
        showOrHideProgress(true)
        subscriptions.add(BackendManager.getUserInfo().subscribe({ user ->
            showOrHideProgress(false)
            Pref.user = user
            Pref.userSettings = user.settings
            // Disconnecting and reconnecting restarts the realtime channel under the switched
            // session.
            Pusher.disconnect()
            Pusher.connect()
            displayCurrentUserInfo()
            gotoFragment(HomeFragment(), -1)
        }, {
            showOrHideProgress(false)
            // The old token returns only if the token is still the one set here; a token changed
            // in the meantime is left as it is.
            if (Pref.token == token) Pref.token = previousToken
            it.printStackTrace()
            alert(it.localizedMessage)
        }))
    }

    /**
     * A push message arrived while the app is open: the menu header shows the unread state and a
     * screen that lists notifications reloads. May be called off the main thread.
     */
    fun onNotificationReceived(actions: List<NotificationAction>?) {
        // Posted to the UI thread because the caller may be on another thread and views are
        // touched here; null actions reach the fragment as an empty list.
        runOnUiThread {
            displayCurrentUserInfo()
            (foregroundFragment() as? NotificationsListenerFragment)?.onNotificationReceived(actions ?: emptyList())
        }
    }

    /****************************************************************************************
     *                                  Screens
     ****************************************************************************************/
    override fun initCustomViews(fragment: Fragment) {
        // Without the toolbar container in the layout there is nothing to set up, so the call is
        // ignored.
        if (toolbarContainer == null) return

        // Only main screens get the shared toolbar; other fragments leave the toolbar and panels
        // as they are.
        if (fragment is BaseMainFragment) {
            prepareFragmentToolbar(fragment)
            // A new main screen always starts with the bottom and search panels closed.
            showOrHideBottomPanel(false)
            hideSearchPanel()
        }
    }

    private fun prepareFragmentToolbar(fragment: BaseMainFragment) {
        val container = this.toolbarContainer ?: return
        // The previous screen's toolbar is removed so toolbars don't stack.
        container.removeAllViews()

        // Screens without a toolbar of their own bring their own menu button.
        val toolbar = fragment.inflateToolbar(container)
        // The toolbar colour also becomes the main content's background.
        val color = ContextCompat.getColor(this, fragment.getToolbarColor())
        mainContentContainer?.setBackgroundColor(color)
        toolbarRow?.showOrHide(toolbar)

        // A title string wins over a title resource; with neither, the title is cleared. For
        // example, a screen giving both "Songs" and a resource shows "Songs".
        val toolbarTitleRes = fragment.getToolbarTitleRes()
        val toolbarTitle = fragment.getToolbarTitle()
        container.findViewById<TextView>(R.id.toolbar_title)?.also {
            when {
                toolbarTitle != null -> it.text = toolbarTitle
                toolbarTitleRes != null -> it.setText(toolbarTitleRes)
                else -> it.text = null
            }
        }

        // Back goes through onBackPressed, so an open menu or panel closes before the screen
        // changes.
        container.findViewById<View>(R.id.toolbar_back)?.onClick {
            onBackPressed()
        }
    }

    override fun changeStatusbarColor(colorRes: Int) {
        // The colour is applied to the main content's background, not to the window's status bar.
        val color = ContextCompat.getColor(this, colorRes)
        mainContentContainer?.setBackgroundColor(color)
    }

    override fun showOrHideProgress(isVisible: Boolean) {
        activityProgress?.showOrHide(isVisible)
    }

    /**
     * Back closes, in order, the navigation menu, the bottom panel and the search panel; only then
     * does it go back in the screens.
     */
    override fun onBackPressed() {
        // The first open layer found closes and nothing else happens; only with none open does
        // back reach the screens.
        when {
            isDrawerShown -> hideDrawer(true)
            // When hiding, showOrHideBottomPanel ignores isOverlayed, so the second argument has
            // no effect here.
            isBottomPanelShown -> showOrHideBottomPanel(false, true)
            isSearchPanelShown -> hideSearchPanel(true)
            else -> super.onBackPressed()
        }
    }

    override fun openImage(data: Uri?) {
        // A pick or capture that returned no URI is dropped without reaching the fragment.
        if (data == null) return
        // The parent revokes the camera's write access for a FileProvider URI before the fragment
        // receives the image.
        super.openImage(data)
        (foregroundFragment() as? PhotoPickerFragment)?.openImage(data)
    }

    /**
     * The foreground fragment hears of every permission result, whatever the request code and
     * whether it was granted, before the parent runs, and the parent may then start a camera
     * capture that was waiting.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        (foregroundFragment() as? PermissionGrantedListener)?.onPermissionResult()
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    companion object {
        private const val ARG_NOTIFICATION_ACTIONS = "activity_arg_notification_actions"
        private const val ARG_URL_ACTION = "activity_arg_url_action"
        private const val ARG_ACTION = "activity_arg_action"
        private const val ARG_SONG = "activity_arg_song"

        fun newIntent(context: Context): Intent =
                Intent(context, MainActivity::class.java).apply {
                    // With the default launch mode, CLEAR_TOP finishes a running MainActivity and
                    // creates a new one, so the extras reach openIntentTarget through onCreate.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                }

        fun newIntent(context: Context, actions: List<NotificationAction>): Intent =
                newIntent(context).putExtra(ARG_NOTIFICATION_ACTIONS, ArrayList(actions))

        fun newIntent(context: Context, urlAction: SharedUrl): Intent =
                newIntent(context).putExtra(ARG_URL_ACTION, urlAction)

        fun newIntent(context: Context, action: MainActivityAction, song: SongResponse? = null): Intent =
                newIntent(context).putExtra(ARG_ACTION, action).putExtra(ARG_SONG, song)
    }
}
