/*
 * Sealed base for shop distribution list entries, each tagged with a ShopDistributionMethod.
 */
package com.ss.common.backend.api

import java.io.Serializable

sealed class ShopDistributionItem(val type: ShopDistributionMethod): _BaseUnitResponse, Serializable
