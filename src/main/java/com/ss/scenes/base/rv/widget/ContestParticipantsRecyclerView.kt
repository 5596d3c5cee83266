/*
 * Lists a contest's participants, loaded page by page from the backend for the contest held in
 * itemUUId. The view model comes from the host fragment's ViewModelProviders store. The adapter
 * pairs a participant delegate with a loading row picked by orientation. The default sorter puts
 * the newest entries first.
 */
package com.ss.scenes.base.rv.widget

import android.content.Context
import android.util.AttributeSet

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders

import com.ss.R
import com.ss.common.backend.BackendManager
import com.ss.common.backend.api.ContestParticipantResponse
import com.ss.common.backend.getContestMembers
import com.ss.common.data.BaseViewModel
import com.ss.common.data.ContestParticipantsViewModel
import com.ss.scenes.base.rv.adapters.ContestParticipantsDelegateAdapter
import com.ss.scenes.base.rv.adapters._BaseAdapter

class ContestParticipantsRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : _BaseRecyclerView<ContestParticipantResponse>(context, attrs, defStyleAttr) {

    var isOwner = false

    /**
     * Returns null when there is no fragment; otherwise every caller using the same fragment gets
     * the same ContestParticipantsViewModel instance.
     */
    override fun provideViewModel(fragment: Fragment?): BaseViewModel<ContestParticipantResponse>? = if (fragment != null) ViewModelProviders
            .of(fragment)
            .get<ContestParticipantsViewModel>(ContestParticipantsViewModel::class.java)
    else null

    /**
     * The sorter is a JSON object mapping a field to a direction; created_at DESC puts the latest
     * participants at the top.
     */
    override val defSorter: String
        get() {
            return "{\"created_at\": \"DESC\"}";
        }

    override fun createAdapter() = _BaseAdapter(this,
            ContestParticipantsDelegateAdapter(this),
            if (isHorz()) R.layout.item_loading_horz_members else R.layout.item_loading_vert)

    override fun reqFunc() {
        // Members can only be requested once the contest is known
        itemUUId?.let {
            defaultReqFunc({
                BackendManager.getContestMembers(it, page, sorters = sorters, query = query)
            }, {
                // The response is passed on unchanged, with no mapping applied.
                it
            })
        }
    }
}
