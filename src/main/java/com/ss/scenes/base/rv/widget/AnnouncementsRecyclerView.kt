/*
 * Shows announcements in a paged list built on the shared base list, supplying a fragment-scoped
 * view model, an adapter and the page request. Only the page number is sent, with no sorters or
 * query.
 */
package com.ss.scenes.base.rv.widget

import android.content.Context
import android.util.AttributeSet
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.ss.R
import com.ss.common.backend.BackendManager
import com.ss.common.backend.api.AnnouncementResponse
import com.ss.common.data.AnnouncementsViewModel
import com.ss.common.data.BaseViewModel
import com.ss.scenes.base.rv.adapters.AnnouncementsDelegateAdapter
import com.ss.scenes.base.rv.adapters._BaseAdapter

class AnnouncementsRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : _BaseRecyclerView<AnnouncementResponse>(context, attrs, defStyleAttr) {

    override fun provideViewModel(fragment: Fragment?): BaseViewModel<AnnouncementResponse>? {
        return if (fragment != null)
            // Asking the provider for the same fragment returns the same view model instance, so
            // the list state is shared through that fragment.
            ViewModelProviders.of(fragment).get(AnnouncementsViewModel::class.java)
        else
            null
    }

    /**
     * Horizontal lists get the genres-style loading row. Otherwise the if yields null and the
     * elvis falls back to the vertical row; for example, isHorz() false gives null and then
     * item_loading_vert.
     */
    override fun createAdapter(): _BaseAdapter<AnnouncementResponse> {
        return _BaseAdapter<AnnouncementResponse>(
            this,
            AnnouncementsDelegateAdapter(this),
            (if (isHorz()) R.layout.item_loading_horz_genres else null) ?: R.layout.item_loading_vert
        )
    }

    override fun reqFunc() {
        defaultReqFunc({
            BackendManager.getAnnouncements(page)
        }, { data ->
            data
        })
    }
}
