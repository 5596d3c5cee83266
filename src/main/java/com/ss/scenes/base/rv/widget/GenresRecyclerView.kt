/*
 * Loads genres from the backend page by page, sorted by name ascending unless other sorters are
 * set. The page size depends on isFullLoad. After each page arrives, the list scrolls smoothly to
 * the selected genre if that page contains it.
 */
package com.ss.scenes.base.rv.widget

import android.content.Context
import android.util.AttributeSet
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.ss.R
import com.ss.common.Constants
import com.ss.common.backend.BackendManager
import com.ss.common.backend.api.GenreResponse
import com.ss.common.data.BaseViewModel
import com.ss.common.data.GenresViewModel
import com.ss.scenes.base.rv.adapters.GenresDelegateAdapter
import com.ss.scenes.base.rv.adapters._BaseAdapter

open class GenresRecyclerView @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = 0
): _BaseRecyclerView<GenreResponse>(context, attrs, defStyleAttr) {
  
  /**
   * When true, each request asks for Constants.PER_PAGE_TOTAL items instead of Constants.PER_PAGE.
   */
  var isFullLoad = false
  var isSelectable = false
  var isSongCountVisible = false
  
  override fun provideViewModel(target: Fragment?): BaseViewModel<GenreResponse>? {
    return target?.let { ViewModelProviders.of(it).get(GenresViewModel::class.java) }
  }
  
  /**
   * A JSON object that orders by the name field, ascending.
   */
  override val defSorter: String get() {
    return "{\"name\": \"ASC\"}"
  }
  
  /**
   * Horizontal lists get a genre-specific loading row, and the elvis falls back to the vertical
   * loading layout otherwise.
   */
  override fun createAdapter(): _BaseAdapter<GenreResponse> =
    _BaseAdapter(this,
        GenresDelegateAdapter(this),
        (if(isHorz()) R.layout.item_loading_horz_genres else null) ?: R.layout.item_loading_vert)
  
  override fun reqFunc() {
    defaultReqFunc({
      BackendManager.getGenres(page, if(isFullLoad) Constants.PER_PAGE_TOTAL else Constants.PER_PAGE,
          sorters, query)
    }, { it }, {
      // scroll to the selected genre if it is among the loaded ones
      var found: GenreResponse? = null
      // Only the page just loaded is searched, so a selected genre on another page causes no
      // scroll.
      for(i in it) {
        if(selectedItem?.id == i.id) {
          found = i
          break
        }
      }
      
      found?.let {
        // The position comes from the whole items list, not from the page, so it counts items
        // loaded on earlier pages too.
        rv.smoothScrollToPosition(items.indexOf(it))
      }
    })
  }
}
