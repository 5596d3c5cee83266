/*
 * Lists notifications page by page from the backend, newest first by default. When a hosting
 * fragment is given, loaded data lives in a view model tied to that fragment.
 */
package com.ss.scenes.base.rv.widget

import android.content.Context
import android.util.AttributeSet

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders

import com.ss.R
import com.ss.common.backend.BackendManager
import com.ss.common.backend.api.NotificationResponse
import com.ss.common.data.BaseViewModel
import com.ss.common.data.NotificationsViewModel
import com.ss.scenes.base.rv.adapters.NotificationsDelegateAdapter
import com.ss.scenes.base.rv.adapters._BaseAdapter

class NotificationsRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : _BaseRecyclerView<NotificationResponse>(context, attrs, defStyleAttr) {

    /**
     * Sorter JSON that orders by created_at, newest first.
     */
    override val defSorter: String
        get() = "{\"created_at\":\"DESC\"}"

    /**
     * Without a fragment there is no view model. With one, ViewModelProviders returns the same
     * NotificationsViewModel instance for that fragment across calls.
     */
    override fun provideViewModel(fragment: Fragment?): BaseViewModel<NotificationResponse>? =
            if (fragment != null) {
                ViewModelProviders.of(fragment).get(NotificationsViewModel::class.java)
            } else {
                null
            }

    override fun createAdapter() = _BaseAdapter(this, NotificationsDelegateAdapter(this), if (isHorz()) R.layout.item_loading_horz_songs else R.layout.item_loading_vert)

    override fun reqFunc() {
        // Requests the current page with the current query and sorters; the identity mapper passes
        // the backend result through unchanged.
        defaultReqFunc({ BackendManager.getUserNotifications(page, query = query, sorters = sorters) }, { it })
    }

}
