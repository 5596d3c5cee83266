/*
 * Common base for the app's fragments. It inflates getLayoutRes into the container, logs attach
 * and detach, and keeps a CompositeSubscription that is renewed on attach and unsubscribed on
 * detach, or cleared on stop when isWeakSubscriptions is set. rvInfo gives recycler views either
 * an RVInfo supplied by a parent or one built from the host activity and these subscriptions.
 * showOrHideBottomPanel forwards to the host activity only when that activity supports a bottom
 * panel.
 */
package com.ss.scenes.base

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment
import com.ss.App
import com.ss.activities.base.BaseActivity
import com.ss.activities.main.BottomPanelType
import com.ss.activities.main.showOrHideBottomPanel
import com.ss.common.extensions.inflate
import com.ss.common.layout.TargetOverlayView
import com.ss.common.thirdparty.logger.EventLogger
import com.ss.scenes.base.rv.widget._BaseRecyclerView
import rx.subscriptions.CompositeSubscription

abstract class BaseFragment : Fragment() {

    var rvInfoInherited: _BaseRecyclerView.RVInfo? = null
    protected open val isWeakSubscriptions = false

    /**
     * Resolved once, on first read, so rvInfoInherited must be set before then to take effect.
     */
    val rvInfo: _BaseRecyclerView.RVInfo by lazy {
        rvInfoInherited ?: generateRVInfo()
    }

    @LayoutRes
    abstract fun getLayoutRes(): Int

    protected open fun generateRVInfo(): _BaseRecyclerView.RVInfo =
            _BaseRecyclerView.RVInfo(
                    if (activity != null) activity as BaseActivity else App.activity,
                    subscriptions
            )

    var subscriptions = CompositeSubscription()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Returns null when there is no container, and in that case the fragment gets no view.
        return container?.inflate(getLayoutRes())
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        EventLogger.log("Fragment [${javaClass.simpleName}] attached")
        subscriptions = CompositeSubscription()
    }

    override fun onStop() {
        super.onStop()
        // clear() unsubscribes the current work but leaves the set usable, so subscriptions added
        // after a restart still run.
        if (isWeakSubscriptions) subscriptions.clear()
    }

    override fun onDetach() {
        super.onDetach()
        if (!subscriptions.isUnsubscribed) {
            subscriptions.unsubscribe()
        }
        subscriptions.clear()
        EventLogger.log("Fragment [${javaClass.simpleName}] detached")
    }

    fun showOrHideBottomPanel(
            isVisible: Boolean,
            targetViewInfo: TargetOverlayView.TargetViewInfo? = null,
            bottomPanelType: BottomPanelType? = null
    ): View? {
        val activity = this.activity as? BaseActivity
        // Returns null when the host is not a BaseActivity or has no bottom panel.
        if (activity?.supportsBottomPanel != true) return null
        return activity.showOrHideBottomPanel(
                show = isVisible,
                isOverlayed = true,
                targetViewInfo = targetViewInfo,
                panelType = bottomPanelType
        )
    }

}
