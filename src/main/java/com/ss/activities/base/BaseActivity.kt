/*
 * Base activity that hosts fragments in the content container and keeps navigation, back handling,
 * keyboard state and screen metrics in one place. Fragment changes go through gotoFragment and
 * popBackStack, and each back-stack change calls onBackStackChanged, which hides the keyboard and
 * tells the new foreground BaseMainFragment or BaseAuthFragment it is in front. Keyboard
 * visibility is inferred from layout height changes and passed on to a KeyboardListenerFragment in
 * front. Drawer, progress and status bar hooks are empty here for subclasses to override, and the
 * screen-off receiver must be registered and unregistered in pairs by the subclass.
 */
package com.ss.activities.base

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewTreeObserver
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.google.android.material.snackbar.Snackbar
import com.mcxiaoke.koi.ext.hideSoftKeyboard
import com.mcxiaoke.koi.ext.longToast
import com.mcxiaoke.koi.log.logd
import com.pawegio.kandroid.runDelayed
import com.pawegio.kandroid.runDelayedOnUiThread
import com.ss.App
import com.ss.R
import com.ss.common.Constants
import com.ss.common.extensions.takeIf
import com.ss.common.thirdparty.logger.EventLogger
import com.ss.scenes.base.BaseAuthFragment
import com.ss.scenes.base.BaseFragment
import com.ss.scenes.base.BaseMainFragment
import com.ss.scenes.base.FragmentTransitionListener
import com.ss.scenes.base.KeyboardListenerFragment
import com.ss.scenes.home.HomeFragment
import com.ss.scenes.player.PlayerScreenLockReceiver

