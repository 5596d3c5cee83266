/*
 * A shop product list that fetches distribution products by page instead of plain products, and
 * shows each one as its product carrying distribution details.
 */
package com.ss.scenes.base.rv.widget

import android.content.Context
import android.util.AttributeSet

import com.ss.common.backend.BackendManager
import com.ss.common.backend.api.ItemsListResponse
import com.ss.common.backend.api.ShopDistributionProductResponse
import com.ss.common.backend.api.ShopProductDetailsResponse
import com.ss.common.backend.getShopDistributionProducts

class ShopDistributionProductsRecyclerView @JvmOverloads constructor(
  context: Context,
  attributeSet: AttributeSet? = null,
  defStyle: Int = 0) : ShopProductsRecyclerView(context, attributeSet, defStyle) {

  override fun reqFunc() {
    defaultReqFunc<ItemsListResponse<ShopDistributionProductResponse>, ShopDistributionProductResponse>(
      { BackendManager.getShopDistributionProducts(page) },
      {
        it.mapNotNull {
          // mapNotNull drops entries with no product. The rest become copies whose details hold
          // product_id parsed as Int (for example "12" gives 12, non-numeric text gives null) and
          // the quantity.
          it.product?.copy(
            details = ShopProductDetailsResponse(
              null,
              it.product_id?.toIntOrNull(),
              it.quantity
            )
          )
        }
      }
    )
  }

}
