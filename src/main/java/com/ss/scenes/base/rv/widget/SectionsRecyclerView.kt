/*
 * A section list of ItemsType values with no backend paging: the first load request copies the
 * preset localItems into the adapter, and later requests do nothing.
 */
package com.ss.scenes.base.rv.widget

import android.content.Context
import android.util.AttributeSet

import com.ss.R
import com.ss.scenes.base.rv.adapters.SectionsDelegateAdapter
import com.ss.scenes.base.rv.adapters._BaseAdapter
import com.ss.scenes.common.model.ItemsType

class SectionsRecyclerView @JvmOverloads constructor(
  context: Context,
  attributeSet: AttributeSet? = null,
  defStyle: Int = 0) : _BaseRecyclerView<ItemsType>(context, attributeSet, defStyle) {

  /**
   * The loading placeholder follows orientation: the horizontal genres layout when isHorz() is
   * true, else the vertical one.
   */
  override fun createAdapter(): _BaseAdapter<ItemsType> =
    _BaseAdapter(this, SectionsDelegateAdapter(this),
      if (isHorz()) R.layout.item_loading_horz_genres else R.layout.item_loading_vert)

  override fun reqFunc() {
    // fullyLoaded is set first, so a repeated request adds nothing; a null localItems still marks
    // the list as loaded and leaves it empty.
    if (!fullyLoaded) {
      fullyLoaded = true

      val localItems = localItems
      if (localItems != null) {
        adapter?.addItems(localItems)
      }
    }
  }

}
