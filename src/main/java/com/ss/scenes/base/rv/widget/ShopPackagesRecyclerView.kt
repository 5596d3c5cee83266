/*
 * A shop package list shown from the preset localItems with no backend paging. Rows are drawn by
 * ShopPackagesDelegateAdapter.
 */
package com.ss.scenes.base.rv.widget

import android.content.Context
import android.util.AttributeSet

import com.ss.R
import com.ss.common.backend.api.ShopProductResponse
import com.ss.scenes.base.rv.adapters.ShopPackagesDelegateAdapter
import com.ss.scenes.base.rv.adapters._BaseAdapter

class ShopPackagesRecyclerView @JvmOverloads constructor(
  context: Context,
  attributeSet: AttributeSet? = null,
  defStyle: Int = 0) : _BaseRecyclerView<ShopProductResponse>(context, attributeSet, defStyle) {

  /**
   * isHorz() picks the loading row: the horizontal genres layout or the vertical one.
   */
  override fun createAdapter(): _BaseAdapter<ShopProductResponse> =
    _BaseAdapter(this, ShopPackagesDelegateAdapter(this),
      if (isHorz()) R.layout.item_loading_horz_genres else R.layout.item_loading_vert)

  override fun reqFunc() {
    // The guard lets items be added once: fullyLoaded is set before adding. With null localItems,
    // the list is marked loaded and stays empty.
    if (!fullyLoaded) {
      fullyLoaded = true

      val localItems = localItems
      if (localItems != null) {
        adapter?.addItems(localItems)
      }
    }
  }

}
