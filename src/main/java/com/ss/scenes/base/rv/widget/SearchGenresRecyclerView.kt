/*
 * Genre list for search results that keeps the parent genre list's behaviour and only switches to
 * the search genres view model scoped to the given fragment, returning null when no fragment is
 * passed.
 */
package com.ss.scenes.base.rv.widget

import android.content.Context
import android.util.AttributeSet
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.ss.common.backend.api.GenreResponse
import com.ss.common.data.BaseViewModel
import com.ss.common.data.SearchGenresViewModel

class SearchGenresRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : GenresRecyclerView(context, attrs, defStyleAttr) {

    override fun provideViewModel(fragment: Fragment?): BaseViewModel<GenreResponse>? {
        return if (fragment != null) {
            ViewModelProviders.of(fragment).get(SearchGenresViewModel::class.java)
        } else null
    }
}
