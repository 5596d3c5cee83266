/*
 * Base for fragments inside MainActivity. On resume it sets the status bar mode, the toolbar and
 * the pull-to-refresh container, reloads data, and holds a wake lock until pause when needWakeLock
 * is set. Subclasses list their recycler views in getItemsContainersList. That list is captured on
 * each view creation, views dropped from it are released, and the swipe gesture refreshes all of
 * them. onForeground repeats the UI setup without reloading data, and the stop-refresh listener
 * ends the spinner and hides the bottom panel once a fetch ends.
 */
package com.ss.scenes.base

import android.os.Bundle
import android.os.PowerManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.mcxiaoke.koi.log.logd
import com.ss.R
import com.ss.activities.main.MainActivity
import com.ss.common.extensions.alert
import com.ss.common.extensions.prepareWakeLock
import com.ss.common.thirdparty.logger.EventLogger
import com.ss.scenes.base.rv.widget._BaseRecyclerView

abstract class BaseMainFragment : BaseFragment() {

    private var wakeLock: PowerManager.WakeLock? = null
    open fun isSoundEnabled() = true
    open fun isFrontendNotificationEnabled() = true
    protected open val needWakeLock = false
    var fragmentSearchInfo = FragmentSearchInfo()

    /**
     * Captured when the view is created, released when replaced or in onDestroy; pull-to-refresh reloads these.
     */
    private var itemsContainersList: List<_BaseRecyclerView<*>>? = null

    abstract fun initContents()

    open fun refreshData() {}

    open fun getToolbarTitle(): String? = null

    open fun getToolbarTitleRes(): Int? = null

    open fun getToolbarColor(): Int = R.color.ss_blue_really_dark

    open fun onBack() = false

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initContents()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val newContainers = getItemsContainersList()
        // Releases only the containers from the previous view that the new list no longer holds,
        // so a container reused across view recreation stays live. On the first call the old list
        // is null and nothing is released.
        itemsContainersList?.filterNot { it in newContainers }?.forEach { it.release() }
        itemsContainersList = newContainers
    }

    override fun onStart() {
        super.onStart()
        EventLogger.log("Fragment [${javaClass.simpleName}] started")
    }

    override fun onStop() {
        EventLogger.log("Fragment [${javaClass.simpleName}] stopped")
        super.onStop()
    }

    override fun onPause() {
        disableScreenOn()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        logd("BaseMainFragment", "onResume isWebViewContainer ${isWebViewContainer()}")
        initStatusBar()
        initToolbar()
        initRefreshContainer()
        // Runs on every resume, not only the first, so subclasses reload each time the fragment
        // comes back.
        refreshData()
        enableScreenOn()
    }

    override fun onDestroy() {
        itemsContainersList?.forEach { it.release() }
        super.onDestroy()
    }

    open fun initToolbar() {}

    open fun initActionBar() {}

    fun onForeground() {
        logd("BaseMainFragment", "onForeground isWebViewContainer ${isWebViewContainer()}")
        EventLogger.log("Fragment [${javaClass.simpleName}] visible")
        initStatusBar()
        initToolbar()
        initActionBar()
        initRefreshContainer()
    }

    protected open fun isWebViewContainer() = false

    protected open fun isStatusBarVisible(): Boolean = true

    open fun inflateToolbar(toolbarContainer: ViewGroup): Boolean {
        inflateLayout(R.layout.toolbar_default, toolbarContainer)
        return true
    }

    fun inflateLayout(toolbarId: Int, layoutContainer: ViewGroup) {
        LayoutInflater.from(layoutContainer.context).inflate(toolbarId, layoutContainer, true)
    }

    private fun initStatusBar() {
        if (activity == null) return
        val decorView = activity?.window?.decorView
        // A hidden status bar sets full-screen mode. Otherwise the value 0 clears every flag
        // previously set on the decor view, including flags set by other screens.
        val uiOptions = if (!isStatusBarVisible()) View.SYSTEM_UI_FLAG_FULLSCREEN
             else 0
        decorView?.systemUiVisibility = uiOptions
    }

    fun showOrHideProgress(isVisible: Boolean) {
        (activity as? MainActivity)?.showOrHideProgress(isVisible)
    }

    fun hideKeyboard() {
        (activity as? MainActivity)?.hideKeyboard()
    }

    fun isActive(): Boolean = isResumed

    protected fun hideProgressAndBottomPanel() {
        showOrHideProgress(false)
        showOrHideBottomPanel(false)
    }

    private fun enableScreenOn() {
        // The null check stops repeated resumes without a pause from acquiring a second lock.
        // acquire() with no timeout holds the lock until disableScreenOn releases it on pause.
        if (wakeLock == null && needWakeLock) {
            wakeLock = prepareWakeLock()
            wakeLock!!.acquire()
        }
    }

    private fun disableScreenOn() {
        wakeLock?.release()
        wakeLock = null
    }

    open fun getItemsContainersList(): List<_BaseRecyclerView<*>> = emptyList()

    private fun initRefreshContainer() {
        val refreshContainer = view?.findViewById<SwipeRefreshLayout>(R.id.fragmentRefreshContainer)
        refreshContainer?.apply {
            setColorSchemeResources(R.color.ss_cyan)
            isRefreshing = false
            // The list is read when the gesture fires, so containers captured after this setup are
            // refreshed too.
            setOnRefreshListener {
                itemsContainersList?.forEach { it.refreshContent(true) }
            }
        }
    }

    open fun onBottomPanelHidden() {

    }

    protected fun stopRefresh() {
        view?.findViewById<SwipeRefreshLayout>(R.id.fragmentRefreshContainer)?.apply {
            isRefreshing = false
        }
        // Also hides the bottom panel, so any panel shown during a refresh goes away when the
        // refresh ends.
        showOrHideBottomPanel(false)
    }

    /**
     * A listener for recycler views that stops the refresh spinner after every fetch, raising an
     * alert only when a failed fetch was a refresh.
     */
    protected fun getStopRefreshRvListener() = object : _BaseRecyclerView.ItemsFetchListener {
        override fun onFetch(itemsCount: Int, fullyLoaded: Boolean) {
            stopRefresh()
        }

        override fun onFetchFailed(isRefreshing: Boolean) {
            if (isRefreshing) alert("Failed to refresh")
            stopRefresh()
        }

    }

}
