/*
 * Wraps a product response, which may be null, as a list entry always tagged DISTRIBUTABLE.
 */
package com.ss.common.backend.api

class ShopDistributionProductItem(val item: ShopDistributionProductResponse?) : ShopDistributionItem(ShopDistributionMethod.DISTRIBUTABLE)
