/*
 * A shop category list filled once from localItems rather than from the backend. Rows are drawn by
 * ShopCategoriesDelegateAdapter.
 */
package com.ss.scenes.base.rv.widget

import android.content.Context
import android.util.AttributeSet

import com.ss.R
import com.ss.common.backend.api.ShopCategoryResponse
import com.ss.scenes.base.rv.adapters.ShopCategoriesDelegateAdapter
import com.ss.scenes.base.rv.adapters._BaseAdapter

class ShopCategoriesRecyclerView @JvmOverloads constructor(
  context: Context,
  attributeSet: AttributeSet? = null,
  defStyle: Int = 0) : _BaseRecyclerView<ShopCategoryResponse>(context, attributeSet, defStyle) {

  /**
   * The loading row layout is chosen by isHorz(): horizontal genres layout or vertical layout.
   */
  override fun createAdapter(): _BaseAdapter<ShopCategoryResponse> =
    _BaseAdapter(this, ShopCategoriesDelegateAdapter(this),
      if (isHorz()) R.layout.item_loading_horz_genres else R.layout.item_loading_vert)

  override fun reqFunc() {
    // Only the first call adds items, because fullyLoaded flips to true before adding. If
    // localItems is null, nothing is shown, yet the list still counts as loaded.
    if (!fullyLoaded) {
      fullyLoaded = true

      val localItems = localItems
      if (localItems != null) {
        adapter?.addItems(localItems)
      }
    }
  }

}
