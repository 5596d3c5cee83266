/*
 * Lists recordings for one genre: it uses a fragment-scoped GenreRecordingsViewModel and loads
 * each page from the backend for the current itemId, page, sorters and query.
 */
package com.ss.scenes.base.rv.widget

import android.content.Context
import android.util.AttributeSet
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.ss.common.backend.BackendManager
import com.ss.common.backend.api.RecordingResponse
import com.ss.common.data.BaseViewModel
import com.ss.common.data.GenreRecordingsViewModel

class GenreRecordingsRecyclerView @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = 0
): RecordingsRecyclerView(context, attrs, defStyleAttr) {
  
  override fun provideViewModel(target: Fragment?): BaseViewModel<RecordingResponse>? {
    return target?.let { ViewModelProviders.of(it).get(GenreRecordingsViewModel::class.java) }
  }
  
  override fun reqFunc() {
    // With no itemId set, no request is made.
    itemId?.let {
      // The backend already returns recordings, so the mapper passes the list through unchanged.
      defaultReqFunc({ BackendManager.getGenreRecordings(it, page, sorters = sorters, query = query) }, { it })
    }
  }
}
