/*
 * Lists songs for one genre, using a fragment-scoped GenreSongsViewModel and fetching each page
 * from the backend by itemId.
 */
package com.ss.scenes.base.rv.widget

import android.content.Context
import android.util.AttributeSet
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.ss.common.backend.BackendManager
import com.ss.common.backend.api.SongResponse
import com.ss.common.data.BaseViewModel
import com.ss.common.data.GenreSongsViewModel

class GenreSongsRecyclerView @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = 0
): SongsRecyclerView(context, attrs, defStyleAttr) {
  
  override fun provideViewModel(target: Fragment?): BaseViewModel<SongResponse>? {
    return target?.let { ViewModelProviders.of(it).get(GenreSongsViewModel::class.java) }
  }
  
  override fun reqFunc() {
    // Without an itemId, nothing is requested.
    itemId?.let {
      // Unlike the genre recordings list, this request sends fullSorters, not sorters, and keeps
      // the returned list as is.
      defaultReqFunc({ BackendManager.getGenreSongs(it, page, sorters = fullSorters, query = query) }, { it })
    }
  }
}
