/*
 * Lists invites in a fragment-scoped view model, fetching them page by page from the backend,
 * newest first, and rendering them through a delegate adapter. The base class drives paging, and
 * this subclass supplies the view model, the request, the default sort and the adapter.
 */
package com.ss.scenes.base.rv.widget

import android.content.Context
import android.util.AttributeSet

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders

import com.ss.R
import com.ss.common.backend.BackendManager
import com.ss.common.backend.getInvites
import com.ss.common.backend.api.InviteResponse
import com.ss.common.data.BaseViewModel
import com.ss.common.data.InvitesViewModel
import com.ss.scenes.base.rv.adapters.InvitesDelegateAdapter
import com.ss.scenes.base.rv.adapters._BaseAdapter

class InvitesRecyclerView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : _BaseRecyclerView<InviteResponse>(context, attrs, defStyleAttr) {

    override fun provideViewModel(fragment: Fragment?): BaseViewModel<InviteResponse>? {
        // With no fragment there is no view model. Otherwise the same InvitesViewModel is returned
        // for as long as that fragment lives.
        return fragment?.let { ViewModelProviders.of(it).get(InvitesViewModel::class.java) }
    }

    override fun reqFunc() {
        defaultReqFunc({
            BackendManager.getInvites(page, sorters = sorters, query = query)
        }, {
            // The mapping step hands the backend result on unchanged.
            it
        })
    }

    override val defSorter get() = """{"created_at":"DESC"}"""

    override fun createAdapter(): _BaseAdapter<InviteResponse> {
        // Horizontal lists get the horizontal songs loading row, and every other list gets the
        // vertical one.
        val loadingLayoutId = R.layout.item_loading_horz_songs.takeIf { isHorz() } ?: R.layout.item_loading_vert
        return _BaseAdapter(this, InvitesDelegateAdapter(this), loadingLayoutId)
    }

}
