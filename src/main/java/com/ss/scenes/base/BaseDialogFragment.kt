/*
 * Base dialog fragment that makes the dialog window background transparent. It owns a
 * CompositeSubscription that lives from attach to detach. rvInfo lazily pairs the host
 * BaseActivity with that subscription set for use by recycler views.
 */
package com.ss.scenes.base

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import com.ss.activities.base.BaseActivity
import com.ss.scenes.base.rv.widget._BaseRecyclerView
import java.lang.ref.WeakReference
import rx.subscriptions.CompositeSubscription

abstract class BaseDialogFragment : DialogFragment() {

    /**
     * Built on first read and then kept, so it holds the subscriptions object that is current at
     * that moment. Reading it before attach casts a null activity and throws.
     */
    val rvInfo: _BaseRecyclerView.RVInfo by lazy { generateRVInfo() }

    var contentView: WeakReference<View>? = null

    protected var subscriptions = CompositeSubscription()

    private fun generateRVInfo(): _BaseRecyclerView.RVInfo = (activity as BaseActivity)
            .let { _BaseRecyclerView.RVInfo(it, subscriptions) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        dialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A fresh set is made on each attach, because an RxJava CompositeSubscription that was
        // unsubscribed on detach rejects anything added later.
        subscriptions = CompositeSubscription()
    }

    override fun onDetach() {
        super.onDetach()
        if (!subscriptions.isUnsubscribed) {
            subscriptions.unsubscribe()
        }
        subscriptions.clear()
    }

}
