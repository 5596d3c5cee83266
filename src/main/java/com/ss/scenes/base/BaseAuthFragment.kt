/*
 * Base for fragments hosted by AuthActivity. Once the activity is created, it runs the subclass's
 * initContents and then sets the status bar color through the host activity. It also forwards
 * progress display to that host. When the fragment has no activity yet, the host falls back to
 * App.activity or App.weakActivity.
 */
package com.ss.scenes.base

import android.os.Bundle
import androidx.annotation.CallSuper
import com.ss.App
import com.ss.R
import com.ss.activities.AuthActivity
import com.ss.common.thirdparty.logger.EventLogger

abstract class BaseAuthFragment : BaseFragment() {

    private val statusBarColorRes = R.color.ss_white_dark

    open fun getStatusBarColorRes() = statusBarColorRes

    /**
     * This is an unchecked cast, so it throws if neither the fragment's activity nor App.activity
     * is an AuthActivity.
     */
    protected val authActivity: AuthActivity
        get() = (if (activity != null) activity else App.activity) as AuthActivity

    protected val weekAuthActivity: AuthActivity?
        get() = (if (activity != null) activity as? AuthActivity else App.weakActivity as? AuthActivity)

    open fun onNext() {}

    open fun onBack() = false

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initContents()
        initStatusBar()
    }

    abstract fun initContents()

    private fun initStatusBar() {
        authActivity.changeStatusbarColor(getStatusBarColorRes())
    }

    @CallSuper
    fun onForeground() {
        EventLogger.log("Fragment [${javaClass.simpleName}] visible")
    }

    protected fun showOrHideProgress(isVisible: Boolean) {
        authActivity.showOrHideProgress(isVisible)
    }

}