open class BaseActivity : AppCompatActivity(), FragmentManager.OnBackStackChangedListener {
    open val supportsBottomPanel: Boolean = false
    var isBottomPanelShown: Boolean = false
    // Utils
    fun getStatusBarHeight(): Int {
        var result = 0
        // The status bar height is looked up by name among the platform's own dimension resources;
        // a zero id means it was not found and the result stays 0.
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        if (resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId)
        }
        return result
    }
    /**
     * Largest content height seen so far, raised only by getViewHeightCompat, so a later shrink
     * such as an open keyboard does not lower it.
     */
    private var _fullscreenViewHeight = 0
    /**
     * Returns the larger of the stored maximum and the current height, so the result is never
     * below the current height.
     */
    fun getFullscreenViewHeight() = _fullscreenViewHeight.coerceAtLeast(getViewHeightCompat())
    fun getViewHeightCompat(): Int {
        var viewHeight = findViewById<View?>(R.id.content)?.height ?: 0
        // Before layout the container reports 0, so the display height minus the status bar is
        // used instead, e.g. 2000 - 60 = 1940.
        if (viewHeight <= 0) {
            val metrics = DisplayMetrics()
            windowManager?.defaultDisplay?.getMetrics(metrics)
            viewHeight = metrics.heightPixels - getStatusBarHeight()
        }
        if (viewHeight > _fullscreenViewHeight) {
            _fullscreenViewHeight = viewHeight
        }
        return viewHeight
    }
    /**
     * Unlike the height, the width fallback does not subtract anything and is not remembered.
     */
    fun getViewWidthCompat(): Int {
        var viewWidth = findViewById<View?>(R.id.content)?.width ?: 0
        if (viewWidth <= 0) {
            val metrics = DisplayMetrics()
            windowManager?.defaultDisplay?.getMetrics(metrics)
            viewWidth = metrics.widthPixels
        }
        return viewWidth
    }
    /**
     * The foreground fragment is whatever currently sits in the content container, so every hook
     * that dispatches to "the current screen" depends on fragments being placed there.
     */
    fun foregroundFragment() = supportFragmentManager.findFragmentById(R.id.content)

    override fun onBackStackChanged() {
        // Hide keyboard
        currentFocus?.let {
            it.hideSoftKeyboard()
        }
        // Only BaseMainFragment gets its custom views set up again; BaseAuthFragment is only told
        // it is in front.
        foregroundFragment()?.let { fragment ->
            when (fragment) {
                is BaseMainFragment -> {
                    // Init custom views inside fragment
                    initCustomViews(fragment)
                    fragment.onForeground()
                }
                is BaseAuthFragment -> {
                    fragment.onForeground()
                }
            }
        }
    }
    open fun initCustomViews(fragment: Fragment) {}
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EventLogger.log("Activity [${this::class.java.simpleName}] opened")
        App.activity = this
        // Removing before adding keeps the listener registered once even if onCreate runs again on
        // the same manager.
        with(supportFragmentManager) {
            removeOnBackStackChangedListener(this@BaseActivity)
            addOnBackStackChangedListener(this@BaseActivity)
        }
    }
    /**
     * Setting App.activity again on start makes it point to the activity that came to the front
     * most recently, not only the one created last.
     */
    override fun onStart() {
        App.activity = this
        super.onStart()
    }
    override fun onDestroy() {
        super.onDestroy()
        EventLogger.log("Activity [${this::class.java.simpleName}] destroyed")
    }
    /**
     * Customization
     */
    open fun changeStatusbarColor(colorRes: Int) {
    }
    /**
     * Fragment navigation
     */
    fun gotoFragment(fragment: BaseFragment?, popCount: Int = 0, isToAdd: Boolean = false) {
        if (fragment == null)
            return
        // With popCount 0 this always passes; otherwise the navigation is dropped when nothing
        // could be popped.
        if (!popBackStack(popCount, false))
            return

        hideDrawer(true)
        hideKeyboard()
        showOrHideProgress(false)

        (foregroundFragment() as? FragmentTransitionListener)?.onFragmentExit()

        // Every navigation is added to the back stack, so each call adds one entry that back
        // presses can pop.
        val transaction = supportFragmentManager.beginTransaction()

        transaction.setCustomAnimations(R.anim.abc_popup_enter, R.anim.abc_popup_exit)
        if (!isToAdd)
            transaction.replace(R.id.content, fragment)
        else
            transaction.add(R.id.content, fragment)

        transaction.addToBackStack(null)
        transaction.commit()
        // Custom views are set up right after commit, and again in onBackStackChanged once the
        // fragment is in front.
        initCustomViews(fragment)
    }
    // clear the fragment view from the memory and re-render it
    fun restartFragment() {
        // Detaching and attaching the same fragment in one transaction destroys and rebuilds its
        // view while keeping the fragment instance.
        val currFragment = foregroundFragment() ?: return
        with(supportFragmentManager.beginTransaction()) {
            detach(currFragment)
            attach(currFragment)
            commit()
        }
    }
    fun popBackStack(popCount: Int = 1, isToClose: Boolean = false): Boolean {
        if (popCount == 0)
            return true
        // Keep at least one entry unless closing is allowed
        if (supportFragmentManager.backStackEntryCount <= (1.takeIf { isToClose } ?: 0))
            return false

        // Popping the entry at index inclusive removes it and all above it: with 5 entries and
        // popCount 2 the index is 3, removing entries 3 and 4; popCount -1 gives index 0 and
        // clears the stack, and a popCount above the count is clamped to 0.
        val index = if (popCount == -1) 0 else (supportFragmentManager.backStackEntryCount - popCount).coerceAtLeast(0)
        val entry: FragmentManager.BackStackEntry = supportFragmentManager.getBackStackEntryAt(index)
        try {
            supportFragmentManager.popBackStack(entry.id, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            return true
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }
        // Reached only when the pop threw IllegalStateException; the caller then sees success only
        // if closing was requested.
        return isToClose
    }
    fun gotoActivity(newInstance: Intent?) {
        newInstance?.let {
            startActivity(it)
        }
    }
    /**
     * Back Button navigation
     */
    override fun onBackPressed() {
        // Back handling runs in order: the fragment's own back, a stack pop, a jump to home, then
        // a double press to exit.
        val fragment = foregroundFragment() as? BaseMainFragment
        // Try to navigate back inside fragment
        if (fragment?.onBack() == true)
            return

        if (popBackStack(isToClose = true))
            return

        // From any other main screen the stack is cleared and home is shown instead of leaving the
        // app.
        if (fragment != null && fragment !is HomeFragment) {
            gotoFragment(HomeFragment(), -1)
            return
        }

        // A second press within Constants.CONFIRM_DELAY finishes the activity; after the delay the
        // flag resets and the next press only shows the toast again.
        if (isTwice) {
            finish()
        } else {
            isTwice = true
            longToast("Press again to exit.")
            runDelayed(Constants.CONFIRM_DELAY) {
                isTwice = false
            }
        }
    }
    private var isTwice = false
    /**
     * With more entries than count it pops count entries, e.g. 3 entries and count 1 pops one;
     * otherwise it clears the stack and opens home.
     */
    open fun forceBackPressed(count: Int = 1) {
        logd("forceBackPressed", "backStackEntryCount ${supportFragmentManager.backStackEntryCount}")
        if (supportFragmentManager.backStackEntryCount > count)
            popBackStack(count)
        else gotoFragment(HomeFragment(), -1)
    }
    /**
     * Keyboard visibility
     */
    fun setKeyboardVisibilityListener(viewRes: Int? = null) {
        val view = findViewById<View>(viewRes ?: android.R.id.content)
        view.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            private var appHeight = 0
            private var currentOrientation = 0
            private var mPreviousHeight: Int = 0
            override fun onGlobalLayout() {
                // Bottom padding is taken off so only the space the content can really use is
                // compared.
                val newHeight = view.height - view.paddingBottom
                if (newHeight == mPreviousHeight) {
                    return
                }
                logd("onKeyboardStateChange",
                        "activity mPreviousHeight $mPreviousHeight newHeight $newHeight appHeight $appHeight v.paddingBottom ${view.paddingBottom} v.paddingTop ${view.paddingTop} ")
                mPreviousHeight = newHeight

                // On rotation the remembered full height is reset, so the first height in the new
                // orientation becomes the baseline.
                if (resources.configuration.orientation != currentOrientation) {
                    currentOrientation = resources.configuration.orientation
                    appHeight = 0
                }

                // A height within 100 px of the baseline becomes the new baseline: with appHeight
                // 1800, 1750 replaces it and counts as hidden, while 1000 stays below and counts
                // as the keyboard showing.
                if (newHeight >= appHeight - 100)
                    appHeight = newHeight
                logd("onKeyboardStateChange", "activity appHeight $appHeight")
                // A zero height is ignored so a view that is not laid out is not read as an open
                // keyboard.
                if (newHeight != 0) {
                    if (appHeight > newHeight) {
                        // The callback is delayed by 100 ms on the UI thread before the foreground
                        // fragment is told.
                        runDelayedOnUiThread(100) {
                            onKeyboardStateChange(true, newHeight)
                        }
                    } else {
                        runDelayedOnUiThread(100) {
                            onKeyboardStateChange(false, newHeight)
                        }
                    }
                }
            }
        })
    }
    protected fun onKeyboardStateChange(keyboardVisible: Boolean, availableSpace: Int) {
        logd("onKeyboardStateChange", "activity keyboardVisible $keyboardVisible")
        (foregroundFragment() as? KeyboardListenerFragment)?.onKeyboardStateChange(keyboardVisible, availableSpace)
    }
    /**
     * Activity results
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The foreground fragment gets the result before the activity's own handling.
        foregroundFragment()?.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }
    /**
     * Keyboard
     */
    fun hideKeyboard() {
        val imm: InputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        //Find the currently focused view, so we can grab the correct window token from it.
        var view: View? = currentFocus
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            // With no focused view a fresh View is made only to have something to ask for a window
            // token.
            view = View(this)
        }
        imm.hideSoftInputFromWindow(view.windowToken, 0)
        view.clearFocus()
    }
    /**
     * Windows sizes
     */
    fun getWindowSizes(): DisplayMetrics {
        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metrics)
        return metrics
    }
    /**
     * Notifications
     */
    fun isNotificationSoundAllowed(): Boolean {
        // Sound is allowed unless a BaseMainFragment is in front and reports sound disabled; any
        // other fragment, or none, allows it.
        return !((foregroundFragment() as? BaseMainFragment)?.let {
            !it.isSoundEnabled()
        } ?: false)
    }
    fun showFrontendNotification(message: String) {
        // The snackbar is shown only over a BaseMainFragment that enables it and only if the
        // layout has the snack bar container.
        val fragment = foregroundFragment() as? BaseMainFragment ?: return
        if (!fragment.isFrontendNotificationEnabled())
            return
        val view = findViewById<View>(R.id.snack_bar_container) ?: return
        com.google.android.material.snackbar.Snackbar.make(view, message, Snackbar.LENGTH_LONG)
                .setAnchorView(view)
                .show()
    }
    /**
     * Show/hide progressbar
     */
    open fun showOrHideProgress(isVisible: Boolean) {

    }
    /**
     * Drawer
     */
    protected open fun hideDrawer(animated: Boolean) {

    }
    protected open fun showDrawer(animated: Boolean) {

    }
    /**
     * Screen lock: the player pauses when the screen goes off (MainActivity, RecorderActivity).
     */
    private var screenLockReceiver: BroadcastReceiver? = null
    /**
     * The receiver is stored so unregisterScreenLockReceiver can find it later; on Android 13 and
     * above the flags argument is passed explicitly.
     */
    protected fun registerScreenLockReceiver() {
        val screenLockReceiver = PlayerScreenLockReceiver()
        this.screenLockReceiver = screenLockReceiver
        val intentFilter = IntentFilter(Intent.ACTION_SCREEN_OFF)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(screenLockReceiver, intentFilter, 2) // RECEIVER_EXPORTED
        } else {
            registerReceiver(screenLockReceiver, intentFilter)
        }
    }
    /**
     * Clearing the reference after unregistering makes further calls do nothing.
     */
    protected fun unregisterScreenLockReceiver() {
        screenLockReceiver?.let {
            unregisterReceiver(it)
            screenLockReceiver = null
        }
    }
}
