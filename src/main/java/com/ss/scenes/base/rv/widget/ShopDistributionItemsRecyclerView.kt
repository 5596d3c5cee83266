/*
 * Lists shop distribution items for one user, loaded page by page from the backend. The view model
 * comes from the host fragment, rows are drawn by ShopDistributionItemsDelegateAdapter, and each
 * fetched page of distribution products is turned into items by DistributionManager using the user
 * field.
 */
package com.ss.scenes.base.rv.widget

import android.content.Context
import android.util.AttributeSet

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders

import com.ss.R
import com.ss.common.backend.BackendManager
import com.ss.common.backend.api.ShopDistributionItem
import com.ss.common.backend.api.ItemsListResponse
import com.ss.common.backend.api.ShopDistributionProductResponse
import com.ss.common.backend.api.UserResponse
import com.ss.common.backend.getShopDistributionProducts
import com.ss.common.data.BaseViewModel
import com.ss.common.data.ShopDistributionItemsViewModel
import com.ss.scenes.base.rv.adapters.ShopDistributionItemsDelegateAdapter
import com.ss.scenes.base.rv.adapters._BaseAdapter
import com.ss.scenes.payment.manager.DistributionManager

class ShopDistributionItemsRecyclerView @JvmOverloads constructor(
  context: Context,
  attributeSet: AttributeSet? = null,
  defStyle: Int = 0) : _BaseRecyclerView<ShopDistributionItem>(context, attributeSet, defStyle) {

  /**
   * Set this before loading starts, because each page conversion reads it; it may stay null.
   */
  var user: UserResponse? = null

  override fun provideViewModel(fragment: Fragment?): BaseViewModel<ShopDistributionItem>? =
    fragment?.let { ViewModelProviders.of(it).get(ShopDistributionItemsViewModel::class.java) }

  override fun createAdapter(): _BaseAdapter<ShopDistributionItem> =
    _BaseAdapter(this, ShopDistributionItemsDelegateAdapter(this),
      if (isHorz()) R.layout.item_loading_horz_genres else R.layout.item_loading_vert)

  override fun reqFunc() {
    // defaultReqFunc gets a fetch for the current page and a converter from that page's products
    // to ShopDistributionItem values.
    defaultReqFunc<ItemsListResponse<ShopDistributionProductResponse>, ShopDistributionProductResponse>(
      { BackendManager.getShopDistributionProducts(page) },
      {
        // page == 1 marks the first page, so it is true on page 1 and false on page 2; the third
        // argument is always true here.
        DistributionManager.provideDistributionMethods(user,
            page == 1, true, it)
      })
  }

}
