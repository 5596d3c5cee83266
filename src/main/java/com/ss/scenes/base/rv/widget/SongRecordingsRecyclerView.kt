/*
 * Lists the recordings of one song, identified by itemId, page by page. Each request applies the
 * current sorters and query, and state is held in a fragment-scoped SongRecordingsViewModel.
 */
package com.ss.scenes.base.rv.widget

import android.content.Context
import android.util.AttributeSet
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.ss.common.backend.BackendManager
import com.ss.common.backend.api.RecordingResponse
import com.ss.common.data.BaseViewModel
import com.ss.common.data.SongRecordingsViewModel

class SongRecordingsRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) :
    RecordingsRecyclerView(context, attrs, defStyleAttr) {

    /**
     * A null fragment yields no view model.
     */
    override fun provideViewModel(fragment: Fragment?): BaseViewModel<RecordingResponse>? =
        fragment?.let { ViewModelProviders.of(it).get(SongRecordingsViewModel::class.java) }

    override fun reqFunc() {
        // While itemId is null, nothing is requested, so it must be set before loading starts.
        itemId?.let { id ->
            defaultReqFunc(
                {
                    BackendManager
                        .getSongRecordings(
                            id,
                            page,
                            sorters = sorters,
                            query = query
                        )
                },
                {
                    it
                }
            )
        }
    }
}
