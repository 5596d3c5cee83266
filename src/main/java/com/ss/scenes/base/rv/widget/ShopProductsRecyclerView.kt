/*
 * Loads one page of shop products for the current category and, for membership and credits, adds
 * local Google Play prices before the page reaches the adapter. reqFunc gives defaultReqFunc an
 * Observable that flatMaps the backend page into a GoogleBillingManager lookup, plus an identity
 * mapper. Other categories pass through unchanged.
 */
package com.ss.scenes.base.rv.widget

import android.content.Context
import android.util.AttributeSet
import com.ss.R
import com.ss.common.backend.BackendManager
import com.ss.common.backend.getShopProducts
import com.ss.common.backend.api.GooglePlayProduct
import com.ss.common.backend.api.GooglePlayProductType
import com.ss.common.backend.api.ItemsListResponse
import com.ss.common.backend.api.ShopProductResponse
import com.ss.common.backend.payment.GoogleBillingManager
import com.ss.scenes.base.rv.adapters.ShopProductsDelegateAdapter
import com.ss.scenes.base.rv.adapters._BaseAdapter
import com.ss.scenes.payment.ShopCategoryType
import rx.Observable

open class ShopProductsRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) :
    _BaseRecyclerView<ShopProductResponse>(context, attrs, defStyleAttr) {

    /**
     * Read on every request: its slug picks the backend listing, and its value decides whether
     * store prices are fetched and as which product type.
     */
    var shopCategory: ShopCategoryType? = null

    /**
     * Horizontal lists get the horizontal genres loading row; every other orientation falls back
     * to the vertical loading row.
     */
    override fun createAdapter(): _BaseAdapter<ShopProductResponse> =
        ShopProductsDelegateAdapter(this)
            .let { da -> _BaseAdapter(this, da, (if (isHorz()) R.layout.item_loading_horz_genres else null) ?: R.layout.item_loading_vert) }

    override fun reqFunc() {
        defaultReqFunc(
            {
                BackendManager
                    .getShopProducts(shopCategory?.slug.toString(), page)
                    .flatMap { response ->
                        if (shopCategory in setOf(ShopCategoryType.MEMBERSHIP, ShopCategoryType.CREDITS)) {
                            // Each backend item is paired with a Play product built from its
                            // google_product_id, as a subscription for membership and a one-time
                            // purchase for credits. Only the membership branch can drop items,
                            // through takeIf, and dropped items are missing from the emitted page.
                            val products = response.data.mapNotNull { response ->
                                if (shopCategory == ShopCategoryType.MEMBERSHIP) {
                                    Pair(response, GooglePlayProduct(
                                        (response.google_product_id ?: ""),
                                        GooglePlayProductType.SUBS,
                                        null
                                    ))
                                        .takeIf { it.second.subscriptionId != null }
                                }
                                else {
                                    Pair(
                                        response, GooglePlayProduct(
                                            (response.google_product_id ?: ""),
                                            GooglePlayProductType.INAPP,
                                            null
                                        )
                                    )
                                }
                            }
                            val googlePlayProducts = products.map { it.second }

                            GoogleBillingManager()
                                .getFullProductsInfo(googlePlayProducts)
                                .onErrorReturn { googlePlayProducts }
                                .map { fetched ->
                                    // Store prices are matched to the products by position
                                    response.copy(
                                        data = products.mapIndexed { i, pair ->
                                            if (i < fetched.size) {
                                                // Only the two local price fields change. For
                                                // example, with three products and two fetched
                                                // entries, rows 0 and 1 take the store currency and
                                                // amount, and row 2 keeps its backend values.
                                                fetched[i].let { pair.first.copy(localCurrencySign = it.currencyString, localAmount = it.amount) }
                                            } else {
                                                pair.first
                                            }
                                        }
                                    )
                                }
                        } else {
                            // Any other category, including a null shopCategory, skips the store
                            // lookup.
                            Observable.just(response)
                        }
                    }
            },
            {
                it
            }
        )
    }
}
