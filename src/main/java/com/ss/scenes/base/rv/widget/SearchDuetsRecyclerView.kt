/*
 * Duet list for search results that keeps the parent duet list's behaviour and only switches to
 * the search duets view model scoped to the given fragment, returning null when no fragment is
 * passed.
 */
package com.ss.scenes.base.rv.widget

import android.content.Context
import android.util.AttributeSet
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.ss.common.backend.api.RecordingResponse
import com.ss.common.data.BaseViewModel
import com.ss.common.data.SearchDuetsViewModel

class SearchDuetsRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : DuetsRecyclerView(context, attrs, defStyleAttr) {

    override fun provideViewModel(fragment: Fragment?): BaseViewModel<RecordingResponse>? {
        return if (fragment != null) {
            ViewModelProviders.of(fragment).get(SearchDuetsViewModel::class.java)
        } else null
    }
}
